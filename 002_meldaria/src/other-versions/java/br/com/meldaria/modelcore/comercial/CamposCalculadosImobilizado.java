/*
 * Works out the stock location code and description for a fixed-asset record whose fields sit in a
 * map under "col_" keys. It compares four note numbers to pick the note to search. If the
 * write-off note is strictly the newest, it returns zero at once and writes nothing to the map.
 * Otherwise it runs a cached prepared statement inside a worker callback. The callback stores the
 * location description back into the map and passes the code out through a final wrapper, which
 * the method returns before closing the session.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Worker;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public class CamposCalculadosImobilizado {


    /**
     * Finds the location whose code is the highest origin location among the note's items. For
     * transfer movements ('T'), only items with a negative sequence count. Each item must also
     * have an asset row with the same note, the absolute sequence, and the given product and asset
     * code.
     */
    private static final String queLocal =
            "SELECT CODLOCAL, DESCRLOCAL FROM TGFLOC WHERE CODLOCAL = " +
                    "(SELECT MAX(I.CODLOCALORIG) " +
                    "FROM TGFITE I " +
                    "INNER JOIN TGFCAB C ON (I.NUNOTA = C.NUNOTA) " +
                    "WHERE I.NUNOTA = ? AND (C.TIPMOV <> 'T' OR I.SEQUENCIA < 0) " +
                    "AND EXISTS(" +
                    "SELECT 1 " +
                    "FROM TCIIBE IBE " +
                    "WHERE IBE.NUNOTA = I.NUNOTA AND IBE.SEQUENCIA = ABS (I.SEQUENCIA) AND IBE.CODPROD = ? AND IBE.CODBEM = ?)\t" +
                    ")";

    public static BigDecimal getCodLocal(final Map campos) throws Exception {
        // Null note numbers become 0 through getValueOrZero before they are compared as ints.
        final int nuNotaBaixa = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTABAIXA")).intValue();
        final int nuNotaSaida = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTASAIDA")).intValue();
        final int nuNotaDevVenda = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTADEVVENDA")).intValue();
        final int nuNotaDev = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTADEV")).intValue();

        // Uses strict comparisons, so ties fall through. For example, write-off 500, outgoing 300
        // and the rest 0 returns zero without setting col_DESCRLOCAL.
        if (nuNotaBaixa != 0 && (nuNotaBaixa > nuNotaSaida) && (nuNotaBaixa > nuNotaDevVenda) && (nuNotaBaixa > nuNotaDev))
            return BigDecimal.ZERO;

        final FinalWrapper<BigDecimal> codLocal = new FinalWrapper<BigDecimal>();
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            // The worker receives the cached PreparedStatement as its work context.
            jdbc.doWithCachedStatement("CamposCalculadosImobilizado.queLocal", queLocal, new Worker() {
                public void doWork(Object workContext) throws Exception {
                    final BigDecimal codProd = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_CODPROD"));
                    final String codBem = (String) campos.get("col_CODBEM");

                    PreparedStatement pstm = (PreparedStatement) workContext;

                    BigDecimal nuNota;
                    // A note wins only when it is nonzero and strictly greater than all three
                    // others. If the highest two tie, for example return 400 and sales return 400,
                    // none wins and col_NUNOTA is used.
                    if (nuNotaDev != 0 && (nuNotaDev > nuNotaBaixa) && (nuNotaDev > nuNotaSaida) && (nuNotaDev > nuNotaDevVenda))
                        nuNota = BigDecimal.valueOf(nuNotaDev);
                    else if (nuNotaDevVenda != 0 && (nuNotaDevVenda > nuNotaBaixa) && (nuNotaDevVenda > nuNotaSaida) && (nuNotaDevVenda > nuNotaDev))
                        nuNota = BigDecimal.valueOf(nuNotaDevVenda);
                    else if (nuNotaSaida != 0 && (nuNotaSaida > nuNotaBaixa) && (nuNotaSaida > nuNotaDev) && (nuNotaSaida > nuNotaDevVenda))
                        nuNota = BigDecimal.valueOf(nuNotaSaida);
                    else if (nuNotaBaixa != 0 && (nuNotaBaixa > nuNotaSaida) && (nuNotaBaixa > nuNotaDevVenda) && (nuNotaBaixa > nuNotaDev))
                        nuNota = BigDecimal.ZERO;
                    else
                        nuNota = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTA"));

                    // The bind order must match the placeholders: note, product, then asset code.
                    pstm.setBigDecimal(1, nuNota);
                    pstm.setBigDecimal(2, codProd);
                    pstm.setString(3, codBem);

                    ResultSet rset = null;
                    try {
                        rset = pstm.executeQuery();

                        // No row comes back when the subquery's MAX is null, so the placeholder
                        // description and a zero code are stored.
                        if (rset.next()) {
                            campos.put("col_DESCRLOCAL", rset.getString(2));
                            codLocal.setWrapperReference(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
                        } else {
                            campos.put("col_DESCRLOCAL", "<SEM LOCAL>");
                            codLocal.setWrapperReference(BigDecimal.ZERO);
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rset);
                    }
                }
            });

            // The wrapper is filled by the worker, which runs before this line inside
            // doWithCachedStatement.
            return codLocal.getWrapperReference();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
