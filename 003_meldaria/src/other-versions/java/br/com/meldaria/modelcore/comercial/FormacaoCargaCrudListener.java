/*
 * Before a load-formation record is loaded, looks up the routes linked to its partner through
 * TGFRTP. When any exist, it copies the first route's DESCRROTA onto the related Parceiro VO. It
 * then recalculates the note item attributes with OrdemCargaUtils.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.OrdemCargaUtils;

import java.util.Collection;

public class FormacaoCargaCrudListener extends CRUDServiceListenerAdapter{
    /** {@inheritDoc} */
    @Override
    public void beforeLoadRecord(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // A null CODPARC is sent as zero; which route counts as first follows the finder's order.
        Collection<DynamicVO> rotasVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Rota", "this.CODROTA IN(SELECT RTP.CODROTA FROM TGFRTP RTP WHERE RTP.CODPARC = ?)", new Object[] {vo.asBigDecimalOrZero("CODPARC")}));

        if(!rotasVO.isEmpty()){
            DynamicVO parceiroVO = vo.asDymamicVO("Parceiro");
            DynamicVO rotaVo = rotasVO.iterator().next();
            parceiroVO.setProperty("DESCRROTA", rotaVo.asString("DESCRROTA"));            
        }
        
        vo = OrdemCargaUtils.calculaAtributosItensNota(vo);
    }

}
