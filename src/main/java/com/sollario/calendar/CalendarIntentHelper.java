package com.sollario.calendar;

import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Builds the calendar's "insert event" screen intent from the values set on it.
 */
public class CalendarIntentHelper {
    private String title;
    private String description;
    private String location;
    private long beginTimeInMillis;
    private long endTimeInMillis;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setBeginTimeInMillis(long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public Intent getIntentAfterSetting() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTimeInMillis);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimeInMillis);
        return intent;
    }
}
