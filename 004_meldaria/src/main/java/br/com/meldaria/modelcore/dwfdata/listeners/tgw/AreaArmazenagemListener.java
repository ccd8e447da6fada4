/*
 * Enforces two rules on storage areas (TGWARA). Before insert, it rejects an NUAREA that already
 * exists. Before delete, it refuses removal while any of four tables (TGWAXFE, TGWAXPAR, TGWAXP,
 * TGWAXG) still references the area. Each lookup asks NativeSql.getBigDecimal for the constant 1
 * on rows matching NUAREA, and treats a null or zero result as no match.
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

public class AreaArmazenagemListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarInsert(vo);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarDelete(vo);
    }

    private void validarInsert(DynamicVO vo) throws Exception {
        // Yields 1 when a TGWARA row with this NUAREA exists and null otherwise, so only a null or
        // zero result lets the insert proceed.
        BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWARA", "NUAREA = ?", vo.asBigDecimal("NUAREA"));

        if (!BigDecimalUtil.isNullOrZero(qtd)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07475", new Exception(
                    String.format("Já existe uma área de armazenagem com esse código [%s].", vo.asBigDecimal("NUAREA"))));
        }
    }

    private void validarDelete(DynamicVO vo) throws Exception {
        BigDecimal nuArea = vo.asBigDecimal("NUAREA");
        BigDecimal qtd;

        // The tables are probed in order and probing stops at the first one with a reference; only
        // when all four come back null or zero does the method return early.
        qtd = NativeSql.getBigDecimal("1", "TGWAXFE", "NUAREA = ?", nuArea);

        if (BigDecimalUtil.isNullOrZero(qtd)) {
            qtd = NativeSql.getBigDecimal("1", "TGWAXPAR", "NUAREA = ?", nuArea);

            if (BigDecimalUtil.isNullOrZero(qtd)) {
                qtd = NativeSql.getBigDecimal("1", "TGWAXP", "NUAREA = ?", nuArea);

                if (BigDecimalUtil.isNullOrZero(qtd)) {
                    qtd = NativeSql.getBigDecimal("1", "TGWAXG", "NUAREA = ?", nuArea);

                    if (BigDecimalUtil.isNullOrZero(qtd)) {
                        return;
                    }
                }
            }
        }

        // Reached only when one of the four lookups found a linked row, so every blocked case
        // shares this one error code.
        throw SKError.registry(TSLevel.ERROR, "CORE_E07476", new Exception("Área de Armazenagem não pode ser excluída, existe configurações vinculada a ela."));
    }

}
