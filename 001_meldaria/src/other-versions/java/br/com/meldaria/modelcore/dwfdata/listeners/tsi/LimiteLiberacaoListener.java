package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Limite do usuário ou grupo de usuário para determinado evento de liberação.
 * @see TSILIM
 */
public class LimiteLiberacaoListener extends PersistenceEventAdapter {

    /**
     * Verifica essas condições antes da inclusão.
     * <ul>
     *   <li>Eventos abaixo de 1000 só podem ser do tipo percentual se estiverem na lista permitida.</li>
     *   <li>Eventos do tipo percentual não podem ter limite mensal.</li>
     *   <li>Limite deve ser positivo, com exceção dos eventos 13, 19 e 48; no evento 17 o limite é convertido para negativo.</li>
     *  </ul>
     */
    @Override
    public void beforeInsert(PersistenceEvent persistenceEvent) throws Exception {
        DynamicVO vo = (DynamicVO) persistenceEvent.getVo();
        this.validacoes(vo);
    }

    /**
     * Verifica essas condições antes da atualização.
     * <ul>
     *   <li>Eventos abaixo de 1000 só podem ser do tipo percentual se estiverem na lista permitida.</li>
     *   <li>Eventos do tipo percentual não podem ter limite mensal.</li>
     *   <li>Limite deve ser positivo, com exceção dos eventos 13, 19 e 48; no evento 17 o limite é convertido para negativo.</li>
     *  </ul>
     */
    @Override
    public void beforeUpdate(PersistenceEvent persistenceEvent) throws Exception {
        DynamicVO vo = (DynamicVO) persistenceEvent.getVo();
        this.validacoes(vo);
    }

    private void validacoes(DynamicVO vo) throws Exception {
        // intValue drops any fraction. Events 1000 and above skip the percentual whitelist.
        int evento = vo.asBigDecimal("EVENTO").intValue();
        String tipoEvento = vo.asString("TIPOEVENTO");

        ArrayList<Integer> eventosPercentual = new ArrayList<Integer>();
        // 01 and 02 are octal literals equal to 1 and 2. A leading zero on 08 or 09 would not
        // compile.
        eventosPercentual.addAll(Arrays.asList(new Integer[] { 01, 02, 19, 21, 25, 27, 29, 30, 31, 42, 43, 48, 49, 58, 65, 67, 68, 69, 70, 71, 73, 80, 81 }));

        // eventos abaixo de 1000 só podem ser do tipo percentual se estiverem na lista.
        if (evento < 1000 && !eventosPercentual.contains(evento) && "P".equals(vo.asString("TIPOEVENTO"))) {
            StringBuffer error = new StringBuffer();
            error.append("Somente os eventos abaixo podem ser do tipo Percentual:\n");
            // The message lists every allowed event. Each description comes from EventosLiberacao,
            // with a database lookup as fallback when none is returned.
            for (Integer i : eventosPercentual) {
                String descricao = EventosLiberacao.getDescricao(i);
                descricao = (descricao != null) ? descricao : EventosLiberacao.getDescricao(i, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
                error.append(i).append("-").append(descricao).append("\n");
            }
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04458", new Exception(error.toString()));
        }
        // eventos do tipo percentual não podem ter limite mensal.
        float limite = vo.asBigDecimal("LIMITE").floatValue();
        if ("P".equals(tipoEvento) && "M".equals(vo.asString("TIPOLIMITE"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04459", new Exception("Eventos do tipo Percentual não podem ser mensais."));
        }

        // limite deve ser positivo, com exceção dos eventos 13, 19 e 48; no evento 17 ele é convertido para negativo.
        if (evento == 17 && limite > 0) {
            vo.setProperty("LIMITE", vo.asBigDecimal("LIMITE").negate());
        } else if (limite <= 0 && evento != 13 && evento != 19 && evento != 48) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04460", new Exception("Valor Limite deve ser maior que zero."));
        }
    }
}
