/*
 * Runs the mail program's sending mode in a child JVM against a GreenMail SMTP server on port 25
 * with one login account, then inspects what the server received as Jakarta Mail messages. The
 * tests cover ';'-separated recipients and generated headers, attachments paired with MIME types,
 * AUTH login, messages read from a file or from standard input, and the help and missing-recipient
 * exits. The received-message counts checked below equal the number of recipients each run
 * delivers to.
 */
package org.tornedor.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornedor.util.ChildJvm;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class PTTMailTest{
	static final String MAIN="org.tornedor.net.PTTMail";
	GreenMail smtp;
	@TempDir
	File dir;

	@BeforeEach
	public void startServer(){
		smtp=new GreenMail(new ServerSetup(25,"localhost",ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		smtp.setUser("user@localhost","user","password");
	}
	@AfterEach
	public void stopServer(){
		smtp.stop();
	}
	ChildJvm send(String stdin,String... args) throws Exception{
		return ChildJvm.run(dir,stdin,MAIN,args);
	}

	@Test
	public void sendsToEveryRecipientWithHeaders() throws Exception{
		// -v echoes each command as _SENT lines from Smtp, so the second RCPT shows the address
		// split out of the ';' list.
		ChildJvm run=send(null,"-b","-v","-d","-s","localhost","-f","me@example.org","-r","you@example.org;b@y.org","-j","subject one","-m","text body");
		assertEquals(0,run.exit,run.out);
		assertTrue(run.out.contains("_SENT: RCPT TO:<b@y.org>"),run.out);
		assertEquals(2,smtp.getReceivedMessages().length);
		// GreenMail creates a user for each address it delivers to, so the second recipient exists
		// here.
		assertNotNull(smtp.getUserManager().getUserByEmail("b@y.org"));
		MimeMessage m=smtp.getReceivedMessages()[0];
		assertTrue(m.getHeader("Date",null).length()>0);
		assertEquals("me@example.org",m.getHeader("From",null));
		// The To header is expected to carry only the first of the two recipients.
		assertEquals("you@example.org",m.getHeader("To",null));
		assertEquals("subject one",m.getSubject());
		assertEquals("PTT Mailer 1.1.0",m.getHeader("X-Mailer",null));
		assertEquals("me@example.org",m.getHeader("Disposition-Notification-To",null));
		assertTrue(((String)m.getContent()).startsWith("text body"));
	}

	@Test
	public void attachesFilesEncodedUnderTheirNames() throws Exception{
		byte[] bin=new byte[300];
		// A fixed seed gives the same 300 bytes on each run; they must come back byte for byte
		// after encoding.
		new Random(1).nextBytes(bin);
		Files.write(new File(dir,"a2.bin").toPath(),bin);
		Files.writeString(new File(dir,"a1.txt").toPath(),"hello attach\n");
		assertEquals(0,send(null,"-b","-r","you@example.org","-m","see files","-a","a1.txt;a2.bin","-t","text/plain;image/png").exit);
		MimeMultipart parts=(MimeMultipart)smtp.getReceivedMessages()[0].getContent();
		// Three parts: the text body, then one part per file in -a order, each typed by the -t
		// entry in the same position.
		assertEquals(3,parts.getCount());
		assertTrue(((String)parts.getBodyPart(0).getContent()).startsWith("see files"));
		assertEquals("a1.txt",parts.getBodyPart(1).getFileName());
		assertTrue(parts.getBodyPart(1).isMimeType("text/plain"));
		assertEquals("a2.bin",parts.getBodyPart(2).getFileName());
		assertTrue(parts.getBodyPart(2).isMimeType("image/png"));
		assertArrayEquals(bin,parts.getBodyPart(2).getInputStream().readAllBytes());

		// one file takes the default type
		assertEquals(0,send(null,"-b","-r","you@example.org","-a","a2.bin").exit);
		parts=(MimeMultipart)smtp.getReceivedMessages()[1].getContent();
		assertEquals(2,parts.getCount());
		assertTrue(parts.getBodyPart(1).isMimeType("application/octet-stream"));
		assertArrayEquals(bin,parts.getBodyPart(1).getInputStream().readAllBytes());

		// Two files but three types, so the run exits 1 before sending and the count stays at 2.
		ChildJvm run=send(null,"-b","-r","you@example.org","-a","a1.txt;a2.bin","-t","x/y;a/b;c/d");
		assertEquals(1,run.exit);
		assertTrue(run.out.contains("number of attachments is not equal"),run.out);
		assertEquals(2,smtp.getReceivedMessages().length);
	}

	@Test
	public void authLoginAcceptedOrRefused() throws Exception{
		assertEquals(0,send(null,"-b","-r","you@example.org","-u","user","-w","password","-m","in").exit);
		assertEquals(1,smtp.getReceivedMessages().length);
		ChildJvm run=send(null,"-b","-r","you@example.org","-u","user","-w","wrong","-m","out");
		assertEquals(1,run.exit);
		assertTrue(run.out.contains("535"),run.out);
		// with no display and no -b the failure is still reported by the exit status
		assertEquals(1,send(null,"-r","you@example.org","-u","user","-w","wrong","-m","out").exit);
		assertEquals(1,smtp.getReceivedMessages().length);
	}

	@Test
	public void messageFromFileOrStandardInput() throws Exception{
		String mail="Date: Tue, 1 Dec 2026 10:00:00 +0100\nFrom: Some One <one@example.org>\nTo: b@y.org, you@example.org\n"
				+"Subject: from file\nX-Extra: kept\n\nbody line 1\nbody line 2\n";
		Files.writeString(new File(dir,"mail.txt").toPath(),mail);
		// Recipients come from the file's To header plus -r, one copy each, so 3 messages arrive.
		assertEquals(0,send(null,"-b","-i","mail.txt","-r","c@z.org").exit);
		assertEquals(3,smtp.getReceivedMessages().length);
		assertNotNull(smtp.getUserManager().getUserByEmail("c@z.org"));
		MimeMessage m=smtp.getReceivedMessages()[0];
		assertEquals("Tue, 1 Dec 2026 10:00:00 +0100",m.getHeader("Date",null));
		assertEquals("Some One <one@example.org>",m.getHeader("From",null));
		// Return-Path is the angle-bracketed address taken out of the From header.
		assertEquals("<one@example.org>",m.getHeader("Return-Path",null));
		assertEquals("from file",m.getSubject());
		assertEquals("kept",m.getHeader("X-Extra",null));
		assertTrue(((String)m.getContent()).contains("body line 1\r\nbody line 2"));
		// With no attachments, the body is sent without a multipart boundary.
		assertFalse(((String)m.getContent()).contains("ptt_mail_boundary"));

		// Emptied so that index 0 below is the standard-input message.
		smtp.purgeEmailFromAllMailboxes();
		// With -n, the headers on standard input are not carried over: subject and sender come
		// from -j and -f and X-Extra is absent, while the body lines still arrive.
		assertEquals(0,send(mail,"-b","-n","-j","stdin subject","-f","me@example.org","-").exit);
		m=smtp.getReceivedMessages()[0];
		assertEquals("stdin subject",m.getSubject());
		assertEquals("me@example.org",m.getHeader("From",null));
		assertNull(m.getHeader("X-Extra"));
		assertTrue(((String)m.getContent()).contains("body line 1"));

		// headerless input is sent whole as the body
		assertEquals(0,send("just a body\nline two\n","-b","-n","-r","you@example.org","-").exit);
		// Index 2 means the previous standard-input run delivered two copies, so this
		// one-recipient message is the third.
		assertTrue(((String)smtp.getReceivedMessages()[2].getContent()).contains("just a body\r\nline two"));
	}

	@Test
	public void helpAndMissingRecipient() throws Exception{
		// -h exits 0 after printing usage that covers both sending and the -p POP3 mode.
		ChildJvm run=send(null,"-h");
		assertEquals(0,run.exit);
		assertTrue(run.out.contains("must be ';' separated")&&run.out.contains("-p  enter POP3 mode"),run.out);
		run=send(null,"-b","-m","text");
		assertEquals(1,run.exit);
		assertTrue(run.out.contains("Recipient Missing! Cannot Compute."),run.out);
	}
}
