/*
 * Draws a full-screen login view built on a 720×1100 design grid. `onMeasure` derives `unit`, the
 * design-to-pixel factor, from the view size minus the system insets. `onLayout` and `onDraw` use
 * that same `unit` and the same formulas, so the child text views and buttons line up with the
 * drawn logo and panel. `stopSession` switches to a stopped layout that hides the login button and
 * gives the status text more room. `NineSliceDrawable` stretches a bitmap skin for the panel and
 * the button backgrounds.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TapLoginScreen extends FrameLayout {
  static final int GOLD = Color.rgb(212, 168, 90);
  static final int CREAM = Color.rgb(236, 220, 186);
  static final int DIM = Color.rgb(166, 157, 153);

  /**
   * All skins are decoded once in the constructor and reused on every draw.
   */
  private final Bitmap background;
  private final Bitmap logo;
  private final Bitmap panelSkin;
  private final Bitmap actionSkin;
  private final Bitmap quietSkin;
  private final Paint paint = new Paint();
  private final TextView subtitle;
  private final TextView tagline;
  private final TextView heading;
  /**
   * Package-private so other code in the package can update the status text and the login button.
   */
  final TextView status;
  final Button login;
  private final Button quit;
  private final TextView health;
  /**
   * Stays 1 until the first measure, so drawing before then uses raw design sizes.
   */
  private float unit = 1f;
  private int insetTop;
  private int insetBottom;
  private boolean stopped;
  /**
   * Starts at -1 so the first measure always builds the button backgrounds.
   */
  private float skinUnit = -1f;

  public TapLoginScreen(Context context, Runnable doLogin, Runnable doQuit) {
    super(context);
    setWillNotDraw(false);
    // Clickable and focusable so touches are taken by this screen and do not reach the views
    // beneath it.
    setClickable(true);
    setFocusableInTouchMode(true);
    setBackgroundColor(Color.rgb(4, 6, 22));
    background = bitmap(R.drawable.login_background);
    logo = bitmap(R.drawable.login_logo);
    panelSkin = bitmap(R.drawable.login_panel);
    actionSkin = bitmap(R.drawable.login_action);
    quietSkin = bitmap(R.drawable.login_quiet);
    subtitle = text("新  篇  章", GOLD, true);
    tagline = text("塔门已启 · 静候归来", DIM, false);
    heading = text("启程 · 新的传说", CREAM, true);
    status = text("登录并完成实名认证后，即可进入魔塔", DIM, false);
    status.setMaxLines(3);
    status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    login = button("TapTap 登录", GOLD, doLogin);
    login.setContentDescription("使用 TapTap 账号登录游戏");
    quit = button("退出游戏", DIM, doQuit);
    health = text("适度游戏益脑  ·  合理安排时间", Color.rgb(119, 117, 129), false);
    // Stores the top and bottom insets and lays out again. The insets are returned unconsumed.
    setOnApplyWindowInsetsListener((view, windowInsets) -> {
      insetTop = windowInsets.getSystemWindowInsetTop();
      insetBottom = windowInsets.getSystemWindowInsetBottom();
      requestLayout();
      return windowInsets;
    });
  }

  private Bitmap bitmap(int resource) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // `inScaled` false keeps the native pixel size instead of density scaling, so the draw math
    // uses the source dimensions.
    options.inScaled = false;
    return BitmapFactory.decodeResource(getResources(), resource, options);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    paint.setFilterBitmap(false);
    paint.setAlpha(255);
    paint.setShader(null);
    // Cover-style scaling. A 1080×2400 view with a 720×1280 image gives max(1.5, 1.875) = 1.875,
    // so the image is drawn 1350×2400 with its left edge at -135.
    float scale = Math.max(getWidth() / (float) background.getWidth(), getHeight() / (float) background.getHeight());
    float drawWidth = background.getWidth() * scale;
    float drawHeight = background.getHeight() * scale;
    canvas.drawBitmap(background, null, new RectF(
        (getWidth() - drawWidth) / 2f,
        (getHeight() - drawHeight) / 2f,
        (getWidth() + drawWidth) / 2f,
        (getHeight() + drawHeight) / 2f), paint);
    // A darkening fade over the top 34% of the screen, and a second fade from 55% down to the
    // bottom that is almost opaque at the edge.
    paint.setShader(new LinearGradient(0, 0, 0, getHeight() * .34f,
        new int[] { 0x99040716, 0x00040716 }, null, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, getWidth(), getHeight() * .34f, paint);
    paint.setShader(new LinearGradient(0, getHeight() * .55f, 0, getHeight(),
        new int[] { 0x00050816, 0xf2050816 }, null, Shader.TileMode.CLAMP));
    canvas.drawRect(0, getHeight() * .55f, getWidth(), getHeight(), paint);
    paint.setShader(null);

    float logoWidth = 496 * unit;
    float logoHeight = 238 * unit;
    float logoTop = insetTop + 56 * unit;
    float logoLeft = (getWidth() - logoWidth) / 2f;
    paint.setFilterBitmap(true);
    canvas.drawBitmap(logo, null, new RectF(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight), paint);

    float panelTop = getHeight() - insetBottom - 448 * unit;
    // The panel is 608×288 design units, centred. Its skin has 3-pixel corners drawn at 2 design
    // units, at alpha 240. These must match the `panelTop` used in `onLayout`.
    NineSliceDrawable panel = new NineSliceDrawable(panelSkin, 3, 2f * unit, 240);
    panel.setBounds(Math.round(getWidth() / 2f - 304 * unit), Math.round(panelTop),
        Math.round(getWidth() / 2f + 304 * unit), Math.round(panelTop + 288 * unit));
    panel.draw(canvas);
    paint.setFilterBitmap(false);
    // Two divider lines on either side of the subtitle row, which is placed at logoTop + 240.
    paint.setColor(0x997d6747);
    paint.setStrokeWidth(unit);
    canvas.drawLine(getWidth() / 2f - 218 * unit, logoTop + 262 * unit,
        getWidth() / 2f - 105 * unit, logoTop + 262 * unit, paint);
    canvas.drawLine(getWidth() / 2f + 105 * unit, logoTop + 262 * unit,
        getWidth() / 2f + 218 * unit, logoTop + 262 * unit, paint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
    // For a 1080×2400 view with 100 top and 50 bottom insets, unit = min(1.5, 2250/1100 ≈ 2.05) =
    // 1.5. `Math.max(1, …)` keeps the height term positive.
    unit = Math.min(width / 720f, Math.max(1, height - insetTop - insetBottom) / 1100f);
    size(subtitle, 30);
    size(tagline, 23);
    size(heading, 29);
    size(login, 34);
    size(status, 24);
    size(quit, 25);
    size(health, 19);
    // Button skins bake `unit` into their corner size, so they are rebuilt only when `unit`
    // changes.
    if (skinUnit != unit) {
      skinUnit = unit;
      login.setBackground(states(actionSkin, 8, 1));
      quit.setBackground(states(quietSkin, 3, 2));
    }
    measure(subtitle, 528, 44);
    measure(tagline, 528, 38);
    measure(heading, 544, 44);
    measure(login, 544, 96);
    // Must agree with the heights used in `onLayout`, which also depend on `stopped`.
    measure(status, 544, stopped ? 148 : 78);
    measure(quit, 260, 68);
    measure(health, 560, 24);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    float contentBottom = getHeight() - insetBottom;
    float panelTop = contentBottom - 448 * unit;
    float logoTop = insetTop + 56 * unit;
    place(subtitle, 96, logoTop + 240 * unit, 528, 44);
    place(tagline, 96, logoTop + 294 * unit, 528, 38);
    place(heading, 88, panelTop + 24 * unit, 544, 44);
    place(login, 88, panelTop + 82 * unit, 544, 96);
    place(status, 88, panelTop + (stopped ? 96 : 194) * unit, 544, stopped ? 148 : 78);
    place(quit, 230, contentBottom - 112 * unit, 260, 68);
    place(health, 80, contentBottom - 34 * unit, 560, 24);
  }

  /**
   * Causes a re-measure and redraw so the taller status area and the new heading take effect.
   */
  void stopSession() {
    stopped = true;
    heading.setText("旅程暂歇");
    login.setVisibility(GONE);
    requestLayout();
    invalidate();
  }

  /**
   * A `StateListDrawable` uses the first state that matches, so disabled (alpha 110) and pressed
   * (185) must come before the empty-state default (255).
   */
  private Drawable states(Bitmap skin, int inset, int scale) {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[] { -android.R.attr.state_enabled },
        new NineSliceDrawable(skin, inset, scale * unit, 110));
    drawable.addState(new int[] { android.R.attr.state_pressed },
        new NineSliceDrawable(skin, inset, scale * unit, 185));
    drawable.addState(new int[0], new NineSliceDrawable(skin, inset, scale * unit, 255));
    return drawable;
  }

  private Button button(String value, int color, Runnable action) {
    Button view = new Button(getContext());
    view.setText(value);
    view.setTextColor(color);
    view.setAllCaps(false);
    view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    // Minimum sizes and padding are zeroed so the exact measure specs alone decide the button
    // size.
    view.setMinWidth(0);
    view.setMinimumWidth(0);
    view.setMinHeight(0);
    view.setMinimumHeight(0);
    view.setPadding(0, 0, 0, 0);
    view.setIncludeFontPadding(false);
    // Removes the default press elevation animation, so pressed feedback comes only from the alpha
    // skin.
    view.setStateListAnimator(null);
    view.setOnClickListener(clicked -> action.run());
    addView(view);
    return view;
  }

  private TextView text(String value, int color, boolean serif) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setIncludeFontPadding(false);
    view.setTypeface(Typeface.create(serif ? "serif" : "sans-serif", Typeface.NORMAL));
    view.setPadding(0, 0, 0, 0);
    addView(view);
    return view;
  }

  /**
   * Text size in pixels is the design size times `unit`, for example 34 × 1.5 = 51 px.
   */
  private void size(TextView view, int design) {
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, design * unit);
  }

  private void measure(View view, float width, float height) {
    view.measure(MeasureSpec.makeMeasureSpec(Math.round(width * unit), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(Math.round(height * unit), MeasureSpec.EXACTLY));
  }

  /**
   * `left` is a design x on the 720-wide grid, centred on the view, and `top` is already in
   * pixels. The login button at 88 on a 1080-wide view with unit 1.5 gets x = 540 + (88 - 360) ×
   * 1.5 = 132 and width 816.
   */
  private void place(View view, float left, float top, float width, float height) {
    int x = Math.round(getWidth() / 2f + (left - 360) * unit);
    int y = Math.round(top);
    view.layout(x, y, x + Math.round(width * unit), y + Math.round(height * unit));
  }

  /**
   * Cuts the skin into a 3×3 grid at `inset` source pixels. Corners are drawn at inset × scale,
   * and the edges and centre stretch to fill the bounds.
   */
  static final class NineSliceDrawable extends Drawable {
    private final Bitmap skin;
    private final int inset;
    private final float scale;
    private final Paint paint = new Paint();

    NineSliceDrawable(Bitmap skin, int inset, float scale, int alpha) {
      this.skin = skin;
      this.inset = inset;
      this.scale = scale;
      paint.setFilterBitmap(false);
      paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      // Clamped to half the smaller side so opposite corners never overlap on small bounds.
      float corner = Math.min(inset * scale, Math.min(bounds.width(), bounds.height()) / 2f);
      int[] sx = { 0, inset, skin.getWidth() - inset, skin.getWidth() };
      int[] sy = { 0, inset, skin.getHeight() - inset, skin.getHeight() };
      float[] dx = { bounds.left, bounds.left + corner, bounds.right - corner, bounds.right };
      float[] dy = { bounds.top, bounds.top + corner, bounds.bottom - corner, bounds.bottom };
      for (int y = 0; y < 3; y++) {
        for (int x = 0; x < 3; x++) {
          canvas.drawBitmap(skin, new Rect(sx[x], sy[y], sx[x + 1], sy[y + 1]),
              new RectF(dx[x], dy[y], dx[x + 1], dy[y + 1]), paint);
        }
      }
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Always reports translucent, since the alpha and skin can leave pixels partly transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
