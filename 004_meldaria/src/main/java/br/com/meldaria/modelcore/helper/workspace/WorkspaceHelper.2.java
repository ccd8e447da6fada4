package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WorkspaceHelper {

    /**
     * These three sets are final and have no initializer, so Java requires the static block to
     * assign each of them exactly once. Their contents can change, but the references cannot. This
     * set holds paths in "/module/Screen" form. Because it is a HashSet, adding a path that is
     * already present returns false and leaves the set unchanged; "/mgecom/NFE" is added four
     * times and stored once. Lookups are exact and case-sensitive. The module prefix is part of
     * the key, so "/mgecom/CalculoCustoBaseadoFinanceiro" and
     * "/mgeprod/CalculoCustoBaseadoFinanceiro" are two separate entries.
     */
    private static final Set<String> newHtml5ScreensPath;
    /**
     * Holds paths in the same "/module/Screen" form as newHtml5ScreensPath, but in a separate set.
     * No path added to this set in the static block is also added to newHtml5ScreensPath.
     */
    private static final Set<String> newHtml5ScreensPathBETA;
    /**
     * Holds dotted identifiers rather than slash paths, so its entries never equal an entry of the
     * two path sets. Entries are compared as exact strings, so each identifier must be added in
     * full, prefix included.
     */
    private static final Set<String> blackListNewLayout;

    /**
     * Maps a ".flex" resource name to its ".html5" replacement. Its single pair maps
     * "DashboardViewer.flex" to "Dashboard.html5".
     */
    private static Map<String, String> appsConvertedFlexToHtml5;

    /**
     * Initialized at its declaration, which runs before the static block only because it sits
     * above the block in the source. The block puts into this map, so the declaration has to stay
     * above the block. Several keys share one CategoryMenuMetadata instance, as set up in the
     * static block.
     */
    private static Map<String, CategoryMenuMetadata> categoriesMetaData = new HashMap<>();
    /**
     * The reverse of CategoryMenuMetadata.shortcut: maps a shortcut code to the category keys that
     * carry it. For example, "rel" lists "rel" and "rfe", and both of those map to the same
     * "Relatórios" metadata.
     */
    private static Map<String, String[]> categoriesShortcutMap = new HashMap<>();


    /**
     * Public and mutable. This initializer runs first, and the static block then replaces the map,
     * so nothing should be put into it before that replacement.
     */
    public static Map<String, ItemMenuInfo> itensMenuInfo = new HashMap<>();
    private static String APP_PROFILE_OPT_ID;
    private static String APP_PROFILE_MOD_ID;
    private static String[] CHOICES_KEYS = new String[]{"DeprecatedLayout"};

    static {
        // Runs once, when the class is initialized. Any exception thrown in this block fails that
        // initialization, including one from ApplicationProfileManager at the end. The first use
        // of the class then gets ExceptionInInitializerError, and every later use gets
        // NoClassDefFoundError. The JVM makes everything written here visible to all threads that
        // use the class afterwards. The HashMaps and HashSets themselves have no synchronization
        // for writes made after that.
        appsConvertedFlexToHtml5 = new HashMap<>();
        appsConvertedFlexToHtml5.put("DashboardViewer.flex", "Dashboard.html5");
        newHtml5ScreensPath = new HashSet<>();
        newHtml5ScreensPathBETA = new HashSet<>();
        blackListNewLayout = new HashSet<>();

        // Replaces the map created at the field declaration, which ran earlier. Anything put into
        // itensMenuInfo before this line would be thrown away, so this line has to stay ahead of
        // the buildItensMenuInfo calls.
        itensMenuInfo = new HashMap<>();
        // This is called during class initialization, so buildItensMenuInfo must not depend on any
        // static field that is filled further down this block. At this point newHtml5ScreensPath,
        // newHtml5ScreensPathBETA, blackListNewLayout and categoriesMetaData are all empty.
        // APP_PROFILE_OPT_ID and APP_PROFILE_MOD_ID are still null.
        buildItensMenuInfo("br.com.meldaria.workflow.cad.formularioformatado");
        buildItensMenuInfo("br.com.meldaria.FormularioProcessoInstancia");

        // Order has no meaning in this set, because HashSet iteration order does not follow
        // insertion order. The grouping by module below only helps reading.
        newHtml5ScreensPath.add("/mgecom/Locais");
        newHtml5ScreensPath.add("/mgecom/TipoNegociacao");
        newHtml5ScreensPath.add("/mge/Projetos");
        newHtml5ScreensPath.add("/mgecom/FiltroCalcCustoFinanceiro");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoImportacaoExportacaoDIFACT");
        newHtml5ScreensPath.add("/mgecom/CalculoCustoBaseadoFinanceiro");


        newHtml5ScreensPath.add("/mgecom/Kardex");
        newHtml5ScreensPath.add("/mgecom/NegociacaoSimulacaoPreco");
        newHtml5ScreensPath.add("/mgecom/AliquotaPisCofinsCssl");
        newHtml5ScreensPath.add("/mgecom/NotasCanceladas");
        newHtml5ScreensPath.add("/mgecom/CentralCertificacao");
        newHtml5ScreensPath.add("/mgecom/ClassificadoresProduto");
        newHtml5ScreensPath.add("/mgecom/AliquotaIPI");
        newHtml5ScreensPath.add("/mgecom/AjustedeSaldoFlexdeVendedores");
        newHtml5ScreensPath.add("/mgecom/ImportacaoExportacaoDIFACT");
        newHtml5ScreensPath.add("/mgecom/FormulasCustoPreco");
        newHtml5ScreensPath.add("/mgecom/Rotas");
        newHtml5ScreensPath.add("/mgecom/DistanciaParceiroCidade");
        newHtml5ScreensPath.add("/mgecom/AnaliseRentabilidade");
        newHtml5ScreensPath.add("/mgecom/RecalculoPrecoTabela");
        newHtml5ScreensPath.add("/mgecom/TabelaIrpfInss");
        newHtml5ScreensPath.add("/mgecom/TabelaCalculoFrete");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoConferencia");
        newHtml5ScreensPath.add("/mgecom/RecalculoCustos");
        newHtml5ScreensPath.add("/mgecom/VariacaoPrecoProduto");
        newHtml5ScreensPath.add("/mgecom/VariacaoCustoProduto");
        newHtml5ScreensPath.add("/mgecom/CalculoFrete");
        newHtml5ScreensPath.add("/mgecom/LeadTimeCompra");
        newHtml5ScreensPath.add("/mgecom/ConfiguracoesAnaliseCredito");
        newHtml5ScreensPath.add("/mgecom/AgendadorFaturamentoPedido");
        newHtml5ScreensPath.add("/mgecom/AtualizarParcelasPendentesAdiantamentoSaldoFlex");
        newHtml5ScreensPath.add("/mgecom/AgendadorValidacaoPedidoVendaPendente");
        newHtml5ScreensPath.add("/mgecom/ModeloImpressoraNotaAdicional");
        newHtml5ScreensPath.add("/mgecom/ConsultaLiberacaoLimites");
        newHtml5ScreensPath.add("/mgecom/ImpressaoEtiquetaVolConferencia");
        newHtml5ScreensPath.add("/mgecom/AtualizacaoCustos");
        newHtml5ScreensPath.add("/mgecom/AtualizaEstoqueMinMax");
        newHtml5ScreensPath.add("/mgecom/TabelaPreco");
        newHtml5ScreensPath.add("/mgecom/RelacaoProdutoParceiro");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/ExtensoesGarantia");
        newHtml5ScreensPath.add("/mgecom/ControleVeiculos");
        newHtml5ScreensPath.add("/mgecom/MaioresMenoresParceiros");
        newHtml5ScreensPath.add("/mgecom/DescontoMaxGrupoProdutoTabelaPreco");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoMDe");
        newHtml5ScreensPath.add("/mgecom/GerenciaVendedores");
        newHtml5ScreensPath.add("/mgecom/ControleNumeracaoTop");
        newHtml5ScreensPath.add("/mgecom/FormulasDescontoMaximo");
        newHtml5ScreensPath.add("/mgecom/AliquotaICMS");
        newHtml5ScreensPath.add("/mgecom/AtualizaPrecoVendaPelaCompra");
        newHtml5ScreensPath.add("/mgecom/AtualizacaoRealizado");
        newHtml5ScreensPath.add("/mgecom/DescontoPromocionais");
        newHtml5ScreensPath.add("/mgecom/FichaConteudoImportacao");
        newHtml5ScreensPath.add("/mgecom/GerenciaParceiros");
        newHtml5ScreensPath.add("/mgecom/RegrasGerais");
        newHtml5ScreensPath.add("/mgecom/ModeloNotasPedidos");
        newHtml5ScreensPath.add("/mgecom/ManutencaoContingenciaNfe");
        newHtml5ScreensPath.add("/mgecom/RecalculoRateio");
        newHtml5ScreensPath.add("/mgecom/CadastroSazonalidade");
        newHtml5ScreensPath.add("/mgecom/Empreendimentos");
        newHtml5ScreensPath.add("/mgecom/DescontoParaVendaFOB");
        newHtml5ScreensPath.add("/mgecom/CalculoComissaoFormula");
        newHtml5ScreensPath.add("/mgecom/FormacaoCarga");
        newHtml5ScreensPath.add("/mgecom/ViagensDeTransporte");
        newHtml5ScreensPath.add("/mgecom/EdicaoAgendadaAliquotaICMS");
        newHtml5ScreensPath.add("/mgecom/CadastroECF");
        newHtml5ScreensPath.add("/mgecom/OrdemCarga");
        newHtml5ScreensPath.add("/mgecom/EtapaProducao");
        newHtml5ScreensPath.add("/mgecom/FichaPatrimonial");
        newHtml5ScreensPath.add("/mgecom/FormulasCalculoFrete");
        newHtml5ScreensPath.add("/mgecom/FormulasIcms");
        newHtml5ScreensPath.add("/mgecom/ConfiguracaoEmailReciver");
        newHtml5ScreensPath.add("/mgecom/FilaConferencia");
        newHtml5ScreensPath.add("/mgecom/CortePedidos");
        newHtml5ScreensPath.add("/mgecom/ListaServicos");
        newHtml5ScreensPath.add("/mgecom/GeneroProdutos");
        newHtml5ScreensPath.add("/mgecom/GerenciaVeiculos");
        newHtml5ScreensPath.add("/mgecom/EventoCalculoFrete");
        newHtml5ScreensPath.add("/mgecom/MetaSimplificadaVendas");
        newHtml5ScreensPath.add("/mgecom/EnvioNota");
        newHtml5ScreensPath.add("/mgecom/ApontamentoEntrega");
        newHtml5ScreensPath.add("/mgecom/ConsultaSerie");
        newHtml5ScreensPath.add("/mge/AdministracaoServidor");
        newHtml5ScreensPath.add("/mgecom/TiposOperacao");
        newHtml5ScreensPath.add("/mgecom/EPIFuncao");
        newHtml5ScreensPath.add("/mgecom/AtualizaPrecoVenda");
        newHtml5ScreensPath.add("/mgecom/AgendadorRecalculoCusto");
        newHtml5ScreensPath.add("/mgecom/CalculoLimiteCredito");
        newHtml5ScreensPath.add("/mgecom/MudarFilaParaBoleta");
        newHtml5ScreensPath.add("/mgecom/LimitesBonificacao");
        newHtml5ScreensPath.add("/mgecom/FormulasComissao");
        newHtml5ScreensPath.add("/mgecom/GeracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mgecom/AtualizaCustos");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/AdiantamentoSaldoFlexVendedor");
        newHtml5ScreensPath.add("/mgecom/ConsultaProdutos");
        newHtml5ScreensPath.add("/mgecom/OrdemDespacho");
        newHtml5ScreensPath.add("/mgecom/ConfiguradorLayoutNota");
        newHtml5ScreensPath.add("/mgecom/ViagensDeTransporte");
        newHtml5ScreensPath.add("/mgecom/LimitesBonificacao");
        newHtml5ScreensPath.add("/mgecom/FormulasComissao");
        newHtml5ScreensPath.add("/mgecom/GeracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mgecom/AtualizaCustos");
        newHtml5ScreensPath.add("/mgecom/MudarFilaParaBoleta");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/CalculoLimiteCredito");
        newHtml5ScreensPath.add("/mgecom/NFE");
        newHtml5ScreensPath.add("/mgecom/AdiantamentoSaldoFlexVendedor");
        newHtml5ScreensPath.add("/mgecom/ConsultaProdutos");
        newHtml5ScreensPath.add("/mgecom/CalculoLimiteCredito");
        newHtml5ScreensPath.add("/mgecom/OrdemDespacho");
        newHtml5ScreensPath.add("/mgecom/ConfiguradorLayoutNota");
        newHtml5ScreensPath.add("/mgecom/ViagensDeTransporte");
        newHtml5ScreensPath.add("/mgecom/GerenciaProdutos");
        newHtml5ScreensPath.add("/mgecom/AnaliseGiro");
        newHtml5ScreensPath.add("/mgecom/GerarPedidoTransferenciaEntreFiliais");
        newHtml5ScreensPath.add("/mgecom/ImportacaoXMLNotas");
        newHtml5ScreensPath.add("/mge/Parceiro");
        newHtml5ScreensPath.add("/mge/Endereco");
        newHtml5ScreensPath.add("/mge/CadastroMascaras");
        newHtml5ScreensPath.add("/mge/Cidades");
        newHtml5ScreensPath.add("/mge/CadastroEmpresa");
        newHtml5ScreensPath.add("/mge/EmpresaFinanceiro");
        newHtml5ScreensPath.add("/mge/CadastroUsuarios");
        newHtml5ScreensPath.add("/mge/Vendedor");
        newHtml5ScreensPath.add("/mge/NaturezaReceitaDespesa");
        newHtml5ScreensPath.add("/mge/Impostos");
        newHtml5ScreensPath.add("/mge/VisualizadorRelatorios");
        newHtml5ScreensPath.add("/mge/ContaBancaria");
        newHtml5ScreensPath.add("/mge/RelacionamentoUsuarios");
        newHtml5ScreensPath.add("/mge/AliquotaISS");
        newHtml5ScreensPath.add("/mge/Feriados");
        newHtml5ScreensPath.add("/mge/LogDeAcessos");
        newHtml5ScreensPath.add("/mge/Veiculo");
        newHtml5ScreensPath.add("/mge/ConfiguracaoKit");
        newHtml5ScreensPath.add("/mge/InvalidaCacheApp");
        newHtml5ScreensPath.add("/mge/Funcao");
        newHtml5ScreensPath.add("/mge/AcessosRecurso");
        newHtml5ScreensPath.add("/mge/GrupoRelatorio");
        newHtml5ScreensPath.add("/mge/AlteraSenha");
        newHtml5ScreensPath.add("/mge/AgenciaBancaria");
        newHtml5ScreensPath.add("/mge/MonitorDeConsultas");
        newHtml5ScreensPath.add("/mge/DiagnosticoClasseAgrotoxico");
        newHtml5ScreensPath.add("/mge/ServidoresImpressao");
        newHtml5ScreensPath.add("/mge/RelatorioCopiaEstoque");
        newHtml5ScreensPath.add("/mge/LiberacaoPC");
        newHtml5ScreensPath.add("/mge/HistoricoInstalacoes");
        newHtml5ScreensPath.add("/mge/ParametrosSenha");
        newHtml5ScreensPath.add("/mge/MascarasGruposProdutos");
        newHtml5ScreensPath.add("/mge/AdiantamentoEmprestimo");
        newHtml5ScreensPath.add("/mge/ValoresDeMoedas");
        newHtml5ScreensPath.add("/mge/UnidadeNegocio");
        newHtml5ScreensPath.add("/mge/ConfiguracaoEAN13");
        newHtml5ScreensPath.add("/mge/DiagnosticoPrincipioAtivo");
        newHtml5ScreensPath.add("/mge/ControleVeiculo");
        newHtml5ScreensPath.add("/mge/DescontoFinanceiroPorParceiro");
        newHtml5ScreensPath.add("/mge/ProgramacaoTV");
        newHtml5ScreensPath.add("/mge/ImpressoraSubstituta");
        newHtml5ScreensPath.add("/mge/CaracteristicaAnalisavel");
        newHtml5ScreensPath.add("/mge/ModulosAdicionais");
        newHtml5ScreensPath.add("/mge/RegraNegocio");
        newHtml5ScreensPath.add("/mge/ModeloEtiquetas");
        newHtml5ScreensPath.add("/mge/RegistroManutencaoProgramada");
        newHtml5ScreensPath.add("/mge/ConfiguracaoEDZ");
        newHtml5ScreensPath.add("/mge/DiagnosticoGrupoQuimico");
        newHtml5ScreensPath.add("/mge/ReportLauncher");
        newHtml5ScreensPath.add("/mge/LiberacaoLimites");
        newHtml5ScreensPath.add("/mge/AcessoRemoto");
        newHtml5ScreensPath.add("/mge/GrupoNaturezas");
        newHtml5ScreensPath.add("/mge/PadraoClassificacao");
        newHtml5ScreensPath.add("/mge/CadastroModeloNotaPedido");
        newHtml5ScreensPath.add("/mge/MgeReport");
        newHtml5ScreensPath.add("/mge/Regioes");
        newHtml5ScreensPath.add("/mge/CadastroOcorrenciasEDZ");
        newHtml5ScreensPath.add("/mge/Empacotador");
        newHtml5ScreensPath.add("/mge/RelatorioCartaCobranca");
        newHtml5ScreensPath.add("/mge/TrabalhoImpressao");
        newHtml5ScreensPath.add("/mge/Preferencias");
        newHtml5ScreensPath.add("/mge/Curriculo");
        newHtml5ScreensPath.add("/mge/CadastroModeloBoleto");
        newHtml5ScreensPath.add("/mge/ParceiroSimplificadoWeb");
        newHtml5ScreensPath.add("/mge/ProdutoServico");
        newHtml5ScreensPath.add("/mge/ConfiguracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mge/ConfiguradorMenu");
        newHtml5ScreensPath.add("/mge/ClassificacoesAdicionais");
        newHtml5ScreensPath.add("/mge/ConfigEquifax");
        newHtml5ScreensPath.add("/mge/CadastroModeloCheque");
        newHtml5ScreensPath.add("/mge/Empacotador");
        newHtml5ScreensPath.add("/mge/MapaExportacao");
        newHtml5ScreensPath.add("/mge/AcaoAgendada");
        newHtml5ScreensPath.add("/mge/RepositorioArquivo");
        newHtml5ScreensPath.add("/mge/VisualizadorCubos");
        newHtml5ScreensPath.add("/mge/FecharAbrirCaixa");
        newHtml5ScreensPath.add("/mge/CadastroTelasAdicionais");
        newHtml5ScreensPath.add("/mge/DashboardBuilder");
        newHtml5ScreensPath.add("/mge/GadgetBuilder");
        newHtml5ScreensPath.add("/mgeos/Pendencias");
        newHtml5ScreensPath.add("/mgeos/ConsultaOS");
        newHtml5ScreensPath.add("/mgeos/FaturamentoServicosAvulsos");
        newHtml5ScreensPath.add("/mgeos/CadastroProspect");
        newHtml5ScreensPath.add("/mgeos/ConsultaOS");
        newHtml5ScreensPath.add("/mgeos/Pendencias");
        newHtml5ScreensPath.add("/mgeos/Executadas");
        newHtml5ScreensPath.add("/mgeos/ProdutividadeExecutante");
        newHtml5ScreensPath.add("/mgeos/GruposProdutosServicos");
        newHtml5ScreensPath.add("/mgeos/RecalculoTempoGastoOsSLA");
        newHtml5ScreensPath.add("/mgeos/NegociacaoHorasCruzadas");
        newHtml5ScreensPath.add("/mgeos/RecursosPorProjeto");
        newHtml5ScreensPath.add("/mgeos/CadastroBanner");
        newHtml5ScreensPath.add("/mgeos/ParametroImportacaoOS");
        newHtml5ScreensPath.add("/mgeos/SubstituicaoVendedores");
        newHtml5ScreensPath.add("/mgeos/ConsultaFAP");
        newHtml5ScreensPath.add("/mgeos/EdicaoContatos");
        newHtml5ScreensPath.add("/mgeos/ConfiguracaoOsAtendimento");
        newHtml5ScreensPath.add("/mgeos/ConfiguracaoValidacaoOSExterna");
        newHtml5ScreensPath.add("/mgeos/GrupoCaracteristicasAnalisavel");
        newHtml5ScreensPath.add("/mgeos/ServicoPorExecutante");
        newHtml5ScreensPath.add("/mgeos/LancamentoOSSimplificada");
        newHtml5ScreensPath.add("/mgeos/Relacionamento");
        newHtml5ScreensPath.add("/mgeos/ProcessosDeServicos");
        newHtml5ScreensPath.add("/mgeos/AgendaCompromissos");
        newHtml5ScreensPath.add("/mgeos/NovoProjeto");
        newHtml5ScreensPath.add("/mgeos/CadastroSLA");
        newHtml5ScreensPath.add("/mgeos/Contratos");
        newHtml5ScreensPath.add("/mgeos/AlterarProdutoOS");
        newHtml5ScreensPath.add("/mgeos/FaturamentoHorasCruzadas");
        newHtml5ScreensPath.add("/mgeos/OsAtendimento");
        newHtml5ScreensPath.add("/mgeos/ConfiguracaoOSApp");
        newHtml5ScreensPath.add("/mgeos/PreFaturamentoOS");
        newHtml5ScreensPath.add("/mgeos/GerenciaPreVenda");
        newHtml5ScreensPath.add("/mgeos/ReajusteContrato");
        newHtml5ScreensPath.add("/mgeos/PedidoServicoPendente");
        newHtml5ScreensPath.add("/mgeos/AgendaRecursos");
        newHtml5ScreensPath.add("/mgeos/FaturamentoContratos");
        newHtml5ScreensPath.add("/mgeos/PreVenda");
        newHtml5ScreensPath.add("/mgeos/ReportErrorConfig");
        newHtml5ScreensPath.add("/mgeos/ReclassificacaoOS");
        newHtml5ScreensPath.add("/mgeos/RegistroAtendimento");
        newHtml5ScreensPath.add("/mgeos/GerenciaRecursos");
        newHtml5ScreensPath.add("/mgeos/CalculoComissaoOS");
        newHtml5ScreensPath.add("/mgeos/FaturamentoParcAdicionais");
        newHtml5ScreensPath.add("/mgeos/ParametroEmail");
        newHtml5ScreensPath.add("/mgefin/TiposTitulo");
        newHtml5ScreensPath.add("/mgefin/ConciliacaoBancaria");
        newHtml5ScreensPath.add("/mgefin/BaixaAutomatica");
        newHtml5ScreensPath.add("/mgefin/CompensacaoFinanceira");
        newHtml5ScreensPath.add("/mgefin/MovimentacaoBancaria");
        newHtml5ScreensPath.add("/mgefin/CentroResultado");
        newHtml5ScreensPath.add("/mgefin/RelatorioFechamentoCaixa");
        newHtml5ScreensPath.add("/mgefin/GerenciaCobranca");
        newHtml5ScreensPath.add("/mgefin/GruposTiposTitulo");
        newHtml5ScreensPath.add("/mgefin/TransferenciaTitulos");
        newHtml5ScreensPath.add("/mgefin/ComponentesValorLiquido");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoConciliacaoExtratoBancario");
        newHtml5ScreensPath.add("/mgefin/ProcessamentoArquivoRetorno");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoFaturaCartao");
        newHtml5ScreensPath.add("/mgefin/AgendadorCalculoJurosMulta");
        newHtml5ScreensPath.add("/mgefin/PreferenciasCreditoACompensar");
        newHtml5ScreensPath.add("/mgefin/RegistroAlteracaoFinanceiro");
        newHtml5ScreensPath.add("/mgefin/CriteriosDeRateio");
        newHtml5ScreensPath.add("/mgefin/DescontoTitulos");
        newHtml5ScreensPath.add("/mgefin/NaturezasEspeciais");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoAutorizacaoCredito");
        newHtml5ScreensPath.add("/mgefin/ConciliacaoExtratoBancario");
        newHtml5ScreensPath.add("/mgefin/AssociarChequeCMC7");
        newHtml5ScreensPath.add("/mgefin/AcertoOrdemCarga");
        newHtml5ScreensPath.add("/mgefin/ConsultaSaldoBancario");
        newHtml5ScreensPath.add("/mgefin/ImpressaoBoletoGrafico");
        newHtml5ScreensPath.add("/mgefin/RelatorioGerencialFinAnaNat");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoArquivoRetorno");
        newHtml5ScreensPath.add("/mgefin/CalculoJurosMulta");
        newHtml5ScreensPath.add("/mgefin/RelatorioFluxoCaixaMatricial");
        newHtml5ScreensPath.add("/mgefin/RelatorioFluxoCaixaSintetico");
        newHtml5ScreensPath.add("/mgefin/Renegociacao");
        newHtml5ScreensPath.add("/mgegi/PlanoAcao");
        newHtml5ScreensPath.add("/mgegi/UnidadeGerencial");
        newHtml5ScreensPath.add("/mgegi/PlanejamentoIndicadores");
        newHtml5ScreensPath.add("/mgegi/AnaliseCausaEfeito");
        newHtml5ScreensPath.add("/mgegi/ExerciciosGestaoIndicadores");
        newHtml5ScreensPath.add("/mgegi/ConfiguracaoMetasGerenciais");
        newHtml5ScreensPath.add("/mgepes/SelecaoEmpresa");
        newHtml5ScreensPath.add("/mgepes/EmpresaPessoalFolhaPagamento");
        newHtml5ScreensPath.add("/mgepes/EtapasProcessoSelecao");
        newHtml5ScreensPath.add("/mgepes/PerfilPessoal");
        newHtml5ScreensPath.add("/mgepes/AnuncioVagas");
        newHtml5ScreensPath.add("/mgepes/RequisicaoPessoal");
        newHtml5ScreensPath.add("/mgepes/AvaliacaoRequisicao");
        newHtml5ScreensPath.add("/mgepes/Triagem");
        newHtml5ScreensPath.add("/mgepes/Funcionarios");
        newHtml5ScreensPath.add("/mgepesq/GrupoQuestionario");
        newHtml5ScreensPath.add("/mgepesq/PlanejamentoPesquisa");
        newHtml5ScreensPath.add("/mgepesq/PesquisasAplicadas");
        newHtml5ScreensPath.add("/mgepesq/CadastroPergunta");
        newHtml5ScreensPath.add("/mgepesq/CadastroQuestionario");
        newHtml5ScreensPath.add("/mgepesq/GrupoPergunta");
        newHtml5ScreensPath.add("/mgecontab/ConsolidacaoDeEmpresas");
        newHtml5ScreensPath.add("/mgecontab/RelatorioLivroDiario");
        newHtml5ScreensPath.add("/mgecontab/ImportacaoDeLotesECD");
        newHtml5ScreensPath.add("/mgecontab/ConfigRazaoAuxiliarECD");
        newHtml5ScreensPath.add("/mgecontab/ZeramentoDeContas");
        newHtml5ScreensPath.add("/mgecontab/EmpresaContabilidade");
        newHtml5ScreensPath.add("/mgecontab/GeracaoArquivoECD");
        newHtml5ScreensPath.add("/mgecontab/PlanoDeContasECD");
        newHtml5ScreensPath.add("/mgecontab/PlanoDeContasReferencial");
        newHtml5ScreensPath.add("/mgecontab/LotesContabeis");
        newHtml5ScreensPath.add("/mgecontab/ImportacaoDeLote");
        newHtml5ScreensPath.add("/mgecontab/RelatorioRazaoAnalitico");
        newHtml5ScreensPath.add("/mgecontab/GeracaoBlocosIntegracao");
        newHtml5ScreensPath.add("/mgecontab/ConsultaLancamentosContabeis");
        newHtml5ScreensPath.add("/mgecontab/ConfiguradorBlocoRegistro");
        newHtml5ScreensPath.add("/mgecontab/RelatorioBalanceteVerificacao");
        newHtml5ScreensPath.add("/mgecontab/DemonstrativosEcd");
        newHtml5ScreensPath.add("/mgecontab/AgendPlanejOrcaContabil");
        newHtml5ScreensPath.add("/mgecontab/PlanoDeContas");
        newHtml5ScreensPath.add("/mgecontab/SubstitutoPorEmpresa");
        newHtml5ScreensPath.add("/mgecontab/ContabilizacaoDevedoresDuvidosos");
        newHtml5ScreensPath.add("/mgecontab/ContabilizacaoTop");
        newHtml5ScreensPath.add("/mgecontab/AgendamentosCTBZExecucao");

        // Added to the BETA set, not the main one. "/mgecontab/AgendamentosCTBZExecucao", added
        // just above to the main set, is a different key.
        newHtml5ScreensPathBETA.add("/mgecontab/AgendamentoCTBZ");


        newHtml5ScreensPath.add("/mgeprod/CategoriaRecurso");
        newHtml5ScreensPath.add("/mgeprod/ControleLaudoAmostras");
        // These screen names were already added near the top under "/mgecom/". The module prefix
        // makes them different keys, so both versions stay in the set.
        newHtml5ScreensPath.add("/mgeprod/CalculoCustoBaseadoFinanceiro");
        newHtml5ScreensPath.add("/mgeprod/FiltroCalcCustoFinanceiro");
        newHtml5ScreensPath.add("/mgeimob/CalculoDepreciacaoMensal");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoqueCodigoBarras");
        newHtml5ScreensPath.add("/mgeinvent/CopiaEstoque");
        newHtml5ScreensPath.add("/mgeinvent/RegistroInventario");
        newHtml5ScreensPath.add("/mgeinvent/ImportacaoDadosColetor");
        newHtml5ScreensPath.add("/mgeinvent/CopiaEstoquePorSerie");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoquePagina");
        newHtml5ScreensPath.add("/mgeinvent/ConferenciaInventario");
        newHtml5ScreensPath.add("/mgeinvent/AjusteEstoque");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoquePorSerie");
        newHtml5ScreensPath.add("/mgeinvent/ContagemEstoque");
        newHtml5ScreensPath.add("/mgeprod/IndisponibilidadeWorkCenter");
        newHtml5ScreensPath.add("/mgeprod/RegistroAmostras");
        newHtml5ScreensPath.add("/mgeprod/OperacaoProducao");
        newHtml5ScreensPath.add("/mgeprod/ApontamentoProducao");
        newHtml5ScreensPath.add("/mgeprod/PlanejamentoDeProducao");
        newHtml5ScreensPath.add("/mgeliv/CadastroISS");
        newHtml5ScreensPath.add("/mgeliv/CadastroLivroFiscalIcmsIpi");
        newHtml5ScreensPath.add("/mgeliv/RelatorioServico");
        newHtml5ScreensPath.add("/mgeliv/RelatorioEntrada");
        newHtml5ScreensPath.add("/mgeliv/RelatorioSaida");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoICMS");
        newHtml5ScreensPath.add("/mgeliv/LancamentoECF");
        newHtml5ScreensPath.add("/mgeliv/RelatorioResumoCFO");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoIPI");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoICMS");
        newHtml5ScreensPath.add("/mgeliv/LancamentoECF");
        newHtml5ScreensPath.add("/mgeliv/RelatorioResumoCFO");
        newHtml5ScreensPath.add("/mgeliv/RegistroApuracaoIPI");
        newHtml5ScreensPath.add("/mgeliv/DeSTDASimplesNacional");
        newHtml5ScreensPath.add("/mgeliv/RelatorioEntradasSaidasPorUFs");
        newHtml5ScreensPath.add("/mgeliv/RelatorioCFOAliquota");
        newHtml5ScreensPath.add("/mgeliv/LancamentosTotaisLivro");
        newHtml5ScreensPath.add("/mgeliv/ObrigacoesICMSSTRecolher");
        newHtml5ScreensPath.add("/mgeliv/AjusteApuracaoICMS");
        newHtml5ScreensPath.add("/mgeliv/RelatorioAuxiliarVAF");
        newHtml5ScreensPath.add("/mgeliv/InformacoesComplementares");
        newHtml5ScreensPath.add("/mgeliv/Sintegra");
        newHtml5ScreensPath.add("/mgeliv/SuperSintegra");
        newHtml5ScreensPath.add("/mgeliv/GeracaoDesBh");
        newHtml5ScreensPath.add("/mgeliv/GeracaoArquivoNFSTModelo21e22");
        newHtml5ScreensPath.add("/mgeliv/GeracaoIss");
        newHtml5ScreensPath.add("/mgeliv/RegistroProducaoEstoque");
        newHtml5ScreensPath.add("/mgeliv/GeracaoIcmsIpi");
        newHtml5ScreensPath.add("/mgeliv/GeracaoSintegra");
        newHtml5ScreensPath.add("/mgeliv/GeracaoSuperSintegra");
        newHtml5ScreensPath.add("/msdweb/ContasSMTP");
        newHtml5ScreensPath.add("/msdweb/ServidorSMTP");
        newHtml5ScreensPath.add("/msdweb/FilaEnvioBoleto");
        newHtml5ScreensPath.add("/msdweb/ConfigsOAuth");
        newHtml5ScreensPath.add("/msdweb/FilaMensagem");
        newHtml5ScreensPath.add("/msdweb/Perfil");
        newHtml5ScreensPath.add("/msdweb/SMSConfig");
        newHtml5ScreensPath.add("/msdweb/VarEditor");
        newHtml5ScreensPath.add("/msdweb/MsgEditor");
        newHtml5ScreensPath.add("/mgeprod/WorkCenter");
        newHtml5ScreensPath.add("/mgeprod/PlanejamentoDeProducao");
        newHtml5ScreensPath.add("/mgewms/SeparacaoManual");
        newHtml5ScreensPath.add("/mgewms/ConclusaoSeparacaoManual");
        newHtml5ScreensPath.add("/mgewms/EntregaAutomaticaMapas");
        newHtml5ScreensPath.add("/mgewms/ConsultaCheckouts");
        newHtml5ScreensPath.add("/mgewms/ImpressaoEtiquetaVolume");
        newHtml5ScreensPath.add("/mgewms/ConsultaEstoqueOcorrencia");
        newHtml5ScreensPath.add("/mgewms/Docas");
        newHtml5ScreensPath.add("/mgewms/SeparacaoPorCodBarras");
        newHtml5ScreensPath.add("/mgewms/AreaConferencia");
        newHtml5ScreensPath.add("/mgewms/Inventarios");
        newHtml5ScreensPath.add("/mgewms/LiberacaoOcorrencias");
        newHtml5ScreensPath.add("/mgewms/CadastroEquipamento");
        newHtml5ScreensPath.add("/mgewms/EstoqueEnderecamentoWms");
        newHtml5ScreensPath.add("/mgewms/ConfiguracoesUsuario");
        newHtml5ScreensPath.add("/mgewms/CadastroMassivoEnderecoWMS");
        newHtml5ScreensPath.add("/mgewms/Recebimento");
        newHtml5ScreensPath.add("/mgewms/TarefasRecebimento");
        newHtml5ScreensPath.add("/mgewms/AjusteEstoqueInventario");
        newHtml5ScreensPath.add("/mgewms/GeracaoTarefasContagem");
        newHtml5ScreensPath.add("/mgewms/AreaSeparacao");
        newHtml5ScreensPath.add("/mgewms/RessuprimentoPreventivo");
        newHtml5ScreensPath.add("/mgewms/ConfiguracaoArmazenagem");
        newHtml5ScreensPath.add("/mgewms/HistoricoAjusteEstoque");
        newHtml5ScreensPath.add("/mgewms/LiberacaoOrdemCarga");
        newHtml5ScreensPath.add("/mgewms/ConferenciaManual");
        newHtml5ScreensPath.add("/mgewms/RegistroConferencia");
        newHtml5ScreensPath.add("/mgewms/ItensConferidosColetor");
        newHtml5ScreensPath.add("/mgewms/ExpedicaoMercadoria");
        newHtml5ScreensPath.add("/mgewms/EnderecoArmazenagem");
        newHtml5ScreensPath.add("/mgefin/DevolucaoCheque");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoTiposTitulosAcerto");
        newHtml5ScreensPath.add("/mgefin/AgendaFinanceira");
        newHtml5ScreensPath.add("/mgefin/GeracaoLoteGNRE");
        newHtml5ScreensPath.add("/mgefin/ComissaoTerceiros");
        newHtml5ScreensPath.add("/mgefin/ConfiguracaoArquivoRetorno");
        newHtml5ScreensPath.add("/mgefin/CalculoJurosMulta");
        newHtml5ScreensPath.add("/mgefin/ImplantaSaldo");
        newHtml5ScreensPath.add("/mgefin/AutorizacaoPagamentos");
        newHtml5ScreensPath.add("/mgefin/ImpressaoChequeGrafico");
        newHtml5ScreensPath.add("/mgefin/FormacaoDuplicatas");
        newHtml5ScreensPath.add("/mgefin/GeracaoArquivoRemessa");
        newHtml5ScreensPath.add("/mgefin/ProcessamentoRetornoKaplen");
        newHtml5ScreensPath.add("/mgefin/TransferenciaTitulosOrdemCarga");
        newHtml5ScreensPath.add("/mgefin/ImpressaoChequeMovBancario");
        newHtml5ScreensPath.add("/mgefin/FechamentoComissao");
        newHtml5ScreensPath.add("/mgefin/BaixaTitulosDespesasCheque");
        newHtml5ScreensPath.add("/mgefin/AssociarAutenticacaoDAEeGNRE");
        newHtml5ScreensPath.add("/timimob/TimClassificado");
        newHtml5ScreensPath.add("/timimob/TimConsultaSac");
        newHtml5ScreensPath.add("/timimob/TimAtualizarParcelas");
        newHtml5ScreensPath.add("/timimob/TimModeloNota");
        newHtml5ScreensPath.add("/timimob/TimImobiliaria");
        newHtml5ScreensPath.add("/timimob/TimFechamentoAluguel");
        newHtml5ScreensPath.add("/timimob/TimReajusteIptu");
        newHtml5ScreensPath.add("/timimob/TimIptu");
        newHtml5ScreensPath.add("/timimob/TimEmpreendimento");
        newHtml5ScreensPath.add("/timimob/TimContratoAdm");
        newHtml5ScreensPath.add("/timimob/TimInsereSac");
        newHtml5ScreensPath.add("/timimob/TimContratoVendaLote");
        newHtml5ScreensPath.add("/timimob/TimContratoVenda");
        newHtml5ScreensPath.add("/timimob/TimRepassePendente");
        newHtml5ScreensPath.add("/timimob/TimIndice");
        newHtml5ScreensPath.add("/timimob/TimFechamento");
        newHtml5ScreensPath.add("/timimob/TimLoteamento");
        newHtml5ScreensPath.add("/timimob/TimCheckList");
        newHtml5ScreensPath.add("/timimob/TimReportLauncher");
        newHtml5ScreensPath.add("/timimob/AlugueisRepasses");
        newHtml5ScreensPath.add("/timimob/TimImovel");
        newHtml5ScreensPath.add("/timimob/TimEdificioGaleria");
        newHtml5ScreensPath.add("/timimob/TimAcumulo");
        newHtml5ScreensPath.add("/timimob/TimRenovacaoVenda");
        newHtml5ScreensPath.add("/timimob/TimAprovSaldo");
        newHtml5ScreensPath.add("/timimob/TimGeracaoMFD");
        newHtml5ScreensPath.add("/timimob/TimRegistroAprovSaldo");
        newHtml5ScreensPath.add("/timimob/TimBuscaAtendimentos");
        newHtml5ScreensPath.add("/timimob/RelatorioPoi");
        newHtml5ScreensPath.add("/timimob/TimRescisaoLoc");
        newHtml5ScreensPath.add("/timimob/TimLote");
        newHtml5ScreensPath.add("/timimob/TimReajusteLocacao");
        newHtml5ScreensPath.add("/timimob/TimLocacao");
        newHtml5ScreensPath.add("/timimob/TimGeraBoletos");
        newHtml5ScreensPath.add("/timimob/TimCorretor");
        newHtml5ScreensPath.add("/timimob/TimCartorio");
        newHtml5ScreensPath.add("/timimob/TimParametrosEDI");
        newHtml5ScreensPath.add("/timimob/TimModelosFinanceiro");
        newHtml5ScreensPath.add("/timimob/TimRenovacao");
        newHtml5ScreensPath.add("/timimob/TimFichaAtendimentoCliente");
        newHtml5ScreensPath.add("/mgecot/ModeloEmailCotacao");
        newHtml5ScreensPath.add("/mgecot/PesoCadastro");
        newHtml5ScreensPath.add("/mgecot/MotivoCancelamentoCotacao");
        newHtml5ScreensPath.add("/mgecot/RotinaCotacao");

        // Each of these paths is added only to the BETA set. Adding one of them to
        // newHtml5ScreensPath without removing it here would leave the path in both sets.
        newHtml5ScreensPathBETA.add("/mgecom/FichaParceiro");
        newHtml5ScreensPathBETA.add("/mgeos/ModeloProjeto");
        newHtml5ScreensPathBETA.add("/mgeos/Projeto");
        newHtml5ScreensPathBETA.add("/mgepes/AcompanhamentoProcessoSelecao");
        newHtml5ScreensPathBETA.add("/mgepes/ProcessoSelecao");
        newHtml5ScreensPathBETA.add("/mgepesq/PesquisaManual");
        newHtml5ScreensPathBETA.add("/mgepesq/AvaliacaoDesempenho");
        newHtml5ScreensPathBETA.add("/timimob/TimParcelasLoteamento");

        newHtml5ScreensPathBETA.add("/mgecom/CentralNotasStack");
        newHtml5ScreensPathBETA.add("/mgecom/CentralNotas");
        newHtml5ScreensPathBETA.add("/mgecom/SelecaoDocumento");
        newHtml5ScreensPathBETA.add("/mgefin/MovimentacaoFinanceira");





        // Identifiers here use the dotted form. Most start with "br.com.meldaria.", but not all of
        // them, and each one is matched exactly as written.
        blackListNewLayout.add("br.com.meldaria.calculo.precos.custos");
        blackListNewLayout.add("configuracoes.calculo.precos.custos");
        blackListNewLayout.add("br.com.meldaria.CentralApontamentos");
        blackListNewLayout.add("br.com.meldaria.mgefin.geracao.lote.cessao.fdic");
        blackListNewLayout.add("br.com.meldaria.AutorizacaoB2B");
        blackListNewLayout.add("br.com.meldaria.mgefin.recompra.titulo.fdic");
        blackListNewLayout.add("br.com.meldaria.mgefin.liquidacao.titulo.fdic");
        blackListNewLayout.add("br.com.meldaria.importador.tabela.precos");
        blackListNewLayout.add("br.com.meldaria.consulta.lote.cessao.fdic");
        blackListNewLayout.add("br.com.meldaria.mov.os.consultas");
        blackListNewLayout.add("br.com.meldaria.mge.AutorizacaoEnvioFotos");
        blackListNewLayout.add("br.com.meldaria.core.cad.FluxoProcessos");
        blackListNewLayout.add("br.com.meldaria.os.con.resumoFaturamentoApt");
        blackListNewLayout.add("br.com.meldaria.os.con.resumoMedicaoApt");
        blackListNewLayout.add("br.com.meldaria.civil.AtualizacaodeFormulaeMoeda");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.CancContratos");
        blackListNewLayout.add("br.com.meldaria.civil.CalculoPrestacao");
        blackListNewLayout.add("br.com.meldaria.mgeprod.AcompanhamentoProducao");
        blackListNewLayout.add("br.com.meldaria.os.cad.gerenciaApontamento");
        blackListNewLayout.add("br.com.meldaria.mgecom.BloqueioNumerosSerieGloba");
        blackListNewLayout.add("br.com.meldaria.os.cad.atributosServico");
        blackListNewLayout.add("br.com.meldaria.bsc.EstruturaPlanejamento");
        blackListNewLayout.add("br.com.meldaria.PlanejamentoDeComprasKia");
        blackListNewLayout.add("br.com.meldaria.consulta.fatura.cartao");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.Autorizacao");
        blackListNewLayout.add("br.com.meldaria.mgeos.autorizacao.os");
        blackListNewLayout.add("br.com.meldaria.os.cad.exportarObjetosApt");
        blackListNewLayout.add("br.com.meldaria.opcredito.geracao.controle.cartao");
        blackListNewLayout.add("br.com.meldaria.os.cad.lancamentoApontamento");
        blackListNewLayout.add("br.com.meldaria.os.cad.resultadoAnaliseApt");
        blackListNewLayout.add("br.com.meldaria.civil.RateiodeEntradas");
        blackListNewLayout.add("br.com.meldaria.cad.registropecas");
        blackListNewLayout.add("br.com.meldaria.gerenciamento.arquivos.mobis");
        blackListNewLayout.add("br.com.meldaria.mov.SnkCalculo");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.RegistroBordero");
        blackListNewLayout.add("br.com.meldaria.agendador.juncao.venda.troca");
        blackListNewLayout.add("br.com.meldaria.os.cad.objetosProjeto");
        blackListNewLayout.add("br.com.meldaria.GerenciamentoDosArquivosImportados");
        blackListNewLayout.add("br.com.meldaria.os.cad.oe.configOSExterna");
        blackListNewLayout.add("br.com.meldaria.mge.ConfiguracaoEnvioFotos");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.CancelAutorizacoes");
        blackListNewLayout.add("br.com.meldaria.exportacao.carrus.entrega");
        blackListNewLayout.add("br.com.meldaria.core.cfg.IntegracaoSoluti");
        blackListNewLayout.add("br.com.meldaria.civil.ContratoCivil");
        blackListNewLayout.add("br.com.meldaria.os.rel.exportarTopografia");
        blackListNewLayout.add("br.com.meldaria.os.cad.formExportacaoObjetos");
        blackListNewLayout.add("br.com.meldaria.os.con.consultaAmostrasApt");
        blackListNewLayout.add("br.com.meldaria.PlanejamentoEntrega");
        blackListNewLayout.add("br.com.meldaria.civil.FormulaCalculoCivil");
        blackListNewLayout.add("br.com.meldaria.ConfiguracaodoImportadordePedidos");
        blackListNewLayout.add("br.com.meldaria.config.integracao.mobis");
        blackListNewLayout.add("br.com.meldaria.TesteService");
        blackListNewLayout.add("br.com.meldaria.mgeos.ExcecaoFatSubOS");
        blackListNewLayout.add("br.com.meldaria.mgefin.opcredito.AntecipacaoCredito");
        blackListNewLayout.add("br.com.meldaria.producao.cad.EstruturaProducao");
        blackListNewLayout.add("br.com.meldaria.formula.composicao.produto");


        // Keys are category codes. The second constructor argument is the shortcut code, which can
        // differ from the key: "outros" carries "out", and the shortcut map below is keyed by
        // "out".
        categoriesMetaData.put("cad", new CategoryMenuMetadata("Cadastros", "cad"));
        categoriesMetaData.put("mov", new CategoryMenuMetadata("Movimentações", "mov"));
        categoriesMetaData.put("outros", new CategoryMenuMetadata("Outros", "out"));
        // This entry's shortcut is null, so any code that reads CategoryMenuMetadata.shortcut has
        // to handle null. It also has no entry in categoriesShortcutMap.
        categoriesMetaData.put("maisUti", new CategoryMenuMetadata("Mais utilizada", null));

        // One instance is registered under two keys. The fields of CategoryMenuMetadata are
        // mutable, so a change made through "cfg" is also seen through "conf". The same holds for
        // "con"/"cons", "rel"/"rfe" and "gol"/"nuDsb" below.
        CategoryMenuMetadata cfg = new CategoryMenuMetadata("Configurações", "conf");
        categoriesMetaData.put("cfg", cfg);
        categoriesMetaData.put("conf", cfg);


        CategoryMenuMetadata con = new CategoryMenuMetadata("Consultas", "cons");
        categoriesMetaData.put("con", con);
        categoriesMetaData.put("cons", con);

        CategoryMenuMetadata rel = new CategoryMenuMetadata("Relatórios", "rel");
        categoriesMetaData.put("rel", rel);
        categoriesMetaData.put("rfe", rel);

        CategoryMenuMetadata gol = new CategoryMenuMetadata("Gráficos", "graf");
        categoriesMetaData.put("gol", gol);
        categoriesMetaData.put("nuDsb", gol);


        // Both the key and the shortcut are "----". categoriesShortcutMap below has no "----"
        // entry.
        CategoryMenuMetadata store = new CategoryMenuMetadata("Place - Loja de Soluções", "----");
        categoriesMetaData.put("----", store);


        // For "conf", "cons", "rel" and "graf", the array lists both categoriesMetaData keys that
        // share one metadata instance; for example, "graf" lists "gol" and "nuDsb". When a key is
        // added to categoriesMetaData under one of these shortcuts, it belongs in the matching
        // array here.
        categoriesShortcutMap.put("cad", new String[]{"cad"});
        categoriesShortcutMap.put("conf", new String[]{"cfg", "conf"});
        categoriesShortcutMap.put("mov", new String[]{"mov"});
        categoriesShortcutMap.put("cons", new String[]{"con", "cons"});
        categoriesShortcutMap.put("rel", new String[]{"rel", "rfe"});
        categoriesShortcutMap.put("graf", new String[]{"gol", "nuDsb"});
        categoriesShortcutMap.put("out", new String[]{"out"});


        // Read last and only once, during class initialization. The two values are kept in static
        // fields and not fetched on each use. If ApplicationProfileManager throws here, the class
        // fails to initialize, even though every collection above is already filled.
        APP_PROFILE_OPT_ID = ApplicationProfileManager.getInstance().getDescriptionOptID();
        APP_PROFILE_MOD_ID = ApplicationProfileManager.getInstance().getDescriptionModuleID();
    }

    /**
     * Holds the description text (descricao) and the shortcut code for a menu category. The fields
     * are neither private nor final, and one instance can be registered under more than one key in
     * categoriesMetaData.
     */
    private static class CategoryMenuMetadata {
        String descricao;
        String shortcut;

        /**
         * shortcut may be null, as it is for the "maisUti" category.
         */
        public CategoryMenuMetadata(String descricao, String shortcut) {
            this.descricao = descricao;
            this.shortcut = shortcut;
        }
    }
}
