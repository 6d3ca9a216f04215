// Stand-in for the leaderboard SDK's submit request (outside code; see androidx/TapTapLeaderboard).
package com.taptap.sdk.leaderboard.data.request;

public final class SubmitScoresRequest {
  public static final class ScoreItem {
    public final String leaderboardId;
    public final long score;

    public ScoreItem(String leaderboardId, long score) {
      this.leaderboardId = leaderboardId;
      this.score = score;
    }
  }
}
