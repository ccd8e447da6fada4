package br.com.meldaria.modelcore.labs.previsao.execution;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * An additional-variable record in PrevisaoVariaveisAdicionais whose full key is CODEXEC, TIPO and
 * CHAVE.
 */
public class ExecutionVar extends AbstractExecution {

    private final String tipo;
    private final String chave;

    /**
     * Construtor a partir de um json com os dados da execução.
     *
     * @param json json com os campos CODEXEC, DIRETORIO e TIPO.
     */
    public ExecutionVar(JsonObject json) {
        super(json.get("CODEXEC").getAsBigDecimal());
        // The json's DIRETORIO value becomes tipo and its TIPO value becomes chave.
        this.tipo = json.get("DIRETORIO").getAsString();
        this.chave = json.get("TIPO").getAsString();
    }

    /**
     * Construtor a partir dos dados para o cadastro.
     *
     * @param codexec  Código da execução em si.
     * @param tipo     Tipo da execução atual.
     * @param chave     Chave para filtrar o tipo.
     */
    public ExecutionVar(BigDecimal codexec, String tipo, String chave) {
        super(codexec);
        this.tipo = tipo;
        this.chave = chave;
    }

    /**
     * Construtor a partir dos dados para o cadastro.
     *
     * @param codexec  código para a execução.
     * @param tipo     tipo da execução.
     * @param chave     chave para restringir o tipo.
     */
    public ExecutionVar(String codexec, String tipo, String chave) {
        super(new BigDecimal(codexec));
        this.tipo = tipo;
        this.chave = chave;
    }

    /**
     * Inserts the row only when no row has the same three key values, or when bypass is true.
     * Either way, this object's own CODEXEC is returned, never a value read from the table.
     */
    @Override
    public BigDecimal[] persistData(boolean bypass) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        final BigDecimal[] codexec = {new BigDecimal(-1)};
        try {
            // The session is opened before the lookup and closed in the finally block, so every
            // exit path releases it.
            hnd = JapeSession.open();
            final JapeWrapper jape = JapeFactory.dao("PrevisaoVariaveisAdicionais");
            codexec[0] = getCodexec();
            final String tipo = getType();
            final String chave = getKey();

            DynamicVO exec;
            try {
                // The filter uses the whole key from getPrimaryKey. A NullPointerException from
                // the lookup counts as not found.
                exec = jape.findOne("CODEXEC = ? AND TIPO = ? AND CHAVE = ?", codexec[0], tipo, chave);
            } catch (NullPointerException e) {
                exec = null;
            }
            if (bypass || exec == null) {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        jape.create()
                                .set("CODEXEC", codexec[0])
                                .set("TIPO", tipo)
                                .set("CHAVE", chave)
                                .save();
                    }
                });
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return codexec;
        } finally {
            JapeSession.close(hnd);
        }
        return codexec;
    }

    @Override
    public final Object[] getPrimaryKey() {
        final int PRIMARY_KEYS = 3;
        Object[] pk = new Object[PRIMARY_KEYS];
        int i = 0;
        pk[i++] = getCodexec();
        pk[i++] = getType();
        pk[i++] = getKey();
        // adicione aqui os outros valores para montar uma chave primária composta(se for composta)
        return pk;
    }

    /**
     * Retorna todas as execuções cadastradas para o tipo informado.
     *
     * @param jdbc      Wrapper para manipulação de banco de dados.
     * @param tipo      Tipo de execução a ser buscada.
     * @return Lista das execuções cadastradas.
     * @throws Exception Erro SQL.
     */
    public static ArrayList<AbstractExecution> getExecutions(JdbcWrapper jdbc, String tipo) throws Exception {
        // Filters by TIPO alone, so one code can appear several times with different keys. The
        // list is empty when no rows match.
        final JapeWrapper agendamentoDAO = JapeFactory.dao("PrevisaoVariaveisAdicionais");
        ArrayList<DynamicVO> dynamicVOs = (ArrayList<DynamicVO>) agendamentoDAO.find("TIPO = ?", tipo);
        ArrayList<AbstractExecution> executions = new ArrayList<>();
        for (DynamicVO vo : dynamicVOs) {
            BigDecimal codexec = vo.asBigDecimal("CODEXEC");
            String chave = vo.asString("CHAVE");
            executions.add(new ExecutionVar(codexec, tipo, chave));
        }
        return executions;
    }

    /**
     * Recebe o tipo de execução.
     *
     * @return Tipo de execução.
     */
    public final String getType() {
        return tipo;
    }

    /**
     * Recebe a chave para filtrar o tipo.
     *
     * @return Chave para filtrar o tipo de execução.
     */
    public final String getKey() {
        return chave;
    }
}
