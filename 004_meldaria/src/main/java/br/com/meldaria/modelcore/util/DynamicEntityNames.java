/*
 * Gathers fixed string values as constants of one interface, so that code can refer to each by a
 * symbol such as DynamicEntityNames.PRODUTO instead of retyping the literal. Nothing here runs:
 * the interface declares no methods. Code reads a value either qualified by the interface name or
 * unqualified from inside a class that implements the interface. A constant's value is its own
 * literal and often is not its name turned into camel case, so the literal, not the identifier, is
 * what any comparison sees. Constants may be added at any point in the list, since their position
 * carries no meaning.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

/**
 * <p>Constantes com os nomes das entidades dinâmicas padrão.</p>
 */
public interface DynamicEntityNames extends Serializable {

	/**
	 * Because the interface extends Serializable, a class that implements it just to use these
	 * constants unqualified also becomes Serializable. Serializing such an object then requires
	 * its non-transient fields to be serializable as well. Reading a constant qualified, as
	 * DynamicEntityNames.BOTAO_ACAO, yields the same value and has no such effect on the class
	 * that reads it.
	 */
	final static String BOTAO_ACAO  =  "BotaoAcao";
	/**
	 * Every field declared in an interface is implicitly public, static and final, so the words
	 * final static written here change nothing, and a constant added without them behaves the same
	 * way. None of these fields can be reassigned, and a field declared here without an
	 * initializer would not compile.
	 */
	final static String EVENTO_PROGRAMAVEL  = "EventoProgramavel";
	/**
	 * Because each initializer is a string literal, these fields are constant variables: the
	 * compiler copies the value into every class that uses the constant, instead of reading this
	 * interface at run time. A changed value therefore reaches only classes compiled afterwards; a
	 * class built against the old text keeps the old string until it too is recompiled.
	 */
	final static String ACERTO_FRETE = "AcertoFrete";
	/**
	 * Matching one of these values against text uses String.equals, which is case-sensitive, so
	 * AcompanhamentoNota and acompanhamentoNota do not match. Two references to the same constant
	 * share one interned String and are even == to each other. Text read from input or built at
	 * run time is a separate object, however, so == against it can be false when the characters
	 * agree.
	 */
	final static String ACOMPANHAMENTO_NOTA = "AcompanhamentoNota";
	final static String ADIANTAMENTO_BAIXA_FINANCEIRO = "AdiantamentoBaixaFinanceiro";
	final static String AGENDAMENTO_RELATORIO_FORMATADO = "AgendamentoRelatorioFormatado";
    final static String AGENDA_WMS = "AgendaWMS";
	/**
	 * A prefix test with startsWith("Anexo") matches this value and those of ANEXO_PERGUNTA,
	 * ANEXO_MENSAGEM and ANEXO_POR_MENSAGEM, and also ANEXO_SISTEMA further down. Code that needs
	 * exactly this entity must therefore compare the whole string.
	 */
	final static String ANEXO = "Anexo";
    final static String ANEXO_PERGUNTA = "AnexoPergunta";
	final static String ANEXO_MENSAGEM = "AnexoMensagem";
	/**
	 * This value keeps the word Por from the constant's name, giving AnexoPorMensagem, while
	 * ESTOQUE_POR_ENDERECO further down drops it. The two neighbouring values differ only by those
	 * three letters, so AnexoMensagem and AnexoPorMensagem are separate strings.
	 */
	final static String ANEXO_POR_MENSAGEM = "AnexoPorMensagem";
	final static String ARQUIVO_RELATORIO = "ArquivoRelatorio";
	final static String BAIRRO = "Bairro";
	final static String BANCO = "Banco";
	final static String CABECALHO_LAUDO = "CabecalhoLaudo";
	final static String CABECALHO_NOTA = "CabecalhoNota";
	final static String CABECALHO_SLA = "CabecalhoSLA";
	final static String CAMPO = "Campo";
	/**
	 * CampoI18n is CAMPO's value with I18n appended: "Campo" + "I18n" gives exactly this string.
	 * INSTANCIA_I18N, OPCAO_CAMPO_I18N and TABELA_I18N relate to INSTANCIA, OPCAO_CAMPO and TABELA
	 * in the same way, while CONTROLE_TELA_I18N has no base constant in this interface.
	 */
	final static String CAMPO_I18N = "CampoI18n";
	final static String CAMPO_LIGACAO = "CampoLigacao";
	final static String CARACTERISTICA_CLASSIFICACAO = "CaracteristicaClassificacao";
	final static String CARGO = "Cargo";
	final static String CENTRO_RESULTADO = "CentroResultado"; // Centro de Resultado / Centro de Custo
	final static String CEP = "CEP";
	final static String CIDADE = "Cidade";
	final static String CLASSIFICACAO_PRODUTO = "ClassificacaoProduto";
	final static String COMISSAO_VENDEDOR_GRUPO = "ComissaoVendedorGrupo";
	final static String COMISSAO_MULTIPLA = "ComissaoMultipla";
    final static String COLETA_ENTREGA_POR_NOTA = "ColetaEntregaPorNota";
	/**
	 * The value ComplementoParc is not the constant's name in camel case, which would read
	 * ComplementoParceiro. A string built from the identifier instead of read from the constant
	 * would not equal this value.
	 */
	final static String COMPLEMENTO_PARCEIRO = "ComplementoParc";
	final static String CONFERENCIA_CEGA = "ConferenciaCega";
	final static String CONFIGURACAO_EMPRESA = "ConfiguracaoEmpresa";
	final static String CONFIGURACAO_RECURSO = "ConfiguracaoRecurso";
	final static String CONFIGURACAO_USUARIO = "ConfiguracaoUsuario";
	final static String CONTATO = "Contato";
	final static String CONTATO_PROSPECT = "ContatoProspect";
	final static String CONTA_BANCARIA = "ContaBancaria";
	final static String CONTRATO = "Contrato";
	final static String CONTROLE_ENTREGA = "ControleEntrega";
	final static String CONTROLE_NUMERACAO = "ControleNumeracao";
	final static String CONTROLE_PONTO = "ControlePonto";
	final static String CONTROLE_TELA_I18N = "ControleTelaI18n";
	final static String CUSTO = "Custo";
	final static String CUSTO_TARIFA_CIP = "CustoTarifaCIP";
	final static String DEFINICAO_NO_ESTRUTURA = "DefinicaoNoEstrutura";
	final static String DEPARTAMENTO = "Departamento";
	final static String DESCONTO = "Desconto"; // Fonte Pagadora / Desconto
	/**
	 * From ACERTO_FRETE to DESCONTO the constants run roughly in alphabetical order. Here that
	 * order breaks for a stretch of unrelated names, resumes around DESTINATARIO and breaks again
	 * further down. Where a name would sort says nothing about whether it is already declared, so
	 * search the file for the literal before adding one.
	 */
	final static String ORIGEM_ATENDIMENTO = "OrigemAtendimento";
	final static String PRECO_CONTRATO = "PrecoContrato";
	final static String BLOCOS_ESCRITURACAO_FISCAL = "BlocosEscrituracaoFiscal";
	final static String REGISTROS_ESCRITURACAO_FISCAL = "RegistrosEscrituracaoFiscal";
	final static String LIMITE_LIBERACAO = "LimiteLiberacao";
	final static String OCORRENCIA_CONTRATO = "OcorrenciaContrato";
	/**
	 * The value ValorComissaoVendedor carries a word that the constant's name lacks, so a search
	 * for an identifier VALOR_COMISSAO_VENDEDOR finds nothing. The literal is the dependable
	 * search key here, and COMISSAO_VENDEDOR_GRUPO above holds a different value.
	 */
	final static String VALOR_COMISSAO = "ValorComissaoVendedor";
	final static String DESCONTO_FINANCEIRO_APLICADO = "DescontoFinanceiroAplicado";
	final static String CONFIGURACAO_META = "ConfiguracaoMeta";
	final static String CONTA_CLIENTE = "ContaCliente";
	final static String CADASTRO_MAQUINA = "CadastroMaquina";
	final static String FILTRO_CALCULO_CUSTO = "FiltroCalculoCusto";
	final static String CONTROLE_CAIXA = "ControleCaixa";
	final static String RETORNO_MOVIMENTO_BANCARIO = "RetornoMovimentoBancario";
	/**
	 * Prefixing RETORNO_MOVIMENTO_BANCARIO's value with Detalhe gives
	 * DetalheRetornoMovimentoBancario, 31 characters, which is not this 26-character value. The
	 * two strings agree for their first 23 characters and then part, so code needing this entity
	 * must use this constant rather than build the string from the other one.
	 */
	final static String DETALHE_RETORNO_MOVIMENTO_BANCARIO = "DetalheRetornoMovimentoBco";
	final static String OCORRENCIA_BANCARIA_RETORNO = "OcorrenciaBancariaRetorno";
	final static String REJEICAO = "Rejeicao";
	final static String CACHE_EQUIFAX = "CacheServicoEquifax";
	final static String CACHE_BOAVISTA = "CacheServicoBoaVista";
	final static String FORMATADOR_REMESSA = "FormatadorRemessa";
	final static String LOG_REMESSA = "LogRemessa";
	final static String ITEM_REMESSA = "ItemRemessa";
	final static String FINANCEIRO_REMESSA = "FinanceiroRemessa";
	final static String LOTE = "Lote";
	final static String ALIQUOTA_ISS = "AliquotaISS";
	/**
	 * The name and the value share only ISS. The value AliquotaISSParceiro starts with the whole
	 * of ALIQUOTA_ISS's value, AliquotaISS, so a startsWith test on that constant matches both;
	 * equals tells them apart.
	 */
	final static String TABELA_ISS_RETIDO_ESPECIAL = "AliquotaISSParceiro";
	final static String FERIADO = "Feriado";
	final static String OCORRENCIA_BANCARIA = "OcorrenciaBancaria";
	final static String EVENTO_VEICULO = "EventoVeiculoCadastro";
	final static String COTACAO_MOEDA = "CotacaoMoeda";
	final static String PAIS = "Pais";
	final static String SALDO_BANCARIO = "SaldoBancario";
	final static String DESCONTO_POR_QUANTIDADE = "DescontoPorQuantidade";
	/**
	 * The bare value I18n is also the ending of CampoI18n, ControleTelaI18n and the other ..._I18N
	 * values, so endsWith(I18N) matches all of those as well as this value itself. The name ends
	 * in a capital N, the values in a lower-case n.
	 */
	final static String I18N = "I18n";
	final static String REG_IMPORTACAO_PO = "RegImportacaoPO";
	final static String LOG_IMPORTACAO_PO = "LogImportacaoPO";
	final static String HISTORICO_COPIA_CONFIGURACAO = "HistoricoCopiaConfiguracao";
	final static String HISTORICO_COPIA_CONFIGURACAO_USU = "HistoricoCopiaConfiguracaoUsu";
	/**
	 * The values in this run are base values with BK appended: "ConfiguracaoRecurso" + "BK" gives
	 * ConfiguracaoRecursoBK, and ConfiguracaoUsuario and Usuario appear elsewhere without the
	 * suffix. ControleAcessoRelatorioBK and PermissaoBK have no unsuffixed counterpart in this
	 * interface. Each pair is two distinct strings, so code that handles both must name each
	 * constant.
	 */
	final static String CONFIGURACAO_RECURSO_BK = "ConfiguracaoRecursoBK";
	final static String CONFIGURACAO_USUARIO_BK = "ConfiguracaoUsuarioBK";
	final static String CONTROLE_ACESSO_RELATORIO_BK = "ControleAcessoRelatorioBK";
	final static String USUARIO_BK = "UsuarioBK";
	final static String PERMISSAO_BK = "PermissaoBK";
	final static String EVENTO_AGENDADO = "EventoAgendado";
	final static String MOVIMENTO_MENSAL_SINTETICO = "MovimentoMensalSintetico";
	final static String META = "Meta";
	final static String CONTRATO_VEICULO = "ContratoVeiculo";
	final static String IMPOSTOS_IMPORTACAO = "ImpostosImportacao";
	final static String DECLARACAO_IMPORTACAO = "DeclaracaoImportacao";
	final static String ADICOES_IMPORTACAO = "AdicoesImportacao";
	final static String MANUTENCAO_PROGRAMADA = "ManutencaoProgramada";
	final static String ITEM_LIGACAO_CONFIRMED_ORDER = "ItemLigacaoConfirmedOrder"; //Itens Ligados a um Pedido em uma Carga
	final static String IMPORTACAO_ARQUIVO_MOBIS = "ImportacaoArquivoMOBIS";
	final static String ITEM_IMPORTACAO_MOBIS = "ItemImportacaoMOBIS";
	final static String ITEM_NOTA_OUTBOX = "ItemNotaOutbox";
	final static String MODELO_VEICULOS = "ModeloVeiculo";
	final static String PRODUTO_MODELO_VEICULO = "ProdutoModeloVeiculo";
	final static String TIPO_SAZONALISADE = "TipoSazonalidade";
	final static String TABELA_INSS = "TabelaINSS";
	final static String TABELA_IRPF = "TabelaIRPF";
	final static String PARCEIRO_TABELA_PROGRESSIVA = "ParceiroTabelaProgressiva";
	/**
	 * This value spells the same letters as TABELA_IRPF and TABELA_INSS with different capitals,
	 * CabecalhoTabelaIrpfInss. It is therefore not Cabecalho followed by either of those values:
	 * "Cabecalho" + TABELA_IRPF gives CabecalhoTabelaIRPF, which is not a prefix of this value
	 * because comparison is case-sensitive.
	 */
	final static String CABECALHO_TABELA_IRPF_INSS = "CabecalhoTabelaIrpfInss";
	final static String ETAPA_ESTRUTURA_PRODUCAO = "EtapaEstruturaProducao";
	final static String ESTRUTURA_PRODUCAO = "EstruturaProducao";
	final static String ETAPA_PLANEJAMENTO_PRODUCAO = "EtapaPlanejamentoProducao";
	final static String PLANEJAMENTO_PRODUCAO_QUIBASA = "PlanejamentoProducaoQuibasa";
	final static String MANIFESTO = "Manifesto";
	final static String MANIFESTO_CONSULTA_DOCUMENTO = "ManifestoConsultaDocumento";
	/**
	 * Unlike MANIFESTO and MANIFESTO_CONSULTA_DOCUMENTO, this value does not start with Manifesto.
	 * A startsWith(MANIFESTO) test matches those two and the ManifestoPgtoFrete values further
	 * down, but not DocumentoNaoProcessadoMDe. The value ends in MDe, like MENSAGENS_MDE and
	 * LOG_REGISTROS_MDE further down.
	 */
	final static String MANIFESTO_DOCUMENTO_N_PROCESSADO = "DocumentoNaoProcessadoMDe";
	final static String EVENTOS_DFE_RECEBIDOS = "EventosDfeRecebidos";
	final static String VIAGEM = "Viagem";
	final static String MOTORISTAMDF = "MotoristaMDF";
	final static String NOTASMDF = "NotasMDF";
	final static String IMPOSTO_FINANCEIRO = "ImpostoFinanceiro";
	final static String ACESSO_IMPRESSORA = "AcessoImpressora";
	final static String IMPRESSORA = "Impressora";
	final static String SERVICO_IMPRESSAO = "ServidorImpressao";
	final static String TRABALHO_IMPRESSAO = "TrabalhoImpressao";
	final static String POOL_IMPRESSORAS = "PoolImpressoras";
	final static String IMPRESSORA_SUBSTITUTA = "ImpressoraSubstituta";
	final static String UNIDADE_MEDIDA = "UnidadeMedida";
	final static String MOTORISTA_CTE = "MotoristaCTe";
	final static String DOCUMENTO_ANTERIOR = "DocumentoAnterior";
	final static String SEGURO_TRANSPORTE = "SeguroTransporte";
	final static String NOTA_CONHECIMENTO_TRANSPORTE = "NotaConhecimentoTransporte";
	final static String TRANSPORTADORA = "Transportadora";
	final static String TRANSPORTADORA_FINAL = "TransportadoraFinal";
	final static String SITE = "Site";
	final static String ARQUIVO_NFSE = "ArquivoNFSe";
	final static String ARQUIVO_NFE = "ArquivoNFe";
	final static String NOTA_CANCELADA = "NotaCancelada";
	final static String CONFERENCIA_PEDIDO = "ConferenciaPedido";
	final static String PLANEJAMENTO_ENTREGA = "PlanejamentoEntrega";
	final static String CABECALHO_PLANEJAMENTO_ENTREGA = "CabecalhoPlanejamentoEntrega";
	final static String ITEM_PLANEJAMENTO_ENTREGA = "ItemPlanejamentoEntrega";
	final static String CONTA_SINCRONIZACAO_AGENDA = "ContaSincAgenda";
	final static String REGRA_NEGOCIO = "RegraNegocio";
	final static String OCORRENCIAS_MANIFESTO = "OcorrenciasManifesto";
	final static String UFS_PERCURSO = "UFsPercurso";
	final static String CODIGO_BARRAS = "CodigoBarras";
	final static String IDENTIFICADOR_PRODUTO = "IdentificadorProduto";
	final static String AREA_CONFERENCIA = "AreaConferencia";
	final static String VIA_TRANSPORTE = "ViaTransporte";
	final static String MULTIPLAS_DATAS_ENTREGA = "MultiplasDatasEntrega";
	final static String PREVISAO_ENTREGA = "PrevisaoEntrega";
	final static String ANALISE_CREDITO = "AnaliseCreditoSerasa";
	final static String MENSAGEM_CONSULTA_SERASA = "MensagemConsultaSerasa";
	final static String CONTAINER_CTE = "ContainerCTe";
	final static String TERMINAIS_CARREGAMENTO = "TerminaisCarregamento";
	final static String TERMINAIS_DESCARREGAMENTO = "TerminaisDescarregamento";
	/**
	 * These names run their words together, as in EMBARCACOESCOMBOIO, while the values keep
	 * camel-case breaks, as in EmbarcacoesComboio; UNIDADESTRANSPORTEVAZIA and UNIDADESCARGAVAZIA
	 * below do the same. Each name is its value in capitals, but the word breaks exist only in the
	 * value, so the value cannot be rebuilt from the name.
	 */
	final static String EMBARCACOESCOMBOIO = "EmbarcacoesComboio";
	final static String UNIDADESTRANSPORTEVAZIA = "UnidadesTransporteVazia";
	final static String UNIDADESCARGAVAZIA = "UnidadesCargaVazia";
	/**
	 * This value is CABECALHO_NOTA's followed by Excluida, and CABECALHO_NOTA_MODELO further down
	 * extends the same base. A startsWith(CABECALHO_NOTA) test is therefore true for all three,
	 * and equals is what singles out the plain header.
	 */
	final static String CABECALHO_NOTA_EXCLUIDA = "CabecalhoNotaExcluida";
	final static String SUGESTAO_ACESSO_CARTAO_EVO = "SugestaoAcessoCartaoEvo";
	final static String PERFIL_USUARIO_EVO = "PerfilUsuarioEvo";
	/**
	 * Five of the six values in this run end in Lgpd, a capital L followed by lower case, while
	 * their names end in LGPD; MascaraAnonimizacao has no such ending. The three Excecoes values
	 * differ only in the word Grupos, Usuarios or Campos, so choosing the wrong constant still
	 * compiles and names a sibling entity.
	 */
	final static String CLASSIFICACAOLGPD = "ClassificacaoLgpd";
	final static String MASCARAANONIMIZACAO = "MascaraAnonimizacao";
	final static String ANONIMIZACAOLGPD = "AnonimizacaoLgpd";
	final static String EXCECOESGRUPOSLGPD = "ExcecoesGruposLgpd";
	final static String EXCECOESUSUARIOSLGPD = "ExcecoesUsuariosLgpd";
	final static String EXCECOESCAMPOSLGPD = "ExcecoesCamposLgpd";
	final static String GRUPO_ECONOMICO_CONTRATO = "GrupoEconomicoContrato";
	final static String RECLASSIFICACAO = "Reclassificacao";
	final static String ALTERACAO_FINACEIRO = "ConfRegAlteracaoFinanceiro";
	final static String OCORRENCIA_ALTERACAO = "OcorrAlteracaoFinanceiro";
	final static String OCORRENCIA_ALT_FINANCEIRO = "RegistroAlteracaoFinanceiro";
	final static String CONTROLE_TITULO_FINANCEIRO = "ControleTituloFinanceiro";
	final static String LIBERACAO_FILTROS = "LiberacaoFiltros";
	final static String CADASTRO_FILTROS_API = "CadastroFiltrosAPI";
	final static String HISTORICO_PROCESSAMENTO_XML = "HistoricoProcessamentoXMLAG";
	/**
	 * This value carries an MSD prefix that the constant's name lacks. So do DEST_MSG, DEST_PERF,
	 * FILA_MSG, FILA_DEST_MSG, GRUPO, MENSAGEM, MENSAGEM_RES, MSG_PERF, PERFIL, PROX_RESOL,
	 * PROX_RESOL_MSG, VARIAVEL and VAR_RESOLV further down. DESTINATARIO_PLANEJAMENTO and
	 * DESTINATARIO_RELATORIO_FORMATADO just below have no prefix, so this value is not the start
	 * of theirs.
	 */
	final static String DESTINATARIO = "MSDDestinatario";
	final static String DESTINATARIO_PLANEJAMENTO = "DestinatarioPlanejamento";
	final static String DESTINATARIO_RELATORIO_FORMATADO = "DestinatarioRelatorioFormatado";
	final static String DEST_MSG = "MSDDestinatarioMensagem";
	final static String DEST_PERF = "MSDDestinatarioPerfil";
	final static String DEVOLUCAO_CHEQUE = "DevolucaoCheque";
	final static String DOCA = "Doca";
	final static String EMPRESA = "Empresa";
	final static String EMPRESA_FINANCEIRO = "EmpresaFinanceiro";
	final static String EMPRESA_PESSOAL = "EmpresaPessoal";
	final static String ENDERECO = "Endereco";
	final static String ENDERECO_ARMAZENAGEM = "EnderecoArmazenagem";
	final static String ENVIO_QUESTIONARIO = "EnvioQuestionario";
	final static String EQUIPAMENTO_WMS = "EquipamentoWMS";
	final static String ESTOQUE = "Estoque";
	/**
	 * The POR in the name does not reach the value, EstoqueEndereco. PRODUTO_POR_ENDERECO,
	 * USUARIO_POR_UNIDADE and TIPOEQUIPAMENTO_POR_UNIDADE follow the same pattern.
	 * GRUPO_POR_USUARIO and several WorkCenter values keep or insert Por, and VAGA_NO_ESTRUTURA
	 * adds it, so no rule about POR turns a name into its value.
	 */
	final static String ESTOQUE_POR_ENDERECO = "EstoqueEndereco";
	final static String ESTRUTURA_ORGANOGRAMA = "EstruturaOrganograma";
	final static String ETAPA_PREDECESSORA = "EtapaPredecessora";
	final static String ETAPA_PRODUTO = "EtapaProduto";
	final static String ETAPA_PROJETO = "EtapaProjeto";
	final static String EXECUTANTE_POR_FLUXO_PROCESSO = "ExecutantePorFluxoProcesso";
	final static String EXECUTANTE_TAREFA = "ExecutanteTarefa";
	final static String EXPECTATIVA_ESFORCO_PRE_VENDA = "ExpectativaEsforcoPreVenda";
	final static String FILA_MSG = "MSDFilaMensagem";
	final static String FILA_DEST_MSG = "MSDDestFilaMensagem";
	final static String FINANCEIRA = "Financeira";
	final static String FINANCEIRO = "Financeiro";
	final static String FINANCIAMENTO = "Financiamento";
	final static String FORMATADOR_RELATORIO = "FormatadorRelatorio";
	final static String FORMULA = "Formula";
	final static String FORMULA_PRECIFICA = "FormulaPrecificacao";
	final static String FORMULA_COMPOSICAO_PRODUTO = "FormulaComposicaoProduto";
	final static String FUNCAO = "Funcao";
	final static String FUNCIONARIO = "Funcionario";
	/**
	 * Despite the short name, GRUPO's value is MSDGrupo. It is therefore not the leading part of
	 * GRUPO_PERGUNTA, GRUPO_PRODUTO, GRUPO_USUARIO or the other Grupo values, and a
	 * startsWith(GRUPO) test matches none of them.
	 */
	final static String GRUPO = "MSDGrupo";
	final static String GRUPO_PERGUNTA = "GrupoPergunta";
	final static String GRUPO_PRODUTO = "GrupoProduto";
	final static String COMPRA_VENDA_VARIOS_PEDIDO = "CompraVendavariosPedido";
	final static String LIGACAO_PEDIDO_NOTA_TEMP = "LigacaoPedidoNotaTemp";
	final static String RESUMO_LOTE_FATURAMENTO = "ResumoLoteFaturamento";
	final static String SERIE_EMPRESA = "SerieEmpresa";
	final static String NOTAS_PENDENTES_LOTE = "NotasPendentesLote";
	final static String AVALIACAO_DESEMPENHO = "AvaliacaoDesempenho";
	final static String CONSENSO = "Consenso";
	final static String FILTRO_FORMULARIO = "FiltroFormulario";
	final static String GRUPO_QUESTIONARIO = "GrupoQuestionario";
	final static String HISTORICO_BANCARIO = "HistoricoBancario";
	final static String IMOBILIZADO = "Imobilizado";
	final static String IMPLANTACAO_SALDO_CONTA = "ImplantacaoSaldoConta";
	final static String IMPOSTO_NOTA = "ImpostoNota";
	final static String IMPOSTO_ITEM_NOTA = "ImpostoItemNota";
	final static String INFORMACAO_QUESTIONARIO = "InformacaoQuestionario";
	final static String INSTANCIA = "Instancia";
	final static String INSTANCIA_I18N = "InstanciaI18n";
	final static String INVENTARIO_WMS = "InventarioWMS";
	final static String ITEM_COMPOSICAO_PRODUTO = "ItemComposicaoProduto";
	final static String ITEM_CONFERENCIA = "ItemConferencia";
	final static String SERIE_CONFERENCIA = "SerieConferencia";
	final static String ITEM_LAUDO = "ItemLaudo";
	final static String ITEM_MOV_TABELA_ADICIONAL = "ItemMovTabelaAdicional";
	final static String ITEM_NOTA = "ItemNota";
	final static String ITEM_ORDEM_SERVICO = "ItemOrdemServico";
	final static String ITEM_TAREFA = "ItemTarefa";
	final static String HISTORICO_VEICULO = "HistoricoVeiculo";
	final static String HISTORICO_ITEM_PENDENTE = "HistoricoItemPendente";
	final static String HISTORICO_CABECALHO_PENDENTE = "HistoricoCabecalhoPendente";
	final static String ITEM_OS_DOC_ASSINADOS = "ItemOSDocAssinados";
	final static String LANCAMENTO = "Lancamento";
	final static String LAYOUT_NOTA = "LayoutNota";
	final static String LIBERACAO_LIMITE = "LiberacaoLimite";
	final static String LIGACAO = "Ligacao";
	final static String LIGACAO_CLASSIFICACAO_PRODUTO = "LigacaoClassificacaoProduto";
	final static String LOCAL_FINANCEIRO = "LocalFinanceiro";
	final static String LOG_ACESSO = "LogAcesso";
	final static String LOG_RELATORIO = "LogRelatorio";
	final static String PARAMETRO_CONTABILIZACAO = "ParametroContabilizacao";
	final static String PLANO_CONTA = "PlanoConta";
	final static String HISTORICO_PADRAO = "HistoricoPadrao";
	final static String EMPRESA_CONTABILIDADE = "EmpresaContabilidade";
	/**
	 * This is one of several values beginning with View, alongside VIEW_FINANCEIRO,
	 * VIEW_ESTOQUE_ENDERECO_WMS, VIEW_LISTA_TAREFA and VIEW_SOLICITACAO further down. It holds
	 * EMPRESA_CONTABILIDADE's value after the prefix, so "View" + EMPRESA_CONTABILIDADE reproduces
	 * it exactly, yet the two are distinct strings.
	 */
	final static String VIEW_EMPRESA_CONTABILIDADE = "ViewEmpresaContabilidade";
	final static String MESTRE_LOTE = "MestreLote";
	final static String COMISSAO_NEGOCIACAO = "ComissaoNegociacao";
	final static String CONFIGURADOR_BLOCO_REGISTRO = "ConfiguradorBlocoRegistro";
	final static String TABELA_DINAMICA_IMPORTADA = "TabelaDinamicaImportada";
	/**
	 * This value spells the words differently from TABELA_DINAMICA_IMPORTADA above: it contains
	 * TabDinamica, not TabelaDinamica. A contains("TabelaDinamica") test finds
	 * TabelaDinamicaImportada but not this value, while contains("TabDinamica") finds this one and
	 * TAB_DINAMICA_PLANO_CONTA_REF's value below.
	 */
	final static String HISTORICO_ATUALIZACAO_TABELA_DINAMICA = "HistoricoAtualizaTabDinamica";
    final static String PLANO_CONTA_REFERENCIAL = "PlanoContaReferencial";
    final static String TAB_DINAMICA_PLANO_CONTA_REF = "TabDinamicaPlanoContaRef";
    final static String FORMA_TRIBUTACAO_PERIODO = "FormaTributacaoPeriodo";
    final static String PLANO_CONTA_ECD = "PlanoContaECD";
    final static String SALDO_ECD = "SaldoECD";
    final static String VINCULO_CONTA_EXTERNA = "VinculoContaExterna";
    final static String VINCULO_CONTA_EXTERNA_DETALHES = "VinculoContaExternaDetalhes";
    final static String ARQUIVO_ANEXO_ECD = "ArquivoAnexoECD";
    final static String SOCIEDADE_COTA_PARTICIPACAO = "SociedadeCotaParticipacao";
    final static String HISTORICO_CONTABILIZACAO = "HistoricoContabilizacao";
    final static String ERRO_CONTABILIZACAO = "ErroContabilizacao";
    final static String ARQ_RELATORIOS_PERSONALIZADOS = "ArqRelatoriosPersonalizados";
    final static String CAB_RELATORIOS_PERSONALIZADOS = "CabRelatoriosPersonalizados";
    final static String PERIODO_CONTABIL = "PeriodoContabil";
    final static String DEMONSTRATIVOS_NOTA_EXPLICATIVA = "DemonstrativosNotaExplicativa";
    final static String CONFIG_CONT_ORCAMENTARIO_CONTABIL = "ConfigContOrcamentarioContabil";
    final static String CONFIGURACAO_BLOQUEIO_MOVIMENTO = "ConfiguracaoBloqueioMovimento";
    final static String BLOQUEIO_FECHAMENTO_CONTABIL = "BloqueioFechamentoContabil";
    final static String LIBERACAO_BLOQUEIO_CONTABIL = "LiberacaoBloqueioContabil";
    final static String ITENS_LIBERACAO_BLOQUEIO_CONTABIL = "ItensLiberacaoBloqueioContabil";
    final static String APURACAO_IRPJ = "ApuracaoIRPJ";
    /**
     * Each PTB value here is its plain counterpart with PTB appended: "ApuracaoIRPJ" + "PTB" gives
     * ApuracaoIRPJPTB. AdicaoApuracaoIRPJ and ExclusaoApuracaoIRPJ extend the same way, even
     * though ADICAO_IRPJPTB and EXCLUSAO_IRPJPTB leave APURACAO out of their names. As a result,
     * startsWith(APURACAO_IRPJ) is true for the values on both these lines, and equals separates
     * them.
     */
    final static String APURACAO_IRPJPTB = "ApuracaoIRPJPTB";
    final static String ADICAO_APURACAO_IRPJ = "AdicaoApuracaoIRPJ";
    final static String ADICAO_IRPJPTB = "AdicaoApuracaoIRPJPTB";
    final static String DARF_RECOLHIDO_APURACAO_IRPJ = "DarfRecolhidoApuracaoIRPJ";
    final static String EXCLUSAO_APURACAO_IRPJ = "ExclusaoApuracaoIRPJ";
    final static String EXCLUSAO_IRPJPTB = "ExclusaoApuracaoIRPJPTB";
    final static String NOTA_RETENCAO_APURACAO_IRPJ = "NotaRetencaoApuracaoIRPJ";
    final static String PED_ELETRONICO_RESTITUICAO_AIRPJ = "PedEletronicoRestituicaoAIRPJ";
    final static String RECOLHIMENTO_MES_ANTERIOR_AIRPJ = "RecolhimentoMesAnteriorAIRPJ";
    final static String HIERARQUIA_DEMONSTRATIVO = "HierarquiaDemonstrativo";
    final static String CONTAS_DEMONSTRATIVO = "ContasDemonstrativo";
    final static String META_CONTABIL = "MetaContabil";
    final static String CABECALHO_INT_TRIBUTARIA = "CabecalhoImportacaoTributo";
    /**
     * The next three values start with this one, DetalheImportacaoTributo, and add ICMS, Fed or
     * IPI, so startsWith(DETALHE_INT_TRIBUTARIA) matches all four constants in this run. The
     * suffixes differ in case as written, Fed in mixed case and the others in capitals, and any
     * match must reproduce that exactly.
     */
    final static String DETALHE_INT_TRIBUTARIA = "DetalheImportacaoTributo";
    final static String DETALHE_INT_TRIBUTARIA_ICMS = "DetalheImportacaoTributoICMS";
    final static String DETALHE_INT_TRIBUTARIA_FED = "DetalheImportacaoTributoFed";
    final static String DETALHE_INT_TRIBUTARIA_IPI = "DetalheImportacaoTributoIPI";
    final static String CARGOS_SELECIONADOS = "CargosSelecionados";
    final static String EXPERIENCIA_PROFISSIONAL = "ExperienciaProfissional";
    final static String AUDITORIA_COMPOSICAO = "AuditoriaComposicao";
    final static String LOTACAO_FUNCIONARIO = "LotacaoFuncionario";
    /**
     * MENSAGEM_RES's value is this value followed by Resolvida, and MSG_PERF's value
     * MSDMensagemPerfil also starts with MSDMensagem. A startsWith(MENSAGEM) test therefore
     * matches three values, and a test for this entity alone needs equals.
     */
    final static String MENSAGEM = "MSDMensagem";
    final static String MENSAGEM_RES = "MSDMensagemResolvida";
	final static String MODELO_ETAPA = "ModeloEtapa";
	final static String RECURSO_MODELO_ETAPA = "RecursoModEtapa";
	final static String SERVICO_MODELO_ETAPA = "ServicoModEtapa";
	final static String MOVIMENTACAO_CAIXA = "MovimentacaoCaixa";
	final static String MOVIMENTO_BANCARIO = "MovimentoBancario";
	final static String MOV_TABELA_ADICIONAL = "MovimentoTabelaAdicional";
	final static String MSG_PERF = "MSDMensagemPerfil";
	final static String NATUREZA = "Natureza";
	final static String DESCRICAO_NATUREZA_PARCEIRO = "DescricaoNaturezaParceiro";
	final static String GRUPO_NATUREZAS = "GrupoNaturezas";
	final static String NOTIFICACAO_ITEM = "NotificacaoItem";
	final static String NOTIFICACAO_SONORA = "NotificacaoSonora";
	final static String NO_ESTRUTURA = "NoEstrutura";
	final static String OCORRENCIA_OS = "OcorrenciaOS";
	final static String OPCAO_CAMPO = "OpcaoCampo";
	final static String OPCAO_CAMPO_I18N = "OpcaoCampoI18n";
	final static String ORDEM_CARGA = "OrdemCarga";
	final static String ORDEM_SERVICO = "OrdemServico";
	final static String NEGOCIACAO_HORAS_CRUZADAS = "NegociacaoHorasCruzadas";
	final static String FATURAMENTO_HORAS_CRUZADAS = "FaturamentoHorasCruzadas";
	final static String PARAMETRO_SISTEMA = "ParametroSistema";
	final static String PARCEIRO = "Parceiro";
	final static String PARCEIRO_PROSPECT = "ParceiroProspect";
	final static String PARCELA_PAGAMENTO = "ParcelaPagamento";
	final static String PERFIL = "MSDPerfil";
	final static String PERFIL_PARCEIRO = "PerfilParceiro";
	final static String PERFIL_PROSPECT = "PerfilProspect";
	final static String PERGUNTA = "Pergunta";
	final static String PERGUNTA_QUESTIONARIO = "PerguntaQuestionario";
	final static String PERMISSAO_ACESSO = "PermissaoAcesso";
	final static String PESQUISA = "Pesquisa";
	final static String PESQUISA_ORDEM_SERVICO = "PesquisaOrdemServico";
	final static String PLANEJAMENTO = "Planejamento";
	final static String PRODUTO = "Produto";
	final static String PRODUTO_POR_ENDERECO = "ProdutoEndereco";
	final static String PRODUTO_SERVICO_CONTRATO = "ProdutoServicoContrato";
	final static String PROJETO = "Projeto";
	final static String PROX_RESOL = "MSDProximaResolucao";
	final static String PROX_RESOL_MSG = "MSDProximaResolucaoMensagens";
	final static String QUESTIONARIO = "Questionario";
	final static String RATEIO_PARCEIRO = "RateiosParceiro";
	final static String RATEIO_REC_DESP = "RateioRecDesp";
	final static String RATEIO_POR_VEIC = "RateioVeiculo";
	final static String RECEBIMENTO = "Recebimento";
	final static String REGIAO = "Regiao";
	final static String REGISTRO_PARADA_EQUIPAMENTO = "RegistroParadaEquipamento";
	/**
	 * RegraSLAPadrao reverses the order of the name, so PADRAO_SLA becomes SLAPadrao. Because
	 * REGRA_SLA is RegraSLA, startsWith(REGRA_SLA) is true for this value, for RegraSLA itself and
	 * for RegraSLASubOs: three matches in all. Code that means the plain rule alone must use
	 * equals.
	 */
	final static String REGRA_PADRAO_SLA = "RegraSLAPadrao";
	final static String REGRA_SLA = "RegraSLA";
	final static String REGRA_SLA_SUB_OS = "RegraSLASubOs";
	final static String RELACAO_PERGUNTA = "RelacaoPergunta";
	final static String RELACAO_TIPO_NO = "RelacaoTipoNo";
	final static String RELACIONAMENTO = "Relacionamento";
	final static String RELACIONAMENTO_USUARIO = "RelacionamentoUsuario";
	final static String RELATORIO = "Relatorio";
	final static String RELATORIO_HIERARQUICO = "RelatorioHierarquico";
	final static String FLUXO_DIAGNOSTICO_OS = "FluxoDiagnosticoOS";
	final static String FLUXO_DIAGNOSTICO = "FluxoDiagnostico";
	final static String QUESTIONARIO_FLUXO = "QuestionarioFluxo";
	final static String REGISTRO_OCORRENCIA = "RegistroOcorrencia";
	final static String INCIDENCIA_PENSAO = "IncidenciaPensao";
	final static String HISTORICO_OCORRENCIA = "HistoricoOcorrencia";
	final static String PROGRAMACAO_FERIAS = "ProgramacaoFerias";
    final static String ACUMULADO_ANO = "AcumuladoAno";
    final static String CARGA_HORARIA = "CargaHoraria";
    final static String TOMADOR = "Tomador";
    final static String LOTACAO = "Lotacao";
    final static String REGRA_CALCULO = "RegraCalculo";
    final static String FALTAS = "Faltas";
    final static String MOVIMENTO_E_FIXO = "MovimentoEFixo";
    final static String PERFIL_VAGA = "PerfilVaga";
    final static String PERFIL_CARGO = "PerfilCargo";
    final static String TABELA_FAIXAS = "TabelaFaixas";
    final static String LISTA_SERVICO = "ListaServicoSintegra";
    final static String PEDIDO_PROJETO = "PedidoProjeto";
    final static String SOLICITACAO_FERIAS = "SolicitacaoFerias";
    final static String ORDEM_DESPACHO = "OrdemDespacho";
    final static String RELATORIO_MINUTA_DESPACHO = "RelatorioMinutaDespacho";
    final static String BENEFICIO = "Beneficio";
    final static String CENTRAL_BENEFICIO = "CentralBeneficio";
    final static String BENEFICIARIO = "Beneficiario";
    final static String FORMULA_ICMS = "FormulaIcms";
    final static String LANCAMENTO_BENEFICIO = "LancamentoBeneficio";
    
