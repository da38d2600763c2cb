/*
 * These integration tests drive a locally running server with HtmlUnit. They sign in with HTTP
 * credentials and check the account select on the home page, both before and after choosing an
 * account.
 */
package com.adventnet.assetexplorer.msp.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.htmlunit.DefaultCredentialsProvider;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlOption;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.Test;

/** The example page in Jetty, signed in through the realm of src/main/jetty/realm.properties. */
public class AccountPageIT {

	private static HtmlPage signIn(WebClient client, String login) throws Exception {
		((DefaultCredentialsProvider) client.getCredentialsProvider()).addCredentials(login, login.toCharArray());
		HtmlPage page = client.getPage("http://localhost:8080/");
		// The test waits up to two seconds so the page script can fill the select before the
		// caller reads it.
		client.waitForBackgroundJavaScript(2000);
		return page;
	}

	@Test
	public void technicianPicksAccountAndPageComesBackWithIt() throws Exception {
		try (WebClient client = new WebClient()) {
			HtmlSelect select = signIn(client, "tech").getHtmlElementById("__persistentAccountId__select");
			List<String> ids = new ArrayList<>();
			for (HtmlOption option : select.getOptions()) {
				ids.add(option.getValueAttribute());
			}
			// Two pseudo options come first, then the technician's accounts 1 to 3.
			assertEquals(Arrays.asList("-1", "0", "1", "2", "3"), ids);
			// Picking option 2 should make the page script reload the page with
			// persistentAccountId=2, and the wait lets that reload finish.
			select.setSelectedAttribute("2", true);
			client.waitForBackgroundJavaScript(2000);
			// The select is looked up again because the old element belongs to the page that was
			// replaced.
			HtmlPage reloaded = (HtmlPage) client.getCurrentWindow().getEnclosedPage();
			select = reloaded.getHtmlElementById("__persistentAccountId__select");
			assertEquals("http://localhost:8080/?persistentAccountId=2", reloaded.getUrl().toString());
			assertEquals("2", select.getSelectedOptions().get(0).getValueAttribute());
		}
	}

	@Test
	public void requesterGetsNoPicker() throws Exception {
		try (WebClient client = new WebClient()) {
			// A requester's page has no select, so getElementById returns null.
			assertNull(signIn(client, "requester").getElementById("__persistentAccountId__select"));
		}
	}
}
