/*
 * Orders EntityPropertyDescriptor objects by their field's order value, smallest first, by
 * subtracting the second order from the first; the constructor argument is ignored.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.EntityPropertyDescriptor;

import java.util.Comparator;

class DynaformMetaDataFieldOrderComparator
    implements Comparator
{

    public int compare(Object o1, Object o2)
    {
        return ((EntityPropertyDescriptor)o1).getField().getOrder() - ((EntityPropertyDescriptor)o2).getField().getOrder();
    }

    DynaformMetaDataFieldOrderComparator(DynaformBuilderBean.DynaformMetaData dynaformmetadata)
    {
       
    }

	
}
