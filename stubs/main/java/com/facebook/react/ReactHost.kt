// Stand-in for React Native's ReactHost: the new architecture's host, which the app builds but does
// not run (new architecture off), so it has no members here.
package com.facebook.react

/**
 * The host of the new architecture; nothing in the app calls into it.
 */
interface ReactHost
