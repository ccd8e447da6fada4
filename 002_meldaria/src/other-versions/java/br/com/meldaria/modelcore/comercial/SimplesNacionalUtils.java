/*
 * Validates the "Tipo de Partilha/Anexo" value against the newer annex scheme. Once any TGFARM
 * record exists, options 5 and 6 are rejected with a registered CORE_E06797 error. Other values
 * pass through.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class SimplesNacionalUtils {

    public interface TipoPartilhaAnexo {
        int ANEXO_I = 1;
        int ANEXO_II = 2;
        int ANEXO_III = 3;
        int ANEXO_IV = 4;
        /**
         * Annex V takes 7 because 5 and 6 already hold the older service options.
         */
        int ANEXO_V = 7;
        int SERVICOS_ATIV_FISICA_COMPUTACAO_ADM = 5;
        int SERVICOS_ATIV_INTELECTUAL_MEDICIA_ENGENHARIA = 6;
    }

    public static void validarTipoPartilhaAnexo(BigDecimal tipoPartilhaAnexo) throws Exception {
        // COUNT(1) over TGFARM with no filter. With zero rows, every type is accepted, including 5
        // and 6.
        if (NativeSql.getBigDecimal("COUNT(1)", "TGFARM", null).compareTo(BigDecimal.ZERO) > 0) {
            // A null type becomes 0, which is neither 5 nor 6 and so passes.
            final int tipoPartilhaAnexoAux = BigDecimalUtil.getValueOrZero(tipoPartilhaAnexo).intValue();
            if (tipoPartilhaAnexoAux == TipoPartilhaAnexo.SERVICOS_ATIV_FISICA_COMPUTACAO_ADM
                    || tipoPartilhaAnexoAux == TipoPartilhaAnexo.SERVICOS_ATIV_INTELECTUAL_MEDICIA_ENGENHARIA) {
                // SKError.registry is given a new IllegalArgumentException, and its result is cast
                // back and thrown. For example, type 6 with one TGFARM row ends here.
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06797", 
                        new IllegalArgumentException("Existe registro de Apura\u00e7\u00e3o da Receita criado nesta base, portanto as op\u00e7\u00f5es \"5 - Servi\u00e7os de Atividades F\u00edsicas, Computa\u00e7\u00e3o, Adm. e Loc. de Im\u00f3veis de Terceiros, Outros\" e \n"
                                + "\"6 - Servi\u00e7os da Atividade Intelectual como Medicina, Consultorias, Engenharia, Outros\" para o campo \"Tipo de Partilha/Anexo\" deixaram de ser v\u00e1lidas. Escolha algum dos novos anexos."));
            }
        }
    }
}
