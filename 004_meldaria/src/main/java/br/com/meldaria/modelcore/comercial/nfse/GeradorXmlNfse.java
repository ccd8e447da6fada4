/*
 * Builds the NFS-e XML documents for an RPS batch, a cancellation or a substitution, each based on
 * a note header VO. The static factory picks a concrete generator from the provider code, the
 * company city's IBGE code and three parameters. The constructor derives the partner, company and
 * company-financial VOs from the header and loads parameters. gerarRPS, gerarCancelamento and
 * gerarSubstituicao each open a JDBC session, load a classpath template, hand it to the subclass
 * fill hooks and pass the result through XMLUtils.cleanDocument. The shared helpers total service
 * values and taxes from SQL resources, prorate note-level tax bases over items, and assemble
 * descriptions, addresses, emails and validations, while overridable hooks let subclasses change
 * the defaults.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.agiliblue.GeradorXmlNfseAgiliBlue;
import br.com.meldaria.modelcore.comercial.nfse.assessorPublico.GeradorXmlNfseAssessorPublico;
import br.com.meldaria.modelcore.comercial.nfse.avmb.GeradorXMLNFSeAvmb;
import br.com.meldaria.modelcore.comercial.nfse.betha2.GeradorXMLNFSeBetha2;
import br.com.meldaria.modelcore.comercial.nfse.centi.GeradorXMLNfseCenti;
import br.com.meldaria.modelcore.comercial.nfse.dbseller.GeradorXMLNfseDBSeller;
import br.com.meldaria.modelcore.comercial.nfse.deiss.GeradorXMLNfseDeiss;
import br.com.meldaria.modelcore.comercial.nfse.digifred.GeradorXMLNfseDigifred;
import br.com.meldaria.modelcore.comercial.nfse.dsfabrasf203.GeradorXmlNfseDSFAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.eel.GeradorXmlNfseEel;
import br.com.meldaria.modelcore.comercial.nfse.elotech.GeradorXmlNfseElotech;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidadeTopEmpresa;
import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.fintelISS.GeradorXmlNfseFintelISS;
import br.com.meldaria.modelcore.comercial.nfse.fiorilliNew.GeradorXMLNfseFiorilliNew;
import br.com.meldaria.modelcore.comercial.nfse.geisWeb.GeradorXmlNfseGeisWeb;
import br.com.meldaria.modelcore.comercial.nfse.gextec.GeradorXmlNfseGextec;
import br.com.meldaria.modelcore.comercial.nfse.giap.GeradorXMLNfseGiap;
import br.com.meldaria.modelcore.comercial.nfse.ginfes.GeradorXMLNFSeGinfes;
import br.com.meldaria.modelcore.comercial.nfse.govdigital.GeradorXMLNfseGovDigital;
import br.com.meldaria.modelcore.comercial.nfse.governa.GeradorXmlNfseGoverna;
import br.com.meldaria.modelcore.comercial.nfse.iiBrasil.GeradorXMLNfseIIBrasil;
import br.com.meldaria.modelcore.comercial.nfse.issnet.GeradorXmlNfseIssnet;
import br.com.meldaria.modelcore.comercial.nfse.joinville.GeradorXmlNfseJoinville;
import br.com.meldaria.modelcore.comercial.nfse.metropolis.GeradorXMLNfseMetropolis;
import br.com.meldaria.modelcore.comercial.nfse.nfsd.GeradorXMLNfseNfsd;
import br.com.meldaria.modelcore.comercial.nfse.notacontrol.GeradorXMLNFSeNotaControl;
import br.com.meldaria.modelcore.comercial.nfse.osasco.GeradorXmlNfseOsasco;
import br.com.meldaria.modelcore.comercial.nfse.portovelho.GeradorXmlNfsePortoVelho;
import br.com.meldaria.modelcore.comercial.nfse.prodata.GeradorXmlNfseProdata;
import br.com.meldaria.modelcore.comercial.nfse.prodata.GeradorXmlNfseProdataQuirinopolis;
import br.com.meldaria.modelcore.comercial.nfse.prodeb.GeradorXmlNfseProdeb;
import br.com.meldaria.modelcore.comercial.nfse.pronim.GeradorXmlNFSePronim;
import br.com.meldaria.modelcore.comercial.nfse.pronim2new.GeradorXmlNfsePronimNew;
import br.com.meldaria.modelcore.comercial.nfse.publicanew.GeradorXMLNFSePublicaNew;
import br.com.meldaria.modelcore.comercial.nfse.publicsoft.GeradorXMLNFSePublicSoft;
import br.com.meldaria.modelcore.comercial.nfse.saatri.GeradorXmlNfseSaatri;
import br.com.meldaria.modelcore.comercial.nfse.saojosedoscampos.GeradorXMLNFSeSaoJoseDosCampos;
import br.com.meldaria.modelcore.comercial.nfse.siat.GeradorXmlNfseSiat;
import br.com.meldaria.modelcore.comercial.nfse.sigiss2.GeradorXmlNfseSigissNew;
import br.com.meldaria.modelcore.comercial.nfse.simpliss.GeradorXmlNFSeSimpliss;
import br.com.meldaria.modelcore.comercial.nfse.sistema4r.GeradorXMLNFSeSistema4R;
import br.com.meldaria.modelcore.comercial.nfse.smarapd.GeradorXMLNFSeSmarapd;
import br.com.meldaria.modelcore.comercial.nfse.speedgov.GeradorXMLNFSeSpeedGov;
import br.com.meldaria.modelcore.comercial.nfse.superNova.GeradorXmlNfseSuperNova;
import br.com.meldaria.modelcore.comercial.nfse.system.GeradorXMLNfseSystem;
import br.com.meldaria.modelcore.comercial.nfse.themaNew.GeradorXmlNfseThema;
import br.com.meldaria.modelcore.comercial.nfse.tiplan.GeradorXMLNfseTiplan;
import br.com.meldaria.modelcore.comercial.nfse.tiplan2.GeradorXMLNfseTiplan2;
import br.com.meldaria.modelcore.comercial.nfse.uberaba.GeradorXMLNfseUberaba;
import br.com.meldaria.modelcore.comercial.nfse.uberlandia.GeradorXmlNfseUberlandia;
import br.com.meldaria.modelcore.comercial.nfse.webiss2new.GeradorXmlNfseWebIss2New;
import br.com.meldaria.modelcore.comercial.nfse.webissnew.GeradorXmlNfseWebIssNew;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe base para gerar o XML da nota NFse de cada prefeitura diferente
 */
public abstract class GeradorXmlNfse {

    /**
     * Shared precision for BigDecimal arithmetic in subclasses: 64 significant digits with half-up
     * rounding.
     */
    protected static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Facade obtained once per instance; it supplies the JDBC sessions and runs every finder and
     * primary-key lookup in this class.
     */
    protected EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    /**
     * Header VO of the note being emitted. The constructor navigates the three VOs below from it,
     * and the helpers read these fields instead of querying the header again.
     */
    protected DynamicVO cabVO;
    protected DynamicVO tomadorVO;
    protected DynamicVO empresaVO;
    protected DynamicVO empresaFinanceiroVO;
    /**
     * Set by gerarRPS and gerarSubstituicao before the subclass fill hook runs, so subclasses can
     * read which RPS of the batch they are building.
     */
    protected int indiceRps;
    /**
     * Root of the template currently being filled; it is assigned before preencheDadosRPS is
     * called, but gerarCancelamento leaves it unchanged.
     */
    protected Element rpsElement;
    /**
     * Only written through setNumeroLote, so callers must set it before generation if a subclass
     * reads it.
     */
    protected BigDecimal numeroLote;

    /**
     * Filled by carregarParametros. If loading fails in the constructor, the error is only logged
     * and these keep Java defaults (0, false, null) until gerarRPS or gerarSubstituicao reload
     * them, which propagate the failure.
     */
    protected int paramDescricaoNFSe;
    protected int paramCODPAISBRASIL;
    protected boolean paramUSAEMAILCONTNOTA;
    protected boolean paramAceitaISSRetidoZerado;
    protected boolean paramNATOPEISSTOPEMP;
    protected boolean paramCidadeIssConfCnaeEmpresa;
    protected String paramMunicipiosAliquotaPercentual;
    protected String paramMunicipiosAliquotaDecimal4;
    protected boolean paramTrocarSerieRPSParaRPSL;
    protected boolean paramUsaDescrNatParc;
    protected boolean paramUsaFormatacaoLC116Cadastrocidade;
    /**
     * The three LC116 settings come from the company city in the constructor and stay false, false
     * and null when the company has no city; getItemListaServicos reads them.
     */
    protected boolean isNotFormatLC116;
    protected boolean removeZeroEsquerdaLC116;
    protected String paramMunUnicoEmailTomador;
    protected String mascaraLC116;

    public static final int AMBIENTE_HOMOLOGACAO = 2;
    public static final int CODIGO_MINICIPIO_EX = 9999999;

    /**
     * Default mask and a static formatter shared by all instances, used by getItemListaServicos
     * when city-level LC116 formatting is switched on.
     */
    private static final String defaultFormatLC116 = "##.##";
    private static final StringFormat stringFormatLC116 = new StringFormat();

    /**
     * Formato das casas decimais.
     */
    protected DecimalFormat decFormatVlr;
    /**
     * Four-decimal value format, left for subclasses; the getters below only build the two-decimal
     * value format and the aliquota format.
     */
    protected DecimalFormat decFormatVlr4Casa;
    /**
     * Reassigned by getDecimalFormatAliquota on each call for cities in the four-decimal
     * parameter, and otherwise built once and cached.
     */
    protected DecimalFormat decFormatAliq;

    /**
     * Only written through setSequenciaRps, for subclasses that number RPS inside a batch.
     */
    protected int sequenciaRps;

    /**
     * Static, so it holds the result of the latest getGeradorXmlNfse call rather than a value tied
     * to this instance. buildResumoServicos reads it to decide the Ponta Grossa net-value
     * adjustment.
     */
    private static boolean ehPontaGrossa = false;

    /**
     * Tests the provider code against a fixed chain of branches and returns the first match, so
     * the order of the branches decides which generator wins when two conditions could both hold.
     * An unmatched provider throws a GeradorXMLNFSeNaoEncontradoException registered as
     * CORE_E03904.
     */
    public static GeradorXmlNfse getGeradorXmlNfse(int provedor, DynamicVO cabVO) throws GeradorXMLNFSeNaoEncontradoException {
        // The company city's fiscal code drives the city-specific branches below and the static
        // Ponta Grossa flag.
        int codigoIBGE = cabVO.asInt("Empresa.Cidade.CODMUNFIS");
        ehPontaGrossa = codigoIBGE == MunicipioIBGE.PONTA_GROSSA.getValue();
        String paramNfseAbrasf202;
        // Each of the three parameter reads replaces a failure with an empty string, so the
        // indexOf checks below simply fail instead of aborting generator selection.
        try {
            paramNfseAbrasf202 = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.nfse.abrasf.202"));
        } catch (Exception e) {
            paramNfseAbrasf202 = "";
        }
        String paramNfseAbrasf204;
        try {
            paramNfseAbrasf204 = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.nfse.abrasf.204"));
        } catch (Exception e) {
            paramNfseAbrasf204 = "";
        }
        String paramMunicipioProvedorCenti;
        try {
            paramMunicipioProvedorCenti = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("nfse.utilizar.provedor.centi"));
        } catch (Exception e) {
            paramMunicipioProvedorCenti = "";
        }

