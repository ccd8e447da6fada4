/*
 * Builds and maintains electronic cargo manifests (MDF-e rows of the Manifesto entity) for a load
 * order's trip. gerarManifesto groups the order's documents by delivery state, reuses an open
 * manifest for that state and trip or creates a new one, links each document through NotasMDF
 * rows, adds route states and accumulates gross weight. When a group has several pickup states and
 * no open manifest, the user may be asked through a conversation signal which one is the origin.
 * desvinculaNotasOrdemCargaMDFE reverses the link: it subtracts each document's weight, deletes
 * emptied manifests and clears the order's trip. gerarUltNumTGFNUM and validaControleNumeracao
 * work on the numbering row for model 58, and the inner NotasEntrega class carries one delivery
 * state's documents and pickup states from the grouping pass to the writing pass.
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
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.mdfe.ManifestoEletronicoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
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
 * Keeps one facade obtained at construction; the operations open and close their own JDBC
 * sessions, so the instance holds no other state between calls.
 */
public class ManifestoHelpper {
	/**
	 * Facade from EntityFacadeFactory.getDWFFacade(), set by the constructor and used for finders,
	 * entity creation and JDBC access.
	 */
	private EntityFacade dwfEntityFacade = null;
    /**
     * Value matched against the ARQUIVO column of TGFNUM and of ControleNumeracao to locate the
     * manifest numbering row.
     */
    private static final String ARQUIVO_TGFNUM = "TGFMDFE";
    /**
     * Document model code 58, used as CODMODDOC when reading, locking and updating the numbering
     * row.
     */
    private static final BigDecimal CODMODDOC_MDFE = BigDecimalUtil.valueOf(58L);
	/**
	 * Session property set to TRUE in JapeSession while documents are being unlinked from a load
	 * order, and reset to FALSE in that method's finally block.
	 */
	public static final String STATUS_DESVINCULANDO_OC = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.desvinculando.oc";
	/**
	 * Session property set to TRUE in JapeSession while gerarManifesto links documents, and reset
	 * to FALSE in its finally block.
	 */
	public static final String STATUS_VINCULANDO_OC = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.vinculando.oc";
	public static final String STATUS_CANCELANDO_MDFE = "br.com.meldaria.modelcore.comercial.ManifestoHelpper.cancelando.mdfe";
	public static final String MDFE_VALIDA_UF_ORIGEM_E_PERCURSO = "mdfe.valida.uf.origem.e.percurso";

