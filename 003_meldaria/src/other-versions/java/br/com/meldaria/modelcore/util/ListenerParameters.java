/*
 * Shared string identifiers in dotted-name form, some of them shaped like class names.
 */
package br.com.meldaria.modelcore.util;

/**
 * Interface fields are implicitly public static final, and these are compile-time constants, so
 * code that uses them copies the value in when compiled. After changing a value, recompile its
 * users. Nothing checks the values for uniqueness, so a new constant must not reuse an existing
 * string.
 */
public interface ListenerParameters {
   String CENTRAIS = "br.com.meldaria.com.CentralCompraVenda";
   String FINANCEIRO_LISTENER = "br.com.meldaria.fin.FinanceiroListener";
   String ADIANTAMENTO_EMPRESTIMO = "br.com.meldaria.com.AdiantamentoEmprestimo";
   String COMPENSACAO_FINANCEIRA = "br.com.meldaria.fin.CompensacaoFinanceira";
   String AUTORIZADOR_NFE_ASSINCRONO = "br.com.meldaria.mgecom.autorizador.nfe.assincrono";
   String FATURAMENTO_CONTRATOS_SERVICOS = "br.com.meldaria.mgeos.FaturamentoContratosServicos";
   String EDI = "br.com.meldaria.mge.intercambio.eletronico.dados";
   String DATA_FIXAVENCT_TX_ID = "br.com.meldaria.mgefin.fixa.vencimento";
   String NOTA_FATURAMENTO = "br.com.meldaria.mgecom.centralnotas.NotaFaturamento";
   String DANFE_SEGURANCA_CONFIRMANDO = "br.com.meldaria.mgecom.centralnotas.danfe.seguranca.confirmando";
   String ALTERAR_UNIDADE_ALTERNATIVA = "br.com.meldaria.cadastro.produtos.alterar.unidade.padrao";
   String DESFAZ_LOTE_FDIC = "br.com.meldaria.desfaz.lote.fdic";
   String IMPORTACAO_XML_NOTA_COMPRA_LOTE = "br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote";
   String DEVOLUCAO_CHEQUE = "br.com.meldaria.mgefin.model.services.devolucao.cheques";
   String RECALCULO_JUROS_MULTA = "br.com.meldaria.mgefin.model.services.recalculo.juros.multa";
   String VALIDAR_CONTROLE_ACESSO_CONFIRMACAO = "br.com.meldaria.mgecom.validar.controle.acesso.confirmacao";
   String JUSTIFICATIVA_CAMPO_PENDENTE = "br.com.meldaria.mgecom.just.item.pendente";
   String IMPRESSAO_BOLETOS = "br.com.meldaria.mgecore.impressao.boletos";
   String IGNORAR_PARAMETRO_ALTERAFIN = "br.com.meldaria.mgecore.ignorar.parametro.alterafin";
   String EXCLUIR_LIB_NEG_ORCAMENTARIAS = "br.com.meldaria.mgefin.excluir.lib.neg.orcamentarias";
   String ROTINA_PRODUCAO = "br.com.meldaria.mgeprod.rotina.producao";
   String BAIXA_DESPESA_COM_CHEQUE = "br.com.meldaria.mgefin.model.services.baixa.despesa.com.cheque";
   String COMPENSACAO_DEVOLUCAO_CREDITO_DEBITO = "br.com.meldaria.compensacao.devolucao.credito.debito";
   String DOCUMENTO_COMPLEMENTAR_FILA_CONFERENCIA = "br.com.meldaria.documento.complementar.fila.conferencia";
   String ARREDONDAMENTO_FINANCEIRO = "br.com.meldaria.mge.arredondamento.financeiro";
}
