package com.adventnet.assetexplorer.msp.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the picker tags: the property that names the select, the value and user attributes,
 * and the select element that the subclass fills from its script.
 */
public abstract class ComboBoxTag extends TagSupport {

	private String property;
	private String value;
	private String userId;

	protected void startSelectTag() throws JspException {
		try {
			pageContext.getOut().println("<select id='__" + property + "__select'>");
		} catch (IOException e) {
			throw new JspException(e);
		}
	}

	protected void closeSelectTag() throws IOException {
		pageContext.getOut().println("</select>");
	}

	protected void publishTag() throws JspException, IOException {
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
