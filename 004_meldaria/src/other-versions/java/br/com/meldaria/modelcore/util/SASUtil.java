/*
 * Answers whether given product keys are licensed by looking them up in the key set of the map
 * returned by SASComm.getLicensedProducts(), and turns a negative answer into a logged
 * IllegalStateException. Each check first asks MGEUtils.isSasPresent(). When that is false, the
 * boolean queries report false, while the checarLicencaDeUso methods let the caller through
 * without any lookup. The single-key checarLicencaDeUso wraps its argument in a one-element array
 * and reuses the array version, which in turn relies on the array form of temOpcional. The public
 * constants are strings computed once at class initialization by the two decodeString helpers, and
 * callers can pass them in as keys.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Set;

/**
 * Holds only static members, so callers use it without an instance; each check calls
 * SASComm.getLicensedProducts() again rather than keeping a copy here.
 */
public class SASUtil {
	
	// Nomes dos produtos licenciados, decodificados em tempo de execução
	public static final String CENTRAL_DE_ATENDIMENTO_MOVEL_W = AgentToReceive.decodeString("");
	/**
	 * These initializers alternate between AgentToReceive.decodeString and
	 * BaseAgentClassLoader.decodeString and run in declaration order during class initialization.
	 * An exception from either helper therefore surfaces as an ExceptionInInitializerError on the
	 * first use of SASUtil, and later uses fail with NoClassDefFoundError.
	 */
	public static final String COMERCIAL_W = BaseAgentClassLoader.decodeString("");
	public static final String CONFIGURACOES_W = AgentToReceive.decodeString("");
	public static final String CONSTRUTOR_DE_TELAS_W = BaseAgentClassLoader.decodeString("");
	public static final String CONTABILIZACAO_W = AgentToReceive.decodeString("");
	public static final String CONTROLE_DE_PROJETOS_W = BaseAgentClassLoader.decodeString("");
	public static final String CONTROLE_DE_SERVICOS_OS_W = AgentToReceive.decodeString("");
	public static final String ORDEM_DE_SERVICO_W = BaseAgentClassLoader.decodeString("");
	public static final String CONTROLE_DE_CONTRATOS_W = AgentToReceive.decodeString("");
	public static final String EDITOR_DE_DASHBOARD_W = BaseAgentClassLoader.decodeString("");
	public static final String E_PEDIDO_W = AgentToReceive.decodeString("");
	public static final String FINANCEIRO_W = BaseAgentClassLoader.decodeString("");
	public static final String GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W = AgentToReceive.decodeString("");
	public static final String INVENTARIO_W = BaseAgentClassLoader.decodeString("");
	public static final String NOTA_FISCAL_ELETRONICA_G = AgentToReceive.decodeString("");
	public static final String NOTA_FISCAL_ELETRONICA_W = BaseAgentClassLoader.decodeString("");
	public static final String OS_WEB_PARA_CLIENTES_W = AgentToReceive.decodeString("");
	public static final String PESQUISA_W = BaseAgentClassLoader.decodeString("");
	public static final String PESSOAL_W = AgentToReceive.decodeString("");
	public static final String SINCRONIZADOR_DE_TABELAS_W = BaseAgentClassLoader.decodeString("");
	public static final String SLA_W = AgentToReceive.decodeString("");
	public static final String VENDA_CONSULTIVA_W = BaseAgentClassLoader.decodeString("");
	public static final String WMS_W = AgentToReceive.decodeString("");
	public static final String WMS_G = BaseAgentClassLoader.decodeString("");
	public static final String WORKFLOW_W = AgentToReceive.decodeString("");
	public static final String JIVA_NF_E = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_NF_E_W = AgentToReceive.decodeString("");
	public static final String JIVA_NFS_E = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_NFS_E_W = AgentToReceive.decodeString("");
	public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_W = BaseAgentClassLoader.decodeString("");
	public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_G = AgentToReceive.decodeString("");
	public static final String CENTRAL_CERTIFICACAO_W = BaseAgentClassLoader.decodeString("");
	public static final String CENTRAL_CERTIFICACAO_G = AgentToReceive.decodeString("");
	public static final String TELEMARKETING_W = BaseAgentClassLoader.decodeString("");
	public static final String TELEMARKETING_G = AgentToReceive.decodeString("");
	public static final String CONTROLE_CAIXA_G = BaseAgentClassLoader.decodeString("");
	public static final String CONTROLE_CAIXA_W = AgentToReceive.decodeString("");
	public static final String CONTA_CORRENTE_FLEX_G = BaseAgentClassLoader.decodeString("");
	public static final String CONTA_CORRENTE_FLEX_W = AgentToReceive.decodeString("");
	public static final String JIVA_CONTA_CORRENTE_FLEX_W = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_CR_W = AgentToReceive.decodeString("");
	public static final String AGENDA_SERVICOS_W = BaseAgentClassLoader.decodeString("");
	public static final String MELDARIA_EXPRESS_W = AgentToReceive.decodeString("");
	public static final String CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_CTE_W = AgentToReceive.decodeString("");
	public static final String INTEGRACAO_NDDIGITAL = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_INTEGRACAO_NDDIGITAL_W = AgentToReceive.decodeString("");
	public static final String CONTROLE_DE_EPI_G = BaseAgentClassLoader.decodeString("");
	public static final String CONTROLE_DE_EPI_W = AgentToReceive.decodeString("");
	public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_W = BaseAgentClassLoader.decodeString("");
	public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_G = AgentToReceive.decodeString("");
	public static final String JIVA_NFC_e_W = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_NFC_e_G = AgentToReceive.decodeString("");
	public static final String JIVA_PATRIMONIAL_W = BaseAgentClassLoader.decodeString("");
	public static final String SANKHYAW_OIM = AgentToReceive.decodeString("");
	public static final String SANKHYAW_MDE = BaseAgentClassLoader.decodeString("");
	public static final String MDFE = AgentToReceive.decodeString("");
	public static final String JIVAW_MDE = BaseAgentClassLoader.decodeString("");
	public static final String PORTAL_IMPORTACAO_XML_W = AgentToReceive.decodeString("");
	public static final String JIVA_W = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_BI_W = AgentToReceive.decodeString("");
	public static final String JIVA_MDFE = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_ANALISES_PARA_DASHBOARDS = AgentToReceive.decodeString("");
	public static final String MDE_NDDIGITAL_W = BaseAgentClassLoader.decodeString("");
	public static final String MELDARIA_GPD_APP_W = AgentToReceive.decodeString("");

