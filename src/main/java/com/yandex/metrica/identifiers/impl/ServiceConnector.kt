/*
 * Binds an Android service and passes its binder to a callback, returning the callback's result.
 * bindAndInvoke checks that the intent resolves and binds with BIND_AUTO_CREATE. If no binder is
 * there yet, it waits up to 3000 ms on the connection's lock and throws if none arrived; unbind
 * swallows any error.
 */
package com.yandex.metrica.identifiers.impl

import android.content.Context
import android.content.Intent
import android.os.IBinder

internal class ServiceConnector(
    intent: Intent, private val callback: (binder: IBinder) -> Any?,
    private val serviceName: String
) {
    private val connection = ServiceConnection(intent)

    @Throws(ServiceBindException::class)
    fun bindAndInvoke(context: Context): Any? {
        val resolvedService = try {
            context.packageManager.resolveService(connection.intent, 0)
        } catch (e: Throwable) {
            null
        }
        if (resolvedService == null) {
            throw ServiceResolveException("could not resolve $serviceName services")
        }
        val isBound = try {
            context.bindService(connection.intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: Throwable) {
            false
        }
        // The binder is rechecked under the lock, so one that arrived before locking skips the
        // wait.
        if (isBound && connection.binder == null) {
            synchronized(connection.lock) {
                if (connection.binder == null) {
                    try {
                        (connection.lock as Object).wait(3000)
                    } catch (e: InterruptedException) {
                        // do nothing
                    }
                }
            }
        }
        // Also thrown when bindService returned false or threw, since isBound is then false.
        val binder = (if (isBound) connection.binder else null)
            ?: throw ServiceBindException("could not bind to $serviceName services")
        return callback(binder)
    }

    fun unbind(context: Context) {
        try {
            connection.unbind(context)
        } catch (e: Throwable) {
            // do nothing
        }
    }
}
