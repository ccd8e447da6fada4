/*
 * Holds one occurrence entry: a description, a code, nine yes/no flags, two remittance strings and
 * a list of RejeicaoEDI rejections. It is filled either from an XML element through
 * loadFromElement, or from a database row through loadFromResultSet followed by
 * addIfExistsRejeicao for its rejections. It is written out either as XML through buildXML or into
 * a DynamicVO through fillVO. Flags are held as booleans and exchanged as "S"/"N" strings, and any
 * value other than "S", including null, reads as false.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class OcorrenciaRetornoEDI {
	private String     descricao;
	private String     codOcorrencia;
	private boolean    reportar;
	private boolean    interromper;
	private boolean    baixar;
	private boolean    conciliar;
	private boolean    registrarnossonum;
	private boolean    registrarLog;
	private boolean    baixaParcial;
	private boolean    inserir;
	private boolean    tratarOcorrencia;
	private String     atualizacaoRemessa;
	private String     codOcorrenciaRemessa;
	
	public List<RejeicaoEDI> getRejeicoes() {
		return rejeicoes;
	}

	/**
	 * Starts empty for each instance and is only ever appended to. Neither load method clears it,
	 * so loading the same instance twice adds the same rejections again.
	 */
	private List<RejeicaoEDI> rejeicoes = new ArrayList<RejeicaoEDI>();
	/**
	 * Flags are passed as "S" or "N", never empty. The IfNotEmpty helpers therefore matter only
	 * for the description, the code and the two remittance strings.
	 */
	public Element buildXML() throws Exception {
	    Element ocorrencia = new Element("OCORRENCIA");

	    XMLUtils.addCDATAContentElementIfNotEmpty(ocorrencia, "DESCRICAO", descricao);
	    XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "CODOCORRENCIA", codOcorrencia);
	    XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "REPORTAR",                       reportar ? "S" : "N" );
	    XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "INTERROMPER",                    interromper ? "S" : "N" );
	    XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "BAIXAR",                         baixar ? "S" : "N" );
	    XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "CONCILIAR",                      conciliar ? "S" : "N" );
	    XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "REGISTRARNOSSONUM",              registrarnossonum ? "S" : "N" );
        XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "REGISTRARLOG",                   registrarLog ? "S" : "N" );
        XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "BAIXAPARCIAL",                   baixaParcial ? "S" : "N" );
        XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "INSERIR",                        inserir ? "S" : "N" );
        XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "TRATAROCORRENCIA",               tratarOcorrencia ? "S" : "N" );
        XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "ATUALIZACAOREMESSA",             atualizacaoRemessa );
        XMLUtils.setAttibuteValueIfNotEmpty(ocorrencia, "CODOCORRENCIAREMESSA",           codOcorrenciaRemessa );        
	    
	    // An occurrence without rejections gets no REJEICOES child at all, which loadFromElement
	    // reads back as an empty list.
	    if (!rejeicoes.isEmpty()) {
			Element rejeicaoElem = new Element("REJEICOES");
		    
			for (RejeicaoEDI rejeicao : rejeicoes) {
				rejeicaoElem.addContent( rejeicao.buildXML() );
		    }
		    
		    ocorrencia.addContent(rejeicaoElem);
	    }
	    
	    return ocorrencia;
	}
	
	/**
	 * The code and all nine flags are read with the required-attribute getter, while the two
	 * remittance strings use the plain getter. Each child of REJEICOES is parsed as a rejection
	 * and appended to the existing list.
	 */
	public void loadFromElement(Element ocorrenciaElement) throws Exception {
		descricao    = XMLUtils.getContentChildAsString(ocorrenciaElement, "DESCRICAO");
		codOcorrencia = XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "CODOCORRENCIA");
		reportar      = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "REPORTAR") );
		interromper   = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "INTERROMPER") );
		baixar        = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "BAIXAR") );
		conciliar     = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "CONCILIAR") );
		registrarnossonum = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "REGISTRARNOSSONUM") );
		registrarLog  = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "REGISTRARLOG") );
		baixaParcial  = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "BAIXAPARCIAL") );
		inserir       = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "INSERIR") );
		tratarOcorrencia = "S".equals( XMLUtils.getRequiredAttributeAsString(ocorrenciaElement, "TRATAROCORRENCIA") );
		atualizacaoRemessa = XMLUtils.getAttributeAsString(ocorrenciaElement, "ATUALIZACAOREMESSA");
		codOcorrenciaRemessa = XMLUtils.getAttributeAsString(ocorrenciaElement, "CODOCORRENCIAREMESSA");
        
        if (ocorrenciaElement.getChild("REJEICOES")!=null) {
            // getChildren returns a raw list, so each entry is cast to Element below.
            Iterator iterator = ocorrenciaElement.getChild("REJEICOES").getChildren().iterator();
            while (iterator.hasNext()) {
            	Element rejeicaoElem = (Element)iterator.next();
                RejeicaoEDI rejeicao = new RejeicaoEDI();
                rejeicao.loadFromElement(rejeicaoElem);
                rejeicoes.add(rejeicao);
            }
        }
	}
	
	/**
	 * Expects the row to carry every column read here. The remittance code comes from column
	 * CODOCOREMESSA, the same name fillVO writes, not the XML attribute name. Rejections are not
	 * read here; call addIfExistsRejeicao afterwards.
	 */
	public void loadFromResultSet(ResultSet rs) throws Exception {
		descricao    = rs.getString("DESCRICAO");
		codOcorrencia = rs.getString("CODOCORRENCIA");
		reportar = "S".equals(rs.getString("REPORTAR"));
		interromper = "S".equals(rs.getString("INTERROMPER"));
		baixar = "S".equals(rs.getString("BAIXAR"));
		conciliar = "S".equals(rs.getString("CONCILIAR"));
		registrarnossonum = "S".equals(rs.getString("REGISTRARNOSSONUM"));
		registrarLog = "S".equals(rs.getString("REGISTRARLOG"));
		baixaParcial = "S".equals(rs.getString("BAIXAPARCIAL"));
		inserir = "S".equals(rs.getString("INSERIR"));
		tratarOcorrencia = "S".equals(rs.getString("TRATAROCORRENCIA"));
		atualizacaoRemessa = rs.getString("ATUALIZACAOREMESSA");
		codOcorrenciaRemessa = rs.getString("CODOCOREMESSA");
	}

	
	/**
	 * The key values codigo and sequencia come from the caller rather than from this object.
	 * Rejections are not written here.
	 */
	public void fillVO(DynamicVO ocorrenciaVO, BigDecimal codigo, BigDecimal sequencia) {
		ocorrenciaVO.setProperty("CODIGO",    codigo);
		ocorrenciaVO.setProperty("SEQUENCIA", sequencia);
		ocorrenciaVO.setProperty("CODOCORRENCIA",   codOcorrencia );
		ocorrenciaVO.setProperty("DESCRICAO",       descricao );
		ocorrenciaVO.setProperty("REPORTAR",        reportar ? "S" : "N" );
		ocorrenciaVO.setProperty("INTERROMPER",     interromper ? "S" : "N" );
		ocorrenciaVO.setProperty("BAIXAR",          baixar ? "S" : "N" );
		ocorrenciaVO.setProperty("CONCILIAR",       conciliar ? "S" : "N" );
		ocorrenciaVO.setProperty("REGISTRARNOSSONUM",	registrarnossonum ? "S" : "N" );
		ocorrenciaVO.setProperty("REGISTRARLOG",    registrarLog ? "S" : "N" );
		ocorrenciaVO.setProperty("BAIXAPARCIAL",    baixaParcial ? "S" : "N" );
		ocorrenciaVO.setProperty("INSERIR",         inserir ? "S" : "N" );
	    ocorrenciaVO.setProperty("TRATAROCORRENCIA",tratarOcorrencia ? "S" : "N" );
		ocorrenciaVO.setProperty("ATUALIZACAOREMESSA", atualizacaoRemessa );
		ocorrenciaVO.setProperty("CODOCOREMESSA",   codOcorrenciaRemessa );
	}
	
	/**
	 * Fetches the statement stored under "queryRejeicao" in the caller's map and does nothing when
	 * that key is absent. It binds codigo, sequencia and this occurrence's code, so codOcorrencia
	 * must be loaded before this call or the query is filtered by null.
	 */
	public void addIfExistsRejeicao(Map<String,NativeSql> queries, BigDecimal codigo, BigDecimal sequencia) throws Exception {
		NativeSql queryRejeicao = queries.get("queryRejeicao");
		
		if (queryRejeicao!=null) {
		    queryRejeicao.setNamedParameter("CODIGO",           codigo);
		    queryRejeicao.setNamedParameter("SEQUENCIA",        sequencia);
    		queryRejeicao.setNamedParameter("CODOCORRENCIA",    codOcorrencia);
    		
    		ResultSet rsRejeicao = queryRejeicao.executeQuery();
    		
    		// Every returned row becomes one rejection, appended after any already in the list.
    		while (rsRejeicao.next()) {
    			RejeicaoEDI rejeicao = new RejeicaoEDI();
    			rejeicao.loadFromResultSet(rsRejeicao);
    			rejeicoes.add(rejeicao);
    		}
    		
    		// Only the result set is closed; the NativeSql object stays in the caller's map.
    		rsRejeicao.close();
		}
	}
}
