/*
 * Builds the TGFTOP invisible-field list in layers. Twenty fields are always hidden,
 * license-dependent groups are added only when SAS is present, a parameter may add USATABALTEMP,
 * and PRODUETLOC is appended last on every call. getInvisibleOneToManyRelations is separate and
 * hides one tab based on two parameters. Both methods read their inputs fresh on each call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Esta classe remove os campos que não tem finalidade para Tipos de Operação.
 *
 */
public class TiposOperacaoDynaformHelper extends DynaformHelperAdapter {

  public TiposOperacaoDynaformHelper() {
  }

  @Override
  public Collection<String> getInvisibleFields() throws Exception {
    Collection<String> fields = new ArrayList<String>();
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

    if (MGEUtils.isSasPresent()) {
      Map licences = SASComm.getLicensedProducts();
      // The three NFSE fields stay visible if any one of the four product keys is licensed. They
      // are hidden only when all four are absent.
      if (!licences.containsKey("20426") && !licences.containsKey("20457") && !licences.containsKey("30706") && !licences.containsKey("30619")) {
        fields.add("TGFTOP.NFSE");
        fields.add("TGFTOP.CODMODNFSE");
        fields.add("TGFTOP.CODMODRPS");
      }
      // DIGINFIMPORTA and REFNFE follow the same pattern with a different set of four keys.
      if (!licences.containsKey("30610") && !licences.containsKey("30337") && !licences.containsKey("20427") && !licences.containsKey("20451")) {
        fields.add("TGFTOP.DIGINFIMPORTA");
        fields.add("TGFTOP.REFNFE");
      }

      // ATUALACDC is hidden unless one of the three product keys is licensed.
      if (!SASComm.getLicensedProducts().containsKey("20480") && !licences.containsKey("30342") && !licences.containsKey("30353"))
        fields.add("TGFTOP.ATUALACDC");

      // This rule is inverted: SEPBALCAO is hidden when product 30336 is licensed, the
      // conference-area separation parameter is off and the profile is MeldariaW.
      if (licences.containsKey("30336") && !(Boolean) MGECoreParameter
          .getParameter("wms.separacao.area.conferencia") && ApplicationProfileManager.getInstance().isMeldariaW()) {
        fields.add("TGFTOP.SEPBALCAO");
      }
    }
    // This check sits outside the SAS block, so it runs with or without SAS.
    if (!(Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa"))
      fields.add("TGFTOP.USATABALTEMP");
    
    // PRODUETLOC is added unconditionally after every conditional entry, so it is always the last
    // element of the list.
    fields.add("TGFTOP.PRODUETLOC");
    return fields;
    
  }

  @Override
  public Collection<String> getInvisibleOneToManyRelations() throws Exception {
    Collection<String> abasOcultas = new ArrayList<String>();

    // OrdemSugestaoLocal stays visible if either location parameter is true. Both must be false to
    // hide it.
    if (!(Boolean) MGECoreParameter.getParameter("com.utiliza.local") && !(Boolean) MGECoreParameter.getParameter("com.usa.menor.local.com.estoque"))
      abasOcultas.add("OrdemSugestaoLocal");

    return abasOcultas;
  }
  
}
