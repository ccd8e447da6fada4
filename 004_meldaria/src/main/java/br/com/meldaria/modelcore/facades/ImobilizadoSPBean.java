/*
 * Session bean for fixed-asset records (the Imobilizado entity, keyed by CODBEM and CODPROD). It
 * clones one asset and its depreciation rates under new codes, proposes the next numeric asset
 * code, computes a starting offset from earlier item quantities on a note, and checks whether an
 * asset may be used on a given note. Each operation reads its parameters from the ServiceContext
 * request body and writes its answer onto the context's body element. Entity lookups and writes go
 * through the DWF EntityFacade, inside a JapeSession the method opens and closes itself; the query
 * methods use native SQL over the facade's JdbcWrapper.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ImobilizadoSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext; duplicarBemVariasVezes hands it to
	 * SPBeanUtils.throwExceptionRollingBack so that a failure rolls the transaction back.
	 */
	private SessionContext context;

	/**
	 * Expects a Bens element whose CODPROD and CODBEM name the source asset and whose children
	 * each carry a new CODBEM. The source is loaded once and reused for every copy, and all copies
	 * keep the source's CODPROD. Because any exception rolls back, copies created earlier in the
	 * same request are not kept when a later one fails.
	 */
	public void duplicarBemVariasVezes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element bensDuplicadoElem = ctx.getRequestBody().getChild("Bens");

			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(bensDuplicadoElem, "CODPROD");
			String codBem = XMLUtils.getRequiredAttributeAsString(bensDuplicadoElem, "CODBEM");

			DynamicVO imobilizadoOldVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Imobilizado", new Object[] { codBem, codProd });

			@SuppressWarnings("unchecked")
			Iterator<Element> ite = bensDuplicadoElem.getChildren().iterator();

			while (ite.hasNext()) {
				Element bemDuplicadoElement = ite.next();

				String newCodBem = XMLUtils.getAttributeAsString(bemDuplicadoElement, "CODBEM");
				// This lookup only tests whether the key exists: a found code is skipped without
				// change, and only the FinderException path creates rows, so existing assets are
				// never overwritten.
				try {
					entityFacade.findEntityByPrimaryKey("Imobilizado", new Object[] { newCodBem, codProd });
				} catch (FinderException e) {
					DynamicVO imobilizadoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("Imobilizado");
					// The clone starts from the entity's default instance with every source
					// property copied over it; the key is replaced afterwards so the result is a
					// new row.
					ValueObjectManager.getSingleton().copyValueObject(imobilizadoOldVO, imobilizadoVO);
					imobilizadoVO.setProperty("CODBEM", newCodBem);
					imobilizadoVO.setProperty("CODPROD", codProd);

					entityFacade.createEntity("Imobilizado", (EntityVO) imobilizadoVO);
					// Rates are read under the source key (codBem, not newCodBem) and re-read for
					// each new code. Only TAXA, DTINICIO and CODPROD are carried over, and CODBEM
					// points at the clone created just above.
					Collection<DynamicVO> taxasDepreciacaoVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("TaxaDepreciacao", "this.CODPROD = ? AND this.CODBEM = ?", new Object[] { codProd, codBem }));

					for (DynamicVO taxaDepreciacao : taxasDepreciacaoVO) {
						DynamicVO taxaDepreciacaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("TaxaDepreciacao");
						taxaDepreciacaoVO.setProperty("TAXA", taxaDepreciacao.getProperty("TAXA"));
						taxaDepreciacaoVO.setProperty("DTINICIO", taxaDepreciacao.getProperty("DTINICIO"));
						taxaDepreciacaoVO.setProperty("CODBEM", newCodBem);
						taxaDepreciacaoVO.setProperty("CODPROD", taxaDepreciacao.getProperty("CODPROD"));
						entityFacade.createEntity("TaxaDepreciacao", (EntityVO) taxaDepreciacaoVO);
					}

					Collection<DynamicVO> taxasDepreciacaoAjusteVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("TaxaDepreciacaoAjuste", "this.CODPROD = ? AND this.CODBEM = ?", new Object[] { codProd, codBem }));

					for (DynamicVO taxaDepreciacaoAjuste : taxasDepreciacaoAjusteVO) {
						DynamicVO taxaDepreciacaoAjusteVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("TaxaDepreciacaoAjuste");
						taxaDepreciacaoAjusteVO.setProperty("TAXA", taxaDepreciacaoAjuste.getProperty("TAXA"));
						taxaDepreciacaoAjusteVO.setProperty("DTINICIO", taxaDepreciacaoAjuste.getProperty("DTINICIO"));
						taxaDepreciacaoAjusteVO.setProperty("CODBEM", newCodBem);
						taxaDepreciacaoAjusteVO.setProperty("CODPROD", taxaDepreciacaoAjuste.getProperty("CODPROD"));
						entityFacade.createEntity("TaxaDepreciacaoAjuste", (EntityVO) taxaDepreciacaoAjusteVO);
					}
				}
			}

		} catch (Exception e) {
			// Rethrows together with the session context so the container transaction is rolled
			// back.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void buscarNumeracaoSequencial(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			// Query errors are caught here, and the response then carries no sequencia element;
			// only failures in obtaining the facade or the JDBC wrapper reach MGEModelException.
			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql("	 MAX(cast(CODBEM as integer)) AS SEQ ");
				sql.appendSql(" FROM ");
				sql.appendSql("	 TCIBEM ");
				sql.appendSql(" WHERE ");
				sql.appendSql("	CODBEM <> '<TODOS>' ");
				ResultSet rs = sql.executeQuery();
				if (rs.next()) {
					BigDecimal sequencia = rs.getBigDecimal("SEQ");

					if (BigDecimalUtil.getValueOrZero(sequencia) == BigDecimalUtil.ZERO_VALUE) {
						sequencia = new BigDecimal(1);
					} else {
						// The maximum plus one goes through StringUtils.stringZero with width 7,
						// and the resulting string is parsed back into a BigDecimal; with a
						// highest code of 41, the value incremented is 42.
						sequencia = new BigDecimal(StringUtils.stringZero(sequencia.add(BigDecimal.ONE), 7, false));
					}
					XMLUtils.addContentElement(ctx.getBodyElement(), "sequencia", sequencia);
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns as 'sequencia' the total QTDNEG of the same product's items on note NUNOTA whose
	 * SEQUENCIA is lower than the given one. This sum is computed only when the product occurs on
	 * more than one item of the note; otherwise the answer is zero. Example: three items of one
	 * product with quantities 3, 5 and 2; SEQUENCIA 3 gives 3 + 5 = 8, and SEQUENCIA 2 gives 3.
	 */
	public void buscarsSequenciaInicialNumeracaoAlfanumerica(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		NativeSql sqlIte = null;
		ResultSet rs = null;
		ResultSet rsIte = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(params, "SEQUENCIA");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD");

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODPROD, COUNT(CODPROD) as QTDPROD");
			sql.appendSql(" FROM TGFITE ");
			sql.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sql.appendSql(" AND CODPROD = :CODPROD ");
			sql.appendSql(" GROUP BY CODPROD ");
			// HAVING keeps a row only when the product appears on two or more items, so rs.next()
			// serves as the multiple-occurrence test.
			sql.appendSql(" HAVING COUNT(CODPROD) > 1");
			sql.setNamedParameter("NUNOTA", nuNota);
			sql.setNamedParameter("CODPROD", codProd);
			rs = sql.executeQuery();
			if (rs.next()) {
				sqlIte = new NativeSql(jdbc);
				sqlIte.appendSql("SELECT SUM(QTDNEG) AS QTDANTERIOR ");
				sqlIte.appendSql(" FROM TGFITE ");
				sqlIte.appendSql(" WHERE NUNOTA = :NUNOTA ");
				sqlIte.appendSql(" AND CODPROD = :CODPROD ");
				sqlIte.appendSql(" AND SEQUENCIA < :SEQUENCIA ");
				sqlIte.setNamedParameter("NUNOTA", nuNota);
				sqlIte.setNamedParameter("CODPROD", codProd);
				sqlIte.setNamedParameter("SEQUENCIA", sequencia);
				BigDecimal seqInicial = BigDecimal.ZERO;
				rsIte = sqlIte.executeQuery();
				if (rsIte.next()) {
					seqInicial = rsIte.getBigDecimal("QTDANTERIOR");
				}
				XMLUtils.addContentElement(ctx.getBodyElement(), "sequencia", seqInicial);
			} else {
				XMLUtils.addContentElement(ctx.getBodyElement(), "sequencia", BigDecimal.ZERO);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);

			JdbcUtils.closeResultSet(rsIte);
			NativeSql.releaseResources(sqlIte);

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks whether asset (codBem, codProd) may be used on note nunota. It answers with one Bem
	 * element whose STATUS is 1 when allowed, 2 when not, and 3 when either lookup throws
	 * FinderException. The rule is chosen by the ATUALBEM flag of the note's TipoOperacao. In each
	 * rule a zero note field means unset, and "earlier" means a number lower than the note's
	 * NUNOTA.
	 */
	public void buscarBem(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			String codBem = XMLUtils.getRequiredAttributeAsString(paramElem, "codBem");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codProd");
			BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nunota");

			boolean podeInserirBem = false;

			Element bem = new Element("Bem");
			try {
				DynamicVO imobilizadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Imobilizado", new Object[] { codBem, codProd });

				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nunota);
				DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

				// An ATUALBEM value other than B, T, D or E leaves podeInserirBem false, which
				// gives STATUS 2.
				if (!"B".equals(tipoOperacaoVO.asString("ATUALBEM"))) {
					// T: the contract must match the note's or be unset, DTBAIXA must be null and
					// NUNOTABAIXA zero, and NUNOTA and NUNOTADEV must each be unset or earlier.
					// Example, note 500: an asset with NUNOTA 480 and NUNOTADEV 0 passes, while
					// NUNOTA 520 gives STATUS 2.
					if ("T".equals(tipoOperacaoVO.asString("ATUALBEM"))) {
						podeInserirBem = ((imobilizadoVO.asInt("NUMCONTRATO") == cabVO.asInt("NUMCONTRATO")) || (imobilizadoVO.asInt("NUMCONTRATO") == 0))
								&& (imobilizadoVO.asTimestamp("DTBAIXA") == null) && (imobilizadoVO.asInt("NUNOTABAIXA") == 0)
								&& ((imobilizadoVO.asInt("NUNOTA") == 0) || (imobilizadoVO.asInt("NUNOTA") < cabVO.asInt("NUNOTA")))
								&& ((imobilizadoVO.asInt("NUNOTADEV") == 0) || (imobilizadoVO.asInt("NUNOTADEV") < cabVO.asInt("NUNOTA")));
					} else if ("D".equals(tipoOperacaoVO.asString("ATUALBEM"))) {
						// D: the contract must equal the note's, with no unset alternative;
						// DTBAIXA must be null, NUNOTABAIXA zero and NUNOTA unset or earlier, and
						// NUNOTASAIDA must be set and earlier.
						podeInserirBem = (imobilizadoVO.asInt("NUMCONTRATO") == cabVO.asInt("NUMCONTRATO")) && (imobilizadoVO.asTimestamp("DTBAIXA") == null)
								&& (imobilizadoVO.asInt("NUNOTABAIXA") == 0)
								&& ((imobilizadoVO.asInt("NUNOTA") == 0) || (imobilizadoVO.asInt("NUNOTA") < cabVO.asInt("NUNOTA")))
								&& ((imobilizadoVO.asInt("NUNOTASAIDA") != 0) && (imobilizadoVO.asInt("NUNOTASAIDA") < cabVO.asInt("NUNOTA")));
					} else if ("E".equals(tipoOperacaoVO.asString("ATUALBEM"))) {
						// E: DTBAIXA must be set and there must be no contract; NUNOTA must be
						// unset or earlier, and NUNOTABAIXA set and earlier.
						podeInserirBem = (imobilizadoVO.asTimestamp("DTBAIXA") != null) && (imobilizadoVO.asInt("NUMCONTRATO") == 0)
								&& ((imobilizadoVO.asInt("NUNOTA") == 0) || (imobilizadoVO.asInt("NUNOTA") < cabVO.asInt("NUNOTA")))
								&& ((imobilizadoVO.asInt("NUNOTABAIXA") != 0) && (imobilizadoVO.asInt("NUNOTABAIXA") < cabVO.asInt("NUNOTA")));
					}
				} else {
					// B: DTBAIXA null, no contract, NUNOTABAIXA zero, and NUNOTA, NUNOTASAIDA and
					// NUNOTADEV each unset or earlier.
					podeInserirBem = ((imobilizadoVO.asTimestamp("DTBAIXA") == null) && (imobilizadoVO.asInt("NUMCONTRATO") == 0) && (imobilizadoVO.asInt("NUNOTABAIXA") == 0))
							&& (((imobilizadoVO.asInt("NUNOTA") == 0) || (imobilizadoVO.asInt("NUNOTA") < cabVO.asInt("NUNOTA")))
									&& (((imobilizadoVO.asInt("NUNOTASAIDA") == 0) || (imobilizadoVO.asInt("NUNOTASAIDA") < cabVO.asInt("NUNOTA")))
									&& ((imobilizadoVO.asInt("NUNOTADEV") == 0) || (imobilizadoVO.asInt("NUNOTADEV") < cabVO.asInt("NUNOTA")))));
				}
				if (podeInserirBem) {
					// CODDEPTO is sent only when the asset has a Local with a nonzero CODDEPTO.
					// DESCRICAODEP is sent only when that department also has a non-empty
					// description.
					if (imobilizadoVO.asDymamicVO("Local") != null) {
						DynamicVO localVO = imobilizadoVO.asDymamicVO("Local");
						DynamicVO departamentoVO = localVO.asDymamicVO("Departamento");
						if (localVO.asInt("CODDEPTO") != 0) {
							bem.setAttribute("CODDEPTO", localVO.asBigDecimal("CODDEPTO").toString());
							if ((departamentoVO != null) && (StringUtils.getEmptyAsNull(departamentoVO.asString("DESCRDEP")) != null)) {
								bem.setAttribute("DESCRICAODEP", departamentoVO.asString("DESCRDEP"));
							}
						}
					}
					bem.setAttribute("STATUS", "1");
					bem.setAttribute("CODBEM", imobilizadoVO.asString("CODBEM"));
					if (StringUtils.getEmptyAsNull(imobilizadoVO.asString("DESCRABREV")) != null) {
						bem.setAttribute("DESCRABREV", imobilizadoVO.asString("DESCRABREV"));
					}
					if (StringUtils.getEmptyAsNull(imobilizadoVO.asString("DESCRBEM")) != null) {
						bem.setAttribute("DESCRBEM", imobilizadoVO.asString("DESCRBEM"));
					}
				} else {
					bem.setAttribute("STATUS", "2");
				}

			} catch (FinderException e) {
				bem.setAttribute("STATUS", "3");
			}

			// The Bem element is appended in all three outcomes, so every answered request carries
			// a STATUS.
			ctx.getBodyElement().addContent(bem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * These lifecycle callbacks are empty because the bean holds no state besides the session
	 * context.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
