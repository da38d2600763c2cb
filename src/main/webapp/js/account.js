/*
 * The account picker's change handler. It reads only what AccountTag's script declares.
 */
function __add__accountChangeEvent() {
	function callNamed(name) {
		if (name !== '' && name !== 'null') {
			window[name]();
		}
	}
	jQuery("#__persistentAccountId__select").change(function () {
		var picked = this.value;
		var field = null;
		try {
			field = getPropertyElement();
		} catch (e) {
			// The page gave no formName.
		}
		var validate = getValidateFunction();
		if (typeof validate === 'function' && validate(picked) === false) {
			return;
		}
		if (updateHiddenField === 'true' && field) {
			field.value = picked;
		}
		if (submitOnChange) {
			callNamed(preSubmitFunction);
			(typeof getpageFormElement === 'function' ? getpageFormElement() : field.form).submit();
		} else if (getDependentTag() != null && typeof window[dependentFunctionCall] === 'function') {
			window[dependentFunctionCall](picked, getDependentTag(), dependentParameters, dependentDefaultSettings, dependentAllSites, dependentValue, userId);
			callNamed(postAjaxFunction);
		}
	});
}
