/*
 * Forwards interstitial show, close and error events to TapAdBridge on the main thread; a close
 * finishes the slot with no error, so JS receives closed.
 */
package org.cocos2dx.javascript;

import com.tapsdk.tapad.TapInterstitialAd;

/** 插屏交互回调——展示、关闭与错误事件转发给 TapAdBridge。 */
final class InterstitialListener implements TapInterstitialAd.InterstitialAdInteractionListener {
  private final InterstitialLoader owner;
  private final TapAdBridge.AdSlot slot;
  InterstitialListener(InterstitialLoader owner, TapAdBridge.AdSlot slot) {
    this.owner = owner;
    this.slot = slot;
  }
  @Override public void onAdShow() { TapAdBridge.ui(() -> TapAdBridge.shown(slot)); }
  @Override public void onAdClick() {}
  @Override public void onAdValidShow() {}

  /**
   * finish ignores slots that have already ended, so a close after an error sends nothing more.
   */
  @Override public void onAdClose() { TapAdBridge.ui(() -> TapAdBridge.finish(slot, null)); }
  @Override public void onAdError() {
    TapAdBridge.ui(() -> TapAdBridge.finish(slot, "插屏展示失败"));
  }
}
