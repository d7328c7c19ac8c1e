/*
 * Drives the language menu with Robolectric, picks the second entry and checks that the choice
 * holds in two cases: after the activity is recreated, and after a new activity starts once the
 * cached preferences are cleared. The locale helper reads the first configured locale's language,
 * so the resource configuration can be compared with what DensityUtils reports. Host.run calls
 * advance time between clicks, so fragment changes and the recreate settle before each lookup.
 */
package app.ticket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.raltebex.txtapp.R;
import com.raltebex.txtapp.activity.MainActivity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.fragment.FragmentNavigator;
import app.fragment.GlobalPrefs;
import app.util.DensityUtils;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LanguageFragmentTest {

    /**
     * Returns the language code of the first locale in the activity's configuration; for a Korean
     * configuration it gives "ko".
     */
    static String locale(Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void koreanHoldsAfterRecreateAndRestartAndTheConcertListShowsKoreanTexts() {
        Host.up("1.3.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(300);
        FragmentNavigator.getCurrentFragment(main).getView().findViewById(R.id.btn_menu).performClick();
        main.findViewById(R.id.menu_lang).performClick();
        Host.run(600);
        // The list is read straight from the fragment field, so the cast throws if the menu click
        // opened any other screen.
        ListView list = ((LanguageFragment) FragmentNavigator.getCurrentFragment(main)).listView;
        assertEquals("한국어", list.getAdapter().getItem(1));
        // Index 1 is passed as both position and id, and a fresh row view is built for the click.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Host.run(600);

        // Choosing a language recreates the activity, so the resumed instance is taken from the
        // lifecycle registry instead of the object built above.
        MainActivity recreated = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertNotSame("not recreated", main, recreated);
        assertEquals("ko", DensityUtils.getLanguage(recreated));
        assertEquals("ko", locale(recreated));
        assertTrue(FragmentNavigator.getCurrentFragment(recreated) instanceof MainMenuFragment);

        GlobalPrefs.prefs = null; // a new process reads the stored choice again
        // This build has to read the stored choice again, so a locale that lived only in memory
        // fails the checks below.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.run(300);
        assertEquals("ko", DensityUtils.getLanguage(restarted));
        assertEquals("ko", locale(restarted));
        FragmentNavigator.getCurrentFragment(restarted).getView().findViewById(R.id.btn_concert).performClick();
        // Polls for up to 10 seconds because the concert list opens asynchronously.
        assertTrue(Host.waitFor(() -> FragmentNavigator.getCurrentFragment(restarted) instanceof ConcertListFragment, 10000));
        Host.run(300);
        List<String> texts = new ArrayList<>();
        Host.texts(FragmentNavigator.getCurrentFragment(restarted).getView(), texts);
        // texts.toString() is the failure message, so a miss prints every text found in the list
        // view.
        assertTrue(texts.toString(), texts.contains("서울") && texts.contains("올림픽홀") && texts.contains("콘서트를 선택해 주세요"));
        // The English city name must be absent, which rules out a fallback to the default strings.
        assertTrue(texts.toString(), !texts.contains("Seoul"));
    }
}
