package br.com.meldaria.modelcore.util;

import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.modelcore.oem.model.OEMBean;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Map;

public class SASUtil {
    
    /**
     * <strong>NDDigital Web</strong>
     */
    public static final String MDE_NDDIGITAL_W = OEMBean.g("");
    /**
     * <strong>CARD GPD - AGENDA</strong></br>Apanhado geral sobre agendas do curso GPD
     */
    public static final String CARD_GPD = BaseAgentClassLoader.g("");
    /**
     * <strong>CARD PONTO EQUILIBRIO</strong></br>Apanhado geral de TOP, CPV e Salário fixo para formular o ponto de equilíbrio
     */
    public static final String CARD_PONTO_EQUILIBRIO = OEMBean.g("");
    
    public static final String JIVA_PATRIMONIAL_W = OEMBean.g("");
    
    public static final String JIVA_W = OEMBean.g("");
    
    public static final String MELDARIA_RH_APP_W = OEMBean.g("");
    
    public static final String LISTA_TAREFA_FLOW = BaseAgentClassLoader.g("");
    
    public static final String MELDARIA_GPD_APP_W = BaseAgentClassLoader.g("");
    
    public static final String JIVAW_MDE = OEMBean.g("");
    
    public static final String MELDARIA_LIBERACOES_APP_W = BaseAgentClassLoader.g("");
    /**
     * <strong>Armazens Web</strong></br>Cadastros de armazens em sistemas de WMS
     */
    public static final String ARMAZENS_W = OEMBean.g("");
    
    public static final String JIVA_NFC_e_G = BaseAgentClassLoader.g("");
    /**
     * <strong>Nota Fiscal Eletrônica</strong>Notas Fiscais Eletronicas do Mod. 55</br>
     */
    public static final String NOTA_FISCAL_ELETRONICA_G = BaseAgentClassLoader.g("");
   
    public static final String MELDARIA_VISION_APP_W = BaseAgentClassLoader.g("");
    
    public static final String MELDARIA_FLOW = OEMBean.g("");
    
    public static final String JIVA_BIA_APP_W = OEMBean.g("");
    
    public static final String FGV_W = OEMBean.g("");
    
    public static final String JIVA_CONTROLE_ORCAMENTARIO_METAS = BaseAgentClassLoader.g("");
    /**
     * <strong>CARD RECEBIMENTOS EM ATRASOS</strong></br>
     */
    public static final String CARD_RECEBIMENTOS_EM_ATRASO = OEMBean.g("");
    
    public static final String WORKFLOW_W = BaseAgentClassLoader.g("");
    
    public static final String TELEMARKETING_G = BaseAgentClassLoader.g("");
    /**
     * Controle Caixa Web
     */
    public static final String CONTROLE_CAIXA_W = BaseAgentClassLoader.g("");
    /**
     * Conta Corrente Flex
     */
    public static final String CONTA_CORRENTE_FLEX_W = BaseAgentClassLoader.g("");
    /**
     * <strong>JivaCR</strong></br>Para Web
     */
    public static final String JIVA_CR_W = BaseAgentClassLoader.g("");
    
    public static final String AGENDA_SERVICOS_W = OEMBean.g("");
    
    public static final String CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W = OEMBean.g("");
    /**
     * Integração de documentos NDDigital </br>
     */
    public static final String JIVA_INTEGRACAO_NDDIGITAL_W = BaseAgentClassLoader.g("");
    /** GESTÃO DE EPI */
	public static final String CONTROLE_DE_EPI_W = BaseAgentClassLoader.g("");
    /** OIM */
	public static final String SANKHYAW_OIM = BaseAgentClassLoader.g("");
    
	public static final String SANKHYAW_MDE = OEMBean.g("");
    
	public static final String MDFE = BaseAgentClassLoader.g("");
    /**
     * Editor de Dashboard
     */
    public static final String EDITOR_DE_DASHBOARD_W = OEMBean.g("");
    /**
     * Sistema para clientes acessar sua conta no site e realizar upload de dados para utilizar em modelos de BI.
     */
    public static final String DASHVIEWER_W = BaseAgentClassLoader.g("");
    
    /**
     * BIA
     */
    public static final String BIA = OEMBean.g("");
    
    public static final String MELDARIA_BIA_APP_W = BaseAgentClassLoader.g("");
    
    public static final String JIVA_LIBERACOES_APP_W = OEMBean.g("");
    
