/*
 * Calls the SDK's initialise only when it reports not yet initialised, so repeated calls with any
 * context start it at most once.
 */
package com.eldavex.xando

import android.content.Context
import com.facebook.ads.AudienceNetworkAds

// Initialises the audience network once, before the first interstitial is created.
object AudienceNetworkInitializeHelper {
    fun initialize(context: Context) {
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.initialize(context)
        }
    }
}
