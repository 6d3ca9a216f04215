/*
 * Receives the interstitial load result on the main thread and shows the ad at once if its slot is
 * still current; failures end the slot through TapAdBridge.finish.
 */
package org.cocos2dx.javascript;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;

/** 插屏广告加载回调——加载成功后立即展示；展示与事件回调见 InterstitialListener。 */
final class InterstitialLoader implements TapAdNative.InterstitialAdListener {
  private final TapAdBridge.AdSlot slot;
  InterstitialLoader(TapAdBridge.AdSlot slot) { this.slot = slot; }

  @Override public void onError(int code, String message) {
    TapAdBridge.ui(() ->
        TapAdBridge.finish(slot, "插屏加载失败（" + code + "）"));
  }
  @Override public void onInterstitialAdLoad(TapInterstitialAd ad) {
    TapAdBridge.ui(() -> {
      if (!TapAdBridge.active(slot) || !TapAdBridge.playable()) { ad.dispose(); return; }
      // Set before show so finish can dispose the ad after it closes or on any failure below.
      slot.ad = ad;
      try {
        if (!ad.isValid()) { TapAdBridge.finish(slot, "插屏已过期"); return; }
        ad.setInteractionListener(new InterstitialListener(this, slot));
        ad.show(TapAdBridge.activity);
      } catch (Exception e) { TapAdBridge.finish(slot, "插屏展示失败"); }
    });
  }
}