        if (provedor == ProvedoresNFSe.SOFTPLAN.getValue()) {
            return new GeradorXmlNfseSoftplan(cabVO);
        } else if (provedor == ProvedoresNFSe.EEL.getValue()) {
            return new GeradorXmlNfseEel(cabVO);
        } else if (provedor == ProvedoresNFSe.PRODATA.getValue() && (codigoIBGE == MunicipioIBGE.QUIRINOPOLIS.getValue())) {
            return new GeradorXmlNfseProdataQuirinopolis(cabVO);
        } else if (provedor == ProvedoresNFSe.PRODATA.getValue()) {
            return new GeradorXmlNfseProdata(cabVO);
        } else if (provedor == ProvedoresNFSe.DB_SELLER.getValue()) {
            return new GeradorXMLNfseDBSeller(cabVO);
        } else if (provedor == ProvedoresNFSe.GINFES_NEW.getValue()) {
            return new GeradorXMLNFSeGinfes(cabVO);
        } else if (provedor == ProvedoresNFSe.IPM_SISTEMAS.getValue()) {
            return new GeradorXmlNfseIPMSistemas(cabVO);
        } else if (provedor == ProvedoresNFSe.PRODEB.getValue()) {
            return new GeradorXmlNfseProdeb(cabVO);
        } else if (provedor == ProvedoresNFSe.WEBISS_NEW.getValue()) {
            return new GeradorXmlNfseWebIssNew(cabVO);
        } else if (provedor == ProvedoresNFSe.BETHA_SISTEMAS_NEW.getValue()) {
            return new GeradorXMLNFSeBetha2(cabVO);
        } else if (provedor == ProvedoresNFSe.TIPLAN_NEW.getValue()) {
            return new GeradorXMLNfseTiplan(cabVO);
        } else if (provedor == ProvedoresNFSe.SIGISS_NEW.getValue()) {
            return new GeradorXmlNfseSigissNew(cabVO);
        } else if (provedor == ProvedoresNFSe.GOVERNA.getValue()) {
            return new GeradorXmlNfseGoverna(cabVO);
        } else if (provedor == ProvedoresNFSe.NOTA_CONTROL_NEW.getValue()) {
            return new GeradorXMLNFSeNotaControl(cabVO);
        } else if (provedor == ProvedoresNFSe.DEISS.getValue()) {
            return new GeradorXMLNfseDeiss(cabVO);
        } else if (provedor == ProvedoresNFSe.SYSTEM.getValue()) {
            return new GeradorXMLNfseSystem(cabVO);
        } else if (provedor == ProvedoresNFSe.THEMA_NEW.getValue()) {
            return new GeradorXmlNfseThema(cabVO);
        } else if (provedor == ProvedoresNFSe.SUPER_NOVA.getValue()) {
            return new GeradorXmlNfseSuperNova(cabVO);
        } else if (provedor == ProvedoresNFSe.GIAP.getValue()) {
            return new GeradorXMLNfseGiap(cabVO);
        } else if (provedor == ProvedoresNFSe.PRONIM.getValue()) {
            return new GeradorXmlNFSePronim(cabVO);
        } else if (provedor == ProvedoresNFSe.SAATRI.getValue()) {
            return new GeradorXmlNfseSaatri(cabVO);
        } else if (provedor == ProvedoresNFSe.AVMB.getValue()) {
            return new GeradorXMLNFSeAvmb(cabVO);
        } else if (provedor == ProvedoresNFSe.SMARAPD.getValue()) {
            return new GeradorXMLNFSeSmarapd(cabVO);
        } else if (provedor == ProvedoresNFSe.TIPLAN_NEW_2.getValue()) {
            return new GeradorXMLNfseTiplan2(cabVO);
        } else if (provedor == ProvedoresNFSe.PORTO_VELHO.getValue()) {
            return new GeradorXmlNfsePortoVelho(cabVO);
        } else if (provedor == ProvedoresNFSe.FIORILLI_NEW.getValue()) {
            return new GeradorXMLNfseFiorilliNew(cabVO);
        } else if (provedor == ProvedoresNFSe.SIMPLISS_NEW.getValue()) {
            return new GeradorXmlNFSeSimpliss(cabVO);
        } else if (provedor == ProvedoresNFSe.PRONIM_NEW.getValue()) {
            return new GeradorXmlNfsePronimNew(cabVO);
        } else if (provedor == ProvedoresNFSe.ASSESSOR_PUBLICO_NEW.getValue()) {
            return new GeradorXmlNfseAssessorPublico(cabVO);
        } else if (provedor == ProvedoresNFSe.GOVDIGITAL.getValue()) {
            return new GeradorXMLNfseGovDigital(cabVO);
        } else if (provedor == ProvedoresNFSe.GEXTEC.getValue()) {
            return new GeradorXmlNfseGextec(cabVO);
        } else if (provedor == ProvedoresNFSe.WEBISS2_NEW.getValue()) {
            return new GeradorXmlNfseWebIss2New(cabVO);
        } else if (provedor == ProvedoresNFSe.PUBLIC_SOFT.getValue()) {
            return new GeradorXMLNFSePublicSoft(cabVO);
        } else if (provedor == ProvedoresNFSe.PUBLICA_NEW.getValue()) {
            return new GeradorXMLNFSePublicaNew(cabVO);
        } else if (provedor == ProvedoresNFSe.SISTEMA_4R.getValue()) {
            return new GeradorXMLNFSeSistema4R(cabVO);
        } else if ((provedor == ProvedoresNFSe.CENTI.getValue())
                || ((codigoIBGE == MunicipioIBGE.ITABERAI.getValue())
                && paramMunicipioProvedorCenti.indexOf(String.valueOf(MunicipioIBGE.ITABERAI.getValue())) > -1)) {
            return new GeradorXMLNfseCenti(cabVO);
        } else if (provedor == ProvedoresNFSe.NFSD.getValue()) {
            return new GeradorXMLNfseNfsd(cabVO);
        } else if (provedor == ProvedoresNFSe.GEISWEB.getValue()) {
            return new GeradorXmlNfseGeisWeb(cabVO);
        } else if (provedor == ProvedoresNFSe.SPEED_GOV.getValue()) {
            return new GeradorXMLNFSeSpeedGov(cabVO);
        } else if (provedor == ProvedoresNFSe.PREFEITURA_OSASCO.getValue()) {
            return new GeradorXmlNfseOsasco(cabVO);
        } else if (provedor == ProvedoresNFSe.IIBRASIL.getValue()) {
            return new GeradorXMLNfseIIBrasil(cabVO);
        } else if (provedor == ProvedoresNFSe.PREFEITURA_SAO_JOSE_DOS_CAMPOS.getValue()) {
            return new GeradorXMLNFSeSaoJoseDosCampos(cabVO);
        } else if (provedor == ProvedoresNFSe.PREFEITURA_JOINVILLE.getValue()) {
            return new GeradorXmlNfseJoinville(cabVO);
        } else if (provedor == ProvedoresNFSe.METROPOLIS.getValue()) {
            return new GeradorXMLNfseMetropolis(cabVO);
        } else if (provedor == ProvedoresNFSe.DIGIFRED.getValue()) {
            return new GeradorXMLNfseDigifred(cabVO);
        } else if (provedor == ProvedoresNFSe.FINTELISS.getValue()) {
            return new GeradorXmlNfseFintelISS(cabVO);
        } else if (provedor == ProvedoresNFSe.ELOTECH.getValue()) {
            return new GeradorXmlNfseElotech(cabVO);
        } else if (provedor == ProvedoresNFSe.SIAT.getValue()) {
            return new GeradorXmlNfseSiat(cabVO);
        } else if (provedor == ProvedoresNFSe.ISSNET.getValue()) {
            return new GeradorXmlNfseIssnet(cabVO);
        } else if ((codigoIBGE == MunicipioIBGE.UBERABA.getValue())
                && (provedor == ProvedoresNFSe.WEBISS.getValue())
                && (paramNfseAbrasf202.indexOf(String.valueOf(MunicipioIBGE.UBERABA.getValue())) > -1)) {
            return new GeradorXMLNfseUberaba(cabVO);
        } else if ((codigoIBGE == MunicipioIBGE.UBERLANDIA.getValue())
                && (provedor == ProvedoresNFSe.DSF.getValue())
                && (paramNfseAbrasf204.indexOf(String.valueOf(MunicipioIBGE.UBERLANDIA.getValue())) > -1)) {
            return new GeradorXmlNfseUberlandia(cabVO);
        } else if (provedor == ProvedoresNFSe.AGILIBLUE.getValue()) {
            return new GeradorXmlNfseAgiliBlue(cabVO);
        } else if (provedor == ProvedoresNFSe.DSF_ABRASF_203.getValue()) {
            return new GeradorXmlNfseDSFAbrasf203(cabVO);
        }

