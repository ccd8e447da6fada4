/*
 * Validates and adjusts a company's fiscal and financial settings record as it is saved, through
 * the framework's persistence hooks. beforeInsert runs every check on the new record, while
 * beforeUpdate runs most checks only when one of their trigger fields appears in ModifingFields,
 * then adds side effects: WMS stock checks, an XML backup of the old SPED formula fields,
 * AlteracaoCadastralEnotas rows, an NFS-e service update and tax-table cleanup when a tax-model
 * company is linked. afterInsert and afterUpdate check the accounting-contact fields, and
 * afterInsert also runs two SQL scripts for the new company. Any failed rule throws an exception
 * built by SKError.registry, which stops the save. SENHASMTPXML goes through MptsYcrVOUtil.before
 * when saved and MptsYcrVOUtil.afterLoad when loaded.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfe.Empresa;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.connection.MeldariaMsNfse;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.Ambiente;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.EmissaoNFSeProduto;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.entity.empresa.MeldariaNfseEmpresaModel;
import br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums.StatusCredenciaisEnum;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.MptsYcrVOUtil;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.nfe.util.CryptUtil;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReinfUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Has no instance fields; every hook reads what it needs from the PersistenceEvent, and the
 * private helpers take the record's DynamicVO as their only state.
 */
public class EmpresaFinanceiroListener extends PersistenceEventAdapter {

    /**
     * Runs every check on a new record in a fixed order, and the first one that throws stops all
     * later ones. Some steps change the VO before it is written: GERARTAXFINEMBNFE and
     * CONICMSMAJFCPINT go from "N" to null, SENHANFSE is Base64-encoded, LIVRO1PARA1TGFITE gets a
     * default, CREDICMSCST60AM is forced to "N" outside AM, and SENHASMTPXML is passed to
     * MptsYcrVOUtil.before.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        // The event VO is the record about to be inserted, so properties set on it here are the
        // values that get written.
        DynamicVO vo = (DynamicVO) event.getVo();

        // Runs first, so every later step already sees null rather than "N" in this field.
        this.resolveGerarTaxFinEmbNfe(vo);

        //VALIDAR A GERAÇÃO DO ICMS NORMAL DE OPERAÇÃO PROPRIA A RECOLHER AO FINANCEIRO
        validarAbaGeracaoFinICMS(vo);
        //VALIDAR A GERAÇÃO DO IPI A RECOLHER AO FINANCEIRO
        validarAbaGeracaoFinIPI(vo);

        // A null value passes, and zero passes because only values below zero are rejected; for
        // example -0.5 fails with CORE_E05027 and 0 is accepted.
        if (vo.getProperty("MAXDEBINDENIZ") != null && vo.asBigDecimal("MAXDEBINDENIZ").floatValue() < 0.0F) {
            throw SKError
                    .registry(TSLevel.ERROR, "CORE_E05027",
                            new Exception("O campo '% Máx.Débito de Indenização' não pode ser negativo."));
        }
        // Same rule as the debit field above, but with its own error code, CORE_E05028.
        if (vo.getProperty("MAXCREDINDENIZ") != null && vo.asBigDecimal("MAXCREDINDENIZ").floatValue() < 0.0F) {
            throw SKError
                    .registry(TSLevel.ERROR, "CORE_E05028",
                            new Exception("O campo % 'Máx.Crédito de Indenização' não pode ser negativo."));
        }
        // Only the NFE values "1" and "2" turn on the IPI CST and NFC-e checks; any other value,
        // null included, skips both.
        if ("1".equals(vo.asString("NFE")) || "2".equals(vo.asString("NFE"))) {
            // On insert this helper is given both IPI CST codes; beforeUpdate instead checks each
            // code for null itself, and only when NFE or that code changes.
            ComercialUtils.validaCstIpiInformada(vo.asBigDecimal("CSTIPIENT"), vo.asBigDecimal("CSTIPISAI"));

            // The NFC-e checks run only when the installation holds at least one of the optional
            // licences tested in temLicencaNFCe.
            if (temLicencaNFCe()) {
                // Verificação de campos NFC-e obrigatórios.
                validaCamposNFCe(vo);
            }
        }
        // The clear-text NFS-e password is replaced by its Base64 form before storage. An empty
        // value is left unchanged.
        if (StringUtils.isNotEmpty(vo.getProperty("SENHANFSE"))) {
            vo.setProperty("SENHANFSE", Base64Impl.encode(vo.asString("SENHANFSE").getBytes()).trim());
        }
        this.validaCamposFiscal(vo);

        validacoesAgendaServicos(vo);

        this.validaCamposCTe(vo);

        this.validaAmbienteHomologacaoNFSeSP(event, vo);

        this.validaPrazoCancelamento(vo);

        this.validaPrazoCancelamentoCTe(vo);

        this.validaConfigEConect(vo);

        this.mptsYcr(vo);

        this.validaEfd(vo);

        //Seta a opção 'S' em LIVRO1PARA1TGFITE por padrão para novos cadastros da Empresa
        if (vo.getProperty("LIVRO1PARA1TGFITE") == null) {
            vo.setProperty("LIVRO1PARA1TGFITE", "S");
        }

        // Does not throw; it may only send a client event, so the checks after it always run.
        validaSCP(vo);

        // A missing AMBIENTEREINF is read as zero, so the string "0" is passed to ReinfUtils for
        // validation.
        ReinfUtils.validarTipoAmbiente(vo.asBigDecimalOrZero("AMBIENTEREINF").toString());

        // Visits all eight adjustment-model fields; validarModeloAjuste returns at once for any
        // field that is null or zero, so only filled fields cost a database lookup.
        for (ModeloAjuste modeloAjuste : ModeloAjuste.values()) {
            validarModeloAjuste(vo, modeloAjuste);
        }

        validaCampoIcmsMajorado(vo);

        validacoesDescricaoNFSe(vo);

        validaPreenchimentoCodEmpOrigMovFin(vo);

        validaCampoRedDifalBcPisCof(vo);

        validaEnvioInutilizacaoExclusaoNota(vo);

        validaFETHAB(vo);

        validaUFComplementoRestICMSST(vo);

        this.validaVersaoCTe(vo);

        this.validaPrefixoSerieNfse(vo);

        this.validaCREDICMSCST60AM(vo);

        this.validaCamposASeremConvertidosPrefeitura(vo);
    }

    /**
     * Returns true if any one of the four optional codes is licensed; the || chain stops at the
     * first match, so later codes are not queried.
     */
    private boolean temLicencaNFCe() {
        return SASUtil.temOpcional("30648")
                || SASUtil.temOpcional("30649")
                || SASUtil.temOpcional("20481")
                || SASUtil.temOpcional("20488");
    }

