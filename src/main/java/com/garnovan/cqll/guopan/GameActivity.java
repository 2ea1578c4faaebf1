/*
 * Connects the abstract startup hooks of MainActivity to a channel SDK. initsdk creates the API
 * handle and starts initialization, and a successful init callback calls login. The login callback
 * hides the waiting views and passes the SDK's token, uin and account name to enterGame. initlogin
 * registers an observer so that an SDK logout opens the login window again and an account switch
 * re-enters the game as the new account. Back presses go through the SDK exit flow.
 */
package com.garnovan.cqll.guopan;

import android.content.Intent;
import android.view.View;

import com.flamingo.sdk.access.GPApiFactory;
import com.flamingo.sdk.access.GPExitResult;
import com.flamingo.sdk.access.GPSDKInitResult;
import com.flamingo.sdk.access.GPUserResult;
import com.flamingo.sdk.access.IGPApi;
import com.flamingo.sdk.access.IGPExitObsv;
import com.flamingo.sdk.access.IGPSDKInitObsv;
import com.flamingo.sdk.access.IGPSDKInnerEventObserver;
import com.flamingo.sdk.access.IGPUserObsv;

/**
 * 主activity，接入渠道SDK.
 */
public class GameActivity extends MainActivity {
	// 游戏ID和KEY
	private String APP_ID = "YOUR_APP_ID";
	private String APP_KEY = "YOUR_APP_KEY";
	private IGPApi mIGPApi;

	@Override
	protected void initsdk() {
		// onCreate calls initsdk before initlogin, so this handle is set before initlogin uses it.
		mIGPApi = GPApiFactory.getGPApi();
		mIGPApi.initSdk(this, APP_ID, APP_KEY, mInitObsv);
	}

	@Override
	protected void initlogin() {
		// 监听登出事件，重新弹出登录窗口
		mIGPApi.setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {

			@Override
			public void onSdkLogout() {
				// Uses the activity context stored in onCreate, while the first login passes the
				// application.
				mIGPApi.login(context, mUserObsv);
			}

			@Override
			public void onSdkSwitchAccount() {
				String logintoken = mIGPApi.getLoginToken(); // 获取登录token
				String uin = mIGPApi.getLoginUin(); // 获取登录uin
				String name = mIGPApi.getAccountName();
				enterGame(logintoken, uin, name);
			}

		});

	}

	// 初始化回调
	private IGPSDKInitObsv mInitObsv = new IGPSDKInitObsv() {

		@Override
		public void onInitFinish(GPSDKInitResult initResult) {
			switch (initResult.mInitErrCode) {
			// Any nonzero code shows no login window and leaves the progress bar up.
			case 0: // 成功
				// 初始化成功后就登录
				login();
				break;
			default:
				break;
			}
		}
	};

	// 登录操作

	private void login() {
		mIGPApi.login(getApplication(), mUserObsv);
	}

	// 登录回调
	private IGPUserObsv mUserObsv = new IGPUserObsv() {

		@Override
		public void onFinish(GPUserResult result) {

			switch (result.mErrCode) {
			case 0: // 成功
				btn_layout.setVisibility(View.GONE);
				progressbar.setVisibility(View.GONE);
				String logintoken = mIGPApi.getLoginToken(); // 获取登录token
				String uin = mIGPApi.getLoginUin(); // 获取登录uin
				String name = mIGPApi.getAccountName();
				enterGame(logintoken, uin, name);	
				break;
			default:
				break;
			}

		}
	};

	// 退出操作
	@Override
	public void onBackPressed() {
		mIGPApi.exit(mExitObsv);
	}

	// 退出回调
	private IGPExitObsv mExitObsv = new IGPExitObsv() {

		@Override
		public void onExitFinish(GPExitResult exitResult) {

			switch (exitResult.mResultCode) {

			// Only code 1 leaves the game, and every other code returns to it.
			case 1: // 退出
				// 启动home activity
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				// Ends the process right after asking for the home screen.
				System.exit(0);
				break;
			default:
				break;
			}
		}
	};
}