	final static String LOGRADOURO = "Logradouro";
	final static String CONFIGURACAO_GRADE_PRODUTO = "ConfiguracaoGradeProduto";
	final static String DIMENSAO_GRADE = "DimensaoGrade";
	final static String VARIACAO_DIMENSAO_GRADE = "VariacaoDimensaoGrade";
	final static String FILA_REVISAO_PIX = "FilaRevisaoPix";
	final static String FUNCIONARIO_DEFICIENCIAS = "FuncionarioDeficiencias";
	final static String AVISO_PREVIO = "AvisoPrevio";
	final static String REPASSE = "Repasse";
	final static String REQUISITO_ETAPA = "RequisitoEtapa";
	final static String REQUISITO_FAP = "RequisitoFap";
	final static String RESPOSTA_PERGUNTA = "RespostaPergunta";
	final static String RESPOSTA_PERGUNTA_PESQUISA = "RespostaPerguntaPesquisa";
	final static String SEPARACAO = "Separacao";
	final static String SERVICO = "Servico";
	final static String SERVICO_PRODUTO_EXECUTANTE = "ServicoProdutoExecutante";
	final static String SITUACAO_SUB_OS = "SituacaoSubOs";
    final static String TABELA = "Tabela";
    final static String TABELA_I18N = "TabelaI18n";
	final static String TAREFA = "Tarefa";
	final static String TAREFA_DEPENDENTE = "TarefaDependente";
	final static String TAREFA_EQUIPAMENTO = "TarefaEquipamento";
	final static String TAXAS_ESPECIAIS = "TaxasEspeciais";
	final static String TAXAS_JUROS_DESCONTOS = "TaxasJurosDescontos";
	final static String TIPOEQUIPAMENTO_POR_UNIDADE = "TipoEquipamentoUnidade";
	final static String TIPO_EQUIPAMENTO = "TipoEquipamento";
	final static String TIPO_NEGOCIACAO = "TipoNegociacao";
	final static String BASE_VENCIMENTO = "BaseVencimento";
	final static String TIPO_OPERACAO = "TipoOperacao";
	final static String TIPO_TAREFA = "TipoTarefa";
	final static String TIPO_TITULO = "TipoTitulo";
	final static String TRANSICAO_POR_FLUXO_PROCESSO = "TransicaoPorFluxoProcesso";
	final static String UNIDADE_FEDERATIVA = "UnidadeFederativa";
	final static String USUARIO = "Usuario";
	final static String USUARIO_POR_UNIDADE = "UsuarioUnidade";
	final static String GRUPO_USUARIO = "GrupoUsuario";
	/**
	 * Both words of this value differ in form from the name: Grupos is plural and Por is kept,
	 * giving GruposPorUsuario. GRUPO_USUARIO just above is GrupoUsuario, which differs from this
	 * value by more than the Por.
	 */
	final static String GRUPO_POR_USUARIO = "GruposPorUsuario";
	final static String JURO_MENSAL = "JuroMensal";
	final static String SERIE_PRODUTO = "SerieProduto";
	final static String MOVIMENTO_LIVRO_FISCAL = "MovimentoLivroFiscal";
	final static String CRITERIO_RATEIO = "CriterioRateio";
	final static String EXTRATO_BANCARIO = "ExtratoBancario";
	final static String CONFIGURACAO_LANCAMENTO_EXTRATO = "ConfiguracaoLancamentoExtrato";
	final static String IMPORTACAO_EXTRATO_BANCARIO = "ImportacaoExtratoBancario";
	final static String LOTE_GNRE = "LoteGNRE";
    final static String BANNER_LOGIN = "BannerLogin";
    final static String BANNER_LOGIN_JIVA = "BannerLoginJiva";
	final static String EXEC_REGUA_COBRANCA = "ExecReguaCobranca";
	final static String TITULO_EVENTO_REGUA = "TituloPorEventoRegua";

