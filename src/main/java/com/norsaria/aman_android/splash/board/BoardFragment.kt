/*
 * Shows one onboarding page: a title, subtitle and body text in TextViews and an image in an
 * ImageView. The secondary constructor puts the three texts into the fragment arguments and keeps
 * the image on a field. The read-only properties read the texts back from those arguments. Once
 * the view is inflated, onViewCreated calls init, which copies the properties and the image into
 * the views, and newInstance builds a fresh page carrying the same content.
 */
package com.norsaria.aman_android.splash.board

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.norsaria.aman_android.R
import com.norsaria.aman_android.TabFragment
import com.norsaria.aman_android.utils.LocaleManager

/**
 * The texts are kept in the arguments, so a page the system re-creates keeps them; a Drawable cannot
 * go into a Bundle, so a re-created page shows no image.
 */
class BoardFragment() : com.norsaria.aman_android.TabFragment() {

    /**
     * The subtitle is stored under the key "mainTitle2", which the subtitle property reads back.
     */
    constructor(mainTitle: String, subtitle: String, bodyText: String, imageDrawable: Drawable?) : this() {
        arguments = Bundle().apply {
            putString("mainTitle", mainTitle)
            putString("mainTitle2", subtitle)
            putString("bodyText", bodyText)
        }
        this.imageDrawable = imageDrawable
    }

    /**
     * Each getter falls back to an empty string when the arguments or the key are missing, so init
     * never sets null text.
     */
    val mainTitle get() = arguments?.getString("mainTitle") ?: ""
    val subtitle get() = arguments?.getString("mainTitle2") ?: ""
    val bodyText get() = arguments?.getString("bodyText") ?: ""
    var imageDrawable: Drawable? = null
    override fun getTitle(): String {
        return ""
    }

    /**
     * Returns a new fragment carrying the same three texts and the same Drawable object.
     */
    override fun newInstance(): TabFragment {

        return BoardFragment(
            mainTitle,
            subtitle, bodyText,
            imageDrawable
        )
    }

    override fun onAttach(context: Context) {
        // Attaches with a locale-wrapped context, built by the same LocaleManager call the hosting
        // activity uses.
        super.onAttach(LocaleManager(context).setLocale(context))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_board, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    private fun init() {
        // Runs only from onViewCreated, after onCreateView has returned a view, so requireView
        // finds it here.
        requireView().findViewById<TextView>(R.id.title).text = mainTitle
        requireView().findViewById<TextView>(R.id.title2).text = subtitle
        requireView().findViewById<TextView>(R.id.body).text = bodyText
        requireView().findViewById<ImageView>(R.id.image).setImageDrawable(imageDrawable)
    }

}
