/*
 * Reads item rows (TGFITE) from a ResultSet, copies each row into a ProdutoAgrupado map keyed by
 * column name, and merges rows whose twelve grouping fields match. A merge adds quantity and value
 * columns into the first matching group and records the merged row's SEQUENCIA. One
 * InfoTotalProdutos is shared by every group built in a call and sums VLRTOT and VLRDESC over all
 * rows, so getProporcaoProdutoAgrupado can give each group's net value as a share of the whole.
 * These totals are complete only once getProdutosAgrupados has read the last row.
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

/**
 * Classe auxiliar para lógica de agrupamento de itens por:
 * 
 * CODPROD, CODTRIB, CSTIPI, CODCFO, USOPROD, CODVOL, VLRUNIT, ALIQICMS, ALIQIPI, CODESPECST, ALIQST, IVA 
 */
public class ProdutoAgrupadoHelper
{

	/**
	 * Reads the cursor to its end; a null ResultSet gives an empty list. Groups keep the order in
	 * which their first row appeared.
	 */
	public static Collection<ProdutoAgrupado> getProdutosAgrupados(ResultSet rsetTGFITE, boolean confirmouDescontoGrandesCargas) throws Exception
	{
		ArrayList<ProdutoAgrupado> produtosAgrupados = new ArrayList<ProdutoAgrupado>();

		InfoTotalProdutos infoTotProdutos = new InfoTotalProdutos();

		if (rsetTGFITE != null)
		{
			while (rsetTGFITE.next())
			{
				ProdutoAgrupado prod = getProdutoAgrupado(rsetTGFITE);

				// indexOf compares against each group so far through ProdutoAgrupado.equals, so a
				// match means all twelve grouping fields agree.
				int index = produtosAgrupados.indexOf(prod);

				// Totals include every row, whether it starts a new group or is merged into one.
				infoTotProdutos.vlrTotProdutos = infoTotProdutos.vlrTotProdutos.add(rsetTGFITE.getBigDecimal("VLRTOT"));
				infoTotProdutos.vlrDescProdutos = infoTotProdutos.vlrDescProdutos.add(rsetTGFITE.getBigDecimal("VLRDESC"));

				// Medicine products are never merged: two equal medicine rows stay as two separate
				// groups.
				if (index > -1 && !ComercialUtils.isMedicamento(prod.getBigDecimal("CODPROD")))
				{
					ProdutoAgrupado old = produtosAgrupados.get(index);

					// Columns not summed below keep the first row's values, so the group reflects
					// that row for everything but these sums.
					old.addSequenciaLista(prod.getInt("SEQUENCIA"));
					old.addBigDecimal("QTDNEG", prod.getBigDecimal("QTDNEG"));
					old.addBigDecimal("QTDTRIBEXPORT", prod.getBigDecimal("QTDTRIBEXPORT"));
					old.addBigDecimal("VLRTOT", prod.getBigDecimal("VLRTOT"));
					old.addBigDecimal("VLRREPRED", prod.getBigDecimal("VLRREPRED"));
					// Without confirmation, VLRJUROS stays at the first row's value instead of
					// accumulating.
					if (confirmouDescontoGrandesCargas)
					{
						old.addBigDecimal("VLRJUROS", prod.getBigDecimal("VLRJUROS"));
					}
					old.addBigDecimal("VLRDESC", prod.getBigDecimal("VLRDESC"));
					old.addBigDecimal("QTDFAT", prod.getBigDecimal("QTDFAT"));
					old.addBigDecimal("BASESTUFDEST", prod.getBigDecimal("BASESTUFDEST"));
					old.addBigDecimal("VLRICMSUFDEST", prod.getBigDecimal("VLRICMSUFDEST"));
					old.addBigDecimal("BASESTANT", prod.getBigDecimal("BASESTANT"));
				} else
				{
					// A new group records its own sequence first, so the list holds every source
					// row's SEQUENCIA in reading order.
					prod.addSequenciaLista(prod.getInt("SEQUENCIA"));

					// Every group from this call shares this same totals object, which keeps
					// growing as later rows are read.
					prod.totalProdutos = infoTotProdutos;
					produtosAgrupados.add(prod);
				}
			}
		}

		return produtosAgrupados;
	}

