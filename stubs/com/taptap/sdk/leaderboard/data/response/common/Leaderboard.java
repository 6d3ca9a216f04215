// Stand-in for the leaderboard SDK's leaderboard record (outside code; see androidx/TapTapLeaderboard).
package com.taptap.sdk.leaderboard.data.response.common;

public final class Leaderboard {
  private final Period period;
  private final Score score;

  public Leaderboard(Period period, Score score) {
    this.period = period;
    this.score = score;
  }

  public Period getPeriod() {
    return period;
  }

  /** The player's own score on this leaderboard, or null. */
  public Score getScore() {
    return score;
  }

  public static final class Period {
    private final String periodToken;

    public Period(String periodToken) {
      this.periodToken = periodToken;
    }

    public String getPeriodToken() {
      return periodToken;
    }
  }
}
