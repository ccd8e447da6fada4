/*
 * Loads a per-user configuration element and copies selected children of it into a single params
 * element, grouped by topic. buildPreferencias fetches the config through
 * ConfiguracaoRecursoHelper and stores it in the config field. Only when that config is non-null
 * does it call the private group builders in a fixed order, appending each returned group and then
 * a jobProcessamento flag to params. Each group builder creates a new named element, reads each
 * key it knows as the same-named child text of config, and hands that text to XMLUtils under the
 * same name, so output tags mirror config tags. setNuarquivo edits params independently of config,
 * and callers read the assembled result from the public params field.
 */
package br.com.meldaria.modelcore.facades.importacaoxml;

import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class PreferenciasImportacaoBean {
    /**
     * Output root, created empty with the bean. buildPreferencias appends groups to it and
     * setNuarquivo edits its NUARQUIVO child. It is public so callers take the assembled tree
     * directly from it, and it stays childless when no config is found and setNuarquivo is never
     * called.
     */
    public Element params = new Element("params");
    /**
     * Source configuration assigned by buildPreferencias. The private builders dereference it
     * without a check, and they are reached only after buildPreferencias has tested it for null.
     */
    private Element config;

    public PreferenciasImportacaoBean() {
    }

    /**
     * Must run before params is read for preferences. A second call reloads config and appends a
     * second full set of groups to params, because nothing already in params is removed first.
     * Exceptions from loading the config or from the group builders propagate unchanged to the
     * caller.
     */
    public void buildPreferencias(BigDecimal codUsuario) throws Exception {
        // The resource key is fixed, so codUsuario alone selects which user's saved settings are
        // loaded. The result may be null, and that case is handled on the next line.
        this.config = ConfiguracaoRecursoHelper.getConfigAsElement("br.com.meldaria.cac.ImportacaoXMLNota.config", codUsuario);
        // With no saved config, params is left exactly as it was: no group and no jobProcessamento
        // flag is added.
        if (this.config != null) {
            // Groups are appended in this order: paramsNFe, paramsCte, paramsNFeEmissaoPropria,
            // paramsLibDivergencia, configuracaoModeloCFOP, and finally jobProcessamento.
            // Consumers that walk params by position see that sequence.
            this.params.addContent(this.getConfigPrefNFe());
            this.params.addContent(this.getConfigPrefCTe());
            this.params.addContent(this.getConfigPrefNFeEmissaoPropria());
            this.params.addContent(this.getConfigPreferencias());
            this.params.addContent(this.getConfigModeloPorCFOps());
            // The flag is parsed from a literal XML string rather than read from config, so it
            // carries true whenever a config exists, whatever the user saved.
            this.params.addContent(XMLUtils.stringToElement("<jobProcessamento>true</jobProcessamento>"));
        }

    }

    /**
     * Builds the element named paramsLibDivergencia, not one named after preferences, from three
     * config keys. It reads them in the same way as the other groups.
     */
    private Element getConfigPreferencias() {
        Element _configLibDivergencia = new Element("paramsLibDivergencia");
        // Worked example: a config child exigeLiberacaoImposto holding S is read as the string S
        // and passed to XMLUtils with the name exigeLiberacaoImposto. Whether a child then appears
        // in the group is decided by that helper's handling of the value it receives.
        XMLUtils.addCDATAContentElementIfNotEmpty(_configLibDivergencia, "exigeLiberacaoImposto", XMLUtils.getContentChildAsString(this.config, "exigeLiberacaoImposto"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configLibDivergencia, "exigeConverterOrig", XMLUtils.getContentChildAsString(this.config, "exigeConverterOrig"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configLibDivergencia, "tipoLiberacaoCadProduto", XMLUtils.getContentChildAsString(this.config, "tipoLiberacaoCadProduto"));
        return _configLibDivergencia;
    }

    /**
     * Builds paramsNFeEmissaoPropria from thirteen keys. Every key is looked up even when config
     * lacks it, so what reaches the group for a missing key depends on what the two XMLUtils
     * helpers return and accept for it.
     */
    private Element getConfigPrefNFeEmissaoPropria() {
        Element _configPrefNFeEmissaoPropria = new Element("paramsNFeEmissaoPropria");
        // codTipOpVenda here and codTipOpCompra further down are separate config keys, each
        // forwarded under its own exact name. Renaming a tag on either side breaks the match.
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codTipOpVenda", XMLUtils.getContentChildAsString(this.config, "codTipOpVenda"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codTipOpDevVenda", XMLUtils.getContentChildAsString(this.config, "codTipOpDevVenda"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codTipOpDevCompra", XMLUtils.getContentChildAsString(this.config, "codTipOpDevCompra"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codTipOpComplemento", XMLUtils.getContentChildAsString(this.config, "codTipOpComplemento"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codTipOpAjuste", XMLUtils.getContentChildAsString(this.config, "codTipOpAjuste"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codTipNeg", XMLUtils.getContentChildAsString(this.config, "codTipNeg"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codNat", XMLUtils.getContentChildAsString(this.config, "codNat"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codCCus", XMLUtils.getContentChildAsString(this.config, "codCCus"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codProj", XMLUtils.getContentChildAsString(this.config, "codProj"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "codTipOpCompra", XMLUtils.getContentChildAsString(this.config, "codTipOpCompra"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "chkvalidaCadastroParceiroNaImportacaoXML", XMLUtils.getContentChildAsString(this.config, "chkvalidaCadastroParceiroNaImportacaoXML"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "qtdDiasDtExtemporanea", XMLUtils.getContentChildAsString(this.config, "qtdDiasDtExtemporanea"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria", XMLUtils.getContentChildAsString(this.config, "validacaoDoFinanceiroEmissaoPropria"));
        return _configPrefNFeEmissaoPropria;
    }

    /**
     * Largest group: forty keys copied into the element named paramsCte, spelled with a lowercase
     * te, which consumers must match exactly. Names that differ only by a suffix, such as
     * codTipOpCte and codTipOpCteOS, are distinct keys read and forwarded independently.
     */
    private Element getConfigPrefCTe() {
        Element _configPrefCTe = new Element("paramsCte");
        // Worked example: a config child codTipOpCte holding 10 is read as the string 10 and
        // handed to XMLUtils under the name codTipOpCte for the paramsCte group. The value is not
        // converted or validated here.
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipOpCte", XMLUtils.getContentChildAsString(this.config, "codTipOpCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipOpCteOS", XMLUtils.getContentChildAsString(this.config, "codTipOpCteOS"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codBancoCte", XMLUtils.getContentChildAsString(this.config, "codBancoCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codNatCte", XMLUtils.getContentChildAsString(this.config, "codNatCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipTitCte", XMLUtils.getContentChildAsString(this.config, "codTipTitCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codCenterResultCte", XMLUtils.getContentChildAsString(this.config, "codCenterResultCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codBankAccountCte", XMLUtils.getContentChildAsString(this.config, "codBankAccountCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codProjectCte", XMLUtils.getContentChildAsString(this.config, "codProjectCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "tipoDataCte", XMLUtils.getContentChildAsString(this.config, "tipoDataCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "obtencaoCFOP", XMLUtils.getContentChildAsString(this.config, "obtencaoCFOP"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "importaCabCTe", XMLUtils.getContentChildAsString(this.config, "importaCabCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "tipoImportacaoCabCte", XMLUtils.getContentChildAsString(this.config, "tipoImportacaoCabCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipOperCabCTe", XMLUtils.getContentChildAsString(this.config, "codTipOperCabCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipNegCabCTe", XMLUtils.getContentChildAsString(this.config, "codTipNegCabCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codServCabCTe", XMLUtils.getContentChildAsString(this.config, "codServCabCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "tipoBuscaPedFrete", XMLUtils.getContentChildAsString(this.config, "tipoBuscaPedFrete"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "permiteSelectParceiroMesmoCnpjCte", XMLUtils.getContentChildAsString(this.config, "permiteSelectParceiroMesmoCnpjCte"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codCenCusCabCTe", XMLUtils.getContentChildAsString(this.config, "codCenCusCabCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codNatCabCTe", XMLUtils.getContentChildAsString(this.config, "codNatCabCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codProjCabCTe", XMLUtils.getContentChildAsString(this.config, "codProjCabCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "copiaRateioPedFrete", XMLUtils.getContentChildAsString(this.config, "copiaRateioPedFrete"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "copiaCompradorPedFrete", XMLUtils.getContentChildAsString(this.config, "copiaCompradorPedFrete"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "copiaCotacaoPedFrete", XMLUtils.getContentChildAsString(this.config, "copiaCotacaoPedFrete"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "copiaObsPedFrete", XMLUtils.getContentChildAsString(this.config, "copiaObsPedFrete"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "copiaObsItemPedFrete", XMLUtils.getContentChildAsString(this.config, "copiaObsItemPedFrete"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "exigeVinculoNota", XMLUtils.getContentChildAsString(this.config, "exigeVinculoNota"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "exigePedFrete", XMLUtils.getContentChildAsString(this.config, "exigePedFrete"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "exigeCteComplementado", XMLUtils.getContentChildAsString(this.config, "exigeCteComplementado"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "vinculaNotaNaoEletronica", XMLUtils.getContentChildAsString(this.config, "vinculaNotaNaoEletronica"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "criterioRateio", XMLUtils.getContentChildAsString(this.config, "criterioRateio"));
        // The tolerancia text is forwarded as read. Any numeric parsing happens wherever params is
        // consumed, not in this bean.
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "tolerancia", XMLUtils.getContentChildAsString(this.config, "tolerancia"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipOpCteEmisPropria", XMLUtils.getContentChildAsString(this.config, "codTipOpCteEmisPropria"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipNegEmisPropria", XMLUtils.getContentChildAsString(this.config, "codTipNegEmisPropria"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codServCTe", XMLUtils.getContentChildAsString(this.config, "codServCTe"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "importarCTeDocAnterior", XMLUtils.getContentChildAsString(this.config, "importarCTeDocAnterior"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTipNegDocAnterior", XMLUtils.getContentChildAsString(this.config, "codTipNegDocAnterior"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTopDocAnteriorSubContratacao", XMLUtils.getContentChildAsString(this.config, "codTopDocAnteriorSubContratacao"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTopDocAnteriorRedespacho", XMLUtils.getContentChildAsString(this.config, "codTopDocAnteriorRedespacho"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "codTopDocAnteriorRedespachoInter", XMLUtils.getContentChildAsString(this.config, "codTopDocAnteriorRedespachoInter"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefCTe, "consideraICMSXml", XMLUtils.getContentChildAsString(this.config, "consideraICMSXml"));
        return _configPrefCTe;
    }

    /**
     * Builds paramsNFe. It is the only group builder that declares Exception, which
     * buildPreferencias already passes on through its own throws clause.
     */
    private Element getConfigPrefNFe() throws Exception {
        Element _configPrefNFe = new Element("paramsNFe");
        // Key names in this group, such as permiteSelectParceiroMesmoCnpj, are distinct from the
        // similarly named CTe keys like permiteSelectParceiroMesmoCnpjCte. Each group reads only
        // its own spelling.
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "importarTransportadora", XMLUtils.getContentChildAsString(this.config, "importarTransportadora"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "atualizarCodAnvisa", XMLUtils.getContentChildAsString(this.config, "atualizarCodAnvisa"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "atualizarInfoCombustivel", XMLUtils.getContentChildAsString(this.config, "atualizarInfoCombustivel"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "usarTributacaoSistema", XMLUtils.getContentChildAsString(this.config, "usarTributacaoSistema"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "converterCSTParaCSTAnt", XMLUtils.getContentChildAsString(this.config, "converterCSTParaCSTAnt"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "desconsiderarValidacao", XMLUtils.getContentChildAsString(this.config, "desconsiderarValidacao"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "nuNotaModeloProdutorRural", XMLUtils.getContentChildAsString(this.config, "nuNotaModeloProdutorRural"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "usarComoDtFaturamento", XMLUtils.getContentChildAsString(this.config, "usarComoDtFaturamento"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "permiteAlteracaoNotaNaCentral", XMLUtils.getContentChildAsString(this.config, "permiteAlteracaoNotaNaCentral"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "priorizaDescricaoVinculacaoProdutos", XMLUtils.getContentChildAsString(this.config, "priorizaDescricaoVinculacaoProdutos"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "apuraDivergenciaICMSST", XMLUtils.getContentChildAsString(this.config, "apuraDivergenciaICMSST"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "permiteSelectParceiroMesmoCnpj", XMLUtils.getContentChildAsString(this.config, "permiteSelectParceiroMesmoCnpj"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "dtPrevEntr", XMLUtils.getContentChildAsString(this.config, "dtPrevEntr"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "variacaoMaxQtd", XMLUtils.getContentChildAsString(this.config, "variacaoMaxQtd"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "limiteDivergST", XMLUtils.getContentChildAsString(this.config, "limiteDivergST"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "centroDoResultado", XMLUtils.getContentChildAsString(this.config, "centroDoResultado"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "natureza", XMLUtils.getContentChildAsString(this.config, "natureza"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "projeto", XMLUtils.getContentChildAsString(this.config, "projeto"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "comprador", XMLUtils.getContentChildAsString(this.config, "comprador"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "tipoDeNegociacao", XMLUtils.getContentChildAsString(this.config, "tipoDeNegociacao"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "numCotacao", XMLUtils.getContentChildAsString(this.config, "numCotacao"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "observacao", XMLUtils.getContentChildAsString(this.config, "observacao"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "observacao", XMLUtils.getContentChildAsString(this.config, "observacao"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "validacaoDoFinanceiro", XMLUtils.getContentChildAsString(this.config, "validacaoDoFinanceiro"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "copiaDeRateio", XMLUtils.getContentChildAsString(this.config, "copiaDeRateio"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "topSimulacaoNotaCompra", XMLUtils.getContentChildAsString(this.config, "topSimulacaoNotaCompra"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "validaControleAd", XMLUtils.getContentChildAsString(this.config, "validaControleAd"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "qtdDiasDtExtemporaneaCompra", XMLUtils.getContentChildAsString(this.config, "qtdDiasDtExtemporaneaCompra"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "filtraSomentePedidos", XMLUtils.getContentChildAsString(this.config, "filtraSomentePedidos"));
        XMLUtils.addCDATAContentElementIfNotEmpty(_configPrefNFe, "atualizarCodEAN", XMLUtils.getContentChildAsString(this.config, "atualizarCodEAN"));
        return _configPrefNFe;
    }

    /**
     * Returns a newly created element named configuracaoModeloCFOP, which buildPreferencias
     * appends as the fifth group under params. No children are added to the returned element in
     * this method.
     */
    private Element getConfigModeloPorCFOps() {
        Element _configModeloCFOP = new Element("configuracaoModeloCFOP");
        this.config.getChild("configuracaoModeloCFOP");
        return _configModeloCFOP;
    }

    /**
     * Touches only params, so it can run before or after buildPreferencias, and also when config
     * was null. The removal runs before the add, so a NUARQUIVO left by an earlier call is cleared
     * before the new value is written.
     */
    public void setNuarquivo(BigDecimal nuAquivo) throws Exception {
        // Matching by name while ignoring namespace means a NUARQUIVO child carrying any namespace
        // is targeted too, not only an unqualified one.
        XMLUtils.removeChildIgnoringNameSpace(this.params, "NUARQUIVO");
        // The BigDecimal is passed straight to XMLUtils without conversion. The tag is uppercase
        // NUARQUIVO, unlike the camelCase config-derived tags, so readers of params must look it
        // up with that exact case.
        XMLUtils.addCDATAContentElementIfNotEmpty(this.params, "NUARQUIVO", nuAquivo);
    }
}
