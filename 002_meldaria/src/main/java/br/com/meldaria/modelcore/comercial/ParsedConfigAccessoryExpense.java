package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.ResultSet;

/**
 * Holds the TOP options for proportioning taxes over freight, highlighted values and insurance,
 * read from a DynamicVO or a ResultSet row. It derives whether XML import keeps accessory
 * expenses.
 */
public class ParsedConfigAccessoryExpense {
	
	private String tipCalcICMS;													// calcICMS da TOP
	private String tipoNfe;														// NFE da TOP
	private boolean proporcionalizaIcmsFrete;									// ICMSPROPFRETE da TOP
	private boolean proporcionalizaIcmsStFrete;									// STPROPFRETE da TOP
	private boolean proporcionalizaIPIFrete;									// IPIPROPFRETE da TOP
	private boolean proporcionalizaPISFrete;									// PISPROPFRETE da TOP
	private boolean proporcionalizaCOFINSFrete;									// COFINSPROPFRETE da TOP
	private boolean proporcionalizaIcmsDestaque;								// ICMSPROPDESTAQUE da TOP
	private boolean proporcionalizaIcmsStDestaque;								// STPROPDESTAQUE da TOP
	private boolean proporcionalizaIPIDestaque;									// IPIPROPDESTAQUE da TOP
	private boolean proporcionalizaPISDestaque;									// PISPROPDESTAQUE da TOP
	private boolean proporcionalizaCOFINSDestaque;								// COFINSPROPDESTAQUE da TOP
	private boolean proporcionalizaIcmsSeguro;									// ICMSPROPSEG da TOP
	private boolean proporcionalizaIcmsStSeguro;								// STPROPSEG da TOP
	private boolean proporcionalizaIPISeguro;									// IPIPROPSEG da TOP
	private boolean proporcionalizaPISSeguro;									// PISPROPSEG da TOP
	private boolean proporcionalizaCOFINSSeguro;								// COFINSPROPSEG da TOP
	private boolean ipiIncideIcms;												// IPIINCICMS da TOP
	private boolean impXmlMantDespAces;											// IMPXMLMANTDESPACES DA TOP
	private boolean importXmlKeepAccessoryExpense;								// IMPXML Manter Despesas Acessórias
	
	/**
	 * These are the defaults used when no TOP source is given. With impXmlMantDespAces false,
	 * importXmlKeepAccessoryExpense also stays false.
	 */
	private void initProperties() {
		
		// no caso de configuracoes da Top nulas, podemos assumir para o tipo da nota digitada - manual 
		tipoNfe = "M";
		
		// valor padrao para o tipo de calculo do icms
		tipCalcICMS = "A";
		
		// asssumimos todas as propagacoes de impostos como desabilitadas caso o parametro seja nulo
		
		proporcionalizaIcmsFrete = false;
		proporcionalizaIcmsStFrete = false;
		proporcionalizaIPIFrete = false;
		proporcionalizaPISFrete = false;
		proporcionalizaCOFINSFrete = false;
		proporcionalizaIcmsDestaque = false;
		proporcionalizaIcmsStDestaque = false;
		proporcionalizaIPIDestaque = false;
		proporcionalizaPISDestaque = false;
		proporcionalizaCOFINSDestaque = false;
		proporcionalizaIcmsSeguro = false;
		proporcionalizaIcmsStSeguro = false;
		proporcionalizaIPISeguro = false;
		proporcionalizaPISSeguro = false;
		proporcionalizaCOFINSSeguro = false;
		
		// ipi nao incide no icms caso o parametro seja nulo
		ipiIncideIcms = false;
		
		// o padrao para o IMPXMLMANTDESPACES e a nao importacao
		impXmlMantDespAces = false;
		importXmlKeepAccessoryExpense = false;
	}
	
