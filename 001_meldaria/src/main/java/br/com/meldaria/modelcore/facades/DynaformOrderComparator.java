/*
 * Sorts XML elements by their order attribute compared as text, so "10" sorts before "9". An
 * element without the attribute makes compare throw NullPointerException.
 */
package br.com.meldaria.modelcore.facades;

import java.util.Comparator;

import org.jdom.Element;

class DynaformOrderComparator
    implements Comparator<Element>
{

    public int compare(Element f1, Element f2)
    {
        return f1.getAttributeValue("order").compareTo(f2.getAttributeValue("order"));
    }

    DynaformOrderComparator(DynaformBuilderBean dynaformbuilderbean)
    {
        
        
    }

}
