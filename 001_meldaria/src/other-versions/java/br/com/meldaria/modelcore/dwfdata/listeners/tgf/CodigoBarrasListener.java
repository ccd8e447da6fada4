/*
 * Validates and stamps product barcode records before insert and update. atualizaDadosAltaracao
 * checks that CODVOL is either the product's own unit or a registered VolumeAlternativo, then
 * records the current user and timestamp. After that, the barcode is checked by
 * LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra: always on insert, and on update only
 * when CODBARRA is being modified.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.Collection;

public class CodigoBarrasListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO cbVO = (DynamicVO)event.getVo();
        // The unit check and stamping run first, so a unit error is reported before any barcode
        // error.
        this.atualizaDadosAltaracao(cbVO);
        (new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade())).validarCadastroCodigoBarras(cbVO.asString("CODBARRA"));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO cbVO = (DynamicVO)event.getVo();
        this.atualizaDadosAltaracao(cbVO);
        if (event.getModifingFields().isModifing("CODBARRA")) {
            (new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(EntityFacadeFactory.getDWFFacade())).validarCadastroCodigoBarras(cbVO.asString("CODBARRA"));
        }

    }

    private void atualizaDadosAltaracao(DynamicVO cbVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        String codVol = cbVO.asString("CODVOL");
        // A null or empty CODVOL skips the unit check but still gets the user and time stamp.
        if (StringUtils.getEmptyAsNull(codVol) != null) {
            DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", (Object) cbVO.getProperty("CODPROD"));
            // The product's main unit is accepted directly; e.g. main unit "UN" and barcode unit
            // "CX" needs a VolumeAlternativo row for this CODPROD and "CX".
            if (!codVol.equals(produtoVO.asString("CODVOL"))) {
                Collection<?> unidadesAlternativas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? and this.CODVOL = ?", new Object[]{cbVO.getProperty("CODPROD"), codVol}));
                if (unidadesAlternativas.isEmpty()) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03506", new Exception("A unidade alternativa '" + codVol + "' não está cadastrada para este produto. Cadastre-a primeiro na aba Unidades Alternativas."));
                }
            }
        }

        // User and timestamp are overwritten on every insert and update, whatever fields changed.
        cbVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
        cbVO.setProperty("DHALTER", TimeUtils.getNow());
    }
}
