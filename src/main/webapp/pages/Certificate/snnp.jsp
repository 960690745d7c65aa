<% String region = "SNNP"; %>
<%@ include file="certificate.jspf" %>
