/*
 * Stand-in for the Tapjoy ad SDK's full-screen ad callback, which is not served by a package
 * registry: only the members that this project calls.
 */
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();

    void getFullScreenAdResponseFailed(int error);
}
