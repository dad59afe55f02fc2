// Stand-in for the host IDE platform API.
package com.intellij.util

inline fun <reified T> Any?.asSafely(): T? = this as? T
