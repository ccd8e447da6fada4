/*
 * Computes two dashboard totals of financial entries, the amounts due today plus the rest of the
 * month and the overdue amount, and returns each as a JSON object inside the service response.
 * Both public methods follow the same sequence: read the caller's user ID, load a per-user JSON
 * configuration, build a NativeSql from the shared base text in PagamentosCardSPBean.sql, append
 * date and filter conditions, apply the certification filter, then read the first column of the
 * first row. Each method opens a JapeSession and a JdbcWrapper and closes both in finally, even on
 * failure.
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

public class PagamentosCardSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 2260445154904536097L;

    /**
     * Sent unchanged as the "recdesp" JSON property in both responses, so the client receives the
     * string "-1".
     */
    private static final String RECDESP = "-1";

	/**
	 * Sent unchanged as the "provisao" JSON property in both responses.
	 */
	private static final String PROVISAO = "N";

    /**
     * Turns a comma-separated number list into named placeholders and binds each item as a
     * BigDecimal on the same NativeSql. For example, "1, 3" with prefix CODEMP binds CODEMP0=1 and
     * CODEMP1=3 and returns ":CODEMP0, :CODEMP1". An empty or non-numeric item makes the
     * BigDecimal constructor throw, and the caller's catch turns that into an MGEModelException.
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
     * Runs the base query twice, once for entries due exactly today and once for entries due from
     * today through the last day of the month. It puts both sums, their date bounds and the
     * constants into one JSON object.
     */
    public void getPagamentosDoDia(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        SessionHandle hnd = null;

        try {
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            final Timestamp currentDate = new Timestamp(TimeUtils.getToday());
            JsonObject jsonObject = new JsonObject();
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            // The configuration is stored per user. A null or empty string leaves configuracoes
            // null, and then no company filter is added to either query.
            String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.pagamentosDoDia");
            Config configuracoes = null;
            if (config != null && !"".equals(config)) {
                configuracoes = (Config) new Gson().fromJson(config, Config.class);
            }

            NativeSql queryTotalPagamentosNoDia = new NativeSql(jdbc);

            queryTotalPagamentosNoDia.loadSql(getClass(), "PagamentosCardSPBean.sql");
            queryTotalPagamentosNoDia.appendSql(" AND FIN.DTVENC = :DT_VENC");
            queryTotalPagamentosNoDia.setNamedParameter("DT_VENC", currentDate);

            // A null company or the literal "0" skips the filter, so entries from every company
            // are summed.
            if (configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
                queryTotalPagamentosNoDia.appendSql("    AND EMP.CODEMP IN (" + parametrosIn(queryTotalPagamentosNoDia, "CODEMP", configuracoes.getEmpresa()) + ")");
            }

            // The returned NativeSql replaces the local reference and is the one that gets
            // executed. Any condition appended to the old reference after this call would not be
            // guaranteed to apply.
            queryTotalPagamentosNoDia = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryTotalPagamentosNoDia,
                    "FIN");

            ResultSet resultadoPagamento = queryTotalPagamentosNoDia.executeQuery();

            double pagamentosNoDia = 0.0;

            // Only the first column of the first row is read. If there is no row, the total stays
            // 0.0.
            if (resultadoPagamento.next()) {
                pagamentosNoDia = resultadoPagamento.getDouble(1);
            }

            NativeSql queryTotalPagamentosMes = new NativeSql(jdbc);

            queryTotalPagamentosMes.loadSql(getClass(), "PagamentosCardSPBean.sql");
            queryTotalPagamentosMes.appendSql(" AND FIN.DTVENC BETWEEN :DT_INI AND :DT_FIM");
            queryTotalPagamentosMes.setNamedParameter("DT_INI", currentDate);
            // The month range starts at today, not at the first of the month. For example, on the
            // 10th of a 30-day month the bounds are the 10th and the 30th, so the "month" total
            // also includes today's entries.
            queryTotalPagamentosMes.setNamedParameter("DT_FIM", new Timestamp(SmartCardsHelper.getLastDayOfMonth().getTime()));

            if (configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
                queryTotalPagamentosMes.appendSql("    AND EMP.CODEMP IN (" + parametrosIn(queryTotalPagamentosMes, "CODEMP", configuracoes.getEmpresa()) + ")");
                // The "codemp" property is added only here, under the same condition as the day
                // query's filter, so it appears at most once in the JSON.
                jsonObject.addProperty("codemp", configuracoes.getEmpresa());
            }

            queryTotalPagamentosMes = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryTotalPagamentosMes,
                    "FIN");

            ResultSet resultadoPagamentoMes = queryTotalPagamentosMes.executeQuery();

            double pagamentosNoMes = 0.0;

            if (resultadoPagamentoMes.next()) {
                pagamentosNoMes = resultadoPagamentoMes.getDouble(1);
            }

            jsonObject.addProperty("pagamentosNoDia", pagamentosNoDia);
            jsonObject.addProperty("pagamentosNoMes", pagamentosNoMes);
            // dtVencIni and dtVencFim are both today in dd/MM/yy form. ultDtMes carries the
            // month-end bound used by the second query.
            jsonObject.addProperty("dtVencIni", dateFormat.format(currentDate));
            jsonObject.addProperty("dtVencFim", dateFormat.format(currentDate));
            jsonObject.addProperty("ultDtMes", dateFormat.format(SmartCardsHelper.getLastDayOfMonth()));
            jsonObject.addProperty("recdesp", RECDESP);
            jsonObject.addProperty("provisao", PROVISAO);

            // The JSON is written as CDATA content of a "json" element in the response body. This
            // is the only output channel, because the method returns void.
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);
        } catch (Exception e) {
            // Any checked or runtime failure, including parse and number errors from the
            // configuration, is rethrown as an MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Sums entries whose due date is before today. The user's configuration can optionally narrow
     * the result by company, by bank account and by a lower date bound.
     */
    public void getPagamentosEmAtraso(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        SessionHandle hnd = null;

        try {
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
            final Timestamp currentDate = new Timestamp(TimeUtils.getToday());
            JsonObject jsonObject = new JsonObject();
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.pagamentosEmAtraso");
            Config configuracoes = null;
            if (config != null && !"".equals(config)) {
                configuracoes = (Config) new Gson().fromJson(config, Config.class);
            }

            NativeSql queryTotalPagamentos = new NativeSql(jdbc);

            queryTotalPagamentos.loadSql(getClass(), "PagamentosCardSPBean.sql");
            // The strict "<" means entries due today are not counted as overdue. They belong to
            // getPagamentosDoDia instead.
            queryTotalPagamentos.appendSql("    AND FIN.DTVENC < :DT_FIM");
            queryTotalPagamentos.setNamedParameter("DT_FIM", currentDate);

            if (configuracoes != null) {
                if (!StringUtils.isEmpty(configuracoes.getEmpresa()) && !"0".equals(configuracoes.getEmpresa())) {
                    queryTotalPagamentos.appendSql("    AND EMP.CODEMP IN (" + parametrosIn(queryTotalPagamentos, "CODEMP", configuracoes.getEmpresa()) + ")");
                    jsonObject.addProperty("codemp", configuracoes.getEmpresa());
                }

                if (!StringUtils.isEmpty(configuracoes.getBanco()) && !"0".equals(configuracoes.getBanco())) {
					// When the account list contains "-1", the IN test is wrapped in an OR with
					// CODCTABCOINT IS NULL, so entries with no account are included too. For
					// example, "5,-1" produces "( FIN.CODCTABCOINT IN (:CODCTABCOINT0,
					// :CODCTABCOINT1) OR FIN.CODCTABCOINT IS NULL )". In this branch
					// "codctabcoint" is not added to the JSON.
					if (configuracoes.getBanco().contains("-1")) {
						queryTotalPagamentos.appendSql(" AND ( FIN.CODCTABCOINT IN (" + parametrosIn(queryTotalPagamentos, "CODCTABCOINT", configuracoes.getBanco()) + ")");
						queryTotalPagamentos.appendSql(" OR FIN.CODCTABCOINT IS NULL )");
						
					}else {
						queryTotalPagamentos.appendSql(" AND FIN.CODCTABCOINT IN (" + parametrosIn(queryTotalPagamentos, "CODCTABCOINT", configuracoes.getBanco()) + ")");
						jsonObject.addProperty("codctabcoint", configuracoes.getBanco());
					}
                }

                // A fixed start date takes precedence over a relative period. The date text must
                // parse as dd/MM/yy, or the ParseException aborts the whole call.
                if (!StringUtils.isEmpty(configuracoes.getData())) {
                    queryTotalPagamentos.appendSql("    AND FIN.DTVENC >= :DT_INI");
                    queryTotalPagamentos.setNamedParameter(":DT_INI", new Timestamp(dateFormat.parse(configuracoes.getData()).getTime()));
                    String dtVencIni = dateFormat.format(dateFormat.parse(configuracoes.getData()));
                    jsonObject.addProperty("dtVencIni", dtVencIni);
                }else if (!StringUtils.isEmpty(configuracoes.getPeriodo())) {
					// The period is a number of days counted back from today. For example, periodo
					// "30" sets the lower bound 30 days before today, giving the range [today-30,
					// today).
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(currentDate);
					calendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(configuracoes.getPeriodo()));
					String dtVencIni = dateFormat.format(calendar.getTime());
					queryTotalPagamentos.appendSql("    AND FIN.DTVENC >= :DT_INI");
					queryTotalPagamentos.setNamedParameter("DT_INI", new Timestamp(calendar.getTimeInMillis()));
					jsonObject.addProperty("dtVencIni", dtVencIni);
				}
            }

            // The certification filter is applied after every optional condition has been
            // appended, so it constrains the final query.
            queryTotalPagamentos = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryTotalPagamentos, "FIN");

            ResultSet resultadoPagamento = queryTotalPagamentos.executeQuery();

            double pagamentosEmAtraso = 0.0;

            if (resultadoPagamento.next()) {
                pagamentosEmAtraso = resultadoPagamento.getDouble(1);
            }

            jsonObject.addProperty("pagamentosEmAtraso", pagamentosEmAtraso);

            // The upper bound reported to the client is today, matching the DT_FIM parameter.
            jsonObject.addProperty("dtVencFim", dateFormat.format(currentDate));
            jsonObject.addProperty("recdesp", RECDESP);
            jsonObject.addProperty("provisao", PROVISAO);

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
