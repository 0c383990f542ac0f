/*
 * Stand-in for Fabric (Crashlytics, a crash-report service, not reached here): the type of the
 * parts handed to Fabric.with. Holds nothing.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
