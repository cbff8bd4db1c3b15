/*
 * Holds one shared Api instance: api builds it lazily from the stored current account's token,
 * while createApi replaces it outright.
 */
package com.sydatec.vk.api;

import android.content.Context;

import vk.api.Api;

public class ManagerAPI {
	private static Api api = null;

	public static Api api(Context C) {

		if (api == null) {
			Constants._account.restore(C);
			api = new Api(Constants._account.access_token, Constants.API_ID);
		}

		return api;
	}

	public static void createApi(final String token, final String API_ID) {
		api = new Api(token, API_ID);
	}

	
}
