package com.velvador.photostudio.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;
import android.graphics.RectF;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import com.velvador.photostudio.db.ColumnIndex$RecentPublic;
import com.velvador.photostudio.diffutil.ListDiffUtil;
import com.velvador.photostudio.models.config.Preview;
import com.velvador.stickers.models.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Models a screen keeps across a restore, and the recent list that the diff updates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditModelsTest {

    @Test
    public void fixedPhotosAreKeptByIndex() {
        Fixed none = Fixed.create(Fixed.NONE_IDX);
        assertTrue(none.isNoneFixed());
        assertFalse(Fixed.isFixed(none, 0));
        assertFalse(Fixed.isFixed(null, 0));

        Fixed fixed = Fixed.create(0, 2);
        assertTrue(fixed.isFixed(0));
        assertFalse(fixed.isFixed(1));
        assertTrue(fixed.isFixed(2));
        assertFalse(fixed.isFixedAll(3));
        fixed.setFixed(1, true);
        assertTrue(fixed.isFixedAll(3));
        fixed.setFixed(0, false);
        assertFalse(Fixed.isFixed(fixed, 0));
    }

    @Test
    public void cropCountsAsUnchangedWithinAHalfPercent() {
        CropNRotateBase crop = new CropNRotateBase();
        assertTrue(crop.isEmpty());
        crop.cropRect = new RectF(0, 0, 1, 1);
        assertTrue(crop.isEmpty());
        crop.cropRect = new RectF(0.1f, 0.1f, 0.9f, 0.9f);
        crop.rotateDegrees = 90;
        crop.flip = CropNRotateBase.FLIP_HORIZONTAL;
        assertFalse(crop.isEmpty());

        CropNRotateBase back = new CropNRotateBase();
        back.cropRect = new RectF(0.104f, 0.1f, 0.9f, 0.9f);
        back.rotateDegrees = 90;
        back.flip = CropNRotateBase.FLIP_HORIZONTAL;
        assertEquals(crop, back);
        back.cropRect.left = 0.106f;
        assertNotEquals(crop, back);
        back.cropRect = null;
        assertNotEquals(crop, back);
        back.cropRect = new RectF(crop.cropRect);
        back.flip = CropNRotateBase.FLIP_NONE;
        assertNotEquals(crop, back);
    }

    @Test
    public void previewAspectComesFromItsSize() {
        Preview preview = new Preview();
        preview.size = new Preview.Size(1080, 1920);
        assertEquals(0.5625f, preview.getAspect(), 1e-6f);
        preview.size = null;
        assertEquals(1f, preview.getAspect(), 0f);
        assertEquals(1f, new Preview.Size(0, 5).getAspect(), 0f);
    }

    @Test
    public void recentRowsAreReadFromTheTableAndDiffedBySource() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "uri", "file", "email_notifications",
                "original_width", "original_height", "upload_width", "upload_height", "celebrity"});
        cursor.addRow(new Object[]{"content://a", "http://r/a", "/c/a", 1, 800, 600, null, 300, null});
        cursor.addRow(new Object[]{"content://b", "http://r/b", "/c/b", 0, null, null, 400, 300, "star"});
        ColumnIndex$RecentPublic column = new ColumnIndex$RecentPublic(cursor);
        List<RecentData> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(new RecentData(cursor, column));
        }
        RecentData a = rows.get(0);
        assertEquals("content://a", a.sourceUri);
        assertEquals("http://r/a", a.remoteUri);
        assertEquals("/c/a", a.cacheFile);
        assertTrue(a.isNotifiedByEmail);
        assertEquals(new Size(800, 600), a.originalSize);
        assertNull(a.uploadSize);
        assertNull(a.celebrity);
        RecentData b = rows.get(1);
        assertFalse(b.isNotifiedByEmail);
        assertNull(b.originalSize);
        assertEquals(new Size(400, 300), b.uploadSize);
        assertEquals("star", b.celebrity);

        RecentData bUploaded = new RecentData("/c/b", "http://r/b2", "content://b", false, null, null, 400, 300, "star");
        RecentData c = new RecentData("/c/c", null, "content://c", false, null, null, null, null, null);
        final List<String> ops = new ArrayList<>();
        DiffUtil.calculateDiff(new ListDiffUtil<>(rows, Arrays.asList(bUploaded, c))).dispatchUpdatesTo(new ListUpdateCallback() {
            @Override public void onInserted(int position, int count) { ops.add("insert " + position + "+" + count); }
            @Override public void onRemoved(int position, int count) { ops.add("remove " + position + "+" + count); }
            @Override public void onMoved(int fromPosition, int toPosition) { ops.add("move " + fromPosition + ">" + toPosition); }
            @Override public void onChanged(int position, int count, Object payload) { ops.add("change " + position + "+" + count); }
        });
        assertEquals(Arrays.asList("insert 2+1", "change 1+1", "remove 0+1"), ops);
    }
}
