/*
 * Before a record is inserted or updated, rewrites its CONFIG text in place: non-empty content not
 * wrapped in angle brackets is taken as Base64, decoded as ISO-8859-1 and stored back.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;

public class AgendamentoTarefaCrudListener extends CRUDServiceListenerAdapter {
	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		decodeConfig(vo);
		
	}
	
	@Override
	public void beforeUpdate(DynamicVO vo)
	throws Exception {
	
		decodeConfig(vo);

	}
	
	private void decodeConfig(DynamicVO vo) throws Exception{
		char[] configCLob = vo.asClob("CONFIG");
		if (configCLob == null)
            return;
		
		 String config = new String(configCLob);
	     // Text that starts with '<' and ends with '>' is left as is, so a value that was already
	     // decoded and is saved again is not decoded twice; empty text is skipped too.
	     if(StringUtils.getEmptyAsNull(config) != null && !(config.startsWith("<") && config.endsWith(">"))){
	    	 config = new String(Base64Impl.decode(config), "ISO-8859-1"); 
	    	 vo.setProperty("CONFIG",config.toCharArray());
	     }
	}
	
	
	
	
}
