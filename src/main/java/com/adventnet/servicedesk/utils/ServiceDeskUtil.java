package com.adventnet.servicedesk.utils;

import com.manageengine.servicedesk.security.LoginFilter;

import org.json.JSONObject;

/**
 * The signed-in user, as LoginFilter binds it to the request's thread, and the MSP's own organization.
 */
public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The data file's user with this id, or the signed-in user for null. Throws when there is none.
	 */
	JSONObject getUser(Long userId) {
		String login = LoginFilter.getLogin();
		for (Object user : MSPFactory.DATA.getJSONArray("users")) {
			JSONObject candidate = (JSONObject) user;
			if (userId == null ? candidate.getString("login").equals(login) : userId == candidate.getLong("id")) {
				return candidate;
			}
		}
		throw new IllegalStateException("Unknown user: " + (userId == null ? login : userId));
	}

	public String getUserType() {
		return getUser(null).getString("type");
	}

	public boolean isUserContainsRole(String role) {
		return getUser(null).getJSONArray("roles").toList().contains(role);
	}

	public Long getAvailableOrganization() {
		return MSPFactory.DATA.getLong("mspOrganization");
	}
}
