/*
 * Declares an abstract EntityBean base over AbstractBMPEntity with no members of its own.
 */
package br.com.meldaria.modelcore.dwfdata.bmp.tgf;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

import javax.ejb.EntityBean;

public abstract class ItemRelatorioProducaoBean extends AbstractBMPEntity implements EntityBean {

}
