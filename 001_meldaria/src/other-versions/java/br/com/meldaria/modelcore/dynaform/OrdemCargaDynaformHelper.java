/*
 * Hides and ignores parts of the load-order form and keeps no state. getIgnoredFields starts from
 * fourteen fixed TGFORD columns. Only when MGEUtils.isSasPresent() is true does it add more,
 * depending on which product codes the license map contains. getInvisibleFields and
 * getInvisibleOneToManyRelations return fixed lists, so the calls can come in any order.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Classe que oculta campos que não serão utilizados no formulário de ordens de
 * carga.
 * 
 */
@SuppressWarnings("serial")
public class OrdemCargaDynaformHelper extends DynaformHelperAdapter
{
    @Override
    public Collection<String> getIgnoredFields() throws Exception
    {
        Collection<String> ignoredFields = new ArrayList<String>();
        ignoredFields.add( "TGFORD.ORDEMCARGAPAI"          );
        ignoredFields.add( "TGFORD.SEQCARGA"               );
        ignoredFields.add( "TGFORD.DHINICIALPESAGEM"       );
	    ignoredFields.add( "TGFORD.DHFINALPESAGEM"         );
	    ignoredFields.add( "TGFORD.CODUSU"         		   );
	    ignoredFields.add( "TGFORD.DTALTER"         	   );
	    ignoredFields.add( "TGFORD.DTALTERROTCAT"          );
	    ignoredFields.add( "TGFORD.FRETECALC"              );
	    ignoredFields.add( "TGFORD.NUFINACERTO"            );
	    ignoredFields.add( "TGFORD.VLRDIFACERTO"           );
	    ignoredFields.add( "TGFORD.NUCAIXA"                );
	    ignoredFields.add( "TGFORD.CODUSURETORNO"          );
	    ignoredFields.add( "TGFORD.DTRETORNO"              );
	    ignoredFields.add( "TGFORD.QTDENTREGA"             );
	    
      
        
        // Without SAS, neither license check runs, so the conditional fields below are not
        // ignored.
        if ( MGEUtils.isSasPresent() )
        {
            Map licenses = SASComm.getLicensedProducts();
            
            // One missing code is enough to ignore STATUSAVAL, OBSMOTORISTA and JUSTIFICATIVA
            // together.
            if ( ! licenses.containsKey( "30614" ) )
			{
                ignoredFields.add( "TGFORD.STATUSAVAL"  );
                ignoredFields.add( "TGFORD.OBSMOTORISTA" );
                ignoredFields.add( "TGFORD.JUSTIFICATIVA");
                
			}
            
            // Both codes must be present to keep CODDOCA; for example, a map holding only 30336
            // still ignores it.
            if ( ! ( licenses.containsKey( "30336" ) && licenses.containsKey( "80084" ) ) )
			{
                ignoredFields.add( "TGFORD.CODDOCA" );
			}
        }
        
        
        return ignoredFields;
    }
    
    /**
	 * Método que informa quais campos devem ser invisíveis no DynaForm.
	 * 
	 * @return
	 * @throws Exception
	 */
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		// These three columns are hidden on every call, whatever the licenses are.
		Collection<String> invisibleFields = new ArrayList<String>();
		invisibleFields.add ( "TGFORD.CODPARCDEST" );
		invisibleFields.add ( "TGFORD.CODLOCAL" );
		invisibleFields.add ( "TGFORD.CODTIPOPERTRANSB" );
		return invisibleFields;
	}
    
    /**
     * Método que informa quais relações em 1:N devem ser ocultadas.
     * 
     * @return
     * @throws Exception
     */
    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception
    {
        // These entries are relation names, not TABLE.FIELD column names like those in the field
        // lists.
        Collection<String> invisibleRelationships = new ArrayList<String>();
        
        invisibleRelationships.add( "TipoOperacao" );
        invisibleRelationships.add( "CabecalhoNota" );
        
        return invisibleRelationships;
    }
}
