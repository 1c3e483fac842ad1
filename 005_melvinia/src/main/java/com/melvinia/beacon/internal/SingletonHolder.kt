/*
 * Lazily creates one shared instance on the first getInstance call and returns it afterwards,
 * ignoring later arguments; a volatile read plus a synchronized recheck let only one thread run
 * the creator.
 */
package com.melvinia.beacon.internal

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // The creator can be dropped because instance is now set, so no later call reaches
                // it, and whatever its lambda captured can be collected.
                creator = null
                created
            }
        }
    }
}
