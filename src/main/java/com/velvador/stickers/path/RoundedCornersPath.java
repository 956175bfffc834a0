/*
 * A Path that can copy each move, line, cubic and close into a PolygonSupport and, when
 * cornerRadius is nonzero, swaps each sharp vertex after a line for a cubic curve. lineTo stops
 * short of its target by cornerRadius and leaves a pending curve. The next segment call, or close,
 * finishes that curve through the skipped vertex. The class reads lastX and lastY as the current
 * pen position but only resets them in close, so the caller must set them before each call, as
 * SVGPathParser does.
 */
package com.velvador.stickers.path;

import android.graphics.Path;
import android.graphics.PointF;

import com.velvador.stickers.models.PolygonSupport;
import com.velvador.stickers.utils.Utils;

/**
 * Decorator para path com utilitário para gerar path com cantos arredondados a partir de um
 * path normal, ajustando via angulo de maneira tradicional.
 */
public class RoundedCornersPath extends Path {


    /**
     * Raio das curvas dos cantos
     */
    public float cornerRadius = 0f;

    /**
     * Optional; when null, nothing is copied.
     */
    public PolygonSupport polygon;

    /**
     * Temporários para não realocar memória
     */
    public PointF prevPoint = new PointF(), nextPoint = new PointF(), cornerPoint = new PointF();

    /**
     * cornerX/cornerY is where the last line stopped short, and targetX/targetY is the skipped
     * vertex; both serve as control points of the pending corner curve.
     */
    public float lastX = 0f, lastY = 0f, cornerX, cornerY, targetX, targetY;
    public boolean pendingCurve = false;
    /**
     * Set by moveTo so the first segment can move the start point off the vertex, which lets close
     * round the starting corner as well.
     */
    public boolean pendingMove = false;
    public PointF subpathStart = null;

    public RoundedCornersPath(PolygonSupport polygon) {
        this.polygon = polygon;
    }

    /**
     * Aplica o arredondamento para o ponto passados adicionando o ponto complementar para gerar a curva.
     */
    public void roundCorner(float nextX, float nextY) {
        // With no radius nothing is pending, so there is no curve to emit.
        if (cornerRadius == 0) return;
        if (pendingMove) {
            prevPoint.set(lastX, lastY);
            nextPoint.set(nextX, nextY);
            Utils.moveTowardPoint(prevPoint, nextPoint, cornerRadius, cornerPoint);
            subpathStart = new PointF(cornerPoint.x, cornerPoint.y);
            // This second moveTo replaces the raw start point with the shifted one, and
            // subpathStart keeps it so close can curve back to it.
            super.moveTo(cornerPoint.x, cornerPoint.y);
            pendingMove = false;
        }
        if (pendingCurve) {
            prevPoint.set(lastX, lastY);
            nextPoint.set(nextX, nextY);
            Utils.moveTowardPoint(prevPoint, nextPoint, cornerRadius, cornerPoint);
            // Joins the stop point of the previous line to a point cornerRadius along the new
            // segment, using that stop point and the vertex as control points.
            super.cubicTo(cornerX, cornerY, targetX, targetY, cornerPoint.x, cornerPoint.y);
            pendingCurve = false;
        }
    }

    @Override
    public void close() {
        if (polygon != null) {
            polygon.addClose();
        }
        // A pending last corner is finished by curving into the shifted start; with no pending
        // curve, super.close draws a straight edge.
        if (subpathStart != null && pendingCurve) {
            super.cubicTo(cornerX, cornerY, targetX, targetY, subpathStart.x, subpathStart.y);
        }
        lastX = 0;
        lastY = 0;
        pendingCurve = false;
        pendingMove = false;
        subpathStart = null;
        super.close();
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (polygon != null) {
            // The polygon gets lastX/lastY as the cubic's explicit start point.
            polygon.addCubicTo(lastX, lastY, x1, y1, x2, y2, x3, y3);
        }
        if (cornerRadius == 0) {
            super.cubicTo(x1, y1, x2, y2, x3, y3);
        } else {
            // The first control point gives the direction the curve leaves in; the cubic itself is
            // not shortened, so no new curve is left pending after it.
            roundCorner(x1, y1);
            super.cubicTo(x1, y1, x2, y2, x3, y3);
        }
    }

    @Override
    public void lineTo(float x, float y) {
        if (polygon != null) {
            polygon.addLineTo(x, y);
        }
        if (cornerRadius == 0) {
            super.lineTo(x, y);
        } else {
            roundCorner(x, y);
            prevPoint.set(lastX, lastY);
            nextPoint.set(x, y);
            // The arguments here are the reverse of those in roundCorner: the stop point is
            // measured back from the target toward the previous point.
            Utils.moveTowardPoint(nextPoint, prevPoint, cornerRadius, cornerPoint);
            super.lineTo(cornerPoint.x, cornerPoint.y);
            cornerX = cornerPoint.x;
            cornerY = cornerPoint.y;
            targetX = x;
            targetY = y;
            pendingCurve = true;
        }
    }

    @Override
    public void moveTo(float x, float y) {
        if (polygon != null) {
            polygon.addMoveTo(x, y);
        }
        pendingMove = true;
        super.moveTo(x, y);
    }

    @Override
    public void rLineTo(float dx, float dy) {
        // Relative moves depend on lastX/lastY holding the current point.
        lineTo(lastX + dx, lastY + dy);
    }

    @Override
    public void rMoveTo(float dx, float dy) {
        moveTo(lastX + dx, lastY + dy);
    }

}
