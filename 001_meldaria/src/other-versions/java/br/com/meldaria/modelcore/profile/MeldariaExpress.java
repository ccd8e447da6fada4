/*
 * A singleton that stores one boolean as the presence of an empty flag file in the shared
 * configuration directory. The flag is read once, when the instance is built at class load.
 * setPresent updates the cached value first and then creates or deletes the file to match,
 * ignoring any exception, so the file is not always updated.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.Agent;

import java.io.File;
import java.io.FileOutputStream;

public class MeldariaExpress {

	private static final File configDir = RegistroEmpresaSemLicenca.REG_JBOSS_CONF_DIR;
	private static final File flagFile; 
	private boolean present;
	
	static {
		if (!configDir.exists()) {
			configDir.mkdirs();
		}
		flagFile = new File(configDir, Agent.decryptString(""));
	}
	
	private MeldariaExpress() {
		try {
			present = existeArquivo();
        } catch (Exception e) {}
	}
	
	public boolean isPresent() {
		return present;
	}
	
    /**
     * Declared after the static block, so flagFile is already set when this constructor runs.
     */
    private static final MeldariaExpress instance = new MeldariaExpress();
	
	public void criaArquivo() throws Exception {
		// Opening the stream creates the file empty, or truncates it if it exists.
		FileOutputStream fos = new FileOutputStream(MeldariaExpress.flagFile);
		fos.flush();
		fos.close();
    }
	
	public boolean existeArquivo() throws Exception {
		 
		if (MeldariaExpress.flagFile.exists()) {
			return true;
		}
		
		return false;
	}
	
    public void remove() throws Exception {
   	 	MeldariaExpress.flagFile.delete();
    }
	
    public void setPresent(boolean present) {
		this.present = present;
		
		try {	
	    if (present)  {
	    	 if (!existeArquivo()) {
	    		 criaArquivo();
	    	 }
	     } else {
	    	 if (!existeArquivo()) {
	    		 return;
	    	 }
	    	 remove();
	     }
				
		} catch (Exception e) {}
	}
	
	public static MeldariaExpress getInstance() {
		return instance;
	}
	
	
}
