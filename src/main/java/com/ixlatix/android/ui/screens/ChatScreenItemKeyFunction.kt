package com.ixlatix.android.ui.screens

class ChatScreenItemKeyFunction(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
  ) : Function1<Int, Any> {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
  }
