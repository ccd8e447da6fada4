/*
 * Turns translation bundles into JSON strings for a locale. A single shared instance holds the
 * servlet context, and buildInstance must run before getInstance returns anything other than null.
 * pt_BR, which is also used for a null or empty locale, is read from a web application resource.
 * Other locales use an external file keyed by locale, bundle and version, and fall back to the
 * pt_BR resource when that file is absent. Gson parses the content and writes it back as compact
 * JSON.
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

	private static final String LOCAL_FOLDER_I18N = "assets/i18n/";

	private static final String DEFAULT_LOCALE = "pt_BR";

	private ServletContext coreContext;

	private static I18nHelper instance;

	private I18nHelper(ServletContext context) {
		coreContext = context;
	}

	public static void buildInstance(ServletContext context){
		instance = new I18nHelper(context);
	}

	public static I18nHelper getInstance(){
		return instance;
	}

	/**
	 * Returns the two-character string "''" when no stream is found or the encoding is rejected.
	 * When asUtf8 is false the platform default charset decodes the file.
	 */
	public String getTranslationsAsJsonString(String locale, String i18nFile, boolean asUtf8) throws Exception {

		if (StringUtils.getEmptyAsNull(locale) == null) {
			locale = DEFAULT_LOCALE;
		}

		InputStream inStream;

		if (DEFAULT_LOCALE.equals(locale)) {
			inStream = getDefaultLocaleFile(coreContext, i18nFile);
		} else {
			File externalI18nFile = ExternalResourceBundle.getExternalI18nJson(locale, i18nFile, getSkwVersion());
			if (externalI18nFile.exists()) {
				inStream = new FileInputStream(externalI18nFile);
			} else {
				inStream = getDefaultLocaleFile(coreContext, i18nFile);
			}
		}

		InputStreamReader reader = null;

		try {
			if (inStream != null) {
				if (asUtf8) {
					reader = new InputStreamReader(inStream, "UTF-8");
				} else {
					reader = new InputStreamReader(inStream);
				}

				JsonElement jsonElem = new JsonParser().parse(reader);

				return jsonElem.toString();
			} else {
				return "''";
			}

		} catch(UnsupportedEncodingException ex){
			ex.printStackTrace();
		} finally {
			// Closes both the stream and its reader; a failure on close is printed and does not
			// change the returned value.
			try {
				if (inStream != null)
					inStream.close();
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return "''";
	}

	/**
	 * Keeps the text before the first "b", so "4.2b100" gives "4.2".
	 */
	private static String getSkwVersion() {
		String skwVersion = SystemProperties.asString("versao");
		skwVersion = skwVersion.substring(0, skwVersion.indexOf("b"));
		return skwVersion;
	}

	private static InputStream getDefaultLocaleFile(ServletContext servletContext, String i18nFile) {
		return servletContext.getResourceAsStream(LOCAL_FOLDER_I18N + DEFAULT_LOCALE + "/" + i18nFile + ".json");
	}

	/**
	 * Reads one bundle name per line from the module's ".i18nbundles" resource and appends the
	 * module ID itself last.
	 */
	public static List<String> getRequiredBundlesList(ServletContext servletContext, String moduleID) throws IOException {
		InputStream bundlesListStream = servletContext.getResourceAsStream("html5/launcher/" + moduleID +".i18nbundles");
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
