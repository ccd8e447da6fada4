/*
 * Builds, reads and saves the IPI assessment statement held in the inner DemonstrativoIPI.
 * getDemonstrativosFromDataBase runs queTGFLOU.sql for a company, start date and tax type "P" and
 * routes each row into the statement by its CODIGO. It then adds two adjustment totals from
 * queValorTGFAJI.sql for the date range, and may replace the credit balance with a total from
 * queTGFLOUPerAnterior.sql. getDemonstrativosFromScreen fills the same holder from an XML element
 * instead. The gravar methods go the other way: each builds a RegistroApuracaoTGFLOU and saves it
 * through the JdbcWrapper the caller passes in, while the query methods use the one given to the
 * constructor.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.business.registroapuracao.sql.LoaderRegistroApuracaoSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.jdom.Element;

public class RegistroApuracaoIPIService {

	private EntityFacade entityFacade;
	/**
	 * Connection used by every query method here; the write methods ignore it and use their own
	 * JdbcWrapper parameter, which shadows this field.
	 */
	private JdbcWrapper jdbc;
	
	/**
	 * Tax-type value bound to TIPOIMPOSTO in both TGFLOU queries, so only rows of this type are
	 * read.
	 */
	private static final String TOTAIS_IPI = "P";
	/**
	 * Row codes that the switch in getDemonstrativosFromDataBase routes into the matching group of
	 * statement fields; rows with other codes, besides 998 and 999, are ignored.
	 */
	private static final int ESTORNO_DEBITO = 4;
	private static final int OUTROS_CREDITO = 5;
	private static final int SALDO_CREDOR = 7;
	private static final int ESTORNO_CREDITO = 10;
	private static final int OUTROS_DEBITO = 12;
	
	public RegistroApuracaoIPIService(EntityFacade entityFacade, JdbcWrapper jdbc) throws Exception {
		this.entityFacade = entityFacade;
		this.jdbc = jdbc;
	}
	
	/**
	 * Reads the stored statement for the company and start date; the end date is used only for the
	 * two adjustment totals. Rows are applied in the order the query returns them, so a later row
	 * with the same code overwrites an earlier one.
	 */
	public DemonstrativoIPI getDemonstrativosFromDataBase(BigDecimal codEmp, Timestamp dataInicial, Timestamp dataFinal) throws Exception {
		NativeSql sqlLivroOutros = null;
		ResultSet rsetLivroOutros = null;

		int codigo;
		BigDecimal valor;
		BigDecimal valorReal;
		int codAjuste;
		String observacao;
		int origProcesso;
		String numProcesso;
		DemonstrativoIPI demonstrativos = new DemonstrativoIPI();
		// Becomes true only when a SALDO_CREDOR row has a non-null VALOR; it decides below whether
		// the balance is fetched from the previous period.
		boolean ehSaldoAnteriorJaInformado = false;
		
		
		try {
			sqlLivroOutros = new NativeSql(jdbc);
			sqlLivroOutros.loadSql(LoaderRegistroApuracaoSql.class, "queTGFLOU.sql");
			sqlLivroOutros.setNamedParameter("CODEMP", codEmp);
			sqlLivroOutros.setNamedParameter("DATA", dataInicial);
			sqlLivroOutros.setNamedParameter("TIPOIMPOSTO", TOTAIS_IPI);
			
			rsetLivroOutros = sqlLivroOutros.executeQuery();
			demonstrativos = new DemonstrativoIPI();
			while (rsetLivroOutros.next()) {
				// Each row must have a non-null CODIGO, since intValue is called on it with no
				// null check.
				codigo = rsetLivroOutros.getBigDecimal("CODIGO").intValue();
				// The null-as-zero value is what gets stored, while the raw value on the next line
				// keeps null so that "no value stored" can be told apart from a stored zero.
				valor = BigDecimalUtil.getValueOrZero(rsetLivroOutros.getBigDecimal("VALOR"));
				valorReal = rsetLivroOutros.getBigDecimal("VALOR");
				// A missing adjust code or process origin becomes -1, the same "not set" marker
				// that the DemonstrativoIPI constructor and the plain write methods use.
				codAjuste = (rsetLivroOutros.getBigDecimal("CODAJUSTE") == null) ? -1 : rsetLivroOutros.getBigDecimal("CODAJUSTE").intValue();
				origProcesso = (rsetLivroOutros.getBigDecimal("ORIGPROCESSO") == null) ? -1 : rsetLivroOutros.getBigDecimal("ORIGPROCESSO").intValue();
				numProcesso = StringUtils.getNullAsEmpty(rsetLivroOutros.getString("NUMPROCESSO"));
				observacao = StringUtils.getNullAsEmpty(rsetLivroOutros.getString("OBSERVACAO"));
								
				switch (codigo) {
					case ESTORNO_DEBITO:
						demonstrativos.nroEstornoDebitos = valor;
						// The fixed label is removed from the note so that only the remaining text
						// is kept in the statement. gravarDadosTGFLOU puts the type's label back
						// in front when it saves the note.
						demonstrativos.obsEstornoDebitos = StringUtils.replaceString(observacao, "Estornos de Débitos", "");
						demonstrativos.ajusteEstornoDebitos = codAjuste;
						demonstrativos.origProcEstornoDebitos = origProcesso;
						demonstrativos.numProcEstornoDebitos = numProcesso;
						break;
					case ESTORNO_CREDITO:
						demonstrativos.nroEstornoCreditos = valor;
						demonstrativos.obsEstornoCreditos = StringUtils.replaceString(observacao, "Estorno de Créditos", "");
						demonstrativos.ajusteEstornoCreditos = codAjuste;
						demonstrativos.origProcEstornoCreditos = origProcesso;
						demonstrativos.numProcEstornoCreditos = numProcesso;
						break;
					case OUTROS_DEBITO:
						demonstrativos.nroOutrosDebitos = valor;
						demonstrativos.obsOutrosDebitos = StringUtils.replaceString(observacao, "Outros Débitos", "");
						demonstrativos.ajusteOutrosDebitos = codAjuste;
						demonstrativos.origProcOutrosDebitos = origProcesso;
						demonstrativos.numProcOutrosDebitos = numProcesso;
						break;
					case OUTROS_CREDITO:
						demonstrativos.nroOutrosCreditos = valor;
						demonstrativos.obsOutrosCreditos = StringUtils.replaceString(observacao, "Outros Créditos", "");
						demonstrativos.ajusteOutrosCreditos = codAjuste;
						demonstrativos.origProcOutrosCreditos = origProcesso;
						demonstrativos.numProcOutrosCreditos = numProcesso;
						break;
					case SALDO_CREDOR:
						// A null VALOR is still stored as zero here, but it leaves the flag false,
						// so the balance is looked up again after the loop.
						demonstrativos.saldoCredor = valor;
						
						if (valorReal != null) {
							ehSaldoAnteriorJaInformado = true;
						}
						
						break;
					// Codes 998 and 999 hold the two pieces written by gravarObservacaoTGFLOU. The
					// full text is rebuilt only when the 998 row is read before the 999 row,
					// because 998 assigns and 999 appends.
					case 998:
						demonstrativos.observacoes = observacao;
						break;
					case 999:
						demonstrativos.observacoes += observacao;
						break;
						
				}
			}

			// These totals cover the whole range from dataInicial to dataFinal, not only the start
			// date used for the TGFLOU rows.
			demonstrativos.nroSaldoOutrosCreditosAjuste = getTotalOutrosCreditosPorAjuste(codEmp,dataInicial, dataFinal);
			demonstrativos.nroSaldoOutrosDebitosAjuste = getTotalOutrosDebitosPorAjuste(codEmp,dataInicial, dataFinal);	
			
			// The balance is replaced when no non-null SALDO_CREDOR value was read, or when it is
			// zero and the parameter is on. Example: a stored 0 with the parameter true is
			// replaced; a stored 0 with it false stays 0; no row at all is always replaced.
			if ((demonstrativos.saldoCredor.compareTo(BigDecimal.ZERO) == 0 && 
					MGECoreParameter.getParameterAsBoolean("liv.icms.calc.saldo.ant.inf.zero")) 
					|| (!ehSaldoAnteriorJaInformado)) {
				
				demonstrativos.saldoCredor = buscarTotalDoCodigoPeriodoAnterior(codEmp, dataInicial, TipoRegistroTGFLOU.SALDO_CREDOR.getCodigo());
			}
			
		} finally {
			// Resources are released in finally, so a failed query or a bad row still frees the
			// statement and result set.
			NativeSql.releaseResources(sqlLivroOutros);
			JdbcUtils.closeResultSet(rsetLivroOutros);
		}
		return demonstrativos;
	}
	
	/**
	 * Amounts and text fields go through null-to-zero or null-to-empty helpers. The eight
	 * adjust-code and process-origin fields call intValue directly, so those elements must hold a
	 * number.
	 */
	public DemonstrativoIPI getDemonstrativosFromScreen(Element parametros) throws Exception {
		DemonstrativoIPI demonstrativos = new DemonstrativoIPI();
		demonstrativos.nroOutrosDebitos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "outrosDebitos"));
		demonstrativos.nroEstornoDebitos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "estornoDebitos"));
		demonstrativos.nroOutrosCreditos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "outrosCreditos"));
		demonstrativos.nroEstornoCreditos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "estornoCreditos"));
		demonstrativos.nroSaldoOutrosCreditosAjuste = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "nroSaldoOutrosCreditosAjuste"));
		demonstrativos.nroSaldoOutrosDebitosAjuste = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "nroSaldoOutrosDebitosAjuste"));
		demonstrativos.obsOutrosDebitos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "obsOutrosDebitos"));
		demonstrativos.obsEstornoDebitos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "obsEstornoDebitos"));
		demonstrativos.obsOutrosCreditos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "obsOutrosCreditos"));
		demonstrativos.obsEstornoCreditos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "obsEstornoCreditos"));
		demonstrativos.ajusteOutrosDebitos = XMLUtils.getContentChildAsBigDecimal(parametros, "ajusteOutrosDebitos").intValue();
		demonstrativos.ajusteEstornoDebitos = XMLUtils.getContentChildAsBigDecimal(parametros, "ajusteEstornoDebitos").intValue();
		demonstrativos.ajusteOutrosCreditos = XMLUtils.getContentChildAsBigDecimal(parametros, "ajusteOutrosCreditos").intValue();
		demonstrativos.ajusteEstornoCreditos = XMLUtils.getContentChildAsBigDecimal(parametros, "ajusteEstornoCreditos").intValue();
		demonstrativos.origProcOutrosDebitos = XMLUtils.getContentChildAsBigDecimal(parametros, "origProcOutrosDebitos").intValue();
		demonstrativos.origProcEstornoDebitos = XMLUtils.getContentChildAsBigDecimal(parametros, "origProcEstornoDebitos").intValue();
		demonstrativos.origProcOutrosCreditos = XMLUtils.getContentChildAsBigDecimal(parametros, "origProcOutrosCreditos").intValue();
		demonstrativos.origProcEstornoCreditos = XMLUtils.getContentChildAsBigDecimal(parametros, "origProcEstornoCreditos").intValue();
		demonstrativos.numProcOutrosDebitos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "numProcOutrosDebitos"));
		demonstrativos.numProcEstornoDebitos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "numProcEstornoDebitos"));
		demonstrativos.numProcOutrosCreditos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "numProcOutrosCreditos"));
		demonstrativos.numProcEstornoCreditos = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "numProcEstornoCreditos"));
		demonstrativos.saldoCredor = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "saldoCredor"));
		demonstrativos.observacoes = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "observacoes"));
		return demonstrativos;
	}
	
	/**
	 * Returns the TOTAL column of the first row from queTGFLOUPerAnterior.sql, filtered by
	 * company, start date, tax type "P" and the given code. It returns zero when there is no row
	 * or TOTAL is null.
	 */
	private BigDecimal buscarTotalDoCodigoPeriodoAnterior(BigDecimal codEmp, Timestamp dataInicial, int codigo) throws Exception {
		NativeSql sqlTotalAnterior = null;
		ResultSet rsetTotalAnterior = null;
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			sqlTotalAnterior = new NativeSql(jdbc);
			sqlTotalAnterior.loadSql(LoaderRegistroApuracaoSql.class, "queTGFLOUPerAnterior.sql");
			sqlTotalAnterior.setNamedParameter("CODEMP", codEmp);
			sqlTotalAnterior.setNamedParameter("DATA", dataInicial);
			sqlTotalAnterior.setNamedParameter("TIPOIMPOSTO", TOTAIS_IPI);
			sqlTotalAnterior.setNamedParameter("CODIGO", codigo);
			
			rsetTotalAnterior = sqlTotalAnterior.executeQuery();
			if (rsetTotalAnterior.next()) {
				result = BigDecimalUtil.getValueOrZero(rsetTotalAnterior.getBigDecimal("TOTAL"));
			}
			
		} finally {
			NativeSql.releaseResources(sqlTotalAnterior);
			JdbcUtils.closeResultSet(rsetTotalAnterior);
		}
		return result; 
	}
	
	/**
	 * Sums the credit-side adjustment codes listed below over the date range. It returns VLRAJUSTE
	 * from the first row, or zero when there is no row or the value is null.
	 */
	private BigDecimal getTotalOutrosCreditosPorAjuste(BigDecimal codEmp, Timestamp dataInicial, Timestamp dataFinal) throws Exception {
		NativeSql sqlTotalOutrosCreditos = null;
		ResultSet rsetTotalOutrosCreditos = null;
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			sqlTotalOutrosCreditos = new NativeSql(jdbc);
			sqlTotalOutrosCreditos.loadSql(LoaderRegistroApuracaoSql.class, "queValorTGFAJI.sql");
			sqlTotalOutrosCreditos.setNamedParameter("CODEMP", codEmp);
			sqlTotalOutrosCreditos.setNamedParameter("DTINI", dataInicial);
			sqlTotalOutrosCreditos.setNamedParameter("DTFIM", dataFinal);
			// The condition is appended to the loaded SQL text, which must therefore end where an
			// extra AND clause is valid.
			sqlTotalOutrosCreditos.appendSql("AND CODAJUSTE in(1,2,10,11,12,13,19,98,99)");
			
			rsetTotalOutrosCreditos = sqlTotalOutrosCreditos.executeQuery();
			if (rsetTotalOutrosCreditos.next()) {
				result = BigDecimalUtil.getValueOrZero(rsetTotalOutrosCreditos.getBigDecimal("VLRAJUSTE"));
			}
			
		} finally {
			NativeSql.releaseResources(sqlTotalOutrosCreditos);
			JdbcUtils.closeResultSet(rsetTotalOutrosCreditos);
		}

		return result;
	}
	
	/**
	 * Same query as the credit total but limited to codes 101, 102, 103 and 199. Zero is returned
	 * when nothing matches.
	 */
	private BigDecimal getTotalOutrosDebitosPorAjuste(BigDecimal codEmp, Timestamp dataInicial, Timestamp dataFinal) throws Exception {
		NativeSql sqlTotalOutrosDebitos = null;
		ResultSet rsetTotalOutrosDebitos = null;
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			sqlTotalOutrosDebitos = new NativeSql(jdbc);
			sqlTotalOutrosDebitos.loadSql(LoaderRegistroApuracaoSql.class, "queValorTGFAJI.sql");
			sqlTotalOutrosDebitos.setNamedParameter("CODEMP", codEmp);
			sqlTotalOutrosDebitos.setNamedParameter("DTINI", dataInicial);
			sqlTotalOutrosDebitos.setNamedParameter("DTFIM", dataFinal);
			sqlTotalOutrosDebitos.appendSql("AND CODAJUSTE in(101,102,103,199)");
			
			rsetTotalOutrosDebitos = sqlTotalOutrosDebitos.executeQuery();
			if (rsetTotalOutrosDebitos.next()) {
				result = BigDecimalUtil.getValueOrZero(rsetTotalOutrosDebitos.getBigDecimal("VLRAJUSTE"));
			}

		} finally {
			NativeSql.releaseResources(sqlTotalOutrosDebitos);
			JdbcUtils.closeResultSet(rsetTotalOutrosDebitos);
		}

		return result;
	}
	
	/**
	 * Net adjustment is debits minus credits. Example: debits 150 and credits 100 give 50; credits
	 * 180 against debits 150 give -30.
	 */
	public BigDecimal getValorSaldoAjustes(BigDecimal codEmp, Timestamp dataInicial, Timestamp dataFinal) throws Exception {
		return (BigDecimalUtil.getValueOrZero(getTotalOutrosDebitosPorAjuste(codEmp, dataInicial, dataFinal))
				.subtract(BigDecimalUtil.getValueOrZero(getTotalOutrosCreditosPorAjuste(codEmp, dataInicial, dataFinal))));
	}
	
	/**
	 * Saves one statement group as a TGFLOU record. Only the four estorno/outros types copy their
	 * value, note, adjust code and process data; any other type is saved with only what the record
	 * constructor set from the type.
	 */
	public void gravarDadosTGFLOU(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp data, String tipoImposto, 
			TipoRegistroTGFLOU tipo, DemonstrativoIPI demonstrativo) throws Exception {
		
		RegistroApuracaoTGFLOU registro = new RegistroApuracaoTGFLOU(codEmp, data, tipoImposto, tipo.getCodigo(), tipo.getObservacao());
		if (tipo.getCodigo() == TipoRegistroTGFLOU.ESTORNO_DEBITO.getCodigo()) {
			registro.setValor(demonstrativo.getNroEstornoDebitos());
			// The saved note is the type's label followed by the user's text. This is why the
			// reading method strips the label back off.
			registro.setObservacao(registro.getObservacao() + demonstrativo.getObsEstornoDebitos());
			registro.setCodAjuste(demonstrativo.getAjusteEstornoDebitos());
			registro.setOrigProcesso(demonstrativo.getOrigProcEstornoDebitos());
			registro.setNumProcesso(demonstrativo.getNumProcEstornoDebitos());
		} else if (tipo.getCodigo() == TipoRegistroTGFLOU.OUTROS_CREDITOS.getCodigo()) {
			registro.setValor(demonstrativo.getNroOutrosCreditos());
			registro.setObservacao(registro.getObservacao() + demonstrativo.getObsOutrosCreditos());
			registro.setCodAjuste(demonstrativo.getAjusteOutrosCreditos());
			registro.setOrigProcesso(demonstrativo.getOrigProcOutrosCreditos());
			registro.setNumProcesso(demonstrativo.getNumProcOutrosCreditos());
		} else if (tipo.getCodigo() == TipoRegistroTGFLOU.ESTORNO_CREDITO.getCodigo()) {
			registro.setValor(demonstrativo.getNroEstornoCreditos());
			registro.setObservacao(registro.getObservacao() + demonstrativo.getObsEstornoCreditos());
			registro.setCodAjuste(demonstrativo.getAjusteEstornoCreditos());
			registro.setOrigProcesso(demonstrativo.getOrigProcEstornoCreditos());
			registro.setNumProcesso(demonstrativo.getNumProcEstornoCreditos());
		} else if (tipo.getCodigo() == TipoRegistroTGFLOU.OUTROS_DEBITOS.getCodigo()) {
			registro.setValor(demonstrativo.getNroOutrosDebitos());
			registro.setObservacao(registro.getObservacao() + demonstrativo.getObsOutrosDebitos());
			registro.setCodAjuste(demonstrativo.getAjusteOutrosDebitos());
			registro.setOrigProcesso(demonstrativo.getOrigProcOutrosDebitos());
			registro.setNumProcesso(demonstrativo.getNumProcOutrosDebitos());
		}
		
		// Writes through the jdbc parameter, not the service's own field.
		registro.gravarDadosTGLOU(jdbc);
		
	}
	
	/**
	 * Saves a plain value for a type, with no adjust code or process (-1, -1, empty number), the
	 * same markers the reader treats as unset.
	 */
	public void gravarDadosTGFLOU(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp data, String tipoImposto, 
			TipoRegistroTGFLOU tipo, BigDecimal valor) throws Exception {
		RegistroApuracaoTGFLOU registro = new RegistroApuracaoTGFLOU(codEmp, data, tipoImposto, tipo.getCodigo(), tipo.getObservacao());
		registro.setValor(valor);
		registro.setCodAjuste(-1);
		registro.setOrigProcesso(-1);
		registro.setNumProcesso("");
		
		registro.gravarDadosTGLOU(jdbc);
	}
	
	/**
	 * Inner, non-static class, so instances need an enclosing service. It holds four adjustment
	 * groups: estorno and outros, each for débitos and créditos. Every group has an amount, a
	 * note, an adjust code, a process origin and a process number. The class also holds the two
	 * adjustment totals, the credit balance and the free observations.
	 */
	public class DemonstrativoIPI {
		
		private BigDecimal nroOutrosDebitos;
		private BigDecimal nroEstornoDebitos;
		private BigDecimal nroOutrosCreditos;
		private BigDecimal nroEstornoCreditos;
		/**
		 * Totals of TGFAJI adjustments for the period. The database path fills them from the
		 * code-filtered queries, and the screen path takes them from the XML.
		 */
		private BigDecimal nroSaldoOutrosCreditosAjuste;
		private BigDecimal nroSaldoOutrosDebitosAjuste;
		private String obsOutrosDebitos;
		private String obsEstornoDebitos;
		private String obsOutrosCreditos;
		private String obsEstornoCreditos;
		private int ajusteOutrosDebitos;
		private int ajusteEstornoDebitos;
		private int ajusteOutrosCreditos;
		private int ajusteEstornoCreditos;
		private int origProcOutrosDebitos;
		private int origProcEstornoDebitos;
		private int origProcOutrosCreditos;
		private int origProcEstornoCreditos;
		private String numProcOutrosDebitos;
		private String numProcEstornoDebitos;
		private String numProcOutrosCreditos;
		private String numProcEstornoCreditos;
		private BigDecimal saldoCredor = BigDecimal.ZERO;
		private String observacoes;
		

		/**
		 * Starts every amount at zero, every text at empty and every code or origin at -1. A fresh
		 * instance therefore reads as "no adjustments, no balance" and never has null fields.
		 */
		public DemonstrativoIPI() {
			nroOutrosDebitos = BigDecimal.ZERO;
			nroEstornoDebitos = BigDecimal.ZERO;
			nroOutrosCreditos = BigDecimal.ZERO;
			nroEstornoCreditos = BigDecimal.ZERO;
			nroSaldoOutrosCreditosAjuste = BigDecimal.ZERO;
			nroSaldoOutrosDebitosAjuste = BigDecimal.ZERO;
			obsOutrosDebitos = "";
			obsEstornoDebitos = "";
			obsOutrosCreditos = "";
			obsEstornoCreditos = "";
			ajusteOutrosDebitos = -1;
			ajusteEstornoDebitos = -1;
			ajusteOutrosCreditos = -1;
			ajusteEstornoCreditos = -1;
			origProcOutrosDebitos = -1;
			origProcEstornoDebitos = -1;
			origProcOutrosCreditos = -1;
			origProcEstornoCreditos = -1;
			numProcOutrosDebitos = "";
			numProcEstornoDebitos = "";
			numProcOutrosCreditos = "";
			numProcEstornoCreditos = "";
			saldoCredor = BigDecimal.ZERO;
			observacoes = "";
		}

		public BigDecimal getNroOutrosDebitos() {
			return nroOutrosDebitos;
		}

		public BigDecimal getNroEstornoDebitos() {
			return nroEstornoDebitos;
		}

		public BigDecimal getNroOutrosCreditos() {
			return nroOutrosCreditos;
		}

		public BigDecimal getNroEstornoCreditos() {
			return nroEstornoCreditos;
		}

		public BigDecimal getNroSaldoOutrosCreditosAjuste() {
			return nroSaldoOutrosCreditosAjuste;
		}

		public BigDecimal getNroSaldoOutrosDebitosAjuste() {
			return nroSaldoOutrosDebitosAjuste;
		}

		public String getObsOutrosDebitos() {
			return obsOutrosDebitos;
		}

		public String getObsEstornoDebitos() {
			return obsEstornoDebitos;
		}

		public String getObsOutrosCreditos() {
			return obsOutrosCreditos;
		}

		public String getObsEstornoCreditos() {
			return obsEstornoCreditos;
		}

		public int getAjusteOutrosDebitos() {
			return ajusteOutrosDebitos;
		}

		public int getAjusteEstornoDebitos() {
			return ajusteEstornoDebitos;
		}

		public int getAjusteOutrosCreditos() {
			return ajusteOutrosCreditos;
		}

		public int getAjusteEstornoCreditos() {
			return ajusteEstornoCreditos;
		}

		public int getOrigProcOutrosDebitos() {
			return origProcOutrosDebitos;
		}

		public int getOrigProcEstornoDebitos() {
			return origProcEstornoDebitos;
		}

		public int getOrigProcOutrosCreditos() {
			return origProcOutrosCreditos;
		}

		public int getOrigProcEstornoCreditos() {
			return origProcEstornoCreditos;
		}

		public String getNumProcOutrosDebitos() {
			return numProcOutrosDebitos;
		}

		public String getNumProcEstornoDebitos() {
			return numProcEstornoDebitos;
		}

		public String getNumProcOutrosCreditos() {
			return numProcOutrosCreditos;
		}

		public String getNumProcEstornoCreditos() {
			return numProcEstornoCreditos;
		}

		public BigDecimal getSaldoCredor() {
			return saldoCredor;
		}

		public String getObservacoes() {
			return observacoes;
		}
	}

	// Splits the observation into 200-character chunks, stored under codes 998 and 999
	public void gravarObservacaoTGFLOU(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp data, String tipoImposto, BigDecimal valor, String observacao) throws Exception {
		// The chunk counter aux picks the code: piece 1 goes to 998, piece 2 to 999. The text must
		// therefore be at most 400 characters, since a third piece would index past the
		// two-element array. Empty text writes no record. Example: 250 characters give 0–200 under
		// 998 and 200–250 under 999, both with the same valor.
		int aux = 1;
		int[] tiposApuracao = { 998, 999 };
		String obs;
		for (int i = 0; i<observacao.length(); i += 200) {
			// The end index is the smaller of aux*200 and the text length, so the last piece can
			// be shorter than 200.
			obs = observacao.substring(i, ((aux * 200) < observacao.length() ? (aux * 200) : observacao.length()));
			gravarDadosTGFAJA(jdbc, codEmp, data, tipoImposto, obs, tiposApuracao[aux - 1], valor);
			aux++;
		}
	}
	
	/**
	 * Saves a record under the given code, using the given text as its whole observation with no
	 * label prefix. Adjust code, process origin and process number are set to the unset markers.
	 */
	public void gravarDadosTGFAJA(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp data, String tipoImposto, String observacao, int codigo, BigDecimal valor) throws Exception {
		RegistroApuracaoTGFLOU registro = new RegistroApuracaoTGFLOU(codEmp, data, tipoImposto, codigo, observacao);
		registro.setValor(valor);
		registro.setCodAjuste(-1);
		registro.setOrigProcesso(-1);
		registro.setNumProcesso("");
		
		registro.gravarDadosTGLOU(jdbc);
	}

}
