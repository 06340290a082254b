/*
 * Email check: null or empty input is rejected before Android's EMAIL_ADDRESS pattern must match
 * the whole string.
 */
package net.jalrono.base.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class PatternsExtension {

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private PatternsExtension() {
    }
}
