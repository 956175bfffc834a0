/*
 * Gathers static helpers for image transforms in Glide, shared-element transition bundles,
 * detection-icon binding with a tip click handler, ids and push tokens kept in preferences, URL
 * rewriting, hashing, content queries, parcels and toasts. Static state includes a lazily built
 * package-enabled cache, two executors, and a preferences file named by AnalyticsWrapper.logTag
 * that holds both the last push token and a generated random id. Several helpers feed each other:
 * createTransitionPair and createTransitionBundle lead into makeTransitionBundle,
 * bindDetectionIcons tags the animal icon for tipIconClickListener, md5Hash drives
 * getDeviceIdentifier and uriToMd5, and rewriteUrlString wraps rewriteUriForEnvironment.
 */
package com.velvador.photostudio.utils;

import android.annotation.SuppressLint;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.models.TemplateIcons;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastCompat;
import com.velvador.stickers.utils.toast.ToastType;
import com.velvador.stickers.utils.toast.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import unnamed.CloudTokenCompleteListener;
import unnamed.CloudTokenRequest;
import unnamed.StringUtils;
import java.util.Arrays;

/**
 * Different methods, used by application
 */
public class Utils extends UtilsCommon {

    public static final String TAG = makeLogTag(Utils.class.getSimpleName());
    public static volatile Boolean cachedFlag = null;
    /**
     * Created on first use in isPackageEnabled under a lock on Utils.class; volatile so a thread
     * that skips the lock still sees a fully built map.
     */
    public static volatile Map<String, Boolean> packageEnabledCache = null;
    /**
     * Runs submitted tasks one after another, in submission order, on AsyncTask's shared thread
     * pool rather than on a dedicated thread.
     */
    public final static Executor serialExecutor = new SerialExecutor();
    /**
     * One worker thread, so tasks submitted here also run one at a time in submission order.
     */
    public final static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * A FIFO queue drained one task at a time: activeTask is non-null while a task is running or
     * has been handed to the pool, and each finished task starts the next one.
     */
    public static class SerialExecutor implements Executor {
        public final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();
        public Runnable activeTask;

        /**
         * Pops the next wrapper and hands it to the pool; with an empty queue activeTask becomes
         * null, which tells execute to restart the chain on the next submission.
         */
        public synchronized void scheduleNext() {
            if ((activeTask = pendingTasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(activeTask);
            }
        }

        @Override
        public synchronized void execute(final Runnable command) {
            // The wrapper calls scheduleNext in finally, so a task that throws still releases the
            // queue and the following task runs.
            pendingTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Work is started here only when idle; otherwise the new task waits for the running
            // wrapper's scheduleNext. Both methods synchronize on this executor, so the idle check
            // and the queue stay consistent.
            if (activeTask == null) {
                scheduleNext();
            }
        }
    }

    /**
     * The token arrives asynchronously: getToken's completion goes to CloudTokenCompleteListener,
     * which is given the CloudTokenRequest built around the caller's callback.
     */
    public static void fetchFcmToken(Context context, @NonNull CloudMessagingTokenCallback callback) {
        CloudMessagingTokenCallbackInner tokenCallbackInner = new CloudTokenRequest(context, callback);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new CloudTokenCompleteListener(tokenCallbackInner))
        ;
    }

    @Nullable
    public static String getLastFcmToken(@NonNull Context context) {
        // Reads the value saveFcmToken writes and gives null until a token has been saved; the
        // same preferences file also holds the generated random id.
        return context.getSharedPreferences(AnalyticsWrapper.logTag, Context.MODE_PRIVATE)
                .getString("prefs_last_fcm_token", null)
        ;
    }

