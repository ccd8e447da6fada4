package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper;
import br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class CACHelper {

	public void processarNotaConfirmada(final BigDecimal nuNota, final BarramentoRegra bRegras, FinalWrapper cabState, boolean execAndCommit) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			ServiceContext serviceCtx = ServiceContext.getCurrent();
			BarramentoRegra.DadosBarramento dadosBarramento = bRegras.getDadosBarramento();

			Throwable error = null;
			try {
				// The document is transmitted unless the company has BAIXAFINPREEMISSNFCE set and
				// the TOP's document model is 65. Both conditions must hold to skip it.
				if (!cabVO.asBoolean("Empresa.EmpresaFinanceiro.BAIXAFINPREEMISSNFCE") || cabVO.asInt("TipoOperacao.CODMODDOC") != 65) {
					transmiteDocumento(cabVO, dadosBarramento);
				}
			} catch (Throwable e) {
				error = e;
			} finally {
				// The note is reloaded here, even after a failed transmission, so the portal event
				// and every later step see the state that transmiteDocumento left behind.
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
				if ((dadosBarramento.getLiberacoesSolicitadas().isEmpty()) || JapeSessionContext.containsProperty("CHECKOUT_TIPO_TITULO")) {
					// The captured error is passed on so the event can reflect a failed
					// transmission. The event is built only when no releases are pending, or when
					// CHECKOUT_TIPO_TITULO is set in the session context.
					buildEventBaixaPeloPortalFrom(cabVO, serviceCtx, bRegras, error);
				}

				// The error is rethrown only after the event is built. Non-Exception throwables
				// are wrapped and registered as CORE_E04183, because the method declares only
				// Exception.
				if (error != null) {
					if (error instanceof Exception) {
						throw (Exception) error;
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04183", new Exception(error));
					}
				}
			}

			try {
				// With execAndCommit false, this work runs in the caller's transaction instead of
				// its own.
				Collection<String> mensagens = executarAposConfirmacao(hnd, bRegras.getDadosBarramento(), cabVO, serviceCtx, false, execAndCommit);
				Iterator<String> ite = mensagens.iterator();
				while (ite.hasNext()) {
					bRegras.addMensagem((String) ite.next());
				}
				if (!ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO) && !ComercialUtils.ehNFCom(cabVO)) {
					NotaRemessaHelper remessaHelper = new NotaRemessaHelper();
					remessaHelper.gerarNotasRemessa(Arrays.asList(new BigDecimal[] { nuNota }));
				}
			} catch (SolicitacaoCompraException e) {
				bRegras.addMensagem(e.getMessage());
			}

			// Opção que avisa ao cliente que a impressão da nota é opcional
			if ((bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null) && ((Boolean) bRegras.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")).booleanValue()) {
				serviceCtx.getBodyElement().addContent(new Element("impressaoOpcional").setAttribute("valor", "true"));
			}

			// NFCom is included here as well, despite the variable name.
			boolean ehNFeOuNFSeAprovada = ComercialUtils.ehNFEAprovada(cabVO) || ComercialUtils.ehNFSEAprovada(cabVO) || ComercialUtils.ehNFComAprovada(cabVO);

			if (ehNFeOuNFSeAprovada) {
				Collection<BigDecimal> lisNotasSelecionadas = new ArrayList();
				lisNotasSelecionadas.add(nuNota);
				// This uses the overload without validation, so a TOP with no EDI setup produces
				// no warning here.
				gerarArquivoEDI(lisNotasSelecionadas, serviceCtx);
			}
			// Financial grouping applies only to released notes (STATUSNOTA "L") with AGRUPFINNOTA
			// "S" that are not NFe, NFSe or NFCom.
			if ("L".equals(cabVO.asString("STATUSNOTA"))) {
				if ("S".equals(cabVO.asString("AGRUPFINNOTA"))) {
					if ((!ComercialUtils.ehNFE(cabVO)) && (!ComercialUtils.ehNFSE(cabVO)) && (!ComercialUtils.ehNFCom(cabVO))) {
						processarAgrupamentoFinanceiro(cabVO, bRegras, execAndCommit);
					}
				}
			}

			// cabState must wrap a PrePersistEntityState, or this cast fails.
			montaResultado(dadosBarramento, ((PrePersistEntityState) cabState.getWrapperReference()).getDao(), serviceCtx);

		} finally {
			JapeSession.close(hnd);
		}
	}

	private void processarAgrupamentoFinanceiro(final DynamicVO cabVO, final BarramentoRegra bRegras) throws Exception {
		processarAgrupamentoFinanceiro(cabVO, bRegras, true);
	}

	private void processarAgrupamentoFinanceiro(final DynamicVO cabVO, final BarramentoRegra bRegras, boolean execAndCommit) throws Exception {
		// With execAndCommit false, this joins the caller's transaction. Otherwise it opens a
		// session and its own transaction.
		if (!execAndCommit) {
			execProcessamentoFinanceiro(cabVO, bRegras);
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						execProcessamentoFinanceiro(cabVO, bRegras);
					}
				});
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	private void execProcessamentoFinanceiro(final DynamicVO cabVO, final BarramentoRegra bRegras) {
		try {
			FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, true);
		} catch (Exception ex) {
			if (bRegras != null) {
				bRegras.addMensagem("Não foi possível efetuar o agrupamento dos financeiros do faturamento misto. Veja o erro: " + ex.getMessage());
			}

			// A message is added first when bRegras is present. The cancel exception then rolls
			// back the enclosing transaction, and the original exception survives only in that
			// message.
			throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E06935", new JapeSession.CanceledTransactionException());
		}
	}

	/**
	 * Verifica a TOP das notas, se tiver configuração para gerar o arquivo do EDI, então o procedimento será executado.
	 * 
	 */
	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx) throws Exception {
		gerarArquivoEDI(lisNotasSelecionadas, ctx, Boolean.valueOf(false));
	}

	/**
	 * Verifica a TOP das notas, se tiver configuração para gerar o arquivo do EDI, então o procedimento será executado.
	 * 
	 */
	public void gerarArquivoEDI(Collection<BigDecimal> lisNotasSelecionadas, ServiceContext ctx, Boolean validarConfiguracao) throws Exception {
		GeracaoEDIHelper helper = null;
		// An existing "avisos" element is detached and re-added at the end, so earlier warnings
		// are kept. If it ends up with no children, it is dropped.
		Element avisos = ctx.getBodyElement().getChild("avisos");
		if (avisos == null) {
			avisos = new Element("avisos");
		} else {
			avisos.detach();
		}
		for (BigDecimal nuNota : lisNotasSelecionadas) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			// Diretório
			String path = topVO.asString("CAMGEREDICONF");
			// Layout
			BigDecimal layout = topVO.asBigDecimal("CODREMEDI");
			boolean ehNotaNormal = ((!ComercialUtils.ehNFE(cabVO)) && (!ComercialUtils.ehNFSE(cabVO)));
			boolean ehNFeOuNFSeAprovada = (ComercialUtils.ehNFEAprovada(cabVO)) || (ComercialUtils.ehNFSEAprovada(cabVO));
			File destino = null;
			// A file is generated only when the TOP has both a layout and a directory, and the
			// note is neither NFe nor NFSe, or is approved.
			if ((!BigDecimalUtil.isEmpty(layout)) && (!StringUtils.isEmpty(path)) && (ehNotaNormal || ehNFeOuNFSeAprovada)) {
				try {
					// The prefix check ignores case.
					if (path.toUpperCase().startsWith("REPO://")) {
						destino = SWRepositoryUtils.getFile(path.substring(5));
					} else {
						destino = new File(path);
					}

					// This exception and any other failure for a note become a warning in the
					// catch below. The loop then moves on to the next note.
					if (!destino.isDirectory()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04185", new Exception("Diretório inválido ou não existe: " + path));
					}
					// One helper is created lazily and reused for all notes. getNomeArquivo is
					// read right after gerarArquivo, so it refers to that note's file.
					if (helper == null) {
						helper = new GeracaoEDIHelper();
					}
					File arquivoGerado = helper.gerarArquivo(nuNota, layout);

					String nomeArquivo = helper.getNomeArquivo();
					// The file is renamed only when the layout name contains ".txt". Otherwise the
					// generated name is used as is.
					if ((StringUtils.getEmptyAsNull(nomeArquivo) != null) && (nomeArquivo.contains(".txt"))) {
						// Renomeia o arquivo gerado para o nome definido no layout antes de copiá-lo ao destino
						String nomeArquivoTMP = "";
						// The separator follows the one found in the parent path.
						if (arquivoGerado.getParent().contains("\\")) {
							nomeArquivoTMP = arquivoGerado.getParent() + "\\" + nomeArquivo;
						} else {
							nomeArquivoTMP = arquivoGerado.getParent() + "/" + nomeArquivo;
						}
						File arquivo = new File(nomeArquivoTMP);
						arquivoGerado.renameTo(arquivo);

						FileUtils.copyFileToDirectory(arquivo, destino);

						arquivo.delete();
					} else {
						nomeArquivo = arquivoGerado.getName();
						FileUtils.copyFileToDirectory(arquivoGerado, destino);
					}

					arquivoGerado.delete();

					String msg = String.format("Arquivo EDI gerado com sucesso para o Nro Único %s em: %s\\%s", new Object[] { nuNota, destino, nomeArquivo });
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				} catch (Exception e) {
					String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: %s", new Object[] { nuNota, e.getMessage() });
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
			}
			// When validation is requested, the warning appears only if both layout and directory
			// are missing. One missing on its own adds nothing.
			if (validarConfiguracao.booleanValue()) {
				if ((BigDecimalUtil.isEmpty(layout)) && (StringUtils.isEmpty(path))) {
					String msg = String.format("Erro ao gerar arquivo EDI para a Nro Único %s. Erro: TOP não está configurada para gerar arquivo EDI.", new Object[] { nuNota });
					avisos.addContent(XMLUtils.buildCDATAElement("aviso", msg));
				}
			}
		}
		if (!avisos.getChildren().isEmpty()) {
			ctx.getBodyElement().addContent(avisos);
		}
	}

	public static Collection<String> executarAposConfirmacao(JapeSession.SessionHandle hnd, final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, final ServiceContext serviceCtx, final boolean tentaFaturar) throws Exception {
		// This defaults execAndCommit to true, so the work runs in a transaction on hnd.
		return executarAposConfirmacao(hnd, dadosBarramento, cabVO, serviceCtx, tentaFaturar, true);
	}

	public static Collection<String> executarAposConfirmacao(JapeSession.SessionHandle hnd, final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, final ServiceContext serviceCtx, final boolean tentaFaturar, boolean execAndCommit) throws Exception {
		final Collection<String> mensagens = new ArrayList();
		if (execAndCommit) {
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					CACHelper.executarAposConfirmacao(dadosBarramento, cabVO, serviceCtx, tentaFaturar, mensagens);
				}
			});
		} else {
			executarAposConfirmacao(dadosBarramento, cabVO, serviceCtx, tentaFaturar, mensagens);
		}

		return mensagens;
	}

	private static void executarAposConfirmacao(final BarramentoRegra.DadosBarramento dadosBarramento, final DynamicVO cabVO, final ServiceContext serviceCtx, final boolean tentaFaturar, final Collection<String> mensagens) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			boolean bypassSolicitacaoCompra = false;
			boolean erroNoFaturamentoAutomatico = false;
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session opened here is always closed in the finally block.
			jdbc.openSession();
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			// Automatic invoicing is attempted only when no releases were requested.
			if (dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
				if ("S".equals(topVO.asString("FATESTCONF"))) {
					String restricaoTop = null;
					Collection<BigDecimal> topsObrigatorias = new HashSet();
					BigDecimal codTipOperDest = topVO.asBigDecimalOrZero("CODTIPOPERDESTINO");
					BigDecimal codTipOperOrig = cabVO.asBigDecimalOrZero("CODTIPOPER");

					Collection topDestino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", " this.CODTIPOPER = ? ", new Object[] { codTipOperDest }));
					// A TOP with code CODTIPOPERDESTINO, or code 0 when that field is empty, must
					// exist, or next() throws.
					DynamicVO topDestinoVO = (DynamicVO) topDestino.iterator().next();

					String tipMovDest = topDestinoVO.asString("TIPMOV");
					// A transfer as the destination TOP is rejected before anything is invoiced.
					if ("T".equals(tipMovDest)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04186", new Exception("Não preparado para gerar Transf. na opção \"Faturar Produtos com Estoque na Confirmação?\" da TOP."));
					}

					 // restricaoTop stays null when the origin TOP has no 'D' restrictions, and is
					 // sent as "" in the event. It becomes "S" when some restricted TOP marked
					 // RESTRICAO "S" has a TIPMOV outside G, I, B and R.
					 Collection <DynamicVO> restricoesVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop", "this.TIPREST = 'D' AND this.CODTIPOPER = ? ", new Object[] { codTipOperOrig }));
					if (!restricoesVO.isEmpty()) {
						NativeSql queryTop = new NativeSql(jdbc);
						queryTop.setReuseStatements(true);
						queryTop.appendSql(" SELECT TIPMOV FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER ");
						for (DynamicVO restricao : restricoesVO) {
							if ((restricao != null) && ("S".equals(restricao.asString("RESTRICAO")))) {
								BigDecimal codTipOper = restricao.asBigDecimal("CODCOLREST");

								queryTop.setNamedParameter("CODTIPOPER", codTipOper);

								ResultSet rsetTop = queryTop.executeQuery();
								if ((rsetTop != null) && (rsetTop.next()) && ("G-I-B-R".indexOf(rsetTop.getString("TIPMOV")) == -1)) {
									topsObrigatorias.add(codTipOper);
								}
							}
						}
						NativeSql.releaseResources(queryTop);
						restricaoTop = topsObrigatorias.isEmpty() ? "N" : "S";
					}

					// When the preparation popup parameter is on and tentaFaturar is false, the
					// client receives an event instead of invoicing. No purchase request is
					// created in that case.
					if ((!tentaFaturar) && (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota"))) {
						if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.ehPedido.Web", false) || "P".equals(topDestinoVO.asString("TIPMOV"))) {
							bypassSolicitacaoCompra = true;
							Element event = new Element("event");
							event.setAttribute("tipMov", cabVO.asString("TIPMOV"));
							event.setAttribute("restricao", StringUtils.getNullAsEmpty(restricaoTop));
							// "0" is sent when there is no destination TOP.
							event.setAttribute("tipMovDest", codTipOperDest.intValue() == 0 ? "0" : tipMovDest);
							event.setAttribute("codTipOperDest", codTipOperDest.toString());
							event.setAttribute("codTipOperOrig", codTipOperOrig.toString());
							event.setAttribute("tipAltDtVenc", topDestinoVO.asString("TIPALTDTVENC"));
							event.setAttribute("atualFin", String.valueOf(topDestinoVO.asInt("ATUALFIN")));
							event.setAttribute("imprimeHoraDanfe", Boolean.toString(((Boolean) MGECoreParameter.getParameter("com.danfe.imprime.hora.entrada.saida")).booleanValue()));
							event.setAttribute("seriePadraoVenda", (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda"));
							event.setAttribute("geraSolicitacaoCompra", topVO.asString("SOLCOMPRA"));
							serviceCtx.addClientEvent("br.com.meldaria.mgecomercial.event.faturamento.confirmacao", event);
						}
					} else {
						// Direct invoicing needs a destination TOP. The default series is used
						// only when the popup parameter is off, so with tentaFaturar true and the
						// parameter on, the series is "".
						if (BigDecimalUtil.getValueOrZero(codTipOperDest).intValue() != 0) {
							String seriePadraoVenda = "";
							if (!MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.exibepopuppreparacaonota")) {
								seriePadraoVenda = (String) MGECoreParameter.getParameter("com.serie.padrao.para.faturamento.venda");
							}

							BigDecimal nuNotaFaturada = faturarPedido(jdbc, nuNota, codTipOperDest, seriePadraoVenda, cabVO.asString("TIPMOV"), tipMovDest, true, null, null, true);
							mensagens.add("Produtos com estoque foram faturados conforme a marcação da TOP. Número Único gerado: " + nuNotaFaturada);
							serviceCtx.getBodyElement().setAttribute("nuNotaFaturada", nuNotaFaturada.toString());
						} else {
							mensagens.add("A TOP está marcada para \"Faturar Produtos com Estoque na Confirmação?\" e o parâmetro EXIBEPREPNOTA está desligado, neste caso é obrigatório que o campo 'TOP Destino' seja configurado.");
							// Both flags are set so no purchase request is created, and the
							// message below explains why.
							bypassSolicitacaoCompra = true;
							erroNoFaturamentoAutomatico = true;
						}
					}
				}
			}

			if ("S".equals(topVO.asString("SOLCOMPRA"))) {
				if (!bypassSolicitacaoCompra) {
					boolean solicitacaoAssincrona = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.incluir.solicitacao.compra.assincrona");
					boolean usaRespCotacao = MGECoreParameter.getParameterAsBoolean("com.usa.responsavel.cotacao");
					// The request is asynchronous only when that parameter is on, and either the
					// quotation-responsible parameter is off or the note has a buyer. Otherwise it
					// runs synchronously and may return the quotation number.
					if ((solicitacaoAssincrona) && ((!usaRespCotacao) || ((usaRespCotacao) && (cabVO.asBigDecimal("CODUSUCOMPRADOR") != null)))) {
						SolicitacaoCompraHelper.incluirSolicitacaoAssincrona(nuNota, codUsuLogado, true, true);
					} else {
						BigDecimal numCotacao = SolicitacaoCompraHelper.incluirSolicitacao(nuNota, codUsuLogado, true, true);
						if (numCotacao != null) {
							mensagens.add("Foi gerada a Solicitação de Compra número: " + numCotacao);
						} else if (JapeSession.getProperty("resumo.incluir.solicitacao.compra", null) != null) {
							mensagens.add(JapeSession.getPropertyAsString("resumo.incluir.solicitacao.compra"));
						}
					}
				} else if (erroNoFaturamentoAutomatico) {
					mensagens.add("A Solicitação de Compra não foi gerada pois o faturamento dos produtos com estoque na confirmação falhou.");
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal faturarPedido(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTipOperDestino,
			String serie, String tipMov, String tipMovDest, boolean usaTopDest, Timestamp dtEntSai, Timestamp hrEntSai)
			throws Exception {
		// This delegates with both trailing flags set to false.
		return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipMov, tipMovDest, usaTopDest, dtEntSai, hrEntSai,
				false, false);
	}
}
