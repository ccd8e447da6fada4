/*
 * Builds the data for two cards that show totals by due date: amounts due today and through the
 * end of the month, and amounts already overdue. Each public method reads the current user's card
 * configuration as JSON. It loads the same base SQL resource, appends a due-date condition and an
 * optional company filter, and passes the query through
 * SmartCardsHelper.filtroCentralCertificacao. It then reads the first column of the first row as
 * the total. Totals and formatted dates go into a JsonObject that is written as a CDATA element
 * named json in the response body. Each call opens its own JapeSession and JDBC wrapper and closes
 * both in finally.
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

public class RecebimentosCardSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = -6213349461833745931L;
	
	/**
	 * Sent unchanged in every response, alongside the dates, as fixed parameters for opening
	 * screens from the card.
	 */
	private static final String RECDESP = "1";
	private static final String PROVISAO = "N";
	
	/*
	 * ATENÇÃO!!!
	 * ESTA CLASSE TEM A RESPONSABILIDADE APENAS DE CONSULTAR E ENCAMINHAR O RESULTADO PARA A CARD
	 * A PARTE DE MONTAR A HTML FICA A CARGO DA CARD
	 */
	
	/**
	 * Recebimentos do Dia
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getRecebimentosDoDia(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		try {
			// The user ID keys both the stored card configuration and the filter applied later by
			// filtroCentralCertificacao.
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yy");
			Timestamp currentDate = new Timestamp(TimeUtils.getToday());
			// Starts at the current moment and is moved one day ahead. It is used only to format
			// dtVencFim, so with dd/MM/yy the last day of a month rolls over to the first of the
			// next.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 1);
			// Define o json de retorno que será convertido para string
			JsonObject jsonObject = new JsonObject();
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			// Recupera as configurações realizadas na Card
			String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.recebimentosDoDia");
			SmartCardsHelper.Config configuracoes = null;
			// Config stays null when nothing, or an empty string, is stored, and then every
			// optional filter below is skipped.
			if (config != null && !"".equals(config)) {
				configuracoes = new Gson().fromJson(config, SmartCardsHelper.Config.class);
			}
			
			// Obtendo os dados do banco (retorno json enviado para a card)
			NativeSql queryTotalRecebimentosDia = new NativeSql(jdbc);
			queryTotalRecebimentosDia.loadSql(this.getClass(), "RecebimentosCardSPBean.sql");
			// The day total keeps only rows whose due date equals currentDate.
			queryTotalRecebimentosDia.appendSql(" AND FIN.DTVENC = :DT_VENC");
			queryTotalRecebimentosDia.setNamedParameter("DT_VENC", currentDate);
			// Aplicando configurações
			if (configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
				queryTotalRecebimentosDia.appendSql("    AND EMP.CODEMP IN ("+ validarEmpresas(configuracoes.getEmpresa()) +")");
			}
			// The helper returns the query to use, so the variable is reassigned before execution.
			queryTotalRecebimentosDia = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryTotalRecebimentosDia, "FIN");
			ResultSet resultadoRecebimentoDia = queryTotalRecebimentosDia.executeQuery();
			
			double recebimentosNoDia = 0;
			// Only the first column of the first row is read. If there is no row the total stays
			// 0, and a SQL NULL also reads as 0 through getDouble.
			if (resultadoRecebimentoDia.next()) {
				recebimentosNoDia = resultadoRecebimentoDia.getDouble(1);
			}
			
			NativeSql queryTotalRecebimentosMes = new NativeSql(jdbc);
			queryTotalRecebimentosMes.loadSql(this.getClass(), "RecebimentosCardSPBean.sql");
			// The month total runs from today through the last day of the current month, and
			// BETWEEN includes both ends.
			queryTotalRecebimentosMes.appendSql(" AND FIN.DTVENC BETWEEN :DT_INI AND :DT_FIM");
			queryTotalRecebimentosMes.setNamedParameter("DT_INI", currentDate);
			queryTotalRecebimentosMes.setNamedParameter("DT_FIM", new Timestamp(SmartCardsHelper.getLastDayOfMonth().getTime()));
			// Aplicando configurações
			if (configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
				queryTotalRecebimentosMes.appendSql("    AND EMP.CODEMP IN ("+ validarEmpresas(configuracoes.getEmpresa()) +")");
				// codemp is added here only, not in the day query above, so the key is written
				// once.
				jsonObject.addProperty("codemp",  configuracoes.getEmpresa());
			}
			queryTotalRecebimentosMes = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryTotalRecebimentosMes, "FIN");
			ResultSet resultadoRecebimentoMes = queryTotalRecebimentosMes.executeQuery();

			
			double recebimentosNoMes = 0;
			if (resultadoRecebimentoMes.next()) {
				recebimentosNoMes = resultadoRecebimentoMes.getDouble(1);
			}
			
			
			// Informações que servirão como parâmetro para a abertura das telas
			// (Definidas como informativos)
			jsonObject.addProperty("recebimentosNoDia", recebimentosNoDia);
			jsonObject.addProperty("recebimentosNoMes", recebimentosNoMes);
			// dtVencIni is today, dtVencFim is tomorrow and ultDtMes is the last day of the month,
			// all in dd/MM/yy.
			jsonObject.addProperty("dtVencIni", dateFormat2.format(currentDate));
			jsonObject.addProperty("dtVencFim",  dateFormat2.format(calendar.getTime()));
			jsonObject.addProperty("ultDtMes",  dateFormat2.format(SmartCardsHelper.getLastDayOfMonth()));
			jsonObject.addProperty("recdesp",  RECDESP);
			jsonObject.addProperty("provisao",  PROVISAO);
			
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);

		} catch (Exception e) {
			// Any failure, including SQL errors and a rejected company list, is rethrown through
			// MGEModelException.throwMe. The finally block closes the JDBC wrapper and then the
			// session on both paths.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Recebimentos em Atraso
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getRecebimentosEmAtraso(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		try {
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
			Timestamp currentDate = new Timestamp(TimeUtils.getToday());
			// Define o json de retorno que será convertido para string
			JsonObject jsonObject = new JsonObject();
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			// Obtendo as configurações feitas na Card
			String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.recebimentosEmAtraso");
			SmartCardsHelper.Config configuracoes = null;
			if (config != null && !"".equals(config)) {
				configuracoes = new Gson().fromJson(config, SmartCardsHelper.Config.class);
			}						
			
			// Obtendo os dados do banco (retorno json enviado para a card)
			NativeSql queryTotalRecebimentos = new NativeSql(jdbc);
			queryTotalRecebimentos.loadSql(this.getClass(), "RecebimentosCardSPBean.sql");
			// Overdue means a due date strictly before today, so today's items are left out.
			queryTotalRecebimentos.appendSql("    AND FIN.DTVENC < :DT_FIM");
			queryTotalRecebimentos.setNamedParameter("DT_FIM", currentDate);
			// Aplicando configurações (por data ou por períodos)
			if ((configuracoes != null)) {
				// Aplicando configurações (empresas)
				if ((configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa()))) {
					queryTotalRecebimentos.appendSql("    AND EMP.CODEMP IN ("+ validarEmpresas(configuracoes.getEmpresa()) +")");
					jsonObject.addProperty("codemp",  configuracoes.getEmpresa());
				}
				
				if (!StringUtils.isEmpty(configuracoes.getData())) {
					queryTotalRecebimentos.appendSql("    AND FIN.DTVENC >= :DT_INI");
					queryTotalRecebimentos.setNamedParameter(":DT_INI",  new Timestamp(dateFormat.parse(configuracoes.getData()).getTime()));
					//Colocando a data tambem dentro do Json									
					String dtVencIni = dateFormat.format(dateFormat.parse(configuracoes.getData()));
					jsonObject.addProperty("dtVencIni", dtVencIni);
				} else if (!StringUtils.isEmpty(configuracoes.getPeriodo())) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(currentDate);
					// The period is a number of days back from today; "30" moves the start 30 days
					// earlier. A non-numeric value throws NumberFormatException, which the catch
					// below rethrows.
					calendar.add(Calendar.DATE, - Integer.parseInt(configuracoes.getPeriodo()));
					String dtVencIni = dateFormat.format(calendar.getTime());
					
					queryTotalRecebimentos.appendSql("    AND FIN.DTVENC >= :DT_INI");
					queryTotalRecebimentos.setNamedParameter("DT_INI",new Timestamp(calendar.getTimeInMillis()));
					jsonObject.addProperty("dtVencIni", dtVencIni);
				}
			}
			queryTotalRecebimentos = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryTotalRecebimentos, "FIN");
			ResultSet resultadoPagamento = queryTotalRecebimentos.executeQuery();

			
			double recebimentosEmAtraso = 0;
			if (resultadoPagamento.next()) {
				recebimentosEmAtraso = resultadoPagamento.getDouble(1);
			}
			
			jsonObject.addProperty("recebimentosEmAtraso", recebimentosEmAtraso);
			// dtVencFim is today even though the query excludes today.
			jsonObject.addProperty("dtVencFim",  dateFormat.format(currentDate));
			jsonObject.addProperty("recdesp",  RECDESP);
			jsonObject.addProperty("provisao",  PROVISAO);
			
			// Escreve o xml de retorno
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	// Aceita apenas uma lista de códigos numéricos separados por vírgula antes de compor o SQL
	private static String validarEmpresas(String empresas) {
		// Matches one or more digit groups separated by commas, with spaces allowed around each.
		// An empty string, a sign, or any other character fails. Callers check for null before
		// calling.
		if (!empresas.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*")) {
			throw new IllegalArgumentException("Configuração de empresas inválida.");
		}
		return empresas;
	}
	
}
