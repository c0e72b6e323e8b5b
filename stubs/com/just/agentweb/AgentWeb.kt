// Stand-in for AgentWeb (com.just.agentweb, not served here): a small working replacement on a real
// android.webkit.WebView, with only the members that InteractiveWebView calls.
package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView

class AgentWeb private constructor(val webView: WebView) {

    // The settings, JS interface holder, web creator and url loader are this object itself here.
    val agentWebSettings get() = this
    val jsInterfaceHolder get() = this
    val webCreator get() = this
    val urlLoader get() = this

    val webSettings: WebSettings get() = webView.settings

    fun addJavaObject(name: String, obj: Any) = apply { webView.addJavascriptInterface(obj, name) }

    fun loadUrl(url: String) = webView.loadUrl(url)

    fun reload() = webView.reload()

    class Builder(private val activity: Activity) {
        private lateinit var parent: ViewGroup
        private lateinit var layoutParams: ViewGroup.LayoutParams
        private lateinit var webViewClient: WebViewClient
        private lateinit var webChromeClient: WebChromeClient

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        // The color is ignored and no progress indicator is drawn, unlike AgentWeb, which shows a
        // top progress bar in that color.
        fun useDefaultIndicator(color: Int) = this

        fun setWebViewClient(client: WebViewClient) = apply { webViewClient = client }

        fun setWebChromeClient(client: WebChromeClient) = apply { webChromeClient = client }

        // The way is ignored; in AgentWeb it decides how links to other apps open.
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = this

        fun createAgentWeb() = this

        fun ready() = this

        fun go(url: String): AgentWeb {
            val webView = WebView(activity)
            webView.settings.javaScriptEnabled = true // AgentWeb's default settings turn JavaScript on
            webView.webViewClient = webViewClient
            webView.webChromeClient = webChromeClient
            parent.addView(webView, layoutParams)
            webView.loadUrl(url)
            return AgentWeb(webView)
        }
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}

class DefaultWebClient {
    enum class OpenOtherPageWays { DERECT }
}

open class WebViewClient : android.webkit.WebViewClient()

open class WebChromeClient : android.webkit.WebChromeClient()
