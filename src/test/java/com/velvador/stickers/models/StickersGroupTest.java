package com.velvador.stickers.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A sticker group's tab title is picked from its JSON of titles by the device language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StickersGroupTest {

    private static final String TITLES = "{\"en\":\"Animals\",\"pt\":\"Animais\",\"pt-rBR\":\"Bichos\"}";

    private static String title(String qualifiers, String json) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        return new StickersGroup("animals", null, json, true, false, false, null, false, null)
                .getName(RuntimeEnvironment.getApplication());
    }

    @Test
    public void titleFollowsTheDeviceLanguageAndFallsBackToEnglish() {
        assertEquals("Bichos", title("pt-rBR", TITLES));
        assertEquals("Animais", title("pt-rPT", TITLES));
        assertEquals("Animals", title("de", TITLES));
        assertNull(title("de", "{\"fr\":\"Animaux\"}"));
        assertNull(title("en", "not json"));
    }
}