	public ParsedConfigAccessoryExpense(DynamicVO topVO) {

		if (topVO == null) {
			this.initProperties();
		} else {
			// Unlike the ResultSet constructor, this path applies no per-column defaults or alias
			// fallback.
			this.tipoNfe = topVO.asString("NFE");
			this.tipCalcICMS = topVO.asString("CALCICMS");
			
			this.proporcionalizaIcmsFrete = topVO.asBoolean("ICMSPROPFRETE");
			this.proporcionalizaIcmsStFrete = topVO.asBoolean("STPROPFRETE");
			this.proporcionalizaIPIFrete = topVO.asBoolean("IPIPROPFRETE");
			this.proporcionalizaPISFrete = topVO.asBoolean("PISPROPFRETE");
			this.proporcionalizaCOFINSFrete = topVO.asBoolean("COFINSPROPFRETE");
			
			this.proporcionalizaIcmsDestaque = topVO.asBoolean("ICMSPROPDESTAQUE");
			this.proporcionalizaIcmsStDestaque = topVO.asBoolean("STPROPDESTAQUE");
			this.proporcionalizaIPIDestaque = topVO.asBoolean("IPIPROPDESTAQUE");
			this.proporcionalizaPISDestaque = topVO.asBoolean("PISPROPDESTAQUE");
			this.proporcionalizaCOFINSDestaque = topVO.asBoolean("COFINSPROPDESTAQUE");
			
			this.proporcionalizaIcmsSeguro = topVO.asBoolean("ICMSPROPSEG");
			this.proporcionalizaIcmsStSeguro = topVO.asBoolean("STPROPSEG");
			this.proporcionalizaIPISeguro = topVO.asBoolean("IPIPROPSEG");
			this.proporcionalizaPISSeguro = topVO.asBoolean("PISPROPSEG");
			this.proporcionalizaCOFINSSeguro = topVO.asBoolean("COFINSPROPSEG");
			
			this.ipiIncideIcms = topVO.asBoolean("IPIINCICMS");
			this.impXmlMantDespAces = topVO.asBoolean("IMPXMLMANTDESPACES");
		
			// This must stay the last step because it reads every field assigned above. Called
			// earlier, it would see unset values.
			this.setImportXmlKeepAccessoryExpense();
		}
	}
	