    @Nullable
    public static String getTruncatedLastSegment(Uri uri) {
        if (UtilsCommon.isEmptyUri(uri)) {
            return null;
        }

        String lastPathSegment = uri.getLastPathSegment();
        return lastPathSegment == null || lastPathSegment.length() <= 40
                ? lastPathSegment
                : lastPathSegment.substring(0, 40)
        ;
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void saveCloudMessagingToken(@NonNull Context context, String token, boolean reset,
                                               AnalyticsEvent.CloudMessagingTokenFrom from) {
        try {
            // Logs only whether a token arrived, never the token text.
            Log.i(TAG, "CloudMessaging token received: " + (token != null));
            if (token == null) {
                return;
            }

            // Hands the token, the reset flag, the source and a JSON snapshot of the notification
            // status to the analytics event.
            AnalyticsEvent.logTokenInfo(
                    context,
                    token,
                    reset,
                    from,
                    new NotificationUtils.NotificationStatus(context).toJson()
            );
            // Stores the time of receipt, not the token itself, under the key "token"; commit
            // writes before returning. Any error here, the analytics call included, is printed and
            // swallowed.
            context.getSharedPreferences("token", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("token", System.currentTimeMillis())
                    .commit()
            ;
        } catch (Throwable anyError) {
            anyError.printStackTrace();
        }
    }

    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void saveFcmToken(@NonNull Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(AnalyticsWrapper.logTag, Context.MODE_PRIVATE)
                .edit()
                .putString("prefs_last_fcm_token", token)
        ;

        // apply queues the disk write so the main thread does not block; off the main thread
        // commit finishes the write before the method returns.
        if (isOnMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Glide transformation that mirrors and then rotates a bitmap, sizing the output to the bounds
     * of the rotated image.
     */
    public static class FlipAndRotateTransformation extends BitmapTransformation {

        /**
         * Fixed id bytes that, together with the two parameters, form the disk cache key; changing
         * this string changes the keys of all cached results of this transformation.
         */
        public static final byte[] cacheKeyBytes = "FlipAndRotateTransformation.com.velvador.photostudio.utils".getBytes(Key.CHARSET);

        public final int rotationDegrees;
        public final int flipMask;

        /**
         * @param rotationDegrees see {@link Matrix#postRotate(float)}
         * @param flipMask        bit 1 flips horizontally, bit 0 flips vertically
         */
        public FlipAndRotateTransformation(int rotationDegrees, int flipMask) {
            this.rotationDegrees = rotationDegrees;
            this.flipMask = flipMask;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(cacheKeyBytes);
            // Appends both ints as 8 bytes, 4 each, so transformations with a different rotation
            // or flip get different disk cache keys.
            messageDigest.update(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE * 2)
                    .putInt(rotationDegrees).putInt(flipMask).array());
        }

        @Override
        public Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            final Matrix matrix = new Matrix();
            // Flipping is applied first as a negative scale around the origin, then rotation about
            // the origin; e.g. flipMask 3 mirrors both axes. The result can land at negative
            // coordinates, which the translation below corrects.
            matrix.preScale((flipMask & 2) != 0 ? -1 : 1, (flipMask & 1) != 0 ? -1 : 1);
            matrix.postRotate(rotationDegrees);

            // Happens e.g. for rotation 0 with no flip bit set; then no bitmap is taken from the
            // pool at all.
            if (matrix.isIdentity()) {
                // identity matrix doesn't flip nor rotate the image, so return it
                return toTransform;
            }

            final RectF rectTo = new RectF(0f, 0f, toTransform.getWidth(), toTransform.getHeight());
            // mapRect turns the bitmap bounds into the bounding box of the transformed image; e.g.
            // 100x50 rotated by 90 maps to left -50, top 0, width 50, height 100, so the output is
            // 50x100.
            matrix.mapRect(rectTo);

            int newWidth = Math.round(rectTo.width());
            int newHeight = Math.round(rectTo.height());

            // getConfig can return null, so ARGB_8888 is the fallback config for the output.
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            // A pooled bitmap of the output size is tried before a new one is allocated.
            Bitmap reuseResult = pool.get(newWidth, newHeight, config);
            if (reuseResult == null) {
                reuseResult = Bitmap.createBitmap(newWidth, newHeight, config);
            }

            // move the transformed image back into the visible area
            matrix.postTranslate(-rectTo.left, -rectTo.top);

            final Canvas canvas = new Canvas(reuseResult);
            // Filtering smooths sampled pixels under rotation, and dithering reduces banding in
            // lower-bit configs.
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            canvas.drawBitmap(toTransform, matrix, paint);
            return reuseResult;
        }

        /**
         * equals and hashCode look only at rotationDegrees and flipMask, the same values as the
         * disk cache key, so Glide treats equal parameters as the same transformation.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof FlipAndRotateTransformation) {
                FlipAndRotateTransformation other = (FlipAndRotateTransformation) o;
                return rotationDegrees == other.rotationDegrees && flipMask == other.flipMask;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Mixes both fields, so transformations that are equal by equals also hash equally.
            return ((flipMask + 527) * 31 + rotationDegrees) * 31 - 334976491;
        }
    }

    /**
     * Watches the layout before drawing.
     * If the indicated TextView has multiple lines, its text size is set to 14dp once.
     * This should be done before the view is visible, in order to prevent the text from jumping.
     */
    public static void fitSingleLineText(TextView textView) {
        // The listener is added only to a live observer, because adding to a dead one throws
        // IllegalStateException.
        final ViewTreeObserver observer = textView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnPreDrawListener(new TextFitPreDrawListener(textView, 14));
        }
    }

    /**
     * Uses GONE rather than INVISIBLE so a hidden icon takes no space. Returns the visibility it
     * set, which lets bindDetectionIcons OR the results together; with addTipClick the tip
     * listener is attached even to a hidden view.
     */
    public static boolean setViewVisibility(@NonNull View view, boolean visible, boolean addTipClick) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (addTipClick) {
            view.setOnClickListener(tipIconClickListener);
        }
        return visible;
    }

    /**
     * Updates Visibility of detection icons based on TemplateIcons class.
     * @param withTipClick when it is required to attach tip click listener.
     * @return true if one of icons is visible, otherwise false
     */
    public static boolean bindDetectionIcons(@NonNull View rootView, @NonNull TemplateIcons templateIcons, boolean withTipClick) {

        View icon;
        @DrawableRes int imageRes = -1;
        @StringRes int hintRes = -1;
        boolean actionApplied = false;

        // ---------- face

        icon = rootView.findViewById(R.id.icon_face);
        // Each call returns whether its icon is now shown, so actionApplied ends true as soon as
        // one icon is visible.
        actionApplied |= setViewVisibility(icon, templateIcons.hasFaceDetection(), withTipClick);

        // ---------- hair

        icon = rootView.findViewById(R.id.icon_hair);
        actionApplied |= setViewVisibility(icon, templateIcons.hasHairDetection(), withTipClick);

        // ---------- figure

        icon = rootView.findViewById(R.id.icon_figure);
        actionApplied |= setViewVisibility(icon, templateIcons.hasFigureDetection(), withTipClick);

        // ---------- clothes

        icon = rootView.findViewById(R.id.icon_clothes);
        actionApplied |= setViewVisibility(icon, templateIcons.hasClothesDetection(), withTipClick);

        // ---------- has sound

        icon = rootView.findViewById(R.id.icon_sound);
        actionApplied |= setViewVisibility(icon, templateIcons.hasSound(), withTipClick);

        // ---------- is sky changer

        icon = rootView.findViewById(R.id.icon_sky);
        actionApplied |= setViewVisibility(icon, templateIcons.isSkyChanger(), withTipClick);

        // ---------- animal

        ImageView iconAnimal = rootView.findViewById(R.id.icon_animal);

        // Only one animal icon exists, so the first matching kind wins: generic animal, then cat,
        // then dog; e.g. a template with both cat and dog detection shows the cat icon and the cat
        // tip.
        boolean hasAnyAnimal = templateIcons.hasAnyAnimalDetection();
        if (hasAnyAnimal) {
            if (templateIcons.hasAnimalDetection()) {
                imageRes = R.drawable.ic_animal_detection_selector;
                hintRes = R.string.tip_animal_detection;
            } else if (templateIcons.hasCatDetection()) {
                imageRes = R.drawable.ic_cat_detection_selector;
                hintRes = R.string.tip_cat_detection;
            } else if (templateIcons.hasDogDetection()) {
                imageRes = R.drawable.ic_dog_detection_selector;
                hintRes = R.string.tip_dog_detection;
            } else {
                // hasAnyAnimalDetection claimed an animal but none of the three checks matched;
                // the icon is hidden and the method returns at once, skipping the final visibility
                // call.
                AnalyticsUtils.reportException(new IllegalStateException("Broken TemplateIcons.hasAnyAnimalDetection() logic!"), rootView.getContext());
                iconAnimal.setVisibility(View.GONE);
                return actionApplied;
            }

            iconAnimal.setImageResource(imageRes);

            if (withTipClick) {
                // The hint string id goes into the view tag because the animal tip depends on
                // which kind was picked; tipIconClickListener reads it back.
                iconAnimal.setTag(hintRes);
            }
        }

        // Also runs when no animal is detected, and then hides the icon.
        actionApplied |= setViewVisibility(iconAnimal, hasAnyAnimal, withTipClick);

        // ----------

        return actionApplied;
    }

    /**
     * Shared click handler for the detection icons: maps the clicked view id to its tip text and
     * shows it as a tip toast.
     */
    public static final View.OnClickListener tipIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (shouldIgnoreClick(view)) {
                return;
            }

            @StringRes int textRes;

            switch (view.getId()) {
                case R.id.icon_face:
                    textRes = R.string.tip_face_detection;
                    break;
                case R.id.icon_hair:
                    textRes = R.string.tip_hair_detection;
                    break;
                case R.id.icon_figure:
                    textRes = R.string.tip_figure_detection;
                    break;
                case R.id.icon_clothes:
                    textRes = R.string.tip_clothes_detection;
                    break;
                case R.id.icon_sound:
                    textRes = R.string.tip_has_sound;
                    break;
                case R.id.icon_sky:
                    textRes = R.string.tip_sky_changer;
                    break;
                case R.id.icon_animal:
                    // The animal tip comes from the Integer tag set in bindDetectionIcons; without
                    // such a tag control falls through to default, which reports the view and
                    // shows nothing.
                    Object tagObj = view.getTag();
                    if (tagObj instanceof Integer) {
                        textRes = (int) tagObj;
                        break;
                    }
                    // no break
                default:
                    AnalyticsUtils.reportException(new IllegalStateException("Unknown icon view (id=" + view.getId() + ")!"), view.getContext());
                    return;
            }

            showToast(view.getContext(), textRes, ToastType.TIP);
        }
    };

    /**
     * Simulates a press on the view, moving a ripple hotspot to its center.
     */
    public static void simulatePress(@NonNull View view) {
        final Drawable bg = view.getBackground();

        // Only a RippleDrawable gets a hotspot, placed at the center so the ripple grows from the
        // middle, e.g. (50, 20) for a 100x40 view with integer division.
        if (bg instanceof RippleDrawable) {
            bg.setHotspot(view.getWidth() / 2, view.getHeight() / 2);
        }

        // Setting pressed and clearing it right away runs the background's pressed-state change,
        // which produces the visible feedback.
        view.setPressed(true);
        view.setPressed(false);
    }

    @SuppressWarnings("deprecation")
    public static void tintProgressBar(Context context, ProgressBar view) {
        Integer colorPrimary;
        // Prefers the accent color of the activity theme when the context is a ToolbarActivity
        // with a theme; otherwise the progressBarTint theme attribute is resolved from the view.
        if (context instanceof ToolbarActivity && ((ToolbarActivity)context).theme != null) {
            colorPrimary = ((ToolbarActivity)context).theme.accentColor;
        } else {
            colorPrimary = null;
        }
        if (colorPrimary == null) {
            colorPrimary = MaterialColors.getColor(view, R.attr.progressBarTint);
        }
        AppHelpers.setProgressBarColor(view, colorPrimary);
    }

    public static void applyGeneratedTransitionName(@Nullable View view, long id) {
        if (view != null && isNotRestrictedContext(view.getContext())) {
            // The name is built by StringUtils.concat from a fixed prefix and the id, so both
            // screens must apply it with the same id for the shared element to match; restricted
            // contexts get no name.
            ViewCompat.setTransitionName(view, StringUtils.concat("generated", id));
        }
    }

    @Nullable
    public static Pair<View, String> createTransitionPair(@Nullable View view) {
        if (view == null) {
            return null;
        }
        // The name may be null when none was set; makeTransitionBundle later drops such pairs.
        return new Pair<>(view, ViewCompat.getTransitionName(view));
    }

    @Nullable
    public static Bundle makeTransitionBundle(Activity activity, @NonNull Pair<View, String>... sharedElements) {
        // Restricted contexts get null, so the caller starts the activity without options.
        if (!isNotRestrictedContext(activity)) {
            return null;
        }

        // Filtering writes null into the caller's varargs array in place, so that array should not
        // be reused afterwards.
        if (!UtilsCommon.isEmptyArray(sharedElements)) {
            // drop invisible and unnamed shared elements
            Pair<View, String> element;
            int count = 0;
            // Nulls every pair with no view, a view that is not VISIBLE or an empty name, and
            // counts the rest; e.g. three pairs with the middle view GONE leave count 2.
            for (int i = sharedElements.length - 1; i >= 0; i--) {
                element = sharedElements[i];

                if (element == null || element.first == null
                        || element.first.getVisibility() != View.VISIBLE
                        || TextUtils.isEmpty(element.second)) {
                    sharedElements[i] = null;
                } else {
                    count++;
                }
            }
            // When pairs were dropped, the survivors are packed into a new array of exactly count
            // entries in their original order; when none survive the array becomes null and the
            // transition has no shared elements.
            if (sharedElements.length != count) {
                if (count <= 0) {
                    sharedElements = null;
                } else {
                    // Generic arrays cannot be created with new, so Array.newInstance builds a
                    // Pair array that is cast to the generic type.
                    final Pair<View, String>[] copy = (Pair<View, String>[])
                            Array.newInstance(Pair.class, count);
                    int j = 0;
                    for (Pair<View, String> element2 : sharedElements) {
                        if (element2 != null) {
                            copy[j++] = element2;
                        }
                    }
                    sharedElements = copy;
                }
            }
        }

        try {
            Bundle bundle;
            // ActivityOptions takes the platform android.util.Pair, so each androidx Pair is
            // copied across; a null array is passed on as null.
            android.util.Pair<View, String>[] compatElements = null;
            if (sharedElements != null) {
                compatElements = new android.util.Pair[sharedElements.length];
                for (int i = 0; i < sharedElements.length; i++) {
                    compatElements[i] = android.util.Pair.create(sharedElements[i].first, sharedElements[i].second);
                }
            }

            // Any failure while building scene transition options is printed and reported, and a
            // basic options bundle is returned instead.
            bundle = ActivityOptions.makeSceneTransitionAnimation(activity,
                    compatElements)
                    .toBundle();
            return bundle;
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.reportException(e, activity);
        }

        return ActivityOptionsCompat.makeBasic().toBundle();
    }

    @Nullable
    public static Bundle makeSceneTransitionOptions(Activity activity, View sharedElement) {
        // A null view becomes a single null pair, which makeTransitionBundle drops like any other
        // invalid element.
        return makeTransitionBundle(activity, createTransitionPair(sharedElement));
    }

    public static String formatLikeCount(@NonNull Context context, long count) {
        // Index 0 is the no-suffix slot and indexes 1 to 3 stand for thousands, millions and
        // billions. The localized suffix string replaces these, with a leading space added when
        // missing so index 0 stays empty; an empty or missing resource throws inside the try and
        // leaves the defaults.
        char[] suffixes = {' ', 'k', 'M', 'B'};
        try {
            String start = context.getString(R.string.like_format_suffix);
            if (start.charAt(0) != ' ') {
                 start = ' ' + start;
            }
            suffixes = start.toCharArray();
        } catch (Throwable anyError) {
            anyError.printStackTrace();
        }

        // exponent is the count's order of magnitude and position picks the suffix; e.g. 15300
        // gives exponent 4, position 1, 15300 / 1000 = 15.3 and "15.3k". Below 1000, zero
        // included, or past the last suffix the full number is printed with grouping, e.g. "999".
        int exponent = (int) Math.floor(Math.log10(count));
        int position = exponent / 3;
        if (exponent < 3 || position >= suffixes.length) {
            return new DecimalFormat("#,##0").format(count);
        }

        double result = count / Math.pow(10, position * 3);
        // "#0.#" keeps at most one decimal with DecimalFormat's half-even rounding, so 1250000
        // gives 1.25 and, with the default suffixes, "1.2M".
        return new DecimalFormat("#0.#").format(result) + suffixes[position];
    }

    public static void shareText(Activity activity, String urlString) {
        Resources res = activity.getResources();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain"); // currently we're sending only text, not media
        // The subject is share_server_caption filled with the app name and a fixed hashtag; the
        // text body is the URL itself.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_server_caption,
                res.getString(R.string.app_name), "#photolab"));
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlString);

        try {
            activity.startActivity(sendIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            activityNotFoundException.printStackTrace();
            AnalyticsUtils.reportException(activityNotFoundException, activity);

            String chooserCaption = "";
            activity.startActivity(Intent.createChooser(sendIntent, chooserCaption));
        } catch (Throwable anyError) {
            anyError.printStackTrace();
            AnalyticsUtils.reportException(anyError, activity);
        }
    }

    /**
     * Returns the index of the non-zero entry nearest to value; of equally near entries the first
     * wins, since only a strictly smaller diff replaces it. E.g. {0, 1.0, 1.5} with 1.33 gives 2
     * (diffs 0.33 and 0.17). A null array gives -1, while an empty or all-zero array gives 0
     * through Math.max.
     */
    public static int findClosestNonZeroIndex(float[] arr, final float value) {
        if (arr == null) {
            return -1;
        }

        int closestIndex = -1;
        float minDiff = Float.MAX_VALUE;

        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {

                float f = arr[i];
                if (Float.compare(f, 0) == 0) {
                    continue; // zero aspect is incorrect
                }

                float diff = Math.abs(f - value);
                if (diff < minDiff) {
                    closestIndex = i;
                    minDiff = diff;
                }
            }
        }
        return Math.max(0, closestIndex);
    }

    public static int findClosestAspectIndex(float[] arr, int imageWidth, int imageHeight) {
        // Non-positive sizes give -1; otherwise the aspect is width over height, e.g. 1200x900
        // looks for 1.333.
        return imageWidth <= 0 || imageHeight <= 0
                ? -1
                : findClosestNonZeroIndex(arr, (float)imageWidth / imageHeight)
        ;
    }

    /**
     * Computes the centered crop, in fractions of the image, with the requested aspect ratio; a
     * wider image is trimmed left and right, a taller one top and bottom. E.g. 400x200 with ratio
     * 1 gives dx = (400 - 200) / 800 = 0.25, so the rect is 0.25, 0, 0.75, 1. A ratio of zero or
     * below keeps the whole frame.
     */
    public static RectF computeCropRect(@NonNull Size imageSize, float aspectRatio) throws NullPointerException {
        RectF result = new RectF(0f, 0f, 1f, 1f);

        if (aspectRatio <= 0f) {
            return result; // original frame is entire image
        }

        final int w = imageSize.width;
        final int h = imageSize.height;
        float dx = 0, dy = 0;

        final float imageRatio = (float) w / h;
        if (imageRatio > aspectRatio) {
            // w << 1 is 2w, so dx is half the surplus width as a fraction of the width, taken off
            // each side.
            dx = (w - h * aspectRatio) / (w << 1);
        } else {
            dy = (h - w / aspectRatio) / (h << 1);
        }
        result.inset(dx, dy);
        // Keeps the result inside the unit square.
        result.intersect(0, 0, 1, 1);
        return result;
    }

    /**
     * Slides a normalized rect back inside 0..1 keeping its size, then rounds outward to three
     * decimals, left and top down, right and bottom up, so rounding never shrinks it. E.g. left
     * -0.1, right 0.5 becomes 0 to 0.6. A rect wider than 1 cannot fit, so after sliding its sides
     * are clamped to 0 and 1.
     */
    public static RectF clampAndRoundRect(@NonNull RectF rect) {
        if (rect.left < 0) {
            rect.right -= rect.left;
            rect.left = 0;
        }
        if (rect.top < 0) {
            rect.bottom -= rect.top;
            rect.top = 0;
        }
        if (rect.right > 1) {
            rect.left -= rect.right - 1;
            rect.right = 1;
        }
        if (rect.bottom > 1) {
            rect.top -= rect.bottom - 1;
            rect.bottom = 1;
        }

        float gran = 3; // digits kept after point
        float multiplier = (float) Math.pow(10, gran);

        rect.left = rect.left < 0 ? 0 : (float) Math.floor(rect.left * multiplier) / multiplier;
        rect.top = rect.top < 0 ? 0 : (float) Math.floor(rect.top * multiplier) / multiplier;
        rect.right = rect.right > 1 ? 1 : (float) Math.ceil(rect.right * multiplier) / multiplier;
        rect.bottom = rect.bottom > 1 ? 1 : (float) Math.ceil(rect.bottom * multiplier) / multiplier;

        return rect;
    }

    /**
     * This method should ALWAYS return same hash on a same device
     */
    @Nullable
    public static String getDeviceIdentifier(@NonNull Context context) {
        String hashString;

        // A customAidPref value wins; otherwise the md5 hex of the ANDROID_ID, itself possibly
        // overridden, is returned. When neither gives a value, an empty string is returned and
        // nothing is stored, so the next call tries again.
        hashString = EasterEggDialogFragment.customAidPref.getValue(context);

        if (TextUtils.isEmpty(hashString)) {
            // try to get device identifier from "ANDROID_ID"
            String androidId = getAndroidId(context, true);
            if (!TextUtils.isEmpty(androidId)) {
                try {
                    // md5Hash gives null only for empty input, already excluded here; any
                    // exception is reported and control falls through to the empty result.
                    hashString = md5Hash(androidId);
                    if (!TextUtils.isEmpty(hashString)) {
                        return hashString;
                    }
                } catch (Throwable anyError) {
                    AnalyticsUtils.reportException(anyError, context);
                    anyError.printStackTrace();
                }
            }

            // don't create new identifier, we'll try next time during app run
            hashString = "";
        }

        return hashString; // could be EMPTY
    }

    @SuppressLint("HardwareIds")
    @Nullable
    public static String getAndroidId(@NonNull Context context, boolean allowOverride) {
        String custom;
        // With allowOverride, a non-empty customAndroidIdPref replaces the system value; the
        // assignment inside the condition reads the preference once. The system value may be null.
        if (allowOverride
                && !TextUtils.isEmpty(custom = EasterEggDialogFragment.customAndroidIdPref.getValue(context))) {
            return custom;
        }

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This method should ALWAYS return same result on a same device
     */
    public static String getOrCreatePhotolabId(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AnalyticsWrapper.logTag, Context.MODE_PRIVATE);

        // A random UUID is generated on the first call and stored with apply, so later calls read
        // the same value back until the app's preferences are cleared.
        String photolabId = prefs.getString("prefs_photolab_id", null);
        if (photolabId == null) {
            photolabId = UUID.randomUUID().toString();

            prefs.edit().putString("prefs_photolab_id", photolabId).apply();
        }

        return photolabId;
    }

    /**
     * @return true if Activity or Service was found to handle given intent
     */
    public static boolean startIfResolvable(@NonNull Context context, Intent intent) {
        if (intent == null) {
            return false; // invalid intent
        }

        final PackageManager manager = context.getPackageManager();

        // try to start activity
        ResolveInfo info = manager.resolveActivity(intent, 0);
        if (info != null && info.activityInfo != null
                && !TextUtils.isEmpty(info.activityInfo.name)
                && !TextUtils.isEmpty(info.activityInfo.packageName)) {
            context.startActivity(intent);
            return true;
        }

        // try to start service
        info = manager.resolveService(intent, 0);
        if (info != null && info.serviceInfo != null
                && !TextUtils.isEmpty(info.serviceInfo.name)
                && !TextUtils.isEmpty(info.serviceInfo.packageName)) {
            startServiceSafely(context, intent);
            return true;
        }

        return false;
    }

    public static boolean startServiceSafely(@NonNull Context context, @NonNull Intent serviceIntent) {
        try {
            // Any failure to start is reported and turns into false instead of propagating.
            context.startService(serviceIntent);
            return true;
        } catch (Throwable toCatch) {
            AnalyticsUtils.reportException(toCatch, context);
            toCatch.printStackTrace();
        }
        return false;
    }

    /**
     * 64-bit string hash of the form h = 31 * h + c over each char, starting from a fixed seed; (h
     * << 5) - h is 31 * h. Overflow wraps and is part of the hash; a null string throws
     * NullPointerException.
     */
    public static long hashString64(String str) {
        long h = 1125899906842597L;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            h = (h << 5) - h + str.charAt(i);
        }

        return h;
    }

    public static boolean containsObject(Object[] array, Object objectToSearch) {
        // Compares with objectToSearch.equals, so null entries in the array just fail the
        // comparison; a null or empty array or a null target gives false.
        if (UtilsCommon.isEmptyArray(array) || objectToSearch == null) {
            return false;
        }

        for (Object object : array) {
            if (objectToSearch.equals(object)) {
                return true;
            }
        }

        return false;
    }

    public static boolean containsInt(int[] array, int objectToSearch) {
        for (int i : array) {
            if (i == objectToSearch) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsIgnoreCase(String[] array, String string) {
        if (UtilsCommon.isEmptyArray(array) || string == null) {
            return false;
        }

        for (String object : array) {
            // equalsIgnoreCase returns false for null entries, so they never match.
            if (string.equalsIgnoreCase(object)) {
                return true;
            }
        }

        return false;
    }

    public static float getValidScaleOrOne(float scale) {
        return clampScaleOr(scale, 1f);
    }

    public static float clampScaleOr(float scale, float fallbackValue) {
        // Accepts only the open range 0.01 to 100; the bounds themselves, negatives and NaN, whose
        // comparisons are all false, get the fallback.
        if (scale > 0.01f && scale < 100) {
            return scale;
        }

        return fallbackValue;
    }

    public static boolean isBitSet(int flags, int bitIndex) {
        // Shifts the wanted bit down to position 0 and masks it; e.g. flags 0b0101 with bitIndex 2
        // gives 1, so true.
        return UtilsCommon.intToBoolean((flags >> bitIndex) & 1)
                ;
    }

    public static boolean isInRange(int value, int min, int max) {
        // Both bounds are inclusive, so 5 lies in the range 5..5.
        return value >= min && value <= max;
    }

    /**
     * @return NULL if there was an error while converting {@link Uri} to md5 string
     */
    @Nullable
    public static String uriToMd5(@NonNull Context context, Uri uri2) {
        // Hashes the URI's string form, not the content it points to; an error gives null, as does
        // an empty string.
        String md5 = null;
        String uriString = uri2.toString();
        try {
            md5 = md5Hash(uriString);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return md5;
    }

    public static boolean isHighEndDevice(@NonNull Context context) {
        // All three must hold: a recent API level per UtilsCommon, at least four processors and a
        // memory class of 192 or more.
        return UtilsCommon.isRecentApiLevel()
                && Runtime.getRuntime().availableProcessors() > 3
                && UtilsCommon.getMemoryClass(context) >= 192
                ;
    }

    @NonNull
    public static String forceSchemeByPreference(@NonNull Context context, String urlString) {
        Uri uri = Uri.parse(urlString);

        // https when the httpsCheckBox preference is on, http otherwise; the URI is rebuilt only
        // when its scheme differs ignoring case, so "HTTPS" with https on is left as written.
        String scheme = EasterEggDialogFragment.httpsCheckBox.getValue(context)
                ? "https"
                : "http";

        if (!scheme.equalsIgnoreCase(uri.getScheme())) {
            uri = uri.buildUpon()
                    .scheme(scheme)
                    .build();
        }
        return uri.toString();
    }

    /**
     * @return max image size in pixels depending on device, screen size and memory class
     */
    public static int computeMaxImageSize(@NonNull Context context) {
        // High-end devices get 1920 and a memory class of 96 or more gets 1820, both without a
        // screen limit. Below that, memory picks 640, 800 or 1200, the longer screen side picks
        // 640, 800 or 1200, and the smaller wins; e.g. memory class 64 on a 1280-pixel screen
        // gives min(800, 1200) = 800, memory class 80 on a 720-pixel screen gives min(1200, 800) =
        // 800.
        if (isHighEndDevice(context)) {
            return 1920;
        }

        int wantedSize;

        int memoryClass = UtilsCommon.getMemoryClass(context);
        if (memoryClass >= 96) {
            return 1820;
        } else if (memoryClass <= 32) {
            wantedSize = 640;
        } else if (memoryClass <= 64) {
            wantedSize = 800;
        } else {
            wantedSize = 1200;
        }

        Point size = UtilsCommon.getDisplaySize(context);
        int maxScreenSize = Math.max(size.x, size.y);
        int screenLimit;
        if (maxScreenSize <= 800) {
            screenLimit = maxScreenSize > 640
                    ? 800
                    : 640;
        } else {
            screenLimit = 1200;
        }

        return Math.min(wantedSize, screenLimit);
    }

    public static CompatCursor createCompatCursor(@NonNull ContentResolver resolver, @NonNull Uri uri) {
        // Wraps an empty MatrixCursor holding only the _ID column, together with the resolver and
        // URI, in a CompatCursor.
        return new CompatCursor(new MatrixCursor(new String[]{BaseColumns._ID}, 0), resolver, uri);
    }

    public static Cursor queryWithLimit(@NonNull ContentResolver resolver,
                                        @NonNull Uri uri,
                                        @NonNull String[] projections,
                                        @Nullable String selection, // could be NULL
                                        @Nullable String[] args, // could be NULL
                                        @Nullable String sort, // could be NULL
                                        @Nullable Integer limit) {
        // With query-args support the limit is a separate QUERY_ARG_LIMIT entry, and a null
        // selection, args or sort goes into the bundle as null.
        if (UtilsCommon.supportsQueryArgs()) {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sort);
            if (limit != null) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            }

            return resolver.query(
                    uri,
                    projections,
                    queryArgs,
                    null // CancellationSignal
            );
        } else {
            // Without query args there is no limit parameter, so the limit rides on the sort order
            // string: "date DESC" with 50 becomes "date DESC LIMIT 50", no sort with 50 becomes
            // "LIMIT 50", and an empty sort with no limit becomes null.
            final boolean hasSort = !TextUtils.isEmpty(sort);
            if (hasSort || limit != null) {
                if (hasSort && limit != null) {
                    sort = sort + " LIMIT " + limit;
                } else if (limit != null) {
                    sort = "LIMIT " + limit;
                }
            } else {
                sort = null;
            }

            return resolver.query(
                    uri,
                    projections,
                    selection,
                    args, // selectionArgs
                    sort
            );
        }
    }

    /**
     * Forces "http" scheme unless https is enabled in preferences,
     * optionally prefixes the host with the testing subdomain.
     */
    @Nullable
    public static Uri rewriteUriForEnvironment(@NonNull Context context, Uri uri, boolean injectTesting) {
        if (isEmptyUri(uri)) {
            return uri;
        }

        // Only http is ever forced; with https enabled the original scheme is kept, unlike
        // forceSchemeByPreference, which also forces https.
        final Uri.Builder builder = uri.buildUpon();

        if (!EasterEggDialogFragment.httpsCheckBox.getValue(context)) {
            builder.scheme("http");
        }

        if (injectTesting) {
            // The authority includes any user info and port, so "a.b:8080" becomes
            // "testing.a.b:8080"; an authority already starting with "testing." is left alone, so
            // repeated calls do not stack prefixes.
            String host = uri.getAuthority();
            if (host != null) {
                String testingSubdomain = "testing.";
                if (!host.startsWith(testingSubdomain)) {
                    builder.authority(testingSubdomain + host);
                }
            }
        }

        return builder.build();
    }

    /**
     * @return null if the string is empty, otherwise its md5 hex string
     */
    @Nullable
    public static String md5Hash(String string) throws IOException, NoSuchAlgorithmException {
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        // getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII text hashes
        // by its UTF-8 bytes.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(string.getBytes());
        try {
            return computeMd5(inputStream);
        } finally {
            UtilsCommon.closeQuietly(inputStream);
        }
    }

    /**
     * @return md5 of the stream content as 32 lowercase hex digits
     */
    public static String computeMd5(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
        // Reads the stream in 8 KB chunks until read reports no more data; the stream is not
        // closed here, that stays with the caller.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        while (true) {
            int read = inputStream.read(buffer);
            if (read <= 0) {
                break;
            }
            digest.update(buffer, 0, read);
        }
        byte[] hash = digest.digest();
        // BigInteger drops leading zero digits, so the hex is left-padded with zeros to 32; a
        // 30-digit result gains two leading 0s.
        String hex = new BigInteger(1, hash).toString(16);
        return String.format(Locale.US, "%32s", hex).replace(' ', '0');
    }

    /**
     * @param etag
     * @return NULL or "etag" if {@param etag} is in format 'W/"etag"'
     */
    @Nullable
    public static String stripWeakEtag(@Nullable String etag) {
        // Empty input gives null. A weak tag W/"x" loses its W/" prefix and closing quote;
        // lastIndex must exceed 3, so W/"" and W/" both give null. Anything else, quoted strong
        // tags included, is returned unchanged.
        if (TextUtils.isEmpty(etag)) {
            return null;
        } else if (etag.startsWith("W/\"") && etag.endsWith("\"")) {
            int lastIndex = etag.length() - 1;
            boolean isCorrect = 3 != lastIndex
                    && !(lastIndex < 3)
                    ;

            if (!isCorrect) {
                return null;
            }

            // extract etag from w/'etag' format
            return etag.substring(3, lastIndex);
        }

        // it's strong etag already
        return etag;
    }

    public static int getPendingIntentFlag() {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent;
        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        return PendingIntent.FLAG_UPDATE_CURRENT | getImmutablePendingFlag();
    }

    public static int getImmutablePendingFlag() {
        return UtilsCommon.isMarshmallowOrLater()
                ? PendingIntent.FLAG_IMMUTABLE
                : 0;
    }

    /**
     * If evaluateJavascript throws, the failure is reported and the script runs through a
     * javascript: URL load instead, which hands no result to resultCallback.
     */
    public static void evaluateJavascript(@NonNull WebView webView, String script,
                                          @Nullable ValueCallback<String> resultCallback)
            throws Throwable {
        try {
            webView.evaluateJavascript(script, resultCallback);
            return;
        } catch (Throwable outer) {
            outer.printStackTrace();
            AnalyticsUtils.reportException(outer, webView.getContext());
        }

        webView.loadUrl("javascript:" + script);
    }

    public static WebSettings configureWebSettings(WebSettings settings) {
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        return settings;
    }

    /**
     * Restricts the intent to the given package if that package can handle it.
     */
    public static boolean setPackageIfAvailable(Context context, Intent intent, String packageName) {
        // Only MATCH_DEFAULT_ONLY handlers count; the intent is changed only when packageName
        // matches one of them, and otherwise stays as it was with false returned.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (UtilsCommon.isEmptyCollection(resolveInfoList)) {
            return false;
        }

        for (ResolveInfo info : resolveInfoList) {
            if (packageName.equals(info.activityInfo.applicationInfo.packageName)) {
                intent.setPackage(packageName);
                return true;
            }
        }

        return false;
    }

    public static Uri getFileUri(@NonNull Context context, File file) {
        // The authority must match the FileProvider declared in the manifest and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.velvador.photostudiopro.fileprovider", file);
    }

    public static void showErrorSnackbar(@NonNull ToolbarActivity activity, @StringRes int stringRes) {
        // Without a coordinator layout to host a snackbar, an error toast is shown instead.
        CoordinatorLayout coordinatorLayout = activity.getCoordinatorLayout();
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, stringRes, Snackbar.LENGTH_LONG).show();
        } else {
            showToast(activity, stringRes, ToastType.ERROR);
        }
    }

    public static void showMessageSnackbar(@NonNull ToolbarActivity activity, @StringRes int stringRes) {
        // Short snackbar, or a message toast when the activity has no coordinator layout.
        CoordinatorLayout coordinatorLayout = activity.getCoordinatorLayout();
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, stringRes, Snackbar.LENGTH_SHORT).show();
        } else {
            showToast(activity, stringRes, ToastType.MESSAGE);
        }
    }

    public static void focusAndShowKeyboard(Activity activity, EditText et) {
        // Focus comes first because the input method attaches to the focused view; SHOW_IMPLICIT
        // marks the request as not made explicitly by the user.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Activity activity, EditText et) {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the field's window token, so it only works while the field is attached;
            // HIDE_NOT_ALWAYS keeps a keyboard the user opened explicitly.
            imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Writes -1 for null, or 1 followed by the object's own fields; no class name is written, so
     * the reader must know the concrete type, call readIsNull first and read the fields only when
     * it returns false.
     */
    public static void writeNullableParcelable(Parcel dest, Parcelable parcel, int flags) {
        if (parcel == null) {
            dest.writeInt(-1);
            return;
        }

        dest.writeInt(1);
        parcel.writeToParcel(dest, flags);
    }

    public static boolean readIsNull(Parcel in) {
        return in.readInt() == -1;
    }

    /**
     * readParcelableArray gives a Parcelable array; Arrays.copyOf re-creates it as the requested
     * array type and throws ArrayStoreException for an element of another type. Null stays null.
     */
    public static <T> T[] readParcelableArrayTyped(Parcel in, ClassLoader loader, Class<? extends T[]> clazz) {
        Parcelable[] objects = in.readParcelableArray(loader);
        return objects == null ? null : Arrays.copyOf(objects, objects.length, clazz);
    }

    public static <T> T[] getParcelableArrayFromBundle(Bundle bundle, String key, Class<? extends T[]> clazz) {
        // Same conversion as readParcelableArrayTyped, for an array stored in a Bundle under key.
        Parcelable[] objects = bundle.getParcelableArray(key);
        return objects == null ? null : Arrays.copyOf(objects, objects.length, clazz);
    }

    public static boolean isPackageEnabled(String packageName, Context context) {
        // Double-checked lazy creation; the volatile field lets the second check see a map built
        // by another thread.
        if (packageEnabledCache == null) {
            synchronized (Utils.class) {
                if (packageEnabledCache == null) {
                    packageEnabledCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
                }
            }
        }

        // Both true and false are cached per package name, false also for a package that is not
        // installed, so later calls skip the PackageManager lookup.
        Boolean result = packageEnabledCache.get(packageName);
        if (result != null) {
            return result;
        }

        boolean enabled = false;
        try {
            enabled = context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (Throwable ignored) {

        }

        packageEnabledCache.put(packageName, enabled);
        return enabled;
    }

    @UiThread
    public static void showDialogFragment(FragmentManager manager, DialogFragment fragment, String tag) {
        // commit runs asynchronously and throws once the manager's state has been saved, so this
        // must be called before the host saves instance state.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(fragment, tag);
        transaction.commit();
    }

    public static boolean isActivityUnavailable(@Nullable BaseActivity activity) {
        return activity == null
                || activity.isDead()
                ;
    }

    public static boolean isFragmentUnavailable(@Nullable ToolbarFragment fragment) {
        return fragment == null
                || isFragmentDetached(fragment)
                ;
    }

    public static boolean isActivityOrFragmentUnavailable(@Nullable ActivityOrFragment instance) {
        return instance == null
                || instance.isDead()
                ;
    }

    public static boolean shouldHoldPortrait(Context context) {
        if (context.getResources().getBoolean(R.bool.holdPortraitOrientation)) {
            return true;
        }
        return false;
    }

    public static Intent grantReadUriPermissions(@NonNull Context context,
                                                 Intent intent, Uri uri) {
        try {
            // Beside the flag on the intent, read access to uri is granted explicitly to every
            // package that resolves the intent; any failure is printed and the intent is still
            // returned.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PackageManager resMan = context.getPackageManager();
            List<ResolveInfo> resInfoList =
                    resMan.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return intent;
    }

    public static boolean isNotRestrictedContext(Context context) {
        return !UtilsCommon.isRestrictedContext(context);
    }

    @Nullable
    public static Uri parseUriOrNull(String uriString) {
        // Null and empty strings both give null; anything else is parsed by Uri.parse, which does
        // not validate.
        return TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
    }

    public static Uri buildContentUri(String packageRelatedUri) {
        // Prefixes the given relative path with the app's content authority.
        return Uri.parse("content://com.velvador.photostudiopro/" + packageRelatedUri);
    }

    @NonNull
    public static String rewriteUrlString(@NonNull Context context, String uri,
                                                     boolean isTestingServer) {
        // Empty input is returned unchanged; otherwise the URL goes through
        // rewriteUriForEnvironment, and the input is kept if that returns null.
        if (TextUtils.isEmpty(uri)) {
            return uri;
        }

        Uri uri2 = Utils.rewriteUriForEnvironment(context, Uri.parse(uri), isTestingServer);
        return uri2 != null ? uri2.toString() : uri;
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // Children are deleted first so a directory is empty when its own delete runs; listFiles
        // returns null on an I/O error, and then only this directory's delete is tried.
        if (fileOrDirectory.isDirectory()) {
            final File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    public static void setItemDescription(RecyclerView.ViewHolder holder, int position) {
        // e.g. position 3 gives "list_item_3".
        holder.itemView.setContentDescription("list_item_" + Integer.toString(position));
    }

    public static boolean hasActivityHandler(Context context, Intent intent) {
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !UtilsCommon.isEmptyCollection(resolveInfoList);
    }

    public static Fragment findViewPagerFragment(FragmentManager manager, View view, long id) {
        // Builds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
        // pager's view id and the item id, so view and id must be the ones the adapter used.
        return manager.findFragmentByTag("android:switcher:" + view.getId() + ":" + id);
    }

    public static String getStringWithAppName(Resources resources, int stringId) {
        // The string resource must take the app name as its first format argument.
        return resources.getString(stringId, resources.getString(R.string.app_name));
    }

    public static String getCurrentProcessName(final Context context) {
        try {
            // From API 28 the name comes straight from Application.getProcessName; earlier, the
            // running processes are searched for this process's pid. An error or no match gives
            // null.
            if (UtilsCommon.isPieOrLater()) {
                return Application.getProcessName();
            }

            int myPid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
                if (runningApps != null) {
                    for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningApps) {
                        if (runningAppProcessInfo.pid == myPid) {
                            return runningAppProcessInfo.processName;
                        }
                    }
                }
            }
        } catch (Throwable anyError) {
            anyError.printStackTrace();
            AnalyticsUtils.reportException(anyError, context);
        }
        return null;
    }

    public static void copyLinkToClipboard(Context context, String link) {
        ContentResolver cr = context.getContentResolver();

        Uri uriParsed = parseUriOrNull(link);
        ClipData clipData1 = ClipData.newUri(cr, "link_uri", uriParsed);
        ClipData clipData2 = ClipData.newPlainText("link", link);

        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clipData1);
                clipboard.setPrimaryClip(clipData2);

                // The confirmation toast is shown only when a clipboard service exists.
                showToast(context, R.string.mixes_link_copied, ToastType.TIP);
            }
        } catch (Throwable copyError) {
            copyError.printStackTrace();
        }
    }

    public static String uriToString(Uri url) {
        return url == null ? null : url.toString();
    }

    public static boolean isOnMainThread() {
        // Looper.isCurrentThread exists from API 23; older versions compare the current thread
        // with the main looper's thread.
        return UtilsCommon.isMarshmallowOrLater()
                ? Looper.getMainLooper().isCurrentThread()
                : Thread.currentThread() == Looper.getMainLooper().getThread()
                ;
    }

    @UiThread
    public static void showToastText(@NonNull Context context, String message, ToastType type) {
        // Uses the application context so the toast does not hold on to an activity.
        ToastUtils.makeToast(context.getApplicationContext(), message, type).show();
    }

    @UiThread
    public static void copyToClipboard(@NonNull Context context, String label, String message) {
        final Context appContext = context.getApplicationContext();

        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, message);
            clipboard.setPrimaryClip(clip);

            // On success the message is replaced by a confirmation naming the label; on any
            // failure, a missing clipboard service included, the exception's message is shown as
            // an error toast instead.
            message = label + " has been copied to clipboard";
            showToastText(appContext, message, ToastType.TIP);
        } catch (Throwable anyError) {
            anyError.printStackTrace();

            message = anyError.getLocalizedMessage();
            showToastText(appContext, message, ToastType.ERROR);
        }
    }

    @UiThread
    public static void showToast(@NonNull Context context, @StringRes int stringRes, ToastType type) {
        showToastText(context, context.getString(stringRes), type);
    }

    public static ToastCompat makeToast(@NonNull ToolbarActivity activity, @StringRes int stringRes, ToastType type) {
        // Returns the toast unshown; the caller decides when to call show.
        return ToastUtils.makeToast(activity, activity.getString(stringRes), type);
    }

    public static boolean isValidArrayIndex(Object[] array, int index) {
        // Negative indexes are rejected before the array is touched, and a null array is invalid
        // for every index.
        if (index < 0) {
            return false;
        }

        return array != null && index < array.length;
    }

    public static boolean isValidListIndex(List list, int index) {
        if (index < 0) {
            return false;
        }

        return list != null && index < list.size();
    }

    public static Unregistrar registerKeyboardListener(Activity activity, KeyboardVisibilityEventListener listener) {
        try {
            // The returned Unregistrar stops the listener; a failed registration is printed and
            // gives null, so callers must check for it.
            return KeyboardVisibilityEvent.INSTANCE.registerEventListener(activity, listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface CloudMessagingTokenCallbackInner {}

    public interface CloudMessagingTokenCallback {}

    // ---------- further helpers the callers use ----------

    /** Transition options for a screen opened from view, or null when view is in no activity. */
    @Nullable
    public static Bundle createTransitionBundle(@Nullable View view) {
        Context context = view == null ? null : view.getContext();
        // Views inflated with a themed context hold a ContextWrapper, so the chain is unwrapped
        // until an Activity or a non-wrapper context is reached; a null view or no activity gives
        // null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? makeSceneTransitionOptions((Activity) context, view) : null;
    }

    /** Plain options for starting an activity, with the shared element when one is given. */
    @Nullable
    public static Bundle createActivityOptions(Context context, @Nullable View sharedElement) {
        // Scene transition options need both a shared view and an Activity context; otherwise a
        // basic options bundle is returned.
        if (sharedElement != null && context instanceof Activity) {
            return makeSceneTransitionOptions((Activity) context, sharedElement);
        }
        return ActivityOptionsCompat.makeBasic().toBundle();
    }

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    /** Narrow portrait grids (fewer than 3 columns); computed by the first caller that needs it. */
    public static Boolean sPortGridNarrow;

    /** A screen narrower than 360dp. */
    public static boolean isNarrowScreen(@NonNull Context context) {
        // screenWidthDp follows the current orientation, so the same device can count as narrow in
        // portrait only.
        return context.getResources().getConfiguration().screenWidthDp < 360;
    }

    /** Where a photo came from, for analytics: web, gallery, camera or file. */
    @Nullable
    public static String getUriSource(@NonNull Context context, @Nullable Uri uri) {
        // Decides by scheme: http or https give "web"; a content URI whose authority equals the
        // app's package name counts as "camera", any other content URI as "gallery"; file gives
        // "file", and any other scheme is returned as is, null included.
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) return "web";
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return context.getPackageName().equals(uri.getAuthority()) ? "camera" : "gallery";
        }
        return ContentResolver.SCHEME_FILE.equals(scheme) ? "file" : scheme;
    }
}
