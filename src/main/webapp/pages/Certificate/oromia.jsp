<% String region = "Oromia"; %>
<%@ include file="certificate.jspf" %>
