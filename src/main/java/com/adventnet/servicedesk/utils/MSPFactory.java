package com.adventnet.servicedesk.utils;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Hands out the MSP utilities. The data file, msp-data.json, is read here once.
 */
public class MSPFactory {

	static final JSONObject DATA = new JSONObject(new JSONTokener(MSPFactory.class.getResourceAsStream("/msp-data.json")));

	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();

	public static AccountUtil getAccountUtil() {
		return ACCOUNT_UTIL;
	}
}
