/*
 * Click handler for WebBannerActivity that acts only while the activity is available; a null
 * activity throws NullPointerException first. It hides errorContainer when present, then reloads
 * through the activity's LoaderManager using a fixed loader id.
 */
package unnamed;

import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

/**
 * Hides the error view. Then it reloads an existing loader (forceLoad), or calls initLoader() when
 * none exists.
 */
public final class WebBannerCloseClickListener
        implements View.OnClickListener {

    public final WebBannerActivity activity;

    public WebBannerCloseClickListener(WebBannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WebBannerActivity webBannerActivity =
                activity;
        Objects.requireNonNull(webBannerActivity);

        boolean nonContainerCallback =
                UtilsCommon
                        .isActivityUnavailable(webBannerActivity);
        if (!nonContainerCallback) {
            View errorContainer =
                    webBannerActivity
                            .errorContainer;
            // errorContainer may be null; the reload still goes ahead then.
            if (errorContainer != null) {
                // GONE: the error view also stops taking layout space.
                errorContainer.setVisibility(View.GONE);
            }
            LoaderManager loaderManager =
                    LoaderManager.getInstance(webBannerActivity);
            // id of the banner loader
            int loaderId =
                    1513137171;
            // getLoader returns null when no loader with this id exists in this LoaderManager,
            // which sends the click to initLoader instead.
            Loader loader =
                    loaderManager.getLoader(loaderId);
            if (loader != null) {
                // forceLoad starts a new load even if the loader already holds data, and results
                // come back through that loader's existing callbacks.
                loader
                        .forceLoad();
            } else {
                webBannerActivity
                        .initLoader();
            }
        }
    }
}
