/*
 * Receives the banner load result on the main thread and mounts the banner view in a new container
 * pinned to the bottom of the activity's content frame. A slot that is no longer current gets the
 * ad disposed. Load errors, expired ads and mounting exceptions end the slot through
 * TapAdBridge.finish, which also removes the container.
 */
package org.cocos2dx.javascript;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapBannerAd;

/** Banner 加载回调——加载成功后挂载横幅视图；交互回调见 BannerListener。 */
final class BannerLoader implements TapAdNative.BannerAdListener {
  private final TapAdBridge.AdSlot slot;
  BannerLoader(TapAdBridge.AdSlot slot) { this.slot = slot; }

  @Override public void onError(int code, String message) {
    TapAdBridge.ui(() -> TapAdBridge.finish(slot, "Banner 加载失败（" + code + "）"));
  }
  @Override public void onBannerAdLoad(TapBannerAd ad) {
    TapAdBridge.ui(() -> {
      // If the slot was finished or replaced during loading, or play is not allowed, nothing owns
      // this ad, so it is disposed here.
      if (!TapAdBridge.active(slot) || !TapAdBridge.playable()) { ad.dispose(); return; }
      // Stored before the validity check so finish disposes the ad on every later failure path.
      slot.ad = ad;
      try {
        if (!ad.isValid()) { TapAdBridge.finish(slot, "Banner 已过期"); return; }
        ad.setBannerInteractionListener(new BannerListener(this, slot));
        android.view.View bannerView = ad.getBannerView();
        // A view can have only one parent, so the banner view is detached before it is added to
        // the new container.
        if (bannerView.getParent() != null)
          ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        TapAdBridge.bannerContainer = new FrameLayout(TapAdBridge.activity);
        // 以当下状态决定容器是否可见
        TapAdBridge.bannerContainer.setVisibility(
            TapAdBridge.canShowBanner() ? View.VISIBLE : View.GONE);
        TapAdBridge.bannerContainer.addView(bannerView,
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ((FrameLayout) TapAdBridge.activity.findViewById(android.R.id.content))
            .addView(TapAdBridge.bannerContainer, layout);
        TapAdBridge.handler.removeCallbacks(slot.timeoutTask);
      } catch (Exception e) { TapAdBridge.finish(slot, "Banner 展示失败"); }
    });
  }
}
