/*
 * Two service endpoints over the Jape data layer. Each opens a JapeSession and a JDBC session,
 * runs native SQL and releases resources in finally. sincronizarAtividades runs the Atividade list
 * query and returns the rows grouped by grau as JSON. updateDhIndex takes a comma-separated IDS
 * value from the request and sets DHINDEX to the current time on the matching AD_TCPARV rows.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.model.Atividade;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

public class PortalHomologacaoSincronizadorSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void sincronizarAtividades(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		NativeSql nsq = null;
		ResultSet resultSet = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			setupContext(ctx);

			nsq = new NativeSql(jdbcWrapper, Atividade.class, "Atividade_queryLista.sql");

			resultSet = nsq.executeQuery();

			// Keys are grau values, and each list keeps rows in result-set order: rows with grau
			// 1, 2, 1 give {1=[first, third], 2=[second]}.
			Map<Integer, List<Atividade>> mapAtividadesByGrau = new HashMap<Integer, List<Atividade>>();
			List<Atividade> atividades = null;
			Atividade atividade = null;
			while (resultSet.next()) {
				// A row whose Atividade constructor throws is skipped and the loop goes on, so the
				// reply can hold fewer rows than the query returned.
				try {
					atividade = new Atividade(resultSet);
					if (mapAtividadesByGrau.containsKey(atividade.getGrau())) {
						atividades = mapAtividadesByGrau.get(atividade.getGrau());
					} else {
						atividades = new ArrayList<Atividade>();
					}

					atividades.add(atividade);

					// put also runs for existing keys, storing the same list again; it only
					// changes the map when the key is new.
					mapAtividadesByGrau.put(atividade.getGrau(), atividades);
				} catch (Exception e) {

				}
			}

			ctx.setJsonResponse(br.com.meldaria.modelcore.conn.Response.buildReponse(mapAtividadesByGrau));

		} catch (Exception e) {

		} finally {
			// Releases statement resources, result set, JDBC session and Jape session in that
			// order. A failed result-set close is printed and does not stop the later releases.
			NativeSql.releaseResources(nsq);
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			JdbcWrapper.closeSession(jdbcWrapper);

			JapeSession.close(hnd);
		}

	}
	
	/**
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void updateDhIndex(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		NativeSql nsql = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			setupContext(ctx);

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String ids = JsonUtils.getString(requestBody, "IDS");

			// IDS entra direto no SQL: aceita apenas numeros separados por virgula
			if (ids != null && !ids.matches("[0-9,\\s]*")) {
				throw new IllegalArgumentException("IDS invalidos");
			}

			nsql = new NativeSql(jdbcWrapper);

			// With IDS "12, 34" this builds UPDATE AD_TCPARV SET DHINDEX = CURRENT_TIMESTAMP WHERE
			// NUMATV IN (12, 34).
			nsql.appendSql("UPDATE AD_TCPARV SET DHINDEX = CURRENT_TIMESTAMP WHERE NUMATV IN (").appendSql(ids).appendSql(")");

			nsql.executeUpdate();

			// The date format has no effect on a plain string. toJson wraps the message in JSON
			// quotes, and the result is added to the body element instead of being set through
			// setJsonResponse.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
			String json = gson.toJson("Atualização feita com sucesso!");
			ctx.getBodyElement().addContent(json);
			
		} catch (Exception e) {

		} finally {
			NativeSql.releaseResources(nsql);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}
}
