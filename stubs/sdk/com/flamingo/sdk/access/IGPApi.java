// Stand-in for the channel SDK, which no registry serves: not the real SDK.
package com.flamingo.sdk.access;

import android.content.Context;

public interface IGPApi {
    void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv obsv);

    void login(Context context, IGPUserObsv obsv);

    void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer);

    String getLoginToken();

    String getLoginUin();

    String getAccountName();

    void exit(IGPExitObsv obsv);

    void buy(GPSDKGamePayment payment, IGPPayObsv obsv);

    void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv);
}
