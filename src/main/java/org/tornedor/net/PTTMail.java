/*
 * Builds and sends one e-mail through the Smtp class from command-line options, or hands control
 * to PTTMailReader when -p is given. main parses the flags into a Hashtable keyed by option name
 * and fills in defaults. It can pre-read the header block of an input file or of standard input.
 * It then authenticates, sends the sender and recipients, and writes the headers, the -m text, the
 * rest of the input and any base64 attachments to the Smtp writer before sending. The static
 * background flag is shared by main and error: it decides whether a failure ends the process with
 * status 1 at once, or whether that is left to the close handler of the error window.
 */
package org.tornedor.net;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Simple Java application that allows to send e-mails composed of a message with eventual attachments, 
 * and also to enter POP3 mode.
 * (PTTMailReader.class is required for entering pop3 mode)
 */
public class PTTMail {
	
	final static String RELEASE = "1.1.0";
	/**
	 * Line terminator for everything written to the SMTP writer; the verbose console echo uses
	 * plain \n instead.
	 */
	final static String CRLF = "\r\n";
	static boolean background = false;

	/**
	 * Prints the option table. The POP3 section appears only when a PTTMailReader can be
	 * constructed, so a missing class just leaves that section out.
	 */
	private static void usage() {
		System.out.println("PTTMail v"+RELEASE+" (c)2002-2020 Sample Dev\n"
		+"  Options:                      Default_Values__\n"
		+"    -s  SMTP server             localhost       \n"
		+"    -f  sender                  user.name       \n"
		+"    -r  recipient(s)                            \n"
		+"    -j  subject                 \"no subject\"  \n"
		+"    -m  message                                 \n"
		+"    -a  attachment_file(s)                      \n"
		+"    -t  attachment_mime_type(s) application/octet-stream\n"
		+"    -d  enable disposition-notification-to sender\n"
		+"    -b  force to background (disable error popup)\n"
		+"  (multiple recipients or attachments must be ';' separated)\n"
		+"  Authentication (enabled when user option is present):\n"
		+"    -u  user name                               \n"
		+"    -w  password                (prompt for it) \n"
		+"  Advanced:                                     \n"
		+"    -i  add recipients and sends data from given file\n"
		+"    -   add recipients and sends data from standard input\n"
		+"    -n  ignore extra headers from input file    \n"
		+"  (extracts sender and subject from input file if not specified on command line)\n");
		try {
			// check if available
			new PTTMailReader();
			System.out.println("  -p  enter POP3 mode: \n"
			+"    -s  POP3 server             localhost       \n"
			+"    -u  user name               (prompt for it) \n"
			+"    -w  password                (prompt for it) \n"
			+"    -o  output mailbox file     standard output \n"
			+"    -i  force interactive mode even if no msgs  \n");
		}
		catch(NoClassDefFoundError e) {
		}
	}

	/**
	 * Shows the message in a small window unless background is set. Closing the window ends the
	 * process with status 1, because main does not exit by itself in that case.
	 */
	static void error(String err) {
		if(!background)
			try {
				JFrame frame = new JFrame();
				frame.setSize(600,200);
				frame.setLocation(100,200);
				frame.setTitle("PTTMail error");
				frame.getContentPane().add(new JLabel("  Sending e-mail error: " + err));
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.addWindowListener(new WindowListener() { 
					public void windowActivated(WindowEvent e) {}
					// With DISPOSE_ON_CLOSE, closing fires windowClosing and then windowClosed
					// after disposal; both exit, so whichever runs first ends the process.
					public void windowClosed(WindowEvent e) { System.exit(1); }
					public void windowClosing(WindowEvent e) { System.exit(1); }
					public void windowDeactivated(WindowEvent e) {}
					public void windowDeiconified(WindowEvent e) {}
					public void windowIconified(WindowEvent e) {}
					public void windowOpened(WindowEvent e) {}
				});
				frame.setVisible(true);
			}
			// no display: the error is left to the console, and the caller exits 1 as with -b
			catch (Throwable e) { background = true; }
	}

