package br.com.meldaria.modelcore.facades;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.SerialFieldMetadata;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.helper.TelasAdicionaisHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.ProtecDataUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class TelasAdicionaisBean implements SessionBean {
	private SessionContext context;

	public void importarCamposAdicionais(ServiceContext ctx) throws MGEModelException { 
		// Set when a description changed, options were rebuilt, or a field was created. It is
		// returned as the "importado" attribute.
		boolean campoImportadoFlag = false;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
 		try {
 			hnd = JapeSession.open();
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = coreFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql camposAdicionaisSql = new NativeSql(jdbc);
			camposAdicionaisSql.appendSql(" SELECT * ");
			camposAdicionaisSql.appendSql(" FROM TSICOL COL  ");
			camposAdicionaisSql.appendSql("      INNER JOIN TSITAB TAB ON (COL.NUTABSIS = TAB.NUTABSIS)");
			camposAdicionaisSql.appendSql(" WHERE UPPER(TAB.CODTABELA) = ? ");
			Element instancia = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
			String nomeTabela = XMLUtils.getAttributeAsString(instancia, "nometab");
			camposAdicionaisSql.addParameter(nomeTabela);
			
			ResultSet camposAdicionaisResultSet = camposAdicionaisSql.executeQuery();
			Map<String, BigDecimal> foreignKeyCampoMap = new HashMap<>();
			DatabaseMetaData metadata = jdbc.getConnection().getMetaData();
			
			Collection<CampoVO> camposAdicionais = new ArrayList<>();
			Map<String, String> foreignKeyNamesByField = new HashMap<>();
			
			//Percorre o resultset importando apenas os campos adicionais que ainda não foram importados
			while (camposAdicionaisResultSet.next()) {
				String tipoCampo = null;
				String nomeCampo = camposAdicionaisResultSet.getString("CODCOLUNA").trim();
				// Trimming first makes a blank-only description count as empty, so the column code
				// is used as the description.
				String descrCampo = StringUtils.getEmptyAsNull(camposAdicionaisResultSet.getString("NOMECOLUNA").trim());
				//A descrição dos campos adicionais é opcional
				descrCampo = (descrCampo != null) ? descrCampo : nomeCampo;
				
				//Verifica se o campo adicional ainda não existe no DD
				Collection<CampoVO> campoAdicionalExistente = coreFacade
						.findByDynamicFinder(new FinderWrapper("dd.Campo", "UPPER(NOMECAMPO) = ? AND UPPER(NOMETAB) = ?",
								new Object[] {camposAdicionaisResultSet.getString("CODCOLUNA").toUpperCase().trim(),nomeTabela.toUpperCase()}));
				if(!campoAdicionalExistente.isEmpty()) {
					//Verifica se a descrição do campo no DD é diferente da descrição do sis
					PersistentLocalEntity persistentLocal = (PersistentLocalEntity) campoAdicionalExistente.iterator().next();  
					CampoVO campoAdicionalExistenteVO = (CampoVO) persistentLocal.getValueObject();
					boolean isChanged = false;
					if (!campoAdicionalExistenteVO.getDescricao().equals(descrCampo)) {
						campoAdicionalExistenteVO.setDescricao(descrCampo);
						isChanged = true;
						campoImportadoFlag = true;
					}
					
					//Verifica se o campo é de opções (alterou o campo após ser importado para o DD) e atualiza as mesmas
					String tipoMGE = camposAdicionaisResultSet.getString("TIPO").toUpperCase().trim();
					// Type "M" fields are always removed and recreated with freshly built options,
					// even when nothing changed, so the flag is always set for them.
					if (tipoMGE.equals("M")) {
						int tamanhoMGE = camposAdicionaisResultSet.getInt("TAMCAMPO");
						Collection<EntityVO> opcoesNew = getOpcoesAndAlterTable(tipoMGE,
								camposAdicionaisResultSet.getString("OPCOESCOMBO"), tamanhoMGE, coreFacade, jdbc);
						// Reset because the row is removed and recreated below from this same VO,
						// which already holds any new description. Calling setValueObject at 120
						// on the removed entity must be skipped.
						isChanged = false;
						coreFacade.removeByCriteria(
								new FinderWrapper("dd.Campo", "UPPER(NOMECAMPO) = ? AND UPPER(NOMETAB) = ?",
										new Object[] {
												camposAdicionaisResultSet.getString("CODCOLUNA").toUpperCase().trim(),
												nomeTabela.toUpperCase() }));
						campoAdicionalExistenteVO.setOpcoes(opcoesNew);
						coreFacade.createEntity("dd.Campo", campoAdicionalExistenteVO);
						campoImportadoFlag = true;
					}
					if (isChanged) {
						persistentLocal.setValueObject(campoAdicionalExistenteVO);
						campoImportadoFlag = true;
					}
					// Fields already in the dictionary never reach camposAdicionais or
					// foreignKeyNamesByField, so no lookup relationship is created for them here,
					// even when they have an FK.
					continue;
				}
				
				//Recupera os meta dados do banco de dados para determinar o tipo do campo
				ResultSet columnsResultSet = metadata.getColumns(null, metadata.getUserName(), nomeTabela, nomeCampo);
				if (columnsResultSet.next()) {
					String tipoMGE = camposAdicionaisResultSet.getString("TIPO").toUpperCase().trim();
					int tamanhoMGE = camposAdicionaisResultSet.getInt("TAMCAMPO");
					tipoCampo = getTipoCampoFromSis(tipoMGE);
					String mascara = StringUtils.getEmptyAsNull(camposAdicionaisResultSet.getString("MASCARA"));
					Collection<EntityVO> opcoes = getOpcoesAndAlterTable(tipoMGE,
							camposAdicionaisResultSet.getString("OPCOESCOMBO"), tamanhoMGE, coreFacade, jdbc);
					
					//Cria o value object do campo adicional com os dados recuperados
					CampoVO campoAdicionalVO = (CampoVO) coreFacade.getDefaultValueObjectInstance("dd.Campo", CampoVO.class);
					campoAdicionalVO.setNumero(null);
					campoAdicionalVO.setNomeTabela(nomeTabela);
					campoAdicionalVO.setNome(nomeCampo);
					campoAdicionalVO.setDescricao(descrCampo);
					campoAdicionalVO.setTipo(tipoCampo);
					// Presentation rule: any options give "O"; type "T" with size at least 100
					// gives "T" (100 gives "T", 99 gives "P"); everything else gives "P".
					if (!opcoes.isEmpty()) {
						campoAdicionalVO.setTipoApresentacao("O");
					} else if ("T".equals(tipoMGE) && tamanhoMGE >= 100) {
						campoAdicionalVO.setTipoApresentacao("T");
					} else {
						campoAdicionalVO.setTipoApresentacao("P");
					}
					if(mascara != null) {
						campoAdicionalVO.setMascara(mascara);
					}
					if (!opcoes.isEmpty()) {
						campoAdicionalVO.setOpcoes(opcoes);
					}
					campoAdicionalVO.setAdicional("S");
					camposAdicionais.add(campoAdicionalVO);
					String foreingKeyName = StringUtils.getEmptyAsNull(camposAdicionaisResultSet.getString("FK"));
					if (foreingKeyName != null) {
						foreignKeyNamesByField.put(campoAdicionalVO.getNome(), foreingKeyName.trim());
					}
				}
			}
			
			//Importa os campos adicionais para o DD
			for (CampoVO campoAdicionalVO : camposAdicionais) {
				PersistentLocalEntity campoEntity = (PersistentLocalEntity) coreFacade.createEntity("dd.Campo", campoAdicionalVO);
				String foreingKeyName = foreignKeyNamesByField.get(campoAdicionalVO.getNome());
				if (foreingKeyName != null) {
					// Maps the constraint name to the first primary key value of the new dd.Campo
					// row. Only fields created in this call can be linked in the loop over
					// imported keys.
					foreignKeyCampoMap.put(foreingKeyName, (BigDecimal) ((EntityPrimaryKey) campoEntity.getPrimaryKey()).getValues()[0]);
				}
				campoImportadoFlag = true;
			}
			
			BigDecimal nuInstOrigem = XMLUtils.getAttributeAsBigDecimal(instancia, "nuinst");
			HashMap<String, String> campoTabelaIncompativel = new HashMap<>();
			if(!foreignKeyCampoMap.isEmpty()) {
				//Cria relacionamentos de Pesquisa para os novos campos importados
				ResultSet fksRSet = metadata.getImportedKeys(null, metadata.getUserName(), nomeTabela);
				
				FinderWrapper tabelaFinder = new FinderWrapper("dd.Instancia", "this.nomeTabela = ? AND this.numeroPai IS NULL ");
				tabelaFinder.setOrderBy("this.numero");
				
				FinderWrapper campoFinder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ? ");
					
				while(fksRSet.next()){
					String foreignKeyName = fksRSet.getString("FK_NAME");
					if(foreignKeyCampoMap.containsKey(foreignKeyName)){
						String nomeTabDest = fksRSet.getString("PKTABLE_NAME").toUpperCase();
						String nomeCampoDest = fksRSet.getString("PKCOLUMN_NAME").toUpperCase();
						tabelaFinder.setFinderArguments(new Object[]{nomeTabDest});
						campoFinder.setFinderArguments(new Object[]{nomeTabDest, nomeCampoDest});
						
						Collection instanciaVOCol = coreFacade.findByDynamicFinderAsVO(tabelaFinder, InstanciaVO.class);
						
						// The destination table has no root instance (numeroPai IS NULL). The
						// field stays imported as a plain field and is reported to the client
						// instead of failing the import.
						if (instanciaVOCol.isEmpty()) {
							// Keyed by destination column name, so a later FK pointing to a column
							// with the same name replaces the earlier entry and only one message
							// is shown for it.
							campoTabelaIncompativel.put(nomeCampoDest, nomeTabDest);
							continue;
						} 
						
						InstanciaVO instanciaDestVO = (InstanciaVO) instanciaVOCol.iterator().next();
						instanciaDestVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreFacade, jdbc,nuInstOrigem, instanciaDestVO.getNumero());
						Collection campDestVOCol = coreFacade.findByDynamicFinderAsVO(campoFinder, CampoVO.class);	
						//valida se o campo foi encontrado, caso contrário, lança exceção
						if (campDestVOCol.isEmpty()) {
							// Aborts the whole import. The catch marks the transaction
							// rollback-only, so fields created above in this call are rolled back
							// too.
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03106", new Exception(String.format("Campo \"%s->%s\" não importado para o dicionário de dados (FK: %s).", nomeTabela, nomeCampoDest, foreignKeyName)));
						}
						CampoVO campoDestVO =  (CampoVO) coreFacade.findByDynamicFinderAsVO(campoFinder, CampoVO.class).iterator().next();
						
						LinkedHashMap<BigDecimal, BigDecimal> campos = new LinkedHashMap<BigDecimal, BigDecimal>();
						campos.put(foreignKeyCampoMap.get(foreignKeyName), campoDestVO.getNumero());
						
						DataDictionaryUtils.criarRelacionamentoAdicional(nuInstOrigem, instanciaDestVO.getNumero(), campos, false, false);
					}
				}
			}
			
			if(!campoTabelaIncompativel.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (String campo : campoTabelaIncompativel.keySet()) {
					sb.append(String.format("O campo %s foi importado, por\u00e9m n\u00e3o ser\u00e1 do tipo pesquisa pois ele aponta para a tabela %s que n\u00e3o \u00e9 compat\u00edvel com vers\u00e3o atual do sistema.", campo, campoTabelaIncompativel.get(campo)));
					sb.append("\n\n");
				}
				// Status 2 returns the warning text with the result; the import itself still
				// completes.
				ctx.setStatus(2);
				ctx.setStatusMessage(sb.toString());
			}
			
			// Runs even when nothing was imported, so the origin instance is reloaded on every
			// call.
			DataDictionaryUtils.restartEntity(nuInstOrigem);
			
			 Element result = new Element("result");
	         XMLUtils.setAttibuteValue(result, "importado", campoImportadoFlag);
	         ctx.getBodyElement().addContent(result);
		} catch (Exception e) {
			// Rollback must be requested before rethrowing; throwMe only wraps and rethrows the
			// exception.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	public void removeUserTable(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper connection = null;
		
		try{
			hnd = JapeSession.open();
			
			Element tableElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
			BigDecimal nuInstance = XMLUtils.getAttributeAsBigDecimal(tableElem,"nuInstance");
			String tableName = XMLUtils.getAttributeAsString(tableElem, "name");
			
			TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
			helper.removeUserTable(nuInstance, tableName);
		}catch(Exception e){
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally{
			if (connection != null)
				connection.closeSession();
			
			JapeSession.close(hnd);
		}
	}

	/**
	 * Remove os regitros da TDDCAM que apontam para campos que não existem.
	 * */
	public void removerCamposSemTabela(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try{
			Element instancia = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
			String nomeTabela = XMLUtils.getAttributeAsString(instancia, "nometab");
			String nomeInstancia = XMLUtils.getAttributeAsString(instancia, "nomeinst");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql camposSql = new NativeSql(jdbc);
			// Only additional, non-calculated fields are checked; NOMETAB is compared as given,
			// without UPPER.
			camposSql.appendSql("SELECT NUCAMPO , NOMECAMPO FROM TDDCAM WHERE NOMETAB = ? AND UPPER(ADICIONAL) = 'S' AND UPPER(CALCULADO) <> 'S' ORDER BY NOMECAMPO");
			camposSql.addParameter(nomeTabela);
			
			ResultSet rset = camposSql.executeQuery();
			EntityDAO dao = dwfEntityFacade.getDAOInstance(nomeInstancia);
			List<String> camposRemovidos = new ArrayList<>();
			while(rset.next()){
				String columnName = rset.getString("NOMECAMPO");
				if(!dao.columnExistsAtDatabase(nomeTabela, columnName)){
					dwfEntityFacade.removeEntity("Campo", new Object[]{rset.getBigDecimal("NUCAMPO")});
					camposRemovidos.add(columnName);
				}
			}
			
			if(!camposRemovidos.isEmpty()){
				Element camposRemovidosXml = new Element("removidos");
				Iterator<String> ite = camposRemovidos.iterator();
				while(ite.hasNext()){
					XMLUtils.addContentElement(camposRemovidosXml, "campo", ite.next());
				}
				
				// The entity is restarted only when at least one field was removed; otherwise the
				// response body gets nothing.
				dwfEntityFacade.restartEntity(nomeInstancia);
				ctx.getBodyElement().addContent(camposRemovidosXml);
			}
		}catch(Exception e){
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void restartEntity(ServiceContext ctx) throws Exception {
		String nomeInstancia = XMLUtils
				.getRequiredAttributeAsString(XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia"), "nomeinst");
		
		// Runs outside the try, so a failure here propagates unwrapped and no children are
		// restarted.
		EntityFacadeFactory.getDWFFacade().restartEntity(nomeInstancia);
		
		sendClusterEventRestartEntity(nomeInstancia);
		
		JdbcWrapper jdbc = null;
		NativeSql instanciasSql = null;
		ProtecDataUtil.resetCache();
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			instanciasSql = new NativeSql(jdbc);
			instanciasSql.appendSql("SELECT INS.NOMEINSTANCIA FROM TDDINS INS");
			instanciasSql.appendSql(" WHERE ATIVO = 'S' AND INS.NUINSTANCIAPAI IN (");
			instanciasSql.appendSql(" SELECT NUINSTANCIA FROM TDDINS");
			instanciasSql.appendSql(" WHERE NOMEINSTANCIA = ? AND");
			// INS is the outer alias, so the LIKE tests the child's name: "AD" followed by exactly
			// three characters. Children of a non-root parent are restarted only when their name
			// matches this pattern.
			instanciasSql.appendSql(" ( RAIZ = 'S' OR INS.NOMEINSTANCIA LIKE '%AD___')");
			instanciasSql.appendSql(" AND ATIVO = 'S') ORDER BY NUINSTANCIA ASC");
			instanciasSql.addParameter(nomeInstancia);
			
			ResultSet rset = instanciasSql.executeQuery();
			while (rset.next()) {
				// Each child is restarted independently; a failure is only printed so the
				// remaining children are still processed.
				try {
					String instancia = rset.getString("NOMEINSTANCIA");
					EntityFacadeFactory.getDWFFacade().restartEntity(instancia);
					sendClusterEventRestartEntity(instancia);
				} catch (Exception ignoredException) {
					//A exceção não precisa ser propagada por uma instância que não existe/foi removida
					ignoredException.printStackTrace();
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(instanciasSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void sendClusterEventRestartEntity(String nomeInstancia) throws Exception {
		// Without a cluster only this node reloads the entity metadata.
		if (ClusterFactory.isClusterConfigured()) {
			Event.build()
					.setAction("entityMetadataRestart")
					.putParam("entityName", nomeInstancia)
					.post();
		}
	}
	
	private void sendClusterEventCreateEntity(String nomeInstancia, String isHierarchy) throws Exception {
		if (ClusterFactory.isClusterConfigured()) {
			Event.build()
					.setAction("entityMetadataCreate")
					.putParam("entityName", nomeInstancia)
					.putParam("isHierarchy", isHierarchy)
					.post();
		}
	}
		
	/**
	 * @param ctx ServiceContext do pedido
	 * @throws MGEModelException
	 */
	public void salvaAtributosCamposAdicionais(ServiceContext ctx) throws MGEModelException { 
		JapeSession.SessionHandle hnd = null;
		
 		try {
 			hnd = JapeSession.open();
 	// declarando a lista para percorrer os atributos recebidos
 			List<Element> atributesCol = ctx.getRequestBody().getChild("atributos").getChildren("atributo");
 			
 			BigDecimal nuCampo = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody().getChild("atributos"), "NUCAMPO");
 			String nomeInstancia = XMLUtils.getAttributeAsString(ctx.getRequestBody().getChild("atributos"), "NOMEINSTANCIA");
 			
 		// variável que receberá a metadata quando o campo possuir valores nulos
 			Element changeNullableFieldMetadata = null;
 			
 		// iterando a lista
 			for(Element atribElem : atributesCol) {
 				String nome = XMLUtils.getAttributeAsString(atribElem, "NOME");
				String valor = XMLUtils.getAttributeAsString(atribElem, "VALOR");
				
				TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
				
				if("nullable".equals(nome)) {
					JapeWrapper campoDAO = JapeFactory.dao("Campo");
					// The field is loaded before the instance name is checked, so a missing
					// NUCAMPO can fail before the CORE_E03110 error is reached.
					DynamicVO campoVO = campoDAO.findByPK(new Object[]{nuCampo});
					if(nomeInstancia == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03110", new Exception(I18nServerSideBundle.getString("missingInstanceName", TelasAdicionaisBean.class)));
					} else if("N".equals(valor)) {
						// A false result means the column could not be made NOT NULL. The metadata
						// is kept so the client can ask for a default value instead.
						if(!helper.makeFieldNotNull(nomeInstancia, campoVO)) {
							changeNullableFieldMetadata = prepareDefaultValueEvent(nomeInstancia, campoVO);
						}
					} else if("S".equals(valor)) {
						helper.setCampoAsNullable(nomeInstancia, campoVO);
					}
				}
				
 			// tratando o flag NULLABLE para não ser salvo se o campo possuir valores nulos. nesse caso um evento de nullableMetadata deve ser feito
				if("nullable".equals(nome)) {
					// Once any nullable change was refused, this and every later "nullable"
					// attribute are not saved. Other attributes are still written.
					if(changeNullableFieldMetadata == null) {
						helper.createOrUpdateAtributoCampo(nuCampo, nome, valor);
					}
				} else {
					helper.createOrUpdateAtributoCampo(nuCampo, nome, valor);
				}
 			}
 			
 			// Runs before the cancellation below, so attribute changes already written are
 			// reloaded even when the request ends cancelled.
 			DataDictionaryUtils.restartEntity("TDDPCO");
 			
 		// envia metadata informando ao frontend que o campo possui valor nulo. O GSON serializa a metadata para ser manejado no frontend
 			if(changeNullableFieldMetadata != null) {
 				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.dicionario.temValorNulo", changeNullableFieldMetadata);
 				// Raised after the client event so the frontend receives the metadata even though
 				// the request ends as cancelled. This catch does not mark the transaction
 				// rollback-only.
 				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E03111", new ServiceCanceledException());
 			}
 			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * pega a metadata com base no campo e na instância solicitada. cria a estrutura XML e serializa a metadata utilizando GSON
	 * @param nomeInstancia
	 * @param campoVO
	 * @return elemento fieldMetadata com a metadata serializada
	 * @throws Exception
	 */
	private Element prepareDefaultValueEvent(String nomeInstancia, DynamicVO campoVO) throws Exception {
		FieldMetadata metaData = DataDictionaryUtils.getFieldMetadata(nomeInstancia, campoVO.asString("NOMECAMPO"));
		
		// Fields with user type "B" or presentation type "I" cannot get a default-value prompt, so
		// the request fails instead of returning metadata.
		if("B".equals(metaData.getUserType()) || "I".equals(metaData.getPresentationType())) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03112", new Exception(I18nServerSideBundle.getString("notNullBLOBError", TelasAdicionaisBean.class)));
		}
				
		SerialFieldMetadata serialFieldMetadata = new SerialFieldMetadata(metaData, nomeInstancia);
		Element changeNullableFieldMetadata = new Element("fieldMetadata");
		
		//Criando um objeto GSON
		Gson gson = new Gson();
		String stringFieldMetadata = gson.toJson(serialFieldMetadata);
		// Stored as CDATA so the JSON text is sent as-is inside the "metadata" element.
		XMLUtils.addCDATAContentElement(changeNullableFieldMetadata, "metadata", stringFieldMetadata);
		return changeNullableFieldMetadata;
	}
}
