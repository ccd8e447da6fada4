package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.RemoveException;

public class GestaoVerbaHelper {
    public static final int FORMA_PAG_REC_FINANCEIRO = 0;
    private static final BigDecimal GERADO = BigDecimal.valueOf(1);
    private static final BigDecimal NAO_GERADO = BigDecimal.valueOf(0);
    private static final BigDecimal CREDITO = BigDecimal.valueOf(1);
    private static final BigDecimal DEBITO = BigDecimal.valueOf(2);
    private static final BigDecimal RECEITA_FINANCEIRO = BigDecimal.valueOf(1);
    private static final BigDecimal DESPESA_FINANCEIRO = BigDecimal.valueOf(-1);
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    private static final String NAO_HA_PARCELAS_CADASTRADAS_IMPRESSAO = I18nServerSideBundle.getString("msgNaoHaParcCadImpr", GestaoVerbaHelper.class);
    private static final String SOMA_NAO_CORRESPONDE_VALOR = I18nServerSideBundle.getString("msgSomNaoCorVlrImpr", GestaoVerbaHelper.class);
    private static final String DT_LIMITE_MENOR_DT_VENC_FINANCEIRO = I18nServerSideBundle.getString("msgDtLimiteMenorDtVencFinanceiro", GestaoVerbaHelper.class);
    private static final String REMOVER_PARC_PARA_ALTERAR_OPERAC = I18nServerSideBundle.getString("msgRemoverParcelasParaAlterarOperac", GestaoVerbaHelper.class);

    public static final String MSG_ERR_ALTER_VLR_DEST_VERBA = "msgErrAlterarValorDestinacaoVerba";
    public static final String MSG_ERR_ALTER_VLR_DEST_DESP = "msgErrAlterarValorDestinacaoDespesa";
    public static final String MSG_ERR_ALTER_VLR_DEST_DESC = "msgErrAlterarValorDestinacaoDesconto";
    public static final String MSG_ERR_EXCLUIR_DEST_PROD = "msgErrExcluirDestinacaoProduto";
    public static final String MSG_ERR_ALTER_DEST_PROD = "msgErrAlterarDestinacaoProduto";

    public static final String JAPE_SESSION_DESTINACAO = "JAPE_SESSION_DESTINACAO";
    public static final String JAPE_SESSION_CREATING_UPDATING = "JAPE_SESSION_CREATING_UPDATING";

    public static final String OPERACAO_CREDITO = "0";
    public static final String OPERACAO_DEBITO = "1";

    public static final String NOTAS_VINCULADAS = "V";
    public static final String NOTAS_NAO_VINCULADAS = "NV";


    public static final String WEB_INF_RESOURCES_REPORTS_ACORDOVERBA_JRXML = "WEB-INF/resources/reports/ACORDOVERBA.jrxml";

    private static final List<String> COLUNAS_FINANCEIRO_HEAD_EMAIL = Arrays.asList(new String[]{"VLRDESDOB", "NUFIN",
            "DTVENC", "CODCTABCOINT", "ContaBancaria.DESCRICAO", "CODBCO", "Banco.NOMEBCO", "CODTIPTIT",
            "TipoTitulo.DESCRTIPTIT", "DHBAIXA"});
    private static final List<String> COLUNAS_ADICIONAIS_BONIF_VERBAS = Arrays.asList(new String[]{"VLRVINCULADO",
            "VLRPENDENTE", "VLRVINCULAR", "NUVINCULO"});
    private static final List<String> COLUNAS_ADICIONAIS_BONIF_NOTAS = Arrays.asList(new String[]{"VLRVINCULADO",
            "VLRPENDENTE", "VLRVINCULAR", "NUVINCULO", "VLRBONIFICADO"});
    private static final List<String> COLUNAS_ADICIONAIS_DEST_VERBAS = Arrays.asList(new String[]{"NUDESTINACAO",
            "VLRDISP", "VLRDEST", "VLRFINREC"});
    private static final List<String> COLUNAS_ADICIONAIS_DEST_FINANCEIROS = Arrays.asList(new String[]{"NUDESTINACAO",
            "VLRUTIL"});
    private static final List<String> COLUNAS_ADICIONAIS_DEST_DESCONTOS_PROMOCIONAIS = Arrays.asList(new String[]{"NUDESTINACAO",
            "POSSUISALDO"});
    private static final List<String> COLUNAS_ADICIONAIS_GERENCIA_VERBAS = Arrays.asList(new String[]{"VLRCREDITO",
            "VLRDEBITO", "VLRRECEBIDO", "VLRATRASO", "VLRRECEBER", "VLRRECEBER_TOTAL", "VLRPAGO", "VLRAPAGAR",
            "VLRDESTINADO", "VLRDESTINAR"});
    private static final List<String> COLUNAS_ADICIONAIS_GERENCIA_VERBAS_RECEBIMENTO = Arrays.asList(new String[]{"VLRRECEBIDO",
            "VLRRECEBER", "VLRATRASO"});
    private static final List<String> COLUNAS_ADICIONAIS_GERENCIA_VERBAS_DET_DESTINACAO = Arrays.asList(new String[]{"DHALTER",
            "TIPO"});

