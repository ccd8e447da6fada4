package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	private void salvarXmlAutorizacaoCancelamento(BigDecimal numeroNota, Element retCancNFe, Element xmlCancelamento)
			throws Exception {
		PersistentLocalEntity arquivoNotaEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", numeroNota);

		DynamicVO arquivoNotaVO = (DynamicVO) arquivoNotaEntity.getValueObject();

		arquivoNotaVO.setProperty("XMLPROTCANC", xmlOut.outputString(retCancNFe).toCharArray());

		// JDOM refuses content that already has a parent, so both elements must arrive detached.
		// The request goes before the return.
		Element procCancNFe = new Element("procCancNFe");
		procCancNFe.addContent(xmlCancelamento);
		procCancNFe.addContent(retCancNFe);

		arquivoNotaVO.setProperty("XMLENVCLICANC", xmlOut.outputString(procCancNFe).toCharArray());

		// Writes the changed VO back to the entity. Properties set only on the VO are not saved.
		arquivoNotaEntity.setValueObject((EntityVO) arquivoNotaVO);

	}

	@Override
	public Element consultarStatusDaNota(BigDecimal numeroNota) throws Exception {
		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));

		// Only one note was loaded, so the first company is the note's company.
		Empresa empresa = empresas.iterator().next();
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);

		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);

		String chave = notaVO.asString("CHAVENFE");
		String tipoEmissao = String.valueOf(notaVO.asInt("TPEMISNFE"));
		// Without a key no query is sent. The caller gets a warning and null.
		if (chave == null) {
			relatorioServicos.addAviso(numeroNota, "A nota " + numeroNota + " não tem chavenfe.");
			return null;
		}

		try {
			// This stores its answer in respostaServico, which montaRetornoConsulta and the return
			// below read. It must run first.
			consultarStatusNotaPelaChave(empresa, notaVO);

			montaRetornoConsulta(respostaServico, "consultarStatusDaNota", relatorioServicos,
					Integer.parseInt(tipoEmissao));
		} catch (InternetNotConnectedException ince) {
			// Only the connectivity failure is turned into the registered error. Other exceptions
			// propagate unchanged.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04904",
					new Exception("Não foi possível obter conexão com a internet"));
		}
			return respostaServico.getElement();
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, BigDecimal nuNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		consultarStatusNotaPelaChave(empresa, notaVO);
	}

	private void consultarStatusNotaPelaChave(Empresa empresa, DynamicVO notaVO) throws Exception {
		int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

		Element cabServicoEl = new Element("consSitNFe", Constants.NAMESPACE);
		XMLUtils.setAttibuteValue(cabServicoEl, "versao",
				NFeUtils.getVersaoTag("consSitNFe", codModDoc, empresa.versaoNFe));
		XMLUtils.addContentElement(cabServicoEl, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(cabServicoEl, "xServ", "CONSULTAR");
		XMLUtils.addContentElement(cabServicoEl, "chNFe", notaVO.asString("CHAVENFE"));

		// Reapplies the namespace so the child elements added above carry it too.
		XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE);

		Map<String, String> params = buildParams(empresa);

		// Tipos de emissão 4, 9 e 2 consultam com a opção de envio 1; os demais usam o próprio tipo
		if ((4 == notaVO.asInt("TPEMISNFE")) || (9 == notaVO.asInt("TPEMISNFE"))
				|| (2 == notaVO.asInt("TPEMISNFE"))) {
			params.put("opcaoEnvio", String.valueOf(1));
		} else {
			params.put("opcaoEnvio", String.valueOf(notaVO.asInt("TPEMISNFE")));
		}

		addCustomParams(params, codModDoc, empresa.versaoNFe);
		respostaServico = SanNFe.validatorVersion().nfeConsultaNF(new Document(cabServicoEl), params);
	}

	public static boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext)
			throws Exception {
		DynamicVO notaVO = cancelamentoContext.cabVO();
		return validarCancelamentoNFE(notaVO, cancelamentoContext);
	}

	public static boolean validarCancelamentoNFE(DynamicVO notaVO) throws Exception {
		return validarCancelamentoNFE(notaVO, null);
	}

	public static boolean validarCancelamentoNFE(DynamicVO notaVO,
			CentralCabecalhoNota.CancelamentoNotaCtx cancelamentoContext) throws Exception {

		// A denied note may still be cancelled only when global series numbering is on, the note
		// holds global-series products and ATUALEST is found in "E-B" (E or B).
		boolean ehNotaSerieGlobalDenegada = NumeroSerieGlobalHelper.usaSerieGlobal()
				&& NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO)
				&& "E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;

		// Se a nota foi denegada, não pode cancelar.
		if ("D".equals(notaVO.asString("STATUSNFE")) && !ehNotaSerieGlobalDenegada) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04905",
					new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada."));
		}

		// Only A passes, or D when the global-series exception applies. Every other status throws.
		if ("A".equals(notaVO.asString("STATUSNFE"))
				|| "D".equals(notaVO.asString("STATUSNFE")) && ehNotaSerieGlobalDenegada) {
			// Prosseguir com a verificação de validade para cancelamento
		} else {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04906",
					new IllegalStateException("Nota " + notaVO.asBigDecimal("NUNOTA")
							+ " não está aprovada na SEFAZ, ela não pode ser cancelada."));
		}

		// Elapsed hours are counted from the protocol timestamp, or from DTNEG when the note has
		// no DHPROTOC.
		BigDecimal qtdHorasNeg = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis()),
				notaVO.asTimestamp("DHPROTOC") == null ? notaVO.asTimestamp("DTNEG") : notaVO.asTimestamp("DHPROTOC")));
		BigDecimal prazoRegCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
		BigDecimal prazoTolCancelamento = notaVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
		boolean temDenunciaEspontanea = notaVO.asBoolean("Empresa.EmpresaFinanceiro.TEMDENUESPONT");
		// The deadline check runs only when a cancellation context is given. The overload without
		// one returns true for any approved note, however old.
		if (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()
				&& qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue() && null != cancelamentoContext) {
			CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelamentoContext
					.getProtocoloCancelamento(notaVO.asBigDecimal("NUNOTA"));
			// Sem protocolo informado, o cancelamento acima da tolerância é devolvido ao cliente
			if (null == protocolo || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {
				// A missing protocol fails only when the hours rule out cancelling with a
				// protocol. Otherwise the note is handed to the client to supply one.
				if (!ComercialNFEUtils.ehPossivelCancelarComProtocolo(qtdHorasNeg, prazoRegCancelamento,
						prazoTolCancelamento, temDenunciaEspontanea)) {
					// The message quotes the tolerance hours, or the regular deadline when the
					// tolerance is zero. For example, PRZREGCANNOTA 24 and PRZTOLCANNOTA 0 read
					// "após 24 horas".
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04907", new Exception("Nota Nro. Único " + notaVO.asBigDecimal("NUNOTA")
							+ ". O cancelamento de nota NF-e após "
							+ (prazoTolCancelamento
									.doubleValue() == 0 ? prazoRegCancelamento.toString() : prazoTolCancelamento.toString())
							+ " horas da 'Dt. Protocolo NF-e' é permitido somente se a empresa estiver "
							+ "configurada com denúncia espontânea nas preferências da empresa, aba NF-e."));
				}
				Element nota = new Element("nota");
				XMLUtils.setAttibuteValue(nota, "nuNota", notaVO.asBigDecimal("NUNOTA"));
				XMLUtils.setAttibuteValue(nota, "numeroNota", notaVO.asBigDecimal("NUMNOTA"));

				// Notes from repeated calls in the same service context are appended under one
				// "cancelamento" element, so the client gets them all in one event.
				if (ServiceContext.getCurrent()
						.hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
					Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents()
							.get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
					cancelamento.addContent(nota);
				} else {
					Element cancelamento = new Element("cancelamento");
					cancelamento.addContent(nota);
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia",
							cancelamento);
				}

				// False means the note was queued for the client, not cancelled.
				return false;
			}
		}

		return true;
	}

	@Override
	public void enviarEmailXMLNota(final BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO arquivoNFe = notaVO.asDymamicVO("ArquivoNFe");

			if (!ComercialUtils.ehNFE(notaVO)) {
				relatorioServicos.addAviso(nuNota, "A nota " + nuNota + " Não está configurada para ser NFe.");
				return;
			}

			if (!"A".equals(notaVO.asString("STATUSNFE")) || (arquivoNFe.getProperty("XML") == null)) {
				relatorioServicos.addAviso(nuNota, "A nota ainda não foi aprovada.");
				return;
			}

			DynamicVO empresaFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					notaVO.asBigDecimal("CODEMP"));
			// An empty or "0" NFE setting means the company is in neither homologation nor
			// production.
			if (StringUtils.isEmpty(empresaFinVO.asString("NFE")) || "0".equals(empresaFinVO.asString("NFE"))) {
				relatorioServicos.addAviso(nuNota, "O ambiente NF-e da empresa \"" + notaVO.asBigDecimal("CODEMP")
						+ "\" não está em Homologação/Produção.");
				return;
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					ServicosNFeHelper2.this.enviarEmailNota(notaVO);
				}
			});

		} finally {
			// Runs on the early returns too, so the session is always closed.
			JapeSession.close(hnd);
		}
	}
}
