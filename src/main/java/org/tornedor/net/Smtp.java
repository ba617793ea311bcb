package org.tornedor.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * SMTP communication utility (RFC 5321)<br>
 *
 * Example use:<br>
 * <pre>
 * Smtp smtp=new Smtp(server,25,verbose);
 * smtp.from(sender);
 * smtp.to(recipient);
 * PrintWriter out=smtp.getOutputStream();
 * out.print(headers+"\r\n"+body+"\r\n");
 * smtp.sendMessage();
 * smtp.close();
 * </pre>
 */

public class Smtp{
	private boolean verbose=false;
	private Socket socket=null;
	private BufferedReader br;
	private PrintWriter pw;
	/**
	 * Opens a connection to /server/ on /port/ and greets it with EHLO<br>
	 * verbosity is determined by the option flag
	 */
	public Smtp(String server,int port,boolean verboseOutput) throws IOException{
		this.verbose=verboseOutput;
		socket=new Socket(server,port);
		br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
		pw=new PrintWriter(socket.getOutputStream());
		// The server greeting must carry code 220 before EHLO is sent.
		checkReply(readReply(),220);
		sendCommand("EHLO "+socket.getLocalAddress().getHostName(),250);
	}
	private void printOut(String s){
		if(verbose) System.out.println(s);
	}
	private String readReply() throws IOException{
		String read=br.readLine();
		if(read==null) throw new IOException("SMTP connection closed");
		String reply=read;
		// multiline reply: read until a line starts with the code followed by a space
		String code=read.substring(0,3);
		// For example "250-PIPELINING" keeps the loop reading and "250 HELP" ends it.
		while(!read.startsWith(code+" ")){
			read=br.readLine();
			if(read==null) throw new IOException("SMTP connection closed: "+reply);
			reply=reply+"\n"+read;
		}
		printOut("__GOT: "+reply);
		return(reply);
	}
	private void checkReply(String reply,int expectedCode) throws IOException{
		// Matches on the leading digits, e.g. expected 354 accepts "354 Start mail input".
		if(!reply.startsWith(String.valueOf(expectedCode))) throw new IOException("SMTP error: "+reply);
	}
	/**
	 * Sends a command through the socket and checks the reply code<br>
	 * throws IOException with the server reply on any other code
	 */
	public String sendCommand(String command,int expectedCode) throws IOException{
		printOut("_SENT: "+command);
		pw.print(command+"\r\n");
		pw.flush();
		String reply=readReply();
		checkReply(reply,expectedCode);
		return(reply);
	}
	/** Takes the address between angle brackets of 'Name &lt;address&gt;' */
	private String address(String s){
		int ix=s.indexOf('<');
		if(ix==-1||s.indexOf('>',ix)==-1) return s.trim();
		return s.substring(ix+1,s.indexOf('>',ix)).trim();
	}
	/** Sets the sender */
	public void from(String address) throws IOException{
		sendCommand("MAIL FROM:<"+address(address)+">",250);
	}
	/** Adds a recipient */
	public void to(String address) throws IOException{
		sendCommand("RCPT TO:<"+address(address)+">",250);
	}
	/**
	 * Starts the message data and returns the writer<br>
	 * where headers and body are printed
	 */
	public PrintWriter getOutputStream() throws IOException{
		sendCommand("DATA",354);
		// This is the command writer itself, so printed text stays buffered until sendMessage
		// flushes it with the final dot.
		return pw;
	}
	/** Ends the message data and sends it */
	public void sendMessage() throws IOException{
		// The data must end in CRLF so that this dot stands on a line of its own.
		sendCommand(".",250);
	}
	/**
	 * Closes the connection to the server<br>
	 */
	public void close() throws IOException{
		// Any reply other than 221 throws before the streams are closed.
		sendCommand("QUIT",221);
		pw.close();
		br.close();
		socket.close();
	}
}
