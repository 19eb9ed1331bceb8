/*
 * Lists five sections; their ordinals follow declaration order, starting at Overview.
 */
package com.ixlatix.android.ui

enum class MainSection { Overview, Trust, Safety, Chat, Inbox }