    private static final String TAG_QUEBRA_LINHA_HTML = "<br/>";
    private static final String TAG_ABERTURA_NEGRITO_HTML = "<b>";
    private static final String TAG_FECHAMENTO_NEGRITO_HTML = "</b>";

    public static final String VERBA_STATUS_ABERTA = "A";
    public static final String VERBA_STATUS_FECHADA = "F";

    public static final String FILTRO_PERS_VERBA = "filtroVerba";
    public static final String FILTRO_PERS_FINANCEIRO = "filtroFinanceiro";
    public static final String FILTRO_PERS_DESCONTO = "filtroDesconto";

    private static final String SEM_FRETE = "S";

    private static final String CUSMED = "G";

    private static Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<>();
    private static List<String> avisosGestaoVerba = new ArrayList<String>();

    public static void validarAtualizacaoVerba(DynamicVO newVo, DynamicVO oldVO, ModifingFields modifingFields, Timestamp horaAtualDB) throws Exception {
        if (horaAtualDB == null) {
            horaAtualDB = new Timestamp(System.currentTimeMillis());
        }
        // DTACORD defaults to the database time before validation, so it never counts as missing.
        if (newVo.asTimestamp("DTACORD") == null) {
            newVo.setProperty("DTACORD", horaAtualDB);
        }

        validarCamposObrigatorios(newVo, buildCamposObrigatorios());
        validarParceiro(newVo);
        validarContato(newVo);
        validarDataAcordoProgressivo(newVo);

        // The date-limit checks run only when DTLIMIT changes, so an existing past limit does not
        // block unrelated edits.
        if (modifingFields.isModifing("DTLIMIT")) {
            validarDataLimiteRetroativa(newVo);
            validarDataLimiteComFinanceiros(newVo);
        }

        // A value change is first checked against existing destination links and then for being
        // positive.
        if (modifingFields.isModifing("VLRVERBA")) {
            validarVinculoDestinacao(newVo.asBigDecimal("NUVERBA"), MSG_ERR_ALTER_VLR_DEST_VERBA);
            validarValorVerba(newVo);
        }

        validarNatureza(newVo);

        validarTipoOperacao(newVo);

        validarCentroResultado(newVo);

        if (modifingFields.isModifing("OPERAC")) {
            validarOperacao(newVo);
        }

        // Errors while cloning are only printed. The update goes on without the revision row.
        try {
            Map<String, String> camposHistoricos = GestaoVerbaHelper.getCamposHistoricos();
            clonarVerba(camposHistoricos, newVo, oldVO, modifingFields, horaAtualDB);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void validarInsercaoVerba(DynamicVO newVo, Timestamp horaAtualBD) throws Exception {
        if (horaAtualBD == null) {
            horaAtualBD = new Timestamp(System.currentTimeMillis());
        }
        newVo.setProperty("DHALTER", horaAtualBD);
        newVo.setProperty("CODUSUULTALT", AuthenticationInfo.getCurrent().getUserID());

        if(StringUtils.isEmpty(newVo.asString("STATUS"))){
            newVo.setProperty("STATUS", VERBA_STATUS_ABERTA);
        }

        // A NUREVIS read as null or zero for this NUVERBA makes the new row revision 1. Otherwise
        // the incoming NUREVIS is kept.
        BigDecimal nurevis = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("NUREVIS", "TGFGEV", "NUVERBA = :NUVERBA", newVo.asBigDecimal("NUVERBA")));
        if(BigDecimalUtil.isNullOrZero(nurevis)){
            newVo.setProperty("NUREVIS", BigDecimal.ONE);
        }
        if (newVo.asTimestamp("DTACORD") == null) {
            newVo.setProperty("DTACORD", horaAtualBD);
        }

        validarCamposObrigatorios(newVo, GestaoVerbaHelper.buildCamposObrigatorios());
        validarParceiro(newVo);
        validarContato(newVo);
        validarDataAcordoProgressivo(newVo);
        validarDataLimiteRetroativa(newVo);
        validarValorVerba(newVo);
        validarNatureza(newVo);
        validarTipoOperacao(newVo);
        validarCentroResultado(newVo);
    }

    /**
     * Keys are field names and values are the labels shown to the user. HashMap iteration makes
     * the order of the listed missing fields unspecified.
     */
    private static Map<String, String> buildCamposObrigatorios() {
        Map<String, String> camposObrigatorios = new HashMap<>();
        camposObrigatorios.put("OPERAC", "Operação");
        camposObrigatorios.put("CODEMP", "Empresa");
        camposObrigatorios.put("CODPARC", "Parceiro");
        camposObrigatorios.put("VLRVERBA", "Valor da Verba");
        camposObrigatorios.put("FORMPAGREC", "Forma de Pagamento");
        return camposObrigatorios;
    }

    /**
     * The order matters. The pre-agreement check throws first if financial titles exist. Then
     * settled titles block the delete. Then every revision row of the NUVERBA is removed. Only
     * after that is the pre-agreement unlinked.
     */
    public static void validarDelete(DynamicVO newVo) throws Exception, RemoveException {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal nuPreAcordo = validarPreAcordo(newVo.asBigDecimal("NUVERBA"), newVo.asString("STATUS"));

        verificarFinanceirosBaixados(newVo.asBigDecimal("NUVERBA"));

        // Matches all rows sharing this NUVERBA, so every revision is removed, not only the one
        // being deleted.
        FinderWrapper finderRegistrosAntigos = new FinderWrapper("Verbas", "this.NUVERBA = ?", newVo.asBigDecimal("NUVERBA"));
        finderRegistrosAntigos.setIgnoreEntityCriteria(true);
        Collection<PersistentLocalEntity> registrosAntigos = entityFacade.findByDynamicFinder(finderRegistrosAntigos);
        Iterator<PersistentLocalEntity> registros = registrosAntigos.iterator();

        while (registros.hasNext()) {
            PersistentLocalEntity gestaoVerba = registros.next();
            gestaoVerba.remove();
        }

        if (nuPreAcordo.compareTo(BigDecimal.ZERO) > 0) {
            deletarNuVerbaPreAcordo(nuPreAcordo);
        }

    }

    /**
     * Returns 0 when no pre-agreement points to this verba. Otherwise it throws if any financial
     * title, provisional or real, is linked.
     */
    public static BigDecimal validarPreAcordo(BigDecimal nuVerba, String status) throws Exception {

        BigDecimal nuPreAcordo = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("NUPREACORDO", "TGFGVP", "NUVERBA = ?", nuVerba));

        if (nuPreAcordo.compareTo(BigDecimal.ZERO) > 0) {

            verificarFinanceirosPreAcordo(nuVerba, status, nuPreAcordo);

        }
        return nuPreAcordo;
    }

