package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CentralCertificacaoRelatorios {

	private static final Pattern CENTRAL_CERTF_PLACEHOLDER = Pattern.compile("(\\w+)\\s*\\/\\*CC\\s*(.*?)\\s*CC\\*\\/\\s*(\\w+)", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Matches one "(entity, column)" pair with no nested parentheses or extra commas; on
	 * "(Empresa, CODEMP)" group 1 is "Empresa" and group 2 is "CODEMP".
	 */
	private static final Pattern CENTRAL_CERTF_ENTITIES = Pattern.compile("\\(\\s*([^(),]+)\\s*,\\s*([^(),]+)\\)", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Needs one whitespace character on each side of the marker, and group 1 is the name without
	 * its surrounding spaces.
	 */
	private static final Pattern CENTRAL_CERTF_PLACEHOLDER_BI = Pattern.compile("\\s\\/\\*CC\\s*(.*?)\\s*CC\\*\\/\\s", Pattern.DOTALL | Pattern.MULTILINE);
	
	/**
	 * Maps an upper-case table name to its pairs of entity label and column to filter. The text is
	 * copied verbatim into generated blocks and parsed back by CENTRAL_CERTF_ENTITIES. One entity
	 * may appear twice with different columns, as TSICTA does for two bank-account columns.
	 */
	private static final Map<String, String> TABLE_MAP = new HashMap<>();
	static {
		TABLE_MAP.put("VGFFINRAT", "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER)");
		TABLE_MAP.put("TGFCAB", "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER)");
		TABLE_MAP.put("VGFCAB2", "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER)");
		TABLE_MAP.put("TGFFIN", "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER) (Conta Bancária, CODCTABCOINT)");
		TABLE_MAP.put("VGFFIN",
				"(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER) (Conta Bancária, CODCTABCOINT)");
		TABLE_MAP.put("TGFITE", "(Empresa, CODEMP) (Local, CODLOCALORIG)");
		TABLE_MAP.put("TGFTOP", "(TOP, CODTIPOPER) ");
		TABLE_MAP.put("TGFMBC", "(TOP, CODTIPOPER) (Conta Bancária, CODCTABCOINT)");
		TABLE_MAP.put("TSICUS", "(Centro de Resultado, CODCENCUS)");
		TABLE_MAP.put("TGFNAT", "(Centro de Resultado, CODCENCUS) (Natureza, CODNAT)");
		TABLE_MAP.put("TGFGRU", "(Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Grupo de Produto, CODGRUPOPROD)");
		TABLE_MAP.put("TGFPRO",
				"(Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARCFORN) (Produto, CODPROD) (Grupo de Produto, CODGRUPOPROD)");
		TABLE_MAP.put("TGFEST", "(Local, CODLOCAL) (Empresa, CODEMP) (Parceiro, CODPARC)");
		TABLE_MAP.put("TGFLOC", "(Local, CODLOCAL)");
		TABLE_MAP.put("TCSPRJ", "(Projeto, CODPROJ)");
		TABLE_MAP.put("TGFEMP", "(Empresa, CODEMP)");
		TABLE_MAP.put("TSIEMP", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFORD", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFLIV", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFAJA", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFGUI", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFMAQ", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFECF", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFLOU", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFLIT", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFE340", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFE350", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFIAA", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFOIR", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFLIS", "(Empresa, CODEMP)");
		TABLE_MAP.put("TGFCTT", "(Parceiro, CODPARC)");
		TABLE_MAP.put("TSICTA", "(Empresa, CODEMP) (Conta Bancária, CODCTABCOINT) (Conta Bancária, CODCTABCOINTREM) (Parceiro, CODPARC)");
		TABLE_MAP.put("TGFPAR", "(Empresa, CODEMP) (Parceiro, CODPARC) (Parceiro, CODPARCMATRIZ) (Conta Bancária, CODCTABCOINT)");
		TABLE_MAP.put("TCSCON", "(Empresa, CODEMP) (Parceiro, CODPARC) (Natureza, CODNAT) (Projeto, CODPROJ) (Centro de Resultado, CODCENCUS)");
		TABLE_MAP.put("TGMTRA", "(Empresa, CODEMP) (Natureza, CODNAT) (Projeto, CODPROJ) (Centro de Resultado, CODCENCUS)");
		TABLE_MAP.put("TGMMET", "(Empresa, CODEMP) (Natureza, CODNAT) (Projeto, CODPROJ) (Centro de Resultado, CODCENCUS)");
		TABLE_MAP.put("TGFMGC", "(Empresa, CODEMP) (Produto, CODPROD) (Parceiro, CODPARC) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (TOP, CODTIPOPER) (Local, CODLOCAL)");
		TABLE_MAP.put("TGFSBC", "(Conta Bancária, CODCTABCOINT)");
	}
	
	/**
	 * replaceQuery splits these values on "," with no trimming, so a key list must not contain
	 * spaces.
	 */
	private static final Map<String, String> TABLE_PK_MAP = new HashMap<>();
	static {
		TABLE_PK_MAP.put("TGFNAT", "CODNAT");
		TABLE_PK_MAP.put("TSICUS", "CODCENCUS");	
		TABLE_PK_MAP.put("TSIEMP", "CODEMP");
		TABLE_PK_MAP.put("TGFFIN", "NUFIN");
		TABLE_PK_MAP.put("TSICTA", "CODCTABCOINT");
		TABLE_PK_MAP.put("TGFCAB", "NUNOTA");
		TABLE_PK_MAP.put("TGFCTT", "CODPARC,CODCONTATO");
		TABLE_PK_MAP.put("TGFITE", "NUNOTA,SEQUENCIA");
		TABLE_PK_MAP.put("TGFTOP", "CODTIPOPER");
		TABLE_PK_MAP.put("TGFMBC", "NUBCO");
		TABLE_PK_MAP.put("TGFGRU", "CODGRUPOPROD");
		TABLE_PK_MAP.put("TGFPRO", "CODPROD");
		TABLE_PK_MAP.put("TGFEST", "CODEMP,CODPROD,CODLOCAL,CONTROLE,CODPARC,TIPO");
		TABLE_PK_MAP.put("TGFLOC", "CODLOCAL");
		TABLE_PK_MAP.put("TCSPRJ", "CODPROJ");
		TABLE_PK_MAP.put("TGFEMP", "CODEMP");
		TABLE_PK_MAP.put("TGFORD", "CODEMP,ORDEMCARGA");
		TABLE_PK_MAP.put("TGFLIV", "NUNOTA,ORIGEM,SEQUENCIA,CODEMP");
		TABLE_PK_MAP.put("TGFAJA", "NUAJA");
		TABLE_PK_MAP.put("TGFMAQ", "CODMAQ");
		TABLE_PK_MAP.put("TGFECF", "NUECF");
		TABLE_PK_MAP.put("TGFLIT", "CODEMP,DTMOV,UF,CODCFO");
		TABLE_PK_MAP.put("TGFE340", "CODEMP,DTINICIO,SEQUENCIA");
		TABLE_PK_MAP.put("TGFE350", "CODEMP,DTINICIO,SEQUENCIA");
		TABLE_PK_MAP.put("TGFIAA", "CODEMP,DTREF,CODIGO,SEQUENCIA");
		TABLE_PK_MAP.put("TGFOIR", "CODEMP,DTREF,TIPAPURACAO,SEQUENCIA");
		TABLE_PK_MAP.put("TGFLIS", "NUNOTA,SEQUENCIA,ORIGEM");
		TABLE_PK_MAP.put("TSICTA", "CODCTABCOINT");
		TABLE_PK_MAP.put("TGFPAR", "CODPARC");
		TABLE_PK_MAP.put("TCSCON", "NUMCONTRATO");
		TABLE_PK_MAP.put("TGMTRA", "NUMTRANSF,SEQUENCIA,SEQUENCIAITE");
		TABLE_PK_MAP.put("TGMMET", "CODMETA,DTREF,CODEMP,CODPROD,CODGRUPOPROD,CODLOCAL,CODPROJ,CODCENCUS,CODNAT,CODREG,CODGER,CODVEND,CODPARC,CODUF,CODCID,CODPAIS,CODTIPPARC,CONTROLE,MARCA,DIA,CODGRUPONAT");
		TABLE_PK_MAP.put("TGFMGC", "CODCONFIG");
		TABLE_PK_MAP.put("TGFSBC", "REFERENCIA");
	}
	
	public static String getPlaceHolder(String tableName, String tableAlias) {
		tableName = StringUtils.getEmptyAsNull(tableName);
		tableAlias = StringUtils.getEmptyAsNull(tableAlias);
		
		if (tableName == null) {
			return "";
		}
		// The alias falls back to the table name, so the text still ends with the word that the
		// placeholder pattern needs after the block.
		if (tableAlias == null) {
			tableAlias = tableName;
		}
		
		StringBuffer buf = new StringBuffer();
		buf.append(tableName);
		if (TABLE_MAP.containsKey(tableName)) {
			buf.append(" /*CC ").append(TABLE_MAP.get(tableName.trim().toUpperCase())).append(" CC*/");
		}
		buf.append(" ").append(tableAlias);
		
		return buf.toString();
	}
	
	/* Substitui cada marcador " /*CC TABELA CC*\/ " do SQL definido pelo usuário
	 * pelo placeholder da Central de Certificação correspondente à tabela.
	 * */
	public  static String addSQLPlaceHolder(String original ){
				
		String  tableName  =  null, holder=null;
		
		// The matcher keeps scanning the text as it was passed in; reassigning original below does
		// not change what later find calls see.
		Matcher  matcherBI  = 	CENTRAL_CERTF_PLACEHOLDER_BI.matcher(original);
		while (matcherBI.find()) {
			holder = matcherBI.group();
			tableName  = matcherBI.group(1); 
			StringBuffer buf = new StringBuffer();
			buf.append(" ");
			if (TABLE_MAP.containsKey(tableName)) {
				buf.append("/*CC ").append(tableName).append(" ").append(TABLE_MAP.get(tableName.trim().toUpperCase())).append(" CC*/ ");
			}
		   // String.replace rewrites every identical occurrence at once, so a repeated marker is
		   // handled on its first match and later matches of the same text change nothing.
		   original  = original.replace(holder.toString(), buf.toString());
		}
		
		return original.toString() ;
	}
	
	/**
	 * Non-BI form: each subquery gets the inner alias CCIT, and key columns get no special
	 * treatment.
	 */
	public static String replaceQuery(String original) throws Exception {
		return replaceQuery(original, false);
	}
	
	public static String replaceQuery(String original, boolean isBI) throws Exception {

		// With no AuthenticationInfo or a null user id the id becomes zero; no filters are built
		// then, and each placeholder collapses to "TABLE ALIAS".
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();

		BigDecimal codUsu = null;
		if (authInfo != null) {
			codUsu = authInfo.getUserID();
		}

		if (codUsu == null) {
			codUsu = BigDecimal.ZERO;
		}

		StringBuffer buf = new StringBuffer();
		Matcher m = CENTRAL_CERTF_PLACEHOLDER.matcher(original);
		while (m.find()) {
			StringBuffer subQuery = new StringBuffer();
			String tableName = m.group(1);
			String tableAlias = m.group(3);
			// BI queries get a per-table inner alias such as CC_TGFCAB, while other queries use
			// CCIT; the alias is passed to buildRegraCentral.
			String nomeAlias = isBI ? "CC_" + tableName.toUpperCase() : "CCIT";

			// compareTo rather than equals, so a zero id of any scale, such as 0.00, also skips
			// filtering.
			if (BigDecimal.ZERO.compareTo(codUsu) != 0) {
				Matcher m2 = CENTRAL_CERTF_ENTITIES.matcher(m.group(2));
				while (m2.find()) {
					String entityName = m2.group(1); 
					String fieldName = m2.group(2); 
					boolean isNvlColunaFk = true;
					
					String baseTableName = m.group(1);
					// The flag starts true and becomes false only when the pair's column is one of
					// the base table's keys. Example: TGFITE (NUNOTA,SEQUENCIA) with (Empresa,
					// CODEMP) stays true, while TSICUS with (Centro de Resultado, CODCENCUS)
					// becomes false. The break stops a later key from resetting the flag.
					if(TABLE_PK_MAP.containsKey(baseTableName)) {
						String keyColumns = TABLE_PK_MAP.get(baseTableName);
						String[] keys = keyColumns.split(",");
						if(keys.length == 1) {
							isNvlColunaFk = !keyColumns.equals(fieldName);
						} else {
							for (int i = 0; i < keys.length; i++) {
								String key = keys[i];
								isNvlColunaFk = !key.equals(fieldName);
								if(!isNvlColunaFk) {
									break;
								}
							}
						}
					}
					
					// Outside BI mode the key check is discarded.
					if(!isBI) {
						isNvlColunaFk = true;
					}
						
					CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsu, entityName, nomeAlias, fieldName, null, false, isNvlColunaFk, isNvlColunaFk);
					// A null WHERE means this entity adds no restriction; the other conditions are
					// joined with AND, each after a comment naming its entity.
					if (filtro.getWhere() != null) {
						if (subQuery.length() > 0) {
							subQuery.append(" AND ");
						}
						subQuery.append(" /* Central Certif. - ").append(entityName).append(" */ ");
						subQuery.append(filtro.getWhere());
					}
				}
			}
			if (subQuery.length() > 0) {
				// The inserts run in reverse order to give "(SELECT * FROM TGFCAB CCIT WHERE cond1
				// AND cond2) alias". The outer alias keeps references in the rest of the query
				// working.
				subQuery.insert(0, " " + nomeAlias + " WHERE ");
				subQuery.insert(0, tableName);
				subQuery.insert(0, "(SELECT * FROM ");
				subQuery.append(") ").append(StringUtils.getEmptyAsNull(tableAlias) == null ? tableName : tableAlias);
			} else {
				// With no conditions, the block is simply dropped.
				subQuery.append(tableName).append(" ").append(tableAlias);
			}

			m.appendReplacement(buf, subQuery.toString());
		}
		m.appendTail(buf);

		return buf.toString();
	}
}
