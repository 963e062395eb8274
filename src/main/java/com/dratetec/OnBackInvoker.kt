package com.dratetec

/** Forwards the invocation to the given back callback. */
internal class OnBackInvoker(private val onBack: () -> Unit) : () -> Unit {
    /**
     * Being a () -> Unit itself, it fits anywhere a lambda does.
     */
    override fun invoke() = onBack()
}
