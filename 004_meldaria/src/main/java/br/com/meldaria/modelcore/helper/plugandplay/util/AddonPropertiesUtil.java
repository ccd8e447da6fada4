/*
 * Keeps addon hashes, keyed by addon id, in addonHashes.properties, under the folder named by the
 * module.cache.addons system property or else the server config directory; removeHashes reads the
 * whole file, drops one key and writes it all back.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.skw.environment.servers.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

public class AddonPropertiesUtil {
	
	public static void removeHashes(String idAddon) throws IOException {
		Properties prop = new Properties();
		loadProperties(prop); 
		
		// An id that is not present changes nothing, but the file is still rewritten.
		prop.remove(idAddon);
		try (FileOutputStream fileOutputStream = new FileOutputStream(getHashsFile())) {
			prop.store(fileOutputStream, "");
		}
	}

	public static void loadProperties(Properties prop) throws IOException {
		File hashsFile = getHashsFile();
		// With no file, prop keeps whatever it already held, so removeHashes will create the file.
		if (hashsFile.exists()) {
			try (InputStream inputStream = Files.newInputStream(hashsFile.toPath())) {
				prop.load(inputStream);
			}

		}

	}

	public static File getHashsFile() {
		String property = System.getProperty("module.cache.addons", Server.instance().getConfigDir().getAbsolutePath());
		File baseFolder = null;
		if (property == null) {
			baseFolder = Server.instance().getConfigDir();
		} else {
			baseFolder = new File(property);
		}
		return new File(baseFolder, "addonHashes.properties");

	}

}
