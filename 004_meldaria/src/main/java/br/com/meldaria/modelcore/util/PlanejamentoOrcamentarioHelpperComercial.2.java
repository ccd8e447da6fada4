package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Commercial budget planning helper. It writes planned values either as change rows awaiting
 * approval (AlteracaoMetaOrcamento) or directly as MetaAtual rows, one per period.
 */
public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

	private void processaDadosTGMAPO(EntityFacade entityFacade, JdbcWrapper jdbc, DynamicVO configMetaVO, BigDecimal codMeta, BigDecimal ano, Map<String, Row> mapDados, Map<String, FiltroEntidade> entidadeMap, BigDecimal codUsuario) throws Exception {
		
		// DHINTUNICO comes from the start date of the single-interval limitation. It stays null
		// when no such limitation is configured.
		DynamicVO limitacoesIntervaloUnicoVO = (DynamicVO)configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
		Timestamp dhIntunico = null;
		
		if (limitacoesIntervaloUnicoVO != null) {
			dhIntunico = limitacoesIntervaloUnicoVO.asTimestamp("DTINIC");
		}
		
		for(String key : mapDados.keySet()) {
			Map<String, Object> atributosFiltro = buildAtributos(key, entidadeMap);
			// Unlike the TGMMET path, RECDESP stays in the map here, so it becomes part of the
			// filter and is copied onto the change row.
			String recDesp = (String) atributosFiltro.get("RECDESP");
			if(recDesp == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01010", 
						new Exception("Erro interno, 'Tipo Meta' não foi informado no planejamento."));
			}
			
			ArrayList<Object> valoresFiltro = new ArrayList<>();
			// Values follow the clause order: CODMETA, CODSOLICITANTE, then the attributes in the
			// map's iteration order.
			valoresFiltro.add(codMeta);
			valoresFiltro.add(codUsuario);
			valoresFiltro.addAll(atributosFiltro.values());
			
			StringBuffer where = new StringBuffer();
			where.append(" CODMETA = ? ");
			where.append(" AND CODSOLICITANTE = ? ");
			
			Iterator<String> iteMet = atributosFiltro.keySet().iterator();
			while (iteMet.hasNext()) {
				where.append(" AND ").append(iteMet.next()).append(" =  ?");
			}
			// only previews whose solicitation is still pending approval
			where.append(" AND EXISTS (SELECT 1 FROM TGMSLO SLO WHERE SLO.CODMETA = this.CODMETA ");
	    	where.append("    \t\t   AND SLO.CODSOLICITANTE = this.CODSOLICITANTE  ");
	    	where.append("    \t\t   AND SLO.NUSOLICITACAO = this.NUSOLICITACAO  ");
	    	where.append("    \t\t   AND ( SLO.STATUS <> 'A' or SLO.DHAPROVACAO IS NULL)) ");
			
			Row row = mapDados.get(key);
			incluirAlterarPrevisaoMeta(entityFacade, atributosFiltro, where.toString(), valoresFiltro, row, codMeta, codUsuario, ano, dhIntunico);
		}
	}
	    
	private void processaDadosTGMMET(EntityFacade entityFacade, JdbcWrapper jdbc, DynamicVO configMetaVO, BigDecimal codMeta, Map<String, Timestamp> periodos, Map<String, Row> mapDados, Map<String, FiltroEntidade> entidadeMap) throws Exception {

		NativeSql queryDelete = null;
		
		try {
			Map<String, Object> camposMap = new HashMap<>();
			camposMap.put("CODMETA", codMeta);
			
			Timestamp hoje = TimeUtils.getNow();
			StringBuffer where = null;
			
			for(String key : mapDados.keySet()) {
				Map<String, Object> atributosFiltro = buildAtributos(key, entidadeMap);
				// RECDESP is removed here, so it never enters the TGMMET filter or its values. It
				// only decides which value column is written.
				String recDesp = (String) atributosFiltro.remove("RECDESP");
				if(recDesp == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01011", 
							new Exception("Erro interno, 'Tipo Meta' não foi informado no planejamento."));
				}
				
				Row row = mapDados.get(key);
				
				String campoPrevisto = "";
				Iterator<Map.Entry<String, Timestamp>> it = periodos.entrySet().iterator();
				while (it.hasNext()) {
					java.util.Map.Entry<String,java.sql.Timestamp> entry = it.next();
					Timestamp dtRef = entry.getValue();
					
					ArrayList<Object> valoresFiltro = new ArrayList<>();
					valoresFiltro.add(codMeta);
					valoresFiltro.add(dtRef);
					valoresFiltro.addAll(atributosFiltro.values());
					
					// The WHERE clause and the delete statement are built once, from the first
					// key's attribute names, and reused for every key and period. Every key must
					// therefore yield the same attribute names. The values are added in the map's
					// own iteration order so they line up with the placeholders.
					if(where == null) {
						where = new StringBuffer();
						
						where.append(" CODMETA = ? ");
						where.append(" AND DTREF = ? ");
						
						Iterator<String> iteMet = atributosFiltro.keySet().iterator();
						while (iteMet.hasNext()) {
							where.append(" AND ").append(iteMet.next()).append(" =  ?");
						}
						
						queryDelete = new NativeSql(jdbc);
						queryDelete.setReuseStatements(true);
						queryDelete.appendSql(" DELETE FROM TGMMET WHERE ");
						queryDelete.appendSql(where.toString());
						queryDelete.setBatchUpdateSize(100);
					}
					
					// the period key names the Row field holding the value
					Field field = row.getClass().getDeclaredField(entry.getKey());
					BigDecimal valor = (BigDecimal) field.get(row);
					if(valor != null) {
						if(configMetaVO != null) {
							
							// METAPORQTD = 'S' overrides RECDESP and sends the value to QTDPREV.
							// Otherwise 'R' writes PREVREC and any other code writes PREVDESP.
							if (configMetaVO.containsProperty("METAPORQTD") && "S".equalsIgnoreCase(configMetaVO.asString("METAPORQTD"))) {
								campoPrevisto = "QTDPREV";
							} else {
								campoPrevisto = recDesp.equals("R") ? "PREVREC" : "PREVDESP";
							}
						}
						
						// The value is stored without its sign, rounded to 2 places.
						camposMap.put(campoPrevisto, BigDecimalUtil.getRounded(valor.abs(), 2));
						camposMap.put("DTREF", dtRef);
						camposMap.put("DHALTER", hoje);
						
						incluirAlterarMeta(entityFacade, atributosFiltro, where.toString(), valoresFiltro, camposMap);
						
						// camposMap is shared across periods and keys. The value field is removed
						// after each write so that a key mapping to a different field, such as
						// PREVREC after PREVDESP, does not carry the old value along. CODMETA,
						// DTREF and DHALTER stay in the map and are overwritten on the next write.
						camposMap.remove(campoPrevisto);
					} else if(StringUtils.getEmptyAsNull(row.remover) != null){
						// A null value deletes only when the period key appears in row.remover.
						// Otherwise the stored meta for that period is left untouched.
						if(row.remover.indexOf(entry.getKey()) > -1){
							queryDelete.cleanParameters();
							queryDelete.addParameter(valoresFiltro);
							queryDelete.executeUpdate();
						} 
					}
				}
			}
			
			// Deletes are batched in groups of 100, and this sends the last partial batch.
			if(queryDelete != null) 
				queryDelete.flushBatchTail();
		} finally {
			// Runs even when a write fails, so the reused statement is always released.
			NativeSql.releaseResources(queryDelete);
		}
	}
	
	/**
	 * Updates the first pending change row matching the filter, or creates one linked to the
	 * user's solicitation.
	 */
	private void incluirAlterarPrevisaoMeta(EntityFacade entityFacade, Map<String, Object> atributosFiltro, String where, ArrayList<Object> valoresFiltro, Row row, BigDecimal codMeta, BigDecimal codUsuario, BigDecimal ano, Timestamp dhIntunico) throws Exception {
		Collection<PersistentLocalEntity> metasVO = entityFacade.findByDynamicFinder(new FinderWrapper("AlteracaoMetaOrcamento", where, valoresFiltro.toArray()));
		
		DynamicVO alteracaoOrcamentoVO = null;
		PersistentLocalEntity persistentMeta = null;
		
		if(!metasVO.isEmpty()) {
			persistentMeta = metasVO.iterator().next();
			alteracaoOrcamentoVO = (DynamicVO) persistentMeta.getValueObject();
		}
		
		if(alteracaoOrcamentoVO != null) {
			// This is called on update too, so editing an existing change reopens its solicitation
			// for approval. The returned row is not needed here.
			incluirAlterarSolicitacaoOrcamento(entityFacade, codMeta, codUsuario);
			
			builderAlteracaoOrcamento(alteracaoOrcamentoVO, atributosFiltro, row);
			persistentMeta.setValueObject((EntityVO) alteracaoOrcamentoVO);
		} else {
			alteracaoOrcamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AlteracaoMetaOrcamento");
			DynamicVO solicitacaoVO = incluirAlterarSolicitacaoOrcamento(entityFacade, codMeta, codUsuario);
			
			alteracaoOrcamentoVO.setProperty("DHINTUNICO", dhIntunico);
			alteracaoOrcamentoVO.setProperty("ANO", ano);
			alteracaoOrcamentoVO.setProperty("CODMETA", codMeta);
			// The new change row is linked to the solicitation found or created above.
			alteracaoOrcamentoVO.setProperty("CODSOLICITANTE", solicitacaoVO.asBigDecimal("CODSOLICITANTE"));
			alteracaoOrcamentoVO.setProperty("NUSOLICITACAO", solicitacaoVO.asBigDecimal("NUSOLICITACAO"));
			
			builderAlteracaoOrcamento(alteracaoOrcamentoVO, atributosFiltro, row);
			entityFacade.createEntity("AlteracaoMetaOrcamento", (EntityVO) alteracaoOrcamentoVO);
		}
	}
	
	/**
	 * Returns the user's open solicitation for this meta, creating one when none is pending or
	 * unapproved.
	 */
	private DynamicVO incluirAlterarSolicitacaoOrcamento(EntityFacade entityFacade, BigDecimal codMeta, BigDecimal codUsuario) throws Exception {
		DynamicVO solicitacoVO = null;
		String where = " this.CODMETA = ? AND this.CODSOLICITANTE = ? AND ( this.STATUS = 'P' or this.DHAPROVACAO IS NULL) ";
		FinderWrapper finder = new FinderWrapper("SolicitacaoLiberacaoOrcamento", where, new Object[]{codMeta, codUsuario});
		Collection<PersistentLocalEntity> persistentLocalEntity = entityFacade.findByDynamicFinder(finder);
		
		if (!persistentLocalEntity.isEmpty()) {
			PersistentLocalEntity persistentMeta = persistentLocalEntity.iterator().next();
			solicitacoVO = (DynamicVO) persistentMeta.getValueObject();
			// A pending or unapproved solicitation is reset to pending with no approval date, so
			// every new edit needs approval again.
			solicitacoVO.setProperty("STATUS", "P");
			solicitacoVO.setProperty("DHAPROVACAO", null);
			
			persistentMeta.setValueObject((EntityVO) solicitacoVO);
		} else {
			solicitacoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("SolicitacaoLiberacaoOrcamento");
			solicitacoVO.setProperty("CODMETA", codMeta);
			solicitacoVO.setProperty("CODSOLICITANTE", codUsuario);
			solicitacoVO.setProperty("DHSOLICITACAO", TimeUtils.getNow());
			
			entityFacade.createEntity("SolicitacaoLiberacaoOrcamento", (EntityVO) solicitacoVO);
		}
		
		return solicitacoVO;
	}
	
	private void builderAlteracaoOrcamento(DynamicVO vo, Map<String, Object> atributosFiltro, Row row) {
		for(String campoTGMFCT : atributosFiltro.keySet()) {
			vo.setProperty(campoTGMFCT, atributosFiltro.get(campoTGMFCT));
		}
		
		// Each monthly value is stored as an absolute value rounded to 2 places. A null month is
		// written as null.
		vo.setProperty("PREVISTO1", getAbsoluteAsNull(row.PREVISTO1));
		vo.setProperty("PREVISTO2", getAbsoluteAsNull(row.PREVISTO2));
		vo.setProperty("PREVISTO3", getAbsoluteAsNull(row.PREVISTO3));
		vo.setProperty("PREVISTO4", getAbsoluteAsNull(row.PREVISTO4));
		vo.setProperty("PREVISTO5", getAbsoluteAsNull(row.PREVISTO5));
		vo.setProperty("PREVISTO6", getAbsoluteAsNull(row.PREVISTO6));
		vo.setProperty("PREVISTO7", getAbsoluteAsNull(row.PREVISTO7));
		vo.setProperty("PREVISTO8", getAbsoluteAsNull(row.PREVISTO8));
		vo.setProperty("PREVISTO9", getAbsoluteAsNull(row.PREVISTO9));
		vo.setProperty("PREVISTO10", getAbsoluteAsNull(row.PREVISTO10));
		vo.setProperty("PREVISTO11", getAbsoluteAsNull(row.PREVISTO11));
		vo.setProperty("PREVISTO12", getAbsoluteAsNull(row.PREVISTO12));
	}
	
	private BigDecimal getAbsoluteAsNull (BigDecimal value) {
		if(value == null)
			return null;
		
		// For example, -12.3 becomes 12.30.
		return BigDecimalUtil.getRounded(value.abs(), 2);
	}
	
	// key format: NAME=VALUE pairs separated by "&!&"
	private Map<String, Object> buildAtributos(String chave, Map<String, FiltroEntidade> entidadeMap) {
		Map<String, Object> atributosFiltro = new HashMap<>();
		for (String campo : chave.split("&!&")) {
				
			String[] parts = campo.split("=");
			String name = parts[0];
			// String.split drops trailing empty strings, so "CODPROD=" yields one part and the
			// value becomes "0", while "CODPROD=15" gives "15". A value containing its own "=" is
			// cut at that sign.
			String value = parts != null && parts.length >= 2 ? StringUtils.getEmptyAsNull(parts[1]) : "0";
			
			if("RECDESP".equals(name))
				atributosFiltro.put("RECDESP", StringUtils.getEmptyAsNull(value));
			else if(!"ANO".equals(name)) {
				// Names with no entry in entidadeMap are dropped, as is ANO. MARCA stays text, and
				// every other field is converted to BigDecimal under its TGMMET column name.
				FiltroEntidade entidade = entidadeMap.get(name);
				if (entidade != null) {
					String campoTGMMET = entidade.fieldMET;
					if ("MARCA".equals(name)) {
						atributosFiltro.put(campoTGMMET, value);
					} else {
						atributosFiltro.put(campoTGMMET, BigDecimalUtil.valueOf(value));
					}
				}
			}
		}
		return atributosFiltro;
	}
	
	/**
	 * Approval is required only when approvers are configured and the user is not one of them.
	 * With no approvers, nothing needs approval.
	 */
	private boolean exigeAprovacaoOrcamento(DynamicVO configMetaVO, BigDecimal codUsuario) {
		Collection<DynamicVO> liberadoresVO = configMetaVO.asCollection("UsuarioLiberadorMeta");
		
		if (!liberadoresVO.isEmpty()) {
			return !ehUsuarioAprovador(liberadoresVO, codUsuario);
		}
		
		return false;
	}
	
	private boolean ehUsuarioAprovador(Collection<DynamicVO> liberadoresVO, BigDecimal codUsuario) {
		if (liberadoresVO != null) {
			for (DynamicVO vo : liberadoresVO) {
				// compareTo matches codes that differ only in scale, such as 5 and 5.0.
				if (codUsuario.compareTo(vo.asBigDecimal("CODUSU")) == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void incluirAlterarMeta(EntityFacade entityFacade, Map<String, Object> atributosFiltro, String where, Collection<Object> valoresFiltro, Map<String, Object> camposMap) throws Exception {
		FinderWrapper finder = new FinderWrapper("MetaAtual", where, valoresFiltro.toArray());
		Collection<PersistentLocalEntity> metasVO = entityFacade.findByDynamicFinder(finder);
		
		// Only the first matching row is updated.
		if(!metasVO.isEmpty()) {
			PersistentLocalEntity persistentMeta = metasVO.iterator().next();
			DynamicVO metaVO = (DynamicVO) persistentMeta.getValueObject();
			for(String campo : camposMap.keySet()) {
				metaVO.setProperty(campo, camposMap.get(campo));
			}
			
			persistentMeta.setValueObject((EntityVO) metaVO);
		} else {
			DynamicVO metaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MetaAtual");
			
			for(String campo : camposMap.keySet()) {
				metaVO.setProperty(campo, camposMap.get(campo));
			}
			
			Iterator<String> iteMet = atributosFiltro.keySet().iterator();
			while (iteMet.hasNext()) {
				String campoTGMMET = iteMet.next();
				// RECDESP is skipped when the filter is copied onto a new meta row.
				if (!"RECDESP".equals(campoTGMMET)) {
					metaVO.setProperty(campoTGMMET, atributosFiltro.get(campoTGMMET));
				}
			}
			entityFacade.createEntity("MetaAtual", (EntityVO) metaVO);
		}
	}
	
	@Override
	protected NativeSql getQueryEntidade(String entidadeDetalhe, JdbcWrapper jdbc,
			String expression, boolean ordenarPelaPK, BigDecimal codEmp) throws Exception {
	       NativeSql query = null;
	        if ("Natureza".equals(entidadeDetalhe)) {
	            query = getQueryHierarquica(jdbc, expression, "CODNAT", "DESCRNAT", "CODNATPAI", "ANALITICA", "GRAU", "TGFNAT", "Natureza", "MASCNATUREZA", "Natureza", "ATIVA");
	        } else if ("MarcaProduto".equals(entidadeDetalhe)) {
	            query = getQueryMarca(jdbc, expression);
	        } else if ("Executante".equals(entidadeDetalhe)) {
	        	query = getQueryTGFVEN(jdbc,expression,"'E'", ordenarPelaPK);
	        } else if ("VendedorItem".equals(entidadeDetalhe)) {
	        	// VendedorItem reads TGFVEN, so references to it in the expression are renamed to
	        	// Vendedor. It lists seller types R, S, T, V and G, while Vendedor also includes
	        	// C.
	        	if(expression != null) 
	        		expression = StringUtils.replaceString(expression, "VendedorItem", "Vendedor");
	        	query = getQueryTGFVEN(jdbc,expression,"'R', 'S', 'T', 'V', 'G'", ordenarPelaPK);
	        } else if ("Vendedor".equals(entidadeDetalhe)) {
	        	query = getQueryTGFVEN(jdbc,expression,"'C', 'R', 'S', 'T', 'V', 'G'", ordenarPelaPK);
	        } else if ("Gerente".equals(entidadeDetalhe)) {
	        	query = getQueryGerente(jdbc,expression, ordenarPelaPK);
	        } else if ("Empresa".equals(entidadeDetalhe)) {
	          query = getQueryEntity(jdbc, expression, "Empresa", "TSIEMP", "CODEMP", "NOMEFANTASIA", ordenarPelaPK, "Empresa");
	        } else if ("Parceiro".equals(entidadeDetalhe)) {
	          query = getQueryEntity(jdbc, expression, "Parceiro", "TGFPAR", "CODPARC", "NOMEPARC", ordenarPelaPK, "Parceiro");
	        } else if ("Produto".equals(entidadeDetalhe)) {
	          query = getQueryEntity(jdbc, expression, "Produto", "TGFPRO", "CODPROD", "DESCRPROD", ordenarPelaPK, "Produto");
	        } else if ("UnidadeFederativa".equals(entidadeDetalhe)) {
	        	query = getQueryEntity(jdbc, expression, "UnidadeFederativa", "TSIUFS", "CODUF", "DESCRICAO", ordenarPelaPK, null);
	        } else if ("Cidade".equals(entidadeDetalhe)) {
	        	query = getQueryEntity(jdbc, expression, "Cidade", "TSICID", "CODCID", "NOMECID", ordenarPelaPK, null);
	        } else if ("Pais".equals(entidadeDetalhe)) {
	        	query = getQueryEntity(jdbc, expression, "Pais", "TSIPAI", "CODPAIS", "DESCRICAO", ordenarPelaPK, null);
	        } else if ("LocalEstoque".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODLOCAL", "DESCRLOCAL", "CODLOCALPAI", "ANALITICO", "GRAU", "TGFLOC", "LocalEstoque", "MASCLOCAL", null, "ATIVO");
	        } else if ("GrupoProduto".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODGRUPOPROD", "DESCRGRUPOPROD", "CODGRUPAI", "ANALITICO", "GRAU", "TGFGRU", "GrupoProduto", "MASCGRUPOPROD", "Grupo de Produto", "ATIVO");
	        } else if ("Perfil".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODTIPPARC", "DESCRTIPPARC", "CODTIPPARCPAI", "ANALITICO", "GRAU", "TGFTPP", "Perfil", "MASCTIPOPARC", null, "ATIVO");
	        } else if ("CentroResultado".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODCENCUS", "DESCRCENCUS", "CODCENCUSPAI", "ANALITICO", "GRAU", "TSICUS", "CentroResultado", "MASCCENCUS", "Centro de Resultado", "ATIVO");
	        } else if ("GrupoNaturezas".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODGRUPONAT", "DESCRGRUPONAT", "CODGRUPONATPAI", "ANALITICO", "GRAU", "TGFGNT", "GrupoNaturezas", "MASCGRUPONAT", null, "ATIVO");
	        } else if ("Projeto".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODPROJ", "IDENTIFICACAO", "CODPROJPAI", "ANALITICO", "GRAU", "TCSPRJ", "Projeto", "MASCPROJETO", "Projeto", "ATIVO");
	        } else if ("Regiao".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODREG", "NOMEREG", "CODREGPAI", "ANALITICA", "GRAU", "TSIREG", "Regiao", "MASCREGIAO", null, "ATIVA" );
	        } else {
	            // Any other entity name is rejected with CORE_E01012.
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01012", new Exception("Planejamento Orçamento não esta preparado para a Entidade " + entidadeDetalhe + " como detalhe."));
	        }
	        return query;
	    }
		
		private NativeSql getQueryGerente(JdbcWrapper jdbc,String expression, boolean ordernarPorPK) throws Exception {
			NativeSql query = new NativeSql(jdbc);
	        
	        query.appendSql(" SELECT ");
	        query.appendSql("  GER.CODVEND AS PK, ");
	        query.appendSql("  GER.APELIDO AS DESCRICAO, ");
	        query.appendSql("  '-999999999' AS PK_PAI, ");
	        query.appendSql("  'S' AS ANALITICA ");
	        query.appendSql(" \tFROM ");   
	        query.appendSql("     TGFVEN GER ");
	        // Only type G sellers that manage at least one seller are listed. Every row gets the
	        // same parent value and is marked analytic.
	        query.appendSql("     WHERE GER.TIPVEND = 'G' ");
	        query.appendSql("     AND EXISTS (SELECT 1 FROM TGFVEN V WHERE CODGER = GER.CODVEND) "); 
	        
	        adicionarCriteria(query, "Vendedor", expression);
            adicionarFiltroCentralCertificacao(query, "Vendedor", "TGFVEN", "CODVEND");         
	        
	        if(ordernarPorPK) {
	        	query.appendSql("\tORDER BY PK");
	        } else {
	        	query.appendSql("\tORDER BY DESCRICAO");
	        }
	        
	        return query;
	}
	
}
