/*
 * Guards the main DIRF rows. On insert, the value object goes to DirfUtils.validarData. On update
 * and delete, the listener reads ARQCONFIRMADO itself and raises a registered SKError when it
 * holds "S". Unlike the child-record listeners, it never calls validaArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.DirfUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class DirfListerner extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        final DynamicVO dirfVO = (DynamicVO) event.getVo();
        DirfUtils.validarData(dirfVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        final DynamicVO dirfVO = (DynamicVO) event.getVo();
        final ModifingFields modifingFields  = event.getModifingFields();
        // Any update that includes ARQCONFIRMADO among its modified fields passes, which lets the
        // confirmation be unticked. For example, a row with ARQCONFIRMADO "S" where only another
        // field changes throws CORE_E06738.
        if (("S".equals(dirfVO.asString("ARQCONFIRMADO")) && !modifingFields.isModifing("ARQCONFIRMADO"))){
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06738", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível inserir, editar ou deletar registros. Para isso desmarque o arquivo como confirmado em Outras Opções"));
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        final DynamicVO dirfVO = (DynamicVO) event.getVo();
        // Delete has no modified-field exception: any row whose ARQCONFIRMADO is "S" is refused. A
        // null or any other value passes, because equals is called on the literal.
        if (("S".equals(dirfVO.asString("ARQCONFIRMADO")))){
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06739", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível deletá-lo."));
        }
    }

}
