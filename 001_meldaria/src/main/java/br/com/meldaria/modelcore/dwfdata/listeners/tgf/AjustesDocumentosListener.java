/*
 * Checks the lengths of three text fields before each insert and update, and stops the save with a
 * registered SKError at the first rule that fails. Null values are read as empty strings, so a
 * missing CODAJUSTE fails the exact-length check while missing complements pass.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

/**
 * Esta classe implementa as validações para os campos de ajustes de documentos.
 */
public class AjustesDocumentosListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        this.validarCamposAjustesDocumentos(vo);
    }


    private void validarCamposAjustesDocumentos(DynamicVO vo) throws Exception {
        // Only the length is tested. "12345678" passes, while "1234567" (7) and "123456789" (9)
        // fail, and a null code becomes "" of length 0, so it fails too.
        String codAjustes = StringUtils.getNullAsEmpty(vo.asString("CODAJUSTE"));

        //Código do ajuste deve ter 8 caracteres
        if(codAjustes.length() != 8) throw SKError.registry(TSLevel.ERROR, "CORE_E01334", new IllegalArgumentException("Código do Ajuste deve ter 8 caracteres numéricos."));
        
        // 255 is an inclusive upper bound for both complements: 255 characters are accepted and
        // 256 are rejected.
        String compObsPadrao = StringUtils.getNullAsEmpty(vo.asString("COMPOBSPADRAO"));
        
        //Complemento da Observação Padrão deve ter no máximo 255 caracteres.
        if(compObsPadrao.length() > 255) throw SKError.registry(TSLevel.ERROR, "CORE_E01335", new IllegalArgumentException("Complemento da Observação Padrão deve ter no máximo 255 caracteres."));
        
        String compAjustes = StringUtils.getNullAsEmpty(vo.asString("COMPAJUSTE"));
        
        //Complemento do Ajuste deve ter no máximo 255 caracteres.
        if(compAjustes.length() > 255) throw SKError.registry(TSLevel.ERROR, "CORE_E01336", new IllegalArgumentException("Complemento do Ajuste deve ter no máximo 255 caracteres."));

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        
        this.validarCamposAjustesDocumentos(vo);            
    }

}
