/*
 * Lists the form fields and tabs to hide for the operation-type and company-series screens.
 * setMainEntityName must be called first, because getInvisibleFields picks its list by the stored
 * entity name. Any other name, or no name at all, gives an empty field list. For TipoOperacao a
 * fixed set is always hidden. More fields are added by licence checks against SASComm's licensed
 * products, which run only when SAS is present, and by boolean parameters.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TiposOperacaoDynaformHelper extends DynaformHelperAdapter {
    /**
     * Null until setMainEntityName is called.
     */
    private String entityName;

    public TiposOperacaoDynaformHelper() {
    }

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> fields = new ArrayList();
        // Calling equals on the literal means a null entityName simply matches neither branch
        // instead of throwing.
        if ("SerieEmpresa".equals(this.entityName)) {
            fields.add("TGFSPE.SEQUENCIA");
        } else if ("TipoOperacao".equals(this.entityName)) {
            fields.add("TGFTOP.CODUSU");
            fields.add("TGFTOP.CODTRIB");
            fields.add("TGFTOP.ARMAZENAGEM");
            fields.add("TGFTOP.VLRBASEPGTO");
            fields.add("TGFTOP.NULAYOUT");
            fields.add("TGFTOP.COFINSSTPROPDESTAQUE");
            fields.add("TGFTOP.COFINSSTPROPEMBALAGEM");
            fields.add("TGFTOP.COFINSSTPROPFRETE");
            fields.add("TGFTOP.COFINSSTPROPJURO");
            fields.add("TGFTOP.COFINSSTPROPSEG");
            fields.add("TGFTOP.PISSTPROPDESTAQUE");
            fields.add("TGFTOP.PISSTPROPEMBALAGEM");
            fields.add("TGFTOP.PISSTPROPFRETE");
            fields.add("TGFTOP.PISSTPROPJURO");
            fields.add("TGFTOP.PISSTPROPSEG");
            fields.add("TGFTOP.ATUALIZARATEIO");
            fields.add("TGFTOP.CONSIGNACAO");
            fields.add("TGFTOP.SOMARCOFINSST");
            fields.add("TGFTOP.SOMARPISST");
            fields.add("TGFTOP.EXPORTA");
            // Without SAS none of the licence checks run, so the NFSE, import, ATUALACDC and
            // SEPBALCAO fields stay visible.
            if (MGEUtils.isSasPresent()) {
                Map licences = SASComm.getLicensedProducts();
                // A group is hidden only if none of its product codes is licensed. Holding any one
                // of the four keeps the group visible.
                if (!licences.containsKey("20426") && !licences.containsKey("20457") && !licences.containsKey("30706") && !licences.containsKey("30619")) {
                    fields.add("TGFTOP.NFSE");
                    fields.add("TGFTOP.CODMODNFSE");
                    fields.add("TGFTOP.CODMODRPS");
                }

                // Same rule for the import and NF-e reference fields, with a different set of four
                // codes.
                if (!licences.containsKey("30610") && !licences.containsKey("30337") && !licences.containsKey("20427") && !licences.containsKey("20451")) {
                    fields.add("TGFTOP.DIGINFIMPORTA");
                    fields.add("TGFTOP.REFNFE");
                }

                // The first code is checked against a freshly fetched product map, the other two
                // against licences. Any one of the three keeps ATUALACDC visible.
                if (!SASComm.getLicensedProducts().containsKey("20480") && !licences.containsKey("30342") && !licences.containsKey("30353")) {
                    fields.add("TGFTOP.ATUALACDC");
                }

                // Unlike the groups above, this field is hidden when a licence is present, and
                // only if the parameter is off and the profile is MeldariaW.
                if ((licences.containsKey("30336") || licences.containsKey("80084")) && !(Boolean)MGECoreParameter.getParameter("wms.separacao.area.conferencia") && ApplicationProfileManager.getInstance().isMeldariaW()) {
                    fields.add("TGFTOP.SEPBALCAO");
                }
            }

            // Each parameter is unboxed, so a null value makes this method throw
            // NullPointerException.
            if (!(Boolean)MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa")) {
                fields.add("TGFTOP.USATABALTEMP");
            }

            if (!(Boolean)MGECoreParameter.getParameter("mgecom.tab.preco.desc.qtd")) {
                fields.add("TGFTOP.DESCQTDGRUDESCPRO");
            }

            // Hidden for TipoOperacao regardless of licences or parameters.
            fields.add("TGFTOP.PRODUETLOC");
        }

        return fields;
    }

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList();
        // The tab is hidden only when both parameters are off. Unlike the fields, this check does
        // not depend on entityName.
        if (!(Boolean)MGECoreParameter.getParameter("com.utiliza.local") && !(Boolean)MGECoreParameter.getParameter("com.usa.menor.local.com.estoque")) {
            abasOcultas.add("OrdemSugestaoLocal");
        }

        return abasOcultas;
    }
}
