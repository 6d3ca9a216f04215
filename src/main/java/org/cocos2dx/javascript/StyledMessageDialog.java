/*
 * Builds a modal message dialog drawn with bitmap nine-slice panels and buttons instead of the
 * platform theme. The constructor computes a size scale and lays out a title and optional message
 * in a vertical layout inside a height-capped ScrollView. addButton appends buttons to that same
 * layout and returns the dialog for chaining. Every dimension goes through dp(), so sizes are in
 * units of that scale, and onStart makes the window transparent, dimmed and fixed in width.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import res.DialogAssets;

final class StyledMessageDialog extends Dialog {
    private final LinearLayout contentLayout;
    /**
     * Pixels per layout unit: the smaller of screen width over 720 and 0.75 times density; a 1080
     * px screen at density 3.0 gives min(1.5, 2.25) = 1.5.
     */
    private final float scale;
    /**
     * Both button bitmaps are decoded once here and shared by every button added later.
     */
    private final Bitmap secondaryBitmap;
    private final Bitmap primaryBitmap;

    StyledMessageDialog(Activity activity, String title, CharSequence message) {
        super(activity);
        // Must come before setContentView for the no-title feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        scale = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 720f,
            activity.getResources().getDisplayMetrics().density * 0.75f);
        primaryBitmap = loadBitmap(DialogAssets.PRIMARY_BUTTON);
        secondaryBitmap = loadBitmap(DialogAssets.SECONDARY_BUTTON);
        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(32), dp(28), dp(32), dp(28));
        contentLayout.setBackground(new TapLoginScreen.NineSliceDrawable(
            loadBitmap(DialogAssets.PANEL), 3, scale * 2f, 255));
        TextView titleView = createTextView(title, 30, TapLoginScreen.CREAM);
        titleView.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        // The title row has a fixed 58-unit height, while the message row wraps its content.
        contentLayout.addView(titleView, buildMatchWidthParams(58));
        if (message != null) {
            TextView messageView = createTextView(message, 23, 0xffc4bab0);
            messageView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            messageView.setPadding(0, dp(14), 0, dp(22));
            messageView.setLineSpacing(dp(8), 1f);
            messageView.setLinkTextColor(TapLoginScreen.GOLD);
            messageView.setHighlightColor(Color.TRANSPARENT);
            // Makes link spans in the message tappable; the transparent highlight hides the tap
            // highlight color.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            contentLayout.addView(messageView,
                buildMatchWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Limits the dialog to 80% of the screen height; longer content scrolls.
        ScrollView scrollView = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // AT_MOST caps the height at 80% of the screen while shorter content keeps its own
                // height; a 1920 px tall screen allows at most 1536 px.
                int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels *
                    0.8f);
                super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            }
        };
        scrollView.setFillViewport(false);
        scrollView.addView(contentLayout);
        setContentView(scrollView);
        // Only the buttons or a back press can close the dialog.
        setCanceledOnTouchOutside(false);
    }

    private Bitmap loadBitmap(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the bitmap at its stored pixel size instead of density-scaling it; sizing is
        // applied through scale.
        options.inScaled = false;
        return BitmapFactory.decodeResource(getContext().getResources(), resId, options);
    }

    private void onButtonClicked(Runnable action, View ignored) {
        // Dismisses first, then runs the action.
        dismiss();
        action.run();
    }

    private int dp(float value) {
        // Layout units to pixels; at scale 1.5, dp(32) is 48.
        return Math.round(value * scale);
    }

    private LinearLayout.LayoutParams buildMatchWidthParams(int height) {
        // Non-negative heights are layout units and get scaled; negative constants such as
        // WRAP_CONTENT pass through unchanged.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            height >= 0 ? dp(height) : height);
    }

    private TextView createTextView(CharSequence text, int sp, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        // Size is set in pixels from dp(), so the sp argument is a layout unit and the system font
        // scale has no effect.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sp));
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    StyledMessageDialog addButton(String label, boolean primary, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(27));
        button.setTextColor(primary ? TapLoginScreen.GOLD : TapLoginScreen.DIM);
        button.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        button.setAllCaps(false);
        // Clearing padding and minimum heights leaves the 84-unit layout height in control of the
        // button size.
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        // StateListDrawable uses the first matching state, so the pressed entry must precede the
        // empty set, which matches any state and acts as the fallback.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed },
            new TapLoginScreen.NineSliceDrawable(primary ? primaryBitmap : secondaryBitmap,
                primary ? 8 : 3, scale * (primary ? 1 : 2), 185));
        drawable.addState(new int[0], new TapLoginScreen.NineSliceDrawable(
            primary ? primaryBitmap : secondaryBitmap, primary ? 8 : 3,
            scale * (primary ? 1 : 2), 255));
        button.setBackground(drawable);
        button.setOnClickListener(view -> onButtonClicked(action, view));
        LinearLayout.LayoutParams params = buildMatchWidthParams(84);
        params.topMargin = dp(14);
        contentLayout.addView(button, params);
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // A transparent window background leaves only the nine-slice panel visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.72f);
        // Width is fixed at 624 units, 936 px at scale 1.5; height follows the content up to the
        // scroll cap.
        window.setLayout(dp(624), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
