/*
 * Abstract BMP entity bean adding only a public no-argument constructor to AbstractBMPEntity.
 */
package br.com.meldaria.modelcore.data.bmp;

import br.com.meldaria.jape.bmp.AbstractBMPEntity;

import javax.ejb.EntityBean;

public abstract class PropriedadeControleBean extends AbstractBMPEntity implements EntityBean
{
    public PropriedadeControleBean()
    {
    }
}
