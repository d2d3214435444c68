/*
 * Stand-in for UiOp of com.syntak.library, the maker's own library, which no registry serves.
 * Written from this project's calls.
 */
package com.syntak.library;

import android.app.Activity;
import android.widget.Toast;

public class UiOp {

    public static void toast_message(Activity activity, String message, boolean is_long) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, is_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
