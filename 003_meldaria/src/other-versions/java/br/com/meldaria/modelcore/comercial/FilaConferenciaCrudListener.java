/*
 * Fills the transient STATUSCONFERENCIA field of each note header before it is loaded, deriving it
 * from the linked conference header. No conference yields "AC"; a status outside C-R-F-Z is
 * prefixed with "R" when the conference has an origin (NUCONFORIG not zero). A released note ("L")
 * whose status is "F" goes back to "AC" when its operation type confers at final moment with
 * multiple deliveries and LIBCONF is "S". Lookups run inside a JapeSession that is always closed.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.ArrayList;

public class FilaConferenciaCrudListener extends CRUDServiceListenerAdapter{

    private static final String FIELD_NAME_STATUS = "STATUSCONFERENCIA";
    private static final String AGUARDANDO_CONFERENCIA = "AC";
    /**
     * Registers STATUSCONFERENCIA in the inherited standAloneColumns list.
     */
    public FilaConferenciaCrudListener(){
        standAloneColumns = new ArrayList<String>();
        standAloneColumns.add(FIELD_NAME_STATUS);
     }

    @Override
    public void beforeLoadRecord(DynamicVO cabVO) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            cabVO.setAceptTransientProperties(true);
            DynamicVO conferenciaVO = cabVO.asDymamicVO("CabecalhoConferencia");
            if (conferenciaVO == null) {
                cabVO.setProperty(FIELD_NAME_STATUS, AGUARDANDO_CONFERENCIA);
            } else {
                String status = conferenciaVO.asString("STATUS");
                // Example: status "A" with NUCONFORIG 7 becomes "RA"; "F" keeps its value because
                // it is found in the string.
                if ("C-R-F-Z".indexOf(status) == -1) {
                    if (conferenciaVO.asInt("NUCONFORIG") != 0) {
                        status = "R" + status;
                    }
                }
                if ("L".equals(cabVO.asString("STATUSNOTA")) && "F".equals(status)) {
                    DynamicVO configConferenciaVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
                    if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) 
                            && "S".equals(configConferenciaVO.asString("MULTENTREGAS"))
                            && "S".equals(cabVO.asString("LIBCONF") )) {
                        status = AGUARDANDO_CONFERENCIA;
                    }
                }
                cabVO.setProperty(FIELD_NAME_STATUS, status);
            }
        } catch (Exception e){
            // Any failure, including a missing operation-type configuration, is rethrown through
            // MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
}
