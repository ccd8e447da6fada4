/*
 * Builds the result of a lookup ("suggestion") search over an entity instance. getSuggestion
 * resolves the instance by name, switches to its parent instance when there is one, and asks
 * CartaoVisitaHelper for the field list. It then hands off to executeFinder, which parses the
 * query into a where clause, adds active-record and relationship filters, sets pagination and an
 * ORDER BY that ranks close matches first, runs the dynamic finder and converts the value objects
 * into row maps. The JDBC wrapper, the CartaoVisitaHelper and the prepared queResourceID statement
 * are shared by every call on one instance.
 */
package br.com.meldaria.modelcore.helper.pesquisa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.Criteria;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.ForeignSearchFieldMetadata;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.ParsedQuery;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper.SearchFieldMetadata;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ModelSessionManager;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PesquisaHelper {

	/**
	 * Plain result holder filled field by field by getSuggestion and executeFinder; allPks and
	 * otherEntityPks come straight from the parsed query, and hasMore stays false whenever no
	 * pagination was set.
	 */
	public static class ResultSearch {

		public Collection<String> allPks;

		public Collection<String> otherEntityPks;

		public String entityDescription;
		public String imageField;
		public String pkField;
		public String descriptionField;
		public List<SearchFieldMetadata> fieldsMetadata;
		public List<Map<String, Object>> data;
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

	/**
	 * Hook carried by the criteria: beforeFind runs after the finder's where clause, pagination
	 * and order are set, so it can still change them, and afterResult sees the raw value objects
	 * before they become maps; an exception from either aborts the search.
	 */
	public interface PesquisaListener {
		public void beforeFind(FinderWrapper finder) throws Exception;

		public void afterResult(Collection<DynamicVO> resultVoList) throws Exception;
	}

	private JdbcWrapper jdbc;

	private NativeSql queResourceID;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private CartaoVisitaHelper cartaoVisitaHelper;

	/**
	 * Loads the resource lookup SQL once, with statement reuse on, so each getSuggestion only
	 * rebinds ENTITY; a failure while loading the SQL file propagates out of the constructor.
	 */
	public PesquisaHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		this.cartaoVisitaHelper = new CartaoVisitaHelper(jdbc);

		queResourceID = new NativeSql(jdbc);
		queResourceID.setReuseStatements(true);
		queResourceID.loadSql(getClass(), "PesquisaHelper_queResourceID.sql");
	}

	public PesquisaHelper.ResultSearch getSuggestion(Criteria criteria) throws Exception {

		// put reference in the JapeSessionContext to use EntityFacade
		if (criteria.getAuthenticationID() != null) {
			JapeSessionContext.putProperty("modelSession",
					ModelSessionManager.getSingleton().getSession(criteria.getAuthenticationID().intValue()));

		}

		InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
		if (instVO == null)
			throw new PersistenceException("Instancia não econtrada: " + criteria.getEntityName());

		String entityName = null;
		String origEntityName = instVO.getNome();

		// For a child instance, fields and the finder use the parent's name, while origEntityName
		// keeps the child name for query parsing and the relationship lookup; e.g. a child with
		// parent P searches P's records.
		InstanciaVO parentVO = instVO.getInstanciaPai();

		if (parentVO == null)
			entityName = origEntityName;
		else
			entityName = parentVO.getNome();

		List<SearchFieldMetadata> fieldMetadataList = null;

		// Compacted criteria requests the reduced field list (arguments true and 5); otherwise the
		// full list is requested with false and 0.
		if (criteria.isCompacted())
			fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(entityName, true,
					5);
		else
			fieldMetadataList = cartaoVisitaHelper.getFieldsMetadata(entityName, false, 0);

		PesquisaHelper.ResultSearch result = executeFinder(criteria, fieldMetadataList, entityName, origEntityName);
		result.entityDescription = instVO.getDescricao();

		result.imageField = cartaoVisitaHelper.getImageFieldName();

		// The resource id is looked up with the requested instance name, not the parent's, and
		// stays null when the query returns no row.
		queResourceID.setNamedParameter("ENTITY", criteria.getEntityName());
		ResultSet rsQueResourceID = queResourceID.executeQuery();

		if (rsQueResourceID.next())
			result.resourceID = rsQueResourceID.getString("RESOURCEID");

		return result;
	}

	private ResultSearch executeFinder(Criteria criteria, List<SearchFieldMetadata> fieldMetadataList,
			String entityName, String origEntityName) throws Exception {

		// Criteria are appended to the parsed where clause with " AND " only when it is already
		// non-empty, and each is wrapped in parentheses so an OR inside it cannot leak into the
		// other conditions.
		ParsedQuery parsedQuery = cartaoVisitaHelper.parseQueryAndParameters(origEntityName, criteria,
				fieldMetadataList);

		// filtra apenas registros ativos, exceto quando a pesquisa parte da
		// própria entidade
		if (!criteria.isShowInactives()
				&& (criteria.getLocalEntityName() == null || !criteria.getLocalEntityName().equals(criteria.getEntityName()))) {
			String filtro = buildFiltroAtivo(criteria.getEntityName());
			if (filtro != null) {
				if (parsedQuery.query.length() > 0)
					parsedQuery.query.append(" AND ");
				parsedQuery.query.append("(").append(filtro).append(")");
			}
		}

		// The relationship criteria comes from the local entity's reference to origEntityName; a
		// missing reference or a blank criteria adds nothing.
		if (criteria.getLocalEntityName() != null && !criteria.getLocalEntityName().equals(criteria.getEntityName())) {
			// aplica critério de relacionamento na entidade que está sendo
			// disparada a suggestion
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
		// Without a positive limit no pagination is set, so all matching rows are returned and
		// hasMore ends up false.
		if (criteria.getLimit() > 0) {
			FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
			pagination.setPage(criteria.getCurrentPage());
			pagination.setPageSize(criteria.getLimit());
			finder.setPagination(pagination);
		}

		StringBuffer orderBy = new StringBuffer();
		// A numeric query ranks an exact primary-key match first; e.g. query " 42 " gives "( CASE
		// WHEN PK = 42 THEN 0 ELSE 1 END )". A non-numeric query throws NumberFormatException and
		// adds no ranking. Key types 5 and 0 are skipped, and type 1 quotes the value.
		if (criteria.hasQuery()) {
			try {
				BigDecimal pkValue = new BigDecimal(criteria.getQuery().trim());

				FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(entityName, parsedQuery.pkFieldName);
				boolean isDateOrTimeStamp = fmd.getEntityType() == 5 || fmd.getEntityType() == 0; 
				if (!isDateOrTimeStamp) { //Data não pode ser comparada com um número, e não é possivel converter data em varchar para fazer um like
					//na consulta.
					boolean isString = fmd.getEntityType() == 1;//$NON-NLS-1$
					orderBy.append("( CASE WHEN "); //$NON-NLS-1$
					orderBy.append(parsedQuery.pkFieldName).append(" = "); //$NON-NLS-1$
					if (isString)
						orderBy.append("'"); //$NON-NLS-1$
					orderBy.append(pkValue);
					if (isString)
						orderBy.append("'"); //$NON-NLS-1$
					orderBy.append(" THEN 0 ELSE 1 END )"); //$NON-NLS-1$
				}
			} catch (NumberFormatException e) {
				// ignored
			}
		}

		/*
		 * Determinando o campo de ordenacao
		 */
		SearchFieldMetadata descriptionField = null;
		if (criteria.getDescriptionFieldName() != null) {
			for (SearchFieldMetadata field : fieldMetadataList) {
				if (field.getFieldName().equals(criteria.getDescriptionFieldName())) {
					descriptionField = field;
					break;
				}
			}
		} else
			descriptionField = cartaoVisitaHelper.getDescriptionField(fieldMetadataList, false);

		if (descriptionField != null) {
			// A foreign description field is never ordered by its own expression; only dialect 1
			// with no ordering yet gets the primary key.
			if (descriptionField instanceof ForeignSearchFieldMetadata) {

				// ordena pela chave primária quando o dialeto é 1 e ainda não
				// há ordenação
				if (1 == jdbc.getDialect() && orderBy.length() == 0)
					orderBy.append(parsedQuery.pkFieldName);
			} else {

				String fieldExpression = descriptionField.fieldName;

				// For a calculated field, an expression prefixed with "#type.sql#" is used with
				// the prefix stripped and parentheses added. Any other non-null expression
				// disables description ordering, and a null expression keeps the plain field name.
				if (descriptionField.isCalculado) {
					InstanciaVO instVO = ControleUtils.getInstanciaPorNome(criteria.getEntityName());
					String calcFieldExpression = cartaoVisitaHelper.getFieldExpression(instVO.getNomeTabela(),
							descriptionField.fieldName);
					if (calcFieldExpression != null) {
						if (calcFieldExpression.startsWith("#type.sql#"))
							fieldExpression = "(" + calcFieldExpression.replace("#type.sql#", "") + ")";
						else
							fieldExpression = null;
					}
				}

				if (fieldExpression != null) {
					// Query "ab" ranks values starting with "ab" first ('ab%'), then values
					// containing it ('%ab%'), and finally orders by the expression itself; single
					// quotes are doubled so the text stays inside its literal.
					if (criteria.hasQuery()) {
						String[] descriptionOrderBy = { criteria.getQuery().trim() + '%', '%' + criteria.getQuery().trim() + '%' };

						for (String descParam : descriptionOrderBy) {
							if (orderBy.length() > 0)
								orderBy.append(","); //$NON-NLS-1$
							orderBy.append("( CASE WHEN "); //$NON-NLS-1$
							StringBuilder escapedValue = new StringBuilder();
							escapedValue.append("'"); //$NON-NLS-1$
							escapedValue.append(descParam.replace("'", "''"));
							escapedValue.append("'");//$NON-NLS-1$
							orderBy.append("ignorecase(convertToVarchar(").append(fieldExpression).append("))");
							orderBy.append("LIKE ignorecase(").append(escapedValue).append(")"); //$NON-NLS-1$
							orderBy.append(" THEN 0 ELSE 1 END )"); //$NON-NLS-1$
						}
						if (orderBy.length() > 0)
							orderBy.append(","); //$NON-NLS-1$
						orderBy.append(fieldExpression);
					} else
						orderBy.append(fieldExpression);
				} else if (1 == jdbc.getDialect() && orderBy.length() == 0)
					orderBy.append(parsedQuery.pkFieldName);
			}
		} else {
			// With no description field the primary key is appended after any exact-key ranking
			// already built.
			if (orderBy.length() > 0)
				orderBy.append(","); //$NON-NLS-1$
			orderBy.append(parsedQuery.pkFieldName);
		}
		finder.setOrderBy(orderBy.toString());

		if (criteria.getPesquisaListener() != null)
			criteria.getPesquisaListener().beforeFind(finder);

		Collection<DynamicVO> resultVoList = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		// An empty result for a given pkValue, with showFinderError set, becomes an error naming
		// the instance description; if TDDINS has no row for it, the empty result is returned
		// instead.
		if (resultVoList.isEmpty() && criteria.getPkValue() != null && criteria.isShowFinderError()) {
			// Caso de erro de criterio de relacionamento
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?"); //$NON-NLS-1$
			sql.addParameter(criteria.getEntityName());
			ResultSet rs = sql.executeQuery();
			if (rs.next())
				throw new Exception(String.format("%s não pode ser usado aqui ou não existe.", rs.getString(1)));
		}

		if (criteria.getPesquisaListener() != null)
			criteria.getPesquisaListener().afterResult(resultVoList);

		// Link fields are removed only after the finder has run, so the where clause and ordering
		// could still use them, but they do not reach the row maps.
		cartaoVisitaHelper.removeLinkFields(fieldMetadataList, parsedQuery.pkFieldName);
		List<Map<String, Object>> resultList = cartaoVisitaHelper.buildDataFromFieldsMetadata(dwfEntityFacade,
				entityName, origEntityName, fieldMetadataList, resultVoList, criteria);

		ResultSearch result = new PesquisaHelper.ResultSearch();
		result.descriptionField = descriptionField != null ? descriptionField.fieldName : null;
		result.fieldsMetadata = fieldMetadataList;
		result.data = resultList;
		result.pkField = parsedQuery.pkFieldName;
		result.otherEntityPks = parsedQuery.otherEntityPks;
		result.allPks = parsedQuery.allPKs;
		// hasMore is only meaningful when pagination was set above; the finder fills it during the
		// search.
		result.hasMore = finder.getPagination() != null ? finder.getPagination().hasMore() : false;

		return result;
	}

	/**
	 * Looks for an "ATIVO" field, then "ATIVA"; calculated fields are ignored. Type 2 yields
	 * "ATIVO = 1" and type 1 yields "ATIVO = 'S'". Any other type, or no field, returns null and
	 * adds no filter.
	 */
	private String buildFiltroAtivo(String nomeEntidade) throws Exception {

		FieldMetadata fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVO");//$NON-NLS-1$
		if (fmd == null)
			fmd = DataDictionaryUtils.getFieldMetadata(nomeEntidade, "ATIVA");//$NON-NLS-1$
		if (fmd != null && !fmd.isCalculado()) {
			if (fmd.getEntityType() == 2)
				return fmd.getName() + " = 1";//$NON-NLS-1$
			if (fmd.getEntityType() == 1)
				return fmd.getName() + " = 'S'";//$NON-NLS-1$

		}

		return null;
	}
}
