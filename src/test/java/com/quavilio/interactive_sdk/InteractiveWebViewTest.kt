/*
 * Exercises InteractiveWebView through FlutterHost under Robolectric: tests drive the WebView's
 * clients, JavaScript bridges and touch events through shadows, then check the names sent to Dart
 * in host.toDart and the intents the application started. Shadows record loads, reloads, back
 * steps and started activities instead of performing them.
 */
package com.quavilio.interactive_sdk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class InteractiveWebViewTest {
    private val url = "https://example.com/"
    /**
     * JUnit makes a new instance per test, so each test has its own activity, host and view 0
     * loading url.
     */
    private val host = FlutterHost()
    private val view = host.create(mapOf("extraParams" to mapOf("url" to url)))
    private val web = host.webView(view)

    /**
     * A minimal GET with a gesture and no redirect, for a sub-frame unless mainFrame is set.
     */
    private fun request(link: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(link)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun touchUp() = web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    private fun page(name: String) = shadowOf(web).getJavascriptInterface(name)

    /**
     * nextStartedActivity removes what it returns, so calls walk through the started intents in
     * order and give null when none are left.
     */
    private fun started(): Intent? = shadowOf(host.activity.application).nextStartedActivity

    /**
     * Flags and package are matched exactly: the openBrowser paths expect only
     * FLAG_ACTIVITY_NEW_TASK, while jsAction's OPEN_URL expects 0.
     */
    private fun assertViewed(data: String, flags: Int = 0, pkg: String? = null): Intent {
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(data, intent.dataString)
        assertEquals(flags, intent.flags)
        assertEquals(pkg, intent.`package`)
        return intent
    }

    // a page's intent: link may name a component and a selector; neither may reach a private activity
    private val pageIntent = "intent://example.com/c#Intent;scheme=https;component=a.b/.Private;SEL;component=a.b/.Other;end"

    /**
     * A page's intent must become a plain browsable view: BROWSABLE added, component and selector
     * cleared.
     */
    private fun assertBrowsable(intent: Intent) {
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        assertNull(intent.selector)
    }

    @Test
    fun showsPageInFrameWithMultipleWindowsAndBothBridges() {
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.supportMultipleWindows())
        assertTrue(page("shortbox") is InteractiveWebView.MyBridge)
        assertTrue(page("shortbox_sg") is InteractiveWebView.JsBridge)
        // creation args without extraParams
        assertEquals("", shadowOf(host.webView(host.create(emptyMap<String, Any>(), 1))).lastLoadedUrl)
    }

    @Test
    fun refreshWebReloadsAndStopsTouchUpUntilPageFinishes() {
        // Finishing the page arms touch-up forwarding, so the silent touchUp shows that refreshWeb
        // disarmed it until the reload finishes.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        host.callFromDart(view, "refreshWeb")
        assertEquals(1, shadowOf(web).reloadInvocations)
        touchUp()
        assertEquals(emptyList<String>(), host.toDart)
    }

    @Test
    fun backWebGoesBackOrTellsDartWithoutHistory() {
        // Without history backWeb sends onWebBack; with two entries it calls goBack and sends
        // nothing, so toDart still holds one name.
        host.callFromDart(view, "backWeb")
        assertEquals(listOf("onWebBack"), host.toDart)
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).pushEntryToHistory(url + "next")
        host.callFromDart(view, "backWeb")
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(listOf("onWebBack"), host.toDart)
    }

    @Test
    fun touchUpReachesDartOnlyAfterPageFinishedAndNotAfterError() {
        // A touch-up is forwarded only between onPageFinished and a main-frame error such as
        // ERROR_HOST_LOOKUP.
        touchUp()
        assertEquals(emptyList<String>(), host.toDart)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        touchUp()
        assertEquals(listOf("onWebTouchUp"), host.toDart)
        shadowOf(web).webViewClient.onReceivedError(web, request(url, mainFrame = true), object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "host not found"
        })
        touchUp()
        assertEquals(listOf("onWebTouchUp"), host.toDart)
    }

    @Test
    fun closeFromPageTellsDartOnMainThread() {
        (page("shortbox") as InteractiveWebView.MyBridge).close()
        // close() only posts to the main looper, so nothing arrives until the looper is idled.
        assertEquals(emptyList<String>(), host.toDart)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onWebClose"), host.toDart)
    }

    @Test
    fun openBrowserFromEitherBridgeOpensOutsideBrowser() {
        (page("shortbox") as InteractiveWebView.MyBridge).openBrowser(url + "b")
        // Parsing pageIntent with its scheme=https part yields url + c, which is viewed with
        // component and selector cleared, from either bridge alike.
        assertBrowsable(assertViewed(url + "b", Intent.FLAG_ACTIVITY_NEW_TASK))
        (page("shortbox") as InteractiveWebView.MyBridge).openBrowser(pageIntent)
        assertBrowsable(assertViewed(url + "c", Intent.FLAG_ACTIVITY_NEW_TASK))
        (page("shortbox_sg") as InteractiveWebView.JsBridge).openBrowser(pageIntent)
        assertBrowsable(assertViewed(url + "c", Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Test
    fun openBrowserOnHuaweiPrefersChrome() {
        // On HUAWEI the browser lookup picks Chrome once it resolves and otherwise leaves the
        // package unset.
        ShadowBuild.setManufacturer("HUAWEI")
        // Each install makes one more package answer ACTION_VIEW on a bare https Uri in the shadow
        // package manager.
        fun install(name: String) = shadowOf(host.activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://")), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name } })
        install("android")
        install("org.other.browser")
        // no default browser and no Chrome: the system chooses, not the package "android"
        (page("shortbox") as InteractiveWebView.MyBridge).openBrowser(url)
        assertViewed(url, Intent.FLAG_ACTIVITY_NEW_TASK)
        install("com.android.chrome")
        (page("shortbox") as InteractiveWebView.MyBridge).openBrowser(url)
        assertViewed(url, Intent.FLAG_ACTIVITY_NEW_TASK, "com.android.chrome")
        (page("shortbox_sg") as InteractiveWebView.JsBridge).openBrowser(url)
        assertViewed(url, Intent.FLAG_ACTIVITY_NEW_TASK, "com.android.chrome")
    }

    @Test
    fun jsActionOpenUrlViewsUrlAndOtherEventsDoNothing() {
        val bridge = page("shortbox_sg") as InteractiveWebView.JsBridge
        // Only OPEN_URL starts anything, with flags 0 and no package; a pageIntent becomes a
        // browsable view of url + c, as in openBrowser.
        bridge.jsAction("CLOSE", url)
        assertNull(started())
        bridge.jsAction("OPEN_URL", url)
        assertViewed(url)
        bridge.jsAction("OPEN_URL", pageIntent)
        assertBrowsable(assertViewed(url + "c"))
    }

    @Test
    fun navigationRoutesLinksOutsideOrLoadsThemHere() {
        val client = shadowOf(web).webViewClient
        fun route(link: String) = client.shouldOverrideUrlLoading(web, request(link))
        assertTrue(route("intent://example.com/p"))
        assertViewed(url + "p")
        assertTrue(route("market://details?id=a.b"))
        assertViewed("market://details?id=a.b", Intent.FLAG_ACTIVITY_NEW_TASK, "com.android.vending")
        assertTrue(route("https://play.google.com/store/apps/details?id=a.b"))
        assertViewed("https://play.google.com/store/apps/details?id=a.b", Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(route("tel:123"))
        assertViewed("tel:123", Intent.FLAG_ACTIVITY_NEW_TASK)
        assertTrue(route(url + "?lz_open_browser=1"))
        assertBrowsable(assertViewed(url + "?lz_open_browser=1", Intent.FLAG_ACTIVITY_NEW_TASK))
        assertFalse(route(url + "page"))
        assertNull(started())
    }

    @Test
    fun newWindowLoadsInCurrentWebView() {
        // WebViewTransport is an inner class, so it needs the WebView; the message carries it as
        // obj for onCreateWindow to fill in.
        val transport = web.WebViewTransport()
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        // onCreateWindow must have set the transport's WebView or !! throws; that window's
        // navigation is then loaded into web.
        val newWeb = transport.webView!!
        assertTrue(shadowOf(newWeb).webViewClient.shouldOverrideUrlLoading(newWeb, request(url + "new")))
        assertEquals(url + "new", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun downloadIsViewedInNewTask() {
        // The arguments are url, user agent, content disposition, MIME type and length; the url
        // becomes the viewed intent's data.
        shadowOf(web).downloadListener.onDownloadStart(url + "f.apk", "", "", "application/octet-stream", 1)
        assertViewed(url + "f.apk", Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun disposeStopsHandlingDartCalls() {
        view.dispose()
        // backWeb with no history would send onWebBack, so the empty toDart shows the disposed
        // view no longer handles Dart's calls.
        host.callFromDart(view, "backWeb")
        assertEquals(emptyList<String>(), host.toDart)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
