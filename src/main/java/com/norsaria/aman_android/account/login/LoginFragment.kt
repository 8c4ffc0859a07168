/*
 * Shows the login layout and keeps phoneNumber in step with the phone field through a text
 * watcher. On a login click it shows a warning toast while the number is empty and otherwise calls
 * enterPhone. initViews runs from onViewCreated, after inflation, so the synthetic view references
 * can resolve.
 */
package com.norsaria.aman_android.account.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.norsaria.aman_android.R
import com.norsaria.aman_android.utils.ToastableType
import com.norsaria.aman_android.utils.showToast
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : Fragment() {

    // Released in onDestroyView when one has been stored.
    private var disposable: Disposable? = null

    private var phoneNumber = ""
    private var countryCodeText = "+966"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_login , container , false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        login.setOnClickListener {
            // Input made only of spaces also counts as empty, because the watcher trims it.
            if (phoneNumber.isEmpty()) {
                // The activity may be null once the fragment is detached, and then no toast is
                // shown.
                activity?.let {
                    showToast(
                        it,
                        resources.getString(R.string.phone_is_require),
                        ToastableType.Warning
                    )
                }
                return@setOnClickListener
            }
            enterPhone()
        }
        phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Stored values are trimmed of surrounding spaces.
                phoneNumber = s.toString().trim()

            }

            override fun afterTextChanged(s: Editable) {
            }

        })
    }

    private fun enterPhone() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null field means there is no subscription to release.
        if (disposable != null)
            disposable!!.dispose()
    }
}
