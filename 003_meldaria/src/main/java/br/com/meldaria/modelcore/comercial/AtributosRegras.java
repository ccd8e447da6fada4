/*
 * Collects string keys for named attributes, grouped by the area prefix in each value, such as
 * CabecalhoNota, ItemNota or Financeiro. All values are distinct, so no key collides with another,
 * and new keys must keep it that way. Interface fields are implicitly public static final
 * compile-time constants. Their values are therefore inlined into the code that uses them, and a
 * change only takes effect once that code is recompiled.
 */
package br.com.meldaria.modelcore.comercial;

/**
 * Atributos para regras de pré-inserção
 */
public interface AtributosRegras {
	public static final String CONFIRMANDO = "CabecalhoNota.confirmando.nota";
	public static final String CONFIRMACAO_CONFERENCIA_ENTRADA_WMS = "CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms";
	public static final String NOTA_COMPLEMENTO = "CabecalhoNota.nota.complemento";
	
	public static final String CODIGO_PRODUTO_PAI_MP = "ItemNota.codigo.produto.pai.mp";
	public static final String CAB_VO_ANTERIOR_CONFIRMACAO = "CabecalhoNota.confirmacao.vo.ant";
	
	/**
	 * Unlike most keys here, this one and CONFIRMACAO_DIRETA_NOTA below carry no area prefix of
	 * the CabecalhoNota or ItemNota kind.
	 */
	public static final String CENTRAL_FINANCEIRO = "objeto.CentralFinanceiro";
	
	public static final String CONFIRMACAO_MELDARIA = "CabecalhoNota.confirmacao.Meldaria";
	public static final String PROIBIR_CALCULO_IMPOSTOS_MENSAIS_CONFIRMACAO = "CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais"; 
	public static final String CHECAR_TOTAL_FINANCEIRO_CONFIRMACAO = "Financeiro.confirmacao.checar.total.financeiro";
	public static final String TAXA_JURO_VARIOS_TIPOS_NEGOCIACAO = "Taxa.juro.varios.tipos.negociacao";
	public static final String APROVANDO = "CabecalhoNota.aprovando.nota"; 
	public static final String SEQPRODPAI = "ItemNota.sequencia.produto.pai.mp";
	public static final String FORCAR_INSERCAO_MP = "ItemNota.forcar.insercao.mp";
	public static final String INSERIR_PROD_MPS = "ItemNota.inserir.mps";
	public static final String NUNOTA_SENDO_DUPLICADA = "Cabecalho.nunota.duplicando";
	public static final String SELECIONANDO_SIMULACAO_FORMA_PGTO = "Cabecalho.selecionando.simulacao.forma.pgto";
	public static final String INC_UPD_ITEM_CENTRAL = "ItemNota.incluindo.alterando.pela.central";
	public static final String AJUSTE_ESTOQUE_POR_SERIE = "Inventario.inserindo.nota.ajuste.estoque.por.serie";
	public static final String EH_PEDIDO_WEB = "CabecalhoNota.confirmacao.ehPedido.Web";
	public static final String IGNORAR_ATUALIZACAO_CODUSU_DHALTER_CAB_NOTA = "CabecalhoNota.ignorar.atualizacao.codusu.dhalter";

	/**
	 * This is the only key under the Wms prefix. The WMS entry-conference key above uses the
	 * CabecalhoNota prefix instead.
	 */
	public static final String SIMULA_CONFIRMACAO_ENVIO_REC_WMS = "Wms.simula.confirmacao.nota";

	public static final String LIST_PROD_MODIFICADOS = "ItemNota.lista.itens.modificados";
	public static final String SEQUENCIA_PROD_SUBSTITUIDO = "ItemNota.sequencia.produto.substituido";

	/**
	 * These three keys use a package-style prefix rather than an area prefix, so a search by area
	 * prefix will not find them.
	 */
	public static final String COMPONENTES_ALTERNATIVOS_ESCOLHIDOS = "br.com.meldaria.com.kit.componentes.alternativos.escolhidos";
	public static final String USA_COMPONENTES_ALTERNATIVOS = "br.com.meldaria.com.kit.usa.componentes.alternativos";
	public static final String USOPROD_COMP_SUBSTITUICAO_KIT = "br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao";
	
	public static final String EH_NOTA_AJUSTE_OCORRENCIA = "CabecalhoNota.nota.ajuste.ocorrencia";
	
	public static final String CONFIRMACAO_DIRETA_NOTA = "confirmacao.direta.nota";
}
