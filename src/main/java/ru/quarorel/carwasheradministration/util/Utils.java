package ru.quarorel.carwasheradministration.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * The app's version name, or an empty string if the package cannot be looked up.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Digits with an optional leading +, spaces, dashes and parentheses, at least 5 digits.
     * Empty text or text with letters is not a phone.
     */
    public static boolean isPhone(String text) {
        return text != null && text.matches("\\+?[0-9 ()-]+") && text.replaceAll("[^0-9]", "").length() >= 5;
    }
}
