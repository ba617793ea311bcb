package org.tornedor.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * FTP communication utility<br>
 *
 * Example use:<br>
 * <pre>
 * FTP ftp=new FTP(hostname,username,passwd,mode);
 * if(ftp.connected){
 *         ftp.get(remotefile,localfile);
 *         // or
 *         ftp.put(localfile,remotefile);
 * }
 * </pre>
 */

public class FTP{
	/**Set the transfer mode to ASCII*/
	public static final int ASCII=0;
	/**Set the transfer mode to Binary*/
	public static final int BINARY=1;
	/**Connection status 'true'=connected, 'false': not connected */
	public boolean connected=false;
	private boolean verbose=true;
	private String server;
	private String user=null;
	private String password=null;
	private int port=21;
	private int transferType=BINARY;
	private Socket socket=null;
	private int bufferSize=4096;
	private BufferedReader br;
	private PrintWriter pw;
	private String localDir=null;
	/**
	 * Opens a connection to /server/ with user/password <br>
	 * and sets the transfer type to transferType<br>
     * verbosity is determined by the option flag
	 */
	public FTP(String server,String user,String password,int transferType,boolean verboseOutput){
		this.server=server;
		this.user=user;
		this.password=password;
		this.transferType=transferType;
		this.verbose=verboseOutput;
		open(server);
	}
	/**
	 * Opens a verbose connection to /server/ with user/password <br>
	 * and sets the transfer type to transferType
	 */
	public FTP(String server,String user,String password,int transferType){
		this(server,user,password,transferType,true);
	}
	/**
	 * Opens a verbose connection to /server/ with user/password <br>
	 * and sets the transfer type to default analog assigned value<br>
	 * BINARY
	 */
	public FTP(String server,String user,String password){
		this(server,user,password,BINARY,true);
	}
	/**
	 * Opens a verbose connection to /server/ with current user<br>
	 * and sets the transfer type to default analog assigned value<br>
	 * BINARY
	 */
	public FTP(String server){
		this(server,null,null,BINARY,true);
	}
	private void printOut(String s){
		if(verbose) System.out.println(s);
	}
	/**
	 * Reads one complete server reply, joining the lines of a multiline reply with "\n". A closed
	 * connection or read error prints the reply so far and ends the whole JVM with status 1, so
	 * callers never get a null reply from here.
	 */
	private String readReply(){
		String reply=null;
		String read=null;
		try {
			reply=read=br.readLine();
			if(read==null) throw new IOException("connection closed");
			// multiline reply: read until a line starts with the code followed by a space
			String code=read.substring(0,3);
			// A multiline reply repeats its 3-digit code on the last line followed by a space. For
			// example "220-Welcome", "more text", "220 Ready" are read as one reply ending at "220
			// Ready".
			while(!read.startsWith(code+" ")){
				read=br.readLine();
				if(read==null) throw new IOException("connection closed");
				reply=reply+"\n"+read;
			}
		} catch (IOException e) {
			System.out.println("ERROR readReply: "+reply);
			System.exit(1); // immediate exit
		}
		return(reply);
	}
	/**
	 * Sends a command through the socket and returns the reply<br>
	 */
	public String sendCommand(String cmd){
		// pw is only set by open, so before a connection exists this returns null without sending
		// anything.
		if(pw==null) return(null);
		// Keeps the password out of the verbose output.
		if(cmd.startsWith("PASS")) printOut("_SENT: PASS ****************");
		else printOut("_SENT: "+cmd);
		pw.print(cmd+"\r\n"); // FTP commands end with CRLF on every platform
		pw.flush();
		String reply=readReply();
		if((reply==null)||(reply.length()==0)) return (null);
		printOut("__GOT: "+reply);
		return(reply);
	}
	/**
	 * Login attempt to the server wit user/password<br>
	 * Returns true if login was successful
	 */
	public boolean login(String user,String password){
		sendCommand("USER "+user);
		String res=sendCommand("PASS "+password);
		// Only replies starting with 4 or 5 count as a failed login. Any other code, including
		// 3xx, is taken as success.
		if(res.startsWith("4") || res.startsWith("5")){
			System.out.println("ERROR login:"+res);
			return false;
		}
		return true;
	}
	/**
	 * Sets the buffer size used for get/put action
	 */
	public void setBuffer(int bufferSize){
		this.bufferSize=bufferSize;
	}
	/**
	 * Sets the transfer type to be used<br>
	 * There are pre-defined analog values: ASCII and BINARY
	 */
	public void setTransferType(int transferType){
		this.transferType=transferType;
		// The TYPE command is sent on every call. An unknown value falls back to BINARY locally,
		// but no TYPE command is sent for it.
		switch(transferType){
			case ASCII:
				sendCommand("TYPE A");
				break;
			case BINARY:
				sendCommand("TYPE I");
				break;
			default:
				System.out.println("Invalid transfer Type!");
				this.transferType=BINARY;
		}
	}
	/**
	 * Extracts the port from the message sent by the server<br>
	 * in PASSIVE response.<br>
	 * Sample response: 227@Passive Mode (192,168,2,67,17,114)<br>
	 * A response without the six numbers throws an IOException.
	 */
	private int extractPort(String str) throws IOException{
		int port;
		StringTokenizer st=new StringTokenizer(str,",");
		if(st.countTokens()<6) throw new IOException("ERROR extractPort: address error: "+str);
		for(int i=0;i<4;i++) st.nextToken(); // skip through host bytes (4)
		int highOrder=Integer.parseInt(st.nextToken());
		String low=st.nextToken();
		int ix=low.indexOf(")");
		// The last number carries the closing parenthesis, which is cut off before parsing.
		if(ix!=-1) port=Integer.parseInt(low.substring(0,ix));
		else port=Integer.parseInt(low);
		return 256*highOrder+port;
	}
	/**
	 * Open a connection to server, returns true on success
	 */
	public boolean open(String server){
		// Without a server, user and password, nothing is contacted and the instance stays
		// unconnected. The one-argument constructor passes null credentials, so it stays
		// unconnected.
		if(connected) return true;
		if(server==null||server.length()==0) return connected;
		if(user==null||user.length()==0) return connected;
		if(password==null||password.length()==0) return connected;
		try{
			socket=new Socket(server,port);
			br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
			pw=new PrintWriter(socket.getOutputStream(),true);
			// The server greeting must be consumed before USER is sent, or the next reply read
			// would be the greeting.
			printOut("__GOT: "+readReply()); // read first connection message
			// A refused login goes to the catch below, which sends QUIT and closes the socket.
			// Read failures never reach this catch, because readReply exits the JVM.
			if(!login(user, password)) throw new Exception();
			printOut("___LOG open: opened");
			connected=true;
		} catch (Exception e){
			System.out.println("ERROR open: closed.");
			close();
			connected=false;
		}
		return connected;
	}
    /**
     * Changes the current working directory
     */
    public void cd(String directory) {
       sendCommand("CWD " + directory);
    }
    /**
     * Gets the current working directory
     */
    public String pwd() {
       return sendCommand("PWD");
    }
    /**
     * Changes the local directory for download
     */
    public void lcd(String localDir) {
       // The separator is added here, so get and put can simply prefix file names. A null or empty
       // value keeps the previous setting.
       if (localDir != null && localDir.length() > 0)
          this.localDir = localDir + File.separator;
    }
    /**
     * Returns the content of a remote directory<br>
     * The directory listing will be shown in verbose mode also.<br>
     * The detailed listing may not be computer processable.<br>
     */
    public String[] ls(boolean detail, String search){
    	String listCmd="NLST";
    	if(detail) listCmd="LIST";
    	if(search!=null) listCmd=listCmd+" "+search;
		// The data socket is connected after PASV and before the list command, as passive mode
		// needs.
		String reply=sendCommand("PASV");
		try {
			Socket s=new Socket(server,extractPort(reply));
	    	reply=sendCommand(listCmd);
	    	// 125 and 150 mean the transfer is starting. Any other reply closes the data socket
	    	// and returns null.
	    	if(!reply.startsWith("125") && !reply.startsWith("150")){
	    		s.close();
	    		return null;
	    	}
		    BufferedReader rd=new BufferedReader(new InputStreamReader(s.getInputStream()));
		    String str;
	    	Vector<String> v=new Vector<String>();
	    	// The listing ends when the server closes the data connection. Only then is the
	    	// completion reply read from the control connection.
	    	while((str=rd.readLine())!=null){
	    		printOut("___LOG ls.str: "+str);
	    		v.addElement(str);
	    	}
	    	printOut("___LOG ls: "+readReply());
	    	String [] list=new String[v.size()];
	    	v.copyInto(list);
	    	rd.close();
	    	s.close();
	    	return list;
		} catch (IOException e) {
			System.out.println("ERROR ls: "+reply);
		}
		return null;
	}
    public String[] ls(boolean detail){
    	return ls(detail,null);
	}
    public String[] ls(String search){
    	return ls(false,search);
	}
    public String[] ls(){
    	return ls(false,null);
	}
	/**
	 * Gets a file from server <br>
	 * Uses default transfer mode assigned to the instance.<br>
	 * No error trap but return message is shown in verbose mode.
	 */
	public void get(String remote,String local){
		// TYPE is resent before every transfer so the server mode matches transferType.
		setTransferType(transferType);
		String reply=sendCommand("PASV");
		try {
			Socket s=new Socket(server,extractPort(reply));
	    	reply=sendCommand("RETR "+remote);
	    	if(reply.startsWith("4") || reply.startsWith("5")){
	    		System.out.println("ERROR get: "+reply);
	    		s.close();
	    		return;
	    	}
	    	printOut("___LOG get: "+reply);
	    	byte [] buffer=new byte[bufferSize];
	    	InputStream in=s.getInputStream();
	    	if(in!=null){
	        	// localDir applies only to the local path, never to the remote name.
	        	if(localDir!=null) local=localDir+local;
	    	    FileOutputStream out=new FileOutputStream(new File(local));
	    	    int len=0;
	    	    while ((len=in.read(buffer))>0) {
	    	    	out.write(buffer,0,len);
	    	    }
	    	    in.close();
	    	    out.close();
	    	}
	    	// The data socket is closed before the completion reply is read.
	    	s.close();
	    	printOut("___LOG get: "+readReply());
		} catch (IOException e) {
			System.out.println("ERROR get: "+reply);
		}
	}
	public void get(String remote){
		get(remote,remote);
	}
	public void put(String local,String remote){
	    setTransferType(transferType);
	    String reply=sendCommand("PASV");
	    try{
	    	if(localDir!=null) local=localDir+local;
	    	// The local file is opened before STOR, so a missing file is reported without starting
	    	// an upload. PASV has already been sent at that point.
	    	FileInputStream in=new FileInputStream(new File(local));
	    	Socket s=new Socket(server,extractPort(reply));
	    	reply=sendCommand("STOR "+remote);
	    	if(reply.startsWith("4") || reply.startsWith("5")){
	    		System.out.println("ERROR put: "+reply);
	    		in.close();
	    		s.close();
	    		return;
	    	}
	    	printOut("___LOG put: "+reply);
	    	byte [] buffer=new byte[bufferSize];
	    	if(in!=null){
	    		OutputStream out=s.getOutputStream();
	    	    int len=0;
	    	    while ((len=in.read(buffer))>0){
	    	    	out.write(buffer,0,len);
	    	    }
	    	    in.close();
	    	    // Closing the data stream tells the server the file is complete. The completion
	    	    // reply below only arrives after that.
	    	    out.close();
	    	}
	    	s.close();
	    	printOut("___LOG put: "+readReply());
	    } catch (FileNotFoundException e){
	    	System.out.println("ERROR put: "+e.getMessage());
	    } catch (IOException e) {
	    	System.out.println("ERROR put: "+reply);
	    }
	}
	public void put(String local){
		put(local,local);
	}
	/**
	 * Closes the connection to the server<br>
	 */
	public void close(){
		// If open never created the streams, the null fields throw here. The exception is only
		// printed, and connected keeps its value.
		try{
			sendCommand("QUIT");
			pw.close();
			br.close();
			socket.close();
			connected=false;
		} catch (Exception e){
			System.out.println("ERROR close: "+e.getMessage());
		}
	}
}
