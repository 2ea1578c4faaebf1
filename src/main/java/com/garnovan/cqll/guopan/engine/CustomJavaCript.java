/*
 * Exposes methods to the game page's JavaScript as the "custom" bridge and forwards them to the
 * SDK obtained from GPApiFactory. Page calls return the stored session id, the app version and the
 * screen size. Other calls start a purchase from price and order fields, or upload role details
 * with a different mType code for each entry point. Each annotated method runs on a WebView
 * background thread. The Activity given at construction supplies the context and the payment's
 * current activity.
 */
package com.garnovan.cqll.guopan.engine;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPPayResult;
import com.flamingo.sdk.access.GPSDKGamePayment;
import com.flamingo.sdk.access.GPSDKPlayerInfo;
import com.flamingo.sdk.access.GPUploadPlayerInfoResult;
import com.flamingo.sdk.access.IGPApi;
import com.flamingo.sdk.access.IGPPayObsv;
import com.flamingo.sdk.access.IGPUploadPlayerInfoObsv;
import com.garnovan.cqll.guopan.bean.AccountInfo;
import com.garnovan.cqll.guopan.util.Commonutils;

import java.util.Arrays;

public class CustomJavaCript {
    Activity activity;

    public CustomJavaCript(Activity mActivity) {
        this.activity = mActivity;
    }
    /**
     * Returns null until a session id has been set on the shared AccountInfo.
     */
    @JavascriptInterface
    public String getUserInfo() {
        return AccountInfo.instance().getSid();
    }


    @JavascriptInterface
    public void getPayInfo(String callback_info, String amount, String notify_url, String cp_order_id, String account_id,
                           String sign_type, String sign) {
        IGPApi papi = GPApiFactory.getGPApi();

        Log.d("CustomJavaCript","进来了");
        GPSDKGamePayment gamePayment=new GPSDKGamePayment();
        gamePayment.mItemName="元宝";
        gamePayment.mPaymentDes="购买道具";
        // A non-numeric amount throws NumberFormatException and a null one NullPointerException
        // before buy is reached; "6.00" becomes 6.0f.
        gamePayment.mItemPrice= Float.valueOf(amount);
        // callback_info is sent as the item id and cp_order_id as the serial number.
        gamePayment.mItemId = callback_info;
        gamePayment.mSerialNumber = cp_order_id;
        // The SDK receives the bridge's Activity as the current one.
        gamePayment.mCurrentActivity =activity;
        papi.buy(gamePayment, mPayObsv);





    }
    private IGPPayObsv mPayObsv = new IGPPayObsv() {
        @Override
        public void onPayFinish(GPPayResult gpPayResult) {
        }
    };


    @JavascriptInterface
    public String getAppVersion(){
        // Returns whatever Commonutils reports for the application context.
        return Commonutils.getVersion(activity.getApplicationContext());
    }
    /**
     * Serializes the size with Arrays.toString, so {1080, 1920} becomes "[1080, 1920]", which
     * JSON.parse reads as an array.
     */
    @JavascriptInterface
    public String getScreen(){
        //js接口无法返回数组，以json文本"[宽, 高]"返回
        return Arrays.toString(getScreenSize(activity.getApplicationContext()));
    }
    /**
     * Not annotated, so the page cannot call it; it returns {widthPixels, heightPixels} of the
     * default display.
     */
    public int[] getScreenSize (Context context) {

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(outMetrics);
        return new int[]{outMetrics.widthPixels , outMetrics.heightPixels};

    }

    /**
     * Forwards all six strings to setRoleCreateInfo, which uploads them with mType 102.
     */
    @JavascriptInterface
    public void RoleCTime(String RoleLevel, String RoleName, String ZoneName, String RoleId,
                          String ZoneId, String RoleCTime) {




        setRoleCreateInfo(RoleLevel,  RoleName,  ZoneName,  RoleId,  ZoneId,  RoleCTime);

    }
    /**
     * Builds the player record from level, id, nickname, zone id and zone name, then uploads it.
     */
    private  void   setRoleCreateInfo(String RoleLevel, String RoleName, String ZoneName, String RoleId,
                             String ZoneId, String RoleCTime){

        // Each upload builds a new GPSDKPlayerInfo, so no state is shared between reports.
        GPSDKPlayerInfo playerInfo = new GPSDKPlayerInfo();
        // 102 sets this record apart from the upgrades (101) and startGame (100) uploads.
        playerInfo.mType = 102;
        playerInfo.mGameLevel=RoleLevel;
        playerInfo.mPlayerId=RoleId;
        playerInfo.mPlayerNickName=RoleName;
        playerInfo.mServerId =ZoneId;
        playerInfo.mServerName =ZoneName;

        IGPApi api = GPApiFactory.getGPApi();
        api.uploadPlayerInfo(playerInfo, new IGPUploadPlayerInfoObsv(){

            @Override
            public void onUploadFinish(GPUploadPlayerInfoResult uploadResult) {
            }
        });

    }

    /**
     * Forwarded to setUpgradeInfo, which uploads the same fields as role creation but with mType
     * 101.
     */
    @JavascriptInterface
    public void upgrades(String RoleLevel, String RoleName, String ZoneName, String RoleId,
                         String ZoneId, String RoleCTime) {
        setUpgradeInfo( RoleLevel,  RoleName,  ZoneName,  RoleId,  ZoneId,  RoleCTime);
    }

    private  void   setUpgradeInfo(String RoleLevel, String RoleName, String ZoneName, String RoleId,
                             String ZoneId, String RoleCTime){
        GPSDKPlayerInfo playerInfo = new GPSDKPlayerInfo();
        playerInfo.mType = 101;
        playerInfo.mGameLevel=RoleLevel;
        playerInfo.mPlayerId=RoleId;
        playerInfo.mPlayerNickName=RoleName;
        playerInfo.mServerId =ZoneId;
        playerInfo.mServerName =ZoneName;
        IGPApi api = GPApiFactory.getGPApi();
        api.uploadPlayerInfo(playerInfo, new IGPUploadPlayerInfoObsv(){

            @Override
            public void onUploadFinish(GPUploadPlayerInfoResult uploadResult) {
            }
        });
    }

    /**
     * Forwarded to setStartGameInfo, which uploads the same fields with mType 100.
     */
    @JavascriptInterface
    public void startGame(String RoleLevel, String RoleName, String ZoneName, String RoleId,
                          String ZoneId, String RoleCTime) {
        setStartGameInfo( RoleLevel,  RoleName,  ZoneName,  RoleId,  ZoneId,  RoleCTime);
    }

    private  void  setStartGameInfo(String RoleLevel, String RoleName, String ZoneName, String RoleId,
                           String ZoneId, String RoleCTime){
        GPSDKPlayerInfo playerInfo = new GPSDKPlayerInfo();
        playerInfo.mType = 100;
        playerInfo.mGameLevel=RoleLevel;
        playerInfo.mPlayerId=RoleId;
        playerInfo.mPlayerNickName=RoleName;
        playerInfo.mServerId =ZoneId;
        playerInfo.mServerName =ZoneName;

        IGPApi api = GPApiFactory.getGPApi();
        api.uploadPlayerInfo(playerInfo, new IGPUploadPlayerInfoObsv(){

            @Override
            public void onUploadFinish(GPUploadPlayerInfoResult uploadResult) {
            }
        });
    }
}
