/*
 * Provides static helpers for accounting expressions: reading columns from query result maps, a
 * one-row lookup in any table, rounding, string and number conversion, and tax amounts for a
 * movement header, a financial record or a note item. Per-thread session data in a ThreadLocal map
 * holds NativeSql statements and caches of tax rows. Before the header or financial tax lookups
 * run, the caller must store those statements with putSessionData under the SESSION_DATA_* keys,
 * and cleanSessionData drops everything for the thread. Header and financial lookups keep one
 * movement's taxes cached and query again when the movement number changes, while item and note
 * lookups open a new JDBC session on every call. Tax lookups return -1 for a negative identifier
 * and 0 when no row matches.
 */
package br.com.meldaria.modelcore.ctbz.model;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so state is shared only through the per-thread session map and through
 * JapeSession properties used by pdes.
 */
public class FuncoesContabilizacao {

    /**
     * Conexão
     */
    public static final String SESSION_DATA_JDBC_CONN = "jdbc.conn";

    /**
     * Statement TGFIMN
     */
    public static final String SESSION_DATA_TGFIMN = "query.tgfimn";

    /**
     * Statement Imposto Nota
     */
    public static final String SESSION_DATA_IMPOSTO_NOTA = "query.imposto.nota";

    /**
     * Statement TGFIMF
     */
    public static final String SESSION_DATA_TGFIMF = "query.tgfimf";

    /**
     * Cache de impostos da nota TGFIMN
     */
    public static final String SESSION_DATA_TGFIMN_CACHE = "query.tgfimn.cache";

    /**
     * Cache de impostos da nota usado por impostoNota
     */
    public static final String SESSION_DATA_IMPOSTO_NOTA_CACHE = "query.imposto.nota.cache";

    /**
     * Cache de impostos da nota TGFIMF
     */
    public static final String SESSION_DATA_TGFIMF_CACHE = "query.tgfimf.cache";

    /**
     * Variável que armazena dados relacionados a sessão de contabilização
     */
    private static final ThreadLocal<Map> currentSession = new ThreadLocal<Map>() {
        // Each thread gets its own empty HashMap on first access, so currentSession.get() never
        // yields null and threads never see each other's statements or caches.
        @Override
        protected Map initialValue() {
            return new HashMap();
        }
    };

    /**
     * Limpa os dados relacionados à sessão
     */
    public static void cleanSessionData() {
        // Removing the map also drops the stored statements and caches; the next access on this
        // thread starts from a new empty map, so statements must be put again before tax lookups.
        currentSession.remove();
    }

    /**
     * Retorna um valor do objeto da threadlocal de sessão
     *
     * @param name , nome que faz referência à um SESSION_DATA
     * @return um Object referente ao SESSION_DATA informado
     */
    public static Object getSessionData(String name) {
        return getSessionData(name, true);
    }

