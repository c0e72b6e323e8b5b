/*
 * Exposes InteractiveWebView to Flutter as a platform view under VIEW_TYPE. Attaching to the
 * activity registers a factory that hands each new view both stored bindings, its view id and its
 * creation arguments. The factory reads the binding fields at creation time, so a binding replaced
 * on reattach reaches views made afterwards.
 */
package com.quavilio.interactive_sdk

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Flutter插件入口：注册InteractiveWebView的视图工厂 */
class InteractiveSdkPlugin : FlutterPlugin, ActivityAware {

    private lateinit var fpBinding: FlutterPlugin.FlutterPluginBinding
    private lateinit var apBinding: ActivityPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        fpBinding = binding
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        apBinding = binding
        // Registration waits for the activity because views need apBinding, and it needs
        // onAttachedToEngine to have run first or fpBinding throws.
        fpBinding.platformViewRegistry.registerViewFactory(VIEW_TYPE,
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                // Creation args must be a map or null; anything else throws ClassCastException.
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    InteractiveWebView(context, VIEW_TYPE, fpBinding, apBinding, viewId, args as Map<*, *>?)
            })
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        apBinding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromActivity() {
    }

    companion object {
        const val VIEW_TYPE = "interactive_web_view"
    }
}
