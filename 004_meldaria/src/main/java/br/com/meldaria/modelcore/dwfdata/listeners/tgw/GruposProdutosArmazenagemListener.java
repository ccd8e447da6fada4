/*
 * Validates rows that link a product group to a storage area. On insert and update the start date
 * may not be after the end date, and on insert a group may be linked only once to the same area.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class GruposProdutosArmazenagemListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarData(vo);
        validarInsert(vo);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarData(vo);
    }

    /**
     * Equal start and end dates are accepted; only a DTINI strictly after DTFIM fails with
     * CORE_E07349.
     */
    private void validarData(DynamicVO vo) throws Exception {
        if (vo.asTimestamp("DTINI").after(vo.asTimestamp("DTFIM"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07349", new Exception("A data fim não pode ser anterior a data inicial."));
        }
    }

    private void validarInsert(DynamicVO vo) throws Exception {
        // The select returns 1 when a TGWAXG row already exists for the same NUAREA and
        // CODGRUPOPROD, and null or zero otherwise. The check runs only on insert, not when an
        // update changes these fields.
        BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWAXG",
                "NUAREA = ? AND CODGRUPOPROD = ?",
                new Object[]{vo.asBigDecimal("NUAREA"), vo.asBigDecimal("CODGRUPOPROD")});

        if (!BigDecimalUtil.isNullOrZero(qtd)) {
            throw (Exception) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E07350",
                    new Exception(
                            String.format("O Grupo de Produto [%s] já está associado a Área de Armazenagem [%s]",
                                    vo.asBigDecimal("CODGRUPOPROD"),
                                    vo.asBigDecimal("NUAREA"))
                    )
            );
        }
    }
}
