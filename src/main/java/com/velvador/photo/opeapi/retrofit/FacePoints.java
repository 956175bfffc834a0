/*
 * Holds facial landmarks as a flat int array of id, x, y triples, built either from a text form by
 * parse or from a parcel. The first lookup turns the triples into a sparse map from id to Point,
 * dropping coordinates outside 0..9999, and the chin lookup reads id 8. Only the flat array is
 * parcelled; the map is transient and is rebuilt on the first lookup after unparcelling.
 */
package com.velvador.photo.opeapi.retrofit;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class FacePoints implements Parcelable {

    public static final String EXTRA = FacePoints.class.getSimpleName();

    private static final int POINT_CHIN = 8;

    private int[] mPointsData;

    private transient SparseArray<Point> mParsedPoints;

    /**
     * Returns null when the bundle is null, lacks the key, or stores another type under it.
     */
    public static FacePoints getFrom(Bundle arg) {
        if (arg != null && arg.containsKey(EXTRA)) {
            Parcelable parcelable = arg.getParcelable(EXTRA);
            if (parcelable instanceof FacePoints) {
                return (FacePoints) parcelable;
            }
        }
        return null;
    }

    /**
     * Null or empty input returns null.
     */
    public static FacePoints parse(String pointsAsString) {
        if (TextUtils.isEmpty(pointsAsString)) {
            return null;
        }
        ArrayList<Integer> pointsData = new ArrayList<>();
        try {
            // Parentheses are stripped and entries are split on ';', so "(8,120,340);(9,130,350)"
            // becomes the two entries "8,120,340" and "9,130,350".
            String[] points = pointsAsString.replaceAll("[()]", "").split(";");
            for (int i = 0; i < points.length; i++) {
                String[] pointData = points[i].split(",");
                // Entries without exactly three comma-separated parts are skipped; a non-numeric
                // part throws, is caught below, and the whole string is discarded.
                if (pointData.length == 3) {
                    pointsData.add(Integer.parseInt(pointData[0]));//id
                    pointsData.add(Integer.parseInt(pointData[1]));//x
                    pointsData.add(Integer.parseInt(pointData[2]));//y
                }
            }
            // If no entry had three parts there is nothing to store, so null is returned instead
            // of letting the constructor throw.
            if (!UtilsCommon.isCollectionEmpty(pointsData)) {
                return new FacePoints(pointsData);
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public FacePoints(ArrayList<Integer> pointsData) {
        // Rejects empty lists and sizes that are not divisible by three, since every point needs
        // an id, x and y.
        if (UtilsCommon.isCollectionEmpty(pointsData) || pointsData.size() % 3 != 0) {
            throw new IllegalArgumentException("Bad pointsData");
        }
        mPointsData = new int[pointsData.size()];
        for (int i = 0; i < mPointsData.length; ++i) {
            mPointsData[i] = pointsData.get(i);
        }
    }

    public Point getPointChin() {
        return getPoint(POINT_CHIN);
    }

    private Point getPoint(int pointId) {
        if (mParsedPoints == null) {
            // The capacity is the point count; for example, 6 ints give room for 2 points.
            mParsedPoints = new SparseArray<>(mPointsData.length / 3);
            // each point is stored as a triple: id, x, y
            for (int i = 0; i < mPointsData.length / 3; i++) {
                final Point pointToAdd = new Point(mPointsData[3 * i + 1], mPointsData[3 * i + 2]);
                // Both coordinates must lie in 0..9999; for example, the triple (8,-1,40) is
                // dropped, so a lookup of id 8 finds nothing.
                if (pointToAdd.x >= 0 && pointToAdd.y >= 0 && pointToAdd.x < 10000 && pointToAdd.y < 10000) {
                    // append is fastest with ascending keys but accepts any order; a repeated id
                    // keeps the later point.
                    mParsedPoints.append(mPointsData[3 * i], pointToAdd);
                }
            }
        }
        // Returns null for ids that were never present or were filtered out above.
        return mParsedPoints.get(pointId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The length goes first so the parcel constructor can size its buffer before calling
        // readIntArray.
        dest.writeInt(mPointsData.length);
        dest.writeIntArray(mPointsData);
    }

    public static final ClassLoaderCreator<FacePoints> CREATOR = new ClassLoaderCreator<FacePoints>() {
        @Override
        public FacePoints createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public FacePoints createFromParcel(Parcel source, ClassLoader loader) {
            return new FacePoints(source, loader);
        }

        @Override
        public FacePoints[] newArray(int size) {
            return new FacePoints[size];
        }
    };
    public FacePoints(Parcel source, ClassLoader loader) {
        // readIntArray fills the array in place and needs its length to match the length that was
        // written.
        mPointsData = new int[source.readInt()];
        source.readIntArray(mPointsData);
    }

}
