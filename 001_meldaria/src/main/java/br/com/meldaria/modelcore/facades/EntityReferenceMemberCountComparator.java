/*
 * Sorts EntityReference objects by member count, fewest first. The sizes are compared with
 * Integer.compareTo, so equal counts give 0; the constructor argument is ignored.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.metadata.EntityReference;

import java.util.Comparator;

class EntityReferenceMemberCountComparator
    implements Comparator
{

    public int compare(Object o1, Object o2)
    {
        EntityReference e1 = (EntityReference)o1;
        EntityReference e2 = (EntityReference)o2;
        int sizeE1 = e1.getMembers().size();
        int sizeE2 = e2.getMembers().size();
        // Sizes 3 and 1 give 1, placing the second reference first.
        return (new Integer(sizeE1)).compareTo(Integer.valueOf(sizeE2));
    }

    EntityReferenceMemberCountComparator(DynaformBuilderBean dynaformbuilderbean)
    {
    	
           
    }

}
