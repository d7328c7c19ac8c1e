/*
 * Shows the terms layout with a back button and reports the "terms" screen to Firebase Analytics
 * once its activity is created.
 */
package app.ticket.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TermsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_terms, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title comes from a string resource, while the other screens shown here use
        // ConcertState.title.
        this.setTitle(getString(R.string.tx_navigation_item_document));
        this.setBackButtonVisible(true);

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "terms", null);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
