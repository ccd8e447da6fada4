/*
 * Chooses hidden fields and hidden one-to-many relations based on the main entity name stored by
 * setMainEntityName. Until that setter runs, entityName is null and both getters return empty
 * lists. For PadraoClassificacao, a core parameter decides whether product or product group is
 * hidden, and a missing optional also hides CODGPC. For CaracteristicaClassificacao, the same
 * missing optional hides the interval relation.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Esconde o campo Produto ou o campo Grupo de produto, conforme o uso do produto
 * padrão nas classificações esteja ligado ou não.
 * 
 */

public class PadraoClassificacaoDynaformHelper extends DynaformHelperAdapter
{
	@SuppressWarnings("unused")
	private String resourceID;
	
	private String entityName;
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
	    Collection<String> fields = new ArrayList<String>();
	    
	    // The literal goes first in the comparison, so a null entityName simply fails the check
	    // instead of throwing.
	    if ( "PadraoClassificacao".equals( entityName ) )
        {
	        boolean usaProdPadClass = (Boolean) MGECoreParameter.getParameter( "mge.usa.produto.padrao.classificacao.producao" );
	        // Exactly one of the two columns is hidden: true hides CODGRUPOPROD, and false hides
	        // CODPROD.
	        if ( usaProdPadClass )
	        {    
			    fields.add( "TGACLT.CODGRUPOPROD" );
	        } else {
	            fields.add( "TGACLT.CODPROD" );
	        }
	        
	        if ( !SASUtil.temOpcional( "30757" ) )
	        {
				fields.add( "TGACLT.CODGPC" );
	        }
        }
        
        return fields;
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> ignoredRelations = new ArrayList<String>();
		
		if ( "CaracteristicaClassificacao".equals( entityName ) )
        {
			// This is the same optional check used in getInvisibleFields; without the optional,
			// the PadCarIntervalo relation is hidden.
			if ( !SASUtil.temOpcional( "30757" ) )
	        {
				ignoredRelations.add( "PadCarIntervalo" );
	        }
        }
        
        return ignoredRelations;			
	}	
	
	@Override
	public void setResourceID( String resourceID )
	{
		this.resourceID = resourceID;
	}
	
	@Override
	public void setMainEntityName( String mainEntityName )
	{
		this.entityName = mainEntityName;
	}
	
	
}
