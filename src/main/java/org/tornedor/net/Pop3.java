package org.tornedor.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import org.tornedor.util.OutFile;

/**
 * POP3 communication utility (RFC 1939)<br>
 *
 * Example use:<br>
 * <pre>
 * Pop3 pop=new Pop3(user,password,server,box);
 * for(int i=1;i&lt;=pop.getMessageCount();i++) pop.getMessage(i);
 * pop.close();
 * </pre>
 */

public class Pop3{
	private int port=110;
	private String box;
	private Socket socket=null;
	private BufferedReader br;
	private PrintWriter pw;
	/**
	 * Opens a connection to /server/ and logs in with user/password<br>
	 * retrieved messages are appended to the /box/ file
	 */
	public Pop3(String user,String password,String server,String box) throws IOException{
		this.box=box;
		socket=new Socket(server,port);
		br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
		pw=new PrintWriter(socket.getOutputStream());
		// The server greeting must be +OK before any credentials are sent.
		checkReply(br.readLine());
		checkReply(sendCommand("USER "+user,false));
		checkReply(sendCommand("PASS "+password,false));
	}
	private void checkReply(String reply) throws IOException{
		// A null reply means the stream ended; it is reported the same way as a -ERR reply.
		if(reply==null||!reply.startsWith("+OK")) throw new IOException("POP3 error: "+reply);
	}
	/**
	 * Sends a command through the socket and returns the reply<br>
	 * a multiline reply holds the lines up to the single dot
	 */
	public String sendCommand(String command,boolean multiline) throws IOException{
		pw.print(command+"\r\n");
		pw.flush();
		String reply=br.readLine();
		if(reply==null) throw new IOException("POP3 connection closed");
		// Only a +OK reply to a multiline command has lines after it; a -ERR reply is returned
		// after its status line.
		if(!multiline||!reply.startsWith("+OK")) return(reply);
		String read;
		// Stops at the lone "." terminator; if the stream ends first, the lines read so far are
		// returned.
		while((read=br.readLine())!=null&&!read.equals(".")){
			if(read.startsWith(".")) read=read.substring(1); // dot-stuffing
			reply=reply+"\n"+read;
		}
		return(reply);
	}
	/**
	 * Returns the number of messages in the mailbox
	 */
	public int getMessageCount() throws IOException{
		String reply=sendCommand("STAT",false);
		checkReply(reply);
		StringTokenizer st=new StringTokenizer(reply);
		st.nextToken(); // +OK
		// The count is the second token, e.g. "+OK 2 320" gives 2.
		return Integer.parseInt(st.nextToken());
	}
	/**
	 * Appends message /number/ to the box file<br>
	 * a refused number prints the server reply
	 */
	public void getMessage(int number) throws IOException{
		String reply=sendCommand("RETR "+number,true);
		if(!reply.startsWith("+OK")){
			System.out.println(reply);
			return;
		}
		// The box file is opened and closed for each message, so retrieved messages follow one
		// another in retrieval order.
		OutFile out=new OutFile(box,true);
		// Everything after the first newline is kept, which drops the "+OK" status line.
		out.write(reply.substring(reply.indexOf('\n')+1)+System.lineSeparator());
		out.close();
	}
	/**
	 * Closes the connection to the server<br>
	 */
	public void close() throws IOException{
		// QUIT goes out before the streams close, so the server ends the session itself.
		sendCommand("QUIT",false);
		pw.close();
		br.close();
		socket.close();
	}
}
