/*
 * Checks and records stock movement for a note (CabecalhoNota) and its items (ItemNota), driven by
 * the note's operation type (TipoOperacao). The instance methods load the header and the operation
 * version, set per-item ATUALESTOQUE, RESERVA and STATUSLOTE values, and call validarEstoque for
 * each item. validarEstoque reads the available quantity through ComercialUtils.validaEstoque and,
 * on a shortfall, either throws, requests an approval through LiberacaoAlcadaHelper, or sends a
 * client event and cancels the service call. The constructor reads parameter flags once, and
 * callers can set reservandoItem and itemVO before validating. Static helpers handle lot status
 * checks, raw-material and production items, reservation write-off, and an empresa filter for
 * finders.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Each instance keeps the parameter flags read at construction and the optional
 * reservandoItem/itemVO pair, so those two setters affect every later validarEstoque call on the
 * same instance.
 */
public class EstoqueHelpper {
    /**
     * Used only when multiplying VLRDESCBONIF by the raw-material sign in atualizaAtualEstMP: 64
     * significant digits, with halves rounded up.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    private SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Passed as ParamValidaEstoque.aceitaComSenha only for items whose stock sign is -1. Reserve
     * items always get false, so their shortfalls never reach the approval-request branch.
     */
    private boolean aceitaComSenha = false;

    /**
     * When false, validarEstoque throws on a shortfall even if approval with password is accepted,
     * instead of creating a LiberacaoSolicitada.
     */
    private boolean usaLiberacaoLimite = false;

    /**
     * Together with utilizaFabricacaoLote, this enables validarDtVal, and it blocks
     * atualizaAtualEstMP for notes without IDIPROC whose raw-material sign is -1.
     */
    private boolean utilizaValidadeLote = false;

    private boolean utilizaFabricacaoLote = false;

    /**
     * Only acts together with itemVO: validarEstoque then adds that item's own open quantity back
     * to the available stock, so the item does not compete with itself.
     */
    private boolean reservandoItem = false;

    /**
     * First gate for the substitute-product check in setProdAlternativoAndSubstituto. A session
     * property must also be true.
     */
    private boolean paramUtilizaProdutosSubstitutos = false;

    private DynamicVO itemVO;

    /**
     * Each flag comes from a Boolean parameter and is unboxed here. A parameter that returns null
     * makes unboxing throw NullPointerException, so construction fails before any method can be
     * used.
     */
    public EstoqueHelpper() throws Exception {
        this.usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
        this.utilizaValidadeLote = ((Boolean) MGECoreParameter.getParameter("com.utiliza.validade.lote")).booleanValue();
        this.utilizaFabricacaoLote = ((Boolean) MGECoreParameter.getParameter("com.usa.dtfabricacao.junto.lote")).booleanValue();
        this.aceitaComSenha = (Boolean) MGECoreParameter.getParameter("com.aceita.liberacao.estoque.com.senha");
        this.paramUtilizaProdutosSubstitutos = ((Boolean)MGECoreParameter.getParameter("com.permite.cadastro.produtos.substitutos")).booleanValue();
    }

    /**
     * Has effect only when setItemVO has also received a non-null item.
     */
    public void setReservandoItem(boolean reservandoItem) {
        this.reservandoItem = reservandoItem;
    }

    /**
     * validarEstoque reads QTDNEG, QTDENTREGUE and QTDCONFERIDA from this VO, each taken as zero
     * when empty.
     */
    public void setItemVO(DynamicVO itemVO) {
        this.itemVO = itemVO;
    }

    /**
     * Recalculates ATUALESTOQUE-related fields for every item of the note through
     * ComercialUtils.atualizarAtualEstoque. The header is loaded once and shared across all items,
     * and each changed VO is written back to its entity.
     */
    public static void atualizarAtualEst(BigDecimal nuNota, DynamicVO topVO) throws Exception {
        // Only items with SEQUENCIA greater than zero are loaded, so rows numbered zero or below
        // are left untouched.
        FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[]{nuNota});
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> itens = dwfFacade.findByDynamicFinder(finder);
        DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

