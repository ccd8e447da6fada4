/*
 * Looks up a business partner by phone number and returns its display values in a string map. It
 * first searches Parceiro by its own TELEFONE or by a TGFCPL work phone, then falls back to
 * Contato. It adds a configured layout number when that parameter is set, all within one
 * JapeSession.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Session Bean implementation class CallAssistantSPBean
 */
public class CallAssistantSPBean extends BaseSPBean implements SessionBean {

    /**
     * Simple constructor of CallAssistantSPBean instances.
     */
    public CallAssistantSPBean() {
	super();
    }

    /**
     * Returns an empty map when nothing matches, though nuLayout may still be present. The keys
     * are nomeParc, codParc and telefone, plus codContato and nomeContato on a contact match.
     */
    public Map<String, String> buscarParceiro(String telefone) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	Map<String, String> mapParceiro = null;
	try {
	    hnd = JapeSession.open();

	    mapParceiro = new HashMap<String, String>();

	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    // Only the stored column is normalized, by trimming and removing spaces; the argument is
	    // compared as given. For example, a stored ' 11 3333 4444' becomes '1133334444', which
	    // matches only if telefone is exactly that.
	    String where = " REPLACE(trim(this.TELEFONE),' ','') = ? OR EXISTS(SELECT 1 FROM TGFCPL CPL WHERE CPL.CODPARC = this.CODPARC AND "
		    + "REPLACE(TRIM(CPL.TELTRAB), ' ', '') = ?)";
	    FinderWrapper finder = new FinderWrapper("Parceiro", where, new Object[] { telefone, telefone });
	    Collection<DynamicVO> parceirosVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);

	    if (!parceirosVO.isEmpty()) {

		// When several partners match, only the first one from the iterator is used.
		DynamicVO parceiroVO = parceirosVO.iterator().next();

		mapParceiro.put("nomeParc", parceiroVO.asString("NOMEPARC"));
		mapParceiro.put("codParc", parceiroVO.asBigDecimal("CODPARC").toString());
		mapParceiro.put("telefone", telefone);

	    } else {
		FinderWrapper finderContato = new FinderWrapper("Contato", "REPLACE(trim(this.TELEFONE),' ','') = ?",
			new Object[] { telefone });

		Collection<DynamicVO> contatosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderContato);

		if (!contatosVO.isEmpty()) {
		    DynamicVO contatoVO = contatosVO.iterator().next();
		    // The contact's Parceiro value object supplies the partner name and code, so no second
		    // finder is run.
		    DynamicVO parceiroVO = contatoVO.asDymamicVO("Parceiro");

		    mapParceiro.put("nomeParc", parceiroVO.asString("NOMEPARC"));
		    mapParceiro.put("codParc", parceiroVO.asBigDecimal("CODPARC").toString());
		    mapParceiro.put("telefone", telefone);
		    mapParceiro.put("codContato", contatoVO.asBigDecimal("CODCONTATO").toString());
		    mapParceiro.put("nomeContato", contatoVO.asString("NOMECONTATO"));

		}
	    }

	    // The parameter is read twice and cast to BigDecimal, so it must hold a numeric value.
	    if (MGECoreParameter.getParameter("mge.nro.layout.assistente.ligacao") != null) {
		mapParceiro.put("nuLayout",
			((BigDecimal) MGECoreParameter.getParameter("mge.nro.layout.assistente.ligacao"))
				.toString());
	    }

	    return mapParceiro;
	} catch (Exception e) {
	    MGEModelException.throwMe(e);
	    return null;
	} finally {
	    JapeSession.close(hnd);
	}
    }

}
