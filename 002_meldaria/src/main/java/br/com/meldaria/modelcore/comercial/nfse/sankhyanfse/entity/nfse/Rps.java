/*
 * Mutable Lombok bean holding the Rps header fields, mixing BigDecimal, String, Date and boolean
 * types; object fields stay null and booleans stay false until they are set.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Rps {
    private BigDecimal nunota;
    private BigDecimal num;
    private String serie;
    private String tp;
    private Date dtEms;
    private Date dtEnv;
    private BigDecimal regTrib;
    private String regEspTrib;
    /**
     * Lombok generates isOptSimples and isIncenCultura as the getters for these primitive
     * booleans.
     */
    private boolean optSimples;
    private String incenFiscal;
    private boolean incenCultura;
    private String infoCompl;
    private String amb;
    private String natOp;
    private String destEmail;
    private String serieNfse;
    private BigDecimal aliquotaSn;
}
