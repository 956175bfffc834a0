package com.velvador.photostudio.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter.FxDocItemHolder;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudiopro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the job tests share: photos put into the media store, opening screens, waiting on the app, a screenshot. */
public final class PhotoJobs {
    private PhotoJobs() {
    }

    /** The media store stand-in, and the user's leave to read and write it. */
    public static void installMediaStore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Robolectric's native graphics look up the NIO buffer classes once, and abort the VM
        // when a background decode (a gallery thumbnail, a template's preview) is the first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    /** A w x h PNG of four coloured quadrants (top left, top right, bottom left, bottom right). */
    public static Uri putPhoto(Context context, String name, int w, int h, int tl, int tr, int bl, int br) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colors = {tl, tr, bl, br};
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, paint);
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /** An installed app whose activity takes ACTION_SEND of the given type: a share target. */
    public static ComponentName installSendTarget(Context context, String pkg, String activity, String type) {
        ComponentName target = new ComponentName(pkg, activity);
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(target, filter);
        return target;
    }

    /** Draws the activity's window into target/screens/NAME.png, for a person to look at. */
    public static void screenshot(Activity activity, String name) {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    public static void screenshot(View root, String name) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on with the time, until the condition holds: for the
     * app's background work and its timed steps.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            sleep();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Runs the main looper, its clock standing still, until the condition holds: the app's
     * callbacks land while the screens' timers stay where the test left them.
     */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the intent names, created and resumed as Android would start it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The gallery page, the pager's first, opened by its tab. */
    public static PhotoChooserImageFragment gallery(PhotoChooserPagerFragment pager) {
        pager.getTabLayout().getTabAt(0).view.performClick();
        idleUntil("the gallery page", () -> pager.getPageAdapter().getFragment(0) instanceof PhotoChooserImageFragment);
        return (PhotoChooserImageFragment) pager.getPageAdapter().getFragment(0);
    }

    /** The next screen that the activity starts, waiting for the app's background work. */
    public static Intent startedBy(Activity activity) {
        Intent[] started = new Intent[1];
        idleUntil("the next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The main screen's template cell at this index, once it holds the stand-in's preview (loaded, so enabled). */
    public static FxDocItemHolder templateCell(Activity main, String baseUrl, int index) {
        FxDocItemHolder[] cell = new FxDocItemHolder[1];
        await("a loaded template cell from the stand-in's config", () -> (cell[0] = findCell(main.getWindow().getDecorView(), index)) != null
                && cell[0].isEnabled() && cell[0].resultUri.toString().startsWith(baseUrl));
        return cell[0];
    }

    private static FxDocItemHolder findCell(View view, int index) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getChildCount() > index) {
            RecyclerView.ViewHolder holder = ((RecyclerView) view).getChildViewHolder(((RecyclerView) view).getChildAt(index));
            if (holder instanceof FxDocItemHolder) return (FxDocItemHolder) holder;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                FxDocItemHolder cell = findCell(((ViewGroup) view).getChildAt(i), index);
                if (cell != null) return cell;
            }
        }
        return null;
    }

    /** The item views of the given kind that the list shows. */
    public static List<View> items(RecyclerView list, GroupRecyclerViewAdapter adapter, Class<?> kind) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int position = list.getChildViewHolder(child).getBindingAdapterPosition();
            GroupRecyclerViewAdapter.PositionInfo info = position < 0 ? null : adapter.findPositionInfo(position);
            if (info != null && kind.isInstance(info.adapter)) views.add(child);
        }
        return views;
    }

    /** A template of the stand-in's config, by id and legacy id. */
    public static TemplateModel template(long id, String legacyId, int version) {
        return new TemplateModel(id, "{\"en\":\"" + legacyId + "\"}", false, 1, null, false, false, null, legacyId,
                ProcessingModel.ApiType.DEFAULT.getId(), 0, false, null, version, null, null, 1f, null, 1f,
                null, null, 1f, null, false, null, null);
    }

    /** The crop screen's intent for the photo and template, as the chooser's startCropActivity builds it. */
    public static Intent cropIntent(Context context, TemplateModel template, Uri photo) {
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(photo, null, null, null), new CropNRotateBase())};
        return CropNRotateActivity.newIntent(context, BaseEvent.nextRandom(), template, 1, models);
    }

    /**
     * Opens the crop screen from its intent, taps the given controls, and starts processing as its
     * licensed answer does (the licence stand-in refuses), then opens the result screen from the
     * crop screen's own intent. The one way the tests take a photo to a result.
     */
    public static Activity openResult(Intent cropIntent, int... cropControls) {
        CropNRotateActivity crop = open(cropIntent);
        CropNRotateFragment fragment = (CropNRotateFragment) crop.getSupportFragmentManager()
                .findFragmentByTag(CropNRotateFragment.logTag);
        idleUntil("the photo in the crop view", () -> fragment.cropView.isReady());
        for (int control : cropControls) {
            crop.findViewById(control).performClick();
        }
        CropNRotateFragment.startCropProcessing(fragment);

        Intent resultIntent = shadowOf(crop).getNextStartedActivity();
        assertTrue("no result screen", resultIntent != null);
        return open(resultIntent);
    }

    /** As openResult, then waits until the result screen shows the expected colour at its centre. */
    public static Activity processToResult(Intent cropIntent, int expected) {
        Activity result = openResult(cropIntent);
        idleUntil("the expected colour on the result screen", () -> {
            View collage = result.findViewById(R.id.collageView);
            return collage != null && collage.getWidth() > 0 && near(expected, centre(collage));
        });
        return result;
    }

    /** A request for the URL, as a web view hands it to its client. */
    public static WebResourceRequest webRequest(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** True when the colour is within 48 of the expected one in each channel. */
    public static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 48
                && Math.abs(Color.green(expected) - Color.green(actual)) < 48
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 48;
    }
}
