// Stand-in for Fabric: with() starts the given kits; here it only logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
