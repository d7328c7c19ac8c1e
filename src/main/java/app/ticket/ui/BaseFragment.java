/*
 * Gives ticket screens a shared frame and header behaviour. A subclass builds its view through
 * inflateContent(). onActivityCreated() then wires the header buttons, finds the loading overlay,
 * draws the battery badge from BleManager.progress and adds the fragment to BleManager's stick
 * listeners; onDestroyView() removes it again. Header taps go through one click listener that
 * toggles the MainActivity menu, pops the back stack, counts title taps on the root screen or
 * opens BatteryFragment. Battery updates arrive through onProgress(), which posts the redraw to
 * the UI thread.
 */
package app.ticket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ble.BleManager;
import app.bluetooth.model.BleDevice;
import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;

/**
 * Base for ticket screens. It wraps content in fragment_base (title bar, menu and back buttons,
 * battery indicator, loading overlay) and is a stick listener from onActivityCreated() until onDestroyView().
 */
public class BaseFragment extends Fragment implements BleManager.StickListener {
    /**
     * Static, so the count is shared by every fragment instance. It is reset by the back button
     * and by a title tap when getParentFragmentManager().getBackStackEntryCount() is not 0.
     */
    public static int tapCount = 0;
    /**
     * Set in onActivityCreated(). showLoading(), hideLoading() and setLoadingBlocking()
     * dereference it, so they throw NullPointerException if called before then.
     */
    public View loadingView;
    /**
     * The fragment_base wrapper built by inflateContent(). It stays null for a subclass that
     * creates its view another way.
     */
    public View baseView;

    /**
     * Shared by the five header views registered in onActivityCreated(), and dispatches on the
     * clicked view's id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_menu:{
                    // The cast is unconditional, so the hosting activity must be a MainActivity or
                    // this throws ClassCastException.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity.isMenuOpen())
                        activity.closeMenu();
                    else
                        activity.openMenu();
                    break;
                }

                case R.id.btn_back: {
                    onBackClicked();
                    tapCount = 0;
                    break;
                }

                case R.id.iv_title:
                case R.id.tv_title: {

                    // Tapping the title more than 10 times on the root screen enables developer mode
                    if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                        tapCount++;
                        // Worked example: with tapCount at 10, the next root-screen tap makes it
                        // 11 and passes this check; DEV_MODE is then stored as "1" and the host
                        // activity is finished.
                        if(tapCount>10) {
                            GlobalPrefs.putString(getContext(), "DEV_MODE", "1");
                            Toast.makeText(getContext(), "개발자 모드로 설정되었습니다.", Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    }else{
                        tapCount = 0;
                    }
                    break;
                }

                case R.id.fl_battery: {
                    // On the battery screen itself the badge does nothing, so repeated taps cannot
                    // stack more BatteryFragment copies.
                    if(BaseFragment.this instanceof BatteryFragment)
                        break;

                    // Without a connected stick the tap is ignored.
                    if(BleManager.getInstance().isStickConnected())
                        FragmentNavigator.addFragment(view, BaseFragment.this, new BatteryFragment());
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Pops one entry from the parent fragment manager. Subclasses can override it, and the back
     * button calls whichever version is in effect.
     */
    public void onBackClicked() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * A null title shows the image title and hides the text title. Any other value hides the image
     * and shows the text view with that value.
     */
    public void setTitle(String title){
        if(title == null){
            getView().findViewById(R.id.iv_title).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tv_title).setVisibility(View.GONE);
        } else {
            TextView titleText = getView().findViewById(R.id.tv_title);
            getView().findViewById(R.id.iv_title).setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
    }

