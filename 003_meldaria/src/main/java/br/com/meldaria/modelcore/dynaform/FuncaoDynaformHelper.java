/*
 * Drops TFPFCO.CODCBO and hides the FuncaoCurso tab according to two system parameters.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.util.ArrayList;
import java.util.Collection;

public class FuncaoDynaformHelper extends DynaformHelperAdapter
{

	public FuncaoDynaformHelper()
	{
	}

	public Collection<String> getIgnoredFields() throws Exception{

		Collection<String> result = new ArrayList<>();


		// equals is called on the constant, so a null parameter counts as not 1 and the field is
		// dropped.
		if( !BigDecimalUtil.valueOf(1L).equals( MGECoreParameter.getParameter( "pes.utiliza.campo.cbo" )) ) {
			result.add("TFPFCO.CODCBO");
		}
		return result;
	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception{

		Collection<String> result = new ArrayList<>();

		// FuncaoCurso stays visible only while the Boolean parameter is true.
		if( !(Boolean)MGECoreParameter.getParameter( "pes.aproveitamento.funcao.curso" ) ) {
			result.add("FuncaoCurso" );	    	
		}
		return result;
	}
}
