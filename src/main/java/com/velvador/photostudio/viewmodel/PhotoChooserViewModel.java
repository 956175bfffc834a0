/*
 * Supplies the LiveData objects a photo chooser screen reads, caching each one so repeated
 * requests with the same arguments get the same instance back. albumFor keeps one default-album
 * instance and one named-album instance, and replaces the named one whenever a different name is
 * asked for. getRecentLiveData rebuilds recentFiles only when the tab or limit changes. The
 * repository is fetched once from the application in the constructor and handed to every
 * RecentLiveData built here.
 */
package com.velvador.photostudio.viewmodel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.velvador.photostudio.db.DbImpl;
import com.velvador.photostudio.livedata.FacesLiveData;
import com.velvador.photostudio.livedata.MediaAlbumLiveData;
import com.velvador.photostudio.livedata.MediaAlbumsLiveData;
import com.velvador.photostudio.livedata.RecentLiveData;

public class PhotoChooserViewModel extends AndroidViewModel {
    public final Context context;
    public final DbImpl repository;
    public MediaAlbumsLiveData albums;
    /**
     * Both are created lazily by albumFor, and only the most recently requested named album is
     * kept.
     */
    public MediaAlbumLiveData defaultAlbum, namedAlbum;
    public FacesLiveData faces;
    public RecentLiveData recentPhotos;
    public RecentLiveData recentFiles;
    public @NonNull MediaAlbumLiveData albumFor(String name) {
        // an empty name stands for the default album
        if (TextUtils.isEmpty(name)) {
            // TextUtils.isEmpty treats null as empty, so null and "" share this one instance,
            // which is created once and then reused.
            return defaultAlbum != null ? defaultAlbum : (
                    defaultAlbum = new MediaAlbumLiveData(getApplication(), name));
        }
        // Asking for A, then B, then A builds three instances, because only the last named album
        // is remembered.
        return namedAlbum != null && TextUtils.equals(namedAlbum.albumId, name) ?
                namedAlbum : (namedAlbum = new MediaAlbumLiveData(getApplication(), name));
    }
    /**
     * The recent images of one photo chooser tab; the instance is kept while the same tab and limit
     * are asked for.
     */
    public @NonNull RecentLiveData getRecentLiveData(String tab, int limit) {
        // The null check on limit runs first, so the unboxing in the later comparison with the int
        // argument cannot throw.
        if (recentFiles == null || !TextUtils.equals(recentFiles.iws, tab)
                || recentFiles.limit == null || recentFiles.limit != limit) {
            recentFiles = new RecentLiveData(repository, tab, limit);
        }
        return recentFiles;
    }
    public PhotoChooserViewModel(@NonNull Application application) {
        super(application);
        context = application;
        // Obtained once here and passed to each RecentLiveData that getRecentLiveData creates.
        repository = DbImpl.getInstance(application);
    }
}