        Iterator<?> ite = itens.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity entityItemVO = (PersistentLocalEntity) ite.next();
            DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();
            ComercialUtils.atualizarAtualEstoque(itemVO, cabVo);
            // The VO is a working object; its changes reach the entity only through this
            // setValueObject call.
            entityItemVO.setValueObject((EntityVO) itemVO);
        }
    }

    /**
     * Null counts as "N" on either side, and case is ignored. For example, null against "n" gives
     * false, while "Q" against null gives true.
     */
    public static boolean isDifferentStatusLote(String oldStatus, String newStatus) {
        if (oldStatus == null) {
            oldStatus = "N";
        }

        if (newStatus == null) {
            newStatus = "N";
        }

        return !oldStatus.equalsIgnoreCase(newStatus);
    }

    /**
     * Makes "N" the value for a missing status, which is the form validarStatusLote and the SQL it
     * runs expect.
     */
    public static String getStatusLote(String status) {
        if (status == null) {
            status = "N";
        }

        return status;
    }

    /**
     * Fails with EstoqueBusinessRuntimeException when no TGFEST row exists for the item's product
     * and lot in the required lot status. The JDBC session taken from the facade is closed in
     * finally, whether or not the check passes.
     */
    public static void validarStatusLote(DynamicVO itemVO, String novoStatus) throws SQLException, Exception {
        EntityFacade dwfFacade = null;
        JdbcWrapper jdbc = null;

        novoStatus = getStatusLote(novoStatus);

        try {
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            NativeSql validaStatusLote = new NativeSql(jdbc);
            validaStatusLote.setNamedParameter("CODPROD", itemVO.asBigDecimalOrZero("CODPROD"));
            validaStatusLote.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
            validaStatusLote.setNamedParameter("STATUSLOTE", novoStatus);

            // With status "N" the second half of the OR is true, so any stock row for the product
            // and lot passes. For example, a lot held only with STATUSLOTE "Q" passes when
            // novoStatus is null, but fails when novoStatus is "A".
            boolean possuiEstoque = validaStatusLote.executeQuery(
                    "SELECT 1 FROM TGFEST " +
                    "WHERE CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND ( STATUSLOTE = :STATUSLOTE OR :STATUSLOTE = 'N' )")
                                .next();

            if (!possuiEstoque) {
                StringBuffer exc = new StringBuffer();
                // The readable label comes from the data-dictionary options of
                // TGFTOP.STATUSBAIXAEST. The message below falls back to the raw code when that
                // description is null.
                String statusLoteDesc = DataDictionaryUtils.getFieldOptionPorValor("TGFTOP", "STATUSBAIXAEST", novoStatus).getDescription();
                DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")}).getValueObject();

                exc.append("Pedido número único: <b>" + itemVO.asBigDecimalOrZero("NUNOTA") + "</b>.").append("\n");
                exc.append("Estoque insuficiente para " + prodVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD"));
                exc.append("\nLote: " + itemVO.asString("CONTROLE"));
                exc.append("\nStatus Lote: " + ((statusLoteDesc != null) ? statusLoteDesc : novoStatus));
                exc.append("\n<b>Este item não será efetivado.</b>");

                // SKError.registry logs the exception under the given code and returns it, so it
                // is cast back and thrown here.
                throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04786",
                        new EstoqueBusinessRuntimeException(exc.toString(), "WEST000029"));
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Maps an operation's ATUALEST to a reservation flag and a stock sign for one item. RESERVA is
     * "S" only for "R". A raw-material item ("M") outside reservation takes the operation's
     * ATUALESTMP. Otherwise "B" gives -1, "R" and "E" give 1, and "N" gives 0. Any other code
     * keeps the zero default of TipoAtualizacaoEstoque. For example, ATUALEST "R" with usoProd "M"
     * gives 1 with reserva "S", because the raw-material branch needs reserva "N".
     */
    public static TipoAtualizacaoEstoque getAtualizacaoEstoque(DynamicVO topVO, String usoProd) {
        TipoAtualizacaoEstoque result = new TipoAtualizacaoEstoque();

        if ("R".equals(topVO.asString("ATUALEST"))) {
            result.reserva = "S";
        } else {
            result.reserva = "N";
        }

        if ("M".equals(usoProd) && result.reserva.equals("N")) {
            result.atualEstoque = topVO.asBigDecimal("ATUALESTMP");
        } else if ("B".equals(topVO.asString("ATUALEST"))) {
            result.atualEstoque = BigDecimalUtil.valueOf(-1L);
        } else if ("R".equals(topVO.asString("ATUALEST"))) {
            result.atualEstoque = BigDecimalUtil.valueOf(1L);
        } else if ("N".equals(topVO.asString("ATUALEST"))) {
            result.atualEstoque = BigDecimalUtil.ZERO_VALUE;
        } else if ("E".equals(topVO.asString("ATUALEST"))) {
            result.atualEstoque = BigDecimalUtil.valueOf(1L);
        }

        return result;
    }

    /**
     * Does nothing unless validity-date or manufacturing-date control is on. Otherwise it lists
     * lot-controlled items (TIPCONTEST 'L') of the note whose matching TGFEST row lacks a required
     * date, and throws if any exist.
     */
    public void validarDtVal(BigDecimal nuNota) throws Exception {
        if (this.utilizaValidadeLote || this.utilizaFabricacaoLote) {
            JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            ResultSet rset = null;

            try {
                NativeSql query = new NativeSql(jdbc);
                query.appendSql("SELECT ITE.CODPROD, ITE.CONTROLE ");
                query.appendSql("FROM  ");
                query.appendSql("  TGFCAB CAB ");
                query.appendSql(", TGFITE ITE ");
                query.appendSql(", TGFPRO PRO ");
                query.appendSql(", TGFTOP TPO ");
                query.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
                query.appendSql("AND CAB.NUNOTA = ITE.NUNOTA ");
                query.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                query.appendSql("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
                // Joining on DHALTER = DHTIPOPER picks the operation-type version stored on the
                // note, not simply the latest version of that code.
                query.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");
                query.appendSql("AND PRO.TIPCONTEST = 'L' ");
                query.appendSql("AND ( ");
                // First branch: own stock (TIPO 'P') for items that already move stock (1) or
                // whose move is deferred (0 with ADIARATUALEST 'S'). Second branch: third-party
                // stock (TIPO 'T') of the note's partner for items whose ATUALESTTERC is 'T'.
                query.appendSql("((ITE.ATUALESTOQUE = 1 OR (ITE.ATUALESTOQUE = 0 AND TPO.ADIARATUALEST = 'S')) ");
                query.appendSql("AND EXISTS ( SELECT 1 FROM TGFEST EST ");
                query.appendSql("							WHERE ITE.CODPROD = EST.CODPROD ");
                query.appendSql("							AND ITE.CODEMP = EST.CODEMP ");
                query.appendSql("							AND ITE.CODLOCALORIG = EST.CODLOCAL ");
                query.appendSql("							AND ITE.CONTROLE = EST.CONTROLE ");
                query.appendSql("							AND EST.TIPO = 'P' ");
                // The flags are bound as 1 or 0 so one SQL text can turn each missing-date test on
                // or off. With only validity on, a missing DTFABRICACAO is ignored.
                query.appendSql("							AND ((:UTILIZAVALIDADELOTE = 1 AND EST.DTVAL IS NULL) OR (:UTILIZAFABRICACAOLOTE = 1 AND EST.DTFABRICACAO IS NULL)))) OR ");
                query.appendSql("		( ITE.ATUALESTTERC = 'T' ");
                query.appendSql("		AND EXISTS ( SELECT 1 FROM TGFEST EST ");
                query.appendSql("							WHERE ITE.CODPROD = EST.CODPROD ");
                query.appendSql("							AND ITE.CODEMP = EST.CODEMP ");
                query.appendSql("							AND ITE.CODLOCALORIG = EST.CODLOCAL ");
                query.appendSql("							AND ITE.CONTROLE = EST.CONTROLE ");
                query.appendSql("							AND EST.TIPO = 'T' ");
                query.appendSql("							AND EST.CODPARC = CAB.CODPARC ");
                query.appendSql("							AND ((:UTILIZAVALIDADELOTE = 1 AND EST.DTVAL IS NULL) OR (:UTILIZAFABRICACAOLOTE = 1 AND EST.DTFABRICACAO IS NULL)))) )");

                query.setNamedParameter("NUNOTA", nuNota);
                query.setNamedParameter("UTILIZAVALIDADELOTE", this.utilizaValidadeLote ? 1 : 0);
                query.setNamedParameter("UTILIZAFABRICACAOLOTE", this.utilizaFabricacaoLote ? 1 : 0);

                rset = query.executeQuery();

                if (rset.next()) {
                    StringBuffer strProds = new StringBuffer();

                    do {
                        strProds.append("{ Produto:").append(rset.getString(1)).append(", Lote:").append(rset.getString(2)).append(" }, ");
                    } while (rset.next());

                    // Removes the trailing ", " left by the loop. For example, "{ Produto:10,
                    // Lote:A }, " becomes "{ Produto:10, Lote:A }".
                    strProds = new StringBuffer(strProds.substring(0, strProds.length() - 2));
                    // The message names both dates only when both controls are on. Otherwise it
                    // names the single active one. Reaching here means at least one is on.
                    String oQueFalta = (this.utilizaValidadeLote && this.utilizaFabricacaoLote) ? "Data de Validade e/ou Data de Fabricação" : ((this.utilizaValidadeLote) ? "Data de Validade" : "Data de Fabricação");

                    throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04788",
                            new EstoqueBusinessException("Falta informar " + oQueFalta + " em alguns produtos. \n[ " + strProds + " ]", "WEST000002"));
                }
            } catch (EstoqueBusinessException e) {
                // The business exception thrown just above is rewrapped, so callers of
                // validarDtVal see an MGEModelException carrying it as the cause.
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04787", new MGEModelException(e));
            } finally {
                JdbcUtils.closeResultSet(rset);
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Runs deferred stock movement for a note that is not yet "L" and whose operation has
     * ADIARATUALEST "S". It fills each pending item's ATUALESTOQUE, sets the item to "A",
     * validates stock, and writes the item back. It returns the pending approvals and stops at the
     * first item that produced one. That item and the items after it are neither written back nor
     * processed.
     */
    public Collection<LiberacaoSolicitada> atualizarEstoque(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal atualEstoque = null;
        Collection<LiberacaoSolicitada> liberacoes = new ArrayList<LiberacaoSolicitada>();
        CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);
        TipoOperacaoVO topVO = carregarTopVO(notaVO.getCODTIPOPER(), notaVO.getDHTIPOPER());

        // This runs before the status and deferral test, so series are updated for every note
        // passed in, including notes that skip the stock step.
        ControleSerieHelper.atualizaSeriesNota(notaVO, dwfEntityFacade);

        // The operation-level sign computed here follows ATUALEST: "B" gives -1, "E" and "R" give
        // 1, and anything else gives 0. It is the default for items that do not use ATUALESTMP.
        if (!"L".equals(notaVO.getSTATUSNOTA()) && "S".equals(topVO.getADIARATUALEST())) {
            if ("B".equals(topVO.getATUALEST())) {
                atualEstoque = BigDecimalUtil.valueOf(-1L);
            } else if (("E".equals(topVO.getATUALEST())) || ("R".equals(topVO.getATUALEST()))) {
                atualEstoque = BigDecimalUtil.valueOf(1L);
            } else {
                atualEstoque = BigDecimalUtil.ZERO_VALUE;
            }

            FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.STATUSNOTA <> 'L' AND this.SEQUENCIA > 0", new Object[] { notaVO.getNUNOTA() });
            Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
            Iterator<?> ite = itens.iterator();

            while (ite.hasNext()) {
                PersistentLocalEntity entityItemVO = (PersistentLocalEntity) ite.next();
                DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();

                // The new item status stays in the VO only until the setValueObject call at the
                // end of the loop body.
                itemVO.setProperty("STATUSNOTA", "A");

                String topAtualEstoqueTerc = topVO.asString("ATUALESTTERC");

                // ATUALESTTERC "N" leaves third-party fields alone. "P" and "T" are copied with
                // TERCEIROS "S". Any other value goes to
                // ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota with the note's partner.
                if (!"N".equals(topAtualEstoqueTerc)) {
                    if (!"P".equals(topAtualEstoqueTerc) && !"T".equals(topAtualEstoqueTerc)) {
                        ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemVO, notaVO.asBigDecimal("CODPARC"), topAtualEstoqueTerc, dwfEntityFacade);
                    } else {
                        itemVO.setProperty("TERCEIROS", "S");
                        itemVO.setProperty("ATUALESTTERC", topAtualEstoqueTerc);
                    }
                }

                // Only items whose ATUALESTOQUE is empty or zero are filled and validated. An item
                // that already has a non-zero sign is written back without a stock check.
                if (BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("ATUALESTOQUE")).intValue() == 0) {
                    // This is a substring test on "M-D", so USOPROD "M" or "D" on a non-reserve
                    // item takes the operation's ATUALESTMP instead of the operation-level sign.
                    if (("M-D".indexOf(itemVO.asString("USOPROD")) > -1) && ("N".equals(itemVO.asString("RESERVA")))) {
                        itemVO.setProperty("ATUALESTOQUE", topVO.getATUALESTMP());
                    } else {
                        itemVO.setProperty("ATUALESTOQUE", atualEstoque);
                    }

                    // Reserve items are checked with aceitaComSenha false, whatever the parameter
                    // says.
                    if ("S".equals(itemVO.asString("RESERVA"))) {
                        ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), false, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());

                        validarEstoque(params, liberacoes, null, null);
                    } else if (BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("ATUALESTOQUE")).intValue() == -1) {
                        ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), this.aceitaComSenha, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());

                        validarEstoque(params, liberacoes, null, null);
                    }
                }

                // The list is shared by all items, so once any item adds a pending approval the
                // method returns immediately.
                if (!liberacoes.isEmpty()) {
                    return liberacoes;
                }

                entityItemVO.setValueObject((EntityVO) itemVO);
            }
        }

        return liberacoes;
    }

    /**
     * Read-only counterpart of atualizarEstoque, applying the same note gate. It walks items still
     * in status "P", derives each sign through getAtualizacaoEstoque instead of the stored
     * ATUALESTOQUE, and gathers every pending approval without stopping or saving anything.
     */
    public Collection<LiberacaoSolicitada> verificarEstoque(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<LiberacaoSolicitada> resultado = new ArrayList<LiberacaoSolicitada>();
        CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);
        TipoOperacaoVO topVO = carregarTopVO(notaVO.getCODTIPOPER(), notaVO.getDHTIPOPER());

        if (!"L".equals(notaVO.getSTATUSNOTA()) && "S".equals(topVO.getADIARATUALEST())) {
            FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.STATUSNOTA = 'P' AND this.SEQUENCIA > 0", new Object[]{notaVO.getNUNOTA()});
            // Items come back as plain VOs rather than entities, which fits, since nothing here is
            // persisted.
            Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            for (DynamicVO itemVO : itens) {
                TipoAtualizacaoEstoque tipoAtualEstoque = getAtualizacaoEstoque(topVO, itemVO.asString("USOPROD"));

                if ("S".equals(itemVO.asString("RESERVA"))) {
                    ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), false, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());
                    // As in atualizarEstoque, reserve items never take the approval-with-password
                    // path. Items with sign -1 use the instance flag.
                    validarEstoque(params, resultado, null, null);
                } else if (BigDecimalUtil.getValueOrZero(tipoAtualEstoque.atualEstoque).intValue() == -1) {
                    ParamValidaEstoque params = new ParamValidaEstoque(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), itemVO.asBigDecimal("QTDNEG"), this.aceitaComSenha, itemVO.asBigDecimal("CabecalhoNota.CODCENCUS"), itemVO.asString("STATUSLOTE"), topVO, notaVO.getSTATUSNOTA());
                    validarEstoque(params, resultado, null, null);
                }
            }
        }

        return resultado;
    }

    /**
     * A FinderException is swallowed, so a missing note and a failed lookup both end in the same
     * "Nota não encontrada" runtime exception. The entity's VO is then exposed through the
     * CabecalhoNotaVO interface.
     */
    private CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception {
        PersistentLocalEntity entity = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        } catch (FinderException e) {
        }

        if (entity == null) {
            throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04789", new EstoqueBusinessRuntimeException("Nota não encontrada.", "WEST000030"));
        }

        return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
    }

    /**
     * The operation type is keyed by code plus DHALTER, the version timestamp the note stores. A
     * failed or empty lookup raises the "Top ... não encontrada" runtime exception.
     */
    private TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception {
        PersistentLocalEntity entityTop = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[]{codTipOper, dhAlter});
        } catch (FinderException e) {
        }

        if (entityTop == null) {
            throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04790", new EstoqueBusinessRuntimeException("Top " + codTipOper + " não encontrada.", "WEST000031"));
        }

        return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
    }

    /**
     * Opens its own session on the facade's JDBC wrapper and closes it in finally. When the
     * product has no row, result stays null before StringUtils.trim is applied.
     */
    private String getDescricaoProduto(BigDecimal codProd) throws Exception {
        String result = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            StringBuffer buf = new StringBuffer("SELECT DESCRPROD FROM TGFPRO WHERE CODPROD = ?");
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, codProd);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = rs.getString("DESCRPROD");
            }

            result = StringUtils.trim(result);
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }

        return result;
    }

    /**
     * Builds the multi-line item identification used in every shortfall message. For example,
     * empresa 1, product 10, local 101 and lot "L1" produce four lines. Local 0 and a lot of "" or
     * " " are left out.
     */
    private String getIdentificacao(ParamValidaEstoque params) throws Exception {
        StringBuffer result = new StringBuffer("Empresa: " + params.getCodEmp());
        result.append("\nProduto: " + params.getCodProd() + " - " + getDescricaoProduto(params.getCodProd()));

        if (params.getCodLocal().intValue() != 0) {
            result.append("\nLocal: " + params.getCodLocal());
        }

        if (!params.getControle().equals("") && !params.getControle().equals(" ")) {
            result.append("\nControle: " + params.getControle());
        }

        return result.toString();
    }

    /**
     * Runs without result or message collections and without a handler, so an approval that
     * becomes pending here is not reported back to the caller.
     */
    public void validarEstoque(ParamValidaEstoque params) throws EstoqueBusinessException, Exception {
        validarEstoque(params, null, null, null);
    }

    public void validarEstoque(ParamValidaEstoque params, Collection<LiberacaoSolicitada> resultado, Collection<String> mensagens, ValidacoesEstoqueHandler validacoesEstoqueHandler) throws EstoqueBusinessException, Exception {
        double total = 0;

        JdbcWrapper jdbcWrapper = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            DynamicVO topVO = params.getTopVO();
            // A null operation type counts as non-reserve here.
            boolean ehTopReserva = (topVO != null) ? "R".equals(topVO.getProperty("ATUALEST")) : false;
            
            //Seta o controle com [TODOS] para fazer a validação de saldos considerando todos os lotes
            if( ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && StringUtils.isEmpty(params.getControle()) ) {
                params.setControle("[TODOS]");
            }

            // The same widening happens for WMS lot-controlled products when automatic lot sending
            // or lot explosion at separation is enabled.
            if(StringUtils.isEmpty(params.getControle()) && (MGECoreParameter.getParameterAsBoolean("mgewms.lote.automatico.envio.wms")
                    || WmsHelper.utilizaExplosaoLoteSeparacao(params.getCodEmp(), dwfEntityFacade)) && WmsHelper.utilizaControleLoteWMS(params.getCodProd(), dwfEntityFacade)) {
                //Seta o controle com [TODOS] para fazer a validação de saldos considerando todos os lotes
                params.setControle("[TODOS]");
            }
            
            boolean isEnviandoExpedicaoWMS = JapeSession.getPropertyAsBoolean("br.mgewms.enviando.expedicao.wms", false);
            
            // The result carries valEst, the validation code tested below, and qtdEst, the
            // available quantity.
            ComercialUtils.ResultadoValidaEstoque resultValidaEstoque = ComercialUtils.validaEstoque(params.getCodEmp(), params.getCodLocal(), params.getCodProd(), params.getControle(), params.statusLote, ehTopReserva);
        
            // When a specific lot is reserved under a reserve-without-lot operation, the all-lots
            // balance also counts, unless WMS expedition is being sent. The smaller one wins. For
            // example, lot A showing 10 while all lots show 6 makes 6 - 10 < 0, so 6 is used.
            if( !isEnviandoExpedicaoWMS && ehTopReserva && topVO.asBoolean("RESERVASEMLOTE") && !"[TODOS]".equals(params.getControle()) && MGECoreParameter.getParameterAsBoolean("com.considerar.reserva.global.para.reserva.especifica")) {
                ComercialUtils.ResultadoValidaEstoque resultValidaEstoqueTodos = ComercialUtils.validaEstoque(params.getCodEmp(), params.getCodLocal(), params.getCodProd(), "[TODOS]", params.statusLote, ehTopReserva);
                if( resultValidaEstoqueTodos.qtdEst.doubleValue() - resultValidaEstoque.qtdEst.doubleValue()  < 0 ) {
                    resultValidaEstoque = resultValidaEstoqueTodos;
                }
            }
            
            String validacaoEstoque = resultValidaEstoque.valEst;
            BigDecimal estoque = resultValidaEstoque.qtdEst;
            
            
            // Code "I" fails before any quantity test, even when the requested quantity is zero.
            if ("I".equals(validacaoEstoque)) {
                throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04791", new EstoqueBusinessException("Inativo ou inexistente na tabela de Estoque.\n" + getIdentificacao(params), "WEST000001"));
            }

            // Adds back this item's still-open quantity. For example, stock 2 with QTDNEG 5,
            // QTDENTREGUE 1 and QTDCONFERIDA 0 gives 2 + 4 = 6 available.
            if ((this.reservandoItem) && (this.itemVO != null)) {
                estoque = estoque.add(
                            itemVO.asBigDecimalOrZero("QTDNEG")
                            .subtract(this.itemVO.asBigDecimalOrZero("QTDENTREGUE"))
                            .subtract(this.itemVO.asBigDecimalOrZero("QTDCONFERIDA")));
            }
            
            // For operations with TIPMOV "F", quantity reserved for the linked production process
            // counts as available too.
            if( "F".equals(params.topVO.asString("TIPMOV")) ){
            	estoque = estoque.add(buscaReservaProducao(jdbcWrapper, params));
            }

            // All three flags start false and are set only after a shortfall is confirmed. The
            // catch block below reads them to choose which client event to send.
            ProdutoAlternativoAndSubstitutoInfo prodAltSubstInfo = new ProdutoAlternativoAndSubstitutoInfo(false, false, false);  

            try {
	            // The requested quantity is compared by absolute value after rounding to 12
	            // decimals, so a negative QTDNEG counts like a positive one. For example, stock 3
	            // against QTDNEG -5 is short, since 3 < 5.
	            if (!"N".equals(validacaoEstoque) && estoque.doubleValue() < Math.abs(BigDecimalUtil.getRoundedDouble(params.getQtdNeg().doubleValue(), 12))) {
	                String msg = "Estoque insuficiente.\n" + getIdentificacao(params);
	                
	                // The handler may replace the stock value. The shortfall is then tested again
	                // against the unrounded absolute quantity, and only this second test leads to
	                // the outcomes below.
	                if( validacoesEstoqueHandler != null ) {
	                	estoque = validacoesEstoqueHandler.getQuantidadeEstoque(estoque, validacaoEstoque);
	                }
	                
	                if (!"N".equals(validacaoEstoque) && estoque.doubleValue() < Math.abs(params.getQtdNeg().doubleValue())) {
	                	
	                	// Substitute and alternative lookups run only once a shortfall is
	                	// confirmed.
	                	setProdAlternativoAndSubstituto(dwfEntityFacade, params, prodAltSubstInfo);
	                	// A substituted product fails with EstoqueException before the validation
	                	// code is considered.
	                	if( prodAltSubstInfo.produtoFoiSubstituido ) {
	                		throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
	                	}
	                	else {
			                if ("A".equals(validacaoEstoque)) {
			                    if (params.getAceitaComSenha()) {
			                        // Approval is possible only with limit-based approval enabled
			                        // and a note not yet in status "L". Otherwise the shortfall is
			                        // thrown.
			                        if (!this.usaLiberacaoLimite || "L".equals(params.getStatusNota())) {
			                            throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
			                        }

			                        // Tells the handler not to delete event requests, since an
			                        // approval request is about to be created.
			                        if (validacoesEstoqueHandler != null) {
			                        	validacoesEstoqueHandler.apagarSolicitacoesEvento(false);
			                        }

			                        // The amount needing approval is the missing part. For
			                        // example, QTDNEG 8 with stock 3 gives 5. With stock zero or
			                        // negative, the full QTDNEG is used with its own sign.
			                        if (estoque.doubleValue() > 0.0D) {
			                            total = Math.abs(params.getQtdNeg().doubleValue()) - estoque.doubleValue();
			                        } else {
			                            total = params.getQtdNeg().doubleValue();
			                        }
			                        
			                        DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());
			                        
			                        // The requester is the logged user, unless TGFCAB has an
			                        // AD_REQUISIT column and the note fills it.
			                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
			    					
			    					if( DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") ){
			    						if( ! BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")) ) {
			    							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			    						}
			    					}
			                        
			                        // Requests approval on TGFCAB, event 10, for the item's
			                        // sequence, with the missing amount as the requested value and
			                        // zero in the other value slots.
			                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(params.getNuNota(), "TGFCAB", 10, params.getSequencia(), msg, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);
			                        
			                        liberacao.setCodTipOper(params.getCodTop());
			                        liberacao.setCodCenCus(params.getCodCenCus());
			
			                        // processarLiberacao decides whether the request stays
			                        // pending. Only pending requests are reported, and either
			                        // collection may be null.
			                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			
			                        if (liberacao.isPendente()) {
			                            if (resultado != null) {
			                                resultado.add(liberacao);
			                            }
			
			                            if (mensagens != null) {
			                                mensagens.add("Liberação de estoque pendente.");
			                            }
			                        }
			                    } else {
			                        // Without password approval, the client-event route applies
			                        // only when the handler asks for it. Otherwise the item
			                        // passes, and any message collection records that it was let
			                        // through.
			                        if (validacoesEstoqueHandler != null && validacoesEstoqueHandler.utilizaEventListenerEstoqueInsuf()) {
			                            // If the client has not registered the shortfall event,
			                            // the shortfall is thrown as a business exception instead.
			                            if(!ServiceContext.getCurrent().clientEventIsRegistered("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto")) {
			                            	throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04796", new EstoqueBusinessException(msg, "WEST000009"));
			                            }
			                            
			                            String strCodProd = params.getCodProd().toString();
			                            // A session property per product carries the client's
			                            // answer. While it is null, the client is sent an event
			                            // with the product and its alternative flag, and the
			                            // service call is cancelled so the request can be repeated
			                            // after the answer.
			                            String podeEfetivar = (String) JapeSession.getProperty("central.notas.pode.efetivar_" + strCodProd);
				
				                        if ( podeEfetivar == null ) {
				                            Element eventElement = new Element("event");
				                            eventElement.setAttribute("codProd", strCodProd);
				                            eventElement.setAttribute("temProdutoAlternativo", String.valueOf(prodAltSubstInfo.temProdutoAlternativo));
			                                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto", eventElement);
				                            throw new ServiceCanceledException();
				                        } else {
				                        	// An answer of "false" blocks only when alternatives
				                        	// are involved. Any other answer lets the item
				                        	// through.
				                        	if("false".equals(podeEfetivar) && (prodAltSubstInfo.temProdutoAlternativo || (prodAltSubstInfo.ehProdutoAlternativo && params.isValidarProdutoAlternativo()))) {
				                        		throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04798", new EstoqueBusinessException(msg, "WEST000004"));
				                        	}
				                        }
			                        }
			                        
			                        if (mensagens != null) {
			                            mensagens.add("Produto " + params.getCodProd() + " foi efetivado com estoque insuficiente");
			                        }
			                    }
			                } else {
			                    // For codes other than "A", an item that has alternatives, or that
			                    // is itself an alternative when params asks for that check, always
			                    // fails.
			                    if (prodAltSubstInfo.temProdutoAlternativo || (prodAltSubstInfo.ehProdutoAlternativo && params.isValidarProdutoAlternativo())) {
			                        throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04793", new EstoqueBusinessException(msg, "WEST000005"));
			                    } else if (!params.isEditMPSomaApenasKit() && ("S".equals(validacaoEstoque) || "G".equals(validacaoEstoque))) {
			                        NativeSql queCountEmpSoma = new NativeSql(jdbcWrapper);
			                        queCountEmpSoma.loadSql(getClass(), "queCountEmpSoma.sql");
			                        queCountEmpSoma.setNamedParameter("NUNOTA", params.getNuNota());
			
			                        ResultSet rsetCountEmpSoma = queCountEmpSoma.executeQuery();
			
			                        if (rsetCountEmpSoma.next()) {
			                            if (!"T".equals(rsetCountEmpSoma.getString("TIPMOV"))) {
			                                throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
			                            } else if (("S".equals(validacaoEstoque)) && (rsetCountEmpSoma.getBigDecimal("COUNTEMP").intValue() > 1)) {
			                                throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
			                            } else if (("G".equals(validacaoEstoque)) && (BigDecimalUtil.getValueOrZero(params.getCodLocal()).intValue() != 0)) {
			                                /* verificar se o local do item permite valor estoque independente */
			                                DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", params.getCodLocal());
			
			                                if (localFinanceiroVo.asBoolean("VALESTINDEP")) {
			                                    throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
			                                }
			                            }
			
			                            // Under "S" with a specific local, a local transfer fails
			                            // outright. Otherwise queContLoc.sql must not count more
			                            // than one for this note and sequence.
			                            if ("S".equals(validacaoEstoque) && params.getCodLocal().intValue() != 0) {
			                                if (params.isTransferenciaDeLocais) {
			                                    throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E04792", new EstoqueException(msg));
			                                } else {
			                                    NativeSql queContLoc = new NativeSql(jdbcWrapper);
			                                    queContLoc.loadSql(getClass(), "queContLoc.sql");
			                                    queContLoc.setNamedParameter("NUNOTA", params.getNuNota());
			                                    queContLoc.setNamedParameter("SEQUENCIA", params.getSequencia());
			
			                                    ResultSet rsetContLoc = queContLoc.executeQuery();
			
			                                    if (rsetContLoc.next() && rsetContLoc.getBigDecimal("QTD").intValue() > 1) {
			                                        throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04795", new EstoqueBusinessException(msg, "WEST000007"));
			                                    }
			                                }
			                            }
			                        }
			                    } else {
			                        // Any code not handled above fails with WEST000015.
			                        throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04794", new EstoqueBusinessException(msg, "WEST000015"));
			                    }
			                }
	                	}
	                }
	            }
            }
            catch(EstoqueBusinessException e) {
            	// A business exception becomes a product-swap client event when a substitute or
            	// alternative exists. Each of those paths throws, so the method never returns
            	// normally from here.
            	if( prodAltSubstInfo.produtoFoiSubstituido ) {
            		lancaClientEventTrocaProduto(dwfEntityFacade, params.codProd, params.codEmp, "br.com.meldaria.mgecom.event.troca.item.por.produto.substituto", e);
            	}
            	else if( prodAltSubstInfo.temProdutoAlternativo ) {
            		lancaClientEventTrocaProduto(dwfEntityFacade, params.codProd, params.codEmp, "br.com.meldaria.mgecom.event.troca.item.por.produto.alternativo", e);
            	}
            	else {
            		throw e;
            	}
            }
        } finally {
            // Releases the session opened at the start, on success and on every exception.
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Always ends in an exception. The caught exception is rethrown when the client has not
     * registered the event. Otherwise the client is sent an event carrying codProd, codEmp and the
     * product description, and the service call is cancelled. The product is read before the
     * registration check.
     */
    private void lancaClientEventTrocaProduto(EntityFacade dwfEntityFacade, BigDecimal codProd, BigDecimal codEmp, String event, EstoqueBusinessException e) throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);  
	     
		Element eventElement = new Element("event");  
		XMLUtils.addAttributeElement(eventElement, "codProd", codProd);  
		XMLUtils.addAttributeElement(eventElement, "codEmp", codEmp);  
		XMLUtils.addAttributeElement(eventElement, "descrProd", prodVO.asString("DESCRPROD"));  
		
		if(!ServiceContext.getCurrent().clientEventIsRegistered(event)) {  
			throw e;
		}
		
		ServiceContext.getCurrent().addClientEvent(event, eventElement);  
		throw new ServiceCanceledException();  
	}

	/**
	 * A non-static inner holder, so it needs an enclosing instance. validarEstoque fills it
	 * through setProdAlternativoAndSubstituto and reads it in its catch block.
	 */
	public class ProdutoAlternativoAndSubstitutoInfo {
    	private boolean produtoFoiSubstituido;
    	private boolean temProdutoAlternativo;
    	private boolean ehProdutoAlternativo;
    	
		public ProdutoAlternativoAndSubstitutoInfo(boolean produtoFoiSubstituido, boolean temProdutoAlternativo, boolean ehProdutoAlternativo) {
			super();
			this.produtoFoiSubstituido = produtoFoiSubstituido;
			this.temProdutoAlternativo = temProdutoAlternativo;
			this.ehProdutoAlternativo = ehProdutoAlternativo;
		}
    }   
    
    /**
     * Only ever sets flags to true, never resets them. The substitute check needs both the
     * parameter and a session property, plus CODPRODSUBST greater than zero. Alternatives need
     * their own session property: the product has alternatives when it appears as CODPROD, and it
     * is one when it appears as CODPRODALT, in both cases with SUBSTITUTO empty or "N".
     */
    private void setProdAlternativoAndSubstituto(EntityFacade dwfEntityFacade, ParamValidaEstoque params, ProdutoAlternativoAndSubstitutoInfo prodAltInfo) throws Exception {
    	
    	if( paramUtilizaProdutosSubstitutos ) {
    		
    		boolean verificaProdSubstitutoQuandoFaltarEstoque = JapeSession.getPropertyAsBoolean("verifica.prod.substituto.quando.faltar.estoque.central", Boolean.FALSE.booleanValue()); 
    		
    		if( verificaProdSubstitutoQuandoFaltarEstoque ) {
    			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", params.getCodProd());  
    			
    			if( prodVO.asInt("CODPRODSUBST") > 0 ) {
    				prodAltInfo.produtoFoiSubstituido = true;
    			}
    		}
    	}
    	
    	boolean verificaProdAlternativoQuandoFaltarEstoque = JapeSession.getPropertyAsBoolean("verifica.prod.alternativo.quando.faltar.estoque.central", Boolean.FALSE.booleanValue());  
    
    	if( verificaProdAlternativoQuandoFaltarEstoque ) {
    		FinderWrapper finder = new FinderWrapper("ProdutoAlternativo", "this.CODPROD = ? AND (this.SUBSTITUTO IS NULL OR this.SUBSTITUTO = 'N')", new Object[]{params.getCodProd()});
    		Collection prodAlt = dwfEntityFacade.findByDynamicFinder(finder);
    		if( ! prodAlt.isEmpty() ) {
    			prodAltInfo.temProdutoAlternativo = true;
    		}   
    		
    		finder = new FinderWrapper("ProdutoAlternativo", "this.CODPRODALT = ? AND (this.SUBSTITUTO IS NULL OR this.SUBSTITUTO = 'N')", new Object[]{params.getCodProd()});
    		prodAlt = dwfEntityFacade.findByDynamicFinder(finder);
    		if( ! prodAlt.isEmpty() ) {
    			prodAltInfo.ehProdutoAlternativo = true;
    		}  
    	}
    }    

    /**
     * Returns the reserved production balance for the item, or zero when the note has no
     * production process (IDIPROC read as 0) or the query finds no row. The caller's JDBC wrapper
     * is reused and left open. Only the result set and the query are released here.
     */
    private BigDecimal buscaReservaProducao(JdbcWrapper jdbcWrapper, ParamValidaEstoque params) throws Exception{

    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    	DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", params.getCodProd());
    	DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());
    	
    	if( notaVO.asInt("IDIPROC") == 0 ) {
    		return BigDecimal.ZERO;
    	}

    	NativeSql queBuscaReservaProducao = null;
		ResultSet rsetBuscaReservaProducao = null;
        String controle;
		try {
			queBuscaReservaProducao = new NativeSql(jdbcWrapper, getClass(), "EstoqueHelper_queBuscaReservaProducao.sql");
			
			controle = ComercialUtils.trimControleEstoque(params.getControle());
			// A lot-controlled product with an empty lot is queried with "*". For example,
			// TIPCONTEST "L" and lot "" bind "*", while a set lot such as "A1" is kept.
			controle = (StringUtils.getEmptyAsNull(controle) == null && "L".equals(produtoVO.asString("TIPCONTEST"))) ? "*" : controle;
			
			queBuscaReservaProducao.setNamedParameter("CODPROD", params.getCodProd());
			queBuscaReservaProducao.setNamedParameter("CONTROLE", controle);
			queBuscaReservaProducao.setNamedParameter("IDIPROC", notaVO.asBigDecimalOrZero("IDIPROC"));
			
			rsetBuscaReservaProducao = queBuscaReservaProducao.executeQuery();

			if (rsetBuscaReservaProducao.next()) {
				return BigDecimalUtil.getValueOrZero(rsetBuscaReservaProducao.getBigDecimal("SALDO_RESERVA"));
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsetBuscaReservaProducao);
			NativeSql.releaseResources(queBuscaReservaProducao);
		}
	    
    	return BigDecimal.ZERO;
    }

    /**
     * Sets raw-material items according to the operation's ATUALESTMP. 0 clears ATUALESTOQUE and
     * RESERVA on items with USOPROD "M" and then returns. 2 means reserve with sign 1. Any other
     * value is used directly as the sign.
     */
    public void atualizaAtualEstMP(BigDecimal nuNota) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

        int atualEstMP = notaVO.asInt("TipoOperacao.ATUALESTMP");

        if (atualEstMP == 0) {
            /* Quando não atualiza estoque e reserva de MP, deve zerar ATUALESTOQUE. */
            String whereIteMP = "this.NUNOTA = ? AND ATUALESTOQUE <> 0 AND USOPROD = 'M'";
            FinderWrapper finderIteMP = new FinderWrapper("ItemNota", whereIteMP, new Object[]{nuNota});
            Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderIteMP);

            for (PersistentLocalEntity itemMpEntity : itensMP) {
                DynamicVO itemMpVO = (DynamicVO) itemMpEntity.getValueObject();
                itemMpVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
                itemMpVO.setProperty("RESERVA", "N");

                itemMpEntity.setValueObject((EntityVO) itemMpVO);
            }
            return;
        }

        String reservar = "N";

        if (atualEstMP == 2) {
            reservar = "S";
            atualEstMP = 1;
        }

        // Notes without a production process cannot take a -1 raw-material sign while
        // validity-date control is on.
        if ((notaVO.asInt("IDIPROC") == 0) && this.utilizaValidadeLote && atualEstMP == -1) {
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04800",
                    new EstoqueBusinessException("Operação não suportada quando controla pela Dt. Validade do Lote e deve baixar MP!", "WEST000032"));
        }

        // Picks items whose ATUALESTOQUE differs from the sign and whose sequence appears in
        // TGFVAR rows of the same note where NUNOTA equals NUNOTAORIG. Items already at the sign
        // are skipped.
        String whereIteMP = " this.NUNOTA = ? AND ATUALESTOQUE <> ? AND";
        whereIteMP += " this.SEQUENCIA IN ( ";
        whereIteMP += "		SELECT SEQUENCIA FROM TGFVAR V";
        whereIteMP += " 	WHERE V.NUNOTA = V.NUNOTAORIG AND ";
        whereIteMP += "			  V.SEQUENCIA = this.SEQUENCIA AND ";
        whereIteMP += "			  V.NUNOTA = this.NUNOTA";
        whereIteMP += "		)";

        Object[] argsIteMP = new Object[]{nuNota, BigDecimal.valueOf(atualEstMP)};
        FinderWrapper finderIteMP = new FinderWrapper("ItemNota", whereIteMP, argsIteMP);
        Collection<PersistentLocalEntity> itensMP = dwfFacade.findByDynamicFinder(finderIteMP);

        for (PersistentLocalEntity itemMpEntity : itensMP) {
            DynamicVO itemMpVO = (DynamicVO) itemMpEntity.getValueObject();
            BigDecimal vlrDescBonif = itemMpVO.asBigDecimal("VLRDESCBONIF");
            // The new ATUALESTOQUE is VLRDESCBONIF times the sign. For example, VLRDESCBONIF 2
            // with sign -1 gives -2.
            BigDecimal atualEstoque = vlrDescBonif.multiply(BigDecimal.valueOf(atualEstMP), MATH_CTX);

            itemMpVO.setProperty("ATUALESTOQUE", atualEstoque);
            itemMpVO.setProperty("RESERVA", reservar);

            boolean usaStatusLote = itemMpVO.asBoolean("Produto.USASTATUSLOTE");

            if (usaStatusLote) {
                // Products that use lot status take the operation's STATUSBAIXAEST. All others are
                // set to "N".
                itemMpVO.setProperty("STATUSLOTE", notaVO.asString("TipoOperacao.STATUSBAIXAEST"));
            } else {
                itemMpVO.setProperty("STATUSLOTE", "N");
            }

            itemMpEntity.setValueObject((EntityVO) itemMpVO);
        }
    }

    /**
     * Sets production items to the operation's sign: "B" gives -1, "E" gives 1, and anything else
     * gives 0. It affects only items whose sequence appears as SEQUENCIAORIG in TGFVAR rows of the
     * same note with NUNOTA equal to NUNOTAORIG, and whose ATUALESTOQUE differs from that sign.
     */
    public void atualizaAtualEstProducao(BigDecimal nuNota) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

        String topAtualEst = notaVO.asString("TipoOperacao.ATUALEST");
        int atualEstoque = 0;

        if ("B".equals(topAtualEst)) {
            atualEstoque = -1;
        } else if ("E".equals(topAtualEst)) {
            atualEstoque = 1;
        }

        String whereIteProd = " this.NUNOTA = ? AND ATUALESTOQUE <> ? AND";
        whereIteProd += " this.SEQUENCIA IN ( ";
        whereIteProd += "		SELECT V.SEQUENCIAORIG FROM TGFVAR V";
        whereIteProd += " 		WHERE V.NUNOTA = V.NUNOTAORIG AND ";
        whereIteProd += "			  V.NUNOTA = this.NUNOTA";
        whereIteProd += "		)";

        Object[] argsIteProd = new Object[]{nuNota, BigDecimal.valueOf(atualEstoque)};
        FinderWrapper finderIteProd = new FinderWrapper("ItemNota", whereIteProd, argsIteProd);
        Collection<PersistentLocalEntity> itensProd = dwfFacade.findByDynamicFinder(finderIteProd);

        for (PersistentLocalEntity itemEntity : itensProd) {
            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
            itemVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(atualEstoque));
            boolean usaStatusLote = itemVO.asBoolean("Produto.USASTATUSLOTE");
            // Products that use lot status are set to "Q". Others are set to "N".
            itemVO.setProperty("STATUSLOTE", usaStatusLote ? "Q" : "N");
            itemEntity.setValueObject((EntityVO) itemVO);
        }

    }

    /**
     * Static shortfall handling for callers outside validarEstoque, returning whether the caller
     * should delete event requests. It returns false only after an approval is requested. The
     * approval path needs both collections non-null, since pending requests are added without
     * checks.
     */
    public static boolean validarLiberacaoEstoque(DynamicVO cabVO, DynamicVO itemVO, double qtdEst, Collection<LiberacaoSolicitada> liberacoesSolicitadas, Collection<String> mensagens) throws Exception {
    	boolean apagarSolicitacaoEvento = true;  

        if (MGECoreParameter.getParameterAsBoolean("com.aceita.liberacao.estoque.com.senha")) {
            boolean usaLiberacaoLimite = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");

            // Approval needs limit-based approval and a note not in status "L". Otherwise the
            // method throws a runtime exception that names the product and cancels the operation.
            if (usaLiberacaoLimite && !"L".equals(cabVO.asString("STATUSNOTA"))) {
                double limite = 0;
                double total = 0;

                // Missing amount, taken as absolute. For example, QTDNEG -8 with stock 3 gives 8 -
                // 3 = 5. With stock 0 it gives |-8| = 8.
                if (qtdEst > 0D) {
                    total = Math.abs(itemVO.asDouble("QTDNEG")) - qtdEst;
                } else {
                    total = itemVO.asDouble("QTDNEG");
                }
                apagarSolicitacaoEvento = false;
                total = Math.abs(total);

                BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
				
				if( DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") ){
					if( ! BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")) ) {
						codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
					}
				}
				
                // The limit is always zero here. The requester follows the same AD_REQUISIT rule
                // as validarEstoque.
                LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 10, itemVO.asBigDecimal("SEQUENCIA"), "Não há estoque suficiente.", BigDecimal.valueOf(limite), BigDecimal.ZERO, BigDecimal.valueOf(total), BigDecimal.ZERO, codRequisit);

                liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

                LiberacaoAlcadaHelper.processarLiberacao(liberacao);

                if (liberacao.isPendente()) {
                    liberacoesSolicitadas.add(liberacao);
                    mensagens.add("Liberação de estoque pendente.");
                }
            } else {
                DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimalOrZero("CODPROD"));
                throw (EstoqueBusinessRuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E04802",
                        new EstoqueBusinessRuntimeException("Estoque do produto <b>" + itemVO.asBigDecimal("CODPROD") + " - " + prodVO.asString("DESCRPROD") + "</b> insuficiente.\nCancelando operação.","WEST000033"));
            }
        } else {
            String strCodProd = itemVO.asBigDecimal("CODPROD").toString();
            String podeEfetivar = (String) JapeSession.getProperty("central.notas.pode.efetivar_" + strCodProd);
            boolean gerandoRemessa = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.NotaRemessaHelper.gerarNotaRemessa", Boolean.FALSE);
            boolean confirmandoNota = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

            // Without an answer from the client, the client is sent the shortfall event and the
            // call is cancelled. Remittance generation during note confirmation is exempt, and so
            // is any answer already present.
            if (podeEfetivar == null && !(gerandoRemessa && confirmandoNota)) {
                Element eventElement = new Element("event");
                eventElement.setAttribute("codProd", strCodProd);
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.estoque.insuficiente.produto", eventElement);
                throw new ServiceCanceledException("Estoque insuficiente para o produto " + strCodProd);
            }
        }
        
        return apagarSolicitacaoEvento;
    }

    /**
     * Result of getAtualizacaoEstoque. The defaults, sign zero and reserva "N", remain when no
     * ATUALEST branch applies.
     */
    public static class TipoAtualizacaoEstoque {
        public BigDecimal atualEstoque = BigDecimalUtil.ZERO_VALUE;
        public String reserva = "N";
    }

    /**
     * Inputs for one validarEstoque call. As a non-static inner class it needs an EstoqueHelpper
     * instance. validarEstoque reads several fields directly and may overwrite controle.
     */
    public class ParamValidaEstoque {
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private BigDecimal codProd;
        private BigDecimal codTop;
        private BigDecimal codCenCus;
        private BigDecimal nuNota;
        private BigDecimal qtdNeg;
        private BigDecimal sequencia;
        private String controle;
        private String statusLote;
        private String statusNota;
        private boolean aceitaComSenha;
        private boolean editMPSomaApenasKit;
        private DynamicVO topVO;
        private boolean isTransferenciaDeLocais;
        /**
         * This flag and the two boolean flags above default to false and change only through their
         * setters.
         */
        private boolean validarProdutoAlternativo; 

        public ParamValidaEstoque(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal qtdNeg, boolean aceitaComSenha, BigDecimal codCenCus, String statusLote, DynamicVO topVO, String statusNota) {
            super();
            this.nuNota = nuNota;
            this.sequencia = sequencia;
            this.codEmp = codEmp;
            this.codProd = codProd;
            this.codLocal = codLocal;
            this.controle = controle;
            this.qtdNeg = qtdNeg;
            this.aceitaComSenha = aceitaComSenha;
            // topVO must be non-null here, because codTop is copied from it at construction.
            this.codTop = topVO.asBigDecimal("CODTIPOPER");
            this.codCenCus = codCenCus;
            this.statusLote = statusLote;
            this.topVO = topVO;
            this.statusNota = statusNota;
        }

        public boolean getAceitaComSenha() {
            return this.aceitaComSenha;
        }

        public BigDecimal getCodEmp() {
            return this.codEmp;
        }

        public BigDecimal getCodLocal() {
            return this.codLocal;
        }

        public BigDecimal getCodProd() {
            return this.codProd;
        }

        public String getControle() {
            return this.controle;
        }

        public BigDecimal getNuNota() {
            return this.nuNota;
        }

        public BigDecimal getQtdNeg() {
            return this.qtdNeg;
        }

        public BigDecimal getSequencia() {
            return this.sequencia;
        }

        public BigDecimal getCodTop() {
            return this.codTop;
        }

        public BigDecimal getCodCenCus() {
            return this.codCenCus;
        }

        public void setAceitaComSenha(boolean aceitaComSenha) {
            this.aceitaComSenha = aceitaComSenha;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public void setQtdNeg(BigDecimal qtdNeg) {
            this.qtdNeg = qtdNeg;
        }

        public void setSequencia(BigDecimal sequencia) {
            this.sequencia = sequencia;
        }

        public String getStatusLote() {
            return statusLote;
        }

        public boolean isEditMPSomaApenasKit() {
            return editMPSomaApenasKit;
        }

        public void setEditMPSomaApenasKit(boolean editMPSomaApenasKit) {
            this.editMPSomaApenasKit = editMPSomaApenasKit;
        }

        public String getStatusNota() {
            return statusNota;
        }

        public void setStatusNota(String statusNota) {
            this.statusNota = statusNota;
        }

        public DynamicVO getTopVO() {
            return topVO;
        }

        /**
         * Does not refresh codTop, which keeps the value taken from the operation type passed to
         * the constructor.
         */
        public void setTopVO(DynamicVO topVO) {
            this.topVO = topVO;
        }
        
        public void setTransferenciaDeLocais(boolean isTransferenciaDeLocais) {
            this.isTransferenciaDeLocais = isTransferenciaDeLocais;
        }

		public boolean isValidarProdutoAlternativo() {
			return validarProdutoAlternativo;
		}

		public void setValidarProdutoAlternativo(boolean validarProdutoAlternativo) {
			this.validarProdutoAlternativo = validarProdutoAlternativo;
		}
    }
    
    /**
     * Writes off production reservations for a consumed item. It reads open reservations for the
     * product and process, fills QTDNEG greedily in result order, and creates one
     * CompraVendavariosPedido row per reservation used, linking the item to the reserving note and
     * sequence. For example, QTDNEG 10 against balances 4 and 8 creates rows for 4 and 6.
     */
    public void baixaReservaMPs(DynamicVO itemVO, BigDecimal idIproc) throws Exception {
    	
    	EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql queBuscaItensBaixaReservaMPs = null;
		ResultSet rsetBuscaItensBaixaReservaMPs = null;
		
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", itemVO.asBigDecimal("CODPROD"));
			String controle = ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE"));
			boolean controlePorLote = "L".equals(produtoVO.asString("TIPCONTEST"));
			
			queBuscaItensBaixaReservaMPs = new NativeSql(jdbc, getClass(), "EstoqueHelper_queBuscaItensBaixaReservaMPs.sql");
			
			queBuscaItensBaixaReservaMPs.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			// Lot-controlled products are queried with "*" so that every reservation comes back.
			// The lot is then filtered row by row below.
			queBuscaItensBaixaReservaMPs.setNamedParameter("CONTROLE", controlePorLote ? "*" : controle);
			queBuscaItensBaixaReservaMPs.setNamedParameter("IDIPROC", idIproc);
			
			rsetBuscaItensBaixaReservaMPs = queBuscaItensBaixaReservaMPs.executeQuery();
			
			double qtdBaixar = itemVO.asDouble("QTDNEG");
			
			while (rsetBuscaItensBaixaReservaMPs.next() && qtdBaixar > 0) {
				
				if( controlePorLote ) {
					// A reservation with an empty lot matches any item lot. One with a different
					// lot is skipped.
					String controleReservado = StringUtils.getEmptyAsNull(rsetBuscaItensBaixaReservaMPs.getString("CONTROLE"));
					if( controleReservado != null && !controleReservado.equals(controle) ) {
						continue;
					}
				}

				double qtdAtendida = 0;
				
				// Each row covers the smaller of its balance and what is still missing. The loop
				// stops when nothing is missing or the rows run out, and any remainder is not
				// recorded.
				if( rsetBuscaItensBaixaReservaMPs.getDouble("SALDO") >= qtdBaixar ) {
					qtdAtendida = qtdBaixar;
				}
				else {
					qtdAtendida = rsetBuscaItensBaixaReservaMPs.getDouble("SALDO");
				}

				DynamicVO tgfvarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				tgfvarVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
				tgfvarVO.setProperty("STATUSNOTA", itemVO.asString("STATUSNOTA"));
				tgfvarVO.setProperty("QTDATENDIDA", BigDecimal.valueOf(qtdAtendida));
				tgfvarVO.setProperty("NUNOTAORIG", rsetBuscaItensBaixaReservaMPs.getBigDecimal("NUNOTA"));
				tgfvarVO.setProperty("SEQUENCIAORIG", rsetBuscaItensBaixaReservaMPs.getBigDecimal("SEQUENCIA"));
				
				qtdBaixar -= qtdAtendida;
				
				dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
			}
        } finally {
			JdbcUtils.closeResultSet(rsetBuscaItensBaixaReservaMPs);
			NativeSql.releaseResources(queBuscaItensBaixaReservaMPs);
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    /**
     * Adds the Empresa rule filter on CODEMP for the logged user, or user zero when there is no
     * authentication, to the finder's where clause with AND. The finder is changed only when the
     * rule produces a non-empty clause.
     */
    public static void doBeforeFind(FinderWrapper finder) throws Exception{
            
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getUserID();
            StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
            
            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado, "Empresa", "Empresa", "CODEMP", null, true);
            
            if ( filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
                sql.append(" AND ").append(filtro.getWhere());
                finder.setWhere(sql.toString());
            }
    }
    
    /**
     * Lets validarEstoque's caller adjust the stock value after a first shortfall, be told before
     * an approval is requested, and enable the client shortfall-event path.
     */
    public static interface ValidacoesEstoqueHandler {
    	public BigDecimal getQuantidadeEstoque(BigDecimal estoque, String validacaoEstoque);
    	public void apagarSolicitacoesEvento(boolean apagar);
		public boolean utilizaEventListenerEstoqueInsuf();
    }
}
