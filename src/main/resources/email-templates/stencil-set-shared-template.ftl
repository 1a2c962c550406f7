<html>
<body>
<p>${sharedBy?html} shared the stencil set <b>${stencilName?html}</b> with you.</p>
<#if stencilUrl??>
<p>Open it here: <a href="${stencilUrl}">${stencilUrl}</a></p>
</#if>
<#if signupUrl??>
<p>Sign up to open it: <a href="${signupUrl}">${signupUrl}</a></p>
</#if>
<#if notificationSettingsUrl??>
<p>You can choose which emails you get in your <a href="${notificationSettingsUrl}">notification settings</a>.</p>
</#if>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
