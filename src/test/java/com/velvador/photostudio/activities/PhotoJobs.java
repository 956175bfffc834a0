package com.velvador.photostudio.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter.FxDocItemHolder;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudiopro.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the photo job tests share: photos put into the media store, and waiting on the app. */
public final class PhotoJobs {
    private PhotoJobs() {
    }

    public static void installMediaStore() {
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
    public static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper, its clock going on with the time, until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The gallery page, the pager's first, opened by its tab. */
    public static PhotoChooserImageFragment gallery(PhotoChooserPagerFragment pager) throws InterruptedException {
        pager.getTabLayout().getTabAt(0).view.performClick();
        idleUntil("the gallery page", () -> pager.getPageAdapter().getFragment(0) instanceof PhotoChooserImageFragment);
        return (PhotoChooserImageFragment) pager.getPageAdapter().getFragment(0);
    }

    /** The next screen that the activity starts, waiting for the app's background work. */
    public static Intent startedBy(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        idleUntil("the next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The main screen's template cell at this index, once it holds the stand-in's preview (loaded, so enabled). */
    public static FxDocItemHolder templateCell(Activity main, String baseUrl, int index) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FxDocItemHolder cell = findCell(main.getWindow().getDecorView(), index);
            if (cell != null && cell.isEnabled() && cell.resultUri.toString().startsWith(baseUrl)) {
                return cell;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no loaded template cell from the stand-in's config");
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

    /**
     * Opens the crop screen from its intent, taps the given controls, and starts processing as its
     * licensed answer does (the licence stand-in refuses), then opens the result screen from the
     * crop screen's own intent.
     */
    public static Activity openResult(Intent cropIntent, int... cropControls) throws Exception {
        CropNRotateActivity crop = Robolectric.buildActivity(CropNRotateActivity.class, cropIntent).setup().get();
        CropNRotateFragment fragment = (CropNRotateFragment) crop.getSupportFragmentManager()
                .findFragmentByTag(CropNRotateFragment.logTag);
        idleUntil("the photo in the crop view", () -> fragment.cropView.c());
        for (int control : cropControls) {
            crop.findViewById(control).performClick();
        }
        CropNRotateFragment.startCropProcessing(fragment);

        Intent resultIntent = shadowOf(crop).getNextStartedActivity();
        assertTrue("no result screen", resultIntent != null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> resultClass = (Class<? extends Activity>) Class.forName(resultIntent.getComponent().getClassName());
        return Robolectric.buildActivity(resultClass, resultIntent).setup().get();
    }

    /** As openResult, then waits until the result screen shows the expected colour at its centre. */
    public static Activity processToResult(Intent cropIntent, int expected) throws Exception {
        Activity result = openResult(cropIntent);
        idleUntil("the expected colour on the result screen", () -> {
            View collage = result.findViewById(R.id.collageView);
            return collage != null && collage.getWidth() > 0 && near(expected, centre(collage));
        });
        return result;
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
