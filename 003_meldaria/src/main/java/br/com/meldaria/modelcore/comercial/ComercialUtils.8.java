package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

public class ComercialUtils {

	/**
	 * The quantity-of-volumes strategy comes from parameter com.soma.qtd.volume, and the result is
	 * rounded to a whole number.
	 */
	public static BigDecimal getQtdVol(BigDecimal nuNota, EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper) throws Exception {

		NativeSql sql = new NativeSql(jdbcWrapper);

		int paramQtdVolumePor = ((BigDecimal) MGECoreParameter.getParameter("com.soma.qtd.volume")).intValue(); 
		switch(paramQtdVolumePor)
		{
			case 0:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 0 (Calcula por soma das  *
				 * quantidades dos itens sem utilizar informações de        *
				 * embalagem)                                               *
				 *==========================================================*/
				sql.appendSql("SELECT SUM(ITE.QTDNEG) AS QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				// Excludes items with USOPROD 'D' or 'S' and rows with SEQUENCIA of zero or less;
				// all branches apply the same filter.
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
			break;
			case 1:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 1 (Calcula por soma das  *
				 * quantidades dos itens por volumes alternativos)          *
				 *==========================================================*/
				sql.appendSql("SELECT PRO.CODPROD, PRO.CODVOL AS PROVOL, ITE.CODVOL, ITE.QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql(", TGFPRO PRO ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
				sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
			break;
			case 2:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 2 (Calcula por soma das  *
				 * quantidades dos itens dividindo-as pela embalagem de     *
				 * volume padrão do grupo)                                  *
				 *==========================================================*/
				sql.appendSql("SELECT PRO.CODGRUPOPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql(", TGFPRO PRO ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
				sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
				sql.appendSql("GROUP BY PRO.CODGRUPOPROD, PRO.QTDEMB ");
			break;
			case 3:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 3 (Calcula por soma das  *
				 * quantidades dos itens dividindo-as pela embalagem de     *
				 * volume padrão, agrupando produtos iguais)                *
				 *==========================================================*/
				sql.appendSql("SELECT PRO.CODPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql(", TGFPRO PRO ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
				sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
				sql.appendSql("GROUP BY PRO.CODPROD, PRO.QTDEMB ");
			break;
			case 4:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 4 (Usa o valor de        *
				 * TGFCAB.QTDVOL das notas de origem associadas por meio    *
				 * de TGFVAR)                                               *
				 *==========================================================*/
				sql.appendSql("SELECT SUM(C.QTDVOL) ");
				sql.appendSql("FROM TGFCAB C ");
				sql.appendSql("WHERE ");
				// EXISTS counts each origin note once, even when several TGFVAR rows link it to
				// NUNOTA. A join here would add its QTDVOL once per link.
				sql.appendSql("EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA)");
			break;
		}

		sql.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = sql.executeQuery();
		double result = 0;

		// The cases must stay in step with the first switch, because each branch selects different
		// columns.
		switch(paramQtdVolumePor)
		{
			case 0:
				if(rset.next())
				{
					result = rset.getDouble(1);
				}
			break;
			case 1:
				result = somaVolAlt(rset, dwfEntityFacade);
			break;
			case 2:
			// Cases 2 and 3 both select QTDEMB and QTDNEG and differ only in grouping key, so one
			// summing routine serves both.
			case 3:
				result = somaEmb(rset);
			break;
			case 4:
				if(rset.next())
				{
					result = rset.getDouble(1);
				}
			break;
		}

		rset.close();
		return BigDecimalUtil.getRounded(result, 0);
	}

	private static double somaVolAlt(ResultSet qtdVolRset, EntityFacade dwfEntityFacade) throws Exception
	{
		double result = 0;
		while(qtdVolRset.next())
		{
			// An item in the product's own unit counts its quantity rounded up, e.g. 2.3 becomes
			// 3.
			if(qtdVolRset.getString("PROVOL").equals(qtdVolRset.getString("CODVOL")))
			{
				result += Math.ceil(qtdVolRset.getDouble("QTDNEG"));
			}
			else
			{
				// Every matching VolumeAlternativo row adds to the result. An item whose unit has
				// no alternative-volume row adds nothing.
				Collection<?> volumesAlternativos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? and this.CODVOL = ?",
					new Object[]{qtdVolRset.getBigDecimal("CODPROD"), qtdVolRset.getString("CODVOL")}));

				for(Iterator<?> ite = volumesAlternativos.iterator(); ite.hasNext();)
				{
					DynamicVO voaVO = (DynamicVO) ite.next();
					// With "D" the quantity is multiplied by QUANTIDADE; any other value divides.
					// Example: QTDNEG 10 and QUANTIDADE 4 gives 40 with "D", otherwise ceil(2.5) =
					// 3.
					if("D".equals(voaVO.asString("DIVIDEMULTIPLICA")))
					{
						result += Math.ceil(qtdVolRset.getDouble("QTDNEG") * voaVO.asDouble("QUANTIDADE"));
					}
					else
					{
						result += Math.ceil(qtdVolRset.getDouble("QTDNEG") / voaVO.asDouble("QUANTIDADE"));
					}
				}
			}
		}
		return result;
	}

	private static int somaEmb(ResultSet qtdVolRset) throws Exception
	{
		int result = 0;
		while(qtdVolRset.next())
		{
			// A QTDEMB of zero or less counts the raw quantity rounded up, which avoids dividing
			// by zero. A SQL NULL read by getInt is 0, so it lands here too.
			if(qtdVolRset.getInt("QTDEMB") > 0)
			{
				// Each group is rounded up on its own, so the total can exceed the rounded overall
				// sum. Example: two groups of 5 with QTDEMB 12 give 1 + 1 = 2, though 10 / 12
				// alone would give 1.
				result += (int) Math.ceil(qtdVolRset.getDouble("QTDNEG") / qtdVolRset.getInt("QTDEMB")); 
			}
			else
			{
				result += (int) Math.ceil(qtdVolRset.getDouble("QTDNEG")); 
			}
		}

		return result;
	}

	private static Map<String, TipoMovimento> tipsMov;
	private static Map<String, TipoMovimento> tipsMovWeb;
	private static final Map<String, String> tipMovOrigemPorTipMovDestino;
	private static MathContext mathCtx;

	public static class ResumoItensNota
	{
		private double qtdMPs;

		private double qtdProdutos;

		private double qtdServicos;

		public double getQtdMPs()
		{
			return this.qtdMPs;
		}

		public double getQtdProdutos()
		{
			return this.qtdProdutos;
		}

		public double getQtdServicos()
		{
			return this.qtdServicos;
		}

		public void setQtdMPs(double qtdMPs)
		{
			this.qtdMPs = qtdMPs;
		}

		public void setQtdProdutos(double qtdProdutos)
		{
			this.qtdProdutos = qtdProdutos;
		}

		public void setQtdServicos(double qtdServicos)
		{
			this.qtdServicos = qtdServicos;
		}
	}

	public static ResumoItensNota getResumoItensNota(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			ResumoItensNota result = new ResumoItensNota();
			// A null note returns all zeros without querying.
			if(nuNota != null)
			{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT");
				// A null USOPROD counts as 'V', so every item falls into exactly one of the three
				// sums.
				sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'S' THEN ITE.QTDNEG ELSE 0 END) AS QTDSERV,");
				sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') NOT IN ('S','M') THEN ITE.QTDNEG ELSE 0 END) AS QTDPROD,");
				sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'M' THEN ITE.QTDNEG ELSE 0 END) AS QTDMP");
				sql.appendSql(" FROM TGFITE ITE");
				sql.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODPROD)");
				sql.appendSql(" WHERE ITE.NUNOTA = ?");

				sql.addParameter(nuNota);

				ResultSet rset = sql.executeQuery();

				// Without GROUP BY the aggregate always yields one row. When the note has no
				// items, the sums are NULL and getDouble reads 0.
				if(rset.next())
				{
					result.qtdServicos = rset.getDouble(1);
					result.qtdProdutos = rset.getDouble(2);
					result.qtdMPs = rset.getDouble(3);
				}
			}

