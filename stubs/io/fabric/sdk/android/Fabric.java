/*
 * Stand-in for Fabric, the start of Crashlytics (a crash-report service, not reached here): does
 * nothing, no report leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
