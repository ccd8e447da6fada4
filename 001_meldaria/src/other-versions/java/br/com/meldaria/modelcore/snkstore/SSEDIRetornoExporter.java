/*
 * Exports the return-EDI layout for one item and offers helpers that advance mask-based
 * hierarchical codes. `export` puts the item's `CODRET` in a one-element list. It opens a
 * `JapeSession` and a JDBC session, and `ImportadorExportadorEDI` writes the layout to a
 * `SessionFile`. The file's bytes are read and the file is deleted. Both sessions are closed in
 * `finally`, on success or failure.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.exportadorregistros.edi.ImportadorExportadorEDI;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SSEDIRetornoExporter extends SSTemplateExporter {

	@Override
	public byte[] export(DynamicVO itemVO) throws Exception {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		BigDecimal codigo = itemVO.asBigDecimal("CODRET");
		ArrayList<BigDecimal> codigos = new ArrayList<BigDecimal>();
		codigos.add(codigo);
		SessionFile file = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// A null result means nothing was generated and is reported as `CORE_E00368`.
			file = ImportadorExportadorEDI.exportLayoutEDI(jdbc, codigos, "edi-retorno", null, false);

			if (file == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00368", new IllegalStateException("Não foi possível gerar o template do EDI de retorno."));
			}

			byte[] fileBytes = file.get();
			// The bytes are read before the session file is deleted, so the returned array
			// outlives the file.
			file.delete();
			return fileBytes;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Increments only the first mask segment and rejects values above its limit. It then rebuilds
	 * the code by appending each segment through `stringZero` with that segment's width. The limit
	 * is 99 when `mask[0]` is 2.
	 */
	public static BigDecimal incre1Grau(int[] mask, BigDecimal codigo) throws Exception {
		int maiorPossivel = maiorMascaraPossivel(mask, 1);

		int[] maskedValue = MGEUtils.getMaskedValue(mask, codigo);
		StringBuffer strCod = new StringBuffer();

		for (int i = 0; i < maskedValue.length; i++) {
			if (i == 0) {
				maskedValue[i]++;
				if (maskedValue[i] > maiorPossivel) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00369", new Exception("Máscara não comporta novo código para esse grau."));
				}
			}
			strCod.append(StringUtils.stringZero(maskedValue[i], mask[i]));
		}

		return new BigDecimal(strCod.toString());
	}

	/**
	 * Builds a string of `mask[grau-1]` nines and parses it. For example, 3 gives 999. It returns
	 * 0 when the mask has fewer than `grau` entries.
	 */
	private static int maiorMascaraPossivel(int[] mask, int grau) {
		String maskNiel = "";
		int maiorPossivel = 0;

		if (mask.length >= grau) {
			for (int i = 0; i < mask[grau - 1]; i++) {
				maskNiel += "9";
			}
			maiorPossivel = Integer.parseInt(maskNiel);
		}

		return maiorPossivel;
	}
}
