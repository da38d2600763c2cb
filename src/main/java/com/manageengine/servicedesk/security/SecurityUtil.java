/*
 * One shared instance hands out a nonce per request. The first call draws it and stores it as a
 * request attribute, and later calls in the same request return that value.
 */
package com.manageengine.servicedesk.security;

import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Makes the nonce that the inline scripts of one page share.
 */
public class SecurityUtil {

	private static final SecurityUtil INSTANCE = new SecurityUtil();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String NONCE = "cspNonce";

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	public String getCSPNonce(HttpServletRequest request) {
		String nonce = (String) request.getAttribute(NONCE);
		if (nonce == null) {
			// 16 random bytes give 128 bits, which Base64 turns into 24 characters ending in "==".
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			nonce = Base64.getEncoder().encodeToString(bytes);
			request.setAttribute(NONCE, nonce);
		}
		return nonce;
	}
}
