package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Parses bank return (retorno) files against a layout tree. Identifier records that come from the
 * layout's fields take precedence over the fixed Febraban/EDI record-type columns when the line
 * type is decided.
 */
public class ProcessamentoRetornoHelper
{

	private final int DESCONHECIDO = 0;
	private final int DETALHE = 1;
	private final int HEADER_LOTE = 2;

	private final int BANCO_SICREDI = 748; 
	private final int BANCO_UNIBANCO = 409; 
	private final int BANCO_BRADESCO = 237;
	private final int BANCO_CAIXA = 104;

	private final int MAX_SEGMENTOS = 10;

	private final String GLOBAL = "G";
	private final String NADA = "N";

	private final String SOMAR = "+";
	private final String SUBTRAIR = "-";
	
	private String nomeArquivo;

	private boolean paramConciliaMovimentoBancario;

	private Collection<Identificador> identificadores;
	private Collection<Ocorrencia> listaDeOcorrencias;

	private Map<String, String> mapDeCampos;
	
	private boolean isFebraban;	
	private boolean isPrevia;
	private boolean isBaixaPolic;

	private boolean usarBancoJuntoComNossoNumero = false; // utilizar banco junto com nosso número
	private boolean considerarJuroMultaNegociado = false;
	
	private String paramStrCodsOcoBaixa;	// Parâmetro fin.codigo.ocorrencia.bancaria.baixa
	private String paramStrCodEntConf; 		// Parâmetro fin.codigo.ocorrencia.bancaria.entrada.confirmada
	private String paramStrCodEntRej; 		// Parâmetro fin.codigo.ocorrencia.bancaria.entrada.rejeitada
	private String paramStrCodRegTrans;		// Parâmetro fin.registro.transacao.retorno.bancario
	private boolean utilizaCorrespondenteBancario;
	private boolean obterValorTituloDoProprioTitulo;

	private BigDecimal paramCodTipTitPendBaixa; 	// Parâmetro fin.tipo.titulo.pend.baixa.parcial.retorno.bancario
	private BigDecimal paramCodLancBaixaPag; 		// Parâmetro fin.cod.lancamento.bancario.baixa.pagamentos
	private BigDecimal paramCodLancBaixaRec; 		// Parâmetro fin.cod.lancamento.bancario.baixa
	private BigDecimal paramCodTipTitBaixa; 		// Parâmetro fin.tipo.titulo.baixa.parcial.retorno.bancario
	private BigDecimal paramTopBaixaPag; 			// Parâmetro fin.top.default.para.baixa.pagamento
	private BigDecimal paramTopBaixaRec; 			// Parâmetro fin.top.default.para.baixa
	private String paramDescontoAlfa;			// Parâmetro DESCOBRIG
	private boolean paramSomaTaxaBoleto; 		//Parâmetro fin.edi.soma.taxa.valor.baixa
	private boolean paramSubtraiTaxaBoleto; 	//Parâmetro fin.edi.subtrai.taxa.valor.baixa
	private boolean paramManterJuroMultaRetornoEdi; // Parâmetro mgefin.manter.juro.multa.retorno.edi.bancario 

	private boolean possuiTabelaCorrespondenteBancario;

	private boolean possuiErro;

	private boolean ehConciliacaoExtratoBancario;
	private BigDecimal numeroImportacaoExtratoBancario;

	/**
	 * One identifying field of a layout record. inicio and fim are 1-based inclusive columns, and
	 * conteudo is the exact text expected there.
	 */
	private class CampoIdentificador
	{
		private String nome;
		private int inicio;
		private int fim;
		private String conteudo;

		public CampoIdentificador(String nome, int inicio, int fim, String conteudo)
		{
			this.nome = nome;
			this.inicio = inicio;
			this.fim = fim;
			this.conteudo = conteudo;
		}

		public String getNome()
		{
			return nome;
		}

		public int getInicio()
		{
			return inicio;
		}

		public int getFim()
		{
			return fim;
		}

		public String getConteudo()
		{
			return conteudo;
		}

