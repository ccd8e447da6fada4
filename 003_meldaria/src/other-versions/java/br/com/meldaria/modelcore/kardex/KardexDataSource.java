package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.kardex.KardexParameters.TipoCusto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * 
 * Objetivo:
 * Realizar a consulta do Kardex de acordo com parâmetros da tela/relatório.
 * 
 * Descrição:
 * Esta classe implementa a interface padrão JRDataSource,
 * fornecendo registro à registro retornado pela consulta ao banco de dados.
 */
public class KardexDataSource implements JRDataSource {

	// Pra facilitar um pouco a visibilidade do código
	private static final int PRODUTO = 0;
	private static final int CONTROLE = 1;
	private static final int EMPRESA = 2;
	private static final int LOCAL = 3;
	/**
	 * COMPLEMENTO, ENTRADA and SAIDA match the ATUALESTOQUE values 0, 1 and -1 read from each row.
	 */
	private static final int COMPLEMENTO = 0;
	private static final int ENTRADA = 1;
	private static final int SAIDA = -1;
	private static final MathContext MATH_CTX = new java.math.MathContext(64, RoundingMode.HALF_UP);
	private static final String DEVOLUCAO_COMPRA = "E";
	private static final String DEVOLUCAO_VENDA = "D";
	
	//atributos
	private boolean isOpen;
	private ResultSet rsetKardex;
	private Map<String, Object> camposCalculados;
	private Map<String, BigDecimal> cacheCustoNota;
	private Map<String, BigDecimal> cacheSaldoIni;
	private Custo custoCorrente;
	private Custo custoInicial;
	private ControleCusto controleCusto;
	private KardexParameters params;
	private KardexSqlProvider sqlProvider;
	private JdbcWrapper jdbc;
	private BigDecimal saldoInicial;
	private BigDecimal valorTotalInicial;
	private int sinalEstoque;
	private BigDecimal quantidadeNegociada;
	private BigDecimal valorUnitario;
    private BigDecimal valorTotal;
    private BigDecimal codigoProdutoAnterior;
	private BigDecimal codigoEmpresaAnterior;
	private String controleAnterior;
	private BigDecimal localAnterior;
	private Timestamp dataUltimoCusto;
	private Timestamp dataInicioKardex;
	
	//campos calculados - No relatorio Jasper esses campos não vem da query na fonte de dados
	//Esses campos são utilizados para formar o Registro Inventário
	private String codigoFiscal;
	private String especie;
	private String entradaSaida;
	private BigDecimal diaNegociacao;
	private String localFormatado;
	private BigDecimal saldoAtual = BigDecimal.ZERO;

	/**
	 * Objetivo:
	 * Inicializar os parâmetros necessários para a realização da consulta
	 * através do provedor de SQL e gerenciador de configuração de custos.
	 * 
	 * @param params		Referência ao objeto que contem os parâmetros do Kardex
	 * @return				Datasource populado com os parâmetros do Kardex
	 */
	public static KardexDataSource buildFromKardexParams(KardexParameters params) throws Exception {
		
		KardexDataSource dataSource = new KardexDataSource();
		dataSource.params = params;
		dataSource.controleCusto = ControleCusto.buildControleCustoFromMGECoreParams();
		// The constructor has already set jdbc, so the provider receives the live wrapper.
		dataSource.sqlProvider = KardexSqlProvider.buildKardexSqlProvider(params, dataSource.jdbc);
		
		return dataSource;
	}
	
	/**
	 * Objetivo:
	 * Obter o JdbcWrapper e instanciar os atributos do KardexDataSource
	 */
	private KardexDataSource() {
		this.jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		this.camposCalculados = new HashMap<String, Object>();
		this.cacheCustoNota = new HashMap<String, BigDecimal>();
		this.cacheSaldoIni = new HashMap<String, BigDecimal>();
		this.custoInicial = Custo.getCustoDefault();
		this.custoCorrente = Custo.getCustoDefault();
	}
	
	/**
	 * Objetivo:
	 * Abrir sessão de banco de dados
	 */
	public void open() throws Exception {
		this.jdbc.openSession();
		this.isOpen = true;
	}
	
	/**
	 * Descrição:
	 * Executa a pesquisa pelo provedor de SQL e guarda um cursor de dados para futura leitura.
	 */
	public void executeQuery() throws Exception {
		setDtInicioKardex();
		setSqlKardexParameters(sqlProvider.getSqlKardex());
		this.rsetKardex = sqlProvider.getSqlKardex().executeQuery();
	}
	
	/**
	 * Descrição:
	 * Executa a query necessária para produção.
	 */
	public void executeQueryProducao() throws Exception {
		setSqlKardexProducaoParameters(sqlProvider.getSqlKardexProducao());
		this.rsetKardex = sqlProvider.getSqlKardexProducao().executeQuery();
	}
	
	private void setDtInicioKardex() throws Exception {
		if (controleCusto.controlaCustoPorEmpresa()) {
			NativeSql queTGFEMP = sqlProvider.getSqlEmpresaKardex();
			queTGFEMP.setNamedParameter("CODEMP", params.getCodigoEmpresa());
			
			ResultSet rsQueTGFEMP = null;
			
	       try {
	    	   rsQueTGFEMP = queTGFEMP.executeQuery();
	    	   if (rsQueTGFEMP.next()) {
	    		   dataInicioKardex = rsQueTGFEMP.getTimestamp("DTINICIOKARDEX");
	    	   }
	       } catch (Exception e) {
				e.printStackTrace();
			
	       } finally {
	    	   JdbcUtils.closeResultSet(rsQueTGFEMP);
	       }
		}
		
		// Applies both when the company has no date and when cost is not controlled per company.
		if (dataInicioKardex == null) {
			dataInicioKardex = new Timestamp(TimeUtils.toDate("30/12/1900 00:00:00"));
		}
	}

