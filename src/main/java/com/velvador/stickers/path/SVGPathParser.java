/*
 * Converts SVG path data into a RoundedCornersPath and multiplies every coordinate by scale; arc
 * rotation and flags are not scaled. A ParserHelper walks the string, and each pass reads either a
 * command letter or, when a number comes first, repeats the previous command. The loop tracks the
 * current point, the last control point and the subpath start itself, and copies the current point
 * into out.lastX/lastY before each command, because RoundedCornersPath uses those for relative
 * moves and corner rounding. Line, curve and close commands go through the path's overridden
 * methods. Arcs are converted to center form and added with addArc, which the path does not
 * override. The filled path is returned.
 */
package com.velvador.stickers.path;

import android.graphics.RectF;
import android.util.Log;

/**
 *
 * Example:
 *      String path =
 * "M48,41 58,35 68,41.6 67.4,53.2 76.4,62.6 64.6,65.2 58.4,75 48.6,70.6 37.2,75.2 31,65 19.6,62.6 28.4,53.2 27.8,41.6 37.8,35z";
 */
public class SVGPathParser {
    /**
     * Parser for SVG path format.
     *
     * Grammar:
     * svg-path: wsp* moveto-drawto-command-groups? wsp*
     * moveto-drawto-command-groups: moveto-drawto-command-group
     *                              | moveto-drawto-command-group wsp* moveto-drawto-command-groups
     * moveto-drawto-command-group: moveto wsp* drawto-commands?
     * drawto-commands: drawto-command
     *                | drawto-command wsp* drawto-commands
     * drawto-command: moveto | lineto | horizontal-lineto | vertical-lineto | closepath
     *                | curveto | smooth-curveto | quadratic-bezier-curveto | smooth-quadratic-bezier-curveto
     *                | elliptical-arc
     * moveto: ("M"|"m") wsp* moveto-argument-sequence
     * moveto-argument-sequence: coordinate-pair
     *                         | coordinate-pair comma-wsp? lineto-argument-sequence
     * lineto: ("L"|"l") wsp* lineto-argument-sequence
     * lineto-argument-sequence: coordinate-pair
     *                         | coordinate-pair comma-wsp? lineto-argument-sequence
     * horizontal-lineto: ("H"|"h") wsp* coordinate
     *                  | ("H"|"h") comma-wsp? coordinate horizontal-lineto-argument-sequence
     * horizontal-lineto-argument-sequence: coordinate
     *                   | coordinate comma-wsp? horizontal-lineto-argument-sequence
     * etc.
     */
    public static RoundedCornersPath parse(String path, float scale, RoundedCornersPath out) {
        int n = path.length();
        ParserHelper ph = new ParserHelper(path, 0);
        ph.skipWhitespace();
        float lastX = 0;
        float lastY = 0;
        float lastX1 = 0;
        float lastY1 = 0;
        float subPathStartX = 0;
        float subPathStartY = 0;
        // Placeholder for "no command yet": if a path starts with a number, the command resolves
        // to this value, and the default branch skips one character at a time with a warning.
        char prevCmd = 'x';
        RectF oval = new RectF();
        while (ph.pos < n) {
            // Must run before any relative call, since rMoveTo and rLineTo add their offsets to
            // out.lastX/lastY.
            out.lastX = lastX;
            out.lastY = lastY;
            char cmd = path.charAt(ph.pos);
            // A leading digit, '.' or '-' repeats the previous command without consuming anything.
            // After M or m the repeat becomes L or l, so "M48,41 58,35" draws a line to (58,35).
            if (Character.isDigit(cmd) || cmd == '.' || cmd == '-') {
                switch (prevCmd) {
                    case 'm':
                    case 'M':
                        cmd = (prevCmd == 'm') ? 'l' : 'L';
                        break;
                    default:
                        cmd = prevCmd;
                }
            } else {
                ph.advance();
            }

            out.computeBounds(oval, true);
            // Tells the end of the loop whether lastX1/lastY1 keep a control point for S/T
            // reflection.
            boolean wasCurve = false;

            switch (cmd) {
                case 'M':
                case 'm': {
                    float x = ph.nextFloat();
                    float y = ph.nextFloat();
                    x *= scale;
                    y *= scale;
                    // A relative move offsets from the current point. rMoveTo reads out.lastX,
                    // which still holds the point before the move.
                    if (cmd == 'm') {
                        subPathStartX = lastX + x;
                        subPathStartY = lastY + y;
                        lastX += x;
                        lastY += y;
                        out.rMoveTo(x, y);
                    } else {
                        subPathStartX = x;
                        subPathStartY = y;
                        lastX = x;
                        lastY = y;
                        out.moveTo(x, y);
                    }
                    break;
                }
                case 'A':
                case 'a':{
                        float radiusX = ph.nextFloat() * scale;
                        float radiusY = ph.nextFloat() * scale;
                        // Rotation stays in degrees and is not scaled. The first flag read becomes
                        // largeArcFlag and the second becomes sweepFlag below.
                        float rotation = ph.nextFloat();
                        int flagSweep = (int)ph.nextFloat();
                        int flagArc = (int)ph.nextFloat();
                        float endingX = ph.nextFloat() * scale;
                        float endingY = ph.nextFloat() * scale;

                        if (cmd == 'a') {
                            endingX+=lastX;
                            endingY+=lastY;
                        }

                        // Convert the endpoint arc parameters to a center, radii and angles

                        boolean largeArcFlag = (flagSweep == 1);
                        boolean sweepFlag = (flagArc == 1);
                        double startX = lastX;
                        double startY = lastY;

                        // Compute the half distance between the current and the final point
                        double dx2 = (startX - endingX) / 2.0;
                        double dy2 = (startY - endingY) / 2.0;
                        // Convert rotation angle from degrees to radians
                        double rad = Math.toRadians(rotation % 360.0);
                        // Compute sin and cos
                        double cosAngle = Math.cos(rad);
                        double sinAngle = Math.sin(rad);

                        // Compute the rotated start point
                        double x1 = (cosAngle * dx2 + sinAngle * dy2);
                        double y1 = (-sinAngle * dx2 + cosAngle * dy2);
                        // Example: from (0,0) to (10,0) with rx=ry=2 and no rotation, x1=-5 and
                        // y1=0, so temp=6.25. Both radii grow by 2.5 to 5, half the chord, and the
                        // circle then just reaches both endpoints.
                        double rx = Math.abs((double) radiusX);
                        double ry = Math.abs((double) radiusY);

                        // Scale the radii up when they are too small to reach the end point
                        double temp = (x1 * x1) / (rx * rx) +
                                            (y1 * y1) / (ry * ry);
                        if (temp > 1.0) {
                            rx *= Math.sqrt(temp);
                            ry *= Math.sqrt(temp);
                        }

                        // Picks which of the two possible centers is used, from the two flags.
                        double sign = (largeArcFlag == sweepFlag) ? -1.0 : 1.0;
                        double t1 = (rx * rx) * (y1 * y1);
                        double t2 = (ry * ry) * (x1 * x1);
                        double t3 = (rx * rx) * (ry * ry);
                        double sq = (t3 - t1 - t2) / (t1 + t2);

                        // Clamping keeps sqrt from a small negative produced by rounding, as when
                        // the radii were just rescaled.
                        if (sq < 0.0) sq = 0.0;

                        // Compute the coefficient prime values
                        double coef = Math.sqrt(sq) * sign;
                        // In the example above, sq=0, so cxp=cyp=0 and the center is the chord
                        // midpoint (5,0).
                        double cxp = rx * y1 / ry * coef;
                        double cyp = coef * -(ry * x1 / rx);

                        // And then compute the final values
                        double cx = (cosAngle * cxp) - (sinAngle * cyp) +
                                        (startX + endingX) / 2.0;
                        double cy = (cosAngle * cyp) + (sinAngle * cxp) +
                                     (startY + endingY) / 2.0;

                        double ux = (x1 - cxp) / rx;
                        double uy = (y1 - cyp) / ry;
                        double vx = (-x1 - cxp) / rx;
                        double vy = (-y1 - cyp) / ry;

                        // The initial angle is computed using the equation for the angle
                        // between two vectors.
                        double uLengthSq = ux * ux + uy * uy;
                        // The start angle of the start point around the center, with its sign
                        // taken from uy. In the example u=(-1,0), which gives 180 degrees.
                        double ang = Math.toDegrees(Math.acos(ux / Math.sqrt(uLengthSq)) * (uy < 0.0 ? -1.0 : 1.0));

                        // The angle delta
                        double lengths = Math.sqrt((vx * vx + vy * vy) * uLengthSq);
                        double dot = ux * vx + uy * vy;

                        // The sign of the cross product sets the direction of the sweep. In the
                        // example v=(1,0) and the cross product is 0, so the sweep is +180.
                        if (ux * vy - uy * vx < 0.0)
                            sign = -1;
                        else
                            sign = 1;

                        double rat = Math.toDegrees(Math.acos(dot / lengths) * sign);
                        // sweepFlag 0 forces a negative sweep and 1 a positive one, so in the
                        // example sweepFlag 0 turns +180 into -180.
                        if ( sweepFlag == false && rat > 0.0 )
                            rat -= 360.0;
                        else if (sweepFlag == true && rat < 0.0)
                            rat += 360.0;

                        // The oval is the radii placed around the center; addArc is not overridden
                        // by RoundedCornersPath, so arcs reach neither the polygon nor corner
                        // rounding.
                        out.addArc(new RectF((float) (cx - rx), (float) (cy - ry),
                                (float) (cx + rx), (float) (cy + ry)), (float) (ang % 360.0), (float) (rat % 360.0));
                        lastX = endingX;
                        lastY = endingY;
                        break;
                    }

                case 'L':
                case 'l':
                    {
                        float x = ph.nextFloat();
                        float y = ph.nextFloat();
                        x *= scale;
                        y *= scale;
                        // rLineTo is called before lastX/lastY advance, matching the out.lastX set
                        // at the top of the loop.
                        if (cmd == 'l') {
                            out.rLineTo(x, y);
                            lastX += x;
                            lastY += y;
                        } else {
                            out.lineTo(x, y);
                            lastX = x;
                            lastY = y;
                        }
                        break;
                    }
                case 'H':
                case 'h':
                    {
                        float x = ph.nextFloat();
                        x *= scale;
                        if (cmd == 'h') {
                            out.rLineTo(x, 0);
                            lastX += x;
                        } else {
                            // Absolute H keeps the current y, and absolute V below keeps the
                            // current x.
                            out.lineTo(x, lastY);
                            lastX = x;
                        }
                        break;
                    }
                case 'V':
                case 'v':
                    {
                        float y = ph.nextFloat();
                        y *= scale;
                        if (cmd == 'v') {
                            out.rLineTo(0, y);
                            lastY += y;
                        } else {
                            out.lineTo(lastX, y);
                            lastY = y;
                        }
                        break;
                    }
                case 'C':
                case 'c':
                    {
                        wasCurve = true;
                        float x1 = ph.nextFloat() * scale;
                        float y1 = ph.nextFloat() * scale;
                        float x2 = ph.nextFloat() * scale;
                        float y2 = ph.nextFloat() * scale;
                        float x3 = ph.nextFloat() * scale;
                        float y3 = ph.nextFloat() * scale;
                        // All three points of a relative cubic are offsets from the same start
                        // point, not from one another.
                        if (cmd == 'c') {
                            x1 += lastX;
                            x2 += lastX;
                            x3 += lastX;
                            y1 += lastY;
                            y2 += lastY;
                            y3 += lastY;
                        }
                        out.cubicTo(x1, y1, x2, y2, x3, y3);
                        // The second control point is kept so a following S or T can mirror it.
                        lastX1 = x2;
                        lastY1 = y2;
                        lastX = x3;
                        lastY = y3;
                        break;
                    }
                case 'S':
                case 's':
                    {
                        wasCurve = true;
                        float x2 = ph.nextFloat() * scale;
                        float y2 = ph.nextFloat() * scale;
                        float x3 = ph.nextFloat() * scale;
                        float y3 = ph.nextFloat() * scale;
                        if (cmd == 's') {
                            x2 += lastX;
                            x3 += lastX;
                            y2 += lastY;
                            y3 += lastY;
                        }
                        // The first control point is the previous second control point mirrored
                        // through the current point. With lastX=10 and lastX1=6, x1=14. After a
                        // non-curve command lastX1 equals lastX, so x1 falls on the current point.
                        float x1 = 2 * lastX - lastX1;
                        float y1 = 2 * lastY - lastY1;
                        out.cubicTo(x1, y1, x2, y2, x3, y3);
                        lastX1 = x2;
                        lastY1 = y2;
                        lastX = x3;
                        lastY = y3;
                        break;
                    }
                case 'Q':
                case 'q':
                     {
                        wasCurve = true;
                        float x1 = ph.nextFloat() * scale;
                        float y1 = ph.nextFloat() * scale;
                        float x2 = ph.nextFloat() * scale;
                        float y2 = ph.nextFloat() * scale;
                        if (cmd == 'q') {
                            x1 += lastX;
                            x2 += lastX;
                            y1 += lastY;
                            y2 += lastY;
                        }
                        // The quadratic goes through cubicTo with the current point as the first
                        // control point and the Q control point as the second.
                        out.cubicTo(lastX, lastY, x1, y1, x2, y2);
                        lastX1 = x1;
                        lastY1 = y1;
                        lastX = x2;
                        lastY = y2;
                        break;
                    }
                case 'T':
                case 't':
                    {
                        wasCurve = true;
                        float x2 = ph.nextFloat() * scale;
                        float y2 = ph.nextFloat() * scale;
                        if (cmd == 't') {
                            x2 += lastX;
                            y2 += lastY;
                        }
                        // Mirrors the last stored control point, which is the Q control after a Q
                        // or the second cubic control after a C or S.
                        float x1 = 2 * lastX - lastX1;
                        float y1 = 2 * lastY - lastY1;
                        out.cubicTo(lastX, lastY, x1, y1, x2, y2);
                        lastX1 = x1;
                        lastY1 = y1;
                        lastX = x2;
                        lastY = y2;
                        break;
                    }
                case 'Z':
                case 'z':
                    out.close();
                    // Path is closed here, but we need to move the pen to the
                    // closed position before the next segment is drawn.
                    lastX = subPathStartX;
                    lastY = subPathStartY;
                    break;
                default:
                    Log.w("SVG", "Invalid path command: " + cmd);
                    // The letter was not consumed at the top of the loop for a reused command, so
                    // this advance keeps the loop from stalling on the same character.
                    ph.advance();
            }
            // Stores the resolved command, so a number after M repeats as L, not as M.
            prevCmd = cmd;
            if (!wasCurve) {
                // After any non-curve command the reflection point falls back to the current
                // point.
                lastX1 = lastX;
                lastY1 = lastY;
            }
            ph.skipWhitespace();
        }

        return out;
    }
}
