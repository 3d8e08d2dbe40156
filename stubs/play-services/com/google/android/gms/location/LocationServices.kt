/*
 * Stand-in for Google Play services (the map renderer and the device's location can't run here):
 * only the members this app calls. The last location is Android's LocationManager last known one.
 */
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location>
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = try {
                // Newest last-known fix of enabled providers; nothing is fused here.
                manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            } catch (e: SecurityException) {
                null
            }
            return Task(location)
        }
}
