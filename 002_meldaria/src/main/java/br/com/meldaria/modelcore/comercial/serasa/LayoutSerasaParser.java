/*
 * Loads the Serasa record layouts from the layout-mapping.xml resource once, when the class loads.
 * Each layout becomes an ordered map of field descriptors keyed by layout ID. Layouts marked
 * BUREAU go to one map and also add their PATTERN regex to a set; every other layout goes to the
 * RELATO map. registryAll adds one parser per layout ID to a FileParser, and quebraLinhas splits a
 * raw response into record strings. parse then uses the layout whose ID starts a record to build
 * and parse a Row.
 */
package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.modelcore.fileparser.FieldDescriptor;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.fileparser.RowParser;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import org.jdom.Element;

public class LayoutSerasaParser implements RowParser {

    public static final String BUREAU = "BUREAU";
    public static final String RELATO = "RELATO";

    /**
     * Key is the layout's ID attribute. Each value maps field name to descriptor in the order the
     * fields appear in the XML.
     */
    private static final Map<String, LinkedHashMap<String, FieldDescriptor>> FIELDS_RELATO = new HashMap<>();
    private static final Map<String, LinkedHashMap<String, FieldDescriptor>> FIELDS_BUREAU = new HashMap<>();
    /**
     * Regexes from the PATTERN attribute of BUREAU layouts. quebraLinhas uses them to mark where
     * each BUREAU record starts.
     */
    private static final HashSet<String> BUREAU_PATTERNS = new HashSet<>();


    static {
        // If loading fails, the error is only printed and the class still loads. The maps keep
        // whatever was filled before the failure, and parse then throws for any layout ID that was
        // never mapped.
        InputStream is = null;

        try {
            is = LayoutSerasaParser.class.getResourceAsStream("layout-mapping.xml");
            Element layoutsElement = XMLUtils.buildDocumentFromStream((is)).getRootElement();

            for (Element layout : (List<Element>) layoutsElement.getChildren()) {
                String id = XMLUtils.getAttributeAsString(layout, "ID");
                String produto = XMLUtils.getAttributeAsString(layout, "PRODUTOSERASA");
                LinkedHashMap<String, FieldDescriptor> fields = new LinkedHashMap<>();

                // Any PRODUTOSERASA other than BUREAU, including a missing one, is filed under
                // RELATO.
                if (BUREAU.equals(produto)) {
                    String pattern = XMLUtils.getRequiredAttributeAsString(layout, "PATTERN");
                    BUREAU_PATTERNS.add(pattern);
                    // The empty map is stored first and filled through the same reference in the
                    // loop below.
                    FIELDS_BUREAU.put(id, fields);
                } else {
                    FIELDS_RELATO.put(id, fields);
                }

                for (Element campo : (List<Element>) layout.getChildren()) {
                    FieldDescriptor fd = new FieldDescriptor(
                            XMLUtils.getAttributeAsString(campo, "NOME"),
                            XMLUtils.getAttributeAsString(campo, "LABEL"),
                            FieldDescriptor.getDataType(XMLUtils.getAttributeAsString(campo, "TIPO"))
                    );

                    fd.setLimits(XMLUtils.getAttributeAsBigDecimal(campo, "POSICAO").intValue(), XMLUtils.getAttributeAsBigDecimal(campo, "TAMANHO").intValue());
                    fd.setIdentifier(id);
                    // The index is the number of fields already added, so fields are numbered from
                    // 0 in file order.
                    fd.setIndex(fields.size());

                    // DECIMAIS takes precedence over MASCARA. It builds the mask "N" followed by
                    // one "D" per decimal place, so DECIMAIS=2 gives "NDD" and DECIMAIS=0 gives
                    // "N".
                    BigDecimal decimais = XMLUtils.getAttributeAsBigDecimal(campo, "DECIMAIS");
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

                    // A repeated NOME within one layout replaces the earlier descriptor. The
                    // LinkedHashMap keeps the key at its first position.
                    fields.put(fd.getName(), fd);
                }
            }
        } catch (Exception e) {
            System.out.println("Impossível carregar o mapeamento de layouts do serasa.");
            e.printStackTrace();
        } finally {
            if (is!=null) {
                try {
                    is.close();
                } catch (Exception e2) {}
            }
        }
    }

    /**
     * Each parser is created for one layout ID. Registration follows HashMap key order, not the
     * order of the XML file.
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
     * For BUREAU, every pattern match gets a newline put in front of it ("$0" is the whole match),
     * and the text is then split on newlines. With a pattern "A1", the text "A1xxA1yy" becomes
     * ["", "A1xx", "A1yy"], because a leading positive-width match keeps an empty first element.
     * Other products split on "INI0138" when either IP20RTM marker is present, and on "#"
     * otherwise.
     */
    public static String[] quebraLinhas(String source, String produtoSerasa) {

        if (BUREAU.equals(produtoSerasa)) {
            ArrayList<String> bunu = new ArrayList<String>();

            for (String pattern : BUREAU_PATTERNS) {
                source = source.replaceAll(pattern, '\n' + "$0");
            }
            return source.split("\n");
        } else {

            if( source.contains("IP20RTMI") || source.contains("IP20RTME")){
                return source.split("INI0138");
            }else{
                return source.split("#");
            }
        }
    }

    private String identificador;
    private String produtoSerasa;
    private LinkedHashMap<String, FieldDescriptor> fieldDescriptors;

    public LayoutSerasaParser(String identificador, String produtoSerasa) {
        this.identificador = identificador;
        this.produtoSerasa = produtoSerasa;
    }

    /**
     * Picks the layout map by product and throws a registered IllegalStateException when the ID is
     * unknown. It returns null when the record does not begin with the layout ID. Otherwise it
     * returns the parsed Row.
     */
    public Row parse(String source, String identificador, String produtoSerasa) {
        LinkedHashMap<String, FieldDescriptor> fields;
        if (BUREAU.equals(produtoSerasa)) {
            fields = FIELDS_BUREAU.get(identificador);
        } else {
            fields = FIELDS_RELATO.get(identificador);
        }

        if (fields == null) {
            throw (IllegalStateException) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E03349",
                    new IllegalStateException("Erro interno: Campos do layout " + identificador + " não mapeados. Produto do serasa: " + produtoSerasa)
            );
        }


        Row r = new Row(source, fields, true, true);

        // The Row is already built at this point, but it is parsed only for records that begin
        // with this layout's ID.
        if (!source.startsWith(identificador)) {
            return null;
        }
        r.parse();

        return r;
    }

    /**
     * Uses the layout ID and product fixed in the constructor.
     */
    @Override
    public Row parse(String source) {
        return parse(source, this.identificador, this.produtoSerasa);
    }
}
