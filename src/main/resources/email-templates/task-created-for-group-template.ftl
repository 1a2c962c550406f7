<html>
<body>
<p>A task was created for the group <b>${(groupName!"")?html}</b>: <b>${(taskName!"")?html}</b></p>
<p>Open it here: <a href="${taskDirectUrl}">${taskDirectUrl}</a></p>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
