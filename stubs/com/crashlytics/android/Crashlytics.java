/*
 * Stand-in for Crashlytics (a crash-report service, not reached here): the kit handed to
 * Fabric.with; it does nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
