package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Metas {
	// parâmetros de entrada
	private BigDecimal nuNota;
	private Timestamp dtNeg;
	private Timestamp dtEntSai;
	private BigDecimal nuFin;
	private Timestamp dtVenc;
	private BigDecimal codTipOper;
	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codNat;
	private BigDecimal codProj;
	private BigDecimal codReg;
	private Timestamp dtMov;

	// próprios da classe
	private EntityFacade dwfEntityFacade;
	private NativeSql sqlTGMCFG;
	private BigDecimal codGrupoProd;

	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	/**
	 * The query has one unbound placeholder, CODTIPOPER, which the caller must add.
	 */
	public NativeSql getTGMTME(boolean isFinanceiro, JdbcWrapper jdbc) {
		NativeSql queTGMTME = new NativeSql(jdbc);
		queTGMTME.appendSql("SELECT TME.CODMETA");
		queTGMTME.appendSql("	FROM TGMTME TME , TGMCFG CFG ");
		queTGMTME.appendSql("WHERE TME.CODTIPOPER = ? ");
		queTGMTME.appendSql(" AND TME.CODMETA = CFG.CODMETA ");
		queTGMTME.appendSql(" AND CFG.ATIVO = 'S' ");
		// At least one financial dimension (nature, result centre or project) must be active.
		queTGMTME.appendSql(" AND (CFG.NATUREZA <> 0 OR CFG.CENTRORESULTADO <> 0 OR CFG.PROJETO <> 0) ");
		if (isFinanceiro) { // se for um financeiro avulso, não será gerenciado por nota.
			// A standalone financial record carries no product data, so only metas without
			// product, control, group, local or brand dimensions apply.
			queTGMTME.appendSql(" AND (CFG.PRODUTO = 0 AND CFG.CONTROLE = 0 AND CFG.GRUPO = 0 AND CFG.LOCAL = 0 AND CFG.MARCA = 0) ");
			queTGMTME.appendSql(" AND CFG.TIPOMSG IN ('L','S') ");
		}
		return queTGMTME;
	}

	public void atualizarCompromissoFin(DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaQueries(jdbc);

			// These fields are instance state, so they are reset on every call to avoid carrying
			// values from a previous record.
			this.codGrupoProd = BigDecimal.ZERO;
			this.codCenCus = BigDecimal.ZERO;
			this.codNat = BigDecimal.ZERO;
			this.codProj = BigDecimal.ZERO;
			this.codReg = BigDecimal.ZERO;

			// inicializa os campos do financeiro.
			this.dtNeg = financeiroVO.asTimestamp("DTNEG");
			this.nuFin = financeiroVO.asBigDecimal("NUFIN");
			this.dtVenc = financeiroVO.asTimestamp("DTVENC");
			this.dtMov = financeiroVO.asTimestamp("DHMOV");
			this.dtEntSai = financeiroVO.asTimestamp("DTENTSAI");

			// primeiro apagamos apenas os compromissos de transferência do financeiro.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND TIPO = 'C'", financeiroVO.asBigDecimal("NUFIN")));

			NativeSql queTGMTME = getTGMTME(true, jdbc);
			queTGMTME.addParameter(financeiroVO.asBigDecimal("CODTIPOPER"));
			ResultSet rsTGMTME = queTGMTME.executeQuery();
			while (rsTGMTME.next()) {
				Collection<?> cfgMetas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoMeta", "PERIODO <> 10 AND this.CODMETA=?", rsTGMTME.getBigDecimal("CODMETA")));

				// Only the first matching config with PERIODO other than 10 is used.
				if (cfgMetas.iterator().hasNext()) {
					DynamicVO cfgMetaVO = (DynamicVO) cfgMetas.iterator().next();

					if ("B".equals(cfgMetaVO.asString("TIPODATA"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00980", new IllegalStateException("Não preparado para Orçamento por data da Baixa."));
					}
					// Substring search on "M-L", so TIPVLR of M or L is rejected.
					if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00981", new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento Financeiro."));
					}
					
					if (cfgMetaVO.asBigDecimalOrZero("CONTROLE").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00982",	new IllegalStateException("Não pode usar o campo Controle em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("LOCAL").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00983", new IllegalStateException("Não pode usar o campo Local em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("PRODUTO").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00984", new IllegalStateException("Não pode usar o campo Produto em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("GRUPO").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00985", new IllegalStateException("Não pode usar o campo Grupo de Produtos em Orçamento Financeiro."));
					} else if (cfgMetaVO.asBigDecimalOrZero("MARCA").intValue() != 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00986", new IllegalStateException("Não pode usar o campo Marca em Orçamento Financeiro."));
					}

					StringBuffer camposBuff = new StringBuffer();
					StringBuffer gruposBuff = new StringBuffer();

					Map<String, CampoSubstituto> camposSubst = carregaCamposSubstitutos(rsTGMTME.getBigDecimal("CODMETA"));

					// carregando parâmetros TGFMET
					sqlTGMCFG.cleanParameters();
					sqlTGMCFG.setNamedParameter("CODTIPOPER", financeiroVO.asBigDecimal("CODTIPOPER"));
					sqlTGMCFG.setNamedParameter("CODMETA", rsTGMTME.getBigDecimal("CODMETA"));
					ResultSet rsetTGMCFG = null;
					ParametrosTGFMET parTGFMET = null;

					try {
						rsetTGMCFG = sqlTGMCFG.executeQuery();
						// Only the first row is read.
						rsetTGMCFG.next();

						parTGFMET = buildParametrosMeta(rsetTGMCFG, camposSubst);
					} finally {
						JdbcUtils.closeResultSet(rsetTGMCFG);
					}

					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "NATUREZA", "CODNAT", "CODNAT");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "CENTRORESULTADO", "CODCENCUS", "CODCENCUS");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "PROJETO", "CODPROJ", "CODPROJ");
					if (gruposBuff.length() > 0) {
						// Removes only the comma, not the trailing space, so "CODNAT, CODPROJ, "
						// becomes "CODNAT, CODPROJ ", which is still a valid GROUP BY list.
						gruposBuff.replace(gruposBuff.length() - 2, gruposBuff.length() - 1, ""); // removendo a ultima
																									// vírgula adicionada
					}

					// TGFRAT is queried without an alias, so any "FIN." qualifier has to be
					// stripped from both lists.
					StringUtils.replaceString("FIN.", "", camposBuff, true);
					StringUtils.replaceString("FIN.", "", gruposBuff, true);

					NativeSql queTGFRAT = new NativeSql(jdbc);
					queTGFRAT.appendSql("SELECT ").appendSql(camposBuff.toString()).appendSql(" SUM(PERCRATEIO) AS PERCRATEIO");
					queTGFRAT.appendSql(" FROM TGFRAT ");
					queTGFRAT.appendSql(" WHERE ORIGEM = 'F' ");
					queTGFRAT.appendSql(" AND NUFIN = ? ");
					String gruposStr = gruposBuff.toString();
					// With no grouped field there is no GROUP BY, and all matching rows are summed
					// together.
					if (!gruposStr.isEmpty()) {
						queTGFRAT.appendSql(" GROUP BY ").appendSql(gruposStr);
					}
					queTGFRAT.addParameter(financeiroVO.asBigDecimal("NUFIN"));

					ResultSet rsTGFRAT = null;
					try {
						rsTGFRAT = queTGFRAT.executeQuery();
						// With no rows, one commitment is created from the config parameters, with
						// sequence 0 and 100 percent.
						if (!rsTGFRAT.next()) { // Não tem rateio
							incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), parTGFMET.parCodNat, parTGFMET.parCodCenCus, parTGFMET.parCodProj, BigDecimal.ZERO, BigDecimalUtil.CEM_VALUE);
						} else {
							// Each rateio row gets its own sequence, starting at 0.
							int seq = 0;
							do {
								incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), rsTGFRAT.getBigDecimal("CODNAT"), rsTGFRAT.getBigDecimal("CODCENCUS"), rsTGFRAT.getBigDecimal("CODPROJ"), BigDecimalUtil.valueOf(seq), rsTGFRAT.getBigDecimal("PERCRATEIO"));
								seq++;
							} while (rsTGFRAT.next());
						}
					} finally {
						JdbcUtils.closeResultSet(rsTGFRAT);
					}

				}
			}
			rsTGMTME.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Adds one column to the select list and, if the field is active, also to the group list. A
	 * substitute name is used when present, otherwise campoDefault.
	 */
	private void appendCampoSubstQuery(StringBuffer camposBuff, StringBuffer gruposBuff, DynamicVO cfgMetaVO,
			Map<String, CampoSubstituto> camposSubst, String campoSubst, String campoDefault, String alias)
			throws SQLException {
		if (cfgMetaVO.asBigDecimalOrZero(campoSubst).intValue() != 0) {
			String campo = camposSubst.containsKey(campoSubst) ? camposSubst.get(campoSubst).nome : campoDefault;
			camposBuff.append(campo);
			gruposBuff.append(campo).append(", ");
		} else {
			camposBuff.append("0");
		}
		// Every call ends with ", ", so the select list always leads cleanly into SUM(PERCRATEIO).
		// Example: "CODNAT AS CODNAT, 0 AS CODCENCUS, 0 AS CODPROJ, SUM(PERCRATEIO)". A field
		// switched off in the config becomes the constant 0 and is never grouped.
		camposBuff.append(" AS ").append(alias).append(", ");
	}

	public void atualizarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Loads the related TipoOperacao when the VO arrived without it.
			if (cabVO.asDymamicVO("TipoOperacao") == null) {
				EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAOByName("mge-dwf:CabecalhoNota");
				dao.populateDeattachedValueObject(cabVO, null, false, false, false, false);
			}

			if (!isCompromisso(cabVO.asDymamicVO("TipoOperacao")) || temAprovacao(cabVO.asBigDecimal("NUNOTA"))) {
				return;
			}

			inicializaQueries(jdbc);

			inicializaNota(cabVO);

			if ("S".equals(cabVO.asString("PENDENTE"))) {
				List<DynamicVO> novosCompromissos = lancarCompromissos(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER"));

				FinderWrapper finder = new FinderWrapper("Transferencia", "this.NUNOTA = ? AND this.TIPO = 'C'", nuNota);
				finder.setOrderBy("CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO, VALOR, VALOR_ORIG");
				@SuppressWarnings("unchecked")
				List<DynamicVO> transfAnt = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// The finder is reused with the same nuNota parameter and ordering; only the TIPO
				// filter changes.
				finder.setWhere("this.NUNOTA = ? AND this.TIPO <> 'C'");
				@SuppressWarnings("unchecked")
				List<DynamicVO> transfDifC = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// alterado starts true, so the transfers are rewritten whenever either earlier
				// list is empty.
				boolean alterado = true, temPlanejamento;

				temPlanejamento = verificaPlanejamentoOrcamentario();

				// para não ficar salvando a todo momento, verificando se é um compromisso novo.
				if (!transfAnt.isEmpty() && !transfDifC.isEmpty()) {
					// If both lists are non-empty and have equal sizes, novosCompromissos is
					// non-empty, so the comparison starts from "unchanged".
					alterado = novosCompromissos.isEmpty();
					if (novosCompromissos.size() == transfAnt.size()) {
						// The comparison pairs rows by index, so both lists must be in the same
						// order; transfAnt follows the setOrderBy fields.
						Collections.sort(novosCompromissos, new ComparadorCompromissos());
						String[] campos = new String[] { "CODMETA", "DTREF", "CODNAT", "CODPROJ", "CODCENCUS", "TIPO", "VALOR", "VALOR_ORIG" };
						comparacao: for (int i = 0; i < transfAnt.size(); i++) {
							DynamicVO antTransfVO = transfAnt.get(i);
							DynamicVO atualTransfVO = novosCompromissos.get(i);
							for (String campo : campos) {
								// Valores double não são igual. ex. 1100 é diferente de 1100.0001, por isso a
								// necessidade de arredondar.
								if ("VALOR-VALOR_ORIG".indexOf(campo) > -1) {
									// Only the stored side is rounded, to 2 places and in place on
									// the loaded VO (1100.0001 becomes 1100.00); new values are
									// compared as they are.
									antTransfVO.setProperty(campo, BigDecimalUtil.getRounded(antTransfVO.asBigDecimalOrZero(campo), 2));
								}
								if (!StringUtils.safelyEquals(atualTransfVO.getProperty(campo), antTransfVO.getProperty(campo))) {
									alterado = true;
									break comparacao; // já percebemos que houve alteração, não tem porque continuar verificando.
								}
							}
						}
					} else {
						alterado = true; // quantidade de registros modificados de alguma forma
					}
				}

				if (alterado && temPlanejamento) {
					// This deletes every Transferencia of the note, not only TIPO 'C', before
					// recreating the new commitments.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));

					BigDecimal numTransf = null;
					BigDecimal codMeta = null;
					for (DynamicVO transfVO : novosCompromissos) {
						// The first transfer of each CODMETA is created with a null NUMTRANSF and
						// receives a number on create; the rest of that meta reuse it. For metas
						// 1, 1, 2, the first two share a number and the third starts a new one.
						// This relies on equal CODMETA values being adjacent in novosCompromissos.
						if (codMeta == null || codMeta.compareTo(transfVO.asBigDecimal("CODMETA")) != 0) {
							numTransf = null;
							codMeta = transfVO.asBigDecimal("CODMETA");
						}

						transfVO.setProperty("NUMTRANSF", numTransf);
						dwfEntityFacade.createEntity("Transferencia", (EntityVO) transfVO);
						if (numTransf == null) {
							numTransf = transfVO.asBigDecimal("NUMTRANSF");
						}
					}
				}

			} else {
				// A note that is not pending keeps no transfers at all.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public void validarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsInd = null, rsTGMTME = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			inicializaNota(cabVO);

			inicializaQueries(jdbc);

			IndProdServ indProdServ = getIndProdServ(nuNota);

			boolean possuiRateios = !dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			boolean temPlanejamento = verificaPlanejamentoOrcamentario();

			// teste para ver condições de gerar os lançamentos
			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(this.codTipOper);
			rsTGMTME = queTGMTME.executeQuery();
			// next() runs before the flag is checked, so when there is no planning the loop ends
			// after a single fetch.
			while (rsTGMTME.next() && temPlanejamento) {
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));
				validarTGMTRA(cabVO, cfgMetaVO, possuiRateios, indProdServ.indProd, indProdServ.indServ);
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Both indicators default to ONE.
	 */
	private static class IndProdServ {
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ = BigDecimal.ONE;

		public IndProdServ() {
			super();
		}
	}
}
