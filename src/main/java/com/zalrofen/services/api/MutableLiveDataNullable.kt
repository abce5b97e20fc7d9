package com.zalrofen.services.api

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** LiveData whose `null` clears the value without reaching the observers. */
open class MutableLiveDataNullable<T> : MutableLiveData<T>() {

    /**
     * One wrapper per observer, so removing by the original observer finds the wrapper that
     * LiveData holds.
     */
    private val wrappers = HashMap<Observer<in T>, Observer<T>>()

    private fun wrap(observer: Observer<in T>) =
        wrappers.getOrPut(observer) { Observer { if (it != null) observer.onChanged(it) } }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, wrap(observer))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(wrap(observer))
    }

    override fun removeObserver(observer: Observer<in T>) {
        // a lifecycle-bound observer is removed by its wrapper when its owner is destroyed
        val wrapper: Observer<in T> = wrappers.remove(observer) ?: observer.also { wrappers.values.removeAll { w -> w === it } }
        super.removeObserver(wrapper)
    }
}
