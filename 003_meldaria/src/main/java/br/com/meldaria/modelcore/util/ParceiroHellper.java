/*
 * Reads partner data through JDBC sessions taken from the DWF entity facade. It looks up a partner
 * code by CGC_CPF, compares open financial titles with the credit limit, and tells whether the
 * partner's state code is "EX". It also measures overdue debt through SQL or through a configured
 * procedure, generates free partner codes that end in a check digit, and narrows finder
 * where-clauses by the logged user's access flags. The SQL methods each open their own session and
 * close it in finally, so no connection state is shared between calls. Failures are rethrown as
 * plain Exception with a Portuguese message prefix.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//Classe que centraliza regras relacionadas a parcerios.

public class ParceiroHellper {

    /**
     * Retorna o codigo do parceiro pelo numero do CNPJ
     *
     * @param cgc
     * @return
     * @throws Exception
     */
    public BigDecimal getParceiroFromCGC(String cgc) throws Exception {
        // Declared before the try so that finally closes the session only when a wrapper was
        // actually obtained.
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            PreparedStatement ps = jdbc.getPreparedStatement("SELECT CODPARC FROM TGFPAR WHERE CGC_CPF=?");
            ps.setString(1, cgc);
            ResultSet rset = ps.executeQuery();
            // Only the first row is read, so if several partners share the same CGC_CPF, the code
            // returned is whichever the database lists first.
            if (rset.next()) {
                return rset.getBigDecimal(1);
            } else {
                // This exception is caught by the catch below and rethrown, so callers see it as
                // the inner part of the "Erro ao consultar o parceiro" message.
                throw new Exception("Parceiro não encontrado pelo CNPJ:" + cgc);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Erro ao consultar o parceiro :" + e.getMessage());
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * Verifica de o parceiro esta dentro do limite de credito na solicitação
     * de um futuro lancamento.
     * <p>
     * Ao verificar o credito ele lança sempre um parametro "valorToCheck" como valor credito a utilizar o que resulta em uma verificacao
     * como se o limite de credito autorizado fosse menor do que seria pos-utilizacao.
     *
     * @param codParc a avaliar
     * @param contrato (0 = todos) do parceiro
     * @param valorToCheck a semar com o valor ja em aberto
     * @return o quanto o cliente ultrapassou o limite ou null se nao ultrapassado
     * @throws Exception em caso de erros nao tratados
     */
    public BigDecimal validarLimiteCreditoParceiro(int codParc, int contrato, BigDecimal valorToCheck) throws Exception {
        // Passes false for incluirProvisoes, so titles with PROVISAO other than 'N' are left out
        // of the debt.
        return validarLimiteCreditoParceiro(codParc, contrato, valorToCheck, false);
    }

    /**
     * Verifica de o parceiro esta dentro do limite de credito na solicitação
     * de um futuro lancamento.
     * <p>
     * Ao verificar o credito ele lança sempre um parametro "valorToCheck" como valor credito a utilizar o que resulta em uma verificacao
     * como se o limite de credito autorizado fosse menor do que seria pos-utilizacao.
     *
     * @param codParc a avaliar
     * @param contrato (0 = todos) do parceiro
     * @param valorToCheck a semar com o valor ja em aberto
     * @param incluirProvisoes true se considerar as provisões
     * @return o quanto o cliente ultrapassou o limite ou null se nao ultrapassado
     * @throws Exception em caso de erros nao tratados
     */
    public BigDecimal validarLimiteCreditoParceiro(int codParc, int contrato, BigDecimal valorToCheck, boolean incluirProvisoes)
        throws Exception
    {
        JdbcWrapper jdbc = null;
        try
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // The subquery nets every unpaid title (DHBAIXA null) with RECDESP as a multiplier, so
            // the sign of RECDESP decides whether a title raises or lowers DEBITO.
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append(" 	PAR.LIMCRED,");
            sql.append(" 	( SELECT");
            sql.append(" 		SUM(FIN.VLRDESDOB * FIN.RECDESP)");
            sql.append(" FROM");
            sql.append(" 		TGFFIN FIN");
            sql.append(" WHERE");
            sql.append(" 	FIN.CODPARC = PAR.CODPARC AND");
            sql.append(" 	FIN.RECDESP <> 0 AND");
            sql.append(" 		FIN.DHBAIXA IS NULL");
            // The contract placeholder sits inside the subquery, textually before the PAR.CODPARC
            // placeholder, which fixes the binding order used below.
            if (contrato > 0)
                sql.append(" 	AND FIN.NUMCONTRATO = ?");
            if (!incluirProvisoes)
                sql.append(" 	AND FIN.PROVISAO = 'N'");
            sql.append(" 	) AS DEBITO");
            sql.append(" FROM");
            sql.append(" 	TGFPAR PAR");
            sql.append(" WHERE");
            sql.append(" 	PAR.CODPARC = ?");

            PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString());
            // o parametro do contrato (subconsulta) vem antes do parametro do parceiro
            if (contrato > 0) {
                pstm.setInt(1, contrato);
                pstm.setInt(2, codParc);
            } else
                pstm.setInt(1, codParc);

            ResultSet rs = pstm.executeQuery();
            // A missing partner also yields null, which callers cannot tell apart from "limit not
            // exceeded".
            if (!rs.next())
                return null;

            BigDecimal limCred = rs.getBigDecimal(1);
            BigDecimal debito = rs.getBigDecimal(2);

            // A partner without LIMCRED is treated as having no limit, so no excess is ever
            // reported.
            if (limCred == null)
                return null;

            // SUM over no matching titles gives SQL NULL; treating it as zero lets valorToCheck
            // alone be compared with the limit.
            if (debito == null)
                debito = BigDecimalUtil.ZERO_VALUE;

            if (valorToCheck != null)
                debito = debito.add(valorToCheck);

            // Example: LIMCRED 1000, open debt 800, valorToCheck 300 gives 1100 - 1000 = 100,
            // which is returned; with valorToCheck 200 the result is 0 and null is returned.
            BigDecimal limiteExcedido = debito.subtract(limCred);

            // Only a strictly positive excess is returned, so a debt that exactly equals the limit
            // counts as within it.
            return (limiteExcedido.doubleValue() > 0.0) ? limiteExcedido : null;
        } catch (Exception e) {
            // initCause keeps the original SQL or driver exception reachable behind the new
            // message.
            Exception erro = new Exception("Erro ao validar limite do cliente :" + e.getMessage());
            erro.initCause(e);
            throw erro;
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * Returns true only when the partner's city belongs to a state whose UF code equals "EX",
     * ignoring case.
     */
    public static boolean ehExportador(int codParc) throws Exception {

        JdbcWrapper jdbc = null;
        try
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();

            jdbc.openSession();

            StringBuffer sql = new StringBuffer();

            sql.append(" SELECT uf ");
            sql.append(" FROM TSIUFS ");
            // Chained scalar subqueries go from partner to city to state; a missing partner or
            // city gives no row, and the method returns false.
            sql.append(" WHERE coduf = (SELECT uf ");
            sql.append(" FROM TSICID ");
            sql.append(" WHERE codcid = (SELECT codcid ");
            sql.append(" FROM TGFPAR ");
            sql.append(" WHERE codparc = ?)) ");

            PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString());
            pstm.setInt(1, codParc);
            ResultSet rs = pstm.executeQuery();

            if (!rs.next())
                return false;

            String estado = rs.getString(1);

            // A null UF also lands here, because equalsIgnoreCase(null) is false.
            if (!"EX".equalsIgnoreCase(estado)) {
                return false;
            }
        } catch (Exception e) {
            Exception erro = new Exception("Erro ao retornar o Estado:" + e.getMessage());
            erro.initCause(e);
            throw erro;
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        // Reached only after a row was read and its UF matched "EX"; finally has already closed
        // the session.
        return true;
    }

    /**
     * Uses no extra criteria, so only the partner, cutoff date and contract filters apply.
     */
    public Map validarAtrasoParceiro(int codParceiro, int contrato) throws Exception {
        return this.validarAtrasoParceiro(codParceiro, contrato, null, null);
    }

    /**
     * Returns an empty map when no overdue debt is found; otherwise the map holds "data" as
     * dd/MM/yyyy and "valor" as a Double.
     */
    public Map validarAtrasoParceiro(int codParceiro, int contrato, String extraCriteria, Collection extraParams) throws Exception {

        JdbcWrapper jdbc = null;
        Map dadosAtraso = new HashMap();
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            // Needed so that the ${user.name} macro in the query below is translated before
            // execution.
            jdbc.setTranslateMacros(true);
            jdbc.openSession();

            Date atrasoDesde = null;
            double atrasoValor = 0;

            // The procedure branch runs only when this parameter and both session properties
            // NUMNEGOCIACAO and TIPNEGOCIACAO are non-empty; if any is missing, the SQL branch is
            // used.
            String nomeProcValidaParceiroAtrasado = StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("mgeserv.nome.procedure.valida.parceiro"));
            String numNegociacao = StringUtils.getNullAsEmpty((Object) JapeSessionContext.getProperty("NUMNEGOCIACAO"));
            String tipoNegociacao = StringUtils.getNullAsEmpty((Object) JapeSessionContext.getProperty("TIPNEGOCIACAO"));

            if (StringUtils.isEmpty(nomeProcValidaParceiroAtrasado) || StringUtils.isEmpty(numNegociacao) || StringUtils.isEmpty(tipoNegociacao)) {
                Collection params = new ArrayList();
                // codParceiro is concatenated as a literal into the VALIDA_ATRASO_PARCEIRO call,
                // so it takes no placeholder; placeholders are 1 partner and 2 cutoff date, then
                // contract and extraParams.
                StringBuffer sqlBuf = new StringBuffer("SELECT MIN(FIN.DTVENC) AS DTVENC,SUM(FIN.VLRDESDOB * FIN.RECDESP) AS DEBITO FROM TGFFIN FIN WHERE FIN.CODPARC = ? AND FIN.RECDESP <> 0 AND FIN.DHBAIXA IS NULL AND FIN.DTVENC < ?  AND FIN.PROVISAO = 'N' " + " AND ${user.name}.VALIDA_ATRASO_PARCEIRO(" + codParceiro + ")='S' ");

                // A negative contract means any title with a non-zero contract, zero means no
                // contract filter, and a positive value means that one contract.
                if (contrato < 0) {
                    sqlBuf.append(" AND FIN.NUMCONTRATO IS NOT NULL AND FIN.NUMCONTRATO <> 0 ");
                } else if (contrato > 0) {
                    sqlBuf.append(" AND FIN.NUMCONTRATO = ? ");
                }

                // extraCriteria is inserted verbatim; its ? markers are bound from extraParams in
                // iteration order, after the contract parameter.
                if (extraCriteria != null) {
                    sqlBuf.append(" AND (").append(extraCriteria).append(")");
                }

                // With no GROUP BY, the whole set is one group, so a row comes back only when the
                // net overdue total is positive; a net credit means no delay.
                sqlBuf.append(" HAVING SUM(FIN.VLRDESDOB * FIN.RECDESP) > 0");

                PreparedStatement psParceiro = jdbc.getPreparedStatement("SELECT TOLERINADIMP FROM TGFPAR WHERE CODPARC = ?");
                psParceiro.setBigDecimal(1, BigDecimalUtil.valueOf(codParceiro));

                ResultSet rsPar = psParceiro.executeQuery();
                if (rsPar.next()) {
                    // The cutoff starts at today's date with the time cleared, so titles due
                    // earlier today are not yet overdue.
                    Timestamp dataToleraAtraso = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
                    int toleraInadimplencia = rsPar.getInt(1);
                    // Example: TOLERINADIMP 5 on the 10th moves the cutoff to the 5th at midnight,
                    // so only titles due before the 5th count.
                    if (toleraInadimplencia > 0) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(dataToleraAtraso.getTime());
                        c.add(Calendar.DATE, toleraInadimplencia * -1);
                        dataToleraAtraso = new java.sql.Timestamp(TimeUtils.clearTime(c.getTimeInMillis()));
                    }

                    params.add(BigDecimalUtil.valueOf(codParceiro));
                    params.add(dataToleraAtraso);

                    PreparedStatement ps = jdbc.getPreparedStatement(sqlBuf.toString());
                    ps.setBigDecimal(1, BigDecimalUtil.valueOf(codParceiro));
                    ps.setTimestamp(2, dataToleraAtraso);

                    if (contrato > 0) {
                        params.add(BigDecimalUtil.valueOf(contrato));
                    }

                    if (extraParams != null)
                        params.addAll(extraParams);

                    // The loop binds each value by its runtime type, starting again at index 1;
                    // this covers the contract and extraParams that the two direct calls above do
                    // not set.
                    int i = 1;
                    for (Iterator it = params.iterator(); it.hasNext();) {
                        Object p = it.next();

                        if (p instanceof BigDecimal)
                            ps.setBigDecimal(i, (BigDecimal)p);
                        else if (p instanceof java.sql.Timestamp)
                            ps.setTimestamp(i, (java.sql.Timestamp)p);
                        else if (p instanceof String)
                            ps.setString(i, (String)p);
                        else
                            ps.setObject(i, p);

                        i++;
                    }

                    ResultSet rset = ps.executeQuery();
                    if (rset.next()) {
                        // MIN(DTVENC) is the oldest overdue due date, and DEBITO is the net
                        // overdue amount.
                        atrasoDesde = rset.getDate(1);
                        atrasoValor = rset.getDouble(2);
                    }

                } else {
                    // Thrown inside the try, so the caller receives it wrapped in the "Erro ao
                    // validar atraso do cliente" message.
                    throw new Exception("Parceiro: " + codParceiro + " não existe.");
                }
            } else {
                // The procedure takes the negotiation number and type and returns ATRASO as a
                // timestamp and VLRTOTAL as a decimal.
                ProcedureCaller procCaller = new ProcedureCaller(nomeProcValidaParceiroAtrasado);
                procCaller.addInputParameter(numNegociacao);
                procCaller.addInputParameter(tipoNegociacao);
                procCaller.addOutputParameter(Types.TIMESTAMP, "ATRASO");
                procCaller.addOutputParameter(Types.DECIMAL, "VLRTOTAL");
                try {
                    procCaller.execute(jdbc.getConnection());
                    // The amount is read only when ATRASO is set, and a null VLRTOTAL becomes
                    // zero.
                    if (procCaller.resultAsTimestamp("ATRASO") != null) {
                        atrasoDesde = procCaller.resultAsTimestamp("ATRASO");
                        atrasoValor = BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("VLRTOTAL")).doubleValue();
                    }
                } catch (Exception e) {
                    // The message names the configured procedure; the outer catch wraps it a
                    // second time.
                    Exception ne = new Exception("Verifique a Procedure " + nomeProcValidaParceiroAtrasado + ".");
                    ne.initCause(e);
                    throw ne;
                }
            }

            // Without a delay date the map stays empty, even if an amount was read.
            if (atrasoDesde != null) {
                SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy");
                dadosAtraso.put("data", dFormat.format(atrasoDesde));
                dadosAtraso.put("valor", new Double(atrasoValor));
            }

            return dadosAtraso;

        } catch (Exception e) {
            Exception erro = new Exception("Erro ao validar atraso do cliente: " + e.getMessage());
            erro.initCause(e);
            throw erro;
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Builds a code with a check digit and moves to the next base number while a Parceiro with
     * that key is found; any exception from the lookup ends the search and that code is used.
     */
    public static BigDecimal buildDigParc(BigDecimal codParc) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal CodParcGerado = null;

        CodParcGerado = geraDigParc(codParc);

        boolean existsCodParc = true;
        while (existsCodParc) {
            try {
                dwfEntityFacade.findEntityByPrimaryKey("Parceiro", CodParcGerado);
                existsCodParc = true;
                // The base advances by one, for example from 123 to 124, and a new check digit is
                // computed, so the final code may not share the caller's base.
                codParc = new BigDecimal(codParc.intValue() + 1);
                CodParcGerado = geraDigParc(codParc);
            } catch (Exception ex) {
                existsCodParc = false;
            }
        }
        return CodParcGerado;
    }

    private static BigDecimal geraDigParc(BigDecimal codparc) {

        // The base is zero-padded to six digits, and all digit positions below are read from this
        // string.
        String cod = StringUtils.stringZero(codparc, 6, false);
        int mult;
        int tg = 9;
        String tc = null;

        // The weights alternate 2 and 1; each weighted digit is padded to two characters and both
        // of its digits are added to tg, which starts at 9. For example, a 7 weighted by 2 gives
        // 14 and adds 1 + 4 = 5.
        for (int i = 0; i <= 6; i++) {
            if (i % 2 == 0)
                mult = 2;
            else
                mult = 1;

            tc = StringUtils.stringZero(Integer.valueOf(Integer.parseInt(StringUtils.copy(cod, i, 1)) * mult), 2);
            tg = tg + (Integer.parseInt(StringUtils.copy(tc, 1, 1)) + Integer.parseInt(StringUtils.copy(tc, 2, 1)));
        }

        // tg is padded to two characters, and the check digit comes from its second character.
        tc = StringUtils.stringZero(Integer.valueOf(tg), 2);

        String tn2 = StringUtils.copy(tc, 2, 1);

        // If that character is 7, dv is 10 - 7 = 3; a 0 gives dv 0 rather than 10, keeping the
        // check digit to one character.
        int dv;
        if (tn2.equals("0"))
            dv = 0;
        else
            dv = 10 - Integer.parseInt(tn2);

        // The digit is appended to the six-digit string, for example "000123" + "4" gives 1234
        // once parseInt drops the leading zeros.
        return BigDecimal.valueOf(Integer.parseInt(cod + dv));
    }

    /**
     * Narrows a partner finder so that a user without client or supplier access does not get those
     * rows.
     */
    public void doBeforeFind(FinderWrapper finder) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, dwfEntityFacade);

        // The where-clause is rebuilt only when at least one of the two access flags is denied.
        if (!acessos.exibirCliente() || !acessos.exibirFornecedor()) {
            StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
            if (!acessos.exibirCliente()) {
                // AND is added only when text is already present, so an empty original
                // where-clause does not start with AND.
                if (sql.length() > 0)
                    sql.append(" AND ");
                sql.append(" this.CLIENTE <> 'S' ");
            }
            if (!acessos.exibirFornecedor()) {
                if (sql.length() > 0)
                    sql.append(" AND ");
                sql.append(" this.FORNECEDOR <> 'S' ");
            }
            // The combined clause replaces the finder's where, keeping any original condition
            // ahead of the added ones.
            finder.setWhere(sql.toString());
        }
    }
}
