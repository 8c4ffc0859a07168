/*
 * Callback passed to getBill that calls hasOrder on the consumer's fragment.
 */
package com.norsaria.aman_android.main.home

internal class InitEventsOrderCallback(private val consumer: InitEventsOrderConsumer): () -> Unit {
    override fun invoke() {
        consumer.fragment.hasOrder()
    }
}
