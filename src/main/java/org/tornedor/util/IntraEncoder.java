/*
 * Reorders the records of a fixed-width text file and writes the result back out. main reads the
 * options and, when -s names a server, first downloads the input over FTP in ASCII mode. Both
 * paths then go through checkFileName. readInputFile reads the file twice: once to take the header
 * and the cut widths from the first record with '0' at index 22, and again to cut each record to
 * its kind's width and sort it into a buffer for its kind. The buffers are written, each line
 * ending in CR LF, to the output file, which defaults to the input file. The static verbose flag
 * controls progress output throughout.
 */
package org.tornedor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import org.tornedor.net.FTP;

public class IntraEncoder {
	static final String RELEASE="1.2.0";
	static boolean verbose=false;
	private static void printRelease() {
		System.out.println("IntraEncoder v"+RELEASE+" (c)2003-2022 Copyright Sample Author\n");
	}

	private static void usage() {
		System.out.println("  Options:              Default_Values__                         \n"+
				"    -i  <input.file>                                             \n"+
				"    -o  <output.file>   same as '-i' option                      \n"+
				"    -v  verbose         false                                    \n"+
				"                                                                 \n"+
				"  For iSeries Files:                                             \n"+
				"    -i  MUST be in '/QSYS.LIB/LIBRARY.LIB/FILE.FILE/MBR.MBR' form\n"+
				"    -s  <ftp.server>    (omit to only convert a local file)      \n"+
				"    -u  <user.name>     user.name                                \n"+
				"    -p  <password>      same as '-u' option                      \n");
	}
	/**
	 * Absolute paths are kept as they are; a relative name gets the working directory in front if
	 * it has no ':', otherwise just a leading separator. After that every ':' becomes '|' and
	 * every '\' becomes '/', so "data.txt" with user.dir "/home/x" gives "/home/x/data.txt".
	 */
	private static String checkFileName(String fileName){
		if(!fileName.startsWith(File.separator)){
			// we have a relative-path filename
			if(fileName.indexOf(':')<0)	fileName=System.getProperty("user.dir")+File.separator+fileName;
			else fileName=File.separator+fileName; // is for iSeries (remember MBR)
		}
		fileName = fileName.replace(':','|'); // iSeries
		fileName = fileName.replace('\\','/');
		return fileName;
	}
	/**
	 * With no -u the current system user name is used, and with no -p the user name doubles as the
	 * password. SITE TRIM 0 is sent before the get; the result is always 0.
	 */
	private static int getiSeriesFile(String server,String user,String password,String file,String outFileName){
		if(verbose) System.out.println("Trying to download file from "+server+"...");
		if(user==null) user=System.getProperty("user.name");
		if(password==null) password=user;
		FTP ftp=new FTP(server,user,password,FTP.ASCII,verbose);
		ftp.sendCommand("SITE TRIM 0");
		ftp.get(file,outFileName);
		ftp.close();
		if(verbose) System.out.println("File downloaded.");
		return 0;
	}
	
