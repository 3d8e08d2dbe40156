/*
 * Stand-in for Anko (org.jetbrains.anko), which no registry serves: just the members this app calls.
 * doAsync runs its block off the main thread and catches and logs what it throws, then hands it to the
 * caller's exceptionHandler, if any, on that same thread; uiThread runs its block on the main thread
 * with the receiver as `it`; matchParent is the layout constant.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import java.util.concurrent.Executors
import java.util.concurrent.Future

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT

class AnkoAsyncContext<T>(val receiver: T)

private val fondo = Executors.newCachedThreadPool()

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val contexto = AnkoAsyncContext(this)
    return fondo.submit<Unit> {
        try {
            contexto.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
            exceptionHandler?.invoke(e)
        }
    }
}

/**
 * Always returns true; Anko returns false once the weakly held receiver is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    Handler(Looper.getMainLooper()).post { f(receiver) }
    return true
}
