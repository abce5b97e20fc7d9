package com.zalrofen.services.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.declaredMembers

/** The layout id a holder class gives in its companion object (`const val`, `@JvmField val` or `val`). */
internal fun KClass<*>.companionLayout(name: String = "layoutId"): Int =
    companionObject!!.declaredMembers.first { it.name == name }.call(companionObjectInstance) as Int

/** A holder built through its (View, listener) constructor, not the one made for default arguments. */
@Suppress("UNCHECKED_CAST")
internal fun <H : Any> KClass<out H>.createHolder(view: View, listener: Any?): H =
    java.constructors.first { it.parameterTypes.size == 2 }.newInstance(view, listener) as H

internal fun ViewGroup.inflateItem(layout: Int): View =
    LayoutInflater.from(context).inflate(layout, this, false)
