/*
 * Immutable media config produced by its Builder: build copies the builder's fields into final
 * fields, so later builder calls leave a built config unchanged, though the controller object is
 * shared rather than copied. Unset values are mediaId 0, empty strings, both switches false and a
 * null controller. TapAdSdk keeps the config given to init, and its getCustomController reads the
 * controller from here.
 */
package com.tapsdk.tapad;

/** The media's identity and the SDK switches, fixed once built. */
public final class TapAdConfig {
    public final long mediaId;
    public final String mediaName;
    public final String mediaKey;
    public final String tapClientId;
    public final boolean debug;
    public final boolean shakeEnabled;
    /**
     * May be null; TapAdSdk.getCustomController then returns null as well.
     */
    public final TapAdCustomController customController;

    /**
     * Package-private, so configs come only from the Builder.
     */
    TapAdConfig(Builder builder) {
        this.mediaId = builder.mediaId;
        this.mediaName = builder.mediaName;
        this.mediaKey = builder.mediaKey;
        this.tapClientId = builder.tapClientId;
        this.debug = builder.debug;
        this.shakeEnabled = builder.shakeEnabled;
        this.customController = builder.customController;
    }

    public static final class Builder {
        long mediaId;
        String mediaName = "";
        String mediaKey = "";
        String tapClientId = "";
        boolean debug;
        boolean shakeEnabled;
        TapAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            this.tapClientId = tapClientId;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder shakeEnabled(boolean shakeEnabled) {
            this.shakeEnabled = shakeEnabled;
            return this;
        }

        public Builder withCustomController(TapAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }
}
