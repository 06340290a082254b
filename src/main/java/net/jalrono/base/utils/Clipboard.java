/*
 * Copies plain text to the system clipboard and reports whether it worked.
 */
package net.jalrono.base.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class Clipboard {

    private static final String TAG = "Clipboard";

    public static boolean setText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        // Only the clipboard call is guarded, so false means the system rejected the clip and not
        // that the text was empty.
        try {
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private Clipboard() {
    }

}
