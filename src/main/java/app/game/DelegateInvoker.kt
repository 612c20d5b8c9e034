/*
 * Wraps a suspending block so launchLoop can run it with its scope.
 */
package app.game

import kotlinx.coroutines.CoroutineScope

internal class DelegateInvoker(
    private val delegate: suspend (CoroutineScope) -> Unit
) {
    suspend fun run(scope: CoroutineScope) {
        delegate.invoke(scope)
    }
}
