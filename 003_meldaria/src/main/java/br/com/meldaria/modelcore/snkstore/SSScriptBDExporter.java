/*
 * Exports a database-script item by reading its SCRIPT_BD CLOB, re-decoding the platform-default
 * bytes as ISO-8859-1 and returning its platform-default bytes.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

public class SSScriptBDExporter extends SSTemplateExporter {
	private EntityFacade dwfFacade;
	
	
	public byte[] export (DynamicVO itemVO) 
		throws Exception {
		
		char[] scriptBDchar = itemVO.asClob("SCRIPT_BD");
		String scriptBD = new String(scriptBDchar);
		
		scriptBD = new String(scriptBD.getBytes(), "ISO-8859-1");
		
		return scriptBD.getBytes();
	}
	

}
