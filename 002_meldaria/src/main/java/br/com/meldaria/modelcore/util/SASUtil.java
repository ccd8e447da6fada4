/*
 * Checks features against the licensed products that SASComm reports, and defines a table of
 * product codes that are built when the class loads. Each code constant comes from either
 * OEMBean.decryptString or BaseAgentClassLoader.decodeString, and the static fields are set in
 * declaration order. Each public check first asks MGEUtils.isSasPresent(). Only when that is true
 * does it read SASComm.getLicensedProducts(), and the array forms do this through the shared
 * possuiAlgumProduto scan. checarLicencaDeUso throws a registered IllegalStateException when none
 * of the codes is licensed. temOpcional returns a boolean instead, and it is false whenever SAS is
 * absent.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.modelcore.oem.model.OEMBean;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Map;

/**
 * Has only static members and keeps no state of its own, so callers need no setup beyond what
 * MGEUtils and SASComm require.
 */
public class SASUtil {
    
    /**
     * <strong>NDDigital Web</strong>
     */
    public static final String MDE_NDDIGITAL_W = OEMBean.decryptString("");
    /**
     * <strong>CARD GPD - AGENDA</strong></br>Apanhado geral sobre agendas do curso GPD
     */
    public static final String CARD_GPD = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>CARD PONTO EQUILIBRIO</strong></br>Apanhado geral de TOP, CPV e Salário fixo para formular o ponto de equilíbrio
     */
    public static final String CARD_PONTO_EQUILIBRIO = OEMBean.decryptString("");
    
    /**
     * Like every constant here, this is computed once by the static initializer. If any decoding
     * call throws, class initialization fails, and SASUtil can no longer be used in that class
     * loader, including the licence methods below.
     */
    public static final String JIVA_PATRIMONIAL_W = OEMBean.decryptString("");
    
    public static final String JIVA_W = OEMBean.decryptString("");
    
    public static final String MELDARIA_RH_APP_W = OEMBean.decryptString("");
    
    public static final String LISTA_TAREFA_FLOW = BaseAgentClassLoader.decodeString("");
    
    public static final String MELDARIA_GPD_APP_W = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVAW_MDE = OEMBean.decryptString("");
    
    public static final String MELDARIA_LIBERACOES_APP_W = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>Armazens Web</strong></br>Cadastros de armazens em sistemas de WMS
     */
    public static final String ARMAZENS_W = OEMBean.decryptString("");
    
    public static final String JIVA_NFC_e_G = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>Nota Fiscal Eletrônica</strong>Notas Fiscais Eletronicas do Mod. 55</br>
     */
    public static final String NOTA_FISCAL_ELETRONICA_G = BaseAgentClassLoader.decodeString("");
   
    public static final String MELDARIA_VISION_APP_W = BaseAgentClassLoader.decodeString("");
    
    public static final String MELDARIA_FLOW = OEMBean.decryptString("");
    
    public static final String JIVA_BIA_APP_W = OEMBean.decryptString("");
    
    public static final String FGV_W = OEMBean.decryptString("");
    
    public static final String JIVA_CONTROLE_ORCAMENTARIO_METAS = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>CARD RECEBIMENTOS EM ATRASOS</strong></br>
     */
    public static final String CARD_RECEBIMENTOS_EM_ATRASO = OEMBean.decryptString("");
    
    public static final String WORKFLOW_W = BaseAgentClassLoader.decodeString("");
    
    public static final String TELEMARKETING_G = BaseAgentClassLoader.decodeString("");
    /**
     * Controle Caixa Web
     */
    public static final String CONTROLE_CAIXA_W = BaseAgentClassLoader.decodeString("");
    /**
     * Conta Corrente Flex
     */
    public static final String CONTA_CORRENTE_FLEX_W = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>JivaCR</strong></br>Para Web
     */
    public static final String JIVA_CR_W = BaseAgentClassLoader.decodeString("");
    
    public static final String AGENDA_SERVICOS_W = OEMBean.decryptString("");
    
