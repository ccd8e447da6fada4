/*
 * Adjusts the partner form according to the current user and the main entity name.
 * setMainEntityName and setResourceID must run before the getters, because the getters call equals
 * on entityName and look up authorization by resourceID. getInvisibleFields hides fiscal-tab
 * fields for access strings containing 3, and credit limits for users without the ESPECIAIS right.
 * getIgnoredFields branches on the entity, dropping fields by access flags, core parameters and
 * licensed products, then applies the ESPECIAIS check. getInvisibleOneToManyRelations hides
 * relations listed in a parameter or gated by parameters.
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

/**
 * Classe que oculta e ignora campos e relacionamentos do cadastro de parceiros
 * conforme parâmetros, licenças e permissões do usuário.
 * 
 */
@SuppressWarnings("serial")
public class ParceiroDynaformHelper extends DynaformHelperAdapter
{
	/**
	 * Set by setMainEntityName; the getters call equals on it directly, so it must not be null by
	 * the time they run.
	 */
	private String entityName;
	private String resourceID;
	
	@SuppressWarnings("unchecked")
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection<String> fields = new ArrayList<String>();	
		
		
		// Read before the entity check, so the user's CONTACESSO string is fetched for every
		// entity even though only Parceiro uses it here.
		String contAcesso = AuthenticationInfo.getCurrent().getUsuVO().getCONTACESSO();
		if (entityName.equals( "Parceiro" ))
		{	
			if (StringUtils.getEmptyAsNull(contAcesso) != null)
			{
				if (contAcesso.indexOf("3") > -1) 
				{
					JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					I18nManager i18n = I18nManager.getInstance();
					Collection<FieldMetadata> fieldsMD = DataDictionaryUtils.getFieldsMetadata( "Parceiro" );
					// Metadata for Parceiro and ComplementoParc go into one collection, so a
					// single loop covers fields from both tables.
					fieldsMD.addAll( DataDictionaryUtils.getFieldsMetadata( "ComplementoParc" ) );
				  
					for (FieldMetadata fmd : fieldsMD)
					{
						// A field is hidden when its UITabName equals the translated abaFiscal
						// label, so the match depends on the text that i18n returns; that label is
						// looked up again on each iteration.
						if (i18n.getDescricao(jdbc, "abaFiscal", "abaFiscal").equals(fmd.getProperty("UITabName")))
						{
							// The name is built in the same TABLE.FIELD form as the literal
							// entries, so the framework treats both kinds alike.
							fields.add(fmd.getTableName() + "." + fmd.getName());
						}
					}
				}
			}
		}
	
		// The authorization lookup pairs the resourceID from setResourceID with the logged-in
		// user's ID taken from the service context.
		BigDecimal usuarioLogado = (( AuthenticationInfo ) ServiceContext.getCurrent().getAutentication()).getUserID();
		MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization( resourceID, usuarioLogado );
	             
		// This check runs for every entity name, not only Parceiro; without ESPECIAIS, both
		// credit-limit columns are hidden.
		if( !resourceAuthorization.hasAuthorization( "ESPECIAIS"  ) )	
		{
		    fields.add( "TGFPAR.LIMCRED"      ); 
			fields.add( "TGFPAR.LIMCREDMENSAL"); 
		}

