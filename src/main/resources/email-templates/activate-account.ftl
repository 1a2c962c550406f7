<html>
<body>
<p>Hello ${userFullname?html},</p>
<p>Activate your account by opening this link: <a href="${activationUrl}">${activationUrl}</a></p>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
