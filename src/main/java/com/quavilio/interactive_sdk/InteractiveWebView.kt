/*
 * Hosts a web page inside a Flutter platform view and links it to Dart through a MethodChannel
 * owned by this view. The constructor opens the channel, builds a full-size FrameLayout and passes
 * the extraParams map to buildWebView, which creates an AgentWeb whose WebView sits in that layout
 * and loads the given url. isLoadFinish is shared state: the web client callbacks and refreshWeb
 * write it, and the touch listener reads it so touch-up events reach Dart only after a page has
 * loaded. Dart drives refresh and back navigation through onMethodCall, pages reach native code
 * through two injected JavaScript objects, and dispose detaches the handler and destroys the
 * WebView.
 */
package com.quavilio.interactive_sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import com.blankj.utilcode.util.LogUtils
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * One instance exists per platform view; every method that touches mAgentWeb relies on
 * buildWebView having run inside the constructor.
 */
class InteractiveWebView : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Starts false, so touches made during the first load are not forwarded to Dart.
     */
    private var isLoadFinish = false//网页是否已加载完成
    /**
     * The channel name is typeId followed directly by viewId, e.g. typeId "web" and viewId 3 give
     * "web3", and the Dart side must use that same string.
     */
    val channel: MethodChannel//通道
    /**
     * Moves work onto the main looper: channel calls made from the JavaScript bridge thread, and
     * popup WebView teardown after its callback returns.
     */
    private val mainHandler: Handler//主线程属性

    /**
     * This is the view returned by getView; AgentWeb inserts its WebView into it as a child.
     */
    private var frameLayout: FrameLayout//父级View（对应cotainerView）
    /**
     * Assigned only in buildWebView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mAgentWeb: AgentWeb//agentWeb对象（用于管理内置webview的属性与方法）

    val context: Context//上下文
    val typeId: String//类型标识，与viewId组成通道名称
    val fpBinding: FlutterPlugin.FlutterPluginBinding//原生插件绑定（用于实现与flutter通信）
    val apBinding: ActivityPluginBinding//原生页面绑定信息
    val viewId: Int//视图id
    val args: Map<*, *>?//flutter外部参数

    constructor(
        context: Context,
        typeId: String,
        fpBinding: FlutterPlugin.FlutterPluginBinding,
        apBinding: ActivityPluginBinding,
        viewId: Int,
        args: Map<*, *>? ,
    ) {
        this.context = context
        this.typeId = typeId
        this.fpBinding = fpBinding
        this.apBinding = apBinding
        this.viewId = viewId
        this.args = args

        LogUtils.d("MethodChannel: $typeId $viewId")
        //初始化Channel调用Flutter侧的方法,声明监听器
        channel = MethodChannel(fpBinding.binaryMessenger, "$typeId$viewId")
        channel.setMethodCallHandler(this)
        mainHandler = Handler(Looper.getMainLooper())
        //初始化FrameLayout
        frameLayout = FrameLayout(context)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        frameLayout.id = View.generateViewId()
        LogUtils.d("init: " + apBinding.activity)
         // Both calls read the same extraParams entry; when args is null or has no such key, null
         // is passed on and buildWebView loads an empty url.
         updateExtraParams(args?.let { argument<Map<String, Any>>(it, "extraParams") })
        //初始化创建webView设置
         buildWebView(args?.let { argument<Map<String, Any>>(it, "extraParams") })

    }

    /**
     * Read from the binding on every access, so it returns whichever activity is attached at that
     * moment; AgentWeb.with needs it.
     */
    val activity: Activity
        get() = apBinding.activity

    /**
     * Because of type erasure the cast checks nothing here, and a missing key yields null; a value
     * of another type fails only where the caller uses it as the expected type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> argument(map: Map<*, *>, key: String): T? = map[key] as T?

    private fun updateExtraParams(map: Map<String, Any>?) {
    }

    /**
     * The clients are built first because AgentWeb takes them at creation, while window support,
     * bridges and listeners are set afterwards on the instance that creation returns.
     */
    fun buildWebView(map: Map<String, Any>?) {
        //根据链接类型进行跳转处理，防止闪退
        val webViewClient: WebViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                //防止重定向地址为Intent类型导致闪退
                try {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    if ("intent" == intent.data?.scheme) {
                        intent.data = Uri.parse(intent.data.toString().replace("intent://", "https://"))
                        context.startActivity(intent)
                        return true
                    }
                } catch (e: Exception) {
                }

                // 应用市场、非http协议及外部浏览器链接交给系统处理
                try {
                    val url = request.url.toString()
                    if (url.startsWith("market:") ||
                        url.startsWith("https://play.google.com/store/") ||
                        url.startsWith("http://play.google.com/store/")
                    ) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        if (url.startsWith("market://details?")) {
                            OpenAppUtils.openByMarket(context, "com.android.vending", url)
                        } else {
                            intent.data = Uri.parse(url)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }
                        return true
                    }

                    // Any remaining non-http(s) scheme, such as tel: or an app scheme, is passed
                    // to OpenAppUtils.openUrl.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        OpenAppUtils.openUrl(context, url)
                        return true
                    }

                    // The marker can sit anywhere in the url, not only in the query string, and
                    // the page itself does not load it.
                    if (url.contains("lz_open_browser=1")) {
                        OpenAppUtils.openBrowser(context, url)
                        return true
                    }

                } catch (e: Exception) {
                }
                // A handoff that throws skips its return true, so a failed launch ends here and
                // the url loads in the page.
                return super.shouldOverrideUrlLoading(view, request)
            }

            // 证书错误时不继续加载
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
            }

            /**
             * 网页加载完成
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // From here on, the touch listener forwards touch-up events.
                isLoadFinish = true
            }


            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures clear the flag; a failed image or script inside a
                // loaded page leaves it true.
                if (request?.isForMainFrame == true) isLoadFinish = false
            }
        }

        val webChromeClient: WebChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, webTitle: String) {
                super.onReceivedTitle(view, webTitle)
            }

            //支持打开新窗口
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // A throwaway WebView is handed back so the page's new-window request gets a
                // target; its first navigation is loaded in the main AgentWeb instead, and the
                // throwaway is then destroyed.
                val newWebView = WebView(view.context)
                newWebView.webViewClient = object : android.webkit.WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        //新窗口的链接在当前页面中加载，并销毁新窗口
                        mAgentWeb.urlLoader.loadUrl(request.url.toString())
                        // Destroying is posted because the view is still running its own callback
                        // at this point.
                        mainHandler.post { view.destroy() }
                        return true
                    }
                }
                // The new view must be set on the transport before sendToTarget, since that
                // message is how the WebView learns which view serves the window.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = newWebView
                resultMsg.sendToTarget()
                return true
            }
        }

        // A null map or a missing url key results in loading the empty string.
        val url = map?.get("url")?.toString() ?: ""
        //创建AgentWeb对象，并设置各种属性
        mAgentWeb = AgentWeb.with(activity)//传入Activity
            .setAgentWebParent(frameLayout, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            .useDefaultIndicator(0xFFFFFF)
            .setWebViewClient(webViewClient)
            .setWebChromeClient(webChromeClient)
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DERECT)
            .createAgentWeb()
            .ready()
            .go(url)

        //支持多窗口
        mAgentWeb.agentWebSettings.webSettings.setSupportMultipleWindows(true)

        // 注入桥接对象
        mAgentWeb.jsInterfaceHolder.addJavaObject("shortbox", MyBridge(context, object :
            BridgeInterface {
            // Bridge methods run on a WebView background thread, so the channel call is posted to
            // the main thread, where Flutter channel messages must be sent.
            override fun close() {
                LogUtils.d("InteractiveWebView close")
                //关闭页面
                mainHandler.post { channel.invokeMethod("onWebClose", "") }
            }
            override fun openWebview(url: String?) {
            }
        }))

        // Pages see two objects: shortbox, which sends close to Dart through the BridgeInterface
        // above, and shortbox_sg, which offers jsAction and openBrowser.
        mAgentWeb.jsInterfaceHolder.addJavaObject("shortbox_sg", JsBridge(context))

        //监听WebView的触摸事件
        mAgentWeb.webCreator.webView.setOnTouchListener{view, event ->
            val action = event.action
            // The listener returns false, so the WebView still gets every event for scrolling and
            // clicks; Dart hears only ACTION_UP, and only after a load finished.
            if (action == MotionEvent.ACTION_UP) {
                LogUtils.d("WebView touch up event")
                if (isLoadFinish) {
                    channel.invokeMethod("onWebTouchUp", "")
                }
            }
            false
        }

        //支持下载
        mAgentWeb.webCreator.webView.setDownloadListener{downloadUrl, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                // Nothing is saved in-app; the url goes to whatever activity handles a view intent
                // for it, and if none exists the error is only logged.
                val uri = Uri.parse(downloadUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * The layout is returned rather than the WebView, so Flutter keeps the same view object for
     * the view's whole life.
     */
    override fun getView(): View {
        LogUtils.d("getView: ")
        return frameLayout
    }

    /**
     * The handler is cleared first so no Dart call reaches the WebView once it is destroyed; the
     * WebView is removed from its parent before destroy.
     */
    override fun dispose() {
        //清空channel
        channel.setMethodCallHandler(null)
        //销毁webView
        frameLayout.removeView(mAgentWeb.webCreator.webView)
        mAgentWeb.webCreator.webView.destroy()
    }

    /** 实现MethodChannel.MethodCallHandler---处理Flutter侧的方法调用*/
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Known methods answer success(null) once the action starts, not when the reload or
        // navigation ends; unknown names get notImplemented and never reach success, and an
        // exception is only logged, leaving the call unanswered.
        try {

            LogUtils.d("onMethodCall: " + call.method + " " + call.arguments)
            when (call.method) {
                "refreshWeb" -> {
                    // Cleared before reloading so touch-ups are not forwarded while the page
                    // reloads.
                    isLoadFinish = false
                    mAgentWeb.urlLoader?.reload()
                }
                "backWeb" -> handleGoBackInWeb()
                else -> return result.notImplemented()
            }
            result.success(null)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * WebView尝试回退历史记录，如果无回退记录，发送事件通知
     */
    private fun handleGoBackInWeb() {
        val webView = mAgentWeb.webCreator.webView

        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            LogUtils.d("WebView onWebBack")
            // Sent only when history is empty, which leaves leaving the page to Dart.
            channel.invokeMethod("onWebBack", "")
        }
    }



    /**
     * 注入与js拦截回调方法
     */
    class MyBridge(private val context: Context, private val bridgeInterface: BridgeInterface) {

        @JavascriptInterface //for Android 4.2+
        fun close() {
            this.bridgeInterface.close()
        }

        @JavascriptInterface //for Android 4.2+
        fun openWebview(url: String?) {
            this.bridgeInterface.openWebview(url)
        }

        /**
         * An intent-prefixed url is parsed as an intent URI and anything else becomes a view
         * intent; adding BROWSABLE and clearing component and selector limits the launch to
         * browsable activities instead of a component named in the url.
         */
        @JavascriptInterface //for Android 4.2+
        fun openBrowser(url: String) {
            try {
                val intent = if (url.startsWith("intent")) {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }

                if (intent != null) {
                    // When isHw matches the manufacturer, the intent is pinned to the package from
                    // getDefaultBrowser; a null package leaves it unpinned.
                    if (isHw()) {
                        intent.setPackage(getDefaultBrowser(context))
                    }
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.setComponent(null)
                    intent.setSelector(null)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        fun isHw(): Boolean {
            return "huawei".equals(Build.MANUFACTURER, ignoreCase = true)
        }

        /**
         * 获取系统默认默认浏览器
         *
         * @param context context
         * @return 包名
         */
        fun getDefaultBrowser(context: Context): String? {
            val localPackages: MutableList<String> = ArrayList()
            // Resolves the default handler of a bare https url; null, or the package android that
            // the system chooser resolves to when no default is set, triggers a scan of all
            // handlers.
            val localIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
            val resolveInfo =
                context.packageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY)
            val packageName = resolveInfo?.activityInfo?.packageName
            if (packageName == null || packageName == "android") {
                val browserList =
                    context.packageManager.queryIntentActivities(localIntent, 0)
                for (resolveInf in browserList) {
                    //过滤系统应用
                    if (resolveInf.activityInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                        localPackages.add(resolveInf.activityInfo.packageName)
                    }
                }
                //优先展示chrome
                return if (localPackages.contains("com.android.chrome")) {
                    "com.android.chrome"
                } else {
                    null
                }
            } else {
                return packageName
            }
        }
    }

    /**
     * The second object injected into the page; jsAction and openBrowser are the methods that
     * launch activities.
     */
    class JsBridge(private val context: Context) {

        @JavascriptInterface
        fun jsAction(event_name: String, params: String) {
            try {
                // Only OPEN_URL acts: params is the url, parsed as an intent URI with BROWSABLE
                // added and component and selector cleared when it starts with intent, or else
                // wrapped in a view intent; other events are ignored and failures only logged.
                when (event_name) {
                    "OPEN_URL" -> context.startActivity(if (params.startsWith("intent")) Intent.parseUri( params, Intent.URI_INTENT_SCHEME)
                        .apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null } else  Intent(Intent.ACTION_VIEW,
                        Uri.parse(params)))
                    else -> {}
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        @JavascriptInterface
        fun openBrowser(url: String) {
            try {
                val intent = if (url.startsWith("intent")) {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }

                if (intent != null) {
                    if (isHw()) {
                        // The package comes from this class's own lookup, which falls back further
                        // than MyBridge's.
                        intent.setPackage(getDefaultBrowser())
                    }
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.setComponent(null)
                    intent.setSelector(null)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun isHw(): Boolean {
            return "huawei".equals(Build.MANUFACTURER, ignoreCase = true)
        }

        private fun getDefaultBrowser(): String? {
            val localPackages: MutableList<String> = ArrayList()
            // Package queries run against the application context.
            val applicationContext = context.applicationContext
            val localIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
            val resolveInfo = applicationContext.packageManager.resolveActivity(
                localIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            var packageName =
                resolveInfo?.activityInfo?.packageName
            // Fallback order: the preferred package if it is a non-system handler, else the last
            // non-system handler listed, else the last system handler, e.g. [system A, user B,
            // user C] gives C and [system A] gives A; with an empty list the starting null or
            // android is returned unchanged.
            if (packageName == null || packageName == "android") {
                var browserName: String? = null
                val browserList =
                    applicationContext.packageManager.queryIntentActivities(localIntent, 0)
                for (resolveInf in browserList) {
                    //非系统应用加入候选，系统应用仅作兜底
                    if (resolveInf.activityInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                        browserName = resolveInf.activityInfo.packageName
                        localPackages.add(browserName)
                    } else {
                        packageName = resolveInf.activityInfo.packageName
                    }
                }
                //优先展示chrome
                if (localPackages.contains("com.android.chrome")) {
                    packageName = "com.android.chrome"
                } else if (browserName != null) {
                    packageName = browserName
                }
            }
            return packageName
        }


        @JavascriptInterface //for Android 4.2+
        fun close() {
        }

        @JavascriptInterface //for Android 4.2+
        fun openWebview(url: String?) {
        }

    }
    /**
     * Lets the page's shortbox object reach this view through a callback; the instance built in
     * buildWebView posts close to Dart as onWebClose.
     */
    interface BridgeInterface {
        fun close()
        fun openWebview(url: String?)
    }
}
