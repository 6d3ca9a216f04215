/*
 * Handles banner interaction events; only a close acts, turning the banner off on the main thread.
 */
package org.cocos2dx.javascript;

import com.tapsdk.tapad.TapBannerAd;

/** Banner 交互回调——关闭时停止展示，其余展示/点击事件暂不驱动 JS。 */
final class BannerListener implements TapBannerAd.BannerInteractionListener {
  private final BannerLoader owner;
  private final TapAdBridge.AdSlot slot;
  BannerListener(BannerLoader owner, TapAdBridge.AdSlot slot) {
    this.owner = owner;
    this.slot = slot;
  }
  @Override public void onAdShow() {}
  @Override public void onAdClick() {}
  @Override public void onAdValidShow() {}

  @Override public void onAdClose() {
    TapAdBridge.ui(() -> {
      // A close from a slot that was already finished or replaced is ignored, so it cannot hide a
      // newer banner.
      if (!TapAdBridge.active(slot)) return;
      // 用户关闭横幅：停止展示并阻止自动刷新，避免关闭后又出现广告
      TapAdBridge.bannerWanted = false;
      TapAdBridge.updateBannerVisibility();
      TapAdBridge.discardBanner();
    });
  }
}