    public static final String CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W = OEMBean.decryptString("");
    /**
     * Integração de documentos NDDigital </br>
     */
    public static final String JIVA_INTEGRACAO_NDDIGITAL_W = BaseAgentClassLoader.decodeString("");
    /** GESTÃO DE EPI */
	public static final String CONTROLE_DE_EPI_W = BaseAgentClassLoader.decodeString("");
    /** OIM */
	public static final String SANKHYAW_OIM = BaseAgentClassLoader.decodeString("");
    
	public static final String SANKHYAW_MDE = OEMBean.decryptString("");
    
	public static final String MDFE = BaseAgentClassLoader.decodeString("");
    /**
     * Editor de Dashboard
     */
    public static final String EDITOR_DE_DASHBOARD_W = OEMBean.decryptString("");
    /**
     * Sistema para clientes acessar sua conta no site e realizar upload de dados para utilizar em modelos de BI.
     */
    public static final String DASHVIEWER_W = BaseAgentClassLoader.decodeString("");
    
    /**
     * BIA
     */
    public static final String BIA = OEMBean.decryptString("");
    
    public static final String MELDARIA_BIA_APP_W = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVA_LIBERACOES_APP_W = OEMBean.decryptString("");
    
    public static final String ASSINATURA_DIGITAL = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>Contabilizacao Web</strong>
     */
    public static final String CONTABILIZACAO_W = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>CARD BIA - SALDO BANCARIO</strong>
     */
    public static final String CARD_SALDO_BANCARIO = OEMBean.decryptString("");
    /**
     * <strong>Controle de Projetos Web</strong>
     */
    public static final String CONTROLE_DE_PROJETOS_W = OEMBean.decryptString("");
    /**
     * <strong>CARD RECEBIMENTOS DO DIA</strong>
     */
    public static final String CARD_RECEBIMENTOS_DO_DIA = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>Central de Atendimento Móvel Web</strong>
     */
    public static final String CENTRAL_DE_ATENDIMENTO_MOVEL_W = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>Inventário Web</strong></br>
     */
    public static final String INVENTARIO_W = OEMBean.decryptString("");
    /**
     * Faturas/NFS-e G
     */
    public static final String JIVA_NFS_E = OEMBean.decryptString("");
    /**
     * Faturas/NFS-e Web
     */
    public static final String JIVA_NFS_E_W = BaseAgentClassLoader.decodeString("");
    
    public static final String CARD_FATURAMENTO_DIARIO = OEMBean.decryptString("");
    
    public static final String JIVA_CTE_W = BaseAgentClassLoader.decodeString("");
    
    public static final String E_PEDIDO_W = BaseAgentClassLoader.decodeString("");
    
    public static final String PESSOAL_W = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVA_ANALISES_PARA_DASHBOARDS = BaseAgentClassLoader.decodeString("");
    
    public static final String CONFIGURACOES_W = BaseAgentClassLoader.decodeString("");
    /**
     * Nota Fiscal Eletrônica Modelo 55 Web
     */
    public static final String NOTA_FISCAL_ELETRONICA_W = OEMBean.decryptString("");
    
    public static final String MELDARIA_CONTROLE_ORCAMENTARIO_METAS = OEMBean.decryptString("");
    /**
     * <strong>CARD FATURAMENTO MENSAL</strong>
     */
    public static final String CARD_FATURAMENTO_MENSAL = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVA_NFC_e_W = OEMBean.decryptString("");
    
    public static final String CARD_TRIAL = OEMBean.decryptString("");
    /**
     * <strong>Central de Certificacao Web </strong></br>Módulo para gerenciamento de certificados. 
     */
    public static final String CENTRAL_CERTIFICACAO_W = OEMBean.decryptString("");
    
    public static final String SLA_W = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVA_NF_E_W = BaseAgentClassLoader.decodeString("");
    /**
     * Integração NDDigital
     */
    public static final String INTEGRACAO_NDDIGITAL = OEMBean.decryptString("");
    /**
     * <strong>Comercial Web</strong></br>Representa a Geração Comercial </br>
     */
    public static final String COMERCIAL_W = OEMBean.decryptString("");
    /**
     * <strong>Produção Web</strong>
     */
    public static final String PRODUCAO_W = OEMBean.decryptString("");
    
