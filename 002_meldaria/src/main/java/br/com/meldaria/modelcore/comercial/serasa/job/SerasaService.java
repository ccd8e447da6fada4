/*
 * Runs one Serasa consultation cycle for a partner, prospect or document number. Callers first
 * pass inputs through set or the setters, then call execute. execute resolves the party and
 * product, reuses the latest consultation or requests a new one, and can reprocess it. It hands
 * the query results to ConsultaSerasaHelper to fill a DataResult and returns the consultation
 * number it ended with.
 */
package br.com.meldaria.modelcore.comercial.serasa.job;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.serasa.ConsultaSerasaHelper;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.platform.services.AbstractPlatformService;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import javax.ejb.FinderException;

public class SerasaService extends AbstractPlatformService {

    /**
     * Inputs for execute; the numeric ones stay null when not given, and the two flags default to
     * false.
     */
    private BigDecimal codParc;
    private BigDecimal codProspect;
    private BigDecimal nuConsulta;
    private boolean novaConsulta;
    private boolean isReprocessar;
    private String cpfCnpj;

    private final static Logger LOGGER = Logger.getLogger(SerasaService.class.getName());

    /**
     * Matches names ignoring case and ignores unknown names. Numbers are parsed with a null
     * default, and a flag becomes true only for exactly "S", so "s" or "N" give false.
     */
    public void set(String name, Object value) {
        if (name.equalsIgnoreCase("codParc")) {
            this.codParc = BigDecimalUtil.strToBigDecimalDef(getStrValue(value), null);
        } else if (name.equalsIgnoreCase("codProspect")) {
            this.codProspect = BigDecimalUtil.strToBigDecimalDef(getStrValue(value), null);
        } else if (name.equalsIgnoreCase("nuConsulta")) {
            this.nuConsulta = BigDecimalUtil.strToBigDecimalDef(getStrValue(value), null);
        } else if (name.equalsIgnoreCase("novaConsulta")) {
            this.novaConsulta = "S".equals(getStrValue(value));
        } else if (name.equalsIgnoreCase("isReprocessar")) {
            this.isReprocessar = "S".equals(getStrValue(value));
        } else if (name.equalsIgnoreCase("cpfCnpj")) {
            this.cpfCnpj = getStrValue(value);
        }
    }

    /**
     * Opens a JapeSession and a JDBC session on the DWF facade, then runs the steps below in a
     * fixed order, since each later query depends on the nuConsulta chosen earlier.
     */
    public Object execute() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        LOGGER.info("INICIO DE EXECUÇÃO");

        hnd = JapeSession.open();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();

        ConsultaSerasaHelper serasaHelper = new ConsultaSerasaHelper();

        //Usando configuração fixa do job
        serasaHelper.setUsaConfJob(true);

