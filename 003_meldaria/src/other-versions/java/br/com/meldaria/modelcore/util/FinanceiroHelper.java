/*
 * Collects the financial records linked to a given one through TGFFRP and checks that the linked
 * receivables and payables have not been settled. It also checks for cheque-return entries in
 * TGFMDC, builds restriction error messages from a code-to-label map, and picks the bank account a
 * financial record uses. Each public database method opens its own JDBC session and closes it in a
 * finally block.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FinanceiroHelper {

    /**
     * Maps a one-letter restriction type code to the label that msgRestricao puts at the start of
     * its error message.
     */
    public static final Map<String, String> tipoRestricao = new HashMap<>();

    static {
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
     * Returns the NUFINREC/NUFINDESP numbers reachable from nuFin that may be excluded. It throws
     * as soon as any of them has DHBAIXA set.
     */
    public static Collection<BigDecimal> getBPOsExclusao(BigDecimal nuFin) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("SELECT DISTINCT NUFINREC, NUFINDESP, NUFINORIG");
            sql.appendSql(" FROM TGFFRP");
            sql.appendSql(" WHERE NUFINREC = :nuFin");
            sql.appendSql(" OR NUFINDESP = :nuFin");
            sql.appendSql(" OR NUFINORIG = :nuFin");

            // listNuFin is a work list that grows while it is walked, so records found later are
            // queried in turn. The contains checks keep each number from being queued twice, which
            // ends the walk.
            Collection<BigDecimal> listNuFin = new ArrayList<>();
            listNuFin.add(nuFin);
            Collection<BigDecimal> listNuFinExc = new ArrayList<>();
            // The same statement is reused for every candidate, and addNuFinExc resets its
            // parameter before each run.
            NativeSql queValidaFin = new NativeSql(jdbc);
            queValidaFin.setReuseStatements(true);
            queValidaFin.appendSql("SELECT DHBAIXA");
            queValidaFin.appendSql(" FROM TGFFIN");
            queValidaFin.appendSql(" WHERE NUFIN = ?");

            // Example: nuFin 10 and row (11, 0, 10). This queues 11, skips 0 as not positive, and
            // skips 10 as already queued. Only 11 is validated, and its own links are queried on a
            // later pass.
            for (int i = 0; i < listNuFin.size(); i++) {
                sql.setNamedParameter("nuFin", ((ArrayList) listNuFin).get(i));
                ResultSet rs = sql.executeQuery();
                while (rs.next()) {
                    BigDecimal nuFinRec = rs.getBigDecimal(1);
                    if ((nuFinRec.longValue() > 0) && (!listNuFin.contains(nuFinRec))) {
                        listNuFin.add(nuFinRec);
                    }
                    BigDecimal nuFinDesp = rs.getBigDecimal(2);
                    if ((nuFinDesp.longValue() > 0) && (!listNuFin.contains(nuFinDesp))) {
                        listNuFin.add(nuFinDesp);
                    }
                    // NUFINORIG extends the walk but is never validated or returned.
                    BigDecimal nuFinOrig = rs.getBigDecimal(3);
                    if ((nuFinOrig.longValue() > 0) && (!listNuFin.contains(nuFinOrig))) {
                        listNuFin.add(nuFinOrig);
                    }
                    if (nuFinRec.longValue() > 0) {
                        addNuFinExc(nuFinRec, listNuFinExc, queValidaFin);
                    }
                    if (nuFinDesp.longValue() > 0) {
                        addNuFinExc(nuFinDesp, listNuFinExc, queValidaFin);
                    }
                }
            }
            // The starting nuFin appears in the result only if some row names it as NUFINREC or
            // NUFINDESP.
            return listNuFinExc;
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * Returns true when at least one TGFMDC row has NUFINREC equal to nuFin.
     */
    public static boolean validarExclusaoDevolucaoCheque(BigDecimal nuFin) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1");
            sql.appendSql(" FROM TGFMDC");
            sql.appendSql(" WHERE NUFINREC = ?");
            sql.addParameter(nuFin);
            ResultSet rset = sql.executeQuery();
            return rset.next();
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * Skips numbers already collected, so each one is looked up at most once. A number missing
     * from TGFFIN is silently left out.
     */
    private static void addNuFinExc(BigDecimal nuFin, Collection<BigDecimal> listNuFinExc, NativeSql sql) throws Exception {
        if (!listNuFinExc.contains(nuFin)) {
            ResultSet rs = null;
            try {
                sql.cleanParameters();
                sql.addParameter(nuFin);
                rs = sql.executeQuery();
                if (rs.next()) {
                    Timestamp dhBaixa = rs.getTimestamp(1);
                    if (dhBaixa != null) {
                        // A settled record aborts the whole collection in getBPOsExclusao, so
                        // nothing is returned for a partial chain.
                        throw new Exception("Financeiro " + nuFin + " baixado, estorne-o primeiro.");
                    }
                    listNuFinExc.add(nuFin);
                }
            } finally {
                if (rs != null)
                    rs.close();
            }
        }
    }

    private static boolean hasResult(NativeSql sql, Object... parameters) throws Exception {
        ResultSet rs = null;
        try {
            sql.cleanParameters();
            sql.addParameter(Arrays.asList(parameters));
            rs = sql.executeQuery();
            return rs.next();
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    /**
     * Throws only for known type codes; an unknown code returns without error. Example: tipo "P",
     * codColRest 100, codTipOper 5 gives "Produto 100 não pode ser usado(a) com a TOP 5".
     */
    private static void msgRestricao(String tipo, String serie, BigDecimal codColRest, BigDecimal codTipOper) throws Exception {
        String descrTipo = tipoRestricao.get(tipo);
        if (descrTipo != null) {
            StringBuffer msg = new StringBuffer();
            msg.append(descrTipo);
            msg.append(" ");
            // Series restrictions are identified by the series string, all others by the numeric
            // code.
            if ("S".equals(tipo)) {
                msg.append(serie);
            } else {
                msg.append(codColRest);
            }
            msg.append(" não pode ser usado(a) com a TOP ");
            msg.append(codTipOper);
            throw new Exception(msg.toString());
        }
    }

    /**
     * Retorna a conta bancária utilizada pelo financeiro se existir:
     * a conta interna do financeiro ou, não havendo, a conta padrão para emissão de borderô do banco do financeiro.
     * 
     * @param dwfEntityFacade
     * @param finVO - FIN
     * @return - ContaBancariaVO
     * @throws Exception
     */
    public static DynamicVO getContaBancariaFinanceiro(EntityFacade dwfEntityFacade, DynamicVO finVO) throws Exception {

        DynamicVO contaBancariaVO = null;

        int codConta = finVO.asInt("CODCTABCOINT");
        int codBco = finVO.asInt("CODBCO");

        // Caso o financeiro possua conta interna o critério muda.
        if (codConta == 0) {
            codConta = -1;
        } else {
            codBco = -1;
        }

        FinderWrapper finderConta = new FinderWrapper("ContaBancaria",
                "((CODBCO = ? AND CTADEFEMIBOL = 'S') OR "
                        + " (CODCTABCOINT = ?))",
                new Object[]{BigDecimal.valueOf(codBco), BigDecimal.valueOf(codConta)});

        finderConta.setMaxResults(-1);

        Collection<?> contasBancariasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

        // No ordering is set, so if several accounts match, the one returned is whichever comes
        // first. The result is null when none match.
        if (!contasBancariasVO.isEmpty()) {
            contaBancariaVO = (DynamicVO) contasBancariasVO.iterator().next();
        }

        return contaBancariaVO;
    }

}
