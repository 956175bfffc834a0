/*
 * Models one entry in a category's content list. ContentAdapter reads the "type" string and picks
 * which subclass Gson fills. Subclasses override getType and getExtras to expose a type string and
 * a JSON extras payload. Link and Screen options can take a preview or image from a per-locale
 * block and fall back to the shared value when the localized one is empty.
 */
package com.velvador.photostudio.models.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.models.gson.Helper;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public abstract class Content {
    public int id;
    public String type;

    /**
     * Link overrides this, so a Link's reported type can differ from the raw "type" field.
     */
    public String getType() {
        return this.type;
    }

    /**
     * The base case has no extras, so Category, Fx and Unknown entries give null.
     */
    public String getExtras() {
        return null;
    }

    /**
     * Dispatches on the "type" field, so every content JSON object must carry it. Both "link" and
     * "ruled_link" become Link, and any unlisted type becomes Unknown instead of failing.
     */
    public static class ContentAdapter implements JsonDeserializer<Content> {
        @Override
        public Content deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String old_type = json.getAsJsonObject().get("type").getAsString();
            Class<? extends Content> type;
            if ("fx".equals(old_type)) {
                type = Fx.class;
            } else if ("screen".equals(old_type))  {
                type = Screen.class;
            } else if ("category".equals(old_type)) {
                type = Category.class;
            } else if ("link".equals(old_type) || "ruled_link".equals(old_type)) {
                type = Link.class;
            } else if ("combo".equals(old_type)) {
                type = Combo.class;
            } else {
                type = Unknown.class;
            }
            return context.deserialize(json, type);
        }
    }

    /**
     * Within Content this nested Category shadows the top-level Category model.
     */
    public static class Category extends Content {
    }

    public static class Combo extends Content {
        public CompositionAPI.Doc data;

        @Override
        public String getExtras() {
            // Serializes only the combo document, not the Link-like fields around it.
            return Helper.getConfigGson().toJson(data);
        }
    }

    public static class Link extends Content {
        public String inAppId;
        public String url;
        public String appBundle;
        public float asp;
        public String preview;
        public Map<String, List<String>> rules;
        public Localized<LocalizedLink> localization;
        public String navigate;
        public String alertKey;
        public Alert alert;
        public int position;
        public int showInPro;
        public int start;
        public LocalizedString title;
        public String webBannerPlacement;

        /**
         * Only the value 1 counts as true; any other number, including 2, is false.
         */
        public boolean isShowInPro() {
            return this.showInPro == 1;
        }

        @Override
        public String getType() {
            // A Link flagged for pro users reports "sweet_link", otherwise "link", whatever its
            // raw type field says.
            return isShowInPro() ? "sweet_link" : "link";
        }

        public String getPreview(Context context) {
            // Uses the device locale through Localized.getLocalized, which itself falls back to
            // the English entry before this method falls back to the shared preview.
            LocalizedLink localizedLink = this.localization == null ? null : this.localization.getLocalized(context);
            if (localizedLink != null && !TextUtils.isEmpty(localizedLink.preview)) {
                return localizedLink.preview;
            } else {
                return this.preview;
            }
        }

        @Override
        public String getExtras() {
            // Serializes the whole Link, including rules, alert and localization, as its extras.
            return Helper.getConfigGson().toJson(this);
        }
    }

    public static class LocalizedLink {
        public String preview;
    }

    public static class Fx extends Content {
    }

    public static class Screen extends Content {
        public Options options;

        public boolean hasInappOption() {
            // An options block whose inApp is null or empty counts as having no in-app option.
            return options != null && !TextUtils.isEmpty(options.inApp);
        }

        @Override
        public String getExtras() {
            // Without options, extras fall back to the base null.
            if (options == null) {
                return super.getExtras();
            } else {
                return Helper.getConfigGson().toJson(options);
            }
        }

        public static class Options {
            public String team;
            public String appBundle;
            public Link[] links;
            public int[] effects;

            public int webTabTimeout;
            public String url;

            public Localized<LocalizedOptions> localization;
            public String image;

            public String searchUrl;
            public String tagsUrl;
            public Map<String, String> urls;

            public String inApp;
            public HeaderOptions header;

            public String getImage(Context context) {
                // Same fallback as Link.getPreview: a non-empty localized image wins, else the
                // shared image.
                LocalizedOptions localizedOptions = this.localization == null ? null : this.localization.getLocalized(context);
                if (localizedOptions != null && !TextUtils.isEmpty(localizedOptions.image)) {
                    return localizedOptions.image;
                } else {
                    return this.image;
                }
            }
        }

        public static class LocalizedOptions {
            public String image;
        }

        public static class HeaderOptions {
            public LocalizedString text;
        }
    }

    public static class Unknown extends Content {
    }
}
