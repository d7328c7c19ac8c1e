package app.ticket.ui;

import java.util.List;

/**
 *  바코드 결과 수신 콜백
 */
public class BarcodeResultCallback implements c.f.a.a_2 {
    public final QrScanFragment owner;

    public BarcodeResultCallback(QrScanFragment fragment) {
        this.owner = fragment;
    }

    /**
     * Marks success with code 0 and keeps the text. The listener receives both when
     * QrScanFragment.x() runs.
     */
    @Override
    public void a(c.f.a.b_2 result) {
        owner.resultCode = 0;
        owner.resultContent = result.a.a;
        owner.s_2.d();
    }

    @Override
    public void a(List<c.e.c.p> resultPoints) {
    }
}
