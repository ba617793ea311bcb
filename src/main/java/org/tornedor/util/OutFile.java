package org.tornedor.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Extends OutputStreamWriter Class with convenience constructor <br>
 * to write on a local file with append option<br>
 * default to 'replace' mode<br>
 */

public class OutFile extends OutputStreamWriter{
	/**
	* create a (new) OutFile object with file or URL name<br>
 	* throws FileNotFoundException if I cannot access file<br>
 	* <B>Note:</B> When here, file is opened in Append or Replace mode
 	*/
	public OutFile(String filename,boolean append) throws FileNotFoundException{
		// Writer uses the platform default charset, and bytes wait in the buffer until flush or
		// close. With append false an existing file is truncated to empty on open.
		super(new BufferedOutputStream(new FileOutputStream(filename,append)));
		}
/**
 * create a (new) OutFile object with file or URL name<br>
 * throws FileNotFoundException if I cannot access file<br>
 * <B>Note:</B> File is opened in Replace mode
 */
	public OutFile(String filename) throws FileNotFoundException{
		// Replace mode truncates any existing content.
		this(filename,false);
	}
/**
 * create a (new) OutFile object with file or URL name<br>
 * throws FileNotFoundException if I cannot access file<br>
 * <B>Note:</B> When here, file is opened in Append or Replace mode
 */
	public OutFile(File file,boolean append) throws FileNotFoundException{
 		// A null file throws NullPointerException here, before any stream is opened.
 		this(file.getPath(),append);
	}
/**
 * create a (new) OutFile object with file or URL name<br>
 * throws FileNotFoundException if I cannot access file<br>
 * <B>Note:</B> File is opened in Replace mode
 */
	public OutFile(File file) throws FileNotFoundException{
 		this(file,false);
	}
}
