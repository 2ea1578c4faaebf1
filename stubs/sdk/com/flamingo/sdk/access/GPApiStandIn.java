// Stand-in for the channel SDK, which no registry serves: not the real SDK.
// It answers each call at once through its observer and logs under the tag GPSDK what the app asked.
// The account comes from the system properties gp.uin, gp.token and gp.name; logout() and
// switchAccount(...) stand for the SDK's own menu, used in the player's place. buy() takes no money.
package com.flamingo.sdk.access;

import android.content.Context;
import android.util.Log;

public class GPApiStandIn implements IGPApi {
    private static final String TAG = "GPSDK";
    private IGPSDKInnerEventObserver eventObserver;
    private String uin;
    private String token;
    private String name;

    @Override
    public void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv obsv) {
        Log.i(TAG, "initSdk " + appId);
        GPSDKInitResult result = new GPSDKInitResult();
        result.mInitErrCode = 0;
        obsv.onInitFinish(result);
    }

    @Override
    public void login(Context context, IGPUserObsv obsv) {
        String newUin = System.getProperty("gp.uin", "");
        String newToken = System.getProperty("gp.token", "");
        boolean ok = !newUin.isEmpty() && !newToken.isEmpty();
        signIn(ok ? newUin : null, ok ? newToken : null, ok ? System.getProperty("gp.name", newUin) : null);
        GPUserResult result = new GPUserResult();
        result.mErrCode = ok ? 0 : 1;
        obsv.onFinish(result);
    }

    private void signIn(String newUin, String newToken, String newName) {
        uin = newUin;
        token = newToken;
        name = newName;
        Log.i(TAG, uin == null ? "signed out" : "signed in uin=" + uin + " name=" + name);
    }

    /** The player logs out in the SDK's menu. */
    public void logout() {
        signIn(null, null, null);
        eventObserver.onSdkLogout();
    }

    /** The player switches to another account in the SDK's menu. */
    public void switchAccount(String newUin, String newToken, String newName) {
        signIn(newUin, newToken, newName);
        eventObserver.onSdkSwitchAccount();
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
        eventObserver = observer;
    }

    @Override
    public String getLoginToken() {
        return token;
    }

    @Override
    public String getLoginUin() {
        return uin;
    }

    @Override
    public String getAccountName() {
        return name;
    }

    @Override
    public void exit(IGPExitObsv obsv) {
        Log.i(TAG, "exit confirmed");
        GPExitResult result = new GPExitResult();
        result.mResultCode = 1;
        obsv.onExitFinish(result);
    }

    @Override
    public void buy(GPSDKGamePayment payment, IGPPayObsv obsv) {
        Log.i(TAG, "buy " + payment.mItemName + " price=" + payment.mItemPrice + " itemId="
                + payment.mItemId + " serial=" + payment.mSerialNumber + ": unpaid");
        obsv.onPayFinish(new GPPayResult());
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv) {
        Log.i(TAG, "uploadPlayerInfo type=" + info.mType + " level=" + info.mGameLevel + " id=" + info.mPlayerId
                + " name=" + info.mPlayerNickName + " zoneId=" + info.mServerId + " zoneName=" + info.mServerName);
        obsv.onUploadFinish(new GPUploadPlayerInfoResult());
    }
}
