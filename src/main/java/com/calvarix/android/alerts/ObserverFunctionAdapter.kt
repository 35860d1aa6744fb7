package com.calvarix.android.alerts

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Adapts a (T) -> Unit function to an Observer<T>.
 * Two adapters are equal when they wrap the same function.
 */
internal class ObserverFunctionAdapter<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * Matching on the wrapped function lets a new adapter around the same lambda be treated as the
     * already registered observer.
     */
    override fun equals(other: Any?): Boolean =
        (other is Observer<*> && other is FunctionAdapter) &&
            function == (other as FunctionAdapter).functionDelegate

    /**
     * Hash comes from the function so it agrees with equals.
     */
    override fun hashCode(): Int = function.hashCode()
}
