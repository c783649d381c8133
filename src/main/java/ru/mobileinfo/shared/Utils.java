package ru.mobileinfo.shared;

import android.content.Context;
import android.content.res.Configuration;

import java.text.SimpleDateFormat;

public class Utils {

    /** A large or extra-large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A date format in the language the app runs in, e.g. day and month names. */
    public static SimpleDateFormat getDateFormat(Context context, String pattern) {
        return new SimpleDateFormat(pattern, context.getResources().getConfiguration().locale);
    }
}