	/**
	 * Descrição:
	 * Define os parâmetros da query a serem utilizados na consulta.
	 */
	private void setSqlKardexParameters(NativeSql sqlKardex) {
		sqlKardex.setNamedParameter("CODEMP", params.getCodigoEmpresa());
		sqlKardex.setNamedParameter("CODGRUPOINI", params.getGrupoProdutoInicial());
		sqlKardex.setNamedParameter("CODGRUPOFIM", params.getGrupoProdutoFinal());
		sqlKardex.setNamedParameter("CODPROD", params.getCodigoProduto());
		sqlKardex.setNamedParameter("DATINI", params.getDataInicial());
		sqlKardex.setNamedParameter("DATFIM", params.getDataFinal());
		sqlKardex.setNamedParameter("DTINICIOKARDEX", dataInicioKardex);		
	}
	
	/**
	 * Se o parâmetro for relatório de produção então seta alguns outros campos a mais
	 * 
	 * @param sqlKardexProducao	Referência ao objeto NativeSql que representa a query
	 * @throws Exception
	 */
	private void setSqlKardexProducaoParameters(NativeSql sqlKardexProducao) throws Exception {
		sqlKardexProducao.setNamedParameter("CODEMP", params.getCodigoEmpresa());
		sqlKardexProducao.setNamedParameter("CODPROD", params.getCodigoProduto());
		sqlKardexProducao.setNamedParameter("CODGRUPOINI", params.getGrupoProdutoInicial());
		sqlKardexProducao.setNamedParameter("CODGRUPOFIM", params.getGrupoProdutoFinal());		
		
		if (controleCusto.controlaCustoPorLocal()) {
			sqlKardexProducao.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
		}
		
		if (controleCusto.usaControleCusto()) {
			sqlKardexProducao.setNamedParameter("CONTROLE", " ");
		}
		
		// DATINI120 is the initial date moved back 120 days.
		sqlKardexProducao.setNamedParameter("DATINI120", new Timestamp(TimeUtils.add(params.getDataInicial().getTime(), -120, Calendar.DAY_OF_MONTH)));
		sqlKardexProducao.setNamedParameter("DATINI", params.getDataInicial());
		sqlKardexProducao.setNamedParameter("DATFIM", params.getDataFinal());
		sqlKardexProducao.setNamedParameter("EST_PROPRIO", params.isEstoqueProprio() ? "S" : "N");
		sqlKardexProducao.setNamedParameter("EST_TERCEIROS", params.isEstoqueTerceiro() ? "S" : "N");
		sqlKardexProducao.setNamedParameter("DTBASE", params.getDataInicial());
		
		sqlKardexProducao.setNamedParameter("DTINICIOCONTEST", getDataInicioContest());
	}
	