	/**
	 * The value is the single word Verbas, sharing only that word with the name. GERENCIA_DE_VERBA
	 * below is GerenciaVerbas, and the Destinacao and Vinculo values use either Verba or Verbas,
	 * so tests should compare whole values rather than assume either form.
	 */
	final static String GESTAO_DE_VERBA = "Verbas";
	final static String DESTINACAO_VERBA_MESTRE = "DestinacaoVerbaMestre";
	final static String DESTINACAO_VERBAS = "DestinacaoVerbas";
	final static String DESTINACAO_FINANCEIROS = "DestinacaoFinanceiros";
	final static String DESTINACAO_PRECO = "DestinacaoPreco";
	final static String REBAIXACUSTO = "RebaixaDeCusto";
	final static String HISTORICO_GERACAO = "HistoricoGerRemBanc";
	final static String VIEW_FINANCEIRO = "ViewFinanceiro";
	/**
	 * VINCULO_BONIFICACAO_VERBA and VINCULO_VERBA_BONIFICACAO hold the same three words in
	 * opposite order, VinculoBonificacaoVerba and VinculoVerbaBonificacao. They are two distinct
	 * values: equals between them is false, so picking the wrong one of the pair compiles and runs
	 * but names the other entity.
	 */
	final static String VINCULO_BONIFICACAO_VERBA = "VinculoBonificacaoVerba";
	final static String VINCULO_VERBA_BONIFICACAO = "VinculoVerbaBonificacao";
	final static String VINCULO_VERBA_FINANCEIRO = "VinculoVerbaFinanceiro";
	final static String GERENCIA_DE_VERBA = "GerenciaVerbas";
	final static String USUARIO_TAREFA = "UsuarioTarefa";
	final static String VAGA_NO_ESTRUTURA = "VagaPorNoEstrutura";
	final static String VARIAVEL = "MSDVariavel";
	final static String VAR_RESOLV = "MSDVarsResolvidas";
	final static String VEICULO = "Veiculo";
	final static String VENDEDOR = "Vendedor";
	final static String VENDEDOR_VENDA = "VendedorVenda";
	final static String VOLUME = "Volume";
	final static String VOLUME_ALTERNATIVO = "VolumeAlternativo";
    final static String CAIXA_FLOWRACK = "CaixaFlowrack";

