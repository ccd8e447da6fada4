package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {

	private void cancelarNFComPorEvento(final BigDecimal numeroNota, ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			String motivoCancelamento = cancelamentoContext.motivoCancelamento();
			// The reason must be 15 to 255 characters long and is checked before anything is sent.
			// For example, 14 characters is rejected.
			if (motivoCancelamento.length() < 15 || motivoCancelamento.length() > 255) {
				throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 e no máximo 255 caracteres.");
			}

			 EventoCancelamentoNFCom eventoCancelamentoNFCom = new EventoCancelamentoNFCom(relatorioServicosNfe);
			 eventoCancelamentoNFCom.enviar(numeroNota, motivoCancelamento);

			Element infCancEl = null;
			if (eventoCancelamentoNFCom.retEventoElem != null) {
				infCancEl = XMLUtils.SimpleXPath.selectSingleNode(eventoCancelamentoNFCom.retEventoElem, ".//infEvento");
			}
			// Without infEvento in the return, nothing is recorded, no e-mail is sent and the
			// context keeps its previous result.
			if (infCancEl != null) {
				Element cStatEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//cStat");
				int cStat = Integer.valueOf(cStatEl.getText());
				Element dhRegEventoEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//dhRegEvento");
				String strDhRegEvento = "";
				Timestamp dhRegEvento = null;
				if (dhRegEventoEl != null) {
					// Only the first 19 characters, date and time without the zone offset, are
					// formatted. A shorter value throws.
					strDhRegEvento = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegEventoEl.getText().substring(0, 19));
					dhRegEvento = TimeUtils.buildTimestamp(strDhRegEvento);
				}
				Element nProtEl = XMLUtils.SimpleXPath.selectSingleNode(infCancEl, ".//nProt");
				// A missing protocol number is stored as an empty string.
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}

				resultCanNFe.setNroProtocolo(nProt);
				resultCanNFe.setDhRecbtoNota(dhRegEvento);
				resultCanNFe.setStatusServ(cStat);

				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);

				resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);
				cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
			}
		}
				catch (Exception e) {
					throw e;
		}
		finally {
			// The session opened above is closed even when sending or reading the return throws.
			JapeSession.close(hnd);
		}
	}

	private String getOpcaoEnvio(String serieNota, String cpfCnpj, int modeloDocumento) throws Exception {
		// The series is validated before it is parsed as a number.
		NFeUtils.validaSerie(serieNota, cpfCnpj, modeloDocumento);
		int serie = BigDecimalUtil.valueOf(serieNota).intValue();

		String opcaoEnvio = "";
		// Series 0–889 and 920–969 give "1", and every other series gives "3". For example, series
		// 900 gives "3" and series 950 gives "1".
		if ((serie >= 0 && serie <= 889) || (serie >= 920 && serie <= 969)) {
			opcaoEnvio = "1";
		} else {
			opcaoEnvio = "3";
		}

		return opcaoEnvio;
	}

	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento) throws Exception {
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey(getInstanceNameArquivosXML(), numeroNota);
		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();

		// The return is serialized on its own first, and then again wrapped together with the
		// request.
		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());

		Element procCancNFe = new Element("procCancNFe");

		// The request goes before the return inside procCancNFe. JDOM refuses an element that
		// already has a parent, so both must be detached.
		procCancNFe.addContent(xmlCancelamento);
		procCancNFe.addContent(retCancNFe);

		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);
	}


	@Override
	protected void montaRetornoConsulta(NFeServiceReturn nfeServiceReturn, String servico, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, int tpEmissao) {
		Empresa empresa = (Empresa) empresas.iterator().next();
		String consultarServico = null;
		// An emission type that matches the contingency type of the company's UF is labelled
		// SVC-AN when it is 6 and SVC-RS otherwise. Any other type is labelled with the UF's
		// SEFAZ.
		if (tpEmissao == SvcPorUf.buscaSvcPorUf(empresa.uf)) {
			if (tpEmissao == 6) {
				consultarServico = "SVC-AN";
			} else {
				consultarServico = "SVC-RS";
			}
		} else {
			consultarServico = "SEFAZ - " + empresa.uf;
		}

		Element nfeServiceReturnEl = nfeServiceReturn.getElement();
		Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infProt");
		Element infInutEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infInut");
		Element infCancEl = XMLUtils.SimpleXPath.selectSingleNode(nfeServiceReturnEl, ".//infCanc");

		Element tpAmbEl = null;
		Element verAplicEl = null;
		Element cStatEl = null;
		Element xMotivoEl = null;
		Element cUFEl = null;
		Element dhRecbtoEl = null;
		String strDhRecbto = null;
		Element chNFeEl = null;
		Element nProtEl = null;

		// Branches are tried in this order: protocol, then disabling, then cancellation, then the
		// root. Only the first block found is read.
		if (infProtEl != null) { // Situacao de protocolo
			tpAmbEl = infProtEl.getChild("tpAmb", getNamespace());
			verAplicEl = infProtEl.getChild("verAplic", getNamespace());
			// With a protocol, cStat and xMotivo are read from the root element, not from infProt.
			cStatEl = nfeServiceReturnEl.getChild("cStat", getNamespace());
			xMotivoEl = nfeServiceReturnEl.getChild("xMotivo", getNamespace());
			cUFEl = infProtEl.getChild("cUF", getNamespace());
			dhRecbtoEl = infProtEl.getChild("dhRecbto", getNamespace());
			// A missing dhRecbto still produces a formatted value from "", so the date line is
			// always added in this branch and in the last one.
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = infProtEl.getChild(getChaveTagName(), getNamespace());
			nProtEl = infProtEl.getChild("nProt", getNamespace());
		} else if (infInutEl != null) { // Situacao de inutilizacao
			tpAmbEl = infInutEl.getChild("tpAmb", getNamespace());
			verAplicEl = infInutEl.getChild("verAplic", getNamespace());
			cStatEl = infInutEl.getChild("cStat", getNamespace());
			xMotivoEl = infInutEl.getChild("xMotivo", getNamespace());
		} else if (infCancEl != null) {
			tpAmbEl = infCancEl.getChild("tpAmb", getNamespace());
			verAplicEl = infCancEl.getChild("verAplic", getNamespace());
			cStatEl = infCancEl.getChild("cStat", getNamespace());
			xMotivoEl = infCancEl.getChild("xMotivo", getNamespace());
		} else { // Problemas de validacao, situacao de consulta do status
			// do servico
			verAplicEl = nfeServiceReturnEl.getChild("verAplic", getNamespace());
			cStatEl = nfeServiceReturnEl.getChild("cStat", getNamespace());
			xMotivoEl = nfeServiceReturnEl.getChild("xMotivo", getNamespace());
			cUFEl = nfeServiceReturnEl.getChild("cUF", getNamespace());
			dhRecbtoEl = nfeServiceReturnEl.getChild("dhRecbto", getNamespace());
			strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl != null ? dhRecbtoEl.getText() : "");
			chNFeEl = nfeServiceReturnEl.getChild("chNFe", getNamespace());
			nProtEl = nfeServiceReturnEl.getChild("nProt", getNamespace());
		}

		cStatUltimaConsulta = NFeUtils.StatusServicoNFe.getStatusServicoNFe(Integer.valueOf(cStatEl.getText()));

		Collection<ServicosNFeHelper.ResultadoServico> resultadoServico = new ArrayList<ServicosNFeHelper.ResultadoServico>();
		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Resultado", servico));
		resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Consultar SEFAZ/SCAN/SVC/DPEC", consultarServico));
		if (tpAmbEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Identificação do ambiente", tpAmbEl.getText()));
		}
		if (verAplicEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Versão do aplicativo que processou a consulta", verAplicEl.getText()));
		}
		if (cStatEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Código do status da resposta", cStatEl.getText()));
		}
		if (xMotivoEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Descrição do status da resposta", xMotivoEl.getText()));
		}
		if (cUFEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Código da UF que atendeu a solicitação", cUFEl.getText()));
		}
		if (chNFeEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Chave de Acesso", chNFeEl.getText()));
		}
		if (strDhRecbto != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Data e hora de recebimento", strDhRecbto));
		}

		if (nProtEl != null) {
			resultadoServico.add(new ServicosNFeHelper.ResultadoServico("Número do protocolo", nProtEl.getText()));
		}

		// The counter goes up before use, so each call adds its entry under a new key.
		contadorServicos++;
		relatorioServicosNfe.addRetornoServicos(contadorServicos, resultadoServico);
	}




	@Override
	public Element consultarStatusDaNota(BigDecimal numeroNota) throws Exception {

		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Empresa empresa = (Empresa) empresas.iterator().next();

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);

		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		String chave = notaVO.asString("CHAVENFCOM");
		String tipoEmissao = String.valueOf(notaVO.asInt("TPEMISNFCOM"));
		// A note without a key is only logged as a warning and gives null, so callers must handle
		// null.
		if (chave == null) {
			relatorioServicos.addAviso(numeroNota, "A nota " + numeroNota + " não tem chavenfe.");
			return null;
		}
		try {
			consultarStatusNotaPelaChave(empresa, notaVO);
			montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos, Integer.parseInt(tipoEmissao));
			// A cached result is still reported, with a warning giving the per-document query
			// limit.
			if (respostaServico.isResultadoCacheado()) {
				relatorioServicos.avisos.put(
						numeroNota,
						String.format("Devido ao intervalo entre as consultas realizadas para essa nota ser muito curto, o resultado da consulta atual foi considerado o mesmo da \u00faltima consulta v\u00e1lida.\nA SEFAZ permite apenas %d consultas a cada %d minutos, por documento.",
								respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getMaxConsultasPeriodo(),
								respostaServico.getConfiguracaoPrevencaoUsoIndevido().getConfiguracoesConsultasPorPeriodo().getPeriodoEmMinutos()));
			}
		} catch (Exception ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		}
		return respostaServico.getElement();
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		consultarStatusNotaPelaChave(empresa, notaVO);
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, DynamicVO notaVO) throws Exception {
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
		String chNFCom = notaVO.asString("CHAVENFCOM");

		Element cabServicoEl = new Element("consSitNFCom", Constants.NAMESPACE_NFCOM);
		XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFComUtils.getVersaoTag());
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambienteNFCom);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chNFCom", notaVO.asString("CHAVENFCOM"));
		XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE_NFCOM);

		Map<String, String> params = buildParams(empresa);
		// An emission type of 2 is sent as option 1, and any other type is sent as it is.
		if(2 == notaVO.asInt("TPEMISNFCOM")){
			params.put("opcaoEnvio", String.valueOf(1));
		} else{
			params.put("opcaoEnvio", String.valueOf(notaVO.asInt("TPEMISNFCOM")));
		}
	
		addCustomParams(params, codModDoc, empresa.versaoNFe);
		params.put("tpAmb", empresa.ambiente);
		params.put("chNFCom", chNFCom);

		Trace.Span consultarStatusNotaPelaChaveTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.consultarStatusNotaPelaChave");
		try {
			// The answer is kept in respostaServico, which the caller reads after this method
			// returns.
			respostaServico = SanNFe.validatorVersion().nfcomConsulta(new Document(cabServicoEl), params);

		} finally {
			// The trace span is closed even when the query throws.
			consultarStatusNotaPelaChaveTracer.end();
		}
	}

		public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {		DynamicVO notaVO = cancelamentoContext.cabVO();		return validarCancelamentoNFE(notaVO, cancelamentoContext);	}
		public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {		return validarCancelamentoNFE(notaVO, null);	}
		/**
		 * A note may be cancelled only when STATUSNFCOM is "A", or when it is "D" and also uses
		 * global serial numbers with products under global series and an ATUALEST found in "E-B".
		 * Any other denied note fails on the first check, any other status on the second.
		 */
		public static boolean validarCancelamentoNFE(DynamicVO notaVO, CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {
		boolean ehNotaSerieGlobalDenegada = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)
				&& "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;
		if ("D".equals(notaVO.asString("STATUSNFCOM")) && !ehNotaSerieGlobalDenegada) {
			throw new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada.");
		}
		if (!"A".equals(notaVO.asString("STATUSNFCOM")) && !("D".equals(notaVO.asString("STATUSNFCOM")) && ehNotaSerieGlobalDenegada)) {
			throw new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " não está aprovada na SEFAZ, ela não pode ser cancelada.");
		}

		// Hours are counted from DHPROTOC, or from DTNEG when no protocol time is stored.
		BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()), notaVO.asTimestamp("DHPROTOC") == null
				? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC")));
		BigDecimal prazoRegCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoTolCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
		boolean temDenunciaEspontanea = notaVO.asBoolean("Empresa.EmpresaFinanceiro.TEMDENUESPONT");



		// The deadline check runs only when a cancellation context is given. Without one, the
		// status checks alone decide and the method returns true.
		if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
				&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue() && cancelamentoContext != null) {
			CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext.getProtocoloCancelamento(notaVO.asBigDecimal("NUNOTA"));
			// A protocol number already held in the context lets the note past both deadlines
			// without the allowance check.
			if (protocolo == null || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {
				if (!ComercialNFEUtils.ehPossivelCancelarComProtocolo(qtdHorasNeg, prazoRegCancelamento, prazoTolCancelamento, temDenunciaEspontanea)) {
					throw new Exception("Nota Nro. Único " + notaVO.asBigDecimal("NUNOTA")
							+ ". O cancelamento de nota NF-e após "
							+ (prazoTolCancelamento.doubleValue() == 0 ? prazoRegCancelamento.toString() : prazoTolCancelamento.toString())
							+ " horas da 'Dt. Protocolo NF-e' é permitido somente se a empresa estiver configurada com denúncia espontânea nas preferências da empresa, aba NF-e.");
				} else {
					final Element nota = new Element("nota");
					XMLUtils.setAttibuteValue(nota, "nuNota", notaVO.asBigDecimal("NUNOTA"));
					XMLUtils.setAttibuteValue(nota, "numeroNota", notaVO.asBigDecimal("NUMNOTA"));

				// Every note past the deadline is gathered under one "cancelamento" element in the
				// same client event, so the client gets the whole list at once.
				if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
						final Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
						cancelamento.addContent(nota);
		} else {
						final Element cancelamento = new Element("cancelamento");
						cancelamento.addContent(nota);

						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia", cancelamento);
					}

					// false means the note is not cancelled now and waits for the client's answer
					// to the event. It is not an error.
					return false;
				}
			}
		}

			return true;
	}
}
