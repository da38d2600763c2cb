<%@ taglib prefix="msp" uri="/WEB-INF/account.tld" %>
<!DOCTYPE html>
<html>
<head>
<title>Account</title>
<script src="webjars/jquery/3.7.1/jquery.min.js"></script>
<script src="js/account.js"></script>
</head>
<body>
<form name="accountForm">
<input type="hidden" name="persistentAccountId">
<msp:account formName="accountForm" showSelectAccount="true" showAllAccounts="true" submitOnChange="true" value="${param.persistentAccountId}"/>
</form>
</body>
</html>