    final static String INVENTARIO_ROTATIVO = "InventarioRotativo";
    final static String INVENTARIO_SERIE = "InventarioSerieWMS";
    final static String AJUSTE_ESTOQUE = "AjusteEstoque";
    final static String ITEM_NOTA_RECEBIMENTO = "ItemNotaRecebimento";
    final static String NOTAS_RECEBIMENTO = "NotasRecebimento";
    /**
     * The letters WMS appear in this value as Wms, while AgendaWMS, EquipamentoWMS, InventarioWMS
     * and others keep them in capitals. Because comparison is case-sensitive,
     * ViewEstoqueEnderecoWMS, typed by analogy with those, would not equal this value.
     */
    final static String VIEW_ESTOQUE_ENDERECO_WMS = "ViewEstoqueEnderecoWms";
    /**
     * The WMS in this constant's name does not appear in its value, EstoqueNotaProduto, and
     * PALETE_NOTA_WMS and REGISTRO_PALETE_WMS below are likewise PaleteNota and RegistroPalete.
     * INVENTARIO_SERIE just above goes the other way, with WMS in its value only. A test such as
     * endsWith("WMS") therefore does not line up with the names.
     */
    final static String ESTOQUE_NOTA_PRODUTO_WMS = "EstoqueNotaProduto";
    final static String DEVOLUCAO_WMS = "DevolucaoWMS";
    final static String ESTOQUE_PALETE = "EstoquePalete";
    final static String ITEM_CONFERIDO_COLETOR = "ItemConferidoColetor";
    final static String ITEM_CONFERENCIA_VALIDADE = "ItemConferenciaValidade";
    final static String PALETE_NOTA_WMS = "PaleteNota";
    final static String REGISTRO_PALETE_WMS = "RegistroPalete";
    final static String REGISTRO_UMA = "RegistroUMA";
    final static String TRANSFERENCIA_WMS = "TransferenciaWMS";
    final static String ITEM_NOTA_WMS = "ItemNotaWMS";
    final static String REGISTRO_ETIQUETA_VOLUME = "RegistroEtiquetaVolume";
    final static String NOTAS_SEPARACAO = "NotaSeparacao";
    final static String AREA_SEPARACAO = "AreaSeparacao";
    final static String ENDERECO_AREA_CONFERENCIA_WMS = "EnderecoAreaConf";
    final static String ONDA_SEPARACAO = "OndaSeparacao";
    final static String QTD_CHECKOUT_SEPARACAO = "QuantidadeCheckoutSeparacao";
    final static String LIGACAO_SEPARACAO_AGRUPADA = "LigacaoSeparacaoAgrupada";
    final static String REGISTRO_CONFERENCIA = "RegistroConferencia";
    final static String EMPENHO_PRODUTO = "EmpenhoProduto";
    final static String JOB_CROSSDOCKING = "ConfiguracaoJobEmpenho";
    final static String FATURAMENTO_AUTOMATICO_WMS = "FaturamentoAutomaticoWMS";
    final static String LOG_FATURAMENTO_AUTOMATICO_WMS = "LogFaturamentoAutomaticoWMS";
    final static String EXPLOSAO_LOTE = "ExplosaoLote";
    final static String TRIAGEM_CROSSDOCKING = "TriagemCrossdocking";
    final static String ROMANEIO_WMS = "RomaneioWMS";
    final static String VALIDACAO_ARM_EXPRESSO = "ValidacaoArmazenamentoExpresso";
    final static String LIBERACAO_OCORRENCIA = "LiberacaoOcorrencia";
    final static String ESTOQUE_VALIDADE_WMS = "EstoqueValidadeWMS";
    final static String ITEM_VOLUME = "ItemVolume";
    final static String IMPORTACAO_XMLS = "ImportacaoXMLS";
    final static String ESTRUTURA_LOTE = "EstruturaLote";

