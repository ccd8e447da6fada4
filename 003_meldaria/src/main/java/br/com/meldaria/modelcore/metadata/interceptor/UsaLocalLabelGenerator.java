/*
 * Relabels the USALOCAL field as "Usa " plus the com.descricao.local parameter, for example "Usa
 * Depósito".
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

/**
 * Substitui a descricao do campo USALOCAL em funcao do parametro
 * com.descricao.local
 */

public class UsaLocalLabelGenerator implements FieldMetadataInterceptor {

	@Override
	public void interceptMetadata(FieldMetadata field) throws Exception {

		String paramDescrLocal = (String) MGECoreParameter.getParameter("com.descricao.local");
		// The name match is case-sensitive, and an empty or missing parameter leaves the existing
		// description untouched.
		if ("USALOCAL".equals(field.getName()) && !StringUtils.isEmpty(paramDescrLocal)) {
			field.setDescription("Usa " + paramDescrLocal);
		}

	}

}
