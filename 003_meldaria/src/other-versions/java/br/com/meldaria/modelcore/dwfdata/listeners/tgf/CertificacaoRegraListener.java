/*
 * Checks and adjusts CertificacaoRegra rows against their Regras rule, found by CODREGRA. FILTRAR
 * = 'S' is not allowed when the rule has a non-blank INSTSEC. For TIPO 'U' the save is refused
 * with a message, while on insert of any other TIPO FILTRAR is quietly reset to 'N'. An insert may
 * also draw a SEQUENCIA number when the session asks for it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import javax.ejb.FinderException;

public class CertificacaoRegraListener extends PersistenceEventAdapter {
    /**
     * The TIPO value for which a FILTRAR conflict throws instead of being corrected.
     */
    private static final String USUARIO = "U";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		boolean insereSequencia = false;
		
		DynamicVO certRegraVO = (DynamicVO) event.getVo();
		
		// Numbering is switched on only by the exact string "true" in insert.sequencia. An absent
		// property or any other value leaves SEQUENCIA as sent.
		if(JapeSession.getProperty("insert.sequencia") != null) {
			insereSequencia = "true".equals((String)JapeSession.getProperty("insert.sequencia"));
		} 
		
		if (insereSequencia) {
			certRegraVO.setProperty("SEQUENCIA", ComercialUtils.pegaCodigoTGFNUM("SEQUENCIA", "CertificacaoRegra", "TGFCER"));
		}

        if (USUARIO.equals(certRegraVO.asString("TIPO")) && ("S".equals(certRegraVO.asString("FILTRAR")))) {
            validarVisualizacaoRegras(certRegraVO);
        }

        // Unlike validarVisualizacaoRegras, this lookup lets the exception for a missing rule
        // escape. Example: a TIPO other than 'U' with FILTRAR 'S' and a rule whose INSTSEC is set
        // is saved with FILTRAR 'N'; with TIPO 'U' the check above has already thrown.
        DynamicVO regraVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Regras", new Object[]{certRegraVO.asBigDecimal("CODREGRA")});
        if(StringUtils.getEmptyAsNull((String) regraVO.asString("INSTSEC")) != null) {
            certRegraVO.setProperty("FILTRAR", "N");
        }
	}

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        // On update the check runs only when FILTRAR itself changes, and no automatic reset is
        // applied.
        if (USUARIO.equals(vo.asString("TIPO")) && event.getModifingFields().isModifing("FILTRAR")) {
            validarVisualizacaoRegras(vo);
        }
    }

    /**
     * Throws only when INSTSEC is non-blank and FILTRAR is 'S' together; a rule that cannot be
     * found passes without error.
     */
    private void validarVisualizacaoRegras(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            DynamicVO regraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Regras", new Object[]{vo.asBigDecimal("CODREGRA")});
            if (StringUtils.getEmptyAsNull(regraVO.asString("INSTSEC")) != null && "S".equals(vo.asString("FILTRAR"))) {
                throw new Exception(String.format("Não é possível marcar o campo 'Não Visualizar', pois a regra \"%s - %s\" possui 'Instância Secundária' informada.",
                        vo.asBigDecimal("CODREGRA"), regraVO.asString("DESCRREGRA")));
            }
        } catch (FinderException ex) {
            // Regra não encontrada: nada a validar
        }
    }
}
