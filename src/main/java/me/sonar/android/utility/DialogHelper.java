package me.sonar.android.utility;

import android.content.Context;
import android.widget.Toast;

/**
 * Small UI helpers shared by screens and tasks.
 */
public class DialogHelper {

    /**
     * Shows a short toast. Must be called on the main thread.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