	public static void main(String[] args) {
		try {
			boolean verbose = false;
			boolean multipart = false;
			boolean disposition = false;
			boolean pop3 = false;
			boolean stdin = false;
			boolean ignoreheaders = false;
			int smtpPort = 25;
			String mailUser = null;
			String mailPass = null;
			Hashtable<String, String> options = new Hashtable<String, String>();
			// Flags that take no value are matched first. Any other argument starting with '-'
			// takes the next argument as its value and skips it, so "-r a@b" stores '-r' -> 'a@b'.
			// A dash option in last position, or a bare word, is dropped, and a repeated option
			// overwrites the earlier value.
			for(int i=0; i < args.length; i++) {
				if(args[i].equals("-h") || args[i].equals("--help")) {
					usage();
					System.exit(0);
				}
				else
					if(args[i].equals("-v"))
						verbose = true;
					else 
						if(args[i].equals("-d"))
							disposition = true;
						else 
							if(args[i].equals("-b"))
								background = true;
							else
								if(args[i].equals("-p"))
									pop3 = true;
								else
									if(args[i].equals("-n"))
										ignoreheaders = true;
									else 
										if(args[i].equals("-"))
											stdin = true;
										else 
											if(args[i].startsWith("-") && i+1 < args.length) {
												options.put(args[i], args[i+1]);
												i++;
											}
			}
			// default values
			if(options.get("-s") == null) {
				options.put("-s", "localhost");
				if(verbose)
					System.out.println("Setting server to 'localhost'");
			}
			mailUser = options.get("-u");
			// POP3 mode always needs a user, so it prompts for one. In send mode a missing user
			// simply leaves authentication off.
			if(pop3 && (mailUser == null || mailUser.trim().equals("")))
				mailUser = System.console().readLine("Username: ");
			mailPass = options.get("-w");
			// Any user, whether given or prompted, triggers a password prompt when -w is absent or
			// blank.
			if(mailUser != null && (mailPass == null || mailPass.trim().equals(""))) {
				char[] passArray = System.console().readPassword("Password for " + mailUser + ": ");
				mailPass = new String(passArray);
			}
			if(pop3) {
				try {
					// After a normal run POP3 mode ends the process with status 0, or with status
					// 1 when the reader class cannot be loaded. Sending code below is reached only
					// without -p.
					PTTMailReader mr = new PTTMailReader(
											options.get("-s"), 
											mailUser, 
											mailPass,
											options.get("-o"),
											Arrays.asList(args).contains("-i"));
					mr.run();
					mr = null;
				}
				catch(NoClassDefFoundError nc) {
					System.out.println("PTTMailReader.class missing, " +
									"cannot enter pop3 mode, sorry :(");
					System.exit(1);
				}
				System.exit(0);
			}
			String text = null;
			String attachType = null;
			String date = null;
			String mailFrom = null;
			String rcptTo = null;
			String subject = null;
			String inFile = null;
			String headers = null;
			String boundary = null;
			BufferedReader reader = null;
			//
			// pre-parsing
			//
			SimpleDateFormat sdf =
				new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZZZ",
                                     new Locale("en"));
			// Default Date header: day name, day, month, year, time and numeric zone offset,
			// formatted in English. A Date: line in the input replaces it.
			date = sdf.format(new Date());
			inFile = options.get("-i");
			if((inFile != null && !inFile.trim().equals("")) || stdin)
				try {
					if(stdin)
						reader = new BufferedReader( new InputStreamReader( System.in ));
					else 
						reader = new BufferedReader(new FileReader(inFile));
					headers = "";
					// The mark is set before any header line is read. If nothing header-like is
					// found, the reader is reset so that the input can be copied as the body; the
					// reset needs the first block, up to the first empty line, to fit in 1 MiB.
					reader.mark(1048576);
					// Reads lines up to the first empty one. It captures From, To, Subject and
					// Date values and drops "From " envelope lines and X-Mailer lines. Every other
					// line is kept in headers unless -n was given.
					while((text=reader.readLine()) != null) {
						// identify attachments
						if(text.toLowerCase().indexOf(" boundary=\"")>-1) {
							// For a line containing ` boundary="abc"`, skipping the 11-character
							// marker leaves 'abc"', and dropping the last character leaves 'abc'.
							// The body copy later matches lines starting with '--abc'.
							boundary=text.substring(text.toLowerCase().indexOf(" boundary=\"")+11);
							boundary=boundary.substring(0, boundary.length()-1);
						}
						if(text.equals(""))
							break; // end of header
						else
							if(text.startsWith("From ") || 
							   text.startsWith("X-Mailer"))
								continue; // ignore
							else
								if(text.startsWith("Date: ")) 
									date = text.substring(6).trim(); // default
								else
									if(text.startsWith("From: ")) 
										mailFrom = text.substring(6).trim(); // default
									else
										if(text.startsWith("To: ")) 
											rcptTo = text.substring(4).trim().replace(',', ';');
										else
											if(text.startsWith("Subject: "))
												subject = text.substring(9).trim();
											else
											if(!ignoreheaders)
												headers+=(text+CRLF);
					}
					if(mailFrom == null && rcptTo == null && subject == null && headers.equals(""))
						reader.reset();
				}
				catch(IOException ioe) {
					System.out.println("reading input: IO error\n" + ioe);
					System.exit(1);
				}
			// Recipients from the input and from -r are joined. For example, "To: a, b" plus "-r
			// c" gives 'a; b;c', which is split on ';' and trimmed later.
			text = options.get("-r");
			if(rcptTo == null)
				rcptTo = text;
			else
				if(text != null)
					rcptTo += (";"+text);
			if(rcptTo == null || rcptTo.trim().equals("")) {
				usage();
				System.out.println("Recipient Missing! Cannot Compute.");
				System.exit(1);
			}
			// attachments enable
			if(options.get("-a") != null) {
				multipart = true;
				ignoreheaders = true;
				attachType = options.get("-t");
				if(attachType == null)
					attachType = "application/octet-stream";
			}
			// The port is always 25, since no option changes smtpPort.
			Smtp smtp = new Smtp(options.get("-s"), smtpPort, verbose);
			// authentication
			if(mailUser != null && mailPass != null) {
				Base64.Encoder enc = Base64.getMimeEncoder();
				// AUTH LOGIN exchange: the user name and then the password are sent
				// base64-encoded, each with the reply code expected at that step (334 to continue,
				// 235 on success).
				smtp.sendCommand("AUTH LOGIN", 334);
				smtp.sendCommand(enc.encodeToString(mailUser.getBytes()), 334);
				smtp.sendCommand(enc.encodeToString(mailPass.getBytes()), 235);
				enc = null;
			}

			// -f overrides a From: taken from the input, and the local account name is the last
			// fallback.
			text = options.get("-f");
			if(text != null)
				mailFrom = text;
			if(mailFrom == null)
				mailFrom = System.getProperty("user.name");
			if(verbose)
				System.out.println("From: " + mailFrom);
			smtp.from(mailFrom);
			// recipients
			if(rcptTo.indexOf(';') != -1) {
				StringTokenizer tokens = new StringTokenizer(rcptTo,";");
				while(tokens.hasMoreTokens()) {
					String token=tokens.nextToken().trim();
					if(verbose)
						System.out.println("To: " + token);
					smtp.to(token);
				}
				// get the first for the header
				rcptTo=rcptTo.substring(0, rcptTo.indexOf(';')).trim();
			}
			else {
				if(verbose)
					System.out.println("To: " + rcptTo);
				smtp.to(rcptTo);
			}
			PrintWriter out = smtp.getOutputStream();
			//
			// headers
			//

			text = options.get("-j");
			if(text != null)
				subject = text;
			if(subject == null)
				subject = "no subject";
			if(verbose) {
				System.out.println("Date: " + date);
				System.out.println("Subject: " + subject);
				System.out.println("X-Mailer: PTT Mailer " + RELEASE);
				if(disposition)
					System.out.println("Disposition-Notification-To: " + mailFrom);
				if(multipart)
				System.out.println("MIME-Version: 1.0\n" +
									"Content-Type: multipart/mixed; \n" +
									"  boundary=\"----ptt_mail_boundary\"\n\n"+
									"This is a multi-part message in MIME format.\n" +
									"------ptt_mail_boundary\n" +
									"Content-Type: text/plain; charset=ISO-8859-15; format=flowed\n" +
									"Content-Transfer-Encoding: 7bit\n");
			}
			// Generated headers come first. Headers kept from the input follow them, and the MIME
			// preamble comes last so that it sits directly above the blank line that ends the
			// header section.
			out.print("Date: " + date + CRLF);
			out.print("From: " + mailFrom + CRLF);
			out.print("To: " + rcptTo + CRLF);
			out.print("Subject: " + subject + CRLF);
			out.print("X-Mailer: PTT Mailer " + RELEASE + CRLF);
			if(disposition)
				out.print("Disposition-Notification-To: " + mailFrom + CRLF);
			// headers is empty after a reset, and -a or -n keep it out of the message.
			if(reader != null && !ignoreheaders) {
				if(verbose)
					System.out.println(headers);
				out.print(headers);
			}
			if(multipart)
				out.print("MIME-Version: 1.0" + CRLF +
							"Content-Type: multipart/mixed; " + CRLF +
							"  boundary=\"----ptt_mail_boundary\"" + CRLF +
							CRLF+
							"This is a multi-part message in MIME format." + CRLF +
							"------ptt_mail_boundary" + CRLF +
							"Content-Type: text/plain; charset=ISO-8859-15; format=flowed" + CRLF +
							"Content-Transfer-Encoding: 7bit" + CRLF);
			out.print(CRLF);
			if(verbose)
				System.out.println();
			//
			// body
			//
			if((text = options.get("-m")) == null)
				text = "";
			if(verbose) {
				System.out.println(text);
				System.out.println();
			}
			// The -m text, or an empty line when -m is absent, always comes before any copied
			// input.
			out.print(text + CRLF);
			out.print(CRLF);
			out.flush();
			//
			// copy the rest of the input (headers and body)
			//
			if(reader != null) {
				// Continues from where the header scan stopped, or from the first line after a
				// reset.
				int lines=0;
				while((text=reader.readLine()) != null) {
					// replace the original boundaries with our own
					if(multipart && text.startsWith("--" + boundary)) {
						// Input boundaries are renamed to ours. The closing "--boundary--" line
						// stops the copy because our own closing line is written after the
						// attachments. The input's preamble sentence becomes a blank line because
						// ours was already written.
						if(text.endsWith("--")) break;
						out.print("------ptt_mail_boundary"+CRLF);
					}
					else
						if(multipart && text.startsWith("This is a multi-part message in MIME format."))
							out.print(CRLF);
						else            
							out.print(text + CRLF);
					lines+=1;
					// flush every 30 lines
					if(lines==30) {
						out.flush();
						lines=0;
					}
				}
			}
			out.flush();
			//
			// attachments
			//
			if(multipart) {
				// There are 32 attachment slots. Names and types are split on ';' and paired by
				// position, so "-a a.pdf;b.png -t application/pdf;image/png" gives two parts. A
				// single type without ';' is copied to every attachment.
				String[] attachs = new String[32];
				String[] attachTypes = new String[32];
				int attachCount = 0;
				int typeCount = 0;
				text = options.get("-a");
				// With a single attachment and no ';', attachCount stays 0 and the file goes into
				// slot 0. The check before the loop below then raises the count to 1.
				if(text.indexOf(';')!=-1) {
					StringTokenizer tokens = new StringTokenizer(text,";");
					while(tokens.hasMoreTokens()) {
						String token=tokens.nextToken().trim();
						attachs[attachCount]=token;
						attachCount+=1;
					}
				}
				else {
					attachs[0] = text;
					attachTypes[0] = attachType;
				}
				if(attachCount > 0 && attachType.indexOf(';')!=-1) {
					StringTokenizer tokens = new StringTokenizer(attachType,";");
					while(tokens.hasMoreTokens()) {
						String token=tokens.nextToken().trim();
						attachTypes[typeCount]=token;
						typeCount+=1;
					}
				}
				else {
					for(typeCount=0; typeCount < attachCount; typeCount++)
						attachTypes[typeCount] = attachType;
				}
				// Counts must match once they are split. For example, three files with two
				// ';'-separated types end the process with status 1 before anything is encoded.
				if(attachCount != typeCount) {
					System.out.println("number of attachments is not equal to attach types number\n");
					System.exit(1);
				}
				try {
					if(attachCount == 0) attachCount++;
					for(int i=0; i < attachCount; i++) {
						text=attachs[i];
						attachType=attachTypes[i];
						if(verbose)
							System.out.println(CRLF + "------ptt_mail_boundary\n" +
										"Content-Type: " + attachType + " ; name=\"" + text.substring(text.lastIndexOf('/') + 1) + "\"\n" +
										"Content-Transfer-Encoding:  base64\n" +
										"Content-Disposition: attachment; filename=\"" + text.substring(text.lastIndexOf('/') + 1) + "\"\n" +
										"\n");
						out.print(CRLF + "------ptt_mail_boundary" + CRLF +
								"Content-Type: " + attachType + " ; name=\"" + text.substring(text.lastIndexOf('/') + 1) + "\"" + CRLF +
								"Content-Transfer-Encoding:  base64" + CRLF +
								"Content-Disposition: attachment; filename=\"" + text.substring(text.lastIndexOf('/') + 1) + "\"" + CRLF +
								CRLF);
						DataInputStream ins = new DataInputStream(new BufferedInputStream(new FileInputStream(text)));
						// encode
						Base64.Encoder enc = Base64.getMimeEncoder();
						// The file is read into one buffer sized by available() and MIME
						// base64-encoded. The encoder's output lines are split on CR and LF and
						// written back with CRLF.
						int size = ins.available();
						byte[] buf = new byte[size];
						ins.read(buf,0,size);
						ins.close();
						String outs = enc.encodeToString(buf);
						StringTokenizer tokens = new StringTokenizer(outs,"\r\n");
						while(tokens.hasMoreTokens()) {
							out.print(tokens.nextToken() + CRLF);
						}
						if(verbose)
							System.out.println("[... attachment file ...]\n");
						out.flush();
					}
				}
				catch(IOException ioe) {
					System.out.println("encoding attachment: IO error\n" + ioe);
					System.exit(1);
				}
			}
			// tail the boundary
			if(multipart) {
				if(verbose)
					System.out.println("------ptt_mail_boundary--");
				// The closing boundary is written once, after the text part, the copied input and
				// every attachment.
				out.print("------ptt_mail_boundary--" + CRLF);
			}
			out.flush();

			// and send message
			smtp.sendMessage();
			smtp.close();
		}
		catch(IOException ioe) {
			error(ioe.toString());
			System.err.println(ioe);
			if(background) System.exit(1);
		}
		catch(Throwable te) {
			error(te.toString()); 
			System.err.println(te);
			System.out.println("Couldn't setup specified SMTP server! Cannot Complete Operation.");
			if(background) System.exit(1);
		}
	}
}
