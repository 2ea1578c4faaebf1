// Stand-in for the channel SDK, which no registry serves: not the real SDK.
package com.flamingo.sdk.access;

import android.app.Activity;

public class GPSDKGamePayment {
    public String mItemName;
    public String mPaymentDes;
    public float mItemPrice;
    public String mItemId;
    public String mSerialNumber;
    public Activity mCurrentActivity;
}
