package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class FormulaUtil
{
    /**
     * Processa uma fórmula e retorna o bloco de código referente a ela
     */
    public static String prepareFormula(String formula, String blockName)
    {
        String startBlockName = blockName;
        String endBlockName = "END_" + blockName;
        // A null formula yields null.
        if(formula == null)
        {
            return null;
        }
        int startIndex = -1;
        int endIndex = -1;

        // Returns the text between the first blockName and the first END_blockName. For example,
        // "ONSAVE x=1 END_ONSAVE" with "ONSAVE" gives " x=1 ". Without this block, a formula
        // containing no known keywords is returned whole, and otherwise null. A start without its
        // end fails with CORE_E04232.
        startIndex = formula.indexOf(startBlockName);
        if (startIndex < 0)
        {
            if (!existsOthersBlock(formula))
            {
                return formula;
            }
            else
            {
                return null;
            }
        }

        endIndex = formula.indexOf(endBlockName);
        if (endIndex < 0)
            throw SKError.registry(TSLevel.ERROR, "CORE_E04232", new IllegalStateException("Erro na fórmula: O bloco '" + startBlockName +"' não possui seu finalizador '" + endBlockName + "'!"));

        return formula.substring(startIndex + startBlockName.length(), endIndex);
    }

    /**
     * Verifica se um bloco examinado possui outras palavras chave, neste caso, não precisa ser executado, pois não possui o seu bloco específico.
     *
     */
    private static boolean existsOthersBlock(String formula)
    {
        return (formula.indexOf("BEFORE_LOAD") > -1 || formula.indexOf("ONFOCUS") > -1 || formula.indexOf("ONSAVE") > -1 || formula.indexOf("ONFOCUSLOST") > -1 || formula.indexOf("ONAPONTAMENTO") > -1);
    }
}
