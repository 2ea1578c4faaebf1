/*
 * Hosts the game in a WebView and drives startup. onCreate sets up the views and the WebView,
 * starts a version check when a network is available, and then calls the subclass hooks initsdk
 * and initlogin. The version check compares the installed versionName with the server's and posts
 * DOWNLOAD or INIT_SDK to a main-looper Handler. A confirmed download saves an APK and installs it
 * only when its package name and signature set match this app. enterGame sends the token, uid and
 * name to the game server, and a JSON reply with code 0 gives the URL that ENTER_GAME loads.
 */
package com.garnovan.cqll.guopan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garnovan.cqll.guopan.bean.AccountInfo;
import com.garnovan.cqll.guopan.bean.LoginResult;
import com.garnovan.cqll.guopan.bean.UpdateResult;
import com.garnovan.cqll.guopan.engine.AppWebViewClient;
import com.garnovan.cqll.guopan.engine.CustomJavaCript;
import com.garnovan.cqll.guopan.util.APNUtil;
import com.garnovan.cqll.guopan.util.Commonutils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 游戏主activity
 */
public abstract class MainActivity extends Activity {

	// 存放数据
	private int index = 0;
	/**
	 * Game page URL from enterGame's reply, read by ENTER_GAME; it is set before that message is
	 * posted.
	 */
	private String url;
	private WebView mWebView;
	private static final String TAG = "MainActivity";
	private static final int ENTER_GAME = 1;
	private static final int INSTALL_APK = 2;
	// 下载
	private static final int DOWNLOAD = 3;
	private int compareResult;
	/**
	 * Kept when the update reply is not JSON, and also used in the dialog text and the saved APK's
	 * file name.
	 */
	private String remote_version = "0.0.0";
	// 初始化
	private static final int INIT_SDK = 4;
	/**
	 * Shared with AppWebViewClient, so the changes ENTER_GAME makes to it reach the client.
	 */
	private Map<String, String> urlMap = new HashMap<String, String>();
	// 启动模式
	public boolean mRepeatCreate = false;
	// 上下文
	public Context context;
	private Gson gson = new Gson();
	private final String updateUrl = "http://game.example/sdk.php/Lingxiang/version";
	private OkHttpClient client = new OkHttpClient();
	private String apkUrl = null;
	private String myUrl;
	// 窗口
	protected File file;
	private ProgressDialog pd;
	public RelativeLayout btn_layout;
	private Button init_btn;

