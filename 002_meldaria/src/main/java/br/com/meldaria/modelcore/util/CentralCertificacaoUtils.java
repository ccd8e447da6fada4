/*
 * Turns a user's access-certification rules, read from TGFCER, TGFREG and TGFITR, into SQL WHERE
 * fragments that limit which rows a query returns, and answers direct access questions from the
 * same tables. buildRegraCentral queries the active rules for one instance name and emits one
 * clause per rule. buildConjuntoRegrasCentral chooses the instances and columns for a table and
 * ANDs their clauses. mergeToFinder appends the result and its parameters to a FinderWrapper. The
 * static fields isPermitido, paramsCodRegra and paramsCodInstPrinc are reset by each
 * buildRegraCentral call and read by the plant and partner helpers, so those helpers must run
 * right after the matching build.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Every member is static, so the class is used without instances; the three static fields below
 * are its only state and are rewritten by buildRegraCentral calls.
 */
public class CentralCertificacaoUtils {

    /**
     * Key made of this class's fully qualified name plus the suffix ".ignorar.regras", so its text
     * follows the class if the class is moved or renamed.
     */
    public static final String IGNORAR_REGRAS = CentralCertificacaoUtils.class.getName() + ".ignorar.regras";
    /**
     * Set by buildRegraCentral for each row of a "Parceiro" or "Empresa" query, so after the loop
     * it holds whether the last such row had TIPO 'P'. It is not reset at the start of a call, but
     * both readers consult it only when paramsCodRegra is non-empty, which means the current call
     * supplied it.
     */
    private static boolean isPermitido;
    /**
     * Rule codes seen in the last "Parceiro" or "Empresa" query; it is a new HashSet at the start
     * of every buildRegraCentral call, so a rule with several items appears once. Its toString
     * with the brackets removed, e.g. "3, 5", is pasted into SQL IN lists.
     */
    private static Collection<BigDecimal> paramsCodRegra;
    /**
     * Start codes (CODINSTPRINC) of each item row of the last "Parceiro" or "Empresa" query, one
     * entry per row with repeats kept since it is a list; it is reset together with paramsCodRegra
     * and pasted into an IN list the same way.
     */
    private static Collection<BigDecimal> paramsCodInstPrinc;

    /**
     * Monta a regra da instância estrangeira e anexa no finder.
     * 
     * @param codUsu
     *            Código do usuário
     * @param finder
     *            Finder
     * @param nomeInstanciaEstrangeira
     *            Nome da instância estrangeira, ex.: 'Parceiro'
     * @param nomeColunaFK
     *            Nome da coluna para pegar o valor do ponteiro
     */
    public static void adicionaRegraInstanciaEstrangeira(final BigDecimal codUsu, final FinderWrapper finder, final String nomeInstanciaEstrangeira,
            final String nomeColunaFK) throws Exception {
        // Delegates with no callback, so buildRegraCentral emits the EXISTS/NOT EXISTS form with
        // no bound parameters and the alias "this".
        adicionaRegraInstanciaEstrangeira(codUsu, finder, nomeInstanciaEstrangeira, nomeColunaFK, null);

    }

    /**
     * Monta a regra da instância estrangeira e anexa no finder.
     * 
     * @param codUsu
     *            Código do usuário
     * @param finder
     *            Finder
     * @param nomeInstanciaEstrangeira
     *            Nome da instância estrangeira, ex.: 'Parceiro'
     * @param nomeColunaFK
     *            Nome da coluna para pegar o valor do ponteiro
     */
    public static void adicionaRegraInstanciaEstrangeira(final BigDecimal codUsu, final FinderWrapper finder, final String nomeInstanciaEstrangeira,
            final String nomeColunaFK, final RegraBuilderCallBack finderListenerFilter) throws Exception {
        // A null alias becomes "this", so the clause refers to this.<nomeColunaFK>; with a
        // callback the rule items are bound as ? parameters instead of being matched by range.
        final FiltroCentral filtroCentral = buildRegraCentral(codUsu, nomeInstanciaEstrangeira, null, nomeColunaFK, finderListenerFilter);
        mergeToFinder(filtroCentral, finder);
    }

