/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.dratetec

private val NullContentType: (Any?) -> Any? = { _ -> null }
