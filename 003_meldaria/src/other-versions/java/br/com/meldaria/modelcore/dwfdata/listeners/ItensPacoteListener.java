package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Ajusta automaticamente os campos que não são utilizados pelo tipo do item, que na inserção/edição devem ter seus
 * valores removidos.
 * 
 */
public class ItensPacoteListener extends PersistenceEventAdapter {

    // campos requeridos por tipo de item; os campos dos demais tipos nao sao utilizados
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
    public void beforeInsert(PersistenceEvent arg) throws Exception {
	DynamicVO vo = (DynamicVO) arg.getVo();
	// SEQITP is copied from SEQUENCIA only on insert.
	vo.setProperty("SEQITP", vo.getProperty("SEQUENCIA"));
	validaAjustaNovosValores(vo);
    }

    public void beforeUpdate(PersistenceEvent arg) throws Exception {
	DynamicVO vo = (DynamicVO) arg.getVo();
	ModifingFields modFields = arg.getModifingFields();

	validaAjustaNovosValores(vo);

	modFields.setReavaliate(true);
    }

    /**
     * Remove dados de campos que nao deveriam estar preenchidos e valida os campos requeridos do tipo.
     */
    private void validaAjustaNovosValores(DynamicVO vo) throws Exception {
	// Fields listed for every other type are set to null unless this type also requires them. For
	// example, with TIPO "N", CADASTROPADRAO is kept even though type "C" lists it too.
	List<String> camposRequeridos = Arrays.asList(CAMPOS_POR_TIPO.get(vo.asString("TIPO")).split(","));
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

	// Busca campos requeridos para o tipo, verificando se estao preenchidos
	for (String campo : camposRequeridos) {
	    // This runs after the clearing above. Any required field left null rejects the whole save.
	    if (vo.getProperty(campo) == null) {
		throw new Exception("Preencha os campos marcados com *");
	    }
	}
    }

}
