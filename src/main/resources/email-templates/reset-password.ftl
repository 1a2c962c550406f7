<html>
<body>
<p>Hello ${userFullname?html},</p>
<p>A new password was asked for your account. Choose it by opening this link: <a href="${resetUrl}">${resetUrl}</a></p>
<p>If you did not ask for it, you can ignore this email.</p>
<p><a href="${homeUrl}">${homeUrl}</a></p>
</body>
</html>
