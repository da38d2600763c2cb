/*
 * Renders an account drop-down as a JSP tag, skipping all output for "Requester" users and when
 * hideAccountTag is set. doStartTag resolves the selected account id from the tag value or the
 * "persistentAccountId" session attribute, writes the wrapper div and opening select, and fills
 * optionsJSON according to internalHelpdesk and the user's roles. doEndTag closes the select and
 * calls publishTag, which emits a script that fills the select on the client when it has no
 * options, preselects the value and exposes the tag's settings as script variables and functions.
 * The fields value, hasValue, optionsJSON and userId carry state from doStartTag into publishTag,
 * so the start tag must run before the end tag.
 */
package com.adventnet.assetexplorer.msp.taglib;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountTag extends ComboBoxTag {

	/**
	 * Selected account id as text; it is "-1" or "0" for the two special options, otherwise an
	 * account id.
	 */
	private String value;
	/**
	 * True when value matched an emitted option or was accepted or reset by the checks; publishTag
	 * preselects the select only when it is true.
	 */
	private boolean hasValue = false;

	@Override
	public int doStartTag() throws JspException {
		// Reset on each start because the container may reuse a tag handler instance, which would
		// otherwise keep a stale flag.
		hasValue = false;
		try {
			// If the user-type lookup throws, output is skipped as well; doEndTag repeats the same
			// checks so it only closes what was opened here.
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				return SKIP_BODY;
			}
		} catch (Exception ex) {
			return SKIP_BODY;
		}
		if(hideAccountTag)
		{
			return SKIP_BODY;
		}
		// publishTag hard-codes "#__persistentAccountId__select", so the property name must stay
		// in step with the generated ids.
		setProperty("persistentAccountId");
		value = getValue();

		// A non-numeric user id makes new Long throw, and that exception is not caught here.
		if (getUserId()!=null && !"null".equals(getUserId())) {
			userId = new Long(getUserId());
		}
		// Blank-like values fall back to the session, then to "0", and are written back; for
		// example "Nan" with no session attribute becomes "0" and is stored.
		if (value == null || "null".equals(value) || "Nan".equals(value) || value.trim().equals(""))
		{
			value = (String) pageContext.getSession().getAttribute("persistentAccountId");
			if (value == null)
			{
				value = "0";
			}
			pageContext.getSession().setAttribute("persistentAccountId", value);
			setValue(value);
		}
		try {
			// The wrapper div opened here is closed by the first append in publishTag.
			pageContext.getOut().println("<div id='__" + getProperty() + "__renderer' class='sb'>");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		startSelectTag();

		try {

			// Keys are Long account ids and values are names, as the casts below require; the map
			// drives both EXCLUDE listing and the value check in the else branch.
			Map accountsMap = MSPFactory.getAccountUtil().getAllAccounts_ReadOnly(userId);
			ResourceBundle bnd=ResourcesUtil.getInstance().getResourceBundle((HttpServletRequest)pageContext.getRequest());
			optionsJSON = new JSONArray();

			// Option order is the select entry (-1), then the all entry (0), then the account
			// entries.
			if (showSelectAccount) {
					JSONObject selectOption = new JSONObject();
					selectOption.put("id", -1);
					selectOption.put("text", "-- " + bnd.getString("sdp.msp.selectAccount") + " --");
					optionsJSON.put(selectOption);
					if (value.equals("-1")) {
						hasValue = true;
					}
			}
			if (showAllAccounts) {
				JSONObject selectOption = new JSONObject();
				selectOption.put("id", 0);
				selectOption.put("text", bnd.getString("sdp.msp.common.allAccounts"));
				optionsJSON.put(selectOption);
				if (value.equals("0")) {
					hasValue = true;
				}
			}

			// Compared case-insensitively; ONLY forces value to the available organization and
			// lists just that account after any special entries, EXCLUDE lists every map entry
			// except it, and any other setting falls to the role-based branch.
			if (internalHelpdesk.equalsIgnoreCase(ONLY) || internalHelpdesk.equalsIgnoreCase(EXCLUDE)) {
				Long mspOrgId = ServiceDeskUtil.getInstance().getAvailableOrganization();
				if (internalHelpdesk.equalsIgnoreCase(ONLY)) {
					value = mspOrgId.toString();
					hasValue = true;
					JSONObject selectOption = new JSONObject();
					selectOption.put("id", value);
					selectOption.put("text", MSPFactory.getAccountUtil().getAccountName(mspOrgId));
					optionsJSON.put(selectOption);
					pageContext.getSession().setAttribute("persistentAccountId", value);
				} else {
					// Entries appear in the map's iteration order.
					Iterator iterator = accountsMap.keySet().iterator();
					while (iterator.hasNext()) {
						Long accountId = (Long) iterator.next();
						if (!accountId.equals(mspOrgId)) {
							String accountName = (String) accountsMap.get(accountId);
							JSONObject selectOption = new JSONObject();
							selectOption.put("id", accountId.toString());
							selectOption.put("text", accountName);
							optionsJSON.put(selectOption);
							if (value.equals(accountId.toString())) {
								hasValue = true;
							}
						}
					}
				}
			} else 
			{
				// This empty array is replaced in every branch; the second argument is true for
				// HelpdeskConfig users on the Admin tab who lack SDSiteAdmin, or for
				// HelpdeskConfig users with getAllAccounts set, and false otherwise.
				JSONArray coreOptions = new JSONArray();
				if (tabName!=null && tabName.equals("Admin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
					coreOptions = MSPFactory.getAccountUtil().getAccountsAsJSON(true,true);
				} else if (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && getAllAccounts) {
					coreOptions  = MSPFactory.getAccountUtil().getAccountsAsJSON(true,true);
				} else {
					coreOptions  = MSPFactory.getAccountUtil().getAccountsAsJSON(true,false);
				}

				// For "0" and "-1" this block is skipped, so hasValue reflects only the
				// special-option blocks above and the session flag keeps its earlier value.
				if (value != null && !value.equals("0") && !value.equals("-1")) {
					// Outside the Admin tab, a value that is not a long (toScriptValue quotes it) or is
					// missing from the user's accounts map is reset to "0" in both the field and the
					// session. Either way, hasValue ends up true.
					if(!((tabName!=null && tabName.equals("Admin")) || (toScriptValue(value).equals(value) && accountsMap.containsKey(new Long(value)))))
					{
						value = "0";
						setValue(value);
						pageContext.getSession().setAttribute("persistentAccountId", value);
						pageContext.getSession().setAttribute("persistsAccIDinThreadLocal", "true");
					}
					else
				    {				    
					    pageContext.getSession().setAttribute("persistsAccIDinThreadLocal", "false");
				    }				  
					hasValue = true;
				}

				// Role-based options are appended after any special entries.
				for(int i=0; i<coreOptions.length(); i++){
					optionsJSON.put(coreOptions.get(i));
				}
			}
		} catch (Exception e) {
			// Failures are printed and rendering goes on with whatever options were added before
			// the error.
			e.printStackTrace();
		}

		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				return EVAL_PAGE;
			}
		} catch (Exception ex) {
			return EVAL_PAGE;
		}
		if(hideAccountTag)
		{
			return EVAL_PAGE;
		}
		try {			
			// Any failure while closing or publishing is rethrown wrapped in a JspException.
			closeSelectTag();
			publishTag();
		} catch (Exception e) {
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}

	@Override
	protected void publishTag() throws JspException, IOException {

		super.publishTag();
		StringBuilder buffer = new StringBuilder();
		buffer.append("</div>");
		// The per-request nonce lets this inline script run under a Content Security Policy.
		buffer.append("<script nonce=\""+SecurityUtil.getInstance().getCSPNonce((HttpServletRequest)pageContext.getRequest())+"\">");
		buffer.append("\n");
		buffer.append("var accounBoxOptions = ").append(optionsJSON).append(";");
		buffer.append("\n");
		buffer.append("var hasValueForAccBox = ").append(hasValue).append(";");
		buffer.append("\n");
		// Numeric ids go out as bare literals and other text as a quoted string, e.g. "25" gives
		// 25 while "a1" gives "a1" in quotes.
		buffer.append("var valueForAccBox = ").append(toScriptValue(value)).append(";");
		buffer.append("\n");
		buffer.append("var accBoxSelect = jQuery(\"#__persistentAccountId__select\");");
		buffer.append("\n");
		// The client fills options only when the select has none, so server-rendered options are
		// not duplicated.
		buffer.append("if (accBoxSelect.has('option').length == 0){ ");
		buffer.append("\n");
		buffer.append("var htmlOpts = [];");
		buffer.append("\n");
		buffer.append("jQuery.each(accounBoxOptions, function(i, item) { htmlOpts.push(jQuery(new Option(item.text,item.id)).attr({'title':item.text})); });");
		buffer.append("\n");
		buffer.append("accBoxSelect.append(htmlOpts);");
		buffer.append("\n");
		buffer.append("}");
		if(hasValue){
			buffer.append("document.getElementById('__persistentAccountId__select').value = "+toScriptValue(value)+";");
			buffer.append("\n");
		}
		buffer.append("\n");
		buffer.append(" __add__accountChangeEvent();");
		buffer.append("\n");

		buffer.append(" function getPropertyElement() {");
		// formName and the property are joined into a path; a null formName yields
		// "document.null.persistentAccountId".
		buffer.append("return document.").append(formName).append(".").append(getProperty()).append(";");
		buffer.append(" }");
		buffer.append("\n");

		// getpageFormElement is emitted only for a non-empty pageFormName other than the text
		// "null".
		if (pageFormName != null && !pageFormName.equals("null") && !pageFormName.equals("")) {
			buffer.append(" function getpageFormElement() {");
			buffer.append("return document.").append(pageFormName).append(";");
			buffer.append(" }");
			buffer.append("\n");
		}

		buffer.append("	function getDependentTag() {");
		// dependentTag and validateFunction are inserted unquoted, so the page evaluates them as
		// script expressions, and null becomes the null literal.
		buffer.append("return ").append(dependentTag).append(";");
		buffer.append("	}");
		buffer.append("\n");
		buffer.append("	function getValidateFunction() {");
		buffer.append("return ").append(validateFunction).append(";");
		buffer.append("	}");
		buffer.append("\n");
		buffer.append("var submitOnChange = ").append(submitOnChange).append(";");
		// Settings below are wrapped in single quotes, so even the boolean updateHiddenField
		// arrives as the string 'true' or 'false'.
		buffer.append("var updateHiddenField = '").append(updateHiddenField).append("';");
		buffer.append("var preSubmitFunction  = '").append(preSubmitFunction).append("';");
		
		buffer.append("	var propertyEle = '").append(getProperty()).append("';");
		buffer.append("	var dependentFunctionCall = '").append(dependentFunctionCall).append("';");
		buffer.append("	var dependentDefaultSettings = '").append(dependentDefaultSettings).append("';");
		buffer.append("	var dependentAllSites = '").append(dependentAllSites).append("';");
		buffer.append("	var dependentValue = '").append(dependentValue).append("';");
		buffer.append("	var dependentParameters = '").append(dependentParameters).append("';");
		// Unquoted; a user id that was never set emits null.
		buffer.append("	var userId = ").append(userId).append(";");
		buffer.append("	var postAjaxFunction  = '").append(postAjaxFunction).append("';");
		buffer.append("</script>");
		buffer.append("\n");
		pageContext.getOut().println(buffer.toString());
	}

	/**
	 * Also serves as a numeric test: the result equals the input only when Long.parseLong accepts
	 * it, and null yields the literal null.
	 */
	private static String toScriptValue(String val) {
		if (val == null) {
			return "null";
		}
		try {
			Long.parseLong(val);
			return val;
		} catch (NumberFormatException e) {
			return JSONObject.quote(val);
		}
	}

	public void setShowAllAccounts(boolean showAllAccounts) {
		this.showAllAccounts = showAllAccounts;
	}

	public void setShowSelectAccount(boolean showSelectAccount) {
		this.showSelectAccount = showSelectAccount;
	}

	public void setHideAccountTag(boolean hideAccountTag) {
		this.hideAccountTag = hideAccountTag;
	}

	public void setSubmitOnChange(boolean submitOnChange) {
		this.submitOnChange = submitOnChange;
	}

	public void setValidateFunction(String validateFunction) {
		this.validateFunction = validateFunction;
	}

	public void setPreSubmitFunction(String preSubmitFunction) {
		this.preSubmitFunction = preSubmitFunction;
	}

	public void setPostAjaxFunction(String postAjaxFunction) {
		this.postAjaxFunction = postAjaxFunction;
	}
	
	public void setFormName(String formName) {
		this.formName = formName;
	}

	/**
	 * The attribute is named dependentElement but fills dependentTag, which getDependentTag
	 * returns.
	 */
	public void setDependentElement(String dependentTag) {
		this.dependentTag = dependentTag;
	}

	public void setDependentFunctionCall(String dependentFunctionCall) {
		this.dependentFunctionCall = dependentFunctionCall;
	}

	public void setDependentParameters(String dependentParameters) {
		this.dependentParameters = dependentParameters;
	}

	public void setDependentDefaultSettings(String dependentDefaultSettings) {
		this.dependentDefaultSettings = dependentDefaultSettings;
	}

	public void setDependentAllSites(String dependentAllSites) {
		this.dependentAllSites = dependentAllSites;
	}

	public void setDependentValue(String dependentValue) {
		this.dependentValue = dependentValue;
	}
	
	public void setUpdateHiddenField(boolean updateHiddenField) {
		this.updateHiddenField = updateHiddenField;
	}

	public void setPageFormName(String pageFormName) {
		this.pageFormName = pageFormName;
	}

	/**
	 * Only ONLY and EXCLUDE, in any case, change behavior; every other value takes the role-based
	 * listing.
	 */
	public void setInternalHelpdesk(String internalHelpdesk) {
		this.internalHelpdesk = internalHelpdesk;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	
	public void setGetAllAccounts(boolean getAllAccounts) {
		this.getAllAccounts = getAllAccounts;
	}

	private boolean showAllAccounts = false;
	private boolean showSelectAccount = false;
	private boolean hideAccountTag = false;
	private boolean submitOnChange = false;
	/**
	 * String flags are emitted quoted into the script, not as booleans.
	 */
	private String dependentDefaultSettings	= "false";
	private String dependentAllSites = "false";
	private String validateFunction;
	private String preSubmitFunction;
	private String postAjaxFunction;
	private String formName;
	private String dependentTag;
	private String dependentFunctionCall;
	private String dependentParameters = "";
	private String dependentValue = "";
	private Long userId = null;
	private boolean updateHiddenField = true;
	private String pageFormName = "";
	/**
	 * INCLUDE is never tested directly; it simply matches neither ONLY nor EXCLUDE.
	 */
	private String internalHelpdesk = INCLUDE;
	/**
	 * Rebuilt by each doStartTag that renders and read by publishTag.
	 */
	private JSONArray optionsJSON;
	private String tabName = "";
	private boolean getAllAccounts = false;
	
	private static final String INCLUDE = "INCLUDE";
	private static final String EXCLUDE = "EXCLUDE";
	private static final String ONLY = "ONLY";
}
