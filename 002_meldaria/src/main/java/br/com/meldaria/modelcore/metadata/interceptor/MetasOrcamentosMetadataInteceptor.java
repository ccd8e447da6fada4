/*
 * Removes the option whose value is "10" from the PERIODO field when the application profile
 * reports JivaW. Every other field and profile is left unchanged.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import java.util.Collection;
import java.util.Iterator;

public class MetasOrcamentosMetadataInteceptor implements FieldMetadataInterceptor{

	public void interceptMetadata(FieldMetadata field) throws Exception
	{
		//Se estiver na JIVA remove a opção de valor 10
		if(("PERIODO".equals(field.getName())) && (ApplicationProfileManager.getInstance().isJivaW()))
		{
			Collection<FieldOption> options = field.getOptions();
			// Elements are removed through the iterator, the standard way to drop them during
			// traversal without triggering ConcurrentModificationException from the collection.
			Iterator<FieldOption> it = options.iterator();
			
			while(it.hasNext())
			{
				FieldOption fieldOption = it.next();
				if("10".equals(fieldOption.getValue()))
				{
					it.remove();
				}
			}
		}
	}

}
