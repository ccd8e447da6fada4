package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {

	private static final Map faturamentosEmAndamento = new HashMap<>();

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;

	private boolean paramGerarPdCortes;
	private boolean paramCalcularImpostosViaProcedure;
	private int paramTopBrinde;
	private int paramTopBrindeNF;
	private int paramTopFaturaTabaco;

	private Set<BigDecimal> faturaNormal(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem) throws Exception {
		Set<BigDecimal> setNotasGeradas = new LinkedHashSet<BigDecimal>();
		boolean antUsaTOPDest = cfg.usaTopDestino;
		BigDecimal antCodTOP = cfg.getCodTipOper();
		String usoProd = "";
		// The origin header is loaded only once. The second argument is true when several orders
		// may be merged into one note.
		if (nuNotaOrigem != null && cabOrigemVO == null)
			abreCabecalhoNotaOrigem(nuNotaOrigem, (!cfg.isUmaNotaPorPedido()));
		alterarDtVenc();
		// This fails before any note is created, so enabling GERARPDCORTE blocks all normal
		// invoicing.
		if (paramGerarPdCortes)
			throw new UnsupportedOperationException("A geração de pedidos de corte ainda não é suportada no sistema e o parâmetro GERARPDCORTE está habilitado.");
		BigDecimal nuNotaNova = null;
		try {
			DynamicVO topOrigemVO = (DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao");
			// Series 'CF' is accepted only when the origin TOP's BASENUMERACAO is 'A'.
			if (("CF".equals(cfg.getSerie())) && (!"A".equals(topOrigemVO.asString("BASENUMERACAO"))))
				throw new Exception("Faturamento de série 'CF' deve ser feito com TOP 'DAV'.");
			DynamicVO configConferenciaVO = (DynamicVO) topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
			// The check runs only when conference is required at invoicing time ('F') and the
			// order's items take part in it. A null status means no conference yet, and any status
			// other than 'F' blocks invoicing.
			if ((configConferenciaVO != null) && ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))) && (ConferenciaHelper.itensParticipamConferencia(cabOrigemVO.asBigDecimal("NUNOTA")))) {
				ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO);
				String status = confHelper.getStatusConferenciaAtual();
				if (status == null)
					throw new Exception(String.format("Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)", new Object[] { topOrigemVO.asBigDecimal("CODTIPOPER"), this.cabOrigemVO.asBigDecimal("NUNOTA") }));
				if (!("F".equals(status))) {
					throw new Exception(String.format("O status atual da conferência ainda não permite o faturamento (Nro único = %s)", new Object[] { this.cabOrigemVO.asBigDecimal("NUNOTA") }));
				} else if (confHelper.existeProdutosSujeitosAConferencia(this.jdbcWrapper, this.cabOrigemVO.asBigDecimal("NUNOTA"))) {
					String statusConf = confHelper.verificarConferenciaFinalizada();
					if (!"F".equals(statusConf))
						throw new Exception(String.format("Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.", new Object[] { this.cabOrigemVO.asBigDecimal("NUNOTA") }));
				}
			}
			// For movement types 'D' and 'E', only separation items are split into a second note.
			// Gift, consignment and tobacco splitting does not apply.
			if (("D".equals(cfg.getTipMovDest())) || ("E".equals(cfg.getTipMovDest()))) {
				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					usoProd = usoProd + " USOPROD <> '" + topOrigemVO.asString("USOPRODSEPARACAO") + "'";
				}
				nuNotaNova = processaFaturamento(notasSelecao, usoProd);
				if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
					setNotasGeradas.add(nuNotaNova);
				}
				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					// The second pass is invoiced with the separation TOP, so the destination
					// movement type is validated again in the wizard.
					topFaturaVO = getTipoOperacao(topOrigemVO.asBigDecimal("CODTIPOPERSEPARACAO"));
					if (cfg.ehWizardFaturamento) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
			} else {
				// The first pass below excludes each special item group (gift 'F'/'B', CFOP 9999,
				// separation USOPROD, GRUPOICMS 1). Every exclusion added here needs a matching
				// inclusion pass further down, or those items are never invoiced.
				int topConsignacao = getTopConsignacao();
				if ((paramTopBrindeNF != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					usoProd = "USOPROD <> 'F'";
				}
				if ((paramTopBrinde != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					// " AND " is added only when a condition already exists. With TOPBRINDENF and
					// TOPBRINDE both set, the result is "USOPROD <> 'F' AND USOPROD <> 'B'".
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + "USOPROD <> 'B'";
				}
				if (topConsignacao != 0) {
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + "CODCFO <> 9999";
				}
				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + "USOPROD <> '" + topOrigemVO.asString("USOPRODSEPARACAO") + "'";
				}
				if ((paramTopFaturaTabaco != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					usoProd = StringUtils.getEmptyAsNull(usoProd) != null ? usoProd + " AND " : usoProd;
					usoProd = usoProd + " EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND (PRO.GRUPOICMS <> 1 OR PRO.GRUPOICMS IS NULL))";
				}

				// NFSe por CNAE
				if (("N".equals(topFaturaVO.asString("NFSE"))) && (!topFaturaVO.asBoolean("NFSEPORNAT"))) {
					processaFaturamentoAgrupandoCNAE(notasSelecao, setNotasGeradas, usoProd);
				} else {
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					// A null or zero number means the pass found no items and produced no note.
					// The LinkedHashSet keeps generation order and ignores repeats.
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0)
						setNotasGeradas.add(nuNotaNova);
				}
				// Notes after the main one must not use the destination TOP. The saved value is
				// put back in the finally block.
				cfg.usaTopDestino = false;
				if ((paramTopBrindeNF != 0) && (paramTopBrinde != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					int codEmp = cabOrigemVO.asInt("CODEMP");
					// The gift company is the origin company shifted by 500: 120 gives 620, and
					// 620 gives 120. Company 500 has no counterpart, so it is rejected.
					if (codEmp < 500) {
						cfg.setCodEmpBrinde(BigDecimal.valueOf(codEmp + 500));
					} else if (codEmp > 500)
						cfg.setCodEmpBrinde(BigDecimal.valueOf(codEmp - 500));
					else {
						throw new Exception("Empresa 500 não pode ser usada com os parâmetros TOPBRINDENF e TOPBRINDE");
					}
					if (cfg.getCodEmpBrinde().intValue() < 500) {
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
					} else {
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
						nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
						if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
							setNotasGeradas.add(nuNotaNova);
						}
					}
				}
				if (topConsignacao != 0) {
					nuNotaNova = processaFaturamento(notasSelecao, "CODCFO = 9999");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
					topFaturaVO = getTipoOperacao(topOrigemVO.asBigDecimal("CODTIPOPERSEPARACAO"));
					if (cfg.ehWizardFaturamento) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = '" + topOrigemVO.asString("USOPRODSEPARACAO") + "'");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if ((paramTopFaturaTabaco != 0) && (!("C".equals(cfg.getTipMovDest())))) {
					nuNotaNova = processaFaturamento(notasSelecao, "exists (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.GRUPOICMS = 1)");
					if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0)
						setNotasGeradas.add(nuNotaNova);
				}
			}
		} finally {
			// Restores the TOP settings saved on entry, which the passes below change
			// (usaTopDestino, topFaturaVO). The faturar/validar flags are cleared even when a pass
			// throws, so they never carry over to the next invoicing on the same cfg.
			cfg.usaTopDestino = antUsaTOPDest;
			cfg.setCodTipOper(antCodTOP);
			cfg.setFaturarDestinatario(false);
			cfg.setFaturarTransbordo(false);
			cfg.setValidarEstoqueAntes(false);
		}

		// History is recorded only after every pass has succeeded. If any pass throws, no
		// generated note is recorded.
		for (BigDecimal nuNota : setNotasGeradas)
			HistoricoPedidoHelper.registraHistoricoConfirmacao(nuNota);
		return setNotasGeradas;
	}

	// NFSe por CNAE
	private void processaFaturamentoAgrupandoCNAE(Collection<BigDecimal> notasSelecao, Set<BigDecimal> notasGeradas, String usoProd) throws Exception, SQLException {
		String filtroPorCNAE = StringUtils.getResourceAsString(getClass(), "filtroAgrupamentoPorCNAE.sql");

		NativeSql itensPorCNAE = new NativeSql(jdbcWrapper, getClass(), "queAgrupaItensServicoPorCNAE.sql");
		StringUtils.replaceString("${NOTAS_SELECAO}", SQLUtils.buildINClauseByValues("I.NUNOTA", notasSelecao), itensPorCNAE.getSqlBuf());

		ResultSet itensPorCNAERset = itensPorCNAE.executeQuery();

		while (itensPorCNAERset.next()) {
			StringBuffer filtroBuf = new StringBuffer(filtroPorCNAE);

			// A null value becomes "IS NULL", so items lacking that attribute form their own
			// group. CODTRIBMUNISS is quoted as text; the numeric codes are not.
			StringUtils.replaceString("&{CODLST}", (itensPorCNAERset.getBigDecimal("CODLST") != null ? " = " + itensPorCNAERset.getBigDecimal("CODLST") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CNAE}", (itensPorCNAERset.getBigDecimal("CNAE") != null ? " = " + itensPorCNAERset.getBigDecimal("CNAE") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CODTRIBMUNISS}", (itensPorCNAERset.getString("CODTRIBMUNISS") != null ? " = '" + itensPorCNAERset.getString("CODTRIBMUNISS") + "'" : " IS NULL "), filtroBuf);

			// The exclusions built by the caller still apply inside each CNAE group.
			if (StringUtils.getEmptyAsNull(usoProd) != null) {
				filtroBuf.append(" AND ").append(usoProd);
			}

			BigDecimal nuNotaNova = processaFaturamento(notasSelecao, filtroBuf.toString());

			if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
				notasGeradas.add(nuNotaNova);
			}
		}
	}

	private void finalizaSessaoFaturamento(String id) throws Exception {
		// The map is static and shared by all instances, so every access must lock on it.
		synchronized (faturamentosEmAndamento) {
			faturamentosEmAndamento.remove(id);
		}
	}

	private void calcularICMS(DynamicVO cabVO, boolean forcarRecalculo, boolean forcarRecalculoIcmsZero, boolean forcarRecalculoIpiZero, boolean forcarRecalculoIssZero) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		PersistentLocalEntity cabEntity;
		// The procedure path works on the persistent entity, which must first receive the
		// in-memory header values.
		if (paramCalcularImpostosViaProcedure) {
			cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
			cabEntity.setValueObject((EntityVO) cabVO);
			impostosHelpper.referenciarNota(cabVO, cabEntity);
		} else {
			impostosHelpper.carregarNota(cabVO);
		}
		impostosHelpper.setForcarRecalculo(forcarRecalculo);
		impostosHelpper.setForcarRecalculoIpiZero(forcarRecalculoIpiZero);
		impostosHelpper.setForcarRecalculoIcmsZero(forcarRecalculoIcmsZero);
		impostosHelpper.forcaRecalculoBaseISS(forcarRecalculoIssZero);
		impostosHelpper.calculaICMS(true);
	}

	private void geraFinanceiro(DynamicVO cabVO, Timestamp dtVencto, String provisao, Collection<?> financeiros, boolean umaNotaPorPedido) throws Exception {
		int recDesp = topFaturaVO.asInt("ATUALFIN");
		// A configured due date overrides the one passed in.
		if (cfg.getDtVencimentoFinanceiro() != null) {
			dtVencto = cfg.getDtVencimentoFinanceiro();
		}
		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();

		centralFinanceiro.inicializaNota(cabVO, cabOrigemVO);
		DynamicVO tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");

		// Financial records are generated when there are financial entries or the negotiation has
		// zero installments.
		if ((!(financeiros.isEmpty())) || (tpvVO.asInt("NROPARCELAS") == 0)) {
			centralFinanceiro.setUmaNotaPorPedido(umaNotaPorPedido);
			centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp);
			if ((BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() == 0) && (BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() == 0)) {
				if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.conta.pedido")) {
					NativeSql queContaFinOrig = new NativeSql(this.jdbcWrapper);
					queContaFinOrig.loadSql(CentralFaturamento.class, "queContaFinOrig.sql");
					queContaFinOrig.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					ResultSet rset = queContaFinOrig.executeQuery();
					// Order accounts are copied only when the query's first row has CONT equal to
					// 1.
					if ((rset.next()) && (rset.getInt("CONT") == 1)) {
						atualizaComContaPedido(rset, cabVO.asBigDecimal("NUNOTA"));
					}
					JdbcUtils.closeResultSet(rset);
				}
			} else {
				alterarContas(cabVO.asBigDecimal("NUNOTA"));
			}
		}
		if (cfg.isSincronizarSimulacaoFormaPagamento()) {
			BigDecimal nuNotaOrig = this.cabOrigemVO.asBigDecimal("NUNOTA");
			BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");

			copiarSimulacoesFormaPgto(nuNotaOrig, nuNotaDest);
			centralFinanceiro.sincronizaSimulacao(null);
		}
	}

	private void copiarSimulacoesFormaPgto(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { nuNotaOrig });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> simulacoes = dwfFacade.findByDynamicFinderAsVO(finderSim);
		Iterator ite = simulacoes.iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();
			vo.setProperty("NUNOTA", nuNotaDest);
			// The primary key is cleared so each copy is created as a new record tied to the
			// destination note.
			vo.setPrimaryKey(null);
			dwfFacade.createEntity("SimulacaoFormaPagamento", (EntityVO) vo);
		}
	}
}
