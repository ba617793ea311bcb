package org.tornedor.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM from the built classes, as a user runs it<br>
 * (the programs end with System.exit); standard error is merged into the output, appended as /dev/stdout is
 */
public class ChildJvm{
	public int exit;
	public String out;

	public static ChildJvm run(File dir,String stdin,String mainClass,String... args) throws Exception{
		List<String> cmd=new ArrayList<String>();
		cmd.add(System.getProperty("java.home")+File.separator+"bin"+File.separator+"java");
		// Headless mode lets the programs run without a display.
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		// The classpath is the location of the built main classes.
		cmd.add(new File(IntraEncoder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		cmd.add(mainClass);
		for(String arg:args) cmd.add(arg);
		File output=File.createTempFile("child",".out");
		// Output goes to a file and is read after the wait, so a child that writes a lot cannot
		// block on a full pipe.
		Process p=new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(output)).start();
		if(stdin!=null) p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		// Closing stdin gives EOF, so prompt loops end even when no input is given.
		p.getOutputStream().close();
		ChildJvm result=new ChildJvm();
		// After 60 seconds the child is killed, and exitValue reports the kill.
		if(!p.waitFor(60,TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
		result.exit=p.exitValue();
		result.out=new String(Files.readAllBytes(output.toPath()),StandardCharsets.UTF_8);
		output.delete();
		return result;
	}
}
