package br.com.meldaria.modelcore.equifax;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLParser {

	/** Padrão que traz os tokens que devem ser interpolados para montar o URL. */
	private static final Pattern VARS_PATTERN = Pattern.compile("\\$\\{([^}=]+)(?:=([^}]+))?\\}", Pattern.DOTALL);

	/** Padrão que traz os tokens que devem ser codificados num formato aceitável em URL (url%encoded). */
	private static final Pattern TO_ENCODE_PATTERN = Pattern.compile("\\[\\[ENCODE(.*?)ENCODE\\]\\]", Pattern.DOTALL);

	/**
	 * String do template (não interpolado) da URL.
	 */
	private String template;
	
	/**
	 * Cria um novo parser de URL, carregando seu template de URL do script indicado.
	 * @param templateName nome do arquivo com o template de URL (na subpasta "template"
	 * dentro "equifax"). 
	 * @throws Exception caso tenha ocorrido algum problema com o carregamento do arquivo.
	 */
	public URLParser(String templateName) throws Exception {
		loadTemplate(getTemplateInputStream(templateName));
	}
	
	/**
	 * Carrega o stream com o conteúdo do script usado para composição da URL.
	 * @param templateName nome do arquivo que contém o script.
	 * @return um stream para leitura do script.
	 */
	public static InputStream getTemplateInputStream(String templateName) {
		// A relative name, so it resolves to template/<name> inside this class's package on the
		// classpath.
		InputStream input = URLParser.class.getResourceAsStream(new StringBuilder("template/").append(templateName).toString());
		if (input == null) {
			throw new IllegalArgumentException(new StringBuilder("Não foi possível localizar o recurso: '").append(templateName).append("'").toString());
		}
		return input;
	}

	/**
	 * Monta o URL a partir das propriedades informadas.
	 */
	public String getURL(Map<String, String> properties) throws Exception {
		// ${name} takes its value from properties; ${name=default} falls back to the default.
		StringBuffer strContent = new StringBuffer(template);
		Matcher matcher = VARS_PATTERN.matcher(strContent.toString());
		strContent.setLength(0);
		while (matcher.find()) {
			String value = properties.get(matcher.group(1));
			if (value == null) {
				value = matcher.group(2);
			}
			// No property and no default: fails rather than leaving the token in the URL.
			if (value == null) {
				throw new IllegalArgumentException(new StringBuilder("Faltou definir o valor da variável '").append(matcher.group(1)).append("' nas propriedades da URL.").toString());
			}
			matcher.appendReplacement(strContent, value);
		}
		matcher.appendTail(strContent);
		// Runs after interpolation so substituted values inside [[ENCODE...ENCODE]] are encoded
		// too; the lazy match encodes each block separately.
		matcher = TO_ENCODE_PATTERN.matcher(strContent.toString());
		strContent.setLength(0);
		while (matcher.find()) {
			String value = StringUtils.getNullAsEmpty(matcher.group(1));
			// Encoded as ISO-8859-1; spaces become "+".
			matcher.appendReplacement(strContent, URLEncoder.encode(value, "ISO-8859-1"));
		}
		matcher.appendTail(strContent);
		return strContent.toString();
	}
	
	/**
	 * Carrega o stream do template da URL
	 * 
	 * @param fileStream - stream com o template	
	 */
	public void loadTemplate(InputStream fileStream) throws Exception {
		InputStreamReader reader = null;
		StringBuffer strContent = new StringBuffer();
		try{
			
			// No charset is given, so the platform default decodes the template.
			reader = new InputStreamReader(fileStream);
			char buffer[] = new char[1024]; //Buffer de leitura
			int length=0;//Quantidade de caracteres lidos. 
			// read returns -1 at end of stream.
			while ((length = reader.read(buffer)) > 0) {
				strContent.append(buffer, 0, length);
			}
		}finally{
			if (reader != null){
				try{
					// Closing the reader also closes the given stream.
					reader.close();
				}catch (Exception ex){}
			}
		}
		template = strContent.toString();
	}

}