    /**
     * Enforces the link between activity type and establishment classification, and only when
     * TIPOATIVIDADE is filled. Type 0 requires CODCLASSIFESTAB and type 1 forbids it; any other
     * type passes.
     */
    private void validaEfd(DynamicVO vo) throws Exception {

        BigDecimal tipoAtividade = vo.asBigDecimal("TIPOATIVIDADE");
        BigDecimal codClassifEstab = vo.asBigDecimal("CODCLASSIFESTAB");


        if (tipoAtividade != null) {

            // The data-dictionary description is fetched only to build the error text, for example
            // "0 - <description>". It is looked up even when the record then passes.
            String tipoAtivStr = DataDictionaryUtils.getFieldOptionPorValor("TGFEMP", "TIPOATIVIDADE", tipoAtividade.toString()).getDescription();

            if (tipoAtividade.intValue() == 0 && codClassifEstab == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06801",
                        new Exception("O campo 'Tipo de Atividade' está igual a '" + tipoAtividade + " - " + tipoAtivStr
                                + "', nesse caso o campo 'Cód. de Classificação do Estabelecimento' não pode ficar vazio."));
            }

            if (tipoAtividade.intValue() == 1 && codClassifEstab != null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06802",
                        new Exception("O campo 'Tipo de Atividade' está igual a '" + tipoAtividade + " - " + tipoAtivStr
                                + "', nesse caso o campo 'Cód. de Classificação do Estabelecimento' não pode ser preenchido."));
            }
        }
    }

    /**
     * Loads the parent Empresa by this record's CODEMP to read its state. Outside AM the flag is
     * always overwritten with "N"; in AM the user's value is kept. Both hooks call this at the
     * end, so nothing set earlier can keep the flag on outside AM.
     */
    private void validaCREDICMSCST60AM(DynamicVO vo) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // The CODEMP primary key links this record to the Empresa entity, so the parent company
        // must already exist when an insert reaches this point.
        DynamicVO empresaVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", vo.asBigDecimal("CODEMP"));
        Empresa empresa = new Empresa(empresaVo);

        if (!"AM".equals(empresa.getUf())) {
            vo.setProperty("CREDICMSCST60AM", "N");
        }
    }

    /**
     * For a company whose city has CODMUNFIS 2304400, CAMCONVPREF may not be "NR" or "R". A
     * company without a city reads as zero and skips the check. This throws a plain Exception, so
     * it carries no registered error code.
     */
    private void validaCamposASeremConvertidosPrefeitura(DynamicVO vo) throws Exception {

        BigDecimal codMunFis = vo.asBigDecimalOrZero("Empresa.Cidade.CODMUNFIS");

        if (codMunFis.compareTo(BigDecimal.valueOf(2304400L)) == 0) {
            if ("NR".equals(vo.asString("CAMCONVPREF")) || "R".equals(vo.asString("CAMCONVPREF"))) {
                throw new Exception("Para este municipio só é permitido a opção de 'Cód. Natureza Oper. ISS'");
            }
        }
    }

    /**
     * VERSAOCTE holds the version times one hundred, as the messages show: 400 for 4.0 and 300 for
     * 3.0. Version 400 with ENVIOSINCRONOCTE "N" fails. Version 300 with "S" fails unless the
     * company's UF is in the isSvcRs list. Other versions, or a null version, pass.
     */
    private void validaVersaoCTe(DynamicVO vo) throws Exception {

        BigDecimal versaoCTe = vo.asBigDecimal("VERSAOCTE");
        String envioSicronoCTe = vo.asString("ENVIOSINCRONOCTE");

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // The Empresa record is loaded even when VERSAOCTE is null. It is needed only for the UF
        // used in the version 300 branch.
        DynamicVO empresaVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", vo.asBigDecimal("CODEMP"));
        Empresa empresa = new Empresa(empresaVo);

        if (versaoCTe != null) {
            // Worked case: VERSAOCTE 400 with ENVIOSINCRONOCTE "N" throws CORE_E05031. The same
            // version with "S" passes, and so does a null sync flag.
            if (versaoCTe.compareTo(new BigDecimal(400)) == 0 && "N".equals(envioSicronoCTe)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05031",
                        new Exception("A versão 4.0 do CT-e só permite o envio de modo síncrono do XML. Dessa forma, o campo \"Usar modo síncrono para envio do XML\" deve estar habilitado."));
            } else if (versaoCTe.compareTo(new BigDecimal(300)) == 0 && !isSvcRs(empresa.getUf()) && "S".equals(envioSicronoCTe)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05031",
                        new Exception("A versão 3.0 do CT-e só permite o envio de modo assíncrono do XML. Dessa forma, o campo \"Usar modo síncrono para envio do XML\" deve estar desmarcado."));
            }
        }
    }

    /**
     * Requires a national NFS-e series prefix from "80" to "89" once REGAPURTRIBSN is filled. The
     * check is skipped when the city's CODMUNFIS appears in the parameter
     * cod.ibge.utilizam.nfse.nacional.broker.
     */
    private void validaPrefixoSerieNfse(DynamicVO empVo) throws Exception {

        String codIbge = StringUtils.getNullAsEmpty(empVo.asBigDecimal("Empresa.Cidade.CODMUNFIS"));
        String prefixoSerie = empVo.asString("PREFIXSERIENACIONAL");
        String regApurTrib = empVo.asString("REGAPURTRIBSN");
        // The match is an exact string comparison against ten literals. So "85" passes, while "8",
        // "085", "90" and null all fail.
        boolean isPrefixoSerieValido = Arrays.asList("80", "81", "82", "83", "84", "85", "86", "87", "88", "89").contains(prefixoSerie);
        // The parameter test uses String.contains, a substring search. For example, a parameter
        // value "3550308,4106902" exempts the code 3550308.
        if (StringUtils.isNotEmpty(regApurTrib) && (StringUtils.isEmpty(prefixoSerie) || !isPrefixoSerieValido) && !MGECoreParameter.getParameterAsString("cod.ibge.utilizam.nfse.nacional.broker").contains(codIbge)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07891", new Exception("O campo Prefixo Série NFS-e Padrão Nacional deve ser preenchido com um valor entre 80 e 89"));
        }
    }

    /**
     * Splits the fixed UF list on ", " and tests whether the given UF is one of the entries. A
     * null or unknown UF returns false.
     */
    private boolean isSvcRs(String uf) {

        String listUf = "AC, AL, AM, BA, CE, DF, ES, GO, MA, PA, PB, PI, RJ, RN, RO, SC, SE, TO";

        if (StringUtils.isNotEmpty(listUf)) {
            return Arrays.asList(listUf.split(", ")).contains(uf);
        }
        return false;
    }

    /**
     * When CALCFETHAB is "S", the company's state needs a TSIUFU row whose DTINIVALID..DTFIMVALID
     * range contains today's date.
     */
    private void validaFETHAB(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("CALCFETHAB"))) {
            // The query selects the constant 1, so the result is 1 when a matching row exists and
            // null or zero otherwise. The parameters bind, in order, the company's CODUF and
            // today's timestamp.
            BigDecimal countIndice = NativeSql.getBigDecimal("1", "TSIUFU",
                    "CODUF = ? AND ? BETWEEN DTINIVALID AND DTFIMVALID",
                    vo.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODUF"), new Timestamp(TimeUtils.getToday()));

            if (BigDecimalUtil.isNullOrZero(countIndice)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06803", new Exception(
                                "Não foi encontrada uma unidade fiscal cadastrada com validade para este período." + System.lineSeparator() +
                                        "Verifique se há unidade fiscal para calculo do FETHAB cadastrado na tela ESTADOS."
                        )
                );
            }
        }
    }

    /**
     * Stores null instead of "N", so an unchecked box and a field that was never set end up with
     * the same stored value.
     */
    private void validaCampoIcmsMajorado(DynamicVO vo) {
        if ("N".equals(vo.asString("CONICMSMAJFCPINT"))) {
            vo.setProperty("CONICMSMAJFCPINT", null);
        }
    }

    /**
     * The DIFAL deduction flag "S" needs the base ICMS deduction to be anything other than "N".
     * For example, REDICMSBCPISCONFINS null with REDDIFALBCPISCOF "S" passes, while "N" fails.
     */
    private void validaCampoRedDifalBcPisCof(DynamicVO vo) throws Exception {
        if ("S".equals(vo.asString("REDDIFALBCPISCOF")) && "N".equals(vo.asString("REDICMSBCPISCONFINS"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06804",
                    new Exception("O campo 'Deduzir DIFAL junto com o ICMS na BC do PIS e COFINS?' só pode estar marcado se o campo 'Deduzir valor do ICMS na BC do PIS e COFINS?' estiver diferente de 'Não Deduz'")
            );
        }
    }

    /**
     * Without a justification, the number-voiding flag "S" is rejected. With a justification, its
     * length is checked even when the flag is off.
     */
    private void validaEnvioInutilizacaoExclusaoNota(DynamicVO vo) throws Exception {
        if (StringUtils.isEmpty(vo.asString("JUSINUTNOTAEXC"))) {
            if ("S".equals(vo.asString("ENVINUTNOTAEXC"))) {
                throw SKError.registry(TSLevel.ERROR,
                        "CORE_E06806",
                        new Exception("Quando o campo 'Enviar inutilização de numeração na exclusão da nota (NF-e/NFC-e/CT-e)' está marcado, o campo 'Justificativa da inutilização de numeração na exclusão da nota (NF-e/NFC-e/CT-e)' tem que ser informado.")
                );
            }
        } else if (vo.asString("JUSINUTNOTAEXC").length() < 15) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06805",
                    new Exception("O campo 'Justificativa da inutilização de numeração na exclusão da nota (NF-e/NFC-e/CT-e)' deve possuir pelo menos 15 caracteres.")
            );
        }
    }

    /**
     * Rejects TIPOENVIOCTE "C" together with CONTINGENCIACTE "E". Every other pair of values
     * passes.
     */
    private void validaCamposCTe(DynamicVO vo) throws Exception {
        if ("C".equals(vo.asString("TIPOENVIOCTE")) && "E".equals(vo.asString("CONTINGENCIACTE"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05031",
                    new Exception("O campo \"Envio em Contingência\" igual a \"Não usar contingência\" não pode ser usado quando o campo \"Tipo de Envio CT-e\" é igual a \"Sempre pela contingência\".")
            );
        }
    }

    /**
     * Public, and the first step of both beforeInsert and beforeUpdate. It only rewrites "N" to
     * null and never throws.
     */
    public void resolveGerarTaxFinEmbNfe(DynamicVO vo) throws Exception {
        if ("N".equals(vo.asString("GERARTAXFINEMBNFE"))) {
            vo.setProperty("GERARTAXFINEMBNFE", null);
        }
    }

    /**
     * On update most checks run only when their trigger fields are modified, so a stored value
     * that is invalid but unchanged does not block unrelated edits. The ICMS and IPI financial
     * checks, validaVersaoCTe, validaCREDICMSCST60AM and validaCamposASeremConvertidosPrefeitura
     * run on every update.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();
        // The old VO holds the values before this update; the WMS checks and the SPED backup read
        // from it, not from the new values.
        DynamicVO oldVo = (DynamicVO) event.getOldVO();

        this.resolveGerarTaxFinEmbNfe(vo);

        //VALIDAR A GERAÇÃO DO ICMS NORMAL DE OPERAÇÃO PROPRIA A RECOLHER AO FINANCEIRO
        validarAbaGeracaoFinICMS(vo);
        //VALIDAR A GERAÇÃO DO IPI A RECOLHER AO FINANCEIRO
        validarAbaGeracaoFinIPI(vo);

        // Unlike on insert, a negative value that was already stored is not checked again unless
        // this field is being changed.
        if (modFields.isModifing("MAXDEBINDENIZ")
                && vo.getProperty("MAXDEBINDENIZ") != null
                && vo.asBigDecimal("MAXDEBINDENIZ").floatValue() < 0.0F) {
            throw SKError
                    .registry(TSLevel.ERROR, "CORE_E05032",
                            new Exception("O campo '% Máx.Débito de Indenização' não pode ser negativo."));
        }
        if (modFields.isModifing("MAXCREDINDENIZ")
                && vo.getProperty("MAXCREDINDENIZ") != null
                && vo.asBigDecimal("MAXCREDINDENIZ").floatValue() < 0.0F) {
            throw SKError
                    .registry(TSLevel.ERROR, "CORE_E05033",
                            new Exception("O campo % 'Máx.Crédito de Indenização' não pode ser negativo."));
        }

        if ("1".equals(vo.asString("NFE")) || "2".equals(vo.asString("NFE"))) {
            // Changing NFE to "1" or "2" while CSTIPIENT is empty fails here, even though the CST
            // field itself was not touched.
            if (modFields.isModifingAny("NFE,CSTIPIENT")
                    && vo.asBigDecimal("CSTIPIENT") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05034",
                        new Exception("Código Sit.Trib.IPI Entrada deve ser informado."));
            }
            if (modFields.isModifingAny("NFE,CSTIPISAI")
                    && vo.asBigDecimal("CSTIPISAI") == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05035",
                        new Exception("Código Sit.Trib.IPI Saída deve ser informado."));
            }
            // The NFC-e contingency rules are checked again when NFE or CONTINGENCIANFCE changes,
            // but only with an NFC-e licence.
            if (modFields.isModifingAny("NFE,CONTINGENCIANFCE") && temLicencaNFCe()) {
                // Verifica se as informações da NFC-e estão corretas.
                validaCamposNFCe(vo);
            }
        }

        // WMS control can be turned off only while TGWEST shows no pending entries or stock for
        // the EMPDESTINOWMS company. SQL SUM over no rows gives NULL, which getFloat reads as 0,
        // so a company with no TGWEST rows passes.
        if (modFields.isModifing("UTILIZAWMS") && vo.asString("UTILIZAWMS").equals("N")) {
            JdbcWrapper jdbc = event.getJdbcWrapper();

            // The session is opened on the event's own JdbcWrapper, so the query runs in the
            // connection of the save in progress.
            jdbc.openSession();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.addParameter(vo.asBigDecimal("EMPDESTINOWMS"));
            ResultSet rset = nativeSql.executeQuery("SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) FROM TGWEST WHERE CODEMP = ?");
            if (rset.next()) {
                if (rset.getFloat(1) > 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05036",
                            new Exception("Existe estoque no WMS para esta empresa. Uma empresa só pode deixar de ser controlada pelo WMS, quando não existir mais estoque para esta empresa no WMS."));
                }
            }
        }

        // When the WMS destination company changes, the stock of the previous destination, read
        // from oldVo, must be zero. A first-time assignment, where the old value is null, is not
        // checked.
        if (modFields.isModifing("EMPDESTINOWMS") && oldVo.asBigDecimal("EMPDESTINOWMS") != null) {
            JdbcWrapper jdbc = event.getJdbcWrapper();

            jdbc.openSession();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.addParameter(oldVo.asBigDecimal("EMPDESTINOWMS"));
            ResultSet rset = nativeSql.executeQuery("SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) FROM TGWEST WHERE CODEMP = ?");
            if (rset.next()) {
                if (rset.getFloat(1) > 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05037",
                            new Exception("Existe estoque no WMS para empresa: " + oldVo.getProperty("EMPDESTINOWMS") + ". Para alterar a empresa destino do WMS, o estoque atual desta empresa deve estar zerado."));
                }
            }
        }

        // When the storage and picking address changes, stock is summed over every address whose
        // ENDERECO starts with the old address's ENDERECO, through LIKE with an appended '%'.
        // Stock in sub-addresses therefore also blocks the change.
        if (modFields.isModifing("CODENDWMS") && oldVo.asBigDecimal("CODENDWMS") != null) {
            JdbcWrapper jdbc = event.getJdbcWrapper();

            jdbc.openSession();
            NativeSql nativeSqlEnd = new NativeSql(jdbc);
            nativeSqlEnd.addParameter(oldVo.asBigDecimal("CODENDWMS"));
            ResultSet rset = nativeSqlEnd.executeQuery(
                    "SELECT (SUM(EST.ENTRPENDVOLPAD + EST.ESTOQUEVOLPAD))" +
                            "FROM TGWEST EST, TGWEND E WHERE EST.CODEND = E.CODEND " +
                            "AND (E.ENDERECO LIKE (SELECT ENDERECO || '%' FROM TGWEND WHERE CODEND = :CODEND))");
            if (rset.next()) {
                if (rset.getFloat(1) > 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05038",
                            new Exception("Existe estoque no WMS para o endereço que você está tentando alterar. Para alterar o local p/ Armazenagem e Separação, o estoque atual neste endereço deve estar zerado."));
                }
            }
        }

        // The e-Conect operation types and default location are checked again only when one of
        // those four fields changes.
        if (modFields.isModifingAny("TOPRECARGACELECONECT,TOPNFCEECONECT,TOPSATECONECT,LOCALPADECONECT")) {
            this.validaConfigEConect(vo);
        }

        // The fiscal range checks run when any of their three fields changes, and all three are
        // checked together.
        if ((modFields.isModifing("TPLIGACAO")) || (modFields.isModifing("CODGRUPOTENSAO")) || (modFields.isModifing("TPASSINANTE"))) {
            this.validaCamposFiscal(vo);
        }

        // The new password is Base64-encoded only when SENHANFSE itself is being changed, so a
        // stored value is not encoded a second time on unrelated updates.
        if (modFields.isModifing("SENHANFSE") && StringUtils.isNotEmpty(vo.getProperty("SENHANFSE"))) {
            vo.setProperty("SENHANFSE", Base64Impl.encode(vo.asString("SENHANFSE").getBytes()).trim());
            // The field value was replaced inside the hook, so the modified-fields set is flagged
            // with setReavaliate(true).
            modFields.setReavaliate(true);
        }

        if (modFields.isModifingAny("HORAINICIAL,HORAFINAL,INTERVALO,QTDLIMITEMES")) {
            validacoesAgendaServicos(vo);
        }

        if (modFields.isModifingAny("TIPOENVIOCTE,CONTINGENCIACTE")) {
            this.validaCamposCTe(vo);
        }

        // The São Paulo homologation check runs only when the NFSE environment field changes.
        if (modFields.isModifing("NFSE")) {
            this.validaAmbienteHomologacaoNFSeSP(event, vo);
        }

        if (modFields.isModifing("PRZREGCANNOTA") || modFields.isModifing("PRZTOLCANNOTA")) {
            this.validaPrazoCancelamento(vo);
        }

        if (modFields.isModifing("PRAZORCANCCTE") || modFields.isModifing("PRAZOTCANCCTE")) {
            this.validaPrazoCancelamentoCTe(vo);
        }

        if (modFields.isModifing("TPOEMPRESA")) {
            this.validaSCP(vo);
        }

        if (modFields.isModifing("AMBIENTEREINF")) {
            ReinfUtils.validarTipoAmbiente(vo.asBigDecimalOrZero("AMBIENTEREINF").toString());
        }

        if (modFields.isModifing("SENHASMTPXML")) {
            this.mptsYcr(vo);
        }

        if (modFields.isModifing("TIPOATIVIDADE") || modFields.isModifing("CODCLASSIFESTAB")) {
            this.validaEfd(vo);
        }

        // Only the adjustment-model fields that changed in this update are validated, not all
        // eight as on insert.
        for (ModeloAjuste modeloAjuste : ModeloAjuste.values()) {
            if (modFields.isModifing(modeloAjuste.getCampo())) {
                this.validarModeloAjuste(vo, modeloAjuste);
            }
        }

        if (modFields.isModifing("CONICMSMAJFCPINT")) {
            this.validaCampoIcmsMajorado(vo);
        }

        if (modFields.isModifingAny("NFSEOBSITERPS,QTDCARNFSEOBSITERPS")) {
            validacoesDescricaoNFSe(vo);
        }

        if (modFields.isModifingAny("EMPCENTRALMOVFIN,CODEMPORIGMOVFIN")) {
            validaPreenchimentoCodEmpOrigMovFin(vo);
        }

        if (modFields.isModifingAny("REDICMSBCPISCONFINS,REDDIFALBCPISCOF")) {
            validaCampoRedDifalBcPisCof(vo);
        }

        if (modFields.isModifingAny("ENVINUTNOTAEXC,JUSINUTNOTAEXC")) {
            validaEnvioInutilizacaoExclusaoNota(vo);
        }

        if (modFields.isModifingAny("CALCFETHAB")) {
            validaFETHAB(vo);
        }

        if (modFields.isModifingAny("PRODEPE")) {
            validaUFProdepe(vo);
        }

        if (modFields.isModifing("COMPLRESTITUICAOICMSST")) {
            validaUFComplementoRestICMSST(vo);
        }

        // Any change to an NFS-e registration field adds an AlteracaoCadastralEnotas row, but only
        // when the parent Empresa has an EMPIDENOTAS. The row has TIPO "E", that id and the
        // current time. The field list matches the one verificaERealizaAtualizacaoCadastralEnotas
        // checks after an insert.
        if (event.getModifingFields().isModifingAny("REGAPURTRIBSN,REGIMEESPTRIBISS,CODEMPMATRIZNFSE,NFSE,AEDFE,TOKENNFSE,USUARIONFSE,SENHANFSE")) {
            DynamicVO empVo = vo.asDymamicVO("Empresa");
            if (StringUtils.isNotEmpty(empVo.asString("EMPIDENOTAS"))) {
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

                DynamicVO varVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AlteracaoCadastralEnotas");

                varVO.setProperty("TIPO", "E");
                varVO.setProperty("ID", empVo.asString("EMPIDENOTAS"));
                varVO.setProperty("DHALTER", TimeUtils.getNow());

                entityFacade.createEntity("AlteracaoCadastralEnotas", (EntityVO) varVO);
            }
        }

        // When any SPED formula field changes, its previous values are first written to an XML
        // file. A write failure throws and aborts the update.
        if (event.getModifingFields().isModifingAny("VLRUNITICMSOP,VLRICMSOPANT,VLRSTOPANT,VLRSTFCPOPANT,VLRUNITMERC,CODRESPRETC180,VLRSTC180,VLRBASESTC180")) {
            backupFormulasSped((DynamicVO) event.getOldVO());
        }

        // Runs on every update, not only when the CT-e fields change, so a saved combination that
        // this check rejects blocks unrelated edits until it is corrected.
        this.validaVersaoCTe(vo);

        if (event.getModifingFields().isModifingAny("PREFIXSERIENACIONAL,REGAPURTRIBSN")) {
            this.validaPrefixoSerieNfse(vo);
        }


        // When the NFS-e environment changes and the credential STATUS equals CONFIGURADAS, the
        // new environment is sent to the NFS-e service. The message also carries the company's
        // CNPJ from Empresa.CGC and its city's CODMUNFIS.
        if (modFields.isModifing("NFSE") && (vo.asInt("STATUS") == StatusCredenciaisEnum.CONFIGURADAS.getStatus())) {

            MeldariaNfseEmpresaModel empModel = new MeldariaNfseEmpresaModel();
            Ambiente ambienteModel = new Ambiente();
            ambienteModel.setAmbiente(vo.asString("NFSE"));
            EmissaoNFSeProduto nfseModel = new EmissaoNFSeProduto(ambienteModel);
            empModel.setCnpj(vo.asString("Empresa.CGC"));
            empModel.setEmissaoNFeProduto(nfseModel);
            Endereco endereco = new Endereco();
            endereco.setCodigoCidade(vo.asInt("Empresa.Cidade.CODMUNFIS"));
            empModel.setEndereco(endereco);

            MeldariaMsNfse.getInstance().atualizarEmpresa(empModel);

        }

        // When checkout support is installed and CODEMPIMPOSTO is set to a positive value, that
        // target company must not itself point to another tax-model company. For example, linking
        // company 5 to company 3 is allowed if company 3's CODEMPIMPOSTO is 0 or null, and
        // rejected if it is 7.
        JdbcWrapper jdbc = event.getJdbcWrapper();
        if (CheckoutUtil.temCheckoutInstalado(jdbc) && modFields.isModifing("CODEMPIMPOSTO") &&
                vo.asBigDecimalOrZero("CODEMPIMPOSTO").intValue() > 0) {

            boolean empModFiscalEhValida = validaEmpModFiscal(jdbc, vo.asBigDecimal("CODEMPIMPOSTO").intValue());

            if (!empModFiscalEhValida) {
                throw SKError.registry(TSLevel.ERROR, null,
                        new Exception("Esta empresa possui Empresa modelo para o cálculo de imposto. Não é permitido o vinculo dela!"));
            }

            // After the link passes, this company's rows are cleared from three tax tables and a
            // TFXADE row is written. This happens inside the same update, on the event's
            // connection.
            this.limparImpostos(jdbc, vo.asBigDecimal("CODEMP").intValue());
        }

        // Runs on every update, so the AM rule is applied again even when neither the flag nor the
        // company changed.
        this.validaCREDICMSCST60AM(vo);

        this.validaCamposASeremConvertidosPrefeitura(vo);
    }

    /**
     * Returns true when the given company is free to act as a tax model. It starts from ZERO, so a
     * company with no row counts as valid. A null or zero CODEMPIMPOSTO also counts as valid, and
     * any other value returns false.
     */
    private boolean validaEmpModFiscal(JdbcWrapper jdbc, Integer codEmp) {

        try {
            NativeSql queTFXIPV = new NativeSql(jdbc);
            queTFXIPV.appendSql("SELECT CODEMPIMPOSTO FROM TGFEMP WHERE CODEMP = :CODEMP");
            queTFXIPV.setNamedParameter("CODEMP", codEmp);
            ResultSet rset = queTFXIPV.executeQuery();

            BigDecimal codEmpImposto = BigDecimal.ZERO;

            // If several rows came back, the loop would keep the value from the last one.
            while (rset.next()) {
                codEmpImposto = rset.getBigDecimal("CODEMPIMPOSTO");
            }

            return codEmpImposto == null || codEmpImposto.intValue() == 0;

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(EmpresaFinanceiroListener.class.getSimpleName())
                    .log(Level.SEVERE, "Erro validar empresa como modelo fiscal.\n", ex.getMessage());
        }
        return false;
    }

    /**
     * Runs three deletes and then the insert, in that order. Each helper catches and logs its own
     * exception, so one failure does not stop the later steps or the update.
     */
    private void limparImpostos(JdbcWrapper jdbc, Integer empresa) {
        this.removeFromTFXIPV(jdbc, empresa);
        this.removeFromTFXIVD(jdbc, empresa);
        this.removeFromTFXIHE(jdbc, empresa);
        this.insertTFXADE(jdbc, empresa);
    }

    /**
     * Deletes every TFXIPV row whose CODEMP matches the company. Resources are released in finally
     * whether or not the delete succeeds.
     */
    private void removeFromTFXIPV(JdbcWrapper jdbc, Integer codEmp) {

        NativeSql queTFXIPV = null;

        try {

            queTFXIPV = new NativeSql(jdbc);
            queTFXIPV.appendSql("DELETE FROM TFXIPV WHERE CODEMP = :CODEMP");
            queTFXIPV.setNamedParameter("CODEMP", codEmp);
            queTFXIPV.executeUpdate();

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(EmpresaFinanceiroListener.class.getSimpleName())
                    .log(Level.SEVERE, "Erro ao remover registro da TFXIPV\n", ex.getMessage());
        } finally {
            NativeSql.releaseResources(queTFXIPV);
        }
    }

    /**
     * Same pattern as removeFromTFXIPV, for TFXIVD keyed by CODEMP.
     */
    private void removeFromTFXIVD(JdbcWrapper jdbc, Integer codEmp) {

        NativeSql queTFXIVD = null;

        try {

            queTFXIVD = new NativeSql(jdbc);
            queTFXIVD.appendSql("DELETE FROM TFXIVD WHERE CODEMP = :CODEMP");
            queTFXIVD.setNamedParameter("CODEMP", codEmp);
            queTFXIVD.executeUpdate();

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(EmpresaFinanceiroListener.class.getSimpleName())
                    .log(Level.SEVERE, "Erro ao remover registro da TFXIVD\n", ex.getMessage());
        } finally {
            NativeSql.releaseResources(queTFXIVD);
        }
    }

    /**
     * Same pattern as the other deletes, except that TFXIHE is matched on its EMPRESAS column.
     */
    private void removeFromTFXIHE(JdbcWrapper jdbc, Integer codEmp) {

        NativeSql queTFXIHE = null;

        try {

            queTFXIHE = new NativeSql(jdbc);
            queTFXIHE.appendSql("DELETE FROM TFXIHE WHERE EMPRESAS = :CODEMP");
            // The company code is bound as text, for example "12" for company 12, because EMPRESAS
            // is compared to a string here.
            queTFXIHE.setNamedParameter("CODEMP", String.valueOf(codEmp));
            queTFXIHE.executeUpdate();

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(EmpresaFinanceiroListener.class.getSimpleName())
                    .log(Level.SEVERE, "Erro ao remover registro da TFXIHE\n", ex.getMessage());
        } finally {
            NativeSql.releaseResources(queTFXIHE);
        }
    }

    /**
     * Writes a TFXADE row that names TIMPOSTO and a condition string. For company 12, STRPK
     * becomes "CODEMPRESA = 12".
     */
    private void insertTFXADE(JdbcWrapper jdbc, Integer codEmp) {

        NativeSql queTFXADE = null;

        try {

            queTFXADE = new NativeSql(jdbc);
            queTFXADE.appendSql("INSERT INTO TFXADE (NOMETAB, STRPK) VALUES (:TABELA, :CONDICAO)");
            queTFXADE.setNamedParameter("TABELA", "TIMPOSTO");
            queTFXADE.setNamedParameter("CONDICAO", String.format("CODEMPRESA = %d", codEmp));
            queTFXADE.executeUpdate();

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(EmpresaFinanceiroListener.class.getSimpleName())
                    .log(Level.SEVERE, "Erro ao inserir registro na TFXADE\n", ex.getMessage());
        } finally {
            NativeSql.releaseResources(queTFXADE);
        }
    }

    /**
     * Writes the pre-update SPED formula values to an XML file in the repository. The root is
     * CONFIGSPED, with one child element per field, holding that field's old value as a string.
     */
    private void backupFormulasSped(DynamicVO oldVO) throws Exception {

        Document xmlBackupFormulasSped = XMLUtils.buildDocumentFromString("<CONFIGSPED/>");

        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "VLRUNITICMSOP", oldVO.asString("VLRUNITICMSOP"));
        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "VLRICMSOPANT", oldVO.asString("VLRICMSOPANT"));
        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "VLRSTOPANT", oldVO.asString("VLRSTOPANT"));
        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "VLRSTFCPOPANT", oldVO.asString("VLRSTFCPOPANT"));
        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "VLRUNITMERC", oldVO.asString("VLRUNITMERC"));
        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "CODRESPRETC180", oldVO.asString("CODRESPRETC180"));
        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "VLRSTC180", oldVO.asString("VLRSTC180"));
        XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), "VLRBASESTC180", oldVO.asString("VLRBASESTC180"));

        // The file name combines CODEMP with the current time in ddMMyyyy-HHmmss form. For
        // example, company 12 gets a name starting with "EMP_12_" and ending in ".xml".
        String fileName = "EMP_" + oldVO.asInt("CODEMP") + "_" + TimeUtils.getNow("ddMMyyyy-HHmmss") + ".xml";

        File repoFile = null;
        File folder = null;
        try {
            // The nested folder path sits under the repository base folder, and mkdirs creates any
            // missing parts of it.
            folder = new File(SWRepositoryUtils.getBaseFolder().getAbsolutePath(), "Livros Fiscais/Formulas SPED/Empresa/");
            folder.mkdirs();

            repoFile = new File(folder.getAbsoluteFile(), fileName);


            // The XML text is turned into bytes with the platform default charset before FileUtils
            // writes them.
            FileUtils.writeByteArrayToFile(repoFile, XMLUtils.documentToString(xmlBackupFormulasSped).getBytes());

        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06807",
                    new Exception("Erro ao salvar no repositório:" + folder.getAbsolutePath() + " o arquivo " + fileName)
            );
        }
    }

    /**
     * Checks the e-Conect settings only when optional 30676 is licensed. The else-if chain
     * inspects only the first filled field, in the order TOPNFCEECONECT, TOPRECARGACELECONECT,
     * TOPSATECONECT, LOCALPADECONECT, so later fields are not checked while an earlier one is set.
     * At most one message is built, and any message throws CORE_E05039.
     */
    private void validaConfigEConect(DynamicVO vo) throws Exception {
        if (SASUtil.temOpcional("30676")) {
            StringBuilder msgErro = new StringBuilder();
            if (vo.asBigDecimal("TOPNFCEECONECT") != null) {
                BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TOPNFCEECONECT"));
                DynamicVO tipOperVO = ComercialUtils.getTipoOperacao(codTipOper);
                String tipMov = tipOperVO.asString("TIPMOV");
                int codModDoc = tipOperVO.asInt("CODMODDOC");

                // The NFC-e operation type must have TIPMOV "V" and CODMODDOC 65; failing either
                // one adds the message.
                if ((!"V".equals(tipMov)) || (codModDoc != 65)) {
                    msgErro.append(I18nServerSideBundle.getString("msgTopEConect", EmpresaFinanceiroListener.class))
                            .append(" \"")
                            .append(codTipOper)
                            .append("\" ")
                            .append(I18nServerSideBundle.getString("msgTopNFCeEConect", EmpresaFinanceiroListener.class));
                }
            } else if (vo.asBigDecimal("TOPRECARGACELECONECT") != null) {
                // The phone-recharge operation type is checked only when the NFC-e field is empty.
                BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TOPRECARGACELECONECT"));
                DynamicVO tipOperVO = ComercialUtils.getTipoOperacao(codTipOper);
                String tipMov = tipOperVO.asString("TIPMOV");
                int codModDoc = tipOperVO.asInt("CODMODDOC");

                // The recharge operation type must have TIPMOV "I" and CODMODDOC 55.
                if ((!"I".equals(tipMov)) || (codModDoc != 55)) {
                    msgErro.append(I18nServerSideBundle.getString("msgTopEConect", EmpresaFinanceiroListener.class))
                            .append(" \"")
                            .append(codTipOper)
                            .append("\" ")
                            .append(I18nServerSideBundle.getString("msgTopRecargaCelEConect", EmpresaFinanceiroListener.class));
                }
            } else if (vo.asBigDecimal("TOPSATECONECT") != null) {
                BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("TOPSATECONECT"));
                DynamicVO tipOperVO = ComercialUtils.getTipoOperacao(codTipOper);
                String tipMov = tipOperVO.asString("TIPMOV");
                int codModDoc = tipOperVO.asInt("CODMODDOC");

                // The SAT operation type must have TIPMOV "V" and CODMODDOC 59.
                if ((!"V".equals(tipMov)) || (codModDoc != 59)) {
                    msgErro.append(I18nServerSideBundle.getString("msgTopEConect", EmpresaFinanceiroListener.class))
                            .append(" \"")
                            .append(codTipOper)
                            .append("\" ")
                            .append(I18nServerSideBundle.getString("msgTopSATEConect", EmpresaFinanceiroListener.class));
                }
            } else if (vo.asBigDecimal("LOCALPADECONECT") != null) {
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                DynamicVO localVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro",
                        new Object[]{vo.asBigDecimal("LOCALPADECONECT")});

                // The default location must exist in LocalFinanceiro, and neither ANALITICO nor
                // ATIVO may be "N". A null in either flag is accepted.
                if ((localVO == null) || ("N".equals(localVO.asString("ANALITICO"))) || ("N".equals(localVO.asString("ATIVO")))) {
                    msgErro.append(I18nServerSideBundle.getString("msgLocaPadEconect", EmpresaFinanceiroListener.class));
                }
            }
            if (!StringUtils.isEmpty(msgErro.toString())) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05039", new Exception(msgErro.toString()));
            }
        }
    }

    /**
     * Range checks for three utility-billing codes; each null or empty value is skipped. TPLIGACAO
     * must be 1 to 3 and TPASSINANTE 1 to 6, compared after intValue(), which drops any fraction,
     * so 3.5 is treated as 3.
     */
    private void validaCamposFiscal(DynamicVO empVO) throws Exception {
        BigDecimal tpLigacao = empVO.asBigDecimal("TPLIGACAO");
        if ((tpLigacao != null)
                && ((tpLigacao.intValue() < 1) || (tpLigacao.intValue() > 3))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05040", new PersistenceException("Valor do campo \"Cód.Tipo de Ligação\" deve estar entre 1 e 3."));
        }
        if ((StringUtils.getEmptyAsNull(empVO.asString("CODGRUPOTENSAO")) != null)) {

            int codGrupoTensao = 0;
            try {
                // CODGRUPOTENSAO is text, so "07" parses to 7 and passes. A non-numeric value such
                // as "A1" throws the same range error as "15".
                codGrupoTensao = Integer.parseInt(empVO.asString("CODGRUPOTENSAO"));
            } catch (Exception e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05041", new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14."));
            }

            if ((codGrupoTensao < 1) || (codGrupoTensao > 14)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05041", new PersistenceException("Valor do campo \"Cód.Grupo de Tensão\" deve estar entre 01 e 14."));
            }
        }
        BigDecimal tpAssinante = empVO.asBigDecimal("TPASSINANTE");
        if ((tpAssinante != null)
                && ((tpAssinante.intValue() < 1) || (tpAssinante.intValue() > 6))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05042", new PersistenceException("Valor do campo \"Cód.Tipo de Assinante\" deve estar entre 1 e 6."));
        }
    }

    /**
     * Runs only when SAS is present, the profile is JivaW and product 20455 is licensed. Hours
     * must lie from 0 to 24, with start not after end; equal start and end pass. QTDLIMITEMES must
     * be from 30 to 365, both ends included.
     */
    private void validacoesAgendaServicos(DynamicVO vo) throws Exception {
        if (MGEUtils.isSasPresent() && ApplicationProfileManager.getInstance().isJivaW()) {

            Map licences = SASComm.getLicensedProducts();

            if (licences != null && licences.containsKey("20455")) {

                if (vo.asInt("HORAINICIAL") < 0 || vo.asInt("HORAFINAL") < 0) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05043", new Exception("Valor dos campos 'Hora inicial' e 'Hora final' não podem ser menores do que 0(zero)."));
                }

                if (vo.asInt("HORAINICIAL") > vo.asInt("HORAFINAL")) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05044", new Exception("'Hora inicial' deve ser menor do que a 'Hora final'."));
                }

                if (vo.asInt("HORAFINAL") > 24) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05045", new Exception("Valor do campo 'Hora final' não podem ser maior do que 24 horas."));
                }

                if (vo.asInt("QTDLIMITEMES") < 30 || vo.asInt("QTDLIMITEMES") > 365) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05046", new Exception("Valor do campo 'Limite de dias p/ histórico' não pode ser menor do que 30 dias e nem maior do que 365 dias."));
                }

            }
        }
    }

    /**
     * Called whenever PRODEPE changes, whatever its new value is. So outside PE even clearing the
     * field fails; the UF is read through the Empresa.Cidade.UnidadeFederativa path.
     */
    private void validaUFProdepe(DynamicVO vo) throws Exception {
        String uFMInhaEmpresa = vo.asString("Empresa.Cidade.UnidadeFederativa.UF");
        if (!"PE".equals(uFMInhaEmpresa)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06808", new Exception("O campo Beneficiário de Incentivo PRODEPE/FUNCRESCE é utilizado somente para empresas cujo a cidade é de estado de Pernambuco."));
        }
    }

    /**
     * Rejects the pair TIPOENVIONFE "C" with CONTINGENCIANFE "N"; every other pair passes.
     */
    private void validaCamposNFe(DynamicVO empVO) throws Exception {
        if (("C".equals(empVO.asString("TIPOENVIONFE")))
                && ("N".equals(empVO.asString("CONTINGENCIANFE")))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05047", new Exception("Configuração conflitante nos campos 'Tipo de Envio NF-e' e 'Envio em Contingência'."));
        }
    }

    /**
     * Applies only when the NFS-e environment is "2". It reads the company's city code with a
     * TSIEMP to TSICID join on CODEMP. If the code is São Paulo's, the save is rejected.
     */
    private void validaAmbienteHomologacaoNFSeSP(PersistenceEvent event, DynamicVO vo) throws Exception {
        if ("2".equals(vo.asString("NFSE"))) {

            JdbcWrapper jdbc = event.getJdbcWrapper();
            NativeSql nativeSql = null;

            // Opens a session on the event's JdbcWrapper so the lookup runs in the same connection
            // as the save.
            jdbc.openSession();

            nativeSql = new NativeSql(jdbc);

            nativeSql.appendSql(" SELECT CID.CODMUNFIS ");
            nativeSql.appendSql(" \tFROM TSIEMP EMP ");
            nativeSql.appendSql("   \tINNER JOIN TSICID CID  ON   CID.CODCID = EMP.CODCID ");
            nativeSql.appendSql(" WHERE EMP.CODEMP = :CODEMP ");

            nativeSql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));

            ResultSet rset = nativeSql.executeQuery();

            // Código IBGE de São Paulo/SP
            if (rset.next() && rset.getInt(1) == 3550308) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05048", new Exception("O município de São Paulo não possui ambiente de homologação para emissão de NFS-e."));
            }

            rset.close();
        }
    }

    /**
     * The tolerance deadline must be zero or at least the regulatory deadline; nulls count as
     * zero. For example, regulatory 24 with tolerance 12 fails, while tolerance 0 or 24 passes.
     */
    private void validaPrazoCancelamento(DynamicVO vo) throws Exception {
        BigDecimal prazoRegCancelamento = vo.asBigDecimalOrZero("PRZREGCANNOTA");
        BigDecimal prazoTolCancelamento = vo.asBigDecimalOrZero("PRZTOLCANNOTA");
        if (prazoTolCancelamento.doubleValue() < prazoRegCancelamento.doubleValue() && prazoTolCancelamento.doubleValue() != 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05049",
                    new Exception("O campo 'Prazo com Tolerância p/ Cancelamento de Nota (Horas)' deve ser zero ou maior ou igual ao campo 'Prazo Regulamentar p/ Cancelamento de Nota (Horas)'."));
        }
    }

    /**
     * Same rule as validaPrazoCancelamento, applied to the CT-e deadline fields with code
     * CORE_E07936.
     */
    private void validaPrazoCancelamentoCTe(DynamicVO vo) throws Exception {
        BigDecimal prazoRegCancelamento = vo.asBigDecimalOrZero("PRAZORCANCCTE");
        BigDecimal prazoTolCancelamento = vo.asBigDecimalOrZero("PRAZOTCANCCTE");
        if (prazoTolCancelamento.doubleValue() < prazoRegCancelamento.doubleValue() && prazoTolCancelamento.doubleValue() != 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07936",
                    new Exception("O valor do campo 'Prazo com Tolerância para Cancelamento de CT-e (Horas)' deve ser zero, igual ou maior que o valor do campo 'Prazo Regulamentar para Cancelamento de CT-e (Horas)'."));
        }
    }

    /**
     * Verifica a parametrização do NFCe
     */
    private void validaCamposNFCe(DynamicVO empVO) throws Exception {
        // The company's UF is compared with the UF list from NFeUtils.getEmpresasUtilizamEpecNFCe.
        String uFMInhaEmpresa = empVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
        Collection<String> ufsACEPEC = NFeUtils.getEmpresasUtilizamEpecNFCe();

        // The contingency option is turned into an emission type by NFeUtils. Only types 4 and 9
        // are checked; any other type passes.
        int tipoEmissao = NFeUtils.getTipoDeEmissao(empVO.asString("CONTINGENCIANFCE"));
        if (tipoEmissao == 4) {
            // O valor '4' representa contingência EPEC
            if (!ufsACEPEC.contains(uFMInhaEmpresa)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05051",
                        new Exception("A SEFAZ da UF da empresa não aceita nota NFC-e em contingência EPEC.")
                );
            }
        } else if (tipoEmissao == 9) {
            // O valor '9' representa contingência Offline
            if (ufsACEPEC.contains(uFMInhaEmpresa)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05050",
                        new Exception("A SEFAZ da UF da empresa não aceita nota NFC-e em Contingência Off-Line.")
                );
            }
        }
    }

    /**
     * Runs after the row is stored. It checks the NF-e and CT-e accounting-contact rules first,
     * then runs the two SQL scripts for the new company, and last records the
     * AlteracaoCadastralEnotas row if one is needed.
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        this.validaRespContabilNaNFE(vo);
        this.validaRespContabilNoCTE(vo);
        JdbcWrapper jdbc = event.getJdbcWrapper();
        adicionarNotasTecnicas(vo, jdbc);

        verificaERealizaAtualizacaoCadastralEnotas(vo);
    }

    /**
     * Loads queAdicionaNTEmp.sql and then queAdicionaNTCteEmp.sql as resources next to this class
     * and runs each one with the new CODEMP. The finally block releases both statements and closes
     * the session even if the first script fails.
     */
    private void adicionarNotasTecnicas(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        NativeSql queAdicionaNTEmp = null;
        NativeSql queAdicionaNTCteEmp = null;
        try {
            jdbc.openSession();
            queAdicionaNTEmp = new NativeSql(jdbc);
            queAdicionaNTEmp.loadSql(this.getClass(), "queAdicionaNTEmp.sql");
            queAdicionaNTEmp.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
            queAdicionaNTEmp.executeUpdate();

            queAdicionaNTCteEmp = new NativeSql(jdbc);
            queAdicionaNTCteEmp.loadSql(this.getClass(), "queAdicionaNTCteEmp.sql");
            queAdicionaNTCteEmp.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
            queAdicionaNTCteEmp.executeUpdate();
        } finally {
            NativeSql.releaseResources(queAdicionaNTEmp);
            NativeSql.releaseResources(queAdicionaNTCteEmp);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Insert counterpart of the update branch. It reloads the parent Empresa and adds an
     * AlteracaoCadastralEnotas row when the company has EMPIDENOTAS and at least one NFS-e
     * registration field is filled on the new record.
     */
    private static void verificaERealizaAtualizacaoCadastralEnotas(DynamicVO vo) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO empVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{vo.asBigDecimal("CODEMP")});

        // CODEMPMATRIZNFSE is tested for null because it is numeric; the other seven fields are
        // tested for being non-empty strings.
        if (StringUtils.isNotEmpty(empVo.asString("EMPIDENOTAS"))
                && (StringUtils.isNotEmpty(vo.asString("REGAPURTRIBSN"))
                || StringUtils.isNotEmpty(vo.asString("REGIMEESPTRIBISS"))
                || vo.asBigDecimal("CODEMPMATRIZNFSE") != null
                || StringUtils.isNotEmpty(vo.asString("AEDFE"))
                || StringUtils.isNotEmpty(vo.asString("NFSE"))
                || StringUtils.isNotEmpty(vo.asString("TOKENNFSE"))
                || StringUtils.isNotEmpty(vo.asString("USUARIONFSE"))
                || StringUtils.isNotEmpty(vo.asString("SENHANFSE")))) {


            DynamicVO varVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AlteracaoCadastralEnotas");

            varVO.setProperty("TIPO", "E");
            varVO.setProperty("ID", empVo.asString("EMPIDENOTAS"));
            varVO.setProperty("DHALTER", TimeUtils.getNow());

            entityFacade.createEntity("AlteracaoCadastralEnotas", (EntityVO) varVO);

        }
    }

    /**
     * Checks the accounting-contact rules again after an update. CPFCONTADOR and CODPARCCTB are in
     * both trigger lists, so changing either one runs the NF-e and CT-e checks.
     */
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (event.getModifingFields().isModifingAny("ENVRESPCONTNFE,CPFCONTADOR,CODPARCCTB")) {
            this.validaRespContabilNaNFE(vo);
        }

        if (event.getModifingFields().isModifingAny("ENVRESPCONTCTE,CPFCONTADOR,CODPARCCTB")) {
            this.validaRespContabilNoCTE(vo);
        }
    }

    /**
     * With ENVRESPCONTCTE set, the record needs either a partner with a non-zero code and a filled
     * Parceiro.CGC_CPF, or a CPFCONTADOR. For example, CODPARCCTB 0 with CPFCONTADOR empty fails,
     * and CODPARCCTB 10 with the partner's CGC_CPF filled passes.
     */
    private void validaRespContabilNoCTE(DynamicVO vo) throws Exception {
        if (vo.asBoolean("ENVRESPCONTCTE") && ((vo.asBigDecimalOrZero("CODPARCCTB").doubleValue() == 0.0 || StringUtils.isEmpty(vo.asString("Parceiro.CGC_CPF"))) && StringUtils.isEmpty(vo.asString("CPFCONTADOR")))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E06809", new Exception(String.format("Para gerar o responsável contábil no CT-e é necessário informar um parceiro com CPF ou o CPF do contador.")));
        }
    }


    /**
     * Same rule for the NF-e flag, with a message from the i18n bundle. Here null or zero
     * CODPARCCTB is tested through BigDecimalUtil.isNullOrZero.
     */
    private void validaRespContabilNaNFE(DynamicVO vo) throws Exception {
        if (vo.asBoolean("ENVRESPCONTNFE") && ((BigDecimalUtil.isNullOrZero(vo.asBigDecimal("CODPARCCTB")) || StringUtils.isEmpty(vo.asString("Parceiro.CGC_CPF"))) && StringUtils.isEmpty(vo.asString("CPFCONTADOR")))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05052",
                    new Exception(I18nServerSideBundle.getString("validaRespContabilNaNFE", EmpresaFinanceiroListener.class)));
        }
    }

    /**
     * Never throws. When TPOEMPRESA equals 1 and the SociedadeCotaParticipacao collection is
     * present but empty, it adds a client event to the current ServiceContext. A null collection
     * sends nothing.
     */
    private void validaSCP(DynamicVO vo) {
        Collection<DynamicVO> scpVOs = vo.asCollection("SociedadeCotaParticipacao");

        if ((vo.asBigDecimal("TPOEMPRESA") != null) && ((scpVOs != null) && (scpVOs.isEmpty()) && (vo.asBigDecimal("TPOEMPRESA").compareTo(BigDecimal.ONE) == 0))) {
            ServiceContext.getCurrent().addClientEvent("empresafinanceiro.validar.dados.scp", new Element("validacao"));
        }
    }

    /**
     * Encrypts the current SENHASMTPXML with CryptUtil and passes the field name and that value to
     * MptsYcrVOUtil.before. On update this runs only when SENHASMTPXML is modified, and
     * afterLoadValueObject calls the matching afterLoad step for the same field.
     */
    private void mptsYcr(DynamicVO vo) throws Exception {
        CryptUtil crypt = new CryptUtil();
        MptsYcrVOUtil.before(vo, "SENHASMTPXML", crypt.encrypt(vo.asString("SENHASMTPXML")));
    }

    /**
     * The model field holds the NUNOTA of a CabecalhoNota. The check loads that note and its
     * operation type as of now, then matches TIPMOV, ATUALEST and ATUALESTTERC against the model's
     * direction and kind. Null or zero returns without any lookup.
     */
    private void validarModeloAjuste(DynamicVO vo, ModeloAjuste modeloAjuste) throws Exception {
        BigDecimal nuNota = vo.asBigDecimalOrZero(modeloAjuste.getCampo());


        if (BigDecimal.ZERO.equals(nuNota)) {
            return;
        }

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO notaModeloVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
                "CabecalhoNota",
                new Object[]{nuNota}
        );

        // The operation type is read as of the current time, not the note's own date, so the check
        // follows today's settings for that TOP.
        DynamicVO topVO = ComercialUtils.getTipoOperacao(notaModeloVO.asBigDecimal("CODTIPOPER"), TimeUtils.getNow());

        // For entry models, TIPMOV is tested with indexOf against "O-C". PROPRIO needs ATUALEST
        // "E" and ATUALESTTERC "N"; CONSIGNADO needs ATUALEST "E" with any ATUALESTTERC.
        // DE_TERCEIROS needs "N" and "T", and COM_TERCEIROS needs "N" and "P". For example,
        // ENTRADA_COM_TERCEIROS with TIPMOV "C", ATUALEST "N" and ATUALESTTERC "T" fails with
        // CORE_E05063.
        if (modeloAjuste.isEntrada()) {
            if ("O-C".indexOf(topVO.asString("TIPMOV")) < 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05059",
                        new Exception(String.format("TOP informada no modelo de nota de ajuste de ENTRADA do estoque %s deve ser de Compra ou Pedido de Compra.", modeloAjuste.getDescricao()))
                );
            } else if ((modeloAjuste.equals(ModeloAjuste.ENTRADA_COM_TERCEIROS) || modeloAjuste.equals(ModeloAjuste.ENTRADA_DE_TERCEIROS)) && !"N".equals(topVO.asString("ATUALEST"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05060",
                        new Exception(String.format("TOP informada no modelo de nota de ajuste de ENTRADA do estoque %s não pode dar entrada no estoque proprio.", modeloAjuste.getDescricao()))
                );
            } else if (!modeloAjuste.equals(ModeloAjuste.ENTRADA_COM_TERCEIROS) &&
                    !modeloAjuste.equals(ModeloAjuste.ENTRADA_DE_TERCEIROS) &&
                    !"E".equals(topVO.asString("ATUALEST"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05061",
                        new Exception(String.format("TOP informada no modelo de nota de ajuste de ENTRADA do estoque %s deve dar entrada no estoque proprio.", modeloAjuste.getDescricao()))
                );
            } else if (!modeloAjuste.equals(ModeloAjuste.ENTRADA_COM_TERCEIROS) &&
                    !modeloAjuste.equals(ModeloAjuste.ENTRADA_DE_TERCEIROS) &&
                    !modeloAjuste.equals(ModeloAjuste.ENTRADA_CONSIGNADO) &&
                    !"N".equals(topVO.asString("ATUALESTTERC"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05062",
                        new Exception(String.format("TOP informada no modelo de nota de ajuste de ENTRADA do estoque %s não pode atualizar estoque com/de Terceiros.", modeloAjuste.getDescricao()))
                );
            } else if (modeloAjuste.equals(ModeloAjuste.ENTRADA_COM_TERCEIROS) &&
                    !"P".equals(topVO.asString("ATUALESTTERC"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05063",
                        new Exception(String.format("TOP informada no modelo de nota de ajuste de ENTRADA do estoque %s deve somar ao estoque em poder de Terceiros.", modeloAjuste.getDescricao()))
                );
            } else if (modeloAjuste.equals(ModeloAjuste.ENTRADA_DE_TERCEIROS) &&
                    !"T".equals(topVO.asString("ATUALESTTERC"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05064",
                        new Exception(String.format("TOP informada no modelo de nota de ajuste de ENTRADA do estoque %s deve somar ao estoque de terceiro em poder da Empresa.", modeloAjuste.getDescricao()))
                );
            }
        } else {
            // Exit models mirror the entry rules, with TIPMOV tested against "P-V". PROPRIO needs
            // ATUALEST "B" and ATUALESTTERC "N", and CONSIGNADO needs "B" with any ATUALESTTERC.
            // DE_TERCEIROS needs "N" and "D", and COM_TERCEIROS needs "N" and "R".
            if ("P-V".indexOf(topVO.asString("TIPMOV")) < 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05053", new Exception(
                                String.format("TOP informada no modelo de nota de ajuste de SAÍDA do estoque %s deve ser de Venda ou Pedido de Venda.", modeloAjuste.getDescricao())
                        )
                );
            } else if ((modeloAjuste.equals(ModeloAjuste.SAIDA_COM_TERCEIROS) || modeloAjuste.equals(ModeloAjuste.SAIDA_DE_TERCEIROS)) && !"N".equals(topVO.asString("ATUALEST"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05054", new Exception(
                                String.format("TOP informada no modelo de nota de ajuste de SAÍDA do estoque %s não pode dar baixa no estoque proprio.", modeloAjuste.getDescricao())
                        )
                );
            } else if (!modeloAjuste.equals(ModeloAjuste.SAIDA_COM_TERCEIROS) &&
                    !modeloAjuste.equals(ModeloAjuste.SAIDA_DE_TERCEIROS) &&
                    !"B".equals(topVO.asString("ATUALEST"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05055", new Exception(
                                String.format("TOP informada no modelo de nota de ajuste de SAÍDA do estoque %s deve dar baixa no estoque proprio.", modeloAjuste.getDescricao())
                        )
                );
            } else if (!modeloAjuste.equals(ModeloAjuste.SAIDA_COM_TERCEIROS) &&
                    !modeloAjuste.equals(ModeloAjuste.SAIDA_DE_TERCEIROS) &&
                    !modeloAjuste.equals(ModeloAjuste.SAIDA_CONSIGNADO) &&
                    !"N".equals(topVO.asString("ATUALESTTERC"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05056", new Exception(
                                String.format("TOP informada no modelo de nota de ajuste de SAÍDA do estoque %s não pode atualizar estoque com/de Terceiros.", modeloAjuste.getDescricao())
                        )
                );
            } else if (modeloAjuste.equals(ModeloAjuste.SAIDA_COM_TERCEIROS) &&
                    !"R".equals(topVO.asString("ATUALESTTERC"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05057", new Exception(
                                String.format("TOP informada no modelo de nota de ajuste de SAÍDA do estoque %s deve subtrair do estoque em poder de Terceiros.", modeloAjuste.getDescricao())
                        )
                );
            } else if (modeloAjuste.equals(ModeloAjuste.SAIDA_DE_TERCEIROS) &&
                    !"D".equals(topVO.asString("ATUALESTTERC"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05058", new Exception(
                                String.format("TOP informada no modelo de nota de ajuste de SAÍDA do estoque %s deve subtrair do estoque de terceiros em poder da Empresa.", modeloAjuste.getDescricao())
                        )
                );
            }
        }
    }

    /**
     * Each constant pairs a company field holding a model note number with the label used in error
     * messages and a direction flag. beforeInsert visits all eight constants, while beforeUpdate
     * visits only those whose field changed.
     */
    public enum ModeloAjuste {
        ENTRADA_PROPRIO("NOTAENTAJUSTEST", "PRÓPRIO", true),
        SAIDA_PROPRIO("NOTASAIAJUSTEST", "PRÓPRIO", false),
        ENTRADA_CONSIGNADO("NOTAENTAJUSTESTCONS", "CONSIGNADO", true),
        SAIDA_CONSIGNADO("NOTASAIAJUSTESTCONS", "CONSIGNADO", false),
        ENTRADA_DE_TERCEIROS("NOTAENTAJUSTESTDTER", "DE TERCEIROS", true),
        SAIDA_DE_TERCEIROS("NOTASAIAJUSTESTDTER", "DE TERCEIROS", false),
        ENTRADA_COM_TERCEIROS("NOTAENTAJUSTESTCTER", "COM TERCEIROS", true),
        SAIDA_COM_TERCEIROS("NOTASAIAJUSTESTCTER", "COM TERCEIROS", false);

        /**
         * The column name, used both to read the note number with asBigDecimalOrZero and to test
         * ModifingFields.
         */
        private String campo;
        private String descricao;
        /**
         * True for entry models, which selects the "O-C" rule set in validarModeloAjuste; false
         * selects the "P-V" set.
         */
        private boolean entrada;

        ModeloAjuste(String campo, String descricao, boolean entrada) {
            this.campo = campo;
            this.descricao = descricao;
            this.entrada = entrada;
        }

        public String getCampo() { return campo; }

        public String getDescricao() {
            return descricao;
        }

        public boolean isEntrada() {
            return entrada;
        }

        /**
         * Returns the column name, not the constant name, so string concatenation of a constant
         * yields for example "NOTAENTAJUSTEST".
         */
        @Override
        public String toString() {
            return campo;
        }
    }

    /**
     * Applies only when QTDCARNFSEOBSITERPS is filled. The content field must then also be filled,
     * and the count must be from 1 to 2000: 0 and 2001 fail, 2000 passes.
     */
    private void validacoesDescricaoNFSe(DynamicVO empresaFinanceiroVO) throws Exception {
        if (empresaFinanceiroVO.asBigDecimal("QTDCARNFSEOBSITERPS") != null){
            if (empresaFinanceiroVO.asBigDecimal("NFSEOBSITERPS") == null){
                throw SKError.registry(TSLevel.ERROR, "CORE_E06810",
                        new Exception("Para informar a Qtd. de caracteres a serem enviados na descrição de NFS-e é necessário infomar também o Conteúdo a ser enviado na descrição de NFS-e."));
            }
            if (empresaFinanceiroVO.asBigDecimal("QTDCARNFSEOBSITERPS").compareTo(BigDecimal.ZERO) <= 0 || empresaFinanceiroVO.asBigDecimal("QTDCARNFSEOBSITERPS").compareTo(BigDecimal.valueOf(2000)) > 0){
                throw SKError.registry(TSLevel.ERROR, "CORE_E06811",
                        new Exception("O valor informado para Qtd. de caracteres a serem enviados na descrição de NFS-e deve estar no intervalo 1 a 2000."));
            }
        }
    }

    /**
     * Enforces both directions: a company marked as the central one needs a non-zero origin
     * company, and one that is not marked must leave it null or zero.
     */
    private void validaPreenchimentoCodEmpOrigMovFin(DynamicVO empresaFinanceiroVO) throws Exception {

        if (empresaFinanceiroVO.asBoolean("EMPCENTRALMOVFIN")){
            if (empresaFinanceiroVO.asBigDecimalOrZero("CODEMPORIGMOVFIN").compareTo(BigDecimal.ZERO) == 0){
                throw SKError.registry(TSLevel.ERROR, "CORE_E06813",
                        new Exception("Para marcar a empresa como 'Empresa centralizadora da movimentação financeira', é necessário preencher a 'Empresa de origem da movimentação financeira'!"));
            }
        } else if (empresaFinanceiroVO.asBigDecimalOrZero("CODEMPORIGMOVFIN").compareTo(BigDecimal.ZERO) != 0){
            throw SKError.registry(TSLevel.ERROR, "CORE_E06812",
                    new Exception("Só é possível preencher a 'Empresa de origem da movimentação financeira' quando a empresa esta marcada como 'Empresa centralizadora da movimentação financeira'!"));
        }
    }

    /**
     * Reloads the parent Empresa for its UF. Outside MG the restitution field must be exactly "N",
     * and null also fails, so new records outside MG must set it explicitly.
     */
    private void validaUFComplementoRestICMSST(DynamicVO vo) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO empresaVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", vo.asBigDecimal("CODEMP"));
        String codUF = empresaVo.asString("Cidade.UnidadeFederativa.UF");

        if (!"MG".equals(codUF) && !"N".equals(vo.asString("COMPLRESTITUICAOICMSST"))){
            throw SKError.registry(TSLevel.ERROR, "CORE_E06814", new Exception("Para empresas que não estão localizadas no estado de Minas Gerais, é necessário configurar o campo \"Complemento/Restituição ICMS/ST - MG\" na aba 'EFD - Escrituração Fiscal Digital', sub-aba 'Geração C180/C181/C185/C186' como \"Não se Aplica\"."));
        }
    }

    /**
     * Runs on every insert and update. When the ICMS integration flag is set, each of the seven
     * numeric fields read below must be non-null and non-zero.
     */
    private void validarAbaGeracaoFinICMS(DynamicVO vo) throws Exception {
        //INTEGRAR O ICMS NORMAL OP. PRÓPRIA A RECOLHER AO FINANCEIRO
        if (vo.asBoolean("INTFINOBRICMSSTREC")) {
            BigDecimal banco = vo.asBigDecimal("EFDCODBCO");
            BigDecimal contaBancaria = vo.asBigDecimal("EFDCODCTABCOINT");
            BigDecimal tipoTitulo = vo.asBigDecimal("EFDCODTIPTIT");
            BigDecimal tipoOperacao = vo.asBigDecimal("EFDCODTIPOPER");
            BigDecimal centroResultado = vo.asBigDecimal("EFDCODCENCUS");
            BigDecimal naturezaICMS = vo.asBigDecimal("EFDCODNATDESPRECICMS");
            BigDecimal vencimento = vo.asBigDecimal("EFDDIAVENC");

            // A zero counts the same as a missing value, so for example EFDDIAVENC 0 fails.
            if (BigDecimalUtil.isNullOrZero(banco) || BigDecimalUtil.isNullOrZero(contaBancaria) || BigDecimalUtil.isNullOrZero(tipoTitulo) || BigDecimalUtil.isNullOrZero(tipoOperacao) || BigDecimalUtil.isNullOrZero(centroResultado) || BigDecimalUtil.isNullOrZero(naturezaICMS) || BigDecimalUtil.isNullOrZero(vencimento)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06815",
                        new Exception("A opção \"Integrar o ICMS Normal Op. Prpria a Recolher ao Financeiro\"  foi marcada," +
                                " favor preencher os campos: Banco, Conta Bancria, Tipo de Ttulo, Tipo Operao," +
                                " Centro Resultado, Natureza Despesa Receitas ICMS, Natureza Despesa Receitas ICMS ST e Dia de Vencimento da aba \"Gerao de " +
                                "Financeiro do ICMS Normal Op. Prpria a Recolher\"")
                );
            }
        }
    }

    /**
     * Runs on every insert and update. When INTEGRARIPIFIN is set, the eight numeric fields must
     * be non-null and non-zero, and CODRECEITAIPI must be non-empty. It shares error code
     * CORE_E06815 with the ICMS check.
     */
    private void validarAbaGeracaoFinIPI(DynamicVO vo) throws Exception {
        //INTEGRAR O IPI A RECOLHER AO FINANCEIRO
        if (vo.asBoolean("INTEGRARIPIFIN")) {
            BigDecimal banco = vo.asBigDecimal("CODBCOIPI");
            BigDecimal codParc = vo.asBigDecimal("CODPARCIPI");
            BigDecimal contaBancaria = vo.asBigDecimal("CODCTABCOIPI");
            BigDecimal tipoTitulo = vo.asBigDecimal("CODTIPTITIPI");
            BigDecimal tipoOperacao = vo.asBigDecimal("CODTIPOPERIPI");
            BigDecimal centroResultado = vo.asBigDecimal("CODCENCUSIPI");
            BigDecimal naturezaIPI = vo.asBigDecimal("CODNATIPI");
            BigDecimal vencimento = vo.asBigDecimal("DIAVENCIPI");
            String codRec = vo.asString("CODRECEITAIPI");

            if (BigDecimalUtil.isNullOrZero(banco) || BigDecimalUtil.isNullOrZero(contaBancaria) || BigDecimalUtil.isNullOrZero(tipoTitulo) || BigDecimalUtil.isNullOrZero(tipoOperacao) || BigDecimalUtil.isNullOrZero(centroResultado) || BigDecimalUtil.isNullOrZero(naturezaIPI) || BigDecimalUtil.isNullOrZero(vencimento) || BigDecimalUtil.isNullOrZero(codParc) ||  StringUtils.isEmpty(codRec)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06815",
                        new Exception("A opção \"Integrar IPI a Recolher ao Financeiro\"  foi marcada," +
                                " favor preencher os campos: Banco, Conta Bancária, Tipo de Título, Tipo Operação," +
                                " Centro Resultado, Natureza Despesa Receitas IPI, Código do Parceiro, Código da Receita e Dia de Vencimento da aba \"Gerao de Financeiro do IPI a Recolher\"")
                );
            }
        }
    }

    /**
     * Runs whenever a record is loaded, so the VO handed to later code holds SENHASMTPXML as
     * MptsYcrVOUtil.afterLoad leaves it, not as it is stored.
     */
    public void afterLoadValueObject(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        /*DESCRIPTOGRAFAR O CAMPO SENHASMTPXML*/
        MptsYcrVOUtil.afterLoad(vo, "SENHASMTPXML");
    }
}
