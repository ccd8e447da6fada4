package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {

	private static final String[] CAMPOS_TOTAL_ITEM = new String[] { "VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS",
			"VLRICMS", "BASESUBSTIT", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO",
			"BASEISS", "VLRISS" };

	private BigDecimal codTpv;

	private Collection<ImpressaoSolicitada> impressoesSolicitadas;

	private Collection<String> mensagens;

	private Collection<BigDecimal> notasFaturadas;

	private Collection<BigDecimal> notasImpressaoOpcional;

	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;

	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private JdbcWrapper jdbcWrapper;

	private boolean paramAprovarCupomFat;

	private boolean paramImpCupomConf;

	private boolean paramCopiaRatCen;

	private boolean paramDescIndenizacao;

	private boolean paramSTEmbut;

	private boolean paramUsaLibLim;

	private boolean paramValidarCortadas;

	private boolean temItensAProcessar;

	private int paramTopBrinde;

	private int paramTopFaturaTabaco;

	private int paramTopFechaLote;

	private Map<String, ResumoItemFaturado> resumoOrigemRemessa;

	private BigDecimal processaFaturamento(final Collection<BigDecimal> notasSelecao, String usoProd)
			throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		resumoOrigemRemessa.clear();

		// Each pass of the loop below re-runs queSomaIte and turns the rows it returns into one
		// new destination note. The loop ends on the first pass that finds no rows, unless the
		// stock-validation round at the end of the loop starts another pass.
		validaDAV(cabOrigemVO.asBigDecimal("NUNOTA"));
		final NativeSql queSomaIte = this.abreIte(notasSelecao, usoProd);
		NativeSql queSomaIteGrupo = this.abreIteAgrupada(notasSelecao, usoProd);

		temItensAProcessar = true;
		while (temItensAProcessar) {
			temItensAProcessar = true;
			final ResultSet rset = queSomaIte.executeQuery();
			if (!rset.next()) {
				temItensAProcessar = false;
				// This throws on any pass that finds no rows while all of these hold, even after
				// earlier passes have already created notes.
				if (!temItensAProcessar && (paramTopBrinde == 0) && (paramTopFaturaTabaco == 0)
						&& (this.getTopConsignacao() == 0)
						&& (cabOrigemVO.asInt("TipoOperacao.CODTIPOPERSEPARACAO") == 0)
						&& cfg.isFaturarMarcadoSolCompra()
						&& !cfg.isValidarAntesSegundaFase()) {
					throw new BusinessException("Não existem produtos/quantidades disponíveis para essa operação.");
				}
			} else {
				DynamicVO cabVO = null;
				PersistentLocalEntity cabEntity = null;

				if ("T".equals(this.topFaturaVO.asString("TIPMOV"))) {
					cfg.setTipMovDest("T");
				}
				
				if ("C".equals(this.topFaturaVO.asString("TIPMOV"))) {
					cfg.setTipMovDest("C");
				}
												
				cabEntity = this.incluiCab();
				cabVO = (DynamicVO) cabEntity.getValueObject();

				if (cfg.isValidarEstoqueAntes()) {
					// Advance stock validation stays on only for sale notes ("V") of companies
					// numbered up to 500. In any other case it is off for the rest of this run.
					if ((cabVO.asInt("CODEMP") > 500) || !"V".equals(cabVO.asString("TIPMOV"))) {
						cfg.setValidarEstoqueAntes(false);
					}
				}

				if (cfg.isValidarAntesSegundaFase()) {
					this.ajustarSegundaFase(cabVO);
				}
				if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
					BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
					BigDecimal nuNotaDest = cabVO.asBigDecimal("NUNOTA");
					// This is a substring test, so it is true for "P", "O" or "J", and also for
					// any other substring of "P-O-J".
					if ("P-O-J".indexOf(cfg.getTipMov()) > -1) {
						this.duplicarColetaEntrega(nuNotaOrig, nuNotaDest);
					}
				}

				result = this.inclui(cabVO, rset, queSomaIteGrupo, false, false, notasSelecao);

				// A non-zero result is the NUNOTA of the note that inclui created. Zero means this
				// pass produced no note.
				if (result.intValue() != 0) {
					ImpostosHelpper impostosHelpper = new ImpostosHelpper();
					impostosHelpper.carregarNota(cabVO);
					impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
				}

				if (cfg.isValidarEstoqueAntes() && (BigDecimalUtil.getValueOrZero(result).intValue() == 0)) {
					final NativeSql queContBoleto = new NativeSql(this.jdbcWrapper);
					queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
					queContBoleto.setNamedParameter("CODTIPVENDA", this.codTpv);
					final ResultSet queContBoletoRset = queContBoleto.executeQuery();
					if (queContBoletoRset.getInt(1) == 0) {
						cfg.setValidarAntesSegundaFase(true);
					}
				}

				if (BigDecimalUtil.getValueOrZero(result).intValue() != 0) {

					// The header is read again because inclui has changed the stored note since
					// cabVO was built.
					cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { result });

					if (cabVO.asBoolean("TipoOperacao.COPIADTPREVORIG")) {
						this.incluiPrevisaoEntrega(cabVO);
					}

					boolean ehRateioCopiado = false;

					boolean forcarCopiaLiberacoesCab = JapeSession.getPropertyAsBoolean(
							"forcar.copia.de.liberacoes.de.limite.tgfcab", false);

					if (cfg.isUmaNotaPorPedido() && cfg.isUmaNota()) {
						BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
						BigDecimal nuNotaDest = result;

						this.duplicarLancComissao(nuNotaOrig, nuNotaDest);

						this.duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));

						if (paramCopiaRatCen) {
							ComercialUtils.duplicarRateio(nuNotaOrig, nuNotaDest, this.dwfEntityFacade);
							ehRateioCopiado = true;
						}

					} else if (forcarCopiaLiberacoesCab && cfg.isUmaNota() && this.paramUsaLibLim) {

						BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
						BigDecimal nuNotaDest = result;

						this.duplicaLib(nuNotaOrig, nuNotaDest, cabVO.asDymamicVO("TipoOperacao"));
					}

					// When the TOP has NAOINCCONF = "S", the note is confirmed only if pending
					// notes may be included. Otherwise confirmarNota alone decides.
					if (cfg.isConfirmarNota() && ("S".equals(this.topFaturaVO.asString("NAOINCCONF"))
							? cfg.isIncluirNotaPendente() : true)) {

						if (paramSTEmbut && "P".equals(cfg.getTipMov())) {
							ImpostosHelpper impostosHelpper = new ImpostosHelpper();
							impostosHelpper.recalculaPrecosSubst(result);
						}

						if (!"S".equals(this.topFaturaVO.asString("BASENUMERACAO")) && podeConfirmar()) {
							boolean confirmarMesmoComAvisos = !this.paramValidarCortadas;
							BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class,
									"regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

							// The previous value, which may be null, is put back in finally. This
							// keeps the bypass of authority-level approval limited to this one
							// confirmation within the session.
							Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
							try {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
								}

								ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento,
										confirmarMesmoComAvisos);
							} finally {
								if (confirmarMesmoComAvisos) {
									JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
								}
							}

							// The note is reloaded because confirmation changes it. cabEntity is
							// also the entity written back at the end of the pass.
							cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
									new Object[] { cabVO.asBigDecimal("NUNOTA") });
							cabVO = (DynamicVO) cabEntity.getValueObject();

							if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty())
							{
								mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
								mensagens.addAll(barramento.getMensagens());
							}

							// If the attribute is missing, printing counts as not optional.
							boolean ehImpressaoOpcional = barramento
									.getAttribute(
											"br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null
									&& ((Boolean) barramento.getAttribute(
											"br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional"))
											.booleanValue();

							if (ehImpressaoOpcional) {
								this.notasImpressaoOpcional.add(cabVO.asBigDecimal("NUNOTA"));
							}

							this.impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
						}
					}

					// Rateio is built here only when it was not already copied from the origin
					// note.
					if (!ehRateioCopiado) {

						CentralCabecalhoNota ccn = new CentralCabecalhoNota();
						ccn.inicializaNota(cabVO);
						if ("S".equals(topFaturaVO.asString("RATAUTPROD"))
								&& possuiRateioNaOrigem(cabVO.asBigDecimal("NUNOTA"))) {
							ccn.criarRateioParaNota(false);
						} else {

							if (!ccn.processaRateio()) {
								ccn.criarRateioParaNota();
							}
						}
					}

					cabEntity.setValueObject((EntityVO) cabVO);
					this.notasFaturadas.add(cabVO.asBigDecimal("NUNOTA"));
				}
			}

			// Once items run out with advance stock validation on, that validation is switched off
			// for good. One more pass runs only when queContBoleto counts zero, and that pass runs
			// with second-phase validation on. Otherwise the loop stops.
			if (cfg.isValidarEstoqueAntes() && !temItensAProcessar) {
				temItensAProcessar = true;
				cfg.setValidarEstoqueAntes(false);
				final NativeSql queContBoleto = new NativeSql(this.jdbcWrapper);
				queContBoleto.loadSql(CentralFaturamento.class, "queContBoleto.sql");
				queContBoleto.setNamedParameter("CODTIPVENDA", this.codTpv);
				final ResultSet queContBoletoRset = queContBoleto.executeQuery();
				if (queContBoletoRset.getInt(1) == 0) {
					cfg.setValidarAntesSegundaFase(true);
				} else {
					temItensAProcessar = false;
				}
			}

		} // fim while

		// result holds only the value from the last inclui call, so only that note is approved and
		// confirmed here. Any exception in this block is discarded and the method still returns
		// result.
		if (this.paramAprovarCupomFat && ("S".equals(this.topFaturaVO.asString("CUPOMFISCAL")) || ComercialUtils.ehCFSAT(topFaturaVO))) {
			try {
				final PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						new Object[] { result });
				final DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

				if (!cabVO.asBoolean("APROVADO")) {
					cabVO.setProperty("APROVADO", "S");
					cabEntity.setValueObject((EntityVO) cabVO);
				}

				if (this.paramImpCupomConf && podeConfirmar()) {
					boolean confirmarMesmoComAvisos = !this.paramValidarCortadas;
					BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class,
							"regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
					ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento,
							confirmarMesmoComAvisos);

					if (!barramento.getLiberacoesSolicitadas().isEmpty() || !barramento.getMensagens().isEmpty()) {
						mensagens.add("Nro Único: " + cabVO.asBigDecimal("NUNOTA") + ". ");
						mensagens.addAll(barramento.getMensagens());
					}

				}

			} catch (final Exception e) {
			}
		}
		// Items of the origin that are still pending are marked as not pending, unless the
		// configuration keeps them pending.
		if ((!cfg.isDeixarItemPendente()) && "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
			final Collection<?> itensPendentes = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.NUNOTA = ? and this.PENDENTE = 'S'", new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));
			final Iterator<?> ite = itensPendentes.iterator();

			while (ite.hasNext()) {
				final PersistentLocalEntity iteEntity = (PersistentLocalEntity) ite.next();
				final DynamicVO iteVO = (DynamicVO) iteEntity.getValueObject();
				iteVO.setProperty("PENDENTE", "N");

				iteEntity.setValueObject((EntityVO) iteVO);
			}
		}

		return result;
	}

	/**
	 * Confirmation is blocked only when the TOP's conference happens at moment "C". A TOP with no
	 * conference configuration may confirm.
	 */
	private boolean podeConfirmar() {
		boolean result = true;
		DynamicVO configConferenciaVO = this.topFaturaVO.asDymamicVO("ConfiguracaoConferencia");

		if ((configConferenciaVO != null) && "C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))) {
			result = false;
		}

		return result;
	}

	private void validaDAV(BigDecimal nuNota) throws Exception {
		NativeSql queValidaDAV = new NativeSql(this.jdbcWrapper);
		queValidaDAV.appendSql("SELECT TPO.BASENUMERACAO ");
		queValidaDAV.appendSql("FROM TGFCAB CAB ");
		queValidaDAV.appendSql(" , TGFTOP TPO ");
		queValidaDAV.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
		queValidaDAV.appendSql("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
		// Joining on DHALTER = DHTIPOPER picks the TOP version in force when the note was
		// recorded.
		queValidaDAV.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");
		queValidaDAV.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queValidaDAV.executeQuery();
		// When no row matches, the empty string fails the "A" test. A fiscal coupon TOP then
		// rejects the note.
		String baseNumeracao = rset.next() ? rset.getString("BASENUMERACAO") : "";
		rset.close();

		if (!"A".equals(baseNumeracao) && "S".equals(this.topFaturaVO.asString("CUPOMFISCAL")))
			throw new Exception("Só é permitido faturar para cupom fiscal pedido 'DAV'.");
	}

	public BigDecimal gerarNotaComplementoCupomFiscal(Collection<BigDecimal> notasSelecao, String nuCupons,
			JdbcWrapper jdbc) throws Exception {
		this.jdbcWrapper = jdbc;
		BigDecimal nuNota = null;
		// Only the first selected note becomes the header origin. An empty selection fails here,
		// because next() has no element to return.
		this.abreCabecalhoNotaOrigem(notasSelecao.iterator().next(), true, true);

		topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO.asBigDecimal("CODEMP"));
		cfg.setSerie(ComercialUtils.getSerieImpFiscal(cabOrigemVO.asBigDecimal("CODEMP")));
		cfg.setTipMov(cabOrigemVO.asString("TIPMOV"));
		cfg.setDtEntSai(TimeUtils.getNow());
		cfg.setAjustarDescontoNegativo(true);

		NativeSql queSomaIte = new NativeSql(this.jdbcWrapper);
		queSomaIte.appendSql(" SELECT * FROM TGFITE WHERE (SEQUENCIA > 0) AND ").appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));

		// For the lot-closing TOP, items with USOPROD 'M' are left out of the complement.
		if (cabOrigemVO.asInt("CODTIPOPER") == this.paramTopFechaLote) {
			queSomaIte.appendSql(" AND (USOPROD <> 'M') ");
		}

		ResultSet rset = queSomaIte.executeQuery();

		if (!rset.next()) {
			throw new Exception("Não encontramos produtos. Cancelando a operação.");
		}

		DynamicVO cabVO = (DynamicVO) this.incluiCab(true).getValueObject();

		// When several notes are merged, the header discounts are the sums over all of them. A
		// null sum is stored as zero.
		if (notasSelecao.size() > 1) {
			NativeSql queSumDescCab = new NativeSql(this.jdbcWrapper);
			queSumDescCab.appendSql(" SELECT SUM(CAB.VLRDESCTOTITEM) AS VLRDESCTOTITEM ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCTOT) AS VLRDESCTOT ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCSERV) AS VLRDESCSERV ");
			queSumDescCab.appendSql(" FROM TGFCAB CAB ");
			queSumDescCab.appendSql(" WHERE CAB.NUNOTA <> 0 ");
			queSumDescCab.appendSql(" AND ").appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao));

			ResultSet rsetQueSumDescCab = queSumDescCab.executeQuery();

			if (rsetQueSumDescCab.next()) {
				cabVO.setProperty("VLRDESCTOTITEM", BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOTITEM")));
				cabVO.setProperty("VLRDESCTOT", BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOT")));
				cabVO.setProperty("VLRDESCSERV", BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCSERV")));
			}
		}

		cabVO.setProperty("NUMCOTACAO", null);
		cabVO.setProperty("CODFUNC", null);
		// The NFC-e reference takes precedence. A blank nuCupons leaves OBSERVACAO unchanged.
		if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabOrigemVO)) {
			cabVO.setProperty("OBSERVACAO", "Baseado em NFC-e: " + cabOrigemVO.asBigDecimal("NUNOTA"));
		} else if (StringUtils.getEmptyAsNull(nuCupons) != null) {
			cabVO.setProperty("OBSERVACAO", "CUPOM FISCAL: " + nuCupons);
		}

		nuNota = this.inclui(cabVO, rset, null, true, true, notasSelecao);

		if (nuNota.intValue() != 0) {
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.carregarNota(cabVO);
			impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
		}

		BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
		this.duplicarLancComissao(nuNotaOrig, nuNota);
		this.duplicarColetaEntrega(nuNotaOrig, nuNota);

		cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		this.duplicaLib(nuNotaOrig, nuNota, cabVO.asDymamicVO("TipoOperacao"));
		if (this.paramCopiaRatCen) {
			ComercialUtils.duplicarRateio(nuNotaOrig, nuNota, this.dwfEntityFacade);
		}
		return nuNota;
	}

	/**
	 * Scales the item totals listed in CAMPOS_TOTAL_ITEM from the original quantity to the
	 * delivered one, rounded to 2 decimals. Example: VLRIPI 30.00 with qtdOri 3 and qtdEnt 1
	 * becomes 10.00.
	 */
	private void proporcional(final DynamicVO itemVO, final BigDecimal qtdOri, final BigDecimal qtdEnt) {

		// A zero or null quantity on either side leaves the item unchanged. This also avoids
		// dividing by zero.
		if ((BigDecimalUtil.getValueOrZero(qtdOri).doubleValue()
				* BigDecimalUtil.getValueOrZero(qtdEnt).doubleValue()) == 0) {
			return;
		}

		for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
			final double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
			// With paramDescIndenizacao on, only positive values are scaled. Zero and negative
			// values are kept as they are.
			if ((valor > 0) || !this.paramDescIndenizacao) {
				itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
						BigDecimalUtil.getRounded(((valor / qtdOri.doubleValue()) * qtdEnt.doubleValue()), 2));
			}
		}
	}

}
