// Stand-in for Fabric: a service started through Fabric.with.
package io.fabric.sdk.android;

/** A service that Fabric.with turns on. */
public abstract class Kit {
}
