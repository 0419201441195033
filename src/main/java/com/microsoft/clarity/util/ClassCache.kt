package com.microsoft.clarity.util

import com.microsoft.clarity.util.p_2

// Loads classes by name once and keeps them cached.
internal object ClassCache {
    @Throws(ClassNotFoundException::class)
    fun loadClass(name: String): Class<*> {
        // A class is loaded only on a cache miss; a failed load throws and stores nothing.
        if (p_2.a[name] == null) {
            p_2.a[name] = Class.forName(name)
        }
        return p_2.a[name]!!
    }
}
