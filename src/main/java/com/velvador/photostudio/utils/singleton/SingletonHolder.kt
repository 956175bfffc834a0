/*
 * Lazily builds one T on the first getInstance call using double-checked locking, then drops the
 * constructor lambda; later calls return the cached volatile instance.
 */
package com.velvador.photostudio.utils.singleton

open class SingletonHolder<out T: Any>(constructor: () -> T) {
    @Volatile
    private var instance: T? = null
    private var initializer : (() -> T)? = constructor

    fun getInstance(): T {
        return if(instance != null) instance!!
        else synchronized(this) {
            if(instance == null) {
                instance = initializer!!.invoke();
                initializer = null;
            }
            instance!!;
        }
    }
}