    public ManifestoHelpper() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    }

    /**
     * Runs without a service context. No origin choice is sent to the user and the company-state
     * option stays off, so groups with several pickup states fall back to their first pickup
     * state.
     */
    public void gerarManifesto (DynamicVO ordemCarga) throws Exception {
    	gerarManifesto(ordemCarga,null);
    }

    /**
     * Works in two passes over one session. The first reads the order's documents from
     * queNotasMDFe.sql and groups them by delivery state into NotasEntrega, resolving the origin
     * where several pickup states exist. The second pass fills or creates one manifest per group
     * and links every document to it. Every caught exception goes to MGEModelException.throwMe,
     * and the finally block closes the JDBC session, lowers the linking flag and closes the Jape
     * session.
     */
    public void gerarManifesto (DynamicVO ordemCarga, ServiceContext ctx) throws Exception {
	    JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbcWrapper = null;
	    try {
	        hnd = JapeSession.open();
	        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	        jdbcWrapper.openSession();
	        // The flag is raised after both sessions are open and lowered in finally, so other
	        // code can read from the session during this call that a load order is being linked.
	        JapeSession.putProperty(STATUS_VINCULANDO_OC, Boolean.TRUE);

	        // Per-group weight accumulators: flags for kilogram ('01'), ton ('02') and other units
	        // seen, the unit last matched (initially '01') and the running total. Each group in
	        // the second pass resets them before use.
	        boolean temKG = false;
	        boolean temTON = false;
	        boolean temOutraUnidade = false;
	        String unidade = "01";
	
	        BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
	        DynamicVO manifestoVO;
	        // Holds the model code of the last document processed in a group. The weight
	        // conversion and the globalized CT-e check that run after the document loop both use
	        // that last value.
	        int codModDoc = 0;
	
	        // Maps each delivery state code to its group. Because this is a HashMap, the second
	        // pass visits the groups in no defined order.
	        Map<BigDecimal, NotasEntrega> mapNotasPorUFsEntrega = new HashMap<BigDecimal, NotasEntrega>();
	        NativeSql sql = new NativeSql(jdbcWrapper);
	        sql.loadSql(ManifestoHelpper.class, "queNotasMDFe.sql");
	        // The result must be scrollable because the loop looks one row ahead with next() and
	        // then steps back with previous().
	        sql.setScrollableResult(true);
	
	        //Parametrizando para pegar somnete os documentos para ser vinculados a ordem de carga
	        sql.removeSQLComment("INICIO SEM MDFE");
	        // removeSQLComment activates the block marked by that name in the loaded SQL. These
	        // two markers and the dialect marker below choose the variant of queNotasMDFe.sql that
	        // this method runs.
	        sql.removeSQLComment("BUSCA_ORDEM_CARGA");
	
	        sql.setNamedParameter("CODEMP",ordemCarga.asBigDecimalOrZero("CODEMP"));
	        sql.setNamedParameter("ORDEMCARGA",ordemCarga.asBigDecimalOrZero("ORDEMCARGA"));
	
	        // Dialect 0 gets the ROWNUM_ORACLE block and any other dialect gets the TOP_SQL block,
	        // matching each database's syntax for limiting rows.
	        if (jdbcWrapper.getDialect() == 0) {
	            sql.removeSQLComment("ROWNUM_ORACLE");
	        } else {
	            sql.removeSQLComment("TOP_SQL");
	        }
	        
	        
	        boolean usaUfEmpComoOrigMdfe = false;
	
	        // The company-state option is read only from the request body, so without a context it
	        // stays false.
	        if(ctx != null) {
	        	Element ocElement = ctx.getRequestBody().getChild("ordemCarga");
	        	usaUfEmpComoOrigMdfe = XMLUtils.getAttributeAsBoolean(ocElement, "usaUfEmpComoOrigMdfe");
	        }
	
	        Element dataSetUfsOrigem = null;
	        NotasEntrega notasUf = null;
	
	        String ufOrigemMDFe = null;
	
	        // When the option is on, the trip company's state becomes a preferred origin. It is
	        // stored as 'code-acronym' so it can be compared with the pickup keys built below;
	        // code 35 with acronym SP gives '35-SP'.
	        if(usaUfEmpComoOrigMdfe){
	        	//Verificar UF para representar a origem do MDF-e
	        	DynamicVO viagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[]{ordemCarga.asBigDecimal("NUVIAG")});
	        	BigDecimal codUFEmpViagem = viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODUF");
	        	if(codUFEmpViagem!=null){
	        		ufOrigemMDFe = codUFEmpViagem.toString();
	        		ufOrigemMDFe = ufOrigemMDFe +"-"+ viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
	        	}
	        }
	
	        Collection<PersistentLocalEntity> manifestos = null;
	        ResultSet rs =  sql.executeQuery();
	        int nroMdfe = 1;
	
	        // First pass: each row carries one document with its delivery state and pickup state.
	        while(rs.next()){
	            BigDecimal codUfEntrega = rs.getBigDecimal("CODUF_ENTREGA");
	
	            notasUf = mapNotasPorUFsEntrega.get(codUfEntrega);
	            // On the first row for a delivery state, the method creates the group and looks
	            // for an open manifest (STATUSMDFE '0') with the same final state on the same
	            // trip. The collection is kept only if it is non-empty, so getEntityMdfe() stays
	            // null otherwise.
	            if (notasUf == null) {
	            	notasUf = new NotasEntrega();
	            	mapNotasPorUFsEntrega.put(codUfEntrega, notasUf);
		            // buscando se existe manifesto com o status como aberto para a NOTA
		            manifestos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Manifesto", "this.UFFINAL = ? AND this.NUVIAG = ? AND this.STATUSMDFE = '0'", new Object[]{codUfEntrega,ordemCarga.asBigDecimal("NUVIAG")}));	

                    if (!manifestos.isEmpty()) {
                        notasUf.setEntityMdfe(manifestos);
                    }
                    
		            notasUf.setCodUfEntrega(codUfEntrega);
		            notasUf.setSiglaEntrega(rs.getString("UF_ENTREGA"));
	            } 
	            
	            // NotasEntrega ignores repeats, so a document number or pickup key that appears on
	            // several rows is stored only once.
	            notasUf.addNotas(rs.getBigDecimal("NUNOTA"));
	            // Pickup keys use the 'code-acronym' form, the same as ufOrigemMDFe;
	            // getUfsCodAndSigla and addUfsPercurso split them on '-'.
	            notasUf.addUFsColeta(rs.getBigDecimal("CODUF_COLETA")+"-"+rs.getString("UF_COLETA"));

                // Look-ahead: the cursor moves to the next row to decide whether the current row
                // closes its group. The rs.previous() at the end of the body moves it back, so the
                // while's next() then reads that row normally. When there is no next row,
                // previous() returns to the last row and the following next() ends the loop.
                boolean temRegistro = rs.next();
	            // The origin is resolved once per group, on the row taken as closing it, and only
	            // when the group has more than one pickup state and no open manifest to reuse. The
	            // current row counts as closing its group when there is no next row, or when the
	            // next row's delivery state is not yet in the map.
	            if (
                		notasUf != null && 
                		(!temRegistro || mapNotasPorUFsEntrega.get(rs.getBigDecimal("CODUF_ENTREGA")) == null ) && 
                		notasUf.getUfsColeta().size() > 1 && 
                		notasUf.getEntityMdfe() == null
                	){

	                //Usar a uf origem somemte caso exita mais de uma UF coleta
	                if(ufOrigemMDFe != null && notasUf.getUfsColeta().contains(ufOrigemMDFe)){
	                    // When the company state is among the pickup states it is used directly
	                    // and the user is not asked; '35-SP' resolves to 35.
	                    String[] uf = ufOrigemMDFe.split("-");
	                    notasUf.setUfColetaResolvida(new BigDecimal(uf[0]));
	                } else {
	                    // Otherwise the group is added to a dataset for the user to decide. The
	                    // dataset is created only when first needed, so it stays null when no
	                    // group needs a choice, and enviarSinalEscolhaUfOrigem branches on that.
	                    if(dataSetUfsOrigem == null){
	                        dataSetUfsOrigem = new Element("entities");
	                    }
	
	                    Element mdfeElem = new Element("entity");
	                    // NROMDFE numbers the pending choices 1, 2, 3 in the order the groups
	                    // close. Each entry also carries the delivery state and the UFSCOLETA list
	                    // built by getUfsCodAndSigla.
	                    XMLUtils.addContentElement(mdfeElem, "NROMDFE", nroMdfe++);
	                    XMLUtils.addContentElement(mdfeElem, "CODUFENTREGA", notasUf.getCodUfEntrega());
	                    XMLUtils.addContentElement(mdfeElem, "SIGLAUFENTREGA", notasUf.getSiglaEntrega());
	                    mdfeElem.addContent(notasUf.getUfsCodAndSigla());
	                    
	                    dataSetUfsOrigem.addContent(mdfeElem);
	                }
	            }

	            rs.previous();
	        }

	        // Called once after grouping, so all pending choices go out in a single signal. The
	        // origins it sets are read in the second pass through getUfColetaResolvida.
	        enviarSinalEscolhaUfOrigem(ctx, dataSetUfsOrigem, mapNotasPorUFsEntrega);

	        BigDecimal keyUFEntrega;

	        // Second pass: one manifest update or creation for each delivery state.
	        for (BigDecimal keyUFEntrega1 : mapNotasPorUFsEntrega.keySet()) {
	            temKG = false;
	            temTON = false;
	            temOutraUnidade = false;
	            unidade = "01";
	            pesoBrutoTotal = BigDecimal.ZERO;

	            // keyUFEntrega starts as the group's key. For a new manifest it may be replaced by
	            // the state taken from the CT-e XML or from the destination partner, and the last
	            // document processed decides the final state that is written.
	            keyUFEntrega = keyUFEntrega1;
	
	            notasUf = mapNotasPorUFsEntrega.get(keyUFEntrega);
	            manifestos = notasUf.getEntityMdfe();
	
		        // A fresh default VO is created even when open manifests exist. In that case it
		        // only receives IRINNAVIO and is then replaced by each existing manifest's VO.
		        manifestoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Manifesto");

                //PEGA IRIN DO NAVIO DOS CT-e DAS NOTAS
                ResultSet rsIRIN = null;
                NativeSql sqlIRIN = null;
                try {
                    sqlIRIN = new NativeSql(jdbcWrapper);
                    sqlIRIN.loadSql(ManifestoHelpper.class, "queValidaIRINPorNotas.sql");
                    // The ${marcacao} marker in the SQL is replaced by an IN clause over the
                    // group's document numbers on CAB.NUNOTA.
                    StringUtils.replaceString("${marcacao}",SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasUf.getNotas()),sqlIRIN.getSqlBuf(),false);
                    rsIRIN = sqlIRIN.executeQuery();

					// QTDCOUNT decides the outcome. Greater than 1 raises CORE_E04831 and aborts
					// the whole generation; exactly 1 copies IRINNAVIO into the manifest VO; 0, or
					// no row at all, leaves it unset.
					if(rsIRIN.next()) {
					    if(rsIRIN.getInt("QTDCOUNT") > 1) {
					        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04831", new Exception("Existem documentos de CT-e que contêm o IRIN do navio diferentes entre si. O IRIN do navio de todos os documentos de CT-e da ordem de precisa ser o mesmo."));
					    } else if(rsIRIN.getInt("QTDCOUNT") == 1) {
					        String campoIrin = rsIRIN.getString("IRINNAVIO");
					        manifestoVO.setProperty("IRINNAVIO",campoIrin);
					    }
					}
                }
                finally{
                    // Released in finally, so an error from the IRIN check does not leave the
                    // statement or the result set open.
                    NativeSql.releaseResources(sqlIRIN);
                    JdbcUtils.closeResultSet(rsIRIN);
                }

	            for (BigDecimal nota : notasUf.getNotas()) {
	                // The document's unit-of-measure rows; only models 8 and 57 read them.
	                Collection<DynamicVO> itensUnidadeMedCabVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", new Object[]{nota}));
	
	                DynamicVO cabecalhoNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nota});
			        DynamicVO complementoParcVO = null;
			        // The issuer's complement is optional. A FinderException leaves
			        // complementoParcVO null, which the model 8 branch below handles the same way
			        // as a missing delivery city.
			        try {
				        complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabecalhoNotaVO.asBigDecimal("CODPARC")});
                    } catch (FinderException ignore) {}
	                DynamicVO topVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");
	                DynamicVO parceiroVO = null;
	                DynamicVO unidadeFederativaVO = null;
	                DynamicVO buscaUf = null;
	                DynamicVO arquivoCTeVO = null;
	
	                codModDoc = topVO.asInt("CODMODDOC");
	
	                // For models 8 and 57 the weight comes from the unit rows: '01' is summed as
	                // kilograms, '02' as tons, and any other unit only sets temOutraUnidade.
	                // unidade is reset to empty for each document and ends as the unit of its last
	                // matched row. For example, rows 01/1200 and 01/800 give 2000 with unidade
	                // '01', while rows 01/1200 and 02/2 set both flags and the total is later
	                // blanked.
	                if ((8 == codModDoc) || (57 == codModDoc)) {
	                    unidade = "";
	                    for (DynamicVO unidadesVO : itensUnidadeMedCabVO) {
	                        if ("01".equals(unidadesVO.asString("UNMED"))) {
	                            unidade = "01";
	                            temKG = true;
	                            pesoBrutoTotal = pesoBrutoTotal.add(unidadesVO.asBigDecimal("QTDMED"));  //em Kg(1)
	                        } else if ("02".equals(unidadesVO.asString("UNMED"))) {
	                            unidade = "02";
	                            temTON = true;
	                            pesoBrutoTotal = pesoBrutoTotal.add(unidadesVO.asBigDecimal("QTDMED"));  //em Ton(2)
	                        } else {
	                            temOutraUnidade = true;
	                        }
	                    }
	                } else {
	                    // Other models add the header's PESOBRUTO (zero when null) without
	                    // touching the unit flags, so unidade keeps its current value.
	                    pesoBrutoTotal = pesoBrutoTotal.add(cabecalhoNotaVO.asBigDecimalOrZero("PESOBRUTO")); // NFs não contem pesoliq ou bruto na unidade de medida
	                }
	
	                // The delivery state is recomputed per document only when a new manifest will
	                // be created; when an open manifest is reused, the group key stays.
	                if ((manifestos == null) || manifestos.isEmpty()) {
	                    // For a CT-e, the final state comes from UFFim under infCte/ide in the
	                    // stored XML and is looked up by acronym in UnidadeFederativa. If no state
	                    // matches, keyUFEntrega keeps its previous value. Any failure while
	                    // reading or parsing is reported as CORE_E04832.
	                    if (57 == codModDoc) {
	                        try {
	                            arquivoCTeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", new Object[]{nota});
	                            char[] config = arquivoCTeVO.asClob("XML");
	
	                            Document doc = XMLUtils.buildDocumentFromString(new String(config));
	                            Element rootElem = doc.getRootElement();
	
	                            Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//infCte");
	                            Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement, ".//ide");
	
	                            String ufCte = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//UFFim").getText());
	
	                            FinderWrapper finderUf = new FinderWrapper("UnidadeFederativa", "this.UF = ?", new Object[]{ufCte});
	                            Collection<DynamicVO> ufs = dwfEntityFacade.findByDynamicFinderAsVO(finderUf);
	
	                            if (!ufs.isEmpty()) {
                                    buscaUf = ufs.iterator().next();
                                    keyUFEntrega = buscaUf.asBigDecimal("CODUF");
                                }
	                        } catch (Exception e) {
	                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04832", new Exception("Nao foi possivel buscar a UFFim no XML do CT-e."));
	                        }
	                    } else if (8 == codModDoc) {
	                        // For model 8, the state comes from the issuer complement's city when
	                        // that complement has a delivery city. Otherwise it comes from the
	                        // destination partner: its complement is tried first, and the Parceiro
	                        // record is used if that lookup or its navigation throws.
	                        if ((complementoParcVO == null) || (complementoParcVO.asBigDecimal("CODCIDENTREGA") == null)) {
		                        if ((cabecalhoNotaVO.asBigDecimal("CODPARCDEST") != null)) {
	                                try {
	                                complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[]{cabecalhoNotaVO.asBigDecimal("CODPARCDEST")});
	                                unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
                                    } catch (Exception ignore) {
		                            parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabecalhoNotaVO.asBigDecimal("CODPARCDEST")});
		                            unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
                                    }
		                        } else {
		                            parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{cabecalhoNotaVO.asBigDecimal("CODPARCDEST")});
		                            unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
		                        }
		                    } else {
			                    unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
		                    }
	
	                        keyUFEntrega = unidadeFederativaVO.asBigDecimal("CODUF");
	                    }
	                }
	            }
	
	            // For existing open manifests of this state and trip, each one receives the
	            // group's route states, document links and weight.
	            if ((manifestos != null) && !manifestos.isEmpty()) {
	                for (PersistentLocalEntity manifestoEntity : manifestos) {
	                    manifestoVO = (DynamicVO) manifestoEntity.getValueObject();
	
	                    addUfsPercurso(notasUf, manifestoVO);
	
	                    // Não será possível incluir CT-e globalizado em combinação com outro CT-e não globalizado do mesmo MDF-e.
	                    validarCTeGlobalizado(notasUf.getNotas(), codModDoc);
	
	                    // Set before each batch of NotasMDF inserts, in both branches; this method
	                    // does not clear it.
	                    JapeSession.putProperty("br.com.meldaria.criacao.viagem.pela.oc", true);
	                    for (BigDecimal nunota : notasUf.getNotas()) {
	                        DynamicVO notasMDFVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasMDF");
	
	                        // Each link row ties the document to the manifest through SEQMDFE and
	                        // NUVIAG.
	                        notasMDFVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
	                        notasMDFVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
	                        notasMDFVO.setProperty("NUNOTA", nunota);
	
	                        dwfEntityFacade.createEntity("NotasMDF", (EntityVO) notasMDFVO);
	                    }
	
	                    // The weight is blanked when kilograms and tons were mixed or an unknown
	                    // unit appeared. A model 8 group in tons is converted to kilograms, so 2.5
	                    // t becomes 2500. The group total is added to the manifest's only when
	                    // both use the same unit; otherwise UNMED and PESOBRUTOTOT are both
	                    // cleared. For example, a manifest at '01' with 3000 plus a group of 2000
	                    // in '01' gives 5000.
	                    if (((temKG == true) && (temTON == true)) || temOutraUnidade) {
	                        manifestoVO.setProperty("UNMED", "");
	                        manifestoVO.setProperty("PESOBRUTOTOT", "");
	                    } else {
	                        if (unidade.equals("02") && (8 == codModDoc))
	                        {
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
	
                        // setValueObject writes the changed manifest back through its entity.
                        manifestoEntity.setValueObject((EntityVO) manifestoVO);
	                }
	            } else {
		        	// New manifest: the same unit rules apply, but the group total is stored
		        	// directly. For example, kilogram rows summing to 2000 give UNMED '01' and
		        	// PESOBRUTOTOT 2000.
		        	if (((temKG == true) && (temTON == true)) || temOutraUnidade) {
			            manifestoVO.setProperty("UNMED", "");
			            manifestoVO.setProperty("PESOBRUTOTOT", "");
		            } else {
			            if ((unidade.equals("02")) && (8 == codModDoc))
			            {
			                unidade = "01";
			                pesoBrutoTotal = pesoBrutoTotal.multiply(new BigDecimal(1000));
			            }
	
			            manifestoVO.setProperty("UNMED", unidade);
			            manifestoVO.setProperty("PESOBRUTOTOT", pesoBrutoTotal);
		            }
	
		        	// UFINICIAL comes from the user's choice, from the company state, or by
		        	// default from the first pickup state (zero when there is none), all through
		        	// getUfColetaResolvida.
		        	manifestoVO.setProperty("UFINICIAL", notasUf.getUfColetaResolvida());
		            manifestoVO.setProperty("UFFINAL", keyUFEntrega);
		            manifestoVO.setProperty("NUVIAG", ordemCarga.asBigDecimal("NUVIAG"));
	                // The number stays 0 and the status is '0', the status the open-manifest
	                // finder above looks for. A later run on the same trip and final state can
	                // therefore reuse this manifest.
	                manifestoVO.setProperty("NUMMDFE", new BigDecimal(0));
	                manifestoVO.setProperty("STATUSMDFE", "0");
	                manifestoVO.setProperty("TIPEMISS", "1");
	                manifestoVO.setProperty("DHEMISS", new Timestamp(System.currentTimeMillis()));
	
	                // Route states and link rows are written after createEntity, and both take
	                // SEQMDFE from manifestoVO.
	                dwfEntityFacade.createEntity("Manifesto", (EntityVO) manifestoVO);

	                addUfsPercurso(notasUf, manifestoVO);
	                // Não será possível incluir CT-e globalizado em combinação com outro CT-e não globalizado do mesmo MDF-e.
	                validarCTeGlobalizado(notasUf.getNotas(), codModDoc);
	
	                JapeSession.putProperty("br.com.meldaria.criacao.viagem.pela.oc", true);
	                for (BigDecimal nunota : notasUf.getNotas()) {
	                    DynamicVO NotasMDFVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasMDF");
	
	                    NotasMDFVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
	                    NotasMDFVO.setProperty("NUNOTA", nunota);
	                    NotasMDFVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
	
	                    dwfEntityFacade.createEntity("NotasMDF", (EntityVO) NotasMDFVO);
	                }
	            }
	        }
	    } catch (Exception e) {
	        // Every caught exception, including the cancellation and choice errors from the signal
	        // exchange, is passed to MGEModelException.throwMe.
	        MGEModelException.throwMe(e);
	    } finally {
	    	JdbcWrapper.closeSession(jdbcWrapper);
	        JapeSession.putProperty(ManifestoHelpper.STATUS_VINCULANDO_OC, Boolean.FALSE);
	        JapeSession.close(hnd);
	    }
    }

	/**
	 * Acts only when the context has a conversation handler. With choices pending, it sends the
	 * dataset in signal 'manifesto.documentos.ufs.change.origem' and waits up to 60000 ms (one
	 * minute) for the ok or cancel reply. A timeout resets the context and throws
	 * ServiceCanceledException; cancel, or any other signal name, raises CORE_E04834 with the
	 * matching message; ok sets the chosen origin on each listed group. With nothing to choose, it
	 * terminates the handler with 1 and still sends the signal, without data.
	 */
	private void enviarSinalEscolhaUfOrigem(ServiceContext ctx, Element dataSetUfsOrigem, Map<BigDecimal, NotasEntrega> mapNotasUf) throws Exception{
		ConversationHandler chnd = ctx != null ? ctx.getConversationHandler() : null;
		if(chnd != null){
			ConversationSignal signalChooseOrigem = new ConversationSignal("manifesto.documentos.ufs.change.origem");
			if(dataSetUfsOrigem != null){
				signalChooseOrigem.putData("dataset", XMLUtils.elementToString(dataSetUfsOrigem));
				chnd.sendClientSignal(signalChooseOrigem);

				ConversationSignal signal = chnd.aceptSignalFromClient("manifesto.documentos.ufs.change.origem.ok, manifesto.documentos.ufs.change.origem.cancelar", 60000L);

				String msgErro = "Usário demorou a escolher UF, processo foi finalizado.";

				if(signal == null){
                    ctx.reset();
					throw new ServiceCanceledException();
				} else if (!"manifesto.documentos.ufs.change.origem.ok".equals(signal.getName())) {
					if("manifesto.documentos.ufs.change.origem.cancelar".equals(signal.getName())){
						msgErro = "Processo cancelado pelo usuário.";
					}
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04834", new IllegalStateException(msgErro));
				} else {
					// Each returned record names a delivery state and the chosen pickup code. The
					// delivery code selects the group built in the first pass.
					List<Element> mdfes = (List<Element>) signal.getData("records");
					for(Element mdfeElem : mdfes) {
						BigDecimal codUFEntrega = XMLUtils.getContentChildAsBigDecimal(mdfeElem, "CODUFENTREGA");
						NotasEntrega notas = mapNotasUf.get(codUFEntrega);

						BigDecimal codUFColeta = XMLUtils.getContentChildAsBigDecimal(mdfeElem, "UFSCOLETA");
						notas.setUfColetaResolvida(codUFColeta);
					}
				}
			} else {
				chnd.terminate(1);
				chnd.sendClientSignal(signalChooseOrigem);			
			}
		}
	}

	/**
	 * Adds a UFsPercurso row for each pickup state of the group, skipping the manifest's initial
	 * and final states and, when route rows already exist, any state already among them. The
	 * existing states are read once, before the loop. For example, UFINICIAL 35, UFFINAL 41 and
	 * pickups 35-SP and 31-MG with no route rows add only 31. A PersistenceException ends the
	 * method without propagating, and rows already created stay in place.
	 */
	private void addUfsPercurso(NotasEntrega notasUf, DynamicVO manifestoVO) throws Exception{
		DynamicVO ufsPercursoVO = null;

		try {
			Collection<DynamicVO> ufsPercursoVOs = manifestoVO.asCollection("UFsPercurso");
			List<BigDecimal> ufsExistentePercurso = new ArrayList<BigDecimal>(); 

			if(!ufsPercursoVOs.isEmpty()){
				for(DynamicVO ufPercurso : ufsPercursoVOs){
					ufsExistentePercurso.add(ufPercurso.asBigDecimal("CODUF"));
				}
			}

			for (String ufsColeta : notasUf.getUfsColeta()) {
				String[] ufOrigDoc = ufsColeta.split("-");
				BigDecimal codUF = new BigDecimal(ufOrigDoc[0]);

				// The left part reduces to "existing route rows contain codUF"; the right part
				// compares codUF with the manifest's initial and final states.
				if ((!ufsExistentePercurso.isEmpty() && (ufsExistentePercurso.isEmpty() || ufsExistentePercurso.contains(codUF))) ||
					(manifestoVO.asBigDecimal("UFINICIAL").compareTo(codUF) == 0 ||
					manifestoVO.asBigDecimal("UFFINAL").compareTo(codUF) == 0)) {
					continue;
				}

				ufsPercursoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UFsPercurso");
				ufsPercursoVO.setProperty("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
				ufsPercursoVO.setProperty("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
				ufsPercursoVO.setProperty("CODUF", codUF);
				// ORDEM is computed for each new row from the trip and manifest keys by
				// ManifestoEletronicoUtils.getOrdemPercurso.
				ufsPercursoVO.setProperty("ORDEM", ManifestoEletronicoUtils.getOrdemPercurso(manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE")));

				dwfEntityFacade.createEntity("UFsPercurso", (EntityVO) ufsPercursoVO);
			}
		} catch(PersistenceException e) {}
	}
    
    /**
     * Unlinks every document that queRemoveNotasMDFe.sql returns for the company and load order,
     * and the steps must run in this order. Each weight is subtracted before its NotasMDF row is
     * removed, because the subtraction reads the manifest through that row. The trip's manifests
     * with status '0' or '4' are deleted only after all links are gone, so the NOT EXISTS check
     * sees them empty. Last, the load order loses its trip. Errors go through
     * MGEModelException.throwMe, and the finally block closes the sessions and lowers the
     * unlinking flag.
     */
    public void desvinculaNotasOrdemCargaMDFE(BigDecimal ordemCarga, BigDecimal codEmp, BigDecimal nuViagem) throws MGEModelException {
    	JapeSession.SessionHandle hnd = null;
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
	
	    	ResultSet rs =  sql.executeQuery();
	
	    	while(rs.next()){
                // The finder matches on NUNOTA alone, so every NotasMDF row of the document, in
                // any manifest, is adjusted and removed.
                FinderWrapper finderNotasMDF = new FinderWrapper("NotasMDF", "this.NUNOTA = ?", new Object[]{rs.getBigDecimal("NUNOTA")});

                Collection<?> notasManifesto = dwfEntityFacade.findByDynamicFinder(finderNotasMDF);	    		

	    		Iterator<?> ite = notasManifesto.iterator();

	            while(ite.hasNext()) {
                    PersistentLocalEntity notaMdfeEntity = (PersistentLocalEntity) ite.next();
                    DynamicVO notaMdfeVO = (DynamicVO) notaMdfeEntity.getValueObject();
	            	// Descontar do peso toal do manifesto o peso da nota sendo removida
	                subtraiPesoNotaRemovidaMdfe(notaMdfeVO);
	                notaMdfeEntity.remove();
	            }
	    	}
	
	    	// Selects this trip's manifests with status '0' or '4' that no longer have any
	    	// NotasMDF row.
	    	NativeSql sqlNaoTemNotas = new NativeSql(jdbcWrapper);
	    	sqlNaoTemNotas.appendSql(" SELECT MDF.SEQMDFE AS SEQMDFE, MDF.NUVIAG AS NUVIAG ");
	    	sqlNaoTemNotas.appendSql(" FROM TGFVIAG VIAG, TGFMDFE MDF ");
	    	sqlNaoTemNotas.appendSql(" WHERE MDF.NUVIAG = VIAG.NUVIAG ");
	    	sqlNaoTemNotas.appendSql("   AND VIAG.NUVIAG = :NUVIAG ");
	    	sqlNaoTemNotas.appendSql("   AND MDF.STATUSMDFE IN ('0','4') ");
	    	sqlNaoTemNotas.appendSql("   AND (NOT EXISTS (SELECT 1 FROM TGFNMDFE NMDFE WHERE VIAG.NUVIAG = NMDFE.NUVIAG AND NMDFE.SEQMDFE = MDF.SEQMDFE)) ");
	    	
	    	sqlNaoTemNotas.cleanParameters();
	    	sqlNaoTemNotas.setNamedParameter("NUVIAG", nuViagem);
	    	
	    	ResultSet rsNaoTemNotas = sqlNaoTemNotas.executeQuery();
	    	
			while(rsNaoTemNotas.next()){
	    		dwfEntityFacade.removeByCriteria(new FinderWrapper("Manifesto", "this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[]{rsNaoTemNotas.getBigDecimal("SEQMDFE"),rsNaoTemNotas.getBigDecimal("NUVIAG")}));
	        }
			rsNaoTemNotas.close();
	
    	    // The load order is keyed by company and order number; clearing NUVIAG detaches it
    	    // from the trip.
    	    PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp,ordemCarga});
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
     * Adds one document's weight to its manifest, found by trip and sequence. The manifest is read
     * as a VO and written back through its entity only when the weight is positive, so a zero
     * weight leaves the row untouched.
     */
    public void adicionaPesoNotaMdfe(DynamicVO notaMdfeVO) throws Exception, PersistenceException {
    	DynamicVO mdfeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto", new Object[]{notaMdfeVO.asBigDecimal("NUVIAG"),notaMdfeVO.asBigDecimal("SEQMDFE")});

        BigDecimal pesoBrutoNota = calculaPesoNota(notaMdfeVO, mdfeVO);

		if (pesoBrutoNota.doubleValue() > 0.0) {
            mdfeVO.setProperty("PESOBRUTOTOT", (mdfeVO.asBigDecimalOrZero("PESOBRUTOTOT")).add(pesoBrutoNota));

            PersistentLocalEntity mdfeEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[]{mdfeVO.asBigDecimal("NUVIAG"),mdfeVO.asBigDecimal("SEQMDFE")});
            mdfeEntity.setValueObject((EntityVO) mdfeVO);
        }
    }

	/**
	 * Counterpart of adicionaPesoNotaMdfe. It reaches the manifest through the link's Manifesto
	 * relation and clamps the result at zero; a total of 1000 minus 1200 is stored as 0.
	 */
	public void subtraiPesoNotaRemovidaMdfe (DynamicVO notaMdfeVO) throws Exception, PersistenceException {
		DynamicVO mdfeVO = notaMdfeVO.asDymamicVO("Manifesto");

        BigDecimal pesoBrutoNotaRemovida = calculaPesoNota(notaMdfeVO, mdfeVO);

		if (pesoBrutoNotaRemovida.doubleValue() > 0.0) {
            mdfeVO.setProperty("PESOBRUTOTOT", (mdfeVO.asBigDecimalOrZero("PESOBRUTOTOT").subtract(pesoBrutoNotaRemovida)));
            if (mdfeVO.asDouble("PESOBRUTOTOT") < 0.0) {
				mdfeVO.setProperty("PESOBRUTOTOT", BigDecimal.ZERO);
			}

            PersistentLocalEntity mdfeEntity = dwfEntityFacade.findEntityByPrimaryKey("Manifesto", new Object[]{mdfeVO.asBigDecimal("NUVIAG"), mdfeVO.asBigDecimal("SEQMDFE")});
            mdfeEntity.setValueObject((EntityVO) mdfeVO);
        }

	}

	/**
	 * Converts one document's weight into the manifest's unit. It returns zero when the manifest
	 * total is not positive or the manifest has no unit. For models 8 and 57 it sums the unit
	 * rows, converting tons to kilograms by multiplying by 1000 and kilograms to tons by dividing
	 * by 1000 with BigDecimalUtil.MATH_CTX; a ton manifest with a 1500 kg row gives 1.5. For other
	 * models the header's PESOBRUTO is taken as kilograms.
	 */
	private BigDecimal calculaPesoNota(DynamicVO notaMdfeVO, DynamicVO mdfeVO) throws Exception {
    	BigDecimal pesoBrutoNota = BigDecimal.ZERO;

    	if (mdfeVO.asDouble("PESOBRUTOTOT") > 0.0 && mdfeVO.asString("UNMED") != null) {
            DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{notaMdfeVO.asBigDecimal("NUNOTA")});
            int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");

            if ((8 == codModDoc) || (57 == codModDoc)) {
				Collection<?> itensUnidadeMedCabVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", new Object[]{notaVO.asBigDecimal("NUNOTA")}));	
        		Iterator<?> ite2 = itensUnidadeMedCabVO.iterator();
        		DynamicVO unidadesVO;

                //Soma os pesos convertidos para a unidade de medida do MDF-e
                while (ite2.hasNext()) {
                    unidadesVO = (DynamicVO) ite2.next();

                    if (mdfeVO.asString("UNMED").equals(unidadesVO.asString("UNMED"))) {
                        pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED"));
                    } else if ("01".equals(mdfeVO.asString("UNMED")) && "02".equals(unidadesVO.asString("UNMED"))) { //--MDF-e em KG e qtd em TON: converte para KG
                        pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED").multiply(BigDecimal.valueOf(1000L)));
                    } else if (("02".equals(mdfeVO.asString("UNMED")) && "01".equals(unidadesVO.asString("UNMED")))) { //--MDF-e em TON e qtd em KG: converte para TON
                        pesoBrutoNota = pesoBrutoNota.add(unidadesVO.asBigDecimalOrZero("QTDMED").divide(BigDecimal.valueOf(1000L), BigDecimalUtil.MATH_CTX));
                    } else {//--unidade diferente de KG e TON, não irá atribuir nenhum valor ao peso da nota
                        pesoBrutoNota = BigDecimal.ZERO;

						return pesoBrutoNota;
                    }

				}
            } else {    //NFs não contem pesoliq ou bruto na unidade de medida
                // A manifest unit other than '01' or '02' leaves the weight at zero.
                if ("01".equals(mdfeVO.asString("UNMED"))) {
                    pesoBrutoNota = pesoBrutoNota.add(notaVO.asBigDecimalOrZero("PESOBRUTO"));
                } else if ("02".equals(mdfeVO.asString("UNMED"))) {
                    pesoBrutoNota = pesoBrutoNota.add(notaVO.asBigDecimalOrZero("PESOBRUTO").divide(BigDecimal.valueOf(1000L), BigDecimalUtil.MATH_CTX));
                }
            }

        }
        return pesoBrutoNota;
    }
    
    /**
     * Reserves the next manifest number for the trip's company and series. It locks the TGFNUM
     * row, starts from ULTCOD + 1, skips numbers already used by this trip's manifests, stores the
     * result back as ULTCOD and returns it. All of this runs on one session opened here and closed
     * in finally, and errors go through PersistenceException.throwMe.
     */
    public BigDecimal gerarUltNumTGFNUM(DynamicVO vo) throws PersistenceException {
        JdbcWrapper conn = null;
        // A local facade from the factory shadows the field for this method.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            conn = dwfEntityFacade.getJdbcWrapper();
            conn.openSession();
            BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
            if (codEmpresa == null) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04835", new PersistenceException("Código da Empresa não informado"));
            }
            String serie = vo.asString("SERIE");
            if (serie == null) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04836", new PersistenceException("Serie não informada"));
            }
            // buscar o ultimo no TGFNUM
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT T.ULTCOD FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ? AND T.SERIE = ? AND T.CODMODDOC = ?");
            // Dialect 0 takes FOR UPDATE on the read and ROWNUM below; other dialects take TOP
            // below and lock through the update that follows the read.
            boolean ehOracle = conn.getDialect() == 0;
            if (ehOracle) {
				// no oracle bloqueia o registro para que outros nao o leiam.
                sql.append(" FOR UPDATE");
			}
            PreparedStatement pstm = null;
            if (ehOracle) {
				pstm = conn.getPreparedStatementForSearch(sql.toString());
			}
            else {
				pstm = conn.getPreparedStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			}
            pstm.setString(1, ARQUIVO_TGFNUM);
            pstm.setBigDecimal(2, codEmpresa);
            pstm.setString(3, serie);
            pstm.setBigDecimal(4, CODMODDOC_MDFE);
            ResultSet rset = pstm.executeQuery();
            // Raises CORE_E04837 when there is no numbering row for model 58 with this company and
            // series.
            if (!rset.next()) {
                rset.close();
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04837", new Exception("Não existe numeração configurada para a empresa " + codEmpresa + " na serie " + serie + " e no modelo 58!"));
            }
            if (!ehOracle) {
            	// nos demais bancos, update sem alteracao para bloquear o registro
                PreparedStatement pstmUpdVazio = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ? AND CODMODDOC = ?");
                pstmUpdVazio.setString(1, ARQUIVO_TGFNUM);
                pstmUpdVazio.setBigDecimal(2, codEmpresa);
                pstmUpdVazio.setString(3, serie);
                pstmUpdVazio.setBigDecimal(4, CODMODDOC_MDFE);
                pstmUpdVazio.executeUpdate();
                pstmUpdVazio.close();
            }
            // ULTCOD is the last number handed out, so the first candidate is one above it.
            int ultimo = rset.getInt(1);
            StringBuffer sqlBuf = new StringBuffer();
            if (ehOracle) {
                // Reads up to 100 numbers of this trip at or above the candidate, in ascending
                // order, so the loop can walk a run of consecutive numbers already in use.
                sqlBuf.append("SELECT NUMMDFE FROM TGFMDFE MDFE, TGFVIAG VIAG WHERE MDFE.NUVIAG = VIAG.NUVIAG AND VIAG.CODEMP = ? AND VIAG.SERIE = ? AND VIAG.NUVIAG = ? AND MDFE.NUMMDFE ").append(" >= ? AND ROWNUM <= 100 ORDER BY 1");
            }
            else {
                sqlBuf.append("SELECT TOP 100 NUMMDFE FROM TGFMDFE MDFE, TGFVIAG VIAG WHERE MDFE.NUVIAG = VIAG.NUVIAG AND VIAG.CODEMP = ? AND VIAG.SERIE = ? AND VIAG.NUVIAG = ? AND MDFE.NUMMDFE ").append(" >= ? ORDER BY 1");
            }
            PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());
            ultimo++;
            // For example, ULTCOD 10 with trip numbers 11, 12 and 14: candidate 11 matches, 12
            // matches, then 14 differs from 13, so 13 is chosen. A page that is consecutive to its
            // end reruns the query from the new candidate, and an empty page ends the search.
            confere: while (true) {
                pstmConfere.setBigDecimal(1, codEmpresa);
                pstmConfere.setString(2, serie);
                pstmConfere.setBigDecimal(3, vo.asBigDecimal("NUVIAG"));
                pstmConfere.setInt(4, ultimo);
                ResultSet rsetConfere = pstmConfere.executeQuery();
                if (!rsetConfere.next()) {
					break;
				}
                do {
                    if (rsetConfere.getInt(1) != ultimo) {
						break confere;
					}
                    ultimo++;
                } while (rsetConfere.next());
                rsetConfere.close();
            }
            pstmConfere.close();
            // Stores the chosen number as the new ULTCOD, in the same session as the locking read.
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
        } finally {
            JdbcWrapper.closeSession(conn);
        }
        return null;
    }
    
    /**
     * Checks, without locking, that a ControleNumeracao row exists for the trip's company, series
     * and model 58, and raises CORE_E04840 listing trip, company, series and model when it does
     * not. A missing company or series fails earlier with CORE_E04838 or CORE_E04839.
     */
    public void validaControleNumeracao(DynamicVO vo) throws Exception {
    	BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
        if (codEmpresa == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04838", new Exception("Código da Empresa não informado para a Viagem " + vo.asBigDecimal("NUVIAG")));
        }
        
        String serie = vo.asString("SERIE");
        if (serie == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04839", new Exception("Serie não informada para a Viagem " + vo.asBigDecimal("NUVIAG")));
        }
        
        FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ? AND this.SERIE = ? AND this.CODMODDOC = ?");
    	finderControleNumeracao.setOrderBy("this.CODMODDOC DESC");
    	finderControleNumeracao.setFinderArguments(new Object[]{ARQUIVO_TGFNUM, codEmpresa, serie, CODMODDOC_MDFE});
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
	
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04840", new Exception(msg.toString()));
        }
    }

	/**
	 * One delivery state's group, filled in the first pass of gerarManifesto and read in the
	 * second. It is an inner (non-static) class, so it is created from a ManifestoHelpper
	 * instance.
	 */
	class NotasEntrega {
        /**
         * Document numbers without duplicates, in first-seen order.
         */
        List<BigDecimal> notas = new ArrayList<BigDecimal>();
        /**
         * Pickup states as 'code-acronym' keys, without duplicates, in first-seen order; the first
         * one is the default origin.
         */
        List<String> ufsColeta = new ArrayList<String>();
        BigDecimal seqMdfe;
        /**
         * Open manifests found for this state and trip, or null when there are none; null selects
         * creation in the second pass.
         */
        Collection<PersistentLocalEntity> entityMdfe;
        BigDecimal codUfEntrega;
        String siglaEntrega;
        /**
         * Origin state code chosen from the company state or by the user; filled in on first read
         * when still null.
         */
        BigDecimal ufColetaResolvida;

        public NotasEntrega () {}

        public void addNotas (BigDecimal nuNota){
            if (notas != null && !notas.contains(nuNota)) {
            	notas.add(nuNota);
            }
        }

        public void addUFsColeta (String chaveUf) {
            if(ufsColeta != null && !ufsColeta.contains(chaveUf)){
            	ufsColeta.add(chaveUf);
            }
        }

        public void addSeqMdfe (BigDecimal seqMdfe) {
        	this.seqMdfe = seqMdfe;
        }

        public List<BigDecimal> getNotas () {
        	return notas;
        }

        /**
         * Builds the UFSCOLETA element sent to the client, with one UF child per pickup key
         * carrying the code in 'data' and the acronym in 'label'; '31-MG' gives data 31 and label
         * MG.
         */
        public Element getUfsCodAndSigla () throws Exception {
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
        
        public List<String> getUfsColeta () {
        	return ufsColeta;
        }

        public BigDecimal getSeqMdfe () {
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
            ufColetaResolvida = ufColeta;
        }

        /**
         * Falls back to the code of the first pickup key, or to zero when there are no pickup
         * states, and caches that value, so afterwards only setUfColetaResolvida can change it.
         */
        public BigDecimal getUfColetaResolvida() {
        	if(ufColetaResolvida == null){
        		if(!ufsColeta.isEmpty()){
					String[] uf = ufsColeta.iterator().next().split("-");
					ufColetaResolvida = new BigDecimal(uf[0]);
				} else {
					ufColetaResolvida = BigDecimal.ZERO;
        		}
				}

        	return ufColetaResolvida;
        }
    }

		/**
		 * Runs only for models 8 and 57 with a non-empty list. It replaces ${NOTAS} with an IN
		 * clause on NUNOTA and raises CORE_E04841 if the query returns any row. It opens its own
		 * session on the facade and closes it, along with the statement and result set, in
		 * finally.
		 */
		private void validarCTeGlobalizado(List<BigDecimal> notas, int codModDoc) throws Exception {
			// Não será possível incluir CT-e globalizado em combinação com outro CT-e
			// não globalizado do mesmo MDF-e, gerar critica.
	
		if ((8 == codModDoc) || (57 == codModDoc)) {
			if (!notas.isEmpty()) {
				JdbcWrapper jdbc = null;
				NativeSql sqlValidaCTeGlobalizado = null;
				ResultSet rsetValidaCTeGlobalizado = null;
	
				try {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
	
					sqlValidaCTeGlobalizado = new NativeSql(jdbc);
	
					sqlValidaCTeGlobalizado.loadSql(getClass(), "queValidaCTeGlobalizadoGeracaoMDFe.sql");
	
					StringUtils.replaceString("${NOTAS}",
							SQLUtils.buildINClauseByValues("NUNOTA", notas),
							sqlValidaCTeGlobalizado.getSqlBuf(), true);
	
					rsetValidaCTeGlobalizado = sqlValidaCTeGlobalizado.executeQuery();
	
					if (rsetValidaCTeGlobalizado.next()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04841", new Exception(
								"Não é possível vincular conhecimentos de transporte globalizados com "
										+ "conhecimentos de transporte não globalizados para o mesmo MDF-e. Verifique!"));
					}
				} finally {
					NativeSql.releaseResources(sqlValidaCTeGlobalizado);
					JdbcUtils.closeResultSet(rsetValidaCTeGlobalizado);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}
	}
}