        throw (GeradorXMLNFSeNaoEncontradoException) SKError.registry(TSLevel.ERROR, "CORE_E03904",
                new GeradorXMLNFSeNaoEncontradoException("Não encontrado as configurações para este provedor"));
    }

    /**
     * The returned class loads the templates through getResourceAsStream, so relative template
     * names resolve against that class's package.
     */
    protected abstract Class getClassResourceLoarder();

    /**
     * Fills the loaded RPS template; it is called by gerarRPS and, after the substitution header
     * is filled, by preencheSubstituicao on the same document.
     */
    protected abstract void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception;

    /**
     * Fills the cancellation template; gerarCancelamento passes the cancellation reason through
     * unchanged.
     */
    protected abstract void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivoCancelamento) throws Exception;

    /**
     * The accepted list is only consulted by validarNaturezaOperacaoExigibiliade, which
     * getNaturezaOperacaoExigibilidade calls when validaNaturezaOperacaoExigibilidade returns
     * true.
     */
    protected abstract List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas();

    protected abstract boolean validaNaturezaOperacaoExigibilidade();

    /**
     * When this returns true, getRegimeEspecialTributacao checks the configured regime against
     * getRegimeEspecialAceitos before converting it.
     */
    protected abstract boolean validaRegimeEspecialTributacao();

    protected abstract List<RegimeEspecial> getRegimeEspecialAceitos();

    /**
     * cabVO must carry Empresa with EmpresaFinanceiro, because empresaVO is dereferenced directly.
     * Partner and city may be absent at construction, but the helpers that read them later will
     * fail.
     */
    public GeradorXmlNfse(DynamicVO cabVO) {
        this.cabVO = cabVO;
        this.tomadorVO = cabVO.asDymamicVO("Parceiro");
        this.empresaVO = cabVO.asDymamicVO("Empresa");
        this.empresaFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
        DynamicVO cidadeEmpVO = empresaVO.asDymamicVO("Cidade");
        if (cidadeEmpVO != null) {
            this.isNotFormatLC116 = StringUtils.toBoolean(cidadeEmpVO.asString("NOFORMATLC116"));
            this.removeZeroEsquerdaLC116 = StringUtils.toBoolean(cidadeEmpVO.asString("REMZEROESQUERDLC116"));
            this.mascaraLC116 = StringUtils.getNullAsEmpty(cidadeEmpVO.asString("MASCARALC116"));
        }
        // Parameter loading failures are swallowed here, so constructing a generator never fails
        // on parameters; gerarRPS and gerarSubstituicao reload them and let the error surface
        // there.
        try {
            carregarParametros();
        } catch (Exception e) {
            Log.error("Erro ao carregar parâmetros.");
        }
    }

    /**
     * The casts require each parameter to hold a BigDecimal, Boolean or String respectively; a
     * different stored type raises ClassCastException, which the constructor logs and the
     * generation methods propagate.
     */
    private void carregarParametros() throws Exception {
        paramDescricaoNFSe = ((BigDecimal) MGECoreParameter.getParameter("com.nfse.obsite.rps")).intValue();
        paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
        paramUSAEMAILCONTNOTA = MGECoreParameter.getParameterAsBoolean("com.utiliza.email.contato.nota");
        paramAceitaISSRetidoZerado = (Boolean) MGECoreParameter.getParameter("com.nfse.permite.issretido.zerado");
        paramNATOPEISSTOPEMP = MGECoreParameter.getParameterAsBoolean("com.utilizar.natoperiss.top.empresa");
        paramCidadeIssConfCnaeEmpresa = (Boolean) MGECoreParameter.getParameter("com.cidade.iss.conforme.cnae.empresa");
        paramMunicipiosAliquotaPercentual = (String) MGECoreParameter.getParameter("com.municipios.nfse.aliquota.porcentagem");
        paramMunicipiosAliquotaDecimal4 = (String) MGECoreParameter.getParameter("com.nfse.municipios.aliquota.4.decimais");
        paramTrocarSerieRPSParaRPSL = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.trocar.serie.rps.limeira");
        paramUsaDescrNatParc = MGECoreParameter.getParameterAsBoolean("com.nfse.utiliza.aba.parceiro.descricao.natureza");
        paramUsaFormatacaoLC116Cadastrocidade = MGECoreParameter.getParameterAsBoolean("com.nfse.usa.formatacao.lc116.cadastro.cidade");
        paramMunUnicoEmailTomador = MGECoreParameter.getParameterAsString("com.nfse.municipios.um.end.email.tomador");
    }

    /**
     * Order matters: the index is stored, the parameters are reloaded and rpsElement is pointed at
     * the template root before preencheDadosRPS runs. The JDBC session is closed in finally
     * whether filling succeeds or fails.
     */
    public Document gerarRPS(int indiceRps) throws Exception {
        this.indiceRps = indiceRps;
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        carregarParametros();
        try {
            Document xmlDoc = getTemplateRPS();

            this.rpsElement = xmlDoc.getRootElement();
            preencheDadosRPS(jdbc, xmlDoc);
            XMLUtils.cleanDocument(xmlDoc);
            return xmlDoc;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Unlike gerarRPS, this does not reload parameters or set rpsElement, so the cancellation hook
     * sees the parameters loaded at construction and whatever root the last RPS generation left.
     */
    public Document gerarCancelamento(String motivo) throws Exception {
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

        try {
            Document xmlDoc = getTemplateCancelamento();

            preencheDadosCancelamento(jdbc, xmlDoc, motivo);

            XMLUtils.cleanDocument(xmlDoc);
            return xmlDoc;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * The three template getters only differ by file name; subclasses change a template by
     * overriding the name method rather than these.
     */
    protected Document getTemplateRPS() throws Exception {
        return getTemplate(getNameFileRPSEnvioLote());
    }

    protected Document getTemplateCancelamento() throws Exception {
        return getTemplate(getNameFileCancelamento());
    }

    protected Document getTemplateSubstituicao() throws Exception {
        return getTemplate(getNameFileSubstituicao());
    }

    /**
     * Resolution goes through Class.getResourceAsStream of the subclass-supplied class, so a bare
     * name looks in that class's package and a name starting with '/' looks from the classpath
     * root.
     */
    protected Document getTemplate(String fileName) throws Exception {
        return XMLUtils.buildDocumentFromStream(getClassResourceLoarder().getResourceAsStream(fileName));
    }

    protected String getNameFileRPSEnvioLote() {
        return "NFSe-template-RPSEnvioLote.xml";
    }

    protected String getNameFileCancelamento() {
        return "NFSe-template-Cancelar.xml";
    }

    protected String getNameFileSubstituicao() {
        return "NFSe-template-SubstituirNfse.xml";
    }

    /**
     * A new SimpleDateFormat is created on every call because that class keeps mutable state and
     * is not thread-safe to share; the pattern gives ISO-style local date-time without a zone.
     */
    protected DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Built lazily with US symbols so the decimal separator is always a point and there is no
     * grouping; for example, 1234.5 becomes "1234.50".
     */
    protected DecimalFormat getDecimalFormatValor() {
        if (decFormatVlr == null) {
            decFormatVlr = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));
        }
        return decFormatVlr;
    }

    /**
     * The four-decimal format applies when the company city's code appears as a substring of the
     * com.nfse.municipios.aliquota.4.decimais parameter, and it is rebuilt on every call.
     * Otherwise a two-decimal format is built once and cached, so 2.5 renders as "2.5000" or
     * "2.50".
     */
    protected DecimalFormat getDecimalFormatAliquota() {
        if (StringUtils.isNotEmpty(paramMunicipiosAliquotaDecimal4)
                && paramMunicipiosAliquotaDecimal4.contains(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")))) {
            decFormatAliq = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US")));
        } else if (decFormatAliq == null) {
            decFormatAliq = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));
        }
        return decFormatAliq;
    }

    /**
     * For example, 5.0 with divideValorAliquotaPor100 returning true becomes 0.05, which formats
     * as "0.05", or as "0.0500" for a four-decimal city.
     */
    protected String formatAliquota(double valor) {
        String valorFormatado = "";

        if (divideValorAliquotaPor100()) {
            valor /= 100d;
        }

        valorFormatado = getDecimalFormatAliquota().format(valor);

        return valorFormatado;
    }

    /**
     * Hook for providers that expect the rate as a fraction instead of a percentage; the default
     * keeps the value unchanged.
     */
    protected boolean divideValorAliquotaPor100() {
        return false;
    }

    /**
     * The short form always replaces accented characters.
     */
    protected void setElementText(Element rootElem, String xPath, String value) throws Exception {
        setElementText(rootElem, xPath, value, true);
    }

    /**
     * A missing element raises an IllegalStateException registered as CORE_E03905 that names the
     * xPath, so template and filler must agree on every path written through here.
     */
    protected void setElementText(Element rootElem, String xPath, String value, boolean removeAcento) throws Exception {
        Element elem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, xPath);
        if (elem == null) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03905",
                    new IllegalStateException("Não foi encontrado o elemento no xml, pela query: " + xPath));
        }
        // The getEmptyAsNull/getNullAsEmpty pair normalizes the value so that a null value never
        // reaches setText.
        String text = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(value));

        if (removeAcento) {
            elem.setText(ComercialNFEUtils.trocaCaracterAcentuado(text));
        } else {
            elem.setText(text);
        }
    }

    /**
     * Precedence: EMAILNFSE, then EMAILNFE. A contact email replaces either when
     * com.utiliza.email.contato.nota is on, the note has CODCONTATO > 0, and the contact has an
     * email and RECEBENOTAEMAIL "S". The partner's general EMAIL is used only when all of these
     * leave nothing, so the result can still be null.
     */
    protected String buscaEmailTomador() {
        String emailTomador = "";

        String emailNFE = StringUtils.getEmptyAsNull(tomadorVO.asString("EMAILNFE"));
        String emailNFSE = StringUtils.getEmptyAsNull(tomadorVO.asString("EMAILNFSE"));

        if (emailNFSE != null) {
            emailTomador = emailNFSE;
        } else {
            emailTomador = emailNFE;
        }

        if (paramUSAEMAILCONTNOTA && cabVO.asInt("CODCONTATO") > 0) {
            DynamicVO contatoVO = cabVO.asDymamicVO("Contato");

            if (!StringUtils.isEmpty(contatoVO.asString("EMAIL")) && "S".equals(contatoVO.asString("RECEBENOTAEMAIL"))) {

                emailTomador = StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL"));
            }
        }

        if (emailTomador == null) {
            emailTomador = StringUtils.getEmptyAsNull(tomadorVO.asString("EMAIL"));
        }

        return emailTomador;
    }

    /**
     * Normalizes a list separated by commas or semicolons to lower-case, trimmed entries joined by
     * ';', skips blank entries, and stops at the first entry that would push the text past 60
     * characters, dropping it and all later entries. Null or empty input is returned unchanged.
     */
    protected String ajustaEmail(String listaEmail) {
        if (StringUtils.isEmpty(listaEmail)) {
            return listaEmail;
        }
        StringBuilder emailsBuff = new StringBuilder();
        listaEmail = listaEmail.replace(",", ";");
        String emails[] = listaEmail.toLowerCase().split(";");
        List<String> emailsLit = Arrays.asList(emails);
        Iterator<String> it = emailsLit.iterator();
        while (it.hasNext()) {
            String email = it.next();
            email = email.trim();
            if (StringUtils.isEmpty(email)) {
                continue;
            }
            // Soma ao tamanho atual da saída (emailsBuff) o email atual e o separador (caso exista próximo); se isso exceder 60 caracteres,
            // para e retorna a string atual com os emails concatenados anteriormente
            int tamanho = emailsBuff.length() + (it.hasNext() ? 1 : 0) + email.length();
            if (tamanho > 60) {
                break;
            }
            if (emailsBuff.length() > 0) {
                emailsBuff.append(";");
            }
            emailsBuff.append(email);
        }
        return emailsBuff.toString();
    }

    /**
     * Builds "TIPO rest", preferring the postal description over NOMEEND; for example, TIPO "RUA"
     * and NOMEEND "DAS FLORES" give "RUA DAS FLORES". A null TIPO leaves a leading space.
     */
    protected String getLogradouroTomador() {
        String endereco = StringUtils.getEmptyAsNull(tomadorVO.asString("Endereco.DESCRICAOCORREIO"));

        if (endereco == null) {
            endereco = StringUtils.getNullAsEmpty(tomadorVO.asString("Endereco.TIPO")) + " " + tomadorVO.asString("Endereco.NOMEEND");
        } else {
            endereco = StringUtils.getNullAsEmpty(tomadorVO.asString("Endereco.TIPO")) + " " + endereco;
        }

        return endereco;
    }

    protected String getCodigoPais() {
        return "1058";
    }

    protected String getRazaoSocialTomador() {
        return ComercialNFEUtils.trocaCaracterPorEspaco(tomadorVO.asString("RAZAOSOCIAL"));
    }

    /**
     * Keeps only digits, then accepts 10 digits, or 11 digits, each optionally led by a '0'. For
     * example, "(12) 3456-7890" becomes "1234567890" and is kept, while 9 or 13 digits yield null
     * so callers omit the phone.
     */
    protected String getTelefoneTomador() {
        String telefoneTomador = StringUtils.getEmptyAsNull(tomadorVO.asString("TELEFONE"));

        if (telefoneTomador != null) {
            telefoneTomador = telefoneTomador.replaceAll("\\D", "");

            if (!telefoneTomador.matches(telefoneTomador.trim().length() <= 10 ? "^0?\\d{10}$" : "^0?\\d{11}$")) {
                telefoneTomador = null;
            }
        }

        return telefoneTomador;
    }

    /**
     * Popula os dados referentes ao serviço na NFSE
     */
    protected ResumoServicos getResumoDeServicos() throws Exception {
        // Requires the services query to return exactly one row for the note. Zero rows raise
        // CORE_E03909, and a second row raises CORE_E03912 because the rows differ in LC116 type,
        // ISS rate, CNAE or municipal code. The session and result set are closed in finally.
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        ResultSet queServicosNFSeRset = null;

        try {
            // With TOP flag NFSEPORNAT "S", the service codes come from the NFSENAT additional
            // table keyed by the note's natureza instead of from the service registrations.
            boolean nfsePorNatureza = "S".equals(cabVO.asString("TipoOperacao.NFSEPORNAT"));
            DynamicVO natVO = (DynamicVO) cabVO.asDymamicVO("Natureza");

            queServicosNFSeRset = executeQueryResumoServicos( nfsePorNatureza, natVO,  jdbc);

            ResumoServicos resumoServicos = null;
            if (queServicosNFSeRset.next()) {
                resumoServicos = buildResumoServicos(nfsePorNatureza, natVO,  queServicosNFSeRset, jdbc);
                if (queServicosNFSeRset.next()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03912", new Exception(
                            "A nota " + cabVO.asInt("NUNOTA") + " " + "possui serviços com configurações diferentes. Os seguintes dados devem ser iguais para todos os serviços da nota:\n"
                                    + "Tipo de serviço (Lei cp 116), alíquota de ISS, CNAE e código de tributação do município. Leia o manual NFS-e."));
                }
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03909", new Exception("Não existem serviços na nota " + cabVO.asInt("NUNOTA") + " "
                        + "corretamente configurados para a emissão da Nota Fiscal Eletrônica de Serviços, verifique a nota e o cadastro de serviços. Leia o manual NFS-e."));

            }
            return resumoServicos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JdbcUtils.closeResultSet(queServicosNFSeRset);
        }
    }

    /**
     * Default overload for the standard query file with no per-item grouping.
     */
    protected ResultSet executeQueryResumoServicos(boolean nfsePorNatureza, DynamicVO natVO, JdbcWrapper jdbc)
            throws Exception {
        return executeQueryResumoServicos(nfsePorNatureza, natVO, jdbc, false, false);
    }

    protected ResultSet executeQueryResumoServicos(boolean nfsePorNatureza, DynamicVO natVO, JdbcWrapper jdbc,
                                                   boolean isMeldariaNFSe, boolean envItensSepJson) throws Exception{
        // The SQL files are always loaded relative to GeradorXmlNfse, not to the subclass, so they
        // must sit in this package.
        NativeSql queServicosNFSe = new NativeSql(jdbc);
        if (isMeldariaNFSe) {
            queServicosNFSe.loadSql(GeradorXmlNfse.class, "queServicosMeldariaMSNFSe.sql");
        } else {
            queServicosNFSe.loadSql(GeradorXmlNfse.class, "queServicosNFSe.sql");
        }

        // The natureza path checks, in order, that instance NFSENAT exists (CORE_E03906), that the
        // note has a non-zero CODNAT (CORE_E03907), and that AD_NFSENAT has all three fields
        // (CORE_E03908). Each check raises its error before the query runs.
        if (nfsePorNatureza) {
            FinderWrapper finderTabAdic = new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?",
                    new Object[]{"NFSENAT"});

            if (dwfEntityFacade.findByDynamicFinder(finderTabAdic).isEmpty()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03906", new Exception(
                        "Top está configurada para gerar NFS-e pela Natureza da nota, no entanto não existe a tabela adicional NFSENAT. Verifique o manual."));
            }

            if ((null == natVO) || (0 == natVO.asInt("CODNAT"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03907", new Exception(
                        "Top está configurada para gerar NFS-e pela Natureza da nota, no entanto a nota não possui natureza informada."));
            }

            FinderWrapper finderCamTabAdic = new FinderWrapper("Campo",
                    "this.NOMETAB = ? AND this.NOMECAMPO IN ('CODLST','CNAE','CODTRIBMUNISS')",
                    new Object[]{"AD_NFSENAT"});

            // Fewer than three matching field rows means at least one of CODLST, CNAE or
            // CODTRIBMUNISS is missing from the table.
            if (dwfEntityFacade.findByDynamicFinder(finderCamTabAdic).size() < 3) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03908", new Exception(
                        "Top está configurada para NFS-e pela Natureza da nota, neste caso a tabela adicional NFSENAT deve existir com os campos CODLST,CNAE e CODTRIBMUNISS."));
            }

            // CNAE grouping is only switched on in the natureza variant, while the plain variant
            // always enables the DADOS_SERVICO section instead.
            if (agruparPorCNAE()) {
                queServicosNFSe.removeSQLComment("AGRUPANDO_CNAE");
            }

        } else {
            queServicosNFSe.removeSQLComment("DADOS_SERVICO");
        }

        // These tags only apply to the MeldariaMS query file. The tag chosen depends on whether
        // each item is sent separately.
        if (isMeldariaNFSe) {
            queServicosNFSe.removeSQLComment("GET_CODVOL");
            if (envItensSepJson) {
                queServicosNFSe.removeSQLComment("AGRUPA_INDIVIDUAL");
            } else {
                queServicosNFSe.removeSQLComment("UM_ITEM");
            }
        }

        // The result set is returned open; getResumoDeServicos owns it and closes it together with
        // the session.
        queServicosNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        ResultSet queServicosNFSeRset = queServicosNFSe.executeQuery();
        return queServicosNFSeRset;
    }

    /**
     * Default overload for the standard path: no per-item JSON split, no list of cities for
     * untaxed expenses, and zero-value items not accepted.
     */
    protected ResumoServicos buildResumoServicos(boolean nfsePorNatureza, DynamicVO natVO,
                                                 ResultSet queServicosNFSeRset, JdbcWrapper jdbc) throws Exception {
        return buildResumoServicos(nfsePorNatureza, natVO, queServicosNFSeRset, jdbc, false,
                false, null, false);
    }

        protected ResumoServicos buildResumoServicos(boolean nfsePorNatureza, DynamicVO natVO,
                                                 ResultSet queServicosNFSeRset, JdbcWrapper jdbc,
                                                 boolean isMeldariaNFSe, boolean envItensSepJson,
                                                 List<String> listaMunDespesaNTrib,
                                                 boolean aceitaValorZero) throws Exception {
        // Reads the current row of the services result set, so the caller must already have called
        // next(). Totals from the federal-tax query take priority, and each zero total falls back
        // to the services row. Net and retention totals are then derived, and service codes,
        // description and tax location are resolved.
        ResumoServicos resumoServicos = new ResumoServicos();

        resumoServicos.issRetido = cabVO.asBoolean("ISSRETIDO");
        resumoServicos.valorServicos = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("VLR_SERVICO"), 2);
        resumoServicos.totalDescontoItens = queServicosNFSeRset.getDouble("VLR_DESCONTO");
        // The unconditional discount adds item discounts to the header's VLRDESCSERV; for example,
        // 10.00 in items plus 5.00 on the header gives 15.00.
        resumoServicos.valorDescontoIncodicionado = resumoServicos.totalDescontoItens + cabVO.asDouble("VLRDESCSERV");
        resumoServicos.codTribIss = queServicosNFSeRset.getInt("CODTRIBISS");
        resumoServicos.nroProcesso = queServicosNFSeRset.getString("NROPROCESSO");
        resumoServicos.codNbs = queServicosNFSeRset.getString("CODNBS");
        boolean isServicoTribEValor = false;
        // On the MeldariaMS path the whole note counts as one unit priced at the item total. When
        // items are sent separately, the real sequence, quantity and unit price replace those
        // values.
        if (isMeldariaNFSe) {
            double valorTotItem = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("VLR_SERVICO_ITE"), 2);
            resumoServicos.codVol = queServicosNFSeRset.getString("CODVOL");
            resumoServicos.quantidade = BigDecimal.ONE;
            resumoServicos.valorUnitario = valorTotItem;
            if (envItensSepJson) {
                // True only on the separate-items path when the item is not flagged SERVDESPNTRIB
                // and has a positive total; montaDescricaoNFSe uses it to pick between the
                // zero-value and positive-value item filters.
                isServicoTribEValor = "N".equals(queServicosNFSeRset.getString("SERVDESPNTRIB"))
                        && valorTotItem > 0d;
                resumoServicos.sequencia = queServicosNFSeRset.getInt("SEQUENCIA");
                resumoServicos.quantidade = queServicosNFSeRset.getBigDecimal("QTDNEG");
                resumoServicos.valorUnitario = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("VLRUNIT"), 2);
            }
        }

        // The CNAE column is only read when grouping by CNAE, because the query selects it only in
        // that variant.
        if (agruparPorCNAE()) {
            resumoServicos.cnae = queServicosNFSeRset.getString("CNAE");
        }

        NativeSql queImpFederaisNFSe = new NativeSql(jdbc);
        if (isMeldariaNFSe) {
            queImpFederaisNFSe.loadSql(GeradorXmlNfse.class, "queImpFederaisMeldariaMSNFSe.sql");
        } else {
            queImpFederaisNFSe.loadSql(GeradorXmlNfse.class, "queImpFederaisNFSe.sql");
        }

        // The DESTACA_NAO_RETIDO section is switched on by parameter; the shown code does not
        // reveal what that section changes in the totals.
        if (MGECoreParameter.getParameterAsBoolean("destacar.outros.impostos.nao.retido.nfse")) {
            queImpFederaisNFSe.removeSQLComment("DESTACA_NAO_RETIDO");
        }

        queImpFederaisNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
        ResultSet rsetImpFederais = queImpFederaisNFSe.executeQuery();
        // Only the first row of the federal query is used; its bases and totals become the
        // note-level values that the fallbacks below keep when non-zero.
        if (rsetImpFederais.next()) {
            resumoServicos.baseISS = rsetImpFederais.getDouble("BASE_ISS");
            resumoServicos.basePIS = rsetImpFederais.getDouble("BASE_PIS");
            resumoServicos.baseCOFINS = rsetImpFederais.getDouble("BASE_COF");
            resumoServicos.baseCSLL = rsetImpFederais.getDouble("BASE_CSL");
            resumoServicos.baseIRF = rsetImpFederais.getDouble("BASE_IRF");
            resumoServicos.baseINSS = rsetImpFederais.getDouble("BASE_INS");
            resumoServicos.valorISS = rsetImpFederais.getDouble("TOT_ISS");
            resumoServicos.valorPIS = rsetImpFederais.getDouble("TOT_PIS");
            resumoServicos.valorCOFINS = rsetImpFederais.getDouble("TOT_COF");
            resumoServicos.valorCSLL = rsetImpFederais.getDouble("TOT_CSL");
            resumoServicos.valorIRF = rsetImpFederais.getDouble("TOT_IRF");
            resumoServicos.valorINSS = rsetImpFederais.getDouble("TOT_INS");
            resumoServicos.valorOutrasRetencoes = rsetImpFederais.getDouble("TOT_OUT");
            if (isMeldariaNFSe) {
                resumoServicos.aliquotaISS = rsetImpFederais.getDouble("ALIQ_ISS");
                resumoServicos.aliquotaINSS = rsetImpFederais.getDouble("ALIQ_INS");
                resumoServicos.aliquotaPIS = rsetImpFederais.getDouble("ALIQ_PIS");
                resumoServicos.aliquotaCOFINS = rsetImpFederais.getDouble("ALIQ_COF");
                resumoServicos.aliquotaIRF = rsetImpFederais.getDouble("ALIQ_IRF");
                resumoServicos.aliquotaCSLL = rsetImpFederais.getDouble("ALIQ_CSL");
            } else if (resumoServicos.valorISS > 0) {
                NativeSql queIssNFSe = new NativeSql(jdbc);
                queIssNFSe.loadSql(GeradorXmlNfse.class, "queIssNFSe.sql");
                queIssNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                ResultSet rsetIss = queIssNFSe.executeQuery();
                if (rsetIss.next()) {
                    resumoServicos.aliquotaISS = rsetIss.getDouble("ALIQUOTA_ISS");
                }
                rsetIss.close();
            }
        }
        rsetImpFederais.close();

        // Adiciona deduções manuais do ISS
        if (resumoServicos.deducoesISS == 0d) {
            resumoServicos.deducoesISS = queServicosNFSeRset.getDouble("DEDUCOES_ISS");
        }

        // Valores não encontrados na consulta de impostos federais são buscados na consulta de serviços
        if (resumoServicos.baseISS == 0d) {
            resumoServicos.baseISS = queServicosNFSeRset.getDouble("BASE_ISS");
            resumoServicos.issNota = false;
            if (isMeldariaNFSe) {
                resumoServicos.aliquotaISS = queServicosNFSeRset.getDouble("ALIQ_ISS");
            }
        }
        if (resumoServicos.basePIS == 0d) {
            resumoServicos.basePIS = queServicosNFSeRset.getDouble("BASE_PIS");
            resumoServicos.pisNota = false;
            if (isMeldariaNFSe) {
                resumoServicos.aliquotaPIS = queServicosNFSeRset.getDouble("ALIQ_PIS");
            }
        }
        if (resumoServicos.baseCOFINS == 0d) {
            resumoServicos.baseCOFINS = queServicosNFSeRset.getDouble("BASE_COF");
            resumoServicos.cofinsNota = false;
            if (isMeldariaNFSe) {
                resumoServicos.aliquotaCOFINS = queServicosNFSeRset.getDouble("ALIQ_COF");
            }
        }
        if (resumoServicos.baseCSLL == 0d) {
            resumoServicos.baseCSLL = queServicosNFSeRset.getDouble("BASE_CSL");
            resumoServicos.csllNota = false;
            if (isMeldariaNFSe) {
                resumoServicos.aliquotaCSLL = queServicosNFSeRset.getDouble("ALIQ_CSL");
            }
        }
        if (resumoServicos.baseIRF == 0d) {
            resumoServicos.baseIRF = queServicosNFSeRset.getDouble("BASE_IRF");
            resumoServicos.irfNota = false;
            if (isMeldariaNFSe) {
                resumoServicos.aliquotaIRF = queServicosNFSeRset.getDouble("ALIQ_IRF");
            }
        }
        if (resumoServicos.baseINSS == 0d) {
            resumoServicos.baseINSS = queServicosNFSeRset.getDouble("BASE_INS");
            resumoServicos.inssNota = false;
            if (isMeldariaNFSe) {
                resumoServicos.aliquotaINSS = queServicosNFSeRset.getDouble("ALIQ_INS");
            }
        }

        // Tax values fall back the same way as the bases, but they do not touch the ...Nota flags.
        if (resumoServicos.valorISS == 0d) {
            resumoServicos.valorISS = queServicosNFSeRset.getDouble("VALOR_ISS");
        }
        if (resumoServicos.valorPIS == 0d) {
            resumoServicos.valorPIS = queServicosNFSeRset.getDouble("VALOR_PIS");
        }
        if (resumoServicos.valorCSLL == 0d) {
            resumoServicos.valorCSLL = queServicosNFSeRset.getDouble("VALOR_CSL");
        }
        if (resumoServicos.valorCOFINS == 0d) {
            resumoServicos.valorCOFINS = queServicosNFSeRset.getDouble("VALOR_COF");
        }
        if (resumoServicos.valorIRF == 0d) {
            resumoServicos.valorIRF = queServicosNFSeRset.getDouble("VALOR_IRF");
        }
        if (resumoServicos.valorINSS == 0d) {
            resumoServicos.valorINSS = queServicosNFSeRset.getDouble("VALOR_INS");
        }
        if (resumoServicos.valorOutrasRetencoes == 0d) {
            resumoServicos.valorOutrasRetencoes = queServicosNFSeRset.getDouble("VALOR_OUT");
        }

        if (resumoServicos.aliquotaISS == 0d) {
            resumoServicos.aliquotaISS = queServicosNFSeRset.getDouble("ALIQUOTA_ISS");
        }

        // Only retained ISS counts in retentions and lowers the net value; ISS that is not
        // retained stays in valorISS alone.
        resumoServicos.valorISSRetido = resumoServicos.issRetido ? resumoServicos.valorISS : 0d;

        // Unless com.nfse.permite.issretido.zerado allows it, a retained flag with zero ISS is
        // switched off. valorISSRetido was computed just above.
        if (!paramAceitaISSRetidoZerado && resumoServicos.issRetido && (resumoServicos.valorISS <= 0)) {
            resumoServicos.issRetido = false;
        }

        // A header with positive VLRISS but no ISS found in either query means the tax tables are
        // out of sync with the note, and CORE_E03910 stops generation.
        if (resumoServicos.valorISS <= 0 && cabVO.asDouble("VLRISS") > 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03910", new Exception(
                    "Erro interno: Nota possui valor de ISS mas os dados não estão nas tabelas de impostos (TGFDIN/TGFIMN)"));
        }

        // Example: services 1000, IRF 15, CSLL 10, PIS 6.5, COFINS 30, retained ISS 50 and
        // unconditional discount 20 give 868.5 net, while the retention sum below gives 111.5.
        resumoServicos.valorTotalLiq = resumoServicos.valorServicos - resumoServicos.valorINSS - resumoServicos.valorIRF - resumoServicos.valorCSLL
                - resumoServicos.valorPIS - resumoServicos.valorCOFINS - resumoServicos.valorISSRetido - resumoServicos.valorOutrasRetencoes
                - resumoServicos.valorDescontoIncodicionado - resumoServicos.valorDescontoCondicionado;

        resumoServicos.valorTotalRetencoes = resumoServicos.valorOutrasRetencoes + resumoServicos.valorINSS + resumoServicos.valorIRF + resumoServicos.valorCSLL
                + resumoServicos.valorPIS + resumoServicos.valorCOFINS + resumoServicos.valorISSRetido;

        // Subclasses that fill service codes themselves return false from buscaDetalhesDoServico,
        // which skips the code, description and NBS resolution.
        if (buscaDetalhesDoServico()) {
            if (nfsePorNatureza) {
                FinderWrapper findNFSENat = new FinderWrapper("NFSENAT", "this.CODNAT = ? AND this.CODEMP = ?",
                        new Object[]{cabVO.asBigDecimal("CODNAT"), cabVO.asBigDecimal("CODEMP")});
                // The first NFSENAT row for the note's natureza and company is used; having none
                // raises CORE_E03911.
                Collection c = dwfEntityFacade.findByDynamicFinderAsVO(findNFSENat);

                if (c.isEmpty()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03911", new Exception(
                            "Não existe configuração para esta Natureza x Empresa. Verifique o cadastro de naturezas, aba NFS-e."));

                }
                DynamicVO nfseNatVO = (DynamicVO) c.iterator().next();

                resumoServicos.itemLista = getItemListaServicos(String.valueOf(nfseNatVO.asInt("CODLST")));
                resumoServicos.desdobroNac = StringUtils
                        .getNullAsEmpty(NativeSql.getString("DESDNAC", "TGFLST", "CODLST = ?", new Object[]{nfseNatVO.asInt("CODLST")}));
                resumoServicos.cnae = String.valueOf(nfseNatVO.asLong("CNAE"));

                // DESCRSERV from NFSENAT is the default description when the property exists and
                // is not null; otherwise the natureza's DESCRNAT is used.
                resumoServicos.descricao = montaDescricaoNFSe(nfseNatVO.containsProperty("DESCRSERV") && nfseNatVO.asString("DESCRSERV") != null ? nfseNatVO.asString("DESCRSERV") : natVO.asString("DESCRNAT"),
                        nfseNatVO, resumoServicos.sequencia, envItensSepJson, isServicoTribEValor,
                        listaMunDespesaNTrib, aceitaValorZero);
                resumoServicos.codTribMun = StringUtils.getEmptyAsNull(nfseNatVO.asString("CODTRIBMUNISS"));
                resumoServicos.tribForaMunicipio = StringUtils.getEmptyAsNull(nfseNatVO.containsProperty("TRIBFORAMUN") ? nfseNatVO.asString("TRIBFORAMUN") : null);
                resumoServicos.codNbs = StringUtils.getEmptyAsNull(nfseNatVO.containsProperty("CODNBS") ? nfseNatVO.asString("CODNBS") : null);
            } else {
                resumoServicos.itemLista = getItemListaServicos(
                        String.valueOf(queServicosNFSeRset.getInt("COD_ITEM_SERVICO")));
                resumoServicos.desdobroNac = queServicosNFSeRset.getString("DESD_NAC");
                resumoServicos.cnae = String.valueOf(queServicosNFSeRset.getLong("CNAE"));
                resumoServicos.descricao = montaDescricaoNFSe(queServicosNFSeRset.getString("DESCR_SERVICO"), null,
                        resumoServicos.sequencia, envItensSepJson, isServicoTribEValor,
                        listaMunDespesaNTrib, aceitaValorZero);
                resumoServicos.codTribMun = StringUtils.getEmptyAsNull(queServicosNFSeRset.getString("CODTRIBMUNISS"));
                resumoServicos.codNbs = queServicosNFSeRset.getString("CODNBS");
            }

            // The transparency-law totals are appended after the description, so descricaoServicos
            // can exceed the 2000-character cut that montaDescricaoNFSe applies.
            resumoServicos.descricaoServicos = resumoServicos.descricao + montaObservacaoLeiTransparencia(cabVO, null);
        }

        // The tax location lookup uses the CNAE when present and otherwise the municipal tax code.
        resumoServicos.localTributacao = getLocalTributacao(cabVO.asBigDecimal("CODEMP"),
                StringUtils.getEmptyAsNull(resumoServicos.cnae) != null ? resumoServicos.cnae : resumoServicos.codTribMun,
                resumoServicos.issRetido);

        // With CONSVLRLIQNFSE, the unconditional discount is taken out of valorServicos after the
        // net value was computed; for example, 1000 with a 20 discount becomes 980.
        if (empresaFinanceiroVO.asBoolean("CONSVLRLIQNFSE")) {
            resumoServicos.valorServicos -= resumoServicos.valorDescontoIncodicionado;
        }

        // For Ponta Grossa the net value is recomputed without taxes. With CONSVLRLIQNFSE it
        // equals the already-discounted services value and all discounts are zeroed; otherwise it
        // is services minus item discounts, for example 1000 − 20 = 980.
        if (ehPontaGrossa) {
            if (empresaFinanceiroVO.asBoolean("CONSVLRLIQNFSE")) {
                resumoServicos.valorDescontoIncodicionado = 0;
                resumoServicos.valorDescontoCondicionado = 0;
                resumoServicos.totalDescontoItens = 0;
                resumoServicos.valorTotalLiq = resumoServicos.valorServicos;
            } else {
                resumoServicos.valorTotalLiq = resumoServicos.valorServicos - resumoServicos.totalDescontoItens;
            }
        }

        return resumoServicos;
    }

    /**
     * Hook; returning false leaves item list code, CNAE, description and municipal code unresolved
     * in the summary.
     */
    protected boolean buscaDetalhesDoServico() {
        return true;
    }

    /**
     * Hook; true switches on the CNAE grouping in the natureza query and reads the CNAE column
     * from the services row.
     */
    protected boolean agruparPorCNAE() {
        return false;
    }

    /**
     * Obtém o código do item da lista de serviços, utilizado para o preenchimento do XML.
     */
    protected String getItemListaServicos(String codLst) {
        // Null or a code parsing to 0 raises CORE_E03913, and a non-numeric code raises
        // NumberFormatException from parseInt. A city mask takes precedence over everything else.
        // Next come the city flags when com.nfse.usa.formatacao.lc116.cadastro.cidade is on, and
        // otherwise a point is inserted before the last two digits.
        if ((codLst == null) || (Integer.parseInt(codLst) == 0)) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E03913",
                    new RuntimeException("Tipo de serviço deve ser informado no cadastro do serviço ou na aliquota de ISS."));
        }

        if (StringUtils.isNotEmpty(mascaraLC116)) {
            return NfseUtils.formatarMascaraLC116(codLst, mascaraLC116);
        }

        // With the parameter on, NOFORMATLC116 returns the code as is. REMZEROESQUERDLC116 pads to
        // four characters with padl, applies the "##.##" mask and trims. The remaining case
        // zero-pads to four characters before applying the same mask.
        if (paramUsaFormatacaoLC116Cadastrocidade) {
            if (isNotFormatLC116) {
                codLst = StringUtils.getEmptyAsNull(codLst);
            } else {
                if (removeZeroEsquerdaLC116) {
                    codLst = StringUtils.padl(codLst, 4);
                    codLst = stringFormatLC116.format(codLst, defaultFormatLC116).trim();
                } else {
                    codLst = codLst.equals("0") ? null : stringFormatLC116.format(StringUtils.stringZero(codLst, 4), defaultFormatLC116);
                }
            }
            return codLst;
        }
        // Example of the default path: "1401" becomes "14.01" and "702" becomes "7.02", while a
        // two-digit code such as "99" stays unchanged.
        StringBuilder buf = new StringBuilder();
        buf.append(codLst);

        if (buf.length() > 2) {
            buf.insert(codLst.length() - 2, '.');
        }

        return buf.toString();
    }

    /**
     * Monta a descrição da NFSE.
     *
     * @param descPadrao       que descrição colocar caso não encontre nenhuma configuração especifica.
     * @param nfseNatVO        configuração da natureza (NFSENAT), ou null quando a NFS-e não é gerada pela natureza.
     * @param sequencia        do item
     */
    private String montaDescricaoNFSe(String descPadrao, DynamicVO nfseNatVO, Integer sequencia,
                                      boolean multiplosItens, boolean isServicoTribEValor,
                                      List<String> listaMunDespesaNTrib, boolean aceitaValorZero) throws Exception {
        // A TOP with a data model (CODMODDAD) uses the prepared additional-data text and skips
        // both the content types and their character limit. Otherwise TipoDescricaoNFSe, built
        // from com.nfse.obsite.rps and company settings, chooses the content. PADRAO returns the
        // default description early. All other paths apply line-break processing, the type's
        // limit, a 2000-character cut and a trim.
        StringBuilder obs = new StringBuilder();
        TipoDescricaoNFSe tipoDescNFSe = null;

        BigDecimal modeloDadosAdicionais = cabVO.asBigDecimalOrZero("TipoOperacao.CODMODDAD");

        if (modeloDadosAdicionais.intValue() != 0) {
            String txtDadosAdicionais = NFeUtils.prepararModeloDadosAdicionais(dwfEntityFacade, cabVO, null);
            if (txtDadosAdicionais != null) {
                obs.append(ComercialNFEUtils.trocaCaracterPorEspaco(txtDadosAdicionais, true));
            }
        } else {
            tipoDescNFSe = TipoDescricaoNFSe.buildTipoDescricaoNFSe(paramDescricaoNFSe, empresaFinanceiroVO);

            if (tipoDescNFSe.getTipo() == ConteudoDescricaoNFSe.PADRAO) {
                return tipoDescNFSe.resolverLimiteCaracteres(processaQuebrasLinhaDescricao(descPadrao));
            }

            switch (tipoDescNFSe.getTipo()) {
                case ConteudoDescricaoNFSe.DESCRICAO_ITENS:
                case ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS:
                case ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA:
                case ConteudoDescricaoNFSe.DESCRICAO_ITENS_E_$$$_E_OBSERVACAO_DA_NOTA: {
                    // Service items with a positive sequence are listed. They must have VLRTOT = 0
                    // when zero-value items are accepted and the item is not a taxed one with
                    // value; otherwise VLRTOT > 0.
                    final StringBuilder query = new StringBuilder("this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT " +
                            (aceitaValorZero && !isServicoTribEValor ? " = 0" : " > 0"));
                    FinderWrapper finderItens = new FinderWrapper("ItemNota", query.toString(), new Object[]{cabVO.asBigDecimal("NUNOTA")});

                    // When items are sent separately, only the item with the current sequence is
                    // described.
                    if (multiplosItens) {
                        finderItens.and("this.SEQUENCIA = " + sequencia);
                    }

                    Collection itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
                    for (Iterator ite = itensVO.iterator(); ite.hasNext(); ) {
                        DynamicVO itemVO = (DynamicVO) ite.next();
                        // Items flagged as untaxed expenses are skipped when the company city is
                        // in the given list, unless zero-value items are accepted for an item that
                        // is not taxed with value.
                        if (itemVO.asBoolean("Produto.SERVDESPNTRIB") && listaMunDespesaNTrib != null
                                && listaMunDespesaNTrib.contains(cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").toString()) &&
                                (!aceitaValorZero || isServicoTribEValor)) {
                            continue;
                        }

                        if (obs.length() > 0) {
                            obs.append("\n");
                        }
                        // Item descriptions are joined by newlines; types 2 and 5 append the item
                        // observation, which getObservacaoItemNota prefixes with "; ".
                        obs.append(itemVO.asString("Produto.DESCRPROD").trim());
                        if (tipoDescNFSe.getTipo() == ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS
                                || tipoDescNFSe.getTipo() == ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA) {
                            obs.append(getObservacaoItemNota(itemVO));
                        }
                    }

                    // Types 1 and 2 end after the items; types 5 and 6 continue to add the note
                    // observation below them.
                    if ((tipoDescNFSe.getTipo() != ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA)
                            && (tipoDescNFSe.getTipo() != ConteudoDescricaoNFSe.DESCRICAO_ITENS_E_$$$_E_OBSERVACAO_DA_NOTA)) {
                        break;
                    }

                    // Type 6 places the marker right after the last item, before the newline; for
                    // example, items "A" and "B" with observation "X" give "A\nB$$$\nX".
                    if (tipoDescNFSe.getTipo() == ConteudoDescricaoNFSe.DESCRICAO_ITENS_E_$$$_E_OBSERVACAO_DA_NOTA) {
                        obs.append("$$$");
                    }

                    if (obs.length() > 0) {
                        obs.append("\n");
                    }

                    obs.append(getObservacaoCabecalhoNota());
                    break;
                }
                case ConteudoDescricaoNFSe.OBSERVACAO_DA_NOTA: {
                    obs.append(getObservacaoCabecalhoNota());
                    break;
                }
                case ConteudoDescricaoNFSe.OBSERVACAO_E_NATUREZA_DA_NOTA: {
                    String descrNatureza = "";
                    // The natureza code comes from NFSENAT when present and otherwise from the
                    // header.
                    BigDecimal codNatureza = nfseNatVO != null ? nfseNatVO.asBigDecimal("CODNAT")
                            : (BigDecimal) cabVO.asBigDecimal("CODNAT");

                    // A partner-specific natureza description is preferred when
                    // com.nfse.utiliza.aba.parceiro.descricao.natureza is on. A missing record
                    // raises FinderException, which is ignored so the fallbacks below apply.
                    if (paramUsaDescrNatParc && !BigDecimalUtil.isNullOrZero(codNatureza)) {
                        try {
                            DynamicVO natParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("DescricaoNaturezaParceiro",
                                    new Object[]{(BigDecimal) cabVO.asBigDecimal("CODPARC"), codNatureza});

                            descrNatureza = (String) natParcVO.asString("DESCRNAT");
                        } catch (FinderException ignored) {
                        }
                    }

                    if (StringUtils.isEmpty(descrNatureza)) {
                        if ((nfseNatVO != null) && nfseNatVO.containsProperty("DESCRSERV") && (StringUtils.getEmptyAsNull(nfseNatVO.asString("DESCRSERV")) != null)) {
                            descrNatureza = (String) nfseNatVO.asString("DESCRSERV");
                        } else {

                            descrNatureza = StringUtils.getNullAsEmpty(cabVO.asString("Natureza.DESCRNAT"));
                        }
                    }

                    // The natureza text and the note observation are concatenated with no
                    // separator between them.
                    obs.append(descrNatureza);
                    obs.append(getObservacaoCabecalhoNota());
                    break;
                }
                default:
                    break;
            }
        }

        String obsProcessada = processaQuebrasLinhaDescricao(obs.toString());

        if (tipoDescNFSe != null) {
            obsProcessada = tipoDescNFSe.resolverLimiteCaracteres(obsProcessada);
        }

        // The final cap of 2000 characters applies after the type's own limit, and trimming
        // happens after cutting.
        return obsProcessada.substring(0, Math.min(2000, obsProcessada.length())).trim();
    }

    /**
     * True only when the company city's TIPOCNAE is 1; a missing value counts as zero.
     */
    public static boolean exibeCnaeComNoveDigitos(DynamicVO cabVO) {
        DynamicVO empVO = cabVO.asDymamicVO("Empresa");
        DynamicVO cidadeVO = empVO.asDymamicVO("Cidade");

        BigDecimal tipocnae = (BigDecimal) cidadeVO.asBigDecimalOrZero("TIPOCNAE");

        return tipocnae.intValue() == 1;
    }

    /**
     * TIPOCNAE 1 right-pads with zeros to 9, 2 left-pads to 9, 3 right-pads to 7 and 4 left-pads
     * to 7, and any other value returns the CNAE unchanged. For example, "6201501" becomes
     * "620150100" with 1 and "006201501" with 2.
     */
    public static String getCnaeDigitosTratados(DynamicVO cabVO, String cnae) {
        DynamicVO empVO = cabVO.asDymamicVO("Empresa");
        DynamicVO cidadeVO = empVO.asDymamicVO("Cidade");

        BigDecimal tipocnae = BigDecimalUtil.getValueOrZero((BigDecimal) cidadeVO.asBigDecimalOrZero("TIPOCNAE"));
        if (tipocnae.compareTo(BigDecimal.ONE) == 0) {
            cnae = StringUtils.padr(cnae, 9, '0');
        } else if (tipocnae.compareTo(BigDecimal.valueOf(2)) == 0) {
            cnae = StringUtils.padl(cnae, 9, '0');
        } else if (tipocnae.compareTo(BigDecimal.valueOf(3)) == 0) {
            cnae = StringUtils.padr(cnae, 7, '0');
        } else if (tipocnae.compareTo(BigDecimal.valueOf(4)) == 0) {
            cnae = StringUtils.padl(cnae, 7, '0');
        }

        return cnae;
    }

    /**
     * Appends the transparency-law totals when ENVLEITRANSPDESC is set, then limits the text by
     * QTDCARNFSEOBSITERPS through ajustaQtdCaracteres when CONSIDQTCARCDESC is set.
     */
    public static String montaObservacaoLeiTransparenciaEnotas(String descricao, DynamicVO cabecalhoVO) throws Exception {
        StringBuilder obs = new StringBuilder();

        obs.append(descricao);

        boolean considQtdCaracDesc = cabecalhoVO.asBoolean("Empresa.EmpresaFinanceiro.CONSIDQTCARCDESC");
        boolean envLeiTranspDescItem = cabecalhoVO.asBoolean("Empresa.EmpresaFinanceiro.ENVLEITRANSPDESC");
        int qtdCarNFSE = cabecalhoVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.QTDCARNFSEOBSITERPS").intValue();

        if (envLeiTranspDescItem) {
            obs.append(montaObservacaoLeiTransparencia(cabecalhoVO, null));
        }

        if (considQtdCaracDesc) {
            obs = ajustaQtdCaracteres(qtdCarNFSE, obs.toString());
        }

        return obs.toString();
    }

    public static StringBuilder ajustaQtdCaracteres(int qtdCarNFSE, String descricao) {
        // A limit of zero or less, or text that already fits, passes through unchanged.
        if (descricao.length() > qtdCarNFSE && qtdCarNFSE > 0) {
            descricao = descricao.substring((descricao.length() - 1) - qtdCarNFSE, descricao.length() - 1);
        }

        StringBuilder retorno = new StringBuilder();
        return retorno.append(descricao);
    }

    /**
     * Returns an empty string when com.aplicar.lei.transparencia.nfse is off. With a header it
     * sums over all the note's service items, otherwise it uses the single item. It adds one line
     * each for national, federal and municipal totals that are above zero, each naming the source
     * from the parameter.
     */
    public static String montaObservacaoLeiTransparencia(DynamicVO cabecalhoVO, DynamicVO itemVO) throws Exception {

        StringBuilder obs = new StringBuilder();
        BigDecimal[] valores = new BigDecimal[3];

        boolean leiTransparencia = MGECoreParameter.getParameterAsBoolean("com.aplicar.lei.transparencia.nfse");
        String leiFonte = MGECoreParameter.getParameterAsString("nome.fonte.responsavel.calculo.carga.media");

        if(leiTransparencia){
            if(cabecalhoVO != null){
                valores = getValoresTributosPorCabecalho(cabecalhoVO);
            } else {
                valores = getValoresTributosPorItens(itemVO);
            }
            if (valores[0].compareTo(BigDecimal.ZERO) > 0) {
                obs.append("\n");
                obs.append(NFeUtils.removeCaracteresEspeciais("Total aproximado de tributos nacionais da nota: R$ " + BigDecimalUtil.DEC_FORMAT_VLR.format(valores[0]) + ". Fonte tributaria: " + leiFonte));
            }
            if (valores[1].compareTo(BigDecimal.ZERO) > 0) {
                obs.append("\n");
                obs.append(NFeUtils.removeCaracteresEspeciais("Total aproximado de tributos federais da nota: R$ " + BigDecimalUtil.DEC_FORMAT_VLR.format(valores[1]) + ". Fonte tributaria: " + leiFonte));
            }
            if (valores[2].compareTo(BigDecimal.ZERO) > 0) {
                obs.append("\n");
                obs.append(NFeUtils.removeCaracteresEspeciais("Total aproximado de tributos municipais da nota: R$ " + BigDecimalUtil.DEC_FORMAT_VLR.format(valores[2]) + ". Fonte tributaria: " + leiFonte));
            }
        }

        return obs.toString();
    }

    /**
     * Sums the three estimated tax categories over the note's service items with positive sequence
     * and value, reading them through a fresh facade because this method is static.
     */
    private static BigDecimal[] getValoresTributosPorCabecalho (DynamicVO cabecalhoVO) throws Exception {

        BigDecimal valorNacional = BigDecimal.ZERO;
        BigDecimal valorFederal = BigDecimal.ZERO;
        BigDecimal valorMunicipal = BigDecimal.ZERO;
        BigDecimal[] valores = new BigDecimal[3];


        FinderWrapper finderItens = new FinderWrapper("ItemNota",
                "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0 "
                , new Object[]{(BigDecimal) cabecalhoVO.asBigDecimal("NUNOTA")});
        Collection itensVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderItens);
        for (Iterator ite = itensVO.iterator(); ite.hasNext();) {
            DynamicVO itemVO = (DynamicVO) ite.next();

            valorNacional = valorNacional.add(NFSeHelpper.calculaValorCargaTributaria(itemVO, itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.NACIONAL, null));
            valorFederal = valorFederal.add(NFSeHelpper.calculaValorCargaTributaria(itemVO, itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.FEDERAL, null));
            valorMunicipal = valorMunicipal.add(NFSeHelpper.calculaValorCargaTributaria(itemVO, itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.MUNICIPAL, null));
        }

        valores[0] = valorNacional;
        valores[1] = valorFederal;
        valores[2] = valorMunicipal;
        return valores;
    }

    /**
     * Same three estimates for one item, in the same array order: national, federal, municipal.
     */
    private static BigDecimal[] getValoresTributosPorItens (DynamicVO itemVO) throws Exception {

        BigDecimal[] valores = new BigDecimal[3];

        valores[0] = NFSeHelpper.calculaValorCargaTributaria(itemVO, itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.NACIONAL, null);
        valores[1] = NFSeHelpper.calculaValorCargaTributaria(itemVO, itemVO.asDymamicVO("Produto"),TipoCargaMediaTributaria.FEDERAL, null);
        valores[2] = NFSeHelpper.calculaValorCargaTributaria(itemVO, itemVO.asDymamicVO("Produto"),TipoCargaMediaTributaria.MUNICIPAL, null);
        return valores;
    }


    protected String processaQuebrasLinhaDescricao(String descricao) throws Exception {
        // The processing mode is read from the parameter on every call, so a changed setting takes
        // effect without rebuilding the generator.
        int processamento = MGECoreParameter.getParameterAsInt("metodo.processamento.quebras.linha.descricao.nfse");
        StringBuffer buf = new StringBuffer(descricao);

        // EXCLUIR_CR turns CRLF into LF before replacing bare CRs. If the order were swapped, each
        // CRLF would become a space followed by a newline. The encoded "&#xD;" becomes a space and
        // "&#13;" becomes a newline. SEM_PROCESSAMENTO and unknown values leave the text
        // untouched.
        switch (processamento) {
            case ProcessamentoDescricaoNFSE.EXCLUIR_CR: {
                StringUtils.replaceString("\r\n", "\n", buf, true);
                StringUtils.replaceString("\r", " ", buf, true);
                StringUtils.replaceString("&#xD;", " ", buf, true);
                StringUtils.replaceString("&#13;", "\n", buf, true);
                break;
            }
            case ProcessamentoDescricaoNFSE.LINEARIZAR: {
                StringUtils.replaceString("\r\n", " ", buf, true);
                StringUtils.replaceString("\r", " ", buf, true);
                StringUtils.replaceString("\n", " ", buf, true);
                StringUtils.replaceString("&#xD;", " ", buf, true);
                StringUtils.replaceString("&#13;", " ", buf, true);
                break;
            }
            default: {
                break;
            }
        }

        return buf.toString();
    }

    /**
     * Joins the standard observation (only when CODOBSPADRAO > 0 and its text is not empty) and
     * the free observation, each trimmed after removing special characters and separated by a
     * newline; for example, "A" and "B" give "A\nB".
     */
    protected String getObservacaoCabecalhoNota() throws Exception {
        StringBuilder obs = new StringBuilder();
        if (cabVO.asInt("CODOBSPADRAO") > 0) {
            if (obs.length() > 0) {
                obs.append("\n");
            }

            String textoObs = NFeUtils.removeCaracteresEspeciais((String) cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO"));
            if (StringUtils.isNotEmpty(textoObs)) {
                obs.append(textoObs.trim());
            }
        }

        if (cabVO.asString("OBSERVACAO") != null) {
            if (obs.length() > 0) {
                obs.append("\n");
            }

            String textoObs = NFeUtils.removeCaracteresEspeciais((String) cabVO.asString("OBSERVACAO"));
            obs.append(textoObs.trim());
        }

        return obs.toString();
    }

    /**
     * Only with a non-empty code and com.cidade.iss.conforme.cnae.empresa on is the company's CNAE
     * table searched by trimmed CNAE. The first match gives LOCTRIBRETIDO or LOCTRIBNORMAL
     * depending on retention, and everything else falls back to INDETERMINADO.
     */
    protected String getLocalTributacao(BigDecimal codEmp, String cnae, boolean issRetido) throws Exception {
        if ((StringUtils.getEmptyAsNull(cnae) != null) && paramCidadeIssConfCnaeEmpresa) {
            FinderWrapper finder = new FinderWrapper("CNAEEmpresa", "this.CODEMP = ? AND trim(this.CNAE) = ?",
                    new Object[]{codEmp, cnae.trim()});
            Collection cnaes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            if (!cnaes.isEmpty()) {
                DynamicVO cnaeVO = (DynamicVO) cnaes.iterator().next();
                return issRetido ? cnaeVO.asString("LOCTRIBRETIDO") : cnaeVO.asString("LOCTRIBNORMAL");
            }
        }

        return LocalTributacao.INDETERMINADO.getValue();
    }

    protected String getObservacaoItemNota(DynamicVO itemVO) throws Exception {
        return getObservacaoItemNota(itemVO.asInt("CODOBSPADRAO"), itemVO.asString("OBSERVACAO"));
    }

    /**
     * Each part is prefixed with "; " so it can be appended directly to a description; for
     * example, standard text "Garantia" and free text "Lote 5" give "; Garantia; Lote 5". A
     * missing standard observation record raises FinderException.
     */
    protected String getObservacaoItemNota(int codObsPadrao, String observacao) throws Exception {
        StringBuilder obs = new StringBuilder();

        if (codObsPadrao > 0) {
            DynamicVO obsPadVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
                    new Object[]{BigDecimalUtil.valueOf((int) codObsPadrao)});
            if (obsPadVO.asString("OBSERVACAO") != null) {
                obs.append("; ").append(obsPadVO.asString("OBSERVACAO").trim());
            }
        }

        if (observacao != null && StringUtils.isNotEmpty(observacao)) {
            obs.append("; ").append(observacao.trim());
        }

		String textoObs = obs.toString();

		textoObs = NFeUtils.removeCaracteresEspeciais(textoObs);

		return textoObs;
	}

    /**
     * With com.utilizar.natoperiss.top.empresa on, the company-and-TOP record is used, falling
     * back to the TOP field when that record is missing (CORE_E03914 if both are empty), and no
     * validation runs. Otherwise the TOP field is validated first, so a null code can reach the
     * validators, and only then is it checked for null (CORE_E03915). The result goes through
     * converterNaturezaOperacaoExigibilidade.
     */
    protected String getNaturezaOperacaoExigibilidade() throws Exception {
        String result = null;

        if (paramNATOPEISSTOPEMP) {
            try {
                DynamicVO topNaturezaOperacaoMunicipioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TopNaturezaOperacaoMunicipio",
                        new Object[]{cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODTIPOPER")});

                result = StringUtils.getEmptyAsNull(topNaturezaOperacaoMunicipioVO.asString("CODNATOPER"));
            } catch (FinderException ex) {
                result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));

                if (result == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03914", new Exception(
                            "O parâmetro NATOPEISSTOPEMP está ativo e não existe configuração de Natureza de operação ISS por Empresa, e nem na TOP " + cabVO.asInt("CODTIPOPER") + "."));
                }
            }
        } else {
            result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));

            if (utilizaNaturezaOperacaoPorTopEmpresa()) {
                if (validaNaturezaOperacaoExigibilidadeTopEmpresa()) {
                    validarNaturezaOperacaoExigibiliadeTopEmpresa(result);
                }
            } else {
                if (validaNaturezaOperacaoExigibilidade()) {
                    validarNaturezaOperacaoExigibiliade(result);
                }
            }
        }

        if (result == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03915", new Exception(
                    "TOP " + cabVO.asInt("CODTIPOPER") + " não possui o campo 'Natureza de operação ISS' informado. Faça a correção no cadastro de TOPs."));
        }

        return converterNaturezaOperacaoExigibilidade(result);
    }

    /**
     * Hook for providers whose code differs from the stored one; the default returns the code as
     * stored.
     */
    protected String converterNaturezaOperacaoExigibilidade(String codigo) {
        return codigo;
    }

    /**
     * With codigo.pais.brasil unset (zero), nobody is treated as foreign; otherwise any country
     * code different from the parameter counts as foreign.
     */
    protected boolean ehPaisEstrangeiro(DynamicVO vo) {
        return (paramCODPAISBRASIL != 0) && (vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL);
    }

    protected boolean ehTomadorEstrangeiro() {
        return ehPaisEstrangeiro(tomadorVO);
    }

    /**
     * Retorno o nome da cidade.
     *
     * @return
     */
    protected String getMunicipioPrestador() {
        // Read from the company city loaded with the header; no query is made.
        return empresaVO.asString("Cidade.NOMECID");
    }

    /**
     * Retorno o código IBGE da cidade.
     *
     * @return
     */
    protected String getCodigoMunicipioPrestador() {
        // The cast keeps the value an int before conversion, so a missing code shows as "0" only
        // if asInt returns zero for it.
        return String.valueOf((int) empresaVO.asInt("Cidade.CODMUNFIS"));
    }

    /**
     * CNPJ and municipal registration are passed as stored, names have characters replaced by
     * spaces, and the phone goes through special-character removal.
     */
    protected Pessoa getDadosPrestador() throws Exception {
        Pessoa pessoa = new Pessoa();

        pessoa.setCpfCnpj(empresaVO.asString("CGC"));
        pessoa.setInscricaoMunicipal(empresaVO.asString("INSCMUN"));
        pessoa.setRazaoSocial(ComercialNFEUtils.trocaCaracterPorEspaco(empresaVO.asString("RAZAOSOCIAL")));
        pessoa.setNomeFantasia(ComercialNFEUtils.trocaCaracterPorEspaco(empresaVO.asString("NOMEFANTASIA")));
        pessoa.setOptanteSimples(empresaVO.asBoolean("SIMPLES"));
        pessoa.setEndereco(getEnderecoPrestador());
        pessoa.setTelefone(removerCaractereresEspeciais(empresaVO.asString("TELEFONE")));
        pessoa.setEmail(empresaVO.asString("EMAIL"));
        pessoa.setIncentivadorCultural(empresaFinanceiroVO.asBoolean("INCENTCULT"));

        return pessoa;
    }

    protected Endereco getEnderecoPrestador() throws Exception {
        Endereco endereco = new Endereco();

        endereco.setTipoLogradouro(removerCaractereresEspeciais(empresaVO.asString("Endereco.TIPO")));
        endereco.setLogradouro(removerCaractereresEspeciais(empresaVO.asString("Endereco.NOMEEND")));
        endereco.setNumero(removerCaractereresEspeciais(empresaVO.asString("NUMEND")));
        endereco.setComplemento(removerCaractereresEspeciais(empresaVO.asString("COMPLEMENTO")));
        endereco.setBairro(removerCaractereresEspeciais(empresaVO.asString("Bairro.NOMEBAI")));
        endereco.setCodigoMunicipio(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")));
        endereco.setCodigoMunicipioSiafi(String.valueOf(empresaVO.asInt("Cidade.CODMUNSIAFI")));
        endereco.setMunicipio(removerCaractereresEspeciais(empresaVO.asString("Cidade.NOMECID")));
        endereco.setUf(empresaVO.asString("Cidade.UnidadeFederativa.UF"));
        endereco.setCep(empresaVO.asString("CEP"));
        endereco.setCodigoPais(String.valueOf((int) empresaVO.asInt("Cidade.UnidadeFederativa.CODPAIS")));

        return endereco;
    }

    /**
     * The email is only set when buscaEmailTomador finds one; it is then normalized and limited to
     * 60 characters by ajustaEmail.
     */
    protected Pessoa getDadosTomador() throws Exception {
        Pessoa pessoa = new Pessoa();

        pessoa.setCpfCnpj(StringUtils.getEmptyAsNull(tomadorVO.asString("CGC_CPF")));
        pessoa.setInscricaoMunicipal(removerCaractereresEspeciais(tomadorVO.asString("INSCMUN")));
        pessoa.setInscricaoEstadual(removerCaractereresEspeciais(tomadorVO.asString("IDENTINSCESTAD")));
        pessoa.setNomeFantasia(removerCaractereresEspeciais(tomadorVO.asString("NOMEPARC")));
        pessoa.setRazaoSocial(ComercialNFEUtils.trocaCaracterPorEspaco(tomadorVO.asString("RAZAOSOCIAL")));
        pessoa.setTelefone(getTelefoneTomador());
        pessoa.setEndereco(getEnderecoTomador());
        String emails = buscaEmailTomador();
        if (emails != null) {
            pessoa.setEmail(ajustaEmail(emails));
        }

        return pessoa;
    }

    protected Endereco getEnderecoTomador() throws Exception {
        Endereco endereco = new Endereco();

        endereco.setTipoLogradouro(tomadorVO.asString("Endereco.TIPO"));
        endereco.setLogradouro(removerCaractereresEspeciais(tomadorVO.asString("Endereco.DESCRICAOCORREIO")));

        // NOMEEND is used when the cleaned postal description comes back null.
        if (endereco.getLogradouro() == null) {
            endereco.setLogradouro(removerCaractereresEspeciais(StringUtils.getNullAsEmpty(tomadorVO.asString("Endereco.NOMEEND"))));
        }

        endereco.setNumero(removerCaractereresEspeciais(tomadorVO.asString("NUMEND")));

        endereco.setComplemento(ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(tomadorVO.asString("COMPLEMENTO"))));
        endereco.setBairro(ComercialNFEUtils.trocaCaracterPorEspaco(tomadorVO.asString("Bairro.NOMEBAI")));
        endereco.setNomeMunicipio(tomadorVO.asString("Cidade.NOMECID"));
        endereco.setCodigoMunicipio(String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS")));
        endereco.setCodigoMunicipioSiafi(String.valueOf(tomadorVO.asInt("Cidade.CODMUNSIAFI")));
        endereco.setMunicipio(removerCaractereresEspeciais(tomadorVO.asString("Cidade.UnidadeFederativa.UF")));
        endereco.setUf(removerCaractereresEspeciais(tomadorVO.asString("Cidade.UnidadeFederativa.UF")));
        endereco.setCep(removerCaractereresEspeciais(tomadorVO.asString("CEP")));
        endereco.setCodigoPais(String.valueOf(tomadorVO.asInt("Cidade.UnidadeFederativa.CODPAIS")));
        endereco.setCodigoPaisFis(String.valueOf(tomadorVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")));
        endereco.setNomePais(removerCaractereresEspeciais(tomadorVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")));

        return endereco;
    }

    /**
     * Empty input is turned into null before special characters are removed.
     */
    private String removerCaractereresEspeciais(String value) throws Exception {
        return NFeUtils.removeCaracteresEspeciais(StringUtils.getEmptyAsNull(value));
    }

    /**
     * The configured code is mapped to the enum and must be in the subclass's accepted list;
     * otherwise the error below is raised, which also covers an unmapped code.
     */
    protected void validarNaturezaOperacaoExigibiliade(String codigo) throws Exception {
        NaturezaOperacaoExigibilidade escolhida = NaturezaOperacaoExigibilidade.getNaturezaOperacaoExigibilidade(codigo);
        List<NaturezaOperacaoExigibilidade> aceitas = getNaturezaOperacaoExigibilidadeAceitas();

        if (!aceitas.contains(escolhida)) {
            lancaErroNaturezaInvalida(getNaturezaOperacaoExigibilidadeAceitas(), codigo);
        }
    }

    /**
     * The message names the company city, then says either that a code must be given (when the
     * code maps to no enum) or that the chosen option is rejected. It lists the accepted
     * descriptions joined by "; " and is raised as CORE_E03916.
     */
    private void lancaErroNaturezaInvalida(List<NaturezaOperacaoExigibilidade> naturezasAceitas,
                                           String naturezaConfigurada) throws Exception {
        String cidade = cabVO.asString("Empresa.Cidade.NOMECID");
        NaturezaOperacaoExigibilidade naturezaOperacao = NaturezaOperacaoExigibilidade
                .getNaturezaOperacaoExigibilidade(naturezaConfigurada);
        StringBuilder stb = new StringBuilder();
        stb.append("Para a prefeitura de ");
        stb.append(cidade);
        if (naturezaOperacao == null) {
            stb.append(" deve ser informado o Cód. Natureza Oper. ISS");
        } else {
            stb.append(" não é aceito a opção \"");
            stb.append(naturezaOperacao.getDescricao());
        }
        stb.append("\". Altere o campo \"Cód. Natureza Oper. ISS (NFS-e)\" no cadastro da TOP.");
        stb.append("\n\nOpções aceitas: ");
        boolean primeiro = true;
        for (NaturezaOperacaoExigibilidade natureza : naturezasAceitas) {
            if (!primeiro) {
                stb.append("; ");
            } else {
                primeiro = false;
            }
            stb.append(natureza.getDescricao());
        }
        stb.append(".");
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03916", new Exception(stb.toString()));
    }

    /**
     * An empty regime returns null without validation only when permiteNaoInformarRegimeEspecial
     * allows it. Otherwise the value is validated when the hook asks for it and then passed to the
     * converter, which can still receive null.
     */
    protected String getRegimeEspecialTributacao() throws Exception {
        String result = StringUtils.getEmptyAsNull(empresaFinanceiroVO.asString("REGIMEESPTRIBISS"));

        if (result == null && permiteNaoInformarRegimeEspecial()) {
            return result;
        }

        if (validaRegimeEspecialTributacao()) {
            validarRegimeEspecialTributacao(result);
        }

        return converterRegimeEspecialTributacao(result);
    }

    protected boolean permiteNaoInformarRegimeEspecial() {
        return false;
    }

    /**
     * Same pattern as the natureza check: the code is mapped to RegimeEspecial and rejected with
     * CORE_E03917 when it is not in the accepted list.
     */
    protected void validarRegimeEspecialTributacao(String codigo) throws Exception {
        RegimeEspecial escolhido = RegimeEspecial.getRegimeEspecial(codigo);
        List<RegimeEspecial> aceitos = getRegimeEspecialAceitos();

        if (!aceitos.contains(escolhido)) {
            lancaErroRegimeEspecialInvalidado(aceitos, escolhido);
        }
    }

    protected String converterRegimeEspecialTributacao(String codigo) {
        return codigo;
    }

    private void lancaErroRegimeEspecialInvalidado(List<RegimeEspecial> regimesAceito,
                                                   RegimeEspecial regimeEspecial) throws Exception {
        String cidade = empresaVO.asString("Cidade.NOMECID");
        StringBuilder stb = new StringBuilder();
        stb.append("Para a prefeitura de ");
        stb.append(cidade);
        if (regimeEspecial == null) {
            stb.append(" deve ser informado um Regime Especial de Tributação ISS");
        } else {
            stb.append(" não é aceito a opção ");
            stb.append(regimeEspecial.getDescricao());
        }
        stb.append(". Alterar o campo \"Regime esp. tributação ISS (NFS-e)\" nas preferências da empresa, aba \"NFS-e\".");
        stb.append("\n\nOpções aceitas: ");
        boolean primeiro = true;
        for (RegimeEspecial regime : regimesAceito) {
            if (!primeiro) {
                stb.append("; ");
            } else {
                primeiro = false;
            }
            stb.append(regime.getDescricao());
        }
        stb.append(".");
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03917", new Exception(stb.toString()));
    }

    protected boolean ehEmpresaSimplesNacional() {
        return empresaVO.asBoolean("SIMPLES");
    }

    protected Collection<ItemServico> getItensServico(BigDecimal nuNota, JdbcWrapper jdbc,
                                                      ResumoServicos resumoServicos) throws Exception {
        // Builds one entry per service item of the note. For each tax flagged as coming from the
        // note, the note base is prorated by the item's net value over services minus
        // unconditional discount, and the value is the base times the note's value-to-base ratio.
        // Taxes not from the note use the row's values, and any rounding residue is put on the
        // largest item afterwards.
        NativeSql queServicosNFSe = null;
        ResultSet queServicosNFSeRset = null;

        try {
            queServicosNFSe = new NativeSql(jdbc);
            queServicosNFSe.loadSql(GeradorXmlNfse.class, "queServicos.sql");
            queServicosNFSe.setNamedParameter("NUNOTA", nuNota);

            queServicosNFSeRset = queServicosNFSe.executeQuery();

            ArrayList itensListaServico = new ArrayList();

            double totalServicosComDesconto = resumoServicos.valorServicos - resumoServicos.valorDescontoIncodicionado;

            // Pré-calcula a aliquota
            double aliqCOFINS = resumoServicos.valorCOFINS / resumoServicos.baseCOFINS;
            double aliqPIS = resumoServicos.valorPIS / resumoServicos.basePIS;
            double aliqCSLL = resumoServicos.valorCSLL / resumoServicos.baseCSLL;
            double aliqINSS = resumoServicos.valorINSS / resumoServicos.baseINSS;
            double aliqIRF = resumoServicos.valorIRF / resumoServicos.baseIRF;
            double aliqISS = resumoServicos.valorISS / resumoServicos.baseISS;

            while (queServicosNFSeRset.next()) {

                ItemServico itemServico = new ItemServico();

                itemServico.codTribMunIss = queServicosNFSeRset.getString("COD_MUN_SERVICO");
                // The service code passes through the formatarCodProdItem hook, and numeric fields
                // are stored as String.valueOf of a double, so 2 becomes "2.0".
                itemServico.codProd = formatarCodProdItem(String.valueOf(queServicosNFSeRset.getInt("COD_LST_SERVICO")));
                itemServico.cnae = queServicosNFSeRset.getString("CNAE");
                itemServico.sequencia = String.valueOf(queServicosNFSeRset.getInt("SEQUENCIA"));
                itemServico.descricao = StringUtils.getNullAsEmpty(queServicosNFSeRset.getString("DESCR_SERVICO"));
                itemServico.codVol = queServicosNFSeRset.getString("CODVOL");
                itemServico.observacao = StringUtils.getNullAsEmpty(queServicosNFSeRset.getString("OBSERVACAO"));
                itemServico.quantidade = String.valueOf(queServicosNFSeRset.getDouble("QTDNEG"));
                itemServico.valorUnitario = String.valueOf(queServicosNFSeRset.getDouble("VLRUNIT"));
                itemServico.valorDesconto = String.valueOf(queServicosNFSeRset.getDouble("VLRDESC"));
                // The item's net value drives both the prorating and the choice of the largest
                // item.
                itemServico.vlrLiq = queServicosNFSeRset.getDouble("VLRTOT") - queServicosNFSeRset.getDouble("VLRDESC");
                itemServico.valorTotal = String.valueOf(itemServico.vlrLiq);
                itemServico.deducoesISS = queServicosNFSeRset.getDouble("DEDUCOES_ISS");

                if (resumoServicos.cofinsNota) {
                    if (resumoServicos.baseCOFINS != 0) {
                        itemServico.baseCOFINS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq,
                                resumoServicos.baseCOFINS);
                        itemServico.valorCOFINS = BigDecimalUtil.getRoundedDouble(itemServico.baseCOFINS * aliqCOFINS,
                                2);
                    }
                } else {
                    itemServico.baseCOFINS = queServicosNFSeRset.getDouble("BASE_COF");
                    itemServico.valorCOFINS = queServicosNFSeRset.getDouble("VALOR_COF");
                }

                if (resumoServicos.csllNota) {
                    if (resumoServicos.baseCSLL != 0) {
                        itemServico.baseCSLL = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq,
                                resumoServicos.baseCSLL);
                        itemServico.valorCSLL = BigDecimalUtil.getRoundedDouble(itemServico.baseCSLL * aliqCSLL, 2);
                    }
                } else {
                    itemServico.baseCSLL = queServicosNFSeRset.getDouble("BASE_CSL");
                    itemServico.valorCSLL = queServicosNFSeRset.getDouble("VALOR_CSL");
                }

                if (resumoServicos.pisNota) {
                    if (resumoServicos.basePIS != 0) {
                        itemServico.basePIS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq,
                                resumoServicos.basePIS);
                        itemServico.valorPIS = BigDecimalUtil.getRoundedDouble(itemServico.basePIS * aliqPIS, 2);
                    }
                } else {
                    itemServico.basePIS = queServicosNFSeRset.getDouble("BASE_PIS");
                    itemServico.valorPIS = queServicosNFSeRset.getDouble("VALOR_PIS");
                }

                if (resumoServicos.irfNota) {
                    if (resumoServicos.baseIRF != 0) {
                        itemServico.baseIRF = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq,
                                resumoServicos.baseIRF);
                        itemServico.valorIRF = BigDecimalUtil.getRoundedDouble(itemServico.baseIRF * aliqIRF, 2);
                    }
                } else {
                    itemServico.baseIRF = queServicosNFSeRset.getDouble("BASE_IRF");
                    itemServico.valorIRF = queServicosNFSeRset.getDouble("VALOR_IRF");
                }

                if (resumoServicos.inssNota) {
                    if (resumoServicos.baseINSS != 0) {
                        itemServico.baseINSS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq,
                                resumoServicos.baseINSS);
                        itemServico.valorINSS = BigDecimalUtil.getRoundedDouble(itemServico.baseINSS * aliqINSS, 2);
                    }
                } else {
                    itemServico.baseINSS = queServicosNFSeRset.getDouble("BASE_INS");
                    itemServico.valorINSS = queServicosNFSeRset.getDouble("VALOR_INS");
                }

                // ISS also recomputes the item rate as a percentage from the prorated base and
                // value; for example, base 3.00 and value 0.15 give 5.0.
                if (resumoServicos.issNota) {
                    if (resumoServicos.baseISS != 0) {
                        itemServico.baseISS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq,
                                resumoServicos.baseISS);
                        itemServico.valorISS = BigDecimalUtil.getRoundedDouble(itemServico.baseISS * aliqISS, 2);
                        itemServico.aliqISS = achaAliquota(itemServico.baseISS, itemServico.valorISS);
                    }
                } else {
                    itemServico.baseISS = queServicosNFSeRset.getDouble("BASE_ISS");
                    itemServico.valorISS = queServicosNFSeRset.getDouble("VALOR_ISS");
                    itemServico.aliqISS = queServicosNFSeRset.getDouble("ALIQUOTA_ISS");
                }

                itensListaServico.add(itemServico);
            }

            // Se algum imposto vem da nota (rateado entre os itens), a diferença de arredondamento entre a soma das
            // bases rateadas e a base da nota é ajustada no item de maior valor.
            if (resumoServicos.cofinsNota || resumoServicos.csllNota || resumoServicos.pisNota
                    || resumoServicos.irfNota || resumoServicos.inssNota || resumoServicos.issNota) {
                double somaBasePis = 0.0;
                double somaBaseCofins = 0.0;
                double somaBaseCsll = 0.0;
                double somaBaseINSS = 0.0;
                double somaBaseIRF = 0.0;
                double somaBaseISS = 0.0;

                ItemServico itemComMaiorValor = null;

                for (ItemServico item : (ArrayList<ItemServico>) itensListaServico) {
                    somaBasePis += item.basePIS;
                    somaBaseCofins += item.baseCOFINS;
                    somaBaseCsll += item.baseCSLL;
                    somaBaseIRF += item.baseIRF;
                    somaBaseINSS += item.baseINSS;
                    somaBaseISS += item.baseISS;

                    // Ties keep the first item found, because only a strictly greater net value
                    // replaces the candidate.
                    if ((itemComMaiorValor == null) || (item.vlrLiq > itemComMaiorValor.vlrLiq)) {
                        itemComMaiorValor = item;
                    }
                }

                // Arruma o valor
                if (resumoServicos.cofinsNota
                        && (BigDecimalUtil.getRoundedDouble(somaBaseCofins, 2) != resumoServicos.baseCOFINS)) {
                    itemComMaiorValor.baseCOFINS -= somaBaseCofins - resumoServicos.baseCOFINS;
                    itemComMaiorValor.valorCOFINS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseCOFINS
                            * aliqCOFINS, 2);
                }
                if (resumoServicos.csllNota
                        && (BigDecimalUtil.getRoundedDouble(somaBaseCsll, 2) != resumoServicos.baseCSLL)) {
                    itemComMaiorValor.baseCSLL -= somaBaseCsll - resumoServicos.baseCSLL;
                    itemComMaiorValor.valorCSLL = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseCSLL * aliqCSLL,
                            2);
                }
                if (resumoServicos.pisNota && (BigDecimalUtil.getRoundedDouble(somaBasePis, 2) != resumoServicos.basePIS)) {
                    itemComMaiorValor.basePIS -= somaBasePis - resumoServicos.basePIS;
                    itemComMaiorValor.valorPIS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.basePIS * aliqPIS, 2);
                }
                if (resumoServicos.irfNota && (BigDecimalUtil.getRoundedDouble(somaBaseIRF, 2) != resumoServicos.baseIRF)) {
                    itemComMaiorValor.baseIRF -= somaBaseIRF - resumoServicos.baseIRF;
                    itemComMaiorValor.valorIRF = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseIRF * aliqIRF, 2);
                }
                if (resumoServicos.inssNota
                        && (BigDecimalUtil.getRoundedDouble(somaBaseINSS, 2) != resumoServicos.baseINSS)) {
                    itemComMaiorValor.baseINSS -= somaBaseINSS - resumoServicos.baseINSS;
                    itemComMaiorValor.valorINSS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseINSS * aliqINSS,
                            2);
                }

                if (resumoServicos.issNota && (BigDecimalUtil.getRoundedDouble(somaBaseISS, 2) != resumoServicos.baseISS)) {
                    itemComMaiorValor.baseISS -= somaBaseISS - resumoServicos.baseISS;
                    itemComMaiorValor.valorISS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseISS * aliqISS, 2);
                }
            }

            return itensListaServico;
        } finally {
            JdbcUtils.closeResultSet(queServicosNFSeRset);
            NativeSql.releaseResources(queServicosNFSe);
        }
    }

    /**
     * Hook for providers that reformat the item's service code; the default returns it unchanged.
     */
    protected String formatarCodProdItem(String codProd) {
        return codProd;
    }

    /**
     * Rateia o valor de referência do imposto proporcionalmente ao valor do item.
     *
     * @param valorTotalServicos total dos serviços da nota.
     * @param valorTotalItem     valor do item.
     * @param valorImpostoRef    valor de referência da nota.
     * @return valor rateado, arredondado em duas casas.
     */
    private double aplicarRateioImposto(double valorTotalServicos, double valorTotalItem, double valorImpostoRef) {
        // Example: total 10.00, item 3.34 and reference 9.00 give an index of 0.334 and 3.006,
        // rounded to 3.01.
        double indice = valorTotalItem / valorTotalServicos;
        return BigDecimalUtil.getRoundedDouble(valorImpostoRef * indice, 2);
    }

    private double achaAliquota(double base, double valor) {
        // A zero base yields a zero rate instead of dividing.
        if (base == 0) {
            return 0;
        }

        return BigDecimalUtil.getRoundedDouble(((valor / base) * 100d), 2);
    }

    /**
     * Retorna "2" quando a cidade informada é a cidade do prestador e "1" nos demais casos.
     */
    protected String getLocalPrestacao(DynamicVO cidadeVO) {
        // The value is "2" when the city's fiscal code equals the company city's code and "1"
        // otherwise.
        return (cidadeVO.asInt("CODMUNFIS") == codMunicipioPrestador()) ? "2" : "1";
    }

    protected String getCodigoLocalPrestacao(DynamicVO cidadeVO) {
        return String.valueOf(cidadeVO.asInt("CODMUNFIS"));
    }

    protected int codMunicipioTomador() {
        return tomadorVO.asInt("Cidade.CODMUNFIS");
    }

    protected int codMunicipioPrestador() {
        return empresaVO.asInt("Cidade.CODMUNFIS");
    }

    /**
     * Non-empty values are written through setElementText, so accents are replaced and a missing
     * element still raises an error. Empty or null values remove the child instead, so optional
     * tags are dropped rather than left blank.
     */
    protected void setElementSeNuloRemove(Element base, String xPath, String valor) throws Exception {
        if (StringUtils.isNotEmpty(valor)) {
            setElementText(base, xPath, valor);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(base, xPath);
        }
    }

    /**
     * Inner, non-static class, so instances need an enclosing generator; getRpsSubstituido fills
     * its fields directly.
     */
    public class IdentificacaoRPS {

        protected String numero;

        protected String serie;

        protected String tipo;

        protected String numeroNFSe;

        protected Timestamp dtEmissao;

        protected IdentificacaoRPS() {
        }

        public String getNumero() {
            return numero;
        }

        public void setNumero(String numero) {
            this.numero = numero;
        }

        public String getSerie() {
            return serie;
        }

        public void setSerie(String serie) {
            this.serie = serie;
        }

        public String getTipo() {
            return tipo;
        }

        public void setTipo(String tipo) {
            this.tipo = tipo;
        }

        public String getNumeroNFSe() {
            return numeroNFSe;
        }

        public void setNumeroNFSe(String numeroNFSe) {
            this.numeroNFSe = numeroNFSe;
        }

        public Timestamp getDtEmissao() {
            return dtEmissao;
        }

        public void setDtEmissao(Timestamp dtEmissao) {
            this.dtEmissao = dtEmissao;
        }
    }

    /**
     * A null number returns null. Otherwise the replaced note is loaded by primary key (a missing
     * note raises FinderException), and its number, series, NFS-e number and negotiation date are
     * copied.
     */
    protected IdentificacaoRPS getRpsSubstituido(BigDecimal nunotasub) throws Exception {
        if (nunotasub != null) {
            DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .findEntityByPrimaryKeyAsVO("CabecalhoNota",
                            new Object[] {nunotasub});
            IdentificacaoRPS identificacaoRPS = new IdentificacaoRPS();

            identificacaoRPS.numero = notaVO.asBigDecimal("NUMNOTA") != null ? notaVO.asBigDecimal("NUMNOTA").toString() : null;
            identificacaoRPS.serie = notaVO.asString("SERIENOTA");
            // The type comes from the current note's cupom-fiscal check, not from the replaced
            // note: "3" when it is a cupom fiscal and "1" otherwise.
            identificacaoRPS.tipo = ehCupomFiscal() ? "3" : "1";
            identificacaoRPS.numeroNFSe = notaVO.asString("NUMNFSE");
            identificacaoRPS.dtEmissao = notaVO.asTimestamp("DTNEG");

            return identificacaoRPS;
        }

        return null;
    }

    protected boolean ehCupomFiscal() {
        // Series "CF" or the TOP flag CUPOMFISCAL set to "S" each count as a cupom fiscal.
        return "CF".equals(cabVO.asString("SERIENOTA")) || "S".equals(cabVO.asString("TipoOperacao.CUPOMFISCAL"));
    }
    protected IdentificacaoRPS getRPSSubstituido() throws Exception {
        IdentificacaoRPS rps = null;

        // Only a note with a non-zero NUNOTASUB in a city that supports NFS-e substitution yields
        // a replaced-RPS identification; every other case returns null.
        BigDecimal nunotasub = cabVO.asBigDecimalOrZero("NUNOTASUB");
        boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);
        DynamicVO cidadeVO = cabVO.asDymamicVO("Empresa.Cidade");
        CidadeComSubstituicaoNfse cidadeComSubstituicaoNfse = new CidadeComSubstituicaoNfse(cidadeVO);
        boolean essaCidadeTemSubstituicaoDeNfse = cidadeComSubstituicaoNfse.isSubstituicaoNfse();

        if (ehNotaSubstituta && essaCidadeTemSubstituicaoDeNfse) {
            rps = getRpsSubstituido(nunotasub);
        }

        return rps;
    }

    protected DynamicVO getCidadePrestacaoVO(ResumoServicos resumoServicos) {
        DynamicVO cidadePrestacaoVO = null;
        // Maps the tax location to a city VO. The service city comes from the header, falling back
        // to the company's city. An unrecognized location value returns null.
        if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.localTributacao)) {
            cidadePrestacaoVO = getCidadePrestacaoLocalIndeterminado(resumoServicos);
        } else if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(resumoServicos.localTributacao)) {
            cidadePrestacaoVO = cabVO.asDymamicVO("Cidade") != null ? cabVO.asDymamicVO("Cidade") : empresaVO.asDymamicVO("Cidade");
        } else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(resumoServicos.localTributacao)) {
            cidadePrestacaoVO = empresaVO.asDymamicVO("Cidade");
        } else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.localTributacao)) {
            cidadePrestacaoVO = tomadorVO.asDymamicVO("Cidade");
        }

        return cidadePrestacaoVO;
    }

    /**
     * Hook for the indeterminate location; the default uses the partner's city.
     */
    protected DynamicVO getCidadePrestacaoLocalIndeterminado(ResumoServicos resumo) {
        return tomadorVO.asDymamicVO("Cidade");
    }

    /**
     * The note's own city wins when CODCID > 0; otherwise the partner's city supplies both the
     * IBGE and the DMS code.
     */
    protected CodigoMunicipio getCodMunicipioPrestacao() {
        CodigoMunicipio municipioFiscal = new CodigoMunicipio();

        if (cabVO.asInt("CODCID") > 0) {
            municipioFiscal.setCodigoIBGE(cabVO.asInt("Cidade.CODMUNFIS"));
            municipioFiscal.codigoDMS = cabVO.asInt("Cidade.CODMUNDMS");
        } else {
            municipioFiscal.setCodigoIBGE(tomadorVO.asInt("Cidade.CODMUNFIS"));
            municipioFiscal.codigoDMS = tomadorVO.asInt("Cidade.CODMUNDMS");
        }

        return municipioFiscal;
    }

    protected Boolean ehRemoveAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
        // With ENVINFISSSOMDEVIDO set, the rate and ISS value are removed when the incidence
        // municipality resolves to the company city's fiscal code.
        if (empresaFinanceiroVO.asBoolean("ENVINFISSSOMDEVIDO")) {
            String codMunicipioPrestacao = String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"));
            String codMunicipioIncidencia = getCodMunicipioIncidencia(resumoServicos);
            if (codMunicipioIncidencia != null && codMunicipioIncidencia.equals(codMunicipioPrestacao)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tags are removed ignoring namespace, so this works on templates with or without a default
     * namespace.
     */
    protected void removerAliquotaEValorISS(Element valoresElem) {
        XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
        XMLUtils.removeChildIgnoringNameSpace(valoresElem, "Aliquota");
    }

    /**
     * The fields are package-private; getCodMunicipioPrestacao sets codigoDMS directly while using
     * the setter for the IBGE code.
     */
    public static class CodigoMunicipio {
        int codigoIBGE;

        int codigoDMS;

        public int getCodigoIBGE() {
            return codigoIBGE;
        }

        public void setCodigoIBGE(int codigoIBGE) {
            this.codigoIBGE = codigoIBGE;
        }

        public int getCodigoDMS() {
            return codigoDMS;
        }

        public void setCodigoDMS(int codigoDMS) {
            this.codigoDMS = codigoDMS;
        }
    }

    /**
     * Retorna o tipo de ambiente de execução. Este método "lê" as preferências.
     *
     * @return tipo configurado, ou 0 quando não for numérico.
     */
    protected int getTipoAmbiente() {
        // A null or non-numeric NFSE preference makes Integer.parseInt throw
        // NumberFormatException, which is swallowed, so the result is 0.
        String tipoAmbiente = empresaVO.asString("EmpresaFinanceiro.NFSE");
        int tipo = 0;
        try {
            tipo = Integer.parseInt(tipoAmbiente);
        } catch (NumberFormatException e) {
        }
        return tipo;
    }

    protected String alteraPontoPorVirgula(double valor) {
        // Uses Double.toString, so 12.5 becomes "12,5" and values of 10^7 or more switch to
        // exponent form, for example "1,0E7".
        return Double.valueOf(valor).toString().replace(".", ",");
    }

    protected String getCodMunicipioIncidencia(ResumoServicos resumoServicos) throws Exception {
        // Indeterminate location taxes where the ISS is retained (the partner's city) or else in
        // the company city. Explicit locations map directly, and the service location uses the
        // note's city when non-zero, otherwise the partner's. An unknown location returns null.
        String codMunicipio = null;
        Pessoa prestador = getDadosPrestador();
        DynamicVO tomadorVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");

        if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.localTributacao)) {
            if (resumoServicos.issRetido) {
                codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
            } else {
                codMunicipio = prestador.getEndereco().getCodigoMunicipio();
            }
        } else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(resumoServicos.localTributacao)) {
            codMunicipio = prestador.getEndereco().getCodigoMunicipio();
        } else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.localTributacao)) {
            codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
        } else if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(resumoServicos.localTributacao)) {
            codMunicipio = cabVO.asInt("Cidade.CODMUNFIS") != 0 ? String.valueOf(cabVO.asInt("Cidade.CODMUNFIS")) : String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
        }

        return codMunicipio;
    }

    protected String getCodigoNaturezaOperacaoISS(DynamicVO cabVO) throws Exception {
        // Same lookup and fallbacks as getNaturezaOperacaoExigibilidade, but on the given VO,
        // without validation or conversion, with its own error codes CORE_E03918 and CORE_E03919,
        // and with the result trimmed.
        String result = null;

        if (paramNATOPEISSTOPEMP) {
            try {
                DynamicVO topNaturezaOperacaoMunicipioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TopNaturezaOperacaoMunicipio",
                        new Object[]{cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODTIPOPER")});

                result = StringUtils.getEmptyAsNull(topNaturezaOperacaoMunicipioVO.asString("CODNATOPER"));
            } catch (FinderException ex) {
                result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));

                if (result == null) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03918", new Exception("O parâmetro NATOPEISSTOPEMP está ativo e não existe configuração de Natureza de operação ISS por Empresa, e nem na TOP " + cabVO.asInt("CODTIPOPER") + "."));
                }
            }
        } else {
            result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));
        }

        if (result == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03919", new Exception("TOP " + cabVO.asInt("CODTIPOPER") + " não possui o campo 'Natureza de operação ISS' informado. Faça a correção no cadastro de TOPs."));
        }

        return result.trim();
    }

    /**
     * Mirrors gerarRPS with the substitution template: the index is stored and the parameters
     * reloaded before filling, and the session is closed in finally.
     */
    public Document gerarSubstituicao(int indiceRps) throws Exception {
        this.indiceRps = indiceRps;
        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

        carregarParametros();

        try {
            Document xmlDoc = getTemplateSubstituicao();

            this.rpsElement = xmlDoc.getRootElement();
            preencheSubstituicao(jdbc, xmlDoc);
            XMLUtils.cleanDocument(xmlDoc);
            return xmlDoc;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * The substitution block is filled before preencheDadosRPS fills the RPS part of the same
     * document. The cancellation code goes into the Pedido/InfPedidoCancelamento element found
     * under the substitution element.
     */
    protected void preencheSubstituicao(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        Element rootElem = xmlDoc.getRootElement();

        Element SubElem = getSubstituicaoElement(rootElem);

        Element infSubstituicaoElem = XMLUtils.SimpleXPath.selectSingleNode(SubElem, "Pedido/InfPedidoCancelamento");

        preencherIdentificacaoSubstituicao(SubElem);

        setElementText(infSubstituicaoElem, ".//CodigoCancelamento", codigoCancelamentoSubstituicaoNfse());

        preencheDadosRPS(jdbc, xmlDoc);
    }

    protected Element getSubstituicaoElement(Element rootElem) {
        return XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//SubstituicaoNfse");
    }

    protected void preencherIdentificacaoSubstituicao(Element subElem) throws Exception {
        // NUNOTASUB must hold a note number, since the identification returned for it is
        // dereferenced without a null check.
        BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
        IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);

        setElementText(subElem, ".//IdentificacaoNfse/Numero", rpsSubstituido.numeroNFSe);
        setElementText(subElem, ".//IdentificacaoNfse/CpfCnpj/Cnpj", empresaVO.asString("CGC"));
        setElementText(subElem, ".//IdentificacaoNfse/InscricaoMunicipal", empresaVO.asString("INSCMUN"));
        // The CNPJ and municipal registration come from the company, but the municipality code
        // comes from getCodMunicipioPrestacao, that is the note's or partner's city.
        setElementText(subElem, ".//IdentificacaoNfse/CodigoMunicipio", String.valueOf(getCodMunicipioPrestacao().getCodigoIBGE()));
    }

    /**
     * Hook; the default empty code still writes the element, with empty text.
     */
    protected String codigoCancelamentoSubstituicaoNfse() {
        return "";
    }

    /**
     * Decodes the stored password as Base64 with the platform default charset. The decoded text is
     * kept only if a JDOM element accepts it as text, since JDOM rejects characters that are
     * invalid in XML. Any failure returns the input unchanged, so a plain-text password passes
     * through as is.
     */
    protected String decodeBase64SenhaNFSe(String senhaNFSe) throws Exception {
        String result = senhaNFSe;

        if (senhaNFSe != null) {
            try {
                String decodedStr = new String(Base64Impl.decode(senhaNFSe));

                // Só usa o texto decodificado se ele for aceito como conteúdo de um elemento XML
                Element testElem = new Element("test");

                testElem.setText(decodedStr);

                result = decodedStr;
            } catch (Exception ignore) {
            }
        }

        return result;
    }

    /**
     * The batch number and RPS sequence are only stored here for subclasses to read during
     * filling.
     */
    public void setNumeroLote(BigDecimal numeroLote) {
        this.numeroLote = numeroLote;
    }

    public BigDecimal getNumeroLote() {
        return numeroLote;
    }

    public void setSequenciaRps(int sequencia) {
        sequenciaRps = sequencia;
    }

    public int getSequenciaRps() {
        return sequenciaRps;
    }

    protected String getUFPorCodMunicipio(DynamicVO cidadeVO) {
        return String.valueOf(cidadeVO.asString("UnidadeFederativa.UF"));
    }

    /**
     * Hook telling callers whether this provider has its own substitution service; the default
     * says no.
     */
    public boolean temServicoEspecificoSubstituicaoNfse() {
        return false;
    }

    /**
     * The item description is trimmed, and the item observation ("; "-prefixed) is appended only
     * when com.nfse.obsite.rps is 2. The result is cut to 250 characters and trimmed; for example,
     * "Consultoria" with free text "Ref. contrato" gives "Consultoria; Ref. contrato".
     */
    protected String montarDiscriminacaoItem(String descrProduto, int codObsPadrao, String observacao) throws Exception {
        StringBuilder buf = new StringBuilder();

        buf.append(descrProduto.trim());

        if (paramDescricaoNFSe == 2) {
            buf.append(getObservacaoItemNota(codObsPadrao, observacao));
        }

        return buf.substring(0, Math.min(250, buf.length())).trim();
    }

    protected boolean utilizaNaturezaOperacaoPorTopEmpresa() {
        return false;
    }

    protected boolean validaNaturezaOperacaoExigibilidadeTopEmpresa() {
        return false;
    }

    protected void validarNaturezaOperacaoExigibiliadeTopEmpresa(String codigo) throws Exception {
        // The code is combined with the company city's fiscal code, so code 1 in a city with code
        // N is looked up as "1-N".
        String codigoResolvido = codigo + "-" + codMunicipioPrestador();

        NaturezaOperacaoExigibilidadeTopEmpresa escolhida = NaturezaOperacaoExigibilidadeTopEmpresa
                .getNaturezaOperacaoExigibilidadeTopEmpresa(codigoResolvido);

        List<NaturezaOperacaoExigibilidadeTopEmpresa> aceitas = getNaturezaOperacaoExigibilidadeTopEmpresaAceitas();

        if (!aceitas.contains(escolhida)) {
            lancaErroNaturezaTopEmpresaInvalida(getNaturezaOperacaoExigibilidadeTopEmpresaAceitas(), codigo);
        }
    }

    /**
     * Subclasses that turn on validaNaturezaOperacaoExigibilidadeTopEmpresa must override this,
     * because contains is called on the returned list.
     */
    protected List<NaturezaOperacaoExigibilidadeTopEmpresa> getNaturezaOperacaoExigibilidadeTopEmpresaAceitas() {
        return null;
    }

    /**
     * Raised as CORE_E03920, naming the city, the rejected option (or the need to configure one)
     * and the accepted descriptions joined by "; ".
     */
    private void lancaErroNaturezaTopEmpresaInvalida(
            List<NaturezaOperacaoExigibilidadeTopEmpresa> naturezasTopEmpresaAceitas, String naturezaTopEmpresaConfigurada)
            throws Exception {
        String cidade = cabVO.asString("Empresa.Cidade.NOMECID");
        NaturezaOperacaoExigibilidadeTopEmpresa naturezaTopEmpresaOperacao = NaturezaOperacaoExigibilidadeTopEmpresa
                .getNaturezaOperacaoExigibilidadeTopEmpresa(naturezaTopEmpresaConfigurada);

        StringBuilder stb = new StringBuilder();
        stb.append("Para a prefeitura de ");
        stb.append(cidade);
        if (naturezaTopEmpresaOperacao == null) {
            stb.append(" é necessário configurar a Natureza da Operação. ");
        } else {
            stb.append(" não é aceito a opção \"");
            stb.append(naturezaTopEmpresaOperacao.getDescricao());
            stb.append("\". ");
        }
        stb.append("Altere a configuração da Natureza da Operação no cadastro da TOP, aba \"Natureza da Operação ISS/Município\".");
        stb.append("\n\nOpções aceitas: ");
        boolean primeiro = true;
        for (NaturezaOperacaoExigibilidadeTopEmpresa naturezaTopEmpresa : naturezasTopEmpresaAceitas) {
            if (!primeiro) {
                stb.append("; ");
            } else {
                primeiro = false;
            }
            stb.append(naturezaTopEmpresa.getDescricao());
        }
        stb.append(".");
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03920", new Exception(stb.toString()));
    }

	protected String getCodRegimeTributacao() {
		// The regime code is read as an int, so a stored value like "03" is returned as "3".
		return Integer.toString(empresaVO.asInt("CODREGTRIB"));
	}

    /**
     * Tax-situation codes made available to subclasses.
     */
    protected interface CodTributacaoIss {
        int TRIBUTADO = 0;

        int TRIBUTADO_RETIDO = 1;

        int ISENTO = 6;

        int NAO_TRIBUTADO = 7;
    }

    /**
     * Values of parameter metodo.processamento.quebras.linha.descricao.nfse as handled in
     * processaQuebrasLinhaDescricao; 0 and any unknown value leave the text untouched.
     */
    protected interface ProcessamentoDescricaoNFSE {
        int SEM_PROCESSAMENTO = 0;
        int EXCLUIR_CR = 1;
        int LINEARIZAR = 2;
    }

    /**
     * Content types chosen through TipoDescricaoNFSe in montaDescricaoNFSe. PADRAO uses the
     * default description; 1, 2, 5 and 6 list items (2 and 5 with item observations); 3 uses the
     * note observation; 4 uses natureza text plus observation. 5 and 6 append the note
     * observation, with 6 inserting "$$$" before it.
     */
    protected interface ConteudoDescricaoNFSe {
        int PADRAO = 0;
        int DESCRICAO_ITENS = 1;
        int DESCRICAO_E_OBS_ITENS = 2;
        int OBSERVACAO_DA_NOTA = 3;
        int OBSERVACAO_E_NATUREZA_DA_NOTA = 4;
        int DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA = 5;
        int DESCRICAO_ITENS_E_$$$_E_OBSERVACAO_DA_NOTA = 6;
    }


}
