/*
 * Session bean that reads a JSON request from the ServiceContext and keeps the CODTAB column of
 * TGFTPP rows, keyed by CODTIPPARC, in step with it. Each method gets a JdbcWrapper from the DWF
 * entity facade and opens its session before building any NativeSql. The two writing methods set
 * or clear CODTAB and send no response body. The read-only method answers with JSON naming the
 * profile's current CODTAB and its TGFNTA name.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PerfisSPBean implements SessionBean {

	private SessionContext context;

	/**
	 * Vincula ou atualiza o vínculo entre um perfil de parceiros e uma tabela de faixa de valores.
	 */
	public void vinculaPerfilTabelaPreco(ServiceContext ctx) throws Exception {

		NativeSql nativeSql = null;
		JdbcWrapper jdbcWrapper = null;

		try {

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codTab = JsonUtils.getBigDecimal(requestBody, "CODTAB");
			BigDecimal codTipParc = JsonUtils.getBigDecimal(requestBody, "CODTIPPARC");
			// IS_INSERT false means an existing link is being changed, so the row named by
			// CODTIPPARC_SELECIONADO is cleared before the new link is written.
			boolean isInsert = JsonUtils.getBoolean(requestBody, "IS_INSERT");
			BigDecimal codParcSelecionado = JsonUtils.getBigDecimal(requestBody, "CODTIPPARC_SELECIONADO");

			// Remove a tabela anteriormente vinculada.
			if (!isInsert) {

				// Clearing runs before setting. With CODTIPPARC_SELECIONADO 5, CODTIPPARC 7 and
				// CODTAB 3, row 5 ends with CODTAB NULL and row 7 with 3. When both codes are 5
				// the row still ends with 3, which the reverse order would undo.
				NativeSql nativeSqlUpdate = new NativeSql(jdbcWrapper);
				nativeSqlUpdate.appendSql("UPDATE TGFTPP SET CODTAB = NULL WHERE CODTIPPARC = :CODTIPPARC");
				nativeSqlUpdate.setNamedParameter("CODTAB", codTab);
				nativeSqlUpdate.setNamedParameter("CODTIPPARC", codParcSelecionado);
				nativeSqlUpdate.executeUpdate();

			}

			nativeSql = new NativeSql(jdbcWrapper);
			// With IS_INSERT true this is the only statement, so any CODTAB the target row already
			// had is overwritten.
			nativeSql.appendSql("UPDATE TGFTPP SET CODTAB = :CODTAB WHERE CODTIPPARC = :CODTIPPARC");
			nativeSql.setNamedParameter("CODTAB", codTab);
			nativeSql.setNamedParameter("CODTIPPARC", codTipParc);
			nativeSql.executeUpdate();

		} finally {

			NativeSql.releaseResources(nativeSql);

		}

	}

	/**
	 * Remove o perfil de tabela de valores vinculado ao perfil selecionado.
	 */
	public void removePerfilTabelaVinculada(ServiceContext ctx) throws Exception {

		NativeSql nativeSql = null;
		JdbcWrapper jdbcWrapper = null;

		try {

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			// Only CODTIPPARC is read; any CODTAB in the body is ignored and the row's link is
			// cleared whatever its value.
			BigDecimal codTipParc = JsonUtils.getBigDecimal(requestBody, "CODTIPPARC");

			nativeSql = new NativeSql(jdbcWrapper);
			nativeSql.appendSql("UPDATE TGFTPP SET CODTAB = NULL WHERE CODTIPPARC = :CODTIPPARC");
			nativeSql.setNamedParameter("CODTIPPARC", codTipParc);
			nativeSql.executeUpdate();

		} finally {

			NativeSql.releaseResources(nativeSql);

		}

	}

	/**
	 * Verifica se o perfil selecionado possui perfil de tabela de valores vinculada.
	 */
	public void existePerfilTabelaVinculada(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codTab = JsonUtils.getBigDecimal(requestBody, "CODTAB");
			BigDecimal codTipParc = JsonUtils.getBigDecimal(requestBody, "CODTIPPARC");

			// Counts rows where the profile is linked to exactly the requested CODTAB. For profile
			// 7 linked to table 3, a request with CODTAB 3 gives 1, and EXISTE_JA_VINCULADA is
			// true. CODTAB 4 gives 0, and it is false. CODTAB_VINCULADO is 3 in both cases.
			BigDecimal qtdPerfis = NativeSql.getBigDecimal("COUNT(*)", "TGFTPP", "CODTIPPARC = ? AND CODTAB = ?", new Object[] { codTipParc, codTab });
			// Reads the profile's current link regardless of the requested CODTAB; a null here
			// skips the name lookup and leaves NOME_TABELA_VINCULADA null.
			BigDecimal codTabVinculado = NativeSql.getBigDecimal("CODTAB", "TGFTPP", "CODTIPPARC = ?", codTipParc);

			String nomeTabelaVinculada = null;
			if (codTabVinculado != null) {
				nomeTabelaVinculada = NativeSql.getString("NOMETAB", "TGFNTA", "CODTAB = ?", codTabVinculado);
			}

			JsonObject jsonResponse = new JsonObject();
			jsonResponse.addProperty("CODTAB_VINCULADO", codTabVinculado);
			// compareTo returns -1, 0 or 1, so this is true exactly when at least one matching row
			// exists.
			jsonResponse.addProperty("EXISTE_JA_VINCULADA", qtdPerfis.compareTo(BigDecimal.ZERO) == 1);
			jsonResponse.addProperty("NOME_TABELA_VINCULADA", nomeTabelaVinculada);

			ctx.setJsonResponse(jsonResponse);

		} finally {

			// Closes the session opened at the start of the try, also when a lookup throws.
			JdbcWrapper.closeSession(jdbcWrapper);

		}

	}

	/**
	 * Container lifecycle callbacks with no work to do; setSessionContext below only stores the
	 * context.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

    }

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
    }

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
