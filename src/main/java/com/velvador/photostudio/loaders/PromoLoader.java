/*
 * Loads the promo options stored in the tab extras for promoId and returns their url, image, app
 * bundle and in-app values as a PromoModel.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.database.Cursor;

import com.velvador.photostudio.db.CompatCursor;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class PromoLoader extends BasicCursorDataLoader<PromoLoader.PromoModel> {
    static final String TAG = UtilsCommon.getLogTag(PromoLoader.class.getSimpleName());

    public final int promoId;

    public PromoLoader(Context context, int promoId) {
        super(context);
        this.promoId = promoId;
    }

    @Override
    public CompatCursor openCursor() {
        // The cursor covers DbHelper.tabUri, but parseCursor never reads its rows and takes the
        // promo data from getTabExtras instead.
        return Utils.createCompatCursor(context.getContentResolver(), DbHelper.tabUri);
    }

    @Override
    public PromoModel parseCursor(Cursor cursor) {
        PromoModel model = null;

        // A promoId of -1 yields null without a database read.
        if (promoId != -1) {
            Context ctx = context;
            // Any Throwable from the read or the JSON parse is printed and leaves the result null.
            try {
                String config = DbHelper.getInstance(ctx).getTabExtras(promoId);
                Content.Screen.Options options = Helper.getConfigGson().fromJson(config, Content.Screen.Options.class);
                // A null extras string makes Gson return null, which also leaves the model null.
                if (options != null) {
                    model = new PromoModel(options.url, options.getImage(ctx), options.appBundle, options.inApp);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        return model;
    }

    public static class PromoModel {
        public final String url;
        public final String image;
        public final String appBundle;
        public final String inApp;

        public PromoModel(String url, String image, String appBundle, String inApp) {
            this.url = url;
            this.image = image;
            this.appBundle = appBundle;
            this.inApp = inApp;
        }
    }
}
