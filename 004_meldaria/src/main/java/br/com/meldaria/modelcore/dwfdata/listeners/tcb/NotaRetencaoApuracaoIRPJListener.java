/*
 * Keeps the withheld totals VLRIRPJRETCOMP and VLRCSLLRETCOMP of an ApuracaoIRPJ row in step with
 * the rows of this entity that have RETEMIRPJCSLL set. The insert, update and delete handlers all
 * feed atualizarTabela, which tells the cases apart by which of its two VOs is null: insert passes
 * only the new row, delete only the old one, and update both. The matching ApuracaoIRPJ is looked
 * up by the row's CODEMP and REFERENCIA, adjusted by its VLRIRPJ and VLRCSLL, and saved through
 * the DWF facade inside a Jape session opened and closed on each call.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class NotaRetencaoApuracaoIRPJListener extends PersistenceEventAdapter {

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        atualizarTabela((DynamicVO) event.getOldVO(), (DynamicVO) event.getVo());
    }


    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        atualizarTabela(null, (DynamicVO) event.getVo());
    }


    /**
     * Runs before the delete, while the row being removed is still the event VO. It is passed as
     * the old VO so that its amounts are subtracted.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        atualizarTabela((DynamicVO) event.getVo(), null);
    }


    private void atualizarTabela(DynamicVO oldVo, DynamicVO newVo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        // The session is closed in finally, so it is released even when the lookup or the save
        // throws.
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            if (oldVo == null) {//insert
                // On insert only a flagged row contributes; an unflagged one leaves ApuracaoIRPJ
                // untouched.
                if (newVo.asBoolean("RETEMIRPJCSLL")) {
                    DynamicVO apuracaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApuracaoIRPJ",
                            new Object[] { newVo.asBigDecimal("CODEMP"), newVo.asTimestamp("REFERENCIA") });
                    apuracaoVO.setProperty("VLRIRPJRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRIRPJRETCOMP").add((newVo.asBigDecimalOrZero("VLRIRPJ"))));
                    apuracaoVO.setProperty("VLRCSLLRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRCSLLRETCOMP").add((newVo.asBigDecimalOrZero("VLRCSLL"))));
                    dwfEntityFacade.saveEntity("ApuracaoIRPJ", (EntityVO) apuracaoVO);
                }
            } else if (newVo == null) {//delete
                if (oldVo.asBoolean("RETEMIRPJCSLL")) {
                    DynamicVO apuracaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApuracaoIRPJ",
                            new Object[] { oldVo.asBigDecimal("CODEMP"), oldVo.asTimestamp("REFERENCIA") });
                    apuracaoVO.setProperty("VLRIRPJRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRIRPJRETCOMP").subtract(oldVo.asBigDecimalOrZero("VLRIRPJ")));
                    apuracaoVO.setProperty("VLRCSLLRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRCSLLRETCOMP").subtract(oldVo.asBigDecimalOrZero("VLRCSLL")));
                    dwfEntityFacade.saveEntity("ApuracaoIRPJ", (EntityVO) apuracaoVO);
                }
            } else { //update
                // In the update branch the ApuracaoIRPJ key always comes from the new row, and the
                // branch depends on how the flag moved. False to true adds the new amounts, true
                // to false subtracts the old ones, true to true applies the difference, and false
                // to false leaves the totals alone.
                if (newVo.asBoolean("RETEMIRPJCSLL") && !oldVo.asBoolean("RETEMIRPJCSLL")) {
                    //caso um novo registro recebeu vinculação
                    DynamicVO apuracaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApuracaoIRPJ",
                            new Object[] { newVo.asBigDecimal("CODEMP"), newVo.asTimestamp("REFERENCIA") });
                    apuracaoVO.setProperty("VLRIRPJRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRIRPJRETCOMP").add((newVo.asBigDecimalOrZero("VLRIRPJ"))));
                    apuracaoVO.setProperty("VLRCSLLRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRCSLLRETCOMP").add((newVo.asBigDecimalOrZero("VLRCSLL"))));
                    dwfEntityFacade.saveEntity("ApuracaoIRPJ", (EntityVO) apuracaoVO);
                } else if (oldVo.asBoolean("RETEMIRPJCSLL") && !newVo.asBoolean("RETEMIRPJCSLL")) {
                    //Caso um registro tenha sido desvinculado
                    DynamicVO apuracaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApuracaoIRPJ",
                            new Object[] { newVo.asBigDecimal("CODEMP"), newVo.asTimestamp("REFERENCIA") });
                    apuracaoVO.setProperty("VLRIRPJRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRIRPJRETCOMP").subtract(oldVo.asBigDecimalOrZero("VLRIRPJ")));
                    apuracaoVO.setProperty("VLRCSLLRETCOMP",
                            apuracaoVO.asBigDecimalOrZero("VLRCSLLRETCOMP").subtract(oldVo.asBigDecimalOrZero("VLRCSLL")));
                    dwfEntityFacade.saveEntity("ApuracaoIRPJ", (EntityVO) apuracaoVO);
                } else if (oldVo.asBoolean("RETEMIRPJCSLL") && newVo.asBoolean("RETEMIRPJCSLL")) {
                    //Caso em algum campo de valor foi alterado
                    DynamicVO apuracaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ApuracaoIRPJ",
                            new Object[] { newVo.asBigDecimal("CODEMP"), newVo.asTimestamp("REFERENCIA") });
                    // Example: with VLRIRPJRETCOMP at 100, an old VLRIRPJ of 10 and a new one of
                    // 15, the total becomes 100 + 15 - 10 = 105. Unchanged amounts leave it as it
                    // was.
                    apuracaoVO.setProperty("VLRIRPJRETCOMP", apuracaoVO.asBigDecimalOrZero("VLRIRPJRETCOMP")
                            .add((newVo.asBigDecimalOrZero("VLRIRPJ"))).subtract(oldVo.asBigDecimalOrZero("VLRIRPJ")));
                    apuracaoVO.setProperty("VLRCSLLRETCOMP", apuracaoVO.asBigDecimalOrZero("VLRCSLLRETCOMP")
                            .add((newVo.asBigDecimalOrZero("VLRCSLL"))).subtract(oldVo.asBigDecimalOrZero("VLRCSLL")));
                    dwfEntityFacade.saveEntity("ApuracaoIRPJ", (EntityVO) apuracaoVO);
                }
            }


        } finally {
            JapeSession.close(hnd);
        }
    }
}
