package br.com.meldaria.modelcore.labs.previsao.execution;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.previsao.PredictionUtils;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * An execution record kept in PrevisaoVendasExecucoes, identified by CODEXEC and described by
 * product, model directory, prevision type and group.
 */
public class ExecutionMeta extends AbstractExecution {

    private final BigDecimal codprod;
    private final String diretorio;
    private final String previsionType;
    private final BigDecimal codgrupo;

    /**
     * Construtor a partir de um json com os dados da execução.
     *
     * @param json json com os campos CODEXEC, CODPROD, DIRETORIO, TIPO e CODGRUPO.
     */
    public ExecutionMeta(JsonObject json) {
        // Gson's get returns null for a missing key, so all five fields must be present in the
        // json or this constructor throws NullPointerException.
        super(json.get("CODEXEC").getAsBigDecimal());
        this.codprod = json.get("CODPROD").getAsBigDecimal();
        this.diretorio = json.get("DIRETORIO").getAsString();
        this.previsionType = json.get("TIPO").getAsString();
        this.codgrupo = json.get("CODGRUPO").getAsBigDecimal();
    }

    /**
     * Construtor a partir dos dados para o cadastro.
     *
     * @param codprod  produto em questão.
     * @param tipo     tipo da execução.
     * @param diretorio diretório em que está o modelo.
     * @param codgrupo código do grupo.
     */
    public ExecutionMeta(BigDecimal codprod, String diretorio, String tipo, BigDecimal codgrupo) {
        // No code is passed to the superclass here, so the CODEXEC value comes from the
        // AbstractExecution no-argument constructor.
        this.codprod = codprod;
        this.diretorio = diretorio;
        this.previsionType = tipo;
        this.codgrupo = codgrupo;
    }

    /**
     * Construtor a partir dos dados para o cadastro.
     *
     * @param codexec  código para a execução.
     * @param codprod  produto em questão.
     * @param tipo     tipo da execução.
     * @param diretorio diretório em que está o modelo.
     * @param codgrupo código do grupo.
     */
    public ExecutionMeta(BigDecimal codexec, BigDecimal codprod, String diretorio, String tipo, BigDecimal codgrupo) {
        super(codexec);
        this.codprod = codprod;
        this.diretorio = diretorio;
        this.previsionType = tipo;
        this.codgrupo = codgrupo;
    }

    /**
     * Busca o último código para execução cadastrado, útil para fazer um novo registro.
     *
     * @param jdbc Wrapper para manipulação de banco de dados.
     * @return Último código cadastrado, ou 0 caso não exista nenhum registro.
     * @throws Exception Erro SQL.
     */
    public static BigDecimal getLastCodexec(JdbcWrapper jdbc) throws Exception {
        NativeSql query = new NativeSql(jdbc);
        // MAX over an empty table yields NULL, so NVL on Oracle and ISNULL on other databases turn
        // it into 0.
        query.appendSql("SELECT " + (PredictionUtils.isOracleDb() ? "NVL" : "ISNULL") + "(MAX(CODEXEC), 0) FROM TSLIPX");
        ResultSet rSet = query.executeQuery();
        // An aggregate query returns one row, so the zero in the else branch is only a fallback.
        if (rSet.next()) return rSet.getBigDecimal(1);
        else return new BigDecimal(0);
    }

    /**
     * Construtor a partir dos dados para o cadastro. Código para a execução será obtido pelo último registro e incrementado.
     *
     * @param jdbc     Wrapper para manipulação de dados.
     * @param codprod  produto em questão.
     * @param tipo     tipo da execução.
     * @param diretorio diretório do modelo.
     * @param codgrupo código do grupo.
     * @throws Exception Erro SQL.
     */
    public ExecutionMeta(JdbcWrapper jdbc, BigDecimal codprod, String diretorio, String tipo, BigDecimal codgrupo) throws Exception {
        // The new code is the current maximum plus one. For example, a maximum of 41 gives 42, and
        // an empty table gives 0 + 1 = 1.
        super(ExecutionMeta.getLastCodexec(jdbc).add(new BigDecimal(1)));
        this.codprod = codprod;
        this.diretorio = diretorio;
        this.previsionType = tipo;
        this.codgrupo = codgrupo;
    }

    /**
     * Construtor a partir dos dados para o cadastro.
     *
     * @param codexec  código para a execução.
     * @param codprod  produto em questão.
     * @param tipo     tipo da execução.
     * @param diretorio diretório do modelo.
     * @param codgrupo código do grupo.
     */
    public ExecutionMeta(String codexec, String codprod, String diretorio, String tipo, BigDecimal codgrupo) {
        // Both strings must be decimal number text. Other text throws NumberFormatException, and
        // null throws NullPointerException.
        super(new BigDecimal(codexec));
        this.codprod = new BigDecimal(codprod);
        this.diretorio = diretorio;
        this.previsionType = tipo;
        this.codgrupo = codgrupo;
    }

