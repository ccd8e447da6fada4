/*
 * Reads CT-e documents and their events from the XML held in the inherited xmlEvento field,
 * answering each InXml hook of EventoDFe with a value pulled out by XPath. Most getters branch on
 * the inherited schema string, matching substrings such as procCTe, procEventoCTe, resNFe or
 * procNFe. They return null, or zero, when the XML or the schema is absent. Several getters read
 * inherited fields (tipoEvento, chaveAcesso, modeloDoc, tagTomador and the CNPJ/CPF fields)
 * instead of parsing, so their results come from whatever those fields hold at call time.
 */
package br.com.meldaria.modelcore.comercial.dfe;

import br.com.meldaria.modelcore.comercial.CTeXMLUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.jdom.Element;

public class EventoDFeCTe extends EventoDFe {

	/**
	 * Takes the first dup element anywhere in the event and parses its dVenc text as yyyy-MM-dd
	 * into a Timestamp at midnight in the default time zone. A missing dup or a blank dVenc gives
	 * null, and unparsable text throws ParseException.
	 */
	@Override
	protected Timestamp getDtVencDuplicata() throws Exception {

		Timestamp dtVenc = null;

		if (xmlEvento != null) {
			Element dup = XMLUtils.SimpleXPath.selectSingleNode(xmlEvento, ".//dup");

			if (dup != null) {
				String dataVenc = XMLUtils.SimpleXPath.getNodeText(dup, ".//dVenc");

				if (!StringUtils.isEmpty(dataVenc)) {
					// Creating the format on each call avoids sharing a SimpleDateFormat, whose
					// instances are not thread-safe.
					SimpleDateFormat sdfInit = new SimpleDateFormat("yyyy-MM-dd");
					dtVenc = new Timestamp(sdfInit.parse(dataVenc).getTime());
				}
			}
		}

		return dtVenc;
	}

	@Override
	protected String getChaveInXml() {
		return getChildStringInXml("chCTe");
	}

	@Override
	protected boolean isEventoNFe() {
		return false;
	}

	/**
	 * A downloaded CT-e (a schema containing procCTe) gets a fixed description. Any other schema
	 * takes xEvento and falls back to descEvento, and a null schema yields null.
	 */
	@Override
	protected String getDescrEventoInXml() {
		String descrEvento = null;
		if (schema != null) {
			if (schema.contains("procCTe")) {
				descrEvento = "Download de CT-e";
			} else {
				descrEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//xEvento");
				if (descrEvento == null) {
					descrEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//descEvento");
				}
			}
		}
		return descrEvento;
	}

	/**
	 * Returns the first tpEvento text in the event, or null when there is none.
	 */
	@Override
	protected String getTipoEventoInXml() {
		String tipoEvento = null;
		if (tipoEvento == null) {
			tipoEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//tpEvento");
		}
		return tipoEvento;
	}

	/**
	 * Parses the first nSeqEvento text as a BigDecimal, so "1" becomes 1. Text that is not a
	 * number makes the BigDecimal constructor throw NumberFormatException.
	 */
	@Override
	protected BigDecimal getSeqEventoInXml() {
		BigDecimal seqEvento = null;
		if (seqEvento == null) {
			String nseqEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//nSeqEvento");
			if (nseqEvento != null) {
				seqEvento = new BigDecimal(nseqEvento);
			}
		}
		return seqEvento;
	}

	@Override
	protected String getNroProtocoloInXml() {
		String nroProt = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//nProt");
		return nroProt;
	}

