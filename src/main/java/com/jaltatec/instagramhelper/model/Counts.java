/*
 * Gson model holding a media count read from the JSON key "media".
 */
package com.jaltatec.instagramhelper.model;

import com.google.gson.annotations.SerializedName;

public class Counts {

    @SerializedName("media")
    public Integer mediaCount;

}
