// Stand-in for the channel SDK, which no registry serves: not the real SDK.
package com.flamingo.sdk.access;

public class GPSDKInitResult {
    public int mInitErrCode;
}
