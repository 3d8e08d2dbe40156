/*
 * Stand-in for Google Play services (the map renderer and the device's location can't run here):
 * only the members this app calls. A task that is already complete; its listeners run on the main thread.
 */
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

class Task<T>(private val result: T?) {
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>): Task<T> {
        Handler(Looper.getMainLooper()).post { if (!activity.isDestroyed) listener.onSuccess(result) }
        return this
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T?)
}
