/*
 * Before a note header is updated, decides whether its financial entries must be regenerated,
 * deleted or checked. It reuses a CentralFinanceiro placed on the rule bus, or builds one from the
 * new and old header, and loads the Financeiro rows of the same NUNOTA. Regeneration through
 * checarFinanceiro runs when the operation type updates financials and there are no entries yet,
 * or the substitution ICMS value changed with its parameter on, or TERMACORDNOTA is "S" and the
 * ICMS value changed. Complement operation types stop after that step. Other types delete the
 * entries when ATUALFIN is 0, and otherwise check the total and the minimum value.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;

public class VerificacoesFinanceiroConfirmacao extends RegraAdapter
{
  @Override
  public void beforeUpdate(ContextoRegra ctx)
    throws Exception
  {
    // Reads the TRACEGERACAOFIN row of TSIPAR on every call, and only the value "S" turns on the
    // console trace lines below.
    String logicoTrace = NativeSql.getString("LOGICO", "TSIPAR", "CHAVE='TRACEGERACAOFIN'");
    boolean TRACE_GERACAO_FIN = (logicoTrace != null) && ("S".equals(logicoTrace));

    DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
    DynamicVO oldCabVO = (DynamicVO)ctx.getPrePersistEntityState().getOldVO();

    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

    CentralFinanceiro centralFinanceiro = null;
    // An instance already on the bus is used as it is, without inicializaNota, so only a newly
    // built one is initialised with the new and old header.
    if (ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {
      centralFinanceiro = new CentralFinanceiro();
      centralFinanceiro.inicializaNota(cabVO, oldCabVO);
    } else {
      centralFinanceiro = (CentralFinanceiro)ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
    }
    Collection financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.getProperty("NUNOTA") }));

    // Only true when the parameter is on and VLRSUBST differs between the old and new header.
    boolean mudouVlrST = (MGECoreParameter.getParameterAsBoolean("com.refazer.financeiros.alterar.valor.icms.substituicao")) && 
      (oldCabVO.asDouble("VLRSUBST") != cabVO.asDouble("VLRSUBST"));

    boolean mudouVlrICMS = oldCabVO.asDouble("VLRICMS") != cabVO.asDouble("VLRICMS");

    centralFinanceiro.ativarTelaParcelasFinanceiro();

    if (TRACE_GERACAO_FIN) {
      System.out.println("VerificacoesFinanceiroConfirmacao // NUNOTA " + cabVO.asBigDecimal("NUNOTA"));
    }
    if ((topVO.asInt("ATUALFIN") != 0) && (
      (financeiros.isEmpty()) || (mudouVlrST) || (
      ("S".equals(cabVO.asString("TERMACORDNOTA"))) && (mudouVlrICMS)))) {
      if (TRACE_GERACAO_FIN) {
        System.out.println("VerificacoesFinanceiroConfirmacao.before.checarFinanceiro // NUNOTA " + cabVO.asBigDecimal("NUNOTA"));
      }
      centralFinanceiro.checarFinanceiro();
    }
    // Complement types still pass through checarFinanceiro above; only the deletion and total
    // checks below are skipped.
    if ("S".equals(topVO.asString("COMPLEMENTO")))
    {
      return;
    }
    if (topVO.asInt("ATUALFIN") == 0) {
      if (TRACE_GERACAO_FIN) {
        System.out.println("VerificacoesFinanceiroConfirmacao.before.excluiFinanceiro // NUNOTA " + cabVO.asBigDecimal("NUNOTA"));
      }
      centralFinanceiro.excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
    } else {
      // The session property defaults to TRUE when it is not set, so the total is checked unless a
      // caller turns it off.
      if (JapeSession.getPropertyAsBoolean("Financeiro.confirmacao.checar.total.financeiro", Boolean.TRUE)) {
        centralFinanceiro.checarTotal(true);
      }
      centralFinanceiro.checarVlrMinimoConta();
    }
  }
}
