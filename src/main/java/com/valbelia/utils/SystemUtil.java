/*
 * Static helpers that read device facts from Locale and Build and app facts from PackageManager,
 * and start the store and installer intents. packageInfo() is the one PackageManager lookup and
 * turns a missing package into null, which each caller maps to "", 0 or false. installApp takes
 * its Context from BTNotificationApplication.getInstance(), so it needs no Activity but must add
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.pelrinor.weloopbtsmartdevice.main.BTNotificationApplication;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The phone's and the app's identity, and the app update steps.
 */
public class SystemUtil {

    public static String getSystemLanguage() {
        // An ISO language code such as "en"; getSystemRegion gives the country part, which may be
        // empty.
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemRegion() {
        return Locale.getDefault().getCountry();
    }

    /** The Android release, such as "14". */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemVerionIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public static int getSystemSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemManufacturer() {
        return Build.MANUFACTURER;
    }

    private static PackageInfo packageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // Mapped to null so callers return defaults instead of handling a checked exception.
            return null;
        }
    }

    /** The app's version name, "" when unknown. */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The app's version code, 0 when unknown. */
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context, 0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Whether the app is signed with the certificate whose SHA-1 is sha1 (hex, any case).
     */
    public static boolean isSignedByPrivateKey(Context context, String sha1) {
        // GET_SIGNATURES lists the signing certificates; each is hashed and compared in turn.
        PackageInfo info = packageInfo(context, PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                // digest() hashes the whole certificate and resets the MessageDigest, so one
                // instance serves every signature in the loop.
                for (byte b : digest.digest(signature.toByteArray())) {
                    // Two lower-case hex digits per byte, leading zero included, so 20 bytes make
                    // 40 characters. sha1 must be in the same form, without colons, though case
                    // does not matter.
                    hex.append(String.format(Locale.ENGLISH, "%02x", b));
                }
                if (hex.toString().equalsIgnoreCase(sha1)) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Also the answer when no signature matches or SHA-1 is unavailable.
        return false;
    }

    /** Opens the app's page in Google Play, or in the browser when Play is missing. */
    public static void gotoGoogleMarket(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Limiting the intent to the Play Store package makes startActivity throw
        // ActivityNotFoundException when the store is absent, which leads to the web address.
        intent.setPackage("com.android.vending");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Hands the downloaded package to the system installer, through the app's FileProvider
     * (authority: package name + ".fileprovider").
     */
    public static void installApp(File apkFile) {
        Context context = BTNotificationApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider in the manifest whose paths cover apkFile's
            // folder, or getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Required when starting an activity from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
