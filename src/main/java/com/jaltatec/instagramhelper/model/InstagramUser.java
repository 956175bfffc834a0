/*
 * Gson root model whose only field is the user object under the key "data".
 */
package com.jaltatec.instagramhelper.model;

import com.google.gson.annotations.SerializedName;

public class InstagramUser {

    @SerializedName("data")
    public Data data;
}
