/*
 * Text-writing request named write_text: the text pair comes from the shared param helper,
 * followed by fixed corner coordinates, a format value, the colour 255 on every channel (white)
 * and a font.
 */
package com.velvador.photo.opeapi.methods;

import com.velvador.photostudio.utils.AppHelpers;

public class WhiteMark extends BaseMethod {

    public final String text;

    public WhiteMark(String text) {
        this.text = text;
    }

    @Override
    public String getName() {
        return "write_text";
    }

    @Override
    public String getParams() {
        //coordinates: top left, top right, bottom left, bottom right
        return AppHelpers.param("text", text) + new StringBuilder()
                .append("tl=(0.95,0.5);")
                .append("tr=(0.95,0.01);")
                .append("bl=(0.99,0.5);")
                .append("br=(0.99,0.01);")
                .append("format=6;")
                //Red, Green, Blue color
                .append("red=255;")
                .append("green=255;")
                .append("blue=255;")
                .append("font=Segoe UI")
                .toString();
    }
}
