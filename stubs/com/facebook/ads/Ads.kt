// Stand-in for the Audience Network ads SDK, an ad service that is not rebuilt here. No network:
// a loaded interstitial is shown at once and closes, as there is no ad screen. Answers come on the
// main looper.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

interface Ad

class AdError(private val message: String) {
    fun getErrorMessage(): String = message
}

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

object AudienceNetworkAds {
    private var initialized = false

    /**
     * Marks the network ready at once; the real SDK initialises asynchronously, so isInitialized
     * may still be false straight after.
     */
    fun initialize(context: Context) {
        initialized = true
    }

    fun isInitialized(context: Context): Boolean = initialized
}

class InterstitialAd(private val context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set

    fun setAdListener(adListener: InterstitialAdListener) {
        listener = adListener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            if (!AudienceNetworkAds.isInitialized(context)) {
                listener?.onError(this, AdError("The audience network is not initialized"))
            } else {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            }
        }
    }

    /**
     * Returns nothing and never calls onLoggingImpression, unlike the real SDK.
     */
    fun show() {
        if (!isAdLoaded || isAdInvalidated) return
        listener?.onInterstitialDisplayed(this)
        isAdLoaded = false
        listener?.onInterstitialDismissed(this)
    }

    fun destroy() {
        isAdInvalidated = true
        isAdLoaded = false
    }
}
