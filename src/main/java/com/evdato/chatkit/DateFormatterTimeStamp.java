/*
 * Turns a Date into chat labels. Dates that DateFormatter judges to be today or yesterday get a
 * "Today " or "Yesterday " prefix and only a clock time, while older dates also get month, day and
 * year. The instance format method, which serves DateFormatter.Formatter, and the static
 * formatTime build identical strings with seconds, while formatDateHeader leaves the seconds out.
 */
package com.evdato.chatkit;

import java.util.Date;

public class DateFormatterTimeStamp implements DateFormatter.Formatter{

    @Override
    public String format(Date date)
    {
        if (DateFormatter.isToday(date))
            return "Today " + DateFormatter.format(date, "h:mm:ss aaa");
        else if (DateFormatter.isYesterday(date))
            return "Yesterday " + DateFormatter.format(date, "h:mm:ss aaa");
        else
            return DateFormatter.format(date, "MMM d, yyyy h:mm:ss aaa");
    }

    public static String formatDateHeader(Date date){
        if (DateFormatter.isToday(date))
            return "Today " + DateFormatter.format(date, "h:mm aaa");
        else if (DateFormatter.isYesterday(date))
            return "Yesterday " + DateFormatter.format(date, "h:mm aaa");
        else
            return DateFormatter.format(date, "MMM d, yyyy h:mm aaa");
    }

    public static String formatTime(Date date) {
        if (DateFormatter.isToday(date))
            return "Today " + DateFormatter.format(date, "h:mm:ss aaa");
        else if (DateFormatter.isYesterday(date))
            return "Yesterday " + DateFormatter.format(date, "h:mm:ss aaa");
        else
            return DateFormatter.format(date, "MMM d, yyyy h:mm:ss aaa");
    }
}
