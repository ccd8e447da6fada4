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

public class ConferenciaHelper {
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private DynamicVO configConferenciaVO;
    private DynamicVO cabVO;
    private DynamicVO topVO;
    private boolean usaLiberacaoLimites;

    public static final String STATUS_EM_ANDAMENTO = "A";
    public static final String STATUS_FINALIZADA_DIVERGENTE = "D";
    public static final String STATUS_FINALIZADA_OK = "F";
    public static final String STATUS_AGUARDANDO_LIBERACAO_CORTE = "C";
    public static final String STATUS_RECONTAGEM = "R";
    public static final String STATUS_AGUARDANDO_FINALIZACAO = "Z";

    /**
     * Codes are shared across configuration fields ("D", "F", "C", "A"). Compare each constant
     * only against the field it belongs to.
     */
    public static final String FORMACAO_VOLUMES_DETALHADA = "D";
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
     * This matches "&" plus a word with up to four dotted parts, with optional braces. Examples
     * are "&CODPROD" and "&{Parceiro.NOMEPARC}". Each brace is optional on its own, so "&{CODPROD"
     * also matches.
     */
    private static final Pattern FIELD_PRESENTATION = Pattern.compile("&[{]{0,1}\\w+(\\.\\w+){0,4}[}]{0,1}");
    private static final String[] CAMPOS_TOTAL_ITEM = {"VLRDESC", "BASEIPI", "VLRIPI", "BASEICMS", "VLRICMS", "BASESUBSTIT", "BASESUBSTSEMRED", "VLRSUBST", "VLRDESCBONIF", "VLRREPRED", "VLRACRESCDESC", "VLRRETENCAO", "BASEISS", "VLRISS"};
    private static final String AGUARDANDO_CONFERENCIA = "AC";
    private static final String AGUARDANDO_LIBERACAO_CONFERENCIA = "AL";

    public static final String RECONTAGEM_ANDAMENTO = "RA";

    public static class InfoProdutoConferencia {
        public BigDecimal codProd;
        public BigDecimal qtdConf;
        public BigDecimal qtdPedido;
        public BigDecimal minseq;
        public String codVol;
        public String codVolConf;
        public String controle;
        public String referencia;
        public String refForn;
        public String descricaoProduto;
        public String complementoDescricao;
        public String tipControle;
        public boolean usouLoteGenerico;
        public BigDecimal codUma;
        public String marca;
        public BigDecimal decQtd;
        public BigDecimal codGrupoProd;
        public String descrGrupoProd;

        public String toString() {
            return "\n-------\n" +
                    "CODPROD: " + codProd + "\n" +
                    "QTDCONFERIDA: " + qtdConf + "\n" +
                    "QTDPEDIDO: " + qtdPedido + "\n" +
                    "CONTROLE: " + controle + "\n" +
                    "USOULTGENERICO: " + usouLoteGenerico + "\n" +
                    "CODUMA: " + codUma + "\n" +
                    "-------\n";
        }
    }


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
         * The match is exact and case-sensitive. Null or unknown codes yield NAO_AJUSTAR, so a new
         * option needs a constant here or it silently becomes NAO_AJUSTAR.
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

    public enum ProcedimentoAjusteMaior {
        ATUALIZA_QTD("A"), PEDIDO_COMPLEMENTAR("S"), NAO_AJUSTAR("N");

        String text;

        ProcedimentoAjusteMaior(String t) {
            text = t;
        }

        public String getText() {
            return text;
        }

        /**
         * The match is exact and case-sensitive. Null or unknown codes yield NAO_AJUSTAR.
         */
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
     * The keys repeat the STATUS_* values. A new status constant needs its own entry here.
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

    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

    /**
     * The header must carry TipoOperacao, and that must carry ConfiguracaoConferencia. The
     * limit-release parameter is read once, here, and later changes are not seen by this instance.
     */
    public ConferenciaHelper(DynamicVO cabVO) throws Exception {
        this.cabVO = cabVO;
        this.topVO = cabVO.asDymamicVO("TipoOperacao");
        this.configConferenciaVO = this.topVO.asDymamicVO("ConfiguracaoConferencia");
        usaLiberacaoLimites = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
        liberacoesSolicitadas = new ArrayList<>();
    }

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

