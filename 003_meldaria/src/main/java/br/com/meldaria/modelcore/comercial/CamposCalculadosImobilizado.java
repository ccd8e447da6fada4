/*
 * Resolves the stock location of a fixed asset for a calculated field. From the note numbers in
 * the field map it picks the note that moved the asset most recently, queries that note's item
 * location for the asset's product and code, writes the location description back into the map and
 * returns the location code. The query runs as a cached statement on a session opened here and
 * closed in finally. A FinalWrapper carries the code out of the anonymous Worker.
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
	 * Picks the highest origin location among the note's items, keeping transfer-type notes ('T')
	 * only for negative sequences, and only items linked in TCIIBE to the asset by absolute
	 * sequence, product and asset code; if nothing matches, the subquery is empty and no row comes
	 * back.
	 */
	private final static String queLocal = "SELECT CODLOCAL, DESCRLOCAL FROM TGFLOC WHERE CODLOCAL = (SELECT MAX(I.CODLOCALORIG) FROM TGFITE I INNER JOIN TGFCAB C ON (I.NUNOTA = C.NUNOTA) WHERE I.NUNOTA = ? AND (C.TIPMOV <> 'T' OR I.SEQUENCIA < 0) AND EXISTS(SELECT 1 FROM TCIIBE IBE WHERE IBE.NUNOTA = I.NUNOTA AND IBE.SEQUENCIA = ABS (I.SEQUENCIA) AND IBE.CODPROD = ? AND IBE.CODBEM = ?)\t)";
	
	public static BigDecimal getCodLocal (final Map campos) throws Exception {

		// Missing note numbers count as zero, so zero means "no such note" in the comparisons
		// below.
		int nuNotaBaixa = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTABAIXA")).intValue();
		int nuNotaSaida = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTASAIDA")).intValue();
		int nuNotaDevVenda = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTADEVVENDA")).intValue();
		int nuNotaDev = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTADEV")).intValue();
		
		// When the write-off note is the latest (non-zero and strictly above the other three),
		// zero is returned at once: no query runs and col_DESCRLOCAL is left untouched.
		if (nuNotaBaixa != 0 && nuNotaBaixa > nuNotaSaida 
				&& nuNotaBaixa > nuNotaDevVenda 
				&& nuNotaBaixa > nuNotaDev ) {
			return BigDecimal.ZERO;
		}
			
		final FinalWrapper<BigDecimal> codLocal = new FinalWrapper<BigDecimal>();
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			jdbc.doWithCachedStatement("CamposCalculadosImobilizado.queLocal", queLocal, new Worker() {

				public void doWork(Object workContext) throws Exception {
					BigDecimal codProd = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_CODPROD"));
					String codBem = (String) campos.get("col_CODBEM");
					PreparedStatement pstm = (PreparedStatement) workContext;
					BigDecimal nuNota;
					// Uses whichever of the return, sales-return and outgoing notes is non-zero
					// and strictly greater than all the others; e.g. saida 100, devVenda 150, dev
					// 0 picks 150. Ties, such as saida and devVenda both 150, fail every strict
					// test and fall through to col_NUNOTA.
					if (nuNotaDev != 0 && nuNotaDev > nuNotaBaixa 
							&& nuNotaDev > nuNotaSaida 
							&& nuNotaDev > nuNotaDevVenda) {
						nuNota = BigDecimal.valueOf(nuNotaDev);
					} else if (nuNotaDevVenda != 0 && nuNotaDevVenda > nuNotaBaixa 
							&& nuNotaDevVenda > nuNotaSaida 
							&& nuNotaDevVenda > nuNotaDev) {
						nuNota = BigDecimal.valueOf(nuNotaDevVenda);
					} else if (nuNotaSaida!= 0 && nuNotaSaida > nuNotaBaixa 
							&& nuNotaSaida > nuNotaDev 
							&& nuNotaSaida > nuNotaDevVenda) {
						nuNota = BigDecimal.valueOf(nuNotaSaida);
					} else if (nuNotaBaixa != 0 && nuNotaBaixa > nuNotaSaida 
							&& nuNotaBaixa > nuNotaDevVenda 
							&& nuNotaBaixa > nuNotaDev) {
						nuNota = BigDecimal.ZERO;
					} else {
						nuNota = BigDecimalUtil.getValueOrZero((BigDecimal) campos.get("col_NUNOTA"));
					} 
					pstm.setBigDecimal(1, nuNota);
					pstm.setBigDecimal(2, codProd);
					pstm.setString(3, codBem);
					ResultSet rset = null;
					try {
						rset = pstm.executeQuery();
						if (rset.next()) {
							campos.put("col_DESCRLOCAL", rset.getString(2));
							codLocal.setWrapperReference(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
						} else {
							// With no matching row, the map gets the placeholder text and the
							// returned code is zero.
							campos.put("col_DESCRLOCAL", "<SEM LOCAL>");
							codLocal.setWrapperReference(BigDecimal.ZERO);
						}
					} finally {
						JdbcUtils.closeResultSet(rset);
					}
				}
			});
			return codLocal.getWrapperReference();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public CamposCalculadosImobilizado() {
		super();
	}
}
