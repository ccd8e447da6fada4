/*
 * Checks, before a row is inserted or its project changes, that the referenced company and project
 * are usable. Both hooks lead to one validation that loads the company and the project by primary
 * key. It throws IllegalArgumentException when a required flag is not "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class PrecificacaoPorTopListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validacoes(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // Updates that leave CODPROJ untouched skip validation entirely, even if CODEMP changed.
        if (event.getModifingFields().isModifing("CODPROJ")) {
            DynamicVO vo = (DynamicVO) event.getVo();
            validacoes(vo);
        }
    }

    private void validacoes(DynamicVO vo) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        // An empty CODEMP or CODPROJ skips its own check.
        if (vo.asBigDecimal("CODEMP") != null) {
            DynamicVO projVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", vo.asBigDecimal("CODEMP"));
            if (!"S".equals(projVO.asString("ATIVO"))) {
                throw new IllegalArgumentException("A empresa precisa estar marcada como ativa!");
            }
        }

        if (vo.asBigDecimal("CODPROJ") != null) {
            DynamicVO projVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Projeto", vo.asBigDecimal("CODPROJ"));
            // The project passes only when both ANALITICO and ATIVO are "S"; a null flag fails
            // because the literal is compared against it.
            if (!"S".equals(projVO.asString("ANALITICO")) || !"S".equals(projVO.asString("ATIVO"))) {
                throw new IllegalArgumentException("O projeto deve ser analítico e precisa estar ativo!");
            }
        }
    }

}
