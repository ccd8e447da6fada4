/*
 * Scheduled job that loads the configuration whose key is the job's uid and, when it is active,
 * runs a query for reservation suggestions for the configured company. It stores each result row
 * as an EmpenhoProduto record and queues an HTML email listing them. Before the query, it requires
 * a crossdock address on the company or on at least one active dock. Each row is handled twice in
 * step: once as a new entity and once as a table row in mensagem, whose heading and header row are
 * written only with the first row. Exceptions are printed, not rethrown, and the JapeSession is
 * closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AnalisadorCrossdockingAction implements ScheduledAction
{
	public void onTime(ScheduledActionContext scheduledActionContext)
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = null;
		NativeSql sql = null;
		ResultSet rset = null;
		ResultSet rsetDoca = null;

		// Builds the email HTML across the loop; it stays empty when the query returns no rows.
		StringBuffer mensagem = new StringBuffer();

		try
		{
			hnd = JapeSession.open();
			// Turns off the session timeout for the whole run, which loops over every result row
			// and creates one entity per row.
			hnd.setCanTimeout(false);

			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// From here jdbc is the second facade's wrapper, and both NativeSql queries below use
			// it.
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// The job uid must be numeric text, e.g. uid "12" loads configuration 12. A
			// non-numeric uid throws NumberFormatException, which the outer catch prints, ending
			// the run.
			int nuConf = Integer.valueOf(scheduledActionContext.getJobMetadata().getUid());

			DynamicVO nuConfVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoJobEmpenho", Integer.valueOf(nuConf));

			BigDecimal codEmp = nuConfVO.asBigDecimal("CODEMP");
			String email = nuConfVO.asString("EMAIL");

			// Loaded before the active check; its CODENDCROSSDOCK is read by the address
			// validation below.
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });

			// Only ATIVO equal to exactly "S" continues; null or any other value returns early,
			// and finally still closes the session.
			if (!("S".equals(nuConfVO.asString("ATIVO"))))
				return;

			//------Validação para saber se pode executar o job---------------//

			try
			{
				// Any single active dock with a crossdock address is enough, so only the first row
				// of this result is ever read.
				NativeSql queProcuraDocaCrossDocking = new NativeSql(jdbc);
				queProcuraDocaCrossDocking.appendSql("SELECT CODDOCA ");
				queProcuraDocaCrossDocking.appendSql(" FROM TGWDCA ");
				queProcuraDocaCrossDocking.appendSql(" WHERE ATIVO = 'S' " );
				queProcuraDocaCrossDocking.appendSql(" AND CODENDCROSSDOCK IS NOT NULL " );

				rsetDoca = queProcuraDocaCrossDocking.executeQuery();

				// Caso não encontre a configuração do endereço de Cross Docking na empresa ou na doca será lançada exceção 
				if(empresaVO.asBigDecimal("CODENDCROSSDOCK")==null && !rsetDoca.next())
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05026", new Exception("Não há endereço de Crossdocking configurado na Empresa ou nas Docas. Verifique!"));

			}	

			finally
			{
				// Closed whether or not the check threw, before the main query runs on the same
				// wrapper.
				JdbcUtils.closeResultSet(rsetDoca);
			}

			// Loads the query text from a resource found through WmsHelper. Only CODEMP and the
			// purchase and sale parameters taken from the configuration get values; the note,
			// invoice key and receipt parameters are bound to null.
			sql = new NativeSql(jdbc, WmsHelper.class, "queBuscaAdicaoEmpenhoProduto.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("NUNOTA_VENDA", null);
			sql.setNamedParameter("NUMNOTA_VENDA", null);
			sql.setNamedParameter("CHAVENFE", null);
			sql.setNamedParameter("NURECEBIMENTO", null);
			sql.setNamedParameter("NUNOTA", null);
			sql.setNamedParameter("NUMNOTA", null);
			sql.setNamedParameter("CODTIPOPERCOMPRA", nuConfVO.asBigDecimal("TOPCOMPRA"));
			sql.setNamedParameter("CODPARCTRANSPCOMPRA", nuConfVO.asBigDecimal("CODPARCTRANSPCOMPRA"));
			sql.setNamedParameter("CODREGCOMPRA", nuConfVO.asBigDecimal("REGIAOCOMPRA"));
			sql.setNamedParameter("CODPARCCOMPRA", nuConfVO.asBigDecimal("CODPARCCOMPRA"));

			sql.setNamedParameter("CODTIPOPERVENDA", nuConfVO.asBigDecimal("TOPVENDA"));
			sql.setNamedParameter("CODPARCTRANSPVENDA", nuConfVO.asBigDecimal("CODPARCTRANSPVENDA"));
			sql.setNamedParameter("CODREGVENDA", nuConfVO.asBigDecimal("REGIAOVENDA"));
			sql.setNamedParameter("CODPARCVENDA", nuConfVO.asBigDecimal("CODPARCVENDA"));

			rset = sql.executeQuery();

			// Becomes true after the first row is stored. It chooses the header branch inside the
			// loop and later decides whether the table is closed and the email queued.
			boolean temEmpenho = false;

			while (rset.next())
			{
				// A fresh default instance per row. TIPO "A" is set on every record this job
				// creates, and the suggested quantity SUGESTEMPE is stored as QTDEMPENHO.
				DynamicVO itemEmpenhoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmpenhoProduto");
				itemEmpenhoVO.setProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
				itemEmpenhoVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
				itemEmpenhoVO.setProperty("CONTROLE", rset.getString("CONTROLE"));
				itemEmpenhoVO.setProperty("NURECEBIMENTO", rset.getBigDecimal("NURECEBIMENTO"));
				itemEmpenhoVO.setProperty("CHAVENFE", rset.getString("CHAVENFE"));
				itemEmpenhoVO.setProperty("QTDEMPENHO", rset.getBigDecimal("SUGESTEMPE"));
				itemEmpenhoVO.setProperty("CODVOL", rset.getString("CODVOL"));
				itemEmpenhoVO.setProperty("TIPO", "A");

				//Prepara para exibir no e-mail
				BigDecimal nuRecebimento = (BigDecimal) itemEmpenhoVO.getProperty("NURECEBIMENTO");
				// A null invoice key or receipt number is shown as a single space, so the cell is
				// not rendered as the text null.
				String chaveNfe  = (itemEmpenhoVO.getProperty("CHAVENFE") == null ? " " : (String) itemEmpenhoVO.getProperty("CHAVENFE"));
				String decrProd  = rset.getString("DESCRPROD");
				String nuRec     = (nuRecebimento == null ? " " : nuRecebimento.toString());


				// First row only: writes the localized heading, opens the table, adds a header row
				// of eight localized labels, then writes this row's cells.
				if (!temEmpenho)
				{
					mensagem.append("<h4 style=\"font-family: Arial\">"+I18nServerSideBundle.getString("lblJobEmpenho", AnalisadorCrossdockingAction.class)+"</h4>").append("<table style=\"width:100%;border:1px solid #BDC3C7;border-collapse:collapse\">").append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\">");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblNuNota", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblCodProd", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblDescrProd", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblControle", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblNuRecebimento", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblChaveNfe", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblQtdEmpenho", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"+I18nServerSideBundle.getString("lblCodVol", AnalisadorCrossdockingAction.class)+"</th>");
					mensagem.append("</tr>").append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\">");
					// Cell order matches the header: note, product, description, control, receipt,
					// invoice key, suggested quantity and volume.
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getBigDecimal("NUNOTA") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getBigDecimal("CODPROD") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + decrProd + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getString("CONTROLE") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + nuRec + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + chaveNfe + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getBigDecimal("SUGESTEMPE") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getString("CODVOL") + "</td>");
					mensagem.append("</tr>");
				}
				else
				{
					// Every later row adds only a data row with the same eight cells in the same
					// order.
					mensagem.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\">");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getBigDecimal("NUNOTA") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getBigDecimal("CODPROD") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + decrProd + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getString("CONTROLE") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + nuRec + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + chaveNfe + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getBigDecimal("SUGESTEMPE") + "</td>");
					mensagem.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">" + rset.getString("CODVOL") + "</td>");
					mensagem.append("</tr>");
				}

				// The entity is created after its HTML row is appended; if creation throws, the
				// outer catch ends the run before any email is queued.
				dwfEntityFacade.createEntity("EmpenhoProduto", (EntityVO) itemEmpenhoVO);

				temEmpenho = true;
			}

			// Closes the table only when the first-row branch opened it.
			if (temEmpenho)
			{
				mensagem.append("</table><br/>");
			}

			// A null or empty email setting, or a run with no rows, skips sending. Addresses are
			// split on semicolons, so two addresses joined by ';' give two queue entries.
			if (StringUtils.getEmptyAsNull(email) != null && temEmpenho)
			{
				String[] emails = email.split(";");
				String assunto = "Novo empenho de Produto para Crossdocking";
				enviarEmail(mensagem, emails, assunto);
			}
		}
		catch (Exception e)
		{
			// Failures are printed and not rethrown, so onTime returns normally to the scheduler.
			e.printStackTrace();
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Queues messages rather than sending them, creating one MSDFilaMensagem entry per address
	 * through a freshly obtained facade.
	 */
	private void enviarEmail(StringBuffer mensagem, String[] emails, String assunto) throws Exception
	{
		// An empty body queues nothing; when called from onTime the body always holds at least one
		// row.
		if (mensagem.length() > 0)
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			for (String mailDest : emails)
			{
				DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", mailDest);
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				// Each entry starts as Pendente with up to three send attempts and carries the
				// HTML body as a char array with MIME type text/html.
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", assunto);
				filaVO.setProperty("MIMETYPE", "text/html");
				filaVO.setProperty("MENSAGEM", mensagem.toString().toCharArray());
				dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			}
		}
	}
}
