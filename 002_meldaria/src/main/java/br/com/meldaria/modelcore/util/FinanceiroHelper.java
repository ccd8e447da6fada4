/*
 * Helpers for financial records that query the database directly. Each public query method opens
 * its own JdbcWrapper session and closes it in a finally block. getBPOsExclusao follows TGFFRP
 * links outward from one financial number and returns the linked numbers that pass a TGFFIN check
 * through addNuFinExc; a number whose DHBAIXA is set aborts the call with an error.
 * validarExclusaoDevolucaoCheque looks for a TGFMDC reference, and getContaBancariaFinanceiro
 * picks a ContaBancaria record for a financial VO. msgRestricao uses tipoRestricao to turn a
 * one-letter restriction code into an error message.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FinanceiroHelper
{
    /**
     * Maps one-letter restriction codes to the labels that begin msgRestricao's error text; a code
     * missing from this map produces no error.
     */
    public static final Map<String, String> tipoRestricao;

    static
    {
        tipoRestricao = new HashMap<String, String>();
        tipoRestricao.put("E", "Empresa");
        tipoRestricao.put("A", "parceiro");
        tipoRestricao.put("V", "Vendedor/Comprador");
        tipoRestricao.put("T", "Tipo de Negociação");
        tipoRestricao.put("L", "Perfil");
        tipoRestricao.put("U", "Usuário");
        tipoRestricao.put("S", "Série");
        tipoRestricao.put("P", "Produto");
        tipoRestricao.put("G", "Grupo de Produto");
        tipoRestricao.put("B", "Local");
    }

    /**
     * Returns the receiving and paying numbers linked to nuFin, directly or through other links,
     * whose TGFFIN row has no DHBAIXA; throws CORE_E05024 as soon as a linked one has it.
     */
    public static Collection<BigDecimal> getBPOsExclusao(BigDecimal nuFin) throws Exception
    {
        JdbcWrapper jdbc = null;

        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            NativeSql sql = new NativeSql(jdbc);

            // The same statement runs once for every number visited by the loop below, with only
            // the named parameter changed.
            sql.setReuseStatements(true);
            sql.appendSql("SELECT DISTINCT NUFINREC, NUFINDESP, NUFINORIG");
            sql.appendSql(" FROM TGFFRP");
            sql.appendSql(" WHERE NUFINREC = :nuFin");
            sql.appendSql(" OR NUFINDESP = :nuFin");
            sql.appendSql(" OR NUFINORIG = :nuFin");

            Collection<BigDecimal> listNuFin = new ArrayList<BigDecimal>();

            // Seeds the search; nuFin itself is only queried here and goes into the result only if
            // some row lists it as NUFINREC or NUFINDESP.
            listNuFin.add(nuFin);

            Collection<BigDecimal> listNuFinExc = new ArrayList<BigDecimal>();
            NativeSql queValidaFin = new NativeSql(jdbc);
            queValidaFin.setReuseStatements(true);
            queValidaFin.appendSql("SELECT DHBAIXA");
            queValidaFin.appendSql(" FROM TGFFIN");
            queValidaFin.appendSql(" WHERE NUFIN = ?");

            // size() is read again on each pass, so numbers appended during the loop are visited
            // too, and the contains checks keep a number from being queued twice, which ends the
            // walk on cyclic links. Example: start 10, row (10, 20, 0) queues 20; the next pass
            // queries 20 and finds row (30, 20, 10), which queues only 30.
            for(int i = 0; i < listNuFin.size(); i++)
            {
                sql.setNamedParameter("nuFin", ((ArrayList<BigDecimal>) listNuFin).get(i));

                ResultSet rs = sql.executeQuery();

                while(rs.next())
                {
                    BigDecimal nuFinRec = rs.getBigDecimal(1);

                    // Values of zero or less are treated as an empty link and neither queued nor
                    // checked.
                    if(nuFinRec.longValue() > 0 && !listNuFin.contains(nuFinRec))
                    {
                        listNuFin.add(nuFinRec);
                    }

                    BigDecimal nuFinDesp = rs.getBigDecimal(2);

                    if(nuFinDesp.longValue() > 0 && !listNuFin.contains(nuFinDesp))
                    {
                        listNuFin.add(nuFinDesp);
                    }

                    BigDecimal nuFinOrig = rs.getBigDecimal(3);

                    if(nuFinOrig.longValue() > 0 && !listNuFin.contains(nuFinOrig))
                    {
                        listNuFin.add(nuFinOrig);
                    }

                    // The origin column only widens the search; only the receiving and paying
                    // numbers are checked and can end up in the result.
                    if(nuFinRec.longValue() > 0)
                    {
                        addNuFinExc(nuFinRec, listNuFinExc, queValidaFin);
                    }

                    if(nuFinDesp.longValue() > 0)
                    {
                        addNuFinExc(nuFinDesp, listNuFinExc, queValidaFin);
                    }
                }
            }

            return listNuFinExc;
        }
        finally
        {
            if(jdbc != null) jdbc.closeSession();
        }
    }

    /**
     * Returns true when at least one TGFMDC row has NUFINREC equal to nuFin.
     */
    public static boolean validarExclusaoDevolucaoCheque(final BigDecimal nuFin) throws Exception
     {
         JdbcWrapper jdbc = null;
         try
         {
             jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
             jdbc.openSession();

             NativeSql sql = new NativeSql(jdbc);
             sql.appendSql("SELECT 1");
             sql.appendSql(" FROM TGFMDC");
             sql.appendSql(" WHERE NUFINREC = ?");

             sql.addParameter(nuFin);

             ResultSet rset = sql.executeQuery();

             return rset.next();
         }
         finally
         {
             if (jdbc != null)
                 jdbc.closeSession();
         }
     }

    /**
     * Adds nuFin to listNuFinExc if its TGFFIN row exists and has a null DHBAIXA. It throws
     * CORE_E05024 when DHBAIXA is set and skips a number with no row. Numbers already in the list
     * are not queried again.
     */
    private static void addNuFinExc(BigDecimal nuFin, Collection<BigDecimal> listNuFinExc, NativeSql sql) throws Exception
    {
        if(!listNuFinExc.contains(nuFin))
        {
            ResultSet rs = null;

            try
            {
                // The statement is shared across calls, so the previous number must be removed
                // before binding the new one.
                sql.cleanParameters();
                sql.addParameter(nuFin);
                rs = sql.executeQuery();

                if(rs.next())
                {
                    if(rs.getTimestamp(1) != null) throw SKError.registry(TSLevel.ERROR, "CORE_E05024", new Exception("Financeiro " + nuFin + " baixado, estorne-o primeiro."));
                    listNuFinExc.add(nuFin);
                }
            }
            finally
            {
                if(rs != null) rs.close();
            }
        }
    }

    /**
     * Clears earlier bindings on the shared statement and reports whether the query returns any
     * row.
     */
    private static boolean hasResult(NativeSql sql, Object... parameters) throws Exception
    {
        ResultSet rs = null;

        try
        {
            sql.cleanParameters();

            sql.addParameter(Arrays.asList(parameters));

            rs = sql.executeQuery();

            return rs.next();
        }
        finally
        {
            if(rs != null) rs.close();
        }
    }

    /**
     * Throws CORE_E05025 for a known code and returns normally for an unknown one. Example: tipo
     * "P", codColRest 123, codTipOper 5 gives "Produto 123 não pode ser usado(a) com a TOP 5"; for
     * "S" the serie text replaces the code.
     */
    private static void msgRestricao(String tipo, String serie, BigDecimal codColRest, BigDecimal codTipOper) throws Exception
    {
        String descrTipo = tipoRestricao.get(tipo);

        if (descrTipo != null) {
            StringBuffer msg = new StringBuffer();
            msg.append(descrTipo);
            msg.append(" ");

            if("S".equals(tipo))
                msg.append(serie);
            else
                msg.append(codColRest);

            msg.append(" não pode ser usado(a) com a TOP ");
            msg.append(codTipOper);

            throw SKError.registry(TSLevel.ERROR, "CORE_E05025", new Exception(msg.toString()));
        }
    }

    /**
     * Returns the first matching ContaBancaria, or null when nothing matches.
     */
    public static DynamicVO getContaBancariaFinanceiro(final EntityFacade dwfEntityFacade ,final DynamicVO finVO) throws Exception {
        DynamicVO contaBancariaVO = null;

        int codConta = finVO.asInt("CODCTABCOINT");
        int codBco = finVO.asInt("CODBCO");

        // Only one side of the OR in the finder may match. When CODCTABCOINT is 0, the search uses
        // CODBCO with CTADEFEMIBOL = 'S'; otherwise it uses the account itself. The unused side
        // gets -1. Example: CODCTABCOINT 0, CODBCO 1 gives (CODBCO = 1 AND CTADEFEMIBOL = 'S') OR
        // CODCTABCOINT = -1.
        if (codConta == 0) {
            codConta = -1; // para não bater nenhum
        } else {
            codBco = -1; // para não bater nenhum
        }

        FinderWrapper finderConta = new FinderWrapper("ContaBancaria",
                "((CODBCO = ? AND CTADEFEMIBOL = 'S') OR  (CODCTABCOINT = ?))",
                new Object[]{BigDecimal.valueOf(codBco), BigDecimal.valueOf(codConta)});
        finderConta.setMaxResults(-1);
        final Collection<?> contasBancariasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);
        if (!contasBancariasVO.isEmpty()) {
            contaBancariaVO = (DynamicVO) contasBancariasVO.iterator().next();
        }

        return contaBancariaVO;
    }
}
