/*
 * Serves per-user card settings and the company and bank lists shown in card options. Each
 * operation opens a JapeSession, takes the user ID from the authentication, and, where it returns
 * data, writes a CDATA "json" element into the response body. getConfig, setConfig and hiddenCard
 * read or store a string through ConfigUtils, keyed by user and card id. The list methods run
 * native SQL over TSICTA and TSIEMP, narrowed by SmartCardsHelper's filter, and serialize
 * GenericObject lists with Gson. resetConfigs deletes the user's card keys from TSICFG. The three
 * config methods print exceptions without passing them on, while the others rethrow through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class OptionsCardSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 4849055472894544004L;

	/**
	 * Reads the "card" attribute from the required "params" child, loads that card's stored config
	 * string for the user, and returns it as the json element.
	 */
	public void getConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			try {
				Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
				String cardId = XMLUtils.getAttributeAsString(params, "card");

				String config = ConfigUtils.getConfigAsString(userID, cardId);
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", config);
			} catch (Exception e) {
				// The registered IllegalStateException carries the code CORE_E00321 but is caught
				// by the outer catch just below, so it is only printed and the caller sees a
				// normal return.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00321",
						new IllegalStateException(e));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// Unlike getConfig, the card id comes from an attribute on the request body itself,
			// while the settings come from the "params" object of the JSON body.
			Element configs = ctx.getRequestBody();
			String cardId = XMLUtils.getAttributeAsString(configs, "card");
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");

			try {
				// A request without "params" saves nothing and reports no error; otherwise the
				// whole params object is stored as its JSON text.
				if (params != null) {
					ConfigUtils.salvarConfig(userID, cardId, params.toString());
				}
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00322",
						new IllegalStateException(e));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores the raw "ativo" attribute string through the same salvarConfig call, user and card
	 * key that setConfig uses.
	 */
	public void hiddenCard(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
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
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00323",
						new IllegalStateException(e));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs two queries on one JdbcWrapper: active accounts that have a company, as code,
	 * description and company, and the distinct companies of active accounts ordered by code. Both
	 * are returned in one JSON object.
	 */
	public void getCompaniesAndBanks(ServiceContext ctx) throws MGEModelException {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			NativeSql queryBanks = new NativeSql(jdbc);

			queryBanks.appendSql("SELECT CTA.CODCTABCOINT, CTA.DESCRICAO , CTA.CODEMP ");
			queryBanks.appendSql("    FROM ");
			queryBanks.appendSql("        TSICTA CTA ");
			queryBanks.appendSql("    WHERE ");
			queryBanks.appendSql("        CTA.ATIVA = 'S' ");
			queryBanks.appendSql("        AND CTA.CODEMP IS NOT NULL ");
			// The filter is applied after the fixed WHERE conditions, and its returned NativeSql
			// replaces the variable, so later calls must use the reassigned query.
			queryBanks = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryBanks, "CTA");

			ResultSet resultBanks = queryBanks.executeQuery();

			List<GenericObject> banks = new ArrayList<GenericObject>();
			while (resultBanks.next()) {
				banks.add(
						new GenericObject(resultBanks.getString(1), resultBanks.getString(2), resultBanks.getString(3)));
			}

			NativeSql queryCompanies = new NativeSql(jdbc);
			queryCompanies.appendSql("SELECT DISTINCT EMP.CODEMP, EMP.NOMEFANTASIA");
			queryCompanies.appendSql("    FROM ");
			queryCompanies.appendSql("        TSICTA CTA");
			queryCompanies.appendSql("        INNER JOIN TSIEMP EMP ON EMP.CODEMP = CTA.CODEMP");
			queryCompanies.appendSql("    WHERE");
			queryCompanies.appendSql("        CTA.ATIVA = 'S'");
			// The filter is applied before ORDER BY so that anything it appends stays inside the
			// WHERE clause.
			queryCompanies = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryCompanies, "CTA");
			queryCompanies.appendSql("    ORDER BY 1");

			ResultSet resultCompanies = queryCompanies.executeQuery();

			List<GenericObject> companies = new ArrayList<GenericObject>();
			while (resultCompanies.next()) {
				companies.add(new GenericObject(resultCompanies.getString(1), resultCompanies.getString(2)));
			}

			JsonObject jsonObject = new JsonObject();
			// Each list is first turned into a JSON string and then stored as a string property.
			// The result looks like {"banks":"[{\"codigo\":\"1\",...}]"}, so the client must parse
			// each value again.
			jsonObject.addProperty("banks", new Gson().toJson(banks));
			jsonObject.addProperty("companies", new Gson().toJson(companies));
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session, even when a query failed.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Like getCompaniesAndBanks, but banks must be class 'C' accounts with a TGFSBC balance row,
	 * and both lists are limited to class 'C'.
	 */
	public void getCompaniesAndBanksForBankBalance(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The current-date function is chosen by database vendor and pasted into the SQL text:
			// SYSDATE for Oracle, GETDATE() for any other vendor.
			String functionCurrentDate = ("oracle".equals(jdbc.getDatabaseVendor()) ? "SYSDATE" : "GETDATE()");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			NativeSql queryBanks = new NativeSql(jdbc);

			queryBanks.appendSql("SELECT CTA.CODCTABCOINT, CTA.DESCRICAO , CTA.CODEMP ");
			queryBanks.appendSql("	FROM ");
			queryBanks.appendSql("		TGFSBC T1 ");
			queryBanks.appendSql("		INNER JOIN TSICTA CTA ON T1.CODCTABCOINT=CTA.CODCTABCOINT ");
			queryBanks.appendSql("		INNER JOIN TSIBCO BCO ON BCO.CODBCO = CTA.CODBCO ");
			queryBanks.appendSql("	WHERE ");
			// The correlated subquery keeps, per account, only the row at its latest reference not
			// after today. With references R1 < R2 < R3 and today between R2 and R3, only the R2
			// row is returned, one row per account.
			queryBanks.appendSql("		T1.REFERENCIA = (SELECT MAX (T2.REFERENCIA) ");
			queryBanks.appendSql("			FROM ");
			queryBanks.appendSql("				TGFSBC T2 ");
			queryBanks.appendSql("			WHERE ");
			queryBanks.appendSql("				T2.CODCTABCOINT = T1.CODCTABCOINT ");
			queryBanks.appendSql("				AND T2.REFERENCIA <= " + functionCurrentDate + ") ");
			queryBanks.appendSql("		AND CTA.ATIVA = 'S' ");
			queryBanks.appendSql("		AND CTA.CLASSE = 'C' ");
			queryBanks.appendSql("		AND CODEMP IS NOT NULL ");
			queryBanks = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryBanks, "CTA");

			ResultSet resultBanks = queryBanks.executeQuery();
			List<GenericObject> banks = new ArrayList<GenericObject>();
			while (resultBanks.next()) {
				banks.add(
						new GenericObject(resultBanks.getString(1), resultBanks.getString(2), resultBanks.getString(3)));
			}

			NativeSql queryCompanies = new NativeSql(jdbc);
			queryCompanies.appendSql("SELECT DISTINCT EMP.CODEMP, EMP.NOMEFANTASIA");
			queryCompanies.appendSql("    FROM ");
			queryCompanies.appendSql("        TSICTA CTA");
			queryCompanies.appendSql("        INNER JOIN TSIEMP EMP ON EMP.CODEMP = CTA.CODEMP");
			queryCompanies.appendSql("    WHERE");
			queryCompanies.appendSql("        CTA.ATIVA = 'S'");
			queryCompanies.appendSql("        AND CTA.CLASSE = 'C'");
			queryCompanies = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryCompanies, "CTA");
			queryCompanies.appendSql("    ORDER BY 1");

			ResultSet resultCompanies = queryCompanies.executeQuery();
			List<GenericObject> companies = new ArrayList<GenericObject>();
			while (resultCompanies.next()) {
				companies.add(new GenericObject(resultCompanies.getString(1), resultCompanies.getString(2)));
			}

			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("banks", new Gson().toJson(banks));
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
	 * Returns only the companies list, built with the same class 'C' query as
	 * getCompaniesAndBanksForBankBalance.
	 */
	public void getCompanies(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			NativeSql queryCompanies = new NativeSql(jdbc);
			queryCompanies.appendSql("SELECT DISTINCT EMP.CODEMP, EMP.NOMEFANTASIA ");
			queryCompanies.appendSql("    FROM ");
			queryCompanies.appendSql("        TSICTA CTA ");
			queryCompanies.appendSql("        INNER JOIN TSIEMP EMP ON EMP.CODEMP = CTA.CODEMP ");
			queryCompanies.appendSql("    WHERE ");
			queryCompanies.appendSql("        CTA.ATIVA = 'S' ");
			queryCompanies.appendSql("        AND CTA.CLASSE = 'C' ");
			queryCompanies = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, queryCompanies, "CTA");
			queryCompanies.appendSql("    ORDER BY 1 ");

			ResultSet resultCompanies = queryCompanies.executeQuery();
			List<GenericObject> companies = new ArrayList<GenericObject>();
			while (resultCompanies.next()) {
				companies.add(new GenericObject(resultCompanies.getString(1), resultCompanies.getString(2)));
			}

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
	 * Deletes the user's TSICFG rows whose CHAVE starts with the cards prefix, except keys under
	 * the newWidget prefix. For example, br.com.meldaria.evo.cards.x is deleted and
	 * br.com.meldaria.evo.cards.newWidget1 is kept.
	 */
	public void resetConfigs(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			NativeSql query = new NativeSql(jdbc);
			query.appendSql("DELETE ");
			query.appendSql("	FROM TSICFG	");
			query.appendSql("	WHERE CHAVE LIKE 'br.com.meldaria.evo.cards.%' ");
			query.appendSql("		AND CHAVE NOT LIKE 'br.com.meldaria.evo.cards.newWidget%' ");
			query.appendSql("	AND CODUSU = :CODUSU");

			// The user ID is bound to :CODUSU, so only the caller's own rows are matched.
			query.setNamedParameter("CODUSU", codUsu);
			query.executeUpdate();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pairs a card id with an active flag; the constructor sets the flag through its setter.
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
	 * Row holder serialized by Gson, whose field names become the JSON keys codigo, descricao and
	 * append.
	 */
	class GenericObject {
		private String codigo;
		private String descricao;
		/**
		 * Holds the bank row's CTA.CODEMP. The two-argument constructor leaves it null, and Gson
		 * drops null fields by default, so company entries have no append key.
		 */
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
