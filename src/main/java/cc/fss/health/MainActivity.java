/*
 * Runs the app's web front end inside a Capacitor bridge activity, but only once a consent flag
 * stored in shared preferences is true; otherwise it opens the privacy screen and closes itself.
 * After consent, onCreate asks the application to start its cloud services, starts the
 * network/service monitor, registers the bridge script to run at document start, and defers
 * WebView settings until after layout. Monitor status changes go through
 * notifyFrontendStatusChange, which either dispatches a DOM event to the page or, when the service
 * is down while a non-localhost page is shown, sends the WebView back to the local app with timed
 * retries. Back presses walk the WebView history before leaving the activity.
 */
package cc.fss.health;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Same file name and key as the constants in MainApplication, so both classes read one stored
     * flag.
     */
    private static final String PREFS_NAME = "privacy_prefs";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";
    /**
     * Assigned only in initNetworkServiceMonitor and stays null when onCreate returns early for
     * missing consent, which is why onResume and onDestroy check it.
     */
    private NetworkServiceMonitor networkServiceMonitor;
    
    @Override
    protected void attachBaseContext(Context base) {
        // 强制使用中文（zh-CN）
        Locale locale = new Locale("zh", "CN");
        // Locale.setDefault changes the process-wide default, so later String.format and other
        // locale-sensitive calls anywhere in the app also use zh-CN.
        Locale.setDefault(locale);
        
        Configuration config = base.getResources().getConfiguration();
        config.setLocale(locale);
        
        // The new context carries the altered configuration, and it is attached in place of base,
        // so resources resolved by this activity use zh-CN whatever the device language is.
        Context newContext = base.createConfigurationContext(config);
        super.attachBaseContext(newContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the Capacitor bridge and its WebView; the bridge field used by patchJSInjection
        // depends on this having run.
        super.onCreate(savedInstanceState);

        if (!hasAcceptedPrivacy()) {
            // 启动隐私协议页面，待同意后再继续
            Intent intent = new Intent(this, PrivacyPolicyActivity.class);
            startActivity(intent);
            // finish and return keep every service below from starting until consent is given.
            finish();
            return;
        }

        // Safe to call on every onCreate, for example after a configuration change, because
        // MainApplication guards the startup with a static flag and runs it once per process.
        initAliyunIfNeeded();
        
        // 初始化网络和服务状态监控
        initNetworkServiceMonitor();
        
        // 在文档开始时注入 Capacitor 桥接脚本
        patchJSInjection();

        // 使用 post 确保在 WebView 已初始化后再配置
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Posting to the decor view delays this until the current main-thread work,
                // including the rest of onCreate, has finished, so getBridge can return the
                // created WebView.
                configureWebView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 当应用恢复时，触发一次检查
        if (networkServiceMonitor != null) {
            // Prompts an immediate check on resume instead of waiting for the monitor's own
            // schedule.
            networkServiceMonitor.triggerCheck();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止监控
        if (networkServiceMonitor != null) {
            // Pairs with startMonitoring in initNetworkServiceMonitor.
            networkServiceMonitor.stopMonitoring();
        }
    }

    private boolean hasAcceptedPrivacy() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults to false, so a fresh install or cleared app data routes to the privacy screen.
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }

    private void initAliyunIfNeeded() {
        try {
            // The cast assumes the manifest's application class is MainApplication; a
            // ClassCastException would be caught below, leaving cloud services off while the
            // activity keeps running.
            MainApplication app = (MainApplication) getApplication();
            app.initAliyunAfterPrivacyConsent();
            Log.d("MainActivity", "已触发阿里云服务初始化");
        } catch (Exception e) {
            Log.e("MainActivity", "初始化阿里云服务失败", e);
        }
    }
    
    /**
     * 初始化网络和服务状态监控
     */
    private void initNetworkServiceMonitor() {
        networkServiceMonitor = NetworkServiceMonitor.getInstance(this);
        
        // 设置状态变化监听器
        networkServiceMonitor.setStatusChangeListener(new NetworkServiceMonitor.StatusChangeListener() {
            @Override
            public void onStatusChange(boolean networkConnected, boolean serviceAvailable) {
                // Both flags arrive together on every change, and the pair is forwarded unchanged
                // to the page.
                Log.d("MainActivity", "网络和服务状态变化 - 网络: " + 
                    (networkConnected ? "已连接" : "已断开") + 
                    ", 服务: " + (serviceAvailable ? "可用" : "不可用"));
                
                // 通过 JavaScript 通知前端
                notifyFrontendStatusChange(networkConnected, serviceAvailable);
            }
        });
        
        // 启动监控
        networkServiceMonitor.startMonitoring();
        Log.d("MainActivity", "✅ 网络和服务监控已启动");
    }
    
    /**
     * 通过 JavaScript 通知前端网络和服务状态变化
     */
    private void notifyFrontendStatusChange(boolean networkConnected, boolean serviceAvailable) {
        // Status changes that arrive before the bridge or WebView exists are dropped silently.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;
        
        // 首先检查当前页面是否已经是本地应用页面
        String currentUrl = webView.getUrl();
        boolean isOnlinePage = currentUrl != null && !currentUrl.contains("localhost");
        
        // 如果在线页面检测到服务不可用，立即导航回本地应用
        if (!serviceAvailable && isOnlinePage) {
            Log.d("MainActivity", "检测到服务不可用且当前在在线页面，导航回本地应用");
            // No event is dispatched in this case, because the page is about to be replaced;
            // navigation starts at retry 0.
            navigateToLocalApp(webView, 0);
            return;
        }
        
        // 构建 JavaScript 代码来触发自定义事件
        String jsCode = String.format(
            "(function() {" +
            "  try {" +
            "    var event = new CustomEvent('native-network-service-status', {" +
            "      detail: {" +
            "        networkConnected: %s," +
            "        serviceAvailable: %s," +
            "        timestamp: Date.now()" +
            "      }" +
            "    });" +
            "    window.dispatchEvent(event);" +
            "    console.log('[MainActivity] 已发送网络服务状态事件:', { networkConnected: %s, serviceAvailable: %s });" +
            "  } catch (e) {" +
            "    console.error('[MainActivity] 发送网络服务状态事件失败:', e);" +
            "  }" +
            "})();",
            networkConnected, serviceAvailable, networkConnected, serviceAvailable
        );
        
        // 在 WebView 主线程中执行 JavaScript
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The script was built with %s, which writes each boolean as the literal true or
                // false, and each value was passed twice because the template uses it in both
                // event.detail and the console log. webView.post runs evaluateJavascript on the
                // WebView's UI thread, so this method may be called from any thread.
                webView.evaluateJavascript(jsCode, null);
            }
        });
    }

    private void patchJSInjection() {
        try {

            // Without document-start script support nothing is registered here.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // Use reflection to access the getJSInjector method
                Method getJSInjectorMethod = bridge.getClass().getDeclaredMethod("getJSInjector");
                getJSInjectorMethod.setAccessible(true);

                Object jsInjector = getJSInjectorMethod.invoke(bridge);
                Method getScriptStringMethod = jsInjector.getClass().getDeclaredMethod("getScriptString");
                String jsInjectorScripts = (String) getScriptStringMethod.invoke(jsInjector);
                // The script runs at the start of every document whose origin matches the bridge's
                // allowed-origin rules, before that page's own scripts, so pages reached by later
                // navigation also get the bridge.
                WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), jsInjectorScripts, bridge.getAllowedOriginRules());
            }
        } catch (Exception e) {
            // getMessage can be null, so an empty string is logged instead.
            Log.e("Error", e.getMessage() != null ? e.getMessage() : "");
        }
    }



    private void configureWebView() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        // Returns without changes when the bridge or WebView is not yet available.
        if (webView == null) return;
        
        WebSettings webSettings = webView.getSettings();
        
        // 启用必要的功能
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        
        // 在用户代理后追加应用标识
        String userAgent = webSettings.getUserAgentString();
        // For example a default agent ending in "Mobile Safari/537.36" becomes "... Mobile
        // Safari/537.36 CapacitorApp/1.0", which web code can match to detect the app.
        webSettings.setUserAgentString(userAgent + " CapacitorApp/1.0");
        
        // 启用缩放功能
        webSettings.setSupportZoom(true);
        // Pinch zoom stays available while no on-screen zoom buttons are shown.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
    }



    /**
     * retryCount runs from 0 to 3. Each attempt loads the local URL and checks it 1 s later; a
     * failed check at count n schedules attempt n+1 after (n+1)*1000 ms, giving at most four
     * native loads, and only after attempt 3 also fails is a single JavaScript replace tried.
     */
    private void navigateToLocalApp(final WebView webView, final int retryCount) {
        if (webView == null) {
            Log.e("MainActivity", "WebView 为 null，无法导航");
            return;
        }
        
        // Runs on the WebView's UI thread, where getUrl and loadUrl must be called.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 首先检查当前是否已经是本地应用
                String currentUrl = webView.getUrl();
                Log.d("MainActivity", "尝试导航回本地应用 (重试 " + retryCount + "/3), 当前URL: " + currentUrl);
                
                // Same localhost test as in notifyFrontendStatusChange, so a page that already
                // became local in the meantime stops the retries.
                if (currentUrl != null && !currentUrl.contains("localhost")) {
                    try {
                        // 使用原生方式导航到本地应用，路径为 /#/
                        String localAppUrl = "https://localhost/#/";
                        Log.d("MainActivity", "使用原生方法导航到: " + localAppUrl);
                        webView.loadUrl(localAppUrl);
                        
                        // 延迟检查导航结果
                        webView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A load still in progress after 1 s can report the old URL, which
                                // counts as a failed attempt and is retried.
                                String newUrl = webView.getUrl();
                                Log.d("MainActivity", "导航后检查，新URL: " + newUrl);
                                
                                // 检查是否成功导航到本地应用
                                if (newUrl != null && !newUrl.contains("localhost")) {
                                    // 仍在在线页面，重试或使用 JavaScript
                                    if (retryCount < 3) {
                                        Log.d("MainActivity", "导航失败，准备重试 (重试 " + 
                                            (retryCount + 1) + "/3)");
                                        // Delay grows with each attempt: count 0 waits 1000 ms,
                                        // count 1 waits 2000 ms, and count 2 waits 3000 ms before
                                        // calling again.
                                        webView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                navigateToLocalApp(webView, retryCount + 1);
                                            }
                                        }, (retryCount + 1) * 1000); // 递增延迟：1秒、2秒、3秒
                                    } else {
                                        Log.e("MainActivity", "导航失败，已达到最大重试次数");
                                        // 尝试 JavaScript 导航作为最后手段
                                        String jsCode = 
                                            "try {" +
                                            "  window.location.replace('" + localAppUrl + "');" +
                                            "} catch (e) {" +
                                            "  console.error('JavaScript 导航失败:', e);" +
                                            "}";
                                        // Last step; its result is not checked and nothing further
                                        // is scheduled.
                                        webView.evaluateJavascript(jsCode, null);
                                    }
                                } else {
                                    Log.d("MainActivity", "导航成功，已切换到本地应用");
                                }
                            }
                        }, 1000); // 延迟1秒检查
                    } catch (Exception e) {
                        Log.e("MainActivity", "导航异常: " + e.getMessage(), e);
                        // When loadUrl itself throws, retries use a fixed 1 s delay but share the
                        // same limit of 3.
                        if (retryCount < 3) {
                            webView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    navigateToLocalApp(webView, retryCount + 1);
                                }
                            }, 1000);
                        }
                    }
                } else {
                    Log.d("MainActivity", "已经不在在线页面，无需导航");
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        // WebView history is consumed first; only when it has no earlier entry does the default
        // back behaviour finish the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
