/*
 * Immutable ad request built through its Builder: the builder's values are copied in and each
 * build creates a new random UUID as requestId, so two builds from one builder get different ids.
 * Unset values stay at spaceId 0, an empty rewardName and rewardAmount 0.
 */
package com.tapsdk.tapad;

import java.util.UUID;

/** One ad request: the ad space, the reward for rewarded ads, and a fresh request id. */
public final class AdRequest {
    public final long spaceId;
    public final String rewardName;
    public final int rewardAmount;
    public final String requestId;

    /**
     * Package-private, so requests come only from the Builder.
     */
    AdRequest(Builder builder) {
        this.spaceId = builder.spaceId;
        this.rewardName = builder.rewardName;
        this.rewardAmount = builder.rewardAmount;
        this.requestId = UUID.randomUUID().toString();
    }

    public static final class Builder {
        long spaceId;
        String rewardName = "";
        int rewardAmount;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