    /**
     * A key stored with a null value counts as missing. With required true a missing key raises an
     * error; with required false the caller gets null and must handle it, as the cache lookups
     * below do.
     */
    public static Object getSessionData(String name, boolean required) {
        Object value = currentSession.get().get(name);
        if (value == null && required) {
            // The exception passed to SKError.registry under code CORE_E04803 is cast back and
            // thrown, so callers see an IllegalStateException naming the missing key.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04803", new IllegalStateException(
                    "Erro interno. SessionData não informado: " + name));
        }
        return value;
    }

    @MethodInfo(name = "", description = "Busca um determinado campo na consulta informada.", arguments = { "queryName",
            "column" }, category = "Outra")
    public static String getColunaConsulta(Map valores, String nomeCol) {
        // The column name is upper-cased before lookup, so the map keys must be upper case:
        // "vlrnota" is looked up as "VLRNOTA". A missing key or null value gives "" rather than
        // null.
        Object o = valores.get(nomeCol.toUpperCase());
        return (o == null) ? "" : o.toString();
    }

    @MethodInfo(name = "", description = "Busca um determinado campo na consulta informada considerando a chave auxiliar.", arguments = {
            "queryName", "column", "auxiliaryKey" }, category = "Outra")
    public static String getColunaConsultaComChaveAux(Map valores, String nomeCol, Object chaveAux) {
        // The outer map holds row maps keyed by the auxiliary key's toString(), so a numeric key
        // 10 selects the entry "10". A null chaveAux throws NullPointerException; a missing or
        // empty row, or a missing column, gives "".
        Map row = (Map) valores.get(chaveAux.toString());
        Object col = null;
        if (row != null && !row.isEmpty()) {
            col = row.get(nomeCol.toUpperCase());
        }
        return (col == null) ? "" : col.toString();
    }

    @MethodInfo(name = "", description = "Busca um determinado campo em qualquer tabela.", arguments = { "sCol",
            "sTable", "sWhere" }, category = "Outra")
    public static String pdes(String sCol, String sTable, String sWhere) throws Exception {
        // Builds the query text by plain concatenation: pdes("NOME", "TAB", "COD = 1") yields "
        // SELECT NOME FROM TAB WHERE COD = 1". An empty sWhere omits the WHERE clause; a null
        // sWhere throws NullPointerException here, before the try block, so it is not wrapped.
        StringBuffer sSQL = new StringBuffer("");
        sSQL.append(" SELECT ");
        sSQL.append(sCol);
        sSQL.append(" FROM ");
        sSQL.append(sTable);

        if (sWhere.length() > 0) {
            sSQL.append(" WHERE ");
            sSQL.append(sWhere);
        }

        String sql = sSQL.toString();
        String cacheKey = null;
        // The cache lives only while a JapeSession is current and is keyed by this class's name,
        // "@" and the full SQL text, so identical queries in one session hit the database once.
        // Without a session every call queries.
        if (JapeSession.hasCurrentSession()) {
            cacheKey = FuncoesContabilizacao.class.getName() + "@" + sql;

            Object cachedValue = (String) JapeSession.getProperty(cacheKey);
            // A cached "" is not null, so empty results are served from the cache too.
            if (cachedValue != null) {
                return (String) cachedValue;
            }
        }

        JdbcWrapper jdbc = null;
        PreparedStatement ps = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            jdbc.openSession();
            // Only one row is fetched, and only the first column of that row is read, so a query
            // matching several rows returns whichever the database delivers first.
            jdbc.setMaxRows(1);

            ps = jdbc.getPreparedStatementForSearch(sSQL.toString());

            ResultSet rs = ps.executeQuery();

            String sResult = null;
            if (rs.next()) {
                sResult = rs.getString(1);
            }

            // SQL NULL and no matching row both become "", and that value is what gets cached.
            String result = sResult == null ? "" : sResult;

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, result);
            }

            return result;
        } catch (Exception e) {
            // Any failure, including SQL errors, is rethrown as an IllegalArgumentException
            // registered under CORE_E04804 with the original exception as its cause; the finally
            // block still closes the JDBC session.
            IllegalArgumentException ie = (IllegalArgumentException) SKError
                    .registry(TSLevel.ERROR, "CORE_E04804",
                            new IllegalArgumentException());
            ie.initCause(e);
            e.printStackTrace();
            throw ie;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Overwrites any earlier value under the same key for the current thread only; this is how
     * callers install the statements that the tax lookups read.
     */
    public static void putSessionData(String name, Object value) {
        Map sessionData = currentSession.get();
        sessionData.put(name, value);
    }

    @MethodInfo(name = "", description = "Arredonda um valor.", arguments = { "rawValue", "intScale" }, category = "Outra")
    public static double round(Number rawValue, Number intScale) throws Exception {
        // A null value rounds to 0.0 and a null scale means 0 decimal places; the actual rounding
        // is delegated to BigDecimalUtil.getRoundedDouble on the double value.
        if (rawValue == null) {
            return 0.00;
        }
        if (intScale == null) {
            intScale = 0;
        }
        return (BigDecimalUtil.getRoundedDouble(rawValue.doubleValue(), intScale.intValue()));
    }

    @MethodInfo(name = "", description = "Converte uma objeto para uma String.", arguments = { "objeto" }, category = "Outra")
    public static String str(Object objeto) throws Exception {
        // String.valueOf turns null into the four-letter text "null", not an empty string.
        String result = String.valueOf(objeto);
        return result;
    }

    @MethodInfo(name = "", description = "Converte um obj no valor númerico.", arguments = { "obj" }, category = "Outra")
    public static double val(Object obj) {
        // Returns 0.0 for null. Plain numeric text such as "12.5" parses directly through
        // BigDecimal; only a NumberFormatException leads to the fallback below, and any other
        // exception also leaves 0.0.
        double result = 0.0;
        try {
            if (obj != null) {
                result = new BigDecimal(obj.toString()).doubleValue();
            }
        } catch (NumberFormatException e) {
            // The fallback treats the run of digits at the end of the text as the decimal part,
            // removes every non-digit and inserts a point before that many digits. Text with no
            // digits at all ends in a failed parse and returns 0.0.
            try {
                String texto = obj.toString();
                if (StringUtils.getEmptyAsNull(texto) != null) {
                    char[] textArray = texto.toCharArray();
                    int i = 0;
                    // Localiza o início dos dígitos finais, que formam a parte decimal
                    for (i = (textArray.length - 1); i >= 0
                            && (textArray[i] >= '0' && textArray[i] <= '9'); i--) {
                        ;
                    }
                    // textArray still holds the original characters, so the count of trailing
                    // digits is taken from the original text, while the insertion index is taken
                    // from the digits-only text.
                    texto = texto.replaceAll("[^0-9]", "");
                    if (i >= 0) {
                        // Example "1.234,56": length 8, the loop stops at index 5 (the comma),
                        // giving 2 trailing digits; the digits-only text "123456" gets the point
                        // at 6 - 2 = 4, so "1234.56" becomes 1234.56.
                        texto = new StringBuffer(texto).insert(texto.length() - (textArray.length - 1 - i), ".").toString();
                    }
                    result = new BigDecimal(Double.parseDouble(texto)).doubleValue();
                }
            } catch (Exception e2) {
            }
        } catch (Exception e) {
        }
        return result;
    }

    @MethodInfo(name = "", description = "Cod.Imp,(Base|Valor|Aliq.)", arguments = { "intCodImp",
            "intNunota" }, category = "Outra")
    public static double impostoNota(Number intCodImp, Number intNunota) throws Exception {
        // A negative tax code or note number gives -1 without querying. Otherwise the value field
        // "V" is read through the dedicated impostoNota statement and cache, separate from
        // valorImpostoCab. Null arguments throw NullPointerException.
        if (intCodImp.intValue() >= 0 && intNunota.longValue() >= 0) {
            return buscarValorImpostoCab(intCodImp, intNunota, "V", true);
        }
        return -1.0;
    }

    public static double valorImpostoCab(Number intCodImp, Number intNunota, String campo) throws Exception {
        // campo should be "B" (base), "A" (rate) or "V" (value); any other non-null letter still
        // runs the lookup and fills the cache, but returns 0.0.
        if (intCodImp.intValue() >= 0 && intNunota.longValue() >= 0 && campo != null) {
            return buscarValorImpostoCab(intCodImp, intNunota, campo);
        }
        return -1.0;
    }

    public static double valorImpostoFin(Number intCodImp, Number intNufin, String campo) throws Exception {
        // Same checks as valorImpostoCab, but against the financial record statement and its own
        // cache.
        if (intCodImp.intValue() >= 0 && intNufin.longValue() >= 0 && campo != null) {
            return buscarValorImpostoFin(intCodImp, intNufin, campo);
        }
        return -1.0;
    }

    private static double buscarValorImpostoCab(Number intCodImp, Number intNunota, String campo) throws Exception {
        return buscarValorImpostoCab(intCodImp, intNunota, campo, false);
    }

    /**
     * The impostoNota flag selects a matching statement and cache pair, so the two header lookups
     * never overwrite each other's cached movement.
     */
    private static double buscarValorImpostoCab(Number intCodImp, Number intNunota, String campo, boolean impostoNota)
            throws Exception {
        double result = 0.0;

        DadosImposto dadosImp = null;

        if (!impostoNota) {
            dadosImp = (DadosImposto) getSessionData(SESSION_DATA_TGFIMN_CACHE, false);
        } else {
            dadosImp = (DadosImposto) getSessionData(SESSION_DATA_IMPOSTO_NOTA_CACHE, false);
        }

        DadosImposto.Imposto imp = null;

        // A hit needs the same movement number and the code already in the map. Codes absent from
        // the query result are also stored as zero entries further down, so repeated requests for
        // a missing code still hit.
        if (dadosImp != null && dadosImp.nuMovimento == intNunota.longValue()
                && dadosImp.impostos.containsKey(intCodImp)) {

            imp = (DadosImposto.Imposto) dadosImp.impostos.get(intCodImp);
            // Contagem de acertos no cache, para estatística de depuração
            Integer cacheHit = (Integer) getSessionData("cache.hit", false);
            if (cacheHit == null) {
                cacheHit = new Integer(0);
            }
            cacheHit++;
            putSessionData("cache.hit", cacheHit);
        } else {
            // On a miss the holder is reused: a different movement clears every entry, so only one
            // movement's taxes are kept at a time. For the same movement with an uncached code,
            // the query runs again and its rows overwrite the existing entries.
            if (dadosImp == null) {
                dadosImp = new DadosImposto();
            } else if (dadosImp.nuMovimento != intNunota.longValue()) {
                dadosImp.impostos.clear();
            }
            dadosImp.nuMovimento = intNunota.longValue();

            NativeSql pstmQUERY_TGFIMN = null;
            if (!impostoNota) {
                pstmQUERY_TGFIMN = (NativeSql) getSessionData(SESSION_DATA_TGFIMN);
            } else {
                pstmQUERY_TGFIMN = (NativeSql) getSessionData(SESSION_DATA_IMPOSTO_NOTA);
            }

            // The statement must already be in the session, or getSessionData throws. Clearing
            // parameters first keeps the previous call's binding from piling up; the movement
            // number is the only parameter.
            pstmQUERY_TGFIMN.cleanParameters();
            pstmQUERY_TGFIMN.addParameter(intNunota);

            ResultSet rsTGFIMN = pstmQUERY_TGFIMN.executeQuery();

            // Every row returned is cached under its CODIMP, so a later request for another code
            // of the same movement is served without a query.
            while (rsTGFIMN.next()) {
                imp = new DadosImposto.Imposto();
                imp.codImposto = rsTGFIMN.getInt("CODIMP");
                imp.aliq = rsTGFIMN.getDouble("ALIQUOTA");
                imp.valor = rsTGFIMN.getDouble("VALOR");
                imp.base = rsTGFIMN.getDouble("BASE");

                dadosImp.impostos.put(rsTGFIMN.getInt("CODIMP"), imp);
            }

            imp = (DadosImposto.Imposto) dadosImp.impostos.get(intCodImp);

            // A code with no row gets a zero-valued entry, so the result is 0.0 and the miss is
            // remembered for this movement.
            if (imp == null) {
                imp = new DadosImposto.Imposto();
                imp.codImposto = intCodImp.intValue();
                dadosImp.impostos.put(intCodImp, imp);
            }

            // Writing the holder back matters on the first call of a thread, when it was newly
            // created; later calls update the same object.
            if (!impostoNota) {
                putSessionData(SESSION_DATA_TGFIMN_CACHE, dadosImp);
            } else {
                putSessionData(SESSION_DATA_IMPOSTO_NOTA_CACHE, dadosImp);
            }
            rsTGFIMN.close();
        }

        // Only "B", "A" and "V" select a field; any other campo yields 0.0.
        if (imp != null) {
            if ("B".equals(campo)) {
                result = imp.base;
            } else if ("A".equals(campo)) {
                result = imp.aliq;
            } else if ("V".equals(campo)) {
                result = imp.valor;
            }
        }

        return result;
    }

    /**
     * The financial statement is bound with the record number and then the tax code twice, and
     * only the first row is read. Unlike the header lookup, each query stores only the requested
     * code.
     */
    private static double buscarValorImpostoFin(Number intCodImp, Number intNufin, String campo) throws Exception {
        double result = 0.0;

        DadosImposto dadosImp = (DadosImposto) getSessionData(SESSION_DATA_TGFIMF_CACHE, false);

        DadosImposto.Imposto imp = null;

        if (dadosImp != null && dadosImp.nuMovimento == intNufin.longValue()
                && dadosImp.impostos.containsKey(intCodImp)) {

            imp = (DadosImposto.Imposto) dadosImp.impostos.get(intCodImp);
            // Contagem de acertos no cache, para estatística de depuração
            Integer cacheHit = (Integer) getSessionData("cache.hit", false);
            if (cacheHit == null) {
                cacheHit = new Integer(0);
            }
            cacheHit++;
            putSessionData("cache.hit", cacheHit);
        } else {
            if (dadosImp == null) {
                dadosImp = new DadosImposto();
            } else if (dadosImp.nuMovimento != intNufin.longValue()) {
                dadosImp.impostos.clear();
            }
            dadosImp.nuMovimento = intNufin.longValue();

            NativeSql pstmQUERY_TGFIMF = (NativeSql) getSessionData(SESSION_DATA_TGFIMF);

            pstmQUERY_TGFIMF.cleanParameters();
            pstmQUERY_TGFIMF.addParameter(intNufin);
            pstmQUERY_TGFIMF.addParameter(intCodImp);
            pstmQUERY_TGFIMF.addParameter(intCodImp);

            ResultSet rsTGFIMF = pstmQUERY_TGFIMF.executeQuery();

            // The entry is created before reading, so with no rows the requested code keeps zero
            // base, rate and value.
            imp = new DadosImposto.Imposto();
            imp.codImposto = intCodImp.intValue();
            dadosImp.impostos.put(intCodImp, imp);

            while (rsTGFIMF.next()) {
                imp.aliq = rsTGFIMF.getDouble("ALIQUOTA");
                imp.valor = rsTGFIMF.getDouble("VALOR");
                imp.base = rsTGFIMF.getDouble("BASE");

                // The holder is put into the session only after a row is read. A holder taken from
                // the session is already shared, so entries added to it persist even when no row
                // comes back.
                putSessionData(SESSION_DATA_TGFIMF_CACHE, dadosImp);
                break;
            }
            rsTGFIMF.close();
        }

        if (dadosImp != null) {
            // Same field selection as the header lookup: "B", "A" or "V", and 0.0 otherwise.
            if ("B".equals(campo)) {
                result = imp.base;
            } else if ("A".equals(campo)) {
                result = imp.aliq;
            } else if ("V".equals(campo)) {
                result = imp.valor;
            }
        }

        return result;
    }

    /**
     * Impostos de um movimento: código do imposto, valor da aliquota, base e valor do imposto
     */
    private static class DadosImposto {
        private long nuMovimento;
        /**
         * Keys come from ResultSet.getInt or from the caller's Number, and lookups use equals on
         * those keys.
         */
        private Map impostos = new HashMap();

        private static class Imposto {
            private double aliq;
            private double base;
            private double valor;
            private int codImposto;
        }
    }

    /**
     * Obter o valor do Imposto de Cofins para o Item da Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do COFINS para o item.", arguments = { "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrCofinsItem(Number nunota, Number sequencia) throws Exception {
        // Item helpers like this one pass a fixed tax code with no incidence filter and no column
        // name, so getVlrImpItem reads VALOR from the first matching item row.
        return getVlrImpostoItem(nunota, sequencia, 7);
    }

    /**
     * Obter o valor do Imposto de CSLL para o Item da Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do CSLL para o item.", arguments = { "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrCSLLItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpostoItem(nunota, sequencia, 9);
    }

    /**
     * Obter o valor do Imposto de PIS para o Item da Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do PIS para o item.", arguments = { "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrPisItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpostoItem(nunota, sequencia, 6);
    }

    /**
     * Obter o valor do Imposto de ICMS para o Item da Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do ICMS para o item.", arguments = { "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrIcmsItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpostoItem(nunota, sequencia, 1);
    }

    /**
     * Obter o valor do Imposto de IPI para o Item da Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do IPI para o item.", arguments = { "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrIpiItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpostoItem(nunota, sequencia, 3);
    }

    @MethodInfo(name = "", description = "Retorna o valor do ICMS Difal Destino para o item.", arguments = {
            "nunota", "sequencia" }, category = "Outra")
    public static double getVlrIcmsDifalDestItem(Number nunota, Number sequencia) throws Exception {
        // These item helpers pass a tax code together with a column name, so getVlrImpItem reads
        // that column instead of VALOR; -1 for a negative note or sequence, 0.0 when no row
        // matches.
        return getVlrImpItem(nunota, sequencia, 1, "VLRDIFALDEST");
    }

    @MethodInfo(name = "", description = "Retorna o valor do ICMS Difal Reme. para o item.", arguments = {
            "nunota", "sequencia" }, category = "Outra")
    public static double getVlrIcmsDifalRemItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpItem(nunota, sequencia, 1, "VLRDIFALREM");
    }

    @MethodInfo(name = "", description = "Retorna o valor total do ICMS do FCP do item.", arguments = { "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrIcmsFcpItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpItem(nunota, sequencia, 1, "VLRFCPINT");
    }

    @MethodInfo(name = "", description = "Retorna o valor total do ICMS do FCP Interno do item.", arguments = {
            "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrIcmsFcpIntItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpItem(nunota, sequencia, 1, "VLRFCPINT");
    }

    @MethodInfo(name = "", description = "Retorna o valor total da ST do FCP Interno do item.", arguments = {
            "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrStFcpIntItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpItem(nunota, sequencia, 2, "VLRFCPINT");
    }

    /**
     * Obter o Valor Total da ST para o Item
     */
    @MethodInfo(name = "", description = "Retorna o valor total da ST do item.", arguments = { "nunota",
            "sequencia" }, category = "Outra")
    public static double getVlrStItem(Number nunota, Number sequencia) throws Exception {
        return getVlrImpostoItem(nunota, sequencia, 2);
    }

    @MethodInfo(name = "", description = "Retorna o valor total da base, alíquota ou o valor"
            + "total do imposto e incidência definida.", arguments = { "codImp", "nunota", "codInc",
            "base" }, category = "Outra")
    public static double valorImpostoDin(int codImp, Number nunota, int codInc, String base) throws Exception {
        // Delegates unchanged to getImpostoDin; the int arguments cannot be null, but a null
        // nunota throws NullPointerException.
        return getImpostoDin(codImp, nunota, codInc, base);
    }

    @MethodInfo(name = "", description = "Retorna o valor do imposto", arguments = { "nunota", "sequencia", "codImp",
            "codInc" }, category = "Outra")
    public static double getVlrImpDin(Number nunota, Number sequencia, int codImp, Number codInc) throws Exception {
        // codInc is unboxed here, so null throws NullPointerException; no column name is passed,
        // so the result is the VALOR column filtered by that incidence.
        return getVlrImpostoItem(nunota, sequencia, codImp, codInc.intValue());
    }

    /**
     * A negative note returns -1 without a query. Otherwise queTGFDINInfImpostos.sql is loaded
     * relative to this class, NUNOTA, CODIMP and CODINC are bound as BigDecimal, and the first row
     * gives VLBASE for "B" or VALOR for "V"; any other letter or no row gives 0.0.
     */
    private static double getImpostoDin(int codImp, Number nunota, int codInc, String base) throws Exception {
        double result = 0.0;
        if (nunota.longValue() < 0) {
            result = -1;
        } else {
            JdbcWrapper jdbc = null;
            ResultSet rsetImpostoItem = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql queImpostoItem = new NativeSql(jdbc);
                queImpostoItem.loadSql(FuncoesContabilizacao.class, "queTGFDINInfImpostos.sql");
                queImpostoItem.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota.longValue()));
                queImpostoItem.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
                queImpostoItem.setNamedParameter("CODINC", BigDecimal.valueOf(codInc));

                rsetImpostoItem = queImpostoItem.executeQuery();
                if (rsetImpostoItem.next()) {
                    if ("B".equals(base)) {
                        result = rsetImpostoItem.getDouble("VLBASE");
                    } else if ("V".equals(base)) {
                        result = rsetImpostoItem.getDouble("VALOR");
                    }
                }

            } finally {
                JdbcUtils.closeResultSet(rsetImpostoItem);
                JdbcWrapper.closeSession(jdbc);
            }
        }
        return result;
    }

    /**
     * Obter o Valor de Qualquer Imposto para o Item
     */
    private static double getVlrImpostoItem(Number nunota, Number sequencia, int codImp) throws Exception {
        // No column name means getVlrImpItem falls through to the VALOR column.
        return getVlrImpItem(nunota, sequencia, codImp, null);
    }

    private static double getVlrImpostoItem(Number nunota, Number sequencia, int codImp, int codInc) throws Exception {
        return getVlrImpItem(nunota, sequencia, codImp, codInc, null);
    }

    private static double getVlrImpItem(Number nunota, Number sequencia, int codImp, String colunaImposto)
            throws Exception {
        // -1 as incidence means no incidence filter is applied by getVlrImpItem.
        return getVlrImpItem(nunota, sequencia, codImp, -1, colunaImposto);
    }

    /**
     * Negative note or sequence returns -1 without a query. Otherwise queTGFDINItem.sql is loaded
     * fresh on each call with NUNOTA, SEQUENCIA and CODIMP bound, and only the first row is read.
     */
    public static double getVlrImpItem(Number nunota, Number sequencia, int codImp, int codInc,
                                       String colunaImposto) throws Exception {
        double result = 0.0;
        if (nunota.longValue() >= 0 && sequencia.intValue() >= 0) {
            JdbcWrapper jdbc = null;
            ResultSet rsetImpostoItem = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql queImpostoItem = new NativeSql(jdbc);
                queImpostoItem.loadSql(FuncoesContabilizacao.class, "queTGFDINItem.sql");
                queImpostoItem.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota.longValue()));
                queImpostoItem.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(sequencia.intValue()));
                queImpostoItem.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
                // Only an incidence of 0 or more removes the VERIFICA_CODINC comment from the
                // loaded SQL and binds CODINC, so -1 leaves the query without that restriction.
                if (codInc > -1) {
                    queImpostoItem.removeSQLComment("VERIFICA_CODINC");
                    queImpostoItem.setNamedParameter("CODINC", BigDecimal.valueOf(codInc));
                }
                rsetImpostoItem = queImpostoItem.executeQuery();
                if (rsetImpostoItem.next()) {
                    // colunaImposto picks one of three named columns; null or any other text reads
                    // VALOR.
                    if ("VLRFCPINT".equals(colunaImposto)) {
                        result = rsetImpostoItem.getDouble("VLRFCPINT");
                    } else if ("VLRDIFALREM".equals(colunaImposto)) {
                        result = rsetImpostoItem.getDouble("VLRDIFALREM");
                    } else if ("VLRDIFALDEST".equals(colunaImposto)) {
                        result = rsetImpostoItem.getDouble("VLRDIFALDEST");
                    } else {
                        result = rsetImpostoItem.getDouble("VALOR");
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsetImpostoItem);
                JdbcWrapper.closeSession(jdbc);
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Obter o valor do Imposto de Cofins para a Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do COFINS para a nota.", arguments = { "nunota" }, category = "Outra")
    public static double getVlrCofinsNota(Number nunota) throws Exception {
        // Note helpers pass a fixed tax code to getVlrImpostoNota, which queries totals for the
        // whole note rather than one item.
        return getVlrImpostoNota(nunota, 7);
    }

    /**
     * Obter o valor do Imposto de CSLL para a Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do CSLL para a nota.", arguments = { "nunota" }, category = "Outra")
    public static double getVlrCSLLNota(Number nunota) throws Exception {
        return getVlrImpostoNota(nunota, 9);
    }

    /**
     * Obter o valor do Imposto de PIS para a Nota
     */
    @MethodInfo(name = "", description = "Retorna o valor do PIS para a nota.", arguments = { "nunota" }, category = "Outra")
    public static double getVlrPisNota(Number nunota) throws Exception {
        return getVlrImpostoNota(nunota, 6);
    }

    /**
     * Obter o valor de qualquer Imposto para a Nota
     */
    private static double getVlrImpostoNota(Number nunota, int codImp) throws Exception {
        // Negative note returns -1; otherwise queTGFDINNota.sql is run with NUNOTA and CODIMP, the
        // first row's VALOR is returned and 0.0 means no row. Result set and session are closed in
        // the finally block.
        double result = 0.0;
        if (nunota.longValue() < 0) {
            result = -1;
        } else {
            JdbcWrapper jdbc = null;
            ResultSet rsetImpostoNota = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql queImpostoNota = new NativeSql(jdbc);
                queImpostoNota.loadSql(FuncoesContabilizacao.class, "queTGFDINNota.sql");
                queImpostoNota.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota.longValue()));
                queImpostoNota.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));

                rsetImpostoNota = queImpostoNota.executeQuery();
                if (rsetImpostoNota.next()) {
                    result = rsetImpostoNota.getDouble("VALOR");
                }
            } finally {
                JdbcUtils.closeResultSet(rsetImpostoNota);
                JdbcWrapper.closeSession(jdbc);
            }
        }
        return result;
    }
}
