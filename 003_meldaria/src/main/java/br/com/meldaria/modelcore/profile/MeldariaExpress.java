/*
 * Singleton for the express flag, which is read from the file's existence when the instance is
 * built and cached in express. isPresent returns only the cache. setPresent updates the cache
 * first and then creates or deletes the file, ignoring any failure, so the file may not match the
 * cache.
 */
package br.com.meldaria.modelcore.profile;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The express flag is persisted only as the existence of MeldariaExpress.cfg; the file content is
 * never read.
 */
public class MeldariaExpress {

	private final static File REG_JBOSS_CONF_DIR = RegistroEmpresaSemLicenca.REG_JBOSS_CONF_DIR;

	private final static File CONFIG_FILE = new File(REG_JBOSS_CONF_DIR, "MeldariaExpress.cfg");

	static {
		if (!REG_JBOSS_CONF_DIR.exists())
			REG_JBOSS_CONF_DIR.mkdirs();
	}
	
	private static final MeldariaExpress instance = new MeldariaExpress();
	
	
	private boolean express;
	
	private MeldariaExpress() {
		try {
			express = existeArquivo();
		} catch (Exception e) {
		}
	}
	
	public static MeldariaExpress getInstance() {
		return MeldariaExpress.instance;
	}
	
	public void criaArquivo() throws Exception {

		// Writes an empty file, truncating one that already exists.
		FileOutputStream fos = new FileOutputStream(CONFIG_FILE);

		fos.flush();
		fos.close();
	}

	public boolean existeArquivo() throws Exception {

		if (CONFIG_FILE.exists()) {
			return true;
		}

		return false;
	}

	public void remove() throws Exception {
		CONFIG_FILE.delete();
	}

	public boolean isPresent() {
		return this.express;
	}

	public void setPresent(boolean p) {
		this.express = p;
		try {
			if (p) {
				if (!existeArquivo()) {
					criaArquivo();
				}
			} else {
				if (existeArquivo()) {
					remove();
				}
			}
		} catch (Exception e) {
		}
	}

}
