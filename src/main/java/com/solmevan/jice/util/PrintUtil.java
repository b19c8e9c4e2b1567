/*
 * Holds shared print settings: ENABLEPRINT is a compile-time false constant, and sdf formats a
 * timestamp as two-digit year, month and day followed by 24-hour hours, minutes and seconds.
 */
package com.solmevan.jice.util;

import android.content.Context;

import com.solmevan.jice.analysis.EventManager;

import java.text.SimpleDateFormat;

public class PrintUtil {
    public static final boolean ENABLEPRINT = false;
    public static SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

    public static void deleteRecord(Context context, EventManager.EventState state, String error) {
    }

    public static void printErrorRecord(Context context, String infoTitle, String error, String exceptions, String success) {
    }

    public static void saveRecord(Context context, EventManager.EventState state, String error, String channelName) {
    }
}
