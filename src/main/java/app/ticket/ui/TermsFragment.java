package app.ticket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Terms screen. It sets the title from a string resource, shows the back button and logs the
 * "terms" screen to FirebaseAnalytics.
 */
public class TermsFragment extends BaseFragment {
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_terms, container);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.setTitle(b(R.string.tx_navigation_item_document));
        this.setBackButtonVisible(true);

        FirebaseAnalytics.getInstance(k()).setCurrentScreen(g(), "terms", null);
    }
    @Override
    public void x() {
        super.x();
    }
}
