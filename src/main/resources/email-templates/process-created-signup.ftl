<html>
<body>
<p>${(processCreator!"")?html} started the process <b>${(processName!"")?html}</b>, which involves you.</p>
<p>Sign up to take part: <a href="${signupUrl}">${signupUrl}</a></p>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
