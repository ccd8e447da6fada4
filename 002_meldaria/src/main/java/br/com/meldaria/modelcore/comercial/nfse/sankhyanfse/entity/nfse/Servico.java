/*
 * Mutable holder of 24 fields, two of them nested Imposto and ConstCivil objects, with Lombok
 * accessors, an empty constructor and an all-arguments constructor.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.nfse;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Servico {
    /**
     * The all-arguments constructor takes fields in declaration order, so reordering same-typed
     * fields silently swaps values for positional callers.
     */
    private Imposto imp;
    private ConstCivil constCivil;
    /**
     * Amounts are primitive doubles that read 0.0 when unset, whereas qtd is a BigDecimal that
     * stays null until assigned.
     */
    private double vlrUnit;
    private String codVol;
    private BigDecimal qtd;
    private double vlrTotal;
    private double valorLiquido;
    private double vlrDed;
    private double outRetenc;
    private double descTotal;
    private double descIncond;
    private double descCond;
    private String itemLC116;
    private double issRet;
    private String numProc;
    private String cnae;
    private String codTribMun;
    private String cmfIncidencia;
    private String ufPrestacaoServico;
    private String municipioPrestacaoServico;
    private String descr;
    private String obs;
    private String codNbs;
    private String desdobroNac;
}