		/**
		 * A line that is null, or a field with no expected content, never matches.
		 */
		public boolean estaContido(String linha)
		{
			// Columns are clamped to the line length, so a short line fails the comparison instead
			// of throwing. For example, inicio=8 and fim=8 compare only the single character at
			// column 8, which is substring(7, 8).
			if (conteudo != null && linha != null && conteudo.equals(linha.substring(Math.min(Math.max(0, inicio-1), linha.length()), Math.min(fim, linha.length()))))
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * The action may throw checked exceptions and yields a value. Instances are kept per key in
	 * execOnProcessaOcorrencia.
	 */
	private interface OcorrenciaRunnable
	{
		BigDecimal exec() throws Exception;
	}

	private BigDecimal[] listaSegmentos;
	
	// contadores
	private int qtdProcCall; // Quantidade de Procedure Call executadas
	private int qtdOcorrencias; // Número de Ocorrências Carregadas de um arquivo de Retorno;
	private int qtdLinhasCarregadas; // Número de linhas que foram carregadas do arquivo
	private int nroLinhasArquivo; // Número de linhas no arquivo de retorno
	private int nroLinhasProcessadas; // Número de linhas do arquivo que foram processadas
	private int nroLinhasProcComSucesso; // Número de linhas processadas com sucesso
	private int nroLinhasProcComErro; // Número de linhas processadas com erro
	private int totalSegmentos;
	private int quantidadeTitulos;

	private NativeSql queLayout, queQtdAgrupamento, queBaixadoProc, insertLog, deleteLog;
	private NativeSql sqlPolicb2, queParamAlfa, sqlUpdatePolicb;

	private final FinalWrapper nuobclog = new FinalWrapper();
	private Timestamp dtProcessamento;
	/**
	 * Taken once at construction, so every change made by one helper instance carries the same
	 * timestamp.
	 */
	private Timestamp dataHoraAlteracao;
	private Map<BigDecimal, TituloCorrespondenteBancario> mapTitulosCorrespondenteBancario;

	public ProcessamentoRetornoHelper(BigDecimal codLayout, JdbcWrapper jdbcWrapper) throws Exception
	{
		codLayoutInformadoUsuario = codLayout;
		mapTitulosCorrespondenteBancario = new HashMap();
		mapDeCampos = new HashMap();
		identificadores = new ArrayList();
 		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
 		dataHoraAlteracao = new Timestamp(System.currentTimeMillis());

		// Fixed capacity of MAX_SEGMENTOS entries.
		listaSegmentos = new BigDecimal[MAX_SEGMENTOS];
		listaDeOcorrencias = new ArrayList();
		
 		mapParametrosCallableStatement = new HashMap<BigDecimal, Collection<String>>();
 		mapCallableStatement = new HashMap<BigDecimal, String>();

 		// Carrega o SQL para consultar a Layout
 		queLayout = new NativeSql(jdbcWrapper);
		queLayout.loadSql(this.getClass(), "queLayout.sql");
		// Statements are reused across lines, so these NativeSql objects belong to this helper and
		// the jdbcWrapper it was given.
		queLayout.setReuseStatements(true);
		
 		// Carrega o SQL para inserir registros na tabela de Log
 		insertLog = new NativeSql(jdbcWrapper);
 		insertLog.loadSql(this.getClass(), "insLogOcorrencia.sql");
 		insertLog.setReuseStatements(true);
 		
 		// Carrega o SQL para excluir registros na tabela de Log
 		deleteLog = new NativeSql(jdbcWrapper);
 		deleteLog.loadSql(this.getClass(), "deleteLogOcorrencia.sql");
 		deleteLog.setReuseStatements(true);
 		
 		// Carrega o SQL para consultar a Quantidade de Agrupamento
 		queQtdAgrupamento = new NativeSql(jdbcWrapper);
		queQtdAgrupamento.loadSql(this.getClass(), "queQtdAgrup.sql");
		queQtdAgrupamento.setReuseStatements(true);
		
		// Carrega o SQL para buscar o parâmetro alfanumérico
		queParamAlfa = new NativeSql(jdbcWrapper);
		queParamAlfa.appendSql(paramDescontoAlfa);
		queParamAlfa.setReuseStatements(true);	
		
		// Carrega o SQL para identificar se existe valor de baixa
		queBaixadoProc = new NativeSql(jdbcWrapper);
		queBaixadoProc.loadSql(this.getClass(), "queBaixadoProc.sql");
		queBaixadoProc.setReuseStatements(true);
		
		this.ignorarNossoNum = new HashSet<BigDecimal>();
		
		this.execOnProcessaOcorrencia = new HashMap<BigDecimal, OcorrenciaRunnable>();

		this.mapDeCamposCartao = new HashMap<BigDecimal, Map<String, BigDecimal>>();
		
 		EntityDAO daoFinanceiro = dwfEntityFacade.getDAOInstance("Financeiro");
 		// Checked once per helper. The result holds for the rest of this instance's life.
 		possuiTabelaCorrespondenteBancario = daoFinanceiro.tableExistsAtDatabase("POLICB");

 		// This must run last, because it needs dwfEntityFacade and the identificadores list that
 		// were initialised above.
 		carregarIdentificadores(codLayout);
	}

	private Map<BigDecimal, Collection<String>> mapParametrosCallableStatement;
	private Map<BigDecimal, String> mapCallableStatement;
	private BigDecimal codUsuarioLogado;
	private BigDecimal codLayoutInformadoUsuario;
	private BigDecimal codLayoutHeader;

	private EntityFacade dwfEntityFacade;

	/**
	 * Walks the layout tree depth-first, with children taken by CODPAI in CODIGO order. Only
	 * records that have IDLINHA = 'S' fields become identificadores. Records without such fields
	 * still have their children walked.
	 */
	private void carregarIdentificadores(BigDecimal codLayout) throws Exception
	{
		FinderWrapper finder	= new FinderWrapper("RetornoMovimentoBancario", "this.CODPAI = ?", new Object[] { codLayout });
		finder.setOrderBy("this.CODIGO");
 		Collection<?> retornos	= dwfEntityFacade.findByDynamicFinderAsVO(finder);

		// Identifying fields come in POSINI order. Each recursion level builds its own finder, so
		// replacing the arguments inside the loop does not affect the caller's level.
		FinderWrapper finderCampos	= new FinderWrapper("DetalheRetornoMovimentoBco", "this.CODIGO = ? AND this.IDLINHA = 'S'", (Object[]) null);
		finderCampos.setOrderBy("this.POSINI");

		for (Iterator<?> iterator = retornos.iterator(); iterator.hasNext();)
		{
			DynamicVO layoutRetornoVO = (DynamicVO)iterator.next();
			finderCampos.setFinderArguments(new Object[] { layoutRetornoVO.asBigDecimal("CODIGO") });

			Collection<?> camposIdentificadores = dwfEntityFacade.findByDynamicFinderAsVO(finderCampos);

			if (!camposIdentificadores.isEmpty())
			{
				Identificador identificador	= new Identificador(layoutRetornoVO.asBigDecimal("CODIGO"), codLayout, layoutRetornoVO.asString("ANALITICO"));
				
				DynamicVO detalheVO;

				for (Iterator iterator2 = camposIdentificadores.iterator(); iterator2.hasNext();)
				{
					detalheVO = (DynamicVO)iterator2.next();
					identificador.addCampo(new CampoIdentificador(detalheVO.asString("NOME"), detalheVO.asInt("POSINI"), detalheVO.asInt("POSFIM"), detalheVO.asString("IDVALOR")));
				}
				
				// The first non-analytic record in depth-first order becomes the header layout.
				// Later ones do not replace it.
				if (codLayoutHeader == null && !identificador.isAnalitico())
				{
					codLayoutHeader = identificador.getCodigo();
				}

				identificadores.add(identificador);
			}

			// é necessário carregar todos os identificadores
			carregarIdentificadores(layoutRetornoVO.asBigDecimal("CODIGO"));
		}
	}

	/**
	 * isFebraban must be set before this runs. Under Febraban the four occurrence-code parameters
	 * are never loaded and stay null.
	 */
	private void inicializaParametros() throws Exception
	{
		this.paramConciliaMovimentoBancario = (Boolean) MGECoreParameter.getParameter("fin.concilia.retorno.movimento.bancario");
        this.paramCodTipTitPendBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.pend.baixa.parcial.retorno.bancario");
		this.paramCodLancBaixaPag    = getCodLancParametro("fin.cod.lancamento.bancario.baixa.pagamentos", "CODLANCBAIXAPAG", -1);
		this.paramCodLancBaixaRec 	 = getCodLancParametro("fin.cod.lancamento.bancario.baixa", "CODLANCBAIXA", 1);
		this.paramCodTipTitBaixa     = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.titulo.baixa.parcial.retorno.bancario");
		this.paramTopBaixaPag 		 = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa.pagamento");
		this.paramTopBaixaRec 		 = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa");		
		this.paramSomaTaxaBoleto 	 = MGECoreParameter.getParameterAsBoolean("fin.edi.soma.taxa.valor.baixa");
		this.paramSubtraiTaxaBoleto  = MGECoreParameter.getParameterAsBoolean("fin.edi.subtrai.taxa.valor.baixa");
		this.paramManterJuroMultaRetornoEdi  = MGECoreParameter.getParameterAsBoolean("mgefin.manter.juro.multa.retorno.edi.bancario");
		
		// Se NÃO for 'Febraban', carregar os parâmetros de ocorrência
		if (!isFebraban)
		{
			paramStrCodsOcoBaixa = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.baixa");
			paramStrCodRegTrans  = (String) MGECoreParameter.getParameter("fin.registro.transacao.retorno.bancario");
			paramStrCodEntConf   = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.confirmada");
			paramStrCodEntRej    = (String) MGECoreParameter.getParameter("fin.codigo.ocorrencia.bancaria.entrada.rejeitada");
		}

		try
		{
			// If DESCOBRIG is missing, paramDescontoAlfa keeps its previous value.
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "DESCOBRIG", BigDecimal.ZERO });
			paramDescontoAlfa = paramVO.asString("TEXTO");
		}
		catch (FinderException err)
		{
		}

