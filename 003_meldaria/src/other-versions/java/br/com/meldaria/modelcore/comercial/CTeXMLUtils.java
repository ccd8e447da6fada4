/*
 * Reads CT-e XML trees with JDOM and SimpleXPath to work out who the service taker (tomador) is
 * and its CPF or CNPJ, which party paid the toll voucher, whether an XML is an authorized
 * cancellation event, and which start or end municipalities imply a pickup or delivery. Lookups
 * mostly use descendant paths (".//"), so the first matching element anywhere under the given node
 * is used. Missing mandatory data is reported by throwing Exception with a user message, while the
 * CNPJ/CPF lookups return null instead.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.comercial.CteXmlEmissaoPropria.TipoPaganteValePedagio;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import org.jdom.Element;

public class CTeXMLUtils {
	private static final String STATUS_EVENTO_AUTORIZADO = "135";

	/**
	 * Maps the taker code read from the toma field to the XPath of the party element that holds
	 * its documents; OUTROS points at toma4 itself, which carries its own CNPJ or CPF.
	 */
	enum TipoTomador {
		REMETENTE("0", ".//rem"),
		EXPEDIDOR("1", ".//exped"),
		RECEBEDOR("2", ".//receb"),
		DESTINARIO("3", ".//dest"),
		OUTROS("4", ".//toma4");

		private final String codigo;
		private final String tag;
		TipoTomador(String codigo, String tag) {
			this.codigo = codigo;
			this.tag = tag;
		}

		public String getCodigo() {
			return codigo;
		}

		public String getTag() {
			return tag;
		}
	}

	
	/**
	 * Returns the taker's CNPJ, or its CPF when no CNPJ element exists, and throws when no taker
	 * block is present or the document found is null or empty.
	 */
	public static String getCpfCnpjTomador(Element xml) throws Exception {
		Element toma03 = SimpleXPath.selectSingleNode(xml, ".//toma03");
		Element toma4 = SimpleXPath.selectSingleNode(xml, ".//toma4");
		String cpfCnpjTomador;

		// Both spellings, toma03 and toma3, are accepted for the block that names the taker by
		// code.
		if (toma03 == null) {
			toma03 = SimpleXPath.selectSingleNode(xml, ".//toma3");
		}
		
		if (toma03 != null) {
			// With a coded taker, the document is read from the party element the code points to;
			// e.g. toma "2" leads to .//receb.
			cpfCnpjTomador = buscaCnpjCpfTag(getTipoTomador(xml), xml);
		} else if (toma4 != null) {
			cpfCnpjTomador = getElementText(toma4, "CNPJ");
			if (cpfCnpjTomador == null) {
				cpfCnpjTomador = getElementText(toma4, "CPF");
			}
		} else {
			throw new Exception("Tomador do Serviço não encontrado no arquivo.");
		}

		if (cpfCnpjTomador == null || cpfCnpjTomador.isEmpty()) {
			throw new Exception("CPF ou CNPJ do Tomador do Serviço não encontrado no arquivo.");
		}
		
		return cpfCnpjTomador;
	}

	/**
	 * Prefers the coded block over toma4 when both exist; a code outside "0" to "3" is rejected
	 * rather than mapped to OUTROS.
	 */
	public static TipoTomador getTipoTomador(Element xml) throws Exception {
		Element toma03 = SimpleXPath.selectSingleNode(xml, ".//toma03");
		if (toma03 == null) {
			toma03 = SimpleXPath.selectSingleNode(xml, ".//toma3");
		}
		Element toma4 = SimpleXPath.selectSingleNode(xml, ".//toma4");
		String codTipoTomador;

		if (toma03 != null) {
			codTipoTomador = getElementText(toma03, "toma");
			if (TipoTomador.REMETENTE.getCodigo().equals(codTipoTomador)) return TipoTomador.REMETENTE;
			if (TipoTomador.EXPEDIDOR.getCodigo().equals(codTipoTomador)) return TipoTomador.EXPEDIDOR;
			if (TipoTomador.RECEBEDOR.getCodigo().equals(codTipoTomador)) return TipoTomador.RECEBEDOR;
			if (TipoTomador.DESTINARIO.getCodigo().equals(codTipoTomador)) return TipoTomador.DESTINARIO;
			throw new Exception("Tomador do Serviço inválido.");
		} else if (toma4 != null) {
			return TipoTomador.OUTROS;
		} else {
			throw new Exception("Tomador do Serviço não encontrado no arquivo.");
		}
	}

	/**
	 * Compares only each party's CNPJ with CNPJPg, checking sender, recipient, shipper, receiver
	 * and issuer in that order. Each later check runs only while the result is still OUTROS, so
	 * the first match wins and OUTROS remains when none match.
	 */
	public static TipoPaganteValePedagio getTipoPaganteValePedagio(Element xml, Element valPed) throws Exception {
		String cnpjPagante = getElementText(valPed, "CNPJPg");
		TipoPaganteValePedagio tipoPaganteValePedagio = TipoPaganteValePedagio.OUTROS;

		if (cnpjPagante == null || cnpjPagante.isEmpty()) {
			throw new Exception("Não foi possível identificar o CNPJ do pagante do vale pedágio");
		}

		//Verificando se é o Remetente do serviço
		Element rem = SimpleXPath.selectSingleNode(xml, ".//rem");
		if (rem != null) {
			String cnpjRemetente = getElementText(rem, "CNPJ");
			if (cnpjPagante.equals(cnpjRemetente)) {
				tipoPaganteValePedagio = TipoPaganteValePedagio.REMETENTE;
			}
		}

		//Verificando se é o Destinatário do serviço
		Element dest = SimpleXPath.selectSingleNode(xml, ".//dest");
		if (dest != null && TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjDestinatario = getElementText(dest, "CNPJ");
			if (cnpjPagante.equals(cnpjDestinatario)) {
				tipoPaganteValePedagio = TipoPaganteValePedagio.DESTINATARIO;
			}
		}

		//Verificando se é o Expedidor do serviço
		Element exped = SimpleXPath.selectSingleNode(xml, ".//exped");
		if (exped != null && TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjExpedidor = getElementText(exped, "CNPJ");
			if (cnpjPagante.equals(cnpjExpedidor)) {
				tipoPaganteValePedagio = TipoPaganteValePedagio.EXPEDIDOR;
			}
		}

		//Verificando se é o Recebedor do serviço
		Element receb = SimpleXPath.selectSingleNode(xml, ".//receb");
		if (receb != null && TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjRecebedor = getElementText(receb, "CNPJ");
			if (cnpjPagante.equals(cnpjRecebedor)) {
				tipoPaganteValePedagio = TipoPaganteValePedagio.RECEBEDOR;
			}
		}

		//Verificando se é o Emitente do serviço
		Element emit = SimpleXPath.selectSingleNode(xml, ".//emit");
		if (emit != null && TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjEmitente = getElementText(emit, "CNPJ");
			if (cnpjPagante.equals(cnpjEmitente)) {
				tipoPaganteValePedagio = TipoPaganteValePedagio.EMITENTE;
			}
		}

		return tipoPaganteValePedagio;
	}

	public static String buscaCnpjCpfTag(TipoTomador tipoTomador, Element xml) throws Exception {
		return buscaCnpjCpfTag(tipoTomador.getTag(), xml);
	}

	/**
	 * Returns null when the tag is absent, leaving the caller to decide whether that is an error.
	 */
	public static String buscaCnpjCpfTag(String nomeTag, Element xml) throws Exception {
		Element tag = SimpleXPath.selectSingleNode(xml, nomeTag);

		if (tag != null) {
			return buscaCnpjCpfTag(tag);
		} else {
			return null;
		}
	}

	public static String buscaCnpjCpfTag(Element tag) throws Exception {
		String cnpjCpf = null;
		if (tag != null) {
			cnpjCpf = getElementText(tag, "CNPJ");
			// The CPF is tried only when no CNPJ text was found (null), not when it is empty.
			if (cnpjCpf == null) {
				cnpjCpf = getElementText(tag, "CPF");
			}
		}
		
		return cnpjCpf;
	}

	private static String getElementText(Element base, String path) throws Exception {
		return SimpleXPath.getNodeText(base, path);
	}

	public static boolean xmlCancelamentoCTe(Element xml) {
		if (xml == null) {
			return false;
		}
		
		// Any evCancCTe element anywhere in the tree marks the XML as a cancellation event; a null
		// tree counts as not one.
		Element tagEvCancCTe = SimpleXPath.selectSingleNode(xml, ".//evCancCTe");
		
		if (tagEvCancCTe != null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Verifica se é um XML válido de Cancelamento
	 * lança uma exception se não for válido ou não estiver aprovado
	 * @param xml a ser validado
	 */
	public static void validarXMLCancelamentoCTe(Element xml) throws Exception {
		if (!xmlCancelamentoCTe(xml)) {
			throw new Exception("Arquivo não e um XML de Cancelamento válido.");
		}
		
		Element retEventoCTe = SimpleXPath.selectSingleNode(xml, ".//retEventoCTe");

		if (retEventoCTe != null) {
			Element infEvento = SimpleXPath.selectSingleNode(retEventoCTe, ".//infEvento");
			if (infEvento != null) {
				String cStat = getElementText(infEvento, "cStat");
				// Only event status 135 is accepted as authorized, and an authorized event must
				// also carry a non-empty protocol number.
				if (!CTeXMLUtils.STATUS_EVENTO_AUTORIZADO.equals(cStat)) {
					throw new Exception("XML de Cancelamento de CT-e não esta autorizado.");
				}
				String protoloco = getElementText(infEvento, "nProt");
				if (StringUtils.isEmpty(protoloco)) {
					throw new Exception("Não foi encontrado o protocolo de cancelamento do CT-e");
				}
			} else {
				throw new Exception("Não foi possível localiar a tag 'retEventoCTe/infEvento' no XML.");
			}
		} else {
			throw new Exception("Não foi possível localiar a tag 'retEventoCTe' no XML.");
		}
	}

	/**
	 * Builds a coletaEntrega element describing extra legs of the service: a pickup when the
	 * sender's municipality differs from the start municipality, and a delivery when the
	 * recipient's differs from the end municipality. E.g. cMunIni 100 with sender cMun 200 adds
	 * municipioInicio with codMunicipio 100 and the xMunIni name. Returns null when neither leg
	 * exists; ide, rem and dest are mandatory and their absence throws.
	 */
	public static Element getInfColetaEntregaCTe(Element root) throws Exception {
		Element coletaEntrega = new Element("coletaEntrega");

		Element ide;
		Element rem;
		Element dest;
		String municipioInicio = "";
		String municipioFim = "";
		String municipioRemetente = "";
		String municipioDestinatario = "";
		String descrMunIni = "";
		String descrMunFim = "";
		boolean temColeta = false;
		boolean temEntrega = false;

		ide = SimpleXPath.selectSingleNode(root, ".//ide");
		if (ide == null) {
			throw new Exception("Não foi possível localizar a tag 'ide'");
		}

		rem = SimpleXPath.selectSingleNode(root, ".//rem");
		if (rem == null) {
			throw new Exception("Não foi possível localizar a tag 'rem'");
		}

		dest = SimpleXPath.selectSingleNode(root, ".//dest");
		if (dest == null) {
			throw new Exception("Não foi possível localizar a tag 'dest'");
		}

		municipioInicio = getElementText(ide, "cMunIni");
		municipioFim = getElementText(ide, "cMunFim");
		municipioRemetente = getElementText(rem, ".//enderReme/cMun");
		municipioDestinatario = getElementText(dest, ".//enderDest/cMun");

		descrMunIni = getElementText(ide, "xMunIni");
		descrMunFim = getElementText(ide, "xMunFim");

		temColeta = !municipioRemetente.equals(municipioInicio);
		temEntrega = !municipioDestinatario.equals(municipioFim);

		if (temColeta) {
			Element munInicio = new Element("municipioInicio");
			munInicio.setAttribute("codMunicipio", municipioInicio);
			munInicio.setAttribute("descrMun", descrMunIni);
			coletaEntrega.addContent(munInicio);
		}

		if (temEntrega) {
			Element munFim = new Element("municipioFim");
			munFim.setAttribute("codMunicipio", municipioFim);
			munFim.setAttribute("descrMun", descrMunFim);
			coletaEntrega.addContent(munFim);
		}

		return (temColeta || temEntrega) ? coletaEntrega : null;
	}
}