	public static final String BI_MOVEL_W = BaseAgentClassLoader.decodeString("");
	
	public static final String BIA = BaseAgentClassLoader.decodeString("");
	public static final String MELDARIA_BIA_APP_W = AgentToReceive.decodeString("");
	public static final String JIVA_BIA_APP_W = BaseAgentClassLoader.decodeString("");
	public static final String MELDARIA_LIBERACOES_APP_W = AgentToReceive.decodeString("");
	public static final String JIVA_LIBERACOES_APP_W = BaseAgentClassLoader.decodeString("");
	public static final String MELDARIA_VISION_APP_W = AgentToReceive.decodeString("");
	public static final String JIVA_VISION_APP_W = BaseAgentClassLoader.decodeString("");
	public static final String ASSINATURA_DIGITAL = AgentToReceive.decodeString("");
	
	public static final String MELDARIA_CONTROLE_ORCAMENTARIO_METAS = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_CONTROLE_ORCAMENTARIO_METAS = AgentToReceive.decodeString("");

	public static final String MELDARIA_RH_APP_W = BaseAgentClassLoader.decodeString("");
	public static final String JIVA_RH_APP_W = AgentToReceive.decodeString("");
	
	public static final String FGV_W = BaseAgentClassLoader.decodeString("");
	
	public static final String CARD_FLUXO_DE_CAIXA = AgentToReceive.decodeString("");
	public static final String CARD_NIVEL_DE_GESTAO = BaseAgentClassLoader.decodeString("");
	public static final String CARD_TAREFAS = AgentToReceive.decodeString("");
	public static final String CARD_SALDO_BANCARIO = BaseAgentClassLoader.decodeString("");
	public static final String CARD_NOTAS_PENDENTE = AgentToReceive.decodeString("");
	public static final String CARD_PEDIDOS_PENDENTE = BaseAgentClassLoader.decodeString("");
	public static final String CARD_PAGAMENTOS_DO_DIA = AgentToReceive.decodeString("");
	public static final String CARD_PAGAMENTOS_EM_ATRASO = BaseAgentClassLoader.decodeString("");
	public static final String CARD_RECEBIMENTOS_DO_DIA = AgentToReceive.decodeString("");
	public static final String CARD_RECEBIMENTOS_EM_ATRASO = BaseAgentClassLoader.decodeString("");
	public static final String CARD_FATURAMENTO_MENSAL = AgentToReceive.decodeString("");
	public static final String CARD_FATURAMENTO_DIARIO = BaseAgentClassLoader.decodeString("");
	public static final String CARD_LUCRATIVIDADE = AgentToReceive.decodeString("");
	public static final String CARD_PONTO_EQUILIBRIO = BaseAgentClassLoader.decodeString("");
	public static final String CARD_GPD = AgentToReceive.decodeString("");
	public static final String CARD_TRIAL = BaseAgentClassLoader.decodeString("");
	
