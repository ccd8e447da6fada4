/*
 * Loads, saves and renumbers the order of business partners, kept as SEQENTREGA on ComplementoParc
 * records and as SEQVISITA on ControleEntrega records. Each public method opens a JapeSession and
 * a JDBC session from the same entity facade, reads its inputs from the params or parceirosSalvar
 * child of the request, and releases both sessions in finally. The load methods run a classified
 * query and a to-classify query, turn each row into a p element through getCollectionFromResultSet
 * and montaColecaoDeAtributos, and append the results under parceirosClassificados and
 * parceirosAclassificar. Query text comes from SQL resources and is edited as text, depending on
 * system parameters, before named parameters are bound. The save and renumber methods hand
 * failures to throwExceptionRollingBack.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Holds no fields, so each request's state lives in local variables and every call is independent
 * of earlier ones.
 */
public class SequenciaDeVisitaSPBean extends BaseSPBean implements SessionBean {

	public SequenciaDeVisitaSPBean() {
	}

	/**
	 * Answers with two lists: partners that already have a delivery order and partners still to be
	 * ordered. codPk is required and is bound as CODPK in both queries.
	 */
	public void carregarRotaEntrega(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ResultSet rsClassificados = null;
		ResultSet rsAclassificar = null;
		NativeSql nativeSqlClassificados = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codPk = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codPk");
			// The cast unboxes the parameter value, so a parameter that is missing or not Boolean
			// makes the call fail into the catch block below.
			boolean seqEntCid = (Boolean)MGECoreParameter.getParameter("com.sequencia.entrega.por.cidade");
			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codVend");
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// The classified query is built by getSqlRotaEntrega so that
			// renumerarClassificadosRotaEntrega sees exactly the same rows in the same order.
			nativeSqlClassificados = getSqlRotaEntrega(jdbcWrapper, seqEntCid, codPk, codVend);
			rsClassificados = nativeSqlClassificados.executeQuery();
			Element parceirosClassificados = new Element("parceirosClassificados");
			parceirosClassificados.addContent(montaColecaoDeAtributos(getCollectionFromResultSet(rsClassificados)));
			ctx.getBodyElement().addContent(parceirosClassificados);
			NativeSql nativeSqlAclassificar = new NativeSql(jdbcWrapper);
			nativeSqlAclassificar.loadSql(getClass(), "SequenciaDeVisitaSPBean_queAClassificar.sql");
			// This applies the same city-mode edit that getSqlRotaEntrega applies, so both lists
			// are filtered the same way. The textual replacement only works if the SQL resource
			// contains the fragment exactly as written here.
			if (seqEntCid) {
				/**
				 * Aqui ele remove a condição que verifica a região
				 */
				StringUtils.replaceString("PAR.CODREG = :CODPK", "", nativeSqlAclassificar.getSqlBuf(), true);
				nativeSqlAclassificar.removeSQLComment("SEQENTCID");
			}
			// CODPK is still bound in city mode, because the edit removes only the region
			// comparison and the value can still be used elsewhere in the query.
			nativeSqlAclassificar.setNamedParameter("CODPK", codPk);
			nativeSqlAclassificar.setNamedParameter("CODVEND", codVend);
			rsAclassificar = nativeSqlAclassificar.executeQuery();
			Element parceirosAclassificar = new Element("parceirosAclassificar");
			parceirosAclassificar.addContent(montaColecaoDeAtributos(getCollectionFromResultSet(rsAclassificar)));
			ctx.getBodyElement().addContent(parceirosAclassificar);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Answers with the classified and to-classify partner lists for one visit sequence, identified
	 * by tipo and valor, in one of two modes. With cadastroDeVendedores set, the filter is by
	 * codVend; otherwise it is by codReg. Both codes are required whichever mode is used.
	 */
	public void carregarSeqVisita(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		ResultSet rsClassificados = null;
		ResultSet rsAclassificar = null;
		NativeSql nativeSqlClassificados = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Unlike the other inputs this attribute is optional, and the flag that results
			// chooses between vendor mode and region mode for both queries.
			boolean cadastroDeVendedores = XMLUtils.getAttributeAsBoolean(element, "cadastroDeVendedores");
			BigDecimal valor = XMLUtils.getRequiredAttributeAsBigDecimal(element, "valor");
			String tipo = XMLUtils.getRequiredAttributeAsString(element, "tipo");
			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codVend");
			BigDecimal codReg = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codReg");
			boolean utilizaVisitaSemanal = (Boolean)MGECoreParameter.getParameter("os.utiliza.visita.semanal");
			boolean utilizaVariasVisitas = (Boolean)MGECoreParameter.getParameter("com.utiliza.visitas.regioes.parceiro");
			// The last two parameters are used only for the to-classify query;
			// getSqlSequenciaVisita does not receive them, so the classified list is never
			// filtered by visit day.
			boolean diaSemParc = (Boolean)MGECoreParameter.getParameter("com.dia.visita.cad.parceiro");
			boolean filtraPorDiaVisita = (Boolean)MGECoreParameter.getParameter("com.filtra.por.dia.de.visita");
			nativeSqlClassificados = getSqlSequenciaVisita(jdbcWrapper, cadastroDeVendedores, codVend, codReg, tipo, valor, utilizaVisitaSemanal, utilizaVariasVisitas);
			rsClassificados = nativeSqlClassificados.executeQuery();
			Element parceirosClassificados = new Element("parceirosClassificados");
			parceirosClassificados.addContent(montaColecaoDeAtributos(getCollectionFromResultSet(rsClassificados)));
			ctx.getBodyElement().addContent(parceirosClassificados);
			NativeSql nativeSqlAclassificar = new NativeSql(jdbcWrapper);
			nativeSqlAclassificar.loadSql(getClass(), "SequenciaDeVisitaSPBean_queAClassificarSeqVisita.sql");
			// Vendor mode. With weekly visits, the TGFRPV join is dropped and the vendor filter
			// moves from RPV.CODVEND to PAR.CODVEND, while VIS.CODVEND is tied to the partner's
			// own vendor instead of the bound value. The edits must run before executeQuery,
			// because they change the placeholders the query contains.
			if (cadastroDeVendedores) {
				if (utilizaVisitaSemanal) {
					StringUtils.replaceString(",TGFRPV RPV", "", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND PAR.CODPARC = RPV.CODPARC", "", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND VIS.CODVEND = :CODVEND", "AND VIS.CODVEND = PAR.CODVEND", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("RPV.CODVEND = :CODVEND", "PAR.CODVEND = :CODVEND", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND RPV.CODREG = 0", "", nativeSqlAclassificar.getSqlBuf(), true);
				}
				// The DESCOM1 marker is handled only when day filtering is on and either weekly
				// visits or the partner's visit day parameter is active. For example, semanal
				// false, diaSemParc true and filtra true still handles it here, but region mode
				// below would not.
				if (utilizaVisitaSemanal || diaSemParc) {
					if (filtraPorDiaVisita)
						nativeSqlAclassificar.removeSQLComment("DESCOM1");
				}
				nativeSqlAclassificar.setNamedParameter("CODVEND", codVend);
			} else {
				nativeSqlAclassificar.setNamedParameter("CODREG", codReg);
				if (utilizaVisitaSemanal) {
					StringUtils.replaceString(",TGFRPV RPV", "", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND PAR.CODPARC = RPV.CODPARC", "", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("RPV.CODVEND = :CODVEND", "PAR.CODREG = :CODREG", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND VIS.CODVEND = :CODVEND", "AND VIS.CODVEND = 0", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND RPV.CODREG = 0", "", nativeSqlAclassificar.getSqlBuf(), true);
				} else if (utilizaVariasVisitas) {
					StringUtils.replaceString(":CODVEND", "0", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("CODREG = 0", "CODREG = :CODREG", nativeSqlAclassificar.getSqlBuf(), true);
				} else {
					StringUtils.replaceString(",TGFRPV RPV", "", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND PAR.CODPARC = RPV.CODPARC", "", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("RPV.CODVEND = :CODVEND", "PAR.CODREG = :CODREG", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND VIS.CODVEND = :CODVEND", "AND VIS.CODVEND = 0", nativeSqlAclassificar.getSqlBuf(), true);
					StringUtils.replaceString("AND RPV.CODREG = 0", "", nativeSqlAclassificar.getSqlBuf(), true);
				}
				// In region mode the day filter needs weekly visits, the visit day parameter and
				// day filtering all set together.
				if (utilizaVisitaSemanal) {
					if (diaSemParc && filtraPorDiaVisita)
						nativeSqlAclassificar.removeSQLComment("DESCOM1");
				}
			}
			nativeSqlAclassificar.setNamedParameter("TIPO", tipo);
			nativeSqlAclassificar.setNamedParameter("VALOR", valor);
			rsAclassificar = nativeSqlAclassificar.executeQuery();
			Element parceirosAclassificar = new Element("parceirosAclassificar");
			parceirosAclassificar.addContent(montaColecaoDeAtributos(getCollectionFromResultSet(rsAclassificar)));
			ctx.getBodyElement().addContent(parceirosAclassificar);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the delivery order sent by the client. parceirosSalvar contains groups, and each
	 * group contains partner elements that carry codParc and sequencia.
	 */
	public void salvarRotaEntrega(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			List<Element> parceirosSalvar = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parceirosSalvar").getChildren();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			int i = 0;
			for (i = 0 ; i < parceirosSalvar.size(); i++) {
				List<Element> parceiros = parceirosSalvar.get(i).getChildren();
				for (int j = 0; j < parceiros.size(); j++) {
					Element parceiro = parceiros.get(j);
					BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "codParc");
					BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "sequencia");
					// The finder matches only records whose SEQENTREGA differs from the new value,
					// so partners already at that position are not rewritten. A partner with no
					// ComplementoParc record is skipped and no record is created for it.
					Collection<PersistentLocalEntity> complementoParc = entityFacade.findByDynamicFinder(new FinderWrapper("ComplementoParc", "this.CODPARC = ? AND this.SEQENTREGA <> ?", new Object[] {
						codParc, sequencia }));
					if (!complementoParc.isEmpty()) {
						// Only the first match is updated. The finder filters by CODPARC alone, so
						// a second record with the same CODPARC would be left as it was.
						PersistentLocalEntity complementoParcEntity = (PersistentLocalEntity)complementoParc.iterator().next();
						DynamicVO rotaEntregaVO = (DynamicVO)complementoParcEntity.getValueObject();
						rotaEntregaVO.setProperty("SEQENTREGA", sequencia);
						complementoParcEntity.setValueObject((EntityVO)rotaEntregaVO);
					}
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Renumbers the classified delivery list from 1 upward in query order and answers with how
	 * many records changed. Here codPk is optional, while carregarRotaEntrega requires it.
	 */
	public void renumerarClassificadosRotaEntrega(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codCidOuRegiao = XMLUtils.getAttributeAsBigDecimal(element, "codPk");
			boolean seqEntCid = (Boolean)MGECoreParameter.getParameter("com.sequencia.entrega.por.cidade");
			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codVend");

			NativeSql nativeSqlClassificados = getSqlRotaEntrega(jdbc, seqEntCid, codCidOuRegiao, codVend);
			ResultSet rs = nativeSqlClassificados.executeQuery();
			Collection<Map<String, String>> mapResults = getCollectionFromResultSet(rs);
			// The counter advances for every row, changed or not, so a row's position decides its
			// number. For example, with three rows where the second already holds 2, the first and
			// third get 1 and 3, and parceirosRenumerados is 2.
			BigDecimal sequencia = BigDecimal.ONE;
			int parceirosRenumerados = 0;
			for (Map<String, String> mapResult : mapResults) {
				// CP holds column 9 of the query as text, which is used as the partner code. The
				// SEQENTREGA <> ? condition excludes records that are already correct, so they are
				// neither saved again nor counted.
				Collection<PersistentLocalEntity> complementosParceiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ComplementoParc", "this.CODPARC = ? AND this.SEQENTREGA <> ?", new Object[] {
					mapResult.get("CP"), sequencia }));
				if (!complementosParceiros.isEmpty()) {
					PersistentLocalEntity persistentCompleParc = (PersistentLocalEntity)complementosParceiros.iterator().next();
					DynamicVO complParcVO = (DynamicVO)persistentCompleParc.getValueObject();
					complParcVO.setProperty("SEQENTREGA", sequencia);
					persistentCompleParc.setValueObject((EntityVO)complParcVO);
					parceirosRenumerados++;
				}
				sequencia = sequencia.add(BigDecimal.ONE);
			}
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "parceirosRenumerados", parceirosRenumerados);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Renumbers the classified visit sequence the same way renumerarClassificadosRotaEntrega does,
	 * but updates ControleEntrega rows matched by partner, tipo, valor, vendor and region.
	 */
	public void renumerarClassificadosSequenciaVisita(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			boolean cadastroDeVendedores = XMLUtils.getAttributeAsBoolean(element,"cadastroDeVendedores");
			BigDecimal valor = XMLUtils.getRequiredAttributeAsBigDecimal(element,"valor");
			String tipo = XMLUtils.getRequiredAttributeAsString(element,"tipo");
			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(element,"codVend");
			BigDecimal codReg = XMLUtils.getRequiredAttributeAsBigDecimal(element,"codReg");
			boolean utilizaVisitaSemanal = (Boolean)MGECoreParameter.getParameter("os.utiliza.visita.semanal");
			boolean utilizaVariasVisitas = (Boolean)MGECoreParameter.getParameter("com.utiliza.visitas.regioes.parceiro");
			// The query is built with the codes as received; the loop below only changes the
			// values used to look up the records.
			NativeSql nativeSqlClassificados = getSqlSequenciaVisita(jdbc, cadastroDeVendedores, codVend, codReg, tipo, valor, utilizaVisitaSemanal, utilizaVariasVisitas);
			ResultSet rs = nativeSqlClassificados.executeQuery();
			Collection<Map<String, String>> mapResults = getCollectionFromResultSet(rs);
			BigDecimal sequencia = BigDecimal.ONE;
			int parceirosRenumerados = 0;
			for (Map<String, String> mapResult : mapResults) {
				// The stored key keeps only the code that the mode filters by. Vendor mode zeroes
				// the region, several-visits mode zeroes the vendor, and the other region modes
				// zero both. This matches the key values that the to-classify SQL rewrites assume,
				// such as VIS.CODVEND = 0.
				if (cadastroDeVendedores) {
					codReg = BigDecimal.ZERO;
				} else {
					if (utilizaVisitaSemanal) {
						codVend = BigDecimal.ZERO;
						codReg = BigDecimal.ZERO;
					} else if (utilizaVariasVisitas) {
						codVend = BigDecimal.ZERO;
					} else {
						codVend = BigDecimal.ZERO;
						codReg = BigDecimal.ZERO;
					}
				}
				// SEQVISITA <> ? skips rows already at the target number, so those rows are left
				// out of parceirosRenumerados while still taking up a number.
				Collection<PersistentLocalEntity> visitas = dwfEntityFacade.findByDynamicFinder( new FinderWrapper("ControleEntrega", "this.CODPARC = ? AND this.TIPO = ? AND this.VALOR = ? AND this.CODVEND = ? AND this.CODREG = ? AND this.SEQVISITA <> ?",
						new Object[] { mapResult.get("CP"),tipo,valor,codVend,codReg, sequencia }));
				if (!visitas.isEmpty()) {
					PersistentLocalEntity persistentVisitas = (PersistentLocalEntity)visitas.iterator().next();
					DynamicVO complParcVO = (DynamicVO) persistentVisitas.getValueObject();
					complParcVO.setProperty("SEQVISITA", sequencia);
					persistentVisitas.setValueObject((EntityVO)complParcVO);
					parceirosRenumerados++;
				}
				sequencia = sequencia.add(BigDecimal.ONE);
			}
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "parceirosRenumerados", parceirosRenumerados);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads the classified delivery query and binds CODPK and CODVEND. In city mode it first
	 * removes the region comparison and handles the SEQENTCID marker. Shared by the load method
	 * and the renumber method so that both see the same order.
	 */
	private NativeSql getSqlRotaEntrega(JdbcWrapper jdbc, boolean isSequenciaEntregaPorCidade, BigDecimal codCidOuRegiao, BigDecimal codVend) throws Exception {
		NativeSql nativeSqlClassificados = new NativeSql(jdbc);
		nativeSqlClassificados.loadSql(getClass(), "SequenciaDeVisitaSPBean_queClassificados.sql");
		if (isSequenciaEntregaPorCidade) {
			// Aqui ele remove a condição que verifica a região
			StringUtils.replaceString("PAR.CODREG = :CODPK", "", nativeSqlClassificados.getSqlBuf(), true);
			nativeSqlClassificados.removeSQLComment("SEQENTCID");
		}
		nativeSqlClassificados.setNamedParameter("CODPK", codCidOuRegiao);
		nativeSqlClassificados.setNamedParameter("CODVEND", codVend);
		return nativeSqlClassificados;
	}
	
	/**
	 * Builds the classified visit query using the same vendor and region text edits as the
	 * to-classify query in carregarSeqVisita, but without any DESCOM1 day filter. Vendor mode
	 * binds only CODVEND and region mode binds only CODREG; TIPO and VALOR are always bound.
	 */
	private NativeSql getSqlSequenciaVisita(JdbcWrapper jdbc, boolean isCadastroDeVendedores, BigDecimal codVend, BigDecimal codReg, String tipo, BigDecimal valor, boolean utilizaVisitaSemanal, boolean utilizaVariasVisitas) throws Exception {
		NativeSql nativeSqlClassificados = new NativeSql(jdbc);
		nativeSqlClassificados.loadSql(getClass(), "SequenciaDeVisitaSPBean_queClassificadosSeqVisita.sql");
		if (isCadastroDeVendedores) {
			if (utilizaVisitaSemanal) {
				StringUtils.replaceString(",TGFRPV RPV", "", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND PAR.CODPARC = RPV.CODPARC", "", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND VIS.CODVEND = :CODVEND", "AND VIS.CODVEND = PAR.CODVEND", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("RPV.CODVEND = :CODVEND", "PAR.CODVEND = :CODVEND", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND RPV.CODREG = 0", "", nativeSqlClassificados.getSqlBuf(), true);
			}
			nativeSqlClassificados.setNamedParameter("CODVEND", codVend);
		} else {
			if (utilizaVisitaSemanal) {
				StringUtils.replaceString(",TGFRPV RPV", "", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND PAR.CODPARC = RPV.CODPARC", "", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("RPV.CODVEND = :CODVEND", "PAR.CODREG = :CODREG", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND VIS.CODVEND = :CODVEND", "AND VIS.CODVEND = 0", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND RPV.CODREG = 0", "", nativeSqlClassificados.getSqlBuf(), true);
			} else if (utilizaVariasVisitas) {
				StringUtils.replaceString(":CODVEND", "0", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("CODREG = 0", "CODREG = :CODREG", nativeSqlClassificados.getSqlBuf(), true);
			} else {
				StringUtils.replaceString(",TGFRPV RPV", "", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND PAR.CODPARC = RPV.CODPARC", "", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("RPV.CODVEND = :CODVEND", "PAR.CODREG = :CODREG", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND VIS.CODVEND = :CODVEND", "AND VIS.CODVEND = 0", nativeSqlClassificados.getSqlBuf(), true);
				StringUtils.replaceString("AND RPV.CODREG = 0", "", nativeSqlClassificados.getSqlBuf(), true);
			}
			nativeSqlClassificados.setNamedParameter("CODREG", codReg);
		}
		nativeSqlClassificados.setNamedParameter("TIPO", tipo);
		nativeSqlClassificados.setNamedParameter("VALOR", valor);
		return nativeSqlClassificados;
	}
	
	/**
	 * Saves one visit sequence, identified by codVend, codReg, tipo and valor on the
	 * parceirosSalvar element. It deletes the records of partners sent as unclassified, then
	 * updates or creates a record for each classified partner.
	 */
	public void salvarSeqVisita(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element parceiros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parceirosSalvar");
			BigDecimal codVend = XMLUtils.getRequiredAttributeAsBigDecimal(parceiros, "codVend");
			BigDecimal codReg = XMLUtils.getRequiredAttributeAsBigDecimal(parceiros, "codReg");
			BigDecimal valor = XMLUtils.getRequiredAttributeAsBigDecimal(parceiros, "valor");
			String tipo = XMLUtils.getRequiredAttributeAsString(parceiros, "tipo");
			// Both children are expected. getChild returns null when a child is absent, and the
			// getChildren call would then fail into the rollback catch.
			Element aClassificar = parceiros.getChild("parceirosAclassificar");
			Element classificados = parceiros.getChild("parceirosClassificados");
			List lst = aClassificar.getChildren();
			for (Iterator its = lst.iterator(); its.hasNext();) {
				Element parceiro = (Element)its.next();
				BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "codParc");
				try {
					// The primary key order is vendor, region, tipo, valor, partner. A
					// FinderException means the partner had no record for this sequence, so there
					// is nothing to delete and the loop moves on.
					PersistentLocalEntity persistentLocalParceiro = entityFacade.findEntityByPrimaryKey("ControleEntrega", new Object[] {
						codVend, codReg, tipo, valor, codParc });
					persistentLocalParceiro.remove();
				} catch (FinderException finderException) {}
			}
			lst = classificados.getChildren();
			for (Iterator its = lst.iterator(); its.hasNext();) {
				Element parceiro = (Element)its.next();
				BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "codParc");
				BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "sequencia");
				PersistentLocalEntity persistentLocalParceiro = null;
				try {
					persistentLocalParceiro = entityFacade.findEntityByPrimaryKey("ControleEntrega", new Object[] {
						codVend, codReg, tipo, valor, codParc });
					DynamicVO sequenciaVisitaVO = (DynamicVO)persistentLocalParceiro.getValueObject();
					sequenciaVisitaVO.setProperty("SEQVISITA", sequencia);
					persistentLocalParceiro.setValueObject((EntityVO)sequenciaVisitaVO);
				} catch (FinderException finderException) {
					DynamicVO sequenciaVisitaVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("ControleEntrega");
					sequenciaVisitaVO.setProperty("CODPARC", codParc);
					sequenciaVisitaVO.setProperty("TIPO", tipo);
					sequenciaVisitaVO.setProperty("VALOR", valor);
					sequenciaVisitaVO.setProperty("CODVEND", codVend);
					sequenciaVisitaVO.setProperty("SEQVISITA", sequencia);
					sequenciaVisitaVO.setProperty("CODREG", codReg);
					persistentLocalParceiro = entityFacade.createEntity("ControleEntrega", (EntityVO)sequenciaVisitaVO);
				}
				// Runs after each save so the client is told about the partner's other days within
				// the same save call.
				validarOutrosDias(entityFacade, codParc, codReg, tipo, codVend, valor);
			}

		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks for other ControleEntrega rows for the same partner, tipo, vendor and region whose
	 * VALOR differs from the one just saved. If it finds any, it sends their weekday names to the
	 * client as a comma-separated dias attribute on a client event.
	 */
	private void validarOutrosDias(EntityFacade dwfEntityFacade, BigDecimal codParc, BigDecimal codReg, String tipo, BigDecimal codVend, BigDecimal valor) throws Exception {
		String strDias = "";
		Collection<DynamicVO> agendamentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ControleEntrega", "this.CODPARC = ? AND this.TIPO = ? AND this.CODVEND = ? AND this.CODREG = ? AND this.VALOR <> ?",
				new Object[] { codParc,tipo,codVend,codReg,valor }));
		for (DynamicVO entrega:agendamentos) {
			// VALOR 1 to 7 maps to Domingo through Sábado, and any other value adds nothing. For
			// example, rows with VALOR 2 and 4 build "Segunda, Quarta", with the separator added
			// only when the string is already non-empty.
			switch(entrega.asBigDecimal("VALOR").intValue()){
				case 1:if (strDias.length() > 0) strDias += ", "; strDias+="Domingo";break;
				case 2:if (strDias.length() > 0) strDias += ", "; strDias+="Segunda";break;
				case 3:if (strDias.length() > 0) strDias += ", "; strDias+="Terça";break;
				case 4:if (strDias.length() > 0) strDias += ", "; strDias+="Quarta";break;
				case 5:if (strDias.length() > 0) strDias += ", "; strDias+="Quinta";break;
				case 6:if (strDias.length() > 0) strDias += ", "; strDias+="Sexta";break;
				case 7:if (strDias.length() > 0) strDias += ", "; strDias+="Sábado";break;
			}
		}
		// When no other day matched, no event is sent.
		if (strDias.length() > 0) {
			Element clientCtx = new Element("ctx");
			XMLUtils.addAttributeElement(clientCtx, "dias", strDias);
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.sequencia.entrega", clientCtx);
		}
	}
	
	/**
	 * Turns each row map into a p element with one attribute per key. The maps are HashMaps, so
	 * attribute order is not fixed.
	 */
	private Collection montaColecaoDeAtributos(Collection<Map<String, String>> results) throws Exception {
		Collection parceiros = new ArrayList();
		for (Map<String, String> map : results) {
			Element parceiro = new Element("p");
			for (Map.Entry<String, String> entry : map.entrySet()) {
				parceiro.setAttribute(entry.getKey(), entry.getValue());
			}
			parceiros.add(parceiro);
		}
		return parceiros;
	}
	
	/**
	 * Reads columns by position, so each query used here must return its nine columns in this
	 * order. Null values become empty strings and text values are trimmed, so every key is always
	 * present.
	 */
	private Collection<Map<String, String>> getCollectionFromResultSet(ResultSet rs) throws Exception {
		Collection<Map<String, String>> result = new ArrayList<Map<String, String>>();
		while(rs.next()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("NC", rs.getString(1) == null ? "" : rs.getString(1).trim());
			map.put("NE", rs.getString(2) == null ? "" : rs.getString(2).trim());
			map.put("ND", rs.getString(3) == null ? "" : rs.getString(3).trim());
			map.put("CO", rs.getString(4) == null ? "" : rs.getString(4).trim());
			map.put("NB", rs.getString(5) == null ? "" : rs.getString(5).trim());
			// Columns 6 and 9 are read as BigDecimal and written with toString, which keeps the
			// numeric scale. CP, from column 9, is the value the renumber methods use as the
			// partner code.
			map.put("SE", rs.getBigDecimal(6) == null ? "" : rs.getBigDecimal(6).toString());
			map.put("RS", rs.getString(7) == null ? "" : rs.getString(7).trim());
			map.put("NP", rs.getString(8) == null ? "" : rs.getString(8).trim());
			map.put("CP", rs.getBigDecimal(9) == null ? "" : rs.getBigDecimal(9).toString());
			result.add(map);
		}
		return result;
	}
}
