// Stand-in for the leaderboard SDK's collection type (outside code; see androidx/TapTapLeaderboard).
package com.taptap.sdk.leaderboard.data.request;

public enum LeaderboardCollection {
  PUBLIC,
  FRIENDS
}
