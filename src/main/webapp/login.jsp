<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<% if (request.getAttribute("message") != null) { %>
<p class="message"><%= request.getAttribute("message") %></p>
<% } %>
<form method="post" action="loginServlet">
    <label>User name <input type="text" name="username"></label>
    <label>Password <input type="password" name="password"></label>
    <input type="submit" value="Login">
</form>
</body>
</html>
