package com.ixlatix.android.ui.screens

class ChatScreenItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
  ) : Function1<Int, Any?> {
    /**
     * Same index rule as the key function; null results pass through unchanged.
     */
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
  }
