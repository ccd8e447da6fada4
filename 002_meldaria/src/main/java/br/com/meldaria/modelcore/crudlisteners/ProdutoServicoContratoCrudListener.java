/*
 * Rejects inserting a product/service on a storage contract when TCSPSC already holds a row with
 * the same NUMCONTRATO, so each contract keeps at most one product.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ProdutoServicoContratoCrudListener extends CRUDServiceListenerAdapter {
    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        BigDecimal saldoNota = NativeSql.getBigDecimal("COUNT(NUMCONTRATO)", "TCSPSC", "NUMCONTRATO = :NUMCONTRATO ", vo.asBigDecimal("NUMCONTRATO"));

        // The first insert for a contract counts 0 and passes; a second insert counts 1 and fails
        // with CORE_E06956.
        if (saldoNota.compareTo(BigDecimalUtil.valueOf(1)) >= 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06956", new Exception("Permitido a inclusão de apenas 1 produto por contrato de armazenagem."));
        }
    }
}
