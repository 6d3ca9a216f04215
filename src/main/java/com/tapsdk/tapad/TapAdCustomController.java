package com.tapsdk.tapad;

/**
 * Decides which device signals the SDK may collect. Each method is asked on every query, so an
 * answer may change while the app runs.
 */
public abstract class TapAdCustomController {
    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWifiState();

    /** Whether the list of installed apps may be read. */
    public abstract boolean alist();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUseOaid();

    public abstract boolean isCanUsePhoneMacAddress();

    public abstract boolean isCanUseSensor();

    public abstract boolean isCanUseBssid();

    public abstract boolean isCanUseSsid();
}
