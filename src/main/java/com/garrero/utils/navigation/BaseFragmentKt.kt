@file:JvmName("BaseFragmentKt")

package com.garrero.utils.navigation

const val SC_LIGHT = 1
const val SC_DARK = 0
