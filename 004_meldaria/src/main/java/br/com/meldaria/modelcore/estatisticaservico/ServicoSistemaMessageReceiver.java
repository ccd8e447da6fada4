package br.com.meldaria.modelcore.estatisticaservico;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.ws.HttpServiceBroker;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageReceiver;

import java.math.BigDecimal;

/**
 * Bean que recebe as requisicoes efetuadas sobre o serviço
 */
public class ServicoSistemaMessageReceiver implements MessageReceiver {

	/**
	 * Constantes da classe.
	 */
	private static final String MBEAN_LOG_PROPERTY_NAME = "estatistica.servico.log";
	
	/**
	 * Verifica se a opcao de logar a execucao do servico esta habilitada.
	 * @return verdadeiro caso o log de estatistica do servico esteja ativo, falso caso contrario.
	 */
	public static boolean isLog() {
		// Only the exact text "true" enables logging; a missing property or any other value leaves
		// it off.
		return "true".equals(SankhyawMBeanImpl.getMBeanProperty(MBEAN_LOG_PROPERTY_NAME));
	}
	
	/**
	 * Recebe a mensagem e registra o acesso ao servico.
	 */
	@Override
	public void receive(Message msg) {
		
		// The message data must be an ExcecucaoServicoInfo; any other payload fails here with
		// ClassCastException.
		HttpServiceBroker.ExcecucaoServicoInfo execServInfo = (HttpServiceBroker.ExcecucaoServicoInfo) msg.getData();
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		BigDecimal codUsu = null;
		if (auth != null) {
			codUsu = auth.getUserID();
		}
		// Without an authenticated user the call is recorded under user -1. The session iteration
		// is registered only for a real user, and only when both the global and resource ids are
		// present.
		if (codUsu == null) {
			codUsu = new BigDecimal(-1);
		} else 
			if (execServInfo.getResourceId() != null && execServInfo.getGlobalId() != null)
			    SessaoIteracaoManager.getInstance().register(codUsu.longValue(), execServInfo.getGlobalId(), execServInfo.getResourceId());
		// This only enqueues the data; the database write happens later on the persister thread.
		ServicoSistemaPersister.getInstance()
		                       .persist( new ServicoSistemaPersistData(execServInfo, codUsu) );
	}
	
	/**
	 * Objeto auxiliar para o Receiver poder adicionar a fila de persistencia
	 */
	class ServicoSistemaPersistData {
		
		private String serviceName;
		private String resourceId;
		private long tempoExecucao;
		private String operationInfo;
		private String globalId;
		private BigDecimal codUsu;
		
		/**
		 * Takes the values at receive time so the queued item does not depend on execServ
		 * afterwards.
		 */
		public ServicoSistemaPersistData(HttpServiceBroker.ExcecucaoServicoInfo execServ, BigDecimal codUsu) {
			this.serviceName    = execServ.getServiceName();
			this.resourceId     = execServ.getResourceId();
			this.tempoExecucao  = execServ.getTempoTotal();
			this.operationInfo  = execServ.getOperationInfo();
			this.globalId       = execServ.getGlobalId();
			this.codUsu         = codUsu;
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
	}
}
