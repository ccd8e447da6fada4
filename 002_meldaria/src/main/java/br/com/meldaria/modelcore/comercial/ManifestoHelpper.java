/*
 * Builds and maintains manifest (MDF-e) records for the trip of a load order. gerarManifesto reads
 * the order's notes through queNotasMDFe.sql and groups them by delivery UF into NotasEntrega
 * buckets. It settles one collection UF per bucket, taken from a preset origin, from the request
 * or from a conversation signal to the client. It then either creates a Manifesto with its
 * NotasMDF links and UFsPercurso rows, or links the notes to the open manifests for that UF and
 * trip. verificaChooseUf repeats only the grouping so the client can pick UFs first,
 * desvinculaNotasOrdemCargaMDFE undoes the linking and adjusts weights through calculaPesoNota,
 * and gerarUltNumTGFNUM and validaControleNumeracao work on the numbering row for the manifest
 * model.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils;
import br.com.meldaria.modelcore.comercial.util.mdfe.ManifestoEletronicoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationSignal;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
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

/**
 * Holds one entity facade taken in the constructor. The generating, checking and unlinking methods
 * each open their own JapeSession and JDBC session and close both in finally, so a caller does not
 * have to provide a session.
 */
public class ManifestoHelpper {
	/**
	 * Shared by every method except gerarUltNumTGFNUM, which gets its own facade from the factory.
	 */
	private EntityFacade dwfEntityFacade = null;

	/**
	 * ARQUIVO key of the numbering row, used both in the TGFNUM SQL and in the ControleNumeracao
	 * finder.
	 */
	private static final String ARQUIVO_TGFNUM = "TGFMDFE";
	/**
	 * Model code paired with ARQUIVO_TGFNUM in every numbering lookup and error message.
	 */
	private static final BigDecimal CODMODDOC_MDFE = BigDecimalUtil.valueOf(58L);

	/**
	 * Session property key that desvinculaNotasOrdemCargaMDFE sets TRUE on entry and back to FALSE
	 * in its finally block, so other code in the same session can tell that unlinking is under
	 * way.
	 */
	public static final String STATUS_DESVINCULANDO_OC = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.desvinculando.oc";
	/**
	 * Set TRUE by gerarManifesto and verificaChooseUf while they run and reset to FALSE in their
	 * finally blocks.
	 */
	public static final String STATUS_VINCULANDO_OC = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.vinculando.oc";
	public static final String STATUS_CANCELANDO_MDFE = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.cancelando.mdfe";
	
	public static final String MDFE_VALIDA_UF_ORIGEM_E_PERCURSO = "mdfe.valida.uf.origem.e.percurso";
	
	public ManifestoHelpper() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

	public void gerarManifesto(DynamicVO ordemCarga) throws Exception {
		gerarManifesto(ordemCarga, null);
	}


	/**
	 * Runs in two passes. The first pass groups the query rows by delivery UF and collects, for
	 * each bucket that has several collection UFs and no open manifest, an entry for the client to
	 * choose from. Answers then come from the request's "mdfes" children or from
	 * enviarSinalEscolhaUfOrigem. The second pass builds or updates the manifests bucket by
	 * bucket. Any exception is passed to MGEModelException.throwMe, and finally closes the
	 * sessions and clears the linking flag.
	 */
	public void gerarManifesto(DynamicVO ordemCarga, ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		// When true, collection and delivery municipalities are read from the query and later
		// written to MUNINICIAL and MUNFINAL of new manifests.
		boolean paramUfColDescManual = MGECoreParameter.getParameterAsBoolean("mgecom.informa.uf.coleta.uf.descarregamento.manual");
		try {
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			JapeSession.putProperty(STATUS_VINCULANDO_OC, Boolean.TRUE);
			// Weight accumulators shared by the second pass, which resets them at the start of
			// each delivery UF.
			boolean temKG = false;
			boolean temTON = false;
			boolean temOutraUnidade = false;
			String unidade = "01";
			BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
			int codModDoc = 0;
			// Keyed by delivery UF code. One bucket gathers the notes, the collection UFs and any
			// open manifests for that UF.
			Map<BigDecimal, NotasEntrega> mapNotasPorUFsEntrega = new HashMap<BigDecimal, NotasEntrega>();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ManifestoHelpper.class, "queNotasMDFe.sql");
			// A scrollable result is required because the loop below reads one row ahead with
			// next() and steps back with previous().
			sql.setScrollableResult(true);
			sql.removeSQLComment("INICIO SEM MDFE");
			sql.removeSQLComment("BUSCA_ORDEM_CARGA");
			sql.setNamedParameter("CODEMP", ordemCarga.asBigDecimalOrZero("CODEMP"));
			sql.setNamedParameter("ORDEMCARGA", ordemCarga.asBigDecimalOrZero("ORDEMCARGA"));
			// Dialect 0 is handled here the same way gerarUltNumTGFNUM handles it with Oracle
			// ROWNUM syntax; every other dialect gets the TOP variant.
			if (jdbcWrapper.getDialect() == 0) {
				sql.removeSQLComment("ROWNUM_ORACLE");
			} else {
				sql.removeSQLComment("TOP_SQL");
			}
			// Busca Emp. de Emissão Própria de MDF-e da Ordem de Carga.
			BigDecimal codEmpEmissPropria = MDFeUtils.buscaEmpEmissaoPropriaMDFE(ordemCarga.asBigDecimalOrZero("ORDEMCARGA"), ordemCarga.asBigDecimalOrZero("CODEMP"), jdbcWrapper);
			// The own-emission company filter is switched on and bound only when MDFeUtils finds
			// such a company; otherwise CODEMPEMISSPROP is never set.
			if (codEmpEmissPropria != null) {
				sql.removeSQLComment("EMPRESA_GERACAO_VIAGEM");
				sql.setNamedParameter("CODEMPEMISSPROP", codEmpEmissPropria);
			}

            // The preset origin UF comes from the city of the trip's company when the request
            // attribute usaUfEmpComoOrigMdfe is true, and from the codUF and UF attributes of the
            // request's ordemCarga element otherwise. It stays null when no code is found.
            boolean usaUfEmpComoOrigMdfe = false; 
            Element ocElement = null;
            if (ctx != null) {
        		ocElement = ctx.getRequestBody().getChild("ordemCarga");
                usaUfEmpComoOrigMdfe = XMLUtils.getAttributeAsBoolean(ocElement, "usaUfEmpComoOrigMdfe");
            }

            Element dataSetUfsOrigem = null;
            NotasEntrega notasUf = null;

            
            // Built as "code-sigla" so it can match the keys stored by addUFsColeta; for example
            // code 12 with sigla AB gives "12-AB".
            String ufOrigemMDFe = null;
            
            if (usaUfEmpComoOrigMdfe) {
            	DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { ordemCarga.asBigDecimal("NUVIAG") });
            	BigDecimal codUFEmpViagem = viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODUF");
        		if (codUFEmpViagem != null) {
        			ufOrigemMDFe = codUFEmpViagem.toString();
        			ufOrigemMDFe += "-" + viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
        		}
            }else {
            	BigDecimal codUFEmpViagem = XMLUtils.getAttributeAsBigDecimal(ocElement, "codUF");
            	String Uf = XMLUtils.getAttributeAsString(ocElement, "UF");
        		if (codUFEmpViagem != null) {
        			ufOrigemMDFe = codUFEmpViagem.toString();
        			ufOrigemMDFe += "-" + Uf;
        		}

            }
            
            
			Collection<PersistentLocalEntity> manifestos = null;