    final static String INVENTARIO_BEM = "InventarioBem";
    final static String MOVIMENTACAO_IMOBILIZADO = "MovimentacaoImobilizado";
    /**
     * This value starts with a lower-case letter, saldoImobilizado, unlike the neighbouring
     * InventarioBem and MovimentacaoImobilizado. Because comparison is case-sensitive,
     * SaldoImobilizado with a capital S is a different string and does not match it.
     */
    final static String SALDO_IMOBILIZADO = "saldoImobilizado";
    final static String DESPESA_INSTALACAO_BEM = "DespesaInstalacaoBem";
    final static String ITEM_DESPESA_INSTALACAO_BEM = "ItemDespesaInstalacaoBem";
    final static String BEM_NOTA_FISCAL = "BemNotafiscal";
	final static String META_ATUAL = "MetaAtual";
	final static String CAMPO_SUBSTITUTO = "CampoSubstituto";
      /**
       * The deeper indentation from here to TRANSFERENCIA_VERBA_ORCAMENTO nests nothing; these are
       * ordinary members of the interface like the rest. The mix of tab and space indentation
       * elsewhere in the file has no effect either.
       */
      final static String TIPO_META = "TipoMeta";
      final static String TRANSFERENCIA = "Transferencia";
      final static String OCORRENCIA_LIBERACAO = "OcorrenciaLiberacao";
      final static String USUARIO_LIBERADOR_META = "UsuarioLiberadorMeta";
      final static String ALTERACAO_META_ORCAMENTO = "AlteracaoMetaOrcamento";
      final static String SOLICITACAO_LIBERACAO_ORCAMENTO = "SolicitacaoLiberacaoOrcamento";
      final static String FORECAST_META = "ForecastMeta";
      final static String DETAIL_META_FORECAST = "DetailMetaForecast";
      final static String TRANSFERENCIA_VERBA_ORCAMENTO = "TransferenciaVerbaOrcamento";

	final static String HISTORICO_SERIE = "HistoricoSerie";
	final static String STATUS_SERIE = "StatusSerie";

	final static String CABECALHO_PROPOSTA_COMERCIAL = "CabecalhoPropostaComercial";
	final static String KIT_PROPOSTA_COMERCIAL = "KitPropostaComercial";
	final static String ITEM_KIT_PROPOSTA_COMERCIAL = "ItemKitPropostaComercial";
	final static String FINANCEIRO_PROPOSTA_COMERCIAL = "FinanceiroPropostaComercial";
	final static String RATEIO_PROPOSTA_COMERCIAL = "RateioPropostaComercial";
	/**
	 * The five values above end in PropostaComercial, but this one ends in Proposta alone. A
	 * endsWith(CABECALHO_PROPOSTA_COMERCIAL) style test on the shared ending PropostaComercial
	 * therefore matches five of the six values in this run and leaves this one out.
	 */
	final static String CFG_IMPRESSAO_PROPOSTA_COMERCIAL = "ConfiguracaoImpressaoProposta";
	final static String CABECALHO_INSTANCIA_PROCESSO = "CabecalhoInstanciaProcesso";
	final static String INSTANCIA_ATIVIDADE = "InstanciaAtividade";
	final static String PRODUTO_ACABADO = "ProdutoAcabado";
	final static String PROCESSO_PRODUTIVO = "ProcessoProdutivo";
	final static String ELEMENTO_FLUXO = "ElementoFluxo";
	final static String PROPRIEDADE_ELEMENTO = "PropriedadeElemento";
	final static String ATIVIDADE = "Atividade";
	final static String TRANSICAO_FLUXO = "TransicaoFluxo";
	final static String EVENTO_FLUXO = "EventoFluxo";
	final static String EXECUTANTE_CANDIDATO = "ExecutanteCandidato";
	final static String PRODUTO_ACABADO_A_PRODUZIR = "ProdutoAcabadoAProduzir";
	final static String PRODUTO_ALTERNATIVO = "ProdutoAlternativo";
	final static String FILTRO_POR_TRANSICAO = "FiltroPorTransicao";
	final static String LISTA_MATERIAIS_ATIVIDADE = "ListaMateriaisAtividade";
	final static String MOVIMENTACAO_REPOSITORIO_PA = "MovimentacaoRepositorioPA";
	final static String ESTOQUE_REPOSITORIO_PA = "EstoqueRepositorioPA";
	final static String REPOSITORIO_PA = "RepositorioPA";
	final static String PLANTA_MANUFATURA = "PlantaManufatura";
	final static String CAPACIDADE = "Capacidade";
	final static String CATEGORIA_RECURSO = "CategoriaRecurso";
	final static String COMPONENTE_MANUFATURA = "ComponenteManufatura";
	final static String COMPONENTE_MANUFATURA_PA = "ComponenteManufaturaPA";
	final static String EQUIPAMENTO_MANUFATURA = "EquipamentoManufatura";
	final static String MAQUINA_MANUFATURA = "MaquinaManufatura";
	final static String RECURSOS_HUMANOS_MANUFATURA = "RecursosHumanosManufatura";
	final static String CARGA_HORARIA_RECURSOS_HUMANOS = "CargaHorariaRecursoHumano";
	final static String CATEGORIA_WORK_CENTER = "CategoriaWorkCenter";
	final static String RECURSOS_PA = "RecursosPA";
	final static String CAPACIDADE_RECURSO = "CapacidadeRecurso";
	final static String LANE = "Lane";
	final static String WORK_CENTER = "WorkCenter";
	final static String HISTORICO_WORK_CENTER_ATIVIDADE = "HistoricoWorkCenterAtividade";
	final static String INDISPONIBILIDADE_WORK_CENTER = "IndisponibilidadeWorkCenter";
	final static String STATUS_LINHA_EXECUCAO = "StatusLinhaExecucao";
	/**
	 * This value, WorkCenterPorInstanciaProcesso, inserts Por, as do WORK_CENTER_PA,
	 * SETUP_WORK_CENTER_PA and RECURSO_WORK_CENTER below, although none of those names contain
	 * POR. At 30 characters this value is among the longest in the interface.
	 */
	final static String WORK_CENTER_INSTANCIA_PROCESSO = "WorkCenterPorInstanciaProcesso";
	final static String ALOCACAO_WORK_CENTER_PROCESSO = "AlocacaoWorkCenterProcesso";
	final static String ATRIBUTO_DE_SETUP = "AtributoDeSetup";
	final static String WORK_CENTER_PA = "WorkCenterPorPA";
	final static String SETUP_WORK_CENTER_PA = "SetupWorkCenterPorPA";
	final static String RECURSO_WORK_CENTER = "RecursoPorWorkCenter";
	final static String GATEWAY = "Gateway";
	final static String FORMULARIO_ELEMENTO = "FormularioElemento";
	final static String INICIALIZACAO_REPOSITORIO = "InicializacaoRepositorio";
	final static String OPERACOES_ESTOQUE = "OperacoesEstoque";
	final static String LISTA_SUBPRODUTOS = "ListaSubprodutos";
	final static String MATERIAL_ALTERNATIVO = "MaterialAlternativo";
	final static String RECURSOS_WORK_CENTER_ATIVIDADE = "RecursosWorkCenterAtividade";
	final static String TARIFAS_CIP = "TarifasCIP";
	final static String CABECALHO_APONTAMENTO = "CabecalhoApontamento";
	final static String APONTAMENTO_MATERIAIS = "ApontamentoMateriais";
	final static String APONTAMENTO_PA = "ApontamentoPA";
    final static String REGISTRO_OPERACAO_ESTOQUE = "RegistroOperacaoEstoque";
    final static String FATURAMENTO_DE_APONTAMENTO = "FaturamentoDeApontamento";
    final static String APONTAMENTO_COMPONENTE_MANUFATURA = "ApontamentoCompManufatura";
    final static String APONTAMENTO_SUBPRODUTO = "ApontamentoSubproduto";
    final static String APONTAMENTO_RECURSOS_WORK_CENTER = "ApontamentoRecursosWorkCenter";
    final static String ITENS_APONTAMENTO_RECURSOS_WC = "ItensApontamentoRecursosWC";
    final static String DEPENDENCIA_ENTRE_OPS = "DependenciaEntreOps";
    final static String PRODUTO_INTERMEDIARIO_PROCESSO = "ProdutoIntermediarioProcesso";
    /**
     * A contains("LancamentoDeOP") test matches this value and those of ITEM_LANCAMENTO_DE_OP,
     * PRODUTO_LANCAMENTO_OP and TERCEIRO_LANCAMENTO_OP. It does not match DependenciaLancamentoOP,
     * SerieLancamentoOP or SubProdutoLancamentoOP, which lack the De, nor
     * AlocacaoDeWorkCenterLctoOP. The names do not show which form a value uses.
     */
    final static String LANCAMENTO_DE_OP = "LancamentoDeOP";
    final static String ITEM_LANCAMENTO_DE_OP = "ItemDeLancamentoDeOP";
    final static String ALOCACAO_WORK_CENTER_LCTO_OP = "AlocacaoDeWorkCenterLctoOP";
    final static String DEPENDENCIA_LANCAMENTO_OP = "DependenciaLancamentoOP";
    final static String PRODUTO_LANCAMENTO_OP = "ProdutoLancamentoDeOP";
    final static String EVENTO_PRODUTO_INTERMEDIARIO = "EventoProdutoIntermediario";
    final static String TERCEIRO_LANCAMENTO_OP = "TerceiroLancamentoDeOP";
    final static String TERCEIRO_PROCESSO_PRODUTIVO = "TerceiroProcessoProdutivo";
    final static String TERCEIRO_ATIVIDADE = "TerceiroAtividade";
    final static String ITEM_CICLO_CONTROLE_QUALIDADE = "ItemCicloControleQualidade";
    final static String CICLO_CONTROLE_QUALIDADE = "CicloControleQualidade";
    final static String CONFIGURACAO_MPS = "ConfiguracaoMPS";
    final static String PLANO_MESTRE_PRODUCAO = "PlanoMestreProducao";
    final static String ITEM_PLANO_MESTRE_PRODUCAO = "ItemPlanoMestreProducao";
    final static String MATERIAL_MRP = "MaterialMRP";
    final static String ITENS_RESULTADO_MRP = "ItensResultadoMRP";
    final static String DETALHES_GIRO = "DetalhesGiro";
    /**
     * The value ExecucaoAtividade leaves out the Instancia of the name, while INSTANCIA_ATIVIDADE
     * above is InstanciaAtividade. The two share only the word Atividade, so neither value is a
     * prefix of the other.
     */
    final static String EXECUCAO_INSTANCIA_ATIVIDADE = "ExecucaoAtividade";
    final static String CABECALHO_CONFERENCIA_PRODUCAO = "CabecalhoConfProducao";
    final static String ITEM_CONFERENCIA_PRODUCAO = "ItemConferenciaProducao";
    final static String ITEM_MATERIA_PRIMA_ALTERNATIVA = "ItemMateriaPrimaAlternativa";
    final static String MATERIA_PRIMA_ALT_LANCAMENTO = "MateriaPrimaAltLancamento";
    final static String TEMPO_ATIVIDADE_PA = "TempoAtividadePA";
    final static String PROGRAMACAO_PLANO_PRODUCAO = "ProgramacaoPlanoProducao";
    final static String MOTIVOS_PERDA = "MotivosPerda";
    final static String SERIE_PRODUTO_ACABADO = "SerieProdutoAcabado";
    final static String SERIE_MATERIA_PRIMA = "SerieMateriaPrima";
    final static String SERIE_LANCAMENTO_OP = "SerieLancamentoOP";
    final static String SERIE_MATERIA_PRIMA_TEMPORARIO = "SerieMateriaPrimaTemporario";
    final static String MOTIVOS_PARADA = "MotivosParada";
    final static String FORMULARIO_PRODUTO_ACABADO = "FormularioProdutoAcabado";
    final static String TARIFAS_CIP_ATIVIDADE = "TarifasCIPAtividade";
    final static String HISTORICO_COMPRA_MRP = "HistoricoCompraMRP";
    final static String FORMULARIO_PROCESSO = "FormularioProcesso";
    final static String ELEMENTO_FLUXO_ORIGEM = "ElementoFluxoOrigem";
    /**
     * Lancamento comes last in this value, CoProdutosLancamento, the reverse of the name. The
     * values in this run spell the word as CoProduto with a capital P and switch between singular
     * and plural, as in GrupoCoProduto, ItensCoProdutos and InstanciaCoProdutos, so each must be
     * copied as written.
     */
    final static String LANCAMENTO_COPRODUTO = "CoProdutosLancamento";
    final static String GRUPO_COPRODUTO = "GrupoCoProduto";
    final static String ITENS_COPRODUTO = "ItensCoProdutos";
    final static String INSTANCIA_COPRODUTO = "InstanciaCoProdutos";
    final static String APONTAMENTO_VOLUMES = "ApontamentoVolumes";
    final static String ETAPA_PRODUCAO = "EtapaProducao";
    final static String FORMULA_TAM_LOTE = "FormulaTamLote";
    final static String VARIAVEL_TAM_LOTE = "VariavelTamLote";
    final static String INDICADOR_OEE = "IndicadorOEE";
    final static String INSTANCIA_ITEM_NOTA = "InstanciaItemNota";
    final static String ITEM_NOTA_LANCAMENTO_OP = "ItemLancamentoOPItemNota";
    final static String SUB_PRODUTO_LANCAMENTO_OP = "SubProdutoLancamentoOP";
    final static String INSTANCIA_SUB_PRODUTO = "InstanciaSubProduto";
    final static String MOTIVOS_PERDA_APONTAMENTO_PA = "MotivosPerdaApontamentoPA";
    final static String MOTIVOS_PERDA_APONTAMENTO_MP = "MotivosPerdaApontamentoMP";
    final static String HISTORICO_SUBSTITUICAO_MATERIAL = "HistoricoSubstituicaoMP";
    final static String DETALHE_SUBSTITUICAO_MATERIAL = "DetalheSubstituicaoMP";
    final static String ESTOQUE_SUBSTITUICAO_MATERIAL = "EstoqueSubstituicaoMP";
    final static String ANUNCIO_VAGAS = "AnuncioVagas";
    final static String ETAPAS_PROCESSO_SELECAO = "EtapasProcessoSelecao";
    final static String ETAPAS_SELECAO_CARGO = "EtapasSelecaoCargo";
    final static String ETAPAS_SELECAO_EMPRESA = "EtapasSelecaoEmpresa";
    final static String CARGOS_ETAPAS_PROCESSO = "CargosEtapasProcesso";
    final static String EMPRESAS_ETAPAS_PROCESSO = "EmpresasEtapasProcesso";
    /**
     * This value is RESTRICAO_TOP's with BK appended: RestricaoTopBK has 14 characters to
     * RestricaoTop's 12. Because of that, startsWith(RESTRICAO_TOP) is true for both values.
     */
    final static String RESTRICAO_TOP_BK = "RestricaoTopBK";
    final static String RESTRICAO_TOP = "RestricaoTop";
    final static String AVALIACAO_REQUISICAO = "AvaliacaoRequisicao";
    final static String PERFIL_REQUISICAO = "PerfilRequisicao";
    final static String REQUISICAO_PESSOAL = "RequisicaoPessoal";
    final static String REQUISICAO_SELECAO_CURRICULO = "RequisicaoSelecaoCurriculo";
    final static String SELECAO_CURRICULO = "SelecaoCurriculo";
    final static String PROCESSO_SELECAO = "ProcessoSelecao";
    final static String CURRICULO = "Curriculo";
    final static String CANDIDATO = "Candidato";
    final static String ETAPA_PERSONALIZADA = "EtapaPersonalizada";
    final static String STATUS_ETAPAS = "StatusEtapas";
    final static String PRODUTO_MATERIA_PRIMA = "ProdutoMateriaPrima";
    final static String CONFERENCIA_CODBAR_COMPOSTO = "ConferenciaCodBarComposto";

