/*
 * Each call builds a new mail Session from the parsed SMTP host and port. It then assembles a
 * multipart message: one UTF-8 text part with the body, followed by one part per attachment file
 * that exists. Transport.send delivers the message, and any MessagingException goes to the caller.
 */
package lotus.domino.console;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

// Sends the QoS notification mails through the SMTP server of
// QOS_MAIL_SMTP_SERVER (host or host:port) to the QOS_MAIL_TO list
// (addresses separated by ',' or ';'). The attachments are file names,
// files that are not there are left out.

class MailNotify
{
	public static void sendMail(String from, String to, String subject, String body,
			Object[] attachments, String smtpServer) throws MessagingException
	{
		String host = smtpServer.trim();
		String port = "25";
		// Only the last colon separates host and port, so "smtp1:2525" gives host "smtp1" and port
		// "2525"; without a colon the port stays 25, and a leading colon (index 0) is left in the
		// host.
		int index = host.lastIndexOf(':');
		if (index > 0)
		{
			port = host.substring(index + 1).trim();
			host = host.substring(0, index).trim();
		}

		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		// Both values are in milliseconds, so connecting and each read may take up to 60 seconds.
		props.put("mail.smtp.connectiontimeout", "60000");
		props.put("mail.smtp.timeout", "60000");

		Session session = Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// Semicolons become commas first, so both separators work; parsing with strict set to
		// false accepts loosely formed addresses.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ','), false));
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new Date());

		Multipart mp = new MimeMultipart();

		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		mp.addBodyPart(text);

		if (attachments != null)
		{
			for (int i = 0; i < attachments.length; i++)
			{
				if (attachments[i] == null)
					continue;

				File f = new File(attachments[i].toString());
				if (!f.isFile())
					continue;

				MimeBodyPart part = new MimeBodyPart();
				try
				{
					part.attachFile(f);
				}
				catch (java.io.IOException e)
				{
					// A missing file is skipped, but a file that exists and cannot be read stops
					// the whole mail.
					throw new MessagingException("Can't attach " + f.getPath(), e);
				}
				mp.addBodyPart(part);
			}
		}

		msg.setContent(mp);

		Transport.send(msg);
	}
}