	/**
	 * Obtém um produto do registro do ResultSet
	 */
	public static ProdutoAgrupado getProdutoAgrupado(ResultSet rsetTGFITE) throws Exception
	{
		// Reads only the row the cursor is on and does not advance it; a null ResultSet yields an
		// empty product.
		ProdutoAgrupado produtoAgrupado = new ProdutoAgrupado();

		if (rsetTGFITE != null)
		{
			ResultSetMetaData rsetMetadataIte = rsetTGFITE.getMetaData();
			Class<?> fieldClass = null;
			String fieldName = null;
			Object fieldValue = null;
			for (int i = 1; i <= rsetMetadataIte.getColumnCount(); i++)
			{
				// The column's Java class comes from the driver's metadata and decides which
				// getter reads the value, so numeric columns are stored as BigDecimal, which the
				// typed getters below cast to.
				fieldClass = Class.forName(rsetMetadataIte.getColumnClassName(i));
				fieldName = rsetMetadataIte.getColumnName(i);
				fieldValue = null;

				/*
				 * SE a classe for do tipo Numérico(Number), busco o BigDecimal correspondente.
				 * SE a classe for do tipo Data(Date), retorno o Timestamp correspondente .
				 * SE a classe for do tipo String, retorno o valor como texto.
				 * Para todos os outros tipos de classe, busco simplesmente o Object.
				 */
				if (Number.class.isAssignableFrom(fieldClass))
					fieldValue = rsetTGFITE.getBigDecimal(fieldName);
				else if (Date.class.isAssignableFrom(fieldClass))
					fieldValue = rsetTGFITE.getTimestamp(fieldName);
				else if (String.class == fieldClass)
					fieldValue = rsetTGFITE.getString(fieldName);
				else
					fieldValue = rsetTGFITE.getObject(fieldName);

				// Keys are column names as the metadata reports them; a later column with the same
				// name overwrites an earlier one.
				produtoAgrupado.produto.put(fieldName, fieldValue);
			}
		}

		return produtoAgrupado;
	}

	/**
	 * Monta uma chave de valores do produto agrupado
	 */
	public static class ProdutoAgrupado
	{
		/**
		 * Holds one value per column; numeric values are BigDecimal, dates are Timestamp and text
		 * is String.
		 */
		private Map<String, Object> produto = new HashMap<>();
		/**
		 * Stays null until the first addSequenciaLista call.
		 */
		private Collection<Integer> listaSequencias;
		/**
		 * Null unless set, in which case getProporcaoProdutoAgrupado returns zero.
		 */
		private InfoTotalProdutos totalProdutos;

		public ProdutoAgrupado()
		{
		}

		public BigDecimal getBigDecimal(String name)
		{
			if (produto.get(name) != null)
				return (BigDecimal) produto.get(name);
			return null;
		}

		public double getDouble(String name)
		{
			if (produto.get(name) != null)
				return ((BigDecimal) produto.get(name)).doubleValue();
			return 0d;
		}

		/**
		 * A missing value gives 0, and intValue drops any fraction, so 3.7 becomes 3.
		 */
		public int getInt(String name)
		{
			if (produto.get(name) != null)
				return ((BigDecimal) produto.get(name)).intValue();
			return 0;
		}

		public String getString(String name)
		{
			if (produto.get(name) != null)
				return (String) produto.get(name);
			return null;
		}

		public Object getObject(String name)
		{
			return produto.get(name);
		}

		public void addBigDecimal(String name, BigDecimal value)
		{
			// A null on either side counts as zero, so 2 plus null stores 2, and a missing column
			// becomes the added value.
			BigDecimal newValue = ((BigDecimal) BigDecimalUtil.getValueOrZero(getBigDecimal(name)).add(BigDecimalUtil.getValueOrZero(value)));

			produto.put(name, newValue);
		}

		public void addSequenciaLista(Integer seq)
		{
			if (listaSequencias == null)
				listaSequencias = new ArrayList<>();

			listaSequencias.add(seq);
		}

		/**
		 * Returns the live list, or null if no sequence was ever added.
		 */
		public Collection<Integer> getSequenciasAgrupamento()
		{
			return listaSequencias;
		}

