package com.velvador.photostudio.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.velvador.photostudio.livedata.HistoryLiveData

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Must be assigned before first read, or access throws.
     */
    lateinit var historyLiveData: HistoryLiveData
}
