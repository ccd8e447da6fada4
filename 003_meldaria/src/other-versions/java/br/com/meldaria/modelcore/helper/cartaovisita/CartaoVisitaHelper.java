/*
 * Builds the field list, row data and SQL filter used to search an entity and show its records.
 * getFieldsMetadata reads the data dictionary and keeps key, presentation and active-flag fields
 * plus a limited number of other visible, searchable fields. It stores the first image field in
 * instance state and adds presentation fields of referenced entities found by a loaded SQL query.
 * buildDataFromFieldsMetadata turns value objects into ordered maps from that list and the stored
 * image field, so it should run on the same instance after getFieldsMetadata.
 * parseQueryAndParameters uses the list and a Criteria to choose the main key field and build a
 * WHERE body with positional parameters.
 */
package br.com.meldaria.modelcore.helper.cartaovisita;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CartaoVisitaHelper {

	/**
	 * Matches an opening parenthesis followed, after optional whitespace, by SELECT in any case
	 * and across lines; removeSubSelects uses it to find nested queries inside an entity
	 * expression.
	 */
	private static Pattern regexSubSelect = Pattern.compile("\\(\\s*SELECT", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Marks a calculated field's stored expression as raw SQL; parseQueryAndParameters only
	 * searches calculated fields whose expression starts with it, and strips it before building
	 * the condition.
	 */
	public static final String SQL_EXPRESSION_PREFIX = "#type.sql#";
	
	private JdbcWrapper jdbc;

	private I18nManager i18n;
	/**
	 * Obtained once per instance; supplies the DAOs used by getFieldsMetadata and
	 * parseQueryAndParameters.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Appended to the table alias of each referenced-entity field and never reset, so aliases stay
	 * distinct across repeated getFieldsMetadata calls on the same instance, e.g. I0_TAB then
	 * I1_TAB.
	 */
	private int aliasID;

	/**
	 * Prepared once in the constructor with statement reuse, then run once per link field with new
	 * ENTITY and NUCAMPO values.
	 */
	private NativeSql queCampoApresentacaoExtrangeiro;
	/**
	 * Written by getFieldsMetadata and read by buildDataFromFieldsMetadata and getImageFieldName,
	 * so it reflects the entity whose metadata was built last.
	 */
	private String imageFieldName;

	/**
	 * Lets a caller veto optional fields: returning false drops the field, while key, presentation
	 * and active-flag fields are kept without consulting it.
	 */
	public interface FieldInterceptor {
		public boolean interceptField(FieldMetadata fieldMetadata);
	}

	/**
	 * The SQL text is loaded from a resource beside this class; a failure there surfaces as the
	 * declared Exception.
	 */
	public CartaoVisitaHelper(JdbcWrapper jdbc) throws Exception {

		this.jdbc = jdbc;

		i18n = I18nManager.getInstance();
		queCampoApresentacaoExtrangeiro = new NativeSql(jdbc);
		queCampoApresentacaoExtrangeiro.setReuseStatements(true);
		queCampoApresentacaoExtrangeiro.loadSql(this.getClass(), "CartaoVisitaHelper_queCampoApresentacaoExtrangeiro.sql");
	}

	/**
	 * Retorna os campos da entidade com as informações de link
	 */
	public List<SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit) throws Exception {
		// Delegates with no interceptor, so only the built-in filters apply.
		return getFieldsMetadata(rootEntityName, onlySearchable, fieldsLimit, null);
	}

	/**
	 * Retorna os campos da entidade com as informações de link
	 */
	public List<SearchFieldMetadata> getFieldsMetadata(String rootEntityName, boolean onlySearchable, int fieldsLimit, FieldInterceptor interceptor) throws Exception {

		// The root DAO supplies the field descriptors, the presentation field name and the entity
		// references used below.
		EntityDAO rootEntityDAO = dwfEntityFacade.getDAOInstance(rootEntityName);

		boolean isUserEntity = DataDictionaryUtils.isUserEntity(rootEntityName);
		List<FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadata(rootEntityName);
		// Presentation and primary key fields are moved ahead of the rest; the remaining fields
		// sort ascending by dictionary order, e.g. orders 3 and 1 come out as 1 then 3.
		Collections.sort(fields, new Comparator<FieldMetadata>() {

			@Override
			public int compare(FieldMetadata o1, FieldMetadata o2) {
				if (o1.isPresentation() || o1.isPrimaryKey()) {
					return -1;
				}

				if (o2.isPresentation() || o2.isPrimaryKey()) {
					return 1;
				}

				if (o1.getOrder() > o2.getOrder()) {
					return 1;
				}

				if (o1.getOrder() < o2.getOrder()) {
					return -1;
				}

				return 0;
			}
		});
		// Set once a description field is chosen; if no local field qualifies, the first
		// referenced-entity field added later takes that role.
		boolean hasDescriptionField = false;
		List<SearchFieldMetadata> fieldMetadataList = new ArrayList<SearchFieldMetadata>();
		List<SearchFieldMetadata> linkFieldMetadataList = new ArrayList<SearchFieldMetadata>();
		// Counts only kept optional fields, so required fields never use up fieldsLimit.
		int count = 0;

		// Cleared so an image field found for an earlier entity is not carried over.
		imageFieldName = null;
		Map fieldDescriptors = rootEntityDAO.getSQLProvider().getAllFieldsByName();
		String entityPresentationField = rootEntityDAO.getEntity().getPresentationFieldName();
		for (FieldMetadata field : fields) {
			boolean isEntityPresentation = field.getName().equals(entityPresentationField);
			// A field is required when it is the entity's presentation field, is flagged
			// presentation or key, or is named ATIVO or ATIVA; required fields bypass every filter
			// below.
			boolean requiredField = isEntityPresentation || isFieldRequired(field.isPresentation(), field.isPrimaryKey(), field.getName());
			if (!requiredField) {
				// A binary field shown as an image is excluded from the list; only the first such
				// field is remembered for the __hasImage flag.
				if ("B".equals(field.getUserType()) && "I".equals(field.getPresentationType())) {
					if (imageFieldName == null) {
						imageFieldName = field.getName();
					}
					continue;
				}

				// With a limit of 5, the sixth kept optional field and beyond are dropped; zero or
				// a negative limit means no limit.
				if ((fieldsLimit > 0 && count >= fieldsLimit) || !field.isVisible()) {
					continue;
				}

				// A field must be searchable or shown in the search grid, and must be searchable
				// when onlySearchable is set.
				if ((!field.canSearch() && !field.isVisibleSearchGrid()) || (onlySearchable && !field.canSearch())) {
					continue;
				}

				if (interceptor != null && !interceptor.interceptField(field)) {
					continue;
				}
			}

			SearchFieldMetadata fieldMetada = new SearchFieldMetadata();
			fieldMetada.id = field.getId();
			fieldMetada.description = field.getDescription();
			fieldMetada.fieldName = field.getName();
			fieldMetada.entityType = field.getEntityType();
			fieldMetada.type = field.getUserType();
			fieldMetada.isPrimaryKey = field.isPrimaryKey();
			fieldMetada.isCalculado = field.isCalculado();
			fieldMetada.uiType = field.getProperty("UIType");
			fieldMetada.mask = CRUDUtils.getMascaraHierarquia(field);
			fieldMetada.presentationType = field.getPresentationType();
			fieldMetada.canSearch = field.canSearch();
			fieldMetada.isVisibleSearchGrid = field.isVisibleSearchGrid();
			if (field.isPresentation() && (isUserEntity || !field.isUserField())) {
				// Em entidades que não são do usuário, campos do usuário marcados
				// como apresentação não são tratados como campo descrição.
				fieldMetada.isDescriptionField = true;

				hasDescriptionField = true;
			}

			// Verifica se o targetField representa um campo que seja LINK e
			// campo de interesse
			boolean isLinkField = false;
			// A field counts as a link when the dictionary already gives it search metadata, or
			// when its descriptor has references, a search relationship exists and search metadata
			// can be built from it.
			if (field.getSearchMetadata() != null) {
				isLinkField = true;
			} else {
				if (fieldDescriptors != null) {
					EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldDescriptors.get(field.getName());

					if (epd.getReferences().size() > 0) {
						EntityReference relationship = DataDictionaryUtils.getSearchRelationship(rootEntityName, epd, dwfEntityFacade, true);

						if (relationship != null) {
							if (DataDictionaryUtils.buildSearchMetadata(i18n, jdbc, field, dwfEntityFacade, epd, relationship) != null) {
								isLinkField = true;
							}
						}
					}
				}
			}

			if (isLinkField) {
				fieldMetada.isLinkField = true;
				linkFieldMetadataList.add(fieldMetada);
			}

			// Option values and descriptions are copied so parseQueryAndParameters can match a
			// word against option text instead of the stored value.
			if (field.getOptions() != null) {
				for (FieldOption o : field.getOptions()) {
					fieldMetada.addOption(o.getValue(), o.getDescription());
				}
			}

			fieldMetadataList.add(fieldMetada);

			if (!requiredField) {
				count++;
			}
		}

		// Holds "Entity.FIELD" names already added, so a foreign presentation field reached
		// through several link fields is listed only once.
		Set<String> registerdExternalFields = new HashSet<String>();
		for (SearchFieldMetadata fieldMetada : linkFieldMetadataList) {
			// The shared statement is reused; both parameters are set again for each link field.
			queCampoApresentacaoExtrangeiro.setNamedParameter("ENTITY", rootEntityName);
			queCampoApresentacaoExtrangeiro.setNamedParameter("NUCAMPO", fieldMetada.id);
			ResultSet rsQueCampoApresentacaoExtrangeiro = queCampoApresentacaoExtrangeiro.executeQuery();
			while (rsQueCampoApresentacaoExtrangeiro.next()) {
				String foreignEntityName = rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA");
				EntityReference foreignEntityReference = rootEntityDAO.getEntity().getEntityReference(foreignEntityName);
				// Only references whose relation type is 0 contribute foreign fields; other rows
				// are skipped.
				if (foreignEntityReference.getRelationType() != 0) {
					continue;
				}

				String refEntityName = rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA");

				// The foreign presentation field is taken from LIG_APRES, then PARAMETER_APRES,
				// then NOMECAMPO, with empty strings treated as missing.
				String nomeCampoApresParam = StringUtils.getEmptyAsNull(rsQueCampoApresentacaoExtrangeiro.getString("LIG_APRES"));
				if (nomeCampoApresParam == null) {
					nomeCampoApresParam = StringUtils.getEmptyAsNull(rsQueCampoApresentacaoExtrangeiro.getString("PARAMETER_APRES"));
				}

				String nomeCampoApres = nomeCampoApresParam != null ? nomeCampoApresParam : rsQueCampoApresentacaoExtrangeiro.getString("NOMECAMPO");
				// For example, entity Cidade and field NOME give "Cidade.NOME", which is both the
				// dedup key and the field name.
				String fullFieldName = new StringBuilder(String.valueOf(refEntityName)).append(".").append(nomeCampoApres).toString();
				if (registerdExternalFields.contains(fullFieldName)) {
					continue;
				}

				ForeignSearchFieldMetadata externalFieldMetada = new ForeignSearchFieldMetadata();
				// Foreign fields are always treated as searchable and grid-visible, regardless of
				// their dictionary flags.
				externalFieldMetada.isVisibleSearchGrid = true;
				externalFieldMetada.canSearch = true;

				externalFieldMetada.entityName = refEntityName;
				externalFieldMetada.tableName = rsQueCampoApresentacaoExtrangeiro.getString("NOMETAB");
				BigDecimal instanceID = rsQueCampoApresentacaoExtrangeiro.getBigDecimal("NUINSTANCIA");
				externalFieldMetada.description = i18n.getDescricaoInstancia(jdbc, instanceID, rsQueCampoApresentacaoExtrangeiro.getString("NOMEINSTANCIA"), rsQueCampoApresentacaoExtrangeiro.getString("DESCRINSTANCIA"));
				// Alias is "I", the counter, an underscore and the table name, e.g. "I3_TCID";
				// parseQueryAndParameters replaces the entity name in "Cidade.NOME" with it,
				// giving "I3_TCID.NOME".
				externalFieldMetada.tableAlias = new StringBuilder("I").append(aliasID).append("_").append(externalFieldMetada.tableName).toString();
				aliasID++;
				externalFieldMetada.fieldName = fullFieldName;

				FieldMetadata externalMD = DataDictionaryUtils.getFieldMetadata(externalFieldMetada.entityName, nomeCampoApres);

				externalFieldMetada.entityType = externalMD.getEntityType();
				externalFieldMetada.type = externalMD.getUserType();
				boolean isExternalFieldCalculated = externalMD.isCalculado();
				externalFieldMetada.isCalculado = isExternalFieldCalculated;

				// Each reference member pairs a field of the referenced table (localFields) with
				// the root-entity field it matches (orignFields) at the same index;
				// buildLeftJoinSimulator joins them pairwise.
				Iterator ite = foreignEntityReference.getMembers().iterator();
				while (ite.hasNext()) {
					DynamicReferenceLink ref = (DynamicReferenceLink) ite.next();
					externalFieldMetada.localFields.add(ref.getTargetField());
					externalFieldMetada.orignFields.add(ref.getLocalField());
				}

				if (!hasDescriptionField) {
					externalFieldMetada.isDescriptionField = true;
					hasDescriptionField = true;
				}

				fieldMetadataList.add(externalFieldMetada);
				registerdExternalFields.add(externalFieldMetada.fieldName);
			}

			// Closed per link field, since the shared statement runs again for the next one.
			rsQueCampoApresentacaoExtrangeiro.close();
		}

		return fieldMetadataList;
	}

	/**
	 * Image field found by the last getFieldsMetadata call, or null when that entity had none.
	 */
	public String getImageFieldName() {
		return imageFieldName;
	}

	/**
	 * Delegates without criteria, so no __matchFields entries are produced.
	 */
	public List<Map<String, Object>> buildDataFromFieldsMetadata(EntityFacade dwfFacade, String entityName, String origEntityName, List<SearchFieldMetadata> fieldMetadataList, Collection<DynamicVO> resultVoList) throws Exception {
		return buildDataFromFieldsMetadata(dwfFacade, entityName, origEntityName, fieldMetadataList, resultVoList, null);
	}

	/**
	 * Builds one insertion-ordered map per value object, holding grid-visible and required fields
	 * plus the extra keys __matchFields, __hasImage and __isFavorite.
	 */
	public List<Map<String, Object>> buildDataFromFieldsMetadata(EntityFacade dwfFacade, String entityName, String origEntityName, List<SearchFieldMetadata> fieldMetadataList, Collection<DynamicVO> resultVoList, Criteria criteria) throws Exception {

		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
		Map<String, SearchFieldMetadata> metadataByName = new HashMap<String, SearchFieldMetadata>();
		String[] lowerCaseQueries = null;
		// Splits the query on commas, then trims, lowercases and removes accents from each term,
		// e.g. "São Paulo, 12" gives "sao paulo" and "12"; spaces inside a term are kept here.
		if (criteria != null && criteria.hasQuery()) {
			lowerCaseQueries = criteria.getQuery().toLowerCase().split(",");
			for (int i = 0; i < lowerCaseQueries.length; i++) {
				lowerCaseQueries[i] = StringUtils.replaceAccentuatedChars(lowerCaseQueries[i].trim().toLowerCase());
			}
		}
		// Searchable field metadata is collected only while processing the first row, since the
		// field list is the same for every row.
		boolean firstIterr = true;
		for (DynamicVO vo : resultVoList) {
			Map<String, Object> resultItem = new LinkedHashMap<String, Object>();
			for (SearchFieldMetadata field : fieldMetadataList) {
				if (field.isVisibleSearchGrid || isFieldRequired(field.isDescriptionField, field.isPrimaryKey, field.fieldName)) {
					Object value = vo.getProperty(field.fieldName);
					// Converte do tipo original para o tipo apropriado (tipo 4: array de caracteres)
					if (value != null) {

						// Values of entity type 4 arrive as char arrays and are turned into
						// Strings so the row holds text.
						if (field.entityType == 4) {
							value = new String((char[]) value);
						}
					}
					resultItem.put(field.fieldName, value);

					if (firstIterr && field.canSearch) {
						metadataByName.put(field.fieldName, field);
					}
				}
			}

			// Insere apenas a lista de campos que foi previamente filtrada
			// (levando em consideração a palavra chave para filtro)

			if (lowerCaseQueries != null) {

				List<String> matchFields = new ArrayList<String>();
				// A non-null value of a searchable field matches a term when any %-separated part
				// of that term occurs in it.
				for (Map.Entry<String, Object> entry : resultItem.entrySet()) {
					Object value = entry.getValue();

					if (value == null) {
						continue;
					}

					String fieldName = entry.getKey();
					SearchFieldMetadata md = metadataByName.get(fieldName);
					if (md != null) {

						for (String lowerCaseQuery : lowerCaseQueries) {

							boolean match = false;
							for (String queryPart : lowerCaseQuery.split("%")) {
								// Tipo 2: campo numérico
								if (md.entityType == 2) {
									try {
										// When BigDecimalUtil.valueOf accepts the part, its
										// textual form is used for the comparison; on any
										// exception the raw part is kept.
										queryPart = BigDecimalUtil.valueOf(queryPart).toString().toLowerCase();
									} catch (Exception e) {
									}
									match = value.toString().toLowerCase().contains(queryPart);
								} else {
									// Non-string values are formatted with
									// EntityDAO.getFieldAsString using the field's entity and user
									// types, then accents are removed and the text lowercased to
									// line up with the normalized terms.
									String strValue = value instanceof String ? (String) value : EntityDAO.getFieldAsString(value, md.entityType, md.type);

									strValue = StringUtils.replaceAccentuatedChars(strValue).toLowerCase();
									match = strValue.contains(queryPart);
								}

								if (match) {
									break;
								}
							}

							// A field is added once per matching term, so a field matching two
							// terms appears twice.
							if (match) {
								matchFields.add(fieldName);
							}
						}
					}
				}

				// The key is only present when at least one field matched.
				if (matchFields.size() > 0) {
					// Apenas o nome do campo é necessário
					resultItem.put("__matchFields", matchFields.toArray(new String[0]));
				}
			}

			if (imageFieldName != null) {
				// True when the row has a non-null value in the image field chosen by
				// getFieldsMetadata.
				resultItem.put("__hasImage", vo.getProperty(imageFieldName) != null);
			}

			// The favorite flag is only computed when an authenticated user is present, looked up
			// by origEntityName and the row's primary key.
			AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
			if (auth != null) {
				boolean isFavorite = EntidadesRecentesFavoritasHelper.isFavorito(dwfFacade, origEntityName, (EntityPrimaryKey) vo.getPrimaryKey(), AuthenticationInfo.getCurrent().getUserID());
				resultItem.put("__isFavorite", isFavorite);
			}

			resultList.add(resultItem);
			firstIterr = false;
		}

		return resultList;
	}

	public void removeLinkFields(List<SearchFieldMetadata> fieldMetadataList, String pkFieldName) {
	}

	/**
	 * First description field that is not calculated, in list order, or null when none qualifies.
	 */
	public SearchFieldMetadata getDescriptionField(List<SearchFieldMetadata> fields) {
		// Ignora os campos calculados
		for (SearchFieldMetadata field : fields) {
			if (!field.isCalculado && field.isDescriptionField) {
				return field;
			}
		}
		return null;
	}

	/**
	 * With restrictCalculatedField false, calculated description fields qualify too.
	 */
	public SearchFieldMetadata getDescriptionField(List<SearchFieldMetadata> fields, boolean restrictCalculatedField) {

		if (restrictCalculatedField) {
			return getDescriptionField(fields);
		}

		for (SearchFieldMetadata field : fields) {
			if (field.isDescriptionField) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Lists every key member name except primaryKey, in key order; e.g. key (A, B, C) with
	 * primaryKey B gives [A, C].
	 */
	public Collection<String> buildOtherEntityPks(String primaryKey, EntityKey entityKey) {
		Collection<String> otherEntityPks = new ArrayList<String>();

		Iterator<EntityKeyMember> keyMemberIterator = entityKey.getMembers().iterator();

		while (keyMemberIterator.hasNext()) {
			EntityKeyMember keyMember = keyMemberIterator.next();

			String pkName = keyMember.getFieldName();
			if (!pkName.equals(primaryKey)) {
				otherEntityPks.add(pkName);
			}
		}

		return otherEntityPks;
	}

	/**
	 * Constroi critério de pesquisa com base no Criteria, e retorna como
	 * resultado a cláusula SQL de filtro
	 */
	public ParsedQuery parseQueryAndParameters(String entityName, Criteria criteria, List<SearchFieldMetadata> fieldMetadataList) throws Exception {
		// Metadata and key come from the parent entity named by getNomeEntidadePai.
		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(DataDictionaryUtils.getNomeEntidadePai(entityName));
		EntityMetaData entityMetadata = entityDAO.getEntity();
		String pkFieldName = null;
		EntityKey entityKey = entityMetadata.getEntityKey();
		ExternalCriteria externalCriteria = criteria.getExternalCriteria();
		Collection<String> otherEntityPks = new ArrayList<String>();
		// For a composite key, key fields mentioned in the entity's criteria expression are
		// recorded in otherPks with the marker __entityExp, so they are not chosen as the searched
		// key and add no equality condition later.
		if (entityMetadata.getEntityCriteria() != null) {
			String entityExpression = StringUtils.getEmptyAsNull(entityMetadata.getEntityCriteria().getExpression());

			if ((entityExpression != null) && (entityKey.getMembers().size() > 1)) {
				if (externalCriteria == null) {
					externalCriteria = new ExternalCriteria();
				}

				// Nested SELECTs are replaced by ${SUB} first, so key names that appear only
				// inside subqueries are not counted.
				entityExpression = removeSubSelects(entityExpression);

				Iterator ite = entityKey.getMembers().iterator();
				while (ite.hasNext()) {
					EntityKeyMember keyMember = (EntityKeyMember) ite.next();
					boolean entityExpressionContainsPk = false;

					// Checks for "this.FIELD" or "Entity.FIELD" as plain substrings; an entry the
					// caller already put in otherPks is left unchanged.
					if (entityExpression.indexOf(new StringBuilder("this.").append(keyMember.getFieldName()).toString()) > -1) {

						entityExpressionContainsPk = true;
					} else if (entityExpression.indexOf(new StringBuilder(String.valueOf(entityName)).append(".").append(keyMember.getFieldName()).toString()) > -1) {

						entityExpressionContainsPk = true;
					}

					if (entityExpressionContainsPk && !externalCriteria.getOtherPks().containsKey(keyMember.getFieldName())) {
						externalCriteria.addOtherPk(keyMember.getFieldName(), "__entityExp");
					}
				}

			}
		}

		// An explicit key name in the criteria wins; a single-member key is used directly;
		// otherwise the key is chosen from the members below.
		if (criteria.getPkFieldName() != null) {
			pkFieldName = criteria.getPkFieldName();
		} else {
			if (entityKey.getMembers().size() == 1) {
				pkFieldName = ((EntityKeyMember) entityKey.getMembers().iterator().next()).getFieldName();
			} else {
				int otherPksCount = entityKey.getMembers().size() - 1;

				// Members listed in otherPks become other keys and the first unlisted member
				// becomes the key, e.g. key (A, B) with otherPks {A} gives key B and others [A].
				if (externalCriteria != null && externalCriteria.getOtherPks().size() > 0) {

					boolean isFirst = true;

					Iterator ite = entityKey.getMembers().iterator();
					while (ite.hasNext()) {
						EntityKeyMember keyMember = (EntityKeyMember) ite.next();

						if (externalCriteria.getOtherPks().containsKey(keyMember.getFieldName())) {
							otherEntityPks.add(keyMember.getFieldName());
						} else {
							if (isFirst) {
								pkFieldName = keyMember.getFieldName();
								isFirst = false;
							}
						}
					}

				} else {
					// Without otherPks, the member equal to the criteria field name becomes the
					// key and the remaining members become other keys.
					String fieldName = StringUtils.getEmptyAsNull(criteria.getFieldName());
					if (fieldName != null) {
						Iterator ite = entityKey.getMembers().iterator();
						while (ite.hasNext()) {
							EntityKeyMember keyMember = (EntityKeyMember) ite.next();

							if (fieldName.equals(keyMember.getFieldName())) {
								pkFieldName = keyMember.getFieldName();
							} else {
								otherEntityPks.add(keyMember.getFieldName());
							}
						}
					}

					// If no member was chosen yet, the first key member becomes the key.
					if (pkFieldName == null) {
						boolean isFirst = true;
						Iterator ite = entityKey.getMembers().iterator();
						while (ite.hasNext()) {
							EntityKeyMember keyMember = (EntityKeyMember) ite.next();

							if (isFirst) {
								pkFieldName = keyMember.getFieldName();
								isFirst = false;
							} else {
								otherEntityPks.add(keyMember.getFieldName());
							}
						}
					}
				}

			}
		}

		// Each ? appended to where gets exactly one value added to params at the same time, in the
		// same order, so the two must stay aligned when a condition changes.
		StringBuilder where = new StringBuilder();
		Collection<Object> params = new ArrayList<Object>();
		// Parâmetros serão utilizados no NativeSQL

		if (criteria.hasQuery()) {

			// Each query word adds one parenthesised group; groups are joined by AND and fields
			// within a group by OR, so every word must match some field, e.g. "ana, 12" gives
			// (…ana…) AND (…12…).
			for (QueryWord queryWord : criteria.getQueryWords()) {
				where.append((where.length() > 0 ? " AND " : ""));
				StringBuffer subWhere = new StringBuffer();
				for (SearchFieldMetadata field : fieldMetadataList) {
					// Sempre pesquisa no campo descrição porque ele é
					// importante
					if (isFieldRequired(field.isDescriptionField, field.isPrimaryKey, field.fieldName) || field.canSearch) {
						String fieldName = null;
						String leftJoinSimulator = null;
						// Foreign fields are addressed through their alias and wrapped in an
						// EXISTS subquery, because the referenced table is not joined in the main
						// query.
						if (field instanceof ForeignSearchFieldMetadata) {
							fieldName = field.fieldName.replaceFirst(field.entityName, ((ForeignSearchFieldMetadata) field).tableAlias);
							leftJoinSimulator = buildLeftJoinSimulator((ForeignSearchFieldMetadata) field);
						} else {
							fieldName = new StringBuilder("this.").append(field.fieldName).toString();
						}

						StringBuffer condition = null;

						if (field.isCalculado) {
							// Apenas campos calculados com expressão SQL são pesquisados
							InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
							String fieldExpression = getFieldExpression(instVO.getNomeTabela(), field.fieldName);
							if (fieldExpression != null && fieldExpression.startsWith(SQL_EXPRESSION_PREFIX)) {

								condition = new StringBuffer();
								condition.append("ignorecase(").append(fieldExpression.replace(SQL_EXPRESSION_PREFIX, "")).append(") LIKE ignorecase(?) ");
								params.add(new StringBuilder("%").append(queryWord.getQuery()).append("%").toString());
							}
						} else {
							// Campos inteiros só são filtrados quando o texto
							// digitado é numérico
							if ("I".equals(field.type)) {
								// Integer fields only get an equality condition when the word
								// parses as a number; otherwise the field adds nothing for that
								// word.
								if (queryWord.isNumericQuery()) {
									condition = new StringBuffer();
									condition.append(fieldName).append(" = ? ");
									params.add(queryWord.getNumericQuery());
								}
							} else if ("S".equals(field.type)) {
								condition = new StringBuffer();
								// A field with options matches when its stored value is among the
								// option values whose text matches the word; this condition takes
								// the field id and then the pattern added below.
								if (field.options != null && field.options.size() > 0) {
									condition.append("upperText(").append(fieldName).append(") IN");
									condition.append("\t(SELECT upperText(VALOR) FROM TDDOPC WHERE NUCAMPO = ?");
									condition.append("\tAND ignorecase(OPCAO) LIKE ignorecase(?))");
									params.add(field.id);
								} else {
									// On MSSQL the column is converted to varchar before the
									// case-insensitive comparison.
									if (entityDAO.isMSSQL()) {
										condition.append("ignorecase(convertToVarchar(").append(fieldName).append(")) LIKE ignorecase(?) ");
									} else {
										condition.append("ignorecase(").append(fieldName).append(") LIKE ignorecase(?) ");
									}
								}
								// Every S-type condition ends with this %word% parameter, whether
								// or not options are used.
								params.add(new StringBuilder("%").append(queryWord.getQuery()).append("%").toString());
							} else if ("D".equals(field.type) || "H".equals(field.type)) {
								// Dates and hours are compared textually with LIKE against %word%.
								condition = new StringBuffer();
								condition.append(fieldName).append(" LIKE ?");
								params.add(new StringBuilder("%").append(queryWord.getQuery()).append("%").toString());
							}
						}

						if (condition != null) {
							subWhere.append(subWhere.length() > 0 ? " OR " : "");

							if (leftJoinSimulator != null) {
								// The ${CONDITION} placeholder inside the EXISTS text is replaced
								// by the condition built for this field.
								leftJoinSimulator = leftJoinSimulator.replace("${CONDITION}", condition);
								subWhere.append(leftJoinSimulator);
							} else {
								subWhere.append(condition);
							}
						}
					}
				}

				if (subWhere.length() > 0) {
					subWhere.insert(0, "(");
					subWhere.append(")");
				}

				where.append(subWhere);
			}
		}

		// Pesquisa pelo valor da chave primária
		else if (criteria.getPkValue() != null) {
			where.append((where.length() > 0 ? " AND " : ""));
			where.append("this.").append(pkFieldName).append(" = ?");
			// The value is converted using the key field's type; it is null when the key field is
			// not in the list or its type is not I, S or D, which raises an
			// IllegalArgumentException.
			Object pkValue = convertToFieldValue(pkFieldName, criteria.getPkValue(), fieldMetadataList);
			if (pkValue == null) {
				throw new IllegalArgumentException("Informe o valor do campo chave (PK)!");
			}
			params.add(pkValue);
		}

		if (where.length() > 0) {
			where.insert(0, "(");
			where.append(")");
		}

		// Other key values from ExternalCriteria become equality conditions joined by AND,
		// skipping __entityExp markers; the caller's raw SQL is then appended with its parameters
		// in order.
		if (externalCriteria != null) {
			StringBuffer subWhere = new StringBuffer();
			if (externalCriteria.getOtherPks().size() > 0) {
				for (Map.Entry<String, String> entry : externalCriteria.getOtherPks().entrySet()) {
					String strValue = (String) entry.getValue();

					if ("__entityExp".equals(strValue)) {
						continue;
					}

					subWhere.append(subWhere.length() > 0 ? " AND " : "");
					subWhere.append("this.").append(entry.getKey()).append(" = ?");
					Object pkValue = convertToFieldValue(entry.getKey(), strValue, fieldMetadataList);
					if (pkValue == null) {
						throw new IllegalArgumentException("Informe o valor dos campos que compõem a chave (PK) da entidade!");
					}
					params.add(pkValue);
				}

			}

			if (!StringUtils.isEmpty(externalCriteria.getQuery())) {

				subWhere.append(subWhere.length() > 0 ? " AND (" : " (");
				subWhere.append(criteria.getExternalCriteria().getQuery());
				subWhere.append(" ) ");

				params.addAll(criteria.getExternalCriteria().getParams());

			}

			if (subWhere.length() > 0) {

				where.append(where.length() > 0 ? " AND (" : " (");
				where.append(subWhere);
				where.append(" ) ");
			}
		}

		// Collects every key member name in key order, independent of which one was chosen as the
		// search key.
		Collection<String> allPKs = new ArrayList<String>();
		Iterator ite = entityKey.getMembers().iterator();
		while (ite.hasNext()) {
			EntityKeyMember keyMember = (EntityKeyMember) ite.next();
			allPKs.add(keyMember.getFieldName());
		}

		return new ParsedQuery(pkFieldName, otherEntityPks, allPKs, where, params);
	}

	/**
	 * Presentation, key and ATIVO/ATIVA fields are kept whatever the limits, visibility or search
	 * flags say.
	 */
	private boolean isFieldRequired(boolean isPresentation, boolean isPK, String name) {
		return isPresentation || isPK || "ATIVO".equals(name) || "ATIVA".equals(name);
	}

	/**
	 * Replaces each "(SELECT …)" block with " ${SUB} " and rescans from the start until no match
	 * remains; the cut runs from the opening parenthesis to just past the position returned by
	 * getDelimiterClosingPosition, or just past the matched text when that returns -1.
	 */
	private String removeSubSelects(String sql) {
		Matcher m = regexSubSelect.matcher(sql);
		while (m.find()) {
			int blockOpen = m.start();
			int blockClose = StringUtils.getDelimiterClosingPosition(sql, '(', ')', blockOpen);

			if (blockClose == -1) {
				blockOpen = m.start();
				blockClose = m.end();
			}

			if ((blockClose + 1) <= sql.length()) {
				blockClose += 1;
			}

			StringBuffer result = new StringBuffer();
			result.append(sql.substring(0, blockOpen));
			result.append(" ${SUB} ");
			result.append(sql.substring(blockClose));

			sql = result.toString();
			m = regexSubSelect.matcher(sql);
		}
		return sql;
	}

	/**
	 * Builds "( EXISTS(SELECT 1 FROM table alias WHERE alias.l = this.o AND … AND ${CONDITION}
	 * ))", e.g. one pair CODCID/CODCID with alias I0_TCID gives "( EXISTS(SELECT 1 FROM TCID
	 * I0_TCID WHERE I0_TCID.CODCID = this.CODCID AND ${CONDITION} ))".
	 */
	private String buildLeftJoinSimulator(ForeignSearchFieldMetadata field) {
		StringBuffer eqJoin = new StringBuffer();
		eqJoin.append("SELECT 1 FROM ").append(field.tableName).append(" ").append(field.tableAlias).append(" WHERE ");

		for (int i = 0; i < field.localFields.size(); i++) {
			String localField = field.localFields.get(i);
			String orignField = field.orignFields.get(i);

			eqJoin.append(i > 0 ? " AND " : "");
			eqJoin.append(field.tableAlias).append(".").append(localField).append(" = this.").append(orignField);
		}

		StringBuffer leftJoinSimulator = new StringBuffer();
		leftJoinSimulator.append("( EXISTS(").append(eqJoin).append(" AND ${CONDITION} ))");

		return leftJoinSimulator.toString();
	}

	/**
	 * Returns EXPRESSAO of the first TDDCAM row whose table and field names match with LIKE, or
	 * null when there is no row or any exception occurs.
	 */
	public String getFieldExpression(String nomeTab, String nomeCampo) {
		NativeSql queExpressao = null;
		ResultSet rs = null;
		try {
			queExpressao = new NativeSql(jdbc);
			queExpressao.appendSql("SELECT EXPRESSAO ");
			queExpressao.appendSql("FROM TDDCAM ");
			queExpressao.appendSql("WHERE NOMETAB LIKE :NOMETAB AND NOMECAMPO LIKE :NOMECAMPO");
			queExpressao.setNamedParameter("NOMETAB", nomeTab);
			queExpressao.setNamedParameter("NOMECAMPO", nomeCampo);
			rs = queExpressao.executeQuery();
			if (rs.next()) {
				return rs.getString("EXPRESSAO");
			}
		} catch (Exception ignore) {
		} finally {
			try {
				rs.close();
			} catch (Exception ignore) {
			}
		}
		return null;
	}

	private Object convertToFieldValue(String fieldName, String fieldValue, List<SearchFieldMetadata> fieldMetadataList) {
		for (SearchFieldMetadata field : fieldMetadataList) {
			if (field.fieldName.equals(fieldName)) {
				// Converte do tipo original para o tipo apropriado.
				if ("I".equals(field.type)) {
					try {
						return new BigDecimal(fieldValue);
					} catch (NumberFormatException e) {
						// A non-numeric value for an integer key is reported as an
						// IllegalArgumentException rather than a NumberFormatException.
						throw new IllegalArgumentException("Informe apenas números!");
					}
				} else if ("S".equals(field.type)) {

					return fieldValue;
				} else if ("D".equals(field.type)) {
					return TimeUtils.buildTimestamp(fieldValue);
				}
			}
		}

		return null;
	}

	/**
	 * Builds a one-row result for a single value object with a fresh helper, keeping up to 5
	 * optional fields, allowing a calculated description field and using the first key member as
	 * the key.
	 */
	public static PesquisaHelper.ResultSearch buildFromVO(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String entityName, DynamicVO vo) throws Exception {

		EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
		CartaoVisitaHelper cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);
		List<SearchFieldMetadata> fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(entityName, false, 5);
		EntityMetaData entityMetadata = entityDAO.getEntity();
		EntityKey entityKey = entityMetadata.getEntityKey();
		String firstKeyName = null;
		SearchFieldMetadata descriptionField = cartaoVisitaHelper.getDescriptionField(fieldMetadataList, false);

		Collection<String> allPks = new ArrayList<String>();
		for (EntityKeyMember member : entityKey.getMembers()) {
			allPks.add(member.getFieldName());
			if (firstKeyName == null) {
				firstKeyName = member.getFieldName();
			}
		}

		PesquisaHelper.ResultSearch result = new PesquisaHelper.ResultSearch();
		result.descriptionField = descriptionField != null ? descriptionField.fieldName : null;
		result.fieldsMetadata = fieldMetadataList;
		result.data = cartaoVisitaHelper.buildDataFromFieldsMetadata(dwfEntityFacade, entityName, entityName, fieldMetadataList, Arrays.asList(vo));
		result.pkField = firstKeyName;
		result.otherEntityPks = cartaoVisitaHelper.buildOtherEntityPks(result.pkField, entityKey);
		result.allPks = allPks;
		// A single value object is never followed by further pages.
		result.hasMore = false;

		return result;
	}

	/**
	 * fieldName holds "Entity.FIELD"; localFields and orignFields are parallel lists whose entries
	 * at the same index form one join pair.
	 */
	public static class ForeignSearchFieldMetadata extends SearchFieldMetadata {

		public String tableName;
		public String tableAlias;
		public List<String> localFields = new ArrayList<String>();
		public List<String> orignFields = new ArrayList<String>();

	}

	/**
	 * query holds the filter body without the WHERE keyword, and params holds its values in the
	 * order of the ? markers.
	 */
	public static class ParsedQuery {
		public String pkFieldName;
		public Collection<String> otherEntityPks;
		public Collection<String> allPKs;
		public StringBuilder query;
		public Collection<Object> params;

		public ParsedQuery(String pkFieldName, Collection<String> otherEntityPks, Collection<String> allPks, StringBuilder query, Collection<Object> params) {
			this.pkFieldName = pkFieldName;
			this.otherEntityPks = otherEntityPks;
			this.allPKs = allPks;
			this.query = query;
			this.params = params;
		}
	}

	public static class SearchFieldMetadata {

		/**
		 * Dictionary field number; bound as NUCAMPO and used as the option lookup parameter.
		 */
		public BigDecimal id;

		public String fieldName;
		public String description;
		public int entityType;
		public String type;
		public String uiType;
		public String entityName;
		public boolean isLinkField;
		public boolean isDescriptionField;
		public boolean isPrimaryKey;
		public boolean isCalculado;
		public String mask;
		public String presentationType;
		public boolean canSearch;
		boolean isVisibleSearchGrid;

		/**
		 * Stays null until addOption is first called; parseQueryAndParameters checks for both null
		 * and empty.
		 */
		public Map<String, String> options;

		public void addOption(String key, String value) {
			if (options == null) {
				options = new HashMap<String, String>();
			}

			options.put(key, value);
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getDescription() {
			return description;
		}

		public String getType() {
			return type;
		}

	}

	public static class Criteria {

		private String entityName;
		private String localEntityName;
		private String pkFieldName;
		private String fieldName;
		private String descriptionFieldName;
		private String pkValue;
		private String query;
		private List<QueryWord> queryWords;
		private int limit;
		private int currentPage;
		private boolean compacted;
		private boolean ignoreEntityCriteria;
		private ExternalCriteria externalCriteria;
		private BigDecimal authenticationID;
		private PesquisaHelper.PesquisaListener pesquisaListener;

		private boolean showFinderError;
		private boolean showInactives;

		public Criteria(String entityName) {
			this(entityName, null, 5);
		}

		public Criteria(String entityName, String query) {
			this(entityName, query, 5);
		}

		/**
		 * The query is split into words immediately, so getQueryWords is ready after construction.
		 */
		public Criteria(String entityName, String query, int limit) {
			this.entityName = entityName;
			this.query = query;
			this.limit = limit;
			this.queryWords = new ArrayList<QueryWord>();
			this.showFinderError = true;
			this.showInactives = false;
			parserQuery();
		}

		/**
		 * Trims and splits on commas, turns whitespace runs inside each word into %, and flags
		 * words that parse as BigDecimal, e.g. "joao silva, 42" gives "joao%silva" and the numeric
		 * word 42.
		 */
		private void parserQuery() {
			if (!hasQuery()) {
				return;
			}

			this.query = this.query.trim();
			String[] splitedWords = query.split(",");
			for (int i = 0; i < splitedWords.length; i++) {
				String word = splitedWords[i];
				word = word.trim();
				word = word.replaceAll("\\s+", "%");

				QueryWord queryWord = new QueryWord();
				queryWord.query = word;
				try {
					queryWord.numericQuery = new BigDecimal(word);
					queryWord.isNumericQuery = true;
				} catch (NumberFormatException e) {
				}

				queryWords.add(queryWord);
			}
		}

		public boolean isShowFinderError() {
			return showFinderError;
		}

		public void setShowFinderError(boolean showFinderError) {
			this.showFinderError = showFinderError;
		}

		public boolean isShowInactives() {
			return showInactives;
		}

		public void setShowInactives(boolean showInactives) {
			this.showInactives = showInactives;
		}

		public void setCurrentPage(int currentPage) {
			this.currentPage = currentPage;
		}

		public int getCurrentPage() {
			return currentPage;
		}

		public void setPkValue(String value) {
			this.pkValue = value;
		}

		public String getPkValue() {
			return pkValue;
		}

		public void setPkFieldName(String pkFieldName) {
			this.pkFieldName = pkFieldName;
		}

		public String getPkFieldName() {
			return pkFieldName;
		}

		public void setFieldName(String pkFieldName) {
			this.fieldName = pkFieldName;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setDescriptionFieldName(String descriptionFieldName) {
			this.descriptionFieldName = descriptionFieldName;
		}

		public String getDescriptionFieldName() {
			return descriptionFieldName;
		}

		public void setCompacted(boolean c) {
			compacted = c;
		}

		public boolean isCompacted() {
			return compacted;
		}

		public List<QueryWord> getQueryWords() {
			return queryWords;
		}

		/**
		 * False when StringUtils.isEmpty treats the query as empty; parserQuery and both search
		 * paths rely on it.
		 */
		public boolean hasQuery() {
			return !StringUtils.isEmpty(query);
		}

		public void setAuthenticationID(BigDecimal authID) {
			authenticationID = authID;
		}

		public BigDecimal getAuthenticationID() {
			return authenticationID;
		}

		public void setExternalCriteria(ExternalCriteria externalCriteria) {
			this.externalCriteria = externalCriteria;
		}

		public ExternalCriteria getExternalCriteria() {
			return externalCriteria;
		}

		public String getEntityName() {
			return entityName;
		}

		public void setEntityName(String entityName) {
			this.entityName = entityName;
		}

		public String getQuery() {
			return query;
		}

		public void setQuery(String query) {
			this.query = query;
			// Re-parses so the query words follow the new text.
			parserQuery();
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

		public boolean isIgnoreEntityCriteria() {
			return ignoreEntityCriteria;
		}

		public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
			this.ignoreEntityCriteria = ignoreEntityCriteria;
		}

		public void setLocalEntityName(String localEntityName) {
			this.localEntityName = localEntityName;
		}

		public String getLocalEntityName() {
			return localEntityName;
		}

		public PesquisaHelper.PesquisaListener getPesquisaListener() {
			return pesquisaListener;
		}

		public void setPesquisaListener(PesquisaHelper.PesquisaListener pesquisaListener) {
			this.pesquisaListener = pesquisaListener;
		}
	}

	/**
	 * numericQuery is only set when the word parses as a BigDecimal, in which case isNumericQuery
	 * is true.
	 */
	public static class QueryWord {
		String query;
		boolean isNumericQuery;
		BigDecimal numericQuery;

		public String getQuery() {
			return query;
		}

		public boolean isNumericQuery() {
			return isNumericQuery;
		}

		public BigDecimal getNumericQuery() {
			return numericQuery;
		}
	}

	/**
	 * Lets a caller add a raw SQL fragment with its parameters and fixed values for other key
	 * fields; parseQueryAndParameters ANDs these after the main filter.
	 */
	public static class ExternalCriteria {
		private StringBuffer query = new StringBuffer();
		private Collection<Object> params = new ArrayList<Object>();
		/**
		 * Maps a key field name to its value text, or to the __entityExp marker when the entity
		 * expression already fixes that field.
		 */
		private Map<String, String> otherPks = new HashMap<String, String>();

		public ExternalCriteria setQuery(String query) {
			// Replaces any text added so far; appendSql adds to it instead.
			this.query = new StringBuffer(query);
			return this;
		}

		public ExternalCriteria appendSql(String sql) {
			this.query.append(sql);
			return this;
		}

		public ExternalCriteria addParam(Object param) {
			this.params.add(param);
			return this;
		}

		public ExternalCriteria addOtherPk(String pkName, String pkValue) {
			this.otherPks.put(pkName, pkValue);
			return this;
		}

		public String getQuery() {
			return query.toString();
		}

		public Collection<Object> getParams() {
			return params;
		}

		public Map<String, String> getOtherPks() {
			return otherPks;
		}
	}
}
