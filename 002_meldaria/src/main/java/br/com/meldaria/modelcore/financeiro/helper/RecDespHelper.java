/*
 * Returns the title's RECDESP when non-zero; otherwise -1 if NURENEG is negative, else 1.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.vo.DynamicVO;

import java.io.Serializable;

public class RecDespHelper implements Serializable {

	public static int getRecDespTitulo(DynamicVO tituloVO) {
		int recDesp = 0;

		if (tituloVO.asInt("RECDESP") != 0) {
			recDesp = tituloVO.asInt("RECDESP");
		} else {
			recDesp = tituloVO.asInt("NURENEG") < 0 ? -1 : 1;
		}

		return recDesp;
	}

}
