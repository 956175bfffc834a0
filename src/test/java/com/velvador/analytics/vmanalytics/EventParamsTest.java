package com.velvador.analytics.vmanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Parameters of an analytics event: what is sent, and in which form. */
public class EventParamsTest {

    @Test
    public void emptyValuesAreLeftOutAndFlagsSentAsDigits() {
        EventParams params = EventParams.builder()
                .putString("empty", "")
                .putString("none", null)
                .putObject("count", 3)
                .putBoolean("pro", true)
                .putBoolean("trial", false)
                .getParams();
        assertNull(params.getValue("empty"));
        assertNull(params.getValue("none"));
        assertEquals("3", params.getValue("count"));
        assertEquals("1", params.getValue("pro"));
        assertEquals("0", params.getValue("trial"));
        assertEquals(3, params.values.size());
        assertEquals("{count = 3}", EventParams.builder().putObject("count", 3).getParams().toString());
        assertEquals("{}", EventParams.builder().getParams().toString());
    }
}
