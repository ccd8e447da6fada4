package br.com.meldaria.modelcore.util;

/**
 * Fields of an interface are implicitly public static final. As compile-time constants their
 * values are inlined into classes that use them, and those classes must be recompiled when a value
 * changes.
 */
public interface ClientEventConstants {

	/**
	 * Value prefixes differ between constants (mgecomercial, mgecom, client.event,
	 * fila.conferencia and others), so no value can be rebuilt from one common prefix plus the
	 * name.
	 */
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

	/**
	 * MGECOM - br.com.meldaria.mgecom.valida.ChaveNFeCompraTerceiros
	 * Evento responsavel por validar a chave da nf-e do fornecedor informada na nf de compra
	 */
	String EXIBE_VALIDACAO_CHAVE_NFE_TERCEIROS = "br.com.meldaria.mgecom.valida.ChaveNFeCompraTerceiros";

	/**
	 * MGECOM - br.com.meldaria.mgecom.parcelas.financeiro
	 * Evento responsavel por perguntar se deseja gerar o financeiro na confirmacao da nota de compra
	 */
	String PARCELAS_FINANCEIRO = "br.com.meldaria.mgecom.parcelas.financeiro";

	/**
	 * MGECOM - br.com.meldaria.mgecom.event.tem.boleto.rapido
	 * Evento responsavel por cancelar boleto rapido na exclusao da nota
	 */
	String CANCELA_BOLETO_RAPIDO = "br.com.meldaria.mgecom.event.tem.boleto.rapido";


	/**
	 * MGECOM - mgecom.central.itens.refresh.todos.itens
	 * Evento responsavel realizar o refresh na grade
	 */
	String GRADE_ITENS_REFRESH_TODOS_ITENS = "mgecom.central.itens.refresh.todos.itens";

	/**
	 * MGE - br.com.meldaria.mge.event.resgatar.cenario
	 * Evento responsavel por solicita a escolha do cenario
	 */
	String RESGATA_CENARIO_PLANEJAMENTO = "br.com.meldaria.mge.event.resgatar.cenario";

	/**
	 * ether.integration - client.event.produtos.escolha.unidade.mov.armazenamento
	 * Evento responsavel por solicita a escolha da unidade de movimentacao do armazenamento
	 */
	String ESCOLHA_UNIDADE_MOVIMENTACAO = "client.event.produtos.escolha.unidade.mov.armazenamento";

	/**
	 * MGECOM - br.com.meldaria.mgecom.busca.identificador.produto
	 * Evento para buscar identificadores do produto
	 */
	String BUSCA_INDENTIFICADOR_PRODUTO = "br.com.meldaria.mgecom.busca.identificador.produto";


	/**
	 * ETHER - client.event.volumes.produto.recontado
	 * Evento para verificar a quantidade de volumes
	 */
	String VOLUMES_PRODUTO_RECONTADO = "client.event.volumes.produto.recontado";


	/**
	 * ETHER - client.event.escolha.empresa.local.destino
	 * Evento para permitir a escolha da empresa no local destino;
	 */
	String ESCOLHA_EMPRESA_LOCAL_DESTINO = "client.event.escolha.empresa.local.destino";

	/**
	 * ETHER - client.event.produtos.excluidos.conferencia
	 * Evento para informar que alguns produtos foram excluidos da conferencia
	 */
	String PRODUTOS_EXCLUIDOS_CONFERENCIA = "client.event.produtos.excluidos.conferencia";

	/**
	 * ETHER - fila.conferencia.client.event.produtos.divergentes
	 * Evento para informar que alguns produtos ficaram com quantidades divergentes do esperado na conferencia
	 */
	String PRODUTOS_DIVERGENTES = "fila.conferencia.client.event.produtos.divergentes";


	/**
	 * MGECOM - br.com.meldaria.mgecom.serie.produto.conferencia
	 * evento para escolher qual o numero de serie do produto no pedido
	 */
	String SERIE_PRODUTO_CONFERENCIA = "br.com.meldaria.mgecom.serie.produto.conferencia";

	/**
	 * MGEFIN - br.com.meldaria.mgefin.alteracao.boleto.agrupado.registrado
	 * Este é um evento para descobrir se realmente o usuário quer alterar ou excluir um boleto que foi registrado,
	 * de forma que uma nota que foi agrupada em um outro boleto registrado não pode alterar nada
	 * ao risco de gerar algum problema bancário
	 */
	String ALTERACAO_BOLETO_AGRUPADO_REGISTRADO = "br.com.meldaria.mgefin.alteracao.boleto.agrupado.registrado";

	String EXCLUSAO_GRADE_PRODUTO = "br.com.meldaria.exclusao.gradeProduto";

	/**
	 * MGECOM - br.com.meldaria.central.alteracao.moeda.cabecalho
	 * Evento para confirmar se o usuario realmente quer alterar a moeda do cabecalho
	 */
	String ALTERACAO_MOEDA_CABECALHO = "br.com.meldaria.central.alteracao.moeda.cabecalho";


	/**
	 * MGECOM - br.com.meldaria.cvr.alterta.prod.semelhante
	 * Evento para verificar se produto possui produto semelhante
	 */
	String ALERTA_PRODUTO_SEMELHANTE_CVR = "br.com.meldaria.cvr.alterta.prod.semelhante";


	/***
	 * MGECOM - br.com.meldaria.mgecom.aliquota.contra.partida
	 * Evento que alerta que não possui aliquotas informada e condifurada em parâmetro
	 */
	String INCLUIR_PIS_COFINS = "br.com.meldaria.mgecom.aliquota.contra.partida";


	/***
	 * MGECOM - br.com.meldaria.contas.verifica.credencias.conta
	 * Evento que alerta para verificar credencial da conta
	 */
	String VERIFICA_CREDENCIAL_CONTA = "br.com.meldaria.contas.verifica.credencias.conta";
	
	
	/***
	 * Controla acesso a Matriz
	 */
	String CONTROLA_ACESSO_MATRIZ = "br.com.meldaria.com.rotinas.analisegiro";
	
	/**
	 * Several values do not repeat their constant's name, such as CONTROLA_ACESSO_MATRIZ and
	 * INCLUIR_PIS_COFINS, so trace an event by its value as well as by its name.
	 */
	String ALERT_MELDARIA_BASE = "br.com.meldaria.alerta.base.meldaria";
	
	
	/**
	 * This value is the leading part of ALERT_MUDANCA_TITULO_BAIXA's value, so a prefix test on it
	 * would also match that event.
	 */
	String ALERT_MUDANCA_TITULO = "br.com.meldaria.financeiro.alert.mudanca.titulo";
	
	String ALERT_MUDANCA_TITULO_BAIXA = "br.com.meldaria.financeiro.alert.mudanca.titulo.baixa";
	
	/**
	 * Controle de alteracao do pedido PVM (Pedido Venda +)
	 */
	String ALTERA_PEDIDO_VM_ITEM_SEM_LIMITE = "br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.item.sem.limite";
	
	String ALTERA_PEDIDO_VM_SEM_LIMITE = "br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.sem.limite";
		
	String ALTERA_PEDIDO_VM_ITEM = "br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais.item";
	
	/**
	 * This value is the leading part of the other three ALTERA_PEDIDO_VM values.
	 * ALTERA_PEDIDO_VM_ITEM's value is also the leading part of
	 * ALTERA_PEDIDO_VM_ITEM_SEM_LIMITE's, so only an exact comparison tells them apart.
	 */
	String ALTERA_PEDIDO_VM = "br.com.meldaria.modelcore.comercial.centrais.alteracao.pedido.venda.mais";
}
