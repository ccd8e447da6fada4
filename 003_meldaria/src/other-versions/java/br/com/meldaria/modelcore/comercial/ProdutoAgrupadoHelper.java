/*
 * Reads invoice item rows from a result set into map-backed records and merges rows that match on
 * product, tax, unit and price fields into one record, summing their quantities and values.
 * getProdutosAgrupados drives the loop. It uses getProdutoAgrupado to copy each row's columns and
 * ProdutoAgrupado.equals, through indexOf, to find an earlier matching record. Each record added
 * to the list shares one InfoTotalProdutos that gathers the gross and discount totals of every row
 * read, so getProporcaoProdutoAgrupado gives the final share only after the loop has finished.
 * Rows whose CODPROD passes ComercialUtils.isMedicamento are never merged into an earlier record.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProdutoAgrupadoHelper {
	
	/**
	 * Consumes the cursor to its end and returns an empty list when the result set is null. When
	 * the flag is false, merged records keep only the first row's VLRJUROS instead of the sum.
	 */
	public static Collection<ProdutoAgrupado> getProdutosAgrupados(ResultSet rsetTGFITE, boolean confirmouDescontoGrandesCargas) throws Exception {		
		ArrayList<ProdutoAgrupado> produtosAgrupados = new ArrayList<ProdutoAgrupado>();
		InfoTotalProdutos infoTotProdutos = new InfoTotalProdutos();
		
		if (rsetTGFITE != null) {
			while (rsetTGFITE.next()) {
				ProdutoAgrupado prod = ProdutoAgrupadoHelper.getProdutoAgrupado(rsetTGFITE);
				
				// indexOf relies on the overridden equals, so it returns the first earlier record
				// whose key fields match. The scan is linear, so n rows cost up to n squared
				// comparisons.
				int index = produtosAgrupados.indexOf(prod);
				
				// The totals grow for every row, merged or not, before the branch. Both columns
				// must be non-null here because BigDecimal.add does not take null.
				infoTotProdutos.setVlrTotProdutos(infoTotProdutos.getVlrTotProdutos().add(rsetTGFITE.getBigDecimal("VLRTOT")));				
				infoTotProdutos.setVlrDescProdutos(infoTotProdutos.getVlrDescProdutos().add(rsetTGFITE.getBigDecimal("VLRDESC")));
				
				if ((index <= -1) || (ComercialUtils.isMedicamento(prod.getBigDecimal("CODPROD")))) {
					prod.addSequenciaLista(prod.getInt("SEQUENCIA"));
					prod.setInfoTotalProdutos(infoTotProdutos);
					produtosAgrupados.add(prod);
				} else {
					ProdutoAgrupado old = produtosAgrupados.get(index);
					
					// Sequence numbers are appended in read order, so rows with SEQUENCIA 1 and 3
					// give [1, 3]. Fields not summed below keep the first row's value.
					old.addSequenciaLista(prod.getInt("SEQUENCIA"));
					old.addBigDecimal("QTDNEG", prod.getBigDecimal("QTDNEG"));
					old.addBigDecimal("VLRTOT", prod.getBigDecimal("VLRTOT"));
					old.addBigDecimal("VLRREPRED", prod.getBigDecimal("VLRREPRED"));
					
					if (confirmouDescontoGrandesCargas) {
						old.addBigDecimal("VLRJUROS", prod.getBigDecimal("VLRJUROS"));
					}
									
					old.addBigDecimal("VLRDESC", prod.getBigDecimal("VLRDESC"));
					old.addBigDecimal("QTDFAT", prod.getBigDecimal("QTDFAT"));
					old.addBigDecimal("BASESTUFDEST", prod.getBigDecimal("BASESTUFDEST"));
					old.addBigDecimal("VLRICMSUFDEST", prod.getBigDecimal("VLRICMSUFDEST"));
					old.addBigDecimal("BASESTANT", prod.getBigDecimal("BASESTANT"));
				}
			}
			
			return produtosAgrupados;
		}
		
		return produtosAgrupados;
	}
	
	/**
	 * Copies every column of the current row into the map under its column name. Any Number
	 * subclass is read as BigDecimal, which the typed getters cast to. Dates are read as
	 * Timestamp, strings as String and anything else through getObject. A null result set yields
	 * an empty record.
	 */
	public static ProdutoAgrupado getProdutoAgrupado(ResultSet rsetTGFITE) throws Exception {
		ProdutoAgrupado produtoAgrupado = new ProdutoAgrupado();
		
		if (rsetTGFITE != null) {
			ResultSetMetaData rsetMetadataIte = rsetTGFITE.getMetaData();
			
			for (int i = 1; i <= rsetMetadataIte.getColumnCount(); i++) {		
				// Class.forName throws if the driver reports a column class that cannot be loaded.
				Class fieldClass = Class.forName(rsetMetadataIte.getColumnClassName(i));
				String fieldName = rsetMetadataIte.getColumnName(i);
				
				Object fieldValue = null;
				
				if ( Number.class.isAssignableFrom( fieldClass ) ) {
					fieldValue = rsetTGFITE.getBigDecimal(fieldName);						
		        } else if ( Date.class.isAssignableFrom( fieldClass ) ) {
		        	fieldValue = rsetTGFITE.getTimestamp(fieldName);
		        } else if (String.class == fieldClass) {
		        	fieldValue = rsetTGFITE.getString(fieldName);
		        } else {
		        	fieldValue = rsetTGFITE.getObject(fieldName);
		        }						
				
				produtoAgrupado.produto.put(fieldName, fieldValue);
			}
			
			return produtoAgrupado;
		}
		
		return produtoAgrupado;
	}
	
	/**
	 * Running totals shared by all records of one grouping call; both start at zero.
	 */
	public static class InfoTotalProdutos {
		private BigDecimal vlrTotProdutos = BigDecimal.ZERO;		
		private BigDecimal vlrDescProdutos = BigDecimal.ZERO; 
		
		public BigDecimal getVlrTotProdutos() {
			return vlrTotProdutos;
		}

		public void setVlrTotProdutos(BigDecimal vlrTotProdutos) {
			this.vlrTotProdutos = vlrTotProdutos;
		}

		public BigDecimal getVlrDescProdutos() {
			return vlrDescProdutos;
		}

		public void setVlrDescProdutos(BigDecimal vlrDescProdutos) {
			this.vlrDescProdutos = vlrDescProdutos;
		}
	}
		
	public static class ProdutoAgrupado {
		private Map<String, Object> produto = new HashMap<String, Object>();
		/**
		 * Stays null until the first addSequenciaLista, so getSequenciasAgrupamento can return
		 * null.
		 */
		private Collection<Integer> listaSequencias;
		private InfoTotalProdutos totalProdutos;
		
		public BigDecimal getBigDecimal(String name) {
			if (produto.get(name) != null) {
				return (BigDecimal) produto.get(name);
			}
			
			return null;
		}
		
		/**
		 * The typed getters cast without converting, so a column stored as another type throws
		 * ClassCastException. getDouble and getInt give 0 for a missing value, while the others
		 * give null.
		 */
		public double getDouble(String name) {
			if (produto.get(name) != null) {
				return ((BigDecimal) produto.get(name)).doubleValue();
			}
			
			return 0;
		}
		
		public int getInt(String name) {
			if (produto.get(name) != null) {
				return ((BigDecimal) produto.get(name)).intValue();
			}
			
			return 0;
		}
		
		public String getString(String name) {
			if (produto.get(name) != null) {
				return (String) produto.get(name);
			}
			
			return null;
		}
		
		public Object getObject(String name) {
			return produto.get(name);
		}
		
		/**
		 * Both the stored value and the argument pass through getValueOrZero before the sum
		 * replaces the entry.
		 */
		public void addBigDecimal(String name, BigDecimal value) {
			BigDecimal newValue = BigDecimalUtil.getValueOrZero(this.getBigDecimal(name)).add(BigDecimalUtil.getValueOrZero(value));
			produto.put(name, newValue);
		}
		
		public void addSequenciaLista(Integer seq) {
			if (listaSequencias == null) {
				listaSequencias = new ArrayList<Integer>();
			}
			
			listaSequencias.add(seq);
		}
		
		public Collection<Integer> getSequenciasAgrupamento() {
			return listaSequencias;
		}
		
		/**
		 * Builds a new list on each call and returns it empty when no sequence was ever added.
		 */
		public Collection<BigDecimal> getSequenciasAgrupamentoAsBigDecimal() {
			Collection<BigDecimal> sequencias = new ArrayList<BigDecimal>();
			
			if (listaSequencias != null) {
				for (Integer sequencia : listaSequencias) {
					sequencias.add(BigDecimal.valueOf(sequencia));
				}
				
				return sequencias;
			}
			
			return sequencias;
		}
		
		public void setInfoTotalProdutos(InfoTotalProdutos info) {
			this.totalProdutos = info;
		}
		
		/**
		 * Gives this record's net value, VLRTOT minus VLRDESC, as a fraction of the net of all
		 * rows read. For example, an item of 100 - 10 = 90 against totals of 1000 - 100 = 900
		 * gives 0.1. VLRTOT and VLRDESC must be present, or subtract fails.
		 */
		public BigDecimal getProporcaoProdutoAgrupado() {			
			// Total item
			BigDecimal totalItem = this.getBigDecimal("VLRTOT").subtract(this.getBigDecimal("VLRDESC"));
						
			if (totalItem.compareTo(BigDecimal.ZERO) == 0 || totalProdutos == null) {
				return BigDecimal.ZERO;
			}
			
			// Total de todos os produtos da nota
			BigDecimal totalProdutosNota = totalProdutos.getVlrTotProdutos().subtract(totalProdutos.getVlrDescProdutos());
			
			if (totalProdutosNota.doubleValue() == 0) {
				return BigDecimal.ZERO;
			}
			
			// Dividing with MATH_CTX rounds quotients that never end, such as 1/3, so divide
			// returns instead of throwing.
			return totalItem.divide(totalProdutosNota, BigDecimalUtil.MATH_CTX);
		}
		
		@Override
		public boolean equals(Object obj) {
			// Numeric keys are compared with compareTo, which ignores scale, so a VLRUNIT of 5
			// matches 5.00. USOPROD and CODVOL are compared as strings after getNullAsEmpty.
			ProdutoAgrupado prodAgrup = (ProdutoAgrupado) obj;
			
			boolean codProdIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODPROD")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODPROD"))) == 0;
			boolean codTribIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODTRIB")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODTRIB"))) == 0;
			boolean cstIpiIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CSTIPI")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CSTIPI"))) == 0;
			boolean codCfoIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODCFO")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODCFO"))) == 0;
			
			boolean usoProdIgual = StringUtils.getNullAsEmpty(this.getString("USOPROD")).equals(StringUtils.getNullAsEmpty(prodAgrup.getString("USOPROD")));
			boolean codVolIgual = StringUtils.getNullAsEmpty(this.getString("CODVOL")).equals(StringUtils.getNullAsEmpty(prodAgrup.getString("CODVOL")));
			
			boolean vlrUnitIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("VLRUNIT")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("VLRUNIT"))) == 0;
			
			boolean aliqIcmsIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("ALIQICMS")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQICMS"))) == 0;
			boolean aliqIpiIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("ALIQIPI")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQIPI"))) == 0;
			boolean cestIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODESPECST")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODESPECST"))) == 0;
			
			boolean result = (codProdIgual && codTribIgual && cstIpiIgual && codCfoIgual && usoProdIgual && codVolIgual 
							  && vlrUnitIgual && aliqIcmsIgual && aliqIpiIgual && cestIgual); 
				
			return result;
		}
	}
}