    /**
     * This returns the same list instance the helper holds, so callers see and share later
     * additions.
     */
    public Collection<LiberacaoSolicitada> getLiberacoes() {
        return liberacoesSolicitadas;
    }

    public void marcarRecontagem() throws Exception {
        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
        String status = getStatusConferenciaAtual();

        // Recount is allowed only from STATUS_FINALIZADA_DIVERGENTE or
        // STATUS_AGUARDANDO_LIBERACAO_CORTE. A null status means no conference exists yet.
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

        // If conference happens before confirmation, the note must not be confirmed yet ("L").
        // Otherwise it must already be confirmed. Either way the status checks above must pass
        // first.
        if (ANTES_DA_CONFIRMACAO.equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))) {
            if ("L".equals(cabVO.asString("STATUSNOTA")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01279",
                        new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois já está confirmado.", nuNota)));
        } else if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01278",
                    new Exception(String.format("Não é possível solicitar recontagem para a nota ou pedido %s, pois não está confirmado.", nuNota)));
        }

        atualizarStatusConferencia(STATUS_RECONTAGEM, false);
    }

    /**
     * This does no lookup. Values are stored as given, and controle may stay null.
     */
    public InfoProdutoConferencia getInfosProduto(BigDecimal codProd, BigDecimal qtdConf, String strControle) {
        InfoProdutoConferencia inf = new InfoProdutoConferencia();

        inf.codProd = codProd;
        inf.qtdConf = qtdConf;
        inf.controle = strControle;

        return inf;
    }

    public InfoProdutoConferencia getInfoProduto(String strCodBarra, String strControle) throws Exception {
        InfoProdutoConferencia inf = new InfoProdutoConferencia();

        if ("C".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
            try {
                // In "C" mode the scanned text is the product code itself, after trimming.
                // Non-numeric text is reported as CORE_E01283.
                inf.codProd = new BigDecimal(strCodBarra.trim());
            } catch (NumberFormatException ne) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01283",
                        new Exception(String.format("Não foi possível converter o cód. barras: \"%s\" para um código de produto válido", strCodBarra)));
            }
        } else if ("R".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
            Collection codigosBarra = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CodigoBarras", "this.CODBARRA = ?", new Object[]{strCodBarra}));

            if (codigosBarra.isEmpty()) {
                // With no barcode row, the scanned text is matched against the product's
                // REFERENCIA.
                Collection produtos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[]{strCodBarra}));

                if (produtos.isEmpty())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01282",
                            new Exception("Não foi encontrado produto vínculado ao código de barras: " + strCodBarra));

                Iterator iteProdutos = produtos.iterator();

                PersistentLocalEntity produtoEntity = (PersistentLocalEntity) iteProdutos.next();
                DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();

                inf.codProd = produtoVO.asBigDecimal("CODPROD");

                // If the first product is inactive, prefer the first active one found; otherwise keep the first
                while (iteProdutos.hasNext() && !produtoVO.asBoolean("ATIVO")) {
                    produtoEntity = (PersistentLocalEntity) iteProdutos.next();
                    produtoVO = (DynamicVO) produtoEntity.getValueObject();

                    if (produtoVO.asBoolean("ATIVO"))
                        inf.codProd = produtoVO.asBigDecimal("CODPROD");
                }
            } else {
                // When the barcode exists, only its first CodigoBarras row is used, and product
                // ATIVO is not checked.
                PersistentLocalEntity codBarraEntity = (PersistentLocalEntity) codigosBarra.iterator().next();
                DynamicVO codBarraVO = (DynamicVO) codBarraEntity.getValueObject();

                inf.codProd = codBarraVO.asBigDecimal("CODPROD");
                inf.codVol = codBarraVO.asString("CODVOL");
            }
        } else if ("U".equals(configConferenciaVO.asString("BUSCARCODBARRAPOR"))) {
            // The barcode is accepted here only when its CODVOL differs from the product's base
            // unit in TGFPRO. Barcodes of the base unit fall through to the VolumeAlternativo
            // lookup.
            Collection codigosBarra = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CodigoBarras", "this.CODBARRA = ? AND this.CODVOL IS NOT NULL AND NOT EXISTS(SELECT 1 FROM TGFPRO PROD WHERE PROD.CODVOL = this.CODVOL AND PROD.CODPROD = this.CODPROD)", new Object[]{strCodBarra}));

            if (codigosBarra.isEmpty()) {
                Collection volumes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?", new Object[]{strCodBarra}));

                if (volumes.isEmpty())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01281",
                            new Exception("Não foi encontrado produto vínculado ao código de barras através do volume alternativo"));

                Iterator iteVolumes = volumes.iterator();

                PersistentLocalEntity volumeEntity = (PersistentLocalEntity) iteVolumes.next();
                DynamicVO volumeAlternVO = (DynamicVO) volumeEntity.getValueObject();
                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", volumeAlternVO.asBigDecimal("CODPROD"));

                inf.codProd = volumeAlternVO.asBigDecimal("CODPROD");
                inf.controle = volumeAlternVO.asString("CONTROLE");
                inf.codVol = volumeAlternVO.asString("CODVOL");

                // This follows the same rule as the reference path above. It keeps the first
                // volume's product, controle and volume. It moves past them only while the product
                // in hand is inactive, and stops at the first active one. If none is active, the
                // first row's values stay.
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
            FinderWrapper finder = new FinderWrapper("Estoque", "this.CODBARRA = ?", new Object[]{strCodBarra});

            // This ordering sorts stock rows by the stock row's own ATIVO flag. The loop below
            // tests the linked product's ATIVO, so an inactive product can still be on the first
            // row.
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

            // The loop stops at the first stock row whose product is active. If no product is
            // active, the first row's CODPROD and CONTROLE are kept.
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
            // Any other BUSCARCODBARRAPOR value, including null, lands here. Only the first row is
            // read. With no row, codProd stays null and no error is raised, unlike the other
            // modes.
            JdbcWrapper jdbc = null;

            try {
                jdbc = dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();

                NativeSql sql = new NativeSql(jdbc);

                // The query file is loaded from WmsHelper's resources, not from this class.
                sql.loadSql(WmsHelper.class, "queBuscaCodProdPorCodBarras.sql");
                sql.removeSQLComment("UNION_TGFPUMA");
                sql.setNamedParameter("CODBARRAS", strCodBarra);

                ResultSet rset = sql.executeQuery();

                if (rset.next()) {
                    inf.codProd = rset.getBigDecimal("CODPROD");
                    inf.controle = StringUtils.getNullAsEmpty(rset.getString("CONTROLE"));
                    inf.codVol = rset.getString("CODVOL");
                    inf.codUma = rset.getBigDecimal("CODUMA");
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        // The controle found by the lookup wins only when it is non-empty. Otherwise the caller's
        // strControle is used. An empty controle from the SQL path (line 352 turns null into "")
        // also falls through to strControle.
        if (StringUtils.getEmptyAsNull(inf.controle) == null && strControle != null) {
            inf.controle = strControle;
        }

        // inf.controle is never null on return from this method. With no controle from the lookup
        // and none from the caller, it becomes a single space. getInfosProduto does not apply this
        // rule and may leave it null.
        if (inf.controle == null) {
            inf.controle = " ";
        }

        return inf;
    }

    public String getProcedimentoDeCorte() {
        return configConferenciaVO.asString("PROCEDCORTE");
    }

    public String getGerarPedComplementar() {
        return configConferenciaVO.asString("GERARPEDCOMPL");
    }

    public void validarConferenciaComercialWMS(BigDecimal codProd, String controle, boolean ignorarControleLote, BigDecimal nuConf) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection itens = null;

            // When the lot is ignored, the item only has to exist for this product on this note.
            // Otherwise the filter also matches controle. With no matching item, no WMS check is
            // made.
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
                    // JDBC getDouble returns 0 for SQL NULL. Example: QTDPEDIDOCOM 10,
                    // QTDCONFERIDA 10 and QTDPEDIDOWMS 5 fails. QTDCONFERIDA 8 passes, because
                    // commercial quantity is still left to confer here.
                    if (rs.getDouble("QTDPEDIDOCOM") <= rs.getDouble("QTDCONFERIDA")) {
                        if (rs.getDouble("QTDPEDIDOWMS") > 0d) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06720", new Exception(String.format("O restante da quantidade do produto %s, negociada no pedido/nota, advém de um local que utiliza WMS e deve ser conferida no WMS.", codProd)));
                        }
                    }
                }
            }
        } finally {
            // The statement, the result set and the session are released in finally even when the
            // WMS check throws.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
