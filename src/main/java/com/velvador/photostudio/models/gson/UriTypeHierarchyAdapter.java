/*
 * Converts Uri values to and from a plain JSON string. Serializing writes the Uri's toString text,
 * and deserializing passes the element's string to Uri.parse. A value is therefore read back from
 * the same text it was written as.
 */
package com.velvador.photostudio.models.gson;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriTypeHierarchyAdapter implements JsonDeserializer<Uri>, JsonSerializer<Uri>
{
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        return Uri.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.toString());
    }
}
