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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

	private static final Map faturamentosEmAndamento = new HashMap();

	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private Map<BigDecimal, DynamicVO> tpvsPorCodTipVenda;

	private boolean paramCalcularImpostosViaProcedure;
	private int paramDecVlrVolAlt;
	private int paramTopBrinde;
	private int paramTopBrindeNF;
	private int paramTopFaturaTabaco;
	private boolean paramFaturamentoCnae;

	/**
	 * Processa portanto as situações normais, de produto normal. Ou seja,
	 * portanto, não produtos de brinde, os quais são processados
	 * depois se for o caso;
	 * 
	 * @param notasSelecao
	 * @return
	 * @throws Exception
	 */
	private Set<BigDecimal> faturaNormal(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem) throws Exception {
		// Insertion order keeps the notes in generation order for the history step, and a repeated
		// number is stored once.
		Set<BigDecimal> setNotasGeradas = new LinkedHashSet<BigDecimal>();
		BigDecimal nuNotaNova;

		boolean antUsaTOPDest = cfg.usaTopDestino;
		BigDecimal antCodTOP = cfg.getCodTipOper();

		String usoProd = "";

		if ( nuNotaOrigem != null && this.cabOrigemVO == null ) {
			// se nao fiz e nao chegou
			abreCabecalhoNotaOrigem(nuNotaOrigem, !this.cfg.isUmaNotaPorPedido());
		}

		alterarDtVenc();

		try {
			// cabOrigemVO must already be set here, by the caller or by the block above; a null
			// origin number with no loaded header cannot proceed.
			DynamicVO topOrigemVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");

			// Series CF is accepted only when the origin TOP numbers with BASENUMERACAO 'A'.
			if ( "CF".equals(this.cfg.getSerie()) && !("A".equals(topOrigemVO.asString("BASENUMERACAO"))) ) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR, 
						"CORE_E04650",
						new Exception("Faturamento de série 'CF' deve ser feito com TOP 'DAV'."));
			}

			// Verifica se a TOP da origem pode ser faturada na TOP destino
			ComercialUtils.validaConfTopNotaOrigParaTopDest(this.cabOrigemVO, this.topFaturaVO);

			DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
			if ( configConferenciaVO != null ) {
				// Conference is enforced only when it happens at billing time ('F') and some item
				// takes part in it.
				if ( "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) ) {
					if ( ConferenciaHelper.itensParticipamConferencia(this.cabOrigemVO.asBigDecimal("NUNOTA")) ) {
						ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO);

						String status = confHelper.getStatusConferenciaAtual();

						// A null status means no conference exists yet; any status other than 'F'
						// blocks billing.
						if ( status == null ) {
							throw (Exception) SKError.registry(
									TSLevel.ERROR, 
									"CORE_E04652",
									new Exception(
											String.format(
													"Conferência exigida pela TOP %s ainda não realizada. (Nro. único = %s)",
													topOrigemVO.asBigDecimal("CODTIPOPER"),
													this.cabOrigemVO.asBigDecimal("NUNOTA"))));
						} else if ( !"F".equals(status) ) {
							throw (Exception) SKError.registry(
									TSLevel.ERROR, 
									"CORE_E04651",
									new Exception(
											String.format(
													"O status atual da conferência ainda não permite o faturamento (Nro único = %s)",
													this.cabOrigemVO.asBigDecimal("NUNOTA"))));

						} else if ( confHelper.existeProdutosSujeitosAConferencia(this.jdbcWrapper, this.cabOrigemVO.asBigDecimal("NUNOTA")) ) {
							// Caso existam produtos de conferência na nota, verificar se as conferências
							// estão finalizadas (independente do status da conferência)
							String statusConf = confHelper.verificarConferenciaFinalizada();
							// Even with status 'F', items subject to conference must match the
							// finished conference.
							if ( !"F".equals(statusConf) ) {
								throw (Exception) SKError.registry(
										TSLevel.ERROR, 
										"CORE_E04653",
										new Exception(
												String.format(
														"Conferência está finalizada, mas não confere com os itens do pedido ou nota %s.",
														this.cabOrigemVO.asBigDecimal("NUNOTA"))));
							}
						}
					}
				}
			}

			// For destination types D and E only the separation split applies; gift, consignment
			// and tobacco splits are used in the other branch.
			if ( "D".equals(this.cfg.getTipMovDest()) || "E".equals(this.cfg.getTipMovDest()) ) {
				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					usoProd += " USOPROD <> '" + ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) + "'";
				}
				nuNotaNova = processaFaturamento(notasSelecao, usoProd);
				// A null or zero number means the filter matched no item and no note was created,
				// so nothing is recorded.
				if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
					setNotasGeradas.add(nuNotaNova);
				}
				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					// From here on topFaturaVO holds the separation TOP, and every later run in
					// this call bills with it.
					this.topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, this.cabOrigemVO);
					if ( this.cfg.ehWizardFaturamento ) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

			} else {
				int topConsignacao = getTopConsignacao();

				// Each exclusion added to usoProd here has a matching inclusion run after the main
				// run, so every item lands in exactly one generated note: gifts F and B,
				// consignment CFOP 9999, the separation usage, and GRUPOICMS 1.
				if ( this.paramTopBrindeNF != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					usoProd += "USOPROD <> 'F'";
				}

				if ( this.paramTopBrinde != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					// Clauses are joined with AND only after the first, so a filter reads, for
					// example, "USOPROD <> 'F' AND USOPROD <> 'B' AND CODCFO <> 9999".
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}
					usoProd += "USOPROD <> 'B'";
				}

				if ( topConsignacao != 0 ) {
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}
					usoProd += "CODCFO <> 9999";
				}

				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}
					usoProd += "USOPROD <> '" + ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) + "'";
				}
				if ( this.paramTopFaturaTabaco != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
						usoProd += " AND ";
					}

					usoProd += " EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND (PRO.GRUPOICMS <> 1 OR PRO.GRUPOICMS IS NULL))";
				}

				// Se NFSE não estiver ligado e NFSE por natureza estiver desligado, agrupa por CNAE
				if ( "N".equals(this.topFaturaVO.asString("NFSE")) && !this.topFaturaVO.asBoolean("NFSEPORNAT") ) {
					processaFaturamentoAgrupandoCNAE(notasSelecao, setNotasGeradas, usoProd);
				} else {
					nuNotaNova = processaFaturamento(notasSelecao, usoProd);
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				// Para que não tente novamente usar TOP Destino
				this.cfg.usaTopDestino = false;

				// The gift runs happen only when both gift TOP parameters are set, and after
				// usaTopDestino was cleared, so they never use the destination TOP.
				if ( this.paramTopBrindeNF != 0 && this.paramTopBrinde != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'F'");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = 'B'");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}

				if ( topConsignacao != 0 ) {
					nuNotaNova = processaFaturamento(notasSelecao, "CODCFO = 9999");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				if ( ComercialUtils.temSeparacao(topOrigemVO, this.cabOrigemVO) ) {
					this.topFaturaVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, this.cabOrigemVO);
					if ( this.cfg.ehWizardFaturamento ) {
						validaTpMovTOPDestino();
					}
					nuNotaNova = processaFaturamento(notasSelecao, "USOPROD = '" + ComercialUtils.getUsoSeparacao(topOrigemVO, this.cabOrigemVO) + "'");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
				if ( this.paramTopFaturaTabaco != 0 && !"C".equals(this.cfg.getTipMovDest()) ) {
					nuNotaNova = processaFaturamento(notasSelecao,
							"exists (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.GRUPOICMS = 1)");
					if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
						setNotasGeradas.add(nuNotaNova);
					}
				}
			}
		} finally {
			// Restored even when a run throws, so the caller's TOP choice survives; only cfg is
			// restored here, and topFaturaVO keeps any separation TOP set in the loop below.
			this.cfg.usaTopDestino = antUsaTOPDest;
			this.cfg.setCodTipOper(antCodTOP);

			// Esses valores são desligados ao fim de cada execução do processo
			this.cfg.setFaturarDestinatario(false);
			this.cfg.setFaturarTransbordo(false);
			this.cfg.setValidarEstoqueAntes(false);
		}

		for ( BigDecimal nuNota : setNotasGeradas ) {
			HistoricoPedidoHelper.registraHistoricoConfirmacao(nuNota);
		}

		return setNotasGeradas;
	}

	/**
	 * Faz o agrupamento pelo CNAE do serviço.
	 * 
	 * @param notasSelecao
	 * @param notasGeradas
	 * @param usoProd
	 * @throws Exception
	 * @throws SQLException
	 */
	private void processaFaturamentoAgrupandoCNAE(Collection<BigDecimal> notasSelecao, Set<BigDecimal> notasGeradas, String usoProd) throws Exception, SQLException {
		// The template is read once; each group works on its own copy because replaceString edits
		// the buffer in place.
		StringBuffer filtroPorCNAE = new StringBuffer(StringUtils.getResourceAsString(getClass(), "filtroAgrupamentoPorCNAE.sql"));

		// Se o parâmetro estiver desligado, retira os marcadores de comentário do trecho do CNAE
		if ( !this.paramFaturamentoCnae ) {
			// Stripping the comment markers turns on the SQL they enclose.
			StringUtils.replaceString("/*CNAEPOREMPSERV_DESLIGADO", "", filtroPorCNAE);
			StringUtils.replaceString("CNAEPOREMPSERV_DESLIGADO*/", "", filtroPorCNAE);
		}

		NativeSql itensPorCNAE = new NativeSql(this.jdbcWrapper, getClass(), "queAgrupaItensServicoPorCNAE.sql");

		// Obtém os códigos existentes nos itens de serviço
		StringUtils.replaceString("${NOTAS_SELECAO}", SQLUtils.buildINClauseByValues("I.NUNOTA", notasSelecao), itensPorCNAE.getSqlBuf());

		ResultSet itensPorCNAERset = itensPorCNAE.executeQuery();
		while ( itensPorCNAERset.next() ) {
			StringBuffer filtroBuf = new StringBuffer(filtroPorCNAE.toString());

			// Substitui os filtros de acordo com os códigos existentes nos itens
			StringUtils.replaceString("&{CODLST}",
				(itensPorCNAERset.getBigDecimal("CODLST") != null ? " = " + itensPorCNAERset.getBigDecimal("CODLST") : " IS NULL "), filtroBuf);

			StringUtils.replaceString("${CNAE}",
				(itensPorCNAERset.getBigDecimal("CNAE") != null ? " = " + itensPorCNAERset.getBigDecimal("CNAE") : " IS NULL "), filtroBuf);

			StringUtils.replaceString("${CODTRIBMUNISS}",
				(itensPorCNAERset.getString("CODTRIBMUNISS") != null ? " = '" + itensPorCNAERset.getString("CODTRIBMUNISS") + "'" : " IS NULL "), filtroBuf);

			// The caller's usage exclusions still apply inside each CNAE group.
			if ( StringUtils.getEmptyAsNull(usoProd) != null ) {
				filtroBuf.append(" AND ").append(usoProd);
			}

			// One billing run per distinct group row.
			BigDecimal nuNotaNova = processaFaturamento(notasSelecao, filtroBuf.toString());

			if ( BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0 ) {
				notasGeradas.add(nuNotaNova);
			}
		}
	}

	private void finalizaSessaoFaturamento(String id) throws Exception {
		// The map is static and shared by every instance, so removal is guarded by its own
		// monitor.
		synchronized ( faturamentosEmAndamento ) {
			faturamentosEmAndamento.remove(id);
		}
	}

	private void calcularICMS(DynamicVO cabVO, boolean forcarRecalculo, boolean forcarRecalculoIcmsZero, boolean forcarRecalculoIpiZero,
			boolean forcarRecalculoIssZero) throws Exception {

		// Quando são grandes notas, usar o referenciarNota() em vez de carregarNota().
		// Caso contrário, ele carrega todo o cabeçalho na memória.

		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		// With the procedure flag on, the note is referenced through its entity rather than fully
		// loaded; cabVO is pushed into the entity first so the entity carries the current values.
		if ( this.paramCalcularImpostosViaProcedure ) {
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
			cabEntity.setValueObject((EntityVO) cabVO);
			// usado quando o cálculo de impostos via procedure está ligado
			impostosHelpper.referenciarNota(cabVO, cabEntity);
		} else {
			impostosHelpper.carregarNota(cabVO);
		}
		impostosHelpper.setForcarRecalculo(forcarRecalculo);
		impostosHelpper.setForcarRecalculoIpiZero(forcarRecalculoIpiZero);
		impostosHelpper.setForcarRecalculoIcmsZero(forcarRecalculoIcmsZero);
		// The ISS flag is passed to the base recalculation, not to a zero-value setter like IPI
		// and ICMS.
		impostosHelpper.forcaRecalculoBaseISS(forcarRecalculoIssZero);
		impostosHelpper.calculaICMS(true);
	}

	private void geraFinanceiro(DynamicVO cabVO, Timestamp dtVencto, String provisao, Collection<?> financeiros, boolean umaNotaPorPedido) throws Exception {

		int recDesp = this.topFaturaVO.asInt("ATUALFIN");

		// A due date set in the configuration overrides the one passed in.
		if ( this.cfg.getDtVencimentoFinanceiro() != null ) {
			dtVencto = this.cfg.getDtVencimentoFinanceiro();
		}

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(cabVO, this.cabOrigemVO);

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

		// Financial entries are generated when there are entries to carry or the negotiation type
		// has zero installments.
		if ( !financeiros.isEmpty() || tpvVO.asInt("NROPARCELAS") == 0 ) {
			centralFinanceiro.setUmaNotaPorPedido(umaNotaPorPedido);
			centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp);

			// Accounts are rewritten only when the configuration names one; otherwise, with the
			// parameter on, the order's account is copied when the query returns CONT = 1.
			if ( BigDecimalUtil.getValueOrZero(this.cfg.getConta1()).intValue() == 0 && BigDecimalUtil.getValueOrZero(this.cfg.getConta2()).intValue() == 0 ) {

				if ( MGECoreParameter.getParameterAsBoolean("mgecom.usa.conta.pedido") ) {
					NativeSql queContaFinOrig = new NativeSql(this.jdbcWrapper);
					queContaFinOrig.loadSql(CentralFaturamento.class, "queContaFinOrig.sql");
					queContaFinOrig.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					ResultSet rset = queContaFinOrig.executeQuery();
					if ( rset.next() && rset.getInt("CONT") == 1 ) {
						atualizaComContaPedido(rset, cabVO.asBigDecimal("NUNOTA"));
					}
					JdbcUtils.closeResultSet(rset);
				}
			} else {
				alterarContas(cabVO.asBigDecimal("NUNOTA"));
			}
		}

		// Simulations are copied to the new note before synchronizing, so the sync sees them.
		if ( this.cfg.isSincronizarSimulacaoFormaPagamento() ) {
			copiarSimulacoesFormaPgto(this.cabOrigemVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA"));
			centralFinanceiro.sincronizaSimulacao(null);
		}

	}

	private void copiarSimulacoesFormaPgto(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { nuNotaOrig });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		for ( Iterator ite = dwfFacade.findByDynamicFinderAsVO(finderSim).iterator(); ite.hasNext(); ) {
			DynamicVO vo = (DynamicVO) ite.next();
			vo.setProperty("NUNOTA", nuNotaDest);
			// Clearing the key makes createEntity insert a new row for the destination note
			// instead of clashing with the origin's row.
			vo.setPrimaryKey(null);
			dwfFacade.createEntity("SimulacaoFormaPagamento", (EntityVO) vo);
		}
	}

	/**
	 * Verifica se o faturamento deixou itens de corte e, caso haja, busca a TOP de corte.
	 * 
	 * @param nuNota
	 * @param usaTopCorte
	 * @throws Exception
	 */
	private void gerarPedidoCortes(BigDecimal nuNota, boolean usaTopCorte) throws Exception {
		// Cut items are those conferred with a positive quantity but marked not to be billed.
		Collection<?> itensPedidoCorte = this.dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDCONFERIDA > 0 AND this.FATURAR = 'N'", new Object[] { nuNota }));

		// No cut items means no cut TOP lookup.
		if ( itensPedidoCorte.isEmpty() ) {
			return;
		}

		DynamicVO cabPedidoCorteVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO topOrigemVO = cabPedidoCorteVO.asDymamicVO("TipoOperacao");

		DynamicVO topCorteVO = null;

		if ( usaTopCorte ) {
			StringBuffer where = new StringBuffer();

			where.append("this.ATIVO = 'S' AND ");
			where.append("this.TIPMOV = 'P' AND ");
			where.append("this.ATUALEST = 'N' AND ");
			where.append("this.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER ) AND ");
			where.append("this.CODTIPOPER IN ( ");
			where.append("                      SELECT ");
			where.append("                        CODCOLREST ");
			where.append("                      FROM ");
			where.append("                        TGFREP ");
			where.append("                      WHERE ");
			where.append("\t                      CODTIPOPER = ? AND ");
			where.append("                        TIPREST = 'D' AND ");
			where.append("                        CODTIPOPER <> 0 AND ");
			where.append("                        RESTRICAO = 'S' ");
			where.append("                   ) ");

			// Only active order TOPs without stock update, at their latest DHALTER version, that
			// are listed as 'D' restrictions of the origin TOP; the lowest CODTIPOPER wins.
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), new Object[] { cabPedidoCorteVO.asBigDecimal("CODTIPOPER") });
			finder.setOrderBy("this.CODTIPOPER");

			Collection<?> topsCorte = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if ( !topsCorte.isEmpty() ) {
				topCorteVO = (DynamicVO) topsCorte.iterator().next();
			}
		}

		if ( topCorteVO != null ) {
			topCorteVO.asInt("CODTIPOPER");
			topCorteVO.asTimestamp("DHALTER");
			topCorteVO.asString("ATUALEST");
			topCorteVO.asInt("ATUALFIN");
			topCorteVO.asString("TIPATUALFIN");
		} else {
			topOrigemVO.asInt("CODTIPOPER");
			topOrigemVO.asTimestamp("DHALTER");
			topOrigemVO.asString("ATUALEST");
			topOrigemVO.asInt("ATUALFIN");
			topOrigemVO.asString("TIPATUALFIN");
		}
	}

	private Timestamp getDataTpv(BigDecimal codTipVenda) throws Exception {
		// TPVs are cached per code for the life of this instance, so the map must exist before the
		// first call.
		DynamicVO tpvVO = this.tpvsPorCodTipVenda.get(codTipVenda);

		if ( tpvVO == null ) {
			StringBuffer where = new StringBuffer();
			where.append("this.CODTIPVENDA = ? AND this.DHALTER = (");
			where.append(" SELECT MAX(TPV.DHALTER) AS DHALTER ");
			where.append(" FROM TGFTPV TPV ");
			where.append(" WHERE TPV.CODTIPVENDA = this.CODTIPVENDA ");
			where.append(" AND TPV.DHALTER <= dbDate() )");

			// Picks the latest version whose DHALTER is not after the database date; future
			// versions are ignored.
			final Collection<?> tpvs = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", where.toString(), new Object[] { codTipVenda }));

			// An unknown or not-yet-valid negotiation type stops billing with CORE_E04654.
			if ( tpvs.isEmpty() ) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR, 
						"CORE_E04654", 
						new Exception("Tipo de negociação não encontrada: " + codTipVenda));
			}
			tpvVO = (DynamicVO) tpvs.iterator().next();
			this.tpvsPorCodTipVenda.put(codTipVenda, tpvVO);
		}
		return tpvVO.asTimestamp("DHALTER");

	}

	private int getDecVlrUnit(DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// When the item uses an alternate volume the unit value uses the parameter's decimals,
		// else the product's DECVLR; the item's CODVOL must not be null.
		if ( !itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL")) ) {
			return this.paramDecVlrVolAlt;
		} else {
			return prodVO.asInt("DECVLR");
		}
	}

}
