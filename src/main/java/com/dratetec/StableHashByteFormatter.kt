/*
 * Turns one byte into two lowercase hex digits, so -1 becomes ff.
 */
package com.dratetec

private object StableHashByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