    public static final String SINCRONIZADOR_DE_TABELAS_W = OEMBean.decryptString("");
    /**
     * <strong>Patrimônio Web </strong></br>Para os sistemas Web.
     */
    public static final String MELDARIA_PATRIMONIAL_W = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVA_VISION_APP_W = OEMBean.decryptString("");
    
    public static final String WMS_G = OEMBean.decryptString("");
    
    public static final String CONTROLE_DE_SERVICOS_OS_W = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVA_MDFE = OEMBean.decryptString("");
    
    public static final String MELDARIA_EXPRESS_W = BaseAgentClassLoader.decodeString("");
    
    public static final String CONTROLE_DE_CONTRATOS_W = BaseAgentClassLoader.decodeString("");
    
    public static final String TELEMARKETING_W = OEMBean.decryptString("");
    
    public static final String CONTROLE_CAIXA_G = OEMBean.decryptString("");
    
    public static final String CARD_NIVEL_DE_GESTAO = OEMBean.decryptString("");
    /**
     * <strong>Nota Fiscal de Serviço Eletrônica</strong>
     * Web
     */
    public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_W = OEMBean.decryptString("");
    /**
     * <strong>Nota Fiscal de Serviço Eletrônica</strong>
     * Gestão
     */
    public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_G = BaseAgentClassLoader.decodeString("");
    
    public static final String CARD_TAREFAS = BaseAgentClassLoader.decodeString("");
    
    public static final String WMS_W = BaseAgentClassLoader.decodeString("");
    
    public static final String PORTAL_IMPORTACAO_XML_W = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>CARD CONTAS A PAGAR</strong>Card para visualizacao rapida dos pagamentos do dia
     */
    public static final String CARD_PAGAMENTOS_DO_DIA = BaseAgentClassLoader.decodeString("");
    
    public static final String GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W = BaseAgentClassLoader.decodeString("");
    /**
     * <strong>CARD PEDIDOS PENDENTES</strong></br>Lista de pedidos pendentes
     */
    public static final String CARD_PEDIDOS_PENDENTE = OEMBean.decryptString("");
    /**
     * <strong>Ordem de Servicos Web</strong>
     */
    public static final String ORDEM_DE_SERVICO_W = OEMBean.decryptString("");
    /**
     * <strong>CARD FLUXO DE CAIXA</strong>
     */
    public static final String CARD_FLUXO_DE_CAIXA = BaseAgentClassLoader.decodeString("");
    
    public static final String CARD_PAGAMENTOS_EM_ATRASO = OEMBean.decryptString("");
    /**
     * <strong>CARD NOTAS PENDENTES</strong></br>Lista de notas pendentes
     */
    public static final String CARD_NOTAS_PENDENTE = BaseAgentClassLoader.decodeString("");
    
    public static final String CONSTRUTOR_DE_TELAS_W = OEMBean.decryptString("");
    /**
     * <strong>Pesquisa on line</strong></br>Permite a configuração de questões para serem respondidas online.
     */
    public static final String PESQUISA_W = OEMBean.decryptString("");
    
    public static final String CARD_LUCRATIVIDADE = BaseAgentClassLoader.decodeString("");
    
    public static final String JIVA_BI_W = BaseAgentClassLoader.decodeString("");
    
    public static final String BI_MOVEL_W = OEMBean.decryptString("");
    
    public static final String JIVA_RH_APP_W = BaseAgentClassLoader.decodeString("");
    
    public static final String CONTROLE_DE_EPI_G = OEMBean.decryptString("");
    
    public static final String JIVA_CONTA_CORRENTE_FLEX_W = OEMBean.decryptString("");
    /**
     * Nota Fiscal Consumidor Eletrônica W
     */
    public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_W = OEMBean.decryptString("");
    /**
     * Financeiro Web </br>
     */
    public static final String FINANCEIRO_W = OEMBean.decryptString("");
    public static final String OS_WEB_PARA_CLIENTES_W = BaseAgentClassLoader.decodeString("");
    /**
     * Emissor Nota Fiscal Eletrônica
     */
    public static final String JIVA_NF_E = OEMBean.decryptString("");
    
