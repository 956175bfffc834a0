/*
 * Collects outline points while a path is parsed: move and line points as given, each cubic curve
 * as the midpoints of its three control segments plus its end point, and a close as a repeat of
 * the first point. The first contains or getCentroid call freezes the list into coordinate arrays,
 * so all points must be added before either is called, because later additions are ignored. The
 * arrays feed an even-odd point-in-polygon test and a centroid from the shoelace formula.
 */
package com.velvador.stickers.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.velvador.stickers.utils.Utils;

import java.util.ArrayList;

public class PolygonSupport {

    private int polySides;
    private float[] polyX;
    private float[] polyY;
    private float[] pts;

    private Paint debugPaint;
    private float[] lines;
    private static final boolean DEBUG = false;

    private PointF p1 = new PointF();
    private PointF p2 = new PointF();
    private PointF outP = new PointF();

    private ArrayList<Float> ptsList = new ArrayList<>();
    private float[] centroid;

    private void fillArrays ()
    {
        if (polyY == null || polyX == null) {
            // ptsList holds x and y alternately, so polySides is half its size.
            polySides = ptsList.size() / 2;
            polyX = new float[polySides];
            polyY = new float[polySides];

            for (int i = 0; i < polySides; ++i) {
                polyX[i] = ptsList.get(i * 2);
                polyY[i] = ptsList.get(i * 2 + 1);
            }
        }
    }

    // even-odd ray casting test
    public boolean contains (float x, float y)
    {

        fillArrays();

        // j starts at the last vertex, so the first edge tested runs from the last point back to
        // the first. With no points the loop never runs and the result is false.
        int i, j = polySides - 1;
        boolean oddNodes = false;

        for (i = 0; i < polySides; i++) {
            if ((polyY[i] > y) != (polyY[j] > y)) {
                // Computes the x where the edge crosses the horizontal line at y; a crossing to
                // the right of the point flips the parity.
                if (x < (y - polyY[i]) * (polyX[j] - polyX[i]) / (polyY[j] - polyY[i]) + polyX[i]) {
                    oddNodes = !oddNodes;
                }
            }
            j = i;
        }

        return oddNodes;
    }

    public void addCubicTo (
            float x0, float y0, float x1,
            float y1, float x2, float y2, float x3, float y3)
    {
        // The start point x0,y0 is not added, as the previous command already recorded it.
        // Example: (0,0),(0,2),(2,2),(2,0) adds (0,1), (1,2), (2,1) and (2,0).
        p1.set(x0, y0);
        p2.set(x1, y1);
        Utils.lerpPoint(p1, p2, 0.5f, outP);
        ptsList.add(outP.x);
        ptsList.add(outP.y);

        p1.set(x1, y1);
        p2.set(x2, y2);
        Utils.lerpPoint(p1, p2, 0.5f, outP);
        ptsList.add(outP.x);
        ptsList.add(outP.y);

        p1.set(x2, y2);
        p2.set(x3, y3);
        Utils.lerpPoint(p1, p2, 0.5f, outP);
        ptsList.add(outP.x);
        ptsList.add(outP.y);

        ptsList.add(x3);
        ptsList.add(y3);
    }

    public void addMoveTo (final float x0, final float y0)
    {
        ptsList.add(x0);
        ptsList.add(y0);
    }

    public void addLineTo (final float x0, final float y0)
    {
        ptsList.add(x0);
        ptsList.add(y0);
    }

    public void addClose ()
    {
        // Repeats the first point of the whole list, even when several subpaths were added; the
        // list must not be empty.
        ptsList.add(ptsList.get(0));
        ptsList.add(ptsList.get(1));
    }

    public void drawPts (Canvas canvas)
    {
    }


    public float[] getCentroid ()
    {
        if (centroid == null) {
            fillArrays();
            centroid = centerOfMass(polyX, polyY);
        }
        return centroid;
    }

    // signed polygon area (shoelace formula)
    public static double area (float[] x, float[] y)
    {
        // Signed result: for the unit square (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1, 0,
        // giving 1, and reversing the point order gives -1.
        int n = x.length;
        double A = 0.0;

        for (int p = 0; p < n; p++) {
            int q = (p + 1) % n;
            A += x[p] * y[q] - x[q] * y[p];
        }
        return A * 0.5;
    }

    public static float[] centerOfMass (float[] x, float[] y)
    {
        double cx = 0, cy = 0;
        double area = area(x, y);
        int n = x.length;
        double factor = 0;
        for (int p = 0; p < n; p++) {
            int q = (p + 1) % n;
            // The repeated closing point forms a zero-length edge whose term is 0, so it does not
            // skew the result. The unit square gives (0.5, 0.5); a zero-area outline divides by
            // zero and gives non-finite values.
            factor = x[p] * y[q] - x[q] * y[p];
            cx += (x[p] + x[q]) * factor;
            cy += (y[p] + y[q]) * factor;
        }
        area *= 6.0;
        factor = 1 / area;
        cx *= factor;
        cy *= factor;
        return new float[]{(float) cx, (float) cy};
    }

}
