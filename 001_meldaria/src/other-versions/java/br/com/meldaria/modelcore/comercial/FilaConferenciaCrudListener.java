/*
 * Adds computed fields to rows of a conference queue listing. Before each record loads, it derives
 * a conference status from the linked conference header. After the result is fetched, it sets on
 * each note whether its order was printed. STATUSCONFERENCIA is registered as a standalone column
 * and is set on each row as a transient property.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FilaConferenciaCrudListener extends CRUDServiceListenerAdapter {
  private static final String FIELD_NAME_STATUS = "STATUSCONFERENCIA";
  
  private static final String AGUARDANDO_CONFERENCIA = "AC";
  
  public FilaConferenciaCrudListener() {
    this.standAloneColumns = new ArrayList();
    this.standAloneColumns.add("STATUSCONFERENCIA");
  }
  
  @Override
  public void beforeLoadRecord(DynamicVO cabVO) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      cabVO.setAceptTransientProperties(true);
      DynamicVO conferenciaVO = cabVO.asDymamicVO("CabecalhoConferencia");
      if (conferenciaVO == null) {
        // A note with no conference header yet is shown as AC.
        cabVO.setProperty("STATUSCONFERENCIA", "AC");
      } else {
        String status = conferenciaVO.asString("STATUS");
        // Statuses outside C, R, F and Z from a conference with a nonzero NUCONFORIG get an R
        // prefix; for example, "A" with NUCONFORIG 12 becomes "RA".
        if ("C-R-F-Z".indexOf(status) == -1 && 
          conferenciaVO.asInt("NUCONFORIG") != 0)
          status = "R" + status; 
        // A note with STATUSNOTA "L" and status "F" returns to AC when its operation's conference
        // config has MOMENTOCONFERENCIA "F" and MULTENTREGAS "S" and the note has LIBCONF "S".
        if ("L".equals(cabVO.asString("STATUSNOTA")) && "F".equals(status)) {
          DynamicVO configConferenciaVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
          if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && 
            
            "S".equals(configConferenciaVO.asString("MULTENTREGAS")) && 
            "S".equals(cabVO.asString("LIBCONF")))
            status = "AC"; 
        } 
        cabVO.setProperty("STATUSCONFERENCIA", status);
      } 
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    } 
  }
  
  @Override
  public void afterResult(Collection result) throws Exception {
    JdbcWrapper jdbc = null;
    try {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      // One JDBC session serves every row in the loop and is closed in finally even if a lookup
      // fails.
      jdbc.openSession();
      Iterator<DynamicVO> cabVOCollection = result.iterator();
      while (cabVOCollection.hasNext()) {
        DynamicVO cabVO = cabVOCollection.next();
        cabVO.setAceptTransientProperties(true);
        cabVO.setProperty("PEDIDOIMPRESSO", CACHelper.getPedidoImpresso(cabVO.asBigDecimal("NUNOTA"), jdbc));
      } 
    } finally {
      JdbcWrapper.closeSession(jdbc);
    } 
  }
}
