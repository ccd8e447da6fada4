/*
 * Receives messages that carry a HttpServiceBroker.ExcecucaoServicoInfo for each service call and
 * links them to the current user. Every message is passed to ServicoSistemaPersister as a
 * ServicoSistemaPersistData snapshot. Authenticated calls that have both a resource id and a
 * global id are also registered with SessaoIteracaoManager. ServicoSistemaPersister and
 * SessaoIteracaoManager also call isLog, to decide whether their errors are printed.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.ws.HttpServiceBroker;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageReceiver;

import java.math.BigDecimal;

/**
 * Receptor das estatísticas de chamada de serviço do sistema
 *
 */
public class ServicoSistemaMessageReceiver implements MessageReceiver {

    private static final String MBEAN_LOG_PROPERTY_NAME = "estatistica.servico.log";

    public ServicoSistemaMessageReceiver() {
        super();
    }

    public static boolean isLog() {
        // Logging is on only when the MBean property is exactly the string true. Any other value,
        // null included, means off.
        return "true".equals(SankhyawMBeanImpl.getMBeanProperty(MBEAN_LOG_PROPERTY_NAME));
    }

    public void receive(Message msg) {

        HttpServiceBroker.ExcecucaoServicoInfo execServInfo = (HttpServiceBroker.ExcecucaoServicoInfo) msg.getData();
        AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
        BigDecimal codUsu = null;
        if (auth != null) {
            codUsu = auth.getUserID();
        }

        // Anonymous calls are stored under user -1 but never registered as screen sessions,
        // because the else-if branch is skipped.
        if (codUsu == null) {
            codUsu = new BigDecimal(-1); // usuário anônimo
        } else if (execServInfo.getResourceId() != null && execServInfo.getGlobalId() != null) {
            SessaoIteracaoManager.getInstance().register(codUsu.longValue(), execServInfo.getGlobalId(),
                    execServInfo.getResourceId());
        }

        ServicoSistemaPersister.getInstance().persist(new ServicoSistemaPersistData(execServInfo, codUsu));
    }

    /**
     * Copies the fields it needs when built, so the queued data is fixed at construction. As an
     * inner class, each instance also keeps a reference to its receiver.
     */
    class ServicoSistemaPersistData {
        private String serviceName;
        private String resourceId;
        private long tempoExecucao;
        private String operationInfo;
        private String globalId;
        private BigDecimal codUsu;

        public ServicoSistemaPersistData(HttpServiceBroker.ExcecucaoServicoInfo execServ, BigDecimal codUsu) {
            this.serviceName = execServ.getServiceName();
            this.resourceId = execServ.getResourceId();
            this.tempoExecucao = execServ.getTempoTotal();
            this.operationInfo = execServ.getOperationInfo();
            this.globalId = execServ.getGlobalId();
            this.codUsu = codUsu;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getResourceId() {
            return resourceId;
        }

        public long getTempoExecucao() {
            return tempoExecucao;
        }

        public String getOperationInfo() {
            return operationInfo;
        }

        public String getGlobalId() {
            return globalId;
        }

        public BigDecimal getCodUsu() {
            return codUsu;
        }

    } // fim de ServicoSistemaPersistData
}
