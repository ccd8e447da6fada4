/*
 * When a signed document's STATUS changes to "D", records the deletion in
 * DocumentoAssinadoExcluido with the user and time. It updates the row keyed by NUDOC when one
 * exists, and creates it otherwise. It then renames the stored file by copying it to the same name
 * plus "_EXC" and deleting the original.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.DocumentoAssinadoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;

import javax.ejb.FinderException;

public class DocumentoAssinadoListener extends PersistenceEventAdapter 
{
	private static final long serialVersionUID = 1L;
	
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception 
    {
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        ModifingFields modifingFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();

        //Se excluir revisão de documento, registrar em DocumentoAssinadoExcluido
        if (modifingFields.isModifing("STATUS") && "D".equals(vo.asString("STATUS")))
        {
        	DynamicVO documentoAssinadoExcVO = null;
            try
            {
                // Looks up the deletion record by NUDOC; a FinderException means none exists and
                // is handled by creating it.
                PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("DocumentoAssinadoExcluido", new Object[]{vo.asBigDecimal("NUDOC")});
                documentoAssinadoExcVO = (DynamicVO) entity.getValueObject();
                updateFieldValues(vo, documentoAssinadoExcVO);
                // Writing the VO back is what persists the new values on the existing entity.
                entity.setValueObject((EntityVO) documentoAssinadoExcVO);
            }
            catch (FinderException e)
            {
            	documentoAssinadoExcVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DocumentoAssinadoExcluido");
                updateFieldValues(vo, documentoAssinadoExcVO);
                dwfEntityFacade.createEntity("DocumentoAssinadoExcluido", (EntityVO) documentoAssinadoExcVO);
            }
            finally
            {
            	//Renomeia o arquivo do documento com o sufixo _EXC
                File file = new File(DocumentoAssinadoVO.FILE_PATH, vo.asString("CHAVEARQUIVO"));
                // Being in finally, the file rename runs after either branch, and also when they
                // throw.
                File fileExc = new File(DocumentoAssinadoVO.FILE_PATH, vo.asString("CHAVEARQUIVO") + "_EXC");
                // The copy comes before the delete so the content survives under the "_EXC" name,
                // which matches the CHAVEARQUIVO stored by updateFieldValues.
                FileUtil.copy(file, fileExc);
                FileUtil.delete(file);
            }
        }
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception 
    {
    }
    
    /**
     * Fills the same fields whether the deletion record is new or found, so deleting a document
     * again overwrites the earlier user and time.
     */
    private void updateFieldValues(DynamicVO documentoAssinadoVO, DynamicVO documentoAssinadoExcVO) throws PersistenceException
    {
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        documentoAssinadoExcVO.setProperty("NUDOC", documentoAssinadoVO.asBigDecimal("NUDOC"));
        documentoAssinadoExcVO.setProperty("CHAVEARQUIVO", documentoAssinadoVO.asString("CHAVEARQUIVO") + "_EXC");
        documentoAssinadoExcVO.setProperty("CODUSUEXC", codUsuLogado);
        documentoAssinadoExcVO.setProperty("DHEXC", TimeUtils.getNow());
    }
}
