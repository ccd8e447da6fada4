/*
 * Collects fixed string identifiers for client events and requests, such as insufficient stock,
 * alternative or substitute product swaps, billing confirmation and manager authentication. Each
 * value is a dotted name under a package-like namespace. As interface fields they are implicitly
 * public static final, so other classes can reference them directly.
 */
package br.com.meldaria.modelcore.util;

public interface ClientEventConstants {
	String ESTOQUE_INSUFICIENTE = "br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto";
	String PRODUTO_ALTERNATIVO = "br.com.meldaria.mgecom.event.troca.item.por.produto.alternativo";
	String PRODUTO_SUBSTITUTO = "br.com.meldaria.mgecom.event.troca.item.por.produto.substituto";
	String SOLICITACAO_COMPRA = "br.com.meldaria.mgecom.compra.SolicitacaoComprador";
	String EXIBE_VARIACAO_PRECO = "br.com.meldaria.exibe.msg.variacao.preco";
	String FATURAMENTO_CONFIRMACAO = "br.com.meldaria.mgecomercial.event.faturamento.confirmacao";
	String EXIBE_VARIACAO_VALOR_ITEM = "br.com.meldaria.exibir.variacao.valor.item";
	String LIBERACAO_ORCAMENTO = "br.com.meldaria.mgefin.solicitacao.liberacao.orcamento";
	String BAIXA_PELO_PORTAL = "br.com.meldaria.mgecomercial.event.baixaPortal";
	String COMPENSACAO_CREDITO_DEBITO = "br.com.meldaria.mgecomercial.event.compensacao.credito.debito";
	String AUTENTICACAO_GERENTE_PORTAIS = "br.com.meldaria.mgecom.nota.adicional.SolicitarUsuarioGerente";
	String EXIBE_VALIDACAO_CHAVE_NFE_TERCEIROS = "br.com.meldaria.mgecom.valida.ChaveNFeCompraTerceiros";
	String PARCELAS_FINANCEIRO = "br.com.meldaria.mgecom.parcelas.financeiro";
	String CANCELA_BOLETO_RAPIDO = "br.com.meldaria.mgecom.event.tem.boleto.rapido";
}
