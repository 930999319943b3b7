/*
 * Fetches the SignalManager service from the ServiceLocator for the given context each time it is
 * invoked, returning it untyped.
 */
package com.vungle.ads.internal.network

import android.content.Context
import com.vungle.ads.ServiceLocator
import com.vungle.ads.internal.signals.SignalManager

internal class SignalManagerProvider(private val context: Context) : () -> Any? {
  override fun invoke(): Any? {
    return ServiceLocator.getInstance(context).getService(SignalManager::class.java)
  }
}
