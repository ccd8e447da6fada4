/*
 * Declares string key constants, grouped under a comment naming the commercial module; as
 * interface fields they are implicitly public, static and final, and nothing else is declared.
 */
package br.com.meldaria.modelcore.comercial;

public interface AtributosRegras {

	// Originados do Modulo Comercial
	public static final String CONFIRMANDO = "CabecalhoNota.confirmando.nota";
	/**
	 * This value begins with the full CONFIRMANDO value, so any match by prefix on that key would
	 * also match this one.
	 */
	public static final String CONFIRMACAO_CONFERENCIA_ENTRADA_WMS = "CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms";
	public static final String NOTA_COMPLEMENTO = "CabecalhoNota.nota.complemento";
	public static final String CODIGO_PRODUTO_PAI_MP = "ItemNota.codigo.produto.pai.mp";
	public static final String CAB_VO_ANTERIOR_CONFIRMACAO = "CabecalhoNota.confirmacao.vo.ant";
	public static final String CENTRAL_FINANCEIRO = "objeto.CentralFinanceiro";
	public static final String CONFIRMACAO_MELDARIA = "CabecalhoNota.confirmacao.Meldaria";
	public static final String PROIBIR_CALCULO_IMPOSTOS_CONFIRMACAO = "CabecalhoNota.confirmacao.proibir.calculo.impostos";
	public static final String CHECAR_TOTAL_FINANCEIRO_CONFIRMACAO = "Financeiro.confirmacao.checar.total.financeiro";
	public static final String TAXA_JURO_VARIOS_TIPOS_NEGOCIACAO = "Taxa.juro.varios.tipos.negociacao";
	public static final String APROVANDO = "CabecalhoNota.aprovando.nota";
	/**
	 * Names don't always mirror values: SEQPRODPAI holds an ItemNota key ending in pai.mp.
	 */
	public static final String SEQPRODPAI = "ItemNota.sequencia.produto.pai.mp";
	public static final String FORCAR_INSERCAO_MP = "ItemNota.forcar.insercao.mp";
	public static final String INSERIR_PROD_MPS = "ItemNota.inserir.mps";
	/**
	 * Uses the prefix Cabecalho, not CabecalhoNota as the other header keys do.
	 */
	public static final String NUNOTA_SENDO_DUPLICADA = "Cabecalho.nunota.duplicando";
	public static final String SELECIONANDO_SIMULACAO_FORMA_PGTO = "Cabecalho.selecionando.simulacao.forma.pgto";
	public static final String INC_UPD_ITEM_CENTRAL = "ItemNota.incluindo.alterando.pela.central";
	public static final String AJUSTE_ESTOQUE_POR_SERIE = "Inventario.inserindo.nota.ajuste.estoque.por.serie";
	/**
	 * Despite its name, this key sits under the CabecalhoNota.confirmacao prefix.
	 */
	public static final String EH_PEDIDO_WEB = "CabecalhoNota.confirmacao.ehPedido.Web";
	public static final String IGNORAR_ATUALIZACAO_CODUSU_DHALTER_CAB_NOTA = "CabecalhoNota.ignorar.atualizacao.codusu.dhalter";
	public static final String SIMULA_CONFIRMACAO_ENVIO_REC_WMS = "Wms.simula.confirmacao.nota";
	public static final String LIST_PROD_MODIFICADOS = "ItemNota.lista.itens.modificados";
	public static final String SEQUENCIA_PROD_SUBSTITUIDO = "ItemNota.sequencia.produto.substituido";
	/**
	 * These three keys share the br.com.meldaria.com.kit prefix instead of an entity name.
	 */
	public static final String COMPONENTES_ALTERNATIVOS_ESCOLHIDOS = "br.com.meldaria.com.kit.componentes.alternativos.escolhidos";
	public static final String USA_COMPONENTES_ALTERNATIVOS = "br.com.meldaria.com.kit.usa.componentes.alternativos";
	public static final String USOPROD_COMP_SUBSTITUICAO_KIT = "br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao";
	public static final String EH_NOTA_AJUSTE_OCORRENCIA = "CabecalhoNota.nota.ajuste.ocorrencia";
	/**
	 * These three keys carry no prefix at all.
	 */
	public static final String CONFIRMACAO_DIRETA_NOTA = "confirmacao.direta.nota";
	public static final String EVITA_CONFIRMACAO = "evita.confirmacao";
	public static final String IGNORAR_VALIDACAO_LOCAL_FATURAMENTO_CONTRATOS = "ignorar.validacao.local.faturamento.contratos";
	/**
	 * These two keys use the br.com.meldaria prefix.
	 */
	public static final String VALIDAR_NUMERACAO_AUTOMATICA = "br.com.meldaria.regras.validar.numeracao.automatica.top";
	public static final String PERMITE_CRIAR_TOP_DATA_ESPECIFICA = "br.com.meldaria.permite.criar.top.dt.especifica";
	//Fim Modulo Comercial

}
