/*
 * Orders EntityPropertyDescriptor objects by their field's order value, smallest first, while
 * holding the DynaformMetaData it was built with.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.EntityPropertyDescriptor;

import java.util.Comparator;

class DynaformMetaDataFieldOrderComparatorAlt
    implements Comparator
{

    public int compare(Object o1, Object o2)
    {
        // Negative when the first order is lower: orders 2 and 5 give -3, which places the first
        // descriptor ahead.
        return ((EntityPropertyDescriptor)o1).getField().getOrder() - ((EntityPropertyDescriptor)o2).getField().getOrder();
    }

    DynaformMetaDataFieldOrderComparatorAlt(DynaformBuilderBean.DynaformMetaData dynaformmetadata)
    {
        data = dynaformmetadata;
        
    }

    /**
     * Assigned once in the constructor and, being final, never replaced.
     */
    private final DynaformBuilderBean.DynaformMetaData data;

	
}
