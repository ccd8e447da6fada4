package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Estrutura dos dados do registro pai e seus filhos
 * 
 *
 */
class RegistroPaiRowData {
	RowData row;
	List<RegistroPaiRowData> filhos;

	/**
	 * Children start empty and are appended only by addFilhos.
	 */
	RegistroPaiRowData(RowData dynamicVO) {
		this.row = dynamicVO;
		this.filhos = new ArrayList<RegistroPaiRowData>();
	}

	/**
	 * Adiciona um novo registro-filho na lista de filhos do pai. Para a entidade Natureza, o pai recebe o
	 * recDesp do filho quando compativel com o seu; caso contrario, passa a ter "recDesp = S"
	 * 
	 * @param filho - registro-filho a ser adicionado
	 * @param entityName - nome da entidade do nivel
	 */
	public void addFilhos(RegistroPaiRowData filho, String entityName) {
		if ("Natureza".equals(entityName)) {
			// The child's value is read once; the parent's value is re-read through RowData for
			// each comparison.
			String recDesp = filho.row.asString("recDesp");
			if (!"S".equals(recDesp)) {
				// A null parent takes the child's value, even when that value is null. Matching
				// values are kept, and any mismatch collapses to "S".
				if (row.asString("recDesp") == null || row.asString("recDesp").equals(recDesp)) {
					row.setProperty("recDesp", recDesp);
				} else {
					row.setProperty("recDesp", "S");
				}
			} else {
				row.setProperty("recDesp", "S");
			}
		}
		filhos.add(filho);
	}

}
