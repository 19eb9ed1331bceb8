package com.ixlatix.android.ui.screens

/**
 * Returns null for every item, null items included.
 */
object ChatScreenItemNullKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? = null
  }
