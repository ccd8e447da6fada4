package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Guards note model headers on insert, update and delete. Insert and update stamp the logged user
 * and the change time, and insert also defaults the negotiation/movement date and time. validaTop
 * checks that the chosen TOP has a version in force at a reference time and records that version's
 * DHALTER. On update, that check runs only when CODTIPOPER changes. Deletion is refused while
 * stock operations still point at the model.
 */
public class CabecalhoNotaModeloListener extends PersistenceEventAdapter {

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO notaVO = (DynamicVO) event.getVo();
    validaTop(notaVO, true);
    // getRequiredProperty supplies the logged user; the same code fills both CODUSU and CODUSUINC.
    BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
    notaVO.setProperty("CODUSU", codUsuLogado);
    notaVO.setProperty("CODUSUINC", codUsuLogado);
    notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
    Timestamp hoje = new Timestamp(TimeUtils.getToday());
    if (notaVO.asTimestamp("DTNEG") == null) {
      notaVO.setProperty("DTNEG", hoje);
    }
    
    if (notaVO.asTimestamp("DTMOV") == null) {
      notaVO.setProperty("DTMOV", hoje);
    }
    
    if (notaVO.asBigDecimal("HRMOV") == null) {
      // HRMOV is stored as the time-of-day digits, e.g. 14:05:09 becomes 140509.
      notaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
    }
    
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO notaVO = (DynamicVO) event.getVo();
    BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
    notaVO.setProperty("CODUSU", codUsuLogado);
    notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
    ModifingFields modFields = event.getModifingFields();
    if (modFields.isModifing("CODTIPOPER")) {
      validaTop(notaVO, false);
    }
    modFields.setReavaliate(true);
  }

  /**
   * The reference time is "now" on insertion. On update it is the model's DTMOV joined with HRMOV,
   * where a null HRMOV counts as zero. The query keeps the TOP version with the greatest DHALTER
   * not after that time. No such version raises CORE_E02833 on insert and CORE_E02832 on update.
   */
  private void validaTop(DynamicVO vo, Boolean isInsertion) throws Exception {
    Timestamp dtRef = null;
    if (isInsertion.booleanValue()) {
      dtRef = TimeUtils.getNow();
    } else {
      dtRef = TimeUtils.concatDateAndTime(vo.asTimestamp("DTMOV"), TimeUtils.bigDecimal2Timestamp(vo.asBigDecimalOrZero("HRMOV")));
    }
    
    JdbcWrapper jdbc = null;

    try {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      NativeSql queTop = new NativeSql(jdbc);
      queTop.appendSql("SELECT T1.CODTIPOPER, ");
      queTop.appendSql("\t\t\tT1.DHALTER, ");
      queTop.appendSql("\t\t\tT1.TIPMOV ");
      queTop.appendSql("\t\t\tFROM TGFTOP T1 ");
      queTop.appendSql("\t\t\tWHERE T1.CODTIPOPER = :CODTIPOPER ");
      queTop.appendSql("\t\t\tAND T1.DHALTER =   ( SELECT MAX( DHALTER ) FROM TGFTOP T2 ");
      queTop.appendSql("\t\t\t                     WHERE T2.CODTIPOPER = :CODTIPOPER ");
      queTop.appendSql("\t\t\t                     AND T2.DHALTER    <= :DTREF) ");

      ResultSet rset = null;

      try {
        queTop.setNamedParameter("CODTIPOPER", vo.asBigDecimal("CODTIPOPER"));
        queTop.setNamedParameter("DTREF", dtRef);
        rset = queTop.executeQuery();

        if (!(rset.next())) {
          if (isInsertion.booleanValue()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02833", new PersistenceException("Top inválida"));
          }
          throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02832", new PersistenceException("Top inválida. Somente TOPs com configurações anteriores à \"Data do movimento\" do modelo podem ser utilizadas."));
        }

        // The TOP's movement type passes if it appears in the accepted-code string or equals the
        // model's own TIPMOV; otherwise CORE_E02834 is raised.
        if (("J-Q-L-T-V-P-D-C-O-E-F-8-3-4-N".indexOf(rset.getString("TIPMOV")) == -1) && (!(rset.getString("TIPMOV").equals(vo.asString("TIPMOV"))))) {
          throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02834", new PersistenceException("Tipo de Movimento inválido nesta opção."));
        }

        // Pins the model to the exact TOP version found, using its DHALTER.
        vo.setProperty("DHTIPOPER", rset.getTimestamp("DHALTER"));
      } finally {
        JdbcUtils.closeResultSet(rset);
      } 
    }finally{
      JdbcWrapper.closeSession(jdbc);
    }
  }

  @SuppressWarnings("rawtypes")
  public void beforeDelete(PersistenceEvent event) throws Exception {
    DynamicVO cabVO = (DynamicVO) event.getVo();
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    // Any stock operation whose NUNOTAMODELO equals this header's NUNOTA blocks the delete with
    // CORE_E02835.
    Collection operEstoqs = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OperacoesEstoque", "this.NUNOTAMODELO = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
    if ((operEstoqs != null) && (!(operEstoqs.isEmpty()))){
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02835", new Exception("Existem operações de estoque relacionadas com este modelo."));
    }
  }
}
