/*
 * Saves ShareDrawTransitionActivity's state fields into a Bundle and reads them back, chaining to
 * the base activity's handler. The fields are the template, processing result, both session ids,
 * the source string, the collage extras and the downloaded uri. Save and restore must use
 * identical key strings for each field.
 */
package com.velvador.photostudio.draw;

import android.net.Uri;
import android.os.Bundle;

import com.velvador.photostudio.activities.BaseActivity$$Icepick;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShareDrawTransitionActivity$$Icepick<T extends ShareDrawTransitionActivity> extends BaseActivity$$Icepick<T> {
    /**
     * This map is empty, so there are no custom bundlers and each field uses the helper's typed
     * Bundle getter or putter.
     */
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper HELPER =
        new Injector.Helper("com.velvador.photostudio.draw.ShareDrawTransitionActivity$$Icepick.", BUNDLERS);

    /**
     * With a null state nothing is restored; otherwise these seven fields are set before the base
     * class restores its own.
     */
    @Override public void restore(T target,    Bundle state) { if (state == null) return;
        target.mTemplate            = HELPER.getParcelable (state, "mTemplate"           );
        target.mProcessingResult        = HELPER.getParcelable (state, "mProcessingResult"       );
        target.mInputSessionId      = HELPER.getDouble     (state, "mInputSessionId"     );
        target.mSessionId           = HELPER.getDouble     (state, "mSessionId"          );
        target.mFrom                = HELPER.getString     (state, "mFrom"               );
        target.mCollageExtras       = HELPER.getBundle     (state, "mCollageExtras"      );
        target.mDownloadedUri       = HELPER.getParcelable (state, "mDownloadedUri"      );
        super.restore(target, state);
    }

    /**
     * The base class is saved first here, while restore handles it last.
     */
    @Override public void save(T target, Bundle state) { super.save(target, state);
        HELPER.putParcelable (state, "mTemplate"           , target.mTemplate           );
        HELPER.putParcelable (state, "mProcessingResult"       , target.mProcessingResult       );
        HELPER.putDouble     (state, "mInputSessionId"     , target.mInputSessionId     );
        HELPER.putDouble     (state, "mSessionId"          , target.mSessionId          );
        HELPER.putString     (state, "mFrom"               , target.mFrom               );
        HELPER.putBundle     (state, "mCollageExtras"      , target.mCollageExtras      );
        HELPER.putParcelable (state, "mDownloadedUri"      , target.mDownloadedUri      );
    }
}
