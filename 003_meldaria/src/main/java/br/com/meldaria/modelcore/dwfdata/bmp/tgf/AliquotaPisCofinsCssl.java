/*
 * Abstract EJB entity type built on the shared bean-managed persistence base, declaring no
 * members.
 */
package br.com.meldaria.modelcore.dwfdata.bmp.tgf;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

import javax.ejb.EntityBean;

abstract public class AliquotaPisCofinsCssl extends AbstractBMPEntity implements EntityBean {

}
