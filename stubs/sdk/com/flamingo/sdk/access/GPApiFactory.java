// Stand-in for the channel SDK, which no registry serves: not the real SDK.
package com.flamingo.sdk.access;

public class GPApiFactory {
    private static final IGPApi API = new GPApiStandIn();

    public static IGPApi getGPApi() {
        return API;
    }
}
