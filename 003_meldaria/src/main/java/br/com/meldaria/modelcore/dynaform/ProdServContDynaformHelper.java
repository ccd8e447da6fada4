/*
 * Decides which product and service form fields and one-to-many tabs a dynaform hides, ignores or
 * shows exclusively, based on the main entity name set through setMainEntityName. Each getter
 * builds a fresh list of table-prefixed field keys or tab entity names. It draws on the stored
 * name, system parameters read through MGECoreParameter, the application profile and, when SAS is
 * present, the licensed-product map. setMainEntityName has to run before the getters, because the
 * entity-specific branches compare the stored name; while it is still null, only name-independent
 * entries are returned. getInvisibleFields shares the medication field group with
 * addFieldsMedicamento.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ProdServContDynaformHelper extends DynaformHelperAdapter
{

  /**
   * Read on every getter call, so the getters reflect the latest name set; null until
   * setMainEntityName runs, and then every equals check against it is false.
   */
  private String entityName;

  //VALOR DO PARAMETRO tipo.direcao.produto.alternativo PARA DIRECAO UNICA
  public static final int UNIDIRECIONAL = 0;

  /* (non-Javadoc)
   * @see br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter#setMainEntityName(java.lang.String)
   */
  @Override
  public void setMainEntityName(String mainEntityName)
  {
    // Stored as given, with no validation; a later call changes what the next getter call returns.
    this.entityName = mainEntityName;
  }

  /* (non-Javadoc)
   * @see br.com.meldaria.modelcore.dynaform.DynaformHelper#getInvisibleFields()
   */
  @Override
  public Collection<String> getInvisibleFields() throws Exception
  {
	// A new list on each call, so a caller can change it without affecting later calls; ArrayList
	// keeps insertion order and keeps a key added more than once.
	final Collection<String> fields = new ArrayList<String>();
	
	// These two entities get an empty list before any parameter, profile or license lookup; for
	// TarifasCIP the form is limited through getOnlyVisibleFields instead.
	if ("RelacionamentoParceiroProduto".equals(entityName) || "TarifasCIP".equals(entityName)) {
		return fields;
	}
	
    //NAO USA A DESCRICAO COMPLEMENTAR DO Prduto
    if (!(Boolean) MGECoreParameter.getParameter("com.usa.descricao.produto.para.nfe"))
    {
      fields.add("TGFPRO.DESCRPRODNFE");
    }
    
    //NAO PERMITE CADASTRO DE SUBSTITUTOS
    if (!(Boolean) MGECoreParameter.getParameter("com.permite.cadastro.produtos.substitutos"))
    {
      fields.add("TGFPRO.CODPRODSUBST");
      fields.add("TGFPRO.DTSUBST");
    }
    
    //CONTROLE DE ACESSO VIA APP
    if(MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30675")) {
    	fields.add("TGFPRO.VISIVELAPPOS");
    }
    
    //SERVICO

    if ("Servico".equals(entityName))
    {
      fields.add("TGFPRO.NUMITEMREA");
      fields.add("TGFPRO.USOPROD");
      fields.add("TGFPRO.HOMEPAGE");
      fields.add("TGFPRO.ENDMODROTULO");      
      fields.add("TGFPRO.NATUREZAOPERD");
      fields.add("TGFPRO.MARCA");
      fields.add("TGFPRO.ICMSGERENCIA");
      fields.add("TGFPRO.TEMIPICOMPRA");
      fields.add("TGFPRO.TEMIPIVENDA");
      fields.add("TGFPRO.CODIPI");
      fields.add("TGFPRO.GRUPOICMS");
      fields.add("TGFPRO.CODTAB");
      fields.add("TGFPRO.TEMCIAP");
      fields.add("TGFPRO.CODPRODROI");
      fields.add("TGFPRO.CLASSUBTRIB");
      fields.add("TGFPRO.CSTIPIENT");
      fields.add("TGFPRO.CSTIPISAI");
      fields.add("TGFPRO.CODENQIPIENT");
      fields.add("TGFPRO.CODENQIPISAI");
      fields.add("TGFPRO.TIPSUBST");
      fields.add("TGFPRO.CODGENERO");
      fields.add("TGFPRO.CODICMSFAST");
      fields.add("TGFPRO.AP1RCTEGO");      
      fields.add("TGFPRO.ORIGPROD");
      fields.add("TGFPRO.CODVOLCOMPRA");
      fields.add("TGFPRO.CODGAR");
      fields.add("TGFPRO.IMAGEM");
      fields.add("TGFPRO.FLEX");
      fields.add("TGFPRO.QTDNFLAUDOSINT");
      fields.add("TGFPRO.INDESPPRODEPE");
      fields.add("TGFPRO.APURAPRODEPE");
      fields.add("TGFPRO.MVAAJUSTADO");
      fields.add("TGFPRO.REMETER");      
      fields.add("TGFPRO.DESCMAXFLEX");
      fields.add("TGFPRO.ARREDPRECO");
      fields.add("TGFPRO.PERMCOMPPROD");
      fields.add("TGFPRO.FABRICANTE");
      fields.add("TGFPRO.PERCCMTIMP");
      fields.add("TGFPRO.ESTSEGQTD");
      fields.add("TGFPRO.ESTSEGDIAS");
      fields.add("TGFPRO.DTALTERESQ");      
      fields.add("TGFPRO.LOTECOMPRAS");
      fields.add("TGFPRO.ESTMAXQTD");
      fields.add("TGFPRO.ESTMAXDIAS");
      fields.add("TGFPRO.DTALTEREMQ");
      fields.add("TGFPRO.DESVIOMAX");
      fields.add("TGFPRO.ARREDAGRUP");
      fields.add("TGFPRO.APLICASAZO");
      fields.add("TGFPRO.LOTECOMPMINIMO");
      fields.add("TGFPRO.AGRUPCOMPMINIMO");
      fields.add("TGFPRO.CODPRODSUBST");
      fields.add("TGFPRO.DTSUBST");      
      fields.add("TGFPRO.PERCCMTEST");      
      fields.add("TGFPRO.MODETIQSEPWMS");
      fields.add("TGFPRO.IMPETIQSEPWMS");
      fields.add("TGFPRO.CODGPROD");
      
      fields.add("TGFPRO.SOLCOMPRA");
      fields.add("TGFPRO.CODFILTRO");
      fields.add("TGFPRO.PRAZOVAL");
      fields.add("TGFPRO.CODESPECST");
      fields.add("TGFPRO.INFPUREZA");
      fields.add("TGFPRO.IMPETIQCONF");
      fields.add("TGFPRO.CODREGMAPA");
      fields.add("TGFPRO.USACODBARRASQTD");      
      fields.add("TGFPRO.ALIQICMSINTEFD");
      fields.add("TGFPRO.VLRCOMERC");
      fields.add("TGFPRO.VLRPARCIMPEXT");
      fields.add("TGFPRO.CODFCI");
      fields.add("TGFPRO.CONVERVOL");
      fields.add("TGFPRO.ALIQGERAL");      
      
      fields.add("TGFPRO.MVAPADRAO");
      fields.add("TGFPRO.INTEGRAECONECT");
      fields.add("TGFPRO.MAXMULTECONECT");
      fields.add("TGFPRO.CAT1799SPRES");
      fields.add("TGFPRO.ENQREINTEGRA");

      fields.add("TGFPRO.CODFILTROREQ");
      fields.add("TGFPRO.QTDIDENTIF");
      fields.add("TGFPRO.TIPOIDENTIF");
      fields.add("TGFPRO.TIPOCONTAGEM");
      fields.add("TGFPRO.UTILIZAENDFLUT");
      fields.add("TGFPRO.USALOTEDTFAB");      
      fields.add("TGFPRO.USALOTEDTVAL");
      fields.add("TGFPRO.CODBARBALANCA");
      fields.add("TGFPRO.CODVTP");
      
      // Medication fields are always hidden for services, whereas for Produto they depend on a
      // parameter.
      addFieldsMedicamento(fields);

      // HRDOBRADA stays visible on services only when com.contrato.para.software is true; Produto
      // hides it unconditionally.
      if(!(Boolean) MGECoreParameter.getParameter("com.contrato.para.software")) {
        fields.add("TGFPRO.HRDOBRADA");            
      }

      // Example: with the JivaW profile, SAS present and a license map lacking key 20455,
      // FIXOAGENDA is hidden; with SAS absent, the map null or the key present, it stays visible.
      // Without the JivaW profile, the else branch always hides it.
      if(ApplicationProfileManager.getInstance().isJivaW()) {
    	  fields.add("TGFPRO.ORIGPROD");
          fields.add("TGFPRO.CODMOEDA");
          fields.add("TGFPRO.CODFORMPREC");
          fields.add("TGFPRO.CODFILTRO");
          fields.add("TGFPRO.CODFILTROREQ");          
          fields.add("TGFPRO.COMPONOBRIG");
          fields.add("TGFPRO.REMETER");
          fields.add("TGFPRO.FATTOTAL");
          fields.add("TGFPRO.CODPRODAGRUPAPTENC");
          fields.add("TGFPRO.CODPRODAGRUPAPT");
          fields.add("TGFPRO.MOTIVOINCEXC");
          fields.add("TGFPRO.STATUSINCEXC");
        if(MGEUtils.isSasPresent()) {
          // A null map counts as not hiding, so FIXOAGENDA stays visible in that case.
          Map licences = SASComm.getLicensedProducts();
          if(licences != null && !licences.containsKey("20455")) {
            fields.add("TGFPRO.FIXOAGENDA");    	                  
          }
        }
      }else {
          fields.add("TGFPRO.FIXOAGENDA");
      }
    }
    
    // Runs for AliquotaISS independently of the product branches; the common TGFPRO keys at the
    // end are still appended for it.
    if ("AliquotaISS".equals(entityName)){
    	fields.add("TGFISS.CODEMP");
    	fields.add("TGFISS.CODTRIBISS");
    }

    //PRODUTO
    if ("Produto".equals(entityName))
    {
    	// The two grouping-product fields stay visible only when com.faturar.contrato.por.peso is
    	// true; the cast to primitive boolean also unboxes, so a null parameter throws.
    	boolean faturaContratoPorPeso = (boolean) MGECoreParameter.getParameter("com.faturar.contrato.por.peso");
    	if (!faturaContratoPorPeso) {
    		fields.add("TGFPRO.CODPRODAGRUPAPTENC");
            fields.add("TGFPRO.CODPRODAGRUPAPT");
    	}
    	
    	
      fields.add("TGFPRO.MARGLUCRO");      
      fields.add("TGFPRO.CODTRIBMUNISS");
      fields.add("TGFPRO.CODFORMPREC");
      fields.add("TGFPRO.CODFILTRO");
      fields.add("TGFPRO.CODFILTROREQ");
      fields.add("TGFPRO.CODANP");
      fields.add("TGFPRO.CODAUTCODIF");      
      fields.add("TGFPRO.DECQTD"); 
      fields.add("TGFPRO.DECVLR"); 
      fields.add("TGFPRO.AGRUPMIN");
      fields.add("TGFPRO.PRAZOVAL");
      fields.add("TGFPRO.TEMPOSERV");
      fields.add("TGFPRO.FATTOTAL");
      fields.add("TGFPRO.HRDOBRADA");
      fields.add("TGFPRO.TEMIRF");
      fields.add("TGFPRO.PERCIRF");
      fields.add("TGFPRO.REDBASEIRF");
      fields.add("TGFPRO.CODLST");
      fields.add("TGFPRO.CNAE");
      fields.add("TGFPRO.MOTIVOINCEXC");
      fields.add("TGFPRO.STATUSINCEXC");
      fields.add("TGFPRO.TEMISS");
      fields.add("TGFPRO.FIXOAGENDA");
      fields.add("TGFPRO.CODCOS");
      fields.add("TGFPRO.PERCCMTMUN");
      fields.add("TGFPRO.CODCOMP");
      fields.add("TGFPRO.NROPROCESSO");
      
      fields.add("TGFPRO.TIPOSN");
      fields.add("TGFPRO.CODSERVTELECOM");
      // When this parameter is false, the same stock-planning keys that Servico always hides are
      // hidden for Produto.
      if(!MGECoreParameter.getParameterAsBoolean("usa.planej.compra.concessionaria")){
    	 fields.add("TGFPRO.ESTSEGQTD");
         fields.add("TGFPRO.ESTSEGDIAS");
         fields.add("TGFPRO.DTALTERESQ");      
         fields.add("TGFPRO.LOTECOMPRAS");
         fields.add("TGFPRO.ESTMAXQTD");
         fields.add("TGFPRO.ESTMAXDIAS");
         fields.add("TGFPRO.DTALTEREMQ");
         fields.add("TGFPRO.DESVIOMAX");
         fields.add("TGFPRO.ARREDAGRUP");
         fields.add("TGFPRO.APLICASAZO");
         fields.add("TGFPRO.LOTECOMPMINIMO");
         fields.add("TGFPRO.AGRUPCOMPMINIMO");
      }
      // The JivaW profile hides a further set; CODFILTRO and CODFILTROREQ were already added
      // above, so they appear twice in the list.
      if(ApplicationProfileManager.getInstance().isJivaW()) {
    	  fields.add("TGFPRO.CODFILTRO");
          fields.add("TGFPRO.CODFILTROREQ");
          fields.add("TGFPRO.CODMOEDA");
          fields.add("TGFPRO.COMPONOBRIG");
          fields.add("TGFPRO.SOLCOMPRA");
          fields.add("TGFPRO.INFPUREZA");
      }
      
      // The medication group is hidden for products only when the medication tab parameter is off.
      if (!MGECoreParameter.getParameterAsBoolean("com.habilita.aba.medicamento.produto")) {
    	  addFieldsMedicamento(fields);
      }
    }
    
    //ITEM DE COMPOSICAO DE PRODUTO
    if ("ItemComposicaoProduto".equals(entityName)) {
        // Composition-item forms hide these TGFICP keys and still receive the common TGFPRO keys
        // appended at the end.
        fields.add("TGFICP.ATUALESTOQUE");
        fields.add("TGFICP.CODETAPA");
        fields.add("TGFICP.CODLOCAL");
        fields.add("TGFICP.CODLOCALMP");
        fields.add("TGFICP.CONTROLE");
        fields.add("TGFICP.CONTROLEMP");
        fields.add("TGFICP.DESVIOPADRAO");
        fields.add("TGFICP.FIXO");
        fields.add("TGFICP.MANTEMQTD");
        fields.add("TGFICP.NIVEISRECUO");
        fields.add("TGFICP.OBSERVACAO");
        fields.add("TGFICP.ONDEEXEC");
        fields.add("TGFICP.OPCIONAL");
        fields.add("TGFICP.PODECONCLUIR");
        fields.add("TGFICP.SEGUEANTERIOR");
        fields.add("TGFICP.SELECIONAPROX");
        fields.add("TGFICP.SEQUENCIA");
        fields.add("TGFICP.SINCRFLUXO");
        fields.add("TGFICP.TERCEIROS");
        fields.add("TGFICP.TIPTRANSICAO");
        fields.add("TGFICP.VARIACAO");
        

    }
    
    //PRODUTO SERVICO CONTRATO
    if ("ProdutoServicoContrato".equals(entityName) && !(Boolean) MGECoreParameter.getParameter("com.contrato.para.software")) {
    	fields.add("TCSPSC.NUMSERIE");
    	fields.add("TCSPSC.VERSAO");
    	fields.add("TCSPSC.DTVERSAO");
    }
    
    //PRODUTO ALTERNATIVO
    if ("ProdutoAlternativo".equals(entityName) && !(Boolean) MGECoreParameter.getParameter("com.permite.cadastro.produtos.substitutos")) {
    	fields.add("TGFPAL.SUBSTITUTO");
    	fields.add("TGFPAL.DTVIGENCIA");
    }

    // Matches only the exact name TarifaCIP; the name TarifasCIP never reaches this point because
    // of the early return.
    if ("TarifaCIP".equals(entityName)){
        fields.add("TGFPRO.QTDNFLAUDOSINT");
    }
    
    //PRODUTO e SERVICO
    fields.add("TGFPRO.PESOBRUTO");
    fields.add("TGFPRO.UNIDMINARMAZ");
    fields.add("TGFPRO.PESOLIQ");
    fields.add("TGFPRO.M3");
    fields.add("TGFPRO.QTDEMB");
    fields.add("TGFPRO.UNIDADE");
    fields.add("TGFPRO.ALTURA");
    fields.add("TGFPRO.LARGURA");
    fields.add("TGFPRO.ESPESSURA");
    fields.add("TGFPRO.ESTMIN");
    fields.add("TGFPRO.USALOCAL");
    fields.add("TGFPRO.PERCAUMENTCUSTO");
    fields.add("TGFPRO.DIMENSOES");
    fields.add("TGFPRO.PERCQUEBRATEC");
    fields.add("TGFPRO.PADRAO");
    fields.add("TGFPRO.CALCULOGIRO");
    fields.add("TGFPRO.BALANCA");
    fields.add("TGFPRO.UTILIZAWMS");
    fields.add("TGFPRO.TIPCONTEST");
    fields.add("TGFPRO.TITCONTEST");
    fields.add("TGFPRO.LISCONTEST");
    fields.add("TGFPRO.REGRAWMS");
    fields.add("TGFPRO.TIPCONTESTWMS");
    
    fields.add("TGFPRO.CODRFA");
    fields.add("TGFPRO.LOCAL");
    fields.add("TGFPRO.ESTMAX");
    
    fields.add("TGFPRO.LEADTIME");
    fields.add("TGFPRO.CODUSU");
    
    fields.add("TGFPRO.MULTIPVENDA");
    fields.add("TGFPRO.DECCUSTO");
    fields.add("TGFPRO.MEDAUX");
    fields.add("TGFPRO.ALERTAESTMIN");
    fields.add("TGFPRO.APRESDETALHE");
    fields.add("TGFPRO.IMPLAUDOLOTE");
    
    fields.add("TGFPRO.PERCTOLPESOMAIOR");
    fields.add("TGFPRO.PERCTOLPESOMENOR");
    fields.add("TGFPRO.CODVOLPESOVAR");
    fields.add("TGFPRO.USACONTPESOVAR");
    fields.add("TGFPRO.PERCTOLPESOMAIORSEP");
    fields.add("TGFPRO.PERCTOLPESOMENORSEP");
    
    fields.add("TGFPRO.NATUREZAOPERDES");
    
    fields.add("TGFPRO.CONFERE");
    fields.add("TGFPRO.GERAPLAPROD");
    fields.add("TGFPRO.COMPONOBRIG");
    fields.add("TGFPRO.CONFCEGAPESO");
    fields.add("TGFPRO.CODVOLPLAN");
	fields.add("TGFPRO.CODFORMAPONTA");
	fields.add("TGFPRO.NOMETAB");
	
	fields.add("TGFPRO.LASTRO");
	fields.add("TGFPRO.CAMADAS");
	
	fields.add("TGFPRO.DTVALDIF");
	fields.add("TGFPRO.SHELFLIFE");
	fields.add("TGFPRO.ARMAZELOTE");
	fields.add("TGFPRO.SHELFLIFEMIN");
	
	fields.add("TGFPRO.DIASEXPEDICAO");
	fields.add("TGFPRO.IMPORDEMCORTE");
	
	fields.add("TGFPRO.USAIMPAGRUPMIN");
	fields.add("TGFPRO.CODAREASEP");
	fields.add("TGFPRO.CODVOLRES");
	
	fields.add("TGFPRO.USASERIESEPWMS");
	fields.add("TGFPRO.EXIGELASTROCAMADAS");
	fields.add("TGFPRO.RECUPAVARIA");
	fields.add("TGFPRO.CORFONTCONSPRECO");
	fields.add("TGFPRO.CORFUNDOCONSPRECO");
	
	fields.add("TGFPRO.CODMARCA");
	
	// The list may hold the same key more than once, because no branch checks for existing
	// entries.
	return fields;
  }

  /**
   * Appends the medication-related keys to the caller's list in place; the Servico branch calls it
   * unconditionally and the Produto branch calls it depending on a parameter.
   */
  private void addFieldsMedicamento(Collection<String> fields) {
    fields.add("TGFPRO.CODCPR");
    fields.add("TGFPRO.SEQSPR");
    
    fields.add("TGFPRO.CODCAT");
	fields.add("TGFPRO.SEQSCA");
	fields.add("TGFPRO.CODTER");
	fields.add("TGFPRO.SEQSTE");
    fields.add("TGFPRO.CODPAT");
    fields.add("TGFPRO.CODFAB");
    fields.add("TGFPRO.STATUSMED");
    
    fields.add("TGFPRO.IDENPORTARIA");
    fields.add("TGFPRO.LISTALPM");
    fields.add("TGFPRO.ONEROSO");
    fields.add("TGFPRO.REFMERCMED");
    fields.add("TGFPRO.CONTROLADO");
    
    fields.add("TGFPRO.IDENCORRELATO");
    fields.add("TGFPRO.IDENCOSME");
    fields.add("TGFPRO.PRODFALTA");
    fields.add("TGFPRO.IDENOTC");
    
    fields.add("TGFPRO.TERMOLABIL");
    fields.add("TGFPRO.TEMPMAXIMA");
    fields.add("TGFPRO.TEMPMINIMA");
  }

  @Override
  public Collection<String> getInvisibleOneToManyRelations() throws Exception
  {
    // Holds names of one-to-many relations whose tabs are hidden; a new list on each call.
    Collection<String> abasOcultas =  new ArrayList<String>();

	// This entity hides only UtilizacaoProdutoParceiro and returns before any parameter is read.
	if ("RelacionamentoParceiroProduto".equals(entityName)){
      abasOcultas.add("UtilizacaoProdutoParceiro");
      return abasOcultas;
    }

    // These parameters are read before any entity check, so a null or non-Boolean value throws for
    // every entity except the one handled above.
    boolean multiplasSeries = (boolean) MGECoreParameter.getParameter("serv.multiplas.series.contrato");
    boolean precoPorFaixa = (boolean) MGECoreParameter.getParameter("serv.preco.faixa");
    boolean usaImpostosPorEmpresa = (boolean)MGECoreParameter.getParameter("com.impostos.por.empresa");
    boolean sasPresent = MGEUtils.isSasPresent();
    boolean controleLaudoAmostra = MGECoreParameter.getParameterAsBoolean("com.controle.laudo.amostras");

    if(sasPresent){
      // The protective-equipment tab is hidden here only if SAS is present and neither key 30407
      // nor 30626 is licensed; the Servico branch hides it regardless.
      Map licenses = SASComm.getLicensedProducts();
      if(!(licenses.containsKey("30407") || licenses.containsKey("30626"))){
        abasOcultas.add("EquipamentoProtecaoIndividual");
      }
    }

    if(!multiplasSeries)
      abasOcultas.add("ProdutoServicoSerie");

    if(!precoPorFaixa)
      abasOcultas.add("PrecoPorFaixa");

    // Example: for Produto, RelacaoGenericoEspecifico stays visible only if
    // mgecom.usa.produto.generico is true; every other entity, including a null name, hides it.
    if("Produto".equals(entityName))
    {
      abasOcultas.add("RelacionamentoServicoStatus");
      if(!MGECoreParameter.getParameterAsBoolean("usa.modelo.veiculo.concessionaria")){
        abasOcultas.add("ProdutoModeloVeiculo");
      }
      if( !MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico")){
      	abasOcultas.add("RelacaoGenericoEspecifico");
      }
    }else{
    	abasOcultas.add("RelacaoGenericoEspecifico");
    }

    // Services hide product-only tabs; EmpresaProdutoImpostos can be added again by the tax check
    // below, and EquipamentoProtecaoIndividual by the license check above.
    if ("Servico".equals(entityName)){
      abasOcultas.add("FamiliaProduto");
      abasOcultas.add("ProdutoAlternativo");
      abasOcultas.add("EmpresaProdutoImpostos");
      abasOcultas.add("EquipamentoProtecaoIndividual");
      abasOcultas.add("RelacionamentoParceiroProduto");
      abasOcultas.add("ProdutoModeloVeiculo");
    }

    if ("ProdutoServicoContrato".equals(entityName)){
      abasOcultas.add("PrecoContrato");
    }
    
    if (!usaImpostosPorEmpresa){
      abasOcultas.add("EmpresaProdutoImpostos");
    }
    
    if (!controleLaudoAmostra) {
    	abasOcultas.add("VinculoAmostrasProduto");
    }

    // These three tabs are hidden for every entity except RelacionamentoParceiroProduto, which
    // returned earlier.
    abasOcultas.add("ProdutoData");
    abasOcultas.add("ItemComposicaoProduto");
    abasOcultas.add("Estoque");
    
    return abasOcultas;
  }

  @Override
  public Collection<String> getIgnoredFields() throws Exception {
	// Field keys the form ignores; the list stays empty unless one of the two cases below matches.
	Collection<String> ignoredFields = new ArrayList<String>();
	 
	 // Example: a parameter value of 1 differs from UNIDIRECIONAL (0), so priority and quantity
	 // are ignored; a value of 0 leaves them in.
	 if("ProdutoAlternativo".equals(entityName) && (MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo")!=UNIDIRECIONAL)) {		  
		  ignoredFields.add("TGFPAL.PRIORIDADE");
		  ignoredFields.add("TGFPAL.QUANTIDADE");
	 }
	 // TEMMEDICAO is ignored on product forms unless controla.fat.loc.bem is true.
	 if ("Produto".equals(entityName) && !MGECoreParameter.getParameterAsBoolean("controla.fat.loc.bem")) {
		 ignoredFields.add("TGFPRO.TEMMEDICAO");
	 }
	 return ignoredFields;
  }

  @Override
  public Collection<String> getOnlyVisibleFields() throws Exception {
	  // Empty for every entity except TarifasCIP; for that entity it lists the only fields to
	  // show, and TGFPRO.COMPLDESC is entered three times.
	  Collection<String> visibleFields = new ArrayList<String>();
	  if ("TarifasCIP".equals(entityName)){
	      visibleFields.add("TGFPRO.CODPROD");
	      visibleFields.add("TGFPRO.DESCRPROD");
	      visibleFields.add("TGFPRO.COMPLDESC");
	      visibleFields.add("TGFPRO.CODGRUPOPROD");
	      visibleFields.add("TGFPRO.CODVOL");
	      visibleFields.add("TGFPRO.CARACTERISTICAS");
	      visibleFields.add("TGFPRO.NCM");
	      visibleFields.add("TGFPRO.CODEXNCM");
	      visibleFields.add("TGFPRO.COMPLDESC");
	      visibleFields.add("TGFPRO.COMPLDESC");
	    }
	  return visibleFields;
  }
}
