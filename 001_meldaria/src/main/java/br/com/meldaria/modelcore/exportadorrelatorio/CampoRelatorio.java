/*
 * Maps one report field, a row of TSIRHI, between a result set row, an XML CAMPO element and a
 * value object for insertion. The static methods load the fields used by a report for one program
 * and walk each one's parent chain. Every field found, leaf or ancestor, goes into a shared map
 * keyed by its code. Parents are linked in XML only by description (CAMPOPAI), never by code, so
 * import must rebuild codes from descriptions. Equality compares only the expression, tables and
 * join texts.
 */
package br.com.meldaria.modelcore.exportadorrelatorio;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;

import org.jdom.Element;

public class CampoRelatorio implements Cloneable {

	private BigDecimal codCampo;
	private BigDecimal codCampoPai;
	private BigDecimal alinhamento;
	private BigDecimal tamanho;
	private String campoPai;
	private String descricao;
	private String expressao;
	private String tabelas;
	private String ligacao;
	private String mascara;
	private String tipo;
	private String programa;
	private boolean totaliza;
	private boolean soHierarquia;
	private boolean zerarNaQuebra;
	private boolean ehfolha;
	
	/**
	 * fillVO writes this when a field has no parent code, and ehUltimoNivel stops the parent walk
	 * at the same literal value.
	 */
	public static final BigDecimal CODIGO_CAMPO_RAIZ = new BigDecimal("-999999999");
	

	public BigDecimal getCodCampo() {
		return codCampo;
	}
	public void setCodCampo(BigDecimal codCampo) {
		this.codCampo = codCampo;
	}
	public BigDecimal getCodCampoPai() {
		return codCampoPai;
	}
	public void setCodCampoPai(BigDecimal codCampoPai) {
		this.codCampoPai = codCampoPai;
	}
	public String getCampoPai() {
		return campoPai;
	}
	public void setCampoPai(String campoPai) {
		this.campoPai = campoPai;
	}
	
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	public String getPrograma() {
		return programa;
	}
	public void setPrograma(String programa) {
		this.programa = programa;
	}
	
	public boolean isEhfolha() {
		return ehfolha;
	}
	public void setEhfolha(boolean ehfolha) {
		this.ehfolha = ehfolha;
	}
	
	/**
	 * Looks a field up by description and program. Statement reuse lets loops rebind the named
	 * parameters and run it again; the caller owns the query and must release it.
	 */
	public static NativeSql buildQueryCampo (JdbcWrapper jdbc) {
		NativeSql query;
		query = new  NativeSql(jdbc);
		query.appendSql("SELECT * FROM TSIRHI WHERE DESCRICAO = :DESCRICAO AND PROGRAMA = :PROGRAMA");
		query.setReuseStatements(true);
		return query;
	}

	/**
	 * Looks a field up by its code within a program; used to climb from a field to its parent.
	 */
	public static NativeSql buildQueryCampoPai (JdbcWrapper jdbc) {
		NativeSql query;
		query = new  NativeSql(jdbc);
		query.appendSql("SELECT * FROM TSIRHI WHERE CODCAMPO = :CODCAMPO AND PROGRAMA = :PROGRAMA");
		query.setReuseStatements(true);
		return query;
	}

