/*
 * Holds the shared API service objects and helpers, all taken from one ApiManager. Every property
 * is lateinit, so initApi must run before any of them is read. Reading one earlier throws
 * UninitializedPropertyAccessException. The use cases below read customer and cookieManager from
 * here.
 */
package com.garrero.utils.api

import android.content.Context
import com.zalrofen.services.api.interfaces.SharedCompanyInterface
import com.zalrofen.services.api.interfaces.SharedCustomerInterface
import com.zalrofen.services.api.interfaces.SharedManifestInterface
import com.zalrofen.services.api.interfaces.SharedRestaurantInterface
import com.zalrofen.services.api.managers.ApiManager
import com.zalrofen.services.api.managers.CookieManager
import com.squareup.moshi.Moshi

object API {

	private lateinit var apiManager: ApiManager
	lateinit var customer: SharedCustomerInterface
	lateinit var company: SharedCompanyInterface
	lateinit var restaurant: SharedRestaurantInterface
	lateinit var manifest: SharedManifestInterface
	lateinit var cookieManager: CookieManager
	lateinit var moshi: Moshi

	/**
	 * Calling this again replaces every property with values from the new manager; context is
	 * accepted but not used here.
	 */
	fun initApi(
		context: Context,
		apiManager: ApiManager
	) {
		API.apiManager = apiManager
		this.customer = apiManager.createAPI(SharedCustomerInterface::class.java)
		this.company = apiManager.createAPI(SharedCompanyInterface::class.java)
		this.restaurant = apiManager.createAPI(SharedRestaurantInterface::class.java)
		this.manifest = apiManager.createAPI(SharedManifestInterface::class.java)
		this.moshi = apiManager.moshi
		this.cookieManager = apiManager.cookieManager
	}

}
