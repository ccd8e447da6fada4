/*
 * Loads the ICMS-ST apportionment divergence settings once, at construction, from the XML stored
 * under the resource config key, and exposes them as flags and codes. The constructor calls
 * parseConfiguration with user code zero. That method fetches the XML as chars, parses it with
 * external entities and external DTD loading turned off, and copies attributes of the root element
 * into the fields. When the fetch fails or returns null, every field keeps its default of false or
 * zero.
 */
package br.com.meldaria.modelcore.mgeliv.model;

import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;

import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Classe para cuidar do tratamento de configuração da Divergência de Apuração de ICMS em MGELiv.
 */
public class ApuracaoDivergenciaICMSSTConfig {
    private static final String RESOURCE_ID = "br.com.meldaria.mgeliv.ApuracaoDivergenciaICMSST";

    /**
     * The config key is the resource id with ".config" appended, and it is the key passed to
     * ConfiguracaoRecursoHelper.
     */
    private static final String RESOURCE_ID_CONFIG = RESOURCE_ID + ".config";

    private Element config = null;
    private boolean gerarFinanceiroAoLiberar = false;
    private boolean recalcularFinanceiro = false;
    private boolean considerarApenasSemCalc = false;
    private boolean excluirFinanceiroEmCascata = false;
    private BigDecimal codTipOper = BigDecimal.ZERO;
    private BigDecimal codTipoTitulo = BigDecimal.ZERO;
    private BigDecimal codCenCus = BigDecimal.ZERO;
    private BigDecimal codNatureza = BigDecimal.ZERO;
    private BigDecimal codProjeto = BigDecimal.ZERO;

    /**
     * Construtor padrão, obtém as configurações pelo método parseConfiguration().
     * 
     * @throws Exception
     */
    public ApuracaoDivergenciaICMSSTConfig() throws Exception {
        // Passes zero as the user code; no other user code is used anywhere in this class.
        parseConfiguration(BigDecimal.ZERO);
    }

    /**
     * Obtém a configuração do recurso via ConfiguracaoRecursoHelper e carrega seus atributos.
     * 
     * @throws Exception
     */
    private void parseConfiguration(BigDecimal codUsuario) throws Exception {
        char[] valueConfig = null;
        // A fetch failure is printed and swallowed rather than thrown, so construction still
        // succeeds and the object keeps its defaults.
        try {
            valueConfig = ConfiguracaoRecursoHelper.getConfigAsCharArray(RESOURCE_ID_CONFIG, codUsuario);
        } catch (Exception ignored) {
            System.out.println("Erro ao tentar capturar as preferências da Divergência de Apuração de ICMS-ST.");
            ignored.printStackTrace();
        }

        // With no stored configuration, config stays null, every flag stays false and every code
        // stays zero.
        if (valueConfig == null) {
            return;
        }

        InputSource input = new InputSource(new CharArrayReader(valueConfig));
        SAXBuilder sax = new SAXBuilder();
        // Impede a resolução de entidades e DTDs externos
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Unlike the fetch, a failure while building the document is not caught here, so the
        // exception propagates out of the constructor.
        Document resourceDocument = sax.build(input);
        config = resourceDocument.getRootElement();

        // Each setting comes from an attribute on the root element. The attribute names
        // codTipoOperacao and codTipTitulo differ from the field names they fill.
        gerarFinanceiroAoLiberar = XMLUtils.getAttributeAsBoolean(config, "gerarFinanceiroAoLiberar");
        recalcularFinanceiro = XMLUtils.getAttributeAsBoolean(config, "recalcularFinanceiro");
        considerarApenasSemCalc = XMLUtils.getAttributeAsBoolean(config, "considerarApenasSemCalc");
        excluirFinanceiroEmCascata = XMLUtils.getAttributeAsBoolean(config, "excluirFinanceiroEmCascata");
        codTipOper = XMLUtils.getAttributeAsBigDecimalOrZero(config, "codTipoOperacao");
        codTipoTitulo = XMLUtils.getAttributeAsBigDecimalOrZero(config, "codTipTitulo");
        codCenCus = XMLUtils.getAttributeAsBigDecimalOrZero(config, "codCenCus");
        codNatureza = XMLUtils.getAttributeAsBigDecimalOrZero(config, "codNatureza");
        codProjeto = XMLUtils.getAttributeAsBigDecimalOrZero(config, "codProjeto");
    }

    // @formatter:off
    /**
     * @return Verdadeiro se a configuração para gerar o financeiro ao liberar a apuração de ICMS-ST estiver
     * habilitada, falso caso contrário.
     */
    public boolean isGerarFinanceiroAoLiberar() {
        return gerarFinanceiroAoLiberar;
    }

    public boolean isRecalcularFinanceiro() {
        return recalcularFinanceiro;
    }

    public boolean isConsiderarApenasSemCalc() {
        return considerarApenasSemCalc;
    }

    public boolean isExcluirFinanceiroEmCascata() {
        return excluirFinanceiroEmCascata;
    }

    public BigDecimal getCodCenCus() {
        return codCenCus;
    }

    public BigDecimal getCodNatureza() {
        return codNatureza;
    }

    public BigDecimal getCodProjeto() {
        return codProjeto;
    }

    public BigDecimal getCodTipoTitulo() {
        return codTipoTitulo;
    }

    /**
     * This is the only setter, so a caller can override the title type code after loading; every
     * other value is fixed once parsed.
     */
    public void setCodTipoTitulo(BigDecimal codTipoTitulo) {
        this.codTipoTitulo = codTipoTitulo;
    }


    public BigDecimal getCodTipOper() {
        return codTipOper;
    }
   // @formatter:on
}
