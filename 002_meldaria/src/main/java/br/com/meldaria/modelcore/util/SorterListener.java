/*
 * Declares one hook that maps a collection to another collection and may throw.
 */
package br.com.meldaria.modelcore.util;

import java.util.Collection;

public interface SorterListener {

    Collection doBefore(Collection collection) throws Exception;

}
