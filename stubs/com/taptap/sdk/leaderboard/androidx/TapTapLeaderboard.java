// Stand-in for the leaderboard SDK and its server (outside code): keeps the submitted scores per
// leaderboard and player in memory, ranks them (the time leaderboard ascending, the others
// descending), pages them with a cursor, answers the friends collection from the players it knows
// and reports the player's own score. The player is the sign-in stand-in's current account.
package com.taptap.sdk.leaderboard.androidx;

import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.leaderboard.data.response.common.Leaderboard;
import com.taptap.sdk.leaderboard.data.response.common.Score;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TapTapLeaderboard {
  static final int PAGE_SIZE = 20;
  /** The server's configuration: leaderboards where a lower score ranks higher. */
  static final Set<String> ASCENDING = Collections.singleton("cmuikb0lj0eadsvsg1");
  /** leaderboard id → open id → best score. */
  private static final Map<String, Map<String, Long>> BOARDS = new HashMap<>();

  private TapTapLeaderboard() {}

  public static void submitScores(
      List<SubmitScoresRequest.ScoreItem> scores,
      ITapTapLeaderboardResponseCallback<SubmitScoresResponse> callback) {
    TapTapAccount account = TapTapLogin.getCurrentTapAccount();
    if (account == null) {
      callback.onFailure(401, "not logged in");
      return;
    }
    synchronized (BOARDS) {
      for (SubmitScoresRequest.ScoreItem item : scores) {
        Map<String, Long> board = BOARDS.computeIfAbsent(item.leaderboardId, id -> new LinkedHashMap<>());
        Long best = board.get(account.getOpenId());
        boolean better = best == null
            || (ASCENDING.contains(item.leaderboardId) ? item.score < best : item.score > best);
        if (better) board.put(account.getOpenId(), item.score);
      }
    }
    callback.onSuccess(new SubmitScoresResponse());
  }

  public static void loadLeaderboardScores(
      String leaderboardId,
      LeaderboardCollection collection,
      String nextPage,
      String periodToken,
      ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse> callback) {
    TapTapAccount account = TapTapLogin.getCurrentTapAccount();
    if (account == null) {
      callback.onFailure(401, "not logged in");
      return;
    }
    List<Map.Entry<String, Long>> ranked;
    synchronized (BOARDS) {
      ranked = new ArrayList<>(BOARDS.getOrDefault(leaderboardId, Collections.emptyMap()).entrySet());
    }
    boolean ascending = ASCENDING.contains(leaderboardId);
    ranked.sort((a, b) -> ascending ? Long.compare(a.getValue(), b.getValue()) : Long.compare(b.getValue(), a.getValue()));
    // Every player this server knows counts as the player's friend here.
    int start;
    try {
      start = nextPage == null ? 0 : Integer.parseInt(nextPage);
    } catch (NumberFormatException error) {
      callback.onFailure(400, "bad cursor");
      return;
    }
    List<Score> page = new ArrayList<>();
    Score own = null;
    for (int i = 0; i < ranked.size(); i++) {
      Map.Entry<String, Long> entry = ranked.get(i);
      Score score = new Score(i + 1, entry.getValue(), new Score.User(entry.getKey(), "", ""));
      if (i >= start && i < start + PAGE_SIZE) page.add(score);
      if (entry.getKey().equals(account.getOpenId())) own = score;
    }
    String next = start + PAGE_SIZE < ranked.size() ? String.valueOf(start + PAGE_SIZE) : null;
    Leaderboard.Period period = periodToken == null ? null : new Leaderboard.Period(periodToken);
    callback.onSuccess(new LeaderboardScoresResponse(page, next, new Leaderboard(period, own)));
  }
}
