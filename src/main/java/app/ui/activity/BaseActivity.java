/*
 * Base activity that applies DensityUtils' density on creation and keeps the window in immersive
 * mode. hideSystemUi() sets the system UI flags on each resume and again when a visibility change
 * reports the navigation bar without HIDE_NAVIGATION. A window-insets listener on the content view
 * turns the bottom system inset into a bottom margin. setStatusBarColor() sizes and colours a
 * status_bar view with getStatusBarHeight() when the layout has one, and navigateTo() starts
 * another activity with CLEAR_TOP and SINGLE_TOP flags.
 */
package app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.DensityUtils;

import com.raltebex.txtapp.R;

public class BaseActivity extends AppCompatActivity {

    public void navigateTo(final Class<?> activityClass) {
        // With CLEAR_TOP plus SINGLE_TOP, an instance of activityClass already in the task is
        // brought forward. The activities above it are finished, and it receives the intent in
        // onNewIntent() instead of being recreated.
        Intent intentToLaunch = new Intent(this, activityClass);
        intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentToLaunch);
    }

    /**
     * Sets color of status bar.
     *
     * @param color background color of the status bar view
     */
    public void setStatusBarColor(final int color) {
        /** Find status bar */
        View statusBar = findViewById(R.id.status_bar);
        // Layouts without a status_bar view are left unchanged.
        if (statusBar != null) {
            /** Change height of status bar to match device specifications */
            final ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = getStatusBarHeight();
            statusBar.setLayoutParams(layoutParams);

            /** Set color to status bar */
            statusBar.setBackgroundColor(color);
        }
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied on every onCreate, including recreation after a configuration change.
        DensityUtils.applyDensity(this, DensityUtils.getDensity((Context) this));

        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            // The navigation bar is shown again: re-apply the system UI flags.
                            hideSystemUi();
                        }
                    }
                });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                // Adjust the bottom margin
                ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin =
                        windowInsets.getSystemWindowInsetBottom();
                // Consuming the insets stops them from reaching child views, because the margin
                // already makes room. For example, a 48 px bottom inset becomes a 48 px bottom
                // margin.
                return windowInsets.consumeSystemWindowInsets();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume, so coming back from another screen restores these flags.
        hideSystemUi();
    }

    /**
     * Get height of status bar
     *
     * @return height of status bar in pixels
     */
    public int getStatusBarHeight() {
        Resources resources = getResources();
        int result = 0;
        // getIdentifier returns 0 when the platform dimension is missing, which sends the code to
        // the density estimate below.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            int phoneVersion = Build.VERSION.SDK_INT;
            /** Define status bar height regarding to phone version code */
            result = (int) Math.ceil((phoneVersion >= Build.VERSION_CODES.M ? 24 : 25) * resources.getDisplayMetrics().density);
        }

        return result;
    }

    public void hideSystemUi() {
        // Replaces every system UI flag with this set. LIGHT_STATUS_BAR requests dark status bar
        // icons, and the LAYOUT_ flags lay content out as if the navigation bar were hidden, with
        // stable insets.
        getWindow().getDecorView().setSystemUiVisibility(0
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }
}
