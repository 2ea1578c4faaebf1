/*
 * Decides how each WebView navigation is handled. A URL whose first 30 characters are already
 * recorded in urlMap is dropped. A non-web scheme is handed to another app through an intent. A
 * web URL is reloaded here with a Referer header, and only URLs starting with gameOrigin keep the
 * "custom" JavaScript bridge. Certificate errors cancel the load.
 */
package com.garnovan.cqll.guopan.engine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class AppWebViewClient extends WebViewClient {
    private WebView mWebView;
    //页面counter
    private int index = 0;
    //用于保存每个页面url的前缀
    private Map<String, String> urlMap = new HashMap<String, String>();
    //游戏页面的origin，只有它的页面可以调用本地js接口
    public String gameOrigin;

    public AppWebViewClient() {
    }

    public AppWebViewClient(WebView webView) {
        super();
        this.mWebView = webView;
    }

    //与MainActivity共用url前缀记录
    public AppWebViewClient(WebView webView, Map<String, String> urlMap) {
        this(webView);
        this.urlMap = urlMap;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // An empty or null URL skips everything and returns true, which cancels it.
        if (!TextUtils.isEmpty(url)) {
            System.out.println("ws===try url " + url);
            // URLs shorter than 30 characters make the substring throw; the catch then returns
            // false and the WebView loads them itself.
            try {
                //进行url拦截及过滤，前缀相同的url只处理一次
                String urls = url.substring(0, 30);

                System.out.println("ws===try urls " + urls);

                // A later URL with an already recorded prefix does nothing here, and the final
                // true return cancels it.
                if (!urlMap.containsValue(urls)) {
                    // Keys written here start at "1", so "0" exists only if the supplied map
                    // already held it.
                    index = index + 1;
                    urlMap.put(index + "", urls);

                    System.out.println("ws===" + urls);
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        System.out.println("ws===not startsWith");
                        Intent intent;
                        String urlType = url.substring(0, 6);
                        if (urlType.equals("intent")) {
                            intent = Intent.getIntent(url);
                            // With the browsable category and no component or selector, only
                            // activities that accept browsable links can resolve the intent.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else {
                            System.out.println("ws===intent.setData");
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                        }
                        // If nothing handles the intent, this throws and the catch returns false.
                        view.getContext().startActivity(intent);
                        System.out.println("ws===startActivity");
                    } else {
                        // The bridge change applies to the page loaded next; a null gameOrigin
                        // removes it for every web URL.
                        if (gameOrigin != null && url.startsWith(gameOrigin)) {
                            view.addJavascriptInterface(new CustomJavaCript((Activity) view.getContext()), "custom");
                        } else {
                            view.removeJavascriptInterface("custom");
                        }
                        Map<String, String> extraHeaders = new HashMap<>();
                        //针对微信支付的http跳转，这里添加微信跳转时的referer
                        if (url.startsWith("https://wx.tenpay.com")) {
                            String referer = "https://zhongxin.junka.com/Payment/WeiXinH5Redirect.aspx";
                            extraHeaders.put("Referer", referer);
                            System.out.println("ws=== weixin pay");
                            System.out.println("ws=== weixin url ===" + url);
                            System.out.println("ws=== weixin pay url extraHeaders ===" + extraHeaders.toString());
                            view.loadUrl(url, extraHeaders);
                        } else {
                            System.out.println("ws==not   weixin pay" + url);
                            // Without a stored "0" entry, the target URL is sent as its own
                            // Referer.
                            String referer = urlMap.get("0");
                            //没有referer时使用当前url
                            if (TextUtils.isEmpty(referer))
                                referer = url;
                            extraHeaders.put("Referer", referer);
                            view.loadUrl(url, extraHeaders);
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
        // True stops the WebView's own load, since the URL was loaded here with headers, sent to
        // another app, or dropped.
        return true;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Uses the constructor's WebView, not the view argument.
        mWebView.getSettings().setBlockNetworkImage(false);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Rejects the certificate error, so the page does not load.
        handler.cancel();  //拒绝无效证书
    }

}
