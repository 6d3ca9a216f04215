// Stand-in for the leaderboard SDK's submit response (outside code; see androidx/TapTapLeaderboard).
package com.taptap.sdk.leaderboard.data.response;

public final class SubmitScoresResponse {}
