/*
 * Holds product codes and tests them against the licensed-products map from
 * SASComm.getLicensedProducts. Every check first asks MGEUtils.isSasPresent(). When that returns
 * false, checarLicencaDeUso passes silently while temOpcional reports false, so the two method
 * families answer in opposite ways in that case. When several codes are passed, any one licensed
 * code is enough. The single-code overloads route to the array forms, except temOpcional(String),
 * which queries the map directly.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.sascomm.SASComm;

import java.util.Map;

/**
 * 
 * Esta classe mantem os dados referentes aos Produtos para utilizacao nas validacoes de uso/presenca das licencas de acordo com o licenciamento dos produtos.
 *
 */
public class SASUtil {

	/**
	 * Codes are looked up as keys of the licensed-products map, so each value must match a key
	 * exactly. Constants that share a name but end in a different suffix are distinct keys and are
	 * checked independently.
	 */
	public static final String BI_MOVEL_W = "30333";
	public static final String CENTRAL_DE_ATENDIMENTO_MOVEL_W = "30334";
	public static final String COMERCIAL_W = "30602";
	public static final String CONFIGURACOES_W = "30611";
	public static final String CONSTRUTOR_DE_TELAS_W = "30615";
	public static final String CONTABILIZACAO_W = "30607";
	public static final String CONTROLE_DE_PROJETOS_W = "30315";
	public static final String CONTROLE_DE_SERVICOS_OS_W = "30405";
	public static final String ORDEM_DE_SERVICO_W = "30660";
	public static final String CONTROLE_DE_CONTRATOS_W = "30661";
	public static final String EDITOR_DE_DASHBOARD_W = "30616";
	public static final String E_PEDIDO_W = "30612";
	public static final String FINANCEIRO_W = "30601";
	public static final String GESTAO_DE_PERFORMANCE_DO_PARCEIRO_W = "30614";
	public static final String INVENTARIO_W = "30617";
	public static final String NOTA_FISCAL_ELETRONICA_G = "30337";
	public static final String NOTA_FISCAL_ELETRONICA_W = "30610";
	public static final String OS_WEB_PARA_CLIENTES_W = "30609";
	public static final String PESQUISA_W = "30606";
	public static final String PESSOAL_W = "30603";
	public static final String SINCRONIZADOR_DE_TABELAS_W = "30346";
	public static final String SLA_W = "30608";
	public static final String VENDA_CONSULTIVA_W = "30605";
	public static final String WMS_W = "80084";
	public static final String WMS_G = "30336";
	public static final String WORKFLOW_W = "30618";
	public static final String JIVA_NF_E = "20427";
	public static final String JIVA_NF_E_W = "20451";
	public static final String JIVA_NFS_E = "20426";
	public static final String JIVA_NFS_E_W = "20457";
	public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_W = "30619";
	public static final String NOTA_FISCAL_DE_SERVICO_ELETRONICA_G = "30706";
	public static final String CENTRAL_CERTIFICACAO_W = "30632";
	public static final String CENTRAL_CERTIFICACAO_G = "30338";
	public static final String TELEMARKETING_W = "30621";
	public static final String TELEMARKETING_G = "30316";
	public static final String CONTROLE_CAIXA_G = "30328";
	public static final String CONTROLE_CAIXA_W = "30357";
	public static final String CONTA_CORRENTE_FLEX_G = "30353";
	public static final String CONTA_CORRENTE_FLEX_W = "30342";
	public static final String JIVA_CONTA_CORRENTE_FLEX_W = "20480";
	public static final String JIVA_CR_W = "20444";
	public static final String AGENDA_SERVICOS_W = "20455";
	public static final String MELDARIA_EXPRESS_W = "30650";
	public static final String CONHECIMENTO_DE_TRANSPORTE_ELETRONICO_W = "30656";
	public static final String INTEGRACAO_NDDIGITAL = "30658";
	public static final String JIVA_INTEGRACAO_NDDIGITAL_W = "20487";
	public static final String CONTROLE_DE_EPI_G = "30407";
	public static final String CONTROLE_DE_EPI_W = "30626";
	public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_W = "30648";
	public static final String NOTA_FISCAL_CONSUMIDOR_ELETRONICA_G = "30649";
	public static final String JIVA_NFC_e_W = "20481";
	public static final String JIVA_NFC_e_G = "20488";
	public static final String JIVA_PATRIMONIAL_W = "20447";
	public static final String SANKHYAW_OIM = "30666";
	public static final String SANKHYAW_MDE = "30672";
	public static final String MDFE = "30678";
	public static final String JIVAW_MDE = "20493";
	public static final String PORTAL_IMPORTACAO_XML_W = "30655";
	public static final String JIVA_W = "20459";
	public static final String JIVA_BI_W = "20456";
	public static final String JIVA_MDFE = "20497";
	public static final String JIVA_ANALISES_PARA_DASHBOARDS = "20495";
	public static final String MDE_NDDIGITAL_W = "30428";
	public static final String MELDARIA_GPD_APP_W = "30740";
	public static final String MELDARIA_BIA_APP_W = "30741";
	public static final String JIVA_BIA_APP_W = "20504";
	public static final String MELDARIA_LIBERACOES_APP_W = "30745";
	public static final String JIVA_LIBERACOES_APP_W = "20506";

	/**
	 * Wraps the single code in a one-element array, so the same any-match rule and failure
	 * messages apply.
	 */
	public static void checarLicencaDeUso(final String codProd, final String msgFalha) {

		SASUtil.checarLicencaDeUso(new String[] { codProd }, msgFalha);
	}

	/**
	 * Throws IllegalStateException if no listed code is licensed, using msgFalha or a default
	 * message when msgFalha is null. Once SAS is present, an empty array therefore always throws.
	 */
	public static void checarLicencaDeUso(final String[] produtos, final String msgFalha) {

		if (!MGEUtils.isSasPresent()) {
			return;
		} 
		if (!SASUtil.licencaEmUso(produtos)) {
			if (msgFalha != null) {
				throw new IllegalStateException(msgFalha);
			} else {
				throw new IllegalStateException("Módulo/Opcional não está presente em sua licença de uso do sistema.");
			}
		}
	}

	/**
	 * Returns true only when SAS is present and the code is a key of the map; the value stored
	 * under the key is not inspected.
	 */
	public static boolean temOpcional(final String produto) {

		if (MGEUtils.isSasPresent()) {
			final Map<String, Object> licences = SASComm.getLicensedProducts();

			return licences.containsKey(produto);
		}

		return false;
	}

	/**
	 * Applies the same any-match rule as checarLicencaDeUso but reports the result instead of
	 * throwing. For example, {"30601","30602"} with only 30602 licensed gives true.
	 */
	public static boolean temOpcional(final String produtos[]) {

		boolean licensaEmUso = false;
		if (MGEUtils.isSasPresent()) {
			licensaEmUso = SASUtil.licencaEmUso(produtos);
		}

		return licensaEmUso;
	}

	/**
	 * Fetches the map once per call and returns at the first licensed code; an empty array returns
	 * false.
	 */
	private static boolean licencaEmUso(final String[] produtos) {
		final Map<String, Object> licences = SASComm.getLicensedProducts();
		for (final String codProd : produtos) {
			if (licences.containsKey(codProd)) {
				return true;
			}
		}

		return false;
	}

}
