/*
 * Sets up the order map once it is ready by hiding the toolbar, compass and my-location button,
 * and by turning on the device-location layer. On the first location fix it centers the camera on
 * the model's start or destination point. As the camera moves, it keeps activity.centerLocation on
 * the point under the map center. Finally it hands the map to the activity as mMap.
 */
package com.norsaria.aman_android.main.order

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref

internal class SelectLocationMapCallback(private val activity: OrderActivity,
                                         private val firstCurrentLocation: Ref.BooleanRef,
                                         private val isStart: Boolean) : OnMapReadyCallback
{
	override fun onMapReady(map: GoogleMap?)
	{
		map?.uiSettings?.isMapToolbarEnabled = false
		map?.uiSettings?.isCompassEnabled = false
		map?.uiSettings?.isMyLocationButtonEnabled = false
		map?.isMyLocationEnabled = true
		map?.mapType = GoogleMap.MAP_TYPE_NORMAL
		
		map!!.setOnMyLocationChangeListener { location ->
			if (firstCurrentLocation.element)
			{
				// The flag is cleared before recentering, so later location updates never move the
				// camera. Because the flag is a shared Ref, the caller sees the change too.
				firstCurrentLocation.element = false
				activity.centerLocation =
						if (isStart) LatLng(activity.model.current_latitude?.toDouble() ?: 0.0, activity.model.current_longitude?.toDouble()
								?: 0.0) else LatLng(activity.model.destination_latitude?.toDouble()
								?: 0.0, activity.model.destination_longitude?.toDouble()
								?: 0.0)
				// A missing coordinate counts as 0.0. For example, if destination_latitude is null
				// the point is (0.0, lon), so the device's own fix is used instead.
				if (activity.centerLocation?.latitude == 0.0 || activity.centerLocation?.longitude == 0.0)
					activity.centerLocation = LatLng(location.latitude, location.longitude)
				map?.animateCamera(CameraUpdateFactory.newLatLngZoom(activity.centerLocation, 12.0F))
			}
		}
		
		// Each time panning or zooming stops, centerLocation is replaced by the camera target.
		map.setOnCameraIdleListener {
			activity.centerLocation = map.cameraPosition?.target
		}
		
		activity.mMap = map
	}
}
