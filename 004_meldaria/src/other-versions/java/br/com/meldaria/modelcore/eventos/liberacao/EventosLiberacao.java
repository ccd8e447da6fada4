/*
 * Maps numeric release-event codes to readable Portuguese descriptions, either from a fixed
 * in-memory table or from the VGFLIBEVE database table. The int constants are the codes callers
 * pass around; a static initializer fills a shared map with a text for most of them when the class
 * is first loaded. The one-argument getDescricao only reads that map. The two-argument overload
 * queries the database first and falls back to the map when no row exists, so the database text
 * wins whenever both are present.
 */
package br.com.meldaria.modelcore.eventos.liberacao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members: the event-code constants, the description map and the two lookups.
 * Instances carry no state.
 */
public class EventosLiberacao {
	 
	/**
	 * Each constant is the integer bound to the EVENTO column in the query of the JDBC lookup, so
	 * a value here must equal the code stored in VGFLIBEVE for the same event; for example PRAZO
	 * is 4 and reads back as "Prazo" from the map.
	 */
	public static final int DESCONTO_TIPO_NEGOCIACAO = 1; 
	public static final int DESCONTO_PRODUTO = 2; 
	public static final int LIMITE_DE_CREDITO = 3;
	public static final int PRAZO = 4; 
	public static final int PRAZO_MEDIO_MAXIMO = 5; 
	public static final int PRAZO_MAXIMO = 6; 
	public static final int PRAZO_CAD_PARCEIRO = 7; 
	public static final int ATRASO = 8; 
	public static final int TEMPO_INATICO = 9;
	public static final int ESTOQUE = 10; 
	public static final int DATA_TABELA_DE_PRECO = 11;
	public static final int FRETE_CIF = 12;
	public static final int VALOR_MINIMO_TIPO_NEGOC = 13;
	public static final int VALOR_MAXIMO_TIPO_NEGOC = 14;
	public static final int LIMITE_CRED_MENSAL = 15;
	public static final int METAS_DE_DESPESA = 16;
	public static final int PROCEDURE_DE_VALIDACAO_DE_DESCONTO = 17;
	public static final int CONFIRMACAO_DE_NOTA = 18;
	public static final int LUCRO_MINIMO = 19;
	public static final int LANCAMENTO_DE_COMPRAS_P_CONTRATO = 20;
	public static final int FORMULA_DESC_MAX_TIPO_NEGOCIACAO = 21;
	public static final int QUANTIDADE_MAX_TITULOS_VENCIDOS = 22;
	public static final int BONIFICACAO = 23;
	public static final int AUTORIZACAO_DE_PAGAMENTO = 24;
	public static final int DESCONTO_POR_ITEM_DA_NOTA = 25;
	public static final int LIMITE_DE_CREDITO_P_MEDIA_NEGOCIACOES = 26;
	public static final int FORMULA_DESC_MAX_TIPO_NEGOC_POR_ITEM = 27;	
	public static final int LIMITE_DE_BONIFICACAO_POR_PROJETO = 28;
	public static final int DESCONTO_NO_FINANCEIRO = 29;
	public static final int PERDAO_DE_MULTA_NO_FINANCEIRO = 30;
	public static final int PERDAO_DE_JUROS_NO_FINANCEIRO = 31;
	public static final int DESCONTOS_FINANCEIROS_POR_PARCEIRO = 32;
	public static final int ANTECIPACAO_DE_ORCAMENTO = 33;
	public static final int SUPLEMENTACAO_DE_ORCAMENTO = 34;
	public static final int TRANSFERENCIA_DE_ORCAMENTO = 35;
	public static final int EPI_ANTES_DO_VENCIMENTO = 36;
	public static final int EPI_SEM_DEVOLUCAO = 37;
	public static final int CARACTERISTICAS_DE_ANALISES_DE_LAUDO = 38;
	public static final int QUANTIDADE_DE_PARCELAS_NA_RENEGOCIACAO = 39;
	public static final int SOLICITACAO_DE_COMPRA_P_PRODUTO_EM_ESTOQUE = 40;
	public static final int CONFIRMACAO_DE_NOTA_COM_ANALISE_DOS_ITENS = 41;
	public static final int LIMITE_DE_CREDITO_POR_GRUPO_DE_TIP_TITULO = 42;
	public static final int DESCONTO_EM_MEDICAO_DE_CONTRATO = 43;
	public static final int LIBERACAO_EXIGIDA_PELA_TOP = 44;
	public static final int LAUDO_MATERIA_PRIMA = 45;
	public static final int CONFERENCIA_IMPOSTOS = 46;
	public static final int DESVIOS_PESAGENS = 47;
	public static final int MARGEM_CONTRIBUICAO_MINIMA = 48;
	public static final int DESCONTO_FRETE = 49;
	public static final int DESCONTO_GRANDE_CARGA = 50;
	public static final int DESCONTO_PROGRESSIVO_EXTRA = 51;
	public static final int DESPESAS_CPR = 52;	
	public static final int CAPACIDADE_PRODUCAO_DIARIA_M3 = 53;
	public static final int ORCAMENTO_INTERVALO_UNICO = 54;
	public static final int LIBERACAO_GRUPO_AUTORIZACAO = 55;	
	public static final int VARIACAO_PERCENTUAL_CUSTO_PEDIDO_NOTA = 56;
	public static final int VARIACAO_PRAZO_MEDIO_COMPRA = 57;
	public static final int VARIACAO_QUANTIDADE_PEDIDO_NOTA = 58;	
	public static final int VARIACAO_PRAZO_PEDIDO_NOTA = 59;
	public static final int VARIACAO_QUANTIDADE_PEDIDOS_PENDENTES = 60;	
	public static final int DATA_VALIDADE_MENOR = 61;
	public static final int LIBERACAO_COMERCIAL = 62;
	public static final int LIBERACAO_FINANCEIRA = 63;
	/**
	 * Numbering skips 65 here; no constant has that value, so getDescricao(65) returns null unless
	 * the JDBC overload finds a row for it.
	 */
	public static final int CORTE_EM_CONFERENCIA = 64;
	public static final int DESCONTO_ITEM_PROMOCIONAL = 66;
	/**
	 * Codes 68, 71, 72, 74, 75, 76 and 84 have no entry in descricaoEvento, so getDescricao(int)
	 * returns null for them. The JDBC overload returns a text for them only when VGFLIBEVE has a
	 * matching row.
	 */
	public static final int VARIACAO_VALOR_UNITARIO_ORIGEM_DESTINO = 68;
	public static final int LIBERACAO_LIMITE_VENDA_PARCEIRO = 71;
	public static final int TOLERANCIA_VARIACAO_PESO_PEDIDO_EXCEDIDA_WMS = 72;
	public static final int VENDA_MINIMA_PARCEIRO_REGIAO_CIDADE= 74;
	public static final int DIFERENCA_NCM_CEST_ORGIEM= 75;
	public static final int DIFERENCA_IMPOSTOS= 76;
	public static final int ANALISE_CREDITO_VENCIDA = 77;	
	public static final int LIBERACAO_AGRUPAMENTO_MINIMO = 78;
	public static final int LIBERACAO_FECHAMENTO_CONTABIL = 79;
	public static final int LIBERACAO_DESVIO_MP = 80;
	public static final int LIBERACAO_DESVIO_PA = 81;
	public static final int LIBERACAO_FAT_ARMAZEM = 82;
	public static final int LIBERACAO_CARAC_PADROES = 83;
	
