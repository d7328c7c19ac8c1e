package app.ticket.ui;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

/**
 *  바코드 결과 수신 콜백
 */
public class BarcodeResultCallback implements BarcodeCallback {
    public final QrScanFragment owner;

    public BarcodeResultCallback(QrScanFragment fragment) {
        this.owner = fragment;
    }

    /**
     * Marks success with code 0 and keeps the text. The listener receives both when
     * QrScanFragment.onDestroyView() runs.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        owner.resultCode = 0;
        owner.resultContent = result.getText();
        owner.getParentFragmentManager().popBackStack();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
