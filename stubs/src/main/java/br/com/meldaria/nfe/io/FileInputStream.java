// Replacement for br.com.meldaria.nfe.io.FileInputStream (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.io;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads a file of the NF-e configuration folder.
 */
public class FileInputStream extends java.io.FileInputStream {

	public FileInputStream(File file) throws FileNotFoundException {
		super(file);
	}
}
