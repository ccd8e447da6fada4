/*
 * Counts the pending orders up to today and sums their value, then returns the count, the total
 * and the applied filter values as JSON in the service response. A single inline SQL statement
 * joins orders to their operation type. The caller's per-user configuration decides whether to
 * exclude budget and bonus operation types, which companies to include and where the
 * negotiation-date window starts. User note rules and the certification filter are applied last.
 * The session and the JDBC wrapper are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper.Config;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.ejb.SessionBean;

public class PedidosPendenteFaturamentoCardSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = -7195117319800597939L;

    /**
     * Same placeholder builder as in PagamentosCardSPBean: each comma-separated item becomes
     * prefix+index, bound as a BigDecimal. The returned names must be appended to the same
     * NativeSql that received the bindings.
     */
    private static String parametrosIn(NativeSql sql, String prefixo, String valores) throws Exception {
        StringBuilder nomes = new StringBuilder();
        String[] itens = valores.split(",");
        for (int i = 0; i < itens.length; i++) {
            String nome = prefixo + i;
            if (i > 0) {
                nomes.append(", ");
            }
            nomes.append(':').append(nome);
            sql.setNamedParameter(nome, new BigDecimal(itens[i].trim()));
        }
        return nomes.toString();
    }

    /**
     * Builds the query, executes it once and writes quantidadePedidos, totalPendente, CODEMP and
     * the optional window and flag properties to the JSON.
     */
    public void getData(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        SessionHandle hnd = null;

        try {
            JsonObject jsonObject = new JsonObject();
            final Timestamp currentDate = new Timestamp(TimeUtils.getToday());
            hnd = JapeSession.open();
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.pedidosPendenteFaturamento");
            Config configuracoes = null;
            if (config != null && !"".equals(config)) {
                configuracoes = (Config) new Gson().fromJson(config, Config.class);
            }

            NativeSql queryPedidosPendente = new NativeSql(jdbc);

            // The base conditions require PENDENTE 'S', STATUSNOTA 'L', TIPMOV 'P', a positive
            // VLRNOTA and a DTNEG up to and including today.
            queryPedidosPendente.appendSql("SELECT ");
            queryPedidosPendente.appendSql("    COUNT(CAB.NUNOTA) AS QTDE_PEDIDOS, ");
            queryPedidosPendente.appendSql("    NULLVALUE(SUM(CAB.VLRNOTA), 0) AS VLR_TOTAL ");
            queryPedidosPendente.appendSql("FROM ");
            queryPedidosPendente.appendSql("    TGFCAB CAB ");
            // The join matches TGFTOP on both CODTIPOPER and DHALTER = CAB.DHTIPOPER, so each
            // order joins exactly one operation-type row with that change timestamp.
            queryPedidosPendente.appendSql("    JOIN TGFTOP T ON (CAB.CODTIPOPER = T.CODTIPOPER AND CAB.DHTIPOPER = T.DHALTER) ");
            queryPedidosPendente.appendSql("WHERE ");
            queryPedidosPendente.appendSql("    CAB.PENDENTE = 'S' ");
            queryPedidosPendente.appendSql("    AND CAB.STATUSNOTA='L' ");
            queryPedidosPendente.appendSql("    AND CAB.TIPMOV='P' ");
            queryPedidosPendente.appendSql("    AND CAB.VLRNOTA > 0 ");
            queryPedidosPendente.appendSql("    AND CAB.DTNEG <= :DT_FIM");
            queryPedidosPendente.setNamedParameter("DT_FIM", currentDate);
            
            // With a configuration, each flag that is false adds an exclusion, and a true flag
            // keeps those types. Without a configuration, both kinds are always excluded.
            if (configuracoes != null) {
                if (!configuracoes.getOrcamento()) {
                    queryPedidosPendente.appendSql("    AND nullvalue(T.ORCAMENTO,'N') = 'N'");
                }

                if (!configuracoes.getBonificacao()) {
                    queryPedidosPendente.appendSql("    AND nullvalue(T.BONIFICACAO,'N') = 'N'");
                }

                if (configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
                    queryPedidosPendente.appendSql("    AND CAB.CODEMP IN (" + parametrosIn(queryPedidosPendente, "CODEMP", configuracoes.getEmpresa()) + ")");
                }

                // A fixed date takes precedence over periodo. For example, periodo "7" sets DT_INI
                // seven days before today, so orders negotiated from then up to today are counted.
                if (!StringUtils.isEmpty(configuracoes.getData())) {
                    queryPedidosPendente.appendSql("    AND CAB.DTNEG >= :DT_INI");
                    queryPedidosPendente.setNamedParameter(":DT_INI", new Timestamp(dateFormat.parse(configuracoes.getData()).getTime()));
                    String dataNegociacaoInicio = dateFormat.format(dateFormat.parse(configuracoes.getData()));
                    jsonObject.addProperty("dataNegociacaoInicio", dataNegociacaoInicio);
                } else if (!StringUtils.isEmpty(configuracoes.getPeriodo())) {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(currentDate);
                    calendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(configuracoes.getPeriodo()));
                    String dataNegociacaoInicio = dateFormat.format(calendar.getTime());
                    queryPedidosPendente.appendSql("    AND CAB.DTNEG >= :DT_INI");
                    queryPedidosPendente.setNamedParameter("DT_INI", new Timestamp(calendar.getTimeInMillis()));
                    jsonObject.addProperty("dataNegociacaoInicio", dataNegociacaoInicio);
                }
            } else {
                queryPedidosPendente.appendSql("    AND nullvalue(T.ORCAMENTO,'N') = 'N'");
                queryPedidosPendente.appendSql("    AND nullvalue(T.BONIFICACAO,'N') = 'N'");
            }

			// A null result means the user has no note or order rules and the query is left
			// unchanged. Otherwise the returned fragment, written against alias CAB, is ANDed onto
			// the query.
			String filtroRegrasNotasPedidos = UsuarioUtil.buildRegraNotasPedidos(codUsu, "CAB");
	        
	        if(filtroRegrasNotasPedidos != null) {
	        	queryPedidosPendente.appendSql(" AND ").appendSql(filtroRegrasNotasPedidos);
	        }

            // The reassignment is required because the helper returns the NativeSql that will
            // actually be executed.
            queryPedidosPendente = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryPedidosPendente, "CAB");

            ResultSet result = queryPedidosPendente.executeQuery();

            // COUNT and SUM in a query without GROUP BY produce a single row, so the else branch
            // only covers a missing result. NULLVALUE makes the sum 0 when no order matches.
            if (result.next()) {
                jsonObject.addProperty("quantidadePedidos", result.getInt(1));
                jsonObject.addProperty("totalPendente", result.getDouble(2));
            } else {
                jsonObject.addProperty("quantidadePedidos", 0);
                jsonObject.addProperty("totalPendente", 0);
            }
            
            // CODEMP holds the configured company list as a string, or the number 0 when no
            // company filter was applied.
            if (configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
                jsonObject.addProperty("CODEMP", configuracoes.getEmpresa());
            } else {
                jsonObject.addProperty("CODEMP", 0);
            }
            
            // This re-adds the same formatted start date already set in the data branch. When only
            // periodo is configured, the period-based value from above is left in place.
            if (configuracoes != null && configuracoes.getData() != null && !"".equals(configuracoes.getData())) {
                jsonObject.addProperty("dataNegociacaoInicio", dateFormat.format(dateFormat.parse(configuracoes.getData())));
            }
            
            // "orcamento" is reported only when a configuration exists. Without one, budget types
            // were excluded, but no flag is sent.
            if(configuracoes != null){
                jsonObject.addProperty("orcamento", configuracoes.getOrcamento() ? "S" : "N");
            }

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
