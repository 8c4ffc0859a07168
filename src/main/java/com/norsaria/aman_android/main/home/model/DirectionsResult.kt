package com.norsaria.aman_android.main.home.model

/**
 * The Directions reply, reduced to what is read: the distance in metres of each leg.
 */
data class DirectionsResult(
    val routes: List<Route>?
) {
    data class Route(
        val legs: List<Leg>?
    ) {
        data class Leg(
            val distance: Distance?
        ) {
            data class Distance(
                val value: Int?
            )
        }
    }
}
