/*
 * Writes custom table, instance, field, field-attribute, option and relationship records into the
 * data dictionary from a CustomInstanceMetadata, updating the record already found or creating a
 * new one. createDDInstance saves the table, then the instance, then each field through
 * createUpdateField, and flags the presentation and auto-number fields as it goes.
 * updateFieldsDDInstance repeats only the field step and then restarts the table's top-level
 * instances. createDDRelationShip resolves instance and field numbers by name with reusable
 * named-parameter queries and skips links that existsRelationShip already finds. Because
 * getNuInstancia and getNuCampo throw when a name is missing, the instance and its fields must be
 * saved before relationships are created.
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
import br.com.meldaria.modelcore.helper.TelasAdicionaisHelper;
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

/**
 * Has only static methods and no fields, so calls share nothing beyond the facade and JDBC wrapper
 * they are given.
 */
public class CustomDataDictionaryManager {

	/**
	 * The query is returned unexecuted so one statement can be reused, and callers must set
	 * NOMEINSTANCIA before each run, as getNuInstancia does.
	 */
	public static NativeSql buildInstanceQuery(JdbcWrapper jdbc) {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA");
		return query;
	}

	/**
	 * Counts link-field rows between the two named instances whose (origin field, destination
	 * field) pair matches any pair in fields, and reports a match only when the count reaches the
	 * number of pairs; e.g. fields {10→20, 11→21} with only 10→20 stored gives 1 < 2, so false.
	 */
	private static boolean existsRelationShip(JdbcWrapper jdbc, String instOrig, String instDest,
			Map<BigDecimal, BigDecimal> fields) throws Exception {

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
		for (BigDecimal localField : fields.keySet()) {
			// Both parameters are added before their fragment, but the OR adds no placeholder, so
			// positional order stays key-then-value, matching NUCAMPOORIG then NUCAMPODEST.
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
			return rs.getInt(1) >= fields.size();
		}
		return false;
	}

