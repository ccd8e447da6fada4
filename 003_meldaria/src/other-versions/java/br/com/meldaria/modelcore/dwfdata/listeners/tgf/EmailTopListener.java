/*
 * Checks an e-mail configuration row against its operation type before insert and update, and
 * rejects it by throwing an Exception that names the offending field. Both hooks call
 * validarEmail. That method loads the operation type by CODTIPOPER, decides whether the type
 * allows scheduling, and then applies its rules in a fixed order. On insert only, a missing or
 * empty EMAIL is first stored as a single space.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

public class EmailTopListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO newVo = (DynamicVO) event.getVo();
        // getEmptyAsNull folds an empty value into null, so both a missing and an empty EMAIL get
        // the one-space value; beforeUpdate leaves EMAIL as it is.
        if (StringUtils.getEmptyAsNull(newVo.asString("EMAIL")) == null) {
            newVo.setProperty("EMAIL", " ");
        }
        validarEmail(newVo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO newVo = (DynamicVO) event.getVo();
        validarEmail(newVo);
    }

    private void validarEmail(DynamicVO vo) throws Exception {
        Collection<DynamicVO> tipoOperacao = EntityFacadeFactory
            .getDWFFacade()
            .findByDynamicFinderAsVO(
                    new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", vo
                        .asBigDecimal("CODTIPOPER")));
        // Takes the first match for CODTIPOPER; the row must reference an existing operation type,
        // otherwise next() throws NoSuchElementException.
        DynamicVO top = tipoOperacao.iterator().next();
        // Scheduling is allowed when PENDENTE is "S" with a nonzero CODTIPOPERDESTINO, when
        // ATUALEST is "R", or when TIPMOV is V, C or Q. For example, PENDENTE "S" with a null
        // destination counts as zero, so it fails the first test and then depends on ATUALEST or
        // TIPMOV.
        Boolean utilizaAgendamentoTop = ("S".equals(top.asString("PENDENTE")) && top
            .asBigDecimalOrZero("CODTIPOPERDESTINO").signum() != 0)
                || "R".equals(top.asString("ATUALEST")) || "V-C-Q".indexOf(top.asString("TIPMOV")) >= 0;

        // The checks run in order and the first failing one aborts; FATURAR, LIBERAR and DIASAVISO
        // are then refused only when the operation type does not allow scheduling.
        if ("F".equals(vo.asString("TIPO")) && StringUtils.getEmptyAsNull(vo.asString("EMAIL")) == null) {
            throw new Exception("Informe o campo E-mail.");
        }

        if (vo.asBigDecimal("MODELO") == null) {
            throw new Exception("Informe o campo modelo.");
        }

        if ("S".equals(vo.asString("FATURAR")) && !utilizaAgendamentoTop) {
            throw new Exception("O campo 'Faturar' não pode ser preenchido sem Agendamento.");
        }

        if ("S".equals(vo.asString("LIBERAR")) && !utilizaAgendamentoTop) {
            throw new Exception("O campo 'Liberar' não pode ser preenchido sem Agendamento.");
        }

        if (vo.asInt("DIASAVISO") != 0 && !utilizaAgendamentoTop) {
            throw new Exception(
                    "Campo 'Dias Aviso' da aba Email não pode ser preenchido sem Agendamento.");
        }
    }
}
