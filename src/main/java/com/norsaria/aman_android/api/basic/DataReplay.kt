/*
 * Wraps the single result string carried in a reply's data field.
 */
package com.norsaria.aman_android.api.basic

class DataReplay(
    val result:String
)
