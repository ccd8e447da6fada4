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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.TipoImportacaoCTe;
import br.com.meldaria.modelcore.comercial.dfe.DFeHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ImportacaoXMLNotasSPBean implements SessionBean {
	
	/**
	 * The error file stays open across gerarArquivoErro calls for this bean instance.
	 */
	private BufferedWriter writer = null;
	
	/**
	 * This acts only on MDE imports that have no NUNOTA yet, and returns null in every other case
	 * or when no matching note exists.
	 */
	private DynamicVO vinculaNotaExistenteMDE(final DynamicVO importacaoVO, JapeSession.SessionHandle hnd, final EntityFacade dwfFacade) throws Exception {
        if (importacaoVO.asBoolean("IMPORTADOMDE") && importacaoVO.asBigDecimal("NUNOTA") == null) {
            // The anonymous TXBlock cannot assign a local variable, so its result is handed back
            // through this wrapper.
            final FinalWrapper<DynamicVO> notaWrapper = new FinalWrapper<>();
            // Inside an existing transaction the link is written there and commits or rolls back
            // with the caller's work. Otherwise a transaction is opened only for this step.
            if (JapeSession.getCurrentSession().hasTransaction()) {
                notaWrapper.setWrapperReference(processaVinculoNotaMDE(importacaoVO, dwfFacade));
            } else {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                    	notaWrapper.setWrapperReference(processaVinculoNotaMDE(importacaoVO, dwfFacade));
                    }
                });	
            }
            
            return notaWrapper.getWrapperReference();
    	}
        
        return null;
    }
	
	private DynamicVO processaVinculoNotaMDE(DynamicVO importacaoVO, EntityFacade dwfFacade) throws Exception {
        // Only purchase notes (TIPMOV 'C') whose CHAVENFE equals the import's access key are
        // matched.
        Collection<?> notas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'", new Object[]{importacaoVO.asString("CHAVEACESSO")}));
		if (!notas.isEmpty()) {
			// When several notes match, the first one returned is used.
			DynamicVO notaVO = (DynamicVO) notas.iterator().next();
	    		PersistentLocalEntity importacaoEntity = dwfFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", importacaoVO.asBigDecimal("NUARQUIVO"));
	    		importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
	    		importacaoVO.setProperty("STATUS", BigDecimal.valueOf(2));
	    		importacaoVO.setProperty("CODUSUPROC", AuthenticationInfo.getCurrent().getUserID());
			importacaoVO.setProperty("DHPROCESS", TimeUtils.getNow());
	    		// The changes set on importacaoVO are persisted only here, through the entity. The
	    		// caller's VO reflects them as well.
	    		importacaoEntity.setValueObject((EntityVO) importacaoVO);
			return notaVO;
		}
		return null;
	}
	
	
	/**
	 * A null or unrecognised code maps to INDEFINIDO.
	 */
	public TipoImportacaoCTe getTipoImportacaoCTe(String tipo) {
		if ("D".equals(tipo)) { return TipoImportacaoCTe.DOCUMENTOANTERIOR; }
		else if ("E".equals(tipo)) { return TipoImportacaoCTe.EMISSAOPROPRIA; }
		else if ("T".equals(tipo)) { return TipoImportacaoCTe.TERCEIROS; }
		else if ("C".equals(tipo)) { return TipoImportacaoCTe.CANCELAMENTO; }
		else return TipoImportacaoCTe.INDEFINIDO;
	}
	
	
	/**
	 * This overwrites any file of the same name, and the stream is closed even when the write
	 * fails.
	 */
	private void copiarXmlParaRepositorio(File folderTemp, String fileName, byte[] bytes) throws Exception {
		FileOutputStream fileOutputStream = null;
		try {		
			fileOutputStream = new FileOutputStream(new File(folderTemp, fileName));
			fileOutputStream.write(bytes);
			
		} finally {
			if(fileOutputStream != null) {
				fileOutputStream.flush();
				fileOutputStream.close();
			}
		}
	}
	
	/**
	 * The header is written only when the file is first opened, and later errors are appended to
	 * the same file. Text stays in the BufferedWriter buffer until it is flushed or closed.
	 */
	private void gerarArquivoErro(File folder, String fileName, String messageError, final String nomeArquivoErro) throws Exception {
		StringBuilder buff = new StringBuilder();
		if(writer == null) {
			writer = new BufferedWriter(new FileWriter(createFile(folder, nomeArquivoErro, ".error")));
			buff.append("=============================================\n");
			buff.append("Erros ao importar o aquivo zipado\n");
			buff.append("=============================================\n");
		}
		
		buff.append("\nNome Arquivo: " + fileName);
		buff.append("\nErro: " + messageError + "\n");
		
		writer.write(buff.toString());
		
	}
	
	/**
	 * An existing file is deleted and recreated, so the result is always an empty file named
	 * fileName plus extensao.
	 */
	private File createFile(File folder, String fileName, String extensao) throws Exception {
		File file = new File(folder, fileName + extensao);
		if(file.exists()) {
			file.delete();
			file.createNewFile();
		} else if(!file.exists()) {
			file.createNewFile();
		}
		
		return file;
	}
	
	public void visualizarDocsDFe(ServiceContext ctx) throws Exception {
	    JapeSession.SessionHandle hnd = null;
		try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DFeHelper dfeHelper = new DFeHelper(ctx, dwfEntityFacade);
            dfeHelper.visualizarDocsDFe();
        } finally {
            JapeSession.close(hnd);
        }
    }
	
	public void exportXmlDocsFiscais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DFeHelper dfeHelper = new DFeHelper(ctx, dwfEntityFacade);
            dfeHelper.exportXmlDocsFiscais();
		} finally {
            JapeSession.close(hnd);
		}
	}	
				
	/**
	 * Any failure reaches the caller as an MGEModelException.
	 */
	public void getDocumentosReferenciados(ServiceContext ctx) throws MGEModelException {
				
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
				
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();		
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			String tipoDoc = XMLUtils.getAttributeAsString(params, "TIPODOC"); 
			String tipoCTe = XMLUtils.getAttributeAsString(params, "TIPOCTE");			
			
			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "NUARQUIVO");
			
						
			Element resultado = new Element("resultado");			
			NativeSql sqlDadosDocs = null; 
				
			ResultSet rsetDadosDoc = null;
				
			try {
				// A missing TIPOCTE is not "0", so TIPODOC "C" without TIPOCTE still uses the CTe
				// query. Every other TIPODOC, null included, uses the NFe query.
				if ("C".equals(tipoDoc) && !"0".equals(tipoCTe)) {
					sqlDadosDocs = new NativeSql(jdbc);  
					sqlDadosDocs.loadSql(this.getClass(), "queDadosDocRefCTe.sql");					
					sqlDadosDocs.setNamedParameter("NUARQUIVO", nuArquivo);
						
					rsetDadosDoc = sqlDadosDocs.executeQuery();
					
					processarResultSet(resultado, rsetDadosDoc, "C");
					
				} else {
				
					sqlDadosDocs = new NativeSql(jdbc);  
					sqlDadosDocs.loadSql(this.getClass(), "queDadosDocRefNFe.sql");					
					sqlDadosDocs.setNamedParameter("NUARQUIVO", nuArquivo);
						
					rsetDadosDoc = sqlDadosDocs.executeQuery();
					processarResultSet(resultado, rsetDadosDoc, "N");
										
				}
			} finally {
				// The statement and result set are released here, before the outer finally closes
				// the JDBC session and the Jape session.
				NativeSql.releaseResources(sqlDadosDocs);
				JdbcUtils.closeResultSet(rsetDadosDoc);			
			}
							
			// With no rows, an empty resultado element is still added to the response.
			ctx.getBodyElement().addContent(resultado);	
		
		} catch (Exception error){				
			MGEModelException.throwMe(error);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}		
	}

	/**
	 * For "C" the row must carry NUFIN. For any other type it must carry NUNOTA and the party and
	 * CTe columns read below.
	 */
	private void processarResultSet(Element resultado, ResultSet rsetDadosDoc, String tipo) throws Exception {
		while (rsetDadosDoc.next()) {
			Element docsRef = new Element("docsRef");
					
			XMLUtils.addAttributeElement(docsRef, "NUARQUIVO", rsetDadosDoc.getBigDecimal("NUARQUIVO"));
					
			XMLUtils.addAttributeElement(docsRef, "CHAVEREF", getStringValue(rsetDadosDoc.getString("CHAVEREF")));
					
			XMLUtils.addAttributeElement(docsRef, "CODPARC", rsetDadosDoc.getBigDecimal("CODPARC"));
					
			XMLUtils.addAttributeElement(docsRef, "NOMEPARC", getStringValue(rsetDadosDoc.getString("NOMEPARC")));
					
			XMLUtils.addAttributeElement(docsRef, "CODEMP", rsetDadosDoc.getBigDecimal("CODEMP"));
					
			XMLUtils.addAttributeElement(docsRef, "NOMEFANTASIA", getStringValue(rsetDadosDoc.getString("NOMEFANTASIA")));
					
			// Dates go out as dd/MM/yyyy, and a null date becomes an empty string rather than a
			// missing value.
			XMLUtils.addAttributeElement(docsRef, "DTNEG", (rsetDadosDoc.getTimestamp("DTNEG") != null) ? StringUtils.formatTimestamp(rsetDadosDoc.getTimestamp("DTNEG"), "dd/MM/yyyy") : "");
					
			XMLUtils.addAttributeElement(docsRef, "DTENTSAI", (rsetDadosDoc.getTimestamp("DTENTSAI") != null) ? StringUtils.formatTimestamp(rsetDadosDoc.getTimestamp("DTENTSAI"), "dd/MM/yyyy") : "");
					
			XMLUtils.addAttributeElement(docsRef, "CODTIPOPER", rsetDadosDoc.getBigDecimal("CODTIPOPER"));
					
			XMLUtils.addAttributeElement(docsRef, "DESCROPER", getStringValue(rsetDadosDoc.getString("DESCROPER")));
					
			XMLUtils.addAttributeElement(docsRef, "RAZAOSOCIAL", getStringValue(rsetDadosDoc.getString("RAZAOSOCIAL")));
					
			if ("C".equals(tipo)) {		
				XMLUtils.addAttributeElement(docsRef, "NUFIN", rsetDadosDoc.getBigDecimal("NUFIN"));										
			} else {				
				XMLUtils.addAttributeElement(docsRef, "NUNOTA", rsetDadosDoc.getBigDecimal("NUNOTA"));
					
				XMLUtils.addAttributeElement(docsRef, "CODPARCDEST", rsetDadosDoc.getBigDecimal("CODPARCDEST"));
						
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCDEST", getStringValue(rsetDadosDoc.getString("NOMEPARCDEST")));
											
				XMLUtils.addAttributeElement(docsRef, "CODPARCTRANSP", rsetDadosDoc.getBigDecimal("CODPARCTRANSP"));
						
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCTRANSP", getStringValue(rsetDadosDoc.getString("NOMEPARCTRANSP")));
						
				XMLUtils.addAttributeElement(docsRef, "CODPARCTRANSPFINAL", rsetDadosDoc.getBigDecimal("CODPARCTRANSPFINAL"));
						
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCTRANSFINAL", getStringValue(rsetDadosDoc.getString("NOMEPARCTRANSFINAL")));
					
				XMLUtils.addAttributeElement(docsRef, "CODPARCREMETENTE", rsetDadosDoc.getBigDecimal("CODPARCREMETENTE"));
						
				XMLUtils.addAttributeElement(docsRef, "NOMEPARCREMETENTE", getStringValue(rsetDadosDoc.getString("NOMEPARCREMETENTE")));
						
				XMLUtils.addAttributeElement(docsRef, "CHAVECTE", getStringValue(rsetDadosDoc.getString("CHAVECTE")));
														
			}
			resultado.addContent(docsRef);
		}
	}
	
	/**
	 * Null or empty input gives null, and anything else is trimmed, so "  ABC " gives "ABC".
	 */
	private String getStringValue(String value) throws Exception {
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        return value.trim();
	}
	
	/**
	 * Acrescenta ao buffer os números das notas referenciadas, separados por vírgula e terminados com ponto.
	 */
	private void populaChavesReferenciadas(StringBuffer msgBuf, List<BigDecimal> notasReferenciadas) throws Exception {
		// cont is 1-based, so only the last number gets the period. [10, 20, 30] gives "10, 20,
		// 30." and an empty list appends nothing.
		int cont = 1;
		for (BigDecimal nuNota : notasReferenciadas) {
			msgBuf.append(nuNota);
			
			if (cont != notasReferenciadas.size()) {
				msgBuf.append(", ");
			} else {				
				msgBuf.append(".");
			}
			cont = cont + 1;
		}
	}

	/**
	 * Rotina que removera vinculo entre os itens importados da nota de devolução e da nota de venda.
	 */
	public void removerAssociacao(final ServiceContext ctx) throws Exception {
		Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (paramsElem != null) {
				BigDecimal nunotaDev = XMLUtils.getContentChildAsBigDecimal(paramsElem, "NUNOTADEV");
					
				// Notas
				List<Element> listNotas = XMLUtils.getChild(paramsElem, "notas").getChildren();
				for (Element nota : listNotas) {
					
					BigDecimal nuNotaVenda = XMLUtils.getContentChildAsBigDecimal(nota, "NUNOTAVENDA");
	
					// Itens
					List<Element> listItens = XMLUtils.getChild(nota, "itens").getChildren();
					// A note with no items leaves its links untouched.
					if (!listItens.isEmpty()) {
						for (final Element item : listItens) {							
							// Each item runs in its own transaction, so the links removed for one
							// item do not depend on how the other items end.
							hnd.execWithTX(new JapeSession.TXBlock() {
									
								@Override
								public void doWithTx() throws Exception {
										
									EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
									JdbcWrapper jdbcWrapper = null;
									BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(item, "CODPROD");
									NativeSql sql = null;
									ResultSet rs = null;
									
									try {
										jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
										jdbcWrapper.openSession();
										
					                    sql = new NativeSql(jdbcWrapper);
					                    // The aggregate query always returns one row, and
					                    // SEQUENCIA comes back null when the return note has no
					                    // item for this product. For example, items at sequences 2
					                    // and 5 with quantities 3 and 4 give sequencia 2 and
					                    // qtdNeg 7.
					                    sql.appendSql(" SELECT MIN(SEQUENCIA) AS SEQUENCIA, SUM(QTDNEG) AS QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA AND CODPROD = :CODPROD");
					                    sql.setNamedParameter("NUNOTA", nunotaDev);
					                    sql.setNamedParameter("CODPROD", codProd);
					                    rs = sql.executeQuery();
					                    if (rs.next()) {
					                    	BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
											BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
											
											if (sequencia == null ) {
												throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06473", new Exception("Antes de realizar a remoção da vinculação, realize o processamento do arquivo."));
											}
											
											BigDecimal sequenciaOrig = XMLUtils.getContentChildAsBigDecimal(item, "SEQUENCIA");
											// The key order is the return note, its item sequence,
											// the sale note, then the sale item sequence. Removal
											// happens only when such a link is found.
											PersistentLocalEntity varEntity = dwfEntityFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[] { nunotaDev, sequencia, nuNotaVenda, sequenciaOrig });
											if (varEntity != null) {
												varEntity.remove();
											}
											calculaValorRestanteParaAssociar(nunotaDev, sequencia, qtdNeg, BigDecimal.ZERO, ctx, jdbcWrapper, false);
					                    }		                    
										
									} catch (Exception e) {
										
									} finally {
										NativeSql.releaseResources(sql);
										JdbcUtils.closeResultSet(rs);
										JdbcWrapper.closeSession(jdbcWrapper);
									}
									
								}							
							});
						}						
					}					
				}		
			}			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
}
