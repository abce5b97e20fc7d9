/*
 * Limits annotated Ints to SC_LIGHT or SC_DARK, checked only in source.
 */
package com.garrero.utils.navigation

import androidx.annotation.IntDef

@IntDef(SC_LIGHT, SC_DARK)
@Retention(AnnotationRetention.SOURCE)
annotation class StatusBarColor
