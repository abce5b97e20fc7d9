// Stand-in for Anko's onClick (org.jetbrains.anko.sdk27.coroutines), written from the app's calls:
// the handler runs on the main thread, where click listeners run.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) = setOnClickListener { handler(it) }
