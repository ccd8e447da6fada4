/*
 * Session bean that computes totals for two payment cards: payments due today and through month
 * end, and overdue payments. Each method loads the user's card configuration as JSON and takes a
 * base query from PagamentosCardSPBean.sql. It appends date and company conditions and the filter
 * added by SmartCardsHelper.filtroCentralCertificacao, then reads one summed value per query. The
 * totals, the date bounds and fixed flags go into a JSON object that is written into the response
 * body as a CDATA element named "json".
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
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.ejb.SessionBean;

public class PagamentosCardSPBean extends BaseSPBean implements SessionBean{
	
	private static final long serialVersionUID = 2260445154904536097L;
	
	/**
	 * Fixed values returned as "recdesp" and "provisao" in every response. They are not used in
	 * the queries built here.
	 */
	private static final String RECDESP = "-1";
	
	private static final String PROVISAO = "N";

	public void getPagamentosDoDia(ServiceContext ctx) throws MGEModelException{		
					
			JdbcWrapper jdbc = null; 
			JapeSession.SessionHandle hnd = null;

			try{			
												
				// The current user's ID selects both the card configuration and the rows the
				// certification filter allows.
				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
				
				// Two-digit day, month and year format. It is used for the SQL literals and for
				// the dates in the response, so the two always match.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
				Date currentDate = new Date();
				
				JsonObject jsonObject = new JsonObject();
				
				hnd = JapeSession.open(); 			            
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper(); 			
						
				String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.pagamentosDoDia");				
				SmartCardsHelper.Config configuracoes = null;
				
				// An absent or empty configuration leaves configuracoes null, and the company
				// condition is then skipped.
				if(config != null && !"".equals(config)) {
					configuracoes = new Gson().fromJson(config, SmartCardsHelper.Config.class);
				}
				
				//Buscar a soma dos pagamentos com vencimento na data de hoje.
				NativeSql queryTotalPagamentosNoDia = new NativeSql(jdbc);
				// Each query starts from the same loaded SQL. The appended text begins with AND,
				// so the loaded statement must end where one more condition can follow.
				queryTotalPagamentosNoDia.loadSql(this.getClass(), "PagamentosCardSPBean.sql");
				queryTotalPagamentosNoDia.appendSql(" AND FIN.DTVENC = '" + dateFormat.format(currentDate) + "'");
				
				// A null company or "0" means all companies. Any other value is placed in the IN
				// list as is, so "1,3" becomes "AND EMP.CODEMP IN (1,3)".
				if(configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
					queryTotalPagamentosNoDia.appendSql("    AND EMP.CODEMP IN (" + configuracoes.getEmpresa() + ")");
				}
				
				// The helper's return value replaces the query, so the certification filter is
				// always the last condition added before execution.
				queryTotalPagamentosNoDia = SmartCardsHelper.filtroCentralCertificacao( codUsu, queryTotalPagamentosNoDia, "FIN"  );				
				
				ResultSet resultadoPagamento = queryTotalPagamentosNoDia.executeQuery();
				
				double pagamentosNoDia = 0;
				
				// Only the first row's first column is read. No row leaves the total at 0, and a
				// SQL NULL sum also reads as 0 through getDouble.
				if (resultadoPagamento.next()) {
					pagamentosNoDia = resultadoPagamento.getDouble(1);					
				}
												
				//Buscar a soma dos pagamentos com vencimento de hoje até o último dia do mês.
				NativeSql queryTotalPagamentosMes = new NativeSql(jdbc);
				queryTotalPagamentosMes.loadSql(this.getClass(), "PagamentosCardSPBean.sql");
				// BETWEEN includes both ends, so the month total covers today through the last day
				// of the month.
				queryTotalPagamentosMes.appendSql(" AND FIN.DTVENC BETWEEN '" + dateFormat.format(currentDate) + 
					"' AND '" + dateFormat.format(SmartCardsHelper.getLastDayOfMonth()) + "'");
				
				if(configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
					queryTotalPagamentosMes.appendSql("    AND EMP.CODEMP IN (" + configuracoes.getEmpresa() + ")");
					// "codemp" is added only in this second company check, so it appears in the
					// response exactly when a company filter was applied.
					jsonObject.addProperty("codemp", configuracoes.getEmpresa());
				}
				
				queryTotalPagamentosMes = SmartCardsHelper.filtroCentralCertificacao( codUsu, queryTotalPagamentosMes, "FIN"  );
				
				ResultSet resultadoPagamentoMes = queryTotalPagamentosMes.executeQuery();
				
				double pagamentosNoMes = 0;
				
				if (resultadoPagamentoMes.next()) {
					pagamentosNoMes = resultadoPagamentoMes.getDouble(1);					
				}						
							
				jsonObject.addProperty("pagamentosNoDia", pagamentosNoDia);
				jsonObject.addProperty("pagamentosNoMes", pagamentosNoMes);
				jsonObject.addProperty("dtVencIni", dateFormat.format(currentDate));
				// Both bounds of the day range are today. The month's upper bound is sent
				// separately as "ultDtMes".
				jsonObject.addProperty("dtVencFim", dateFormat.format(currentDate));
				jsonObject.addProperty("ultDtMes", dateFormat.format(SmartCardsHelper.getLastDayOfMonth()));
				jsonObject.addProperty("recdesp", RECDESP);
				jsonObject.addProperty("provisao", PROVISAO);
				
				// Unlike the service-order bean, the result is sent as a CDATA child of the body
				// element, not through setJsonResponse.
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);
			
			} catch (Exception e){
				MGEModelException.throwMe(e);
			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);		
			}
		
	}
	
	public void getPagamentosEmAtraso(ServiceContext ctx) throws MGEModelException {
				
			JdbcWrapper jdbc = null; 
			JapeSession.SessionHandle hnd = null;
			
			try {
				
				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
				Date currentDate = new Date();
				
				JsonObject jsonObject = new JsonObject();												
				
				hnd = JapeSession.open(); 			            
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper(); 			
						
				// Reads a separate configuration key from the one used by getPagamentosDoDia, so
				// each card is configured on its own.
				String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.pagamentosEmAtraso");
				SmartCardsHelper.Config configuracoes = null;
				
				if(config != null && !"".equals(config)) {
					configuracoes = new Gson().fromJson(config, SmartCardsHelper.Config.class);
				}
				
				//Buscar a soma dos pagamentos com a data de vencimento menor que a data atual.		
					
				NativeSql queryTotalPagamentos = new NativeSql(jdbc);
				queryTotalPagamentos.loadSql(this.getClass(), "PagamentosCardSPBean.sql");
				// The comparison is strict, so a payment due today is not counted as overdue.
				queryTotalPagamentos.appendSql("    AND FIN.DTVENC < '" + dateFormat.format(currentDate) + "'" );
				
				if(configuracoes != null) {
					//Empresas habilitadas no smartcard
					if(configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
						queryTotalPagamentos.appendSql("    AND EMP.CODEMP IN (" + configuracoes.getEmpresa() + ")");
						jsonObject.addProperty("codemp", configuracoes.getEmpresa());
					}
					
					//A partir de qual data
					if(!StringUtils.isEmpty(configuracoes.getData())) {						
						queryTotalPagamentos.appendSql("    AND FIN.DTVENC >= '" + configuracoes.getData() + "'" );
						String dtVencIni = dateFormat.format(dateFormat.parse(configuracoes.getData()));
						jsonObject.addProperty("dtVencIni", dtVencIni);
					}else if(!StringUtils.isEmpty(configuracoes.getPeriodo())) {
						Calendar calendar = new GregorianCalendar();
						calendar.setTime(currentDate);
						// The period is a number of days back from today: with periodo "30", the
						// lower bound is today minus 30 days. A non-integer value throws
						// NumberFormatException.
						calendar.add(Calendar.DATE, -Integer.parseInt(configuracoes.getPeriodo()));
						String dtVencIni = dateFormat.format(calendar.getTime());
						queryTotalPagamentos.appendSql("    AND FIN.DTVENC >= '" + dtVencIni + "'" );
						jsonObject.addProperty("dtVencIni", dtVencIni);
					}
				}
				
				queryTotalPagamentos = SmartCardsHelper.filtroCentralCertificacao( codUsu, queryTotalPagamentos, "FIN"  );
				
				ResultSet resultadoPagamento = queryTotalPagamentos.executeQuery();
				
				double pagamentosEmAtraso = 0;
				
				if (resultadoPagamento.next()) {
					pagamentosEmAtraso = resultadoPagamento.getDouble(1);					
				}											
							
				// "dtVencIni" appears only when a start date or a period was configured. Otherwise
				// the total has no lower bound and the response carries only "dtVencFim".
				jsonObject.addProperty("pagamentosEmAtraso", pagamentosEmAtraso);
				jsonObject.addProperty("dtVencFim", dateFormat.format(currentDate));
				jsonObject.addProperty("recdesp", RECDESP);
				jsonObject.addProperty("provisao", PROVISAO);
				
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);
			
			} catch (Exception e){
				MGEModelException.throwMe(e);
			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);		
			}
	}
}
