package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class TelasAdicionaisBean implements SessionBean {

	private SessionContext context;

	/**
	 * This is an inner, non-static class, so creating it needs an enclosing TelasAdicionaisBean
	 * instance.
	 */
	public class AmbiguosOptionValueException extends PersistenceException {
		public AmbiguosOptionValueException() {
			super();
		}

		public AmbiguosOptionValueException(String msg) {
			super(msg);
		}

		public AmbiguosOptionValueException(Throwable e) {
			super(e);
		}

		public AmbiguosOptionValueException(String msg, Throwable e) {
			super(msg, e);
		}
	}

	// Maps the system data type letter to the data dictionary field type
	private String getTipoCampoFromSis(String tipoSis) {
		if (tipoSis != null) {
			char tipo = tipoSis.toUpperCase().charAt(0);
			switch (tipo) {
				case 'C':
				case 'M':
				case 'T':
					return "S";
				case 'D':
					return "D";
				case 'F':
					return "F";
				case 'G':
				case 'I':
					return "I";
				case 'Y':
					return "C";
				default:
					break;
			}
		}
		return null;
	}

	/**
	 * The field gets one attribute, "visivel", set to "S" or "N". It is marked as additional.
	 */
	private CampoVO buildHierarchyFieldVO(String fieldName, String fieldDescription, String fieldPresentationType, String fieldType, String tableName, boolean visible) {
		CampoVO fieldVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);
		fieldVO.setNome(fieldName);
		fieldVO.setTipoApresentacao(fieldPresentationType);
		fieldVO.setTipo(fieldType);
		fieldVO.setNomeTabela(tableName);
		fieldVO.setDescricao(fieldDescription);
		fieldVO.setAdicional("S");

		AtributoCampoVO attributeVO = (AtributoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
		attributeVO.setNome("visivel");
		attributeVO.setValor(visible ? "S" : "N");

		Map<String, AtributoCampoVO> attributes = new HashMap<String, AtributoCampoVO>();
		attributes.put("visivel", attributeVO);

		fieldVO.setAtributos(attributes);

		return fieldVO;
	}




	/**
	 * This returns only categories of additional instances that are not extensions and whose form
	 * type is set and differs from FF. With no rows the response holds an empty categories
	 * element.
	 */
	public void getCategoriesFormulariosProcesso(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT CATEGORIA ");
			sql.appendSql(" FROM TDDINS ");
			sql.appendSql(" WHERE CATEGORIA IS NOT NULL ");
			sql.appendSql(" AND (ADICIONAL = 'S' AND NUINSTANCIAEXT IS NULL) ");
			sql.appendSql(" AND TIPOFORM IS NOT NULL AND TIPOFORM <> 'FF'");
			sql.appendSql(" ORDER BY CATEGORIA ");

			ResultSet rset = sql.executeQuery();

			Element categoriesElement = new Element("categories");

			while (rset.next()) {
				XMLUtils.addContentElement(categoriesElement, "category", rset.getString(1));
			}

			ctx.getBodyElement().addContent(categoriesElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}



	public void createUserTableFormulariosProcesso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

			Element tableElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");

			Element pkElem = XMLUtils.getRequiredChild(tableElem, "pk");

			List pkFieldElement = pkElem.getChildren("field");

			// At least one request key field is required even when a parent entity supplies key
			// fields.
			if (pkFieldElement.isEmpty()) throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "CORE_E03117", new IllegalAccessException("Erro interno: Os campos de PK não foram definidos na requisição."));

			String instanceName = XMLUtils.getAttributeAsString(tableElem, "name");

			String tableDescription = XMLUtils.getAttributeAsString(tableElem, "description");

			BigDecimal parentEntityNum = XMLUtils.getAttributeAsBigDecimal(tableElem, "parentEntity");

			String tipoTela = XMLUtils.getAttributeAsString(tableElem, "tipoTela");

			String autoNumFieldName = XMLUtils.getAttributeAsString(pkElem, "autoNumField");

			// The name is upper-cased to match field names, which are upper-cased before they are
			// stored.
			if (autoNumFieldName != null) autoNumFieldName = autoNumFieldName.toUpperCase();

			// Name and description are mandatory. parentEntity, tipoTela and autoNumField may be
			// absent.
			if ((instanceName == null) || (tableDescription == null)) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03118", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'table'."));

			validarIdentificador(instanceName);

			// The physical and dictionary table name is the instance name prefixed and
			// upper-cased, so "pedidos" becomes "AD_PEDIDOS".
			String tableName = "AD_" + instanceName.toUpperCase();

			jdbc = coreEntityFacade.getJdbcWrapper();

			jdbc.openSession();

			Connection connection = jdbc.getConnection();

			DatabaseMetaData dbmd = connection.getMetaData();

			// The table name is already upper case, so this metadata lookup only finds an existing
			// table stored under that exact case in the connected user's schema.
			if (dbmd.getColumns(null, dbmd.getUserName(), tableName, null).next()) { throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03119", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' no banco de dados.")); }

			try {
				// Finding the table is the error case. Only the FinderException path, meaning no
				// dictionary entry exists, goes on to build the new table.
				coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", tableName);

				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03120", new MGEModelException("Já existe uma tabela com o nome '" + tableName + "' registrada no dicionário de dados do sistema."));
			} catch (FinderException e) {
				if (!coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { instanceName })).isEmpty()) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03121", new MGEModelException("Já existe uma instancia o nome '" + instanceName + "' no dicionário de dados do sistema."));

				Map fkFieldsMap = new LinkedHashMap();

				Map fieldsVO = new HashMap();

				StringBuffer pkFieldsBuf = new StringBuffer();

				StringBuffer fieldsBuf = new StringBuffer();

				EntityDAO parentDAO = null;

				if (parentEntityNum != null) {
					InstanciaVO parentInstanceVO = (InstanciaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.Instancia", parentEntityNum);

					parentDAO = dwfEntityFacade.getDAOInstance(parentInstanceVO.getNome());

					FinderWrapper fieldFinder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", (Object[]) null);

					// Parent key fields become the first columns and primary key members of the
					// new table. The LinkedHashMap keeps their order for the link built at the
					// end.
					Iterator ite = parentDAO.getEntity().getEntityKey().getMembers().iterator();

					while (ite.hasNext()) {
						EntityKeyMember keyMember = (EntityKeyMember) ite.next();

						fieldFinder.setFinderArguments(new Object[] { parentInstanceVO.getNomeTabela(), keyMember.getFieldName() });

						Collection campoVOCollection = coreEntityFacade.findByDynamicFinderAsVO(fieldFinder);

						if (campoVOCollection.isEmpty()) { throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03122", new IllegalStateException("Erro interno: Campo '" + parentInstanceVO.getNome() + "->" + keyMember.getFieldName() + "' não encontrado no dicionário de dados do sistema.")); }

						CampoVO camVO = (CampoVO) campoVOCollection.iterator().next();

						// This rejects an instance whose name equals a parent key field name. The
						// instance name is compared as given, without upper-casing.
						if (instanceName.equals(camVO.getNome())) {
							StringBuilder msg = new StringBuilder();

							msg.append("Não é permitido criar instâncias cujo o nome seja igual a algum campo da entidade pai.");

							msg.append(" Esta nova instância ('");

							msg.append(instanceName);

							msg.append("') possui o mesmo nome de um campo da entidade pai (");

							msg.append(parentInstanceVO.getNome());

							msg.append("->");

							msg.append(instanceName);

							msg.append(")");

							throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03123", new IllegalArgumentException(msg.toString()));
						}

						Collection fieldOptions = new ArrayList();

						Iterator ite2 = camVO.getOpcoes().iterator();

						while (ite2.hasNext()) {
							OpcaoCampoVO optionVO = (OpcaoCampoVO) ite2.next();

							((DynamicVO) optionVO).setPrimaryKey(null);

							optionVO.setNumeroCampo(null);

							fieldOptions.add(optionVO);
						}

						// The parent's field number is stored before setNumero(null) below.
						// camposLigacao later maps it, as the parent side of the link, to the
						// copied field.
						fkFieldsMap.put(camVO.getNome(), camVO.getNumero());

						((DynamicVO) camVO).setPrimaryKey(null);

						((DynamicVO) camVO).clearReferences();

						camVO.setNomeTabela(tableName);

						camVO.setNumero(null);

						camVO.setAdicional("S");

						camVO.setOpcoes(fieldOptions);

						fieldsVO.put(camVO.getNome(), camVO);

						if (fieldsBuf.length() > 0) fieldsBuf.append(", ");

						fieldsBuf.append(getAtomicFieldSQLScript(camVO.getNome(), camVO.getApresentacao(), camVO.getTipo(), true));

						if (pkFieldsBuf.length() > 0) pkFieldsBuf.append(", ");

						pkFieldsBuf.append(camVO.getNome());
					}
				}

				Collection<String> pkFields = new ArrayList();

				int order = 0;
				// The loop assigns order 0 to IDIPROC and order 1 to IDEFX, and leaves order at 2.
				// Fields from the request are therefore numbered 2, 3 and so on. Both fields are
				// always registered in the dictionary, but they become columns and key members
				// only when there is no parent entity.
				for (; order <= 1; order++) {
					String nomeField = null;
					if (order == 0) nomeField = "IDIPROC";
					else nomeField = "IDEFX";

					CampoVO fieldVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);

					fieldVO.setNome(nomeField);

					fieldVO.setTipoApresentacao("P");

					fieldVO.setTipo("I");

					fieldVO.setNomeTabela(tableName);

					fieldVO.setDescricao(nomeField);

					fieldVO.setAdicional("S");

					fieldVO.setPermitePesquisa("S");

					fieldVO.setVisivelGridPesquisa("S");

					fieldVO.setOrdem(BigDecimalUtil.valueOf(order));

					fieldsVO.put(nomeField, fieldVO);

					if (parentEntityNum == null) {
						if (fieldsBuf.length() > 0) fieldsBuf.append(", ");

						fieldsBuf.append(getAtomicFieldSQLScript(nomeField, "P", "I", true));

						if (pkFieldsBuf.length() > 0) pkFieldsBuf.append(", ");

						pkFieldsBuf.append(nomeField);

						pkFields.add(nomeField);
					}
				}

				Iterator ite = pkFieldElement.iterator();

				while (ite.hasNext()) {
					Element fieldElement = (Element) ite.next();

					String fieldName = XMLUtils.getAttributeAsString(fieldElement, "id");

					String fieldPresentationType = XMLUtils.getAttributeAsString(fieldElement, "presentationType");

					String fieldType = XMLUtils.getAttributeAsString(fieldElement, "type");

					String fieldDescription = XMLUtils.getAttributeAsString(fieldElement, "description");

					if (fieldName == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03124", new IllegalArgumentException("Erro interno: Informe o atributo 'id' para o elemento 'field'."));

					fieldName = fieldName.toUpperCase();

					validarIdentificador(fieldName);

					CampoVO fieldVO = (CampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(CampoVO.class);

					fieldVO.setNome(fieldName);

					fieldVO.setTipoApresentacao(fieldPresentationType);

					fieldVO.setTipo(fieldType);

					fieldVO.setNomeTabela(tableName);

					fieldVO.setDescricao(fieldDescription);

					fieldVO.setAdicional("S");

					fieldVO.setPermitePesquisa("S");

					fieldVO.setVisivelGridPesquisa("S");

					fieldVO.setOrdem(BigDecimalUtil.valueOf(order));

					// This catches a request field that repeats another request field, a copied
					// parent key field, IDIPROC or IDEFX. Names are compared after upper-casing.
					if (fieldsVO.containsKey(fieldName)) throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03125", new IllegalStateException("O campo '" + fieldName + "' já foi criado ou é parte da ligação com a fonte de dados principal."));

					fieldsVO.put(fieldName, fieldVO);

					fieldVO.setOpcoes(getFieldOptions(fieldElement, XMLUtils.getAttributeAsString(fieldElement, "defaultOption")));

					if (fieldsBuf.length() > 0) fieldsBuf.append(", ");

					fieldsBuf.append(getAtomicFieldSQLScript(fieldName, fieldPresentationType, fieldType, true));

					if (pkFieldsBuf.length() > 0) pkFieldsBuf.append(", ");

					pkFieldsBuf.append(fieldName);

					pkFields.add(fieldName);

					order++;
				}

				TabelaVO tabVO = (TabelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(TabelaVO.class);

				tabVO.setNome(tableName);

				tabVO.setDescricao(tableDescription);

				// "A" marks automatic numbering when an autonumber field was named. Otherwise "M"
				// is used.
				tabVO.setTipoNumeracao(autoNumFieldName == null ? "M" : "A");

				tabVO.setAdicional("S");

				tabVO.setCampos(new ArrayList(fieldsVO.values()));

				PersistentLocalEntity tableEntity = coreEntityFacade.createEntity("dd.Tabela", tabVO);

				tabVO = (TabelaVO) tableEntity.getValueObject();

				// The autonumber field is looked up only after the table entity is created,
				// because its field number exists only then. The first key value of the found
				// dd.Campo is taken as that number.
				if (autoNumFieldName != null) {
					FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[] { tableName, autoNumFieldName });

					Collection c = coreEntityFacade.findByDynamicFinder(finder);

					if (c.isEmpty()) throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03126", new MGEModelException("Erro interno: O campo informado para autonumeração não foi encontrado na entidade."));

					PersistentLocalEntity campoEntity = (PersistentLocalEntity) c.iterator().next();

					BigDecimal nuCampo = (BigDecimal) ((EntityPrimaryKey) campoEntity.getPrimaryKey()).getValues()[0];

					tabVO.setCampoAutoNum(nuCampo);

					tableEntity.setValueObject(tabVO);
				}

				InstanciaVO instVO = (InstanciaVO) ValueObjectManager.getSingleton().getValueObjectProxy(InstanciaVO.class);

				instVO.setNome(instanceName);

				instVO.setDescricao(tableDescription);

				instVO.setNomeTabela(tableName);

				instVO.setAdicional("S");

				instVO.setTipoForm(tipoTela);

				instVO.setIsLib("S");

				instVO.setDefinicaoInst("L");

				PersistentLocalEntity instEntity = coreEntityFacade.createEntity("dd.Instancia", instVO);

				BigDecimal nuInstancia = (BigDecimal) ((EntityPrimaryKey) instEntity.getPrimaryKey()).getValues()[0];

				// With table AD_X, this yields for example "CREATE TABLE AD_X ( IDIPROC ..., IDEFX
				// ..., COD ... , CONSTRAINT PK_AD_X PRIMARY KEY (IDIPROC, IDEFX, COD))".
				StringBuffer createSQLBuf = new StringBuffer("CREATE TABLE ${table.name} ( ${fields} , CONSTRAINT PK_${table.name} PRIMARY KEY (${pk.names}))");

				StringUtils.replaceString("${table.name}", tableName, createSQLBuf, true);

				StringUtils.replaceString("${fields}", fieldsBuf.toString(), createSQLBuf, true);

				StringUtils.replaceString("${pk.names}", pkFieldsBuf.toString(), createSQLBuf, true);

				EntityDAO finalParentDao = parentDAO;

				// The physical table is created only after the transaction commits
				TXManagerUtil.addOnSucessListener(new Runnable() {
					public void run() {
						JdbcWrapper jdbcWrapper = null;
						try {
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();

							Statement stm = jdbcWrapper.getConnection().createStatement();

							stm.executeUpdate(createSQLBuf.toString());

							EventListener eventListener = null;

							EntityMetadataImpl entity = DataDictionaryUtils.buildEntityMetadata(instanceName, eventListener, jdbcWrapper.getConnection());

							dwfEntityFacade.registryEntity(entity);

							// Only the first reference found for the new instance is added to the
							// parent entity. The parent's relations are then refreshed.
							if (finalParentDao != null) {
								Collection c = EntityLoadingUtils.getReferencesForInstance(finalParentDao.getEntity().getName(), jdbcWrapper.getConnection(), instanceName);

								if (!c.isEmpty()) {
									finalParentDao.getEntity().addEntityReference((EntityReference) c.iterator().next());

									finalParentDao.refreshRelations();
								}
							}
						} catch (Exception e) {
							ServiceContext servCtx = ServiceContext.getCurrent();
							servCtx.setStatusMessage("Não foi possível criar fisicamente no banco a tabela personalizada");
							servCtx.setStatus(0);
							PersistenceError.throwMe(e);
						} finally {
							if (jdbcWrapper != null) jdbcWrapper.closeSession();
						}
					}
				});
				if (parentEntityNum != null) {
					LinkedHashMap<BigDecimal, BigDecimal> camposLigacao = new LinkedHashMap();

					Iterator ite1 = fkFieldsMap.entrySet().iterator();

					while (ite1.hasNext()) {
						Map.Entry fkFieldEntry = (Map.Entry) ite1.next();

						// The key is the parent field number and the value is the copied field's
						// number. That number was cleared while copying, so this reads whatever
						// the table creation left on the same VO object.
						camposLigacao.put((BigDecimal) fkFieldEntry.getValue(), ((CampoVO) fieldsVO.get(fkFieldEntry.getKey())).getNumero());
					}

					LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);

					ligacaoVO.setExcluir("S");

					DataDictionaryUtils.criarRelacionamentoAdicional(parentEntityNum, nuInstancia, camposLigacao, true, true, ligacaoVO);
				}

				Element instanciaElement = new Element("instancia");

				instanciaElement.setAttribute("numero", nuInstancia.toString());

				ctx.getBodyElement().addContent(instanciaElement);
			}
		} catch (Exception e1) {
			// Any failure marks the transaction for rollback, so the dictionary rows are discarded
			// and the on-success listener does not run.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e1);
		} finally {
			if (jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Names are joined straight into the CREATE TABLE text, so only identifiers are accepted. An
	 * identifier starts with a letter or '_' and continues with letters, digits, '_', '$' or '#'.
	 * For example, "COD_1" passes and "1COD" or "A-B" fails.
	 */
	private void validarIdentificador(String nome) {
		if (!nome.matches("[\\p{L}_][\\p{L}\\p{N}_$#]*")) throw new IllegalArgumentException("Nome inválido para tabela ou campo: '" + nome + "'.");
	}

	/**
	 * Every FormularioProcessoInstancia with this instance name and a non-null TIPOFORM gets "CP".
	 * No match leaves everything unchanged.
	 */
	private void atualizTipoForm(String nomeInstancia, EntityFacade dwfFacade) throws Exception {
		Collection<PersistentLocalEntity> atividadesEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("FormularioProcessoInstancia", "this.NOMEINSTANCIA = ? AND this.TIPOFORM IS NOT NULL", new Object[]{nomeInstancia}));
    
	    for (PersistentLocalEntity atividadeEntity : atividadesEntity) {
	    	DynamicVO atividadeVO = (DynamicVO) atividadeEntity.getValueObject();
	    	atividadeVO.setProperty("TIPOFORM", "CP");
	    	atividadeEntity.setValueObject((EntityVO) atividadeVO);
    	}
	}
}
