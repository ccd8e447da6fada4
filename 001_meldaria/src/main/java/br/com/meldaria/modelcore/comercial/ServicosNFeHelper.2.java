package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import org.jdom.Element;

public class ServicosNFeHelper {
	
	/**
	 * Used for the two-digit year in the inutilization request. SimpleDateFormat keeps state, so
	 * this instance is not for concurrent use.
	 */
	private DateFormat anoFormat = new SimpleDateFormat("yy");
	
	private InformacoesLoteNfe informacoesLoteNfe;
	
	private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

	/**
	 * Gera o cancelamento de uma nota que j\u00e1 foi enviada para SEFAZ.<br>
	 * O resultado do cancelamento fica em cancelCtx.resultadoCancelNFe.
	 */
	public void gerarCancelamentoDeNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
		// When validation fails, nothing is sent and cancelCtx.resultadoCancelNFe is left unset.
		if (!validarCancelamentoNFE(cancelCtx)) {
			return; // um aviso ou execption foi disparado
		}

		ResultadoCancelamentoNFe resultCanNFe = new ResultadoCancelamentoNFe();
		Collection<DynamicVO> notasCanceladas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { cancelCtx.cabVO.asBigDecimal("NUNOTA") }));
		boolean jaFoiCancelada = false;
		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				jaFoiCancelada = true;
			}
		}

		// This is only a warning. The cancellation request is still built and sent.
		if (jaFoiCancelada) {
			relatorioServicosNfe.addAviso(cancelCtx.cabVO.asBigDecimal("NUNOTA"), "Nota j\u00e1 est\u00e1 cancelada.");
		}

		String chaveNFE = cancelCtx.cabVO.asString("CHAVENFE").trim();
		String numProtocNFE = cancelCtx.cabVO.asString("NUMPROTOC").trim();

		// Series 900 to 999 go to SCAN. Any other series goes to the company's state.
		int serieNota = ComercialNFEUtils.getSerieValidada(cancelCtx.cabVO.asString("SERIENOTA"), "");
		// s\u00e9ries de 900 a 999 s\u00e3o enviadas ao servi\u00e7o SCAN
		boolean booSerieOrigSEFAZ = ((serieNota < 900) || (serieNota > 999));
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { cancelCtx.cabVO.asBigDecimal("CODEMP") });
		if (booSerieOrigSEFAZ) {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		} else {
			informacoesLoteNfe.setStrUFServico("SCAN");
		}
		NFeServiceReturn nfeServiceReturn = null;

		try {
			Element cabServicoEl = new Element("cancNFe", Constants.NAMESPACE);
			String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "cancNFe");
			cabServicoEl.setAttribute("versao", versao);
			Element infCanc = new Element("infCanc");
			infCanc.setAttribute("Id", "ID" + chaveNFE);
			Element tpAmbElem = new Element("tpAmb");
			tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
			infCanc.addContent(tpAmbElem);
			Element xServElem = new Element("xServ");
			xServElem.addContent("CANCELAR");
			infCanc.addContent(xServElem);
			Element chNFeElem = new Element("chNFe");
			chNFeElem.addContent(chaveNFE);
			infCanc.addContent(chNFeElem);
			Element nProtElem = new Element("nProt");
			nProtElem.addContent(numProtocNFE);
			infCanc.addContent(nProtElem);
			Element xJustElem = new Element("xJust");
			xJustElem.addContent(cancelCtx.motivoCancelamento);
			infCanc.addContent(xJustElem);
			cabServicoEl.addContent(infCanc);

			String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
			// JDOM writes xmlns="" on a child without a namespace under a namespaced parent. This
			// rewrite puts infCanc into the portal namespace instead.
			cabServico = ComercialNFEUtils.preencheNameSpace(cabServico, "<infCanc xmlns=\"\"", "<infCanc xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
			cabServico = ComercialNFEUtils.ajustaCaracteres(cabServico);
			cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
			// The limit is checked on the final string, after the namespace, character and
			// line-break adjustments.
			if (cabServico.length() > 500000) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02988", new Exception("XML gerado do cabe\u00e7alho do servi\u00e7o est\u00e1 muito grande. O tamanho m\u00e1ximo permitido \u00e9 de 500000 caracteres."));
			}

			nfeServiceReturn = SanNFe.getInstance().nfeCancelamentoNF(XMLUtils.buildDocumentFromString(cabServico), buildParamSanNfe());

			Element infCancEl = nfeServiceReturn.getElement().getChild("infCanc", Constants.NAMESPACE);
			// Without an infCanc element in the answer, cancelCtx.resultadoCancelNFe is left unset
			// and no report is built.
			if (infCancEl != null) {

				Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE);
				int cStat = Integer.valueOf(cStatEl.getText());

				Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				// Protocol and receipt time are stored only on status 101. Status 218 (already
				// cancelled at SEFAZ) triggers a status query for the note, and its protocol and
				// time are used only if that answer reports 101.
				if (cStat == 101) {
					resultCanNFe.nroProtocolo = nProt;
					resultCanNFe.dhRecbtoNota = dhRecbtoNota;
				} else if (cStat == 218) {
					Element infProtEl = consultarStatusDaNota(cancelCtx.cabVO.asBigDecimal("NUNOTA")).getChild("infProt", Constants.NAMESPACE);

					cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE);
					cStat = Integer.valueOf(cStatEl.getText());

					dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE);

					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);

					nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE);
					nProt = nProtEl.getText();
					if (cStat == 101) {
						resultCanNFe.nroProtocolo = nProt;
						resultCanNFe.dhRecbtoNota = dhRecbtoNota;
					}
				}
				// When the 218 branch ran, this holds the status from the query, not from the
				// cancellation answer.
				resultCanNFe.statusServ = cStat;

				// The report is filled from the service answer before being attached to the
				// result.
				montaRetornoConsulta(nfeServiceReturn, "gerarCancelamentoDeNFE");
				resultCanNFe.relatorioServNFe = relatorioServicosNfe;
				cancelCtx.resultadoCancelNFe = resultCanNFe;
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02986", new Exception("N\u00e3o foi poss\u00edvel obter conex\u00e3o com a internet"));
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Only messages with schema-validation codes ("cvc-") are re-registered under
			// CORE_E02987, keeping the original cause. Any other invalid-XML error is rethrown
			// unchanged.
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02987", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Builds, validates, numbers and sends the selected notes of the lot through DPEC. onlyDpec is
	 * passed through to the send.
	 */
	public void gerarDPEC(boolean onlyDpec) throws Exception {

		// An empty selection returns before the service UF or any XML map is touched.
		if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
			return;
		}
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] { informacoesLoteNfe.getCodEmpLote() });
		// The company UF stays in effect while both XML maps are built and the basic validation
		// runs. It is switched to "DPEC" only before the DPEC validation, and it stays "DPEC" for
		// the send.
		informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));

		informacoesLoteNfe.setXmlNotas(gerarMapXMLNota());
		informacoesLoteNfe.setXmlNotasDpec(gerarMapXMLDPEC());

		Map<BigDecimal, String> errosValidacaoBasica = validacaoBasicaSanNFE();

		informacoesLoteNfe.setStrUFServico("DPEC");
		Map<BigDecimal, String> errosValidacaoDPEC = validacaoBasicaDPEC();

		// Errors from both validations are saved, and numbering still follows for the notes that
		// passed.
		if (errosValidacaoBasica != null && !errosValidacaoBasica.isEmpty()) {
			salvarTGFACT(errosValidacaoBasica);
		}

		if (errosValidacaoDPEC != null && !errosValidacaoDPEC.isEmpty()) {
			salvarTGFACT(errosValidacaoDPEC);
		}

		numerarNotasValidadas();

		/** Mant\u00e9m o mapa para realizar o retorno do servico. Aproveitando o mesmo objeto **/
		informacoesLoteNfe.setNotasPorChaveNfe(buidMapChaveNFE());

		enviarDPEC(onlyDpec);
	}

	/**
	 * Requests inutilization of the number range in inutilizacaoNFE at SEFAZ, or at SCAN for
	 * series 900 to 999. On success, each inutilized number is recorded.
	 */
	public void gerarInutilizacaoDeNumeracaoNFE(InutilizaNFE inutilizacaoNFE) throws Exception {
		int serieNota = ComercialNFEUtils.getSerieValidada(inutilizacaoNFE.getSerieNota(), "");
		boolean booSerieOrigSEFAZ = ((serieNota < 900) || (serieNota > 999));
		// Any already inutilized number inside the range rejects the whole request before anything
		// is sent.
		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?", 
				new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), 
						inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> notas = dwfEntityFacade.findByDynamicFinder(finder);
		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02989", new Exception("No intervalo para inutiliza\u00e7\u00e3o j\u00e1 existem n\u00fameros de notas inutilizados!"));
		}

		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { inutilizacaoNFE.getCodEmp() });
		if (booSerieOrigSEFAZ) {
			informacoesLoteNfe.setStrUFServico(empVO.asString("Cidade.UnidadeFederativa.UF"));
		} else {
			informacoesLoteNfe.setStrUFServico("SCAN");
		}
		// The Id is a 2-digit IBGE state code, then the CNPJ, a 2-digit model, a 3-digit series
		// and 9-digit start and end numbers. For example, state 35, model 55, series 1 and numbers
		// 10 to 20 give "35" + CNPJ + "55001000000010000000020".
		String chaveNFE = StringUtils.stringZero(Integer.valueOf(empVO.asInt("Cidade.UnidadeFederativa.CODIBGE")), 2) + empVO.asString("CGC") + StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2)
				+ StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3) + StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9) + StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9);
		Element cabServicoEl = new Element("inutNFe", Constants.NAMESPACE);
		String versao = ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "inutNFe");
		cabServicoEl.setAttribute("versao", versao);

		Element infInut = new Element("infInut");
		infInut.setAttribute("Id", "ID" + chaveNFE);
		Element tpAmbElem = new Element("tpAmb", Constants.NAMESPACE);
		tpAmbElem.addContent(empVO.asString("EmpresaFinanceiro.NFE"));
		infInut.addContent(tpAmbElem);

		Element xServElem = new Element("xServ");
		xServElem.addContent("INUTILIZAR");
		infInut.addContent(xServElem);

		Element cUFElem = new Element("cUF");
		// Unlike in the Id, the state code here is not zero-padded.
		cUFElem.addContent(String.valueOf(empVO.asInt("Cidade.UnidadeFederativa.CODIBGE")));
		infInut.addContent(cUFElem);

		Element anoElem = new Element("ano");
		// Two-digit year of the movement date.
		anoElem.addContent(anoFormat.format(inutilizacaoNFE.getDataMov()));
		infInut.addContent(anoElem);

		Element cnpjElem = new Element("CNPJ");
		cnpjElem.addContent(empVO.asString("CGC"));
		infInut.addContent(cnpjElem);

		Element modElem = new Element("mod");
		modElem.addContent(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		infInut.addContent(modElem);

		Element serieElem = new Element("serie");
		// The series is sent as stored. Only the Id pads it to 3 digits.
		serieElem.addContent(inutilizacaoNFE.getSerieNota());
		infInut.addContent(serieElem);

		Element nNFIniElem = new Element("nNFIni");
		nNFIniElem.addContent(String.valueOf(inutilizacaoNFE.getNuIni()));
		infInut.addContent(nNFIniElem);

		Element nNFFinElem = new Element("nNFFin");
		nNFFinElem.addContent(String.valueOf(inutilizacaoNFE.getNuFin()));
		infInut.addContent(nNFFinElem);

		Element xJustElem = new Element("xJust");
		xJustElem.addContent(String.valueOf(inutilizacaoNFE.getJustificativa()));
		infInut.addContent(xJustElem);

		cabServicoEl.addContent(infInut);

		String cabServico = XMLUtils.elementToString(cabServicoEl, "UTF-8");
		cabServico = ComercialNFEUtils.preencheNameSpace(cabServico, "<infInut xmlns=\"\"", "<infInut xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
		cabServico = ComercialNFEUtils.ajustaCaracteres(cabServico);
		cabServico = ComercialNFEUtils.retiraQuebraLinha(cabServico);
		if (cabServico.length() > 500000) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02990", new Exception("XML gerado do cabe\u00e7alho do servi\u00e7o est\u00e1 muito grande. O tamanho m\u00e1ximo permitido \u00e9 de 500000 caracteres."));
		}

		NFeServiceReturn nfeServiceReturn = null;

		try {

			nfeServiceReturn = SanNFe.getInstance().nfeInutilizacaoNF(XMLUtils.buildDocumentFromString(cabServico), buildParamSanNfe());

			Element infInutEl = nfeServiceReturn.getElement().getChild("infInut", Constants.NAMESPACE);
			if (infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
				int cStat = Integer.valueOf(cStatEl.getText());

				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE);
				int nNFIni = 0;
				if (nNFInitEl != null) {
					nNFIni = Integer.valueOf(nNFInitEl.getText());
				}

				Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE);
				int nNFFin = 0;
				if (nNFFinEl != null) {
					nNFFin = Integer.valueOf(nNFFinEl.getText());
				}

				Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}

				Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}

				Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.valueOf(modEl.getText());
				}

				// On the success status the range, series and model are read from the response,
				// not from the request, and one InutilizacaoNFE row is written per number from
				// nNFIni to nNFFin inclusive. If nNFIni or nNFFin is absent, the value stays 0, so
				// with both absent a single row for number 0 is written.
				if (cStat == 102) {
					for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
							EntityFacadeFactory.getDWFFacade().createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
						}
					}
				}
				montaRetornoConsulta(nfeServiceReturn, "gerarInutilizacaoDeNumeracaoNFE");
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02991", new Exception("N\u00e3o foi poss\u00edvel obter conex\u00e3o com a internet"));
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02992", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}
}
