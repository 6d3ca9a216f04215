package res;

import org.cocos2dx.javascript.R;

/** The styled dialog's nine-slice skins: the login screen's panel and buttons. */
public final class DialogAssets {
  public static final int PANEL = R.drawable.login_panel;
  public static final int PRIMARY_BUTTON = R.drawable.login_action;
  public static final int SECONDARY_BUTTON = R.drawable.login_quiet;

  private DialogAssets() {}
}
