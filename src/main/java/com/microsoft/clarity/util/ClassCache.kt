package com.microsoft.clarity.util

// Loads classes by name once and keeps them cached.
internal object ClassCache {
    @Throws(ClassNotFoundException::class)
    fun loadClass(name: String): Class<*> {
        // A class is loaded only on a cache miss; a failed load throws and stores nothing.
        if (ReflectionCache.classes[name] == null) {
            ReflectionCache.classes[name] = Class.forName(name)
        }
        return ReflectionCache.classes[name]!!
    }
}
