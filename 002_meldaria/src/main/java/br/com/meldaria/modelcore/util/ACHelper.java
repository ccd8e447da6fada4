/*
 * Guards calls into CA3 and ITxCharsetProc against null input and writes log lines that can carry
 * an optional marker and id. The instance is created on the first getInstance call and reused
 * afterwards.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import com.iitext.addons.ITxCharsetProc;

import java.math.BigDecimal;

import org.cranberry.project.CA3;
import org.cranberry.project.CBLogger;

public final class ACHelper {
	private static ACHelper instance;
	
	public static ACHelper getInstance() {
		if(instance == null) {
			instance = new ACHelper();
		}
		
		return instance;
	}
	
	
	/**
	 * Returns false without calling CA3 when either argument is null.
	 */
	public boolean is(String funcao,String acValue) {
		if(funcao != null && acValue != null) {
			return CA3.getInstance().is(funcao, acValue);
		} 
		
		return false;
	}
	
	/**
	 * A null value yields false; otherwise the provider obtained from ITxCharsetProc.getIsh is
	 * passed to CA3 together with the same value.
	 */
	public boolean ish(BigDecimal variavel) {
		if(variavel == null) return false;
		
		CA3.MENProvider men2 = ITxCharsetProc.getIsh(variavel);
		CA3 ca3 = CA3.getInstance();
		
		return ca3.ish(variavel, men2);
	}
	
	
	
	/**
	 * Fills the parameter object with the given authentication, host and agent, with silent
	 * exceptions on, and returns the response object that ITxCharsetProc.fa fills in.
	 */
	public ITxCharsetProc.ACResponse fa(AuthenticationInfo auth, String host, String agent) {
		ITxCharsetProc.ACResponse acResponse = new ITxCharsetProc.ACResponse();
		ITxCharsetProc.ACParam param = new ITxCharsetProc.ACParam();
		
		param.setAuthInfo(auth);
		param.setHostName(host);
		param.setUserAgent(agent);
		param.setSilentException(true);
		
		ITxCharsetProc.fa(param, acResponse);
		
		return acResponse;
	}
	
	public static void log(String msg) {
		log(msg, null, null);
	}
	
	/**
	 * The prefix is "marker id " when given: log("saved", "NF", 12) writes "NF 12 saved", and with
	 * only an id the line starts with a space, as " 12 saved". Each line ends with the platform
	 * separator and is tagged with the ServiceContext current at call time.
	 */
	public static void log(String msg, String marcador, Object id) {
		StringBuilder log = new StringBuilder();

		if (marcador != null || id != null) {
			log.append(marcador == null ? "" : marcador);
			String separador = " ";
			log.append(separador);
			
			if (id != null) {
				log.append(id).append(separador);
			}
		}
		
		log.append(msg).append(System.lineSeparator());
		final ServiceContext ctx = ServiceContext.getCurrent();
		
		CBLogger.info(log.toString(),new CBLogger.LogContextProvider() {
			@Override
			public Object getLogContext() {
				return ctx;
			}
		});
	}
}
