/*
 * Business rules for verbas, which are stored as numbered revisions in TGFGEV. The validation
 * methods take the new value object (and, on update, the old one and the modified fields) for
 * insert, update and delete; updating a closed verba in a historical field writes a new revision.
 * Service methods confirm a verba against its financial parcels, print or e-mail its agreement
 * report, and build listing queries by filling placeholders in SQL templates loaded from the class
 * path. Linking settles parcels and records the links, while destination splits verba values among
 * expenses, promotions or cost reductions, may request approval above a limit and can generate
 * notes. Approval requests and warnings build up in static lists until they are drained.
 */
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
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modelcore.util.ReportManager;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.XMLUtils;
import java.io.InputStream;
import java.sql.SQLException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import org.jdom.Element;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import java.sql.ResultSetMetaData;
import com.meldaria.util.ValidadorEmail;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.ObjectNotFoundException;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import com.meldaria.util.CollectionUtils;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.exceptions.DestinacaoVerbasException;
import javax.ejb.FinderException;
import java.util.stream.Collectors;
import java.util.Calendar;
import br.com.meldaria.modelcore.comercial.util.TipoCusto;

public class GestaoVerbaHelper {
    /**
     * Value 0 of FORMPAGREC, which getVerbaFormaPag shows with the financial payment-form label.
     */
    public static final int FORMA_PAG_REC_FINANCEIRO = 0;
	/**
	 * Flags stored in VinculoVerbaFinanceiro.GERADO: 1 marks a counter-entry created by
	 * gerarFinanceiroBaixado and 0 an existing parcel settled by baixaFinanceiro.
	 * desvincularFinanceiros deletes only the parcels flagged 1 after reversing their settlement.
	 */
	private static final BigDecimal GERADO = BigDecimal.valueOf(1);
    private static final BigDecimal NAO_GERADO = BigDecimal.valueOf(0);
    private static final BigDecimal CREDITO = BigDecimal.valueOf(1);
    private static final BigDecimal DEBITO = BigDecimal.valueOf(2);
    /**
     * RECDESP values compared in confirmarVerba: OPERAC 0 expects receivable parcels (1) and any
     * other OPERAC expects payable parcels (-1).
     */
    private static final BigDecimal RECEITA_FINANCEIRO = BigDecimal.valueOf(1L);
    private static final BigDecimal DESPESA_FINANCEIRO = BigDecimal.valueOf(-1);
	/**
	 * A 64-digit HALF_UP context for the divisions in gerarFinanceiroBaixado and
	 * getNovoCustoMedio, so quotients such as 50/3 are rounded instead of throwing for a
	 * non-terminating expansion.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Localized texts resolved once, when the class loads. imprimirAcordoVerbaAvulsa returns the
     * first two; validarDataLimiteComFinanceiros and validarOperacao throw the others.
     */
    private static final String NAO_HA_PARCELAS_CADASTRADAS_IMPRESSAO = I18nServerSideBundle.getString("msgNaoHaParcCadImpr", GestaoVerbaHelper.class);
    private static final String SOMA_NAO_CORRESPONDE_VALOR = I18nServerSideBundle.getString("msgSomNaoCorVlrImpr", GestaoVerbaHelper.class);
    private static final String DT_LIMITE_MENOR_DT_VENC_FINANCEIRO = I18nServerSideBundle.getString("msgDtLimiteMenorDtVencFinanceiro", GestaoVerbaHelper.class);
    private static final String REMOVER_PARC_PARA_ALTERAR_OPERAC = I18nServerSideBundle.getString("msgRemoverParcelasParaAlterarOperac", GestaoVerbaHelper.class);

    /**
     * Message keys passed to validarVinculoDestinacao, which uses the key both to choose the
     * lookup (by verba, expense, promotion or note) and as the I18n text of the error.
     */
    public static final String MSG_ERR_ALTER_VLR_DEST_VERBA = "msgErrAlterarValorDestinacaoVerba";
    public static final String MSG_ERR_ALTER_VLR_DEST_DESP = "msgErrAlterarValorDestinacaoDespesa";
    public static final String MSG_ERR_ALTER_VLR_DEST_DESC = "msgErrAlterarValorDestinacaoDesconto";
    public static final String MSG_ERR_EXCLUIR_DEST_PROD = "msgErrExcluirDestinacaoProduto";
    public static final String MSG_ERR_ALTER_DEST_PROD = "msgErrAlterarDestinacaoProduto";

    /**
     * JapeSession property keys. The first holds the destination element written by
     * putDestinacaoInSession and cleared by removeDestinacaoFromSession; the second holds the flag
     * that setCreatingUpdatingDest writes and isCreatingUpdatingDest reads.
     */
    public static final String JAPE_SESSION_DESTINACAO = "JAPE_SESSION_DESTINACAO";
    public static final String JAPE_SESSION_CREATING_UPDATING = "JAPE_SESSION_CREATING_UPDATING";

    /**
     * String forms of OPERAC. 0 is credit and 1 is debit, which matches the labels chosen in
     * getModeloEmailVariables and the "0" tests in the filter builders.
     */
    public static final String OPERACAO_CREDITO = "0";
    public static final String OPERACAO_DEBITO = "1";

    /**
     * Values of the NOTASVINC filter attribute in buildFiltrosSqlNotas: V keeps notes that have a
     * link and NV keeps notes without one.
     */
    public static final String NOTAS_VINCULADAS = "V";
    public static final String NOTAS_NAO_VINCULADAS = "NV";


    public static final String WEB_INF_RESOURCES_REPORTS_ACORDOVERBA_JRXML = "WEB-INF/resources/reports/ACORDOVERBA.jrxml";

    /**
     * Parcel columns of the HTML table in the agreement e-mail, in display order. A name with a
     * dot is read from a related entity of the parcel, such as the bank account description.
     */
    private static final List<String> COLUNAS_FINANCEIRO_HEAD_EMAIL = Arrays.asList(new String[]{"VLRDESDOB", "NUFIN",
            "DTVENC", "CODCTABCOINT", "ContaBancaria.DESCRICAO", "CODBCO", "Banco.NOMEBCO", "CODTIPTIT",
            "TipoTitulo.DESCRTIPTIT", "DHBAIXA"});
	/**
	 * Extra columns of each listing. The query produces them but the entity does not define them,
	 * so fillColunasAdicionais copies them from the raw row into each output element.
	 */
	private static final List<String> COLUNAS_ADICIONAIS_BONIF_VERBAS = Arrays.asList("VLRVINCULADO","VLRPENDENTE","VLRVINCULAR", "NUVINCULO");
	private static final List<String> COLUNAS_ADICIONAIS_BONIF_NOTAS = Arrays.asList("VLRVINCULADO", "VLRPENDENTE", "VLRVINCULAR", "NUVINCULO", "VLRBONIFICADO");
    private static final List<String> COLUNAS_ADICIONAIS_DEST_VERBAS = Arrays.asList(new String[]{"NUDESTINACAO",
            "VLRDISP", "VLRDEST", "VLRFINREC"});
	private static final List<String> COLUNAS_ADICIONAIS_DEST_FINANCEIROS = Arrays.asList("NUDESTINACAO", "VLRUTIL");
    private static final List<String> COLUNAS_ADICIONAIS_DEST_DESCONTOS_PROMOCIONAIS = Arrays.asList(new String[]{"NUDESTINACAO",
            "POSSUISALDO"});
    /**
     * Summary columns of the gerência listing, filled by the GerenciaVerbas template and copied
     * into each verba element.
     */
    private static final List<String> COLUNAS_ADICIONAIS_GERENCIA_VERBAS = Arrays.asList(new String[]{"VLRCREDITO",
            "VLRDEBITO", "VLRRECEBIDO", "VLRATRASO", "VLRRECEBER", "VLRRECEBER_TOTAL", "VLRPAGO", "VLRAPAGAR",
            "VLRDESTINADO", "VLRDESTINAR"});
    private static final List<String> COLUNAS_ADICIONAIS_GERENCIA_VERBAS_RECEBIMENTO = Arrays.asList(new String[]{"VLRRECEBIDO",
            "VLRRECEBER", "VLRATRASO"});
    /**
     * Detail columns of filtrarGerenciaVerbasDetDestinacao: the master's change time and the
     * translated destination type label.
     */
    private static final List<String> COLUNAS_ADICIONAIS_GERENCIA_VERBAS_DET_DESTINACAO = Arrays.asList(new String[]{"DHALTER",
            "TIPO"});

    private static final String TAG_QUEBRA_LINHA_HTML = "<br/>";
    private static final String TAG_ABERTURA_NEGRITO_HTML = "<b>";
    private static final String TAG_FECHAMENTO_NEGRITO_HTML = "</b>";

    /**
     * STATUS values. validarInsercaoVerba defaults to A, confirmarVerba sets F, and clonarVerba
     * opens a new revision only for F verbas.
     */
    public static final String VERBA_STATUS_ABERTA = "A";
    public static final String VERBA_STATUS_FECHADA = "F";

    /**
     * Keys accepted by getFilterInfo to choose the root entity and the table aliases of a
     * personalized filter.
     */
    public static final String FILTRO_PERS_VERBA = "filtroVerba";
    public static final String FILTRO_PERS_FINANCEIRO = "filtroFinanceiro";
    public static final String FILTRO_PERS_DESCONTO = "filtroDesconto";

    private static final String SEM_FRETE = "S";

    /**
     * The same literal that getNovoCustoMedio passes to ComercialUtils.obtemPrecoCusto.
     */
    private static final String CUSMED = "G";

    /**
     * Static, so every call in the JVM shares it. validaLiberacaoLimite appends approval requests,
     * and aplicaLiberacoesSolicitadas writes them into a response and then clears the list.
     */
    private static Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
	/**
	 * Warnings added by validaVinculoDescontoPromocional and emptied by aplicarAvisos; also static
	 * and shared across calls.
	 */
	private static List<String> avisosGestaoVerba = new ArrayList<>();

    /**
     * Update path. It defaults DTACORD, checks required fields and related records, runs the
     * limit-date checks only when DTLIMIT changed and the destination and value checks only when
     * VLRVERBA changed, then passes on to clonarVerba. A null database time falls back to the JVM
     * clock.
     */
    public static void validarAtualizacaoVerba(DynamicVO newVo, DynamicVO oldVO, ModifingFields modifingFields, Timestamp horaAtualDB) throws Exception {
        if (horaAtualDB == null) {
            horaAtualDB = new Timestamp(System.currentTimeMillis());
        }
        if (newVo.asTimestamp("DTACORD") == null) {
            newVo.setProperty("DTACORD", horaAtualDB);
        }

        validarCamposObrigatorios(newVo, buildCamposObrigatorios());
        validarParceiro(newVo);
        validarContato(newVo);
        validarDataAcordoProgressivo(newVo);

        // The limit-date checks run only when DTLIMIT changes, so editing other fields of a verba
        // whose limit is already past is still allowed.
        if (modifingFields.isModifing("DTLIMIT")) {
            validarDataLimiteRetroativa(newVo);
            validarDataLimiteComFinanceiros(newVo);
        }

        // A value change is refused while any destination references this verba; that check runs
        // before the value range is checked.
        if (modifingFields.isModifing("VLRVERBA")) {
            validarVinculoDestinacao(newVo.asBigDecimal("NUVERBA"), MSG_ERR_ALTER_VLR_DEST_VERBA);
            validarValorVerba(newVo);
        }

        validarNatureza(newVo);

        validarTipoOperacao(newVo);

        validarCentroResultado(newVo);

        // OPERAC may change only while the verba has no parcels, since confirmarVerba matches
        // parcel RECDESP against the operation.
        if (modifingFields.isModifing("OPERAC")) {
            validarOperacao(newVo);
        }

        // Revision errors are printed and swallowed, so the update goes on even if no clone was
        // created.
        try {
            Map<String, String> camposHistoricos = GestaoVerbaHelper.getCamposHistoricos();
            clonarVerba(camposHistoricos, newVo, oldVO, modifingFields, horaAtualDB);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Insert path. It stamps DHALTER and the current user, defaults STATUS to A and DTACORD to
     * now, then runs every validation, including the retroactive limit date. Unlike the update
     * path, it never clones a revision.
     */
    public static void validarInsercaoVerba(DynamicVO newVo, Timestamp horaAtualBD) throws Exception {
        if (horaAtualBD == null) {
            horaAtualBD = new Timestamp(System.currentTimeMillis());
        }
        newVo.setProperty("DHALTER", horaAtualBD);
        newVo.setProperty("CODUSUULTALT", AuthenticationInfo.getCurrent().getUserID());

        if(StringUtils.isEmpty(newVo.asString("STATUS"))){
            newVo.setProperty("STATUS", VERBA_STATUS_ABERTA);
        }

        // NUREVIS becomes 1 only when no stored row for this NUVERBA has a non-zero revision;
        // otherwise the incoming value is kept.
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
     * Field name mapped to a label. validarCamposObrigatorios reads each key with asBigDecimal, so
     * a missing value is detected by a null number.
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
     * Deletion is blocked if a pre-agreement exists while parcels are linked, or if any parcel is
     * settled. After that, every revision row of the verba is removed, and last of all the
     * pre-agreement's NUVERBA is cleared.
     */
    public static void validarDelete(DynamicVO newVo) throws Exception, RemoveException {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal nuPreAcordo = validarPreAcordo(newVo.asBigDecimal("NUVERBA"), newVo.asString("STATUS"));

        verificarFinanceirosBaixados(newVo.asBigDecimal("NUVERBA"));

        // ignoreEntityCriteria lets the finder return every revision and not just those matched by
        // the entity's default criteria, so all revisions go together.
        FinderWrapper finderRegistrosAntigos = new FinderWrapper("Verbas", "this.NUVERBA = ?", newVo.asBigDecimal("NUVERBA"));
        finderRegistrosAntigos.setIgnoreEntityCriteria(true);
        Collection<PersistentLocalEntity> registrosAntigos = entityFacade.findByDynamicFinder(finderRegistrosAntigos);
        Iterator<PersistentLocalEntity> registros = registrosAntigos.iterator();

        while (registros.hasNext()) {
            PersistentLocalEntity gestaoVerba = registros.next();
            gestaoVerba.remove();
        }

        // Runs after the removals, and only when validarPreAcordo found a pre-agreement number
        // above zero.
        if (nuPreAcordo.compareTo(BigDecimal.ZERO) > 0) {
            deletarNuVerbaPreAcordo(nuPreAcordo);
        }

    }

    /**
     * Returns the TGFGVP pre-agreement number of the verba, or 0 when there is none. It throws
     * when that pre-agreement exists and the verba still has any parcel.
     */
    public static BigDecimal validarPreAcordo(BigDecimal nuVerba, String status) throws Exception {

        BigDecimal nuPreAcordo = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("NUPREACORDO", "TGFGVP", "NUVERBA = ?", nuVerba));

        if (nuPreAcordo.compareTo(BigDecimal.ZERO) > 0) {

            verificarFinanceirosPreAcordo(nuVerba, status, nuPreAcordo);

        }
        return nuPreAcordo;
    }

    /**
     * Unlinks the pre-agreement by writing null to its NUVERBA. Failures are printed and not
     * passed on, so the delete that called it still completes.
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

    /**
     * Any parcel, provisional or real, that is linked to the verba blocks the action; the message
     * tells the user to delete the parcels first.
     */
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
     * Only settled parcels (DHBAIXA filled) block deletion here; unsettled parcels are left to the
     * other checks.
     */
    private static void verificarFinanceirosBaixados(BigDecimal nuVerba) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUVERBA = ? AND this.DHBAIXA is not null", nuVerba));
        if (!financeiros.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07541", new Exception("Não é possível excluir verba com parcelas baixadas."));
        }
    }

    /**
     * A new revision is created only when the stored status is F and at least one modified field
     * is in camposHistoricos. The clone carries the new values, NUREVIS = max + 1 (a stored max of
     * 3 gives 4), and its key is published as Verbas.NEW_KEY. The row being updated gets its
     * historical fields reset from oldVO, so the edit appears only in the new revision. In every
     * other case the update is simply stamped with DHALTER and the user.
     */
    public static void clonarVerba(Map<String, String> camposHistoricos, DynamicVO newVO, DynamicVO oldVO, ModifingFields modifingFields, Timestamp horaAtualDB) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        boolean clonarVo = false;
        for (String campoModificado : modifingFields.keySet()) {
            if (camposHistoricos.containsKey(campoModificado)) {
                clonarVo = true;
                break;
            }
        }

        // The status comes from oldVO, so an update that itself sets STATUS to F does not clone in
        // that same update.
        String status = oldVO.asString("STATUS");

        if (clonarVo && VERBA_STATUS_FECHADA.equals(status)) {


            DynamicVO cloneVO = newVO.buildClone();

            BigDecimal maxNuRevisao = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(NUREVIS)", "TGFGEV", "NUVERBA = :NUVERBA", newVO.asBigDecimal("NUVERBA")));

            cloneVO.setProperty("NUREVIS", maxNuRevisao.add(BigDecimal.ONE));
            // Clearing the key makes createEntity insert a new row instead of addressing the
            // revision being edited.
            cloneVO.setPrimaryKey(null);

            PersistentLocalEntity gestaoVerba = entityFacade.createEntity("Verbas", (EntityVO) cloneVO);

            JapeSession.putProperty("Verbas.NEW_KEY", gestaoVerba.getPrimaryKey());

            Iterator<?> propriedades = oldVO.iterator();
            while (propriedades.hasNext()) {
                VOProperty voProperty = (VOProperty) propriedades.next();
                if (camposHistoricos.containsKey(voProperty.getName())) {
                    newVO.setProperty(voProperty.getName(), voProperty.getValue());
                }

            }
            // Marks the modified-fields set for re-evaluation, because newVO was rewritten after
            // the listener received it.
            modifingFields.setReavaliate(true);
        } else {
            newVO.setProperty("DHALTER", horaAtualDB);
            newVO.setProperty("CODUSUULTALT", AuthenticationInfo.getCurrent().getUserID());
        }
    }