			ResultSet rs = sql.executeQuery();
			
			int nroMdfe = 1;
			while (rs.next()) {
				BigDecimal codUfEntrega = rs.getBigDecimal("CODUF_ENTREGA");
				BigDecimal codMunEntrega = BigDecimal.ZERO;
				BigDecimal codMunColeta = BigDecimal.ZERO;
				// Com UF de coleta/descarregamento informada manualmente, guarda também os municípios.
				if (paramUfColDescManual) {
					codMunEntrega = rs.getBigDecimal("CODMUN_ENTREGA");
					codMunColeta = rs.getBigDecimal("CODMUN_COLETA");
				}
				// The first row of a delivery UF creates its bucket and searches for open
				// manifests (STATUSMDFE '0') with that UFFINAL on the same trip. Only a non-empty
				// result is stored, so a null getEntityMdfe later means a new manifest will be
				// created.
				notasUf = mapNotasPorUFsEntrega.get(codUfEntrega);
				if (notasUf == null) {
					notasUf = new NotasEntrega();
					mapNotasPorUFsEntrega.put(codUfEntrega, notasUf);
					manifestos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Manifesto", "this.UFFINAL = ? AND this.NUVIAG = ? AND this.STATUSMDFE = '0'", new Object[] { codUfEntrega, ordemCarga.asBigDecimal("NUVIAG") }));
					if (! manifestos.isEmpty()) {
						notasUf.setEntityMdfe(manifestos);
					}
					notasUf.setCodUfEntrega(codUfEntrega);
					notasUf.setSiglaEntrega(rs.getString("UF_ENTREGA"));
					if (paramUfColDescManual) {
						notasUf.setCodMunEntrega(codMunEntrega);
						notasUf.setCodMunColeta(codMunColeta);
					}
				}
				
				// The bucket ignores duplicate notes and duplicate collection UF keys, so repeated
				// rows for one note add nothing.
				notasUf.addNotas((rs.getBigDecimal("NUNOTA")));
				notasUf.addUFsColeta(rs.getBigDecimal("CODUF_COLETA") + "-" + rs.getString("UF_COLETA"));
				
				// Reads one row ahead to find out whether the current bucket is finished. The
				// cursor is moved back at the end of the loop body.
				boolean temRegistro = rs.next();
				
				// A bucket counts as finished when there is no next row or the next row's delivery
				// UF has no bucket yet. Short-circuiting means the peeked column is read only when
				// a next row exists.
				if(notasUf != null && (!temRegistro || mapNotasPorUFsEntrega.get(rs.getBigDecimal("CODUF_ENTREGA")) == null)) {
					// A choice is needed only for buckets that have more than one collection UF
					// and no open manifest. With a single UF, getUfColetaResolvida defaults to
					// that UF.
					if(notasUf.getUfsColeta().size() > 1 && notasUf.getEntityMdfe() == null) {
						// If the preset origin is one of the bucket's collection UFs, its code
						// part (before "-") resolves the bucket without asking the client.
						if(ufOrigemMDFe != null && notasUf.getUfsColeta().contains(ufOrigemMDFe)) {
							String[] uf = ufOrigemMDFe.split("-");
							notasUf.setUfColetaResolvida(new BigDecimal(uf[0])); 
						}else {
							
							// Otherwise the bucket becomes an "entity" entry numbered 1, 2, ... by
							// NROMDFE, carrying the delivery UF and a UFSCOLETA list to choose
							// from.
							if(dataSetUfsOrigem == null) {
								dataSetUfsOrigem = new Element("entities");
							}
							
							Element mdfeElem = new Element("entity");
							XMLUtils.addContentElement(mdfeElem, "NROMDFE",  nroMdfe++);
							XMLUtils.addContentElement(mdfeElem, "CODUFENTREGA",  notasUf.getCodUfEntrega());
							XMLUtils.addContentElement(mdfeElem, "SIGLAUFENTREGA",  notasUf.getSiglaEntrega());
							mdfeElem.addContent(notasUf.getUfsCodAndSigla());
							dataSetUfsOrigem.addContent(mdfeElem);
						}
					}
				}
				// Moves back so the outer next() reads the peeked row again. When the peek ran
				// past the end, this returns to the last row, and the outer next() then ends the
				// loop.
				rs.previous(); 
			}
			
    		// Answers sent with the request as "mdfes" elements, with CODUFENTREGA and CODUFCOLETA
    		// attributes, resolve their buckets directly. Entries whose delivery UF has no bucket
    		// are skipped. When there are no answers, the client is signalled instead.
    		List<Element> mdfes = ctx.getRequestBody().getChild("ordemCarga").getChildren("mdfes");
    		
    		if(mdfes != null && ! mdfes.isEmpty()) {
    			for(Element mdfeElem: mdfes) {
    				BigDecimal codUFEntrega = XMLUtils.getAttributeAsBigDecimal(mdfeElem, "CODUFENTREGA"), codUFColeta;
    				NotasEntrega notas = mapNotasPorUFsEntrega.get(codUFEntrega);
    				codUFColeta = XMLUtils.getAttributeAsBigDecimal(mdfeElem, "CODUFCOLETA");
    				if(notas != null) { 
    					notas.setUfColetaResolvida(codUFColeta);   					
    				}
    			}
    		}else {
    			enviarSinalEscolhaUfOrigem(ctx, dataSetUfsOrigem, mapNotasPorUFsEntrega);
    		}
    		 
