/*
 * Validates bank records before insert and update. The bank code must be present and at most
 * 32767. When both CMC7 account positions are given, the start must come before the end and each
 * must fall in a fixed range. The start range's lower bound depends on the bank code. On update
 * each check runs only when one of the fields it reads has changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

/**
 * Regras de manutenção de banco.
 */
public class BancoListener extends PersistenceEventAdapter {

    /**
     * Class-wide bounds for the CMC7 account positions. POSICAO_INICIAL_MIN is overwritten on
     * every full CMC7 check before it is read, so the value read always matches the current bank
     * code.
     */
    private static int POSICAO_INICIAL_MIN = 23;
    private static int POSICAO_INICIAL_MAX = 28;
    private static int POSICAO_FINAL_MIN = 25;
    private static int POSICAO_FINAL_MAX = 30;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validaCodBanco(vo.asBigDecimal("CODBCO"));
        validaCtaCmc7(vo.asBigDecimal("CTACMC7INI"), vo.asBigDecimal("CTACMC7FIM"), vo.asBigDecimal("CODBCO"));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        ModifingFields mf = event.getModifingFields();

        DynamicVO bancoVO = (DynamicVO) event.getVo();

        if (mf.isModifing("CODBCO")) {
            validaCodBanco(bancoVO.asBigDecimal("CODBCO"));
        }

        // A change to either bound re-checks the pair using both current values, because the
        // ordering rule needs both.
        if (mf.isModifing("CTACMC7INI") || mf.isModifing("CTACMC7FIM")) {
            validaCtaCmc7(bancoVO.asBigDecimal("CTACMC7INI"), bancoVO.asBigDecimal("CTACMC7FIM"), bancoVO.asBigDecimal("CODBCO"));
        }
    }

    /**
     * Método para validar Código do Banco informado
     *
     * @param codBanco Código do Banco
     * @exception IllegalArgumentException Exceção gerada quando o código informado não é válido
     */
    private void validaCodBanco(BigDecimal codBanco) {
        I18nManager.getInstance();

        // A missing code fails with its own message before the range test. Example: 40000 passes
        // the null test and then fails the range test.
        if ( codBanco == null ) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02057",
                    new IllegalArgumentException("Código do Banco deve ser informado."));
        }

        if ( codBanco.intValue() > 32767 ) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02058",
                    new IllegalArgumentException("O Código do Banco informado não é válido."));
        }
    }


    /**
     * Método para validar Conta CMC7
     *
     * @param ctaCmc7Ini Pos. Inicial (Conta CMC7)
     * @param ctaCmc7Fim Pos. Final (Conta CMC7)
     * @exception IllegalArgumentException Exceção de argumentos inválidos
     */
    private void validaCtaCmc7(BigDecimal ctaCmc7Ini, BigDecimal ctaCmc7Fim, BigDecimal codBanco) {
        // When either position is null, the whole CMC7 check is skipped, including the ranges.
        if ( ctaCmc7Ini != null && ctaCmc7Fim != null ) {
            // Equal positions are rejected too. Example: a start of 25 with an end of 25 fails.
            if ( ctaCmc7Ini.intValue() >= ctaCmc7Fim.intValue() ) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02059",
                        new IllegalArgumentException(" A Pos. Inicial (Conta CMC7) deve ser menor que a Pos. Final."));
            }
            // Only bank 21 may start at position 22; every other bank starts at 23 or later.
            // Example: bank 21 with start 22 and end 27 passes, while bank 1 with the same values
            // fails the start range.
            if( codBanco.intValue() == 21 ) {
                POSICAO_INICIAL_MIN = 22;
            } else {
                POSICAO_INICIAL_MIN = 23;
            }

            if ( ctaCmc7Ini.intValue() < POSICAO_INICIAL_MIN || ctaCmc7Ini.intValue() > POSICAO_INICIAL_MAX ) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02060",
                        new IllegalArgumentException(
                                " A Pos. Inicial (Conta CMC7) deve estar entre " + POSICAO_INICIAL_MIN + " e " + POSICAO_INICIAL_MAX + "."));
            }

            if ( ctaCmc7Fim.intValue() < POSICAO_FINAL_MIN || ctaCmc7Fim.intValue() > POSICAO_FINAL_MAX ) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02061",
                        new IllegalArgumentException(
                                " A Pos. Final (Conta CMC7) deve estar entre " + POSICAO_FINAL_MIN + " e " + POSICAO_FINAL_MAX + "."));
            }
        }
    }

}
