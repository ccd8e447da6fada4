package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.modelcore.dwfdata.vo.tcs.DeviceInfo;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LicenseAppTasksStore {
	public static String decodeString(String encoded) {
		// A chave é formada pelo método e pela classe de quem chamou
		StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
		String key = new StringBuffer(caller.getMethodName()).append(caller.getClassName()).toString();
		int lastKeyIndex = key.length() - 1;
		int unusedMask = (2 ^ 5) << 3 ^ 1;
		int length = encoded.length();
		char[] decoded = new char[length];
		int oddMask = 4 << 4 ^ 1;
		int evenMask = (3 ^ 5) << 4 ^ (3 << 2 ^ 1);
		int keyIndex = lastKeyIndex;
		int pos = length - 1;
		while (pos >= 0) {
			decoded[pos] = (char) (evenMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
			pos--;
			if (pos < 0)
				break;
			decoded[pos] = (char) (oddMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
			pos--;
			keyIndex--;
			if (keyIndex < 0)
				keyIndex = lastKeyIndex;
		}

		return new String(decoded);
	}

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

	private Map<String, DeviceApp> apps;

	public static class DeviceApp {
		private Map<String, DeviceInfo> devices;

		public DeviceApp() {
			devices = new HashMap<String, DeviceInfo>();
		}

		public int getQtdLicenca() {
			return devices.size();
		}

		public void clear() {
			devices.clear();
		}

		public void put(DeviceInfo deviceInfo) {
			devices.put(deviceInfo.getId(), deviceInfo);
		}

		public Map<String, DeviceInfo> getDevices() {
			return Collections.unmodifiableMap(devices);
		}

		public DeviceInfo getDeviceInfo(String id) {
			return devices.get(id);
		}

		public boolean removeDeviceInfo(String id) {
			DeviceInfo device = devices.remove(id);

			return (device != null);
		}
	}

	private File registryFile;

	public LicenseAppTasksStore(File registryFile) {
		apps = new HashMap<String, DeviceApp>();
		this.registryFile = registryFile;
		loadRecords();
	}

	public void cleanAppDevices() {
		synchronized (apps) {
			apps.clear();
			apps.notify();
		}
	}

	public DeviceInfo getDeviceInfo(String appName, String id) {
		DeviceInfo retorno = null;
		synchronized (apps) {
			DeviceApp app = apps.get(appName);

			if (app != null) {
				retorno = app.getDeviceInfo(id);
			}

			apps.notifyAll();
		}

		return retorno;
	}

	public Integer getQtdLicenca(String appName) {
		int qtd = 0;
		synchronized (apps) {
			DeviceApp app = apps.get(appName);

			if (app != null) {
				qtd = app.getQtdLicenca();
			}

			apps.notifyAll();
		}

		return qtd;
	}

	public void criaRegistro(Map<String, String> props) throws Exception {
		String id = null;
		String codSolicitacao = props.get(BaseAgentClassLoader.decodeString(""));

		id = props.get(OEMBean.decryptString(""));

		String codUsuario = props.get(BaseAgentClassLoader.decodeString(""));

		String data = props.get(OEMBean.decryptString(""));

		String appName = BaseAgentClassLoader.decodeString("");
		String nomeEquipamento = OEMBean.decryptString("");

		if (props.containsKey(BaseAgentClassLoader.decodeString("")))
			appName = props.get(OEMBean.decryptString(""));

		if (props.containsKey(BaseAgentClassLoader.decodeString("")))
			nomeEquipamento = props.get(OEMBean.decryptString(""));

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setCodSolicitacao(codSolicitacao);
		deviceInfo.setId(id);
		deviceInfo.setCodUsuario(codUsuario);
		deviceInfo.setData(data);
		deviceInfo.setApp(appName);
		deviceInfo.setNome(nomeEquipamento);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(this.registryFile, true));
			writer.write(deviceInfo.toEncryptedString());
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null)
				writer.close();
		}

		synchronized (apps) {
			addDeviceInfo(deviceInfo);
			apps.notifyAll();
		}
	}

	public void removeDeviceInfo(String appName, String id) {
		synchronized (apps) {
			DeviceApp app = apps.get(appName);

			if (app != null) {
				app.removeDeviceInfo(id);
			}

			apps.notify();
		}
	}

	private void loadRecords() {
		cleanAppDevices();

		CryptUtil cryptUtil = new CryptUtil();

		BufferedReader reader = null;
		try {
			if (!this.registryFile.exists()) {
				return;
			}

			reader = new BufferedReader(new FileReader(this.registryFile));

			if (reader != null) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (StringUtils.getEmptyAsNull(line) == null)
						continue;

					String decrypted;
					try {
						decrypted = cryptUtil.decrypt(line);
					} catch (Exception e) {
						// Linhas que não podem ser decifradas são ignoradas
						continue;
					}

					String[] fields = decrypted.split(BaseAgentClassLoader.decodeString(""));
					System.out.println(fields);

					String codSolicitacao = "";
					String id = "";
					String codUsuario = "";
					String data = "";
					String appName = "";
					String nomeEquipamento = "";

					if (fields != null && fields.length >= 4) {
						codSolicitacao = fields[0];
						id = fields[1];
						codUsuario = fields[2];
						data = fields[3];

						if (fields.length == 6) {
							appName = fields[4];
							nomeEquipamento = fields[5];
							if (appName == null || appName.isEmpty()) {
								appName = OEMBean.decryptString("");
								nomeEquipamento = BaseAgentClassLoader.decodeString("");
							}
						} else {
							appName = OEMBean.decryptString("");
							nomeEquipamento = BaseAgentClassLoader.decodeString("");
						}

						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.setCodSolicitacao(codSolicitacao);
						deviceInfo.setId(id);
						deviceInfo.setCodUsuario(codUsuario);
						deviceInfo.setData(data);
						deviceInfo.setApp(appName);
						deviceInfo.setNome(nomeEquipamento);

						synchronized (apps) {
							addDeviceInfo(deviceInfo);
							apps.notifyAll();
						}
					}
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Map<String, DeviceApp> getDeviceApps() {
		synchronized (apps) {
			Map<String, DeviceApp> retorno = Collections.unmodifiableMap(apps);
			apps.notify();
			return retorno;
		}
	}

	private void addDeviceInfo(DeviceInfo deviceInfo) {
		DeviceApp app = apps.get(deviceInfo.getApp());
		if (app == null) {
			app = new DeviceApp();
			apps.put(deviceInfo.getApp(), app);
		}

		app.put(deviceInfo);
	}
}
