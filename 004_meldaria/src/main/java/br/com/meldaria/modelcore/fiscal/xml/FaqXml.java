/*
 * Builds a lookup of record entries from every XML file in the faq-xmls folder under the working
 * directory, then formats the entry that matches a bracketed path into a help text. Each "reg"
 * element becomes a map from child names to texts, keyed as "regPai/registro". The regex then
 * picks that key out of the path.
 */
package br.com.meldaria.modelcore.fiscal.xml;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FaqXml {
	
	public String faq(String path) throws Exception {
		
		// The folder is appended with a backslash separator to the normalized absolute working
		// directory.
		String pasta = "\\faq-xmls";
		String pathsEsocial = Paths.get(".").toAbsolutePath().normalize().toString() + pasta;
		File dir = new File(pathsEsocial);
		SAXBuilder sax = new SAXBuilder();
		// Não resolve entidades externas ao ler os XMLs
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		StringBuilder chave = new StringBuilder();
		Map<String, Map<String,String>> eventosPorRegistro = new HashMap<>();
		// Later files or records with the same key replace earlier ones in the map, and listFiles
		// gives no fixed order.
		for (File file : dir.listFiles()) {
			Document doc = sax.build(file);
			Element root = doc.getRootElement();
			for (Object child : root.getChildren("reg")) {
				Element layoutElem = (Element) child;
				List<Element> colunas = layoutElem.getChildren();
				Map<String, String> contentMap = new HashMap<>();
				String pai = null;
				String registro = null;
				for (Element col : colunas) {
					if("registro".equals(col.getName())) {
						registro = col.getText();
					}
					if("regPai".equals(col.getName())) {
						pai = col.getText();
					}
					contentMap.put(col.getName(), col.getText());
				}
				// The builder is reused for every record. A record without regPai has a null pai,
				// which appends as the text "null", giving a key like "null/X".
				chave.setLength(0);
				chave.append(pai);
				chave.append("/");
				chave.append(registro);
				eventosPorRegistro.put(chave.toString(), contentMap);
			}
			
		}
		
		// The greedy ".*" keeps the last two word segments before "]". For example, "[a/b/c/d]"
		// yields group "c/d".
		Pattern p = Pattern.compile("\\[.*/(\\w+/\\w+)\\]");
		Matcher m = p.matcher(path);
		if(m.find()) {
			Map<String, String> map = eventosPorRegistro.get(m.group(1));
			return new StringBuilder()
			.append("\n")
			.append("\n")
			.append("* Onde corrigir no sistema? \n")
			.append(map.get("campoSistema")).append("\n")
			.append("\n")
			.append("* O que diz o manual? ").append("\n")
			.append(map.get("descricao")).append("\n")
			.append("\n")
			.append(map.get("faq"))
			.toString();
			
		}
		// Reached when the path has no bracketed pair of segments.
		return null;
	}
	
}
