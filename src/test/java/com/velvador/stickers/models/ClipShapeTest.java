package com.velvador.stickers.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Cell shapes of collages and neuro-portrait masks: SVG paths read into clips, hit tests, margins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipShapeTest {

    private static void assertRect(RectF expected, RectF actual) {
        assertEquals("left", expected.left, actual.left, 1e-3f);
        assertEquals("top", expected.top, actual.top, 1e-3f);
        assertEquals("right", expected.right, actual.right, 1e-3f);
        assertEquals("bottom", expected.bottom, actual.bottom, 1e-3f);
    }

    private static RectF bounds(Path path) {
        RectF r = new RectF();
        path.computeBounds(r, true);
        return r;
    }

    private static ClipParams params(int margin, int radius) {
        ClipParams p = new ClipParams();
        p.margin = margin;
        p.radius = radius;
        return p;
    }

    @Test
    public void maskPathIsScaledAndHitTestedAsItsPolygon() {
        // A mask as a neuro-portrait layout gives it: side 100, numbers after M repeat as lines.
        PathClip triangle = new PathClip("M0,0 100,0 0,100z", null, 1f / 100);
        assertRect(new RectF(0, 0, 1, 1), triangle.getBounds());
        assertTrue(triangle.contains(0.2f, 0.2f));
        assertFalse(triangle.contains(0.8f, 0.8f));
        assertFalse(triangle.contains(1.5f, 0.5f));
    }

    @Test
    public void relativeAndCurveCommandsDrawTheSameShapeAsAbsoluteOnes() {
        // Default scale: 250 path units make the whole collage.
        PathClip relative = new PathClip("m25,50 h200 v150 h-200 z", null);
        assertRect(new RectF(0.1f, 0.2f, 0.9f, 0.8f), relative.getBounds());
        assertTrue(relative.contains(0.8f, 0.7f));
        assertFalse(relative.contains(0.05f, 0.5f));

        PathClip round = new PathClip("M0,125 C0,0 250,0 250,125 S0,250 0,125z", null);
        assertTrue(round.contains(0.5f, 0.5f));
        assertTrue(round.contains(0.5f, 0.9f));
        assertFalse(round.contains(0.05f, 0.05f));
        assertFalse(round.contains(0.95f, 0.95f));
    }

    @Test
    public void arcBulgesToTheSideItsSweepFlagNames() {
        RectF up = bounds(new PathClip("M0,125 A125,125 0 0 1 250,125z", null).getOriginalPath());
        assertRect(new RectF(0, 0, 1, 0.5f), up);
        RectF down = bounds(new PathClip("M0,125 A125,125 0 0 0 250,125z", null).getOriginalPath());
        assertRect(new RectF(0, 0.5f, 1, 1), down);
        // Radii too small to reach the end point grow until they do.
        assertRect(up, bounds(new PathClip("M0,125 A10,10 0 0 1 250,125z", null).getOriginalPath()));
    }

    @Test
    public void rectCellDrawnAsPathCoversItsRect() {
        RectF cell = new RectF(0.1f, 0.2f, 0.6f, 0.7f);
        assertRect(cell, bounds(new RectClip(cell, true).getPath(new Matrix())));

        RectClip rounded = new RectClip(cell);
        rounded.setClipParams(params(0, 8));
        Matrix toPixels = new Matrix();
        toPixels.setScale(1000, 1000);
        assertRect(new RectF(100, 200, 600, 700), bounds(rounded.getPath(toPixels)));
    }

    @Test
    public void marginInsetsPathCellsLikeRectCells() {
        RectF expected = new RectF();
        RectClip.marginRect(new RectF(0, 0, 1, 1), params(1, 0), expected);
        assertRect(new RectF(0.076f, 0.076f, 0.924f, 0.924f), expected);

        PathClip square = new PathClip("M0,0 250,0 250,250 0,250z", null);
        assertRect(new RectF(0, 0, 1, 1), bounds(square.getPathWithMargin()));
        square.setClipParams(params(1, 0));
        assertRect(expected, bounds(square.getPathWithMargin()));
        square.setClipParams(params(0, 0));
        assertRect(new RectF(0, 0, 1, 1), bounds(square.getPathWithMargin()));
    }
}
