/*
 * Base for pager tabs, each supplying its title and a fresh instance.
 */
package com.norsaria.aman_android

import androidx.fragment.app.Fragment

abstract class TabFragment : Fragment() {

    abstract fun getTitle(): String
    abstract fun newInstance(): TabFragment
}
