/*
 * Scores a media codec 1 when its string field a starts with "OMX.google" and 0 otherwise. For
 * example, "OMX.google.x" scores 1 and "OMX.other" scores 0, because the prefix match is
 * case-sensitive.
 */
package unnamed;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.regex.Pattern;

public final class OmxGoogleScoreProvider implements MediaCodecUtil.ScoreProvider {
    public static final OmxGoogleScoreProvider INSTANCE = new OmxGoogleScoreProvider();

    @Override
    public final int a(Object codecInfo) {
        MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) codecInfo;
        Pattern pattern = MediaCodecUtil.a;
        return mediaCodecInfo.a.startsWith("OMX.google") ? 1 : 0;
    }
}
