package com.mivorio.dev842139.app997318;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeFormatTest {
    @Test
    public void formatsMinutesUnderAnHourAndHoursFromOne() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("2:03:04", TimeFormat.format(7384000));
    }
}
