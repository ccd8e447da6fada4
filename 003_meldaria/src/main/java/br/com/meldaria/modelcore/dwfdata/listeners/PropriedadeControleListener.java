/*
 * Rewrites "mask" control properties whose value holds a script between "bsh[" and "]bsh",
 * replacing the value with the String that ScriptHelpper returns for that control number and
 * property name.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.util.ScriptHelpper;

public class PropriedadeControleListener extends PersistenceEventAdapter {

	public void afterRetrieveValueObject(PersistenceEvent event) throws Exception {
		
		PropriedadeControleVO vo = (PropriedadeControleVO) event.getVo();
		
		if(vo != null && "mask".equals(vo.getNome()) && (vo.getValor() != null && vo.getValor().indexOf("bsh[") > -1) ) {
			
			try {
			
				String script = vo.getValor();
				
				int bodyStart = script.indexOf("bsh[");
				
				if( bodyStart > -1 ) {
				
					int bodyEnd = script.lastIndexOf("]bsh");
					// The body starts 4 characters after "bsh[" and stops at the last "]bsh".
					// Without a closing marker, lastIndexOf gives -1 and substring throws; the
					// catch below then leaves the value unchanged.
					script = script.substring(bodyStart + 4, bodyEnd);
					
				}
				
				// A non-String result fails this cast and is likewise caught, keeping the original
				// value.
				String mask = (String) ScriptHelpper.executeScript(vo.getNumeroControle(), vo.getNome(), script);
				
				vo.setValor(mask);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
				
	}
	
}
