/*
 * Declares a flat set of string constants, each pairing an upper-case Java identifier with a
 * mixed-case entity name, so other code can reference an entity by constant instead of by literal.
 * The interface holds no methods and no state. Every field is implicitly public, static and final,
 * and each is initialized with a string literal. Each is therefore a compile-time constant that
 * the compiler copies into any class that reads it, so a changed value only reaches callers after
 * they are recompiled. A constant's identifier and its value do not always match word for word, so
 * any lookup by value must use the string on the right.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

/**
 * Having no methods, this interface gives an implementing class no obligations beyond
 * Serializable. Such a class can use the constants unqualified and becomes an instance of
 * Serializable, while any other class refers to them as DynamicEntityNames.NAME. Because every
 * field is a constant expression, each is also legal as a case label in a switch on String and as
 * an annotation element value.
 */
public interface DynamicEntityNames extends Serializable {
	/**
	 * The explicit public static final modifiers, here and on every line below, restate what the
	 * language already applies to interface fields; removing them changes nothing at run time or
	 * at compile time.
	 */
	public static final String BOTAO_ACAO = "BotaoAcao";
	public static final String ACERTO_FRETE = "AcertoFrete";
	public static final String ACOMPANHAMENTO_NOTA = "AcompanhamentoNota";
	public static final String ADIANTAMENTO_BAIXA_FINANCEIRO = "AdiantamentoBaixaFinanceiro";
	public static final String AGENDAMENTO_RELATORIO_FORMATADO = "AgendamentoRelatorioFormatado";
	/**
	 * The suffix keeps its upper-case letters in the value ("AgendaWMS"). A case-sensitive
	 * comparison such as String.equals against "AgendaWms" would not match.
	 */
	public static final String AGENDA_WMS = "AgendaWMS";
	public static final String ANEXO = "Anexo";
	public static final String ANEXO_PERGUNTA = "AnexoPergunta";
	public static final String ANEXO_MENSAGEM = "AnexoMensagem";
	public static final String ANEXO_POR_MENSAGEM = "AnexoPorMensagem";
	public static final String ARQUIVO_RELATORIO = "ArquivoRelatorio";
	public static final String BAIRRO = "Bairro";
	public static final String BANCO = "Banco";
	public static final String CABECALHO_LAUDO = "CabecalhoLaudo";
	public static final String CABECALHO_NOTA = "CabecalhoNota";
	public static final String CABECALHO_SLA = "CabecalhoSLA";
	public static final String CAMPO = "Campo";
	/**
	 * The identifier spells I18N in capitals, but the value ends in "I18n". The same holds for
	 * CONTROLE_TELA_I18N, I18N, INSTANCIA_I18N, OPCAO_CAMPO_I18N and TABELA_I18N, so a literal
	 * typed from the identifier's casing would not equal the value.
	 */
	public static final String CAMPO_I18N = "CampoI18n";
	public static final String CAMPO_LIGACAO = "CampoLigacao";
	public static final String CARACTERISTICA_CLASSIFICACAO = "CaracteristicaClassificacao";
	public static final String CARGO = "Cargo";
	public static final String CENTRO_RESULTADO = "CentroResultado";
	/**
	 * Unlike most values here, this one is entirely upper case ("CEP"), matching the identifier
	 * exactly.
	 */
	public static final String CEP = "CEP";
	public static final String CIDADE = "Cidade";
	public static final String CLASSIFICACAO_PRODUTO = "ClassificacaoProduto";
	public static final String COMISSAO_VENDEDOR_GRUPO = "ComissaoVendedorGrupo";
	public static final String COMISSAO_MULTIPLA = "ComissaoMultipla";
	public static final String COLETA_ENTREGA_POR_NOTA = "ColetaEntregaPorNota";
	/**
	 * The value is shorter than the identifier and ends in "Parc", so a text search for
	 * "ComplementoParceiro" will not find places that use the literal directly.
	 */
	public static final String COMPLEMENTO_PARCEIRO = "ComplementoParc";
	public static final String CONFERENCIA_CEGA = "ConferenciaCega";
	public static final String CONFIGURACAO_EMPRESA = "ConfiguracaoEmpresa";
	public static final String CONFIGURACAO_RECURSO = "ConfiguracaoRecurso";
	public static final String CONFIGURACAO_USUARIO = "ConfiguracaoUsuario";
	public static final String CONTATO = "Contato";
	public static final String CONTATO_PROSPECT = "ContatoProspect";
	public static final String CONTA_BANCARIA = "ContaBancaria";
	public static final String CONTRATO = "Contrato";
	public static final String CONTROLE_ENTREGA = "ControleEntrega";
	public static final String CONTROLE_NUMERACAO = "ControleNumeracao";
	public static final String CONTROLE_PONTO = "ControlePonto";
	public static final String CONTROLE_TELA_I18N = "ControleTelaI18n";
	public static final String CUSTO = "Custo";
	public static final String CUSTO_TARIFA_CIP = "CustoTarifaCIP";
	public static final String DEFINICAO_NO_ESTRUTURA = "DefinicaoNoEstrutura";
	public static final String DEPARTAMENTO = "Departamento";
	public static final String DESCONTO = "Desconto";
	/**
	 * From this entry on, the constants no longer follow alphabetical order. Search the whole
	 * interface before adding one: a repeated identifier fails to compile, but a new identifier
	 * with a value already in use compiles and silently names the same entity.
	 */
	public static final String ORIGEM_ATENDIMENTO = "OrigemAtendimento";
	public static final String PRECO_CONTRATO = "PrecoContrato";
	public static final String BLOCOS_ESCRITURACAO_FISCAL = "BlocosEscrituracaoFiscal";
	public static final String REGISTROS_ESCRITURACAO_FISCAL = "RegistrosEscrituracaoFiscal";
	public static final String LIMITE_LIBERACAO = "LimiteLiberacao";
	public static final String OCORRENCIA_CONTRATO = "OcorrenciaContrato";
	/**
	 * The value adds "Vendedor", which the identifier omits: VALOR_COMISSAO holds
	 * "ValorComissaoVendedor".
	 */
	public static final String VALOR_COMISSAO = "ValorComissaoVendedor";
	public static final String DESCONTO_FINANCEIRO_APLICADO = "DescontoFinanceiroAplicado";
	public static final String CONFIGURACAO_META = "ConfiguracaoMeta";
	public static final String CONTA_CLIENTE = "ContaCliente";
	public static final String CADASTRO_MAQUINA = "CadastroMaquina";
	public static final String FILTRO_CALCULO_CUSTO = "FiltroCalculoCusto";
	public static final String CONTROLE_CAIXA = "ControleCaixa";
	public static final String RETORNO_MOVIMENTO_BANCARIO = "RetornoMovimentoBancario";
	/**
	 * The identifier spells out the last word, but the value ends in the abbreviation "Bco"
	 * ("DetalheRetornoMovimentoBco").
	 */
	public static final String DETALHE_RETORNO_MOVIMENTO_BANCARIO = "DetalheRetornoMovimentoBco";
	public static final String OCORRENCIA_BANCARIA_RETORNO = "OcorrenciaBancariaRetorno";
	public static final String REJEICAO = "Rejeicao";
	/**
	 * The value inserts "Servico" between the words taken from the identifier:
	 * "CacheServicoEquifax".
	 */
	public static final String CACHE_EQUIFAX = "CacheServicoEquifax";
	public static final String FORMATADOR_REMESSA = "FormatadorRemessa";
	public static final String LOG_REMESSA = "LogRemessa";
	public static final String ITEM_REMESSA = "ItemRemessa";
	public static final String FINANCEIRO_REMESSA = "FinanceiroRemessa";
	public static final String LOTE = "Lote";
	public static final String ALIQUOTA_ISS = "AliquotaISS";
	public static final String FERIADO = "Feriado";
	public static final String OCORRENCIA_BANCARIA = "OcorrenciaBancaria";
	/**
	 * The value ends with "Cadastro", which the identifier leaves out.
	 */
	public static final String EVENTO_VEICULO = "EventoVeiculoCadastro";
	public static final String COTACAO_MOEDA = "CotacaoMoeda";
	public static final String PAIS = "Pais";
	public static final String SALDO_BANCARIO = "SaldoBancario";
	public static final String DESCONTO_POR_QUANTIDADE = "DescontoPorQuantidade";
	public static final String I18N = "I18n";
	public static final String REG_IMPORTACAO_PO = "RegImportacaoPO";
	public static final String LOG_IMPORTACAO_PO = "LogImportacaoPO";
	public static final String HISTORICO_COPIA_CONFIGURACAO = "HistoricoCopiaConfiguracao";
	public static final String HISTORICO_COPIA_CONFIGURACAO_USU = "HistoricoCopiaConfiguracaoUsu";
	/**
	 * This value and the two at CONFIGURACAO_USUARIO_BK and USUARIO_BK are the values of
	 * CONFIGURACAO_RECURSO, CONFIGURACAO_USUARIO and USUARIO with "BK" appended. Each pair is two
	 * distinct strings, so code that selects one by value never picks up the other.
	 */
	public static final String CONFIGURACAO_RECURSO_BK = "ConfiguracaoRecursoBK";
	public static final String CONFIGURACAO_USUARIO_BK = "ConfiguracaoUsuarioBK";
	/**
	 * Neither this value nor PERMISSAO_BK below has an unsuffixed counterpart in this interface:
	 * there is no "ControleAcessoRelatorio" or "Permissao" value.
	 */
	public static final String CONTROLE_ACESSO_RELATORIO_BK = "ControleAcessoRelatorioBK";
	public static final String USUARIO_BK = "UsuarioBK";
	public static final String PERMISSAO_BK = "PermissaoBK";
	public static final String EVENTO_AGENDADO = "EventoAgendado";
	public static final String MOVIMENTO_MENSAL_SINTETICO = "MovimentoMensalSintetico";
	public static final String META = "Meta";
	public static final String CONTRATO_VEICULO = "ContratoVeiculo";
	public static final String IMPOSTOS_IMPORTACAO = "ImpostosImportacao";
	public static final String DECLARACAO_IMPORTACAO = "DeclaracaoImportacao";
	public static final String ADICOES_IMPORTACAO = "AdicoesImportacao";
	public static final String MANUTENCAO_PROGRAMADA = "ManutencaoProgramada";
	public static final String ITEM_LIGACAO_CONFIRMED_ORDER = "ItemLigacaoConfirmedOrder";
	public static final String IMPORTACAO_ARQUIVO_MOBIS = "ImportacaoArquivoMOBIS";
	public static final String ITEM_IMPORTACAO_MOBIS = "ItemImportacaoMOBIS";
	public static final String ITEM_NOTA_OUTBOX = "ItemNotaOutbox";
	/**
	 * The identifier is plural (VEICULOS), but the value is singular ("ModeloVeiculo"). It is the
	 * same stem as in PRODUTO_MODELO_VEICULO's value.
	 */
	public static final String MODELO_VEICULOS = "ModeloVeiculo";
	public static final String PRODUTO_MODELO_VEICULO = "ProdutoModeloVeiculo";
	/**
	 * The value is spelled "TipoSazonalidade", which differs in one letter from the identifier.
	 * Any lookup or literal comparison must use the value's spelling.
	 */
	public static final String TIPO_SAZONALISADE = "TipoSazonalidade";
	public static final String TABELA_INSS = "TabelaINSS";
	public static final String TABELA_IRPF = "TabelaIRPF";
	public static final String PARCEIRO_TABELA_PROGRESSIVA = "ParceiroTabelaProgressiva";
	public static final String CABECALHO_TABELA_IRPF_INSS = "CabecalhoTabelaIrpfInss";
	public static final String ETAPA_ESTRUTURA_PRODUCAO = "EtapaEstruturaProducao";
	public static final String ESTRUTURA_PRODUCAO = "EstruturaProducao";
	public static final String ETAPA_PLANEJAMENTO_PRODUCAO = "EtapaPlanejamentoProducao";
	public static final String PLANEJAMENTO_PRODUCAO_QUIBASA = "PlanejamentoProducaoQuibasa";
	public static final String MANIFESTO = "Manifesto"; 
	public static final String VIAGEM = "Viagem";
	/**
	 * This identifier and NOTASMDF have no underscore before the suffix. Their values keep "MDF"
	 * in capitals: "MotoristaMDF" and "NotasMDF".
	 */
	public static final String MOTORISTAMDF = "MotoristaMDF";
	public static final String NOTASMDF = "NotasMDF";
	public static final String IMPOSTO_FINANCEIRO = "ImpostoFinanceiro";
	public static final String ACESSO_IMPRESSORA = "AcessoImpressora";
	public static final String IMPRESSORA = "Impressora";
	/**
	 * The value reads "ServidorImpressao", not the word in the identifier. A search for
	 * "ServicoImpressao" will not find it.
	 */
	public static final String SERVICO_IMPRESSAO = "ServidorImpressao";
	public static final String TRABALHO_IMPRESSAO = "TrabalhoImpressao";
	public static final String POOL_IMPRESSORAS = "PoolImpressoras";
	public static final String IMPRESSORA_SUBSTITUTA = "ImpressoraSubstituta";
	public static final String UNIDADE_MEDIDA = "UnidadeMedida";
	public static final String MOTORISTA_CTE = "MotoristaCTe";
	public static final String DOCUMENTO_ANTERIOR = "DocumentoAnterior";
	public static final String SEGURO_TRANSPORTE = "SeguroTransporte";
	public static final String NOTA_CONHECIMENTO_TRANSPORTE = "NotaConhecimentoTransporte";
	public static final String TRANSPORTADORA = "Transportadora";
	public static final String TRANSPORTADORA_FINAL = "TransportadoraFinal";
	public static final String SITE = "Site";
	public static final String ARQUIVO_NFSE = "ArquivoNFSe";
	public static final String NOTA_CANCELADA = "NotaCancelada";
	public static final String CONFERENCIA_PEDIDO = "ConferenciaPedido";
	public static final String PLANEJAMENTO_ENTREGA = "PlanejamentoEntrega";
	public static final String CABECALHO_PLANEJAMENTO_ENTREGA = "CabecalhoPlanejamentoEntrega";
	public static final String ITEM_PLANEJAMENTO_ENTREGA = "ItemPlanejamentoEntrega";
	/**
	 * The value abbreviates to "ContaSincAgenda", dropping most of the middle word in the
	 * identifier.
	 */
	public static final String CONTA_SINCRONIZACAO_AGENDA = "ContaSincAgenda";
	public static final String REGRA_NEGOCIO = "RegraNegocio";
	public static final String OCORRENCIAS_MANIFESTO = "OcorrenciasManifesto";
	public static final String UFS_PERCURSO = "UFsPercurso";
	public static final String CODIGO_BARRAS = "CodigoBarras";
	public static final String IDENTIFICADOR_PRODUTO = "IdentificadorProduto";
	public static final String AREA_CONFERENCIA = "AreaConferencia";
	public static final String VIA_TRANSPORTE = "ViaTransporte";
	public static final String MULTIPLAS_DATAS_ENTREGA = "MultiplasDatasEntrega";
	public static final String PREVISAO_ENTREGA = "PrevisaoEntrega";
	/**
	 * The value carries the extra word "Serasa" ("AnaliseCreditoSerasa"), which the identifier
	 * omits.
	 */
	public static final String ANALISE_CREDITO = "AnaliseCreditoSerasa";
	/**
	 * The value has an "MSD" prefix that the identifier lacks. The same prefix appears on the
	 * values of DEST_MSG, DEST_PERF, FILA_MSG, FILA_DEST_MSG, GRUPO, MENSAGEM, MENSAGEM_RES,
	 * MSG_PERF, PERFIL, PROX_RESOL, PROX_RESOL_MSG, VARIAVEL and VAR_RESOLV.
	 */
	public static final String DESTINATARIO = "MSDDestinatario";
	public static final String DESTINATARIO_PLANEJAMENTO = "DestinatarioPlanejamento";
	public static final String DESTINATARIO_RELATORIO_FORMATADO = "DestinatarioRelatorioFormatado";
	/**
	 * Both words of the identifier are abbreviated, while the value spells them out after the MSD
	 * prefix: DEST_MSG holds "MSDDestinatarioMensagem" and DEST_PERF holds
	 * "MSDDestinatarioPerfil".
	 */
	public static final String DEST_MSG = "MSDDestinatarioMensagem";
	public static final String DEST_PERF = "MSDDestinatarioPerfil";
	public static final String DEVOLUCAO_CHEQUE = "DevolucaoCheque";
	public static final String DOCA = "Doca";
	public static final String EMPRESA = "Empresa";
	public static final String EMPRESA_FINANCEIRO = "EmpresaFinanceiro";
	public static final String EMPRESA_PESSOAL = "EmpresaPessoal";
	public static final String ENDERECO = "Endereco";
	public static final String ENDERECO_ARMAZENAGEM = "EnderecoArmazenagem";
	public static final String ENVIO_QUESTIONARIO = "EnvioQuestionario";
	public static final String EQUIPAMENTO_WMS = "EquipamentoWMS";
	public static final String ESTOQUE = "Estoque";
	/**
	 * The value drops the "Por" present in the identifier, giving "EstoqueEndereco".
	 * PRODUTO_POR_ENDERECO behaves the same way ("ProdutoEndereco").
	 */
	public static final String ESTOQUE_POR_ENDERECO = "EstoqueEndereco";
	public static final String ESTRUTURA_ORGANOGRAMA = "EstruturaOrganograma";
	public static final String ETAPA_PREDECESSORA = "EtapaPredecessora";
	public static final String ETAPA_PRODUTO = "EtapaProduto";
	public static final String ETAPA_PROJETO = "EtapaProjeto";
	public static final String EXECUTANTE_POR_FLUXO_PROCESSO = "ExecutantePorFluxoProcesso";
	public static final String EXECUTANTE_TAREFA = "ExecutanteTarefa";
	public static final String EXPECTATIVA_ESFORCO_PRE_VENDA = "ExpectativaEsforcoPreVenda";
	/**
	 * FILA_DEST_MSG below stores "MSDDestFilaMensagem". It keeps the abbreviation "Dest" and puts
	 * it before "Fila", the reverse of the identifier's word order.
	 */
	public static final String FILA_MSG = "MSDFilaMensagem";
	public static final String FILA_DEST_MSG = "MSDDestFilaMensagem";
	public static final String FINANCEIRA = "Financeira";
	public static final String FINANCEIRO = "Financeiro";
	public static final String FINANCIAMENTO = "Financiamento";
	public static final String FORMATADOR_RELATORIO = "FormatadorRelatorio";
	public static final String FORMULA = "Formula";
	public static final String FORMULA_COMPOSICAO_PRODUTO = "FormulaComposicaoProduto";
	public static final String FUNCAO = "Funcao";
	public static final String FUNCIONARIO = "Funcionario";
	/**
	 * Unlike GRUPO_PRODUTO ("GrupoProduto") and GRUPO_USUARIO ("GrupoUsuario"), this plain GRUPO
	 * maps to the prefixed "MSDGrupo". The shared stem in the identifiers does not imply a shared
	 * prefix in the values.
	 */
	public static final String GRUPO = "MSDGrupo";
	public static final String GRUPO_PERGUNTA = "GrupoPergunta";
	public static final String GRUPO_PRODUTO = "GrupoProduto";
	/**
	 * The value has a lower-case "v" in "variosPedido" ("CompraVendavariosPedido"). A
	 * case-sensitive comparison with "CompraVendaVariosPedido" would not match.
	 */
	public static final String COMPRA_VENDA_VARIOS_PEDIDO = "CompraVendavariosPedido";
	public static final String AVALIACAO_DESEMPENHO = "AvaliacaoDesempenho";
	public static final String CONSENSO = "Consenso";
	public static final String GRUPO_QUESTIONARIO = "GrupoQuestionario";
	public static final String HISTORICO_BANCARIO = "HistoricoBancario";
	public static final String IMOBILIZADO = "Imobilizado";
	public static final String IMPLANTACAO_SALDO_CONTA = "ImplantacaoSaldoConta";
	public static final String IMPOSTO_NOTA = "ImpostoNota";
	public static final String IMPOSTO_ITEM_NOTA = "ImpostoItemNota";
	public static final String INFORMACAO_QUESTIONARIO = "InformacaoQuestionario";
	public static final String INSTANCIA = "Instancia";
	public static final String INSTANCIA_I18N = "InstanciaI18n";
	public static final String INVENTARIO_WMS = "InventarioWMS";
	public static final String ITEM_COMPOSICAO_PRODUTO = "ItemComposicaoProduto";
	public static final String ITEM_CONFERENCIA = "ItemConferencia";
	public static final String ITEM_LAUDO = "ItemLaudo";
	/**
	 * This identifier abbreviates to MOV and so does its value ("ItemMovTabelaAdicional"). By
	 * contrast, MOV_TABELA_ADICIONAL further down stores the full "MovimentoTabelaAdicional".
	 */
	public static final String ITEM_MOV_TABELA_ADICIONAL = "ItemMovTabelaAdicional";
	public static final String ITEM_NOTA = "ItemNota";
	public static final String ITEM_ORDEM_SERVICO = "ItemOrdemServico";
	public static final String ITEM_TAREFA = "ItemTarefa";
	public static final String HISTORICO_VEICULO = "HistoricoVeiculo";
	public static final String HISTORICO_ITEM_PENDENTE = "HistoricoItemPendente";
	public static final String ITEM_OS_DOC_ASSINADOS = "ItemOSDocAssinados";
	public static final String LANCAMENTO = "Lancamento";
	public static final String LAYOUT_NOTA = "LayoutNota";
	public static final String LIBERACAO_LIMITE = "LiberacaoLimite";
	public static final String LIGACAO = "Ligacao";
	public static final String LIGACAO_CLASSIFICACAO_PRODUTO = "LigacaoClassificacaoProduto";
	public static final String LOCAL_FINANCEIRO = "LocalFinanceiro";
	public static final String LOG_ACESSO = "LogAcesso";
	public static final String LOG_RELATORIO = "LogRelatorio";
	public static final String PARAMETRO_CONTABILIZACAO = "ParametroContabilizacao";
	public static final String PLANO_CONTA = "PlanoConta";
	public static final String HISTORICO_PADRAO = "HistoricoPadrao";
	public static final String EMPRESA_CONTABILIDADE = "EmpresaContabilidade";
	/**
	 * The value begins with "View", like VIEW_ESTOQUE_ENDERECO_WMS further down. In both cases the
	 * identifier's first word appears unchanged in the value.
	 */
	public static final String VIEW_EMPRESA_CONTABILIDADE = "ViewEmpresaContabilidade";
	public static final String MESTRE_LOTE = "MestreLote";
	public static final String COMISSAO_NEGOCIACAO = "ComissaoNegociacao";
	public static final String CONFIGURADOR_BLOCO_REGISTRO = "ConfiguradorBlocoRegistro";
	public static final String TABELA_DINAMICA_IMPORTADA = "TabelaDinamicaImportada";
	/**
	 * The value shortens two words: "HistoricoAtualizaTabDinamica". Compare
	 * TABELA_DINAMICA_IMPORTADA just above, which spells "TabelaDinamica" out.
	 */
	public static final String HISTORICO_ATUALIZACAO_TABELA_DINAMICA = "HistoricoAtualizaTabDinamica";
	public static final String PLANO_CONTA_REFERENCIAL = "PlanoContaReferencial";
	public static final String TAB_DINAMICA_PLANO_CONTA_REF = "TabDinamicaPlanoContaRef";
	public static final String FORMA_TRIBUTACAO_PERIODO = "FormaTributacaoPeriodo";
	public static final String PLANO_CONTA_ECD = "PlanoContaECD";
	public static final String SALDO_ECD = "SaldoECD";
	public static final String VINCULO_CONTA_EXTERNA = "VinculoContaExterna";
	public static final String VINCULO_CONTA_EXTERNA_DETALHES = "VinculoContaExternaDetalhes";
	public static final String ARQUIVO_ANEXO_ECD = "ArquivoAnexoECD";
	public static final String SOCIEDADE_COTA_PARTICIPACAO = "SociedadeCotaParticipacao";
	public static final String HISTORICO_CONTABILIZACAO = "HistoricoContabilizacao";
	public static final String ERRO_CONTABILIZACAO = "ErroContabilizacao";
	public static final String CARGOS_SELECIONADOS = "CargosSelecionados";
	public static final String EXPERIENCIA_PROFISSIONAL = "ExperienciaProfissional";
	public static final String LOTACAO_FUNCIONARIO = "LotacaoFuncionario";
	/**
	 * Like GRUPO and PERFIL, this MENSAGEM maps to an MSD-prefixed value ("MSDMensagem"), while
	 * MENSAGEM_RES extends it to "MSDMensagemResolvida".
	 */
	public static final String MENSAGEM = "MSDMensagem";
	public static final String MENSAGEM_RES = "MSDMensagemResolvida";
	public static final String MODELO_ETAPA = "ModeloEtapa";
	/**
	 * The value abbreviates the middle word to "Mod" ("RecursoModEtapa"), and SERVICO_MODELO_ETAPA
	 * does the same ("ServicoModEtapa"). MODELO_ETAPA itself keeps the full "ModeloEtapa".
	 */
	public static final String RECURSO_MODELO_ETAPA = "RecursoModEtapa";
	public static final String SERVICO_MODELO_ETAPA = "ServicoModEtapa";
	public static final String MOVIMENTACAO_CAIXA = "MovimentacaoCaixa";
	public static final String MOVIMENTO_BANCARIO = "MovimentoBancario";
	/**
	 * The identifier abbreviates to MOV, but the value spells out "MovimentoTabelaAdicional". It
	 * is the reverse of ITEM_MOV_TABELA_ADICIONAL, whose value keeps "Mov".
	 */
	public static final String MOV_TABELA_ADICIONAL = "MovimentoTabelaAdicional";
	public static final String MSG_PERF = "MSDMensagemPerfil";
	public static final String NATUREZA = "Natureza";
	public static final String NOTIFICACAO_ITEM = "NotificacaoItem";
	public static final String NOTIFICACAO_SONORA = "NotificacaoSonora";
	public static final String NO_ESTRUTURA = "NoEstrutura";
	public static final String OCORRENCIA_OS = "OcorrenciaOS";
	public static final String OPCAO_CAMPO = "OpcaoCampo";
	public static final String OPCAO_CAMPO_I18N = "OpcaoCampoI18n";
	public static final String ORDEM_CARGA = "OrdemCarga";
	public static final String ORDEM_SERVICO = "OrdemServico";
	public static final String NEGOCIACAO_HORAS_CRUZADAS = "NegociacaoHorasCruzadas";
	public static final String FATURAMENTO_HORAS_CRUZADAS = "FaturamentoHorasCruzadas";
	public static final String PARAMETRO_SISTEMA = "ParametroSistema";
	public static final String PARCEIRO = "Parceiro";
	public static final String PARCEIRO_PROSPECT = "ParceiroProspect";
	public static final String PARCELA_PAGAMENTO = "ParcelaPagamento";
	/**
	 * This PERFIL maps to "MSDPerfil", while PERFIL_PARCEIRO, PERFIL_PROSPECT and the other
	 * PERFIL_ identifiers below map to unprefixed values. Code that matches on a "Perfil" prefix
	 * of the value would miss this one.
	 */
	public static final String PERFIL = "MSDPerfil";
	public static final String PERFIL_PARCEIRO = "PerfilParceiro";
	public static final String PERFIL_PROSPECT = "PerfilProspect";
	public static final String PERGUNTA = "Pergunta";
	public static final String PERGUNTA_QUESTIONARIO = "PerguntaQuestionario";
	public static final String PERMISSAO_ACESSO = "PermissaoAcesso";
	public static final String PESQUISA = "Pesquisa";
	public static final String PESQUISA_ORDEM_SERVICO = "PesquisaOrdemServico";
	public static final String PLANEJAMENTO = "Planejamento";
	public static final String PRODUTO = "Produto";
	/**
	 * As with ESTOQUE_POR_ENDERECO, the "Por" of the identifier is absent from the value.
	 */
	public static final String PRODUTO_POR_ENDERECO = "ProdutoEndereco";
	public static final String PRODUTO_SERVICO_CONTRATO = "ProdutoServicoContrato";
	public static final String PROJETO = "Projeto";
	/**
	 * Both this value and PROX_RESOL_MSG's spell out "ProximaResolucao" after the MSD prefix.
	 * PROX_RESOL_MSG also pluralizes the last word ("MSDProximaResolucaoMensagens").
	 */
	public static final String PROX_RESOL = "MSDProximaResolucao";
	public static final String PROX_RESOL_MSG = "MSDProximaResolucaoMensagens";
	public static final String QUESTIONARIO = "Questionario";
	/**
	 * The value is plural in its first word ("RateiosParceiro"), although the identifier is
	 * singular.
	 */
	public static final String RATEIO_PARCEIRO = "RateiosParceiro";
	public static final String RATEIO_REC_DESP = "RateioRecDesp";
	/**
	 * The value drops "Por" and expands the abbreviation, so RATEIO_POR_VEIC holds
	 * "RateioVeiculo".
	 */
	public static final String RATEIO_POR_VEIC = "RateioVeiculo";
	public static final String RECEBIMENTO = "Recebimento";
	public static final String REGIAO = "Regiao";
	public static final String REGISTRO_PARADA_EQUIPAMENTO = "RegistroParadaEquipamento";
	/**
	 * The value changes the word order: the identifier reads REGRA_PADRAO_SLA, but the value is
	 * "RegraSLAPadrao".
	 */
	public static final String REGRA_PADRAO_SLA = "RegraSLAPadrao";
	public static final String REGRA_SLA = "RegraSLA";
	public static final String REGRA_SLA_SUB_OS = "RegraSLASubOs";
	public static final String RELACAO_PERGUNTA = "RelacaoPergunta";
	public static final String RELACAO_TIPO_NO = "RelacaoTipoNo";
	public static final String RELACIONAMENTO = "Relacionamento";
	public static final String RELACIONAMENTO_USUARIO = "RelacionamentoUsuario";
	public static final String RELATORIO = "Relatorio";
	public static final String RELATORIO_HIERARQUICO = "RelatorioHierarquico";
	public static final String FLUXO_DIAGNOSTICO_OS = "FluxoDiagnosticoOS";
	public static final String FLUXO_DIAGNOSTICO = "FluxoDiagnostico";
	public static final String QUESTIONARIO_FLUXO = "QuestionarioFluxo";
	public static final String REGISTRO_OCORRENCIA = "RegistroOcorrencia";
	public static final String INCIDENCIA_PENSAO = "IncidenciaPensao";
	public static final String HISTORICO_OCORRENCIA = "HistoricoOcorrencia";
	public static final String PROGRAMACAO_FERIAS = "ProgramacaoFerias";
	public static final String ACUMULADO_ANO = "AcumuladoAno";
	public static final String CARGA_HORARIA = "CargaHoraria";
	public static final String TOMADOR = "Tomador";
	public static final String LOTACAO = "Lotacao";
	public static final String REGRA_CALCULO = "RegraCalculo";
	public static final String PERFIL_VAGA = "PerfilVaga";
	public static final String PERFIL_CARGO = "PerfilCargo";
	public static final String TABELA_FAIXAS = "TabelaFaixas";
	/**
	 * The value appends "Sintegra" ("ListaServicoSintegra"), which the identifier omits.
	 */
	public static final String LISTA_SERVICO = "ListaServicoSintegra";
	public static final String PEDIDO_PROJETO = "PedidoProjeto";
	public static final String SOLICITACAO_FERIAS = "SolicitacaoFerias";
	public static final String ORDEM_DESPACHO = "OrdemDespacho";
	public static final String RELATORIO_MINUTA_DESPACHO = "RelatorioMinutaDespacho";
	public static final String REPASSE = "Repasse";
	public static final String REQUISITO_ETAPA = "RequisitoEtapa";
	public static final String REQUISITO_FAP = "RequisitoFap";
	public static final String RESPOSTA_PERGUNTA = "RespostaPergunta";
	public static final String RESPOSTA_PERGUNTA_PESQUISA = "RespostaPerguntaPesquisa";
	public static final String SEPARACAO = "Separacao";
	public static final String SERVICO = "Servico";
	public static final String SERVICO_PRODUTO_EXECUTANTE = "ServicoProdutoExecutante";
	public static final String SITUACAO_SUB_OS = "SituacaoSubOs";
	public static final String TABELA = "Tabela";
	public static final String TABELA_I18N = "TabelaI18n";
	public static final String TAREFA = "Tarefa";
	public static final String TAREFA_DEPENDENTE = "TarefaDependente";
	public static final String TAREFA_EQUIPAMENTO = "TarefaEquipamento";
	public static final String TAXAS_ESPECIAIS = "TaxasEspeciais";
	public static final String TAXAS_JUROS_DESCONTOS = "TaxasJurosDescontos";
	/**
	 * The identifier joins TIPOEQUIPAMENTO without an underscore and includes POR, while the value
	 * omits "Por" ("TipoEquipamentoUnidade"). USUARIO_POR_UNIDADE below likewise maps to
	 * "UsuarioUnidade".
	 */
	public static final String TIPOEQUIPAMENTO_POR_UNIDADE = "TipoEquipamentoUnidade";
	public static final String TIPO_EQUIPAMENTO = "TipoEquipamento";
	public static final String TIPO_NEGOCIACAO = "TipoNegociacao";
	public static final String TIPO_OPERACAO = "TipoOperacao";
	public static final String TIPO_TAREFA = "TipoTarefa";
	public static final String TIPO_TITULO = "TipoTitulo";
	public static final String TRANSICAO_POR_FLUXO_PROCESSO = "TransicaoPorFluxoProcesso";
	public static final String UNIDADE_FEDERATIVA = "UnidadeFederativa";
	public static final String USUARIO = "Usuario";
	public static final String USUARIO_POR_UNIDADE = "UsuarioUnidade";
	public static final String GRUPO_USUARIO = "GrupoUsuario";
	public static final String JURO_MENSAL = "JuroMensal";
	public static final String SERIE_PRODUTO = "SerieProduto";
	public static final String MOVIMENTO_LIVRO_FISCAL = "MovimentoLivroFiscal";
	public static final String CRITERIO_RATEIO = "CriterioRateio";
	public static final String EXTRATO_BANCARIO = "ExtratoBancario";
	public static final String CONFIGURACAO_LANCAMENTO_EXTRATO = "ConfiguracaoLancamentoExtrato";
	public static final String IMPORTACAO_EXTRATO_BANCARIO = "ImportacaoExtratoBancario";
	public static final String LOTE_GNRE = "LoteGNRE";
	public static final String BANNER_LOGIN = "BannerLogin";
	public static final String BANNER_LOGIN_JIVA = "BannerLoginJiva";
	public static final String USUARIO_TAREFA = "UsuarioTarefa";
	/**
	 * This is the opposite of the POR cases above: the identifier has no POR, but the value
	 * inserts it ("VagaPorNoEstrutura").
	 */
	public static final String VAGA_NO_ESTRUTURA = "VagaPorNoEstrutura";
	/**
	 * VARIAVEL holds "MSDVariavel", and VAR_RESOLV holds "MSDVarsResolvidas", where "Vars" is both
	 * abbreviated and plural.
	 */
	public static final String VARIAVEL = "MSDVariavel";
	public static final String VAR_RESOLV = "MSDVarsResolvidas";
	public static final String VEICULO = "Veiculo";
	public static final String VENDEDOR = "Vendedor";
	public static final String VENDEDOR_VENDA = "VendedorVenda";
	public static final String VOLUME = "Volume";
	public static final String VOLUME_ALTERNATIVO = "VolumeAlternativo";
	public static final String CAIXA_FLOWRACK = "CaixaFlowrack";
	public static final String INVENTARIO_ROTATIVO = "InventarioRotativo";
	public static final String AJUSTE_ESTOQUE = "AjusteEstoque";
	public static final String ITEM_NOTA_RECEBIMENTO = "ItemNotaRecebimento"; 
	public static final String NOTAS_RECEBIMENTO = "NotasRecebimento";  
	/**
	 * The suffix is mixed case in the value ("ViewEstoqueEnderecoWms"), whereas AGENDA_WMS,
	 * DEVOLUCAO_WMS, TRANSFERENCIA_WMS and ITEM_NOTA_WMS keep "WMS" in capitals.
	 */
	public static final String VIEW_ESTOQUE_ENDERECO_WMS = "ViewEstoqueEnderecoWms";
	/**
	 * The value has no WMS suffix ("EstoqueNotaProduto"), and the same holds for PALETE_NOTA_WMS
	 * ("PaleteNota") and REGISTRO_PALETE_WMS ("RegistroPalete"). The WMS in these identifiers does
	 * not appear in the value.
	 */
	public static final String ESTOQUE_NOTA_PRODUTO_WMS = "EstoqueNotaProduto";
	public static final String DEVOLUCAO_WMS = "DevolucaoWMS";
	public static final String ESTOQUE_PALETE = "EstoquePalete";
	public static final String ITEM_CONFERIDO_COLETOR = "ItemConferidoColetor";
	public static final String PALETE_NOTA_WMS = "PaleteNota";
	public static final String REGISTRO_PALETE_WMS = "RegistroPalete";
	public static final String TRANSFERENCIA_WMS = "TransferenciaWMS";
	public static final String ITEM_NOTA_WMS = "ItemNotaWMS";
	public static final String REGISTRO_ETIQUETA_VOLUME = "RegistroEtiquetaVolume";
	/**
	 * The identifier is plural (NOTAS), but the value is singular ("NotaSeparacao").
	 * NOTAS_RECEBIMENTO above keeps the plural in its value.
	 */
	public static final String NOTAS_SEPARACAO = "NotaSeparacao";
	public static final String AREA_SEPARACAO = "AreaSeparacao";
	/**
	 * The value both drops WMS and shortens the last word: ENDERECO_AREA_CONFERENCIA_WMS holds
	 * "EnderecoAreaConf".
	 */
	public static final String ENDERECO_AREA_CONFERENCIA_WMS = "EnderecoAreaConf";
	public static final String ONDA_SEPARACAO = "OndaSeparacao";
	/**
	 * The identifier abbreviates to QTD, while the value spells out "QuantidadeCheckoutSeparacao".
	 */
	public static final String QTD_CHECKOUT_SEPARACAO = "QuantidadeCheckoutSeparacao";
	public static final String LIGACAO_SEPARACAO_AGRUPADA = "LigacaoSeparacaoAgrupada";
	public static final String ESTRUTURA_LOTE = "EstruturaLote";
	public static final String META_ATUAL = "MetaAtual";
	public static final String CAMPO_SUBSTITUTO = "CampoSubstituto";
	public static final String TIPO_META = "TipoMeta";
	public static final String TRANSFERENCIA = "Transferencia";
	public static final String HISTORICO_SERIE = "HistoricoSerie";
	public static final String STATUS_SERIE = "StatusSerie";
	public static final String CABECALHO_PROPOSTA_COMERCIAL = "CabecalhoPropostaComercial";
	public static final String KIT_PROPOSTA_COMERCIAL = "KitPropostaComercial";
	public static final String ITEM_KIT_PROPOSTA_COMERCIAL = "ItemKitPropostaComercial";
	public static final String FINANCEIRO_PROPOSTA_COMERCIAL = "FinanceiroPropostaComercial";
	public static final String RATEIO_PROPOSTA_COMERCIAL = "RateioPropostaComercial";
	/**
	 * The identifier abbreviates to CFG, and the value drops the final word: it holds
	 * "ConfiguracaoImpressaoProposta", with no "Comercial".
	 */
	public static final String CFG_IMPRESSAO_PROPOSTA_COMERCIAL = "ConfiguracaoImpressaoProposta";
	public static final String CABECALHO_INSTANCIA_PROCESSO = "CabecalhoInstanciaProcesso";
	public static final String INSTANCIA_ATIVIDADE = "InstanciaAtividade";
	public static final String PRODUTO_ACABADO = "ProdutoAcabado";
	public static final String PROCESSO_PRODUTIVO = "ProcessoProdutivo";
	public static final String ELEMENTO_FLUXO = "ElementoFluxo";
	public static final String PROPRIEDADE_ELEMENTO = "PropriedadeElemento";
	public static final String ATIVIDADE = "Atividade";
	public static final String TRANSICAO_FLUXO = "TransicaoFluxo";
	public static final String EVENTO_FLUXO = "EventoFluxo";
	public static final String EXECUTANTE_CANDIDATO = "ExecutanteCandidato";
	public static final String PRODUTO_ACABADO_A_PRODUZIR = "ProdutoAcabadoAProduzir";
	public static final String FILTRO_POR_TRANSICAO = "FiltroPorTransicao";
	public static final String LISTA_MATERIAIS_ATIVIDADE = "ListaMateriaisAtividade";
	public static final String MOVIMENTACAO_REPOSITORIO_PA = "MovimentacaoRepositorioPA";
	public static final String ESTOQUE_REPOSITORIO_PA = "EstoqueRepositorioPA";
	public static final String REPOSITORIO_PA = "RepositorioPA";
	public static final String PLANTA_MANUFATURA = "PlantaManufatura";
	public static final String CAPACIDADE = "Capacidade";
	public static final String CATEGORIA_RECURSO = "CategoriaRecurso";
	public static final String COMPONENTE_MANUFATURA = "ComponenteManufatura";
	public static final String COMPONENTE_MANUFATURA_PA = "ComponenteManufaturaPA";
	public static final String EQUIPAMENTO_MANUFATURA = "EquipamentoManufatura";
	public static final String MAQUINA_MANUFATURA = "MaquinaManufatura";
	public static final String RECURSOS_HUMANOS_MANUFATURA = "RecursosHumanosManufatura";
	/**
	 * The identifier is plural (RECURSOS_HUMANOS), but the value is singular
	 * ("CargaHorariaRecursoHumano"). RECURSOS_HUMANOS_MANUFATURA above keeps the plural in its
	 * value.
	 */
	public static final String CARGA_HORARIA_RECURSOS_HUMANOS = "CargaHorariaRecursoHumano";
	public static final String CATEGORIA_WORK_CENTER = "CategoriaWorkCenter";
	public static final String RECURSOS_PA = "RecursosPA";
	public static final String CAPACIDADE_RECURSO = "CapacidadeRecurso";
	public static final String LANE = "Lane";
	public static final String WORK_CENTER = "WorkCenter";
	public static final String HISTORICO_WORK_CENTER_ATIVIDADE = "HistoricoWorkCenterAtividade";
	public static final String INDISPONIBILIDADE_WORK_CENTER = "IndisponibilidadeWorkCenter";
	public static final String STATUS_LINHA_EXECUCAO = "StatusLinhaExecucao";
	/**
	 * The value inserts "Por" after "WorkCenter" ("WorkCenterPorInstanciaProcesso").
	 * WORK_CENTER_PA ("WorkCenterPorPA"), SETUP_WORK_CENTER_PA ("SetupWorkCenterPorPA") and
	 * RECURSO_WORK_CENTER ("RecursoPorWorkCenter") do the same.
	 */
	public static final String WORK_CENTER_INSTANCIA_PROCESSO = "WorkCenterPorInstanciaProcesso";
	public static final String ALOCACAO_WORK_CENTER_PROCESSO = "AlocacaoWorkCenterProcesso";
	public static final String ATRIBUTO_DE_SETUP = "AtributoDeSetup";
	public static final String WORK_CENTER_PA = "WorkCenterPorPA";
	public static final String SETUP_WORK_CENTER_PA = "SetupWorkCenterPorPA";
	public static final String RECURSO_WORK_CENTER = "RecursoPorWorkCenter";
	public static final String GATEWAY = "Gateway";
	public static final String FORMULARIO_ELEMENTO = "FormularioElemento";
	public static final String INICIALIZACAO_REPOSITORIO = "InicializacaoRepositorio";
	public static final String OPERACOES_ESTOQUE = "OperacoesEstoque";
	public static final String LISTA_SUBPRODUTOS = "ListaSubprodutos";
	public static final String MATERIAL_ALTERNATIVO = "MaterialAlternativo";
	public static final String RECURSOS_WORK_CENTER_ATIVIDADE = "RecursosWorkCenterAtividade";
	public static final String TARIFAS_CIP = "TarifasCIP";
	public static final String CABECALHO_APONTAMENTO = "CabecalhoApontamento";
	public static final String APONTAMENTO_MATERIAIS = "ApontamentoMateriais";
	public static final String APONTAMENTO_PA = "ApontamentoPA";
	public static final String REGISTRO_OPERACAO_ESTOQUE = "RegistroOperacaoEstoque";
	public static final String FATURAMENTO_DE_APONTAMENTO = "FaturamentoDeApontamento";
	/**
	 * The value abbreviates the middle word to "Comp" ("ApontamentoCompManufatura"), unlike
	 * COMPONENTE_MANUFATURA, which spells it out.
	 */
	public static final String APONTAMENTO_COMPONENTE_MANUFATURA = "ApontamentoCompManufatura";
	public static final String APONTAMENTO_SUBPRODUTO = "ApontamentoSubproduto";
	public static final String APONTAMENTO_RECURSOS_WORK_CENTER = "ApontamentoRecursosWorkCenter";
	public static final String DEPENDENCIA_ENTRE_OPS = "DependenciaEntreOps";
	public static final String PRODUTO_INTERMEDIARIO_PROCESSO = "ProdutoIntermediarioProcesso";
	public static final String LANCAMENTO_DE_OP = "LancamentoDeOP";
	/**
	 * The value adds a "De" that the identifier lacks ("ItemDeLancamentoDeOP"). Likewise
	 * PRODUTO_LANCAMENTO_OP holds "ProdutoLancamentoDeOP" and TERCEIRO_LANCAMENTO_OP holds
	 * "TerceiroLancamentoDeOP".
	 */
	public static final String ITEM_LANCAMENTO_DE_OP = "ItemDeLancamentoDeOP";
	/**
	 * The value adds "De" and shortens the next word to "Lcto": ALOCACAO_WORK_CENTER_LCTO_OP holds
	 * "AlocacaoDeWorkCenterLctoOP".
	 */
	public static final String ALOCACAO_WORK_CENTER_LCTO_OP = "AlocacaoDeWorkCenterLctoOP";
	public static final String DEPENDENCIA_LANCAMENTO_OP = "DependenciaLancamentoOP";
	public static final String PRODUTO_LANCAMENTO_OP = "ProdutoLancamentoDeOP";
	public static final String EVENTO_PRODUTO_INTERMEDIARIO = "EventoProdutoIntermediario";
	public static final String TERCEIRO_LANCAMENTO_OP = "TerceiroLancamentoDeOP";
	public static final String TERCEIRO_PROCESSO_PRODUTIVO = "TerceiroProcessoProdutivo";
	public static final String TERCEIRO_ATIVIDADE = "TerceiroAtividade";
	public static final String ITEM_CICLO_CONTROLE_QUALIDADE = "ItemCicloControleQualidade";
	public static final String CICLO_CONTROLE_QUALIDADE = "CicloControleQualidade";
	public static final String CONFIGURACAO_MPS = "ConfiguracaoMPS";
	public static final String PLANO_MESTRE_PRODUCAO = "PlanoMestreProducao";
	public static final String ITEM_PLANO_MESTRE_PRODUCAO = "ItemPlanoMestreProducao";
	public static final String MATERIAL_MRP = "MaterialMRP";
	public static final String ITENS_RESULTADO_MRP = "ItensResultadoMRP";
	public static final String DETALHES_GIRO = "DetalhesGiro";
	/**
	 * The value omits the identifier's middle word, so EXECUCAO_INSTANCIA_ATIVIDADE holds
	 * "ExecucaoAtividade".
	 */
	public static final String EXECUCAO_INSTANCIA_ATIVIDADE = "ExecucaoAtividade";
	/**
	 * The value shortens the middle word to "Conf" ("CabecalhoConfProducao"), while
	 * ITEM_CONFERENCIA_PRODUCAO on the next line spells it out.
	 */
	public static final String CABECALHO_CONFERENCIA_PRODUCAO = "CabecalhoConfProducao";
	public static final String ITEM_CONFERENCIA_PRODUCAO = "ItemConferenciaProducao";
	public static final String ITEM_MATERIA_PRIMA_ALTERNATIVA = "ItemMateriaPrimaAlternativa";
	public static final String MATERIA_PRIMA_ALT_LANCAMENTO = "MateriaPrimaAltLancamento";
	public static final String TEMPO_ATIVIDADE_PA = "TempoAtividadePA";
	public static final String PROGRAMACAO_PLANO_PRODUCAO = "ProgramacaoPlanoProducao";
	public static final String ANUNCIO_VAGAS = "AnuncioVagas";
	public static final String ETAPAS_PROCESSO_SELECAO = "EtapasProcessoSelecao";
	public static final String ETAPAS_SELECAO_CARGO = "EtapasSelecaoCargo";
	public static final String ETAPAS_SELECAO_EMPRESA = "EtapasSelecaoEmpresa";
	public static final String CARGOS_ETAPAS_PROCESSO = "CargosEtapasProcesso";
	public static final String EMPRESAS_ETAPAS_PROCESSO = "EmpresasEtapasProcesso";
	/**
	 * This value is RESTRICAO_TOP's value, "RestricaoTop", with "BK" appended. The two are
	 * distinct strings.
	 */
	public static final String RESTRICAO_TOP_BK = "RestricaoTopBK";
	public static final String RESTRICAO_TOP = "RestricaoTop";
	public static final String AVALIACAO_REQUISICAO = "AvaliacaoRequisicao";
	public static final String PERFIL_REQUISICAO = "PerfilRequisicao";
	public static final String REQUISICAO_PESSOAL = "RequisicaoPessoal";
	public static final String REQUISICAO_SELECAO_CURRICULO = "RequisicaoSelecaoCurriculo";
	public static final String SELECAO_CURRICULO = "SelecaoCurriculo";
	public static final String PROCESSO_SELECAO = "ProcessoSelecao";
	public static final String CURRICULO = "Curriculo";
	public static final String CANDIDATO = "Candidato";
	public static final String ANEXO_SISTEMA = "AnexoSistema";
	public static final String AVISO_SISTEMA = "AvisoSistema";
	/**
	 * The value drops the last word of the identifier: CONFIGURACAO_KIT_INDEPENDENTE holds only
	 * "ConfiguracaoKit".
	 */
	public static final String CONFIGURACAO_KIT_INDEPENDENTE = "ConfiguracaoKit";
	public static final String SERVIDOR_SMTP = "ServidorSMTP";
	public static final String ENTIDADES_RECENTES_FAVORITAS = "EntidadesRecentesFavoritas";
	public static final String SCRIPT_INI_SISTEMA = "ScriptIniSistema";
	public static final String DBEXPLORER_QUERY = "DbExplorerQuery";
	public static final String NOTIFICACAO_GAPS_GESTAO = "NotificacaoGapsGestao";
	public static final String GADGET = "Gadget";
	public static final String RESPOSTA_AVISO_SISTEMA = "RespostaAvisoSistema";
	public static final String DOCUMENTO_ASSINADO = "DocumentoAssinado";
	public static final String DOCUMENTO_ASSINADO_EXCLUIDO = "DocumentoAssinadoExcluido";
	public static final String CERTIFICADO_DIGITAL = "CertificadoDigital";
	public static final String USUARIO_FIREBASE_MESSAGING = "UsuarioFirebaseMessaging";
	public static final String PADRAO_CLASSIFICACAO = "PadraoClassificacao";
	public static final String REGISTRO_AMOSTRAS = "RegistroAmostras";
	public static final String GIRO_PRODUTO = "GiroProduto";
	public static final String EMAIL_BOLETOS = "EmailBoletos";
	public static final String LOCAL_ESTOQUE = "LocalEstoque";
	public static final String AJUSTE_APURACAO = "AjusteApuracao";
	public static final String NOTAS_AJUSTE_APURACAO = "NotasAjusteApuracao"; 
	public static final String ALIQUOTA_ICMS = "AliquotaICMS";
	public static final String CLASSIFICACAO_FISCAL_OPERACAO = "ClassificacaoFiscalOperacao";
	public static final String ALIQUOTA_INTERNA_DESTINO = "AliquotaInternaDestino";
	/**
	 * The identifier ends in singular IMPOSTO, but the value is plural ("EmpresaProdutoImpostos").
	 */
	public static final String EMPRESA_PRODUTO_IMPOSTO = "EmpresaProdutoImpostos";
	public static final String PARCEIRO_DESTINO = "ParceiroDestino";
	public static final String TOP_NATUREZA_OPERACAO_MUNICIPIO = "TopNaturezaOperacaoMunicipio";
	public static final String NATUREZA_OPERACAO_MUNICIPIO = "NaturezaOperacaoMunicipio"; 
	public static final String AGENDAMENTO_TAREFA = "AgendamentoTarefa";
	public static final String HISTORICO_ENVIO_NOTA_SEFAZ = "HistoricoEnvioNotaSefaz";
	public static final String OBRIGACOES_ICMS_ST_RECOLHER = "ObrigacoesICMSSTRecolher";
	public static final String GRUPO_PRODUTO_ICMS_EMPRESA = "GrupoProdutoIcmsEmpresa";
	public static final String SEQUENCIA_LOTE = "SequenciaLote";
	public static final String REGISTRO_ISS = "RegistroIss";
	public static final String IMPORTACAO_XML_NOTAS = "ImportacaoXMLNotas";
	public static final String FRETE_NOTA_FINANCEIRO = "FreteNotaFinanceiro";
	public static final String PROCESSO = "Processo";
	public static final String ARQUIVO_CTE = "ArquivoCTe";
	public static final String RELACAO_ITEM_CTE = "RelacaoItemCTe";
	public static final String NOTA_PENDENTE_AUTORIZACAO = "NotaPendenteAutorizacao";
	public static final String PARTILHA_SIMPLES_NACIONAL = "PartilhaSimplesNacional";
	/**
	 * The value shortens the identifier's last words to "PartilhaSimplesNacXEmp", while
	 * PARTILHA_SIMPLES_NACIONAL above spells "Nacional" out.
	 */
	public static final String PARTILHA_SIMPLES_NACIONAL_EMP = "PartilhaSimplesNacXEmp";
	public static final String NATUREZA_PROJETO_CTA_CONTABIL = "NaturezaProjetoCtaContabil";
	/**
	 * The value capitalizes inside the last word ("NumeroAtoConcDrawBack"), so a case-sensitive
	 * comparison with "Drawback" would not match.
	 */
	public static final String NUMERO_ATO_CONC_DRAWBACK = "NumeroAtoConcDrawBack";
	public static final String PRODUTO_PERIGOSO_NOTA_MDFE = "ProdutoPerigosoNotaMDFE";
	public static final String SEGURO_MDFE = "SeguroMDFE";
	public static final String AVERBACAO_SEGURO_MDFE = "AverbacaoSeguroMDFE";
	public static final String CODIGO_IDENT_OPERACAO_TRANSPORTE = "CodigoIdentOperacaoTransporte";
	public static final String VALE_PEDAGIO_MDFE = "ValePedagioMDFE";
	public static final String CONTRATANTE_MDFE = "ContratanteMDFE";
	public static final String LACRE_MDFE = "LacreMDFE";
	public static final String NSU_FALTANTE = "NSUFaltante";
	/**
	 * The suffix is "MDe" in this value and in LOG_REGISTROS_MDE's ("LogRegistrosMDe"), unlike the
	 * all-capital "MDFE" used by the values just above.
	 */
	public static final String MENSAGENS_MDE = "MensagensMDe"; 
	public static final String LOG_REGISTROS_MDE = "LogRegistrosMDe";
	public static final String CNAE_EMPRESA = "CNAEEmpresa";
	public static final String CODIGO_ITEM_IPM = "CodigoItemIPM";
	public static final String ACAO_AGENDADA = "AcaoAgendada";
	public static final String MODULO_ADICIONAL = "ModuloAdicional";
	public static final String META_GESTAO_INDICADORES = "MetaGestaoIndicadores";
	public static final String PLANO_ACAO = "PlanoAcao";
	public static final String AGENTE = "Agente";
	/**
	 * This is the last constant; nothing after it adds members, so a new entry can go at the end.
	 * Its value must not repeat an existing one, or the two identifiers would name the same
	 * entity.
	 */
	public static final String PERMISSAO_AGENTE = "PermissaoAgente";
	
}
