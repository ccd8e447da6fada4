/*
 * Empty abstract entity bean; every member is inherited from AbstractBMPEntity.
 */
package br.com.meldaria.modelcore.dwfdata.bmp;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

import javax.ejb.EntityBean;

public abstract class OpcaoCampoBean extends AbstractBMPEntity implements
		EntityBean {

}
