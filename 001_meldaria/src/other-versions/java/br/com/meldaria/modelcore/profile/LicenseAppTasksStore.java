/*
 * Keeps an in-memory registry of devices, grouped by an app key and then by device id, and mirrors
 * each new device to an append-only file holding one encrypted record per line. The constructor
 * rebuilds the registry from that file, and criaRegistro writes a record to the file before adding
 * it in memory. Public readers and mutators hold the monitor of the shared appDevices map and call
 * notify or notifyAll on it before releasing it. The license count for an app is the number of
 * distinct device ids stored under that app.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.modelcore.dwfdata.vo.tcs.DeviceInfo;
import br.com.meldaria.nfe.util.CryptUtil;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LicenseAppTasksStore {

	/**
	 * The outer key is each DeviceInfo's app value; after construction, every access goes through
	 * a block synchronized on this map.
	 */
	private Map<String, DeviceApp> appDevices = new HashMap<String, DeviceApp>();
	private File storeFile;

	public LicenseAppTasksStore(File storeFile) {
		super();
		this.storeFile = storeFile;
		loadDevices();
	}

	/**
	 * Creates the per-app group the first time an app is seen; callers hold the appDevices lock.
	 * Re-adding a device with an id already stored replaces the entry, so duplicates do not raise
	 * the count.
	 */
	private void addDeviceInfo(DeviceInfo deviceInfo) {
		DeviceApp deviceApp = appDevices.get(deviceInfo.getApp());
		if(deviceApp == null) {
			deviceApp = new DeviceApp();
			appDevices.put(deviceInfo.getApp(), deviceApp);
		}
		deviceApp.put(deviceInfo);
	}
	
	public Map<String, DeviceApp> getDeviceApps() {
		Map<String, DeviceApp> clone = null;
		synchronized(appDevices) {
			// unmodifiableMap returns a view, not a copy, so later changes made under the lock
			// show through the returned map.
			clone = Collections.unmodifiableMap(appDevices);
			appDevices.notify();
		}
		return clone;
	}

	public static class DeviceApp {
		private Map<String, DeviceInfo> devicesById = new HashMap<String, DeviceInfo>();
		
		/**
		 * Counts distinct device ids, e.g. two puts with id "a" and one with id "b" give 2.
		 */
		public int getQtdLicenca() {
			return devicesById.size();
		}
		
		public Map<String, DeviceInfo> getDevices() {
			return Collections.unmodifiableMap(devicesById);
		}
		
		public boolean removeDeviceInfo(String id) {
			DeviceInfo removed = devicesById.remove(id);
			return removed != null ? true : false;
		}
		
		public void put(DeviceInfo deviceInfo) {
			this.devicesById.put(deviceInfo.getId(), deviceInfo);
		}
		
		public void clear() {
			this.devicesById.clear();
		}

		public DeviceInfo getDeviceInfo(String id) {
			return devicesById.get(id);
		}
	}
	
	/**
	 * Returns 0, never null, when no group exists for the key.
	 */
	public Integer getQtdLicenca(String devicesKey) {
		Integer qtd = 0;
		synchronized (appDevices) {
			DeviceApp deviceApp = appDevices.get(devicesKey);
			if(deviceApp != null) {
				qtd = deviceApp.getQtdLicenca();
			}
			appDevices.notifyAll();
		}
		return qtd;
	}

	/**
	 * Reads four required fields and an optional app and nome, keeping the defaults when those
	 * keys are absent; a missing required key leaves that field null. The record is persisted
	 * first and then registered in memory.
	 */
	public void criaRegistro(Map<String, String> datas) throws Exception {
		String codSolicitacao = datas.get(AgentToReceive.decodeString(""));
		String id = datas.get(Agent.decryptString(""));
		String codUsuario = datas.get(AgentToReceive.decodeString(""));
		String data = datas.get(Agent.decryptString(""));
		//valores default
		String app = AgentToReceive.decodeString("");
		String nome = Agent.decryptString("");
		if(datas.containsKey(AgentToReceive.decodeString(""))) {
			app = datas.get(Agent.decryptString(""));
		}
		if(datas.containsKey(AgentToReceive.decodeString(""))) {
			nome = datas.get(Agent.decryptString(""));
		}
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setCodSolicitacao(codSolicitacao);
		deviceInfo.setId(id);
		deviceInfo.setCodUsuario(codUsuario);
		deviceInfo.setData(data);
		deviceInfo.setApp(app);
		deviceInfo.setNome(nome);
		
		Writer writer = null;
		try {
			// Append mode keeps earlier records. An IOException is only printed, and the device is
			// still added in memory below.
			writer = new BufferedWriter(new FileWriter(storeFile, true));
			String encryptedString = deviceInfo.toEncryptedString();
			writer.write(encryptedString);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(writer != null) {
				writer.close();
			}
		}
		
		synchronized(appDevices) {
			addDeviceInfo(deviceInfo);
			appDevices.notifyAll();
		}
	
	}
	
	/**
	 * Clears the in-memory registry only; the file is untouched, so the next load restores its
	 * records.
	 */
	public void cleanAppDevices() {
		synchronized(appDevices) {
			appDevices.clear();
			appDevices.notify();
		}
	}
	
	/**
	 * Removes from memory only; the record stays in the file and reappears on reload.
	 */
	public void removeDeviceInfo(String devicesKey, String deviceId) {
		synchronized(appDevices) {
			DeviceApp deviceApp = appDevices.get(devicesKey);
			if(deviceApp != null) {
				deviceApp.removeDeviceInfo(deviceId);
			}
			appDevices.notify();
		}
	}

	public DeviceInfo getDeviceInfo(String devicesKey, String deviceId) {
		DeviceInfo deviceInfo = null;
		synchronized (appDevices) {
			DeviceApp deviceApp = appDevices.get(devicesKey);
			if (deviceApp != null) {
				deviceInfo = deviceApp.getDeviceInfo(deviceId);
			}
			appDevices.notifyAll();
		}
		return deviceInfo;
	}
	
	/**
	 * Clears memory, then decrypts each non-blank line and splits it into fields. Lines with fewer
	 * than 4 fields are dropped. Exactly 6 fields supply app and nome unless app is empty; any
	 * other count of 4 or more, e.g. 5, falls back to the defaults for both. A missing file leaves
	 * the registry empty.
	 */
	private void loadDevices() {
		cleanAppDevices();
		
		CryptUtil cryptUtil = new CryptUtil();
		BufferedReader fileReader = null;
		
		try {
			if(!storeFile.exists()) {
				return;
			}
			fileReader = new BufferedReader(new FileReader(storeFile));
			if (fileReader != null) {
				String line = null;
				while ((line = fileReader.readLine()) != null) {
					if (StringUtils.getEmptyAsNull(line) != null) {
						String decryptedString = null; 
						try {
							decryptedString = cryptUtil.decrypt(line);
						} catch (Exception e) {
							// A line that fails to decrypt is skipped, so one bad record does not
							// stop the rest from loading.
							continue;
						}
						String[] fields = decryptedString.split(AgentToReceive.decodeString(""));
						System.out.println(fields);
						String codSolicitacao = "";
						String id = "";
						String codUsuario = "";
						String data = "";
						String app = "";
						String nome = "";
						if(fields != null && fields.length >= 4) {
							codSolicitacao = fields[0];
							id = fields[1];
							codUsuario = fields[2];
							data = fields[3];
							if(fields.length == 6) {
								app = fields[4];
								nome = fields[5];
								if(app == null || app.isEmpty()) {
									//valores default
									app = Agent.decryptString("");
									nome = AgentToReceive.decodeString("");
								}
							} else {
								//valores default
								app = Agent.decryptString("");
								nome = AgentToReceive.decodeString("");
							}
							DeviceInfo deviceInfo = new DeviceInfo();
							deviceInfo.setCodSolicitacao(codSolicitacao);
							deviceInfo.setId(id);
							deviceInfo.setCodUsuario(codUsuario);
							deviceInfo.setData(data);
							deviceInfo.setApp(app);
							deviceInfo.setNome(nome);
							
							synchronized(appDevices) {
								addDeviceInfo(deviceInfo);
								appDevices.notifyAll();
							}
							
						}
					}
				}
			}
			fileReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * The key is read from the stack frame one above this method, so the result depends on the
	 * calling method and class names, and renaming or moving a caller changes the output. The
	 * string is walked from its last char backwards in pairs that share one key char. The right
	 * char of a pair is XORed with the key char and 49 (3^5=6, 6<<3=48, 48^1=49), and the left
	 * with the key char and 7 (2^5). The key index then steps back one and wraps to the end after
	 * passing 0.
	 */
	public static String decryptString(String s) {
		CloneNotSupportedException exception = new CloneNotSupportedException();
		/**
         * O método e a classe chamadores formam a chave usada para decifrar a String
         */
        StackTraceElement stackTraceElement = exception.getStackTrace()[1];
        
        StringBuffer stringBuffer = new StringBuffer(stackTraceElement.getMethodName());
        stringBuffer.append(stackTraceElement.getClassName());
        String hashStr = stringBuffer.toString();
        
        int hashIndex  = hashStr.length() - 1;
		int hashOrigIndex  = hashIndex;

		int decryptDiff1 = 3 ^ 5;
		decryptDiff1 = decryptDiff1 << 3;
		decryptDiff1 = decryptDiff1 ^ 1;

		int decryptDiff2 = 2 ^ 5;

		int length = s.length();

		char c[] = new char[length];
		
		// cada par de caracteres usa a mesma posição da chave
		for (int j = length - 1; j >= 0; j--) {
			c[j] = (char) (decryptDiff1 ^ ((int) s.charAt(j) ^ (int) hashStr.charAt(hashIndex)));
			j--;
			
			// For an odd length, index 0 is handled by the step above, so the first char gets the
			// 49 constant and the loop stops.
			if(j < 0) {
				break;
			}
			
			c[j] = (char) (decryptDiff2 ^ ((int) s.charAt(j) ^ (int) hashStr.charAt(hashIndex)));
			hashIndex--;

			if(hashIndex < 0) {
				hashIndex = hashOrigIndex;
			}
			
		}

		return new String(c);
	}
	
}