	public ProgressBar progressbar;
	private Boolean init_lock = false;
	/**
	 * Its gameOrigin is set in ENTER_GAME from the game URL.
	 */
	private AppWebViewClient webViewClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		context = this;
		// 被带到前台而重复创建时直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			Log.i(TAG, "onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			// Makes onActivityResult ignore results for this finished instance.
			mRepeatCreate = true;
			finish();
			return;
		}
		mWebView = findViewById(R.id.activity_main_webview);
		progressbar = findViewById(R.id.progressbar);
		btn_layout = findViewById(R.id.btn_layout);
		init_btn = findViewById(R.id.init_btn);
		progressbar.setVisibility(View.VISIBLE);
		init_btn.setVisibility(View.INVISIBLE);
		init_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {

					@Override
					public void run() {
					}

				});

			}
		});

		btn_layout.setBackgroundResource(R.drawable.w1440);
		webViewClient = new AppWebViewClient(mWebView, urlMap);
		mWebView.setWebViewClient(webViewClient);

		// 禁用滚动条
		mWebView.setScrollContainer(false);
		mWebView.setHorizontalScrollBarEnabled(false);// 水平不显示
		mWebView.setVerticalScrollBarEnabled(false); // 垂直不显示

		// 使背景透明
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// 允许 js 与 本地对象互通
		mWebView.addJavascriptInterface(new CustomJavaCript(this), "custom");
		WebSettings webSettings = mWebView.getSettings();

		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setBlockNetworkImage(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(true);
		webSettings.getUserAgentString();
		// 实现网页适配手机屏幕
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// If the network is down, no version check runs and the SDK still starts below.
		if (APNUtil.isNetworkAvailable(this)) {// 检测网络
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 开始请求
					Log.d("ws", updateUrl);
					// enqueue returns at once, so the log after it prints before any reply
					// arrives.
					versionUpdate(updateUrl);
					Log.d("ws", "更新完成  ====");
				}
			}).start();
			Toast.makeText(getApplicationContext(), "游戏正在初始化", Toast.LENGTH_LONG)
					.show();
		} else {// 若网络不通 提示开启网络
			Toast.makeText(getApplicationContext(), "当前没有可用网络！",
					Toast.LENGTH_LONG).show();
			
		}
		// Runs whatever the network check found, and initsdk must come first because
		// GameActivity's initlogin uses the API object it creates.
		initsdk();
		initlogin();

	}

	/**
	 * 版本检测更新方法
	 * 
	 * @param url_string
	 */
	private void versionUpdate(String url_string) {
		final Request request = new Request.Builder().url(url_string).build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			// Stays null when the body is not valid JSON.
			private UpdateResult updateResult = null;

			@Override
			public void onResponse(Call call, Response httpResponse) throws IOException {

				String response = httpResponse.body().string();
				if (response != null) {
					try {
						updateResult = gson.fromJson(response, UpdateResult.class);
					} catch (JsonSyntaxException e) {
						// 非json响应时按没有新版本处理
					}
					if (updateResult != null) {
						remote_version = updateResult.getVersion();// 返回最新的可用版本
					}

				}

				// 比较版本大小
				compareResult = Commonutils.compareVersion(getVersion(),
						remote_version);
				Log.d("ws", "compareResult=====" + compareResult);
				// A negative result leads to the download prompt with the server's URL, and zero
				// or more posts INIT_SDK.
				if (compareResult < 0) {
					apkUrl = updateResult.getUrl();// 请求更新地址
					handler.sendEmptyMessage(DOWNLOAD);
				} else {
					handler.sendEmptyMessage(INIT_SDK);

				}

			}

			@Override
			public void onFailure(Call call, IOException e) {
				// 提示当前网络异常
				Log.d("ws", "检查更新失败！");
				Log.d("联网请求失败进来了", "联网请求进来了");
				// onFailure runs on an OkHttp worker thread with no Looper, so a new thread
				// prepares its own Looper to show the Toast, and loop() keeps that thread running.
				new Thread() {

					@Override
					public void run() {
						Looper.prepare();
						Toast.makeText(MainActivity.this, "当前网络异常,请稍后在试", Toast.LENGTH_SHORT).show();
						Looper.loop();
					}

				}.start();
			}
		});

	}

	/**
	 * Falls back to 1.0.0 if the package lookup throws.
	 */
	public String getVersion() {// 获取当前版本
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		String version = "1.0.0";

		try {
			// 获取包名
			info = manager.getPackageInfo(this.getPackageName(), 0);
			// 获取版本名
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;

	}

	/**
	 * Called on the main thread from the update dialog's OK button, and the blocking download runs
	 * on a new thread.
	 */
	protected void downLoadApk() {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(getResources().getString(R.string.downloading));
		pd.setProgressNumberFormat("%1d KB/%2d KB"); // 设置中间的进度数值
		pd.show();
		new Thread() {

			public void run() {
				try {
					// A remote version of 2.1.0 gives the name chuanqilaile2.1.0.apk.
					String savepath = "chuanqilaile" + remote_version + ".apk";
					file = Commonutils.getFileFromServer(apkUrl, pd, savepath);
					sleep(1000);
					pd.dismiss(); // 结束掉进度条对话框
					// Install goes through the handler so that it starts on the main thread.
					handler.sendEmptyMessage(INSTALL_APK);
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the dialog closes and nothing is installed.
					pd.dismiss();
				}
			}
		}.start();

	}

	/**
	 * Bound to the main looper, so messages from OkHttp and download threads are handled on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ENTER_GAME:
				Map<String, String> map = new HashMap<String, String>();
				urlMap.clear();
				index = 0;
				// Leaves one entry, key "0", holding at most the first 30 characters of the URL; a
				// 45-character URL stores only its first 30.
				urlMap.put(index + "", url.substring(0, Math.min(30, url.length())));
				map.put("Referer", url);
				// 本地js接口只留给游戏页面的origin
				Uri game = Uri.parse(url);
				webViewClient.gameOrigin = game.getScheme() + "://" + game.getAuthority() + "/";
				// Added again under the same name after gameOrigin is set, and the page loaded
				// next gets it.
				mWebView.addJavascriptInterface(new CustomJavaCript(MainActivity.this), "custom");
				mWebView.loadUrl(url, map);
				break;
			case INSTALL_APK:
				// file stays null until a download has finished.
				if (file != null) {

					installApk(file);
				}

				break;
			case DOWNLOAD:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				String updateMsg = getResources().getString(R.string.update_msg_start)
						+ remote_version + ",\n"
						+ getResources().getString(R.string.update_msg_end);
				builder.setMessage(updateMsg);
				builder.setTitle(getResources().getString(R.string.update_title));
				builder.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								downLoadApk();
								dialog.dismiss();

							}
						});

				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancelling posts nothing further, so INIT_SDK is not sent on
								// this path.
								dialog.dismiss();
							}
						});
				// The back key can't dismiss the prompt, so the user must pick a button.
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();

				break;
			case INIT_SDK:
				if (!init_lock) {
					init_lock = true;
				}

				break;
			default:
				break;
			}
		}

	};

	protected void installApk(File file) {
		// An APK that fails the check is deleted and never offered for install.
		if (!isSignedLikeThisApp(file)) {
			Log.d("ws", "apk package or signature mismatch");
			file.delete();
			return;
		}

		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * True only when the archive parses, names this app's package and has the same set of
	 * signatures as the installed app; comparing HashSets ignores order and duplicates, and an
	 * empty or missing array on either side gives false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (own.signatures == null || own.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(own.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			// Lookup of this app's own package failing counts as a mismatch.
			return false;
		}
	}

	/**
	 * 交给子类实现.
	 */
	protected abstract void initlogin();

	/**
	 * 交给子类实现.
	 */
	protected abstract void initsdk();

	/**
	 * 进入游戏
	 */
	public void enterGame(String logintoken, String uin, final String name) {
		// 请求登录
		AccountInfo.instance().setSid(logintoken);
		myUrl = "http://game.example/Lingxiang/index.html";
		OkHttpClient okHttpClient = new OkHttpClient();
		// Uri.Builder encodes each value, so a name holding spaces or & stays one parameter.
		Uri.Builder builder = Uri.parse(myUrl).buildUpon();
		builder.appendQueryParameter("uid", uin);
		builder.appendQueryParameter("token", logintoken);
		builder.appendQueryParameter("uname", name);
		String loginUrl = builder.build().toString();
		Request request = new Request.Builder().url(loginUrl).build();
		okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				Log.d("联网请求失败进来了", "联网请求进来了");
				new Thread() {

					@Override
					public void run() {
						Looper.prepare();
						Toast.makeText(MainActivity.this, "当前网络异常,请稍后在试", Toast.LENGTH_SHORT).show();
						Looper.loop();
					}

				}.start();
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				String loginResponse = response.body().string();
				LoginResult result;
				try {
					// 此时是json数据
					result = gson.fromJson(loginResponse, LoginResult.class);
					// Only code 0 with data moves on; other codes, an empty result or a non-JSON
					// reply load nothing and show no message.
					if (result != null && result.getCode() == 0 && result.getData() != null) {
						url = result.getData().getUrl();
						handler.sendEmptyMessage(ENTER_GAME);
					}

				} catch (JsonSyntaxException e) {
					// 非json响应时忽略
				}
			}
		});
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mRepeatCreate) {
			// 如果activity被重复创建,不处理返回结果
			return;
		}
		// Request code 0 only checks the network again and logs, and other codes are ignored.
		if (requestCode == 0) {
			// 网络返回 进入代码
			boolean result = APNUtil.isNetworkAvailable(this);
			if (result) {
				Log.e("联网返回", "进来了");
			}
		}

	}
}
