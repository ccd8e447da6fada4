/*
 * Decides per table name whether a procedure is used, based on system properties read once at
 * class load. A master switch defaults to true. When it is on, an except set comes from one
 * property and a rule set is built from a default table list plus another property; both are fixed
 * afterwards.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class KeyGeneratorUtils {
	private static boolean useProcedureToTGFNUM = Boolean.valueOf(System.getProperty("skw.use.procedure.tgfnum", "true")).booleanValue();
    
	private static Set<String> useProcedureExceptionTableList;
	private static Set<String> useProcedureRuleTableList;
	
	static {
		String padrao = "TGFCAB,TGFFIN,TGFMBC,TMDFMG,TMDAMG,TGFLNF,TGFFRE,TPRIATV,TPRMER,TPRIPROC,TPRLOP,TGFHBA,TSIJPR,TSIAVI";
		
		StringBuffer source = new StringBuffer();
		
		if (useProcedureToTGFNUM) {
			useProcedureExceptionTableList = new HashSet<String>();
			useProcedureRuleTableList = new HashSet<String>();

			String exceptList = StringUtils.getEmptyAsNull(System.getProperty("skw.use.procedure.tgfnum.except"));
			String ruleList = StringUtils.getEmptyAsNull(System.getProperty("skw.use.procedure.tgfnum.rule"));

			// With neither property set, the rule set is just the default list.
			if((ruleList == null) && (exceptList == null)) {
				source.append(padrao);
			}

			// Only when the except list is absent are the default and extra rule tables combined.
			// If the except list is set, the rule set stays empty and every table not excepted
			// qualifies.
			if((ruleList != null) && (exceptList == null)) {
				source.append(padrao);
				source.append(",");
				source.append(ruleList);
			}

			splitAndFillSet(exceptList, useProcedureExceptionTableList);
			splitAndFillSet(source.toString(), useProcedureRuleTableList);
		}		
	}
	
	public static boolean isUseProcedureToTGFNUM(String nomeTabela) {
		if(useProcedureToTGFNUM) {
			// Exceptions win over rules.
			if((!useProcedureExceptionTableList.isEmpty()) && useProcedureExceptionTableList.contains(nomeTabela)) {
				return false;
			}
			
			// An empty rule set means no restriction. With only defaults, "TGFCAB" gives true and
			// any unlisted table gives false.
			if((!useProcedureRuleTableList.isEmpty()) && (!useProcedureRuleTableList.contains(nomeTabela))) {
				return false;
			}
			
			return true;
		}
		
		// With the switch off both sets stay null, which is why they are only read inside the
		// branch above.
		return false;
	}
	
	private static void splitAndFillSet(String source, Set<String> set) {
		if((source != null) && (source.trim().length() > 0)) {
			String t[] = source.split(",");
			
			for(String tabela : t) {
				// Entries are trimmed, so "A, B" yields "A" and "B".
				set.add(tabela.trim());
			}
		}
	}
}
