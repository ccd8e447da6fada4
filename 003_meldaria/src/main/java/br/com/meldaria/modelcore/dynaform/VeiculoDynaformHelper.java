/*
 * Builds the TGFVEI invisible-field list from two event-code parameters and two boolean
 * parameters, all read on each call. Four fields are hidden every time, and further groups are
 * added on top of them.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class VeiculoDynaformHelper extends DynaformHelperAdapter {

	public VeiculoDynaformHelper() {
		
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {

		Collection<String> ignoredFields = new ArrayList<String>();

		BigDecimal eventHoraExtr = (BigDecimal)MGECoreParameter.getParameter("mge.cad.cod.evento.hora.extra"); 
		BigDecimal eventDescanso = (BigDecimal)MGECoreParameter.getParameter("mge.cad.cod.evento.descanso");
		
		ignoredFields.add("TGFVEI.EMPPARC");
		ignoredFields.add("TGFVEI.VLRSEGMENSAL");		
		ignoredFields.add("TGFVEI.TIPFORMFRETE");
		ignoredFields.add("TGFVEI.VOLTAGEM");
		
		// Both event codes must be non-null BigDecimals. intValue truncates, so 0.4 counts as 0.
		// CODEMPFOLHA and CODFUNC stay visible if either code is nonzero.
		if (eventHoraExtr.intValue() == 0 && eventDescanso.intValue() == 0) {
			
			ignoredFields.add("TGFVEI.CODEMPFOLHA");
			ignoredFields.add("TGFVEI.CODFUNC");
		}
		
		
		
		// CODPROD and CODBEM stay visible only when both parameters are true. With the vincular
		// parameter true but rateio false, they are hidden, and the next check hides three more
		// fields.
		if (!MGECoreParameter.getParameterAsBoolean("mge.cad.vincular.prod.veiculo.geracao.nfe") || !MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
			ignoredFields.add("TGFVEI.CODPROD");
			ignoredFields.add("TGFVEI.CODBEM");
		}
        
		if (!MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo")) {
			ignoredFields.add("TGFVEI.CODCENCUS");
			ignoredFields.add("TGFVEI.AFERICAO");
			ignoredFields.add("TGFVEI.TIPOAFERICAO");
		}

		return ignoredFields;
	}
}
