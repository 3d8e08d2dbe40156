/*
 * Stand-in for Google Play services (the map renderer and the device's location can't run here):
 * only the members this app calls. The map keeps its markers, the marker click listener, the
 * my-location flag and where the camera was moved; tap() is a finger on a marker.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {
    val markers = mutableListOf<Marker>()
    var isMyLocationEnabled = false
    var cameraTarget: LatLng? = null
    var cameraZoom: Float? = null
    private var markerClickListener: OnMarkerClickListener? = null

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options.position, options.title, options.snippet, options.icon, options.rotation).also { markers.add(it) }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun animateCamera(update: CameraUpdate) {
        cameraTarget = update.target
        update.zoom?.let { cameraZoom = it }
    }

    /** A tap on the marker: the listener decides, and without one (or on false) its info window opens. */
    fun tap(marker: Marker) {
        // Unlike the real map, the default here opens the info window without moving the camera.
        if (markerClickListener?.onMarkerClick(marker) != true) marker.showInfoWindow()
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }
}

class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)
}
