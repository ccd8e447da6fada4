package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Esta classe manipula e gerencia as querys de relatórios com relação à
 * Central de Certificações. Troca os Placeholders (marcadores) pelo SQL
 * necessário para fazer o filtro nos relatórios. Ou retorna apenas o nome do
 * Placeholder (marcador) quando a CC não estiver ligada ou caso a query não necessite
 * de filtros.
 */
public class CentralCertificacaoRelatorios {

    private static final Pattern CENTRAL_CERTF_PLACEHOLDER = Pattern.compile("(\\w+)\\s*\\/\\*CC\\s*(.*?)\\s*CC\\*\\/\\s*(\\w+)", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Extracts each "(entity, field)" pair from a marker's body. Neither part may contain
     * parentheses or commas.
     */
    private static final Pattern CENTRAL_CERTF_ENTITIES = Pattern.compile("\\(\\s*([^(),]+)\\s*,\\s*([^(),]+)\\)", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Maps upper-case table names to the entity and column pairs that can be filtered on them.
     * Tables absent from this map get no marker.
     */
    private final static Map<String, String> TABLE_MAP = new HashMap<String, String>();
    
    static {
        TABLE_MAP.put("VGFFINRAT", "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER)");
        TABLE_MAP.put("TGFCAB",    "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER)");
        TABLE_MAP.put("VGFCAB",    "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER)");
        TABLE_MAP.put("TGFFIN",    "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER) (Conta Bancária, CODCTABCOINT)");
        TABLE_MAP.put("VGFFIN",    "(Empresa, CODEMP) (Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARC) (TOP, CODTIPOPER) (Conta Bancária, CODCTABCOINT)");
        TABLE_MAP.put("TGFITE",    "(Empresa, CODEMP) (Local, CODLOCALORIG)");
        TABLE_MAP.put("TGFTOP",    "(TOP, CODTIPOPER) ");
        TABLE_MAP.put("TGFMBC",    "(TOP, CODTIPOPER) (Conta Bancária, CODCTABCOINT)");
        TABLE_MAP.put("TSICUS",    "(Centro de Resultado, CODCENCUS)");
        TABLE_MAP.put("TGFNAT",    "(Centro de Resultado, CODCENCUS) (Natureza, CODNAT)");
        TABLE_MAP.put("TGFGRU",    "(Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Grupo de Produto, CODGRUPOPROD)");
        TABLE_MAP.put("TGFPRO",    "(Centro de Resultado, CODCENCUS) (Natureza, CODNAT) (Projeto, CODPROJ) (Parceiro, CODPARCFORN) (Produto, CODPROD) (Grupo de Produto, CODGRUPOPROD)");
        TABLE_MAP.put("TGFEST",    "(Local, CODLOCAL) (Empresa, CODEMP) (Parceiro, CODPARC)");
        TABLE_MAP.put("TGFLOC",    "(Local, CODLOCAL)");
        TABLE_MAP.put("TCSPRJ",    "(Projeto, CODPROJ)");
        TABLE_MAP.put("TGFEMP",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TSIEMP",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFORD",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFLIV",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFAJA",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFGUI",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFMAQ",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFECF",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFLOU",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFLIT",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFE340",   "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFE350",   "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFIAA",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFOIR",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFLIS",    "(Empresa, CODEMP)");
        TABLE_MAP.put("TGFCTT",    "(Parceiro, CODPARC)");
        TABLE_MAP.put("TSICTA",    "(Empresa, CODEMP) (Conta Bancária, CODCTABCOINT) (Conta Bancária, CODCTABCOINTREM) (Parceiro, CODPARC)");
        TABLE_MAP.put("TGFPAR",    "(Empresa, CODEMP) (Parceiro, CODPARC) (Parceiro, CODPARCMATRIZ) (Conta Bancária, CODCTABCOINT)");
        TABLE_MAP.put("TCSCON",    "(Empresa, CODEMP) (Parceiro, CODPARC) (Natureza, CODNAT) (Projeto, CODPROJ) (Centro de Resultado, CODCENCUS)");
        TABLE_MAP.put("TGMTRA",    "(Empresa, CODEMP) (Natureza, CODNAT) (Projeto, CODPROJ) (Centro de Resultado, CODCENCUS)");
        TABLE_MAP.put("TGMMET",    "(Empresa, CODEMP) (Natureza, CODNAT) (Projeto, CODPROJ) (Centro de Resultado, CODCENCUS)");
    }    
    
    public static String getPlaceHolder(String tableName, String tableAlias){        
        // An empty name yields "", and an empty alias falls back to the table name. For example,
        // ("XYZ", null) gives "XYZ XYZ".
        tableName = StringUtils.getEmptyAsNull(tableName);
        tableAlias = StringUtils.getEmptyAsNull(tableAlias);
        if(tableName == null){
            return "";
        }
        if(tableAlias == null){
            tableAlias = tableName; 
        }
        StringBuffer buf = new StringBuffer();
        buf.append(tableName);
        if(TABLE_MAP.containsKey(tableName.trim().toUpperCase())){
            buf.append(" /*CC ").append(TABLE_MAP.get(tableName.trim().toUpperCase())).append(" CC*/");
        }
        buf.append(" ").append(tableAlias);
        return buf.toString();
    }
    
    /**
     * Identifica os marcadores (TABELA &#47;*CC ... CC*&#47; ALIAS) e monta o SQL com os filtros da Central Certif.
     * @param original SQL em que os marcadores serão substituídos.
     * @return SQL com filtros da Central Certif. montados.
     * @throws Exception
     */
    public static String replaceQuery(String original) throws Exception {
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
        BigDecimal codUsu = null;
        if(authInfo != null){
            codUsu = authInfo.getUserID();
        }
        // With no logged-in user, or no user ID, the code treats the user as zero. User zero gets
        // no filters at all.
        if(codUsu == null){
            codUsu = BigDecimal.ZERO;
        }
        StringBuffer buf = new StringBuffer();
        Matcher m = CENTRAL_CERTF_PLACEHOLDER.matcher(original);
        while(m.find()){
            // Built separately for each marker. Left empty when no filter applies, which selects
            // the plain-table branch below.
            StringBuffer subQuery = new StringBuffer();
            //Não aplicar filtros de Central Certificações ao usuário Zero.
            if(BigDecimal.ZERO.compareTo(codUsu) != 0){                
                Matcher m2 = CENTRAL_CERTF_ENTITIES.matcher(m.group(2));
                while(m2.find()){                    
                    String entityName = m2.group(1);
                    String fieldName = m2.group(2);
                    // Asks for the rule of this entity and column for the user, qualified by the
                    // alias CCIT used inside the subselect. Pairs whose rule has no WHERE clause
                    // are skipped.
                    CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsu, entityName, "CCIT", fieldName, null, false, true);
                    if(filtro.getWhere() != null){
                        // Filters are joined with AND. Each one is preceded by a comment naming
                        // its entity, so the generated SQL shows which rule it came from.
                        if(subQuery.length() > 0){
                            subQuery.append(" AND ");
                        }                        
                        subQuery.append(" /* Central Certif. - ").append(entityName).append(" */ ");
                        subQuery.append(filtro.getWhere());
                    }
                }
            }            
            String tableName = m.group(1);
            String tableAlias = m.group(3);            
            if(subQuery.length() > 0){
                subQuery.insert(0, " CCIT WHERE ");
                subQuery.insert(0, tableName);
                subQuery.insert(0, "(SELECT * FROM ");
                subQuery.append(") ").append(StringUtils.getEmptyAsNull(tableAlias) == null ? tableName : tableAlias);
            }else{
                // Without filters, the marker collapses back to "TABLE ALIAS", dropping the
                // comment.
                subQuery.append(tableName).append(" ").append(tableAlias);
            }            
            // Copies the text before the match and then the rebuilt fragment into buf. appendTail
            // then adds everything after the last marker.
            m.appendReplacement(buf, subQuery.toString());
        }        
        m.appendTail(buf);        
        return buf.toString();    
    }
}