	/**
	 * Declared after 83 but valued 67, between DESCONTO_ITEM_PROMOCIONAL (66) and 68; the map is
	 * keyed by the value, so where it is declared does not affect lookups.
	 */
	public static final int VALIDACAO_ESTOQUE_MAXIMO = 67; 
	
	/**
	 * 84 has no map entry (see above); 85 to 88 do, from the last puts in the static block.
	 */
	public static final int LIBERACAO_VLR_LIMITE_DESTINACAO_VERBA = 84;
	public static final int DIFERENCA_NCM = 85;
	public static final int DIFERENCA_CEST = 86;
	public static final int DIFERENCA_ORIGEM = 87;
	public static final int DIFERENCA_FCI = 88;
	
	
	/**
	 * Keyed by the autoboxed int code. Every constant value above is distinct, so no put in the
	 * static block replaces another one's text.
	 */
	private static Map<Integer, String> descricaoEvento = new HashMap<>();;
	static {
		descricaoEvento.put(DESCONTO_TIPO_NEGOCIACAO,"Desconto Tipo Negociação");
		descricaoEvento.put(DESCONTO_PRODUTO,"Desconto Produto");
		descricaoEvento.put(LIMITE_DE_CREDITO,"Limite de Crédito");
		descricaoEvento.put(PRAZO,"Prazo");
		descricaoEvento.put(PRAZO_MEDIO_MAXIMO,"Prazo Médio Máximo");
		descricaoEvento.put(PRAZO_MAXIMO,"Prazo Máximo");
		descricaoEvento.put(PRAZO_CAD_PARCEIRO,"Prazo Cad. Parceiro");
		descricaoEvento.put(ATRASO,"Atraso");
		// The constant TEMPO_INATICO is keyed here to the text "Tempo Inativo"; the lookup goes by
		// the numeric value 9, not by the constant's name.
		descricaoEvento.put(TEMPO_INATICO,"Tempo Inativo");
		descricaoEvento.put(ESTOQUE,"Estoque");
		descricaoEvento.put(DATA_TABELA_DE_PRECO,"Data Tabela de Preço");
		descricaoEvento.put(FRETE_CIF,"Frete CIF");
		descricaoEvento.put(VALOR_MINIMO_TIPO_NEGOC,"Valor Mínimo Tipo Negoc.");
		descricaoEvento.put( VALOR_MAXIMO_TIPO_NEGOC,"Valor Máximo Tipo Negoc.");
		descricaoEvento.put(LIMITE_CRED_MENSAL,"Limite Créd. Mensal");
		descricaoEvento.put( METAS_DE_DESPESA,"Metas de Despesa");
		descricaoEvento.put( PROCEDURE_DE_VALIDACAO_DE_DESCONTO,"Procedure de Validação de Desconto");
		descricaoEvento.put( CONFIRMACAO_DE_NOTA,"Confirmação de Nota");
		descricaoEvento.put(LUCRO_MINIMO,"Lucro Mínimo");
		descricaoEvento.put(LANCAMENTO_DE_COMPRAS_P_CONTRATO,"Lançamento de Compras p/Contrato");
		descricaoEvento.put(FORMULA_DESC_MAX_TIPO_NEGOCIACAO,"Fórmula Desc.Máx.Tipo Negociação");
		descricaoEvento.put(QUANTIDADE_MAX_TITULOS_VENCIDOS,"Quantidade máxima de títulos vencidos");
		descricaoEvento.put(BONIFICACAO,"Bonificação");
		descricaoEvento.put(AUTORIZACAO_DE_PAGAMENTO,"Autorização de Pagamento");
		descricaoEvento.put(DESCONTO_POR_ITEM_DA_NOTA,"Desconto por Item da Nota");
		// Placed out of numeric order; the text for code 66 reads "Desconto do Item abaixo do
		// calculado", which differs in wording from the constant's name.
		descricaoEvento.put(DESCONTO_ITEM_PROMOCIONAL,"Desconto do Item abaixo do calculado");
		descricaoEvento.put(LIMITE_DE_CREDITO_P_MEDIA_NEGOCIACOES,"Limite de Crédito p/ Média Negociações");
		descricaoEvento.put( FORMULA_DESC_MAX_TIPO_NEGOC_POR_ITEM,"Fórmula Desc.Máx.Tipo Negoc. por Item");
		descricaoEvento.put(LIMITE_DE_BONIFICACAO_POR_PROJETO,"Limite de Bonificação por Projeto");
		descricaoEvento.put( DESCONTO_NO_FINANCEIRO,"Desconto no Financeiro");
		descricaoEvento.put( PERDAO_DE_MULTA_NO_FINANCEIRO,"Perdão de Multa no Financeiro");
		descricaoEvento.put( PERDAO_DE_JUROS_NO_FINANCEIRO,"Perdão de Juros no Financeiro");
		descricaoEvento.put( DESCONTOS_FINANCEIROS_POR_PARCEIRO,"Descontos Financeiros por Parceiro");
		descricaoEvento.put( ANTECIPACAO_DE_ORCAMENTO,"Antecipação de Orçamento");
		descricaoEvento.put( SUPLEMENTACAO_DE_ORCAMENTO,"Suplementação de Orçamento");
		descricaoEvento.put( TRANSFERENCIA_DE_ORCAMENTO,"Transferência de Orçamento");
		descricaoEvento.put( EPI_ANTES_DO_VENCIMENTO,"EPI Antes do Vencimento");
		descricaoEvento.put( EPI_SEM_DEVOLUCAO,"EPI Sem Devolução");
		descricaoEvento.put( CARACTERISTICAS_DE_ANALISES_DE_LAUDO,"Características de Análises de Laudo");
		descricaoEvento.put( QUANTIDADE_DE_PARCELAS_NA_RENEGOCIACAO,"Quantidade de Parcelas na Renegociação");
		descricaoEvento.put( SOLICITACAO_DE_COMPRA_P_PRODUTO_EM_ESTOQUE,"Solicitação de Compra p/produto em Estoque");
		descricaoEvento.put( CONFIRMACAO_DE_NOTA_COM_ANALISE_DOS_ITENS,"Confirmação de Nota com análise dos itens");
		descricaoEvento.put( LIMITE_DE_CREDITO_POR_GRUPO_DE_TIP_TITULO,"Limite de Crédito por Grupo de Tip.Título");
		descricaoEvento.put( DESCONTO_EM_MEDICAO_DE_CONTRATO,"Desconto em Medição de Contrato");
		descricaoEvento.put( LIBERACAO_EXIGIDA_PELA_TOP,"Liberação exigida pela TOP");
		descricaoEvento.put( LAUDO_MATERIA_PRIMA,"Liberação para Laudo de matéria prima");
		descricaoEvento.put( CONFERENCIA_IMPOSTOS,"Liberação de conferência de impostos");
		descricaoEvento.put( DESVIOS_PESAGENS,"Liberação de desvios em pesagens");
		descricaoEvento.put( MARGEM_CONTRIBUICAO_MINIMA,"Margem de Contribuição Mínima");
		descricaoEvento.put( DESCONTO_FRETE,"Desconto de Frete");
		descricaoEvento.put( DESCONTO_GRANDE_CARGA,"Desconto de Grande Carga");
		descricaoEvento.put( DESCONTO_PROGRESSIVO_EXTRA,"Desconto Progressivo Extra");
		descricaoEvento.put( DESPESAS_CPR,"Despesas de CPR");
		descricaoEvento.put( CAPACIDADE_PRODUCAO_DIARIA_M3,"Capacidade Produção Diária em M3");
		descricaoEvento.put(ORCAMENTO_INTERVALO_UNICO,"Orçamento por Intervalo único");
		descricaoEvento.put(LIBERACAO_GRUPO_AUTORIZACAO,"Liberação de grupo de autorização");
		descricaoEvento.put(VARIACAO_PERCENTUAL_CUSTO_PEDIDO_NOTA,"Variação percentual no custo pedido/nota");
		descricaoEvento.put(VARIACAO_PRAZO_MEDIO_COMPRA,"Variação no prazo médio de compra");
		descricaoEvento.put(VARIACAO_QUANTIDADE_PEDIDO_NOTA,"Variação na quantidade Pedido/Nota");
		descricaoEvento.put(VARIACAO_PRAZO_PEDIDO_NOTA,"Validação de prazo Pedido/Nota");
		descricaoEvento.put(VARIACAO_QUANTIDADE_PEDIDOS_PENDENTES,"Validação da quantidade de pedidos pendentes no estoque");
		descricaoEvento.put(DATA_VALIDADE_MENOR,"Liberação de data de validade menor que o previsto.");
		descricaoEvento.put(LIBERACAO_COMERCIAL,"Liberação Comercial");
		descricaoEvento.put(LIBERACAO_FINANCEIRA,"Liberação Financeira");
		descricaoEvento.put(CORTE_EM_CONFERENCIA,"Corte/divergência de pedido (Conferência)");
		descricaoEvento.put(ANALISE_CREDITO_VENCIDA,"Análise de crédito vencida");
		descricaoEvento.put(LIBERACAO_AGRUPAMENTO_MINIMO,"Liberação de agrupamento mínimo");
		descricaoEvento.put(LIBERACAO_FECHAMENTO_CONTABIL,"Liberação de fechamento contábil");
		descricaoEvento.put(LIBERACAO_DESVIO_MP,"Desvio no consumo de material");
		descricaoEvento.put(LIBERACAO_DESVIO_PA,"Desvio na quantidade apontada de PA");
		descricaoEvento.put(LIBERACAO_FAT_ARMAZEM, "Pendências Financeiras maiores que o Estoque Disponivel");
		descricaoEvento.put(LIBERACAO_CARAC_PADROES, "Liberação de Laudo de Classificação p/ Armazenagem");
		
		// Entry for code 67, added after the block for 77 to 83.
		descricaoEvento.put( VALIDACAO_ESTOQUE_MAXIMO,"Validação de estoque máximo");
		
		
		
		descricaoEvento.put( DIFERENCA_NCM ,"Diferença entre NCM");
		descricaoEvento.put( DIFERENCA_CEST,"Diferença entre CEST");
		descricaoEvento.put( DIFERENCA_ORIGEM,"Diferença entre Origem");
		descricaoEvento.put( DIFERENCA_FCI,"Diferença entre FCI");
		
	}
	