    /**
     * The menu and back buttons share the header slot, and each call leaves exactly one of the two
     * visible.
     */
    public void setBackButtonVisible(boolean visible){
        if(visible) {
            getView().findViewById(R.id.btn_menu).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_back).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        BleManager manager = BleManager.getInstance();
        // Pairs with the add in onActivityCreated(), so the shared listener list no longer holds
        // this fragment once its view is gone.
        manager.stickListeners.remove(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each of these ids must exist in the current view. Otherwise findViewById returns null
        // and setOnClickListener throws.
        getView().findViewById(R.id.btn_menu).setOnClickListener(clickListener);
        getView().findViewById(R.id.btn_back).setOnClickListener(clickListener);
        getView().findViewById(R.id.iv_title).setOnClickListener(clickListener);
        getView().findViewById(R.id.tv_title).setOnClickListener(clickListener);
        getView().findViewById(R.id.fl_battery).setOnClickListener(clickListener);

        loadingView = getView().findViewById(R.id.fl_loading);
        // Draws the badge from the current BleManager.progress at once, without waiting for an
        // onProgress() callback.
        refreshBatteryIcon();

        // DeviceScanFragment skips this call. Every other subclass asks BleManager to refresh each
        // time onActivityCreated() runs.
        if(!(this instanceof  DeviceScanFragment)) {
            BleManager.getInstance().refresh();
        }

        BleManager manager = BleManager.getInstance();
        // The contains check keeps a second onActivityCreated() call on the same instance from
        // registering it twice.
        if(!manager.stickListeners.contains(this))
            manager.stickListeners.add(this);
    }

    public void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Default answer is false. Subclasses can override it to return true.
     */
    public boolean handleBackPressed(){
        return false;
    }

    /**
     * With canshow false, the overlay also gets a TouchBlocker that swallows touches. With true,
     * the overlay is only made visible.
     */
    public void setLoadingBlocking(boolean canshow){
        if (!canshow) {
            loadingView.setOnTouchListener(new TouchBlocker(this));
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading(){
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public View inflateContent(LayoutInflater inflater, int layoutId, ViewGroup container){
        // The wrapper holds the ids that onActivityCreated() looks up. A subclass must return this
        // view from onCreateView, or those lookups find nothing.
        baseView = inflater.inflate(R.layout.fragment_base, container, false);

        // The subclass layout is attached inside fragment_content (attachToRoot true), so the
        // returned wrapper already holds it.
        ViewGroup content = (ViewGroup)baseView.findViewById(R.id.fragment_content);
        inflater.inflate(layoutId, content, true);

        return baseView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While FragmentNavigator.popping is set, each transition gets an empty Animation with
        // zero duration. The fragment then changes at once instead of playing nextAnim.
        if(FragmentNavigator.popping){
            Animation a = new Animation() {};
            a.setDuration(0);
            return a;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onProgress(final int progress) {
        // Android views may only be touched on the UI thread, so the redraw is posted through the
        // host activity. refreshBatteryIcon() reads BleManager.progress itself.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshBatteryIcon();
            }
        });
    }

    public void refreshBatteryIcon() {
        int progress = BleManager.getInstance().progress;

        // Returns quietly when the view does not exist yet or is already destroyed, so a late
        // callback does nothing.
        if(null == getView()){
            return;
        }

        ImageView batteryIcon = getView().findViewById(R.id.iv_ble_on);
        TextView batteryText = getView().findViewById(R.id.tv_battery);
        // A layout without the badge views is skipped rather than crashing.
        if(null == batteryIcon || null == batteryText){
            return;
        }


        // Three bands: 0 shows the grey icon with no text, up to 40 the red icon, above 40 the
        // green one. For example, 35 shows "35%" in red and 41 shows "41%" in green.
        if(progress == 0) {
            batteryText.setText("");
            batteryIcon.setImageResource(R.drawable.gnb_ble_grey);
        }else if(progress <= 40) {
            batteryText.setText(progress + "%");
            batteryIcon.setImageResource(R.drawable.gnb_bt_red);
        }else{
            batteryText.setText( progress + "%");
            batteryIcon.setImageResource(R.drawable.gnb_bt_green);

        }
    }

    @Override
    public void onStickChanged(BleDevice bleStick) {

    }

    /**
     * A static nested class, so it holds no reference to a fragment instance.
     */
    public static class TouchBlocker implements View.OnTouchListener
    {
        public TouchBlocker(BaseFragment baseFragment) {

        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // consume every touch so the views under the loading overlay get none
            return true;
        }
    }
}
