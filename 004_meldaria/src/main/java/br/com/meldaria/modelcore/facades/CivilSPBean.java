/*
 * Exposes remote service operations for civil-construction contracts: generating orders, recording
 * formula changes, pricing and confirming instalments, totalling negotiations, and splitting or
 * unsplitting cost allocations. Each method reads its input from the request body of a
 * ServiceContext. Most methods open a JapeSession, work through the DWF entity facade and
 * CivilHelper, and close the session in a finally block. Write operations mark the container
 * transaction rollback-only through the stored SessionContext and rethrow as MGEModelException, so
 * setSessionContext must run before any of them. confirmarPrestacao updates titles first and then
 * their contracts, and can run calculaVariacaoBaixada for each contract.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.CivilHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CivilSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the container in setSessionContext. Every failure path that writes data uses it to
	 * mark the current transaction rollback-only.
	 */
	private SessionContext context;

	@SuppressWarnings("unused")
	private int paramModConCivil;

	/**
	 * Container lifecycle callbacks have no work here, because the bean keeps nothing to restore
	 * or release beyond the context.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Reads the required numeroCC element as the contract number and hands it, with the whole
	 * request context, to CivilHelper.inserirPedido. Any failure rolls back and is rethrown.
	 */
	public void gerarPedido(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// This is stored as a session property after the session is open, so code run by the
			// helper inside this session can see it.
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
			BigDecimal numContrato = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody(), "numeroCC");
			CivilHelper civilHelper = new CivilHelper();
			civilHelper.inserirPedido(ctx, numContrato);
		} catch (Exception e) {
			this.throwsMGEExceptionRollingBack(e);
		} finally {
			// Runs on both success and failure. hnd is still null if JapeSession.open itself
			// threw.
			JapeSession.close(hnd);
		}

	}
	/**
	 * Turns each child of the required troca element into a new HistoricoFormula row, using the
	 * child's CODCC, CODFORM, DTINICIO and CODMOEDA texts. All rows share one transaction, so a
	 * failure on the third item also undoes the first two.
	 */
	public void trocaFormula(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element itens = XMLUtils.getRequiredChild(ctx.getRequestBody(), "troca");
			List<Element> itensTroca = itens.getChildren();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoFormula");
			Iterator<Element> ite = itensTroca.iterator();
			while (ite.hasNext()) {
				Element itemTroca = (Element) ite.next();
				// A fresh default value object is built for each item, so fields from one item
				// never carry over to the next.
				DynamicVO trocaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(dao.getEntityName());
				trocaVO.setProperty("CODCC", BigDecimalUtil.valueOf(itemTroca.getChildText("CODCC")));
				trocaVO.setProperty("CODFORM", BigDecimalUtil.valueOf(itemTroca.getChildText("CODFORM")));
				trocaVO.setProperty("DTINICIO", TimeUtils.toTimestamp(itemTroca.getChildText("DTINICIO")));
				trocaVO.setProperty("CODMOEDA", BigDecimalUtil.valueOf(itemTroca.getChildText("CODMOEDA")));

				dwfEntityFacade.createEntity("HistoricoFormula", (EntityVO) trocaVO);
			}

		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Read-only pricing. Each child of FINANCEIRO holds a title number (NUFIN). The matching
	 * Financeiro row goes through CivilHelper.getValorFormula at dtVigor. For example, a child
	 * with content 10 yields <FINANCEIRO NUFIN="10"> under PARCELA, holding FORMULA, MOEDA,
	 * VALORCOT and VLRVARCAMBIAL copied from the helper's attributes. Failures are rethrown
	 * without marking rollback.
	 */
	public void calculoPrestacao(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Element respFormula = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element respElem = new Element("PARCELA");
			Element requestElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "FINANCEIRO");
			Timestamp dtAtualizacao = XMLUtils.getRequiredAttributeAsTimestamp(requestElem, "dtVigor");
			// Every child counts as a title number, whatever its element name.
			for (Element nuFinElem : (List<Element>) requestElem.getChildren()) {
				BigDecimal nuFin = XMLUtils.getContentAsBigDecimal(nuFinElem);
				Element financeiroElement = new Element("FINANCEIRO");
				XMLUtils.addAttributeElement(financeiroElement, "NUFIN", nuFin);
				DynamicVO financeiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { nuFin });
				CivilHelper civilHelper = new CivilHelper();
				respFormula = civilHelper.getValorFormula(dtAtualizacao, financeiroVO);
				XMLUtils.addContentElement(financeiroElement, "FORMULA",
						respFormula.getAttributeValue("DESCRFORM"));
				XMLUtils.addContentElement(financeiroElement, "MOEDA", respFormula.getAttributeValue("MOEDA"));
				XMLUtils.addContentElement(financeiroElement, "VALORCOT",
						respFormula.getAttributeValue("VALORCOT"));
				XMLUtils.addContentElement(financeiroElement, "VLRVARCAMBIAL",
						respFormula.getAttributeValue("VLRVARCAMBIAL"));
				respElem.addContent(financeiroElement);
			}
			// PARCELA is attached only after every title is processed, so an exception midway adds
			// nothing to the response body.
			serviceCtx.getBodyElement().addContent(respElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Applies confirmed exchange-variation values to each parcela title. It then stamps every
	 * contract touched with the effective date and the logged user. Finally, if the parameter is
	 * on, it recalculates provisional titles whose origin title is already settled.
	 */
	public void confirmarPrestacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codcc = null;
		try {
			// Parametro que habilita o calculo da variação cambial dos titulos
			// cuja origem já foi baixada
			boolean calculavariacaobaixada = (Boolean) MGECoreParameter
					.getParameter("fin.calcula.variacao.baixada.civil");
			PersistentLocalEntity entFin = null;
			PersistentLocalEntity entCont = null;
			hnd = JapeSession.open();
			Element requestElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "FINANCEIRO");
			List<Element> resFinElem = requestElem.getChildren("parcela");
			// Holds distinct contract codes in first-seen order, so each contract is updated once.
			// Titles with CODCC 5, 5, 7 give contracts [5, 7].
			Collection<BigDecimal> lstCODCC = new ArrayList<>();
			for (Element finElem : resFinElem) {
				BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(finElem, "NUFIN");
				entFin = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
				DynamicVO finVO = (DynamicVO) entFin.getValueObject();
				// FinanceiroCivil is keyed by the pair (CODCC, NUFIN) taken from the title just
				// loaded.
				DynamicVO histFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FinanceiroCivil",
						new Object[] { finVO.asBigDecimal("CODCC"), finVO.asBigDecimal("NUFIN") });
				codcc = finVO.asBigDecimal("CODCC");
				// If the negotiation is flagged PROVIVAR, or the civil record has a positive
				// NUFIN, the variation goes through CivilHelper.proviVariacao and the title's own
				// VLRVARCAMBIAL is cleared. Otherwise the value is stored directly on the title.
				if ((histFinVO.asBoolean("NegociacaoCivil.PROVIVAR")) || (histFinVO.asInt("NUFIN") > 0)) {
					finVO.setProperty("VLRVARCAMBIAL", null);
					CivilHelper.proviVariacao(finVO, XMLUtils.getAttributeAsBigDecimal(finElem, "VLRVARCAMBIAL"));
				} else {
					finVO.setProperty("VLRVARCAMBIAL", XMLUtils.getAttributeAsBigDecimal(finElem, "VLRVARCAMBIAL"));
				}
				if (!lstCODCC.contains(codcc)) {
					lstCODCC.add(codcc);
				}
				// Writing the value object back is what persists the changes made to finVO.
				entFin.setValueObject((EntityVO) finVO);
			}
			for (BigDecimal contrato : lstCODCC) {
				entCont = dwfFacade.findEntityByPrimaryKey("ContratoCivil", new Object[] { contrato });
				DynamicVO contratoVO = (DynamicVO) entCont.getValueObject();
				// DTULTVAR takes the same dtVigor as the request, and CODUSUVAR takes the logged
				// user required from the session context.
				contratoVO.setProperty("DTULTVAR", XMLUtils.getRequiredAttributeAsTimestamp(requestElem, "dtVigor"));
				contratoVO.setProperty("CODUSUVAR",
						(BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
				entCont.setValueObject((EntityVO) contratoVO);
				// Runs per contract, after that contract's update, inside the same transaction.
				if (calculavariacaobaixada) {
					this.calculaVariacaoBaixada(ctx, contrato);
				}
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Calcula variação cambial para titulos provisórios cujo titulo de origem já
	 * foi baixado
	 */
	private void calculaVariacaoBaixada(ServiceContext serviceCtx, BigDecimal codcc) throws MGEModelException {
		// Finds the contract's TCCFIN rows with positive NUFIN whose origin title (NUFINORIG) has
		// DHBAIXA set in TGFFIN. For each row it prices the origin title at dtVigor with
		// getValorFormula and writes the resulting VLRVARCAMBIAL into VLRDESDOB of the provisional
		// title.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Element respFormula = null;
		try {
			Element requestElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "FINANCEIRO");
			Timestamp dtAtualizacao = XMLUtils.getRequiredAttributeAsTimestamp(requestElem, "dtVigor");
			// Opens its own session while the caller's session is still open. It closes only this
			// handle.
			hnd = JapeSession.open();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT NUFIN,NUFINORIG FROM TCCFIN F WHERE NUFIN > 0 AND EXISTS ");
			sql.appendSql(" (SELECT 1 FROM TGFFIN WHERE DHBAIXA is not null ");
			sql.appendSql("AND NUFIN = f.nufinorig) and CODCC = :CODCC");
			sql.setNamedParameter("CODCC", codcc);
			ResultSet rs = sql.executeQuery();
			// The rows are copied into a RowSet before the loop performs entity lookups and
			// updates on the same connection.
			RowSet rowSet = RowSet.buildFromResultSet(rs);
			RowSet.RowSetNavigator quefinNav = rowSet.navigator();
			while (quefinNav.hasNext()) {
				RowSet.Row qryFin = (RowSet.Row) quefinNav.next();
				DynamicVO finBaixadoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { qryFin.getBigDecimal("NUFINORIG") });
				CivilHelper civilHelper = new CivilHelper();
				respFormula = civilHelper.getValorFormula(dtAtualizacao, finBaixadoVO);
				PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro",
						new Object[] { qryFin.getBigDecimal("NUFIN") });
				DynamicVO finVO = (DynamicVO) entity.getValueObject();
				finVO.setProperty("VLRDESDOB", XMLUtils.getAttributeAsBigDecimal(respFormula, "VLRVARCAMBIAL"));
				entity.setValueObject((EntityVO) finVO);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sums VLRNEG over the contract's TCCITE items and pairs it with the contract's total VLRTOT
	 * from TCCNEG. It uses the JDBC wrapper directly and opens no JapeSession. With no items there
	 * is no row, and TOTALIZADOR stays empty. With items but no negotiations, TOTAL is SQL NULL,
	 * which getDouble reads as 0.
	 */
	public void totalizaNeg(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		Element contrato = ctx.getRequestBody().getChild("contrato");
		// The request must contain a contrato element. Its codcc attribute is parsed as the
		// contract code.
		Number codcc = BigDecimalUtil.valueOf(contrato.getAttributeValue("codcc"));
		Element result = new Element("TOTALIZADOR");
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queTotaliza = new NativeSql(jdbc);
			queTotaliza.appendSql("SELECT SUM(VLRNEG) VLRNEG,NEG.TOTAL ");
			queTotaliza.appendSql("FROM TCCITE ITE ");
			queTotaliza.appendSql(
					"LEFT JOIN (select codcc,SUM(vlrtot) AS TOTAL from tccneg GROUP BY CODCC ) NEG ");
			queTotaliza.appendSql("ON NEG.CODCC = ITE.CODCC ");
			queTotaliza.appendSql("WHERE ITE.CODCC = :CODCC ");
			queTotaliza.appendSql("GROUP BY ITE.CODCC,TOTAL");
			queTotaliza.setNamedParameter("CODCC", codcc);
			ResultSet rs = queTotaliza.executeQuery();
			if (rs.next()) {
				XMLUtils.addContentElement(result, "VLRNEG", Double.valueOf(rs.getDouble("VLRNEG")));
				XMLUtils.addContentElement(result, "TOTAL", Double.valueOf(rs.getDouble("TOTAL")));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		// This is outside the try block, so the element is added only if the query and wrapper
		// close did not throw.
		ctx.getBodyElement().addContent(result);
	}

	/**
	 * For each numeroNota, opens a session and loads the RateioRecDesp rows for cost unit
	 * uniRateio and that NUFIN. It redistributes each row over the unidade elements with
	 * CivilHelper.rateiaUnidades, records history, then deletes the original rows. A note with no
	 * match raises CORE_E01214 and rolls back.
	 */
	public void rateioEntrada(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Element requestElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "rateio");
		String tpFracao = XMLUtils.getAttributeAsString(requestElem, "tpFracao");
		BigDecimal uniRateio = XMLUtils.getAttributeAsBigDecimal(requestElem, "uniRateio");
		BigDecimal somaPercUnidades = XMLUtils.getAttributeAsBigDecimal(requestElem, "totFracao");
		Boolean rerateio = XMLUtils.getAttributeAsBoolean(requestElem, "reRateio");
		List<Element> resNotaElem = requestElem.getChildren("numeroNota");
		List<Element> resUnidades = requestElem.getChildren("unidade");
		for (Element notaElem : resNotaElem) {
			BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElem);
			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				FinderWrapper finder = new FinderWrapper("RateioRecDesp",
						"this.CODCENCUS = ? AND this.NUFIN = ?", new Object[] { uniRateio, nuNota });
				Collection<DynamicVO> lstRat = dwfFacade.findByDynamicFinderAsVO(finder);
				// Failing here stops the whole request, rather than skipping a note with no
				// allocation.
				if (lstRat.isEmpty()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01214",
							new IllegalStateException("Não Foi Encontrado Rateio para a unidade de Custeio."));
				}
				Iterator<DynamicVO> ite = lstRat.iterator();
				while (ite.hasNext()) {
					DynamicVO rateioVO = (DynamicVO) ite.next();
					CivilHelper civilHelper = new CivilHelper();
					civilHelper.rateiaUnidades(resUnidades, rateioVO, rerateio, tpFracao, somaPercUnidades);
					civilHelper.gravaHistorico(rateioVO);
				}
				// Deletion uses the same finder criteria and runs only after every matching row is
				// redistributed and logged.
				dwfFacade.removeByCriteria(finder);
			} catch (Exception e) {
				context.setRollbackOnly();
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Mirrors rateioEntrada on RateioCCivil. For each note it reverses every matching row with
	 * CivilHelper.desRatear, then deletes those rows. A note with no match raises CORE_E01215.
	 */
	public void desRateio(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Element requestElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "rateio");
		BigDecimal uniRateio = XMLUtils.getAttributeAsBigDecimal(requestElem, "uniRateio");
		List<Element> resNotaElem = requestElem.getChildren("numeroNota");
		for (Element notaElem : resNotaElem) {
			BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(notaElem);
			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				FinderWrapper finder = new FinderWrapper("RateioCCivil",
						"this.CODCENCUS = ? AND this.NUFIN = ?", new Object[] { uniRateio, nuNota });
				Collection<DynamicVO> lstRat = dwfFacade.findByDynamicFinderAsVO(finder);
				if (lstRat.isEmpty()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01215",
							new IllegalStateException("Não Foi Encontrado Rateio para a unidade de Custeio."));
				}
				Iterator<DynamicVO> ite = lstRat.iterator();
				while (ite.hasNext()) {
					DynamicVO rateioVO = (DynamicVO) ite.next();
					CivilHelper civilHelper = new CivilHelper();
					civilHelper.desRatear(rateioVO);
				}
				dwfFacade.removeByCriteria(finder);
			} catch (Exception e) {
				context.setRollbackOnly();
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Marks the transaction rollback-only and then rethrows as MGEModelException. Only gerarPedido
	 * calls it; the other methods repeat the same two steps inline.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
