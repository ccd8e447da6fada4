/*
 * Checks who may change or delete relationship (contact) records before they are saved, and keeps
 * a linked system notice in step with each record's next-call schedule. The insert, update and
 * delete hooks read the logged-in user from the session context and compare it with the record's
 * CODUSU. Session flags for telemarketing, partner editing and collection management decide which
 * permission rule applies. Insert and update check that any given NUMOS exists in TCSOSE and stamp
 * DTALTER. When the notice parameter is on, they call inserirAlterarMensagemAviso, which creates,
 * updates or clears the AvisoSistema row and writes its key back into NUAVISO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.FinderException;

public class RelacionamentoListener extends PersistenceEventAdapter
{
  private static final String BR_COM_MELDARIA_MGECOM_PARCEIRO_ALTERA = "br.com.meldaria.mgecom.parceiro.altera";

  /**
   * Rejects an unknown service order, sets the attendant to the logged-in user when none was
   * given, and stamps the change time. If the telemarketing notice parameter is enabled, it also
   * builds the scheduled-call notice.
   */
  public void beforeInsert(PersistenceEvent event) throws Exception
  {
    DynamicVO vo = (DynamicVO)event.getVo();
    validarExistenciaOS(vo.asBigDecimal("NUMOS"));

    // Only an absent CODATENDENTE is filled, so an attendant supplied by the caller is kept.
    if ((vo.getProperty("CODATENDENTE") == null)) {
      vo.setProperty("CODATENDENTE", (BigDecimal)JapeSessionContext.getProperty("usuario_logado"));
    }
    vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
    boolean envAvisoTelemarketing = ((Boolean)MGECoreParameter.getParameter("com.telemarketing.envia.aviso")).booleanValue();
    if (envAvisoTelemarketing)
      inserirAlterarMensagemAviso(vo, event);
  }

  /**
   * Permission checks run only when the logged-in user is not the stored CODUSU, and the first
   * session flag that matches picks the rule. In telemarketing mode, the change fails if only the
   * executor may alter. In partner-editing mode, the method returns at once. In collection mode,
   * user 0 passes and others may change only PENDENTE. In every other case, the user must belong
   * to the owner's queue or be the owner's manager.
   */
  public void beforeUpdate(PersistenceEvent event)
    throws Exception
  {
    DynamicVO newVO = (DynamicVO)event.getVo();
    DynamicVO oldVO = (DynamicVO)event.getOldVO();

    BigDecimal codUsuLog = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");
    BigDecimal codUsuBD = oldVO.asBigDecimal("CODUSU");

    // Users are compared by intValue, so a null CODUSU or a null session user throws
    // NullPointerException here.
    if (codUsuBD.intValue() != codUsuLog.intValue()) {
      if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.Telemarketing", false)) {
        boolean somenteExecPodeAlterar = ((Boolean)MGECoreParameter.getParameter("com.telemarketing.alteracao")).booleanValue();
        if (somenteExecPodeAlterar) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02041", 
            new Exception("Só o executante pode alterar."));
        }
      } else {
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.parceiro.altera", false)) {
          // This return also skips the service-order check, the DTALTER stamp and the notice
          // update below.
          return;
        }
        if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.gerencia.cobranca", false)) {
          // User code 0 bypasses the author rule in collection mode.
          if (BigDecimal.ZERO.compareTo(codUsuLog) == 0) {
            return;
          }

          boolean somenteSituacao = event.getModifingFields().isModifing("PENDENTE");
          // This is true only when PENDENTE is the sole modified field. Changing PENDENTE together
          // with any other field gives a size of 2, so a non-author is rejected.
          somenteSituacao = (somenteSituacao && (event.getModifingFields().size() == 1));

          if ((!codUsuLog.equals(codUsuBD)) && (!somenteSituacao))
          {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02040", 
              new Exception("Essa cobrança foi registrada por \"" + 
              oldVO.asString("Atendente.NOMEUSU") + "\". Somente o campo \"Situação\" pode ser alterada por outro atendente."));
          }
        } else {
          EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
          // Rows of TIPO 'F' for the owner mark a queue. If any exist, the logged-in user must
          // appear under the key (owner, 'F', user).
          FinderWrapper filaFinder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'F'", new Object[] { codUsuBD });
          if (!dwf.findByDynamicFinder(filaFinder).isEmpty()) {
            try {
              dwf.findEntityByPrimaryKey("RelacionamentoUsuario", new Object[] { codUsuBD, "F", codUsuLog });
            }
            catch (FinderException e1)
            {
              throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02039",
                new Exception("Usuário logado não faz parte da fila."));
            }
          }
          else {
            // When the owner has no queue, both conditions must hold: the parameter must let
            // managers alter sub-orders, and the key (user, 'G', owner) must exist. If either
            // fails, the result is CORE_E02038.
            boolean gerentePodeAlterar = ((Boolean)ParameterUtils.getParameter("os.gerente.altera.subos")).booleanValue();
            if (!gerentePodeAlterar) {
              throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02038", 
                new Exception("Usuário logado não tem autorização para alterar este item!"));
            }

            try
            {
              dwf.findEntityByPrimaryKey("RelacionamentoUsuario", new Object[] { codUsuLog, "G", codUsuBD });
            }
            catch (FinderException e) {
              throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02038", 
                new Exception("Usuário logado não tem autorização para alterar este item!"));
            }
          }
        }
      }
    }

    validarExistenciaOS(newVO.asBigDecimal("NUMOS"));

    newVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

    event.getModifingFields().setReavaliate(true);

    boolean envAvisoTelemarketing = ((Boolean)MGECoreParameter.getParameter("com.telemarketing.envia.aviso")).booleanValue();
    if (envAvisoTelemarketing)
      inserirAlterarMensagemAviso(newVO, event);
  }

  /**
   * In collection mode, the linked RelacionamentoCobranca rows and the Relacionamento entity are
   * removed before the author check runs. A non-author other than user 0 then gets CORE_E02043.
   */
  public void beforeDelete(PersistenceEvent event)
    throws Exception
  {
    DynamicVO vo = (DynamicVO)event.getVo();
    BigDecimal codUsuLog = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");
    BigDecimal codUsuBD = vo.asBigDecimal("CODUSU");
    if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.gerencia.cobranca", false)) {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      dwfEntityFacade.removeByCriteria(
        new FinderWrapper("RelacionamentoCobranca", "this.NUREL = ?", 
        new Object[] { vo.asBigDecimal("NUREL") }));

      dwfEntityFacade.findEntityByPrimaryKey("Relacionamento", new Object[] { vo.asBigDecimal("NUREL") }).remove();
      if ((BigDecimal.ZERO.compareTo(codUsuLog) != 0) && (!codUsuLog.equals(codUsuBD))) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02043", 
          new Exception("Somente o atendente que registrou o contato pode excluí-lo."));
      }
    } else {
      // Outside collection mode, a non-author is blocked only in telemarketing mode and only when
      // the executor-only parameter is set.
      if ((codUsuBD.intValue() != codUsuLog.intValue()) && 
          (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.Telemarketing", false))) {
        boolean somenteExecPodeAlterar = ((Boolean)MGECoreParameter.getParameter("com.telemarketing.alteracao")).booleanValue();
        if (somenteExecPodeAlterar) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02042", 
            new Exception("Só o executante pode excluir."));
        }
      }

      boolean envAvisoTelemarketing = ((Boolean)MGECoreParameter.getParameter("com.telemarketing.envia.aviso")).booleanValue();
      if (envAvisoTelemarketing) {
        // A null NUAVISO means no notice is linked, so there is nothing to remove.
        BigDecimal nuAviso = vo.asBigDecimal("NUAVISO");
        if (nuAviso != null)
          removerAviso(nuAviso);
      }
    }
  }

  /**
   * A null NUMOS passes, because no service order is referenced. Otherwise SELECT 1 must return a
   * row, or CORE_E02044 is raised with a localized message. The finally block releases the
   * connection even when the check throws.
   */
  private void validarExistenciaOS(BigDecimal numOS) throws Exception
  {
    if (numOS == null)
      return;

    JdbcWrapper jdbc = null;
    try
    {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = :NUMOS");
      sql.setNamedParameter("NUMOS", numOS);

      boolean existeOS = sql.executeQuery().next();

      if (!existeOS)
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E02044", 
          new Exception(I18nServerSideBundle.getString("validarExistenciaOS", RelacionamentoListener.class))));
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
  }
  /**
   * A notice that cannot be found is ignored. The notice is deleted only when its notification
   * day, with the time cleared, is after today: a notice for tomorrow is removed, while one for
   * today or earlier is kept.
   */
  private void removerAviso(BigDecimal nuAviso) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    PersistentLocalEntity avisoPE = null;
    try {
      avisoPE = dwfEntityFacade
        .findEntityByPrimaryKey("AvisoSistema", nuAviso);
    } catch (FinderException fe) {
      return;
    }

    DynamicVO avisoVO = (DynamicVO)avisoPE.getValueObject();

    Timestamp dtnotificacao = TimeUtils.clearTime(avisoVO.asTimestamp("DTNOTIFICACAO"));
    Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

    if (dtnotificacao.after(dtHoje))
      avisoPE.remove();
  }

  /**
   * Does nothing when there is no DHPROXCHAM or when the scheduled day is already past. A record
   * with PENDENTE set to 'N' loses its notice. Otherwise the existing notice is loaded, or a new
   * one is prepared, then filled from the record and saved. Its key is written back to NUAVISO.
   */
  private void inserirAlterarMensagemAviso(DynamicVO relVO, PersistenceEvent event)
    throws Exception
  {
    if (relVO.asTimestamp("DHPROXCHAM") == null) {
      return;
    }

    SimpleDateFormat ddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    Timestamp dhHoje = new Timestamp(System.currentTimeMillis());
    Timestamp dtHoje = TimeUtils.clearTime(dhHoje);
    Timestamp dtAgendamento = TimeUtils.clearTime(relVO.asTimestamp("DHPROXCHAM"));

    // This exits when today is after the scheduled day. For example, a call set for yesterday
    // returns here, while one set for today or tomorrow continues.
    if ((!dtHoje.before(dtAgendamento)) && (!dtHoje.equals(dtAgendamento))) {
      return;
    }

    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    BigDecimal nuAviso = relVO.asBigDecimal("NUAVISO");
    if ("N".equals(relVO.asString("PENDENTE"))) {
      if (nuAviso != null)
        removerAviso(nuAviso);
      relVO.setProperty("NUAVISO", null);
    } else {
      PersistentLocalEntity pleAviso = null;
      DynamicVO avisoVO = null;
      DynamicVO parceiroVO = null;
      if (nuAviso != null) {
        try {
          pleAviso = dwfEntityFacade.findEntityByPrimaryKey(
            "AvisoSistema", nuAviso);
          avisoVO = (DynamicVO)pleAviso.getValueObject();
        } catch (FinderException e) {
        }
      }
      // When the event type is 4 and DHPROXCHAM is being changed, the old schedule decides whether
      // the existing notice is reused.
      if ((event.getType() == 4) && 
        (event.getModifingFields().isModifing("DHPROXCHAM"))) {
        DynamicVO oldVO = (DynamicVO)event.getOldVO();
        Timestamp oldNotificacao = oldVO.asTimestamp("DHPROXCHAM");
        // The current time is compared with the old call's day at midnight. An old call yesterday
        // at 15:00 clears to yesterday 00:00, which now is after, so the old notice is detached
        // and a new one is created. An old call tomorrow keeps the same notice.
        if ((oldNotificacao == null) || 
          (dhHoje.after(TimeUtils.clearTime(oldNotificacao)))) {
          relVO.setProperty("NUAVISO", null);
          avisoVO = null;
          nuAviso = null;
          pleAviso = null;
        }

      }

      if (avisoVO == null)
      {
        avisoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
      }
      StringBuffer bufDescricao = new StringBuffer();
      // For event type 0, the partner name is looked up by CODPARC, and a missing partner is
      // simply left out of the description. Other events read it through the Parceiro.NOMEPARC
      // reference.
      if (event.getType() == 0) {
        BigDecimal codParc = relVO.asBigDecimal("CODPARC");
        try {
          parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
          bufDescricao.append(parceiroVO.asString("NOMEPARC")).append("<br/>");
        } catch (FinderException e) {
        }
      } else {
        bufDescricao.append(relVO.asString("Parceiro.NOMEPARC")).append("<br/>");
      }
      bufDescricao.append("Telemarketing ");
      bufDescricao.append(relVO.asBigDecimal("NUREL").toString()).append("<br/>");

      avisoVO.setProperty("TITULO", 
        "Telemarketing agendado para " + ddMMyyyyHHmm.format(relVO.asTimestamp("DHPROXCHAM")));
      avisoVO.setProperty("DHCRIACAO", dhHoje);
      avisoVO.setProperty("DTNOTIFICACAO", dtAgendamento);
      avisoVO.setProperty("DTEXPIRACAO", dtAgendamento);
      // The order key is the scheduled time in whole seconds; for example, 90,500 ms becomes 90.
      avisoVO.setProperty("ORDEM", 
        BigDecimalUtil.valueOf(relVO.asTimestamp("DHPROXCHAM").getTime() / 1000L));
      avisoVO.setProperty("DESCRICAO", 
        AutoLinkProcessor.generateLinks(bufDescricao.toString()));
      avisoVO.setProperty("CODUSU", relVO.asBigDecimal("CODUSU"));
      avisoVO.setProperty("TIPO", "P");
      avisoVO.setProperty("IDENTIFICADOR", "NOTIFICACAO_TELEMARKETING");
      avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.BAIXA.getValue());
      // A new notice is created when none was found or the old one was detached; otherwise the
      // existing entity is overwritten.
      if (pleAviso == null)
        pleAviso = dwfEntityFacade.createEntity("AvisoSistema", (EntityVO)avisoVO);
      else {
        pleAviso.setValueObject((EntityVO)avisoVO);
      }
      // The key is read from the entity after it is saved, so a newly created notice's NUAVISO is
      // linked back to the record.
      relVO.setProperty("NUAVISO", ((DynamicVO)pleAviso.getValueObject()).asBigDecimal("NUAVISO"));
    }
    if (event.getType() == 4)
      event.getModifingFields().setReavaliate(true);
  }
}
