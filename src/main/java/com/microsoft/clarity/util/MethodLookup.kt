/*
 * Each call resolves the class through ClassCache and stores the Method in
 * ReflectionCache.methods. Later calls with the same class and method name return that stored
 * object.
 */
package com.microsoft.clarity.util

import java.lang.reflect.Method

// Resolves a declared method by reflection once, caches it and makes it accessible.
internal class MethodLookup(private val className: String, private val methodName: String, private val parameterTypes: Array<Class<*>>) :
    () -> Method {

    override fun invoke(): Method {
        val methodKey = Pair(className, methodName)
        if (ReflectionCache.methods[methodKey] == null) {
            ReflectionCache.methods[methodKey] = ClassCache.loadClass(className).getDeclaredMethod(methodName, *parameterTypes)
            // Set only once, when the method is first stored; cached hits reuse the same Method
            // object.
            ReflectionCache.methods[methodKey]!!.isAccessible = true
        }
        return ReflectionCache.methods[methodKey]!!
    }

}
