/*
 * Collects string constants, each one a dotted identifier. Some values have the form of a package
 * plus a class name, and others are lowercase dotted keys. As interface fields they are implicitly
 * public, static and final. Because they are compile-time constants, their values are copied into
 * the classes that use them, so a changed value takes effect in those classes only after they are
 * recompiled.
 */
package br.com.meldaria.modelcore.util;

/**
 * Each of the 28 values is distinct, so no two constants share a value.
 */
public interface ListenerParameters {
    /**
     * Classes implementing this interface can refer to the constants by simple name; other classes
     * qualify them with ListenerParameters.
     */
    public static final String CENTRAIS = "br.com.meldaria.com.CentralCompraVenda";
    public static final String FINANCEIRO_LISTENER = "br.com.meldaria.fin.FinanceiroListener";
    public static final String ADIANTAMENTO_EMPRESTIMO = "br.com.meldaria.com.AdiantamentoEmprestimo";
    public static final String COMPENSACAO_FINANCEIRA = "br.com.meldaria.fin.CompensacaoFinanceira";
    /**
     * Unlike the class-style values above, this one and most values below end in lowercase
     * segments instead of a class name.
     */
    public static final String AUTORIZADOR_NFE_ASSINCRONO = "br.com.meldaria.mgecom.autorizador.nfe.assincrono";
    public static final String FATURAMENTO_CONTRATOS_SERVICOS = "br.com.meldaria.mgeos.FaturamentoContratosServicos";
    public static final String EDI = "br.com.meldaria.mge.intercambio.eletronico.dados";
    public static final String DATA_FIXAVENCT_TX_ID = "br.com.meldaria.mgefin.fixa.vencimento";
    public static final String NOTA_FATURAMENTO = "br.com.meldaria.mgecom.centralnotas.NotaFaturamento";
    public static final String DANFE_SEGURANCA_CONFIRMANDO = "br.com.meldaria.mgecom.centralnotas.danfe.seguranca.confirmando";
    public static final String ALTERAR_UNIDADE_ALTERNATIVA = "br.com.meldaria.cadastro.produtos.alterar.unidade.padrao";
    public static final String DESFAZ_LOTE_FDIC = "br.com.meldaria.desfaz.lote.fdic";
    public static final String IMPORTACAO_XML_NOTA_COMPRA_LOTE = "br.com.meldaria.mgecom.centralnotas.import.xml.notacompra.lote";
    public static final String DEVOLUCAO_CHEQUE = "br.com.meldaria.mgefin.model.services.devolucao.cheques";
    public static final String RECALCULO_JUROS_MULTA = "br.com.meldaria.mgefin.model.services.recalculo.juros.multa";
    public static final String VALIDAR_CONTROLE_ACESSO_CONFIRMACAO = "br.com.meldaria.mgecom.validar.controle.acesso.confirmacao";
    public static final String JUSTIFICATIVA_CAMPO_PENDENTE = "br.com.meldaria.mgecom.just.item.pendente";
    public static final String IMPRESSAO_BOLETOS = "br.com.meldaria.mgecore.impressao.boletos";
    public static final String IGNORAR_PARAMETRO_ALTERAFIN = "br.com.meldaria.mgecore.ignorar.parametro.alterafin";
    public static final String EXCLUIR_LIB_NEG_ORCAMENTARIAS = "br.com.meldaria.mgefin.excluir.lib.neg.orcamentarias";
    public static final String ROTINA_PRODUCAO = "br.com.meldaria.mgeprod.rotina.producao";
    public static final String BAIXA_DESPESA_COM_CHEQUE = "br.com.meldaria.mgefin.model.services.baixa.despesa.com.cheque";
    public static final String COMPENSACAO_DEVOLUCAO_CREDITO_DEBITO = "br.com.meldaria.compensacao.devolucao.credito.debito";
    public static final String DOCUMENTO_COMPLEMENTAR_FILA_CONFERENCIA = "br.com.meldaria.documento.complementar.fila.conferencia";
    public static final String ARREDONDAMENTO_FINANCEIRO = "br.com.meldaria.mge.arredondamento.financeiro";
    public static final String DELECAO_REINF_PRE_PRODUCAO = "br.com.meldaria.mgeliv.delecao.reinf.pre.producao";
    public static final String DELECAO_NOTA_IMPORTADA_PORTAL_IMPORTACAO_XML = "br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml";
    public static final String GERACAO_LOTE_NFE_ASSINCRONA = "br.com.meldaria.geracao.lote.nfe.assincrona";
}
