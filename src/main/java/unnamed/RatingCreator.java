/*
 * Rebuilds a rating from a bundle. It first reads the type stored under key "0", which is what
 * Integer.toString(0, 36) yields, and then reads the fields of the matching rating class. Types 0
 * to 3 map to heart, percentage, star and thumb ratings. Any other value, including -1 for a
 * missing type, throws IllegalArgumentException.
 */
package unnamed;

import android.os.Bundle;

import androidx.tracing.Trace;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.HeartRating;
import com.google.android.exoplayer2.PercentageRating;
import com.google.android.exoplayer2.Rating;
import com.google.android.exoplayer2.StarRating;
import com.google.android.exoplayer2.ThumbRating;

public final class RatingCreator implements Bundleable.Creator {
    public static final RatingCreator instance = new RatingCreator();

    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        int ratingType = bundle.getInt(Integer.toString(0, 36), -1);
        Rating returnValue;
        switch (ratingType) {
            case 1:
                // Trace.k is given whether the rating's own type field matches the outer type read
                // above.
                Trace.k(bundle.getInt(PercentageRating.a(0), -1) == 1);
                float percent = bundle.getFloat(PercentageRating.a(1), -1.0f);
                // -1.0f stands for an unset value, so a missing percent key yields the unrated
                // constructor.
                returnValue = percent == -1.0f ? new PercentageRating() : new PercentageRating(percent);
                break;
            case 2:
                Trace.k(bundle.getInt(StarRating.a(0), -1) == 2);
                // maxStars falls back to 5 when absent. For example, a bundle with no star value
                // gives new StarRating(5).
                int maxStars = bundle.getInt(StarRating.a(1), 5);
                float starRating = bundle.getFloat(StarRating.a(2), -1.0f);
                returnValue = starRating == -1.0f ? new StarRating(maxStars) : new StarRating(maxStars, starRating);
                break;
            case 3:
                Trace.k(bundle.getInt(ThumbRating.a(0), -1) == 3);
                boolean thumbIsSet = bundle.getBoolean(ThumbRating.a(1), false);
                // The set flag picks the constructor. When it is false, the thumb value key is
                // never read; the heart branch works the same way.
                returnValue = (!thumbIsSet) ? new ThumbRating() : new ThumbRating(bundle.getBoolean(ThumbRating.a(2), false));
                break;
            case 0:
                Trace.k(bundle.getInt(HeartRating.a(0), -1) == 0);
                boolean heartIsSet = bundle.getBoolean(HeartRating.a(1), false);
                returnValue = (!heartIsSet) ? new HeartRating() : new HeartRating(bundle.getBoolean(HeartRating.a(2), false));
                break;
            default:
                throw new IllegalArgumentException(StringUtils.concat(44, "Encountered unknown rating type: ", ratingType));
        }
        return returnValue;
    }
}
