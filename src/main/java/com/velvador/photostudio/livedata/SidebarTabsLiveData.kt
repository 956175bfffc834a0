/*
 * A tab list filtered for the "sidebar" type, with a SingletonHolder1 companion built from its
 * constructor.
 */
package com.velvador.photostudio.livedata

import android.content.Context
import com.velvador.photostudio.utils.singleton.SingletonHolder1

class SidebarTabsLiveData(context: Context) : TabsLiveData(context, "sidebar") {
    companion object : SingletonHolder1<SidebarTabsLiveData, Context>(::SidebarTabsLiveData)
}
