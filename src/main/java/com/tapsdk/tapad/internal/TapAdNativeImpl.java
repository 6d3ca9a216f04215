/*
 * Starts the load for each ad format. Rewarded, interstitial, banner and splash instances are
 * built on the application context. Banner views and feed loaders use the caller's context until
 * dispose clears it, and the application context after that. Interstitial and banner loads share
 * callback, which wraps the loaded instance in a public handle or reports an error code and
 * message. Splash loads go through the runtime's module load, which hands a ready module to
 * SplashAd.checkExports.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.util.function.Consumer;

/** Starts each ad type's load on Core; dispose lets go of the caller's context. */
public final class TapAdNativeImpl implements TapAdNative {
    public final Context appContext;
    /**
     * Volatile so that a dispose on one thread is seen by loads on another; it is null after
     * dispose.
     */
    public volatile Context context;

    public TapAdNativeImpl(Context context) {
        this.appContext = context.getApplicationContext();
        this.context = context;
    }

    Context context() {
        // The field is read once into a local, so a concurrent dispose cannot null it between the
        // check and the return.
        Context current = context;
        return current != null ? current : appContext;
    }

    @Override
    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        AdInstance ad = new AdInstance(appContext, request, "reward_video");
        ad.load(new RewardVideoLoadCallback(ad, listener));
    }

    @Override
    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        new AdInstance(appContext, request, "interstitial").load(
            callback(listener, ad -> listener.onInterstitialAdLoad(new InterstitialAdImpl(ad))));
    }

    @Override
    public void loadBannerAd(AdRequest request, BannerAdListener listener) {
        // The context is captured when the load starts, so the banner view is built on it even if
        // dispose runs before the load finishes.
        Context viewContext = context();
        new AdInstance(appContext, request, "banner").load(
            callback(listener, ad -> listener.onBannerAdLoad(new BannerAdImpl(ad, viewContext))));
    }

    /** Hands a loaded instance to onLoad and a failure, with its code, to the listener. */
    static AdLoadCallback callback(CommonListener listener, Consumer<AdInstance> onLoad) {
        return new AdLoadCallback() {
            @Override
            public void onAdLoaded(AdInstance ad) {
                onLoad.accept(ad);
            }

            @Override
            public void onError(Exception error) {
                // The code comes from AdInstance.errorCode, which is given INTERNAL_ERROR's code
                // as its fallback.
                listener.onError(AdInstance.errorCode(error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    AdInstance.errorMessage(error));
            }
        };
    }

    @Override
    public void loadSplashAd(AdRequest request, SplashAdListener listener) {
        SplashAd splash = new SplashAd(appContext, request);
        // The listener is set before the module load begins, so checkExports or deliverError can
        // already reach it.
        splash.splashListener = listener;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.loadModule(new ModuleLoadRequest(new ModuleCallback() {
            @Override
            public void onModuleReady(WasmModule module) {
                splash.checkExports(runtime, module);
            }

            @Override
            public void onModuleFailed(Exception error) {
                splash.deliverError(error);
            }
        }));
    }

    @Override
    public void loadFeedAd(AdRequest request, FeedAdListener listener) {
        // The feed loader gets context(), the caller's context while not disposed, where the other
        // formats use appContext.
        new FeedAdLoader(context(), request).loadAds(listener);
    }

    @Override
    public void dispose() {
        context = null;
    }
}