        // Non-digits are stripped and the length picks the product: more than 11 digits, as in a
        // 14-digit value, gives RELATO, and 11 or fewer gives BUREAU. With no document,
        // produtoSerasa stays null here.
        String cpfCnpj = getCpfCnpj();
        String produtoSerasa = null;
        if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
            cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");
            produtoSerasa = cpfCnpj.length() > 11 ? "RELATO" : "BUREAU";
        }

        BigDecimal codParc = getCodParc();
        BigDecimal codProspect = getCodProspect();
        BigDecimal nuConsulta = getNuConsulta();
        BigDecimal codUsuLogado = BigDecimal.ZERO;
        // At least one of codParc, codProspect or cpfCnpj must be present; otherwise the error
        // CORE_E03516 is registered and thrown.
        if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codProspect)
                && StringUtils.getEmptyAsNull(cpfCnpj) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03516",
                    new Exception("Parceiro a ser consultado não foi informado."));
        }
        serasaHelper.isParceiroOrProspect(dwfEntityFacade, codParc, codProspect, produtoSerasa, cpfCnpj);
        Map<String, String> mapReturn;
        // The helper's map can replace the document number, which is stripped to digits again, and
        // the product; an empty map keeps the values derived above.
        mapReturn = serasaHelper.isParceiroOrProspect(dwfEntityFacade, codParc, codProspect, produtoSerasa, cpfCnpj);
        if (mapReturn.size() > 0) {
            if (mapReturn.containsKey("cpfCnpj")) {
                cpfCnpj = mapReturn.get("cpfCnpj").replaceAll("[^0-9]", "");
            }
            if (mapReturn.containsKey("produtoSerasa")) {
                produtoSerasa = mapReturn.get("produtoSerasa");
            }
        }

        // When no nuConsulta was given, a missing codParc is filled from the first Parceiro whose
        // CGC_CPF equals the digits, and the latest consultation is looked up. If none exists and
        // no reprocessing was asked, a new one is forced.
        if (BigDecimalUtil.isEmpty(nuConsulta)) {
            if (BigDecimalUtil.isEmpty(codParc) && StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[]{cpfCnpj}));
                if (!parceiros.isEmpty()) {
                    DynamicVO parcVO = parceiros.iterator().next();
                    codParc = parcVO.asBigDecimal("CODPARC");
                }
            }

            nuConsulta = serasaHelper.getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);
            // This assigns the field, so the flag stays true for any later execute on the same
            // instance.
            if (!isReprocessar && BigDecimalUtil.isEmpty(nuConsulta))
                novaConsulta = true;
        }

        //Se não foi encontrada consulta anterior apontada para esse parceiro ou se foi solicitada nova consulta
        if (novaConsulta) {
            LOGGER.info("REALIZANDO CONSULTA AO SERVIÇO DO SERASA");
            // Replaces nuConsulta with the number of the newly created consultation, with
            // codUsuLogado passed as zero.
            nuConsulta = serasaHelper.novaConsulta(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, codUsuLogado);
        }

        //VERIFICA A EXISTÊNCIA DE ALGUMA MENSAGEM GERADA PELO SERASA SOBRE A CONSULTA
        DynamicVO msgVO = null;
        // Looked up with the number before any reprocessing; a FinderException leaves msgVO null,
        // and that null is passed on to processaRsTSERMSGCONS.
        try {
            msgVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MensagemConsultaSerasa", new Object[]{nuConsulta});
        } catch (FinderException e) {
        }

        if (isReprocessar) {
            LOGGER.info("REPROCESSANDO CONSULTA");
            // Every following query and the return value use the number returned here.
            nuConsulta = serasaHelper.reprocessaConsulta(jdbc, dwfEntityFacade, nuConsulta, produtoSerasa);
        }

        DataResult dataResult = new DataResult();
        Custom custom = null;
        Custom customErro = null;
        String urlEnvio = "";
        String resposta = "";

        // The statement is run twice: the first result only yields urlenvio and resposta, and a
        // second executeQuery gives a fresh ResultSet for processaRsTSERACS.
        NativeSql queTSERACS = new NativeSql(jdbc);
        queTSERACS.loadSql(LoadSql.class, "queTSERACS.sql");
        queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERACS.setReuseStatements(true);
        ResultSet resultTSERACS = queTSERACS.executeQuery();

        Map<String, String> map;

        // A callee cannot change the caller's String variables, so the helper hands urlEnvio and
        // resposta back through the map; absent keys keep the empty defaults.
        map = serasaHelper.processaResultTSERACS(resultTSERACS, urlEnvio, resposta);

        if (map.containsKey("urlenvio")) {
            urlEnvio = map.get("urlenvio");
        }
        if (map.containsKey("resposta")) {
            resposta = map.get("resposta");
        }

        NativeSql queTSERMSGCONS = new NativeSql(jdbc);
        queTSERMSGCONS.loadSql(LoadSql.class, "queTSERMSGCONS.sql");
        queTSERMSGCONS.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERMSGCONS.setReuseStatements(true);

        ResultSet rsTSERMSGCONS = queTSERMSGCONS.executeQuery();

        // Runs after urlEnvio and resposta are known, since they are passed in together with the
        // message found earlier.
        serasaHelper.processaRsTSERMSGCONS(rsTSERMSGCONS, msgVO, urlEnvio, resposta, customErro, dataResult, queTSERMSGCONS);

        ResultSet rsTSERACS = queTSERACS.executeQuery();

        serasaHelper.processaRsTSERACS(rsTSERACS, queTSERACS, dataResult, custom, jdbc);

        String tipoRelato = "";

        serasaHelper.buscaInfGerais(jdbc, dataResult, nuConsulta, produtoSerasa);

        LOGGER.info("PROCESSANDO INFORMAÇÕES DE RETORNO");

        // isProdutoRelato picks montaRetornoRelato; otherwise montaRetornoBureau fills dataResult.
        if (serasaHelper.isProdutoRelato(produtoSerasa)) {
            serasaHelper.montaRetornoRelato(nuConsulta, dwfEntityFacade, jdbc, dataResult);
        } else {
            serasaHelper.montaRetornoBureau(nuConsulta, dwfEntityFacade, jdbc, dataResult);

        }
        serasaHelper.buildCard(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, nuConsulta, dataResult);
        LOGGER.info("FIM DE EXECUÇÃO");
        dataResult.nuConsulta = nuConsulta;

        // The final number may come from the input, the latest lookup, a new consultation or
        // reprocessing.
        return nuConsulta;

    }


    /**
     * Keeps null as null and otherwise uses toString, so an Integer 0 becomes "0".
     */
    private String getStrValue(Object value) {
        if (value == null)
            return null;

        return value.toString();
    }


    public BigDecimal getCodParc() {
        return codParc;
    }


    public void setCodParc(BigDecimal codParc) {
        this.codParc = codParc;
    }


    public BigDecimal getCodProspect() {
        return codProspect;
    }


    public void setCodProspect(BigDecimal codProspect) {
        this.codProspect = codProspect;
    }


    public BigDecimal getNuConsulta() {
        return nuConsulta;
    }


    public void setNuConsulta(BigDecimal nuConsulta) {
        this.nuConsulta = nuConsulta;
    }


    public boolean isNovaConsulta() {
        return novaConsulta;
    }


    public void setNovaConsulta(boolean novaConsulta) {
        this.novaConsulta = novaConsulta;
    }


    public boolean isReprocessar() {
        return isReprocessar;
    }


    public void setReprocessar(boolean isReprocessar) {
        this.isReprocessar = isReprocessar;
    }


    public String getCpfCnpj() {
        return cpfCnpj;
    }


    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

}
