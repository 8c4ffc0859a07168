/*
 * Pager adapter over TabFragments that titles pages with getTitle and builds each page through
 * newInstance.
 */
package com.norsaria.aman_android

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabsPagerAdapter(fm: FragmentManager, val data: List<TabFragment>) : FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        return data.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return data[position].getTitle()
    }

    override fun getItem(position: Int): Fragment {
        // The pager shows the fragment returned here, not the list entry itself.
        return data[position].newInstance()
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes notifyDataSetChanged discard and recreate every page.
        return POSITION_NONE
    }
}
