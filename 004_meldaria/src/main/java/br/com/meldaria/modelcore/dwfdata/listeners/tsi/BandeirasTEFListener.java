/*
 * Rebuilds the option list of TipoTitulo's FISCAL field from every TSIBTEF row after any insert,
 * update or delete handled by this listener. The metadata list returned by DataDictionaryUtils is
 * changed in place.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.List;

public class BandeirasTEFListener  extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		atualizarBandeiraTipoTitulo();
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		atualizarBandeiraTipoTitulo();
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		atualizarBandeiraTipoTitulo();
	}
	
	
	private void atualizarBandeiraTipoTitulo() throws Exception {
		List<FieldMetadata> fieldMetadatas = DataDictionaryUtils.getFieldsMetadata("TipoTitulo");

		//Atualiza o dominio do campo FISCAL
		for(FieldMetadata fm:fieldMetadatas){
			if("FISCAL".equals(fm.getName())){
				// Options are cleared first so that deleted rows disappear. Each row then adds
				// BANDEIRA, plus a space and TIPO when TIPO is not null, upper-cased and used for
				// both addOption arguments. For example, "Visa" with "Credito" gives "VISA
				// CREDITO".
				fm.getOptions().clear();
				
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
				NativeSql listaBandeiras = new NativeSql(jdbc);
				ResultSet rsBandeira = listaBandeiras.executeQuery("SELECT * FROM TSIBTEF");
				while (rsBandeira.next()) {
					String tipo = rsBandeira.getString("TIPO");
					String bandeira = (tipo != null ? rsBandeira.getString("BANDEIRA") + " " + rsBandeira.getString("TIPO") : rsBandeira.getString("BANDEIRA"));
				    fm.addOption(bandeira.toUpperCase(), bandeira.toUpperCase());
				}
			}
		}		
	}

}
