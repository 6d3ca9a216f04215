// Stand-in for the leaderboard SDK's score record (outside code; see androidx/TapTapLeaderboard).
package com.taptap.sdk.leaderboard.data.response.common;

public final class Score {
  private final Integer rank;
  private final Long score;
  private final User user;

  public Score(Integer rank, Long score, User user) {
    this.rank = rank;
    this.score = score;
    this.user = user;
  }

  public Integer getRank() {
    return rank;
  }

  public Long getScore() {
    return score;
  }

  public User getUser() {
    return user;
  }

  public static final class User {
    private final String openid;
    private final String name;
    private final String avatar;

    public User(String openid, String name, String avatar) {
      this.openid = openid;
      this.name = name;
      this.avatar = avatar;
    }

    public String getOpenid() {
      return openid;
    }

    public String getName() {
      return name;
    }

    public String getAvatar() {
      return avatar;
    }
  }
}
