/*
 * Picks among three word forms for a count, using the last one or two digits, and can prefix the
 * number.
 */
package net.jalrono.base.utils;

import android.content.Context;
import android.support.annotation.StringRes;

public final class IntegerExtend {

    public static String declineWithNum(int _num, String _one, String _few, String _many) {
        return _num + " " + decline(_num, _one, _few, _many);
    }

    public static String declineWithNum(Context _ctx, int _num, @StringRes int _one, @StringRes int _few, @StringRes int _many) {
        return _num + " " + decline(_ctx, _num, _one, _few, _many);
    }

    public static String decline(Context _ctx, int _num, @StringRes int _one, @StringRes int _few, @StringRes int _many) {
        return decline(_num, _ctx.getString(_one), _ctx.getString(_few), _ctx.getString(_many));
    }

    public static String decline(int _num, String _one, String _few, String _many) {
        // Numbers whose tens digit is 1 use the many form: 12 gives 12%100=12 and then 12/10=1,
        // and 111 gives 11 and then 1, so both take the many form.
        if (_num > 10 && (((_num % 100) / 10) == 1)) {
            return _many;
        } else {
            // Otherwise the last digit decides: 21 takes the one form, 23 the few form, and 5 or 0
            // the many form; negative numbers give negative remainders and also fall to many.
            switch(_num % 10) {
                case 1: return _one;
                case 2: return _few;
                case 3: return _few;
                case 4: return _few;
                default: return _many;
            }
        }
    }

    private IntegerExtend() {
        // Blocks instantiation even through reflection.
        throw new AssertionError();
    }

}
