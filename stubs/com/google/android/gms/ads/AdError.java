// Stand-in for the ad service: the error reported when a full-screen ad fails to show.
package com.google.android.gms.ads;

/**
 * Empty in this stub, while the SDK's AdError carries a code, message and domain.
 */
public class AdError {
}
