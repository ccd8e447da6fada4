package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Estrutura dos dados do registro pai e seus filhos
 * 
 *
 */
class RegistroPai {
	Row row;
	List<RegistroPai> filhos;

	/**
	 * Starts with an empty child list; children are appended only through addFilhos.
	 */
	RegistroPai(Row row) {
		this.row = row;
		this.filhos = new ArrayList<>();
	}

	/**
	 * Adiciona um novo registro-filho na lista de filhos do pai. Para a entidade Natureza, o pai recebe o
	 * recDesp do filho quando compativel com o seu; caso contrario, passa a ter "recDesp = S"
	 * 
	 * @param filho - registro-filho a ser adicionado
	 * @param entityName - nome da entidade do nivel
	 */
	public void addFilhos(RegistroPai filho, String entityName) {
		// Once the parent holds "S", it keeps it: a differing child or an "S" child both give "S".
		// For example, a null parent with child "R" becomes "R", and a later child "D" turns it
		// into "S".
		if ("Natureza".equals(entityName))
			if (!"S".equals(filho.row.recDesp)) {
				if (row.recDesp == null || row.recDesp.equals(filho.row.recDesp)) {
					row.recDesp = filho.row.recDesp;
				} else {
					row.recDesp = "S";
				}
			} else {
				row.recDesp = "S";
			}
		filhos.add(filho);
	}

}
