/*
 * Checks BoardActivity's three onboarding pages. The pager moves on by itself every four seconds
 * of main-looper time; in Arabic it runs from the last page back to the first; a recreated
 * activity keeps the English order; and skip opens AccountActivity.
 */
package com.norsaria.aman_android.splash.board

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.AppTest
import com.norsaria.aman_android.R
import com.norsaria.aman_android.utils.LocaleManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class BoardActivityTest : AppTest() {

    /** The pages shown one after the other, 4 s apart, as (page index, its title). */
    private fun pages(board: BoardActivity): List<Pair<Int, String>> {
        val pager = board.findViewById<ViewPager>(R.id.pager)
        return (1..3).map {
            // The first page is read at once. Each later page is read only after the paused clock
            // has moved four seconds, so the pager's timed step has run.
            if (it > 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // instantiateItem gives the fragment for the current item, whose view holds the title.
            val page = pager.adapter!!.instantiateItem(pager, pager.currentItem) as Fragment
            pager.currentItem to page.requireView().findViewById<TextView>(R.id.title).text.toString()
        }
    }

    @Test
    fun pagesAdvanceEveryFourSecondsAndSkipOpensPhoneEntry() {
        val board = start(BoardActivity::class.java)
        assertEquals(listOf(0 to "Order", 1 to "Follow", 2 to "Get to"), pages(board))
        board.click(R.id.skip)
        waitForStart(AccountActivity::class.java)
    }

    @Test
    fun arabicPagesRunReversed() {
        // The locale is set before the activity starts, so the pages open in Arabic and run from
        // index 2 down to 0.
        LocaleManager(app).setNewLocale(app, "ar")
        val board = start(BoardActivity::class.java)
        assertEquals(listOf(2 to "اطلب", 1 to "تابع", 0 to "اصل إلى"), pages(board))
    }

    @Test
    fun boardRecreatedAfterRotationKeepsItsPages() {
        // recreate() rebuilds the activity as a rotation does.
        val board = Robolectric.buildActivity(BoardActivity::class.java).setup().recreate().get()
        assertEquals(listOf(0 to "Order", 1 to "Follow", 2 to "Get to"), pages(board))
    }
}
