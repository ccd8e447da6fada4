package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class CentralCabecalhoNota {

	public static class SomaDescontoInfo {
		public BigDecimal desc = BigDecimal.ZERO;
		public BigDecimal descDif = BigDecimal.ZERO;
		public BigDecimal descDistribuido = BigDecimal.ZERO;
		public BigDecimal descMax = BigDecimal.ZERO;
		public BigDecimal descTotalItens = BigDecimal.ZERO;
	}

	private Collection liberacoesSolicitadas;

	private Collection mensagens;

	private DynamicVO cabVO;
	private DynamicVO topVO;
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean paramDistribuiDescontoConfNota;
	private int paramNatDespISSRetido;
	private int paramNatRecISSRetido;
	private int paramNatDevolucao;
	private boolean paramRateioPorVeiculo;

	public boolean processaRateio() throws Exception {
		// A type that turns automatic product/group apportionment off ends here without touching
		// existing apportionment rows.
		if ("N".equals(topVO.asString("RATAUTPROD"))) {
			return false;
		}

		int codNatISSRET = 0;
		// ISS nature applies only when ISS is retained and has a value. The types O, C and E take
		// the expense nature, the rest take the revenue nature. A null TIPMOV makes indexOf throw
		// NullPointerException.
		if ("S".equals(cabVO.asString("ISSRETIDO")) && cabVO.asDouble("VLRISS") != 0) {
			if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) != -1) {
				codNatISSRET = paramNatDespISSRetido;
			} else {
				codNatISSRET = paramNatRecISSRetido;
			}
		} else {
			codNatISSRET = 0;
		}

		double totalServBruto = 0;
		double totalProdBruto = 0;
		boolean temRateio = false;
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);

			sql.loadSql(getClass(), "queRatProdGrupo.sql");
			sql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rset = sql.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rset);
			RowSet.RowSetNavigator queRatProdGrupoNavigator = rowSet.navigator();

			while (queRatProdGrupoNavigator.hasNext()) {
				RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.next();
				if (!temRateio) {
					// Apportionment is needed once any row carries a nonzero nature, cost center
					// or project that differs from the header.
					temRateio = (((queRatProdGrupo.getInt("CODNAT") != 0) && (queRatProdGrupo.getInt("CODNAT") != cabVO.asInt("CODNAT"))) || ((queRatProdGrupo.getLong("CODCENCUS") != 0) && (queRatProdGrupo.getLong("CODCENCUS") != cabVO.asLong("CODCENCUS"))) || ((queRatProdGrupo.getInt("CODPROJ") != 0) && (queRatProdGrupo.getInt("CODPROJ") != cabVO.asInt("CODPROJ"))));
				}
				if ("S".equals(queRatProdGrupo.getString("USOPROD"))) {
					totalServBruto += queRatProdGrupo.getDouble("VALOR");
				} else {
					totalProdBruto += queRatProdGrupo.getDouble("VALOR");
				}
			}
			if (!temRateio) {
				return false;
			}

			// Both gross totals are divisors further down, so an all-zero note stops here.
			if ((totalServBruto == 0) && (totalProdBruto == 0)) {
				return false;
			}

			// Net totals scale each row's share. Services lose their discount and retained ISS;
			// products gain packaging, freight when TIPFRETE is S, and packaging IPI when
			// TIPIPIEMB is I.
			double totalServ = totalServBruto - cabVO.asDouble("VLRDESCSERV");
			if ("S".equals(cabVO.asString("ISSRETIDO"))) {
				totalServ = totalServ - cabVO.asDouble("VLRISS");
			}
			double totalProd = totalProdBruto + cabVO.asDouble("VLREMB");
			if ("S".equals(cabVO.asString("TIPFRETE"))) {
				totalProd = totalProd + cabVO.asDouble("VLRFRETE");
			}
			if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
				totalProd += cabVO.asDouble("IPIEMB");
			}
			double valTotal = totalServ + totalProd;

			sql.resetSqlBuf();
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql("FROM TGFRAT ");
			sql.appendSql("WHERE ORIGEM = :ORIGEM ");
			sql.appendSql("AND NUFIN = :NUMUNICO ");
			sql.appendSql("AND DIGITADO = 'S' ");
			String origem = "E";
			sql.setNamedParameter("ORIGEM", origem);
			sql.setNamedParameter("NUMUNICO", nuNota);

			ResultSet queValRatProdGrupo = sql.executeQuery();
			// Lines typed by hand in the apportionment block the automatic recalculation, which
			// would otherwise delete them.
			if ((queValRatProdGrupo.next()) && (queValRatProdGrupo.getInt(1) > 0)) {
				this.mensagens.add("N\u00e3o pode mais ser rateado por Produto/Grupo automaticamente porque h\u00e1 linhas digitadas no rateio.");
				return false;
			}
			String entityName = this.paramRateioPorVeiculo ? "RateioVeiculo" : "RateioRecDesp";

			// Old rows are removed before new ones are written. The vehicle table is also cleared
			// when apportioning by vehicle.
			this.dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? and this.NUFIN = ?", new Object[] { origem, nuNota }));
			if (this.paramRateioPorVeiculo) {
				this.dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioVeiculo", "this.ORIGEM = ? and this.NUFIN = ?", new Object[] { origem, nuNota }));
			}
			DynamicVO rateioVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance(entityName);
			if (this.paramRateioPorVeiculo) {
				rateioVO.setProperty("CODVEICULO", BigDecimal.ZERO);
			}
			rateioVO.setProperty("CODCTACTB", null);

			rateioVO.setProperty("ORIGEM", origem);
			rateioVO.setProperty("NUFIN", nuNota);

			// Rewinds the rows already read for the totals, so the second pass starts at the first
			// row.
			queRatProdGrupoNavigator.goToLineNumber(0);
			RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.getActualLine();

			rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
			rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
			rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));
			rateioVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
			rateioVO.setProperty("CODSITE", cabVO.asBigDecimal("CODSITE"));
			rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			rateioVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

			double total = 0;
			double totRateio = 0;
			boolean eof = false;
			// Consecutive rows with the same nature, cost center and project are summed into one
			// entry. A key that comes back later in the rows starts a new entry.
			while (!eof) {
				double valor = queRatProdGrupo.getDouble("VALOR");
				if ("S".equals(queRatProdGrupo.getString("USOPROD"))) {
					if (codNatISSRET != 0) {
						total = valor;
					} else if (totalServBruto * totalServ != 0) {
						total = total + valor / totalServBruto * totalServ;
					}
				} else if ((totalProdBruto * totalProd) != 0) {
					total = total + valor / totalProdBruto * totalProd;
				}
				if (queRatProdGrupoNavigator.hasNext()) {
					queRatProdGrupo = queRatProdGrupoNavigator.next();
				} else {
					eof = true;
				}
				// The row has already moved on, so this compares the group just summed with the
				// next row. At the end it closes the last group.
				if (eof || rateioVO.asInt("CODNAT") != queRatProdGrupo.getInt("CODNAT") || rateioVO.asLong("CODCENCUS") != queRatProdGrupo.getLong("CODCENCUS") || rateioVO.asInt("CODPROJ") != queRatProdGrupo.getInt("CODPROJ")) {

					// Share of the net total, to 6 places. For example, 250 of a 1000 total gives
					// 25.000000.
					rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(total / valTotal * 100, 6));
					totRateio += rateioVO.asDouble("PERCRATEIO");
					// The last group absorbs the rounding remainder so the sum is exactly 100. For
					// example, 33.333333 three times gives 99.999999, so the last becomes
					// 33.333334.
					if ((codNatISSRET == 0) && (eof) && (BigDecimalUtil.getRoundedDouble(totRateio, 6) != 100)) {
						double percRateio = rateioVO.asDouble("PERCRATEIO") + (100 - BigDecimalUtil.getRoundedDouble(totRateio, 6));
						rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(percRateio, 6));
					}
					if ((this.paramNatDevolucao != 0) && (ehDevolucaoDeVenda())) {
						rateioVO.setProperty("CODNAT", BigDecimal.valueOf(this.paramNatDevolucao));
					}
					if (rateioVO.asDouble("PERCRATEIO") != 0.0) {

						// On a sales return, several groups can collapse onto the same nature.
						// Their percentages are added to the existing row instead of creating a
						// duplicate.
						if ((this.paramNatDevolucao != 0) && (ehDevolucaoDeVenda())) {
							Collection<?> rateiosEntities = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper(entityName, "ORIGEM = ? AND NUFIN = ? AND CODNAT = ? AND CODCENCUS = ? AND CODPROJ = ? AND CODSITE = ? AND CODPARC = ?", new Object[] { rateioVO.asString("ORIGEM"), rateioVO.asBigDecimalOrZero("NUFIN"), rateioVO.asBigDecimalOrZero("CODNAT"), rateioVO.asBigDecimalOrZero("CODCENCUS"), rateioVO.asBigDecimalOrZero("CODPROJ"), rateioVO.asBigDecimalOrZero("CODSITE"), rateioVO.asBigDecimalOrZero("CODPARC") }));

							if (rateiosEntities.isEmpty()) {
								this.dwfEntityFacade.createEntity(entityName, (EntityVO) rateioVO);
							} else {
								PersistentLocalEntity ratEntity = (PersistentLocalEntity) rateiosEntities.iterator().next();
								DynamicVO ratExistenteVO = (DynamicVO) ratEntity.getValueObject();
								ratExistenteVO.setProperty("PERCRATEIO", ratExistenteVO.asBigDecimalOrZero("PERCRATEIO").add(rateioVO.asBigDecimalOrZero("PERCRATEIO")));
								ratEntity.setValueObject((EntityVO) ratExistenteVO);
								rateioVO = ratExistenteVO;
							}
						} else {
							this.dwfEntityFacade.createEntity(entityName, (EntityVO) rateioVO);
						}
					}

					// Loads the next group's key and restarts its sum.
					rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
					rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
					rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));
					total = 0;
				}
			}
			// With retained ISS, the ISS nature receives whatever percentage the groups left, so
			// the whole comes to 100.
			if (codNatISSRET != 0) {
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(100 - totRateio, 6));
				rateioVO.setProperty("CODNAT", BigDecimal.valueOf(codNatISSRET));
				this.dwfEntityFacade.createEntity(entityName, (EntityVO) rateioVO);
			}
			this.cabVO.setProperty("RATEADO", "S");

			return true;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void ratear(String origem, BigDecimal numUnico, BigDecimal codCriterio) throws Exception {
		// A null number does nothing. It deletes nothing and writes nothing.
		if (numUnico == null) {
			return;
		}
		this.dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? AND this.NUFIN = ?", new Object[] { origem, numUnico }));
		// Criteria are stored as apportionment rows with ORIGEM C, keyed by the criterion code in
		// NUFIN.
		Collection<?> rateios = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'C' AND this.NUFIN = ?", new Object[] { codCriterio }));

		PersistentLocalEntity fonteEntity = null;
		// The source is loaded only when there are criteria and the origin is E or F. Otherwise,
		// zero fields stay unfilled.
		if (!rateios.isEmpty()) {
			if ("E".equals(origem)) {
				fonteEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { numUnico });
			} else if ("F".equals(origem)) {
				fonteEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { numUnico });
			}
		}

		DynamicVO fonteVO = null;
		if (fonteEntity != null) {
			fonteVO = (DynamicVO) fonteEntity.getValueObject();

			fonteVO.setProperty("RATEADO", "S");
			fonteEntity.setValueObject((EntityVO) fonteVO);
		}
		// One value object is reused for every criterion. Each field is set again on every pass,
		// so nothing carries over between rows.
		DynamicVO ratVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");
		ratVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		ratVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		Iterator<?> ite = rateios.iterator();
		while (ite.hasNext()) {
			DynamicVO critVO = (DynamicVO) ite.next();
			ratVO.setProperty("ORIGEM", origem);
			ratVO.setProperty("NUFIN", numUnico);
			ratVO.setProperty("CODNAT", critVO.asBigDecimalOrZero("CODNAT"));
			ratVO.setProperty("CODCENCUS", critVO.asBigDecimalOrZero("CODCENCUS"));
			ratVO.setProperty("CODPROJ", critVO.asBigDecimalOrZero("CODPROJ"));
			ratVO.setProperty("CODPARC", critVO.asBigDecimalOrZero("CODPARC"));
			ratVO.setProperty("CODSITE", critVO.asBigDecimal("CODSITE"));
			ratVO.setProperty("CODCTACTB", critVO.asBigDecimalOrZero("CODCTACTB"));
			ratVO.setProperty("PERCRATEIO", critVO.asBigDecimalOrZero("PERCRATEIO"));
			// Zero fields in the criterion are filled from the source document or financial
			// record.
			if ((fonteVO != null) && ((ratVO.asInt("CODNAT") == 0) || (ratVO.asLong("CODCENCUS") == 0L) || (ratVO.asInt("CODPROJ") == 0) || (ratVO.asInt("CODPARC") == 0) || (ratVO.asInt("CODSITE") == 0))) {
				if (ratVO.asInt("CODNAT") == 0) {
					ratVO.setProperty("CODNAT", fonteVO.asBigDecimal("CODNAT"));
				}
				if (ratVO.asLong("CODCENCUS") == 0L) {
					ratVO.setProperty("CODCENCUS", fonteVO.asBigDecimal("CODCENCUS"));
				}
				if (ratVO.asInt("CODPROJ") == 0) {
					ratVO.setProperty("CODPROJ", fonteVO.asBigDecimal("CODPROJ"));
				}
				if (ratVO.asInt("CODPARC") == 0) {
					ratVO.setProperty("CODPARC", fonteVO.asBigDecimal("CODPARC"));
				}
				// Site is copied only from a note header, and only when it has one.
				if (("E".equals(origem)) && (ratVO.asInt("CODSITE") == 0) && (fonteVO.getProperty("CODSITE") != null)) {
					ratVO.setProperty("CODSITE", fonteVO.asBigDecimal("CODSITE"));
				}
			}
			this.dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
		}
	}

	public SomaDescontoInfo somaDesconto(boolean adicionarMensagensDesconto) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		CentralItemNota centralItemNota = new CentralItemNota();
		centralItemNota.inicializaNota(this.cabVO);

		// Only items with a sequence above zero are summed.
		Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		SomaDescontoInfo somaInfo = new SomaDescontoInfo();

		Iterator<?> ite = itens.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();

			if ((itemVO.asDouble("QTDNEG") > 0)) {
				CentralItemNota.CalculoDescontoInfo descontoInfo = centralItemNota.calculaDesconto(itemVO, false);
				if (adicionarMensagensDesconto) {
					centralItemNota.validaDescontoMensagens(descontoInfo, itemVO);
				}
				// When distribution is on and the item has no maximum discount, its discount
				// counts as distributed and its table total is left out.
				if (paramDistribuiDescontoConfNota && BigDecimalUtil.getValueOrZero(descontoInfo.curDescMax).doubleValue() == 0) {
					descontoInfo.curTotTab = BigDecimal.ZERO;
					somaInfo.descDistribuido = somaInfo.descDistribuido.add(descontoInfo.curDesc);
				}
				somaInfo.descTotalItens = somaInfo.descTotalItens.add(descontoInfo.curTotTab);
				somaInfo.descMax = somaInfo.descMax.add(descontoInfo.curDescMax);
				somaInfo.desc = somaInfo.desc.add(descontoInfo.curDesc);
				somaInfo.descDif = somaInfo.descDif.add(descontoInfo.curDif);

			}
		}

		// Messages and release requests from the item calculation are added after all items are
		// done.
		this.mensagens.addAll(centralItemNota.getMensagens());
		this.liberacoesSolicitadas.addAll(centralItemNota.getLiberacoesSolicitadas());

		return somaInfo;
	}

	public void validarDesconto(boolean recalcularDescontoPorFormulaItens) throws Exception {
		validarDesconto(recalcularDescontoPorFormulaItens, true);
	}
}
