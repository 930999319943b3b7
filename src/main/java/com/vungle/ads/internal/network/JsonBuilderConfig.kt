package com.vungle.ads.internal.network

import zq.c_2

// Configures the JSON builder used by the API client.
internal object JsonBuilderConfig : (c_2) -> kotlin.Unit {
  /**
   * Being an object, this single stateless instance can be passed wherever the builder lambda is
   * expected.
   */
  override fun invoke(json: c_2) {
    with(json) {
      g(true)
      e(true)
      f(false)
    }
  }
}
