/*
 * Decides, per table name, whether keys come from a procedure, using settings read once from
 * system properties when the class loads. skw.use.procedure.tgfnum turns the feature on and
 * defaults to true; any other value than a case-insensitive "true" turns it off. An exception list
 * and a rule list then narrow which tables qualify.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class KeyGeneratorUtils {

	private static boolean useProcedureToTGFNUM = Boolean.valueOf(System.getProperty("skw.use.procedure.tgfnum", "true"));
	
	private static Set<String> useProcedureExceptionTableList;
	private static Set<String> useProcedureRuleTableList;
	
	static{
		String padrao = "TGFCAB,TGFFIN,TGFMBC,TMDFMG,TMDAMG,TGFLNF,TGFFRE,TPRIATV,TPRMER,TPRIPROC,TPRLOP";
		StringBuffer source = new StringBuffer();
		if(useProcedureToTGFNUM){
			useProcedureExceptionTableList = new HashSet<String>();
			useProcedureRuleTableList = new HashSet<String>();
			
			String exceptList = StringUtils.getEmptyAsNull(System.getProperty("skw.use.procedure.tgfnum.except"));
			String ruleList = StringUtils.getEmptyAsNull(System.getProperty("skw.use.procedure.tgfnum.rule"));
			
			if(ruleList == null && exceptList == null){
				// With neither list property set, only the tables in padrao qualify.
				source.append(padrao);
			}
			
			if(ruleList != null && exceptList == null){
				source.append(padrao);
				source.append(",");
				source.append(ruleList);
			}
			
			// When the except property is set, source stays empty, so the rule set is empty and
			// the rule property is ignored; every table not in the exceptions then qualifies.
			// Example: except "TGFFIN" makes TGFFIN false and TGFCAB true.
			splitAndFillSet(exceptList,useProcedureExceptionTableList);
			splitAndFillSet(source.toString(),useProcedureRuleTableList);
		}
	}
	
	public static boolean isUseProcedureToTGFNUM(String nomeTabela){
		// When the flag is off the sets are never created, and the short-circuit keeps them from
		// being read.
		if(useProcedureToTGFNUM
				&& (useProcedureExceptionTableList.isEmpty() || !useProcedureExceptionTableList.contains(nomeTabela))
				&& (useProcedureRuleTableList.isEmpty() || useProcedureRuleTableList.contains(nomeTabela))
				){
			return true;
		}
		return false;
	}
	
	private static void splitAndFillSet(String source, Set<String> set){
		if(source != null && source.trim().length() > 0){
			String[] vs = source.split(",");
			for (String table : vs) {
				// Names are trimmed and matched case-sensitively, so " tgfcab" does not match
				// TGFCAB.
				set.add(table.trim());
			}
			
		}
	}

}
