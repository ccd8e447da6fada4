package br.com.meldaria.modelcore.reinf.dao;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

/**
 * Utilizados para criar e gravar valueObject baseado na classe JAVA
 */
public interface EntityObjectImpl {
    /**
     * Same as buildEntityVO(), returned as a DynamicVO.
     */
    DynamicVO buildDynamicVO() throws Exception;

    EntityVO buildEntityVO() throws Exception;

    /**
     * Fills the given VO; null asks for a new one.
     */
    EntityVO buildEntityVO(EntityVO eVO) throws Exception;
}
