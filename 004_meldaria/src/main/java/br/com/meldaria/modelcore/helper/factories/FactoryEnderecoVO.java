/*
 * Assembles an address record as a DynamicVOPojo: the constructor sets its primary key and
 * ENDERECO, and the other methods set DTREC or the S/N flags PICKING and EXCLCONF. Every method
 * changes and returns the same single instance, so calls can be chained in any order before cria()
 * hands it out.
 */
package br.com.meldaria.modelcore.helper.factories;

import br.com.meldaria.jape.vo.DynamicVOPojo;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class FactoryEnderecoVO {

    private DynamicVOPojo endVO = new DynamicVOPojo();

    public FactoryEnderecoVO(BigDecimal codEnd, String endereco) {
        endVO = comCodEnd(codEnd);
        endVO = comEndereco(endereco);
    }

    private DynamicVOPojo comEndereco(String endereco) {
        endVO.setProperty("ENDERECO", endereco);
        return endVO;
    }

    public DynamicVOPojo comCodEnd(BigDecimal codEnd) {
        endVO.setPrimaryKey(codEnd);
        return endVO;
    }

    public DynamicVOPojo comPicking() {
        endVO.setProperty("PICKING", "S");
        return endVO;
    }

    /**
     * PICKING and EXCLCONF each hold one value, so a later com/sem call overwrites an earlier one
     * and the last call wins.
     */
    public DynamicVOPojo semPicking() {
        endVO.setProperty("PICKING", "N");
        return endVO;
    }

    public DynamicVOPojo comDtRec(Timestamp dtRec) {
        endVO.setProperty("DTREC", dtRec);
        return endVO;
    }

    public DynamicVOPojo cria() {
        return endVO;
    }

    public DynamicVOPojo comCheckout() {
        endVO.setProperty("EXCLCONF", "S");
        return endVO;
    }

    public DynamicVOPojo semCheckout() {
        endVO.setProperty("EXCLCONF", "N");
        return endVO;
    }
}