	/**
	 * This reads the current row without moving the cursor. Every column is optional, and each
	 * read failure is caught and replaced by the same default initProperties uses.
	 */
	public ParsedConfigAccessoryExpense(ResultSet rset) throws Exception {
		
		if (rset == null) {
			this.initProperties();
		} else {
			try {
				// alguns scripts utilizam apelido NFE para a TOP em seus selects
				// caso o nome faca referencia diretamente a coluna (sem apelido)
				// o banco de dados pode retornar o nome completo (TOPNFE).
				this.tipoNfe = rset.getString("NFE");
			} catch (Exception eNFE) {
				try {
					// caso falhe a tentativa de obter NFE podemos tentar TOPNFE
					this.tipoNfe = rset.getString("TOPNFE");					
				} catch (Exception eTOPNFE) {
					// valor padrao caso nenhuma das colunas possa ser lida
					this.tipoNfe = "M";
				}
			}
			
			try {
				// A missing column falls back to "A", as in initProperties. A SQL NULL value stays
				// null and never matches "B".
				this.tipCalcICMS = rset.getString("CALCICMS");
			} catch (Exception e) {
				this.tipCalcICMS = "A";
			}
			
			try {
				// Only the exact value "S" enables a flag. NULL, any other value, lowercase "s" or
				// a missing column all give false. The same rule holds for each flag below.
				this.proporcionalizaIcmsFrete = "S".equals(rset.getString("ICMSPROPFRETE"));
			} catch (Exception e) {
				this.proporcionalizaIcmsFrete = false;
			}
			
			try {
				this.proporcionalizaIcmsStFrete = "S".equals(rset.getString("STPROPFRETE"));
			} catch (Exception e) {
				this.proporcionalizaIcmsStFrete = false;
			}
			
			try {
				this.proporcionalizaIPIFrete = "S".equals(rset.getString("IPIPROPFRETE"));
			} catch (Exception e) {
				this.proporcionalizaIPIFrete = false;
			}
			
			try {
				this.proporcionalizaPISFrete = "S".equals(rset.getString("PISPROPFRETE"));
			} catch (Exception e) {
				this.proporcionalizaPISFrete = false;
			}
			
			try {
				this.proporcionalizaCOFINSFrete = "S".equals(rset.getString("COFINSPROPFRETE"));
			} catch (Exception e) {
				this.proporcionalizaCOFINSFrete = false;
			}
			
			try {
				this.proporcionalizaIcmsDestaque = "S".equals(rset.getString("ICMSPROPDESTAQUE"));
			} catch (Exception e) {
				this.proporcionalizaIcmsDestaque = false;
			}
			
			try {
				this.proporcionalizaIcmsStDestaque = "S".equals(rset.getString("STPROPDESTAQUE"));
			} catch (Exception e) {
				this.proporcionalizaIcmsStDestaque = false;
			}
			
			try {
				this.proporcionalizaIPIDestaque = "S".equals(rset.getString("IPIPROPDESTAQUE"));
			} catch (Exception e) {
				this.proporcionalizaIPIDestaque = false;
			}
			
			try {
				this.proporcionalizaPISDestaque = "S".equals(rset.getString("PISPROPDESTAQUE"));
			} catch (Exception e) {
				this.proporcionalizaPISDestaque = false;
			}
			
			try {
				this.proporcionalizaCOFINSDestaque = "S".equals(rset.getString("COFINSPROPDESTAQUE"));
			} catch (Exception e) {
				this.proporcionalizaCOFINSDestaque = false;
			}
			
			try {
				this.proporcionalizaIcmsSeguro = "S".equals(rset.getString("ICMSPROPSEG"));
			} catch (Exception e) {
				this.proporcionalizaIcmsSeguro = false;
			}
			
			try {
				this.proporcionalizaIcmsStSeguro = "S".equals(rset.getString("STPROPSEG"));
			} catch (Exception e) {
				this.proporcionalizaIcmsStSeguro = false;
			}
			
			try {
				this.proporcionalizaIPISeguro = "S".equals(rset.getString("IPIPROPSEG"));
			} catch (Exception e) {
				this.proporcionalizaIPISeguro = false;
			}
			
			try {
				this.proporcionalizaPISSeguro = "S".equals(rset.getString("PISPROPSEG"));
			} catch (Exception e) {
				this.proporcionalizaPISSeguro = false;
			}
			
			try {
				this.proporcionalizaCOFINSSeguro = "S".equals(rset.getString("COFINSPROPSEG"));
			} catch (Exception e) {
				this.proporcionalizaCOFINSSeguro = false;
			}
			
			try {
				this.ipiIncideIcms = "S".equals(rset.getString("IPIINCICMS"));
			} catch (Exception e) {
				this.ipiIncideIcms = false;
			}
			
			try {
				this.impXmlMantDespAces = "S".equals(rset.getString("IMPXMLMANTDESPACES"));
			} catch (Exception e) {
				this.impXmlMantDespAces = false;
			}
			
			// This must stay last for the same reason: it reads every field read from the row
			// above.
			this.setImportXmlKeepAccessoryExpense();
		}
	}
	
	private void setImportXmlKeepAccessoryExpense() {
		// The flag is true only when IMPXMLMANTDESPACES is on, CALCICMS is "B", NFE is "T" and at
		// least one of the fifteen proportioning flags is set. For example, with the first three
		// conditions met but every flag false, the result is false.
		this.importXmlKeepAccessoryExpense = this.impXmlMantDespAces && 
				"B".equals(this.tipCalcICMS) && 
				"T".equals(this.tipoNfe) &&
				(this.proporcionalizaIcmsFrete || this.proporcionalizaIcmsStFrete || this.proporcionalizaIPIFrete ||
				 this.proporcionalizaPISFrete || this.proporcionalizaCOFINSFrete || this.proporcionalizaIcmsDestaque ||
				 this.proporcionalizaIcmsStDestaque || this.proporcionalizaIPIDestaque || this.proporcionalizaPISDestaque ||
				 this.proporcionalizaCOFINSDestaque || this.proporcionalizaIcmsSeguro || this.proporcionalizaIcmsStSeguro ||
				 this.proporcionalizaIPISeguro || this.proporcionalizaPISSeguro || this.proporcionalizaCOFINSSeguro);
	}
	
	public boolean isImportXmlKeepAccessoryExpense() {
		return this.importXmlKeepAccessoryExpense;
	}
}