	/**
	 * Codes are never written, so a field's place in the hierarchy survives export only as the
	 * parent's description in CAMPOPAI. The four flags are always emitted as "S" or "N".
	 */
	public Element buildXML() {
		Element element = new Element("CAMPO");
		XMLUtils.setAttibuteValueIfNotEmpty(element, "EHFOLHA", isEhfolha() ? "S" : "N");
		XMLUtils.setAttibuteValueIfNotEmpty(element, "ALINHAMENTO", alinhamento);
		XMLUtils.setAttibuteValueIfNotEmpty(element, "TAMANHO", tamanho);
		XMLUtils.setAttibuteValueIfNotEmpty(element, "TIPO", tipo);
		XMLUtils.setAttibuteValueIfNotEmpty(element, "PROGRAMA", programa);
		XMLUtils.setAttibuteValueIfNotEmpty(element, "TOTALIZA", totaliza ? "S" : "N");
		XMLUtils.setAttibuteValueIfNotEmpty(element, "ZERARNAQUEBRA", zerarNaQuebra ? "S" : "N");
		XMLUtils.setAttibuteValueIfNotEmpty(element, "SOHIERARQUIA", soHierarquia ? "S" : "N");
		
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "DESCRICAO", descricao);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "EXPRESSAO", expressao);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "LIGACAO", ligacao);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "TABELAS", tabelas);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "MASCARA", mascara);
		XMLUtils.addCDATAContentElementIfNotEmpty(element, "CAMPOPAI", campoPai);
		return element;
	}
	
	/**
	 * Neither codCampo nor PROGRAMA is set here; the insert path sets PROGRAMA itself and receives
	 * the code generated on insert.
	 */
	public void fillVO(DynamicVO campoVO) throws Exception {
		campoVO.setProperty("CODCAMPOPAI", codCampoPai == null ? CODIGO_CAMPO_RAIZ : codCampoPai);
		campoVO.setProperty("ALINHAMENTO", alinhamento);
		campoVO.setProperty("TAMANHO", tamanho);
		campoVO.setProperty("TIPO", tipo);
		campoVO.setProperty("TOTALIZA", totaliza ? "S" : "N");
		campoVO.setProperty("ZERARNAQUEBRA", zerarNaQuebra ? "S" : "N");
		campoVO.setProperty("SOHIERARQUIA", soHierarquia ? "S" : "N");
		campoVO.setProperty("DESCRICAO", descricao);
		campoVO.setProperty("EXPRESSAO", expressao);
		campoVO.setProperty("LIGACAO", ligacao);
		campoVO.setProperty("TABELAS", tabelas);
		campoVO.setProperty("MASCARA", mascara);
	}

	/**
	 * Reverses buildXML. codCampo and codCampoPai stay null after loading, which is how import
	 * recognises a field not yet matched or inserted.
	 */
	public void loadFromElement(Element element) throws Exception {
		setEhfolha("S".equals(XMLUtils.getRequiredAttributeAsString(element, "EHFOLHA")));
		alinhamento = XMLUtils.getRequiredAttributeAsBigDecimal(element, "ALINHAMENTO");
		tamanho = XMLUtils.getRequiredAttributeAsBigDecimal(element, "TAMANHO");
		tipo = XMLUtils.getRequiredAttributeAsString(element, "TIPO");
		programa = XMLUtils.getRequiredAttributeAsString(element, "PROGRAMA"); 
		totaliza = "S".equals(XMLUtils.getRequiredAttributeAsString(element, "TOTALIZA"));
		zerarNaQuebra = "S".equals(XMLUtils.getRequiredAttributeAsString(element, "ZERARNAQUEBRA"));
		soHierarquia = "S".equals(XMLUtils.getRequiredAttributeAsString(element, "SOHIERARQUIA"));

		descricao = XMLUtils.getRequiredContentChildAsString(element, "DESCRICAO");
		expressao = XMLUtils.getContentChildAsString(element, "EXPRESSAO");
		ligacao = XMLUtils.getContentChildAsString(element, "LIGACAO");
		tabelas = XMLUtils.getContentChildAsString(element, "TABELAS");
		mascara = XMLUtils.getContentChildAsString(element, "MASCARA");
		campoPai = XMLUtils.getContentChildAsString(element, "CAMPOPAI");
	}
	
	/**
	 * Any flag value other than exactly "S", null included, loads as false. ehfolha and campoPai
	 * are left untouched.
	 */
	public void loadFromResultSet(ResultSet rs) throws Exception {
		alinhamento = rs.getBigDecimal("ALINHAMENTO");
		tamanho = rs.getBigDecimal("TAMANHO");
		descricao = rs.getString("DESCRICAO");
		expressao = rs.getString("EXPRESSAO");
		tabelas = rs.getString("TABELAS");
		ligacao = rs.getString("LIGACAO");
		mascara = rs.getString("MASCARA");
		tipo = rs.getString("TIPO");
		totaliza = "S".equals(rs.getString("TOTALIZA"));
		soHierarquia = "S".equals(rs.getString("SOHIERARQUIA"));
		zerarNaQuebra = "S".equals(rs.getString("ZERARNAQUEBRA"));
		codCampoPai = rs.getBigDecimal("CODCAMPOPAI");
		codCampo = rs.getBigDecimal("CODCAMPO");
		programa = rs.getString("PROGRAMA");
	}

	/**
	 * PROGRAMA is bound once, since every description in the set shares it. Only the first
	 * matching row per description is used, and a description with no row is skipped.
	 */
	public static void loadFromQueryCampo(NativeSql queryCampo, NativeSql queryCamposPai, HashSet<String> camposRelatorio, Map<BigDecimal, CampoRelatorio> mapCampos, String tipo) throws Exception {
		queryCampo.setNamedParameter("PROGRAMA", tipo);
		
		for (String descricao : camposRelatorio) {
			queryCampo.setNamedParameter("DESCRICAO", descricao);

			ResultSet rsCampos = queryCampo.executeQuery();
			if (rsCampos.next()) {
				CampoRelatorio campo = new CampoRelatorio();
				campo.loadFromResultSet(rsCampos);
				campo.setEhfolha(true);
				// Stores the parent's description, not its code, and as a side effect loads every
				// ancestor into mapCampos.
				campo.setCampoPai(buscaHieraquiaCampos(campo.codCampoPai, mapCampos, queryCamposPai));
				// Keyed by code, so a field used by several reports ends up as one entry.
				mapCampos.put(campo.codCampo, campo);
			}
			// Closed on each pass because the reused statement is run again with the next
			// description.
			rsCampos.close();
		}
	}
	
	/**
	 * Recursive climb: loads the row for codPai, recurses on its own parent unless that is a top
	 * level, then stores it and returns its description. Example: parent 10 with parent 5 whose
	 * parent is 0 loads 10, then 5, stops at 0, and returns 5's description as 10's campoPai.
	 * Ancestors keep ehfolha false. Returns null when codPai has no row.
	 */
	public static String buscaHieraquiaCampos (BigDecimal codPai, Map<BigDecimal, CampoRelatorio> mapCampos, NativeSql queBuscaCamposPai) throws Exception { 
		String nomeCampoPai = null;
		queBuscaCamposPai.setNamedParameter("CODCAMPO", codPai);
		ResultSet rset = queBuscaCamposPai.executeQuery();
		CampoRelatorio campo = new CampoRelatorio();
			if (rset.next()) {
				campo.loadFromResultSet(rset);
				if (!ehUltimoNivel(campo.codCampoPai)) {
					campo.setCampoPai(buscaHieraquiaCampos(campo.codCampoPai, mapCampos, queBuscaCamposPai));
				}
				mapCampos.put(campo.codCampo, campo);
				nomeCampoPai = campo.getDescricao();
			}
		rset.close();
		return nomeCampoPai;
	}
	
	/**
	 * Uses compareTo, so scale is ignored: 0.00 counts as zero just like 0.
	 */
	private static boolean ehUltimoNivel(BigDecimal codigo) {
		return BigDecimalUtil.getValueOrZero(codigo).compareTo(BigDecimal.ZERO) == 0 || 
				 new BigDecimal("-999999999").compareTo(codigo) == 0;
	}
	
	/**
	 * Program, description and flags are ignored. Both sides are trimmed, but carriage returns are
	 * removed only from the argument's text, so a CRLF text passed in matches the same text with
	 * LF held here.
	 */
	@Override
	public boolean equals(Object obj) {
		CampoRelatorio campo = (CampoRelatorio)obj;
		
		if (!StringUtils.trim(expressao).equals(StringUtils.trim(campo.expressao).replace("\r", "")))
			return false;

		if (!StringUtils.trim(tabelas).equals(StringUtils.trim(campo.tabelas).replace("\r", "")))
			return false;
		
		if (!StringUtils.trim(ligacao).equals(StringUtils.trim(campo.ligacao).replace("\r", "")))
			return false;
		
		return true;
	}
	
	/**
	 * A shallow copy is enough because every field is a String, BigDecimal or boolean, all
	 * immutable. Setting the clone's code or description leaves the original untouched.
	 */
	@Override
	public CampoRelatorio clone() throws CloneNotSupportedException {
        return (CampoRelatorio) super.clone();
    }	
}
