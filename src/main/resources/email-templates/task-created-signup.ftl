<html>
<body>
<p><#if taskCreator?has_content>${taskCreator?html} created a task for you: <#else>A task was created for you: </#if><b>${taskName?html}</b></p>
<p>Sign up to work on it: <a href="${signupUrl}">${signupUrl}</a></p>
<p>Once signed up, open it here: <a href="${taskDirectUrl}">${taskDirectUrl}</a></p>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
