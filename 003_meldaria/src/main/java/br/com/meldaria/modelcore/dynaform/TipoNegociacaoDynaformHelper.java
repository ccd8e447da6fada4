/*
 * Adjusts the TGFTPV form from system parameters and, when isSasPresent() is true, from the
 * license map returned by SASComm. Each method reads its inputs fresh and builds its own list, and
 * the methods share no state.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TipoNegociacaoDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception  {
		
		Collection<String> abasOcultas = new ArrayList<String>();
		
		BigDecimal tipoTabelaPreco = (BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco");
		// The parameter is cast to BigDecimal, and intValue drops any fraction, so 7.5 counts as 7
		// and keeps the tab. Any other value, such as 3, hides VendedorVenda.
		if (tipoTabelaPreco.intValue() != 7 && tipoTabelaPreco.intValue() != 8)
			abasOcultas.add("VendedorVenda");
		
		return abasOcultas;
	}
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		if(!MGECoreParameter.getParameterAsBoolean("com.usa.simulacao.formas.pagamento")){
			Collection<String> collection = new ArrayList<String>();
			collection.add("TGFTPV.TIPOJURSIM");
			collection.add("TGFTPV.TAXAJURSIM");
			collection.add("TGFTPV.MODELOPGTO");
			collection.add("TGFTPV.EDITASIMULACAO");
			return collection;
		}
		// When the simulation parameter is on, this returns null rather than an empty list, so
		// callers must accept null.
		return null;
	} 

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		if (MGEUtils.isSasPresent()) {
			Map licences = SASComm.getLicensedProducts();
			// FLEX is ignored only when the map exists and holds none of the three product keys.
			// If SAS is absent or the map is null, nothing is ignored.
			if (licences != null) {
				if (!licences.containsKey("30342") && !licences.containsKey("30353") && !licences.containsKey("20480"))
					fields.add("TGFTPV.FLEX");
			}
		}
		return fields;
	}
}
