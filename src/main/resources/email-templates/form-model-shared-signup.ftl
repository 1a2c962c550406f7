<html>
<body>
<p>${sharedBy?html} shared the form <b>${modelName?html}</b> with you.</p>
<#if processModelDescription??>
<p>${processModelDescription?html}</p>
</#if>
<p>Sign up to open it: <a href="${modelUrl}">${modelUrl}</a></p>
<#if notificationSettingsUrl??>
<p>You can choose which emails you get in your <a href="${notificationSettingsUrl}">notification settings</a>.</p>
</#if>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
