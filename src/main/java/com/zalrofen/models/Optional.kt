package com.zalrofen.models

/** Carries a nullable value through Rx subjects. */
data class Optional<T>(val data: T?)
