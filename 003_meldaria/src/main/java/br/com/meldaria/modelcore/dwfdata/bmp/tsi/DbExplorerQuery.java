/*
 * Abstract bean-managed EJB entity on the shared base class; it adds no fields or methods of its
 * own.
 */
package br.com.meldaria.modelcore.dwfdata.bmp.tsi;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

import javax.ejb.EntityBean;

abstract public class DbExplorerQuery extends AbstractBMPEntity implements EntityBean {

}
