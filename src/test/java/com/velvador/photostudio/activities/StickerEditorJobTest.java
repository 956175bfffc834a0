package com.velvador.photostudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.StickerJobs;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.TextStickerDrawable;
import com.velvador.stickers.editor.Popups;
import com.velvador.stickers.editor.TextEditPanel;
import com.velvador.stickers.fragments.EditTextDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker editor on the result screen: two text stickers added through the add button's
 * "add text" action, the first one dragged by touch, then the download action hands the collage to
 * the share screen, which draws the stickers where they were left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerEditorJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void twoTextStickersAddedOneMovedAndRendered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // White photo: the stand-in inverts it to black, behind the white text.
        File photo = StickerJobs.photo(new File(context.getCacheDir(), "sticker_editor.png"), Color.WHITE);
        ResultActivity result = (ResultActivity) PhotoJobs.openResult(PhotoJobs.cropIntent(context,
                PhotoJobs.template(102, "stub_negative", 1), Uri.fromFile(photo)));
        PhotoJobs.idleUntil("the result with its download item", () -> {
            View collage = result.findViewById(R.id.collageView);
            return collage != null && collage.getWidth() > 0 && result.getToolbarMenu().findItem(R.id.download) != null
                    && result.getToolbarMenu().findItem(R.id.download).isVisible();
        });
        ResultFragment fragment = (ResultFragment) result.getSupportFragmentManager().findFragmentByTag(ResultFragment.logTag);
        CollageView editor = fragment.collageView;

        // First sticker: add, "add text"; then drag it by 30% of the image down and right.
        TextStickerDrawable first = addText(result, fragment);
        RectF before = new RectF(first.getRect());
        Matrix toView = editor.getDrawMatrix(false);
        float[] from = {before.centerX(), before.centerY()};
        toView.mapPoints(from);
        float[] by = {0.3f, 0.3f};
        toView.mapVectors(by);
        touch(editor, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= 4; i++) {
            touch(editor, MotionEvent.ACTION_MOVE, from[0] + by[0] * i / 4, from[1] + by[1] * i / 4);
        }
        touch(editor, MotionEvent.ACTION_UP, from[0] + by[0], from[1] + by[1]);
        assertEquals(before.left + 0.3f, first.getRect().left, 0.01f);
        assertEquals(before.top + 0.3f, first.getRect().top, 0.01f);
        // A tap on the image off the sticker ends its editing, so the add button adds again.
        touch(editor, MotionEvent.ACTION_DOWN, from[0] - by[0], from[1] - by[1]);
        touch(editor, MotionEvent.ACTION_UP, from[0] - by[0], from[1] - by[1]);
        TextStickerDrawable second = addText(result, fragment);
        assertEquals(2, editor.getStickersCount());
        // A tap on the new text opens its dialog: a blank text is not applied, two words are.
        float[] mid = {second.getRect().centerX(), second.getRect().centerY()};
        toView.mapPoints(mid);
        touch(editor, MotionEvent.ACTION_DOWN, mid[0], mid[1]);
        touch(editor, MotionEvent.ACTION_UP, mid[0], mid[1]);
        EditTextDialogFragment dialog = (EditTextDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(TextEditPanel.EDIT_TEXT_TAG);
        dialog.editText.setText("");
        dialog.getView().findViewById(android.R.id.closeButton).performClick();
        assertTrue(dialog.isAdded());
        dialog.editText.setText("Two words");
        dialog.getView().findViewById(android.R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isAdded() && "Two words".equals(second.getText()));
        PhotoJobs.screenshot(result, "sticker_editor");

        // Render: the download action hands the collage to the share screen, which draws it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(result.getToolbarMenu().performIdentifierAction(R.id.download, 0));
        Intent shareIntent = shadowOf(result).getNextStartedActivity();
        assertNotNull(shareIntent);
        Activity share = PhotoJobs.open(shareIntent);
        CollageView shown = share.findViewById(R.id.collageView);
        PhotoJobs.idleUntil("both stickers on the share screen", () -> shown.getWidth() > 0 && shown.getDrawable() != null
                && shown.getStickersCount() == 2);
        PhotoJobs.screenshot(share, "sticker_editor_share");
        List<RectF> shownRects = new ArrayList<>();
        for (StickerDrawable sticker : shown.getStickers()) shownRects.add(sticker.getRect());
        assertTrue(shownRects.contains(first.getRect()) && shownRects.contains(second.getRect()));
        assertTrue(shown.getStickers().stream().anyMatch(s -> "Two words".equals(((TextStickerDrawable) s).getText())));
        Bitmap out = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(out));
        Matrix toShown = shown.getDrawMatrix(false);
        RectF image = view(toShown, new RectF(0, 0, 1, 1));
        RectF moved = view(toShown, first.getRect());
        RectF centred = view(toShown, second.getRect());
        assertNotEquals("text drawn where the sticker was moved", 0, whitePixels(out, image, moved, centred));
        assertNotEquals("text drawn where the second sticker was added", 0, whitePixels(out, image, centred, moved));
    }

    /** The add button, then its "add text" action, as a user taps them. */
    private static TextStickerDrawable addText(ResultActivity result, ResultFragment fragment) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int count = fragment.collageView.getStickersCount();
        result.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Popups popups = fragment.plusEditor.popups;
        if (!popups.singleActionMode) {
            int i = 0;
            while (!result.getString(R.string.add_text).equals(popups.addActionsLabels[i].getText().toString())) i++;
            popups.addActions[i].performClick();
        }
        PhotoJobs.idleUntil("a new text sticker", () -> fragment.collageView.getStickersCount() == count + 1);
        return (TextStickerDrawable) fragment.collageView.getFocusedSticker();
    }

    private static RectF view(Matrix toView, RectF relative) {
        RectF frame = new RectF(relative);
        toView.mapRect(frame);
        return frame;
    }

    /** White pixels on the (black) image inside the frame and outside the other one. */
    private static int whitePixels(Bitmap out, RectF image, RectF frame, RectF other) {
        int n = 0;
        for (int y = (int) Math.max(image.top, frame.top); y < Math.min(image.bottom, frame.bottom); y++) {
            for (int x = (int) Math.max(image.left, frame.left); x < Math.min(image.right, frame.right); x++) {
                if (!other.contains(x, y) && PhotoJobs.near(Color.WHITE, out.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
