// Stand-in for the leaderboard SDK's response callback (outside code; see androidx/TapTapLeaderboard).
package com.taptap.sdk.leaderboard.callback;

public interface ITapTapLeaderboardResponseCallback<T> {
  void onSuccess(T response);

  void onFailure(int code, String message);
}
