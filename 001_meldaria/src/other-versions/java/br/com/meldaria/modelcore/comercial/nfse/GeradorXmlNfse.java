/*
 * Builds the XML documents a municipal service invoice (NFS-e) needs: RPS submission, cancellation
 * and substitution. The input is a note header record, and a factory picks one concrete subclass
 * per municipal provider. Each public generate method opens a JDBC session, loads an XML template
 * through the subclass's resource class, lets the subclass fill it, cleans the document and closes
 * the session. Shared helpers build a service summary from SQL queries, split taxes across items
 * with a rounding correction, assemble description text and check the operation nature and special
 * regime against each provider's accepted lists. State lives in instance fields filled by the
 * constructor and by carregarParametros, so parameter-driven helpers see real values only after
 * gerarRPS or gerarSubstituicao has run.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.assessorPublico.GeradorXmlNfseAssessorPublico;
import br.com.meldaria.modelcore.comercial.nfse.avmb.GeradorXMLNFSeAvmb;
import br.com.meldaria.modelcore.comercial.nfse.betha2.GeradorXMLNFSeBetha2;
import br.com.meldaria.modelcore.comercial.nfse.centi.GeradorXMLNfseCenti;
import br.com.meldaria.modelcore.comercial.nfse.dbseller.GeradorXMLNfseDBSeller;
import br.com.meldaria.modelcore.comercial.nfse.deiss.GeradorXMLNfseDeiss;
import br.com.meldaria.modelcore.comercial.nfse.eel.GeradorXmlNfseEel;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidadeTopEmpresa;
import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.fiorilliNew.GeradorXMLNfseFiorilliNew;
import br.com.meldaria.modelcore.comercial.nfse.geisWeb.GeradorXmlNfseGeisWeb;
import br.com.meldaria.modelcore.comercial.nfse.gextec.GeradorXmlNfseGextec;
import br.com.meldaria.modelcore.comercial.nfse.giap.GeradorXMLNfseGiap;
import br.com.meldaria.modelcore.comercial.nfse.ginfes.GeradorXMLNFSeGinfes;
import br.com.meldaria.modelcore.comercial.nfse.govdigital.GeradorXMLNfseGovDigital;
import br.com.meldaria.modelcore.comercial.nfse.governa.GeradorXmlNfseGoverna;
import br.com.meldaria.modelcore.comercial.nfse.iiBrasil.GeradorXMLNfseIIBrasil;
import br.com.meldaria.modelcore.comercial.nfse.joinville.GeradorXmlNfseJoinville;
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
import br.com.meldaria.modelcore.comercial.nfse.webiss2new.GeradorXmlNfseWebIss2New;
import br.com.meldaria.modelcore.comercial.nfse.webissnew.GeradorXmlNfseWebIssNew;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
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

public abstract class GeradorXmlNfse {
    /**
     * Precision of 64 digits with half-up rounding, shared with subclasses for BigDecimal
     * arithmetic.
     */
    protected static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    /**
     * Obtained once per instance; every finder, primary-key lookup and JDBC session in this class
     * goes through this facade.
     */
    protected EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    /**
     * The note header passed to the constructor; the partner, company and company-financial
     * records below are all navigated from it, so they describe the same note.
     */
    protected DynamicVO cabVO;
    protected DynamicVO tomadorVO;
    protected DynamicVO empresaVO;
    protected DynamicVO empresaFinanceiroVO;

    /**
     * Set by gerarRPS and gerarSubstituicao before the template is filled, so subclasses reading
     * it during preencheDadosRPS see the index of the current call; gerarCancelamento leaves it
     * untouched.
     */
    protected int indiceRps;
    /**
     * Points at the root element of the template being filled; assigned before preencheDadosRPS
     * runs and replaced on every RPS or substitution generation.
     */
    protected Element rpsElement;
    /**
     * Only written through setNumeroLote; no generate method assigns it, so it keeps whatever the
     * caller set before generation, or null.
     */
    protected BigDecimal numeroLote;

    /**
     * Holds one of the ConteudoDescricaoNFSe codes and decides which texts montaDescricaoNFSe and
     * montarDiscriminacaoItem put into the service description.
     */
    protected int paramDescricaoNFSe;
    /**
     * Zero turns off the foreign-country test in ehPaisEstrangeiro, which then answers false for
     * every record.
     */
    protected int paramCODPAISBRASIL;
    protected boolean paramUSAEMAILCONTNOTA;
    protected boolean paramAceitaISSRetidoZerado;
    protected boolean paramNATOPEISSTOPEMP;
    protected boolean paramCidadeIssConfCnaeEmpresa;
    protected String paramMunicipiosAliquotaPercentual;
    /**
     * Checked in getDecimalFormatAliquota by a plain substring search for the company's IBGE
     * municipality code.
     */
    protected String paramMunicipiosAliquotaDecimal4;
    /**
     * Loaded with the other parameters; like every field filled by carregarParametros it keeps its
     * Java default during gerarCancelamento, which never loads parameters.
     */
    protected boolean paramTrocarSerieRPSParaRPSL;

    public static final int AMBIENTE_HOMOLOGACAO = 2;

    /**
     * decFormatVlr is built lazily and then reused; decFormatAliq can be rebuilt on each call of
     * getDecimalFormatAliquota.
     */
    protected DecimalFormat decFormatVlr;
    protected DecimalFormat decFormatAliq;

    /**
     * Written only through setSequenciaRps and read back through getSequenciaRps.
     */
    protected int sequenciaRps;

    /**
     * Compares provedor against each ProvedoresNFSe value in order and returns a new generator for
     * the first match, built on the same cabVO. The company's IBGE municipality code is read
     * before the chain for every provider, although only one branch uses it. When no value
     * matches, the error is registered and GeradorXMLNFSeNaoEncontradoException is thrown, so
     * callers never receive null.
     */
    public static GeradorXmlNfse getGeradorXmlNfse(int provedor, DynamicVO cabVO) throws GeradorXMLNFSeNaoEncontradoException {
        int codigoIBGE = cabVO.asInt("Empresa.Cidade.CODMUNFIS");

        if (provedor == ProvedoresNFSe.SOFTPLAN.getValue()) {
            return new GeradorXmlNfseSoftplan(cabVO);
        } else if (provedor == ProvedoresNFSe.EEL.getValue()) {
            return new GeradorXmlNfseEel(cabVO);
        } else if (provedor == ProvedoresNFSe.PRODATA.getValue() && codigoIBGE == MunicipioIBGE.QUIRINOPOLIS.getValue()) {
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
        } else if(provedor == ProvedoresNFSe.GOVERNA.getValue()) {
            return new GeradorXmlNfseGoverna(cabVO);
        } else if(provedor == ProvedoresNFSe.NOTA_CONTROL_NEW.getValue()) {
            return new GeradorXMLNFSeNotaControl(cabVO);
        } else if(provedor == ProvedoresNFSe.DEISS.getValue()) {
            return new GeradorXMLNfseDeiss(cabVO);
        } else if(provedor == ProvedoresNFSe.SYSTEM.getValue()) {
            return new GeradorXMLNfseSystem(cabVO);
        } else if (provedor == ProvedoresNFSe.THEMA_NEW.getValue()){
        	return new GeradorXmlNfseThema(cabVO);
        } else if(provedor == ProvedoresNFSe.SUPER_NOVA.getValue()){
            return new GeradorXmlNfseSuperNova(cabVO);
        } else if(provedor == ProvedoresNFSe.GIAP.getValue()){
            return new GeradorXMLNfseGiap(cabVO);
        } else if(provedor == ProvedoresNFSe.PRONIM.getValue()){
            return new GeradorXmlNFSePronim(cabVO);
        } else if(provedor == ProvedoresNFSe.SAATRI.getValue()){
            return new GeradorXmlNfseSaatri(cabVO);
        } else if(provedor == ProvedoresNFSe.AVMB.getValue()){
            return new GeradorXMLNFSeAvmb(cabVO);
        } else if (provedor == ProvedoresNFSe.SMARAPD.getValue()){
        	return new GeradorXMLNFSeSmarapd(cabVO);
        } else if(provedor == ProvedoresNFSe.TIPLAN_NEW_2.getValue()){
            return new GeradorXMLNfseTiplan2(cabVO);
        } else if(provedor == ProvedoresNFSe.PORTO_VELHO.getValue()){
            return new GeradorXmlNfsePortoVelho(cabVO);
        } else if(provedor == ProvedoresNFSe.FIORILLI_NEW.getValue()){
            return new GeradorXMLNfseFiorilliNew(cabVO);
        } else if(provedor == ProvedoresNFSe.SIMPLISS_NEW.getValue()){
            return new GeradorXmlNFSeSimpliss(cabVO);
        } else if(provedor == ProvedoresNFSe.PRONIM_NEW.getValue()){
            return new GeradorXmlNfsePronimNew(cabVO);
        } else if(provedor == ProvedoresNFSe.ASSESSOR_PUBLICO_NEW.getValue()){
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
        } else if (provedor == ProvedoresNFSe.CENTI.getValue()) {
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
		}

        // SKError.registry hands back the exception it was given, so the cast only restores the
        // static type before the throw.
        throw (GeradorXMLNFSeNaoEncontradoException) SKError.registry(TSLevel.ERROR, "CORE_E03904", new GeradorXMLNFSeNaoEncontradoException("Não encontrado as configurações para este provedor"));
    }

    /**
     * Obtém a classe usada para getResourceAsStream.
     */
    protected abstract Class getClassResourceLoarder();

    /**
     * Fills the RPS template in place using the given JDBC session. It is called by gerarRPS on
     * the RPS template and by preencheSubstituicao on the substitution template, after the
     * substitution fields are already set.
     */
    protected abstract void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception;

    /**
     * Fills the cancellation template; the reason text comes straight from the caller of
     * gerarCancelamento.
     */
    protected abstract void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivoCancelamento) throws Exception;

    /**
     * Its list serves both as the membership test in validarNaturezaOperacaoExigibiliade and as
     * the list of accepted options quoted in the error message.
     */
    protected abstract List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas();

    /**
     * Read by getNaturezaOperacaoExigibilidade only when utilizaNaturezaOperacaoPorTopEmpresa is
     * false; a false answer skips validation but still passes the code through
     * converterNaturezaOperacaoExigibilidade.
     */
    protected abstract boolean validaNaturezaOperacaoExigibilidade();
    
    /**
     * Gates validarRegimeEspecialTributacao inside getRegimeEspecialTributacao; it is not
     * consulted when permiteNaoInformarRegimeEspecial lets an empty regime through.
     */
    protected abstract boolean validaRegimeEspecialTributacao();

    protected abstract List<RegimeEspecial> getRegimeEspecialAceitos();

    /**
     * Derives the partner, company and company-financial records from the header. The financial
     * record is read from the company record, so a header without a company fails here. Parameters
     * are not loaded at this point.
     */
    public GeradorXmlNfse(DynamicVO cabVO) {
        this.cabVO = cabVO;
        this.tomadorVO = cabVO.asDymamicVO("Parceiro");
        this.empresaVO = cabVO.asDymamicVO("Empresa");
        this.empresaFinanceiroVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
    }

    /**
     * Reads nine system parameters into the fields. The values cast to Boolean are unboxed into
     * primitive fields, so a parameter that comes back null raises a NullPointerException here.
     * The BigDecimal casts likewise expect numeric parameters.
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
    }

    /**
     * Records the RPS index, opens a session, loads parameters, then loads, fills and cleans the
     * template. Parameters are reloaded on every call, so configuration changes take effect on the
     * next generation. The session is closed in the finally block after the template work.
     */
    public Document gerarRPS(int indiceRps) throws Exception {
        this.indiceRps = indiceRps;

        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        this.carregarParametros();
        try {
            // Each call loads a new template, so documents returned by earlier calls are never
            // shared or modified again.
            final Document xmlDoc = getTemplateRPS();
            rpsElement = xmlDoc.getRootElement();
            // rpsElement is already set when the subclass fills the document, so the field and
            // xmlDoc refer to the same tree.
            preencheDadosRPS(jdbc, xmlDoc);
            // Cleaning runs only after the subclass has written every value, so it sees the
            // complete document.
            XMLUtils.cleanDocument(xmlDoc);
            return xmlDoc;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Unlike the RPS and substitution paths, this one neither loads parameters nor sets indiceRps
     * or rpsElement. The subclass's cancellation filler therefore sees parameter fields at their
     * defaults, unless an earlier gerarRPS call on this instance loaded them.
     */
    public Document gerarCancelamento(String motivo) throws Exception {

        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        try {
            final Document xmlDoc = getTemplateCancelamento();
            preencheDadosCancelamento(jdbc, xmlDoc, motivo);
            XMLUtils.cleanDocument(xmlDoc);
            return xmlDoc;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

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
     * Resolves the file through Class.getResourceAsStream on the class chosen by the subclass. A
     * relative name is therefore looked up in that class's package, and each provider can ship its
     * own template under the same file name.
     */
    protected Document getTemplate(String fileName) throws Exception {

        return XMLUtils.buildDocumentFromStream(getClassResourceLoarder().getResourceAsStream(fileName));

    }

    /**
     * Obtém o nome do arquivo template em resources para geração do RPS.
     */
    protected String getNameFileRPSEnvioLote() {
        // Default RPS template name; subclasses can override it to point at another file beside
        // their resource class.
        return "NFSe-template-RPSEnvioLote.xml";
    }

    /**
     * Obtém o nome do arquivo template em resources para geração do XML para cancelamento
     */
    protected String getNameFileCancelamento() {
        return "NFSe-template-Cancelar.xml";
    }

    protected String getNameFileSubstituicao() {
        return "NFSe-template-SubstituirNfse.xml";
    }

    /**
     * Returns a new formatter on every call, producing local date-time text with a literal T
     * separator and no time zone. Building a fresh instance avoids sharing SimpleDateFormat state
     * between callers.
     */
    protected DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Built once and cached. US symbols force a dot as the decimal separator, and the pattern has
     * no grouping, so 1234.5 formats as "1234.50" and 0.005 rounds to "0.01" under the
     * DecimalFormat default half-even rounding.
     */
    protected DecimalFormat getDecimalFormatValor() {
        if (decFormatVlr == null) {
            decFormatVlr = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));
        }
        return decFormatVlr;
    }

    /**
     * When the municipality parameter contains the company's IBGE code, a four-decimal format
     * replaces the cache on every call. Otherwise a two-decimal format is built once. contains is
     * a plain substring test: with the parameter "1111111,2222222" and code 2222222, 5 formats as
     * "5.0000", and any other code gives "5.00".
     */
    protected DecimalFormat getDecimalFormatAliquota() {
        if (StringUtils.isNotEmpty(paramMunicipiosAliquotaDecimal4) && paramMunicipiosAliquotaDecimal4.contains(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")))) {
            decFormatAliq = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US")));
        } else if (decFormatAliq == null) {
            decFormatAliq = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));
        }

        return decFormatAliq;
    }

    /**
     * Optionally divides by 100 through the subclass hook, then formats with the aliquot format.
     * For 5.0 the result is "5.00" with the default hook, and "0.05" when the hook returns true
     * and two decimals are in use.
     */
    protected String formatAliquota(double valor) {
        String valorFormatado = "";

        if (divideValorAliquotaPor100()) {
            valor = valor / 100;
        }

        valorFormatado = getDecimalFormatAliquota().format(valor);

        return valorFormatado;
    }

    /**
     * Default keeps aliquots as given; subclasses return true when the provider expects a fraction
     * instead of a percentage.
     */
    protected boolean divideValorAliquotaPor100() {
        return false;
    }

    /**
     * Shortcut that always replaces accented characters before writing the text.
     */
    protected void setElementText(Element rootElem, String xPath, final String value) throws Exception {
        setElementText(rootElem, xPath, value, true);
    }

    /**
     * Fails with a registered IllegalStateException when the XPath matches nothing, so template
     * and XPath must agree. Null and empty values both end up as an empty element text.
     * removeAcento decides whether ComercialNFEUtils replaces accented characters first.
     */
    protected void setElementText(Element rootElem, String xPath, final String value, boolean removeAcento) throws Exception {
        final Element elem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, xPath);
        if (elem == null) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03905", new IllegalStateException("Não foi encontrado o elemento no xml, pela query: " + xPath));
        }

        final String text = StringUtils.getNullAsEmpty(StringUtils.getEmptyAsNull(value));
        if (removeAcento) {
            elem.setText(ComercialNFEUtils.trocaCaracterAcentuado(text));
        } else {
            elem.setText(text);
        }
    }

    /**
     * Obtém o e-mail do tomador do serviço conforme a seguinte ordem:<br>
     * 1 - E-mail NFSe do TGFPAR; na falta dele, o E-mail NFe do TGFPAR.<br>
     * 2 - Caso o uso do e-mail do contato esteja ativo e o contato da nota tenha e-mail e receba nota por e-mail, este e-mail substitui o anterior.<br>
     * 3 - Se nenhum e-mail foi encontrado, o E-mail do Cadastro Geral.
     */
    protected String buscaEmailTomador() {
        String emailTomador = "";

        // E-mail NFe TGFPAR
        String emailNFE = StringUtils.getEmptyAsNull(tomadorVO.asString("EMAILNFE"));
        // E-mail NFSe TGFPAR
        String emailNFSE = StringUtils.getEmptyAsNull(tomadorVO.asString("EMAILNFSE"));

        // The NFS-e address wins over the NF-e address; both have already been turned from empty
        // into null.
        if (emailNFSE != null) {
            emailTomador = emailNFSE;
        } else {
            emailTomador = emailNFE;
        }

        // The contact's e-mail overrides only when the parameter is on, the header has a positive
        // CODCONTATO, the contact's e-mail is non-empty and RECEBENOTAEMAIL is exactly "S".
        if (paramUSAEMAILCONTNOTA && cabVO.asInt("CODCONTATO") > 0) {
            DynamicVO contatoVO = cabVO.asDymamicVO("Contato");
            if (!StringUtils.isEmpty(contatoVO.asString("EMAIL")) && "S".equals(contatoVO.asString("RECEBENOTAEMAIL"))) {
                emailTomador = StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL"));
            }
        }

        // The general partner e-mail is the last fallback; if it is also empty, the method returns
        // null.
        if (emailTomador == null) {
            emailTomador = StringUtils.getEmptyAsNull(tomadorVO.asString("EMAIL"));
        }

        return emailTomador;
    }
    
	protected String ajustaEmail(String listaEmail) {
		// Null and empty inputs are returned as they came, so a null stays null.
		if (StringUtils.isEmpty(listaEmail)) {
			return listaEmail;
		}
		
		StringBuilder emailsBuff = new StringBuilder();
		
		listaEmail = listaEmail.replace(",", ";");
		
		String[] emails = listaEmail.toLowerCase().split(";");
		
		List<String> emailsLit = Arrays.asList(emails);
		
		Iterator<String> iterator = emailsLit.iterator();
		while (iterator.hasNext()) {
			String email = iterator.next();		
			email = email.trim();
			
			if (StringUtils.isEmpty(email)) {
				continue;
			}
				
			int tamanho = emailsBuff.length() + (iterator.hasNext()? 1 : 0) + email.length();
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
     * Prefers the postal description over the street name and prefixes the street type in both
     * cases. A null type turns into an empty string, which leaves a leading space, for example "
     * Central".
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

    /**
     * Fixed country code returned by default; subclasses may override it.
     */
    protected String getCodigoPais() {
        return "1058";
    }

	protected String getRazaoSocialTomador() {
		return ComercialNFEUtils.trocaCaracterPorEspaco(tomadorVO.asString("RAZAOSOCIAL"));
	}

    /**
     * Removes every non-digit and keeps the result only if it has exactly ten digits, or eleven
     * digits, or twelve digits starting with 0. The pattern is chosen by length: up to ten digits
     * uses the ten-digit pattern, longer numbers use the eleven-digit one. So "(12) 3456-7890"
     * yields "1234567890", while "3456-7890" (eight digits) yields null.
     */
    protected String getTelefoneTomador() {
        String telefoneTomador = StringUtils.getEmptyAsNull(tomadorVO.asString("TELEFONE"));
        if (telefoneTomador != null) {
            telefoneTomador = telefoneTomador.replaceAll("\\D", "");
            String patternTelefone = (telefoneTomador.trim().length() <= 10) ? "^0?\\d{10}$" : "^0?\\d{11}$";
            if (!telefoneTomador.matches(patternTelefone)) {
                telefoneTomador = null;
            }
        }

        return telefoneTomador;
    }

    /**
     * Builds the note's service summary from up to three SQL scripts, using a session from the
     * facade that is closed in finally. Totals from the federal-taxes query take precedence. Any
     * field still zero falls back to the single services row, and a base taken from that row
     * clears the matching *Nota flag. getItensServico later reads those flags to choose between
     * splitting the note total across items and reading per-item values.
     */
    protected ResumoServicos getResumoDeServicos() throws Exception {
        final JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

        try {
            NativeSql queServicosNFSe = new NativeSql(jdbc);
            queServicosNFSe.loadSql(GeradorXmlNfse.class, "queServicosNFSe.sql");

            // With NFSEPORNAT = "S", item list, CNAE and description come from the additional
            // table NFSENAT, keyed by nature and company, instead of the services query.
            final boolean nfsePorNatureza = "S".equals(cabVO.asString("TipoOperacao.NFSEPORNAT"));
            final DynamicVO natVO;

            natVO = cabVO.asDymamicVO("Natureza");

            // Three preconditions are checked before the query runs: the NFSENAT instance exists,
            // the note has a nature, and the table has all three required fields.
            if (nfsePorNatureza){
                FinderWrapper finderTabAdic = new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[] { "NFSENAT" });
                if (dwfEntityFacade.findByDynamicFinder(finderTabAdic).isEmpty()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03906", new Exception("Top está configurada para gerar NFS-e pela Natureza da nota, no entanto não existe a tabela adicional NFSENAT. Verifique o manual."));
                } else {
                    if (natVO == null || natVO.asInt("CODNAT") == 0) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03907", new Exception("Top está configurada para gerar NFS-e pela Natureza da nota, no entanto a nota não possui natureza informada."));
                    }
                    FinderWrapper finderCamTabAdic = new FinderWrapper("Campo", "this.NOMETAB = ? AND this.NOMECAMPO IN ('CODLST','CNAE','CODTRIBMUNISS')", new Object[] { "AD_NFSENAT" });
                    if (dwfEntityFacade.findByDynamicFinder(finderCamTabAdic).size()<3) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03908", new Exception("Top está configurada para NFS-e pela Natureza da nota, neste caso a tabela adicional NFSENAT deve existir com os campos CODLST,CNAE e CODTRIBMUNISS."));
                    }
                }
            } else {
                // In the non-nature mode the DADOS_SERVICO marker of the loaded SQL is processed,
                // so the query text differs between the two modes.
                queServicosNFSe.removeSQLComment("DADOS_SERVICO");
            }

            queServicosNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet queServicosNFSeRset = queServicosNFSe.executeQuery();

            final ResumoServicos resumoServicos = new ResumoServicos();
            // Starts from the header flag; it can be cleared further down when a zero ISS must not
            // be reported as retained.
            resumoServicos.issRetido = cabVO.asBoolean("ISSRETIDO");

            // An empty result aborts the whole generation. Otherwise the cursor stays on the first
            // row for all later reads, and a second row is rejected further down.
            if (!queServicosNFSeRset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03909", new Exception("Não existem serviços na nota " + cabVO.asInt("NUNOTA")
                        + " corretamente configurados para a emissão da Nota Fiscal Eletrônica de Serviços, verifique a nota e o cadastro de serviços. Leia o manual NFS-e."));
            }

            // Unconditioned discount is the item discounts plus the header's service discount. For
            // example, items with 10.00 and a header value of 5.00 give 15.00.
            resumoServicos.valorServicos = BigDecimalUtil.getRoundedDouble(queServicosNFSeRset.getDouble("VLR_SERVICO"), 2);
            resumoServicos.totalDescontoItens = queServicosNFSeRset.getDouble("VLR_DESCONTO");
            resumoServicos.valorDescontoIncodicionado = resumoServicos.totalDescontoItens + cabVO.asDouble("VLRDESCSERV");
            resumoServicos.codTribIss = queServicosNFSeRset.getInt("CODTRIBISS");
            resumoServicos.nroProcesso = queServicosNFSeRset.getString("NROPROCESSO");

            NativeSql queImpFederaisNFSe = new NativeSql(jdbc);
            queImpFederaisNFSe.loadSql(GeradorXmlNfse.class, "queImpFederaisNFSe.sql");

            // This parameter alters the federal-taxes SQL through the DESTACA_NAO_RETIDO marker
            // before it runs.
            if(MGECoreParameter.getParameterAsBoolean("destacar.outros.impostos.nao.retido.nfse")){
                queImpFederaisNFSe.removeSQLComment("DESTACA_NAO_RETIDO");
            }
            queImpFederaisNFSe.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            ResultSet rsetImpFederais = queImpFederaisNFSe.executeQuery();

            // Fields are filled only when the federal query returns a row; otherwise they stay
            // zero and are taken from the services row below.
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

                // The ISS rate query runs only for a positive ISS value. Its result set is closed
                // right away because the session stays open for the other cursors.
                if (resumoServicos.valorISS > 0) {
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

            if (resumoServicos.deducoesISS == 0.0) {
                resumoServicos.deducoesISS = queServicosNFSeRset.getDouble("DEDUCOES_ISS");
            }

            // Example: if the federal query gave BASE_PIS 0 and the services row has 100.00,
            // basePIS becomes 100.00 and pisNota becomes false. getItensServico then reads PIS
            // item by item instead of splitting 100.00 across the items.
            if (resumoServicos.baseISS == 0.0) {
                resumoServicos.baseISS = queServicosNFSeRset.getDouble("BASE_ISS");
                resumoServicos.issNota = false;
            }
            if (resumoServicos.basePIS == 0.0) {
                resumoServicos.basePIS = queServicosNFSeRset.getDouble("BASE_PIS");
                resumoServicos.pisNota = false;
            }
            if (resumoServicos.baseCOFINS == 0.0) {
                resumoServicos.baseCOFINS = queServicosNFSeRset.getDouble("BASE_COF");
                resumoServicos.cofinsNota = false;
            }
            if (resumoServicos.baseCSLL == 0.0) {
                resumoServicos.baseCSLL = queServicosNFSeRset.getDouble("BASE_CSL");
                resumoServicos.csllNota = false;
            }
            if (resumoServicos.baseIRF == 0.0) {
                resumoServicos.baseIRF = queServicosNFSeRset.getDouble("BASE_IRF");
                resumoServicos.irfNota = false;
            }
            if (resumoServicos.baseINSS == 0.0) {
                resumoServicos.baseINSS = queServicosNFSeRset.getDouble("BASE_INS");
                resumoServicos.inssNota = false;
            }

            // Tax values fall back to the services row too, but unlike the bases they do not
            // change the *Nota flags.
            if (resumoServicos.valorISS == 0.0) {
                resumoServicos.valorISS = queServicosNFSeRset.getDouble("VALOR_ISS");
            }
            if (resumoServicos.valorPIS == 0.0) {
                resumoServicos.valorPIS = queServicosNFSeRset.getDouble("VALOR_PIS");
            }
            if (resumoServicos.valorCSLL == 0.0) {
                resumoServicos.valorCSLL = queServicosNFSeRset.getDouble("VALOR_CSL");
            }
            if (resumoServicos.valorCOFINS == 0.0) {
                resumoServicos.valorCOFINS = queServicosNFSeRset.getDouble("VALOR_COF");
            }
            if (resumoServicos.valorIRF == 0.0) {
                resumoServicos.valorIRF = queServicosNFSeRset.getDouble("VALOR_IRF");
            }
            if (resumoServicos.valorINSS == 0.0) {
                resumoServicos.valorINSS = queServicosNFSeRset.getDouble("VALOR_INS");
            }
            if (resumoServicos.valorOutrasRetencoes == 0.0) {
                resumoServicos.valorOutrasRetencoes = queServicosNFSeRset.getDouble("VALOR_OUT");
            }

            if (resumoServicos.aliquotaISS == 0.0) {
                resumoServicos.aliquotaISS = queServicosNFSeRset.getDouble("ALIQUOTA_ISS");
            }

            // The retained ISS amount is fixed here, while issRetido still carries the header
            // value; a non-positive ISS gives a retained value of zero or below either way.
            resumoServicos.valorISSRetido = resumoServicos.issRetido ? resumoServicos.valorISS : 0.0;

            // Unless zero retained ISS is allowed by parameter, a note flagged as retained but
            // with no positive ISS is treated as not retained. This affects the later choice of
            // taxation locality.
            if (!paramAceitaISSRetidoZerado && resumoServicos.issRetido) {
                if (resumoServicos.valorISS <= 0.0) {
                    resumoServicos.issRetido = false;
                }
            }

            // Consistency check: the header carries ISS but neither query produced a positive ISS
            // value.
            if (resumoServicos.valorISS <= 0.0 && cabVO.asDouble("VLRISS") > 0.0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03910", new Exception(
                    "Erro interno: Nota possui valor de ISS mas os dados não estão nas tabelas de impostos (TGFDIN/TGFIMN)"));
            }

            // Net value is services minus every retention and both discounts. Example: services
            // 1000.00 with IRF 15.00, CSLL 10.00, PIS 6.50, COFINS 30.00 and retained ISS 50.00,
            // and no other deductions, gives 888.50.
            resumoServicos.valorTotalLiq = resumoServicos.valorServicos - resumoServicos.valorINSS - resumoServicos.valorIRF - resumoServicos.valorCSLL
                    - resumoServicos.valorPIS - resumoServicos.valorCOFINS - resumoServicos.valorISSRetido - resumoServicos.valorOutrasRetencoes
                    - resumoServicos.valorDescontoIncodicionado - resumoServicos.valorDescontoCondicionado;

            // Same retentions without the discounts; the example above totals 111.50.
            resumoServicos.valorTotalRetencoes = resumoServicos.valorOutrasRetencoes + resumoServicos.valorINSS + resumoServicos.valorIRF + resumoServicos.valorCSLL
                + resumoServicos.valorPIS + resumoServicos.valorCOFINS + resumoServicos.valorISSRetido;

            // When the hook returns false, item list, CNAE, description and municipal tax code
            // stay unset in the summary.
            if (buscaDetalhesDoServico()) {
                if (nfsePorNatureza) {
                    // Only the first NFSENAT record for this nature and company is used; no record
                    // at all is an error.
                    FinderWrapper findNFSENat = new FinderWrapper("NFSENAT", "this.CODNAT = ? AND this.CODEMP = ?", new Object[] { cabVO.asBigDecimal("CODNAT"), cabVO.asBigDecimal("CODEMP") });
                    Collection c = dwfEntityFacade.findByDynamicFinderAsVO(findNFSENat);
                    if (c.isEmpty()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03911", new Exception("Não existe configuração para esta Natureza x Empresa. Verifique o cadastro de naturezas, aba NFS-e."));
                    } else {
                        DynamicVO nfseNatVO = (DynamicVO) c.iterator().next();
                        resumoServicos.itemLista = getItemListaServicos(String.valueOf(nfseNatVO.asInt("CODLST")));
                        resumoServicos.cnae = String.valueOf(nfseNatVO.asLong("CNAE"));
                        // The service description from NFSENAT wins when the field exists and is
                        // non-null; otherwise the nature's own description is used.
                        resumoServicos.descricao = montaDescricaoNFSe(nfseNatVO.containsProperty("DESCRSERV") && nfseNatVO.asString("DESCRSERV") != null ? nfseNatVO.asString("DESCRSERV") : natVO.asString("DESCRNAT"), nfseNatVO);
                        resumoServicos.codTribMun = StringUtils.getEmptyAsNull(nfseNatVO.asString("CODTRIBMUNISS"));
                        resumoServicos.tribForaMunicipio = StringUtils.getEmptyAsNull(nfseNatVO.containsProperty("TRIBFORAMUN") ? nfseNatVO.asString("TRIBFORAMUN") : null);
                    }
                } else {
                    // In this mode the details come from the single services row; codNbs is filled
                    // only here, while tribForaMunicipio is filled only in the nature branch.
                    resumoServicos.itemLista = getItemListaServicos(String.valueOf(queServicosNFSeRset.getInt("COD_ITEM_SERVICO")));
                    resumoServicos.cnae = String.valueOf(queServicosNFSeRset.getLong("CNAE"));
                    resumoServicos.descricao = montaDescricaoNFSe(queServicosNFSeRset.getString("DESCR_SERVICO"), null);
                    resumoServicos.codTribMun = StringUtils.getEmptyAsNull(queServicosNFSeRset.getString("CODTRIBMUNISS"));
                    resumoServicos.codNbs = queServicosNFSeRset.getString("CODNBS");
                }
                // The transparency text is computed from the header, so it covers every qualifying
                // item of the note and begins with a line break when not empty.
                resumoServicos.descricaoServicos = resumoServicos.descricao + montaObservacaoLeiTransparencia(cabVO, null);
            }

            // A second services row aborts the generation, so every service on the note has to
            // share the configuration named in the message.
            if (queServicosNFSeRset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03912", new Exception("A nota " + cabVO.asInt("NUNOTA")
                        + " possui serviços com configurações diferentes. Os seguintes dados devem ser iguais para todos os serviços da nota:\nTipo de serviço (Lei cp 116), alíquota de ISS, CNAE e código de tributação do município. Leia o manual NFS-e."));
            }

            // cnae is built with String.valueOf of a long, so once details are loaded it is never
            // empty (a missing CNAE reads as "0"). The municipal tax code is passed only when
            // details were skipped.
            resumoServicos.localTributacao = getLocalTributacao(cabVO.asBigDecimal("CODEMP"), StringUtils.getEmptyAsNull(resumoServicos.cnae) != null ? resumoServicos.cnae : resumoServicos.codTribMun, resumoServicos.issRetido);

            // This runs after the net total is computed, so the subtraction changes only
            // valorServicos. For example, 1000.00 with a 15.00 discount becomes 985.00.
            if(empresaFinanceiroVO.asBoolean("CONSVLRLIQNFSE")){
            	resumoServicos.valorServicos = resumoServicos.valorServicos - resumoServicos.valorDescontoIncodicionado;
            }

            return resumoServicos;

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Default loads item list, CNAE and description into the summary; subclasses can return false
     * to skip that work.
     */
    protected boolean buscaDetalhesDoServico() {
        return true;
    }

    /**
     * Requires a numeric code other than zero; a non-numeric value raises NumberFormatException
     * from parseInt. A dot goes before the last two digits when the code has more than two, so
     * "702" becomes "7.02", "1401" becomes "14.01" and "7" stays "7".
     */
    protected String getItemListaServicos(String codLst) {
        if ((codLst == null) || (Integer.parseInt(codLst) == 0)) {
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E03913", new RuntimeException(
                    "Tipo de serviço deve ser informado no cadastro do serviço ou na aliquota de ISS."));
        }
        if (Integer.parseInt(codLst) == 0) {
            codLst = "0000";
        }
        StringBuilder buf = new StringBuilder();
        buf.append(codLst);
        if (buf.length() > 2) {
            buf.insert(codLst.length() - 2, '.');
        }
        return buf.toString();
    }

    /**
     * When the TOP names an additional-data model (non-zero CODMODDAD), that model's text is the
     * only content, and the description parameter is not consulted. Otherwise paramDescricaoNFSe
     * decides. PADRAO returns the given description after line-break processing, with no length
     * cut. The other codes assemble text from items and observations. Every non-PADRAO result is
     * line-break processed, cut to 2000 characters and trimmed.
     */
    private String montaDescricaoNFSe(String descPadrao, DynamicVO nfseNatVO) throws Exception {
        StringBuilder obs = new StringBuilder();

        final BigDecimal modeloDadosAdicionais = cabVO.asBigDecimalOrZero("TipoOperacao.CODMODDAD");
        if (modeloDadosAdicionais.intValue() != 0) {
            String txtDadosAdicionais = NFeUtils.prepararModeloDadosAdicionais(dwfEntityFacade, cabVO, null);
            if(txtDadosAdicionais != null){
                obs.append(ComercialNFEUtils.trocaCaracterPorEspaco(txtDadosAdicionais, true));
            }
        } else {
            if (paramDescricaoNFSe == ConteudoDescricaoNFSe.PADRAO) {
                return processaQuebrasLinhaDescricao(descPadrao);
            } else {
                switch (paramDescricaoNFSe) {
                    case ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA:
                    case ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS:
                    case ConteudoDescricaoNFSe.DESCRICAO_ITENS:
                        // Only product lines with USOPROD 'S', a positive sequence and a positive
                        // total are included, each description on its own line.
                        FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0 ",
                                new Object[] { cabVO.asBigDecimal("NUNOTA") });
                        final Collection itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
                        final Iterator ite = itensVO.iterator();

                        while (ite.hasNext()) {
                            final DynamicVO itemVO = (DynamicVO) ite.next();

                            if (obs.length() > 0) {
                                obs.append("\n");
                            }

                            obs.append(itemVO.asString("Produto.DESCRPROD").trim());

                            // Item observations are glued right after the description;
                            // getObservacaoItemNota starts each part with "; ".
                            if (paramDescricaoNFSe == ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS || paramDescricaoNFSe == ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA) {
                                obs.append(getObservacaoItemNota(itemVO));
                            }

                        }

                        // The header observation is appended with no separator after the last item
                        // line.
                        if (paramDescricaoNFSe == ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA) {
                            obs.append(getObservacaoCabecalhoNota());
                        }
                        break;
                    case ConteudoDescricaoNFSe.OBSERVACAO_DA_NOTA:
                        obs.append(getObservacaoCabecalhoNota());
                        break;
                    case ConteudoDescricaoNFSe.OBSERVACAO_E_NATUREZA_DA_NOTA:

                        // nfseNatVO is non-null only when the summary runs in nature mode; a
                        // non-blank service description there replaces the nature's description.
                        if (nfseNatVO != null && nfseNatVO.containsProperty("DESCRSERV") && StringUtils.getEmptyAsNull(nfseNatVO.asString("DESCRSERV")) != null) {
                            obs.append(nfseNatVO.asString("DESCRSERV"));
                            obs.append(getObservacaoCabecalhoNota());
                        } else {
                            obs.append(StringUtils.getNullAsEmpty(cabVO.asString("Natureza.DESCRNAT")));
                            obs.append(getObservacaoCabecalhoNota());
                        }
                        break;
                    // Unknown codes leave the builder empty, so the description becomes an empty
                    // string.
                    default:
                        break;
                }
            }
        }

        String obsProcessada = processaQuebrasLinhaDescricao(obs.toString());

        // A 2500-character text keeps its first 2000 characters and is then trimmed, so the result
        // can be shorter than 2000.
        return obsProcessada.substring(0, Math.min(2000, obsProcessada.length())).trim();
    }

    /*
     * Indica se a cidade da empresa exige o CNAE com 9 dígitos (TIPOCNAE = 1).
     */
    public static boolean exibeCnaeComNoveDigitos(DynamicVO cabVO) {
        DynamicVO empVO = cabVO.asDymamicVO("Empresa");
        DynamicVO cidadeVO = empVO.asDymamicVO("Cidade");
        // A city without TIPOCNAE reads as zero, so only an explicit 1 answers true.
        BigDecimal tipocnae = cidadeVO.asBigDecimalOrZero("TIPOCNAE");

        return (tipocnae.intValue() == 1) ? true : false;
    }

    /**
     * Lei da transparência: montagem texto de tributos aproximados da nota.
     *
     * @param cabecalhoVO cabecalho da nota; quando nulo, os tributos são obtidos do itemVO
     */
    public static String montaObservacaoLeiTransparencia(DynamicVO cabecalhoVO, DynamicVO itemVO) throws Exception {
        StringBuilder obs = new StringBuilder();

        BigDecimal valores[] = new BigDecimal[3];

        // Both parameters are read even when the law text is off, in which case an empty string is
        // returned.
        boolean leiTransparencia = MGECoreParameter.getParameterAsBoolean("com.aplicar.lei.transparencia.nfse");
        String leiFonte = MGECoreParameter.getParameterAsString("nome.fonte.responsavel.calculo.carga.media");

        if (leiTransparencia) {

            // With a header, the totals are summed over all qualifying items; without one, they
            // are computed for the single item.
            if (cabecalhoVO != null) {
                valores = getValoresTributosPorCabecalho(cabecalhoVO);
            } else {
                valores = getValoresTributosPorItens(itemVO);
            }

            // Each of the three totals adds a line only when strictly positive; every added line
            // starts with a newline, so a non-empty result always begins with a line break.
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
     * Uses the same item filter as the item description (USOPROD 'S', positive sequence and
     * total). Each item adds its national, federal and municipal load to the matching running
     * total; the result array holds them in that order.
     */
    private static BigDecimal[] getValoresTributosPorCabecalho(DynamicVO cabecalhoVO) throws Exception {
        BigDecimal valorNacional = BigDecimal.ZERO;
        BigDecimal valorFederal = BigDecimal.ZERO;
        BigDecimal valorMunicipal = BigDecimal.ZERO;

        BigDecimal valores[] = new BigDecimal[3];

        FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0 ",
                new Object[] { cabecalhoVO.asBigDecimal("NUNOTA") });
        final Collection itensVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderItens);
        final Iterator ite = itensVO.iterator();

        while (ite.hasNext()) {
            final DynamicVO itemVO = (DynamicVO) ite.next();

            valorNacional = valorNacional.add(NFSeHelpper.calculaValorCargaTributaria(itemVO,itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.NACIONAL, null));
            valorFederal = valorFederal.add(NFSeHelpper.calculaValorCargaTributaria(itemVO,itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.FEDERAL, null));
            valorMunicipal = valorMunicipal.add(NFSeHelpper.calculaValorCargaTributaria(itemVO,itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.MUNICIPAL, null));
        }

        valores[0] = valorNacional;
        valores[1] = valorFederal;
        valores[2] = valorMunicipal;

        return valores;
    }

    /**
     * Same three loads in the same order as the header version, for one item only.
     */
    private static BigDecimal[] getValoresTributosPorItens(DynamicVO itemVO) throws Exception {
        BigDecimal valores[] = new BigDecimal[3];

        valores[0] = NFSeHelpper.calculaValorCargaTributaria(itemVO,itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.NACIONAL, null);
        valores[1] = NFSeHelpper.calculaValorCargaTributaria(itemVO,itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.FEDERAL, null);
        valores[2] = NFSeHelpper.calculaValorCargaTributaria(itemVO,itemVO.asDymamicVO("Produto"), TipoCargaMediaTributaria.MUNICIPAL, null);

        return valores;
    }

    /**
     * The parameter picks the mode; SEM_PROCESSAMENTO and any unknown value return the text
     * unchanged.
     */
    protected String processaQuebrasLinhaDescricao(String descricao) throws Exception {
        int processamento = MGECoreParameter.getParameterAsInt("metodo.processamento.quebras.linha.descricao.nfse");
        StringBuffer buf = new StringBuffer(descricao);

        switch (processamento) {
            case ProcessamentoDescricaoNFSE.EXCLUIR_CR:
                // CRLF must be reduced to LF before lone CRs become spaces. Otherwise "a\r\nb"
                // would turn into "a \nb". With this order, "a\r\nb\rc" becomes "a\nb c".
                StringUtils.replaceString("\r\n", "\n", buf, true);
                StringUtils.replaceString("\r", " ", buf, true);
                // Under EXCLUIR_CR, the entity &#xD; becomes a space while &#13; becomes a
                // newline.
                StringUtils.replaceString("&#xD;", " ", buf, true);
                StringUtils.replaceString("&#13;", "\n", buf, true);
                break;
            case ProcessamentoDescricaoNFSE.LINEARIZAR:
                // CRLF is replaced first so a Windows line break becomes one space, not two;
                // "a\r\nb\nc" becomes "a b c".
                StringUtils.replaceString("\r\n", " ", buf, true);
                StringUtils.replaceString("\r", " ", buf, true);
                StringUtils.replaceString("\n", " ", buf, true);
                StringUtils.replaceString("&#xD;", " ", buf, true);
                StringUtils.replaceString("&#13;", " ", buf, true);
                break;
        }

        return buf.toString();
    }

    /**
     * Values of the com.nfse.obsite.rps parameter held in paramDescricaoNFSe.
     */
    protected interface ConteudoDescricaoNFSe {
        int PADRAO = 0;
        int DESCRICAO_ITENS = 1;
        int DESCRICAO_E_OBS_ITENS = 2;
        int OBSERVACAO_DA_NOTA = 3;
        int OBSERVACAO_E_NATUREZA_DA_NOTA = 4;
        int DESCRICAO_E_OBS_ITENS_E_OBSERVACAO_DA_NOTA = 5;
    }

    /**
     * Values of the line-break parameter read by processaQuebrasLinhaDescricao.
     */
    protected interface ProcessamentoDescricaoNFSE {
        int SEM_PROCESSAMENTO = 0;
        int EXCLUIR_CR = 1;
        int LINEARIZAR = 2;
    }

    /**
     * Joins the standard observation (only when CODOBSPADRAO is positive and its text is
     * non-empty) and the header's own observation, separated by a newline when both exist. The
     * result has no leading separator, so callers that append it glue it to the preceding text.
     */
    protected String getObservacaoCabecalhoNota() throws Exception {
        StringBuilder obs = new StringBuilder();
        if (cabVO.asInt("CODOBSPADRAO") > 0) {
            if (obs.length() > 0) {
                obs.append("\n");
            }
            String textoObs = NFeUtils.removeCaracteresEspeciais(cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO"));
            if (StringUtils.isNotEmpty(textoObs)) {
                obs.append(textoObs.trim());
            }
        }

        if (cabVO.asString("OBSERVACAO") != null) {
            if (obs.length() > 0) {
                obs.append("\n");
            }

            String textoObs = NFeUtils.removeCaracteresEspeciais(cabVO.asString("OBSERVACAO"));
            obs.append(textoObs.trim());
        }

        return obs.toString();
    }

    /**
     * ISS taxation codes exposed to subclasses.
     */
    protected interface CodTributacaoIss {
        int TRIBUTADO = 0;
        int TRIBUTADO_RETIDO = 1;
        int ISENTO = 6;
        int NAO_TRIBUTADO = 7;
    }

    /**
     * Looks up the CNAE in the company's CNAE list only when the parameter is on and the code is
     * non-blank, comparing trimmed values. The first match supplies the locality for retained or
     * normal ISS, as issRetido selects. With no lookup, or no match, the result is INDETERMINADO.
     */
    protected String getLocalTributacao(BigDecimal codEmp, String cnae, boolean issRetido) throws Exception {
        if (StringUtils.getEmptyAsNull(cnae) != null && paramCidadeIssConfCnaeEmpresa) {
            FinderWrapper finder = new FinderWrapper("CNAEEmpresa", "this.CODEMP = ? AND trim(this.CNAE) = ?", new Object[] { codEmp, cnae.trim() });

            Collection cnaes = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            if (!cnaes.isEmpty()) {

                DynamicVO cnaeVO = (DynamicVO) cnaes.iterator().next();
                return issRetido? cnaeVO.asString("LOCTRIBRETIDO") : cnaeVO.asString("LOCTRIBNORMAL");
            }
        }

        return LocalTributacao.INDETERMINADO.getValue();
    }

    protected String getObservacaoItemNota(DynamicVO itemVO) throws Exception {
        return getObservacaoItemNota(itemVO.asInt("CODOBSPADRAO"), itemVO.asString("OBSERVACAO"));
    }

    /**
     * Each present part is prefixed with "; " and trimmed. For example, standard text "Obs A" and
     * item text "Obs B" give "; Obs A; Obs B". The combined text then passes through
     * removeCaracteresEspeciais.
     */
    protected String getObservacaoItemNota(int codObsPadrao, String observacao) throws Exception {
        StringBuilder obs = new StringBuilder();

        if (codObsPadrao > 0) {
            // The standard observation is loaded by primary key for every item that has one.
            DynamicVO obsPadVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });
            if (obsPadVO.asString("OBSERVACAO") != null) {
                obs.append("; ").append(obsPadVO.asString("OBSERVACAO").trim());
            }
        }

        if (observacao != null) {
            obs.append("; ").append(observacao.trim());
        }

        String textoObs = obs.toString();
        textoObs = NFeUtils.removeCaracteresEspeciais(textoObs);

        return textoObs;
    }

    /**
     * With the per-company parameter on, the TopNaturezaOperacaoMunicipio record for company and
     * TOP comes first. Only a missing record (FinderException) falls back to the TOP field. A
     * record with an empty code stays null and fails below. Without the parameter, the TOP field
     * is used directly. The code then goes through whichever validation the subclass enables and
     * through the conversion hook.
     */
    protected String getNaturezaOperacaoExigibilidade() throws Exception {
        String result = null;

        if (paramNATOPEISSTOPEMP) {
            try {
                final DynamicVO topNaturezaOperacaoMunicipioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TopNaturezaOperacaoMunicipio",
                        new Object[] { cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODTIPOPER") });

                result = StringUtils.getEmptyAsNull(topNaturezaOperacaoMunicipioVO.asString("CODNATOPER"));
            } catch (FinderException ex) {
                result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));
                if (result == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03914", new Exception("O parâmetro NATOPEISSTOPEMP está ativo e não existe configuração de Natureza de operação ISS por Empresa, e nem na TOP " + cabVO.asInt("CODTIPOPER") + "."));
                }
            }
        } else {
            result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));
        }

        if (result == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03915", new Exception("TOP " + cabVO.asInt("CODTIPOPER")
                    + " não possui o campo 'Natureza de operação ISS' informado. Faça a correção no cadastro de TOPs."));
        }
        
        // Top-company mode replaces the standard validation rather than adding to it; with
        // top-company mode on and its own validation off, nothing is validated.
        if (utilizaNaturezaOperacaoPorTopEmpresa()) {
            if (validaNaturezaOperacaoExigibilidadeTopEmpresa()) {
                validarNaturezaOperacaoExigibiliadeTopEmpresa(result);
            }
        } else if(validaNaturezaOperacaoExigibilidade()) {
            validarNaturezaOperacaoExigibiliade(result);
        }
        return converterNaturezaOperacaoExigibilidade(result);
    }

    /**
     * Identity by default; subclasses map the stored code to the provider's value after
     * validation.
     */
    protected String converterNaturezaOperacaoExigibilidade(String codigo) {
        return codigo;
    }
    
    /**
     * A zero Brazil-code parameter makes every record count as domestic; otherwise any city whose
     * state carries a different country code is foreign.
     */
    protected boolean ehPaisEstrangeiro(DynamicVO vo) {
        return paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL;
    }

    protected boolean ehTomadorEstrangeiro() {
        return ehPaisEstrangeiro(tomadorVO);
    }

    protected String getMunicipioPrestador() {
        return empresaVO.asString("Cidade.NOMECID");
    }

    protected String getCodigoMunicipioPrestador() {
        return String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"));
    }

    /**
     * Company names go through trocaCaracterPorEspaco, and phone and address through
     * removerCaractereresEspeciais. The e-mail is passed as stored.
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

    /**
     * Every text part turns empty into null before special characters are removed; the
     * municipality and country codes are written as decimal text.
     */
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
        endereco.setCodigoPais(String.valueOf(empresaVO.asInt("Cidade.UnidadeFederativa.CODPAIS")));

        return endereco;
    }

    /**
     * An empty CPF/CNPJ becomes null. The e-mail is set only when buscaEmailTomador found one, and
     * after ajustaEmail it can still be an empty string when every entry was blank.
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

        final String emails = buscaEmailTomador();
        if (emails != null) {
            pessoa.setEmail(ajustaEmail(emails));
        }

        return pessoa;
    }

    protected Endereco getEnderecoTomador() throws Exception {
        Endereco endereco = new Endereco();
        endereco.setTipoLogradouro(tomadorVO.asString("Endereco.TIPO"));
        endereco.setLogradouro(removerCaractereresEspeciais(tomadorVO.asString("Endereco.DESCRICAOCORREIO")));
        // When the postal description is missing, the street name is used, and a null name becomes
        // an empty string.
        if (endereco.getLogradouro() == null) {
            endereco.setLogradouro(StringUtils.getNullAsEmpty(tomadorVO.asString("Endereco.NOMEEND")));
        }
        endereco.setNumero(removerCaractereresEspeciais(tomadorVO.asString("NUMEND")));
        endereco.setComplemento(ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(tomadorVO.asString("COMPLEMENTO"))));
        endereco.setBairro(ComercialNFEUtils.trocaCaracterPorEspaco(tomadorVO.asString("Bairro.NOMEBAI")));
        endereco.setCodigoMunicipio(String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS")));
        endereco.setCodigoMunicipioSiafi(String.valueOf(tomadorVO.asInt("Cidade.CODMUNSIAFI")));
        endereco.setMunicipio(removerCaractereresEspeciais(tomadorVO.asString("Cidade.UnidadeFederativa.UF")));
        endereco.setUf(removerCaractereresEspeciais(tomadorVO.asString("Cidade.UnidadeFederativa.UF")));
        endereco.setCep(removerCaractereresEspeciais(tomadorVO.asString("CEP")));
        endereco.setCodigoPais(String.valueOf(tomadorVO.asInt("Cidade.UnidadeFederativa.CODPAIS")));

        return endereco;
    }

    /**
     * Empty input is turned into null before removal, so blank fields reach the Pessoa and
     * Endereco objects as whatever NFeUtils returns for null.
     */
    private String removerCaractereresEspeciais(String value) throws Exception {
        return NFeUtils.removeCaracteresEspeciais(StringUtils.getEmptyAsNull(value));
    }

    /**
     * Maps the code to its constant and fails with the descriptive error when the provider's
     * accepted list does not contain it; a code that maps to no constant gets the "must be filled"
     * wording.
     */
    protected void validarNaturezaOperacaoExigibiliade(final String codigo) throws Exception {
        NaturezaOperacaoExigibilidade escolhida = NaturezaOperacaoExigibilidade.getNaturezaOperacaoExigibilidade(codigo);
        List<NaturezaOperacaoExigibilidade> aceitas = getNaturezaOperacaoExigibilidadeAceitas();
        if (!aceitas.contains(escolhida)) {
            lancaErroNaturezaInvalida(getNaturezaOperacaoExigibilidadeAceitas(), codigo);
        }
    }

    /**
     * Message lists the city, the refused option (or a request to fill the field) and every
     * accepted description joined by "; ", then is registered and thrown.
     */
    private void lancaErroNaturezaInvalida(List<NaturezaOperacaoExigibilidade> naturezasAceitas, final String naturezaConfigurada) throws Exception {
        String cidade = cabVO.asString("Empresa.Cidade.NOMECID");
        NaturezaOperacaoExigibilidade naturezaOperacao = NaturezaOperacaoExigibilidade.getNaturezaOperacaoExigibilidade(naturezaConfigurada);

        StringBuilder stb = new StringBuilder();
        stb.append("Para a prefeitura de ");
        stb.append(cidade);
        if (naturezaOperacao == null) {
            stb.append(" deve ser informado o Cód. Natureza Oper. ISS");
        } else {
            stb.append(" não é aceito a opção \"");
            stb.append(naturezaOperacao.getDescricao());
        }
        stb.append("\". Altere o campo \"Cód. Natureza Oper. ISS (NFS-e)\" no cadastro da TOP.\n\n");

        stb.append("Opções aceitas: ");

        {
            boolean primeiro = true;
            for (NaturezaOperacaoExigibilidade natureza : naturezasAceitas) {
                if (!primeiro) {
                    stb.append("; ");
                } else {
                    primeiro = false;
                }
                stb.append(natureza.getDescricao());
            }
        }

        stb.append(".");
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03916", new Exception(stb.toString()));
    }

    /**
     * An empty regime becomes null. It is returned without validation when the provider allows
     * absence. Otherwise it goes through validation when enabled, and then through the conversion
     * hook, which may receive null when validation is off.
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

    /**
     * Default requires a regime; subclasses return true when the provider accepts none.
     */
    protected boolean permiteNaoInformarRegimeEspecial() {
        return false;
    }

    /**
     * Same pattern as the nature check: a code absent from the accepted list, or one that maps to
     * no constant, ends in a registered exception.
     */
    protected void validarRegimeEspecialTributacao(final String codigo) throws Exception {
        RegimeEspecial escolhido = RegimeEspecial.getRegimeEspecial(codigo);
        List<RegimeEspecial> aceitos = getRegimeEspecialAceitos();
        if (!aceitos.contains(escolhido)) {
            lancaErroRegimeEspecialInvalidado(aceitos, escolhido);
        }
    }

    /**
     * Identity by default; subclasses translate the stored regime code into the provider's value.
     */
    protected String converterRegimeEspecialTributacao(String codigo) {
        return codigo;
    }

    /**
     * Message names the company's city, the refused regime or a request to fill it, and every
     * accepted description joined by "; ".
     */
    private void lancaErroRegimeEspecialInvalidado(List<RegimeEspecial> regimesAceito, RegimeEspecial regimeEspecial) throws Exception {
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

        {
            boolean primeiro = true;
            for (RegimeEspecial regime : regimesAceito) {
                if (!primeiro) {
                    stb.append("; ");
                } else {
                    primeiro = false;
                }
                stb.append(regime.getDescricao());
            }
        }

        stb.append(".");
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03917", new Exception(stb.toString()));
    }

    protected boolean ehEmpresaSimplesNacional() {
        return empresaVO.asBoolean("SIMPLES");
    }

    /**
     * Builds one ItemServico per row of queServicos.sql on the caller's session. Each tax whose
     * *Nota flag is set has the summary base split across items in proportion to the item's net
     * value; the others are read from the item row. A final pass pushes any rounding gap between
     * the split bases and the summary base onto the item with the largest net value.
     */
    protected Collection<ItemServico> getItensServico(BigDecimal nuNota, JdbcWrapper jdbc, ResumoServicos resumoServicos) throws Exception {

        NativeSql queServicosNFSe = null;
        ResultSet queServicosNFSeRset = null;
        try {
            queServicosNFSe = new NativeSql(jdbc);
            queServicosNFSe.loadSql(GeradorXmlNfse.class, "queServicos.sql");
            queServicosNFSe.setNamedParameter("NUNOTA", nuNota);
            queServicosNFSeRset = queServicosNFSe.executeQuery();

            final ArrayList itensListaServico = new ArrayList();

            // Denominator of every proportional split: services total minus the unconditioned
            // discount.
            final double totalServicosComDesconto = resumoServicos.valorServicos - resumoServicos.valorDescontoIncodicionado;

            // Effective rates are derived once as summary value over summary base; for example,
            // COFINS 30.00 on a base of 1000.00 gives 0.03.
            final double aliqCOFINS = resumoServicos.valorCOFINS / resumoServicos.baseCOFINS;
            final double aliqPIS = resumoServicos.valorPIS / resumoServicos.basePIS;
            final double aliqCSLL = resumoServicos.valorCSLL / resumoServicos.baseCSLL;
            final double aliqINSS = resumoServicos.valorINSS / resumoServicos.baseINSS;
            final double aliqIRF = resumoServicos.valorIRF / resumoServicos.baseIRF;
            final double aliqISS = resumoServicos.valorISS / resumoServicos.baseISS;

            // aqui itera todos os itens fazendo o rateio e adicionando à coleção
            // até não haver mais itens.

            while (queServicosNFSeRset.next()) {
                final ItemServico itemServico = new ItemServico();
                itemServico.codTribMunIss = queServicosNFSeRset.getString("COD_MUN_SERVICO");
                itemServico.codProd = formatarCodProdItem(String.valueOf(queServicosNFSeRset.getInt("COD_LST_SERVICO")));
                itemServico.cnae = queServicosNFSeRset.getString("CNAE");
                itemServico.sequencia = String.valueOf(queServicosNFSeRset.getInt("SEQUENCIA"));
                itemServico.descricao = StringUtils.getNullAsEmpty(queServicosNFSeRset.getString("DESCR_SERVICO"));
                itemServico.codVol = queServicosNFSeRset.getString("CODVOL");
                itemServico.quantidade = String.valueOf(queServicosNFSeRset.getDouble("QTDNEG"));
                itemServico.valorUnitario = String.valueOf(queServicosNFSeRset.getDouble("VLRUNIT"));
                itemServico.valorDesconto = String.valueOf(queServicosNFSeRset.getDouble("VLRDESC"));
                // Item net value is the item total minus its discount; it is both the split weight
                // and the text stored in valorTotal.
                itemServico.vlrLiq = queServicosNFSeRset.getDouble("VLRTOT") - queServicosNFSeRset.getDouble("VLRDESC");
                itemServico.valorTotal = String.valueOf(itemServico.vlrLiq);
                itemServico.deducoesISS = queServicosNFSeRset.getDouble("DEDUCOES_ISS");

                // Caso o imposto não seja destacado na nota será recuperado do item e não rateado
                if (resumoServicos.cofinsNota) {
                    if (resumoServicos.baseCOFINS != 0.0) {
                        // Example: a 250.00 item out of 1000.00, with a COFINS base of 1000.00,
                        // gets a base of 250.00 and a value of 7.50 at rate 0.03.
                        itemServico.baseCOFINS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq, resumoServicos.baseCOFINS);
                        itemServico.valorCOFINS = BigDecimalUtil.getRoundedDouble(itemServico.baseCOFINS * aliqCOFINS, 2);
                    }
                } else {
                    itemServico.baseCOFINS = queServicosNFSeRset.getDouble("BASE_COF");
                    itemServico.valorCOFINS = queServicosNFSeRset.getDouble("VALOR_COF");
                }

                if (resumoServicos.csllNota) {
                    if (resumoServicos.baseCSLL != 0.0) {
                        itemServico.baseCSLL = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq, resumoServicos.baseCSLL);
                        itemServico.valorCSLL = BigDecimalUtil.getRoundedDouble(itemServico.baseCSLL * aliqCSLL, 2);
                    }
                } else {
                    itemServico.baseCSLL = queServicosNFSeRset.getDouble("BASE_CSL");
                    itemServico.valorCSLL = queServicosNFSeRset.getDouble("VALOR_CSL");
                }

                if (resumoServicos.pisNota) {
                    if (resumoServicos.basePIS != 0.0) {
                        itemServico.basePIS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq, resumoServicos.basePIS);
                        itemServico.valorPIS = BigDecimalUtil.getRoundedDouble(itemServico.basePIS * aliqPIS, 2);
                    }
                } else {
                    itemServico.basePIS = queServicosNFSeRset.getDouble("BASE_PIS");
                    itemServico.valorPIS = queServicosNFSeRset.getDouble("VALOR_PIS");
                }

                if (resumoServicos.irfNota) {
                    if (resumoServicos.baseIRF != 0.0) {
                        itemServico.baseIRF = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq, resumoServicos.baseIRF);
                        itemServico.valorIRF = BigDecimalUtil.getRoundedDouble(itemServico.baseIRF * aliqIRF, 2);
                    }
                } else {
                    itemServico.baseIRF = queServicosNFSeRset.getDouble("BASE_IRF");
                    itemServico.valorIRF = queServicosNFSeRset.getDouble("VALOR_IRF");
                }

                if (resumoServicos.inssNota) {
                    if (resumoServicos.baseINSS != 0.0) {
                        itemServico.baseINSS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq, resumoServicos.baseINSS);
                        itemServico.valorINSS = BigDecimalUtil.getRoundedDouble(itemServico.baseINSS * aliqINSS, 2);
                    }
                } else {
                    itemServico.baseINSS = queServicosNFSeRset.getDouble("BASE_INS");
                    itemServico.valorINSS = queServicosNFSeRset.getDouble("VALOR_INS");
                }

                if (resumoServicos.issNota) {
                    if (resumoServicos.baseISS != 0.0) {
                        itemServico.baseISS = aplicarRateioImposto(totalServicosComDesconto, itemServico.vlrLiq, resumoServicos.baseISS);
                        itemServico.valorISS = BigDecimalUtil.getRoundedDouble(itemServico.baseISS * aliqISS, 2);
                        // The per-item ISS rate is recomputed as a percentage from the rounded
                        // base and value; a base of 250.00 with 12.50 of ISS gives 5.00.
                        itemServico.aliqISS = achaAliquota(itemServico.baseISS, itemServico.valorISS);
                    }
                } else {
                    itemServico.baseISS = queServicosNFSeRset.getDouble("BASE_ISS");
                    itemServico.valorISS = queServicosNFSeRset.getDouble("VALOR_ISS");
                    itemServico.aliqISS = queServicosNFSeRset.getDouble("ALIQUOTA_ISS");
                }

                itensListaServico.add(itemServico);
            }

            // The correction runs only when at least one tax was split. The largest item is found
            // with a strict comparison, so among ties the first one read wins.
            if (resumoServicos.cofinsNota || resumoServicos.csllNota || resumoServicos.pisNota || resumoServicos.irfNota || resumoServicos.inssNota || resumoServicos.issNota) {
                double somaBasePis = 0.0;
                double somaBaseCofins = 0.0;
                double somaBaseCsll = 0.0;
                double somaBaseINSS = 0.0;
                double somaBaseIRF = 0.0;
                double somaBaseISS = 0.0;

                ItemServico itemComMaiorValor = null;
                for (final Iterator ite = itensListaServico.iterator(); ite.hasNext();) {
                    final ItemServico item = (ItemServico) ite.next();

                    somaBasePis += item.basePIS;
                    somaBaseCofins += item.baseCOFINS;
                    somaBaseCsll += item.baseCSLL;
                    somaBaseIRF += item.baseIRF;
                    somaBaseINSS += item.baseINSS;
                    somaBaseISS += item.baseISS;

                    if (itemComMaiorValor == null || item.vlrLiq > itemComMaiorValor.vlrLiq) {
                        itemComMaiorValor = item;
                    }
                }

                if (resumoServicos.cofinsNota) {
                    // The rounded sum is compared with the summary base, and the raw gap is taken
                    // from the largest item before its value is recomputed. Example: 1000.00 split
                    // over three equal items rounds to 333.33 each, a sum of 999.99, so the first
                    // item gets 333.34.
                    if (BigDecimalUtil.getRoundedDouble(somaBaseCofins, 2) != resumoServicos.baseCOFINS) {
                        // corrigindo a diferença no maior
                        itemComMaiorValor.baseCOFINS -= somaBaseCofins - resumoServicos.baseCOFINS;
                        itemComMaiorValor.valorCOFINS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseCOFINS * aliqCOFINS, 2);
                    }
                }

                if (resumoServicos.csllNota) {
                    if (BigDecimalUtil.getRoundedDouble(somaBaseCsll, 2) != resumoServicos.baseCSLL) {
                        itemComMaiorValor.baseCSLL -= somaBaseCsll - resumoServicos.baseCSLL;
                        itemComMaiorValor.valorCSLL = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseCSLL * aliqCSLL, 2);
                    }
                }

                if (resumoServicos.pisNota) {
                    if (BigDecimalUtil.getRoundedDouble(somaBasePis, 2) != resumoServicos.basePIS) {
                        itemComMaiorValor.basePIS -= somaBasePis - resumoServicos.basePIS;
                        itemComMaiorValor.valorPIS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.basePIS * aliqPIS, 2);
                    }
                }

                if (resumoServicos.irfNota) {
                    if (BigDecimalUtil.getRoundedDouble(somaBaseIRF, 2) != resumoServicos.baseIRF) {
                        itemComMaiorValor.baseIRF -= somaBaseIRF - resumoServicos.baseIRF;
                        itemComMaiorValor.valorIRF = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseIRF * aliqIRF, 2);
                    }
                }

                if (resumoServicos.inssNota) {
                    if (BigDecimalUtil.getRoundedDouble(somaBaseINSS, 2) != resumoServicos.baseINSS) {
                        itemComMaiorValor.baseINSS -= somaBaseINSS - resumoServicos.baseINSS;
                        itemComMaiorValor.valorINSS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseINSS * aliqINSS, 2);
                    }
                }

                if (resumoServicos.issNota) {
                    if (BigDecimalUtil.getRoundedDouble(somaBaseISS, 2) != resumoServicos.baseISS) {
                        itemComMaiorValor.baseISS -= somaBaseISS - resumoServicos.baseISS;
                        itemComMaiorValor.valorISS = BigDecimalUtil.getRoundedDouble(itemComMaiorValor.baseISS * aliqISS, 2);
                    }
                }

            }
            return itensListaServico;
        } finally {
            // Only the cursor and statement are released; the session belongs to the caller and
            // stays open.
            JdbcUtils.closeResultSet(queServicosNFSeRset);
            NativeSql.releaseResources(queServicosNFSe);
        }
    }

    /**
     * Identity by default; subclasses reformat the service list code written on each item.
     */
    protected String formatarCodProdItem(String codProd) {
        return codProd;
    }

    /**
     * Share of the item in the total, applied to the reference amount and rounded to two places;
     * 250 of 1000 applied to 80.00 gives 20.00.
     */
    private double aplicarRateioImposto(double valorTotalServicos, double valorTotalItem, double valorImpostoRef) {
        double indice = valorTotalItem / valorTotalServicos;
        return BigDecimalUtil.getRoundedDouble(valorImpostoRef * indice, 2);
    }

    /**
     * Percentage rate from value over base, rounded to two places; a zero base returns 0 instead
     * of dividing.
     */
    private double achaAliquota(double base, double valor) {
        if (base == 0.0) {
            return 0.0;
        }
        return BigDecimalUtil.getRoundedDouble((valor / base) * 100.0, 2);
    }

    /**
     * Returns "2" when the given city's IBGE code equals the company's and "1" otherwise.
     */
    protected String getLocalPrestacao(final DynamicVO cidadeVO) {
        return cidadeVO.asInt("CODMUNFIS") == codMunicipioPrestador() ? "2" : "1";
    }

    protected String getCodigoLocalPrestacao(final DynamicVO cidadeVO) {
        return String.valueOf(cidadeVO.asInt("CODMUNFIS"));
    }

    protected int codMunicipioTomador() {
        return tomadorVO.asInt("Cidade.CODMUNFIS");
    }

    protected int codMunicipioPrestador() {
        return empresaVO.asInt("Cidade.CODMUNFIS");
    }

    /**
     * A non-empty value is written with accent replacement. A null or empty value removes the
     * child found by the XPath, ignoring namespaces, so the template keeps no empty tag.
     */
    protected void setElementSeNuloRemove(Element base, final String xPath, final String valor) throws Exception {
        if (StringUtils.isNotEmpty(valor)) {
            setElementText(base, xPath, valor);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(base, xPath);
        }
    }

    /**
     * Loads the substituted note by primary key and copies its number, series, NFS-e number and
     * negotiation date. The RPS type comes from the current note's cupom check, not from the
     * substituted note's. A null key returns null.
     */
    protected IdentificacaoRPS getRpsSubstituido(BigDecimal nunotasub) throws Exception {
        if (nunotasub != null) {
            final DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunotasub });
            IdentificacaoRPS identificacaoRPS = new IdentificacaoRPS();
            identificacaoRPS.numero = notaVO.asBigDecimal("NUMNOTA") != null ? notaVO.asBigDecimal("NUMNOTA").toString() : null;
            identificacaoRPS.serie = notaVO.asString("SERIENOTA");
            identificacaoRPS.tipo = ehCupomFiscal() ? "3" : "1";
            identificacaoRPS.numeroNFSe = notaVO.asString("NUMNFSE");
            identificacaoRPS.dtEmissao = notaVO.asTimestamp("DTNEG");
            return identificacaoRPS;
        }
        return null;
    }

    protected boolean ehCupomFiscal() {
        // True when the series is exactly "CF" or the TOP flag CUPOMFISCAL is "S".
        return "CF".equals(cabVO.asString("SERIENOTA")) || "S".equals(cabVO.asString("TipoOperacao.CUPOMFISCAL"));
    }

    /**
     * Método que obtem a identificação do RPS da NFSe Substituida apartir da nota REF NUNOTASUB,
     * quando a cidade da empresa possui substituição de NFS-e.
     */
    protected IdentificacaoRPS getRPSSubstituido() throws Exception {
        IdentificacaoRPS rps = null;

        final BigDecimal nunotasub = cabVO.asBigDecimalOrZero("NUNOTASUB");

        // A missing NUNOTASUB reads as zero, which means the note replaces nothing.
        boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);

        final DynamicVO cidadeVO = cabVO.asDymamicVO("Empresa.Cidade");

        CidadeComSubstituicaoNfse cidadeComSubstituicaoNfse = new CidadeComSubstituicaoNfse(cidadeVO);

        boolean essaCidadeTemSubstituicaoDeNfse = cidadeComSubstituicaoNfse.isSubstituicaoNfse();

        // Both conditions are required; without substitution support in the company's city the
        // method returns null even for a note that references another one.
        if (ehNotaSubstituta && essaCidadeTemSubstituicaoDeNfse) {
            rps = getRpsSubstituido(nunotasub);
        }

        return rps;
    }

    /**
     * Maps the summary's taxation locality to a city record. INDETERMINADO goes through the
     * overridable hook, CIDADE_PRESTACAO prefers the header city over the company city, and the
     * prestador and tomador codes pick those cities. Any other value yields null.
     */
    protected DynamicVO getCidadePrestacaoVO(ResumoServicos resumoServicos) {

        DynamicVO cidadePrestacaoVO = null;

        if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.localTributacao)) {
            cidadePrestacaoVO = getCidadePrestacaoLocalIndeterminado(resumoServicos);
        } else if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(resumoServicos.localTributacao)){
            cidadePrestacaoVO = cabVO.asDymamicVO("Cidade") != null ? cabVO.asDymamicVO("Cidade") : empresaVO.asDymamicVO("Cidade");
        } else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(resumoServicos.localTributacao)){
            cidadePrestacaoVO = empresaVO.asDymamicVO("Cidade");
        } else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.localTributacao)){
            cidadePrestacaoVO = tomadorVO.asDymamicVO("Cidade");
        }

        return cidadePrestacaoVO;
    }

    /**
     * Default for an undetermined locality is the partner's city; subclasses can choose
     * differently using the summary.
     */
    protected DynamicVO getCidadePrestacaoLocalIndeterminado(ResumoServicos resumo) {
        return tomadorVO.asDymamicVO("Cidade");
    }

    /**
     * A positive header CODCID selects the header city's IBGE and DMS codes; otherwise both come
     * from the partner's city.
     */
    protected CodigoMunicipio getCodMunicipioPrestacao() {
        CodigoMunicipio municipioFiscal = new CodigoMunicipio();

        if(cabVO.asInt("CODCID")>0){
            municipioFiscal.setCodigoIBGE(cabVO.asInt("Cidade.CODMUNFIS"));
            municipioFiscal.codigoDMS = cabVO.asInt("Cidade.CODMUNDMS");
        } else {
            municipioFiscal.setCodigoIBGE(tomadorVO.asInt("Cidade.CODMUNFIS"));
            municipioFiscal.codigoDMS = tomadorVO.asInt("Cidade.CODMUNDMS");
        }

        return municipioFiscal;
    }

    /**
     * Holder for a municipality's IBGE and DMS codes; codigoDMS has no setter and is written
     * directly by the enclosing class.
     */
    protected static class CodigoMunicipio {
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
    }

    /**
     * Reads the company's NFSE setting as an integer. Non-numeric text and null both make parseInt
     * throw NumberFormatException, which is caught, so those cases return 0.
     */
    protected int getTipoAmbiente() {
        String tipoAmbiente = empresaVO.asString("EmpresaFinanceiro.NFSE");
        int tipo = 0;
        try {
            tipo = Integer.parseInt(tipoAmbiente);
        } catch (NumberFormatException e) { }

        return tipo;
    }

    /**
     * Inner (non-static) class, so instances can only be created through a generator;
     * getRpsSubstituido fills it from the substituted note.
     */
    protected class IdentificacaoRPS {
        protected String numero;
        protected String serie;
        protected String tipo;
        protected String numeroNFSe;
        protected Timestamp dtEmissao;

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
     * Relies on Double.toString, so 1234.5 becomes "1234,5", 10.0 becomes "10,0", and values from
     * 10^7 upward appear in exponent form such as "1,0E7".
     */
    protected String alteraPontoPorVirgula(double valor) {
        return Double.valueOf(valor).toString().replace(".", ",");
    }

    /**
     * Picks the incidence municipality code from the taxation locality. An undetermined locality
     * uses the partner's city when ISS is retained and the company's city otherwise.
     * CIDADE_PRESTACAO uses the header city when its code is non-zero and the partner's otherwise.
     * Unknown values return null.
     */
    protected String getCodMunicipioIncidencia(ResumoServicos resumoServicos) throws Exception {
        String codMunicipio = null;
        final Pessoa prestador = getDadosPrestador();
        final DynamicVO tomadorVO = cabVO.asDymamicVO("Parceiro");

        if(LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.localTributacao)){
            if (resumoServicos.issRetido) {
                codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
            } else {
                codMunicipio = prestador.getEndereco().getCodigoMunicipio();
            }
        } else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(resumoServicos.localTributacao)){
            codMunicipio = prestador.getEndereco().getCodigoMunicipio();
        } else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.localTributacao)){
            codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
        } else if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(resumoServicos.localTributacao)){
            codMunicipio = cabVO.asInt("Cidade.CODMUNFIS") != 0 ? String.valueOf(cabVO.asInt("Cidade.CODMUNFIS")) : String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
        }

        return codMunicipio;
    }

    /**
     * Resolves the ISS operation-nature code for the given header with the same lookup order and
     * errors as getNaturezaOperacaoExigibilidade, but without validation or conversion, and trims
     * the result. The parameter switch is still the instance field loaded with the other
     * parameters.
     */
    protected String getCodigoNaturezaOperacaoISS(final DynamicVO cabVO) throws Exception {
        String result = null;

        if (paramNATOPEISSTOPEMP) {
            try {
                final DynamicVO topNaturezaOperacaoMunicipioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TopNaturezaOperacaoMunicipio",
                        new Object[] { cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODTIPOPER") });

                result = StringUtils.getEmptyAsNull(topNaturezaOperacaoMunicipioVO.asString("CODNATOPER"));
            } catch (FinderException ex) {
                result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));
                if (result == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03918", new Exception("O parâmetro NATOPEISSTOPEMP está ativo e não existe configuração de Natureza de operação ISS por Empresa, e nem na TOP " + cabVO.asInt("CODTIPOPER") + "."));
                }
            }
        } else {
            result = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.CODNATOPERISS"));
        }

        if (result == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03919", new Exception("TOP " + cabVO.asInt("CODTIPOPER")
                    + " não possui o campo 'Natureza de operação ISS' informado. Faça a correção no cadastro de TOPs."));
        }

        return result.trim();

    }

    /**
     * Same flow as gerarRPS, except the substitution template is loaded and preencheSubstituicao
     * fills it; parameters are loaded before the template work.
     */
    public Document gerarSubstituicao(int indiceRps) throws Exception {
        this.indiceRps = indiceRps;

        JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
        this.carregarParametros();
        try {
            final Document xmlDoc = getTemplateSubstituicao();
            rpsElement = xmlDoc.getRootElement();
            preencheSubstituicao(jdbc, xmlDoc);
            XMLUtils.cleanDocument(xmlDoc);
            return xmlDoc;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Fills the replaced NFS-e identification and the cancellation code inside the
     * SubstituicaoNfse element, then hands the whole document to preencheDadosRPS so the subclass
     * writes the new RPS into the same tree.
     */
    protected void preencheSubstituicao(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        final Element rootElem = xmlDoc.getRootElement();

        final Element SubElem = getSubstituicaoElement(rootElem);

        Element infSubstituicaoElem = XMLUtils.SimpleXPath.selectSingleNode(SubElem, "Pedido/InfPedidoCancelamento");

        preencherIdentificacaoSubstituicao(SubElem);

        // The default code is empty, so the element is written with empty text unless a subclass
        // overrides codigoCancelamentoSubstituicaoNfse.
        setElementText(infSubstituicaoElem, ".//CodigoCancelamento", codigoCancelamentoSubstituicaoNfse());

        preencheDadosRPS(jdbc, xmlDoc);

    }

    /**
     * Default path finds the first SubstituicaoNfse at any depth; subclasses whose templates
     * differ override it.
     */
    protected Element getSubstituicaoElement(final Element rootElem) {
        return XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//SubstituicaoNfse");
    }

    /**
     * Requires NUNOTASUB on the header. It writes the replaced note's NFS-e number, the company's
     * CNPJ and municipal registration, and the IBGE code from getCodMunicipioPrestacao, which is
     * the header city or else the partner's city.
     */
    protected void preencherIdentificacaoSubstituicao(final Element subElem) throws Exception {
        final BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");

        IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);

        setElementText(subElem, ".//IdentificacaoNfse/Numero", rpsSubstituido.numeroNFSe);
        setElementText(subElem, ".//IdentificacaoNfse/CpfCnpj/Cnpj", empresaVO.asString("CGC"));
        setElementText(subElem, ".//IdentificacaoNfse/InscricaoMunicipal", empresaVO.asString("INSCMUN"));
        setElementText(subElem, ".//IdentificacaoNfse/CodigoMunicipio", String.valueOf(getCodMunicipioPrestacao().getCodigoIBGE()));
    }

    /**
     * Default cancellation code for substitution is empty; subclasses supply the provider's code.
     */
    protected String codigoCancelamentoSubstituicaoNfse() {
        return "";
    }

    /**
     * Treats the password as Base64 when it decodes and the decoded text (built with the platform
     * default charset) is accepted as JDOM element text. Otherwise any exception leaves the input
     * unchanged. Null is returned as null.
     */
    protected String decodeBase64SenhaNFSe(final String senhaNFSe) throws Exception {

        String result = senhaNFSe;

        if (senhaNFSe != null) {
            try {
                // Se o conteúdo está em Base64, então é está codificado e deve ser decodificado
                final String decodedStr = new String(Base64Impl.decode(senhaNFSe));
                // Verifica se o valor decodificado é aceito como texto de um elemento XML
                final Element testElem = new Element("test");
                testElem.setText(decodedStr);

                // Se chegou até aqui, não houve problemas e foi possivel converter o valor
                result = decodedStr;
            } catch (Exception ex) {

            }
        }

        return result;
    }

    /**
     * Set by the caller before generation; subclasses read the lot number from the field.
     */
    public void setNumeroLote(BigDecimal numeroLote) {
        this.numeroLote = numeroLote;
    }

    public BigDecimal getNumeroLote() {
        return numeroLote;
    }

    /**
     * Set by the caller; stored as-is in sequenciaRps.
     */
    public void setSequenciaRps(int sequencia) {
        this.sequenciaRps = sequencia;
    }

    public int getSequenciaRps() {
        return this.sequenciaRps;
    }

    /**
     * String.valueOf on a null UF yields the text "null" rather than null.
     */
    protected String getUFPorCodMunicipio(DynamicVO cidadeVO) {
        return String.valueOf(cidadeVO.asString("UnidadeFederativa.UF"));
    }

    /**
     * Default answers false; subclasses with a dedicated substitution service return true.
     */
    public boolean temServicoEspecificoSubstituicaoNfse() {
        return false;
    }

    /**
     * Trims the product description and, only for DESCRICAO_E_OBS_ITENS, appends the item
     * observations. The result is cut to 250 characters and trimmed, so the mode that also adds
     * the note observation gets the description alone here.
     */
    protected String montarDiscriminacaoItem(String descrProduto, int codObsPadrao, String observacao) throws Exception {
        StringBuilder buf = new StringBuilder();
        buf.append(descrProduto.trim());

        if (paramDescricaoNFSe == ConteudoDescricaoNFSe.DESCRICAO_E_OBS_ITENS) {
            buf.append(getObservacaoItemNota(codObsPadrao, observacao));
        }

        return buf.substring(0, Math.min(250, buf.length())).trim();
    }
    
    /**
     * Default keeps the standard nature validation; returning true switches
     * getNaturezaOperacaoExigibilidade to the top-company rules.
     */
    protected boolean utilizaNaturezaOperacaoPorTopEmpresa() {
        return false;
    }
    
    // Caso seja necessário validar a nova natureza da operação, deverá ser criado uma lista de constantes para cada cidade validada
    protected boolean validaNaturezaOperacaoExigibilidadeTopEmpresa() {
        return false;
    }
    
    /**
     * Appends the company's IBGE code to the configured code before the lookup; code "1" with
     * municipality 1234567 looks up "1-1234567". The error message looks up the raw code without
     * the suffix.
     */
    protected void validarNaturezaOperacaoExigibiliadeTopEmpresa(final String codigo) throws Exception {
        final String codigoResolvido = codigo + "-" + codMunicipioPrestador();
        final NaturezaOperacaoExigibilidadeTopEmpresa escolhida = NaturezaOperacaoExigibilidadeTopEmpresa.getNaturezaOperacaoExigibilidadeTopEmpresa(codigoResolvido);
        final List<NaturezaOperacaoExigibilidadeTopEmpresa> aceitas = getNaturezaOperacaoExigibilidadeTopEmpresaAceitas();
        if (!aceitas.contains(escolhida)) {
            lancaErroNaturezaTopEmpresaInvalida(getNaturezaOperacaoExigibilidadeTopEmpresaAceitas(), codigo);
        }
    }
    
    /**
     * Default returns null; a subclass that enables top-company validation must return a list
     * here, because the check calls contains on it.
     */
    protected List<NaturezaOperacaoExigibilidadeTopEmpresa> getNaturezaOperacaoExigibilidadeTopEmpresaAceitas() {
        return null;
    }
    
    /**
     * Message names the company's city and either the refused option or a request to configure it,
     * then lists every accepted description joined by "; ".
     */
    private void lancaErroNaturezaTopEmpresaInvalida(List<NaturezaOperacaoExigibilidadeTopEmpresa> naturezasTopEmpresaAceitas, final String naturezaTopEmpresaConfigurada) throws Exception {
        final String cidade = cabVO.asString("Empresa.Cidade.NOMECID");
        final NaturezaOperacaoExigibilidadeTopEmpresa naturezaTopEmpresaOperacao = NaturezaOperacaoExigibilidadeTopEmpresa.getNaturezaOperacaoExigibilidadeTopEmpresa(naturezaTopEmpresaConfigurada);

        final StringBuilder stb = new StringBuilder();
        stb.append("Para a prefeitura de ");
        stb.append(cidade);
        if (naturezaTopEmpresaOperacao == null) {
            stb.append(" é necessário configurar a Natureza da Operação. ");
        } else {
            stb.append(" não é aceito a opção \"");
            stb.append(naturezaTopEmpresaOperacao.getDescricao());
            stb.append("\". ");
        }
        stb.append("Altere a configuração da Natureza da Operação no cadastro da TOP, aba \"Natureza da Operação ISS/Município\".\n\n");

        stb.append("Opções aceitas: ");

        {
            boolean primeiro = true;
            for (NaturezaOperacaoExigibilidadeTopEmpresa naturezaTopEmpresa : naturezasTopEmpresaAceitas) {
                if (!primeiro) {
                    stb.append("; ");
                } else {
                    primeiro = false;
                }
                stb.append(naturezaTopEmpresa.getDescricao());
            }
        }

        stb.append(".");
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03920", new Exception(stb.toString()));
    }

    /**
     * Writes the company's tax regime code as decimal text.
     */
    protected String getCodRegimeTributacao() {
        return Integer.toString(empresaVO.asInt("CODREGTRIB"));
    }

}
