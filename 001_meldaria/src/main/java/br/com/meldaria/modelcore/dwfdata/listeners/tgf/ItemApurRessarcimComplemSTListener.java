/*
 * Guards items of a complementary ST reimbursement assessment before they are saved. Inserts mark
 * the row as typed in, are refused once the assessment for that company and reference date is
 * confirmed, and require both the sale item and its origin entry item to exist. Updates re-run
 * only the confirmation check. Both document checks share one counting query whose header filter
 * depends on the movement type passed in.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ItemApurRessarcimComplemSTListener extends PersistenceEventAdapter {
    /**
     * Movement-type flags passed to existeDocumento to choose which header TIPMOV values qualify.
     */
    public static final String ENTRADA = "E";
    public static final String SAIDA = "S";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        final DynamicVO itemApurRessarCompSTVO = (DynamicVO) event.getVo();

        // DIGITADO is forced to "S" before the validations, so every row accepted through insert
        // carries that flag.
        itemApurRessarCompSTVO.setProperty("DIGITADO", "S");
        validarArquivoConfirmado(itemApurRessarCompSTVO);
        validarDocumentos(itemApurRessarCompSTVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        final DynamicVO itemApurRessarCompSTVO = (DynamicVO) event.getVo();

        // Only an "N" is flipped to "S"; a null or any other value is left as it is.
        if ("N".equals(itemApurRessarCompSTVO.asString("DIGITADO"))) {
            itemApurRessarCompSTVO.setProperty("DIGITADO", "S");
        }

        validarArquivoConfirmado(itemApurRessarCompSTVO);
    }

    /**
     * The sale side is checked before the origin side, so when both are missing the error raised
     * is CORE_E05592.
     */
    private void validarDocumentos(DynamicVO itemApurRessarCompSTVO) throws Exception {
        if (!this.existeDocumento(itemApurRessarCompSTVO.asBigDecimal("NUNOTA"), itemApurRessarCompSTVO.asBigDecimal("SEQUENCIA"), ItemApurRessarcimComplemSTListener.SAIDA)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05592", new Exception("O documento informado não foi encontrado ou não é uma Venda. Verifique o Nro. Único " + itemApurRessarCompSTVO.asBigDecimal("NUNOTA") + " e a Sequência " + itemApurRessarCompSTVO.asBigDecimal("SEQUENCIA") + "."));
        }

        if (!this.existeDocumento(itemApurRessarCompSTVO.asBigDecimal("NUNOTAORIG"), itemApurRessarCompSTVO.asBigDecimal("SEQUENCIAORIG"), ItemApurRessarcimComplemSTListener.ENTRADA)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05593", new Exception("O documento informado não foi encontrado ou não é uma Entrada (Compra/Devolução de Venda). Verifique o Nro. Único Origem " + itemApurRessarCompSTVO.asBigDecimal("NUNOTAORIG") + " e a Sequência Origem " + itemApurRessarCompSTVO.asBigDecimal("SEQUENCIAORIG") + "."));
        }
    }

    /**
     * Counts TGFITE rows matching NUNOTA and SEQUENCIA whose TGFCAB header has the required
     * movement. SAIDA needs TIPMOV 'V', and any other value needs 'C' or 'D'. For example, nuNota
     * 100 and sequencia 2 with SAIDA return true only if item 2 of note 100 exists and note 100 is
     * a sale.
     */
    private boolean existeDocumento(BigDecimal nuNota, BigDecimal sequencia, String tipoMovimento) throws Exception {
        String where = "";
        if (ItemApurRessarcimComplemSTListener.SAIDA.equals(tipoMovimento)) {
            where += "NUNOTA = ? AND SEQUENCIA = ? AND EXISTS (SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = TGFITE.NUNOTA AND TIPMOV = 'V')";
        } else {
            where += "NUNOTA = ? AND SEQUENCIA = ? AND EXISTS (SELECT 1 FROM TGFCAB C WHERE C.NUNOTA = TGFITE.NUNOTA AND TIPMOV IN ('C', 'D'))";
        }
        BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TGFITE", where, new Object[]{nuNota, sequencia});
        return count.compareTo(BigDecimal.ZERO) > 0;
    }

    private void validarArquivoConfirmado(DynamicVO itemApurRessarCompSTVO) throws Exception {
        // Any confirmed TGFARCST row for the same CODEMP and DTREF blocks the change; a count of
        // zero lets it through.
        BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TGFARCST", "CODEMP = ? AND DTREF = ? AND APURCONFIRMADA = 'S'", new Object[]{itemApurRessarCompSTVO.asBigDecimal("CODEMP"), itemApurRessarCompSTVO.asTimestamp("DTREF")});
        if (count.compareTo(BigDecimal.ZERO) > 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05594", new Exception("Não é possível incluir/alterar um item, pois a apuração já está confirmada. Para executar tal ação desmarque a apuração como confirmada em Outras Opções"));
        }
    }
}
