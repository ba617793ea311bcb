package org.tornedor.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

/**
 * Extends InputStreamReader Class with convenience constructor <br>
 * to read a local file<br>
 */

public class InFile extends InputStreamReader{
/**
 * create a (new) InFile object with file or URL name<br>
 * throws FileNotFoundException if I cannot access file<br>
 */
	public InFile(String filename) throws FileNotFoundException{
		// No charset is given, so bytes decode with the platform default; a missing file throws
		// here.
		super(new BufferedInputStream(new FileInputStream(filename)));
	}
}
