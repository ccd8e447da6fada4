/*
 * Maps each presence indicator constant to its string code, read through getValue. The codes run
 * from 0 to 5 and then 9, and the enum offers no lookup from a code back to its constant.
 */
package br.com.meldaria.modelcore.comercial;

public enum IndicadorDePresencaEnum {

    NAO_SE_APLICA("0"),
    OPERACAO_PRESENCIAL("1"),
    NAO_PRESENCIAL_INTERNET("2"),
    NAO_PRESENCIAL_TELEATENDIMENTO("3"),
    NFCE_COM_ENTREGA_A_DOMICILIO("4"),
    PRESENCIAL_FORA_DO_ESTABELECIMENTO("5"),
    NAO_PRESENCIAL_OUTROS("9");

    private String indicadorDePresenca;

    IndicadorDePresencaEnum(String indicadorDePresenca){
        this.indicadorDePresenca = indicadorDePresenca;
    }
    
    public String getValue(){
        return this.indicadorDePresenca;
    }
}
