/*
 * Two services each read a set of ids from BMVCache, one under "CAB" and one under "FIN". Each id
 * is looked up as a CabecalhoNota or Financeiro record in its own short JapeSession. Every record
 * that is found becomes one element of a "result" element, which is added to the response body.
 * Ids with no record are skipped, and so are ids whose lookup or mapping throws: the error is
 * printed and the loop moves on, so one bad record never stops the list. buildData formats
 * timestamps, and buildOpcoes turns a stored field value into its option label.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BMVCache;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class RegistrosNaoIdentifcadosSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void getRegistrosNaoIdentificadosCAB(ServiceContext ctx) throws Exception {

		Element result = new Element("result");
		// If the cache returns null, an empty result element is still added to the body. HashSet
		// order is unspecified, so when the list is capped, which records make it in is not fixed.
		HashSet<BigDecimal> blackListCAB = BMVCache.getList("CAB");
		
		if (blackListCAB != null) {
			int count = 0;
			for (Iterator<BigDecimal> itr = blackListCAB.iterator(); itr.hasNext();) {
				JapeSession.SessionHandle hnd = null;
				try {
					// A session is opened per id and closed in the finally block, including on
					// continue and break.
					hnd = JapeSession.open();
					
					JapeWrapper dao = JapeFactory.dao("CabecalhoNota");					
					DynamicVO voCAB = dao.findOne("NUNOTA = ?", new Object[]{itr.next()});

					if (voCAB == null) {
						continue;
					}
					
					// count increases only for records that were found, and it is checked before
					// the element is built. The 501st found record triggers the break, so at most
					// 500 elements are written.
					count++;
					
					if (count > 500) {
						break;
					}
						
					Element nota = new Element("nota");
					// intValue truncates to int. A null numeric column throws, and the catch below
					// then skips that record.
					nota.setAttribute("nuNota", String.valueOf(voCAB.asBigDecimal("NUNOTA").intValue()));
					nota.setAttribute("nuDoc", String.valueOf(voCAB.asBigDecimal("NUMNOTA").intValue()));
					nota.setAttribute("data", buildData(voCAB.asTimestamp("DTNEG")));
					// Each related entity is read through asDymamicVO. If a relation is missing,
					// the call throws and the record is skipped.
					nota.setAttribute("nomeParceiro", voCAB.asDymamicVO("Parceiro").asString("NOMEPARC"));
					nota.setAttribute("tipoNegociacao", voCAB.asDymamicVO("TipoNegociacao").asString("DESCRTIPVENDA"));
					nota.setAttribute("tipo", voCAB.asString("TIPMOV"));
					nota.setAttribute("codTop", String.valueOf(voCAB.asDymamicVO("TipoOperacao").asBigDecimal("CODTIPOPER").intValue()));
					nota.setAttribute("top", voCAB.asDymamicVO("TipoOperacao").asString("DESCROPER"));
					nota.setAttribute("nomeUsuario", voCAB.asDymamicVO("Usuario").asString("NOMEUSU"));

					result.addContent(nota);

				} catch (Exception e) {
					// Each exception is caught per id, so the loop continues with the next id.
					e.printStackTrace();
				} finally {
					JapeSession.close(hnd);
				}
			}
		}
		ctx.getBodyElement().addContent(result);
	}

	public void getRegistrosNaoIdentificadosFIN(ServiceContext ctx) throws Exception {

		Element result = new Element("result");
		// This follows the same flow as the CAB service, but uses the "FIN" list, the Financeiro
		// entity and a "financeiro" element.
		HashSet<BigDecimal> blackListCAB = BMVCache.getList("FIN");
		
		if (blackListCAB != null) {
			int count = 0;
			for (Iterator<BigDecimal> itr = blackListCAB.iterator(); itr.hasNext();) {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					
					JapeWrapper dao = JapeFactory.dao("Financeiro");					
					DynamicVO voFIN = dao.findOne("NUFIN = ?", new Object[]{itr.next()});

					if (voFIN == null) {
						continue;
					}
					
					count++;
					
					if (count > 500) {
						break;
					}
						
					Element nota = new Element("financeiro");
					nota.setAttribute("nuFin", String.valueOf(voFIN.asBigDecimal("NUFIN").intValue()));
					nota.setAttribute("nuDoc", String.valueOf(voFIN.asBigDecimal("NUMNOTA").intValue()));
					// RECDESP is converted to its integer string and translated through
					// buildOpcoes into its option label. This runs one extra query per record, and
					// a null label leaves the attribute null.
					nota.setAttribute("receitaDespesa", buildOpcoes("TGFFIN", "RECDESP", String.valueOf(voFIN.asBigDecimal("RECDESP").intValue())));
					nota.setAttribute("data", buildData(voFIN.asTimestamp("DTNEG")));
					nota.setAttribute("nomeParceiro", voFIN.asDymamicVO("Parceiro").asString("NOMEPARC"));
					nota.setAttribute("tipoTitulo", voFIN.asDymamicVO("TipoTitulo").asString("DESCRTIPTIT"));
					nota.setAttribute("nuContrato", String.valueOf(voFIN.asBigDecimal("NUMCONTRATO").intValue()));
					nota.setAttribute("nomeUsuario", voFIN.asDymamicVO("Usuario").asString("NOMEUSU"));

					result.addContent(nota);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					JapeSession.close(hnd);
				}
			}
		}
		ctx.getBodyElement().addContent(result);
	}
	
	private String buildData (Timestamp dtneg) {
		// A new formatter is built on every call, because SimpleDateFormat is not thread-safe. The
		// pattern gives day-month-year followed by 24-hour time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");	
		return dateFormat.format(dtneg);
	}
	
	/**
	 * The subquery finds the NUCAMPO for the given table and field name. The outer query then
	 * returns the OPCAO whose VALOR equals valorCampo. Only the first row is read, and the method
	 * returns null when there is no match.
	 */
	private String buildOpcoes (String nomeTab, String nomeCampo, String valorCampo) throws Exception {

		String opcaoCampo = null;
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT OPCAO AS OPCAO " +
					  "FROM TDDOPC " +
					  "WHERE NUCAMPO = " +
					  "(SELECT NUCAMPO " +
					  "FROM tddcam " +
					  "WHERE NOMETAB = '" + nomeTab + "' " +
					  "AND NOMECAMPO = '" + nomeCampo + "') " +
					  "AND VALOR = '" + valorCampo + "'");

		ResultSet resultSet = sql.executeQuery();

		try {
			if (resultSet.next()) {
				opcaoCampo = resultSet.getString("OPCAO");
			}
		} finally {
			// The result set is closed even if reading it fails. After that, the statement
			// resources and the JDBC session are released.
			resultSet.close();
		}

		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbcWrapper);
		
		return opcaoCampo;
	}
}
