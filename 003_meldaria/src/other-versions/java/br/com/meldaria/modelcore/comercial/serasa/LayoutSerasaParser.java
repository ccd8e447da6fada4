/*
 * Parses fixed-position Serasa records using field layouts that the class loads once from
 * layout-mapping.xml beside it. Each layout element gives an ID, a product (BUREAU, anything else
 * counts as relato) and field elements with name, label, type, position, size and either decimals
 * or a mask; BUREAU layouts also add a regex pattern. registryAll registers one parser per layout
 * ID of a product on a FileParser, quebraLinhas splits raw text into records, and each parser
 * builds a Row only for records that begin with its own layout ID.
 */
package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.modelcore.fileparser.FieldDescriptor;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.fileparser.RowParser;

import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class LayoutSerasaParser implements RowParser {

	public static final String BUREAU = "BUREAU";
	public static final String RELATO = "RELATO";

	/**
	 * Layout ID to its fields; the LinkedHashMap keeps the XML order, which each field's index
	 * follows.
	 */
	private static final Map<String, LinkedHashMap<String, FieldDescriptor>> FIELDS_RELATO = new HashMap<String, LinkedHashMap<String, FieldDescriptor>>();
	private static final Map<String, LinkedHashMap<String, FieldDescriptor>> FIELDS_BUREAU = new HashMap<String, LinkedHashMap<String, FieldDescriptor>>();
	private static final HashSet<String> BUREAU_PATTERNS = new HashSet<String>();

	private String identificador;
	private String produtoSerasa;
	private LinkedHashMap<String, FieldDescriptor> fieldDescriptors;


	static {
		// Any error here is printed and swallowed, so the maps may be partly filled; parse then
		// fails with IllegalStateException for any layout that was not loaded.
		InputStream is = null;
		try {
			is = LayoutSerasaParser.class.getResourceAsStream("layout-mapping.xml");
			Element layoutsElement = XMLUtils.buildDocumentFromStream(is).getRootElement();
			for (Element layout : (List<Element>) layoutsElement.getChildren()) {
				String id = XMLUtils.getAttributeAsString(layout, "ID");
				String produto = XMLUtils.getAttributeAsString(layout, "PRODUTOSERASA");
				LinkedHashMap<String, FieldDescriptor> fields = new LinkedHashMap<String, FieldDescriptor>();

				if (BUREAU.equals(produto)) {
					String pattern = XMLUtils.getRequiredAttributeAsString(layout, "PATTERN");
					BUREAU_PATTERNS.add(pattern);
					FIELDS_BUREAU.put(id, fields);
				} else {
					FIELDS_RELATO.put(id, fields);
				}

				for (Element campo : (List<Element>) layout.getChildren()) {
					FieldDescriptor fd = new FieldDescriptor(XMLUtils.getAttributeAsString(campo, "NOME"),
							XMLUtils.getAttributeAsString(campo, "LABEL"),
							FieldDescriptor.getDataType(XMLUtils.getAttributeAsString(campo, "TIPO")));

					fd.setLimits(XMLUtils.getAttributeAsBigDecimal(campo, "POSICAO").intValue(),
							XMLUtils.getAttributeAsBigDecimal(campo, "TAMANHO").intValue());

					fd.setIdentifier(id);

					// The index is the count before insertion, so fields are numbered from 0 in
					// file order.
					fd.setIndex(fields.size());

					// DECIMAIS wins over MASCARA and builds "N" followed by one "D" per decimal: 2
					// gives "NDD" and 0 gives "N".
					java.math.BigDecimal decimais = XMLUtils.getAttributeAsBigDecimal(campo, "DECIMAIS");
					if (decimais != null) {
						StringBuffer mask = new StringBuffer();
						while (mask.length() < decimais.intValue()) {
							mask.append("D");
						}
						mask.insert(0, "N");
						fd.setMask(mask.toString());
					} else {
						String mascara = XMLUtils.getAttributeAsString(campo, "MASCARA");
						if (mascara != null) {
							fd.setMask(mascara);
						}
					}

					fields.put(fd.getName(), fd);
				}
			}
		} catch (Exception e) {
			System.out.println("Impossível carregar o mapeamento de layouts do serasa.");
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Creates one parser per layout ID of the chosen product; any value other than BUREAU selects
	 * the relato layouts.
	 */
	public static void registryAll(FileParser fp, String produtoSerasa) {
		if (BUREAU.equals(produtoSerasa)) {
			for (String layout : FIELDS_BUREAU.keySet()) {
				fp.addParser(new LayoutSerasaParser(layout, produtoSerasa));
			}
		} else {
			for (String layout : FIELDS_RELATO.keySet()) {
				fp.addParser(new LayoutSerasaParser(layout, produtoSerasa));
			}
		}
	}

	/**
	 * For BUREAU each pattern is used as a regex and a newline is inserted before every match,
	 * then the text is split on newlines, so a match at the very start leaves an empty first
	 * element. Other products split on the fixed marker chosen by whether either of the two codes
	 * appears, or on "#".
	 */
	public static String[] quebraLinhas(String source, String produtoSerasa) {
		if (BUREAU.equals(produtoSerasa)) {
			new ArrayList<String>();
			for (String pattern : BUREAU_PATTERNS) {
				source = source.replaceAll(pattern, "\n$0");
			}
			return source.split("\n");
		} else {
			if (source.contains("IP20RTMI") || source.contains("IP20RTME")) {
				return source.split("INI0138");
			} else {
				return source.split("#");
			}

		}
	}

	public LayoutSerasaParser(String identificador, String produtoSerasa) {
		this.identificador = identificador;
		this.produtoSerasa = produtoSerasa;
	}

	/**
	 * An unmapped layout throws even before the prefix is checked; a record that does not begin
	 * with the layout ID returns null, and only a matching one is parsed.
	 */
	public Row parse(String source, String identificador, String produtoSerasa) {

		LinkedHashMap<String, FieldDescriptor> fields;
		if (BUREAU.equals(produtoSerasa)) {
			fields = FIELDS_BUREAU.get(identificador);
		} else {
			fields = FIELDS_RELATO.get(identificador);
		}

		if (fields == null) {
			throw new IllegalStateException("Erro interno: Campos do layout " + identificador
					+ " não mapeados. Produto do serasa: " + produtoSerasa);
		}
		Row r = new Row(source, fields, true, true);
		if (!source.startsWith(identificador)) {
			return null;
		}
		r.parse();
		return r;
	}

	/**
	 * Uses the layout and product this parser was built with.
	 */
	@Override
	public Row parse(String source) {
		return parse(source, identificador, produtoSerasa);
	}

}
