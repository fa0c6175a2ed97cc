/*
 * Collects printed lines in memory and, on each flush, mails them as one plain-text message over
 * SMTP. println only appends to the buffer. flush takes a snapshot of the buffer, empties it and
 * hands the send to a background job, so nothing leaves the process until flush is called. The
 * session, sender, recipient, subject and SMTP credentials are fixed at construction and reused
 * for every mail. A failed send is reported on standard error, and its lines are not kept for a
 * later flush.
 */
package net.galnenia.commons.log;

import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.galnenia.commons.util.Jobs;

/**
 * 邮件输出实现
 * 
 *
 */
public class MailPrintable implements Printable {
    /**
     * Grows with every println until the next flush empties it.
     */
    private StringBuilder buffer = new StringBuilder();
    private Session session;
    private InternetAddress from;
    private InternetAddress mail;
    private String subject;
    private String smtphost;
    private String userName;
    private String password;

    public MailPrintable(Session session, InternetAddress from, InternetAddress mail, String subject, String smtphost, String userName, String password) {
        this.session = session;
        this.from = from;
        this.mail = mail;
        this.subject = subject;
        this.smtphost = smtphost;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public void println(String s) {
        // Lines end with a bare newline.
        buffer.append(s).append("\n");
    }

    @Override
    public void flush() {
        // The send runs on the Jobs queue, so flush returns before the mail goes out; the buffer
        // is read and cleared here, before queuing.
        final String body = buffer.toString();
        buffer.setLength(0);
        Jobs.runWithQueue(() -> {
            Transport transport = null;

            try {
                MimeMessage message = new MimeMessage(session);
                message.setFrom(from);

                message.setRecipient(Message.RecipientType.TO, mail);

                message.setSubject(subject);
                // The body is every line printed since the previous flush.
                message.setText(body);
                message.setSentDate(new Date());

                message.saveChanges();

                // A new SMTP connection is opened for each flush and logged in with the stored
                // host, user name and password.
                transport = session.getTransport("smtp");
                transport.connect(smtphost, userName, password);
                transport.sendMessage(message, message.getAllRecipients());
                transport.close();
            } catch (Throwable ex) {
                // Any failure, including connection or login errors, is only printed here, and the
                // snapshot taken in flush is then lost.
                System.err.println("failed to send mail:" + ex.getMessage());
            } finally {
                // The transport is still null if getTransport threw, and then there is nothing to
                // close.
                if (transport != null) {
                    try {
                        transport.close();
                    } catch (Throwable ex) {
                    }
                }
            }
        });
    }
}