	private static String readInputFile(String inFileName) throws FileNotFoundException, IOException {
		// CR LF is appended after every kept record, whatever the platform's line separator.
		char[] endl={13,10};
		String outStr="",header="",changes="",services="",services_changes="";
		String str=null;
		int i=0; 
		// These widths stay -1 until a type-0 record is read; if none exists, any record of kinds
		// 1–5 makes substring throw StringIndexOutOfBoundsException.
		int length1=-1;int length2=-1;int length3=-1;int length4=-1;int length5=-1;
		// ----------------------------------------------
		//  transform UNIX-path to URL
		// ----------------------------------------------
		if(verbose) System.out.println("Loading file "+inFileName+"...");
		String in=new URL("file://"+inFileName).getFile();
		// ----------------------------------------------
		BufferedReader rd=new BufferedReader(new InFile(in));
		// Takes only the first record with '0' at index 22. An 'A' at index 28 gives a 130-char
		// header, otherwise 135; a 'T' at index 31 shortens the widths, e.g. 'A' plus 'T' gives
		// 77, 83, 99 and 118.
		while((str=rd.readLine())!=null){
			if(!str.substring(22,23).equals("0")) continue;
			if(str.substring(28,29).equals("A")){
				header=str.substring(0,130)+String.valueOf(endl);
				length1=119;length2=96;length3=99;length4=118;
				if(str.substring(31,32).equals("T"))	{length1=77;length2=83;}
			}else{
				header=str.substring(0,135)+String.valueOf(endl);
				length1=106;length2=83;length3=86;length4=105;length5=57;
				if(str.substring(31,32).equals("T"))	{length1=64;}
			}

			if(verbose) System.out.println("Type: '"+str.substring(28,29)+"'  Period: "+ str.substring(32,34)+"/"+str.substring(29,31)+" ("+str.substring(31,32)+")");
			break;
		}
		rd.close();
		
		// The file is reopened because the first pass stopped early. parseInt on the index-22
		// character throws NumberFormatException for a non-digit, and digits 6–9 fall to default
		// and are dropped.
		rd=new BufferedReader(new InFile(in));
		while((str=rd.readLine())!=null){
			switch(Integer.parseInt(str.substring(22,23))){
				case 0:
					break;
				case 1:
					outStr= outStr+str.substring(0,length1)+String.valueOf(endl);
					i++;
					if(verbose) System.out.println("  "+str.substring(28,30)+" "+str.substring(30,42));
					break;
				case 2:
					changes= changes+str.substring(0,length2)+String.valueOf(endl);
					i++;
					if(verbose) System.out.println("R "+str.substring(28,30)+" "+str.substring(30,42));
					break;
				case 3:
					services=services+str.substring(0,length3)+String.valueOf(endl);
					i++;
					if(verbose) System.out.println("S "+str.substring(28,30)+" "+str.substring(30,42));
					break;
				// Kinds 4 and 5 share one buffer; kind 5 is cut to length5, which is still -1
				// after an 'A' header.
				case 4:
					services_changes=services_changes+str.substring(0,length4)+String.valueOf(endl);
					i++;
					if(verbose) System.out.println("S "+str.substring(28,30)+" "+str.substring(30,42));
					break;
				case 5:
					services_changes=services_changes+str.substring(0,length5)+String.valueOf(endl);
					i++;
					if(verbose) System.out.println("S "+str.substring(28,30)+" "+str.substring(30,42));
					break;
				default:
					if(verbose) System.out.println(" pay attention: unexpected row");
			}
		}
		if(verbose) System.out.println("read "+i+ " lines");
  	    rd.close();
  	    outStr=header+outStr+changes+services+services_changes; // compongo il flusso
  	    return(outStr);
	}
	/**
	 * A "-x value" pair goes into the table. A word without '-', or a final lone argument, becomes
	 * the input name and wins over -i. For example, "-s host -u bob a.txt" gives s=host, u=bob and
	 * input a.txt.
	 */
	public static void main(String[] args) {
	    String inFileName=null;
  	    String outFileName=null;
  	    Hashtable<String,String> option=new Hashtable<String,String>();
	    printRelease();
	    for(int i=0;i<args.length;i++){
	    	if(args[i].equals("-h") || args[i].equals("--help")){
	    		usage();
	    		System.exit(0);
	    	}else if(args[i].equals("-v")){	verbose=true;}
	    	else if(!args[i].startsWith("-") || i+1>=args.length) inFileName=args[i];
	    	else{
	    		option.put(args[i],args[i+1]);
	    		i++;
	    	}
	    }
	    if(inFileName==null) inFileName=option.get("-i");
	    if(inFileName==null){
	    	usage();
	    	System.out.println("Input File Name Missing! Cannot Compute.");
	    	System.exit(1);
	    }
	    
	    outFileName=option.get("-o");
	    if(outFileName==null) {
	    	if(System.getProperty("os.name").equals("OS/400")) outFileName="/home/data/intra/scambi.cee";
	    	else outFileName=inFileName;
	    }
	    // The conversion then writes over the downloaded file in place.
	    if(option.get("-s")!=null) {
	    	getiSeriesFile(option.get("-s"),option.get("-u"),option.get("-p"),inFileName,outFileName);
	    	// the downloaded copy becomes the input to convert
	    	inFileName=outFileName;
	    }
	    	
	    inFileName=checkFileName(inFileName);
	    outFileName=checkFileName(outFileName);
	    try {
	    	    String outStr=readInputFile(inFileName);
	    	    // ---------------------------------------------------------
  	    	    //  write out data
	    	    // ---------------------------------------------------------
	    	    if(verbose) System.out.print("Writing to file "+outFileName+"... ");
	    	    // OutFile opens in replace mode, so any earlier content of the output file is
	    	    // truncated before the write.
	    	    OutFile out=new OutFile(new URL("file://"+outFileName).getFile());
	    	    out.write(outStr);
	    	    out.close();
	    	    if(verbose) System.out.println("done.");
  	    } catch(FileNotFoundException filerr) {
   	    	System.out.println("File missing...\n"+filerr+"\nCannot compute.");
   	    	System.exit(1);
	    } catch(IOException er) {
	    	System.out.println("IntraEncoder.main: "+er+"\n Something wicked happened. Cannot compute.");
	    	System.exit(1);
	    }
	    System.exit(0);
	}
}
