/*
 * Checks that DateFormatter's today and yesterday tests switch exactly at local midnight, one
 * millisecond on either side. The dates come from the default calendar, so the boundaries follow
 * the device's time zone.
 */
package com.evdato.chatkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateFormatterTest {

    @Test
    public void todayAndYesterdayChangeAtMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Date startOfToday = midnight.getTime();
        Date endOfYesterday = new Date(startOfToday.getTime() - 1);
        // Moving back one day from today's midnight gives yesterday's midnight, so endOfDayBefore
        // is the last millisecond of the day before yesterday.
        midnight.add(Calendar.DAY_OF_YEAR, -1);
        Date startOfYesterday = midnight.getTime();
        Date endOfDayBefore = new Date(startOfYesterday.getTime() - 1);

        assertTrue(DateFormatter.isToday(startOfToday));
        assertFalse(DateFormatter.isYesterday(startOfToday));
        assertFalse(DateFormatter.isToday(endOfYesterday));
        assertTrue(DateFormatter.isYesterday(endOfYesterday));
        assertTrue(DateFormatter.isYesterday(startOfYesterday));
        assertFalse(DateFormatter.isYesterday(endOfDayBefore));
    }
}
