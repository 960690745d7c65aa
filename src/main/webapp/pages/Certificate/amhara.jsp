<% String region = "Amhara"; %>
<%@ include file="certificate.jspf" %>
