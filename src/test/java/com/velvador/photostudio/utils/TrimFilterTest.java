package com.velvador.photostudio.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;


import com.velvador.photostudiopro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain Application until the app's own (PhotoLab) is in the build.
@Config(application = Application.class)
public class TrimFilterTest {

    private EditText editor() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setFilters(new InputFilter[]{new TrimFilter()});
        return edit;
    }

    @Test
    public void dropsALineBreakTypedOnABlankLine() {
        EditText edit = editor();
        edit.setText("caption\n   ");
        edit.getText().append("\n");
        assertEquals("caption\n   ", edit.getText().toString());
    }

    @Test
    public void keepsALineBreakAfterTextOrAtTheStart() {
        EditText edit = editor();
        edit.setText("caption");
        edit.getText().append("\n");
        assertEquals("caption\n", edit.getText().toString());
        edit.setText("  ");
        edit.getText().append("\n");
        assertEquals("  \n", edit.getText().toString());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Photo Studio Pro", app.getString(R.string.app_name));
    }
}
