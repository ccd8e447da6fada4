/*
 * Validates package items by their TIPO. A static map gives each type the comma-separated columns
 * it uses. Before insert and update, columns that only other types use are set to null, and every
 * column of the item's own type must be filled. Insert also copies SEQUENCIA into SEQITP first.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItensPacoteListener extends PersistenceEventAdapter {
	/**
	 * Shared by every instance and only read after the static block fills it.
	 */
	private static Map<String, String> CAMPOS_POR_TIPO = new HashMap<String, String>();

	static {
		CAMPOS_POR_TIPO.put("A", "ARQUIVO,NOMEARQUIVO");
		CAMPOS_POR_TIPO.put("C", "NUINSTANCIACAD,CADASTROPADRAO,ORDEMPK");
		CAMPOS_POR_TIPO.put("D", "NUDSB");
		CAMPOS_POR_TIPO.put("E", "MODULO,CODIGO");
		CAMPOS_POR_TIPO.put("I", "NURFE");
		CAMPOS_POR_TIPO.put("S", "SCRIPT_BD");
		CAMPOS_POR_TIPO.put("M", "CODMODNF");
		CAMPOS_POR_TIPO.put("N", "CADASTROPADRAO");
		CAMPOS_POR_TIPO.put("O", "CODRET");
		CAMPOS_POR_TIPO.put("T", "NUINSTANCIA");
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Preenche SEQITP com o valor de SEQUENCIA
		vo.setProperty("SEQITP", vo.getProperty("SEQUENCIA"));

		// Limpa os campos que não pertencem ao tipo do item e valida os obrigatórios
		validaAjustaNovosValores(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ModifingFields modFields = event.getModifingFields();
		
		// Limpa os campos que não pertencem ao tipo do item e valida os obrigatórios
		validaAjustaNovosValores(vo);

		// Força a reavaliação dos campos modificados
		modFields.setReavaliate(true);
	}

	private void validaAjustaNovosValores(DynamicVO vo) throws Exception {
		// The required list comes from the entry for the item's own TIPO.
		List<String> camposRequeridos = Arrays.asList(CAMPOS_POR_TIPO.get(vo.asString("TIPO")).split(","));

		// Columns listed under another type are cleared unless the own type also lists them. For
		// TIPO N, NUINSTANCIACAD and ORDEMPK from type C are nulled, but CADASTROPADRAO is kept
		// because N requires it.
		for (Map.Entry<String, String> entry : CAMPOS_POR_TIPO.entrySet()) {
			String key = entry.getKey();
			String camposNaoUtilizados = entry.getValue();

			if (!key.equals(vo.asString("TIPO"))) {
				for (String campo : camposNaoUtilizados.split(",")) {
					if (!camposRequeridos.contains(campo)) {
						vo.setProperty(campo, null);
					}
				}
			}
		}

		// The check runs after clearing, so it sees the final values. Any required column still
		// null raises CORE_E04027.
		for (String campo : camposRequeridos) {
			if (vo.getProperty(campo) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04027", new Exception("Preencha os campos marcados com *"));
			}
		}
	}
}
