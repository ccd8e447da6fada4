/*
 * Runnable that executes the given test classes with JUnitCore on its caller's thread, writing one
 * XML report per class into a directory.
 */
package br.com.meldaria.modelcore.automacao.testes.util;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.taskdefs.optional.junit.XMLJUnitResultFormatter;
import org.junit.runner.JUnitCore;

public class MeldariaJUnitCore implements Runnable {

	private Class<?>[] clazzArray;
	private String dirReports = "";
	
	public MeldariaJUnitCore(Class<?>[] clazzArray, String dirReports) throws IOException {
		this.clazzArray = clazzArray;
		this.dirReports = dirReports;
		// Creates the folder, including missing parents, so the listener can open its report files
		// in it.
		File folderReport = new File(dirReports);
		if(!folderReport.exists() || !folderReport.isDirectory()){
			folderReport.mkdirs();
		}
	}

	@Override
	public void run() {
		JUnitCore coreJUnit = new JUnitCore();
		XMLJUnitResultFormatter xmljUnitResultFormatter = new XMLJUnitResultFormatter();
		// A fresh formatter and listener are created on each run, so no suite state carries over
		// between runs.
		coreJUnit.addListener(new JUnitResultFormatterAsRunListener(xmljUnitResultFormatter, dirReports));
		coreJUnit.run(clazzArray);
	}

	public Class<?>[] getTestClasses() {
		return clazzArray;
	}

}
