package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeracaoRemessaHelper
{

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	private BigDecimal codContaBancaria;
	private BigDecimal tipoTitulo;
	private BigDecimal numeroRemessa;
	private boolean 	gerarNossoNum;
	private boolean 	gerarLinhaDigitavel;
	private boolean 	registrarBancoConta;
	
	private int numLinhaLote;
	private int numTotalDetalhe;
	
	private DynamicVO contaBancariaVO;
		
	/**
	 * Insertion order is kept, so layout items are tried in the order they were added.
	 */
	private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa = new LinkedHashMap<BigDecimal, Collection<DynamicVO>>();

	private boolean		layoutUtilizaSeqInfor;	
		
	private BigDecimal pkLogRemessa;
	
	private JdbcWrapper jdbc;
	
	private void geraNossoNumLinhaDigitavel(DynamicVO tituloVO) throws Exception
	{
		PersistentLocalEntity persistentFinanceiro = null;
		// Both values are generated only for TIPO "E" titles with RECDESP 1. Existing values are
		// never overwritten.
		if ("E".equals(tituloVO.asString("TIPO")))
		{			
			if (gerarNossoNum && (tituloVO.asInt("RECDESP") == 1) && (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) == null) )
			{
				persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
				DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
				
				String strNossoNum = null;
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();	
				infoBoleto.setContaBancariaVO(contaBancariaVO);
				infoBoleto.setFinVO(financeiroVO);
				infoBoleto.setCodParc(tituloVO.asInt("CODPARC"));
				infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(dwfEntityFacade));
				
				BoletoHelper.calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);			
				
				strNossoNum = boleto.getNossoNumero();
				BoletoHelper.verificarContaBoleto(boleto, financeiroVO);			
							
				tituloVO.setProperty("NOSSONUM", strNossoNum);
				financeiroVO.setProperty("NOSSONUM", strNossoNum);
				// Persists the number on Financeiro. It is also set on tituloVO so that the checks
				// below and the line generation see it.
				persistentFinanceiro.setValueObject((EntityVO)financeiroVO);
			}
			
			// Runs after the block above, which has already written the new NOSSONUM into
			// tituloVO. That lets a title get both its nosso número and its linha digitável in the
			// same call.
			if (gerarLinhaDigitavel && (tituloVO.asInt("RECDESP") == 1) && (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) != null)
				&& StringUtils.getEmptyAsNull(tituloVO.asString("LINHADIGITAVEL")) == null)
			{
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
				
				// Reuses the entity loaded above, so this save starts from the value object that
				// already carries the new NOSSONUM.
				if (persistentFinanceiro == null)
				{
					persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));								
				}
				
				DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
				infoBoleto.setContaBancariaVO(contaBancariaVO);
				infoBoleto.setFinVO(financeiroVO);
		
				BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);
					
				String strLinDig = boleto.getLinhaDigitavel();
				String strCodBarra = boleto.getCodBarra();
				
				tituloVO.setProperty("LINHADIGITAVEL", strLinDig);
				tituloVO.setProperty("CODIGOBARRA", strCodBarra);
				financeiroVO.setProperty("LINHADIGITAVEL", strLinDig);
				financeiroVO.setProperty("CODIGOBARRA", strCodBarra);			
				persistentFinanceiro.setValueObject((EntityVO)financeiroVO);
			}
		} 
		
	}

	/**
	 * Same as the three-argument form with no grouping, so no child titles are registered.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores) throws Exception
	{
		return processaDetail(tituloVO, totalizadores, null);
	}

	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores, Map<BigDecimal, Collection<BigDecimal>> agrupamentos)
			throws Exception
	{
		boolean result = false;
		
		geraNossoNumLinhaDigitavel(tituloVO);
		
		numLinhaLote++;
		
		boolean gravouDetalhe = false;
		
		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : mapItensRemessa.entrySet())
		{
			// Rebuilt for every layout item, so each one gets a fresh VariaveisFormula built from
			// the current counters and totals.
			VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);			
			
			boolean gerouLinha = (geraLinha(entry.getValue(), variaveis, tituloVO) != null) ;
			
			if (gerouLinha )
			{			
				result = true;
				gravouDetalhe = true;
				// Counts lines, not titles. A title matched by three layout items adds 3 here.
				numTotalDetalhe++;
			}
		}
		
		if (gravouDetalhe)
		{
		    // Each totalizer key is read as a column of tituloVO and summed only for titles that
		    // wrote a line. Grouped child titles below are registered but never added to the
		    // totals.
		    for (Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator(); ite.hasNext();)
		    {
		        Map.Entry<String, Double> entry = ite.next();
                entry.setValue(entry.getValue().doubleValue() + tituloVO.asDouble(entry.getKey()));
            }
			registrarRemessa(tituloVO);
			// agrupamentos maps a parent NUFIN to its child NUFINs. Children are only registered
			// against the remessa; no lines are generated for them.
			if (agrupamentos != null && !agrupamentos.isEmpty() && agrupamentos.get(tituloVO.asBigDecimal("NUFIN")) != null)
			{
				for (BigDecimal nuFin : agrupamentos.get(tituloVO.asBigDecimal("NUFIN")))
				{
					DynamicVO tituloVOFilho = getViewFinanceiroEDIVO(nuFin.longValue());
					registrarRemessa(tituloVOFilho);
				}
			}
		}
		else
		{
			// No layout item produced a line, so the lot line number reserved above is given back
			// and the next title reuses it.
			numLinhaLote--; 			
		}
		return result;
	}

	private void registrarRemessa (DynamicVO tituloVO) throws Exception
	{
		// Titles with TIPO "X" are skipped entirely: no procedure call, no FinanceiroRemessa row
		// and no Financeiro update.
		if (!"X".equals(tituloVO.asString("TIPO")))
		{
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			String nomeProc = "STP_SET_GERANDO_REMESSA";
			CallableStatement callStpSetGerandoRemessa = jdbc.getConnection().prepareCall(new StringBuilder("{call ").append(nomeProc).append("(?)}").toString());

			try
			{
				callStpSetGerandoRemessa.setString(1, "S");
				callStpSetGerandoRemessa.execute();

				if (layoutUtilizaSeqInfor)
				{
					Collection<DynamicVO> financeirosRemessa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FinanceiroRemessa","this.NUREM = ? AND this.NUFIN = ?", new Object[]
					{	pkLogRemessa, tituloVO.asBigDecimal("NUFIN") }));
					// The NUREM/NUFIN link is created only once, so registering the same title
					// again for this remessa adds no second row.
					if (financeirosRemessa.isEmpty())
					{
						DynamicVO financeiroRemessaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("FinanceiroRemessa");
						financeiroRemessaVO.setProperty("NUREM", pkLogRemessa);
						financeiroRemessaVO.setProperty("NUFIN", tituloVO.asBigDecimal("NUFIN"));
						dwfEntityFacade.createEntity("FinanceiroRemessa", (EntityVO)financeiroRemessaVO);
					}
				}
				try
				{
					PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
					DynamicVO financeiroPersistentVO = (DynamicVO)persistentLocalFinanceiro.getValueObject();
					financeiroPersistentVO.setProperty("CODCTABCOINT", codContaBancaria);
					financeiroPersistentVO.setProperty("NUMREMESSA", numeroRemessa) ;
					
					if (registrarBancoConta)
					{
						financeiroPersistentVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));						
					}
					
					if (tipoTitulo != null)
					{
						financeiroPersistentVO.setProperty("CODTIPTIT", tipoTitulo);
					}
					// Set on the session just before the save, so this update runs with that
					// property false.
					JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
					persistentLocalFinanceiro.setValueObject((EntityVO)financeiroPersistentVO);
				}
				catch (Exception e)
				{									
					// Update failures on Financeiro are swallowed only when the account's CLASSE
					// is found inside "X-Z", such as "X" or "Z"; any other class rethrows.
					// Failures of the procedure call or of the FinanceiroRemessa insert are never
					// caught here.
					if ("X-Z".indexOf(contaBancariaVO.asString("CLASSE")) == -1)
					{						
						throw e;
					}
				}
			}
			finally
			{
				// Runs even when the update below throws, so the procedure is always called back
				// with "N" once it was called with "S". The statement is closed only after this
				// second call.
				callStpSetGerandoRemessa.setString(1, "N");
				callStpSetGerandoRemessa.execute();
				callStpSetGerandoRemessa.close();
			}
		}
	}

	/**
	 * Holder returned by getVariaveis and handed to geraLinha for each layout item. Field names
	 * are kept as they stand.
	 */
	public static class VariaveisFormula
	{
		public Integer NROREMESSA;
		public Integer NROSEQUENCIAL;
		public Integer NROSEQLOTE;
		public Integer SEQUENCIALOTE;
		public Integer TOTALDETALHE;
		
		public Integer TOTAL135;
		public Integer TOTAL01359;
		public Integer TOTALGERAL;
		
		public Integer CARTEIRA;
		public String ENDERECO;
		public String ENDERECORECEB;
		
		public String DATAVENCIMENTO;
		public String DATANEGOCIAÇÃO;
		public String DATAMOVIMENTO;
		public String PERCENTUALDEJURO;
		public String FIMLINHA;
		public String FIMLINHATRIMRIGHT;
		
		public String DATAATUALPADRAO;
		public String DATAATUAL;
		public String HORAATUAL;
		
		public Double PERCJURO;
		
		public Double VALORTOTAL;
		public Double VALORTOTALLIQUIDO;		
		public Double TOTALJURO;
		public Double TOTALDESCONTO;
		public Double TOTALMULTA;
		public Double TOTALCHEQUE;
		public Double TOTALVALORCHEQUE;
		public String DATE;
	}
	
	private class TituloPagamento
	{
		/**
		 * Not part of equals() or the hash, so titles with different parents can still be equal.
		 */
		private BigDecimal nufinPai;
		private BigDecimal bancoParceiro;
		private BigDecimal valorMulta;
		private BigDecimal valorJuro;
		private BigDecimal valorIss;
		
		private Timestamp dataVencimento;
		
		private String raizCgcCpf;
		private String strCodAge;
		private String contaParceiro;
		private String agenciaParceiro;
		private String tipoMulta;
		private String tipoJuro;
		
		private String issRetido;
		
		private int hashCode;
		
		/**
		 * Due dates are compared by day only. Penalty, interest and ISS types matter only when the
		 * other title's corresponding value is non-zero.
		 */
		public boolean equals(Object obj)
		{
			TituloPagamento titulo = (TituloPagamento)obj;
			
			if (TimeUtils.compareOnlyDates(titulo.getDataVencimento(),dataVencimento) == 0 &&  
					titulo.getRaizCgcCpf().equals(raizCgcCpf) && titulo.getBancoParceiro().intValue() == bancoParceiro.intValue() &&
					titulo.getStrCodAge().equals(strCodAge) && titulo.getContaParceiro().equals(contaParceiro) &&		
					titulo.getAgenciaParceiro().equals(agenciaParceiro) &&
					(titulo.getValorMulta().doubleValue() == 0 || tipoMulta.equals(titulo.getTipoMulta())) &&
					(titulo.getValorJuro().doubleValue() == 0 || tipoJuro.equals(titulo.getTipoJuro())) &&
					(titulo.getValorIss().doubleValue() == 0 || issRetido.equals(titulo.getIssRetido())))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			return hashCode;
		}
		
		/**
		 * Must be called after the fields are set. hashCode() returns the stored value and does
		 * not recompute it, so later changes leave it stale; before the first call it is 0.
		 */
		public void calculaHashCode()
		{
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			
			// Null fields are appended as the text "null", so a missing value still produces a
			// stable key.
			strBuffer.append(bancoParceiro).append(doisPontos).
				append(valorMulta).append(doisPontos).
				append(valorJuro).append(doisPontos).
				append(valorIss).append(doisPontos).
				append(dataVencimento).append(doisPontos).
				append(raizCgcCpf).append(doisPontos).
				append(strCodAge).append(doisPontos).
				append(contaParceiro).append(doisPontos).
				append(agenciaParceiro).append(doisPontos).
				append(tipoMulta).append(doisPontos).
				append(tipoJuro).append(doisPontos).
				append(issRetido);
			
			hashCode = strBuffer.toString().hashCode();
		}
		
		public BigDecimal getValorMulta()
		{
			return valorMulta;
		}
		public void setValorMulta(BigDecimal valorMulta)
		{
			this.valorMulta = valorMulta;
		}
		public String getTipoMulta()
		{
			return tipoMulta;
		}
		public void setTipoMulta(String tipoMulta)
		{
			this.tipoMulta = tipoMulta;
		}		
		public BigDecimal getNufinPai()
		{
			return nufinPai;
		}
		public void setNufinPai(BigDecimal nufinPai)
		{
			this.nufinPai = nufinPai;
		}
		public BigDecimal getValorJuro()
		{
			return valorJuro;
		}
		public void setValorJuro(BigDecimal valorJuro)
		{
			this.valorJuro = valorJuro;
		}
		public String getTipoJuro()
		{
			return tipoJuro;
		}
		public void setTipoJuro(String tipoJuro)
		{
			this.tipoJuro = tipoJuro;
		}
		public BigDecimal getValorIss()
		{
			return valorIss;
		}
		public void setValorIss(BigDecimal valorIss)
		{
			this.valorIss = valorIss;
		}
		public String getIssRetido()
		{
			return issRetido;
		}
		public void setIssRetido(String issRetido)
		{
			this.issRetido = issRetido;
		}
		public String getRaizCgcCpf()
		{
			return raizCgcCpf;
		}
		public void setRaizCgcCpf(String raizCgcCpf)
		{
			this.raizCgcCpf = raizCgcCpf;
		}
		public BigDecimal getBancoParceiro()
		{
			return bancoParceiro;
		}
		public void setBancoParceiro(BigDecimal bancoParceiro)
		{
			this.bancoParceiro = bancoParceiro;
		}
		public String getStrCodAge()
		{
			return strCodAge;
		}
		public void setStrCodAge(String strCodAge)
		{
			this.strCodAge = strCodAge;
		}
		public String getContaParceiro()
		{
			return contaParceiro;
		}
		public void setContaParceiro(String contaParceiro)
		{
			this.contaParceiro = contaParceiro;
		}
		public String getAgenciaParceiro()
		{
			return agenciaParceiro;
		}
		public void setAgenciaParceiro(String agenciaParceiro)
		{
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento()
		{
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento)
		{
			this.dataVencimento = dataVencimento;
		}		
	}	

	private class TituloRecebimento
	{
		private BigDecimal bancoParceiro;
		private BigDecimal valorMulta;
		private BigDecimal valorJuro;
		private BigDecimal valorIss;
		
		private Timestamp dataVencimento;
		
		private String raizCgcCpf;
		private String strCodAge;
		private String contaParceiro;
		private String agenciaParceiro;
		private String tipoMulta;
		private String tipoJuro;
		
		private String issRetido;
		private String nossoNum;
		private String linhaDigitavel;
		private String codigoBarra;
		
		private int hashCode;
		
		/**
		 * Each field is compared null-aware: two nulls match, while null against a value does not.
		 * Due date, penalty, interest and ISS take no part in equality.
		 */
		public boolean equals(Object obj)
		{
			TituloRecebimento titulo = (TituloRecebimento)obj;
			
			if (titulo.getRaizCgcCpf() == null && raizCgcCpf != null
			 || (titulo.getRaizCgcCpf() != null && !titulo.getRaizCgcCpf().equals(raizCgcCpf)))
			{
				return false;
			}
			
			if (titulo.getBancoParceiro() == null && bancoParceiro != null
			 || (titulo.getBancoParceiro() != null && !titulo.getBancoParceiro().equals(bancoParceiro)) )
			{
				return false;
			}
			
			if (titulo.getStrCodAge() == null && strCodAge != null
			 || (titulo.getStrCodAge() != null && !titulo.getStrCodAge().equals(strCodAge)) )
			{
				return false;
			}
			
			if (titulo.getContaParceiro() == null && contaParceiro != null
			 || (titulo.getContaParceiro() != null && !titulo.getContaParceiro().equals(contaParceiro)) )
			{
				return false;
			}
			
			if (titulo.getAgenciaParceiro() == null && agenciaParceiro != null
			 || (titulo.getAgenciaParceiro() != null && !titulo.getAgenciaParceiro().equals(agenciaParceiro)) )
			{
				return false;
			}
			
			if (titulo.getNossoNumero() == null && nossoNum != null
			 || (titulo.getNossoNumero() != null && !titulo.getNossoNumero().equals(nossoNum)) )
			{
				return false;
			}

			if (titulo.getLinhaDigitavel() == null && linhaDigitavel != null
			 || (titulo.getLinhaDigitavel() != null && !titulo.getLinhaDigitavel().equals(linhaDigitavel)) )
			{
				return false;
			}

			if (titulo.getCodigoBarra() == null && codigoBarra != null
			 || (titulo.getCodigoBarra() != null && !titulo.getCodigoBarra().equals(codigoBarra)) )
			{
				return false;
			}
			
			return true;			
			
		}

		public int hashCode()
		{
			return hashCode;
		}
		
		/**
		 * Uses the same fields that equals() compares. Call it after the setters, because
		 * hashCode() only returns the stored value.
		 */
		public void calculaHashCode()
		{
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			
			strBuffer.append(bancoParceiro).append(doisPontos).
				append(raizCgcCpf).append(doisPontos).
				append(strCodAge).append(doisPontos).
				append(contaParceiro).append(doisPontos).
				append(agenciaParceiro).append(doisPontos).
				append(nossoNum).append(doisPontos).
				append(linhaDigitavel).append(doisPontos).
				append(codigoBarra);
			
			hashCode = strBuffer.toString().hashCode();
		}
		
		public BigDecimal getValorMulta()
		{
			return valorMulta;
		}
		
		
		public void setValorMulta(BigDecimal valorMulta)
		{
			this.valorMulta = valorMulta;
		}
		public String getTipoMulta()
		{
			return tipoMulta;
		}
		public void setTipoMulta(String tipoMulta)
		{
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getValorJuro()
		{
			return valorJuro;
		}
		public void setValorJuro(BigDecimal valorJuro)
		{
			this.valorJuro = valorJuro;
		}
		public String getTipoJuro()
		{
			return tipoJuro;
		}
		public void setTipoJuro(String tipoJuro)
		{
			this.tipoJuro = tipoJuro;
		}
		public BigDecimal getValorIss()
		{
			return valorIss;
		}
		public void setValorIss(BigDecimal valorIss)
		{
			this.valorIss = valorIss;
		}
		public String getIssRetido()
		{
			return issRetido;
		}
		public void setIssRetido(String issRetido)
		{
			this.issRetido = issRetido;
		}
		
		public String getRaizCgcCpf()
		{
			return raizCgcCpf;
		}
		public void setRaizCgcCpf(String raizCgcCpf)
		{
			this.raizCgcCpf = raizCgcCpf;
		}
		public BigDecimal getBancoParceiro()
		{
			return bancoParceiro;
		}
		public void setBancoParceiro(BigDecimal bancoParceiro)
		{
			this.bancoParceiro = bancoParceiro;
		}
		public String getStrCodAge()
		{
			return strCodAge;
		}
		public void setStrCodAge(String strCodAge)
		{
			this.strCodAge = strCodAge;
		}
		public String getContaParceiro()
		{
			return contaParceiro;
		}
		public void setContaParceiro(String contaParceiro)
		{
			this.contaParceiro = contaParceiro;
		}
		public String getAgenciaParceiro()
		{
			return agenciaParceiro;
		}
		public void setAgenciaParceiro(String agenciaParceiro)
		{
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento()
		{
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento)
		{
			this.dataVencimento = dataVencimento;
		}

		public String getNossoNumero()
		{
			return nossoNum;
		}

		public void setNossoNum(String nossoNum)
		{
			this.nossoNum = nossoNum;
		}

		public String getLinhaDigitavel()
		{
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel)
		{
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getCodigoBarra()
		{
			return codigoBarra;
		}

		public void setCodigoBarra(String codigoBarra)
		{
			this.codigoBarra = codigoBarra;
		}		
		
	}	
}
