package com.tapsdk.tapad.internal.runtime.plugin;

/** The style values of one view that are applied together or read back later. */
public final class PluginViewStyle {
    public int backgroundColor;
    public float cornerRadius;
    public boolean bringToFront;
}