    /**
     * Unlinks the pre-agreement by nulling its NUVERBA. Failures are only printed, so the verba
     * delete is not rolled back by them.
     */
    public static void deletarNuVerbaPreAcordo(BigDecimal nuPreAcordo) throws Exception {
        try {
            JapeWrapper preAcordoDAO = JapeFactory.dao("PreAcordoVerba");
            FluidUpdateVO vo = preAcordoDAO.prepareToUpdateByPK(nuPreAcordo);
            vo.set("NUVERBA", null).update();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void verificarFinanceirosPreAcordo(BigDecimal nuVerba, String status, BigDecimal nuPreAcordo) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUVERBA = ?", nuVerba));
        if (!financeiros.isEmpty()) {
            throw SKError.registry(TSLevel.WARNING, "", new Exception(
                    "A Verba possui um pré-acordo de número " + nuPreAcordo + " e títulos financeiros (provisão ou real) vinculados a ela, impossibilitando a ação." +
                            " <br><br><b>Para exclusão, será necessário deletar o(s) título(s)</b>"));
        }
    }

    /**
     * A title with DHBAIXA set counts as settled, and a single one blocks deletion.
     */
    private static void verificarFinanceirosBaixados(BigDecimal nuVerba) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUVERBA = ? AND this.DHBAIXA is not null", nuVerba));
        if (!financeiros.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07541", new Exception("Não é possível excluir verba com parcelas baixadas."));
        }
    }