	/**
	 * Plain map lookup with no database access. A code without an entry, or one outside all the
	 * constants (e.g. 0 or 65), yields null rather than an exception.
	 */
	public static String getDescricao(int evento) {
		return descricaoEvento.get(evento);
	}
	/**
	 * Reads the description from VGFLIBEVE through the caller's JdbcWrapper. Any SQL failure
	 * propagates as the declared Exception. When no row exists for the code, it returns the
	 * static-map text instead. For example, code 4 with no row gives "Prazo", and code 68 with no
	 * row gives null.
	 */
	public static String getDescricao(int evento,JdbcWrapper jdbc) throws Exception{
		NativeSql queDescricao = new NativeSql(jdbc);
		// The code is passed as the named parameter EVENTO rather than concatenated into the SQL
		// text.
		queDescricao.appendSql("SELECT VGF.DESCRICAO FROM VGFLIBEVE VGF WHERE VGF.EVENTO = :EVENTO");
		queDescricao.setNamedParameter("EVENTO",evento);
		ResultSet rs = queDescricao.executeQuery();
		// Only the first row is read, so if several rows share the same EVENTO, the rest are
		// ignored. The fallback applies only when there is no row at all. A row whose DESCRICAO is
		// SQL NULL makes getString return null, and the map is not consulted.
		String descricao = (rs.next())?rs.getString("DESCRICAO"):getDescricao(evento);
		// The result set is closed before returning; the description string already read stays
		// valid after the close.
		rs.close();
		
		return descricao;
	}
}
