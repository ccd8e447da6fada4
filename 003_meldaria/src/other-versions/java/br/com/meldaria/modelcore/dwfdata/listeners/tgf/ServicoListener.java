/*
 * Keeps this entity limited to services. Inserts force USOPROD to 'S', and updates are refused for
 * the record whose old CODPROD is zero or when USOPROD is being changed to anything other than
 * 'S'.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

import javax.naming.OperationNotSupportedException;

public class ServicoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO servicoVO = (DynamicVO) event.getVo();
        servicoVO.setProperty("USOPROD", "S");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO servicoVO = (DynamicVO) event.getVo();
        
        // BigDecimal.equals also compares scale, so only an old value of 0 with scale 0 blocks the
        // update, and any non-BigDecimal old value never does. This check runs before the USOPROD
        // check.
        if(BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODPROD"))) {
        	throw new OperationNotSupportedException("Não é permitido fazer alterações no Serviço 0.");
        }
        
        // o campo USOPROD so pode ser alterado para 'S'
        if (event.getModifingFields().isModifing("USOPROD") && !"S".equals(servicoVO.getProperty("USOPROD"))) {
            throw new IllegalArgumentException("Apenas serviços são permitidos nesta entidade!");
        }
    }

}
