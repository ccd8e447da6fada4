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
import br.com.meldaria.modelcore.call.service.CallServiceExecutor;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLogger;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Invoices selected notes or orders. Per-run state (counters, excluded items, notes per partner,
 * origin header) is kept in fields, and faturar resets it at the start of each call.
 */
public class CentralFaturamento {

	private Collection<BigDecimal> notasFaturadas;
	private Collection<BigDecimal> notasImpressaoOpcional;

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;


	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private Map<BigDecimal, BigDecimal> notasPorParceiro;

	private boolean paramAgruparSempre;
	private boolean validouDtFaturamento;
	private Map<BigDecimal, Collection<BigDecimal>> itensExcluidosFaturamento;
	private int qtdItensIgnoradosFaltaEstoque;
	private int qtdItensParciaisFaltaEstoque;

	private boolean paramCortarItensNaoSeleconados;
	private boolean separacaoPorCriterioItens;

	/**
	 * Validates the selection, sets confirmed quantities for partial invoicing, then runs fatura1
	 * once per note or fatura2 once for the whole group. Returns generated note numbers in
	 * creation order, without duplicates.
	 */
	public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, Map<BigDecimal, BigDecimal> vlrMoedaPorNota, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper) throws Exception {
		String idSessaoFaturamento = null;
		try {
			// Registered before the inner try so the outer finally always closes the session. If
			// registration itself throws, the id stays null and nothing is finalized.
			idSessaoFaturamento = registrarSessaoFaturamento(notasSelecao);
			try {
				// The post-invoicing block in the inner finally logs due-date differences under
				// this key, so the logger must exist before any step can fail.
				ProcessLoggerHelper.createLoggerOnSession("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO");
				this.notasImpressaoOpcional.clear();
				this.jdbcWrapper = jdbcWrapper;

				if (notasSelecao.isEmpty()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04619", new Exception("Nenhuma nota selecionada para faturamento!"));
				}

				this.qtdItensIgnoradosFaltaEstoque = 0;
				this.qtdItensParciaisFaltaEstoque = 0;

				boolean selecaoMultipla = notasSelecao.size() > 1;
				Collection<BigDecimal> notasFaturadas = new LinkedHashSet<>();
				// The first selected note supplies TIPMOV and TOP when the configuration leaves
				// them unset.
				DynamicVO cabSelecionadaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{notasSelecao.iterator().next()});
				if (this.cfg.getTipMov() == null) {
					this.cfg.setTipMov(cabSelecionadaVO.asString("TIPMOV"));
					validaParamFatEstPendConf();
				}

				this.validaExigenciaConf(notasSelecao);

				this.validouDtFaturamento = false;
				if (cfg.isValidarData()) {
					validaDtFaturamento();
				}

				if (cfg.getCodTipOper() == null) {
					DynamicVO topVO = cabSelecionadaVO.asDymamicVO("TipoOperacao");
					cfg.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
				}
				DynamicVO topVO = ComercialUtils.getTipoOperacao(cfg.getCodTipOper());
				// Entry movements whose TOP has DATARETROFAT take the entry/exit date as
				// negotiation date, so past dates are allowed. Otherwise a date before today is
				// rejected, and an empty date passes; for example, yesterday fails and today
				// passes.
				if (ComercialUtils.ehEntrada(topVO.asString("TIPMOV")) && topVO.asBoolean("DATARETROFAT")) {
					cfg.setDtNeg(cfg.getDtEntSai());
				} else if (cfg.getDtEntSai() != null && TimeUtils.clearTime(cfg.getDtEntSai().getTime()) < TimeUtils.getToday()) {
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					throw SKError.registry(TSLevel.ERROR, "CORE_E04620", new Exception("Data deve ser maior ou igual a " + sdf.format(new Timestamp(TimeUtils.getToday())) + " ou vazia."));
				}

				// Reset for a single note; the single-note branch below sets it back to true
				// before invoicing.
				if (notasSelecao.size() == 1) {
					cfg.setUmaNotaPorPedido(false);
				}

				if ("8".equals(cfg.getTipMov())) {

					if (selecaoMultipla) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04621", new Exception("Não é permitido gerar nota com origem de mais de um RD-8."));
					}

					if (!("S".equals(cabSelecionadaVO.asString("PENDENTE")))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04622", new Exception("RD-8 origem já está fechado."));
					}
				}


				Collection<DynamicVO> notasSelecaoVOs = new ArrayList<>();
				boolean ignorarValidacaoPermiteCompra = JapeSession.getPropertyAsBoolean("ignorar.validacao.permite.compra", Boolean.FALSE);
				boolean explodirLoteConferencia = false;
				boolean ehNotaDeRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", false);
				for (BigDecimal nuNota : notasSelecao) {
					DynamicVO notaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

					DynamicVO topOrigemVO = notaVO.asDymamicVO("TipoOperacao");
					DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
					// Applies only when the origin TOP requires conference at invoicing ("F") and
					// this is not a shipment note. Both the conference status and the conferred
					// items must be final.
					if (!ehNotaDeRemessa && configConferenciaVO != null && "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) &&
							ConferenciaHelper.itensParticipamConferencia(notaVO.asBigDecimal("NUNOTA"))) {
						ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
						String status = confHelper.getStatusConferenciaAtual();
						if (status == null) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04652", new Exception(String.format("Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)", topOrigemVO.asBigDecimal("CODTIPOPER"), notaVO.asBigDecimal("NUNOTA"))));
						} else if (!"F".equals(status)) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04651", new Exception(String.format("O status atual da conferência ainda não permite o faturamento (Nro único = %s)", notaVO.asBigDecimal("NUNOTA"))));
						}

						if (confHelper.existeProdutosSujeitosAConferencia(jdbcWrapper, notaVO.asBigDecimal("NUNOTA"))) {
							String statusConf = confHelper.verificarConferenciaFinalizada();
							if (!"F".equals(statusConf)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04653", new Exception(String.format("Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.", notaVO.asBigDecimal("NUNOTA"))));
							}
						}

					}

					// Once any note asks for lot detail by conference the flag stays true. Notes
					// whose conference configuration can't be read simply don't change it.
					try {
						if (!explodirLoteConferencia) {
							explodirLoteConferencia = notaVO.asBoolean("TipoOperacao.ConfiguracaoConferencia.EXPLODIRLOTE");
						}
					} catch (Exception e) {
						// ignora quando a configuração de conferência não pode ser lida
					}

					// Membership is tested by substring of "P-V-C", so TIPMOV must not be null
					// here.
					if ("P-V-C".indexOf(notaVO.asString("TIPMOV")) > -1) {

						if ("V-C".indexOf(notaVO.asString("TIPMOV")) > -1 && !((Boolean) JapeSession.getProperty("permite.faturar.plano.producao", Boolean.FALSE)).booleanValue()
								&& notaVO.asDymamicVO("TipoOperacao").asBoolean("GERAPLANPROD")) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04623", new Exception("Notas/Pedidos cuja TOP gera plano de produção não podem ser faturadas aqui. Use a tela \"Montagem de romaneio\" para faturar corretamente."));
						}

						if (!cfg.isPlanejamentoEntrega()) {

							// An NF-e origin must be approved, unless it has a DPEC registration
							// number or TPEMISNFE is 2.
							if (!"A".equals(notaVO.asString("STATUSNFE")) && !StringUtils.isNotEmpty(notaVO.asString("NUMREGDPEC")) && notaVO.asInt("TPEMISNFE") != 2 && ComercialUtils.ehNFE(notaVO)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04624", new Exception("Número Único: " + nuNota + ". Nota NF-e tem que estar \"APROVADA\" para dar origem a outra nota."));
							}

							if (!"A".equals(notaVO.asString("STATUSNFSE")) && ComercialUtils.ehNFSE(notaVO)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04625", new Exception("Número Único: " + nuNota + ". Nota NFS-e tem que estar \"APROVADA\" para dar origem a outra nota."));
							}

						}

					}

					// Purchase origins need every product to allow purchase. Purchase returns and
					// the session override skip this check.
					if ("O-C".indexOf(notaVO.asString("TIPMOV")) > -1 && !ignorarValidacaoPermiteCompra && !ehDevolucaoDeCompra(notaVO)) {
						Collection<DynamicVO> itens = notaVO.asCollection("ItemNota");
						for (DynamicVO ite : itens) {
							DynamicVO prodVO = ite.asDymamicVO("Produto");
							if (!prodVO.asBoolean("PERMCOMPPROD")) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04626", new Exception("Produto " + prodVO.asBigDecimal("CODPROD") + " não permite compra."));
							}
						}
					}

					if (this.cfg.isDeixarItemPendente() && "S".equals(notaVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04627", new Exception("Pedido número único: " + nuNota + ". Top marcada para \"Deixar pedido como NÃO pendente quando faturar com corte\". Com esta configuração não é permitido faturar pela opção: \"Faturar pelo Estoque deixando pendente...\"."));
					}
					notasSelecaoVOs.add(notaVO);
				}

				// Lot detail by conference can't be combined with AGRUPFATSEMP or with grouping
				// several orders into one note.
				if (explodirLoteConferencia) {
					if (paramAgruparSempre) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04628", new Exception("O parâmetro AGRUPFATSEMP está ligado e ele não é compatível com faturamento de pedidos que usam conferência marcada com 'Detalhar lote pela conferencia'."));
					}

					if (notasSelecao.size() > 1 && !cfg.isUmaNotaPorPedido()) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E04629", new Exception("Para faturar vários pedidos em que algum dos pedidos usa conferência marcada com 'Detalhar lote pela conferencia' é obrigatório marcar a opção 'Uma nota para cada'."));
					}
				}

				Map<String, BigDecimal> qtdItensOriginal = new HashMap<>();
				this.itensExcluidosFaturamento.clear();

				// One reusable statement serves the component lookup for every excluded item and
				// is released after the loop.
				NativeSql sqlKit = new NativeSql(jdbcWrapper);
				sqlKit.setReuseStatements(true);
				sqlKit.appendSql("SELECT SEQUENCIA FROM TGFVAR");
				sqlKit.appendSql(" WHERE TGFVAR.NUNOTAORIG = :NUNOTA");
				sqlKit.appendSql(" AND TGFVAR.NUNOTA = TGFVAR.NUNOTAORIG");
				sqlKit.appendSql(" AND TGFVAR.SEQUENCIAORIG = :SEQUENCIAORIG ");

				// For each item, QTDCONFERIDA ends as QTDPENDENTE minus the quantity to invoice.
				// Example: pending 10, conferred 2, invoice 6 gives a cut of 2 and a new conferred
				// value of 4. Items absent from the map invoice 0.
				if (this.cfg.getQtdItensFaturamento() != null) {

					for (DynamicVO notaVO : notasSelecaoVOs) {
						Collection<PersistentLocalEntity> itensEntity = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[]{notaVO.asBigDecimal("NUNOTA")}));

						for (PersistentLocalEntity itemEntity : itensEntity) {
							DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

							BigDecimal qtdFaturar = BigDecimal.ZERO;

							// Keys must match those in getQtdItensFaturamento: "NUNOTA-SEQUENCIA",
							// or "NUNOTA-CODPARCDESTINO-SEQUENCIA" under delivery planning. The
							// same format is rebuilt in the restore loop below.
							String key;
							if (this.cfg.isPlanejamentoEntrega()) {
								key = itemVO.asBigDecimal("NUNOTA") + "-" + this.cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
							} else {
								key = itemVO.asBigDecimal("NUNOTA") + "-" + itemVO.asBigDecimal("SEQUENCIA");
							}

							if (this.cfg.getQtdItensFaturamento().containsKey(key)) {
								qtdFaturar = (BigDecimal) this.cfg.getQtdItensFaturamento().get(key);
							} else if (!paramCortarItensNaoSeleconados) {
								// Remembers the original conferred quantity of unselected items so
								// it can be put back after invoicing when unselected items must
								// not be cut.
								qtdItensOriginal.put(key, itemVO.asBigDecimal("QTDCONFERIDA"));
							}

							BigDecimal qtdCortar = itemVO.asBigDecimal("QTDPENDENTE").subtract(itemVO.asBigDecimalOrZero("QTDCONFERIDA")).subtract(qtdFaturar);
							itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimalOrZero("QTDCONFERIDA").add(qtdCortar));

							if ("S".equals(itemVO.asDymamicVO("CabecalhoNota.TipoOperacao").asString("VALIDAAGRUPMIN"))) {
								ComercialUtils.validaAlteracaoCorte(itemVO, itemVO.asDymamicVO("Produto"));
							}

							// Needed so the transient ITEM_EXCLUIDO_FATURAMENTO flag can be set on
							// the value object.
							itemVO.setAceptTransientProperties(true);

							if (qtdFaturar.compareTo(BigDecimal.ZERO) == 0) {
								itemVO.setProperty("ITEM_EXCLUIDO_FATURAMENTO", "S");

								// Com o parâmetro desabilitado, os itens excluídos do faturamento são registrados aqui
								if (!MGECoreParameter.getParameterAsBoolean("wms.validar.estoque.faturamento")) {
									Collection<BigDecimal> sequencias = new ArrayList<>();
									sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));

									// Adds the component sequences of this item to the same list,
									// so the whole set is excluded per note.
									adicionaComponentesItemExcluidoFaturamento(sqlKit, itemVO, sequencias);

									if (!this.itensExcluidosFaturamento.containsKey(itemVO.asBigDecimal("NUNOTA"))) {
										this.itensExcluidosFaturamento.put(itemVO.asBigDecimal("NUNOTA"), sequencias);
									} else {
										this.itensExcluidosFaturamento.get(itemVO.asBigDecimal("NUNOTA")).addAll(sequencias);
									}
								}
							}
							itemEntity.setValueObject((EntityVO) itemVO);
						}
					}
				}

				NativeSql.releaseResources(sqlKit);

				// All notes go to one call. PRE_DEVOLUCAO is used if any note is a purchase or
				// sales return, otherwise PRE_FATURAMENTO.
				if (CallServiceExecutor.isCallServices()) {
					int i = 0;
					boolean ehDevolucao = false;
					CallServiceExecutor executor = new CallServiceExecutor();

					for (DynamicVO notaVO : notasSelecaoVOs) {
						executor.addParam("I", i++, "NUNOTA", notaVO.asBigDecimal("NUNOTA"));
						if (!ehDevolucao) {
							ehDevolucao = this.ehDevolucaoDeCompra(notaVO) || this.ehDevolucaoDeVenda(notaVO);
						}
					}

					if (ehDevolucao) {
						executor.call("PRE_DEVOLUCAO");
					} else {
						executor.call("PRE_FATURAMENTO");
					}
				}

				if ("8-N-1-2-3-4".indexOf(cfg.getTipMov()) > -1) {
					validarContrato(notasSelecaoVOs);
				}

				if ("O-E".indexOf(cfg.getTipMov()) > -1) {
					validarTop(notasSelecaoVOs);
				}

				// Covers a single note, or several notes with "one note per order".
				if (notasSelecaoVOs.size() == 1 || (notasSelecaoVOs.size() > 1 && this.cfg.umaNotaPorPedido)) {

					this.cfg.setUmaNotaPorPedido(true);
					this.cfg.setUmaNota(true);
					for (DynamicVO notaSelecaoVO : notasSelecaoVOs) {
						setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
						// When the currency value from the map is zero, the note's own non-zero
						// VLRMOEDA is used.
						if (BigDecimal.ZERO.compareTo(this.cfg.getVlrMoeda()) == 0 && BigDecimal.ZERO.compareTo(notaSelecaoVO.asBigDecimalOrZero("VLRMOEDA")) != 0) {
							this.cfg.setVlrMoeda(notaSelecaoVO.asBigDecimal("VLRMOEDA"));
						}

						// The WMS receipt flag is set per note and removed in finally, so it never
						// carries over to the next note.
						try {
							if ("C".equals(notaSelecaoVO.asString("TIPMOV"))) {
								if (WmsHelper.notaUsaWMS(notaSelecaoVO)) {
									JapeSessionContext.putProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.TRUE);
								}
							}
							// A given nuNotaOrigem replaces each note's own number as the
							// invoicing origin.
							Set<BigDecimal> setNunota = fatura1(nuNotaOrigem == null ? notaSelecaoVO.asBigDecimal("NUNOTA") : nuNotaOrigem, jdbcWrapper);
							if (setNunota != null && setNunota.size() > 0) {
								for (Iterator<BigDecimal> ite = setNunota.iterator(); ite.hasNext(); ) {
									BigDecimal nuNota = ite.next();
									desaprovarPedido(nuNota);
									tratarVencimentoPrefixadoNoPedido(notaSelecaoVO, nuNota);
									notasFaturadas.add(nuNota);
								}
							}
						} finally {
							JapeSessionContext.removeProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento");
						}
					}
				} else if (notasSelecaoVOs.size() > 1) {
					try {
						Iterator<?> notasSelecaoIterator = notasSelecaoVOs.iterator();
						DynamicVO notaVO = (DynamicVO) notasSelecaoIterator.next();
						int codTop = notaVO.asInt("TipoOperacao.CODTIPOPERDESTINO");
						int codEmp = notaVO.asInt("CODEMP");
						String antAtualEst = StringUtils.getNullAsEmpty(notaVO.asString("TipoOperacao.ATUALEST"));
						String antProvisaoFin = (notaVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaVO.asString("TipoOperacao.TIPATUALFIN"))) ? "S" : "N";

						this.cabOrigemVO = null;
						this.notasPorParceiro.clear();
						for (Iterator<?> ite = notasSelecaoVOs.iterator(); ite.hasNext(); ) {
							DynamicVO notaSelecaoVO = (DynamicVO) ite.next();

							// Counts the selected notes per partner.
							if (notasPorParceiro.containsKey(notaSelecaoVO.asBigDecimal("CODPARC"))) {
								notasPorParceiro.put(notaSelecaoVO.asBigDecimal("CODPARC"), notasPorParceiro.get(notaSelecaoVO.asBigDecimal("CODPARC")).add(BigDecimal.ONE));
							} else {
								notasPorParceiro.put(notaSelecaoVO.asBigDecimal("CODPARC"), BigDecimal.ONE);
							}

							setVlrMoeda(vlrMoedaPorNota, notaSelecaoVO.asBigDecimal("NUNOTA"));
							if (codTop != notaSelecaoVO.asInt("TipoOperacao.CODTIPOPERDESTINO")) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04630", new Exception("Programa não está preparado para juntar TOP Destino diferentes."));
							}
							if (this.cfg.isValidarEstoqueAntes() && codEmp != notaSelecaoVO.asInt("CODEMP")) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04631", new Exception("Programa não está preparado para juntar Empresas diferentes."));
							}
							if ("1-2-3".indexOf(notaSelecaoVO.asString("TIPMOV")) == -1 && !antAtualEst.equals(notaSelecaoVO.asString("TipoOperacao.ATUALEST"))) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04632", new Exception("Programa não está preparado para juntar Atualizações de Estoque diferentes."));
							}
							String provisaoFin = (notaSelecaoVO.asInt("TipoOperacao.ATUALFIN") != 0 && "P".equals(notaSelecaoVO.asString("TipoOperacao.TIPATUALFIN"))) ? "S" : "N";
							if (!antProvisaoFin.equals(provisaoFin)) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04633", new Exception("Programa não está preparado para juntar com Provisão Financeira diferentes."));
							}

							// With a given origin the header is opened only once. Without one it
							// is reopened for every note, so the last note remains as origin.
							if ((this.cabOrigemVO == null) && (nuNotaOrigem != null)) {
								abreCabecalhoNotaOrigem(nuNotaOrigem, false);
							} else if (nuNotaOrigem == null) {
								abreCabecalhoNotaOrigem(notaSelecaoVO.asBigDecimal("NUNOTA"), false);
							}

							if (notaSelecaoVO != null) {
								DynamicVO topOrigemVO = notaSelecaoVO.asDymamicVO("TipoOperacao");
								if (topOrigemVO != null && topFaturaVO != null) {
									RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"), topFaturaVO.asBigDecimal("CODTIPOPER"));
								}
							}

							// The flag is set if any note needs it and stays on for the single
							// fatura2 call.
							if ("C".equals(notaSelecaoVO.asString("TIPMOV"))) {
								if (WmsHelper.notaUsaWMS(notaSelecaoVO)) {
									JapeSessionContext.putProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.TRUE);
								}
							}
						}
						notasFaturadas.addAll(fatura2(notasSelecao, nuNotaOrigem, jdbcWrapper));
					} finally {
						JapeSessionContext.removeProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento");
					}
				}

				processaMensagemFaltaEstoque();
				processaMensagemEstoqueInsuficiente();

				// Puts back the conferred quantities saved before invoicing.
				if (!paramCortarItensNaoSeleconados && !qtdItensOriginal.isEmpty()) {
					for (DynamicVO notaVO : notasSelecaoVOs) {
						Collection<PersistentLocalEntity> itensEntity = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
								"this.NUNOTA = ? AND this.USOPROD <> 'D'", new Object[]{notaVO.asBigDecimal("NUNOTA")}));

						for (PersistentLocalEntity itemEntity : itensEntity) {
							DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

							String key;
							if (this.cfg.isPlanejamentoEntrega()) {
								key = itemVO.asBigDecimal("NUNOTA") + "-" + this.cfg.getCodParcDestino() + "-" + itemVO.asBigDecimal("SEQUENCIA");
							} else {
								key = itemVO.asBigDecimal("NUNOTA") + "-" + itemVO.asBigDecimal("SEQUENCIA");
							}

							if (qtdItensOriginal.containsKey(key)) {
								itemVO.setProperty("QTDCONFERIDA", qtdItensOriginal.get(key));
								itemEntity.setValueObject((EntityVO) itemVO);
							}
						}
					}
				}

				// An empty result is an error only under separation by item criteria; otherwise
				// the empty set is returned.
				if (CollectionUtils.isEmpty(notasFaturadas) && separacaoPorCriterioItens) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E06692", new EstoqueBusinessException(
							"Não existem produtos/quantidades disponíveis para essa operação ou não atendem ao critério de separação.",
							"WEST000036"));
				}

				HashMap<String, Object> dadosMessage = new HashMap<String, Object>();
				dadosMessage.put("NUNOTAS", notasFaturadas);
				this.sendMessageToBroadcaster(dadosMessage);

				return notasFaturadas;
			} finally {
				// Runs even when invoicing fails. For each invoiced note whose TOP is listed in
				// com.tops.recalc.fin.fatur, the financial records are rebuilt and the due dates
				// compared.
				if (!this.notasFaturadas.isEmpty()) {

					for (BigDecimal nunotaFaturada : this.notasFaturadas) {
						DynamicVO cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunotaFaturada});

						// The parameter is read again for every note.
						List topsRecalcFinanFaturamento = ListBuilder.buildNumericListFromParameter((String) MGECoreParameter.getParameter("com.tops.recalc.fin.fatur"));
						if (topsRecalcFinanFaturamento.contains(cabVO.asBigDecimal("CODTIPOPER"))) {
							CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
							centralFinanceiro.inicializaNota(nunotaFaturada);
							Collection<DynamicVO> oldFin = CentralFinanceiro.getFinanceirosNotaVO(cabVO);
							centralFinanceiro.refazerFinanceiro();
							Collection<DynamicVO> newFin = CentralFinanceiro.getFinanceirosNotaVO(cabVO);

							boolean vctosDiferentes = false;
							// A different count of installments counts as changed but is not
							// logged. Otherwise installments are compared in order, and a null due
							// date on either side also counts as changed.
							if (oldFin.size() != newFin.size()) {
								vctosDiferentes = true;
							} else {
								Iterator<DynamicVO> iteOld = oldFin.iterator();
								Iterator<DynamicVO> iteNew = newFin.iterator();

								while (iteOld.hasNext() && iteNew.hasNext()) {
									DynamicVO oldFinVO = iteOld.next();
									DynamicVO newFinVO = iteNew.next();
									if (oldFinVO.asTimestamp("DTVENC") == null || newFinVO.asTimestamp("DTVENC") == null
											|| oldFinVO.asTimestamp("DTVENC").compareTo(newFinVO.asTimestamp("DTVENC")) != 0) {
										vctosDiferentes = true;

										ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", cabVO.getProperty("NUNOTA") == null ? "0" : cabVO.getProperty("NUNOTA").toString());
										ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFaturamento novo: " +
												newFinVO.asTimestamp("DTVENC") + " CentralFaturamento antigo: " +
												oldFinVO.asTimestamp("DTVENC"));
									}
								}
							}
							if (vctosDiferentes) {
								ProcessLoggerHelper.save("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", new ProcessLoggerHelper.LoggerSaver() {
									@Override
									public void save(final Collection<ProcessLogger> loggers) {
										for (ProcessLogger processLogger : loggers) {
											System.out.println("[LOGGER_DATA_VENCIMENTO_FATURAMENTO] NUNOTA: " + processLogger.getSubID() + ": " + processLogger.getLog());
										}
									}
								});
							}
						}

						// Called for every invoiced note, whether or not its financial records
						// were rebuilt.
						FaturamentoVendaMais.depoisDeFaturarNota(nunotaFaturada, cabVO);
					}
				}
			}
		} finally {
			// Closes the session opened at the start, whether invoicing succeeded or not.
			if (idSessaoFaturamento != null) {
				finalizaSessaoFaturamento(idSessaoFaturamento);
			}
		}
	}

}
