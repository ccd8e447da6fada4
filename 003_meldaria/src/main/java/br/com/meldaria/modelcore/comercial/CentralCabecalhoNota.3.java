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

/**
 * Centraliza regras de negócio relacionadas ao cabeçalho da Nota.
 */
public class CentralCabecalhoNota
{
	private Collection liberacoesSolicitadas;
	private Collection mensagens;
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramDistribuiDescontoConfNota;
	private int paramNatDespISSRetido;
	private int paramNatRecISSRetido;
	private int paramNatDevolucao;

	public static class SomaDescontoInfo
	{
		public BigDecimal desc = BigDecimal.ZERO;
		public BigDecimal descDif = BigDecimal.ZERO;
		public BigDecimal descDistribuido = BigDecimal.ZERO;
		public BigDecimal descMax = BigDecimal.ZERO;
		public BigDecimal descTotalItens = BigDecimal.ZERO;
	}

	/**
	 * Faz o rateio por Produto/Grupo, substituindo os rateios automáticos
	 * anteriores da nota.
	 * <p>
	 * 
	 * @return True se chegou a gravar rateio, False caso não haja rateio.
	 * @throws Exception
	 */

	public boolean processaRateio() throws Exception
	{
		// When the operation type sets RATAUTPROD to "N", nothing is read or removed and the
		// method returns false.
		if ("N".equals(topVO.asString("RATAUTPROD"))) return false;

		int codNatISSRET = 0;

		if ("S".equals(cabVO.asString("ISSRETIDO")) && cabVO.asDouble("VLRISS") != 0d)
		{
			// Movement types O, C and E take the expense nature for retained ISS; every other type
			// takes the revenue nature. The nature is used only when ISS is retained and its value
			// is nonzero.
			if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) != -1)
			{
				codNatISSRET = paramNatDespISSRetido;
			}
			else
			{
				codNatISSRET = paramNatRecISSRetido;
			}
		}
		else
		{
			codNatISSRET = 0;
		}

		double totalServ;
		double totalProd;
		double totalServBruto = 0;
		double totalProdBruto = 0;
		boolean temRateio = false;

		JdbcWrapper jdbcWrapper = null;
		try
		{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			NativeSql sql = new NativeSql(jdbcWrapper);

			sql.loadSql(this.getClass(), "queRatProdGrupo.sql");
			sql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rset = sql.executeQuery();
			RowSet rowSet = RowSet.buildFromResultSet(rset);

			RowSet.RowSetNavigator queRatProdGrupoNavigator = rowSet.navigator();

			// This pass sums gross service and product values. It flags a distribution as needed
			// when any row has a nonzero nature, cost center or project that differs from the
			// header's.
			while (true)
			{
				if (!queRatProdGrupoNavigator.hasNext())
				{
					break;
				}

				RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.next();

				if (!temRateio)
				{
					temRateio = (queRatProdGrupo.getInt("CODNAT") != 0 && queRatProdGrupo.getInt("CODNAT") != cabVO.asInt("CODNAT"))
							|| (queRatProdGrupo.getLong("CODCENCUS") != 0 && queRatProdGrupo.getLong("CODCENCUS") != cabVO.asLong("CODCENCUS"))
							|| (queRatProdGrupo.getInt("CODPROJ") != 0 && queRatProdGrupo.getInt("CODPROJ") != cabVO.asInt("CODPROJ"));
				}

				if ("S".equals(queRatProdGrupo.getString("USOPROD")))
				{
					totalServBruto += queRatProdGrupo.getDouble("VALOR");
				}
				else
				{
					totalProdBruto += queRatProdGrupo.getDouble("VALOR");
				}
			}

			// If every row matches the header, or both gross totals are zero, nothing is written.
			if (!temRateio || (totalServBruto == 0 && totalProdBruto == 0))
			{
				return false;
			}

			// The net service total subtracts the service discount, and also the ISS when it is
			// retained. The product total adds packaging, freight when TIPFRETE is "S", and
			// packaging IPI when TIPIPIEMB is "I".
			totalServ = totalServBruto - cabVO.asDouble("VLRDESCSERV");

			if ("S".equals(cabVO.asString("ISSRETIDO"))) totalServ -= cabVO.asDouble("VLRISS");

			totalProd = totalProdBruto + cabVO.asDouble("VLREMB");

			if ("S".equals(cabVO.asString("TIPFRETE"))) totalProd += cabVO.asDouble("VLRFRETE");

			if ("I".equals(cabVO.asString("TIPIPIEMB"))) totalProd += cabVO.asDouble("IPIEMB");

			double totalGeral = totalServ + totalProd;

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

			// Any hand-typed line (DIGITADO = 'S') blocks the automatic split. A message is queued
			// and the existing lines are kept.
			if (queValRatProdGrupo.next() && queValRatProdGrupo.getInt(1) > 0)
			{
				mensagens.add("Não pode mais ser rateado por Produto/Grupo automaticamente porque há linhas digitadas no rateio.");
				return false;
			}

			// All earlier lines of origin E for this note are removed before the new ones are
			// created.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? and this.NUFIN = ?", new Object[] { origem, nuNota }));

			DynamicVO rateioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");

			rateioVO.setProperty("CODCTACTB", null);
			rateioVO.setProperty("ORIGEM", origem);
			rateioVO.setProperty("NUFIN", nuNota);

			// The second pass starts again at the first row. Rows sharing nature, cost center and
			// project must be consecutive; otherwise the same key is written as several lines.
			queRatProdGrupoNavigator.goToLineNumber(0);
			RowSet.Row queRatProdGrupo = queRatProdGrupoNavigator.getActualLine();

			rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
			rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
			rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));

			rateioVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
			rateioVO.setProperty("CODSITE", cabVO.asBigDecimal("CODSITE"));
			rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			rateioVO.setProperty("DTALTER", new Timestamp((System.currentTimeMillis())));

			double total = 0;
			double totRateio = 0;
			double valor;
			boolean eof = false;

			while (!eof)
			{
				valor = queRatProdGrupo.getDouble("VALOR");

				if ("S".equals(queRatProdGrupo.getString("USOPROD")))
				{
					if (codNatISSRET != 0)
						total = valor;
					else
						total += (valor / totalServBruto) * totalServ;
				}
				else if (totalProdBruto * totalProd != 0)
				{
					total += (valor / totalProdBruto) * totalProd;
				}

				if (queRatProdGrupoNavigator.hasNext())
					queRatProdGrupo = queRatProdGrupoNavigator.next();
				else
					eof = true;

				// By now the row has already advanced, so the group is flushed when the key
				// changes or at end of data. The key is then moved to the new row further down.
				if (eof || rateioVO.asInt("CODNAT") != queRatProdGrupo.getInt("CODNAT") || rateioVO.asLong("CODCENCUS") != queRatProdGrupo.getLong("CODCENCUS") ||
						rateioVO.asInt("CODPROJ") != queRatProdGrupo.getInt("CODPROJ") )
				{
					// The percentage is of the grand total, rounded to 6 places. For example, a
					// group total of 250 against 1000 gives 25.000000.
					rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded((total / totalGeral) * 100d, 6));
					totRateio += rateioVO.asDouble("PERCRATEIO");

					// Without an ISS nature, the rounding remainder goes to the last line so the
					// lines add to 100. For example, three groups of 33.333333 sum to 99.999999,
					// so the last becomes 33.333334.
					if ((codNatISSRET == 0) && (eof) && (BigDecimalUtil.getRoundedDouble(totRateio, 6) != 100))
					{
						double percRateio = rateioVO.asDouble("PERCRATEIO") + (100d - BigDecimalUtil.getRoundedDouble(totRateio, 6));
						rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(percRateio, 6));
					}

					// For sales returns the configured return nature replaces the group's nature.
					// Several groups can then share one key, so they are merged below.
					if (paramNatDevolucao != 0 && ehDevolucaoDeVenda())
					{						
						rateioVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
					}

					// Lines with a zero percentage are not persisted.
					if (rateioVO.asDouble("PERCRATEIO") != 0)
					{
						// Tratamento para garantir que o rateio não seja duplicado: soma o percentual ao rateio já existente
						if (paramNatDevolucao != 0 && ehDevolucaoDeVenda())
						{
							Collection<?> rateiosEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RateioRecDesp",
									"ORIGEM = ? AND NUFIN = ? AND CODNAT = ? AND CODCENCUS = ? AND CODPROJ = ? AND CODSITE = ? AND CODPARC = ?",
											new Object[] { rateioVO.asString("ORIGEM"), rateioVO.asBigDecimalOrZero("NUFIN"), rateioVO.asBigDecimalOrZero("CODNAT"),
												rateioVO.asBigDecimalOrZero("CODCENCUS"), rateioVO.asBigDecimalOrZero("CODPROJ"), rateioVO.asBigDecimalOrZero("CODSITE"), rateioVO.asBigDecimalOrZero("CODPARC") }));
							
							if (rateiosEntities.isEmpty())
							{
								dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
							}
							else
							{
								PersistentLocalEntity ratEntity = (PersistentLocalEntity) rateiosEntities.iterator().next();
								DynamicVO ratExistenteVO = (DynamicVO) ratEntity.getValueObject();
								
								ratExistenteVO.setProperty("PERCRATEIO", ratExistenteVO.asBigDecimalOrZero("PERCRATEIO").add(rateioVO.asBigDecimalOrZero("PERCRATEIO")));
								ratEntity.setValueObject((EntityVO) ratExistenteVO);
								
								rateioVO = ratExistenteVO;
							}
						}
						else
						{
							dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
						}
					}

					rateioVO.setProperty("CODNAT", queRatProdGrupo.getBigDecimal("CODNAT"));
					rateioVO.setProperty("CODCENCUS", queRatProdGrupo.getBigDecimal("CODCENCUS"));
					rateioVO.setProperty("CODPROJ", queRatProdGrupo.getBigDecimal("CODPROJ"));
					total = 0;
				}
			}

			// The retained ISS line takes whatever percentage is left after the groups. It reuses
			// the partner, site and last key fields of the working record.
			if (codNatISSRET != 0)
			{
				rateioVO.setProperty("PERCRATEIO", BigDecimalUtil.getRounded(100d - totRateio, 6));
				rateioVO.setProperty("CODNAT", BigDecimal.valueOf(codNatISSRET));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
			}

			cabVO.setProperty("RATEADO", "S");

		}
		finally
		{
			// Runs on every exit, including the early returns.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return true;
	}

	/**
	 * Faz o rateio de acordo com os critérios fornecidos. Elimina os rateios anteriores.
	 * <p>
	 * 
	 * @param origem é a origem do rateio sendo F ou E.
	 * @param numUnico número único da nota, caso a origem seja E, ou do financeiro, se a origem for F.
	 * @param codCriterio código do critério de rateio.
	 * @throws Exception
	 */
	public void ratear(String origem, BigDecimal numUnico, BigDecimal codCriterio) throws Exception
	{
		// A null number skips everything, including the removal of existing lines.
		if (numUnico == null)
		{
			return;
		}

		// Existing lines are removed even when the criterion turns out to have none, which leaves
		// the document with no distribution.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? AND this.NUFIN = ?", new Object[] { origem, numUnico }));

		DynamicVO critVO;
		// Criterion lines are stored in the same entity, with ORIGEM 'C' and NUFIN holding the
		// criterion code.
		Collection<?> rateios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = 'C' AND this.NUFIN = ?", new Object[] { codCriterio }));

		PersistentLocalEntity fonteEntity = null;
		DynamicVO fonteVO = null;

		// The source is loaded only when there are lines. Any origin other than E or F gets no
		// defaults and no RATEADO flag.
		if (!rateios.isEmpty())
		{
			if ("E".equals(origem))
			{
				fonteEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { numUnico });
			}
			else if ("F".equals(origem))
			{
				fonteEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { numUnico });
			}
		}

		if (fonteEntity != null)
		{
			fonteVO = (DynamicVO) fonteEntity.getValueObject();

			fonteVO.setProperty("RATEADO", "S");
			fonteEntity.setValueObject((EntityVO) fonteVO);
		}

		DynamicVO ratVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp");

		ratVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		ratVO.setProperty("DTALTER", new Timestamp((System.currentTimeMillis())));

		for (Iterator<?> ite = rateios.iterator(); ite.hasNext();)
		{
			critVO = (DynamicVO) ite.next();

			ratVO.setProperty("ORIGEM", origem);
			ratVO.setProperty("NUFIN", numUnico);
			ratVO.setProperty("CODNAT", critVO.asBigDecimalOrZero("CODNAT"));
			ratVO.setProperty("CODCENCUS", critVO.asBigDecimalOrZero("CODCENCUS"));
			ratVO.setProperty("CODPROJ", critVO.asBigDecimalOrZero("CODPROJ"));
			ratVO.setProperty("CODPARC", critVO.asBigDecimalOrZero("CODPARC"));
			ratVO.setProperty("CODSITE", critVO.asBigDecimal("CODSITE"));
			ratVO.setProperty("CODCTACTB", critVO.asBigDecimalOrZero("CODCTACTB"));
			ratVO.setProperty("PERCRATEIO", critVO.asBigDecimalOrZero("PERCRATEIO"));

			// Zero fields are filled from the source document. CODSITE is filled only for origin
			// E, and only when the source has a site.
			if (fonteVO != null && (ratVO.asInt("CODNAT") == 0 || ratVO.asLong("CODCENCUS") == 0 || ratVO.asInt("CODPROJ") == 0 || ratVO.asInt("CODPARC") == 0 || ratVO.asInt("CODSITE") == 0))
			{
				if (ratVO.asInt("CODNAT") == 0) ratVO.setProperty("CODNAT", fonteVO.asBigDecimal("CODNAT"));
				if (ratVO.asLong("CODCENCUS") == 0) ratVO.setProperty("CODCENCUS", fonteVO.asBigDecimal("CODCENCUS"));
				if (ratVO.asInt("CODPROJ") == 0) ratVO.setProperty("CODPROJ", fonteVO.asBigDecimal("CODPROJ"));
				if (ratVO.asInt("CODPARC") == 0) ratVO.setProperty("CODPARC", fonteVO.asBigDecimal("CODPARC"));
				if ("E".equals(origem) && ratVO.asInt("CODSITE") == 0 && fonteVO.getProperty("CODSITE") != null) ratVO.setProperty("CODSITE", fonteVO.asBigDecimal("CODSITE"));
			}

			dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) ratVO);
		}
	}

	public SomaDescontoInfo somaDesconto(boolean adicionarMensagensDesconto) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		CentralItemNota centralItemNota = new CentralItemNota();
		centralItemNota.inicializaNota(cabVO);

		// Only items with SEQUENCIA above zero count, and among them only those with a positive
		// QTDNEG.
		Collection<?> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
		DynamicVO itemVO;

		SomaDescontoInfo somaInfo = new SomaDescontoInfo();

		for (Iterator<?> ite = itens.iterator(); ite.hasNext();)
		{
			itemVO = (DynamicVO) ite.next();

			if (itemVO.asDouble("QTDNEG") > 0)
			{
				CentralItemNota.CalculoDescontoInfo descontoInfo = centralItemNota.calculaDesconto(itemVO, false);

				if (adicionarMensagensDesconto)
				{
					centralItemNota.validaDescontoMensagens(descontoInfo, itemVO);
				}

				// When the header discount is distributed and an item has no maximum discount, its
				// table total is left out of descTotalItens. Its discount is counted in
				// descDistribuido as well.
				if (paramDistribuiDescontoConfNota && BigDecimalUtil.getValueOrZero(descontoInfo.curDescMax).doubleValue() == 0)
				{
					descontoInfo.curTotTab = BigDecimal.ZERO;
					somaInfo.descDistribuido = somaInfo.descDistribuido.add(descontoInfo.curDesc);
				}

				somaInfo.descTotalItens = somaInfo.descTotalItens.add(descontoInfo.curTotTab);
				somaInfo.descMax = somaInfo.descMax.add(descontoInfo.curDescMax);
				somaInfo.desc = somaInfo.desc.add(descontoInfo.curDesc);
				somaInfo.descDif = somaInfo.descDif.add(descontoInfo.curDif);
			}
		}

		// Messages and release requests from the item calculations are appended to this instance's
		// collections.
		mensagens.addAll(centralItemNota.getMensagens());
		liberacoesSolicitadas.addAll(centralItemNota.getLiberacoesSolicitadas());

		return somaInfo;
	}

	/**
	 * Valida o desconto do cabeçalho, validando também os descontos.
	 */
	public void validarDesconto(boolean recalcularDescontoPorFormulaItens) throws Exception
	{
		validarDesconto(recalcularDescontoPorFormulaItens, true);
	}

}