	/**
	 * Runs two passes: first links where the current instance is the origin (getRelationShip),
	 * then links where another instance holds the foreign key and the current instance is the
	 * destination (getReferences).
	 */
	public static void createDDRelationShip(JdbcWrapper jdbc, EntityFacade coreFacade, CustomInstanceMetadata instance)
			throws Exception {
		NativeSql instQuery = buildInstanceQuery(jdbc);
		// Statement reuse lets the repeated lookups in both loops run the same prepared query with
		// new named parameters.
		instQuery.setReuseStatements(true);

		NativeSql campoQuery = new NativeSql(jdbc);
		campoQuery.appendSql("SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETABELA AND NOMECAMPO = :NOMECAMPO");
		campoQuery.setReuseStatements(true);

		// Throws if the instance is not yet in TDDINS, so createDDInstance has to run before this.
		BigDecimal nuLocalInstance = getNuInstancia(instQuery, instance.getInstanceName());

		Collection<CustomReferenceMetadata> references;
		// Reference
		Collection<CustomRelationShipMetadata> relationShip = instance.getRelationShip();
		if (relationShip != null) {
			for (CustomRelationShipMetadata rel : relationShip) {
				BigDecimal nuTargetInstance = getNuInstancia(instQuery, rel.getEntityName());

				// Origem relacionamento (instância criada agora) -> destino relacionamento
				// (instância que já existe)
				LinkedHashMap<BigDecimal, BigDecimal> fields = new LinkedHashMap<BigDecimal, BigDecimal>();
				HashMap<String, String> fieldNames = new HashMap<String, String>();

				List<Element> fieldsList = new ArrayList<Element>();

				for (String localField : rel.getFields().keySet()) {
					String targetField = (String) rel.getFields().get(localField);
					fieldNames.put(localField, targetField);

					// Both field numbers must already exist in TDDCAM, otherwise getNuCampo throws
					// and no link is made.
					BigDecimal nuLocalField = getNuCampo(campoQuery, instance.getTableName(), localField);
					BigDecimal nuTargetField = getNuCampo(campoQuery, rel.getTableName(), targetField);

					fields.put(nuLocalField, nuTargetField);

					// Each pair also becomes a "fields" element carrying the numbers as
					// attributes, the form validarNovaLigacao receives.
					Element fieldElem = new Element("fields");
					fieldElem.setAttribute("targetField", nuTargetField.toString());
					fieldElem.setAttribute("localField", nuLocalField.toString());
					fieldsList.add(fieldElem);
				}
				boolean podeCriarLigacao = DataDictionaryUtils.validarNovaLigacao(coreFacade, nuLocalInstance,
						nuTargetInstance, fieldsList, true);

				if (podeCriarLigacao) {
					InstanciaVO targetInstanceVO = DataDictionaryUtils.getInstanceToAditionalRelationship(coreFacade, jdbc,
							nuLocalInstance, nuTargetInstance);

					LigacaoVO ligacaoVO = (LigacaoVO) ValueObjectManager.getSingleton()
							.getValueObjectProxy(LigacaoVO.class);

					// Permission flags are stored as "S" or "N".
					ligacaoVO.setInserir((rel.isInsertFlag() ? "S" : "N"));
					ligacaoVO.setExcluir((rel.isRemoveFlag() ? "S" : "N"));
					ligacaoVO.setAlterar((rel.isUpdateFlag() ? "S" : "N"));

					ligacaoVO.setTipo(rel.getType());
					ligacaoVO.setExpressao(rel.getExpression());

					// Creating only when no matching link exists means running this again for the
					// same field pairs inserts nothing new.
					if (!existsRelationShip(jdbc, instance.getInstanceName(), rel.getEntityName(), fields)) {
						// createOnTarget is true when the mapped target fields do not cover the
						// target's whole key; e.g. target key (CODEMP, NUNOTA) mapped only on
						// NUNOTA gives true. Views pass false as the third flag.
						boolean createOnTarget = createConstraintInTarget(instance.getInstanceName(), rel.getEntityName(), fieldNames);
						DataDictionaryUtils.criarRelacionamentoAdicional(nuLocalInstance, targetInstanceVO.getNumero(),
										fields, (!instance.isView()), createOnTarget, ligacaoVO);
					}
				}
			}
		}

		// Referenced
		references = instance.getReferences();
		if (references != null) {
			for (CustomReferenceMetadata ref : references) {
				// No caso do referenced, a instância que tem o fields (foreign key) deve ser a
				// origem
				// e a instância atual (localInstance) deve ser o destino
				LinkedHashMap<BigDecimal, BigDecimal> fields = new LinkedHashMap<BigDecimal, BigDecimal>();

				// Each foreign-key field is first created or updated on the referencing table, so
				// its number can be read straight from the saved value object.
				Map<String, CustomFieldMetadata> fieldsMetadata = ref.getFields();
				for (String localField : fieldsMetadata.keySet()) {
					CustomFieldMetadata sourceField = fieldsMetadata.get(localField);
					PersistentLocalEntity fieldEntity = createUpdateField(coreFacade, ref.getTableName(), sourceField);
					CampoVO fieldVO = (CampoVO) fieldEntity.getValueObject();

					// With a source name given, getNuCampo looks for that name in the local table
					// first and falls back to the map key.
					BigDecimal nuLocalField = getNuCampo(campoQuery, instance.getTableName(), localField,
							sourceField.getFieldName());
					BigDecimal nuSourceField = fieldVO.getNumero();

					// Pairs go source→local so existsRelationShip checks with the referencing
					// entity as origin, matching the argument order on the next lookup.
					fields.put(nuSourceField, nuLocalField);
				}

				BigDecimal nuSourceInstance = getNuInstancia(instQuery, ref.getEntityName());

				if (!existsRelationShip(jdbc, ref.getEntityName(), instance.getInstanceName(), fields)) {
					DataDictionaryUtils.criarRelacionamentoAdicional(nuSourceInstance, nuLocalInstance, fields, true, false);
				}
			}
		}
	}

