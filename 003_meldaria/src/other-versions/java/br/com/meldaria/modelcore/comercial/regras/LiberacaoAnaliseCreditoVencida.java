/*
 * Requires a current credit consultation for the note's partner whenever the operation type has
 * EXIGEANALISECRED = "S", on both insert and update. getDataExpiracao returns DTLIMITE of the
 * partner's latest consultation. If there is none, or it expired before DTNEG, a release request
 * for event 77 is processed. A request that stays pending is added to the rule bus with a message.
 * Otherwise any existing event-77 request for the note is deleted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class LiberacaoAnaliseCreditoVencida extends RegraAdapter
{
	/**
	 * Formats the expiration date in the request description as day/month/year.
	 */
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	
	public void beforeInsert(ContextoRegra ctx) throws Exception
	{
		this.solicitaLibAnaliseCredito(ctx);
	}
	
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		this.solicitaLibAnaliseCredito(ctx);
	}
	
	private void solicitaLibAnaliseCredito(ContextoRegra ctx) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		if("S".equals(tipoOperacaoVO.asString("EXIGEANALISECRED")) )
		{
			Timestamp dtExpiracaoConsulta = getDataExpiracao( dwfEntityFacade, cabVO.asBigDecimal("CODPARC"));
			// Expiry is strictly before DTNEG, so a DTLIMITE equal to DTNEG still counts as valid.
			if( dtExpiracaoConsulta == null || dtExpiracaoConsulta.before( cabVO.asTimestamp("DTNEG") ) )
			{
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				String descricao = "Consulta no Serasa não realizada para o parceiro da nota. \nA TOP exige que seja feito a análise de risco.";
				// The description names the expiration date when a consultation exists; otherwise
				// it says none was made.
				if( dtExpiracaoConsulta != null)
					descricao = "Consulta ao SERASA Vencida, data de vencimento: "+DDMMYYYY.format(dtExpiracaoConsulta);
				// The request uses fixed values zero, one, one and zero, with the bus's current
				// user as requester.
				LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(
						cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 77, BigDecimalUtil.ZERO_VALUE, descricao,
						BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                LiberacaoAlcadaHelper.processarLiberacao(solicitacao);
                // Only a request still pending after processing is registered on the bus with the
                // message.
                if (solicitacao.isPendente()){
                	ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
                	ctx.getBarramentoRegra().addMensagem("TOP marcada para Sempre exigir liberação. Há liberação pendente.");
                }                	
			}
			else
			{
				// A valid consultation removes an event-77 request left from an earlier check, but
				// only if one is loaded.
				LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"),"TGFCAB",77,BigDecimalUtil.ZERO_VALUE);
				if (liberacaoVO != null)
				{
					LiberacaoAlcadaHelper.apagaSolicitacoEvento(77,cabVO.asBigDecimal("NUNOTA"),"TGFCAB");
				}	
			}
		}
	}
	
	/**
	 * The subquery picks the partner's highest NUCONSULTA, and its DTLIMITE is returned. No row
	 * gives null, and a null DTLIMITE also comes back as null; the caller treats both as a missing
	 * consultation.
	 */
	private Timestamp getDataExpiracao( EntityFacade dwfEntityFacade, BigDecimal codParc) throws Exception
	{
		JdbcWrapper jdbc = null;
	    NativeSql sql = null;
	    
	    ResultSet rs = null;
	    
	    try
	    {
			jdbc = dwfEntityFacade.getJdbcWrapper(); 
			jdbc.openSession();
			
			sql = new NativeSql( jdbc );
			
			sql.appendSql("SELECT DTLIMITE");
			sql.appendSql("  FROM TSERACS");
			sql.appendSql(" WHERE ");
	        sql.appendSql("		  CODPARC =:CODPARC");
	        sql.appendSql("   AND NUCONSULTA = ");
	        sql.appendSql("                  (SELECT MAX (NUCONSULTA) AS CONSULTA ");
	        sql.appendSql("                     FROM TSERACS ");
	        sql.appendSql("                    WHERE ");
	        sql.appendSql("                        CODPARC =:CODPARC");
	        sql.appendSql("                  )");
	        
	        sql.setNamedParameter("CODPARC", codParc);
	        
	        rs = sql.executeQuery();
	        
	        if( !rs.next() )
	        	return null;
	        	
	        return rs.getTimestamp("DTLIMITE");
	    } 
	    catch (Exception e)
	    {
	      // Any failure is rethrown wrapped in a plain Exception.
	      throw new Exception(e);
	    } 
	    finally
	    {
	      // Releases the statement and result set on every path, including the early null return.
	      NativeSql.releaseResources(sql);
	      JdbcUtils.closeResultSet(rs);
	    }
	}
}
