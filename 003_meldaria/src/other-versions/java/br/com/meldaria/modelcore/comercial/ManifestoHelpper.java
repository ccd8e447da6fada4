/*
 * Turns the invoices and transport documents of a load order into MDF-e manifest records, and
 * keeps the related numbering and gross weights up to date. gerarManifesto groups the documents
 * returned by a loaded query by delivery state. It may ask the client, through a conversation
 * signal, to pick the origin state. It then adds the documents to open manifests of the trip, or
 * creates new ones with their route states. desvinculaNotasOrdemCargaMDFE reverses the link and
 * uses the weight helpers to keep each manifest's total consistent. gerarUltNumTGFNUM and
 * validaControleNumeracao read the TGFNUM number series for the trip's company, series and model
 * 58.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.mdfe.ManifestoEletronicoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationSignal;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ManifestoHelpper {
	/**
	 * Facade taken from EntityFacadeFactory.getDWFFacade in the constructor and used for every
	 * entity lookup and write, except in gerarUltNumTGFNUM, which fetches its own.
	 */
	private EntityFacade dwfEntityFacade = null;
	
	/**
	 * Value of the ARQUIVO column that identifies the manifest series in TGFNUM and
	 * ControleNumeracao.
	 */
	private static final String ARQUIVO_TGFNUM = "TGFMDFE";
	/**
	 * Document model code used as CODMODDOC when reading and updating the manifest number series.
	 */
	private static final BigDecimal CODMODDOC_MDFE = BigDecimalUtil.valueOf(58);
	
	/**
	 * JapeSession property key set to TRUE while desvinculaNotasOrdemCargaMDFE runs and reset to
	 * FALSE in its finally block.
	 */
	public static final String STATUS_DESVINCULANDO_OC = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.desvinculando.oc";
	/**
	 * JapeSession property key set to TRUE for the whole of gerarManifesto and reset to FALSE in
	 * its finally block.
	 */
	public static final String STATUS_VINCULANDO_OC = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.vinculando.oc";
	public static final String STATUS_CANCELANDO_MDFE = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.cancelando.mdfe";	
	public static final String MDFE_VALIDA_UF_ORIGEM_E_PERCURSO = "mdfe.valida.uf.origem.e.percurso";
	
	public ManifestoHelpper() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

	/**
	 * Runs without a service context, so no origin-state prompt can be sent and
	 * usaUfEmpComoOrigMdfe stays false.
	 */
	public void gerarManifesto(DynamicVO ordemCarga) throws Exception {
		gerarManifesto(ordemCarga, null);
	}

	/**
	 * Works in two passes: it first reads the document rows into one NotasEntrega per delivery
	 * state, resolving the origin where it can or collecting a choice list. It then sums weights
	 * per state and either extends the open manifests of that state or creates one. All work runs
	 * inside its own JapeSession and JDBC session, and any exception is rethrown through
	 * MGEModelException.
	 */
	public void gerarManifesto(DynamicVO ordemCarga, ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// The flag is raised before any entity is written and is cleared in finally even on
			// failure.
			JapeSession.putProperty(STATUS_VINCULANDO_OC, Boolean.TRUE);

			boolean temKG = false;
			boolean temTON = false;
			boolean temOutraUnidade = false;
			// Unit code "01" is the default, so a group made only of documents outside models 8
			// and 57 is recorded in "01".
			String unidade = "01";
			BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
			int codModDoc = 0;
			Map<BigDecimal, NotasEntrega> mapNotasPorUFsEntrega = new HashMap<>();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ManifestoHelpper.class, "queNotasMDFe.sql");
			// Scrolling is required because the row loop reads one row ahead and steps back with
			// rs.previous().
			sql.setScrollableResult(true);
			sql.removeSQLComment("INICIO SEM MDFE");
			sql.removeSQLComment("BUSCA_ORDEM_CARGA");
			
			sql.setNamedParameter("CODEMP", ordemCarga.asBigDecimalOrZero("CODEMP"));
			sql.setNamedParameter("ORDEMCARGA", ordemCarga.asBigDecimalOrZero("ORDEMCARGA"));
			// dialeto 0 = Oracle
			if (jdbcWrapper.getDialect() == 0) {
				sql.removeSQLComment("ROWNUM_ORACLE");
			} else {
				sql.removeSQLComment("TOP_SQL");
			}
			
			boolean usaUfEmpComoOrigMdfe = false;
			if (ctx != null) {
				// The option is read from the ordemCarga element of the request body, so it only
				// applies when a context is passed.
				Element ocElement = ctx.getRequestBody().getChild("ordemCarga");
				usaUfEmpComoOrigMdfe = XMLUtils.getAttributeAsBoolean(ocElement, "usaUfEmpComoOrigMdfe");
			}

			Element dataSetUfsOrigem = null;
			NotasEntrega notasUf = null;
			String ufOrigemMDFe = null;

			// Builds the company's state as a "code-sigla" key, for example code 5 and sigla "AB"
			// give "5-AB". It must have the same form as the collection keys so that contains()
			// can match it below.
			if (usaUfEmpComoOrigMdfe) {
				DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem",
						new Object[] { ordemCarga.asBigDecimal("NUVIAG") });
				BigDecimal codUFEmpViagem = viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODUF");
				if (codUFEmpViagem != null) {
					ufOrigemMDFe = codUFEmpViagem.toString();
					ufOrigemMDFe += "-" + viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
				}
			}

			Collection<PersistentLocalEntity> manifestos = null;
			ResultSet rs = sql.executeQuery();
			int nroMdfe = 1;
			// Each row is one document. The first row seen for a delivery state creates its
			// NotasEntrega and loads the open manifests (STATUSMDFE '0') of the same trip and
			// final state.
			while (rs.next()) {
				BigDecimal codUfEntrega = rs.getBigDecimal("CODUF_ENTREGA");

				notasUf = mapNotasPorUFsEntrega.get(codUfEntrega);

				if (notasUf == null) {
					notasUf = new NotasEntrega();
					mapNotasPorUFsEntrega.put(codUfEntrega, notasUf);

					manifestos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Manifesto",
							"this.UFFINAL = ? AND this.NUVIAG = ? AND this.STATUSMDFE = '0'",
							new Object[] { codUfEntrega, ordemCarga.asBigDecimal("NUVIAG") }));

					// An empty result leaves entityMdfe null, which later sends the group down the
					// create-new-manifest branch.
					if (!manifestos.isEmpty()) {
						notasUf.setEntityMdfe(manifestos);
					}

					notasUf.setCodUfEntrega(codUfEntrega);
					notasUf.setSiglaEntrega(rs.getString("UF_ENTREGA"));
				}

				// Both adders ignore duplicates, so a document or collection state repeated across
				// rows is stored once.
				notasUf.addNotas(rs.getBigDecimal("NUNOTA"));
				notasUf.addUFsColeta(rs.getBigDecimal("CODUF_COLETA") + "-" + rs.getString("UF_COLETA"));

				// Reads ahead to see whether the current delivery state's rows end here. The check
				// runs when there is no next row, or when the next row's delivery state has no
				// group yet.
				boolean temRegistro = rs.next();
				if (notasUf != null
						&& (!temRegistro || mapNotasPorUFsEntrega.get(rs.getBigDecimal("CODUF_ENTREGA")) == null)) {
					// A choice is needed only when the group has more than one collection state
					// and no open manifest to join. With a single state, getUfColetaResolvida
					// falls back to that state.
					if (notasUf.getUfsColeta().size() > 1 && notasUf.getEntityMdfe() == null) {
						// When the company's state is one of the collection states it is taken as
						// origin without asking the user.
						if (ufOrigemMDFe != null && notasUf.getUfsColeta().contains(ufOrigemMDFe)) {
							String[] uf = ufOrigemMDFe.split("\\-");
							notasUf.setUfColetaResolvida(new BigDecimal(uf[0]));
						} else {
							if (dataSetUfsOrigem == null) {
								dataSetUfsOrigem = new Element("entities");
							}

							Element mdfeElem = new Element("entity");

							// Numbers each pending choice 1, 2, 3 and so on, in the order the
							// groups are closed.
							XMLUtils.addContentElement(mdfeElem, "NROMDFE", nroMdfe++);
							XMLUtils.addContentElement(mdfeElem, "CODUFENTREGA", notasUf.getCodUfEntrega());
							XMLUtils.addContentElement(mdfeElem, "SIGLAUFENTREGA", notasUf.getSiglaEntrega());

							mdfeElem.addContent(notasUf.getUfsCodAndSigla());

							dataSetUfsOrigem.addContent(mdfeElem);
						}
					}
				}
				// Steps back so that the loop's own rs.next() lands on the row just peeked. After
				// the last row this returns to it, and the outer next() then ends the loop.
				rs.previous();
			}
			// Must run before the second pass, because a user's answer sets ufColetaResolvida,
			// which becomes UFINICIAL of new manifests.
			enviarSinalEscolhaUfOrigem(ctx, dataSetUfsOrigem, mapNotasPorUFsEntrega);
			
			// The totals and unit flags are reset for each delivery state, so each manifest gets
			// the weight of its own documents only.
			for (BigDecimal keyUFEntrega : mapNotasPorUFsEntrega.keySet()) {
				temKG = false;
				temTON = false;
				temOutraUnidade = false;
				unidade = "01";
				pesoBrutoTotal = BigDecimal.ZERO;
				notasUf = mapNotasPorUFsEntrega.get(keyUFEntrega);
				manifestos = notasUf.getEntityMdfe();
				for (BigDecimal nota : notasUf.getNotas()) {
					Collection<DynamicVO> itensUnidadeMedCabVO = dwfEntityFacade
							.findByDynamicFinderAsVO(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", new Object[] { nota }));
					DynamicVO cabecalhoNotaVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nota });

					DynamicVO complementoParcVO = null;
					try {
						complementoParcVO = (DynamicVO) dwfEntityFacade
								.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARC") });
					} catch (FinderException e) {
						complementoParcVO = null;
					}
					DynamicVO parceiroVO = null;
					DynamicVO unidadeFederativaVO = null;
					DynamicVO buscaUf = null;
					DynamicVO arquivoCTeVO = null;

					DynamicVO topVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");
					// codModDoc and unidade keep the values of the last document in the group, and
					// these decide the unit conversion below.
					codModDoc = topVO.asInt("CODMODDOC");

					// For models 8 and 57 the weight comes from the UnidadeMedida rows: codes "01"
					// and "02" add QTDMED and set their flag, and any other code sets
					// temOutraUnidade without adding weight. Other models add the header's
					// PESOBRUTO instead.
					if (8 == codModDoc || 57 == codModDoc) {
						unidade = "";
						for (Iterator<DynamicVO> iterator = itensUnidadeMedCabVO.iterator(); iterator.hasNext();) {
							DynamicVO unidadesVO = iterator.next();
							if ("01".equals(unidadesVO.asString("UNMED"))) {
								unidade = "01";
								temKG = true;
								pesoBrutoTotal = pesoBrutoTotal.add(unidadesVO.asBigDecimal("QTDMED"));
							} else if ("02".equals(unidadesVO.asString("UNMED"))) {
								unidade = "02";
								temTON = true;
								pesoBrutoTotal = pesoBrutoTotal.add(unidadesVO.asBigDecimal("QTDMED"));
							} else {
								temOutraUnidade = true;
							}
						}
					} else {
						pesoBrutoTotal = pesoBrutoTotal.add(cabecalhoNotaVO.asBigDecimalOrZero("PESOBRUTO"));
					}

					// The final state is worked out per document only when a new manifest will be
					// created. The last document processed decides the value of keyUFEntrega.
					if (manifestos == null || manifestos.isEmpty()) {
						if (57 == codModDoc) {
							try {
								// For model 57 the final state is the UFFim of the stored XML,
								// looked up by sigla in UnidadeFederativa. Any failure, including
								// a missing node or record, is reported with one fixed message.
								arquivoCTeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe",
										new Object[] { nota });
								char[] config = arquivoCTeVO.asClob("XML");
								Document doc = XMLUtils.buildDocumentFromString(new String(config));
								Element rootElem = doc.getRootElement();
								Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//infCte");
								Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement, ".//ide");
								String ufCte = StringUtils
										.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//UFFim").getText());
								FinderWrapper finderUf = new FinderWrapper("UnidadeFederativa", "this.UF = ?",
										new Object[] { ufCte });
								Collection<DynamicVO> ufs = dwfEntityFacade.findByDynamicFinderAsVO(finderUf);
								if (!ufs.isEmpty()) {
									buscaUf = ufs.iterator().next();
									// Reassigning the loop variable changes only the UFFINAL
									// written below. The group was already fetched with the
									// original map key.
									keyUFEntrega = buscaUf.asBigDecimal("CODUF");
								}
							} catch (Exception e) {
								throw new Exception("Nao foi possivel buscar a UFFim no XML do CT-e.");
							}
						} else if (8 == codModDoc) {
							// For model 8 the state comes first from the partner complement's
							// delivery city. Next it comes from the destination partner's
							// complement, falling back to the Parceiro record if that lookup
							// throws.
							if (complementoParcVO != null && complementoParcVO.asBigDecimal("CODCIDENTREGA") != null) {
								unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
							} else {
								if (cabecalhoNotaVO.asBigDecimal("CODPARCDEST") != null) {
									try {
										complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
												new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARCDEST") });
										unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
									} catch (Exception e) {
										parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
												new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARCDEST") });
										unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
									}
								} else {
									parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
											new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARCDEST") });
									unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
								}
							}

							keyUFEntrega = unidadeFederativaVO.asBigDecimal("CODUF");
						}
					}
				}

				// Every open manifest of the state gets all the group's documents and its route
				// states, and its weight is adjusted in place.
				if (manifestos != null && !manifestos.isEmpty()) { // Quando a UF Destino já tem MDF-e

					for (PersistentLocalEntity manifestoEntity : manifestos) {
						DynamicVO manifestoVO = (DynamicVO) manifestoEntity.getValueObject();

						addUfsPercurso(notasUf, manifestoVO);

						for (BigDecimal nunota : notasUf.getNotas()) {
							DynamicVO notasMDFVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasMDF");
							notasMDFVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
							notasMDFVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
							notasMDFVO.setProperty("NUNOTA", nunota);
							dwfEntityFacade.createEntity("NotasMDF", notasMDFVO);
						}

						// A group mixing "01" and "02", or holding any other unit, cannot be
						// summed in one unit, so the manifest's unit and total are both blanked.
						if ((temKG && temTON) || (temOutraUnidade)) {
							manifestoVO.setProperty("UNMED", "");
							manifestoVO.setProperty("PESOBRUTOTOT", "");
						} else {
							// For example, 2.5 in unit "02" on a model 8 document becomes 2500 in
							// unit "01" before it is compared with the manifest's unit.
							if (unidade.equals("02") && 8 == codModDoc) {// Nota Fiscal
								unidade = "01";
								pesoBrutoTotal = pesoBrutoTotal.multiply(new BigDecimal(1000));
							}
							// The group's weight is added only when the units match. Otherwise the
							// total would mix units, so it is blanked instead.
							if (unidade.equals(manifestoVO.asString("UNMED"))) {
								manifestoVO.setProperty("PESOBRUTOTOT",
										manifestoVO.asBigDecimalOrZero("PESOBRUTOTOT").add(pesoBrutoTotal));
							} else {
								manifestoVO.setProperty("UNMED", "");
								manifestoVO.setProperty("PESOBRUTOTOT", "");
							}
						}

						// Writing the value object back through the entity persists the changed
						// weight fields.
						manifestoEntity.setValueObject(manifestoVO);
					}
				} else {// Quando ainda não temos MDF-e
					// Cria um MDF-e e seus Complementos
					DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Manifesto");

					if ((temKG && temTON) || (temOutraUnidade)) {
						manifestoVO.setProperty("UNMED", "");
						manifestoVO.setProperty("PESOBRUTOTOT", "");
					} else {
						if (unidade.equals("02") && 8 == codModDoc) {
							unidade = "01";
							pesoBrutoTotal = pesoBrutoTotal.multiply(new BigDecimal(1000));
						}
						manifestoVO.setProperty("UNMED", unidade);
						manifestoVO.setProperty("PESOBRUTOTOT", pesoBrutoTotal);
					}

					// getUfColetaResolvida gives the user's or company's choice, else the first
					// collection state, else zero.
					manifestoVO.setProperty("UFINICIAL", notasUf.getUfColetaResolvida());
					manifestoVO.setProperty("UFFINAL", keyUFEntrega);
					manifestoVO.setProperty("NUVIAG", ordemCarga.asBigDecimal("NUVIAG"));
					// The manifest starts with number zero and status "0", the status the finder
					// above treats as open for joining.
					manifestoVO.setProperty("NUMMDFE", new BigDecimal(0));
					manifestoVO.setProperty("STATUSMDFE", "0");
					manifestoVO.setProperty("TIPEMISS", "1");
					manifestoVO.setProperty("DHEMISS", new Timestamp(System.currentTimeMillis()));

					dwfEntityFacade.createEntity("Manifesto", manifestoVO);

					// The route states and document links are written after createEntity and take
					// SEQMDFE from the same value object.
					addUfsPercurso(notasUf, manifestoVO);

					for (BigDecimal nunota : notasUf.getNotas()) {
						DynamicVO NotasMDFVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasMDF");
						NotasMDFVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
						NotasMDFVO.setProperty("NUNOTA", nunota);
						NotasMDFVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
						dwfEntityFacade.createEntity("NotasMDF", NotasMDFVO);
					}
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed and the flag cleared before the JapeSession handle is
			// released.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.putProperty(STATUS_VINCULANDO_OC, Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Asks the client to choose an origin state for each pending group and stores the answers in
	 * the matching NotasEntrega. It does nothing without a context or a conversation handler.
	 */
	private void enviarSinalEscolhaUfOrigem(ServiceContext ctx, Element dataSetUfsOrigem,
			Map<BigDecimal, NotasEntrega> mapNotasUf) throws Exception {
		if (ctx == null) {
			return;
		}
		ConversationHandler chnd = ctx.getConversationHandler();
		if (chnd != null) {
			ConversationSignal signalChooseOrigem = new ConversationSignal("manifesto.documentos.ufs.change.origem");

			if (dataSetUfsOrigem != null) {
				signalChooseOrigem.putData("dataset", XMLUtils.elementToString(dataSetUfsOrigem));

				chnd.sendClientSignal(signalChooseOrigem);

				// Waits up to 60000 ms, which is 60 seconds, for either the ok or the cancel
				// signal.
				ConversationSignal signal = chnd.aceptSignalFromClient(
						"manifesto.documentos.ufs.change.origem.ok, manifesto.documentos.ufs.change.origem.cancelar",
						60000l);

				// The timeout message is the default, replaced by the cancel message only when the
				// cancel signal arrives.
				String msgErro = "Us\u00e1rio demorou a escolher UF, processo foi finalizado.";

				if (signal != null) {
					if ("manifesto.documentos.ufs.change.origem.ok".equals(signal.getName())) {
						// Each returned record carries CODUFENTREGA to find the group and
						// UFSCOLETA with the chosen state code.
						List<Element> mdfes = (List<Element>) signal.getData("records");

						for (Element mdfeElem : mdfes) {
							BigDecimal codUFEntrega = XMLUtils.getContentChildAsBigDecimal(mdfeElem, "CODUFENTREGA");
							NotasEntrega notas = mapNotasUf.get(codUFEntrega);;
							BigDecimal codUFColeta = XMLUtils.getContentChildAsBigDecimal(mdfeElem, "UFSCOLETA");
							notas.setUfColetaResolvida(codUFColeta);
						}
					} else {
						if ("manifesto.documentos.ufs.change.origem.cancelar".equals(signal.getName())) {
							msgErro = "Processo cancelado pelo usuário.";
						}

						// Any answer other than ok aborts the whole generation, so no manifest is
						// created.
						throw new IllegalStateException(msgErro);
					}
				} else {
					// With no signal at all, the context is reset and the service reports itself
					// cancelled.
					ctx.reset();
					throw new ServiceCanceledException();
				}
			} else {
				// With nothing to choose, the conversation is terminated with code 1 and the
				// signal is sent without a dataset.
				chnd.terminate(1);
				chnd.sendClientSignal(signalChooseOrigem);
			}
		}
	}

	/**
	 * Adds a UFsPercurso row for each collection state of the group that is not already on the
	 * manifest's route and is neither its initial nor its final state. The order number is
	 * obtained from ManifestoEletronicoUtils.getOrdemPercurso for the trip and manifest.
	 */
	private void addUfsPercurso(NotasEntrega notasUf, DynamicVO manifestoVO) throws Exception {
		DynamicVO ufsPercursoVO = null;
		try {
			Collection<DynamicVO> ufsPercursoVOs = manifestoVO.asCollection("UFsPercurso");
			List<BigDecimal> ufsExistentePercurso = new ArrayList<>();

			if (!ufsPercursoVOs.isEmpty()) {
				for (DynamicVO ufPercurso : ufsPercursoVOs) {
					ufsExistentePercurso.add(ufPercurso.asBigDecimal("CODUF"));
				}
			}

			for (String ufsColeta : notasUf.getUfsColeta()) {
				String[] ufOrigDoc = ufsColeta.split("-");
				BigDecimal codUF = new BigDecimal(ufOrigDoc[0]);
				// The existing-code list is built once before the loop, so it only holds the route
				// states that were present on entry.
				if (ufsExistentePercurso.isEmpty() || (!ufsExistentePercurso.isEmpty() && !ufsExistentePercurso.contains(codUF))) {

					if (manifestoVO.asBigDecimal("UFINICIAL").compareTo(codUF) != 0
							&& manifestoVO.asBigDecimal("UFFINAL").compareTo(codUF) != 0) {
						ufsPercursoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UFsPercurso");
						ufsPercursoVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
						ufsPercursoVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
						ufsPercursoVO.setProperty("CODUF", codUF);
						ufsPercursoVO.setProperty("ORDEM", ManifestoEletronicoUtils.getOrdemPercurso(manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE")));
						dwfEntityFacade.createEntity("UFsPercurso", ufsPercursoVO);
					}
				}
			}
		} catch (PersistenceException e) {
			// falha ao gravar o percurso é ignorada
		}
	}

	// Desvincula todas as notas vinculadas a uma determinada ordem de carga + emp
	public void desvinculaNotasOrdemCargaMDFE(BigDecimal ordemCarga, BigDecimal codEmp, BigDecimal nuViagem)
			throws MGEModelException {
		// Order matters here: weights are subtracted while the document links still exist, empty
		// manifests are deleted next, and the trip is cleared from the load order last.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			// The finder row limit is set to -1 for this session before the NotasMDF lookups
			// below.
			hnd.setFindersMaxRows(-1);
			JapeSession.putProperty(ManifestoHelpper.STATUS_DESVINCULANDO_OC, Boolean.TRUE);
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			//Remove nota do manifesto
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ManifestoHelpper.class, "queRemoveNotasMDFe.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("ORDEMCARGA", ordemCarga);
			ResultSet rs = sql.executeQuery();

			// Each row of the loaded query gives a NUNOTA, and every NotasMDF link of that
			// document is removed.
			while (rs.next()) {
				FinderWrapper finderNotasMDF = new FinderWrapper("NotasMDF", "this.NUNOTA = ?",
						new Object[] { rs.getBigDecimal("NUNOTA") });

				Collection<?> notasManifesto = dwfEntityFacade.findByDynamicFinder(finderNotasMDF);
				Iterator<?> ite = notasManifesto.iterator();

				while (ite.hasNext()) {
					PersistentLocalEntity notaMdfeEntity = (PersistentLocalEntity) ite.next();
					DynamicVO notaMdfeVO = (DynamicVO) notaMdfeEntity.getValueObject();

					// The weight must be subtracted before remove(), because
					// subtraiPesoNotaRemovidaMdfe reads the manifest through the link's Manifesto
					// relation.
					subtraiPesoNotaRemovidaMdfe(notaMdfeVO);
					notaMdfeEntity.remove();
				}
			}
			
			//Elimina manifesto sem nota, se necessário
			NativeSql sqlNaoTemNotas = new NativeSql(jdbcWrapper);
			// Selects the trip's manifests in status '0' or '4' that no longer have any row in
			// TGFNMDFE.
			sqlNaoTemNotas.appendSql(" SELECT MDF.SEQMDFE AS SEQMDFE, MDF.NUVIAG AS NUVIAG ");
			sqlNaoTemNotas.appendSql(" FROM TGFVIAG VIAG, TGFMDFE MDF ");
			sqlNaoTemNotas.appendSql(" WHERE MDF.NUVIAG = VIAG.NUVIAG ");
			sqlNaoTemNotas.appendSql("   AND VIAG.NUVIAG = :NUVIAG ");
			sqlNaoTemNotas.appendSql("   AND MDF.STATUSMDFE IN ('0','4') ");
			sqlNaoTemNotas.appendSql("   AND (NOT EXISTS (SELECT 1 FROM TGFNMDFE NMDFE WHERE VIAG.NUVIAG = NMDFE.NUVIAG AND NMDFE.SEQMDFE = MDF.SEQMDFE)) ");
			sqlNaoTemNotas.cleanParameters();
			sqlNaoTemNotas.setNamedParameter("NUVIAG", nuViagem);
			ResultSet rsNaoTemNotas = sqlNaoTemNotas.executeQuery();
			
			while (rsNaoTemNotas.next()) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Manifesto", "this.SEQMDFE = ? AND this.NUVIAG = ?",
						new Object[] { rsNaoTemNotas.getBigDecimal("SEQMDFE"), rsNaoTemNotas.getBigDecimal("NUVIAG") }));
			}
			rsNaoTemNotas.close();
			
			//Remove viagem da OC
			PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
			DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
			ordemCargaVO.setProperty("NUVIAG", null);
			ordemCargaEntity.setValueObject(ordemCargaVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.putProperty(ManifestoHelpper.STATUS_DESVINCULANDO_OC, Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds a document's weight to its manifest, found by (NUVIAG, SEQMDFE). The weight is
	 * converted by calculaPesoNota, and nothing is written when it comes out zero.
	 */
	public void adicionaPesoNotaMdfe(DynamicVO notaMdfeVO) throws Exception, PersistenceException {
		DynamicVO mdfeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto",
				new Object[] { notaMdfeVO.asBigDecimal("NUVIAG"), notaMdfeVO.asBigDecimal("SEQMDFE") });

		BigDecimal pesoBrutoNota = calculaPesoNota(notaMdfeVO, mdfeVO);

		if (pesoBrutoNota.doubleValue() > 0) {
			mdfeVO.setProperty("PESOBRUTOTOT", mdfeVO.asBigDecimalOrZero("PESOBRUTOTOT").add(pesoBrutoNota));
			PersistentLocalEntity mdfeEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto",
					new Object[] { mdfeVO.asBigDecimal("NUVIAG"), mdfeVO.asBigDecimal("SEQMDFE") });
			mdfeEntity.setValueObject(mdfeVO);
		}
	}

	/**
	 * Takes a document's weight off the manifest it is linked to and saves the new total through
	 * the manifest entity.
	 */
	public void subtraiPesoNotaRemovidaMdfe(DynamicVO notaMdfeVO) throws Exception, PersistenceException {
		// mdfeVO = manifesto que contem a nota que será removida do mdfe
		DynamicVO mdfeVO = notaMdfeVO.asDymamicVO("Manifesto");

		BigDecimal pesoBrutoNotaRemovida = calculaPesoNota(notaMdfeVO, mdfeVO);

		// For example, a total of 100 minus a document weight of 150 gives -50, which the next
		// check turns into zero.
		if (pesoBrutoNotaRemovida.doubleValue() > 0) {
			mdfeVO.setProperty("PESOBRUTOTOT",
					mdfeVO.asBigDecimalOrZero("PESOBRUTOTOT").subtract(pesoBrutoNotaRemovida));
			if (mdfeVO.asDouble("PESOBRUTOTOT") < 0) {// evitando peso negativo caso tenha excluido uma nota primeiro que
													// outra
				mdfeVO.setProperty("PESOBRUTOTOT", BigDecimal.ZERO);
			}
			PersistentLocalEntity mdfeEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto",
					new Object[] { mdfeVO.asBigDecimal("NUVIAG"), mdfeVO.asBigDecimal("SEQMDFE") });
			mdfeEntity.setValueObject(mdfeVO);
		}
	}

	/**
	 * Converts one document's weight into the manifest's unit. It returns zero when the manifest
	 * has no positive total or no unit, which happens on manifests whose weight was blanked for
	 * mixed units.
	 */
	private BigDecimal calculaPesoNota(DynamicVO notaMdfeVO, DynamicVO mdfeVO) throws Exception {
		BigDecimal pesoBrutoNota = BigDecimal.ZERO;

		if (mdfeVO.asDouble("PESOBRUTOTOT") > 0 && mdfeVO.asString("UNMED") != null) {
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { notaMdfeVO.asBigDecimal("NUNOTA") });
			int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

			if (8 == codModDoc || 57 == codModDoc) {
				Collection<?> itensUnidadeMedCabVO = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
				for (Iterator<?> ite2 = itensUnidadeMedCabVO.iterator(); ite2.hasNext();) {
					DynamicVO unidadesVO = (DynamicVO) ite2.next();
					// Items in the manifest's unit add as they are. With manifest unit "01", items
					// in "02" are multiplied by 1000. With manifest unit "02", items in "01" are
					// divided by 1000, so 2500 gives 2.5.
					if (mdfeVO.asString("UNMED").equals(unidadesVO.asString("UNMED"))) {
						pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED"));
					} else if ("01".equals(mdfeVO.asString("UNMED")) && "02".equals(unidadesVO.asString("UNMED"))) {
						pesoBrutoNota = pesoBrutoNota
								.add(unidadesVO.asBigDecimalOrZero("QTDMED").multiply(BigDecimal.valueOf(1000)));
					} else if ("02".equals(mdfeVO.asString("UNMED")) && "01".equals(unidadesVO.asString("UNMED"))) {
						pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED").divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX));
					} else {
						// One item in a unit that cannot be converted makes the whole document
						// count as zero, even if earlier items were added.
						pesoBrutoNota = BigDecimal.ZERO;
						return pesoBrutoNota;
					}
				}
			} else {
				// Outside models 8 and 57 the header PESOBRUTO is taken as unit "01" and divided
				// by 1000 for "02". Any other manifest unit leaves zero.
				if ("01".equals(mdfeVO.asString("UNMED"))) {
					pesoBrutoNota = pesoBrutoNota.add(notaVO.asBigDecimalOrZero("PESOBRUTO"));
				} else if ("02".equals(mdfeVO.asString("UNMED"))) {
					pesoBrutoNota = pesoBrutoNota.add(notaVO.asBigDecimalOrZero("PESOBRUTO").divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX));
				}
			}
		}
		return pesoBrutoNota;
	}
	
    /**
     * Reserves the next free manifest number for the trip's company and series. It reads ULTCOD
     * from TGFNUM, skips numbers already used by this trip's manifests, and stores the result back
     * as ULTCOD.
     */
    public BigDecimal gerarUltNumTGFNUM(DynamicVO vo) throws PersistenceException {
        JdbcWrapper conn = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            conn = dwfEntityFacade.getJdbcWrapper();
            conn.openSession();

            BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
            if(codEmpresa == null) {
                throw new PersistenceException("C\u00f3digo da Empresa n\u00e3o informado");
            }

            String serie = vo.asString("SERIE");
            if(serie == null) {
                throw new PersistenceException("Serie n\u00e3o informada");
            }
            StringBuffer sql = new StringBuffer();
            // The row is selected FOR UPDATE on Oracle, so concurrent callers wait on the same
            // series row.
            sql.append("SELECT T.ULTCOD FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ? AND T.SERIE = ? AND T.CODMODDOC = ?");
            // dialeto 0 = Oracle
            boolean ehOracle = conn.getDialect() == 0;
            if(ehOracle) {
                sql.append(" FOR UPDATE");
            }

            PreparedStatement pstm = null;
            if(ehOracle) {
                pstm = conn.getPreparedStatementForSearch(sql.toString());
            }else {
                pstm = conn.getPreparedStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            }
            pstm.setString(1, ARQUIVO_TGFNUM);
            pstm.setBigDecimal(2, codEmpresa);
            pstm.setString(3, serie);
            pstm.setBigDecimal(4, CODMODDOC_MDFE);

            ResultSet rset = pstm.executeQuery();
            if(!rset.next()) {
                rset.close();
                throw new Exception("N\u00e3o existe numera\u00e7\u00e3o configurada para a empresa "+codEmpresa+" na serie "+serie+" e no modelo 58!");
            }

            if(!ehOracle) {
                // Writes ULTCOD with its own value: ((x+1)-1) equals x. The resulting row lock
                // takes the place of the FOR UPDATE that is only appended for Oracle.
                PreparedStatement pstmUpdVazio = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ? AND CODMODDOC = ?");
                pstmUpdVazio.setString(1, ARQUIVO_TGFNUM);
                pstmUpdVazio.setBigDecimal(2, codEmpresa);
                pstmUpdVazio.setString(3, serie);
                pstmUpdVazio.setBigDecimal(4, CODMODDOC_MDFE);

                pstmUpdVazio.executeUpdate();
                pstmUpdVazio.close();
            }

            // The search starts one past the stored last number.
            int ultimo = rset.getInt(1);
            StringBuffer sqlBuf = new StringBuffer();
            if(ehOracle) {
                // Fetches at most 100 of the trip's manifest numbers that are at or above the
                // candidate, in ascending order.
                sqlBuf.append("SELECT NUMMDFE FROM TGFMDFE MDFE, TGFVIAG VIAG WHERE MDFE.NUVIAG = VIAG.NUVIAG AND VIAG.CODEMP = ? AND VIAG.SERIE = ? AND VIAG.NUVIAG = ? AND MDFE.NUMMDFE ")
                        .append(" >= ? AND ROWNUM <= 100 ORDER BY 1");
            }else {
                sqlBuf.append("SELECT TOP 100 NUMMDFE FROM TGFMDFE MDFE, TGFVIAG VIAG WHERE MDFE.NUVIAG = VIAG.NUVIAG AND VIAG.CODEMP = ? AND VIAG.SERIE = ? AND VIAG.NUVIAG = ? AND MDFE.NUMMDFE ")
                        .append(" >= ? ORDER BY 1");
            }
            PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());
            ultimo++;

            // procura o primeiro número livre a partir do último usado
            buscaNumeroLivre:
            while(true) {
                pstmConfere.setBigDecimal(1, codEmpresa);
                pstmConfere.setString(2, serie);
                pstmConfere.setBigDecimal(3, vo.asBigDecimal("NUVIAG"));
                pstmConfere.setInt(4, ultimo);
                ResultSet rsetConfere = pstmConfere.executeQuery();
                if(!rsetConfere.next()) {
                    break;
                }
                // Walks the sorted numbers while they equal the candidate. For example, ULTCOD 10
                // with used numbers 11, 12, 14 tries 11, then 12, stops at 14 and returns 13. If
                // all 100 rows match, the query runs again from the new candidate.
                do {
                    if(rsetConfere.getInt(1) != ultimo) {
                        break buscaNumeroLivre;
                    }
                    ultimo++;

                } while(rsetConfere.next());

                rsetConfere.close();
            }

            pstmConfere.close();

            // The chosen number becomes the new ULTCOD, so the next call starts after it.
            PreparedStatement updPstm = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ? AND CODMODDOC = ?");
            updPstm.setInt(1, ultimo);
            updPstm.setString(2, ARQUIVO_TGFNUM);
            updPstm.setBigDecimal(3, codEmpresa);
            updPstm.setString(4, serie);
            updPstm.setBigDecimal(5, CODMODDOC_MDFE);

            updPstm.executeUpdate();
            updPstm.close();
            rset.close();
            pstm.close();

            return new BigDecimal(ultimo);

        } catch (Exception e) {
			// Every failure, including a missing series row, is rethrown as PersistenceException,
			// so the null return after it only satisfies the compiler.
			PersistenceException.throwMe(e);
			return null;
        } finally {
            JdbcWrapper.closeSession(conn);
        }
    }

	/**
	 * Checks that the trip carries a company and series and that a ControleNumeracao record exists
	 * for them with model 58. If none exists, it throws a message that names the trip, company,
	 * series and model.
	 */
	public void validaControleNumeracao(DynamicVO vo) throws Exception {
		BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
		if (codEmpresa == null) {
			throw new Exception("Código da Empresa não informado para a Viagem " + vo.asBigDecimal("NUVIAG"));
		}

		String serie = vo.asString("SERIE");
		if (serie == null) {
			throw new Exception("Serie não informada para a Viagem " + vo.asBigDecimal("NUVIAG"));
		}

		FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao",
				"this.ARQUIVO = ? AND this.CODEMP = ? AND this.SERIE = ? AND this.CODMODDOC = ?");
		finderControleNumeracao.setOrderBy("this.CODMODDOC DESC");
		finderControleNumeracao.setFinderArguments(new Object[]{ARQUIVO_TGFNUM, codEmpresa, serie, CODMODDOC_MDFE});
		finderControleNumeracao.setForUpdate(false);
		finderControleNumeracao.setMaxResults(-1);
		Collection<DynamicVO> c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
		if(c.isEmpty()){
			StringBuffer msg = new StringBuffer();
			msg.append("Numeração não configurada para a Viagem ").append(vo.asBigDecimal("NUVIAG"));
			msg.append("\nEmpresa: ").append(codEmpresa);
			msg.append("\nSérie: ").append(serie);
			msg.append("\nModelo: ").append(CODMODDOC_MDFE);
			msg.append("\nVerifique em Outras Opções > Controle de Numeração.");
			throw new Exception(msg.toString());
		}
	}
	
	/**
	 * Holds one delivery state's data during gerarManifesto: the document numbers, the
	 * "code-sigla" keys of their collection states, the open manifests found for that state and
	 * the chosen origin state.
	 */
	class NotasEntrega {
		List<BigDecimal> notas = new ArrayList<>();
		List<String> ufsColeta = new ArrayList<>();
		BigDecimal seqMdfe;
		Collection<PersistentLocalEntity> entityMdfe;
		BigDecimal codUfEntrega;
		String siglaEntrega;
		BigDecimal ufColetaResolvida;

		public NotasEntrega() {
		}

		/**
		 * Ignores a document number already in the list, so a document appearing on several query
		 * rows is linked once.
		 */
		public void addNotas(BigDecimal nuNota) {
			if (notas != null && !notas.contains(nuNota)) {
				this.notas.add(nuNota);
			}
		}

		/**
		 * Keys are compared as whole strings, so the same code with a different sigla counts as a
		 * separate state.
		 */
		public void addUFsColeta(String chaveUf) {
			if (ufsColeta != null && !ufsColeta.contains(chaveUf)) {
				this.ufsColeta.add(chaveUf);
			}
		}

		public void addSeqMdfe(BigDecimal seqMdfe) {
			this.seqMdfe = seqMdfe;
		}

		public List<BigDecimal> getNotas() {
			return notas;
		}

		/**
		 * Builds the UFSCOLETA element sent to the client. It has one UF child per collection key,
		 * with the code in "data" and the sigla in "label".
		 */
		public Element getUfsCodAndSigla() throws Exception {
			Element ufs = new Element("UFSCOLETA");

			for (String chave : ufsColeta) {
				String[] dadosUF = chave.split("-");
				if (dadosUF != null) {
					Element uf = new Element("UF");
					uf.setAttribute("data", dadosUF[0]);
					uf.setAttribute("label", dadosUF[1]);
					ufs.addContent(uf);
				}
			}

			return ufs;
		}

		public List<String> getUfsColeta() {
			return ufsColeta;
		}

		public BigDecimal getSeqMdfe() {
			return seqMdfe;
		}

		public BigDecimal getCodUfEntrega() {
			return codUfEntrega;
		}

		public void setCodUfEntrega(BigDecimal codUfEntrega) {
			this.codUfEntrega = codUfEntrega;
		}

		public String getSiglaEntrega() {
			return siglaEntrega;
		}

		public void setSiglaEntrega(String siglaEntrega) {
			this.siglaEntrega = siglaEntrega;
		}

		public Collection<PersistentLocalEntity> getEntityMdfe() {
			return entityMdfe;
		}

		public void setEntityMdfe(Collection<PersistentLocalEntity> entityMdfe) {
			this.entityMdfe = entityMdfe;
		}

		public void setUfColetaResolvida(BigDecimal ufColeta) {
			this.ufColetaResolvida = ufColeta;
		}

		/**
		 * Computes the origin lazily and caches it: the chosen state if one was set, else the code
		 * of the first collection key, else zero when the group has no collection state.
		 */
		public BigDecimal getUfColetaResolvida() {
			if (ufColetaResolvida == null) {
				if (!ufsColeta.isEmpty()) {
					String[] uf = ufsColeta.iterator().next().split("-");
					ufColetaResolvida = new BigDecimal(uf[0]);
				} else {
					ufColetaResolvida = BigDecimal.ZERO;
				}
			}

			return ufColetaResolvida;
		}
	}
}
