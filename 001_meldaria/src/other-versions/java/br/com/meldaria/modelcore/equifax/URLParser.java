/*
 * Builds URL strings from a text template read from the classpath. The constructor finds the
 * resource under template/, relative to this class's package, and loads all of it into template.
 * getURL then makes two passes over a working copy. The first pass replaces each ${name} or
 * ${name=default} placeholder with a value from the given map. The second pass replaces each
 * [[ENCODE...ENCODE]] block with its URL-encoded content. getURL never changes the stored
 * template, so one instance can serve many calls.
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
    
    private String template;
    
    /**
     * Group 1 is the variable name, which cannot contain } or =. Group 2 is the optional default
     * after =. For example, ${host} and ${port=80} both match.
     */
    private static final Pattern VARS_PATTERN = Pattern.compile("\\$\\{([^}=]+)(?:=([^}]+))?\\}", Pattern.DOTALL);
    private static final Pattern TO_ENCODE_PATTERN = Pattern.compile("\\[\\[ENCODE(.*?)ENCODE\\]\\]", Pattern.DOTALL);
    
    public URLParser(String templateName) throws Exception {
        loadTemplate(getTemplateInputStream(templateName));
    }
    
    public static InputStream getTemplateInputStream(String templateName) {
        InputStream input = URLParser.class.getResourceAsStream("template/" + templateName);
        // getResourceAsStream returns null when no resource is found, and that becomes the
        // registered CORE_E02868 error.
        if (input == null)
            throw SKError.registry(TSLevel.ERROR, "CORE_E02868", new IllegalArgumentException("Não foi possível localizar o recurso: '" + templateName + "'"));
        return input;
    }
    
    public String getURL(Map<String, String> properties) throws Exception {
        StringBuffer strContent = new StringBuffer(template);
        
        // substitui as variáveis
        Matcher m = VARS_PATTERN.matcher(strContent.toString());
        strContent.setLength(0);
        
        while (m.find()) {
            String value = properties.get(m.group(1));
            // A map entry beats the default, and an empty string counts as a value, so ${port=80}
            // with port mapped to "" becomes empty.
            if (value == null) {
                value = m.group(2);
            }
            if (value == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02869", new IllegalArgumentException("Faltou definir o valor da variável '" + m.group(1) + "' nas propriedades da URL."));
            } else {
                m.appendReplacement(strContent, value);
            }
        }
        m.appendTail(strContent);

        // encoda os valores que devem ser encodados, DEPOIS de substituir as variáveis
        m = TO_ENCODE_PATTERN.matcher(strContent.toString());
        strContent.setLength(0);
        while (m.find()) {
            String value = StringUtils.getNullAsEmpty(m.group(1));
            m.appendReplacement(strContent, URLEncoder.encode(value, "ISO-8859-1"));
        }
        m.appendTail(strContent);
        
        return strContent.toString();
    }

    public void loadTemplate(InputStream fileStream) throws Exception {
        
        InputStreamReader reader = null;
        StringBuffer strContent = new StringBuffer();
        
        try {
            // With no charset given, InputStreamReader decodes with the platform default. Closing
            // the reader in finally also closes the resource stream.
            reader = new InputStreamReader(fileStream);
            
            char[] buffer = new char[1024];
            int length = 0;
            
            while ((length = reader.read(buffer)) > 0)
                strContent.append(buffer, 0, length);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                }catch (Exception ignored) {
                }
        }
        template = strContent.toString();
    }
}