		return fields;

	}
	
	@Override
	public Collection<String> getIgnoredFields() throws Exception
	{
		Collection<String> fields = new ArrayList<String>();
		
		// At most one entity branch runs per call, and names outside the five listed add nothing
		// here; the authorization block at the end still runs for all of them.
		if (entityName.equals( "Parceiro" ))
		{
			String contAcesso = AuthenticationInfo.getCurrent().getUsuVO().getCONTACESSO();

			if (StringUtils.getEmptyAsNull(contAcesso) != null) 
			{
				// The flags are independent: a CONTACESSO value containing both L and N ignores
				// both CLIENTE and FORNECEDOR.
				if (contAcesso.indexOf("L") > -1) 
				{
					fields.add("TGFPAR.CLIENTE");
				}

				if (contAcesso.indexOf("N") > -1)
				{
					fields.add("TGFPAR.FORNECEDOR");
				}
			}
			
			if (ApplicationProfileManager.getInstance().isJivaW()) 
			{
				fields.add( "TGFPAR.PRODUTORTEMNF" );
			}
			
			// Each parameter check below follows the same rule: when the parameter is false, the
			// fields that depend on it are ignored.
			if(!(Boolean)MGECoreParameter.getParameter( "com.dia.visita.cad.parceiro")) 
			{
				fields.add( "TGFPAR.DIASEM" );
			}
			
			if(!(Boolean) MGECoreParameter.getParameter( "com.descontos.para.grandes.cargas"))
			{
				fields.add( "TGFPAR.VALDESCGRDCAR"  );
			}
			
			if(!(Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado"))
			{
				fields.add( "TGFPAR.USATABCRFORN" );
			}
			
			if(!(Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco"))
			{
				fields.add( "TGFPAR.CODTABST" );
			}
							
			if(!(Boolean) MGECoreParameter.getParameter("com.contrato.para.software"))
			{
				fields.add( "TGFCPL.EXIGEPEDIDO" );
			}
			
			if(!(Boolean) MGECoreParameter.getParameter("core.descricao.infdesbh.para.desbh"))
			{
				fields.add( "TGFPAR.MODELONFDES" );
				fields.add( "TGFPAR.SERIENFDES" );
				fields.add( "TGFPAR.NATUREZAOPERDES" );
				fields.add( "TGFPAR.SITESPECIALRESP" );
				fields.add( "TGFPAR.MOTNAORETERISSQN" );
			}
			
			if(!MGECoreParameter.getParameterAsBoolean("fin.distribuicao.titulos.parceiro"))	
			{
				fields.add( "TGFPAR.CODUSUCOBR" );
			}	
									
			if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato"))
			{
				fields.add( "TGFPAR.ENTREGAENDCONTATO" );
			}
			
			if(!MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro"))
			{
				fields.add( "TGFPAR.PERCDESCESPECIAL");
			}
			
			if (MGEUtils.isSasPresent())
			{
				Map licences = SASComm.getLicensedProducts();
				// If the license map is null, every license-based field below stays in use.
				if (licences != null)
				{
					// DANFE e-mail and attachment type are ignored only when none of the six codes
					// is licensed; for example, a map holding just 20486 keeps them.
					if (!licences.containsKey("30610") && !licences.containsKey("30337") && !licences.containsKey("20427") && 
						!licences.containsKey("20451") && !licences.containsKey("30656") && !licences.containsKey("20486"))
					{ 
						fields.add( "TGFPAR.EMAILDANFE" );
						fields.add( "TGFPAR.TIPANEXONFE" );
						
						// This check is nested, so EMAILNFE and EMAILNFSE are ignored only when
						// the six codes are absent and neither of these two codes is present.
						if (!licences.containsKey("30619") && !licences.containsKey("20457"))
						{
							fields.add( "TGFPAR.EMAILNFE" );
							fields.add( "TGFPAR.EMAILNFSE" );
						}
					}
					
					// FLEX can be added here and again by the ESPECIAIS block, so the returned
					// list may hold it twice.
					if (!licences.containsKey("30353") && !licences.containsKey("30342") && !licences.containsKey("20480"))						
					{
						fields.add( "TGFPAR.FLEX" );
					}
				}
			}	
			
			// These five partner fields are ignored on every Parceiro call, regardless of
			// parameters or licenses.
			fields.add( "TGFPAR.RETEMCOFINS" );	
			fields.add( "TGFPAR.RETEMCSL" );
			fields.add( "TGFPAR.RETEMPIS" );	
			fields.add( "TGFPAR.CODROTA" );
			fields.add( "TGFPAR.DESCRROTA" );
			
		}
		else if (entityName.equals( "ParceiroEmpresGrupoIcms" ))
		{
			Boolean calcParceiroICMS = (Boolean) MGECoreParameter.getParameter( "com.calc.preco.icms" );
			if(!calcParceiroICMS)
			{
				fields.add( "TGFPAEM.INDPRECOEMBUT" );
			}
		}

		else if (entityName.equals( "RelacionamentoParceiroProduto" ))
		{
			fields.add( "TGFPAP.CODBARRA" );
			fields.add( "TGFPAP.DUM14" );
		}
		else if (entityName.equals( "DescontoFinanceiroParcPeriodo" ))
		{
			fields.add( "TGFDFP.CODPARCMATRIZ" );
		}
		else  if (entityName.equals( "Contato" ))
		{
			
			// CNPJ and TIPPESSOA on contacts are ignored together unless com.permite.cnpj.contato
			// is true.
			Boolean permiteCnpjContato = (Boolean) MGECoreParameter.getParameter( "com.permite.cnpj.contato" );
			if(!permiteCnpjContato)
			{
				fields.add( "TGFCTT.CNPJ" );
				fields.add( "TGFCTT.TIPPESSOA" );
			}
			
			Boolean usaImportacaoPedidoKIA = (Boolean) MGECoreParameter.getParameter( "com.usa.importacao.pedido.kia" );
			if (!usaImportacaoPedidoKIA)
			{
				fields.add( "TGFCTT.RECEMAILIMPPED" );
			}
			
		}		
		
		BigDecimal usuarioLogado = (( AuthenticationInfo ) ServiceContext.getCurrent().getAutentication()).getUserID();
	    MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization( resourceID, usuarioLogado );
	             
		// This block runs after the entity branch for every entity, and several of its names may
		// already be in the list, such as PERCDESCESPECIAL, VALDESCGRDCAR and TGFCPL.EXIGEPEDIDO.
		if( !resourceAuthorization.hasAuthorization( "ESPECIAIS"  ) )	
		{
			fields.add( "TGFPAR.BLOQUEAR"  );
			fields.add( "TGFPAR.CODTAB"  );
			fields.add( "TGFPAR.CONTACESSO"  );
			fields.add( "TGFPAR.DESCBONIF"  );
			fields.add( "TGFPAR.DESCFIN"  );
			fields.add( "TGFPAR.DIASVARPAGTO"  );
			fields.add( "TGFPAR.DTULTCONTATO"  );
		    fields.add( "TGFPAR.FLEX"  ); 
			fields.add( "TGFPAR.GRUPOAUTOR"  );
			fields.add( "TGFPAR.MOTBLOQ"  );
			fields.add( "TGFPAR.PERCCUSVAR"  );
			fields.add( "TGFPAR.PERCDESCESPECIAL"  );
			fields.add( "TGFPAR.PRAZOCONTATO"  );
			fields.add( "TGFPAR.PRAZOPAG"  );
			fields.add( "TGFPAR.QTDMAXTITVENCIDOS"  );
			fields.add( "TGFPAR.SITCCF"  );
			fields.add( "TGFPAR.SITRECEITA"  );
			fields.add( "TGFPAR.SITSINTEGRA"  );
			fields.add( "TGFPAR.SITUACAO"  );
			fields.add( "TGFPAR.STATUSEDZ"  );
			fields.add( "TGFPAR.TIPOFATUR"  );
			fields.add( "TGFPAR.TOLERINADIMP"  );				
			fields.add( "TGFPAR.VALDESCGRDCAR"  );
			
			fields.add( "TGFCPL.CODCRED"  );
			fields.add( "TGFCPL.CODMOEDARENDA"  );
			fields.add( "TGFCPL.DIAPAG"  );
			fields.add( "TGFCPL.EXIGEPEDIDO"  );
			fields.add( "TGFCPL.GRUPODESCPARC"  );
			fields.add( "TGFCPL.ISENTOTAXAMINBOLETA"  );
			fields.add( "TGFCPL.LIMCREDAUTOM"  );
			fields.add( "TGFCPL.MULTHORAEXTRA"  );
			fields.add( "TGFCPL.RENDAMENSAL"  );
			
		}
		return fields;

	}
	@SuppressWarnings("rawtypes")
	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList<String>();

		if ( entityName.equals( "Parceiro" ) )
		{
			// The parameter holds comma-separated relation names; each one is trimmed and blanks
			// are dropped, so for example "A, ,B" yields A and B.
			String stringAbas = (String )MGECoreParameter.getParameter("mge.relacionametos.ocultos.parceiro");
			// A null parameter only skips the listed names; the parameter-gated relations below
			// are still checked.
			if (stringAbas != null)
			{
				String aba[] = stringAbas.split(",");
				
				for (int i = 0; i < aba.length; i++)
				{
					String entidade	= (String)aba[i].trim();			
					if (StringUtils.getEmptyAsNull(entidade) != null)
					{
						abasOcultas.add(entidade);					
					}
				}		
			}
	
			// Each of the following relations is hidden when its parameter is false, and a
			// relation may end up in the list twice if the parameter string also names it.
			if ( ! ( Boolean ) MGECoreParameter.getParameter( "com.impostos.por.empresa" ) )
			{
				abasOcultas.add( "ParceiroEmpresGrupoIcms" );	
			}
			
			if ( ! ( Boolean ) MGECoreParameter.getParameter( "fin.usar.desconto.financeiro.por.parceiro" ) )
			{
				abasOcultas.add( "DescontoFinanceiroParcPeriodo" );	
			}
			
			if(!MGECoreParameter.getParameterAsBoolean("mge.cotacao.trabalha.moeda"))
			{
				abasOcultas.add("MoedaPortalCotacao");
			}
		}
		
		return abasOcultas;

	}
	
	@Override
	public void setResourceID(String resourceID)
	{
		// The stored ID feeds getMGEResourceAuthorization in both field getters, so it must be set
		// before either of them runs.
		this.resourceID = resourceID;	
	}
	
	@Override
	public void setMainEntityName( String mainEntityName )
	{
		this.entityName = mainEntityName;
	}

}
