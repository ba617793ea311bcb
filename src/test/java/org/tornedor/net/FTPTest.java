/*
 * Runs the FTP client against an in-memory MockFtpServer fake. Before each test the fake is
 * started fresh on control port 21 with one account whose home holds a two-line text file, and it
 * is stopped after each test. The first test drives one session through download, upload, listing
 * and directory change, and checks each result in the local temporary folder or in the fake file
 * system. The second test shows that a refused password leaves the client unconnected rather than
 * throwing.
 */
package org.tornedor.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FTPTest{
	FakeFtpServer server;
	UnixFakeFileSystem fs;
	@TempDir
	File dir;

	@BeforeEach
	public void startServer(){
		server=new FakeFtpServer();
		server.setServerControlPort(21);
		fs=new UnixFakeFileSystem();
		fs.add(new FileEntry("/home/text.txt","one\ntwo\n"));
		server.setFileSystem(fs);
		server.addUserAccount(new UserAccount("user","password","/home"));
		server.start();
	}
	@AfterEach
	public void stopServer(){
		server.stop();
	}

	@Test
	public void getPutListAndMoveAround() throws Exception{
		FTP ftp=new FTP("localhost","user","password",FTP.ASCII,false);
		assertTrue(ftp.connected);
		ftp.lcd(dir.getPath());
		ftp.get("text.txt");
		assertEquals("one\ntwo\n",Files.readString(new File(dir,"text.txt").toPath()));
		ftp.setTransferType(FTP.BINARY);
		// Sent in BINARY after the ASCII download, so the uploaded bytes must match the fake
		// file's content exactly.
		ftp.put("text.txt","up.bin");
		assertArrayEquals("one\ntwo\n".getBytes(),((FileEntry)fs.getEntry("/home/up.bin")).createInputStream().readAllBytes());

		// Two entries: the original text file and the upload just made.
		assertEquals(2,ftp.ls().length);
		String[] detail=ftp.ls(true,"text.txt");
		assertEquals(1,detail.length);
		assertTrue(detail[0].endsWith("text.txt")&&detail[0].length()>"text.txt".length(),detail[0]);
		fs.add(new FileEntry("/home/sub/x.txt"));
		ftp.cd("sub");
		assertTrue(ftp.pwd().contains("\"/home/sub\""));
		ftp.close();
		assertFalse(ftp.connected);
	}

	@Test
	public void refusedLoginLeavesItUnconnected(){
		assertFalse(new FTP("localhost","user","wrong",FTP.ASCII,false).connected);
	}
}
