/*
 * Static UI helpers: popup dialogs built on PopupAlertDialog, short toasts, the runtime permission
 * check, the step indicator, pixel conversion and the app language. The chosen language is stored
 * under the LANGUAGE key of GlobalPrefs. setLocale stores a code and reapplies it to the context's
 * resources at once, while getLanguage falls back to the device language whenever the stored code
 * is empty.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.firmware.update.PopupAlertDialog;
import app.fragment.DismissClickListener;
import app.fragment.GlobalPrefs;

import com.raltebex.txtapp.R;

import java.util.Locale;

/**
 * The app's dialogs, toasts, step indicator, language and density helpers.
 */
public class DensityUtils {

    /**
     * Every dialog helper here creates its dialog through this method.
     */
    public static PopupAlertDialog createDialog(Context context) {
        return new PopupAlertDialog(context);
    }

    /**
     * A message with one button that calls the listener.
     */
    public static void showAlert(Context context, int messageId, DialogInterface.OnClickListener listener) {
        PopupAlertDialog dialog = createDialog(context);
        dialog.messageView.setText(messageId);
        dialog.setConfirmButton(R.string.confirm, listener);
        dialog.show();
    }

    /**
     * A title and message with a button that closes the dialog.
     */
    public static void showAlert(Context context, int titleId, int messageId) {
        PopupAlertDialog dialog = createDialog(context);
        dialog.setTitle(titleId);
        dialog.messageView.setText(messageId);
        dialog.setConfirmButton(R.string.confirm, new DismissClickListener());
        dialog.show();
    }

    public static void showConfirmDialog(Context context, int messageId, int confirmId, int cancelId,
                                         DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        // Looks up the three strings and passes a null title, so this form shows no title text.
        showConfirmDialog(context, null, context.getString(messageId), context.getString(confirmId), context.getString(cancelId),
                confirmListener, cancelListener);
    }

    public static void showConfirmDialog(Context context, String title, String message, String confirm, String cancel,
                                         DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        PopupAlertDialog dialog = createDialog(context);
        // The title view is made visible only when a title is given; otherwise it keeps whatever
        // visibility the dialog layout gives it.
        if (title != null) {
            dialog.titleView.setVisibility(View.VISIBLE);
            dialog.titleView.setText(title);
        }
        dialog.messageView.setText(message);
        dialog.setConfirmButtonText(confirm, confirmListener);
        dialog.setCancelButton(cancel, cancelListener);
        dialog.show();
    }

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the permission is granted; else asks for it through the fragment, whose
     * permission-result handler goes on, and returns false.
     */
    public static boolean checkPermission(Fragment fragment, String permission, int requestCode) {
        // requireContext throws IllegalStateException when the fragment is not attached.
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer comes back asynchronously to the fragment under requestCode, so callers must
        // treat false as "not yet decided" rather than as denied.
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Marks step n (1 to 4) of the step indicator.
     */
    public static void setStep(View stepLayout, int step) {
        ViewGroup steps = (ViewGroup) stepLayout;
        // Exactly one child is marked: step 1 selects child 0, and a step outside 1 to the child
        // count selects none.
        for (int i = 0; i < steps.getChildCount(); i++) {
            steps.getChildAt(i).setSelected(i == step - 1);
        }
    }

    public static void setLocale(Context context, String code) {
        GlobalPrefs.putString(context, "LANGUAGE", code);
        // Strings looked up after this call use the new language; views already showing text keep
        // it until they are rebuilt.
        applyDensity(context, getDensity(context));
    }

    /**
     * The chosen language, else the device's.
     */
    public static String getLanguage(Context context) {
        String code = GlobalPrefs.getString(context, "LANGUAGE");
        // For example, with nothing stored on a device set to Korean, this gives "ko".
        return code.length() > 0 ? code : Locale.getDefault().getLanguage();
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Applies the language in use to the context's resources, at the screen's own density.
     */
    public static void applyDensity(Context context, float density) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // The configuration is changed in place and written back with the current display metrics,
        // which keeps the screen density as it is.
        config.setLocale(new Locale(getLanguage(context)));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(dp * getDensity(context));
    }
}
