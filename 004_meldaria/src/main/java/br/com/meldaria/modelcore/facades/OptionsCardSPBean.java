/*
 * Serves dashboard card requests: reading and saving per-user card settings, and listing the
 * banks, companies and consolidations that a card may choose from. Each public entry point opens a
 * JapeSession, takes the logged-in user's ID, does its work and closes the session in finally.
 * Results go into the response body as CDATA elements, mostly a "json" element holding a
 * Gson-built object. getConfig returns the card's stored config. For cards that SmartCardsHelper
 * flags, it also returns consolidation and multilist settings, and each step feeds the next. The
 * list methods turn query rows into GenericObject lists and share one company query that
 * SmartCardsHelper filters per user.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.helper.UIComponentHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class OptionsCardSPBean extends BaseSPBean implements SessionBean{

	private static final long serialVersionUID = 4849055472894544004L;
	
	public void getConfig(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			addCardConfig(ctx, userID);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Expects a "params" child carrying a "card" attribute. The stored config string is always
	 * written as "json" before the dependence check, so a flagged card gets the extra elements
	 * after it.
	 */
	private void addCardConfig(ServiceContext ctx, BigDecimal userID) throws Exception {
		
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		String cardId = XMLUtils.getAttributeAsString(params, "card");
		String config = ConfigUtils.getConfigAsString(userID, cardId);
		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", config);
		// The raw config is passed on so the consolidation lookup can use the consolidation code
		// the card has saved.
		if(SmartCardsHelper.isCardGerenteOnlineDependence(cardId)) {
			addGerenteOnlineConfig(ctx, userID, config);
		}
	}
	
	
	/**
	 * Always adds "configMultlistGol". Before that it adds exactly one of "configConsolidacao",
	 * holding the map as JSON, or "configConsolidacaoNotFound". The same Gson instance serializes
	 * both maps.
	 */
	private void addGerenteOnlineConfig(ServiceContext ctx, BigDecimal userID, String config) throws Exception {
		
		Map<String, Object> configConsolidacao = getConfigConsolidacao(config);
		Gson gson = new GsonBuilder().setDateFormat("dd/mm/yyyy").create();
		// An empty map means the query matched no TGFCMV row.
		if(configConsolidacao != null && !configConsolidacao.isEmpty()) {
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "configConsolidacao", gson.toJson(configConsolidacao));
		} else {
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "configConsolidacaoNotFound", true);
		}
		
		// The lists are joined into comma strings first and renamed afterwards, because
		// setFieldsForGol works on the joined map's keys.
		Map<String, String> buildConfigMultilist = buildConfigMultilistGol(userID);
		Map<String, String> configMultlist = setFieldsForGol(buildConfigMultilist);
		XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "configMultlistGol", gson.toJson(configMultlist));
	}
	
	/**
	 * Returns at most one consolidation config, the most recently executed one, as the keys
	 * CODCONFIG and DHULTEXEC. An empty map means no row matched. Rows must not be AUTOMATICO 'I'
	 * and must have run fewer than 15 days ago by diffdays. If the card config names a
	 * consolidation, only that code is searched. Otherwise only user-0 automatic configs are
	 * searched.
	 */
	public Map<String, Object> getConfigConsolidacao(String config) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		NativeSql query = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		query.appendSql("SELECT ");
		query.appendSql("    CMV.CODCONFIG, ");
		query.appendSql("    CMV.DESCRICAO, ");
		query.appendSql("    CMV.DHULTEXEC ");
		query.appendSql("FROM ");
		query.appendSql("    TGFCMV CMV ");
		query.appendSql("WHERE ");
		query.appendSql("    CMV.AUTOMATICO != 'I' ");
		query.appendSql("AND diffdays([dbDate()], [CMV.DHULTEXEC]) < 15 ");
		
		// A non-empty config must parse as a JSON object, or getAsJsonObject throws and the whole
		// request fails through getConfig's catch.
		if(!StringUtils.isEmpty(config)) {
			JsonParser jsonParser = new JsonParser();
			JsonObject jsonConfigCard = jsonParser.parse(config).getAsJsonObject();
			// {"consolidacao":"12"} filters on CODCONFIG 12. {"consolidacao":""} or a missing key
			// takes the user-0 automatic branch instead. The value must convert with
			// getAsBigDecimal.
			if(jsonConfigCard.has("consolidacao") && !StringUtils.isEmpty(jsonConfigCard.get("consolidacao").getAsString())) {
				query.appendSql("    AND CMV.CODCONFIG = :CODCONFIG ");
				query.setNamedParameter("CODCONFIG", jsonConfigCard.get("consolidacao").getAsBigDecimal());
			} else {
				query.appendSql("    AND CMV.CODUSU = 0 AND CMV.AUTOMATICO = 'S' ");
				
			}
		} else {
			query.appendSql("    AND CMV.CODUSU = 0 AND CMV.AUTOMATICO = 'S' ");
		}
		// Sorting newest first is what makes the single rset.next() below pick the latest run.
		query.appendSql("ORDER BY CMV.DHULTEXEC DESC ");
		
		
		ResultSet rset = query.executeQuery();
		if(rset.next()) {
			result.put("CODCONFIG", rset.getBigDecimal("CODCONFIG"));
			// Timestamp.toString gives the JDBC escape form, for example "2020-01-31 08:15:00.0".
			// A null execution time becomes "".
			result.put("DHULTEXEC", rset.getTimestamp("DHULTEXEC") != null ? rset.getTimestamp("DHULTEXEC").toString() : "");
		}
		return result;
	}
	
	/**
	 * Builds one comma-separated string for each multilist entity from the "value" attributes of
	 * the element's "item" children. For example, items with values 1, 3 and 7 give "1,3,7".
	 * Entries whose element is null or has no items get no key. Items without a value are skipped,
	 * so an entity whose items all lack values maps to "".
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> buildConfigMultilistGol(BigDecimal userID) throws Exception{
		Map<String, String> configMultilist = new HashMap<String, String>();
		Map<String, Element> configMultilistElem = getConfigMultilistGol(userID);		
		for(Iterator<Entry<String, Element>> iterator = configMultilistElem.entrySet().iterator(); iterator.hasNext();) {			
			Entry<String, Element> entry = iterator.next();
			Element configElem = entry.getValue();
			StringBuilder valueList = new StringBuilder();
			if(configElem != null) {
				List<Element> itensConfig = configElem.getChildren("item");
				if(itensConfig != null && itensConfig.size() > 0) {
					for(Element element : itensConfig) {
						String itemValue = element.getAttributeValue("value");
						if(itemValue != null) {
							// The separator goes in only after something has been appended, so the
							// result never starts with a comma.
							valueList.append(valueList.length() > 0 ? "," : "");
							valueList.append(itemValue);
						}
					}
					configMultilist.put(entry.getKey(), valueList.toString());
				}
			}
		}
		return configMultilist;
	}
	
	/**
	 * Finds the distinct text-type TSICFG keys under the multilist prefix that belong to this user
	 * or to user 0. It then loads each key's element through UIComponentHelper with type "T". The
	 * map key is the resource ID with the prefix and its trailing dot removed, so
	 * "<prefix>.Regiao" becomes "Regiao".
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Element> getConfigMultilistGol(BigDecimal codUsu) throws Exception{
		NativeSql query = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		query.appendSql("SELECT DISTINCT ");
		query.appendSql("    CHAVE ");
		query.appendSql("FROM ");
		query.appendSql("    TSICFG ");
		query.appendSql("WHERE ");
		// DISTINCT on CHAVE means a key stored for both the user and user 0 is looked up only
		// once.
		query.appendSql("    (CODUSU = :CODUSU OR CODUSU = 0)");
		query.appendSql("	 AND CHAVE LIKE 'br.com.meldaria.comercial.analise.con.gerente.online.multilist%' ");
		query.appendSql("	 AND TIPO = 'T' ");
		
		query.setNamedParameter("CODUSU", codUsu);
		ResultSet rset = query.executeQuery();
		
		Map<String, Element> configMultilist = new HashMap<String, Element>();	
		UIComponentHelper helper = UIComponentHelper.getInstance();
		String resourceID;
		String entityName;
		
		while (rset.next()) {
			resourceID = rset.getString("CHAVE");
			// A key that matches the LIKE pattern but has no dot after the prefix keeps its full
			// resource ID as its map key.
			entityName = resourceID.replace("br.com.meldaria.comercial.analise.con.gerente.online.multilist.", "");		
			configMultilist.put(entityName, helper.getConfig(resourceID, "T", codUsu));
		}

		return configMultilist;
	}
	
	/**
	 * Renames up to five entity keys in place and returns the same map. remove returns the value,
	 * so each put moves it under the new key. For example, {"Regiao":"4,5"} becomes
	 * {"regiao_venda":"4,5"}. Keys that are absent, or are not among the five, are left as they
	 * are.
	 */
	private Map<String, String> setFieldsForGol (Map<String, String> configMultilist) {
		if(configMultilist.get("TipoOperacao") != null) {
			configMultilist.put("top", configMultilist.remove("TipoOperacao"));
		}
		if(configMultilist.get("CentroResultado") != null) {
			configMultilist.put("centro_resultado", configMultilist.remove("CentroResultado"));
		}
		if(configMultilist.get("GrupoProduto") != null) {
			configMultilist.put("grupo_produto", configMultilist.remove("GrupoProduto"));
		}
		if(configMultilist.get("Regiao") != null) {
			configMultilist.put("regiao_venda", configMultilist.remove("Regiao"));
		}
		if(configMultilist.get("UnidadeFederativa") != null) {
			configMultilist.put("uf", configMultilist.remove("UnidadeFederativa"));
		}
		return configMultilist;
	}	
	
	/**
	 * Reads the card ID from an attribute on the request body root, unlike getConfig, which reads
	 * it from the "params" child. It saves the JSON body's "params" object, serialized back to a
	 * string, as that card's config. A save failure is registered as CORE_E00322 and wrapped in
	 * IllegalStateException. The outer catch then prints every exception and does not rethrow it,
	 * so the caller gets no error either way.
	 */
	public void setConfig(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();			
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			Element configs = ctx.getRequestBody();
			String cardId = XMLUtils.getAttributeAsString(configs, "card");
			
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			
			try {
				// If the JSON body has no "params" object, nothing is saved.
				if (params != null) {				
					ConfigUtils.salvarConfig(userID, cardId, params.toString());
				}
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00322", new IllegalStateException(e));
			}
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Stores the "ativo" attribute string as the card's value through the same
	 * ConfigUtils.salvarConfig call that setConfig uses with this user and card ID. Failures are
	 * registered as CORE_E00323, then printed and not rethrown, as in setConfig.
	 */
	public void hiddenCard(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();			
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String cardId = XMLUtils.getAttributeAsString(params, "card");
			String ativo = XMLUtils.getAttributeAsString(params, "ativo");
			
			try {
				if (params != null) {
					ConfigUtils.salvarConfig(userID, cardId, ativo);
				}
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00323", new IllegalStateException(e));
			}
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists active accounts that have a company, each as (account code, description, company
	 * code), together with the user's companies. Each list is turned into a JSON string by Gson
	 * and then added as a string property, so "banks" and "companies" reach the client as encoded
	 * text that must be parsed a second time.
	 */
	public void getCompaniesAndBanks(ServiceContext ctx) throws MGEModelException {
		
		JdbcWrapper jdbc = null;	
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			 	NativeSql queryBanks = new NativeSql(jdbc);
				queryBanks.appendSql("SELECT CTA.CODCTABCOINT, CTA.DESCRICAO , CTA.CODEMP ");
				queryBanks.appendSql("    FROM ");            
				queryBanks.appendSql("        TSICTA CTA ");
				queryBanks.appendSql("    WHERE ");
				queryBanks.appendSql("        CTA.ATIVA = 'S' ");
				queryBanks.appendSql("        AND CTA.CODEMP IS NOT NULL ");
				// The certification filter works on the "CTA" alias and is applied after the fixed
				// WHERE conditions. The query it returns is the one executed.
				queryBanks = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryBanks, "CTA");
				ResultSet resultBanks = queryBanks.executeQuery();
				
				List <GenericObject> banks = new ArrayList<GenericObject>();
				
				while(resultBanks.next()) {
					banks.add(new GenericObject(resultBanks.getString(1), resultBanks.getString(2), resultBanks.getString(3)));
				}			
			
				List <GenericObject> companies = getCompaniesAsGenericObject(codUsu, jdbc);
					
				
				JsonObject jsonObject = new JsonObject();
				
				jsonObject.addProperty("banks", new Gson().toJson(banks));
				jsonObject.addProperty("companies", new Gson().toJson(companies));
			
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			// The JDBC wrapper is closed before the session, on both the success path and the
			// error path.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Works like getCompaniesAndBanks, but only lists accounts that have a TGFSBC balance row and
	 * a matching TSIBCO bank. For each account the correlated subquery keeps only the row with the
	 * latest REFERENCIA that is not after today.
	 */
	public void getCompaniesAndBanksForBankBalance(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			// Oracle uses SYSDATE and every other vendor gets GETDATE(). The function name is
			// concatenated into the SQL text because it is not a bindable value.
			String functionCurrentDate = "oracle".equals(jdbc.getDatabaseVendor()) ? "SYSDATE" : "GETDATE()";
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			 	NativeSql queryBanks = new NativeSql(jdbc);
				queryBanks.appendSql("SELECT CTA.CODCTABCOINT, CTA.DESCRICAO , CTA.CODEMP ");
				queryBanks.appendSql("	FROM ");        
				queryBanks.appendSql("		TGFSBC T1 ");
				queryBanks.appendSql("		INNER JOIN TSICTA CTA ON T1.CODCTABCOINT=CTA.CODCTABCOINT ");
				queryBanks.appendSql("		INNER JOIN TSIBCO BCO ON BCO.CODBCO = CTA.CODBCO ");
				queryBanks.appendSql("	WHERE ");
				queryBanks.appendSql("		T1.REFERENCIA = (SELECT MAX (T2.REFERENCIA) ");
				queryBanks.appendSql("			FROM ");        
				queryBanks.appendSql("				TGFSBC T2 ");        
				queryBanks.appendSql("			WHERE ");
				queryBanks.appendSql("				T2.CODCTABCOINT = T1.CODCTABCOINT ");
				queryBanks.appendSql("				AND T2.REFERENCIA <= " + functionCurrentDate + ") ");
				queryBanks.appendSql("		AND CTA.ATIVA = 'S' ");
				queryBanks.appendSql("		AND CODEMP IS NOT NULL ");
				queryBanks = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryBanks, "CTA");
				ResultSet resultBanks = queryBanks.executeQuery();
				
				List <GenericObject> banks = new ArrayList<GenericObject>();
				
				while(resultBanks.next()) {
					banks.add(new GenericObject(resultBanks.getString(1), resultBanks.getString(2), resultBanks.getString(3)));
				}			
			
				List <GenericObject> companies = getCompaniesAsGenericObject(codUsu, jdbc);
				
				JsonObject jsonObject = new JsonObject();
				
				jsonObject.addProperty("banks", new Gson().toJson(banks));
				jsonObject.addProperty("companies", new Gson().toJson(companies));
			
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists each distinct account that appears in TGFFIN. A fixed row with code -1 and the label
	 * 'SEM CONTA INFORMADA' is added through UNION. These rows use the two-argument GenericObject,
	 * so append stays null, and Gson leaves null fields out by default.
	 */
	public void getBanksCustomization(ServiceContext ctx) throws MGEModelException {
		
		JdbcWrapper jdbc = null;	
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// dialect 0 is Oracle
			boolean isOracle = (jdbc.getDialect() == 0);
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			 	NativeSql queryBanks = new NativeSql(jdbc);
				queryBanks.appendSql("SELECT DISTINCT FIN.CODCTABCOINT, CTA.DESCRICAO ");
				queryBanks.appendSql("	FROM ");
				queryBanks.appendSql("		TGFFIN FIN ");
				queryBanks.appendSql("		JOIN TSICTA CTA ON (FIN.CODCTABCOINT = CTA.CODCTABCOINT) ");
				queryBanks.appendSql("UNION ");
				queryBanks.appendSql("SELECT -1, 'SEM CONTA INFORMADA'");
				// The UNION's constant SELECT needs a FROM clause on Oracle, which DUAL supplies.
				// Other dialects accept a SELECT with no table.
				if (isOracle) {
					queryBanks.appendSql("  FROM ");
					queryBanks.appendSql("	DUAL ");
				}
				queryBanks = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryBanks, "FIN");
				ResultSet resultBanks = queryBanks.executeQuery();
				
				List <GenericObject> banks = new ArrayList<GenericObject>();
				
				while(resultBanks.next()) {
					banks.add(new GenericObject(resultBanks.getString(1), resultBanks.getString(2)));
				}			
				
				JsonObject jsonObject = new JsonObject();
				
				jsonObject.addProperty("banks", new Gson().toJson(banks));
			
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Returns (company code, trade name) pairs filtered per user by SmartCardsHelper. The caller
	 * owns the JDBC wrapper and closes it. "1 = 1" gives the filter a WHERE clause it can extend
	 * with AND conditions. ORDER BY 2, by trade name, is appended after the filter so it stays the
	 * last clause.
	 */
	private List<GenericObject> getCompaniesAsGenericObject(BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
		NativeSql queryCompanies = new NativeSql(jdbc);
		queryCompanies.appendSql("SELECT DISTINCT EMP.CODEMP, EMP.NOMEFANTASIA ");
		queryCompanies.appendSql("    FROM ");
		queryCompanies.appendSql("        TSIEMP EMP ");
		queryCompanies.appendSql("    WHERE ");
		queryCompanies.appendSql("    	1 = 1 ");
		queryCompanies = SmartCardsHelper.filtroCentralCertificacaoEmpresa(codUsu, queryCompanies, "EMP");
		queryCompanies.appendSql("    ORDER BY 2 ");
		ResultSet resultCompanies = queryCompanies.executeQuery();	
		
		List <GenericObject> companies = new ArrayList<GenericObject>();
			
		while(resultCompanies.next()) {			
			companies.add(new GenericObject(resultCompanies.getString(1), resultCompanies.getString(2)));			
		}
		
		return companies;
	}

	/**
	 * Returns only the company list, in the same JSON shape as the "companies" property in
	 * getCompaniesAndBanks.
	 */
	public void getCompanies(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;	
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			List <GenericObject> companies = getCompaniesAsGenericObject(codUsu, jdbc);
			
			JsonObject jsonObject = new JsonObject();
			
			jsonObject.addProperty("companies", new Gson().toJson(companies));
		
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Combines the company list with the consolidations visible to the user, using both the user
	 * ID and the group ID from the current authentication.
	 */
	public void getCompaniesAndConsolidations(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;	
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal codUsuGrupo = AuthenticationInfo.getCurrent().getGroupID();
			
			List <GenericObject> companies = getCompaniesAsGenericObject(codUsu, jdbc);
			
			// Consolidations
			List <GenericObject> consolidations = getConsolidationsAsGenericObject(codUsu, codUsuGrupo, jdbc);	 	
				
			JsonObject jsonObject = new JsonObject();
			
			jsonObject.addProperty("companies", new Gson().toJson(companies));
			jsonObject.addProperty("consolidations", new Gson().toJson(consolidations));
		
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns (code, description, last-run text) for configs that are not AUTOMATICO 'I' and meet
	 * one of three conditions. The first is a group grant with CONSULTAR 'S' while the user has no
	 * TGFUCM row with CONSULTAR 'N'. The second is a direct grant to the user with CONSULTAR 'S'.
	 * The third is an automatic 'S' config. The LEFT JOIN keeps configs that have no TGFUCM rows,
	 * so automatic ones still appear. DISTINCT collapses the duplicates produced by several
	 * matching grant rows.
	 */
	public List<GenericObject> getConsolidationsAsGenericObject(BigDecimal codUsu, BigDecimal codUsuGrupo, JdbcWrapper jdbc) throws Exception{
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT DISTINCT ");
		query.appendSql("    CMV.CODCONFIG, ");
		query.appendSql("    CMV.DESCRICAO, ");
		query.appendSql("    CMV.DHULTEXEC ");
		query.appendSql("FROM ");
		query.appendSql("    TGFCMV CMV ");
		query.appendSql("LEFT JOIN TGFUCM UCM ON(CMV.CODCONFIG = UCM.CODCONFIG) ");
		query.appendSql("WHERE ");
		query.appendSql("    CMV.AUTOMATICO != 'I' ");
		query.appendSql("AND ( ( UCM.CODGRUPO = :CODGRUPO AND ");
		query.appendSql("        UCM.CONSULTAR = 'S' AND ");
		query.appendSql("        NOT EXISTS (SELECT 1 FROM TGFUCM TGFUCM2 ");
		query.appendSql("                    WHERE TGFUCM2.CODUSU = :CODUSU AND TGFUCM2.CONSULTAR = 'N' )) OR ");
		query.appendSql("      ( UCM.CODUSU = :CODUSU AND UCM.CONSULTAR = 'S' ) OR ");
		query.appendSql("      ( CMV.AUTOMATICO = 'S' ) ");
		query.appendSql("    ) ");
		query.appendSql("ORDER BY CMV.DESCRICAO ");
		
		// CODUSU appears twice in the SQL, and this single named binding fills both places.
		query.setNamedParameter("CODUSU", codUsu);
		query.setNamedParameter("CODGRUPO", codUsuGrupo);
		ResultSet rset = query.executeQuery();
		
		List <GenericObject> result = new ArrayList<GenericObject>();
		
		while(rset.next()) {
			// A null last-run time becomes "", so the third field is never null for this list.
			result.add(new GenericObject(rset.getString("CODCONFIG"), rset.getString("DESCRICAO"), rset.getTimestamp("DHULTEXEC") != null ? rset.getTimestamp("DHULTEXEC").toString() : ""));
		}
		
		return result;
	}
	
	/**
	 * Deletes only this user's TSICFG rows under the cards key prefix and keeps keys under the
	 * newWidget prefix. Rows of other users, and user-0 rows, are not touched.
	 */
	public void resetConfigs(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;	
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("DELETE ");
			query.appendSql("	FROM TSICFG	");
			query.appendSql("	WHERE CHAVE LIKE 'br.com.meldaria.evo.cards.%' ");
			query.appendSql("		AND CHAVE NOT LIKE 'br.com.meldaria.evo.cards.newWidget%' ");
			query.appendSql("	AND CODUSU = :CODUSU");
			query.setNamedParameter("CODUSU", codUsu);
				
			query.executeUpdate();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pairs a card ID with an active flag. The constructor sets the flag through setAtivo.
	 */
	class CardConfig {
		private String id;
		private boolean ativo;
		
		public CardConfig(String id, boolean ativo) {
			this.id = id;
			this.setAtivo(ativo);
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}

		public boolean isAtivo() {
			return ativo;
		}

		public void setAtivo(boolean ativo) {
			this.ativo = ativo;
		}		
	}
	
	/**
	 * Row holder that Gson serializes by field name as codigo, descricao and append. The
	 * two-argument constructor leaves append null, so that field is left out of the JSON.
	 */
	class GenericObject {
		
		private String codigo;
		private String descricao;
		private String append;
		
		public GenericObject(String codigo, String descricao, String append) {
			this.codigo = codigo;
			this.descricao = descricao;
			this.append = append;
		}
		
		public GenericObject(String codigo, String descricao) {
			this.codigo = codigo;
			this.descricao = descricao;
		}
		
		public String getCodigo() {
			return codigo;
		}
		
		public String getDescricao() {
			return descricao;
		}
		
		public String getAppend() {
			return append;
		}
	}
}
