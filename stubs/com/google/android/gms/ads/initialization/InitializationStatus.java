// Stand-in for the ad service: the status handed to the initialization listener.
package com.google.android.gms.ads.initialization;

/**
 * Empty here, while the SDK's status reports each adapter's state.
 */
public interface InitializationStatus {
}
