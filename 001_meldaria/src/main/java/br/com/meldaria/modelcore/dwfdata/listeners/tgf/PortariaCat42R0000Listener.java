/*
 * Prepares the 0000 register of a period. On insert, it fills the register through
 * PortariaCat42Util with code "0000" and defaults PERIODO to the start date. When version or
 * finality is missing, it copies both from the parent header, loaded by company, start date and
 * end date, using zero for nulls. Updates are handed to the utility's edit handler. The header
 * listener keeps these two fields in sync on later header edits.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.PortariaCat42Util;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class PortariaCat42R0000Listener extends PersistenceEventAdapter {
        @Override
        public void beforeInsert(PersistenceEvent event) throws Exception {
            DynamicVO cat42R0000VO = (DynamicVO) event.getVo();
            PortariaCat42Util.preencherRegistroPortariaCat42(cat42R0000VO, "0000");
            // The fallback runs after the utility call, so a PERIODO filled by it is kept.
            if (cat42R0000VO.asTimestamp("PERIODO") == null) {
                cat42R0000VO.setProperty("PERIODO", cat42R0000VO.asTimestamp("DTINICIAL"));
            }

            // If only one of the two fields is null, both are overwritten from the header.
            if ((cat42R0000VO.asBigDecimal("CODVER") == null) || (cat42R0000VO.asBigDecimal("CODFIN") == null)) {
                DynamicVO cat42VO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("PortariaCat42", new Object[]{cat42R0000VO.asBigDecimal("CODEMP"), cat42R0000VO.asTimestamp("DTINICIAL"), cat42R0000VO.asTimestamp("DTFINAL")});
                cat42R0000VO.setProperty("CODVER", cat42VO.asBigDecimalOrZero("VERSAOLAYOUT"));
                cat42R0000VO.setProperty("CODFIN", cat42VO.asBigDecimalOrZero("FINAPRESENTACAO"));
            }
        }

        @Override
        public void beforeUpdate(PersistenceEvent event) throws Exception {
            DynamicVO cat42R0000VO = (DynamicVO) event.getVo();
            PortariaCat42Util.resolverEdicaoRegistroPortariaCat42(cat42R0000VO);
        }
    }
