/*
 * Shows an onboarding carousel of three pages, each built from a title, subtitle, body text and
 * image, and opens the account screen when the skip button is pressed. onCreate fills four
 * parallel lists from resources in matching order. setupTabs then turns index i of each list into
 * one BoardFragment and hands the pages to a ViewPager with a dot indicator. A shared Handler
 * drives auto-advance: each page selection cancels the queued work and posts a move to the
 * neighbouring page after duration milliseconds. When the saved language is Arabic, the page list
 * is reversed and the carousel starts on the last index and walks down toward zero.
 */
package com.norsaria.aman_android.splash.board

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.mcxiaoke.koi.ext.cancelAll
import com.norsaria.aman_android.AccountActivity
import com.norsaria.aman_android.R
import com.norsaria.aman_android.TabFragment
import com.norsaria.aman_android.TabsPagerAdapter
import com.norsaria.aman_android.utils.LocaleManager
import me.relex.circleindicator.CircleIndicator

class BoardActivity : AppCompatActivity() {
    /**
     * Shared by every scheduled page move, so a new selection can cancel the pending move before
     * posting its own.
     */
    var startNext: Handler = Handler();
    /**
     * Delay in milliseconds between a page becoming selected and the automatic move away from it.
     */
    var duration: Long = 4000;

    override fun attachBaseContext(base: Context) {
        // Wraps the base context before any resource lookup, so the strings and drawables loaded
        // in onCreate come from the chosen locale.
        super.attachBaseContext(LocaleManager(base).setLocale(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_board)

        val context = this

        // All four lists must be filled before setupTabs, which reads indexes 0 to 2 of each;
        // entry i of every list belongs to the same page.
        titles.add(context.resources.getString(R.string.order));
        titles.add(context.resources.getString(R.string.allotment));
        titles.add(context.resources.getString(R.string.get_to));

        subtitles.add(context.resources.getString(R.string.driver));
        subtitles.add(context.resources.getString(R.string.road));
        subtitles.add(context.resources.getString(R.string.transfer));

        contents.add(context.resources.getString(R.string.lorem));
        contents.add(context.resources.getString(R.string.lorem));
        contents.add(context.resources.getString(R.string.lorem));

        images.add(this.resources.getDrawable(R.drawable.a9));
        images.add(this.resources.getDrawable(R.drawable.a8));
        images.add(this.resources.getDrawable(R.drawable.b1));

        setupTabs();

        findViewById<Button>(R.id.skip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(context, AccountActivity::class.java));
            }
        })
    }

    /**
     * These parallel per-page lists are initialized when the activity is constructed, so they are
     * ready in onCreate even though they are declared below it.
     */
    private val titles: MutableList<String> = mutableListOf()
    private val subtitles: MutableList<String> = mutableListOf()
    private val contents: MutableList<String> = mutableListOf()
    private val images: MutableList<Drawable> = mutableListOf()

    private fun setupTabs() {

        val context = this
        var language = LocaleManager(context).getLanguage()

        var languageCode = "ar"
        // Example: a stored language of "ar" makes isArabic true, which selects the reversed order
        // and the downward auto-advance below.
        var isArabic = language == languageCode

        val tab1 = BoardFragment(
            titles[0],
            subtitles[0], contents[0],
            images[0]
        );
        val tab2 = BoardFragment(
            titles[1],
            subtitles[1], contents[1],
            images[1]
        );
        val tab3 = BoardFragment(
            titles[2],
            subtitles[2], contents[2],
            images[2]
        );

        val tabs: MutableList<TabFragment> = mutableListOf(tab1, tab2, tab3);

        // For Arabic the pages run right to left, so the order is reversed
        if (isArabic) {
            // Example: [order, allotment, get_to] becomes [get_to, allotment, order]; starting at
            // index 2 shows the order page first, and the automatic moves then run 2, 1, 0.
            tabs.reverse();
            findViewById<CircleIndicator>(R.id.indicator).setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        } else {
            findViewById<CircleIndicator>(R.id.indicator).setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        }

        val viewPager = findViewById<ViewPager>(R.id.pager)
        val adapter = TabsPagerAdapter(
            supportFragmentManager,
            tabs.toMutableList()
        )

        viewPager.adapter = adapter;

        findViewById<CircleIndicator>(R.id.indicator).setViewPager(
            findViewById<ViewPager>(
                R.id.pager
            )
        );

        // Each selected page schedules an automatic move to the next one
        findViewById<ViewPager>(R.id.pager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {

                // In the reversed order, the next page has the lower index. A target below zero or
                // past the last page is clamped by ViewPager to the nearest end, so the selection
                // does not change and no further move is scheduled.
                if (isArabic) {
                    // Dropping the queued move first means a manual swipe restarts the full delay
                    // instead of letting an older timer jump the pager.
                    startNext.cancelAll()
                    startNext.postDelayed(object : Runnable {
                        override fun run() {
                            findViewById<ViewPager>(R.id.pager).setCurrentItem(position - 1);
                        }
                    }, duration)
                } else {
                    startNext.cancelAll()
                    startNext.postDelayed(object : Runnable {
                        override fun run() {
                            findViewById<ViewPager>(R.id.pager).setCurrentItem(position + 1);
                        }
                    }, duration)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        if (isArabic) {
            // Moving from the default page 0 to the last index fires onPageSelected, which
            // schedules the first automatic step.
            findViewById<ViewPager>(R.id.pager).setCurrentItem(tabs.size - 1);
        } else {
            // Page 0 is already current, so this call does not report a selection; the first move
            // to page 1 is therefore posted directly below.
            findViewById<ViewPager>(R.id.pager).setCurrentItem(0);
            startNext.postDelayed(object : Runnable {
                override fun run() {
                    findViewById<ViewPager>(R.id.pager).setCurrentItem(1);
                }
            }, duration)
        }
    }

}
