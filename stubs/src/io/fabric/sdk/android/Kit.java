/* Stand-in for the crash-reporting SDK's kit type (not served); see Fabric. */
package io.fabric.sdk.android;

public abstract class Kit {
}
