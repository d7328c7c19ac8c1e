/*
 * Lets the user pick a color and a brightness, and sends the result to the connected stick. The
 * picker listener stores the chosen color at full brightness. The picker and the brightness bar
 * both call applyBrightness, which scales each channel by the bar's percentage, shows the scaled
 * color and hands it to a background thread. That thread wakes every 100 ms and calls setColor on
 * BleManager's stick only when the value differs from the last one it saw. The thread starts in
 * onActivityCreated and is told to stop in onDestroyView.
 */
package app.ticket.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.bluetooth.model.BleDevice;
import app.ble.BleManager;
import app.ticket.main.model.ConcertState;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.widget.ColorCircleView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

/**
 * 색상 선택 화면
 */
public class ColorPickerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
    // 색상 선택기
    public ColorPickerView colorPicker;
    /**
     * Shows the brightness-scaled color, not selectedColor itself.
     */
    public ColorCircleView colorCircle;
    // 밝기 조절바
    public android.widget.SeekBar brightnessBar;
    // 선택된 색상
    public int selectedColor = 0;
    // 선택된 디바이스
    public BleDevice device;
    // 현재 전송할 값과 이전 값 다르면 전송
    public ColorSamplerThread colorSampler;
    /**
     * The layout must contain colorPickerView, color_view, sb_bright and tv_bright, because
     * onActivityCreated looks them up by id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_self, container);
    }

    /**
     * 생성시 동작 지정
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(ConcertState.title);
        setBackButtonVisible(true);

        // 연결된 스틱 정보를 얻어낸다.
        this.device = BleManager.getInstance().stick;

        // 컬러 피커
        this.colorPicker = getView().findViewById(R.id.colorPickerView);
        // 선택된 색상 보기
        this.colorCircle = getView().findViewById(R.id.color_view);

        // 색상 보기
        final ColorPickerFragment cpf = this;
        // Forwards every selection, from the user or not, to onColorSelected.
        this.colorPicker.setColorListener(new ColorEnvelopeListener() {
            public void onColorSelected(final ColorEnvelope envelope, boolean fromUser) {
                cpf.onColorSelected(envelope);
            }
        });

        colorPicker.setLifecycleOwner(this);

        this.brightnessBar = getView().findViewById(R.id.sb_bright);
        // Starting at 100 means the first picked color is shown and sent unscaled.
        this.brightnessBar.setProgress(100);
        ((TextView) getView().findViewById(R.id.tv_bright)).setText("100 %");
        this.brightnessBar.setOnSeekBarChangeListener(this);

        // 변경된 색상만 100ms 마다 스틱에 전송
        this.colorSampler = new ColorSamplerThread();
        // Started after brightnessBar and colorCircle are set, because applyBrightness uses both
        // and only feeds the thread once colorSampler is non-null.
        this.colorSampler.start();

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "self", null);
    }

    /**
     * Reapplies the new percentage to the stored full-brightness color. Until a color is picked,
     * selectedColor is 0, so every channel stays 0.
     */
    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        ((TextView) getView().findViewById(R.id.tv_bright)).setText(progress  + " %");
        applyBrightness(Color.red(this.selectedColor), Color.green(this.selectedColor), Color.blue(this.selectedColor));
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

    }
    /**
     * Clearing the field stops applyBrightness from feeding the thread. The thread itself ends
     * after its current sleep, so at most one more send can follow.
     */
    @Override
    public void onDestroyView() {
        if (this.colorSampler != null) {
            this.colorSampler.running = false;
            this.colorSampler = null;
        }

        super.onDestroyView();
    }

    /**
     * 색상 선택 이벤트
     */
    public final void onColorSelected(final ColorEnvelope colorEnvelope) {
        // Channels getArgb()[1], [2] and [3] are used as red, green and blue at full brightness.
        this.selectedColor = Color.rgb(
                colorEnvelope.getArgb()[1],
                colorEnvelope.getArgb()[2],
                colorEnvelope.getArgb()[3]);

        applyBrightness(colorEnvelope.getArgb()[1], colorEnvelope.getArgb()[2], colorEnvelope.getArgb()[3]);
    }

    /**
     * Integer scaling per channel, truncating toward zero. For example, r=200 at 55 % gives
     * 200*55/100 = 110, and at 0 % every channel becomes 0.
     */
    public final void applyBrightness(final int r, final int g, final int b) {
        int bright = this.brightnessBar.getProgress();
        int nr = r * bright / 100;
        int ng = g * bright / 100;
        int nb = b * bright / 100;

        int color = Color.rgb(nr, ng, nb);
        // 선택한 색상
        this.colorCircle.setColor(color);
        // 스틱에 전송할 색상
        if (this.colorSampler != null) {
            this.colorSampler.setBrightness(color);
        }
    }

    // 100ms 마다 변경된 색상을 스틱에 전송하는 스레드
    public class ColorSamplerThread extends Thread {
        /**
         * Volatile so the UI thread's write in onDestroyView is seen by the loop in run().
         */
        public volatile boolean running;
        /**
         * Starts at 0. Color.rgb always sets alpha to 0xFF, so it never produces 0, and nothing is
         * sent until a color has been set.
         */
        public int brightness = 0;

        public int getBrightness() {
            // The UI thread writes this value and the sampler thread reads it, so both sides lock
            // on the thread object.
            synchronized(this) {
                return this.brightness;
            }
        }

        public void setBrightness(final int brightness) {
            synchronized (this) {
                this.brightness = brightness;
            }
        }

        public ColorSamplerThread() {
            this.running = true;
        }

        public void run() {
            int last = 0;
            while(this.running) {
                try {
                    // An interrupt only ends this sleep early. The loop keeps going while running
                    // is true.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only the latest value is read. Several changes within one 100 ms window collapse
                // into a single send.
                final int output = this.getBrightness();
                if (last != output) {
                    // device is read from the fragment field set in onActivityCreated.
                    if (device != null) {
                        // send command
                        int red = Color.red(output);
                        int green = Color.green(output);
                        int blue = Color.blue(output);
                        if (device.isConnected()) {
                            device.setColor(red, green, blue, 0);
                        }
                    }
                    // last is updated even when no stick is connected, so that color is not
                    // re-sent after a later connection; only the next change is.
                    last = output;
                }
            }
        }
    }
}
