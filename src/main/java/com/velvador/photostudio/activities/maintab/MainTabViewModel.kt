package com.velvador.photostudio.activities.maintab

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Keeps the tab live data across configuration changes.
 */
class MainTabViewModel(application: Application)
    : AndroidViewModel(application) {
    /**
     * Null until getTab first creates it. It is replaced when the tab id changes.
     */
    var liveData : MainTabLiveData? = null
}
