/*
 * Builds a map of compiled XML schemas once, at class load, keyed by municipality code and schema
 * file name, then hands out fresh validators from it. The static initializer loads two schema
 * files for each of two municipality codes from the classpath, resolved relative to two loader
 * classes. getValidator rebuilds the same "code:file" key to look a schema up.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.bh.NFSeBHResourceLoarder;
import br.com.meldaria.modelcore.comercial.nfse.notacontrol.NFSeNotaControlResourceLoarder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

public class NFSeSchemaLocator {

    /**
     * Written only by the static block below; getValidator only reads it.
     */
    private static Map<String, Schema> schemas;

    private static final String BELO_HORIZONTE = "310620";
    private static final String NOTA_CONTROL = "520140";

    public static Validator getValidator(int codMunicipioIBGE, String xsd) throws Exception {

        // The key must match the static block exactly. For example, 310620 with XSD.ENVIAR_LOTE
        // gives "310620:servico_enviar_lote_rps_envio.xsd". Only the four registered keys resolve.
        Schema schema = schemas.get(String.valueOf(codMunicipioIBGE) + ":" + xsd);

        if(schema == null) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00305",
                    new IllegalStateException("Não existe suporte de NFSe para o municipio IBGE="+codMunicipioIBGE));
        }

        // A Schema may be shared across threads but a Validator may not, so each call gets its
        // own.
        Validator v = schema.newValidator();

        return v;
    }

    static {
        try {
            // If any of the four schemas fails to load, the initializer throws. The class then
            // never initializes, and later uses of it fail with a class initialization error.
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schemas = new HashMap<>();

            Schema sch =  factory.newSchema(NFSeBHResourceLoarder.class.getResource(XSD.ENVIAR_LOTE));
            schemas.put(BELO_HORIZONTE+":"+XSD.ENVIAR_LOTE, sch);
            sch =  factory.newSchema(NFSeBHResourceLoarder.class.getResource(XSD.CANCELAR_NFSE));
            schemas.put(BELO_HORIZONTE+":"+XSD.CANCELAR_NFSE, sch);

            sch =  factory.newSchema(NFSeNotaControlResourceLoarder.class.getResource(XSD.ENVIAR_LOTE));
            schemas.put(NOTA_CONTROL+":"+XSD.ENVIAR_LOTE, sch);
            sch =  factory.newSchema(NFSeNotaControlResourceLoarder.class.getResource(XSD.CANCELAR_NFSE));
            schemas.put(NOTA_CONTROL+":"+XSD.CANCELAR_NFSE, sch);
        } catch (Exception e) {
            IllegalStateException error = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E00304", new IllegalStateException());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Catalogo de schemas xsd
     */
    public interface XSD {

        /**
         * These names are both classpath resource names and the second half of each map key.
         */
        String ENVIAR_LOTE = "servico_enviar_lote_rps_envio.xsd";
        String CANCELAR_NFSE = "servico_cancelar_nfse_envio.xsd";
    }

}
