/*
 * Service methods for a scheduled maintenance stop. One reads the active stop from
 * ManutencaoProgramadaUtil and writes its date, minutes left, message and unavailable hours into
 * the response body. One stores a new stop from the request as a ManutencaoProgramada entity and
 * then makes it the active one, and one deactivates it. Every failure passes through
 * throwsMGEExceptionRollingBack, which marks the container transaction rollback-only before
 * rethrowing, so setSessionContext must have supplied the context first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ManutencaoProgramadaUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ManutencaoProgramadaSPBean extends BaseSPBean implements SessionBean {
  private static final long serialVersionUID = 1L;
  /**
   * Used only for setRollbackOnly in the error path; it is null until the container calls
   * setSessionContext.
   */
  private SessionContext context;

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    context = ctx;
  }

  public void getManutencaoAtiva(ServiceContext ctx) throws Exception {
    try {
      ManutencaoProgramadaUtil.ManutencaoProgramadaInfo mpInfo = ManutencaoProgramadaUtil.getManutencaoAtiva();

      // With no active stop nothing is added, so the caller gets an empty body rather than an
      // error.
      if (mpInfo != null) {
        Element mpInfoElem = new Element("mpInfo");

        // Output is day/month/year with 24-hour hours and minutes, unlike the millisecond input
        // that registrarManutencao expects.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        Element dtParadaElem = new Element("dtParada");
        dtParadaElem.setText(sdf.format(mpInfo.dhParada));
        mpInfoElem.addContent(dtParadaElem);

        Element tempoRestanteElem = new Element("minutosRestantes");
        // Minutes between the stop time and the current clock, taken at the moment the response is
        // built.
        long minutosRestantes = TimeUtils.getDifferenceInMinutes(mpInfo.dhParada, new Timestamp(System.currentTimeMillis()), false);
        tempoRestanteElem.setText(String.valueOf(minutosRestantes));
        mpInfoElem.addContent(tempoRestanteElem);

        Element msgMPElem = new Element("msgMP");
        msgMPElem.setText(mpInfo.mensagem);
        mpInfoElem.addContent(msgMPElem);

        Element hrIndispElem = new Element("hrIndisp");
        hrIndispElem.setText(mpInfo.tempoIndisponivel.toString());
        mpInfoElem.addContent(hrIndispElem);

        ctx.getBodyElement().addContent(mpInfoElem);
      }
    } catch (Exception e) {
      throwsMGEExceptionRollingBack(e);
    }
  }

  public void registrarManutencao(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      Element mpInfo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "mpInfo");

      BigDecimal codUsu = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
      // dtParada arrives as epoch milliseconds; a missing or non-numeric child makes the Long
      // constructor throw NumberFormatException, which ends in the rollback path.
      Timestamp dtParada = new Timestamp((new Long(mpInfo.getChildText("dtParada"))).longValue());
      // hrIndisp must be a decimal string; a missing child gives null and the BigDecimal
      // constructor fails.
      BigDecimal hrIndisp = new BigDecimal(mpInfo.getChildText("hrIndisp"));
      String msgMP = mpInfo.getChildText("msgMP");

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO manutencaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ManutencaoProgramada");
      manutencaoVO.setProperty("CODUSU", codUsu);
      manutencaoVO.setProperty("DHPARADA", dtParada);
      manutencaoVO.setProperty("HRINDISP", hrIndisp);
      manutencaoVO.setProperty("MSGMP", msgMP);
      // The entity is created before the active info is replaced, so a failed insert leaves the
      // previously active stop in place.
      dwfFacade.createEntity("ManutencaoProgramada", (EntityVO)manutencaoVO);

      ManutencaoProgramadaUtil.setManutencaoProgramadaAtiva(new ManutencaoProgramadaUtil.ManutencaoProgramadaInfo(dtParada, hrIndisp, msgMP));
    } catch (Exception e) {
      throwsMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  public void cancelarManutencao(ServiceContext ctx) throws Exception {
    try {
      ManutencaoProgramadaUtil.desativarManutencaoProgramada();
    } catch (Exception e) {
      throwsMGEExceptionRollingBack(e);
    }
  }

  private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
    // Rollback is flagged before throwing so the transaction is undone even though the exception
    // reaches the caller.
    context.setRollbackOnly();
    MGEModelException.throwMe(e);
  }
}
