/*
 * Function that dumps the current logcat buffer with device details into a zip in the app cache
 * and returns the Uri from Utils.getFileUri, or null if anything fails. It runs "logcat -d -v
 * threadtime" and writes a single "log.txt" entry. The entry starts with the AnalyticsDeviceInfo
 * key-value lines, the app signature hash and, when set, the always-finish-activities setting, and
 * the logcat output follows them. Any Throwable is printed, passed to
 * AnalyticsUtils.reportException and not rethrown, and the finally block closes the zip, file and
 * process streams. invoke blocks until the logcat output ends.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.jvm.functions.Function0;

public final class LogcatZipCollector implements Function0 {

    public final Context context;

    public LogcatZipCollector(Context context) {
        this.context = context;
    }

    @Override
    public Object invoke() {
        Context context =
                this.context;

        InputStream inputStream = null;
        Uri uri = null;
        FileOutputStream fos = null;

        String logTag =
                AboutActivity.logTag;

        ZipOutputStream zipOutputStream = null;

        try {
            // -d dumps the existing log and exits instead of following it, so the read loop below
            // reaches end of stream; -v threadtime prefixes each line with date, time, pid and
            // tid.
            Process process =
                    Runtime.getRuntime()
                            .exec(new String[]{"logcat",
                                    "-d",
                                    "-v",
                                    "threadtime"});

            inputStream =
                    process.getInputStream();

            // The zip always has the fixed name log.zip in the cache directory, and
            // FileOutputStream without append truncates it, so each call replaces the previous
            // file.
            File file =
                    new File(
                            UtilsCommon
                                    .getCacheDirectory(
                                            context)
                                    .getAbsolutePath(),
                            "log.zip");

            fos = new FileOutputStream(file);

            zipOutputStream =
                    new ZipOutputStream(
                            fos);

            ZipEntry zipEntry =
                    new ZipEntry("log.txt");

            zipOutputStream.putNextEntry(zipEntry);

            // Each pair becomes one line "key value", e.g. the pair (k, v) is written as "k v\n",
            // in the map's iteration order.
            LinkedHashMap<String, String>
                    analyticsDeviceInfoParams =
                    AnalyticsDeviceInfo
                            .getInstanceWithCallback(
                                    context,
                                    null)
                            .buildParams(context);

            StringBuilder stringBuilder =
                    new StringBuilder();

            Set<Map.Entry<String, String>> entrySet = analyticsDeviceInfoParams.entrySet();
            for (Map.Entry<String, String> next : entrySet) {
                String key = next.getKey();
                stringBuilder.append(key);
                stringBuilder.append(' ');
                String value = next.getValue();
                stringBuilder.append(value);
                stringBuilder.append('\n');
            }

            stringBuilder.append("apk_hash");
            stringBuilder.append(' ');
            String appSignatureHash =
                    AnalyticsUtils
                            .getAppSignatureHash(
                                    context);
            stringBuilder.append(appSignatureHash);
            stringBuilder.append('\n');

            ContentResolver contentResolver = context.getContentResolver();

            // Reads the developer option "always_finish_activities" from Settings.Global; the
            // default 0 counts as off, and the line is written only when the value is non-zero.
            boolean appFlag =
                    Settings
                            .Global
                            .getInt(
                                    contentResolver,
                                    "always_finish_activities", 0) != 0;

            if (appFlag) {
                stringBuilder.append("always_finish_activities 1\n");
            }

            // The header is encoded as UTF-8 and written into the entry before any logcat data.
            Charset charset = Charset.forName("utf-8");

            String stringBuilderText =
                    stringBuilder.toString();
            byte[] bytes =
                    stringBuilderText
                            .getBytes(charset);

            zipOutputStream.write(bytes);

            // 10240-byte buffer; each read's count decides how much is written, so a short final
            // read writes only its valid bytes.
            byte[] bufferLogcat = new byte[10240];

            do {
                int bufferLength =
                        inputStream
                                .read(bufferLogcat);
                // read returns -1 at end of stream; a count of 0 also ends the loop here.
                if (bufferLength > 0) {
                    zipOutputStream
                            .write(
                                    bufferLogcat,
                                    0,
                                    bufferLength);
                } else {
                    // uri is assigned only after the entry is closed, so a failure anywhere above
                    // leaves it null.
                    zipOutputStream.closeEntry();
                    uri =
                            Utils
                                    .getFileUri(
                                            context,
                                            file);
                    break;
                }
            } while (true);
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as OutOfMemoryError; the method still
            // returns normally, with uri null.
            e.printStackTrace();
            AnalyticsUtils
                    .reportException(e, context);

        } finally {
            // The zip stream is closed before fos, so its trailing zip data is written before the
            // file stream closes and before the Uri is returned.
            UtilsCommon.closeQuietly(zipOutputStream);

            UtilsCommon.closeQuietly(fos);

            UtilsCommon.closeQuietly(inputStream);
        }

        return uri;
    }
}
