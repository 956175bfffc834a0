package com.velvador.photostudio.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A web combo-builder deep link hands its share data to the constructor screen in the intent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebComboBuilderDataTest {

    private static WebComboBuilderUtils.Data throughExtras(WebComboBuilderUtils.Data data) {
        Bundle extras = new Bundle();
        extras.putParcelable("deeplink_data", data);
        Parcel parcel = Parcel.obtain();
        try {
            extras.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Bundle back = parcel.readBundle(WebComboBuilderDataTest.class.getClassLoader());
            return back.getParcelable("deeplink_data");
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void shareDataSurvivesTheIntent() {
        WebComboBuilderUtils.Data back = throughExtras(
                new WebComboBuilderUtils.Data("https://x/share", "Title", "Share", "tok", true));
        assertEquals("https://x/share", back.url);
        assertEquals("Title", back.title);
        assertEquals("Share", back.label);
        assertEquals("tok", back.token);
        assertTrue(back.enabled);

        back = throughExtras(new WebComboBuilderUtils.Data(null, null, "L", null, false));
        assertNull(back.url);
        assertEquals("L", back.label);
        assertFalse(back.enabled);
    }
}
