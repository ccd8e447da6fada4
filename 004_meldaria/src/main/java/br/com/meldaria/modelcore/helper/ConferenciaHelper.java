/*
 * Runs the quantity check of one commercial document: it turns scanned barcodes into products,
 * checks counted quantities against what was ordered, sums counted against ordered per product and
 * control, and settles differences. Differences are settled by cutting or removing items, raising
 * quantities, or building a return note or complementary order cloned from configured model notes.
 * An instance is bound to one CabecalhoNota value object, and its constructor caches the operation
 * type and that type's check configuration, which supply the options read throughout. The header's
 * NUCONFATUAL selects the current check record. getListaProdutosConferidos feeds
 * getListaProdutosDivergentes, which drives ajustarDemanda, the status checks and the divergence
 * XML, while atualizarStatusConferencia persists each status change. Static helpers derive grid
 * status, fill barcode fields on order items, read the collector layout and print labels.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.AsyncAction;
import com.meldaria.util.BigDecimalUtil;
import javax.ejb.FinderException;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.ws.ServiceContext;
import java.sql.Timestamp;
import java.util.Date;
import com.meldaria.util.XMLUtils;
import java.util.LinkedHashMap;
import org.jdom.Element;
import java.util.Arrays;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import net.sf.jasperreports.engine.JasperPrint;
import br.com.meldaria.ws.BusinessException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Holds no state beyond the header, operation type, configuration and release flag captured at
 * construction, so one instance serves one document; methods that need fresh data reload entities
 * by NUNOTA or NUCONFATUAL instead of trusting cached VOs.
 */
public class ConferenciaHelper {
    /**
     * Obtained once per instance; the static methods below fetch their own facade because they
     * have no instance.
     */
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    /**
     * Taken from the operation type's ConfiguracaoConferencia relation; getLotesDisponiveis and
     * validaConferenciaIniciada test it for null, other methods read options from it directly.
     */
    private DynamicVO configConferenciaVO;
    private DynamicVO cabVO;
    private DynamicVO topVO;
    /**
     * Read from the "com.usa.liberacao.limite" parameter at construction;
     * atualizarStatusConferencia and excluirConferencia use this copy, while ajustarDemanda reads
     * the parameter again into a local of the same name.
     */
    private boolean usaLiberacaoLimites;

    /**
     * Values stored in CabecalhoConferencia.STATUS. DESCRICAO_STATUS maps the same letters to
     * messages, and several methods write these letters as literals ("C", "D", "F", "Z", "R"), so
     * any change here must also be made in those literals.
     */
    public static final String STATUS_EM_ANDAMENTO = "A";
    public static final String STATUS_FINALIZADA_DIVERGENTE = "D";
    public static final String STATUS_FINALIZADA_OK = "F";
    public static final String STATUS_AGUARDANDO_LIBERACAO_CORTE = "C";
    public static final String STATUS_RECONTAGEM = "R";
    public static final String STATUS_AGUARDANDO_FINALIZACAO = "Z";

    /**
     * Matches the FORMACAOVOLUMES option; the code compares that option with the literal "D" when
     * deciding to recount volumes or to stop at status "Z".
     */
    public static final String FORMACAO_VOLUMES_DETALHADA = "D";
    /**
     * Values of the MOMENTOCONFERENCIA option; marcarRecontagem uses ANTES_DA_CONFIRMACAO to
     * decide whether the note must or must not be confirmed.
     */
    public static final String ANTES_DO_FATURAMENTO = "F";
    public static final String ANTES_DA_CONFIRMACAO = "C";

    public static final String ALTERAR_QUANTIDADE = "A";
    public static final String EXIGIR_SEMPRE = "E";
    private static final String UMA_POR_ITEM_DIVERGENTE = "D";

    public static final String MARCAR_COMO_RECONTAGEM = "M";
    public static final String REPROCESSAR_CONFERENCIA = "R";

    public static final String IGNORAR_VALIDACAO_FORMACAO_VOLUMES = "br.com.meldaria.ignorar.validacao.formacao.volumes";
    public static final String NRO_VOLUME_CONFERENCIA_ATUAL = "br.com.meldaria.volume.conferencia.atual";

    private static final String CONFIGURACAO_COLETOR = "br.com.mgecom.conf.layout.coletor.conferencia.ConfiguracaoLayoutColetorConferenciaID";

    /**
     * Matches an ampersand, an optional opening brace, a word, up to four further ".word" segments
     * and an optional closing brace, for example "&{CODPROD}" or "&{Produto.DESCRPROD}";
     * getCamposApresentacao scans presentation expressions with it.
     */
    private static final Pattern FIELD_PRESENTATION = Pattern.compile("&[{]{0,1}\\w+(\\.\\w+){0,4}[}]{0,1}");
    /**
     * Value fields that proporcional rescales when a cloned return item gets a new QTDNEG; only
     * positive values in these fields are touched.
     */
    private static final String[] CAMPOS_TOTAL_ITEM = {"VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS", "VLRICMS", "BASESUBSTIT", "BASESUBSTSEMRED", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO", "BASEISS", "VLRISS"};
    private static final String AGUARDANDO_CONFERENCIA = "AC";
    private static final String AGUARDANDO_LIBERACAO_CONFERENCIA = "AL";

    /**
     * Equals the status getStatusConferencia builds for an in-progress recount ("R" prefixed to
     * "A"); validaConferenciaIniciada compares against the same literal.
     */
    public static final String RECONTAGEM_ANDAMENTO = "RA";

    /**
     * Mutable carrier for one product and control. getInfoProduto fills it from a scan,
     * getInfosProduto from given values, and getListaProdutosConferidos uses it as an accumulator
     * where qtdConf and qtdPedido grow row by row.
     */
    public static class InfoProdutoConferencia {
        public BigDecimal codProd;
        /**
         * In aggregated lists these start null and become running sums of the QTDCONFERIDA and
         * QTDPEDIDO columns; null rows count as zero.
         */
        public BigDecimal qtdConf;
        public BigDecimal qtdPedido;
        /**
         * MINSEQ of the last row aggregated; ajustarDemanda uses it as the sequence of a per-item
         * release request and substitutes a counter when it is null or zero.
         */
        public BigDecimal minseq;
        public String codVol;
        /**
         * CODVOL of the last aggregated row, that is the unit counted; it becomes the unit of a
         * complementary-order item and triggers unit conversion when it differs from the product's
         * base unit.
         */
        public String codVolConf;
        /**
         * Controle informado depois da conversão. "" bem branco para caso não possua controle.
         */
        public String controle;
        public String referencia;
        public String refForn;
        public String descricaoProduto;
        public String complementoDescricao;
        public String tipControle;
        /**
         * Set on both the lot entry and the blank-control entry when getListaProdutosConferidos
         * moves excess from a specific lot onto the blank-control order; the static
         * getProdutosDivergentes sums balances only for such entries.
         */
        public boolean usouLoteGenerico;
        public BigDecimal codUma;
        public String marca;
        public BigDecimal decQtd;
        public BigDecimal codGrupoProd;
        public String descrGrupoProd;

        /**
         * Debug text with a subset of the fields, each on its own line between dashed separators.
         */
        @Override
        public String toString() {
            return "\n-------" +
                    "\nCODPROD: " + codProd +
                    "\nQTDCONFERIDA: " + qtdConf +
                    "\nQTDPEDIDO: " + qtdPedido +
                    "\nCONTROLE: " + controle +
                    "\nUSOULTGENERICO: " + usouLoteGenerico +
                    "\nCODUMA: " + codUma +
                    "\n-------\n";
        }
    }


    /**
     * Maps the PROCEDCORTE letters used by ajustarDemanda when less was counted than ordered.
     */
    public enum ProcedimentoCorte {
        ATUALIZA_QTD("A"), GERAR_DEVOLUCAO("G"), ATUALIZA_CORTE("I"), NAO_AJUSTAR("N");

        String text;

        ProcedimentoCorte(String t) {
            text = t;
        }

        public String getText() {
            return text;
        }

        /**
         * Linear search over the constants by their letter, for example "G" gives GERAR_DEVOLUCAO;
         * null or an unknown letter gives NAO_AJUSTAR, so an unrecognised option makes
         * ajustarDemanda skip shortages entirely.
         */
        public static ProcedimentoCorte fromString(String text) {
            if (text != null) {
                for (ProcedimentoCorte opt : ProcedimentoCorte.values()) {
                    if (opt.text.equals(text)) {
                        return opt;
                    }
                }
            }
            return NAO_AJUSTAR;
        }
    }

    /**
     * Maps the GERARPEDCOMPL letters used by ajustarDemanda when more was counted than ordered;
     * fromString falls back to NAO_AJUSTAR the same way.
     */
    public enum ProcedimentoAjusteMaior {
        ATUALIZA_QTD("A"), PEDIDO_COMPLEMENTAR("S"), NAO_AJUSTAR("N");

        String text;

        ProcedimentoAjusteMaior(String t) {
            text = t;
        }

        public String getText() {
            return text;
        }

        public static ProcedimentoAjusteMaior fromString(String text) {
            if (text != null) {
                for (ProcedimentoAjusteMaior opt : ProcedimentoAjusteMaior.values()) {
                    if (opt.text.equals(text)) {
                        return opt;
                    }
                }
            }
            return NAO_AJUSTAR;
        }
    }

    /**
     * Read by reprocessarConferencia to put a readable status into its error message; a status
     * letter not in the map produces "null" in that message.
     */
    private static final Map<String, String> DESCRICAO_STATUS = new HashMap<>();

    static {
        DESCRICAO_STATUS.put("C", "Aguardando liberação de corte");
        DESCRICAO_STATUS.put("A", "Em andamento");
        DESCRICAO_STATUS.put("D", "Finalizada divergente");
        DESCRICAO_STATUS.put("F", "Finalizada OK");
        DESCRICAO_STATUS.put("R", "Aguardando recontagem");
        DESCRICAO_STATUS.put("Z", "Aguardando finalização");
    }

    /**
     * Created empty per instance and returned as is by getLiberacoes.
     */
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

    /**
     * Caches the header, its TipoOperacao relation and that operation type's
     * ConfiguracaoConferencia relation, and reads the release parameter once; later methods take
     * their options from these cached objects and key their queries on the header's NUNOTA and
     * NUCONFATUAL.
     */
    public ConferenciaHelper(DynamicVO cabVO) throws Exception {
        this.cabVO = cabVO;
        this.topVO = cabVO.asDymamicVO("TipoOperacao");
        this.configConferenciaVO = this.topVO.asDymamicVO("ConfiguracaoConferencia");
        usaLiberacaoLimites = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
        liberacoesSolicitadas = new ArrayList<>();
    }

    /**
     * Loads the header by NUNOTA and delegates, so the cached relations come from that freshly
     * loaded header.
     */
    public ConferenciaHelper(BigDecimal nuNota) throws Exception {
        this((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota}));
    }

    public DynamicVO getConfiguracaoConferencia() {
        return configConferenciaVO;
    }

    public DynamicVO getTipoOperacao() {
        return topVO;
    }

    public DynamicVO getCabecalhoNotaVO() {
        return cabVO;
    }

    public Collection<LiberacaoSolicitada> getLiberacoes() {
        return liberacoesSolicitadas;
    }

    /**
     * Moves the current check to "R" after two gates: the check must be "D" or "C", and the note's
     * confirmation state must fit the moment option. Example: status "D", MOMENTOCONFERENCIA "F",
     * STATUSNOTA "L" passes; the same with STATUSNOTA "A" fails with CORE_E01278.
     */
    public void marcarRecontagem() throws Exception {
        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
        String status = getStatusConferenciaAtual();

        // A null status means the header has no NUCONFATUAL, so no check was ever started.
        if (status == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01274",
                    new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois a conferência ainda não foi inicializada.", nuNota)));
        else if (STATUS_FINALIZADA_OK.equals(status))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01275",
                    new Exception(String.format("Não é possível solicitar recontagem pois a nota ou pedido %s já está conferido.", nuNota)));
        else if (STATUS_RECONTAGEM.equals(status))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01276",
                    new Exception(String.format("Nota ou pedido %s já está aguardando recontagem.", nuNota)));
        else if (!STATUS_FINALIZADA_DIVERGENTE.equals(status) && !STATUS_AGUARDANDO_LIBERACAO_CORTE.equals(status))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01277",
                    new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois a conferência já está em andamento.", nuNota)));

