/*
 * Entry point for deletion validation. It rejects missing codes with CORE_E07608 before any query,
 * then builds and runs the rule chain. The rules run in order: time-clock records, calculated
 * payroll, sent periodic events, company reference, then eSocial closing. The first rule that
 * finds rows throws, and the rules after it are skipped.
 */
package br.com.meldaria.modelcore.pessoal.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

@Deprecated
public class ValidacaoExclusaoFuncionarioHelper {
    private ValidacaoExclusaoFuncionarioHelper() {

    }

    /**
     * New instances are created on every call, so the proximo links are never shared between
     * validations.
     */
    private static RegraValidacaoFuncionario carregarRegras() {
        return RegraValidacaoFuncionario.load(
                new ValidaFuncTemPonto(),
                new ValidaFuncTemFolhaCalculada(),
                new ValidaFuncTemEventosPeriodicosEnviados(),
                new ValidaReferenciaFunc(),
                new ValidaFechamentoEnvioPeriodicosESocial()
        );

    }

    /**
     * Uses the facade's wrapper as it is, opening no session, unlike ExclusaoFuncionarioHelper,
     * which opens one before validating.
     */
    public static void valida(EntityFacade dwfFacade, DynamicVO vo) throws Exception {
        valida(dwfFacade.getJdbcWrapper(), vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"));
    }

    public static void valida(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        {
            if (codFunc == null || codEmp == null) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "CORE_E07608",
                        new Exception("Não foi informado código da empresa ou código do funcionário para exclusão")
                );
            }

            RegraValidacaoFuncionario regra = carregarRegras();
            regra.validar(jdbc, codEmp, codFunc);
        }
    }
}
