/*
 * Stamps DTALTER with the current time on every insert and update. Updates also mark the modified
 * set for reavaliation. When debug mode is on, they print each changed field's values and the
 * current call stack to standard output.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.util.Iterator;
import java.util.Map;

public class SugestaoAcessoCartaoEvoListener extends PersistenceEventAdapter {

	/**
	 * Parameter whose true value turns on the change logging.
	 */
	private static final String EVO_DEBUG_PARAM = "mge.debug.job.evouserprofile";

	public SugestaoAcessoCartaoEvoListener() {
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		vo.setProperty("DTALTER", TimeUtils.getNow() );
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		vo.setProperty("DTALTER", TimeUtils.getNow() );
		if( getDebugModeEvoProfile() ) {
			logChanges(event);
		}
		//forçar reavaliação dos campos modificados
		event.getModifingFields().setReavaliate(true);
	}
	
	private void logChanges(PersistenceEvent event) {
		try {
			ModifingFields modCabecalho = event.getModifingFields();
			Iterator itCab = modCabecalho.entrySet().iterator();
			while( itCab.hasNext() ) {
				// Each entry maps a field name to an array of its values; empty strings print as
				// null.
				Map.Entry entry = (Map.Entry)itCab.next();
				String campo = (String)entry.getKey();
				Object[] oldValue = (Object[])entry.getValue();
				StringBuffer buf = new StringBuffer();
				for( int i = 0; i < oldValue.length; i++ ) {
					String s = StringUtils.getEmptyAsNull(oldValue[i]);
					buf.append( s ).append(", ");
				}
				System.out.println( "[SugestaoAcessoCartaoEvoListener] Campo modificado " + campo + " valores " + buf.toString() );
			}
			//Pilha de chamadas metodos
			java.lang.StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			StringBuffer buf = new StringBuffer();
			for( int i = 0; i < ste.length; i++ ) {
				String s = ste[i].toString();
				buf.append( s ).append("\n");
			}
			System.out.println( "[SugestaoAcessoCartaoEvoListener] Pilha de chamadas " + buf.toString() );
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	private boolean getDebugModeEvoProfile() {
		try {
			// The parameter is read first; if reading it throws, the system property is not
			// consulted and debug stays off.
			return MGECoreParameter.getParameterAsBoolean( EVO_DEBUG_PARAM ) || "true".equals( System.getProperty("om.card.debug") );
		} catch(Exception ex) {
			return false;
		}
	}

}
