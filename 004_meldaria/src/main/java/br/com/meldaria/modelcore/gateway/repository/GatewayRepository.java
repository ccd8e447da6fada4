/*
 * Static data-access helpers for the gateway, each reaching the database through the DWF entity
 * facade. Entity reads go through a dynamic finder inside a Jape session. Inserts go through a
 * fluid create that converts each value against the table's data dictionary. Row counts use a
 * hand-built COUNT(*) query that reuses the entity's compiled criteria. The remaining methods run
 * caller-supplied or classpath SQL on a JDBC wrapper. Methods that obtain their own wrapper close
 * its session in finally, while getValorTipMovtoConfiguracoes works on the caller's wrapper and
 * releases only its statement.
 */
package br.com.meldaria.modelcore.gateway.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.gateway.dto.RelacionamentoDTO;
import br.com.meldaria.modelcore.gateway.dto.appkey.ApplicantionDTO;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GatewayRepository {

	private static final String CONTEUDO_BINARIO = "B";
	private static final String TEXTO = "S";
	private static final String TEXTO_LONGO = "L";
	private static final String DATA = "D";
	private static final String DATA_HORA = "H";
	private static final String HORA = "T";
	private static final String NUMERO_DECIMAL = "F";
	private static final String NUMERO_INTEIRO = "I";

	public GatewayRepository() {
	}

	/**
	 * Same as the four-argument form, with no bound parameters.
	 */
	public static Collection findByCriteria(String entity, String criteriaExpression, FinderWrapper.Pagination pagination)
			throws Exception {
		return findByCriteria(entity, criteriaExpression, pagination, null);
	}

	/**
	 * Returns the DynamicVO rows of entity that match the criteria, paged by pagination, with a
	 * Jape session opened just for this finder and closed in finally.
	 */
	public static Collection findByCriteria(String entity, String criteriaExpression, FinderWrapper.Pagination pagination,
			Object[] params) throws Exception {
			
					JapeSession.SessionHandle hnd = null;
        			try {
            			hnd = JapeSession.open();
            			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			final FinderWrapper finderWrapper = new FinderWrapper(entity,
					criteriaExpression, params);
			finderWrapper.setPagination(pagination);
			finderWrapper.setMaxResults(-1);
			return facade.findByDynamicFinderAsVO(finderWrapper);
			}finally {
				JapeSession.close(hnd);
			}
	}

	/**
	 * Keys are passed to the create unchanged, and only values are converted by transformValue.
	 * The conversion uses the field dictionary of the table found through
	 * getTableNameByEntityName. Returns the saved record.
	 */
	public static DynamicVO save(String entity, Map<String, Object> values) throws Exception {
		JapeWrapper japeWrapper = JapeFactory.dao(entity);
		String tableName = getTableNameByEntityName(entity);
		Map<String, String> dataDictionaryFieldAlias = GatewayHelper.getDataDictionary(tableName);
		FluidCreateVO fluidCreateVO = japeWrapper.create();

		for (Map.Entry<String, Object> entry : values.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			value = GatewayHelper.transformValue(key, value, dataDictionaryFieldAlias, entity);
			fluidCreateVO.set(key, value);
		}

		return fluidCreateVO.save();
	}

	/**
	 * An entity's table is the table of the main object in its metadata.
	 */
	public static String getTableNameByEntityName(String entityName) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
		EntityMetaData entityMetaData = entityDAO.getEntity();
		return entityMetaData.getEntityObject(entityMetaData.getMainObject()).getTable();
	}

	/**
	 * Counts rows that match both the caller's criteria and the entity's own criteria. The
	 * combined expression is compiled through the entity DAO and run as a COUNT(*) on the main
	 * table. The JDBC session is closed in finally.
	 */
	public static Integer getTotalLinhasEntidade(String entityName, String criteriaExpression, Object[] parameters)
			throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
			EntityMetaData entityMetaData = entityDAO.getEntity();
			String tableName = entityMetaData.getEntityObject(entityMetaData.getMainObject()).getTable();
			StringBuffer sb = createTotalLinesCriteriaExpression(criteriaExpression, entityMetaData);
			EntityDAO.CompiledCriteria compiledCriteria = entityDAO.buildCompiledCriteria(sb.toString(), parameters);
			NativeSql nSql = createTotalLinesNativeSQL(tableName, compiledCriteria, sb, jdbc, parameters);
			return executeQuryTotalLines(nSql);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs the given SQL with one bound parameter and returns the VALOR column of the first row,
	 * or an empty string when there is no row. The statement is released, but the caller's jdbc
	 * wrapper is left open.
	 */
	public static String getValorTipMovtoConfiguracoes(String sql, String param, JdbcWrapper jdbc) throws Exception {
		NativeSql nSql = new NativeSql(jdbc);

		String valor;
		try {
			nSql.appendSql(sql);
			nSql.addParameter(param);
			ResultSet rs = nSql.executeQuery();
			if (!rs.next()) {
				return "";
			}

			valor = rs.getString("VALOR");
		} finally {
			NativeSql.releaseResources(nSql);
		}

		return valor;
	}

	/**
	 * Runs the SQL text as given, with no parameters, and hands the result set to
	 * createApplicationDto before the JDBC session is closed.
	 */
	public static List<ApplicantionDTO> findApplicationData( String sql ) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nSql = new NativeSql( jdbc );
			nSql.appendSql( sql );

			return GatewayHelper.createApplicationDto( nSql.executeQuery() );
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Runs the SQL text as given as an update, with no parameters bound.
	 */
	public static void updateStatusAppkey( String sql ) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nSql = new NativeSql( jdbc );
			nSql.appendSql( sql );
			nSql.executeUpdate();
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	public static Map<String, RelacionamentoDTO> getRelationship( String entityName,
			String linkedField ) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nSql = new NativeSql( jdbc );
			// The query is read from sql/relacionamentos.sql, resolved relative to this class's
			// package, and takes the entity name as the named parameter NOMEINSTANCIA.
			nSql.appendSql( FileUtil.readStream(GatewayRepository.class.getResourceAsStream("sql/relacionamentos.sql")) );
			nSql.setNamedParameter( "NOMEINSTANCIA", entityName );

			return GatewayHelper.createRelationshipList( nSql.executeQuery(), entityName, linkedField );
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Returns 0 when the query yields no row.
	 */
	private static Integer executeQuryTotalLines(NativeSql nSql) throws Exception {
		ResultSet resultSet = nSql.executeQuery();
		Integer total = 0;

		if (resultSet.next()) {
			total = resultSet.getInt("TOTAL");
		}

		return total;
	}

	private static NativeSql createTotalLinesNativeSQL(String tableName,
			EntityDAO.CompiledCriteria compiledCriteria, StringBuffer sb, JdbcWrapper jdbc, Object[] parameters)
			throws Exception {
		NativeSql nSql = new NativeSql(jdbc);
		nSql.appendSql("SELECT ");
		nSql.appendSql("    COUNT(*) AS TOTAL ");
		nSql.appendSql("FROM " + tableName);
		// Appends any extra FROM text of the compiled criteria, then a WHERE clause unless it is
		// empty or just a lone placeholder. For example, an empty where leaves only SELECT
		// COUNT(*) AS TOTAL FROM the table plus that FROM text.
		if (compiledCriteria != null) {
			if (!StringUtils.isEmpty(compiledCriteria.getFrom())) {
				nSql.appendSql(" ").appendSql(compiledCriteria.getFrom());
			}

			if (!StringUtils.isEmpty(compiledCriteria.getWhere())
					&& !"?".equals(compiledCriteria.getWhere())) {
				nSql.appendSql(" WHERE ");
				nSql.appendSql(compiledCriteria.getWhere());
			}
		}

		// Parameters come from the compiled criteria, but they are added only when the caller
		// supplied a parameter array.
		if (parameters != null) {
			nSql.addParameter(compiledCriteria.getParams());
		}

		return nSql;
	}

	/**
	 * Joins the caller's criteria and the entity's built-in criteria with AND, wrapping the latter
	 * in parentheses. For example, CODPROD > ? and ATIVO = 'S' give CODPROD > ? AND (ATIVO = 'S'),
	 * and a null caller criteria leaves only the parenthesized part.
	 */
	private static StringBuffer createTotalLinesCriteriaExpression(String criteriaExpression,
			EntityMetaData entityMetaData) {
		StringBuffer sb = new StringBuffer();

		if (criteriaExpression != null) {
			sb.append(criteriaExpression);
		}

		if (entityMetaData.getEntityCriteria() != null) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}

			sb.append('(' + entityMetaData.getEntityCriteria().getExpression() + ')');
		}

		return sb;
	}
}
