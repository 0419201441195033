// Stand-in for AsyncStorage's "next" storage (an npm source that needs the real React Native runtime
// and Room): one key and its value.
package com.reactnativecommunity.asyncstorage.next

data class Entry(val key: String, val value: String?)
