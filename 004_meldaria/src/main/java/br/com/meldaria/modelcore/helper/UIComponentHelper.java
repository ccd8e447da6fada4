/*
 * Builds the JSON item lists for multi-select components. Each builder writes an "itens" array
 * into the caller's response object, and each item has a "value", a "description" and a "selected"
 * flag. Saved selections come from an XML config stored per resource, type and user, which
 * getConfig reads with a fallback to user zero. The config's "item" children hold the chosen
 * values, and its "allSelecteds" attribute marks everything as chosen. Rows come either from
 * entity finders on the primary key or from native DISTINCT queries on one column, all through the
 * one facade held by the instance.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class UIComponentHelper {

	/**
	 * Facade used for every DAO, finder and JDBC call. It is set only by the two factory methods,
	 * because the constructor is private.
	 */
	private EntityFacade dwfFacade;
	private int sizeMultilist = 0;

	/**
	 * Uses the default facade from EntityFacadeFactory; the overload below takes a facade from the
	 * caller instead.
	 */
	public static UIComponentHelper getInstance() throws Exception {
		UIComponentHelper helper = new UIComponentHelper();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		return helper;
	}

	public static UIComponentHelper getInstance(EntityFacade dwfFacade) throws Exception {
		UIComponentHelper helper = new UIComponentHelper();
		helper.dwfFacade = dwfFacade;
		return helper;
	}

	private UIComponentHelper() {
		super();
	}

	/**
	 * Lists only the values saved in the user's config for resourceID under type "T", each marked
	 * selected. Items appear only when the entity has a single-field key or is TipoOperacao;
	 * otherwise "itens" is written empty. A non-null distinctFieldName replaces the entity's
	 * presentation field as the description and sort field.
	 */
	public void buildConfigMultiList(JsonObject responseList, String entityName, String resourceID, BigDecimal userID, String distinctFieldName) throws Exception {

		Element configElem = null;

		// A failing lookup is ignored here, so the response still gets an empty "itens" array.
		try {
			configElem = this.getConfig(resourceID, "T", userID);
		} catch (Exception ex) {
		}

		JsonArray list = new JsonArray();

		if (configElem != null) {
			List<Element> itensConfig = configElem.getChildren("item");
			if (itensConfig != null && itensConfig.size() > 0) {

				List<String> itensValue = new ArrayList<String>();

				String itemValue = null;
				for (Element element : itensConfig) {
					// Items without a value attribute are skipped.
					itemValue = element.getAttributeValue("value");
					if (itemValue != null) {
						itensValue.add(itemValue);
					}
				}

				EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
				String pk = getPkFieldName(entityDAO);
				
				String presentationFieldName;
				if (pk != null) {
					if (distinctFieldName == null) {
						presentationFieldName = entityDAO.getEntity().getPresentationFieldName();
					} else {
						presentationFieldName = distinctFieldName;
					}
					
					// Example: saved values 3 and 7 become an IN clause on this.<pk> over those
					// two values, so only the saved rows are read.
					FinderWrapper finder = new FinderWrapper(entityName, SQLUtils.buildINClauseByValues("this." + pk, itensValue));
					finder.setFowardOnly(true);
					finder.setMaxResults(-1);
					
					Collection<DynamicVO> listVOs = Collections.<DynamicVO>emptyList();
					
					try {
						finder.setOrderBy("this." + presentationFieldName + " ASC");
						listVOs = dwfFacade.findByDynamicFinderAsVO(finder);
					} catch (Exception ex) {
						//Se a consulta ordenada falhar, repete sem ordenação.
						finder.setOrderBy((String) null);
						listVOs = dwfFacade.findByDynamicFinderAsVO(finder);
					}
					
					EntityPrimaryKey primaryKey;
					Object[] pkValues;
					JsonObject item;
					for (DynamicVO vo : listVOs) {
						primaryKey = (EntityPrimaryKey) vo.getPrimaryKey();
						pkValues = primaryKey.getValues();
						item = new JsonObject();
						item.addProperty("selected", true);
						item.addProperty("description", vo.asString(presentationFieldName));
						// Only the first key value is sent as the item's value.
						buildValueEntityList(item, pkValues[0]);
						list.add(item);
					}
				}
			}

			// Read even when there are no item children, so an all-selected config with no saved
			// items still reports the flag.
			String allSelecteds = configElem.getAttributeValue("allSelecteds");
			if (allSelecteds != null) {
				responseList.addProperty("allSelecteds", Boolean.valueOf(allSelecteds));
			}
		}

		// Always set, and empty when no config was found.
		responseList.add("itens", list);

	}
	
	/**
	 * Like buildConfigMultiList, but the items are the distinct trimmed values of one column in
	 * the entity's main table that match the saved values. Each value serves as both value and
	 * description. An empty field name is rejected before any lookup with error CORE_E01100.
	 */
	public void buildConfigMultiListDistinct(JsonObject responseList, String entityName, String resourceID, BigDecimal userID, String distinctFieldName) throws Exception {
		if (StringUtils.isEmpty(distinctFieldName)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01100", new IllegalStateException("O campo informado para o DISTINCT não é válido."));
		}
		
		Element configElem = null;

		try {
			configElem = this.getConfig(resourceID, "T", userID);
		} catch (Exception ex) {
		}

		JsonArray list = new JsonArray();

		if (configElem != null) {
			List<Element> itensConfig = configElem.getChildren("item");
			if (itensConfig != null && itensConfig.size() > 0) {

				List<String> itensValue = new ArrayList<String>();

				String itemValue = null;
				for (Element element : itensConfig) {
					itemValue = element.getAttributeValue("value");
					// For MARCA each single quote is doubled, which is how SQL writes a quote
					// inside a quoted literal, because these values go into a quoted IN clause.
					if (itemValue != null) {
						//Correção para campo Marca.
						itensValue.add(distinctFieldName.equals("MARCA") ? itemValue.replace("'", "''") : itemValue);
					}
				}

				EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
				// The table of the entity's main object is queried directly, not through the
				// entity finder.
				String tableName = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject()).getTable();
				
				if (tableName != null) {
					
					JdbcWrapper jdbc = null;
					ResultSet rset = null;
					try {
						jdbc = dwfFacade.getJdbcWrapper();
						
						NativeSql sql = new NativeSql(jdbc);
						sql.appendSql("SELECT DISTINCT(trim(" + distinctFieldName + ")) AS " + distinctFieldName + " FROM " + tableName + " WHERE ");
						sql.appendSql(SQLUtils.buildINClauseByValuesWithQuotes(distinctFieldName, itensValue));
						sql.appendSql(" ORDER BY " + distinctFieldName + " ASC");
						
						rset = sql.executeQuery();
						String value;
						JsonObject item;
						
						while (rset.next()) {
							value = rset.getString(1);
							item = new JsonObject();
							item.addProperty("selected", true);
							item.addProperty("description", value);
							buildValueEntityList(item, value);
							list.add(item);
						}
					} finally {
						// Placed in finally so the result set and session are released whether the
						// query succeeds or throws.
						JdbcUtils.closeResultSet(rset);
						JdbcWrapper.closeSession(jdbc);
					}
				}
			}

			String allSelecteds = configElem.getAttributeValue("allSelecteds");
			if (allSelecteds != null) {
				responseList.addProperty("allSelecteds", Boolean.valueOf(allSelecteds));
			}
		}

		responseList.add("itens", list);
	}

	/**
	 * Returns the field of a single-member key. For TipoOperacao it takes the first member
	 * whatever the key size. A null DAO or any other composite key gives null, and
	 * buildConfigMultiList then skips the query.
	 */
	private String getPkFieldName(EntityDAO entityDAO) {
		String pkFieldName = null;
		if (entityDAO != null) {
			EntityKey entityKey = entityDAO.getEntity().getEntityKey();

			Collection keys = entityKey.getMembers();

			if (keys.size() == 1 || "TipoOperacao".equals(entityDAO.getEntityName())) {
				pkFieldName = ((EntityKeyMember) keys.iterator().next()).getFieldName();
			}
		}

		return pkFieldName;
	}
	
	/**
	 * Lists every distinct trimmed value of distinctFieldName in the main table, optionally
	 * narrowed by a search prefix and a criteria expression. It marks as selected either all
	 * values or those found in config. An empty field name fails with CORE_E01101.
	 */
	public void buildMultiListDistinct(JsonObject responseList, String entityName, Element config, String search, CRUDUtils.Criteria criteria, Boolean allSelecteds, String distinctFieldName) throws Exception {
		if(StringUtils.isEmpty(distinctFieldName)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01101", new IllegalStateException("O campo informado para o DISTINCT não é válido."));
		}
		
		// An explicit allSelecteds wins. Otherwise the config attribute decides, and a missing
		// config or attribute means false.
		if (allSelecteds == null) {
			String allSelectedsConfig = config != null ? config.getAttributeValue("allSelecteds") : null;
			allSelecteds = (allSelectedsConfig == null) ? false : Boolean.valueOf(allSelectedsConfig);
		}
		
		EntityDAO entityDAO = this.dwfFacade.getDAOInstance(entityName);
		String tableName = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject()).getTable();

		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		JsonArray list = new JsonArray();
		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql("\t\t" + "DISTINCT(trim(" + distinctFieldName + ")) AS " + distinctFieldName);
			sql.appendSql(" FROM " + tableName + " this");
			sql.appendSql(" WHERE ");
			
			StringBuffer where = new StringBuffer();
			if (StringUtils.getEmptyAsNull(search) == null) {
				where.append("1 = 1");
			} else {
				where.append("upperText(this." + distinctFieldName + ") LIKE ':SEARCH%'");
				// Uppercased so it compares with upperText of the column; for example "ab" is
				// bound as "AB".
				sql.setNamedParameter("SEARCH", search.toUpperCase());
			}

			if (criteria != null) {
				where.append(" AND ").append(criteria.getExpression());
				// Criteria placeholders are bound by position starting at 0, in the order
				// getConvertedParameters returns them.
				int paramIndex = 0;
				for (Object param : criteria.getConvertedParameters()) {
					sql.setParameter(paramIndex, param);
					paramIndex++;
				}
			}
			
			sql.appendSql(where.toString());
			sql.appendSql(" ORDER BY " + distinctFieldName + " ASC");
			
			rset = sql.executeQuery();

			JsonObject item;
			List<Element> itensConfig = config != null ? config.getChildren("item") : null;
			String value;
			
			while (rset.next()) {
				item = new JsonObject();
				value = rset.getString(1);
				buildValueEntityList(item, value);
				// The value is matched against the saved items only when not everything is
				// selected.
				if (allSelecteds) {
					item.addProperty("selected", true);
				} else {
					buildSelectedEntityList(item, value, itensConfig);
				}
				
				item.addProperty("description", value);
				list.add(item);
			}
			
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		responseList.add("itens", list);
	}

	/**
	 * Lists the entity's rows page by page, narrowed by search text and criteria; selection
	 * follows allSelecteds or the saved config items. descriptionFieldName replaces the
	 * presentation field, and a null searchFieldName falls back to that description field.
	 */
	public void buildMultiList(JsonObject responseList, String entityName, Element config, String search, CRUDUtils.Criteria criteria,
			FinderWrapper.Pagination pagination, Boolean allSelecteds, String descriptionFieldName, String searchFieldName) throws Exception {
		EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);

		List<Element> itensConfig = config != null ? config.getChildren("item") : null;
		JsonArray list = new JsonArray();

		String presentationFieldName;
		if (descriptionFieldName == null) {
			presentationFieldName = entityDAO.getEntity().getPresentationFieldName();
		} else {
			presentationFieldName = descriptionFieldName;
		}
		String pkColumnName = null;
		Collection<EntityKeyMember> pkMembers = entityDAO.getEntity().getEntityKey().getMembers();
		// The key column joins the search only when the key has one member. With a composite key
		// the search matches the description field alone.
		if (pkMembers.size() == 1) {
			for (EntityKeyMember keyMember : pkMembers) {
				pkColumnName = keyMember.getFieldName();
			}
		}

		if (allSelecteds == null) {
			String allSelectedsConfig = config != null ? config.getAttributeValue("allSelecteds") : null;
			allSelecteds = (allSelectedsConfig == null) ? false : Boolean.valueOf(allSelectedsConfig);
		}

		// Collected in placeholder order: the search text, the search text again for the key
		// column when there is one, then the criteria parameters. Example: search "ab" on a
		// single-key entity with one criteria parameter gives ["AB", "AB", param].
		Collection<Object> params = new ArrayList<Object>();

		StringBuffer where = new StringBuffer();
		if (StringUtils.getEmptyAsNull(search) == null) {
			where.append("1 = 1");
		} else {
			params.add(search.toUpperCase());

			if (searchFieldName == null) { // Se não informado campo de pesquisa utiliza o campo descritor
				searchFieldName = presentationFieldName;
			}

			where.append("(upperText(this." + searchFieldName + ") LIKE '%?%'");

			if (pkColumnName != null) {
				where.append(" OR this." + pkColumnName + " LIKE '?%'");
				params.add(search.toUpperCase());
			}

			where.append(")");
		}

		if (criteria != null) {
			where.append(" AND ").append(criteria.getExpression());
			for (Object param : criteria.getConvertedParameters()) {
				params.add(param);
			}
		}

		FinderWrapper finder = new FinderWrapper(entityName, where.toString(), params.toArray());
		finder.setPagination(pagination);
		finder.setMaxResults(-1); // Para que todos os registros sejam processados.
		finder.setFowardOnly(true);

		Collection<DynamicVO> listVOs = Collections.<DynamicVO>emptyList();
		
		try {
			finder.setOrderBy(presentationFieldName + " ASC");
			listVOs = dwfFacade.findByDynamicFinderAsVO(finder);
		} catch (Exception ex) {
			//Se a consulta ordenada falhar, repete sem ordenação.
			finder.setOrderBy((String) null);
			listVOs = dwfFacade.findByDynamicFinderAsVO(finder);
		}
		
		EntityPrimaryKey pk;
		Object[] pkValues;
		JsonObject item;
		
		for (DynamicVO vo : listVOs) {
			pk = (EntityPrimaryKey) vo.getPrimaryKey();
			pkValues = pk.getValues();
			item = new JsonObject();
			buildValueEntityList(item, pkValues[0]);
			if (allSelecteds) {
				item.addProperty("selected", true);
			} else {
				buildSelectedEntityList(item, pkValues[0], itensConfig);
			}
			item.addProperty("description", vo.asString(presentationFieldName));
			list.add(item);
		}

		// page echoes the requested page, and nextPage carries the pagination's hasMore flag.
		if (pagination != null) {
			responseList.addProperty("page", Integer.valueOf(pagination.getPage()));
			responseList.addProperty("nextPage", Boolean.valueOf(pagination.hasMore()));
		}

		responseList.add("itens", list);
	}

	/**
	 * Reads the ConfiguracaoRecurso row keyed by (chave, tipo, userID), parses its CONFIG
	 * characters as XML and returns the detached root element. If that lookup throws
	 * PersistenceException or FinderException, it retries with user zero so a shared default
	 * applies. Null is returned when the retry fails with those exceptions, or when the first
	 * attempt fails any other way.
	 */
	public Element getConfig(String chave, String tipo, BigDecimal userID) throws Exception {
		Element configElem = null;
		try {
			DynamicVO confVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
			Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
			configElem = doc.detachRootElement();
		} catch (Exception e) {
			if ((e instanceof PersistenceException || e instanceof FinderException)) {
				userID = BigDecimal.ZERO;
				try {
					DynamicVO confVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
					Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
					configElem = doc.detachRootElement();
				} catch (PersistenceException e1) { 
				} catch (FinderException e1) { 
				}
			}
		}
		
		return configElem;
	}

	/**
	 * Writes "value": an empty string for null, a JSON number for BigDecimal, otherwise toString.
	 * Example: BigDecimal 12 gives 12, and the String "SP" gives "SP".
	 */
	private void buildValueEntityList(JsonObject item, Object pkValue) {

		String propertyName = "value";
		if (pkValue == null) {
			item.addProperty(propertyName, "");
		} else {
			if (pkValue instanceof BigDecimal) {
				item.addProperty(propertyName, (BigDecimal) pkValue);
			} else {
				item.addProperty(propertyName, pkValue.toString());
			}
		}
	}

	/**
	 * selected is true when some config item's value equals pkValue.toString(); a null pkValue or
	 * no items give false. Example: key 5 matches an item with value "5".
	 */
	private void buildSelectedEntityList(JsonObject item, Object pkValue, List<Element> itensConfig) {
		boolean isSelected = false;
		if (pkValue != null && itensConfig != null && itensConfig.size() > 0) {
			for (Element element : itensConfig) {
				if (!element.getAttributeValue("value").equals(pkValue.toString()))
					continue;
				isSelected = true;
				break;
			}
		}
		
		item.addProperty("selected", isSelected);
	}
}
