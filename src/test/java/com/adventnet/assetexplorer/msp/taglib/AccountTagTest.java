/*
 * These unit tests run AccountTag against Spring's mock servlet objects and read back the HTML and
 * script it writes. They check which option ids appear for each user type, tab and flag. They also
 * check how a preset value falls back and is stored in the session, and when nothing is printed at
 * all.
 */
package com.adventnet.assetexplorer.msp.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.manageengine.servicedesk.security.LoginFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class AccountTagTest {

	/**
	 * One request is shared by all renders in a test, so its session carries the remembered
	 * account from one render to the next.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	/** Runs the tag as a page does, behind the filter that binds the login; returns what it wrote. */
	private String render(String login, AccountTag tag) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockPageContext page = new MockPageContext(null, request, response);
		// The login is set before the filter reads getRemoteUser, so the tag sees this user.
		request.setRemoteUser(login);
		tag.setPageContext(page);
		// The tag must run inside the chain, because the filter clears the thread's login once the
		// chain returns.
		new LoginFilter().doFilter(request, response, (req, res) -> {
			try {
				tag.doStartTag();
				tag.doEndTag();
			} catch (JspException e) {
				// The chain lambda may throw only IOException or ServletException, so JspException
				// is wrapped.
				throw new ServletException(e);
			}
		});
		// Flushing moves the page writer's buffered text into the response before it is read.
		page.getOut().flush();
		return response.getContentAsString();
	}

	private static List<String> optionIds(String out) {
		List<String> ids = new ArrayList<>();
		// This takes the JSON between the accounBoxOptions assignment and the first
		// semicolon-newline, so it depends on the exact script text.
		for (Object option : new JSONArray(out.split("var accounBoxOptions = ")[1].split(";\n")[0])) {
			ids.add(((JSONObject) option).get("id").toString());
		}
		return ids;
	}

	private Object session(String name) {
		return request.getSession().getAttribute(name);
	}

	@Test
	public void technicianPickerListsPseudoOptionsThenOwnAccounts() throws Exception {
		AccountTag tag = new AccountTag();
		tag.setShowSelectAccount(true);
		tag.setShowAllAccounts(true);
		tag.setValue("3");
		String out = render("tech", tag);
		assertTrue(out.contains("<select id='__persistentAccountId__select'>"));
		assertEquals(Arrays.asList("-1", "0", "1", "2", "3"), optionIds(out));
		assertTrue(out.contains("\"text\":\"-- Select Account --\"") && out.contains("\"text\":\"All Accounts\""));
		assertTrue(out.contains("getElementById('__persistentAccountId__select').value = 3;"));
	}

	@Test
	public void rememberedAccountFallsBackToSessionAndResetsAccountUserLacks() throws Exception {
		AccountTag tag = new AccountTag();
		// With no value, the remembered account defaults to 0 and is stored in the session.
		assertTrue(render("tech", tag).contains("var valueForAccBox = 0;"));
		assertEquals("0", session("persistentAccountId"));
		request.getSession().setAttribute("persistentAccountId", "2");
		// A non-numeric value falls back to the session's 2.
		tag.setValue("Nan");
		assertTrue(render("tech", tag).contains("var valueForAccBox = 2;"));
		// Account 4 is not among tech's accounts 1 to 3, so the value resets to 0 and the session
		// follows.
		tag.setValue("4");
		assertTrue(render("tech", tag).contains("var valueForAccBox = 0;"));
		assertEquals("0", session("persistentAccountId"));
		tag.setValue("abc");
		String out = render("tech", tag);
		assertTrue(out.contains("var valueForAccBox = 0;"));
		// Without the picker flags, the options are just tech's accounts and no pseudo ids appear.
		assertEquals(Arrays.asList("1", "2", "3"), optionIds(out));
		// In the Admin tab, an account outside the user's list is kept as given.
		tag.setTabName("Admin");
		tag.setValue("4");
		assertTrue(render("tech", tag).contains("var valueForAccBox = 4;"));
	}

	@Test
	public void excludeLeavesOutMspOrganizationAndOnlyOffersJustIt() throws Exception {
		AccountTag tag = new AccountTag();
		tag.setInternalHelpdesk("exclude");
		// The exclude setting drops account 1, the MSP organization here. ONLY, in upper case,
		// offers just that account and stores 1 even though the value is 3.
		assertEquals(Arrays.asList("2", "3"), optionIds(render("tech", tag)));
		tag.setInternalHelpdesk("ONLY");
		tag.setValue("3");
		String out = render("tech", tag);
		assertEquals(Arrays.asList("1"), optionIds(out));
		assertTrue(out.contains("\"text\":\"MSP Organization\""));
		assertEquals("1", session("persistentAccountId"));
	}

	@Test
	public void helpdeskConfigGetsAllAccountsInAdminTabOrWhenAsked() throws Exception {
		List<String> all = Arrays.asList("1", "2", "3", "4");
		AccountTag tag = new AccountTag();
		tag.setTabName("Admin");
		assertEquals(all, optionIds(render("config", tag)));
		// The admin user in the Admin tab still gets only accounts 1 and 3, so the full list
		// depends on the user as well as the tab.
		assertEquals(Arrays.asList("1", "3"), optionIds(render("admin", tag)));
		tag.setTabName("");
		tag.setGetAllAccounts(true);
		assertEquals(all, optionIds(render("config", tag)));
		// getAllAccounts does not widen tech's list beyond that user's own accounts.
		assertEquals(Arrays.asList("1", "2", "3"), optionIds(render("tech", tag)));
	}

	@Test
	public void noPickerForRequesterNobodyOrHiddenTag() throws Exception {
		assertEquals("", render("requester", new AccountTag()));
		// A null login also renders nothing, rather than failing.
		assertEquals("", render(null, new AccountTag()));
		AccountTag tag = new AccountTag();
		tag.setHideAccountTag(true);
		assertEquals("", render("tech", tag));
	}

	@Test
	public void scriptNamesPageFormOnlyWhenSet() throws Exception {
		AccountTag tag = new AccountTag();
		// Without a form name, the script must not contain a bare "document." reference.
		assertFalse(render("tech", tag).contains("document.;"));
		tag.setPageFormName("accountForm");
		assertTrue(render("tech", tag).contains("return document.accountForm;"));
	}
}
