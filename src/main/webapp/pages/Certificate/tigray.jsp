<% String region = "Tigray"; %>
<%@ include file="certificate.jspf" %>
