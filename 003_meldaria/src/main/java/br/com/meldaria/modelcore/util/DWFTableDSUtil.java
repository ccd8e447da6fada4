/*
 * Stores a per-user grid table definition in the ConfiguracaoUsuario entity, split into fragments
 * of at most 4000 characters, and puts it back together on read. Saving first deletes the
 * fragments found for that grid and user. It then creates one entity per fragment, with FORM set
 * to "gridId:index" and the text in CONF. Reading looks up the same fragments through
 * getConfiguracoes, ordered by FORM, and joins their CONF values.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ConfiguracaoUsuarioVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class DWFTableDSUtil {
	
	public static void saveTableDefinition(String gridId, int userCode, String tableDefinition) throws Exception {
		// Removal happens before the empty check, so saving a null or empty definition deletes the
		// stored one and stores nothing.
		removerConfiguracoes(gridId, userCode);

		if((tableDefinition==null)||(tableDefinition.length() == 0)){
			return;
		}

		int offset = 0;
		int fragmentIndex = 0;
		EntityFacade dwfEntityFacade  = EntityFacadeFactory.getDWFFacade(); 
		//Fragmenta a string em pedaços da largura do campo no banco de dados ( 4000 ), pois ela pode ser maior.
		while(offset < tableDefinition.length()){
			String id =  gridId+":"+fragmentIndex;
			// The fragment id, index suffix included, must fit in 20 characters: a 17-character
			// gridId passes up to index 9 ("…:9" is 19) and index 10 (20), but index 100 (21)
			// throws.
			if(id.length()>20){
				throw new IllegalArgumentException("Identificador de grid excede a largura máxima de 20 caracteres: '"+id+"'");
			}
			//cria uma entidade para cada pedaco da string de configuração
			ConfiguracaoUsuarioVO confVO = (ConfiguracaoUsuarioVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario", ConfiguracaoUsuarioVO.class);
			// usuário
			confVO.setCODUSU(BigDecimalUtil.valueOf(userCode));
			// identificador do grid ( concatenado com o índice do pedaço da string )
			confVO.setFORM(id);
			
			//calcula os limites do pedaço de string
			int end = Math.min(offset + 4000, tableDefinition.length());
			
			// Example: a 4500-character definition gives "ORDERS:0" with characters 0–3999 and
			// "ORDERS:1" with 4000–4499, since the end index is exclusive.
			confVO.setCONF(tableDefinition.substring(offset, end));
			
			dwfEntityFacade.createEntity("ConfiguracaoUsuario", confVO);
			offset = end;
			fragmentIndex++;
		}
	}

	
	public static String getTableDefinition(String tableID, int userCode) throws Exception{
		String tableDefinition = null;
		try{
			StringBuffer buf = new StringBuffer();
			Collection c = getConfiguracoes(tableID, userCode);
	
	        for (Iterator ite = c.iterator(); ite.hasNext();) {
	        	PersistentLocalEntity ent = (PersistentLocalEntity) ite.next();
	        	
	            DynamicVO vo = (DynamicVO) ent.getValueObject();

	            buf.append(vo.getProperty("CONF"));
	        }
	        
	        // When no fragments exist, the buffer stays empty and the result becomes null instead
	        // of "".
	        tableDefinition = StringUtils.getEmptyAsNull(buf.toString());
		}catch(FinderException e){
			// caso não haja definição de tabela deve retornar null
			tableDefinition = null;
		}catch (Exception e){ 
			DataDictionaryException.throwMe(e); 
		}
		
		return tableDefinition;
	}


	private static Collection getConfiguracoes(String id, int userCode) throws Exception {
		EntityFacade mdFacade = EntityFacadeFactory.getDWFFacade();
		
        // The prefix pattern id+":%" matches every fragment index of this grid, for this user
        // only.
        FinderWrapper finder = new FinderWrapper("ConfiguracaoUsuario", null, "this.FORM like ? and this.CODUSU = ?", new Object[] { id+":%", BigDecimalUtil.valueOf(userCode) } );
        // This ordering sets the sequence in which getTableDefinition appends the CONF pieces.
        finder.setOrderBy("this.FORM");
        return mdFacade.findByDynamicFinder(finder);	
	}

	private static void removerConfiguracoes(String id, int userCode) throws Exception {
        Collection c = getConfiguracoes(id, userCode);
        
        for (Iterator ite = c.iterator(); ite.hasNext();) {
        	PersistentLocalEntity ent = (PersistentLocalEntity) ite.next();
            ent.remove();
        }
	}
}