	/**
	 * Descrição:
	 * Recupera o parâmetro que define a nota de início do controle de estoque e
	 * retorna a data de negociação dessa nota. Sem o parâmetro, retorna 01/01/1970.
	 * 
	 * @return	Data inicial do controle de estoque.
	 * 
	 * @throws	Exception	erro de acesso à base de dados ou aos parâmetros.
	 */
	private Timestamp getDataInicioContest() throws Exception {
		Timestamp result = new Timestamp(TimeUtils.toDate("01/01/1970 00:00:00"));
		Integer inicioContest = MGECoreParameter.getParameterAsInt("com.inicio.numeracao.controle.estoque");
		
		// A parameter of 0 keeps the default date. A note number without a row keeps it too.
		if (inicioContest != 0) {
			NativeSql sql = null;
			ResultSet rset = null;
			
			try {
				sql = new NativeSql(jdbc); 
				sql.appendSql("" +
					" SELECT DTNEG " +
					" FROM TGFCAB " +
					" WHERE NUNOTA = :NUNOTA ");
				sql.addParameter(BigDecimal.valueOf(inicioContest));
				rset = sql.executeQuery();
				if (rset.next()) {
					result = rset.getTimestamp("DTNEG");
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		}
		return result;
	}

	/**
	 * Descrição:
	 * Fecha a conexão com a base de dados.
	 */
	public void close() throws SQLException {
		JdbcWrapper.closeSession(jdbc);
		this.isOpen = false;
	}
	
	/*
	 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
	/**
	 * Descrição:
	 * Retorna o valor do campo solicitado, conforme definido na capa do relatório.
	 * Os campos calculados aqui têm precedência sobre os da consulta.
	 * 
	 * @param jasperReportField	Referência para o campo
	 * @throws JRException		Erro de acesso ao campo
	 */
	public Object getFieldValue(JRField jasperReportField) throws JRException {
		Object valorCampo = null;
		String nomeCampo = jasperReportField.getName();
		
		// Uses containsKey, not a null check, so a calculated field set to null still hides the
		// column of the same name.
		if (camposCalculados.containsKey(nomeCampo)) {
			valorCampo = camposCalculados.get(nomeCampo);
			
		} else {
			Class<?> classeCampo = jasperReportField.getValueClass();
			valorCampo = getTypedValueFromResultSet(nomeCampo, classeCampo);
		}
		
		return valorCampo;
	}
	
	/*
	 * Descrição:
	 * Obtém o valor do campo do resultSet
	 */
	private Object getTypedValueFromResultSet(String fieldName, Class<?> valueClass) throws JRException {
		try {
			return JdbcUtils.getTypedFieldFromResultSet(fieldName, valueClass, rsetKardex);

		} catch (Exception e) {
			throw new JRException(new StringBuilder("Erro ao obter valor do campo: ").append(fieldName).toString());
		}
	}
	
	/**
	 * Descrição:
	 * Método para validações iniciais da consulta, calculo de valores e verificação de quebra.
	 * Define os campos calculados a serem utilizados no resultado final (custo médio, quantidades, valores...)
	 */
	public boolean next() throws JRException {
		// open() must run before reading rows, and after close() this throws again.
		if (!this.isOpen) {
			throw new IllegalStateException("KardexDataSource está fechado!");
		}
		boolean hasNext = false;
		
		try {
			hasNext = posicionaEmLinhaValida();
			
			if (hasNext) {
				calculaMovimentacao();
				
				if (params.isRegistroProducao()) {
					processaCamposCalculadosProducao();
				}
				// Must stay after the calculations. The break checks compare the current row with
				// these saved keys, so saving them earlier would hide every break.
				registraQuebra();
			}
			// Runs even when no row remains, leaving the last computed values in the map.
			setCamposCalculados();

		} catch (Exception e) {
			throw new JRException("KardexDataSource: erro ao obter registro.", e);
		}
		return hasNext;
	}

	/*
	 * Descrição:
	 * Posiciona o cursor da consulta em uma linha válida, valida a quebra do registro para cálculo do saldo inicial
	 */
	private boolean posicionaEmLinhaValida() throws SQLException, Exception {
		boolean hasNext;
		
		do {
			hasNext = rsetKardex.next();
			
			if (hasNext && houveQuebraPor(PRODUTO, CONTROLE, LOCAL)) {
				// saldoInicial is refreshed only on a product, control or location break. Rows in
				// between reuse it.
				getQuantidadeInicial();
			}
		} while (!params.imprimirProdutoSemEstoque() && hasNext && ehProdutoSemGiro() && ehProdutoSemEstoque());
		
		return hasNext;
	}

	/*
	 * Descrição:
	 * Busca a quantidade inicial considerando o controle do saldo inicial do produto.
	 */
	private void getQuantidadeInicial() throws SQLException, Exception {
		setSqlSaldoInicialParams(sqlProvider.getSqlSaldoInicial());
		ResultSet rsetSaldoInicial = sqlProvider.getSqlSaldoInicial().executeQuery();
		
		if (rsetSaldoInicial.next()) {
			// A null QTD counts as zero. With no row at all, saldoInicial keeps its earlier value.
			this.saldoInicial = BigDecimalUtil.getValueOrZero(rsetSaldoInicial.getBigDecimal("QTD"));
		}
		rsetSaldoInicial.close();
	}
	
	/*
	 * Descrição:
	 * Calcula o custo inicial, verifica se houveram outras movimentações, caso sim, atualiza o custo atual e calcula o Estoque.
	 */
	private void calculaMovimentacao() throws SQLException, Exception {
		if (houveQuebraPor(PRODUTO, CONTROLE)) {
			getCustoInicial();
		}
		Timestamp dataMovimentacao = getDataUltimaMovimentacao();

		// Cost is queried again only when a key changed or the movement time differs from the one
		// last used, so consecutive rows at the same time share one query.
		if (houveAlgumaQuebra() || !dataMovimentacao.equals(dataUltimoCusto)) {
			// For these rows the cost is taken one day earlier, e.g. a movement on the 10th uses
			// the cost of the 9th. The shifted date is the one kept in dataUltimoCusto, so the
			// next row with the unshifted date queries again.
			if (isDevolucaoVenda() || isSaidaMpReprocessoProducao()) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dataMovimentacao.getTime());
				cal.add(Calendar.DAY_OF_MONTH, -1);
				dataMovimentacao = new Timestamp(cal.getTimeInMillis());
			}
			this.custoCorrente = getCusto(sqlProvider.getSqlCustos(), dataMovimentacao);
			this.dataUltimoCusto = dataMovimentacao;
		}
		
		calculaMovimentoEstoque();
	}
	
	/*
	 * Descrição:
	 * Este método trata o resultado da query para obter a quantidade negociada e outros campos do tipo quantidade de item negociado.
	 */
	private void calculaMovimentoEstoque() throws SQLException {
		if (deveTratarDevolucao()) {
			calculaMovimentoDevolucao();
			
		} else {
			calculaMovimentoNormal();
		}
	}
	
	/*
	 * Descrição:
	 * Monta o Movimento de devolução para saída
	 */
	private void calculaMovimentoDevolucao() throws SQLException {
		// Returns reverse the stored direction. The quantity is negated, a sale return is shown as
		// an exit and a purchase return as an entry, and the value is the negated total cost.
		this.quantidadeNegociada = BigDecimalUtil.getValueOrZero(this.rsetKardex.getBigDecimal("QTDNEG")).negate();
		String tipoMovimento = rsetKardex.getString("TIPMOV");
		
		if (DEVOLUCAO_VENDA.equals(tipoMovimento)) {
			this.sinalEstoque = SAIDA;
			
		} else if (DEVOLUCAO_COMPRA.equals(tipoMovimento)) {
			this.sinalEstoque = ENTRADA;
		}
		this.valorUnitario = this.custoCorrente.custoEntrada;
		this.valorTotal = this.custoCorrente.custoTotal.negate();
	}
	
	/*
	 * Descrição:
	 * Monta o Movimento normal para saída ou entrada
	 */
	private void calculaMovimentoNormal() throws SQLException {
		quantidadeNegociada = BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("QTDNEG"));
		// getInt yields 0 for SQL NULL, so a row without ATUALESTOQUE is handled as a complement.
		sinalEstoque = rsetKardex.getInt("ATUALESTOQUE");

