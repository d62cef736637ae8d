/*
 * A JSP body tag that sends one email whose text is the tag's buffered body. Attribute setters
 * store the recipients, sender, subject, mail server or JNDI session name and content type in
 * fields. doStartTag asks for the body to be buffered, and doEndTag builds a MimeMessage from
 * those fields and sends it through Transport. It then puts every field back to its default in a
 * finally block. Mail and naming failures reach the page as JspTagException.
 */
package com.in16.tags.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailTag extends BodyTagSupport {

    private String to = null;
    private String from = null;
    /**
     * Recipient fields hold comma-separated address lists; cc and bcc are only applied when they
     * have been set.
     */
    private String cc = null;
    private String bcc = null;
    private String subject = "";
    /**
     * When set, this is a JNDI name, and the looked-up Session is used in place of one built from
     * server.
     */
    private String session = null;
    private String server = "localhost";
    private String type = "text";
    private Message message = null;
    
    public void setTo(String strTo){
        this.to = strTo;
    }

    public void setFrom(String strFrom){
        this.from = strFrom;
    }

    public void setCc(String strCc){
        this.cc = strCc;
    }

    public void setBcc(String strBcc){
        this.bcc = strBcc;
    }

    public void setSubject(String strSubject){
        this.subject = strSubject;
    }

    public void setSession(String strSession){
        this.session = strSession;
    }

    public void setServer(String strServer){
        this.server = strServer;
    }

    public void setType(String strType){
        this.type = strType;
    }

    public int doStartTag() throws JspException{
         return EVAL_BODY_BUFFERED;
     }

    /**
     * Only without a JNDI name does the server value matter: it becomes mail.smtp.host for a new,
     * non-shared Session.
     */
    private Session getSession() throws NamingException{
        if(this.session != null){
            Context ctx = new InitialContext();
            return (Session) ctx.lookup(this.session);
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", server);
        return Session.getInstance(props, null);
    }

    public InternetAddress[] parseAddresses(String addresses) throws AddressException{
        List list = new ArrayList();
        StringTokenizer st = new StringTokenizer(addresses,",");
        while(st.hasMoreTokens()){
            list.add( new InternetAddress(st.nextToken()) );
        }
        return (InternetAddress [])
                    list.toArray( new InternetAddress[list.size()] );
    }


    public int doEndTag() throws JspException{
       try{
          this.message = new MimeMessage(this.getSession());
          this.message.setRecipients(Message.RecipientType.TO,parseAddresses(this.to));
          if(this.cc != null) this.message.setRecipients(Message.RecipientType.CC,parseAddresses(this.cc));
          if(this.bcc != null) this.message.setRecipients(Message.RecipientType.BCC,parseAddresses(this.bcc));
          this.message.setFrom(new InternetAddress(this.from));
          this.message.setSubject(this.subject);
          // getString() holds the buffered tag body because doStartTag asked for
          // EVAL_BODY_BUFFERED; an empty tag has no body content and sends an empty text.
          // A newline is appended to it.
          String messageBody = (this.getBodyContent() == null ? "" : this.getBodyContent().getString())+"\n";
          String mimeType = "text/plain";
          // The comparison ignores case, so "HTML" selects text/html, while any other value,
          // including the default "text", sends text/plain.
          if(this.type.equalsIgnoreCase("html")) mimeType = "text/html";
          this.message.setContent(messageBody,mimeType);
          Transport.send(this.message);
       } catch (MessagingException me){
            me.printStackTrace();
            // The exception text is kept in the tag exception's message, which is prefixed with
            // the exception type.
            throw new JspTagException("MessagingException: "+me.getMessage());
       } catch (NamingException ne){
            throw new JspTagException("NamingException: "+ne.getMessage());
       } finally{
           // reset attributes so a reused handler starts with the defaults
           this.to = null;
           this.from = null;
           this.cc = null;
           this.bcc = null;
           this.subject = "";
           this.server = "localhost";
           this.session = null;
           this.type = "text";
       }
       // Once the mail has gone, the rest of the page is evaluated as usual.
       return EVAL_PAGE;
    }


}
