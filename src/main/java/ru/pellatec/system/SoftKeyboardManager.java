/*
 * Hides the soft keyboard through the input method service. It uses the window token of the
 * focused view, or of the decor view when nothing has focus.
 */
package ru.pellatec.system;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class SoftKeyboardManager {

    private SoftKeyboardManager() {
    }

    /**
     * Hides the soft keyboard of the activity's focused view, if it is shown.
     */
    public static void hide(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            // The decor view belongs to the activity's window, so its token still names that
            // window when no view is focused.
            focused = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
