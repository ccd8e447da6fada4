/*
 * Answers, per table name, whether the TGFNUM procedure is used, based on system properties read
 * once at class load. A global switch, true by default, can turn it off for all tables. An
 * exception list excludes tables, and a rule list, when not empty, limits use to the listed
 * tables. With neither list set, a built-in rule list applies.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class KeyGeneratorUtils {
   /**
    * Boolean.valueOf accepts only "true" (ignoring case); any other value turns the switch off.
    */
   private static boolean useProcedureToTGFNUM = Boolean.valueOf(System.getProperty("skw.use.procedure.tgfnum", "true")).booleanValue();
   private static Set<String> useProcedureExceptionTableList;
   private static Set<String> useProcedureRuleTableList;

   public static boolean isUseProcedureToTGFNUM(String nomeTabela) {
      // Example with no properties set: TGFCAB gives true, and any table outside the built-in list
      // gives false. The sets exist only when the switch is on, and the short-circuit on the
      // switch keeps them from being read otherwise. Names must match exactly, case included.
      return useProcedureToTGFNUM && (useProcedureExceptionTableList.isEmpty() || !useProcedureExceptionTableList.contains(nomeTabela)) && (useProcedureRuleTableList.isEmpty() || useProcedureRuleTableList.contains(nomeTabela));
   }

   private static void splitAndFillSet(String source, Set<String> set) {
      if (source != null && source.trim().length() > 0) {
         String[] tables;
         int length = (tables = source.split(",")).length;

         for(int i = 0; i < length; ++i) {
            String table = tables[i];
            // Each entry is trimmed before it is stored.
            set.add(table.trim());
         }

      }
   }

   static {
      if (useProcedureToTGFNUM) {
         useProcedureExceptionTableList = new HashSet();
         useProcedureRuleTableList = new HashSet();
         String exceptList = StringUtils.getEmptyAsNull(System.getProperty("skw.use.procedure.tgfnum.except"));
         String ruleList = StringUtils.getEmptyAsNull(System.getProperty("skw.use.procedure.tgfnum.rule"));
         // The default applies only when both properties are absent or empty; setting only an
         // exception list lets every other table use the procedure.
         if (ruleList == null && exceptList == null) {
            ruleList = "TGFCAB,TGFFIN,TGFMBC,TMDFMG,TMDAMG,TGFLNF";
         }

         splitAndFillSet(exceptList, useProcedureExceptionTableList);
         splitAndFillSet(ruleList, useProcedureRuleTableList);
      }

   }
}