    final static String ANEXO_SISTEMA = "AnexoSistema";
    final static String AVISO_SISTEMA = "AvisoSistema";
    final static String CONFIGURACAO_KIT_INDEPENDENTE = "ConfiguracaoKit";
    final static String SERVIDOR_SMTP = "ServidorSMTP";
    final static String ENTIDADES_RECENTES_FAVORITAS = "EntidadesRecentesFavoritas";
    final static String SCRIPT_INI_SISTEMA = "ScriptIniSistema";
    final static String DBEXPLORER_QUERY = "DbExplorerQuery";
    final static String NOTIFICACAO_GAPS_GESTAO = "NotificacaoGapsGestao";
    final static String GADGET = "Gadget";
    final static String RESPOSTA_AVISO_SISTEMA = "RespostaAvisoSistema";
    final static String DOCUMENTO_ASSINADO = "DocumentoAssinado";
    final static String DOCUMENTO_ASSINADO_EXCLUIDO = "DocumentoAssinadoExcluido";
    final static String CERTIFICADO_DIGITAL = "CertificadoDigital";
    final static String USUARIO_FIREBASE_MESSAGING = "UsuarioFirebaseMessaging";
    final static String HISTORICO_ASSINATURA_DIGITAL = "HistoricoAssinaturaDigital";
    final static String DASHBOARD_GADGET = "DashboardGadget";
    /**
     * The four GadgetBia values here extend GADGET's value, so startsWith(GADGET) matches them and
     * Gadget itself. DASHBOARD_GADGET's value ends in Gadget instead, and that test does not match
     * it.
     */
    final static String GADGET_BIA_INFORMACAO = "GadgetBiaInformacao";
    final static String GADGET_BIA_PARAMETRO = "GadgetBiaParametro";
    final static String GADGET_BIA_CONHECIMENTO = "GadgetBiaConhecimento";
    final static String GADGET_BIA_VINCULO = "GadgetBiaVinculo";
    final static String MODELO_EMAIL = "ModeloEmail";
    final static String CONTA_SMS = "ContaSMS";
    final static String CONSOLIDADOR_DADOS = "ConsolidadorDados";
    final static String CONFIGURACAO_DFE = "ConfiguracaoDFe";
    final static String GNRE_UNIDADE_FEDERATIVA = "GNREUnidadeFederativa";
    final static String EXTRATOR_DADOS = "ExtratorDados";
    final static String PRODUTO_DIVERGENTE = "ProdutoDivergente";
    final static String ESTATISTICAS_JOB = "EstatisticasJob";
    final static String CONFIGS_OAUTH = "ConfigsOAuth";
    final static String IMAGEM = "Imagem";
    final static String ACESSO_REMOTO = "AcessoRemoto";
    final static String LOG_PROTECAO_DADOS = "LogProtecaoDados";
    final static String LOG_ACEITE_PROTECAO_DADOS = "LogAceiteProtecaoDados";
    final static String REGISTRO_MODIFICACOES = "RegistroModificacoes";
    final static String TELEMETRIA_DA_APLICACAO = "TelemetriaDaAplicacao";
    final static String THREADS_DO_SISTEMA = "ThreadsDoSistema";
    final static String ESTATISTICAS_DE_THREAD = "EstatisticasDeThreads";
    final static String LONG_OPS_CONFIG = "LongOpsConfig";
    final static String PESQUISA_INTELIGENTE = "PesquisaInteligente";
    final static String INST_PESQUISA_INTELIGENTE = "InstanciaPesquisaInteligente";
    final static String CONSOLIDAR_EVENTOS_BD = "ConsolidarEventosBD";
    final static String PESQUISA_INTELIGENTE_FILA = "PesquisaInteligenteFila";
    final static String IMAGEM_ALTERNATIVA_PRODUTO = "ImagemAlternativaProduto";
    final static String PERSONALIZACAO_INTER_STORE = "PersolznternalizacaoStore";

    final static String CANCELAMENTO_NFSE = "CancelamentoNFSe";

    final static String COMERCIAL_PRODDUTO = "ComercialProduto";
    final static String PARCEIRO_INSTALACAO = "ParceiroInstalacao";
    final static String CONTRATO_SERVICO = "ContratoServico";
    final static String GRUPO_INSTALACAO = "GrupoInstalacao";

    final static String PADRAO_CLASSIFICACAO = "PadraoClassificacao";
    final static String QUEBRA_APURACAO_CONTRATOS = "QuebraApuracaoContratos";
    final static String REGISTRO_AMOSTRAS = "RegistroAmostras";
    final static String GIRO_PRODUTO = "GiroProduto";

    final static String EMAIL_BOLETOS = "EmailBoletos";

    final static String LOCAL_ESTOQUE = "LocalEstoque";
    final static String AJUSTE_APURACAO = "AjusteApuracao";
    final static String AJUSTE_DOCUMENTOS = "AjusteDocumentos";
    final static String NOTAS_AJUSTE_APURACAO = "NotasAjusteApuracao";
    final static String ALIQUOTA_ICMS = "AliquotaICMS";
    final static String CLASSIFICACAO_FISCAL_OPERACAO = "ClassificacaoFiscalOperacao";
    final static String ALIQUOTA_INTERNA_DESTINO = "AliquotaInternaDestino";
    final static String EMPRESA_PRODUTO_IMPOSTO = "EmpresaProdutoImpostos";
    final static String PARCEIRO_DESTINO = "ParceiroDestino";
    /**
     * This value is the next line's value with Top in front, "Top" + "NaturezaOperacaoMunicipio".
     * A endsWith(NATUREZA_OPERACAO_MUNICIPIO) test is therefore true for both values, and equals
     * is needed to tell them apart.
     */
    final static String TOP_NATUREZA_OPERACAO_MUNICIPIO = "TopNaturezaOperacaoMunicipio";
    final static String NATUREZA_OPERACAO_MUNICIPIO = "NaturezaOperacaoMunicipio";

    final static String AGENDAMENTO_TAREFA = "AgendamentoTarefa";

    final static String HISTORICO_ENVIO_NOTA_SEFAZ = "HistoricoEnvioNotaSefaz";
    final static String OBRIGACOES_ICMS_ST_RECOLHER = "ObrigacoesICMSSTRecolher";

    final static String GRUPO_PRODUTO_ICMS_EMPRESA = "GrupoProdutoIcmsEmpresa";

    final static String SEQUENCIA_LOTE = "SequenciaLote";
    final static String REGISTRO_ISS = "RegistroIss";
    final static String IMPORTACAO_XML_NOTAS = "ImportacaoXMLNotas";
    final static String FRETE_NOTA_FINANCEIRO = "FreteNotaFinanceiro";
    final static String PROCESSO = "Processo";
    final static String ARQUIVO_CTE = "ArquivoCTe";
    final static String RELACAO_ITEM_CTE = "RelacaoItemCTe";
    final static String NOTA_PENDENTE_AUTORIZACAO = "NotaPendenteAutorizacao";
    final static String PARTILHA_SIMPLES_NACIONAL = "PartilhaSimplesNacional";
    /**
     * PartilhaSimplesNacXEmp does not begin with PARTILHA_SIMPLES_NACIONAL's value. The two agree
     * for their first 18 characters, PartilhaSimplesNac, and then part, so
     * startsWith(PARTILHA_SIMPLES_NACIONAL) is false for this value.
     */
    final static String PARTILHA_SIMPLES_NACIONAL_EMP = "PartilhaSimplesNacXEmp";
    final static String NATUREZA_PROJETO_CTA_CONTABIL = "NaturezaProjetoCtaContabil";

    final static String NUMERO_ATO_CONC_DRAWBACK = "NumeroAtoConcDrawBack";
    /**
     * Six of the seven values in this run end in MDFE, all in capitals;
     * CodigoIdentOperacaoTransporte has no such ending. MotoristaMDF and NotasMDF end in MDF, and
     * DocumentoNaoProcessadoMDe, MensagensMDe and LogRegistrosMDe end in MDe. Because comparison
     * is case-sensitive, an endsWith test on one of these endings matches none of the other two
     * groups.
     */
    final static String PRODUTO_PERIGOSO_NOTA_MDFE = "ProdutoPerigosoNotaMDFE";
    final static String SEGURO_MDFE = "SeguroMDFE";
    final static String AVERBACAO_SEGURO_MDFE = "AverbacaoSeguroMDFE";
    final static String CODIGO_IDENT_OPERACAO_TRANSPORTE = "CodigoIdentOperacaoTransporte";
    final static String VALE_PEDAGIO_MDFE = "ValePedagioMDFE";
    final static String CONTRATANTE_MDFE = "ContratanteMDFE";
    final static String LACRE_MDFE = "LacreMDFE";

