<%@ taglib prefix="mail" uri="http://in16.com/tags/mail" %>
<mail:mail to="a@x.com" from="f@x.com"/>
