package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class TelasAdicionaisBean implements SessionBean {

	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbCreate() throws CreateException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	public void importField(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element relationshipElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relationship");
			BigDecimal localInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "instanceNum");
			BigDecimal sourceInstanceNum = XMLUtils.getAttributeAsBigDecimal(relationshipElem, "childInstanceNum");
			// Both instance numbers are required. A missing one fails before anything is read or
			// created.
			if(localInstanceNum == null || sourceInstanceNum == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03101",
						new IllegalArgumentException(
								"Erro interno: Informe todos os atributos do elemento 'relationship'."));
			}

			Element newFieldsElem = new Element("fields");
			Collection<Element> fields = relationshipElem.getChildren("field");
			InstanciaVO localInstanceVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia",
					localInstanceNum);
			InstanciaVO sourceInstanceVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreEntityFacade, jdbc, localInstanceNum, sourceInstanceNum);
			EntityDAO sourceDao = dwfEntityFacade.getDAOInstance(ControleUtils.getNomeEntidade(sourceInstanceVO));

			String localTableName = localInstanceVO.getNomeTabela();
			LinkedHashMap<BigDecimal, BigDecimal> camposRelacionamento = new LinkedHashMap<BigDecimal, BigDecimal>();
			StringBuffer createFieldsScript = new StringBuffer();
			Map<String, EntityPropertyDescriptor> sourceFieldsByName = sourceDao.getSQLProvider().getAllFieldsByName();
			// Dialect 0 is treated as Oracle here and in getOpcoesAndAlterTable. Every other
			// dialect gets the non-Oracle syntax.
			boolean isOrcl = EntityFacadeFactory.getCoreFacade().getDSDescriptor().getDialect() == 0;
			for (Element fieldElem : fields) {
				String sourceFieldName = XMLUtils.getAttributeAsString(fieldElem, "name");
				String localFieldName = XMLUtils.getAttributeAsString(fieldElem, "localName");
				String localFieldDescription = XMLUtils.getAttributeAsString(fieldElem, "description");
				if(sourceFieldName == null || localFieldDescription == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03102",
							new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'field'."));
				}

				// localName is optional and defaults to the source field name.
				if(localFieldName == null) {
					localFieldName = sourceFieldName;
				}
				localFieldName = localFieldName.toUpperCase();
				// Columns added to a non-additional table get the AD_ prefix. Upper-casing first
				// stops a double prefix: "preco" becomes "AD_PRECO", and "ad_preco" also becomes
				// "AD_PRECO".
				if(!"S".equals(localInstanceVO.getAdicional()) && !localFieldName.startsWith("AD_")) {
					localFieldName = "AD_" + localFieldName;
				}
				// Validation runs after upper-casing and prefixing, because localFieldName is
				// concatenated directly into the DDL at 210. Only names that pass this check reach
				// the script.
				if(!isNomeColunaValido(localFieldName)) {
					throw new IllegalArgumentException("Nome de campo inválido: '" + localFieldName + "'.");
				}

				// Rejects a name that already exists in the dictionary for the local table.
				Collection fieldsByName = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Campo",
						"this.nomeTabela = ? and this.nome = ?", new Object[] { localTableName, localFieldName, }));
				if(!fieldsByName.isEmpty()) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03103",
							new IllegalArgumentException("Já existe um campo nesta tabela com o nome '" + localFieldName
									+ "'.\nPor favor escolha outro nome para o campo."));
				}

				// Obter o campo da tabela original
				Collection fieldsCollection = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo",
						"this.nome = ? and this.nomeTabela = ?",
						new Object[] { sourceFieldName, sourceInstanceVO.getNomeTabela() }));
				if(fieldsCollection.isEmpty()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03104",
							new IllegalStateException("Erro interno: O campo '" + sourceFieldName
									+ "' não foi encontrado na tabela '" + sourceInstanceVO.getNomeTabela() + "'."));
				}
				// If several dictionary rows match, the first one is used.
				CampoVO sourceFieldVO = (CampoVO) fieldsCollection.iterator().next();

				// Copia as propriedades, com exceção da chave primária, o ID e o nome
				CampoVO newLocalFieldVO = (CampoVO) ((DynamicVO) sourceFieldVO).buildClone();
				((DynamicVO) newLocalFieldVO).setPrimaryKey(null);
				((DynamicVO) newLocalFieldVO).clearReferences();
				newLocalFieldVO.setNumero(null);
				newLocalFieldVO.setOrdem(null);
				newLocalFieldVO.setNomeTabela(localTableName);
				newLocalFieldVO.setNome(localFieldName);
				newLocalFieldVO.setDescricao(localFieldDescription);
				newLocalFieldVO.setAdicional("S"); // Campo criado pelo usuário

				// Cria o campo e atualiza a tabela para incluí-lo
				PersistentLocalEntity newLocalFieldEntity = coreEntityFacade.createEntity("dd.Campo", newLocalFieldVO);
				// The first key value of the created entity is the new field number.
				BigDecimal numeroNovoCampo = (BigDecimal) ((EntityPrimaryKey) newLocalFieldEntity.getPrimaryKey())
						.getValues()[0];

				// Obtem o tipo do campo na base e normaliza
				DBColumnMetadata cm = sourceDao.getSQLProvider().getAllFieldsByName().get(sourceFieldName).getColumnMetadata();
				String fieldType = "";
				// The source column type is copied with its size. NUMERIC(10,2) becomes
				// NUMBER(10,2), and VARCHAR(40) becomes VARCHAR2(40) on Oracle or VARCHAR(40)
				// otherwise. Any other type aborts the whole import, so the dd.Campo row created
				// at 153 is rolled back.
				switch(cm.getSqlDataType()) {
					case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: {
						fieldType = "NUMBER(" + cm.getColumnSize() + "," + cm.getDecimalDigits() + ")";
						break;
					}

					case java.sql.Types.DATE: case java.sql.Types.TIMESTAMP: {
						fieldType = isOrcl ? "DATE" : "DATETIME";
						break;
					}

					case java.sql.Types.VARCHAR: {
						fieldType = isOrcl ? "VARCHAR2(" : "VARCHAR(";
						fieldType += cm.getColumnSize() + ")";
						break;
					}

					case java.sql.Types.CHAR: {
						fieldType = "CHAR(" + cm.getColumnSize() + ")";
						break;
					}

					case java.sql.Types.INTEGER: {
						fieldType = "INT";
						break;
					}

					case java.sql.Types.SMALLINT: {
						fieldType = "SMALLINT";
						break;
					}

					case java.sql.Types.FLOAT: {
						fieldType = "FLOAT";
						break;
					}

					default: {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05651",
								new IllegalStateException(
										"Não é possível importar o campo referenciado. O tipo do campo no banco de dados não foi reconhecido: java.sql.Types."
												+ cm.getSqlDataType()));
					}
				}

				// Maps each new local field number to its source field number. LinkedHashMap keeps
				// request order, which is the pairing order passed to criarRelacionamentoAdicional
				// at 304.
				camposRelacionamento.put(numeroNovoCampo, sourceFieldVO.getNumero());

				// Builds a comma-separated list, for example "AD_A NUMBER(10,2), AD_B CHAR(1)".
				if(createFieldsScript.length() > 0) {
					createFieldsScript.append(", ");
				}
				createFieldsScript.append(newLocalFieldVO.getNome()).append(" ").append(fieldType);

				Element newFieldElem = new Element("field");
				newFieldElem.setAttribute("nuCampo", numeroNovoCampo.toString());
				newFieldsElem.addContent(newFieldElem);

				// Logica para cria relacionamentos de campos importados
				EntityReference sourceRef = DataDictionaryUtils.getSearchRelationship(sourceInstanceVO.getNome(),
						sourceFieldsByName.get(sourceFieldName), dwfEntityFacade);
				// If the source field has a search relationship, the same relationship is rebuilt
				// from the new local field to the matching field of the target instance. Only the
				// first member of the reference is used.
				if(sourceRef != null) {

					FinderWrapper instanceFinder = new FinderWrapper("dd.Instancia", "this.nome = ?",
							new Object[] { sourceRef.getTargetEntity() });
					Collection<DynamicVO> resultInstance = coreEntityFacade.findByDynamicFinderAsVO(instanceFinder);
					DynamicVO resultInstanceVO = resultInstance.iterator().next();

					InstanciaVO targetInsctanceVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreEntityFacade,
							jdbc, localInstanceVO.getNumero(), resultInstanceVO.asBigDecimal("numero"));

					DynamicReferenceLink dynaRefLink = (DynamicReferenceLink) sourceRef.getMembers().iterator().next();

					// This finds the dd.Campo row created at 153 in this same session.
					DynamicVO localFieldVO = getField(coreEntityFacade, localFieldName, localInstanceVO.getNomeTabela());
					DynamicVO targetFieldVO = getField(coreEntityFacade, dynaRefLink.getTargetField(), targetInsctanceVO.getNomeTabela());

					LinkedHashMap<BigDecimal, BigDecimal> campos = new LinkedHashMap<BigDecimal, BigDecimal>();
					campos.put(localFieldVO.asBigDecimal("numero"), targetFieldVO.asBigDecimal("numero"));

					DataDictionaryUtils.criarRelacionamentoAdicional(localInstanceVO.getNumero(),
							targetInsctanceVO.getNumero(), campos, false, false);
				}
			}

			// Script de alteração na tabela
			StringBuffer alterTableTemplate = new StringBuffer(
					isOrcl ? "ALTER TABLE ${TABLE_NAME} ADD (${FIELDS_SCRIPT})" : "ALTER TABLE ${TABLE_NAME} ADD ${FIELDS_SCRIPT}");
			// Oracle takes the column list in parentheses, for example "ALTER TABLE T ADD (AD_A
			// NUMBER(10,2), AD_B CHAR(1))". The other dialect gets the same list without them.
			StringUtils.replaceString("${TABLE_NAME}", localTableName, alterTableTemplate, true);
			StringUtils.replaceString("${FIELDS_SCRIPT}", createFieldsScript.toString(), alterTableTemplate,
					true);

			InstanciaVO instPai = localInstanceVO.getInstanciaPai();
			String instanceName = instPai != null ? instPai.getNome() : localInstanceVO.getNome();

			// Objeto final temporário para ser utilizado pelo onSuccessListener a seguir
			final String alterTableScript = alterTableTemplate.toString();

			// The ALTER TABLE and entity restart are registered as an on-success listener instead
			// of running inline. The table is only changed after the dictionary work in this call
			// has gone through, and a rollback at 310 skips it. If the DDL fails here, the status
			// is set to 0 with a message and the error is rethrown.
			TXManagerUtil.addOnSucessListener(new Runnable() {
				@Override
				public void run() {
					JdbcWrapper jdbcWrapper = null;

					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						Statement stm = jdbcWrapper.getConnection().createStatement();
						stm.executeUpdate(alterTableScript);

						// Faz o restart das entidades
						PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(
								"SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = ? AND NUINSTANCIAPAI IS NULL");
						pstm.setString(1, localTableName);
						ResultSet rset = pstm.executeQuery();
						while(rset.next()) {
							dwfEntityFacade.restartEntity(rset.getString(1));
						}
					} catch(Exception e) {
						ServiceContext servCtx = ServiceContext.getCurrent();
						servCtx.setStatusMessage("Não foi possível alterar a estrutura da tabela " + localTableName);
						servCtx.setStatus(0);
						PersistenceError.throwMe(e);
					} finally {
						if(jdbcWrapper != null) {
							jdbcWrapper.closeSession();
						}
					}
				}
			});

			String expressao = null;
			boolean criarConstraintFK = true;

			// Se forem importados menos campos do que a PK da tabela mãe, e nesse caso a filha vira um
			// relacionamento 1..1
			EntityMetaData em = sourceDao.getEntity();
			// If fewer fields are imported than the source primary key has, the link can't
			// reference the full key. It is forced one-to-one and no FK constraint is created.
			if(em.getEntityKey().getMembers().size() > fields.size()) {
				expressao = "@ref-param[force-one-to-one=true]";
				criarConstraintFK = false;
			}
			// caso a tabela filha esteja espalhada
			if((criarConstraintFK && em.getDatasourceForData() != null)) {
				criarConstraintFK = false;
			}

			LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
			ligacaoVO.setExpressao(expressao);
			DataDictionaryUtils.criarRelacionamentoAdicional(localInstanceVO.getNumero(),
					sourceInstanceVO.getNumero(), camposRelacionamento, criarConstraintFK, false, ligacaoVO);

			ctx.getBodyElement().addContent(newFieldsElem);

		} catch(Exception e) {
			// Marking the transaction rollback-only undoes every dictionary row and relationship
			// created in this call.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}

	/**
	 * The first character must be a letter. The rest may be letters, digits, '_', '$' or '#'.
	 * Character.isLetter also accepts non-ASCII letters. An empty name is invalid, so "AD_1X"
	 * passes and "AD-X" fails.
	 */
	private static boolean isNomeColunaValido(String nome) {
		if(nome.length() == 0 || !Character.isLetter(nome.charAt(0))) {
			return false;
		}
		for(int i = 1; i < nome.length(); i++) {
			char c = nome.charAt(i);
			if(!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first dd.Campo row matching name and table. Throws CORE_E03105 when none exists.
	 */
	private DynamicVO getField(EntityFacade coreEntityFacade, String fieldName, String tableName) throws Exception {
		FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nome = ? and this.nomeTabela = ?");
		finder.setFinderArguments(new Object[] { fieldName, tableName });
		Collection<DynamicVO> fields = coreEntityFacade.findByDynamicFinderAsVO(finder);
		if(fields.isEmpty()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03105",
					new IllegalStateException("Não foi possível realizar a importação.\nChave primária '" + fieldName
							+ "' não encontrado na tabela '" + tableName + "'"));
		}
		return fields.iterator().next();
	}

	/**
	 * Gera opções e auto-alterar o tamanho do campo OpcaoCampo.Valor quando necessário.
	 */
	private Collection<EntityVO> getOpcoesAndAlterTable(String tipoMGE, String opcoes, int tamanhoCampo,
			EntityFacade coreFacade, JdbcWrapper jdbc) throws Exception {
		int maxOpcaoValor = 0;

		Collection<EntityVO> opcoesNew = getOpcoesAsVOCollection(tipoMGE, opcoes, tamanhoCampo, coreFacade);

		for(EntityVO entityVO : opcoesNew) {
			String valorOpcao = ((OpcaoCampoVO) entityVO).getValor();
			int size = valorOpcao.length();

			if(size > maxOpcaoValor) {
				maxOpcaoValor = size;
			}
		}

		// Se os valores não estiverem vazios
		if(maxOpcaoValor > 0) {
			DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();

			// Se o campo for menor do que o necessário, alterar o tamanho do campo na TDDOPC
			ResultSet dbMetadataResultSet = dbMetadata.getColumns(null, dbMetadata.getUserName(), "TDDOPC", "VALOR");

			// Se há resultado
			if(dbMetadataResultSet.next()) {
				int tamanhoColuna = dbMetadataResultSet.getInt("COLUMN_SIZE");
				// Se for menor do que o necessário...
				if(maxOpcaoValor > tamanhoColuna) {
					Statement stmt = null;

					try {
						stmt = jdbc.getConnection().createStatement();
						// Oracle
						if(coreFacade.getDSDescriptor().getDialect() == 0) {
							StringBuffer sql = new StringBuffer();
							sql.append("ALTER TABLE TDDOPC");
							sql.append(" MODIFY VALOR");
							sql.append(" VARCHAR2(");
							sql.append(maxOpcaoValor);
							sql.append(")");

							stmt.executeUpdate(sql.toString());
							// SQLServer
						} else {
							// VALOR is part of PK_TDDOPC (NUCAMPO, VALOR), so SQL Server needs the
							// constraint dropped before the column can be altered. It is recreated
							// right after, so these three statements must stay in this order.
							stmt.executeUpdate("ALTER TABLE TDDOPC DROP CONSTRAINT PK_TDDOPC");

							StringBuffer sql = new StringBuffer();
							sql.append("ALTER TABLE TDDOPC ALTER COLUMN VALOR VARCHAR( ");
							sql.append(maxOpcaoValor);
							sql.append(") NOT NULL ");

							stmt.executeUpdate(sql.toString());

							stmt.executeUpdate("ALTER TABLE TDDOPC ADD CONSTRAINT PK_TDDOPC PRIMARY KEY (NUCAMPO, VALOR)");
						}
					} finally {
						if(stmt != null) {
							stmt.close();
						}
					}

					// Both DAOs cache the column size. Reloading it keeps later validation using
					// the new width.
					coreFacade.getDAOInstance("dd.OpcaoCampo").reloadColumnMetadata("VALOR");
					EntityFacadeFactory.getDWFFacade().getDAOInstance("OpcaoCampo").reloadColumnMetadata("VALOR");
				}
			}
		}
		return opcoesNew;
	}
}