    final static String NSU_FALTANTE = "NSUFaltante";
    final static String MENSAGENS_MDE = "MensagensMDe";

    final static String LOG_REGISTROS_MDE = "LogRegistrosMDe";
    final static String CATEGORIA_LANCAMENTO_BANCARIO = "CategoriaLancamentoExtrato";
    final static String CNAE_EMPRESA = "CNAEEmpresa";
    final static String CODIGO_ITEM_IPM = "CodigoItemIPM";
    final static String USO_SEPARACAO = "UsoSeparacao";
    final static String SEPARACAO_FATURAMENTO = "SeparacaoFaturamento";
    final static String EVENTO_PERIODICO = "EventoPeriodico";
    final static String PARCEIRO_ENTREGA = "ParceiroEntrega";
    final static String EMAIL_RECIVER = "EmailReciver";
    final static String AJUSTE_IPI = "AjusteIpi";
    final static String ITEM_AJUSTE_IPI = "ItemAjusteIpi";
    final static String IMPOSTO = "Imposto";
    final static String PRODUTO_MUDANCA_TRIBUTACAO = "ProdutoMudancaTributacao";
    final static String NOTAS_MUDANCA_TRIBUTACAO = "NotasMudancaTributacao";
    final static String INVENTARIO_MUDANCA_TRIBUTACAO = "InventarioMudancaTributacao";
    final static String PLANEJAMENTO_META_ORCAMENTO = "PlanejamentoMetaOrcamento";
    final static String CHECKOUT_ITEM = "CheckoutItem";
    final static String CHECKOUT_CABECALHO = "CheckoutCabecalho";
    final static String TABELA_CPRB = "TabelaCPRB";
    final static String AJUSTES_CPRB = "AjustesCPRB";
    final static String DETALHES_AJUSTES_CPRB = "DetalhesAjustesCPRB";
    final static String NOTAS_AJUSTES_CPRB = "NotasAjustesCPRB";
    final static String INFORMACAO_DECLARACAO_EXPORTACAO = "InformacaoDeclaracaoExportacao";
    final static String INFORMACAO_REGISTRO_EXPORTACAO = "InformacaoRegistroExportacao";
    final static String INFORMACAO_NOTA_EXPORTACAO = "InformacaoNotaExportacao";
    final static String ITEM_COTACAO = "ItemCotacao";
    final static String ALIQUOTA_IPI = "AliquotaIPI";
    final static String IPI_PRODUTO_PARCEIRO = "IpiProdutoParceiro";
    final static String IPI_NCM = "IpiNCM";

    final static String BOLETO_RAPIDO = "BoletoRapido";
    final static String BOLETO_RAPIDO_HIST = "BoletoRapidoHist";
    final static String EVENTOS_COBRANCA = "EventosCobranca";
    final static String REGUA_COBRANCA = "ReguaCobranca";
    final static String TEF_PENDENTE = "TEFPendente";
    final static String CHEQUE = "Cheque";
    final static String EVENTOS_CHEQUE = "EventosCheque";

    final static String REGIME_APUR_CONTRIB_SOC_APRO_CRED = "RegimeApurContribSocAproCred";

    final static String ALIQUOTA_PIS_COFINS_CSSL = "AliquotaPisCofinsCssl";
    final static String DOC_REFERENCIADO_PORT_IMPORTACAO = "DocReferenciadoPortImportacao";
    final static String UNIDADE_MOV_AMAZENAGEM_PRODUTO = "UnidadeMovArmazenagemProduto";
    final static String UNIDADE_MOVIMENTACAO_ARMAZENAGEM = "UnidadeMovimentacaoArmazenagem";

    final static String CREDITO_PIS_COFINS = "CreditoPisCofins";
    final static String CREDITO_UTILIZADO_PIS_COFINS = "CreditoUtilizadoPisCofins";

    final static String GUIA_TRANSPORTE_VALORES = "GuiaTransporteValores";
    final static String INFORMACOES_GTV = "InformacoesGTV";
    final static String ESPECIES_GTV = "EspeciesGTV";
    final static String CONFIGURACAO_TOKEN_PRODUTO = "ConfiguracaoTokenProduto";
    final static String CAMPOS_TOKEN_PRODUTO = "CamposTokenProduto";

    /**
     * The six values below are this value with the register code from each name appended, so
     * "PortariaCat42" + "R0150" gives PortariaCat42R0150. A startsWith(PORTARIA_CAT42) test
     * matches all seven constants in the run.
     */
    final static String PORTARIA_CAT42 = "PortariaCat42";
    final static String PORTARIA_CAT42_R0000 = "PortariaCat42R0000";
    final static String PORTARIA_CAT42_R0150 = "PortariaCat42R0150";
    final static String PORTARIA_CAT42_R0200 = "PortariaCat42R0200";
    final static String PORTARIA_CAT42_R1050 = "PortariaCat42R1050";
    final static String PORTARIA_CAT42_R1100 = "PortariaCat42R1100";
    final static String PORTARIA_CAT42_R1200 = "PortariaCat42R1200";

    /**
     * The five register values below are this 25-character base followed by the register code from
     * each name, for example DemonsApurRessarcimentoSTR0190. Each of them is 30 characters long,
     * and all five start with this base value, so a prefix test on it cannot single out one
     * register.
     */
    final static String DEMONS_APUR_RESSARCIMENTO_ST = "DemonsApurRessarcimentoST";
    final static String DEMONS_APUR_RESSARCIMENTO_ST_R0000 = "DemonsApurRessarcimentoSTR0000";
    final static String DEMONS_APUR_RESSARCIMENTO_ST_R0005 = "DemonsApurRessarcimentoSTR0005";
    final static String DEMONS_APUR_RESSARCIMENTO_ST_R0100 = "DemonsApurRessarcimentoSTR0100";
    final static String DEMONS_APUR_RESSARCIMENTO_ST_R0190 = "DemonsApurRessarcimentoSTR0190";
    final static String DEMONS_APUR_RESSARCIMENTO_ST_R0200 = "DemonsApurRessarcimentoSTR0200";
    final static String LIGACAO_NOTA_SAIDA_ENTRADA = "LigacaoNotasSaidasEntradas";
    /**
     * AjustesDocumentos differs from AJUSTE_DOCUMENTOS's value, AjusteDocumentos, by a single s
     * after Ajuste. The two are separate values of 17 and 16 characters, and using one constant in
     * place of the other compiles without complaint while naming the other entity.
     */
    final static String AJUSTES_DOCUMENTOS = "AjustesDocumentos";
    final static String INUTILIZACAO_NFE = "InutilizacaoNFE";
    final static String TAREFA_INUTILIZACAO_DOCUMENTO = "TarefaInutilizacaoDocumento";
    final static String PESO_CONFERENCIA = "PesoConferencia";
    final static String APURACAO_RECEITA_MENSAL = "ApuracaoReceitaMensal";
    final static String NOTAS_APURACAO_RECEITA_MENSAL = "NotasApuracaoReceitaMensal";
    final static String APURACAO_SIMPLES_NACIONAL = "ApuracaoSimplesNacional";
    final static String FORMULA_DIFERENCIAL_ALIQUOTA = "FormulaDiferencialAliquota";
    final static String FORMULA_CALCULO_DIFAL = "FormulaCalculoDifal";

    /**
     * The letters NFE are written Nfe in this value, NFe in ArquivoNFe and NFE in InutilizacaoNFE
     * above. Because comparison is case-sensitive, endsWith("NFe") matches only the ArquivoNFe
     * value among these three, so a suffix test keyed on one spelling misses the others.
     */
    final static String REJEICAO_NFE = "RejeicaoNfe";
    final static String CARRINHO = "Carrinho";
    final static String TOTALIZADOR_ADICIONAL = "TotalizadorAdicional";
    final static String APURACAO_DIVERGENCIA_ICMSST = "ApuracaoDivergenciaICMSST";
    final static String ITEM_DIVERGENCIA_ICMSST = "ItemDivergenciaICMSST";
    final static String IMPOSTO_RASTREAMENTO_ESTOQUE = "ImpostoRastreamentoEstoque";
    final static String ERRO_RASTREAMENTO_ESTOQUE = "ErroRastreamentoEstoque";
    final static String ERRO_APURACAO_ST_ANTERIOR_POR_MEDIA = "ErroApuracaoSTAnteriorPorMedia";
    /**
     * The name begins with FILA_MSG, but FILA_MSG's value is MSDFilaMensagem while this one is
     * IteracaoFilaMsgCotacao. The two values share no prefix and spell the middle word
     * differently, Mensagem against Msg.
     */
    final static String FILA_MSG_COTACAO = "IteracaoFilaMsgCotacao";

    final static String ALTERACAO_CADASTRAL_ENOTAS = "AlteracaoCadastralEnotas";
    final static String EFD_CONTRIBUICOES = "EFDContribuicoes";
    final static String LIVRO_CD_PRODUTOR_RURAL_Q100 = "LivroCDProdutorRuralRQ100";
    final static String LIVRO_CD_PRODUTOR_RURAL_Q200 = "LivroCDProdutorRuralRQ200";
    final static String ANTECIPACAO_RECEBIVEIS = "AntecipacaoRecebiveis";
    final static String MANIFESTO_PGTO_FRETE = "ManifestoPgtoFrete";
    final static String MANIFESTO_COMP_PGTO_FRETE = "ManifestoCompPgtoFrete";
    final static String MANIFESTO_PRAZO_PGTO_FRETE = "ManifestoPrazoPgtoFrete";
    final static String URL_PARA_SERVICOS = "UrlServicos";

    final static String PROPRIEDADES_DE_INSTANCIA = "PropriedadesDeInstancia";

    final static String CONFIGURACAO_ESTRUTURA_PLANILHA = "ConfiguracaoEstruturaPlanilha";

    final static String CONFIGURACAO_LAYOUT_VENDA_RAPIDA = "LayoutVendaRapida";
    /**
     * This value is CONFIGURACAO_TOKEN_PRODUTO's value with VR appended,
     * "ConfiguracaoTokenProduto" + "VR", and CamposTokenProdutoVR below extends
     * CAMPOS_TOKEN_PRODUTO's value the same way. A startsWith test on either plain value is true
     * for both members of its pair.
     */
    final static String CONFIGURACAO_TOKEN_PRODUTO_VR = "ConfiguracaoTokenProdutoVR";
    final static String CAMPOS_TOKEN_PRODUTO_VR = "CamposTokenProdutoVR";
    final static String CABECALHO_VENDA_RAPIDA = "CabecalhoVendaRapida";
    /**
     * Where this name has VENDA_RAPIDA, the value ends in VR and also gains Pedido, giving
     * ItemPedidoVR. CABECALHO_VENDA_RAPIDA and FINANCEIRO_VENDA_RAPIDA keep VendaRapida in full,
     * so no single spelling covers this block.
     */
    final static String ITEM_VENDA_RAPIDA = "ItemPedidoVR";
    final static String FINANCEIRO_VENDA_RAPIDA = "FinanceiroVendaRapida";
    final static String RESSUPRIMENTO_SAZONALIDADE = "RessuprimentoSazonalidade";
    final static String RESSUPRIMENTO_FILIAL_DEST = "RessuprimentoFilialDestino";
    final static String CABECALHO_NOTA_MODELO = "CabecalhoNotaModelo";
    final static String CERTIFICADO_PIX = "CertificadoPix";
    final static String DEPENDENTE_IR = "DependenteIR";
    final static String COMP_FINANC_REINF = "CompFinancReinf";
    final static String CABECALHO_NOTA_VENDA_MAIS = "CabecalhoNotaVendaMais";
    final static String FINANCEIRO_VENDA_MAIS = "FinanceiroVendaMais";

