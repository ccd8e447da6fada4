/*
 * Session bean offering partner queries, each of which rethrows any exception through
 * MGEModelException.throwMe. The CGC lookup and the overdue validation open a JapeSession,
 * delegate to a fresh ParceiroHellper and close the session in finally. The active-contract check
 * instead runs its own SQL through a JDBC wrapper taken from the DWF entity facade, and releases
 * that wrapper's session in finally. The lifecycle callbacks are empty, so instances hold no state
 * between calls.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParceiroHellper;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MGEUtilsFacadeBean implements SessionBean {
  public BigDecimal getParceiroFromCGC(String cgc) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;

    try {
      // The session is opened before the helper is created so the helper's lookups run inside it;
      // the close in finally releases it on success and on failure alike.
      hnd = JapeSession.open();
      ParceiroHellper parceiro = new ParceiroHellper();
      return parceiro.getParceiroFromCGC(cgc);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    } finally {
      JapeSession.close(hnd);
    }
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
  }

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }


  public Map validarAtrasoParceiro(int codParceiro, int numContrato) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;

    try {
        // Same open, delegate and close sequence as the CGC lookup, with the helper's Map returned
        // unchanged.
        hnd = JapeSession.open();
        ParceiroHellper parceiro = new ParceiroHellper();
        return parceiro.validarAtrasoParceiro(codParceiro, numContrato);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    } finally {
      JapeSession.close(hnd);
    }
  }

  public boolean isParceiroContratoAtivo(int codParceiro) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      StringBuffer sqlBuf = new StringBuffer("SELECT ATIVO,NUMCONTRATO FROM TCSCON CON ");
      sqlBuf.append("WHERE CON.ATIVO = 'S' AND CODPARC = ? AND ");
      // The EXISTS clause keeps a contract only when at least one TCSPSC row of the same contract
      // has SITPROD A or B, so an active contract without such a row does not count.
      sqlBuf.append("EXISTS(SELECT 1 FROM TCSPSC PSC WHERE CON.NUMCONTRATO = PSC.NUMCONTRATO AND PSC.SITPROD IN('A', 'B'))");
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.setTranslateMacros(true);
      jdbc.openSession();
      PreparedStatement ps = jdbc.getPreparedStatement(sqlBuf.toString());
      ps.setBigDecimal(1, BigDecimalUtil.valueOf(codParceiro));
      ResultSet rset = ps.executeQuery();
      // The answer is true as soon as one row matches; the selected columns are never read.
      return rset.next();
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return false;
    } finally {
      // jdbc stays null if the failure happens before getJdbcWrapper returns, hence the guard.
      if (jdbc != null) jdbc.closeSession();
      JapeSession.close(hnd);
    }
  }
}
