package com.velvador.photostudio.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.velvador.photostudio.livedata.FacesLiveData;
import com.velvador.photostudio.livedata.MediaAlbumLiveData;
import com.velvador.photostudio.livedata.MediaAlbumsLiveData;
import com.velvador.photostudio.livedata.RecentLiveData;

public class PhotoChooserViewModel extends AndroidViewModel {
    public MediaAlbumsLiveData albums;
    public MediaAlbumLiveData defaultAlbum, namedAlbum;
    public FacesLiveData faces;
    public RecentLiveData recentPhotos;
    public RecentLiveData recentFiles;
    /**
     * Keeps at most one default album and one named album. Asking for a different name replaces
     * the named one, so earlier callers keep the old instance.
     */
    public @NonNull MediaAlbumLiveData albumFor(String name) {
        // an empty name stands for the default album
        if (TextUtils.isEmpty(name)) {
            return defaultAlbum != null ? defaultAlbum : (
                    defaultAlbum = new MediaAlbumLiveData(getApplication(), name));
        }
        return namedAlbum != null && TextUtils.equals(namedAlbum.albumId, name) ?
                namedAlbum : (namedAlbum = new MediaAlbumLiveData(getApplication(), name));
    }
    public PhotoChooserViewModel(@NonNull Application application) { super(application); }
}
