/*
 * Builds the figures for a dashboard card: the number of distinct orders and the total value still
 * pending delivery, taken from TGFITE items joined to their TGFCAB headers. The current user's
 * saved card configuration, read as JSON through ConfigUtils and parsed by Gson into
 * SmartCardsHelper.Config, can add a company filter and a start-date filter. User note rules and a
 * SmartCardsHelper filter are then appended to the SQL. The counts, the CODEMP and any start date
 * are written as a JSON object in a CDATA json element of the response. The JapeSession is opened
 * before the JDBC wrapper, and both are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.ejb.SessionBean;

public class PedidosPendenteFaturamentoCardSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = -7195117319800597939L;

	public void getData(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			JsonObject jsonObject = new JsonObject();
			Date currentDate = new Date();
			hnd = JapeSession.open();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.pedidosPendenteFaturamento");

			SmartCardsHelper.Config configuracoes = null;
			// When the config is null or empty, configuracoes stays null: no company or date
			// filter is added and CODEMP is returned as 0.
			if (config != null && !"".equals(config)) {
				configuracoes = new Gson().fromJson(config, SmartCardsHelper.Config.class);
			}

			NativeSql queryPedidosPendente = new NativeSql(jdbc);

			queryPedidosPendente.appendSql("SELECT ");
			queryPedidosPendente.appendSql("    COUNT(DISTINCT(ITE.NUNOTA)) AS QTDE_PEDIDOS, ");
			// Each item's pending value is (QTDNEG − QTDENTREGUE) × VLRUNIT − VLRDESC; for example
			// 10 negotiated, 4 delivered, unit price 5 and discount 2 gives 6 × 5 − 2 = 28.
			queryPedidosPendente.appendSql(
			        "    NULLVALUE(SUM(((ITE.QTDNEG-ITE.QTDENTREGUE) * ITE.VLRUNIT ) - ITE.VLRDESC ), 0) AS VLR_TOTAL ");
			queryPedidosPendente.appendSql("FROM ");
			queryPedidosPendente.appendSql("    TGFITE ITE ");
			queryPedidosPendente.appendSql("    INNER JOIN TGFCAB CAB ON CAB.NUNOTA=ITE.NUNOTA ");
			queryPedidosPendente.appendSql("WHERE ");
			queryPedidosPendente.appendSql("    CAB.STATUSNOTA='L' ");
			queryPedidosPendente.appendSql("    AND CAB.TIPMOV='P' ");
			queryPedidosPendente.appendSql("    AND (ITE.QTDNEG-ITE.QTDENTREGUE) > 0 ");
			queryPedidosPendente.appendSql("    AND ITE.PENDENTE = 'S' ");
			// The upper bound is today's date as a dd/MM/yy literal, the same format used for the
			// lower bound below.
			queryPedidosPendente.appendSql("    AND CAB.DTNEG <= '" + dateFormat.format(currentDate) + "'");

			// FILTROS
			if (configuracoes != null) {
				// A null or "0" company means all companies. Otherwise the comma list goes into an
				// IN clause, so "1, 3" becomes CODEMP IN (1, 3).
				if (configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
					queryPedidosPendente.appendSql("    AND CAB.CODEMP IN (" + buildListaEmpresas(configuracoes.getEmpresa()) + ")");
				}

				// An explicit start date takes precedence over a period. The date is parsed and
				// reformatted so that it always reaches the SQL as dd/MM/yy.
				if (!StringUtils.isEmpty(configuracoes.getData())) {
					String dataNegociacaoInicio = dateFormat.format(dateFormat.parse(configuracoes.getData()));
					queryPedidosPendente.appendSql("    AND CAB.DTNEG >= '" + dataNegociacaoInicio + "'");
					jsonObject.addProperty("dataNegociacaoInicio", dataNegociacaoInicio);
				} else if (!StringUtils.isEmpty(configuracoes.getPeriodo())) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(currentDate);
					// The period counts days back from today, so "30" sets the lower bound 30 days
					// ago. A non-numeric period throws NumberFormatException, which throwMe
					// rethrows.
					calendar.add(Calendar.DATE, -Integer.parseInt(configuracoes.getPeriodo()));
					String dataNegociacaoInicio = dateFormat.format(calendar.getTime());
					queryPedidosPendente.appendSql("    AND CAB.DTNEG >= '" + dataNegociacaoInicio + "'");
					jsonObject.addProperty("dataNegociacaoInicio", dataNegociacaoInicio);
				}

			}

			String filtroRegrasNotasPedidos = UsuarioUtil.buildRegraNotasPedidos(codUsu, "CAB");
			// A null result means no note or order rule applies to this user, so nothing is
			// appended.
			if (filtroRegrasNotasPedidos != null) {
				queryPedidosPendente.appendSql(" AND ").appendSql(filtroRegrasNotasPedidos);
			}

			// The variable is reassigned because the helper returns the query that should be
			// executed.
			queryPedidosPendente = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryPedidosPendente, "CAB");

			// FIM DO FILTRO

			ResultSet result = queryPedidosPendente.executeQuery();

			// The aggregate query yields a single row; the else branch still fills both figures
			// with 0 so the JSON always has them.
			if (result.next()) {
				jsonObject.addProperty("quantidadePedidos", result.getInt(1));
				jsonObject.addProperty("totalPendente", result.getDouble(2));
			} else {
				jsonObject.addProperty("quantidadePedidos", 0);
				jsonObject.addProperty("totalPendente", 0);
			}

			// Add codemp no retorno
			if (configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
				// CODEMP echoes the configured string as written, for example "1,3", while the
				// unfiltered case sends the number 0.
				jsonObject.addProperty("CODEMP", configuracoes.getEmpresa());
			} else {
				jsonObject.addProperty("CODEMP", 0);
			}

			if (configuracoes != null && configuracoes.getData() != null && !"".equals(configuracoes.getData())) {
				// This sets the same value the explicit-date branch already added; Gson's
				// addProperty replaces an existing member with the same name.
				jsonObject.addProperty("dataNegociacaoInicio", dateFormat.format(dateFormat.parse(configuracoes.getData())));
			}

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Splits the list on commas, trims each entry and normalises it through BigDecimal, so " 1,
	 * 03,7" becomes "1, 3, 7". An empty or non-numeric entry, as in "1,,2", throws
	 * NumberFormatException and aborts getData.
	 */
	private static String buildListaEmpresas(String empresas) {
		StringBuilder lista = new StringBuilder();
		for (String codEmp : empresas.split(",")) {
			if (lista.length() > 0) {
				lista.append(", ");
			}
			lista.append(new BigDecimal(codEmp.trim()).toPlainString());
		}
		return lista.toString();
	}
}
