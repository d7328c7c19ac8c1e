package app.ticket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.DensityUtils;
import app.ticket.main.model.ConcertState;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 *  QR 코드 스캔 화면
 */
public class QrScanFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Called once from onDestroyView() with the final resultCode and resultContent.
     */
    public interface ResultListener {
        void onResult(int resultCode, String resultContent);
    }

    // 콘서트 티켓 QR 스캔
    public static final int TYPE_TICKET = 1;
    // 스틱 연결용 QR 스캔
    public static final int TYPE_COMMAND = 2;
    // 선택된 스캔 모드
    public int scanMode;
    // 스캔 결과 코드 (-1: 결과 없음, 0: 스캔 성공)
    public int resultCode = -1;
    // UI 조각 상태 - 결과 문자열
    public String resultContent = "";
    // UI 조각 상태 - 결과 리스너
    public ResultListener resultListener;


    // QR 바코드뷰
    public DecoratedBarcodeView barcodeView;

    /**
     * resultListener may be null, and then the result is dropped.
     */
    public QrScanFragment(int scanMode, ResultListener resultListener) {
        this.scanMode = scanMode;
        this.resultListener = resultListener;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_qr_scan, container);
    }

    /**
     * 버튼 클릭 처리
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // A cancel leaves resultCode at -1, so the listener gets (-1, "").
                getParentFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(ConcertState.title);

        // scanMode only chooses the analytics screen name here.
        if (this.scanMode == TYPE_TICKET) {
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "concert_ticket_qrcode", null);
        } else {
            FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "device_qrcode", null);
        }

        setBackButtonVisible(true);

        // 1단계 2단계 구분
        if (ConcertState.mode == 1) {
            this.getView().findViewById(R.id.fl_step).setVisibility(View.VISIBLE);
            DensityUtils.setStep(this.getView().findViewById(R.id.ll_step_layout), 2);
        } else {
            this.getView().findViewById(R.id.fl_step).setVisibility(View.GONE);
        }
        this.getView().findViewById(R.id.btn_cancel).setOnClickListener(this);

        this.barcodeView = this.getView().findViewById(R.id.db_qr);

        this.barcodeView.setStatusText("");

        // 콜백함수 지정
        this.barcodeView.decodeSingle(new BarcodeResultCallback(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        this.barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.barcodeView.pause();
    }

    @Override
    public void onDestroyView() {
        // The listener is called on every onDestroyView(), including after a cancel, so it must accept code
        // -1.
        super.onDestroyView();
        if (this.resultListener != null) {
            this.resultListener.onResult(this.resultCode, this.resultContent);
        }
    }
}
