/*
 * Decides which TSIREG fields to ignore from system parameters read through MGECoreParameter on
 * every call, so a parameter change shows up the next time the form asks. Nothing is cached or
 * stored in the instance.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Esta classe remove os campos que não tem finalidade para a região.
 * 
 *
 */
public class RegiaoDynaformHelper extends DynaformHelperAdapter {
	
	public RegiaoDynaformHelper() {
	}

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        Collection<String> fields = new ArrayList<String>();
        
        // The fourteen day fields of weeks one and two are ignored as a group whenever
        // com.usar.percentual.meta is false. When it is true, all of them stay.
        if (!MGECoreParameter.getParameterAsBoolean("com.usar.percentual.meta")) {
            fields.add("TSIREG.SEMANA1_DOM");
            fields.add("TSIREG.SEMANA1_QUA");
            fields.add("TSIREG.SEMANA1_QUI");
            fields.add("TSIREG.SEMANA1_SAB");
            fields.add("TSIREG.SEMANA1_SEG");
            fields.add("TSIREG.SEMANA1_SEX");
            fields.add("TSIREG.SEMANA1_TER");

            fields.add("TSIREG.SEMANA2_DOM");
            fields.add("TSIREG.SEMANA2_QUA");
            fields.add("TSIREG.SEMANA2_QUI");
            fields.add("TSIREG.SEMANA2_SAB");
            fields.add("TSIREG.SEMANA2_SEG");
            fields.add("TSIREG.SEMANA2_SEX");
            fields.add("TSIREG.SEMANA2_TER");
        }

        // PERCDESCFOB stays in the form if either FOB discount parameter is true. It is ignored
        // only when both are false.
        if(!MGECoreParameter.getParameterAsBoolean("com.usa.perc.desconto.regiao.fob") && !MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda"))
            fields.add("TSIREG.PERCDESCFOB");

        return fields;
    }
}
