/*
 * Keeps one shared manager that loads a rewarded ad from three ad unit ids read from string
 * resources, moving to the next id whenever a load fails. init must run first: it stores the
 * context, creates the disposable container and starts the first load. When every id has failed,
 * the index resets and a 15-second main-thread timer restarts the cycle. showRewardedAd shows the
 * held ad, and dismissing it drops the ad and loads a new one. clearInstance disposes the timer
 * and drops the context and callbacks.
 */
package net.elvalia.marketlibrary.ads

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.elvalia.stickerlibdata.data.db.market.StickerMarketEntity

import com.common.util.rx.plusAssign
import com.common.util.rx.safeDispose

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import net.app.marketlibrary.R

import java.util.concurrent.TimeUnit

class RewardedAdsManager {

    companion object {
        @Volatile
        private var instance: RewardedAdsManager? = null

        fun clearInstance() {
            instance?.onDestroy()
            instance = null
        }

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second read inside the lock keeps two threads from each building one.
         */
        fun getOrCreateInstance(): RewardedAdsManager {

            var tempInstance = instance
            if (tempInstance != null) return tempInstance

            synchronized(this) {
                tempInstance = instance
                if (tempInstance == null) {
                    tempInstance = RewardedAdsManager()
                    instance = tempInstance
                }
            }

            return tempInstance!!
        }
    }

    /**
     * Position in adUnitIds of the next id to try; it goes back to 0 after a successful load or
     * once every id has failed.
     */
    private var currentIndex = 0
    private var isRetryScheduled = false
    private val retryDelaySeconds = 15L

    private var context: Context? = null
    private val adUnitIds = arrayListOf<String>()

    private lateinit var rewardedAdCompositeDisposable: CompositeDisposable
    private var rewardedAd: RewardedAd? = null

    var rewardCallback: ((StickerMarketEntity) -> Unit)? = null
    private var onAdNotAvailableCallback: (() -> Unit)? = null

    private val fullScreenCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {}
        override fun onAdDismissedFullScreenContent() {
            rewardedAd = null
            createAndLoadRewardedAd()
        }
    }

    private fun createAndLoadRewardedAd() {

        // Loading needs an activity context, so with any other context, or after onDestroy has
        // nulled it, nothing loads and no retry is scheduled.
        if (context !is AppCompatActivity) return
        isRetryScheduled = false

        // Every ad unit failed: start over from the first one after a delay
        if (currentIndex >= adUnitIds.size) {
            currentIndex = 0
            isRetryScheduled = true

            // clear() disposes any earlier timer, so only one retry is ever pending. Example: with
            // three ids, failures move the index 0→1→2→3, and at 3 this branch waits 15 seconds
            // and starts again at id 0.
            rewardedAdCompositeDisposable.clear()
            rewardedAdCompositeDisposable.plusAssign(
                Completable.timer(
                    retryDelaySeconds,
                    TimeUnit.SECONDS,
                    AndroidSchedulers.mainThread()
                ).subscribe(::createAndLoadRewardedAd)
            )

            return
        }

        if (context is AppCompatActivity) {
            val adLoadCallback = object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Each failure advances to the next id and tries again at once; the chain
                    // stops at the all-failed branch above.
                    currentIndex++
                    rewardedAd = null
                    createAndLoadRewardedAd()
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    currentIndex = 0
                    rewardedAd = ad
                    // Attaching the shared callback is what makes a dismissal start loading the
                    // next ad.
                    rewardedAd!!.fullScreenContentCallback = fullScreenCallback
                }
            }

            context?.let {
                RewardedAd.load(
                    it,
                    adUnitIds[currentIndex],
                    AdRequest.Builder().build(),
                    adLoadCallback
                )
            }
        }
    }

    /**
     * The container is disposed only if init has run, because the lateinit field is otherwise
     * unset; adUnitIds and any loaded ad are left as they are.
     */
    private fun onDestroy() {
        if (::rewardedAdCompositeDisposable.isInitialized) {
            rewardedAdCompositeDisposable.safeDispose()
        }
        context = null
        rewardCallback = null
        onAdNotAvailableCallback = null
    }

    fun init(activity: Context) {
        this.context = activity
        rewardedAdCompositeDisposable = CompositeDisposable()
        prepareAdUnits()
    }

    private fun prepareAdUnits() {
        context?.let { mContext ->
            adUnitIds.clear()
            adUnitIds.add(mContext.resources.getString(R.string.rewarded_market_high))
            adUnitIds.add(mContext.resources.getString(R.string.rewarded_market_medium))
            adUnitIds.add(mContext.resources.getString(R.string.rewarded_market_low))
            createAndLoadRewardedAd()
        }
    }

    fun setOnAdNotAvailableCallback(callback: (() -> Unit)?) {
        this.onAdNotAvailableCallback = callback
    }

    /**
     * With no loaded ad, the not-available callback runs instead. With an ad but a non-activity
     * context, nothing is shown and neither callback runs. The reward callback receives the
     * marketItem passed here.
     */
    fun showRewardedAd(context: Context?, marketItem: StickerMarketEntity) {

        rewardedAd?.let { ad ->
            val rewardEarned = OnUserEarnedRewardListener {
                rewardCallback?.invoke(marketItem)
            }

            if (context is AppCompatActivity) ad.show(context, rewardEarned)
        } ?: kotlin.run {
            onAdNotAvailableCallback?.invoke()
        }
    }
}
