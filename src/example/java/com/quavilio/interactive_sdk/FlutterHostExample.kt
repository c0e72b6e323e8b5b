// The example: plays the Flutter engine's part under Robolectric, and no more (README: "Start").
package com.quavilio.interactive_sdk

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The engine's part, shared with the tests: attaches the plug-in and keeps the method names native sends to Dart. */
class FlutterHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val toDart = ArrayList<String>()
    /**
     * Keeps only the method name of every message native sends, whatever the channel, so toDart
     * shows the send order but no channel or arguments.
     */
    private val messenger = BinaryMessenger { _, call -> toDart += call.method }
    private val registry = PlatformViewRegistry()

    init {
        val plugin = InteractiveSdkPlugin()
        // The engine binding must come first: onAttachedToActivity reads it to register the view
        // factory, and the unset lateinit would throw otherwise.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger, registry))
        // this@FlutterHost picks the host's activity, not the property being declared.
        plugin.onAttachedToActivity(object : ActivityPluginBinding { override val activity = this@FlutterHost.activity })
    }

    fun create(args: Any?, viewId: Int = 0) = registry.factories.getValue(InteractiveSdkPlugin.VIEW_TYPE)
        .create(activity, viewId, args) as InteractiveWebView

    /**
     * Assumes the platform view is a ViewGroup with the WebView as its first child; otherwise the
     * casts throw.
     */
    fun webView(view: InteractiveWebView) = (view.getView() as ViewGroup).getChildAt(0) as WebView

    /**
     * The channel name is typeId directly followed by viewId, e.g. interactive_web_view1 for
     * typeId interactive_web_view and view 1; a name with no handler drops the call, and replies
     * are ignored.
     */
    fun callFromDart(view: InteractiveWebView, method: String) =
        messenger.callFromDart("${view.typeId}${view.viewId}", MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun notImplemented() {}
        })
}

@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun run() {
        val host = FlutterHost()
        val view = host.create(mapOf("extraParams" to mapOf("url" to "https://example.com/")), 1)
        val webView = host.webView(view)
        println("web view loaded: " + shadowOf(webView).lastLoadedUrl)
        host.callFromDart(view, "backWeb")
        host.callFromDart(view, "refreshWeb")
        println("reloads after refreshWeb: " + shadowOf(webView).reloadInvocations)
        (shadowOf(webView).getJavascriptInterface("shortbox") as InteractiveWebView.MyBridge).close()
        // close() posts to the main looper, so onWebClose reaches toDart only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        host.toDart.forEach { println("to Dart: $it") }
    }
}
