/*
 * Empty marker interface; both paging listeners here implement it.
 */
package br.com.meldaria.modelcore.crudlisteners;

public interface ParallelableDataSetLoader {

}
