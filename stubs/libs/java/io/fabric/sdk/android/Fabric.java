// Stand-in for Fabric (not served by any registry): the app only starts its kits, which report nowhere here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