    final static String FILA_INTEGRACAO_VENDA_MAIS = "FilaIntegracaoVendaMais";
    /**
     * The history values cannot all be built by prefixing the rate values. "Historico" +
     * ALIQUOTA_IPI gives HistoricoAliquotaIPI, which equals HISTORICO_ALIQUOTA_IPI. "Historico" +
     * ALIQUOTA_ISS gives HistoricoAliquotaISS, which does not equal HistoricoAliquotaIss. For this
     * line, "Hist" + ALIQUOTA_PIS_COFINS_CSSL is what reproduces the value.
     */
    final static String HISTORICO_ALIQUOTA_PIS_COFINS_CSSL = "HistAliquotaPisCofinsCssl";
    final static String HISTORICO_ALIQUOTA_ISS = "HistoricoAliquotaIss";
    final static String HISTORICO_ALIQUOTA_ICMS = "HistoricoAliquotaIcms";
    final static String HISTORICO_ALIQUOTA_IPI = "HistoricoAliquotaIPI";
    final static String LOTE_NOTA_FISCAL_ELETRONICA = "LoteNotaFiscalEletronica";
    final static String MOTIVO_SUBSTITUICAO_NFSE = "MotivoSubstituicaoNfse";
    final static String CODIGO_ITEM_NFCOM = "CodigoItemNFCom";
    final static String DIRF = "Dirf";
    final static String EFD_FISCAL = "EFDFiscal";
    final static String DIME_SC = "DimeSC";
    final static String TOTAL_LIVRO_FISCAL = "TotalLivroFiscal";
    final static String NOTA_CANCELADA_VENDA_MAIS = "NotaCanceladaVendaMais";
    final static String CONTINGENCIA = "Contingencia";
    final static String NOTA_CONTINGENCIA = "NotaContingencia";
    final static String PRORROGACAO_VENDA_MAIS = "ProrrogacaoVendaMais";
    final static String ACAO_AGENDADA = "AcaoAgendada";
    final static String MODULO_ADICIONAL = "ModuloAdicional";
    final static String META_GESTAO_INDICADORES = "MetaGestaoIndicadores";
    final static String PLANO_ACAO = "PlanoAcao";
    final static String AGENTE = "Agente";
    final static String PERMISSAO_AGENTE = "PermissaoAgente";
    final static String CONSOLIDACAOACESSOS = "ConsolidacaoAcessos";
    final static String PROCESSO_ADM_JUDICIAL = "ProcessoAdmJudicial";

    /**
     * CabecalhoReinf, EvtLoteReinf, EvtFilaReinf and ProcessoAdmJudicialReinf in this block, and
     * CompFinancReinf further up, all end in Reinf. The two event constants below have names that
     * begin with EVENTO while their values begin with Evt, so a text search for Evento finds their
     * names but not their values.
     */
    final static String CABECALHO_REINF = "CabecalhoReinf";
    final static String EVENTO_LOTE_REINF = "EvtLoteReinf";
    final static String EVENTO_FILA_REINF = "EvtFilaReinf";
    final static String FECHAMENTO_EVENTO_PERIODICO = "FechamentoEventoPeriodico";
    final static String FECH_REAB_EVENTO_PERIODICO_4000 = "FechamentoReabEventoPeriod";
    final static String REABERTURA_EVENTO_PERIODICO = "ReaberturaEventoPeriodico";
    final static String INFORMACAO_CONTRIBUINTE = "InformacaoContribuinte";
    /**
     * This value is PROCESSO_ADM_JUDICIAL's value with Reinf appended, so
     * startsWith(PROCESSO_ADM_JUDICIAL) matches both, although the two constants are separate
     * entries.
     */
    final static String PROCESSO_ADM_JUDICIAL_REINF = "ProcessoAdmJudicialReinf";
    final static String RET_CONTRIB_SERVICO_TOMADO = "RetContribServicoTomado";
    final static String RET_CONTRIB_SERVICO_PRESTADO = "RetContribServicoPrestado";
    final static String COM_PRODUCAO_PRODUTOR_RURAL = "ComProducaoProdutorRural";
    final static String CONTRIB_PREV_RECEITA_BRUTA = "ContribPrevReceitaBruta";
    final static String RESUMO_POR_REFERENCIA = "ResumoPorReferencia";
    final static String CONSOLIDADO_POR_REFERENCIA = "ConsolidadoPorReferencia";
    final static String REC_RECEBIDOS_ASSO_DESP = "RecRecebidosAssoDesp";
    final static String REC_REPASSADOS_ASSO_DESP = "RecRepassadosAssoDesp";
    final static String AQUISICAO_PRODUCAO_PROD_RURAL = "AquisicaoProducaoProdRural";
    final static String RETENCAO_RECEBIMENTO = "RetencaoRecebimento";
    final static String DETALHAMENTO_NATUREZAS_RENDIMENTO = "DetalhesNaturezaRendimento";
    /**
     * The three values here share the prefix PagCredBeneficiario and end in PessoaF, PessoaJ or
     * NaoIdent. PAGAMENTOS_BENEFICIARIOS_NAO_IDENTIFICADOS a few lines down has the value
     * PagamentosNaoIdentificados, which the third constant here does not share, and
     * startsWith("PagCred") does not match it.
     */
    final static String PAGAMENTO_CREDITO_BENEFICIARIO_PF = "PagCredBeneficiarioPessoaF";
    final static String PAGAMENTO_CREDITO_BENEFICIARIO_PJ = "PagCredBeneficiarioPessoaJ";
    final static String PAGAMENTO_CREDITO_BENEFICIARIO_N_ID = "PagCredBeneficiarioNaoIdent";
    final static String DETALHAMENTO_RECEBIMENTO_RENDIMENTO = "DetalhamentoRecebimento";
    /**
     * The value begins with Proc where the name begins with PROCESSOS, and has Ret where the name
     * has RETENCAO. A text search for Processos or Retencao therefore finds the constant's name
     * but not its value.
     */
    final static String PROCESSOS_RELACIONADOS_NAO_RETENCAO = "ProcRelacionadosNaoRetTributos";
    final static String ENTIDADES_LIGADAS = "EntidadesLigadas";
    final static String PAGAMENTOS_BENEFICIARIOS_NAO_IDENTIFICADOS = "PagamentosNaoIdentificados";
	final static String ADVOGADOS_PROCESSOS_JURIDICOS = "AdvogadosProcessosJuridicos";

	/**
	 * A startsWith("PrevisaoVendas") test matches four of the seven values in this block:
	 * Agendamento, Execucoes, Dados and Grupo. The three PrevisaoVariaveis values fall outside it,
	 * and startsWith("Previsao") would also reach PREVISAO_ENTREGA far above.
	 */
	final static String PREVISAO_VENDAS_AGENDAMENTO = "PrevisaoVendasAgendamento";
	final static String PREVISAO_VENDAS_EXECUCOES = "PrevisaoVendasExecucoes";
	final static String PREVISAO_VARIAVEIS_ADICIONAIS = "PrevisaoVariaveisAdicionais";
	final static String PREVISAO_VENDAS_DADOS = "PrevisaoVendasDados";
	final static String PREVISAO_VARIAVEIS_MENSAIS = "PrevisaoVariaveisMensais";
	final static String PREVISAO_VARIAVEIS_DIARIAS = "PrevisaoVariaveisDiarias";
	final static String PREVISAO_VENDAS_GRUPO = "PrevisaoVendasGrupo";

	final static String SINCRONIZADOR_VERSOES_MOBILE = "SincronizadorVersoesMobile";

	final static String PROCESSO_NEGOCIO = "ProcessoNegocio";
	final static String GRUPO_PROCESSO = "GrupoProcesso";
	final static String ELEMENTO_PROCESSO = "ElementoProcesso";
	final static String PROPRIEDADE_ELEMENTO_PROCESSO = "PropriedadeElementoProcesso";
	final static String USUARIO_CANDIDATO_PROCESSO = "UsuarioCandidatoProcesso";
	final static String VARIAVEL_PROCESSO = "VariavelProcesso";
	final static String PROPRIEDADE_VARIAVEL_PROCESSO = "PropriedadeVariavelProcesso";
	final static String EVENTO_PROCESSO_NEGOCIO = "EventoProcessoNegocio";
	final static String RELATORIO_FORMATADO_ATIVIDADE = "RelatorioFormatadoAtividade";
	final static String DASHBOARD_FLOW = "DashBoardFlow";
	final static String PROCESSO_DEPENDENTE = "ProcessoDependente";
	final static String PRAZO_VENCIMENTO_TAREFA = "PrazoVencimentoTarefa";
	final static String PRAZO_VENCIMENTO_ALERTA = "PrazoVencimentoAlerta";
	final static String FORMULARIO_PROCESSO_NEGOCIO = "FormularioProcessoNegocio";
	final static String INSTANCIA_PROCESSO = "InstanciaProcesso";
	final static String INSTANCIA_TAREFA = "InstanciaTarefa";
	final static String INSTANCIA_VARIAVEL = "InstanciaVariavel";
    final static String APONTAMENTO_EXECUCAO_TAREFA = "ApontamentoExecucaoTarefa";
    final static String HISTORICO_INSTANCIA_PROCESSO = "HistoricoInstanciaProcesso";
    final static String COMPARTILHAMENTO_PROCESSO = "CompartilhamentoProcesso";
    final static String SLA_PROCESSO_NEGOCIO = "SLAProcessoNegocio";
    final static String ALERTA_SLA = "AlertaSLA";
    final static String LOG_SLA_PROCESSONEGOCIO = "LogSLAProcessoNegocio";
    final static String TELA_NATIVA_FLOW = "TelaNativaFlow";
    final static String CREDENCIAIS_PROCESSO = "CredenciaisProcesso";
    final static String VIEW_LISTA_TAREFA = "ViewListaTarefa";
    final static String VIEW_SOLICITACAO = "ViewSolicitacao";
    /**
     * A startsWith(PESAGEM) test is true for PesagemMultipla and PesagemAvulsa as well as for
     * Pesagem itself. It is false for PESAGEMITENS, whose value, ItensPesagem, puts the words in
     * the opposite order from its name.
     */
    final static String PESAGEM = "Pesagem";
    final static String PESAGEMMULTIPLA = "PesagemMultipla";
    final static String PESAGEMAVULSA = "PesagemAvulsa";
    final static String PESAGEMITENS = "ItensPesagem";
    final static String LAUDO_CLASSIFICACAO = "LaudoClassificacao";
    final static String CONTROLE_PORTARIA = "ControlePortaria";
    final static String CONTRATO_ARMAZENAGEM = "ContratoArmazenagemGeral";
    final static String CONTRATOS_PORTARIA = "ContratosPortaria";
    final static String FIXACAO = "Fixacao";
    final static String AGENTE_GENERICO = "AgenteGenerico";
    final static String AGENTE_GENERICO_USUARIO = "AgenteGenericoUsuario";
    final static String NCM = "Ncm";

    final static String CADASTRO_EQUIPAMENTO_FISCAL = "CadastroEquipamentoFiscal";
    final static String CADASTRO_SAT = "CadastroSat";
    final static String CADASTRO_MFE = "CadastroMfe";

    /**
     * The three gateway values share only the opening Config. A startsWith(CONFIGURACAO_GATEWAY)
     * test is false for ConfigGatewayFin and ConfigGatewayCab, which continue with Gateway rather
     * than uracao, so each value must be compared on its own.
     */
    final static String CONFIGURACAO_GATEWAY = "ConfiguracaoGateway";
    final static String CONFIGURACAO_GATEWAY_FINANCEIRO = "ConfigGatewayFin";
    final static String CONFIGURACAO_GATEWAY_CABECALHO = "ConfigGatewayCab";

    /**
     * The three Dctf values are DctfRegistro followed by the register code from each name, R11,
     * R12 or R14, so startsWith("DctfRegistroR1") matches these three.
     */
    final static String DCTF_REGISTRO_R11 = "DctfRegistroR11";
    final static String DCTF_REGISTRO_R12 = "DctfRegistroR12";
    final static String DCTF_REGISTRO_R14 = "DctfRegistroR14";
    final static String ITEM_NOTA_PERDA_PROD = "ItemNotaPerdaProducao";
    final static String PREACORDO_VERBA = "PreAcordoVerba";
    final static String FINANCEIRO_OCORRENCIA_VENDAMAIS = "FinanceiroOcorrenciaVendaMais";
    final static String CADASTRO_PDV = "CadastroPDV";
    final static String RELACAO_PDV_USUARIO = "RelacaoPDVUsuario";
    /**
     * The value is written the same as the constant's name, in capitals with an underscore, unlike
     * the camel-case values around it. Any comparison against it must use that exact spelling, and
     * OcorrenciaGc or OcorrenciaGC would not match.
     */
    final static String OCORRENCIA_GC = "OCORRENCIA_GC";
    final static String CONFERENCIA_FECHAMENTO_CAIXA = "ConferenciaFechamentoCaixa";
    /**
     * ImpostoItemVR and IMPOSTO_ITEM_NOTA's value, ImpostoItemNota, agree for their first 11
     * characters, ImpostoItem, so startsWith("ImpostoItem") matches both. endsWith("VR") matches
     * this value together with ItemPedidoVR, ConfiguracaoTokenProdutoVR and CamposTokenProdutoVR.
     */
    final static String IMPOSTO_ITEM_VENDA_RAPIDA = "ImpostoItemVR";
}