		if (this.custoCorrente != null) {
			// A null PRECIFICA counts as pricing; only "N" turns it off.
			boolean topPrecifica = !"N".equals(rsetKardex.getString("PRECIFICA"));
			
			switch (this.sinalEstoque) {
				case SAIDA:
					if (isDevolucaoCompra() && topPrecifica) {
						valorUnitario = custoCorrente.custoEntrada;
					} else {
						valorUnitario = custoCorrente.custoMedio;
					}
					// Rounded to 2 decimals, e.g. 3 × 1.2341 = 3.7023 becomes 3.70.
					valorTotal = BigDecimalUtil.getRounded(quantidadeNegociada.multiply(valorUnitario), 2);
					break;
	
				case COMPLEMENTO:
					// A complement carries no quantity, and its unit value is the whole value. The
					// sign is negative when VLRTOT is 0.
					quantidadeNegociada = BigDecimal.ZERO;
					BigDecimal custoNota = getCustoNota();

					if (rsetKardex.getDouble("VLRTOT") == 0) {
						valorUnitario = BigDecimalUtil.getValueOrZero(custoNota).negate();

					} else {
						valorUnitario = BigDecimalUtil.getValueOrZero(custoNota);
					}
					valorTotal = valorUnitario;
					break;
	
				case ENTRADA:
					if (!isDevolucaoVenda() && !isSaidaMpReprocessoProducao()) {
						if (topPrecifica) {
							custoNota = getCustoNota();
							
							// A null note cost comes from a missing row, a row without movement or
							// a failed query, and the current entry cost is used instead.
							if (custoNota != null) {
								valorUnitario = custoNota;
								
							} else {
								valorUnitario = custoCorrente.custoEntrada;
							}
							
						} else {
							valorUnitario = custoCorrente.custoMedio;
						}
						
					} else {
						custoNota = getCustoNota();
						
						if (custoNota != null) {
							valorUnitario = custoNota;
							
						} else {
							valorUnitario = custoCorrente.custoMedio;
						}
					}
					valorTotal = BigDecimalUtil.getRounded(quantidadeNegociada.multiply(valorUnitario), 2);
					break;
				// Only the unit value is reset here. valorTotal keeps the previous row's value,
				// and setCamposCalculados publishes neither for this sign.
				default:
					valorUnitario = BigDecimal.ZERO;
					break;
			}
		}
	}

	/**
	 * Descrição:
	 * 
	 * Constrói a queryCustoIte pelo provedor, busca e seta valores encontrados na queryCustoIte no mapa de cache, retorna o valor do custo ou <b>null</b>.
	 * @return	Custo da nota 
	 * 
	 * @throws	SQLException
	 */
	private BigDecimal getCustoNota() throws SQLException {
		if ("SEM".equals(rsetKardex.getString("TIPO"))) {
			return null;
		}
		BigDecimal custo = null;

		String cacheKey = getCacheKey(rsetKardex.getBigDecimal("NUNOTA"), rsetKardex.getBigDecimal("SEQUENCIA"), rsetKardex.getBigDecimal("CODPROD"));
		
		if (cacheCustoNota.containsKey(cacheKey)) {
			return cacheCustoNota.get(cacheKey);
		}
		NativeSql queCustoIte = null;
		ResultSet rsCustoIte = null;
		
		try {
			queCustoIte = sqlProvider.getSqlCustoIte();
			queCustoIte.setNamedParameter("NUNOTA", rsetKardex.getBigDecimal("NUNOTA"));
			queCustoIte.setNamedParameter("SEQUENCIA", rsetKardex.getBigDecimal("SEQUENCIA"));
			queCustoIte.setNamedParameter("CODPROD", rsetKardex.getBigDecimal("CODPROD"));

			rsCustoIte = queCustoIte.executeQuery();
			
			if (rsCustoIte.next()) {
				custo = BigDecimalUtil.getValueOrZero(rsCustoIte.getBigDecimal(params.getTipoCusto().campoCusto));
			}
			// A null result is cached too, so a note item without a cost row is queried only once.
			cacheCustoNota.put(cacheKey, custo);
		
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			JdbcUtils.closeResultSet(rsCustoIte);
		}
		return custo;
	}
	
	
	/*
	 * Descrição:
	 * Obtem a quantidade de saldo do produto/controle/local pela consulta de contagem.
	 */
	private BigDecimal getQtdSaldoCte(Object dtIniSaldoKardex) throws SQLException {
		BigDecimal qtdSaldo = null;
		String cacheKey = getCacheKey(rsetKardex.getBigDecimal("CODPROD"), rsetKardex.getString("CONTROLE"), rsetKardex.getBigDecimal("CODLOCALORIG"));
		
		if (cacheSaldoIni.containsKey(cacheKey)) {
			return cacheSaldoIni.get(cacheKey);
		}
		NativeSql queTGFCTE = null;
		ResultSet rsQueTGFCTE = null;
		
		try {
			queTGFCTE = sqlProvider.getSqlContagem();
			queTGFCTE.setNamedParameter("CODPROD", params.getCodigoProduto());
			
			if (controleCusto.usaControleCusto()) {
				queTGFCTE.setNamedParameter("CONTROLE", rsetKardex.getString("CONTROLE"));
				
			} else {
				queTGFCTE.setNamedParameter("CONTROLE", " ");
			}
			
			if (controleCusto.controlaCustoPorLocal()) {
				queTGFCTE.setNamedParameter("CODLOCAL", rsetKardex.getBigDecimal("CODLOCALORIG"));
				
			} else {
				queTGFCTE.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
			}
			
			if (controleCusto.controlaCustoPorEmpresa()) {
				queTGFCTE.setNamedParameter("CODEMP", params.getCodigoEmpresa());					
				
			} else {
				// Without per-company control the count is read for the fixed company code 1.
				queTGFCTE.setNamedParameter("CODEMP", BigDecimal.ONE);
			}
			queTGFCTE.setNamedParameter("DTCONTAGEM", dtIniSaldoKardex);
			
			rsQueTGFCTE = queTGFCTE.executeQuery();
			if (rsQueTGFCTE.next()) {
				qtdSaldo = BigDecimalUtil.getValueOrZero(rsQueTGFCTE.getBigDecimal("QTDEST"));
			}
			// Null is cached as well, and the caller then binds zero.
			cacheSaldoIni.put(cacheKey, qtdSaldo);
		
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			JdbcUtils.closeResultSet(rsQueTGFCTE);
		}
		return qtdSaldo;
	}
	
	/**
	 * Descrição:
	 * Monta a chave dos mapas de cache a partir dos valores informados.
	 */
	private String getCacheKey(Object... keys) {
		// Builds keys like ":10:2:5:" from (10, 2, 5). The separators keep (1, 23) and (12, 3)
		// apart, and a null part appears as "null".
		StringBuilder sBuilder = new StringBuilder(":");
		
		for (Object key : keys) {
			sBuilder.append(key).append(":");
		}
		return sBuilder.toString();
	}

	/*
	 * Descrição:
	 * Verifica se é uma devolução de venda
	 */
	private boolean isDevolucaoVenda() throws SQLException {
		// A null ATUALESTOQUE counts as 0, so neither return check matches it.
		if (BigDecimalUtil.getValueOrZero(rsetKardex.getBigDecimal("ATUALESTOQUE")).intValue() == 1 && DEVOLUCAO_VENDA.equals(rsetKardex.getString("TIPMOV"))) {
			return true;
		}
		return false;
	}

	/*
	 * Descrição:
	 * Verifica se é uma devolução de compra
	 */
	private boolean isDevolucaoCompra() throws SQLException {
		if (BigDecimalUtil.getValueOrZero(this.rsetKardex.getBigDecimal("ATUALESTOQUE")).intValue() == -1 && DEVOLUCAO_COMPRA.equals(this.rsetKardex.getString("TIPMOV"))) {
			return true;
		}
		return false;
	}

	/*
	 * Descrição:
	 * Verifica se é uma saída de MP de reprocessamento para produção
	 */
	private boolean isSaidaMpReprocessoProducao() throws SQLException {
		if (BigDecimalUtil.getValueOrZero(this.rsetKardex.getBigDecimal("ORDEM")).intValue() == 2) {
			return true;
		}
		return false;
	}

	/*
	 * Desrição:
	 * Seta o custo inicial do produto dependendo do controle
	 */
	private void getCustoInicial() throws Exception, SQLException {
		// Must come before getSaidaProduto, which binds this cost's date and average.
		this.custoInicial = getCusto(this.sqlProvider.getSqlCustoInicial(), this.params.getDataInicial());

		if (this.controleCusto.controlaCustoComHora()) {
			getSaidaProduto();
		}
		calculaValorTotalInicial();
	}

	/*
	 * Descrição:
	 * Retorna o custo da consulta informada, setando os parâmetros de acordo com o tipo de controle.
	 */
	private Custo getCusto(NativeSql sqlCusto, Timestamp data) throws Exception, SQLException {
		setCustoParams(sqlCusto, data);
		ResultSet rsetCustos = sqlCusto.executeQuery();
		Custo custo = null;
		
		if (rsetCustos.next()) {
			custo = Custo.buildFromResultSet(rsetCustos, this.params.getTipoCusto());
		}
		rsetCustos.close();

		// Never returns null. With no cost row every value is zero and the movement type is empty.
		if (custo == null) {
			custo = new Custo();
		}
		return custo;
	}

	/*
	 * Descrição:
	 * Obtem a saída do produto da query caso o tipo de custo não seja GERENCIAL
	 */
	private void getSaidaProduto() throws SQLException, Exception {
		setSqlSaidasParams(sqlProvider.getSqlSaidas());
		ResultSet rsetSaidas = sqlProvider.getSqlSaidas().executeQuery();
		
		// The query runs for every cost type, but only non-GERENCIAL types take the output total.
		if (rsetSaidas.next() && params.getTipoCusto() != TipoCusto.GERENCIAL) {
			custoInicial.saida = BigDecimalUtil.getValueOrZero(rsetSaidas.getBigDecimal(this.params.getTipoCusto().campoCustoTotal));
		}
		rsetSaidas.close();
	}

	/*
	 * Descrição:
	 * Calcula o valor do saldo inicial a partir do custo inicial.
	 */
	private void calculaValorTotalInicial() throws Exception {
		if (custoInicial == null) {
			this.valorTotalInicial = BigDecimal.ZERO;
			return;
		}
		
		if (custoComHoraEGerencial()) {
			// Worked example: previous total 1000, outputs 200, cost total 150. Type "E" gives
			// 650, any other type gives 950.
			this.valorTotalInicial = custoInicial.custoTotalAnterior.subtract(custoInicial.saida);
			
			if (custoInicial.tipoMovimento.equals("E")) {
				valorTotalInicial = valorTotalInicial.subtract(custoInicial.custoTotal);
				
			} else {
				valorTotalInicial = valorTotalInicial.add(custoInicial.custoTotal);
			}
		} else {
			// In "ESTOQUE" mode the quantity comes from the current row and replaces the one from
			// the initial balance query.
			if ("ESTOQUE".equals(params.getSaldoInicial())) {
				this.saldoInicial = rsetKardex.getBigDecimal("SALDOINIQTD");
			}
			// Multiplied with 64 significant digits and half-up rounding, without a fixed number
			// of decimal places.
			valorTotalInicial = saldoInicial.multiply(custoInicial.custoMedio, MATH_CTX);
		}
	}

	/*
	 * Descrição:
	 * Utiliza a query para verificar se é uma devolução, para tratá-la de maneira adequada	
	 */
	private boolean deveTratarDevolucao() throws SQLException {
		// Special return handling needs a non-GERENCIAL cost type with hour control, pricing
		// enabled and TIPMOV "E" or "D".
		if (custoComHoraEGerencial() && !"N".equals(rsetKardex.getString("PRECIFICA")) && ehItemDevolucao()) {
			return true;
		}
		return false;
	}

	/*
	 * Descrição:
	 * Verifica o parâmetro de tipo de custo, diferente de gerencial e verifica o controle de hora necessário para se executar o tratamento da devolução
	 */
	private boolean custoComHoraEGerencial() {
		if (params.getTipoCusto() != TipoCusto.GERENCIAL && controleCusto.controlaCustoComHora()) {
			return true;

		}
		return false;
	}

	/*
	 * Descrição:
	 * Verifica se o tipo do movimento do item é "E" (devolução de compra) ou "D" (devolução de venda)
	 */
	private boolean ehItemDevolucao() throws SQLException {
		String tipoMovimento = rsetKardex.getString("TIPMOV");
		
		if (!"E".equals(tipoMovimento) && !"D".equals(tipoMovimento)) {
			return false;
		}
		return true;
	}
	
	/*
	 * Descrição:
	 * Seta os parâmetros para a query de saldo inicial de acordo com a situação ou quebra
	 */
	private void setSqlSaldoInicialParams(NativeSql sqlSaldoInicial) throws SQLException, Exception {
		BigDecimal qtdSaldoCte = null;
		sqlSaldoInicial.setNamedParameter("CODEMP", this.params.getCodigoEmpresa());
		sqlSaldoInicial.setNamedParameter("CODPROD", this.rsetKardex.getBigDecimal("CODPROD"));
		sqlSaldoInicial.setNamedParameter("INICIOCONTEST", this.controleCusto.getInicioControleEstoque());
		sqlSaldoInicial.setNamedParameter("DATINI", this.params.getDataInicial());
		
		if (this.controleCusto.usaControleCusto()) {
			sqlSaldoInicial.setNamedParameter("CONTROLE", this.rsetKardex.getString("CONTROLE"));
		}

		if (this.controleCusto.controlaCustoPorLocal()) {
			sqlSaldoInicial.setNamedParameter("CODLOCAL", this.rsetKardex.getBigDecimal("CODLOCALORIG"));
		}
		sqlSaldoInicial.setNamedParameter("DTINICIOKARDEX", this.dataInicioKardex);

		if ("CONTAGEM".equals(this.params.getSaldoInicial())) {
			qtdSaldoCte = getQtdSaldoCte(this.dataInicioKardex);
		}
		
		// The counted quantity is used only in "CONTAGEM" mode. Otherwise, or when there is no
		// count, zero is bound.
		if (qtdSaldoCte != null) {
			sqlSaldoInicial.setNamedParameter("QTDINIKARDEX", qtdSaldoCte);

		} else {
			sqlSaldoInicial.setNamedParameter("QTDINIKARDEX", BigDecimalUtil.ZERO_VALUE);
		}
	}

	/*
	 * Descrição:
	 * Seta os parâmetros genéricos da query de custo inicial de acordo com o parâmetro de data
	 */
	private void setCustoParams(NativeSql sqlCusto, Timestamp data) throws SQLException {
		sqlCusto.setNamedParameter("CODPROD", this.rsetKardex.getBigDecimal("CODPROD"));
		sqlCusto.setNamedParameter("DATINI", data);
		setControleCustosParams(sqlCusto);		
	}

	/*
	 * Descrição:
	 * Seta os parâmetros necessários para a query de saídas
	 */
	private void setSqlSaidasParams(NativeSql sqlSaidas) throws SQLException {
		sqlSaidas.setNamedParameter("DATINI", custoInicial.dataCusto);
		
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(this.params.getDataInicial());
		calendar.set(Calendar.HOUR, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		
		Timestamp dataFinal = new Timestamp(calendar.getTimeInMillis());
		sqlSaidas.setNamedParameter("DATFIM", dataFinal);
		sqlSaidas.setNamedParameter("CUSCOMICM", this.custoInicial.custoMedio);
		sqlSaidas.setNamedParameter("CUSSEMICM", this.custoInicial.custoMedio);
		sqlSaidas.setNamedParameter("CODPROD", this.rsetKardex.getBigDecimal("CODPROD"));
		setControleCustosParams(sqlSaidas);
	}
	
	/**
	 * Descrição:
	 * Retorna a hora de entrada/saída se o custo for controlado com hora, senão a data de entrada/saída,
	 * ou, na falta desta, a data final definida na capa do relatório
	 */
	private Timestamp getDataUltimaMovimentacao() throws SQLException {
		// Order of preference: movement hour when cost is controlled by hour, then movement date,
		// then the report's final date.
		if (controleCusto.controlaCustoComHora() && this.rsetKardex.getTimestamp("HRENTSAI") != null) {
			return this.rsetKardex.getTimestamp("HRENTSAI");
			
		} else if (this.rsetKardex.getTimestamp("DTENTSAI") != null) {
			return this.rsetKardex.getTimestamp("DTENTSAI");
		}
		return this.params.getDataFinal();
	}
	
	/*
	 * Descrição:
	 * Define os parâmetros do controle de custos
	 */
	private void setControleCustosParams(NativeSql sql) throws SQLException {
		if (controleCusto.usaControleCusto()) {
			sql.setNamedParameter("CONTROLE", this.rsetKardex.getString("CONTROLE"));
		}

		if (controleCusto.controlaCustoPorEmpresa()) {
			sql.setNamedParameter("CODEMP", this.rsetKardex.getBigDecimal("CODEMP"));
		}

		if (controleCusto.controlaCustoPorLocal()) {
			sql.setNamedParameter("CODLOCAL", this.rsetKardex.getBigDecimal("CODLOCALORIG"));
		}
	}

	/*
	 * Descrição:
	 * Define os campos calculados que não estão presentes na query, e sim no relatório que IRá receber os dados.
	 */	
	private void setCamposCalculados() throws Exception {
		// Reset first so values of the previous row's movement type don't carry over, e.g. an
		// entry following an exit shows a zero exit quantity.
		resetCamposCalculados();
		
		if (this.custoInicial != null) {
			this.camposCalculados.put("CustoMedioInicial", this.custoInicial.custoMedio);
			this.camposCalculados.put("CustoTotalInicial", this.custoInicial.custoTotal);
			this.camposCalculados.put("CustoTotalAnteriorInicial", this.custoInicial.custoTotalAnterior);
			this.camposCalculados.put("TotalSaidas", this.custoInicial.saida);
		}
		this.camposCalculados.put("SaldoInicial", this.saldoInicial);
		this.camposCalculados.put("ValorSaldoInicial", this.valorTotalInicial);
		
		if (this.custoCorrente != null) {
			this.camposCalculados.put("CUSTO", this.custoCorrente.custoMedio);
		}

		switch (this.sinalEstoque) {
			case SAIDA:
				this.camposCalculados.put("QuantidadeSaida", this.quantidadeNegociada);
				this.camposCalculados.put("ValorUnitarioSaida", this.valorUnitario);
				this.camposCalculados.put("ValorSaida", this.valorTotal);
				break;
	
			case COMPLEMENTO:
				this.camposCalculados.put("ValorUnitarioEntrada", this.valorUnitario);
				this.camposCalculados.put("ValorEntrada", this.valorTotal);
				break;
	
			case ENTRADA:
				this.camposCalculados.put("QuantidadeEntrada", this.quantidadeNegociada);
				this.camposCalculados.put("ValorUnitarioEntrada", this.valorUnitario);
				this.camposCalculados.put("ValorEntrada", this.valorTotal);
				break;
		}
		
		// These keys are absent unless this is a production register, and getFieldValue then reads
		// the field from the result set.
		if (params.isRegistroProducao()) {
			camposCalculados.put("CodFisIpi", codigoFiscal);
			camposCalculados.put("Especie", especie);
			camposCalculados.put("EntSai", entradaSaida);
			camposCalculados.put("DiaNeg", diaNegociacao);
			camposCalculados.put("LocalFormatado", localFormatado);
			camposCalculados.put("SaldoAtual", saldoAtual);
		}
	}
	
	/*
	 * Descrição:
	 * Zera os campos calculados, para não ficar lixo na instância
	 */
	private void resetCamposCalculados() {
		this.camposCalculados.clear();
		this.camposCalculados.put("CustoMedioInicial", BigDecimal.ZERO);
		this.camposCalculados.put("CustoTotalInicial", null);
		this.camposCalculados.put("CustoTotalAnteriorInicial", null);
		this.camposCalculados.put("TotalSaidas", BigDecimal.ZERO);
		this.camposCalculados.put("SaldoInicial", BigDecimal.ZERO);
		this.camposCalculados.put("ValorSaldoInicial", BigDecimal.ZERO);
		this.camposCalculados.put("CUSTO", BigDecimal.ZERO);
		this.camposCalculados.put("QuantidadeEntrada", BigDecimal.ZERO);
		this.camposCalculados.put("ValorUnitarioEntrada", BigDecimal.ZERO);
		this.camposCalculados.put("ValorEntrada", null);
		this.camposCalculados.put("QuantidadeSaida", BigDecimal.ZERO);
		this.camposCalculados.put("ValorUnitarioSaida", BigDecimal.ZERO);
		this.camposCalculados.put("ValorSaida", null);
	}

	/**
	 * Descrição:
	 * Classe representando um objeto com as informações dos custos.
	 */
	static class Custo {
		BigDecimal custoEntrada			= BigDecimal.ZERO;
		BigDecimal custoMedio			= BigDecimal.ZERO;
		BigDecimal custoTotal			= BigDecimal.ZERO;
		BigDecimal custoTotalAnterior	= BigDecimal.ZERO;
		BigDecimal saida				= BigDecimal.ZERO;
		/**
		 * Empty rather than null, so tipoMovimento.equals never fails on a default cost.
		 */
		String tipoMovimento			= "";
		Timestamp dataCusto;
		
		/**
		 * Descrição:
		 * Cria um custo com os valores padrão
		 * 
		 * @return 	Novo objeto Custo
		 */
		static Custo getCustoDefault() {
			return new Custo();
		}
		
		/**
		 * Descrição:
		 * Cria um custo a partir da linha atual da consulta
		 * 
		 * @param 	rset	Referência ao objeto ResultSet com o resultado da consulta
		 * @param	tipoCusto	Referência ao objeto KardexParameters.TipoCusto com os parâmetros do tipo de custo
		 * @return	Novo objeto Custo com as informações da consulta NativeSql
		 */
		static Custo buildFromResultSet(ResultSet rset, TipoCusto tipoCusto) throws SQLException {
			Custo novoCusto = new Custo();
			novoCusto.custoEntrada = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(tipoCusto.campoCusto));
			novoCusto.custoMedio = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(tipoCusto.campoCustoMedio));
			
			// Under GERENCIAL the totals stay zero.
			if (tipoCusto != TipoCusto.GERENCIAL) {
				novoCusto.custoTotal = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(tipoCusto.campoCustoTotal));
				novoCusto.custoTotalAnterior = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(tipoCusto.campoCustoTotalAnterior));
			}
			
			if (rset.getString("TIPMOV") != null) {
				novoCusto.tipoMovimento = rset.getString("TIPMOV");
			}
			novoCusto.dataCusto =  rset.getTimestamp("DTATUAL");
			
			return novoCusto;
		}
	}
	
	/*
	 * Descrição:
	 * Guarda os valores da quebra para impressão dos dados no relatório.
	 */
	private void registraQuebra() throws SQLException {
		codigoProdutoAnterior = rsetKardex.getBigDecimal("CODPROD");
		controleAnterior = rsetKardex.getString("CONTROLE");
		codigoEmpresaAnterior = rsetKardex.getBigDecimal("CODEMP");
		localAnterior = rsetKardex.getBigDecimal("CODLOCALORIG");
	}

	/*
	 * Descrição:
	 * Valida se o produto teve movimentação
	 */
	private boolean ehProdutoSemGiro() throws SQLException {
		return "SEM".equals(this.rsetKardex.getString("TIPO"));
	}

	/*
	 * Descrição:
	 * Valida se o produto está sem saldo inicial
	 */
	private boolean ehProdutoSemEstoque() {
		// Compared as a double so 0.00 counts as zero, which BigDecimal.equals would not accept.
		if (saldoInicial.doubleValue() == 0) {
			return true;
		}
		return false;
	}
	
	/*
	 * 	 Descrição:
	 * Verifica se houve quebra em qualquer campo relevante.
	 */
	private boolean houveAlgumaQuebra() throws SQLException {
		return houveQuebraPor(PRODUTO, CONTROLE, EMPRESA, LOCAL);
	}
	
	/*
	 * Descrição
	 * Verifica se houve alguma quebra entre os atributos atuais e anteriores
	 */
	private boolean houveQuebraPor(int... camposQuebra) throws SQLException {
		for (int campo : camposQuebra) {
			switch (campo) {			
				case PRODUTO:
					// Numbers are compared with longValue and intValue rather than equals, because
					// BigDecimal.equals also compares scale, so 5.0 and 5.00 would count as a
					// break. Fractional parts are dropped, so 5.3 and 5.7 count as the same key. A
					// null previous product, as on the first row, always counts as a break.
					if (this.codigoProdutoAnterior != null && this.codigoProdutoAnterior.longValue() == rsetKardex.getLong("CODPROD")) {
						continue;
					}
					return true;

				case CONTROLE:
					if (controleCusto.usaControleCusto()) {
						// Control, company and location break only when their cost control is on
						// and a previous value exists, so the first row breaks through PRODUTO
						// alone.
						if (controleAnterior != null && !controleAnterior.equals(rsetKardex.getString("CONTROLE"))) {
							return true;
						}
					}
					continue;
					
				case EMPRESA:
					if (controleCusto.controlaCustoPorEmpresa()) {
						if (codigoEmpresaAnterior != null && codigoEmpresaAnterior.intValue() != rsetKardex.getBigDecimal("CODEMP").intValue()) {
							return true;
						}
					}
					continue;

				case LOCAL:
					if (controleCusto.controlaCustoPorLocal()) {
						if (localAnterior != null && localAnterior.intValue() != rsetKardex.getBigDecimal("CODLOCALORIG").intValue()) {
							return true;
						}
					}
					continue;

				default:
					break;	
			}
		}
		return false;
	}
	
	/**
	 * Descrição:
	 * Prepara os dados para o Registro Inventário
	 */
	private void processaCamposCalculadosProducao() throws Exception {
		codigoFiscal = StringUtils.isEmpty(rsetKardex.getString("NCM")) ? getCodigoFiscal()	: rsetKardex.getString("NCM");
		
		// "PR" for TIPMOV "F", "NF" for every other type.
		especie = "F".equals(rsetKardex.getString("TIPMOV")) ? "PR" : "NF";
		
		if (houveQuebraPor(PRODUTO, CONTROLE)) {
			// The running balance restarts from SALDOINIQTD on each product or control break, then
			// moves by QTDNEG. A balance of 10 with an entry of 4 gives 14, and a following exit
			// of 3 gives 11.
			saldoAtual = rsetKardex.getBigDecimal("SALDOINIQTD");
		}
		
		// A zero ATUALESTOQUE leaves the balance unchanged and the direction blank.
		if (rsetKardex.getBigDecimal("ATUALESTOQUE").intValue() == 0) {
			entradaSaida = "";
			
		} else {
			entradaSaida = rsetKardex.getBigDecimal("ATUALESTOQUE").intValue() == 1 ? "E" : "S";
			
			saldoAtual = saldoAtual.add(rsetKardex.getBigDecimal("QTDNEG").multiply("E".equals(entradaSaida) ? BigDecimal.ONE : BigDecimal.ONE.negate()));
		}
		
		diaNegociacao = BigDecimal.valueOf(TimeUtils.getValueFieldTimestamp(rsetKardex.getTimestamp("DTENTSAI"), Calendar.DAY_OF_MONTH));
		
		if (controleCusto.controlaCustoPorLocal()) {
			// The description parameter prefixes the location name, and "Local: " is used when it
			// is empty.
			this.localFormatado = (String) MGECoreParameter.getParameter("com.descricao.local");

			if (StringUtils.isEmpty(this.localFormatado)) {
				this.localFormatado = "Local: ";
			}
			this.localFormatado += StringUtils.getNullAsEmpty(rsetKardex.getString("DESCRLOCAL"));
			
		} else {
			this.localFormatado = "";
		}
	}
	
	/**
	 * Descrição:
	 * Obtém o código fiscal do TGFIPI caso a query não tenha este valor.
	 */
	private String getCodigoFiscal() throws Exception {
		String result = "";
		NativeSql sqlTGFIPI = null;
		ResultSet rsetTGFIPI = null;
		
		try {
			sqlTGFIPI = sqlProvider.getSqlAliquotaIpi();
			sqlTGFIPI.setNamedParameter("CODIPI", 
			(rsetKardex.getString("CODIPI") == null? rsetKardex.getString("CODIPI") : new BigDecimal(rsetKardex.getString("CODIPI")).intValue()));
			
			rsetTGFIPI = sqlTGFIPI.executeQuery();
			if (rsetTGFIPI.next()) {
				result = StringUtils.getNullAsEmpty(rsetTGFIPI.getString("CODFISIPI"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFIPI);
		}
		return result;
	}
}
