/*
 * Loads a translation JSON for a locale and returns it re-serialized as a compact string, falling
 * back to the default-locale file in the servlet context; it also lists the bundle names a module
 * needs. A single shared instance keeps the servlet context. buildInstance must run before
 * getInstance returns anything but null, and before getTranslationsAsJsonString runs, since that
 * method reads the stored context. getRequiredBundlesList is static and takes its context as an
 * argument.
 */
package br.com.meldaria.modelcore.i18n;

import br.com.meldaria.modelcore.util.SystemProperties;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.meldaria.util.ExternalResourceBundle;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.servlet.ServletContext;

public class I18nHelper {
	
	/**
	 * Resource folder inside the servlet context; a default-locale path is this folder,
	 * DEFAULT_LOCALE, a slash, the bundle name and ".json".
	 */
	private static final String LOCAL_FOLDER_I18N = "assets/i18n/";
	private static final String DEFAULT_LOCALE = "pt_BR";
	
	private ServletContext coreContext;
	/**
	 * Null until the first buildInstance call, and replaced by each later call.
	 */
	private static I18nHelper instance;
	
	private I18nHelper(ServletContext context) {
		coreContext = context;
	}
	
	public static void buildInstance(ServletContext context) {
		instance = new I18nHelper(context);
	}
	
	public static I18nHelper getInstance() {
		return instance;
	}
	
	/**
	 * A null or empty locale becomes DEFAULT_LOCALE, which is read from the servlet context. Any
	 * other locale uses the external file when it exists on disk and otherwise falls back to the
	 * default-locale resource; e.g. locale "en_US", bundle "menu", no external file reads
	 * assets/i18n/pt_BR/menu.json.
	 */
	public String getTranslationsAsJsonString(String locale, String i18nFile, boolean asUtf8) throws Exception {
		// Tentamos pegar os arquivos das outras localidades...
		InputStream inStream;
		if (StringUtils.getEmptyAsNull(locale) == null) {
			locale = DEFAULT_LOCALE;
		}
		
		if (DEFAULT_LOCALE.equals(locale)) {
			inStream = getDefaultLocaleFile(coreContext, i18nFile);
		} else {
			// The external file's location also depends on the version prefix from getSkwVersion.
			File externalI18nFile = ExternalResourceBundle.getExternalI18nJson(locale, i18nFile, getSkwVersion());
			if (externalI18nFile.exists()) {
				inStream = new FileInputStream(externalI18nFile);
			} else {
				inStream = getDefaultLocaleFile(coreContext, i18nFile);
			}
		}
		
		
		InputStreamReader reader = null;
		try {
			// Se o arquivo não existe, retorna apenas aspas...
			if (inStream == null) {
				// A missing resource yields the two-character string of two single quotes, the
				// same value returned after an encoding failure.
				return "''";
			}
			// Retorna o conteúdo do JSON, como string, removendo espaços...
			if (asUtf8) {
				reader = new InputStreamReader(inStream, "UTF-8");
			} else {
				// Without asUtf8 the platform default charset decodes the bytes, so non-ASCII text
				// depends on the JVM settings.
				reader = new InputStreamReader(inStream);
			}
			// Parsing and calling toString drops the file's whitespace; a JSON syntax error is not
			// caught here, so it reaches the caller after the finally block closes the streams.
			JsonElement jsonElem = new JsonParser().parse(reader);
			return jsonElem.toString();
		} catch (UnsupportedEncodingException e) {
			// Se a codificação não for suportada, retorna apenas aspas...
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after the UnsupportedEncodingException branch, because the try block
		// otherwise returns or throws.
		return "''";
	}
	
	private static String getSkwVersion() {
		String skwVersion = SystemProperties.asString("versao");
		// Keeps the text before the first "b" of the "versao" property; e.g. "4.2b310" becomes
		// "4.2".
		skwVersion = skwVersion.substring(0, skwVersion.indexOf("b"));
		return skwVersion;
	}
	
	private static InputStream getDefaultLocaleFile(ServletContext servletContext, String i18nFile) {
		return servletContext.getResourceAsStream(LOCAL_FOLDER_I18N + DEFAULT_LOCALE + "/" + i18nFile + ".json");
	}
	
	/**
	 * Reads one bundle name per line from html5/launcher/<moduleID>.i18nbundles, then appends
	 * moduleID itself, so the module's own bundle comes last. Trailing blank lines are skipped
	 * because hasNext looks for a token, but a blank line between names is added as an empty
	 * string.
	 */
	public static List<String> getRequiredBundlesList(ServletContext servletContext, String moduleID) throws IOException {
		InputStream bundlesListStream = servletContext.getResourceAsStream("html5/launcher/" + moduleID + ".i18nbundles");
		List<String> bundlesList = new ArrayList<String>();
		Scanner scanner = new Scanner(bundlesListStream);
		while (scanner.hasNext()) {
			bundlesList.add(scanner.nextLine());
		}
		bundlesList.add(moduleID);
		scanner.close();
		bundlesListStream.close();
		return bundlesList;
	}
}
