/*
 * Maps each kind of duplicate split to a short letter code and resolves a code back to its
 * constant. The lookup ignores case, and a blank or unknown code gives null.
 */
package br.com.meldaria.modelcore.financeiro.util;

import com.meldaria.util.StringUtils;

public enum DesdobDuplicata
{
    FINANCEIRO_FRETE("F"), OUTRO_FINANCEIRO_FRETE("K"), FRETE_POR_CIDADE("T"), VENDA_DIRETA_VENDEDOR("V"), COMISSAO_VENDEDOR("V"), VENDA_DIRETA_MONTAGENS("M"), VENDA_DIRETA_CLIENTE("C"), VENDA_DIRETA_EMPRESA("E"), ADIANTAMENTO_EMPRESTIMO("ZZ"), FOLHA_DEPARTAMENTO("DP"), FOLHA_TOMADOR("TM"), FOLHA_PAGAMENTO("FP");


    private String value;

    private DesdobDuplicata(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    public static DesdobDuplicata fromString(String s)
    {
        if (StringUtils.getEmptyAsNull(s) != null)
        {
            for (DesdobDuplicata t : DesdobDuplicata.values())
            {
                // Scans in declaration order and returns the first hit, so "v" or "V" yields
                // VENDA_DIRETA_VENDEDOR, never COMISSAO_VENDEDOR, which shares that code.
                if (t.value.equalsIgnoreCase(s))
                {
                    return t;
                }
            }
        }
        return null;
    }
}
