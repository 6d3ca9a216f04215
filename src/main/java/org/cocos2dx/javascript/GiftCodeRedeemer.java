/*
 * Runs a gift-code redemption flow. showRedeemDialog builds one input dialog, and onSubmitClicked
 * checks the code and starts a background thread. redeemInBackground posts a signed JSON request
 * and stores the activation in shared preferences, then onRedeemResult updates the dialog back on
 * the UI thread. The static activeDialog field keeps at most one dialog open and lets a late
 * result see that its dialog is gone. A success response is accepted only if its echoed timestamp
 * is within 60 seconds of now and its SHA-1 signature matches, and activation is stored per
 * recordKey as a flag plus the local day.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class GiftCodeRedeemer {
    /**
     * Dialog currently shown, or null; set before show and cleared by the dismiss listener only
     * while it still refers to that same dialog.
     */
    private static AlertDialog activeDialog;

    /**
     * An empty recordKey returns an empty string without touching preferences; otherwise returns
     * the year-month-day text written by markActivated, or empty if never activated.
     */
    static String getActivationDay(Context context, String recordKey) {
        return recordKey.isEmpty() ? "" : getPrefs(context)
            .getString(recordKey + ":activationDay", "");
    }

    static void dismissActiveDialog() {
        if (activeDialog != null) activeDialog.dismiss();
    }

    /**
     * Maps the response's numeric error field to a user message; several codes share one message,
     * and any other code, including the -1 used when the field is missing, gets a generic message
     * with the code appended.
     */
    private static String describeError(int code) {
        switch (code) {
            case 100006:
            case 100012: return "该礼包已领完";
            case 100009: return "礼包活动暂未开放";
            case 100017:
            case 100025: return "礼包码已兑换或达到领取次数上限";
            case 100008: return "礼包码已过期";
            case 100001:
            case 100016:
            case 100022: return "礼包码无效，请检查后重试";
            default: return "兑换失败，请稍后重试（" + code + "）";
        }
    }

    /**
     * An empty recordKey always counts as not activated.
     */
    static boolean isActivated(Context context, String recordKey) {
        return !recordKey.isEmpty() && getPrefs(context).getBoolean(recordKey, false);
    }

    /**
     * The identity check stops the dismissal of an older dialog from clearing a newer
     * activeDialog.
     */
    private static void onDialogDismissed(AlertDialog dialog, DialogInterface ignored) {
        if (activeDialog == dialog) activeDialog = null;
    }

    /**
     * Routes the keyboard's Done action through the submit button so it gets the same checks;
     * other actions return false and keep their default handling.
     */
    private static boolean onEditorAction(Button submitButton, TextView ignored, int actionId,
                                          KeyEvent ignoredEvent) {
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        submitButton.performClick();
        return true;
    }

    private static void onRedeemResult(String recordKey, AppActivity activity, String errorMessage,
                                       AlertDialog dialog, EditText input, Button cancelButton,
                                       Button submitButton) {
        // Drops the result entirely if the analytics user key no longer equals recordKey or the
        // activity is finishing.
        if (!recordKey.equals(TapTapBridge.getAnalyticsUserKey()) || activity.isFinishing()) return;
        // The grant runs before the dialog check, so it still happens when this dialog is no
        // longer the active one.
        if (errorMessage == null) TapTapBridge.giftAdFreeGranted(activity, recordKey);
        if (activeDialog != dialog) return;
        if (errorMessage == null) {
            dialog.dismiss();
            Toast.makeText(activity, "免广资格已解锁，今日立即生效。次日起每天观看两次广告激活。",
                Toast.LENGTH_LONG).show();
        } else {
            // Re-enables what onSubmitClicked locked so the user can correct the code and retry.
            dialog.setCancelable(true);
            input.setEnabled(true);
            input.setError(errorMessage);
            cancelButton.setEnabled(true);
            submitButton.setEnabled(true);
            submitButton.setText("兑换");
        }
    }

    private static void redeemInBackground(String giftCode, String characterId, String clientId,
                                           Context appContext, String recordKey, AppActivity activity,
                                           AlertDialog dialog, EditText input, Button cancelButton,
                                           Button submitButton) {
        String errorMessage;
        // Any exception from the network, JSON parsing or hashing becomes one generic network
        // message.
        try {
            errorMessage = submitGiftCode(giftCode, characterId, clientId);
            // markActivated runs only after a successful redemption; if its commit fails, the user
            // is told the entitlement was not saved.
            if (errorMessage == null && !markActivated(appContext, recordKey)) {
                errorMessage = "礼包已兑换，但权益保存失败";
            }
        } catch (Exception ignored) {
            errorMessage = "兑换未完成，请检查网络后重试";
        }
        // Copied to a final local so the lambda can capture it.
        final String finalizedError = errorMessage;
        activity.runOnUiThread(() -> onRedeemResult(recordKey, activity, finalizedError, dialog,
            input, cancelButton, submitButton));
    }

    private static void onSubmitClicked(Button submitButton, String recordKey, EditText input,
                                        Button cancelButton, AlertDialog dialog,
                                        AppActivity activity, String characterId, String clientId,
                                        View ignored) {
        // The enabled check ignores a Done press while a request is running, and the key check
        // blocks submission if the user changed after the dialog opened.
        if (!submitButton.isEnabled() || !recordKey.equals(TapTapBridge.getAnalyticsUserKey()))
            return;
        String giftCode = input.getText().toString().trim();
        // After trimming, 1 to 13 ASCII letters or digits are required: "AB12" passes, while
        // "AB-12", a 14-character code or an empty field are rejected.
        if (!giftCode.matches("[A-Za-z0-9]{1,13}")) {
            input.setError("请输入 1–13 位英文字母或数字");
            return;
        }
        input.setError(null);
        // Locks input and makes the dialog non-cancelable until onRedeemResult re-enables the
        // controls or dismisses the dialog.
        input.setEnabled(false);
        cancelButton.setEnabled(false);
        submitButton.setEnabled(false);
        submitButton.setText("兑换中…");
        dialog.setCancelable(false);
        Context appContext = activity.getApplicationContext();
        new Thread(() -> redeemInBackground(giftCode, characterId, clientId, appContext, recordKey,
            activity, dialog, input, cancelButton, submitButton), "TapTapGiftCode").start();
    }

    static void showRedeemDialog(AppActivity activity, String characterId, String recordKey,
                                 String clientId) {
        // A call while a dialog is already open does nothing.
        if (activeDialog != null) return;
        if (isActivated(activity, recordKey)) {
            Toast.makeText(activity, "礼包码免广资格已解锁，可在小电视查看今日状态",
                Toast.LENGTH_LONG).show();
            return;
        }
        // Requires a characterId of 1 to 50 characters and a non-empty clientId before any UI is
        // built.
        if (characterId.isEmpty() || characterId.length() > 50 || clientId.isEmpty()) {
            Toast.makeText(activity, "礼包服务暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint("输入礼包码");
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout wrapper = new LinearLayout(activity);
        // 24 density-independent pixels in screen pixels; at density 2.0 this is 48 px on each
        // side.
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        wrapper.setPadding(padding, 0, padding, 0);
        wrapper.addView(input, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Buttons get null listeners here; the positive one is given its own listener after show.
        AlertDialog dialog = new AlertDialog.Builder(activity,
            android.R.style.Theme_Material_Dialog_Alert).setTitle("礼包码").setView(wrapper)
            .setNegativeButton("取消", null).setPositiveButton("兑换", null).create();
        // Recorded before show, so repeated calls return early from the first check.
        activeDialog = dialog;
        dialog.setOnDismissListener(ignored -> onDialogDismissed(dialog, ignored));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
            .SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        input.requestFocus();
        dialog.show();
        // AlertDialog creates its buttons during show, so they are fetched and wired only
        // afterwards.
        Button submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        input.setOnEditorActionListener((view, actionId, event) ->
            onEditorAction(submitButton, view, actionId, event));
        // Replaces the default click handling so the dialog stays open while redeeming.
        submitButton.setOnClickListener(view -> onSubmitClicked(submitButton, recordKey, input,
            cancelButton, dialog, activity, characterId, clientId, view));
    }

    private static String submitGiftCode(String giftCode, String characterId,
                                         String clientId)
        throws IOException, NoSuchAlgorithmException, JSONException {
        // Unix seconds, signed together with the first 5 characters of a random UUID as the nonce.
        long timestamp = System.currentTimeMillis() / 1000;
        String nonceStr = UUID.randomUUID().toString().substring(0, 5);
        JSONObject request = new JSONObject().put("client_id", clientId)
            .put("gift_code", giftCode).put("character_id", characterId)
            .put("timestamp", timestamp).put("nonce_str", nonceStr)
            .put("sign", signRequest(timestamp, nonceStr, clientId))
            .put("lang", "zh_CN");
        // The endpoint can be overridden with the giftcode.url system property.
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL(System.getProperty("giftcode.url", "https://poster-api.xd.cn/api/v1.0/cdk/game/submit-simple")).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply is read as a body and ends up at the
            // status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] requestBody = request.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact byte count instead of buffering the body.
            connection.setFixedLengthStreamingMode(requestBody.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(requestBody);
            }
            int status = connection.getResponseCode();
            // Status 400 or higher reads the error stream, which may be null and is handled next.
            try (InputStream input = status < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
                if (input == null) return "礼包服务暂不可用，请稍后重试";
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1;) {
                    bytes.write(buffer, 0, count);
                    // Gives up once more than 32768 bytes arrive; with full 4096-byte reads this
                    // happens on the ninth read.
                    if (bytes.size() > 32768) return "礼包服务返回异常";
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The error field is checked before the HTTP status, so a 4xx body with a known
                // code still gets its specific message.
                int redeemError = json.optInt("error", -1);
                if (redeemError != 0) return describeError(redeemError);
                if (status < 200 || status >= 300) return "礼包服务返回异常";
                // Verifies against a fresh clock reading taken after the response arrives.
                return parseRedeemResponse(json, clientId, System.currentTimeMillis() / 1000);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean markActivated(Context context, String recordKey) {
        // Uses local calendar fields; MONTH is zero-based, hence the +1, and no zero padding is
        // added.
        GregorianCalendar calendar = new GregorianCalendar();
        String today = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
            + calendar.get(Calendar.DAY_OF_MONTH);
        // Both values go in one edit; commit blocks until written and returns whether it
        // succeeded, and this runs on the background thread.
        return getPrefs(context).edit().putBoolean(recordKey, true)
            .putString(recordKey + ":activationDay", today).commit();
    }

    // Lowercase hex SHA-1 of timestamp, nonce and client id.
    static String signRequest(long timestamp, String nonceStr, String clientId)
        throws NoSuchAlgorithmException {
        // Timestamp, nonce and clientId are joined with no separators; requests and response
        // checks both use this method.
        String input = timestamp + nonceStr + clientId;
        byte[] digest = MessageDigest.getInstance("SHA-1")
            .digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // Each byte gives two hex digits, high nibble first; the & 0xff drops sign extension,
            // so byte -1 becomes "ff".
            hex.append(Character.forDigit((value & 0xff) >>> 4, 16))
                .append(Character.forDigit(value & 0x0f, 16));
        }
        return hex.toString();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("taptap_gift_v1", Context.MODE_PRIVATE);
    }

    static String parseRedeemResponse(JSONObject json, String clientId, long nowSeconds)
        throws NoSuchAlgorithmException, JSONException {
        // A missing timestamp becomes 0, which fails the time window check below.
        long timestamp = json.optLong("timestamp");
        String nonceStr = json.optString("nonce_str");
        // Rejects an explicit success false, a timestamp more than 60 seconds from nowSeconds
        // (with nowSeconds 1000 only 940 to 1060 pass), an empty nonce, or a sign that differs
        // ignoring case; a missing success field counts as true.
        if (!json.optBoolean("success", true) || timestamp < nowSeconds - 60
            || timestamp > nowSeconds + 60 || nonceStr.isEmpty()
            || !signRequest(timestamp, nonceStr, clientId).equalsIgnoreCase(
                json.optString("sign"))) {
            return "礼包兑换结果校验失败";
        }
        // Rewards come from content_obj, or else from content parsed as a JSON array string;
        // missing content means an empty array, and malformed content throws JSONException.
        JSONArray content = json.optJSONArray("content_obj");
        if (content == null) {
            content = new JSONArray(json.optString("content", "[]"));
        }
        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.optJSONObject(i);
            // An entry matches when its key, or its name if key is absent, equals adFreeCard and
            // its number is above 0, a missing number counting as 1; the first match means
            // success.
            if (item != null && "adFreeCard".equals(item.optString("key",
                item.optString("name"))) && item.optInt("number", 1) > 0) {
                return null;
            }
        }
        // Reached when the response verified but contains no matching reward entry.
        return "兑换成功，但当前版本暂不支持此奖励";
    }
}