    public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_G = BaseAgentClassLoader.decodeString("");
    
    public static final String VENDA_CONSULTIVA_W = OEMBean.decryptString("");
    /**
     * <strong> Conta Corrente </strong>
     */
    public static final String CONTA_CORRENTE_FLEX_G = OEMBean.decryptString("");
    /**
     * <strong>Central de Certificação Gestão </strong>
     */
	public static final String CENTRAL_CERTIFICACAO_G = BaseAgentClassLoader.decodeString("");

    /**
     * Wraps the single code in a one-element array and calls the array overload, so it follows the
     * same rules. Nothing happens when SAS is absent, ds becomes the exception message, and a
     * fixed decoded message is used when ds is null.
     */
    public static void checarLicencaDeUso(String codigo, String ds) {
        checarLicencaDeUso(new String[] { codigo }, ds);
    }

    /**
     * Calls containsKey on the licensed-product map directly rather than going through
     * possuiAlgumProduto. A null codigo reaches containsKey as is, so the outcome then depends on
     * the map implementation that SASComm returns.
     */
    public static boolean temOpcional(String codigo) {
        // Stays false when MGEUtils.isSasPresent() is false, so an absent SAS counts as the
        // optional not being licensed. checarLicencaDeUso does the opposite and lets the call
        // through in that case.
        boolean temOpcional = false;
        if (MGEUtils.isSasPresent()) {
            // The map is requested from SASComm on every call, and nothing is cached here, so each
            // check sees what SASComm returns at that moment.
            temOpcional = SASComm.getLicensedProducts().containsKey(codigo);
        }
        return temOpcional;
    }
    
    /**
     * Throws only when SAS is present and none of the codes is a key of the licensed-product map;
     * with SAS absent it returns silently. For example, codes {A, B} against licensed keys {B}
     * pass, because one match is enough. An empty array never matches, so it always throws when
     * SAS is present.
     */
    public static void checarLicencaDeUso(String[] codigo, String msgErro) {
        if (MGEUtils.isSasPresent()) {
            if (!possuiAlgumProduto(codigo)) {
                if (msgErro != null) {
                    // SKError.registry receives the severity, a decoded text and the new
                    // exception, and its return value is cast back and thrown. If registry
                    // returned anything other than an IllegalStateException, this cast would throw
                    // ClassCastException instead.
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new IllegalStateException(msgErro));
                }
                // Reached only when msgErro is null, so the exception text comes from a decoded
                // constant rather than from the caller.
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, OEMBean.decryptString(""), new IllegalStateException(BaseAgentClassLoader.decodeString("")));
            }
        }
    }
    
    /**
     * Uses the same guard as the single-code overload. It returns false without SAS, otherwise
     * true when at least one code is licensed; an empty array gives false.
     */
    public static boolean temOpcional(String[] codigo) {
    	boolean temOpcional = false;
        if (MGEUtils.isSasPresent()) {
            temOpcional = possuiAlgumProduto(codigo);
        }
        return temOpcional;
	}

    /**
     * Fetches the map once per call and scans the codes in array order, so the result is true if
     * any code is licensed. A null array throws NullPointerException from the enhanced for loop,
     * and null elements are passed to containsKey unchanged.
     */
    private static boolean possuiAlgumProduto(String[] codigos) {
        // Raw Map read only through containsKey, so only its key set affects the result and the
        // values are ignored.
        Map products = SASComm.getLicensedProducts();
        boolean possuiAlgum = false;
        // Breaks at the first hit, so repeated codes in codigos cost only extra lookups and never
        // change the answer.
        for (String codigo : codigos) {
            if (products.containsKey(codigo)) {
                possuiAlgum = true;
                break;
            }
        }
        return possuiAlgum;
    }

}
