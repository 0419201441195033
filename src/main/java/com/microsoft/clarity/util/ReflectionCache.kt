package com.microsoft.clarity.util

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/** The reflection caches: classes by name ([ClassCache]) and methods by class and method name ([MethodLookup]). */
internal object ReflectionCache {
    val classes: MutableMap<String, Class<*>> = ConcurrentHashMap()
    /**
     * Both maps are concurrent, so lookups from several threads need no extra lock.
     */
    val methods: MutableMap<Pair<String, String>, Method> = ConcurrentHashMap()
}
