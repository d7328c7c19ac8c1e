/*
 * Shows a fixed list of three languages and, when one is tapped, clears the fragment stack,
 * applies the matching locale code through DensityUtils.setLocale and recreates the activity. The
 * display names in languageNames and the codes in languageCodes are paired by index, so one list
 * position picks both.
 */
package app.ticket.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.fragment.FragmentNavigator;
import app.util.DensityUtils;

import com.raltebex.txtapp.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LanguageFragment extends BaseFragment {
    public ListView listView;

    /**
     * languageCodes and languageNames must keep the same length and order. Position 1, for
     * example, is shown from languageNames[1] and applies code "ko".
     */
    public static String[] languageCodes = {"en", "ko", "ja"};
    public String[] languageNames = {"English", "한국어", "日本語"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, R.layout.fragment_language, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle((String) null);
        setBackButtonVisible(true);
        listView = getView().findViewById(R.id.listview);
        LanguageAdapter adapter = new LanguageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The steps run in this order: the fragment stack is cleared, then the locale is
                // set for the chosen code, then the activity is recreated.
                FragmentNavigator.popAllFragments(getActivity());
                setLanguage(LanguageFragment.this, position);
                getActivity().recreate();
            }
        });

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(getContext())
                .setCurrentScreen(getActivity(), "language", null);
    }

    /**
     * index is a list position and must lie inside languageCodes, or an
     * ArrayIndexOutOfBoundsException is thrown. The fragment is used only for its context.
     */
    public static void setLanguage(LanguageFragment fragment, int index) {
        DensityUtils.setLocale(fragment.getContext(), languageCodes[index]);
    }

    /**
     * Item ids equal positions, and getCount follows languageNames. getView reuses a recycled row
     * when one is given and inflates item_language only when convertView is null.
     */
    public class LanguageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return languageNames.length;
        }

        @Override
        public Object getItem(int position) {
            return languageNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_language, parent, false);
            }
            ((TextView)convertView.findViewById(R.id.tv_name)).setText(languageNames[position]);
            return convertView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
