package com.dravolin.store;

import java.util.Date;

/**
 * "How long ago" text for the time between then and now, e.g. "Just now", "5 minutes ago",
 * "1 hour ago", "3 days ago", "2 months ago", "1 year ago". A then after now reads "Just now".
 */
public class TimeDifference {
    private final long seconds;

    public TimeDifference(Date now, Date then) {
        seconds = (now.getTime() - then.getTime()) / 1000;
    }

    public String getDifference() {
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (minutes < 1) return "Just now";
        if (hours < 1) return ago(minutes, "minute");
        if (days < 1) return ago(hours, "hour");
        if (days < 30) return ago(days, "day");
        if (days < 365) return ago(days / 30, "month");
        return ago(days / 365, "year");
    }

    private static String ago(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }
}