		/**
		 * Never null: gives an empty collection when no sequence was added.
		 */
		public Collection<BigDecimal> getSequenciasAgrupamentoAsBigDecimal()
		{
			Collection<BigDecimal> sequencias = new ArrayList<>();
			if (listaSequencias != null)
			{
				for (Integer sequencia : listaSequencias)
				{
					sequencias.add(BigDecimal.valueOf(sequencia));
				}
			}
			return sequencias;
		}

		public void setInfoTotalProdutos(InfoTotalProdutos info)
		{
			totalProdutos = info;
		}

		/**
		 * Proporção do valor líquido do item (VLRTOT - VLRDESC) sobre o total líquido dos produtos.
		 */
		public BigDecimal getProporcaoProdutoAgrupado()
		{
			BigDecimal totalItem = getBigDecimal("VLRTOT").subtract(getBigDecimal("VLRDESC"));

			// Returns zero when the item's net value is zero, no totals are attached, or the
			// overall net total is zero. Example: VLRTOT 100, VLRDESC 10 gives 90; totals 1000 and
			// 100 give 900; the result is 90/900 = 0.1.
			if (totalItem.compareTo(BigDecimal.ZERO) != 0 && totalProdutos != null)
			{
				BigDecimal totalProdutosNota = totalProdutos.vlrTotProdutos.subtract(totalProdutos.vlrDescProdutos);

				if (totalProdutosNota.doubleValue() != 0)
				{
					// The division uses BigDecimalUtil.MATH_CTX, so a result like 1/3 is rounded
					// to that context's precision instead of throwing.
					return totalItem.divide(totalProdutosNota, BigDecimalUtil.MATH_CTX);
				}
			}
			return BigDecimal.ZERO;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Null numbers count as zero and null strings as empty. Numbers use compareTo, so 1.0
			// and 1.00 are equal.
			ProdutoAgrupado prodAgrup = (ProdutoAgrupado) obj;
			boolean codProdIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("CODPROD")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODPROD"))) == 0;
			boolean codTribIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("CODTRIB")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODTRIB"))) == 0;
			boolean cstIpiIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("CSTIPI")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CSTIPI"))) == 0;
			boolean codCfoIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("CODCFO")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODCFO"))) == 0;
			boolean usoProdIgual = StringUtils.getNullAsEmpty(getString("USOPROD")).equals(StringUtils.getNullAsEmpty(prodAgrup.getString("USOPROD")));
			boolean codVolIgual = StringUtils.getNullAsEmpty(getString("CODVOL")).equals(StringUtils.getNullAsEmpty(prodAgrup.getString("CODVOL")));
			boolean vlrUnitIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("VLRUNIT")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("VLRUNIT"))) == 0;
			boolean aliqIcmsIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("ALIQICMS")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQICMS"))) == 0;
			boolean aliqIpiIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("ALIQIPI")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQIPI"))) == 0;
			boolean cestIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("CODESPECST")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODESPECST"))) == 0;
			boolean aliqStIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("ALIQST")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQST"))) == 0;
			boolean ivaIgual = BigDecimalUtil.getValueOrZero(getBigDecimal("IVA")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("IVA"))) == 0;
			
			// All twelve fields must agree, covering the ones named in the class comment.
			boolean result = (codProdIgual && codTribIgual && cstIpiIgual && codCfoIgual && usoProdIgual && codVolIgual) && (vlrUnitIgual && aliqIcmsIgual && aliqIpiIgual) && (cestIgual && aliqStIgual && ivaIgual);
			return result;
		}
	}
	
	/**
	 * Totais para utilizar na lógica de calculo de rateio de produto
	 */
	public static class InfoTotalProdutos
	{
		/**
		 * Both totals start at zero so rows can be added with no null checks.
		 */
		private BigDecimal vlrTotProdutos = BigDecimal.ZERO;
		private BigDecimal vlrDescProdutos = BigDecimal.ZERO;

		
		public BigDecimal getVlrTotProdutos()
		{
			return vlrTotProdutos;
		}

		public void setVlrTotProdutos(BigDecimal vlrTotProdutos)
		{
			this.vlrTotProdutos = vlrTotProdutos;
		}

		public BigDecimal getVlrDescProdutos()
		{
			return vlrDescProdutos;
		}

		public void setVlrDescProdutos(BigDecimal vlrDescProdutos)
		{
			this.vlrDescProdutos = vlrDescProdutos;
		}
		
	}
}
