/*
 * Maintains certification rule records tied to a Regras entry. Before insert it can assign
 * SEQUENCIA from the numbering table, validates the 'Não Visualizar' flag FILTRAR for user-type
 * rows, and forces FILTRAR to "N" when the rule has a secondary instance. Before update it
 * revalidates only when FILTRAR itself is changing on a user-type row.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import javax.ejb.FinderException;

public class CertificacaoRegraListener extends PersistenceEventAdapter {

    /**
     * TIPO value that marks a user-type certification.
     */
    private static final String USUARIO = "U";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        boolean insereSequencia = false;
        DynamicVO certRegraVO = (DynamicVO) event.getVo();

        if (JapeSession.getProperty("insert.sequencia") != null) {
            // Only the exact string "true" enables numbering; any other value, or an absent
            // property, leaves SEQUENCIA untouched.
            insereSequencia = "true".equals((String) JapeSession.getProperty("insert.sequencia"));
        }

        if (insereSequencia) {
            certRegraVO.setProperty("SEQUENCIA", ComercialUtils.pegaCodigoTGFNUM("SEQUENCIA", "CertificacaoRegra", "TGFCER"));
        }

        // For a user-type row with FILTRAR "S", a rule with INSTSEC makes the insert fail here,
        // before the silent reset below is reached.
        if (CertificacaoRegraListener.USUARIO.equals(certRegraVO.asString("TIPO")) && "S".equals(certRegraVO.asString("FILTRAR"))) {
            validarVisualizacaoRegras(certRegraVO);
        }

        // This lookup has no FinderException handling, unlike validarVisualizacaoRegras, so a
        // failure here propagates.
        DynamicVO regraVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Regras", new Object[]{certRegraVO.asBigDecimal("CODREGRA")});
        // getEmptyAsNull treats an empty INSTSEC as not informed; any other value forces FILTRAR
        // to "N" for every TIPO.
        if (StringUtils.getEmptyAsNull(regraVO.asString("INSTSEC")) != null) {
            certRegraVO.setProperty("FILTRAR", "N");
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        if (CertificacaoRegraListener.USUARIO.equals(vo.asString("TIPO")) && event.getModifingFields().isModifing("FILTRAR")) {
            validarVisualizacaoRegras(vo);
        }
    }

    private void validarVisualizacaoRegras(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            DynamicVO regraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Regras", new Object[]{vo.asBigDecimal("CODREGRA")});
            // Fails only when the rule has a secondary instance and the row asks to filter.
            if (StringUtils.getEmptyAsNull(regraVO.asString("INSTSEC")) != null && "S".equals(vo.asString("FILTRAR"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04457", new Exception(String.format("Não é possível marcar o campo 'Não Visualizar', pois a regra \"%s - %s\" possui 'Instância Secundária' informada.", vo.asBigDecimal("CODREGRA"), regraVO.asString("DESCRREGRA"))));
            }
        } catch (FinderException ignore) {
        }
    }

}
