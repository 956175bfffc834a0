package com.velvador.stickers.path;

/**
 * Reads SVG path data: numbers separated by whitespace or commas, from the position {@link #pos}.
 */
public class ParserHelper {
    private final CharSequence s;
    private final int n;
    public int pos;

    public ParserHelper(CharSequence s, int pos) {
        this.s = s;
        this.pos = pos;
        this.n = s.length();
    }

    public void skipWhitespace() {
        while (pos < n && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    /** Skips whitespace and at most one comma. */
    public void skipNumberSeparator() {
        skipWhitespace();
        if (pos < n && s.charAt(pos) == ',') {
            pos++;
            skipWhitespace();
        }
    }

    public void advance() {
        pos++;
    }

    /**
     * The number at the position, with its separator skipped; NaN when there is none (the
     * position then stays).
     */
    public float nextFloat() {
        skipWhitespace();
        final int start = pos;
        int i = pos;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
        boolean digits = false;
        while (i < n && Character.isDigit(s.charAt(i))) {
            i++;
            digits = true;
        }
        if (i < n && s.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(s.charAt(i))) {
                i++;
                digits = true;
            }
        }
        if (!digits) {
            return Float.NaN;
        }
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (s.charAt(j) == '-' || s.charAt(j) == '+')) j++;
            if (j < n && Character.isDigit(s.charAt(j))) {
                while (j < n && Character.isDigit(s.charAt(j))) j++;
                i = j;
            }
        }
        pos = i;
        final float value = Float.parseFloat(s.subSequence(start, i).toString());
        skipNumberSeparator();
        return value;
    }
}
