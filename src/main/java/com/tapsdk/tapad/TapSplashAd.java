/*
 * A loaded splash ad with a price, extra info and an expiration timestamp; it is shown over an
 * activity, into a container, or taken as a view to place, and takes win and loss notifications.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

public interface TapSplashAd {
    void setSplashInteractionListener(AdInteractionListener listener);

    boolean isValid();

    long getExpirationTimestamp();

    long getPrice();

    Map getMediaExtraInfo();

    void sendWinNotification(Map extra);

    void sendLossNotification(Map extra);

    void show(Activity activity);

    void show(ViewGroup container);

    View getSplashView(Activity activity);

    void destroyView();

    void dispose();

    interface AdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdSkip();

        void onAdTimeOver();

        void onAdValidShow();
    }
}
