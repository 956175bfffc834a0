/*
 * Lazy double-checked singleton whose constructor takes an argument; only the argument of the call
 * that builds the instance is used, and later arguments are ignored.
 */
package com.velvador.photostudio.utils.singleton

open class SingletonHolder1<out T: Any, in A>(constructor: (A) -> T) {
    @Volatile
    private var instance: T? = null
    private var initializer : ((A) -> T)? = constructor

    fun getInstance(arg: A): T {
        if(instance != null) return instance!!

        synchronized(this) {
            if(instance == null) {
                instance = initializer!!.invoke(arg)
                initializer = null
            }
            return instance!!
        }
    }
}
