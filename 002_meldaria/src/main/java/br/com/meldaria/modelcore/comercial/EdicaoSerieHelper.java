/*
 * Service handlers that add, remove, generate and inspect serial numbers on one note item. Each
 * reads NUNOTA and SEQUENCIA from a request element and loads the ItemNota row. It wraps that row
 * in a ControleSerieHelper that does the actual edits. Except in buscarSmartCard, each handler
 * refuses to act unless podeAlterarNF allows the authenticated user. Every handler opens a
 * JapeSession first and closes it in finally; failures are passed to MGEModelException.throwMe.
 * Results are added as child elements of the response body.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class EdicaoSerieHelper {
	public static ServiceContext incluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "SERIE");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "NUNOTA");
			BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "SEQUENCIA");
			String serie = XMLUtils.getContentAsString(serieElem);

			// The SMARTCARD attribute is read only when this parameter is on; otherwise a null
			// card is passed to incluiSerie.
			boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
			String smartCard = null;
			if(utilSmartCard) {
				smartCard = XMLUtils.getAttributeAsString(serieElem, "SMARTCARD");
			}

			ControleSerieHelper serieHelper = new ControleSerieHelper((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaItem }));
			// The permission check runs before any change, so a refused user leaves the item
			// untouched.
			if(!serieHelper.podeAlterarNF(((AuthenticationInfo) serviceCtx.getAutentication()).getUserID(), dwfEntityFacade)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00376", new MGEModelException("Sem permissão para alterar esta nota."));
			}

			serieHelper.incluiSerie(serie, smartCard, dwfEntityFacade);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closing in finally also runs when open failed and the handle is still null.
			JapeSession.close(hnd);
		}
		return serviceCtx;
	}

	public static ServiceContext excluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "SERIE");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "NUNOTA");
			BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "SEQUENCIA");
			String serie = XMLUtils.getContentAsString(serieElem);

			ControleSerieHelper serieHelper = new ControleSerieHelper((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaItem }));
			if(!serieHelper.podeAlterarNF(((AuthenticationInfo) serviceCtx.getAutentication()).getUserID(), dwfEntityFacade)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00377", new MGEModelException("Sem permissão para alterar esta nota."));
			}

			// Empty or missing content means remove every series of the item; any other text
			// removes just that series.
			if(StringUtils.getEmptyAsNull(serie) == null) {
				serieHelper.removeTodasSeries(dwfEntityFacade);
			} else {
				serieHelper.removeSerie(serie, dwfEntityFacade);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return serviceCtx;
	}

	public static ServiceContext gerarSequenciaSeries(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			CACHelper.setupContext(serviceCtx);

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "SERIE");
			String serieInicial = XMLUtils.getContentAsString(serieElem);
			long numSerieInicial;
			// The initial series must parse as a long; otherwise a registered error is thrown with
			// the parse failure kept as its cause.
			try {
				numSerieInicial = Long.valueOf(serieInicial);
			} catch (NumberFormatException e) {
				MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00378", new MGEModelException("Para gerar uma sequência, digite uma série inicial numérica."));
				modelException.initCause(e);
				throw modelException;
			}
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "NUNOTA");
			BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "SEQUENCIA");

			final DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaItem });
			final ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
			if(!serieHelper.podeAlterarNF(((AuthenticationInfo) serviceCtx.getAutentication()).getUserID(), dwfEntityFacade)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00379", new MGEModelException("Sem permissão para alterar esta nota."));
			}

			// series already registered for the item, keyed by SERIE
			Map<String, DynamicVO> series = ReflectUtils.buildMapFromCollection(itemVO.asCollection("SerieProduto"), new ReflectUtils.KeyBuilder() {
				public Object build(Object item) {
					return ((DynamicVO) item).asString("SERIE");
				}
			});

			// Series are added until the count reaches QTDNEG, compared as a double; with 2.5 the
			// count goes 0, 1, 2, so three series are created.
			double qtdNeg = itemVO.asBigDecimal("QTDNEG").doubleValue();
			int qtdSeries = series.size();
			final boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
			final DynamicVO prodVO = itemVO.asDymamicVO("Produto");
			while (qtdSeries < qtdNeg) {
				// Post-increment takes the current number, and the counter then advances even when
				// that number is skipped below.
				final long serieAtual = numSerieInicial++;
				// Padding to the typed length keeps leading zeros: starting at "0098" gives
				// "0098", "0099", then "0100".
				final String nextSerie = StringUtils.stringZero(Long.valueOf(serieAtual), serieInicial.length(), false);
				// Existing series are skipped without counting. With "0099" already present,
				// QTDNEG 3 and start "0098", the count starts at 1, adds "0098", skips "0099",
				// then adds "0100" and stops.
				if(series.containsKey(nextSerie)) {
					continue;
				}

				// Each new series is inserted inside its own TX block executed on the session
				// handle.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						String smartCard = null;
						// A smart card is required only when the parameter is on and the product
						// has UTILSMARTCARD "S" and TIPCONTEST "E"; a missing card aborts with a
						// message naming the series.
						if(utilSmartCard && "S".equals(prodVO.asString("UTILSMARTCARD"))
								&& "E".equals(prodVO.asString("TIPCONTEST"))) {
							smartCard = serieHelper.getSmartCard(itemVO.asBigDecimal("CODPROD"), nextSerie, dwfEntityFacade);
							if(smartCard == null) {
								StringBuilder msgErro = new StringBuilder();
								msgErro.append("Não existe Nro. de SmartCard cadastrado para a série ");
								msgErro.append(nextSerie);
								msgErro.append("\n");
								msgErro.append("Necessário informar.");
								throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00380", new MGEModelException(msgErro.toString()));
							}
						}

						serieHelper.incluiSerie(nextSerie, smartCard, dwfEntityFacade);
					}
				});
				qtdSeries++;
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC wrapper is closed before the session that produced it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return serviceCtx;
	}

	public static ServiceContext buscarSmartCard(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "SERIE");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "NUNOTA");
			BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "SEQUENCIA");
			String serie = XMLUtils.getContentAsString(serieElem);

			DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaItem });
			ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
			// This lookup has no permission check; a null card is returned as an empty smartCard
			// attribute.
			String smartCard = serieHelper.getSmartCard(itemVO.asBigDecimal("CODPROD"), serie, dwfEntityFacade);

			Element entityElem = new Element("entity");
			entityElem.setAttribute("smartCard", StringUtils.getNullAsEmpty(smartCard));
			serviceCtx.getBodyElement().addContent(entityElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return serviceCtx;
	}

	public static ServiceContext podeEditarSerie(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element serieElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "NUNOTA");
			BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(serieElem, "SEQUENCIA");
			Element podeEditarElement = new Element("PODEEDITAR");

			DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaItem });
			DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");

			ControleSerieHelper serieHelper = new ControleSerieHelper(itemVO);
			boolean podeEditar = serieHelper.podeAlterarNF(((AuthenticationInfo) serviceCtx.getAutentication()).getUserID(), dwfEntityFacade);
			if(podeEditar) {
				// Serial editing needs both the user permission and the global-series rule for the
				// product and operation type.
				podeEditar = NumeroSerieGlobalHelper.podeEditarSerie(itemVO.asDymamicVO("Produto"), cabVO.asDymamicVO("TipoOperacao"));
			}
			// Any STATUSNOTA other than "L" forces editing on regardless of the checks above; for
			// example, status "P" yields S even without permission.
			podeEditar |= !"L".equals(cabVO.asString("STATUSNOTA"));
			StringBuffer where = new StringBuffer();
			where.append(" this.NUNOTA = ? AND ");
			where.append(" this.SEQUENCIA = ? ");
			// ISFATURADO is S when at least one CompraVendavariosPedido row exists for this note
			// and item sequence.
			Collection<DynamicVO> varVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", where.toString(), new Object[] { nuNota, sequenciaItem }));
			Element isFaturado = new Element("ISFATURADO");
			XMLUtils.setText(isFaturado, varVO.size() > 0 ? "S" : "N");
			serviceCtx.getBodyElement().addContent(isFaturado);

			XMLUtils.setText(podeEditarElement, podeEditar ? "S" : "N");

			serviceCtx.getBodyElement().addContent(podeEditarElement);

			Element configuracao = new Element("CONFIGURACAO");
			// Any '4' anywhere in the user's access string sets inibeSerie, so "14" matches too.
			XMLUtils.setAttibuteValue(configuracao, "inibeSerie", buscaContAcesso().contains("4") ? "S" : "N");
			serviceCtx.getBodyElement().addContent(configuracao);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return serviceCtx;
	}

	/**
	 * Reads CONTACESSO for the current authenticated user rather than from the service context; a
	 * null value becomes empty, so no character check can match.
	 */
	private static String buscaContAcesso() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { AuthenticationInfo.getCurrent().getUserID() });
		return StringUtils.getNullAsEmpty(usuVO.asString("CONTACESSO"));
	}
}
