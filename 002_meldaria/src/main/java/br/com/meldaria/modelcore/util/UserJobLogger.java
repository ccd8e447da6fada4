package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class UserJobLogger {
	
	private static final Logger LOGGER = Logger.getLogger(UserJobLogger.class.getName());
    private static final String DEBUG_PARAM_NAME = "snk.userjobs.debug.ids";

	/**
	 * Lista com os IDs dos Jobs que terão mensagem de log gerada
	 */
	private static List<String> jobsIdsDebug = new ArrayList<String>(); 
	
	static {
		try {
			// A comma-separated list of job IDs. Entries are not trimmed, so "a, b" stores " b".
			String ids = System.getProperty(DEBUG_PARAM_NAME, "");
			if (!"".equals (ids)) {
				jobsIdsDebug = Arrays.asList(ids.split(","));	
			}
		} catch (Exception ex) {
			LOGGER.severe(ex.getMessage());
		}		
	}
	
	/**
	 * Insere log caso o ID do Job tenha sido configurado no parâmetro snk.userjobs.debug.ids
	 */
	public static void log(String msg, Object jobID) {
		try {
			// Null or empty job IDs are never logged.
			if(StringUtils.getEmptyAsNull(jobID) == null)
				return;
			
			if (jobsIdsDebug.size() == 0)
				return;
			
			// Requires an exact match against jobID.toString().
			if (jobsIdsDebug.indexOf(jobID.toString()) == -1)
				return;
			
			LOGGER.info("[UserJobLogger_" + jobID + "] " + msg);
			
		} catch (Exception ex) {
			LOGGER.severe(ex.getMessage());
		}	
	}


}
