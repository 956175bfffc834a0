package com.velvador.photostudio.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.exceptions.NoInternetException;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.photostudio.exceptions.WebTimeoutException;
import com.velvador.photostudiopro.R;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;

/**
 * Turns failures of server calls into text for the user, and shows it as a toast or a snackbar.
 * Snackbars shown here are remembered (weakly) so hideSnackbars can take them all away.
 */
public final class ErrorHandler {
    public static final String TAG = "ErrorHandler";

    private static final List<WeakReference<Snackbar>> snackbars = new ArrayList<>();

    private ErrorHandler() {
    }

    // ---------- text ----------

    public static String getErrorText(Context context, Throwable t, boolean withDetails) {
        if (context == null) return t == null ? "" : String.valueOf(t.getMessage());
        int res;
        if (t instanceof NoInternetException || t instanceof UnknownHostException
                || t instanceof ConnectException || t instanceof SocketTimeoutException
                || t instanceof WebTimeoutException) {
            res = R.string.no_connection;
        } else if (t instanceof HttpException || t instanceof ErrorServerResponse) {
            res = R.string.error_can_not_process_now;
        } else {
            res = R.string.error_unknown;
        }
        String details = t == null ? null : t instanceof HttpException
                ? ((HttpException) t).code + " " + ((HttpException) t).description : t.getMessage();
        if (res == R.string.error_unknown) {
            // The unknown error's text names the failure itself.
            return context.getString(res, !TextUtils.isEmpty(details) ? details : t == null ? "" : t.getClass().getSimpleName());
        }
        String text = context.getString(res);
        if (withDetails && !TextUtils.isEmpty(details)) text = text + " (" + details + ")";
        return text;
    }

    /** The error field of a failed response's JSON body, else its status line. */
    public static String getErrorMessage(Response<?> response) {
        String error = parseErrorField(response);
        return TextUtils.isEmpty(error) ? response.code() + " " + response.message() : error;
    }

    /** The "error" (or "message") field of a failed response's JSON body, or null. */
    public static String parseErrorField(Response<?> response) {
        if (response == null || response.errorBody() == null) return null;
        try {
            JsonElement json = JsonParser.parseString(response.errorBody().string());
            if (!json.isJsonObject()) return null;
            JsonObject obj = json.getAsJsonObject();
            for (String key : new String[]{"error", "message"}) {
                JsonElement value = obj.get(key);
                if (value != null && value.isJsonPrimitive()) return value.getAsString();
            }
        } catch (Throwable e) {
            Log.w(TAG, "parseErrorField", e);
        }
        return null;
    }

    // ---------- responses ----------

    /** True for a successful response; otherwise the error is shown and false returned. */
    public static boolean handleResponseError(Context context, Response<?> response) {
        if (response.isSuccessful()) return true;
        Throwable error = response.code() == 401 ? new UnauthorizedResponse(response) : new ErrorServerResponse(response);
        String message = parseErrorField(response);
        if (context != null) {
            showToast(context, TextUtils.isEmpty(message) ? getErrorText(context, error, false) : message);
        }
        return false;
    }

    // ---------- showing ----------

    public static void showError(Context context, Throwable t, View view) {
        if (view == null) {
            showErrorToast(context, t);
        } else {
            showErrorSnackbar(context, t, view);
        }
    }

    public static void showErrorToast(Context context, Throwable t) {
        Log.w(TAG, "error", t);
        if (context == null) return;
        showToast(context, getErrorText(context, t, false));
    }

    public static void showErrorSnackbar(Context context, Throwable t, View view) {
        showErrorSnackbar(context, t, view, null, false);
    }

    /**
     * With a retry listener the snackbar stays until dismissed and offers the retry action;
     * withDetails adds the failure's own text.
     */
    public static void showErrorSnackbar(Context context, Throwable t, View view, View.OnClickListener retry,
                                         boolean withDetails) {
        Log.w(TAG, "error", t);
        if (context == null) return;
        String text = getErrorText(context, t, withDetails);
        if (view == null || !view.isAttachedToWindow()) {
            showToast(context, text);
            return;
        }
        Snackbar snackbar = Snackbar.make(view, text, retry != null ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        if (retry != null) {
            snackbar.setAction(R.string.mixes_error_retry, v -> {
                forget(snackbar);
                retry.onClick(v);
            });
        }
        synchronized (snackbars) {
            snackbars.add(new WeakReference<>(snackbar));
        }
        snackbar.show();
    }

    public static void hideSnackbars() {
        synchronized (snackbars) {
            for (WeakReference<Snackbar> ref : snackbars) {
                Snackbar snackbar = ref.get();
                if (snackbar != null) snackbar.dismiss();
            }
            snackbars.clear();
        }
    }

    private static void forget(Snackbar snackbar) {
        synchronized (snackbars) {
            for (Iterator<WeakReference<Snackbar>> it = snackbars.iterator(); it.hasNext(); ) {
                Snackbar s = it.next().get();
                if (s == null || s == snackbar) it.remove();
            }
        }
    }

    private static void showToast(Context context, String text) {
        if (TextUtils.isEmpty(text)) return;
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
