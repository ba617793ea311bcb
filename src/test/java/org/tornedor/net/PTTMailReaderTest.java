/*
 * Runs the mail program in POP3 mode in a child JVM against a GreenMail POP3 server on port 110,
 * the port Pop3 connects to. Each test starts with one user holding two delivered messages and
 * another user with an empty mailbox. It feeds prompt commands on standard input and checks the
 * printed output, the exit status or the box file.
 */
package org.tornedor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornedor.util.ChildJvm;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class PTTMailReaderTest{
	static final String MAIN="org.tornedor.net.PTTMail";
	GreenMail pop3;
	@TempDir
	File dir;

	@BeforeEach
	public void startServer() throws Exception{
		pop3=new GreenMail(new ServerSetup(110,"localhost",ServerSetup.PROTOCOL_POP3));
		pop3.start();
		GreenMailUser you=pop3.setUser("you@example.org","you","secret");
		you.deliver(GreenMailUtil.createTextEmail("you@example.org","me@example.org","first","body one",pop3.getPop3().getServerSetup()));
		you.deliver(GreenMailUtil.createTextEmail("you@example.org","me@example.org","second","body two",pop3.getPop3().getServerSetup()));
		pop3.setUser("empty@example.org","empty","secret");
	}
	@AfterEach
	public void stopServer(){
		pop3.stop();
	}
	ChildJvm read(String stdin,String... args) throws Exception{
		return ChildJvm.run(dir,stdin,MAIN,args);
	}

	@Test
	public void readsTheMailboxAtThePrompt() throws Exception{
		// The script lists and counts (each prints the count), sends an empty line that prints the
		// help hint, gives r without a number, reads message 2, asks for help and quits.
		ChildJvm run=read("l\ns\n\nr\nr 2\nh\nq\n","-p","-s","localhost","-u","you","-w","secret");
		assertEquals(0,run.exit,run.out);
		assertTrue(run.out.startsWith("Connecting to you@localhost mailbox...\nThere are 2 messages.\nWaiting for user Input"),run.out);
		assertTrue(run.out.contains("There are 2 messages.\nThere are 2 messages.\nType h or help for help message...\n"
				+"retr command requires an integer argument"),run.out);
		assertTrue(run.out.contains("Subject: second")&&run.out.contains("body two")&&!run.out.contains("body one"),run.out);
		assertTrue(run.out.contains("r|retr #    read message number #"),run.out);
	}

	@Test
	public void retrievedMessagesAreAppendedToTheBox() throws Exception{
		// With -o, retrieved messages are appended to the named file instead of printed, in
		// retrieval order.
		ChildJvm run=read("r 1\nr 2\nq\n","-p","-s","localhost","-u","you","-w","secret","-o","mbox.txt");
		assertFalse(run.out.contains("body one"),run.out);
		String box=Files.readString(new File(dir,"mbox.txt").toPath());
		assertTrue(box.indexOf("Subject: first")<box.indexOf("Subject: second")&&box.contains("body one"),box);
	}

	@Test
	public void emptyMailboxEndsUnlessInteractive() throws Exception{
		ChildJvm run=read("l\nq\n","-p","-s","localhost","-u","empty","-w","secret");
		assertEquals("Connecting to empty@localhost mailbox...\nThere are no messages.\n",run.out);
		// Without -i an empty mailbox ends after the count; with -i the prompt still runs and l
		// reports 0.
		run=read("l\nq\n","-p","-s","localhost","-u","empty","-w","secret","-i");
		assertTrue(run.out.contains("There are 0 messages.\nWaiting for user Input")&&run.out.endsWith("There are 0 messages.\n"),run.out);
	}

	@Test
	public void refusedLoginOrMessageNumber() throws Exception{
		ChildJvm run=read("q\n","-p","-b","-s","localhost","-u","you","-w","wrong");
		assertEquals(1,run.exit);
		// The refused password surfaces as the IOException text from Pop3.checkReply, with exit 1
		// under -b.
		assertTrue(run.out.contains("POP3 error: -ERR")&&!run.out.contains("NullPointerException"),run.out);
		// Message 9 is beyond the two held, so the server's -ERR reply is printed by getMessage
		// and the argument-check message must not appear.
		run=read("r 9\nq\n","-p","-s","localhost","-u","you","-w","secret");
		assertTrue(run.out.contains("\n-ERR"),run.out);
		assertFalse(run.out.contains("retr command requires"),run.out);
	}
}
