/*
 * Shows agents with a name and a readable permission list, and limits searches to agents that have
 * a matching TASPAG row. The constructor registers NOME and PERMISSOES as stand-alone columns and
 * loads the PERMISSAO field metadata once. beforeLoadRecord then uses that metadata to turn each
 * PermissaoAgente code into its option description.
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

public class AgenteCrudListener extends CRUDServiceListenerAdapter {

	FieldMetadata permissaoFieldMD;
	
	public AgenteCrudListener() throws Exception {
		// Puts the two properties that beforeLoadRecord fills, NOME and PERMISSOES, into the
		// inherited standAloneColumns list.
		standAloneColumns = new ArrayList<String>();
		standAloneColumns.add("NOME");
		standAloneColumns.add("PERMISSOES");
		permissaoFieldMD = DataDictionaryUtils.getFieldMetadata("PermissaoAgente", "PERMISSAO");
	}

    @Override
    public void beforeLoadRecord(DynamicVO agenteVO)
            throws Exception {
    	
    	// Transient properties are accepted first so that NOME and PERMISSOES, which are set
    	// below, can be stored on the record.
    	agenteVO.setAceptTransientProperties(true);
    	AgentDescriptor descriptor = new AgentDescriptor(new String(agenteVO.asClob("DESCRITOR")), null);
    	
    	agenteVO.setProperty("NOME", descriptor.getShortName());
    	
    	Collection<DynamicVO> permissoes = agenteVO.asCollection("PermissaoAgente");
    	StringBuilder sb = new StringBuilder();
    	for (DynamicVO permissaoVO : permissoes) {
    		sb.append(permissaoFieldMD.getOption(permissaoVO.asString("PERMISSAO")).getDescription());
    		sb.append(",");
		}
    	
    	// Drops the trailing comma: descriptions 'Ler' and 'Gravar' build 'Ler,Gravar,' and end as
    	// 'Ler,Gravar'. With no permissions the value is an empty string.
    	if (sb.length() > 0) {
    		sb.deleteCharAt(sb.length() - 1);
    	}
    	
    	agenteVO.setProperty("PERMISSOES", sb.toString());
    }
    
    @Override
    public void beforeFind(FinderWrapper finder)
    		throws Exception {

    	// this.ID ties the subquery to each agent row; the condition is appended after any
    	// existing where with AND.
    	String filter = "EXISTS(SELECT 1 FROM TASPAG P WHERE P.ID = this.ID AND P.AUTORIZADO = 'P')";
    	
    	String where = finder.getWhere();
    	if (StringUtils.isEmpty(where)) {
			where = filter;
		} else {
			where += " AND " + filter;
		}
    	
    	finder.setWhere(where);
    }
    
}
