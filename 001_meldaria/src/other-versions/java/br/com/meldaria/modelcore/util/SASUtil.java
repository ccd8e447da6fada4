/*
 * Reports and enforces licensing of optional products identified by string tags. Every check first
 * asks MGEUtils.isSasPresent(), and only when that is true does it read
 * SASComm.getLicensedProducts(), treating a tag as licensed when it is a key of that map and
 * ignoring the mapped values. The temOpcional overloads return a boolean, while checarLicencaDeUso
 * throws a registered IllegalStateException when none of the given tags is licensed. Both array
 * forms share hasAnyLicensedProduct. Apart from the public string constants fixed at class
 * initialization, nothing is stored, so each call queries SASComm afresh.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Map;

public class SASUtil {
    /**
     * Public tag constants; being static final, each must be assigned exactly once, either at its
     * declaration or in the static block below, or the class does not compile. The methods of this
     * class do not refer to them and take their tags from callers.
     */
    public static final String JIVA_NFS_E_W;
    public static final String CONTROLE_DE_CONTRATOS_W;
    public static final String SLA_W;
    public static final String CARD_FATURAMENTO_MENSAL;
    public static final String CONSTRUTOR_DE_TELAS_W;
    public static final String CONTROLE_DE_PROJETOS_W;
    public static final String CONTROLE_CAIXA_W;
    public static final String MELDARIA_CONTROLE_ORCAMENTARIO_METAS;
    public static final String AGENDA_SERVICOS_W;
    public static final String NOTA_FISCAL_ELETRONICA_W;
    public static final String SANKHYAW_OIM;
    public static final String JIVA_CTE_W;
    public static final String ARMAZENS_W;
    public static final String MELDARIA_GPD_APP_W;
    public static final String CARD_RECEBIMENTOS_EM_ATRASO;
    public static final String MELDARIA_BIA_APP_W;
    public static final String INTEGRACAO_NDDIGITAL;
    /**
     * One of four constants given a value at declaration, with CENTRAL_DE_ATENDIMENTO_MOVEL_W,
     * COMERCIAL_W and CONFIGURACOES_W; declaration initializers and the static block run in
     * textual order during class initialization.
     */
    public static final String BI_MOVEL_W = AgentToReceive.decodeString("");
    public static final String JIVA_BI_W;
    public static final String JIVA_NFC_e_G;
    public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_W;
    public static final String CARD_SALDO_BANCARIO;
    public static final String ASSINATURA_DIGITAL;
    public static final String JIVA_VISION_APP_W;
    public static final String CARD_FATURAMENTO_DIARIO;
    public static final String JIVA_ANALISES_PARA_DASHBOARDS;
    public static final String TELEMARKETING_W;
    public static final String MELDARIA_EXPRESS_W;
    public static final String CARD_TRIAL;
    public static final String CENTRAL_CERTIFICACAO_G;
    public static final String SANKHYAW_MDE;
    public static final String CARD_TAREFAS;
    public static final String JIVAW_MDE;
    public static final String WORKFLOW_W;
    public static final String WMS_G;
    public static final String JIVA_NFC_e_W;
    public static final String CARD_RECEBIMENTOS_DO_DIA;
    public static final String CONTROLE_DE_SERVICOS_OS_W;
    public static final String JIVA_NF_E;
    public static final String JIVA_PATRIMONIAL_W;
    public static final String JIVA_NFS_E;
    public static final String CONTABILIZACAO_W;
    public static final String MDE_NDDIGITAL_W;
    public static final String MELDARIA_VISION_APP_W;
    public static final String CARD_PAGAMENTOS_DO_DIA;
    public static final String CARD_GPD;
    public static final String FINANCEIRO_W;
    public static final String INVENTARIO_W;
    public static final String CENTRAL_DE_ATENDIMENTO_MOVEL_W = AgentResultSetProxy.decodeString("");
    public static final String CARD_NIVEL_DE_GESTAO;
    public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_G;
    public static final String JIVA_LIBERACOES_APP_W;
    public static final String CONTA_CORRENTE_FLEX_W;
    public static final String JIVA_CONTROLE_ORCAMENTARIO_METAS;
    public static final String CONTROLE_DE_EPI_G;
    public static final String JIVA_CONTA_CORRENTE_FLEX_W;
    public static final String COMERCIAL_W = AgentToReceive.decodeString("");
    public static final String JIVA_RH_APP_W;
    public static final String GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W;
    public static final String CONTROLE_CAIXA_G;
    public static final String CARD_LUCRATIVIDADE;
    public static final String E_PEDIDO_W;
    public static final String CARD_NOTAS_PENDENTE;
    public static final String JIVA_W;
    public static final String PORTAL_IMPORTACAO_XML_W;
    public static final String CONFIGURACOES_W = AgentResultSetProxy.decodeString("");
    public static final String WMS_W;
    public static final String CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W;
    public static final String PESQUISA_W;
    public static final String DASHVIEWER_W;
    public static final String ORDEM_DE_SERVICO_W;
    public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_G;
    public static final String PESSOAL_W;
    public static final String BIA;
    public static final String CARD_FLUXO_DE_CAIXA;
    public static final String FGV_W;
    public static final String JIVA_BIA_APP_W;
    public static final String MELDARIA_LIBERACOES_APP_W;
    public static final String SINCRONIZADOR_DE_TABELAS_W;
    public static final String CARD_PEDIDOS_PENDENTE;
    public static final String OS_WEB_PARA_CLIENTES_W;
    public static final String JIVA_NF_E_W;
    public static final String JIVA_INTEGRACAO_NDDIGITAL_W;
    public static final String MELDARIA_RH_APP_W;
    public static final String TELEMARKETING_G;
    public static final String CONTA_CORRENTE_FLEX_G;
    public static final String CONTROLE_DE_EPI_W;
    public static final String JIVA_CR_W;
    public static final String NOTA_FISCAL_ELETRONICA_G;
    public static final String EDITOR_DE_DASHBOARD_W;
    public static final String JIVA_MDFE;
    public static final String CENTRAL_CERTIFICACAO_W;
    public static final String CARD_PONTO_EQUILIBRIO;
    public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_W;
    public static final String MDFE;
    public static final String CARD_PAGAMENTOS_EM_ATRASO;
    public static final String VENDA_CONSULTIVA_W;

    static {
        // Assigns every remaining constant, using AgentToReceive.decodeString and
        // AgentResultSetProxy.decodeString in turn. This runs once, on the class's first active
        // use; if any decode call throws, initialization fails with ExceptionInInitializerError
        // and later uses of SASUtil get NoClassDefFoundError.
        CONSTRUTOR_DE_TELAS_W = AgentToReceive.decodeString("");
        CONTABILIZACAO_W = AgentResultSetProxy.decodeString("");
        CONTROLE_DE_PROJETOS_W = AgentToReceive.decodeString("");
        CONTROLE_DE_SERVICOS_OS_W = AgentResultSetProxy.decodeString("");
        ORDEM_DE_SERVICO_W = AgentToReceive.decodeString("");
        CONTROLE_DE_CONTRATOS_W = AgentResultSetProxy.decodeString("");
        EDITOR_DE_DASHBOARD_W = AgentToReceive.decodeString("");
        E_PEDIDO_W = AgentResultSetProxy.decodeString("");
        FINANCEIRO_W = AgentToReceive.decodeString("");
        GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W = AgentResultSetProxy.decodeString("");
        INVENTARIO_W = AgentToReceive.decodeString("");
        NOTA_FISCAL_ELETRONICA_G = AgentResultSetProxy.decodeString("");
        NOTA_FISCAL_ELETRONICA_W = AgentToReceive.decodeString("");
        OS_WEB_PARA_CLIENTES_W = AgentResultSetProxy.decodeString("");
        PESQUISA_W = AgentToReceive.decodeString("");
        PESSOAL_W = AgentResultSetProxy.decodeString("");
        SINCRONIZADOR_DE_TABELAS_W = AgentToReceive.decodeString("");
        SLA_W = AgentResultSetProxy.decodeString("");
        VENDA_CONSULTIVA_W = AgentToReceive.decodeString("");
        WMS_W = AgentResultSetProxy.decodeString("");
        WMS_G = AgentToReceive.decodeString("");
        WORKFLOW_W = AgentResultSetProxy.decodeString("");
        JIVA_NF_E = AgentToReceive.decodeString("");
        JIVA_NF_E_W = AgentResultSetProxy.decodeString("");
        JIVA_NFS_E = AgentToReceive.decodeString("");
        JIVA_NFS_E_W = AgentResultSetProxy.decodeString("");
        NOTA_FISCAL_DE_SERVICO_ELETRONICA_W = AgentToReceive.decodeString("");
        NOTA_FISCAL_DE_SERVICO_ELETRONICA_G = AgentResultSetProxy.decodeString("");
        CENTRAL_CERTIFICACAO_W = AgentToReceive.decodeString("");
        CENTRAL_CERTIFICACAO_G = AgentResultSetProxy.decodeString("");
        TELEMARKETING_W = AgentToReceive.decodeString("");
        TELEMARKETING_G = AgentResultSetProxy.decodeString("");
        CONTROLE_CAIXA_G = AgentToReceive.decodeString("");
        CONTROLE_CAIXA_W = AgentResultSetProxy.decodeString("");
        CONTA_CORRENTE_FLEX_G = AgentToReceive.decodeString("");
        CONTA_CORRENTE_FLEX_W = AgentResultSetProxy.decodeString("");
        JIVA_CONTA_CORRENTE_FLEX_W = AgentToReceive.decodeString("");
        JIVA_CR_W = AgentResultSetProxy.decodeString("");
        AGENDA_SERVICOS_W = AgentToReceive.decodeString("");
        MELDARIA_EXPRESS_W = AgentResultSetProxy.decodeString("");
        CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W = AgentToReceive.decodeString("");
        JIVA_CTE_W = AgentResultSetProxy.decodeString("");
        INTEGRACAO_NDDIGITAL = AgentToReceive.decodeString("");
        JIVA_INTEGRACAO_NDDIGITAL_W = AgentResultSetProxy.decodeString("");
        CONTROLE_DE_EPI_G = AgentToReceive.decodeString("");
        CONTROLE_DE_EPI_W = AgentResultSetProxy.decodeString("");
        NOTA_FISCAL_CONSUMIDOR_ELETRONICA_W = AgentToReceive.decodeString("");
        NOTA_FISCAL_CONSUMIDOR_ELETRONICA_G = AgentResultSetProxy.decodeString("");
        JIVA_NFC_e_W = AgentToReceive.decodeString("");
        JIVA_NFC_e_G = AgentResultSetProxy.decodeString("");
        JIVA_PATRIMONIAL_W = AgentToReceive.decodeString("");
        SANKHYAW_OIM = AgentResultSetProxy.decodeString("");
        SANKHYAW_MDE = AgentToReceive.decodeString("");
        MDFE = AgentResultSetProxy.decodeString("");
        JIVAW_MDE = AgentToReceive.decodeString("");
        PORTAL_IMPORTACAO_XML_W = AgentResultSetProxy.decodeString("");
        JIVA_W = AgentToReceive.decodeString("");
        JIVA_BI_W = AgentResultSetProxy.decodeString("");
        JIVA_MDFE = AgentToReceive.decodeString("");
        JIVA_ANALISES_PARA_DASHBOARDS = AgentResultSetProxy.decodeString("");
        MDE_NDDIGITAL_W = AgentToReceive.decodeString("");
        MELDARIA_GPD_APP_W = AgentResultSetProxy.decodeString("");
        BIA = AgentToReceive.decodeString("");
        MELDARIA_BIA_APP_W = AgentResultSetProxy.decodeString("");
        JIVA_BIA_APP_W = AgentToReceive.decodeString("");
        MELDARIA_LIBERACOES_APP_W = AgentResultSetProxy.decodeString("");
        JIVA_LIBERACOES_APP_W = AgentToReceive.decodeString("");
        MELDARIA_VISION_APP_W = AgentResultSetProxy.decodeString("");
        JIVA_VISION_APP_W = AgentToReceive.decodeString("");
        ASSINATURA_DIGITAL = AgentResultSetProxy.decodeString("");
        MELDARIA_CONTROLE_ORCAMENTARIO_METAS = AgentToReceive.decodeString("");
        JIVA_CONTROLE_ORCAMENTARIO_METAS = AgentResultSetProxy.decodeString("");
        MELDARIA_RH_APP_W = AgentToReceive.decodeString("");
        JIVA_RH_APP_W = AgentResultSetProxy.decodeString("");
        FGV_W = AgentToReceive.decodeString("");
        CARD_FLUXO_DE_CAIXA = AgentResultSetProxy.decodeString("");
        CARD_NIVEL_DE_GESTAO = AgentToReceive.decodeString("");
        CARD_TAREFAS = AgentResultSetProxy.decodeString("");
        CARD_SALDO_BANCARIO = AgentToReceive.decodeString("");
        CARD_NOTAS_PENDENTE = AgentResultSetProxy.decodeString("");
        CARD_PEDIDOS_PENDENTE = AgentToReceive.decodeString("");
        CARD_PAGAMENTOS_DO_DIA = AgentResultSetProxy.decodeString("");
        CARD_PAGAMENTOS_EM_ATRASO = AgentToReceive.decodeString("");
        CARD_RECEBIMENTOS_DO_DIA = AgentResultSetProxy.decodeString("");
        CARD_RECEBIMENTOS_EM_ATRASO = AgentToReceive.decodeString("");
        CARD_FATURAMENTO_MENSAL = AgentResultSetProxy.decodeString("");
        CARD_FATURAMENTO_DIARIO = AgentToReceive.decodeString("");
        CARD_LUCRATIVIDADE = AgentResultSetProxy.decodeString("");
        CARD_PONTO_EQUILIBRIO = AgentToReceive.decodeString("");
        CARD_GPD = AgentResultSetProxy.decodeString("");
        CARD_TRIAL = AgentToReceive.decodeString("");
        DASHVIEWER_W = AgentResultSetProxy.decodeString("");
        ARMAZENS_W = AgentToReceive.decodeString("");
    }

    /**
     * All members are static; the empty constructor only permits instances, which no method needs.
     */
    public SASUtil() {
    }

    /**
     * Single-tag check: true only when SAS is present and the tag is a key of the
     * licensed-products map. With SAS absent the answer is false, unlike checarLicencaDeUso, which
     * then lets the caller through without error.
     */
    public static boolean temOpcional(String tag) {
        // The && short-circuits, so SASComm is not queried when SAS is absent; the ternary just
        // returns the value of the condition itself.
        return MGEUtils.isSasPresent() && SASComm.getLicensedProducts().containsKey(tag) ? true : false;
    }

    /**
     * Array form of the check: true when SAS is present and at least one tag is licensed. An empty
     * array gives false; a null array gives false without SAS but fails with NullPointerException
     * on its length once SAS is present.
     */
    public static boolean temOpcional(String[] aTags) {
        boolean temProduto = false;
        // temProduto starts false so that an absent SAS yields false without touching SASComm at
        // all.
        if (MGEUtils.isSasPresent()) {
            temProduto = hasAnyLicensedProduct(aTags);
        }

        return temProduto;
    }

    // True when at least one of the given tags is among the licensed products
    private static boolean hasAnyLicensedProduct(String[] aTags) {
        // Fetched once per call and reused for every tag, so all tags are tested against the same
        // map reference.
        Map licensedProducts = SASComm.getLicensedProducts();
        String[] tags = aTags;
        int count = aTags.length;

        // Returns on the first match: for tags {A, B, C} with only B licensed, the loop stops at
        // index 1 and never tests C. A duplicated tag only repeats a lookup.
        for(int index = 0; index < count; ++index) {
            String tag = tags[index];
            if (licensedProducts.containsKey(tag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Enforcing counterpart of temOpcional(String[]): returns normally when SAS is absent or any
     * tag is licensed, and otherwise throws. The exception is built first, handed to
     * SKError.registry with level ERROR and a decoded key, and whatever registry returns is cast
     * to IllegalStateException and thrown.
     */
    public static void checarLicencaDeUso(String[] aTags, String pErrorMessage) {
        if (MGEUtils.isSasPresent()) {
            if (!hasAnyLicensedProduct(aTags)) {
                // A non-null pErrorMessage becomes the exception message; when it is null, a
                // default message and key obtained from decodeString calls are used instead.
                if (pErrorMessage != null) {
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new IllegalStateException(pErrorMessage));
                }

                // Reached only when pErrorMessage is null, since the branch above always throws.
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new IllegalStateException(AgentResultSetProxy.decodeString("")));
            }

        }
    }

    /**
     * Wraps the tag in a one-element array so the same rules apply: with SAS present and that tag
     * unlicensed it throws, and a null vErrorMessage selects the default message.
     */
    public static void checarLicencaDeUso(String tag, String vErrorMessage) {
        checarLicencaDeUso(new String[]{tag}, vErrorMessage);
    }
}
