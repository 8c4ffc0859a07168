/*
 * Click listener that only dismisses the given dialog and does nothing else.
 */
package com.norsaria.aman_android.main.home

import android.view.View
import androidx.appcompat.app.AlertDialog

class CancelOrderDismissListener(private val alertDialog : AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }
}
