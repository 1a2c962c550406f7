<html>
<body>
<p>Feedback from ${userFullname?html}<#if userEmail??> (${userEmail?html})</#if><#if modelId??> about model ${modelId?html}</#if>:</p>
<p>${(feedback!"")?html}</p>
</body>
</html>
