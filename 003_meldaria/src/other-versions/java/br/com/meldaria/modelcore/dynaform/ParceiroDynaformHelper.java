/*
 * Decides, per main entity and logged-in user, which partner-form fields are invisible or ignored
 * and which one-to-many tabs are hidden. The form must call setMainEntityName and setResourceID
 * before the getters, because the getters call equals on entityName and getIgnoredFields passes
 * resourceID to the authorization lookup. Results depend on the user's CONTACESSO string, system
 * parameters, the JivaW profile, licensed products and ESPECIAIS authorization.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ParceiroDynaformHelper extends DynaformHelperAdapter
{
  /**
   * Compared by calling equals on the field itself, so it must be set before any getter runs.
   */
  private String entityName;
  private String resourceID;
  
  /**
   * Hides each Parceiro and ComplementoParc field whose UITabName equals the translated abaFiscal
   * description. This happens only for entity Parceiro when CONTACESSO contains 3; otherwise the
   * list is empty.
   */
  public Collection<String> getInvisibleFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    String contAcesso = AuthenticationInfo.getCurrent().getUsuVO().getCONTACESSO();
    // The entity test runs first, and indexOf runs only after getEmptyAsNull returns non-null.
    // Example: CONTACESSO "L3" passes, but "LN" does not.
    if ((this.entityName.equals("Parceiro")) && (StringUtils.getEmptyAsNull(contAcesso) != null) && (contAcesso.indexOf("3") > -1))
    {
      JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      I18nManager i18n = I18nManager.getInstance();
      Collection<FieldMetadata> fieldsMD = DataDictionaryUtils.getFieldsMetadata("Parceiro");
      // Both entities' metadata are merged, so one loop checks them all. Each match is added as
      // tableName.name.
      fieldsMD.addAll(DataDictionaryUtils.getFieldsMetadata("ComplementoParc"));
      for (FieldMetadata fmd : fieldsMD) {
        if (i18n.getDescricao(jdbc, "abaFiscal", "abaFiscal").equals(fmd.getProperty("UITabName"))) {
          fields.add(fmd.getTableName() + "." + fmd.getName());
        }
      }
      return fields;
    }
    return fields;
  }
  
  /**
   * Builds the ignored list in two stages. First come entity-specific rules chosen by entityName.
   * Then, for any entity, a block of TGFPAR and TGFCPL fields is added when the user lacks
   * ESPECIAIS on resourceID.
   */
  public Collection<String> getIgnoredFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    if (this.entityName.equals("Parceiro"))
    {
      String contAcesso = AuthenticationInfo.getCurrent().getUsuVO().getCONTACESSO();
      // The letters act independently: L adds CLIENTE and N adds FORNECEDOR, so "LN" adds both.
      if (StringUtils.getEmptyAsNull(contAcesso) != null)
      {
        if (contAcesso.indexOf("L") > -1) {
          fields.add("TGFPAR.CLIENTE");
        }
        if (contAcesso.indexOf("N") > -1) {
          fields.add("TGFPAR.FORNECEDOR");
        }
      }
      if (ApplicationProfileManager.getInstance().isJivaW()) {
        fields.add("TGFPAR.PRODUTORTEMNF");
      }
      // Each parameter below is independent: a false value adds its fields, and true leaves them
      // off the list.
      if (!((Boolean)MGECoreParameter.getParameter("com.dia.visita.cad.parceiro")).booleanValue()) {
        fields.add("TGFPAR.DIASEM");
      }
      if (!((Boolean)MGECoreParameter.getParameter("com.descontos.para.grandes.cargas")).booleanValue()) {
        fields.add("TGFPAR.VALDESCGRDCAR");
      }
      if (!((Boolean)MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado")).booleanValue()) {
        fields.add("TGFPAR.USATABCRFORN");
      }
      if (!((Boolean)MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue()) {
        fields.add("TGFPAR.CODTABST");
      }
      if (!((Boolean)MGECoreParameter.getParameter("com.contrato.para.software")).booleanValue()) {
        fields.add("TGFCPL.EXIGEPEDIDO");
      }
      if (!((Boolean)MGECoreParameter.getParameter("core.descricao.infdesbh.para.desbh")).booleanValue())
      {
        fields.add("TGFPAR.MODELONFDES");
        fields.add("TGFPAR.SERIENFDES");
        fields.add("TGFPAR.NATUREZAOPERDES");
        fields.add("TGFPAR.SITESPECIALRESP");
        fields.add("TGFPAR.MOTNAORETERISSQN");
      }
      if (!MGECoreParameter.getParameterAsBoolean("fin.distribuicao.titulos.parceiro")) {
        fields.add("TGFPAR.CODUSUCOBR");
      }
      if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato")) {
        fields.add("TGFPAR.ENTREGAENDCONTATO");
      }
      if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro")) {
        fields.add("TGFPAR.PERCDESCESPECIAL");
      }
      // Licence rules apply only when isSasPresent is true and the map is non-null.
      if (MGEUtils.isSasPresent())
      {
        Map licences = SASComm.getLicensedProducts();
        // The three fields are added only when none of the five keys is in the map; any single key
        // keeps them off.
        if ((licences != null) && (!licences.containsKey("30610")) && (!licences.containsKey("30337")) && (!licences.containsKey("20427")) && (!licences.containsKey("20451")) && (!licences.containsKey("30656")))
        {
          fields.add("TGFPAR.EMAILDANFE");
          fields.add("TGFPAR.EMAILNFE");
          fields.add("TGFPAR.TIPANEXONFE");
        }
        // The same rule covers FLEX with three keys. FLEX can be added again by the authorization
        // block.
        if ((licences != null) && (!licences.containsKey("30353")) && (!licences.containsKey("30342")) && (!licences.containsKey("20480"))) {
          fields.add("TGFPAR.FLEX");
        }
      }
      // These five are ignored for Parceiro regardless of parameters or licences.
      fields.add("TGFPAR.RETEMCOFINS");
      fields.add("TGFPAR.RETEMCSL");
      fields.add("TGFPAR.RETEMPIS");
      fields.add("TGFPAR.CODROTA");
      fields.add("TGFPAR.DESCRROTA");
    }
    else if (this.entityName.equals("ParceiroEmpresGrupoIcms"))
    {
      // The parameter is unboxed, so it must yield a non-null Boolean.
      Boolean calcParceiroICMS = (Boolean)MGECoreParameter.getParameter("com.calc.preco.icms");
      if (!calcParceiroICMS.booleanValue()) {
        fields.add("TGFPAEM.INDPRECOEMBUT");
      }
    }
    else if (this.entityName.equals("RelacionamentoParceiroProduto"))
    {
      fields.add("TGFPAP.CODBARRA");
      fields.add("TGFPAP.DUM14");
    }
    else if (this.entityName.equals("DescontoFinanceiroParcPeriodo"))
    {
      fields.add("TGFDFP.CODPARCMATRIZ");
    }
    else if (this.entityName.equals("Contato"))
    {
      // A false CNPJ parameter adds CNPJ and TIPPESSOA together, and the next parameter alone
      // controls RECEMAILIMPPED.
      Boolean permiteCnpjContato = (Boolean)MGECoreParameter.getParameter("com.permite.cnpj.contato");
      if (!permiteCnpjContato.booleanValue())
      {
        fields.add("TGFCTT.CNPJ");
        fields.add("TGFCTT.TIPPESSOA");
      }
      Boolean usaImportacaoPedidoKIA = (Boolean)MGECoreParameter.getParameter("com.usa.importacao.pedido.kia");
      if (!usaImportacaoPedidoKIA.booleanValue()) {
        fields.add("TGFCTT.RECEMAILIMPPED");
      }
    }
    BigDecimal usuarioLogado = ((AuthenticationInfo)ServiceContext.getCurrent().getAutentication()).getUserID();
    MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(this.resourceID, usuarioLogado);
    // Runs after, and regardless of, the entity branches, so Contato or
    // RelacionamentoParceiroProduto lists also get these names. Names already added earlier, such
    // as FLEX, PERCDESCESPECIAL, VALDESCGRDCAR and EXIGEPEDIDO, then appear twice in the
    // ArrayList.
    if (!resourceAuthorization.hasAuthorization("ESPECIAIS"))
    {
      fields.add("TGFPAR.BLOQUEAR");
      fields.add("TGFPAR.CODTAB");
      fields.add("TGFPAR.CONTACESSO");
      fields.add("TGFPAR.DESCBONIF");
      fields.add("TGFPAR.DESCFIN");
      fields.add("TGFPAR.DIASVARPAGTO");
      fields.add("TGFPAR.DTULTCONTATO");
      fields.add("TGFPAR.FLEX");
      fields.add("TGFPAR.GRUPOAUTOR");
      fields.add("TGFPAR.LIMCRED");
      fields.add("TGFPAR.LIMCREDMENSAL");
      fields.add("TGFPAR.MOTBLOQ");
      fields.add("TGFPAR.PERCCUSVAR");
      fields.add("TGFPAR.PERCDESCESPECIAL");
      fields.add("TGFPAR.PRAZOCONTATO");
      fields.add("TGFPAR.PRAZOPAG");
      fields.add("TGFPAR.QTDMAXTITVENCIDOS");
      fields.add("TGFPAR.SITCCF");
      fields.add("TGFPAR.SITRECEITA");
      fields.add("TGFPAR.SITSINTEGRA");
      fields.add("TGFPAR.SITUACAO");
      fields.add("TGFPAR.STATUSEDZ");
      fields.add("TGFPAR.TIPOFATUR");
      fields.add("TGFPAR.TOLERINADIMP");
      fields.add("TGFPAR.VALDESCGRDCAR");
      fields.add("TGFCPL.CODCRED");
      fields.add("TGFCPL.CODMOEDARENDA");
      fields.add("TGFCPL.DIAPAG");
      fields.add("TGFCPL.EXIGEPEDIDO");
      fields.add("TGFCPL.GRUPODESCPARC");
      fields.add("TGFCPL.ISENTOTAXAMINBOLETA");
      fields.add("TGFCPL.LIMCREDAUTOM");
      fields.add("TGFCPL.MULTHORAEXTRA");
      fields.add("TGFCPL.RENDAMENSAL");
    }
    return fields;
  }
  
  /**
   * Only entity Parceiro gets hidden tabs: names from a comma-separated parameter plus two
   * relations switched off by parameters. Other entities get an empty list.
   */
  public Collection<String> getInvisibleOneToManyRelations()
    throws Exception
  {
    Collection abasOcultas = new ArrayList();
    if (this.entityName.equals("Parceiro"))
    {
      String stringAbas = (String)MGECoreParameter.getParameter("mge.relacionametos.ocultos.parceiro");
      // A null parameter skips the split. Otherwise each piece is trimmed and kept when
      // getEmptyAsNull is non-null. Example: " Contato,Endereco" yields Contato and Endereco.
      if (stringAbas != null)
      {
        String[] abas = stringAbas.split(",");
        for (int i = 0; i < abas.length; i++)
        {
          String entidade = abas[i].trim();
          if (StringUtils.getEmptyAsNull(entidade) != null) {
            abasOcultas.add(entidade);
          }
        }
      }
      // These are added on top of the listed names, so one can appear twice.
      if (!((Boolean)MGECoreParameter.getParameter("com.impostos.por.empresa")).booleanValue()) {
        abasOcultas.add("ParceiroEmpresGrupoIcms");
      }
      if (!((Boolean)MGECoreParameter.getParameter("fin.usar.desconto.financeiro.por.parceiro")).booleanValue()) {
        abasOcultas.add("DescontoFinanceiroParcPeriodo");
      }
    }
    return abasOcultas;
  }
  
  /**
   * Must be set before getIgnoredFields, which passes it to the authorization lookup.
   */
  public void setResourceID(String resourceID)
  {
    this.resourceID = resourceID;
  }
  
  public void setMainEntityName(String mainEntityName)
  {
    this.entityName = mainEntityName;
  }
}
