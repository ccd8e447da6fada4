/*
 * Prevents two analyses for the same exercise, goal and starting period. Inserts are always
 * checked, while updates are checked only when one of the three key fields changes. Any match
 * found through the DWF facade aborts the write with CORE_E00821.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.util.Collection;

public class EfeitoProblemaListener extends PersistenceEventAdapter {

    public EfeitoProblemaListener() {

    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaDuplicidadeRegistro((DynamicVO)event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        // isModifingAny takes the field names as one comma-separated string, and updates that
        // touch none of CODEXE, NUMET or PERINI skip the lookup.
        if (modFields.isModifingAny("CODEXE,NUMET,PERINI")) {
            validaDuplicidadeRegistro((DynamicVO)event.getVo());
        }
    }

    private void validaDuplicidadeRegistro(DynamicVO vo) throws Exception {
        // With no PERINI or no NUMET the record is never checked for duplicates, while a null
        // CODEXE is still passed to the finder.
        if(vo.asTimestamp("PERINI") != null && vo.asBigDecimal("NUMET") != null) {
        	Collection<DynamicVO> analisesVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("EfeitoProblema", "this.CODEXE = ? AND this.NUMET = ? AND this.PERINI = ?", new Object[]{vo.asBigDecimal("CODEXE"), vo.asBigDecimal("NUMET"), vo.asTimestamp("PERINI")}));
            if(!analisesVO.isEmpty()) {
                // The message lists goal, then exercise, then PERINI formatted as "dd/MM/yyyy
                // HH:mm", for example "Meta: 5, Exercício: 2, Período: ...".
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00821", new PersistenceException(String.format("Já existe Análise para a Meta: %s, Exercício: %s, Período: %s", vo.asBigDecimal("NUMET"), vo.asBigDecimal("CODEXE"), TimeUtils.buildPrintableTimestamp(vo.asTimestamp("PERINI").getTime(), "dd/MM/yyyy HH:mm"))));
            }
        }
    }
}
