/*
 * Stand-in for Google Play services (the map renderer and the device's location can't run here):
 * only the members this app calls. Map model values: positions, marker options and markers.
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * No clamping of latitude or wrapping of longitude, unlike the real LatLng.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0); private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var rotation = 0f; private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(text: String?) = apply { title = text }
    fun snippet(text: String?) = apply { snippet = text }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
    fun rotation(degrees: Float) = apply { rotation = degrees }
}

class Marker(val position: LatLng, val title: String?, val snippet: String?, val icon: BitmapDescriptor?, val rotation: Float) {
    var tag: Any? = null
    var isInfoWindowShown = false; private set

    fun showInfoWindow() { isInfoWindowShown = true }
    fun hideInfoWindow() { isInfoWindowShown = false }
}
