package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Metas {

	private BigDecimal nuNota;
	
	private Timestamp dtMov;
	private BigDecimal codTipOper;
	private BigDecimal codNat;
	/**
	 * Starts at zero; the financial path overwrites it with the record's center, using zero when
	 * absent.
	 */
	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codProj;
	private BigDecimal codGrupoProd;
	private BigDecimal codReg;
	private Timestamp dtEntSai;
	private Timestamp dtNeg;
	private EntityFacade dwfEntityFacade;

	private Timestamp dtVenc;
	private BigDecimal nuFin;	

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
		/**
		 * Both indices default to 1.
		 */
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ = BigDecimal.ONE;
		
		public IndProdServ() {
			
		}
	}

	/**
	 * Replaces each public field of parTGFMET in the user filter with its value, then evaluates
	 * the filter in the database. A field named parCodNat becomes CODNAT, so "FIN.CODNAT = 10"
	 * with value 5 becomes "5 = 10" and the filter is not met.
	 */
	private boolean isParametrosAtendemFiltroRealizado(ParametrosTGFMET parTGFMET, JdbcWrapper jdbc) throws Exception {

		boolean atende = false;
		NativeSql queValidaFiltro = new NativeSql(jdbc);
		try {
			String filtro = this.getFiltroRealizado();
			//Substitui os valores dos parâmetros
			for (Field field : parTGFMET.getClass().getFields()){
				String fieldName = field.getName();
				// Field names must carry a three-character prefix; a shorter name would throw and
				// make the filter count as met.
				fieldName = fieldName.substring(3);	//Remove o "par"
				fieldName = fieldName.toUpperCase();
				
				Pattern pattern = Pattern.compile("(\\w*[\\s\\.]"+fieldName+"|"+fieldName+")");
				filtro = pattern.matcher(filtro).replaceAll(field.get(parTGFMET).toString());
			}
			
			queValidaFiltro.appendSql("SELECT 1 FROM DUAL WHERE "+filtro);
			atende = queValidaFiltro.executeQuery().next();
		} catch (Exception e) {
			atende = true;
		} finally {
			NativeSql.releaseResources(queValidaFiltro);
		}
		return atende;
	}

	/**
	 * Verifica se a opção de utilização de cache do Orçamento Realizado está habilitada
	 */
	private boolean usaCacheRealizado() throws Exception{
		return MGECoreParameter.getParameterAsBoolean("mge.cache.valida.realizado.metas");
	}

	/**
	 * Recupera o filtro definido pelo usuário a ser aplicado ao Orçamento Realizado.
	 */
	private String getFiltroRealizado() throws Exception {
		return StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("com.orcamento.filtro.realizado"));
	}

	public NativeSql getTGMTME(boolean isFinanceiro, JdbcWrapper jdbc) {
		NativeSql queTGMTME = new NativeSql(jdbc);
		queTGMTME.appendSql("SELECT TME.CODMETA");
		queTGMTME.appendSql("\tFROM TGMTME TME , TGMCFG CFG ");
		queTGMTME.appendSql("WHERE TME.CODTIPOPER = ? ");
		queTGMTME.appendSql(" AND TME.CODMETA = CFG.CODMETA ");
		queTGMTME.appendSql(" AND CFG.ATIVO = 'S' ");
		// Only goals with at least one of nature, result center or project configured are
		// returned.
		queTGMTME.appendSql(" AND (CFG.NATUREZA <> 0 OR CFG.CENTRORESULTADO <> 0 OR CFG.PROJETO <> 0) ");//Preenchido algo
		if (isFinanceiro) {
			// For financial records, goals that use any product-side dimension are excluded, and
			// only message types L and S are kept.
			queTGMTME.appendSql(" AND (CFG.PRODUTO = 0 AND CFG.CONTROLE = 0 AND CFG.GRUPO = 0 AND CFG.LOCAL = 0 AND CFG.MARCA = 0) "); // Nada preenchido, exceto finanças
			queTGMTME.appendSql(" AND CFG.TIPOMSG IN ('L','S') ");
		}
		return queTGMTME;
	}

	public void atualizarCompromissoFin(DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			inicializaQueries( jdbc );
			
			// A financial record has no product group or region, so these are zeroed instead of
			// keeping values from a previous call.
			codGrupoProd = BigDecimal.ZERO;
			codCenCus = financeiroVO.asBigDecimalOrZero("CODCENCUS");
			codNat = financeiroVO.asBigDecimalOrZero("CODNAT");
			codProj = financeiroVO.asBigDecimalOrZero("CODPROJ");
			codReg = BigDecimal.ZERO;
			dtNeg = financeiroVO.asTimestamp("DTNEG");
			nuFin = financeiroVO.asBigDecimal("NUFIN");
			dtVenc = financeiroVO.asTimestamp("DTVENC");
			dtMov = financeiroVO.asTimestamp("DHMOV");
			dtEntSai = financeiroVO.asTimestamp("DTENTSAI");
			
			// Drops this record's earlier 'C' commitments first, so a rerun replaces them instead
			// of adding duplicates.
			dwfEntityFacade.removeByCriteria( new FinderWrapper("Transferencia","this.NUFIN = ? AND TIPO = 'C'",financeiroVO.asBigDecimal("NUFIN")));
			
			NativeSql queTGMTME = getTGMTME(true, jdbc);
			queTGMTME.addParameter(financeiroVO.asBigDecimal("CODTIPOPER"));
			
			ResultSet rsTGMTME = queTGMTME.executeQuery();
			
			while (rsTGMTME.next()) {
				
				// Period 10 configurations are skipped, and only the first configuration found is
				// used.
				Collection<?> cfgMetas = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("ConfiguracaoMeta","PERIODO <> 10 AND this.CODMETA=?", rsTGMTME.getBigDecimal("CODMETA")));
				
				if (cfgMetas.iterator().hasNext()) {
					
					DynamicVO cfgMetaVO = (DynamicVO) cfgMetas.iterator().next();
	
					if ("B".equals(cfgMetaVO.asString("TIPODATA"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00980" , new IllegalStateException("Não preparado para Orçamento por data da Baixa."));
					} else if ("M-L".indexOf(cfgMetaVO.asString("TIPVLR")) > -1 || "P".equals(cfgMetaVO.asString("TIPQTD"))) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00981", new IllegalStateException("Não preparado para Lucro, Margem ou Peso em Orçamento Financeiro."));
					} else {
						
						// Verifica se o campo Controle está informado
						if (cfgMetaVO.asBigDecimalOrZero("CONTROLE").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00982", new IllegalStateException("Não pode usar o campo Controle em Orçamento Financeiro."));
						}
						// Verifica se o campo Local está informado
						if (cfgMetaVO.asBigDecimalOrZero("LOCAL").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00983", new IllegalStateException("Não pode usar o campo Local em Orçamento Financeiro."));
						}
						// Verifica se o campo Produto está informado
						if (cfgMetaVO.asBigDecimalOrZero("PRODUTO").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00984", new IllegalStateException("Não pode usar o campo Produto em Orçamento Financeiro."));
						}
						// Verifica se o campo Grupo está informado
						if (cfgMetaVO.asBigDecimalOrZero("GRUPO").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00985", new IllegalStateException("Não pode usar o campo Grupo de Produtos em Orçamento Financeiro."));
						}
						// Verifica se o campo Marca está informado
						if (cfgMetaVO.asBigDecimalOrZero("MARCA").intValue() != 0) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00986", new IllegalStateException("Não pode usar o campo Marca em Orçamento Financeiro."));
						}
						
						StringBuffer camposBuff = new StringBuffer();
						StringBuffer gruposBuff = new StringBuffer();
						
						Map<String, CampoSubstituto> camposSubst = carregaCamposSubstitutos(rsTGMTME.getBigDecimal("CODMETA"));
						
						sqlTGMCFG.cleanParameters();
						sqlTGMCFG.setNamedParameter("CODTIPOPER", financeiroVO.asBigDecimal("CODTIPOPER"));
						sqlTGMCFG.setNamedParameter("CODMETA", rsTGMTME.getBigDecimal("CODMETA"));
						
						ResultSet rsetTGMCFG = null;
						ParametrosTGFMET parTGFMET = null;
						
						
						try {

							// Obtem o conjunto de valores dos parâmetros para a Configuração de Meta corrente
							rsetTGMCFG = sqlTGMCFG.executeQuery();

							// Realiza a verificação da existencia de registros
							rsetTGMCFG.next();
							parTGFMET = buildParametrosMeta( rsetTGMCFG, camposSubst );
							
						} finally {
							JdbcUtils.closeResultSet( rsetTGMCFG );
						}
						
						appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "NATUREZA", "CODNAT", "CODNAT");
						appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "CENTRORESULTADO", "CODCENCUS", "CODCENCUS");
						appendCampoSubstQuery(camposBuff, gruposBuff, cfgMetaVO, camposSubst, "PROJETO", "CODPROJ", "CODPROJ");
						
						// Remove a vírgula final da lista de agrupamento
						if (gruposBuff.length() > 0) {
							// Removes only the comma of the trailing ", ", so "CODNAT, CODPROJ, "
							// becomes "CODNAT, CODPROJ ".
							gruposBuff.replace(gruposBuff.length()-2, gruposBuff.length()-1, "");
						}
						
						// TGFRAT is read without a FIN alias, so qualified column names would not
						// resolve.
						StringUtils.replaceString("FIN.", "", camposBuff, true);
						StringUtils.replaceString("FIN.", "", gruposBuff, true);
						
						NativeSql queTGFRAT = new NativeSql(jdbc);
						// camposBuff always ends with ", ", so the SUM column follows directly. An
						// example select list is "CODNAT AS CODNAT, 0 AS CODCENCUS, CODPROJ AS
						// CODPROJ, SUM(PERCRATEIO)".
						queTGFRAT.appendSql("SELECT ").appendSql(camposBuff.toString()).appendSql(" SUM(PERCRATEIO) AS PERCRATEIO");
						queTGFRAT.appendSql(" FROM TGFRAT ");
						queTGFRAT.appendSql(" WHERE ORIGEM = 'F' ");
						queTGFRAT.appendSql(" AND NUFIN = ? ");

						String gruposStr = gruposBuff.toString();

						// With no dimension selected there is nothing to group by, and the
						// aggregate yields a single row.
						if (!gruposStr.isEmpty()){
							queTGFRAT.appendSql(" GROUP BY ").appendSql(gruposStr);
						}
						queTGFRAT.addParameter(financeiroVO.asBigDecimal("NUFIN"));
						
						ResultSet rsTGFRAT = null;
						try {
							rsTGFRAT = queTGFRAT.executeQuery();

							// Realiza a verificação da existencia de registros
							if (!rsTGFRAT.next()) {
								// Without apportionment rows, one commitment is written at 100%
								// using the configuration parameters, with sequence 0.
								incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), parTGFMET.parCodNat, parTGFMET.parCodCenCus, parTGFMET.parCodProj, BigDecimal.ZERO, BigDecimalUtil.CEM_VALUE);

							} else {
								
								// Each apportionment row gets its own sequence, starting at 0.
								int seq = 0;
								do {
									incluirCompromissoFin(cfgMetaVO, financeiroVO.asBigDecimal("NUFIN"), rsTGMTME.getBigDecimal("CODMETA"), rsTGFRAT.getBigDecimal("CODNAT"), rsTGFRAT
											.getBigDecimal("CODCENCUS"), rsTGFRAT.getBigDecimal("CODPROJ"), BigDecimalUtil.valueOf(seq), rsTGFRAT.getBigDecimal("PERCRATEIO"));
									seq++;
								} while(rsTGFRAT.next());								
								
							}
							
						} finally {
							JdbcUtils.closeResultSet(rsTGFRAT);
						}
					}
				}
			}
			rsTGMTME.close();
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}
	
	/**
	 * An unconfigured dimension becomes the literal 0 under the same alias. This keeps the CODNAT,
	 * CODCENCUS and CODPROJ columns readable by name in every case. Only configured dimensions
	 * enter the GROUP BY, using the substitute column name when one exists.
	 */
	private void appendCampoSubstQuery(StringBuffer camposBuff, StringBuffer gruposBuff, DynamicVO cfgMetaVO, Map<String, CampoSubstituto> camposSubst, String campoSubst, String campoDefault, String alias) throws SQLException {

		if (cfgMetaVO.asBigDecimalOrZero(campoSubst).intValue() != 0) {
			String campo = camposSubst.containsKey(campoSubst) ? camposSubst.get(campoSubst).nome : campoDefault;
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
			
			// Carrega o tipo de operação quando ainda não estiver populado
			if (cabVO.asDymamicVO("TipoOperacao") == null) {
				
				EntityDAO dao = EntityDAOLocator.getSingleton().findEntityDAOByName( "mge-dwf:CabecalhoNota" );
				dao.populateDeattachedValueObject( cabVO, null, false, false, false, false );
				
			} 
			
			// Commitments are maintained only for commitment operations whose note has no
			// approval.
			if ( isCompromisso( cabVO.asDymamicVO( "TipoOperacao" ) )
					&& !temAprovacao( cabVO.asBigDecimal("NUNOTA" ) ) ){
							
				inicializaQueries(jdbc);
				inicializaNota(cabVO);
				
				// A note that is not pending loses all its transfers; a pending one has its
				// commitments recomputed and compared.
				if ("S".equals(cabVO.asString("PENDENTE"))) {
										
					List<DynamicVO> novosCompromissos = lancarCompromissos( cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPOPER") );
					FinderWrapper finder = new FinderWrapper("Transferencia", "this.NUNOTA = ? AND this.TIPO = 'C'", nuNota);
					// The stored and new lists are compared position by position, so both must be
					// in the same order. The sort fields here match the compared fields.
					finder.setOrderBy("CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO, VALOR, VALOR_ORIG");
					List<DynamicVO> transfAnt = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO( finder );
					
					// The finder is reused, so this query keeps the same parameter and ordering.
					finder.setWhere("this.NUNOTA = ? AND this.TIPO <> 'C'");
					List<DynamicVO> transfDifC = (List<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO( finder );
					
					boolean alterado = true;
					boolean temPlanejamento = verificaPlanejamentoOrcamentario();
					// If either list is empty, the transfers are treated as changed.
					if (transfAnt.isEmpty() || transfDifC.isEmpty()) {
						
						alterado = true;
						
					} else {

						alterado = novosCompromissos.isEmpty();
						
						if (novosCompromissos.size() == transfAnt.size()) {
							
							Collections.sort(novosCompromissos, new ComparadorCompromissos());
							String[] campos = new String[]{"CODMETA", "DTREF", "CODNAT", "CODPROJ", "CODCENCUS", "TIPO", "VALOR", "VALOR_ORIG"};
							
							L1: for (int i = 0; i < transfAnt.size(); i++) {
								
								DynamicVO antTransfVO = transfAnt.get(i);
								DynamicVO atualTransfVO = novosCompromissos.get(i);
								
								for (String campo : campos) {
									
									// This matches both VALOR and VALOR_ORIG. Values are compared
									// after rounding to 2 decimals, so 10.004 and 10.001 count as
									// equal.
									if ("VALOR-VALOR_ORIG".indexOf(campo) > -1){
										antTransfVO.setProperty(campo, BigDecimalUtil.getRounded(antTransfVO.asBigDecimalOrZero(campo),2));
										BigDecimal antVal = BigDecimalUtil.getRounded(antTransfVO.asDouble(campo),2);
										BigDecimal atualVal = BigDecimalUtil.getRounded(atualTransfVO.asDouble(campo),2);
										if (antVal.compareTo(atualVal) != 0) {

											alterado = true;
											break L1;
										}
									} else if (!StringUtils.safelyEquals((Object) atualTransfVO.getProperty(campo), (Object) antTransfVO.getProperty(campo))) {											
										alterado = true;
										break L1;
									}
								}
							}
						} else {
							alterado = true;
						}
						
					}
		
					// Without budget planning, changed transfers are only removed. With planning
					// they are removed and recreated; unchanged ones are kept.
					if (alterado && !temPlanejamento) {
						dwfEntityFacade.removeByCriteria( new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
					} else if (alterado && temPlanejamento) {
						
						
						dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
						
						BigDecimal numTransf = null;
						BigDecimal codMeta = null;
						
						// The first transfer of each goal is created with a null NUMTRANSF. Its
						// generated number is then reused by the following transfers while the
						// goal code stays the same.
						for (DynamicVO transfVO : novosCompromissos) {
							
							if ((codMeta == null) || (codMeta.compareTo(transfVO.asBigDecimal("CODMETA")) != 0)) {
								numTransf = null;
								codMeta = transfVO.asBigDecimal("CODMETA");
							}
							
							transfVO.setProperty("NUMTRANSF", numTransf);
							dwfEntityFacade.createEntity("Transferencia",(EntityVO) transfVO);
							
							if (numTransf == null) {
								numTransf = transfVO.asBigDecimal("NUMTRANSF");
							}
						}
					}
				} else {
					dwfEntityFacade.removeByCriteria( new FinderWrapper("Transferencia", "NUNOTA = ?", nuNota));
				}
			}
		} finally {
			JdbcWrapper.closeSession( jdbc );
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
			
			IndProdServ indProdServ = getIndProdServ( nuNota );
			
			// Apportionments of origin 'E' are looked up with the note number in the NUFIN column.
			boolean possuiRateios = !dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper("RateioRecDesp", "ORIGEM = 'E' AND NUFIN = ?", nuNota)).isEmpty();
			boolean temPlanejamento = verificaPlanejamentoOrcamentario();
			NativeSql queTGMTME = getTGMTME(false, jdbc);
			queTGMTME.addParameter(codTipOper);
			
			rsTGMTME = queTGMTME.executeQuery();
			
			// next() runs before the planning flag is checked. Without planning, no goal is
			// validated.
			while (rsTGMTME.next() && temPlanejamento) {
				DynamicVO cfgMetaVO = getCfgMetaCompromisso(rsTGMTME.getBigDecimal("CODMETA"));
				validarTGMTRA(cabVO, cfgMetaVO, possuiRateios, indProdServ.indProd, indProdServ.indServ);
			}
		} finally {
			JdbcUtils.closeResultSet(rsInd);
			JdbcUtils.closeResultSet(rsTGMTME);
			JdbcWrapper.closeSession( jdbc );
		}
	}	

}
