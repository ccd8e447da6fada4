/*
 * Enforces accounting-company rules and sets up a company's chart of accounts in TCBPLA. Before
 * insert and update, validation checks the rate range, period dates, reference date, manual batch
 * numbers and plan sharing. On update, the mask is locked once accounts exist. Before insert,
 * MASCCTA is copied from the company whose chart is being used. After insert, when the EMPCOPPLA
 * session property names a source company and the new company owns its chart, the source company's
 * accounts are copied into TCBPLA under new codes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class EmpresaContabilidadeListener
  extends PersistenceEventAdapter
{
  private static final Logger logger = Logger.getLogger(EmpresaContabilidadeListener.class);
  



  private static final long serialVersionUID = 1L;
  
  private static final String FIELD_MASCCTA = "MASCCTA";
  private static final String FIELD_CODEMPPLACTA = "CODEMPPLACTA";
  /**
   * Key of a JapeSession property naming the company whose chart should be copied into a new
   * company. When the property is unset, neither the mask nor the accounts are copied from it.
   */
  private static final String FIELD_EMPCOPPLA = "br.com.meldaria.modelcore.dwfdata.listeners.tcb.EmpresaContabilidadeListener.EMPCOPPLA";
  private static final String FIELD_CODEMP = "CODEMP";
  private static final String INS_TCBEMP = "EmpresaContabilidade";
  
  public void beforeInsert(PersistenceEvent event)
    throws Exception
  {
    DynamicVO empresaVO = (DynamicVO)event.getVo();
    // Runs the shared checks with the mask flag off, since an insert has no existing mask to
    // protect.
    validation(empresaVO, false, event.getJdbcWrapper());
    
    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
    
    BigDecimal empCopPla = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.modelcore.dwfdata.listeners.tcb.EmpresaContabilidadeListener.EMPCOPPLA");
    // A company owns its chart when CODEMP equals CODEMPPLACTA. Only then is the mask taken from
    // the copy source, matching the accounts afterInsert will copy.
    if ((empCopPla != null) && (empresaVO.asBigDecimal("CODEMP").equals(empresaVO.asBigDecimal("CODEMPPLACTA")))) {
      DynamicVO empresaParaCopiar = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", empCopPla);
      
      empresaVO.setProperty("MASCCTA", empresaParaCopiar.asString("MASCCTA"));
    }
    
    BigDecimal empresaPlanoDeContas = empresaVO.asBigDecimal("CODEMPPLACTA");
    // A company sharing another company's chart takes that company's mask. This happens only after
    // that company is shown to have at least one account other than code 0; otherwise the insert
    // fails with erroEmpresaNaoPossuePlanoDeContas.
    if (!empresaVO.asBigDecimal("CODEMP").equals(empresaPlanoDeContas))
    {
      JdbcWrapper jdbc = null;
      try
      {
        jdbc = entityFacade.getJdbcWrapper();
        
        NativeSql existePlanoDeContas = new NativeSql(jdbc);
        existePlanoDeContas.appendSql("select CODCTACTB from TCBPLA where CODCTACTB<>0 and CODEMP=:EMP_ORIGEM");
        
        existePlanoDeContas.setNamedParameter("EMP_ORIGEM", empresaPlanoDeContas);
        validate(existePlanoDeContas.executeQuery().next(), "erroEmpresaNaoPossuePlanoDeContas");
        DynamicVO empresaParaCopiar = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", empresaPlanoDeContas);
        
        empresaVO.setProperty("MASCCTA", empresaParaCopiar.asString("MASCCTA"));
      }
      catch (Exception e)
      {
        // Any failure here, including the validation message, is rethrown through
        // MGEModelException.throwMe. The finally block closes the connection either way.
        MGEModelException.throwMe(e);
      }
      finally
      {
        JdbcWrapper.closeSession(jdbc);
      }
    }
    
    validaSociedadeCotaParticipacao(empresaVO);
  }
  
  public void afterInsert(PersistenceEvent event)
    throws Exception
  {
    BigDecimal empCopPla = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.modelcore.dwfdata.listeners.tcb.EmpresaContabilidadeListener.EMPCOPPLA");
    

    DynamicVO empresaVO = (DynamicVO)event.getVo();
    // Same condition as in beforeInsert; here it drives the copy of the account rows themselves.
    if ((empCopPla != null) && (empresaVO.asBigDecimal("CODEMP").equals(empresaVO.asBigDecimal("CODEMPPLACTA")))) {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      logger.info(String.format("Preparando para copiar plano de contas de %1s para %2s", new Object[] { empCopPla, empresaVO.asBigDecimal("CODEMP") }));
      JdbcWrapper jdbc = null;
      try
      {
        jdbc = entityFacade.getJdbcWrapper();
        NativeSql maxQuery = new NativeSql(jdbc);
        // The offset is one above the highest CODCTACTB across the whole table, all companies
        // included. So any positive source code plus the offset lands above every existing code.
        maxQuery.appendSql("select MAX(CODCTACTB)+1 as MAX from TCBPLA");
        

        ResultSet resultSet = maxQuery.executeQuery();
        if (resultSet.next())
        {
          BigDecimal max = resultSet.getBigDecimal("MAX");
          NativeSql sql1 = new NativeSql(jdbc);
          sql1.appendSql("insert into TCBPLA(CODCTACTB,");
          sql1.appendSql("  CODEMP,");
          sql1.appendSql("  CTACTB,");
          sql1.appendSql("  GRAU,");
          sql1.appendSql("  DESCRCTA,");
          sql1.appendSql("  ANALITICA,");
          sql1.appendSql("  CENCUSOBRIG,");
          sql1.appendSql("  CONVSALDOMOEDA,");
          sql1.appendSql("  DTBASECONVMOEDA,");
          sql1.appendSql("  CODCTACTBPAI,ATIVA)");
          // Example: with a maximum code of 500 the offset is 501. Source account 10 with parent 3
          // becomes account 511 with parent 504, so the parent links inside the copy stay
          // consistent.
          sql1.appendSql("  select CODCTACTB + :MAXCTA,");
          sql1.appendSql("    :EMP_DESTINO,");
          sql1.appendSql("    CTACTB,");
          sql1.appendSql("    GRAU,");
          sql1.appendSql("    DESCRCTA,");
          sql1.appendSql("    ANALITICA,");
          sql1.appendSql("    CENCUSOBRIG,");
          sql1.appendSql("    CONVSALDOMOEDA,");
          sql1.appendSql("    DTBASECONVMOEDA,");
          

          sql1.appendSql("    CODCTACTBPAI +");
          // A parent value of -999999999 is carried over as is instead of being shifted.
          sql1.appendSql("    case CODCTACTBPAI when -999999999 then 0 else :MAXCTA end,");
          

          sql1.appendSql("    ATIVA");
          sql1.appendSql("    from TCBPLA");
          sql1.appendSql("    where CODCTACTB<>0 and CODEMP=:EMP_ORIGEM");
          sql1.setNamedParameter("EMP_ORIGEM", empCopPla);
          // The destination is CODEMPPLACTA, which in this branch equals the new company's CODEMP.
          sql1.setNamedParameter("EMP_DESTINO", empresaVO.asBigDecimal("CODEMPPLACTA"));
          sql1.setNamedParameter("MAXCTA", max);
          sql1.executeUpdate();
        }
      }
      catch (Exception e)
      {
        MGEModelException.throwMe(e);
        return;
      }
      finally
      {
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }
  
  public void beforeUpdate(PersistenceEvent event)
    throws Exception
  {
    DynamicVO empresaVO = (DynamicVO)event.getVo();
    ModifingFields fields = event.getModifingFields();
    
    // The mask check runs only when MASCCTA is among the modified fields. The other checks in
    // validation run on every update.
    boolean modificandoMascara = event.getModifingFields().isModifing("MASCCTA");
    validation(empresaVO, modificandoMascara, event.getJdbcWrapper());
    
    if (fields.isModifing("TPOEMPRESA")) {
      validaSociedadeCotaParticipacao(empresaVO);
    }
  }
  
  private void validation(DynamicVO empresaVO, boolean modificandoMascara, JdbcWrapper jdbc)
    throws Exception
  {
    // PERCRATEIO, when present, must lie between 0 and 100 inclusive; compareTo != 1 means not
    // above 100.
    BigDecimal rateio = empresaVO.asBigDecimal("PERCRATEIO");
    if (rateio != null) {
      validate((rateio.compareTo(new BigDecimal(100)) != 1) && (rateio.compareTo(BigDecimal.ZERO) >= 0), "erroRateio");
    }
    Timestamp inicioPeriodoContabil = empresaVO.asTimestamp("DTINICPERCTB");
    Timestamp fimPeriodoContabil = empresaVO.asTimestamp("DTFIMPERCTB");
    Timestamp dataAberturaEmpresa = empresaVO.asTimestamp("DTABERTURA");
    Timestamp referencia = empresaVO.asTimestamp("REFERENCIA");
    
    Calendar calendar = Calendar.getInstance();
    // Field 5 is Calendar.DAY_OF_MONTH, so this moves the opening date to the first of its month.
    // For example, an opening on 15 March lets the accounting period start on or after 1 March.
    calendar.setTime(dataAberturaEmpresa);
    calendar.set(5, 1);
    
    validate(inicioPeriodoContabil.compareTo(calendar.getTime()) >= 0, "erroValidacaoInicioPeriodoContabil");
    
    validate(fimPeriodoContabil.compareTo(inicioPeriodoContabil) >= 0, "erroValidacaoFimPeriodoContabil");
    
    if (referencia != null)
    {
      // A reference date must fall inside the accounting period, bounds included, and must be the
      // first day of a month.
      validate((referencia.compareTo(inicioPeriodoContabil) >= 0) && (referencia.compareTo(fimPeriodoContabil) <= 0), "erroValidacaoDataReferencia");
      calendar.setTime(referencia);
      validate(calendar.get(5) == 1, "erroDiaReferencia");
    }
    
    BigDecimal inicioNumeroLote = empresaVO.asBigDecimal("NROLOTEMNUALINI");
    BigDecimal fimNumeroLote = empresaVO.asBigDecimal("NROLOTEMNUALFIM");
    if ((inicioNumeroLote != null) && (fimNumeroLote != null)) {
      // The manual batch range end must be strictly greater than its start, so equal values fail.
      // If either bound is null the check is skipped.
      validate(fimNumeroLote.compareTo(inicioNumeroLote) == 1, "erroFimNumeroLoteManual");
    }
    boolean permiteAlteracaoQuandoCompartilhado = empresaVO.asBoolean("PERALTQDCOM");
    boolean empresaPodeTerPlanoProprio = empresaVO.asBigDecimal("CODEMP").equals(empresaVO.asBigDecimal("CODEMPPLACTA"));
    // A company using another company's chart may not have PERALTQDCOM set.
    if (!empresaPodeTerPlanoProprio) {
      validate(!permiteAlteracaoQuandoCompartilhado, "erroValidacaoPermiteAlteracaoQuandoCompartilhado");
    }
    if (modificandoMascara) {
      validaAlteracaoMascara(empresaVO, jdbc);
    }
  }
  
  /**
   * On a false check, looks up the message for the key, logs it and throws MGEModelException.
   */
  private void validate(boolean check, String exceptionKey)
    throws Exception
  {
    if (!check)
    {
      String msg = I18nServerSideBundle.getString(exceptionKey, EmpresaContabilidadeListener.class);
      logger.error(msg);
      throw new MGEModelException(msg);
    }
  }
  
  private void validaSociedadeCotaParticipacao(DynamicVO empresaVO)
    throws Exception
  {
    // The check applies when TPOEMPRESA is null or anything other than 1; a type of 1 skips it.
    if ((empresaVO.asBigDecimal("TPOEMPRESA") == null) || 
      (empresaVO.asBigDecimal("TPOEMPRESA").compareTo(BigDecimal.ONE) != 0))
    {
      JdbcWrapper jdbc = null;
      NativeSql sqlValida = null;
      ResultSet rsetValida = null;
      try
      {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        sqlValida = new NativeSql(jdbc);
        
        sqlValida.loadSql(getClass(), "queSociedadeCotaParticipacao.sql");
        sqlValida.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
        
        rsetValida = sqlValida.executeQuery();
        // The query is loaded from queSociedadeCotaParticipacao.sql next to this class. If its
        // first row's first column is above zero, the company is rejected with possuiScpVinculada.
        while ((rsetValida.next()) && (rsetValida.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0)) {
          throw new Exception(
            I18nServerSideBundle.getString("possuiScpVinculada", 
            EmpresaContabilidadeListener.class));
        }
        rsetValida.close();
      }
      finally
      {
        NativeSql.releaseResources(sqlValida);
        JdbcUtils.closeResultSet(rsetValida);
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }
  
  /**
   * Rejects a mask change when the company itself, or the company whose chart it uses, already has
   * an account other than code 0.
   */
  private void validaAlteracaoMascara(DynamicVO empVO, JdbcWrapper jdbc)
    throws Exception
  {
    NativeSql queTemPlanoContas = new NativeSql(jdbc);
    queTemPlanoContas.appendSql("SELECT 1 ");
    queTemPlanoContas.appendSql("FROM TCBPLA PLA ");
    queTemPlanoContas.appendSql("WHERE (PLA.CODEMP = :CODEMP ");
    queTemPlanoContas.appendSql("OR PLA.CODEMP = :CODEMPPLACTA) ");
    queTemPlanoContas.appendSql("AND PLA.CODCTACTB <> 0 ");
    
    queTemPlanoContas.setNamedParameter("CODEMP", empVO.asBigDecimal("CODEMP"));
    queTemPlanoContas.setNamedParameter("CODEMPPLACTA", empVO.asBigDecimal("CODEMPPLACTA"));
    
    ResultSet rset = null;
    try
    {
      rset = queTemPlanoContas.executeQuery();
      if (rset.next()) {
        throw new Exception(
          I18nServerSideBundle.getString("msgMascaraNaoPodeSerAlterada", 
          EmpresaContabilidadeListener.class, empVO
          .asBigDecimal("CODEMP")));
      }
    }
    finally
    {
      // Only the result set is closed here. The wrapper comes from the caller's event and is left
      // open.
      JdbcUtils.closeResultSet(rset);
    }
  }
}
