package com.velvador.photo.opeapi;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photo.opeapi.exceptions.OpeApiException;
import com.velvador.photo.opeapi.methods.Avatar;
import com.velvador.photo.opeapi.methods.Caricature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The method part of a processing request, and how a server error reads in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpeApiRequestTest {

    @Test
    public void methodIsWrittenAsNameAndParams() {
        assertEquals("  <name>caricature</name>\n  <params>type=3;</params>\n",
                new Caricature("3", false).toXml());
        assertEquals("  <name>animated_caricature</name>\n  <params>type=3;</params>\n",
                new Caricature("3", true).toXml());
        assertEquals("  <name>animated_effect</name>\n  <params>template_name=fx;</params>\n",
                new Avatar("fx", false).toXml());
    }

    @Test
    public void errorMessageJoinsCodeAndDescription() {
        assertEquals("-1000 : No face", new NoFace().getMessage());
        assertEquals("606", new OpeApiException("606", "").getMessage());
        assertEquals("Busy", new OpeApiException(null, "Busy").getLocalizedMessage());
    }
}