	/**
	 * Gets the target entity's DAO from the DWF facade and answers true when the target field
	 * names miss at least one primary-key member.
	 */
	private static boolean createConstraintInTarget(String localEntityName, String targetEntityName, Map<String, String> fieldNames) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO targetDAO = DataDictionaryUtils.getDao(targetEntityName, dwfEntityFacade);

		return !(pkIsComplete(targetDAO, fieldNames.values()));
	}

	/**
	 * True only when every key member's field name is among fields; a key with no members gives
	 * true.
	 */
	private static boolean pkIsComplete(EntityDAO dao, Collection<String> fields) {
		EntityKey pk = dao.getEntity().getEntityKey();
		for(EntityKeyMember m : pk.getMembers()) {
			if(!fields.contains(m.getFieldName())) {
				return false;
			}
		}

		return true;
	}

	private static BigDecimal getNuCampo(NativeSql query, String nomeTabela, String nomeCampo) throws Exception {
		return getNuCampo(query, nomeTabela, nomeCampo, null);
	}

	/**
	 * Tries campoAux first, which is sourceField when one is given and nomeCampo otherwise; with
	 * both given, e.g. nomeCampo "CODPROD" and sourceField "AD_CODPROD", it searches AD_CODPROD
	 * and then CODPROD.
	 */
	private static BigDecimal getNuCampo(NativeSql query, String nomeTabela, String nomeCampo, String sourceField)
			throws Exception {

		ResultSet rs = null;
		BigDecimal result = null;

		try {
			// Se for o referenced
			String campoAux = nomeCampo;
			if (sourceField != null) {
				campoAux = sourceField;
			}
			query.setNamedParameter("NOMETABELA", nomeTabela);
			query.setNamedParameter("NOMECAMPO", campoAux);

			rs = query.executeQuery();

			if (!rs.next()) {
				// Se não encontrou, verifico o nome alternativo também
				rs.close();
				rs = null;
				query.setNamedParameter("NOMECAMPO", campoAux.equals(sourceField) ? nomeCampo : sourceField);
				rs = query.executeQuery();
				if (!rs.next()) {
					// The error is registered under CORE_E01625 and thrown as an
					// IllegalStateException that reports nomeCampo.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01625", new IllegalStateException(String.format("Erro interno: Campo não foi localizado. [Tabela=%s, Campo=%s]", nomeTabela, nomeCampo)));
				}
			}
			result = rs.getBigDecimal("NUCAMPO");

		} finally {
			// Closes whichever result set is still open, including when the lookup throws.
			if (rs != null) {
				rs.close();
			}
		}
		return result;
	}

	/**
	 * Expects a query built by buildInstanceQuery and returns the first NUINSTANCIA for the name,
	 * or registers CORE_E01626 and throws IllegalStateException when none exists.
	 */
	public static BigDecimal getNuInstancia(NativeSql query, String nomeInstancia) throws Exception {
		query.setNamedParameter("NOMEINSTANCIA", nomeInstancia);
		ResultSet rs = query.executeQuery();
		if (!rs.next()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01626", new IllegalStateException(String.format("Erro interno: A instância \"%s\" não existe no Dicionário de dados.", nomeInstancia)));
		}
		return rs.getBigDecimal("NUINSTANCIA");
	}

	/**
	 * Finds the field by name and table and updates it, or creates it; an existing system field is
	 * returned as found, with no attributes, properties or options written.
	 */
	public static PersistentLocalEntity createUpdateField(EntityFacade coreFacade, String tableName,
			CustomFieldMetadata fieldMetadata) throws Exception {

		PersistentLocalEntity campoEntity = null;
		CampoVO campoVO = null;

		Collection<PersistentLocalEntity> entities = coreFacade.findByDynamicFinder(new FinderWrapper("dd.Campo",
				"this.nome = ? AND this.nomeTabela = ?", new Object[] { fieldMetadata.getFieldName(), tableName }));

		// When several rows match, the first one returned is reused.
		if (!entities.isEmpty()) {
			// Caso o CampoVO desejado já exista - Está sendo recriado

			campoEntity = entities.iterator().next();
			campoVO = (CampoVO) campoEntity.getValueObject();

			if (fieldMetadata.isSystemField()) {
				return campoEntity;
			}

		} else {
			campoVO = (CampoVO) coreFacade.getDefaultValueObjectInstance("dd.Campo", CampoVO.class);
		}

		String nomeCampo = fieldMetadata.getFieldName();

		// Atributos
		campoVO.setNomeTabela(tableName);
		campoVO.setNome(nomeCampo);
		campoVO.setDescricao(fieldMetadata.getDescription());
		campoVO.setTipo(fieldMetadata.getDataType());
		campoVO.setTipoApresentacao(fieldMetadata.getPresentationType());
		campoVO.setExpressao(fieldMetadata.getExpression());
		campoVO.setPermitePesquisa((fieldMetadata.isAllowSearch() ? "S" : "N"));
		campoVO.setCalculado((fieldMetadata.isCalculated() ? "S" : "N"));
		campoVO.setPermitePadrao((fieldMetadata.isAllowDefault() ? "S" : "N"));
		campoVO.setVisivelGridPesquisa((fieldMetadata.isVisibleOnSearch() ? "S" : "N"));

		// Definindo o CampoVO como adicional
		campoVO.setAdicional("S");

		// Ordem
		campoVO.setOrdem(fieldMetadata.getOrdem());

		// A new field is inserted while an existing one is written back over its own entity.
		if (campoEntity == null) {
			campoEntity = coreFacade.createEntity("dd.Campo", campoVO);
		} else {
			campoEntity.setValueObject(campoVO);
		}

		// Rereading the value object gives getNumero the number assigned on insert, which the
		// property and option keys below depend on.
		campoVO = (CampoVO) campoEntity.getValueObject();

		// Propriedades
		Map<String, String> propertiesMap = fieldMetadata.getProperties();
		if (propertiesMap != null) {
			for (String propName : propertiesMap.keySet()) {
				String propValue = propertiesMap.get(propName);
				// The expected value is NAME_PARAMVALUE=value; e.g. "MASK_PARAMVALUE=99.99"
				// creates mask parameter MASK with value 99.99 and stores MASK as the attribute
				// value. A value that does not match is stored unchanged.
				if ("mascaraHierarquia".equals(propName)) {
					// O parâmetro está sendo enviado no formato NOMEPARAMETRO_PARAMVALUE="Valor"
					Matcher m = Pattern.compile("^(\\w+)_PARAMVALUE=(.+)$").matcher(propValue);
					if (m.matches()) {
						propValue = m.group(1);
						String maskValue = m.group(2);
						DataDictionaryUtils.createMaskParameter(EntityFacadeFactory.getDWFFacade(), propValue,
								maskValue, "Máscara para " + tableName);
					}
				}
				PersistentLocalEntity attributoEntity;
				// Attributes are keyed by (field number, property name); a FinderException means
				// none exists yet, so a new one is created.
				try {
					attributoEntity = coreFacade.findEntityByPrimaryKey("dd.AtributoCampo",
							new Object[] { campoVO.getNumero(), propName });
					AtributoCampoVO propertyVO = (AtributoCampoVO) attributoEntity.getValueObject();
					propertyVO.setValor(propValue);
					attributoEntity.setValueObject(propertyVO);
				} catch (FinderException finderException) {
					AtributoCampoVO propertyVO = (AtributoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.AtributoCampo", AtributoCampoVO.class);

					propertyVO.setNumeroCampo(campoVO.getNumero());
					propertyVO.setNome(propName);
					propertyVO.setValor(propValue);
					coreFacade.createEntity("dd.AtributoCampo", propertyVO);
				}
			}
		}

		// Options
		Map<String, String> optionsMap = fieldMetadata.getOptions();
		int ordem;
		if (optionsMap != null) {
			ordem = 0;
			// Map keys are the stored option values and map values are their labels.
			for (String optValue : optionsMap.keySet()) {
				String optName = optionsMap.get(optValue);

				PersistentLocalEntity opcaoEntity = null;
				OpcaoCampoVO optionVO = null;

				try {
					opcaoEntity = coreFacade.findEntityByPrimaryKey("dd.OpcaoCampo",
							new Object[] { campoVO.getNumero(), optValue });
					optionVO = (OpcaoCampoVO) opcaoEntity.getValueObject();
					optionVO.setOpcao(optName);

				} catch (FinderException finderException) {
					optionVO = (OpcaoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo",
							AtributoCampoVO.class);

					optionVO.setNumeroCampo(campoVO.getNumero());
					optionVO.setValor(optValue);
					optionVO.setOpcao(optName);

					opcaoEntity = coreFacade.createEntity("dd.OpcaoCampo", optionVO);
					optionVO = (OpcaoCampoVO) opcaoEntity.getValueObject();
				}

				// Only the option whose value equals getDefaultOption is flagged "S"; all others
				// are reset to "N", also on existing rows.
				optionVO.setPadrao((optValue.equals(fieldMetadata.getDefaultOption()) ? "S" : "N"));
				// Numbering restarts at 0 for each field, so the third key iterated gets 2.
				optionVO.setOrdem(new BigDecimal(ordem++)); // Estamos gerando a ordem das options com base na
															// posição em uma lista então isto garantirá que as
															// options estarão ordenadas corretamente na tela.

				opcaoEntity.setValueObject(optionVO);

			}
		}
		return campoEntity;
	}

	/**
	 * Requires the dd.Tabela row to exist, since the primary-key lookup throws FinderException
	 * otherwise; the instance record itself is left untouched.
	 */
	public static void updateFieldsDDInstance(EntityFacade coreFacade, CustomInstanceMetadata instance, JdbcWrapper jdbc)
			throws Exception {

		PersistentLocalEntity tabelaEntity = coreFacade.findEntityByPrimaryKey("dd.Tabela",
				new Object[] { instance.getTableName() });
		TabelaVO tabelaVO = (TabelaVO) tabelaEntity.getValueObject();

		String autoNumField = instance.getSequenceFieldName();

		for (CustomFieldMetadata fieldMetadata : instance.getFields()) {
			PersistentLocalEntity campoEntity = createUpdateField(coreFacade, instance.getTableName(), fieldMetadata);
			CampoVO campoVO = (CampoVO) campoEntity.getValueObject();

			// Apresentação (Caso seja a mesma)
			String nomeCampo = campoVO.getNome();
			if (nomeCampo.equals(instance.getPresentationField())) {
				campoVO.setApresentacao("S");
				campoEntity.setValueObject(campoVO);
			}

			// Auto numeração (Caso seja a mesma)
			if (nomeCampo.equals(autoNumField)) {
				// Only the field whose name equals the sequence field name is written as the
				// table's auto-number field.
				tabelaVO.setCampoAutoNum(campoVO.getNumero());
				tabelaEntity.setValueObject(tabelaVO);
			}

		}

		// Definindo as instancias que serão reiniciadas

		NativeSql searchAllVinculatedInstances = new NativeSql(jdbc);

		// Only instances with no parent instance on this table are restarted, through the DWF
		// facade, after all fields are saved.
		searchAllVinculatedInstances.appendSql("SELECT NOMEINSTANCIA FROM TDDINS WHERE NOMETAB = :NOMETAB AND NUINSTANCIAPAI IS NULL");
		searchAllVinculatedInstances.setNamedParameter("NOMETAB", instance.getTableName());
		ResultSet rsVinculatedInstances = searchAllVinculatedInstances.executeQuery();
		while (rsVinculatedInstances.next()) {
			String instanceName = rsVinculatedInstances.getString("NOMEINSTANCIA");
			EntityFacadeFactory.getDWFFacade().restartEntity(instanceName);
		}

	}

	/**
	 * Saves in the order table, instance, fields, updating records that already exist so the same
	 * metadata can be applied again.
	 */
	public static void createDDInstance(EntityFacade coreFacade, CustomInstanceMetadata instance) throws Exception {

		// Tabela
		PersistentLocalEntity tabelaEntity = null;
		TabelaVO tabelaVO = null;

		try {

			// A FinderException here means the table is new, so a default value object is filled
			// instead.
			tabelaEntity = coreFacade.findEntityByPrimaryKey("dd.Tabela", new Object[] { instance.getTableName() });
			// Caso a instância desejada já exista - Está sendo recriada
			tabelaVO = (TabelaVO) tabelaEntity.getValueObject();

		} catch (FinderException finderException) {
			tabelaVO = (TabelaVO) coreFacade.getDefaultValueObjectInstance("dd.Tabela", TabelaVO.class);
		}

		// Atributos
		tabelaVO.setNome(instance.getTableName());
		tabelaVO.setDescricao(instance.getTableDescription());

		// Definindo a tabela como adicional
		tabelaVO.setAdicional("S");

		// Caso exista uma definição para o tipo de numeração da tabela.
		tabelaVO.setTipoNumeracao(instance.getSequenceType());

		// Salvando a Tabela
		if (tabelaEntity != null) {
			tabelaEntity.setValueObject(tabelaVO);
		} else {
			tabelaEntity = coreFacade.createEntity("dd.Tabela", tabelaVO);
		}

		// Recarregando o VO da Tabela para utilização global
		tabelaVO = (TabelaVO) tabelaEntity.getValueObject();

		// Instancia

		PersistentLocalEntity instanciaEntity = null;
		InstanciaVO instanciaVO = null;
		// The instance is matched by both name and table; the first match is reused.
		Collection<PersistentLocalEntity> entities = coreFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia",
				"this.nome = ? AND this.nomeTabela = ?",
				new Object[] { instance.getInstanceName(), instance.getTableName() }));

		if (!entities.isEmpty()) {
			// Caso a instância desejada já exista - Está sendo recriada
			instanciaEntity = entities.iterator().next();
			instanciaVO = (InstanciaVO) instanciaEntity.getValueObject();

		} else {
			instanciaVO = (InstanciaVO) coreFacade.getDefaultValueObjectInstance("dd.Instancia", InstanciaVO.class);
		}

		// Atributos
		instanciaVO.setNomeTabela(instance.getTableName());
		instanciaVO.setNome(instance.getInstanceName());
		instanciaVO.setDescricao(instance.getInstanceDescription());
		instanciaVO.setExpressao(instance.getExpression());

		// Definindo como uma Instancia adicional
		instanciaVO.setAdicional("S");

		// Categoria (Opcional)
		if (instance.getCategoria() != null && !instance.getCategoria().isEmpty()) {
			instanciaVO.setCategoria(instance.getCategoria());
		}

		// Descrição customizada da tela principal
		if (instance.getTelaDescription() != null && !instance.getTelaDescription().isEmpty()) {
			instanciaVO.setTelaDescription(instance.getTelaDescription());
		}

		// Lançando a instancia em uma tela (TIPOFORM e DEFINICAOINST)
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
			CampoVO campoVO = (CampoVO) campoEntity.getValueObject();

			// Apresentação (Caso seja a mesma)
			String nomeCampo = campoVO.getNome();
			if (nomeCampo.equals(instance.getPresentationField())) {

				campoVO.setApresentacao("S");
				campoEntity.setValueObject(campoVO);
			}

			// For views, fields named in getTablePk are marked as key attributes through
			// TelasAdicionaisHelper.
			if (instance.isView() && instance.getTablePk().contains(campoVO.getNome())) {
				TelasAdicionaisHelper.getInstance().definirAtributoComoPK(campoVO.getNomeTabela(), campoVO.getNumero());
			}

			// Auto numeração (Caso seja a mesma)
			if (nomeCampo.equals(autoNumField)) {
				tabelaVO.setCampoAutoNum(campoVO.getNumero());
				tabelaEntity.setValueObject(tabelaVO);
			}

		}
	}

}
