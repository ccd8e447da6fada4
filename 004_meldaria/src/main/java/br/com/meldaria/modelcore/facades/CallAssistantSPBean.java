/*
 * Resolves a phone number to a partner, and optionally one of its contacts, for a call assistant.
 * The result is a map of strings keyed nomeParc, codParc, telefone, codContato, nomeContato and
 * nuLayout. The parameter mge.usar.view.assistente.ligacao picks the lookup path. When it is
 * false, entity finders search partner phones, complement work phones, then contact phones. When
 * it is true, a single native query runs against the VGFPCTEL view. Both the JapeSession and the
 * JDBC wrapper are closed in finally on every path.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class CallAssistantSPBean extends BaseSPBean implements SessionBean {
	
	/**
	 * The map comes back empty when nothing matches, except that nuLayout is still added when its
	 * parameter is set.
	 */
	public Map<String, String> buscarParceiro(String telefone) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Map<String, String> mapParceiro = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			mapParceiro = new HashMap<>();
			boolean useView = MGECoreParameter.getParameterAsBoolean("mge.usar.view.assistente.ligacao");
			
			if(!useView) {
				// Stored numbers are trimmed and stripped of spaces before an exact comparison, so
				// " 11 9999 " matches the argument "119999", but a caller passing spaces will not
				// match. The partner also matches through TGFCPL.TELTRAB.
				String where = " REPLACE(trim(this.TELEFONE),' ','') = ? OR EXISTS(SELECT 1 FROM TGFCPL CPL WHERE CPL.CODPARC = this.CODPARC AND REPLACE(TRIM(CPL.TELTRAB), ' ', '') = ?)";
				FinderWrapper finder = new FinderWrapper("Parceiro", where, new Object[] {telefone, telefone});
				Collection<DynamicVO> parceirosVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				if (!parceirosVO.isEmpty()) {
					// When several partners share the number, only the first returned is used.
					DynamicVO parceiroVO = parceirosVO.iterator().next();
					mapParceiro.put("nomeParc", parceiroVO.asString("NOMEPARC"));
					mapParceiro.put("codParc", parceiroVO.asBigDecimal("CODPARC").toString());
					mapParceiro.put("telefone", telefone);
				} else {
					// Contacts are searched only when no partner matched, and with the same space
					// stripping.
					FinderWrapper finderContato = new FinderWrapper("Contato", "REPLACE(trim(this.TELEFONE),' ','') = ?", new Object[] {telefone});
					Collection<DynamicVO> contatosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderContato);
					if (!contatosVO.isEmpty()) {
						DynamicVO contatoVO = contatosVO.iterator().next();
						// The partner comes from the contact's Parceiro relation, so both partner
						// and contact keys are filled.
						DynamicVO parceiroVO = contatoVO.asDymamicVO("Parceiro");
						mapParceiro.put("nomeParc", parceiroVO.asString("NOMEPARC"));
						mapParceiro.put("codParc", parceiroVO.asBigDecimal("CODPARC").toString());
						mapParceiro.put("telefone", telefone);
						mapParceiro.put("codContato", contatoVO.asBigDecimal("CODCONTATO").toString());
						mapParceiro.put("nomeContato", contatoVO.asString("NOMECONTATO"));
					}
				}
			}else {
				NativeSql sql = new NativeSql(jdbc);
				// The view path compares TELEFONE exactly, with no trimming or space removal, and
				// only the first row is read.
				sql.appendSql("SELECT CODPARC, NOMEPARC, CODCONTATO, NOMECONTATO FROM VGFPCTEL WHERE TELEFONE = :TEL");
				sql.setNamedParameter("TEL", telefone);

				ResultSet rset = sql.executeQuery();
				if (rset.next()) {
					String nomeParc = rset.getString("NOMEPARC");
					BigDecimal codParc = rset.getBigDecimal("CODPARC");
					String nomeContato = rset.getString("NOMECONTATO");
					BigDecimal codContato = rset.getBigDecimal("CODCONTATO");
					mapParceiro.put("nomeParc", nomeParc);
					mapParceiro.put("codParc", codParc.toString());
					mapParceiro.put("telefone", telefone);
					// Contact keys are added only for a positive CODCONTATO. A null or zero code
					// returns the partner alone.
					if(codContato != null && codContato.intValue() > 0) {
						mapParceiro.put("codContato", codContato.toString());
						mapParceiro.put("nomeContato", nomeContato);
					}
				}
				rset.close();
			}
			
			// The layout number is added whether or not a partner was found, and the parameter is
			// cast to BigDecimal.
			if(MGECoreParameter.getParameter("mge.nro.layout.assistente.ligacao") != null) {
				mapParceiro.put("nuLayout", ((BigDecimal) MGECoreParameter.getParameter("mge.nro.layout.assistente.ligacao")).toString());
			}

			return mapParceiro;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
}