	public static final String DASHVIEWER_W = AgentToReceive.decodeString("");
	public static final String ARMAZENS_W = BaseAgentClassLoader.decodeString("");
	public static final String MELDARIA_PATRIMONIAL_W = AgentToReceive.decodeString("");
	public static final String MELDARIA_FLOW = BaseAgentClassLoader.decodeString("");
	public static final String LISTA_TAREFA_FLOW = AgentToReceive.decodeString("");
	
	public static final String PRODUCAO_W = BaseAgentClassLoader.decodeString("");


	/**
	 * Verifica se o módulo representado por qualquer opção informada está licenciado
	 */
	public static boolean temOpcional(String [] licencas) {
		// Stays false when SAS is absent, in which case the array is never read and even null
		// passes. It also stays false when the array is empty or holds no licensed key.
		boolean hasOpcional = false;
		if(MGEUtils.isSasPresent()) {
			// Only the map's keys matter here; the values stored against each licensed product are
			// not read.
			Set<String> keySet = SASComm.getLicensedProducts().keySet();
			// The labeled break stops at the first licensed entry. For example, with {"x","y","z"}
			// and only "y" licensed, the loop checks "x" and "y" and returns true without reading
			// "z". Array order affects only how many lookups run, not the result.
			licencas:
			for(String opcional : licencas) {
				if(keySet.contains(opcional)) {
					hasOpcional = true;
					break licencas;
				}
			}
		}
		return hasOpcional;
	}

	/**
	 * Verifica se o módulo informado por argumento está licenciado
	 */
	public static void checarLicencaDeUso(String licenca, String message) {
		// Follows the same rules as the array version: a null message falls back to the decoded
		// default text, and nothing is checked when SAS is absent.
		checarLicencaDeUso(new String[] {licenca}, message);
	}
	
	/**
	 * Verifica se o módulo informado está licenciado
	 */
	public static boolean temOpcional(String licenca) {
		boolean hasOpcional = false;
		// The && short-circuits, so getLicensedProducts() is called only when SAS is present;
		// otherwise the result stays false.
		if(MGEUtils.isSasPresent() && SASComm.getLicensedProducts().containsKey(licenca)) {
			hasOpcional = true;
		}
		return hasOpcional;
	}

	/**
	 * Verifica se algum dos módulos informados está licenciado para serem utilizados
	 * @throws IllegalStateException Se nenhum dos módulos está licenciado, informa no levantamento de exceção
	 */
	public static void checarLicencaDeUso(String[] licencas, String message) {
		// This outer test is what makes an absent SAS permissive. Without it, temOpcional would
		// return false and every call would throw.
		if(MGEUtils.isSasPresent()) {
			// Passes as soon as any one key is licensed. For example, {"a","b"} against licensed
			// keys {"b"} does not throw, while an empty array always throws when SAS is present.
			if(!SASUtil.temOpcional(licencas)) {
				if(message!=null) {
					// The exception is passed through SKError.registry at ERROR level together
					// with a decoded string. The value registry returns is cast and thrown, and
					// the caller's message becomes the exception text.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new IllegalStateException(message));
				}else {
					// Used when message is null: both the registry label and the exception text
					// come from decodeString instead of from the caller.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new IllegalStateException(AgentToReceive.decodeString(""))); 
				}
			}
		}
	}

}
