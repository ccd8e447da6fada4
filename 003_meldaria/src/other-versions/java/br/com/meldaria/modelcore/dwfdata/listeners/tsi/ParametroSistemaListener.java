/*
 * Reacts to system-parameter writes. Each insert or update first clears all parameter-manager
 * caches, and updates also invalidate the data-dictionary cache. Inserts then cut DESCRICAO to the
 * column width read from entity metadata. Both paths finish with per-key rules: ENDACESSEXTWGE
 * gets "/mge" appended to TEXTO, a positive INTEIRO under TRATIMEOUT becomes the session timeout,
 * and INATSESSTIMEOUT refuses the value 1.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.parameter.client.ParameterManagerFactory;

import com.meldaria.util.StringUtils;

import java.util.Map;

public class ParametroSistemaListener extends PersistenceEventAdapter
{
  public void beforeInsert(PersistenceEvent event)
    throws Exception
  {
    // Caches are cleared before any validation, so even a write that is later refused has already
    // cleared them.
    ParameterManagerFactory.getInstance().clearAllCaches();

    DynamicVO paramVO = (DynamicVO)event.getVo();
    atualizarTamanhoDescricao(paramVO);
    verificarParametros(event, false);
  }

  public void beforeUpdate(PersistenceEvent event)
    throws Exception
  {
    ParameterManagerFactory.getInstance().clearAllCaches();
    DataDictionaryCache.getSingleton().invalidateCache();
    verificarParametros(event, true);
  }

  private void atualizarTamanhoDescricao(DynamicVO paramVO) throws Exception {
    int tamanhoDescricaoParametro = getTamanhoDescricaoParametro();

    String descricao = (String)paramVO.getProperty("DESCRICAO");
    // For example, with a column size of 100, a 130-character description keeps its first 100
    // characters; null or shorter values are left unchanged.
    if ((descricao != null) && (descricao.length() > tamanhoDescricaoParametro))
      paramVO.setProperty("DESCRICAO", descricao.substring(0, tamanhoDescricaoParametro));
  }

  private int getTamanhoDescricaoParametro()
    throws Exception
  {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    String fieldName = "DESCRICAO";
    // The width comes from the ParametroSistema DAO's column metadata, so truncation follows the
    // database column size.
    Map fieldsByName = dwfEntityFacade.getDAOInstance("ParametroSistema").getSQLProvider().getAllFieldsByName();
    EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor)fieldsByName.get(fieldName);
    // A missing DESCRICAO descriptor aborts the insert with IllegalArgumentException instead of
    // skipping truncation.
    if (fieldDescriptor == null) {
      throw new IllegalArgumentException(new StringBuilder().append("O campo '").append(fieldName).append("' não existe na entidade '").append("ParametroSistema").append("'.").toString());
    }
    return fieldDescriptor.getColumnMetadata().getColumnSize();
  }

  private void verificarParametros(PersistenceEvent event, boolean isUpdate)
    throws Exception
  {
    DynamicVO paramVO = (DynamicVO)event.getVo();
    if ("ENDACESSEXTWGE".equals(paramVO.asString("CHAVE"))) {
      if ((StringUtils.getEmptyAsNull(paramVO.asString("TEXTO")) == null) || (paramVO.asString("TEXTO").toLowerCase().endsWith("/mge"))) {
        return;
      }

      paramVO.setProperty("TEXTO", new StringBuilder().append(paramVO.asString("TEXTO")).append("/mge").toString());

      // On update, TEXTO was just changed inside the listener, so the modified-field set is
      // flagged for reevaluation; the insert path does not do this.
      if (isUpdate) {
        ModifingFields modifing = event.getModifingFields();
        modifing.setReavaliate(true);
      }
    }
    else if ("TRATIMEOUT".equals(paramVO.asString("CHAVE"))) {
      int timeout = paramVO.asInt("INTEIRO");

      // Zero or a negative value leaves the timeout unchanged; a positive value is applied to the
      // SessionManager.Timeout singleton during the event, before the row is saved.
      if (timeout > 0) {
        SessionManager.Timeout.getInstance().setSessionTimeout(timeout);
      }
    }
    else if ("INATSESSTIMEOUT".equals(paramVO.asString("CHAVE")) && paramVO.asInt("INTEIRO") == 1)
    {
      // Only exactly 1 is refused; 0 and values above 1 pass, and INTEIRO is not checked for any
      // other key.
      throw new Exception("O valor 1 não é permitido para esse parâmetro. Por favor, informe 0 (zero) ou um valor maior que 1.");
    }
  }
}