    /**
     * The keys are every TGFGEV column in the data dictionary except those whose historico
     * property has the value N; the map values are always null. On a query error it returns what
     * was read so far, possibly empty, and an empty map disables cloning.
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
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Collects the label of every field whose numeric value is null. One missing field gives a
     * one-sentence message and several give a list. The list order follows HashMap iteration, not
     * the order in which the fields were added.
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

    /**
     * Null, zero and negative values are all refused.
     */
    private static void validarValorVerba(DynamicVO novaVerba) throws Exception {
        BigDecimal vlrVerba = novaVerba.asBigDecimal("VLRVERBA");
        if (BigDecimalUtil.isNullOrZero(vlrVerba) || vlrVerba.signum() == -1) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07543", new Exception("O <b>Valor da Verba</b> deve ser maior que zero."));
        }

    }

    /**
     * Skipped while the session flag gerar.verba.preAcordo is true. Otherwise a limit date before
     * today, comparing dates only, is refused; today itself is allowed.
     */
    private static void validarDataLimiteRetroativa(DynamicVO novaVerba) throws Exception {

        Boolean preAcordoVerba = JapeSession.getPropertyAsBoolean("gerar.verba.preAcordo", false);
        if (!preAcordoVerba) {
            Timestamp dtLimite = novaVerba.asTimestamp("DTLIMIT");
            if (dtLimite != null && TimeUtils.compareOnlyDates(dtLimite, TimeUtils.getNow()) < 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07544", new Exception("A <b>Dt. Limite</b> não pode ser menor que a data atual"));
            }
        }
    }

    /**
     * Parcels are sorted by due date descending, so only the latest due date is compared: a limit
     * on day 10 with a parcel due on day 15 is refused. Without a limit date or without parcels
     * there is no check.
     */
    private static void validarDataLimiteComFinanceiros(DynamicVO novaVerba) throws Exception {
        Timestamp dtLimite = novaVerba.asTimestamp("DTLIMIT");
        if (dtLimite != null) {
            FinderWrapper finder = new FinderWrapper("Financeiro", " this.NUVERBA = ? ", new Object[]{novaVerba.asBigDecimal("NUVERBA")});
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


    /**
     * Deletes one parcel of a verba using XML attributes. Nothing happens when either number is
     * missing or the parcel is settled. A parcel that does not exist counts as not settled, and
     * the removal then matches nothing.
     */
    public static void excluirFinanceiro(Element params) throws Exception {
        BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUFIN");
        BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");
        if (!BigDecimalUtil.isEmpty(nuFin) && !BigDecimalUtil.isEmpty(nuVerba) && financeiroNaoFoiBaixado(nuFin, nuVerba)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            dwfFacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ? AND this.NUVERBA = ?", new Object[]{nuFin, nuVerba}));
        }

    }

    /**
     * Closes a revision. It needs parcels, a matching total, and success of the optional e-mail
     * and print steps; then it sets STATUS F on the verba and PROVISAO N on every parcel. Each
     * refusal is reported in the mensagem attribute of the returned element, not by an exception.
     */
    public static Element confirmarVerba(byte[] acordoVerbaImpr, byte[] acordoVerbaEnv, Element params) throws Exception {
        Element retorno = new Element("retorno");
        BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");
        BigDecimal nuRevisao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUREVIS");
        if (!BigDecimalUtil.isEmpty(nuVerba) && !BigDecimalUtil.isEmpty(nuRevisao)) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Collection<PersistentLocalEntity> financeiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUVERBA = ?", new Object[]{nuVerba}));
            if (financeiros.isEmpty()) {
                retorno.setAttribute("mensagem", "As parcelas deverão ser definidas na Aba Financeiro para confirmar a verba.");
            } else {
                PersistentLocalEntity verbaEntity = getVerbaEntity(nuVerba, nuRevisao);
                if (verbaEntity == null) {
                    retorno.setAttribute("mensagem", "Verba Entity não pode ser null.");
                } else {
                    DynamicVO verba = (DynamicVO)verbaEntity.getValueObject();
                    // Only parcels whose RECDESP matches the operation are added up: OPERAC 0
                    // takes receivables, anything else takes payables. With VLRVERBA 1000 and
                    // receivable parcels of 600 and 400 the totals match; an extra payable parcel
                    // would be ignored.
                    BigDecimal recDesp = verba.asBigDecimal("OPERAC").compareTo(BigDecimalUtil.valueOf("0")) == 0 ? RECEITA_FINANCEIRO : DESPESA_FINANCEIRO;
                    BigDecimal totalVerba = verba.asBigDecimal("VLRVERBA");
                    BigDecimal totalFinanceiro = getTotalFinanceiro(financeiros, recDesp);
                    if (!compararTotalVerbaComFinanceiro(totalVerba, totalFinanceiro)) {
                        retorno.setAttribute("mensagem", "A soma do valor das parcelas não corresponde ao valor da verba, revise a Aba Financeiro.");
                    } else if (verificarPrefImpressaoEnviaEmail(acordoVerbaImpr, acordoVerbaEnv, retorno, verba, params)) {
                        verba.setProperty("STATUS", "F");
                        verbaEntity.setValueObject((EntityVO)verba);
                        Iterator<PersistentLocalEntity> iterator = financeiros.iterator();

                        while(iterator.hasNext()) {
                            PersistentLocalEntity financeiroEntity = iterator.next();
                            DynamicVO financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
                            financeiroVO.setProperty("PROVISAO", "N");
                            financeiroEntity.setValueObject((EntityVO)financeiroVO);
                        }
                    }
                }
            }
        }

        return retorno;
    }

    /**
     * Runs the e-mail step first, then the print step, each only when its XML flag is set, and
     * returns false with a message at the first failure. An exception returns false without a
     * message, which still stops confirmarVerba from closing the verba.
     */
    private static boolean verificarPrefImpressaoEnviaEmail(byte[] acordoVerbaImpr, byte[] acordoVerbaEnv, Element retorno, DynamicVO verba, Element params) throws Exception {
        try {
            boolean imprimirAcordo = XMLUtils.getAttributeAsBoolean(params, "IMPRIMIRACORDO");
            boolean enviarEmailAcordo = XMLUtils.getAttributeAsBoolean(params, "ENVIAREMAILACORDO");
            if (enviarEmailAcordo) {
                if (!validarModeloDeAcordoObrigatorio(verba)) {
                    retorno.setAttribute("mensagem", "Por favor informar um <b>Modelo de Email</b> válido.");
                    return false;
                }

                if (!validarContatoObrigatorio(verba)) {
                    retorno.setAttribute("mensagem", "Por favor informar um <b>Contato</b> válido.");
                    return false;
                }

                // enviarVerbasPorEmail reads verba numbers from VERBA children, so the current
                // verba is added to params before the send.
                XMLUtils.addContentElement(params, "VERBA", verba.asBigDecimalOrZero("NUVERBA"));
                Element retornoEnvio = enviarVerbasPorEmail(acordoVerbaEnv, params);
                if (retornoEnvio.getAttribute("mensagem") != null && StringUtils.isNotEmpty(retornoEnvio.getAttribute("mensagem").getValue())) {
                    retorno.setAttribute("mensagem", retornoEnvio.getAttribute("mensagem").getValue());
                    return false;
                }

                if (retornoEnvio.getAttribute("emailEnviado") != null && StringUtils.isNotEmpty(retornoEnvio.getAttribute("emailEnviado").getValue())) {
                    String statusEnvio = retornoEnvio.getAttribute("emailEnviado").getValue();
                    if ("S".equals(statusEnvio)) {
                        retorno.setAttribute("emailEnviado", "S");
                    }
                }
            }

            if (!imprimirAcordo) {
                return true;
            }

            Element retornoImprimir = imprimirAcordoVerbaAvulsa(acordoVerbaImpr, params);
            if (retornoImprimir.getAttribute("mensagem") != null && StringUtils.isNotEmpty(retornoImprimir.getAttribute("mensagem").getValue())) {
                retorno.setAttribute("mensagem", retornoImprimir.getAttribute("mensagem").getValue());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Required-field checks for the e-mail step: a null or zero code counts as missing.
     */
    private static boolean validarModeloDeAcordoObrigatorio(DynamicVO novaVerba) {
        BigDecimal codModEmail = novaVerba.asBigDecimal("CODMODEMAIL");
        if (BigDecimalUtil.isNullOrZero(codModEmail)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean validarContatoObrigatorio(DynamicVO novaVerba) {
        BigDecimal codContato = novaVerba.asBigDecimal("CODCONT");
        if (BigDecimalUtil.isNullOrZero(codContato)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Uses compareTo, so 100.00 and 100.0 match. A value on either side that
     * BigDecimalUtil.isEmpty treats as empty never matches.
     */
    private static boolean compararTotalVerbaComFinanceiro(BigDecimal totalVerba, BigDecimal totalFinanceiro) {
        if (!BigDecimalUtil.isEmpty(totalVerba) && !BigDecimalUtil.isEmpty(totalFinanceiro)) {
            return totalVerba.compareTo(totalFinanceiro) == 0;
        } else {
            return false;
        }
    }

    /**
     * Adds up VLRDESDOB of the parcels whose RECDESP equals recDesp and skips the rest.
     */
    private static BigDecimal getTotalFinanceiro(Collection<PersistentLocalEntity> financeiros, BigDecimal recDesp) throws PersistenceException {
        BigDecimal total = BigDecimal.ZERO;

        PersistentLocalEntity financeiroEntity;
        DynamicVO financeiroVO;
        for(Iterator<PersistentLocalEntity> iterator = financeiros.iterator(); iterator.hasNext(); ) {
            financeiroEntity = iterator.next();
            financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
            if (financeiroVO.asBigDecimal("RECDESP").compareTo(recDesp) == 0) {
                total = total.add(financeiroVO.asBigDecimal("VLRDESDOB"));
            }
        }

        return total;
    }

    /**
     * Adds up VLRDESDOB of every parcel of the verba in TGFFIN, whatever its RECDESP; with no rows
     * the result is 0.
     */
    private static BigDecimal getTotalFinanceiro(BigDecimal nuVerba) throws Exception {
        BigDecimal total = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(VLRDESDOB)", "TGFFIN", "NUVERBA = ?", new Object[]{nuVerba}));
        return total;
    }

    /**
     * True when the parcel is absent or has no DHBAIXA; false only for a settled parcel.
     */
    private static boolean financeiroNaoFoiBaixado(BigDecimal nuFin, BigDecimal nuVerba) throws Exception {
        boolean financeiroNaoBaixado = true;
        DynamicVO financeiro = getFinanceiroVerba(nuFin, nuVerba);
        if (financeiro != null && financeiro.getProperty("DHBAIXA") != null) {
            financeiroNaoBaixado = false;
        }

        return financeiroNaoBaixado;
    }

    private static DynamicVO getFinanceiroVerba(BigDecimal nuFin, BigDecimal nuVerba) throws Exception {
        FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN = ? AND this.NUVERBA = ?", new Object[]{nuFin, nuVerba});
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
        return !financeiros.isEmpty() ? (DynamicVO)financeiros.iterator().next() : null;
    }

    /**
     * Finds one exact revision by number and revision, or null.
     */
    private static PersistentLocalEntity getVerbaEntity(BigDecimal nuVerba, BigDecimal nuRevisao) throws Exception {
        FinderWrapper finder = new FinderWrapper("Verbas", "this.NUVERBA = ? AND this.NUREVIS = ?", new Object[]{nuVerba, nuRevisao});
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> verbas = dwfFacade.findByDynamicFinder(finder);
        return !verbas.isEmpty() ? (PersistentLocalEntity)verbas.iterator().next() : null;
    }

    /**
     * Finds the highest NUREVIS of the verba through a correlated subquery, or null when the verba
     * has no rows.
     */
    private static PersistentLocalEntity getVerbaEntity(BigDecimal nuVerba) throws Exception {
        FinderWrapper finder = new FinderWrapper("Verbas", "this.NUVERBA = ? AND this.NUREVIS = (SELECT MAX(GEV.NUREVIS) FROM TGFGEV GEV WHERE GEV.NUVERBA = this.NUVERBA)", new Object[]{nuVerba});
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<PersistentLocalEntity> verbas = dwfFacade.findByDynamicFinder(finder);
        return !verbas.isEmpty() ? (PersistentLocalEntity)verbas.iterator().next() : null;
    }

    /**
     * An agreement date after today is refused; today is accepted.
     */
    private static void validarDataAcordoProgressivo(DynamicVO novaVerba) throws Exception {
        Timestamp dtAcordo = novaVerba.asTimestamp("DTACORD");
        if (dtAcordo != null && TimeUtils.compareOnlyDates(dtAcordo, TimeUtils.getNow()) > 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07546", new Exception("A <b>Dt. Acordo</b> não pode ser maior que a data atual"));
        }
    }

    /**
     * The result centre is required only when the parameter fin.exige.centroresultado.financeiro
     * is on; a null or zero CODCENCUS then raises the error.
     */
    private static void validarCentroResultado(DynamicVO novaVerba) throws Exception {
        boolean exigeCentroResultado = (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");
        BigDecimal codCentroResultado = novaVerba.asBigDecimal("CODCENCUS");
        if (BigDecimalUtil.isNullOrZero(codCentroResultado) && exigeCentroResultado) {
            String msg = "Erro na verba. O Centro de Resultado deve ser informado.\nO parâmetro 'EXIGCRCFR' está ligado.";
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07547", new Exception(msg));
        }
    }

    /**
     * Called only when OPERAC changes; any existing parcel blocks the change.
     */
    private static void validarOperacao(DynamicVO novaVerba) throws Exception {
        Collection<DynamicVO> financeiros = getFinanceirosVerba(novaVerba.asBigDecimal("NUVERBA"));
        if (!financeiros.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07548", new Exception(REMOVER_PARC_PARA_ALTERAR_OPERAC));
        }
    }

    /**
     * TIPOOPER is optional while gerar.verba.preAcordo is set in the session; otherwise a null or
     * zero operation type is refused.
     */
    private static void validarTipoOperacao(DynamicVO novaVerba) throws Exception {
        Boolean preAcordoVerba = JapeSession.getPropertyAsBoolean("gerar.verba.preAcordo", false);
        BigDecimal top = novaVerba.asBigDecimal("TIPOOPER");
        if (!preAcordoVerba && BigDecimalUtil.isNullOrZero(top)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07549", new Exception("Por favor informar um <b>Tipo de Operação</b> válido."));
        }
    }

    private static void validarNatureza(DynamicVO novaVerba) throws Exception {
        BigDecimal codNat = novaVerba.asBigDecimal("CODNAT");
        if (BigDecimalUtil.isNullOrZero(codNat)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07550", new Exception("Por favor informar uma <b>Natureza da Verba</b> válida."));
        }
    }

    /**
     * Checked only when a contact is given. The contact must exist under the composite key
     * (CODPARC, CODCONT), and any lookup failure is reported as a contact not registered for that
     * partner.
     */
    private static void validarContato(DynamicVO novaVerba) throws Exception {
        if (novaVerba.asBigDecimal("CODCONT") != null) {
            try {
                EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contato", new Object[]{novaVerba.asBigDecimalOrZero("CODPARC"), novaVerba.asBigDecimalOrZero("CODCONT")});
            } catch (Exception e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07551", new Exception("O contato " + novaVerba.asBigDecimalOrZero("CODCONT") + " não foi cadastrado para o parceiro " + novaVerba.asBigDecimalOrZero("CODPARC")));
            }
        }

    }

    /**
     * OPERAC 0 requires the partner's FORNECEDOR flag to be S and OPERAC 1 requires CLIENTE. A
     * null operation, or a flag with any other value, is refused.
     */
    private static void validarParceiro(DynamicVO novaVerba) throws Exception {
        boolean parceiroInvalido = true;
        BigDecimal operacao = novaVerba.asBigDecimal("OPERAC");
        if (operacao != null) {
            String filtro = "";
            if (operacao.compareTo(BigDecimal.ZERO) == 0) {
                filtro = "FORNECEDOR";
            } else if (operacao.compareTo(BigDecimal.ONE) == 0) {
                filtro = "CLIENTE";
            }

            String tipoParceiro = NativeSql.getString(filtro, "TGFPAR", "CODPARC = ?", new Object[]{novaVerba.asBigDecimalOrZero("CODPARC")});
            if ("S".equals(tipoParceiro)) {
                parceiroInvalido = false;
            }
        }

        if (parceiroInvalido) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07552", new Exception("<b>Tipo de parceiro inválido</b>\n\nPara operação do tipo Crédito, o parceiro será do tipo Fornecedor. Para operação do tipo Débito, o parceiro será do tipo Cliente"));
        }
    }

    /**
     * Overload that renders in the print service's byte form instead of PDF.
     */
    public static byte[] getAcordoVerbaByte(InputStream inputAcordoVerbaPadrao, Element message, BigDecimal nuVerba, BigDecimal nuRevisao, BigDecimal nuRelatorio) {
        return getAcordoVerbaByte(inputAcordoVerbaPadrao, message, nuVerba, nuRevisao, nuRelatorio, false);
    }

    /**
     * Renders the agreement for one revision. With a report number it fills that registered
     * report; otherwise it compiles the given JRXML stream. The result is a PDF or the bytes from
     * PrintConversionService. Errors are written into message's text and null is returned; a
     * missing verba or revision number returns null at once.
     */
    public static byte[] getAcordoVerbaByte(InputStream inputAcordoVerbaPadrao, Element message, BigDecimal nuVerba, BigDecimal nuRevisao, BigDecimal nuRelatorio, boolean exportarPdf) {
        JdbcWrapper jdbc = null;
        byte[] conteudo = null;
        JasperPrint jasperPrint = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            // Checked after the session is opened, so the finally block still closes it on this
            // early return.
            if (BigDecimalUtil.isEmpty(nuVerba) || BigDecimalUtil.isEmpty(nuRevisao)) {
                return conteudo;
            }

            Map<String, Object> reportParams;
            if (!BigDecimalUtil.isNullOrZero(nuRelatorio)) {
                Report modeloImpressao = ReportManager.getInstance().getReport(nuRelatorio, dwfEntityFacade);
                reportParams = buildReportParams(jdbc);
                reportParams.put("NUVERBA", nuVerba);
                reportParams.put("NUREVIS", nuRevisao);
                jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
                // A null print from the first attempt is built once more with the same parameters
                // and connection.
                if (jasperPrint == null) {
                    jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
                }

                if (exportarPdf) {
                    conteudo = JasperExportManager.exportReportToPdf(jasperPrint);
                } else {
                    conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
                }

                return conteudo;
            }

            // Sem modelo de impressão informado: usa o layout padrão do acordo
            JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
            // The compile profile follows the running application profile, so the same JRXML
            // compiles for either environment.
            reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ? JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
            JasperDesign design = JRXmlLoader.load(inputAcordoVerbaPadrao);
            JasperReport report = JasperReportsUtils.compileReport(design, reportProfile);
            reportParams = buildReportParams(jdbc);
            reportParams.put("NUVERBA", nuVerba);
            reportParams.put("NUREVIS", nuRevisao);
            jasperPrint = JasperFillManager.fillReport(report, reportParams, jdbc.getConnection());
            if (exportarPdf) {
                conteudo = JasperExportManager.exportReportToPdf(jasperPrint);
            } else {
                conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
            }
        } catch (SQLException e) {
            message.setText("Erro ao gerar consulta.\n" + e.getMessage());
            e.printStackTrace();
        } catch (ReportException e) {
            message.setText("Erro ao obter relatório.\n" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            message.setText("Erro no relatório.\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return conteudo;
    }

	/**
	 * Método para obter o relatório do acordo de verba para futura impressão.
	 * @param params - Parâmetros de entrada do relatório necessários para impressão.
	 *
	 */
	public static byte[] getAcordoVerbaByte(InputStream inputAcordoVerbaPadrao, Element params, boolean exportarPdf)  throws Exception
	{

		// Reads NUVERBA and NUREVIS from params, takes the report model CODMODVERB from the latest
		// revision, and delegates. The inner call reports its own errors through params' text and
		// returns null; only errors raised here are rethrown as registered errors.
		JdbcWrapper jdbc = null;

		byte[] conteudo = null;

		try
		{

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");

			BigDecimal nuRevisao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUREVIS");

			if (!BigDecimalUtil.isEmpty(nuVerba) && !BigDecimalUtil.isEmpty(nuRevisao) ) {

				DynamicVO verbaVo = getVerbaVO(nuVerba);

				if (verbaVo != null) {

					BigDecimal nuRelatorio = verbaVo.asBigDecimalOrZero("CODMODVERB");

					// The revision number comes from the request, while the report model comes
					// from the latest revision.
					conteudo = getAcordoVerbaByte(inputAcordoVerbaPadrao, params, nuVerba, nuRevisao, nuRelatorio, exportarPdf);
				}
			}

		} catch (SQLException e1) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07553", new Exception("Erro ao gerar consulta.\n" + e1.getMessage()));

		} catch (ReportException e2) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07554", new Exception("Erro ao obter relatório.\n" + e2.getMessage()));

		} catch (Exception e3) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07555", new Exception("Erro no relatório.\n" + e3.getMessage()));

		} finally  {

			JdbcWrapper.closeSession(jdbc);

		}

		return conteudo;
	}

	/**
	 * Método para impressão de verba.
	 *
	 * Os parâmetros de entrada são: 
	 * 				nuverba: Número da verba, 
	 * 				nurevis: Número da revisão.
	 * 
	 * @param params - Parâmetros de entrada do relatório necessários para impressão.
	 */

	public static Element imprimirAcordoVerbaAvulsa(byte[] report, Element params) throws Exception
	{
		// Sends already-rendered bytes to PrintManager as a one-copy Jasper report job. Before
		// that it checks that the verba has parcels and that their plain sum equals VLRVERBA. Each
		// problem is returned in the mensagem attribute, and the first message set is kept.
		Element retorno = new Element("retorno");

		JdbcWrapper jdbc = null;
		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVERBA");
		BigDecimal nuRevisao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUREVIS");

		try
		{

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			byte[] conteudo = null;
			DynamicVO verbaVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Verbas", new Object[] { nuVerba, nuRevisao });

			BigDecimal totalVerba = verbaVo.asBigDecimal("VLRVERBA");
			// This total ignores RECDESP, unlike the check in confirmarVerba, so a parcel of
			// either sign counts here.
			BigDecimal totalFinanceiro = getTotalFinanceiro(verbaVo.asBigDecimalOrZero("NUVERBA"));

			if (BigDecimalUtil.isNullOrZero(totalFinanceiro))
			{
				retorno.setAttribute("mensagem", NAO_HA_PARCELAS_CADASTRADAS_IMPRESSAO);
			}
			else if (!compararTotalVerbaComFinanceiro(totalVerba, totalFinanceiro))
			{
				retorno.setAttribute("mensagem", SOMA_NAO_CORRESPONDE_VALOR);
			}
			else
			{
				conteudo = report;
				final PrintManager printManager = PrintManager.getInstance();
				final AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
				final BigDecimal userId = authInfo.getUserID();
				final String userName = authInfo.getName();
				final String jobDescription = "ACORDOVERBA";

                // Fixed job settings: one copy, the fixed local printer name, the current user's
                // identity and company 0.
                final PrintInfo printInfo = new PrintInfo();
                
                printInfo.setCopies(1);
                printInfo.setDocument(conteudo);
                printInfo.setDocTaste(DocTaste.JASPER);
                printInfo.setDocType(DocType.RELATORIO);
                printInfo.setLocalPrinterName("SEM IMPRESSORA");
                printInfo.setJobDescription(jobDescription);
                printInfo.setUserId(userId);
                printInfo.setUserName(userName);
                printInfo.setCodEmp(BigDecimalUtil.ZERO_VALUE);
                
				if (!printManager.print(printInfo))
				{
					if (retorno.getAttribute("mensagem") == null)
					{
						retorno.setAttribute("mensagem", "Não foi possível imprimir acordo de verba!");
					}
				}
			}

		} catch (Exception e) {
			if (retorno.getAttribute("mensagem") == null)
			{
				retorno.setAttribute("mensagem", "Erro ao imprimir verba!\n" + e);
			}
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return retorno;
	}

	/**
	 * Parameters shared by both report paths: the open connection, the model folder from
	 * os.diretorio.modelos with empty turned to null, and the logged user's code and name.
	 */
	private static Map<String, Object> buildReportParams(JdbcWrapper jdbc) throws Exception {

		Map<String, Object> reportParams = new HashMap<String, Object>();

		String pastaModelos = StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("os.diretorio.modelos"));

		reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
		reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
		reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
		reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());

		return reportParams;
	}

	/**
	 * Método para filtrar as verbas de bonificação, destinação ou gerência de verbas,
	 * conforme os indicadores isBonificacao, isDestinacao e isGerenciaVerbas dos parâmetros.
	 *
	 * @param ctx - Contexto da ação. Informações sobre a entidade são passados através este parâmetro.
	 *
	 */
	public static void filtrarVerbas(ServiceContext ctx) throws Exception {
		// Picks one mode per request, checking bonificação, then destinação, then gerência; with
		// no flag set the response holds an empty verbas element. Each row becomes an
		// entity-shaped element plus that mode's extra columns. Errors are printed and swallowed,
		// so the response may hold a partial list.
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		boolean isBonificacao = XMLUtils.getAttributeAsBoolean(params, "isBonificacao");
		boolean isDestinacao = XMLUtils.getAttributeAsBoolean(params, "isDestinacao");
		boolean isGerenciaVerbas = XMLUtils.getAttributeAsBoolean(params, "isGerenciaVerbas");

		NativeSql queVerbas = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		List<String> colunasAdicionais = new ArrayList<>();
		Element verbas = new Element("verbas");
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			if (isBonificacao) {
				queVerbas = buildSqlBonifVerbas(jdbc, params);
				colunasAdicionais = COLUNAS_ADICIONAIS_BONIF_VERBAS;
			} else if (isDestinacao) {
				queVerbas = buildSqlDestVerbas(jdbc, params);
				colunasAdicionais = COLUNAS_ADICIONAIS_DEST_VERBAS;
			} else if (isGerenciaVerbas) {
				queVerbas = buildSqlGerenciaVerbas(jdbc, params);
				colunasAdicionais = COLUNAS_ADICIONAIS_GERENCIA_VERBAS;

			}

			if (queVerbas != null) {
				// The presentation fields of the Verbas references are read once and reused for
				// every row.
				Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "Verbas");

				GestaoVerbaParams paramsGV = new GestaoVerbaParams();
				paramsGV.setEntityName("Verbas");
				paramsGV.setElemName("verba");
				paramsGV.setFks(descrFKs);

				rs = queVerbas.executeQuery();
				while (rs.next()) {
					Element row = buildElement(rs, "row");
					Element verba = atualizarRelacoes(row, paramsGV);
					fillColunasAdicionais(row, verba, colunasAdicionais);
					verbas.addContent(verba);
				}
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			NativeSql.releaseResources(queVerbas);
			JdbcUtils.closeResultSet(rs);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		ctx.getBodyElement().addContent(verbas);
	}

	/**
	 * Template query for verbas that can be linked with bonus notes. VLRPENDENTE is VLRVERBA minus
	 * destinations and links: 1000 - (300 + 200) = 500. A NUVINCULO filter returns early with just
	 * that link's rows and skips DISTINCT and the closing filter (status F with value left to
	 * link).
	 */
	private static NativeSql buildSqlBonifVerbas(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queVerbas = buildNativeSql(jdbc, "Verbas");

		StringBuilder otherColumns = new StringBuilder();
		otherColumns.append(", 0 AS VLRVINCULAR, " +
				"nullValue(VIN.VALOR, 0) AS VLRVINCULADO, " +
				"nullValue((GEV.VLRVERBA - (nullValue((SELECT SUM(DVV.VALOR) FROM TGFDVV DVV WHERE DVV.NUVERBA = GEV.NUVERBA), 0) + nullValue((SELECT SUM(VVV.VALOR) FROM TGFVVV VVV WHERE VVV.NUVERBA = GEV.NUVERBA), 0))), GEV.VLRVERBA) AS VLRPENDENTE");

		queVerbas.removeSQLComment("JOIN_TABLES");
		StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFVVV VIN ON VIN.NUVERBA = GEV.NUVERBA ", queVerbas.getSqlBuf(), true);

		queVerbas.removeSQLComment("FILTRO_FORMPAGREC");
		// Verbas with FORMPAGREC 0, the financial form in getVerbaFormaPag, are left out of
		// linking.
		StringUtils.replaceString("${FILTRO_FORMPAGREC}", " AND GEV.FORMPAGREC <> 0 ", queVerbas.getSqlBuf(), true);

		Element filtros = XMLUtils.getChild(params, "filtros");
		if (filtros != null) {
			BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVINCULO");
			if (nuVinculo.compareTo(BigDecimal.ZERO) > 0) {
				otherColumns.append(", nullValue(VIN.NUVINCULO, 0) as NUVINCULO ");

				queVerbas.removeSQLComment("OTHER_COLUMNS");
				StringUtils.replaceString("${OTHER_COLUMNS}", otherColumns.toString(), queVerbas.getSqlBuf(), true);

				queVerbas.removeSQLComment("FILTRO_NUVINCULO");
				StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("NUVINCULO", nuVinculo);
				return queVerbas;
			}

			queVerbas.removeSQLComment("DISTINCT");
			queVerbas.removeSQLComment("OTHER_COLUMNS");
			StringUtils.replaceString("${OTHER_COLUMNS}", otherColumns.toString(), queVerbas.getSqlBuf(), true);

			buildFiltrosSqlVerbas(queVerbas, filtros);

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
			if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODEMP");
				// The company and partner filters also take the branches whose CODEMPMATRIZ or
				// CODPARCMATRIZ equals the given code.
				StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP IN (SELECT CODEMP FROM TSIEMP EMP WHERE EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP) ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODEMP", codEmp);
			}

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
			if (codParc.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODPARC");
				StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC IN (SELECT CODPARC FROM TGFPAR PAR WHERE PAR.CODPARC = :CODPARC OR PAR.CODPARCMATRIZ = :CODPARC) ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODPARC", codParc);
			}
		}

		queVerbas.removeSQLComment("OUTROS_FILTROS");
		StringUtils.replaceString("${OUTROS_FILTROS}", " AND GEV.STATUS = 'F' AND GEV.VLRVERBA - nullValue(VIN.VALOR, 0) > 0 ", queVerbas.getSqlBuf(), true);
		return queVerbas;
	}

	/**
	 * Template query for verbas with value left to destine, limited to OPERAC 0 and FORMPAGREC
	 * other than 1. VLRDISP subtracts the links and only those destinations whose master STATUS is
	 * D. A NUDESTINACAO filter returns early with that destination's rows only.
	 */
	private static NativeSql buildSqlDestVerbas(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queVerbas = buildNativeSql(jdbc, "Verbas");

		StringBuffer otherColumns = new StringBuffer();
		otherColumns.append(", nullValue(DVV.NUDESTINACAO, 0) as NUDESTINACAO,");
		otherColumns.append(" nullValue((GEV.VLRVERBA - (nullValue((SELECT SUM(DVV2.VALOR) FROM TGFDVV DVV2 LEFT JOIN TGFDVM DVM ON DVM.NUDESTINACAO = DVV2.NUDESTINACAO WHERE DVV2.NUVERBA = GEV.NUVERBA AND DVM.STATUS = 'D'), 0) + nullValue((SELECT SUM(VVV.VALOR) FROM TGFVVV VVV WHERE VVV.NUVERBA = GEV.NUVERBA), 0))), GEV.VLRVERBA) AS VLRDISP,");
		// VLRFINREC is settled parcels of the operation's sign minus all destinations: 800
		// received and 300 destined give 500. With no destinations the subtraction is null, and
		// nullValue falls back to the full 800.
		otherColumns.append(" nullValue(((SELECT SUM(VLRDESDOB) FROM TGFFIN FIN WHERE NUVERBA = GEV.NUVERBA AND RECDESP = CASE WHEN GEV.OPERAC = 0 THEN 1 ELSE -1 END AND DHBAIXA IS NOT NULL) - (SELECT SUM(DVV2.VALOR) FROM TGFDVV DVV2 WHERE DVV2.NUVERBA = GEV.NUVERBA)), nullValue((SELECT SUM(VLRDESDOB) FROM TGFFIN FIN WHERE NUVERBA = GEV.NUVERBA AND RECDESP = CASE WHEN GEV.OPERAC = 0 THEN 1 ELSE -1 END AND DHBAIXA IS NOT NULL), 0)) AS VLRFINREC,");
		otherColumns.append(" nullValue(DVV.VALOR, 0) AS VLRDEST ");

		queVerbas.removeSQLComment("OTHER_COLUMNS");
		StringUtils.replaceString("${OTHER_COLUMNS}", otherColumns.toString(), queVerbas.getSqlBuf(), true);

		queVerbas.removeSQLComment("JOIN_TABLES");
		StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFDVV DVV ON DVV.NUVERBA = GEV.NUVERBA ", queVerbas.getSqlBuf(), true);

		queVerbas.removeSQLComment("FILTRO_OPERAC");
		StringUtils.replaceString("${FILTRO_OPERAC}", " AND GEV.OPERAC = :OPERAC ", queVerbas.getSqlBuf(), true);
		queVerbas.setNamedParameter("OPERAC", Integer.parseInt("0"));

		queVerbas.removeSQLComment("FILTRO_FORMPAGREC");
		StringUtils.replaceString("${FILTRO_FORMPAGREC}", " AND GEV.FORMPAGREC <> 1 ", queVerbas.getSqlBuf(), true);

		Element filtros = XMLUtils.getChild(params, "filtros");
		if (filtros != null) {
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			if (nuDest.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_NUDESTINACAO");
				StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND DVV.NUDESTINACAO = :NUDESTINACAO ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("NUDESTINACAO", nuDest);
				return queVerbas;
			}

			buildFiltrosSqlVerbas(queVerbas, filtros);

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
			if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODEMP");
				StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP = :CODEMP ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODEMP", codEmp);
			}

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
			if (codParc.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODPARC");
				StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC = :CODPARC ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("CODPARC", codParc);
			}

			String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
			if(StringUtils.isNotEmpty(filtroId)) {
				fillNativeSqlWithPersonalizedFilter(queVerbas, filtroId, "filtroVerba");
			}
		}
		queVerbas.removeSQLComment("OUTROS_FILTROS");
		// The closing filter keeps closed verbas whose value is still above this row's destined
		// amount.
		StringUtils.replaceString("${OUTROS_FILTROS}", " AND GEV.STATUS = 'F' AND GEV.VLRVERBA - nullValue(DVV.VALOR, 0) > 0 ", queVerbas.getSqlBuf(), true);
		return queVerbas;
	}

	/**
	 * NUVERBA overrides every other attribute and also adds the group-by fragment. Otherwise
	 * OPERAC and the agreement date range apply, the range only when both ends are given. OPERAC
	 * "0" binds 0 and any other non-empty text binds 1.
	 */
	public static void buildFiltrosSqlVerbas(NativeSql queVerbas, Element filtros) {
		if (queVerbas == null || filtros == null) {
			return;
		}

		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVERBA");
		if (nuVerba.compareTo(BigDecimal.ZERO) > 0) {
			queVerbas.removeSQLComment("FILTRO_NUVERBA");
			StringUtils.replaceString("${FILTRO_NUVERBA}", " AND GEV.NUVERBA = :NUVERBA ", queVerbas.getSqlBuf(), true);
			queVerbas.setNamedParameter("NUVERBA", nuVerba);

			queVerbas.removeSQLComment("FILTRO_GROUP_BY");
			StringUtils.replaceString("${FILTRO_GROUP_BY}", " , GEV.NUVERBA ", queVerbas.getSqlBuf(), true);
		} else {
			String operac = XMLUtils.getAttributeAsString(filtros, "OPERAC");
			if (StringUtils.isNotEmpty(operac)) {
				queVerbas.removeSQLComment("FILTRO_OPERAC");
				StringUtils.replaceString("${FILTRO_OPERAC}", " AND GEV.OPERAC = :OPERAC ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("OPERAC", ("0".equals(operac) ? 0 : 1));
			}

			Timestamp dtAcordoIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOINI");
			Timestamp dtAcordoFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOFIM");
			if (dtAcordoIni != null && dtAcordoFim != null) {
				queVerbas.removeSQLComment("FILTRO_DTACORD");
				StringUtils.replaceString("${FILTRO_DTACORD}", " AND onlyDate(GEV.DTACORD) BETWEEN :DTACORDOINI AND :DTACORDOFIM ", queVerbas.getSqlBuf(), true);
				queVerbas.setNamedParameter("DTACORDOINI", dtAcordoIni);
				queVerbas.setNamedParameter("DTACORDOFIM", dtAcordoFim);
			}
		}
	}

	/**
	 * Name and type code of one result column, read from ResultSetMetaData and used by
	 * buildElement to choose the getter.
	 */
	private static class ColumnMetadata {
    	private int type;
    	private String name;
    }

    /**
     * Copies the row element's children into vo through ValueObjectManager; a null argument makes
     * it do nothing.
     */
    private static void fillVoFields(Element elem, DynamicVO vo, EntityDAO dao) throws Exception{
        if(elem != null && vo != null && dao != null) {
            ValueObjectManager.getSingleton().updateValueObject(vo, elem, dao, true, true);
        }
    }

    /**
     * Turns a raw query row into the entity's XML shape. It fills a default VO, with transient
     * properties allowed so extra columns are accepted, lets the DAO populate related data, and
     * builds the element. It then appends one Reference.FIELD element for each foreign key that
     * has a presentation field.
     */
    private static Element atualizarRelacoes(Element row, GestaoVerbaParams params) throws Exception {
    	String entityName = params.getEntityName();
        EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
    	DynamicVO vo = (DynamicVO) dao.getDefaultValueObjectInstance();
    	vo.setAceptTransientProperties(true);
        
    	fillVoFields(row, vo, dao);
    	dao.populateDeattachedValueObject(vo, null, true, false, false, false);
        
        String elemName = params.getElemName();
        Element elem = ValueObjectManager.getSingleton().buildElementFromValueObject(vo, true, elemName, null);
        String fieldName = "";
        Map<String, String> fks = params.getFks();
		for (Map.Entry<String, String> fk : fks.entrySet()) {
			if (fk.getValue() != null) {
				fieldName = fk.getKey() + "." + fk.getValue();
				elem.addContent(new Element(fieldName).addContent(vo.asString(fieldName)));
			}
		}
		
        return elem;
    }

    /**
     * Lists notes for linking, each with VLRVINCULADO, VLRPENDENTE, VLRVINCULAR, NUVINCULO and
     * VLRBONIFICADO. Errors are printed, so the element may be partial.
     */
    public static void filtrarNotas(ServiceContext ctx) throws Exception {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        NativeSql queNotas = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        
        Element notas = new Element("notas");
        
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queNotas = buildSqlVincNotas(jdbc, params);
            Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "CabecalhoNota");            
            GestaoVerbaParams paramsGV = new GestaoVerbaParams();
            paramsGV.setEntityName("CabecalhoNota");
            paramsGV.setElemName("nota");
            paramsGV.setFks(descrFKs);
            
            
            for (rs = queNotas.executeQuery(); rs.next(); ) {
                Element row = buildElement(rs, "row");
                
                Element fin = atualizarRelacoes(row, paramsGV);
                
                fillColunasAdicionais(row, fin, COLUNAS_ADICIONAIS_BONIF_NOTAS);
                notas.addContent(fin);
            }
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
        }
        finally
        {
            NativeSql.releaseResources(queNotas);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        ctx.getBodyElement().addContent(notas);
    }

	/**
	 * Joins the links (TGFVBV) and, per note, the sum of item bonus discounts, taken only from
	 * notes whose operation type is not among the latest active bonus types. VLRPENDENTE is that
	 * sum, or VLRNOTA when it is absent, minus the linked amount: 500 - 200 = 300.
	 */
	private static NativeSql buildSqlVincNotas(JdbcWrapper jdbc, Element params) throws Exception
    {
        NativeSql queNotas = buildNativeSql(jdbc, "CabecalhoNota");
        queNotas.removeSQLComment("OTHER_COLUMNS");
        StringUtils.replaceString("${OTHER_COLUMNS}", ", nullValue(VIN.NUVINCULO, 0) as NUVINCULO, nullValue(VIN.VALOR, 0) AS VLRVINCULADO, (nullValue(ITE.VLRBONIFICADO, CAB.VLRNOTA) - nullValue(VIN.VALOR, 0)) AS VLRPENDENTE, 0 AS VLRVINCULAR, nullValue(ITE.VLRBONIFICADO, CAB.VLRNOTA) AS VLRBONIFICADO ", queNotas.getSqlBuf(), true);
        queNotas.removeSQLComment("JOIN_TABLES");
        StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFVBV VIN ON VIN.NUNOTA = CAB.NUNOTA"
                + " LEFT JOIN (SELECT SUM(ITE.VLRDESCBONIF) AS VLRBONIFICADO, ITE.NUNOTA, AVG(ITE.PERCDESCBONIF) AS PERCDESCBONIF FROM TGFITE ITE INNER JOIN TGFCAB CAB ON ITE.NUNOTA = CAB.NUNOTA WHERE CAB.CODTIPOPER NOT IN(SELECT TP.CODTIPOPER FROM TGFTOP TP WHERE TP.BONIFICACAO = 'S' AND TP.DHALTER = (SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = TP.CODTIPOPER AND TOP2.ATIVO = 'S')) GROUP BY ITE.NUNOTA) ITE ON ITE.NUNOTA = CAB.NUNOTA", queNotas.getSqlBuf(), true);
        Element filtros = XMLUtils.getChild(params, "filtros");
        if (filtros != null) {
            buildFiltrosSqlNotas(queNotas, filtros);
        }
        return queNotas;
    }

    /**
     * The identifiers are tried in the order NUVINCULO, NUMNOTA, NUNOTA, and the first positive
     * one is the only filter. Without any of them, the date range, operation (0 becomes TIPMOV C,
     * anything else V), linked status, partner and company filters combine.
     */
    private static void buildFiltrosSqlNotas(NativeSql queNotas, Element filtros) throws Exception
    {
        if (queNotas == null || filtros == null) {
            return;
        }
        BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVINCULO");
        BigDecimal numNota = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUMNOTA");
        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUNOTA");
        if (nuVinculo.compareTo(BigDecimal.ZERO) > 0) {
            queNotas.removeSQLComment("FILTRO_NUVINCULO");
            StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queNotas.getSqlBuf(), true);
            queNotas.setNamedParameter("NUVINCULO", nuVinculo);
        }
        else if (numNota.compareTo(BigDecimal.ZERO) > 0) {
            queNotas.removeSQLComment("FILTRO_NUMNOTA");
            StringUtils.replaceString("${FILTRO_NUMNOTA}", " AND CAB.NUMNOTA = :NUMNOTA ", queNotas.getSqlBuf(), true);
            queNotas.setNamedParameter("NUMNOTA", numNota);
        }
        else if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
            queNotas.removeSQLComment("FILTRO_NUNOTA");
            StringUtils.replaceString("${FILTRO_NUNOTA}", " AND CAB.NUNOTA = :NUNOTA ", queNotas.getSqlBuf(), true);
            queNotas.setNamedParameter("NUNOTA", nuNota);
        }
        else {
            Timestamp dtNegIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGINI");
            Timestamp dtNegFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGFIM");
            if (dtNegIni != null && dtNegFim != null) {
                queNotas.removeSQLComment("FILTRO_DTNEG");
                StringUtils.replaceString("${FILTRO_DTNEG}", " AND onlyDate(CAB.DTNEG) BETWEEN :DTNEGINI AND :DTNEGFIM ", queNotas.getSqlBuf(), true);
                queNotas.setNamedParameter("DTNEGINI", dtNegIni);
                queNotas.setNamedParameter("DTNEGFIM", dtNegFim);
            }
            String operac = XMLUtils.getAttributeAsString(filtros, "OPERAC");
            if (StringUtils.isNotEmpty(operac)) {
                queNotas.removeSQLComment("FILTRO_OPERAC");
                StringUtils.replaceString("${FILTRO_OPERAC}", " AND CAB.TIPMOV = :TIPMOV ", queNotas.getSqlBuf(), true);
                queNotas.setNamedParameter("TIPMOV", "0".equals(operac) ? "C" : "V");
            }
            String notasVinc = XMLUtils.getAttributeAsString(filtros, "NOTASVINC");
            if ("V".equals(notasVinc)) {
                queNotas.removeSQLComment("FILTRO_NOTA_VINCULADAS");
                StringUtils.replaceString("${FILTRO_NOTA_VINCULADAS}", " AND VIN.NUVINCULO IS NOT NULL ", queNotas.getSqlBuf(), true);
            }
            else if ("NV".equals(notasVinc)) {
                queNotas.removeSQLComment("FILTRO_NOTA_VINCULADAS");
                StringUtils.replaceString("${FILTRO_NOTA_VINCULADAS}", " AND VIN.NUVINCULO IS NULL ", queNotas.getSqlBuf(), true);
            }
            BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
            if (codParc.compareTo(BigDecimal.ZERO) > 0) {
                queNotas.removeSQLComment("FILTRO_CODPARC");
                StringUtils.replaceString("${FILTRO_CODPARC}", " AND CAB.CODPARC IN (SELECT CODPARC FROM TGFPAR PAR WHERE PAR.CODPARC = :CODPARC OR PAR.CODPARCMATRIZ = :CODPARC) ", queNotas.getSqlBuf(), true);
                queNotas.setNamedParameter("CODPARC", codParc);
            }
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
            if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
                queNotas.removeSQLComment("FILTRO_CODEMP");
                StringUtils.replaceString("${FILTRO_CODEMP}", " AND CAB.CODEMP IN (SELECT CODEMP FROM TSIEMP EMP WHERE EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP) ", queNotas.getSqlBuf(), true);
                queNotas.setNamedParameter("CODEMP", codEmp);
            }
        }
    }

    /**
     * Shows a link's verbas and notes together, and only when filtros has a positive NUVINCULO;
     * otherwise nothing is added to the response.
     */
    public static void filtrarVinculo(ServiceContext ctx) throws Exception
    {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        Element filtros = XMLUtils.getChild(params, "filtros");
        if (filtros != null) {
            BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVINCULO");
            if (nuVinculo.compareTo(BigDecimal.ZERO) > 0) {
                filtrarVerbas(ctx);
                filtrarNotas(ctx);
            }
        }
    }

    /**
     * Returns the verbas of a link with VLRVINCULADO and VLRPENDENTE (VLRVERBA minus this link's
     * value). A zero or null number leaves the template unfiltered. Errors return the elements
     * read so far.
     */
    public static Element getVinculosVerbas(BigDecimal nuVinculo) throws Exception
    {
        Element verbas = new Element("verbas");
        NativeSql queVerbasVinculadas = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queVerbasVinculadas = buildNativeSql(jdbc, "Verbas");
            queVerbasVinculadas.removeSQLComment("OTHER_COLUMNS");
            StringUtils.replaceString("${OTHER_COLUMNS}", ", VIN.VALOR AS VLRVINCULADO, (GEV.VLRVERBA - VIN.VALOR) AS VLRPENDENTE ", queVerbasVinculadas.getSqlBuf(), true);
            queVerbasVinculadas.removeSQLComment("JOIN_TABLES");
            StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFVVV VIN ON VIN.NUVERBA = GEV.NUVERBA ", queVerbasVinculadas.getSqlBuf(), true);
            if (BigDecimalUtil.getValueOrZero(nuVinculo).compareTo(BigDecimal.ZERO) > 0) {
                queVerbasVinculadas.removeSQLComment("FILTRO_NUVINCULO");
                StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queVerbasVinculadas.getSqlBuf(), true);
                queVerbasVinculadas.setNamedParameter("NUVINCULO", nuVinculo);
            }
			rs = queVerbasVinculadas.executeQuery();
            while (rs.next()) {
                verbas.addContent(buildElement(rs, "verba"));
            }
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
            return verbas;
        }
        finally
        {
            NativeSql.releaseResources(queVerbasVinculadas);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return verbas;
    }

    /**
     * Maps an entity name to its SQL template file; any name not listed, such as CabecalhoNota,
     * gets the note-linking template. Statements are reused. Only the RebaixaDeCusto template has
     * dialect blocks, and isMSSQL is true when getDialect() returns 1.
     */
    public static NativeSql buildNativeSql(JdbcWrapper jdbc, String entityName) throws Exception
    {
    	Boolean isMSSQL = jdbc.getDialect() == 1 ? true : false;
    	NativeSql queVerbasVinculadas = new NativeSql(jdbc);		
		queVerbasVinculadas.setReuseStatements(true);
		if ("Verbas".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarVerba.sql");		
		}
		else if ("Financeiro".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarFinanceiroDestinacao.sql");		
		}
		else if ("Desconto".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarDescontoPromocional.sql");		
		}
		else if ("GerenciaVerbas".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultarGerenciaVerbas.sql");		
		}
		else if ("RebaixaDeCusto".equals(entityName)) {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsultaProdutosDestinacao.sql");
			// Uncomments the block written for the current database dialect
			StringUtils.replaceString(isMSSQL ? "/*SQLSERVER" : "/*ORACLE","", queVerbasVinculadas.getSqlBuf());
			StringUtils.replaceString(isMSSQL ? "SQLSERVER*/" : "ORACLE*/","", queVerbasVinculadas.getSqlBuf());
		}
		else {
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class,"queConsultarNotaVinculacao.sql");	
		}
		return queVerbasVinculadas;
    }

    /**
     * Returns the notes of a link as plain row elements; a zero or null number leaves the template
     * unfiltered, and errors return the elements read so far.
     */
    public static Element getVinculosNotas(BigDecimal nuVinculo) throws Exception
    {
        Element notas = new Element("notas");
        NativeSql queNotasVinculadas = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queNotasVinculadas = buildNativeSql(jdbc, "CabecalhoNota");
            if (BigDecimalUtil.getValueOrZero(nuVinculo).compareTo(BigDecimal.ZERO) > 0) {
                queNotasVinculadas.removeSQLComment("FILTRO_NUVINCULO");
                StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND VIN.NUVINCULO = :NUVINCULO ", queNotasVinculadas.getSqlBuf(), true);
                queNotasVinculadas.setNamedParameter("NUVINCULO", nuVinculo);
            }
			rs = queNotasVinculadas.executeQuery();
            while (rs.next()) {
                notas.addContent(buildElement(rs, "nota"));
            }
        }
        catch (Exception ignored) {
            ignored.printStackTrace();
            return notas;
        }
        finally
        {
            NativeSql.releaseResources(queNotasVinculadas);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return notas;
    }

    /**
     * Adds one child per column, named as in the metadata. Character types are read as text,
     * numeric types as BigDecimal, and date and timestamp types as dd/MM/yyyy text or null; every
     * other type gets an empty string.
     */
    private static Element buildElement(ResultSet rs, String elemName) throws SQLException
    {
        Element elem = new Element(elemName);
        java.util.Collection<ColumnMetadata> columns = getColumnsMetadata(rs);
        Iterator<ColumnMetadata> columnIter = columns.iterator();
        while (columnIter.hasNext()) {
            ColumnMetadata column = columnIter.next();
            switch (column.type) {
                case -15:
                case -9:
                case 1:
                case 12:
                    XMLUtils.addContentElement(elem, column.name, rs.getString(column.name));
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    XMLUtils.addContentElement(elem, column.name, rs.getBigDecimal(column.name));
                    break;
                case 91:
                case 93:
                    Timestamp dtValue = rs.getTimestamp(column.name);
                    XMLUtils.addContentElement(elem, column.name, (dtValue != null) ? TimeUtils.formataDDMMYYYY(dtValue) : null);
                    break;
                default:
                    XMLUtils.addContentElement(elem, column.name, "");
                    break;
            }
            
        }
        return elem;
    }

    /**
     * Reads every column's name and type code; JDBC column positions start at 1.
     */
    private static java.util.Collection<ColumnMetadata> getColumnsMetadata(ResultSet rs) throws SQLException
    {
        java.util.Collection<ColumnMetadata> columnsMetadata = new ArrayList<>();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            ColumnMetadata cm = new ColumnMetadata();
            cm.name = rsMetaData.getColumnName(i);
            cm.type = rsMetaData.getColumnType(i);
            columnsMetadata.add(cm);
        }
        return columnsMetadata;
    }

    /**
     * Timestamps become dd/MM/yyyy HH:mm:ss text. A related VO becomes Reference.FIELD holding its
     * presentation field's value; when the dictionary has no presentation field, it is added under
     * its own name as-is.
     */
    public static Element buildElement(DynamicVO vo, String nameElement) throws Exception
    {
        Element elem = new Element(nameElement);
        Iterator<VOProperty> iter = vo.iterator();
        while (iter.hasNext()) {
            VOProperty property = iter.next();
            String columnName = property.getName();
            Object propValue = vo.getProperty(columnName);
            if (propValue instanceof Timestamp) {
                propValue = TimeUtils.formataDDMMYYYYHHMMSS(propValue);
            }
            else if (propValue instanceof DynamicVO) {
                String presentationField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), columnName);
                if (StringUtils.isNotEmpty(presentationField)) {
                    columnName = columnName + "." + presentationField;
                    propValue = ((DynamicVO)propValue).getProperty(presentationField);
                }
            }
            XMLUtils.addContentElement(elem, columnName, propValue);
        }
        return elem;
    }

    /**
     * Lists parcels for the financial destination screen with NUDESTINACAO and VLRUTIL. Errors are
     * printed and the element may be partial.
     */
    public static void filtrarFinanceiros(ServiceContext ctx) throws Exception
    {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        NativeSql queFin = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        Element financeiros = new Element("financeiros");
        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queFin = buildSqlDestFinanceiros(jdbc, params);
            Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "Financeiro");            
            GestaoVerbaParams paramsGV = new GestaoVerbaParams();
            paramsGV.setEntityName("Financeiro");
            paramsGV.setElemName("fin");
            paramsGV.setFks(descrFKs);
            
            for (rs = queFin.executeQuery(); rs.next();) {
            	Element row = buildElement(rs, "row");
            	Element fin = atualizarRelacoes(row, paramsGV);
            	fillColunasAdicionais(row, fin, COLUNAS_ADICIONAIS_DEST_FINANCEIROS);
            	financeiros.addContent(fin);
            }
        }
        catch (Exception ignored) {
        	ignored.printStackTrace();
        }
        finally
        {
            NativeSql.releaseResources(queFin);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        ctx.getBodyElement().addContent(financeiros);
    }

	/**
	 * VLRUTIL is the parcel value minus what a destination already uses: 1000 - 400 = 600, or 1000
	 * with no destination. The personalized filter applies only when no destination number is
	 * given.
	 */
	private static NativeSql buildSqlDestFinanceiros(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queFin = buildNativeSql(jdbc, "Financeiro");

		// ADICIONA OUTROS CAMPOS
		queFin.removeSQLComment("OTHER_COLUMNS");
		StringUtils.replaceString("${OTHER_COLUMNS}", ", nullValue(DVF.NUDESTINACAO, 0) as NUDESTINACAO, FIN.VLRDESDOB - nullValue(DVF.VALOR, 0) AS VLRUTIL ", queFin.getSqlBuf(), true);

		// FAZ O JOIN COM A TABELA DE DESTINAÇÕES DE VERBAS
		queFin.removeSQLComment("JOIN_TABLES");
		StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFDVF DVF ON DVF.NUFIN = FIN.NUFIN ", queFin.getSqlBuf(), true);

		Element filtros = XMLUtils.getChild(params, "filtros");
		if(filtros != null) {
			buildFiltrosSqlFinanceiros(queFin, filtros);

			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			if(nuDest.compareTo(BigDecimal.ZERO) == 0) {
				String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
				if(StringUtils.isNotEmpty(filtroId)) {
					fillNativeSqlWithPersonalizedFilter(queFin, filtroId, "filtroFinanceiro");
				}
			}
		}

		return queFin;
	}

	/**
	 * The priority is NUDESTINACAO, then NUMNOTA, then NUFIN, then the free filters. Every branch
	 * except a destination lookup also calls removeSQLComment for FILTRO_FIN_NAO_DEST.
	 */
	public static void buildFiltrosSqlFinanceiros(NativeSql queFin, Element filtros) {
		if(queFin != null && filtros != null) {
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			BigDecimal numNota = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUMNOTA");
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUFIN");

			if(nuDest.compareTo(BigDecimal.ZERO) > 0) {
				queFin.removeSQLComment("FILTRO_NUDESTINACAO");
				StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND DVF.NUDESTINACAO = :NUDESTINACAO ", queFin.getSqlBuf(), true);
				queFin.setNamedParameter("NUDESTINACAO", nuDest);
			}
			else if(numNota.compareTo(BigDecimal.ZERO) > 0) {
				queFin.removeSQLComment("FILTRO_NUMNOTA");
				StringUtils.replaceString("${FILTRO_NUMNOTA}", " AND FIN.NUMNOTA = :NUMNOTA ", queFin.getSqlBuf(), true);
				queFin.setNamedParameter("NUMNOTA", numNota);

				queFin.removeSQLComment("FILTRO_FIN_NAO_DEST");
			}
			else if(nuFin.compareTo(BigDecimal.ZERO) > 0) {
				queFin.removeSQLComment("FILTRO_NUFIN");
				StringUtils.replaceString("${FILTRO_NUFIN}", " AND FIN.NUFIN = :NUFIN ", queFin.getSqlBuf(), true);
				queFin.setNamedParameter("NUFIN", nuFin);

				queFin.removeSQLComment("FILTRO_FIN_NAO_DEST");
			}
			else {
				queFin.removeSQLComment("FILTRO_FIN_NAO_DEST");

				Timestamp dtNegIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGINI");
				Timestamp dtNegFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTNEGFIM");
				if(dtNegIni != null && dtNegFim != null) {
					queFin.removeSQLComment("FILTRO_DTNEG");
					StringUtils.replaceString("${FILTRO_DTNEG}", " AND onlyDate(FIN.DTNEG) BETWEEN :DTNEGINI AND :DTNEGFIM ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("DTNEGINI", dtNegIni);
					queFin.setNamedParameter("DTNEGFIM", dtNegFim);
				}

				BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
				if(codParc.compareTo(BigDecimal.ZERO) > 0) {
					queFin.removeSQLComment("FILTRO_CODPARC");
					StringUtils.replaceString("${FILTRO_CODPARC}", " AND FIN.CODPARC = :CODPARC ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("CODPARC", codParc);
				}

				BigDecimal codNat = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODNAT");
				if(codNat.compareTo(BigDecimal.ZERO) > 0) {
					queFin.removeSQLComment("FILTRO_CODNAT");
					StringUtils.replaceString("${FILTRO_CODNAT}", " AND FIN.CODNAT = :CODNAT ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("CODNAT", codNat);
				}

				BigDecimal codCencus = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODCENCUS");
				if(codCencus.compareTo(BigDecimal.ZERO) > 0) {
					queFin.removeSQLComment("FILTRO_CODCENCUS");
					StringUtils.replaceString("${FILTRO_CODCENCUS}", " AND FIN.CODCENCUS = :CODCENCUS ", queFin.getSqlBuf(), true);
					queFin.setNamedParameter("CODCENCUS", codCencus);
				}
			}
		}
	}

	/**
	 * Looks up the destination master first, then always lists the verbas, and adds the detail
	 * listing that matches the master's TIPODEST together with an info element carrying the status
	 * and type code. Without a master only the verbas are returned.
	 */
	public static void filtrarDestinacao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		// FILTRA VERBA
		Element filtros = XMLUtils.getChild(params, "filtros");
		if(filtros != null) {
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");

			DynamicVO destMaster = getDestinacaoMasterVO(nuDest);

			filtrarVerbas(ctx);

			if(destMaster != null) {
				Element info = new Element("info");

				XMLUtils.addAttributeElement(info, "status", destMaster.asString("STATUS"));

				if(TipoDestinacaoEnum.FINANCEIRO.getSigla().equals(destMaster.asString("TIPODEST"))) {
					filtrarFinanceiros(ctx);

					XMLUtils.addAttributeElement(info, "tipoDestinacao", TipoDestinacaoEnum.FINANCEIRO.getCodigo());
				}
				if(TipoDestinacaoEnum.REBAIXA_PRECO.getSigla().equals(destMaster.asString("TIPODEST"))) {
					filtrarDescPromo(ctx);

					XMLUtils.addAttributeElement(info, "tipoDestinacao", TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo());
				}
				if(TipoDestinacaoEnum.REBAIXA_CUSTO.getSigla().equals(destMaster.asString("TIPODEST"))) {
					filtrarProduto(ctx);

					XMLUtils.addAttributeElement(info, "tipoDestinacao", TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo());
				}

				ctx.getBodyElement().addContent(info);
			}
		}
	}

    /**
     * Queues one e-mail per verba in params, with the given bytes as the PDF attachment. Numbers
     * with no stored verba are skipped. The first verba that fails validation stops the loop with
     * emailEnviado N and a message, but verbas handled before it are already queued.
     */
    public static Element enviarVerbasPorEmail(byte[] conteudo, Element params) throws Exception {
        Element retornoEnvio = new Element("retorno");
        Collection<BigDecimal> nuVerbas = getNuVerbasFromElement(params);

        for(BigDecimal nuVerba : nuVerbas) {

            DynamicVO verbaVO = getVerbaVO(nuVerba);
            if(verbaVO != null) {

                GestaoVerbaParams verbaParams = new GestaoVerbaParams(verbaVO);
                verbaParams.setConteudo(conteudo);

                String msgValidacao = validarDadosParaEnvioEmail(verbaParams);

                if(StringUtils.isNotEmpty(msgValidacao)) {
                    msgValidacao = I18nServerSideBundle.getString("lblVerbaNro", GestaoVerbaHelper.class) + nuVerba + ": <br/>" + msgValidacao;
                    retornoEnvio.setAttribute("emailEnviado", "N");
                    retornoEnvio.setAttribute("mensagem", msgValidacao);

                    break;
                }
                DynamicVO anexoVO = buildAnexoEmail(verbaParams);
                verbaParams.setAnexoVO(anexoVO);
                doEnviarVerbasPorEmail(verbaParams);
                retornoEnvio.setAttribute("emailEnviado", "S");
            }
        }
        return retornoEnvio;
    }

    /**
     * Same flow, but with no bytes supplied, so buildAnexoEmail renders a PDF from the verba's
     * report model or, without one, from the given JRXML stream.
     */
    public static Element enviarVerbasPorEmail(InputStream inputAcordoVerbaPadrao, Element params) throws Exception {
        Element retornoEnvio = new Element("retorno");
        Collection<BigDecimal> nuVerbas = getNuVerbasFromElement(params);

        for(BigDecimal nuVerba : nuVerbas) {

            DynamicVO verbaVO = getVerbaVO(nuVerba);

            if(verbaVO != null) {
                GestaoVerbaParams verbaParams = new GestaoVerbaParams(verbaVO);
                verbaParams.setInputAcordoVerbaPadrao(inputAcordoVerbaPadrao);

                String msgValidacao = validarDadosParaEnvioEmail(verbaParams);
                if(StringUtils.isNotEmpty(msgValidacao)) {
                    msgValidacao = I18nServerSideBundle.getString("lblVerbaNro", GestaoVerbaHelper.class) + nuVerba + ": <br/>" + msgValidacao;
                    retornoEnvio.setAttribute("emailEnviado", "N");
                    retornoEnvio.setAttribute("mensagem", msgValidacao);

                    break;
                }

                doEnviarVerbasPorEmail(verbaParams);
                retornoEnvio.setAttribute("emailEnviado", "S");
            }
        }

        return retornoEnvio;
    }

    /**
     * Collects the contents of the VERBA children as numbers; null params gives an empty list.
     */
    private static Collection<BigDecimal> getNuVerbasFromElement(Element params) {
        if(params != null) {
            return XMLUtils.getChildrenContentAsBigDecimalCollection(params, "VERBA");
        }
        return new ArrayList<>();
    }

    /**
     * Latest revision of a verba as a VO, or null when the number has no rows.
     */
    private static DynamicVO getVerbaVO(BigDecimal nuVerba) throws Exception {
        StringBuilder where = new StringBuilder();
        where.append(" this.NUVERBA = ?  AND this.NUREVIS = (SELECT MAX(GEV.NUREVIS) FROM TGFGEV GEV WHERE GEV.NUVERBA = this.NUVERBA)" + " ");

        FinderWrapper finder = new FinderWrapper("Verbas", where.toString(), new Object[] { nuVerba });
        Collection<DynamicVO> verbas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        return verbas.isEmpty() ? null : verbas.iterator().next();
    }

    /**
     * Destination master by number, or null.
     */
    private static DynamicVO getDestinacaoMasterVO(BigDecimal nuDestinacao) throws Exception {
        StringBuilder where = new StringBuilder();
        where.append(" this.NUDESTINACAO = ? ");

        FinderWrapper finder = new FinderWrapper("DestinacaoVerbaMestre", where.toString(), new Object[] { nuDestinacao });
        Collection<DynamicVO> destinacaoMestreCollection = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
        return destinacaoMestreCollection.isEmpty() ? null : destinacaoMestreCollection.iterator().next();
    }

    /**
     * Concatenates three checks, and an empty result means the verba can be sent.
     * validarDadosFinanceiroVerba stores the parcels and validarDadosEnvio stores the SMTP code on
     * verbaParams for the later steps, so the order matters.
     */
    private static String validarDadosParaEnvioEmail(GestaoVerbaParams verbaParams) throws Exception {
        StringBuilder msgValidacao = new StringBuilder();

        msgValidacao.append(validarDadosVerba(verbaParams));
        msgValidacao.append(validarDadosFinanceiroVerba(verbaParams));
        msgValidacao.append(validarDadosEnvio(verbaParams));

        return msgValidacao.toString();
    }

    /**
     * A missing model, company or contact is collected into one sentence. If the contact is
     * present but the partner is not, the partner is reported. With both present, the contact's
     * e-mail must be filled and pass ValidadorEmail.
     */
    private static String validarDadosVerba(GestaoVerbaParams verbaParams) {
        DynamicVO verbaVO = verbaParams.getVerbaVO();
        StringBuilder msgValidacao = new StringBuilder();
        StringBuilder camposAusentes = new StringBuilder();

        if(verbaVO == null) {
            msgValidacao.append(I18nServerSideBundle.getString("msgErrVerbaNaoEncontrada", GestaoVerbaHelper.class) + "<br/>");
        }
        else {
            if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODMODEMAIL"))) {
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblModeloEmailField", GestaoVerbaHelper.class) + "</b>");
            }

            if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODEMP"))) {
                if(StringUtils.isNotEmpty(camposAusentes)) {
                    camposAusentes.append(", ");
                }
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblEmpresaField", GestaoVerbaHelper.class) + "</b>");
            }

            if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODCONT"))) {
                if(StringUtils.isNotEmpty(camposAusentes)) {
                    camposAusentes.append(", ");
                }
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblContatoField", GestaoVerbaHelper.class) + "</b>");
            }
            else if(BigDecimalUtil.isEmpty(verbaVO.asBigDecimal("CODPARC"))) {
                if(StringUtils.isNotEmpty(camposAusentes)) {
                    camposAusentes.append(", ");
                }
                camposAusentes.append("<b>" + I18nServerSideBundle.getString("lblParceiroField", GestaoVerbaHelper.class) + "</b>");
            }
            else {

                DynamicVO contatoVO = verbaParams.getContatoVO();
                if(StringUtils.isEmpty(contatoVO.asString("EMAIL"))) {
                    msgValidacao.append(I18nServerSideBundle.getString("msgErrCampoEmailDoContatoVazio", GestaoVerbaHelper.class) + "<br/>");
                }
                else if(!ValidadorEmail.isValid(contatoVO.asString("EMAIL"))) {
                    msgValidacao.append(I18nServerSideBundle.getString("msgErrCampoEmailInvalido", GestaoVerbaHelper.class) + "<br/>");
                }
            }
        }

        if(StringUtils.isNotEmpty(camposAusentes)) {
            msgValidacao.append(I18nServerSideBundle.getString("msgErrCampoVazio", GestaoVerbaHelper.class, null, new Object[] { camposAusentes.toString() }) + "<br/>" + "<br/>");
        }

        return msgValidacao.toString();
    }

    /**
     * Parcels are required, and their total from verbaParams must equal VLRVERBA, with nulls
     * counting as zero.
     */
    private static String validarDadosFinanceiroVerba(GestaoVerbaParams verbaParams) throws Exception {
        DynamicVO verbaVO = verbaParams.getVerbaVO();
        StringBuilder msgValidacao = new StringBuilder();
        if(verbaVO == null) {
            msgValidacao.append(I18nServerSideBundle.getString("msgErrVerbaNaoEncontrada", GestaoVerbaHelper.class) + "<br/>");
        }
        else {

            Collection<DynamicVO> financeirosVerba = getFinanceirosVerba(verbaVO.asBigDecimal("NUVERBA"));

            if(financeirosVerba.isEmpty()) {
                msgValidacao.append(I18nServerSideBundle.getString("msgErrVerbaSemFinanceiros", GestaoVerbaHelper.class) + "<br/>");
            }
            else {
                verbaParams.setFinanceirosVerbaVO(financeirosVerba);
                BigDecimal totalFinanceiros = verbaParams.getTotalFinanceirosVerba();

                if(BigDecimalUtil.getValueOrZero(totalFinanceiros).compareTo(BigDecimalUtil.getValueOrZero(verbaVO.asBigDecimal("VLRVERBA"))) != 0) {
                    msgValidacao.append(I18nServerSideBundle.getString("msgErrValorFinanceirosDivergenteValorVerba", GestaoVerbaHelper.class) + "<br/>");
                }
            }

        }
        return msgValidacao.toString();
    }

    /**
     * Reports a missing SMTP configuration when getCodSmtp gives null or zero; otherwise it stores
     * the code for buildFilaMsgAcordoVerba.
     */
    private static String validarDadosEnvio(GestaoVerbaParams verbaParams) throws Exception {
        StringBuilder msgValidacao = new StringBuilder();

        BigDecimal codSmtp = getCodSmtp(verbaParams);
        if(BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(codSmtp)) == 0) {
            msgValidacao.append(I18nServerSideBundle.getString("msgErrFaltaConfigSMTP", GestaoVerbaHelper.class) + "<br/>");
        }
        else {
            verbaParams.setCodSmtp(codSmtp);
        }

        return msgValidacao.toString();

    }

    private static Collection<DynamicVO> getFinanceirosVerba(BigDecimal nuVerba) throws Exception {
        FinderWrapper finder = new FinderWrapper("Financeiro", " this.NUVERBA = ? ", new Object[] { nuVerba });
        return getFinanceirosVerba(finder);
    }

    private static Collection<DynamicVO> getFinanceirosVerba(FinderWrapper finder) throws Exception {
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
    }

    /**
     * Lookup order: the e-mail model's CODSMTP, then the company's, then the SMTP server whose
     * user equals the sender in the TSIPAR MSDSMTPPROP setting. Null when none applies.
     */
    private static BigDecimal getCodSmtp(GestaoVerbaParams verbaParams) throws Exception {
        if(verbaParams.getVerbaVO() != null) {
            if(verbaParams.getModeloEmailVO() != null) {
                DynamicVO modeloEmailVO = verbaParams.getModeloEmailVO();
                if(modeloEmailVO.asBigDecimal("CODSMTP") != null) {
                    return modeloEmailVO.asBigDecimal("CODSMTP");
                }
            }
            // Busca o código SMTP da empresa
            if(verbaParams.getEmpresaVO() != null) {
                DynamicVO empVO = verbaParams.getEmpresaFinVO();
                if(empVO.asBigDecimal("CODSMTP") != null) {
                    return empVO.asBigDecimal("CODSMTP");
                }
            }

            // Busca as configurações SMTP na TSIPAR
            String remetente = getRemetenteFromSmtpConfig();
            if(StringUtils.isNotEmpty(remetente)) {
                return getCodSmtp(remetente);
            }
        }

        return null;
    }

    /**
     * First ServidorSMTP whose USUARIO equals the sender, or null.
     */
    private static BigDecimal getCodSmtp(String remetente) throws Exception {
        if(StringUtils.isNotEmpty(remetente)) {
            Collection<?> smtp = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ServidorSMTP", "this.USUARIO = ? ", new Object[] { remetente }));
            if(!smtp.isEmpty()) {
                @SuppressWarnings("resource")
                PersistentLocalEntity persistentSmtp = (PersistentLocalEntity) smtp.iterator().next();
                DynamicVO smtpVO = (DynamicVO) persistentSmtp.getValueObject();
                return smtpVO.asBigDecimal("CODSMTP");
            }
        }

        return null;
    }

    /**
     * Splits the semicolon-separated TSIPAR text and returns its third field; for "a;b;c;d" it
     * returns "c". Null when the key is absent or empty.
     */
    private static String getRemetenteFromSmtpConfig() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        ResultSet rset = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
            rset = pstm.executeQuery();

            if(rset.next()) {
                String smtpProp = rset.getString(1);
                if(StringUtils.isNotEmpty(smtpProp)) {
                    StringTokenizer st = new StringTokenizer(smtpProp, ";");
                    String[] smtpConfig = new String[6];
                    int tokenAtual = 0;
                    while(st.hasMoreTokens()) {
                        smtpConfig[tokenAtual] = st.nextToken();
                        tokenAtual++;
                    }
                    return smtpConfig[2];
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            if(jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
        return null;
    }

	/**
	 * Builds an unsaved AnexoMensagem named Acordo_Verba_<NUVERBA>.pdf. The bytes come from
	 * verbaParams when set; otherwise they are rendered as a PDF from the revision's report model
	 * or the JRXML stream. Null when there is no verba.
	 */
	private static DynamicVO buildAnexoEmail(GestaoVerbaParams verbaParams) throws Exception
	{
		DynamicVO anexoVO = null;
		if (verbaParams != null && verbaParams.getVerbaVO() != null)
		{
			DynamicVO verbaVO = verbaParams.getVerbaVO();
			boolean exportarPdf = true;
			byte[] conteudo = verbaParams.getConteudo() != null ? verbaParams.getConteudo()
					: getAcordoVerbaByte(verbaParams.getInputAcordoVerbaPadrao(), verbaParams.getMensagemRetorno(),
							verbaVO.asBigDecimal("NUVERBA"), verbaVO.asBigDecimal("NUREVIS"),
							verbaVO.asBigDecimal("CODMODVERB"), exportarPdf);
			anexoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AnexoMensagem");
			StringBuilder nomeArquivo = new StringBuilder();
			nomeArquivo.append("Acordo_Verba_");
			nomeArquivo.append(verbaVO.asBigDecimal("NUVERBA").toString());
			nomeArquivo.append(".pdf");
			anexoVO.setProperty("NOMEARQUIVO", nomeArquivo.toString());
			anexoVO.setProperty("TIPO", "application/pdf");
			anexoVO.setProperty("ANEXO", conteudo);
		}
		return anexoVO;
	}

	/**
	 * The queue row is built before the attachment, because putFilaEmail needs its generated
	 * CODFILA to link the PDF.
	 */
	private static void doEnviarVerbasPorEmail(GestaoVerbaParams verbaParams) throws Exception
	{
		MSDFilaMensagemVO filaMensagemVO = buildFilaMsgAcordoVerba(verbaParams);
		putFilaEmail(filaMensagemVO, verbaParams);
	}

	/**
	 * Builds the e-mail queue row: the SMTP code (stored earlier or looked up again), the model's
	 * body and subject with variables replaced, and the contact's address as recipient.
	 */
	private static MSDFilaMensagemVO buildFilaMsgAcordoVerba(GestaoVerbaParams verbaParams) throws Exception
	{
		MSDFilaMensagemVO filaVO = null;
		if (verbaParams.getVerbaVO() != null)
		{
			filaVO = createFilaMsgVO();
			BigDecimal codSmtp = verbaParams.getCodSmtp();
			if (BigDecimalUtil.isEmpty(codSmtp))
			{
				codSmtp = getCodSmtp(verbaParams);
			}
			filaVO.setCODSMTP(codSmtp);
			HashMap<String, String> vars = getModeloEmailVariables(verbaParams);
			DynamicVO modeloEmailVO = verbaParams.getModeloEmailVO();
			String modeloEmailConteudo = StringUtils.replaceVars(vars, modeloEmailVO.asString("CONTEUDO"));
			String modeloEmailAssunto = StringUtils.replaceVars(vars, modeloEmailVO.asString("ASSUNTO"));
			// Encoding to ISO-8859-1 and back turns any character outside that charset into "?"
			// before the text is stored.
			filaVO.setMENSAGEM(new String(modeloEmailConteudo.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1).toCharArray());
			filaVO.setASSUNTO(modeloEmailAssunto);
			DynamicVO contatoVO = verbaParams.getContatoVO();
			filaVO.setEMAIL(contatoVO.asString("EMAIL"));
		}
		return filaVO;
	}

	/**
	 * Queue defaults: status Pendente, send type E, document type B, no message code and at most 3
	 * send attempts.
	 */
	private static MSDFilaMensagemVO createFilaMsgVO() throws Exception
	{
		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
		filaVO.setCODCON(BigDecimal.ZERO);
		filaVO.setCODMSG(null);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E");
		filaVO.setTIPODOC("B");
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		return filaVO;
	}

	/**
	 * Variables for StringUtils.replaceVars: number, operation label (OPERAC 0 is credit, anything
	 * else debit), dates, currency value and payment form. Related descriptions are added only
	 * when those relations are loaded, and PARCELAS holds the HTML parcel table.
	 */
	private static HashMap<String, String> getModeloEmailVariables(GestaoVerbaParams verbaParams) throws Exception
	{
		HashMap<String, String> vars = new HashMap<>();
		DynamicVO verbaVO = verbaParams.getVerbaVO();
		if (verbaVO != null)
		{
			vars.put("NUVERBA", verbaVO.asBigDecimal("NUVERBA").toString());
			vars.put("OPERACAO",
					(verbaVO.asBigDecimal("OPERAC").intValue() == 0
							? I18nServerSideBundle.getString("lblCredito", GestaoVerbaHelper.class)
							: I18nServerSideBundle.getString("lblDebito", GestaoVerbaHelper.class)));
			vars.put("DTACORDO", TimeUtils.formataDDMMYYYY(verbaVO.asTimestamp("DTACORD")));
			vars.put("DTLIMITE", TimeUtils.formataDDMMYYYY(verbaVO.asTimestamp("DTLIMIT")));
			vars.put("VLRVERBA", BigDecimalUtil.toCurrency(verbaVO.asBigDecimal("VLRVERBA")));
			String formaPag = getVerbaFormaPag(verbaVO);
			vars.put("FORMAPAG", formaPag);
			DynamicVO naturezaVO = verbaVO.asDymamicVO("Natureza");
			if (naturezaVO != null)
			{
				vars.put("NATUREZA", naturezaVO.asString("DESCRNAT"));
			}
			DynamicVO empresaVO = verbaParams.getEmpresaVO();
			if (empresaVO != null)
			{
				vars.put("NOMEEMP", empresaVO.asString("NOMEFANTASIA"));
				vars.put("RAZAOEMP", empresaVO.asString("RAZAOSOCIAL"));
			}
			DynamicVO responsavelVO = verbaVO.asDymamicVO("Usuario");
			if (responsavelVO != null)
			{
				vars.put("RESPONSAVEL", responsavelVO.asString("NOMEUSU"));
			}
			DynamicVO parceiroVO = verbaVO.asDymamicVO("Parceiro");
			if (parceiroVO != null)
			{
				vars.put("NOMEPARC", parceiroVO.asString("NOMEPARC"));
				vars.put("RAZAOPARC", parceiroVO.asString("RAZAOSOCIAL"));
			}
			DynamicVO contatoVO = verbaVO.asDymamicVO("Contato");
			if (contatoVO != null)
			{
				vars.put("CONTATO", contatoVO.asString("NOMECONTATO"));
			}
			vars.put("PARCELAS", buildParcelasTable(verbaParams));

		}
		return vars;
	}

	/**
	 * Builds an HTML table from COLUMNS_FINANCEIRO_HEAD_EMAIL: a header row of dictionary
	 * descriptions, then one row per stored parcel. A column missing from the dictionary is
	 * dropped from both header and rows, which keeps them aligned.
	 */
	public static String buildParcelasTable(GestaoVerbaParams params) throws Exception
	{
		StringBuilder listaTitulos = new StringBuilder();
		LinkedHashMap<String, FieldMetadata> colunas = buildFieldMetaDataHeadEmail();
		
		listaTitulos.append(buildTableHeadFinanceiros(colunas));

		for (DynamicVO finVO : params.getFinanceirosVerbaVO())
		{
			listaTitulos.append("<tbody> <tr>");

			for (Map.Entry<String, FieldMetadata> col : colunas.entrySet())
			{

				String columnName = col.getKey();
				// Columns read from a related entity stay centred, because only direct properties
				// go through getFieldAlignment.
				String fieldAlig = "center";
				Object fieldValue = "";

				FieldMetadata fieldMetaData = col.getValue();

				if(finVO.containsProperty(columnName))
				{
					fieldValue = finVO.getProperty(columnName);
					fieldAlig = getFieldAlignment(fieldValue);
				}else
				{
					// Column names like "Entity.FIELD" come from a related entity
					String[] parts = columnName.split("\\.");

					if (parts.length > 1)
					{
						fieldValue = getFieldValueFromOtherEntity(finVO, parts);
					}
				}
				listaTitulos.append("<td style='padding: 8px; text-align: ").append(fieldAlig).append("; border: 1px solid #ddd;'>")
				.append(getFormatedValue(fieldValue, fieldMetaData)).append("</td>");
			}

			listaTitulos.append("</tr>");

		}

		listaTitulos.append("</tbody> </table>");
		return listaTitulos.toString();
	}

	/**
	 * Keeps the configured order through LinkedHashMap and drops names that have no dictionary
	 * metadata.
	 */
	private static LinkedHashMap<String, FieldMetadata> buildFieldMetaDataHeadEmail() throws Exception
	{
		LinkedHashMap<String, FieldMetadata> values = new LinkedHashMap<>();
		for (String campo : COLUNAS_FINANCEIRO_HEAD_EMAIL)
		{
			String fieldName = StringUtils.getNullAsEmpty(campo).trim();

			FieldMetadata fm = getFieldMetadata(fieldName);

			if (fm != null)
			{
				values.put(fieldName, fm);
			}
		}
		return values;
	}

	/**
	 * Opens the table and writes one bold header cell per column description.
	 */
	private static StringBuilder buildTableHeadFinanceiros(LinkedHashMap<String, FieldMetadata> colunas)
	{
	  StringBuilder listaTitulos = new StringBuilder();

	  listaTitulos.append("<table style=\"border-collapse: collapse;\"> ");
	  listaTitulos.append("<thead> <tr> ");

	  for (Map.Entry<String, FieldMetadata> col : colunas.entrySet())
		{
			FieldMetadata fm = col.getValue();

			if (fm != null)
			{
				listaTitulos.append("<th style='padding: 8px; text-align: center; border: 1px solid #ddd; background-color: #F0F0F0; font-weight: bold;'>").append(fm.getDescription()).append("</th>");
			}
		}
		listaTitulos.append("</tr></thead>");

		return listaTitulos;
	}

	/**
	 * A plain name belongs to Financeiro, and a dotted name is split into entity and field:
	 * "ContaBancaria.DESCRICAO" looks up DESCRICAO in ContaBancaria. An empty name gives null.
	 */
	public static FieldMetadata getFieldMetadata(String columnName) throws Exception
	{
		FieldMetadata fm = null;

		if (StringUtils.getEmptyAsNull(columnName) != null)
		{
			String[] parts = columnName.split("\\.");

			String entityName;
			String fieldName;

			if (parts.length == 1)
	   		{
	   			entityName = "Financeiro";
	   			fieldName = columnName;
	   		}
	   		else
	   		{
	   			entityName = parts[parts.length - 2];
	   			fieldName = parts[parts.length - 1];
	   		}

			fm = DataDictionaryUtils.getFieldMetadata(entityName, fieldName);
		}
		return fm;
	}

	/**
	 * Uses only the first two parts: "Banco.NOMEBCO" reads NOMEBCO from the parcel's Banco VO, and
	 * gives null when that VO or property is missing.
	 */
	private static Object getFieldValueFromOtherEntity(DynamicVO finVO, String[] parts)
	{
		if (finVO != null && parts.length > 1)
		{
			String entityName = parts[0];
			String fieldName = parts[1];

			DynamicVO entityVO = finVO.asDymamicVO(entityName);
			if (entityVO != null && entityVO.containsProperty(fieldName))
			{
				return entityVO.getProperty(fieldName);
			}
		}
		return null;
	}

	/**
	 * Dates are centred, numbers right-aligned, and everything else left-aligned.
	 */
	public static String getFieldAlignment(Object value)
	{
		String alignment;

		if (value instanceof Timestamp)
		{
			alignment = "center";
		}
		else if (value instanceof BigDecimal)
		{
			alignment = "right";
		}
		else
		{
			alignment = "left";
		}

		return alignment;
	}

	public static String getFormatedValue(Object value, FieldMetadata fm)
	{
		String strValue;
		if (value != null)
		{
			if (value instanceof Timestamp)
			{
				strValue = TimeUtils.formataDDMMYYYY(value);
			}
			else if (value instanceof BigDecimal)
			{
				if (fm != null && "I".equals(fm.getUserType()))
				{
					strValue = BigDecimalUtil.getValueOrZero((BigDecimal) value).toString();
				}
				else
				{
					strValue = BigDecimalUtil.formatCurrency((BigDecimal) value, 2);
				}
			}
			else
			{
				strValue = value.toString();
			}
		}
		else
		{
			strValue = "";
		}

		return strValue;
	}

	/**
	 * Saves the queue row, reads its generated CODFILA, then saves the PDF and links it to the
	 * row; without a verba no attachment is added.
	 */
	private static void putFilaEmail(MSDFilaMensagemVO filaVO, GestaoVerbaParams verbaParams) throws Exception
	{
		PersistentLocalEntity filaEntity = EntityFacadeFactory.getDWFFacade().createEntity("MSDFilaMensagem", filaVO);
		DynamicVO filaVO1 = (DynamicVO)filaEntity.getValueObject();
		BigDecimal codFila = filaVO1.asBigDecimal("CODFILA");
		DynamicVO anexoVO = buildAnexoEmail(verbaParams);
		if (anexoVO != null)
		{
			BigDecimal nuAnexo = salvarPDFAnexo(anexoVO);
			anexarAcordoVerba(codFila, nuAnexo);
		}
	}

	/**
	 * Null counts as 0, and codes outside 0 to 2 give an empty label.
	 */
	private static String getVerbaFormaPag(DynamicVO verbaVO)
	{
		String formaPag = "";
		int formaPagRec = BigDecimalUtil.getValueOrZero(verbaVO.asBigDecimal("FORMPAGREC")).intValue();
		switch (formaPagRec)
		{
		case 0:
			formaPag = I18nServerSideBundle.getString("lblFormPagFinanceiro", GestaoVerbaHelper.class);
			break;
		case 1:
			formaPag = I18nServerSideBundle.getString("lblFormPagMercadoria", GestaoVerbaHelper.class);
			break;
		case 2:
			formaPag = I18nServerSideBundle.getString("lblFormPagAmbos", GestaoVerbaHelper.class);
			break;
		}
		return formaPag;
	}

	/**
	 * Creates the AnexoPorMensagem row that ties a queued message to a saved attachment.
	 */
	private static void anexarAcordoVerba(BigDecimal codFila, BigDecimal nuAnexo) throws Exception
	{
		DynamicVO anexoPorMsgVO = (DynamicVO)EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("AnexoPorMensagem");
		anexoPorMsgVO.setProperty("CODFILA", codFila);
		anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
		EntityFacadeFactory.getDWFFacade().createEntity("AnexoPorMensagem", (EntityVO)anexoPorMsgVO);
	}

	/**
	 * Returns the NUANEXO read back from anexoVO after createEntity, or 0 for a null VO.
	 */
	private static BigDecimal salvarPDFAnexo(DynamicVO anexoVO) throws Exception
	{
		EntityFacadeFactory.getDWFFacade().createEntity("AnexoMensagem", (EntityVO)anexoVO);
		return (anexoVO != null) ? anexoVO.asBigDecimal("NUANEXO") : BigDecimal.ZERO;
	}

	/**
	 * Reopens the latest revision by writing STATUS A; a zero, null or unknown number does
	 * nothing.
	 */
	public static void alterarStatusVerbaFechada(BigDecimal nuVerba) throws Exception
	{
		if (BigDecimalUtil.getValueOrZero(nuVerba).compareTo(BigDecimal.ZERO) > 0)
		{
			PersistentLocalEntity verbaEntity = getVerbaEntity(nuVerba);
			if (verbaEntity != null)
			{
				DynamicVO newVerbaVO = (DynamicVO)verbaEntity.getValueObject();
				newVerbaVO.setProperty("STATUS", "A");
				verbaEntity.setValueObject((EntityVO)newVerbaVO);
			}
		}
	}

	/**
	 * Maps each reference name to its presentation field, only for references whose relation type
	 * is 0; a reference whose lookup fails is printed and left out.
	 */
	private static Map<String, String> fillRelationship(EntityFacade entityFacade, String entityName) throws Exception
	{
		Map<String, String> descrFKs = new HashMap<>();
		EntityDAO dao = DataDictionaryUtils.getDao(entityName, entityFacade);
		Collection<EntityReference> entityReferences = dao.getEntity().getEntityReferences().values();
		String referenceName = "";
		for (EntityReference ref : entityReferences)
		{
			referenceName = ref.getName();
			if (!descrFKs.containsKey(referenceName) && ref.getRelationType() == 0)
			{
				try
				{
					descrFKs.put(referenceName, DataDictionaryUtils.getPresentationField(entityFacade, referenceName));
				}
				catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
			}
		}
		return descrFKs;
	}

	/**
	 * Copies each listed column from the raw row, or writes an empty value when it is absent, so
	 * every output element has all the listed children.
	 */
	private static void fillColunasAdicionais(Element elemOld, Element elemNew, List<String> colunasAdicionais)
			throws Exception
	{
		if (colunasAdicionais != null)
		{
			for (String colAdc : colunasAdicionais)
			{
				Element child = XMLUtils.getChild(elemOld, colAdc);
				if (child != null)
				{
					XMLUtils.addContentElement(elemNew, colAdc, child.getText());
				}
				else
				{
					XMLUtils.addContentElement(elemNew, colAdc, "");
				}
			}
		}
	}

	/**
	 * Applies the user's saved filter: it compiles the criteria, rewrites table names to the
	 * template's aliases, inserts any FROM fragment and adds the WHERE part with parameters
	 * written in as literals. With no selected filter the query is left as it is.
	 */
	private static void fillNativeSqlWithPersonalizedFilter(NativeSql query, String resourceID, String chave)
			throws Exception
	{
		PersonalizedFilterUtil.FilterInfo filter = getFilterInfo(resourceID, chave);
		EntityDAO.CompiledCriteria criteria = getFiltro(filter);
		if (criteria != null)
		{
			updateTablesAlias(criteria, filter.getAliases());
			if (StringUtils.isNotEmpty(criteria.getFrom()))
			{
				query.removeSQLComment("FILTRO_PERSON_FROM");
				StringUtils.replaceString("${FILTRO_PERSON_FROM}", criteria.getFrom(), query.getSqlBuf(), true);
			}
			StringBuffer buf = getBasicWhere(criteria);
			if (StringUtils.getEmptyAsNull(buf.toString()) != null)
			{
				query.removeSQLComment("FILTRO_PERSON_WHERE");
				StringUtils.replaceString("${FILTRO_PERSON_WHERE}", buf.toString(), query.getSqlBuf(), true);
			}
		}
	}

	/**
	 * Chooses the root entity and table-to-alias map for each key; an unknown key gives a null
	 * entity and no aliases.
	 */
	private static PersonalizedFilterUtil.FilterInfo getFilterInfo(String filterResourceID, String chave)
	{
		String entityName = null;
		Map<String, String> aliases = new HashMap<>();
		if ("filtroVerba".equals(chave))
		{
			entityName = "Verbas";
			aliases.put("TGFGEV", "GEV");
			aliases.put("TGFCTT", "CON");
			aliases.put("TGFEMP", "EMP");
			aliases.put("TGFPAR", "PAR");
			aliases.put("TSIUSU", "USU");
			aliases.put("TGFNAT", "NAT");
			aliases.put("TGFTOP", "TOP");
			aliases.put("TCSPRJ", "PRJ");
			aliases.put("TSICUS", "CUS");
		}
		else if ("filtroFinanceiro".equals(chave))
		{
			entityName = "Financeiro";
			aliases.put("TGFFIN", "FIN");
		}
		else if ("filtroDesconto".equals(chave))
		{
			entityName = "Desconto";
			aliases.put("TGFDES", "DES");
		}
		PersonalizedFilterUtil.FilterInfo filter = new PersonalizedFilterUtil.FilterInfo(entityName, filterResourceID,
				BigDecimal.ZERO);
		filter.setAliases(aliases);
		return filter;
	}

	/**
	 * Reads the selected saved filter for the resource, processes its parameters and expression,
	 * and compiles them on the root entity's DAO. A missing filter gives null.
	 */
	private static EntityDAO.CompiledCriteria getFiltro(PersonalizedFilterUtil.FilterInfo filter) throws Exception
	{
		EntityDAO.CompiledCriteria filterCriteria = null;
		try
		{
			Element selectedFilter = PersonalizedFilterUtil.getSelectedsFilter(EntityFacadeFactory.getDWFFacade(),
					filter.getResourceID(), BigDecimal.ZERO);
			if (selectedFilter != null)
			{
				Element parametersElement = selectedFilter.getChild("parameters");
				Collection<?> parameters = ParameterUtils.processParameters(parametersElement);
				Element expressionElement = selectedFilter.getChild("expression");
				String expression = XMLUtils.getContentAsString(expressionElement);
				EntityDAO entityDao = DataDictionaryUtils.getDao(filter.getRootEntity(),
						EntityFacadeFactory.getDWFFacade());
				filterCriteria = entityDao.buildCompiledCriteria(expression, filter.getAliases(),
						parameters.toArray());
			}
		}
		catch (ObjectNotFoundException ignored)
		{
			ignored.printStackTrace();
		}
		return filterCriteria;
	}

	/**
	 * Replaces each table prefix with its alias in the WHERE text: "TGFGEV.CODEMP = ?" becomes
	 * "GEV.CODEMP = ?".
	 */
	private static void updateTablesAlias(EntityDAO.CompiledCriteria criteria, Map<String, String> aliases)
	{
		if (criteria != null && aliases != null)
		{
			for (Map.Entry<String, String> entry : aliases.entrySet())
			{
				if (StringUtils.isNotEmpty(criteria.getWhere()) && StringUtils.isNotEmpty(entry.getValue()))
					criteria.setWhere(
							StringUtils.replaceString(criteria.getWhere(), entry.getKey() + ".", entry.getValue() + "."));
			}
		}
	}

	// Replaces each "?" placeholder of the criteria with its literal parameter value
	private static StringBuffer getBasicWhere(EntityDAO.CompiledCriteria criteria) throws Exception
	{
		// With where "A = ? AND B = ?" and parameters BigDecimal 1 and text "X'Y", the result is
		// "AND A = 1.0 AND B = 'X''Y'". Numbers go through doubleValue, dates become quoted
		// dd/MM/yyyy, and null becomes ''.
		if (criteria == null)
			return null;
		Collection<Object> params = criteria.getParams();
		StringBuffer buf = new StringBuffer();
		if (params != null && !params.isEmpty())
		{
			Object[] p = params.toArray();
			int i = 0;
			Matcher m = Pattern.compile("\\?").matcher(criteria.getWhere());
			while (m.find())
			{
				String strValue;
				Object value = p[i++];
				if (value == null)
				{
					strValue = "''";
				}
				else if (value.getClass() == BigDecimal.class)
				{
					strValue = String.valueOf(((BigDecimal) value).doubleValue());
				}
				else if (value.getClass() == Timestamp.class)
				{
					strValue = "'" + TimeUtils.formataDDMMYYYY(value) + "'";
				}
				else
				{
					strValue = "'" + value.toString().replace("'", "''") + "'";
				}
				m.appendReplacement(buf, Matcher.quoteReplacement(strValue));
			}
			m.appendTail(buf);
			buf.insert(0, "AND ");
		}
		else
		{
			buf.append("AND " + criteria.getWhere());
		}
		return buf;
	}

    /**
     * One parcel touched by a link: its NUFIN, whether this process created it (GERADO) or only
     * settled it, and the amount settled.
     */
    private static class FinanceiroVinculado {
		private BigDecimal nuFin;
		private BigDecimal gerado;
		private BigDecimal valor;
		
		public FinanceiroVinculado(BigDecimal nuFin, BigDecimal gerado, BigDecimal valor) {
			this.nuFin = nuFin;
			this.gerado = gerado;
			this.valor = valor;
		}		
	}

	/**
	 * Links verbas to bonus notes. It validates values, duplicates and notes already linked, then
	 * allocates a link number; for each verba it settles parcels, records a link per parcel and a
	 * link for the verba, and then records one link per note. The new number goes back in the
	 * retorno element.
	 */
	public static void vincularVerba(final ServiceContext ctx) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal nuAcerto;
        BigDecimal nuVerba;
        BigDecimal vlrVincular;
        BigDecimal nunota;
        BigDecimal notaValor;
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        BigDecimal valorTotalVincularVerba = getValorTotalVincular(params.getChildren("VERBA"), "VERBA_VLRVINCULAR");
        BigDecimal valorTotalVincularNota = getValorTotalVincular(params.getChildren("NOTA"), "NOTA_VLRVINCULAR");
        // Both totals must be positive and equal: verbas of 300 and 200 can link to notes of 500
        // in total but not to 450.
        if (valorTotalVincularVerba.signum() < 1 || valorTotalVincularNota.signum() < 1 || valorTotalVincularVerba.compareTo(valorTotalVincularNota) != 0) {
            String msgError = params.getChildren("VERBA").size() == 1 && params.getChildren("NOTA").size() == 1 ? I18nServerSideBundle.getString("msgErrValorVinculoSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorVinculo", GestaoVerbaHelper.class);
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07556", new Exception(msgError));
        }
        validaValorVincularVerba(params.getChildren("VERBA"));
        verificarVerbaRepetida(params.getChildren("VERBA"));
        validaValorVincularNota(params.getChildren("NOTA"));
        List<?> notas = params.getChildren("NOTA");
        Iterator<?> iterator = notas.iterator();
        while (iterator.hasNext()) {
            Element nota = (Element) iterator.next();
            Object[] values = {XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NUNOTA")};
            verificarRegistroExistente(values, "CabecalhoNota");
        }
        // The link number is MAX(NUVINCULO) + 1 from TGFVVV, so an empty table starts at 1.
        BigDecimal novoVinculoVerba = getUltimoVinculoVerba().add(BigDecimal.ONE);
        Iterator<?> iterator2 = params.getChildren("VERBA").iterator();
        while (iterator2.hasNext()) {
        	Element verba = (Element) iterator2.next();
        	nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "NUVERBA");
            vlrVincular = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "VERBA_VLRVINCULAR");
            // Each verba gets its own settlement number, shared by its settled parcels and their
            // counter-entries.
            nuAcerto = BaixaHelper.getProximoNumeroAcertoFrete(dwfFacade);
			List<FinanceiroVinculado> baixarFinanceiros = baixarFinanceiros(nuVerba, nuAcerto, vlrVincular);
            if (!CollectionUtils.isNotEmpty(baixarFinanceiros)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07557", new Exception(I18nServerSideBundle.getString("msgErrVerbaSemFinanceiro", GestaoVerbaHelper.class, null, new Object[]{nuVerba})));
            }
            for (FinanceiroVinculado financeiroVinculado : baixarFinanceiros) {
            	BigDecimal nuFinanceiro = financeiroVinculado.nuFin;
            	BigDecimal gerado = financeiroVinculado.gerado;
            	BigDecimal valorBaixa = financeiroVinculado.valor;
            	
            	DynamicVO vinculoFinanceiroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("VinculoVerbaFinanceiro");
            	vinculoFinanceiroVO.setProperty("NUVINCULO", novoVinculoVerba);
            	vinculoFinanceiroVO.setProperty("NUFIN", nuFinanceiro);
            	vinculoFinanceiroVO.setProperty("GERADO", gerado);
            	vinculoFinanceiroVO.setProperty("VALOR", valorBaixa);
            	dwfFacade.createEntity("VinculoVerbaFinanceiro", (EntityVO) vinculoFinanceiroVO);
            }
            DynamicVO vinculoVerbaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("VinculoVerbaBonificacao");
            vinculoVerbaVO.setProperty("NUVINCULO", novoVinculoVerba);
            vinculoVerbaVO.setProperty("NUVERBA", nuVerba);
            vinculoVerbaVO.setProperty("VALOR", vlrVincular);
            dwfFacade.createEntity("VinculoVerbaBonificacao", (EntityVO) vinculoVerbaVO);
        }
        Iterator<?> iterator3 = params.getChildren("NOTA").iterator();
        while (iterator3.hasNext()) {
            Element nota = (Element) iterator3.next();
            nunota = XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NUNOTA");
            notaValor = XMLUtils.getAttributeAsBigDecimalOrZero(nota, "NOTA_VLRVINCULAR");
            DynamicVO vinculoBonificaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("VinculoBonificacaoVerba");
            vinculoBonificaoVO.setProperty("NUVINCULO", novoVinculoVerba);
            vinculoBonificaoVO.setProperty("NUNOTA", nunota);
            vinculoBonificaoVO.setProperty("VALOR", notaValor);
            dwfFacade.createEntity("VinculoBonificacaoVerba", (EntityVO) vinculoBonificaoVO);
        }
        Element retorno = new Element("retorno");
        retorno.setAttribute("nuVinculo", novoVinculoVerba.toString());
        ctx.getBodyElement().addContent(retorno);
    }

    private static void validaValorVincularVerba(List<Element> listaElementos) throws Exception {
        for (Element elemento : listaElementos) {
            BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");
            BigDecimal valorVerba = getValorTotalVerba(nuVerba);
            BigDecimal valorVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRVINCULAR");
            BigDecimal valorVinculado = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRVLRVINCULADO");
            if (valorVinculo.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07558", new Exception(I18nServerSideBundle.getString("msgErrValorVincular", GestaoVerbaHelper.class)));
            }
            BigDecimal valorVinculoTotal = valorVinculo.add(valorVinculado);
            if (valorVerba.compareTo(valorVinculoTotal) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07559", new Exception(I18nServerSideBundle.getString("msgErrValorVinculoVerba", GestaoVerbaHelper.class, null, new Object[]{nuVerba.toString()})));
            }
        }
    }

    private static void validaValorVincularNota(List<Element> listaElementos) throws Exception {
        for (Element elemento : listaElementos) {
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUNOTA");
            BigDecimal valorVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NOTA_VLRVINCULAR");
            BigDecimal valorVinculado = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NOTA_VLRVINCULADO");
            BigDecimal valorPendente = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NOTA_VLRPENDENTE");
            if (valorVinculo.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07560", new Exception(I18nServerSideBundle.getString("msgErrValorVincular", GestaoVerbaHelper.class)));
            }
            BigDecimal valorVinculoTotal = valorVinculo.add(valorVinculado);
            if (valorPendente.compareTo(valorVinculoTotal) < 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07561", new Exception(I18nServerSideBundle.getString("msgErrValorVinculoNota", GestaoVerbaHelper.class, null, new Object[]{nuNota.toString()})));
            }
        }
    }

    private static BigDecimal getValorTotalVincular(List<Element> listaElementos, String nomeAtt) {
        BigDecimal valorTotal = BigDecimal.ZERO;
        for (Element elemento : listaElementos) {
            valorTotal = valorTotal.add(XMLUtils.getAttributeAsBigDecimalOrZero(elemento, nomeAtt));
        }
        return valorTotal;
    }

    private static BigDecimal getValorTotalNota(BigDecimal nunota) throws Exception {
        BigDecimal total = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRNOTA", "TGFCAB", "NUNOTA = :NUNOTA", new Object[]{nunota}));
        return total;
    }

    /**
     * Settles the verba's open parcels up to vlrVincular. With open parcels of 300, 300 and 400
     * and a request of 500, the first is settled in full (200 left) and the second settles 200,
     * then it returns. Each settlement also creates a settled counter-entry. Settled parcels are
     * skipped.
     */
    private static List<FinanceiroVinculado> baixarFinanceiros(BigDecimal nuVerba, BigDecimal nuAcerto, BigDecimal vlrVincular) throws Exception {
		List<FinanceiroVinculado> listaFinanceirosVinculados = new ArrayList<>();
		Collection<DynamicVO> financeiros = getFinanceirosVerba(nuVerba);
        DynamicVO verbaVO = getVerbaVO(nuVerba);
        if (!CollectionUtils.isNotEmpty(financeiros) || verbaVO == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07562", new Exception(I18nServerSideBundle.getString("msgErrVerbaSemFinanceiro", GestaoVerbaHelper.class, null, new Object[]{nuVerba})));
        }
		// A verba with exactly one parcel settles the whole requested value against it if it is
		// open, without comparing against the parcel's value.
		if (financeiros.size() != 1) {
			Iterator<DynamicVO> it = financeiros.iterator();
			while (it.hasNext()) {
				DynamicVO financeiroVO = it.next();
				if (financeiroVO != null && financeiroVO.getProperty("DHBAIXA") == null) {
					BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
					if (vlrVincular.signum() > 0) {
						if (vlrDesdob.compareTo(vlrVincular) < 0) {
							baixaFinanceiro(financeiroVO, verbaVO, nuAcerto, vlrDesdob, listaFinanceirosVinculados);
							gerarFinanceiroBaixado(financeiroVO, verbaVO, nuAcerto, vlrDesdob, listaFinanceirosVinculados);
							vlrVincular = vlrVincular.subtract(vlrDesdob);
						} else {
							baixaFinanceiro(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
							gerarFinanceiroBaixado(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
							return listaFinanceirosVinculados;
						}
					}
				}
			}
		} else {
			DynamicVO financeiroVO = financeiros.iterator().next();
			if (financeiroVO != null && financeiroVO.getProperty("DHBAIXA") == null) {
				baixaFinanceiro(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
				gerarFinanceiroBaixado(financeiroVO, verbaVO, nuAcerto, vlrVincular, listaFinanceirosVinculados);
			}
		}
		return listaFinanceirosVinculados;
    }

	/**
	 * Settles one parcel through BaixaHelper without freight or bank movement, using the verba's
	 * operation type. When the amount is less than the net value, the remainder becomes a pending
	 * balance and taxes and charges are split in proportion. It creates the settlement record,
	 * performs the write-off, and records the parcel as not generated.
	 */
	private static void baixaFinanceiro(DynamicVO financeiroVO, DynamicVO verbaVO, BigDecimal nuAcerto, BigDecimal valorBaixa, List<FinanceiroVinculado> listFinanceirosVinculados) throws Exception {
        BigDecimal numeroFinanceiro = financeiroVO.asBigDecimal("NUFIN");
        BaixaHelper baixaHelper = new BaixaHelper(numeroFinanceiro, AuthenticationInfo.getCurrent().getUserID());
        baixaHelper.setIncluiAcertoFrete(false);
        baixaHelper.setIncluirMovimentoBancario(false);
        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(TimeUtils.getNow(), false, false);
        dadosBaixa.getDadosAdicionais().setCodTipoOperacao(verbaVO.asBigDecimal("TIPOOPER"));
        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
        valoresBaixa.setVlrBaixa(valorBaixa.doubleValue());
        valoresBaixa.setVlrTotal(valorBaixa.doubleValue());
        valoresBaixa.setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").doubleValue());
        valoresBaixa.setVlrJuros(financeiroVO.asBigDecimal("VLRJURO").doubleValue());
        valoresBaixa.setVlrMulta(financeiroVO.asBigDecimal("VLRMULTA").doubleValue());
        
        // The pending part is the absolute net value minus the amount settled; zero or less means
        // a full settlement.
        BigDecimal valorLiquido = financeiroVO.asBigDecimal("VLRLIQUIDO").abs();
        BigDecimal valorPendencia = valorLiquido.subtract(valorBaixa);
        dadosBaixa.getDadosPendencia().setVlrTotal(valorPendencia.doubleValue());
        dadosBaixa.getDescisaoBaixa().setDescisao(4);
        if (valorPendencia.doubleValue() > 0) {
            // Partial settlement: split taxes and charges proportionally between the settled and the pending part
            BigDecimal valor;
            // proporcao is the settled share: a net value of 1000 with 400 settled leaves 600, so
            // 1 - 600/1000 = 0.4, and an INSS of 50 settles 20 and leaves 30 pending.
            BigDecimal proporcao = BigDecimal.ONE.subtract(valorPendencia.divide(valorLiquido, BigDecimalUtil.MATH_CTX));
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRINSS").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrInss(valor.doubleValue());
            dadosBaixa.getImpostos().setInssRetido(financeiroVO.asBoolean("INSSRETIDO"));
            dadosBaixa.getDadosPendencia().setVlrInss(financeiroVO.asBigDecimal("VLRINSS").subtract(valor).doubleValue());
            // A retained tax also adds its pending share to the pending total.
            if (financeiroVO.asBoolean("INSSRETIDO")) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRINSS").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRIRF").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrIrrf(valor.doubleValue());
            dadosBaixa.getImpostos().setIrrfRetido(financeiroVO.asBoolean("IRFRETIDO"));
            dadosBaixa.getDadosPendencia().setVlrIrf(financeiroVO.asBigDecimal("VLRIRF").subtract(valor).doubleValue());
            if (financeiroVO.asBoolean("IRFRETIDO")) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRIRF").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRISS").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrIss(valor.doubleValue());
            dadosBaixa.getImpostos().setIssRetido(financeiroVO.asBoolean("ISSRETIDO"));
            dadosBaixa.getDadosPendencia().setVlrIss(financeiroVO.asBigDecimal("VLRISS").subtract(valor).doubleValue());
            if (financeiroVO.asBoolean("ISSRETIDO")) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRISS").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRVENDOR").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            dadosBaixa.getImpostos().setVlrVendor(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrVendor(financeiroVO.asBigDecimal("VLRVENDOR").subtract(valor).doubleValue());
            dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRVENDOR").subtract(valor).doubleValue());
            
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRDESC").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            valoresBaixa.setVlrDesconto(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrDesconto(financeiroVO.asBigDecimal("VLRDESC").subtract(valor).doubleValue());
            dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() + financeiroVO.asBigDecimal("VLRDESC").subtract(valor).doubleValue());
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRJURO").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            valoresBaixa.setVlrJuros(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrJuroIncluso(financeiroVO.asBigDecimal("VLRJURO").subtract(valor).doubleValue());
            // When TIPJURO is 1 the pending interest is taken out of the pending total instead of
            // left in it; TIPMULTA does the same for the fine.
            if ("1".equals(financeiroVO.asString("TIPJURO"))) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() - financeiroVO.asBigDecimal("VLRJURO").subtract(valor).doubleValue());
            }
            valor = BigDecimalUtil.getRounded(financeiroVO.asBigDecimal("VLRMULTA").multiply(proporcao, BigDecimalUtil.MATH_CTX), 2);
            valoresBaixa.setVlrMulta(valor.doubleValue());
            dadosBaixa.getDadosPendencia().setVlrMultaInclusa(financeiroVO.asBigDecimal("VLRMULTA").subtract(valor).doubleValue());
            if ("1".equals(financeiroVO.asString("TIPMULTA"))) {
                dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() - financeiroVO.asBigDecimal("VLRMULTA").subtract(valor).doubleValue());
            }
            // Other taxes from the write-off data are split by the same ratio, and the part not
            // settled now is taken out of the pending total.
            BigDecimal vlrOutrosImpostosTotal = BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal(dadosBaixa.getImpostos().getOutrosImpostos()));
            BigDecimal vlrOutrosImpostosBaixa = BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal(dadosBaixa.getImpostos().getOutrosImpostos()).multiply(proporcao, BigDecimalUtil.MATH_CTX));
            valor = BigDecimalUtil.getRounded(vlrOutrosImpostosTotal.subtract(vlrOutrosImpostosBaixa), 2);
            dadosBaixa.getDadosPendencia().setVlrTotal(dadosBaixa.getDadosPendencia().getVlrTotal() - valor.doubleValue());
        }
        // The settlement record is created before the write-off is performed.
        criarAcerto(nuAcerto, numeroFinanceiro);
        baixaHelper.baixar(dadosBaixa);
		FinanceiroVinculado financeiroVinculado = new FinanceiroVinculado(numeroFinanceiro, NAO_GERADO, valorBaixa);
		listFinanceirosVinculados.add(financeiroVinculado);
    }

	/**
	 * Creates and settles a counter-entry of vlrBaixa for a settled parcel, linked to the same
	 * settlement number, and records it as generated. A zero amount creates nothing and returns
	 * null.
	 */
	private static DynamicVO gerarFinanceiroBaixado(DynamicVO finBaseVO, DynamicVO verbaVO, BigDecimal nuAcerto, BigDecimal vlrBaixa, List<FinanceiroVinculado> listFinanceirosVinculados) throws Exception {
		if (vlrBaixa.doubleValue() != 0) {
			int recDesp = finBaseVO.asInt("RECDESP");
			BigDecimal codTop = verbaVO.asBigDecimal("TIPOOPER");
			// Flips the sign of finBaseVO itself before copying it, so the copy runs opposite to
			// the original; the caller's VO keeps the flipped value afterwards.
			if (recDesp == 1) {
				finBaseVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
			} else {
				finBaseVO.setProperty("RECDESP", BigDecimal.ONE);
			}

			DynamicVO newFinVO = ComercialUtils.duplicar("Financeiro", finBaseVO);
			newFinVO.setPrimaryKey(null);
			newFinVO.setProperty("NUFIN", null);

			if(newFinVO.asBigDecimalOrZero("VLRVENDOR").doubleValue()==0){
				newFinVO.setProperty("VLRDESDOB", vlrBaixa);
			}else{
				// splits the write-off value keeping the original vendor/installment proportion
				BigDecimal proporcaoVlr = newFinVO.asBigDecimalOrZero("VLRVENDOR").divide(newFinVO.asBigDecimalOrZero("VLRDESDOB"),MATH_CTX);
				// VLRVENDOR 20 on VLRDESDOB 100 gives a ratio of 0.2; a write-off of 60 then
				// splits into vendor 60 - 60/1.2 = 10 and VLRDESDOB 50.
				newFinVO.setProperty("VLRVENDOR",BigDecimalUtil.getRounded(vlrBaixa.subtract(vlrBaixa.divide(BigDecimal.ONE.add(proporcaoVlr),MATH_CTX)),2));
				newFinVO.setProperty("VLRDESDOB", vlrBaixa.subtract(newFinVO.asBigDecimalOrZero("VLRVENDOR")));
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentFin = dwfEntityFacade.createEntity("Financeiro", (EntityVO)newFinVO);
			newFinVO = (DynamicVO)persistentFin.getValueObject();
			criarAcerto(nuAcerto, newFinVO.asBigDecimal("NUFIN"));

			// The copy is persisted first so its generated NUFIN exists; baixarFinanceiroCriado
			// then marks it settled and writes VLRDESDOB back as the full vlrBaixa.
			baixarFinanceiroCriado(persistentFin, finBaseVO, vlrBaixa, codTop, newFinVO);

			FinanceiroVinculado financeiroVinculado = new FinanceiroVinculado(newFinVO.asBigDecimal("NUFIN"), GERADO, vlrBaixa);
			listFinanceirosVinculados.add(financeiroVinculado);

			return newFinVO;
		}

		return null;
	}

	/**
	 * Marks the new parcel settled now, by the current user, with the verba's operation type, the
	 * base parcel's bank and zero ICMS, and writes the VO back to the entity.
	 */
	private static void baixarFinanceiroCriado(PersistentLocalEntity persistentFin, DynamicVO finBaseVO, BigDecimal vlrBaixa, BigDecimal codTop, DynamicVO newFinVO) throws PersistenceException {
		Timestamp dhBaixa = TimeUtils.getNow();
		newFinVO.setProperty("CODTIPOPERBAIXA", codTop);
		newFinVO.setProperty("DHBAIXA", dhBaixa);
		newFinVO.setProperty("CODEMPBAIXA", newFinVO.asBigDecimal("CODEMP"));

		newFinVO.setProperty("CODUSUBAIXA", AuthenticationInfo.getCurrent().getUserID());
		newFinVO.setProperty("VLRBAIXA", vlrBaixa);
		newFinVO.setProperty("VLRCHEQUE", vlrBaixa);
		newFinVO.setProperty("NUBCO", finBaseVO.asBigDecimal("NUBCO"));
		newFinVO.setProperty("BASEICMS", BigDecimal.ZERO);
		newFinVO.setProperty("ALIQICMS", BigDecimal.ZERO);
		newFinVO.setProperty("DTALTER", dhBaixa);
		newFinVO.setProperty("VLRDESDOB", vlrBaixa);
		persistentFin.setValueObject((EntityVO)newFinVO);
	}

	/**
	 * Undoes a link in a fixed order: it reverses and removes the parcel links, then removes the
	 * verba links and the note links. Each step throws when it finds no rows, so a link with no
	 * parcel rows stops at the first step.
	 */
	public static void desvincularVerba(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		BigDecimal nuVinculo = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUVINCULO");
		if (!BigDecimalUtil.isEmpty(nuVinculo)) {
			desvincularFinanceiros(nuVinculo, dwfFacade);
			desvincularVerba(nuVinculo, dwfFacade);
			desvincularNota(nuVinculo, dwfFacade);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07563", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
		}
	}

	/**
	 * Clears the settlement fields of a settled parcel so it is open again; an unsettled parcel is
	 * left as it is.
	 */
	private static void estornaFinanceiro(BigDecimal nuFin, EntityFacade entityFacade) throws Exception {
		Collection<PersistentLocalEntity> financeiros = entityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[] { nuFin }));
		for (PersistentLocalEntity financeiro : financeiros) {
			DynamicVO financeiroVO = (DynamicVO)financeiro.getValueObject();
			if (financeiroVO.getProperty("DHBAIXA") != null) {
				financeiroVO.setProperty("NUBCO", null);
				financeiroVO.setProperty("DHBAIXA", null);
				financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
				financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
				financeiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998"));
				financeiro.setValueObject((EntityVO)financeiroVO);
			}
		}
	}

	/**
	 * Removes a parcel by NUFIN; used only for counter-entries flagged as generated.
	 */
	private static void excluirFinanceiro(BigDecimal nuFin) throws Exception {
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Financeiro", "this.NUFIN = ?", new Object[] { nuFin }));
	}

	/**
	 * Edits an existing destination, which is refused once it has the DESTINADO status. It repeats
	 * the per-type checks, updates values, re-decides the status through the approval limit,
	 * writes it, and for a cost reduction that ends up DESTINADO it creates the notes. The jdbc
	 * argument's session is closed by atualizaStatusDestinacao along the way.
	 */
	public static void atualizarDestinacao(JdbcWrapper jdbc, BigDecimal nuDestinacao, Element params) throws Exception {
		StatusDestinacaoEnum statusDestinacao = getStatusDestinacao(nuDestinacao);
		if (statusDestinacao.equals(StatusDestinacaoEnum.DESTINADO)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07564", new Exception(I18nServerSideBundle.getString("msgErrEditarDestConcretizada", GestaoVerbaHelper.class)));
		}
		BigDecimal tipoDest = XMLUtils.getAttributeAsBigDecimal(params.getChild("DESTINACAO"), "TIPO_DESTINACAO");
		TipoDestinacaoEnum tipoDestinacao = TipoDestinacaoEnum.getTipo(tipoDest);

		verificarVerbaRepetida(params.getChildren("VERBA"));
		validaValorDestinarVerba(params.getChildren("VERBA"));
		BigDecimal vlrVincularVerbaTotal = getValorTotalVincular(params.getChildren("VERBA"), "VERBA_VLRDESTINAR");
		if (tipoDestinacao == TipoDestinacaoEnum.FINANCEIRO) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("DESPESA"), "DESPESA_VLRUTILIZAR");
			if (vlrVincularVerbaTotal.signum() < 1 || valorTotalUtilizar.signum() < 1 || vlrVincularVerbaTotal.compareTo(valorTotalUtilizar) != 0) {
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("DESPESA").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacao", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07565", new Exception(msgError));
			}

			validaValorUtilizarDespesa(params.getChildren("DESPESA"));
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_PRECO) {
			boolean maisDeUmDesconto = (params.getChildren("DESCONTO").size() > 1);
			if (maisDeUmDesconto) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07566", new Exception(I18nServerSideBundle.getString("msgErrRestringirNDescontos", GestaoVerbaHelper.class)));
			}
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_CUSTO) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("REBAIXACUSTO"), "VLRDESTINAR");
			if (vlrVincularVerbaTotal.signum() < 1 || valorTotalUtilizar.signum() < 1 || vlrVincularVerbaTotal.compareTo(valorTotalUtilizar) != 0) {
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("REBAIXACUSTO").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCusSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCus", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07565", new Exception(msgError));
			}
		}

		// Read before atualizaValorDestinacaoVerbas changes TGFDVV; reading it afterwards would
		// make valueHasChange always false.
		BigDecimal vlrTotalAtual = getValorTotalDestinacao(nuDestinacao);

		atualizaValorDestinacaoVerbas(nuDestinacao, params.getChildren("VERBA"));
		Boolean valueHasChange = (vlrVincularVerbaTotal.compareTo(vlrTotalAtual) != 0);

		// The value change acts as the update flag: an approved (LIBERADO) destination whose total
		// did not change becomes DESTINADO, and a changed one is evaluated again against the
		// limit.
		StatusDestinacaoEnum status = validaLiberacaoLimite(nuDestinacao, statusDestinacao, tipoDestinacao.getCodigo(), vlrVincularVerbaTotal, valueHasChange);

		atualizaStatusDestinacao(jdbc, nuDestinacao, status.getSigla());

		if (tipoDestinacao == TipoDestinacaoEnum.FINANCEIRO) {
			atualizaValorDestinacaoFinanceiros(nuDestinacao, params.getChildren("DESPESA"));
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_PRECO) {
			// Requires at least one DESCONTO child; its promotion row receives the whole verba
			// total.
			atualizaValorDestinacaoRebPreco(nuDestinacao, vlrVincularVerbaTotal, (Element) params.getChildren("DESCONTO").get(0));
		}

		if (tipoDestinacao == TipoDestinacaoEnum.REBAIXA_CUSTO) {
			atualizaValorDestinacaoRebCusto(nuDestinacao, params.getChildren("REBAIXACUSTO"));

			if (status == StatusDestinacaoEnum.DESTINADO) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

				List<Element> produtos = params.getChildren("REBAIXACUSTO");
				for (Element produto : produtos) {
					Object[] os = { XMLUtils.getAttributeAsBigDecimalOrZero(produto, "CODPROD"), XMLUtils.getAttributeAsTimestamp(produto, "DTREF") };
				}

				List<DestinacaoVerbasParams> listaDestinacoes = getListDestRebaixaCusto(dwfFacade, produtos);
				criarNotaPorDestinacao(dwfFacade, nuDestinacao, listaDestinacoes);
			}
		}
		// Publishes the number and final status in the session for the caller to read.
		putDestinacaoInSession(nuDestinacao.toString(), status.getSigla());
	}

	/**
	 * Creates a destination. It validates verba values, duplicates and per-type consistency,
	 * allocates the number as MAX + 1, creates the master and verba rows, decides the status
	 * through the approval limit, creates the type's detail rows, generates notes for a cost
	 * reduction that is DESTINADO, and writes the final status.
	 */
	public static void destinarVerba(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		BigDecimal tipoDestinacao = XMLUtils.getAttributeAsBigDecimal(params.getChild("DESTINACAO"), "TIPO_DESTINACAO");
		List<DestinacaoVerbasParams> listaDestRebaixaCusto = null;

		validaValorDestinarVerba(params.getChildren("VERBA"));
		verificarVerbaRepetida(params.getChildren("VERBA"));
		BigDecimal valorTotalDestinarVerba = getValorTotalVincular(params.getChildren("VERBA"), "VERBA_VLRDESTINAR");

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.FINANCEIRO.getCodigo()) == 0) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("DESPESA"), "DESPESA_VLRUTILIZAR");
			// The verba total and the expense total must both be positive and equal, and each
			// expense must not already belong to a destination.
			if (valorTotalDestinarVerba.signum() < 1 || valorTotalUtilizar.signum() < 1 || valorTotalDestinarVerba.compareTo(valorTotalUtilizar) != 0) {
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("DESPESA").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacao", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07567", new Exception(msgError));
			}
			List<Element> despesas = params.getChildren("DESPESA");
			validaValorUtilizarDespesa(despesas);
			for (Element despesa : despesas) {
				Object[] values = { XMLUtils.getAttributeAsBigDecimalOrZero(despesa, "NUFIN") };
				verificarRegistroExistente(values, "Financeiro");
			}
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo()) == 0) {
			List<Element> descontos = params.getChildren("DESCONTO");

			boolean maisDeUmDesconto = (descontos.size() > 1);

			// A price reduction accepts a single promotion, which must not already have a
			// destination.
			if (maisDeUmDesconto) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07568", new Exception(I18nServerSideBundle.getString("msgErrRestringirNDescontos", GestaoVerbaHelper.class)));
			}

			for (Element desconto : descontos) {
				Object[] values = { XMLUtils.getAttributeAsBigDecimalOrZero(desconto, "NUPROMOCAO") };
				verificarRegistroExistente(values, "Desconto");
			}
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo()) == 0) {
			BigDecimal valorTotalUtilizar = getValorTotalVincular(params.getChildren("REBAIXACUSTO"), "VLRDESTINAR");
			if (valorTotalDestinarVerba.signum() < 1 || valorTotalUtilizar.signum() < 1 || valorTotalDestinarVerba.compareTo(valorTotalUtilizar) != 0) {
				String msgError = (params.getChildren("VERBA").size() == 1 && params.getChildren("REBAIXACUSTO").size() == 1) ? I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCusSing", GestaoVerbaHelper.class) : I18nServerSideBundle.getString("msgErrValorDestinacaoRebaixaCus", GestaoVerbaHelper.class);
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07567", new Exception(msgError));
			}

			List<Element> produtos = params.getChildren("REBAIXACUSTO");
			for (Element produto : produtos) {
				Object[] values = { XMLUtils.getAttributeAsBigDecimalOrZero(produto, "CODPROD"), XMLUtils.getAttributeAsTimestamp(produto, "DTREF") };
				verificarRegistroExistente(values, "RebaixaDeCusto");
			}

			// Stock and new average cost are checked for each product before any row is written,
			// so a product without stock stops the request early.
			listaDestRebaixaCusto = getListDestRebaixaCusto(dwfFacade, produtos);
		}

		BigDecimal novoVinculoVerba = getUltimoDestinacaoVerba().add(BigDecimal.ONE);

		Timestamp horaAtualBD = DateTimeUtil.getCurrentDateTimeFromDB(dwfFacade.getJdbcWrapper());

		if (horaAtualBD == null) {
			horaAtualBD = new Timestamp(System.currentTimeMillis());
		}

		// No status is passed, so the master starts as DESTINADO; the real status is written at
		// the end by atualizaStatusDestinacao.
		createDestinacaoMestre(dwfFacade, novoVinculoVerba, horaAtualBD, tipoDestinacao, null);

		BigDecimal vlrVincularTotal = createDestinacaoVerba(dwfFacade, params, novoVinculoVerba);

		// statusAtual is null, so approval is requested only when the total is above the
		// configured limit.
		StatusDestinacaoEnum status = validaLiberacaoLimite(novoVinculoVerba, null, tipoDestinacao, vlrVincularTotal, false);

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.FINANCEIRO.getCodigo()) == 0) {
			createDestinacaoFinanceiro(dwfFacade, params, novoVinculoVerba);
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo()) == 0) {
			createDestinacaoDesconto(dwfFacade, params, novoVinculoVerba, vlrVincularTotal);
		}

		if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo()) == 0) {
			createDestinacaoProduto(dwfFacade, listaDestRebaixaCusto, novoVinculoVerba);
			// Notes are generated only when no approval is pending; an AGUARDANDO_LIBERACAO
			// destination keeps its product rows without notes.
			if (status == StatusDestinacaoEnum.DESTINADO) {
				criarNotaPorDestinacao(dwfFacade, novoVinculoVerba, listaDestRebaixaCusto);
			}
		}

		// A fresh wrapper is passed because atualizaStatusDestinacao closes the session of the
		// wrapper it receives.
		atualizaStatusDestinacao(dwfFacade.getJdbcWrapper(), novoVinculoVerba, status.getSigla());

		putDestinacaoInSession(novoVinculoVerba.toString(), status.getSigla());
	}

	/**
	 * Saves one RebaixaDeCusto row per validated product under the new destination number.
	 */
	private static void createDestinacaoProduto(EntityFacade dwfFacade, List<DestinacaoVerbasParams> listaDestinacoes, BigDecimal novoVinculoVerba) throws Exception {
		for (DestinacaoVerbasParams destinacaoVerbasParams : listaDestinacoes) {
			DynamicVO destinacaoRebaixaCustoVO = criarDestRebaixaCusto(dwfFacade, novoVinculoVerba, destinacaoVerbasParams);

			dwfFacade.createEntity("RebaixaDeCusto", (EntityVO)destinacaoRebaixaCustoVO);
		}
	}

	/**
	 * Copies product, stock place, reference date, before and after cost and quantity values,
	 * value to destine and note number into an unsaved RebaixaDeCusto VO.
	 */
	private static DynamicVO criarDestRebaixaCusto(EntityFacade dwfFacade, BigDecimal novoVinculoVerba, DestinacaoVerbasParams destinacaoVerbasParams) throws Exception {
		DynamicVO destRebaixaCustoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("RebaixaDeCusto");

		destRebaixaCustoVO.setProperty("NUDESTINACAO", novoVinculoVerba);
		destRebaixaCustoVO.setProperty("CODEMP", destinacaoVerbasParams.getCodEmp());
		destRebaixaCustoVO.setProperty("CODPROD", destinacaoVerbasParams.getCodProd());
		destRebaixaCustoVO.setProperty("CODVOL", destinacaoVerbasParams.getCodVol());
		destRebaixaCustoVO.setProperty("CONTROLE", destinacaoVerbasParams.getControle());
		destRebaixaCustoVO.setProperty("CODLOCALORIG", destinacaoVerbasParams.getCodLocal());
		destRebaixaCustoVO.setProperty("DTREF", destinacaoVerbasParams.getDtRef());
		destRebaixaCustoVO.setProperty("QTDESTOQ", destinacaoVerbasParams.getQtdEstoq());

		destRebaixaCustoVO.setProperty("CUSMEGERAN", destinacaoVerbasParams.getCusMedGenAn());
		destRebaixaCustoVO.setProperty("QTDESTAT", destinacaoVerbasParams.getQtdEstat());

		destRebaixaCustoVO.setProperty("CUSMEGERAP", destinacaoVerbasParams.getCusMedGenAp());
		destRebaixaCustoVO.setProperty("QTDESTAP", destinacaoVerbasParams.getQtdEstap());

		destRebaixaCustoVO.setProperty("VLRDESTINAR", destinacaoVerbasParams.getVlrDestinar());
		destRebaixaCustoVO.setProperty("NUNOTA", destinacaoVerbasParams.getNuNota());

		return destRebaixaCustoVO;
	}

    /**
     * Reads the three cost-control parameters once, builds the parameters of each product element,
     * and checks stock and cost; the first product that fails stops the whole list.
     */
    private static List<DestinacaoVerbasParams> getListDestRebaixaCusto(EntityFacade dwfFacade, List<Element> listaElementos) throws Exception {

        boolean paramUsaControleCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
        boolean paramControlaCustoPorLocal = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
        boolean paramControlaCustoPorEmpresa = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");

        List<DestinacaoVerbasParams> listaDestRebaixaCusto = new ArrayList<DestinacaoVerbasParams>();

        for(Element prodElemento : listaElementos) {

            DestinacaoVerbasParams destinacaoVerbasParams = buildParamsParaEstoque(prodElemento);
            destinacaoVerbasParams.setControlaCustoControle(paramUsaControleCusto);
            destinacaoVerbasParams.setControlaCustoLocal(paramControlaCustoPorLocal);
            destinacaoVerbasParams.setControlaCustoEmpresa(paramControlaCustoPorEmpresa);
            validarSaldoECusto(destinacaoVerbasParams);
            listaDestRebaixaCusto.add(destinacaoVerbasParams);

        }
        return listaDestRebaixaCusto;

    }

    /**
     * Stock must be above zero and the new average cost must stay above zero. With stock 10, last
     * cost 5 and 20 to destine, the new cost is 3 and QTDESTAP becomes 3 * 10 = 30.
     */
    private static void validarSaldoECusto(DestinacaoVerbasParams destinacaoVerbasParams) throws Exception, DestinacaoVerbasException {

        BigDecimal saldoEstoque = getSaldoEstoquePorReferencia(destinacaoVerbasParams);
        if(!BigDecimalUtil.isNullOrZero(saldoEstoque) && saldoEstoque.signum() >= 0) {
            BigDecimal novoCustoMedio = getNovoCustoMedio(destinacaoVerbasParams, saldoEstoque);
            if(novoCustoMedio.signum() <= 0) {
                BigDecimal codProd = destinacaoVerbasParams.getCodProd();
                throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07570", new DestinacaoVerbasException(
                        I18nServerSideBundle.getString("msgErrCustoZeradoOuNegativo", GestaoVerbaHelper.class, null, new Object[]{codProd})
                ));
            } else {
                destinacaoVerbasParams.setCusMedGenAp(novoCustoMedio);
                destinacaoVerbasParams.setQtdEstap(novoCustoMedio.multiply(saldoEstoque));
            }
        } else {
            BigDecimal codProd = destinacaoVerbasParams.getCodProd();
            throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07569", new DestinacaoVerbasException(
                    I18nServerSideBundle.getString("msgErrSaldoZeradoOuNegativo", GestaoVerbaHelper.class, null, new Object[]{codProd})
            ));
        }

    }

    /**
     * Creates one note per reference date. On any failure it sets the destination to LIBERADO and
     * rethrows, so the destination is not left as DESTINADO without its notes.
     */
    private static void criarNotaPorDestinacao(EntityFacade dwfFacade, BigDecimal nuDestinacao, List<DestinacaoVerbasParams> listaDestinacoes) throws Exception {
        try {
            Map<Timestamp, List<DestinacaoVerbasParams>> destinacaoPorData = agruparDestinacaoPorData(listaDestinacoes);

            CACHelper cacHelper = new CACHelper();

            for(Map.Entry<Timestamp, List<DestinacaoVerbasParams>> destinacao : destinacaoPorData.entrySet()) {
                Timestamp data = destinacao.getKey();
                List<DestinacaoVerbasParams> listaProdutos = destinacao.getValue();
                criarNota(cacHelper, dwfFacade, nuDestinacao, data, listaProdutos);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            atualizaStatusDestinacao(dwfFacade.getJdbcWrapper(), nuDestinacao, StatusDestinacaoEnum.LIBERADO.getSigla());

            throw ex;
        }
    }

    /**
     * Fills a new header from the model note for the date and the first product's company, adds
     * one item per product, records the note number on each TGFDRC row, then confirms the note.
     */
    private static void criarNota(CACHelper cacHelper, EntityFacade dwfFacade, BigDecimal nuDestinacao, Timestamp dataRef, List<DestinacaoVerbasParams> listaProdutos) throws Exception {

        DynamicVO cabModVO = criarCabPorModelo(dwfFacade);
        BigDecimal codEmp = listaProdutos.get(0).getCodEmp();
        BigDecimal nuNota = BigDecimal.ZERO;

        if(cabModVO != null) {
            fillCabNotaFields(dwfFacade, dataRef, cabModVO, codEmp);

            for(DestinacaoVerbasParams destinacaoVerbasParams : listaProdutos) {
                DynamicVO itemVO = criarItemVO(destinacaoVerbasParams, dwfFacade);
                fillItemNotaFields(cacHelper, dwfFacade, cabModVO, itemVO);
                updateNuNotaTGFDRC(nuDestinacao, itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD"));
            }
            confirmarNotaGerencial(cabModVO);
        }
    }

    /**
     * Stores the generated note number on the TGFDRC row of one product within the destination.
     */
    private static void updateNuNotaTGFDRC(BigDecimal nuDestinacao, BigDecimal nuNota, BigDecimal codProd) throws Exception {

        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            query = new NativeSql(jdbc);

            query.appendSql("UPDATE TGFDRC SET NUNOTA = :NUNOTA WHERE NUDESTINACAO = :NUDESTINACAO AND CODPROD = :CODPROD");

            query.setNamedParameter("NUNOTA", nuNota);
            query.setNamedParameter("NUDESTINACAO", nuDestinacao);
            query.setNamedParameter("CODPROD", codProd);
            query.executeUpdate();

        } finally {
            NativeSql.releaseResources(query);
        }

    }

    /**
     * Confirms the note only when the latest version of its operation type has NAOINCCONF N. The
     * approval-skip session flag is on only during the confirmation. On failure the note is
     * deleted and a registered error is thrown.
     */
    private static void confirmarNotaGerencial(DynamicVO cabModVO) throws Exception {
        String atuaEst = NativeSql.getString(
            "TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", cabModVO.asBigDecimal("CODTIPOPER")
        );

        if ("N".equals(atuaEst)) {
            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

            try {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);

                ConfirmacaoNotaHelper.confirmarNota(cabModVO.asBigDecimal("NUNOTA"), barramento, true);
            } catch(Exception e) {
                (new CACHelper()).excluirNota(cabModVO.asBigDecimal("NUNOTA"));
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07571", new Exception("NÃO FOI POSSÍVEL CONFIRMAR A NOTA: " + e.getMessage()));
            } finally {
                JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.FALSE);
            }
        }
    }

    /**
     * One item per product whose unit value and cost are both the value to destine; the listed tax
     * and discount fields start at zero when null.
     */
    private static DynamicVO criarItemVO(DestinacaoVerbasParams destinacaoVerbasParams, EntityFacade dwfFacade) throws Exception {
        EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");
        DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
        itemVO.setAceptTransientProperties(true);
        itemVO.setProperty("CODPROD", destinacaoVerbasParams.getCodProd());
        itemVO.setProperty("CONTROLE", destinacaoVerbasParams.getControle());
        itemVO.setProperty("CODLOCALORIG", destinacaoVerbasParams.getCodLocal());
        itemVO.setProperty("VLRUNIT", destinacaoVerbasParams.getVlrDestinar());
        itemVO.setProperty("VLRCUS", destinacaoVerbasParams.getVlrDestinar());
        setPropertyZeroIfNull(itemVO, "VLRICMS,VLRIPI,BASESUBSTIT,VLRSUBST,VLRDESC,PERCDESC,VLRACRESCDESC");
        return itemVO;
    }

    /**
     * Completes the item from the product record with quantity 1, no discount and status L,
     * computes its total, updates the stock flags, and saves it through CACHelper on the header's
     * note.
     */
    private static void fillItemNotaFields(CACHelper cacHelper, EntityFacade dwfFacade, DynamicVO cabVO, DynamicVO itemVO) throws Exception {
        DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});

        if(prodVO != null) {
            itemVO.setProperty("CODVOL", prodVO.getProperty("CODVOL"));
            itemVO.setProperty("USOPROD", ComercialUtils.getUsoProd(prodVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV")));
            itemVO.setProperty("AGRUP_MIN", prodVO.asBigDecimal("AGRUPMIN"));
            itemVO.setProperty("QTDNEG", BigDecimal.ONE);

            calcularValorTotal(cabVO, itemVO, prodVO);

            itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
            itemVO.setProperty("CODVOL", prodVO.asString("CODVOL"));
            itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
            itemVO.setProperty("STATUSNOTA", "L");

            ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);

            ValueObjectManager manager = ValueObjectManager.getSingleton();
            Element itemElem = manager.buildElementFromValueObject(itemVO, true, "row", null);

            PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");
            cacHelper.incluirAlterarItem(itemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(new PrePersistEntityState[]{itemNotaState}), false);
        }
    }

    /**
     * VLRTOT = VLRUNIT * QTDNEG, rounded to the alternate unit's decimals when the item's unit
     * differs from the product's and has an alternate record, otherwise to the product's DECVLR.
     */
    private static void calcularValorTotal(DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));

        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        boolean volumeAlternativo = !volumeIgual && volAltVO != null;
        int decVlr = getCasasDecimais(volumeAlternativo, prodVO);

        itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), decVlr));
    }

    /**
     * Without an alternate unit or a product record, values use 2 decimals.
     */
    private static int getCasasDecimais(boolean volumeAlternativo, DynamicVO prodVO) throws Exception {
        if (volumeAlternativo) {
            return UnidadeProdutoUtils.getDecimaisVOA();
        } else if (prodVO != null) {
            return prodVO.asInt("DECVLR");
        } else {
            return 2;
        }
    }

    /**
     * Reuses the model note as a template. With its key and NUNOTA cleared, CACHelper stores a new
     * header. Every movement date takes the reference date, the time is now, and the partner is
     * the company's own partner.
     */
    private static void fillCabNotaFields(EntityFacade dwfFacade, Timestamp dataRef, DynamicVO cabVO, BigDecimal codEmp) throws Exception {

        CACHelper cacHelper = new CACHelper();
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

        cabVO.setPrimaryKey(null);

        cabVO.setProperty("CODEMP", codEmp);
        setParceiroCabNota(cabVO, codEmp);

        cabVO.setProperty("DTNEG", dataRef);
        cabVO.setProperty("DTFATUR", dataRef);
        cabVO.setProperty("DTENTSAI", dataRef);
        cabVO.setProperty("DTMOV", dataRef);
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));

        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);

        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("SERIENOTA", "0");
        cabVO.setProperty("NUNOTA", null);

        setPropertyZeroIfNull(cabVO, "BASEICMS,VLRICMS,BASEIPI,VLRIPI,BASEISS,VLRISS,BASESUBSTIT,VLRSUBST,NUMNOTA");

        // The operation and sale types are refreshed only when the model carries both codes.
        if(cabVO.getProperty("CODTIPOPER") != null && cabVO.getProperty("CODTIPVENDA") != null) {
            updateRelacoes(cabVO);
        }

        cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO));
    }

    /**
     * Uses the company's partner record. Seller, ISS retention, carrier and sale type are copied
     * only when the model left them empty, and the seller only when its TIPVEND is not C.
     */
    private static void setParceiroCabNota(DynamicVO cabVO, BigDecimal codEmp) throws Exception {

        DynamicVO parcVO = getParceiroVO(codEmp);
        if(parcVO != null) {
            cabVO.setProperty("CODPARC", parcVO.asBigDecimal("CODPARC"));

            if(cabVO.getProperty("CODVEND") == null && !"C".equals(parcVO.asDymamicVO("Vendedor").asString("TIPVEND"))) {
                cabVO.setProperty("CODVEND", parcVO.getProperty("CODVEND"));
            }

            if(cabVO.getProperty("ISSRETIDO") == null) {
                cabVO.setProperty("ISSRETIDO", parcVO.getProperty("RETEMISS"));
            }

            DynamicVO cplParcVO = getCplParceiroVO(parcVO);
            if(cplParcVO != null) {
                BigDecimal codParcTransp = cplParcVO.asBigDecimal("CODPARCTRANSP");
                if(cabVO.getProperty("CODPARCTRANSP") == null && !BigDecimalUtil.isEmpty(codParcTransp)) {
                    cabVO.setProperty("CODPARCTRANSP", codParcTransp);
                }

                BigDecimal codTipVenda = cplParcVO.asBigDecimal("SUGTIPNEGSAID");
                if(cabVO.getProperty("CODTIPVENDA") == null && !BigDecimalUtil.isEmpty(codTipVenda)) {
                    DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);

                    if(tpvVO != null) {
                        cabVO.setProperty("CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
                        cabVO.setProperty("DHTIPVENDA", tpvVO.getProperty("DHALTER"));
                    }
                }
            }
        }
    }

    /**
     * Partner complement record, or null when the partner has none.
     */
    private static DynamicVO getCplParceiroVO(DynamicVO parcVO) throws Exception {
        DynamicVO cplParcVO = null;
        if(parcVO != null && !BigDecimalUtil.isEmpty(parcVO.asBigDecimal("CODPARC"))) {

            try {
                cplParcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{parcVO.asBigDecimal("CODPARC")});
            } catch(FinderException e) {
            }
        }

        return cplParcVO;
    }

    /**
     * Replaces the header's operation and sale types with the records returned by the
     * ComercialUtils lookups, together with their change times and TIPMOV.
     */
    private static void updateRelacoes(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = getTipoOperVO(cabVO);
        DynamicVO tpvVO = getTipVendaVO(cabVO);

        if(topVO != null) {
            cabVO.setProperty("CODTIPOPER", topVO.asBigDecimalOrZero("CODTIPOPER"));
            cabVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
            cabVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
        }

        if(tpvVO != null) {
            cabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
            cabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
        }
    }

    /**
     * Splits the comma list, skips blank names and writes zero only to properties that exist and
     * are null, so values already set are kept.
     */
    private static void setPropertyZeroIfNull(DynamicVO vo, String fieldNameList) throws Exception {
        if(vo != null && fieldNameList != null) {
            Collection<String> fields = StringUtils.buildTokens(fieldNameList, ",", new StringUtils.TokenBuilder() {
                public Object buildToken(String token) {
                    return StringUtils.getEmptyAsNull(token);
                }
            });
            if(CollectionUtils.isNotEmpty(fields)) {
                for(String fieldName : fields) {
                    if(fieldName != null && vo.containsProperty(fieldName) && vo.getProperty(fieldName) == null) {
                        vo.setProperty(fieldName, BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /**
     * Operation type record for the header's code, or null for a missing or zero code.
     */
    private static DynamicVO getTipoOperVO(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = null;
        if(cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPOPER"))) {
            BigDecimal codTipOper = cabVO.asBigDecimalOrZero("CODTIPOPER");

            topVO = ComercialUtils.getTipoOperacao(codTipOper);
        }

        return topVO;
    }

    /**
     * Sale type record for the header's code, or null for a missing or zero code.
     */
    private static DynamicVO getTipVendaVO(DynamicVO cabVO) throws Exception {
        DynamicVO tpvVO = null;
        if(cabVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimalOrZero("CODTIPVENDA"))) {
            BigDecimal codTipVenda = cabVO.asBigDecimalOrZero("CODTIPVENDA");

            tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
        }

        return tpvVO;
    }

    /**
     * The company's linked partner; null for a zero company, a company without a partner, or a
     * failed lookup.
     */
    private static DynamicVO getParceiroVO(BigDecimal codEmp) throws Exception {
        DynamicVO parcVO = null;
        if (!BigDecimalUtil.isNullOrZero(codEmp)) {
            DynamicVO empVO = null;

            try {
                empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
                if (empVO != null && !BigDecimalUtil.isNullOrZero(empVO.asBigDecimal("CODPARC"))) {
                    parcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{empVO.asBigDecimal("CODPARC")});
                }
            } catch (FinderException e) {
            }
        }

        return parcVO;
    }

    /**
     * Reads the model note number from mgecom.modelo.nota.rebaixa.custo. A missing parameter or
     * note raises the same registered error, and the model's operation type must allow
     * cost-reduction destinations.
     */
    private static DynamicVO criarCabPorModelo(EntityFacade dwfFacade) throws Exception {

        BigDecimal codModelo = (BigDecimal)MGECoreParameter.getParameter("mgecom.modelo.nota.rebaixa.custo");

        if(BigDecimalUtil.isNullOrZero(codModelo)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new DestinacaoVerbasException(
                    I18nServerSideBundle.getString("msgErrParamModeloRebaixa", GestaoVerbaHelper.class)
            ));
        }

        DynamicVO cabModVO = null;
        try {
            cabModVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{codModelo});
        } catch(Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new DestinacaoVerbasException(
                    I18nServerSideBundle.getString("msgErrParamModeloRebaixa", GestaoVerbaHelper.class)
            ));
        }

        verificarPermissaoRebaixaCusto(cabModVO);

        return cabModVO;

    }

	/**
	 * Refused only when PERMDESTVBATPREBCUS on the latest version of the operation type is N; an
	 * empty value allows it.
	 */
	private static void verificarPermissaoRebaixaCusto(DynamicVO cabModVO) throws Exception {
		if (cabModVO != null) {
			String permDestVbaRebCus = NativeSql.getString("PERMDESTVBATPREBCUS", "TGFTOP", "CODTIPOPER = :CODTIPOPER AND TGFTOP.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = TGFTOP.CODTIPOPER) ", new Object[] { cabModVO.asBigDecimal("CODTIPOPER") });
			if (StringUtils.isNotEmpty(permDestVbaRebCus) && permDestVbaRebCus.equals("N")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00875", new DestinacaoVerbasException(I18nServerSideBundle.getString("msgErrParamModeloRebaixaTOP", GestaoVerbaHelper.class)));
			}
		}
	}

	/**
	 * Groups products by DTREF; every DTREF must be non-null, because groupingBy rejects null
	 * keys.
	 */
	public static Map<Timestamp, List<DestinacaoVerbasParams>> agruparDestinacaoPorData(Collection<DestinacaoVerbasParams> items) {
		return items.stream().collect(Collectors.groupingBy(DestinacaoVerbasParams::getDtRef));
	}

	/**
	 * New average = (stock * last cost - value to destine) / stock: 10 * 5 - 20 = 30, and 30 / 10
	 * = 3. A result of zero or below returns 0, which validarSaldoECusto refuses.
	 */
	private static BigDecimal getNovoCustoMedio(DestinacaoVerbasParams destinacaoVerbasParams, BigDecimal saldoEstoque) throws Exception {
		BigDecimal ultimoCusto = ComercialUtils.obtemPrecoCusto("G", destinacaoVerbasParams.getControle(), destinacaoVerbasParams.getCodEmp(),
				destinacaoVerbasParams.getCodLocal(), destinacaoVerbasParams.getCodProd());
		BigDecimal valorEstoque = saldoEstoque.multiply(ultimoCusto, MATH_CTX);
		BigDecimal novoValorEstoque = valorEstoque.subtract(destinacaoVerbasParams.getVlrDestinar(), MATH_CTX);
		BigDecimal novoCustoMedio = BigDecimal.ZERO;
		if (novoValorEstoque.signum() > 0) {
			novoCustoMedio = novoValorEstoque.divide(saldoEstoque, MATH_CTX);
		}
		return novoCustoMedio;
	}

	/**
	 * Creates the master row with the current user and time, the given status or DESTINADO, and
	 * the type letter when the code maps to one.
	 */
	private static void createDestinacaoMestre(EntityFacade dwfFacade, BigDecimal novoVinculoVerba, Timestamp horaAtualBD,
			BigDecimal tipoDestinacao, StatusDestinacaoEnum status) throws Exception {
		DynamicVO destinacaoMestreVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoVerbaMestre"));
		destinacaoMestreVO.setProperty("NUDESTINACAO", novoVinculoVerba);
		destinacaoMestreVO.setProperty("DHALTER", horaAtualBD);
		destinacaoMestreVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		destinacaoMestreVO.setProperty("STATUS", status != null ? status.getSigla() : StatusDestinacaoEnum.DESTINADO.getSigla());
		String tipoDest = TipoDestinacaoEnum.getSigla(tipoDestinacao);
		if (StringUtils.isNotEmpty(tipoDest)) {
			destinacaoMestreVO.setProperty("TIPODEST", tipoDest);
		}
		dwfFacade.createEntity("DestinacaoVerbaMestre", (EntityVO) destinacaoMestreVO);
	}

	/**
	 * Creates one DestinacaoPreco row per DESCONTO, each with the whole destined total.
	 */
	private static void createDestinacaoDesconto(EntityFacade dwfFacade, Element params, BigDecimal novoVinculoVerba, BigDecimal descontoValor) throws Exception { 
		Iterator<?> iterator = params.getChildren("DESCONTO").iterator();
		while (iterator.hasNext()) {
			Element desconto = (Element) iterator.next();
			BigDecimal nuPromocao = XMLUtils.getAttributeAsBigDecimalOrZero(desconto, "NUPROMOCAO");
			DynamicVO destinacaoDescontoVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoPreco"));
			destinacaoDescontoVO.setProperty("NUDESTINACAO", novoVinculoVerba);
			destinacaoDescontoVO.setProperty("NUPROMOCAO", nuPromocao);
			destinacaoDescontoVO.setProperty("VALOR", descontoValor);
			dwfFacade.createEntity("DestinacaoPreco", (EntityVO) destinacaoDescontoVO);
		}
	}

	/**
	 * Creates one DestinacaoFinanceiros row per DESPESA with its own value to use.
	 */
	private static void createDestinacaoFinanceiro(EntityFacade dwfFacade, Element params, BigDecimal novoVinculoVerba) throws Exception { 
		Iterator<?> iterator = params.getChildren("DESPESA").iterator();
		while (iterator.hasNext()) {
			Element despesa = (Element) iterator.next();
			BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(despesa, "NUFIN");
			BigDecimal despesaValor = XMLUtils.getAttributeAsBigDecimalOrZero(despesa, "DESPESA_VLRUTILIZAR");
			DynamicVO destinacaoFinanceiroVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoFinanceiros"));
			destinacaoFinanceiroVO.setProperty("NUDESTINACAO", novoVinculoVerba);
			destinacaoFinanceiroVO.setProperty("NUFIN", nuFin);
			destinacaoFinanceiroVO.setProperty("VALOR", despesaValor);
			dwfFacade.createEntity("DestinacaoFinanceiros", (EntityVO) destinacaoFinanceiroVO);
		}
	}

	/**
	 * Adds up VERBA_VLRDESTINAR over the given elements.
	 */
	private static BigDecimal getVlrVincular(List<Element> verbas) { 
		BigDecimal vlrVincularTotal = BigDecimal.ZERO;
		for (Element verba : verbas) {
			BigDecimal vlrVincular = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "VERBA_VLRDESTINAR");
			vlrVincularTotal = vlrVincularTotal.add(vlrVincular);
		}
		return vlrVincularTotal;
	}

	/**
	 * Creates one DestinacaoVerbas row per VERBA and returns the sum of their values, which
	 * decides the approval.
	 */
	private static BigDecimal createDestinacaoVerba(EntityFacade dwfFacade, Element params, BigDecimal novoVinculoVerba) throws Exception { 
		BigDecimal vlrVincularTotal = BigDecimal.ZERO;
		Iterator<?> iterator = params.getChildren("VERBA").iterator();
		while (iterator.hasNext()) {
			Element verba = (Element) iterator.next();
			BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "NUVERBA");
			BigDecimal vlrVincular = XMLUtils.getAttributeAsBigDecimalOrZero(verba, "VERBA_VLRDESTINAR");
			DynamicVO destinacaoVerbaVO = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinacaoVerbas"));
			destinacaoVerbaVO.setProperty("NUDESTINACAO", novoVinculoVerba);
			destinacaoVerbaVO.setProperty("NUVERBA", nuVerba);
			destinacaoVerbaVO.setProperty("VALOR", vlrVincular);
			dwfFacade.createEntity("DestinacaoVerbas", (EntityVO) destinacaoVerbaVO);
			vlrVincularTotal = vlrVincularTotal.add(vlrVincular);
		}
		return vlrVincularTotal;
	}

	/**
	 * Undoes a destination by type. A price reduction is refused once its promotion was used on
	 * sales items. Any approval request is removed last. A zero number or missing type does
	 * nothing.
	 */
	public static void desfazerDestinacaoVerba(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		
		BigDecimal nuDestinacao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUDESTINACAO");
		BigDecimal tipoDestinacao = XMLUtils.getAttributeAsBigDecimal(params, "TIPO_DESTINACAO");
		if (!BigDecimalUtil.isEmpty(nuDestinacao) && tipoDestinacao != null) {
			if (tipoDestinacao.compareTo(TipoDestinacaoEnum.FINANCEIRO.getCodigo()) == 0) {
				desfazerDestinacaoVerbaFinanceiro(nuDestinacao);
			}
			if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_PRECO.getCodigo()) == 0) {
				if (isPromocaoUtilizada(nuDestinacao)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07572", new Exception(I18nServerSideBundle.getString("msgNaoPodeDesfazerDestPromoUtilizada", GestaoVerbaHelper.class)));
				}
				desfazerDestinacaoVerbaRebaixaPreco(nuDestinacao);
			}
			if (tipoDestinacao.compareTo(TipoDestinacaoEnum.REBAIXA_CUSTO.getCodigo()) == 0) {
				desfazerDestinacaoVerbaRebaixaCusto(nuDestinacao);
			} 
			removerLiberacaoSolicitada(nuDestinacao);
		}
	}

	/**
	 * Removes the verba rows and expense rows of the destination, then the master.
	 */
	public static void desfazerDestinacaoVerbaFinanceiro(BigDecimal nuDestinacao) throws Exception {
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Collection<DynamicVO> destinacoesVerba = getDestinacoes(nuDestinacao, "DestinacaoVerbas");
			for (DynamicVO destinacaoVerba : destinacoesVerba) {
				dwfFacade.removeEntity("DestinacaoVerbas", new Object[] { nuDestinacao, destinacaoVerba.asBigDecimal("NUVERBA")});
			}
			Collection<DynamicVO> destinacoesFinanceiro = getDestinacoes(nuDestinacao, "DestinacaoFinanceiros");
			for (DynamicVO destinacaoFinanceiro : destinacoesFinanceiro) {
				dwfFacade.removeEntity("DestinacaoFinanceiros", new Object[] { nuDestinacao, destinacaoFinanceiro.asBigDecimal("NUFIN") });
			}

			dwfFacade.removeEntity("DestinacaoVerbaMestre", new Object[] { nuDestinacao });
		}
	}

	/**
	 * Removes the verba rows and promotion rows of the destination, then the master.
	 */
	public static void desfazerDestinacaoVerbaRebaixaPreco(BigDecimal nuDestinacao) throws Exception {
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Collection<DynamicVO> destinacoesVerba = getDestinacoes(nuDestinacao, "DestinacaoVerbas");
			for (DynamicVO destinacaoVerba : destinacoesVerba) {
				dwfFacade.removeEntity("DestinacaoVerbas", new Object[] { nuDestinacao, destinacaoVerba.asBigDecimal("NUVERBA")});
			}
			
			Collection<DynamicVO> destinacoesPreco = getDestinacoes(nuDestinacao, "DestinacaoPreco");
			for (DynamicVO destinacaoPreco : destinacoesPreco) {
				dwfFacade.removeEntity("DestinacaoPreco", new Object[] { nuDestinacao, destinacaoPreco.asBigDecimal("NUPROMOCAO") });
			}
			
			dwfFacade.removeEntity("DestinacaoVerbaMestre", new Object[] { nuDestinacao });
		}
	}

	/**
	 * Removes the verba rows, the product rows and the generated notes, then the master.
	 */
	public static void desfazerDestinacaoVerbaRebaixaCusto(BigDecimal nuDestinacao) throws Exception {
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Collection<DynamicVO> destinacoesVerba = getDestinacoes(nuDestinacao, "DestinacaoVerbas");
	        for (DynamicVO destinacaoVerba : destinacoesVerba) {
	        	dwfFacade.removeEntity("DestinacaoVerbas", new Object[] { nuDestinacao, destinacaoVerba.asBigDecimal("NUVERBA")});
	        }
	        
	        // The product rows are read before excluirRebaixaCustoDestinada deletes TGFDRC,
	        // because their NUNOTA values are needed to delete the notes.
	        Collection<DynamicVO> destinacoesRebaixaCusto = getDestinacoes(nuDestinacao, "RebaixaDeCusto");
			excluirRebaixaCustoDestinada(nuDestinacao);
			excluirNotasVincRebaixaCusto(destinacoesRebaixaCusto);
	        dwfFacade.removeEntity("DestinacaoVerbaMestre", new Object[] { nuDestinacao });
		}
	}

	/**
	 * Counts items in movements of type P or V, excluding USOPROD D, whose promotion belongs to
	 * the destination; any count above zero means used. Errors are rethrown.
	 */
	public static boolean isPromocaoUtilizada(BigDecimal nuDestinacao) throws Exception {
		int qtdPromoUsada = 0;
		if (!BigDecimalUtil.isEmpty(nuDestinacao)) {
			NativeSql quePromoUsada = null;
			JdbcWrapper jdbcWrapper = null;
			ResultSet rs = null;
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				quePromoUsada = new NativeSql(jdbcWrapper);
				quePromoUsada.appendSql(" SELECT COUNT(*) FROM TGFITE ITE ");
				quePromoUsada.appendSql(" LEFT JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA ");
				quePromoUsada.appendSql(" WHERE CAB.TIPMOV IN ('P', 'V') AND ITE.USOPROD <> 'D' ");
				quePromoUsada.appendSql(" AND ITE.NUPROMOCAO IN ( SELECT DVP.NUPROMOCAO FROM TGFDVP DVP WHERE NUDESTINACAO = ? ) ");
				quePromoUsada.addParameter(nuDestinacao);
				rs = quePromoUsada.executeQuery();
				if (rs.next()) {
					qtdPromoUsada = rs.getInt(1);
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
				throw ignored;
			} finally {
				NativeSql.releaseResources(quePromoUsada);
				JdbcUtils.closeResultSet(rs);
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}
		}
		return qtdPromoUsada > 0;
	}

	/**
	 * Highest destination number in TGFDVM, or 0 for an empty table.
	 */
	private static BigDecimal getUltimoDestinacaoVerba() throws Exception { 
		return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("MAX(NUDESTINACAO)", "TGFDVM", "NUDESTINACAO IS NOT NULL"));
	}

	/**
	 * Status of the master; a failed lookup counts as DESTINADO, which blocks edits.
	 */
	private static StatusDestinacaoEnum getStatusDestinacao(BigDecimal nuDestinacao) {
		try {
			String value = NativeSql.getString("STATUS", "TGFDVM", "NUDESTINACAO = ?", nuDestinacao);
			return StatusDestinacaoEnum.getStatus(value);
		} catch (Exception ignored) {
			ignored.printStackTrace();
			return StatusDestinacaoEnum.DESTINADO;
		}
	}

	/**
	 * All rows of the given destination entity that carry NUDESTINACAO.
	 */
	public static Collection<DynamicVO> getDestinacoes(BigDecimal nuDestinacao, String entityName) throws Exception { 
		String entity = entityName;
	    FinderWrapper finder = new FinderWrapper(entity, " this.NUDESTINACAO = ? ", new Object[] { nuDestinacao });
	    return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	private static Collection<DynamicVO> getDestinacoesPorVerba(Object[] values) throws Exception { 
	    FinderWrapper finder = new FinderWrapper("DestinacaoVerbas", " this.NUVERBA = ? ", values);
	    return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	private static Collection<DynamicVO> getDestinacoesPorDespesa(Object[] values) throws Exception {
	    FinderWrapper finder = new FinderWrapper("DestinacaoFinanceiros", " this.NUFIN = ? ", values);
	    return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	/**
	 * Runs one status query per row and keeps the rows whose destination has the given status.
	 */
	private static Collection<DynamicVO> filterDestinacoesByStatus(Collection<DynamicVO> destinacoes, StatusDestinacaoEnum status) {
		return destinacoes.stream().filter(item -> getStatusDestinacao(item.asBigDecimal("NUDESTINACAO")) == status)
				.collect(Collectors.toList());
	}

	private static Collection<DynamicVO> getDestinacoesPorDesconto(Object[] values) throws Exception {
		FinderWrapper finder = new FinderWrapper("DestinacaoPreco", " this.NUPROMOCAO = ? ", values);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	private static Collection<DynamicVO> getDestinacoesPorProduto(Object[] values) throws Exception {
		FinderWrapper finder = new FinderWrapper("RebaixaDeCusto", " this.CODPROD = ? AND this.DTREF = ? ", values);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	private static Collection<DynamicVO> getDestinacoesPorNota(Object[] values) throws Exception {
		FinderWrapper finder = new FinderWrapper("RebaixaDeCusto", " this.NUNOTA = ? ", values);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	/**
	 * The key decides what numero means: a verba, a parcel, a promotion, or a note for both
	 * product keys. The first destination found is named in the error. The product keys are not
	 * checked while the creating/updating session flag is true.
	 */
	public static void validarVinculoDestinacao(BigDecimal numero, String chaveMsgErro) throws Exception {
		Collection<DynamicVO> destinacoes = null;
		String msgError = "";
		if ("msgErrAlterarValorDestinacaoVerba".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorVerba(new Object[] { numero });
			if (CollectionUtils.isNotEmpty(destinacoes)) {
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
		if ("msgErrAlterarValorDestinacaoDespesa".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorDespesa(new Object[] { numero });
			if (CollectionUtils.isNotEmpty(destinacoes)) {
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { numero.toString(), nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
		if ("msgErrAlterarValorDestinacaoDesconto".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorDesconto(new Object[] { numero });
			if (CollectionUtils.isNotEmpty(destinacoes)) {
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { numero.toString(), nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
		if ("msgErrExcluirDestinacaoProduto".equals(chaveMsgErro) || "msgErrAlterarDestinacaoProduto".equals(chaveMsgErro)) {
			destinacoes = getDestinacoesPorNota(new Object[] { numero });
			if (CollectionUtils.isNotEmpty(destinacoes) && !isCreatingUpdatingDest()) {
				BigDecimal nuDestinacao = destinacoes.iterator().next().asBigDecimal("NUDESTINACAO");
				msgError = I18nServerSideBundle.getString(chaveMsgErro, GestaoVerbaHelper.class, null, new Object[] { numero.toString(), nuDestinacao.toString() });
				throw (DestinacaoVerbasException) SKError.registry(TSLevel.ERROR, "CORE_E07573", new DestinacaoVerbasException(msgError));
			}
		}
	}

    /**
     * Each value to destine must be positive and within the VERBA_VLRDISPONIVEL sent by the
     * client. The refusal message depends on mgecom.destinar.verba.sem.recebimento.
     */
    private static void validaValorDestinarVerba(List<Element> listaElementos) throws Exception {

        for (Element elemento : listaElementos) {
            BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");
            BigDecimal valorDestinar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRDESTINAR");
            BigDecimal valorDisponivel = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRDISPONIVEL");

            if (valorDestinar.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07574",
                        new Exception(I18nServerSideBundle.getString("msgErrValorDestinar", GestaoVerbaHelper.class)));
            }

            if (valorDestinar.compareTo(valorDisponivel) > 0) {
                boolean ligado = MGECoreParameter.getParameterAsBoolean("mgecom.destinar.verba.sem.recebimento");
                String chave = ligado ? "msgErrValidarValorDestinar" : "msgErrValidarValorDestinarFinanceiro";
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07575", new Exception(
                        I18nServerSideBundle.getString(chave, GestaoVerbaHelper.class, null, new Object[] {nuVerba.toString()})));
            }
        }

    }

    /**
     * Each value to use must be positive and not above the parcel's stored VLRDESDOB.
     */
    private static void validaValorUtilizarDespesa(List<Element> listaElementos) throws Exception {

        for (Element elemento : listaElementos) {
            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUFIN");
            BigDecimal valorDespesa = getValorTotalDespesa(nuFin);
            BigDecimal valorUtilizar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "DESPESA_VLRUTILIZAR");

            if (valorUtilizar.signum() <= 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07576",
                        new Exception(I18nServerSideBundle.getString("msgErrValorUtilizar", GestaoVerbaHelper.class)));
            }

            if (valorUtilizar.compareTo(valorDespesa) > 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07577",
                        new Exception(I18nServerSideBundle.getString("msgErrValiarValorUtilizar", GestaoVerbaHelper.class,
                                null, new Object[] {nuFin.toString()})));
            }
        }
    }

    /**
     * Limit from mgecom.limite.dest.verba; null or a read error gives 0, which means no limit.
     */
    private static BigDecimal getValorLimiteDestinacao() {
        try {
            return (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgecom.limite.dest.verba")));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Sum of the destination's verba values; a query error gives 0.
     */
    private static BigDecimal getValorTotalDestinacao(BigDecimal nuDestinacao) {
        try {
            BigDecimal total = NativeSql.getBigDecimal("SUM(nullValue(VALOR,0))", "TGFDVV", "NUDESTINACAO = :NUDESTINACAO",
                    new Object[] {nuDestinacao});
            return total;
        } catch (Exception ex) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * "Destinação Tipo " followed by the type name, or just the prefix for an unknown code.
     */
    private static String getDescricaoLiberacao(BigDecimal tipoDestinacao) {
        String descricao = "Destina\u00e7\u00e3o Tipo ";
        TipoDestinacaoEnum tipo = TipoDestinacaoEnum.getTipo(tipoDestinacao);

        if (tipo == null) {
            return descricao.toString();
        }

        switch (tipo) {
            case FINANCEIRO:
                descricao += "Financeiro";
                break;
            case REBAIXA_PRECO:
                descricao += "Rebaixa de Pre\u00e7o";
                break;
            case REBAIXA_CUSTO:
                descricao += "Rebaixa de Custo";
                break;
        }
        return descricao.toString();
    }

    /**
     * Writes every pending approval request into the response and empties the shared list.
     */
    public static void aplicaLiberacoesSolicitadas(ServiceContext ctx) throws Exception {
        for (LiberacaoSolicitada liberacao : liberacoesSolicitadas) {
            ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacao));
        }

        liberacoesSolicitadas.clear();
    }

    // Decides the destination status, requesting a limit approval when the total exceeds the configured limit
    private static StatusDestinacaoEnum validaLiberacaoLimite(BigDecimal nuDestinacao, StatusDestinacaoEnum statusAtual,
            BigDecimal tipoDestinacao, BigDecimal valorTotalDestinar, Boolean isUpdate) throws Exception {

        // With a limit of 1000, a new total of 1500 requests approval while exactly 1000 does not,
        // because the comparison is strict. The limit is tested through intValue, so a limit below
        // 1 counts as none. A status not handled below keeps the default and always requests
        // approval.
        BigDecimal valorLimite = getValorLimiteDestinacao();
        Boolean valorSuperiorAoLimite = valorLimite.intValue() > 0 && valorTotalDestinar.compareTo(valorLimite) == 1;
        Boolean nessecitaLiberacaoLimite = true;

        if (statusAtual == StatusDestinacaoEnum.DESTINADO) {
            return statusAtual;
        }

        if (statusAtual == null) {
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;
        }

        if (statusAtual == StatusDestinacaoEnum.NEGADO) {
            if (!isUpdate) {
                return statusAtual;
            }
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;
        }

        if (statusAtual == StatusDestinacaoEnum.LIBERADO) {
            if (!isUpdate) {
                return StatusDestinacaoEnum.DESTINADO;
            }
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;
        }

        if (statusAtual == StatusDestinacaoEnum.AGUARDANDO_LIBERACAO) {

            if (!isUpdate) {
                return statusAtual;
            }
            nessecitaLiberacaoLimite = valorSuperiorAoLimite;

            // An update of a pending destination deletes the previous request before deciding
            // whether a new one is needed.
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(84, nuDestinacao, "TGFDVM");
        }


        if (nessecitaLiberacaoLimite) {
            LiberacaoSolicitada liberacao = criaLiberacaoSolicitada(nuDestinacao, valorTotalDestinar, tipoDestinacao);
            liberacoesSolicitadas.add(liberacao);
            return StatusDestinacaoEnum.AGUARDANDO_LIBERACAO;
        }

        return StatusDestinacaoEnum.DESTINADO;
    }

    /**
     * Clears the destination element that putDestinacaoInSession stored.
     */
    public static void removeDestinacaoFromSession() {
        JapeSession.putProperty("JAPE_SESSION_DESTINACAO", null);
    }

    /**
     * Stores the creating/updating flag that validarVinculoDestinacao reads for the product keys.
     */
    public static void setCreatingUpdatingDest(Boolean isCreatingOrUpdating) {
        JapeSession.putProperty("JAPE_SESSION_CREATING_UPDATING", isCreatingOrUpdating);
    }

    /**
     * Defaults to false when the flag was never stored.
     */
    private static boolean isCreatingUpdatingDest() {
        return (Boolean) JapeSession.getProperty("JAPE_SESSION_CREATING_UPDATING", Boolean.FALSE);
    }

    /**
     * Stores the number and status as attributes of a destinacao element under
     * JAPE_SESSION_DESTINACAO.
     */
    private static void putDestinacaoInSession(String nuDestinacao, String status) {
        Element elDestinacao = new Element("destinacao");
        elDestinacao.setAttribute("NUDESTINACAO", nuDestinacao);
        elDestinacao.setAttribute("STATUS", status);
        JapeSession.putProperty("JAPE_SESSION_DESTINACAO", elDestinacao);
    }

    /**
     * Builds the request against table TGFDVM and processes it through LiberacaoAlcadaHelper
     * before returning it. The limit, the current and total value, the type description and the
     * requesting user are filled in, and the approver starts as 0.
     */
    private static LiberacaoSolicitada criaLiberacaoSolicitada(BigDecimal nuDestinacao, BigDecimal vlrDestinacao,
            BigDecimal tipoDestinacao) throws Exception {
        LiberacaoSolicitada ls = new LiberacaoSolicitada(nuDestinacao, "TGFDVM", 84, BigDecimal.ZERO);

        ls.setVlrLimite(getValorLimiteDestinacao());
        ls.setVlrAtual(vlrDestinacao);
        ls.setVlrTotal(vlrDestinacao);
        ls.setDescricao(getDescricaoLiberacao(tipoDestinacao));
        ls.setLiberador(BigDecimal.ZERO);
        ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

        LiberacaoAlcadaHelper.processarLiberacao(ls);

        return ls;
    }

    /**
     * Errors are printed and swallowed, so undoing a destination does not fail when no request
     * exists.
     */
    private static void removerLiberacaoSolicitada(BigDecimal nuDestinacao) {
        try {
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(84, nuDestinacao, "TGFDVM");
        } catch (Exception ignored) {
          ignored.printStackTrace();
        }
    }

    /**
     * Value of the latest revision; the number is bound twice for the two :NUVERBA placeholders.
     * An unknown verba gives 0.
     */
    private static BigDecimal getValorTotalVerba(BigDecimal nuverba) throws Exception {
        BigDecimal total = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRVERBA", "TGFGEV",
                "NUVERBA = :NUVERBA AND NUREVIS = (SELECT MAX(GEV2.NUREVIS) FROM TGFGEV GEV2 WHERE GEV2.NUVERBA = :NUVERBA)",
                new Object[] {nuverba, nuverba}));

        return total;
    }

    /**
     * Value of one verba within a destination; with several rows the last one wins, and errors
     * give 0.
     */
    private static BigDecimal getValorDestinado(JdbcWrapper jdbc, BigDecimal nuDestinacao, BigDecimal nuVerba) {
        NativeSql query = null;
        ResultSet rs = null;
        BigDecimal vlrDestinado = BigDecimal.ZERO;

        try {
            query = new NativeSql(jdbc);
            query.appendSql("SELECT VALOR FROM TGFDVV WHERE NUDESTINACAO = :NUDESTINACAO AND NUVERBA = :NUVERBA");
            query.setNamedParameter("NUDESTINACAO", nuDestinacao);
            query.setNamedParameter("NUVERBA", nuVerba);
            rs = query.executeQuery();

            while(rs.next()) {
                vlrDestinado = rs.getBigDecimal("VALOR");
            }
        } catch (Exception ignored) {
          ignored.printStackTrace();
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
        }

        return vlrDestinado;
    }

    /**
     * Stored VLRDESDOB of the parcel, or 0.
     */
    private static BigDecimal getValorTotalDespesa(BigDecimal nufin) throws Exception {
        BigDecimal total = BigDecimalUtil.getValueOrZero(
                NativeSql.getBigDecimal("VLRDESDOB", "TGFFIN", "NUFIN = :NUFIN", new Object[] {nufin}));
        return total;
    }

    /**
     * Highest link number in TGFVVV, or 0 for an empty table.
     */
    private static BigDecimal getUltimoVinculoVerba() throws Exception {
        return BigDecimalUtil
                .getValueOrZero(NativeSql.getBigDecimal("MAX(NUVINCULO)", "TGFVVV", "NUVINCULO IS NOT NULL"));
    }

    /**
     * All rows of the given link entity with that NUVINCULO.
     */
    private static Collection<DynamicVO> getVinculos(BigDecimal nuVinculo, String entityName) throws Exception {
        FinderWrapper finder = new FinderWrapper(entityName, " this.NUVINCULO = ? ", new Object[] {nuVinculo});
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
    }

    /**
     * Note-to-link rows for a NUNOTA, used to refuse a note that is already linked.
     */
    private static Collection<DynamicVO> getVinculoBonificacaoVerba(Object[] values) throws Exception {
        FinderWrapper finder = new FinderWrapper("VinculoBonificacaoVerba", " this.NUNOTA = ? ", values);
        return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
    }

    /**
     * Lists promotions for the price-reduction screen with NUDESTINACAO and a POSSUISALDO flag.
     * Errors are printed and the element may be partial.
     */
    public static void filtrarDescPromo(ServiceContext ctx) throws Exception {
        Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
        NativeSql queDescPromo = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        Element descPromo = new Element("descPromo");
        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queDescPromo = buildSqlDestDescontoPromocional(jdbc, params);

            if (queDescPromo != null) {
                Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "Desconto");
                GestaoVerbaParams paramsGV = new GestaoVerbaParams();
                paramsGV.setEntityName("Desconto");
                paramsGV.setElemName("desc");
                paramsGV.setFks(descrFKs);

                rs = queDescPromo.executeQuery();

                while (rs.next()) {
                    Element row = buildElement(rs, "row");
                    Element desc = atualizarRelacoes(row, paramsGV);
                    fillColunasAdicionais(row, desc, COLUNAS_ADICIONAIS_DEST_DESCONTOS_PROMOCIONAIS);
                    sinalizarSaldoDesconto(rs, desc);
                    descPromo.addContent(desc);
                }

            }

        } catch (Exception ignored) {
          ignored.printStackTrace();
        } finally {
            NativeSql.releaseResources(queDescPromo);
            JdbcUtils.closeResultSet(rs);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        ctx.getBodyElement().addContent(descPromo);
    }

    /**
     * POSSUISALDO is S when the promotion was already used and the destined value is still above
     * the use: 100 destined with 40 used gives S, while 0 used or 100 used gives N. Rows without a
     * promotion get no flag.
     */
    private static void sinalizarSaldoDesconto(ResultSet rs, Element desc) throws Exception {
        BigDecimal nuPromocao = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUPROMOCAO"));
        if (nuPromocao.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal valorDestinado = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
            BigDecimal totalDescontoUtilizado = BigDecimalUtil
                    .getValueOrZero(getTotalConsumoPromocao(EntityFacadeFactory.getDWFFacade(), nuPromocao));

            if (totalDescontoUtilizado.compareTo(BigDecimal.ZERO) > 0
                    && valorDestinado.subtract(totalDescontoUtilizado).compareTo(BigDecimal.ZERO) > 0) {
                XMLUtils.addContentElement(desc, "POSSUISALDO", "S");
            } else {
                XMLUtils.addContentElement(desc, "POSSUISALDO", "N");
            }
        }
    }

    /**
     * Joins promotion destinations to expose their number and value. The personalized filter
     * applies only when no destination number is given.
     */
    private static NativeSql buildSqlDestDescontoPromocional(JdbcWrapper jdbc, Element params) throws Exception {
        NativeSql queDescPromo = buildNativeSql(jdbc, "Desconto");
        queDescPromo.removeSQLComment("OTHER_COLUMNS");
        StringUtils.replaceString("${OTHER_COLUMNS}",
                ", nullValue(DVP.NUDESTINACAO, 0) as NUDESTINACAO, nullValue(DVP.VALOR, 0) as VALOR  ", queDescPromo.getSqlBuf(),
                true);

        queDescPromo.removeSQLComment("JOIN_TABLES");
        StringUtils.replaceString("${JOIN_TABLES}", " LEFT JOIN TGFDVP DVP ON DVP.NUPROMOCAO = DES.NUPROMOCAO ",
                queDescPromo.getSqlBuf(), true);

        Element filtros = XMLUtils.getChild(params, "filtros");
        if (filtros != null) {
            buildFiltrosSqlDesconto(queDescPromo, filtros);

            BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
            if (nuDest.compareTo(BigDecimal.ZERO) == 0) {
                String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
                if (StringUtils.isNotEmpty(filtroId)) {
                    fillNativeSqlWithPersonalizedFilter(queDescPromo, filtroId, "filtroDesconto");
                }
            }
        }

        return queDescPromo;
    }

    /**
     * A destination number is the only filter. Otherwise FILTRO_DESC_NAO_DEST is activated, and a
     * promotion number overrides the start-date range, which needs both ends.
     */
    public static void buildFiltrosSqlDesconto(NativeSql queDescPromo, Element filtros) {
        if (queDescPromo != null && filtros != null) {
            BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");

            if (nuDest.compareTo(BigDecimal.ZERO) > 0) {
                queDescPromo.removeSQLComment("FILTRO_NUDESTINACAO");
                StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND DVP.NUDESTINACAO = :NUDESTINACAO ",
                        queDescPromo.getSqlBuf(), true);

                queDescPromo.setNamedParameter("NUDESTINACAO", nuDest);
            } else {
                queDescPromo.removeSQLComment("FILTRO_DESC_NAO_DEST");
                Timestamp dtInic = XMLUtils.getAttributeAsTimestamp(filtros, "DTINIC");
                Timestamp dtInicFin = XMLUtils.getAttributeAsTimestamp(filtros, "DTINICFIN");
                BigDecimal nuPromo = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUPROMOCAO");

                if (nuPromo.compareTo(BigDecimal.ZERO) > 0) {
                    queDescPromo.removeSQLComment("FILTRO_NUPROMOCAO");
                    StringUtils.replaceString("${FILTRO_NUPROMOCAO}", " AND DES.NUPROMOCAO = :NUPROMOCAO ",
                            queDescPromo.getSqlBuf(), true);
                    queDescPromo.setNamedParameter("NUPROMOCAO", nuPromo);
                } else if (dtInic != null && dtInicFin != null) {
                    queDescPromo.removeSQLComment("FILTRO_DTINIC");
                    StringUtils.replaceString("${FILTRO_DTINIC}",
                            " AND onlyDate(DES.DTINICIAL)  BETWEEN :DTINIC AND :DTINICFIN  ", queDescPromo.getSqlBuf(),
                            true);
                    queDescPromo.setNamedParameter("DTINIC", dtInic);
                    queDescPromo.setNamedParameter("DTINICFIN", dtInicFin);
                }
            }

        }
    }

    /**
     * Refuses a request that lists the same verba number twice.
     */
    private static void verificarVerbaRepetida(List<Element> listaElementos) throws Exception {

        List<BigDecimal> nuVerbas = new ArrayList<>();

        for (Element elemento : listaElementos) {
            BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");

            if (nuVerbas.contains(nuVerba)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07578",
                        new Exception(I18nServerSideBundle.getString("msgErrVerbaRepetida", GestaoVerbaHelper.class)));
            }

            nuVerbas.add(nuVerba);
        }
    }

    /**
     * Refuses records that already belong to a destination or link: an expense, a note, a
     * promotion, or a product at a reference date. The first key value is named in the message.
     */
    private static void verificarRegistroExistente(Object[] pkValues, String entityName) throws Exception {
        String msgErr = "";
        Collection<DynamicVO> registrosExistentes = null;

        if ("Financeiro".equals(entityName)) {
            registrosExistentes = getDestinacoesPorDespesa(pkValues);
            msgErr = "msgErrDespesaJaDestinada";
        }

        if ("CabecalhoNota".equals(entityName)) {
            registrosExistentes = getVinculoBonificacaoVerba(pkValues);
            msgErr = "msgErrNotaJaDestinada";
        }

        if ("Desconto".equals(entityName)) {
            registrosExistentes = getDestinacoesPorDesconto(pkValues);
            msgErr = "msgErrDescontoJaDestinado";
        }

        if ("RebaixaDeCusto".equals(entityName)) {
            registrosExistentes = getDestinacoesPorProduto(pkValues);
            msgErr = "msgErrProdutoJaDestinado";
        }

        if (CollectionUtils.isNotEmpty(registrosExistentes)) {

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07579",
                    new Exception(I18nServerSideBundle.getString(msgErr, GestaoVerbaHelper.class, null,
                            new Object[] {pkValues[0].toString()})));
        }
    }

  /**
   * Days subtracted from today to get the closing date of a promotion.
   */
  private static final int DIAS_EXTRAS_ENCERRAMENTO = 1;

  /**
   * Reverses each linked parcel's settlement, deletes the ones this process created, and removes
   * their link rows. The session flag it sets stays on for the rest of the session.
   */
  private static void desvincularFinanceiros(BigDecimal nuVinculo, EntityFacade dwfFacade) throws Exception {
    Collection<DynamicVO> vinculosFinanceiro = getVinculos(nuVinculo, "VinculoVerbaFinanceiro");
    if (CollectionUtils.isNotEmpty(vinculosFinanceiro)) {
      JapeSession.putProperty("br.com.meldaria.desvincular.verba", true);
      for (DynamicVO dynamicVO : vinculosFinanceiro) {
        estornaFinanceiro(dynamicVO.asBigDecimal("NUFIN"), dwfFacade);

        if (GERADO.compareTo(dynamicVO.asBigDecimal("GERADO")) == 0) {
          excluirFinanceiro(dynamicVO.asBigDecimal("NUFIN"));
        }

        dwfFacade.removeEntity("VinculoVerbaFinanceiro", new Object[]{
          dynamicVO.asBigDecimal("NUVINCULO"),
          dynamicVO.asBigDecimal("NUFIN")
        });
      }
    } else {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07580", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
    }

  }

  /**
   * Removes the verba link rows; throws when the link has none.
   */
  private static void desvincularVerba(BigDecimal nuVinculo, EntityFacade dwfFacade) throws Exception {
    Collection<DynamicVO> vinculosVerba = getVinculos(nuVinculo, "VinculoVerbaBonificacao");
    if (CollectionUtils.isNotEmpty(vinculosVerba)) {
      for (DynamicVO dynamicVO : vinculosVerba) {
        dwfFacade.removeEntity("VinculoVerbaBonificacao", new Object[]{
          dynamicVO.asBigDecimal("NUVINCULO"),
          dynamicVO.asBigDecimal("NUVERBA")
        });
      }
    } else {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07563", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
    }

  }

  /**
   * Removes the note link rows; throws when the link has none.
   */
  private static void desvincularNota(BigDecimal nuVinculo, EntityFacade dwfFacade) throws Exception {
    Collection<DynamicVO> vinculosNota = getVinculos(nuVinculo, "VinculoBonificacaoVerba");
    if (CollectionUtils.isNotEmpty(vinculosNota)) {
      for (DynamicVO dynamicVO : vinculosNota) {
        dwfFacade.removeEntity("VinculoBonificacaoVerba", new Object[]{
          dynamicVO.asBigDecimal("NUVINCULO"),
          dynamicVO.asBigDecimal("NUNOTA")
        });
      }
    } else {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07581", new Exception(I18nServerSideBundle.getString("msgErrNuVinculo", GestaoVerbaHelper.class)));
    }
  }

  /**
   * Sets the destination's values to what the promotion has actually used, then ends the
   * promotion, so the unused balance returns to the verbas.
   */
  public static void desvincularSaldoRestante(ServiceContext ctx) throws Exception {
    Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
    BigDecimal nuDestinacao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUDESTINACAO");
    BigDecimal nuPromocao = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUPROMOCAO");

    atualizarSaldoUtilizadoDestinacao(nuDestinacao, nuPromocao);
    encerrarDescontoPromocional(nuPromocao);
  }

  /**
   * Runs the closing update in its own JapeSession and releases the session, the statement and the
   * wrapper afterwards.
   */
  private static void encerrarDescontoPromocional(BigDecimal nuPromocao) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql queUpdateDescontoPromocional = null;
    try {
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      queUpdateDescontoPromocional = buildUpdateDescPromoQuery(jdbc, nuPromocao);
      queUpdateDescontoPromocional.executeUpdate();
    } finally {
      NativeSql.releaseResources(queUpdateDescontoPromocional);
      JapeSession.close(hnd);
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }
  }

  /**
   * Lists link or destination records of verbas from the links template. Unlike the other
   * listings, errors here propagate.
   */
  public static void filtrarLigacoes(ServiceContext ctx) throws Exception {
    Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
    NativeSql queryLig = null;
    ResultSet rs = null;
    JdbcWrapper jdbc = null;
    Element ligacoes = new Element("ligacoes");

    try {
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      queryLig = buildSqlPesquisaLigacao(jdbc, params);
      rs = queryLig.executeQuery();

      while (rs.next()) {
        Element lig = buildElement(rs, "ligacao");
        ligacoes.addContent(lig);
      }

    } finally {
      NativeSql.releaseResources(queryLig);
      JdbcUtils.closeResultSet(rs);
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }

    ctx.getBodyElement().addContent(ligacoes);
  }

  /**
   * DTFINAL becomes yesterday. If DTINICIAL is today or later it also becomes yesterday, so the
   * start never falls after the end: with today on day 10, both become day 9.
   */
  private static NativeSql buildUpdateDescPromoQuery(JdbcWrapper jdbc, BigDecimal nuPromocao) throws Exception {
    PersistentLocalEntity entityDesconto = EntityFacadeFactory.getDWFFacade()
      .findEntityByPrimaryKey("Desconto", nuPromocao);
    DynamicVO descontoVO = (DynamicVO) entityDesconto.getValueObject();

    Timestamp hoje = new Timestamp(TimeUtils.getToday());
    Timestamp dataEncerramento = TimeUtils.dataAdd(hoje, -DIAS_EXTRAS_ENCERRAMENTO, Calendar.DAY_OF_MONTH);

    NativeSql queUpdateDescontoPromocional = new NativeSql(jdbc);
    queUpdateDescontoPromocional.appendSql(" UPDATE TGFDES SET DTFINAL = :DTFINAL ");
    if (TimeUtils.compareOnlyDates(descontoVO.asTimestamp("DTINICIAL"), hoje) >= 0) {
      queUpdateDescontoPromocional.appendSql(" , DTINICIAL = :DTINICIAL ");
      queUpdateDescontoPromocional.setNamedParameter("DTINICIAL", dataEncerramento);
    }

    queUpdateDescontoPromocional.appendSql(" WHERE NUPROMOCAO = :NUPROMOCAO ");
    queUpdateDescontoPromocional.setNamedParameter("DTFINAL", dataEncerramento);
    queUpdateDescontoPromocional.setNamedParameter("NUPROMOCAO", nuPromocao);
    return queUpdateDescontoPromocional;
  }

  /**
   * Every DestinacaoVerbas and DestinacaoPreco row of the destination receives the same consumed
   * total: 500 destined with 320 used leaves 320 on each row.
   */
  private static void atualizarSaldoUtilizadoDestinacao(BigDecimal nuDestinacao, BigDecimal nuPromocao)
    throws Exception {

    BigDecimal totalVerbaUtilizado = getTotalConsumoPromocao(EntityFacadeFactory.getDWFFacade(), nuPromocao);

    atualizarSaldoUtilizadoNaDest("DestinacaoVerbas", nuDestinacao, totalVerbaUtilizado);
    atualizarSaldoUtilizadoNaDest("DestinacaoPreco", nuDestinacao, totalVerbaUtilizado);
  }

  /**
   * Writes the status with a native update and closes the given wrapper's session in the finally
   * block.
   */
  private static void atualizaStatusDestinacao(JdbcWrapper jdbc, BigDecimal nuDestinacao, String status)
    throws Exception {
    NativeSql query = null;

    try {
      query = new NativeSql(jdbc);
      query.appendSql("UPDATE TGFDVM SET STATUS = :STATUS WHERE NUDESTINACAO = :NUDESTINACAO");
      query.setNamedParameter("NUDESTINACAO", nuDestinacao);
      query.setNamedParameter("STATUS", status);
      query.executeUpdate();
    } finally {
      NativeSql.releaseResources(query);
      if (jdbc != null) {
        jdbc.closeSession();
      }
    }
  }

  /**
   * The destination row for this promotion must exist, since only the first match is taken; its
   * VALOR becomes the new verba total.
   */
  public static void atualizaValorDestinacaoRebPreco(BigDecimal nuDestinacao, BigDecimal vlrVincular, Element desconto)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      BigDecimal nuPromocao = XMLUtils.getAttributeAsBigDecimalOrZero(desconto, "NUPROMOCAO");
      Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper(
        "DestinacaoPreco", "this.NUDESTINACAO = ? AND this.NUPROMOCAO = ?", new Object[]{nuDestinacao, nuPromocao}));
      PersistentLocalEntity entity = entities.iterator().next();
      DynamicVO vo = (DynamicVO) entity.getValueObject();
      vo.setProperty("VALOR", vlrVincular);
      entity.setValueObject((EntityVO) vo);

    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Updates VLRDESTINAR on every row of the destination for each product code listed.
   */
  public static void atualizaValorDestinacaoRebCusto(BigDecimal nuDestinacao, List<Element> produtos)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      for (Element elemento : produtos) {
        BigDecimal codProd = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "CODPROD");
        BigDecimal novoValorUtilizar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VLRDESTINAR");

        Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
          new FinderWrapper("RebaixaDeCusto", "this.NUDESTINACAO = ? AND this.CODPROD = ?",
            new Object[]{nuDestinacao, codProd}));

        for (PersistentLocalEntity entity : entities) {
          DynamicVO vo = (DynamicVO) entity.getValueObject();
          vo.setProperty("VLRDESTINAR", novoValorUtilizar);
          entity.setValueObject((EntityVO) vo);
        }
      }
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Updates VALOR on the destination row of each parcel listed.
   */
  public static void atualizaValorDestinacaoFinanceiros(BigDecimal nuDestinacao, List<Element> financeiros)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      for (Element elemento : financeiros) {
        BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUFIN");
        BigDecimal novoValorUtilizar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "DESPESA_VLRUTILIZAR");

        Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
          new FinderWrapper("DestinacaoFinanceiros", "this.NUDESTINACAO = ? AND this.NUFIN = ?",
            new Object[]{nuDestinacao, nuFin}));

        for (PersistentLocalEntity entity : entities) {
          DynamicVO vo = (DynamicVO) entity.getValueObject();
          vo.setProperty("VALOR", novoValorUtilizar);
          entity.setValueObject((EntityVO) vo);
        }
      }
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Updates VALOR on the destination row of each verba listed.
   */
  public static void atualizaValorDestinacaoVerbas(BigDecimal nuDestinacao, List<Element> verbas)
    throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      for (Element elemento : verbas) {
        BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "NUVERBA");
        BigDecimal novoValorDestinar = XMLUtils.getAttributeAsBigDecimalOrZero(elemento, "VERBA_VLRDESTINAR");

        Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
          new FinderWrapper("DestinacaoVerbas", "this.NUDESTINACAO = ? AND this.NUVERBA = ?",
            new Object[]{nuDestinacao, nuVerba}));

        for (PersistentLocalEntity entity : entities) {
          DynamicVO vo = (DynamicVO) entity.getValueObject();
          vo.setProperty("VALOR", novoValorDestinar);
          entity.setValueObject((EntityVO) vo);
        }
      }
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Writes the same total into VALOR on every row of the entity for the destination.
   */
  private static void atualizarSaldoUtilizadoNaDest(String entityName, BigDecimal nuDestinacao,
                                                    BigDecimal totalVerbaUtilizado) throws Exception {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();

      Collection<PersistentLocalEntity> entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
        new FinderWrapper(entityName, "this.NUDESTINACAO = ?", new Object[]{nuDestinacao}));

      for (PersistentLocalEntity entity : entities) {
        DynamicVO vo = (DynamicVO) entity.getValueObject();
        vo.setProperty("VALOR", totalVerbaUtilizado);
        entity.setValueObject((EntityVO) vo);
      }
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * isVinculacao chooses the main table, TGFVVV for links or TGFDVV for destinations; filters
   * apply only when filtros is present.
   */
  private static NativeSql buildSqlPesquisaLigacao(JdbcWrapper jdbc, Element params) throws Exception {
    boolean isVinculacao = XMLUtils.getAttributeAsBoolean(params, "isVinculacao");

    NativeSql queLigacoes = new NativeSql(jdbc);
    queLigacoes.setReuseStatements(true);
    queLigacoes.loadSql(GestaoVerbaHelper.class, "queConsultarLigacoes.sql");

    replaceSQLCommentsFromColumnsAndTables(queLigacoes, isVinculacao);

    Element filtros = XMLUtils.getChild(params, "filtros");

    if (filtros != null) {
      replaceSQLCommentsFromWhere(queLigacoes, filtros);
      replaceSQLCommentsFromMainFilter(queLigacoes, isVinculacao, filtros);
    }

    return queLigacoes;
  }

  /**
   * Puts the link or destination columns and the main table into the template.
   */
  private static void replaceSQLCommentsFromColumnsAndTables(NativeSql queLigacoes, boolean isVinculacao) {
    if (queLigacoes != null) {
      queLigacoes.removeSQLComment("OTHER_COLUMNS");
      queLigacoes.removeSQLComment("MAIN_TABLE");

      if (isVinculacao) {
        StringUtils.replaceString("${OTHER_COLUMNS}", " MAIN.NUVINCULO, nullValue(MAIN.VALOR, 0) AS VALOR ",
          queLigacoes.getSqlBuf(), true);
        StringUtils.replaceString("${MAIN_TABLE}", " TGFVVV MAIN ", queLigacoes.getSqlBuf(), true);
      } else {
        StringUtils.replaceString("${OTHER_COLUMNS}", " MAIN.NUDESTINACAO, nullValue(MAIN.VALOR, 0) AS VALOR ",
          queLigacoes.getSqlBuf(), true);
        StringUtils.replaceString("${MAIN_TABLE}", " TGFDVV MAIN ", queLigacoes.getSqlBuf(), true);
      }
    }
  }

  /**
   * The verba, company, partner and status filters combine. A status filter always adds the TGFDVM
   * join, because false is passed for the link flag.
   */
  private static void replaceSQLCommentsFromWhere(NativeSql queLigacoes, Element filtros) throws Exception {
    if (queLigacoes != null) {
      BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVERBA");
      if (nuVerba.compareTo(BigDecimal.ZERO) > 0) {
        queLigacoes.removeSQLComment("FILTRO_NUVERBA");
        StringUtils.replaceString("${FILTRO_NUVERBA}", " AND GEV.NUVERBA = :NUVERBA ",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("NUVERBA", nuVerba);
      }

      BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
      if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
        queLigacoes.removeSQLComment("FILTRO_CODEMP");
        StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP = :CODEMP ",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("CODEMP", codEmp);
      }


      BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
      if (codParc.compareTo(BigDecimal.ZERO) > 0) {
        queLigacoes.removeSQLComment("FILTRO_CODPARC");
        StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC = :CODPARC ",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("CODPARC", codParc);
      }

      String status = XMLUtils.getAttributeAsString(filtros, "STATUS");
      if (!StringUtils.isEmpty(status)) {
        replaceSQLCommentsFromJoin(queLigacoes, false);

        queLigacoes.removeSQLComment("FILTRO_STATUS");
        StringUtils.replaceString("${FILTRO_STATUS}", " AND DVM.STATUS = :STATUS",
          queLigacoes.getSqlBuf(), true);
        queLigacoes.setNamedParameter("STATUS", status);
      }

    }
  }

  /**
   * PKCOLUMN is read as a link number or a destination number depending on the mode, and applies
   * only when positive.
   */
  private static void replaceSQLCommentsFromMainFilter(NativeSql queLigacoes, boolean isVinculacao, Element filtros)
    throws Exception {
    if (queLigacoes != null) {
      BigDecimal pkColumn = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "PKCOLUMN");
      if (pkColumn.compareTo(BigDecimal.ZERO) > 0) {
        if (isVinculacao) {
          queLigacoes.removeSQLComment("FILTRO_NUVINCULO");
          StringUtils.replaceString("${FILTRO_NUVINCULO}", " AND MAIN.NUVINCULO = :NUVINCULO ",
            queLigacoes.getSqlBuf(), true);
          queLigacoes.setNamedParameter("NUVINCULO", pkColumn);
        } else {
          queLigacoes.removeSQLComment("FILTRO_NUDESTINACAO");
          StringUtils.replaceString("${FILTRO_NUDESTINACAO}", " AND MAIN.NUDESTINACAO = :NUDESTINACAO ",
            queLigacoes.getSqlBuf(), true);
          queLigacoes.setNamedParameter("NUDESTINACAO", pkColumn);
        }
      }
    }
  }

  /**
   * Adds the destination master join only for destinations.
   */
  private static void replaceSQLCommentsFromJoin(NativeSql queLigacoes, Boolean isVinculacao) {
    if (!isVinculacao) {
      queLigacoes.removeSQLComment("JOIN_DVM");
      StringUtils.replaceString("${JOIN_DVM}", " LEFT JOIN TGFDVM DVM ON DVM.NUDESTINACAO = MAIN.NUDESTINACAO",
        queLigacoes.getSqlBuf(), true);
    }
  }

  /**
   * Ends the promotion once the use recorded for it equals exactly what was destined to it: 500
   * destined and 500 used closes it, 499 used does not. It applies only to promotions whose
   * destination is DESTINADO.
   */
  public static void validarSaldoVerbaUtilizado(DynamicVO itemVO) throws Exception {
    BigDecimal nuPromocao = itemVO.asBigDecimal("NUPROMOCAO");
    if (BigDecimalUtil.isNullOrZero(nuPromocao)) {
      return;
    }

    BigDecimal nuDestinacao = NativeSql.getBigDecimal("NUDESTINACAO", "TGFDVP", "NUPROMOCAO = " + nuPromocao.toString());
    if (BigDecimalUtil.isNullOrZero(nuDestinacao)) {
      return;
    }

    StatusDestinacaoEnum status = getStatusDestinacao(nuDestinacao);
    if (StatusDestinacaoEnum.DESTINADO != status) {
      return;
    }

    BigDecimal totalVerbaUtilizado = BigDecimalUtil.getValueOrZero(getTotalConsumoPromocao(EntityFacadeFactory.getDWFFacade(), nuPromocao));
    BigDecimal totalDestinado = getTotalPromocaoDestinacao(nuPromocao);

    if (totalDestinado.compareTo(totalVerbaUtilizado) == 0) {
      encerrarDescontoPromocional(nuPromocao);
    }
  }

	/**
	 * Refuses an item discount that would take the promotion's total use above what was destined
	 * to it. On an edit the old discount is taken out first. Destined 100, used 90 and a new
	 * discount of 20 replacing 5 give 105, so 10 is left; at a unit price of 50 and 10 percent, 5
	 * per unit, that allows 2 items.
	 */
	public static void validarSaldoRebaixaDesconto(DynamicVO itemVO, DynamicVO oldItemVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal nuPromocao = itemVO.asBigDecimal("NUPROMOCAO");

		if (!BigDecimalUtil.isNullOrZero(nuPromocao)) {
			Collection<DynamicVO> destinacoesPorDesconto = getDestinacoesPorDesconto(new Object[] { nuPromocao });

			if (CollectionUtils.isEmpty(destinacoesPorDesconto)) {
				return;
			}

			Collection<DynamicVO> destinacoesConcretizadas = filterDestinacoesByStatus(destinacoesPorDesconto,
					StatusDestinacaoEnum.DESTINADO);

			if (CollectionUtils.isEmpty(destinacoesConcretizadas)) {
				return;
			}

//			Valor de desconto atual do item
			BigDecimal totalDesconto = itemVO.asBigDecimal("VLRDESC");
			
//			Verificando o valor máximo autorizado pela promoção 
			BigDecimal limiteTotalDestinacao = getTotalPromocaoDestinacao(nuPromocao);

//			Somando o valor de desconto atual aos descontos já utilizados por essa promocao
			BigDecimal totalConsumido = getTotalConsumoPromocao(dwfFacade, nuPromocao).add(totalDesconto);

			if (oldItemVO != null && !BigDecimalUtil.isNullOrZero(oldItemVO.asBigDecimal("VLRDESC"))) {
				totalConsumido = totalConsumido.subtract(oldItemVO.asBigDecimal("VLRDESC"));
			}

			if (totalConsumido.compareTo(limiteTotalDestinacao) > 0) {

//				Código do produto 
				String produto = itemVO.asBigDecimal("CODPROD").toString();
				
//				Numero da promoção 
				String promocao = nuPromocao.toString();


				if (oldItemVO != null && !BigDecimalUtil.isNullOrZero(oldItemVO.asBigDecimal("VLRDESC"))) {
					totalDesconto = totalDesconto.subtract(oldItemVO.asBigDecimal("VLRDESC"));
				}

//				Total consumido por essa promocao sem considerar o total que está sendo incluso no momento 
				BigDecimal totalConsumoSemDesconto = totalConsumido.subtract(totalDesconto);

//				O disponivel é o valor que a promocao autoriza rebaixar subtrai a quantidade descontada sem considerar o valor de desconto que provocou barreira
				BigDecimal totalDisponivel = limiteTotalDestinacao.subtract(totalConsumoSemDesconto);
				
//				Calcula o valor de desconto por unidade
				BigDecimal valorDescontoUnidade = itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, 2);

//				Quantidade de itens a ser realmente afetado 
				BigDecimal quantItens = BigDecimal.ZERO;
				if(BigDecimalUtil.getValueOrZero(valorDescontoUnidade).compareTo(BigDecimal.ZERO) > 0) {
					quantItens = totalDisponivel.divide(valorDescontoUnidade, 2);					
				} 

//				Construção da msg de erro 
				String totalDisponivelMsg = "";

				// Only an amount of exactly 1 takes the singular currency word.
				if (totalDisponivel.compareTo(BigDecimal.ONE) == 0) {
					totalDisponivelMsg = BigDecimalUtil.formatCurrency(totalDisponivel, 2) + " real";
				}else {
					totalDisponivelMsg = BigDecimalUtil.formatCurrency(totalDisponivel, 2) + " reais";
				}

				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07582",
						new Exception(
								I18nServerSideBundle.getString("msgErrRestringirDescontoSaldo", GestaoVerbaHelper.class,
										null, new Object[] { produto, promocao, totalDisponivelMsg, quantItens.toString() })));
			}
		}
	}

	/**
	 * CONSUMO from the first row of the consumption template; 0 when there is no row. The facade's
	 * wrapper session is closed afterwards.
	 */
	private static BigDecimal getTotalConsumoPromocao(EntityFacade dwfFacade, BigDecimal nuPromocao) throws Exception {
		NativeSql queVerbasVinculadas = null;
		ResultSet result = null;
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		try {
			queVerbasVinculadas = new NativeSql(jdbc);
			queVerbasVinculadas.loadSql(GestaoVerbaHelper.class, "queConsumoPromocao.sql");
			queVerbasVinculadas.setNamedParameter("NUPROMOCAO", nuPromocao);

			result = queVerbasVinculadas.executeQuery();

			if (result.next()) {
				return result.getBigDecimal("CONSUMO");
			}
		} finally {
			NativeSql.releaseResources(queVerbasVinculadas);
			JdbcUtils.closeResultSet(result);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Destined value of the promotion in TGFDVP, or 0.
	 */
	private static BigDecimal getTotalPromocaoDestinacao(BigDecimal nuPromocao) throws Exception {
		return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VALOR", "TGFDVP", "NUPROMOCAO = ?", new Object[] { nuPromocao }));
	}

	/**
	 * Runs only with a filtros element; filtrarVerbas then uses the request's isGerenciaVerbas
	 * flag to choose this listing.
	 */
	public static void filtrarGerenciaVerbas(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		Element filtros = XMLUtils.getChild(params, "filtros");

		if (filtros != null) {
			GestaoVerbaHelper.filtrarVerbas(ctx);
		}
	}

	/**
	 * The gerência template takes the common filters and then the company, partner, responsible
	 * user and personalized filters, all combined.
	 */
	private static NativeSql buildSqlGerenciaVerbas(JdbcWrapper jdbc, Element params) throws Exception {
		NativeSql queVerbas = buildNativeSql(jdbc, "GerenciaVerbas");
		Element filtros = XMLUtils.getChild(params, "filtros");

		if (filtros != null) {

			buildFiltrosSqlGerenciaVerbas(queVerbas, filtros);

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODEMP");
			if (codEmp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODEMP");
				StringUtils.replaceString("${FILTRO_CODEMP}", " AND GEV.CODEMP = :CODEMP ", queVerbas.getSqlBuf(),
						true);
				queVerbas.setNamedParameter("CODEMP", codEmp);
			}

			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODPARC");
			if (codParc.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODPARC");
				StringUtils.replaceString("${FILTRO_CODPARC}", " AND GEV.CODPARC = :CODPARC ", queVerbas.getSqlBuf(),
						true);
				queVerbas.setNamedParameter("CODPARC", codParc);
			}

			BigDecimal codResp = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "CODRESP");
			if (codResp.compareTo(BigDecimal.ZERO) > 0) {
				queVerbas.removeSQLComment("FILTRO_CODRESP");
				StringUtils.replaceString("${FILTRO_CODRESP}", " AND GEV.CODRESP = :CODRESP ", queVerbas.getSqlBuf(),
						true);
				queVerbas.setNamedParameter("CODRESP", codResp);
			}

			String filtroId = XMLUtils.getAttributeAsString(filtros, "FILTROPERSONID");
			if (StringUtils.isNotEmpty(filtroId)) {
                fillNativeSqlWithPersonalizedFilter(queVerbas, filtroId, "filtroVerba");
			}

		}

		return queVerbas;

	}

	/**
	 * A NUVERBA filter is used alone. Otherwise OPERAC ("0" binds 0, other text 1), the agreement
	 * date range and the limit date range apply, each range only when both ends are given.
	 */
	public static void buildFiltrosSqlGerenciaVerbas(NativeSql queVerbas, Element filtros) {
		if ((queVerbas != null) && (filtros != null)) {
		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUVERBA");

		if (nuVerba.compareTo(BigDecimal.ZERO) > 0) {
			queVerbas.removeSQLComment("FILTRO_NUVERBA");
			StringUtils.replaceString("${FILTRO_NUVERBA}", " AND GEV.NUVERBA = :NUVERBA ", queVerbas.getSqlBuf(),
					true);
			queVerbas.setNamedParameter("NUVERBA", nuVerba);

		} else {

			String operac = XMLUtils.getAttributeAsString(filtros, "OPERAC");

			if (StringUtils.isNotEmpty(operac)) {
				queVerbas.removeSQLComment("FILTRO_OPERAC");
				StringUtils.replaceString("${FILTRO_OPERAC}", " AND GEV.OPERAC = :OPERAC ", queVerbas.getSqlBuf(),
						true);
				queVerbas.setNamedParameter("OPERAC", "0".equals(operac) ? 0 : 1);
			}

			Timestamp dtAcordoIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOINI");
			Timestamp dtAcordoFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTACORDOFIM");

			if (dtAcordoIni != null && dtAcordoFim != null) {
				queVerbas.removeSQLComment("FILTRO_DTACORD");
				StringUtils.replaceString("${FILTRO_DTACORD}",
						" AND onlyDate(GEV.DTACORD) BETWEEN :DTACORDOINI AND :DTACORDOFIM ", queVerbas.getSqlBuf(),
						true);

				queVerbas.setNamedParameter("DTACORDOINI", dtAcordoIni);
				queVerbas.setNamedParameter("DTACORDOFIM", dtAcordoFim);
			}

			Timestamp dtLimiteIni = XMLUtils.getAttributeAsTimestamp(filtros, "DTLIMITINI");
			Timestamp dtLimiteFim = XMLUtils.getAttributeAsTimestamp(filtros, "DTLIMITFIM");

			if (dtLimiteIni != null && dtLimiteFim != null) {
				queVerbas.removeSQLComment("FILTRO_DTLIMIT");
				StringUtils.replaceString("${FILTRO_DTLIMIT}",
						" AND onlyDate(GEV.DTLIMIT) BETWEEN :DTLIMITINI AND :DTLIMITFIM ", queVerbas.getSqlBuf(),
						true);

				queVerbas.setNamedParameter("DTLIMITINI", dtLimiteIni);
				queVerbas.setNamedParameter("DTLIMITFIM", dtLimiteFim);
			}
		}
	}
	}

	/**
	 * Always throws, naming the verba, so parcels linked to a verba cannot be changed through the
	 * path that calls it.
	 */
	public static void restringirAlterarFinanceiro(BigDecimal nuVerba) throws Exception {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07583",
				new Exception(I18nServerSideBundle.getString("msgValidarVinculoFinanceiroVerba",
						GestaoVerbaHelper.class, null, new Object[] { nuVerba.toString() })));
	}

    /**
     * Refuses the promotion when any row has a destination number above zero. The left join
     * returns null for a promotion without destinations, and such rows are ignored.
     */
    public static void validarDescontoComDestinacao(BigDecimal nuPromocao) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);

			query.appendSql(" SELECT DVP.NUDESTINACAO FROM TGFDES DES ");
			query.appendSql(" LEFT JOIN TGFDVP DVP ON DES.NUPROMOCAO = DVP.NUPROMOCAO ");
			query.appendSql(" WHERE DES.NUPROMOCAO = :NUPROMOCAO ");
			
			query.setNamedParameter("NUPROMOCAO", nuPromocao);
			
			rs = query.executeQuery();
			
			while(rs.next()) {
				BigDecimal nuDestinacao = rs.getBigDecimal(1);
				
				if(BigDecimalUtil.getValueOrZero(nuDestinacao).compareTo(BigDecimal.ZERO) > 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07584",
							new Exception(I18nServerSideBundle.getString("msgDescontoPromocionalComDestinacao",
									GestaoVerbaHelper.class, nuDestinacao)));
				}
			}
			
		} finally {
			NativeSql.releaseResources(query);
			JapeSession.close(hnd);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	
	}

	/**
	 * Lists the destinations of one verba with value, change time and a type label. The labels are
	 * written into the SQL as literals: P for price, F for financial, anything else for cost.
	 * Errors are printed and the element may be partial.
	 */
	public static void filtrarGerenciaVerbasDetDestinacao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

		BigDecimal nuVerba = XMLUtils.getAttributeAsBigDecimal(params, "NUVERBA");

		NativeSql queDetDestinacao = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		List<String> colunasAdicionais = new ArrayList<>();
		
        Element detDestinacao = new Element("detDestinacao");

        String lblRebaixaPreco = I18nServerSideBundle.getString("lblRebaixaPreco", GestaoVerbaHelper.class);
        String lblFinanceiro = I18nServerSideBundle.getString("lblFinanceiro", GestaoVerbaHelper.class);
        String lblRebaixaCusto = I18nServerSideBundle.getString("lblRebaixaCusto", GestaoVerbaHelper.class);
        
        try {
        	
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            queDetDestinacao = new NativeSql(jdbc);
            queDetDestinacao.appendSql("SELECT");
            queDetDestinacao.appendSql("\tDVV.NUDESTINACAO AS NUDESTINACAO,");
            queDetDestinacao.appendSql("\tDVV.VALOR AS VALOR,");
            queDetDestinacao.appendSql("\tDVM.DHALTER AS DHALTER,");
            queDetDestinacao.appendSql("\tCASE ");
            queDetDestinacao.appendSql("\t\tWHEN DVM.TIPODEST = 'P' THEN '${LBL_REBAIXA_PRECO}' ");
            queDetDestinacao.appendSql("\t\tWHEN DVM.TIPODEST = 'F' THEN '${LBL_FINANCEIRO}' ");
            queDetDestinacao.appendSql("\t\tELSE '${LBL_REBAIXA_CUSTO}' ");
            queDetDestinacao.appendSql("\tEND AS TIPO");
            queDetDestinacao.appendSql(" FROM ");
            queDetDestinacao.appendSql("\tTGFDVV DVV");
            queDetDestinacao.appendSql(" LEFT JOIN ");
            queDetDestinacao.appendSql("\tTGFDVM DVM");
            queDetDestinacao.appendSql(" ON ");
            queDetDestinacao.appendSql("\tDVV.NUDESTINACAO = DVM.NUDESTINACAO");
            queDetDestinacao.appendSql(" WHERE ");
            queDetDestinacao.appendSql("\tDVV.NUVERBA = :NUVERBA");
            queDetDestinacao.appendSql(" ORDER BY ");
            queDetDestinacao.appendSql("\tNUDESTINACAO ");
            
            StringUtils.replaceString("${LBL_REBAIXA_PRECO}", lblRebaixaPreco, queDetDestinacao.getSqlBuf(),
					true);
            StringUtils.replaceString("${LBL_FINANCEIRO}", lblFinanceiro, queDetDestinacao.getSqlBuf(),
					true);
            StringUtils.replaceString("${LBL_REBAIXA_CUSTO}", lblRebaixaCusto, queDetDestinacao.getSqlBuf(),
					true);
            
            queDetDestinacao.setNamedParameter("NUVERBA", nuVerba);
            
            colunasAdicionais = COLUNAS_ADICIONAIS_GERENCIA_VERBAS_DET_DESTINACAO;
            
			if (queDetDestinacao != null) {

		        Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(),
						"DestinacaoVerbas");

				GestaoVerbaParams paramsGV = new GestaoVerbaParams();
				paramsGV.setEntityName("DestinacaoVerbas");
				paramsGV.setElemName("destinacao");
				paramsGV.setFks(descrFKs);
				
				rs = queDetDestinacao.executeQuery();
				
				while (rs.next()) {
					
					Element row = buildElement(rs, "row");
		            Element destinacao = atualizarRelacoes(row, paramsGV);
		            fillColunasAdicionais(row, destinacao, colunasAdicionais);
		            
					detDestinacao.addContent(destinacao);
				}

			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			NativeSql.releaseResources(queDetDestinacao);
			JdbcUtils.closeResultSet(rs);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		ctx.getBodyElement().addContent(detDestinacao);
    }

    /**
	 * Lista as destinações/verbas vinculadas a uma destinação (Tabela TGFDVV).
	 * 
	 * @param nuDestinacao
	 * @return elementos "verba" com NUVERBA e VALOR, ou null em caso de erro
	 */
	public static Collection<Element> listDestinacaoByNudestinacao(BigDecimal nuDestinacao) {

		// Returns plain elements with NUVERBA and VALOR as attributes, in no set order.
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet rs = null;
		
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql("SELECT NUVERBA, VALOR FROM TGFDVV WHERE NUDESTINACAO = :NUDESTINACAO");
			query.setNamedParameter("NUDESTINACAO", nuDestinacao);

			rs = query.executeQuery();

        	Collection<Element> verbas = new ArrayList<>();
        	
            while (rs.next()) {
				Element verba = new Element("verba");

				verba.setAttribute("NUVERBA", rs.getBigDecimal("NUVERBA").toString());
				verba.setAttribute("VALOR", rs.getBigDecimal("VALOR").toString());
				
                verbas.add(verba);
            }

            return verbas;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			NativeSql.releaseResources(query);
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Calcula o saldo de estoque atual para a referencia controle combinando os
	 * saldos de TGFEST e TGFESE
	 * 
	 * @param ctx
	 * @return BigDecimal saldo.
	 * @throws Exception
	 *             Lança exceção generica detalhada conforme o erro.
	 */
	public static BigDecimal getSaldoEstoquePorReferencia(ServiceContext ctx) throws Exception {
		// Only the controle and local parameters are applied here; for example TGFEST 100 and
		// TGFESE 30 give 70. Without a reference date the TGFESE part is 0.
		DestinacaoVerbasParams params = buildParamsParaEstoque(ctx);

		params.setControlaCustoControle(MGECoreParameter.getParameterAsBoolean("controla.custo.controle"));
		params.setControlaCustoLocal(MGECoreParameter.getParameterAsBoolean("controla.custo.local"));
		
		BigDecimal estoqueTGFEST = BigDecimalUtil.getValueOrZero(getEstoqueTGFEST(params));
		BigDecimal estoqueTGFESE = BigDecimalUtil.getValueOrZero(getEstoqueTGFESE(params));
		
		return estoqueTGFEST.subtract(estoqueTGFESE);
	}

	/**
	 * Calcula o saldo de estoque atual para a referencia controle combinando os
	 * saldos de TGFEST e TGFESE
	 * 
	 * @param destinacaoVerbasParams
	 * @return BigDecimal saldo.
	 * @throws Exception
	 *             Lança exceção generica detalhada conforme o erro.
	 */
	public static BigDecimal getSaldoEstoquePorReferencia(DestinacaoVerbasParams destinacaoVerbasParams) throws Exception {
		// Uses the control flags already set on the parameters; incomplete parameters give 0 for
		// each part.
		BigDecimal estoqueTGFEST = BigDecimalUtil.getValueOrZero(getEstoqueTGFEST(destinacaoVerbasParams));
		BigDecimal estoqueTGFESE = BigDecimalUtil.getValueOrZero(getEstoqueTGFESE(destinacaoVerbasParams));
		
		return estoqueTGFEST.subtract(estoqueTGFESE);
	}

	/**
	 * Company and product must be non-zero, a date is needed only when usaDataRef is set, a local
	 * is needed only under cost by local, and a non-empty controle only under cost by controle.
	 */
	public static boolean possuiParametrosConsultaEstoque(DestinacaoVerbasParams params, boolean usaDataRef) {
		if((BigDecimalUtil.getValueOrZero(params.getCodEmp()).compareTo(BigDecimal.ZERO) == 0)
				|| BigDecimalUtil.getValueOrZero(params.getCodProd()).compareTo(BigDecimal.ZERO) == 0
				||
				(usaDataRef && params.getDtRef() == null)) {
			return false;
		}
		
		if(params.isControlaCustoLocal() && params.getCodLocal() == null) {
			return false;
		}
		
		if(params.isControlaCustoControle() && (params.getControle() == null || params.getControle().length() == 0)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Reads the stock lookup values from attributes of the request body itself.
	 */
	public static DestinacaoVerbasParams buildParamsParaEstoque(ServiceContext ctx) throws Exception {
		BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "codProd");
		String controle = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "controle", true);
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "codEmp");
		BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(ctx.getRequestBody(), "codLocal");
		Timestamp dtRef = XMLUtils.getAttributeAsTimestamp(ctx.getRequestBody(), "dtRef");

		DestinacaoVerbasParams params = new DestinacaoVerbasParams();
		params.setCodEmp(codEmp);
		params.setCodLocal(codLocal);
		params.setCodProd(codProd);
		params.setControle(controle);
		params.setDtRef(dtRef);
		
		return params;
	}

	/**
	 * Reads a cost-reduction product element, including the before values and the value to destine
	 * sent by the client.
	 */
	public static DestinacaoVerbasParams buildParamsParaEstoque(Element produto) throws Exception {

		BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(produto, "CODPROD");
		String codVol = XMLUtils.getAttributeAsString(produto, "CODVOL");
		String controle = XMLUtils.getAttributeAsString(produto, "CONTROLE", true);
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(produto, "CODEMP");
		BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(produto, "CODLOCAL");
		Timestamp dtRef = XMLUtils.getAttributeAsTimestamp(produto, "DTREF");
		BigDecimal qtdEstoq = XMLUtils.getAttributeAsBigDecimal(produto, "QTDESTOQ");
		BigDecimal cusMedGeAn = XMLUtils.getAttributeAsBigDecimal(produto, "CUSMEGERAN");
		BigDecimal qtdEstAt = XMLUtils.getAttributeAsBigDecimal(produto, "QTDESTAT");
		BigDecimal vlrDestinar = XMLUtils.getAttributeAsBigDecimal(produto, "VLRDESTINAR");

		DestinacaoVerbasParams destinacaoVerbasParams = new DestinacaoVerbasParams();
		destinacaoVerbasParams.setCodEmp(codEmp);
		destinacaoVerbasParams.setCodLocal(codLocal);
		destinacaoVerbasParams.setCodProd(codProd);
		destinacaoVerbasParams.setCodVol(codVol);
		destinacaoVerbasParams.setControle(controle);
		destinacaoVerbasParams.setDtRef(dtRef);
		destinacaoVerbasParams.setQtdEstoq(qtdEstoq);
		destinacaoVerbasParams.setCusMedGenAn(cusMedGeAn);
		destinacaoVerbasParams.setQtdEstat(qtdEstAt);
		destinacaoVerbasParams.setVlrDestinar(vlrDestinar);

		return destinacaoVerbasParams;
	}

	/**
	 * Current stock from the TGFEST template, or 0 when the parameters are incomplete; the date is
	 * not needed here.
	 */
	public static BigDecimal getEstoqueTGFEST(DestinacaoVerbasParams params) throws Exception {
		if (!possuiParametrosConsultaEstoque(params, false)) {
			return BigDecimal.ZERO;
		}

		NativeSql queEstoqueTGFEST = null;
		ResultSet result = null;
		JdbcWrapper jdbc = params.getDwfFacade().getJdbcWrapper();
		try {
			queEstoqueTGFEST = buildQueryEstoque(params, "queGetEstoqueTGFEST.sql");
			result = queEstoqueTGFEST.executeQuery();

			BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
			if (result.next()) {
				estoque = result.getBigDecimal("ESTOQUE");
			}

			return estoque;
		} finally {
			NativeSql.releaseResources(queEstoqueTGFEST);
			JdbcUtils.closeResultSet(result);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Binds product and company, and enables the local and controle fragments only under the
	 * matching cost parameters.
	 */
	public static NativeSql buildQueryEstoque(DestinacaoVerbasParams params, String queryName) throws Exception {
		NativeSql queryEstoque = new NativeSql(params.getDwfFacade().getJdbcWrapper());
		queryEstoque.loadSql(GestaoVerbaHelper.class, queryName);
		queryEstoque.setNamedParameter("CODPROD", params.getCodProd());
		queryEstoque.setNamedParameter("CODEMP", params.getCodEmp());
		if (params.isControlaCustoLocal()) {
			queryEstoque.removeSQLComment("FILTRO_LOCAL");
			queryEstoque.setNamedParameter("CODLOCAL", params.getCodLocal());
		}
		if (params.isControlaCustoControle()) {
			queryEstoque.removeSQLComment("FILTRO_CONTROLE");
			queryEstoque.setNamedParameter("CONTROLE", params.getControle());
		}
		return queryEstoque;
	}

	/**
	 * Movement from the TGFESE template for the reference date; 0 when the date or another
	 * required value is missing.
	 */
	public static BigDecimal getEstoqueTGFESE(DestinacaoVerbasParams params) throws Exception {
		if (!possuiParametrosConsultaEstoque(params, true)) {
			return BigDecimal.ZERO;
		}

		NativeSql queEstoqueTGFESE = null;
		ResultSet result = null;
		JdbcWrapper jdbc = params.getDwfFacade().getJdbcWrapper();
		try {
			queEstoqueTGFESE = buildQueryEstoque(params, "queGetEstoqueTGFESE.sql");
			queEstoqueTGFESE.setNamedParameter("DTREF", params.getDtRef());
			result = queEstoqueTGFESE.executeQuery();

			BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
			if (result.next()) {
				estoque = result.getBigDecimal("MOVIMENTO");
			}

			return estoque;
		} finally {
			NativeSql.releaseResources(queEstoqueTGFESE);
			JdbcUtils.closeResultSet(result);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Monta o Xml de retorno para uma tabela do dicionário com relacionamentos com outras tabelas
	 *
	 * @param ctx ServiceContext
	 */
	public static void filtrarProduto(ServiceContext ctx) throws Exception {
		// Lists the products of a cost-reduction destination, binding NUDESTINACAO directly, which
		// is 0 when absent. Errors are printed and the element may be partial.
		Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
		Element filtros = XMLUtils.getChild(params, "filtros");
		NativeSql queProduto = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		Element produtos = new Element("produtos");
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			BigDecimal nuDest = XMLUtils.getAttributeAsBigDecimalOrZero(filtros, "NUDESTINACAO");
			queProduto = buildNativeSql(jdbc, "RebaixaDeCusto");
			queProduto.setNamedParameter("NUDESTINACAO", nuDest);
			if (queProduto != null) {
				Map<String, String> descrFKs = fillRelationship(EntityFacadeFactory.getDWFFacade(), "RebaixaDeCusto");
				GestaoVerbaParams paramsGV = new GestaoVerbaParams();
				paramsGV.setEntityName("RebaixaDeCusto");
				paramsGV.setElemName("prod");
				paramsGV.setFks(descrFKs);

				rs = queProduto.executeQuery();

				while (rs.next()) {
					Element row = buildElement(rs, "row");
					Element produto = atualizarRelacoes(row, paramsGV);
					produtos.addContent(produto);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queProduto);
			JdbcUtils.closeResultSet(rs);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		ctx.getBodyElement().addContent(produtos);
	}

	/**
	 * Deletes every TGFDRC row of the destination with a native statement.
	 */
	public static void excluirRebaixaCustoDestinada(BigDecimal nuDestinacao) throws Exception {
		NativeSql deleteTGFDRC = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			deleteTGFDRC = new NativeSql(jdbc);
			deleteTGFDRC.appendSql("DELETE FROM TGFDRC WHERE NUDESTINACAO = ?");
			deleteTGFDRC.addParameter(nuDestinacao);
			deleteTGFDRC.executeUpdate();
		} finally {
			NativeSql.releaseResources(deleteTGFDRC);
		}
	}

	/**
	 * Deletes each distinct note generated for the products and skips rows with no note.
	 */
	private static void excluirNotasVincRebaixaCusto(
			Collection<DynamicVO> destinacoesPreco
	) throws Exception {

		List<BigDecimal> listaNuNotas = destinacoesPreco.stream()
				.map(destinacao -> destinacao.asBigDecimal("NUNOTA"))
				.distinct()
				.collect(Collectors.toList());

		CACHelper cHelper = new CACHelper();
		for (BigDecimal nunota : listaNuNotas) {
			if (nunota == null) continue;
			cHelper.excluirNota(nunota);
		}
	}

	/**
	 * Returns the discount unchanged when it has no destinations or one of them is DESTINADO. When
	 * all its destinations are still pending it returns null and queues a warning, so the
	 * promotion is not applied. Errors keep the discount.
	 */
	public static ComercialUtils.DescontoPromocao validaVinculoDescontoPromocional(ComercialUtils.DescontoPromocao desconto, BigDecimal codProd) {
		try {
			if (desconto == null) return desconto;

			Collection<DynamicVO> destinacoes = getDestinacoesPorDesconto(new Object[]{desconto.getNuPromocao()});

			if (CollectionUtils.isEmpty(destinacoes)) {
				return desconto;
			}

			Collection<DynamicVO> destinacoesConcretizadas = filterDestinacoesByStatus(destinacoes, StatusDestinacaoEnum.DESTINADO);

			if (CollectionUtils.isNotEmpty(destinacoesConcretizadas)) {
				return desconto;
			}

			String mensagemAviso = I18nServerSideBundle.getString("msgErrVinculoPendente", GestaoVerbaHelper.class, codProd, desconto.getNuPromocao());
			addAviso(mensagemAviso);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return desconto;
	}

	/**
	 * Appends to the shared static warning list.
	 */
	private static void addAviso(String aviso) {
		avisosGestaoVerba.add(aviso);
	}

	/**
	 * Hands the distinct warnings to the rule bus data, then clears the shared list.
	 */
	public static void aplicarAvisos(BarramentoRegra.DadosBarramento dadosBarramento) {
		dadosBarramento.addMensagem(avisosGestaoVerba.stream().distinct().collect(Collectors.toList()));
		avisosGestaoVerba.clear();
	}

	/**
	 * Average cost at the reference date through PrecoCustoHelper; 0 when company, product, date
	 * or a required local or controle is missing.
	 */
	public static BigDecimal getCustoEstoquePorReferencia(ServiceContext ctx) throws Exception {
		DestinacaoVerbasParams destinacaoVerbasParams = buildParamsParaEstoque(ctx);

		destinacaoVerbasParams.setControlaCustoControle(MGECoreParameter.getParameterAsBoolean("controla.custo.controle"));
		destinacaoVerbasParams.setControlaCustoLocal(MGECoreParameter.getParameterAsBoolean("controla.custo.local"));

		if (!possuiParametrosConsultaEstoque(destinacaoVerbasParams, true)) {
			return BigDecimal.ZERO;
		}

		PrecoCustoHelper precoCustoHelper = new PrecoCustoHelper();
		BigDecimal custo = precoCustoHelper.getCusto(destinacaoVerbasParams.getCodProd(), destinacaoVerbasParams.getCodEmp(), destinacaoVerbasParams.getCodLocal(), destinacaoVerbasParams.getControle(), destinacaoVerbasParams.getDtRef(), TipoCusto.CUSTO_MEDIO);

		return custo;
	}

	/**
	 * Records one parcel under a settlement number as an AcertoFrete row of type Z, stamped with
	 * the current user and today.
	 */
	public static void criarAcerto(BigDecimal nuAcerto, BigDecimal nuFin) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		acertoFreteVO.setProperty("NUACERTO", nuAcerto);
		acertoFreteVO.setProperty("NUFIN", nuFin);
		acertoFreteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		acertoFreteVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
		acertoFreteVO.setProperty("TIPACERTO", "Z");
		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);
	}
}
