/*
 * One shared instance looks up message bundles for each request's locale.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's messages, ApplicationResources.properties, in the request's locale.
 */
public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request) {
		// getBundle caches loaded bundles and falls back to broader locales, throwing
		// MissingResourceException when no bundle exists.
		return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	}
}
