/*
 * Writes custom table, instance, field and relationship definitions into the data dictionary,
 * updating each record when it exists and creating it otherwise. createDDInstance upserts the
 * table (dd.Tabela), the instance (dd.Instancia) and every declared field through
 * createUpdateField, which also upserts the field's attributes and options. createDDRelationShip
 * then resolves instance and field numbers by name through reusable named-parameter queries on
 * TDDINS and TDDCAM, and adds an additional relationship only when an equivalent link is not
 * already recorded. Because those lookups throw when a name is not found, the instances and fields
 * must already be written, for example by createDDInstance.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

public class CustomDataDictionaryManager {

	/**
	 * The caller must set the NOMEINSTANCIA named parameter for each lookup, as getNuInstancia
	 * does.
	 */
	public static NativeSql buildInstanceQuery(JdbcWrapper jdbc) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA");
		return query;
	}

	/**
	 * Counts the TDDLGC field pairs on the link between the two named instances that match any of
	 * the given origin/destination field-number pairs.
	 */
	private static boolean existsRelationShip(JdbcWrapper jdbc, String instOrig, String instDest, Map<BigDecimal, BigDecimal> fields) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql(" 	  COUNT(1) ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDLIG LIG ");
		query.appendSql("     INNER JOIN TDDLGC LGC ON LGC.NUINSTORIG = LIG.NUINSTORIG AND LGC.NUINSTDEST = LIG.NUINSTDEST ");
		query.appendSql("     INNER JOIN TDDINS INSORIG ON INSORIG.NUINSTANCIA = LIG.NUINSTORIG ");
		query.appendSql("     INNER JOIN TDDINS INSDEST ON INSDEST.NUINSTANCIA = LIG.NUINSTDEST  ");
		query.appendSql(" WHERE ");
		query.appendSql("     INSORIG.NOMEINSTANCIA = ? AND ");

		query.addParameter(instOrig);

		query.appendSql("     INSDEST.NOMEINSTANCIA = ? AND ");

		query.addParameter(instDest);

		query.appendSql("     ( ");

		boolean first = true;
		// Parameters are added in placeholder order: origin instance, destination instance, then
		// the local and target number of each pair. OR goes before every pair except the first, so
		// the pairs form one disjunction.
		for (BigDecimal localField : fields.keySet()) {
			query.addParameter(localField);
			query.addParameter(fields.get(localField));
			if (!first) {
				query.appendSql(" OR ");
			}
			query.appendSql(" (LGC.NUCAMPOORIG = ? AND LGC.NUCAMPODEST = ?) ");
			first = false;
		}
		query.appendSql("     ) ");

		ResultSet rs = query.executeQuery();
		if (rs.next()) {
			// The link counts as existing only if the count reaches the number of pairs. For
			// example, two pairs with only one matching row gives 1 < 2, so the result is false.
			return rs.getInt(1) >= fields.size();
		}

		return false;
	}

	/**
	 * For each declared relationship, this maps local to target field names and turns both into
	 * field numbers. It then validates the link and creates it with "S"/"N" insert, remove and
	 * update flags. For each reference, it upserts the source fields on the referenced table and
	 * links the referenced instance to this one.
	 */
	public static void createDDRelationShip(JdbcWrapper jdbc, EntityFacade coreFacade, CustomInstanceMetadata instance) throws Exception {
		final NativeSql instQuery = buildInstanceQuery(jdbc);
		
		// Statements are reused because the same two queries run once per instance name and once
		// per field.
		instQuery.setReuseStatements(true);
		
		final NativeSql campoQuery = new NativeSql(jdbc);
		campoQuery.appendSql("SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETABELA AND NOMECAMPO = :NOMECAMPO");
		
		campoQuery.setReuseStatements(true);
		
		// Throws if this instance is not yet registered in TDDINS.
		final BigDecimal nuLocalInstance = getNuInstancia(instQuery, instance.getInstanceName());
		Collection<CustomRelationShipMetadata> relationShip = instance.getRelationShip();
		if (relationShip != null) {
			for (CustomRelationShipMetadata rel : relationShip) {
				final BigDecimal nuTargetInstance = getNuInstancia(instQuery, rel.getEntityName());
				// Insertion order is kept so the field pairs reach existsRelationShip and
				// criarRelacionamentoAdicional in declaration order.
				LinkedHashMap<BigDecimal, BigDecimal> fields = new LinkedHashMap<BigDecimal, BigDecimal>();
				HashMap<String, String> fieldNames = new HashMap<String, String>();
				List<Element> fieldsList = new ArrayList<>();
				for (String localField : rel.getFields().keySet()) {
					final String targetField = rel.getFields().get(localField);
					fieldNames.put(localField, targetField);
					BigDecimal nuLocalField = getNuCampo(campoQuery, instance.getTableName(), localField);
					BigDecimal nuTargetField = getNuCampo(campoQuery, rel.getTableName(), targetField);
					fields.put(nuLocalField, nuTargetField);
					// validarNovaLigacao receives the pairs as "fields" elements carrying
					// targetField and localField number attributes.
					Element fieldElem = new Element("fields");
					fieldElem.setAttribute("targetField", nuTargetField.toString());
					fieldElem.setAttribute("localField", nuLocalField.toString());
					fieldsList.add(fieldElem);
				}
				final boolean podeCriarLigacao = DataDictionaryUtils.validarNovaLigacao(coreFacade, nuLocalInstance, nuTargetInstance, fieldsList, true);
				if (podeCriarLigacao) {
					// The link is created against the number of the instance returned here, not
					// against nuTargetInstance directly.
					InstanciaVO targetInstanceVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreFacade, jdbc, nuLocalInstance, nuTargetInstance);
					LigacaoVO ligacaoVO = (LigacaoVO)ValueObjectManager.getSingleton().getValueObjectProxy(LigacaoVO.class);
					ligacaoVO.setInserir(rel.isInsertFlag() ? "S" : "N");
					ligacaoVO.setExcluir(rel.isRemoveFlag() ? "S" : "N");
					ligacaoVO.setAlterar(rel.isUpdateFlag() ? "S" : "N");
					ligacaoVO.setTipo(rel.getType());
					ligacaoVO.setExpressao(rel.getExpression());
					// The check runs only after validation passes, and it uses the instance names
					// plus the resolved field numbers.
					if (!existsRelationShip(jdbc, instance.getInstanceName(), rel.getEntityName(), fields)) {
						// A constraint is created on the target only when the mapped target fields
						// do not cover its whole primary key.
						boolean createOnTarget = createConstraintInTarget(instance.getInstanceName(), rel.getEntityName(), fieldNames);
						DataDictionaryUtils.criarRelacionamentoAdicional(nuLocalInstance, targetInstanceVO.getNumero(), fields, true, createOnTarget, ligacaoVO);
					}
				}
			}
		}
		Collection<CustomReferenceMetadata> references = instance.getReferences();
		if (references != null) {
			for (CustomReferenceMetadata ref : references) {
				LinkedHashMap<BigDecimal, BigDecimal> fields = new LinkedHashMap<BigDecimal, BigDecimal>();
				Map<String, CustomFieldMetadata> fieldsMetadata = ref.getFields();
				for (String localField : fieldsMetadata.keySet()) {
					CustomFieldMetadata sourceField = fieldsMetadata.get(localField);
					// The source field is upserted on the referenced table first, so its number
					// exists before the mapping is built.
					PersistentLocalEntity fieldEntity = createUpdateField(coreFacade, ref.getTableName(), sourceField);
					CampoVO fieldVO = (CampoVO)fieldEntity.getValueObject();
					BigDecimal nuLocalField = getNuCampo(campoQuery, instance.getTableName(), localField);
					BigDecimal nuSourceField = fieldVO.getNumero();
					// The key is the source field and the value is the local field, because this
					// link runs from the referenced instance to this one.
					fields.put(nuSourceField, nuLocalField);
				}
				final BigDecimal nuSourceInstance = getNuInstancia(instQuery, ref.getEntityName());
				if (!existsRelationShip(jdbc, ref.getEntityName(), instance.getInstanceName(), fields)) {
					// Uses the overload without a LigacaoVO and with createOnTarget false.
					DataDictionaryUtils.criarRelacionamentoAdicional(nuSourceInstance, nuLocalInstance, fields, true, false);
				}
			}
		}
	}

	/**
	 * Reads the target entity's key from the DWF facade's DAO. For example, with a key of (CODEMP,
	 * NUNOTA) and target fields that map only NUNOTA, the key is incomplete and the method returns
	 * true.
	 */
	private static boolean createConstraintInTarget(final String localEntityName, final String targetEntityName, final Map<String, String> fieldNames) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final EntityDAO targetDAO = DataDictionaryUtils.getDao(targetEntityName, dwfEntityFacade);
		return !pkIsComplete(targetDAO, fieldNames.values());
	}

	/**
	 * A key with no members counts as complete, because the loop never runs.
	 */
	private static boolean pkIsComplete(EntityDAO dao, final Collection<String> fields) {
		final EntityKey pk = dao.getEntity().getEntityKey();
		for (EntityKeyMember m : pk.getMembers()) {
			if (!fields.contains(m.getFieldName())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The query must declare NOMETABELA and NOMECAMPO, as campoQuery does. Only the first row is
	 * read. A missing field registers error CORE_E01625 and throws an IllegalStateException.
	 */
	private static BigDecimal getNuCampo(NativeSql query, String nomeTabela, String nomeCampo) throws Exception {
		query.setNamedParameter("NOMETABELA", nomeTabela);
		query.setNamedParameter("NOMECAMPO", nomeCampo);
		ResultSet rs = query.executeQuery();
		if (!rs.next()) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01625", new IllegalStateException(String.format("Erro interno: Campo não foi localizado. [Tabela=%s, Campo=%s]", nomeTabela, nomeCampo)));
		}
		return rs.getBigDecimal("NUCAMPO");
	}

	/**
	 * The query must declare NOMEINSTANCIA, as in buildInstanceQuery. A missing instance registers
	 * CORE_E01626 and throws.
	 */
	public static BigDecimal getNuInstancia(NativeSql query, String nomeInstancia) throws Exception {
		query.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
		ResultSet rs = query.executeQuery();
		if (!rs.next()) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01626",
					new IllegalStateException(String.format("Erro interno: A instância \"%s\" não existe no Dicionário de dados.", nomeInstancia)));
		}
		return rs.getBigDecimal("NUINSTANCIA");
	}

	/**
	 * Looks up the field by name and table. An existing system field is returned untouched, with
	 * no properties or options applied. Otherwise every descriptive column is overwritten, flags
	 * are stored as "S"/"N", and the field is marked additional.
	 */
	private static PersistentLocalEntity createUpdateField(EntityFacade coreFacade, String tableName, CustomFieldMetadata fieldMetadata) throws Exception {
		PersistentLocalEntity campoEntity = null;
		CampoVO campoVO = null;
		Collection<PersistentLocalEntity> entities = coreFacade.findByDynamicFinder(new FinderWrapper("dd.Campo",
				"this.nome = ? AND this.nomeTabela = ?", new Object[] { fieldMetadata.getFieldName(), tableName }));
		if (!entities.isEmpty()) {
			campoEntity = entities.iterator().next();
			campoVO = (CampoVO)campoEntity.getValueObject();
			if (fieldMetadata.isSystemField()) {
				return campoEntity;
			}
		} else {
			campoVO = (CampoVO)coreFacade.getDefaultValueObjectInstance("dd.Campo", CampoVO.class);
		}
		String nomeCampo = fieldMetadata.getFieldName();
		campoVO.setNomeTabela(tableName);
		campoVO.setNome(nomeCampo);
		campoVO.setDescricao(fieldMetadata.getDescription());
		campoVO.setTipo(fieldMetadata.getDataType());
		campoVO.setTipoApresentacao(fieldMetadata.getPresentationType());
		campoVO.setExpressao(fieldMetadata.getExpression());
		campoVO.setPermitePesquisa(fieldMetadata.isAllowSearch() ? "S" : "N");
		campoVO.setCalculado(fieldMetadata.isCalculated() ? "S" : "N");
		campoVO.setPermitePadrao(fieldMetadata.isAllowDefault() ? "S" : "N");
		campoVO.setVisivelGridPesquisa(fieldMetadata.isVisibleOnSearch() ? "S" : "N");
		campoVO.setAdicional("S");
		if (campoEntity == null) {
			campoEntity = coreFacade.createEntity("dd.Campo", campoVO);
		} else {
			campoEntity.setValueObject(campoVO);
		}
		// Re-reads the value object so getNumero() holds the number assigned on creation;
		// attributes and options are keyed by it.
		campoVO = (CampoVO)campoEntity.getValueObject();
		Map<String, String> propertiesMap = fieldMetadata.getProperties();
		if (propertiesMap != null) {
			for (String propName : propertiesMap.keySet()) {
				String propValue = propertiesMap.get(propName);
				if ("mascaraHierarquia".equals(propName)) {
					// Value in the form "<PARAM>_PARAMVALUE=<mask>": creates the mask parameter and keeps only its name
					final Matcher m = Pattern.compile("^(\\w+)_PARAMVALUE=(.+)$").matcher(propValue);
					// When the value does not match the pattern, it is stored unchanged and no
					// parameter is created. For example, "MASK_PARAMVALUE=##.##" stores "MASK" and
					// creates parameter MASK with mask "##.##".
					if (m.matches()) {
						propValue = m.group(1);
						final String maskValue = m.group(2);
						DataDictionaryUtils.createMaskParameter(EntityFacadeFactory.getDWFFacade(), propValue, maskValue, "Máscara para " + tableName);
					}
				}
				
				// An attribute is keyed by field number and property name. A FinderException means
				// it is absent, so the catch branch creates it.
				try {
					PersistentLocalEntity attributoEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo",
							new Object[] { campoVO.getNumero(), propName });
					AtributoCampoVO propertyVO = (AtributoCampoVO)attributoEntity.getValueObject();
					propertyVO.setValor(propValue);
					attributoEntity.setValueObject(propertyVO);
				} catch (FinderException finderException) {
					AtributoCampoVO propertyVO = (AtributoCampoVO)coreFacade.getDefaultValueObjectInstance("dd.AtributoCampo",
							AtributoCampoVO.class);
					propertyVO.setNumeroCampo(campoVO.getNumero());
					propertyVO.setNome(propName);
					propertyVO.setValor(propValue);
					coreFacade.createEntity("dd.AtributoCampo", propertyVO);
				}
			}
		}
		Map<String, String> optionsMap = fieldMetadata.getOptions();
		if (optionsMap != null) {
			// Order numbers start at 0 and follow the options map's iteration order.
			int ordem = 0;
			for (String optValue : optionsMap.keySet()) {
				String optName = optionsMap.get(optValue);
				PersistentLocalEntity opcaoEntity = null;
				OpcaoCampoVO optionVO = null;
				try {
					opcaoEntity = coreFacade.findEntityByPrimaryKey("dd.OpcaoCampo",
							new Object[] { campoVO.getNumero(), optValue });
					optionVO = (OpcaoCampoVO)opcaoEntity.getValueObject();
					optionVO.setOpcao(optName);
				} catch (FinderException finderException) {
					optionVO = (OpcaoCampoVO)coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo", AtributoCampoVO.class);
					optionVO.setNumeroCampo(campoVO.getNumero());
					optionVO.setValor(optValue);
					optionVO.setOpcao(optName);
					// A created option is re-read and then written again below, so that its
					// default flag and order are stored too.
					opcaoEntity = coreFacade.createEntity("dd.OpcaoCampo", optionVO);
					optionVO = (OpcaoCampoVO)opcaoEntity.getValueObject();
				}
				// Option values are map keys, so at most one option is marked "S" as default and
				// all others "N".
				optionVO.setPadrao(optValue.equals(fieldMetadata.getDefaultOption()) ? "S" : "N");
				optionVO.setOrdem(new BigDecimal(ordem++));
				opcaoEntity.setValueObject(optionVO);
			}
		}
		return campoEntity;
	}

	/**
	 * Upserts the table by its name key, then the instance by name and table, then each field. The
	 * presentation and auto-number flags are set after each field is written, because its number
	 * is needed.
	 */
	public static void createDDInstance(EntityFacade coreFacade, CustomInstanceMetadata instance) throws Exception {
		PersistentLocalEntity tabelaEntity = null;
		TabelaVO tabelaVO = null;
		try {
			tabelaEntity = coreFacade.findEntityByPrimaryKey("dd.Tabela", new Object[] { instance.getTableName() });
			tabelaVO = (TabelaVO)tabelaEntity.getValueObject();
		} catch (FinderException finderException) {
			tabelaVO = (TabelaVO)coreFacade.getDefaultValueObjectInstance("dd.Tabela", InstanciaVO.class);
		}
		tabelaVO.setNome(instance.getTableName());
		tabelaVO.setDescricao(instance.getTableDescription());
		tabelaVO.setAdicional("S");
		tabelaVO.setTipoNumeracao(instance.getSequenceType());
		// The table entity must exist before the loop below, which writes the auto-number field
		// back into it.
		if (tabelaEntity != null) {
			tabelaEntity.setValueObject(tabelaVO);
		} else {
			tabelaEntity = coreFacade.createEntity("dd.Tabela", tabelaVO);
		}
		tabelaVO = (TabelaVO)tabelaEntity.getValueObject();
		PersistentLocalEntity instanciaEntity = null;
		InstanciaVO instanciaVO = null;
		Collection<PersistentLocalEntity> entities = coreFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia",
				"this.nome = ? AND this.nomeTabela = ?", new Object[] { instance.getInstanceName(), instance.getTableName() }));
		if (!entities.isEmpty()) {
			instanciaEntity = entities.iterator().next();
			instanciaVO = (InstanciaVO)instanciaEntity.getValueObject();
		} else {
			instanciaVO = (InstanciaVO)coreFacade.getDefaultValueObjectInstance("dd.Instancia", InstanciaVO.class);
		}
		instanciaVO.setNomeTabela(instance.getTableName());
		instanciaVO.setNome(instance.getInstanceName());
		instanciaVO.setDescricao(instance.getInstanceDescription());
		instanciaVO.setExpressao(instance.getExpression());
		instanciaVO.setAdicional("S");
		// Category and screen description are only overwritten when they are non-empty, so
		// existing values are kept otherwise.
		if ((instance.getCategoria() != null) && (!instance.getCategoria().isEmpty())) {
			instanciaVO.setCategoria(instance.getCategoria());
		}
		if ((instance.getTelaDescription() != null) && (!instance.getTelaDescription().isEmpty())) {
			instanciaVO.setTelaDescription(instance.getTelaDescription());
		}
		// A non-null form type also sets the instance definition to "L" and the library flag to
		// "S".
		if (instance.getTipoForm() != null) {
			instanciaVO.setTipoForm(instance.getTipoForm());
			instanciaVO.setDefinicaoInst("L");
			instanciaVO.setIsLib("S");
		}
		if (instanciaEntity == null) {
			coreFacade.createEntity("dd.Instancia", instanciaVO);
		} else {
			instanciaEntity.setValueObject(instanciaVO);
		}
		String autoNumField = instance.getSequenceFieldName();
		for (CustomFieldMetadata fieldMetadata : instance.getFields()) {
			PersistentLocalEntity campoEntity = createUpdateField(coreFacade, instance.getTableName(), fieldMetadata);
			CampoVO campoVO = (CampoVO)campoEntity.getValueObject();
			String nomeCampo = campoVO.getNome();
			if (nomeCampo.equals(instance.getPresentationField())) {
				campoVO.setApresentacao("S");
				campoEntity.setValueObject(campoVO);
			}
			// The auto-number column needs the field's number, which is known only after
			// createUpdateField, so the table is written again here.
			if (nomeCampo.equals(autoNumField)) {
				tabelaVO.setCampoAutoNum(campoVO.getNumero());
				tabelaEntity.setValueObject(tabelaVO);
			}
		}
	}
}
