/*
 * Gson model for a user's id, username and nested counts object, each read from the JSON key of
 * the same name.
 */
package com.jaltatec.instagramhelper.model;

import com.google.gson.annotations.SerializedName;

public class Data {

    @SerializedName("id")
    public String id;

    @SerializedName("username")
    public String username;

    @SerializedName("counts")
    public Counts counts;

}
