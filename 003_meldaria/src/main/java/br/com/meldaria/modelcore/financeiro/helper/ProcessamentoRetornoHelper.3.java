package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProcessamentoRetornoHelper {
	private boolean usarBancoJuntoComNossoNumero;
	private boolean isFebraban;
	private BigDecimal codUsuarioLogado;
	private EntityFacade dwfEntityFacade;
	private NativeSql queQtdAgrupamento;

	private int quantidadeTitulos;

	private Map<String, String> mapDeCampos;
	/** Valores de baixa dos títulos de fatura de cartão, indexados pelo NUFIN */
	private Map<BigDecimal, Map<String, BigDecimal>> mapDeCamposCartao;
	/** NUFINs dos títulos de cartão incluídos durante o processamento */
	private Set<BigDecimal> ignorarNossoNum;
	/**
	 * Deferred actions keyed by the value returned in the NUFIN list; each one returns the NUFIN
	 * it creates.
	 */
	private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;

	/**
	 * Work postponed until the occurrence is processed; returns the NUFIN created.
	 */
	private interface OcorrenciaRunnable {
		BigDecimal exec() throws Exception;
	}

	/**
	 * Localiza os números únicos dos financeiros referentes à ocorrência
	 * @param ocorrencia       ocorrência em processamento
	 * @return                 lista de NUFINs encontrados, ou -1 quando nenhum foi encontrado
	 */
	private Collection<BigDecimal> getListatNuFin(Ocorrencia ocorrencia) throws Exception {
		boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");
		Collection<BigDecimal> listaNuFins = new ArrayList<>();
		/** Verificar se o registro é processado via o comando SQL da configuração */
		if (StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
			// -1 means "not found"; every path that gives up leaves -1 in the list.
			BigDecimal nuFin = BigDecimalUtil.valueOf(-1L);
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) != null) {
				try {
					nuFin = BigDecimalUtil.valueOf(mapDeCampos.get("NUFIN"));
				} catch (NumberFormatException e) {
					/** Se for inserção, não temos que gravar erro para a ocorrência */
					if (!ocorrencia.isInserir()) gravaErroConversao("Número Único do Financeiro", "NuFin", ocorrencia);
				}
			}
			// Search by nosso número only when NUFIN is absent or not numeric.
			if (nuFin.intValue() == -1) {
				DynamicVO financeiroVO;
				BigDecimal codBco = BigDecimal.ZERO;
				if (usarBancoJuntoComNossoNumero) {
					codBco = StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null ? BigDecimal.ZERO : BigDecimalUtil
							.valueOf(mapDeCampos.get("BANCO"));
				}
				// codBco is bound twice. Zero turns off the bank filter, so any bank matches when
				// usarBancoJuntoComNossoNumero is off or BANCO is empty.
				final FinderWrapper finder = new FinderWrapper("Financeiro",
						"this.NOSSONUM = ? AND (? = 0 OR this.CODBCO = ?)", new Object[]{mapDeCampos.get("NOSSONUMERO"), codBco, codBco});
				// RECDESP DESC puts receitas (1) before 0 and -1, so the first row is a receita
				// whenever any match. A first row with RECDESP 0 means none of the matches is a
				// receita.
				finder.setOrderBy("this.RECDESP DESC, this.VLRBAIXA");
				final Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (!financeiros.isEmpty()) {
					final Iterator<?> iteFinanceiro = financeiros.iterator();
					financeiroVO = (DynamicVO) iteFinanceiro.next();
					nuFin = financeiroVO.asBigDecimal("NUFIN");
					// For a "PG" nosso número the grouping query decides. nuFin stays -1 unless it
					// returns a row. The checks only log, and the row's NUFIN is taken even when
					// one of them fires.
					if (StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).startsWith("PG")) {
						nuFin = BigDecimalUtil.valueOf(-1L);
						queQtdAgrupamento.setNamedParameter("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
						ResultSet rs = queQtdAgrupamento.executeQuery();
						if (rs.next()) {
							if (rs.getInt("QTDPARC") > 1) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String
										.format("Encontramos mais de um parceiro para o Nosso Número \"%s\" no BD.", mapDeCampos
												.get("NOSSONUMERO"))).save();
							} else if (rs.getInt("QTDVENC") > 1) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String
										.format("Encontramos mais de um vencimento para o Nosso Número \"%s\" no BD.", mapDeCampos
												.get("NOSSONUMERO"))).save();
							} else if (rs.getInt("QTDRECDESP") > 1) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String
										.format("Encontramos Receitas e Despesas misturadas para o Nosso Número \"%s\" no BD.", mapDeCampos
												.get("NOSSONUMERO"))).save();
							} else if (rs.getDouble("VLRESPERADO") != Double.valueOf(mapDeCampos.get("VALORBAIXA"))) {
								new LogEntry(1).oco(ocorrencia).getCamposMap().msg(String.format(
										"Somatória do (Valor Desdob. - Taxa Adm.) diferente do valor da baixa para o Nosso Número \"%s\" no BD.",
										mapDeCampos.get("NOSSONUMERO"))).save();
							}
							quantidadeTitulos = rs.getInt("QTDTIT");
							nuFin = rs.getBigDecimal("NUFIN");
							rs.close();
						}
					} else if (financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 0) {
						if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
							// -2 is the key of the deferred card-title inclusion. It is also what
							// gets returned here, so a later put under -2 replaces an earlier one.
							nuFin = BigDecimal.valueOf(-2);
							final DynamicVO fnlFinVO = financeiroVO;
							execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
								@Override
								public BigDecimal exec() throws Exception {
									// VALORBAIXA arrives in cents, for example "12345" becomes
									// 123.45.
									return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
											.movePointLeft(2));
								}
							});
						} else {
							if (!ocorrencia.isInserir())
								new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
										.format("Nosso Número \"%s\" renegociado.", mapDeCampos.get("NOSSONUMERO"))).save();
						}
					} else if (financeiroVO.asTimestamp("DHBAIXA") != null) {
						if (financeiroVO.asDouble("VLRFATCARTAO") > 0) {
							nuFin = BigDecimal.valueOf(-2);
							final DynamicVO fnlFinVO = financeiroVO;
							execOnProcessaOcorrencia.put(nuFin, new OcorrenciaRunnable() {
								@Override
								public BigDecimal exec() throws Exception {
									return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA"))
											.movePointLeft(2));
								}
							});
						} else {
							if (!ocorrencia.isInserir())
								new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
										.format("Nosso Número \"%s\" já baixado.", mapDeCampos.get("NOSSONUMERO"))).save();
						}
					} else {
						// With more rows, the first later receita is compared with the first one.
						// The first is kept when no other receita exists, when the other is
						// already settled, or when it has the same NUFIN.
						if (iteFinanceiro.hasNext()) {
							final DynamicVO primeiroVO = financeiroVO;
							financeiroVO = null;
							while (iteFinanceiro.hasNext()) {
								financeiroVO = (DynamicVO) iteFinanceiro.next();
								if (financeiroVO.asInt("RECDESP") != 0) {
									break;
								}
								financeiroVO = null;
							}
							if ((financeiroVO == null) || (financeiroVO.asTimestamp("DHBAIXA") != null)
									|| (nuFin.intValue() == financeiroVO.asInt("NUFIN"))) {
								financeiroVO = primeiroVO;
							} else {
								if (isFebraban) {
									if (!ocorrencia.isInserir())
										new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
												.format("Encontramos mais de um Financeiro para o Nosso Número \"%s\" no BD.", mapDeCampos
														.get("NOSSONUMERO"))).save();
									nuFin = BigDecimalUtil.valueOf(-1L);
								} else {
									// VALORTITULO is in cents, for example "9990" is 99.90. The
									// loop does not break, so the last receita with that VLRDESDOB
									// wins.
									final double vlrDesdob = BigDecimalUtil.valueOf(mapDeCampos.get("VALORTITULO")).doubleValue() / 100;
									nuFin = BigDecimalUtil.valueOf(-1L);
									final Iterator<?> ite2 = financeiros.iterator();
									while (ite2.hasNext()) {
										financeiroVO = (DynamicVO) ite2.next();
										if (financeiroVO.asInt("RECDESP") != 0) {
											if (financeiroVO.asDouble("VLRDESDOB") == vlrDesdob) {
												nuFin = financeiroVO.asBigDecimal("NUFIN");
											}
										}
									}
									if ((nuFin.intValue() == -1) && !ocorrencia.isInserir())
										new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
												.format("Encontramos mais de um titulo com o Nosso Número \"%s\" no BD. Nenhum deles possui o valor de desd. = %f", financeiroVO
														.asString("NOSSONUM"), vlrDesdob)).save();
								}
							}
						}
						// Overpayment of a receita that carries a card invoice: the excess becomes
						// a new title. Example: VALORBAIXA "15000" is 150.00; with VLRTOTALCALC
						// 120.00 the new title gets 30.00. The -2 key goes into the list before
						// the found NUFIN, which is appended after the branch.
						if ((nuFin.intValue() > 0) && (financeiroVO.asDouble("VLRFATCARTAO") > 0)
								&& (financeiroVO.asInt("RECDESP") == 1)) {
							if (BigDecimalUtil.valueOf(mapDeCampos.get("VALORBAIXA")).movePointLeft(2).compareTo(
									financeiroVO.asBigDecimal("VLRTOTALCALC")) > 0) {
								final BigDecimal novoNuFin = BigDecimal.valueOf(-2);
								final DynamicVO fnlFinVO = financeiroVO;
								execOnProcessaOcorrencia.put(novoNuFin, new OcorrenciaRunnable() {
									@Override
									public BigDecimal exec() throws Exception {
										return incluirTituloCartao(fnlFinVO, BigDecimalUtil.valueOf(mapDeCampos
												.get("VALORBAIXA")).movePointLeft(2).subtract(fnlFinVO.asBigDecimal("VLRTOTALCALC")));
									}
								});
								listaNuFins.add(novoNuFin);
								// The original title is settled at its own VLRDESDOB, not at the
								// paid amount, because the excess goes to the new title.
								registraValoresFatCartao(financeiroVO.asBigDecimal("NUFIN"), financeiroVO.asBigDecimal("VLRDESDOB"));
							}
						}
					}
				} else {
					if (!ocorrencia.isInserir())
						new LogEntry(2).oco(ocorrencia).getCamposMap().msg(String
								.format("Não encontramos o Nosso Número \"%s\" no BD.", mapDeCampos.get("NOSSONUMERO"))).save();
				}
			} else {
				// NUFIN came straight from the file. Its grouped titles are listed first, and
				// nuFin itself is still appended below.
				if (agrupTitReceita) {
					DynamicVO tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiro", new Object[]{nuFin});
					if (tituloVO.asInt("RECDESP") == 1) {
						JdbcWrapper jdbc = null;
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							NativeSql queTitulosAgrupados = new NativeSql(jdbc, getClass(),
									"ProcessamentoRetornoHelper_queTitAgrupProcessaRetorno.sql");
							queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));
							ResultSet rsTitulosAgrupados = queTitulosAgrupados.executeQuery();
							while (rsTitulosAgrupados.next()) {
								listaNuFins.add(rsTitulosAgrupados.getBigDecimal(1));
							}
							if (!listaNuFins.isEmpty()) {
								ocorrencia.setPossuiTitAgrupados(true);
							}
							// Set even when the grouping query returns no rows.
							ocorrencia.setUltNuFinAgrup(nuFin);
							NativeSql.releaseResources(queTitulosAgrupados);
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
					}
				}
			}
			// Always appended, including -1 and -2.
			listaNuFins.add(nuFin);
		} else {
			/** Executar a SQL da configuração */
			final JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			try {
				final NativeSql sqlNuFin = new NativeSql(jdbc);
				sqlNuFin.appendSql(ocorrencia.getSqlNuFin());
				// Every field of the line is bound as a named parameter, so the configured SQL may
				// use any of them by name.
				final Iterator<Map.Entry<String, String>> ite = mapDeCampos.entrySet().iterator();
				while (ite.hasNext()) {
					final Map.Entry<String, String> entry = ite.next();
					sqlNuFin.setNamedParameter(entry.getKey(), entry.getValue());
				}
				final ResultSet rs = sqlNuFin.executeQuery();
				boolean temNuFin = false;
				BigDecimal nuFin = null;
				while (rs.next()) {
					temNuFin = true;
					// nuFin ends as the last row, which is what setUltNuFinAgrup receives.
					nuFin = rs.getBigDecimal(1);
					listaNuFins.add(nuFin);
				}
				rs.close();
				if (agrupTitReceita) {
					// Here grouping needs more than one row; the direct-NUFIN path flags it on any
					// row.
					if (listaNuFins.size() > 1) {
						ocorrencia.setPossuiTitAgrupados(true);
						ocorrencia.setUltNuFinAgrup(nuFin);
					}
				}
				if (!temNuFin) {
					listaNuFins.add(BigDecimalUtil.valueOf(-1L));
					new LogEntry(3).oco(ocorrencia).getCamposMap().msg(String
							.format("Não encontramos o financeiro para a linha %d.", ocorrencia.getNroLinha())).save();
				}
				return listaNuFins;
			} catch (Exception e) {
				listaNuFins.clear();
				listaNuFins.add(BigDecimalUtil.valueOf(-1L));
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return listaNuFins;
	}

	/**
	 * Registra os valores
	 * @param nuFin Nro Único
	 * @param vlrBaixa Valor da Baixa
	 */
	private void registraValoresFatCartao(BigDecimal nuFin, BigDecimal vlrBaixa) {
		// Juros, descontos and multa are zeroed. A second call for the same NUFIN replaces the
		// earlier values.
		Map<String, BigDecimal> mTit = new HashMap<>();
		mTit.put("VALORBAIXA", vlrBaixa);
		mTit.put("VALORJUROS", BigDecimal.ZERO);
		mTit.put("VALORDESCONTOS", BigDecimal.ZERO);
		mTit.put("VALORMULTA", BigDecimal.ZERO);
		mapDeCamposCartao.put(nuFin, mTit);
	}

	/**
	 * Inclui os Novos Titulos referente a Origem de Cartão
	 * @param finVO Value Object
	 */
	private BigDecimal incluirTituloCartao(DynamicVO finVO, BigDecimal vlrDesdob) throws Exception {
		DynamicVO novoTituloReceita;
		novoTituloReceita = finVO.buildClone();
		// Key and NUFIN are cleared so createEntity inserts a new row instead of reusing finVO's.
		novoTituloReceita.setPrimaryKey(null);
		novoTituloReceita.setProperty("NUFIN", null);
		// The branch order matches the three callers. A title with RECDESP 0 takes the first text
		// even when settled, and then the baixa fields are cleared only on the despesa.
		if (finVO.asInt("RECDESP") == 0) {
			novoTituloReceita.setProperty("HISTORICO", new StringBuilder("Pgto Fat. cartão após data de corte NUFIN=").append(
					finVO.asBigDecimal("NUFIN")).toString());
		} else if (finVO.asTimestamp("DHBAIXA") != null) {
			novoTituloReceita.setProperty("HISTORICO", new StringBuilder("Pgto com Fat. cartão já paga NUFIN=").append(
					finVO.asBigDecimal("NUFIN")).toString());
			novoTituloReceita.setProperty("VLRVARCAMBIAL", null);
			novoTituloReceita.setProperty("VLRMOEDABAIXA", null);
			novoTituloReceita.setProperty("VLRCHEQUE", null);
			novoTituloReceita.setProperty("EmpresaBaixa", null);
			novoTituloReceita.setProperty("VLRMULTALIB", null);
			novoTituloReceita.setProperty("CODEMPBAIXA", null);
			novoTituloReceita.setProperty("CTABCOBAIXA", null);
			novoTituloReceita.setProperty("VLRMULTANEGOC", null);
			novoTituloReceita.setProperty("VLRJUROLIB", null);
			novoTituloReceita.setProperty("VLRJURONEGOC", null);
			novoTituloReceita.setProperty("DHBAIXA", null);
			novoTituloReceita.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		} else {
			novoTituloReceita.setProperty("HISTORICO", new StringBuilder("Pgto Fat. cartão a maior NUFIN=").append(
					finVO.asBigDecimal("NUFIN")).toString());
		}
		novoTituloReceita.clearReferences();
		novoTituloReceita.setProperty("RECDESP", BigDecimal.ONE);
		novoTituloReceita.setProperty("NURENEG", null);
		novoTituloReceita.setProperty("CODUSU", codUsuarioLogado);
		novoTituloReceita.setProperty("VLRFATCARTAO", null);
		// With no nosso número, the new titles are never found by later nosso-número lookups.
		novoTituloReceita.setProperty("NOSSONUM", null);
		novoTituloReceita.setProperty("VLRJURO", BigDecimal.ZERO);
		novoTituloReceita.setProperty("VLRMULTA", BigDecimal.ZERO);
		novoTituloReceita.setProperty("VLRDESC", BigDecimal.ZERO);
		novoTituloReceita.setProperty("DESPCART", BigDecimal.ZERO);
		novoTituloReceita.setProperty("VLRDESDOB", vlrDesdob);
		PersistentLocalEntity persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloReceita);
		// The generated NUFIN is read back from the persisted entity.
		novoTituloReceita = (DynamicVO) persistentTituloCartao.getValueObject();
		registraValoresFatCartao(novoTituloReceita.asBigDecimal("NUFIN"), novoTituloReceita.asBigDecimal("VLRDESDOB"));
		ignorarNossoNum.add(novoTituloReceita.asBigDecimal("NUFIN"));
		DynamicVO novoTituloDespesa;
		novoTituloDespesa = finVO.buildClone();
		novoTituloDespesa.setPrimaryKey(null);
		novoTituloDespesa.setProperty("NUFIN", null);
		// Baixa data is cleared so the copy starts open.
		if (finVO.asTimestamp("DHBAIXA") != null) {
			novoTituloDespesa.setProperty("VLRVARCAMBIAL", null);
			novoTituloDespesa.setProperty("VLRMOEDABAIXA", null);
			novoTituloDespesa.setProperty("VLRCHEQUE", null);
			novoTituloDespesa.setProperty("EmpresaBaixa", null);
			novoTituloDespesa.setProperty("VLRMULTALIB", null);
			novoTituloDespesa.setProperty("CODEMPBAIXA", null);
			novoTituloDespesa.setProperty("CTABCOBAIXA", null);
			novoTituloDespesa.setProperty("VLRMULTANEGOC", null);
			novoTituloDespesa.setProperty("VLRJUROLIB", null);
			novoTituloDespesa.setProperty("VLRJURONEGOC", null);
			novoTituloDespesa.setProperty("DHBAIXA", null);
			novoTituloDespesa.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
		}
		novoTituloDespesa.clearReferences();
		novoTituloDespesa.setProperty("RECDESP", BigDecimal.ONE.negate());
		novoTituloDespesa.setProperty("HISTORICO", new StringBuilder("Crédito a compensar Fat. cartão NUFIN=").append(
				finVO.asBigDecimal("NUFIN")).toString());
		novoTituloDespesa.setProperty("NURENEG", null);
		novoTituloDespesa.setProperty("CODUSU", codUsuarioLogado);
		novoTituloDespesa.setProperty("VLRFATCARTAO", finVO.asBigDecimal("VLRFATCARTAO"));
		novoTituloDespesa.setProperty("NOSSONUM", null);
		novoTituloDespesa.setProperty("VLRJURO", BigDecimal.ZERO);
		novoTituloDespesa.setProperty("VLRMULTA", BigDecimal.ZERO);
		novoTituloDespesa.setProperty("VLRDESC", BigDecimal.ZERO);
		novoTituloDespesa.setProperty("DESPCART", BigDecimal.ZERO);
		novoTituloDespesa.setProperty("VLRDESDOB", vlrDesdob);
		persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloDespesa);
		return novoTituloReceita.asBigDecimal("NUFIN");
	}
}