			// Second pass, one delivery UF at a time. The per-UF accumulators are reset so that
			// weights and unit flags do not carry over between buckets.
			for (BigDecimal keyUFEntrega : mapNotasPorUFsEntrega.keySet()) {
				temKG = false;
				temTON = false;
				temOutraUnidade = false;
				unidade = "01";
				pesoBrutoTotal = BigDecimal.ZERO;
				notasUf = mapNotasPorUFsEntrega.get(keyUFEntrega);
				manifestos = notasUf.getEntityMdfe();

				// A fresh default VO is prepared even when open manifests exist. In that case it
				// is replaced inside the loop over those manifests, so the IRIN value set below
				// applies only to a new manifest.
				DynamicVO manifestoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Manifesto");

				// **************************************************
				// Início validação do IRIN do navio do CT-e
				// **************************************************
				ResultSet rsIRIN = null;
				NativeSql sqlIRIN = null;
				// The ${marcacao} placeholder is replaced with an IN clause over the bucket's note
				// numbers. A QTDCOUNT above 1 aborts with CORE_E04831, and exactly 1 copies
				// IRINNAVIO onto the new manifest VO.
				try {
					sqlIRIN = new NativeSql(jdbcWrapper);
					sqlIRIN.loadSql(ManifestoHelpper.class, "queValidaIRINPorNotas.sql");
					StringUtils.replaceString("${marcacao}", SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasUf.getNotas()), sqlIRIN.getSqlBuf(), false);
					rsIRIN = sqlIRIN.executeQuery();
					if (rsIRIN.next()) {
						if (rsIRIN.getInt("QTDCOUNT") > 1) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E04831", new Exception("Existem documentos de CT-e que contêm o IRIN do navio diferentes entre si. O IRIN do navio de todos os documentos de CT-e da ordem de precisa ser o mesmo."));
						}
						if (rsIRIN.getInt("QTDCOUNT") == 1) {
							String campoIrin = rsIRIN.getString("IRINNAVIO");
							manifestoVO.setProperty("IRINNAVIO", campoIrin);
						}
					}
				} finally {
					// Runs even when the IRIN check throws, so the statement and result set are
					// released before the outer catch.
					NativeSql.releaseResources(sqlIRIN);
					JdbcUtils.closeResultSet(rsIRIN);
				}
				// **************************************************
				// Fim validação do IRIN do navio do CT-e
				// **************************************************

				for (BigDecimal nota : notasUf.getNotas()) {
					Collection<DynamicVO> itensUnidadeMedCabVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", new Object[] { nota }));
					DynamicVO cabecalhoNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nota });
					DynamicVO complementoParcVO = null;
					// A partner without a ComplementoParc row is tolerated. The VO stays null, and
					// the model 8 branch then looks up the destination partner instead.
					try {
						complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARC") });
					} catch (FinderException e) {
						// Ignore
					}
					DynamicVO topVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");
					DynamicVO parceiroVO = null;
					DynamicVO unidadeFederativaVO = null;
					DynamicVO buscaUf = null;
					DynamicVO arquivoCTeVO = null;

					// After the loop this holds the model of the last note, and that model decides
					// the unit conversion below.
					codModDoc = topVO.asInt("CODMODDOC");

					// Example: a note with unit rows 01 = 300 and 02 = 2 adds 302, sets both temKG
					// and temTON, and leaves unidade as "02". Mixed units later blank the weight.
					// Any unit code other than 01 or 02 sets temOutraUnidade.
					if (8 == codModDoc || 57 == codModDoc) { // Modelos 8 e 57: peso vem das unidades de medida da nota
						unidade = "";
						for (DynamicVO unidadesVO : itensUnidadeMedCabVO) {
							if ("01".equals(unidadesVO.asString("UNMED"))) {
								unidade = "01";
								temKG = true;
								pesoBrutoTotal = pesoBrutoTotal.add(unidadesVO.asBigDecimal("QTDMED"));
							} else if ("02".equals(unidadesVO.asString("UNMED"))) {
								unidade = "02";
								temTON = true;
								pesoBrutoTotal = pesoBrutoTotal.add(unidadesVO.asBigDecimal("QTDMED"));
							}else {
								temOutraUnidade = true;
							}
						}
					} else {
						// Other models add the note's PESOBRUTO, with a null value read as zero.
						// unidade keeps its "01" value.
						pesoBrutoTotal = pesoBrutoTotal.add(cabecalhoNotaVO.asBigDecimalOrZero("PESOBRUTO"));
					}

					// The delivery UF is worked out from the note only when a new manifest will be
					// created. Open manifests keep their own UFFINAL.
					if (manifestos == null || manifestos.isEmpty()) {
						// CT-e: parses the stored XML, reads UFFim under infCte/ide and finds the
						// UnidadeFederativa with that sigla. If nothing matches, the key is left
						// as it was. Any failure while reading, including a missing node, becomes
						// CORE_E04832.
						if (57 == codModDoc) {
							try {
								arquivoCTeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", new Object[] { nota });
								char[] config = arquivoCTeVO.asClob("XML");
								Document doc = XMLUtils.buildDocumentFromString(new String(config));
								Element rootElem = doc.getRootElement();
								Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//infCte");
								Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement, ".//ide");
								String ufCte = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//UFFim").getText());
								FinderWrapper finderUf = new FinderWrapper("UnidadeFederativa", "this.UF = ?", new Object[] { ufCte });
								Collection<DynamicVO> ufs = dwfEntityFacade.findByDynamicFinderAsVO(finderUf);
								if (!ufs.isEmpty()) {
									buscaUf = (DynamicVO) ufs.iterator().next();
									keyUFEntrega = buscaUf.asBigDecimal("CODUF");
								}

							} catch (Exception e) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E04832", new Exception("Nao foi possivel buscar a UFFim no XML do CT-e."));
							}
						} else if (8 == codModDoc) {
							// Model 8: uses the delivery city of the issuing partner's complement
							// when it has CODCIDENTREGA. Otherwise it uses the complement of
							// CODPARCDEST, and when that lookup fails it falls back to the
							// Parceiro record of CODPARCDEST.
							if (complementoParcVO != null && complementoParcVO.asBigDecimal("CODCIDENTREGA") != null) {
								unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
							} else if (cabecalhoNotaVO.asBigDecimal("CODPARCDEST") != null) {
								try {
									complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARCDEST") });
									unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
								} catch (Exception ignore) {
									parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARCDEST") });
									unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
								}
							} else {
								parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabecalhoNotaVO.asBigDecimal("CODPARCDEST") });
								unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
							}
							// Reassigns only the loop variable. The bucket was already fetched, so
							// the change affects just the UFFINAL written below, and the last note
							// of the bucket decides it.
							keyUFEntrega = unidadeFederativaVO.asBigDecimal("CODUF");
						}

					}

				}

				if (manifestos == null || manifestos.isEmpty()) {
					// Mixing units 01 and 02, or any other unit, leaves UNMED and PESOBRUTOTOT
					// blank instead of summing them.
					if ((temKG && temTON) || temOutraUnidade) {
						manifestoVO.setProperty("UNMED", "");
						manifestoVO.setProperty("PESOBRUTOTOT", "");
					} else {
						// Example: model 8 with unit "02" and a total of 2.5 is stored as 2500
						// under unit "01".
						if (unidade.equals("02") && 8 == codModDoc) {
							unidade = "01";
							pesoBrutoTotal = pesoBrutoTotal.multiply(new BigDecimal(1000));
						}
						manifestoVO.setProperty("UNMED", unidade);
						manifestoVO.setProperty("PESOBRUTOTOT", pesoBrutoTotal);
					}

					// Uses the resolved collection UF. When nothing was chosen, it falls back to
					// the first collection UF, or to zero when the bucket has none.
					manifestoVO.setProperty("UFINICIAL", notasUf.getUfColetaResolvida());
					manifestoVO.setProperty("UFFINAL", keyUFEntrega);
					manifestoVO.setProperty("NUVIAG", ordemCarga.asBigDecimal("NUVIAG"));

					// A new manifest starts with number 0 and status "0", the same status the
					// open-manifest finder matches, so a later run for this UF and trip links to
					// it instead of creating another.
					manifestoVO.setProperty("NUMMDFE", BigDecimal.valueOf(0));

					manifestoVO.setProperty("STATUSMDFE", "0");
					manifestoVO.setProperty("TIPEMISS", "1");
					manifestoVO.setProperty("DHEMISS", new Timestamp(System.currentTimeMillis()));

					if (paramUfColDescManual) {
						manifestoVO.setProperty("MUNINICIAL", notasUf.getCodMunColeta());
						manifestoVO.setProperty("MUNFINAL", notasUf.getCodMunEntrega());
					}

					// Must come before addUfsPercurso and the NotasMDF inserts, because they read
					// SEQMDFE and NUVIAG from this VO.
					dwfEntityFacade.createEntity("Manifesto", (EntityVO) manifestoVO);

					addUfsPercurso(notasUf, manifestoVO);

					// Set just before the link inserts and not reset anywhere in this method.
					JapeSession.putProperty("br.com.meldaria.criacao.viagem.pela.oc", true);

					// One NotasMDF link per note in the bucket, keyed by this manifest's SEQMDFE
					// and NUVIAG.
					for (BigDecimal nunota : notasUf.getNotas()) {
						DynamicVO notasMDFVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasMDF");
						notasMDFVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
						notasMDFVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
						notasMDFVO.setProperty("NUNOTA", nunota);
						dwfEntityFacade.createEntity("NotasMDF", (EntityVO) notasMDFVO);
					}

				} else {
					// Every open manifest found for this UF and trip gets the route UFs, the note
					// links and the weight update.
					for (PersistentLocalEntity manifestoEntity : manifestos) {
						manifestoVO = (DynamicVO) manifestoEntity.getValueObject();

						addUfsPercurso(notasUf, manifestoVO);

						JapeSession.putProperty("br.com.meldaria.criacao.viagem.pela.oc", true);

						for (BigDecimal nunota : notasUf.getNotas()) {
							DynamicVO notasMDFVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasMDF");
							notasMDFVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
							notasMDFVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
							notasMDFVO.setProperty("NUNOTA", nunota);
							dwfEntityFacade.createEntity("NotasMDF", (EntityVO) notasMDFVO);
						}

						// The weight is added only when the bucket's unit equals the manifest's
						// UNMED. Example: a manifest in "01" at 1000 plus a model 8 bucket of 2 in
						// "02" gives 2000, for a total of 3000. A unit mismatch blanks both
						// fields.
						if ((temKG && temTON) || temOutraUnidade) {
							manifestoVO.setProperty("UNMED", "");
							manifestoVO.setProperty("PESOBRUTOTOT", "");
						} else {

							if (unidade.equals("02") && 8 == codModDoc) {
								unidade = "01";
								pesoBrutoTotal = pesoBrutoTotal.multiply(new BigDecimal(1000));
							}

							if (unidade.equals(manifestoVO.asString("UNMED"))) {
								manifestoVO.setProperty("PESOBRUTOTOT", manifestoVO.asBigDecimalOrZero("PESOBRUTOTOT").add(pesoBrutoTotal));
							} else {
								manifestoVO.setProperty("UNMED", "");
								manifestoVO.setProperty("PESOBRUTOTOT", "");
							}

						}

						// Writes the changed VO back to the entity, which persists the new weight
						// and unit.
						manifestoEntity.setValueObject((EntityVO) manifestoVO);
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.putProperty(STATUS_VINCULANDO_OC, Boolean.FALSE);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the same query, grouping and origin resolution as the first pass of gerarManifesto, but
	 * writes nothing and never reads municipalities. Returns the "entities" element listing
	 * buckets that still need a collection UF, or null when none do or the query returns no rows.
	 */
	public Element verificaChooseUf(DynamicVO ordemCarga, ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		Element dataSetUfsOrigem = null;

		try {

			hnd = JapeSession.open();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			JapeSession.putProperty(STATUS_VINCULANDO_OC, Boolean.TRUE);
			boolean temKG = false;
			boolean temTON = false;
			boolean temOutraUnidade = false;
			String unidade = "01";
			BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
			int codModDoc = 0;
			Map<BigDecimal, NotasEntrega> mapNotasPorUFsEntrega = new HashMap<BigDecimal, NotasEntrega>();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ManifestoHelpper.class, "queNotasMDFe.sql");
			sql.setScrollableResult(true);
			sql.removeSQLComment("INICIO SEM MDFE");
			sql.removeSQLComment("BUSCA_ORDEM_CARGA");
			sql.setNamedParameter("CODEMP", ordemCarga.asBigDecimalOrZero("CODEMP"));
			sql.setNamedParameter("ORDEMCARGA", ordemCarga.asBigDecimalOrZero("ORDEMCARGA"));
			if (jdbcWrapper.getDialect() == 0) {
				sql.removeSQLComment("ROWNUM_ORACLE");
			} else {
				sql.removeSQLComment("TOP_SQL");
			}
			// Busca Emp. de Emissão Própria de MDF-e da Ordem de Carga.
			BigDecimal codEmpEmissPropria = MDFeUtils.buscaEmpEmissaoPropriaMDFE(ordemCarga.asBigDecimalOrZero("ORDEMCARGA"), ordemCarga.asBigDecimalOrZero("CODEMP"), jdbcWrapper);
			if (codEmpEmissPropria != null) {
				sql.removeSQLComment("EMPRESA_GERACAO_VIAGEM");
				sql.setNamedParameter("CODEMPEMISSPROP", codEmpEmissPropria);
			}

			boolean usaUfEmpComoOrigMdfe = false;

			Element ocElement = null;
			if (ctx != null) {
				ocElement = ctx.getRequestBody().getChild("ordemCarga");
				usaUfEmpComoOrigMdfe = XMLUtils.getAttributeAsBoolean(ocElement, "usaUfEmpComoOrigMdfe");
			}

			NotasEntrega notasUf = null;
			String ufOrigemMDFe = null;

			// Same origin rule as in gerarManifesto: the company UF of the trip when requested,
			// otherwise the codUF and UF request attributes.
			if (usaUfEmpComoOrigMdfe) {
				DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { ordemCarga.asBigDecimal("NUVIAG") });
				BigDecimal codUFEmpViagem = viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODUF");
				if (codUFEmpViagem != null) {
					ufOrigemMDFe = codUFEmpViagem.toString();
					ufOrigemMDFe += "-" + viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
				}
			} else {
				BigDecimal codUFEmpViagem = XMLUtils.getAttributeAsBigDecimal(ocElement, "codUF");
				String Uf = XMLUtils.getAttributeAsString(ocElement, "UF");
				if (codUFEmpViagem != null) {
					ufOrigemMDFe = codUFEmpViagem.toString();
					ufOrigemMDFe += "-" + Uf;
				}

			}

			Collection<PersistentLocalEntity> manifestos = null;

			ResultSet rs = sql.executeQuery();

			int nroMdfe = 1;
			while (rs.next()) {
				BigDecimal codUfEntrega = rs.getBigDecimal("CODUF_ENTREGA");
				// Opens a bucket on the first row of each delivery UF and records its open
				// manifests, exactly as the generating pass does.
				notasUf = mapNotasPorUFsEntrega.get(codUfEntrega);
				if (notasUf == null) {
					notasUf = new NotasEntrega();
					mapNotasPorUFsEntrega.put(codUfEntrega, notasUf);
					manifestos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Manifesto", "this.UFFINAL = ? AND this.NUVIAG = ? AND this.STATUSMDFE = '0'", new Object[] { codUfEntrega, ordemCarga.asBigDecimal("NUVIAG") }));
					if (!manifestos.isEmpty()) {
						notasUf.setEntityMdfe(manifestos);
					}
					notasUf.setCodUfEntrega(codUfEntrega);
					notasUf.setSiglaEntrega(rs.getString("UF_ENTREGA"));
				}

				notasUf.addNotas((rs.getBigDecimal("NUNOTA")));
				notasUf.addUFsColeta(rs.getBigDecimal("CODUF_COLETA") + "-" + rs.getString("UF_COLETA"));

				// Reads one row ahead to detect the end of the bucket. The cursor is restored by
				// rs.previous() at the end of the body.
				boolean temRegistro = rs.next();

				if (notasUf != null && (!temRegistro || mapNotasPorUFsEntrega.get(rs.getBigDecimal("CODUF_ENTREGA")) == null)) {
					// Only buckets with several collection UFs and no open manifest need a choice,
					// and a matching preset origin resolves them silently.
					if (notasUf.getUfsColeta().size() > 1 && notasUf.getEntityMdfe() == null) {
						if (ufOrigemMDFe != null && notasUf.getUfsColeta().contains(ufOrigemMDFe)) {
							String[] uf = ufOrigemMDFe.split("-");
							notasUf.setUfColetaResolvida(new BigDecimal(uf[0]));
						} else {

							if (dataSetUfsOrigem == null) {
								dataSetUfsOrigem = new Element("entities");
							}

							Element mdfeElem = new Element("entity");
							XMLUtils.addContentElement(mdfeElem, "NROMDFE", nroMdfe++);
							XMLUtils.addContentElement(mdfeElem, "CODUFENTREGA", notasUf.getCodUfEntrega());
							XMLUtils.addContentElement(mdfeElem, "SIGLAUFENTREGA", notasUf.getSiglaEntrega());
							mdfeElem.addContent(notasUf.getUfsCodAndSigla());
							dataSetUfsOrigem.addContent(mdfeElem);
						}
					}
				}
				rs.previous();
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.putProperty(STATUS_VINCULANDO_OC, Boolean.FALSE);
			JapeSession.close(hnd);
		}

		// Null when no bucket needed a choice; otherwise the same element gerarManifesto would
		// send to the client.
		return dataSetUfsOrigem;
	}
	
	/**
	 * Does nothing without a conversation handler. With a dataset it asks the client to pick a
	 * collection UF for each listed bucket and stores each answer in the matching bucket; without
	 * one it terminates the conversation with code 1 and sends the bare signal.
	 */
	private void enviarSinalEscolhaUfOrigem(ServiceContext ctx, Element dataSetUfsOrigem, Map<BigDecimal, NotasEntrega> mapNotasUf) throws Exception {
		ConversationHandler chnd = ctx.getConversationHandler();
		if(chnd != null) {
			ConversationSignal signalChooseOrigem = new ConversationSignal("manifesto.documentos.ufs.change.origem");
			if(dataSetUfsOrigem != null) {
				signalChooseOrigem.putData("dataset", XMLUtils.elementToString(dataSetUfsOrigem));
				chnd.sendClientSignal(signalChooseOrigem);
				// Blocks until the client sends the ok or cancel signal, or until 60000 ms (60
				// seconds) pass.
				ConversationSignal signal = chnd.aceptSignalFromClient("manifesto.documentos.ufs.change.origem.ok, manifesto.documentos.ufs.change.origem.cancelar", 60000L);
				String msgErro = "Usário demorou a escolher UF, processo foi finalizado.";
				// A timeout returns null. The context is reset and the run ends with a
				// ServiceCanceledException under CORE_E04833.
				if(signal == null) {
					ctx.reset();
					throw SKError.registry(TSLevel.ERROR, "CORE_E04833", new ServiceCanceledException());
				} else if(!"manifesto.documentos.ufs.change.origem.ok".equals(signal.getName())) {
					if("manifesto.documentos.ufs.change.origem.cancelar".equals(signal.getName())) {
						msgErro = "Processo cancelado pelo usuário.";
					}
					throw SKError.registry(TSLevel.ERROR, "CORE_E04834", new IllegalStateException(msgErro));
				}
				// Each returned record carries CODUFENTREGA and the chosen code in its UFSCOLETA
				// child content. Both are read as child text here, whereas the request path reads
				// attributes.
				List<Element> mdfes = (List<Element>)signal.getData("records");
				for(Element mdfeElem : mdfes) {
					BigDecimal codUFEntrega = XMLUtils.getContentChildAsBigDecimal(mdfeElem, "CODUFENTREGA"), codUFColeta;
					NotasEntrega notas = mapNotasUf.get(codUFEntrega);
					codUFColeta = XMLUtils.getContentChildAsBigDecimal(mdfeElem, "UFSCOLETA");
					notas.setUfColetaResolvida(codUFColeta);
				}				
			}else {
				chnd.terminate(1);
				chnd.sendClientSignal(signalChooseOrigem);
			}

		}

	}
	
	/**
	 * Adds a UFsPercurso row to the manifest for each collection UF of the bucket that is not
	 * already on the route and is neither its UFINICIAL nor its UFFINAL. A PersistenceException
	 * ends the loop without being passed on, and rows created before it remain.
	 */
	private void addUfsPercurso(NotasEntrega notasUf, DynamicVO manifestoVO) throws Exception {
		DynamicVO ufsPercursoVO = null;
		try {
			Collection<DynamicVO> ufsPercursoVOs = manifestoVO.asCollection("UFsPercurso");
			List<BigDecimal> ufsExistentePercurso = new ArrayList<BigDecimal>();
			if(! ufsPercursoVOs.isEmpty()) {
				for(DynamicVO ufPercurso: ufsPercursoVOs) {
					ufsExistentePercurso.add(ufPercurso.asBigDecimal("CODUF"));
				}
			}
			
			for(String ufsColeta: notasUf.getUfsColeta()) {
				String[] ufOrigDoc =  ufsColeta.split("-");
				BigDecimal codUF = new BigDecimal(ufOrigDoc[0]);
				// Example: with UFINICIAL 10, UFFINAL 20 and route [30], the collection UFs 10, 30
				// and 40 add only 40.
				if (((!ufsExistentePercurso.isEmpty() && ufsExistentePercurso.contains(codUF)) ||
					manifestoVO.asBigDecimal("UFINICIAL").compareTo(codUF) == 0 || manifestoVO.asBigDecimal("UFFINAL").compareTo(codUF) == 0)) {
					continue;
				}
				ufsPercursoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UFsPercurso");
				    ufsPercursoVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
				    ufsPercursoVO.setProperty("NUVIAG",manifestoVO.asBigDecimal("NUVIAG"));
				    ufsPercursoVO.setProperty("CODUF", codUF);
				    // ORDEM is fetched anew for every insert, so each added UF gets the value
				    // getOrdemPercurso returns after the earlier inserts.
				    ufsPercursoVO.setProperty("ORDEM",ManifestoEletronicoUtils.getOrdemPercurso(manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE")));
				dwfEntityFacade.createEntity("UFsPercurso", (EntityVO) ufsPercursoVO);
			}
			
		} catch (PersistenceException e) {
		}
	}

	/**
	 * Unlinks a load order from its trip in three steps: it removes every NotasMDF link of the
	 * order's notes and takes their weight off the manifests, deletes manifests of the trip in
	 * status 0 or 4 that no longer have any note, and clears NUVIAG on the OrdemCarga.
	 */
	public void desvinculaNotasOrdemCargaMDFE(BigDecimal ordemCarga, BigDecimal codEmp, BigDecimal nuViagem) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			JapeSession.putProperty(STATUS_DESVINCULANDO_OC, Boolean.TRUE);
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ManifestoHelpper.class, "queRemoveNotasMDFe.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("ORDEMCARGA", ordemCarga);

			ResultSet rs = sql.executeQuery();

			// Each note may be linked to several manifests, and every link found by NUNOTA is
			// removed.
			while (rs.next()) {
				FinderWrapper finderNotasMDF = new FinderWrapper("NotasMDF", "this.NUNOTA = ?", new Object[] { rs.getBigDecimal("NUNOTA") });
				Collection<?> notasManifesto = dwfEntityFacade.findByDynamicFinder(finderNotasMDF);
				Iterator<?> ite = notasManifesto.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity notaMdfeEntity = (PersistentLocalEntity) ite.next();
					DynamicVO notaMdfeVO = (DynamicVO) notaMdfeEntity.getValueObject();
					// Must run before remove(), because the weight is computed from the link's
					// Manifesto and note while the link still exists.
					subtraiPesoNotaRemovidaMdfe(notaMdfeVO);
					notaMdfeEntity.remove();
				}

			}

			// Selects manifests of the trip in status 0 or 4 that have no TGFNMDFE row left after
			// the removals above.
			NativeSql sqlNaoTemNotas = new NativeSql(jdbcWrapper);
			sqlNaoTemNotas.appendSql(" SELECT MDF.SEQMDFE AS SEQMDFE, MDF.NUVIAG AS NUVIAG ");
			sqlNaoTemNotas.appendSql(" FROM TGFVIAG VIAG, TGFMDFE MDF ");
			sqlNaoTemNotas.appendSql(" WHERE MDF.NUVIAG = VIAG.NUVIAG ");
			sqlNaoTemNotas.appendSql("   AND VIAG.NUVIAG = :NUVIAG ");
			sqlNaoTemNotas.appendSql("   AND MDF.STATUSMDFE IN ('0','4') ");
			sqlNaoTemNotas.appendSql("   AND (NOT EXISTS (");
			sqlNaoTemNotas.appendSql("        SELECT 1 ");
			sqlNaoTemNotas.appendSql("          FROM TGFNMDFE NMDFE ");
			sqlNaoTemNotas.appendSql("         WHERE VIAG.NUVIAG = NMDFE.NUVIAG ");
			sqlNaoTemNotas.appendSql("           AND NMDFE.SEQMDFE = MDF.SEQMDFE");
			sqlNaoTemNotas.appendSql("       )");
			sqlNaoTemNotas.appendSql("   ) ");
			sqlNaoTemNotas.cleanParameters();
			sqlNaoTemNotas.setNamedParameter("NUVIAG", nuViagem);
			ResultSet rsNaoTemNotas = sqlNaoTemNotas.executeQuery();

			while (rsNaoTemNotas.next()) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Manifesto", "this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[] { rsNaoTemNotas.getBigDecimal("SEQMDFE"), rsNaoTemNotas.getBigDecimal("NUVIAG") }));
			}
			rsNaoTemNotas.close();
			
			// OrdemCarga is keyed by company and order number, in that order.
			PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
			DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
			ordemCargaVO.setProperty("NUVIAG", null);
			ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.putProperty(STATUS_DESVINCULANDO_OC, Boolean.FALSE);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Adds one linked note's weight to its manifest, found by trip and SEQMDFE. calculaPesoNota
	 * returns zero when the manifest total is not positive or UNMED is null, so in that case
	 * nothing is written.
	 */
	public void adicionaPesoNotaMdfe(DynamicVO notaMdfeVO) throws Exception, PersistenceException {
		DynamicVO mdfeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[] { notaMdfeVO.asBigDecimal("NUVIAG"), notaMdfeVO.asBigDecimal("SEQMDFE") });
		BigDecimal pesoBrutoNota = calculaPesoNota(notaMdfeVO, mdfeVO);

		if (pesoBrutoNota.doubleValue() > 0) {
			mdfeVO.setProperty("PESOBRUTOTOT", mdfeVO.asBigDecimalOrZero("PESOBRUTOTOT").add(pesoBrutoNota));
			PersistentLocalEntity mdfeEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[] { mdfeVO.asBigDecimal("NUVIAG"), mdfeVO.asBigDecimal("SEQMDFE") });
			mdfeEntity.setValueObject((EntityVO) mdfeVO);
		}
	}

	/**
	 * Takes a note's weight off the manifest reached through the link's Manifesto reference,
	 * keeping the total from going below zero. Nothing is written when the computed weight is
	 * zero.
	 */
	public void subtraiPesoNotaRemovidaMdfe(DynamicVO notaMdfeVO) throws Exception, PersistenceException {
		DynamicVO mdfeVO = notaMdfeVO.asDymamicVO("Manifesto");
		BigDecimal pesoBrutoNotaRemovida = calculaPesoNota(notaMdfeVO, mdfeVO);

		if (pesoBrutoNotaRemovida.doubleValue() > 0) {
			mdfeVO.setProperty("PESOBRUTOTOT", mdfeVO.asBigDecimalOrZero("PESOBRUTOTOT").subtract(pesoBrutoNotaRemovida));
			// Example: a total of 100 minus a note of 150 is stored as 0 instead of -50.
			if (mdfeVO.asDouble("PESOBRUTOTOT") < 0) {
				mdfeVO.setProperty("PESOBRUTOTOT", BigDecimal.ZERO);
			}
			PersistentLocalEntity mdfeEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[] { mdfeVO.asBigDecimal("NUVIAG"), mdfeVO.asBigDecimal("SEQMDFE") });
			mdfeEntity.setValueObject((EntityVO) mdfeVO);
		}
	}

	/**
	 * Converts a note's weight into the manifest's unit. It returns zero unless the manifest
	 * already has a positive PESOBRUTOTOT and a non-null UNMED.
	 */
	private BigDecimal calculaPesoNota(DynamicVO notaMdfeVO, DynamicVO mdfeVO) throws Exception {
		BigDecimal pesoBrutoNota = BigDecimal.ZERO;
		if (mdfeVO.asDouble("PESOBRUTOTOT") > 0 && mdfeVO.asString("UNMED") != null) {
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { notaMdfeVO.asBigDecimal("NUNOTA") });
			int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
			// Models 8 and 57 sum the unit rows converted to the manifest unit. Example: a
			// manifest in "01" and a row "02" with quantity 2 adds 2000, while a manifest in "02"
			// and a row "01" with quantity 500 adds 0.5.
			if (8 == codModDoc || 57 == codModDoc) { // Modelos 8 e 57: peso vem das unidades de medida da nota
				Collection<?> itensUnidadeMedCabVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));
				Iterator<?> ite2 = itensUnidadeMedCabVO.iterator();
				while (ite2.hasNext()) {
					DynamicVO unidadesVO = (DynamicVO) ite2.next();
					if (mdfeVO.asString("UNMED").equals(unidadesVO.asString("UNMED"))) {
						pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED"));
					} else if ("01".equals(mdfeVO.asString("UNMED")) && "02".equals(unidadesVO.asString("UNMED"))) {
						pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED").multiply(BigDecimal.valueOf(1000)));
					} else if ("02".equals(mdfeVO.asString("UNMED")) && "01".equals(unidadesVO.asString("UNMED"))) {
						pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED").divide(BigDecimal.valueOf(1000), BigDecimalUtil.MATH_CTX));
					} else {
						// Any other unit code discards what was summed so far and stops, so the
						// note contributes nothing.
						pesoBrutoNota = BigDecimal.ZERO;
						break;
					}
				}
			} else {
				// Other models use the note's PESOBRUTO, divided by 1000 when the manifest is in
				// "02". Any other UNMED leaves zero.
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
	 * Reserves the next free manifest number for the trip's company and series. It locks the
	 * TGFNUM row, starts at ULTCOD + 1, skips numbers already used by manifests of the same trip,
	 * and stores the result back into ULTCOD. Failures are rethrown as PersistenceException.
	 */
	public BigDecimal gerarUltNumTGFNUM(DynamicVO vo) throws PersistenceException {

		JdbcWrapper conn = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {

			conn = dwfEntityFacade.getJdbcWrapper();
			conn.openSession();

			BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
			// CODEMP and SERIE are required, and a missing value fails before any SQL runs.
			if (codEmpresa == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04835", new PersistenceException("Código da Empresa não informado"));
			}
			String serie = vo.asString("SERIE");
			if (serie == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04836", new PersistenceException("Serie não informada"));
			}

			StringBuffer sql = new StringBuffer();

			sql.append("SELECT T.ULTCOD FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ? AND T.SERIE = ? AND T.CODMODDOC = ?");

			// Dialect 0 locks the row with FOR UPDATE. Other dialects use an updatable scroll
			// cursor together with the same-value update below.
			boolean ehOracle = (conn.getDialect() == 0);

			if (ehOracle) {
				sql.append(" FOR UPDATE");
			}

			PreparedStatement pstm = null;

			if (ehOracle) {
				pstm = conn.getPreparedStatementForSearch(sql.toString());
			} else {
				pstm = conn.getPreparedStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			}

			pstm.setString(1, ARQUIVO_TGFNUM);
			pstm.setBigDecimal(2, codEmpresa);
			pstm.setString(3, serie);
			pstm.setBigDecimal(4, CODMODDOC_MDFE);

			ResultSet rset = pstm.executeQuery();

			// A missing numbering row is an error (CORE_E04837), not a number starting from zero.
			if (!rset.next()) {
				rset.close();
				throw SKError.registry(TSLevel.ERROR, "CORE_E04837", new Exception("Não existe numeração configurada para a empresa " + codEmpresa + " na serie " + serie + " e no modelo " + CODMODDOC_MDFE + "!"));
			}

			if (!ehOracle) {
				// Rewrites ULTCOD with its own value so that the row is held by this transaction's
				// write lock until the session ends.
				PreparedStatement pstmUpdVazio = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ? AND CODMODDOC = ?");
				pstmUpdVazio.setString(1, ARQUIVO_TGFNUM);
				pstmUpdVazio.setBigDecimal(2, codEmpresa);
				pstmUpdVazio.setString(3, serie);
				pstmUpdVazio.setBigDecimal(4, CODMODDOC_MDFE);
				pstmUpdVazio.executeUpdate();
				pstmUpdVazio.close();
			}

			int ultimo = rset.getInt(1);

			StringBuffer sqlBuf = new StringBuffer();

			// Looks at no more than 100 numbers of this trip, company and series at or above the
			// candidate, in ascending order.
			if (ehOracle) {
				sqlBuf.append("SELECT NUMMDFE FROM TGFMDFE MDFE, TGFVIAG VIAG WHERE MDFE.NUVIAG = VIAG.NUVIAG AND VIAG.CODEMP = ? AND VIAG.SERIE = ? AND VIAG.NUVIAG = ? AND MDFE.NUMMDFE ").append(" >= ? AND ROWNUM <= 100 ORDER BY 1");
			} else {
				sqlBuf.append("SELECT TOP 100 NUMMDFE FROM TGFMDFE MDFE, TGFVIAG VIAG WHERE MDFE.NUVIAG = VIAG.NUVIAG AND VIAG.CODEMP = ? AND VIAG.SERIE = ? AND VIAG.NUVIAG = ? AND MDFE.NUMMDFE ").append(" >= ? ORDER BY 1");
			}

			PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());

			ultimo++;

			// Avança o número enquanto já existir MDF-e com ele; para no primeiro número livre.
			confere:
			while (true) {
				pstmConfere.setBigDecimal(1, codEmpresa);
				pstmConfere.setString(2, serie);
				pstmConfere.setBigDecimal(3, vo.asBigDecimal("NUVIAG"));
				pstmConfere.setInt(4, ultimo);
				ResultSet rsetConfere = pstmConfere.executeQuery();
				if (!rsetConfere.next()) {
					break;
				} else {
					for (;;) {
						if (rsetConfere.getInt(1) == ultimo) {
							ultimo++;
							if (rsetConfere.next())
								continue;
							break;
						}
						break confere;
					}
					rsetConfere.close();
				}
			}
			pstmConfere.close();

			// Stores the chosen number as the new ULTCOD, so the next call starts after it.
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
			PersistenceException.throwMe(e);
			return null;
		} finally {
			JdbcWrapper.closeSession(conn);
		}

	}

	
	/**
	 * Verifica se tem controle de numeração configurado.
	 * @param vo
	 * @throws Exception
	 */
	public void validaControleNumeracao(DynamicVO vo) throws Exception {
		// Checks that a numbering configuration exists for the trip's company, series and the
		// manifest model, without reading or changing the counter. A missing CODEMP or SERIE fails
		// first.
		BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
		if (codEmpresa == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04838", new Exception("Código da Empresa não informado para a Viagem " + vo.asBigDecimal("NUVIAG")));
		}
		String serie = vo.asString("SERIE");
		if (serie == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04839", new Exception("Serie não informada para a Viagem " + vo.asBigDecimal("NUVIAG")));
		}
		
		// Any matching ControleNumeracao row is enough. An empty result raises CORE_E04840 with
		// the trip, company, series and model in the message.
		FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ? AND this.SERIE = ? AND this.CODMODDOC = ?");
		finderControleNumeracao.setOrderBy("this.CODMODDOC DESC");
		finderControleNumeracao.setFinderArguments(new Object[] { ARQUIVO_TGFNUM, codEmpresa, serie, CODMODDOC_MDFE });			
		finderControleNumeracao.setForUpdate(false);
		finderControleNumeracao.setMaxResults(-1);
		Collection<DynamicVO> c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
		
		if (c.isEmpty()) {
			StringBuffer msg = new StringBuffer();
			msg.append("Numeração não configurada para a Viagem ").append(vo.asBigDecimal("NUVIAG")); 
			msg.append("\nEmpresa: ").append(codEmpresa);
			msg.append("\nSérie: ").append(serie);
			msg.append("\nModelo: ").append(CODMODDOC_MDFE);
			msg.append("\nVerifique em Outras Opções > Controle de Numeração.");
			throw SKError.registry(TSLevel.ERROR, "CORE_E04840", new Exception(msg.toString()));
		}
	}

	/**
	 * Per delivery UF bucket shared by the grouping passes and by the manifest creation. It holds
	 * the notes, the collection UFs, the open manifests and the chosen collection UF.
	 */
	class NotasEntrega {

		/**
		 * Unique note numbers in first-seen order; addNotas rejects repeats.
		 */
		List<BigDecimal> notas = new ArrayList<BigDecimal>();
		/**
		 * Collection UFs as "code-sigla" keys, unique, in first-seen order.
		 */
		List<String> ufsColeta = new ArrayList<String>();
		BigDecimal seqMdfe;
		/**
		 * Open manifests found for this UF and trip; it stays null when there are none.
		 */
		Collection<PersistentLocalEntity> entityMdfe;
		BigDecimal codUfEntrega;
		BigDecimal codMunEntrega;
		BigDecimal codMunColeta;
		String siglaEntrega;
		/**
		 * The chosen collection UF code. It stays null until a choice is made or
		 * getUfColetaResolvida falls back to a default.
		 */
		BigDecimal ufColetaResolvida;

		public NotasEntrega() {
		}

		public void addNotas(BigDecimal nuNota) {
			if (notas != null && !notas.contains(nuNota)) {
				notas.add(nuNota);
			}
		}

		public void addUFsColeta(String chaveUf) {
			if (ufsColeta != null && !ufsColeta.contains(chaveUf)) {
				ufsColeta.add(chaveUf);
			}
		}

		public void addSeqMdfe(BigDecimal seqMdfe) {
			this.seqMdfe = seqMdfe;
		}

		public List<BigDecimal> getNotas() {
			return notas;
		}
		
		/**
		 * Turns each "code-sigla" key into a UF child whose data attribute holds the code and
		 * whose label attribute holds the sigla, under a UFSCOLETA element. This is the list the
		 * client chooses from.
		 */
		public Element getUfsCodAndSigla() throws Exception {
			Element ufs = new Element("UFSCOLETA");
			for(String chave: ufsColeta) {
				String[] dadosUF = chave.split("-");
				if(dadosUF != null) {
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

		public BigDecimal getCodMunEntrega() {
			return codMunEntrega;
		}

		public BigDecimal getCodMunColeta() {
			return codMunColeta;
		}

		public void setCodUfEntrega(BigDecimal codUfEntrega) {
			this.codUfEntrega = codUfEntrega;
		}

		public void setCodMunEntrega(BigDecimal codMunEntrega) {
			this.codMunEntrega = codMunEntrega;
		}

		public void setCodMunColeta(BigDecimal codMunColeta) {
			this.codMunColeta = codMunColeta;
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
		 * Lazily falls back to the code of the first collection UF, or to zero when there is none,
		 * and caches that value so later calls return the same result.
		 */
		public BigDecimal getUfColetaResolvida() {
			if(this.ufColetaResolvida == null){
				if(! ufsColeta.isEmpty()) {
					String[] uf = ufsColeta.iterator().next().split("-");
					this.ufColetaResolvida = new BigDecimal(uf[0]);
				}else
					ufColetaResolvida = BigDecimal.ZERO;
			}
			return ufColetaResolvida;
		}
		
	}

}
