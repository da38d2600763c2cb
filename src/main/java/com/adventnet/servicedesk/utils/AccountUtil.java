package com.adventnet.servicedesk.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts of the data file, by id, and the accounts that each user may see.
 */
public class AccountUtil {

	private final Map<Long, String> names = new LinkedHashMap<>();

	AccountUtil() {
		for (Object account : MSPFactory.DATA.getJSONArray("accounts")) {
			names.put(((JSONObject) account).getLong("id"), ((JSONObject) account).getString("name"));
		}
	}

	/**
	 * The accounts of the user with this id, or of the signed-in user for null: id to name.
	 */
	public Map getAllAccounts_ReadOnly(Long userId) {
		Map<Long, String> accounts = new LinkedHashMap<>();
		for (Object id : ServiceDeskUtil.getInstance().getUser(userId).getJSONArray("accounts")) {
			Long accountId = ((Number) id).longValue();
			accounts.put(accountId, names.get(accountId));
		}
		return Collections.unmodifiableMap(accounts);
	}

	public String getAccountName(Long accountId) {
		return names.get(accountId);
	}

	/**
	 * Options {"id", "text"} for all accounts, or for the signed-in user's accounts alone.
	 */
	public JSONArray getAccountsAsJSON(boolean includeMspOrganization, boolean allAccounts) {
		Map<Long, String> accounts = allAccounts ? names : getAllAccounts_ReadOnly(null);
		Long mspOrgId = ServiceDeskUtil.getInstance().getAvailableOrganization();
		JSONArray options = new JSONArray();
		for (Map.Entry<Long, String> account : accounts.entrySet()) {
			if (includeMspOrganization || !account.getKey().equals(mspOrgId)) {
				options.put(new JSONObject().put("id", account.getKey().toString()).put("text", account.getValue()));
			}
		}
		return options;
	}
}