    /**
     * Runs after validation on every update. A closed verba (STATUS "F") whose change touches a
     * historical field is not edited in place. A copy carrying the new values is inserted as a new
     * revision, and the current row is reset to its old historical values. Any other change only
     * stamps DHALTER and CODUSUULTALT.
     */
    public static void clonarVerba(Map<String, String> camposHistoricos, DynamicVO newVO, DynamicVO oldVO, ModifingFields modifingFields, Timestamp horaAtualDB) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        boolean clonarVo = false;
        // A single modified field found among the historical fields is enough to require a clone.
        for (String campoModificado : modifingFields.keySet()) {
            if (camposHistoricos.containsKey(campoModificado)) {
                clonarVo = true;
                break;
            }
        }

        // The status is read from the old VO, so the edit that closes a verba does not itself
        // produce a revision.
        String status = oldVO.asString("STATUS");

        if (clonarVo && VERBA_STATUS_FECHADA.equals(status)) {


            DynamicVO cloneVO = newVO.buildClone();

            // The revision number is one above the highest stored for this NUVERBA. For example, a
            // stored maximum of 3 gives 4, and no stored rows gives 0 + 1 = 1.
            BigDecimal maxNuRevisao = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(NUREVIS)", "TGFGEV", "NUVERBA = :NUVERBA", newVO.asBigDecimal("NUVERBA")));

            cloneVO.setProperty("NUREVIS", maxNuRevisao.add(BigDecimal.ONE));
            // The key is cleared so createEntity inserts a new row instead of matching the
            // existing one.
            cloneVO.setPrimaryKey(null);

            PersistentLocalEntity gestaoVerba = entityFacade.createEntity("Verbas", (EntityVO) cloneVO);

            // The new row's key is put in the session under "Verbas.NEW_KEY" for later steps of
            // the same session.
            JapeSession.putProperty("Verbas.NEW_KEY", gestaoVerba.getPrimaryKey());

            Iterator<?> propriedades = oldVO.iterator();
            while (propriedades.hasNext()) {
                VOProperty voProperty = (VOProperty) propriedades.next();
                if (camposHistoricos.containsKey(voProperty.getName())) {
                    // Only historical fields are restored from the old VO. Non-historical edits
                    // still reach the current row.
                    newVO.setProperty(voProperty.getName(), voProperty.getValue());
                }

            }
            // Marks the modified fields for reevaluation, because historical fields were
            // overwritten above.
            modifingFields.setReavaliate(true);
        } else {
            newVO.setProperty("DHALTER", horaAtualDB);
            newVO.setProperty("CODUSUULTALT", AuthenticationInfo.getCurrent().getUserID());
        }
    }


    /**
     * Returns the TGFGEV column names that do not have a "historico" property with value 'N'. Only
     * the keys are used and every value is null. On error it returns whatever was collected before
     * the failure, possibly an empty map, which means no update triggers a clone.
     */
    public static Map<String, String> getCamposHistoricos() {
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        ResultSet rs = null;

        Map<String, String> camposHistoricos = new HashMap<String, String>();
        try {

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql("     CAM.NOMECAMPO ");
            query.appendSql(" FROM ");
            query.appendSql("     TDDCAM CAM ");
            query.appendSql(" WHERE ");
            query.appendSql("     CAM.NOMETAB = 'TGFGEV' AND ");
            query.appendSql("     NOT EXISTS(SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO AND UPPER(PCO.NOME) = UPPER('historico') AND PCO.VALOR LIKE 'N') ");

            rs = query.executeQuery();
            while (rs.next()) {
                camposHistoricos.put(rs.getString("NOMECAMPO"), null);
            }
            return camposHistoricos;
        } catch (Exception e) {

            e.printStackTrace();
            return camposHistoricos;

        } finally {
            // Statement, result set and session are released on both the success and the error
            // path.
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Every required field is read as BigDecimal and null counts as missing. All missing fields
     * are collected before one error is thrown.
     */
    private static void validarCamposObrigatorios(DynamicVO novaVerba, Map<String, String> camposObrigatorios) throws Exception {
        ArrayList<String> camposVazios = new ArrayList<>();
        Iterator<String> campos = camposObrigatorios.keySet().iterator();

        while (campos.hasNext()) {
            String campo = campos.next();
            BigDecimal valor = novaVerba.asBigDecimal(campo);
            if (valor == null) {
                camposVazios.add(camposObrigatorios.get(campo));
            }
        }

        if (camposVazios.size() > 0) {
            String msg = "";
            // Two or more missing fields produce a bold list, and exactly one produces a
            // single-field sentence.
            if (camposVazios.size() > 1) {
                msg = "Os seguintes campos são de preenchimento obrigatório:\n\n";

                for (String campo : camposVazios) {
                    msg = msg + "<b> " + campo + "</b>\n";
                }
                msg += "\nVerifique o preenchimento!";
            } else {
                msg = "O campo <b> " + camposVazios.get(0) + " </b>" + "é de preenchimento obrigatório.";
            }

            throw SKError.registry(TSLevel.ERROR, "CORE_E07542", new Exception(msg));
        }
    }

    private static void validarValorVerba(DynamicVO novaVerba) throws Exception {
        BigDecimal vlrVerba = novaVerba.asBigDecimal("VLRVERBA");
        // Null, zero and negative values are all rejected. For example, -5 fails the signum test
        // and 0 fails isNullOrZero.
        if (BigDecimalUtil.isNullOrZero(vlrVerba) || vlrVerba.signum() == -1) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07543", new Exception("O <b>Valor da Verba</b> deve ser maior que zero."));
        }

    }

    private static void validarDataLimiteRetroativa(DynamicVO novaVerba) throws Exception {

        // The past-date check is skipped when the session flag "gerar.verba.preAcordo" is set. It
        // defaults to false.
        Boolean preAcordoVerba = JapeSession.getPropertyAsBoolean("gerar.verba.preAcordo", false);
        if (!preAcordoVerba) {
            Timestamp dtLimite = novaVerba.asTimestamp("DTLIMIT");
            // Only dates are compared, so a limit equal to today passes and only earlier days are
            // rejected.
            if (dtLimite != null && TimeUtils.compareOnlyDates(dtLimite, TimeUtils.getNow()) < 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07544", new Exception("A <b>Dt. Limite</b> não pode ser menor que a data atual"));
            }
        }
    }

    /**
     * DTLIMIT may not fall before the latest due date of the verba's financial titles. With no
     * titles, any limit passes.
     */
    private static void validarDataLimiteComFinanceiros(DynamicVO novaVerba) throws Exception {
        Timestamp dtLimite = novaVerba.asTimestamp("DTLIMIT");
        if (dtLimite != null) {
            FinderWrapper finder = new FinderWrapper("Financeiro", " this.NUVERBA = ? ", new Object[]{novaVerba.asBigDecimal("NUVERBA")});
            // Descending order makes the first row the latest due date. For example, with titles
            // due on the 5th and the 20th, a limit on the 19th fails and one on the 20th passes.
            finder.setOrderBy(" this.DTVENC DESC ");
            Collection<DynamicVO> financeiros = getFinanceirosVerba(finder);
            if (!financeiros.isEmpty()) {
                DynamicVO finVO = (DynamicVO) financeiros.iterator().next();
                if (TimeUtils.compareOnlyDates(dtLimite, finVO.asTimestamp("DTVENC")) < 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E07545", new Exception(DT_LIMITE_MENOR_DT_VENC_FINANCEIRO));
                }
            }
        }
    }

}