	/**
	 * Event schemas (procEventoNFe or resEvento) read dhEvento. Any other schema tries dhEmi and
	 * then dhRegEvento. The //dhEmi path is absolute, so it searches the whole document rather
	 * than only below xmlEvento.
	 */
	@Override
	protected String getDhEventoInXml() {
		String dhEvento = null;
		if (schema != null) {
			if ((schema.contains("procEventoNFe")) || (schema.contains("resEvento"))) {
				dhEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//dhEvento");
			} else {
				dhEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, "//dhEmi");
				if (dhEvento == null) {
					dhEvento = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//dhRegEvento");
				}
			}
		}
		return dhEvento;
	}

	/**
	 * Reads serie as a BigDecimal from the first ide element, and returns null when there is no
	 * XML or no ide.
	 */
	@Override
	protected BigDecimal getSerieInXml() throws Exception {

		BigDecimal serie = null;

		if (xmlEvento != null) {
			Element ide = XMLUtils.SimpleXPath.selectSingleNode(xmlEvento, ".//ide");

			if (ide != null) {
				serie = XMLUtils.getContentChildAsBigDecimal(ide, "serie");
			}
		}

		return serie;
	}

	@Override
	protected String getInfoComplementarInXml() {

		// Sem justificativa, monta a descrição a partir das correções da carta de
		// correção, separadas por ','

		String infComplementar = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//xJust");

		if (infComplementar == null) {

			// With no xJust and no infCorrecao nodes, the method returns an empty string rather
			// than null.
			infComplementar = "";

			List<Element> infCorrecoes = (List<Element>) XMLUtils.SimpleXPath.selectNodes(xmlEvento, ".//infCorrecao");
			Element infCorrecao;
			String campoAlterado;
			String valorAlterado;
			String nroItemAlterado;

			// For example, one correction with campoAlterado xObs, valorAlterado ABC and no
			// nroItemAlterado gives "Campo alterado:xObs|valor alterado:ABC". A second correction
			// carrying only nroItemAlterado 2 turns that into "Campo alterado:xObs|valor
			// alterado:ABC, |Nro. seq.:2".
			for (int i = 0; i < infCorrecoes.size(); i++) {
				infCorrecao = infCorrecoes.get(i);

				campoAlterado = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(infCorrecao, ".//campoAlterado"));
				valorAlterado = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(infCorrecao, ".//valorAlterado"));
				nroItemAlterado = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(infCorrecao, ".//nroItemAlterado"));

				infComplementar += StringUtils.isEmpty(campoAlterado) ? "" : "Campo alterado:" + campoAlterado;
				infComplementar += StringUtils.isEmpty(valorAlterado) ? "" : "|valor alterado:" + valorAlterado;
				infComplementar += StringUtils.isEmpty(nroItemAlterado) ? "" : "|Nro. seq.:" + nroItemAlterado;

				// The separator is added only when text has already accumulated and this is not
				// the last correction, so empty corrections at the start add no comma.
				if (!StringUtils.isEmpty(infComplementar) && (i < infCorrecoes.size() - 1)) {
					infComplementar += ", ";
				}
			}
		}
		return infComplementar;
	}

	@Override
	public BigDecimal getTipoDocumento() {
		return BigDecimal.valueOf(1);
	}

	/**
	 * Builds a docsRef element with one chaveAcesso child per referenced document, chosen by
	 * tpCTe: 1 reads infCteComp, 2 reads infCteAnu, 3 reads infCteSub, and any other value reads
	 * the infNFe entries under infCTeNorm/infDoc. It returns null when there is no XML or tpCTe is
	 * empty, and an empty docsRef when no nodes match. A non-numeric tpCTe makes Integer.valueOf
	 * throw.
	 */
	@Override
	protected Element getDocsReferenciados() throws Exception {
		Element docsRef = null;

		if (xmlEvento != null) {
			String tipoDocCte = getTipoEspecificoDocInXml();
			List<Element> nfRefs = null;

			if (!StringUtils.isEmpty(tipoDocCte)) {
				docsRef = new Element("docsRef");

				switch (Integer.valueOf(tipoDocCte)) {
					case 1: nfRefs = (List<Element>)XMLUtils.SimpleXPath.selectNodes(xmlEvento,".//infCteComp");
						break;
					case 2: nfRefs = (List<Element>)XMLUtils.SimpleXPath.selectNodes(xmlEvento,".//infCteAnu");
						break;
					case 3: nfRefs = (List<Element>)XMLUtils.SimpleXPath.selectNodes(xmlEvento,".//infCteSub");
						break;
					default: nfRefs = (List<Element>)XMLUtils.SimpleXPath.selectNodes(xmlEvento, ".//CTe//infCte//infCTeNorm//infDoc//infNFe");
						break;
				}

				for (Element nfRef : nfRefs) {
					Element chaveAcesso = new Element("chaveAcesso");

					// For tpCTe 0 the key comes from the chave child of each node, and for every
					// other value it comes from chCTe.
					if (Integer.valueOf(tipoDocCte) == 0) {
						chaveAcesso.addContent(XMLUtils.getContentChildAsString(nfRef, "chave"));
					} else {
						chaveAcesso.addContent(XMLUtils.getContentChildAsString(nfRef, "chCTe"));
					}

					docsRef.addContent(chaveAcesso);
				}
			}
		}

		return docsRef;
	}

	/**
	 * Supplies the tpCTe text that getDocsReferenciados uses to pick the referenced nodes.
	 */
	@Override
	public String getTipoEspecificoDocInXml() {
		String tipoEspDoc = null;
		if (xmlEvento != null) {
			tipoEspDoc = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//tpCTe");
		}
		return tipoEspDoc;
	}

	/**
	 * Starts at zero and picks the value by schema, tested in this order: procCTe reads
	 * vPrest/vTPrest, resNFe reads vNF through getContentChildAsBigDecimal on the event element,
	 * and procNFe reads the first vNF anywhere below. Blank text keeps zero, and a schema that
	 * matches none of these also returns zero.
	 */
	@Override
	public BigDecimal getVlrNotaInXml() {
		BigDecimal vlrNota = BigDecimal.ZERO;

		if ((this.xmlEvento != null) && (this.schema != null)) {
			if (this.schema.contains("procCTe")) {
				String vTPrest = XMLUtils.SimpleXPath.getNodeText(this.xmlEvento, ".//vPrest/vTPrest");
				if (StringUtils.isNotEmpty(vTPrest)) {
					vlrNota = new BigDecimal(vTPrest);
				}
			} else if (this.schema.contains("resNFe")) {
				vlrNota = XMLUtils.getContentChildAsBigDecimal(this.xmlEvento, "vNF");
			} else if (this.schema.contains("procNFe")) {
				String vNF = XMLUtils.SimpleXPath.getNodeText(this.xmlEvento, ".//vNF");
				if (!StringUtils.isEmpty(vNF)) {
					vlrNota = new BigDecimal(vNF);
				}
			}
		}

		return vlrNota;
	}

	/**
	 * For resNFe or procNFe schemas only, the note number is cut from the access key.
	 * substring(25, 34) takes the nine characters at indexes 25 to 33. Otherwise, or when there is
	 * no key, it returns zero.
	 */
	@Override
	public BigDecimal getNroNotaInXml() {
		BigDecimal nroNota = BigDecimal.ZERO;

		if ((this.xmlEvento != null) && (this.schema != null) && (this.chaveAcesso != null) && ((this.schema.contains("resNFe")) || (this.schema.contains("procNFe")))) {
			nroNota = BigDecimalUtil.valueOf(this.chaveAcesso.substring(25, 34));
		}

		return nroNota;
	}

	/**
	 * Defaults to "A". Only for procEventoCTe schemas with a tipoEvento set does 110111 give "C"
	 * and 110113 give "E". The local variable shares its name with the situacaoCTe field, but the
	 * field is not written here.
	 */
	@Override
	public String getSituacaoInXml() {
		String situacaoCTe = "A";
		if ((xmlEvento != null) && (schema != null) && (schema.contains("procEventoCTe")) && (tipoEvento != null)) {
			if ("110111".equals(tipoEvento)) {
				situacaoCTe = "C";
			} else if ("110113".equals(tipoEvento)) {
				situacaoCTe = "E";
			}
		}

		return situacaoCTe;
	}

	/**
	 * Exposes the inherited situacaoCTe field, which getSituacaoInXml neither reads nor sets.
	 */
	public String getSituacaoCTe() {
		return situacaoCTe;
	}

	public void setSituacaoCTe(String situacao) {
		situacaoCTe = situacao;
	}

	/**
	 * Emitter and recipient CNPJ/CPF are read only for procCTe schemas, while recebedor, expedidor
	 * and remetente below are read under any schema.
	 */
	@Override
	protected String getCnpjCpfEmitenteInXml() throws Exception {
		String cnpjCpfEmitente = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe")) {
			cnpjCpfEmitente = getCNPJFromSource(xmlEvento, ".//emit");
		}

		return cnpjCpfEmitente;
	}

	@Override
	protected String getCnpjCpfDestinatarioInXml() throws Exception {
		String cnpjCpfDestinatario = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe")) {
			cnpjCpfDestinatario = getCNPJFromSource(xmlEvento, ".//dest");
		}

		return cnpjCpfDestinatario;
	}

	/**
	 * Transporter data and the vehicle plate are not read from the CT-e XML, so these hooks return
	 * null.
	 */
	@Override
	protected String getCnpjCpfTransportadoraInXml() throws Exception {
		return null;
	}

	@Override
	protected BigDecimal getCodParcTransportadoraInXml() throws Exception {
		return null;
	}

	@Override
	protected String getPlacaVeiculoInXml() throws Exception {
		return null;
	}

	@Override
	protected String getCnpjCpfRecebedorInXml() throws Exception {
		return getCNPJFromSource(xmlEvento, ".//receb");
	}

	/**
	 * The partner codes for recebedor, expedidor, remetente and destinatario are looked up from
	 * the matching inherited CNPJ/CPF fields, not from the XML. The emitter code is returned from
	 * its field as it is.
	 */
	@Override
	protected BigDecimal getCodParcRecebedorInXml() throws Exception {
		return getCodParcSistemaPorCnpj(cnpjCpfRecebedor, "");
	}

	@Override
	protected String getCnpjCpfExpedidorInXml() throws Exception {
		return getCNPJFromSource(xmlEvento, ".//exped");
	}

	@Override
	protected BigDecimal getCodParcExpedidorInXml() throws Exception {
		return getCodParcSistemaPorCnpj(cnpjCpfExpedidor, "");
	}

	@Override
	protected String getCnpjCpfRemetenteInXml() throws Exception {
		return getCNPJFromSource(xmlEvento, ".//rem");
	}

	@Override
	protected BigDecimal getCodParcRemetenteInXml() throws Exception {
		return getCodParcSistemaPorCnpj(cnpjCpfRemetente, "");
	}

	@Override
	protected BigDecimal getCodParcDestinatarioInXml() throws Exception {
		return getCodParcSistemaPorCnpj(cnpjCpfDestinatario, "");
	}

	@Override
	protected BigDecimal getCodParcEmitenteInXml() throws Exception {
		return codParcEmitente;
	}

	/**
	 * Returns only the first CFOP text under infCte/ide, and only for procCTe schemas.
	 */
	@Override
	protected String getCfopsInXml() throws Exception {
		String cfops = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe")) {
			cfops = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//infCte//ide//CFOP");
		}

		return cfops;
	}

	/**
	 * Returns the inherited entradaSaida field as stored, without reading the XML.
	 */
	@Override
	protected String getEntradaSaidaInXml() throws Exception {
		return this.entradaSaida;
	}

	@Override
	public String getModeloDocInXml() {
		String modeloDoc = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe")) {
			modeloDoc = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//infCte//ide//mod");
		}

		return modeloDoc;
	}

	/**
	 * Maps the inherited modeloDoc field: 67 gives "O", any other number gives "C" (so "57" gives
	 * "C"), and a null field gives null. Non-numeric text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	@Override
	public String getTipoDocumentoFiscalInXml() {
		String tipoDocFiscal = null;

		if (modeloDoc != null) {
			int mod = Integer.valueOf(modeloDoc);

			if (mod == 67) {
				tipoDocFiscal = "O";
			} else {
				tipoDocFiscal = "C";
			}
		}

		return tipoDocFiscal;
	}

	@Override
	protected String getNomeEmitenteInXml() throws Exception {
		String nomeEmitente = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe")) {
			nomeEmitente = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//emit//xNome");
		}

		return nomeEmitente;
	}

	@Override
	protected String getNomeDestinatarioInXml() throws Exception {
		String nomeDestinatario = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe")) {
			nomeDestinatario = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//dest//xNome");
		}

		return nomeDestinatario;
	}

	@Override
	protected String getNomeTransportadoraInXml() throws Exception {
		return null;
	}

	/**
	 * Uses the inherited tagTomador field as an XPath prefix and appends //xNome. It returns null
	 * when that field is empty or the schema is not procCTe.
	 */
	@Override
	protected String getNomeTomadorInXml() throws Exception {
		String nomeTomador = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe") && !StringUtils.isEmpty(tagTomador)) {
			nomeTomador = XMLUtils.SimpleXPath.getNodeText(xmlEvento, tagTomador + "//xNome");
		}

		return nomeTomador;
	}

	@Override
	protected String getNomeRecebedorInXml() throws Exception {
		String nomeRecebedor = null;

		if (!StringUtils.isEmpty(schema) && schema.contains("procCTe")) {
			nomeRecebedor = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//receb//xNome");
		}

		return nomeRecebedor;
	}

	/**
	 * Asks CTeXMLUtils for the tomador type of the event and returns its tag, or null when no type
	 * is found.
	 */
	@Override
	protected String getTagTomadorInXml() throws Exception {
		String tagTomador = null;

		CTeXMLUtils.TipoTomador tipoTomador = CTeXMLUtils.getTipoTomador(xmlEvento, false);

		if (tipoTomador != null) {
			tagTomador = tipoTomador.getTag();
		}

		return tagTomador;
	}

	/**
	 * Reads the inherited tagTomador field rather than calling getTagTomadorInXml, and returns
	 * null while that field is null.
	 */
	@Override
	protected String getCnpjTomadorInXml() throws Exception {
		String cnpj = null;

		if ((xmlEvento != null) && (tagTomador != null)) {
			cnpj = CTeXMLUtils.buscaCnpjCpfTag(tagTomador, xmlEvento);
		}

		return cnpj;
	}
}
