/*
 * Helpers that show toasts on the main thread.
 */
package net.jalrono.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class ToastExtension {

    public static Runnable runnable(Context _context, @StringRes int _resId, int _duration) {
        // The toast is created only when the runnable runs, so it must be posted to a thread with
        // a looper.
        return new Runnable() {

            @Override
            public void run() {
                Toast.makeText(_context, _resId, _duration).show();
            }
        };
    }

    public static void showFromBackground(Context _context, String _message, int _duration) {
        // Posting to the main looper lets callers on any thread show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, _message, _duration).show();
            }
        });
    }

}
