/*
 * Runs a search-suggestion query for an entity instance and packages the rows with their field
 * metadata. getSuggestion resolves the instance; an instance with a parent searches the parent's
 * entity while the criteria are parsed for the instance itself. executeFinder then builds a WHERE
 * clause from CartaoVisitaHelper's parsed query. It adds an active-record filter and the local
 * entity's reference criteria. The ORDER BY puts exact primary-key matches first, then description
 * prefix and substring matches. Listener hooks run before and after the find. The shared
 * CartaoVisitaHelper and a reusable statement for the resource ID are created once per instance
 * over the caller's JDBC wrapper.
 */
package br.com.meldaria.modelcore.helper.pesquisa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.FinderWrapper.Pagination;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.ForeignSearchFieldMetadata;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.ParsedQuery;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.SearchFieldMetadata;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PesquisaHelper {

	/**
	 * Caller-owned wrapper; it is used for the resource-ID query, the fallback error lookup and
	 * the dialect check.
	 */
	private JdbcWrapper jdbc;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Loaded once in the constructor from "PesquisaHelper_queResourceID.sql". Statement reuse lets
	 * every getSuggestion call rebind ENTITY without re-preparing.
	 */
	private NativeSql queResourceID;
	/**
	 * Shared across calls and stateful: getSuggestion sets its isCompacted flag and later reads
	 * its image field name.
	 */
	private CartaoVisitaHelper cartaoVisitaHelper;

	public PesquisaHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		this.cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);

		queResourceID = new NativeSql(jdbc);
		queResourceID.setReuseStatements(true);
		queResourceID.loadSql(getClass(), "PesquisaHelper_queResourceID.sql");
	}

	public ResultSearch getSuggestion(CartaoVisitaHelper.Criteria criteria) throws Exception {

		// With an authentication ID, that user's model session is placed in the Jape session
		// context before any metadata or data lookup.
		if (criteria.getAuthenticationID() != null) {
			JapeSessionContext.putProperty("modelSession",
					ModelSessionManager.getSingleton().getSession(criteria.getAuthenticationID().intValue()));
		}

		InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
		if (instVO == null)
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01314", new PersistenceException("Instancia não econtrada: " + criteria.getEntityName()));

		String entityName = null;
		String origEntityName = instVO.getNome();

		// A child instance is searched through its parent's entity. origEntityName keeps the
		// instance name for query parsing and reference lookups.
		InstanciaVO parentVO = instVO.getInstanciaPai();
		if (parentVO == null) {
			entityName = origEntityName;
		} else {
			entityName = parentVO.getNome();
		}

		// Set on the helper as well as passed as an argument, because later helper calls read the
		// field instead of taking a parameter.
		cartaoVisitaHelper.isCompacted = criteria.isCompacted();
		List<SearchFieldMetadata> fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(entityName, criteria.isCompacted(), 0);
		ResultSearch result = executeFinder(criteria, fieldMetadataList, entityName, origEntityName);
		result.entityDescription = instVO.getDescricao();
		result.imageField = this.cartaoVisitaHelper.getImageFieldName();

		// The resource ID is looked up by the requested name (criteria.getEntityName()), not the
		// parent entity. It stays null when no row matches.
		queResourceID.setNamedParameter("ENTITY", criteria.getEntityName());
		ResultSet rsQueResourceID = queResourceID.executeQuery();
		if (rsQueResourceID.next())
			result.resourceID = rsQueResourceID.getString("RESOURCEID");

		return result;
	}

	private ResultSearch executeFinder(CartaoVisitaHelper.Criteria criteria, List<SearchFieldMetadata> fieldMetadataList, String entityName, String origEntityName) throws Exception {

		// Parse query string and parameters
		// preenche query com os critérios da entidade ou instância
		ParsedQuery parsedQuery = cartaoVisitaHelper.parseQueryAndParameters(origEntityName, criteria, fieldMetadataList);

		// Filtro de inativos
		if (!criteria.isShowInactives() && (criteria.getLocalEntityName() == null || !criteria.getLocalEntityName().equals(criteria.getEntityName()))) {
			String filtro = buildFiltroAtivo(criteria.getEntityName());
			if (filtro != null) {
				// " AND " is added only when a clause already exists, so the filter never starts
				// with a dangling AND.
				if (parsedQuery.query.length() > 0)
					parsedQuery.query.append(" AND ");

				parsedQuery.query.append("(").append(filtro).append(")");
			}
		}

		// When searching from another entity, that entity's reference to this instance may carry
		// its own criteria, which are ANDed in. A blank criteria string is treated as none.
		if (criteria.getLocalEntityName() != null && !criteria.getLocalEntityName().equals(criteria.getEntityName())) {
			EntityDAO localEntityDAO = dwfEntityFacade.getDAOInstance(criteria.getLocalEntityName());
			EntityReference entityReference = localEntityDAO.getEntity().getEntityReference(origEntityName);
			if (entityReference != null) {
				String filtro = StringUtils.getEmptyAsNull(entityReference.getCriteria());
				if (filtro != null) {
					if (parsedQuery.query.length() > 0)
						parsedQuery.query.append(" AND ");

					parsedQuery.query.append("(").append(filtro).append(")");
				}
			}
		}

		FinderWrapper finder = new FinderWrapper(entityName, parsedQuery.query.toString(), parsedQuery.params.toArray());
		finder.setIgnoreEntityCriteria(criteria.isIgnoreEntityCriteria());

		// A limit of 0 or less means no pagination, and then hasMore ends up false.
		if (criteria.getLimit() > 0) {
			Pagination pagination = new Pagination();
			pagination.setPage(criteria.getCurrentPage());
			pagination.setPageSize(criteria.getLimit());
			finder.setPagination(pagination);
		}

		String descriptionSqlField = null;

		// Olha se a pk informada é um número, se for o caso tem que alterar o order by
		// pk = 0(tupla achada pela pk), pk not = 1(tuplas não achadas pela pk)
		StringBuffer orderBy = new StringBuffer();
		if (criteria.hasQuery()) {
			try {
				// A query that does not parse as a number throws NumberFormatException, which is
				// ignored, so no primary-key ordering is added. For example, " 42 " on a numeric
				// key builds "( CASE WHEN <pk> = 42 THEN 0 ELSE 1 END )", so the exact match sorts
				// first. A string key quotes the value as '42'.
				BigDecimal pkValue = new BigDecimal(criteria.getQuery().trim());
				FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(entityName, parsedQuery.pkFieldName);

				// Entity types 5 and 0 are treated as date/timestamp; no primary-key CASE is built
				// for them.
				boolean isDateOrTimeStamp = fmd.getEntityType() == 5 || fmd.getEntityType() == 0;
				boolean isString = fmd.getEntityType() == 1;

				if (!isDateOrTimeStamp) {
					orderBy.append("( CASE WHEN ");
					orderBy.append(parsedQuery.pkFieldName).append(" = ");
					if (isString)
						orderBy.append("'");
					orderBy.append(pkValue);
					if (isString)
						orderBy.append("'");
					orderBy.append(" THEN 0 ELSE 1 END )");
				}
			} catch (NumberFormatException ignored) {
			}
		}

		SearchFieldMetadata descriptionField = null;
		// An explicit description field name is matched against the metadata list, and the first
		// equal name wins. If none matches, descriptionField stays null and ordering falls back to
		// the primary key.
		if (criteria.getDescriptionFieldName() != null) {
			for (SearchFieldMetadata field : fieldMetadataList) {
				if (field.getFieldName().equals(criteria.getDescriptionFieldName())) {
					descriptionField = field;
					break;
				}
			}
		} else {
			// Find the description field to order by
			descriptionField = cartaoVisitaHelper.getDescriptionField(fieldMetadataList, false);
		}
		if (descriptionField != null) {
			// A foreign description field is not used in ORDER BY; only in dialect 1, with no
			// other ordering yet, does the key become the sort.
			if (descriptionField instanceof ForeignSearchFieldMetadata) {

				// no dialeto 1, sem outra ordenação, ordena pela pk
				if (1 == jdbc.getDialect() && orderBy.length() == 0) {
					orderBy.append(parsedQuery.pkFieldName);
				}

			} else {
				descriptionSqlField = descriptionField.fieldName;

				// A calculated field is orderable only when its expression starts with
				// "#type.sql#": the marker is stripped and the rest is wrapped in parentheses. Any
				// other non-null expression sets descriptionSqlField to null. A null expression
				// keeps the plain field name.
				if (descriptionField.isCalculado) {
					InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
					String calcFieldExpression = cartaoVisitaHelper.getFieldExpression(instVO.getNomeTabela(), descriptionField.fieldName);
					if (calcFieldExpression != null) {
						if (calcFieldExpression.startsWith("#type.sql#")) {
							descriptionSqlField = "(" + calcFieldExpression.replace("#type.sql#", "") + ")";
						} else
							descriptionSqlField = null;
					}
				}

				if (descriptionSqlField != null) {
					if (criteria.hasQuery()) {
						// Two case-insensitive CASE terms rank rows by relevance. For query "ab",
						// descriptions starting with "ab" come first, then those containing "ab",
						// then all remaining rows in description order.
						String[] descriptionOrderBy = new String[] { criteria.getQuery().trim() + "%", "%" + criteria.getQuery().trim() + "%" };
						for (String descParam : descriptionOrderBy) {
							if (orderBy.length() > 0)
								orderBy.append(",");
							orderBy.append("( CASE WHEN ");
							StringBuilder escapedValue = new StringBuilder();
							// Single quotes are doubled so the value stays one SQL string literal;
							// for example, "d'a%" becomes 'd''a%'.
							escapedValue.append("'").append(descParam.replace("'", "''")).append("'");

							orderBy.append("ignorecase(convertToVarchar(").append(descriptionSqlField).append("))");
							orderBy.append("LIKE ignorecase(").append(escapedValue).append(")");

							orderBy.append(" THEN 0 ELSE 1 END )");
						}

						if (orderBy.length() > 0)
							orderBy.append(",");
						orderBy.append(descriptionSqlField);
					} else {
						orderBy.append(descriptionSqlField);
					}
				} else {

					// no dialeto 1, sem outra ordenação, ordena pela pk
					if (1 == jdbc.getDialect() && orderBy.length() == 0) {
						orderBy.append(parsedQuery.pkFieldName);
					}

				}
			}
		} else {
			// With no description field, the primary key is appended after any primary-key CASE
			// term, giving a stable order.
			if (orderBy.length() > 0)
				orderBy.append(",");
			orderBy.append(parsedQuery.pkFieldName);
		}

		finder.setOrderBy(orderBy.toString());

		// beforeFind may alter the finder, including the WHERE, ORDER BY or pagination built
		// above, right before it runs.
		if (criteria.getPesquisaListener() != null) {
			criteria.getPesquisaListener().beforeFind(finder);
		}

		Collection<DynamicVO> resultVoList = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		// An empty result for an explicit key value is reported as an error only when requested.
		// The message uses the instance description from TDDINS; if no instance row exists, the
		// empty result is returned instead.
		if (resultVoList.isEmpty() && criteria.getPkValue() != null && criteria.isShowFinderError()) {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?");
			sql.addParameter(criteria.getEntityName());
			ResultSet rs = sql.executeQuery();
			if (rs.next())
				throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01315", new EstoqueBusinessException(String.format("%s não pode ser usado aqui ou não existe.", rs.getString(1)), "WPES000001"));
		}

		if (criteria.getPesquisaListener() != null) {
			criteria.getPesquisaListener().afterResult(resultVoList);
		}

		// Prepare finder result
		// remove os campos de ligação antes de montar os dados
		cartaoVisitaHelper.removeLinkFields(fieldMetadataList, parsedQuery.pkFieldName);

		List<Map<String, Object>> resultList = cartaoVisitaHelper.buildDataFromFieldsMetadata(dwfEntityFacade, entityName, origEntityName, fieldMetadataList, resultVoList, criteria);
		ResultSearch result = new ResultSearch();
		result.descriptionField = (descriptionField != null ? descriptionField.fieldName : null);
		result.fieldsMetadata = fieldMetadataList;
		result.data = resultList;
		result.pkField = parsedQuery.pkFieldName;
		result.otherEntityPks = parsedQuery.otherEntityPks; // pks usadas mas que não são da entidade pesquisada
		result.allPks = parsedQuery.allPKs; // todos os campos que são pks da entidade pesquisada
		// hasMore is read from the pagination after the find, and is false when no limit was
		// given.
		result.hasMore = (finder.getPagination() != null ? finder.getPagination().hasMore() : false);

		return result;
	}

	/**
	 * Builds the active-record predicate from the entity's ATIVO field, or ATIVA when ATIVO is
	 * absent. A missing or calculated field gives null, and no filter is applied. For example, a
	 * text ATIVO field gives "ATIVO = 'S'".
	 */
	private String buildFiltroAtivo(String nomeEntidade) throws Exception {
		FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVO");
		if (fmd == null)
			fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVA");
		if (fmd == null || fmd.isCalculado())
			return null;

		// 2 = campo numérico, 1 = campo texto
		if (fmd.getEntityType() == 2)
			return fmd.getName() + " = 1";
		else if (fmd.getEntityType() == 1)
			return fmd.getName() + " = 'S'";
		else
			return null;
	}

	/**
	 * Caller hooks: beforeFind runs after the finder is fully built, and afterResult runs after
	 * the error check and before the rows are converted to maps.
	 */
	public static interface PesquisaListener {
		public void beforeFind(FinderWrapper finder) throws Exception;

		public void afterResult(Collection<DynamicVO> resultVoList) throws Exception;
	}

	/**
	 * Search result bean; executeFinder fills the row and key fields, and getSuggestion then adds
	 * the entity description, image field and resource ID.
	 */
	public static class ResultSearch {

		public Collection<String> allPks;
		public Collection<String> otherEntityPks;

		public String entityDescription;
		public String imageField;

		public String pkField;
		public String descriptionField;

		/**
		 * Metadata after link-field removal, in the same order used to build each row map in data.
		 */
		public List<SearchFieldMetadata> fieldsMetadata;
		public List<Map<String, Object>> data;

		/**
		 * True only when a page size was set and the pagination reports more rows.
		 */
		public boolean hasMore;

		public String resourceID;

		public String getEntityDescription() {
			return entityDescription;
		}

		public String getResourceID() {
			return resourceID;
		}

		public List<SearchFieldMetadata> getFieldsMetadata() {
			return fieldsMetadata;
		}

		public List<Map<String, Object>> getData() {
			return data;
		}

		public String getPkField() {
			return pkField;
		}

		public String getDescriptionField() {
			return descriptionField;
		}

		public boolean hasMore() {
			return hasMore;
		}

	}

}
