/*
 * Builds a URL string from a text template loaded from the classpath. The constructor loads the
 * named template once into the template field. getURL then substitutes ${name} or ${name=default}
 * placeholders from a property map, and afterwards URL-encodes each [[ENCODE...ENCODE]] block in
 * ISO-8859-1. Because substitution runs first, values placed inside such a block are encoded too.
 */
package br.com.meldaria.modelcore.equifax;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLParser {

	/**
	 * The variable name excludes } and =, and the optional default needs at least one character,
	 * so "${x=}" does not match and stays literal.
	 */
	private static final Pattern VARS_PATTERN = Pattern.compile("\\$\\{([^}=]+)(?:=([^}]+))?\\}", Pattern.DOTALL);
	private static final Pattern TO_ENCODE_PATTERN = Pattern.compile("\\[\\[ENCODE(.*?)ENCODE\\]\\]", Pattern.DOTALL);
	
	private String template;

	public URLParser(String templateName) throws Exception {
		loadTemplate(getTemplateInputStream(templateName));
	}
	
	public static InputStream getTemplateInputStream(String templateName) {
		// The path has no leading slash, so it resolves relative to this class's package.
		InputStream input = URLParser.class.getResourceAsStream("template/" + templateName);
		if (input == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02868", new IllegalArgumentException("Não foi possível localizar o recurso: '" + templateName + "'"));
		}
		return input;
	}

	public String getURL(Map<String, String> properties) throws Exception {	
		StringBuffer strContent = new StringBuffer(template);
		Matcher m;
		
		m = VARS_PATTERN.matcher(strContent.toString());
		
		strContent.setLength(0);
		while(m.find()) {
			// A property value wins over the inline default: with nome="a b",
			// "q=[[ENCODE${nome}ENCODE]]" becomes "q=a+b" after both passes.
			String value = properties.get(m.group(1));
			if (value == null) {
				value = m.group(2);
			}
			
			if (value == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02869", new IllegalArgumentException("Faltou definir o valor da variável '" + m.group(1) + "' nas propriedades da URL."));
			}
			
			m.appendReplacement(strContent, Matcher.quoteReplacement(value));
		}
		
		m.appendTail(strContent);
	
		m = TO_ENCODE_PATTERN.matcher(strContent.toString());
		
		strContent.setLength(0);
		while(m.find()) {
			String value = StringUtils.getNullAsEmpty(m.group(1));
			
			// URLEncoder output contains no $ or \, so it needs no quoteReplacement as a
			// replacement string.
			m.appendReplacement(strContent, URLEncoder.encode(value, "ISO-8859-1"));
		}
		
		m.appendTail(strContent);
		
		return strContent.toString();
	}

	public void loadTemplate(InputStream fileStream) throws Exception {
		InputStreamReader reader = null;
		StringBuffer strContent = new StringBuffer();

		try {
			// Uses the platform default charset; the loop stops when read returns -1 at end of
			// stream, and failures on close are ignored.
			reader = new InputStreamReader(fileStream);

			final char[] buffer = new char[1024];
			int length = 0;
			while((length = reader.read(buffer)) > 0) {
				strContent.append(buffer, 0, length);
			}

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}

		this.template = strContent.toString();
	}
}
