package com.velvador.photostudio.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.velvador.photostudio.livedata.HistoryLiveData

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until the fragment first builds it.
     */
    var historyLiveData: HistoryLiveData? = null
}
