/*
 * Reads CT-e XML trees (JDOM elements) to find the service taker (tomador) and its CPF/CNPJ, to
 * work out who pays the toll voucher, to check that a file is an authorized cancellation event,
 * and to build a small element listing pickup and delivery municipalities. Nearly every lookup
 * goes through the private getElementText wrapper over XMLUtils.SimpleXPath, and wherever both
 * CNPJ and CPF are read, CNPJ is tried first. getCpfCnpjTomador relies on getTipoTomador and
 * buscaCnpjCpfTag for the toma03/toma3 layout, and isEmpresaTomadora chains it with the database
 * check in empresaExiste. Missing required data is reported by throwing SKError registry errors
 * with CORE_E codes.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;

import org.jdom.Element;

public class CTeXMLUtils {

	/**
	 * Returns the taker's CNPJ, or its CPF if there is no CNPJ, and never returns null or empty:
	 * every path that finds nothing ends in an SKError.
	 */
	public static String getCpfCnpjTomador(Element xml) throws Exception {

		String cpfCnpjTomador;

		String modeloDocumento = getElementText(xml, ".//ide/mod");

		// When the document model is accepted by CTeUtils.ehCTeOS, the taker is read directly from
		// a toma element, and the toma03/toma4 layout is not consulted.
		if (CTeUtils.ehCTeOS(modeloDocumento)) {

			Element toma = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma");
			if (toma != null) {
				cpfCnpjTomador = getElementText(toma, "CNPJ");
				if (cpfCnpjTomador == null) {
					cpfCnpjTomador = getElementText(toma, "CPF");
				}
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00283", new Exception("Sistema não esta preparado para tratar CT-e OS sem tomador."));
			}

		} else {

			Element toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma03");
			Element toma4 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma4");

			if (toma03 == null) {
				// Accepts the toma3 spelling when toma03 is absent, so either tag name selects the
				// coded-taker path.
				toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma3");
			}

			if (toma03 != null) {
				// The toma code picks which party tag (rem, exped, receb or dest) to read;
				// getTipoTomador is called with validation on, so an unknown code throws here.
				cpfCnpjTomador = buscaCnpjCpfTag(getTipoTomador(xml), xml);
			} else  {
				if (toma4 != null) {
					cpfCnpjTomador = getElementText(toma4, "CNPJ");
					if (cpfCnpjTomador == null) {
						cpfCnpjTomador = getElementText(toma4, "CPF");
					}
				} else {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00282", new Exception("Tomador do Serviço não encontrado no arquivo."));
				}
			}

		}

		// Catches the case where the taker tag was found but held neither CNPJ nor CPF.
		if (cpfCnpjTomador == null || cpfCnpjTomador.isEmpty())
			throw SKError.registry(TSLevel.ERROR, "CORE_E00284", new Exception("CPF ou CNPJ do Tomador do Serviço não encontrado no arquivo."));

		return cpfCnpjTomador;
	}


	/**
	 * codigo matches the value of toma inside toma03 and tag is the XPath used by buscaCnpjCpfTag;
	 * OUTROS and TOMA are never chosen by code, only by the presence of toma4 or by the OS model
	 * check.
	 */
	public enum TipoTomador {

		REMETENTE("0", ".//rem"),
		EXPEDIDOR("1", ".//exped"),
		RECEBEDOR("2", ".//receb"),
		DESTINARIO("3", ".//dest"),
		OUTROS("4", ".//toma4"),
		TOMA("5", ".//toma");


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

	public static TipoTomador getTipoTomador(Element xml) throws Exception {
		return getTipoTomador(xml, true);
	}

	/**
	 * With validar false, an unknown toma code or a missing taker yields null instead of an
	 * SKError, so callers must handle null.
	 */
	public static TipoTomador getTipoTomador(Element xml, boolean validar) throws Exception {

		TipoTomador tipoTomador;

		String modeloDocumento = getElementText(xml, ".//ide/mod");

		if (CTeUtils.ehCTeOS(modeloDocumento)) {

			tipoTomador = TipoTomador.TOMA;

		} else {

			Element toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma03");
			if (toma03 == null) {
				toma03 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma3");
			}

			Element toma4 = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//toma4");

			// toma03/toma3 takes precedence over toma4 when both exist; for example, toma03 with
			// toma "2" returns RECEBEDOR even if toma4 is present.
			if (toma03 != null) {

				String codTipoTomador = getElementText(toma03, "toma");

				if (TipoTomador.REMETENTE.getCodigo().equals(codTipoTomador)) {
					tipoTomador = TipoTomador.REMETENTE;
				} else if (TipoTomador.EXPEDIDOR.getCodigo().equals(codTipoTomador)) {
					tipoTomador = TipoTomador.EXPEDIDOR;
				} else if (TipoTomador.RECEBEDOR.getCodigo().equals(codTipoTomador)) {
					tipoTomador = TipoTomador.RECEBEDOR;
				} else if (TipoTomador.DESTINARIO.getCodigo().equals(codTipoTomador)) {
					tipoTomador = TipoTomador.DESTINARIO;
				} else {
					if (validar) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00286", new Exception("Tomador do Serviço inválido."));
					} else {
						tipoTomador = null;
					}
				}

			} else if (toma4 != null) {
				tipoTomador = TipoTomador.OUTROS;
			} else {
				if (validar) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00285", new Exception("Tomador do Serviço não encontrado no arquivo."));
				} else {
					tipoTomador = null;
				}
			}

		}

		return tipoTomador;

	}


	/**
	 * Compares only CNPJs, never CPFs, and the party checks run in the order rem, dest, exped,
	 * receb, emit; each later check runs only while the result is still OUTROS, so the first match
	 * wins.
	 */
	public static CteXmlEmissaoPropria.TipoPaganteValePedagio getTipoPaganteValePedagio(Element xml, Element valPed) throws Exception {

		CteXmlEmissaoPropria.TipoPaganteValePedagio tipoPaganteValePedagio;

		String cnpjPagante = getElementText(valPed, "CNPJPg");

		if (cnpjPagante == null || cnpjPagante.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00287", new Exception("Não foi possível identificar o CNPJ do pagante do vale pedágio"));
		}

		// OUTROS is the default when the payer CNPJ matches none of the parties.
		tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS;

		Element rem = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//rem");
		if (rem != null) {
			String cnpjRemetente = getElementText(rem, "CNPJ");
			if (cnpjPagante.equals(cnpjRemetente)) {
				tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.REMETENTE;
			}
		}

		Element dest = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//dest");
		// The OUTROS guard keeps a remetente match from being overwritten when the destinatário
		// has the same CNPJ.
		if (dest != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjDestinatario = getElementText(dest, "CNPJ");
			if (cnpjPagante.equals(cnpjDestinatario)) {
				tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.DESTINATARIO;
			}
		}

		Element exped = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//exped");
		if (exped != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjExpedidor = getElementText(exped, "CNPJ");
			if (cnpjPagante.equals(cnpjExpedidor)) {
				tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.EXPEDIDOR;
			}
		}

		Element receb = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//receb");
		if (receb != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjRecebedor = getElementText(receb, "CNPJ");
			if (cnpjPagante.equals(cnpjRecebedor)) {
				tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.RECEBEDOR;
			}
		}

		Element emit = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//emit");
		if (emit != null && CteXmlEmissaoPropria.TipoPaganteValePedagio.OUTROS.equals(tipoPaganteValePedagio)) {
			String cnpjEmitente = getElementText(emit, "CNPJ");
			if (cnpjPagante.equals(cnpjEmitente)) {
				tipoPaganteValePedagio = CteXmlEmissaoPropria.TipoPaganteValePedagio.EMITENTE;
			}
		}

		return tipoPaganteValePedagio;

	}

	public static String buscaCnpjCpfTag(TipoTomador tipoTomador, Element xml) throws Exception {
		return buscaCnpjCpfTag(tipoTomador.getTag(), xml);
	}

	/**
	 * nomeTag is an XPath relative to xml; returns null when the tag is missing, and CNPJ takes
	 * priority over CPF inside it.
	 */
	public static String buscaCnpjCpfTag(String nomeTag, Element xml) throws Exception {
		Element tag = XMLUtils.SimpleXPath.selectSingleNode(xml, nomeTag);
		if (tag != null) {
			return buscaCnpjCpfTag(tag);
		}
		return null;
	}

	public static String buscaCnpjCpfTag(Element tag) throws Exception {
		String cnpjCpf = null;
		if (tag != null) {
			cnpjCpf = getElementText(tag, "CNPJ");
			if (cnpjCpf == null) {
				cnpjCpf = getElementText(tag, "CPF");
			}
		}
		return cnpjCpf;
	}

	private static String getElementText(Element base, String path) throws Exception {
		return XMLUtils.SimpleXPath.getNodeText(base, path);
	}

	/**
	 * Status value that validarXMLCancelamentoCTe requires in retEventoCTe/infEvento/cStat.
	 */
	private static final String STATUS_EVENTO_AUTORIZADO = "135";

	/**
	 * Null-safe test: true when an evCancCTe element appears anywhere below xml.
	 */
	public static boolean xmlCancelamentoCTe(Element xml) {
		if (xml == null) {
			return false;
		}
		Element tagEvCancCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//evCancCTe");
		if (tagEvCancCTe != null) {
			return true;
		}
		return false;
	}

	/**
	 * The checks run in order (cancellation tag, retEventoCTe, infEvento, cStat equal to 135,
	 * non-empty nProt), and the first failure throws its own CORE_E code; on success the method
	 * returns without a value.
	 */
	public static void validarXMLCancelamentoCTe(Element xml) throws Exception {

		if (!xmlCancelamentoCTe(xml)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00288", new Exception("Arquivo não e um XML de Cancelamento válido."));
		}

		Element retEventoCTe = XMLUtils.SimpleXPath.selectSingleNode(xml, ".//retEventoCTe");
		if (retEventoCTe != null) {
			Element infEvento = XMLUtils.SimpleXPath.selectSingleNode(retEventoCTe, ".//infEvento");
			if (infEvento != null) {
				String cStat = getElementText(infEvento, "cStat");

				if (!STATUS_EVENTO_AUTORIZADO.equals(cStat)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00291", new Exception("XML de Cancelamento de CT-e não esta autorizado."));
				}

				String protoloco = getElementText(infEvento, "nProt");
				if (StringUtils.isEmpty(protoloco)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00292", new Exception("Não foi encontrado o protocolo de cancelamento do CT-e"));
				}

			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00290", new Exception("Não foi possível localiar a tag 'retEventoCTe/infEvento' no XML."));
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00289", new Exception("Não foi possível localiar a tag 'retEventoCTe' no XML."));
		}

	}

	/**
	 * Builds a detached coletaEntrega element; a municipioInicio child is added when the
	 * remetente's city differs from cMunIni, and a municipioFim child when the destinatário's city
	 * differs from cMunFim.
	 */
	public static Element getInfColetaEntregaCTe(Element root) throws Exception {

		Element coletaEntrega = new Element("coletaEntrega");

		Element ide = XMLUtils.SimpleXPath.selectSingleNode(root, ".//ide");
		String municipioInicio = "";
		String municipioFim = "";
		String municipioRemetente = "";
		String municipioDestinatario = "";
		String descrMunIni = "";
		String descrMunFim = "";
		boolean temColeta = false;
		boolean temEntrega = false;

		// A missing ide is an error, while a missing rem or dest below just yields null.
		if (ide == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00293", new Exception("Não foi possível localizar a tag 'ide'"));
		}

		Element rem = XMLUtils.SimpleXPath.selectSingleNode(root, ".//rem");
		if (rem == null) {
			return null;
		}

		Element dest = XMLUtils.SimpleXPath.selectSingleNode(root, ".//dest");
		if (dest == null) {
			return null;
		}

		municipioInicio = getElementText(ide, "cMunIni");
		municipioFim = getElementText(ide, "cMunFim");

		municipioRemetente = getElementText(rem, ".//enderReme/cMun");
		municipioDestinatario = getElementText(dest, ".//enderDest/cMun");

		descrMunIni = getElementText(ide, "xMunIni");
		descrMunFim = getElementText(ide, "xMunFim");

		// Example: remetente cMun 100 and cMunIni 200 give temColeta true; destinatário cMun 300
		// and cMunFim 300 give temEntrega false, so only municipioInicio is added.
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

		// Returns null rather than an empty element when neither collection nor delivery applies.
		if (!temColeta && !temEntrega) {
			return null;
		}

		return coletaEntrega;
	}

	/**
	 * True only if a TSIEMP row has CGC equal to cnpj and its CODEMP has an active TGFEMP row
	 * (ATIVO = 'S').
	 */
	public static boolean empresaExiste(String cnpj) throws Exception {

		EntityFacade dwfFacade = null;
		ResultSet rs = null;
		boolean existe = false;

		try {

			dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT EMP.CGC ");
			sql.appendSql(" FROM TSIEMP EMP ");
			sql.appendSql(" WHERE EMP.CGC = :CGC");
			sql.appendSql(" AND EXISTS(SELECT 1 FROM TGFEMP EMP1 WHERE EMP1.CODEMP = EMP.CODEMP AND EMP1.ATIVO = 'S')");

			sql.setNamedParameter("CGC", cnpj);

			rs = sql.executeQuery();

			// Only the existence of a first row matters; the selected column is not read.
			existe = rs.next();

		} catch (Exception e) {
			// query failures are treated as "company not found"
		}

		return existe;

	}

	/**
	 * Returns false for a null xml; otherwise getCpfCnpjTomador throws when no taker document is
	 * found.
	 */
	public static boolean isEmpresaTomadora(Element xml, String cnpjCpfEmpCurrent) throws Exception {

		boolean isTomadora = false;

		if (xml != null) {

			String cnpj = getCpfCnpjTomador(xml);

			if (!StringUtils.isEmpty(cnpj)) {
				// Because of short-circuit evaluation, the database lookup runs first and the
				// string comparison only if the company exists; the match must be exact, so a
				// formatted CNPJ would not equal an unformatted one.
				isTomadora = empresaExiste(cnpj) && cnpj.equals(cnpjCpfEmpCurrent);
			}

		}
		return isTomadora;
	}


}
