/*
 * Validates and propagates changes to a storage contract. Before insert and before update, when
 * the technical loss parameter is on, it copies the product's PERCQUEBRATEC into QUEBRATEC. Before
 * update it sorts the modified fields into loss, shipment/receipt and storage groups. It rejects a
 * group's change when matching movements already exist for the contract, then checks weighings,
 * modality and delivery dates. After insert, and before update when product or quantity changes,
 * insertAlteraCodProd keeps the ProdutoServicoContrato2 rows in step with CODPROD and
 * QTDEPREVISTA. After update it reprocesses or removes the contract's loss calculations through
 * QuebraApuracaoContratoHelper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.QuebraApuracaoContratoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collection;

/**
 * Listener do Contrato de Armazenagem
 */
public class ContratoArmazenagemGeralListener extends PersistenceEventAdapter {

    /**
     * MODALIDADE value that, once set by an update with no launched records, forces DEFTIPA to
     * DEPOSITANTE and CODMOEDA to zero.
     */
    private static final String COMERCIALIZACAO = "C";

    private static final String DEPOSITANTE = "D";

    public static final String ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA = "br.com.meldaria.comercial.atualizar.padrao.classificacao.automatica";

    private static final long serialVersionUID = 1L;

    /**
     * Runs insertAlteraCodProd only when the new contract has a product, so a contract saved
     * without CODPROD gets no ProdutoServicoContrato2 row until an update changes CODPROD or
     * QTDEPREVISTA.
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {

        DynamicVO novoDescVo = (DynamicVO) event.getVo();
        // asBigDecimalOrZero maps a missing product to zero, so the single isNullOrZero test
        // covers both cases.
        BigDecimal codprod = novoDescVo.asBigDecimalOrZero("CODPROD");
        if (!BigDecimalUtil.isNullOrZero(codprod)) {
            insertAlteraCodProd(novoDescVo);

        }

    }

    /**
     * Sets QUEBRATEC on the VO before the row is written, so the product's percentage is saved
     * with the insert itself and needs no second update.
     */
    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        DynamicVO novoDescVo = (DynamicVO) event.getVo();
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        final BigDecimal codprod = novoDescVo.asBigDecimalOrZero("CODPROD");
        if (!BigDecimalUtil.isNullOrZero(codprod)) {
            final boolean isQuebraTec = MGECoreParameter.getParameterAsBoolean("mgearmazem.produto.conf.quebra.tecnica");
            if (isQuebraTec) {
                DynamicVO entityTop = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codprod });
                novoDescVo.setProperty("QUEBRATEC", entityTop.asBigDecimalOrZero("PERCQUEBRATEC"));
            }
        }
    }

    /**
     * Steps run in a fixed order: field scan (flags and QUEBRATEC recalculation), movement checks
     * per flag, product sync, then the weighing, modality and date checks. The first SKError
     * thrown stops every later step.
     */
    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {

        final DynamicVO contratoArmazVO = (DynamicVO) event.getVo();
        final ModifingFields fields = event.getModifingFields();
        boolean isQuebra = false, isArmaze = false, isExpedi = false;
        String campoModificado;

        for (Object field : fields.keySet()) {
            campoModificado = (String) field;

            // UMIDPADRA counts as a loss change unless it goes from null to zero. For example, old
            // null to new 0 is not flagged, old null to new 14 is flagged, and any non-null old
            // value is flagged.
            if (campoModificado.equals("UMIDPADRA") && ((fields.getOldValue("UMIDPADRA") != null) || (BigDecimal.ZERO.compareTo((BigDecimal) fields.getNewValue("UMIDPADRA")) != 0))) {
                isQuebra = true;
            }

            // Membership is a substring search in the comma-joined list, so any field name
            // contained in one of these names also sets the flag.
            if ("TIPQUEBRA,QUEBRATEC,DIACARENC,PERDESCON,COBPROQUE,VALQUEBTRANS,TIPISENCAO".indexOf(campoModificado) > -1) {
                isQuebra = true;
            }

            if ("PERCOBRA,TIPCOBR,TABPRECUMI,DIACARENCEX,FORMFATEXPREC".indexOf(campoModificado) > -1) {
                isExpedi = true;
            }

            if ("COBPROPORCAR,PERCOBRAAR,DIACARECAR,RESPPAGAR,FORMFATARMAZE".indexOf(campoModificado) > -1) {
                isArmaze = true;
            }

            // The parameter is read again for each modified field.
            final boolean isQuebraTec = MGECoreParameter.getParameterAsBoolean("mgearmazem.produto.conf.quebra.tecnica");
            // When CODPROD or TIPQUEBRA changes, type "T" reloads QUEBRATEC from the product's
            // PERCQUEBRATEC, leaving it as is when there is no product. Any other type sets it to
            // zero. Because this runs before the update, the new value is written with it.
            if (isQuebraTec && "CODPROD,TIPQUEBRA".indexOf(campoModificado) > -1) {
                if ("T".equals(contratoArmazVO.asString("TIPQUEBRA"))) {
                    BigDecimal codprod = contratoArmazVO.asBigDecimalOrZero("CODPROD");
                    if (!BigDecimalUtil.isNullOrZero(codprod)) {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        DynamicVO entityTop = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codprod });
                        contratoArmazVO.setProperty("QUEBRATEC", entityTop.asBigDecimalOrZero("PERCQUEBRATEC"));
                    }
                } else {
                    contratoArmazVO.setProperty("QUEBRATEC", BigDecimalUtil.ZERO_VALUE);
                }
            }

        }

        // Loss settings are blocked when headers with TIPMOV "3" and ARMTIPAPU "5" exist, or when
        // the exemption query returns any row.
        if (isQuebra) {
            if (validarMovimentacaoQuebra(event, contratoArmazVO.asBigDecimal("NUMCONTRATO"), "3", "5")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06516", new Exception("Já existe movimento de quebra neste contrato e ele não pode ser alterado"));

            }

            if (validarMovimentacaoIsencaoQuebra(event, contratoArmazVO.asBigDecimal("NUMCONTRATO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07933", new Exception("A alteração das configurações de quebras não é permitida, pois já existem lançamentos de isenção de quebras realizados neste contrato."));
            }
        }

        // Shipment/receipt settings are tested against TIPMOV "4" with ARMTIPAPU "6".
        if (isExpedi) {
            if (validarMovimentacaoQuebra(event, contratoArmazVO.asBigDecimal("NUMCONTRATO"), "4", "6")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06517", new Exception("Já existe movimento de expedição/recepção neste contrato e ele não pode ser alterado"));
            }

        }

        // Storage settings are tested against TIPMOV "4" with ARMTIPAPU "7".
        if (isArmaze) {
            if (validarMovimentacaoQuebra(event, contratoArmazVO.asBigDecimal("NUMCONTRATO"), "4", "7")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06518", new Exception("Já existe movimento de armazenagem neste contrato e ele não pode ser alterado"));
            }

        }

        // Previous values of this contract, compared with the new ones to detect a product or
        // quantity change.
        final DynamicVO itemLaudoOldVO = (DynamicVO) event.getOldVO();

        // A change to either CODPROD or QTDEPREVISTA calls insertAlteraCodProd. When both change
        // it runs twice, and the second pass writes the same values.
        if (contratoArmazVO.asBigDecimalOrZero("CODPROD").compareTo(itemLaudoOldVO.asBigDecimalOrZero("CODPROD")) != 0) {
            insertAlteraCodProd(contratoArmazVO);

        }
        if (contratoArmazVO.asBigDecimalOrZero("QTDEPREVISTA").compareTo(itemLaudoOldVO.asBigDecimalOrZero("QTDEPREVISTA")) != 0) {
            insertAlteraCodProd(contratoArmazVO);

        }

        if (fields.isModifingAny("REGLAUDSAIDA") && hasPesagemEmAndamento(contratoArmazVO)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07371", new Exception("A alteração da Regra p/ Laudo nas Saídas não é permitida, pois já existem pesagens deste tipo vinculadas a este contrato"));
        }
        // Modality is locked once any launched record references the contract. Otherwise switching
        // to "C" also overwrites DEFTIPA and CODMOEDA in the same update.
        if (fields.isModifingAny("MODALIDADE")) {
            if (this.temContratoLancado(event, contratoArmazVO.asBigDecimal("NUMCONTRATO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07372", new Exception("Não é possível alterar o valor do campo \"Modalidade do Contrato\", pois já existem lançamentos realizados para esse contrato"));
            } else if (COMERCIALIZACAO.equals(contratoArmazVO.asString("MODALIDADE"))) {
                contratoArmazVO.setProperty("DEFTIPA", DEPOSITANTE);
                contratoArmazVO.setProperty("CODMOEDA", BigDecimal.ZERO);
            }
        }

        // Checked only when either date changes and both are filled. Equal dates pass because only
        // an end strictly before the start fails: start on the 10th and end on the 9th throws.
        if (fields.isModifingAny("DTINIENTREGA,DTFINENTREGA") && contratoArmazVO.asTimestamp("DTINIENTREGA") != null
                && contratoArmazVO.asTimestamp("DTFINENTREGA") != null) {
            Calendar dtIni = Calendar.getInstance();
            dtIni.setTime(contratoArmazVO.asTimestamp("DTINIENTREGA"));

            Calendar dtFin = Calendar.getInstance();
            dtFin.setTime(contratoArmazVO.asTimestamp("DTFINENTREGA"));
            if (dtFin.before(dtIni)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07373", new Exception("A Data Final da Entrega deve ser maior ou igual à Data de Início da Entrega"));
            }
        }

    }

    /**
     * UNION of the contract number across TGAPOI, TGACLL, TGAPESI and TGFCAB. The first row
     * returned is enough to report true.
     */
    private boolean temContratoLancado(PersistenceEvent event, BigDecimal numContrato) throws Exception {
        NativeSql sql = new NativeSql(event.getJdbcWrapper());
        sql.appendSql(" SELECT ");
        sql.appendSql("\tNUMCONTRATO ");
        sql.appendSql("FROM ");
        sql.appendSql("\tTGAPOI ");
        sql.appendSql("WHERE ");
        sql.appendSql("\tNUMCONTRATO = :NUMCONTRATO ");
        sql.appendSql("UNION ");
        sql.appendSql("SELECT ");
        sql.appendSql("\tNUMCONTRATO ");
        sql.appendSql("FROM ");
        sql.appendSql("\tTGACLL ");
        sql.appendSql("WHERE ");
        sql.appendSql("\tNUMCONTRATO = :NUMCONTRATO ");
        sql.appendSql("UNION ");
        sql.appendSql("SELECT ");
        sql.appendSql("\tNUMCONTRATO ");
        sql.appendSql("FROM ");
        sql.appendSql("\tTGAPESI ");
        sql.appendSql("WHERE ");
        sql.appendSql("\tNUMCONTRATO = :NUMCONTRATO ");
        sql.appendSql("UNION ");
        sql.appendSql("SELECT ");
        sql.appendSql("\tNUMCONTRATO ");
        sql.appendSql("FROM ");
        sql.appendSql("\tTGFCAB ");
        sql.appendSql("WHERE ");
        sql.appendSql("\tNUMCONTRATO = :NUMCONTRATO ");
        sql.setNamedParameter("NUMCONTRATO", numContrato);

        ResultSet resultSet = sql.executeQuery();
        if (resultSet.next()) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes the loss flag with the same field set and UMIDPADRA rule as beforeUpdate. If it
     * is set, TIPQUEBRA "I" removes the contract's loss calculations, and any other type
     * reprocesses them by contract, partner and company.
     */
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {

        final DynamicVO contratoArmazVO = (DynamicVO) event.getVo();
        final ModifingFields fields = event.getModifingFields();
        boolean isQuebra = false;
        String campoModificado;

        for (Object field : fields.keySet()) {
            campoModificado = (String) field;

            if (campoModificado.equals("UMIDPADRA") && ((fields.getOldValue("UMIDPADRA") != null) || (BigDecimal.ZERO.compareTo((BigDecimal) fields.getNewValue("UMIDPADRA")) != 0))) {
                isQuebra = true;
            }

            if ("TIPQUEBRA,QUEBRATEC,TIPISENCAO,DIACARENC,PERDESCON,COBPROQUE,VALQUEBTRANS".indexOf(campoModificado) > -1) {
                isQuebra = true;
            }

        }

        if (isQuebra && !"I".equals(contratoArmazVO.asString("TIPQUEBRA"))) {

            QuebraApuracaoContratoHelper.processaQuebrasByContrato(contratoArmazVO.asBigDecimal("NUMCONTRATO"), contratoArmazVO.asBigDecimal("CODPARC"), contratoArmazVO.asBigDecimal("CODEMP"));

        } else if (isQuebra && "I".equals(contratoArmazVO.asString("TIPQUEBRA"))) {
            QuebraApuracaoContratoHelper.removeQuebrasByContrato(contratoArmazVO.asBigDecimal("NUMCONTRATO"));
        }

    }

    /**
     * Counts TGFCAB headers of the contract whose operation type has the given TIPMOV and
     * ARMTIPAPU. Returns true when the count is above zero, and false when no row comes back.
     */
    private boolean validarMovimentacaoQuebra(final PersistenceEvent event, final BigDecimal numContrato, final String tipMov, final String TipApur) throws Exception {

        boolean isMovimentos = false;

        NativeSql sql = new NativeSql(event.getJdbcWrapper());
        sql.appendSql(" SELECT ");
        sql.appendSql(" \tCOUNT(*) AS TOTAL");
        sql.appendSql(" FROM ");
        sql.appendSql(" \tTGFCAB CAB, ");
        sql.appendSql(" \tTGFTOP TIO ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" \tCAB.CODTIPOPER = TIO.CODTIPOPER ");
        // Matching both code and change date links each header to the operation-type version it
        // was recorded with.
        sql.appendSql(" \tAND CAB.DHTIPOPER = TIO.DHALTER ");
        sql.appendSql(" \tAND TIO.TIPMOV = :TIPMOV ");
        sql.appendSql(" \tAND TIO.ARMTIPAPU = :ARMTIPAPU ");
        sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");

        sql.setNamedParameter("TIPMOV", tipMov);
        sql.setNamedParameter("ARMTIPAPU", TipApur);
        sql.setNamedParameter("NUMCONTRATO", numContrato);

        ResultSet resultSet = sql.executeQuery();

        if (resultSet.next()) {
            if (resultSet.getBigDecimal("TOTAL").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                isMovimentos = true;
            }
        }

        return isMovimentos;
    }

    /**
     * Loads its SQL from a resource beside this class and returns true on the first row. The
     * finally block releases the statement and result set even when the query throws.
     */
    private boolean validarMovimentacaoIsencaoQuebra(final PersistenceEvent event, final BigDecimal numContrato) throws Exception {

        NativeSql sql = null;
        ResultSet resultSet = null;

        try {
            sql = new NativeSql(event.getJdbcWrapper());
            sql.loadSql(ContratoArmazenagemGeralListener.class, "queValidaMovimentacaoIsencaoQuebra.sql");
            sql.setNamedParameter("NUMCONTRATO", numContrato);

            resultSet = sql.executeQuery();

            return resultSet.next();

        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    /**
     * Finds ProdutoServicoContrato2 rows by NUMCONTRATO. With none, it creates one from the
     * default VO plus CODPROD, QTDEPREVISTA and NUMCONTRATO. Otherwise it overwrites CODPROD and
     * QTDEPREVISTA on every row found. Missing source values are written as zero.
     */
    public void insertAlteraCodProd(DynamicVO novoDescVo) throws Exception, PersistenceException {

        Collection<PersistentLocalEntity> buscaIteEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                new FinderWrapper("ProdutoServicoContrato2", " this.NUMCONTRATO = ? ", new Object[] { novoDescVo.asBigDecimalOrZero("NUMCONTRATO") }));

        if ((buscaIteEntity == null) || (buscaIteEntity.isEmpty())) {

            DynamicVO grupoEconomicoVO = null;
            grupoEconomicoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .getDefaultValueObjectInstance("ProdutoServicoContrato2");
            grupoEconomicoVO.setProperty("CODPROD", novoDescVo.asBigDecimalOrZero("CODPROD"));
            grupoEconomicoVO.setProperty("QTDEPREVISTA", novoDescVo.asBigDecimalOrZero("QTDEPREVISTA"));
            grupoEconomicoVO.setProperty("NUMCONTRATO", novoDescVo.asBigDecimalOrZero("NUMCONTRATO"));

            EntityFacadeFactory.getDWFFacade().createEntity("ProdutoServicoContrato2", (EntityVO) grupoEconomicoVO);

        } else {

            for (PersistentLocalEntity updIte : buscaIteEntity) {

                DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
                updIteVO.setProperty("CODPROD", novoDescVo.asBigDecimalOrZero("CODPROD"));
                updIteVO.setProperty("QTDEPREVISTA", novoDescVo.asBigDecimalOrZero("QTDEPREVISTA"));
                // Writing the VO back through setValueObject is what persists the changed fields.
                updIte.setValueObject((EntityVO) updIteVO);
            }

        }

    }

    /**
     * True when any ItensPesagem row of this contract belongs to a TGAPES weighing of TIPO '3'.
     */
    private boolean hasPesagemEmAndamento(DynamicVO vo) throws Exception {
        Collection<?> itensPesagem = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                new FinderWrapper("ItensPesagem",
                        "this.NUMCONTRATO = ? AND (SELECT COUNT(1) FROM TGAPES PES WHERE PES.TIPO = '3' AND PES.NUMPESAGEM = this.NUMPESAGEM) > 0",
                        new Object[] { vo.asBigDecimal("NUMCONTRATO") }));

        return itensPesagem.size() > 0;
    }

}
