/*
 * Compiles the lot-sending and NFS-e cancelling XSDs for two municipalities once, in a static
 * block, and stores them under keys of the form "IBGE code:XSD file name". Any load failure is
 * rethrown as IllegalStateException, so the class fails to initialise on first use. getValidator
 * looks up the key and returns a new Validator each time, since Validator objects are not meant to
 * be shared between threads while a Schema can be.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.modelcore.comercial.nfse.bh.NFSeBHResourceLoarder;
import br.com.meldaria.modelcore.comercial.nfse.notacontrol.NFSeNotaControlResourceLoarder;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

public class NFSeSchemaLocator {
	private static Map<String, Schema> schemas;

	/**
	 * Keys are built from these six-digit strings, so getValidator only matches when called with
	 * 310620 or 520140.
	 */
	private static final String BELO_HORIZONTE = "310620";
	private static final String NOTA_CONTROL = "520140";

	static {
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			schemas = new HashMap<String, Schema>();
			// Belo Horizonte
			Schema sch = factory.newSchema(NFSeBHResourceLoarder.class.getResource(XSD.ENVIAR_LOTE));
			schemas.put(BELO_HORIZONTE + ":" + XSD.ENVIAR_LOTE, sch);
			sch = factory.newSchema(NFSeBHResourceLoarder.class.getResource(XSD.CANCELAR_NFSE));
			schemas.put(BELO_HORIZONTE + ":" + XSD.CANCELAR_NFSE, sch);
			// Nota Control
			sch = factory.newSchema(NFSeNotaControlResourceLoarder.class.getResource(XSD.ENVIAR_LOTE));
			schemas.put(NOTA_CONTROL + ":" + XSD.ENVIAR_LOTE, sch);
			sch = factory.newSchema(NFSeNotaControlResourceLoarder.class.getResource(XSD.CANCELAR_NFSE));
			schemas.put(NOTA_CONTROL + ":" + XSD.CANCELAR_NFSE, sch);
		} catch (Exception e) {
			IllegalStateException error = new IllegalStateException();
			error.initCause(e);
			throw error;
		}
	}

	public static Validator getValidator(int codMunicipioIBGE, String xsd) throws Exception {
		// E.g. 310620 with XSD.ENVIAR_LOTE looks up "310620:servico_enviar_lote_rps_envio.xsd".
		Schema schema = schemas.get(codMunicipioIBGE + ":" + xsd);
		if (schema == null) {
			// A known municipality with an unlisted XSD name also lands here, with the same
			// message.
			throw new IllegalStateException("Não existe suporte de NFSe para o municipio IBGE=" + codMunicipioIBGE);
		}
		return schema.newValidator();
	}

	public interface XSD {
		public static final String ENVIAR_LOTE = "servico_enviar_lote_rps_envio.xsd";
		public static final String CANCELAR_NFSE = "servico_cancelar_nfse_envio.xsd";
	}

}
