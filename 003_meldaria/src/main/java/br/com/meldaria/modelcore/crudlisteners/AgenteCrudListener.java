/*
 * CRUD listener for agent records: on load it adds a readable name and a comma-separated
 * permission list as extra columns, and on find it keeps only agents whose TASPAG row has
 * AUTORIZADO = 'P'.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.agent.AgentDescriptor;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

public class AgenteCrudListener extends CRUDServiceListenerAdapter
{
  FieldMetadata permissaoFieldMD;

  public AgenteCrudListener()
    throws Exception
  {
    this.standAloneColumns = new ArrayList<String>();
    this.standAloneColumns.add("NOME");
    this.standAloneColumns.add("PERMISSOES");
    // Permission metadata is read once here and reused on every load to turn option codes into
    // descriptions.
    this.permissaoFieldMD = DataDictionaryUtils.getFieldMetadata(
      "PermissaoAgente",
      "PERMISSAO"
    );
  }

  public void beforeLoadRecord(DynamicVO agenteVO) throws Exception {
    // Transient properties must be enabled before the two computed properties below can be set on
    // the record.
    agenteVO.setAceptTransientProperties(true);
    AgentDescriptor descriptor = new AgentDescriptor(
      new String(agenteVO.asClob("DESCRITOR")),
      null
    );
    agenteVO.setProperty("NOME", descriptor.getShortName());
    Collection<DynamicVO> permissoes = agenteVO.asCollection("PermissaoAgente");

    StringBuilder sb = new StringBuilder();
    for (DynamicVO permissaoVO : permissoes) {
      sb.append(
        this.permissaoFieldMD.getOption(permissaoVO.asString("PERMISSAO")).getDescription()
      );
      sb.append(",");
    }
    // Drops the trailing comma; with no permissions the list stays an empty string.
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }

    agenteVO.setProperty("PERMISSOES", sb.toString());
  }
  
  public void beforeFind(FinderWrapper finder)
    throws Exception
  {
    String filter = "EXISTS(SELECT 1 FROM TASPAG P WHERE P.ID = this.ID AND P.AUTORIZADO = 'P')";
    String where = finder.getWhere();

    // The filter is ANDed onto any existing where, or used alone when there is none.
    if (StringUtils.isEmpty(where))
      where = filter;
    else {
      where = where + " AND " + filter;
    }
    finder.setWhere(where);
  }
}
