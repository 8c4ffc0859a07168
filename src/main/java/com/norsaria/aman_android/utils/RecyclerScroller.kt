package com.norsaria.aman_android.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls hasEnded(last visible position) when the last item comes into view, once per item count:
 * it fires again only after the list has grown (a new page) or been emptied and refilled.
 */
class RecyclerScroller(x: Any?, y: Any?, private val hasEnded: (Int) -> Unit) : RecyclerView.OnScrollListener() {

    private var endedAtCount = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val count = manager.itemCount
        if (count < endedAtCount) endedAtCount = 0
        val last = manager.findLastVisibleItemPosition()
        if (count > endedAtCount && last == count - 1) {
            endedAtCount = count
            hasEnded(last)
        }
    }
}
