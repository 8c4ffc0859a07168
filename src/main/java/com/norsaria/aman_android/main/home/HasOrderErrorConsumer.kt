/*
 * Error handler for the hasOrder request. It passes a hasOrder() call to noInternet, disposes the
 * subscription in the shared Ref holder if it is set, hides loading and shows a no-internet toast.
 */
package com.norsaria.aman_android.main.home

import com.norsaria.aman_android.R
import com.norsaria.aman_android.utils.dissmisLoading
import com.norsaria.aman_android.utils.noInternet
import com.norsaria.aman_android.utils.showToast
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class HasOrderErrorConsumer(private val fragment : MainFragment, private val hasOrderDisposable : Ref.ObjectRef<Disposable>) : Consumer<Throwable> {
    override fun accept(it: Throwable?) {
        fragment.activity.noInternet {
            fragment.hasOrder()
        }
        hasOrderDisposable.element?.dispose();
        fragment.activity.dissmisLoading();
        fragment.activity.showToast(fragment.resources.getString(R.string.noInternet));
    }
}