    /**
     * Saves the record unless one with the same product, directory and type already exists. In
     * that case the stored CODEXEC is returned and nothing is written. The result is always a
     * one-element array.
     */
    @Override
    public BigDecimal[] persistData(boolean bypass) throws MGEModelException {

        // The value is held in an array so the anonymous TXBlock below can assign it. -1 is only
        // the starting value.
        final BigDecimal[] codexec = {new BigDecimal(-1)};
        try {
            final JapeWrapper jape = JapeFactory.dao("PrevisaoVendasExecucoes");
            final BigDecimal codprod = getCodprod();
            final String diretorio = getDir();
            final String tipo = getPrevisionType();
            final BigDecimal codgrupo = getCodgrupo();

            DynamicVO exec;
            try {
                // CODGRUPO is not part of the lookup, so a record that differs only in group is
                // treated as the same execution. A NullPointerException from the lookup counts as
                // not found.
                exec = jape.findOne("CODPROD = ? AND DIRETORIO = ? AND TIPO = ?", codprod, diretorio, tipo);
            } catch (NullPointerException e) {
                exec = null;
            }
            // When bypass is true, a new row is inserted even if a matching one exists, using this
            // object's own CODEXEC.
            if (bypass || exec == null) {
                JapeSession.SessionHandle hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        codexec[0] = getCodexec();
                        jape.create()
                                .set("CODEXEC", codexec[0])
                                .set("CODPROD", codprod)
                                .set("DIRETORIO", diretorio)
                                .set("TIPO", tipo)
                                .set("CODGRUPO", codgrupo)
                                .save();
                    }
                });
            } else {
                codexec[0] = exec.asBigDecimal("CODEXEC");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error is printed and then passed to throwMe as an MGEModelException.
            MGEModelException.throwMe(e);
        }
        return codexec;
    }

    /**
     * Uses the same three fields as the lookup in persistData. CODEXEC and CODGRUPO are ignored.
     * The argument must be an ExecutionMeta or the cast throws ClassCastException.
     */
    @Override
    public boolean matches(AbstractExecution exec) {
        ExecutionMeta execution = (ExecutionMeta) exec;
        if (this.getCodprod().equals(execution.getCodprod()) && this.getDir().equals(execution.getDir()) && this.getPrevisionType().equals(execution.getPrevisionType()))
            return true;
        else return false;
    }

    @Override
    public final Object[] getPrimaryKey() {
        final int PRIMARY_KEYS = 1;
        Object[] pk = new Object[PRIMARY_KEYS];
        int i = 0;
        pk[i++] = getCodexec();
        // adicione aqui os outros valores para montar uma chave primária composta(se for composta)
        return pk;
    }

    /**
     * Retorna todas as execuções cadastradas para o diretório e tipo informados.
     *
     * @param jdbc      Wrapper para manipulação de banco de dados.
     * @param dir       Diretório do modelo.
     * @param tipo      Tipo de execução a ser buscada.
     * @return Lista das execuções cadastradas.
     * @throws Exception Erro SQL.
     */
    public static ArrayList<AbstractExecution> getExecutions(JdbcWrapper jdbc, String dir, String tipo) throws Exception {
        final JapeWrapper agendamentoDAO = JapeFactory.dao("PrevisaoVendasExecucoes");
        ArrayList<DynamicVO> dynamicVOs = (ArrayList<DynamicVO>) agendamentoDAO.find("DIRETORIO = ? AND TIPO = ?", dir, tipo);
        ArrayList<AbstractExecution> executions = new ArrayList<>();
        for (DynamicVO vo : dynamicVOs) {
            BigDecimal codexec = vo.asBigDecimal("CODEXEC");
            BigDecimal codprod = vo.asBigDecimal("CODPROD");
            BigDecimal codgrupo = vo.asBigDecimal("CODGRUPO");
            executions.add(new ExecutionMeta(codexec, codprod, dir, tipo, codgrupo));
        }
        return executions;
    }

    /**
     * Recebe o código do produto.
     *
     * @return Código do produto.
     */
    public final BigDecimal getCodprod() {
        return codprod;
    }

    /**
     * Recebe o nome do diretório em que o modelo está contido.
     *
     * @return Nome do diretório.
     */
    public final String getDir() {
        return diretorio;
    }

    /**
     * Recebe o código do grupo.
     *
     * @return Código do grupo.
     */
    public final BigDecimal getCodgrupo() {
        return codgrupo;
    }

    /**
     * Recebe o tipo de previsão.
     *
     * @return Tipo de previsão.
     */
    public final String getPrevisionType() {
        return previsionType;
    }
}
