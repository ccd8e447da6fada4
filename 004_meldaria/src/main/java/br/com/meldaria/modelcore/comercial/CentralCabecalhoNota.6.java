package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.exceptions.CancelamentoNfceBaixaCxFechadoException;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;

import org.jdom.Element;

public class CentralCabecalhoNota {

	private DynamicVO cabVO;
	private PersistentLocalEntity cabEntity;
	private DynamicVO topVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	public void concluirCancelamento(final DynamicVO cabVO, final String motivo, final Timestamp datCancPrefeitura, final String protocoloPrefeitura) throws Exception {
		// These session properties are set before any step of the cancellation runs.
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.PodeExcluirNotaEletronica", Boolean.TRUE);
		final CancelamentoNotaCtx cancelNotaCtx = new CancelamentoNotaCtx(BigDecimal.ZERO, motivo);
		cancelNotaCtx.cabVO = cabVO;
		cancelNotaCtx.dtCancelamentoPrefeitura = datCancPrefeitura;
		cancelNotaCtx.motivoCancelamento = motivo;
		cancelNotaCtx.protocoloPrefeitura = protocoloPrefeitura;
		this.cabVO = cabVO;
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		this.concluirCancelamento(cabVO, cancelNotaCtx);
	}

	private void concluirCancelamento(DynamicVO cabVO, final CancelamentoNotaCtx cancelCtx) throws Exception {

		boolean estornou;
		JdbcWrapper jdbc = null;

		// barra o cancelamento de notas de remessa
		this.barraCancelamentoSeOrigemRemessa(cancelCtx);

		jdbc = this.dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		// barra o cancelamento de notas vinculadas a MDF-e
		this.barraCancelamentoSeVinculadaMDFe(cabVO.asBigDecimal("NUNOTA"), jdbc);

		try {
			ComercialUtils.ligaProvisaoFinBatch(jdbc);
			estornou = FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, cabVO);

			if (estornou) {
				// Reversing mixed billing changes the header, so it is read again. Later steps
				// must not work on the old values.
				cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			}

			// This reads a JVM system property; when it is absent the WMS separation is not
			// cancelled.
			if (Boolean.getBoolean("wms.habilita.retorno.cancelamento")) {
				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
				final WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				wmsHelper.cancelarSeparacaoWms(cabVO.asBigDecimal("NUNOTA"));
			}

			if (cancelCtx.geraRecebimentoWMS) {
				if (cancelCtx.docaRecebimentoWMS == null) {
					// Generating the WMS receipt requires an entry dock.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02341", new Exception("Doca de Entrada não informada!"));
				}

				final WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				// These registrations let the WMS helpers use this same session. They are undone
				// in the finally block.
				WmsHelper.CacheCenter.registryInstance(this.dwfEntityFacade);
				WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

				final BigDecimal vinculo = NativeSql.getBigDecimal("1", "TGWENP", "NUNOTA = ?", cabVO.asBigDecimal("NUNOTA"));

				// A linked TGWENP row always triggers the WMS reversal. Without one, the reversal
				// happens only while a separation is in progress.
				if (!BigDecimalUtil.isNullOrZero(vinculo)) {
					wmsHelper.processarEstornoSaidaWMS(cabVO, cancelCtx.dtRecebimentoWMS, cancelCtx.docaRecebimentoWMS);
					cancelCtx.setGerouRecebimentoComSucesso(true);
				} else {
					final boolean separacaoEmAndamento = this.verificaSeparacaoEmAndamento(jdbc);

					if (separacaoEmAndamento) {
						wmsHelper.processarEstornoSaidaWMS(cabVO, cancelCtx.dtRecebimentoWMS, cancelCtx.docaRecebimentoWMS);
						cancelCtx.setGerouRecebimentoComSucesso(true);
					}
				}
			}

			this.gravarNotaCancelada(cancelCtx);

			// Movimentos de caixa do financeiro da nota ainda sem movimentação bancária
			final BigDecimal countMovimentosCaixaSemBaixaBancaria = (BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFMCX M, TGFFIN F, TGFCAB C", "C.NUNOTA = ? AND C.NUNOTA = F.NUNOTA AND M.NROUNICO = F.NUFIN AND M.ORIGEM=? AND M.NUBCO IS NULL", new Object[] { cabVO.asBigDecimal("NUNOTA"), "F" });
			final boolean temMovimentoCaixaSemNUBCO = countMovimentosCaixaSemBaixaBancaria.intValue() > 0;

			// This applies to a fiscal coupon, a document with model 65, or a note with cash
			// movements that have no bank movement.
			if (ComercialUtils.ehCupomFiscal(cabVO.asBigDecimal("NUNOTA")) || cabVO.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODMODDOC").intValue() == 65 || temMovimentoCaixaSemNUBCO) {
				if (temMovimentoCaixaSemNUBCO) {
					// Managers may delete cash movements only when such movements exist.
					JapeSession.putProperty("central.cabecalho.nota.permitir.gerente.excluir.movimento.caixa", true);
				}

				// When these data are present, the NFC-e settled in a closed cash register is
				// handled here with a new expense entry. When they are absent, the else branch
				// either stops the cancellation or reverses the financial entries normally.
				final DadosNfceBaixaCaixaFechado dadosNfceBaixaCaixaFechado = cancelCtx.getDadosNfceBaixaCaixaFechado();
				if (dadosNfceBaixaCaixaFechado != null) {
					final Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
					final DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(cancelCtx.codUsuLogado);
					final DynamicVO newFinVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
					newFinVO.setProperty("DESDOBRAMENTO", "0");
					// -1 marks the entry as an expense.
					newFinVO.setProperty("RECDESP", BigDecimal.valueOf(-1L));
					newFinVO.setProperty("VLRDESDOB", dadosNfceBaixaCaixaFechado.getVlrFin());
					newFinVO.setProperty("CODTIPOPER", dadosNfceBaixaCaixaFechado.getTopDespesa());
					newFinVO.setProperty("ORIGEM", "F");
					newFinVO.setProperty("CODEMP", dadosNfceBaixaCaixaFechado.getCodigoEmpresa());
					newFinVO.setProperty("CODNAT", dadosNfceBaixaCaixaFechado.getNatureza());
					newFinVO.setProperty("CODCENCUS", dadosNfceBaixaCaixaFechado.getCentroResultado());
					newFinVO.setProperty("CODPROJ", dadosNfceBaixaCaixaFechado.getProjeto());
					newFinVO.setProperty("CODPARC", dadosNfceBaixaCaixaFechado.getParceiro());
					newFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
					newFinVO.setProperty("DTVENC", TimeUtils.clearTime(dtHoje));
					newFinVO.setProperty("DTNEG", TimeUtils.clearTime(dtHoje));
					newFinVO.setProperty("DHMOV", dtHoje);
					newFinVO.setProperty("DTALTER", dtHoje);
					newFinVO.setProperty("CODUSU", cancelCtx.codUsuLogado);
					newFinVO.setProperty("CODTIPTIT", dadosNfceBaixaCaixaFechado.getTipoTitulo());
					// The observation is cut to 180 characters and followed by a space; an empty
					// one adds nothing. For example, a 200-character observation keeps its first
					// 180 characters, then " Cancelamento de NFC-e ...".
					final String historico = StringUtils.isEmpty(dadosNfceBaixaCaixaFechado.getObservacao()) ? "" : (dadosNfceBaixaCaixaFechado.getObservacao().length() > 180 ? dadosNfceBaixaCaixaFechado.getObservacao().substring(0, 180) : dadosNfceBaixaCaixaFechado.getObservacao()) + " ";
					newFinVO.setProperty("HISTORICO", historico + String.format("Cancelamento de NFC-e %s referente ao caixa %s conta %s.", dadosNfceBaixaCaixaFechado.getNunota(), caixaVO.asInt("NUCAIXA"), caixaVO.asBigDecimal("CODCTABCOINT")));
					newFinVO.setProperty("CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));

					if (dadosNfceBaixaCaixaFechado.isGerarFinanceiroPendente()) {
						this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
					} else {
						final DynamicVO usuVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { cancelCtx.codUsuLogado });
						// A zero value stops the immediate settlement, which needs this operation
						// type.
						if (usuVO.asInt("TOPBAIXADESPESA") == 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02344", new IllegalStateException("Tipo de Operação para Baixa de Despesa não definida no cadastro do usuário."));
						}

						// The bank movement is created first so that its NUBCO can be stored on
						// the settled expense entry.
						final DynamicVO movBancarioVO = this.incluirMovimentoBancario(caixaVO.asBigDecimal("CODCTABCOINT"), cancelCtx.codUsuLogado, newFinVO.asBigDecimal("CODTIPOPER"), newFinVO.asTimestamp("DHTIPOPER"), dadosNfceBaixaCaixaFechado.getVlrFin(), dadosNfceBaixaCaixaFechado.getCodLanc());

						newFinVO.setProperty("CODTIPOPERBAIXA", usuVO.asBigDecimal("TOPBAIXADESPESA"));
						newFinVO.setProperty("VLRBAIXA", dadosNfceBaixaCaixaFechado.getVlrFin());
						newFinVO.setProperty("DHBAIXA", TimeUtils.getNow());
						newFinVO.setProperty("NUBCO", movBancarioVO.asBigDecimal("NUBCO"));
						this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinVO);
						CaixaHelper.gravarMovimentoCaixa(newFinVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("RECDESP"), newFinVO.asBigDecimal("NUBCO"), "F", newFinVO.asBigDecimal("VLRDESDOB"), cancelCtx.codUsuLogado);
					}

					// An empty result aborts the cancellation. When several settled entries match,
					// only the first is used.
					final Collection<PersistentLocalEntity> financeirosOrigem = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.CODEMP = ? AND this.DHBAIXA IS NOT NULL", new Object[] { dadosNfceBaixaCaixaFechado.getNunota(), dadosNfceBaixaCaixaFechado.getCodigoEmpresa() }));
					PersistentLocalEntity financeiroOrigem = null;
					DynamicVO financeiroOrigemVO = null;

					if (financeirosOrigem.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02345", new Exception("Financeiro de origem baixado não encontrado. Número da nota " + dadosNfceBaixaCaixaFechado.getNunota() + ", Empresa " + dadosNfceBaixaCaixaFechado.getCodigoEmpresa() + "."));
					} else {
						financeiroOrigem = financeirosOrigem.iterator().next();
						financeiroOrigemVO = (DynamicVO) financeiroOrigem.getValueObject();
					}

					this.incluirAcertoFrete(financeiroOrigemVO.asBigDecimal("NUFIN"), newFinVO.asBigDecimal("NUFIN"), cancelCtx.codUsuLogado);

					// The source entry is unlinked from the note before the header is removed.
					financeiroOrigemVO.setProperty("ORIGEM", "F");
					financeiroOrigemVO.setProperty("NUNOTA", null);
					financeiroOrigem.setValueObject((EntityVO) financeiroOrigemVO);
				} else {
					final boolean ehNFCeBaixaEmCaixaFechado = this.ehNFCeBaixaEmCaixaFechado(cabVO);
					if (ehNFCeBaixaEmCaixaFechado) {
						final DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(cancelCtx.codUsuLogado);

						// The cancellation requires an open cash register with both a number and a
						// bank account.
						if (caixaVO == null || caixaVO.asInt("NUCAIXA") == 0 || caixaVO.asInt("CODCTABCOINT") == 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02342", new IllegalStateException("Esta NFC-e com financeiro baixado encontra-se em um caixa fechado. É necessário abrir um caixa para registrar o cancelamento."));
						}
					}

					if (ehNFCeBaixaEmCaixaFechado) {
						final NativeSql queCABCancel = new NativeSql(jdbc);

						queCABCancel.appendSql(" SELECT CAB.NUNOTA ");
						queCABCancel.appendSql(" \t,PAR.CODPARC ");
						queCABCancel.appendSql(" \t,PAR.NOMEPARC ");
						queCABCancel.appendSql(" \t,SUM (FIN.VLRDESDOB) AS VLRFINAN ");
						queCABCancel.appendSql(" \t,CAB.VLRNOTA ");
						queCABCancel.appendSql(" \t,CAB.CODEMP ");
						queCABCancel.appendSql("    ,CAB.CODPARC ");
						queCABCancel.appendSql("    ,CAB.NUMNOTA ");
						queCABCancel.appendSql(" FROM TGFCAB CAB, TGFPAR PAR, TGFFIN FIN ");
						queCABCancel.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
						queCABCancel.appendSql(" \tAND PAR.CODPARC = CAB.CODPARC ");
						queCABCancel.appendSql(" \tAND FIN.NUNOTA = CAB.NUNOTA ");
						queCABCancel.appendSql(" \tAND FIN.VLRBAIXA <> 0 ");
						queCABCancel.appendSql(" \tAND FIN.DHBAIXA IS NOT NULL ");
						queCABCancel.appendSql(" GROUP BY CAB.NUNOTA, CAB.VLRNOTA, PAR.CODPARC, PAR.NOMEPARC, CAB.CODEMP, CAB.CODPARC, CAB.NUMNOTA ");

						queCABCancel.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

						final ResultSet rset = queCABCancel.executeQuery();

						final Element notaElem = new Element("nota");

						// The GROUP BY yields at most one row for the note. With no row, the
						// element is sent empty.
						if (rset.next()) {
							XMLUtils.addContentElement(notaElem, "NUMNOTA", rset.getBigDecimal("NUMNOTA"));

							XMLUtils.addContentElement(notaElem, "NUNOTA", rset.getBigDecimal("NUNOTA"));

							XMLUtils.addContentElement(notaElem, "VLRFINAN", rset.getBigDecimal("VLRFINAN"));

							XMLUtils.addContentElement(notaElem, "VLRNOTA", rset.getBigDecimal("VLRNOTA"));

							XMLUtils.addContentElement(notaElem, "CODPARC", rset.getBigDecimal("CODPARC"));

							XMLUtils.addContentElement(notaElem, "CODEMP", rset.getBigDecimal("CODEMP"));
						}

						JdbcUtils.closeResultSet(rset);
						NativeSql.releaseResources(queCABCancel);

						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.modelcore.comercial.cancela.nfce.baixa.caixa.fechado", notaElem);

						// After sending the note's values to the client through the event, the
						// cancellation always stops here. The finally block still runs.
						throw (CancelamentoNfceBaixaCxFechadoException) SKError.registry(TSLevel.ERROR, "CORE_E02343", new CancelamentoNfceBaixaCxFechadoException());
					}

					ComercialUtils.estornaFinanceiro(cabVO.asBigDecimal("NUNOTA"), cancelCtx.codUsuLogado, this.dwfEntityFacade);

					// Cash movements with origin E point to the note through NROUNICO. They are
					// removed after the financial reversal.
					final FinderWrapper critMovCaixa = new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'E' AND this.NROUNICO = ?");
					critMovCaixa.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUNOTA") });

					this.dwfEntityFacade.removeByCriteria(critMovCaixa);
				}
			}

			ComercialUtils.removeRelacionamentosCTe(cabVO, this.dwfEntityFacade);

			/* Nota liberada com pedido de frete vinculado: exclui o faturamento do frete */
			if ("L".equals(cabVO.getProperty("STATUSNOTA")) && cabVO.getProperty("NUNOTAPEDFRET") != null) {
				ComercialUtils.excluirFaturamentoFrete(cabVO, this.dwfEntityFacade);
			}

			final PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			// Grava o usuário logado antes da exclusão.
			cabVO.setProperty("CODUSU", cancelCtx.getCodUsuLogado());
			// The logged user is saved on the header before it is removed.
			cabEntity.setValueObject((EntityVO) cabVO);

			// Process history is removed only when rows exist.
			final BigDecimal contemHistoricoCab = NativeSql.getBigDecimal("COUNT(1)", "TGFHCABPAJ", "NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
			if (!BigDecimalUtil.isNullOrZero(contemHistoricoCab)) {
				ComercialUtils.removerHistCabProcessoAdm(cabVO.asBigDecimal("NUNOTA"), this.dwfEntityFacade);
			}

			// The header is removed last, after the financial, WMS, CT-e, freight and history
			// cleanup.
			cabEntity.remove();
		} finally {
			// Runs on success and on failure. It processes the provision batch turned on at the
			// start, clears the per-thread WMS map so it does not carry over to the next use of
			// the thread, drops the WMS cache and closes the session opened above.
			ComercialUtils.processaProvisaoFinBatch(jdbc);
			MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
			WmsHelper.CacheCenter.unregistry();
			jdbc.closeSession();
		}
	}

}