        // With the "before confirmation" moment a confirmed ("L") note can no longer be recounted;
        // for any other moment the note must already be confirmed.
        if (ANTES_DA_CONFIRMACAO.equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))) {
            if ("L".equals(cabVO.asString("STATUSNOTA")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01279",
                        new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois já está confirmado.", nuNota)));
        } else if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01278",
                    new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois não está confirmado.", nuNota)));
        }

        // Passes finalizar false, so pending release requests are kept and the finalisation side
        // effects of "F" do not run.
        atualizarStatusConferencia(STATUS_RECONTAGEM, false);
    }

    /**
     * Builds the carrier without any lookup; unlike getInfoProduto, a null control is kept as null
     * rather than turned into a single space.
     */
    public InfoProdutoConferencia getInfosProduto(BigDecimal codProd, BigDecimal qtdConf, String strControle) {
        InfoProdutoConferencia inf = new InfoProdutoConferencia();

        inf.codProd = codProd;
        inf.qtdConf = qtdConf;
        inf.controle = strControle;

        return inf;
    }

    /**
     * Resolves a scanned code into product, unit and control using the strategy chosen by the
     * BUSCARCODBARRAPOR option; each strategy fills only some fields, and the control rules at the
     * end apply to all of them.
     */
    public InfoProdutoConferencia getInfoProduto(String strCodBarra, String strControle) throws Exception {
        InfoProdutoConferencia inf = new InfoProdutoConferencia();

        // This strategy treats the scanned text itself as the product code after trimming, for
        // example " 1234 " gives 1234; any non-numeric text raises CORE_E01283.
        if ("C".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
            try {
                inf.codProd = new BigDecimal(strCodBarra.trim());
            } catch (NumberFormatException ne) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01283",
                        new Exception(String.format("Não foi possível converter o cód. barras: \"%s\" para um código de produto válido", strCodBarra)));
            }
        } else if ("R".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
            // Barcode table first; the product REFERENCIA is searched only when no barcode row
            // matches, and no match in either raises CORE_E01282.
            Collection codigosBarra = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[]{strCodBarra}));

            if (codigosBarra.isEmpty()) {
                Collection produtos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[]{strCodBarra}));

                if (produtos.isEmpty())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01282",
                            new Exception("Não foi encontrado produto vínculado ao código de barras: " + strCodBarra));

                Iterator iteProdutos = produtos.iterator();

                PersistentLocalEntity produtoEntity = (PersistentLocalEntity) iteProdutos.next();
                DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();

                // The first product found is kept unless it is inactive, in which case the loop
                // below looks for the first active one.
                inf.codProd = produtoVO.asBigDecimal("CODPROD");

                // If the first product is inactive, prefer the first active one found; otherwise keep the first
                while (iteProdutos.hasNext() && !produtoVO.asBoolean("ATIVO")) {
                    produtoEntity = (PersistentLocalEntity) iteProdutos.next();
                    produtoVO = (DynamicVO) produtoEntity.getValueObject();

                    if (produtoVO.asBoolean("ATIVO"))
                        inf.codProd = produtoVO.asBigDecimal("CODPROD");
                }
            } else {
                // A barcode hit uses the first row regardless of whether the product is active,
                // and its CODVOL records the unit that was scanned.
                PersistentLocalEntity codBarraEntity = (PersistentLocalEntity) codigosBarra.iterator().next();
                DynamicVO codBarraVO = (DynamicVO) codBarraEntity.getValueObject();

                inf.codProd = codBarraVO.asBigDecimal("CODPROD");
                inf.codVol = codBarraVO.asString("CODVOL");
            }
        } else if ("U".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
            // Accepts only barcodes registered with a unit that differs from the product's base
            // unit, since the NOT EXISTS clause drops rows whose CODVOL equals the TGFPRO unit.
            Collection codigosBarra = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CodigoBarras", "this.CODBARRA = ? AND this.CODVOL IS NOT NULL AND NOT EXISTS(SELECT 1 FROM TGFPRO PROD WHERE PROD.CODVOL = this.CODVOL AND PROD.CODPROD = this.CODPROD)", new Object[]{strCodBarra}));

            if (codigosBarra.isEmpty()) {
                // Falls back to alternative volumes by barcode, which also supply a control; no
                // hit raises CORE_E01281.
                Collection volumes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[]{strCodBarra}));

                if (volumes.isEmpty())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01281",
                            new Exception("Não foi encontrado produto vínculado ao código de barras através do volume alternativo"));

                Iterator iteVolumes = volumes.iterator();

                PersistentLocalEntity volumeEntity = (PersistentLocalEntity) iteVolumes.next();
                DynamicVO volumeAlternVO = (DynamicVO) volumeEntity.getValueObject();
                // The product is loaded for each candidate only to test its ATIVO flag.
                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", volumeAlternVO.asBigDecimal("CODPROD"));

                inf.codProd = volumeAlternVO.asBigDecimal("CODPROD");
                inf.controle = volumeAlternVO.asString("CONTROLE");
                inf.codVol = volumeAlternVO.asString("CODVOL");

                // Keeps the first volume's values unless its product is inactive; the loop stops
                // as soon as an active product is found, and if none is active the first volume's
                // values stand.
                while (iteVolumes.hasNext() && !produtoVO.asBoolean("ATIVO")) {
                    volumeEntity = (PersistentLocalEntity) iteVolumes.next();
                    volumeAlternVO = (DynamicVO) volumeEntity.getValueObject();
                    produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", volumeAlternVO.asBigDecimal("CODPROD"));

                    if (produtoVO.asBoolean("ATIVO")) {
                        inf.codProd = volumeAlternVO.asBigDecimal("CODPROD");
                        inf.controle = volumeAlternVO.asString("CONTROLE");
                        inf.codVol = volumeAlternVO.asString("CODVOL");
                    }
                }
            } else {
                PersistentLocalEntity codigosBarraEntity = (PersistentLocalEntity) codigosBarra.iterator().next();
                DynamicVO codigoBarraVO = (DynamicVO) codigosBarraEntity.getValueObject();

                inf.codProd = codigoBarraVO.asBigDecimal("CODPROD");
                inf.codVol = codigoBarraVO.asString("CODVOL");
            }
        } else if ("E".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
            // Stock rows are ordered "ATIVO DESC" so active rows come first; the stock row
            // supplies the control.
            FinderWrapper finder = new FinderWrapper("Estoque", "this.CODBARRA = ?", new Object[]{strCodBarra});

            finder.setOrderBy("ATIVO DESC");
            Collection estoques = dwfEntityFacade.findByDynamicFinder(finder);

            if (estoques.isEmpty())
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01280", new Exception("Não foi encontrado estoque vínculado ao código de barras: " + strCodBarra));

            Iterator iteEstoque = estoques.iterator();

            PersistentLocalEntity estoqueEntity = (PersistentLocalEntity) iteEstoque.next();
            DynamicVO estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
            DynamicVO produtoVO = estoqueVO.asDymamicVO("Produto");

            inf.codProd = estoqueVO.asBigDecimal("CODPROD");
            inf.controle = estoqueVO.asString("CONTROLE");

            // The active test here is on the related product, not on the stock row, and follows
            // the same first-active-else-first rule.
            while (iteEstoque.hasNext() && !produtoVO.asBoolean("ATIVO")) {
                estoqueEntity = (PersistentLocalEntity) iteEstoque.next();
                estoqueVO = (DynamicVO) estoqueEntity.getValueObject();
                produtoVO = estoqueVO.asDymamicVO("Produto");

                if (produtoVO.asBoolean("ATIVO")) {
                    inf.codProd = estoqueVO.asBigDecimal("CODPROD");
                    inf.controle = estoqueVO.asString("CONTROLE");
                }
            }
        } else {
            // Every other option value uses a native query loaded from WmsHelper's resources with
            // the UNION_TGFPUMA comment marker removed; only its first row is used, and when no
            // row matches codProd stays null without an error.
            JdbcWrapper jdbc = null;

            try {
                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();

                NativeSql sql = new NativeSql(jdbc);

                sql.loadSql(WmsHelper.class, "queBuscaCodProdPorCodBarras.sql");
                sql.removeSQLComment("UNION_TGFPUMA");
                sql.setNamedParameter("CODBARRAS", strCodBarra);

                ResultSet rset = sql.executeQuery();

                if (rset.next()) {
                    inf.codProd = rset.getBigDecimal("CODPROD");
                    // A null CONTROLE becomes an empty string here, which the checks below treat
                    // like a missing control.
                    inf.controle = StringUtils.getNullAsEmpty(rset.getString("CONTROLE"));
                    inf.codVol = rset.getString("CODVOL");
                    // codUma is filled only by this strategy.
                    inf.codUma = rset.getBigDecimal("CODUMA");
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        // A control found by the lookup wins; the caller's strControle is used only when the
        // lookup produced null or an empty string.
        if (StringUtils.getEmptyAsNull(inf.controle) == null && strControle != null) {
            inf.controle = strControle;
        }

        // The single space is the blank-control value the queries compare against (CONTROLE = '
        // '); for example the "C" strategy with a null strControle ends with controle " ".
        if (inf.controle == null) {
            inf.controle = " ";
        }

        return inf;
    }

    /**
     * Raw option letter; ajustarDemanda converts it with ProcedimentoCorte.fromString.
     */
    public String getProcedimentoDeCorte() {
        return configConferenciaVO.asString("PROCEDCORTE");
    }

    /**
     * Raw option letter; ajustarDemanda converts it with ProcedimentoAjusteMaior.fromString.
     */
    public String getGerarPedComplementar() {
        return configConferenciaVO.asString("GERARPEDCOMPL");
    }

    /**
     * Fails when the commercial part of the ordered quantity is already fully counted and some
     * ordered quantity still comes from a WMS location; example: QTDPEDIDOCOM 10, QTDCONFERIDA 10,
     * QTDPEDIDOWMS 5 raises CORE_E06720. The script runs only when the product is on the note at
     * all.
     */
    public void validarConferenciaComercialWMS(BigDecimal codProd, String controle, boolean ignorarControleLote, BigDecimal nuConf) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection itens = null;

            // With control ignored the item is matched by product alone; otherwise by
            // getFiltroExisteProdPedido, which also accepts a blank-control line of a
            // lot-controlled product.
            if (ignorarControleLote) {
                itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.CODPROD = ? AND this.NUNOTA = ? ", new Object[]{codProd, cabVO.asBigDecimal("NUNOTA")}));
            } else {
                itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", getFiltroExisteProdPedido(), new Object[]{codProd, cabVO.asBigDecimal("NUNOTA"), controle}));
            }

            if (!itens.isEmpty()) {

                sql = new NativeSql(jdbc);

                sql.loadSql(this.getClass(), "ConferenciaHelper_validarConferenciaComercialWMS.sql");
                sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                sql.setNamedParameter("CODPROD", codProd);
                sql.setNamedParameter("CONTROLE", controle);
                sql.setNamedParameter("NUCONF", nuConf);

                rs = sql.executeQuery();

                if (rs.next()) {
                    if (rs.getDouble("QTDPEDIDOCOM") <= rs.getDouble("QTDCONFERIDA")) {
                        if (rs.getDouble("QTDPEDIDOWMS") > 0d) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06720", new Exception(String.format("O restante da quantidade do produto %s, negociada no pedido/nota, advém de um local que utiliza WMS e deve ser conferida no WMS.", codProd)));
                        }
                    }
                }
            }
        } finally {
            // Statement, result set and session are released in that order even when the query or
            // the check throws.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }


	/**
	 * Rejects counts above the ordered quantity; with EXPLODIRLOTE off the check is per product
	 * and control, with it on it is per lot with the blank-control order acting as a shared pool.
	 */
	public void validarQtdMaior(BigDecimal codProd, String controle, boolean ignorarControleLote)
	throws java.lang.Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection itens = null;
			NativeSql sql;
			ResultSet rs;
			
			if(ignorarControleLote)
			{
				itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					"this.CODPROD = ? AND this.NUNOTA = ? ",
					new Object[] { codProd, this.cabVO.asBigDecimal("NUNOTA") }));
			}
			else
			{
				itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
					getFiltroExisteProdPedido(),
					new Object[] { codProd, this.cabVO.asBigDecimal("NUNOTA"), controle }));
			}
			// No matching item means nothing to compare; a product that is absent from the note is
			// rejected by validarProdutosForaPedido instead.
			if(!itens.isEmpty())
			{
				sql = null;
				rs = null;
				
				boolean apontarLote = this.configConferenciaVO.asBoolean("EXPLODIRLOTE");
				
				// The bypass needs an open session, the "mgecom.salvando.cabecalho.conferencia"
				// session property and the SOLRECNOCORTE option; it covers the per-row comparisons
				// only, not the per-lot pool check at the end.
				boolean ignorarValidacao = JapeSession.hasCurrentSession()
						&& JapeSession.getPropertyAsBoolean("mgecom.salvando.cabecalho.conferencia", false)
						&& this.configConferenciaVO.asBoolean("SOLRECNOCORTE");
				
				DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				
				if(!apontarLote)
				{
					// Returns one aggregated row for the product and control; both sides are
					// rounded to the product's DECQTD first, so with DECQTD 2 a count of 10.004
					// against 10.001 compares 10.00 with 10.00 and passes.
					sql = getQueryConferencia(jdbc, codProd, controle);
					rs = sql.executeQuery();
					if(rs.next())
					{
						if(BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDCONFERIDA"), prodVO.asInt("DECQTD")) > BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDPEDIDO"), prodVO.asInt("DECQTD")))
						{
							if(!ignorarValidacao)
							{
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01284",
										new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s)", codProd)));
							}
						}
					}
				}
				else
				{
					// A null control returns every control of the product so lots can be balanced
					// against each other.
					sql = getQueryConferencia(jdbc, codProd, null);
					rs = sql.executeQuery();
					Map<String, Double> qtdPorLotePedido = new HashMap<String, Double>();
					Map<String, Double> qtdPorLoteConf = new HashMap<String, Double>();
					while(rs.next())
					{
						// Lot-controlled rows are summed per trimmed lot; any other row is
						// compared immediately and throws on excess, closing the result set first.
						if("L".equals(rs.getString("TIPCONTEST")))
						{
							String lote = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));
							if(!qtdPorLoteConf.containsKey(lote))
							{
								qtdPorLotePedido.put(lote, 0D);
								qtdPorLoteConf.put(lote, 0D);
							}
							
							qtdPorLotePedido.put(lote, qtdPorLotePedido.get(lote) + rs.getDouble("QTDPEDIDO"));
							qtdPorLoteConf.put(lote, qtdPorLoteConf.get(lote) + rs.getDouble("QTDCONFERIDA"));
						}
						else
						{
						
							if(BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDCONFERIDA"), prodVO.asInt("DECQTD")) > BigDecimalUtil.getRoundedDouble(rs.getDouble("QTDPEDIDO"), prodVO.asInt("DECQTD")))
							{
								if(!ignorarValidacao)
								{
									try
									{
										throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01284",
										new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s)", codProd)));
									}
									finally
									{
										rs.close();
									}
								}
							}
						
						}
					}
					rs.close();
					
					// The blank lot's ordered quantity is a pool that absorbs excess counted on
					// specific lots. Example: pool 5, lot A ordered 3 counted 6 takes 3, leaving
					// 2; lot B with excess 4 drives it to -2 and raises CORE_E01285 naming lot B.
					// Lots are visited in HashMap order, so which lot is named can vary.
					double qtdDisponivelPedido = qtdPorLotePedido.containsKey(" ")? qtdPorLotePedido.get(" ") : 0D;
					for(String lote : qtdPorLoteConf.keySet())
					{
						double saldo = qtdPorLoteConf.get(lote) - qtdPorLotePedido.get(lote);
						if(saldo > 0)
						{
							qtdDisponivelPedido -= saldo;
							if(qtdDisponivelPedido < 0)
							{
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01285",
										new Exception(String.format("Quantidade conferida maior do que quantidade negociada no pedido/nota. (Produto: %s, Controle: %s)", codProd, lote)));
							}
						}
					}
				}
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Checks that a quantity being put into a volume is still free: free = counted minus already
	 * in volumes. Example: counted 10, in volumes 7, request 4 raises CORE_E01286 showing 3
	 * available; no row or a count of zero raises CORE_E01287.
	 */
	public void validarQtdMaiorVolumes(BigDecimal codProd, String controle, BigDecimal qtdConfVolumePadrao)
	throws java.lang.Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql sql;
		ResultSet rs;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sql = getQueryQtdsVolumes(jdbc, codProd, controle);
			rs = sql.executeQuery();
			
			boolean existeConferencia = false;
			
			// Short-circuit evaluation keeps the column read away from an empty result set; only
			// the first row is examined.
			if(rs.next() && rs.getDouble("QTDCONFERIDA") > 0)
			{
				existeConferencia = true;
				double disponivel = BigDecimalUtil.subtractDouble(rs.getDouble("QTDCONFERIDA"), rs.getDouble("QTDVOLUME"));
				if(disponivel < qtdConfVolumePadrao.doubleValue())
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01286",
							new Exception(String.format("Quantidade a ser incluida é maior do que quantidade que disponível. (Produto: %s, Qtd disponível: %s)",
												codProd, BigDecimalUtil.buildFromDouble(disponivel))));
			}
			
			if(!existeConferencia)
			{
				// Produto ainda não lido
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01287",
										new Exception(String.format("Produto %s ainda não foi conferido, portanto não é possível associar ele a um volume.", codProd)));
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Throws CORE_E01288 when the scanned product has no item on the note under the chosen
	 * matching rule; the Boolean flags are unboxed, so null for one that is evaluated throws
	 * NullPointerException.
	 */
	public void validarProdutosForaPedido(InfoProdutoConferencia inf, Boolean ignorarControle, Boolean apontarLote)
	throws java.lang.Exception
	{
		Collection itens = null;
		
		if(ignorarControle)
		{
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				"this.CODPROD = ? AND this.NUNOTA = ? ",
				new Object[] { inf.codProd, this.cabVO.asBigDecimal("NUNOTA") }));
		}
		else if(apontarLote)
		{
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				getFiltroExisteProdPedido(),
				new Object[] { inf.codProd, this.cabVO.asBigDecimal("NUNOTA"), inf.controle }));
		}
		else
		{
			// Exact match on product and control, used when control is neither ignored nor
			// lot-aware.
			itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				"this.CODPROD = ? AND CONTROLE = ? AND this.NUNOTA = ? ",
				new Object[] { inf.codProd, inf.controle, this.cabVO.asBigDecimal("NUNOTA") }));
		}
		
		if(itens.isEmpty())
		{
			// With PRODUTOSFORAPED "X" the product is first queued for recording as a divergent
			// product, and the error is thrown afterwards in every case.
			if("X".equals(this.configConferenciaVO.asString("PRODUTOSFORAPED")))
			{
				processarProdutoDivergente(inf, this.cabVO.asBigDecimal("NUCONFATUAL"));
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append("O produto conferido (Cód:").append(inf.codProd).append(" ");
			// The control appears in the message only when it is not ignored and not empty.
			if(!ignorarControle && StringUtils.getEmptyAsNull(inf.controle) != null)
				sb.append(", Controle: ").append(inf.controle).append(" ");
			sb.append(") não existe no pedido/nota.");
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01288", new Exception(sb.toString()));
		}
	}

	/**
	 * Records a divergent product through an asynchronous task that opens its own session and
	 * transaction; failures are printed to standard output with their stack trace and never reach
	 * the caller.
	 */
	public static void processarProdutoDivergente(final InfoProdutoConferencia inf, final BigDecimal numConf) throws Exception
	{
		
		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("ConferenciaHelper.processarProdutoDivergente", false, false);
		t.setTaskBody(new Runnable() {
			
			public void run()
			{
				// The handle starts null so the finally block can close it even when opening the
				// session fails.
				JapeSession.SessionHandle hnd = null;
				try
				{
					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						
						@Override
						public void doWithTx() throws java.lang.Exception
						{
							// The facade is fetched inside the task because the body runs later,
							// outside the calling method.
							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							
							DynamicVO produtoDivergenteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProdutoDivergente");
							
							produtoDivergenteVO.setProperty("CODPROD", inf.codProd);
							produtoDivergenteVO.setProperty("CODVOL", inf.codVol);
							produtoDivergenteVO.setProperty("CONTROLE", inf.controle);
							produtoDivergenteVO.setProperty("NUCONF", numConf);
							
							dwfEntityFacade.createEntity("ProdutoDivergente", (EntityVO) produtoDivergenteVO);
						}
					});
				}
				catch(Exception e)
				{
					System.out.println("Não foi possível inserir o produto divergente na base. Código Prod.: " + inf.codProd + "; Código Conferência: " + numConf);
					e.printStackTrace();
				}
				finally
				{
					JapeSession.close(hnd);
				}
			}
		});
				
		AsyncAction.addTask(t);
	}

	/**
	 * Takes three positional arguments, CODPROD, NUNOTA and CONTROLE. It matches the exact
	 * control, or a blank-control item whose product is lot-controlled (TIPCONTEST 'L'); for
	 * example scanning lot "L1" of such a product matches an item with CONTROLE ' '.
	 */
	private String getFiltroExisteProdPedido()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(" this.CODPROD = ? AND this.NUNOTA = ? AND ");
		buf.append(" (CONTROLE = ? OR (CONTROLE = ' ' AND EXISTS (SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.TIPCONTEST = 'L'))) ");
		return buf.toString();
	}

	/**
	 * Same query as getQueryConferenciaPorVolume with per-volume grouping left on, so rows are not
	 * split by unit.
	 */
	private NativeSql getQueryConferencia(JdbcWrapper jdbc, BigDecimal codProd, String controle)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql = getQueryConferenciaPorVolume(jdbc, codProd, controle, true);

		return sql;
	}

	/**
	 * Builds the counted-against-ordered query from a resource script by removing markers,
	 * injecting a WHERE clause and binding note, check and linked-document numbers.
	 */
	private NativeSql getQueryConferenciaPorVolume(JdbcWrapper jdbc, BigDecimal codProd, String controle, Boolean agruparVolume)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		
		// Lots are ignored only when both the IGNORACONTROLELOTE option and the global parameter
		// are on; then the lot-free script is used and no CONTROLE filter is ever added.
		boolean ignorarLote = this.configConferenciaVO.asBoolean("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		
		if(ignorarLote)
		{
			sql.loadSql(this.getClass(), "ConferenciaHelper_qtdsConferenciaSemLote.sql");
		}
		else
		{
			sql.loadSql(this.getClass(), "ConferenciaHelper_qtdsConferencia.sql");
		}
		
		// Dialect 1 keeps the $QTDPEDIDO_SQL$ variant and drops the $QTDPEDIDO_ORACLE$ block; any
		// other dialect keeps the Oracle block and drops the other.
		if(jdbc.getDialect() == 1)
		{
			sql.removeSQLComment("$QTDPEDIDO_SQL$");
			sql.removeSQLBlock("$QTDPEDIDO_ORACLE$");
		}
		else
		{
			sql.removeSQLComment("$QTDPEDIDO_ORACLE$");
			sql.removeSQLBlock("$QTDPEDIDO_SQL$");
		}
		
		// With IGNORACOMPONENTKIT on, the IGNORACOMPONENTES comment marker is removed from the
		// script.
		if(this.configConferenciaVO.asBoolean("IGNORACOMPONENTKIT"))
		{
			sql.removeSQLComment("IGNORACOMPONENTES");
		}
		
		if(codProd != null || controle != null)
		{
			StringBuffer where = new StringBuffer();
			where.append(" WHERE ");
			
			if(codProd != null)
			{
				where.append("  T.CODPROD = :CODPROD  ");
				sql.setNamedParameter("CODPROD", codProd);
			}
			
			if(!ignorarLote && controle != null)
			{
				if(codProd != null)
					where.append(" AND ");
				
				where.append("   T.CONTROLE = :CONTROLE  ");
				sql.setNamedParameter("CONTROLE", controle);
			}
			
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());
		}
		
		// Without grouping, the CODVOL placeholders become real columns so the result has one row
		// per unit; getListaProdutosConferidos relies on this to learn the counted unit.
		if(!agruparVolume)
		{
			StringUtils.replaceString("/*CODVOL_T*/", "T.CODVOL,", sql.getSqlBuf());
			StringUtils.replaceString("/*CODVOL_ITE*/", "ITE.CODVOL,", sql.getSqlBuf());
			StringUtils.replaceString("/*CODVOL_COI*/", "COI2.CODVOL,", sql.getSqlBuf());
		}
		
		sql.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
		sql.setNamedParameter("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
		DynamicVO conferenciaVO = null;
		try 
		{
			// A missing check record throws FinderException, which leaves conferenciaVO null so
			// both linked-document parameters are bound as zero.
			conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia", this.cabVO.asBigDecimalOrZero("NUCONFATUAL"));
		} 
		catch (FinderException e) 
		{
		}
		
		if(conferenciaVO != null)
		{
			sql.setNamedParameter("NUNOTAPEDCOMPL", conferenciaVO.asBigDecimalOrZero("NUPEDCOMP"));
			sql.setNamedParameter("NUNOTADEV", conferenciaVO.asBigDecimalOrZero("NUNOTADEV"));
		}
		else
		{
			sql.setNamedParameter("NUNOTAPEDCOMPL", BigDecimal.ZERO);
			sql.setNamedParameter("NUNOTADEV", BigDecimal.ZERO);
		}
		
		return sql;
	}

	/**
	 * Lists the divergent products registered for the current check number.
	 */
	private NativeSql getQueryProdutosDivergentes(JdbcWrapper jdbc)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "ConferenciaHelper_listaProdutosDivergentes.sql");
		
		sql.setNamedParameter("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
		
		return sql;
	}

	/**
	 * Same WHERE construction as the counted query but against the volume script, and the control
	 * filter is always honoured here.
	 */
	private NativeSql getQueryQtdsVolumes(JdbcWrapper jdbc, BigDecimal codProd, String controle)
	throws java.lang.Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "ConferenciaHelper_qtdsVolumes.sql");
		
		if(codProd != null || controle != null)
		{
			StringBuffer where = new StringBuffer();
			where.append(" WHERE ");
			
			if(codProd != null)
			{
				where.append("  T.CODPROD = :CODPROD  ");
				sql.setNamedParameter("CODPROD", codProd);
			}
			
			if(controle != null)
			{
				if(codProd != null)
					where.append(" AND ");
				
				where.append("   T.CONTROLE = :CONTROLE  ");
				sql.setNamedParameter("CONTROLE", controle);
			}
			
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());
		}
		
		sql.setNamedParameter("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
		
		return sql;
	}

	/**
	 * Builds the text shown on a release request: description, complement and control when
	 * present, then the counted and ordered totals followed by the given unit.
	 */
	private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO, BigDecimal qtdConferida, BigDecimal qtdItem, String unidade) throws java.lang.Exception
	{
		StringBuffer buf = new StringBuffer();
		
		DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");
		
		buf.append("Prod.: ").append(produtoVO.asString("DESCRPROD"));
		if(StringUtils.getEmptyAsNull(produtoVO.asString("COMPLDESC")) != null)
			buf.append(", Complem.: ").append(produtoVO.asString("COMPLDESC"));
		
		if(StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null)
			buf.append(", Controle: ").append(itemNotaVO.asString("CONTROLE"));
		
		// When the unit differs from the product's base unit and an alternative volume exists,
		// both quantities are converted with that volume before being printed; without one they
		// are printed unconverted.
		if(!produtoVO.asString("CODVOL").equals(unidade))
		{
			DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(itemNotaVO.asBigDecimal("CODPROD"),
					itemNotaVO.asString("CODVOL"), itemNotaVO.asString("CONTROLE"));
			if(volumeAlternativoVO != null)
			{
				qtdConferida = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(qtdConferida, volumeAlternativoVO);
				qtdItem = UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(qtdItem, volumeAlternativoVO);
			}
				
		}
		
		buf.append(", Qtd. total conf.: ").append(qtdConferida).append(" ").append(unidade);
		buf.append(", Qtd. total pedido/nota: ").append(qtdItem).append(" ").append(unidade);
		
		return buf.toString();
	}

	/**
	 * Applies a shortage to one item at a time. One CentralItemNota and one ImpostosHelpper serve
	 * every item in an ajustarDemanda run, and ajustarDemanda also calls them directly when
	 * raising quantities.
	 */
	private class CorteParcialHelper
	{
		CentralItemNota centralItemNotaInst = new CentralItemNota();
		ImpostosHelpper impostoHelper;
		
		public CorteParcialHelper()
		throws Exception
		{
			impostoHelper = new ImpostosHelpper();
		}
		
		/**
		 * Consumes the remaining shortage against one item and returns what is left: with
		 * PROCEDCORTE "A" the item itself is reduced or removed, otherwise the shortage is covered
		 * by raising QTDCONFERIDA.
		 */
		public BigDecimal corteParcialItem(DynamicVO itemVO, PersistentLocalEntity itemEntity, BigDecimal qtdPedido, BigDecimal sequencia, BigDecimal diferenca)
		throws java.lang.Exception
		{
			
			if("A".equals(configConferenciaVO.asString("PROCEDCORTE")))
			{
				// A confirmed note ("L") must pass the modification check before any of its items
				// is altered.
				if("L".equals(cabVO.asString("STATUSNOTA")))
					ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
				
				// Whole-item cut: when the ordered quantity fits inside the shortage the item is
				// removed and its QTDNEG is deducted. Example: shortage 5, QTDNEG 3, qtdPedido 3
				// removes the item and returns 2.
				if(qtdPedido.compareTo(diferenca) <= 0)
				{
					diferenca = diferenca.subtract(itemVO.asBigDecimal("QTDNEG"));
					itemEntity.remove();
				}
				else
				{
					// Partial cut: QTDNEG 10 with shortage 4 becomes 6 and the method returns
					// zero; then values, taxes and flex-account surcharge or discount are
					// recalculated, in that order, before the item is saved.
					itemVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").subtract(diferenca));
					
					centralItemNotaInst.inicializaNota(itemVO.asBigDecimalOrZero("NUNOTA"));
					// atualizarVar receives the amount cut, positive here.
					centralItemNotaInst.atualizarVar(cabVO.asBigDecimal("NUNOTA"), sequencia, diferenca.doubleValue());
											
					diferenca = BigDecimal.ZERO;
					
					centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
					
					impostoHelper.calcularImpostosItem((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class), itemVO.asBigDecimal("CODPROD"));
					
					ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
					contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
					contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
					
					double vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
					contaFlex.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);
					
					itemEntity.setValueObject((EntityVO) itemVO);
				}
			}
			else /*SE ESTIVER COM CONFIGURAÇÃO PARA FORÇAR CONFERENCIA*/
			{
				// Pending = QTDNEG - QTDENTREGUE - QTDCONFERIDA. Example: 10, 2 and 5 give pending
				// 3; shortage 5 sets QTDCONFERIDA to 8 and returns 2, while shortage 2 sets it to
				// 7 and returns zero.
				BigDecimal qtdPendente = itemVO.asBigDecimal("QTDNEG").subtract(itemVO.asBigDecimal("QTDENTREGUE")).subtract(itemVO.asBigDecimal("QTDCONFERIDA"));
				
				if(diferenca.compareTo(qtdPendente) > 0)
				{
					diferenca = diferenca.subtract(qtdPendente);
					itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG").subtract(itemVO.asBigDecimal("QTDENTREGUE")));
				}
				else
				{
					itemVO.setProperty("QTDCONFERIDA", diferenca.add(itemVO.asBigDecimalOrZero("QTDCONFERIDA")));
					diferenca = BigDecimal.ZERO;
				}
				
				itemEntity.setValueObject((EntityVO) itemVO);
			}
			
			return diferenca;
		}
	}

	/**
	 * Same as ajustarDemanda(false): a balanced check always ends at status "F".
	 */
	public String ajustarDemanda()
	throws java.lang.Exception
	{
		return ajustarDemanda(false);
	}

    /**
     * Efetua o ajuste da demanda do pedido conforme a conferência ou pedido original
     */
    public String ajustarDemanda(boolean reprocessaForaConferencia) throws Exception {
        // One JDBC session serves the whole run, including the native queries used in the lot
        // branches, and is closed in finally.
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Clones for a return note and for a complementary order are collected across all
            // products and turned into documents once, after the loop.
            Collection<DynamicVO> itensNotaDevolucao = new ArrayList<DynamicVO>();
            Collection<DynamicVO> itensPedidoComplementar = new ArrayList<DynamicVO>();
            CorteParcialHelper corteParcialHelper = new CorteParcialHelper();

            String mensagem = null;

            // Counts release requests left pending; any such request stops the run at status "C"
            // before documents are generated.
            int qtdLiberacoesSolicitadas = 0;
            // Synthetic release sequence for products whose MINSEQ is null or zero, kept above the
            // highest real MINSEQ seen. Example: minseq 0 gives 1, then minseq 7 raises the
            // counter to 7, then another 0 gives 8.
            int auxMinSeq = 0;

            ProcedimentoAjusteMaior procedimentoDeAjusteMaior = ProcedimentoAjusteMaior.fromString(configConferenciaVO.asString("GERARPEDCOMPL"));
            ProcedimentoCorte procedimentoDeCorte = ProcedimentoCorte.fromString(configConferenciaVO.asString("PROCEDCORTE"));

            configConferenciaVO.asString("MOMENTOCONFERENCIA");

            boolean atualizarTotalNota = false;
            boolean usaLiberacaoLimites = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
            boolean ignorarLote = configConferenciaVO.asBoolean("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
            boolean produtoControladoPorLote = false;
            boolean permiteCorteParcial = "S".equals(configConferenciaVO.asString("CORTEPARCIAL"));
            boolean conferenciaDeterminaLote = "S".equals(configConferenciaVO.asString("EXPLODIRLOTE"));

            // Only products whose counted total differs from the ordered total are returned.
            Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
            Iterator<InfoProdutoConferencia> iteProds = lista.iterator();

            while (iteProds.hasNext()) {
                InfoProdutoConferencia info = iteProds.next();

                boolean liberacaoPendente = false;
                if (info.qtdPedido.compareTo(info.qtdConf) != 0) {
                    // Diferença positiva: conferido para menos; negativa: conferido para mais.
                    BigDecimal diferenca = BigDecimalUtil.getValueOrZero(info.qtdPedido).subtract(BigDecimalUtil.getValueOrZero(info.qtdConf));
                    boolean conferidoParaMais = diferenca.doubleValue() < 0;
                    boolean conferidoParaMenos = diferenca.doubleValue() > 0;

                    // A product whose direction of difference is set to NAO_AJUSTAR is skipped
                    // completely, including any release request.
                    if (
                            (conferidoParaMais && procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.NAO_AJUSTAR) ||
                                    (conferidoParaMenos && procedimentoDeCorte == ProcedimentoCorte.NAO_AJUSTAR)
                    ) {
                        // Não faz nada...
                        continue;
                    } else if (conferidoParaMenos && (procedimentoDeCorte != ProcedimentoCorte.GERAR_DEVOLUCAO)) {
                        // Without CORTEPARCIAL "S" only a total cut is allowed. Example: ordered
                        // 10 and counted 4 raises CORE_E01289, while counted 0 continues; this
                        // gate does not apply when the procedure is GERAR_DEVOLUCAO.
                        if (!permiteCorteParcial && (info.qtdConf.compareTo(BigDecimal.ZERO) != 0)) {
                            throw (IllegalStateException) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01289",
                                    new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                            " (Nro. único: " + cabVO.asBigDecimal("NUNOTA") + ", Produto: " + info.codProd + ")")
                            );
                        }
                    }

                    // The product's TIPCONTEST decides how items are matched and which cut branch
                    // runs below.
                    PersistentLocalEntity produtoPle = dwfEntityFacade.findEntityByPrimaryKey("Produto", info.codProd);
                    produtoControladoPorLote = "L".equals(((DynamicVO) produtoPle.getValueObject()).asString("TIPCONTEST"));

                    Collection itens = null;
                    FinderWrapper finder;
                    // A lot-controlled product with lots ignored matches every item of the
                    // product, whatever its control.
                    if (produtoControladoPorLote && ignorarLote) {
                        finder = new FinderWrapper(
                                "ItemNota",
                                "this.NUNOTA = ? AND this.CODPROD = ? AND this.SEQUENCIA > 0",
                                new Object[]{cabVO.asBigDecimal("NUNOTA"), info.codProd}
                        );
                    } else {
                        StringBuffer whereBuff = new StringBuffer();
                        whereBuff.append("this.NUNOTA = ? AND this.CODPROD = ? AND this.SEQUENCIA > 0");

                        // With EXPLODIRLOTE "S" blank-control items also match, and the ordering
                        // below places them after lot-specific items.
                        if (conferenciaDeterminaLote) {
                            whereBuff.append(" AND (this.CONTROLE = ? OR CONTROLE = ' ')");
                        } else {
                            whereBuff.append(" AND this.CONTROLE = ?");
                        }

                        finder = new FinderWrapper(
                                "ItemNota",
                                whereBuff.toString(),
                                new Object[]{cabVO.asBigDecimal("NUNOTA"), info.codProd, info.controle}
                        );
                    }

                    // Items with USOPROD 'D' are left out when kit components are ignored.
                    if (configConferenciaVO.asBoolean("IGNORACOMPONENTKIT")) {
                        finder.setWhere(finder.getWhere() + " AND this.USOPROD <> 'D' ");
                    }

                    if (conferenciaDeterminaLote) {
                        finder.setOrderBy("this.CONTROLE DESC");
                    }

                    itens = dwfEntityFacade.findByDynamicFinder(finder);

                    // Solicita liberação para o corte/divergência.
                    if (usaLiberacaoLimites && "E".equals(configConferenciaVO.asString("LIBCORTE"))) {
                        // "D" files one request per divergent product against TGFCOI2 with a
                        // sequence; any other value files one request for the whole check against
                        // TGFCON2 with sequence zero.
                        if ("D".equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
                            // Por item de nota.
                            Iterator ite = itens.iterator();

                            if (ite.hasNext()) {
                                PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                BigDecimal minSeq = BigDecimalUtil.getValueOrZero(info.minseq);
                                if (minSeq.intValue() == 0) {
                                    minSeq = new BigDecimal(++auxMinSeq);
                                } else if (minSeq.intValue() > auxMinSeq) {
                                    auxMinSeq = minSeq.intValue();
                                }

                                // Limit zero and current value one means the value always exceeds
                                // the limit; the description comes from the first matching item,
                                // and a product with no matching item files no request.
                                LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUCONFATUAL"), "TGFCOI2", 64, minSeq);
                                ls.setVlrLimite(BigDecimal.ZERO);
                                ls.setVlrAtual(BigDecimal.ONE);
                                ls.setVlrTotal(BigDecimal.ZERO);
                                ls.setDescricao(getDescricaoLiberacaoProduto(itemVO, BigDecimalUtil.getValueOrZero(info.qtdConf), BigDecimalUtil.getValueOrZero(info.qtdPedido), itemVO.asString("CODVOL")));
                                ls.setLiberador(BigDecimal.ZERO);
                                ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                                ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                                ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
                                LiberacaoAlcadaHelper.processarLiberacao(ls);

                                // A pending request skips this product's adjustment and is counted
                                // for the status decision after the loop.
                                if (ls.isPendente()) {
                                    liberacaoPendente = true;
                                    qtdLiberacoesSolicitadas++;
                                }
                            }
                        } else {
                            // Por nota.
                            LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUCONFATUAL"), "TGFCON2", 64, BigDecimal.ZERO);
                            ls.setVlrLimite(BigDecimal.ZERO);
                            ls.setVlrAtual(BigDecimal.ONE);
                            ls.setVlrTotal(BigDecimal.ZERO);
                            ls.setLiberador(BigDecimal.ZERO);
                            ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                            ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                            ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
                            LiberacaoAlcadaHelper.processarLiberacao(ls);

                            if (ls.isPendente()) {
                                liberacaoPendente = true;
                                qtdLiberacoesSolicitadas++;

                                // After the first pending per-note request the loop ends, so the
                                // remaining products are not processed in this run.
                                break;
                            }
                        }
                    }

                    if (liberacaoPendente) {
                        continue;
                    }

                    // Shortage branch; it always ends with continue, so the excess logic below
                    // only sees products counted over the order.
                    if (conferidoParaMenos) {
                        if (procedimentoDeCorte == ProcedimentoCorte.GERAR_DEVOLUCAO) {
                            // Return notes are refused when the operation type's TIPMOV is "V" or
                            // "P".
                            if ("V-P".indexOf(topVO.asString("TIPMOV")) > -1) {
                                throw (Exception) SKError.registry(
                                        TSLevel.ERROR,
                                        "CORE_E01296",
                                        new Exception("Não é possível gerar Nota de Devolução para documentos de Venda. Neste caso, apenas o corte é permitido.")
                                );
                            }

                            // Verifica se já existe uma nota de devolução.
                            BigDecimal nuNotaDev = getNotaDevolucao();
                            if (nuNotaDev.compareTo(BigDecimal.ZERO) != 0) {
                                throw (IllegalStateException) SKError.registry(
                                        TSLevel.ERROR,
                                        "CORE_E01297",
                                        new IllegalStateException("Nota de devolução " + nuNotaDev + " encontrada." +
                                                " É necessário excluí-la antes de gerar uma nova.")
                                );
                            }

                            // For a lot product with lots ignored, the prodControleVal script
                            // supplies items sorted ascending when the header's TIPMOV is "C" and
                            // descending otherwise, and the shortage is spread over them in that
                            // order.
                            if (produtoControladoPorLote && ignorarLote) {
                                if (permiteCorteParcial) {

                                    NativeSql sqlValidades = new NativeSql(jdbc);
                                    sqlValidades.loadSql(getClass(), "ConferenciaHelper_prodControleVal.sql");
                                    StringUtils.replaceString("/*{sort method}*/", "C".equals(cabVO.asString("TIPMOV")) ? "ASC" : "DESC", sqlValidades.getSqlBuf());
                                    sqlValidades.setNamedParameter("CODPROD", info.codProd);
                                    sqlValidades.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                                    ResultSet rsValidadeLote = sqlValidades.executeQuery();

                                    while (rsValidadeLote.next()) {
                                        if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
                                            PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(
                                                    "ItemNota",
                                                    new Object[]{cabVO.asBigDecimal("NUNOTA"), rsValidadeLote.getBigDecimal("SEQUENCIA")}
                                            );
                                            // Works on a clone so the original item stays
                                            // untouched; the clone's quantities are set by
                                            // getDiferencaNotaDevolucao and its counted and
                                            // delivered quantities are zeroed for the new note.
                                            DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject()).buildClone();
                                            diferenca = getDiferencaNotaDevolucao(itemVO, rsValidadeLote.getBigDecimal("QTDPEDIDO"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);
                                            itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                            itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                            itensNotaDevolucao.add(itemVO);
                                        }
                                    }
                                    continue;
                                } else {
                                    // Without partial cuts a return is allowed only when nothing
                                    // was counted: every matched item is cloned with its pending
                                    // quantity.
                                    if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                        Iterator ite = itens.iterator();
                                        while (ite.hasNext()) {
                                            PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                            DynamicVO newItemVO = itemVO.buildClone();
                                            BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE") - itemVO.asDouble("QTDCONFERIDA"));
                                            newItemVO.setProperty("QTDPEDIDO", qtdPendente);
                                            newItemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                            newItemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                            itensNotaDevolucao.add(newItemVO);
                                        }
                                        continue;
                                    } else {
                                        throw (IllegalStateException) SKError.registry(
                                                TSLevel.ERROR,
                                                "CORE_E01295",
                                                new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                        " (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: " + info.codProd.intValue())
                                        );
                                    }
                                }
                            } else {
                                // Regular return path over the matched items in finder order.
                                Iterator ite = itens.iterator();
                                while (ite.hasNext()) {
                                    PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                    DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject()).buildClone();

                                    // Pending is computed in double arithmetic, for example 10 - 2
                                    // - 5 gives 3.0.
                                    BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE") - itemVO.asDouble("QTDCONFERIDA"));
                                    BigDecimal qtdOri = itemVO.asBigDecimal("QTDNEG");

                                    if (permiteCorteParcial) {
                                        if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
                                            diferenca = getDiferencaNotaDevolucao(itemVO, qtdPendente, itemVO.asBigDecimal("SEQUENCIA"), diferenca);
                                            itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                            itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                            itensNotaDevolucao.add(itemVO);
                                        }
                                    } else if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                        itemVO.setProperty("QTDNEG", qtdPendente);
                                        itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                        itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                        itensNotaDevolucao.add(itemVO);
                                    } else {
                                        throw (IllegalStateException) SKError.registry(
                                                TSLevel.ERROR,
                                                "CORE_E01294",
                                                new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                        " (Nro. único: " + itemVO.asInt("NUNOTA") + ", Produto: " + itemVO.asInt("CODPROD"))
                                        );
                                    }

                                    BigDecimal qtdNeg = itemVO.asBigDecimal("QTDNEG");

                                    // When QTDNEG changed, the value fields are scaled to the new
                                    // quantity by proporcional.
                                    if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
                                        proporcional(itemVO, qtdOri, qtdNeg);
                                    }
                                }
                            }

                            continue;
                        }

                        if (produtoControladoPorLote && ignorarLote) {
                            if (permiteCorteParcial) {

                                NativeSql sqlValidades = new NativeSql(jdbc);
                                sqlValidades.loadSql(getClass(), "ConferenciaHelper_prodControleVal.sql");
                                StringUtils.replaceString("/*{sort method}*/", "C".equals(cabVO.asString("TIPMOV")) ? "ASC" : "DESC", sqlValidades.getSqlBuf());
                                sqlValidades.setNamedParameter("CODPROD", info.codProd);
                                sqlValidades.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                                ResultSet rsValidadeLote = sqlValidades.executeQuery();

                                // isBeforeFirst is false on an empty result, so a lot product with
                                // no matching rows fails instead of silently skipping the cut.
                                if (!rsValidadeLote.isBeforeFirst()) {
                                    throw new IllegalStateException(
                                            "Conferência finalizada com divergência, porém a config. da conferência ignora lotes," +
                                                    " mas o lote não foi encontrado, o corte não foi realizado. (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: " + info.codProd.intValue() + ")"
                                    );
                                }

                                // Stops as soon as the shortage is consumed, leaving later items
                                // untouched.
                                while (rsValidadeLote.next() && diferenca.doubleValue() > 0) {
                                    PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(
                                            "ItemNota",
                                            new Object[]{cabVO.asBigDecimal("NUNOTA"), rsValidadeLote.getBigDecimal("SEQUENCIA")}
                                    );
                                    DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                    diferenca = corteParcialHelper.corteParcialItem(itemVO, itemEntity, rsValidadeLote.getBigDecimal("QTDPEDIDO"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);

                                    // The note total is recalculated later only when the cut
                                    // procedure is ATUALIZA_QTD, the one that changes item
                                    // quantities.
                                    if ("A".equals(procedimentoDeCorte.getText())) {
                                        atualizarTotalNota = true;
                                    }

                                }

                                continue;
                            } else {
                                // Without partial cuts the cut must be total: ATUALIZA_QTD removes
                                // the items, any other procedure marks QTDCONFERIDA equal to
                                // QTDNEG so the items count as checked.
                                if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                    Iterator ite = itens.iterator();
                                    while (ite.hasNext()) {
                                        PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                        if ("A".equals(procedimentoDeCorte.getText())) {
                                            ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
                                            itemEntity.remove();
                                            atualizarTotalNota = true;
                                        } else {
                                            itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG"));
                                            itemEntity.setValueObject((EntityVO) itemVO);
                                        }

                                    }
                                    continue;
                                } else {
                                    throw (IllegalStateException) SKError.registry(
                                            TSLevel.ERROR,
                                            "CORE_E01295",
                                            new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                    " (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: " + info.codProd.intValue())
                                    );
                                }
                            }
                        } else {
                            // Regular cut: items are visited in finder order and each consumes
                            // part of the shortage until none remains.
                            Iterator ite = itens.iterator();
                            while (ite.hasNext()) {
                                PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                if (diferenca.doubleValue() > 0) {
                                    // Faz o corte parcial ou Total do pedido.

                                    if (permiteCorteParcial) {
                                        // QTDNEG serves as the ordered quantity, so an item is
                                        // removed when the shortage covers all of it.
                                        diferenca = corteParcialHelper.corteParcialItem(itemVO, itemEntity, itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);

                                        if ("A".equals(procedimentoDeCorte.getText())) {
                                            atualizarTotalNota = true;
                                        }

                                    } else {
                                        if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                            if ("A".equals(procedimentoDeCorte.getText())) {
                                                ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
                                                itemEntity.remove();
                                                atualizarTotalNota = true;
                                            } else {
                                                itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG"));
                                                itemEntity.setValueObject((EntityVO) itemVO);
                                            }
                                        } else {
                                            throw (IllegalStateException) SKError.registry(
                                                    TSLevel.ERROR,
                                                    "CORE_E01294",
                                                    new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                            " (Nro. único: " + itemVO.asInt("NUNOTA") + ", Produto: " + itemVO.asInt("CODPROD"))
                                            );
                                        }
                                    }
                                }
                            }
                        }

                        continue;
                    }

                    // Excess branch; the complementary-order procedure first refuses "V" or "P"
                    // operation types and any existing complementary order.
                    if (procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.PEDIDO_COMPLEMENTAR) {
                        if ("V-P".indexOf(topVO.asString("TIPMOV")) > -1) {
                            throw (Exception) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01290",
                                    new Exception("Não é possível gerar Pedido Complementar para documentos de Venda.")
                            );
                        }

                        // Verifica se já existe um pedido complementar.
                        if (getPedidoComplementar().compareTo(BigDecimal.ZERO) != 0) {
                            throw (IllegalStateException) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01291",
                                    new IllegalStateException("Pedido complementar " + getPedidoComplementar() + " encontrado." +
                                            " É necessário excluí-lo antes de gerar um novo.")
                            );
                        }
                    }

                    Iterator ite = itens.iterator();
                    // No item matches the counted product and control: raising quantities is
                    // impossible and throws CORE_E01293, while the complementary-order procedure
                    // builds a new item from defaults.
                    if (!ite.hasNext()) {
                        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                "Produto",
                                new Object[]{info.codProd}
                        );

                        if (procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.ATUALIZA_QTD) {
                            StringBuffer buf = new StringBuffer();
                            buf.append("O produto \"");
                            buf.append(info.codProd).append(" - ").append(produtoVO.asString("DESCRPROD"));

                            // The control is named in the message only when it is not blank after
                            // trimming.
                            if (!" ".equals(ComercialUtils.trimControleEstoque(info.controle))) {
                                buf.append(" (controle: ").append(info.controle).append(")");
                            }
                            buf.append("\" não consta no documento conferido." +
                                    " Não é possível aumentar sua quantidade.");

                            throw (IllegalStateException) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01293",
                                    new IllegalStateException(buf.toString())
                            );

                        } else {
                            // Inclui um item no Pedido Complementar.
                            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

                            inicializaItemNota(itemVO);
                            itemVO.setProperty("CODPROD", info.codProd);
                            itemVO.setProperty("CONTROLE", info.controle);
                            itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
                            // The difference is negative for an excess, so its absolute value is
                            // the extra amount; ordered 5 and counted 8 gives QTDNEG 3.
                            itemVO.setProperty("QTDNEG", diferenca.abs());
                            itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));

                            itensPedidoComplementar.add(itemVO);
                            continue;
                        }
                    }

                    ite = itens.iterator();
                    while (ite.hasNext()) {
                        PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                        // Only the first matching item is increased, because the loop breaks after
                        // saving it.
                        if (procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.ATUALIZA_QTD) {
                            //Atuliza qtd do item e total da nota.
                            if ("L".equals(cabVO.asString("STATUSNOTA"))) {
                                ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
                            }

                            itemVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").add(diferenca.abs()));

                            // The transient property __FLUXO_CONFERIENCIA is set on the item
                            // before the recalculation calls below.
                            itemVO.setAceptTransientProperties(true);
                            itemVO.setProperty("__FLUXO_CONFERENCIA", Boolean.TRUE);

                            // Values, then taxes, then atualizarVar, then flex-account surcharge
                            // or discount, then save; atualizarVar receives the negative
                            // difference here, unlike the positive amount in corteParcialItem.
                            corteParcialHelper.centralItemNotaInst.inicializaNota(itemVO.asBigDecimalOrZero("NUNOTA"));
                            corteParcialHelper.centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));

                            corteParcialHelper.impostoHelper.calcularImpostosItem((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class), itemVO.asBigDecimal("CODPROD"));
                            corteParcialHelper.centralItemNotaInst.atualizarVar(cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), diferenca.doubleValue());

                            ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
                            contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
                            contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));

                            double vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");

                            contaFlex.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);

                            itemEntity.setValueObject((EntityVO) itemVO);
                            atualizarTotalNota = true;

                            break;
                        } else {
                            // Inclui um item no Pedido Complementar.
                            DynamicVO cloneItemVO = itemVO.buildClone();

                            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                    "Produto",
                                    new Object[]{info.codProd}
                            );

                            // A lot-controlled product cannot go to a complementary order while
                            // IGNORACONTROLELOTE is "S".
                            if ("S".equals(configConferenciaVO.asString("IGNORACONTROLELOTE")) && produtoControladoPorLote) {
                                throw (Exception) SKError.registry(
                                        TSLevel.ERROR,
                                        "CORE_E01292",
                                        new Exception("Falha ao gerar pedido complementar.\nPara gerar um pedido complementar contendo um produto" +
                                                " que seja controlado por lote, a opção 'Ignorar controle do tipo lote' na tela" +
                                                " Configuração de Conferência deve estar desmarcada.")
                                );
                            }

                            cloneItemVO.setProperty("QTDNEG", diferenca.abs());
                            cloneItemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                            cloneItemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
                            // The clone takes the unit that was counted and is converted away from
                            // the base unit when that unit differs.
                            cloneItemVO.setProperty("CODVOL", info.codVolConf);

                            if (!info.codVolConf.equals(produtoVO.asString("CODVOL"))) {
                                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(cloneItemVO, -1);
                            }

                            itensPedidoComplementar.add(cloneItemVO);
                        }
                    }
                }
            }


            // Item changes already applied to other products in this run are kept, but neither a
            // return note nor a complementary order is generated.
            if (qtdLiberacoesSolicitadas > 0) {
                // Caso haja pelo menos uma liberação pedente, não segue coma a confirmação.
                mensagem = "Aguardando liberação para corte/divergência.";
                atualizarStatusConferencia("C", false);
                return mensagem;
            } else if (procedimentoDeCorte != ProcedimentoCorte.GERAR_DEVOLUCAO) {
                // Divergences are recomputed after the adjustments: none left writes the cut
                // history and sets "Z" (detailed volume formation while reprocessing) or finalises
                // with "F"; anything left finalises with "D".
                lista = getListaProdutosDivergentes(jdbc, false);
                boolean confOK = lista.isEmpty();
                if (confOK) {
                    gerarHistoricoCorte();
                    if ("D".equals(configConferenciaVO.asString("FORMACAOVOLUMES")) && reprocessaForaConferencia) {
                        atualizarStatusConferencia("Z", false);
                    } else {
                        atualizarStatusConferencia("F", true);
                    }
                } else {
                    atualizarStatusConferencia("D", true);
                }

                //Atualiza o total da nota
                if (atualizarTotalNota) {
                    // The session-context property is set before the note is totalized and saved.
                    JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
                    BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                    ImpostosHelpper impHelper = new ImpostosHelpper();
                    impHelper.totalizarNota(nuNota);
                    impHelper.salvarNota();

                    // Re-reads the operation type into a local; the financial records are rebuilt
                    // unless its ATUALFIN equals FinanceiroUtils.TOP_NAO_ATUALIZA_FINANCEIRO.
                    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

                    if (topVO != null && topVO.asBigDecimalOrZero("ATUALFIN").compareTo(FinanceiroUtils.TOP_NAO_ATUALIZA_FINANCEIRO) != 0) {
                        CentralFinanceiro financeiro = new CentralFinanceiro();
                        financeiro.inicializaNota(nuNota);
                        financeiro.refazerFinanceiro();
                    }

                }
            }

            if (itensNotaDevolucao.size() > 0) {
                // Gera uma Nota de Devolução com a quantidade pendente de entrega.
                geraNotaDevolucao(itensNotaDevolucao);
            }

            if (itensPedidoComplementar.size() > 0) {
                // Gera um Pedido Complementar com a quantidade adicional conferida.
                geraPedidoComplementar(itensPedidoComplementar);
            }

            // Null unless a release is pending.
            return mensagem;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Creates the complementary order from the configured model, links it to the current check
     * through NUPEDCOMP, adds the collected items and finalises the check with "F".
     */
    private void geraPedidoComplementar(Collection<DynamicVO> itensPedidoComplementar) throws Exception {

		try {
			// Monta o cabeçalho do pedido complementar a partir da nota modelo configurada
			DynamicVO modeloVO = this.gerarCabApartirDeUmModelo(true);

			// Grava uma nota de pedido complementar a partir do modelo
			CACHelper cacHelper = new CACHelper();
			// Static context setup done before the header is included.
			CACHelper.setupContext(ServiceContext.getCurrent());
			// After this call modeloVO's NUNOTA is read to link the check and add items, so the
			// code depends on the include filling that key in.
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade,
					"CabecalhoNota", modeloVO, null, null));

			// Atualiza o CabecalhoConferencia.NUPEDCOMP com o NUNOTA do pedido gerado
			PersistentLocalEntity entityConferencia = null;
			try {
				entityConferencia = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia",
						new Object[] { cabVO.asBigDecimalOrZero("NUCONFATUAL") });
			} catch (FinderException e) {
				// The status is set to "D" before throwing; the outer catch then rewraps the error
				// as CORE_E01299.
				this.atualizarStatusConferencia("D", true);
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01300",
						new IllegalStateException("Não foi possível encontrar a conferência "
								+ cabVO.asBigDecimalOrZero("NUCONFATUAL") + " indicada para esta nota."));
			}

			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			conferenciaDocOrigemVO.setProperty("NUPEDCOMP", modeloVO.asBigDecimal("NUNOTA"));
			entityConferencia.setValueObject((EntityVO) conferenciaDocOrigemVO);

			// Inclui os itens no pedido
			Collection<PrePersistEntityState> itensPedido = new ArrayList<PrePersistEntityState>();
			DynamicVO itemVO;
			Iterator<DynamicVO> ite = itensPedidoComplementar.iterator();
			while (ite.hasNext()) {
				itemVO = (DynamicVO) ite.next();
				// Key fields are cleared so each item is inserted as a new line of the new order.
				itemVO.setProperty("NUNOTA", null);
				itemVO.setProperty("SEQUENCIA", null);
				itemVO.setPrimaryKey(null);
				itensPedido.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
			}

			cacHelper.incluirAlterarItem(modeloVO.asBigDecimalOrZero("NUNOTA"),
					AuthenticationInfo.getCurrent(), itensPedido, true);
			// "F" with finalizar true also copies cut history into items and recounts volumes when
			// volume formation is detailed.
			atualizarStatusConferencia("F", true);
		} catch (Exception e) {
			// Every failure, including the registered errors above, is rewrapped; only the message
			// of the original exception is carried over.
			if (e.getMessage() != null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01299", new Exception(
						"Erro na geração do pedido complementar.\n" + e.getMessage()));
			else
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01298",
						new Exception("Erro na geração do pedido complementar."));
		}
	}

	/**
	 * Defaults for an item built from scratch: zero taxes and quantities, USOPROD "D", RESERVA
	 * "N", STATUSNOTA "A", current user and time.
	 */
	private void inicializaItemNota(DynamicVO newIteVO) {
		newIteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
		newIteVO.setProperty("USOPROD", "D");
		newIteVO.setProperty("CODCFO", BigDecimal.ZERO);
		newIteVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		newIteVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		newIteVO.setProperty("BASEIPI", BigDecimal.ZERO);
		newIteVO.setProperty("VLRIPI", BigDecimal.ZERO);
		newIteVO.setProperty("BASEICMS", BigDecimal.ZERO);
		newIteVO.setProperty("VLRICMS", BigDecimal.ZERO);
		newIteVO.setProperty("VLRDESC", BigDecimal.ZERO);
		newIteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		newIteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		newIteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		newIteVO.setProperty("RESERVA", "N");
		newIteVO.setProperty("STATUSNOTA", "A");

		try {
			// When the current user cannot be read, CODUSU falls back to zero instead of failing.
			newIteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		} catch (Exception e) {
			newIteVO.setProperty("CODUSU", BigDecimal.ZERO);
		}

		newIteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Creates the return note from the configured model, links it through NUNOTADEV, adds the
	 * collected items, records one origin link per item and finalises the check.
	 */
	private void geraNotaDevolucao(Collection<DynamicVO> itensNotaDevolucao) throws Exception {
		try {
			// Session property set before anything is created.
			JapeSession.putProperty("br.com.meldaria.documento.complementar.fila.conferencia", true);
			
			// Monta o cabeçalho da nota de devolução a partir da nota modelo configurada
			DynamicVO modeloVO = this.gerarCabApartirDeUmModelo(false);
			
			// REFNFE is read from the latest version of the model's operation type, the row with
			// the highest DHALTER.
			String buscarChaveNFeRef  = NativeSql.getString(
																"REFNFE", 
																"TGFTOP",
																"CODTIPOPER = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = TGFTOP.CODTIPOPER)",
																new Object[] { modeloVO.asBigDecimalOrZero("CODTIPOPER") }
															);
			
			// For a model TIPMOV of "D" or "E" with REFNFE "S", the source note's CHAVENFE is
			// copied into CHAVENFEREF.
			if ( "D-E".indexOf(modeloVO.asString("TIPMOV")) > -1 && "S".equals(buscarChaveNFeRef) ) {
				modeloVO.setProperty("CHAVENFEREF", cabVO.asString("CHAVENFE"));	
			}
			
			// Grava uma nota de devolução a partir do modelo
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarCabecalho(ServiceContext.getCurrent(), PrePersistEntityState.build(dwfEntityFacade,
					"CabecalhoNota", modeloVO, null, null));

			// Atualiza o CabecalhoConferencia.NUNOTADEV com o NUNOTA da nota de devolução gerada
			PersistentLocalEntity entityConferencia = null;
			try {
				entityConferencia = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia",
						new Object[] { cabVO.asBigDecimalOrZero("NUCONFATUAL") });
			} catch (FinderException e) {
				this.atualizarStatusConferencia("D", true);
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01302",
						new IllegalStateException("Não foi possível encontrar a conferência "
								+ cabVO.asBigDecimalOrZero("NUCONFATUAL") + " indicada para esta nota."));
			}

			DynamicVO conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			conferenciaDocOrigemVO.setProperty("NUNOTADEV", modeloVO.asBigDecimal("NUNOTA"));
			entityConferencia.setValueObject((EntityVO) conferenciaDocOrigemVO);

			// Inclui os itens na nota de devolução
			Collection<PrePersistEntityState> itensPedido = new ArrayList<PrePersistEntityState>();
			DynamicVO itemVO;
			// Original sequences are saved before the keys are cleared; the link loop below pairs
			// them with the items by position, so both loops must walk the same collection in the
			// same order.
			ArrayList<BigDecimal> sequenciasOrigem = new ArrayList<BigDecimal>();
			Iterator<DynamicVO> ite = itensNotaDevolucao.iterator();

			while (ite.hasNext()) {
				itemVO = ((DynamicVO) ite.next());
				sequenciasOrigem.add(itemVO.asBigDecimalOrZero("SEQUENCIA"));
				itemVO.setPrimaryKey(null);
				itemVO.setProperty("NUNOTA", null);
				itemVO.setProperty("SEQUENCIA", null);
				itensPedido.add(PrePersistEntityState.build(dwfEntityFacade, "ItemNota", itemVO, null, null));
			}

			cacHelper.incluirAlterarItem(modeloVO.asBigDecimalOrZero("NUNOTA"),
					AuthenticationInfo.getCurrent(), itensPedido, true);

			// Gera os relacionamentos entre a nota de origem e a nota de devolução
			Iterator<BigDecimal> iteSequencia = sequenciasOrigem.iterator();
			Iterator<DynamicVO> ite1 = itensNotaDevolucao.iterator();
			while (ite1.hasNext()) {
				itemVO = ((DynamicVO) ite1.next());
				DynamicVO varVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("CompraVendavariosPedido");
				varVO.setProperty("NUNOTA", modeloVO.asBigDecimal("NUNOTA"));
				// The sequence read here is the new note's one, so this relies on the include
				// assigning it to the same VO; QTDATENDIDA is the returned quantity.
				varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				varVO.setProperty("NUNOTAORIG", cabVO.asBigDecimal("NUNOTA"));
				varVO.setProperty("SEQUENCIAORIG", iteSequencia.next());
				varVO.setProperty("QTDATENDIDA", itemVO.asBigDecimal("QTDNEG"));
				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
			}

			atualizarStatusConferencia("F", true);
		} catch (Exception e) {
			// The original exception is kept as cause and a null message becomes an empty string.
			String message = e.getMessage();
			Exception except = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01301",
					new Exception("Erro na geração da nota de devolução.\n" + (message == null ? "" : message)));
			except.initCause(e);
			throw except;
		}
	}

	/**
	 * Scans every check recorded for this note, not only the current one, and returns the first
	 * NUPEDCOMP whose note still exists; references to deleted notes are skipped and zero means
	 * none.
	 */
	public BigDecimal getPedidoComplementar() throws Exception {
		FinderWrapper finder = new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?",
				new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<PersistentLocalEntity> entitiesConferencia = dwfEntityFacade.findByDynamicFinder(finder);
		DynamicVO conferenciaDocOrigemVO;

		Iterator<PersistentLocalEntity> ite = entitiesConferencia.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityConferencia = ite.next();
			conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			if (conferenciaDocOrigemVO.asInt("NUPEDCOMP") != 0) {
				try {
					DynamicVO cabPedidoComplementarVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"CabecalhoNota", Integer.valueOf(conferenciaDocOrigemVO.asInt("NUPEDCOMP")));
					return conferenciaDocOrigemVO.asBigDecimal("NUPEDCOMP");
				} catch (FinderException e) {
				}
			}
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Same scan as getPedidoComplementar for NUNOTADEV.
	 */
	public BigDecimal getNotaDevolucao() throws Exception {
		FinderWrapper finder = new FinderWrapper("CabecalhoConferencia", "this.NUNOTAORIG = ?",
				new Object[] { cabVO.asBigDecimalOrZero("NUNOTA") });
		Collection<PersistentLocalEntity> entitiesConferencia = dwfEntityFacade.findByDynamicFinder(finder);
		DynamicVO conferenciaDocOrigemVO;

		Iterator<PersistentLocalEntity> ite = entitiesConferencia.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityConferencia = ite.next();
			conferenciaDocOrigemVO = (DynamicVO) entityConferencia.getValueObject();
			if (conferenciaDocOrigemVO.asInt("NUNOTADEV") != 0) {
				try {
					DynamicVO cabNotaDevolucaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"CabecalhoNota", Integer.valueOf(conferenciaDocOrigemVO.asInt("NUNOTADEV")));
					return conferenciaDocOrigemVO.asBigDecimal("NUNOTADEV");
				} catch (FinderException e) {
				}
			}
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Pending = QTDNEG - QTDENTREGUE - QTDCONFERIDA. A shortage larger than pending leaves the
	 * item unchanged and returns the rest, for example pending 3 and shortage 5 returns 2;
	 * otherwise QTDNEG becomes the shortage, the unit is reset to the product's base unit and zero
	 * is returned.
	 */
	private BigDecimal getDiferencaNotaDevolucao(DynamicVO itemVO, BigDecimal qtdPedido,
			BigDecimal sequencia, BigDecimal diferenca) throws Exception {
		// Pendente = QTDNEG - QTDENTREGUE - QTDCONFERIDA
		BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE")
				- itemVO.asDouble("QTDCONFERIDA"));

		if (diferenca.doubleValue() > qtdPendente.doubleValue()) {
			diferenca = diferenca.subtract(qtdPendente);
		} else {
			DynamicVO produtoVO = (DynamicVO) itemVO.asDymamicVO("Produto");
			itemVO.setProperty("QTDNEG", diferenca);
			itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));
			diferenca = BigDecimal.ZERO;
		}
		
		return diferenca;
	}

	/**
	 * Builds an unsaved header: a clone of the source header overlaid with the model's filled
	 * values, with fresh dates, status "P", NUMNOTA zero, source company fields and
	 * document-specific fields cleared.
	 */
	private DynamicVO gerarCabApartirDeUmModelo(boolean ehPedidoComplemedntar) throws Exception {
		BigDecimal nuNotaModelo = BigDecimal.ZERO;

		// The model note number comes from MODNOTAPEDCOMPL or MODNOTADEVOLUCAO; zero or null
		// raises an error before any lookup.
		if (ehPedidoComplemedntar) {
			nuNotaModelo = configConferenciaVO.asBigDecimalOrZero("MODNOTAPEDCOMPL");
			if (nuNotaModelo.compareTo(BigDecimal.ZERO) == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01304",
						new IllegalStateException(
								"Não foi encontrado um modelo configurado para pedido complementar."));
			}
		} else {
			nuNotaModelo = configConferenciaVO.asBigDecimalOrZero("MODNOTADEVOLUCAO");
			if (nuNotaModelo.compareTo(BigDecimal.ZERO) == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01303",
						new IllegalStateException("Não foi encontrado um modelo configurado para nota de devolução."));
			}
		}

		// Nova nota clonada do cabeçalho atual
		DynamicVO novaCab = cabVO.buildClone();
		
		DynamicVO modeloVO = null;
		try {
			PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNotaModelo });
			modeloVO = (DynamicVO) entity.getValueObject();
		} catch (FinderException e) {
			if (ehPedidoComplemedntar)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01306", new IllegalStateException(
						"Não foi possível encontrar o modelo para pedido complementar "
								+ configConferenciaVO.asBigDecimalOrZero("MODNOTAPEDCOMPL")));
			else
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01305", new IllegalStateException(
						"Não foi possível encontrar o modelo para a nota de devolução "
								+ configConferenciaVO.asBigDecimalOrZero("MODNOTADEVOLUCAO")));
		}

		// Copia do modelo os valores preenchidos (numéricos só quando diferentes de zero)
		Iterator ite = modeloVO.iterator();
		VOProperty property;
		while (ite.hasNext()) {
			property = (VOProperty) ite.next();
			String name = property.getName();
			Object value = (Object) modeloVO.getProperty(name);

			if (value != null) {
				// The BigDecimal cast separates the cases: numbers are copied only when non-zero,
				// and any other type throws ClassCastException and is copied unconditionally; for
				// example a model field holding 0 keeps the source value, a text field always
				// overrides it.
				try {
					BigDecimal bd = (BigDecimal) value;
					if (bd.compareTo(BigDecimal.ZERO) != 0) {
						novaCab.setProperty(name, value);
					}
				} catch (Exception e) {
					novaCab.setProperty(name, value);
				}
			}
		}

		novaCab.setProperty("VLRNOTA", BigDecimal.ZERO);
		DynamicVO topDocModPedidoComplementarVO = modeloVO.asDymamicVO("TipoOperacao");

		novaCab.setProperty("TIPMOV", topDocModPedidoComplementarVO.asString("TIPMOV"));
		novaCab.setProperty("STATUSNOTA", "P");

		// A zero payment type or operation type on the model falls back to the source header's
		// value; the version timestamps are cleared in both cases.
		if (modeloVO.asBigDecimalOrZero("CODTIPVENDA").compareTo(BigDecimal.ZERO) == 0) {
			novaCab.setProperty("CODTIPVENDA", cabVO.asBigDecimalOrZero("CODTIPVENDA"));
		}

		novaCab.setProperty("DHTIPVENDA", null);

		if (modeloVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimal.ZERO) == 0) {
			novaCab.setProperty("CODTIPOPER", cabVO.asBigDecimalOrZero("CODTIPOPER"));
		}
		novaCab.setProperty("DHTIPOPER", null);

		// When the source operation type defers stock updates, the latest version of the model's
		// operation type must defer too; if no version is found the check is skipped.
		if (!ehPedidoComplemedntar && cabVO.asDymamicVO("TipoOperacao").asBoolean("ADIARATUALEST")) {
			Collection<DynamicVO> top = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao",
					"this.CODTIPOPER = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)",
					new Object[] { modeloVO.asBigDecimal("CODTIPOPER") }));
			if (top.size() > 0) {
				DynamicVO topVO = top.iterator().next();
				if (!topVO.asBoolean("ADIARATUALEST")) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01307",
							new IllegalStateException(
									"Como o documento conferido adia atualização de estoque, a TOP da devolução também deve adiar.\nTOP usada: "
											+ topVO.asBigDecimal("CODTIPOPER") + " - " + topVO.asString("DESCROPER")));
				}
			}
		}

		novaCab.setProperty("DTALTER", null);
		novaCab.setProperty("DTNEG", new Timestamp(new Date().getTime()));
		novaCab.setProperty("DTENTSAI", new Timestamp(new Date().getTime()));
		novaCab.setProperty("HRENTSAI", null);
		novaCab.setProperty("DTMOV", new Timestamp(new Date().getTime()));
		novaCab.setProperty("HRMOV", null);
		novaCab.setProperty("HRMOV", null);
		novaCab.setProperty("NUMNOTA", BigDecimal.ZERO);
		novaCab.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
		novaCab.setProperty("CODEMPNEGOC", cabVO.asBigDecimal("CODEMPNEGOC"));

		// Clears fields that identify or describe the source's issued document, including NUNOTA,
		// so the include assigns a new number.
		String[] camposParaAnular = { "VOLUME", "QTDVOL", "CHAVENFE", "CHAVECTE", "CODMAQ", "DANFE", "DTENTSAI", "DTFATUR",
				"DHPROTOC", "DHREGDPEC", "NULOTECTE", "NULOTENFE", "NULOTENFSE", "NUMALEATORIO", "NUMALEATORIOCTE",
				"NUMCOTACAO", "NUMNFSE", "NUMPROTOC", "NUMPROTOCCTE", "NUMREGDPEC", "NUNOTA", "NUNOTAPEDFRET",
				"TPEMISNFE", "TPEMISCTE", "TPEMISNFSE", "SITUACAOCTE", "STATUSCTE", "STATUSNFE", "STATUSNFSE",
				"DHTIPVENDA", "COMGER", "NUREM", "INDPRESNFCE" };

		for (String nomeCampo : camposParaAnular) {
			novaCab.setProperty(nomeCampo, null);
		}

		novaCab.setPrimaryKey(null);

		return novaCab;
	}

	private boolean topModeloDeDevolucaoBaixaEstoque() {
		DynamicVO modeloDevolucaoVO = configConferenciaVO.asDymamicVO("CabecalhoNotaModelo");
		DynamicVO topModeloDevolucaoVO;

		if (modeloDevolucaoVO != null) {
			topModeloDevolucaoVO = modeloDevolucaoVO.asDymamicVO("TipoOperacao");
			return "B".equals(topModeloDevolucaoVO.asString("ATUALEST"));
		} else {
			return false;
		}
	}

	private boolean topModeloPedidoComplementarEntraEstoque() {
		DynamicVO modeloPedidoComplVO = configConferenciaVO.asDymamicVO("CabeçalhoNotaModelo2");
		DynamicVO topModeloPedidoComplVO;

		if ((modeloPedidoComplVO != null)) {
			topModeloPedidoComplVO = modeloPedidoComplVO.asDymamicVO("TipoOperacao");
			return "E".equals(topModeloPedidoComplVO.asString("ATUALEST"));
		} else {
			return false;
		}
	}

	/**
	 * Null when the header has no current check; a check number with no record lets the finder's
	 * exception propagate.
	 */
	public String getStatusConferenciaAtual() throws Exception {
        String status = null;
        BigDecimal numConferencia = cabVO.asBigDecimal("NUCONFATUAL");

        if (numConferencia != null) {
            PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[] { numConferencia });
            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
            status = conferenciaVO.asString("STATUS");
        }

        return status;
    }

	/**
	 * Looks up one operation type version by its composite key of code and change timestamp; not
	 * found becomes WMS_E00593 as an IllegalArgumentException.
	 */
	public TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception {
        PersistentLocalEntity entityTop = null;
        try {
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[] { codTipOper, dhAlter });
        } catch (FinderException e) {
        }

        if (entityTop == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "WMS_E00593",
                    new IllegalArgumentException("Top " + codTipOper + " não encontrada."));
        }

        return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
    }

    /**
     * Plain holder produced by getLotesDisponiveis: product, lot and the counted quantity above
     * the order.
     */
    public static class LoteConferencia {

        private String lote;
        private BigDecimal codProd;
        private BigDecimal qtd;

        public String getLote() {
            return lote;
        }

        public void setLote(String lote) {
            this.lote = lote;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getQtd() {
            return qtd;
        }

        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }
    }

    /**
     * Holder for a registered divergent product, identified by check number and sequence.
     */
    public static class ProdutoDivergente {
        public BigDecimal codProd;
        public BigDecimal nuConf;
        public BigDecimal sequencia;
        public String codVol;
        /**
         * Controle informado depois da conversão. "" bem branco para caso não possua controle.
         */
        public String controle;
        public String descrprod;

		@Override
		public String toString() {
			return "\n-------\n" + "CODPROD: " + this.codProd + "\n" + "CODVOL: " + this.codVol + "\n" + "NUCONF: "
					+ this.nuConf + "\n" + "SEQUENCIA: " + this.sequencia + "\n" + "CONTROLE: " + this.controle + "\n"
					+ "DESCRPROD: " + this.descrprod + "\n" + "-------\n";
		}
    }

    /**
     * Loads the current check, sets its status and saves it. With finalizar, releases enabled and
     * LIBCORTE "E", it first removes the still-pending (DHLIB null) requests of event 64 for the
     * table that TIPOLIBERACAO selects.
     */
    public void atualizarStatusConferencia(String status, boolean finalizar)
            throws Exception {
        PersistentLocalEntity conferenciaEntity = dwfEntityFacade
                .findEntityByPrimaryKey("CabecalhoConferencia", new Object[]{cabVO.asBigDecimal("NUCONFATUAL")});
        DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
        conferenciaVO.setProperty("STATUS", status);

        if (finalizar && usaLiberacaoLimites && "E".equals(configConferenciaVO.asString("LIBCORTE"))) {

            // Remove as liberações pendentes do evento 64 desta conferência
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = 64 AND this.DHLIB IS NULL ");
            if ("D".equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
                finder.setFinderArguments(new Object[]{cabVO.asBigDecimal("NUCONFATUAL"), "TGFCOI2"});
                dwfEntityFacade.removeByCriteria(finder);
            } else {
                finder.setFinderArguments(new Object[]{cabVO.asBigDecimal("NUCONFATUAL"), "TGFCON2"});
                dwfEntityFacade.removeByCriteria(finder);
            }
        }

        conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
        // Status "F" also copies cut history into items with no counted quantity and, with
        // detailed volume formation, recounts the volumes.
        if ("F".equals(status)) {
            atualizaCorteItens();

            if ("D".equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
                atualizarQtdVolumesDetalhada(cabVO.asBigDecimal("NUCONFATUAL"));
            }
        }
    }

    /**
     * Counts the TGFVCF rows of the check and writes that number as QTDVOL to both the check and
     * its origin note; the session property is set so saving the note leaves CODUSU and DHALTER
     * alone.
     */
    public static void atualizarQtdVolumesDetalhada(BigDecimal nuConf)
            throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            BigDecimal qtdVolumes = BigDecimal.ZERO;

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) FROM TGFVCF WHERE NUCONF = ?");
            sql.addParameter(nuConf);
            ResultSet rs = sql.executeQuery();

            if (rs.next()) {
                // A null count is treated as zero.
                qtdVolumes = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
            }

            PersistentLocalEntity conferenciaEntity = dwfEntityFacade
                    .findEntityByPrimaryKey("CabecalhoConferencia", new Object[]{nuConf});

            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

            conferenciaVO.setProperty("QTDVOL", qtdVolumes);
            conferenciaEntity.setValueObject((EntityVO) conferenciaVO);

            PersistentLocalEntity cabecalhoNotaEntity = dwfEntityFacade
                    .findEntityByPrimaryKey("CabecalhoNota", new Object[]{conferenciaVO.asBigDecimal("NUNOTAORIG")});

            DynamicVO cabVO = (DynamicVO) cabecalhoNotaEntity.getValueObject();

            cabVO.setProperty("QTDVOL", qtdVolumes);
            JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
            cabecalhoNotaEntity.setValueObject((EntityVO) cabVO);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Grava no histórico de corte da conferência atual a quantidade conferida de cada item da nota,
     * criando o registro quando ele ainda não existe.
     *
     * @throws Exception
     */
    private void gerarHistoricoCorte()
            throws Exception {
        // Only items with a positive counted quantity are recorded; each is inserted or updated
        // under the key of check number and item sequence, and QTDCORTE always takes the current
        // counted quantity.
        Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.QTDCONFERIDA > 0",
                new Object[]{cabVO.asBigDecimal("NUNOTA")}));

        for (Iterator ite = itens.iterator(); ite.hasNext(); ) {
            DynamicVO itemVO = (DynamicVO) ite.next();

            DynamicVO historicoCorteVO = null;
            PersistentLocalEntity historicoCorteEntity = null;

            try {
                historicoCorteEntity = dwfEntityFacade.findEntityByPrimaryKey("HistoricoCorte",
                        new Object[]{cabVO.asBigDecimal("NUCONFATUAL"), itemVO.asBigDecimal("SEQUENCIA")});
                historicoCorteVO = (DynamicVO) historicoCorteEntity.getValueObject();
            } catch (FinderException fe) {
                historicoCorteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCorte");
                historicoCorteVO.setProperty("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
                historicoCorteVO.setProperty("SEQNOTA", itemVO.asBigDecimal("SEQUENCIA"));
            }

            historicoCorteVO.setProperty("QTDCORTE", itemVO.asBigDecimal("QTDCONFERIDA"));
            if (historicoCorteEntity == null) {
                this.dwfEntityFacade.createEntity("HistoricoCorte", (EntityVO) historicoCorteVO);
            } else {
                historicoCorteEntity.setValueObject((EntityVO) historicoCorteVO);
            }
        }
    }

    /**
     * Copia a quantidade do histórico de corte da conferência atual para a quantidade conferida dos itens
     * da nota que ainda não possuem quantidade conferida.
     *
     * @return true se a conferência possui algum registro de corte.
     * @throws Exception
     */
    public boolean atualizaCorteItens()
            throws Exception {
        Collection cortes = this.dwfEntityFacade
                .findByDynamicFinderAsVO(
                        new FinderWrapper("HistoricoCorte", "this.NUCONF = ?",
                                new Object[]{this.cabVO.asBigDecimal("NUCONFATUAL")})
                );
        boolean notaPossuiCorte = false;

        // Only items whose counted quantity is zero or null receive the recorded quantity; the
        // flag becomes true for each history row even when no item was updated.
        for (Iterator ite = cortes.iterator(); ite.hasNext(); ) {
            DynamicVO corteVO = (DynamicVO) ite.next();

            Collection itens = this.dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("ItemNota",
                            "this.NUNOTA = ? AND this.SEQUENCIA = ? AND (this.QTDCONFERIDA = 0 OR this.QTDCONFERIDA IS NULL)",
                            new Object[]{this.cabVO.asBigDecimal("NUNOTA"), corteVO.asBigDecimal("SEQNOTA")})
            );

            if (!itens.isEmpty()) {
                PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) itens.iterator().next();
                DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

                itemNotaVO.setProperty("QTDCONFERIDA", corteVO.asBigDecimal("QTDCORTE"));
                itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
            }
            notaPossuiCorte = true;
        }

        return notaPossuiCorte;
    }

    /**
     * Lists lot-controlled products whose counted quantity on a specific lot exceeds the ordered
     * one; for example lot A ordered 2 and counted 5 gives quantity 3. Uses the caller's
     * connection and returns an empty list when the operation type has no check configuration.
     */
    public Collection<LoteConferencia> getLotesDisponiveis(JdbcWrapper jdbc) throws Exception {
        Collection<LoteConferencia> lotes = new ArrayList<LoteConferencia>();

        if (configConferenciaVO == null) {
            return lotes;
        }

        NativeSql sql = getQueryConferencia(jdbc, null, null);
        ResultSet rs = sql.executeQuery();
        while (rs.next()) {
            if (!"L".equals(rs.getString("TIPCONTEST"))) {
                continue;
            }
            String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));
            // Só inclui se não estiver tudo conferido
            if (rs.getDouble("QTDPEDIDO") == rs.getDouble("QTDCONFERIDA") || " ".equals(controle)) {
                continue;
            }
            BigDecimal qtdConf = rs.getBigDecimal("QTDCONFERIDA").subtract(rs.getBigDecimal("QTDPEDIDO"));
            if (qtdConf.compareTo(BigDecimal.ZERO) > 0) {
                LoteConferencia lote = new LoteConferencia();
                lote.setCodProd(rs.getBigDecimal("CODPROD"));
                lote.setQtd(qtdConf);
                lote.setLote(controle);
                lotes.add(lote);
            }
        }

        return lotes;
    }

    /**
     * Answers "F" when nothing diverges and "D" otherwise, without writing anything.
     */
    public String verificarConferenciaFinalizada() throws Exception {
        JdbcWrapper jdbc = null;
        Collection<InfoProdutoConferencia> lista;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            lista = getListaProdutosDivergentes(jdbc, false);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return lista.isEmpty() ? "F" : "D";
    }

    /**
     * Verifica se a nota possui quantidade pendente de conferência em produtos que não são excluídos da conferência.
     *
     * @return valor booleano informando se a nota possui ao menos um produto pendente para conferência.
     * @throws Exception
     */
    public boolean existeProdutosSujeitosAConferencia(JdbcWrapper jdbc, BigDecimal nuNota)
            throws Exception {
        boolean existeProdutoQueExigeConferencia = false;
        NativeSql nSql = new NativeSql(jdbc);
        ResultSet rs;
        StringBuilder strSql = new StringBuilder();
        strSql.append("   SELECT                    ");
        // Sums the pending quantity of items whose product is not excluded from checking; items
        // count when pending is 'S' or the note's TIPMOV is one of those listed, and only a
        // strictly positive total answers true.
        strSql.append("     SUM(ITE.QTDNEG - ITE.QTDENTREGUE - ITE.QTDCONFERIDA) AS QTDPEDIDO ");
        strSql.append("   FROM                      ");
        strSql.append("     TGFITE ITE              ");
        strSql.append("     INNER JOIN TGFPRO PRO ON(PRO.CODPROD = ITE.CODPROD)               ");
        strSql.append("   WHERE                     ");
        strSql.append("     ITE.NUNOTA = :NUNOTA    ");
        strSql.append("     AND nullValue(PRO.EXCLUIRCONF,'N') = 'N'                          ");
        strSql.append("     AND ITE.SEQUENCIA > 0   ");
        strSql.append("     AND (ITE.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = ITE.NUNOTA AND CB1.TIPMOV IN ('V', 'C', 'D', 'E', 'T')))  ");

        nSql.appendSql(strSql.toString());
        nSql.setNamedParameter("NUNOTA", nuNota);

        rs = nSql.executeQuery();
        if (rs.next()) {
            BigDecimal qtdPedido = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDPEDIDO"));
            if (qtdPedido.compareTo(BigDecimal.ZERO) > 0) {
                existeProdutoQueExigeConferencia = true;
            }
        }

        rs.close();

        return existeProdutoQueExigeConferencia;
    }

    /**
     * Aggregates the per-unit rows into one entry per product and control, keyed
     * "codProd_controle" in query order, so quantities of different units of the same product and
     * control are summed.
     */
    public Collection<InfoProdutoConferencia> getListaProdutosConferidos(JdbcWrapper jdbc, boolean carregaDescrProduto)
            throws Exception {
        NativeSql sql = getQueryConferenciaPorVolume(jdbc, null, null, false);
        ResultSet rs = sql.executeQuery();

        Map<String, InfoProdutoConferencia> produtos = new LinkedHashMap<String, InfoProdutoConferencia>();
        while (rs.next()) {
            BigDecimal codProd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD"));
            String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));

            // Controle por Produto+Controle
            String chave = codProd + "_" + controle;

            InfoProdutoConferencia item = produtos.get(chave);

            // The product is loaded for every row, including rows that add to an existing entry.
            DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .findEntityByPrimaryKeyAsVO("Produto", new Object[]{(item != null) ? item.codProd : codProd});
            if (item == null) {
                item = new InfoProdutoConferencia();
                item.codProd = codProd;
                item.tipControle = rs.getString("TIPCONTEST");
                item.controle = controle;
                item.decQtd = produtoVO.asBigDecimal("DECQTD");

                if (carregaDescrProduto) {
                    item.descricaoProduto = produtoVO.asString("DESCRPROD");
                    item.complementoDescricao = produtoVO.asString("COMPLDESC");
                    item.marca = produtoVO.asString("MARCA");
                    item.referencia = produtoVO.asString("REFERENCIA");
                    item.refForn = produtoVO.asString("REFFORN");
                    item.codGrupoProd = produtoVO.asBigDecimal("CODGRUPOPROD");
                    item.descrGrupoProd = produtoVO.asString("GrupoProduto.DESCRGRUPOPROD");
                }

                produtos.put(chave, item);
            }

            // Unit and MINSEQ are overwritten by each row, so the last row read wins.
            item.codVolConf = rs.getString("CODVOL");

            item.qtdConf = BigDecimalUtil.getValueOrZero(item.qtdConf)
                    .add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDCONFERIDA")));
            item.qtdPedido = BigDecimalUtil.getValueOrZero(item.qtdPedido)
                    .add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDPEDIDO")));

            item.minseq = rs.getBigDecimal("MINSEQ");
        }

        NativeSql.releaseResources(sql);

        // Moves excess counted on a specific lot onto the blank-control order, capped by the blank
        // entry's full ordered quantity. Example: blank ordered 10, counted 0 and lot L1 ordered
        // 0, counted 4 leaves L1 balanced at 4 against 4 and the blank entry at 4 counted against
        // 10.
        if (configConferenciaVO.asBoolean("EXPLODIRLOTE")) {
            // Percorre todos os produtos conferidos verificando se algum produto com controle possui quantidade conferida <> pedido
            for (InfoProdutoConferencia item : produtos.values()) {
                if ("L".equals(item.tipControle) && !" ".equals(item.controle)) {
                    // The key "codProd_ " relies on trimControleEstoque turning a blank control
                    // into a single space, as the check above also assumes.
                    InfoProdutoConferencia semLote = produtos.get(item.codProd + "_ ");
                    if (semLote != null && semLote.qtdPedido.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal dif = item.qtdConf.subtract(item.qtdPedido);
                        if (dif.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal saldo = BigDecimalUtil.min(semLote.qtdPedido, dif);
                            semLote.qtdConf = semLote.qtdConf.add(saldo);
                            item.qtdPedido = item.qtdPedido.add(saldo);
                            item.usouLoteGenerico = true;
                            semLote.usouLoteGenerico = true;
                        }
                    }
                }
            }
        }

        return produtos.values();
    }

    /**
     * Reads registered divergent products only when PRODUTOSFORAPED is "X"; duplicates of a check
     * number and sequence keep the first row read.
     */
    public Collection<ProdutoDivergente> getListaProdutosDivergentesRegistrados(JdbcWrapper jdbc) throws Exception {

        // Controle por Nuconf+sequencia
        final Map<String, ProdutoDivergente> produtos = new LinkedHashMap<String, ProdutoDivergente>();

        // Só pega produtos divergentes registrados caso o sistema permita
        if ("X".equals(configConferenciaVO.asString("PRODUTOSFORAPED"))) {

            NativeSql sql = null;
            try {
                sql = getQueryProdutosDivergentes(jdbc);
                ResultSet rs = sql.executeQuery();

                while (rs.next()) {
                    BigDecimal codProd = rs.getBigDecimal("CODPROD");

                    BigDecimal nuConf = rs.getBigDecimal("NUCONF");
                    BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
                    String codVol = rs.getString("CODVOL");
                    String descrProd = rs.getString("DESCRPROD");
                    String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));

                    // Controle por Nuconf+sequencia
                    String chave = nuConf + "_" + sequencia;

                    ProdutoDivergente item = produtos.get(chave);
                    if (item == null) {
                        item = new ProdutoDivergente();
                        item.codProd = codProd;
                        item.controle = controle;
                        item.nuConf = nuConf;
                        item.codVol = codVol;
                        item.descrprod = descrProd;
                        item.sequencia = sequencia;
                        produtos.put(chave, item);
                    }
                }
            } finally {
                NativeSql.releaseResources(sql);
            }
        }

        return produtos.values();
    }

    /**
     * Retorna a lista de produtos que foram divergentes, na conferência de cada item é mostrado a quantidade conferida e quantidade do pedido, e desta forma é possível saber a diferença do pedido x conferência.
     * Se a conferência está 100% conferida, este produto não será retornado, desta forma, retornamos somente os itens que estão divergentes na conferência.
     *
     * @throws Exception
     */
    public Collection<InfoProdutoConferencia> getListaProdutosDivergentes(JdbcWrapper jdbc, boolean carregaDescrProduto)
            throws Exception {

        // Entries are dropped with compareTo, so 5.0 and 5.00 count as balanced.
        Collection<InfoProdutoConferencia> lista = getListaProdutosConferidos(jdbc, carregaDescrProduto);

        // Avalia se ainda ficou com divergência
        InfoProdutoConferencia info;
        Iterator<InfoProdutoConferencia> ite = lista.iterator();
        while (ite.hasNext()) {
            info = ite.next();
            if (info.qtdConf.compareTo(info.qtdPedido) == 0) {
                ite.remove();
            }
        }

        return lista;
    }

    /**
     * Emits one "produto" per computed divergence, then one per registered divergent product
     * flagged PRODFORAPEDIDO "S" with zero quantities; the JDBC session is closed in finally.
     */
    public Element getProdutosDivergentes(DynamicVO cabVO)
            throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, true);

            Element produtos = new Element("produtos");
            Element produto;
            for (InfoProdutoConferencia infoProduto : lista) {
                produto = new Element("produto");
                XMLUtils.addCDATAContentElement(produto, "CODPROD", infoProduto.codProd.toString());
                XMLUtils.addCDATAContentElement(produto, "DESCRPROD",
                        StringUtils.getNullAsEmpty(infoProduto.descricaoProduto));
                XMLUtils.addCDATAContentElement(produto, "COMPLDESC",
                        StringUtils.getNullAsEmpty(infoProduto.complementoDescricao));
                XMLUtils.addCDATAContentElement(produto, "CONTROLE", infoProduto.controle);
                XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA",
                        BigDecimalUtil.getValueOrZero(infoProduto.qtdConf).toString());
                XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO",
                        BigDecimalUtil.getValueOrZero(infoProduto.qtdPedido).toString());
                XMLUtils.addCDATAContentElement(produto, "MARCA", StringUtils.getNullAsEmpty(infoProduto.marca));
                XMLUtils.addCDATAContentElement(produto, "DECQTD", BigDecimalUtil.getValueOrZero(infoProduto.decQtd).toString());
                XMLUtils.addCDATAContentElement(produto, "REFERENCIA", StringUtils.getNullAsEmpty(infoProduto.referencia));
                XMLUtils.addCDATAContentElement(produto, "REFFORN", StringUtils.getNullAsEmpty(infoProduto.refForn));
                XMLUtils.addCDATAContentElement(produto, "CODGRUPOPROD", BigDecimalUtil.getValueOrZero(infoProduto.codGrupoProd));
                XMLUtils.addCDATAContentElement(produto, "DESCRGRUPOPROD", StringUtils.getNullAsEmpty(infoProduto.descrGrupoProd));
                produtos.addContent(produto);
            }

            Collection<ProdutoDivergente> listaProdutosDivergentesRegistrados = getListaProdutosDivergentesRegistrados(jdbc);


            for (ProdutoDivergente produtoDivergente : listaProdutosDivergentesRegistrados) {
                produto = new Element("produto");
                XMLUtils.addCDATAContentElement(produto, "NUCONF", produtoDivergente.nuConf.toString());
                XMLUtils.addCDATAContentElement(produto, "SEQUENCIA", produtoDivergente.sequencia.toString());
                XMLUtils.addCDATAContentElement(produto, "CODPROD", produtoDivergente.codProd.toString());
                XMLUtils.addCDATAContentElement(produto, "DESCRPROD", produtoDivergente.descrprod);
                XMLUtils.addCDATAContentElement(produto, "COMPLDESC", "");
                XMLUtils.addCDATAContentElement(produto, "CONTROLE", produtoDivergente.controle);
                XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA", BigDecimal.ZERO);
                XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO", BigDecimal.ZERO);
                XMLUtils.addCDATAContentElement(produto, "PRODFORAPEDIDO", "S");


                produtos.addContent(produto);
            }

            return produtos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

	/**
	 * Remove o produto divergente da conferência informada, pela sequência.
	 */
	public void removerProdutoDivergenteForaPedido(BigDecimal nuConf, BigDecimal sequencia) throws Exception {
		FinderWrapper findProdutoDivergente = new FinderWrapper(
				"ProdutoDivergente",
				" this.NUCONF = ? AND this.SEQUENCIA = ? ");
		findProdutoDivergente.setFinderArguments(new Object[] { nuConf, sequencia });
		dwfEntityFacade.removeByCriteria(findProdutoDivergente);
	}

	/**
	 * <br>Objetivo: Recuperar a lista de produtos conferidos cuja quantidade
	 * ainda não foi totalmente incluída em volumes, com a quantidade restante.
	 */
	public Element getProdutosSemVolume() throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "ConferenciaHelper_produtosDisponiveis.sql");
			sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
			rs = sql.executeQuery();

			Element produtos = new Element("produtos");
			while (rs.next()) {
				// Remaining = counted minus already in volumes with nulls as zero; only positive
				// values are listed, for example 10 - 7 gives RESTANTE 3.
				BigDecimal diferenca = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDCONFERIDA")).subtract(
						BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDVOLUME")));

				if (diferenca.doubleValue() > 0) {
					Element produto = new Element("produto");
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { rs.getBigDecimal("CODPROD") });

					XMLUtils.addCDATAContentElement(produto, "CODPROD", produtoVO.asBigDecimal("CODPROD").toString());
					XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));
					XMLUtils.addCDATAContentElement(produto, "COMPLDESC", StringUtils.getNullAsEmpty(produtoVO.asString("COMPLDESC")));
					XMLUtils.addCDATAContentElement(produto, "CODVOL", rs.getString("CODVOL"));
					XMLUtils.addCDATAContentElement(produto, "CODBARRA", StringUtils.getNullAsEmpty(rs.getString("CODBARRA")));
					XMLUtils.addCDATAContentElement(produto, "CONTROLE", rs.getString("CONTROLE"));
					XMLUtils.addCDATAContentElement(produto, "RESTANTE", diferenca.toString());

					produtos.addContent(produto);
				}
			}
			return produtos;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <br>
	 * Objetivo: Recuperar a lista de produtos conferidos, com a quantidade
	 * conferida, a quantidade do pedido e a diferença entre elas.
	 *
	 * @return Elemento produtos, contendo os produtos conferidos.
	 * @throws Exception
	 */
	public Element getDetalhesConferencia() throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<InfoProdutoConferencia> lista = getListaProdutosConferidos(jdbc, true);
			Iterator<InfoProdutoConferencia> iteProds = lista.iterator();
			Element produtos = new Element("produtos");
			while (iteProds.hasNext()) {
				InfoProdutoConferencia prod = iteProds.next();
				Element produto = new Element("produto");

				// Balanced blank-control entries are skipped, while balanced lot entries are still
				// listed.
				if (" ".equals(prod.controle) && prod.qtdConf.compareTo(prod.qtdPedido) == 0)
					continue;

				BigDecimal qtdConf = BigDecimalUtil.getValueOrZero(prod.qtdConf);
				BigDecimal qtdPed = BigDecimalUtil.getValueOrZero(prod.qtdPedido);

				XMLUtils.addCDATAContentElement(produto, "CODPROD", prod.codProd.toString());
				XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(prod.descricaoProduto));
				XMLUtils.addCDATAContentElement(produto, "CONTROLE", prod.controle);
				XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA", qtdConf.toString());
				XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO", qtdPed.toString());
				// DIFERENCA is ordered minus counted, positive for a shortage: ordered 10 and
				// counted 8 gives 2.
				XMLUtils.addCDATAContentElement(produto, "DIFERENCA", qtdPed.subtract(qtdConf).toString());

				produtos.addContent(produto);
			}
			return produtos;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <br>
	 * Objetivo: Verificar se a conferência atual é uma recontagem de outra
	 * conferência.
	 *
	 * @return Boolean <b>true</b> se a conferência atual possui uma
	 * conferência original, caso contrário <b>false</b>.
	 * @throws Exception
	 */
	public boolean isRecontagem() throws Exception {

		// A check that has an original check number is a recount.
		DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia",
				new Object[] { cabVO.asBigDecimal("NUCONFATUAL") });
		return (conferenciaVO.asBigDecimal("NUCONFORIG") != null);
	}

	public boolean isConferenciaEntrada() throws Exception {

		// True for TIPMOV "O" or "C".
		return Arrays.asList(new String[] { "O", "C" }).contains(cabVO.asString("TIPMOV"));
	}

	/**
	 * <br>
	 * Objetivo: Verificar se existe algum produto da nota em que a quantidade
	 * conferida é menor que a quantidade faturada na nota.
	 *
	 * @return Boolean: <b>true</b> se existe algum produto que a quantidade
	 * conferida é menor que a quantidade faturada, caso contrário
	 * <b>false</b>.
	 *
	 * @throws Exception
	 */
	public boolean existeConferenciaHaMenor() throws Exception {

		boolean result = false;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
			Iterator<InfoProdutoConferencia> ite = lista.iterator();
			InfoProdutoConferencia info;
			while (ite.hasNext()) {
				info = ite.next();
				// Stops at the first product counted below its order.
				if (info.qtdPedido.compareTo(info.qtdConf) > 0) {
					result = true;
					break;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * <br>
	 * Objetivo: Verificar se existe algum produto da nota em que a quantidade
	 * conferida é maior que a quantidade faturada na nota.
	 *
	 * @return Boolean: <b>true</b> se existe algum produto em que a quantidade
	 * conferida é maior que a quantidade faturada, caso contrário
	 * <b>false</b>.
	 *
	 * @throws Exception
	 */
	public boolean existeConferenciaHaMaior() throws Exception {
		boolean result = false;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
			Iterator<InfoProdutoConferencia> ite = lista.iterator();
			InfoProdutoConferencia info;
			while (ite.hasNext()) {
				info = ite.next();
				// Stops at the first product counted above its order.
				if (info.qtdPedido.compareTo(info.qtdConf) < 0) {
					result = true;
					break;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * <br>
	 * Objetivo: Auxiliar para tirar a contagem de quantas foram as recontagens
	 * de uma conferência. Uma vez que para multi-recontagem, ele terá de
	 * retornar a quantidade de recontagens que ele percorreu para encontrar a
	 * conferência principal.
	 *
	 * @return Quantidade de recontgens.
	 * @throws Exception
	 */
	public int getQtdRecontagens() throws Exception {
		return getQtdRecontagens(cabVO.asBigDecimal("NUCONFATUAL"));
	}

	/**
	 * <br>Método auxiliar de <b>getQtdRecontagens()</b>
	 *
	 * @throws Exception
	 */
	private int getQtdRecontagens(BigDecimal nuConf) throws Exception {

		// Counts the current check plus every original reached by following NUCONFORIG; a check
		// with one original that has none gives 2.
		int result = 1;

		DynamicVO confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia",
				new Object[] { nuConf });

		if (confVO.asBigDecimal("NUCONFORIG") != null) {
			result += getQtdRecontagens(confVO.asBigDecimal("NUCONFORIG"));
		}

		return result;
	}

	public Element getProdutosExcluidosConferencia() throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "ConferenciaHelper_sqlProdutosExcluidosConf.sql");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
			rs = sql.executeQuery();

			Element produtos = new Element("produtos");
			while (rs.next()) {
				// Lists only rows with a positive remaining quantity; QTDVOLUMES is always zero.
				if (rs.getDouble("QTDRESTANTE") > 0) {
					Element produto = new Element("produto");

					XMLUtils.addCDATAContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD").toString());
					XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(rs.getString("DESCRPROD")));
					XMLUtils.addCDATAContentElement(produto, "CONTROLE", rs.getString("CONTROLE"));
					XMLUtils.addCDATAContentElement(produto, "QTDRESTANTE", rs.getBigDecimal("QTDRESTANTE").toString());
					XMLUtils.addCDATAContentElement(produto, "CODVOL", rs.getString("CODVOL"));
					XMLUtils.addCDATAContentElement(produto, "COMPLDESC", StringUtils.getNullAsEmpty(rs.getString("COMPLDESC")));
					XMLUtils.addCDATAContentElement(produto, "QTDVOLUMES", BigDecimal.ZERO);

					produtos.addContent(produto);
				}
			}
			rs.close();
			return produtos;

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public boolean possuiApenasProdutosExcluidosConf() throws Exception {
		JdbcWrapper jdbc = null;
		boolean result = false;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "ConferenciaHelper_sqlVerificaProdutosExcluidosConf.sql");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				// True as soon as any row of the script has a positive remaining quantity.
				if (rs.getDouble("QTDRESTANTE") > 0) {
					result = true;
					break;
				}
			}
			rs.close();

			return result;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <br>
	 * Objetivo: Reprocessar a conferência, de acordo com o status da mesma:<br>
	 * "D" - Verifica se a conferência foi finalizada e, nesse caso, atualiza o
	 * status para "F", ou para "Z" quando a formação de volumes for "D".<br>
	 * "C" - Faz um reprocessamento parcial, regerando a demanda para a nota.
	 *
	 * @throws Exception
	 */
	public String reprocessarConferencia() throws Exception {
		String status = getStatusConferenciaAtual();

		// Any status other than "D" or "C" is refused, and the message shows the description from
		// DESCRICAO_STATUS.
		if (!"D".equals(status) && !"C".equals(status)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01308", new Exception(
					String.format("Confer\u00EAncia n\u00E3o pode ser reprocessada no status atual.(Status: %s)",
							DESCRICAO_STATUS.get(status))));
		} else if ("C".equals(status)) {
			/*
			 * Faz o reprocessamento com regerar a demanda
			 */
			ajustarDemanda(true);
			// The status is re-read because ajustarDemanda persists it.
			status = getStatusConferenciaAtual();
		} else {
			// A check still divergent returns "D" without writing; a balanced one becomes "Z"
			// without finalising under detailed volume formation, otherwise "F" with finalisation.
			status = verificarConferenciaFinalizada();
			if ("F".equals(status)) {
				if ("D".equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
					atualizarStatusConferencia("Z", false);
				} else {
					atualizarStatusConferencia(status, true);
				}
			}
		}

		return status;
	}

	/**
	 * Compara a quantidade conferida de cada produto com a quantidade incluída em volumes.
	 *
	 * @throws Exception
	 */
	public void validarDiferencaEntreProdutosEVolume() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = getQueryQtdsVolumes(jdbc, null, null);
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				// Throws on the first row whose counted and in-volume quantities differ as
				// doubles.
				if (rs.getDouble("QTDCONFERIDA") != rs.getDouble("QTDVOLUME")) {
					throw (Exception) SKError.registry(TSLevel.ERROR,
							"CORE_E01309", new Exception(String.format(
									"N\u00E3o \u00e9 poss\u00edvel finalizar a confer\u00eancia, pois a quantidade de produtos em volumes n\u00E3o corresponde com a quantidade de produtos conferidos.\n"
											+ "(Qtd. conferida: %s, Qtd. em volumes: %s)",
									rs.getBigDecimal("QTDCONFERIDA"), rs.getBigDecimal("QTDVOLUME"))));
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se existem liberações de limites pendentes para a conferência atual.
	 * @return Verdadeiro se existirem liberações, caso contrário falso.
	 * @throws Exception
	 */
	public boolean existemLiberacoesPendentes() throws Exception {
		// Covers both release tables at once, whichever TIPOLIBERACAO is configured.
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite",
				"this.NUCHAVE = ? AND this.TABELA IN('TGFCON2','TGFCOI2') and this.EVENTO = 64 AND this.DHLIB IS NULL ");
		finder.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUCONFATUAL") });
		Collection liberacoes = dwfEntityFacade.findByDynamicFinder(finder);

		return !liberacoes.isEmpty();
	}

	/**
	 * Exclui a conferência do documento atual:
	 *  - Apaga os itens de volume e os volumes da conferência
	 *  - Se usar liberação de limites com liberação de corte "E", apaga as liberações de corte da conferência
	 *  - Apaga o histórico de corte, os detalhes e o cabeçalho da conferência
	 *  - Apaga o NUCONFATUAL do cabeçalho da nota
	 *  - Zera a quantidade conferida dos itens da nota
	 * @return true se a conferência foi excluída; false se o documento não possui conferência.
	 * @throws Exception
	 */
	public boolean excluirConferencia() throws Exception {
		if (cabVO.asBigDecimal("NUCONFATUAL") == null) {
			return false;
		}

		// The configuration is read through the header's relation path here, not from the cached
		// field.
		DynamicVO configConferVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
		if ("L".equals(cabVO.asString("STATUSNOTA"))
				&& "C".equals(configConferVO.asString("MOMENTOCONFERENCIA"))) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E06721",
							new Exception(
									"N\u00E3o \u00e9 permitido excluir a confer\u00EAncia de um documento confirmado se o momento da confer\u00EAncia foi 'Antes da confirma\u00E7\u00e3o'."));
		}

		/*
		 * Captura o numero unico (NUCONF) da conferencia atual.
		 */
		final BigDecimal nuConfAtual = cabVO.asBigDecimal("NUCONFATUAL");

		boolean existemDocumentosAuxiliares = false;
		String error = "N\u00e3o \u00e9 poss\u00edvel excluir a confer\u00eancia para o documento "
				+ cabVO.asBigDecimal("NUNOTA")
				+ ". \u00c9 necess\u00e1rio excluir o(s) seguinte(s) documento(s) antes:\n";

		// Both linked documents are gathered into one message before throwing, so the user sees
		// every document that must be deleted first.
		if (getPedidoComplementar().compareTo(BigDecimal.ZERO) != 0) {
			error += getPedidoComplementar() + "\n";
			existemDocumentosAuxiliares = true;
		}

		if (getNotaDevolucao().compareTo(BigDecimal.ZERO) != 0) {
			error += getNotaDevolucao();
			existemDocumentosAuxiliares = true;
		}

		if (existemDocumentosAuxiliares) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01310", new Exception(error));
		}

		/*
		 * Apagar os itens dos volumes da conferencia
		 */
		FinderWrapper findItemVolumeConferencia = new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? ");
		findItemVolumeConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findItemVolumeConferencia);

		/*
		 * Apagar os volumes da conferencia
		 */
		FinderWrapper findVolumeConferencia = new FinderWrapper("VolumeConferencia", "this.NUCONF = ? ");
		findVolumeConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findVolumeConferencia);

		/*
		 * Caso utilize liberação de limites, apaga a liberação referente a conferência.
		 */
		if (usaLiberacaoLimites && "E".equals(configConferenciaVO.asString("LIBCORTE"))) {
			// Unlike finalisation, this removes the check's event 64 requests whether or not they
			// were already released.
			FinderWrapper findLibCorte = new FinderWrapper("LiberacaoLimite",
					"this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = 64 ");
			if ("D".equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
				findLibCorte.setFinderArguments(new Object[] { nuConfAtual, "TGFCOI2" });
				dwfEntityFacade.removeByCriteria(findLibCorte);
			} else {
				findLibCorte.setFinderArguments(new Object[] { nuConfAtual, "TGFCON2" });
				dwfEntityFacade.removeByCriteria(findLibCorte);
			}
		}

		/*
		 * Apaga o historico de corte da conferencia
		 */
		FinderWrapper findHistoricoCorte = new FinderWrapper("HistoricoCorte", "this.NUCONF = ? ");
		findHistoricoCorte.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findHistoricoCorte);

		/*
		 * Apagar os detalhes da conferencia
		 */
		FinderWrapper findItemConferencia = new FinderWrapper("DetalhesConferencia", "this.NUCONF = ? ");
		findItemConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findItemConferencia);

		/*
		 * Atualiza o numero da conferencia no cabecalho da nota para nulo
		 */
		PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
				new Object[] { cabVO.asBigDecimal("NUNOTA") });

		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("NUCONFATUAL", null);
		notaEntity.setValueObject((EntityVO) notaVO);

		/*
		 * Apagar o cabecalho da conferencia
		 */
		FinderWrapper findCabConferencia = new FinderWrapper("CabecalhoConferencia", "this.NUCONF = ? ");
		findCabConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findCabConferencia);

		/*
		 * Atualiza os itens da nota que tiveram suas quantidades conferidas, voltando para zero
		 */
		Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				"this.NUNOTA = ? AND this.QTDCONFERIDA > ?", new Object[] { cabVO.asBigDecimal("NUNOTA"),
						BigDecimal.ZERO }));
		if (itens != null) {
			Iterator ite = itens.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		return true;
	}

	/**
	 * Obtém o status da conferência do documento. Sem conferência, retorna "AC", "AL" ou null,
	 * conforme a configuração de conferência e os produtos a conferir.
	 *
	 * @throws Exception
	 */
	public static String getStatusConferencia(DynamicVO cabVO) throws Exception {
		String status = null;
		// Conferência vinculada à nota
		DynamicVO conferenciaVO = cabVO.asDymamicVO("CabecalhoConferencia");
		// Without a check record: "AC" when the note is confirmed with moment "F", or LIBCONF is
		// "S" with moment "C"; "AL" otherwise; null when there is no configuration or nothing to
		// check.
		if (conferenciaVO == null) {
			// Conferência ainda não existe
			DynamicVO configConferVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

			if (configConferVO != null && existeProdutoParaConferir(cabVO.asBigDecimal("NUNOTA"))) {
				if (("L".equals(cabVO.asString("STATUSNOTA")) && "F".equals(configConferVO.asString("MOMENTOCONFERENCIA")))
						|| ("S".equals(cabVO.asString("LIBCONF")) && "C".equals(configConferVO
								.asString("MOMENTOCONFERENCIA")))) {
					status = "AC";
				} else {
					status = "AL";
				}
			}
		} else {
			status = conferenciaVO.asString("STATUS");

			// Statuses other than C, R or Z of a recount get an "R" prefix, for example "A"
			// becomes "RA" and "F" becomes "RF".
			if ("C-R-Z".indexOf(status) == -1 && conferenciaVO.asInt("NUCONFORIG") != 0) {
				status = 'R' + status;
			}

			// A confirmed note finished under moment "F" with MULTENTREGAS and LIBCONF both "S"
			// reports "AC" again, ready for the next delivery's check.
			if ("L".equals(cabVO.asString("STATUSNOTA")) && ("F".equals(status) || "RF".equals(status))) {
				DynamicVO configConferenciaVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

				if (configConferenciaVO != null
						&& "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
						&& "S".equals(configConferenciaVO.asString("MULTENTREGAS"))
						&& "S".equals(cabVO.asString("LIBCONF"))) {
					status = "AC";
				}
			}
		}
		return status;
	}

    /**
     * True when some item is pending or belongs to a note of a listed TIPMOV and its product has
     * EXCLUIRCONF null or 'N'.
     */
    private static boolean existeProdutoParaConferir(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("\tSELECT 1 ");
            sql.appendSql(" FROM TGFITE ITE ");
            sql.appendSql(" WHERE  ");
            sql.appendSql("   ITE.NUNOTA = :NUNOTA ");
            sql.appendSql("   AND (ITE.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = ITE.NUNOTA AND CB1.TIPMOV IN ('V', 'C', 'D', 'E', 'T'))) ");
            sql.appendSql("   AND EXISTS(SELECT 1 ");
            sql.appendSql("              FROM TGFPRO PROD ");
            sql.appendSql("              WHERE (PROD.EXCLUIRCONF IS NULL OR PROD.EXCLUIRCONF = 'N') ");
            sql.appendSql("                 AND PROD.CODPROD = ITE.CODPROD) ");
            sql.setNamedParameter("NUNOTA", nuNota);
            ResultSet rs = sql.executeQuery();

            return rs.next();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Converts a counted quantity through the product's alternative volume, trying the given
     * control first and then the blank control; without a unit or a matching volume the quantity
     * is returned unchanged.
     */
    public static BigDecimal getVolumePadrao(BigDecimal codProd, String controle, String codVol, BigDecimal qtdConferida) throws Exception {
        BigDecimal qtdVolumePadrao = qtdConferida;

        DynamicVO volumeAlternativoVO = null;
        if (codVol != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            controle = StringUtils.getEmptyAsNull(controle) == null ? " " : controle;
            try {
                volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[]{codProd, codVol, controle});
            } catch (FinderException e) {
                try {
                    volumeAlternativoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[]{codProd, codVol, " "});
                } catch (FinderException e1) {

                }
            }

            if (volumeAlternativoVO != null) {
                ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();

                conversor.configurarPeloVolumeAlternativoVO(volumeAlternativoVO);

                qtdVolumePadrao = conversor.converte(qtdConferida, true);
            }
        }

        return qtdVolumePadrao;
    }

    /**
     * True when some product is not excluded and either some item is pending or the note's TIPMOV
     * is not "O" or "P". Example: TIPMOV "V" with no pending item and one checkable product gives
     * true, TIPMOV "O" in the same case gives false.
     */
    public static boolean itensParticipamConferencia(BigDecimal nuNota) throws Exception {
        Collection itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                new FinderWrapper("ItemNota",
                        "this.NUNOTA = ? AND this.SEQUENCIA > 0",
                        new Object[]{nuNota}));

        boolean existeProdutoQueExigeConferencia = false;
        boolean existeItemPendente = false;

        boolean exigeItemPendenteParaTipMov = exigeItemPendenteParaTipMov(nuNota);

        Iterator iteItens = itens.iterator();

        while (iteItens.hasNext()) {
            DynamicVO itemVO = (DynamicVO) iteItens.next();

            DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

            if (!("S".equals(produtoVO.asString("EXCLUIRCONF")))) {
                existeProdutoQueExigeConferencia = true;
            }

            if ("S".equals(itemVO.asString("PENDENTE"))) {
                existeItemPendente = true;
            }
        }

        return existeProdutoQueExigeConferencia && (existeItemPendente || !exigeItemPendenteParaTipMov);
    }

    /**
     * TIPMOV "O" or "P" requires a pending item; a null note number gives false.
     */
    private static boolean exigeItemPendenteParaTipMov(BigDecimal nuNota) throws Exception {
        boolean exigeItemPendente = false;

        if (nuNota != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "CabecalhoNota", new Object[]{nuNota});

            exigeItemPendente = ("O-P").indexOf(cabVO.asString("TIPMOV")) > -1;
        }

        return exigeItemPendente;
    }

    /**
     * A non-empty weight also sets PESOBRUTOMANUAL "S"; a non-empty volume count is written to
     * both the check and the note, and the note is saved last.
     */
    public void atualizaPesoVolNota(BigDecimal nuNota, BigDecimal numConf, BigDecimal peso, BigDecimal qtdVol) throws Exception {
        PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO notaVO = (DynamicVO) cabEntity.getValueObject();

        if (notaVO != null) {

            if (!BigDecimalUtil.isEmpty(peso)) {
                notaVO.setProperty("PESOBRUTO", peso);
                notaVO.setProperty("PESOBRUTOMANUAL", "S");
            }

            if (!BigDecimalUtil.isEmpty(qtdVol)) {
                notaVO.setProperty("QTDVOL", qtdVol);
                PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoConferencia", new Object[]{numConf});
                DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

                conferenciaVO.setProperty("QTDVOL", qtdVol);
                conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
            }

            cabEntity.setValueObject((EntityVO) notaVO);
        }
    }

    /**
     * Prints a label only when both the report number and the weight code are non-zero and the
     * report exists: the Jasper print is filled with the session connection, converted to bytes
     * and sent as one copy tagged with the current user.
     */
    public void imprimeEtiqueta(BigDecimal nuEtiqPeso, BigDecimal codPesoCon, BigDecimal nuConf, BigDecimal seqConf) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            if ((BigDecimalUtil.getValueOrZero(nuEtiqPeso).compareTo(BigDecimal.ZERO) != 0) &&
                    (BigDecimalUtil.getValueOrZero(codPesoCon).compareTo(BigDecimal.ZERO) != 0)) {
                Map<String, Object> reportParams = buildReportParams(codPesoCon, nuConf, seqConf);
                Report report = ReportManager.getInstance().getReport(nuEtiqPeso, dwfEntityFacade);

                if (report != null) {
                    JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());
                    byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);

                    PrintManager printManager = PrintManager.getInstance();

                    AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
                    BigDecimal userId = authInfo.getUserID();
                    String userName = authInfo.getName();

                    String jobDescription = jasperPrint.getName();

                    PrintInfo printInfo = new PrintInfo();

                    printInfo.setCopies(1);
                    printInfo.setDocument(conteudo);
                    printInfo.setDocTaste(DocTaste.JASPER);
                    printInfo.setDocType(DocType.RELATORIO);
                    printInfo.setLocalPrinterName("SEM IMPRESSORA");
                    printInfo.setJobDescription(jobDescription);
                    printInfo.setUserId(userId);
                    printInfo.setUserName(userName);

                    printManager.print(printInfo);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Builds the report parameters: a connection from a newly opened session, the check keys and
     * the current user; PDIR_MODELO is null when the "os.diretorio.modelos" parameter is empty.
     */
    private Map<String, Object> buildReportParams(final BigDecimal codPesoConf, final BigDecimal nuConf, final BigDecimal seqConf) throws Exception {
        JdbcWrapper jdbc = null;
        jdbc = dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();
        Map<String, Object> reportParams = new HashMap<>();

        String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));

        reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
        reportParams.put("PK_CODPCON", codPesoConf);
        reportParams.put("PK_NUCONF", nuConf);
        reportParams.put("PK_SEQCONF", seqConf);

        reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
        reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
        reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());

        return reportParams;
    }

    /**
     * Emits only when at least one product was counted: the flag CONFERENCIA_INICIADA, one PRODUTO
     * per unbalanced entry and one SALDOLOTE per product summing counted minus ordered over lot
     * entries that used the generic lot.
     */
    public static Element getProdutosDivergentes(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            ConferenciaHelper helper = new ConferenciaHelper(nuNota);
            Collection<InfoProdutoConferencia> lista = helper.getListaProdutosConferidos(jdbc, false);
            final Map<BigDecimal, BigDecimal> saldoLotesProduto = new HashMap<>();
            Element divergencias = new Element("DIVERGENCIAS");

            if (!lista.isEmpty()) {
                XMLUtils.setAttibuteValue(divergencias, "CONFERENCIA_INICIADA", "true");
                for (InfoProdutoConferencia infoProduto : lista) {
                    if (("L").equals(infoProduto.tipControle) && infoProduto.usouLoteGenerico) {
                        BigDecimal saldo = BigDecimalUtil.getValueOrZero(saldoLotesProduto.get(infoProduto.codProd));
                        saldoLotesProduto.put(infoProduto.codProd, saldo.add(infoProduto.qtdConf.subtract(infoProduto.qtdPedido)));
                    }

                    if (infoProduto.qtdConf.compareTo(infoProduto.qtdPedido) != 0) {
                        Element produto = new Element("PRODUTO");
                        XMLUtils.addContentElement(produto, "CODPROD", infoProduto.codProd);
                        XMLUtils.addContentElement(produto, "QTDCONF", infoProduto.qtdConf);
                        XMLUtils.addContentElement(produto, "QTDPED", infoProduto.qtdPedido);
                        XMLUtils.addCDATAContentElement(produto, "CONTROLE", infoProduto.controle);

                        divergencias.addContent(produto);
                    }
                }

                for (BigDecimal codProd : saldoLotesProduto.keySet()) {
                    Element sl = new Element("SALDOLOTE");
                    XMLUtils.setAttibuteValue(sl, "CODPROD", codProd);
                    XMLUtils.setAttibuteValue(sl, "SALDO", saldoLotesProduto.get(codProd));
                    divergencias.addContent(sl);
                }
            }

            return divergencias;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Scales each positive value field by the new quantity over the old and rounds to 2 places;
     * for example VLRICMS 18.00 with 10 going to 4 becomes 7.20. Nothing changes when either
     * quantity is zero.
     */
    private void proporcional(DynamicVO itemVO, BigDecimal qtdOri, BigDecimal qtdEnt) {
        if (BigDecimalUtil.getValueOrZero(qtdOri).doubleValue() * BigDecimalUtil.getValueOrZero(qtdEnt).doubleValue() != 0) {
            for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
                double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
                if (valor > 0) {
                    itemVO.setProperty(CAMPOS_TOTAL_ITEM[i], BigDecimalUtil.getRounded(valor / qtdOri.doubleValue() * qtdEnt.doubleValue(), 2));
                }
            }
        }
    }

    /**
     * Fills the transient CODBARRAS and REFERENCIA on an order item and rewrites QTDNEG as the
     * pending quantity in the item's unit. The EXIBIRCODBARRAS option of the note's operation-type
     * version picks the search order: null or "N" searches nothing, "A" starts with stock, any
     * other value with the barcode table.
     */
    public static void resolverCamposItemPedido(DynamicVO itemVO) throws Exception {
        itemVO.setAceptTransientProperties(true);
        String codBarras = null;
        String referencia = null;
        String exibirCodaArras = NativeSql.getString("EXIBIRCODBARRAS", "TGFCCO",
                "exists (select 1 from tgfcab c inner join tgftop t on t.codtipoper = c.codtipoper and t.dhalter = c.dhtipoper where c.nunota = ? and tgfcco.NUCCO = t.nucco)", new Object[]{itemVO.asBigDecimal("NUNOTA")});

        if ((exibirCodaArras == null) || ("N").equals(exibirCodaArras)) {
            //noop
        } else if ("A".equals(exibirCodaArras)) {
            codBarras = getCobBarraEstoque(itemVO);
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraVolumeAlternativo(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraUsandoUnidade(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraSemUnidade(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = itemVO.asString("Produto.REFERENCIA");
            }
        } else {
            codBarras = getCobBarraUsandoUnidade(itemVO);
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraSemUnidade(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraEstoque(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = getCobBarraVolumeAlternativo(itemVO);
            }
            if (StringUtils.getEmptyAsNull(codBarras) == null) {
                codBarras = itemVO.asString("Produto.REFERENCIA");
            }
        }

        // Pending is computed before unit conversion, so the converted figure is the pending
        // amount.
        processaQuantidade(itemVO);
        processaUnidadeAlternativa(itemVO);

        itemVO.setProperty("CODBARRAS", codBarras);
        // REFERENCIA is filled only when some barcode was found, and the product reference itself
        // may have been that barcode.
        if (codBarras != null) {
            referencia = itemVO.asString("Produto.REFERENCIA");
        }
        itemVO.setProperty("REFERENCIA", referencia);
    }

    private static String getCobBarraEstoque(DynamicVO itemVO) throws Exception {
        DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
        String codBarras = null;

        // Only products whose TIPCONTEST is neither "N" nor "E" are searched in stock, matching
        // the item's product and control.
        if ("N-E".indexOf(produtoVO.asString("TIPCONTEST")) == -1) {
            Collection estoques = EntityFacadeFactory.getDWFFacade()
                    .findByDynamicFinder(new FinderWrapper("Estoque",
                            "this.CODPROD = ? AND this.CONTROLE = ? ",
                            new Object[]{itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE")}));

            if (!estoques.isEmpty()) {
                PersistentLocalEntity estoque = (PersistentLocalEntity) estoques.iterator().next();
                DynamicVO estoqueVO = (DynamicVO) estoque.getValueObject();

                codBarras = estoqueVO.asString("CODBARRA");
            }
        }

        return codBarras;
    }

    private static String getCobBarraVolumeAlternativo(DynamicVO itemVO) throws Exception {
        String codBarras = null;

        FinderWrapper finder = new FinderWrapper("VolumeAlternativo",
                "this.CODPROD = ? AND "
                        + "this.CODVOL = ? AND "
                        + "(this.CONTROLE = ' ' OR "
                        + "this.CONTROLE = ?) ",
                new Object[]{itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE")});

        // Descending control order puts an item-specific control ahead of the blank one.
        finder.setOrderBy("this.CONTROLE DESC");

        Collection volumes = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

        if (!volumes.isEmpty()) {
            PersistentLocalEntity volumeAlternativo = (PersistentLocalEntity) volumes.iterator().next();
            DynamicVO volumeAlternativoVO = (DynamicVO) volumeAlternativo.getValueObject();

            codBarras = volumeAlternativoVO.asString("CODBARRA");
        }

        return codBarras;
    }

    /**
     * First barcode registered for the product in the item's unit.
     */
    private static String getCobBarraUsandoUnidade(DynamicVO itemVO) throws Exception {
        String codBarras = null;

        Collection codigosBarras = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                new FinderWrapper("CodigoBarras",
                        "this.CODPROD = ? AND this.CODVOL = ? ",
                        new Object[]{itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL")}));

        if (!codigosBarras.isEmpty()) {
            PersistentLocalEntity codigoBarras = (PersistentLocalEntity) codigosBarras.iterator().next();
            DynamicVO codBarrasVO = (DynamicVO) codigoBarras.getValueObject();

            codBarras = codBarrasVO.asString("CODBARRA");
        }

        return codBarras;
    }

    /**
     * First barcode of the product in any unit.
     */
    private static String getCobBarraSemUnidade(DynamicVO itemVO) throws Exception {
        String codBarras = null;

        Collection codigosBarras = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                new FinderWrapper("CodigoBarras",
                        "this.CODPROD = ? ",
                        new Object[]{itemVO.asBigDecimal("CODPROD")}));

        if (!codigosBarras.isEmpty()) {
            PersistentLocalEntity codigoBarras = (PersistentLocalEntity) codigosBarras.iterator().next();
            DynamicVO codBarrasVO = (DynamicVO) codigoBarras.getValueObject();

            codBarras = codBarrasVO.asString("CODBARRA");
        }

        return codBarras;
    }

    private static void processaQuantidade(DynamicVO itemVO) throws Exception {
        BigDecimal qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
        BigDecimal qtdEntregue = itemVO.asBigDecimalOrZero("QTDENTREGUE");
        BigDecimal qtdConferida = itemVO.asBigDecimalOrZero("QTDCONFERIDA");

        // QTDNEG becomes the pending amount on the VO only; for example 10 - 2 - 3 gives 5.
        itemVO.setProperty("QTDNEG", qtdNeg.subtract(qtdEntregue).subtract(qtdConferida));
    }

    private static void processaUnidadeAlternativa(DynamicVO itemVO) throws Exception {
        DynamicVO produtoVO = itemVO.asDymamicVO("Produto");

        // Converted only when the item's unit differs from the product's base unit and an
        // alternative volume is found.
        if (!produtoVO.asString("CODVOL").equals(itemVO.asString("CODVOL"))) {
            DynamicVO unidAlternativaVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"),
                    itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), false);

            if (unidAlternativaVO != null) {
                itemVO.setProperty("QTDNEG",
                        UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimalOrZero("QTDNEG"), unidAlternativaVO));
            }
        }
    }

    /**
     * Returns the stored layout when one exists, otherwise the bundled JSON resource converted to
     * XML under the element "config".
     */
    public static Element getConfiguracaoColetorPadrao() throws Exception {
        Element configAsXML = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.mgecom.conf.layout.coletor.conferencia.ConfiguracaoLayoutColetorConferenciaID");
        if (configAsXML != null) {
            return configAsXML;
        }

        JsonObject configAsJson = JsonUtils.convertStringToJsonObject(StringUtils.loadStringFromResource(ConferenciaHelper.class, "ConferenciaHelper_configuracaoPadraoColetor.json"));
        return Json2XMLParser.jsonToElement("config", configAsJson);
    }

    /**
     * Reads one named layout from the stored configuration, or the bundled JSON when none is
     * stored, and collects the selected fields plus the fields named in the presentation
     * expression, the sort fields and the optional filter ids.
     */
    public static ConfiguracaoColetor getConfiguracaoColetor(String name) throws Exception {
        ConferenciaHelper.ConfiguracaoColetor configColetor = new ConferenciaHelper.ConfiguracaoColetor();
        Element configAsXML = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.mgecom.conf.layout.coletor.conferencia.ConfiguracaoLayoutColetorConferenciaID");
        JsonObject configAsJson = null;
        Set<String> campos = new HashSet();
        Set<String> filtros = new HashSet();
        Collection<ConferenciaHelper.CampoColetor> camposOrdernacao = new ArrayList(10);
        if (configAsXML != null) {
            configAsJson = Json2XMLParser.elementToJson(configAsXML);
        } else {
            configAsJson = JsonUtils.convertStringToJsonObject(StringUtils.loadStringFromResource(ConferenciaHelper.class, ConferenciaHelper.class.getSimpleName() + "_configuracaoPadraoColetor.json"));
        }

        if (configAsJson != null) {
            JsonObject layout = configAsJson.getAsJsonObject(name);
            String campoApresentacao = layout.get("campoApresentacao").getAsString();
            configColetor.campoApresentacao = campoApresentacao;
            JsonElement elem = layout.get("camposSelecionados");
            JsonArray camposSelecionados = null;
            JsonObject campo;
            // A single JSON object is wrapped in a one-element array, since a list with one entry
            // may arrive as an object.
            if (elem.isJsonArray()) {
                camposSelecionados = elem.getAsJsonArray();
            } else {
                camposSelecionados = new JsonArray();
                camposSelecionados.add(elem);
            }

            Iterator it = camposSelecionados.iterator();

            while (it.hasNext()) {
                campo = (JsonObject) it.next();
                campos.add(campo.get("name").getAsString());
            }

            elem = layout.get("camposOrdenacaoSelecionados");
            camposSelecionados = null;
            if (elem.isJsonArray()) {
                camposSelecionados = elem.getAsJsonArray();
            } else {
                camposSelecionados = new JsonArray();
                camposSelecionados.add(elem);
            }

            it = camposSelecionados.iterator();

            while (it.hasNext()) {
                campo = (JsonObject) it.next();
                // A sort field is descending only when its ordenacaoDescendente is "S".
                camposOrdernacao.add(new ConferenciaHelper.CampoColetor(JsonUtils.getString(campo, "name"), "S".equals(JsonUtils.getString(campo, "ordenacaoDescendente"))));
            }

            campos.addAll(getCamposApresentacao(campoApresentacao));
            elem = layout.get("camposFiltro");
            JsonArray camposFiltro;
            // Filters are optional, unlike the selected and sort fields, which are read without a
            // null check.
            if (elem != null) {
                camposFiltro = null;
                if (elem.isJsonArray()) {
                    camposFiltro = elem.getAsJsonArray();
                } else {
                    camposFiltro = new JsonArray();
                    camposFiltro.add(elem);
                }

                it = camposFiltro.iterator();

                while (it.hasNext()) {
                    campo = (JsonObject) it.next();
                    filtros.add(campo.get("id").getAsString());
                }
            }
        }

        configColetor.camposLayout = campos;
        configColetor.camposOrdenacao = camposOrdernacao;
        configColetor.camposFiltro = filtros;
        return configColetor;
    }

    // Collects the field names written as &{FIELD} in the presentation expression
    private static Set<String> getCamposApresentacao(String expressao) throws Exception {
        Set<String> campos = new HashSet();
        // Each match is cut out of the buffer and the matcher rebuilt, so the search restarts on
        // the shortened text; the name is taken between the two characters after '&' and the next
        // '}'. Example: "&{CODPROD} - &{DESCRPROD}" gives CODPROD and DESCRPROD. The loop stops
        // when no '}' follows.
        StringBuffer buf = new StringBuffer(expressao);
        Matcher m = FIELD_PRESENTATION.matcher(buf.toString());

        while (m.find()) {
            int bodyStart = buf.indexOf("&", m.start());
            int bodyEnd = buf.indexOf("}", m.start()) + 1;
            if (bodyStart < 0 || bodyEnd <= 0) {
                break;
            }

            String fieldName = buf.substring(bodyStart + 2, bodyEnd - 1);
            campos.add(fieldName);
            buf.replace(bodyStart, bodyEnd, "");
            m = FIELD_PRESENTATION.matcher(buf.toString());
        }

        return campos;
    }

    /**
     * Writes a status into a transient field of the header: statusConf when there is no check,
     * otherwise the check status with the recount prefix, replaced by statusConf in the confirmed
     * multi-delivery case.
     */
    public static void calcularStatusConferencia(DynamicVO cabVO, String fieldName, String statusConf) throws Exception {
        cabVO.setAceptTransientProperties(true);
        DynamicVO conferenciaVO = cabVO.asDymamicVO("CabecalhoConferencia");
        if (conferenciaVO == null) {
            cabVO.setProperty(fieldName, statusConf);
        } else {
            String status = conferenciaVO.asString("STATUS");
            // Unlike getStatusConferencia, "F" is excluded here as well, so a finished recount
            // stays "F" rather than becoming "RF".
            if ("C-R-F-Z".indexOf(status) == -1) {
                if (conferenciaVO.asInt("NUCONFORIG") != 0) {
                    status = "R" + status;
                }
            }

            if ("L".equals(cabVO.asString("STATUSNOTA")) && "F".equals(status)) {
                DynamicVO configConferenciaVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
                if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")) && "S".equals(configConferenciaVO.asString("MULTENTREGAS")) && "S".equals(cabVO.asString("LIBCONF"))) {
                    status = statusConf;
                }
            }

            cabVO.setProperty(fieldName, status);
        }

    }

    /**
     * Does nothing without a note or a current check. When the recount query returns a row, an
     * item counted below its negotiated quantity has its check details for product and control
     * deleted, and the check moves to "R" without finalisation.
     */
    public static void solicitarRecontagem(DynamicVO itemVO) throws Exception {
        if (itemVO != null && itemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal nuNota = itemVO.asBigDecimalOrZero("NUNOTA");
            DynamicVO cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            if (cabVO == null) {
                return;
            }

            if (cabVO.asBigDecimalOrZero("NUCONFATUAL").compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            NativeSql queSolicitaRecontagem = null;
            JdbcWrapper jdbc = null;

            try {
                ResultSet rs = null;
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
                queSolicitaRecontagem = new NativeSql(jdbc);
                queSolicitaRecontagem.loadSql(ConferenciaHelper.class, "ConferenciaHelper_queSolicitaRecontagem.sql");
                queSolicitaRecontagem.setNamedParameter("NUNOTA", nuNota);
                rs = queSolicitaRecontagem.executeQuery();
                if (rs.next()) {
                    StringBuffer where = new StringBuffer();
                    where.append("this.NUCONF = ?");
                    where.append(" AND this.CODPROD = ?");
                    where.append(" AND this.CONTROLE = ?");
                    if (itemVO.asDouble("QTDCONFERIDA") < itemVO.asDouble("QTDNEG")) {
                        dwfFacade.removeByCriteria(new FinderWrapper("DetalhesConferencia", where.toString(), new Object[]{cabVO.asBigDecimalOrZero("NUCONFATUAL"), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE")}));
                    }

                    ConferenciaHelper helper = new ConferenciaHelper(nuNota);
                    helper.atualizarStatusConferencia("R", false);
                }
            } finally {
                NativeSql.releaseResources(queSolicitaRecontagem);
                JdbcWrapper.closeSession(jdbc);
            }

        }
    }

    public void validaConferenciaIniciada() throws Exception {
        String status = getStatusConferencia(this.cabVO);
        // Only an in-progress check, first count or recount, can block edits, and only when
        // PROIBEALTERARDOCUMENTO is set.
        Boolean ehStatusEmAndamento = "A".equals(status) || "RA".equals(status);
        if (ehStatusEmAndamento) {
            DynamicVO configConferenciaVO = this.getConfiguracaoConferencia();
            if (configConferenciaVO != null && configConferenciaVO.asBoolean("PROIBEALTERARDOCUMENTO")) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01881", new BusinessException(String.format("O documento <b>Nro único %s</b>, não pode ser alterado, pois existe uma conferência em andamento.", this.cabVO.asBigDecimal("NUNOTA"))));
            }
        }

    }

    /**
     * One sort field of the collector layout with its direction.
     */
    public static class CampoColetor {
        private String nome;
        private boolean ordenacaoDescendente;

        public CampoColetor(String nome, boolean ordenacaoDescendente) {
            this.nome = nome;
            this.ordenacaoDescendente = ordenacaoDescendente;
        }

        public String getNome() {
            return this.nome;
        }

        public boolean isOrdenacaoDescendente() {
            return this.ordenacaoDescendente;
        }
    }

    /**
     * Result of getConfiguracaoColetor, which assigns the private fields directly as the enclosing
     * class.
     */
    public static class ConfiguracaoColetor {
        private Set<String> camposLayout = new HashSet();
        private Set<String> camposFiltro = new HashSet();
        private Collection<ConferenciaHelper.CampoColetor> camposOrdenacao = new ArrayList(10);
        private String campoApresentacao;

        public Set<String> getCamposLayout() {
            return this.camposLayout;
        }

        public Set<String> getCamposFiltro() {
            return this.camposFiltro;
        }

        public Collection<ConferenciaHelper.CampoColetor> getCamposOrdenacao() {
            return this.camposOrdenacao;
        }

        public String getCampoApresentacao() {
            return this.campoApresentacao;
        }
    }
}
