// Stand-in for the leaderboard SDK's page of scores (outside code; see androidx/TapTapLeaderboard).
package com.taptap.sdk.leaderboard.data.response;

import com.taptap.sdk.leaderboard.data.response.common.Leaderboard;
import com.taptap.sdk.leaderboard.data.response.common.Score;
import java.util.List;

public final class LeaderboardScoresResponse {
  private final List<Score> scores;
  private final String nextPage;
  private final Leaderboard leaderboard;

  public LeaderboardScoresResponse(List<Score> scores, String nextPage, Leaderboard leaderboard) {
    this.scores = scores;
    this.nextPage = nextPage;
    this.leaderboard = leaderboard;
  }

  public List<Score> getScores() {
    return scores;
  }

  public String getNextPage() {
    return nextPage;
  }

  public Leaderboard getLeaderboard() {
    return leaderboard;
  }
}