    public static final String ASSINATURA_DIGITAL = BaseAgentClassLoader.g("");
    /**
     * <strong>Contabilizacao Web</strong>
     */
    public static final String CONTABILIZACAO_W = BaseAgentClassLoader.g("");
    /**
     * <strong>CARD BIA - SALDO BANCARIO</strong>
     */
    public static final String CARD_SALDO_BANCARIO = OEMBean.g("");
    /**
     * <strong>Controle de Projetos Web</strong>
     */
    public static final String CONTROLE_DE_PROJETOS_W = OEMBean.g("");
    /**
     * <strong>CARD RECEBIMENTOS DO DIA</strong>
     */
    public static final String CARD_RECEBIMENTOS_DO_DIA = BaseAgentClassLoader.g("");
    /**
     * <strong>Central de Atendimento Móvel Web</strong>
     */
    public static final String CENTRAL_DE_ATENDIMENTO_MOVEL_W = BaseAgentClassLoader.g("");
    /**
     * <strong>Inventário Web</strong></br>
     */
    public static final String INVENTARIO_W = OEMBean.g("");
    /**
     * Faturas/NFS-e G
     */
    public static final String JIVA_NFS_E = OEMBean.g("");
    /**
     * Faturas/NFS-e Web
     */
    public static final String JIVA_NFS_E_W = BaseAgentClassLoader.g("");
    
    public static final String CARD_FATURAMENTO_DIARIO = OEMBean.g("");
    
    public static final String JIVA_CTE_W = BaseAgentClassLoader.g("");
    
    public static final String E_PEDIDO_W = BaseAgentClassLoader.g("");
    
    public static final String PESSOAL_W = BaseAgentClassLoader.g("");
    
    public static final String JIVA_ANALISES_PARA_DASHBOARDS = BaseAgentClassLoader.g("");
    
    public static final String CONFIGURACOES_W = BaseAgentClassLoader.g("");
    /**
     * Nota Fiscal Eletrônica Modelo 55 Web
     */
    public static final String NOTA_FISCAL_ELETRONICA_W = OEMBean.g("");
    
    public static final String MELDARIA_CONTROLE_ORCAMENTARIO_METAS = OEMBean.g("");
    /**
     * <strong>CARD FATURAMENTO MENSAL</strong>
     */
    public static final String CARD_FATURAMENTO_MENSAL = BaseAgentClassLoader.g("");
    
    public static final String JIVA_NFC_e_W = OEMBean.g("");
    
    public static final String CARD_TRIAL = OEMBean.g("");
    /**
     * <strong>Central de Certificacao Web </strong></br>Módulo para gerenciamento de certificados. 
     */
    public static final String CENTRAL_CERTIFICACAO_W = OEMBean.g("");
    
    public static final String SLA_W = BaseAgentClassLoader.g("");
    
    public static final String JIVA_NF_E_W = BaseAgentClassLoader.g("");
    /**
     * Integração NDDigital
     */
    public static final String INTEGRACAO_NDDIGITAL = OEMBean.g("");
    /**
     * <strong>Comercial Web</strong></br>Representa a Geração Comercial </br>
     */
    public static final String COMERCIAL_W = OEMBean.g("");
    /**
     * <strong>Produção Web</strong>
     */
    public static final String PRODUCAO_W = OEMBean.g("");
    
    public static final String SINCRONIZADOR_DE_TABELAS_W = OEMBean.g("");
    /**
     * <strong>Patrimônio Web </strong></br>Para os sistemas Web.
     */
    public static final String MELDARIA_PATRIMONIAL_W = BaseAgentClassLoader.g("");
    
    public static final String JIVA_VISION_APP_W = OEMBean.g("");
    
    public static final String WMS_G = OEMBean.g("");
    
    public static final String CONTROLE_DE_SERVICOS_OS_W = BaseAgentClassLoader.g("");
    
    public static final String JIVA_MDFE = OEMBean.g("");
    
    public static final String MELDARIA_EXPRESS_W = BaseAgentClassLoader.g("");
    
    public static final String CONTROLE_DE_CONTRATOS_W = BaseAgentClassLoader.g("");
    
    public static final String TELEMARKETING_W = OEMBean.g("");
    
    public static final String CONTROLE_CAIXA_G = OEMBean.g("");
    
    public static final String CARD_NIVEL_DE_GESTAO = OEMBean.g("");
    /**
     * <strong>Nota Fiscal de Serviço Eletrônica</strong>
     * Web
     */
    public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_W = OEMBean.g("");
    /**
     * <strong>Nota Fiscal de Serviço Eletrônica</strong>
     * Gestão
     */
    public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_G = BaseAgentClassLoader.g("");
    
