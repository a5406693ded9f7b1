/*
 * Stateless helpers for time, connectivity, hashing, bucket labels and banner sizing, plus one
 * piece of shared state: the advertising id. initAdvertisingId stores it in a static field, either
 * at once or later from a callback, and getAdvertisingId reads that field, giving "" until an id
 * has arrived.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Static helpers shared by the services.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Banner classes by the screen width in dp: 320, 468 and 728 wide banners.
     */
    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge
    }

    /**
     * Stays null until initAdvertisingId or its callback receives a non-null AdInfo; a null answer
     * never clears an id already stored.
     */
    private static String mAdvertisingId = null;

    /**
     * @return the current time in seconds
     */
    public static long now() {
        // Integer division drops the milliseconds, e.g. 12345 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Shared by the three connectivity checks; null when the connectivity service is unavailable
     * or no network is active, and they treat both cases as not connected.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // An active network that is not yet connected gives false here, even if it is Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Encoding as UTF-8 first keeps the hash independent of the platform's default charset.
     */
    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] bytes) {
        return digest("MD5", bytes);
    }

    public static String SHA256(String text) {
        return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each byte becomes two lowercase hex digits, with %02x padding small values, so MD5 yields 32
     * characters and SHA-256 yields 64.
     */
    private static String digest(String algorithm, byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "digest " + algorithm + " failed - " + e.getMessage());
            // An unknown algorithm is logged and turned into an empty string instead of an
            // exception.
            return "";
        }
    }

    /**
     * Labels value with the bucket of the ascending steps it falls in, e.g. steps {5, 10} give
     * "0-5" for 3, "6-10" for 7 and "11+" for 12.
     */
    public static String roundTo(int value, int[] steps) {
        // lower holds the first value of the current bucket; when a step equals lower, e.g. steps
        // {0, 5} and value 0, the bucket is a single value and is labelled "0" instead of "0-0".
        int lower = 0;
        for (int step : steps) {
            if (value <= step) {
                return (lower == step) ? String.valueOf(step) : lower + "-" + step;
            }
            lower = step + 1;
        }
        // Values above every step get "last step + 1" followed by "+"; an empty steps array gives
        // "0+" for any value.
        return lower + "+";
    }

    /**
     * @return the time stamp in seconds, or -1 when it does not match the format
     */
    public static long timeStampToSeconds(String timeStamp, String format) {
        try {
            // Locale.US keeps month and day names independent of the device language; a null time
            // stamp or format raises NullPointerException and also gives -1.
            return new SimpleDateFormat(format, Locale.US).parse(timeStamp).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, "failed to parse time stamp " + timeStamp);
            return -1;
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means the package is present.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isKindle() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @return true when both arrays hold the same values in the same order
     */
    public static boolean compareJsonArrays(JSONArray first, JSONArray second) {
        // Both arrays must be non-null, since toString is called on each.
        return first.toString().equals(second.toString());
    }

    /**
     * The width the game shows in its orientation, in dp, picks the widest banner that fits.
     */
    public static BannerSize calculateBannerSize(Context context, String orientation) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The width comes from the orientation the game asks for rather than the current one. E.g.
        // 1080x1920 px at density 3: portrait gives 360 dp (small) and landscape gives 640 dp
        // (medium).
        int widthPixels = "landscape".equalsIgnoreCase(orientation) ? longSide : shortSide;
        float widthDp = widthPixels / metrics.density;
        if (widthDp >= 728) {
            return BannerSize.BannerSizeLarge;
        } else if (widthDp >= 468) {
            return BannerSize.BannerSizeMedium;
        }
        return BannerSize.BannerSizeSmall;
    }

    /**
     * Starts reading the advertising id; the answer comes later, off the UI thread.
     */
    public static void initAdvertisingId(Activity activity) {
        // getAdvertisingIdInfo may return an answer right away as well as through the delegate;
        // both paths store only a non-null AdInfo.
        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity, new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
            @Override
            public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                if (adInfo != null) {
                    mAdvertisingId = adInfo.getId();
                }
            }
        });
        if (adInfo != null) {
            mAdvertisingId = adInfo.getId();
        }
    }

    /**
     * @return the advertising id, or "" when none is known
     */
    public static String getAdvertisingId() {
        return (mAdvertisingId != null) ? mAdvertisingId : "";
    }
}
