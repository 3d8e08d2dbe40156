/*
 * Shows a Google Map of restaurant branches fetched from an API, centres it on the user's last
 * known location and places a pin for a searched place name, while carrying an order between
 * screens. onCreate asks for the map asynchronously, starts a background branch query and loads
 * the saved order and branch details. getMarkers parses the branch reply and adds one pin per
 * branch once the map is ready; tapping a pin opens the detail screen for that branch's id. A
 * search submit runs both a filtered branch query and a geocoder lookup. onBackPressed writes the
 * order back to SharedPreferences before returning to MainActivity.
 */
package com.gallevio.mangiamos

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.IOException

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import unnamed.BusquedaSucursales
import unnamed.CallHandler
import unnamed.avisoDeFalla
import unnamed.DatosOrden
import unnamed.ProductoOrdenes
import unnamed.RecompensaOrdenes

class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var lastLocation: Location
    private lateinit var mMap: GoogleMap
    /**
     * Filled from the "id" extra in obtenerVariables.
     */
    private var idsucursal : String? = ""
    /**
     * Copied from the "nombre" extra; guardarVariables puts it back into its bundle.
     */
    private var varNombre: String? = ""
    /**
     * Copied from the "direccion" extra; setExtraParcelable also stores it in SharedPreferences as
     * "direccionSuc".
     */
    private var varDireccion: String? = ""
    /**
     * Empty default order, kept only when SharedPreferences hold no "MiOrden" JSON.
     */
    private var parcelableDatosOrden: DatosOrden = DatosOrden(0,0, "","","","",
        "","",0.00, "","","","",0.00,0.00, ArrayList<ProductoOrdenes>(),ArrayList<RecompensaOrdenes>(), 0.00,0.0)
    companion object {
        // Identifies the location permission request that setUpMap makes.
        const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // This runs on a background thread, and its result may come back before onMapReady has set
        // mMap, so getMarkers waits for the map itself.
        getMarkers("")

        // Loads the saved order into parcelableDatosOrden, so that a later back press writes back
        // that order and not the empty default.
        obtenerVariables()

        val button = findViewById<FloatingActionButton>(R.id.floatingMenuButton)
        // Opens the branch list on top of this screen without finishing it.
        button.setOnClickListener { v ->
            val intent = Intent(this@MapsActivity.applicationContext, SucursalesActivity::class.java)
            startActivity(intent)
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val searchView = findViewById<SearchView>(R.id.mapFinder)
        searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves the SearchView's default submit action in place after the
                // search runs.
                searchLocation()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the toolbar home item is handled here; it goes through onBackPressed so the order
        // is saved before leaving.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed here, so the default key-up handling does not call onBackPressed again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Saves first, then starts MainActivity and finishes, so this map is not left behind it on the
     * back stack.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        // Persist the current order before leaving
        this.guardarVariables()
        startActivity(intent)
        finish()
    }

    override fun finish() {
        super.finish()
        // Runs on every finish, including the one from onBackPressed, so leaving always uses the
        // slide-up animation.
        overridePendingTransition(R.transition.slide_in_up, R.transition.slide_out_up)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        setUpMap()

    }


    /**
     * Draws the vector drawable into a bitmap at its intrinsic size, for example 48 by 48 px gives
     * a 48 by 48 ARGB_8888 bitmap, because marker icons need a bitmap; an unknown resource id
     * throws at the !! line.
     */
    fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        vectorDrawable!!.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    private fun setUpMap() {
        // Without fine location permission, the request is made and the my-location layer and
        // camera move are skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
            return
        }
        mMap.isMyLocationEnabled = true
        fusedLocationClient.lastLocation.addOnSuccessListener(this) { location ->
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                lastLocation = location
                val currentLatLng = LatLng(location.latitude, location.longitude)
                // Zoom level 15 around the user's position; the camera moves only when a non-null
                // location arrives.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
            }
        }
    }

    fun searchLocation() {
        val searchView: SearchView = findViewById(R.id.mapFinder)
        // The query is read from the view again rather than taken from the listener's argument.
        val location = searchView.query.toString()
        var addressList: List<Address>? = null
        // An empty query only shows a toast; no branch request and no geocoder lookup are made.
        if (location == "") {
            Toast.makeText(applicationContext, "Escriba un lugar", Toast.LENGTH_SHORT).show()
        } else {
            val geocoder = Geocoder(this)
            // The branch query goes out whether or not the geocoder answers; an IOException skips
            // only the pin. Markers that are already on the map stay and are added to.
            getMarkers(location)
            try {
                // At most one match is asked for, so the first result is the only candidate.
                addressList = geocoder.getFromLocationName(location, 1)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // No match (or geocoder failure): nothing to show
            val address = addressList?.firstOrNull() ?: return
            val latLng = LatLng(address.latitude, address.longitude)
            // The searched place gets a default pin titled with the raw query text, unlike the
            // custom branch pins.
            mMap.addMarker(MarkerOptions().position(latLng).title(location))
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))
        }
    }

    /**
     * Sends the query to the branch API on a worker thread and draws the results on the UI thread;
     * an empty query is passed as "" from onCreate.
     */
    private fun getMarkers(query: String) {
        doAsync(avisoDeFalla()) {
            // Get data from API here
            val respuesta = CallHandler().ListaSucursales(query)
            val mapper = jacksonObjectMapper()
            // The reply is parsed before the status check, so a body that does not match
            // BusquedaSucursales throws here on the worker thread, and doAsync's handler shows the
            // error toast.
            val busqueda = mapper.readValue<BusquedaSucursales>(respuesta, object : TypeReference<BusquedaSucursales>() {})

            uiThread {
                // The status checked is the one inside the parsed body; any value other than 200
                // shows the error toast and adds no markers.
                if (busqueda.status == 200) {
                    // The reply may come before the map is ready; the markers are added once it is.
                    (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { mapa ->
                        mMap = mapa
                        // The list and each branch's latitud and longitud are non-null fields, so a reply
                        // that lacks them already fails when it is parsed.
                        for (sucursales in busqueda.listasucursales) {
                            // Each branch pin uses the pinmap vector icon, rotated 33.5 degrees,
                            // with the name as title and the address as snippet.
                            val puntomapa = mMap.addMarker(MarkerOptions().position(LatLng(sucursales.latitud,
                                sucursales.longitud)).title(sucursales.nombre)
                                .snippet(sucursales.direccion).rotation(33.5f).icon(bitmapDescriptorFromVector(
                                    applicationContext, R.drawable.pinmap)))
                            // The tag holds the branch id, which the click listener reads back
                            // with toString.
                            puntomapa.tag = sucursales.idsucursal

                            // The listener is set again for each branch, but every copy is the
                            // same, so the last one behaves like all of them; returning true
                            // consumes the click, so the map's default handling does not run and
                            // the info window is toggled here instead.
                            mMap.setOnMarkerClickListener { marker ->
                                if (marker.isInfoWindowShown) {
                                    marker.hideInfoWindow()

                                    val intent =
                                        Intent(this@MapsActivity.applicationContext, DetalleRestauranteActivity::class.java)
                                    val bundle = Bundle()
                                    bundle.putString("id", marker.tag.toString())
                                    intent.putExtras(bundle)
                                    startActivity(intent)

                                } else {
                                    marker.showInfoWindow()

                                    val intent =
                                        Intent(this@MapsActivity, DetalleRestauranteActivity::class.java)
                                    val bundle = Bundle()
                                    bundle.putString("id", marker.tag.toString())
                                    intent.putExtras(bundle)
                                    startActivity(intent)


                                }
                                true
                            }
                        }
                    }

                } else {
                    Toast.makeText(applicationContext, "Ocurrio un error, intente de nuevo", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The returned bundle holds name and address; the order itself is written to this activity's
     * intent and to SharedPreferences through setExtraParcelable.
     */
    private fun guardarVariables(): Bundle {
        val bundle = Bundle()
        bundle.putString("nombre", varNombre)
        bundle.putString("direccion", varDireccion)

        setExtraParcelable(intent, parcelableDatosOrden)


        return bundle
    }

    private fun obtenerVariables(){
        val intent = this.intent
        val bundle = intent.extras
        // Without extras, the three fields keep their current values, which are "" on first
        // creation.
        if (bundle != null) {
            varNombre = bundle.getString("nombre")
            varDireccion = bundle.getString("direccion")
            idsucursal = bundle.getString("id")
        }
        parcelableDatosOrden = getExtraParcelable()
    }

    /**
     * The JSON written is the parcelableDatosOrden field, not the parameter; at the one call site
     * they are the same object. Each of the two edits is applied separately and asynchronously.
     */
    private fun setExtraParcelable(intent: Intent, parcelable: DatosOrden) {
        intent.putExtra("datosOrden", parcelable)
        val sharedPref = this.getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        sharedPref.edit()
            .putString("MiOrden", jacksonObjectMapper().writeValueAsString(parcelableDatosOrden))
            .apply()
        sharedPref.edit()
            .putString("direccionSuc", varDireccion)
            .apply()
    }

    private fun getExtraParcelable(): DatosOrden {
        val sharedPref = getSharedPreferences("SessionInfo", Context.MODE_PRIVATE)
        // An empty default means nothing was saved, so the current order is kept.
        val misOrdenes = sharedPref.getString("MiOrden", "")!!
        if(misOrdenes!=""){
            val mapper = jacksonObjectMapper()
            // Malformed saved JSON makes Jackson throw here on the main thread.
            parcelableDatosOrden = mapper.readValue(misOrdenes, object : TypeReference<DatosOrden>() {})
        }
        // The field is both updated and returned, so the assignment in obtenerVariables stores the
        // same object again.
        return parcelableDatosOrden
    }


}
