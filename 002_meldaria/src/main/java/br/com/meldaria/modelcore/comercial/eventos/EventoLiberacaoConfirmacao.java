/*
 * Blocks a note with event 18 on TGFCAB unless its release request has a released value above 1.
 * The check is required when exigeLiberacao is true. It also runs when the indemnity-discount
 * parameter is on and a request already exists. In every other case the note passes.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class EventoLiberacaoConfirmacao extends Evento {
    private static final int EVENTO = 18;
    private boolean exigeLiberacao;
    /**
     * Read once in the constructor and unboxed in the else-if, so a null parameter value throws
     * NullPointerException there.
     */
    private Boolean calcularDescontoIndenizacao = null;

    public EventoLiberacaoConfirmacao(BigDecimal chave, boolean exigeLiberacao) throws Exception {
        super( chave, "TGFCAB", BigDecimalUtil.valueOf( EVENTO ) );
        this.exigeLiberacao = exigeLiberacao;
        calcularDescontoIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");
    }

    /**
     * Validar uma liberacao de cofirmacao.
     *
     * @throws EventoLimiteException
     * @throws Exception
     */
    public void validarLiberacaoConfirmacao() throws EventoLimiteException, Exception {
        boolean liberado = true;

        if (this.exigeLiberacao) {
            // With limit 1 and total 1, validarLiberacao returns true only when the released value
            // exceeds 1. A missing request returns false, and a rejected one throws CORE_E03385.
            // Neither branch ever inserts a request, because the total of 1 never exceeds the
            // limit.
            liberado = validarLiberacao( new Evento.ParamLimite( 0, 1, 1, null ) );
        }else if(calcularDescontoIndenizacao && temSolicitacao()){
            liberado = validarLiberacao( new Evento.ParamLimite( 0, 1, 1, null ) );
        }

        if (!liberado)
            throw (EventoLimiteException) SKError.registry( TSLevel.ERROR, "CORE_E05482", new EventoLimiteException(
                "Nota exige liberação." ) );

    }

    public boolean getExigeLiberacao() {
        return this.exigeLiberacao;
    }

    public void setExigeLiberacao(boolean exigeLiberacao) {
        this.exigeLiberacao = exigeLiberacao;
    }
}
