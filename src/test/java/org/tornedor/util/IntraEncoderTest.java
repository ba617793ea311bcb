/*
 * Runs the encoder program in a child JVM on fixed-width records and compares its output file with
 * expected text built from the same records. Each record is 140 characters, with a section digit
 * and fields from column 29. The expected output keeps a prefix of each record, ended by CRLF,
 * whose length depends on the section and on the header record's type letters. The tests cover a
 * local file, a member downloaded from a MockFtpServer fake, and the usage and missing-input
 * exits.
 */
package org.tornedor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class IntraEncoderTest{
	static final String MAIN="org.tornedor.util.IntraEncoder";
	@TempDir
	File dir;

	/** a 140 characters record of /section/, column 29 on taken from /fields/ */
	static String record(int section,String fields){
		String s="EUROX00000000000000000"+section+"00001"+fields;
		while(s.length()<140) s+=(char)('a'+s.length()%26);
		return s;
	}
	static String cut(String record,int length){
		return record.substring(0,length)+"\r\n";
	}

	@Test
	public void convertsLocalFileBySectionCutToTheHeaderType() throws Exception{
		String h=record(0,"C26M11"),a=record(1,"01IT123"),b=record(1,"03IT111"),c=record(2,"02IT999");
		String d=record(3,"05IT333"),e=record(4,"06IT444"),f=record(5,"04IT222");
		Files.writeString(new File(dir,"in.cee").toPath(),String.join("\n",a,h,c,b,f,d,e)+"\n");
		ChildJvm run=ChildJvm.run(dir,null,MAIN,"-v","-i","in.cee","-o","out.cee");
		assertEquals(0,run.exit,run.out);
		// The header fields C26M11 are echoed as type C, period 11/26 and M.
		assertTrue(run.out.contains("Type: 'C'  Period: 11/26 (M)"),run.out);
		assertTrue(run.out.contains("R 02 IT999"),run.out);
		// The output puts the section-0 header first and reorders the data records from their
		// input order; under type C with M, section 1 records keep 106 characters.
		assertEquals(cut(h,135)+cut(a,106)+cut(b,106)+cut(c,83)+cut(d,86)+cut(f,57)+cut(e,105),
				Files.readString(new File(dir,"out.cee").toPath()));

		// type 'A' with 'T', given as a bare argument and rewritten in place
		h=record(0,"A26T11");
		Path in=new File(dir,"a.cee").toPath();
		Files.writeString(in,String.join("\n",h,a,c,d,e)+"\n");
		assertEquals(0,ChildJvm.run(dir,null,MAIN,"a.cee").exit);
		// Under A with T the same section-1 record keeps 77 characters instead of 106, and the
		// input file itself is overwritten.
		assertEquals(cut(h,130)+cut(a,77)+cut(c,83)+cut(d,99)+cut(e,118),Files.readString(in));
	}

	@Test
	public void downloadsTheMemberOverFtpThenConverts() throws Exception{
		String h=record(0,"C26M11"),a=record(1,"01IT123");
		String me=System.getProperty("user.name");
		FakeFtpServer server=new FakeFtpServer();
		server.setServerControlPort(21);
		UnixFakeFileSystem fs=new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		fs.add(new FileEntry("/QSYS.LIB/LIB.LIB/FILE.FILE/MBR.MBR",a+"\n"+h+"\n"));
		server.setFileSystem(fs);
		server.addUserAccount(new UserAccount("user","password","/"));
		// An account named after the test's user, with that name as its password, serves the later
		// run that gives neither -u nor -p.
		server.addUserAccount(new UserAccount(me,me,"/"));
		server.start();
		try{
			ChildJvm run=ChildJvm.run(dir,null,MAIN,"-i","/QSYS.LIB/LIB.LIB/FILE.FILE/MBR.MBR",
					"-s","localhost","-u","user","-p","password","-o","local.cee");
			assertEquals(0,run.exit,run.out);
			assertEquals(cut(h,135)+cut(a,106),Files.readString(new File(dir,"local.cee").toPath()));
			// -u defaults to the user's name, -p to the user
			run=ChildJvm.run(dir,null,MAIN,"-i","/QSYS.LIB/LIB.LIB/FILE.FILE/MBR.MBR","-s","localhost","-o","own.cee");
			assertEquals(cut(h,135)+cut(a,106),Files.readString(new File(dir,"own.cee").toPath()));
			// a refused login fails the run
			assertEquals(1,ChildJvm.run(dir,null,MAIN,"-i","/QSYS.LIB/LIB.LIB/FILE.FILE/MBR.MBR","-s","localhost","-p","wrong","-o","no.cee").exit);
		}finally{
			server.stop();
		}
	}

	@Test
	public void usageAndMissingInput() throws Exception{
		ChildJvm run=ChildJvm.run(dir,null,MAIN,"-h");
		assertEquals(0,run.exit);
		assertTrue(run.out.contains("-i  <input.file>"),run.out);
		run=ChildJvm.run(dir,null,MAIN,"-v");
		assertEquals(1,run.exit);
		assertTrue(run.out.contains("-i  <input.file>")&&run.out.contains("Input File Name Missing! Cannot Compute."),run.out);
		run=ChildJvm.run(dir,null,MAIN,"-i","none.cee");
		assertEquals(1,run.exit);
		assertTrue(run.out.contains("File missing..."),run.out);
	}
}
