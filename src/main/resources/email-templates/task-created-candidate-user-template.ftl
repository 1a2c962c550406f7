<html>
<body>
<p>A task was created that you can claim: <b>${(taskName!"")?html}</b></p>
<p>Open it here: <a href="${taskDirectUrl}">${taskDirectUrl}</a></p>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