    /**
     * Each column gets its own query and its own parenthesised group ANDed onto the finder, so
     * every listed column must pass; an empty array leaves the finder unchanged, and each
     * iteration resets the static rule state.
     */
    public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu, FinderWrapper finder, String nomeInstanciaEstrangeira,
            boolean useIsnullFk, String... nomeColunasFK) throws Exception {
        for (String nomeColunaFK : nomeColunasFK) {
            final FiltroCentral filtroCentral = buildRegraCentral(codUsu, nomeInstanciaEstrangeira, null, nomeColunaFK,
                    null, false, useIsnullFk);
            mergeToFinder(filtroCentral, finder);
        }
    }

    /**
     * Aplica as regras de permissão ao WHERE especificado.
     * 
     * @param nomeTabela
     *            Nome da tabela do relacionamento, ex.: 'TGFCAB'
     * @param finder
     *            Finder do relacionamento a ser aplicado os filtros do WHERE especificado
     * @param codUsu
     *            Código do usuário logado
     */
    public static void aplicaRegrasCentral(final String nomeTabela, final FinderWrapper finder, final BigDecimal codUsu) throws Exception {
        // Delegates with no alias, which buildRegraCentral later turns into "this" for the entries
        // that use the caller's alias.
        CentralCertificacaoUtils.aplicaRegrasCentral(nomeTabela, finder, codUsu, null);
    }

    /**
     * Aplica as regras de permissão ao WHERE especificado.
     * 
     * @param nomeTabela
     *            Nome da tabela do relacionamento, ex.: 'TGFCAB'
     * @param finder
     *            Finder do relacionamento a ser aplicado os filtros do WHERE especificado
     * @param codUsu
     *            Código do usuário logado
     * @param alias
     *            Alias utilizado pelo nomeTabela
     */
    public static void aplicaRegrasCentral(final String nomeTabela, final FinderWrapper finder, final BigDecimal codUsu, final String alias)
            throws Exception {
        // With useFinderAlias false, columns are written as alias.COLUMN rather than
        // alias->COLUMN.
        aplicaRegrasCentral(nomeTabela, finder, codUsu, alias, false);
    }

    /**
     * Aplica as regras de permissão ao WHERE especificado.
     * 
     * @param nomeTabela
     *            Nome da tabela do relacionamento, ex.: 'TGFCAB'
     * @param finder
     *            Finder do relacionamento a ser aplicado os filtros do WHERE especificado
     * @param codUsu
     *            Código do usuário logado
     * @param alias
     *            Alias utilizado pelo nomeTabela
     * @param useFinderAlias
     *            Indica que deve utilizar o padrão para gerar o nome da coluna como se utilizasse o alias
     */
    public static void aplicaRegrasCentral(final String nomeTabela, final FinderWrapper finder, final BigDecimal codUsu, final String alias,
            final boolean useFinderAlias) throws Exception {
        // Returns null when no instance has rules for this user, and throws for a table not
        // handled in buildConjuntoRegrasCentral; mergeToFinder ignores a null result, leaving the
        // finder as it was.
        final FiltroCentral filtroCentral = buildConjuntoRegrasCentral(nomeTabela, alias, codUsu, useFinderAlias);
        mergeToFinder(filtroCentral, finder);
    }

    /**
     * Appends the filter to the finder's WHERE and its parameters to the finder's arguments,
     * keeping the existing arguments first so they still line up with the ? placeholders that come
     * first in the text. Example: WHERE "this.CODEMP = ?" with values [1] and a filter
     * "this.CODPARC IN( ?,?) " with [10, 20] gives "this.CODEMP = ? AND (this.CODPARC IN( ?,?) )"
     * with arguments [1, 10, 20].
     */
    private static void mergeToFinder(final FiltroCentral filtroCentral, final FinderWrapper finder) throws Exception {
        // A null filter or one without WHERE text leaves the finder untouched, which is what a
        // user with no rules gets.
        if ((filtroCentral != null) && (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null)) {
            final StringBuffer finalBuffer = new StringBuffer();

            if (StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
                finalBuffer.append(finder.getWhere()).append(" AND ");
            }

            // The parentheses keep OR terms inside the filter, such as the nullValue(...) = 0
            // alternative, from binding with the existing condition across the AND.
            finalBuffer.append('(').append(filtroCentral.getWhere()).append(')');

            finder.setWhere(finalBuffer.toString());

            final Collection params = new ArrayList();
            if (finder.getValues() != null) {
                final Object[] finderParams = finder.getValues();
                for(int i = 0; i < finderParams.length; i++) {
                    params.add( finderParams[i]);
                }
            } 

            // A filter with WHERE text must carry a non-null parameter list; every FiltroCentral
            // this class builds with text has one, empty for the EXISTS form, so only
            // callback-built IN lists add values here.
            if(!filtroCentral.getParametros().isEmpty()){
                params.addAll(filtroCentral.getParametros());
            }

            finder.setFinderArguments(params.toArray());
        }
    }

    /**
     * Monta um WHERE por permissão de acesso ao usuário.
     * 
     * @param codUsu
     *            Código do usuário
     * @param nomeInstanciaEstrangeira
     *            Nome da instância estrangeira, ex.: 'Parceiro'
     * @param nomeAlias
     *            Alias a ser utilizado na composição do where
     * @param nomeColunaFK
     *            Coluna que contêm a chave estrangeira
     */
    public static FiltroCentral buildRegraCentral(final BigDecimal codUsu, final String nomeInstanciaEstrangeira, final String nomeAlias,
            final String nomeColunaFK) throws Exception {
        // Delegates with no callback, producing the EXISTS form with no bound parameters.
        return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, null);
    }

    /**
     * Monta um WHERE por permissão de acesso ao usuário.
     * 
     * @param codUsu
     *            Código do usuário
     * @param nomeInstanciaEstrangeira
     *            Nome da instância estrangeira, ex.: 'Parceiro'
     * @param nomeAlias
     *            Alias a ser utilizado na composição do where
     * @param nomeColunaFK
     *            Coluna que contêm a chave estrangeira
     */
    public static FiltroCentral buildRegraCentral(final BigDecimal codUsu, final String nomeInstanciaEstrangeira, final String nomeAlias,
            final String nomeColunaFK, final RegraBuilderCallBack callBack) throws Exception {
        // useInstancia false: the column is written with a dot, as alias.COLUMN.
        return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, callBack, false);
    }

    public static FiltroCentral buildRegraCentral(final BigDecimal codUsu, final String nomeInstanciaEstrangeira, final String nomeAlias,
            final String nomeColunaFK, final RegraBuilderCallBack callBack, final boolean useInstancia) throws Exception {
        return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, callBack, useInstancia, false);
    }

    public static FiltroCentral buildRegraCentral(final BigDecimal codUsu, final String nomeInstanciaEstrangeira, final String nomeAlias,
            final String nomeColunaFK, final RegraBuilderCallBack callBack, final boolean useInstancia, final boolean isNvlColunaFk) throws Exception {
        // Delegates with showZeroPK true, so in the EXISTS form restrictive rules also let rows
        // whose key is null or 0 through.
        return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, callBack, useInstancia, false, true);
    }

    /**
     * Reads the user's active rules for one instance name and turns each rule into one clause,
     * ANDed together so every rule must pass. Without a callback each rule becomes [NOT] EXISTS
     * over its active TGFITR items, matching the column by the range CODINSTPRINC..CODINSTPRINCFIN
     * with no bound parameters. With a callback each rule becomes [NOT] IN over its item start
     * codes, bound as ? parameters, and the callback may extend each clause. With no rows it
     * returns a FiltroCentral whose where and parameters are null.
     */
    public static FiltroCentral buildRegraCentral(final BigDecimal codUsu, final String nomeInstanciaEstrangeira, final String nomeAlias,
            final String nomeColunaFK, final RegraBuilderCallBack callBack, final boolean useInstancia, final boolean isNvlColunaFk, final boolean showZeroPK) throws Exception {
        // Stays null if obtaining the wrapper throws, so the finally block closes a session only
        // when a wrapper was obtained.
        JdbcWrapper jdbc = null;

        final String alias = (StringUtils.getEmptyAsNull(nomeAlias) == null) ? "this" : nomeAlias;
        final FiltroCentral regraWhere = new FiltroCentral();
        // Fresh collections on every call discard the previous call's rule state, so the plant and
        // partner helpers must read them before any other build runs.
        paramsCodRegra = new HashSet<BigDecimal>();
        paramsCodInstPrinc = new ArrayList<BigDecimal>();
        // The zero-key alternative for 'P' rules is turned on either by the argument or by the
        // global parameter "com.visualiza.registros.coluna.nullValue".
        final boolean useNvlColunaFk = isNvlColunaFk || MGECoreParameter.getParameterAsBoolean("com.visualiza.registros.coluna.nullValue");

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            final NativeSql sql = new NativeSql(jdbc);
            // Selects items of rules certified to this user (CER.TIPO 'U', CHAVE = codUsu) that
            // are active, marked FILTRAR and have no secondary instance; ordering by rule then
            // sequence keeps each rule's items contiguous, which the loops below rely on to detect
            // a new rule.
            sql.appendSql(" SELECT ITR.CODREGRA,ITR.CODINSTPRINC, REG.TIPO");
            sql.appendSql(" FROM TGFITR ITR");
            sql.appendSql("   INNER JOIN TGFREG REG ON (REG.CODREGRA = ITR.CODREGRA)");
            sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
            sql.appendSql(" WHERE");
            sql.appendSql("   CER.TIPO = 'U' ");
            sql.appendSql("   AND CER.ATIVO = 'S' ");
            sql.appendSql("   AND ITR.ATIVO = 'S' ");
            sql.appendSql("   AND CER.CHAVE = :CHAVE ");
            sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC");
            sql.appendSql("   AND CER.FILTRAR = 'S' "); 
            sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
            sql.appendSql(" ORDER BY ITR.CODREGRA,ITR.SEQUENCIA");

            sql.setNamedParameter("CHAVE", codUsu);
            // The name is upper-cased and passed through replaceAccentuatedChars before comparison
            // with IGNORECASE(REG.INSTPRINC), so the stored name's case does not matter.
            sql.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaEstrangeira.toUpperCase()));

            final ResultSet rset = sql.executeQuery();
            // The first next() both tests for rows and positions on the first one, hence the
            // do-while loops; with no rows regraWhere is returned with null fields.
            if (rset.next()) {
                final StringBuilder regraFinal = new StringBuilder();
                StringBuilder regraIn = new StringBuilder();
                // Starts at the smallest int so the first row is treated as the start of a new
                // rule.
                int curRegra = Integer.MIN_VALUE;
                // params gathers values across all rules in placeholder order and becomes the
                // result's parameters; paramsIn holds only the current rule's values for the
                // callback.
                Collection params = new ArrayList();
                Collection paramsIn = new ArrayList();
                boolean permitido;
                boolean permitidoAnt = false;
                // E.g. alias "this" with CODPARC gives "this.CODPARC"; alias "Produto" with
                // CODGRUPOPROD and useInstancia gives "Produto->CODGRUPOPROD", a reference through
                // a relation.
                String nomeColuna = alias + (useInstancia ? "->" : ".") + nomeColunaFK;

                if (callBack == null) {
                    // EXISTS form: only the first row of each rule emits text, since the subquery
                    // itself scans every active item of that rule; the rule code is inlined as a
                    // literal and params stays empty.
                    do {
                        final int codRegra = rset.getInt("CODREGRA");
                        permitido = "P".equals(rset.getString("TIPO"));

                        // Only these two instance names record the static state; isPermitido is
                        // overwritten per row, so it ends as the type of the last row, and the
                        // start codes collected here are later used by the partner helper.
                        if (("Parceiro".equals(nomeInstanciaEstrangeira)) || ("Empresa".equals(nomeInstanciaEstrangeira))) {
                            isPermitido = permitido;
                            paramsCodRegra.add(rset.getBigDecimal("CODREGRA"));
                            paramsCodInstPrinc.add(rset.getBigDecimal("CODINSTPRINC"));
                        }

                        // A change of rule code starts a new clause; clauses are joined with AND,
                        // so a row must satisfy every rule.
                        if (curRegra != codRegra) {
                            if (regraFinal.length() > 0) {
                                regraFinal.append(" AND ");
                            }

                            curRegra = codRegra;

                            // When showZeroPK is set, wraps the clause in "( nullValue(col, 0) = 0
                            // OR ... )" so a null or zero key passes: for non-'P' rules always,
                            // for 'P' rules only when the nvl option is on. Example: rule 5 of
                            // type 'R' on this.CODPARC yields roughly ( nullValue(this.CODPARC, 0)
                            // = 0 OR NOT EXISTS( SELECT 1 FROM TGFITR ITR WHERE ITR.ATIVO='S' AND
                            // ITR.CODREGRA = 5 AND (this.CODPARC BETWEEN ITR.CODINSTPRINC AND
                            // ITR.CODINSTPRINCFIN) ) ).
                            if ( showZeroPK && (!permitido || useNvlColunaFk ) ) {
                                regraFinal.append(" ( nullValue(").append(nomeColuna).append(", 0) = 0 ").append(" OR ");
                            }
                            // Any TIPO other than 'P' is treated as exclusion, so the row passes
                            // only when its key lies in none of the rule's item ranges.
                            if (!permitido) {
                                regraFinal.append(" NOT ");
                            }
                            regraFinal.append(" EXISTS( ");
                            regraFinal.append("   SELECT 1 FROM TGFITR ITR ");
                            regraFinal.append("   WHERE ITR.ATIVO='S' AND ITR.CODREGRA = ").append(curRegra);
                            regraFinal.append("   AND (").append(nomeColuna).append(" BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN) ");
                            regraFinal.append(" )");
                            
                            // Closes the parenthesis opened above; the two conditions must stay
                            // identical or the text loses balance.
                            if ( showZeroPK && (!permitido || useNvlColunaFk )) {
                                regraFinal.append(" )");
                            }
                        }
                    } while (rset.next());
                } else {

                    // Callback form: each rule collects its items into an IN list of placeholders
                    // and is written out only when the next rule starts or the rows end, because
                    // the list is not complete until then.
                    do {
                        final int codRegra = rset.getInt("CODREGRA");
                        permitido = "P".equals(rset.getString("TIPO"));

                        // On a new rule the previous rule's list is closed and handed to the
                        // callback with permitidoAnt, the type of the rule being closed rather
                        // than of the current row; the callback gets the live StringBuilder and
                        // collections, so what it appends becomes part of the clause and the
                        // parameters.
                        if (curRegra != codRegra) {
                            if (regraIn.length() > 0) {
                                regraIn.append(") ");
                                callBack.addExternalFilter(regraIn, params, paramsIn, alias, permitidoAnt);

                                if (regraFinal.length() > 0) {
                                    regraFinal.append(" AND ");
                                }
                                regraFinal.append("(").append(regraIn).append(")");
                                regraIn = new StringBuilder();
                                // Only the per-rule values are cleared; params keeps accumulating
                                // because it must match every placeholder in regraFinal.
                                paramsIn.clear();
                            }

                            curRegra = codRegra;
                            // Saved so the flush at the next rule change still knows this rule's
                            // type after permitido has been overwritten by the new row.
                            permitidoAnt = permitido;

                            // Non-'P' rules, or any rule when the nvl option is on, also let a
                            // null or zero key through; showZeroPK has no effect in this form.
                            // Example, before any callback additions: rules 7 ('P', items 10 and
                            // 20) and 9 ('R', item 30) on this.CODPARC give roughly (this.CODPARC
                            // IN( ?,?) ) AND ( nullValue(this.CODPARC, 0) = 0 OR this.CODPARC NOT
                            // IN( ?) ) with parameters [10, 20, 30].
                            if (!permitido || useNvlColunaFk) {
                                regraIn.append(" nullValue(").append(alias).append(useInstancia ? "->" : ".").append(nomeColunaFK)
                                .append(", 0) = 0 ").append(" OR ");
                            } 
                            regraIn.append(alias).append(useInstancia ? "->" : ".").append(nomeColunaFK);
                            if (!permitido) {
                                regraIn.append(" NOT ");
                            }
                            regraIn.append(" IN( ");
                        } else {
                            // Further items of the same rule only add a separator and another
                            // placeholder; exact values are bound, so CODINSTPRINCFIN is not used
                            // in this form.
                            regraIn.append(",");
                        }
                        regraIn.append('?');

                        params.add(rset.getBigDecimal("CODINSTPRINC"));
                        paramsIn.add(rset.getBigDecimal("CODINSTPRINC"));
                    } while (rset.next());

                    // The loop flushes only on a rule change, so the last rule is written out
                    // here.
                    if (regraIn.length() > 0) {
                        regraIn.append(") ");

                        callBack.addExternalFilter(regraIn, params, paramsIn, alias, permitidoAnt);

                        if (regraFinal.length() > 0) {
                            regraFinal.append(" AND ");
                        }
                        regraFinal.append("(").append(regraIn).append(")");
                    }
                }

                final StringBuffer finalBuffer = new StringBuffer();
                finalBuffer.append('(').append(regraFinal).append(')');
                // In the EXISTS form params is still the empty list, which mergeToFinder and the
                // combining loop accept.
                regraWhere.parametros = params;
                regraWhere.where = regraFinal.toString();
            }
        } finally {
            // Runs even when the query or the callback throws, releasing the session opened above.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return regraWhere;
    }

    /**
     * Delegates with useFinderAlias false, so column references use the dot form.
     */
    public static FiltroCentral buildConjuntoRegrasCentral(final String tabela, final String alias, final BigDecimal codUsu) throws Exception {
        return buildConjuntoRegrasCentral(tabela, alias, codUsu, false);
    }

    /**
     * Maps a table code to the instance names and columns whose rules apply, builds each with
     * buildRegraCentral (one query per entry), and ANDs the ones with text. Entries with a fixed
     * alias such as "Produto" and useInstancia true reach a related entity's column, e.g.
     * Produto->CODGRUPOPROD filters by product group. Returns null when no entry produced text,
     * and throws for a table not listed.
     */
    @SuppressWarnings("unchecked")
    public static FiltroCentral buildConjuntoRegrasCentral(final String tabela, final String alias, final BigDecimal codUsu,
            final boolean useFinderAlias) throws Exception {
        final Collection<FiltroCentral> filtros = new ArrayList();

        // TGFFIN is the only table here that also checks "Conta Bancária" rules, on CODCTABCOINT.
        if ("TGFFIN".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Conta Bancária", alias, "CODCTABCOINT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER", null, useFinderAlias));
        } else if ("TGFCAB".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER", null, useFinderAlias));
        } else if ("TSILIB".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER", null, useFinderAlias));
        } else if ("TGFTAG".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
        } else if ("TGFMGC".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER", null, useFinderAlias));
        } else if ("TGFEST".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Local", alias, "CODLOCAL", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPROD", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
        } else if ("TGFITE".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Local", alias, "CODLOCALORIG", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPROD", null, useFinderAlias));
        } else if ("TGFLIV".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            // Besides CODEMP, rows with EMPPARC 'P' must pass the Parceiro rules on CODPARC, and
            // rows with EMPPARC 'E' must pass the Empresa rules applied to the same CODPARC
            // column; the EMPPARC test is written against "this" whatever the alias.
            final StringBuilder filtroParcEmp = new StringBuilder();
            final StringBuffer filtroParc = new StringBuffer();
            final StringBuffer filtroEmp = new StringBuffer();
            filtroParc.append(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias).getWhere());
            filtroEmp.append(buildRegraCentral(codUsu, "Empresa", alias, "CODPARC", null, useFinderAlias).getWhere());
            // Appending a null where to a StringBuffer writes "null", hence the checks; with no
            // Parceiro rules the 'P' side reduces to (this.EMPPARC = 'P').
            filtroParcEmp.append("((")
                    .append("this.EMPPARC = 'P'")
                    .append(((filtroParc.length() > 0) && !filtroParc.toString().equals("null")) ? " AND " + filtroParc.toString() : "")
                            .append(")")
                            .append(" OR ")
                            .append("(")
                            .append("this.EMPPARC = 'E'")
                            .append(((filtroEmp.length() > 0) && !filtroEmp.toString().equals("null")) ? " AND " + filtroEmp.toString() : "")
                            .append("))");

            // Built by hand with an empty parameter list, which is enough because both fragments
            // above are in EXISTS form and bind nothing; their own parameter lists are not carried
            // over.
            final FiltroCentral filtroEmpresa = new FiltroCentral();
            filtroEmpresa.setWhere(filtroParcEmp.toString());
            filtroEmpresa.setParametros(new ArrayList());

            filtros.add(filtroEmpresa);
        } else if ("TPRPRC".equals(tabela)) {
            // Production process rows are filtered by the company of their plant, through
            // setFiltroEmpresaDaPlanta.
            setFiltroEmpresaDaPlanta(filtros, tabela, codUsu);
        } else if ("TPRLPA".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODPA", null, useFinderAlias));
            // Product group is reached through the product relation, so useInstancia is forced
            // true here whatever useFinderAlias says.
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRLMP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "ProdutoMateriaPrima", "CODGRUPOPROD", null, true));
        } else if ("TPRMPA".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODMPALT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRLSP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODSP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRPLP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
        } else if ("TPRIPROC".equals(tabela)) {
            // This call also resets the static fields, so it must not come between the Parceiro
            // build below and the partner helper.
            setFiltroEmpresaDaPlanta(filtros, tabela, codUsu);
            filtros.add(buildRegraCentral(codUsu, "Produto", "ProdutoAcabadoAProduzir", "CODPRODPA", null, true));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "ProdutoAcabadoAProduzir->Produto", "CODGRUPOPROD", null, true));

            // This build is used only for its side effect on the static fields and, through its
            // where text, as a test that Parceiro rules exist; the filter actually added is the
            // partner helper's, which reads those fields, so nothing may call buildRegraCentral
            // between the two.
            final FiltroCentral whereParceiro = buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias);
            if (whereParceiro.getWhere() != null) {
                filtros.add(getFiltroParceiroTPRIPROCeTPRIATV(tabela));
            }
        } else if ("TPRTXAT".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARCTERC", null, useFinderAlias));
        } else if ("TPRIATV".equals(tabela)) {
            setFiltroEmpresaDaPlanta(filtros, tabela, codUsu);
            filtros.add(buildRegraCentral(codUsu, "Produto", "CabecalhoInstanciaProcesso->ProdutoAcabadoAProduzir", "CODPRODPA", null, true));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "CabecalhoInstanciaProcesso->ProdutoAcabadoAProduzir->Produto", "CODGRUPOPROD", null, true));

            // Uses the eight-argument overload with showZeroPK false; as above, the result only
            // signals that Parceiro rules exist and fills the static fields.
            final FiltroCentral whereParceiro = buildRegraCentral(codUsu, "Parceiro", "CabecalhoInstanciaProcesso", "CODPARC", null, true, false, false);
            if (whereParceiro.getWhere() != null) {
                filtros.add(getFiltroParceiroTPRIPROCeTPRIATV(tabela));
            }
        } else if ("TPRMPS".equals(tabela)) {
            setFiltroEmpresaDaPlanta(filtros, tabela, codUsu);
            // The partner is reached through the row's user relation.
            filtros.add(buildRegraCentral(codUsu, "Parceiro", "Usuario->Parceiro", "CODPARC", null, true));
        } else if ("TPRIMPS".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPROD", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRIMRP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRTXPP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARCTERC", null, useFinderAlias));
        } else if ("TPRAPA".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODPA", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRAMP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "ProdutoMateriaPrima", "CODGRUPOPROD", null, true));
        } else if ("TPRASP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODSP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRLPI".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODPI", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "ProdutoIntermediario", "CODGRUPOPROD", null, true));
        } else if ("TPRICOP".equals(tabela)) {
            setFiltroEmpresaDaPlanta(filtros, tabela, codUsu);
            filtros.add(buildRegraCentral(codUsu, "Parceiro", "CabecalhoInstanciaProcesso", "CODPARC", null, true));
            filtros.add(buildRegraCentral(codUsu, "Produto", "CabecalhoInstanciaProcesso->ProdutoAcabadoAProduzir", "CODPRODPA", null, true));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "CabecalhoInstanciaProcesso->ProdutoAcabadoAProduzir->Produto", "CODGRUPOPROD", null, true));
        } else if ("TPRCOP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "ProdutoMateriaPrima", "CODGRUPOPROD", null, true));
        } else if ("TPRITECOP".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPRODPA", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));
        } else if ("TGFCAN".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
        } else if ("TGFCOT".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
        } else if ("TGFITC".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Local", alias, "CODLOCAL", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Produto", alias, "CODPROD", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Grupo de Produto", "Produto", "CODGRUPOPROD", null, true));

        } else if ("TCSCON".equals(tabela)) {
            filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
            filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
        } else {
            // Any table not listed is rejected: the exception is registered through SKError at
            // ERROR level with code CORE_E02189 and then thrown.
            throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02189", new Exception("Regras para a tabela " + tabela + " ainda não implementada.")));
        }

        // Combines fragments as (f1) AND (f2) ..., skipping those without text, and gathers their
        // parameters in the same order so placeholders and values stay aligned.
        final StringBuffer where = new StringBuffer();
        final Collection<Object> params = new ArrayList<>();
        for (final FiltroCentral filtroParcial : filtros) {
            if (StringUtils.getEmptyAsNull(filtroParcial.getWhere()) != null) {
                where.append((where.length() > 0) ? " AND (" : "(");
                where.append(filtroParcial.getWhere());
                where.append(")");

                params.addAll(filtroParcial.getParametros());
            }
        }

        // null rather than an empty filter tells callers that no rule applies.
        FiltroCentral filtroCentral = null;
        if (where.length() > 0) {
            filtroCentral = new FiltroCentral(params, where.toString());
        }

        return filtroCentral;
    }

    /**
     * Lists the user's active items for one instance name whose rule TIPO is 'P' when isRegra is
     * true or 'R' when false, so every returned Regra has permitido equal to isRegra. Only the
     * start code CODINSTPRINC is returned, not the range end, and rows with any other TIPO are
     * never returned.
     */
    public static Collection getRegrasCentral(final BigDecimal codUsu, final String nomeInstanciaEstrangeira, final boolean isRegra) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ITR.CODINSTPRINC, REG.TIPO");
            sql.appendSql(" FROM TGFITR ITR");
            sql.appendSql("   INNER JOIN TGFREG REG ON (REG.CODREGRA = ITR.CODREGRA)");
            sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
            sql.appendSql(" WHERE");
            sql.appendSql("   CER.TIPO = 'U' ");
            sql.appendSql("   AND CER.ATIVO = 'S' ");
            sql.appendSql("   AND ITR.ATIVO = 'S' ");
            sql.appendSql("   AND CER.CHAVE = :CHAVE ");
            sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
            sql.appendSql("   AND CER.FILTRAR = 'S' ");
            sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
            sql.appendSql("   AND REG.TIPO = :TIPO");

            sql.setNamedParameter("CHAVE", codUsu);
            sql.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaEstrangeira.toUpperCase()));
            sql.setNamedParameter("TIPO", isRegra ? "P" : "R");

            rset = sql.executeQuery();
            final Collection result = new ArrayList();

            while (rset.next()) {
                result.add(new Regra("P".equals(rset.getString("TIPO")), rset.getBigDecimal("CODINSTPRINC")));
            }

            return result;
        } finally {
            // Closed in reverse order of creation whether the query succeeded or threw.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Pairs one rule item's start code with whether its rule has TIPO 'P'.
     */
    public static class Regra {
        public BigDecimal codInstPrinc;
        public boolean permitido;

        public Regra(final boolean permitido, final BigDecimal codInstPrinc) {
            this.permitido = permitido;
            this.codInstPrinc = codInstPrinc;
        }

        @Override
        public String toString() {
            // Falls back to Object.toString when there is no code, so a missing code does not
            // cause a NullPointerException.
            return (codInstPrinc != null ? codInstPrinc.toString() : super.toString());
        }
    }

    /**
     * Called once per rule in the callback form of buildRegraCentral, after the rule's IN list is
     * closed: filtro is that rule's clause text, params all values so far in placeholder order,
     * paramsIn only this rule's values, alias the resolved alias and permitido whether the rule
     * has TIPO 'P'. Text and values it appends go into the final filter and must stay in matching
     * order.
     */
    public interface RegraBuilderCallBack {
        public void addExternalFilter(StringBuilder filtro, Collection<Object> params, Collection<Object> paramsIn, String alias, boolean permitido)
                throws Exception;
    }

    /**
     * Instance names as compared with REG.INSTPRINC in getEntidadesCertificadas.
     */
    public interface Entidade {
        public static final String PARCEIRO = "Parceiro";
        public static final String PROJETO = "Projeto";
        public static final String EMPRESA = "Empresa";
        public static final String EMPRESA_PESSOAL = "Empresa Pessoal";
        public static final String TIPO_OPERACAO = "TOP";
        public static final String NATUREZA = "Natureza";
        public static final String PRODUTO = "Produto";
        public static final String GRUPO_PRODUTO = "Grupo de Produto";
        public static final String CENTRO_RESULTADO = "Centro de Resultado";
        public static final String CONTA_BANCARIA = "Conta Bancária";
        public static final String LOCAL = "Local";
        public static final String TIPO_NEGOCIACAO = "Tipo de Negociação";
    }

    /**
     * Decides access from the Centro de Resultado rules: for each code in cenCusNegociacoes,
     * falling in an exclusion item's range [code, next level) denies at once, otherwise falling in
     * a permit item's range grants at once. The user's own center is added as a permit item, so
     * when it is given the method ends false unless some code matched. With no match, the result
     * is true only when there are no permit items at all.
     */
    public static boolean temAcessoCentroResultado(final BigDecimal codUsu, final BigDecimal codCenCusUsuario, final Collection cenCusNegociacoes)
            throws Exception {
        final Collection crNaoPermitidos = getRegrasCentral(codUsu, "Centro de Resultado", false);

        final Collection crPermitidos = getRegrasCentral(codUsu, "Centro de Resultado", true);

        if (codCenCusUsuario != null) {
            crPermitidos.add(new Regra(true, codCenCusUsuario));
        }

        // The mask comes from parameter "mge.mascara.centro.resultado" and is used only for the
        // exclusion ranges; permit ranges use getProximoNivelCR instead.
        final int[] mascaraCentroResultado = br.com.meldaria.modelcore.util.BuilderHierarqUtil.buildMascara((String) MGECoreParameter.getParameter("mge.mascara.centro.resultado"));

        int codCenCus;
        BigDecimal crA;
        BigDecimal crB;
        for (final Iterator iterCen = cenCusNegociacoes.iterator(); iterCen.hasNext();) {
            // Codes are compared as int, so intValue drops any fractional part.
            codCenCus = ((BigDecimal) iterCen.next()).intValue();

            for (final Iterator ite = crNaoPermitidos.iterator(); ite.hasNext();) {
                final Regra regra = (Regra) ite.next();
                crA = regra.codInstPrinc;
                crB = br.com.meldaria.modelcore.util.MGEUtils.getProximoNivel(mascaraCentroResultado, crA);

                // Example: if getProximoNivel returns 10200 for an exclusion item 10100, a code of
                // 10150 is denied and 10200 is not, since the upper bound is exclusive.
                if ((codCenCus >= crA.intValue()) && (codCenCus < crB.intValue())) {
                    return false;
                }
            }

            for (final Iterator ite = crPermitidos.iterator(); ite.hasNext();) {
                final Regra regra = (Regra) ite.next();
                crA = regra.codInstPrinc;
                crB = br.com.meldaria.modelcore.util.MGEUtils.getProximoNivelCR(crA);

                // The first code that matches a permit item returns true, so codes after it are
                // not checked against the exclusions.
                if ((codCenCus >= crA.intValue()) && (codCenCus < crB.intValue())) {
                    return true;
                }
            }
        }

        // No code matched any range: access is granted only if there were no permit items and no
        // own center.
        return crPermitidos.isEmpty();
    }

    /**
     * Answers whether a single code passes the user's rules for one instance name, by exact match
     * on CODINSTPRINC rather than by range. With no active rule that has an active item, the user
     * is unrestricted and true is returned. Otherwise the code is refused when some 'P' rule does
     * not list it or some other rule lists it. Example: a 'P' rule with items 10 and 20 refuses 30
     * and accepts 10.
     */
    public static boolean verificarRegra(final String nomeInstanciaPrincipal, final BigDecimal codigo, final BigDecimal codUsu) throws Exception {
        JdbcWrapper jdbc = null;

        NativeSql sqlTemRegra = null;
        ResultSet rsetExisteRegra = null;

        NativeSql sqlCodigoProibido = null;
        ResultSet rsetCodigoProibido = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            // Existe alguma regra para este usuário e esta instância de permissão?
            sqlTemRegra = new NativeSql(jdbc);
            sqlTemRegra.appendSql(" SELECT 1");
            sqlTemRegra.appendSql(" FROM TGFREG REG");
            sqlTemRegra.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
            sqlTemRegra.appendSql(" WHERE ");
            sqlTemRegra.appendSql("   CER.TIPO = 'U' ");
            sqlTemRegra.appendSql("   AND CER.ATIVO = 'S' ");
            sqlTemRegra.appendSql("   AND CER.CHAVE = :CHAVE ");
            sqlTemRegra.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
            sqlTemRegra.appendSql("   AND CER.FILTRAR = 'S' ");
            sqlTemRegra.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
            sqlTemRegra.appendSql("   AND EXISTS(SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA = REG.CODREGRA AND ITR.ATIVO = 'S')");

            sqlTemRegra.setNamedParameter("CHAVE", codUsu);
            sqlTemRegra.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaPrincipal.toUpperCase()));

            rsetExisteRegra = sqlTemRegra.executeQuery();

            // Não possui regras deste usuário para este tipo de permissão
            if (!rsetExisteRegra.next()) {
                return true;
            }

            sqlCodigoProibido = new NativeSql(jdbc);
            sqlCodigoProibido.appendSql(" SELECT");
            sqlCodigoProibido.appendSql("   1");
            sqlCodigoProibido.appendSql(" FROM TGFREG REG");
            sqlCodigoProibido.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
            sqlCodigoProibido.appendSql(" WHERE");
            sqlCodigoProibido.appendSql("   CER.TIPO = 'U' ");
            sqlCodigoProibido.appendSql("   AND CER.ATIVO = 'S' ");
            sqlCodigoProibido.appendSql("   AND CER.CHAVE = :CODUSU ");
            sqlCodigoProibido.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
            sqlCodigoProibido.appendSql("   AND CER.FILTRAR = 'S' ");
            sqlCodigoProibido.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
            sqlCodigoProibido.appendSql("   AND ((REG.TIPO = 'P' AND NOT EXISTS(");
            sqlCodigoProibido.appendSql("       SELECT 1");
            sqlCodigoProibido.appendSql("       FROM TGFITR ITR");
            sqlCodigoProibido.appendSql("       WHERE");
            sqlCodigoProibido.appendSql("         ITR.CODREGRA = REG.CODREGRA AND");
            sqlCodigoProibido.appendSql("         ITR.ATIVO = 'S' AND");
            sqlCodigoProibido.appendSql("         ITR.CODINSTPRINC = :CODINSTPRINC");
            sqlCodigoProibido.appendSql("     )) OR");
            sqlCodigoProibido.appendSql("    (REG.TIPO <> 'P' AND EXISTS(");
            sqlCodigoProibido.appendSql("       SELECT 1 ");
            sqlCodigoProibido.appendSql("       FROM TGFITR ITR");
            sqlCodigoProibido.appendSql("       WHERE");
            sqlCodigoProibido.appendSql("         ITR.CODREGRA = REG.CODREGRA AND");
            sqlCodigoProibido.appendSql("         ITR.ATIVO = 'S' AND");
            sqlCodigoProibido.appendSql("         ITR.CODINSTPRINC = :CODINSTPRINC");
            sqlCodigoProibido.appendSql("  )))");

            sqlCodigoProibido.setNamedParameter("CODUSU", codUsu);
            sqlCodigoProibido.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaPrincipal.toUpperCase()));
            sqlCodigoProibido.setNamedParameter("CODINSTPRINC", codigo);

            rsetCodigoProibido = sqlCodigoProibido.executeQuery();

            // A row means at least one rule refuses the code.
            return !rsetCodigoProibido.next();
        } finally {
            JdbcUtils.closeResultSet(rsetCodigoProibido);
            JdbcUtils.closeResultSet(rsetExisteRegra);

            NativeSql.releaseResources(sqlTemRegra);
            NativeSql.releaseResources(sqlCodigoProibido);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Collects the instance names the user is certified for, through rules tied to the user ('U')
     * or to the seller linked to the user ('V'), and maps them to entity identifiers; several
     * differ from the stored names, e.g. "TOP" becomes "TipoOperacao" and "Local" becomes
     * "LocalFinanceiro". Names not listed are skipped, and the set drops repeats.
     */
    public static Set<String> getEntidadesCertificadas(final BigDecimal codUsu) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT REG.INSTPRINC");
            sql.appendSql(" FROM TGFREG REG");
            sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
            sql.appendSql(" WHERE");
            sql.appendSql("   ((CER.TIPO = 'U' AND CER.CHAVE = :CODUSU) OR (CER.TIPO = 'V' AND CER.CHAVE = :CODVEND))");
            sql.appendSql("   AND CER.ATIVO = 'S'");
            sql.appendSql("   AND EXISTS(SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA = REG.CODREGRA AND ITR.ATIVO = 'S')");
            sql.appendSql("   AND CER.FILTRAR = 'S' ");
            sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");

            sql.setNamedParameter("CODUSU", codUsu);
            // A user without a linked seller binds 0 as CODVEND.
            sql.setNamedParameter("CODVEND", BigDecimalUtil.getValueOrZero(ComercialUtils.getVendedorUsuLogado(codUsu)));
            rset = sql.executeQuery();
            final Set<String> result = new HashSet<String>();

            while (rset.next()) {
                final String entidade = rset.getString(1);

                if (Entidade.PARCEIRO.equals(entidade)) {
                    result.add(Entidade.PARCEIRO);
                } else if (Entidade.PROJETO.equals(entidade)) {
                    result.add(Entidade.PROJETO);
                } else if (Entidade.EMPRESA.equals(entidade)) {
                    result.add(Entidade.EMPRESA);
                } else if (Entidade.EMPRESA_PESSOAL.equals(entidade)) {
                    result.add(Entidade.EMPRESA_PESSOAL);
                } else if (Entidade.TIPO_OPERACAO.equals(entidade)) {
                    result.add("TipoOperacao");
                } else if (Entidade.NATUREZA.equals(entidade)) {
                    result.add(Entidade.NATUREZA);
                } else if (Entidade.PRODUTO.equals(entidade)) {
                    result.add(Entidade.PRODUTO);
                } else if (Entidade.GRUPO_PRODUTO.equals(entidade)) {
                    result.add("GrupoProduto");
                } else if (Entidade.CENTRO_RESULTADO.equals(entidade)) {
                    result.add("CentroResultado");
                } else if (Entidade.CONTA_BANCARIA.equals(entidade)) {
                    result.add("ContaBancaria");
                } else if (Entidade.LOCAL.equals(entidade)) {
                    result.add("LocalFinanceiro");
                } else if (Entidade.TIPO_NEGOCIACAO.equals(entidade)) {
                    result.add("TipoNegociacao");
                }
            }

            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Holds a WHERE fragment and the values for its ? placeholders, in order. Instances from
     * buildRegraCentral with no rules have both fields null, so callers test getWhere before using
     * the parameters.
     */
    public static class FiltroCentral {
        private Collection parametros;
        private String where;

        public FiltroCentral() {
        }

        public FiltroCentral(final Collection parametros, final String where) {
            super();
            this.parametros = parametros;
            this.where = where;
        }

        public Collection getParametros() {
            return parametros;
        }

        public String getWhere() {
            return where;
        }

        public void setParametros(final Collection parametros) {
            this.parametros = parametros;
        }

        public void setWhere(final String where) {
            this.where = where;
        }
    }

    /**
     * Applies one instance's rules to the finder for the logged-in user, taken from the session
     * property "usuario_logado", only when parameter "mgefin.usa.certificacao.comissao" is true;
     * with no logged user nothing is added. The six-argument build uses showZeroPK true.
     */
    public static void regraCertificacaoComissao(final FinderWrapper finder, final String nomeInstanciaEstrangeira, final String nomeAlias,
            final String nomeColunaFK, final boolean useInstancia) throws Exception {
        final boolean usaCertificaoComissao = (Boolean) MGECoreParameter.getParameter("mgefin.usa.certificacao.comissao");
        if (usaCertificaoComissao) {
            final BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
            if (codUsuarioLogado != null) {
                FiltroCentral filtroCentral = buildRegraCentral(codUsuarioLogado, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, null, useInstancia);
                mergeToFinder(filtroCentral, finder);
            }
        }
    }

    /**
     * Builds the partner filter for TPRIPROC and TPRIATV from the static state left by the last
     * "Parceiro" build, which must be the call made just before. Rule codes and item start codes
     * are inlined as literal IN lists, e.g. a set of 3 and 5 prints as "[3, 5]" and becomes "3,
     * 5". With no state it returns a FiltroCentral with null where, which the combining loop
     * skips.
     */
    @SuppressWarnings("unchecked")
    private static FiltroCentral getFiltroParceiroTPRIPROCeTPRIATV(final String tabela) {
        final FiltroCentral whereParceiro = new FiltroCentral();
        if ((!paramsCodRegra.isEmpty()) && !paramsCodInstPrinc.isEmpty()) {
            String nomeColunaFK = "this.CODPARC";
            if ("TPRIATV".equals(tabela)) {
                nomeColunaFK = "CabecalhoInstanciaProcesso->CODPARC";
            }

            String strInCodRegra = paramsCodRegra.toString().replace("[", "");
            strInCodRegra = strInCodRegra.replace("]", "");

            String strInCodInstPrinc = paramsCodInstPrinc.toString().replace("[", "");
            strInCodInstPrinc = strInCodInstPrinc.replace("]", "");

            final StringBuffer filtroParc = new StringBuffer();

            // isPermitido comes from the last rule row, so a single NOT, or none, covers the whole
            // union.
            if (!isPermitido) {
                filtroParc.append(" NOT ");
            }

            // The row passes if its partner lies in a range of any listed rule, or if the process
            // has a third-party entry with IDEFX = 0 whose partner is among the listed start
            // codes; this.IDIPROC ties the subqueries to the current row.
            filtroParc.append(" EXISTS(SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA IN (");
            filtroParc.append(strInCodRegra).append(") ");
            filtroParc.append(" AND ( ").append(nomeColunaFK).append(" BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN) UNION ");
            filtroParc.append(" SELECT 1 FROM TPRTXAT TXAT WHERE TXAT.IDIPROC = this.IDIPROC AND IDEFX = 0 AND CODPARCTERC IN (");
            filtroParc.append(strInCodInstPrinc).append(") ");
            // For 'P' rules, a process with no third-party entry and no partner also passes.
            if (isPermitido) {
                filtroParc.append(" UNION SELECT 1 FROM TPRIPROC IPROC LEFT JOIN TPRTXAT TXAT ON (TXAT.IDIPROC = IPROC.IDIPROC) ");
                filtroParc.append("       WHERE IPROC.IDIPROC = this.IDIPROC AND TXAT.CODPARCTERC IS NULL AND CODPARC IS NULL ");
            }
            filtroParc.append(") ");

            whereParceiro.setWhere(filtroParc.toString());
            whereParceiro.setParametros(new ArrayList());
        }
        return whereParceiro;
    }

    /**
     * Adds the company filter for production tables, matched through the plant: the row's plant
     * column leads to TPRPLP, whose CODEMP must lie in a range of the user's Empresa rules. The
     * Empresa build is made first to fill the static fields; when it finds rules its own CODEMP
     * filter is discarded, and when it finds none it is added as is, with null where, and skipped
     * later.
     */
    @SuppressWarnings("unchecked")
    private static void setFiltroEmpresaDaPlanta(final Collection<FiltroCentral> filtros, final String tabela, final BigDecimal codUsu) throws Exception {
        FiltroCentral whereEmpresa = buildRegraCentral(codUsu, "Empresa", null, "CODEMP", null, false);
        if (!paramsCodRegra.isEmpty()) {
            whereEmpresa = new FiltroCentral();
            // Default used by TPRPRC; the branches below cover the other callers, which reach the
            // plant through a relation or use CODPLANTA.
            String nomeColunaFK = "this.CODPLP";
            if ("TPRIPROC".equals(tabela)) {
                nomeColunaFK = "ProcessoProdutivo->CODPLP";
            } else if ("TPRIATV".equals(tabela) || "TPRICOP".equals(tabela)) {
                nomeColunaFK = "CabecalhoInstanciaProcesso->CODPLP";
            } else if ("TPRMPS".equals(tabela)) {
                nomeColunaFK = "this.CODPLANTA";
            }

            String strInCodRegra = paramsCodRegra.toString().replace("[", "");
            strInCodRegra = strInCodRegra.replace("]", "");

            final StringBuffer filtroEmp = new StringBuffer();
            if (!isPermitido) {
                filtroEmp.append(" NOT ");
            }
            filtroEmp.append(" EXISTS (SELECT 1 FROM TPRPLP PLP WHERE PLP.CODPLP = ");
            filtroEmp.append(nomeColunaFK);
            filtroEmp.append(" AND  EXISTS (SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA IN (");
            filtroEmp.append(strInCodRegra).append(") ");
            filtroEmp.append(" AND (PLP.CODEMP BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)))");

            whereEmpresa.setWhere(filtroEmp.toString());
            whereEmpresa.setParametros(new ArrayList());
        }
        filtros.add(whereEmpresa);
    }
}
