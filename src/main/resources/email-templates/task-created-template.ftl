<html>
<body>
<p><#if taskCreator?has_content>${taskCreator?html} created a task for you: <#else>A task was created for you: </#if><b>${taskName?html}</b></p>
<p>Open it here: <a href="${taskDirectUrl}">${taskDirectUrl}</a></p>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
