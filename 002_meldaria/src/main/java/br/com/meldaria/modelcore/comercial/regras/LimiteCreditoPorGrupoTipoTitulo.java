/*
 * Checks, when a note header is confirmed on update, whether the note's receivables push a partner
 * over the credit limits set per title-type group, and files a release request when they do.
 * validarLimiteCreditoPorGrupoTipoTitulo filters out cases using parameters and note data, picks
 * the partner to check through buscaParceiroValidacao, and calls getLimiteCreditoPorGrupo, which
 * runs two SQL queries to find each group whose debt exceeds its limit. The exceeding groups
 * become one message and one LiberacaoSolicitada for event 42, which LiberacaoAlcadaHelper
 * processes. When nothing exceeds or the check is skipped, earlier requests for that event are
 * deleted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.ejb.FinderException;

public class LimiteCreditoPorGrupoTipoTitulo
  extends RegraAdapter
{
  private static final int LIMITE_CRED_NAO_VALIDA = 0;
  private static final int LIMITE_CRED_VALIDA_A_RECEBER_PROVISAO_MENSAL = 2;
  private static final int LIMITE_CRED_VALIDA_A_RECEBER_TOP = 3;
  private static final int LIMITE_CRED_VALIDA_A_RECEBER_PROV = 4;
  
  @Override
  public void beforeUpdate(ContextoRegra ctx)
    throws Exception
  {
    validarLimiteCreditoPorGrupoTipoTitulo(ctx);
  }
  
  public static void main(String[] args)
  {
    GregorianCalendar dataInicial = new GregorianCalendar(2100, 11, 30);
    
    Timestamp t = new Timestamp(dataInicial.getTimeInMillis());
    
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTimeInMillis(dataInicial.getTimeInMillis());
    cal.setTimeInMillis(t.getTime());
    
    System.out.println(cal.get(5));
    System.out.println(cal.get(2));
    System.out.println(cal.get(1));
  }
  
  /**
   * Chooses whose limits apply. With com.limite.credito.por.matriz on and CODPARCMATRIZ set, the
   * parent partner is loaded and used; otherwise the partner passed in is returned. A parent
   * partner that cannot be found ends in a registered IllegalArgumentException instead of the
   * FinderException.
   */
  private DynamicVO buscaParceiroValidacao(DynamicVO parcVO)
    throws Exception
  {
    boolean usarLimiteCredPorMatriz = ((Boolean)MGECoreParameter.getParameter("com.limite.credito.por.matriz")).booleanValue();
    BigDecimal codParcMatriz = parcVO.asBigDecimal("CODPARCMATRIZ");
    
    DynamicVO parceiroVO = null;
    if ((usarLimiteCredPorMatriz) && (codParcMatriz != null)) {
      try
      {
        parceiroVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParcMatriz });
      }
      catch (FinderException e)
      {
        throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01002", new IllegalArgumentException("Parceiro " + parcVO.getProperty("CODPARCMATRIZ") + " n\u00e3o encontrado.")));
      }
    } else {
      parceiroVO = parcVO;
    }
    return parceiroVO;
  }
  
  /**
   * Returns one entry per credit group whose limit is exceeded. The collection is empty if no
   * group exceeds, or if this note has no financial rows in a group that has a limit for the
   * partner. The JDBC session taken from the facade is closed in the finally block whatever
   * happens.
   */
  private Collection<LimiteCreditoPorGrupo> getLimiteCreditoPorGrupo(DynamicVO parceiroVO, DynamicVO cabVO, EntityFacade dwfEntityFacade)
    throws Exception
  {
    int validaLimiteCredito = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.validacao.limite.credito"))
      .intValue();
    
    JdbcWrapper jdbc = null;
    
    Collection<LimiteCreditoPorGrupo> result = new ArrayList<>();
    try
    {
      jdbc = dwfEntityFacade.getJdbcWrapper();
      
      DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(new Locale("pt", "BR"));
      df.applyLocalizedPattern("###.##0,00");
      
      StringBuffer bufSql = new StringBuffer();
      // The first query sums this note's financial rows, excluding RECDESP -1, per credit group of
      // their title type, joined with the partner's limit for that group. Each row carries the
      // group, its limit and the note's debit.
      bufSql.append("SELECT LCP.GRUPOLIMCRED, LCP.LIMCRED, ");
      
      bufSql.append(" SUM(FIN.VLRDESDOB + FIN.VLRVENDOR) AS DEBITO");
      bufSql.append(" FROM TGFFIN FIN");
      bufSql.append(" , TGFTIT TIT");
      bufSql.append(" , TGFLCP LCP");
      bufSql.append(" WHERE FIN.NUNOTA = :NUNOTA");
      bufSql.append(" AND FIN.RECDESP <> -1");
      bufSql.append(" AND FIN.CODTIPTIT = TIT.CODTIPTIT");
      bufSql.append(" AND TIT.GRUPOLIMCRED = LCP.GRUPOLIMCRED");
      bufSql.append(" AND LCP.CODPARC = :CODPARC");
      bufSql.append(" GROUP BY LCP.GRUPOLIMCRED, LCP.LIMCRED");
      
      NativeSql queTotaisPorGrupo = new NativeSql(jdbc);
      queTotaisPorGrupo.appendSql(bufSql.toString());
      
      queTotaisPorGrupo.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
      queTotaisPorGrupo.setNamedParameter("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
      
      ResultSet rsTotaisPorGrupo = queTotaisPorGrupo.executeQuery();
      if (rsTotaisPorGrupo.next()) {
        // The second query runs once per group row. It sums the other open receivables of the
        // partner, and of partners whose parent it is, in the same group, counting only titles not
        // settled or settled after today.
        bufSql = new StringBuffer();
        bufSql.append("SELECT SUM(FIN.VLRDESDOB + FIN.VLRVENDOR) AS DEBITO");
        bufSql.append(" FROM TGFFIN FIN");
        bufSql.append(" WHERE (FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > :DTBAIXA)");
        bufSql.append(" AND FIN.RECDESP = 1");
        bufSql.append(" AND (FIN.NUNOTA <> :NUNOTA OR FIN.NUNOTA IS NULL)");
        bufSql.append(" AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)");
        
        bufSql.append(" AND FIN.CODPARC IN (SELECT CODPARC FROM TGFPAR WHERE (CODPARC = :CODPARC OR CODPARCMATRIZ = :CODPARC))");
        
        bufSql.append(" AND FIN.CODTIPTIT IN (SELECT CODTIPTIT FROM TGFTIT WHERE GRUPOLIMCRED = :GRUPOLIMCRED)");
        
        bufSql.append(" AND FIN.DTNEG BETWEEN :DTINI AND :DTFIN");
        
        bufSql.append(" AND FIN.PROVISAO IN (:PROVISAO, 'N')");
        
        NativeSql queTotaisEmAberto = new NativeSql(jdbc);
        queTotaisEmAberto.setReuseStatements(true);
        queTotaisEmAberto.appendSql(bufSql.toString());
        queTotaisEmAberto.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        queTotaisEmAberto.setNamedParameter("DTBAIXA", new Timestamp(TimeUtils.getToday()));
        // Modes 2 and 4 also count provisional titles (PROVISAO S); any other mode counts only
        // PROVISAO N.
        if ((validaLimiteCredito == 2) ||
          (validaLimiteCredito == 4)) {
          queTotaisEmAberto.setNamedParameter("PROVISAO", "S");
        } else {
          queTotaisEmAberto.setNamedParameter("PROVISAO", "N");
        }
        // Mode 2 limits the count to titles negotiated in the calendar month of the note's DTNEG;
        // other modes use a fixed wide window. GregorianCalendar months are zero-based, so 1 and
        // 11 are the second and twelfth months.
        if (validaLimiteCredito == 2) {
          queTotaisEmAberto.setNamedParameter("DTINI", new Timestamp(TimeUtils.getMonthStart(cabVO.asTimestamp("DTNEG").getTime())));
          queTotaisEmAberto.setNamedParameter("DTFIN", new Timestamp(TimeUtils.getMonthEnd(cabVO.asTimestamp("DTNEG").getTime())));
        } else {
          GregorianCalendar dataInicial = new GregorianCalendar(2000, 1, 1);
          GregorianCalendar dataFinal = new GregorianCalendar(2100, 11, 30);
          queTotaisEmAberto.setNamedParameter("DTINI", new Timestamp(dataInicial.getTimeInMillis()));
          queTotaisEmAberto.setNamedParameter("DTFIN", new Timestamp(dataFinal.getTimeInMillis()));
        }
        // A do-while is used because the if above already moved to the first group row; CODPARC
        // and the group are set again on each pass.
        do
        {
          queTotaisEmAberto.setNamedParameter("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
          queTotaisEmAberto.setNamedParameter("GRUPOLIMCRED", rsTotaisPorGrupo.getString("GRUPOLIMCRED"));
          
          ResultSet rsTotaisEmAberto = queTotaisEmAberto.executeQuery();
          if (rsTotaisEmAberto.next())
          {
            // Example: other open debt of 700 plus this note's 500, against a limit of 1000, gives
            // an excess of 200. The group is kept with vlrTotal 1200 and vlrTotalMsg 1000 + 200 =
            // 1200; an excess of zero or less keeps nothing.
            double vlrExcedente = rsTotaisEmAberto.getDouble("DEBITO") + rsTotaisPorGrupo.getDouble("DEBITO") - rsTotaisPorGrupo.getDouble("LIMCRED");
            if (vlrExcedente > 0.0D)
            {
              LimiteCreditoPorGrupo limiteCreditoPorGrupo = new LimiteCreditoPorGrupo();
              limiteCreditoPorGrupo.grupo = rsTotaisPorGrupo.getString("GRUPOLIMCRED");
              limiteCreditoPorGrupo.vlrLimite = rsTotaisPorGrupo.getDouble("LIMCRED");
              limiteCreditoPorGrupo.vlrTotal = (rsTotaisEmAberto.getDouble("DEBITO") + rsTotaisPorGrupo.getDouble("DEBITO"));
              limiteCreditoPorGrupo.vlrTotalMsg = (rsTotaisPorGrupo.getDouble("LIMCRED") + vlrExcedente);
              result.add(limiteCreditoPorGrupo);
            }
          }
        } while (rsTotaisPorGrupo.next());
      }
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
    return result;
  }
  
  /**
   * Only a header being confirmed is checked. The check is skipped when the sales parameter and
   * the EXVENDAMAIS flag are both on, or when CODTIPOPER is nonzero and equals the
   * com.top.impressao.cupomfiscal parameter.
   */
  private void validarLimiteCreditoPorGrupoTipoTitulo(ContextoRegra ctx) throws Exception {
	  if (MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais") && 
		      ctx.getPrePersistEntityState().getNewVO().asBoolean("TipoNegociacao.EXVENDAMAIS")) {
		      return;
		    }
		    
		    boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		    
		    if (!confirmando) {
		      return;
		    }
		    
		    DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		    if (confirmando) {
		      int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
		      if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal))
		      {
		        return;
		      }
		    }
		    
		    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		    // Called before TipoOperacao and Parceiro are read from cabVO below.
		    dao.populateDeattachedValueObject(cabVO, null, true);
		    DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		    
		    int validaLimiteCredito = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.validacao.limite.credito"))
		      .intValue();
		    
		    // No check runs when the mode is 0, when TIPMOV is not V, P or L, or when mode 3 meets
		    // an operation type whose ATUALFIN is 0. In these cases existing requests for event 42
		    // on this note are deleted.
		    if ((validaLimiteCredito == 0) || ("V,P,L".indexOf(cabVO.asString("TIPMOV")) == -1) || ((validaLimiteCredito == 3) && (tipoOperacaoVO.asInt("ATUALFIN") == 0)))
		    {
		      LiberacaoAlcadaHelper.apagaSolicitacoEvento(42, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		      return;
		    }
		    
		    DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		    parceiroVO = buscaParceiroValidacao(parceiroVO);
		    Collection<LimiteCreditoPorGrupo> limiteCreditoPorGrupo = getLimiteCreditoPorGrupo(parceiroVO, cabVO, dwfEntityFacade);
		    if (!limiteCreditoPorGrupo.isEmpty())
		    {
		      StringBuffer msg = new StringBuffer();
		      
		      DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(new Locale("pt", "BR"));
		      df.applyLocalizedPattern("###.##0,00");
		      
		      // The message lists each exceeding group with its limit and total. vlrLim and vlrTot
		      // add up the groups and are rounded to two decimals for the request.
		      double vlrLim = 0.0D;double vlrTot = 0.0D;
		      for (LimiteCreditoPorGrupo item : limiteCreditoPorGrupo)
		      {
		        msg.append("Grupo: " + item.grupo);
		        msg.append(" Lim.: " + df.format(item.vlrLimite));
		        msg.append(" Total: " + df.format(item.vlrTotalMsg)).append(" ");
		        
		        vlrLim += item.vlrLimite;
		        vlrTot += item.vlrTotal;
		      }
		      vlrLim = BigDecimalUtil.getRoundedDouble(vlrLim, 2);
		      vlrTot = BigDecimalUtil.getRoundedDouble(vlrTot, 2);
		      
		      BigDecimal chave = cabVO.asBigDecimal("NUNOTA");
		      BigDecimal sequencia = BigDecimal.ZERO;
		      String tabela = "TGFCAB";
		      
		      // The requester defaults to the logged user and is replaced by AD_REQUISIT only when
		      // that column exists on TGFCAB and holds a non-empty value.
		      BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
		      if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
		        codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
		      }
		      // The request is keyed by NUNOTA, table TGFCAB and sequence zero, with the summed
		      // limit and total as its values.
		      LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela, 
		        42, sequencia, msg.toString(), BigDecimal.valueOf(vlrLim), 
		        BigDecimalUtil.ZERO_VALUE, BigDecimal.valueOf(vlrTot), BigDecimalUtil.ZERO_VALUE, 
		        codRequisit);
		      
		      liberacao.setVlrAtual(BigDecimal.valueOf(vlrTot));
		      liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
		      liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
		      
		      // After processing, only a request that is still pending is put on the bus, with a
		      // message noting the pending release; otherwise nothing is added.
		      LiberacaoAlcadaHelper.processarLiberacao(liberacao);
		      if (liberacao.isPendente())
		      {
		        ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
		        ctx.getBarramentoRegra().addMensagem(msg.toString() + " H\u00e1 libera\u00e7\u00e3o pendente");
		      }
		    }
		    else
		    {
		      // No group exceeds its limit, so this note's requests for event 42 are deleted.
		      LiberacaoAlcadaHelper.apagaSolicitacoEvento(42, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		    }
  }
  
  /**
   * Holds one exceeding group: its name, its limit, the combined debt, and the total shown in the
   * message (limit plus excess).
   */
  private class LimiteCreditoPorGrupo
  {
    private String grupo;
    private double vlrLimite = 0.0D;
    private double vlrTotal = 0.0D;
    private double vlrTotalMsg = 0.0D;
  }
}