		try
		{
			// If STPVALIDARBX is missing, it is ignored. If it has any non-empty text, processing
			// aborts, because the Exception thrown here is not a FinderException and so passes
			// through the catch.
			DynamicVO paramVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "STPVALIDARBX", BigDecimal.ZERO });
			if ( StringUtils.getEmptyAsNull( paramVO.asString("TEXTO") ) != null )
			{
				throw new Exception("Utilização do parâmetro \"STPVALIDARBX\" não implementada.");
			}
		}
		catch ( FinderException e )
		{
		}
	}

	public void setUsarBancoJuntoComNossoNumero(boolean value)
	{
		this.usarBancoJuntoComNossoNumero = value;
	}

	public void setObterValorTituloDoProprioTitulo(boolean value)
	{
		this.obterValorTituloDoProprioTitulo = value;
	}

	public void setCodUsuarioLogado(BigDecimal codUsu)
	{
		this.codUsuarioLogado = codUsu;
	}

	public void setUtilizaCorrespondenteBancario(boolean utiliza)
	{
		this.utilizaCorrespondenteBancario = utiliza;
	}

	public void setEhConciliacaoExtratoBancario(boolean ehConciliacaoExtratoBancario)
	{
		this.ehConciliacaoExtratoBancario = ehConciliacaoExtratoBancario;
	}

	public void setConsiderarJuroMultaNegociado(boolean considerarJuroMultaNegociado)
	{
		this.considerarJuroMultaNegociado = considerarJuroMultaNegociado;
	}

	/**
	 * Returns DESCONHECIDO when nothing matches. Without layout identifiers, a Febraban line needs
	 * at least 8 characters and an EDI line at least 1, or substring throws.
	 */
	private int getTipoIdentificador(String linha)
	{
		int result = DESCONHECIDO;
		String tipoRegistro = null;

		if (temIdentificadores())
		{
			Identificador identificador = getIdentificador(linha);

			if (identificador != null)
			{
				if (identificador.isAnalitico())
				{
					result = DETALHE;
				}
				else
				{
					result = HEADER_LOTE;
				}
			}
		}
		else
		{
			if (isFebraban)
			{
				// Column 8 holds the record type: "1" is a batch header, "3" is a detail line, and
				// anything else is unknown.
				tipoRegistro = linha.substring(7, 8);

				// Febraban - Header de LOTE
				if ("1".equals(tipoRegistro))
				{
					result = HEADER_LOTE;
				}
				// Febraban - Detalhe 
				else
				{
					if ("3".equals(tipoRegistro))
					{
						result = DETALHE;
					}
				}
			}
			else
			{
				tipoRegistro = linha.substring(0, 1);
				
				// EDI - Detalhe
				if ("1-7".indexOf(tipoRegistro) > - 1)
				{
					result = DETALHE;
				}
			}
		}

		return result;
	}

	/**
	 * Normalises the line's fields in mapDeCampos in place. It is not idempotent: a second call
	 * would shift VALOR again and append the digit to NROCTA twice, so it must run once per line.
	 */
	private void atualizaListaDeCamposExtratoBancario() throws Exception 
	{
		String campoEmProcessamento = "";
		try 
		{
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) != null) 
			{
				campoEmProcessamento = "DTLANC";
				String dtLanc = mapDeCampos.get("DTLANC");
				// StringUtils.copy takes a 1-based start and a length, so this keeps the first six
				// characters.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 5, 2));
			}
	
			// Fallbacks run only while DTLANC is still empty, and each one writes DTLANC, so the
			// first source found wins. Every branch yields day, month and two-digit year in that
			// order. DDMMYYYY takes columns 1-2, 3-4 and 7-8.
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCDDMMYYYY")) != null) 
			{
				campoEmProcessamento = "DTLANCDDMMYYYY";
				String dtLanc = mapDeCampos.get("DTLANCDDMMYYYY");
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 1, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 7, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYYYMMDD")) != null) 
			{
				campoEmProcessamento = "DTLANCYYYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYYYMMDD");
				// YYYYMMDD is reordered from columns 7-8, 5-6 and 3-4.
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 7, 2) + StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANC")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("DTLANCYYMMDD")) != null) 
			{
				campoEmProcessamento = "DTLANCYYMMDD";
				String dtLanc = mapDeCampos.get("DTLANCYYMMDD");
				mapDeCampos.put("DTLANC", StringUtils.copy(dtLanc, 5, 2) + StringUtils.copy(dtLanc, 3, 2) + StringUtils.copy(dtLanc, 1, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) != null) 
			{
				campoEmProcessamento = "VALOR";
				String valor = mapDeCampos.get("VALOR");
				// The file carries implied decimals. With 2 places, an unscaled 1500 becomes
				// "15.00". VALOREEE and VALOREEEE are used only when VALOR is empty and imply 3
				// and 4 places.
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 2));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEE")) != null) 
			{
				campoEmProcessamento = "VALOREEE";
				String valor = mapDeCampos.get("VALOREEE");
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 3));
			}
	
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALOR")) == null && StringUtils.getEmptyAsNull(mapDeCampos.get("VALOREEEE")) != null) 
			{
				campoEmProcessamento = "VALOREEEE";
				String valor = mapDeCampos.get("VALOREEEE");
				mapDeCampos.put("VALOR", getValorComDecimais(valor, 4));
			}
			
			if (StringUtils.isNotEmpty(mapDeCampos.get("NROCTA")) && StringUtils.isNotEmpty(mapDeCampos.get("NROCTADIGITO"))) 
			{
				campoEmProcessamento = "NROCTA e NROCTADIGITO ";
				// The check digit is appended after trimming, so "12345 " plus "6" becomes
				// "123456".
				String contaComDigito = mapDeCampos.get("NROCTA").trim()+mapDeCampos.get("NROCTADIGITO").trim();
				mapDeCampos.put("NROCTA", contaComDigito);
			}
			
			if (StringUtils.isNotEmpty(mapDeCampos.get("HIST"))) 
			{
				campoEmProcessamento = "HIST";
				String hist = mapDeCampos.get("HIST").trim();
				mapDeCampos.put("HIST", hist);
			}	
		} 
		catch (Exception e) 
		{
			// campoEmProcessamento names the last field that was started, so the message points to
			// the field whose conversion failed.
			IllegalStateException illegalException = new IllegalStateException("Erro ao processar o campo " + campoEmProcessamento + " do Layout, verifique se está em conformidade ao arquivo importado."
					+ "  Mensagem Técnica: " + e.toString());
			illegalException.initCause(e);
			throw illegalException;
		}
	}

	private String getValorComDecimais(String valor, int qtdDecimais) throws Exception
	{
		return BigDecimalUtil.valueOf(valor).movePointLeft(qtdDecimais).toString();
	}

	private String segmentos;

	private Set<BigDecimal> ignorarNossoNum;
	private Map<BigDecimal, OcorrenciaRunnable> execOnProcessaOcorrencia;
	private Map<BigDecimal, Map<String,BigDecimal>> mapDeCamposCartao;
}