			return result;
		}
		finally 
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static class IpiPorEmpresa
	{
		public boolean temIpi;

		public BigDecimal cstIpi;

		public BigDecimal enqIpi;
	}

	/**
	 * Returns null when no product/company data is found, or when the chosen flag is null or "C".
	 * The boolean selects the purchase/entry fields over the sale/exit ones.
	 */
	public static IpiPorEmpresa getIpiPorEmpresa(BigDecimal codProd, BigDecimal codEmp, boolean topAtualizaLivroEntrada) throws Exception
	{
		IpiPorEmpresa ipi = null;

		InfoProdutoEmpresaParam param = new InfoProdutoEmpresaParam();
		param.tipo = 5;
		// A null company becomes 0.
		param.codEmp = BigDecimalUtil.getValueOrZero(codEmp).intValue();
		param.codProd = codProd;
		param.usarImpostosPorEmpresa = true;

		InfoProdutoEmpresa infoProdutoEmpresa = (InfoProdutoEmpresa) getInfoProdutoEmpresa(param);

		if((infoProdutoEmpresa != null))
		{
			String temIPI = topAtualizaLivroEntrada ? infoProdutoEmpresa.temIpiCompra : infoProdutoEmpresa.temIpiVenda;
			if((temIPI != null) && (!"C".equals(temIPI)))
			{
				ipi = new IpiPorEmpresa();
				// Any flag other than "S" or "C" still returns an object, with temIpi false. Null
				// CST or enquadramento becomes zero.
				if("S".equals(temIPI))
				{
					ipi.temIpi = true;
				}
				else
				{
					ipi.temIpi = false;
				}
				ipi.cstIpi = BigDecimalUtil.getValueOrZero(topAtualizaLivroEntrada ? infoProdutoEmpresa.cstIpiEnt : infoProdutoEmpresa.cstIpiSai);
				ipi.enqIpi = BigDecimalUtil.getValueOrZero(topAtualizaLivroEntrada ? infoProdutoEmpresa.codEnqIpiEnt : infoProdutoEmpresa.codEnqIpiSai);
			}

		}

		return ipi;
	}

	public static class InfoProdutoEmpresa
	{
		public String tipSubst;

		public String temIcms;

		public BigDecimal grupoIcms;

		public BigDecimal grupoIcms2;

		public String usoProd;

		public BigDecimal codIcmsFast;

		public BigDecimal mvaPadrao;

		public BigDecimal aliquotaGeral;

		public BigDecimal codEspecSt;

		public String temIpiCompra;

		public String temIpiVenda;

		public BigDecimal cstIpiEnt;

		public BigDecimal cstIpiSai;

		public BigDecimal codEnqIpiEnt;

		public BigDecimal codEnqIpiSai;
	}

	public static BigDecimal getSaldoEstoque(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String atuEst, String controle, BigDecimal codParc,
			Date data) throws Exception
	{
		// Blank atuEst defaults to "B", blank controle to "*", and a null partner to zero.
		if(StringUtils.getEmptyAsNull(atuEst) == null)
		{
			atuEst = "B";
		}
		if(StringUtils.getEmptyAsNull(controle) == null)
		{
			controle = "*";
		}
		if(codParc == null)
		{
			codParc = BigDecimal.ZERO;
		}

		// These are substring tests. "R" sets only reserva, "B" sets only estoque, and "A" sets
		// both. Blank input was already turned into "B" above.
		boolean reserva = "R-A".indexOf(atuEst) > -1;
		boolean estoque = "B-A".indexOf(atuEst) > -1;

		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(ComercialUtils.class, "queEst.sql");
		nativeSql.setNamedParameter("CODEMP", codEmp);
		nativeSql.setNamedParameter("CODLOCAL", codLocal);
		nativeSql.setNamedParameter("CODPROD", codProd);
		nativeSql.setNamedParameter("CODPARC", codParc);
		nativeSql.setNamedParameter("CONTROLE", controle);

		ResultSet rs = nativeSql.executeQuery();
		BigDecimal saldo = BigDecimal.ZERO;

		if(rs.next())
		{
			BigDecimal valorReserva = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESERVADO"));
			BigDecimal valorEstoque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE"));

			// Both flags give stock minus reserved; only reserva gives the reserved amount;
			// otherwise the stock amount.
			if((reserva) && (estoque))
			{
				saldo = valorEstoque.subtract(valorReserva);
			}
			else if(reserva)
			{
				saldo = valorReserva;
			}
			else
			{
				saldo = valorEstoque;
			}
		}

		// The buffer and parameters are emptied so the second query starts fresh. Every named
		// parameter is therefore set again below.
		nativeSql.getSqlBuf().setLength(0);
		nativeSql.loadSql(ComercialUtils.class, "queEstMov.sql");
		nativeSql.cleanParameters();

		if(jdbc.getDialect() == 0)
		{
			nativeSql.removeSQLComment("ORACLE");
		}
		else
		{
			nativeSql.removeSQLComment("SQLSERVER");
		}

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(data);
		// Field 5 is Calendar.DATE, so DTMOV60 is 120 days before the reference date.
		calendar.add(5, -120);

		nativeSql.setNamedParameter("CODEMP", codEmp);
		nativeSql.setNamedParameter("CODLOCAL", codLocal);
		nativeSql.setNamedParameter("CODPROD", codProd);
		nativeSql.setNamedParameter("CODPARC", codParc);
		nativeSql.setNamedParameter("CONTROLE", controle);
		nativeSql.setNamedParameter("DTESTOQUE", new Timestamp(data.getTime()));
		nativeSql.setNamedParameter("RESERVANAO", estoque ? "N" : "S");
		nativeSql.setNamedParameter("RESERVASIM", reserva ? "S" : "N");
		nativeSql.setNamedParameter("DTMOV60", new Timestamp(calendar.getTime().getTime()));
		nativeSql.setNamedParameter("INICIOCONTEST", MGECoreParameter.getParameter("com.inicio.numeracao.controle.estoque"));

		rs = nativeSql.executeQuery();

		if(rs.next())
		{
			// The second query's QTDNEG is subtracted from the first balance; a null result
			// subtracts zero.
			saldo = saldo.subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDNEG")));
		}

		return saldo;
	}

	public static BigDecimal getTaxaEspecialTipoNegociacao(BigDecimal codProduto, BigDecimal codTipoNegociacao) throws Exception
	{
		JdbcWrapper jdbc = null;

		BigDecimal result = BigDecimalUtil.ZERO_VALUE;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Without any rate configured, the query is skipped and zero is returned.
			if(temTaxaAlguma())
			{
				NativeSql queTPVTaxa = new NativeSql(jdbc);
				// ORDER BY 1 puts the product-specific rate (ORDEM 1) ahead of the product-group
				// rate (ORDEM 2). Only the first row is read, so the product rate wins whenever it
				// exists.
				queTPVTaxa.appendSql(" SELECT CAST(1 AS INTEGER) AS ORDEM, TAXAJURO * 1.0 AS TAXA");
				queTPVTaxa.appendSql(" FROM TGFTAX");
				queTPVTaxa.appendSql(" WHERE CODTIPVENDA = :CODTIPVENDA");
				queTPVTaxa.appendSql(" AND CODPROD = :CODPROD");
				queTPVTaxa.appendSql(" UNION");
				queTPVTaxa.appendSql(" SELECT CAST(2 AS INTEGER) AS ORDEM, TAXG.TAXA * 1.0 AS TAXA");
				queTPVTaxa.appendSql(" FROM TGFPRO PRO, TGFTAXG TAXG");
				queTPVTaxa.appendSql(" WHERE PRO.CODPROD = :CODPROD");
				queTPVTaxa.appendSql(" AND TAXG.CODTIPVENDA = :CODTIPVENDA");
				queTPVTaxa.appendSql(" AND TAXG.CODGRUPOPROD = PRO.CODGRUPOPROD");
				queTPVTaxa.appendSql(" ORDER BY 1");
				queTPVTaxa.setNamedParameter("CODTIPVENDA", codTipoNegociacao);
				queTPVTaxa.setNamedParameter("CODPROD", codProduto);
				ResultSet rset = queTPVTaxa.executeQuery();
				if(rset.next())
				{
					result = rset.getBigDecimal("TAXA").divide(BigDecimal.valueOf(100L), mathCtx);
				}

			}

		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	public static BigDecimal getTaxaTipoNegociacao(BigDecimal codProduto, DynamicVO tipoNegociacaoVO) throws Exception
	{
		// A session-level rate overrides everything else. Otherwise the special rate is used, and
		// a special rate of exactly zero falls back to TAXAJURO. All paths turn a percentage into
		// a fraction, e.g. 2.5 becomes 0.025.
		BigDecimal taxa = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");

		if(taxa == null)
		{
			taxa = getTaxaEspecialTipoNegociacao(codProduto, tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));

			if(taxa.doubleValue() == 0)
			{
				taxa = BigDecimalUtil.getValueOrZero(tipoNegociacaoVO.asBigDecimal("TAXAJURO")).divide(BigDecimalUtil.valueOf(100L), mathCtx);
			}

		}
		else
		{
			taxa = taxa.divide(BigDecimal.valueOf(100L), mathCtx);
		}
		return taxa;
	}

	public static class TipoMovimento
	{
		private String codigo;
		private String descricao;
		private String resourceID;

		public TipoMovimento(String codigo, String descricao)
		{
			this.codigo = codigo;
			this.descricao = descricao;
		}

		public TipoMovimento(String codigo, String descricao, String resourceID)
		{
			this(codigo, descricao);
			this.resourceID = resourceID;
		}

		public String getCodigo()
		{
			return this.codigo;
		}

		public String getDescricao()
		{
			return this.descricao;
		}

		public String getResourceID()
		{
			return this.resourceID;
		}

		public void setCodigo(String codigo)
		{
			this.codigo = codigo;
		}

		public void setDescricao(String descricao)
		{
			this.descricao = descricao;
		}

		public void setResourceID(String resourceID)
		{
			this.resourceID = resourceID;
		}
	}

	public static class TipoMovimentoAccess
	{
		public static final String SIGLA_IMPRIMIR = "Imprimir";

		private MGEAuthorizationManager.MGEResourceAuthorization authorization;

		private ComercialUtils.TipoMovimento tipMov;

		public TipoMovimentoAccess(ComercialUtils.TipoMovimento tipMov, BigDecimal codUsu) throws Exception
		{
			this.tipMov = tipMov;
			// Authorization stays null when the movement type has no resource ID or no user is
			// given.
			if((tipMov.getResourceID() != null) && (codUsu != null))
			{
				this.authorization = MGEAuthorizationManager.getMGEResourceAuthorization(tipMov.getResourceID(), codUsu);
			}
		}

		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization()
		{
			return this.authorization;
		}

		public ComercialUtils.TipoMovimento getTipoMovimento()
		{
			return this.tipMov;
		}
	}

	public static String getTipMovOrigemPorTipMovDestino(String codTipMov)
	{
		String result = tipMovOrigemPorTipMovDestino.get(codTipMov);

		// Codes absent from the map yield "*".
		if(result == null)
		{
			result = "*";
		}
		return result;
	}

	/**
	 * Returns a quoted list ready for an SQL IN clause; "V" and "D" share a list, and other codes
	 * give "*".
	 */
	private static String getTipMovOrig(String tipMov)
	{
		String result = "*";
		if("V".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if("D".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if("C".equals(tipMov))
		{
			result = "'O', 'C'";
		}
		else if("E".equals(tipMov))
		{
			result = "'C'";
		}

		return result;
	}

	/**
	 * Returns null for an unknown code, whereas the WithAccess variants throw.
	 */
	public static TipoMovimento getTipoMovimento(String codTipMov)
	{
		return tipsMov.get(codTipMov);
	}

	public static TipoMovimentoAccess getTipoMovimentoWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if(StringUtils.getEmptyAsNull(codTipMov) == null)
		{
			throw new IllegalArgumentException("Tipo de movimento n\u00e3o informado (TIPMOV).");
		}

		TipoMovimento tipMov = tipsMov.get(codTipMov);

		if(tipMov == null)
		{
			throw new IllegalArgumentException("Erro interno: Autoriza\u00e7\u00f5es especiais para o tipo de movimento '" + codTipMov + "' ainda n\u00e3o foi implementado.");
		}

		return new TipoMovimentoAccess(tipMov, codUsu);
	}

	public static TipoMovimentoAccess getTipoMovimentoWebWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if(StringUtils.getEmptyAsNull(codTipMov) == null)
		{
			throw new IllegalArgumentException("Tipo de movimento n\u00e3o informado (TIPMOV).");
		}

		TipoMovimento tipMov = tipsMovWeb.get(codTipMov);

		if(tipMov == null)
		{
			throw new IllegalArgumentException("Erro interno: Autoriza\u00e7\u00f5es especiais para o tipo de movimento '" + codTipMov + "' ainda n\u00e3o foi implementado.");
		}

		return new TipoMovimentoAccess(tipMov, codUsu);
	}

	public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda, Timestamp dtRef) throws Exception
	{
		// Picks the version with the latest DHALTER strictly before dtRef. A version stamped
		// exactly at dtRef is not considered.
		FinderWrapper finderTpv = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX( TPV.DHALTER ) FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = ? AND TPV.DHALTER < ?)", new Object[]{codTipVenda, codTipVenda, dtRef});

		Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTpv);

		if(tpv.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			throw new Exception("Tipo de negocia\u00e7\u00e3o " + String.valueOf(codTipVenda) + " n\u00e3o encontrada para uma data de refer\u00eancia menor que " + sdf.format(dtRef) + ".");
		}

		// When several rows share the same DHALTER, the first one returned is used.
		return (DynamicVO) tpv.iterator().next();
	}

}