    public static final String CARD_TAREFAS = BaseAgentClassLoader.g("");
    
    public static final String WMS_W = BaseAgentClassLoader.g("");
    
    public static final String PORTAL_IMPORTACAO_XML_W = BaseAgentClassLoader.g("");
    /**
     * <strong>CARD CONTAS A PAGAR</strong>Card para visualizacao rapida dos pagamentos do dia
     */
    public static final String CARD_PAGAMENTOS_DO_DIA = BaseAgentClassLoader.g("");
    
    public static final String GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W = BaseAgentClassLoader.g("");
    /**
     * <strong>CARD PEDIDOS PENDENTES</strong></br>Lista de pedidos pendentes
     */
    public static final String CARD_PEDIDOS_PENDENTE = OEMBean.g("");
    /**
     * <strong>Ordem de Servicos Web</strong>
     */
    public static final String ORDEM_DE_SERVICO_W = OEMBean.g("");
    /**
     * <strong>CARD FLUXO DE CAIXA</strong>
     */
    public static final String CARD_FLUXO_DE_CAIXA = BaseAgentClassLoader.g("");
    
    public static final String CARD_PAGAMENTOS_EM_ATRASO = OEMBean.g("");
    /**
     * <strong>CARD NOTAS PENDENTES</strong></br>Lista de notas pendentes
     */
    public static final String CARD_NOTAS_PENDENTE = BaseAgentClassLoader.g("");
    
    public static final String CONSTRUTOR_DE_TELAS_W = OEMBean.g("");
    /**
     * <strong>Pesquisa on line</strong></br>Permite a configuração de questões para serem respondidas online.
     */
    public static final String PESQUISA_W = OEMBean.g("");
    
    public static final String CARD_LUCRATIVIDADE = BaseAgentClassLoader.g("");
    
    public static final String JIVA_BI_W = BaseAgentClassLoader.g("");
    
    public static final String BI_MOVEL_W = OEMBean.g("");
    
    public static final String JIVA_RH_APP_W = BaseAgentClassLoader.g("");
    
    public static final String CONTROLE_DE_EPI_G = OEMBean.g("");
    
    public static final String JIVA_CONTA_CORRENTE_FLEX_W = OEMBean.g("");
    /**
     * Nota Fiscal Consumidor Eletrônica W
     */
    public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_W = OEMBean.g("");
    /**
     * Financeiro Web </br>
     */
    public static final String FINANCEIRO_W = OEMBean.g("");
    public static final String OS_WEB_PARA_CLIENTES_W = BaseAgentClassLoader.g("");
    /**
     * Emissor Nota Fiscal Eletrônica
     */
    public static final String JIVA_NF_E = OEMBean.g("");
    
    public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_G = BaseAgentClassLoader.g("");
    
    public static final String VENDA_CONSULTIVA_W = OEMBean.g("");
    /**
     * <strong> Conta Corrente </strong>
     */
    public static final String CONTA_CORRENTE_FLEX_G = OEMBean.g("");
    /**
     * <strong>Central de Certificação Gestão </strong>
     */
	public static final String CENTRAL_CERTIFICACAO_G = BaseAgentClassLoader.g("");

    public static void checarLicencaDeUso(String codigo, String ds) {
        checarLicencaDeUso(new String[] { codigo }, ds);
    }

    public static boolean temOpcional(String codigo) {
        boolean temOpcional = false;
        if (MGEUtils.isSasPresent()) {
            temOpcional = SASComm.getLicensedProducts().containsKey(codigo);
        }
        return temOpcional;
    }
    
    public static void checarLicencaDeUso(String[] codigo, String msgErro) {
        if (MGEUtils.isSasPresent()) {
            if (!possuiAlgumProduto(codigo)) {
                if (msgErro != null) {
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.g(""), new IllegalStateException(msgErro));
                }
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, OEMBean.g(""), new IllegalStateException(BaseAgentClassLoader.g("")));
            }
        }
    }
    
    public static boolean temOpcional(String[] codigo) {
    	boolean temOpcional = false;
        if (MGEUtils.isSasPresent()) {
            temOpcional = possuiAlgumProduto(codigo);
        }
        return temOpcional;
	}

    private static boolean possuiAlgumProduto(String[] codigos) {
        Map products = SASComm.getLicensedProducts();
        boolean possuiAlgum = false;
        for (String codigo : codigos) {
            if (products.containsKey(codigo)) {
                possuiAlgum = true;
                break;
            }
        }
        return possuiAlgum;
    }

}
