/*
 * Hands links to other apps through ACTION_VIEW intents, each with FLAG_ACTIVITY_NEW_TASK so a
 * non-activity Context can start them; openBrowser goes through JsBridge's outside-browser
 * handling instead.
 */
package com.quavilio.interactive_sdk

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 交给外部应用打开链接 */
object OpenAppUtils {

    //在指定应用市场中打开链接
    fun openByMarket(context: Context, marketPackage: String, url: String) {
        // setPackage limits the intent to that store, so startActivity throws
        // ActivityNotFoundException if it is not installed.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(marketPackage)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    //非http协议（tel:、mailto:、应用自定义协议）交给能处理的应用
    fun openUrl(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    //用外部浏览器打开
    fun openBrowser(context: Context, url: String) {
        InteractiveWebView.JsBridge(context).openBrowser(url)
    }
}
