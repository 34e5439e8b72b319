/*
 * Shows short toasts from one shared instance that holds the application context; before init, or
 * for null or empty text, showToast does nothing.
 */
package util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastHelper {
    private static final ToastHelper INSTANCE = new ToastHelper();

    private Context context;

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void showToast(String text) {
        if (context == null || TextUtils.isEmpty(text)) return;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
