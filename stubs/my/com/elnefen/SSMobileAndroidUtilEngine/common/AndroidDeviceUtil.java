/* Stand-in for the maker's Android util library (not served): device facts and the UI log. */
package my.com.elnefen.SSMobileAndroidUtilEngine.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Device information, a root check, and the in-memory UI log that goes out with error-log
 * requests.
 */
public class AndroidDeviceUtil {

    /** getDeviceScreenInfo code for the screen width in dp. */
    private static final int SCREEN_WIDTH_DP = 1300;

    /** Where a su binary or the Superuser app sits on a rooted Android device. */
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    private static final List<String> uiLog = new ArrayList<String>();

    private AndroidDeviceUtil() {}

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Appends "time tag: message" to the UI log.
     */
    public static void addLog(String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (uiLog) {
            uiLog.add(time + " " + tag + ": " + message);
        }
    }

    public static void clearLog() {
        synchronized (uiLog) {
            uiLog.clear();
        }
    }

    /**
     * Returns the UI log, one entry a line, as Base64 of its UTF-8 text. Despite the name it is
     * not encrypted here: the kit encrypts the whole error-log request, this included, with the
     * application key.
     */
    public static String getEncryptedLog() {
        String text;
        synchronized (uiLog) {
            text = String.join("\n", uiLog);
        }
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the exception's stack trace as printed by printStackTrace
     */
    public static String getExceptionString(Exception exception) {
        StringWriter text = new StringWriter();
        exception.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * @param code 1300 asks for the screen width in dp; other codes give 0
     */
    public static double getDeviceScreenInfo(Context context, int code) {
        if (code == SCREEN_WIDTH_DP) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels / (double) metrics.density;
        }
        return 0;
    }

    /**
     * Throws when a su binary (or the Superuser app) exists at a usual Android path, or when the
     * build is signed with test keys. The context is accepted and unused.
     */
    public static void checkDeviceRooted(Context context) throws Exception {
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                throw new Exception("Rooted device: " + path + " exists");
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            throw new Exception("Rooted device: build signed with test-keys");
        }
    }
}
