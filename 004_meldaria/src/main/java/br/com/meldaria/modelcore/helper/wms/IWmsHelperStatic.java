/*
 * Declares, as a Java interface, the operations a helper implementation must provide; it holds no
 * fields, state or method bodies, so all behaviour lives in implementing classes. Most methods are
 * keyed by BigDecimal identifiers and exchange DynamicVO records, typed VO classes or org.jdom
 * Element trees. Data access comes in two forms: many methods take an EntityFacade or a
 * JdbcWrapper from the caller, and the rest take only keys. Several signatures use types nested in
 * WmsHelper, so changes to those nested types reach this interface. Many operations come as
 * overload chains in which each longer form adds one parameter.
 */
package br.com.meldaria.modelcore.helper.wms;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.SeparacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TipoEquipamentoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;

import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Every method here is abstract, with no default or static body, so each method added to this
 * interface must also be given a body in every implementing class before that class compiles
 * again.
 */
public interface IWmsHelperStatic {
    /**
     * The first three overloads take one item entity plus a WmsHelper.AtualizadorEstoque, adding
     * first a String controle and then a boolean validaEndereco; the fourth instead takes a
     * Collection of entities and no AtualizadorEstoque.
     */
    void alterarEnderecoDestino(EntityFacade dwfFacade, BigDecimal nuTarefa, PersistentLocalEntity itemTarefaEntity, BigDecimal codEndDestino, WmsHelper.AtualizadorEstoque atualizadorEstoque) throws Exception;

    void alterarEnderecoDestino(EntityFacade dwfFacade, BigDecimal nuTarefa, PersistentLocalEntity itemTarefaEntity, BigDecimal codEndDestino, String controle, WmsHelper.AtualizadorEstoque atualizadorEstoque) throws Exception;

    void alterarEnderecoDestino(EntityFacade dwfFacade, BigDecimal nuTarefa, PersistentLocalEntity itemTarefaEntity, BigDecimal codEndDestino, String controle, WmsHelper.AtualizadorEstoque atualizadorEstoque, boolean validaEndereco) throws Exception;

    void alterarEnderecoDestino(EntityFacade dwfFacade, BigDecimal nuTarefa, Collection<PersistentLocalEntity> itensTarefa, BigDecimal codEndDestino) throws Exception;

    WmsHelper.CodProdCodVolPair buscaCodProdPorCodBarras(String codBarras, EntityFacade dwfFacade) throws Exception;

    /**
     * The return type is a raw Collection, so the element type is not declared; callers must cast
     * each element, and a wrong cast fails only at run time with ClassCastException.
     */
    Collection buscaUnidades(BigDecimal codProd, EntityFacade dwfFacade) throws Exception;

    /**
     * The longer overload adds a boolean somenteWms; both return a List of String for a DynamicVO
     * product record.
     */
    List<String> buscaUnidadesVolume(DynamicVO produtoVO, boolean incluiUnidadePadrao) throws Exception;

    List<String> buscaUnidadesVolume(DynamicVO produtoVO, boolean incluiUnidadePadrao, boolean somenteWms) throws Exception;

    BigDecimal calcularQtdeDisponivelArmazenarVolPad(BigDecimal codEnd, BigDecimal codProd, BigDecimal qtdVolPad) throws Exception;

    BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produtoVO, BigDecimal quantidade, String codVolOrigem, String codVolDestino) throws Exception;

    /**
     * This overload adds a Map keyed by String to WmsHelper.UnidadeAlternativaInfo; the shorter
     * form takes a typed ProdutoVO and the two volume codes only.
     */
    BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produtoVO, BigDecimal quantidade, String codVolOrigem, String codVolDestino, Map<String, WmsHelper.UnidadeAlternativaInfo> unidadesAlternativas) throws Exception;

    WmsHelper.UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO produtoVO, String codBarras, String codVol, BigDecimal quantidade) throws Exception;

    /**
     * This overload adds a boolean validar to the shorter form, which has the same product,
     * barcode, volume code and quantity.
     */
    WmsHelper.UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO produtoVO, String codBarras, String codVol, BigDecimal quantidade, boolean validar) throws Exception;

    /**
     * The caller passes both a JdbcWrapper and an EntityFacade, so this method receives both kinds
     * of data access at once instead of having to obtain them itself.
     */
    void vinculaItensTarefaUMA(DynamicVO itemTarefaVO, BigDecimal idUma, JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception;

    boolean ehUltimoItemTarefaAgrupada(BigDecimal nuTarefa, BigDecimal sequencia, JdbcWrapper jdbc) throws Exception;

    void desfazVinculoItemTarefaUMA(BigDecimal nuTarefa, DynamicVO itemTarefaVO, BigDecimal idUma, JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception;

    boolean dentroLimiteExpedicao(Timestamp dataHora, DynamicVO cabecalhoVO) throws Exception;

    boolean existemItensEnviarWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception;

    BigDecimal geraProximoSequenciaTgwitt(BigDecimal nuTarefa, EntityFacade dwfFacade) throws Exception;

    /**
     * SQLException is a subclass of Exception, so listing it beside Exception adds no checked
     * obligation for callers; one catch of Exception covers both.
     */
    void gerarItensSeparacoesNovas(EntityFacade dwfFacade, DynamicVO separacaoVO, Map<BigDecimal, BigDecimal> separacoesNovas) throws Exception, SQLException;

    void gerarSplitSeparacoes(BigDecimal nuSeparacao, BigDecimal nuNota, BigDecimal codEmp, JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception;

    PersistentLocalEntity getItemTarefaConexao(BigDecimal nuTarefa, BigDecimal sequencia, EntityFacade dwfFacade) throws Exception;

    /**
     * This method and the next two declare no checked exceptions, so implementations cannot throw
     * them and callers need no try block.
     */
    BigDecimal getRoundedContentChild(Element element, String childName);

    String getControle(String controle);

    String getFiltroEstoqueControlado();

    WmsHelper.HistoricoCodBarras getHistoricoCodBarras(String codBarras, EntityFacade dwfFacade) throws Exception;

    BigDecimal getNroItensVolume(BigDecimal nuVolume, JdbcWrapper jdbc) throws Exception;

    BigDecimal getPesoAtualEquipamento(DynamicVO equipamentoVO, BigDecimal nuTarefa, JdbcWrapper jdbc) throws Exception;

    /**
     * This overload declares no checked exception, while the one taking a
     * WmsHelper.EstoqueEnderecoPK declares Exception; callers switching between them must adjust
     * their exception handling.
     */
    BigDecimal getQtdDisponivelOutrosEnderecos(BigDecimal codProd, BigDecimal codEnd);

    BigDecimal getQtdDisponivelOutrosEnderecos(WmsHelper.EstoqueEnderecoPK estoquePK) throws Exception;

    /**
     * This method and the six after it take only a note key, plus a sequence for the last two,
     * return String, and receive neither a facade nor a JdbcWrapper from the caller.
     */
    String getSituacaoWMS(BigDecimal nuNota) throws Exception;

    String getSituacaoRecebimentoWMS(BigDecimal nuNota) throws Exception;

    String getNomeConferente(BigDecimal nuNota) throws Exception;

    String getStatusWMS(BigDecimal nuNota) throws Exception;

    String getSituacaoSeparacaoWMS(BigDecimal nuNota) throws Exception;

    String getQtdEmpenhoVendaRestante(BigDecimal nuNota, BigDecimal sequencia) throws Exception;

    String getQtdEmpenhoCompraRestante(BigDecimal nuNota, BigDecimal sequencia) throws Exception;

    Collection<ItemTarefaVO> getTarefasEmTransito(WmsHelper.EstoqueEnderecoPK estoquePK) throws Exception;

    BigDecimal getQtdEmTransito(WmsHelper.EstoqueEnderecoPK estoquePK) throws Exception;

    /**
     * These two methods take a task key and sequence, return BigDecimal and declare no checked
     * exceptions.
     */
    BigDecimal getQtdAtualEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia);

    BigDecimal getTotalSaidasPendentesEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia);

    TipoEquipamentoVO getTipoEquipamento(BigDecimal codEmp, BigDecimal codTipEquip, JdbcWrapper jdbc) throws Exception;

    /**
     * The longer overload adds a BigDecimal codEndDestino; both return the PersistentLocalEntity
     * for the caller to use further.
     */
    PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal codEmp, BigDecimal codUsu, boolean automatica, EntityFacade dwfFacade) throws Exception;

    PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal codEmp, BigDecimal codUsu, boolean automatica, EntityFacade dwfFacade, BigDecimal codEndDestino) throws Exception;

    boolean isEnderecoValido(EnderecoArmazenagemVO enderecoVO, BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean notaPossuiItensWMS(DynamicVO cabecalhoVO) throws Exception;

    boolean notaUsaWMS(DynamicVO cabecalhoVO) throws Exception;

    /**
     * Takes a WmsHelper.TipoTarefa, a List of DynamicVO items, a String situacao, a company key
     * and a facade, and returns a single DynamicVO for the whole list.
     */
    DynamicVO organizarTarefas(WmsHelper.TipoTarefa tipoTarefa, List<DynamicVO> itens, String situacao, BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    void validaAlteracaoOC(DynamicVO cabecalhoVO) throws Exception;

    void validaConfirmacaoRecebimento(BigDecimal nuRecebimento) throws Exception;

    void validaExigenciaNormaPaletizacao(DynamicVO produtoVO, JdbcWrapper jdbc, BigDecimal codEmp) throws Exception;

    String getDescricaoProduto(DynamicVO produtoVO) throws Exception;

    boolean temOcorrenciaEstoqueWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception;

    /**
     * The longer overload adds a BigDecimal codUsu; both take a note key and a facade and return
     * nothing.
     */
    void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception;

    void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfFacade, BigDecimal codUsu) throws Exception;

    boolean tipMovPermiteWms(String tipMov);

    /**
     * lancaExcecao is a boxed Boolean here and in the entrada overloads, so callers may pass null;
     * other flags in this interface are primitive booleans.
     */
    boolean validaConferencia(SeparacaoVO separacaoVO, RecebimentoVO recebimentoVO) throws Exception;

    boolean validaConferencia(SeparacaoVO separacaoVO, RecebimentoVO recebimentoVO, Boolean lancaExcecao) throws Exception;

    boolean validaConferenciaEntrada(RecebimentoVO recebimentoVO) throws Exception;

    boolean validaConferenciaEntrada(RecebimentoVO recebimentoVO, Boolean lancaExcecao) throws Exception;

    boolean validaConferenciaSaida(SeparacaoVO separacaoVO) throws Exception;

    /**
     * The nested WmsHelper.DataValidadeDiferenteException is listed apart from Exception so that
     * callers can catch it on its own, which they must do in a catch placed ahead of any catch of
     * Exception.
     */
    boolean validarDtVal(Timestamp dtVal, Timestamp dtValEstoque, DynamicVO produtoVO, BigDecimal codEmp, boolean validaDivergencia, EntityFacade dwfFacade) throws WmsHelper.DataValidadeDiferenteException, Exception;

    String getDescricaoEndereco(BigDecimal codEnd, EntityFacade dwfFacade) throws Exception;

    void validarFaturamentoWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception;

    void validaSituacaoWMS(BigDecimal nuNota, String situacaoAtual, String operacao, JdbcWrapper jdbc) throws Exception;

    /**
     * The three overloads add a BigDecimal codEmp and then a BigDecimal codEnd to the product and
     * controle keys.
     */
    BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle) throws Exception;

    BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codEmp) throws Exception;

    BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codEmp, BigDecimal codEnd) throws Exception;

    BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    /**
     * The two overloads differ in parameters and also in return type, BigDecimal for a DynamicVO
     * item and String for a task key and sequence, so a caller's choice of arguments also fixes
     * the type it gets back.
     */
    BigDecimal getEnderecoFinalTarefa(DynamicVO itemTarefaVO) throws Exception;

    String getEnderecoFinalTarefa(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception;

    /**
     * The second overload adds an EntityFacade supplied by the caller; the first takes the company
     * key alone.
     */
    BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp) throws Exception;

    BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    BigDecimal getEnderecoPerda(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    /**
     * From here through getPreferenciaNotificarDivergenciaFinal each method takes exactly a
     * BigDecimal codEmp and an EntityFacade; all return boolean except imprimirEtiquetasVolume and
     * getQuantidadePadraoConferenciaEntrada, which return BigDecimal.
     */
    BigDecimal imprimirEtiquetasVolume(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean imprimirEtiquetaVolConf(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utilizaExplosaoLote(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean informaPesoDetalhementoVolume(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utlizaRegistroVolumeRecebimento(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utlizaMultiplosUsuariosConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utilizaImpressaoEtiquetaFechamentoVolume(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utilizaExplosaoLoteSeparacao(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utilizaControleLoteWMS(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean usaInformacaoAdicionalConferenciaPedido(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean usaCodigoBarrasConcatenado(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean usaArmazenarTotalExpresso(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean usaImpressaoEtiquetaPalete(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utilizaRegistroVolumeFaturamento(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean utilizaTarefaTriagemCrossdocking(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean imprimirEtiquetaSepOc(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    BigDecimal getQuantidadePadraoConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean proibeDigitarQuantidadeConferenciaEntrada(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean getPreferenciaNotificarDivergenciaFinal(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    boolean ehRetornoMercadoria(DynamicVO cabecalhoVO, JdbcWrapper jdbc) throws Exception;

    /**
     * Takes a JdbcWrapper and returns a NativeSql object to the caller; it declares no checked
     * exceptions.
     */
    NativeSql getSqlCodEmpNota(JdbcWrapper jdbc);

    void atualizaEnderecosAuxiliares(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp, EntityFacade dwfFacade) throws Exception;

    /**
     * Receives a DynamicVO, returns nothing and declares no checked exceptions.
     */
    void ajustaDatasIniciFim(DynamicVO tarefaVO);

    boolean existeEstoqueEndereco(BigDecimal codEnd) throws Exception;

    /**
     * Four overloads, each adding to the previous one: first nuNota and sequencia, then a
     * Timestamp dtVal, then a String observacao; all return BigDecimal.
     */
    BigDecimal gerarTransferenciaEnderecosEspeciais(WmsHelper.EstoqueEnderecoPK estoquePK, BigDecimal codEndDestino, BigDecimal quantidade, BigDecimal codUsu, boolean entrada) throws Exception;

    BigDecimal gerarTransferenciaEnderecosEspeciais(WmsHelper.EstoqueEnderecoPK estoquePK, BigDecimal codEndDestino, BigDecimal quantidade, BigDecimal codUsu, boolean entrada, BigDecimal nuNota, BigDecimal sequencia) throws Exception;

    BigDecimal gerarTransferenciaEnderecosEspeciais(WmsHelper.EstoqueEnderecoPK estoquePK, BigDecimal codEndDestino, BigDecimal quantidade, BigDecimal codUsu, boolean entrada, BigDecimal nuNota, BigDecimal sequencia, Timestamp dtVal) throws Exception;

    BigDecimal gerarTransferenciaEnderecosEspeciais(WmsHelper.EstoqueEnderecoPK estoquePK, BigDecimal codEndDestino, BigDecimal quantidade, BigDecimal codUsu, boolean entrada, BigDecimal nuNota, BigDecimal sequencia, Timestamp dtVal, String observacao) throws Exception;

    void atualizarEstoqueComDataValidade(boolean entrada, Timestamp dtVal, EntityFacade dwfFacade, ItemTarefaVO itemTarefaVO) throws Exception;

    /**
     * Takes ten parameters, among them both a WmsHelper.EstoqueEnderecoPK and an ItemTarefaVO plus
     * a separate nuTarefa, and returns nothing.
     */
    void atualizarEstoqueTransferenciaEspecial(WmsHelper.EstoqueEnderecoPK estoquePK, BigDecimal codEndDestino, BigDecimal quantidade, String controle, BigDecimal codUsu, boolean entrada, Timestamp dtVal, EntityFacade dwfFacade, ItemTarefaVO itemTarefaVO, BigDecimal nuTarefa) throws Exception;

    void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception;

    /**
     * The longer overload adds a BigDecimal quantidade to the task key and sequence.
     */
    void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia, BigDecimal quantidade) throws Exception;

    /**
     * Takes a typed CabecalhoNotaVO, returns a DynamicVO and declares no checked exceptions.
     */
    DynamicVO getNovoCabecalhoNota(CabecalhoNotaVO cabecalhoVO);

    PersistentLocalEntity insereDependencia(BigDecimal nuTarefa, BigDecimal sequencia, BigDecimal nuTarefaDependente, BigDecimal sequenciaDependente, BigDecimal codEnd, EntityFacade dwfFacade) throws Exception;

    void limparVolumesConferidosUsuario(BigDecimal codUsu, EntityFacade dwfFacade) throws Exception;

    /**
     * Takes a List of note keys and a java.util.Date, not a Timestamp, and returns an org.jdom
     * Element.
     */
    Element processaEnvioRecebimentoWms(JdbcWrapper jdbc, EntityFacade dwfFacade, List<BigDecimal> notas, Date dataRecebimento, BigDecimal codEmp, BigDecimal codUsu, BigDecimal codDoca) throws Exception;

    Timestamp getMenorData(BigDecimal codProd, String controle, String campoData, EntityFacade dwfFacade) throws Exception;

    void explodirLoteRecontagem(ItemConferenciaVO itemConferenciaVO, Element element, String controle) throws Exception;

    BigDecimal getParceiroEndereco(BigDecimal codEnd) throws Exception;

    BigDecimal getParceiroEndereco(BigDecimal codEnd, BigDecimal codEmp) throws Exception;

    WmsHelper.DadosSeparacao getSeparacaoNuConferencia(JdbcWrapper jdbc, BigDecimal nuConferencia) throws Exception;

    /**
     * Returns a raw Pair, so the types of its two members are not declared and callers must cast
     * them; it takes seven parameters and declares no checked exceptions.
     */
    Pair idUMA(BigDecimal codProd, BigDecimal codEnd, BigDecimal codEmp, String controle, String codVol, BigDecimal quantidade, BigDecimal idUma);

    void validaQtdConferida(DynamicVO itemConferenciaVO) throws Exception;

    void validaCapacidadePesoCubagemEndereco(DynamicVO itemTarefaVO) throws Exception;

    /**
     * The one-argument overload takes only the item record; this one adds the address record and a
     * facade.
     */
    void validaCapacidadePesoCubagemEndereco(DynamicVO itemTarefaVO, DynamicVO enderecoVO, EntityFacade dwfFacade) throws Exception;

    void validaCapacidadePesoEndereco(DynamicVO itemTarefaVO, DynamicVO enderecoVO, DynamicVO produtoVO, EntityFacade dwfFacade) throws Exception;

    void validaCapacidadeCubagemEndereco(DynamicVO itemTarefaVO, DynamicVO enderecoVO, DynamicVO produtoVO, EntityFacade dwfFacade) throws Exception;

    /**
     * These two take a typed ProdutoVO, while the capacity checks above take the product as a
     * DynamicVO.
     */
    void validaEntradaPesoEndereco(WmsHelper.EstoqueEnderecoPK estoquePK, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal quantidade) throws Exception;

    void validaEntradaM3Endereco(WmsHelper.EstoqueEnderecoPK estoquePK, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal quantidade) throws Exception;

    BigDecimal getQtdEstoqueVolPad(BigDecimal codEnd, BigDecimal codProd, String controle, BigDecimal codEmp) throws Exception;

    boolean validaTarefasDoRecebimento(RecebimentoVO recebimentoVO) throws Exception;

    BigDecimal getEmpresaSeparacao(BigDecimal nuSeparacao) throws Exception;

    /**
     * Reads from an org.jdom Element and declares no checked exceptions.
     */
    BigDecimal decodeCODUSU(Element element);

    String getEnderecoNormalizado(String endereco) throws Exception;

    String permiteExecutarRecontagem(BigDecimal nuConferencia, BigDecimal codUsu) throws Exception;

    String getComplemento(String endereco) throws Exception;

    /**
     * Declares Exception, SQLException and PersistenceException; SQLException adds nothing for
     * callers beyond Exception.
     */
    void fecharTarefasSemPendencia(BigDecimal nuTarefa, JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception, SQLException, PersistenceException;

    boolean verificaLoteUnicoEstoque(BigDecimal codEnd, BigDecimal codProd, String controle) throws Exception;

    /**
     * The two isLoteUnico overloads take a String and a BigDecimal, so a bare null argument
     * matches both and does not compile without a cast.
     */
    boolean isLoteUnico(String controle) throws Exception;

    boolean isLoteUnico(BigDecimal codEnd) throws Exception;

    boolean isEstoqueVazio(BigDecimal codEnd) throws Exception;

    BigDecimal getEmpresaEndereco(BigDecimal codEnd) throws Exception;

    boolean estoquePossuiLoteUnico(BigDecimal codEnd) throws Exception;

    boolean pedidoPossuiLoteUnicoProduto(BigDecimal nuNota, BigDecimal codProd) throws Exception;

    String getLoteUnicoProduto(BigDecimal nuNota, BigDecimal codProd) throws Exception;

    boolean verificaConferenciaSep(BigDecimal nuSeparacao) throws Exception;

    boolean verificaEmpresaInibeLote(BigDecimal codEmp) throws Exception;

    void atualizaDtValidadeEstoqueRP(BigDecimal codEnd, BigDecimal codProd, BigDecimal codEmp, Timestamp dtVal, String controle, EntityFacade dwfFacade) throws Exception;

    WmsHelper.DataMatrix converteDataMatriz(String codBarras);

    void validaProdutoExistenteNaNotaPorConferencia(BigDecimal nuConferencia, String codBarras, BigDecimal codProd, boolean lancaExcecao) throws Exception;

    /**
     * This method and the four divergence methods declare only MGEModelException, so
     * implementations must wrap any other checked exception before it leaves.
     */
    void validaProdutoExistenteNaNota(BigDecimal nuNota, BigDecimal codProd) throws MGEModelException;

    /**
     * Both methods take the same item record and facade; one returns a Collection of
     * PersistentLocalEntity, the other a List of DynamicVO.
     */
    Collection<PersistentLocalEntity> buscarItensTarefaComMesmoUMA(DynamicVO itemTarefaVO, EntityFacade dwfFacade) throws Exception;

    List<DynamicVO> buscarItensTarefaComMesmoUMAasVO(DynamicVO itemTarefaVO, EntityFacade dwfFacade) throws Exception;

    /**
     * Returns a primitive int count, unlike the BigDecimal numbers returned elsewhere.
     */
    int quantidadeTarefasMovimentacaoUMAPendente(JdbcWrapper jdbc, BigDecimal idUma) throws Exception;

    BigDecimal buscarIdPaleteUMAPorNuTarefa(JdbcWrapper jdbc, BigDecimal nuTarefa) throws Exception;

    boolean verificaUmaNoDestino(JdbcWrapper jdbc, BigDecimal idUma, BigDecimal codEnd) throws Exception;

    boolean validaUmaOutrosEnd(JdbcWrapper jdbc, BigDecimal idUma, BigDecimal codEnd, BigDecimal codProd, BigDecimal codEmp) throws Exception;

    void gerarDependenciaComEntradasPendentes(WmsHelper.EstoqueEnderecoPK estoquePK, EntityFacade dwfFacade) throws Exception;

    /**
     * Three overloads, adding first a boolean somenteEntradas and then a boolean ignorarControle.
     */
    void gerarDependenciaComEntradasPendentes(WmsHelper.EstoqueEnderecoPK estoquePK, EntityFacade dwfFacade, boolean somenteEntradas) throws Exception;

    void gerarDependenciaComEntradasPendentes(WmsHelper.EstoqueEnderecoPK estoquePK, EntityFacade dwfFacade, boolean somenteEntradas, boolean ignorarControle) throws Exception;

    Collection<ItemTarefaVO> getTarefasEmAberto(WmsHelper.EstoqueEnderecoPK estoquePK, boolean somenteEntradas) throws Exception;

    BigDecimal getQtdEntradasDeArmazenagens(BigDecimal codEnd, BigDecimal codProd, BigDecimal codEmp, String controle, String codVol) throws Exception;

    List<WmsHelper.DivergenciaEstoque> buscarDivergenciasEstoque(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codEnd, BigDecimal codProd, String controle, BigDecimal codUsu) throws MGEModelException;

    /**
     * Takes a SessionContext and an org.jdom Element request body; the method after it takes a
     * List of WmsHelper.DivergenciaEstoque and a String observacao, and both return
     * WmsHelper.AjusteDivergenciaWMS.
     */
    WmsHelper.AjusteDivergenciaWMS processarDivergencias(SessionContext sessionContext, JdbcWrapper jdbc, EntityFacade dwfFacade, Element requestBody) throws MGEModelException;

    WmsHelper.AjusteDivergenciaWMS corrigirDivergenciasDeEstoque(SessionContext sessionContext, JdbcWrapper jdbc, EntityFacade dwfFacade, List<WmsHelper.DivergenciaEstoque> divergencias, String observacao) throws MGEModelException;

    /**
     * Takes one WmsHelper.DivergenciaEstoque and declares Exception rather than MGEModelException,
     * unlike the two methods before it.
     */
    String extracted(JdbcWrapper jdbc, EntityFacade dwfFacade, WmsHelper.DivergenciaEstoque divergencia, String observacao) throws Exception;

    Timestamp getDtValPorAlgo(String algoritmo, WmsHelper.DivergenciaEstoque divergencia) throws Exception;

    /**
     * Converts from java.util.Date to Timestamp and declares no checked exceptions.
     */
    Timestamp convertDataTimeStamp(Date data);

    boolean verificarSeExisteConferenciaPausada(JdbcWrapper jdbc, BigDecimal nuConferencia, BigDecimal codUsu, BigDecimal codProd) throws Exception;

    void fechaTarefaSeparacaoAgrupada(EntityFacade dwfFacade, BigDecimal nuTarefa, BigDecimal sequencia, JdbcWrapper jdbc) throws Exception;

    boolean atualizarQtdEstoquePalete(JdbcWrapper jdbc, EstoqueEnderecoVO estoqueVO, BigDecimal quantidade, BigDecimal idUma) throws Exception;

    /**
     * Takes idUma as a String, while the other UMA methods take it as a BigDecimal.
     */
    List<Element> buscarItensNaUMA(String idUma) throws Exception;

    /**
     * The DynamicVO and String overloads make a bare null argument match both, so such a call does
     * not compile without a cast.
     */
    boolean atalizaEstoqueWMS(DynamicVO topVO) throws Exception;

    boolean atalizaEstoqueWMS(String atualizaEstoque) throws Exception;

    boolean atalizaEstoqueComercial(String atualizaEstoque) throws Exception;

    CabecalhoNotaVO getCabecalhoNotaByRecebimento(DynamicVO recebimentoVO) throws Exception;

    /**
     * The overloads differ only in the first parameter, BigDecimal or DynamicVO, so a null first
     * argument needs a cast.
     */
    Timestamp calculaDataRecebimento(BigDecimal codProd, Timestamp dataBase, String tipoData) throws Exception;

    Timestamp calculaDataRecebimento(DynamicVO produtoVO, Timestamp dataBase, String tipoData) throws Exception;

    /**
     * This method and the next take and return Timestamp and declare no checked exceptions.
     */
    Timestamp processaDataRecebimento(Timestamp dataBase, String tipoData);

    Timestamp getPrimeiroDiaDaSemana(Timestamp data);

    boolean isPicking(DynamicVO enderecoVO) throws Exception;

    /**
     * The BigDecimal and Collection overloads of isDoca, and those of isCheckout below, each make
     * a bare null argument match both.
     */
    boolean isDoca(BigDecimal codEnd) throws Exception;

    boolean isDoca(Collection<DynamicVO> enderecos);

    boolean isCheckoutIndefinido(DynamicVO enderecoVO) throws Exception;

    boolean isCheckout(BigDecimal codEnd) throws Exception;

    boolean isCheckout(DynamicVO enderecoVO) throws Exception;

    DynamicVO getEnderecoByPK(BigDecimal codEnd) throws Exception;

    DynamicVO getProdutoByPK(BigDecimal codProd) throws Exception;

    /**
     * Four validaFIFO overloads take either one item record or four values; the four-value forms
     * differ in parameter types, so a call with null values can fail to compile without casts.
     */
    void validaFIFO(DynamicVO itemTarefaVO) throws Exception;

    void validaFIFO(BigDecimal codProd, String controle, BigDecimal codEndOrigem, BigDecimal codEndDestino) throws Exception;

    void validaFIFO(DynamicVO produtoVO, String controle, DynamicVO enderecoOrigemVO, DynamicVO enderecoDestinoVO) throws Exception;

    void validaFIFO(DynamicVO produtoVO, Timestamp dtRec, Timestamp minDtRec, String controle) throws Exception;

    /**
     * The last two getMinDtRec overloads differ only in their fourth parameter, BigDecimal or
     * Timestamp, so a null there needs a cast.
     */
    Timestamp getMinDtRec(DynamicVO itemTarefaVO) throws Exception;

    Timestamp getMinDtRec(DynamicVO produtoVO, String controle, DynamicVO enderecoOrigemVO, DynamicVO enderecoDestinoVO) throws Exception;

    Timestamp getMinDtRec(BigDecimal codProd, String controle, BigDecimal codEndOrigem, BigDecimal codEndDestino) throws Exception;

    Timestamp getMinDtRec(BigDecimal codProd, String controle, BigDecimal codEndOrigem, BigDecimal codEndDestino, boolean inventario) throws Exception;

    Timestamp getMinDtRec(DynamicVO produtoVO, String controle, Timestamp dtRec, BigDecimal codEnd) throws Exception;

    Timestamp getMinDtRec(DynamicVO produtoVO, String controle, Timestamp dtRec, Timestamp dtVal) throws Exception;

    /**
     * These overloads take the product as a BigDecimal or a DynamicVO; the
     * getDtRecByEnderecoEstoque pair differs in the address, DynamicVO or BigDecimal.
     */
    Timestamp getMinDtRecIventario(BigDecimal codProd, String controle, DynamicVO enderecoVO) throws Exception;

    Timestamp getMinDtRecIventario(DynamicVO produtoVO, String controle, DynamicVO enderecoVO) throws Exception;

    Timestamp getDtRecByEnderecoEstoque(BigDecimal codProd, String controle, DynamicVO enderecoVO) throws Exception;

    Timestamp getDtRecByEnderecoEstoque(BigDecimal codProd, String controle, BigDecimal codEnd) throws Exception;

    Timestamp getMinDtRecByProdutoControle(BigDecimal codProd, String controle) throws Exception;

    boolean isValidationFIFO(BigDecimal codEmp) throws Exception;

    Timestamp getDtRecByInventarioRotativo(BigDecimal nuTarefa) throws Exception;

    void validarDtvalOrigem(DynamicVO itemTarefaVO, Timestamp dtVal, BigDecimal codEnd, BigDecimal codProd, JdbcWrapper jdbc) throws Exception;

    Collection<DynamicVO> listaTarefasParaExcluir(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal sequencia) throws Exception;

    boolean existeSeparacaoFilhaCancelada(BigDecimal nuSeparacao, JdbcWrapper jdbc) throws Exception;

    void gravarLogWMS(String origem, String mensagem) throws MGEModelException;

    void validaExistenciaDependenciaRecebimento(BigDecimal nuRecebimento, JdbcWrapper jdbc) throws Exception;

    /**
     * Returns a List of BigDecimal for a user key and a JdbcWrapper, and declares no checked
     * exceptions.
     */
    List<BigDecimal> getAreasPermitidas(BigDecimal codUsu, JdbcWrapper jdbc);
}
