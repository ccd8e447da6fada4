/*
 * Keeps a per-device trial registry in which each encrypted line of a file under the JBoss
 * configuration directory records a device id, an app name and an expiry timestamp. The single
 * instance is built in the static initializer after the directory exists, and it loads the file
 * into an in-memory map. criaRegistro appends a new line and adds it to the map, while hasEntry
 * and hasExpired answer from the map alone. Every map access is synchronized on the map.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.modelcore.auth.AuthenticationException;
import br.com.meldaria.modelcore.oem.model.OEMBean;
import br.com.meldaria.nfe.util.CryptUtil;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DashboardAppTrial {
	private static DashboardAppTrial instance;
	private static final File registryFile;
	
	/**
	 * Trial lengths in days are added to the registration time: 60 when the profile reports
	 * isJivaW, 15 otherwise.
	 */
	public static final int DIAS_LIMITE_JIVA = 60;
	
	public static final File REG_JBOSS_CONF_DIR = RegistroEmpresaSemLicenca.REG_JBOSS_CONF_DIR;
	
	public static final int DIAS_LIMITE_MELDARIA = 15;
	
	private static Map<String, DeviceInfo> entries;
	
	public boolean hasEntry(String aparelhoId){
		synchronized (entries) {
			if(entries!=null){
				boolean toReturn = entries.containsKey(aparelhoId);
				entries.notifyAll();
				return toReturn;
			}
		}
		return false;
	}
	
	public static DashboardAppTrial getInstance(){
		return instance;
	}
	
	static {
		registryFile = new File(REG_JBOSS_CONF_DIR, AgentResultSetProxy.decodeString(""));
		entries = new HashMap<String,DeviceInfo>();
		// The directory exists before the instance is built so that criaRegistro can append to the
		// file. A missing file only makes the constructor print the exception, leaving the map
		// empty.
		if(!(REG_JBOSS_CONF_DIR.exists())) REG_JBOSS_CONF_DIR.mkdirs();
		instance = new DashboardAppTrial();
	}
	
	/**
	 * A device with no entry counts as expired. Otherwise the stored expiry moment is moved to a
	 * fixed time of day with minutes, seconds and milliseconds cleared, and the trial has expired
	 * once the current time is after it.
	 */
	public boolean hasExpired(String aparelhoId){
		synchronized (entries) {
			DeviceInfo o = entries.get(aparelhoId);
			entries.notifyAll();
			if(o!=null){
				Calendar instance = Calendar.getInstance();
				instance.setTimeInMillis(o.timestamp);
				instance.set(Calendar.AM_PM, 1);
				instance.set(Calendar.HOUR, 12);
				instance.set(Calendar.MINUTE, 0);
				instance.set(Calendar.SECOND, 0);
				instance.set(Calendar.MILLISECOND, 0);
				
				return Calendar.getInstance().after(instance);
			}
		}
		
		return true;
	}
	
	private DashboardAppTrial() {
		CryptUtil util = new CryptUtil();
        BufferedReader bufferedReader = null;
        try {
        	bufferedReader = new BufferedReader(new FileReader(registryFile));
        	if(bufferedReader == null) return;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
            	if(StringUtils.getEmptyAsNull(line)==null) continue;
            	
            	String decryptedLine = null;
            	// linhas que nao podem ser decriptadas sao ignoradas
            	try { 
            		decryptedLine = util.decrypt(line);
            	} catch (Exception encoderException) {
            		continue;
            	}
            	String[] split = decryptedLine.split(AuthenticationException.decodeWithCallerName(""));
            	// Only decrypted lines that split into exactly three fields become entries. A
            	// later line with the same device id replaces the earlier one in the map.
            	if(split.length==3){
            		String aparelhoId = split[0],appName = split[1],timestamp = split[2];
            		
            		DeviceInfo deviceInfo = new DeviceInfo(){
            			@Override
            			public String toEncryptedString(){
            				String eol = System.getProperty(AgentResultSetProxy.decodeString(""));
            				String encripted = null;
            				try { encripted = encoder.encrypt(toString()); } catch (Exception e) { e.printStackTrace(); }
            				
            				return encripted + eol;
            			}
    					
            			@Override
            			public String toString(){
            				return aparelhoId + OEMBean.decryptString("") + appName + AgentResultSetProxy.decodeString("") + timestamp.toString();
            			}
            		};
            		
            		deviceInfo.aparelhoId = aparelhoId;
            		deviceInfo.appName = appName;
            		// A third field that is not a number throws here, and the outer catch then
            		// stops reading every remaining line.
            		deviceInfo.timestamp = new Long(timestamp);
            		synchronized (entries) {
            			entries.put(aparelhoId, deviceInfo);
            			entries.notifyAll();
					}
            	}
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException io) {
        	io.printStackTrace();
        } catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	
	public void criaRegistro(Map<String, String> values) throws Exception {
		final String aparelhoId = values.get(AuthenticationException.decodeWithCallerName(""));
		final String appName = values.get(AgentResultSetProxy.decodeString(""));
		
		Calendar instance = Calendar.getInstance();
		
		// The stored timestamp is the expiry moment, not the registration time: with a non-Jiva
		// profile it is now plus 15 days.
		if(ApplicationProfileManager.getInstance().isJivaW()){
			instance.add(Calendar.DAY_OF_MONTH, DIAS_LIMITE_JIVA);
		}else{
			instance.add(Calendar.DAY_OF_MONTH, DIAS_LIMITE_MELDARIA);
		}
		
		instance.getTimeInMillis();
		
		DeviceInfo deviceInfo = new DeviceInfo(){
			@Override
			public String toEncryptedString(){
				String eol = System.getProperty(AgentResultSetProxy.decodeString(""));
				String encripted = null;
				try { encripted = encoder.encrypt(toString()); } catch (Exception e) { e.printStackTrace(); }
				
				return encripted + eol;
			}
			

			@Override
			public String toString(){
				return aparelhoId + OEMBean.decryptString("") + appName + AgentResultSetProxy.decodeString("") + timestamp.toString();
			}
		};
		
		deviceInfo.aparelhoId = aparelhoId;
		deviceInfo.appName = appName;
		deviceInfo.timestamp = instance.getTimeInMillis();
		
		BufferedWriter writer = null;
		try {
			// Append mode adds one line per registration while earlier lines for the same device
			// stay in the file. On reload the last one read wins.
			writer = new BufferedWriter(new FileWriter(registryFile, true));
			writer.write(deviceInfo.toEncryptedString());
			writer.flush();
		} catch (IOException e){
			e.printStackTrace();
		} finally{
			if(writer!=null) writer.close();
		}
		// The map is updated even when writing failed, since the IOException is only printed; such
		// an entry then lives only in memory.
		synchronized (entries) {
			entries.put(aparelhoId, deviceInfo);
			entries.notifyAll();
		}
	}
	
	/**
	 * One registry entry. toString joins the three fields into the text that gets encrypted, and
	 * toEncryptedString appends the eol value read from a system property.
	 */
	private static class DeviceInfo {
		CryptUtil encoder;
		String aparelhoId;
		String appName;
		Long timestamp;
		
		DeviceInfo(){
			encoder = new CryptUtil();
		}
		
		@Override
		public String toString(){
			return aparelhoId + "" + appName + "" + timestamp.toString();
		}

		public String toEncryptedString() {
			String eol = System.getProperty("");
			String encripted = null;
			// An encryption failure is printed, and the text 'null' is returned in place of the
			// encrypted value.
			try { encripted = encoder.encrypt(toString()); } catch (Exception e) { e.printStackTrace(); }
			
			return encripted + eol;
		}
	}
}
