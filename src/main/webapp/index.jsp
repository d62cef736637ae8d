<%@ taglib prefix="mail" uri="http://in16.com/tags/mail" %>
<mail:mail to="${param.to}" from="${param.from}" cc="${param.cc}" bcc="${param.bcc}" subject="${param.subject}"
  type="${param.type}" session='<%= request.getParameter("session") %>'>${param.body}</mail:mail>
Sent to ${param.to}
