/*
 * Before a note header is updated, fills an empty billing date (DTFATUR) with the current server
 * date and then runs the financial check. This only happens when the billing-date-base parameter
 * is nonzero. A single CentralFinanceiro stored on the rule bus does the financial work. Lines go
 * to standard output only when the TSIPAR key TRACEGERACAOFIN holds "S".
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ConfirmacaoDtFaturamento extends RegraAdapter
{
  @Override
  public void beforeUpdate(ContextoRegra ctx) throws Exception {
    String logicoTrace = NativeSql.getString("LOGICO", "TSIPAR", "CHAVE='TRACEGERACAOFIN'");
    boolean TRACE_GERACAO_FIN = ((logicoTrace != null) && ("S".equals(logicoTrace)));
    
	  DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
    // A missing parameter becomes zero, and zero turns off the whole fill-in branch below.
    BigDecimal dtCalcVenc = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.data.base.faturamento"));

    if (TRACE_GERACAO_FIN)
      System.out.println("ConfirmacaoDtFaturamento // NUNOTA " + cabVO.asBigDecimal("NUNOTA"));
    if ((cabVO.getProperty("DTFATUR") == null) && (dtCalcVenc.doubleValue() != 0))
    {
      // The server time is passed through clearTime before it is compared with DTNEG and stored as
      // DTFATUR.
      long serverTime = TimeUtils.clearTime(System.currentTimeMillis());
      // When DTNEG is later than the server date, only a message is added to the bus. DTFATUR
      // stays null and no exception is thrown, so the update goes on.
      if (serverTime < cabVO.asTimestamp("DTNEG").getTime())
      {
    	 ctx.getBarramentoRegra().addMensagem("A data de Faturamento não foi preenchida e a data do servidor é inferior a data de Negociação.\nPreencha a data de Faturamento com uma data maior ou igual à data de Negociação.");
    	 
      }
      else
      {
        cabVO.setProperty("DTFATUR", new Timestamp(serverTime));
        CentralFinanceiro centralFinanceiro = null;
        // The first rule on the bus that needs CentralFinanceiro creates it and initializes it
        // with the new and old header VOs. Later rules reuse that same instance instead of
        // initializing another.
        if(ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {
        	centralFinanceiro = new CentralFinanceiro();
        	centralFinanceiro.inicializaNota(cabVO, ctx.getPrePersistEntityState().getOldVO());
        	ctx.getBarramentoRegra().setAttribute("objeto.CentralFinanceiro", centralFinanceiro);
        }else {
        	centralFinanceiro = (CentralFinanceiro)ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
        }
        if (TRACE_GERACAO_FIN)
          System.out.println("ConfirmacaoDtFaturamento.before.checarFinanceiro // NUNOTA " + cabVO.asBigDecimal("NUNOTA"));
        centralFinanceiro.checarFinanceiro();
      }
    }
  }
}
