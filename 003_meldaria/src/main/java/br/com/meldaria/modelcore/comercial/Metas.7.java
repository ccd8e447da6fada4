package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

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

/**
 * All state lives in fields that each public method overwrites, so one instance must not serve
 * concurrent calls.
 */
public class Metas {
	private BigDecimal codTipOper;
	private BigDecimal nuNota;
	private BigDecimal nuFin;
	private Timestamp dtMov;
	private Timestamp dtNeg;
	private Timestamp dtVenc;
	private BigDecimal codGrupoProd;
	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codNat;
	private BigDecimal codProj;
	private BigDecimal codReg;
	private EntityFacade dwfEntityFacade;
	private NativeSql sqlTGMCFG;
	
	public static class CampoSubstituto {
		private String nome;
		private int grau;
		
		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}
	
	private static class IndProdServ {
		public BigDecimal indProd;
		public BigDecimal indServ;
		
		/**
		 * Both indicators default to 1.
		 */
		public IndProdServ() {
			indProd = BigDecimal.ONE;
			indServ = BigDecimal.ONE;
		}
	}

	public void atualizarCompromissoFin(DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaQueries(jdbc);

			// These are instance fields, so they are reset on every call to avoid carrying values
			// over from a previous document.
			codGrupoProd = BigDecimal.ZERO;
			codCenCus = BigDecimal.ZERO;
			codNat =BigDecimal.ZERO;
			codProj = BigDecimal.ZERO;
			codReg = BigDecimal.ZERO;
		
			dtNeg = financeiroVO.asTimestamp("DTNEG");
			nuFin = financeiroVO.asBigDecimal("NUFIN");
			dtVenc = financeiroVO.asTimestamp("DTVENC");
			dtMov = financeiroVO.asTimestamp("DHMOV");
			
			// Earlier 'C' transfers for this NUFIN are deleted first, so a rerun replaces them
			// instead of adding duplicates.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "this.NUFIN = ? AND TIPO = 'C'", financeiroVO.asBigDecimal("NUFIN")));

			NativeSql queTGMTME = getTGMTME(true, jdbc);
			queTGMTME.addParameter(financeiroVO.asBigDecimal("CODTIPOPER"));
			ResultSet rsTGMTME = queTGMTME.executeQuery();

			while (rsTGMTME.next()) {
				Collection<?> cfgMetas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoMeta", "PERIODO <> 10 AND " + "this.CODMETA=?", rsTGMTME.getBigDecimal("CODMETA")));

				// Only the first configuration is used, and configurations with PERIODO 10 are
				// excluded by the finder.
				if (cfgMetas.iterator().hasNext()) {
					DynamicVO cfgMetaVO = (DynamicVO)cfgMetas.iterator().next();
					
					if ("B".equals(cfgMetaVO.asString("TIPODATA"))) {
						throw new IllegalStateException("Não preparado para Orçamento por data da Baixa.");
					}
					
					if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
						throw new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento Financeiro.");
					}

					if (cfgMetaVO.asBigDecimalOrZero("CONTROLE").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Controle em Orçamento Financeiro.");
					}

					if (cfgMetaVO.asBigDecimalOrZero("LOCAL").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Local em Orçamento Financeiro.");
					}
	
					if (cfgMetaVO.asBigDecimalOrZero("PRODUTO").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Produto em Orçamento Financeiro.");
					}
	
					if (cfgMetaVO.asBigDecimalOrZero("GRUPO").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Grupo de Produtos em Orçamento Financeiro.");
					}
	
					if (cfgMetaVO.asBigDecimalOrZero("MARCA").intValue() != 0) {
						throw new IllegalStateException("Não pode usar o campo Marca em Orçamento Financeiro.");
					}
	
					StringBuffer camposBuff = new StringBuffer();
					StringBuffer gruposBuff = new StringBuffer();
					
					Map<String, Metas.CampoSubstituto> camposSubst = carregaCamposSubstitutos(rsTGMTME.getBigDecimal("CODMETA"));
		
					sqlTGMCFG.cleanParameters();
					sqlTGMCFG.setNamedParameter("CODTIPOPER", financeiroVO.asBigDecimal("CODTIPOPER"));
					sqlTGMCFG.setNamedParameter("CODMETA", rsTGMTME.getBigDecimal("CODMETA"));
					
					ParametrosTGFMET parTGFMET = null;
					ResultSet rsetTGMCFG = null;
					
					try {
						rsetTGMCFG = sqlTGMCFG.executeQuery();
						rsetTGMCFG.next();
						parTGFMET = buildParametrosMeta(rsetTGMCFG, camposSubst);
					} finally {
						JdbcUtils.closeResultSet(rsetTGMCFG);
					}
					
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "NATUREZA", "CODNAT", "CODNAT");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "CENTRORESULTADO", "CODCENCUS", "CODCENCUS");
					appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "PROJETO", "CODPROJ", "CODPROJ");
					
					// remove a vírgula final da lista de agrupamento
					if (gruposBuff.length() > 0) {
						// Each grouped field is appended as "campo, ", so removing the character
						// at length-2 drops only the last comma. For example, "CODNAT, CODPROJ, "
						// becomes "CODNAT, CODPROJ " and the trailing space is harmless.
						gruposBuff.replace(gruposBuff.length() - 2, gruposBuff.length() - 1, "");
					}
					
					// TGFRAT is queried without a FIN alias, so any "FIN." prefix in the field
					// names is removed from both lists.
					StringUtils.replaceString("FIN.", "", camposBuff, true);
					StringUtils.replaceString("FIN.", "", gruposBuff, true);
					
					NativeSql queTGFRAT = new NativeSql(jdbc);
					
					// camposBuff always ends with ", " and always holds CODNAT, CODCENCUS and
					// CODPROJ columns (as 0 when unused), so the SUM can follow directly and the
					// reads below always find those columns.
					queTGFRAT.appendSql("SELECT ").appendSql(camposBuff.toString()).appendSql(" SUM(PERCRATEIO) AS PERCRATEIO");
					queTGFRAT.appendSql(" FROM TGFRAT ");
					queTGFRAT.appendSql(" WHERE ORIGEM = 'F' ");
					queTGFRAT.appendSql(" AND NUFIN = ? ");
					
					String gruposStr = gruposBuff.toString();

					if (!gruposStr.isEmpty()) {
						queTGFRAT.appendSql(" GROUP BY ").appendSql(gruposStr);
					}					
					
					queTGFRAT.addParameter(financeiroVO.asBigDecimal("NUFIN"));
					
					ResultSet rsTGFRAT = null;
					try {
						rsTGFRAT = queTGFRAT.executeQuery();
						
						// With no apportionment rows, one commitment is written at 100% with
						// sequence 0, using the parameters from TGMCFG. Otherwise each group gets
						// its own row, numbered 0, 1, 2 and so on.
						if (!rsTGFRAT.next()) {
							incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), parTGFMET.parCodNat, parTGFMET.parCodCenCus, parTGFMET.parCodProj, BigDecimal.ZERO, BigDecimalUtil.CEM_VALUE);
						} else {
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

	private void appendCampoSubstQuery(StringBuffer camposBuff, StringBuffer gruposBuff, DynamicVO cfgMetaVO, Map<String, Metas.CampoSubstituto> camposSubst, String campoSubst, String campoDefault, String alias) throws SQLException {
		if (cfgMetaVO.asBigDecimalOrZero(campoSubst).intValue() != 0) {
			// A substitute field configured for this goal takes precedence over the default
			// column.
			String campo = (camposSubst.containsKey(campoSubst) ? camposSubst.get(campoSubst).nome : campoDefault);
			camposBuff.append(campo);
			gruposBuff.append(campo).append(", ");
		} else {
			camposBuff.append("0");
		}
		
		camposBuff.append(" AS ").append(alias).append(", ");
	}

	public void atualizarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			// Returning here still closes the session in the finally block.
			if (!isCompromisso(cabVO.asDymamicVO("TipoOperacao"))) {
				return;
			}

			if (temAprovacao(cabVO.asBigDecimal("NUNOTA"))) {
				return;
			}

			inicializaQueries(jdbc);
			inicializaNota(cabVO);
			
			if ("S".equals(cabVO.asString("PENDENTE"))) {
				List<DynamicVO> novosCompromissos = lancarCompromissos(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER"));
				
				FinderWrapper finder = new FinderWrapper("Transferencia", "this.NUNOTA = ? AND this.TIPO = 'C'", nuNota);
				finder.setOrderBy("CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO, VALOR, VALOR_ORIG");
				List<DynamicVO> transfAnt = (List<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				finder.setWhere("this.NUNOTA = ? AND this.TIPO <> 'C'");
				List<DynamicVO> transfDifC = (List<DynamicVO>)dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				// Transfers are rewritten by default. The comparison runs only when both 'C' and
				// non-'C' transfers already exist. An empty new list counts as changed, because
				// its size differs from the non-empty old list.
				boolean alterado = true;
				
				if (!transfAnt.isEmpty() && !transfDifC.isEmpty()) { 
					alterado = novosCompromissos.isEmpty();
					
					if (novosCompromissos.size() == transfAnt.size()) {
						// The lists are compared by index, which assumes this comparator orders
						// items like the orderBy used for transfAnt.
						Collections.sort(novosCompromissos, new Metas.ComparadorCompromissos());
						String[] campos = { "CODMETA", "DTREF", "CODNAT", "CODPROJ", "CODCENCUS", "TIPO", "VALOR", "VALOR_ORIG" };
						
						comparacao: for (int i = 0; i < transfAnt.size(); i++) {
							DynamicVO antTransfVO = transfAnt.get(i);
							DynamicVO atualTransfVO = novosCompromissos.get(i);
							
							for (String campo : campos) {
								if ("VALOR-VALOR_ORIG".indexOf(campo) > -1) {
									// Only the stored values are rounded to 2 places before
									// comparing, so tiny scale differences don't force a rewrite.
									antTransfVO.setProperty(campo, BigDecimalUtil.getRounded(antTransfVO.asBigDecimalOrZero(campo), 2));
								}
								
								if (!StringUtils.safelyEquals(atualTransfVO.getProperty(campo), antTransfVO.getProperty(campo))) {
									alterado = true;
									break comparacao;
								}
							}
						}
					} else {
						alterado = true;
					}
				}
				
				if (alterado) {
					// This deletes every transfer of the note, not only type 'C', before
					// recreating them.
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
					BigDecimal numTransf = null;
					
					for (DynamicVO transfVO : novosCompromissos) {
						// The first entity is created without NUMTRANSF. The number read back from
						// it is then set on every later one, so all rows share it.
						transfVO.setProperty("NUMTRANSF", numTransf);
					    dwfEntityFacade.createEntity("Transferencia", (EntityVO) transfVO);
					    
					    if (numTransf == null) {
					    	numTransf = transfVO.asBigDecimal("NUMTRANSF");
					    }
					}
				}
			} else {
				// A note that is no longer pending keeps no transfers.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void validarCompromisso(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rsInd = null;
		ResultSet rsTGMTME = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaNota(cabVO);
			inicializaQueries(jdbc);
			
			IndProdServ indProdServ = getIndProdServ(nuNota);
			
			boolean possuiRateios = !dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();

			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			
			rsTGMTME = queTGMTME.executeQuery();

			while (rsTGMTME.next()) {
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));
				validarTGMTRA(cabVO, cfgMetaVO, possuiRateios, indProdServ.indProd, indProdServ.indServ);
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
