/*
 * Loads PNG images from the app's assets as bitmaps, with a helper that maps country codes to flag
 * files.
 */
package net.jalrono.base.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class Assets {

    private static final String TAG = "Assets";

    public static Bitmap loadFlag(Context context, String countryCode) {
        // A null code or "NA" falls back to the placeholder image, and "UK" and "USA" become "GB"
        // and "US"; for example "UK" loads "flags/GB.png".
        if (countryCode == null || countryCode.equals("NA")) {
            countryCode = "no_image";
        } else if (countryCode.equals("UK")) {
            countryCode = "GB";
        } else if (countryCode.equals("USA")) {
            countryCode = "US";
        }
        return loadImage(context, "flags/" + countryCode);
    }

    public static Bitmap loadImage(Context context, String name) {
        InputStream inputStream = null;
        try {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(name + ".png");
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on both the success and failure paths, so the asset stream is released either
            // way.
            IO.closeSilently(inputStream);
        }
    }

    private Assets() {
    }

}
