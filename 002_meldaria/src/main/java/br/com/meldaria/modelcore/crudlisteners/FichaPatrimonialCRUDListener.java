/*
 * Post-processes every asset record in a query result. Accumulated depreciation is netted out of
 * the linked balance. Display fields are filled from the CabecalhoNota records that the asset's
 * note numbers point to. Each nonzero note number costs one primary-key lookup through the DWF
 * facade, so a result of many assets can trigger several lookups per record.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class FichaPatrimonialCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void afterResult(final Collection result) throws Exception {
        final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Iterator ite = result.iterator();
        while (ite.hasNext()){
            DynamicVO imobilizadoVO = (DynamicVO) ite.next();
            DynamicVO saldoImobilizadoVO = (DynamicVO) imobilizadoVO.asDymamicVO("saldoImobilizado");

            if (saldoImobilizadoVO != null) {
                // The subtraction happens only when both SALDO and TOTALDEP are nonzero. For
                // example, SALDO 1000 and TOTALDEP 250 leave SALDO 750. With TOTALDEP 0, SALDO
                // stays as it was read.
                if(saldoImobilizadoVO.asBigDecimal("SALDO").compareTo(BigDecimal.ZERO) != 0 &&
                        saldoImobilizadoVO.asBigDecimal("TOTALDEP").compareTo(BigDecimal.ZERO) != 0) {
                    saldoImobilizadoVO.setProperty("SALDO", saldoImobilizadoVO.asBigDecimal("SALDO")
                            .subtract(saldoImobilizadoVO.asBigDecimal("TOTALDEP")));
                }
            }

            if (imobilizadoVO != null){
                // A note number of 0 counts as absent, and the matching fields are then left
                // unset. NUNOTASAIDA supplies the outgoing note number, the holder's partner code
                // and the holder's name from that note's Parceiro.
                if (imobilizadoVO.asInt("NUNOTASAIDA") != 0){
                    DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", imobilizadoVO.asBigDecimal("NUNOTASAIDA"));
                    DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
                    imobilizadoVO.setProperty("NFSAIDA", cabVO.asBigDecimal("NUMNOTA"));
                    imobilizadoVO.setProperty("CODPOSSUIDOR", cabVO.asBigDecimal("CODPARC"));
                    imobilizadoVO.setProperty("NOMEPOSSUIDOR", parceiroVO.asString("RAZAOSOCIAL"));
                }
                // NUNOTADEV supplies the return note number and, from DTENTSAI, the return date.
                // NUNOTADEVVENDA supplies only a note number.
                if (imobilizadoVO.asInt("NUNOTADEV") != 0){
                    DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", imobilizadoVO.asBigDecimal("NUNOTADEV"));
                    imobilizadoVO.setProperty("NFRETORNO", cabVO.asBigDecimal("NUMNOTA"));
                    imobilizadoVO.setProperty("DTRETORNO", cabVO.asTimestamp("DTENTSAI"));
                }
                if (imobilizadoVO.asInt("NUNOTADEVVENDA") != 0) {
                    DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", imobilizadoVO.asBigDecimal("NUNOTADEVVENDA"));
                    imobilizadoVO.setProperty("NFDEVVENDA", cabVO.asBigDecimal("NUMNOTA"));
                }
                // The NUMNOTA field is overwritten with the number read from the note whose key is
                // in NUNOTA.
                if (imobilizadoVO.asInt("NUNOTA") != 0) {
                    DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", imobilizadoVO.asBigDecimal("NUNOTA"));
                    imobilizadoVO.setProperty("NUMNOTA", cabVO.asBigDecimal("NUMNOTA"));
                }
            }
        }
    }

}
