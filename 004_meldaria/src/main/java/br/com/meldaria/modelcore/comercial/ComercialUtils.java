package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import java.sql.ResultSet;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.ws.BusinessException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.SystemEnvironmentStats;
import javax.ejb.FinderException;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.util.InMemoryDataSet;
import com.meldaria.util.JdbcUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import java.util.ArrayList;
import java.util.Date;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.TreeNavigator;
import java.sql.DatabaseMetaData;
import java.util.HashSet;
import java.util.List;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO;
import java.sql.CallableStatement;
import com.meldaria.util.FinalWrapper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.modelcore.comercial.regras.ValidacoesFinanceiro;
import com.meldaria.util.StringFormat;
import java.util.InputMismatchException;
import java.util.Scanner;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import java.io.File;
import java.io.FileNotFoundException;
import org.apache.commons.io.FileUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.ws.ServiceContext;
import java.io.FileInputStream;
import java.io.InputStream;
import br.com.meldaria.jape.PersistenceException;

public class ComercialUtils {

	/**
	 * Movement type with code, description and resource ID. The two-argument constructor leaves
	 * resourceID null.
	 */
	public static class TipoMovimento
	{
		/**
		 * C&oacute;digo.
		 */
		private String codigo;
		/**
		 * Descri&ccedil;&atilde;o.
		 */
		private String descricao;
		/**
		 * ID do recurso relacionado a este tipo de movimento do gerenciador de permiss&otilde;es.
		 */
		private String resourceID;
		
		/**
		 * Construtor padr&atilde;o.
		 * @param codigo C&oacute;digo do tipo de movimento.
		 * @param descricao Descri&ccedil;&atilde;o do tipo de movimento.
		 */
		public TipoMovimento(String codigo, String descricao)
		{
			this.codigo = codigo;
			this.descricao = descricao;
		}
		/**
		 * Construtor com acesso.
		 * @param codigo C&oacute;digo do tipo de movimento.
		 * @param descricao Descri&ccedil;&atilde;o do tipo de movimento.
		 * @param resourceID ID do recurso de acesso ao tipo de movimento.
		 */
		public TipoMovimento(String codigo, String descricao, String resourceID)
		{
			// resourceID is set after delegating, so the two-argument constructor leaves it null.
			this( codigo, descricao );
			this.resourceID = resourceID;
		}
		/**
		 * Retorna o c&oacute;digo do tipo de movimento.
		 * @return C&oacute;digo do tipo de movimento.
		 */
		public String getCodigo()
		{
			return this.codigo;
		}
		/**
		 * Retorna a descri&ccedil;&atilde;o do tipo de movimento.
		 * @return Descri&ccedil;&atilde;o do tipo de movimento.
		 */
		public String getDescricao()
		{
			return this.descricao;
		}
		/**
		 * Retorna o ID do recurso de acesso ao tipo de movimento.
		 * @return ID do recurso de acesso ao tipo de movimento.
		 */
		public String getResourceID()
		{
			return this.resourceID;    	
		}
		/**
		 * Define o c&oacute;digo do tipo de movimento.
		 * @param codigo C&oacute;digo a ser definido do tipo de movimento.
		 */
		public void setCodigo( String codigo )
		{
			this.codigo = codigo;
		}
		/**
		 * Define a descri&ccedil;&atilde;o do tipo de movimento.
		 * @param descricao a ser definida do tipo de movimento.
		 */
		public void setDescricao( String descricao )
		{
			this.descricao = descricao;
		}
		/**
		 * Define o ID do recurso de acesso ao tipo de movimento.
		 * @param resourceID ID do recurso do gerenciador de permiss&otilde;es.
		 */
		public void setResourceID( String resourceID )
		{
			this.resourceID = resourceID;
		}
		
	}
	
	/**
	 * All three maps are keyed by the same code stored in TipoMovimento.codigo.
	 */
	private static Map<String,TipoMovimento> tipsMov = new LinkedHashMap<String, TipoMovimento>();
	/**
	 * Armazena os tipos de movimentos que o web client permite incluir e alterar
	 */
	private static Map<String, TipoMovimento> tipsMovWeb = new LinkedHashMap<String, TipoMovimento>();
	/**
	 * Armazena os tipos de movimentos que o web client permite alterar somente se n&atilde;o faturado.
	 */
	private static Map<String, TipoMovimento> tipsMovCaixa = new LinkedHashMap<String, TipoMovimento>();
	
	/**
	 * Mapa utilizado para saber os campos que não devem ser copiados.
	 */
	private static Map<String,Object> camposNaoCopiados ;

	/**
	 * Mapa a ser utilizado para saber o tipo de movimento de origem de um determinado tipo
	 * de movimento de destino da operação como pedido, por exemplo, numa nota de venda
	 */
	private static final Map<String,String> tipMovOrigemPorTipMovDestino;

	private static final Map<String,Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFE;
	private static final Map<String,Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE;

	private static final String STP_PROC_PROV_FIN_BATCH = "STP_PROC_PROV_FIN_BATCH";
	private static final String STP_LIGA_PROV_FIN_BATCH = "STP_LIGA_PROV_FIN_BATCH";

	/**
	 * Constantes utilizadas para definir o valor a ser deduzido da basecalculada de impostos,
	 * entre parentesis está o campo da Top que configura a dedução.
	 */
	private static final String DEDUZ_CONFIGURADO_PELA_TOP = "T"; //Deduzido conforme indicado no IPI/IPI SERV 
	
	/**
	 * 
	 * Constantes utilizadas para definir o frete e valor dos servicos que serao considerados no ICMS do CT-e 
	 * e que impactam no ICMS NFE  
	 *
	 */
	private static final String DEDUZ_ICMS_BC_CTE     = "S"; //Sim
	/**
	 * "O" and "D" here mirror the ISS and PIS/COFINS constants below, where "O" also means NF-e
	 * only and "D" both documents.
	 */
	private static final String DEDUZ_ICMS_BC_NFE     = "O"; //(na) NF-e
	private static final String DEDUZ_ICMS_BC_CTE_NFE = "D"; //(no) CT-e e (na) NF-e

	/**
	 * Constantes utilizadas para definir o valor do FCP que deve ser deduzido da bc de NFE
	 */
	private static final String DEDUZ_FCP_CONFIGURADO_PELA_TOP = "T"; //Deduzido conforme indicado no IPI/IPI SERV 
	/**
	 * Unlike the ICMS and ISS constants, "S" here means NF-e, not the other document.
	 */
	private static final String DEDUZ_FCP_BC_NFE               = "S"; //Sim

	
	/**
	 * 
	 * Constantes utilizadas para definir o Iss que deve ser deduzido da base calculada de impostos
	 *
	 */
	private static final String DEDUZ_ISS_BC_NFSE                = "S"; //Sim
	private static final String DEDUZ_ISS_BC_NFE                 = "O"; //(na) NF-e
	private static final String DEDUZ_ISS_BC_NFSE_NFE            = "D"; //(no) NFS-e e (na) NF-e

	/**
	 * Constantes utilizadas para definir o PIS e COFINS que deve ser deduzido da base calculada de impostos
	 *
	 */
	private static final String DEDUZ_PIS_COFINS_BC_CTE          = "S"; //(no) CT-e 
	private static final String DEDUZ_PIS_COFINS_BC_CTE_NFE      = "D"; //(no) CT-e e (na) NF-e
	private static final String DEDUZ_PIS_COFINS_BC_NFE          = "O"; //(na) NF-e

	/******************* [Modalidade do Transporte] *********************/
	private static final int TRANSPORTE_VALORES = 7;	
	/**
	 * Modal codes are compared as strings against TIPMODALCTE, not as numbers.
	 */
	private static final String RODOVIARIO = "1";
	private static final String AEREO = "2";

	/******************* [CT-e Outros Serviços] *********************/
	private static final int    CTE_OS             = 67;
	
	/******************* [Responsabilidade do Seguro] *********************/
	private static final String EMITENTE_CTE = "4";
	/**
	 * Insurance responsibility codes are strings, compared like the modal codes.
	 */
	private static final String TOMADOR_SERVICO = "5";

	private static final int SEPARACAO_POR_USO_PROD = 0;
	
	private static final int SEPARACAO_POR_CRITERIO_DE_ITENS = 1;

	/******************* [Tipo de serviço de transporte] *********************/
	private static final int TRANSPORTE_PESSOAS = 6;

	public static final Map<String,String> mapStatusNFSe;

	private static DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

	public static Map<BigDecimal,String> campoCustoGerenteOnLine;
	public static Map<String,String> campoCustoTipoNegociacao;
	private static Map<BigDecimal,String> campoDtAtCusto;

	/**
	 * Every division in this class uses this shared context for precision and rounding.
	 */
	private static MathContext mathCtx;

	static {
		// LinkedHashMap keeps insertion order, so iterating tipsMov lists the types in exactly
		// this order. "A" and "H" share one description but open different resources, and G, I, B
		// and R have no resource ID.
		tipsMov.put("E", new TipoMovimento("E",I18nServerSideBundle.getString("devolucaoCompra",ComercialUtils.class),			"br.com.meldaria.com.caf.Devolucoes"));
		tipsMov.put("L", new TipoMovimento("L",I18nServerSideBundle.getString("devolucaoReq",ComercialUtils.class),				"br.com.meldaria.com.cai.DevolucaoRequisicao"));
		tipsMov.put("D", new TipoMovimento("D",I18nServerSideBundle.getString("devolucaoVenda",ComercialUtils.class),				"br.com.meldaria.com.cac.Devolucoes"));
		tipsMov.put("C", new TipoMovimento("C",I18nServerSideBundle.getString("notaCompra",ComercialUtils.class),					"br.com.meldaria.com.caf.Notas"));
		tipsMov.put("V", new TipoMovimento("V",I18nServerSideBundle.getString("notaVenda",ComercialUtils.class),					"br.com.meldaria.com.cac.Notas"));
		tipsMov.put("O", new TipoMovimento("O",I18nServerSideBundle.getString("pedidoCompra",ComercialUtils.class),				"br.com.meldaria.com.caf.Pedidos"));
		tipsMov.put("J", new TipoMovimento("J",I18nServerSideBundle.getString("pedidoReq",ComercialUtils.class),				"br.com.meldaria.com.cai.PedidosRequisicao"));
		tipsMov.put("P", new TipoMovimento("P",I18nServerSideBundle.getString("pedidoVenda",ComercialUtils.class),				"br.com.meldaria.com.cac.Pedidos"));
		tipsMov.put("Q", new TipoMovimento("Q",I18nServerSideBundle.getString("requisicao",ComercialUtils.class),				"br.com.meldaria.com.cai.Requisicao"));
		tipsMov.put("T", new TipoMovimento("T",I18nServerSideBundle.getString("transferencia",ComercialUtils.class),				"br.com.meldaria.com.cai.Transferencia"));
		tipsMov.put("G", new TipoMovimento("G",I18nServerSideBundle.getString("pagamento",ComercialUtils.class),					null));
		tipsMov.put("I", new TipoMovimento("I",I18nServerSideBundle.getString("financeiro",ComercialUtils.class),				null));
		tipsMov.put("B", new TipoMovimento("B",I18nServerSideBundle.getString("movBancario",ComercialUtils.class),				null));
		tipsMov.put("F", new TipoMovimento("F",I18nServerSideBundle.getString("producao",ComercialUtils.class),					"br.com.meldaria.prod.cac.NotaDeProducao"));
		tipsMov.put("R", new TipoMovimento("R",I18nServerSideBundle.getString("recebimento",ComercialUtils.class),				null));
		tipsMov.put("A", new TipoMovimento("A",I18nServerSideBundle.getString("conhecimentoTransporte",ComercialUtils.class),	"br.com.meldaria.com.cac.ConhecimentoTransporte"));
		tipsMov.put("H", new TipoMovimento("H",I18nServerSideBundle.getString("conhecimentoTransporte",ComercialUtils.class),	"br.com.meldaria.com.caf.ConhecimentoTransporte"));
		
		// Caa
		tipsMov.put("N",new TipoMovimento("N", I18nServerSideBundle.getString("entradas",ComercialUtils.class),					"br.com.meldaria.caa.entradas"));
		tipsMov.put("8",new TipoMovimento("8", I18nServerSideBundle.getString("pedidoArmazenagem",ComercialUtils.class),			"br.com.meldaria.caa.pedido"));
		tipsMov.put("1",new TipoMovimento("1", I18nServerSideBundle.getString("nfDeposito",ComercialUtils.class),				"br.com.meldaria.caa.nfedeposito"));
		tipsMov.put("2",new TipoMovimento("2", I18nServerSideBundle.getString("pedidoDevolucao",ComercialUtils.class),			"br.com.meldaria.caa.peddev"));
		tipsMov.put("3",new TipoMovimento("3", I18nServerSideBundle.getString("saidas",ComercialUtils.class),					"br.com.meldaria.caa.saidas"));
		tipsMov.put("4",new TipoMovimento("4", I18nServerSideBundle.getString("faturamento",ComercialUtils.class),				"br.com.meldaria.caa.faturamento"));

		// Web and cash variants reuse the codes of tipsMov but point to their own resources. Both
		// cash entries open the same resource.
		tipsMovWeb.put("P", new TipoMovimento("P", I18nServerSideBundle.getString("pedidoVenda",ComercialUtils.class), "br.com.meldaria.com.web.PedidosWeb"));

		tipsMovCaixa.put("P", new TipoMovimento("P", I18nServerSideBundle.getString("pedidoVenda",ComercialUtils.class), "br.com.meldaria.mgecom.mov.PortalCaixa"));
		tipsMovCaixa.put("V", new TipoMovimento("V", I18nServerSideBundle.getString("notaVenda",ComercialUtils.class), "br.com.meldaria.mgecom.mov.PortalCaixa"));
		
		// Key is the destination movement code and value is its origin, e.g. "V" gives "P" and "D"
		// gives "V". A code with no entry gives null, and some codes map to themselves.
		tipMovOrigemPorTipMovDestino = new HashMap<String, String>();
		tipMovOrigemPorTipMovDestino.put("V", "P");
		tipMovOrigemPorTipMovDestino.put("D", "V");
		tipMovOrigemPorTipMovDestino.put("C", "O");
		tipMovOrigemPorTipMovDestino.put("E", "C");
		tipMovOrigemPorTipMovDestino.put("N", "8");
		tipMovOrigemPorTipMovDestino.put("1", "N");
		tipMovOrigemPorTipMovDestino.put("2", "1");
		tipMovOrigemPorTipMovDestino.put("3", "2");
		tipMovOrigemPorTipMovDestino.put("3", "3");
		tipMovOrigemPorTipMovDestino.put("4", "4");
		tipMovOrigemPorTipMovDestino.put("5", "5");
		tipMovOrigemPorTipMovDestino.put("6", "6");
		tipMovOrigemPorTipMovDestino.put("Q", "J");
		tipMovOrigemPorTipMovDestino.put("L", "Q");
		tipMovOrigemPorTipMovDestino.put("T", "K");
		tipMovOrigemPorTipMovDestino.put("M", "T");		

		// Used as a set: every value is null, so only key presence matters. Test with containsKey,
		// because get returns null for listed and unlisted statuses alike.
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE = new HashMap<String, Object>();
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("E", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("A", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("I", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("P", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("D", null);

		// NFS-e blocks only E, A and I, a subset of the NF-e statuses above.
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE = new HashMap<String, Object>();
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("E", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("A", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("I", null);

		// Column names that are left out when a record is copied. As with the status maps, values
		// are null and only containsKey is meaningful.
		camposNaoCopiados = new HashMap<String, Object>();
		camposNaoCopiados.put("DANFE", null);
		camposNaoCopiados.put("CHAVENFE", null);
		camposNaoCopiados.put("NUMALEATORIO", null);
		camposNaoCopiados.put("NUMPROTOC", null);
		camposNaoCopiados.put("DHPROTOC", null);
		camposNaoCopiados.put("NULOTENFE", null);
		camposNaoCopiados.put("STATUSNFE", null);
		camposNaoCopiados.put("TPEMISNFE", null);
		camposNaoCopiados.put("NUMREGDPEC", null);
		camposNaoCopiados.put("DHREGDPEC", null);
		camposNaoCopiados.put("CODMAQ", null);
		camposNaoCopiados.put("NUNOTAPEDFRET", null);
		camposNaoCopiados.put("DTPREVENT", null);
		camposNaoCopiados.put("DHBAIXA", null);
		camposNaoCopiados.put("VLRBAIXA", null);
		camposNaoCopiados.put("CODUSUBAIXA", null);
		camposNaoCopiados.put("CODTIPOPERBAIXA", null);
		camposNaoCopiados.put("DHTIPOPERBAIXA", null);
		camposNaoCopiados.put("NUBCO", null);
		camposNaoCopiados.put("QTDWMS", null);
		camposNaoCopiados.put("QTDFIXADA", null);
		camposNaoCopiados.put("QTDENTREGUE", null);
		camposNaoCopiados.put("QTDCONFERIDA", null);
		camposNaoCopiados.put("NUMNFSE", null);
		camposNaoCopiados.put("TPEMISNFSE", null);
		camposNaoCopiados.put("NULOTENFSE", null);
		camposNaoCopiados.put("STATUSNFSE", null);
		camposNaoCopiados.put("NUPROMOCAO", null);
		camposNaoCopiados.put("QTDVOLAMOSTRA", null);
		camposNaoCopiados.put("VLRTROCA", null);
		camposNaoCopiados.put("NUMPEDIDO", null);
		camposNaoCopiados.put("SEQPEDIDO", null);
		camposNaoCopiados.put("NUMPEDIDO2", null);
		camposNaoCopiados.put("SEQPEDIDO2", null);
		camposNaoCopiados.put("TPAMBNFE", null);
		camposNaoCopiados.put("ORDEMCARGAANT", null);

		// Status code to localized label. A code with no entry gives null rather than a default
		// text.
		mapStatusNFSe = new HashMap<String, String>();
		mapStatusNFSe.put("A", I18nServerSideBundle.getString("aprovada",ComercialUtils.class));
		mapStatusNFSe.put("D", I18nServerSideBundle.getString("denegada",ComercialUtils.class));
		mapStatusNFSe.put("E", I18nServerSideBundle.getString("agAutorizacao",ComercialUtils.class));
		mapStatusNFSe.put("I", I18nServerSideBundle.getString("enviada",ComercialUtils.class));
		mapStatusNFSe.put("L", I18nServerSideBundle.getString("loteRejeitado",ComercialUtils.class));
		mapStatusNFSe.put("N", I18nServerSideBundle.getString("naoEnv",ComercialUtils.class));
		mapStatusNFSe.put("P", I18nServerSideBundle.getString("pendRetorno",ComercialUtils.class));
		mapStatusNFSe.put("R", I18nServerSideBundle.getString("agCorrecao",ComercialUtils.class));
		mapStatusNFSe.put("V", I18nServerSideBundle.getString("erroValidacao",ComercialUtils.class));

		// 64 significant digits with HALF_UP, which rounds a tie away from zero: 2.5 at one digit
		// becomes 3 and -2.5 becomes -3.
		mathCtx = new MathContext(64, RoundingMode.HALF_UP);

		campoCustoGerenteOnLine = new HashMap<BigDecimal, String>();
		// Keys are BigDecimal, whose equals also compares scale, so a lookup must use a value
		// equal to what BigDecimalUtil.valueOf builds here. A key built as new BigDecimal("1.0")
		// is not equal to one of scale 0.
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(0L), "CUSREP");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(1L), "CUSGER");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(2L), "CUSVARIAVEL");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(3L), "CUSSEMICM");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(4L), "CUSMEDICM");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(5L), "ENTRADASEMICMS");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(6L), "ENTRADACOMICMS");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(7L), "CUSMED");

		campoCustoTipoNegociacao = new HashMap<String, String>();
		// Letter-coded counterpart of campoCustoGerenteOnLine: both maps name the same eight cost
		// columns, so adding a column to one without the other leaves a code with no field.
		campoCustoTipoNegociacao.put("R", "CUSREP");
		campoCustoTipoNegociacao.put("E", "ENTRADACOMICMS");
		campoCustoTipoNegociacao.put("G", "CUSMED");
		campoCustoTipoNegociacao.put("M", "CUSMEDICM");
		campoCustoTipoNegociacao.put("L", "CUSGER");
		campoCustoTipoNegociacao.put("Z", "CUSSEMICM");
		campoCustoTipoNegociacao.put("S", "ENTRADASEMICMS");
		campoCustoTipoNegociacao.put("V", "CUSVARIAVEL");

		campoDtAtCusto = new HashMap<BigDecimal, String>();
		campoDtAtCusto.put(BigDecimal.valueOf(0L), "DTNEG");
		campoDtAtCusto.put(BigDecimal.valueOf(1L), "DTENTSAI");
		campoDtAtCusto.put(BigDecimal.valueOf(2L), "DTMOV");
		campoDtAtCusto.put(BigDecimal.valueOf(3L), "DTFATUR");
	}
	public static String getCampoParaAtuaCusto(int indiceCampo) {
		// The int is boxed with BigDecimal.valueOf, giving scale 0 like the stored keys, so
		// HashMap lookup by BigDecimal.equals matches. An index of 1 gives "DTENTSAI", and any
		// index outside 0..3 gives null.
		return campoDtAtCusto.get(BigDecimal.valueOf(indiceCampo));
	}
	 
	public static boolean usaControleCusto() throws Exception
	{
		// The cast unboxes the parameter, so a null value throws NullPointerException and a
		// non-Boolean value throws ClassCastException. usaControlePreco instead goes through
		// getParameterAsBoolean.
		return (Boolean)MGECoreParameter.getParameter("controla.custo.controle");
	}
	
	public static boolean usaControlePreco() throws Exception
	{
		return MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
	}
	
	public static boolean usaLocalCusto() throws Exception
	{
		// Same unboxing rule as usaControleCusto: the parameter must hold a Boolean.
		return (Boolean)MGECoreParameter.getParameter("controla.custo.local");
	}
	
	public static boolean usaCustoPorEmpresa() throws Exception
	{
		// Same unboxing rule as usaControleCusto: the parameter must hold a Boolean.
		return (Boolean)MGECoreParameter.getParameter("controla.custo.empresa");
	}
	
	/**
	 * Método utilizado para verificar se o produtos utiliza controle de local.
	 * @param entityFacade {@link EntityFacade}
	 * @param codProd {@link BigDecimal} Código do produto
	 * @return True, caso o produto utilize locais, false, caso contrário.
	 * @throws Exception Caso ocorra erro com a consulta.
	 */
	public static boolean produtoUsaLocal(EntityFacade entityFacade, BigDecimal codProd) throws Exception
	{
		// Only the exact value "S" in USALOCAL counts as using locations. Null or any other value
		// gives false.
		DynamicVO produtoVo = (DynamicVO)entityFacade .findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd}); 
		return "S".equals(produtoVo.asString("USALOCAL"));
	}
	
	public static boolean incluirDescontoItemPromocao() throws Exception
	{
		// Same unboxing rule as usaControleCusto: the parameter must hold a Boolean.
		return (Boolean)MGECoreParameter.getParameter("com.incluir.desconto.item.promocao");
	}
	
	/**
	 * Any exception while reading TipoOperacao or its fields makes this return false, so a header
	 * without that relation counts as not CT-e OS instead of failing the caller.
	 */
	public static boolean ehCTeOS(DynamicVO cabVO) {
		try {
			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
			return ehCTeOS(tipoOperacaoVO.asInt("CODMODDOC"),tipoOperacaoVO.asInt("TIPSERVCTE"),tipoOperacaoVO.asString("TIPMODALCTE"));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True only when all three hold: model 67, service type 7 or 6, and the modal is empty, "1" or
	 * "2". For example (67, 6, null) and (67, 7, "2") give true, while (67, 7, "3") and (57, 7,
	 * "1") give false.
	 */
	public static boolean ehCTeOS(int codModDoc, int tipServCTe, String tipModalCTe) {
		return (codModDoc == CTE_OS) &&
		       (tipServCTe == TRANSPORTE_VALORES || tipServCTe == TRANSPORTE_PESSOAS) && 
		       (StringUtils.isEmpty(tipModalCTe) || RODOVIARIO.equals(tipModalCTe) || AEREO.equals(tipModalCTe));    
	}
	
	public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO, DynamicVO tpvVO,
			BigDecimal codParc, BigDecimal codEmp, Timestamp data) throws Exception {
		// Delegates to the full overload with its last argument set to null.
		aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, codParc, codEmp, data, null);
	}


	/**
	 * Indices 0 to 5 select what product/company information to read. INFO_PROD_EMP_TODOS_CAMPOS
	 * asks for every field.
	 */
	public static final int TIPO_SUBSTITUICAO = 0;
	public static final int TEM_ICMS = 1;

	public static final int GRUPO_ICMS = 2;
	public static final int USO_PRODUTO = 3;
	public static final int COD_ICMS_FAST = 4;
	public static final int INFO_PROD_EMP_TODOS_CAMPOS = 5;

	/**
	 * Selector for the maximum (0) or minimum (1) term.
	 */
	public static final int PRAZO_MAXIMO = 0;
	public static final int PRAZO_MINIMO = 1;

	/**
	 * Constantes para o tipo de NF-e
	 */
	public static final String TIPO_NFE_NAOUSA = "M";
	public static final String TIPO_NFE_NORMAL = "N";
	public static final String TIPO_NFE_DEVOLUCAO="D";
	public static final String TIPO_NFE_COMPLEMENTAR="C";
	public static final String TIPO_NFE_AJUSTE="A";
	public static final String TIPO_NFE_TERCEIRO="T";
	public static final String TIPO_NFE_IMPDOCEMISPROP="E";

	/**
	 * NFE_DANFE_SEGURANCA and NFSE_RPS share the value 2, so they must not be compared against
	 * each other's field.
	 */
	public static final int NFE_DANFE_SEGURANCA = 2;
	public static final int NFSE_RPS = 2;
	
	/******************* [Tipo de cálculo de vencimento] *********************/
	public static final int BASE_VENC_DTNEGOC = 0;
	public static final int BASE_VENC_DTFATUR = 1;
	public static final int BASE_VENC_DTENTSAI = 2;
	
	/******************* [Versões da empresa] *********************/
	public static final int VERSAO_EMP_NFE_401 = 401;
	public static final int VERSAO_EMP_NFE_502 = 502;
	public static final int VERSAO_EMP_NFE_503 = 503;
	public static final int VERSAO_EMP_NFE_598 = 598;
	public static final int VERSAO_EMP_NFE_599 = 599;
	public static final int VERSAO_EMP_NFE_600 = 600;
	
	/******************* [ Tipos de documento fiscal ] *********************/
	public static final int DOC_FISCAL_NFE = 55;
	public static final int DOC_FISCAL_NFCE = 65;
	public static final int DOC_FISCAL_CTE = 57;
	public static final int DOC_FISCAL_CT = 8;
	public static final int DOC_FISCAL_CF_SAT = 59;
	public static final int DOC_FISCAL_NFCOM = 62;
	
	/******************* [Versões da empresa] *********************/
	public static final int VERSAO_EMP_MDFE_100 = 100;
	public static final int VERSAO_EMP_MDFE_300 = 300;
	
	public static final int DOC_FISCAL_NF = 1;
	public static final int DOC_FISCAL_NFP = 4;
	public static final int VERSAO_MDE_101 = 101;
	
	public static final int VERSAO_CTE_300 = 300;
	public static final int VERSAO_CTE_400 = 400;
	public static final int DOC_FISCAL_CTE_OUTROS_SERVICOS = 67;
	/**
	 * Highest possible version number, used where a rule applies up to the latest technical note.
	 */
	public static final int ULTIMA_NORMA_TECNICA_VERSAO = 9999;
	
	public static final int PARA_TODOS_OS_PRODUTOS = 0;
	public static final int VERIFICAR_NO_PRODUTO = 1;
	
	/******************* [ Tipos de documento fiscal ] *********************/
	public static final int DOC_FISCAL_COMUNICACAO = 21;
	public static final int DOC_FISCAL_TELECOMUNICACAO = 22;
	public static final int BILHETE_PASSAGEM_ELETRONICA = 63;

	/**
	 * Validar o agrupamento minimo da UnidadePCP somado das vendas
     * @param jdbc
     * @param nuNota
     * @throws Exception
	 */
	public static void validarAgrupamentoMinCpaComLote(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codParc) throws Exception
	{
		ResultSet rs = null;
		NativeSql query = null;
		query = new NativeSql(jdbc);
		// Quantities are summed per product and volume, so the multiple is checked on the order
		// total rather than on each item. Only products with TIPCONTEST 'L' are checked. The sum
		// is rounded to the product's DECQTD decimals, or to whole units when DECQTD is null. For
		// example, items of 2.5 and 2.5 give 5, which passes a multiple of 5 even though each item
		// alone would fail.
		query.appendSql(" SELECT X.CODPROD AS CODPROD, X.CODVOL AS CODVOL, ROUND(X.QTDNEG, nullValue(X.DECQTD,0)) AS QTDNEG FROM (");
		query.appendSql(" SELECT ITE.CODPROD, ITE.CODVOL, PRO.DECQTD, SUM(ITE.QTDNEG) AS QTDNEG ");
		query.appendSql(" FROM TGFITE ITE, TGFPRO PRO ");
		query.appendSql(" WHERE ");
		query.appendSql("    ITE.NUNOTA = :NUNOTA AND");
		query.appendSql("    PRO.CODPROD = ITE.CODPROD AND");
		query.appendSql("    PRO.TIPCONTEST = 'L' ");
		query.appendSql(" GROUP BY ITE.CODPROD,ITE.CODVOL, PRO.DECQTD ) X");
		query.setNamedParameter("NUNOTA", nuNota);
		rs = query.executeQuery();
		
		while (rs.next())
		{
			BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
			validarAgrupamentoMinCpa(jdbc, qtdNeg, rs.getBigDecimal("CODPROD"), codParc, rs.getString("CODVOL"));
		}
		
		rs.close();
		NativeSql.releaseResources(query);
	}

	/**
	 * 
	 * Valida a quantidade de acordo com um agrupamento multiplo
	 * 
	 * @param jdbc Objeto de conexão
	 * @param qtdNeg Quantidade para validação
	 * @param codProd CODPROD do produto pra validar
	 * @param codParc CODPARC do parceiro para validar
	 * @throws Exception
	 */
	public static void validarAgrupamentoMinCpa(JdbcWrapper jdbc, double qtdNeg, BigDecimal codProd, BigDecimal codParc, String codVol) throws Exception
	{
		// BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its binary
		// expansion, which keeps the remainder test exact.
		validarAgrupamentoMinCpa(jdbc, BigDecimal.valueOf(qtdNeg),codProd,codParc,codVol);
	}

	public static void validarAgrupamentoMinCpa(JdbcWrapper jdbc, BigDecimal qtdNeg, BigDecimal codProd, BigDecimal codParc, String codVol) throws Exception
	{
		NativeSql queMinMultpl = null;
		try
		{
			queMinMultpl = new NativeSql(jdbc);
			queMinMultpl.appendSql("SELECT ${user.name}.SNK_MATGIR_GET_MULTCPA(?, ?, ?) FROM DUAL");
			queMinMultpl.addParameter(codProd);
			queMinMultpl.addParameter(codParc);
			queMinMultpl.addParameter(codVol);
			ResultSet rs = queMinMultpl.executeQuery();
			
			if (rs.next())
			{
				BigDecimal mult = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
				
				// A null or zero multiple means no rule applies. This also keeps remainder from
				// dividing by zero.
				if (mult.compareTo(BigDecimal.ZERO) != 0)
				{
					// With quantity 7 and multiple 3 the remainder is 1 and the quantity is
					// rejected. Quantity 7.5 with multiple 2.5 passes.
					if (qtdNeg.remainder(mult).compareTo(BigDecimal.ZERO) != 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(I18nServerSideBundle.getString("qtdProduto", ComercialUtils.class)).append(codProd);
						sb.append(I18nServerSideBundle.getString("naoAtendeEspec", ComercialUtils.class));
						sb.append("\n<b>" + I18nServerSideBundle.getString("deveSerMultiplo", ComercialUtils.class)).append(mult).append("</b>");
						sb.append("\n<b>" + I18nServerSideBundle.getString("qtdInformada", ComercialUtils.class)).append(qtdNeg).append("</b>");
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02652", new Exception(sb.toString()));
					}
				}
			}
			
			rs.close();
		}
		finally
		{
			NativeSql.releaseResources(queMinMultpl);
		}
	}

	public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO, DynamicVO tpvVO, BigDecimal codParc, BigDecimal codEmp, Timestamp data, BigDecimal vlrUnitSemTxTpv)
	{
		try
		{
			aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, codParc, codEmp, data, vlrUnitSemTxTpv, BigDecimal.ZERO);
		}
		catch (Exception e)
		{
			// Checked exceptions from the full overload are rethrown unchecked, so callers of this
			// overload need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO, DynamicVO tpvVO, BigDecimal codParc, BigDecimal codEmp, Timestamp data, BigDecimal vlrUnitSemTxTpv, BigDecimal percDescFob) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
			boolean usaDescontoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob");

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{pui.getCodProd()});

			//Calcula o percentual de desconto de acordo com o FOB
			if (usaDescontoFOB && topVO.asBoolean("BONIFICACAO"))
			{
				// For a bonus TOP with FOB discount on, the group's maximum discount replaces
				// percDesc and the promotion lookup is skipped entirely.
				pui.setPercDesc(getDescontoMaximoGrupoProduto(codEmp, prodVO.asBigDecimal("CODGRUPOPROD"), data, pui.getNuTab()));
				return;
			}

			if (!ehDescontoPromocional(topVO, tpvVO))
			{
				return;
			}

			NativeSql sql = new NativeSql(jdbc);
			// When TGFDES has no rows there is no promotion to look up, so the method returns
			// without changes.
			ResultSet rsetTemDesconto = sql.executeQuery("SELECT COUNT(1) FROM TGFDES");
			if (!rsetTemDesconto.next() || rsetTemDesconto.getInt(1) <= 0)
			{
				return;
			}

			ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
			params.data = data;
			params.codParc = codParc;
			params.codProd = pui.getCodProd();
			params.codEmp = codEmp;
			params.codLocal = pui.getCodLocalOrig();
			params.finalidade = 1;
			params.tpvVO = tpvVO;
			params.qtdNeg = pui.getQtdNeg();
			params.nutab = BigDecimalUtil.getValueOrZero(pui.getNuTab());
			params.codVend = pui.getCodVend();
			params.codVol = pui.getCodVol();
			params.controle = pui.getControle();

			if (tipTabPreco == 5)
			{
				params.codTab = tpvVO.asBigDecimal("CODTAB");
			}

			DescontoPromocao dp = getPercentualPromocao(params);
			pui.setNuPromocao(dp.nuPromocao);

			BigDecimal taxaPromo = BigDecimal.ZERO;

			// Type 0 is an amount off the price, turned into a percentage: 5 off a unit price of
			// 50 gives 10. A zero unit price leaves the rate at 0, which avoids dividing by zero.
			if (dp.getTipo() == 0)
			{
				if (pui.getVlrUnit().doubleValue() != 0d)
				{
					BigDecimal valorUnit = calculaValorUnitario(pui);

					taxaPromo = BigDecimalUtil.getRounded(dp.valor.divide(valorUnit, mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			}
			else if (dp.getTipo() == 2)
			{
				if (pui.getVlrUnit().doubleValue() != 0d)
				{
					BigDecimal valorUnit = calculaValorUnitario(pui);

					if ("D".equals(tpvVO.asString("DESCPROM")) || "S".equals(tpvVO.asString("DESCPROM")))
					{
						if (vlrUnitSemTxTpv != null && MGECoreParameter.getParameterAsBoolean("mgecom.considera.base.cheia.desc.promocional.tpv.considerar.sempre") && "E".equals(tpvVO.asString("TIPTAXA")))
						{
							valorUnit = vlrUnitSemTxTpv;
						}
					}

					BigDecimal valorPromocao = dp.valorVenda;

					if (BigDecimalUtil.getValueOrZero(percDescFob).compareTo(BigDecimal.ZERO) != 0)
					{
						valorPromocao = valorPromocao.subtract(valorPromocao.multiply(BigDecimalUtil.getValueOrZero(percDescFob), mathCtx).divide(BigDecimal.valueOf(100L)));
						valorPromocao = BigDecimalUtil.getRounded(valorPromocao, 6);
					}

					taxaPromo = BigDecimalUtil.getRounded(valorUnit.subtract(valorPromocao).divide(valorUnit, mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			}
			else
			{
				// Any other type, including percentage type 1, uses the value as the rate.
				taxaPromo = dp.valor;
			}

			boolean ehTopEmMoeda = "S".equals(topVO.asString("OPERCOMMOEDA"));
			boolean ehDescontoEmPercentual = dp.getTipo() == 1;

			// In a TOP that operates in currency, only percentage promotions are applied.
			if (!ehTopEmMoeda || ehDescontoEmPercentual)
			{
				boolean ehDescPorQtdComPercDescZero = taxaPromo.doubleValue() == 0d && BigDecimalUtil.getValueOrZero(dp.getNuPromocao()).compareTo(BigDecimal.ZERO) != 0 && dp.isDescontoPorQuantidade();

				//Origem PDV web aceita desconto promocional de 0%
				boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);

				// A zero rate is dropped unless it comes from a numbered quantity promotion or the
				// sale originates from PDV web.
				if (taxaPromo.doubleValue() == 0d && !ehDescPorQtdComPercDescZero && !isFromPDVWeb)
				{
					return;
				}

				//TPV com juros "I" e desconto promocional "O": abate o valor da promocao direto do valor unitario
				if ("I".equals(tpvVO.asString("TIPJURO")) && "O".equals(tpvVO.asString("DESCPROM")) && dp.tipo == 0)
				{
					pui.setVlrUnit(pui.getVlrUnit().subtract(dp.valor));
					pui.setCalculaDesconto(false);
				}
				else if ("O".equals(tpvVO.asString("DESCPROM")))
				{
					boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
					if ( (aplicarTxJurosAposDescontoPromocional && JapeSession.getProperty("CabecalhoNota.old.tipneg") != null) || BigDecimalUtil.getValueOrZero(percDescFob).compareTo(BigDecimal.ZERO) != 0)
					{
						pui.setPercDescTGFDES(taxaPromo);
						pui.setPercDesc(taxaPromo);
					}
					else
					{
						// The promotion adds to the existing discount, so 5 plus a 10 promotion
						// gives 15.
						pui.setPercDescTGFDES(pui.getPercDesc().add(taxaPromo));
						pui.setPercDesc(pui.getPercDesc().add(taxaPromo));
					}
					pui.setCalculaDesconto(true);
				}
				else if ("M".equals(tpvVO.asString("DESCPROM")))
				{
					// "M" keeps whichever discount is larger.
					if (taxaPromo.doubleValue() > pui.getPercDesc().doubleValue())
					{
						pui.setPercDescTGFDES(taxaPromo);
						pui.setPercDesc(taxaPromo);
						pui.setCalculaDesconto(true);
					}
				}
				else if ("D".equals(tpvVO.asString("DESCPROM")) && prodVO.getProperty("DESCMAX") != null && prodVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) == 0)
				{
					pui.setPercDescTGFDES(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));
					pui.setPercDesc(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));
					pui.setCalculaDesconto(true);
				}
				else if ("S".equals(tpvVO.asString("DESCPROM")))
				{
					pui.setPercDescTGFDES(taxaPromo);
					pui.setPercDesc(taxaPromo);
					pui.setCalculaDesconto(true);
				}
				else if (!"L".equals(tpvVO.asString("DESCPROM")))
				{
					pui.setPercDescTGFDES(taxaPromo);
					pui.setPercDesc(taxaPromo);
					pui.setCalculaDesconto(true);
				}

				//TPV com desconto promocional "D" ou "S" e taxa "E": o valor unitario (e o custo, se igual a ele)
				//volta para o valor sem a taxa da TPV
				if (("D".equals(tpvVO.asString("DESCPROM")) || "S".equals(tpvVO.asString("DESCPROM"))) && vlrUnitSemTxTpv != null && MGECoreParameter.getParameterAsBoolean("mgecom.considera.base.cheia.desc.promocional.tpv.considerar.sempre") && "E".equals(tpvVO.asString("TIPTAXA")))
				{
					// Cost is compared before the unit price changes. It follows the unit price
					// only if the two were equal.
					if (pui.getVlrUnit().compareTo(pui.getVlrCus()) == 0)
					{
						pui.setVlrCus(vlrUnitSemTxTpv);
					}
					pui.setVlrUnit(vlrUnitSemTxTpv);
				}

				if (dp.isDescontoPorQuantidade())
				{
					// For a quantity promotion of type 0, the value is a price ceiling. The
					// percentage is cleared and the price is only lowered, never raised.
					if (dp.getTipo() == 0)
					{
						pui.setPercDescTGFDES(BigDecimal.ZERO);
						pui.setPercDesc(BigDecimal.ZERO);
						if (pui.getVlrUnit().compareTo(dp.getValor()) > 0)
						{
							pui.setVlrUnit(dp.getValor());
						}
					}
					else
					{
						pui.setPercDescTGFDES(dp.valor);
						pui.setPercDesc(dp.valor);
					}
				}

				// The && binds tighter than ||. A nonzero promotion percentage, or a zero one from
				// a quantity rule, unlocks the typed discount fields and locks the computed ones.
				if ((BigDecimalUtil.getValueOrZero(pui.getPercDescTGFDES()).doubleValue() != 0d || pui.getPercDescTGFDES() != null && ehDescPorQtdComPercDescZero) && incluirDescontoItemPromocao())
				{
					pui.setPercDescDigitadoReadOnly(false);
					pui.setVlrDescDigitadoReadOnly(false);
					pui.setPercDescReadOnly(true);
					pui.setVlrDescReadOnly(true);
				}

				// The promotion's local replaces the origin only when it is nonzero and the TOP's
				// stock settings allow it.
				if (dp.codLocal.compareTo(BigDecimal.ZERO) != 0
						&& (!topVO.asBoolean("ADIARATUALEST") || "L".equals(pui.getStatusNota()))
						&& ("R".equals(topVO.asString("ATUALEST"))
						|| "M".equals(pui.getUsoProd()) && topVO.asInt("ATUALESTMP") == -1
						|| (!"M".equals(pui.getUsoProd()) && "B".equals(topVO.asString("ATUALEST")))))
				{
					pui.setCodLocalOrig(dp.codLocal);
					pui.setCodLocalOrigReadOnly(true);
				}
			}
		}
		finally
		{
			// Runs on every early return as well, so the session opened above is always closed.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static BigDecimal calculaValorUnitario(PrecoUnitarioInfo pui) throws Exception
	{
		// Com desconto promocional por volume, converte o valor unitario pelo volume alternativo
		BigDecimal valorUnit = pui.getVlrUnit();
		// Conversion happens only when both the parameter and the session property are set. "D"
		// divides by QUANTIDADE and anything else multiplies, so 12 per box with QUANTIDADE 12
		// gives 1.
		if (MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume") && JapeSession.getPropertyAsBoolean("desc.por.volume.incluido.consulta.produto", Boolean.FALSE))
		{
			//DV Volume Alternativo
			DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(pui.codProd, pui.codVol, pui.controle);
			if (volumeAlternativoVO != null)
			{
				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")))
				{
					valorUnit = valorUnit.divide(volumeAlternativoVO.asBigDecimal("QUANTIDADE"), mathCtx);
				}
				else
				{
					valorUnit = valorUnit.multiply(volumeAlternativoVO.asBigDecimal("QUANTIDADE"));
				}
			}

		}
		return valorUnit;

	}

	public static boolean ehDescontoPromocional(DynamicVO topVO, DynamicVO tpvVO)
	{
		// Both the TPV DESCPROM flag and ehVenda on the TOP's TIPMOV must be true.
		return tpvVO.asBoolean("DESCPROM") && ehVenda(topVO.asString("TIPMOV"));
	}

    /**
     * Classe que cont√©m as vari√°veis disponibilizadas para a f√≥rmula de
     * pre√ßo parceiro / empresa.
     */
    @SuppressWarnings("unused")
    private static class VariaveisPrecoParceiroEmpresa {

        public String REPICMS;

        public String REPREDBASE;

        public String REPREDIMPOSTO;

        public double ALIQ;

        public double REDBASE;

    }

    /**
     * Este m√©todo aplica a f√≥rmula de c√°lculo contida no campo
     * TGFPAEM.FORMULA.
     *
     * @param cabVO
     * @param seqNota
     * @return
     * @throws Exception
     */
    public static BigDecimal aplicaFormulaPrecoParceiroEmpresa(DynamicVO cabVO, BigDecimal seqNota, PrecoUnitarioInfo pui) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            /* Obt√©m o item pela pk. Se n„o for informada uma seq., o item √© montado a partir do pui. */
            DynamicVO itemVO = null;
            // Without a sequence the item exists only in memory. Company and product are therefore
            // taken from the header or looked up by product code instead of through item
            // relations.
            if (seqNota != null) {
                itemVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), seqNota });
            } else {
                /* Monta o DSetSingle------------------------------------------------- */
                itemVO = buildTransientItemVOFromPUI(pui);
            }
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
            
            DynamicVO empresaVO = null;
            if (seqNota != null) {
            	empresaVO = itemVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
            } else {
            	empresaVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
            }
            
            BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
            BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
            
            DynamicVO produtoVO = null;
            if (seqNota != null) {
            	produtoVO = itemVO.asDymamicVO("Produto");
            } else {
            	produtoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { pui.getCodProd() });
            }

            // Obtem a f√≥rmula de c√°lculo de pre√ßo relacionado ao parceiro /
            // empresa.
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.addParameter(codParc);
            nativeSql.addParameter(codEmp);
            nativeSql.appendSql(" SELECT FORMULA");
            nativeSql.appendSql(" FROM TGFPAEM");
            nativeSql.appendSql(" WHERE");
            nativeSql.appendSql(" 	CODPARC = ? AND");
            nativeSql.appendSql(" 	CODEMP = ?");

            rs = nativeSql.executeQuery();

            // With no TGFPAEM row for the partner and company, or an empty formula, null is
            // returned, meaning there is no formula price.
            if (!rs.next()) {
                return null;
            }

            String formulaPreco = StringUtils.getEmptyAsNull(rs.getString(1));
            if (formulaPreco == null) {
                return null;

            }

            // Upper case makes the QUEITENS. replacement below match however the formula was
            // typed.
            formulaPreco = formulaPreco.trim().toUpperCase();

            // Caso tenha regra de IPI para o produto em tela, aplica esses
            // dados
            if (itemVO.asInt("ALIQIPI") == 0 && "S".equals(topVO.asString("TEMIPI"))
                    && "S".equals(empresaVO.asString("TRABCOMIPI"))) {
                if ("S".equals(parceiroVO.asString("TEMIPI"))) {

                    // For a one-letter TIPMOV, only C, O or E count as a purchase.
                    boolean ehCompra = "C-O-E".indexOf((String) cabVO.asString("TIPMOV")) != -1;

                    if ((ehCompra && "S".equals(produtoVO.asString("TEMIPICOMPRA")))
                            || (!ehCompra && "S".equals(produtoVO.asString("TEMIPIVENDA")))) {
                    	DynamicVO aliquotaIpiVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { produtoVO.asBigDecimal("CODIPI") });

                        // The rate is written to both the pui and the item so that the formula
                        // sees it through DSETSINGLE.
                        pui.setAliqIPI((BigDecimal) aliquotaIpiVO.asBigDecimal("PERCENTUAL"));
                        itemVO.setProperty("ALIQIPI", aliquotaIpiVO.asBigDecimal("PERCENTUAL"));
                    }
                }
            }

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);

            // Somente abre a al√≠quota de ICMS se a TOP n√£o possuir o "Calc ICMS
            // => N√£o"
            // E a empresa definir expl√≠citamente para calcular ICMS.
            
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

            // The ICMS rate is opened only when the TOP's CALCICMS is neither A nor B.
            if (("A-B".indexOf((String) topVO.asString("CALCICMS")) == -1)
                    && temICMS(codEmp, codProd)
                    && "S".equals(empresaVO.asString("CALCICMS"))) {
            	ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
            	ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
            	ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMPNEGOC"));
            	ctxAliq.setCodGrupoProd(produtoVO.asBigDecimal("CODGRUPOPROD"));
            	ctxAliq.setCodParc(cabVO.asBigDecimal("CODPARC"));
            	ctxAliq.setCodParcDestino(cabVO.asBigDecimal("CODPARCDEST"));
            	ctxAliq.setCodParcRemetente(cabVO.asBigDecimal("CODPARCREMETENTE"));
            	ctxAliq.setCodProd(codProd);
            	ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
            	ctxAliq.setCodFinalidadeOperacao((BigDecimal) itemVO.asBigDecimal("NUFOP"));
            	ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
            	ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));
            	
            	impostosHelpper.abreAliquota(ctxAliq);
            } 
            
            ImpostosHelpper.InfoAliquota infoAliquota = impostosHelpper.getInfoAliquota();

            // Faz a substitui√ß√£o dos nomes n√£o codificados da f√≥rmula pelo
            // nome corrigido.
            formulaPreco = StringUtils.replaceString(formulaPreco, "QUEITENS.", "DSETSINGLE.");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#10", "");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#13", "");

            // These fields are handed to the evaluator as plain formula variables, so their names
            // are what formulas refer to.
            VariaveisPrecoParceiroEmpresa variaveis = new VariaveisPrecoParceiroEmpresa();
            // The rate is read even when the ICMS rate was not opened above, so it holds whatever
            // carregarNota left.
            variaveis.ALIQ = infoAliquota.aliquota.doubleValue();
            variaveis.REDBASE = infoAliquota.reducaoBase.doubleValue();
            // The variable names do not follow the source fields: REPREDIMPOSTO takes
            // repassarReducaoBase and REPREDBASE takes repassarReducaoBase2. Formulas depend on
            // this mapping.
            variaveis.REPREDIMPOSTO = infoAliquota.repassarReducaoBase;
            variaveis.REPICMS = infoAliquota.repassarICMS;
            variaveis.REPREDBASE = infoAliquota.repassarReducaoBase2;

            // Only entities that have AD_PRECO receive the current unit price. The pui keeps the
            // same value.
            if (itemVO.containsProperty("AD_PRECO")) {
                itemVO.setProperty("AD_PRECO", pui.getVlrUnit());
                pui.setAd_Preco(pui.getVlrUnit());
            }

            AvaliadorFormula avaliador = new AvaliadorFormula();
            avaliador.setPlainFields(variaveis, VariaveisPrecoParceiroEmpresa.class);
            EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");

            // The type must be registered before it is instantiated with the item.
            avaliador.registryType("DSETSINGLE", itemDAO);
            avaliador.instantiateType("DSETSINGLE", itemDAO, itemVO);

            return BigDecimalUtil.valueOf(avaliador.avalia(formulaPreco).toString());
        } finally {
            if (rs != null) {
                rs.close();
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Gera um ItemNotaVO n√£o persistido a partir de um pui
     *
     * @param pui
     * @return
     * @throws Exception
     */
    public static DynamicVO buildTransientItemVOFromPUI(PrecoUnitarioInfo pui) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // The pui is turned into XML so each item field can be filled from the child with exactly
        // the same name.
        Element puiElem = XMLUtils.buildXMLElementFromObject(pui, "pui");

        EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");
        DynamicVO itemVO = (DynamicVO)itemDAO.getDefaultValueObjectInstance();

        Map<String, EntityPropertyDescriptor> fieldsByName = itemDAO.getSQLProvider().getAllFieldsByName();

        for (EntityPropertyDescriptor epd : fieldsByName.values()) {
            EntityField field = epd.getField();
            String fieldName = field.getName();

            String puiValue = null;
            if (puiElem.getChild(fieldName) != null) {
                puiValue = puiElem.getChild(fieldName).getText();
            }

            Object typedValue = null;

            // Type 0 is a timestamp with 30/12/1899 when empty. Type 1 is a string with an empty
            // string instead of null. Type 2 is a decimal with zero when empty. Any other type
            // gets null.
            switch (field.getType()) {
                case 0:
                    typedValue = StringUtils.isNotEmpty(puiValue) ? TimeUtils.buildTimestamp(puiValue) : TimeUtils.buildTimestamp("30/12/1899");
                    break;
                case 1:
                    typedValue = StringUtils.getNullAsEmpty(puiValue);
                    break;
                case 2:
                    typedValue = StringUtils.isNotEmpty(puiValue) ? BigDecimalUtil.valueOf(puiValue) : BigDecimal.ZERO;
                    break;
            }

            // Every field is set, which overwrites the entity defaults.
            itemVO.setProperty(fieldName, typedValue);
        }

        return itemVO;
    }

    public static void aplicaJuroDescontoTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO tipoNegociacaoVO) throws Exception {

        BigDecimal taxa = (BigDecimal) JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
        
        Object oldTipNeg = JapeSession.getProperty("CabecalhoNota.old.tipneg", null);

        // Runs before the new rate is applied, because the discount branch below can add to the
        // current discount. A discount equal to the old discount-type rate (TIPTAXA E) counts as
        // inherited and is cleared. This does not happen when old and new are both embedded
        // (TIPJURO I) and the new one is also of type E.
        if (oldTipNeg != null) {
		    DynamicVO oldTipNegVO = (DynamicVO)oldTipNeg;
            if ("E".equals(oldTipNegVO.asString("TIPTAXA"))) {
                boolean ehIdenticoTPVDesc = "I".equals(oldTipNegVO.asString("TIPJURO")) && "I".equals(tipoNegociacaoVO.asString("TIPJURO")) && "E".equals(tipoNegociacaoVO.asString("TIPTAXA"));
                if (!ehIdenticoTPVDesc && pui.getPercDesc().compareTo(oldTipNegVO.asBigDecimalOrZero("TAXAJURO")) == 0) {
                    pui.setPercDesc(BigDecimal.ZERO);
                }
            }
        }

        // Without the session rate, the product's special rate for this payment type is used. If
        // that is zero, the type's own TAXAJURO is used. Both the session rate and TAXAJURO are
        // percentages: 2 becomes 0.02.
        if (taxa == null) {
            taxa = getTaxaEspecialTipoNegociacao(pui.getCodProd(), tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));
            if (taxa.doubleValue() == 0) {
            	taxa = BigDecimalUtil.getValueOrZero(tipoNegociacaoVO.asBigDecimal("TAXAJURO")).divide(BigDecimalUtil.valueOf(100L), mathCtx);
            }
        } else {
            taxa = taxa.divide(BigDecimal.valueOf(100L), mathCtx);
        }

        if (taxa.doubleValue() != 0) {
            if ("E".equals(tipoNegociacaoVO.asString("TIPTAXA"))) {
                boolean aceitaDescontoProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");

                if ("I".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
                    // The discount is embedded in the price: 100 at rate 0.05 becomes 95.
                    pui.setVlrUnit(pui.getVlrUnit().multiply((BigDecimal.ONE.subtract(taxa))));
                } else if ("O".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
                    if (aceitaDescontoProduto) {
                        boolean aplicarTxJurosAposDescontoPromocional =
                                MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");

                        if (aplicarTxJurosAposDescontoPromocional && "O".equals(tipoNegociacaoVO.asString("DESCPROM"))) {
                            // Adds the rate in percentage points to the promotional discount
                            // already present: 10 plus rate 0.03 gives 13.
                            pui.setPercDesc(pui.getPercDesc().add(taxa.multiply(BigDecimalUtil.valueOf(100L))));
                            pui.setPercDescTGFDES(pui.getPercDesc());
                        } else {
                            // Replaces any earlier discount with the rate as a percentage.
                            pui.setPercDesc(taxa.multiply(BigDecimalUtil.valueOf(100L)));
                            pui.setPercDescTGFDES(taxa.multiply(BigDecimalUtil.valueOf(100L)));
                        }
                    }
                }
            } else if ("U".equals(tipoNegociacaoVO.asString("TIPTAXA")) && "I".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
                // Interest is embedded in the price: 100 at rate 0.05 becomes 105.
                pui.setVlrUnit(pui.getVlrUnit().multiply((BigDecimal.ONE.add(taxa))));
            }
        }

    }

    /**
     * Retorna a taxa da simulaÁ„o
     *
     * @param nuNota
     * @param codTipVenda
     * @return
     * @throws Exception
     */
    public static BigDecimal getTaxaSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO simVO;
        Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento",
                "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));

        // With no simulations the rate is zero.
        if (simulacoes.isEmpty()) {
            return BigDecimal.ZERO;
        }

        BigDecimal totalSemJuros = BigDecimal.ZERO;
        BigDecimal totalComJuros = BigDecimal.ZERO;
        Iterator<?> ite = simulacoes.iterator();

        // Soma os valores sem e com juros das simula√ß√µes
        while (ite.hasNext()) {
            simVO = (DynamicVO) ite.next();
            totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
            totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
        }

        BigDecimal txJuro = BigDecimal.ZERO;
        try {
            // Rate in percent from the summed simulations: VALOR 1000 and VALORLIQUIDO 1050 give
            // 1050/1000 - 1 = 0.05, times 100 = 5. A zero VALOR total makes the division throw,
            // and the rate then falls back to zero.
            txJuro = totalComJuros.divide(totalSemJuros, new MathContext(64, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100L));
        } catch (Exception e) {
            txJuro = BigDecimal.ZERO;
        }

        return txJuro;
    }

    /**
     * Retorna o indice
     *
     * @param nuNota
     * @param codTipVenda
     * @return
     * @throws Exception
     */
    public static BigDecimal getIndiceSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO simVO;
        Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento",
                "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));

        BigDecimal indice = BigDecimal.ONE;
        // With no simulations the index is one, so multiplying by it changes nothing.
        if (simulacoes.isEmpty()) {
            return indice;
        }

        BigDecimal totalSemJuros = BigDecimal.ZERO;
        BigDecimal totalComJuros = BigDecimal.ZERO;
        Iterator<?> ite = simulacoes.iterator();

        // Soma os valores sem e com juros das simula√ß√µes
        while (ite.hasNext()) {
            simVO = (DynamicVO) ite.next();
            totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
            totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
        }

        try {
            // Inverse ratio of the rate above: 1000/1050 is about 0.952. A zero VALORLIQUIDO total
            // makes the division throw, and the index stays at one.
            indice = totalSemJuros.divide(totalComJuros, new MathContext(128, RoundingMode.HALF_UP));
        } catch (Exception e) {
        }

        return indice;
    }

    /**
     * Avalia se deve atualizar estoque de MP
     *
     * @param usoProd
     * @param reserva
     * @return
     * @throws Exception
     */
    public static boolean usaAutalestMP(String usoProd, String reserva) throws Exception {
        // Raw-material items that do not reserve always update raw-material stock. USOPROD D does
        // so only when either parameter is on.
        if ("M".equals(usoProd) && "N".equals(reserva)) {
            return true;
        }

        if ("D".equals(usoProd) && (MGECoreParameter.getParameterAsBoolean("com.calcular.desconto.indenizacao") || MGECoreParameter.getParameterAsBoolean("com.considerar.atualestmp.produto.kit"))) {
            return true;
        }

        return false;
    }

    public static void validaConfTopNotaOrigParaTopDest(DynamicVO cabOrigemVO, DynamicVO topFaturaVO) throws Exception {

        boolean validarReservaTopOrigem = MGECoreParameter.getParameterAsBoolean("com.validar.reserva.top.origem.transferencia");

        // Se o parametro estiver definido como true e
        // se estiver sendo feito uma transferencia...
        if (validarReservaTopOrigem && cabOrigemVO != null && topFaturaVO != null && "T".equals(topFaturaVO.asString("TIPMOV"))) {

            DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

            if (topOrigemVO != null) {
                // Se a TOP origem estiver reservando no atual estoque e
                // validando estoque, e a TOP destino baixar com atualiza√ß√£o adiada
                if ("R".equals(topOrigemVO.asString("ATUALEST")) && "S".equals(topOrigemVO.asString("VALEST")) && "B".equals(topFaturaVO.asString("ATUALEST"))
                        && "S".equals(topFaturaVO.asString("ADIARATUALEST"))) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(I18nServerSideBundle.getString("qdoTopBxEst", ComercialUtils.class));
                    sb.append(I18nServerSideBundle.getString("qdoTopAtuEstConf", ComercialUtils.class));
                    sb.append(I18nServerSideBundle.getString("qdoTopValEstRes", ComercialUtils.class));
                    sb.append(I18nServerSideBundle.getString("nroUnico", ComercialUtils.class)).append(cabOrigemVO.asBigDecimal("NUNOTA").toString());

                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02653", new Exception(sb.toString()));
                }
            }
        }
    }

    public static void atualizarAtualEstoque(DynamicVO iteVO, DynamicVO cabVO) throws Exception {
        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
        // RESERVA must be set first because the stock rules below read it.
        if ("R".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("RESERVA", "S");
        } else {
            iteVO.setProperty("RESERVA", "N");
        }

        // A deferred update on an unreleased, non-reserving item does not move stock yet.
        if (tipoOperacaoVO.asBoolean("ADIARATUALEST") && !"L".equals(iteVO.getProperty("STATUSNOTA")) && "N".equals(iteVO.getProperty("RESERVA"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        } else if (usaAutalestMP(iteVO.asString("USOPROD"), iteVO.asString("RESERVA"))) {
            // An ATUALESTMP of 2 is stored as 1. Other values are copied as they are, with zero
            // when empty.
            iteVO.setProperty("ATUALESTOQUE", tipoOperacaoVO.asBigDecimalOrZero("ATUALESTMP").compareTo(BigDecimal.valueOf(2L)) == 0 ? BigDecimal.ONE : tipoOperacaoVO.asBigDecimalOrZero("ATUALESTMP"));
        } else if ("B".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            // ATUALEST B lowers stock (-1), N leaves it (0), and E and R raise it (1). Any other
            // value keeps ATUALESTOQUE unchanged.
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
        } else if ("N".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimalUtil.ZERO_VALUE);
        } else if ("E".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
        } else if ("R".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
        }

        // Third-party stock is off when the TOP disables it or USOPROD is S.
        if ("N".equals(tipoOperacaoVO.asString("ATUALESTTERC")) || "S".equals(iteVO.getProperty("USOPROD"))) {
            iteVO.setProperty("TERCEIROS", "N");
            iteVO.setProperty("ATUALESTTERC", "N");
        } else if ("P".equals(tipoOperacaoVO.asString("ATUALESTTERC"))
                || "T".equals(tipoOperacaoVO.asString("ATUALESTTERC"))) {

            // A pending deferral turns third-party stock off until the update happens.
            if (adiarAtualizacaoEstoque(iteVO, tipoOperacaoVO)) {
                iteVO.setProperty("TERCEIROS", "N");
                iteVO.setProperty("ATUALESTTERC", "N");
            } else {
                iteVO.setProperty("TERCEIROS", "S");

                iteVO.setProperty("ATUALESTTERC", tipoOperacaoVO.asString("ATUALESTTERC"));
            }

        } else {

            if (adiarAtualizacaoEstoque(iteVO, tipoOperacaoVO)) {
                iteVO.setProperty("TERCEIROS", "N");
                iteVO.setProperty("ATUALESTTERC", "N");
            } else {
                preparaAtualizaoEstoqueTerceirosItemNota(iteVO, cabVO.asBigDecimal("CODPARC"), tipoOperacaoVO.asString("ATUALESTTERC"),
                        EntityFacadeFactory.getDWFFacade());
            }

        }

    }

    /**
     * Deferral applies only to pending items (STATUSNOTA P) that do not reserve.
     */
    private static boolean adiarAtualizacaoEstoque(DynamicVO itemVO, DynamicVO topVO) {
        return "S".equals(topVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"));
    }

	/**
	 * Quantity and unit value already expressed in the alternative volume.
	 */
	public static class MontantesVolumeAlternativo {
		BigDecimal qtdVolAlternativo;
		BigDecimal vlrVolAlternativo;

		/**
		 * No setters are provided. The values are fixed at construction, except for direct writes
		 * to the package-private fields.
		 */
		public MontantesVolumeAlternativo(BigDecimal qtdVolAlternativo, BigDecimal vlrVolAlternativo) {
			this.qtdVolAlternativo = qtdVolAlternativo;
			this.vlrVolAlternativo = vlrVolAlternativo;
		}

		/**
		 * @return the qtdVolAlternativo
		 */
		public BigDecimal getQtdVolAlternativo() {
			return qtdVolAlternativo;
		}

		/**
		 * @return the vlrVolAlternativo
		 */
		public BigDecimal getVlrVolAlternativo() {
			return vlrVolAlternativo;
		}
	}

	/**
	 * Realiza a atualização da tabela de movimento de EPI.
	 * 
	 * @param params Os parâmetros para validar a EPI.
	 * @throws Exception
	 *             Lança exception caso exista algum movimento que não seja aplicável a EPI.
	 */
	public static void atualizarMovimentoEPI(ParametrosEPI params) throws Exception {
		// Existing MovimentoEpi rows of the note are removed before any are created. Running this
		// again for the same note replaces its rows instead of duplicating them, and items that
		// are not EPI end up with no row.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Exclui todos os movimentos desta nota e insere novos
		// movimentos com base nos produtos encontrados.
		dwfFacade.removeByCriteria(new FinderWrapper("MovimentoEpi", "this.NUNOTA = ?", new Object[] { params.getNuNota() }));
		// Obter todos os produtos que são da nota.
		Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { params.nuNota }));
		for (DynamicVO itemVO : itens) {
			BigDecimal codProd = (BigDecimal) itemVO.getProperty("CODPROD");
			BigDecimal sequencia = (BigDecimal) itemVO.getProperty("SEQUENCIA");
			BigDecimal qtdNeg = (BigDecimal) itemVO.getProperty("QTDNEG");
			// Se é EPI ...
			if (produtoEhEPI(codProd)) {
				// indexOf is a substring test on "J-Q", so tipMov J or Q pass with atualEst B.
				// Only then does validation run and write codProd, numItem and qtdNeg into the
				// caller's params object.
				if ((("J-Q".indexOf(params.tipMov) > -1) && "B".equals(params.atualEst)) || ("L".equals(params.tipMov) && "E".equals(params.atualEst))) {
					params.codProd = codProd;
					params.numItem = sequencia;
					params.qtdNeg = qtdNeg;
					validarEPI(params);
					validarDevolucaoEPI(params);
					// For tipMov L the validity becomes zero days, so DTVALIDADE equals dtNeg.
					// params is shared across the loop, so this zero also stays in effect for
					// every later EPI item of the same note.
					if ("L".indexOf(params.tipMov) > -1) {
						params.diasValidade = BigDecimal.ZERO;
					}
				}
				DynamicVO movimentoEpiVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoEpi");
				movimentoEpiVO.setProperty("CODEMP", params.codEmp);
				movimentoEpiVO.setProperty("CODPROD", codProd);
				movimentoEpiVO.setProperty("CODFUNC", params.codFunc);
				movimentoEpiVO.setProperty("NUNOTA", params.nuNota);
				movimentoEpiVO.setProperty("SEQUENCIA", sequencia);
				Calendar cal = Calendar.getInstance();
				cal.setTime(params.dtNeg);
				// A null diasValidade leaves DTVALIDADE at dtNeg, time included. intValue drops
				// any fractional days.
				if (params.diasValidade != null) {
					cal.add(Calendar.DATE, params.diasValidade.intValue());
				}
				movimentoEpiVO.setProperty("DTVALIDADE", new Timestamp(cal.getTimeInMillis()));
				dwfFacade.createEntity("MovimentoEpi", (EntityVO) movimentoEpiVO);
			}
		}
	}

	/**
	 * Atualiza o valor da moeda de acordo com as datas das cotações
	 * 
	 * @param valor
	 * @param codMoeda
	 * @param datOrigem
	 * @param datDestino
	 * @return BigDecimal Valor atualizado
	 * @throws Exception
	 */
	public static BigDecimal atualizarValorMoeda(BigDecimal valor, BigDecimal codMoeda, Timestamp datOrigem, Timestamp datDestino) throws Exception {
		// A null or zero currency returns valor unchanged, including a null valor.
		if (BigDecimalUtil.getValueOrZero(codMoeda).doubleValue() != 0) {
			BigDecimal vlrMoeOrigem = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datOrigem));
			if (vlrMoeOrigem.doubleValue() == 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				throw SKError.registry(TSLevel.ERROR, "CORE_E02654",
						new Exception(I18nServerSideBundle.getString("vlrConvMoedaDt", ComercialUtils.class) + sdf.format(datOrigem)
								+ I18nServerSideBundle.getString("naoEncontrado", ComercialUtils.class)));
			}
			BigDecimal vlrMoeDestino = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datDestino));

			// The value is converted through the origin rate into the destination rate: 100 at
			// origin 5 and destination 5.5 gives 100 / 5 * 5.5 = 110. A destination rate of zero
			// yields zero.
			return BigDecimalUtil.getValueOrZero(valor).divide(vlrMoeOrigem, mathCtx).multiply(vlrMoeDestino);
		} else {
			return valor;
		}
	}

	/**
	 * Monta a data e hora de movimentação a partir da data e da hora informadas, conforme o parâmetro de atualização de custo.
	 * 
	 * @return a Data de Movimentação com a hora informada.
	 */
	public static Timestamp buscarDHMOV(Timestamp dtMov, BigDecimal hrMov) throws Exception {
		int dtPAtuCust = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
		if (dtMov == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02655", new Exception(I18nServerSideBundle.getString("necessarioInfDtMov", ComercialUtils.class)));
		}
		// Only parameter values 0 and 1 combine date and time. For any other value dtMov is
		// returned untouched, time included.
		if (dtPAtuCust != 0 && dtPAtuCust != 1) {
			// Para os demais valores do parâmetro, o DHMOV será apenas a data já informada.
			return dtMov;
		}
		if (hrMov == null) {
			// hrMov is expected in the same HHmmss form produced here, so 143005 stands for
			// 14:30:05.
			hrMov = BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss"));
		}
		Timestamp horas = TimeUtils.bigDecimal2Timestamp(hrMov);
		// Um calendário para a data e outro para a hora
		Calendar calDtMov = new GregorianCalendar();
		// Clearing the time first leaves fields other than hour, minute and second at zero once
		// those three are copied.
		calDtMov.setTimeInMillis(TimeUtils.clearTime(dtMov.getTime()));
		Calendar calHrMov = new GregorianCalendar();
		calHrMov.setTimeInMillis(horas.getTime());
		// Copia hora, minuto e segundo para a data de movimento.
		calDtMov.set(Calendar.HOUR_OF_DAY, calHrMov.get(Calendar.HOUR_OF_DAY));
		calDtMov.set(Calendar.MINUTE, calHrMov.get(Calendar.MINUTE));
		calDtMov.set(Calendar.SECOND, calHrMov.get(Calendar.SECOND));
		return new Timestamp(calDtMov.getTimeInMillis());
	}

	/**
	 * Calcula a quantidade e o valor em volume alternativo
	 * 
	 * @param codProd
	 * @param codVol
	 * @param controle
	 * @param qtdNeg
	 * @param vlrUnit
	 * @return MontantesVolumeAlternativo
	 * @throws Exception
	 */
	public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle, BigDecimal qtdNeg, BigDecimal vlrUnit)
			throws Exception {
		return calcularVolumeAlternativo(codProd, codVol, controle, qtdNeg, vlrUnit, false);
	}

	/**
	 * Calcula a quantidade e o valor em volume alternativo
	 * 
	 * @param codProd
	 * @param codVol
	 * @param controle
	 * @param qtdNeg
	 * @param vlrUnit
	 * @param isProducao
	 *            indica se é chamado do módulo de produção
	 * @return MontantesVolumeAlternativo
	 * @throws Exception
	 */
	public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle, BigDecimal qtdNeg, BigDecimal vlrUnit,
			boolean isProducao) throws Exception {
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
		qtdNeg = BigDecimalUtil.getValueOrZero(qtdNeg);
		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);
		// With no alternative volume, the inputs come back as given, with nulls turned into zero.
		if (volAltVO != null) {
			int casasDecimais = UnidadeProdutoUtils.getDecimaisVOA();

			// D multiplies the quantity and divides the unit value by QUANTIDADE, and any other
			// value does the reverse, so quantity times value holds before rounding. With
			// QUANTIDADE 12, D turns 2 at 60 into 24 at 5. QUANTIDADE must be non-zero wherever it
			// is a divisor.
			if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
				// Multiplica pela quantidade alternativa
				qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));

				// Divide pela quantidade alternativa
				BigDecimal vlrUnitAux = BigDecimalUtil
						.getRounded(vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), casasDecimais);

				// Se for modulo de producao, checa se a quantidade de casas decimais passa de 8
				if (isProducao && vlrUnitAux.scale() > 8) {
					// The production branch multiplies by 1/QUANTIDADE rounded to 8 places instead
					// of rounding the final value, which caps the scale of the factor, not of the
					// result. For example, QUANTIDADE 3 gives a factor of 0.33333333.
					vlrUnit = vlrUnit
							.multiply(vlrUnit.divide(vlrUnit, mathCtx).divide(volAltVO.asBigDecimal("QUANTIDADE"), mathCtx).setScale(8, RoundingMode.HALF_UP));
				} else {
					vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), casasDecimais);

				}
			} else {
				// Divide pela quantidade alternativa
				qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx);

				// Multiplica pela quantidade alternativa
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE"))), casasDecimais);
			}
		}
		return new MontantesVolumeAlternativo(qtdNeg, vlrUnit);
	}

	/**
	 * Verifica se o orçamento é de TOP desconsiderada, de parceiro consumidor ou de tipo de negociação à vista, financeiro ou cartão
	 * 
	 * @param cabecalhoVO
	 * @return
	 * @throws Exception
	 */
	public static boolean consumidorOuAVistaDiasSemVenda(DynamicVO cabecalhoVO) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) cabecalhoVO.wrapInterface(CabecalhoNotaVO.class);
		DynamicVO parceiroVO = cabVO.getParceiro();
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		String topsDesconsiderar = MGECoreParameter.getParameterAsString("tops.orcamento.desconsiderar.evento.9");
		// Separators are normalised to commas, so "5;7\r\n9" becomes "5,7,9". A single pass of the
		// ",," replacement leaves some runs of three or more commas only partly collapsed. The
		// empty entries this leaves can never equal a CODTIPOPER.
		topsDesconsiderar = topsDesconsiderar.replaceAll(" ", "").replaceAll("\r", ",").replaceAll("\n", ",").replaceAll(";", ",").replaceAll(",,", ",");
		// The consumer is recognised only by the partner name CONSUMIDOR, in any letter case.
		boolean ehConsumidor = "CONSUMIDOR".equalsIgnoreCase(parceiroVO.asString("NOMEPARC"));
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehFinanceiro = "6".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoCredito = "7".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoDebito = "8".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// CODTIPOPER is compared as the exact text of its integer value, so an entry written as
		// "010" does not match 10.
		boolean topDesconsiderada = (Arrays.asList(topsDesconsiderar.split(",")).contains(Integer.toString(cabVO.asInt("CODTIPOPER"))));
		return topDesconsiderada || ehConsumidor || ehVendaAVista || ehFinanceiro || ehCartaoCredito || ehCartaoDebito;
	}

	/**
	 * Verifica as configurações relacionadas ao cliente consumidor e/ou se bloqueio de Vendas a vista esta ativo
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static boolean consumidorOuAVista(CabecalhoNotaVO cabVO) throws Exception {
		return consumidorOuAVista(cabVO, 3);
	}

	/** consideraCredDeb: 3 para qualquer tipo de cartão, 1 para crédito e 2 para débito. **/
	public static boolean consumidorOuAVista(CabecalhoNotaVO cabVO, int consideraCredDeb) throws Exception {
		DynamicVO parceiroVO = cabVO.getParceiro();
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = (Boolean) MGECoreParameter.getParameter("com.bloqueia.clientes.atraso");

		boolean ehConsumidor = "CONSUMIDOR".equalsIgnoreCase(parceiroVO.asString("NOMEPARC"));
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehFinanceiro = "6".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// Values of consideraCredDeb other than 1, 2 or 3 exclude both card subtypes.
		boolean ehCartaoCredito = (consideraCredDeb == 3 || consideraCredDeb == 1) && "7".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoDebito = (consideraCredDeb == 3 || consideraCredDeb == 2) && "8".equals(tipoNegociacao.asString("SUBTIPOVENDA"));

		// Cash sales count only while com.bloqueia.clientes.atraso is off, whereas consumer,
		// ehFinanceiro and the chosen card subtypes count always.
		return (ehConsumidor || (!bloquearVendaAVista && ehVendaAVista) || ehFinanceiro || ehCartaoCredito || ehCartaoDebito);
	}

	public static boolean consumidorOuAVista(DynamicVO cabVO) throws Exception {
		return consumidorOuAVista((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
	}

	public static boolean isVendaAvista(DynamicVO vo) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) vo.wrapInterface(CabecalhoNotaVO.class);
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = (Boolean) MGECoreParameter.getParameter("com.bloqueia.clientes.atraso");
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		return ((!bloquearVendaAVista) && ehVendaAVista);
	}

	public static BigDecimal converterToBigDecimal(String s) {
		BigDecimal result = null;
		try {
			// Null or blank text returns null rather than zero. Text that cannot be parsed raises
			// a registered IllegalArgumentException.
			if (s != null && s.trim().length() > 0) {
				result = BigDecimalUtil.valueOf(s);
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02656", new IllegalArgumentException("Impossível converter o valor: " + s + " para um tipo numérico."));
		}
		return result;
	}

	/**
	 * Informa o tipo de data base a ser utilizada para o vencimento a partir do cabeçalho
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static Timestamp dataBaseVencimento(DynamicVO cabVO) throws Exception {
		return dataBaseVencimento(cabVO.asTimestamp("DTENTSAI"), cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"));
	}

	/**
	 * Retorna a base de vencimento do tipo de negociação para o dia do documento
	 *
	 * @param dwfEntityFacade
	 * @param codTipVenda
	 * @param dtDocumento
	 * @return DynamicVO Base para vencimento do período, ou null se não houver
	 * @throws Exception
	 */
	public static DynamicVO getDataBasePorPeriodoVO(EntityFacade dwfEntityFacade, BigDecimal codTipVenda, Timestamp dtDocumento) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtDocumento.getTime());
		int diaNegociacao = cal.get(Calendar.DAY_OF_MONTH);

		Collection<DynamicVO> basesVencimento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("BasesVencimento",
				"this.CODTIPVENDA = ? AND this.DIAINICIALVENDA <= ? AND this.DIAFINALVENDA >= ?  ",
				new Object[] { codTipVenda, diaNegociacao, diaNegociacao }));

		// No matching range returns null, which buildCalendarFromBaseVO passes through as a null
		// calendar.
		if (basesVencimento.isEmpty()) {
			return null;
		}

		// The day of the document must fall in exactly one inclusive range. With several matches,
		// the message shows only the first range but lists every sequence, each followed by a
		// comma.
		if (basesVencimento.size() > 1) {
			StringBuffer msg = new StringBuffer();
			String sequencia = "";
			int count = 0;
			Iterator<?> ite = basesVencimento.iterator();
			while (ite.hasNext()) {
				DynamicVO baseParaVencVO = (DynamicVO) ite.next();
				if (count <= 0) {
					msg.append(I18nServerSideBundle.getString("tpNegConfigIncorretamente", ComercialUtils.class));
					msg.append("Venda entre ");
					msg.append(baseParaVencVO.asInt("DIAINICIALVENDA"));
					msg.append(" e ");
					msg.append(baseParaVencVO.asInt("DIAFINALVENDA"));
					msg.append(" -> vencimento ");
					msg.append(baseParaVencVO.asInt("DIABASEVENCIMENTO"));
					msg.append(" do ");
					int mesBaseVencimento = baseParaVencVO.asInt("BASEMESVENCIMENTO");
					if (mesBaseVencimento == 0) {
						msg.append(I18nServerSideBundle.getString("mesAtual", ComercialUtils.class));
					} else {
						msg.append(String.valueOf(mesBaseVencimento) + " ");
						msg.append(I18nServerSideBundle.getString("mesSubsequente", ComercialUtils.class));
					}
				}
				count++;
				sequencia += baseParaVencVO.asInt("SEQUENCIA") + ",";
			}

			msg.append("Verifique o cadastro de Bases para Vencimento com as sequências: " + sequencia
					+ " através da tela Tipo de Negociação de código " + codTipVenda + ".");

			throw SKError.registry(TSLevel.ERROR, "CORE_E02657", new BusinessException(msg.toString()));
		}

		return (DynamicVO) basesVencimento.iterator().next();
	}

	/**
	 * Cria filtro de crédito e débito a partir da configuração de limite de crédito
	 *
	 * @param query
	 *            <code>StringBuffer</code> que conterá a query desejada.
	 * @param alias
	 *            <code>String</code> referente ao alias do atributo desejado como filtro.
	 * @throws Exception
	 */
	public static void criaFiltroLimiteCreditoDebito(StringBuffer query, String alias) throws Exception {
		LimiteCreditoHelpper limCred = new LimiteCreditoHelpper();
		if (limCred.credDebLimiteTipNeg() != 0) {
			query.append(" AND NOT EXISTS ");
			query.append(" ( SELECT 1 ");
			query.append("\t FROM TGFCAB C, TGFTPV T ");
			query.append("\t WHERE C.NUNOTA = ${alias}.NUNOTA ");
			query.append("\t AND C.CODTIPVENDA = T.CODTIPVENDA ");
			// Matching DHTIPVENDA to DHALTER ties the note to the version of the negotiation type
			// recorded on it.
			query.append("\t AND C.DHTIPVENDA = T.DHALTER ");
			query.append(" \t AND T.SUBTIPOVENDA IN (${TGFTPV_SUBTIPOVENDA}) )");
			// The replacement runs over the whole buffer, so any ${alias} already in the caller's
			// query is replaced as well. The alias text goes into the SQL as is.
			StringUtils.replaceString("${alias}", alias, query);
			// A setting of 1 excludes SUBTIPOVENDA 7 and 2 excludes 8. Any other non-zero value
			// excludes both, and 0 adds no filter.
			if (limCred.credDebLimiteTipNeg() == 1) {
				StringUtils.replaceString("${TGFTPV_SUBTIPOVENDA}", "'7'", query);
			} else if (limCred.credDebLimiteTipNeg() == 2) {
				StringUtils.replaceString("${TGFTPV_SUBTIPOVENDA}", "'8'", query);
			} else {
				StringUtils.replaceString("${TGFTPV_SUBTIPOVENDA}", "'7','8'", query);
			}
		}

		if (limCred.credDebLimiteTipTit() != 0) {
			// Rows whose ORIGEM is not F are kept whatever their title type; only F rows are
			// checked against the title subtype.
			query.append(" AND ( ${alias}.ORIGEM <> 'F' OR ");
			query.append(" \t\t NOT EXISTS ");
			query.append(" \t\t ( SELECT 1 ");
			query.append("\t\t   FROM TGFTIT T");
			query.append(" \t\t   WHERE T.CODTIPTIT = ${alias}.CODTIPTIT");
			query.append(" \t\t   AND T.SUBTIPOVENDA IN (${TGFTIT_SUBTIPOVENDA})) )");
			StringUtils.replaceString("${alias}", alias, query);
			if (limCred.credDebLimiteTipTit() == 1) {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'7'", query);
			} else if (limCred.credDebLimiteTipTit() == 2) {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'8'", query);
			} else {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'7','8'", query);
			}
		}
	}

	public static GregorianCalendar buildCalendarFromBaseVO(DynamicVO vo, Timestamp dtDocumento)
			throws Exception {

		if (vo == null) {
			return null;
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtDocumento.getTime());
		TimeUtils.clearTime(cal);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, vo.asInt("BASEMESVENCIMENTO"));
		// Setting day 1 before adding months keeps the month step from rolling over. The base day
		// is then clamped to the month's length, so a document on 31 Jan with BASEMESVENCIMENTO 1
		// and DIABASEVENCIMENTO 31 gives 28 Feb in a non-leap year.
		cal.set(Calendar.DAY_OF_MONTH,
				Math.min(vo.asInt("DIABASEVENCIMENTO"), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));

		return cal;
	}

	/**
	 * Retorna a data de vencimento a partir do tipo de período
	 *
	 * @param dwfEntityFacade
	 * @param codTipVenda
	 * @param dtDocumento
	 * @return GregorianCalendar Dia no qual a data base deve ser contada
	 * @throws Exception
	 */
	public static GregorianCalendar getDataBasePorPeriodo(EntityFacade dwfEntityFacade, BigDecimal codTipVenda, Timestamp dtDocumento) throws Exception {
		DynamicVO baseVO = getDataBasePorPeriodoVO(dwfEntityFacade, codTipVenda, dtDocumento);
		return buildCalendarFromBaseVO(baseVO, dtDocumento);
	}

	/**
	 * Verifica qual é a data base para definição do cálculo dos vencimentos de acordo com o parâmetro e informa o timestamp referente à data
	 * 
	 * @param dtEntSai
	 * @param dtFatur
	 * @param dtNeg
	 * @param tipMov
	 * @return timestamp referente à data
	 * @throws Exception
	 */
	public static Timestamp dataBaseVencimento(Timestamp dtEntSai, Timestamp dtFatur, Timestamp dtNeg, String tipMov) throws Exception {
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		boolean paramForcaDataFaturamentoNaCompra = MGECoreParameter.getParameterAsBoolean("com.forcar.data.base.faturamento.compra");
		Timestamp dtBase = null;
		// The order sets the priority. The forced billing date for C or O applies only when
		// dtFatur is set. A parameter value of 2 uses dtEntSai when present. Any non-zero value
		// falls back to dtFatur, and dtNeg is the last resort, so it must not be null when the
		// others do not apply.
		if (paramForcaDataFaturamentoNaCompra && (("C".equals(tipMov) || "O".equals(tipMov))) && dtFatur != null) {
			dtBase = dtFatur;
		} else if (dtCalcVenc == 2 && dtEntSai != null) {
			dtBase = dtEntSai;
		} else if (dtCalcVenc != 0 && dtFatur != null) {
			dtBase = dtFatur;
		} else {
			dtBase = dtNeg;
		}
		return new Timestamp(TimeUtils.clearTime(dtBase.getTime()));
	}

	/**
	 * Verifica a diferença de datas de acordo com o parâmetro referente à data base de vencimento.
	 *
	 * @param cabVO
	 * @param cabOrigemVO
	 * @return
	 * @throws Exception
	 */
	public static int diffDataBaseVencimento(DynamicVO cabVO, DynamicVO cabOrigemVO) throws Exception {
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		int dias = 0;
		// Each date is used only when both notes have it. When it is missing, parameter 2 falls
		// straight to DTNEG and does not try DTFATUR as dataBaseVencimento does.
		if (dtCalcVenc == 1 && cabVO.asTimestamp("DTFATUR") != null && cabOrigemVO.asTimestamp("DTFATUR") != null) {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTFATUR"), cabOrigemVO.asTimestamp("DTFATUR"), false);
		} else if (dtCalcVenc == 2 && cabVO.asTimestamp("DTENTSAI") != null && cabOrigemVO.asTimestamp("DTENTSAI") != null) {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTENTSAI"), cabOrigemVO.asTimestamp("DTENTSAI"), false);
		} else {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTNEG"), cabOrigemVO.asTimestamp("DTNEG"), false);
		}
		return dias;
	}

	/**
	 * Verifica a data inicial para o cálculo do prazo.
	 *
	 * @param tpvVO
	 * @param parcVO
	 *            O parceiro para pegar o campo de dias.
	 * @param dtBaseVct
	 *            A data base para as somas.
	 * @return Data inicial para o cálculo do prazo.
	 */
	public static Timestamp dataInicialParaCalcularPrazo(DynamicVO tpvVO, DynamicVO parcVO, Timestamp dtBaseVct) throws Exception {
		return dataInicialParaCalcularPrazo(tpvVO.asInt("BASEPRAZO"), tpvVO.asBoolean("SOMAPRAZOCLIENTE"), parcVO, dtBaseVct);
	}

	/**
	 * Moves dtBaseVct to the end of the period chosen by basePrazo. Then it adds the partner's
	 * PRAZOPAG when that is requested and positive. Any other basePrazo leaves the date unchanged.
	 */
	public static Timestamp dataInicialParaCalcularPrazo(int basePrazo, boolean somaPrazoCliente, DynamicVO parcVO,
			Timestamp dtBaseVct) throws Exception {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtBaseVct.getTime());

		if (basePrazo == 1) // Semanal
		{
			// Always moves at least one day, so a Sunday input lands on the following Sunday.
			cal.add(Calendar.DATE, 1);
			while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				cal.add(Calendar.DATE, 1);
			}
		} else if (basePrazo == 2) // decendial
		{
			// Days 1 to 10 become the 10th, days 11 to 20 become the 20th, and later days become
			// the month end. Day 31 already is the month end.
			int dia = cal.get(Calendar.DATE);
			if (dia <= 10) {
				cal.add(Calendar.DATE, 10 - dia);
			} else if (dia <= 20) {
				cal.add(Calendar.DATE, 20 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 3) // Quinzenal
		{
			int dia = cal.get(Calendar.DATE);
			if (dia <= 15) {
				cal.add(Calendar.DATE, 15 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 4) // Mensal
		{
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
		} else if (basePrazo == 5) // Entre Dias
		{
			int dia = cal.get(Calendar.DATE);
			if (dia >= 1 && dia <= 15) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			} else {
				// The day is set before the month, so a base of Jan 31 becomes Feb 15 and not an
				// overflowed Feb 31. Month 12 rolls into January of the next year.
				cal.set(Calendar.DATE, 15);
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
			}
		}

		// PRAZOPAG of zero or less adds nothing and skips the partner day adjustment.
		if (somaPrazoCliente && parcVO.asInt("PRAZOPAG") > 0) {
			cal.add(Calendar.DATE, parcVO.asInt("PRAZOPAG"));

			if (!MGECoreParameter.getParameterAsBoolean("mgecom.ajusta.dia.fixo"))
				ajustaDiaPagamentoParceiro(parcVO, cal);
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	public static void ajustaDiaPagamentoParceiro(DynamicVO parcVO, Calendar cal) throws Exception {
		ajustaDiaPagamentoParceiro(parcVO, cal, true);
	}

	public static void ajustaDiaPagamentoParceiro(DynamicVO parcVO, Calendar cal, boolean calcularAvancoMesDiaPag)
			throws Exception {
		DynamicVO cplParcVO = parcVO.asDymamicVO("ComplementoParc");
		if (cplParcVO != null) {
			int diaVenc = cal.get(Calendar.DAY_OF_MONTH);

			// DIASEMANAPAG uses Calendar numbering, where 1 is Sunday and 7 is Saturday. Values of
			// 1 or less fall through to the fixed-day rules. Example: Thursday (5) with target 3
			// adds 2 + 3 = 5 days, landing on the next Tuesday.
			if (cplParcVO.asInt("DIASEMANAPAG") > 1) {
				int diaSemanaVencto = cal.get(Calendar.DAY_OF_WEEK);

				if (diaSemanaVencto <= cplParcVO.asInt("DIASEMANAPAG"))
					diaVenc = cal.get(Calendar.DAY_OF_MONTH)
							+ (cplParcVO.asInt("DIASEMANAPAG") - diaSemanaVencto);
				else if (diaSemanaVencto > cplParcVO.asInt("DIASEMANAPAG"))
					diaVenc = cal.get(Calendar.DAY_OF_MONTH)
							+ ((7 - diaSemanaVencto) + cplParcVO.asInt("DIASEMANAPAG"));
				// The day may pass the month length. The lenient GregorianCalendar carries it into
				// the next month.
				cal.set(Calendar.DAY_OF_MONTH, diaVenc);

			} else {
				if (MGECoreParameter.getParameterAsBoolean("mgecom.altera.calculo.vencimento.dias.fixos")) {

					// Tries DIAPAG to DIAPAG6 in field order, not by size. The short-circuit stops
					// at the first fixed day at or after diaVenc, and only that one moves cal.
					// Example: due on the 10th with DIAPAG=28 and DIAPAG2=15 goes to the 28th.
					if (!getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG2"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG3"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG4"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG5"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG6"), cal)
							&& (cplParcVO.asInt("DIAPAG") > 0 || cplParcVO.asInt("DIAPAG2") > 0
									|| cplParcVO.asInt("DIAPAG3") > 0 || cplParcVO.asInt("DIAPAG4") > 0
									|| cplParcVO.asInt("DIAPAG5") > 0 || cplParcVO.asInt("DIAPAG6") > 0)) {
						// No fixed day fits. Cal goes to the last day of this month, or of the
						// previous one, and the first positive DIAPAG field is added. Example: due
						// on the 25th, DIAPAG=10 and advancing gives the 10th of next month.
						if (calcularAvancoMesDiaPag) {
							// Se passar dos dias fixos avança um mês
							cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						} else {
							// Senão volta um mês
							cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
							cal.add(Calendar.DATE, -1);
						}

						if (cplParcVO.asInt("DIAPAG") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG"));
						else if (cplParcVO.asInt("DIAPAG2") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG2"));
						else if (cplParcVO.asInt("DIAPAG3") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG3"));
						else if (cplParcVO.asInt("DIAPAG4") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG4"));
						else if (cplParcVO.asInt("DIAPAG5") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG5"));
						else
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG6"));
					}
				} else if (cplParcVO.asInt("DIAPAG") > 0) {
					// Moves to the first day of the next month only when advancing is allowed.
					// Otherwise the day is set back within the current month.
					if (cplParcVO.asInt("DIAPAG") < diaVenc && calcularAvancoMesDiaPag) {
						// Se passar dos dias fixos avança um mês
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						cal.add(Calendar.DATE, 1);
						cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
					}

					int diaPag = cplParcVO.asInt("DIAPAG");
					int mes = cal.get(Calendar.MONTH);
					int ano = cal.get(Calendar.YEAR);

					// February is capped at its last day. For days 29 to 31 in other shorter
					// months, the lenient calendar rolls into the following month.
					if (mes == Calendar.FEBRUARY && diaPag > 28) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					} else {
						cal.set(Calendar.DAY_OF_MONTH, diaPag);
						cal.set(Calendar.MONTH, mes);
						cal.set(Calendar.YEAR, ano);
					}
				}
			}
		}
	}

	/**
	 * Moves cal forward to diaFixo within the same month and returns true only when diaFixo is
	 * positive and not before diaVenc. diaVenc must be the current day of cal. A February target
	 * above 28 becomes the month end.
	 */
	public static boolean getDiaFixo(DynamicVO cplParcVO, int diaVenc, int diaFixo, Calendar cal) {
		boolean dtVencimentoAlterada = false;
		if (diaFixo > 0 && diaVenc <= diaFixo) {
			int mes = cal.get(Calendar.MONTH);
			if (mes == Calendar.FEBRUARY && diaFixo > 28) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			} else {
				cal.add(Calendar.DATE, diaFixo - diaVenc);
			}

			dtVencimentoAlterada = true;
		}
		return dtVencimentoAlterada;
	}

	public static Timestamp dataToFimPeriodo(int indice, Timestamp data) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(data.getTime());

		switch (indice) {
		// Cases 1 to 3 return the last day of a 7, 10 or 15 day period that counts the base day.
		// Example: the 1st plus 6 gives the 7th.
		case 1:
			cal.add(Calendar.DATE, 6);
			break;
		case 2:
			cal.add(Calendar.DATE, 9);
			break;
		case 3:
			cal.add(Calendar.DATE, 14);
			break;
		case 4:
			// Example: Jan 15 becomes Feb 15, then Feb 14, then the last day of February.
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 1º Mes
		case 5:
			cal.add(Calendar.MONTH, 2);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 2º Mes
		case 6:
			cal.add(Calendar.MONTH, 3);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 3º Mes
		case 7:
			cal.add(Calendar.MONTH, 4);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 4º Mes
		case 8:
			cal.add(Calendar.MONTH, 6);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break;
		case 9:
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 1º Ano
		// Indexes outside 1 to 9 return the same Timestamp instance.
		default:
			return data;
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Substitui a quantidade de digitos de cada grau da mascara pelo divisor
	 * correspondente: 10 elevado a soma dos digitos deste grau e dos seguintes.
	 */
	public static void divisoresGrau(String mascara, long[] divisoresGrau) {
		qtdDigitosPorGrau(mascara, divisoresGrau);

		String strValor = "1";
		for (int i = divisoresGrau.length - 1; i >= 0; i--) {
			for (int j = 0; j < divisoresGrau[i]; j++) {
				strValor += "0";
			}
			divisoresGrau[i] = Long.valueOf(strValor);
		}
	}

	public static void duplicarRateio(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, EntityFacade dwfEntityFacade)
			throws Exception {
		boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
		Collection rateiosVeic = null; 
		
		if (paramRateioPorVeiculo) {
			// Duplicando Rateio por Veículo
			rateiosVeic = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("RateioVeiculo", "this.ORIGEM = ? and this.NUFIN = ?",
							new Object[] { "E", nuNotaOrig }));

			Iterator ite = rateiosVeic.iterator();
			DynamicVO rateioVeicVO = null;

			// Each row of the source note is given the destination NUFIN, the current user and the
			// current time before createEntity.
			while (ite.hasNext()) {
				rateioVeicVO = (DynamicVO) ite.next();
				rateioVeicVO.setProperty("NUFIN", nuNotaDest);
				rateioVeicVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				rateioVeicVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioVeiculo", (EntityVO) rateioVeicVO);
			}
		}

		// Duplicando Rateio por CC
		if (!paramRateioPorVeiculo || (paramRateioPorVeiculo && (rateiosVeic == null || rateiosVeic.isEmpty()))) {
			Collection rateios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp",
					"this.ORIGEM = ? and this.NUFIN = ?", new Object[] { "E", nuNotaOrig }));

			Iterator ite = rateios.iterator();
			DynamicVO rateioVO = null;

			while (ite.hasNext()) {
				rateioVO = (DynamicVO) ite.next();
				rateioVO.setProperty("NUFIN", nuNotaDest);
				rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				rateioVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
			}
		}
	}

	public static DynamicVO duplicar(String entityName, DynamicVO originalVO) throws Exception {
		// Starts from the entity defaults, so fields missing from originalVO keep their default
		// values.
		DynamicVO cloneVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entityName);

		Iterator ite = originalVO.iterator();
		while (ite.hasNext()) {
			VOProperty voProperty = (VOProperty) ite.next();
			String fieldName = voProperty.getName();
			if (!camposNaoCopiados.containsKey(fieldName))
				cloneVO.setProperty(fieldName, voProperty.getValue());
		}

		return cloneVO;
	}

	public static boolean ehCompra(String tipMov) {
		// Matches any substring of the hyphenated list, so tipMov must not be null.
		return "O-C-E".indexOf(tipMov) > -1;
	}

	public static boolean ehEntrada(String tipMov) {
		return tipMov != null && "O-C-D-N-1".indexOf(tipMov) > -1;
	}

	public static boolean ehEntrada(String atualLivFis, String tipMov) {
		return "E".equals(atualLivFis) || ("N".equals(atualLivFis) && "O-C-D".indexOf(tipMov) > -1);
	}

	public static boolean ehEmpNFE(DynamicVO cabVO) {
		// Only "0" counts as disabled, so a null field is treated as enabled.
		return !"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.NFE"));
	}

	public static boolean ehEmpNFCom(DynamicVO cabVO) {
		return !"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBNFCOM"));
	}

	public static boolean ehEmpCTE(DynamicVO cabVO) {
		return !"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"));
	}

	public static boolean ehEmpresaNFSE(DynamicVO cabVO) {
		String empresaNFSe = StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.NFSE"));
		return empresaNFSe != null && "1-2".indexOf(empresaNFSe) > -1;
	}

	public static boolean ehLoteRPS(DynamicVO cabVO) {
		BigDecimal marcacao = cabVO.asBigDecimal("TPEMISNFSE");
		return marcacao != null && marcacao.intValue() == 2;
	}

	public static boolean ehNFE(DynamicVO cabVO) {
		return ehTopNFE(cabVO) && ehEmpNFE(cabVO)
				&& (ehModeloDocumentoFiscalNFE(cabVO) || ehModeloDocumentoFiscalNFCE(cabVO));
	}

	public static boolean ehNFCom(DynamicVO cabVO) {
		return ehTopNFCom(cabVO) && ehEmpNFCom(cabVO) && ehModeloDocumentoFiscalNFCom(cabVO);
	}

	public static boolean ehNFEEmissaoPropriaOrTeceiros(DynamicVO cabVO) {
		return ehTopEmissaoPropriaOrTerceiros(cabVO) && ehEmpNFE(cabVO)
				&& (ehModeloDocumentoFiscalNFE(cabVO) || ehModeloDocumentoFiscalNFCE(cabVO));
	}

	public static boolean ehCTE(DynamicVO cabVO) {
		return ehTopCTE(cabVO) && ehEmpCTE(cabVO) && ehModeloDocumentoFiscalCTE(cabVO) && !ehCTeOS(cabVO);
	}

	public static boolean ehCTeTerceiro(DynamicVO cabVO) {
		// A note with no TipoOperacao is never a third-party CTe.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		if (topVO == null)
			return false;

		String tipoEmissao = topVO.asString("CTE"); // "T" = CTe de Terceiro
		boolean ehCompra = "C".equals(StringUtils.getNullAsEmpty(topVO.asString("TIPMOV")));
		boolean ehTopCTeTerceiro = !StringUtils.isEmpty(tipoEmissao) && "T".equals(tipoEmissao);
		boolean ehDocCTe = ehModeloDocumentoFiscalCTE(cabVO);
		boolean topAtualizaLivroEntrada = "E".equals(StringUtils.getNullAsEmpty(topVO.asString("ATUALLIVFIS")));

		return ehCompra && ehTopCTeTerceiro && ehDocCTe && topAtualizaLivroEntrada;
	}

	public static boolean ehModeloDocumentoFiscalNFE(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 55;
	}

	public static boolean ehModeloDocumentoFiscalNFCom(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 62;
	}

	public static boolean ehModeloDocumentoFiscalCTE(DynamicVO cabVO) {
		int codigoModeloDocumento = cabVO.asInt("TipoOperacao.CODMODDOC");
		return codigoModeloDocumento == 8 || codigoModeloDocumento == 57 || codigoModeloDocumento == 67;
	}

	public static boolean ehModeloDocumentoFiscalNFCE(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 65;
	}

	public static boolean ehModeloDocumentoFiscalCF_SAT(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 59;
	}

	public static boolean ehNFEAprovada(DynamicVO cabVO) {
		return ehNFE(cabVO) && "A".equals(cabVO.asString("STATUSNFE"));
	}

	public static boolean ehNFSE(DynamicVO cabVO) {
		return ehTopNFSE(cabVO) && ehEmpresaNFSE(cabVO);
	}

	public static boolean ehNFSEAprovada(DynamicVO cabVO) {
		return ehTopNFSE(cabVO) && ehEmpresaNFSE(cabVO) && "A".equals(cabVO.asString("STATUSNFSE"));
	}

	public static boolean ehNFComAprovada(DynamicVO cabVO) {
		return ehNFCom(cabVO) && "A".equals(cabVO.asString("STATUSNFCOM"));
	}

	public static boolean ehRequisicao(String tipMov) {
		return "J-Q-L".indexOf(tipMov) > -1;
	}

	// ehTopNFE SEM considerar o modelo de Documento
	public static boolean ehTopNFE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFE");
		return ehTopNFE(tipoEmissao);
	}

	public static boolean ehTopNFE(String tipoEmissao) {
		return !StringUtils.isEmpty(tipoEmissao) && "N-C-A-D".indexOf(tipoEmissao) > -1;
	}

	public static boolean ehTopNFCom(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFCOM");
		return ehTopNFCom(tipoEmissao);
	}

	public static boolean ehTopNFCom(String tipoEmissao) {
		return !StringUtils.isEmpty(tipoEmissao) && "N".indexOf(tipoEmissao) > -1;
	}

	/**
	 * E, T = Emissão Própria ou Tercerios
	 */
	public static boolean ehTopEmissaoPropriaOrTerceiros(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFE");
		return !StringUtils.isEmpty(tipoEmissao) && "E-T".indexOf(tipoEmissao) > -1;
	}

	public static boolean ehTopCTE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.CTE");
		return !StringUtils.isEmpty(tipoEmissao) && ("N".equals(tipoEmissao) || "E".equals(tipoEmissao));
	}

	public static boolean ehTopNFSE(DynamicVO cabVO) {
		String topNFSe = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFSE"));
		return "N".equals(topNFSe);
	}

	public static boolean ehTransferencia(String tipMov) {
		return "T".indexOf(tipMov) > -1;
	}

	public static boolean ehVenda(String tipMov) {
		return tipMov != null && "P-V-D".indexOf(tipMov) > -1;
	}

	public static boolean ehPedidoOuVenda(String tipMov) {
		return "P-V".indexOf(tipMov) > -1;
	}

	public static boolean ehEmissaoPropia(DynamicVO topVO) {
		boolean baseNumeracaoAutomatica = false;

		// Only BASENUMERACAO values V and D count.
		if ("V".equals(topVO.asString("BASENUMERACAO")) || "D".equals(topVO.asString("BASENUMERACAO")))
			baseNumeracaoAutomatica = true;

		return baseNumeracaoAutomatica;
	}

	public static boolean usaControleFCI(String tipContest) throws Exception {
		return !"N".equals(tipContest) && MGECoreParameter.getParameterAsBoolean("com.usa.fci.junto.lote");
	}

	public static void estornaFinanceiro(BigDecimal nuNota, BigDecimal codUsuLogado, EntityFacade entityFacade)
			throws Exception {

		// Percorre todos financeiros da nota fornecida
		// Deleta movimento bancario
		// Deleta entrada de caixa
		// zera nubco e dhbaixa
		Collection financeiros = entityFacade
				.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));

		// One criterion is reused for every financial row, and only its argument changes each
		// pass.
		FinderWrapper critMovCaixa = new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'F' AND this.NROUNICO = ?");

		for (Iterator iter = financeiros.iterator(); iter.hasNext();) {
			PersistentLocalEntity financeiro = (PersistentLocalEntity) iter.next();

			DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();

			BigDecimal nuFin = financeiroVO.asBigDecimal("NUFIN");

			critMovCaixa.setFinderArguments(new Object[] { nuFin });

			BigDecimal nuBco = financeiroVO.asBigDecimal("NUBCO");

			if (nuBco != null) {
				entityFacade.removeEntity("MovimentoBancario", new Object[] { nuBco });
			}

			// Runs before removeByCriteria, so at this point this method has not yet removed the
			// cash rows for this NUFIN.
			validarExclusaoDoCaixa(critMovCaixa, codUsuLogado, financeiroVO, entityFacade);

			entityFacade.removeByCriteria(critMovCaixa);
			// Financeiro volta a ficar NULL
			financeiroVO.setProperty("NUBCO", null);
			financeiroVO.setProperty("DHBAIXA", null);
			financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			financeiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998"));

			// Writes the cleared bank and settlement fields back to the same entity that was
			// loaded.
			financeiro.setValueObject((EntityVO) financeiroVO);
		}
	}

    /**
     * Deletes every note returned by the freight-billing query for this order's NUNOTAPEDFRET,
     * number, negotiation date and value. Zero rows deletes nothing. NUMNOTA is bound as text, or
     * as null when absent.
     */
    public static void excluirFaturamentoFrete(DynamicVO cabVO, EntityFacade entityFacade) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.loadSql(ComercialUtils.class, "queBuscaFaturaPedFrete.sql");
            nativeSql.setNamedParameter("NUNOTAORIG", cabVO.getProperty("NUNOTAPEDFRET"));
            nativeSql.setNamedParameter("NUMERO", cabVO.getProperty("NUMNOTA") != null ? cabVO.getProperty("NUMNOTA").toString() : null);
            nativeSql.setNamedParameter("DTEMISSAO", cabVO.getProperty("DTNEG"));
            nativeSql.setNamedParameter("VLRNOTA", cabVO.getProperty("VLRNOTA"));
            ResultSet rs = nativeSql.executeQuery();
            while (rs.next()) {
                entityFacade.removeEntity("CabecalhoNota", new Object[]{rs.getBigDecimal("NUNOTA")});
            }
        } finally {
            // Runs even when a removal throws, so the session taken from the facade is always
            // released.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static void removeRelacionamentosCTe(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        // Each removal below matches rows by this note's NUNOTA. A table with no matching rows is
        // left unchanged.
        Object[] params = {cabVO.asBigDecimal("NUNOTA")};
        dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("SeguroTransporte", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("MotoristaCTe", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("DocumentoAnterior", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ComplementosGTVE", "this.NUNOTA = ?", params));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("InformacoesGTVE", "this.NUNOTA = ?", params));
    }

    public static void removerHistCabProcessoAdm(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
        // Removes all administrative or judicial process history rows for the note. Nothing
        // happens when none exist.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("HistCabProcessoAdmJudicial", "NUNOTA = ?", nuNota));
    }

    public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor) throws Exception {
        return getArvoreVendedores(codVendedor, null, null);
    }

    public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor, BigDecimal codCentroCusto, String sql) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // The session must be open before the tree is built, and the finally block closes it
            // whether building succeeds or throws.
            jdbcWrapper.openSession();
            return (new ArvoreVendedores(codVendedor, codCentroCusto, jdbcWrapper, sql)).montaArvore();
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static BigDecimal getBonificacaoMaximaGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queDescMaxGrupo = new NativeSql(jdbc);
            queDescMaxGrupo.appendSql(" SELECT BONIFMAX");
            queDescMaxGrupo.appendSql(" FROM TGFDMG");
            queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
            queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
            // The price table is resolved to the smallest CODTAB registered under NUTAB.
            queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
            // Both date bounds are inclusive. A negotiation on DTFINAL still matches.
            queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
            queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
            queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
            queDescMaxGrupo.setNamedParameter("CODEMP", codEmp);
            queDescMaxGrupo.setNamedParameter("CODGRUPOPROD", codGrupoProd);
            queDescMaxGrupo.setNamedParameter("NUTAB", nuTab);
            queDescMaxGrupo.setNamedParameter("DTNEG", data);
            ResultSet rset = queDescMaxGrupo.executeQuery();
            // Returns null, not zero, when no range covers the date. Callers must treat null as
            // "no limit configured". When several rows match, only the first is read.
            if (!rset.next()) 
                return null; 
            return rset.getBigDecimal(1);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static String getCampoCustoGerenteOnLine() throws Exception {
        // The "com.tipo.custo" parameter value is the key into campoCustoGerenteOnLine. That map
        // must be populated before this runs.
        BigDecimal tipoCustoGerenteOnLine = (BigDecimal) MGECoreParameter.getParameter("com.tipo.custo");
        String campoCusto = campoCustoGerenteOnLine.get(tipoCustoGerenteOnLine);
        // An unmapped parameter value is a configuration error and is raised rather than
        // defaulted.
        if (campoCusto == null) 
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02658", new IllegalStateException("Par\u00c3\u00a2metro 'GOL-TIPOCUSTO' com valor desconhecido: " + tipoCustoGerenteOnLine)); 
        return campoCusto;
    }

    public static String getCampoCustoTipoOperacao(String topUSARPRECOCUSTO) throws Exception {
        // A null or unknown operation setting has no cost field and raises IllegalStateException.
        String campoCusto = campoCustoTipoNegociacao.get(topUSARPRECOCUSTO);
        if (campoCusto == null) 
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02659", new IllegalStateException(I18nServerSideBundle.getString("configPrecoVlrDesc", ComercialUtils.class) + topUSARPRECOCUSTO)); 
        return campoCusto;
    }

    private static DynamicVO getCidadeParceiroColeta(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        // Uses only the first matching partner from the note's collection records (TIPO 'C',
        // TIPOTRANSP 0). Returns null when there is none, so the caller falls back to another
        // source.
        Collection<?> parceiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Parceiro", "this.CODPARC in (SELECT CODPARC FROM TGFNCE WHERE NUNOTA = ? AND TIPO = 'C' AND TIPOTRANSP = 0)", new Object[]{nuNota}));
        if (!parceiros.isEmpty()) {
            DynamicVO parcVO = (DynamicVO) ((PersistentLocalEntity) parceiros.iterator().next()).getValueObject();
            return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcVO.asBigDecimal("CODCID")});
        }
        return null;
    }

    private static DynamicVO getCidadeParceiroEntrega(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        // Only delivery records with a real partner (CODPARC > 0) are considered, and only the
        // first is used.
        Collection<?> entregas = dwfFacade.findByDynamicFinder(new FinderWrapper("ColetaEntregaPorNota", "this.NUNOTA = ? AND this.TIPO = 'E' AND this.TIPOTRANSP = 0 AND this.CODPARC > 0", new Object[]{nuNota}));
        DynamicVO cidadeVO = null;
        if (!entregas.isEmpty()) {
            DynamicVO entregaVO = (DynamicVO) ((PersistentLocalEntity) entregas.iterator().next()).getValueObject();
            BigDecimal codParc = entregaVO.asBigDecimal("CODPARC");
            DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
            // A partner's delivery city in ComplementoParc wins over its registered city when that
            // code is positive.
            if (parcVO.asDymamicVO("ComplementoParc") != null && parcVO.asInt("ComplementoParc.CODCIDENTREGA") > 0) {
                cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
            } else {
                cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcVO.asBigDecimal("CODCID")});
            }
        }
        return cidadeVO;
    }

    public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        return getCidadeInicioCTe(nuNota, dwfFacade, true);
    }

    /**
     * Loads the note by primary key and delegates to the value-object overload with the same flag.
     */
    public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        return getCidadeInicioCTe(cteVO, dwfFacade, lancarErroCodModDoc8);
    }

    public static DynamicVO getCidadeInicioCTe(DynamicVO notaVO, EntityFacade dwfFacade) throws Exception {
        return getCidadeInicioCTe(notaVO, dwfFacade, true);
    }

    /**
     * Start city resolution order: the explicit CODCIDINICTE on the note, then the collection
     * partner's city, then the city of a partner picked by the operation's TIPSERVCTE.
     */
    public static DynamicVO getCidadeInicioCTe(DynamicVO notaVO, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cidParcRemVO = null;
        if (notaVO.asBigDecimal("CODCIDINICTE") != null) {
            cidParcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{notaVO.asBigDecimal("CODCIDINICTE")});
        } else {
            cidParcRemVO = getCidadeParceiroColeta(notaVO.asBigDecimal("NUNOTA"), dwfFacade);
            if (cidParcRemVO == null) {
                int tipoServico = notaVO.asInt("TipoOperacao.TIPSERVCTE");
                BigDecimal codParcRem = null;
                String tipoParceiro = null;
                // Service types 2, 3 and 4 take the start city from the consignee. Every other
                // type uses the sender.
                if (tipoServico == 3 || tipoServico == 4) {
                    codParcRem = notaVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
                    tipoParceiro = I18nServerSideBundle.getString("consignatarioExpedido", ComercialUtils.class);
                } else if (tipoServico == 2) {
                    codParcRem = notaVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
                    tipoParceiro = I18nServerSideBundle.getString("consignatarioExpedido", ComercialUtils.class);
                } else {
                    codParcRem = notaVO.asBigDecimalOrZero("CODPARCREMETENTE");
                    tipoParceiro = I18nServerSideBundle.getString("remetente", ComercialUtils.class);
                }
                // A missing partner (null read as zero) or a non-positive code stops resolution
                // here.
                if (codParcRem.intValue() <= 0) {
                    // With the flag false, a note whose operation has CODMODDOC 8 returns null
                    // instead of failing. The default overloads pass true, so they always raise.
                    if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                        return null; 
                    // CT-e notes get a message naming the partner role. Other notes get the
                    // generic missing-city error.
                    if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02661", new Exception("O parceiro " + tipoParceiro + " " + I18nServerSideBundle.getString("parcNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02660", new Exception(I18nServerSideBundle.getString("codCidNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                }
                DynamicVO parcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcRem});
                BigDecimal codCidRem = parcRemVO.asBigDecimalOrZero("CODCID");
                // A partner without a registered city fails the same way as a missing partner.
                if (codCidRem.intValue() == 0) {
                    if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                        return null; 
                    if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02662", new Exception(I18nServerSideBundle.getString("cidParc", ComercialUtils.class) + tipoParceiro + I18nServerSideBundle.getString("cidNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02660", new Exception(I18nServerSideBundle.getString("codCidNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                }
                cidParcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{codCidRem});
            }
        }
        return cidParcRemVO;
    }

    public static DynamicVO getCidadeFimCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
        return getCidadeFimCTe(nuNota, dwfFacade, true);
    }

    public static DynamicVO getCidadeFimCTe(BigDecimal nuNota, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        return getCidadeFimCTe(cteVO, dwfFacade, lancarErroCodModDoc8);
    }

    public static DynamicVO getCidadeFimCTe(DynamicVO notaVO, EntityFacade dwfFacade) throws Exception {
        return getCidadeFimCTe(notaVO, dwfFacade, true);
    }

    /**
     * End city resolution mirrors the start: explicit CODCIDFIMCTE, then the delivery partner's
     * city, then a partner picked by TIPSERVCTE.
     */
    public static DynamicVO getCidadeFimCTe(DynamicVO notaVO, EntityFacade dwfFacade, boolean lancarErroCodModDoc8) throws Exception {
        DynamicVO cidParcDestVO = null;
        if (notaVO.asBigDecimal("CODCIDFIMCTE") != null) {
            cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{notaVO.asBigDecimal("CODCIDFIMCTE")});
        } else {
            cidParcDestVO = getCidadeParceiroEntrega(notaVO.asBigDecimal("NUNOTA"), dwfFacade);
            if (cidParcDestVO == null) {
                int tipoServico = notaVO.asInt("TipoOperacao.TIPSERVCTE");
                BigDecimal codParcDest = null;
                String tipoParceiro = null;
                // Service types 3 and 4 end at the redispatch receiver. All other types end at the
                // recipient.
                if (tipoServico == 3 || tipoServico == 4) {
                    codParcDest = notaVO.asBigDecimalOrZero("CODPARCREDESPACHO");
                    tipoParceiro = "Redespacho (Recebedor)";
                } else if (tipoServico == 2) {
                    codParcDest = notaVO.asBigDecimalOrZero("CODPARCDEST");
                    tipoParceiro = "Destinat\u00c3\u00a1rio";
                } else {
                    codParcDest = notaVO.asBigDecimalOrZero("CODPARCDEST");
                    tipoParceiro = "Destinat\u00c3\u00a1rio";
                }
                // The same CODCIDFIMCTE-8 escape applies as for the start city. Otherwise a
                // CT-e-specific or generic error is raised.
                if (codParcDest.intValue() <= 0) {
                    if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                        return null; 
                    if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02664", new Exception("O parceiro " + tipoParceiro + I18nServerSideBundle.getString("parcNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02663", new Exception(I18nServerSideBundle.getString("codCidFimNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                }
                DynamicVO parcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDest);
                // As in delivery lookup, a positive ComplementoParc.CODCIDENTREGA overrides the
                // partner's registered city. In that case CODCID is not checked at all.
                if (parcDestVO.asDymamicVO("ComplementoParc") != null && parcDestVO.asInt("ComplementoParc.CODCIDENTREGA") > 0) {
                    cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcDestVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
                } else {
                    BigDecimal codCidDest = parcDestVO.asBigDecimalOrZero("CODCID");
                    // The registered city is only required when no delivery city override exists.
                    if (codCidDest.intValue() == 0) {
                        if (!lancarErroCodModDoc8 && notaVO.asInt("TipoOperacao.CODMODDOC") == 8) 
                            return null; 
                        if (ehCTE(notaVO) || ehCTeTerceiro(notaVO)) 
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02666", new Exception("A cidade do parceiro " + tipoParceiro + I18nServerSideBundle.getString("cidNaoInf", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + ".")); 
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02665", new Exception(I18nServerSideBundle.getString("codCidNaoInformado", ComercialUtils.class) + notaVO.asBigDecimal("NUNOTA") + "."));
                    }
                    cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcDestVO.asBigDecimal("CODCID")});
                }
            }
        }
        return cidParcDestVO;
    }

    public static BigDecimal getCodEmp(String tipoEmpresa, DynamicVO ppgVO, DynamicVO cabVO) {
        // "C" prefers the company from ppgVO and falls back to the note's company when that is
        // zero. A null or empty type skips to the checks below and ends at the note's CODEMP.
        if (StringUtils.getEmptyAsNull(tipoEmpresa) != null) 
            if ("C".equals(tipoEmpresa)) {
                if (ppgVO.asInt("CODEMP") != 0) 
                    return ppgVO.asBigDecimal("CODEMP"); 
                return cabVO.asBigDecimal("CODEMP");
            }  
        if ("N".equals(tipoEmpresa)) 
            return cabVO.asBigDecimal("CODEMPNEGOC"); 
        if ("E".equals(tipoEmpresa)) 
            return cabVO.asBigDecimal("CODEMP"); 
        // "X" keeps the company only when note and ppgVO agree. Otherwise it returns -1, meaning
        // no match.
        if ("X".equals(tipoEmpresa)) {
            if (cabVO.asInt("CODEMP") == ppgVO.asInt("CODEMP")) 
                return ppgVO.asBigDecimal("CODEMP"); 
            return BigDecimal.valueOf(-1L);
        } 
        // Any unrecognised type defaults to the note's company.
        return cabVO.asBigDecimal("CODEMP");
    }

    public static BigDecimal getCodParc(String tipoParceiro, DynamicVO ppgVO, DynamicVO cabVO) throws Exception {
        // "C" prefers the partner from ppgVO and falls back to the note's partner when that is
        // zero.
        if (StringUtils.getEmptyAsNull(tipoParceiro) != null) 
            if ("C".equals(tipoParceiro)) {
                if (ppgVO.asInt("CODPARC") != 0) 
                    return ppgVO.asBigDecimal("CODPARC"); 
                return cabVO.asBigDecimal("CODPARC");
            } 
        if ("N".equals(tipoParceiro)) 
            return cabVO.asBigDecimal("CODPARC"); 
        // "T" yields the carrier when set. A zero carrier falls through to -1 below.
        if ("T".equals(tipoParceiro)) {
            if (cabVO.asInt("CODPARCTRANSP") != 0) 
                return cabVO.asBigDecimal("CODPARCTRANSP"); 
        } else if ("X".equals(tipoParceiro)) {
            // "X" yields the partner only when note and ppgVO agree. Otherwise the result is -1.
            if (cabVO.asInt("CODPARC") == ppgVO.asInt("CODPARC")) 
                return ppgVO.asBigDecimal("CODPARC"); 
        } else if ("V".equals(tipoParceiro)) {
            // "V" yields the seller's own partner code. A note without a seller, or a seller with
            // partner zero, ends at -1.
            if (cabVO.asInt("CODVEND") != 0) {
                DynamicVO vendedorVO = cabVO.asDymamicVO("Vendedor");
                if (vendedorVO.asInt("CODPARC") != 0) 
                    return vendedorVO.asBigDecimal("CODPARC"); 
            } 
        } else {
            // "F" returns the financial-control partner of the negotiation type, or zero when
            // unset. Zero here, unlike -1 elsewhere, is a possible result.
            if ("F".equals(tipoParceiro)) {
                DynamicVO tipNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
                DynamicVO ctrlFinanceiraVO = tipNegociacaoVO.asDymamicVO("ControleFinanceira");
                return ctrlFinanceiraVO.asBigDecimalOrZero("CODPARC");
            } 
            // Unrecognised, null and empty types default to the note's partner.
            return cabVO.asBigDecimal("CODPARC");
        } 
        // no matching partner for the requested type
        return BigDecimal.valueOf(-1L);
    }

    /**
     * Resolves the price table code for the given context. tipoTabela chooses the source: 0 means
     * the default table, which is zero. Any code not listed below throws. The result is cached per
     * transaction. It can be null when the chosen source has no row.
     */
    public static BigDecimal getCodTabelaPreco(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            // The key is built from the raw arguments, before nulls are turned into zero and
            // before the date defaults to today. A null and a zero argument therefore get separate
            // cache entries. Only the day of dataVigor is in the key, so times on the same day
            // share one entry.
            String txCacheKey = codEmp + ":" + codParcOuRegOuPerf + ":" + codVendedor + ":" + codTipoVenda + ":" + codLocal + ":" + TimeUtils.formataDDMMYYYY(dataVigor) + ":" + tipoTabela;
            JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache(txCacheKey);
            // The entry is checked rather than its value, because a null table is a valid cached
            // answer (see the put below). An early return leaves jdbc null, so the finally block
            // skips closeSession.
            if (tce != null)
                return (BigDecimal) tce.get();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            codParcOuRegOuPerf = BigDecimalUtil.getValueOrZero(codParcOuRegOuPerf);
            codVendedor = BigDecimalUtil.getValueOrZero(codVendedor);
            codTipoVenda = BigDecimalUtil.getValueOrZero(codTipoVenda);
            codLocal = BigDecimalUtil.getValueOrZero(codLocal);
            codEmp = BigDecimalUtil.getValueOrZero(codEmp);

            if (dataVigor == null) {
                dataVigor = new Timestamp(TimeUtils.getToday());
            }

            boolean usaTabelaEmpresa = (Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.empresa");
            BigDecimal codTabela = null;
            BigDecimal codTabEmpresa = null;
            //Busca a tabela de preço específica por empresa, caso o parâmetro esteja atribuído
            if (usaTabelaEmpresa) {
                try {
                    // A company with no EmpresaFinanceiro row is not an error. codTabEmpresa stays
                    // null and the tipoTabela lookup is used instead.
                    DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
                    codTabEmpresa = empVO.asBigDecimal("CODTAB");
                } catch (FinderException e) {
                }
            }
            // When the parameter is on, a company table overrides every tipoTabela, including 0.
            if (usaTabelaEmpresa && codTabEmpresa != null) {
                codTabela = codTabEmpresa;
            } else {
                // se o tipo de tabela for padrao a tabela neh zero
                if (tipoTabela == 0) {
                    codTabela = BigDecimalUtil.ZERO_VALUE;
                } else {
                    StringBuffer buf = new StringBuffer();
                    NativeSql sql = new NativeSql(jdbc);

                    switch (tipoTabela) {
                        // tabela da regiao do vendedor
                        case 1: {
                            buf.append(" SELECT R.CODTAB ");
                            buf.append(" FROM TGFVEN V , TSIREG R ");
                            buf.append(" WHERE V.CODVEND = ? ");
                            buf.append("   AND V.CODREG = R.CODREG ");

                            sql.addParameter(codVendedor);
                            break;
                        }

                        // tabela da regiao informada
                        case 1000: {
                            buf.append(" SELECT R.CODTAB ");
                            buf.append(" FROM TSIREG R ");
                            buf.append(" WHERE ");
                            buf.append(" R.CODREG = ? ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela da regiao do parceiro
                        case 2: {
                            buf.append(" SELECT R.CODTAB ");
                            buf.append(" FROM TGFPAR V , TSIREG R ");
                            buf.append(" WHERE V.CODPARC = ? ");
                            buf.append(" AND V.CODREG = R.CODREG ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do tipo do parceiro
                        case 3: {
                            buf.append(" SELECT T.CODTAB ");
                            buf.append(" FROM TGFPAR P , TGFTPP T ");
                            buf.append(" WHERE P.CODPARC = ? ");
                            buf.append(" AND P.CODTIPPARC = T.CODTIPPARC ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do tipo de parceiro informado
                        case 1001: {
                            buf.append(" SELECT T.CODTAB ");
                            buf.append(" FROM TGFTPP T ");
                            buf.append(" WHERE T.CODTIPPARC = ?");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do proprio parceiro
                        case 4: {
                            buf.append(" SELECT P.CODTAB ");
                            buf.append(" FROM TGFPAR P ");
                            buf.append(" WHERE P.CODPARC = ? ");
                            sql.addParameter(codParcOuRegOuPerf);
                            break;
                        }

                        // tabela do tipo de venda
                        case 5: {
                            buf.append(" SELECT TPV1.CODTAB ");
                            buf.append(" FROM TGFTPV TPV1");
                            buf.append(" WHERE TPV1.CODTIPVENDA = ? ");
                            // Several TGFTPV rows may exist for one sale type. Only the one with
                            // the latest DHALTER is used. The code is bound twice because the
                            // subquery has its own placeholder.
                            buf.append(" AND TPV1.DHALTER = (SELECT MAX(TPV2.DHALTER) ");
                            buf.append("                  FROM TGFTPV TPV2");
                            buf.append("                 WHERE TPV2.CODTIPVENDA = ?)");

                            sql.addParameter(codTipoVenda);
                            sql.addParameter(codTipoVenda);
                            break;
                        }

                        // tabela do local
                        case 6: {
                            buf.append(" SELECT L.CODTAB ");
                            buf.append(" FROM TGFLOC L ");
                            buf.append(" WHERE L.CODLOCAL = ? ");

                            sql.addParameter(codLocal);
                            break;
                        }

                        // tabela da negociacao por vendedor
                        case 7: {
                            buf.append(" SELECT T.CODTAB ");
                            buf.append(" FROM TGFNPV T ");
                            buf.append(" WHERE T.CODTIPVENDA = ? ");
                            buf.append("   AND T.CODVEND = ?");

                            sql.addParameter(codTipoVenda);
                            sql.addParameter(codVendedor);
                            break;
                        }

                        // parceiro, depois negociacao por vendedor, na ordem de preferencia
                        case 8: {
                            // The partner row is always returned, with a rank of 1 if the partner
                            // has a table and 3 if not. The negotiation row has rank 2. ORDER BY 2
                            // puts the preferred one first. Example: partner table null,
                            // negotiation table 15 gives rows (0,3) and (15,2), so 15 is read.
                            // With neither present, the partner row yields 0.
                            buf.append("   SELECT");
                            buf.append("   nullValue(P.CODTAB,0), ");
                            buf.append("   CASE");
                            buf.append("      WHEN CODTAB IS NULL THEN 3");
                            buf.append("      ELSE 1");
                            buf.append("   END");
                            buf.append("   FROM TGFPAR P");
                            buf.append("   WHERE");
                            buf.append("   P.CODPARC = ?");
                            buf.append(" UNION");
                            buf.append("   SELECT");
                            buf.append("   T.CODTAB, 2");
                            buf.append("   FROM TGFNPV T");
                            buf.append("   WHERE");
                            buf.append("   T.CODTIPVENDA = ?");
                            buf.append("   AND T.CODVEND = ?");
                            buf.append(" ORDER BY 2");

                            sql.addParameter(codParcOuRegOuPerf);
                            sql.addParameter(codTipoVenda);
                            sql.addParameter(codVendedor);
                            break;
                        }
                        // tabela do parceiro na empresa
                        case 9: {
                            buf.append(" SELECT E.CODTAB");
                            buf.append(" FROM TGFPAEM E ");
                            buf.append(" WHERE E.CODPARC = ?");
                            buf.append(" AND E.CODEMP = ?");

                            sql.addParameter(codParcOuRegOuPerf);
                            sql.addParameter(codEmp);
                            break;
                        }

                        default: {
                            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05650", new IllegalArgumentException(I18nServerSideBundle.getString("TipTabDesconhecido", ComercialUtils.class) + tipoTabela));
                        }
                    }
                    // Only the first row is read. When there is no row, codTabela stays null.
                    ResultSet rset = sql.executeQuery(buf);
                    if (rset.next()) {
                        codTabela = rset.getBigDecimal(1);
                    }
                }
            }

            // Null results are cached too, so a missing table is not queried again in this
            // transaction. A thrown error is never cached.
            JapeSession.putOnTXCache(txCacheKey, codTabela);

            return codTabela;
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Returns a single space, not null or empty, when cost is not tracked per control or no
     * control is given.
     */
    public static String getControleParaCusto(String controle) throws Exception {
        boolean custoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
        return (custoPorControle && controle != null && controle.length() > 0) ? controle : " ";
    }

    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception {
        return getCotacaoMoeda(codMoeda, dataNeg, null);
    }

    /**
     * Returns the rate of codMoeda for a date chosen by parameter. When valor is given, it returns
     * valor converted by that rate. If no rate is found, valor comes back unchanged.
     */
    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg, BigDecimal valor) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            int procMoe = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
            int procMoeInex = ((BigDecimal) MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();

            Timestamp dataMoeda = null;
            // Settings 0 and 1 use the negotiation date when there is one. Any other setting, or a
            // null dataNeg, starts from today. Settings 3 and 4 move that to the start or end of
            // the current month.
            if ((procMoe < 2) && (dataNeg != null)) {
                dataMoeda = dataNeg;
            } else {
                dataMoeda = new Timestamp(TimeUtils.getToday());
                if (procMoe == 3) // Primeiro dia do mes atual
                    dataMoeda = new Timestamp(TimeUtils.getMonthStart(dataMoeda.getTime()));
                else if (procMoe == 4) // Ultimo dia do mes atual
                    dataMoeda = new Timestamp(TimeUtils.getMonthEnd(dataMoeda.getTime()));
            }

            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT COTACAO");
            buf.append(" FROM TSICOT");
            buf.append(" WHERE CODMOEDA = ?");
            // The first lookup needs a rate on exactly that day. The fallbacks below apply only
            // when it finds nothing.
            buf.append(" AND DTMOV = ?");
            sql.addParameter(codMoeda);
            sql.addParameter(dataMoeda);

            ResultSet rset = sql.executeQuery(buf);
            if (rset.next()) {
                result = rset.getBigDecimal(1);
            } else {
                StringBuffer bufAnt = new StringBuffer();
                bufAnt.append(" SELECT COTACAO");
                bufAnt.append(" FROM TSICOT C1");
                bufAnt.append(" WHERE CODMOEDA = ?");
                bufAnt.append(" AND DTMOV =");
                bufAnt.append("  (SELECT MAX(C2.DTMOV) FROM TSICOT C2");
                bufAnt.append("   WHERE C2.CODMOEDA = ?");
                bufAnt.append("   AND C2.DTMOV < ?)");

                StringBuffer bufProx = new StringBuffer();
                bufProx.append(" SELECT COTACAO");
                bufProx.append(" FROM TSICOT C1");
                bufProx.append(" WHERE CODMOEDA = ?");
                bufProx.append(" AND DTMOV =");
                bufProx.append(" (SELECT MIN(C2.DTMOV) FROM TSICOT C2");
                bufProx.append(" WHERE C2.CODMOEDA = ?");
                bufProx.append(" AND C2.DTMOV > ?)");

                // 0 takes the nearest earlier rate, 1 the nearest later one, and 2 their average.
                // Any other value leaves the result at zero.
                switch (procMoeInex) {
                    // cotacao para a data anterior
                    case 0:
                        // The statement is reused, so the parameters of the exact-day query must
                        // be cleared first. Both fallback queries bind the currency twice and then
                        // the date, in that order.
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufAnt);
                        if (rset.next()) {
                            result = rset.getBigDecimal(1);
                        }
                        break;
                    // cotacao para a data posterior
                    case 1:
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufProx);
                        if (rset.next()) {
                            result = rset.getBigDecimal(1);
                        }
                        break;
                    // cotacao media
                    case 2:
                        sql.cleanParameters();
                        sql.addParameter(codMoeda);
                        sql.addParameter(codMoeda);
                        sql.addParameter(dataMoeda);
                        rset = sql.executeQuery(bufAnt);
                        double cotacaoAnt = 0;
                        if (rset.next()) {
                            cotacaoAnt = rset.getDouble(1);
                        }
                        // The same three parameters fit bufProx as well, so they are not rebound.
                        rset = sql.executeQuery(bufProx);
                        double cotacaoProx = 0;
                        if (rset.next()) {
                            cotacaoProx = rset.getDouble(1);
                        }

                        // A missing side counts as 0 and is left out of the average. Example: 5.20
                        // and 5.40 give 5.30. Only 5.40 found gives 5.40. Neither found gives 0.
                        // The math runs in double, so the last digits may differ from exact
                        // decimal.
                        if (cotacaoAnt == 0) {
                            result = BigDecimalUtil.valueOf(cotacaoProx);
                        } else if (cotacaoProx == 0) {
                            result = BigDecimalUtil.valueOf(cotacaoAnt);
                        } else {
                            result = BigDecimalUtil.valueOf((cotacaoAnt + cotacaoProx) / 2);
                        }
                        break;
                }
            }

            if (valor == null) {
                // COTACAO may be SQL NULL, which JDBC returns as null. Callers without valor get
                // zero in that case.
                if (result == null) {
                    return BigDecimal.ZERO;
                } else {
                    return result;
                }
            }
            // A null or zero rate leaves valor untouched. Example: valor 100 at rate 5.2 returns
            // 520. The product passes through double before becoming a BigDecimal again.
            if (BigDecimalUtil.getValueOrZero(result).doubleValue() != 0) {
                return BigDecimal.valueOf(valor.multiply(result).doubleValue());
            } else {
                if (valor == null) {
                    return BigDecimal.ZERO;
                } else {
                    return valor;
                }
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Decimal places for prices. More than 4 is kept only if ST is embedded in the price, or the
     * database type is not 1, or VLRUNIT has column type 6 or 8. Otherwise it is cut to 4. Zero or
     * negative gives 2. Example: a setting of 6, ST not embedded, type 1 and another column type
     * gives 4.
     */
    public static int getDecimaisPrecoGlobal() throws Exception {
        int parDecimaisCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        if (parDecimaisCusto > 4) {
            boolean parSTEmbutido = ((Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue();
            if (!parSTEmbutido) {
                EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
                if (dao.getDatabaseType() == 1) {
                    EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("VLRUNIT");
                    if (epd.getColumnMetadata().getSqlDataType() != 6 && epd.getColumnMetadata().getSqlDataType() != 8) {
                        parDecimaisCusto = 4;
                    }
                }
            }
        }

        return (parDecimaisCusto > 0) ? parDecimaisCusto : 2;
    }

    public static BigDecimal getDescontoFOB(BigDecimal codEmp, BigDecimal codGrupoProd, BigDecimal codProd) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT VLRDESC");
            buf.append(" FROM TGFDFO");
            buf.append(" WHERE CODEMP = ?");
            buf.append(" AND CODGRUPOPROD = ?");
            buf.append(" AND (CODPROD = 0 OR CODPROD = ?)");
            // A row for the exact product sorts before the group-wide row with CODPROD 0, when
            // codProd is positive. No row gives zero.
            buf.append(" ORDER BY CODPROD DESC");

            sql.addParameter(codEmp);
            sql.addParameter(codGrupoProd);
            sql.addParameter(codProd);

            ResultSet rset = sql.executeQuery(buf);
            if (rset.next())
                result = rset.getBigDecimal(1);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return result;
    }

    public static BigDecimal getDescontoFOBRegiao(BigDecimal codParc) throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);
            StringBuffer buf = new StringBuffer();

            buf.append(" SELECT REG.PERCDESCFOB");
            buf.append(" FROM TSIREG REG");
            buf.append(" , TGFPAR PAR");
            buf.append(" WHERE PAR.CODPARC = ?");
            buf.append(" AND REG.CODREG = PAR.CODREG");

            sql.addParameter(codParc);

            ResultSet rset = sql.executeQuery(buf);

            // No row gives zero, but a row with a null PERCDESCFOB returns null.
            if (rset.next())
                result = rset.getBigDecimal(1);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return result;
    }

    public static BigDecimal getDescontoMaximoGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql queDescMaxGrupo = new NativeSql(jdbc);

            queDescMaxGrupo.appendSql(" SELECT DESCMAX");
            queDescMaxGrupo.appendSql(" FROM TGFDMG");
            queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
            queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
            // The table is the lowest CODTAB that has this NUTAB.
            queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
            // DTNEG is bound once and used twice. Both range ends are inclusive.
            queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
            queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
            // Ascending order means that, when ranges overlap, the smallest maximum discount wins.
            // No row or a null value gives zero.
            queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
            queDescMaxGrupo.setNamedParameter("CODEMP", codEmp);
            queDescMaxGrupo.setNamedParameter("CODGRUPOPROD", codGrupoProd);
            queDescMaxGrupo.setNamedParameter("NUTAB", nuTab);
            queDescMaxGrupo.setNamedParameter("DTNEG", data);

            ResultSet rset = queDescMaxGrupo.executeQuery();
            BigDecimal result = BigDecimal.ZERO;
            if (rset.next()) {
                result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
            }

            return result;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Settings 1, 2 and 3 select DTENTSAI, DTMOV and DTFATUR. Any other value, including 0,
     * selects DTNEG.
     */
    public static String getCampoDataVigorPrecoTabela() throws Exception {
        int dtPDtVigor = MGECoreParameter.getParameterAsInt("com.campo.calculo.data.vigor.tab.preco");
        String campo = "";
        switch (dtPDtVigor) {
            case 1:
                campo = "DTENTSAI";
                break;
            case 2:
                campo = "DTMOV";
                break;
            case 3:
                campo = "DTFATUR";
                break;
            default:
                campo = "DTNEG";
        }
        return campo;
    }

    public static Timestamp getDataVigorParaPrecoTabela(DynamicVO cabVO) throws Exception {
        Timestamp dtVigor = (Timestamp) cabVO.asTimestamp("DTENTSAI");
        Timestamp dtVigorOld = (Timestamp) cabVO.asTimestamp("DTENTSAI");

        String campo = ComercialUtils.getCampoDataVigorPrecoTabela();
        dtVigor = (Timestamp) cabVO.asTimestamp(campo);
        // DTENTSAI is the fallback when the configured field is empty. The method throws only when
        // both are null.
        if (dtVigor == null)
        	if(dtVigorOld==null){
        	 throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02667", new Exception("O campo \"" + campo + "\" deve ser informado."));
        	}else {
        		dtVigor = dtVigorOld;
        	}

        return dtVigor;
    }

    public static BigDecimal getEmpresaParaCusto(BigDecimal codEmpresa, BigDecimal codEmpresaNegociacao, String tipoMovimento) throws Exception {
        boolean custoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
        if (custoPorEmpresa) {
            boolean custoPorEmpresaTransf = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa.trans");
            // tipoMovimento must not be null. "T" is matched in any case. Transfers use the
            // negotiating company only when both parameters are on.
            if (("T".equals(tipoMovimento.toUpperCase())) && (custoPorEmpresaTransf)) {
                return codEmpresaNegociacao;
            } else {
                return codEmpresa;
            }
        } else {
            // Without per-company cost, every movement uses company 1.
            return BigDecimalUtil.valueOf(1L);
        }
    }

    public static BigDecimal getGrupoICMSParceiro(BigDecimal codEmp, BigDecimal codParc) throws Exception {
        boolean paramImpostosPorEmpresa = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
        DynamicVO paemVO = null;
        try {
            // The lookup runs even when the parameter is off. A missing row is not an error and
            // yields zero.
            paemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[] { codEmp, codParc });
        } catch (FinderException e) {
            // NAO EXISTE DADO PARA O PAEM
        }

        if (paemVO != null && paramImpostosPorEmpresa) {
            return BigDecimalUtil.getValueOrZero(paemVO.asBigDecimal("GRUPOICMS"));
        } else {
            return BigDecimal.ZERO;
        }
    }

    public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd) throws Exception {
        return ComercialUtils.getInfoProdutoEmpresa(tipo, codEmp, codProd, null);
    }

    public static Object getInfoProdutoEmpresa(int tipo, int codEmp, DynamicVO produtoVO) throws Exception {
        return ComercialUtils.getInfoProdutoEmpresa(tipo, codEmp, null, produtoVO);
    }

    /**
     * The two shorter overloads pass only one of codProd or produtoVO and leave the other null.
     * Per-company taxes are always off on this path.
     */
    public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd, DynamicVO produtoVO) throws Exception {
        InfoProdutoEmpresaParam param = new InfoProdutoEmpresaParam();

        param.codEmp = codEmp;
        param.tipo = tipo;
        param.codProd = codProd;
        param.produtoVO = produtoVO;
        param.usarImpostosPorEmpresa = false;

        return getInfoProdutoEmpresa(param);
    }

    public static boolean usaCacheICMS() throws Exception {
        // A null setting counts as 0. 1 always enables the cache, and 3 enables it only when
        // hasEnoughHeap(3000L) is true. Any other value disables it.
        int paramUsaCacheCalcImp = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
                .getParameter("com.utilizar.cache.para.calculo.de.impostos")).intValue();
        return (paramUsaCacheCalcImp == 1 || (paramUsaCacheCalcImp == 3 && SystemEnvironmentStats.hasEnoughHeap(
                3000L)));
    }

	public static class InfoProdutoEmpresa {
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
		public BigDecimal percRedBaseIcmsEfet;
		public BigDecimal aliqIcmsIntEfd;
	}

	/**
	 * Looks up a product's tax data once per session and returns one field of it, picked by
	 * param.tipo: 0 TIPSUBST, 1 TEMICMS, 2 GRUPOICMS (zero if null), 3 USOPROD, 4 CODICMSFAST
	 * (zero if null), 5 the whole InfoProdutoEmpresa. Any other tipo, or no data found, returns
	 * null.
	 */
	public static Object getInfoProdutoEmpresa(InfoProdutoEmpresaParam param) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		InfoProdutoEmpresa infoProdutoEmpresa = null;
		int tipo = param.tipo;
		int codEmp = param.codEmp;
		BigDecimal codProd = param.codProd;
		DynamicVO produtoVO = param.produtoVO;
		boolean usarImpostosPorEmpresa = param.usarImpostosPorEmpresa;

		// The session key holds only company and product, so every tipo for the same pair shares
		// one lookup.
		String cacheKey = "getInfoProdutoEmpresa.session.cache@" + codEmp + ":" + (produtoVO != null ? produtoVO.asLong("CODPROD") : BigDecimalUtil.getValueOrZero(codProd).longValue());


		if(JapeSession.hasCurrentSession()) {
			// A null from the session counts as a miss, so a product with no data found is queried
			// again on every call.
			infoProdutoEmpresa = (InfoProdutoEmpresa) JapeSession.getProperty(cacheKey);
		}

		if(infoProdutoEmpresa == null) {
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();

				PreparedStatement pstm = null;
				ResultSet rs = null;

				if(produtoVO != null) {
					// The VO's product code wins over param.codProd, so the queries below use the
					// same product as the fallback VO.
					codProd = produtoVO.asBigDecimal("CODPROD");
				}

				boolean paramImpostosPorEmpresa = (boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");

				// Only this per-company path fills the IPI fields; both fallbacks below leave them
				// null.
				if(paramImpostosPorEmpresa || usarImpostosPorEmpresa) {
					try {
						if(usaCacheICMS()) {
							// Query 1 is bound here by company and product; the cached variant
							// loads it once per company and filters the product in memory.
							rs = getInfoProdutoEmpresaInCache(jdbcWrapper, BigDecimal.valueOf(codEmp), codProd);
						} else {
							pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
							pstm.setBigDecimal(1, BigDecimalUtil.valueOf(codEmp));
							pstm.setBigDecimal(2, BigDecimalUtil.getValueOrZero(codProd));
							pstm.setBigDecimal(3, BigDecimalUtil.getValueOrZero(codProd));
							rs = pstm.executeQuery();		
						}

						if(rs.next()) {
							infoProdutoEmpresa = new InfoProdutoEmpresa();
							infoProdutoEmpresa.tipSubst = rs.getString("TIPSUBST");
							infoProdutoEmpresa.temIcms = rs.getString("TEMICMS");
							infoProdutoEmpresa.grupoIcms = rs.getBigDecimal("GRUPOICMS");
							infoProdutoEmpresa.grupoIcms2 = rs.getBigDecimal("GRUPOICMS2");
							infoProdutoEmpresa.usoProd = rs.getString("USOPROD");
							infoProdutoEmpresa.codIcmsFast = rs.getBigDecimal("CODICMSFAST");
							infoProdutoEmpresa.mvaPadrao = rs.getBigDecimal("MVAPADRAO");
							infoProdutoEmpresa.aliquotaGeral = rs.getBigDecimal("ALIQGERAL");
							infoProdutoEmpresa.codEspecSt = rs.getBigDecimal("CODESPECST");
							infoProdutoEmpresa.temIpiCompra = rs.getString("TEMIPICOMPRA");					
							infoProdutoEmpresa.temIpiVenda = rs.getString("TEMIPIVENDA");
							infoProdutoEmpresa.cstIpiEnt = rs.getBigDecimal("CSTIPIENT");
							infoProdutoEmpresa.cstIpiSai = rs.getBigDecimal("CSTIPISAI");
							infoProdutoEmpresa.codEnqIpiEnt = rs.getBigDecimal("CODENQIPIENT");
							infoProdutoEmpresa.codEnqIpiSai = rs.getBigDecimal("CODENQIPISAI");
							infoProdutoEmpresa.percRedBaseIcmsEfet = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCREDBASEICMSEFET"));
							infoProdutoEmpresa.aliqIcmsIntEfd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ALIQICMSINTEFD"));	
						}			
					} finally {
						JdbcUtils.closeResultSet(rs);
					}		
				}

				// Fallback to the product VO when there is no per-company row. CODESPECST stays
				// nullable here while the other numbers become zero.
				if(infoProdutoEmpresa == null && produtoVO != null) {
					infoProdutoEmpresa = new InfoProdutoEmpresa();
					infoProdutoEmpresa.tipSubst = produtoVO.asString("TIPSUBST");
					infoProdutoEmpresa.temIcms = produtoVO.asString("TEMICMS");
					infoProdutoEmpresa.grupoIcms = produtoVO.asBigDecimalOrZero("GRUPOICMS");
					infoProdutoEmpresa.grupoIcms2 = produtoVO.asBigDecimalOrZero("GRUPOICMS2");
					infoProdutoEmpresa.usoProd = produtoVO.asString("USOPROD");					
					infoProdutoEmpresa.codIcmsFast = produtoVO.asBigDecimalOrZero("CODICMSFAST");
					infoProdutoEmpresa.mvaPadrao = produtoVO.asBigDecimalOrZero("MVAPADRAO");
					infoProdutoEmpresa.aliquotaGeral = produtoVO.asBigDecimalOrZero("ALIQGERAL");
					infoProdutoEmpresa.codEspecSt = produtoVO.asBigDecimal("CODESPECST");
					infoProdutoEmpresa.percRedBaseIcmsEfet = produtoVO.asBigDecimalOrZero("PERCREDBASEICMSEFET");
					infoProdutoEmpresa.aliqIcmsIntEfd = produtoVO.asBigDecimalOrZero("ALIQICMSINTEFD");	
				} else if(infoProdutoEmpresa == null && BigDecimalUtil.getValueOrZero(codProd).compareTo(BigDecimal.ZERO) != 0) {
					pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa2.sql");
					pstm.setBigDecimal(1, BigDecimalUtil.getValueOrZero(codProd));

					try {
						rs = pstm.executeQuery();

						if(rs.next()) {
							infoProdutoEmpresa = new InfoProdutoEmpresa();
							infoProdutoEmpresa.tipSubst = rs.getString("TIPSUBST");
							infoProdutoEmpresa.temIcms = rs.getString("TEMICMS");
							infoProdutoEmpresa.grupoIcms = rs.getBigDecimal("GRUPOICMS");
							infoProdutoEmpresa.grupoIcms2 = rs.getBigDecimal("GRUPOICMS2");
							infoProdutoEmpresa.usoProd = rs.getString("USOPROD");
							infoProdutoEmpresa.codIcmsFast = rs.getBigDecimal("CODICMSFAST");
							infoProdutoEmpresa.mvaPadrao = rs.getBigDecimal("MVAPADRAO");
							infoProdutoEmpresa.aliquotaGeral = rs.getBigDecimal("ALIQGERAL");
							infoProdutoEmpresa.codEspecSt = rs.getBigDecimal("CODESPECST");
							infoProdutoEmpresa.percRedBaseIcmsEfet = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCREDBASEICMSEFET"));
							infoProdutoEmpresa.aliqIcmsIntEfd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ALIQICMSINTEFD"));
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}				
				}

				if(JapeSession.hasCurrentSession()) {
					JapeSession.putProperty(cacheKey, infoProdutoEmpresa);
				}

			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		if(infoProdutoEmpresa != null) {
			switch (tipo) {
			case 0:
				return infoProdutoEmpresa.tipSubst;
			case 1:
				return infoProdutoEmpresa.temIcms;
			case 2:
				return BigDecimalUtil.getValueOrZero(infoProdutoEmpresa.grupoIcms);
			case 3:
				return infoProdutoEmpresa.usoProd;
			case 4:
				return BigDecimalUtil.getValueOrZero(infoProdutoEmpresa.codIcmsFast);
			case 5:
				return (InfoProdutoEmpresa) infoProdutoEmpresa;
			}	
		}

		return null;
	}

	/**
	 * Keeps one prepared statement per query name on a reusable connection. A reused statement
	 * must have its old bindings and warnings cleared before the caller sets new ones.
	 */
	private static PreparedStatement getStatementFromCache(JdbcWrapper jdbcWrapper, Class baseClass, String queryName) throws Exception {
		PreparedStatement pstm = null;
		Connection c = jdbcWrapper.getConnection();
		if (c instanceof ReusableConnection) {
			pstm = (PreparedStatement) ((ReusableConnection) c).getStatementFromCache(queryName);
			if (pstm == null) {
				pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
				((ReusableConnection) c).addStatementToCache(queryName, (AutoCloseableStatement) pstm);
			} else {
				pstm.clearParameters();
				pstm.clearWarnings();
			}
		} else {
			pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
		}
		return pstm;
	}

	private static String getSqlInfoProdutoEmpresa(Class baseClass, String query) throws Exception {
		return NativeSql.loadSQLFromResource(baseClass, query);
	}

	/**
	 * Builds one in-memory dataset per company from query 1, binding -1 in both product slots, and
	 * registers TGFPEM as an observed table. Each call then returns only the rows whose CODPROD
	 * equals codProd, where a null on either side counts as zero.
	 */
	public static ResultSet getInfoProdutoEmpresaInCache(JdbcWrapper jdbcWrapper, final BigDecimal codEmp, final BigDecimal codProd) throws Exception {
		String cacheKey = ComercialUtils.class.getName() + ":getInfoProdutoEmpresaInCache_cache@" + codEmp;
		InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {
			@Override
			public void prepare(NativeSql sql, InMemoryDataSet mds) throws Exception {
				sql.loadSql(ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
				sql.addParameter(codEmp);
				sql.addParameter(BigDecimal.ONE.negate());
				sql.addParameter(BigDecimal.ONE.negate());
				mds.addObservingTable("TGFPEM");
			}
		});

		InMemoryDataSet.Query q = mds.query();
		return q.filter(new InMemoryDataSet.Filter() {
			@Override
			public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
				BigDecimal rowCodProd = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODPROD"));
				return rowCodProd.compareTo(BigDecimalUtil.getValueOrZero(codProd)) == 0;
			}
		}).sortedBy(new String[] { "CODEMP", "CODPROD" }).exec();
	}

	/**
	 * Returns zero instead of the location when cost is not controlled per location.
	 */
	public static BigDecimal getLocalParaCusto(BigDecimal codLocal) throws Exception {
		boolean custoPorLocal = (boolean) MGECoreParameter.getParameter("controla.custo.local");
		return custoPorLocal ? codLocal : BigDecimalUtil.ZERO_VALUE;
	}

	/**
	 * Obtém o local com estoque disponível de menor ordem (TGFOSL) para uma
	 * dada empresa, produto e operação, respeitando as restrições de local do
	 * tipo de operação (TGFREP).
	 * 
	 * Se nenhum local tiver estoque, é retornado o primeiro local encontrado.
	 */
	public static BigDecimal getMenorLocalComEstoque(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			StringBuffer menorLocalbuf = new StringBuffer();
			NativeSql sql = new NativeSql(jdbc);

			// CONSULTA SE ALGUM LOCAL FOI INFORMADO NA RESTRIÇÃO (TGFREP)
			StringBuffer restricoesBuf = new StringBuffer();
			restricoesBuf.append(" SELECT *");
			restricoesBuf.append(" FROM TGFREP");
			restricoesBuf.append(" WHERE CODTIPOPER = ?");
			restricoesBuf.append(" AND TIPREST = 'B'");

			sql.addParameter(codTipOper);

			ResultSet rset = sql.executeQuery(restricoesBuf);

			String tipoRestricao = null;
			StringBuffer locaisRestricaoBuf = new StringBuffer();

			// Only the first row's RESTRICAO decides the filter: 'S' keeps only the listed
			// locations, and any other value excludes them. A null CODCOLREST is listed as 0.
			while (rset.next()) {
				if (tipoRestricao == null) {
					tipoRestricao = rset.getString("RESTRICAO");
				}

				if (locaisRestricaoBuf.length() > 0) {
					locaisRestricaoBuf.append(",");
				}

				locaisRestricaoBuf.append(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODCOLREST")).toString());
			}

			sql.cleanParameters();

			String paramFilEmpLocEst = MGECoreParameter.getParameterAsString("mgecom.filtro.empresa.local.est");

			menorLocalbuf.append(" SELECT");
			// Locations with no order for this operation get 32000, so they sort after every
			// ordered location.
			menorLocalbuf.append(" CASE WHEN OSL.ORDEM IS NULL THEN 32000 ELSE OSL.ORDEM END AS ORDEM");
			menorLocalbuf.append(" , EST.CODLOCAL");
			// Available stock is stock minus reserved.
			menorLocalbuf.append(" , (EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
			menorLocalbuf.append(" FROM TGFEST EST");
			menorLocalbuf.append(" LEFT JOIN TGFOSL OSL ON OSL.CODTIPOPER = ? AND OSL.CODLOCAL = EST.CODLOCAL");
			menorLocalbuf.append(" WHERE EST.CODPROD = ?");

			sql.addParameter(codTipOper);
			sql.addParameter(codProd);

			// When the parameter is set, its text goes into the SQL as is, with {alias} replaced
			// by EST and {emp} by the company code; codEmp must not be null there. Otherwise the
			// company is bound as a parameter after operation and product, matching the
			// placeholder order.
			if ((StringUtils.getEmptyAsNull(paramFilEmpLocEst)) != null) {

				StringBuffer buf = new StringBuffer();
				buf.append(paramFilEmpLocEst);
				StringUtils.replaceString("{alias}", "EST", buf, true);
				StringUtils.replaceString("{emp}", codEmp.toString(), buf, true);
				menorLocalbuf.append(" AND EST.CODEMP IN(").append(buf.toString()).append(")");
			} else {
				menorLocalbuf.append(" AND EST.CODEMP = ?");
				sql.addParameter(codEmp);
			}

			menorLocalbuf.append(" AND EST.ATIVO = 'S'");

			if (locaisRestricaoBuf.length() > 0) {
				menorLocalbuf.append(" AND EST.CODLOCAL ").append("S".equals(tipoRestricao) ? "IN(" : "NOT IN(").append(locaisRestricaoBuf.toString()).append(')');
			}

			menorLocalbuf.append(" ORDER BY 1, 2");

			rset = sql.executeQuery(menorLocalbuf);

			long codLocalPrimeiro = -1;
			long codLocal = 0;

			// Stops at the first row with positive stock in ORDER BY 1, 2 order. For example, rows
			// (1, 10, 0), (1, 20, 5), (32000, 5, 8) give 20. If no row has positive stock, the
			// first location, 10, is used. With no rows at all, 0 is returned.
			while (rset.next() && codLocal == 0) {
				if (codLocalPrimeiro == -1) {
					codLocalPrimeiro = rset.getLong("CODLOCAL");
				}

				if (rset.getDouble("ESTOQUE") > 0) {
					codLocal = rset.getLong("CODLOCAL");
				}
			}

			if (codLocal == 0 && codLocalPrimeiro != -1) {
				codLocal = codLocalPrimeiro;
			}

			return BigDecimalUtil.valueOf(codLocal);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns null when codVol is the product's main unit or it has no alternate volume. A 'M'
	 * alternate volume yields 1/QUANTIDADE, so a QUANTIDADE of 4 gives 0.25; any other value
	 * yields QUANTIDADE itself.
	 */
	public static BigDecimal getMultiplicadorQuantidade(BigDecimal codProd, String codVol, String controle) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		BigDecimal result = null;
		if (!codVol.equals(prodVO.asString("CODVOL"))) {
			DynamicVO voaVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
			if (voaVO != null) {
				if ("M".equals(voaVO.asString("DIVIDEMULTIPLICA"))) {
					result = BigDecimal.ONE.divide(voaVO.asBigDecimal("QUANTIDADE"), mathCtx);
				} else {
					result = voaVO.asBigDecimal("QUANTIDADE");
				}
			}
		}
		return result;
	}

	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor)
			throws Exception {

		int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();

		return getNumeroUnicoTabela(codEmp, codParc, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
	}

	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela)
			throws Exception {
		// A table code set in the session property overrides the one resolved from company,
		// partner, seller and so on.
		BigDecimal codTabela = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");
		if (codTabela == null) {
			codTabela = getCodTabelaPreco(codEmp, codParcOuRegOuPerf, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
		}

		return getNumeroUnicoTabela(dataVigor, codTabela);
	}

	public static BigDecimal getNumeroUnicoTabela(JdbcWrapper jdbc, Timestamp dataVigor, BigDecimal codTabela) throws Exception {
		// The cache key keeps only the day, so calls with the same table on the same day share one
		// result, including a null one.
		String txCacheKey = TimeUtils.formataDDMMYYYY(dataVigor) + ":" + codTabela;
		JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache(txCacheKey);
		if (tce != null) {
			return (BigDecimal) tce.get();
		}

		BigDecimal result = null;

		int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		// For table types 7 and 8, a missing table means no table. This return is not cached.
		if (codTabela == null && (tipoTabela == 7 || tipoTabela == 8)) {
			return null;
		}

		// For other types, a missing table is looked up as code 0, and a missing date means today.
		codTabela = BigDecimalUtil.getValueOrZero(codTabela);
		dataVigor = (dataVigor == null) ? new Timestamp(TimeUtils.getToday()) : dataVigor;

		NativeSql sql = new NativeSql(jdbc);

		StringBuffer buf = new StringBuffer();
		buf.append("SELECT T.NUTAB ");
		buf.append("FROM TGFTAB T ");
		buf.append("WHERE T.CODTAB = ? ");
		buf.append("AND T.DTVIGOR <= ? ");
		// Picks the NUTAB whose DTVIGOR is the latest one on or before the date. If several rows
		// share that date, the first row returned is used.
		buf.append("AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
		buf.append("FROM TGFTAB M ");
		buf.append("WHERE M.CODTAB = ? ");
		buf.append("AND M.DTVIGOR <= ?)");

		sql.addParameter(codTabela);
		sql.addParameter(dataVigor);
		sql.addParameter(codTabela);
		sql.addParameter(dataVigor);

		ResultSet rset = sql.executeQuery(buf);
		if (rset.next()) {
			result = rset.getBigDecimal(1);
		}

		rset.close();
		NativeSql.releaseResources(sql);
		JapeSession.putOnTXCache(txCacheKey, result);
		return result;

	}

	public static BigDecimal getNumeroUnicoTabela(Timestamp dataVigor, BigDecimal codTabela) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			return getNumeroUnicoTabela(jdbc, dataVigor, codTabela);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * True only when the note's operation generates GNRE, the company's financial record does too,
	 * the origin operation does not, and the GNRE partner check passes. When the note's operation
	 * does not generate GNRE, this returns false.
	 */
	public static boolean apenasNotaComGNRE(DynamicVO cabOrigemVO, DynamicVO cabVO) throws Exception {
		boolean ehNotaComGNRE = cabVO.asBoolean("TipoOperacao.GERAGNRE");
		if (ehNotaComGNRE) {
			DynamicVO empFinVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

			boolean ehPedidoComGNRE = cabOrigemVO.asBoolean("TipoOperacao.GERAGNRE");
			boolean ehEmpresaComGRE = (empFinVO!=null && empFinVO.asBoolean("GERAGNRE"));

			BigDecimal parceiroGNRE = getParceiroGNRE(cabVO);
			return (parceiroGNRE != BigDecimal.ZERO) && ehEmpresaComGRE && !ehPedidoComGNRE;
		}
		return ehNotaComGNRE;
	}

	/**
	 * The partner is the one recorded on the origin city's state, and only when both the operation
	 * and the company's financial record generate GNRE; otherwise zero.
	 */
	public static BigDecimal getParceiroGNRECte(DynamicVO cabVO) throws Exception {
		DynamicVO empVO = (DynamicVO) cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		if (topVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE")) {
			return cabVO.asBigDecimalOrZero("CidadeOrigem.UnidadeFederativa.CODPARCSECRECEST");
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Holds a table unique number and its sale value. The no-arg constructor leaves both null.
	 */
	public static class PrecoTabela{
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		/**
		 * Both values stay null until set. Callers must check for null before doing arithmetic
		 * with them.
		 */
		public PrecoTabela() {
			this.nuTab = null;
			this.valorVenda = null;
		}

		public PrecoTabela(BigDecimal nuTab, BigDecimal valorVenda){
			this.nuTab = nuTab;
			this.valorVenda = valorVenda;
		}

		public void setNuTab(BigDecimal nuTab){
			this.nuTab = nuTab;
		}

		public void setValorVenda(BigDecimal valorVenda){
			this.valorVenda = valorVenda;
		}

		public BigDecimal getNuTab(){
			return this.nuTab;
		}

		public BigDecimal getValorVenda(){
			return this.valorVenda;
		}
	}

	/**
	 * The fields are package-private and are read directly, for example qtdEst when checking stock
	 * for a promotion's local.
	 */
	public static class ResultadoValidaEstoque{
		BigDecimal qtdEst;
		String valEst;

		public BigDecimal getQtdEst(){
			return qtdEst;
		}

		public String getValEst(){
			return valEst;
		}
	}

	/**
	 * Retorna o parceiro GNRE de uma nota baseado na UF. Consulta o campo 'CODPARCSECRECEST' da UF da cidade do parceiro.
	 *
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static BigDecimal getParceiroGNRE(DynamicVO cabVO) throws Exception{

		DynamicVO empVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// No GNRE partner is returned when the TOP or the financial company does not generate
		// GNRE, or when both ST values are zero.
		if (!topVO.asBoolean("GERAGNRE") || !empVO.asBoolean("GERAGNRE") || (cabVO.asDouble("VLRSUBST") == 0 && cabVO.asDouble("VLRSTEXTRANOTATOT") == 0)){
			return BigDecimal.ZERO;
		}

		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT UFS.CODPARCSECRECEST ");
			sql.appendSql("FROM TGFPAR PAR ");
			sql.appendSql(", TSICID CID ");
			sql.appendSql(", TSIUFS UFS ");
			sql.appendSql("WHERE PAR.CODPARC = ? ");
			sql.appendSql("AND CID.CODCID = PAR.CODCID ");
			sql.appendSql("AND UFS.CODUF = CID.UF ");
			sql.addParameter(cabVO.getProperty("CODPARC"));

			ResultSet rset = sql.executeQuery();
			if (rset.next()){
				// A null CODPARCSECRECEST becomes zero. A partner with no row also ends in zero
				// below.
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPARCSECRECEST"));
			}
		}finally{
			// The session is closed even when the method returns from inside the try.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * M?todo nem c?digo de Parceiro nem c?digo de Local
	 * 
	 * @param data
	 * @param codProd
	 * @param finalidade
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codProd = codProd;
		params.finalidade = 1;
		params.codParc = BigDecimal.ZERO;
		params.codEmp = BigDecimal.ONE;

		return getPercentualPromocao(params);
	}

	/**
	 * M?todo nem c?digo de Parceiro nem c?digo de Local. Necess?rio para buscar promo??o por Tipo de Neg?cio.
	 *
	 * @param data
	 * @param codProd
	 * @param finalidade
	 * @param tgfTPV
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade, DynamicVO tgfTPV) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codProd = codProd;
		params.finalidade = 1;
		params.codParc = BigDecimal.ZERO;
		params.codEmp = BigDecimal.ONE;
		params.tpvVO = tgfTPV;

		return getPercentualPromocao(params);

	}

	/**
	 * M?todo que recupera o maior percentual de desconto promocional utilizando c?digo de parceiro e de localidade
	 * 
	 * @param data
	 * @param codParc
	 * @param codProd
	 * @param codEmp
	 * @param codLocal
	 * @param finalidade
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, int finalidade) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codParc = codParc;
		params.codProd = codProd;
		params.codEmp = codEmp;
		params.codLocal = codLocal;
		params.finalidade = finalidade;

		return getPercentualPromocao(params);
	}

	/**
	 * M?todo que recupera o maior percentual de desconto promocional utilizando c?digo de parceiro e de localidade
	 *
	 * @param data
	 * @param codParc
	 * @param codProd
	 * @param codEmp
	 * @param codLocal
	 * @param finalidade
	 * @param tgfTPV
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codParc = codParc;
		params.codProd = codProd;
		params.codEmp = codEmp;
		params.codLocal = codLocal;
		params.finalidade = finalidade;
		params.tpvVO = tgfTPV;

		return getPercentualPromocao(params);
	}

	/**
	 * Método que recupera o maior percentual de desconto promocional usando parceiro, empresa e vendedor da nota.
	 *
	 * @param notaVO
	 * @param data
	 * @param codProd
	 * @param codLocal
	 * @param finalidade
	 * @param tgfTPV
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(DynamicVO notaVO, Timestamp data, BigDecimal codProd, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV) throws Exception{
		ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();
		params.data = data;
		params.codParc = notaVO.asBigDecimalOrZero("CODPARC");
		params.codProd = codProd;
		params.codEmp = notaVO.asBigDecimalOrZero("CODEMP");
		params.codLocal = codLocal;
		params.finalidade = finalidade;
		params.codVend = notaVO.asBigDecimalOrZero("CODVEND");
		params.tpvVO = tgfTPV;

		return getPercentualPromocao(params);
	}

	/**
	 * Método que recupera o maior percentual de desconto promocional utilizando os parâmetros passados
	 *
	 *
	 * @return Percentual de Desconto Promocional
	 * @throws Exception
	 */
	public static DescontoPromocao getPercentualPromocao(ParametrosPercentualPromocao params) throws Exception{
		JdbcWrapper jdbc = null;
		DescontoPromocao result = new DescontoPromocao();
		try{
			// The result starts with zero value and local, so a caller gets a zero discount when
			// no promotion row matches.
			result.valor = BigDecimalUtil.ZERO_VALUE;
			result.codLocal = BigDecimalUtil.ZERO_VALUE;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			boolean habilitaDescPromoPorLocal = MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.local");
			boolean habilitaDescPromoPorVol = MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume");

			boolean habilitaDescPromoPorControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");

			validarDescontosGrandesCargas();

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.getCodProd() });

			DynamicVO parcVO = null;

			// The partner is only loaded for a non-zero code. Without it GRUPODESCPARC is bound as
			// an empty string.
			if (BigDecimalUtil.getValueOrZero(params.getCodParc()).intValue() != 0){
				parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { params.getCodParc() });
			}

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.loadSql(ComercialUtils.class, "queTGFDES.sql");

			// The same parameter is read again in posicionaMaiorDescontoPromocao, so the
			// uncommented SQL block and the row selection there stay in step.
			if (MGECoreParameter.getParameterAsBoolean("mge.usar.maior.desconto.promocional")){
				sql.removeSQLComment("MAIOR_DESCONTO_PROMOCIONAL");
			}

			// Operação com moeda estrangeira na TOP da nota
			DynamicVO cabVO = null;
			if (params != null && params.getNuNota() != null)
			{
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", params.getNuNota());
				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				// The foreign currency block is only enabled when a note number is given and the
				// note's TOP has OPERCOMMOEDA = 'S'.
				if (topVO != null && "S".equals(topVO.asString("OPERCOMMOEDA")))
					sql.removeSQLComment("$OPERACAO_MOEDA$");
			}

			sql.setNamedParameter("DT", params.getData());
			sql.setNamedParameter("CODEMP", params.getCodEmp());
			sql.setNamedParameter("CODPARC", params.getCodParc());
			sql.setNamedParameter("CODPROD", params.getCodProd());

			// The user's company is only bound when someone is logged in and the parameters allow
			// it. Otherwise zero is bound.
			if (AuthenticationInfo.getCurrentOrNull() != null && params.permiteEmpresaDoUsuario){
				sql.setNamedParameter("CODEMPUSU", BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUsuVO().getCODEMP()));
			}else{
				sql.setNamedParameter("CODEMPUSU", BigDecimal.ZERO);
			}

			//Busca os descontos promocionais de acordo com a tabela de preço
			BigDecimal codTab = params.getCodTab();

			if (codTab == null){
				if (params.getNutab() != null){
					// The table code is cached per transaction, keyed by nutab and partner. ZERO
					// is cached when no row is found, so later calls in the same transaction skip
					// the query.
					String cacheKey = "ComercialUtils.getPercentualPromocao:" + params.getNutab() + ":" + params.getCodParc();

					JapeSession.TXCacheEntry ce = JapeSession.getFromTXCache(cacheKey);
					if (ce == null){
						NativeSql sqlCodTab = new NativeSql(jdbc);

						// A nutab of zero means the partner's own table, read from TGFPAR joined
						// with TGFCPL. Any other value is looked up in TGFTAB.
						if (params.getNutab().intValue() == 0){
							sqlCodTab.appendSql(" SELECT");
							sqlCodTab.appendSql("    PAR.CODTAB");
							sqlCodTab.appendSql(" FROM TGFCPL CPL, TGFPAR PAR");
							sqlCodTab.appendSql(" WHERE");
							sqlCodTab.appendSql("    PAR.CODPARC = :CODPARC");
							sqlCodTab.appendSql("    AND CPL.CODPARC = PAR.CODPARC");

							sqlCodTab.setNamedParameter("CODPARC", params.getCodParc());
						}else{
							sqlCodTab.appendSql(" SELECT CODTAB FROM TGFTAB WHERE NUTAB = :NUTAB");

							sqlCodTab.setNamedParameter("NUTAB", params.getNutab());
						}

						ResultSet rsetCodTab = sqlCodTab.executeQuery();
						if (rsetCodTab.next()){
							codTab = rsetCodTab.getBigDecimal(1);
						}else{
							codTab = BigDecimal.ZERO;
						}
						JapeSession.putOnTXCache(cacheKey, codTab);
					}else{
						codTab = (BigDecimal) ce.get();
					}
				}else{
					int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");

					BigDecimal codTipoVenda = params.getTpvVO() != null ? params.getTpvVO().asBigDecimal("CODTIPVENDA") : null;
					codTab = getCodTabelaPreco(params.getCodEmp(), params.getCodParc(), params.getCodVend(), codTipoVenda, params.getCodLocal(), params.getData(), tipTabPreco);
				}
				// codTab is never null after this point. Zero sends the price lookup below to
				// obtemPrecoTabelaZero.
				codTab = BigDecimalUtil.getValueOrZero(codTab);
			}

			sql.setNamedParameter("CODTAB", codTab);

			// Finalidade 0 filters by the given local with 'V'. Finalidade 2 uses 'C' and
			// finalidade 1 or any other value uses 'A', both with local zero.
			if (params.getFinalidade() == 0){
				sql.setNamedParameter("CODLOCAL", params.getCodLocal());
				sql.setNamedParameter("FINALIDADE", "V");
			}else if (params.getFinalidade() == 2){
				sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
				sql.setNamedParameter("FINALIDADE", "C");
			}else{
				sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
				sql.setNamedParameter("FINALIDADE", "A");
			}

			// Each branch replaces the same placeholder in the SQL buffer. Because they are
			// chained with else-if, at most one local filter is written. With no local given and
			// finalidade 1, the placeholder is left as a comment.
			if (!BigDecimalUtil.isEmpty(params.getCodLocal()) && params.getFinalidade() == 1 && habilitaDescPromoPorLocal){
				StringUtils.replaceString("/* ${DESCONTO_POR_LOCAL} */",
						" AND (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'N' OR (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'S' AND DES.CODLOCAL = :CODLOCALDESC)) ", sql.getSqlBuf());

				sql.setNamedParameter("CODLOCALDESC", params.getCodLocal());
			}else if (params.getCodLocal() != null && params.getCodLocal().compareTo(BigDecimalUtil.ZERO_VALUE) == 0 && params.getFinalidade() == 2){
				StringUtils.replaceString("/* ${DESCONTO_POR_LOCAL} */",
						" AND (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'N' OR (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'S' AND EXISTS (SELECT TGFEST.CODLOCAL FROM TGFEST WHERE TGFEST.ATIVO = 'S' AND TGFEST.CODPROD = :CODPROD AND TGFEST.CODLOCAL = DES.CODLOCAL)))",
						sql.getSqlBuf());

				sql.setNamedParameter("CODPROD", params.getCodProd());
			}else if (params.getCodLocal() != null && params.getCodLocal().compareTo(BigDecimalUtil.ZERO_VALUE) == 0){
				StringUtils.replaceString("/* ${DESCONTO_POR_LOCAL} */", " AND (nullValue(DES.APLICDESCPORLOCAL, 'N') = 'N')", sql.getSqlBuf());
			}

			if (habilitaDescPromoPorVol){
				StringUtils.replaceString("/* ${DESCONTO_POR_VOLUME} */", " AND (DES.CODVOL = :CODVOL OR DES.CODVOL IS NULL )", sql.getSqlBuf());

				sql.setNamedParameter("CODVOL", params.getCodVol());
			}

			if (habilitaDescPromoPorControle){
				// C?digo faz parte da solu??o: com.utiliza.controle.
				if (params.getFinalidade() == 1 || params.getFinalidade() == 0){
					StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */",
							" AND ((nullValue(DES.USADESCCTRL, 'N') = 'S' AND DES.CONTROLE = :CONTROLE) OR DES.CONTROLE IS NULL) ", sql.getSqlBuf());
					sql.setNamedParameter("CONTROLE", StringUtils.getNullAsEmpty(params.controle));
					if (params.controle != null){
						StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */",
								" AND (DES.CONTROLE = :CONTROLE) ", sql.getSqlBuf());
						sql.setNamedParameter("CONTROLE", params.controle);
					}else{
						StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */",
								" AND (DES.CONTROLE IS NULL) ", sql.getSqlBuf());
					}
				}

				String controle = JapeSession.getPropertyAsString("mgecom.consultaprodutos.detalhespreco.controle");

				// A control equal to a single space counts as no control.
				if (params.getFinalidade() == 2 && controle != null && !controle.equals(" ")){
					StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */", " AND (DES.USADESCCTRL = 'S' AND DES.CONTROLE = :CONTROLE) ",
							sql.getSqlBuf());
					sql.setNamedParameter("CONTROLE", StringUtils.getNullAsEmpty(controle));
				}

				if (params.getFinalidade() == 2 && JapeSession.getPropertyAsBoolean("mgecom.vendaassistida.controle", false)){
					StringUtils.replaceString("/* ${DESCONTO_POR_CONTROLE} */", " AND (DES.CONTROLE IS NULL) ", sql.getSqlBuf());
				}
			}

			sql.setNamedParameter("GRUPODESCPARC", parcVO == null ? "" : StringUtils.getNullAsEmpty(parcVO.asString("ComplementoParc.GRUPODESCPARC")));
			sql.setNamedParameter("GRUPODESCPROD", StringUtils.getNullAsEmpty(prodVO.asString("GRUPODESCPROD")));

			BigDecimal codVend = BigDecimalUtil.getValueOrZero(params.getCodVend());
			sql.setNamedParameter("CODVEND", codVend);

			String grupoDescVend = "";
			if (codVend.intValue() != 0){
				try{
					DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", codVend);
					grupoDescVend = StringUtils.getNullAsEmpty(vendedorVO.asString("GRUPODESCVEND"));
				}catch (Exception e){}
			}

			sql.setNamedParameter("GRUPODESCVEND", grupoDescVend);

			// This price is the base used to turn monetary and sale price discounts into
			// percentages.
			PrecoTabela precoTabela = BigDecimalUtil.getValueOrZero(codTab).intValue() == 0? obtemPrecoTabelaZero(params.getCodProd(), null, params.getData(), null,
											null, params.getCodEmp()) : calculaPrecoTabela(codTab, params.getCodProd());

			DescontoPromocao descPromo = posicionaMaiorDescontoPromocao(sql, precoTabela.getValorVenda());
			descPromo = GestaoVerbaHelper.validaVinculoDescontoPromocional(descPromo, params.getCodProd());
			if (descPromo != null){
				result.nuPromocao = descPromo.getNuPromocao();
				result.liquidacao = descPromo.isLiquidacao();
				result.aplicaDescontoPorLocal = descPromo.isAplicaDescontoPorLocal();
				result.codVol = descPromo.getCodVol();

				//Desconto pode ser monetário, valor de venda ou percentual
				if (descPromo.getValor().doubleValue() > 0d){
					result.valor = descPromo.getValor();
					result.tipo = 0;
				}else if (descPromo.getValorVenda().doubleValue() > 0d){
					result.valorVenda = descPromo.getValorVenda();
					result.tipo = 2;
				}else{
					result.valor = descPromo.getPercentual();
					result.tipo = 1;
				}

				//Desconsidera o desconto quando o local da promoção não tem estoque
				if (params.getFinalidade() == 1){
					result.codLocal = descPromo.getCodLocal();
					if (result.codLocal.compareTo(BigDecimal.ZERO) != 0){
						ResultadoValidaEstoque ve = ComercialUtils.validaEstoque(params.getCodEmp(), result.codLocal, params.getCodProd(), "[TODOS]", null);
						if (ve.qtdEst.doubleValue() <= 0d){
							if(result.tipo == 2) result.tipo = 0;
							result.valor = BigDecimalUtil.ZERO_VALUE;
						}
					}
				}else{
					//Compara com o controle de Local
					if (result.aplicaDescontoPorLocal && habilitaDescPromoPorLocal){
						result.codLocal = descPromo.getCodLocal();
					}
				}
			}

			/* Desconto Promoção de acordo com Tipo de Neg?cio somente se n?o for compra */
			DescontoPromocao descProm = null;
			boolean ehCompra = false;
			if (cabVO != null) {
				String tipMov = cabVO.asString("TIPMOV");

				ehCompra = ehCompra(tipMov);
			}
			// A quantity discount is only looked for when the note is not a purchase, a sale type
			// was given and a promotion was found. When one exists, it overwrites value, local and
			// type.
			if(!ehCompra){		
			
				if (params.getTpvVO() != null && result.nuPromocao != null){
					descProm = temDescontoPorQuantidade(result.nuPromocao, params, 1);
				}
			
				if (descProm != null && descProm.isDescontoPorQuantidade()){
					result.valor = descProm.getValor();
					result.codLocal = descProm.getCodLocal();
					result.descontoPorQuantidade = descProm.isDescontoPorQuantidade();
					result.tipo = descProm.getTipo();
				}
			}
		}finally{
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	/**
	 * Calcula o preço do produto na tabela de preço vigente na data de hoje.
	 * @param codTab
	 * @param codProd
	 * @return
	 * @throws Exception
	 */
	private static PrecoTabela calculaPrecoTabela(BigDecimal codTab, BigDecimal codProd) throws Exception{
		PrecoTabela precoTabela = new PrecoTabela();

		// The price comes from the table in force today, not on the date passed in params.
		Timestamp dataVigor = new Timestamp(TimeUtils.getToday());
		precoTabela.setNuTab(ComercialUtils.getNumeroUnicoTabela(dataVigor, codTab));
		precoTabela.setValorVenda(ComercialUtils.obtemPreco2(precoTabela.getNuTab(), codProd, null));

		return precoTabela;
	}

	/**
	 * Walks the discount rows. When mge.usar.maior.desconto.promocional is off, only the first row
	 * is kept, so the query's row order decides. When it is on, every row is read and the one with
	 * the highest percentage wins, after monetary and sale price discounts are turned into
	 * percentages of precoProd.
	 */
	private static DescontoPromocao posicionaMaiorDescontoPromocao(NativeSql sql, BigDecimal precoProd) throws Exception{
		ResultSet rset = null;
		DescontoPromocao descRetornado = null;
		try{
			rset = sql.executeQuery();

			while (rset.next()){
				DescontoPromocao descPromo = new DescontoPromocao();

				descPromo.setCodTab(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODTAB")));
				descPromo.setValor(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC")));
				descPromo.setPercentual(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCENTUAL")));
				descPromo.setValorVenda(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDA")));
				descPromo.setCodLocal(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODLOCAL")));
				descPromo.setNuPromocao(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUPROMOCAO")));
				descPromo.setLiquidacao("S".equals(rset.getString("LIQUIDACAO")));
				descPromo.setAplicaDescontoPorLocal("S".equals(rset.getString("APLICDESCPORLOCAL")));
				descPromo.setCodVol(rset.getString("CODVOL"));

				if (!MGECoreParameter.getParameterAsBoolean("mge.usar.maior.desconto.promocional")){
					descRetornado = descPromo;
					break;
				}else{
					if (descRetornado == null){
						descRetornado = descPromo;
					}
				}

				if (descPromo.getValor().doubleValue() > 0d){
					//Convertendo o desconto em valor para percentual para ser comparado com o desconto em percentual	
					BigDecimal percentual = descPromo.getValor().multiply(BigDecimal.valueOf(100L)).divide(precoProd, 2, RoundingMode.HALF_UP);
					descPromo.setPercentual(percentual);
				}

				if (descPromo.getValorVenda().doubleValue() > 0d){
					//Convertendo o valor de venda em percentual para ser comparado com o desconto em percentual	
					BigDecimal percentual = precoProd.subtract(descPromo.getValorVenda()).multiply(BigDecimal.valueOf(100L)).divide(precoProd, 2, RoundingMode.HALF_UP);
					descPromo.setPercentual(percentual);
				}

				// The comparison is strict, so on a tie the earlier row stays. The first row is
				// compared against itself.
				if (descPromo.getPercentual().doubleValue() > descRetornado.getPercentual().doubleValue()){
					descRetornado = descPromo;
				}
			}

		}finally{
			JdbcUtils.closeResultSet(rset);
		}

		return descRetornado;
	}

    /**
     * IPI data chosen per company by getIpiPorEmpresa. cstIpi and enqIpi come from the entry or
     * the exit fields depending on the TOP.
     */
    public static class IpiPorEmpresa {
        public boolean    temIpi;
        public BigDecimal cstIpi;
        public BigDecimal enqIpi;
    }

    /**
     * Quantity totals of a note's items split into services, products and the 'M' usage.
     */
    public static class ResumoItensNota {
        private double qtdMPs;
        private double qtdProdutos;
        private double qtdServicos;
        public double getQtdMPs() {
            return qtdMPs;
        }
        public double getQtdProdutos() {
            return qtdProdutos;
        }
        public double getQtdServicos() {
            return qtdServicos;
        }
        public void setQtdMPs(final double qtdMPs) {
            this.qtdMPs = qtdMPs;
        }
        public void setQtdProdutos(final double qtdProdutos) {
            this.qtdProdutos = qtdProdutos;
        }
        public void setQtdServicos(final double qtdServicos) {
            this.qtdServicos = qtdServicos;
        }
    }

	/**
	 * Throws whenever both parameters are enabled together.
	 */
	protected static void validarDescontosGrandesCargas() throws Exception{
		if(((Boolean)MGECoreParameter.getParameter("com.descontos.para.grandes.cargas")).booleanValue() && ((Boolean)MGECoreParameter.getParameter("com.validar.descontos.grandes.cargas")).booleanValue()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02668", new IllegalArgumentException(I18nServerSideBundle.getString("recursoUtizaDescNaoImpl", ComercialUtils.class)));
		}
	}

    public static Timestamp getPrimeiroVencimento(final BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            // Obtém Jdbc do banco de dados
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            // Define parâmetro
            NativeSql nativeSql = new NativeSql(jdbcWrapper);
            nativeSql.addParameter(nuNota);

            // SQL que traz o menor vencimento da nota diferente da data de negociação.
            final StringBuffer sql = new StringBuffer();
            sql.append("SELECT MIN(DTVENC) AS DTVENC ");
            sql.append("FROM TGFFIN ");
            sql.append("WHERE NUNOTA = ? ");
            // Installments due on the negotiation date itself are left out of the minimum.
            sql.append("AND DTVENC <> DTNEG ");

            // An aggregate without GROUP BY returns one row even when nothing matches, so a note
            // with no qualifying installment returns null.
            ResultSet rset = nativeSql.executeQuery(sql);
            Timestamp primeiroVenc = null;
            if (rset.next()) {
                primeiroVenc = rset.getTimestamp("DTVENC");
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02669", new IllegalArgumentException(I18nServerSideBundle.getString("notaNaoExiste", ComercialUtils.class)));
            }

            return primeiroVenc;

        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static String getProvisao(final DynamicVO topVO, final DynamicVO cabVO) throws Exception {
        final Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
        // For PDV web origin only the TOP's TIPATUALFIN decides. The movement type and status
        // checks below are not applied.
        if (isFromPDVWeb) {
            if ("P".equals(topVO.asString("TIPATUALFIN"))) {
                return "S";
            }
            return "N";
        }
        if ("P".equals(topVO.asString("TIPATUALFIN"))) {
            return "S";
        }

        // TIPMOV found in "C-D-V" with a status other than "L" is provisional.
        if (("C-D-V".indexOf(cabVO.asString("TIPMOV")) > -1) && !"L".equals(cabVO.asString("STATUSNOTA"))) {
            return "S";
        }

        return "N";
    }

    public static BigDecimal getProximoNumeroAcertoFrete(final EntityFacade dwfFacade) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            final EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");
            jdbc = finDAO.buildJdbcWrapper();
            final TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
            keyGen.setUseTxLock(true);
            return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
        } finally {
            // jdbc stays null if getDAOInstance or buildJdbcWrapper throws, so the close is
            // guarded.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * configEstoque keys are all optional. Reserves are subtracted only when subtrairReservas is
     * the String "true", and null or empty empresas or locais apply no restriction. The result is
     * null when no TGFEST row matches, because SUM yields null.
     */
    public static BigDecimal getQtdEstoque(final BigDecimal codProd, final Map<String, Object> configEstoque, final NativeSql nativeSql) throws Exception {
        final boolean subtrairReservas = "true".equals(configEstoque.get("subtrairReservas"));
        final EntityDAO.CompiledCriteria compiledFilterEstoque = (EntityDAO.CompiledCriteria) configEstoque.get("compiledFilterEst");
        final Collection<BigDecimal> empresas = (Collection<BigDecimal>) configEstoque.get("empresas");
        final Collection<BigDecimal> locais = (Collection<BigDecimal>) configEstoque.get("locais");

        String from = null;
        String where = null;
        Collection<Object> paramsFiltro = null;
        if (compiledFilterEstoque != null) {
            from = compiledFilterEstoque.getFrom();
            where = compiledFilterEstoque.getWhere();
            paramsFiltro = compiledFilterEstoque.getParams();
        }

        final StringBuffer sqlEstoque = new StringBuffer();
        final Collection<Object> params = new ArrayList<Object>();
        sqlEstoque.append(" SELECT");
        if (subtrairReservas) {
            sqlEstoque.append(" SUM(TGFEST.ESTOQUE - TGFEST.RESERVADO)");
        } else {
            sqlEstoque.append(" SUM(TGFEST.ESTOQUE)");
        }
        sqlEstoque.append(" FROM");
        sqlEstoque.append(" \tTGFEST TGFEST");
        // The filter's FROM is appended directly after the TGFEST alias, so it must carry its own
        // leading separator or join.
        if (from != null) {
            sqlEstoque.append(from);
        }
        sqlEstoque.append(" WHERE");
        sqlEstoque.append(" \tTGFEST.CODPROD = ?");
        params.add(codProd);
        if ((empresas != null) && (empresas.size() > 0)) {
            sqlEstoque.append(" AND TGFEST.CODEMP IN(");
            int indice = 0;
            for (final BigDecimal codEmp : empresas) {
                if (indice == 0) {
                    sqlEstoque.append("?");
                } else {
                    sqlEstoque.append(",?");
                }
                params.add(codEmp);
                indice++;
            }
            sqlEstoque.append(") ");
        }
        if ((locais != null) && (locais.size() > 0)) {
            sqlEstoque.append(" AND TGFEST.CODLOCAL IN(");
            int indice = 0;
            for (final BigDecimal codLocal : locais) {
                if (indice == 0) {
                    sqlEstoque.append("?");
                } else {
                    sqlEstoque.append(",?");
                }
                params.add(codLocal);
                indice++;
            }
            sqlEstoque.append(") ");
        }
        // The filter's WHERE comes last, so its parameters are added after codProd, the companies
        // and the locations. That order must match the placeholders.
        if (where != null) {
            sqlEstoque.append(" AND ").append(where);
        }
        if (paramsFiltro != null) {
            params.addAll(paramsFiltro);
        }

        // nativeSql belongs to the caller and may still hold parameters from earlier calls.
        nativeSql.cleanParameters();
        nativeSql.addParameter(params);
        final ResultSet rs = nativeSql.executeQuery(sqlEstoque.toString());
        if (rs.next()) {
            return rs.getBigDecimal(1);
        }

        return null;
    }

    public static BigDecimal getQtdVol(BigDecimal nuNota, EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        double result = 0;

        try {
            sql = new NativeSql(jdbcWrapper);

            int paramQtdVolumePor = ((BigDecimal) MGECoreParameter.getParameter("com.soma.qtd.volume")).intValue();

            // The com.soma.qtd.volume parameter picks the counting rule. 0 sums quantities, 1
            // converts units per item, 2 and 3 round up by package size per product group or per
            // product, and 4 sums QTDVOL of the linked origin notes. Items with USOPROD D or S or
            // SEQUENCIA of zero or less are excluded.
            switch (paramQtdVolumePor) {
                case 0:
                    sql.appendSql("SELECT SUM(ITE.QTDNEG) AS QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    break;

                case 1:
                    sql.appendSql("SELECT PRO.CODPROD, PRO.CODVOL AS PROVOL, ITE.CODVOL, ITE.QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql(", TGFPRO PRO ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                    break;

                case 2:
                    sql.appendSql("SELECT PRO.CODGRUPOPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql(", TGFPRO PRO ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                    sql.appendSql("GROUP BY PRO.CODGRUPOPROD, PRO.QTDEMB ");
                    break;

                case 3:
                    sql.appendSql("SELECT PRO.CODPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
                    sql.appendSql("FROM TGFITE ITE ");
                    sql.appendSql(", TGFPRO PRO ");
                    sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
                    sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
                    sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
                    sql.appendSql("GROUP BY PRO.CODPROD, PRO.QTDEMB ");
                    break;

                case 4:
                    sql.appendSql("SELECT SUM(C.QTDVOL) ");
                    sql.appendSql("FROM TGFCAB C ");
                    sql.appendSql("WHERE ");
                    // Links where a note points to itself are excluded, so its own QTDVOL is not
                    // counted.
                    sql.appendSql("EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA AND V.NUNOTA <> V.NUNOTAORIG)");
                    break;
            }

            sql.setNamedParameter("NUNOTA", nuNota);

            rset = sql.executeQuery();

            switch (paramQtdVolumePor) {
                case 0:
                    if (rset.next()) {
                        result = rset.getDouble(1);
                    }
                    break;

                case 1:
                    result = somaVolAlt(rset, dwfEntityFacade);
                    break;

                case 2:
                case 3:
                    result = somaEmb(rset);
                    break;

                case 4:
                    if (rset.next()) {
                        result = rset.getDouble(1);
                    }
                    break;
            }

        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }

        // The total is rounded to a whole number of volumes.
        return BigDecimalUtil.getRounded(result, 0);
    }

    private static double somaVolAlt(final ResultSet qtdVolRset, final EntityFacade dwfEntityFacade) throws Exception {
        double result = 0;

        Integer decVOA = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();
        MathContext mathCtxVOA = decVOA != null ? new MathContext(decVOA, RoundingMode.HALF_UP) : mathCtx;

        while (qtdVolRset.next()) {

            // An item already in the product's base unit adds its quantity rounded up, so 2.3 adds
            // 3. Otherwise it is converted through every matching VolumeAlternativo row. If there
            // is no such row the item adds nothing, and if there are several each one adds.
            if (qtdVolRset.getString("PROVOL").equals(qtdVolRset.getString("CODVOL"))) {
                result = result + Math.ceil(qtdVolRset.getDouble("QTDNEG"));
            } else {
                final Collection<?> volumesAlternativos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? and this.CODVOL = ?", new Object[] { qtdVolRset.getBigDecimal("CODPROD"), qtdVolRset.getString("CODVOL") }));
                final Iterator<?> ite = volumesAlternativos.iterator();
                while (ite.hasNext()) {
                    final DynamicVO voaVO = (DynamicVO) ite.next();

                    // Converte a quantidade negociada pelo volume alternativo
                    ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
                    conversor.configurarPeloVolumeAlternativoVO(voaVO);
                    BigDecimal valor = conversor.converte(qtdVolRset.getBigDecimal("QTDNEG"), false, UnidadeProdutoUtils.getDecimaisVOA());
                    result = result + valor.doubleValue();
                }
            }
        }

        return result;
    }

    /**
     * Adds one rounded-up package count per row. For example 25 units with QTDEMB 12 gives
     * ceil(2.08) = 3. When QTDEMB is zero or less the raw quantity is rounded up instead.
     */
    private static int somaEmb(final ResultSet qtdVolRset) throws Exception {
        int result = 0;

        while (qtdVolRset.next()) {
            if (qtdVolRset.getInt("QTDEMB") > 0) {
                result = (int) (result + Math.ceil(qtdVolRset.getDouble("QTDNEG") / qtdVolRset.getInt("QTDEMB")));
            } else {
                result = (int) (result + Math.ceil(qtdVolRset.getDouble("QTDNEG")));
            }
        }

        return result;
    }

    /**
     * Totals quantities of a note's items by USOPROD. A null nuNota returns all zeros without
     * opening a connection.
     */
    public static ResumoItensNota getResumoItensNota(BigDecimal nuNota) throws Exception{
        JdbcWrapper jdbc = null;
        try{
            ResumoItensNota result = new ComercialUtils.ResumoItensNota();
            if(nuNota != null){
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT"); 
                // A null USOPROD is treated as 'V', so such items count as products.
                sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'S' THEN ITE.QTDNEG ELSE 0 END) AS QTDSERV,");
                sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') NOT IN ('S','M') THEN ITE.QTDNEG ELSE 0 END) AS QTDPROD,");
                sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'M' THEN ITE.QTDNEG ELSE 0 END) AS QTDMP");
                sql.appendSql(" FROM TGFITE ITE");
                sql.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODPROD)");
                sql.appendSql(" WHERE ITE.NUNOTA = ?" );
                sql.addParameter(nuNota);
                ResultSet rset = sql.executeQuery();
                if(rset.next()){
                    result.qtdServicos = rset.getDouble(1);
                    result.qtdProdutos = rset.getDouble(2);
                    result.qtdMPs = rset.getDouble(3);
                }
            }
            return result;
        }finally{
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns null when the product has no per-company info, or when the relevant flag is null or
     * "C". A null codEmp is looked up as company 0.
     */
    public static IpiPorEmpresa getIpiPorEmpresa(final BigDecimal codProd, final BigDecimal codEmp, final boolean topAtualizaLivroEntrada) throws Exception {
        IpiPorEmpresa ipi = null;
        InfoProdutoEmpresaParam param = new InfoProdutoEmpresaParam();
        param.tipo = 5;
        param.codEmp = BigDecimalUtil.getValueOrZero(codEmp).intValue();
        param.codProd = codProd;
        param.usarImpostosPorEmpresa = true;
        InfoProdutoEmpresa infoProdutoEmpresa = (InfoProdutoEmpresa) getInfoProdutoEmpresa(param);
        // Produtos sem informações por empresa não possuem IPI
        if (infoProdutoEmpresa != null) {
            // Se entrada verifica o IPI de compra, senão o de venda
        	String temIPI = topAtualizaLivroEntrada ? infoProdutoEmpresa.temIpiCompra : infoProdutoEmpresa.temIpiVenda;
            // Se for diferente de 'C' então tem IPI
            if (temIPI != null && !"C".equals(temIPI)) {
                // Any flag other than null or "C" yields an object, but temIpi is only true for
                // "S". The CST and enquadramento codes default to zero.
                ipi = new IpiPorEmpresa();
                // Só muda para S se com certeza tem IPI.
                if ("S".equals(temIPI)) {
                    ipi.temIpi = true;
                }
                // Quando dá saída o IPI do produto é guardado nos campos
                // CSTIPISAI e CODENQIPISAI e quando dá entrada é guardado nos
                // campos CSTIPIENT e CODENQIPIENT
                ipi.cstIpi = BigDecimalUtil.getValueOrZero(((topAtualizaLivroEntrada) ? infoProdutoEmpresa.cstIpiEnt : infoProdutoEmpresa.cstIpiSai));
                ipi.enqIpi = BigDecimalUtil.getValueOrZero(((topAtualizaLivroEntrada) ? infoProdutoEmpresa.codEnqIpiEnt : infoProdutoEmpresa.codEnqIpiSai));
            }
        }

        return ipi;
    }

    public static BigDecimal getSaldoEstoque(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String atuEst, String controle, BigDecimal codParc, Date data) throws Exception {
        // Blank inputs get defaults: atuEst becomes "B", controle becomes "*" and a null codParc
        // becomes zero.
        if(StringUtils.getEmptyAsNull(atuEst) == null){
            atuEst = "B";
        }

        if(StringUtils.getEmptyAsNull(controle) == null){
            controle = "*";
        }

        if(codParc == null){
            codParc = BigDecimal.ZERO;
        }

        // Each flag is set when atuEst occurs in its list: "A" sets both, "R" only reserva, "B"
        // only estoque. The default "B" therefore counts physical stock without reserves.
        boolean reserva = "R-A".indexOf(atuEst) > -1;
        boolean estoque = "B-A".indexOf(atuEst) > -1;

        NativeSql nativeSql = new NativeSql(jdbc);
        nativeSql.loadSql(ComercialUtils.class, "queEst.sql");
        nativeSql.setNamedParameter("CODEMP", codEmp);
        nativeSql.setNamedParameter("CODLOCAL", codLocal);
        nativeSql.setNamedParameter("CODPROD", codProd);
        nativeSql.setNamedParameter("CODPARC", codParc);
        nativeSql.setNamedParameter("CONTROLE", controle);

        //Seleciona o valor do atual estoque de acordo com a cláusula e parâmetros do objeto nativeSql.
        ResultSet rs = nativeSql.executeQuery();

        BigDecimal saldo = BigDecimal.ZERO;
        if (rs.next()){
            BigDecimal valorReserva = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESERVADO"));
            BigDecimal valorEstoque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE"));

            // With both flags set the balance is stock minus reserved, for example 100 - 30 = 70.
            // With only reserva it is the reserved amount, and otherwise plain stock.
            if(reserva && estoque) {
                saldo = valorEstoque.subtract(valorReserva);
            }else if (reserva) {
                saldo = valorReserva;
            }else {
                saldo = valorEstoque;
            }
        }

        // The buffer still holds queEst.sql. Without clearing it, queEstMov.sql would be appended
        // to the first statement.
        nativeSql.getSqlBuf().setLength(0);
        nativeSql.loadSql(ComercialUtils.class, "queEstMov.sql");
        // This drops the named parameters bound for the first query before the second set is
        // bound.
        nativeSql.cleanParameters();

        if(jdbc.getDialect() == 0){
            nativeSql.removeSQLComment("ORACLE");
        }else{
            nativeSql.removeSQLComment("SQLSERVER");
        }

        // The date 120 days before data is bound as DTMOV60, so the movement query sees a window
        // ending at DTESTOQUE.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(data);
        cal.add(Calendar.DATE, -120);

        nativeSql.setNamedParameter("CODEMP", codEmp);
        nativeSql.setNamedParameter("CODLOCAL", codLocal);
        nativeSql.setNamedParameter("CODPROD", codProd);
        nativeSql.setNamedParameter("CODPARC", codParc);
        nativeSql.setNamedParameter("CONTROLE", controle);
        nativeSql.setNamedParameter("DTESTOQUE", new Timestamp(data.getTime()));
        // Under the default "B" both flags are bound as "N"; "R" binds "S"/"S" and "A" binds
        // "N"/"S".
        nativeSql.setNamedParameter("RESERVANAO", estoque ? "N" : "S");
        nativeSql.setNamedParameter("RESERVASIM", reserva ? "S" : "N");
        nativeSql.setNamedParameter("DTMOV60", new Timestamp(cal.getTime().getTime()));
        nativeSql.setNamedParameter("INICIOCONTEST", MGECoreParameter.getParameter("com.inicio.numeracao.controle.estoque"));

        //Seleciona (diminuindo) o consumo do período.
        rs = nativeSql.executeQuery();
        if (rs.next()){
            // The quantity moved in the window is subtracted from the balance read by the first
            // query.
            saldo = saldo.subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDNEG")));
        }

        return saldo;
    }

	/**
	 * Representa um tipo de movimento relacionado a permissionamento.
	 */
	public static class TipoMovimentoAccess
	{
		
		public static final String SIGLA_IMPRIMIR = "Imprimir";
		
		/**
		 * Autoriza&ccedil;&atilde;o referente ao tipo de movimento.
		 */
		private MGEAuthorizationManager.MGEResourceAuthorization authorization;
		
		/**
		 * Refer&ecirc;ncia do tipo de movimento.
		 */
		private TipoMovimento tipMov;
		
		/**
		 * Construtor com par&acirc;metro.
		 * @param tipMov Tipo de movimento a ser utilizado.
		 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
		 * @throws Exception Em caso de falha ao obter a autoriza&ccedil;&atilde;o.
		 */
		public TipoMovimentoAccess(TipoMovimento tipMov, BigDecimal codUsu) throws Exception
		{
			this.tipMov = tipMov;
			
			// The authorization stays null when the type has no resource ID or no user is given,
			// so getAuthorization() may return null.
			if ((tipMov.getResourceID() != null) && (codUsu != null))
			{
				this.authorization = MGEAuthorizationManager.getMGEResourceAuthorization( tipMov.getResourceID(), codUsu );
			}
		}
		
		/**
		 * Retorna a autoriza&ccedil;&atilde;o referente ao tipo de movimento.
		 * @return Autoriza&ccedil;&atilde;o referente ao tipo de movimento.
		 */
		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization()
		{
			return this.authorization;
		}
		
		/**
		 * Retorna o tipo de movimento.
		 * @return Tipo de movimento.
		 */
		public TipoMovimento getTipoMovimento()
		{
			return this.tipMov;
		}
	}

	/**
	 * Retorna a taxa definida no tipo de negocia&ccedil;&atilde;o ou na tabela TGFTAX,
	 * independentemente do tipo de calculo que est&aacute; relacionado.
	 * @param codProduto C&oacute;digo do produto que se deseja obter <code>taxaJuro</code>.
	 * @param codTipoNegociacao C&oacute;digo do tipo de negocia&ccedil;&atilde;o do qual extrair a taxa.
	 * @return Taxa referente ao tipo de negocia&ccedil;&atilde;o dado em valor numutable [0;1].
	 * @throws Exception
	 */
	public static BigDecimal getTaxaEspecialTipoNegociacao(BigDecimal codProduto, BigDecimal codTipoNegociacao) throws Exception
	{
		JdbcWrapper jdbc = null;
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;
		
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// When temTaxaAlguma() is false, no query runs and the result stays zero.
			if (temTaxaAlguma())
			{
				NativeSql queTPVTaxa = new NativeSql( jdbc );
				
				queTPVTaxa.appendSql( " SELECT CAST(1 AS INTEGER) AS ORDEM, TAXAJURO * 1.0 AS TAXA" );
				queTPVTaxa.appendSql( " FROM TGFTAX" );
				queTPVTaxa.appendSql( " WHERE CODTIPVENDA = :CODTIPVENDA" );
				queTPVTaxa.appendSql( " AND CODPROD = :CODPROD" );
				queTPVTaxa.appendSql( " UNION" );
				queTPVTaxa.appendSql( " SELECT CAST(2 AS INTEGER) AS ORDEM, TAXG.TAXA * 1.0 AS TAXA" );
				queTPVTaxa.appendSql( " FROM TGFPRO PRO, TGFTAXG TAXG" );
				queTPVTaxa.appendSql( " WHERE PRO.CODPROD = :CODPROD" );
				queTPVTaxa.appendSql( " AND TAXG.CODTIPVENDA = :CODTIPVENDA" );
				queTPVTaxa.appendSql( " AND TAXG.CODGRUPOPROD = PRO.CODGRUPOPROD" );
				// ORDEM 1 is the product-specific rate from TGFTAX and ORDEM 2 is the product
				// group rate from TGFTAXG. Sorting on it makes the product rate win, and only the
				// first row is read.
				queTPVTaxa.appendSql( " ORDER BY 1" );
				
				queTPVTaxa.setNamedParameter( "CODTIPVENDA", codTipoNegociacao );
				queTPVTaxa.setNamedParameter( "CODPROD", codProduto );
				
				ResultSet rset = queTPVTaxa.executeQuery();
				
				if (rset.next())
				{
					// Rates are stored as percentages, so 2.5 becomes 0.025.
					result = rset.getBigDecimal( "TAXA" ).divide( BigDecimal.valueOf( 100L ), ComercialUtils.mathCtx );
				}
			}
			
			return result;
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * <p>
	 * Retorna a taxa definida no tipo de negocia&ccedil;&atilde;o, ou na tabela TGFTAX, seguindo o
	 * algoritmo de composi&ccedil;&atilde;o e prioridades de taxas e tipos de c&aacute;lculos.
	 * </p>
	 * @param codProduto C&oacute;digo do produto que se deseja obter <code>taxaJuro</code>.
	 * @param tipoNegociacaoVO VO de tipo de negocia&ccedil;&atilde;o.
	 * @return Taxa referente ao tipo de negocia&ccedil;&atilde;o dado em valor numutable [0;1].
	 * @throws Exception
	 */
	public static BigDecimal getTaxaTipoNegociacao(BigDecimal codProduto, DynamicVO tipoNegociacaoVO) throws Exception
	{
		BigDecimal taxa = JapeSession.getPropertyAsBigDecimal( "Taxa.juro.varios.tipos.negociacao" );
		
		// A value in the session property replaces every other source, including the TGFTAX,
		// TGFTAXG and TAXAJURO rates.
		if (taxa == null) //Se esta propriedade estiver setada, deve prevalecer sobre qualquer outra origem de taxa
		{
			taxa = getTaxaEspecialTipoNegociacao( codProduto, tipoNegociacaoVO.asBigDecimal( "CODTIPVENDA" ) );
			// A zero from TGFTAX or TGFTAXG, whether no row was found or the row held 0, falls
			// back to the negotiation type's TAXAJURO. A null TAXAJURO counts as 0, and 3 becomes
			// 0.03.
			if (taxa.doubleValue() == 0)
			{
				taxa = BigDecimalUtil.getValueOrZero( tipoNegociacaoVO.asBigDecimal( "TAXAJURO" ) ).divide( BigDecimalUtil.valueOf( 100L ), mathCtx );
			}
		}
		else
		{
			// The property is also a percentage and is scaled the same way.
			taxa = taxa.divide( BigDecimal.valueOf( 100L ), mathCtx );
		}
		
		return taxa;
	}

	/**
	 * Retorna o tipo de movimento origem baseado no destino.
	 * @param codTipMov Tipo de movimento destino.
	 * @return Tipo de movimento origem.
	 */
	public static String getTipMovOrigemPorTipMovDestino(String codTipMov)
	{
		// A destination type with no mapping gives "*", and so does a null code.
		String result = tipMovOrigemPorTipMovDestino.get(codTipMov);
		
		if (result == null)
		{
			result = "*";
		}
		
		return result;
	}

	/**
	 * Retorna o tipo de origem para c&oacute;pia dependendo do tipo de movimento da nota atual.
	 * @param tipMov Tipo de Movimento (TOP.TIPMOV)
	 * @return C&oacute;digo nominativo dos tipos de movimento na origem.
	 */
	private static String getTipMovOrig(String tipMov)
	{
		// The result is a list of quoted codes separated by commas. "V" and "D" share the same
		// origins, and any other value, including null, gives "*".
		String result = "*";
		
		if ("V".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if ("D".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if ("C".equals(tipMov))
		{
			result = "'O', 'C'";
		}
		else if ("E".equals(tipMov))
		{
			result = "'C'";
		}
		
		return result;
	}

	/**
	 * Recupera um tipo de movimento baseando-se no c&oacute;digo.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @return Tipo de movimento.
	 */
	public static TipoMovimento getTipoMovimento(String codTipMov)
	{
		return tipsMov.get( codTipMov );
	}

	/**
	 * Recupera o tipo de movimento baseando-se no c&oacute;digo com autoriza&ccedil;&atilde;o.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
	 * @return Tipo de movimento.
	 * @throws Exception 
	 */
	public static TipoMovimentoAccess getTipoMovimentoWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		// Null or empty codes are rejected before the lookup. Each of the three lookups registers
		// its own error codes.
		if (StringUtils.getEmptyAsNull( codTipMov ) == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02670", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "tipMovNaoInf", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		
		// A code missing from tipsMov is reported as not implemented and is never returned as
		// null.
		TipoMovimento tipMov = tipsMov.get( codTipMov );
		
		if (tipMov == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02671", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "autEspTipMov", ComercialUtils.class )
							+ codTipMov + I18nServerSideBundle.getString( "autEspTipMovNaoImpl", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		else
		{
			// A new TipoMovimentoAccess is built on every call, so the authorization is fetched
			// again each time.
			return new TipoMovimentoAccess( tipMov, codUsu );
		}
	}

	/**
	 * Recupera o tipo de movimento baseando-se no c&oacute;digo com autoriza&ccedil;&atilde;o.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
	 * @return Tipo de movimento.
	 * @throws Exception Em caso de exce&ccedil;&atilde;o ao recuperar o tipo de movimento.
	 */
	public static TipoMovimentoAccess getTipoMovimentoWebWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if (StringUtils.getEmptyAsNull( codTipMov ) == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02672", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "tipMovNaoInf", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		
		// Only codes present in tipsMovWeb are accepted here, even if tipsMov has them.
		TipoMovimento tipMov = tipsMovWeb.get( codTipMov );
		
		if (tipMov == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02673", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "autEspTipMov", ComercialUtils.class )
							+ codTipMov + I18nServerSideBundle.getString( "autEspTipMovNaoImpl", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		else
		{
			return new TipoMovimentoAccess( tipMov, codUsu );
		}
	}

	/**
	 * Recupera o tipo de movimento relacionado ao modulo financeiro baseando-se no c&oacute;digo com autoriza&ccedil;&atilde;o.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
	 * @return Tipo de movimento.
	 * @throws Exception Em caso de exce&ccedil;&atilde;o ao recuperar o tipo de movimento.
	 */
	public static TipoMovimentoAccess getTipoMovimentoCaixaWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if (StringUtils.getEmptyAsNull( codTipMov ) == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E07300", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "tipMovNaoInf", ComercialUtils.class ) ) ); //$NON-NLS-1$
		}
		
		// Only codes present in tipsMovCaixa are accepted here.
		TipoMovimento tipMov = tipsMovCaixa.get( codTipMov );
		
		if (tipMov == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E07301", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "autEspTipMov", ComercialUtils.class )
							+ codTipMov + I18nServerSideBundle.getString( "autEspTipMovNaoImpl", ComercialUtils.class ) ) ); //$NON-NLS-1$
		}
		else
		{
			return new TipoMovimentoAccess( tipMov, codUsu );
		}
	}

	/**
	 * Retorna o &uacute;ltimo tipo de negocia&ccedil;&atilde;o com a data menor do que a passada.
	 * @param codTipVenda C&oacute;digo do tipo de negocia&ccedil;&atilde;o a ser recuperado.
	 * @param dtRef Data que o tipo de negocia&ccedil;&atilde;o deve ser menor.
	 * @return VO do tipo de negocia&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda, Timestamp dtRef) throws Exception
	{
		// This takes the version with the greatest DHALTER strictly before dtRef, so a version
		// changed exactly at dtRef is excluded. codTipVenda is bound twice because the outer
		// filter and the subquery each use it.
		FinderWrapper finderTpv = new FinderWrapper( "TipoNegociacao",
				"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX( TPV.DHALTER ) FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = ? AND TPV.DHALTER < ?)",
				new Object[] { codTipVenda, codTipVenda, dtRef } );
		Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTpv );
		
		if (tpv.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ); //$NON-NLS-1$
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02674", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoNeg", ComercialUtils.class ) + codTipVenda + I18nServerSideBundle.getString( "naoEncDtMenor", ComercialUtils.class )+ sdf.format( dtRef ) + ".") ); //$NON-NLS-1$ 
		}
		
		// If several rows share that DHALTER, the first one the finder yields is returned.
		return (DynamicVO )tpv.iterator().next();
	}

	/**
	 * Retorna o &uacute;ltimo tipo de negocia&ccedil;&atilde;o.
	 * @param codTipVenda C&oacute;digo do tipo de negocia&ccedil;&atilde;o a ser recuperado.
	 * @return VO do tipo de negocia&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda) throws Exception
	{
		// This is the newest version, with no date limit.
		FinderWrapper finderTpv = new FinderWrapper( "TipoNegociacao",
				"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = this.CODTIPVENDA)",
				new Object[] { codTipVenda } );
		
		Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTpv );
		if (tpv.isEmpty())
		{
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02675", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoNegNaoEnc", ComercialUtils.class ) + codTipVenda ) ); //$NON-NLS-1$
		}
		
		return (DynamicVO )tpv.iterator().next();
	}

	/**
	 * Retorna o &uacute;ltimo tipo de opera&ccedil;&atilde;o com a data menor do que a passada.
	 * @param codTipOper C&oacute;digo do tipo de opera&ccedil;&atilde;o a ser recuperado.
	 * @param dtRef Data que o tipo de opera&ccedil;&atilde;o deve ser menor.
	 * @return VO do tipo de opera&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper, Timestamp dtRef) throws Exception
	{
		FinderWrapper finderTop = new FinderWrapper( "TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX( TPO.DHALTER ) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = ? AND TPO.DHALTER < ?)",
				new Object[] { codTipOper, codTipOper, dtRef } );
		Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTop );
		if (top.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ); //$NON-NLS-1$
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02676", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoOper", ComercialUtils.class ) + codTipOper + " " + I18nServerSideBundle.getString( "naoEncDtMenor", ComercialUtils.class ) + sdf.format( dtRef ) + ".") ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return (DynamicVO )top.iterator().next();
	}

	/**
	 * Retorna o &uacute;ltimo tipo de opera&ccedil;&atilde;o.
	 * @param codTipOper C&oacute;digo do tipo de opera&ccedil;&atilde;o a ser recuperado.
	 * @return VO do tipo de opera&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception
	{
		// No DHALTER filter is applied here. When several versions exist, the first one the finder
		// yields is returned.
		FinderWrapper finderTop = new FinderWrapper( "TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipOper } );
		Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTop );
		if (top.isEmpty())
		{
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02677", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoOperNaoEnc", ComercialUtils.class ) + codTipOper ) ); //$NON-NLS-1$
		}
		
		return (DynamicVO )top.iterator().next();
	}

	/**
	 * Recupera os tipos de movimento.
	 * @return Cole&ccedil;&atilde;o do tipos de movimento.
	 */
	public static Collection<TipoMovimento> getTiposMovimento() throws Exception
	{
		// This is the live values view of tipsMov, so removing from it removes the entry from the
		// map.
		return tipsMov.values();
	}

	/**
	 * Recupera os tipos de movimento com acesso.
	 * @param codUsuLogado C&oacute;digo do usu&aacute;rio ativo no sistema
	 * @return Cole&ccedil;&atilde;o do tipos de movimento.
	 */
	public static Collection<TipoMovimentoAccess> getTiposMovimentoWithAcess(BigDecimal codUsuLogado) throws Exception
	{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();
		
		for (Map.Entry<String, TipoMovimento> entry : tipsMov.entrySet())
		{
			// A new list is built per call, with one authorization lookup for each movement type.
			tipsMovAcess.add( new TipoMovimentoAccess( entry.getValue(), codUsuLogado ) );
		}
		
		return tipsMovAcess;
	}

	/**
	 * Recupera os tipos de movimento permitidos no web client.
	 * @param codUsuLogado C&oacute;digo do usu&aacute;rio ativo no sistema
	 * @return Cole&ccedil;&atilde;o do tipos de movimento permitidos para altera&ccedil;&atilde;o no web client.
	 */
	public static Collection<TipoMovimentoAccess> getTiposMovimentoWebWithAcess(BigDecimal codUsuLogado) throws Exception
	{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();
		
		for (Map.Entry<String, TipoMovimento> entry : tipsMovWeb.entrySet())
		{
			tipsMovAcess.add( new TipoMovimentoAccess( entry.getValue(), codUsuLogado ) );
		}
		
		return tipsMovAcess;
	}

	/**
	 * Recupera os tipos de movimento permitidos no web client somente se n&atilde;o faturado.
	 * @param codUsuLogado C&oacute;digo do usu&aacute;rio ativo no sistema
	 * @return Cole&ccedil;&atilde;o do tipos de movimento permitidos para altera&ccedil;&atilde;o no web client.
	 */
	public static Collection<TipoMovimentoAccess> getTiposMovimentoCaixaWithAcess(BigDecimal codUsuLogado) throws Exception
	{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();
		
		for (Map.Entry<String, TipoMovimento> entry : tipsMovCaixa.entrySet())
		{
			tipsMovAcess.add( new TipoMovimentoAccess( entry.getValue(), codUsuLogado ) );
		}
		
		return tipsMovAcess;
	}

	/**
	 * Retorna o &uacute;ltimo lote de uma determinada nota fiscal.
	 * @param nuNota N&uacute;mero &uacute;nico da nota fiscal.
	 * @return N&uacute;mero do &uacute;ltimo lote.
	 */
	public static String getUltimoControleNota(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sql = new NativeSql( jdbc );
			
			StringBuffer buf = new StringBuffer();
			
			buf.append( " SELECT" );
			buf.append( " ITE.CONTROLE" );
			buf.append( " FROM (" );
			// o dialeto 0 nao recebe a clausula TOP(1)
			buf.append( ((jdbc.getDialect() == 0) ? " SELECT " : " SELECT TOP(1) ") );
			buf.append( "    CONTROLE," );
			buf.append( "    SEQUENCIA" );
			buf.append( "    FROM TGFITE" );
			buf.append( "    WHERE" );
			buf.append( "    NUNOTA = ? AND" );
			// Items whose CONTROLE is a single blank are skipped.
			buf.append( "    CONTROLE <> ' '" );
			buf.append( "    ORDER BY SEQUENCIA DESC" );
			buf.append( " ) ITE" );
			
			sql.addParameter( nuNota );
			
			ResultSet rset = sql.executeQuery( buf );
			
			// null is returned when no item of the note has a control.
			String result = null;
			if (rset.next())
			{
				result = rset.getString( 1 );
			}
			
			return result;
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Realiza uma consulta para buscar o &uacute;ltimo custo para determinado produto, local e empresa
	 * @param codProd C&oacute;digo do Produto.
	 * @param codEmpresa C&oacute;digo da Empresa.
	 * @param codLocal C&oacute;digo do Local.
	 * @param controle N&uacute;mero do Controle.
	 * @param campoCusto Nome da coluna na qual est&aacute; gravado o pre&ccedil;o.
	 * @return Valor do &uacute;ltimo custo.
	 */
	public static BigDecimal getUltimoCusto(BigDecimal codProd, BigDecimal codEmpresa, BigDecimal codLocal, String controle, String campoCusto)
			throws Exception
	{
		BigDecimal ultimoCusto = getUltimoCusto(codProd, codEmpresa, codLocal, controle, campoCusto, null);

		return ultimoCusto;
	}

	/**
	 * Realiza uma consulta para buscar o &uacute;ltimo custo para determinado produto, local e empresa
	 * @param codProd C&oacute;digo do produto.
	 * @param codEmpresa C&oacute;digo da empresa.
	 * @param codLocal C&oacute;digo do local.
	 * @param controle N&uacute;mero do controle.
	 * @param campoCusto Nome da coluna na qual est&aacute; gravado o pre&ccedil;o.
	 * @param tipMov Tipo de Movimento da nota origem; comp&otilde;e a chave do cache da transa&ccedil;&atilde;o.
	 * @return Valor do &uacute;ltimo custo.
	 * @throws Exception
	 */
	public static BigDecimal getUltimoCusto(BigDecimal codProd, BigDecimal codEmpresa, BigDecimal codLocal, String controle, String campoCusto, String tipMov)
			throws Exception
	{
		// Every argument is part of the key, and nulls appear as the text "null". For example, 10,
		// 1, 101, " ", "X", null gives "10: 1: 101:  : X: null" without the spaces after the
		// colons. tipMov changes only the key, not the query, so the same lookup is cached
		// separately for each tipMov.
		String txCacheKey = codProd + ":" + codEmpresa + ":" + codLocal + ":" + controle + ":" + campoCusto + ":" + tipMov; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		
		JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache( txCacheKey );
		if (tce != null)
		{
			return (BigDecimal )tce.get();
		}
		
		JdbcWrapper jdbc = null;
		
		try
		{
			StringBuffer sqlBuf = new StringBuffer();
			
			// campoCusto is placed into the SQL text, not bound, so it must be a column name of
			// TGFCUS.
			sqlBuf.append( " SELECT CUS." + campoCusto ); //$NON-NLS-1$
			sqlBuf.append( " FROM TGFCUS CUS" ); //$NON-NLS-1$
			sqlBuf.append( " WHERE CUS.CODPROD = ?" ); //$NON-NLS-1$
			sqlBuf.append( " AND CUS.CODEMP = ?" ); //$NON-NLS-1$
			sqlBuf.append( " AND CUS.CODLOCAL = ?" ); //$NON-NLS-1$
			sqlBuf.append( " AND CUS.CONTROLE = ?" ); //$NON-NLS-1$
			// The subquery picks the newest DTATUAL for the same product, company, location and
			// control. If several rows share that date, the first row read wins.
			sqlBuf.append( " AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)" ); //$NON-NLS-1$
			sqlBuf.append( "    FROM TGFCUS CN" ); //$NON-NLS-1$
			sqlBuf.append( "    WHERE CN.CODPROD = ?" ); //$NON-NLS-1$
			sqlBuf.append( "    AND CN.CODEMP = ?" ); //$NON-NLS-1$
			sqlBuf.append( "    AND CN.CODLOCAL = ?" ); //$NON-NLS-1$
			sqlBuf.append( "    AND CN.CONTROLE = ?)" ); //$NON-NLS-1$
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch( sqlBuf.toString() );
			
			// Positions 1 to 4 fill the outer WHERE and 5 to 8 repeat the same values for the
			// subquery, so both lists must stay in the same order.
			pstm.setBigDecimal( 1, codProd );
			pstm.setBigDecimal( 2, codEmpresa );
			pstm.setBigDecimal( 3, codLocal );
			pstm.setString( 4, controle );
			pstm.setBigDecimal( 5, codProd );
			pstm.setBigDecimal( 6, codEmpresa );
			pstm.setBigDecimal( 7, codLocal );
			pstm.setString( 8, controle );
			
			ResultSet rset = pstm.executeQuery();
			BigDecimal result = BigDecimalUtil.ZERO_VALUE;
			
			if (rset.next())
			{
				// A null column and a missing row both give zero, and that zero is cached too.
				// Later calls in the same transaction therefore do not query again.
				result = BigDecimalUtil.getValueOrZero( rset.getBigDecimal( 1 ) );
			}
			
			JapeSession.putOnTXCache( txCacheKey, result );
			
			return result;
		}
		finally
		{
			if (jdbc != null)
			{
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Retorna o &uacute;ltimo local utilizado em uma determinada nota fiscal.
	 * @param nuNota N&uacute;mero &uacute;nico da nota fiscal.
	 * @return Local utilizado.
	 */
	public static BigDecimal getUltimoLocalNota(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sql = new NativeSql( jdbc );
			
			StringBuffer buf = new StringBuffer();
			
			// Only positive CODLOCALORIG values count, and the item with the highest SEQUENCIA
			// wins. BigDecimal.ZERO is returned when none qualifies.
			buf.append( "SELECT CODLOCALORIG FROM TGFITE WHERE NUNOTA = ? AND CODLOCALORIG > 0 ORDER BY SEQUENCIA DESC" );
			
			sql.addParameter( nuNota );
			
			ResultSet rset = sql.executeQuery( buf );
			
			BigDecimal result = BigDecimal.ZERO;
			if (rset.next())
			{
				result = rset.getBigDecimal( 1 );
			}
			
			return result;
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * Recupera o tipo de uso de um produto.
	 * @param codProd C&oacute;digo do produto.
	 * @param codEmp C&oacute;digo da empresa.
	 * @param tipMOV Tipo de movimento.
	 * @return Tipo de uso do produto.
	 * @throws Exception Em caso de produto inexistente.
	 */
	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV) throws Exception
	{
		return getUsoProd( codProd, codEmp, tipMOV, false );
	}

	/**
	 * Recupera o tipo de uso de um produto.
	 * @param codProd C&oacute;digo do produto.
	 * @param codEmp C&oacute;digo da empresa.
	 * @param tipMOV Tipo de movimento.
	 * @param fMP Indica se o item &eacute; mat&eacute;ria-prima.
	 * @return Tipo de uso do produto.
	 * @throws Exception Em caso de produto inexistente.
	 */
	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV, boolean fMP) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO produtoVO = null;
		
		try
		{
			produtoVO = (DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { codProd } );
		}
		catch (FinderException e)
		{
			// A missing product is reported as IllegalArgumentException rather than
			// FinderException.
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02678", //$NON-NLS-1$
					new IllegalArgumentException( "O produto " + codProd + I18nServerSideBundle.getString( "naoExiste", ComercialUtils.class ) ) );			//$NON-NLS-1$ //$NON-NLS-2$
		}
		
		boolean fServico = "S".equals( produtoVO.asString( "USOPROD" ) );
		
		boolean booTransferencia = "T".equals( tipMOV );
		
		// The parameter value is unboxed from Boolean, so a null value throws NullPointerException
		// here.
		boolean fDescIndenizacao = (Boolean )MGECoreParameter.getParameter( "com.calcular.desconto.indenizacao" );
		boolean booTroca = (fMP && fDescIndenizacao && "P".equals( tipMOV ));
		
		int intEditMP = BigDecimalUtil.getValueOrZero( (BigDecimal )MGECoreParameter.getParameter( "com.edita.mp.ligada" ) ).intValue();
		
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean( "com.configuracao.kit.independente" );
		
		boolean booEditMP;
		// intEditMP 0 disables editing, and any other value enables it for raw material outside a
		// transfer. For the other branches, 2 enables services and 1 enables other products. A
		// null parameter was already turned into 0 above. Because of the next line's fMP test,
		// these two fallback branches only affect raw material in a transfer, where they always
		// give false.
		if (fMP && !booTransferencia)
		{
			booEditMP = (intEditMP != 0);
		}
		else if (fServico)
		{
			booEditMP = ((intEditMP == 2) && !booTransferencia);
		}
		else
		{
			booEditMP = ((intEditMP == 1) && !booTransferencia);
		}
		
		// The earlier value of booEditMP only counts when confKitInd is false; with confKitInd
		// true, any raw material qualifies. In both cases fMP must hold, ehCompra(tipMOV) must be
		// false and booTroca must be false. For example, fMP true with tipMOV "T" and confKitInd
		// false gives false, but the same call with confKitInd true gives true.
		booEditMP = (fMP && (((booEditMP) && !confKitInd) || confKitInd) && !ehCompra( tipMOV ) && !booTroca);
		
		String usoProd = null;
		if (booEditMP)
		{
			boolean booICMSPAnasMPS = (Boolean )MGECoreParameter.getParameter( "com.icms.produto.acabado.pelas.mps" );
			
			if (booICMSPAnasMPS)
			{
				usoProd = "M";
			}
			else
			{
				usoProd = "D";
			}
		}
		else if (!booTroca)
		{
			try
			{
				DynamicVO empresaProdutoImpostosVO = (DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "EmpresaProdutoImpostos",
						new Object[] { codEmp, codProd } );
				
				usoProd = empresaProdutoImpostosVO.asString( "USOPROD" );
			}
			catch (FinderException e)
			{
				usoProd = produtoVO.asString( "USOPROD" );
			}
			
			// Only this path turns "D" into "R"; the raw material path above can still return "D".
			if ("D".equals( usoProd ))
			{
				usoProd = "R";
			}
		}
		
		// usoProd is still null when booTroca is true, since neither branch ran, or when the
		// chosen column held null. The product's own USOPROD is the last fallback.
		if (usoProd == null)
		{
			usoProd = produtoVO.asString( "USOPROD" );
		}
		
		return usoProd;
	}

    /**
     * Retorna o código de usuário do vendedor; caso nenhum usuário tenha o vendedor cadastrado,
     * busca o usuário vinculado ao parceiro do vendedor.
     */
    public static BigDecimal getUsuarioFromVendedor(BigDecimal codVend)
            throws Exception {
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codUsu = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // A seller linked directly on a user wins. If several users carry it, whichever the finder
        // returns first is used.
        Collection usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODVEND = ?", codVend));

        if (!usuarios.isEmpty()) {
            DynamicVO usuarioVO = (DynamicVO) usuarios.iterator().next();
            return usuarioVO.asBigDecimal("CODUSU");
        }

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT");
            sql.appendSql(" \tUSU.CODUSU");
            sql.appendSql(" FROM");
            sql.appendSql(" \tTSIUSU USU");
            sql.appendSql(" \tINNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
            sql.appendSql(" WHERE");
            sql.appendSql(" \tVEN.CODVEND = ? AND");
            // Users whose CODPARC is zero are left out, so the partner fallback never links them.
            // Returns null when neither path finds a user.
            sql.appendSql(" \tUSU.CODPARC > 0");

            sql.addParameter(codVend);

            ResultSet rs = sql.executeQuery();

            if (rs.next()) {
                codUsu = rs.getBigDecimal("CODUSU"); 
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return codUsu;
    }

    public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {

        JdbcWrapper jdbcWrapper = null;
        StringBuffer queEntrada = new StringBuffer();

        queEntrada.append("SELECT VLRDESDOB, DESDOBRAMENTO ");
        queEntrada.append("FROM TGFFIN ");
        // The entry installment is the one due on the negotiation date. With several, the lowest
        // DESDOBRAMENTO is taken. Returns zero when there is none or its value is null.
        queEntrada.append("WHERE DTNEG = DTVENC ");
        queEntrada.append("AND NUNOTA = ? ");
        queEntrada.append("ORDER BY DESDOBRAMENTO ");
        
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(nuNota);
            ResultSet rset = sql.executeQuery(queEntrada);
            
            if(rset.next()){
                return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
            }else{
                return BigDecimalUtil.ZERO_VALUE;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static BigDecimal getVendedorUsuLogado(BigDecimal codUsuLoagado) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codVend = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLoagado});

        // A null or zero CODVEND on the user means "no seller"; the seller linked to the user's
        // partner is then looked up. Returns null when there is none.
        if (usuVO.asInt("CODVEND") != 0) {
            return usuVO.asBigDecimal("CODVEND");
        }

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append(" \tVEN.CODVEND");
            sql.append(" FROM");
            sql.append(" \tTSIUSU USU");
            sql.append(" \tINNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
            sql.append(" WHERE");
            sql.append(" \tUSU.CODUSU = ? AND");
            sql.append(" \tUSU.CODPARC > 0");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

            pstm.setBigDecimal(1, codUsuLoagado);

            ResultSet rs = pstm.executeQuery();

            if (rs.next()) {
                codVend = rs.getBigDecimal(1);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return codVend;
    }

    /**
     * The given connection belongs to the caller and is not closed here; only the statement and
     * result set are released.
     */
    public static BigDecimal getCodRegVendedorUsuLogado(JdbcWrapper jdbc, BigDecimal codUsuLogado) throws Exception{
        BigDecimal codReg = null;

        BigDecimal codVend = getVendedorUsuLogado(codUsuLogado);

        // Null when the user resolves to no seller, or the seller row is not found.
        if(BigDecimalUtil.getValueOrZero(codVend).compareTo(BigDecimal.ZERO) != 0){

            NativeSql queRegiao = null;

            try{
                queRegiao = new NativeSql(jdbc);

                queRegiao.appendSql("SELECT CODREG FROM TGFVEN WHERE CODVEND = :CODVEND");
                queRegiao.setNamedParameter("CODVEND", codVend);

                ResultSet rs = null;

                try{
                    rs = queRegiao.executeQuery();

                    if(rs.next()){
                        codReg = rs.getBigDecimal("CODREG");
                    }
                }finally {
                    JdbcUtils.closeResultSet(rs);
                }

            }finally {
                NativeSql.releaseResources(queRegiao);
            }
        }

        return codReg;
    }

    public static Collection<BigDecimal> getVendedoresRestricaoParceiro(BigDecimal codUsuLogado) throws Exception {

        DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);

        Collection<BigDecimal> vendedores = new ArrayList();

        // Without RESTRINGECART = 'S', or when no seller can be resolved, the result is empty.
        if ("S".equals(usuarioVO.asString("RESTRINGECART"))) {
            BigDecimal codVend = usuarioVO.asBigDecimalOrZero("CODVEND");

            if (codVend.intValue() == 0) {
                codVend = getVendedorUsuLogado(codUsuLogado);
            }

            if (codVend != null && codVend.intValue() > 0) {
                // The seller itself comes first, followed by its subordinates. The root is not
                // repeated because getVendedoresSubordinados leaves it out.
                vendedores.add(codVend);
                vendedores.addAll(getVendedoresSubordinados(codVend));
            }
        }

        return vendedores;
    }

    /**
     * Collects every node of the seller tree except the node whose ID equals codVendedor. The
     * HashSet keeps each seller once, even if it appears at several points in the tree.
     */
    public static Collection<BigDecimal> getVendedoresSubordinados(final BigDecimal codVendedor) throws Exception {
        DefaultTreeNode rootNode = getArvoreVendedores(codVendedor);

        final Collection<BigDecimal> vendedores = new HashSet();
        TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
            @Override
            public void visitNode(DefaultTreeNode node, List path, int nivel) {
                if (node.getNodeId().equals(codVendedor))
                    return;

                vendedores.add(node.getNodeId());
            }
        });

        treeNavigator.navigate(rootNode);

        return vendedores;
    }

    public static Collection<BigDecimal> getVendedoresGerentes() throws Exception {

        JdbcWrapper jdbc = null;

        try{
            Collection<BigDecimal> result = new ArrayList();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql(" V.CODVEND");
            sql.appendSql(" FROM TGFVEN V");
            // Active sellers of type 'G' only, in no set order.
            sql.appendSql(" WHERE V.TIPVEND = 'G' ");
            sql.appendSql(" AND V.ATIVO = 'S' ");

            ResultSet rset = sql.executeQuery();

            while(rset.next())
                result.add(rset.getBigDecimal(1));

            return result;

        }finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Obtém os códigos dos vendedores subordinados aos times que este usuário gerencia
     */
    public static Collection<BigDecimal> getVendedoresSubordinadosGerenteServicos(BigDecimal codUsu) throws Exception {
        JdbcWrapper jdbc = null;

        try{
            Collection<BigDecimal> result = new ArrayList();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql(" V.CODVEND");
            sql.appendSql(" FROM TSIUSU U");
            sql.appendSql(" INNER JOIN TGFVEN V ON (");
            // Each related user is mapped to one seller: its own CODVEND when above zero,
            // otherwise the seller of its partner when CODVEND is zero and the partner is set. A
            // null CODVEND matches neither branch, so that user adds nothing.
            sql.appendSql("    \t\t   (U.CODVEND > 0 AND V.CODVEND = U.CODVEND) OR (U.CODVEND = 0 AND V.CODPARC = U.CODPARC AND U.CODPARC > 0)");
            sql.appendSql(" )");
            sql.appendSql(" WHERE");
            sql.appendSql(" U.CODUSU IN (");
            // Related users come from TCSRUS rows of type 'G' where the given user is the CODUSU
            // side.
            sql.appendSql("    SELECT RUS.CODUSUREL FROM TCSRUS RUS");
            sql.appendSql("    INNER JOIN TSIUSU USU ON (USU.CODUSU = RUS.CODUSU)");
            sql.appendSql("    WHERE");
            sql.appendSql("    RUS.TIPO = 'G' AND");
            sql.appendSql("    RUS.CODUSU = :CODUSU");
            sql.appendSql(")");

            sql.setNamedParameter("CODUSU", codUsu);

            ResultSet rset = sql.executeQuery();

            while(rset.next())
                result.add(rset.getBigDecimal(1));

            return result;

        }finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna o valor total dos itens que sao bonificação
     * @param nuNota numero unico da nota
     * @return vlr bonificacao
     */
    public static double getVlrBonificacao(BigDecimal nuNota) throws  Exception{

        boolean separarItemCab = (Boolean) MGECoreParameter.getParameter("com.separa.itens.nota.faturamento");

        // When items are not split by the preference, bonus items are not counted at all.
        if (!separarItemCab) return 0;

        JdbcWrapper jdbcWrapper = null;

        try{
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            StringBuffer query = new StringBuffer();

            // Per item: VLRTOT + VLRIPI + VLRSUBST - VLRDESC, e.g. 100 + 10 + 5 - 15 = 100. A row
            // with any null column yields null and SUM skips it.
            query.append("SELECT SUM(VLRTOT + VLRIPI + VLRSUBST - VLRDESC) ");
            query.append("FROM TGFITE ");
            query.append("WHERE NUNOTA = ? ");
            query.append("AND USOPROD IN ('F','B') ");

            NativeSql queSumBonif = new NativeSql(jdbcWrapper);

            queSumBonif.addParameter(nuNota);

            ResultSet rset = queSumBonif.executeQuery(query);

            double total = 0;

            if(rset.next()){
                // SUM over no rows is SQL NULL, and getDouble returns 0 for it, so a note with no
                // such items gives 0.
                total = rset.getDouble(1);
            }

            return total;

        }finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    /**
     * Recupera o valor dos itens terceiros
     * @param cabVO cabeçalho da nota
     * @return soma com descontos de itens terceiro
     */
    public static double getVlrItensTerc(DynamicVO cabVO) throws Exception {


        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        // Runs only when the operation type does not post third-party items to finance but does
        // not set ATUALESTTERC to 'N' (null counts as not 'N').
        if ("N".equals(topVO.asString("ATUALFINTERC")) && !"N".equals(topVO.asString("ATUALESTTERC"))) {
            JdbcWrapper jdbcWrapper = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                NativeSql sql = new NativeSql(jdbcWrapper);

                // Per item: VLRTOT + VLRIPI - VLRDESC - VLRREPRED, e.g. 200 + 20 - 10 - 30 = 180.
                // Only rows with SEQUENCIA above zero are summed.
                sql.appendSql("SELECT SUM(VLRTOT + VLRIPI - VLRDESC - VLRREPRED) as SOMA ");
                sql.appendSql("FROM TGFITE ");
                sql.appendSql("WHERE NUNOTA = ? ");
                sql.appendSql("AND SEQUENCIA > 0 ");
                sql.appendSql("AND TERCEIROS = 'S' ");

                sql.addParameter((Object) cabVO.getProperty("NUNOTA"));

                ResultSet rset = sql.executeQuery();

                if (rset.next()) {
                    return rset.getDouble("SOMA");
                }

            } finally {
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }

        return 0;
    }

    public static void inicializaCODCTABCOINT(DynamicVO finVO, DynamicVO cabVO, DynamicVO ppgVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO tpvVO;

        final String nomeFunction = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.para.buscar.conta.padrao"));

        if (nomeFunction != null) {
            BigDecimal codCtaBcoInt = execFuncBuscaContaBanco(nomeFunction, cabVO.asBigDecimal("NUNOTA"));
            // A null or zero result leaves the title's account as it was.
            if (BigDecimalUtil.getValueOrZero(codCtaBcoInt).compareTo(BigDecimal.ZERO) != 0) {
                DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
                finVO.setProperty("CODCTABCOINT", codCtaBcoInt);
                finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
            }
        }

        // Any preset account, including one just returned by the configured function, is dropped
        // when it is exclusive to another company, so the default lookup below runs again for this
        // title.
        if (finVO.asInt("CODCTABCOINT") != 0) {
            DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finVO.getProperty("CODCTABCOINT")});
            if ("S".equals(contaBancaria.asString("EXCLUSIVA")) && finVO.asInt("CODEMP") != contaBancaria.asInt("CODEMP")) {
                finVO.setProperty("CODCTABCOINT", null);
                finVO.setProperty("CODBCO", null);
            }
        }

        /**
         * Obtendo a conta bancaria padrão
         */
        if (finVO.asInt("CODCTABCOINT") == 0) {

            // Priority for the default account: the payment type's account, then the
            // com.conta.padrao.financeiro preference, then the partner's account, then a search
            // among bank accounts.
            if (ppgVO.asInt("CODCTABCOINT") == 0) {
                // Se a conta bancária não foi preenchida na forma de
                // pagamento, buscar o valor da preferência com.conta.padrao.financeiro.
                BigDecimal contaPadraoFin = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro"));

                if (contaPadraoFin.intValue() != 0) {
                    DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{contaPadraoFin});
                    finVO.setProperty("CODCTABCOINT", contaPadraoFin);
                    finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
                } else {

                    DynamicVO parVO = cabVO.asDymamicVO("Parceiro");
                    tpvVO = cabVO.asDymamicVO("TipoNegociacao");

                    if (parVO.getProperty("CODCTABCOINT") != null) {
                        finVO.setProperty("CODCTABCOINT", parVO.getProperty("CODCTABCOINT"));

                        DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{parVO.getProperty("CODCTABCOINT")});
                        finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));

                        /**
                         * A conta do parceiro puxada no cab não é da mesma empresa e ela e de uso exclusivo, ou seja, ela não pode ser usada em outra
                         * empresa diferente da original cadastrada, neste caso iremos limpar a conta bancaria, pois ela devera ser buscada de outra forma
                         * abaixo.
                         */
                        if (finVO.asInt("CODEMP") != contaBancaria.asInt("CODEMP") && "S".equals(contaBancaria.asString("EXCLUSIVA"))) {
                            // Only the account is cleared here; CODBCO keeps the partner account's
                            // bank, so the check at 438 then takes the else branch and looks for a
                            // boleto default account of that same bank.
                            finVO.setProperty("CODCTABCOINT", null);
                        }
                    }

                    if (finVO.asInt("CODCTABCOINT") == 0) {

                        /**
                         * Normaliza o EMITEBOLETA do tipo de negociação para S ou N, valor usado no finder
                         * e na consulta abaixo.
                         */
                        String emiteBoletaTpv = "S-N".indexOf(tpvVO.asString("EMITEBOLETA")) > -1 ? "S" : "N";

                        if (finVO.asInt("CODBCO") == 0) {

                            // With no bank known, only active accounts exclusive to the title's
                            // company with a matching EMITEBOLETA are candidates.
                            FinderWrapper contasFinder = new FinderWrapper("ContaBancaria", "this.CODEMP = ? AND this.EXCLUSIVA = 'S' AND this.EMITEBOLETA = ? AND this.ATIVA = 'S'", new Object[]{finVO.getProperty("CODEMP"), emiteBoletaTpv});
                            Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO(contasFinder);

                            if (!contas.isEmpty()) {

                                boolean hasContaPadraoEmissao = false;

                                // An account flagged CTADEFEMIBOL wins; otherwise the first one
                                // the finder returns is used.
                                for (DynamicVO contaBancaria : contas) {

                                    if ("S".equals(contaBancaria.asString("CTADEFEMIBOL"))) {
                                        finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
                                        finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
                                        hasContaPadraoEmissao = true;
                                        break;
                                    }
                                }

                                if (!hasContaPadraoEmissao) {
                                    DynamicVO contaBancaria = contas.iterator().next();
                                    finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
                                    finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
                                }

                                // When no account matches, CODCTABCOINT stays empty and no error
                                // is raised.
                                return;
                            }
                        } else {

                            NativeSql queBuscaCODCTABCOINT = new NativeSql(dwfEntityFacade.getJdbcWrapper());

                            queBuscaCODCTABCOINT.appendSql(" SELECT X.* FROM ( ");
                            queBuscaCODCTABCOINT.appendSql(" \tSELECT ");
                            queBuscaCODCTABCOINT.appendSql("   \t  CODCTABCOINT, ");
                            queBuscaCODCTABCOINT.appendSql("  \t\t  EXCLUSIVA, ");
                            /**
                             * Ordena primeiro as contas exclusivas da empresa, depois as compartilhadas da empresa e
                             * por fim as compartilhadas de outras empresas (ordem decrescente).
                             */
                            queBuscaCODCTABCOINT.appendSql("   \t  (CASE WHEN CODEMP = :CODEMP THEN 1 ELSE 0 END) AS ORDEM ");
                            queBuscaCODCTABCOINT.appendSql(" \tFROM TSICTA ");
                            queBuscaCODCTABCOINT.appendSql(" \tWHERE ");
                            queBuscaCODCTABCOINT.appendSql("   \t  CODBCO = :CODBCO ");
                            queBuscaCODCTABCOINT.appendSql("\t\t  AND CTADEFEMIBOL = 'S' ");
                            queBuscaCODCTABCOINT.appendSql("     \t  AND (CODEMP = :CODEMP OR EXCLUSIVA = 'N') ");
                            queBuscaCODCTABCOINT.appendSql(" \t      AND EMITEBOLETA = :EMITEBOLETA ");
                            queBuscaCODCTABCOINT.appendSql(" \t      AND ATIVA = 'S' ");
                            queBuscaCODCTABCOINT.appendSql(" ) X ");
                            queBuscaCODCTABCOINT.appendSql(" ORDER BY EXCLUSIVA DESC, ORDEM DESC ");

                            queBuscaCODCTABCOINT.setNamedParameter("CODBCO", finVO.asBigDecimal("CODBCO"));
                            queBuscaCODCTABCOINT.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
                            queBuscaCODCTABCOINT.setNamedParameter("EMITEBOLETA", emiteBoletaTpv);

                            ResultSet rsBuscaCODCTABCOINT = null;
                            try {
                                rsBuscaCODCTABCOINT = queBuscaCODCTABCOINT.executeQuery();

                                // Only the top row is taken. CODBCO is left unchanged because
                                // every candidate row already has that bank.
                                if (rsBuscaCODCTABCOINT.next()) {
                                    finVO.setProperty("CODCTABCOINT", rsBuscaCODCTABCOINT.getBigDecimal("CODCTABCOINT"));
                                }
                            } finally {
                                NativeSql.releaseResources(queBuscaCODCTABCOINT);
                                JdbcUtils.closeResultSet(rsBuscaCODCTABCOINT);
                            }

                        }

                    }

                }

            } else {
                finVO.setProperty("CODCTABCOINT", ppgVO.getProperty("CODCTABCOINT"));

                DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{ppgVO.getProperty("CODCTABCOINT")});

                finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
            }

        }

    }

    private static BigDecimal execFuncBuscaContaBanco(String nomeFunc, BigDecimal nunota) {
        JdbcWrapper jdbc = null;
        NativeSql nativeSql = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            nativeSql = new NativeSql(jdbc);
            // The result column is aliased CODCTABCOINT in both query forms, so line 542 reads it
            // the same way.
            String strQuery = String.format("SELECT %s(%s) AS CODCTABCOINT FROM DUAL", nomeFunc, nunota);

            // Dialeto sem DUAL: qualifica a função com o usuário da conexão
            if (jdbc.getDialect() == 1) {
                DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
                strQuery = String.format("SELECT %s.%s(%s) AS CODCTABCOINT", dbmd.getUserName(), nomeFunc, nunota);
            }

            ResultSet rs = nativeSql.executeQuery(strQuery);

            if (rs.next()) {
                return rs.getBigDecimal("CODCTABCOINT");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            NativeSql.releaseResources(nativeSql);
            JdbcWrapper.closeSession(jdbc);
        }
        // Zero, not null, means "nothing found", matching the zero test at 380.
        return BigDecimal.ZERO;
    }

	/**
	 * Preenche o centro de resultado (CODCENCUS) do cabeçalho, quando vazio, a partir do
	 * funcionário (requisições), do vendedor ou do usuário corrente, nesta ordem.
	 *
	 * @param cabVO
	 * @throws Exception
	 */
	public static void inicializaCentroResultado(DynamicVO cabVO) throws Exception {
		long codCenCus = cabVO.asLong("CODCENCUS");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// CODFUNC
		if ((codCenCus == 0) && (ehRequisicao(cabVO.asString("TIPMOV"))) && (cabVO.asInt("CODFUNC") != 0)) {
			// busca C.C. do funcionário
			Collection funcionarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Funcionario", "this.CODFUNC = ? AND this.CODEMP = ? AND this.SITUACAO <> 0", new Object[]{cabVO.getProperty("CODFUNC"), cabVO.getProperty("CODEMP")}));
			// Only the first active employee of the note's company is used. Its department's cost
			// center may itself be 0, which lets the next sources be tried.
			if (!funcionarios.isEmpty()) {
				DynamicVO departamentoVO = ((DynamicVO) funcionarios.iterator().next()).asDymamicVO("Departamento");
				codCenCus = departamentoVO.asLong("CODCENCUS");
			}
		}
		// CODVEND
		if ((codCenCus == 0) && (cabVO.asInt("CODVEND") > 0)) {
			// tenta C.C. do vendedor
			try {
				// A missing seller or user raises FinderException, which is ignored so the next
				// source, or the unchanged value, applies.
				DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{cabVO.getProperty("CODVEND")});
				codCenCus = vendedorVO.asLong("CODCENCUSPAD");
			} catch (FinderException e) {
			}
		}
		// usuário corrente
		if (codCenCus == 0) {
			// tenta C.C. do usuário
			try {
				DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
				codCenCus = usuVO.asLong("CODCENCUSPAD");
			} catch (FinderException e) {
			}
		}
		// A nonzero CODCENCUS on entry is never replaced. If every source gives 0, the property is
		// left as it was.
		if (cabVO.asLong("CODCENCUS") != codCenCus) {
			cabVO.setProperty("CODCENCUS", BigDecimal.valueOf(codCenCus));
		}
	}

	/**
	 * @param usuario o gerente de estoque é o próprio Supremo (código 0) ou aquele que possuir o acesso "E" em CONTACESSO.
	 * @return
	 * @throws Exception
	 */
	public static boolean isGerenteEstoque(BigDecimal usuario) throws Exception {
		// Code 0 is accepted without a query; a null argument fails here.
		if (usuario.intValue() == 0)
			return true;

		String contaAcesso = (String) NativeSql.getColumnValue("CONTACESSO", "TSIUSU", "CODUSU=?", new Object[]{usuario});
		contaAcesso = StringUtils.getEmptyAsNull(contaAcesso) == null ? "" : contaAcesso;

		// Any "E" anywhere in CONTACESSO grants the role; null or empty access counts as none.
		return (contaAcesso.indexOf("E") != -1);
	}

	// Tabela financeira
	public static FinanceiraVO loadFinanceiraVO(BigDecimal codFinanceira) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financeira", codFinanceira);
		} catch (FinderException e) {
		}

		// A FinderException and an absent entity end in the same registered
		// IllegalArgumentException. The other loaders follow this pattern with their own codes.
		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02679", new IllegalArgumentException(I18nServerSideBundle.getString("financeiraNaoEnc", ComercialUtils.class)));

		return (FinanceiraVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiraVO.class);
	}

	// Financiamento
	public static FinanciamentoVO loadFinanciamentoVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financiamento", nuNota);
		} catch (FinderException e) {
		}

		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02680", new IllegalArgumentException(I18nServerSideBundle.getString("financiamentoNaoEnc", ComercialUtils.class)));

		return (FinanciamentoVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanciamentoVO.class);
	}

	public static CabecalhoNotaVO loadNotaVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
		}

		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02681", new IllegalArgumentException(I18nServerSideBundle.getString("notaNaoEnc", ComercialUtils.class)));

		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}

	public static VendedorVO loadVendedorVO(BigDecimal codVendedor) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Vendedor", codVendedor);
		} catch (FinderException e) {
		}

		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02682", new IllegalArgumentException(I18nServerSideBundle.getString("vendNaoEnc", ComercialUtils.class)));

		return (VendedorVO) ((DynamicVO) entity.getValueObject()).wrapInterface(VendedorVO.class);
	}

	public static boolean notaTemFinanceiroBaixado(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		boolean temFinanceiroBaixado = false;

		NativeSql nativeSql = new NativeSql(jdbc);
		// Provisional entries (PROVISAO 'S') do not count even when settled; one matching row is
		// enough.
		nativeSql.appendSql("SELECT 1 FROM TGFFIN WHERE NUNOTA = :NUNOTA AND DHBAIXA IS NOT NULL AND PROVISAO <> 'S'");
		nativeSql.setNamedParameter("NUNOTA", nuNota);

		ResultSet rs = nativeSql.executeQuery();
		temFinanceiroBaixado = rs.next();
		NativeSql.releaseResources(nativeSql);

		return temFinanceiroBaixado;
	}

	public static boolean notaTemFinanceiroBaixado(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			return notaTemFinanceiroBaixado(nuNota, jdbc);
		} finally {
			// Closes the session obtained for this call even when the query throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static PrecoTabela obtemPreco(BigDecimal codEmp, BigDecimal codParceiro, BigDecimal codVendedor, BigDecimal codTipoNeg, BigDecimal codProduto, BigDecimal codLocal, Timestamp data, String controleEstoque, String tipMov, String cifFob) throws Exception {
		PrecoTabela result = new PrecoTabela();
		result.valorVenda = BigDecimalUtil.ZERO_VALUE;

		int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		boolean usaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob")).booleanValue();
		boolean usaPercDescontoRegiaoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob")).booleanValue();
		boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		BigDecimal usaTabPrecAlt = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");
		boolean usaTabelaZero = tipoTabela == 0;

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProduto});
		// Table zero is used only when the table type parameter is 0 and the session sets no
		// alternative table. Its result replaces the zero-initialised one.
		if (usaTabelaZero && usaTabPrecAlt == null) {// usa tabela "preco base" NUTAB = 0
			result = obtemPrecoTabelaZero(codProduto, codLocal, data, controleEstoque);
		} else {
			BigDecimal nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data);
			// When no table applies, the call ends with price zero and nuTab null, before any
			// discount or conversion.
			if (nuTab == null) {
				result.valorVenda = BigDecimal.ZERO;
				return result;
			}
			BigDecimal curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			// A zero price from the first table under table type 8 triggers a second lookup
			// passing 7. If that lookup finds no table, the method returns zero with nuTab null
			// instead of keeping the first table.
			if (curPreco.doubleValue() == 0d && tipoTabela == 8) {
				nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data, 7);
				if (nuTab == null) {
					result.valorVenda = BigDecimal.ZERO;
					return result;
				}
				curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			}
			result.nuTab = nuTab;
			result.valorVenda = curPreco;
		}

		// Desconto FOB
		if (ehVenda(tipMov) && isFreteFOB(cifFob) && !paramUsaPercDescFobVenda) {

			// Both FOB discounts apply only to sales with FOB freight, and only when the
			// percentage is not taken from the sales header parameter.
			if (usaDescontoFOB) {
				BigDecimal descontoFOB = getDescontoFOB(codEmp, ((BigDecimal) prodVO.asBigDecimal("CODGRUPOPROD")), codProduto);

				if (descontoFOB.doubleValue() > 0d) {
					// descontoFOB is a value per 1000 units of gross weight. A discount of 50 with
					// PESOBRUTO 20 subtracts 50 / 1000 * 20 = 1.0. Dividing by a power of ten
					// always terminates, so no rounding mode is needed; a divisor such as 3 would
					// make this unscaled divide throw ArithmeticException.
					result.valorVenda = result.valorVenda.subtract(descontoFOB.divide(BigDecimalUtil.valueOf(1000L)).multiply((BigDecimal) prodVO.asBigDecimal("PESOBRUTO")));
				}
			}

			if (usaPercDescontoRegiaoFOB) {
				BigDecimal percDescontoRegiaoFOB = getDescontoFOBRegiao(codParceiro);
				if (BigDecimalUtil.getValueOrZero(percDescontoRegiaoFOB).doubleValue() > 0d) {
					// The percentage is taken off the price already reduced by the weight
					// discount. A price of 200 with 10 becomes 200 - 200 * 10 / 100 = 180.
					result.valorVenda = result.valorVenda.subtract(result.valorVenda.multiply(percDescontoRegiaoFOB).divide(BigDecimalUtil.valueOf(100L)));
				}
			}

		}

		// Fim desconto FOB

		// Moeda
		if (prodVO.asInt("CODMOEDA") > 0) {
			// Currency conversion runs after the FOB discounts, so the discounts are scaled too.
			// Price 10, discount 1 and rate 5 give (10 - 1) * 5 = 45. A zero rate leaves the price
			// unconverted.
			BigDecimal cotacaoMoeda = getCotacaoMoeda((BigDecimal) prodVO.asBigDecimal("CODMOEDA"), data);
			if (cotacaoMoeda.doubleValue() != 0d) {
				result.valorVenda = result.valorVenda.multiply(cotacaoMoeda);
			}
		}

		return result;
	}

	public static BigDecimal obtemPreco2(JdbcWrapper jdbc, BigDecimal nuTab, BigDecimal codProd, Timestamp data) throws Exception {
		if (nuTab == null) {
			return BigDecimal.ZERO;
		}
		// The cache key keeps only the day, so any time on the same day reuses the first price
		// found in the transaction.
		String txCacheKey = nuTab + ":" + codProd + ":" + TimeUtils.formataDDMMYYYY(data);
		JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache(txCacheKey);
		if (tce != null) {
			return (BigDecimal) tce.get();
		}

		BigDecimal result = BigDecimal.ZERO;
		jdbc.openSession();

		if (data == null) {
			data = new Timestamp(TimeUtils.getToday());
		}

		CallableStatement cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");
		cstmt.setQueryTimeout(60);
		cstmt.setBigDecimal(1, nuTab);
		cstmt.setBigDecimal(2, codProd);
		cstmt.setTimestamp(3, data);
		cstmt.registerOutParameter(4, java.sql.Types.DOUBLE);
		cstmt.execute();
		result = cstmt.getBigDecimal(4);

		cstmt.close();

		result = BigDecimalUtil.getValueOrZero(result);
		// The value is coalesced to zero before caching, so a cached entry is never null.
		JapeSession.putOnTXCache(txCacheKey, result);

		return result;
	}

	public static BigDecimal obtemPreco2(BigDecimal nuTab, BigDecimal codProd, Timestamp data) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			if (nuTab == null) {
				return BigDecimal.ZERO;
			}
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			return obtemPreco2(jdbc, nuTab, codProd, data);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public static BigDecimal obtemPreco3(JdbcWrapper jdbc, BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
		if (nuTab == null) {
			return BigDecimal.ZERO;
		}

		BigDecimal result = BigDecimal.ZERO;
		jdbc.openSession();
		if (data == null) {
			data = new Timestamp(TimeUtils.getToday());
		}
		boolean usaPrecoPorControle = ((Boolean) MGECoreParameter.getParameter("com.preco.por.controle")).booleanValue();
		boolean usaPrecoPorLocal = ((Boolean) MGECoreParameter.getParameter("com.preco.por.local")).booleanValue();
		// With neither parameter on, the cached two-key lookup is used. Otherwise the procedure
		// receives " " and 0 for each disabled dimension, so one call covers every combination.
		// This path does not cache.
		if (!(usaPrecoPorControle || usaPrecoPorLocal)) {
			result = obtemPreco2(jdbc, nuTab, codProd, data);
		} else {
			if (!usaPrecoPorControle || controleEstoque == null) {
				controleEstoque = " ";
			}
			if (!usaPrecoPorLocal || codLocal == null) {
				codLocal = BigDecimal.ZERO;
			}

			CallableStatement cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO3(?,?,?,?,?,?)}");
			cstmt.setQueryTimeout(60);
			cstmt.setBigDecimal(1, nuTab);
			cstmt.setBigDecimal(2, codProd);
			cstmt.setBigDecimal(3, codLocal);
			cstmt.setString(4, controleEstoque);
			cstmt.setTimestamp(5, data);
			cstmt.registerOutParameter(6, java.sql.Types.DOUBLE);
			cstmt.execute();
			result = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(6));
			cstmt.close();
		}
		return result;
	}

	public static BigDecimal obtemPreco3(BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			return obtemPreco3(jdbc, nuTab, codProd, codLocal, data, controleEstoque);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public static BigDecimal obtemPrecoCusto(String usarPrecoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ComercialUtils.class, "queTGFCUS.sql");
			sql.setNamedParameter("CODEMP", empresaCusto(codEmp));
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CODLOCAL", getCodLocal(codLocal));
			sql.setNamedParameter("CONTROLE", getControle(controle));

			ResultSet rset = sql.executeQuery();
			// Only the first row is read. An unknown letter, or no row, returns zero; a NULL
			// column returns null.
			if (rset.next()) {
				if ("R".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSREP");
				} else if ("E".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("ENTRADACOMICMS");
				} else if ("G".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSMED");
				} else if ("M".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSMEDICM");
				} else if ("L".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSGER");
				} else if ("Z".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSSEMICM");
				} else if ("S".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("ENTRADASEMICMS");
				} else if ("V".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSVARIAVEL");
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return BigDecimal.ZERO;
	}

	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProduto, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
		return obtemPrecoTabelaZero(codProduto, codLocal, data, controleEstoque, null, null);
	}

	/**
	 * Returns the price from table code 0 for the product, or from the product's cost when the TOP
	 * asks for it. The value is zero when nothing applies.
	 */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProduto, BigDecimal codLocal, Timestamp data,
			String controleEstoque, DynamicVO topVO, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			PrecoTabela result = new PrecoTabela();
			result.valorVenda = BigDecimalUtil.ZERO_VALUE;

			boolean usaPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
			boolean usaPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
			boolean buscaUltimoCustoReposicao = false;

			controleEstoque = StringUtils.getEmptyAsNull(controleEstoque);

			// When pricing by control or local is on but no value is given, " " and zero are the
			// values bound in the filters.
			if (!(usaPrecoPorControle && controleEstoque != null))
				controleEstoque = " ";
			if (!(usaPrecoPorLocal && codLocal != null))
				codLocal = BigDecimalUtil.ZERO_VALUE;

			ArrayList<Object> params = new ArrayList<>();
			StringBuffer where = new StringBuffer("M.DTVIGOR <= ?");
			params.add(data);
			where.append("     AND M.CODTAB = 0");
			where.append("     AND E.CODPROD  = ?");
			params.add(codProduto);
			if (usaPrecoPorLocal) {
				where.append("     AND E.CODLOCAL = ?");
				params.add(codLocal);
			}
			if (usaPrecoPorControle) {
				where.append("     AND E.CONTROLE = ?");
				params.add(controleEstoque);
			}
			where.append("     AND E.NUTAB    = M.NUTAB");

			// The latest table with CODTAB 0 in force on the given date that has an exception row
			// for the product. If none exists, the result keeps value zero and nuTab null.
			BigDecimal nuTab = (BigDecimal) NativeSql.getColumnValue("MAX(M.NUTAB)", "TGFTAB M, TGFEXC E",
					where.toString(), params.toArray());
			if (nuTab != null) {
				StringBuffer sqlBuf = new StringBuffer();

				boolean configPrecoTop = MGECoreParameter.getParameterAsBoolean("configurar.preco.acordo.top");
				// The last cost is used only when the TOP's USARPRECOCUSTO is in this list,
				// configurar.preco.acordo.top is on and TIPMOV is C, O or T.
				if (topVO != null && "R-M-G-Z-V-E-D-N-S-L".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
					buscaUltimoCustoReposicao = configPrecoTop ? ("C".equals(topVO.asString("TIPMOV"))
							|| "O".equals(topVO.asString("TIPMOV")) || "T".equals(topVO.asString("TIPMOV"))) : false;
				}

				if (buscaUltimoCustoReposicao) {
					// Dialect 0 limits to one row with an outer ROWNUM query, closed at the end.
					// Other dialects use TOP 1.
					if (jdbc.getDialect() == 0) {
						sqlBuf.append("SELECT * FROM ( SELECT ");
					} else {
						sqlBuf.append("\tSELECT TOP 1");
					}
					sqlBuf.append(
							"\tC.CUSREP, P.ARREDPRECO, C.DTATUAL, C.ENTRADACOMICMS, C.CUSMED, C.CUSMEDICM, C.CUSGER, C.CUSSEMICM, C.ENTRADASEMICMS, C.CUSVARIAVEL");
					sqlBuf.append("\tFROM TGFPRO P");
					sqlBuf.append("\t\tINNER JOIN TGFCUS C ON (P.CODPROD = C.CODPROD)");
					sqlBuf.append("\tWHERE P.CODPROD = ?");
					sql.addParameter(codProduto);
					if (usaPrecoPorLocal) {
						sqlBuf.append(" AND (C.CODLOCAL = ?)");
						sql.addParameter(codLocal);
					}
					if (usaPrecoPorControle) {
						sqlBuf.append(" AND (C.CONTROLE = ?)");
						sql.addParameter(controleEstoque);
					}
					// A null or zero company adds no company filter.
					if (!BigDecimalUtil.isNullOrZero(codEmp)) {
						sqlBuf.append(" AND (C.CODEMP = ?)");
						sql.addParameter(codEmp);
					}
					sqlBuf.append("\tORDER BY C.DTATUAL DESC");
					if (jdbc.getDialect() == 0) {
						sqlBuf.append(") WHERE ROWNUM <= 1");
					}

				} else {

					sqlBuf.append(" SELECT E1.VLRVENDA, PRO.ARREDPRECO, E1.NUTAB");
					sqlBuf.append(" FROM TGFEXC E1, TGFPRO PRO");
					sqlBuf.append(" WHERE E1.CODPROD  = ?");
					sql.addParameter(codProduto);
					if (usaPrecoPorLocal) {
						sqlBuf.append(" AND (E1.CODLOCAL = ?)");
						sql.addParameter(codLocal);
					}
					if (usaPrecoPorControle) {
						sqlBuf.append(" AND (E1.CONTROLE = ?)");
						sql.addParameter(controleEstoque);
					}
					sqlBuf.append(" AND E1.NUTAB = ?");
					sql.addParameter(nuTab);
					sqlBuf.append(" AND PRO.CODPROD = ?");
					sql.addParameter(codProduto);

				}

				// Parameters were added in the same order as their placeholders were appended.
				// Keep both in step.
				ResultSet rset = sql.executeQuery(sqlBuf);
				if (rset.next()) {
					double vlrVenda = rset.getDouble(1);

					// Column numbers follow the SELECT order built above: 1 CUSREP, 4
					// ENTRADACOMICMS, 5 CUSMED, 6 CUSMEDICM, 7 CUSGER, 8 CUSSEMICM, 9
					// ENTRADASEMICMS, 10 CUSVARIAVEL. Reordering that list changes which cost is
					// used. "D" has no branch and keeps column 1.
					if (topVO != null && buscaUltimoCustoReposicao) {
						String usarPreco = topVO.asString("USARPRECOCUSTO");
						if ("R".equals(usarPreco)) {
							vlrVenda = rset.getDouble(1);
						} else if ("E".equals(usarPreco)) {
							vlrVenda = rset.getDouble(4);
						} else if ("G".equals(usarPreco)) {
							vlrVenda = rset.getDouble(5);
						} else if ("M".equals(usarPreco)) {
							vlrVenda = rset.getDouble(6);
						} else if ("L".equals(usarPreco)) {
							vlrVenda = rset.getDouble(7);
						} else if ("Z".equals(usarPreco)) {
							vlrVenda = rset.getDouble(8);
						} else if ("S".equals(usarPreco)) {
							vlrVenda = rset.getDouble(9);
						} else if ("V".equals(usarPreco)) {
							vlrVenda = rset.getDouble(10);
						} else if ("N".equals(usarPreco)) {
							// Returns with value zero and nuTab still null, because nuTab is only
							// set below.
							return result;
						}
					}

					result.nuTab = nuTab;

					double arredondaPreco = 0.0;
					// In the cost branch the step is PRO.ARREDPRECO (column 2). Otherwise it is
					// the price itself, so the remainder is zero and the price stays as read.
					if (buscaUltimoCustoReposicao)
						arredondaPreco = rset.getDouble(2);
					else
						arredondaPreco = vlrVenda;
					// Rounds to the nearest multiple of arredondaPreco, with an exact half
					// rounding down. For example, 10.37 with step 0.05 gives remainder 0.02, so
					// 10.35; 10.38 gives 0.03, which is above 0.025, so 10.40. A zero price or
					// zero step leaves the value unchanged.
					if (vlrVenda != 0 && arredondaPreco != 0) {
						double resto = vlrVenda - (Math.floor(vlrVenda / arredondaPreco) * arredondaPreco);
						if (resto > arredondaPreco / 2) {
							vlrVenda = (vlrVenda - resto) + arredondaPreco;
						} else {
							vlrVenda -= resto;
						}
					}

					result.valorVenda = BigDecimalUtil.valueOf(vlrVenda);
				}
			}
			return result;

		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela) throws Exception {
		// Uses no key and company 1.
		return pegaCodigoTGFNUM(campo, instancia, tabela, null, BigDecimalUtil.valueOf(1L));
	}

	public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela, String chave, BigDecimal codEmp)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			final TgfNumKeyGen keyGen = new TgfNumKeyGen(instancia, tabela, campo, chave, codEmp);
			EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);
			jdbcWrapper = dao.buildJdbcWrapper();
			// The anonymous block below needs an effectively final reference.
			final JdbcWrapper finalJdbcWrapper = jdbcWrapper;
			final FinalWrapper<BigDecimal> key = new FinalWrapper<BigDecimal>();

			JapeSession session = JapeSession.getCurrentSession();
			// An open transaction is reused. Otherwise the key is generated inside a new
			// transaction on the top-most handle.
			if (session.hasTransaction()) {
				key.setWrapperReference(
						(BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbcWrapper, null)));
			} else {
				session.getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						key.setWrapperReference((BigDecimal) keyGen
								.generateKey(new KeyGenerateEvent(dao, finalJdbcWrapper, null)));
					}
				});
			}

			return key.getWrapperReference();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static boolean permiteAlteracaoNotaConfirmada(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntiyEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuVO = (DynamicVO) dwfEntiyEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { AuthenticationInfo.getCurrent().getUserID() });
		String contaAcesso = StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO"));

		// Allowed when the TOP has ALTNFCONF "S" or the user's CONTACESSO contains "A".
		if (!"S".equals(cabVO.asString("TipoOperacao.ALTNFCONF"))
				&& (contaAcesso == null || contaAcesso.indexOf("A") <= -1)) {
			return false;
		}

		return true;
	}

	public static boolean permiteExclusao(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		boolean ehCupomFiscal = ehCupomFiscal(cabVO.asBigDecimal("NUNOTA"));
		boolean podeExcluirCTe = ehCTE(cabVO) && podeAlterarCTe(cabVO);
		boolean ehCfe = topVO.asInt("CODMODDOC") == 59;

		// Model 59 documents, and CT-e that can still be changed, are always deletable. Otherwise
		// a released ("L"), numbered note that is a fiscal coupon or updates the fiscal books is
		// checked below.
		if (!ehCfe && "L".equals(cabVO.asString("STATUSNOTA"))
				&& (cabVO.asInt("NUMNOTA") != 0 && (ehCupomFiscal || (StringUtils.getEmptyAsNull(
						topVO.asString("ATUALLIVFIS")) != null && !"N".equals(topVO.asString("ATUALLIVFIS")))))
				&& !podeExcluirCTe) {
			String topAtualLivFis = topVO.asString("ATUALLIVFIS");
			String baseNumeracao = topVO.asString("BASENUMERACAO");

			// ATUALLIVFIS is non-empty here unless it is a fiscal coupon, which short-circuits
			// first.
			boolean ehCancelamento = ehCupomFiscal || "S-A".indexOf(topAtualLivFis) > -1
					|| ("E".equals(topAtualLivFis) && "V".equals(baseNumeracao));

			return !ehCancelamento;
		}

		return true;
	}

	public static boolean podeAlterarNFSe(DynamicVO cabVO) {
		final String statusCab = cabVO.asString("STATUSNFSE");

		// Se ainda não foi enviado, é possível alterar...
		if (statusCab == null) {
			return true;
		}

		return !STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.containsKey(statusCab);
	}

	public static boolean podeAlterarNFe(DynamicVO cabVO) {
		final String statusCab = cabVO.asString("STATUSNFE");

		// Se ainda não foi enviado, é possível alterar...
		if (statusCab == null) {
			return true;
		}

		return !STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab);
	}

	public static boolean podeAlterarCTe(DynamicVO cabVO) {
		final String statusCab = cabVO.asString("STATUSCTE");

		// Se ainda não foi enviado, é possível alterar...
		if (statusCab == null) {
			return true;
		}

		// Uses the NF-e status map. A TPEMISCTE of 5 also blocks changes.
		boolean tipoEnvioPermitido = !STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab);

		return tipoEnvioPermitido && cabVO.asInt("TPEMISCTE") != 5;
	}

	/**
	 * With maximoMinimo 0, returns the largest day count from the base date. With any other value,
	 * it returns the smallest positive count; installments due on the base date are only counted
	 * and those before it are ignored. Empty input gives 0.
	 */
	public static int prazoMaxMin(DynamicVO cabVO, Collection<DadosParcela> dados, int maximoMinimo)
			throws Exception {
		int result = 0;
		int dias = 0;
		int parcelasAVista = 0;
		boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
		Timestamp datBase = dataBaseVencimento(cabVO);
		Timestamp datVenc = null;

		EntityFacadeFactory.getDWFFacade();

		for (DadosParcela dadosParcela : dados) {
			
			// DTPRAZO, when present, takes precedence over DTVENC and skips the weekend/holiday
			// adjustment.
			if (dadosParcela.dtPrazo != null) {
				datVenc = dadosParcela.dtPrazo;
			} else if (paramTransfVenc) {
				datVenc = vctAjustado(dadosParcela.dtVenc, maximoMinimo);
			} else
				datVenc = dadosParcela.dtVenc;

			dias = TimeUtils.getDifference(datVenc, datBase);

			if (maximoMinimo == 0) {
				if (dias > result)
					result = dias;
			} else {
				if (dias > 0) {
					if (result == 0 || dias < result)
						result = dias;
				} else if (dias == 0) {
					parcelasAVista++;
				}
			}
		}

		// Mínimo (1) com mais de uma parcela, todas à vista: não há prazo a calcular
		if (maximoMinimo == 1 && dados.size() > 1 && parcelasAVista == dados.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02683", new Exception(
					I18nServerSideBundle.getString("impossivelCalcPrazo", ComercialUtils.class)));
		}

		return result;
	}

	public static int prazoMaxMin(DynamicVO cabVO, EntityFacade dwfEntityFacade, int maximoMinimo) throws Exception {
		Collection<DadosParcela> dados = new ArrayList<>();

		StringBuffer quePrzMed = new StringBuffer();
		// Unlike prazoMedio, split duplicates (DESDOBDUPL K or F) are not excluded here.
		quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV, F.DTPRAZO ");
		quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
		quePrzMed.append("WHERE F.NUNOTA = ? ");
		quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			ResultSet rset = sql.executeQuery(quePrzMed);

			while (rset.next()) {
				DadosParcela dadosParcela = new DadosParcela();
				dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
				dadosParcela.dtPrazo = rset.getTimestamp("DTPRAZO");
				// A null installment value counts as zero.
				dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
				dados.add(dadosParcela);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return prazoMaxMin(cabVO, dados, maximoMinimo);
	}

	/**
	 * Value-weighted average of days. For example, 100 at 30 days and 300 at 60 days gives 21000 /
	 * 400 = 52.5, returned as 52. intValue drops the fraction after setScale. A total of zero or
	 * less returns 0.
	 */
	public static int prazoMedio(DynamicVO cabVO, Collection<DadosParcela> dados) throws Exception {
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal totalDias = BigDecimal.ZERO;
		boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
		int dias = 0;

		Timestamp datBase = dataBaseVencimento(cabVO);

		Timestamp datVenc = null;

		EntityFacadeFactory.getDWFFacade();

		for (DadosParcela dadosParcela : dados) {
			if (dadosParcela.dtPrazo != null) {
				datVenc = dadosParcela.dtPrazo;
			} else if (paramTransfVenc) {
				datVenc = vctAjustado(dadosParcela.dtVenc, 0);
			} else
				datVenc = dadosParcela.dtVenc;

			dias = TimeUtils.getDifference(datVenc, datBase);
			total = total.add(dadosParcela.valor);
			totalDias = totalDias.add(dadosParcela.valor.multiply(BigDecimal.valueOf(dias), mathCtx));
		}

		if (total.doubleValue() > 0) {
			return totalDias.divide(total, mathCtx).setScale(1, BigDecimal.ROUND_UP).intValue();
		} else {
			return 0;
		}
	}

	public static int prazoMedio(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		StringBuffer quePrzMed = new StringBuffer();
		quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV, F.DTPRAZO ");
		quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
		quePrzMed.append("WHERE F.NUNOTA = ? ");
		quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");
		// CASO TENHA ALGUMA PARCELA DESDOBRADA, SO LEVA EM CONSIDERACAO AS QUE
		// NAO ESTAO DESDOBRADAS
		quePrzMed.append("AND (F.DESDOBDUPL IS NULL OR F.DESDOBDUPL NOT IN ('K', 'F')) ");

		Collection<DadosParcela> dados = new ArrayList<DadosParcela>();
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			ResultSet rset = sql.executeQuery(quePrzMed);

			while (rset.next()) {
				DadosParcela dadosParcela = new DadosParcela();
				dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
				dadosParcela.dtPrazo = rset.getTimestamp("DTPRAZO");
				dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
				dados.add(dadosParcela);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return prazoMedio(cabVO, dados);
	}

	/**
	 * True when the query finds at least one row for the item's product, company, origin local,
	 * trimmed control and the given partner.
	 */
	private static boolean temEstoqueTerceirosItemNota(DynamicVO itemVO, BigDecimal codParc, String atualEstTerc,
			EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queEstTerc = new NativeSql(jdbcWrapper);

			// ESTOQUE DE TERCEIRO
			queEstTerc.loadSql(ComercialUtils.class, "queEstTerc.sql");
			queEstTerc.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
			queEstTerc.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
			queEstTerc.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
			queEstTerc.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));
			queEstTerc.setNamedParameter("CODPARC", codParc);
			ResultSet rset = queEstTerc.executeQuery();

			return rset.next();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Installment data for term calculations. valor must not be null because it is summed
	 * directly.
	 */
	public static class DadosParcela {
		public BigDecimal valor;
		public Timestamp dtVenc;
		public Timestamp dtPrazo;
	}

	private static class CacheTabelaCampoAD {
		private static final String KEY = "ComercialUtils.tabela.possui.campo.adicional";

		private static Boolean getFromCache(final String nomeTab, final String nomeCampo) {
			return (Boolean) JapeSession.getProperty(buildCacheKey(nomeTab, nomeCampo));
		}

		private static String buildCacheKey(final String nomeTab, final String nomeCampo) {
			StringBuilder sb = new StringBuilder();
			sb.append(KEY);
			sb.append(':');
			sb.append(nomeTab);
			sb.append(':');
			sb.append(nomeCampo);
			return sb.toString();
		}

		private static void putOnCache(final String nomeTab, final String nomeCampo, final Boolean value) {
			JapeSession.putProperty(buildCacheKey(nomeTab, nomeCampo), value);
		}
	}

	public static void preparaAtualizaoEstoqueTerceirosItemNota(DynamicVO itemVO, BigDecimal codParc,
			String atualEstTerc, EntityFacade dwfEntityFacade) throws Exception {

		boolean ignoraEstTerc = false;

		// Valida se há obrigação de validar o estoque de terceiros, e se cumpre os
		// requisitos de execução deste módulo.
		boolean validaEstoqueTerceiros = !MGECoreParameter.getParameterAsBoolean("ignora.validacao.baixa.estoque.terceiros");

		// Verifica se o uso do produto no item força a atualização do estoque de
		// terceiros.
		if (validaEstoqueTerceiros || !forcarAtualizacaoEstoqueTerceiro(dwfEntityFacade, itemVO)) {

			BigDecimal codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			boolean temEstoqueTerceiros = temEstoqueTerceirosItemNota(itemVO, codParc, atualEstTerc,
					dwfEntityFacade);
			if (!temEstoqueTerceiros) {
				// A missing stock throws only when validation is on and the item's USOPROD is "T".
				// In every other case the item is marked to ignore third-party stock.
				if (validaEstoqueTerceiros && "T".equals(itemVO.asString("USOPROD"))) {
					String controle = trimControleEstoque(itemVO.asString("CONTROLE"));
					StringBuffer result = new StringBuffer("Empresa: " + itemVO.asBigDecimal("CODEMP"));
					result.append("\nProduto: " + itemVO.asBigDecimal("CODPROD"));
					// The local is added to the message only when it is non-null and non-zero.
					if (BigDecimalUtil.getValueOrZero(codLocal).compareTo(BigDecimal.ZERO) != 0) {
						result.append("\nLocal: " + codLocal);
					}
					if (!controle.equals("")) {
						result.append("\nControle: " + controle);
					}
					result.append("\nParc.: " + codParc);
					throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E02684",
							new EstoqueException(I18nServerSideBundle.getString("naoHaEstTec", ComercialUtils.class)
									+ result.toString()));
				} else {
					ignoraEstTerc = true;
				}
			}
		}

		// When third-party stock is ignored, both flags are set to "N". Otherwise ATUALESTTERC
		// keeps the value that was passed in.
		itemVO.setProperty("TERCEIROS", ignoraEstTerc ? "N" : "S");
		itemVO.setProperty("ATUALESTTERC", ignoraEstTerc ? "N" : atualEstTerc);
	}

	private static boolean forcarAtualizacaoEstoqueTerceiro(final EntityFacade dwfEntityFacade,
			final DynamicVO itemVO) throws Exception {
		boolean atualizaEstoqueTerceiros = false;

		// A null item or a null or zero NUNOTA returns false without loading the header.
		if (itemVO != null && itemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { itemVO.asBigDecimal("NUNOTA") });
			String usoProd = ComercialUtils.getUsoProd(itemVO.asBigDecimal("CODPROD"),
					itemVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"));
			atualizaEstoqueTerceiros = "T".equals(usoProd);
		}
		return atualizaEstoqueTerceiros;
	}

	public static boolean produtoEhEPI(BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql nativeSQL = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT 1");
			sql.append(" FROM TGFEPI EPI");
			sql.append(" WHERE EPI.CODPROD = ?");

			nativeSQL.addParameter(codProd);
			ResultSet rs = nativeSQL.executeQuery(sql);

			// Any matching TGFEPI row makes the product count as EPI.
			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);

		}

	}

	public static void reservarEstoquePedidos(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		// This fails before any reservation when the load order has no pending orders.
		if (!temPedidosPendentesOrdemCarga(codEmp, ordemCarga)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02685",
					new Exception(I18nServerSideBundle.getString("naoHaPedidosParaReservarEst", ComercialUtils.class)));
		}

		reservarEstoquePorOrdemCarga(codEmp, ordemCarga);
	}

	public static boolean tabelaPossuiCampoAdicional(final String nomeTab, final String nomeCampo,
			final JdbcWrapper jdbc) throws Exception {
		// True and false results are both cached in the JapeSession under "key:table:field". A
		// null here means no lookup has been made yet.
		Boolean cachedValue = CacheTabelaCampoAD.getFromCache(nomeTab, nomeCampo);
		if (cachedValue != null) {
			return cachedValue;
		}

		DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
		// JDBC treats the table and column names as patterns, so '_' and '%' act as wildcards. The
		// search is limited to the schema of the connection's user.
		ResultSet rset = dbmd.getColumns(null, dbmd.getUserName(), nomeTab, nomeCampo);

		boolean result = rset.next();
		CacheTabelaCampoAD.putOnCache(nomeTab, nomeCampo, result);

		return result;
	}

	/**
	 * @return <code>true</code> se a tabela {@code nomeTab} possuir um campo
	 *         adicional chamado {@code nomeCampo}, <code>false</code> caso
	 *         contrário.
	 */
	public static boolean tabelaPossuiCampoAdicional(final String nomeTab, final String nomeCampo)
			throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			return tabelaPossuiCampoAdicional(nomeTab, nomeCampo, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static boolean temBaixaProvisao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql("FROM TGFFIN ");
			sql.appendSql("WHERE NUNOTA = ? ");
			// Counts only the note's TGFFIN rows whose NUFIN is negative.
			sql.appendSql("AND NUFIN < 0 ");

			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Valida o tamanho da coluna DESDOBRAMENTO de FINANCEIRO, garantindo que seja
	 * possível gravar no campo a quantidade de títulos integral.
	 */
	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade) throws Exception {
		validarTamanhoDesdobramento(dwfFacade, 100);
	}

	/**
	 * Valida o tamanho da coluna DESDOBRAMENTO de FINANCEIRO, garantindo que seja
	 * possível gravar no campo a quantidade de títulos integral.
	 */
	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade, int qtdParcelas)
			throws Exception {
		int tamanhoCampoDesdob = ((EntityPropertyDescriptor) dwfFacade.getDAOInstance("Financeiro")
				.getSQLProvider().getPersistentFieldsByColumn().get("Financeiro.DESDOBRAMENTO"))
						.getColumnMetadata().getColumnSize();
		// The check counts the digits of the installment count. The default 100 has three digits,
		// so a DESDOBRAMENTO column of size 2 is rejected.
		int tamanhoDesdobCorrente = String.valueOf(qtdParcelas).length();
		if (tamanhoCampoDesdob < tamanhoDesdobCorrente) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02686",
					new Exception(I18nServerSideBundle.getString("sistemaNaoPrepParaParcelar", ComercialUtils.class)
							+ qtdParcelas + " ou mais vezes."));
		}
	}

	public static DescontoPromocao temDescontoPorQuantidade(BigDecimal nuPromocao,
			ParametrosPercentualPromocao params, int finalidade) throws Exception {
		DescontoPromocao result = new DescontoPromocao();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> descontosVo = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("Desconto",
						"this.NUPROMOCAO = ?", new Object[] { nuPromocao }));
		if (!descontosVo.isEmpty()) {
			// Only the first Desconto row of the promotion is used.
			DynamicVO descontoVo = (DynamicVO) descontosVo.iterator().next();

			// These fields are reset only when a Desconto exists. Without one, the new
			// DescontoPromocao is returned unchanged.
			result.valor = BigDecimal.ZERO;
			result.codLocal = BigDecimal.ZERO;

			// The table rule is met when the discount has no CODTAB, when CODTAB equals
			// params.getCodTab(), or when it equals the table that getCodTab resolves.
			if (("S".equals(descontoVo.asString("USADESCQTD")))
					&& (("Q".equals(params.getTpvVO().asString("DESCPROM")))
							|| ("D".equals(params.getTpvVO().asString("DESCPROM"))))
					&& ((descontoVo.asBigDecimal("CODTAB") == null) || ((params.getCodTab() != null)
							&& (params.getCodTab().intValue() == descontoVo.asInt("CODTAB"))
							|| (descontoVo.asInt("CODTAB") == getCodTab(dwfEntityFacade, params))))) {
				FinderWrapper finder = new FinderWrapper("DescontoPorQuantidade",
						"this.NUPROMOCAO = ?",
						new Object[] { descontoVo.asBigDecimalOrZero("NUPROMOCAO") });
				finder.setOrderBy("this.QTDE");
				Collection<DynamicVO> descontosPorQuantidade = dwfEntityFacade
						.findByDynamicFinderAsVO(finder);

				if (!descontosPorQuantidade.isEmpty()) {
					result.descontoPorQuantidade = true;
				}

				DynamicVO lastDescontoQuantidadeVO = null;
				boolean econtrouDesconto = false;

				// This writes zero into the caller's params object, not just into a local copy.
				if (params.qtdNeg == null) {
					params.qtdNeg = BigDecimal.ZERO;
				}

				BigDecimal qtdNegLocal = params.getQtdNeg();
				DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(params.codProd,
						params.codVol, params.controle);

				// The quantity is converted to the alternative volume only when the parameter and
				// the session flag are both true, quantity tiers exist, and an alternative volume
				// is found. "D" multiplies by QUANTIDADE and any other value divides.
				if ((MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume"))
						&& (JapeSession.getPropertyAsBoolean("desc.por.volume.incluido.consulta.produto",
								Boolean.FALSE))) {
					if ((!descontosPorQuantidade.isEmpty()) && (volumeAlternativoVO != null)) {
						if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA"))) {
							qtdNegLocal = qtdNegLocal
									.multiply(volumeAlternativoVO.asBigDecimal("QUANTIDADE"));
						} else {
							qtdNegLocal = qtdNegLocal
									.divide(volumeAlternativoVO.asBigDecimal("QUANTIDADE"), mathCtx);
						}
					}

				}

				for (DynamicVO descontoQuantidadeVO : descontosPorQuantidade) {
					lastDescontoQuantidadeVO = descontoQuantidadeVO;

					// Tiers come sorted by QTDE, so the first tier whose QTDE is at least the
					// quantity wins. intValue truncates both sides, so with tiers 10 and 50 a
					// quantity of 10.7 matches tier 10, and 30 matches tier 50.
					if (qtdNegLocal.intValue() <= descontoQuantidadeVO.asBigDecimal("QTDE").intValue()) {
						result.valor = descontoQuantidadeVO.asBigDecimal("PERCDESC");
						result.tipo = ("P".equals(descontoQuantidadeVO.asString("TIPDESC"))) ? 1 : 0;
						econtrouDesconto = true;
						break;
					}
				}

				// A quantity above every tier, for example 70 with tiers 10 and 50, falls back to
				// the last and highest tier.
				if ((!econtrouDesconto) && (lastDescontoQuantidadeVO != null)) {
					result.valor = lastDescontoQuantidadeVO.asBigDecimal("PERCDESC");
					result.tipo = ("P".equals(lastDescontoQuantidadeVO.asString("TIPDESC"))) ? 1 : 0;
				}
			}

			// The local comes from the discount only when it has no quantity tiers and finalidade
			// is 1.
			if ((!result.descontoPorQuantidade) && (finalidade == 1)) {
				result.codLocal = descontoVo.asBigDecimal("CODLOCAL");
			}
		}

		return result;
	}

	public static boolean temICMS(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);

			boolean usaImpostosPorEmpresa = ((Boolean) MGECoreParameter
					.getParameter("com.impostos.por.empresa")).booleanValue();
			if (usaImpostosPorEmpresa) {
				nativeSql.appendSql(" SELECT TEMICMS");
				nativeSql.appendSql(" FROM TGFPEM");
				nativeSql.appendSql(" WHERE");
				nativeSql.appendSql(" \tCODPROD = ? AND");
				nativeSql.appendSql(" \tCODEMP = ?");

				nativeSql.addParameter(codProd);
				nativeSql.addParameter(codEmp);

				ResultSet rs = nativeSql.executeQuery();
				if (rs.next()) {
					return "S".equals(rs.getString(1));
				}
			}

			// This is reached when per-company taxes are off or TGFPEM has no row for the company.
			// Parameters and buffer are cleared so the next query binds only codProd.
			nativeSql.cleanParameters();
			nativeSql.resetSqlBuf();
			nativeSql.addParameter(codProd);
			ResultSet rs = nativeSql.executeQuery("SELECT TIPSUBST FROM TGFPEM WHERE CODPROD = ?");

			if (!rs.next()) {
				return false;
			}

			return "S".equals(rs.getString(1));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public static boolean temM2() throws Exception {
		try {
			// Considera M2 presente quando a permissão 1230080 existe.
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("PermissaoAcesso",
					new Object[] { BigDecimal.ZERO, "1230080", BigDecimal.ZERO });

			return true;
		} catch (FinderException e) {
			return false;
		}
	}

	public static boolean temOrigem(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTemOrigem = new NativeSql(jdbcWrapper);
			queTemOrigem.loadSql(ComercialUtils.class, "queTemOrigem.sql");
			queTemOrigem.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTemOrigem = queTemOrigem.executeQuery();
			if (rsQueTemOrigem.next()) {
				if (rsQueTemOrigem.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static boolean temOrigemPeloMenos1(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTemOrigem = new NativeSql(jdbcWrapper);
			queTemOrigem.loadSql(ComercialUtils.class, "queTemOrigem1.sql");
			queTemOrigem.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTemOrigem = queTemOrigem.executeQuery();

			if (rsQueTemOrigem.next()) {
				if (rsQueTemOrigem.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static void temOrigemParaTodosItens(BigDecimal nuNota, String tipMov, BigDecimal sequencia)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		StringBuffer produtosFaltandoNotaOrigem = new StringBuffer();
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sqlTodosProdutosTemNotaOrigem = new NativeSql(jdbcWrapper);
			sqlTodosProdutosTemNotaOrigem.loadSql(ComercialUtils.class,
					"ComercialUtils_queTemOrigemParaTodosItens.sql");
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("NUNOTA", nuNota);
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("SEQUENCIA", sequencia);
			String newTipMov = getTipMovOrig(tipMov);

			// The replaced text must match the SQL file character for character. Otherwise the
			// replacement finds nothing and the :TIPMOV parameter is never bound.
			if (!"*".equals(newTipMov)) {
				StringUtils.replaceString("(:TIPMOV = '*' OR CAB.TIPMOV = :TIPMOV)",
						"CAB.TIPMOV IN (" + newTipMov + ")", sqlTodosProdutosTemNotaOrigem.getSqlBuf(), true);
			} else {
				sqlTodosProdutosTemNotaOrigem.setNamedParameter("TIPMOV",
						getTipMovOrigemPorTipMovDestino(tipMov));
			}

			ResultSet rs = sqlTodosProdutosTemNotaOrigem.executeQuery();

			boolean aceitaFaturarQtdMaiorOrigem = aceitaFatAcima(nuNota);

			while (rs.next()) {
				DynamicVO produto = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Produto",
								BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD")));
				// The difference is rounded to the product's DECQTD decimals before any
				// comparison, so a leftover below that precision counts as zero.
				BigDecimal diferenca = BigDecimalUtil
						.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDNEG"))
								.subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMA"))),
								produto.asInt("DECQTD"));

				// Worked example: QTDNEG 10 and SOMA 7 give a difference of 3, which is reported
				// as "falta adicionar 3" unless the operation type accepts invoicing above the
				// origin. QTDNEG 5 and SOMA 8 give -3, which goes to the else branch and is
				// reported as "falta ligar -3".
				if ((diferenca.doubleValue() == 0) || (rs.getDouble("QTDNEG") >= rs.getDouble("SOMA"))) {
					if (diferenca.doubleValue() > (double) (0)
							&& !aceitaFaturarQtdMaiorOrigem) {
						// The header is written only before the first message, so every problem
						// row shares a single header.
						if (produtosFaltandoNotaOrigem.length() == 0) {
							produtosFaltandoNotaOrigem
									.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
						}
						produtosFaltandoNotaOrigem
								.append(
										("Produto: '" + produto.asString("DESCRPROD") + "' falta adicionar "
												+ diferenca + " " + produto.asString("CODVOL")) + "\n");
					} else if (rs.getDouble("SOMA") <= (double) (0)
							&& aceitaFaturarQtdMaiorOrigem) {
						if (produtosFaltandoNotaOrigem.length() == 0) {
							produtosFaltandoNotaOrigem
									.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
						}

						produtosFaltandoNotaOrigem
								.append(("Produto: '" + produto.asString("DESCRPROD") + "' "
										+ I18nServerSideBundle.getString("naoPossuiOrig", ComercialUtils.class)));
					}
				} else {
					if (produtosFaltandoNotaOrigem.length() == 0) {
						produtosFaltandoNotaOrigem
								.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					}

					produtosFaltandoNotaOrigem
							.append(
									("Produto: '" + produto.asString("DESCRPROD") + "' falta ligar " + diferenca + " "
											+ produto.asString("CODVOL")) + "\n");
				}

			}

			// All rows are checked first and then reported together in one IllegalStateException.
			if (produtosFaltandoNotaOrigem.length() > 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02687",
						new IllegalStateException(produtosFaltandoNotaOrigem.toString()));
			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private static boolean aceitaFatAcima(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		return "S".equals(topVO.asString("ACEITAFATACIMA"));
	}

	public static boolean temTaxa(BigDecimal codTipVend) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql queTemAlgumaTaxa = new NativeSql(jdbc);
			queTemAlgumaTaxa.appendSql(" SELECT count(1) ");
			queTemAlgumaTaxa.appendSql(" FROM TGFTAX");
			// With a null codTipVend, both counts cover the whole table. Otherwise the same value
			// is bound once for each WHERE.
			if (codTipVend != null) {
				queTemAlgumaTaxa.appendSql(" WHERE CODTIPVENDA = ?");
				queTemAlgumaTaxa.addParameter(codTipVend);
			}

			queTemAlgumaTaxa.appendSql(" UNION");
			queTemAlgumaTaxa.appendSql(" SELECT count(1)");
			queTemAlgumaTaxa.appendSql(" FROM TGFTAXG");
			if (codTipVend != null) {
				queTemAlgumaTaxa.appendSql(" WHERE CODTIPVENDA = ?");
				queTemAlgumaTaxa.addParameter(codTipVend);
			}

			// UNION merges two equal counts into one row. DESC puts the larger count first, so
			// only the first row needs to be read.
			queTemAlgumaTaxa.appendSql(" ORDER BY 1 DESC");
			ResultSet rset = queTemAlgumaTaxa.executeQuery();

			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static boolean temTaxaAlguma() throws Exception {
		return temTaxa(null);
	}

	public static boolean usaDescontoPromocional() throws Exception {
		JdbcWrapper jdbc = null;
		// The result, true or false, is cached for the current transaction, so TGFDES is counted
		// at most once per transaction.
		JapeSession.TXCacheEntry ce = JapeSession.getFromTXCache("ComercialUtils.usaDescontoPromocional");

		boolean usaDescontoPromocional = false;
		if (ce == null) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql("SELECT COUNT(1) FROM TGFDES");
				ResultSet rset = sql.executeQuery();

				usaDescontoPromocional = rset.next() && rset.getInt(1) > 0;

				JapeSession.putOnTXCache("ComercialUtils.usaDescontoPromocional", usaDescontoPromocional);
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		} else {
			usaDescontoPromocional = (Boolean) ce.get();
		}

		return usaDescontoPromocional;
	}

    /**
     * Both flags are false, so neither session switch is changed around the check.
     */
    public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote) throws Exception {
        return validaEstoque(codEmp, codLocal, codProd, controle, statusLote, false, false);
    }

    public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote, boolean ehTopReserva, boolean ehTopGarantia) throws Exception {
        JdbcWrapper jdbc = null;
        CallableStatement cstmGarantia = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            // With this flag set, the WMS block is set to "N" only for the duration of the
            // validation call.
            if (ehTopGarantia) {
                // Temporarily disables the WMS block check; restored in the finally block
                cstmGarantia = jdbc.getConnection().prepareCall("{call Stp_Set_Valest_Bloqwms_Fat(?)}");
                cstmGarantia.setQueryTimeout(60);
                cstmGarantia.setString(1, "N");
                cstmGarantia.execute();
            }
            CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Valida_Estoque40(?,?,?,?,?,?,?,?)}");
            cstm.setQueryTimeout(60);
            cstm.setBigDecimal(1, codEmp);
            cstm.setBigDecimal(2, codLocal);
            // A null or empty controle is sent as a single space.
            cstm.setString(3, (StringUtils.getEmptyAsNull(controle) == null) ? " " : controle);
            cstm.setBigDecimal(4, codProd);
            cstm.setString(5, EstoqueHelpper.getStatusLote(statusLote));
            cstm.setString(6, getSoEstoque());
            // The JDBC type codes are 6 (FLOAT) for the stock quantity and 12 (VARCHAR) for the
            // result text.
            cstm.registerOutParameter(7, 6);
            cstm.registerOutParameter(8, 12);
            cstm.execute();
            ResultadoValidaEstoque result = new ResultadoValidaEstoque();
            // Out parameter 7 comes back as a double. When rounding it to 12 decimals changes it,
            // the rounded value is kept, so digits past the twelfth never reach qtdEst. Otherwise
            // the double is converted as it is.
            if (BigDecimalUtil.getRoundedDouble(cstm.getDouble(7), 12) != cstm.getDouble(7)) {
                result.qtdEst = BigDecimalUtil.getRounded(cstm.getDouble(7), 12);
            } else {
                result.qtdEst = BigDecimalUtil.valueOf(cstm.getDouble(7));
            }
            result.valEst = cstm.getString(8);
            return result;
        } finally {
            // This runs even when the validation call throws, so the WMS block setting is switched
            // back to "S" on every exit. It must run before closeSession, because it reuses the
            // same open connection.
            if (cstmGarantia != null && ehTopGarantia) {
                cstmGarantia.setString(1, "S");
                cstmGarantia.execute();
            }
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * This overload switches location grouping instead of the WMS block.
     */
    public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote, boolean ehTopReserva) throws Exception {
        JdbcWrapper jdbc = null;
        CallableStatement cstmAgrupaLocValEst = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            if (ehTopReserva) {
                // Temporarily groups locations for the stock check; reset in the finally block
                cstmAgrupaLocValEst = jdbc.getConnection().prepareCall("{call Stp_AgrupaLocValEst(?)}");
                cstmAgrupaLocValEst.setString(1, "S");
                cstmAgrupaLocValEst.execute();
            }
            CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Valida_Estoque40(?,?,?,?,?,?,?,?)}");
            cstm.setQueryTimeout(60);
            cstm.setBigDecimal(1, codEmp);
            cstm.setBigDecimal(2, codLocal);
            cstm.setString(3, (StringUtils.getEmptyAsNull(controle) == null) ? " " : controle);
            cstm.setBigDecimal(4, codProd);
            cstm.setString(5, EstoqueHelpper.getStatusLote(statusLote));
            cstm.setString(6, getSoEstoque());
            cstm.registerOutParameter(7, 6);
            cstm.registerOutParameter(8, 12);
            cstm.execute();
            ResultadoValidaEstoque result = new ResultadoValidaEstoque();
            if (BigDecimalUtil.getRoundedDouble(cstm.getDouble(7), 12) != cstm.getDouble(7)) {
                result.qtdEst = BigDecimalUtil.getRounded(cstm.getDouble(7), 12);
            } else {
                result.qtdEst = BigDecimalUtil.valueOf(cstm.getDouble(7));
            }
            result.valEst = cstm.getString(8);
            return result;
        } finally {
            // This resets location grouping to "N" on every exit, including when the validation
            // throws, and before the session closes.
            if (cstmAgrupaLocValEst != null && ehTopReserva) {
                cstmAgrupaLocValEst.setString(1, "N");
                cstmAgrupaLocValEst.execute();
            }
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    public static void setTipoValidacaoEstoque(BigDecimal tipoEmpresa, BigDecimal tipoReserva) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Set_Valida_Estoque_Pkg40(?,?)}");
            cstm.setQueryTimeout(60);
            cstm.setBigDecimal(1, tipoEmpresa);
            cstm.setBigDecimal(2, tipoReserva);
            cstm.execute();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static void validarEstoque(BigDecimal nuNota, boolean atualServ, boolean mp, String novoStatusLote, DynamicVO topVO, ContextoRegra ctxRegra) throws Exception {
        Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
        EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
        boolean editMPSomaApenasKit = (((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() != 0);
        boolean temLiberacaoComReservaEstoque = ((Boolean) MGECoreParameter.getParameter("com.apres.popup.liberacao.estoque.reserva.estoque")).booleanValue();
        boolean aceitaComSenha = ((Boolean) MGECoreParameter.getParameter("com.aceita.liberacao.estoque.com.senha")).booleanValue();
        Iterator<?> ite = itens.iterator();
        while (ite.hasNext()) {
            DynamicVO iteVO = (DynamicVO) ite.next();
            // Release with password is offered only when the reservation popup parameter is on;
            // otherwise it is false. Params are built before the filters, so skipped items build
            // them too.
            EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper. new ParamValidaEstoque(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"), iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asString("CONTROLE"), iteVO.asBigDecimal("QTDNEG"), (temLiberacaoComReservaEstoque) ? aceitaComSenha : false, iteVO.asBigDecimal("CabecalhoNota.CODCENCUS"), iteVO.asString("STATUSLOTE"), topVO, iteVO.asString("CabecalhoNota.STATUSNOTA"));
            // With mp set, only USOPROD "M" items are validated; without it, "M" items are
            // skipped.
            if ((mp && !"M".equals(iteVO.asString("USOPROD"))) || (!mp && "M".equals(iteVO.asString("USOPROD"))))
                continue;
            if ("S".equals(iteVO.asString("USOPROD")) && !atualServ)
                continue;
            // Only items with RESERVA "S", ATUALESTOQUE other than -1 and a TOP whose VALEST is
            // "S" reach the stock check.
            if (!"S".equals(iteVO.asString("RESERVA")) || iteVO.asInt("ATUALESTOQUE") == -1 || !"S".equals(topVO.asString("VALEST")))
                continue;
            // This throws only after an item passes every filter above. A nonzero parameter
            // therefore fails only notes that have at least one reserve item to validate.
            if (editMPSomaApenasKit)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02688", new IllegalArgumentException("Tipo de configura\u00c3\u00a7\u00c3\u00a3o no par\u00c3\u00a2metro 'EDITMPSOMPRECO' com valor inteiro n\u00c3\u00a3o suportado"));
            String oldAtualEst = ctxRegra.getPrePersistEntityState().getOldVO().asString("TipoOperacao.ATUALEST");
            String newAtualEst = ctxRegra.getPrePersistEntityState().getNewVO().asString("TipoOperacao.ATUALEST");
            // The helper is shared by all items and nothing here resets it. Once one item sets
            // reservando, later items keep that flag, and the item VO changes only on another
            // match.
            if ("N".equals(oldAtualEst) && "R".equals(newAtualEst)) {
                estoqueHelpper.setReservandoItem(true);
                estoqueHelpper.setItemVO(iteVO);
            } else if (ctxRegra.getPrePersistEntityState().getModifingFields().containsKey("CODEMP") && "R".equals(newAtualEst)) {
                estoqueHelpper.setReservandoItem(true);
                estoqueHelpper.setItemVO(iteVO);
            }
            estoqueHelpper.validarEstoque(params, ctxRegra.getBarramentoRegra().getLiberacoesSolicitadas(), ctxRegra.getBarramentoRegra().getMensagens(), null);
            // The lot status check runs only after the stock check passed and only when a new
            // status is given.
            if (novoStatusLote != null)
                EstoqueHelpper.validarStatusLote(iteVO, novoStatusLote);
        }
    }

    public static void validaExclusaoNFE(DynamicVO cabVO) throws Exception {
        String statusNota = cabVO.asString("STATUSNOTA");
        String statusNfe = cabVO.asString("STATUSNFE");
        BigDecimal emissaoNFE = cabVO.asBigDecimal("TPEMISNFE");
        if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 2)
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02689", new IllegalStateException(I18nServerSideBundle.getString("excProibNfeConf", ComercialUtils.class)));
        // With TPEMISNFE 9, deletion is blocked while now is earlier than DHPROTOC shifted by
        // TimeUtils.add(..., 1, 5). With no DHPROTOC the base is the current time, so the block
        // holds whenever that shift moves forward.
        if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 9
                && TimeUtils.add((cabVO.asTimestamp("DHPROTOC") != null) ? cabVO.asTimestamp("DHPROTOC").getTime() : TimeUtils.getNow().getTime(), 1, 5) > TimeUtils.getNow().getTime())
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02690", new IllegalStateException(I18nServerSideBundle.getString("excProibNfceConf", ComercialUtils.class)));
        if (statusNfe != null) {
            // Status codes are matched with indexOf on a dash-joined list, so any substring
            // matches. A blank STATUSNFE trims to "", which indexOf finds at 0, so it is rejected
            // here. This list is checked before the E-I list.
            if ("P-D-S-A".indexOf(statusNfe.toUpperCase().trim()) > -1)
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02692", new IllegalStateException(I18nServerSideBundle.getString("excProibApenasCanc", ComercialUtils.class)));
            if ("E-I".indexOf(statusNfe.toUpperCase().trim()) > -1)
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02691", new IllegalStateException(I18nServerSideBundle.getString("excProibAindaProc", ComercialUtils.class)));
        }
    }

    public static void validaExclusaoNFSE(DynamicVO cabVO) throws Exception {
        String statusNFSE = cabVO.asString("STATUSNFSE");
        String statusNota = cabVO.asString("STATUSNOTA");
        BigDecimal emissaoNFSE = cabVO.asBigDecimal("TPEMISNFSE");
        if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFSE != null && emissaoNFSE.intValue() == 2)
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02693", new IllegalStateException(I18nServerSideBundle.getString("excProibNfseConf", ComercialUtils.class)));
        // Unlike the NF-e check, this status is only trimmed, not upper-cased, so lowercase codes
        // do not match.
        if (statusNFSE != null &&
                "A-E-I".indexOf(statusNFSE.trim()) > -1)
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02694", new IllegalStateException(I18nServerSideBundle.getString("excProibApenasCancNFSE", ComercialUtils.class)));
    }

    public static void validaAlteracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        if (ehCupomFiscal(cabVO, topVO))
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02695", new EstoqueBusinessException(I18nServerSideBundle.getString("naoPermiteAlterarCupomCentral", ComercialUtils.class), "WEST000016"));
    }

    public static void validaGeracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        // Coupon generation is allowed while a note is being confirmed or approved, and for TIPMOV
        // "Z".
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
        if (!aprovando && !confirmando && ehCupomFiscal(cabVO, topVO) && !"Z".equals(cabVO.asString("TIPMOV")))
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02696", new EstoqueBusinessException(I18nServerSideBundle.getString("cupomFiscalGeradoPedVenda", ComercialUtils.class), "WEST000017"));
    }

    public static void validaAlteracaoDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        if ("A".equals(topVO.asString("BASENUMERACAO")) && "N".equals(cabVO.asString("PENDENTE")))
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02697", new EstoqueBusinessException(I18nServerSideBundle.getString("davJaFaturado", ComercialUtils.class), "WEST000018"));
    }

    public static void validarAlteracaoDadosEPI(ParametrosEPI params) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { params.nuNota }));
        BigDecimal codProd;
        for (DynamicVO itemVO : itens) {
            codProd = (BigDecimal) itemVO.getProperty("CODPROD");
            if (produtoEhEPI(codProd))
                if (("J-Q".indexOf(params.tipMov) > -1 && "B".equals(params.atualEst)) || ("L".equals(params.tipMov) && "E".equals(params.atualEst))) {
                    params.codProd = codProd;
                    validarEPI(params);
                }
        }
    }

    public static void validarAlteracaoVlrDescTot(DynamicVO cabVO, BigDecimal vlrAnterior) throws Exception {
        String mensagem;
        ResumoItensNota resumoItensNota = getResumoItensNota(cabVO.asBigDecimal("NUNOTA"));
        // A header discount on a note without items is rejected before the services-only check.
        if (cabVO.asDouble("VLRDESCTOT") > 0.0D &&
                resumoItensNota.getQtdServicos() == 0.0D && resumoItensNota.getQtdMPs() == 0.0D && resumoItensNota.getQtdProdutos() == 0.0D)
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02698", new EstoqueBusinessException(I18nServerSideBundle.getString("naoExistemItensNota", ComercialUtils.class), "WEST000019"));
        boolean sohTemServico = (resumoItensNota.getQtdProdutos() == 0.0D &&
                resumoItensNota.getQtdMPs() == 0.0D);
        // A discount needs at least one product or MP item; notes with services only are rejected.
        if (cabVO.asDouble("VLRDESCTOT") > 0.0D && sohTemServico)
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02699", new EstoqueBusinessException(I18nServerSideBundle.getString("NaoExistemProdItensNota", ComercialUtils.class), "WEST000020"));
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        boolean distDescConfNota = ((Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota")).booleanValue();
        boolean booEditMPSomaApenasKit;
        try {
            // A missing EDITMPSOMPRECO row counts as off; only INTEIRO 1 turns it on.
            DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
            booEditMPSomaApenasKit = (parVO.asInt("INTEIRO") == 1);
        } catch (FinderException e) {
            booEditMPSomaApenasKit = false;
        }
        boolean ehVenda = ehVenda(cabVO.asString("TIPMOV"));
        // A zero discount always clears PERCDESC, before either parameter is consulted.
        if (cabVO.asDouble("VLRDESCTOT") == 0.0D) {
            cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
        } else {
            if (booEditMPSomaApenasKit && ehVenda) {
                mensagem = I18nServerSideBundle.getString("booEditMPSomaApenasKit", ComercialUtils.class);
                throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02702", new EstoqueBusinessException(mensagem, "WEST000021"));
            }
            if (distDescConfNota && ehVenda) {
                CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
                centralCabecalhoNota.inicializaNota(cabVO);
                CentralCabecalhoNota.SomaDescontoInfo somaDescontoInfo = centralCabecalhoNota.somaDesconto(false);
                Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
                // This is rejected only if there are items with SEQUENCIA > 0 and USOPROD other
                // than "D", yet none of them took any part of the distributed discount.
                if (somaDescontoInfo.descTotalItens.doubleValue() == 0.0D && !itens.isEmpty())
                    throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02700", new EstoqueBusinessException(I18nServerSideBundle.getString("prodNaoPermDesc", ComercialUtils.class), "WEST000022"));
                // The percentage is computed against VLRNOTA plus the earlier value. For example,
                // 10 / (90 + 10) * 100 gives 10.00, rounded to 2 decimals.
                BigDecimal curPerc = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT")
                        .divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx)
                        .multiply(BigDecimal.valueOf(100L)), 2);
                cabVO.setProperty("PERCDESC", curPerc);
            } else {
                cabVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(cabVO
                        .asBigDecimalOrZero("VLRDESCTOT")
                        .divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx)
                        .multiply(BigDecimal.valueOf(100L)), 2));
            }
        }
    }

    /**
     * Fills epiDevolvido and epiVencido from the employee's last movement of this product. When
     * validarLiberacao is set and tipMov is J or Q, it also queues pending release requests and
     * their messages on params. Expects exigeDevolucao to be filled already, as validarEPI does.
     */
    public static void validarDevolucaoEPI(ParametrosEPI params) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql queUltimoMovEPI = new NativeSql(jdbcWrapper);
            queUltimoMovEPI.loadSql(ComercialUtils.class, "queUltimoMovEPI.sql");
            queUltimoMovEPI.setNamedParameter("CODEMP", params.codEmp);
            queUltimoMovEPI.setNamedParameter("CODPROD", params.codProd);
            queUltimoMovEPI.setNamedParameter("CODFUNC", params.codFunc);
            ResultSet rs = queUltimoMovEPI.executeQuery();
            Timestamp dtValidade = null;
            String tipMov = null;
            if (rs.next()) {
                dtValidade = rs.getTimestamp("DTVALIDADE");
                tipMov = rs.getString("TIPMOV");
            }
            if (params.exigeDevolucao) {
                // Counts as returned when the last movement is TIPMOV "L" or carries no validity
                // date. That includes the case where no prior movement exists at all.
                params.epiDevolvido = "L".equals(tipMov) || dtValidade == null;
            } else {
                params.epiDevolvido = false;
            }
            // epiVencido is true whenever no validity date was found.
            if (dtValidade != null && TimeUtils.getDifference(params.dtNeg, dtValidade, false) < 0) {
                params.epiVencido = false;
            } else {
                params.epiVencido = true;
            }
            if (params.validarLiberacao) {
                // Insertion order is kept, so messages are added in the same order the requests
                // were built.
                Map<LiberacaoSolicitada, String> liberacoes = new LinkedHashMap<LiberacaoSolicitada, String>();
                // A substring test, so "J" and "Q" pass. A null tipMov throws
                // NullPointerException.
                if ("J-Q".indexOf(params.tipMov) > -1) {
                    LiberacaoSolicitada liberacao = null;
                    String msgErro = null;
                    DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                            .findEntityByPrimaryKeyAsVO("CabecalhoNota", params.nuNota);
                    // The requester defaults to the logged user. AD_REQUISIT overrides it only
                    // when that column exists in TGFCAB and holds a non-empty value.
                    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                            && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                        codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                    }
                    if (!params.epiVencido) {
                        liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 36, params.numItem, "",
                                BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
                        msgErro = I18nServerSideBundle.getString("reqNovoEpiExigLib", ComercialUtils.class);
                        if (liberacao != null) {
                            liberacoes.put(liberacao, msgErro);
                        }
                    }
                    if (params.exigeDevolucao && !params.epiDevolvido) {
                        liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 37, params.numItem, "",
                                BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
                        msgErro = I18nServerSideBundle.getString("reqNovoEpiSemDevExigLib", ComercialUtils.class);
                        if (liberacao != null) {
                            liberacoes.put(liberacao, msgErro);
                        }
                    }
                }
                for (Map.Entry<LiberacaoSolicitada, String> liberacaoMap : liberacoes.entrySet()) {
                    LiberacaoSolicitada liberacao = liberacaoMap.getKey();
                    String msgErro = liberacaoMap.getValue();
                    // Operation type and cost center must be set before processarLiberacao.
                    liberacao.setCodTipOper(params.codTipOper);
                    liberacao.setCodCenCus(params.codCenCus);
                    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    // Only requests still pending after processing are reported back to the
                    // caller.
                    if (liberacao.isPendente()) {
                        params.addLiberacaoSolicitada(liberacao);
                        params.addMsg(msgErro);
                    }
                }
            }
        } finally {
            // Closes the session on every exit, including validation exceptions thrown above.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Requires the product to be linked to the employee's function and then to the cost center,
     * throwing CORE_E02703 otherwise. On success it fills diasValidade and exigeDevolucao.
     */
    public static void validarEPI(ParametrosEPI params) throws Exception {
        // Valida se a função EPI existe para a função-funcionário
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql queDadosEPI = new NativeSql(jdbcWrapper);
            NativeSql queExisteFuncaoEPI = new NativeSql(jdbcWrapper);
            queDadosEPI.loadSql(ComercialUtils.class, "queDadosEPI.sql");
            queExisteFuncaoEPI.loadSql(ComercialUtils.class, "queExisteFuncaoEPI.sql");
            StringBuffer queDadosEPISql = queDadosEPI.getSqlBuf();
            // Rewrites the loaded SQL text so EPI rows are matched directly on the employee's
            // CODFUNCAO instead of through the TFPFCA join. A replacement only takes effect if the
            // .sql file contains that exact fragment, so edits to the file must keep these
            // strings.
            com.meldaria.util.StringUtils.replaceString(", TFPFCA FCA", "", queDadosEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO",
                    "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queDadosEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queDadosEPISql, true);
            StringBuffer queExisteFuncaoEPISql = queExisteFuncaoEPI.getSqlBuf();
            com.meldaria.util.StringUtils.replaceString(", TFPFCA FCA", "", queExisteFuncaoEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO",
                    "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queExisteFuncaoEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queExisteFuncaoEPISql,
                    true);
            queExisteFuncaoEPI.setNamedParameter("CODEMP", params.codEmp);
            queExisteFuncaoEPI.setNamedParameter("CODPROD", params.codProd);
            queExisteFuncaoEPI.setNamedParameter("CODFUNC", params.codFunc);
            // Runs before queDadosEPI, so a missing function link is reported before a missing
            // cost-center link.
            ResultSet rs = queExisteFuncaoEPI.executeQuery();
            if (!rs.next()) {
                StringBuffer msg = new StringBuffer();
                msg.append("E.P.I: ");
                msg.append(params.codProd);
                msg.append(I18nServerSideBundle.getString("naoCadParaFncFunc", ComercialUtils.class));
                msg.append(params.codFunc);
                msg.append(". ");
                // The extra notice is appended only outside confirmation. Both failures use
                // CORE_E02703.
                if (!params.confirmando) {
                    msg.append(I18nServerSideBundle.getString("altReqNaoEfet", ComercialUtils.class));
                }
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02703",
                        new IllegalStateException(msg.toString()));
            }
            queDadosEPI.setNamedParameter("CODEMP", params.codEmp);
            queDadosEPI.setNamedParameter("CODPROD", params.codProd);
            queDadosEPI.setNamedParameter("CODFUNC", params.codFunc);
            queDadosEPI.setNamedParameter("CODCENCUS", params.codCenCus);
            rs = queDadosEPI.executeQuery();
            if (!rs.next()) {
                StringBuffer msg = new StringBuffer();
                msg.append("E.P.I: ");
                msg.append(params.codProd);
                msg.append(I18nServerSideBundle.getString("naoCadParaCenRes", ComercialUtils.class));
                // The cost center is shown formatted with the configured mask.
                msg.append(MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado"),
                        params.codCenCus));
                msg.append(". ");
                if (!params.confirmando) {
                    msg.append(I18nServerSideBundle.getString("altReqNaoEfet", ComercialUtils.class));
                }
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02703",
                        new IllegalStateException(msg.toString()));
            }
            // Only the first row is read.
            params.diasValidade = rs.getBigDecimal("DIASVALIDADE");
            params.exigeDevolucao = "S".equals(rs.getString("EXIGEDEVOLUCAO"));
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Checks that the note still exists and that its status matches the loaded value object.
     */
    public static void validarNotaConfirmada(BigDecimal nuNota) throws Exception {
        CabecalhoNotaVO notaVO = loadNotaVO(nuNota);
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            StringBuffer buf = new StringBuffer("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?");
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, notaVO.getNUNOTA());
            ResultSet rs = ps.executeQuery();
            // No TGFCAB row for this NUNOTA throws CORE_E02704.
            if (!rs.next()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02704",
                        new IllegalStateException(I18nServerSideBundle.getString("notaNaoEnc", ComercialUtils.class)));
            }
            String statusNota = rs.getString(1);
            // Throws CORE_E02705 when the status stored in TGFCAB differs from the one on notaVO.
            if (!statusNota.equals(notaVO.getSTATUSNOTA())) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02705", new IllegalStateException(
                        I18nServerSideBundle.getString("notaConfEnqDig", ComercialUtils.class)));
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Validation of the note's own installments, without simulation data.
     */
    public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao,
            Collection mensagens, BigDecimal usuarioLogado) throws Exception {
        validarPrazo(cabVO, ehNotaComplemento, solicitacoesLiberacao, mensagens, usuarioLogado, null, null);
    }

    /**
     * Checks average, partner and maximum terms for V,P,L movements, and the minimum term for C,O
     * during confirmation. Each violation adds a pending request to solicitacoesLiberacao and a
     * message to mensagens, and requests no longer violated are deleted. When dadosParcelas is
     * non-null, codTipVenda supplies the negotiation type.
     */
    public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao,
            Collection mensagens, BigDecimal usuarioLogado, Collection<DadosParcela> dadosParcelas,
            BigDecimal codTipVenda) throws Exception {
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        // Complement notes are not term-checked while confirming.
        if (confirmando && ehNotaComplemento) {
            return;
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (confirmando) {
            int topImpressoraFiscal = com.meldaria.util.BigDecimalUtil
                    .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))
                    .intValue();
            // getValueOrZero turns a missing parameter into 0, and the CODTIPOPER != 0 guard keeps
            // notes with operation type 0 from matching it. Only a confirmation for the configured
            // fiscal-coupon type skips the checks.
            if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)) {
                return;
            }
        }
        // Set only after the early returns, so skipped notes are never marked. It is already set
        // if a later check throws.
        JapeSession.putProperty("CabecalhoNota.prazo.ja.validado", true);
        int limite = 0;
        int total = 0;
        // In simulation mode any limit violation throws CORE_E02706 instead of raising a release
        // request, and existing requests are never deleted.
        boolean isSimulacaoPagamento = (dadosParcelas != null);
        // Substring test, so "V", "P" and "L" pass. A null TIPMOV throws NullPointerException.
        if ("V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
            EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
            DynamicVO tipoNegociacaoVO = null;
            if (isSimulacaoPagamento) {
                tipoNegociacaoVO = getTipoNegociacao(codTipVenda);
            } else {
                // A transient VO must be populated before the TipoNegociacao relation can be read
                // from it.
                if ((Boolean) cabVO.getProperty("_$transient_vo_")) {
                    dao.populateDeattachedValueObject(cabVO, null, true);
                }
                tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
            }
            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
            // The average term is computed only when some average limit applies; otherwise total
            // stays 0.
            if ((tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && (parceiroVO.getProperty("PRAZOPAG") != null))
                    || (tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0)) {
                total = isSimulacaoPagamento ? prazoMedio(cabVO, dadosParcelas) : prazoMedio(cabVO, dwfEntityFacade);
                // The partner-limit request is raised only while confirming. Outside confirmation
                // nothing is raised and the existing event-7 request is left in place.
                if (tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && total > parceiroVO.asInt("PRAZOPAG")) {
                    String msg = I18nServerSideBundle.getString("prazoMedioMaiorPermitidoCadParc",
                            ComercialUtils.class);
                    if (isSimulacaoPagamento) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02706", new Exception(msg));
                    }
                    if (confirmando) {
                        limite = parceiroVO.asInt("PRAZOPAG");
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                                && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        }

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB",
                                7, BigDecimalUtil.ZERO_VALUE, "Prz", BigDecimal.valueOf(limite),
                                BigDecimalUtil.ZERO_VALUE, BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE,
                                codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    }
                } else if (!isSimulacaoPagamento) {
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(7, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                }
                // Unlike the partner check, this request is raised whether or not the note is
                // being confirmed.
                if ((tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0)
                        && (total > tipoNegociacaoVO.asInt("PRAZOMEDMAX"))) {
                    String msg = I18nServerSideBundle.getString("prazoMedioMaiorPermitidoCadTipNeg",
                            ComercialUtils.class);
                    if (isSimulacaoPagamento) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02706", new Exception(msg));
                    }
                    limite = tipoNegociacaoVO.asInt("PRAZOMEDMAX");
                    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                            && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                        codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                    }

                    LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5,
                            BigDecimalUtil.ZERO_VALUE, "PrzMed", BigDecimal.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
                            BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
                    liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    if (liberacao.isPendente()) {
                        solicitacoesLiberacao.add(liberacao);
                        mensagens.add(msg);
                    }
                } else if (!isSimulacaoPagamento) {
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(5, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                }
            } else if (!isSimulacaoPagamento) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(7, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(5, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
            // Stays true unless an event-6 request was built. The old request is therefore deleted
            // when PRAZOMAX is 0 or the limit is respected.
            boolean apagar = true;
            if (tipoNegociacaoVO.asInt("PRAZOMAX") != 0) {
                limite = tipoNegociacaoVO.asInt("PRAZOMAX");
                total = isSimulacaoPagamento ? prazoMaxMin(cabVO, dadosParcelas, 0) : prazoMaxMin(cabVO, dwfEntityFacade, 0);
                if (total > limite) {
                    String msg = I18nServerSideBundle.getString("prazoVctoMaiorMaxPermTipNeg", ComercialUtils.class);
                    if (isSimulacaoPagamento) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02706", new Exception(msg));
                    }
                    apagar = false;
                    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                            && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                        codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                    }

                    LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6,
                            BigDecimalUtil.ZERO_VALUE, "PrzMax", BigDecimal.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
                            BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
                    liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    if (liberacao.isPendente()) {
                        solicitacoesLiberacao.add(liberacao);
                        mensagens.add(msg);
                    }
                }
            }
            if (!isSimulacaoPagamento && apagar) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(6, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
        } else if (("C,O".indexOf(cabVO.asString("TIPMOV")) != -1) && confirmando) {
            EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
            DynamicVO tipoNegociacaoVO = null;
            // Populated unconditionally here, unlike the V,P,L branch, which does so only for
            // transient VOs.
            dao.populateDeattachedValueObject(cabVO, null, true);
            tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
            boolean apagar = true;
            if (tipoNegociacaoVO.asInt("PRAZOMIN") != 0) {
                limite = tipoNegociacaoVO.asInt("PRAZOMIN");
                total = prazoMaxMin(cabVO, dwfEntityFacade, 1);
                // A total of 0 is never treated as below the minimum.
                if ((total > 0) && (total < limite)) {
                    boolean usaLiberacaoLimite = (Boolean) MGECoreParameter
                            .getParameter("com.usa.liberacao.limite");
                    String msg = null;
                    LiberacaoSolicitada liberacao = null;
                    if (usaLiberacaoLimite) {
                        msg = I18nServerSideBundle.getString("prazoVctoMenorMinPermTipNeg", ComercialUtils.class);
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                                && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        }

                        liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 4,
                                BigDecimalUtil.ZERO_VALUE,
                                "Prazo m\u00c3\u00adnimo do tipo de negocia\u00c3\u00a7\u00c3\u00a3o",
                                BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE,
                                BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    } else {
                        msg = I18nServerSideBundle.getString("prazoVctoMenorMinInfTipNeg", ComercialUtils.class);
                    }
                    // In both branches the existing event-4 request is kept. Without limit
                    // releases the message is always added and no request is queued.
                    apagar = false;
                    // With limit releases, only a still-pending request and its message are
                    // reported.
                    if (!usaLiberacaoLimite || ((liberacao != null) && liberacao.isPendente())) {
                        if (usaLiberacaoLimite) {
                            solicitacoesLiberacao.add(liberacao);
                        }
                        mensagens.add(msg);
                    }
                }
            }
            if (apagar) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(4, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
        }
    }

    private static boolean fieldsPermiteStatusAlteracaoNFeNFSe(ModifingFields fieldModifields)
    {
      // Only these two fields may change on a locked NFe.
      List<String> fieldsPermiteAlteracao = Arrays.asList("DTENTSAIINFO,CODVEND".split(","));

      // An empty map returns true. Any single other key returns false.
      for (Map.Entry field : fieldModifields.entrySet()) {
        if (!(fieldsPermiteAlteracao.contains(field.getKey()))) {
          return false;
        }
      }
      return true;
    }

    public static void validarStatusAlteracaoNFeNFSe(DynamicVO cabVO, ModifingFields fieldModifields)
      throws Exception
    {
      boolean ehAlteracaoExtemporanea = JapeSession.getPropertyAsBoolean("nfe.alteracao.extemporanea", false);

      // A NFe whose status blocks changes may still be edited, but only in DTENTSAIINFO and/or
      // CODVEND. A null field map (the one-argument overload) always fails here.
      if ((ehNFE(cabVO)) && (!(podeAlterarNFe(cabVO))) && (!(ehAlteracaoExtemporanea)))
      {
        if ((fieldModifields == null) || (!(fieldsPermiteStatusAlteracaoNFeNFSe(fieldModifields))))
        {
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02707", new Exception("NFe com status de " + 
            ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFE")) + " " + I18nServerSideBundle.getString("naoPodeSerAlterada", ComercialUtils.class)));
        }

        // Marks the session so that later calls in the same session skip this NFe status check.
        // The NFSe, EPEC, NFCom and CT-e checks below still run every time.
        JapeSession.putProperty("nfe.alteracao.extemporanea", true);
      }

      if ((ehNFSE(cabVO)) && (!(podeAlterarNFSe(cabVO)))) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02708", new Exception("NFSe com status de " + 
          ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFSE")) + " " + I18nServerSideBundle.getString("naoPodeSerAlterada", ComercialUtils.class)));
      }
      if ((ehNFE(cabVO)) && (validaAlteracaoStausEpec(cabVO)))
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07937", new Exception("NFe enviada em ambiente de conting\u00eancia - EPEC da Sefaz, n\u00e3o permitindo altera\u00e7\u00e3o."));

      if ((ehNFCom(cabVO)) && (!(podeAlterarNFe(cabVO)))) {
        throw new Exception(new StringBuilder().append("NFCom com status de ").append(ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFCOM"))).append(" ").append(I18nServerSideBundle.getString("naoPodeSerAlterada", ComercialUtils.class)).toString());
      }
      validarStatusAlteracaoCTe(cabVO);
    }

    private static boolean validaAlteracaoStausEpec(DynamicVO cabVO) {
      // Blocks a NFe with STATUSNFE "S". It also blocks one with "R" when all three DPEC fields
      // (number, registration time, emission time) are filled.
      return (("S".equals(cabVO.asString("STATUSNFE"))) || ((cabVO.asString("NUMREGDPEC") != null) && (cabVO.asTimestamp("DHREGDPEC") != null) && (cabVO.asTimestamp("DHEMISSEPEC") != null) && ("R".equals(cabVO.asString("STATUSNFE")))));
    }

    public static void validarStatusAlteracaoNFeNFSe(DynamicVO cabVO) throws Exception
    {
      validarStatusAlteracaoNFeNFSe(cabVO, null);
    }

    public static void validarStatusAlteracaoCTe(DynamicVO cabVO) throws Exception {
      if ((ehCTE(cabVO)) && (!(podeAlterarCTe(cabVO))))
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02709", new Exception("CT-e com status \"" + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSCTE")) + "\"" + I18nServerSideBundle.getString("naoPodeSerAlterado", ComercialUtils.class)));
    }

    public static Timestamp vctSegunda(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro)
      throws Exception
    {
      // With the parameter off, the due date comes back untouched, time of day included. With it
      // on, the date is moved forward to the next business day.
      boolean transfVenc = ((Boolean)MGECoreParameter.getParameter("com.transf.venc.fimsemfer")).booleanValue();
      if (!(transfVenc))
      {
        return dtVenc;
      }

      return vencimentoDiaUtil(dtVenc, cabVO, parceiro, true);
    }

    private static boolean ehDiaUtil(Calendar cal, BigDecimal codParc, boolean fimSemanaUtil, NativeSql queryFeriado, JdbcWrapper jdbc) throws Exception
    {
      if ((!(fimSemanaUtil)) && (TimeUtils.isWeekend(cal.getTimeInMillis()))) {
        return false;
      }
      BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal("CODEMP");
      // The location is cached per session, keyed by company when CODEMP is set and by partner
      // otherwise. A lookup that finds no row still caches an empty map.
      String sessionKey = new StringBuilder().append("LOCAL_PARCEIRO_OU_EMPRESA_FERIADO_COMERCIAL_UTILS_").append(codEmp == null ? codParc : codEmp).toString();
      Map<String, Object> atributosFeriado = (Map)JapeSession.getProperty(sessionKey);
      if (atributosFeriado == null) {
        atributosFeriado = new HashMap<String, Object>();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ");
        sql.appendSql("UFS.CODUF AS ESTADO ");
        sql.appendSql(",UFS.CODPAIS AS PAIS ");
        sql.appendSql(",CID.CODCID AS CIDADE ");
        sql.appendSql("FROM ");
        sql.appendSql("TSIUFS UFS ");
        sql.appendSql(",TSICID CID ");
        if (codEmp == null) {
          sql.appendSql(",TGFPAR PAR ");
          sql.appendSql("WHERE PAR.CODPARC = ? ");
          sql.appendSql("AND PAR.CODCID = CID.CODCID ");
          sql.appendSql("AND CID.UF = UFS.CODUF ");
          sql.addParameter(codParc);
        } else {
          sql.appendSql(",TSIEMP EMP ");
          sql.appendSql("WHERE EMP.CODEMP = ? ");
          sql.appendSql("AND EMP.CODCID = CID.CODCID ");
          sql.appendSql("AND CID.UF = UFS.CODUF ");
          sql.addParameter(codEmp);
        }
        ResultSet rset = sql.executeQuery();
        if (rset.next()) {
          atributosFeriado.put("PAIS", rset.getBigDecimal("PAIS"));
          atributosFeriado.put("ESTADO", rset.getBigDecimal("ESTADO"));
          atributosFeriado.put("CIDADE", rset.getBigDecimal("CIDADE"));
        }
        rset.close();
        JapeSession.putProperty(sessionKey, atributosFeriado);
      }
      // With no cached location all three are null. Under SQL rules a comparison with null never
      // matches, so only rows with NACIONAL = 'I' can match.
      queryFeriado.setNamedParameter("PAIS", atributosFeriado.get("PAIS"));
      queryFeriado.setNamedParameter("ESTADO", atributosFeriado.get("ESTADO"));
      queryFeriado.setNamedParameter("CIDADE", atributosFeriado.get("CIDADE"));
      queryFeriado.setNamedParameter("DATA", new Timestamp(cal.getTimeInMillis()));
      queryFeriado.setNamedParameter("RECORRENTE", "N");
      ResultSet rs = queryFeriado.executeQuery();
      boolean ehFeriado = false;
      if (rs.next()) {
        ehFeriado = true;
      }
      rs.close();
      if (!(ehFeriado)) {
        int mes = cal.get(2);
        int dia = cal.get(5);

        // Month 1 is February. Recurring dates are looked up in 1900, which is not a leap year, so
        // day 29 would roll over to March 1. It is clamped to 28.
        if ((mes == 1) && (dia > 28)) {
          dia = 28;
        }

        // recurring holidays are stored with the year 1900
        Calendar calRecorrente = new GregorianCalendar();
        calRecorrente.set(5, dia);
        calRecorrente.set(2, mes);
        calRecorrente.set(1, 1900);
        // A new GregorianCalendar carries the current time of day. Clearing it makes the lookup
        // hit the stored midnight date.
        TimeUtils.clearTime(calRecorrente);
        queryFeriado.setNamedParameter("DATA", new Timestamp(calRecorrente.getTimeInMillis()));
        queryFeriado.setNamedParameter("RECORRENTE", "S");
        rs = queryFeriado.executeQuery();

        if (rs.next()) {
          ehFeriado = true;
        }
        rs.close();
      }

      return (!(ehFeriado));
    }

    public static Timestamp vencimentoDiaUtil(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro, boolean postergar)
      throws Exception
    {
      return vencimentoDiaUtil(dtVenc, cabVO, parceiro, postergar, false);
    }

    public static Timestamp vencimentoDiaUtil(Calendar cal, DynamicVO cabVO, BigDecimal parceiro, boolean postergar, boolean fimSemanaUtil)
      throws Exception
    {
      JdbcWrapper jdbc = null;
      try
      {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfEntityFacade.getJdbcWrapper();
        NativeSql queryFeriado = new NativeSql(jdbc);
        queryFeriado.appendSql(" SELECT ");
        queryFeriado.appendSql("       1 ");
        queryFeriado.appendSql(" FROM ");
        queryFeriado.appendSql("       TSIFER ");
        queryFeriado.appendSql(" WHERE ");
        queryFeriado.appendSql("       DTFERIADO = :DATA AND ");
        queryFeriado.appendSql("       RECORRENTE = :RECORRENTE AND ");
        queryFeriado.appendSql("       (CODPAIS = :PAIS OR CODUF = :ESTADO OR CODCID = :CIDADE OR NACIONAL = 'I')");

        // The same statement runs twice per day checked and once more per day stepped, so it is
        // kept open for reuse.
        queryFeriado.setReuseStatements(true);
        if (cabVO != null) {
          // Weekends count as business days when the due date falls on the negotiation date or
          // TIPMOV is "D". The equality only holds if cal has its time cleared, as the Timestamp
          // overload does.
          fimSemanaUtil = (TimeUtils.clearTime(cabVO.asTimestamp("DTNEG")).getTime() == cal.getTimeInMillis()) || 
            ("D".equals(cabVO.getProperty("TIPMOV")));

          boolean transfVenc = ((Boolean)MGECoreParameter.getParameter("com.transf.venc.fimsemfer")).booleanValue();
          boolean utilizaDomicilioEmpresaTransfVencCompra = ((Boolean)MGECoreParameter.getParameter("utiliza.domicilio.emp.transf.venc.compra")).booleanValue();

          // The company's location decides holidays only when both parameters are on and TIPMOV is
          // O, C or E. Otherwise CODEMP is cleared, so ehDiaUtil falls back to the partner. When
          // cabVO is null, CODEMP keeps whatever an earlier call left in the session.
          if ((!(transfVenc)) || (!(utilizaDomicilioEmpresaTransfVencCompra)) || ("O-C-E".indexOf(cabVO.asString("TIPMOV")) == -1))
          {
            JapeSession.putProperty("CODEMP", null);
          } else JapeSession.putProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
        }

        // Moves one day per pass, forward or back, until a business day is found. The caller's
        // Calendar is changed in place.
        while (!(ehDiaUtil(cal, parceiro, fimSemanaUtil, queryFeriado, jdbc))) {
          cal.add(7, ((postergar) ? 1 : -1));
        }
      }
      finally {
        JdbcWrapper.closeSession(jdbc);
      }
      return new Timestamp(cal.getTimeInMillis());
    }

    public static Timestamp vencimentoDiaUtil(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro, boolean postergar, boolean fimSemanaUtil)
      throws Exception
    {
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(dtVenc.getTime());
      // Drops the time so the DTNEG comparison and the holiday dates match on the day alone.
      TimeUtils.clearTime(cal);

      return vencimentoDiaUtil(cal, cabVO, parceiro, postergar, fimSemanaUtil);
    }

    private static boolean ehTopDeAmostra(BigDecimal codTop)
      throws Exception
    {
      List topsAmostra = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("lista.tops.envio.amostras")));

      int topAmostraComparar = codTop.intValue();
      Iterator ite = topsAmostra.iterator();
      while (ite.hasNext()) {
        BigDecimal topAmostra = (BigDecimal)ite.next();
        // Compares whole-number values, so any fractional part of either code is ignored.
        if (topAmostraComparar == topAmostra.intValue()) {
          return true;
        }
      }
      return false;
    }

    private static BigDecimal empresaCusto(BigDecimal codEmp)
      throws Exception
    {
      boolean paramCustoPorEmprsa = ((Boolean)MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue();
      if (paramCustoPorEmprsa)
      {
        return codEmp;
      }

      // Without per-company costing, every cost is kept under company 1.
      return BigDecimal.ONE;
    }

    private static boolean existeCampoAdicionalMGE(String campo, String tabela, EntityFacade dwfEntityFacade)
      throws Exception
    {
      JdbcWrapper jdbcWrapper = null;
      try {
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
        // Only the column metadata is read, so one row is enough. The name match is
        // case-sensitive.
        jdbcWrapper.setMaxRows(1);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT *  FROM " + tabela);
        RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
        Collection<RowSet.ColumnMetadata> colsMd = rowSet.getColumnsMetadata();
        for (RowSet.ColumnMetadata col : colsMd) {
          String colName = col.getName();
          if (campo.equals(colName))
            return true;
        }
      }
      finally {
        JdbcWrapper.closeSession(jdbcWrapper);
      }

      return false;
    }

    private static BigDecimal getCodLocal(BigDecimal codLocal) throws Exception {
      boolean paramUsaLocalCusto = ((Boolean)MGECoreParameter.getParameter("controla.custo.local")).booleanValue();
      if (paramUsaLocalCusto)
      {
        return codLocal;
      }

      // Without per-location costing, local 0 is used.
      return BigDecimal.ZERO;
    }

    private static int getCodTab(EntityFacade dwfEntityFacade, ParametrosPercentualPromocao params) throws Exception {
      int codTab = -1;
      // NUTAB wins over recuperaCodTab. -1 means no table given or none found.
      if ((params.getNutab() != null) || (params.recuperaCodTab != null)) {
        DynamicVO tabVo = null;
        try {
          tabVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", (params.getNutab() != null) ? params.getNutab() : params.recuperaCodTab.getNuTab());
          codTab = tabVo.asInt("CODTAB");
        }
        catch (FinderException e) {
        }
      }
      return codTab;
    }

    public static int getCodTab(EntityFacade dwfEntityFacade, BigDecimal nuTab) throws Exception
    {
      // -1 when no price table has this NUTAB.
      int codTab = -1;
      DynamicVO tabVo = null;
      try {
        tabVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", nuTab);
        codTab = tabVo.asInt("CODTAB");
      }
      catch (FinderException e) {
      }
      return codTab;
    }

    private static String getControle(String controle) throws Exception {
      boolean paramUsaControleCusto = ((Boolean)MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();
      if ((paramUsaControleCusto) && (StringUtils.getEmptyAsNull(controle) != null))
      {
        return controle;
      }

      // A single space stands for "no control", the same placeholder trimControleEstoque returns.
      return " ";
    }

    private static void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
      int vez = 0;
      long noves = 0L;
      // Records the length of each run of '9' when a non-'9' character ends it. Example:
      // "99.999.9" stores {2, 3}. The last run has no separator after it and is not stored. Runs
      // beyond vetGraus.length are dropped, and consecutive separators add no entry.
      for (int i = 0; i < mascara.length(); ++i) {
        if (mascara.charAt(i) == '9')
          ++noves;
        else if (noves > 0L) {
          if (vez < vetGraus.length) {
            vetGraus[vez] = noves;
          }
          ++vez;
          noves = 0L;
        }
      }
    }

    private static void reservarEstoquePorOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception
    {
      JdbcWrapper jdbc = null;
      try {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        NativeSql queTGFCAB = new NativeSql(jdbc);
        queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
        queTGFCAB.setNamedParameter("CODEMP", codEmp);
        queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

        NativeSql queTGFTOP = new NativeSql(jdbc);
        queTGFTOP.loadSql(ComercialUtils.class, "queTGFTOP_OC.sql");

        ResultSet rsetCab = queTGFCAB.executeQuery();

        while (rsetCab.next()) {
          // Sample operation types never block the reservation.
          if (ehTopDeAmostra(rsetCab.getBigDecimal("CODTIPOPER"))) {
            continue;
          }
          // Clears the previous order's binding before the next CODTIPOPER is set.
          queTGFTOP.cleanParameters();
          queTGFTOP.setNamedParameter("CODTIPOPER", rsetCab.getBigDecimal("CODTIPOPER"));
          ResultSet rsetTop = queTGFTOP.executeQuery();

          // A single matching operation type for any non-sample order aborts the whole load.
          if (rsetTop.next())
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02710", new Exception(I18nServerSideBundle.getString("reservaEstOrdCargaNaoImp", ComercialUtils.class)));
        }
      }
      finally
      {
        JdbcWrapper.closeSession(jdbc);
      }
    }

    private static boolean temPedidosPendentesOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga)
      throws Exception
    {
      JdbcWrapper jdbc = null;
      try {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        NativeSql queTGFCAB = new NativeSql(jdbc);
        queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
        queTGFCAB.setNamedParameter("CODEMP", codEmp);
        queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

        ResultSet rset = queTGFCAB.executeQuery();

        while (rset.next()) {
          // The first non-sample order is enough; the rest are not read.
          if (!(ehTopDeAmostra(rset.getBigDecimal("CODTIPOPER"))))
            return true;
        }
      }
      finally {
        JdbcWrapper.closeSession(jdbc);
      }

      return false;
    }

    public static String trimControleEstoque(String controle) {
      String result = (controle == null) ? " " : controle.trim();
      // Null, empty or blank input becomes " ", never an empty string.
      return ((result.length() > 0) ? result : " ");
    }

    public static Collection<String> getLisContEst(String lisContEst) {
      if (StringUtils.getEmptyAsNull(lisContEst) == null)
      {
        return null;
      }

      // Normalising CRLF keeps '\r' out of the entries. String.split also drops trailing empty
      // lines.
      lisContEst = lisContEst.replaceAll("\r\n", "\n");
      return Arrays.asList(lisContEst.split("\n"));
    }

    private static void validarExclusaoDoCaixa(FinderWrapper critMovCaixa, BigDecimal codUsuLogado, DynamicVO financeiroVO, EntityFacade entityFacade)
      throws Exception
    {
      Collection<PersistentLocalEntity> movCaixaEntities = entityFacade.findByDynamicFinder(critMovCaixa);

      boolean permitirGerenteExcluir = JapeSession.getPropertyAsBoolean("central.cabecalho.nota.permitir.gerente.excluir.movimento.caixa", false);
      for (PersistentLocalEntity movCaixa : movCaixaEntities) {
        DynamicVO movCaixaVO = (DynamicVO)movCaixa.getValueObject();
        DynamicVO controleCaixaVO = movCaixaVO.asDymamicVO("ControleCaixa");

        // A movement in a closed cash register cannot be deleted, whoever asks.
        if (controleCaixaVO.getProperty("DTFECHAMENTO") != null) {
          throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02712", new IllegalStateException(I18nServerSideBundle.getString("caixaCupomJaFechado", ComercialUtils.class)));
        }

        // The owner of the movement may always delete it. Another user is refused when they are
        // not a stock manager. They are also refused when the entry is already settled (DHBAIXA
        // set) and it either has a bank (NUBCO) or the manager override is off.
        if ((codUsuLogado.intValue() != movCaixaVO.asBigDecimal("CODUSU").intValue()) && ((((movCaixaVO.getProperty("NUBCO") != null) || (!(permitirGerenteExcluir))) && 
          (financeiroVO.asTimestamp("DHBAIXA") != null)) || 
          (!(isGerenteEstoque(codUsuLogado)))))
          throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02711", new IllegalStateException(new StringBuilder().append(I18nServerSideBundle.getString("cupomOutroUsu", ComercialUtils.class)).append(movCaixaVO.asBigDecimal("CODUSU").toString()).toString()));
      }
    }

    private static Timestamp vctAjustado(Timestamp dtVenc, int maximoMinimo)
      throws Exception
    {
      if (maximoMinimo == 0) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(dtVenc.getTime());
        cal.add(5, -1);
        // Day of week 1 is Sunday. Stepping back from Sunday skips two more days, to Friday.
        if (cal.get(7) == 1) {
          cal.add(5, -2);
        }
        Timestamp dtAtual = new Timestamp(cal.getTimeInMillis());
        if (FeriadoUtil.isFeriado(dtAtual))
        {
          return vctAjustado(dtAtual, maximoMinimo);
        }
        // Undoes the one-day step taken above.
        cal.add(5, 1);

        return new Timestamp(cal.getTimeInMillis());
      }
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(dtVenc.getTime());
      if ((cal.get(7) == 1) || (cal.get(7) == 7)) {
        cal.setTimeInMillis(TimeUtils.weekendFoward(cal.getTimeInMillis()));
      }
      // A holiday advances one day and re-checks, so this branch returns only a non-holiday.
      if (FeriadoUtil.isFeriado(new Timestamp(cal.getTimeInMillis()))) {
        cal.add(5, 1);
        return vctAjustado(new Timestamp(cal.getTimeInMillis()), maximoMinimo);
      }

      return new Timestamp(cal.getTimeInMillis());
    }

	/**
	 * Parâmetro para EPI
	 * 
	 */
	public static class ParametrosEPI {
		private BigDecimal codCenCus;
		private BigDecimal codTipOper;
		private BigDecimal codEmp;
		private BigDecimal codFunc;
		private BigDecimal codProd;
		private BigDecimal diasValidade;
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal qtdNeg;
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
		private Collection<String> msgs;
		private String atualEst;
		private String tipMov;
		private Timestamp dtNeg;
		private boolean confirmando;
		private boolean epiDevolvido;
		private boolean epiVencido;
		private boolean exigeDevolucao;
		private boolean validarLiberacao;

		/**
		 * Both collections start empty and non-null, so the add methods and getters work without
		 * setup. Liberation validation is on unless turned off.
		 */
		public ParametrosEPI() {
			this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
			this.msgs = new ArrayList<String>();
			this.validarLiberacao = true;
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada lib) {
			this.liberacoesSolicitadas.add(lib);
		}

		public void addMsg(String msg) {
			this.msgs.add(msg);
		}

		/**
		 * @return the atualEst
		 */
		public String getAtualEst() {
			return atualEst;
		}

		/**
		 * @return the codCenCus
		 */
		public BigDecimal getCodCenCus() {
			return codCenCus;
		}

		/**
		 * @return the codTipOper
		 */
		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		/**
		 * @return the codEmp
		 */
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		/**
		 * @return the codFunc
		 */
		public BigDecimal getCodFunc() {
			return codFunc;
		}

		/**
		 * @return the codProd
		 */
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @return the diasValidade
		 */
		public BigDecimal getDiasValidade() {
			return diasValidade;
		}

		/**
		 * @return the dtNeg
		 */
		public Timestamp getDtNeg() {
			return dtNeg;
		}

		/**
		 * @return the liberacoesSolicitadas
		 */
		public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
			// Returns the live collection rather than a copy. Callers that add to it change this
			// object's state.
			return liberacoesSolicitadas;
		}

		/**
		 * @return the msgs
		 */
		public Collection<String> getMsgs() {
			return msgs;
		}

		/**
		 * @return the nuNota
		 */
		public BigDecimal getNuNota() {
			return nuNota;
		}

		/**
		 * @return the numItem
		 */
		public BigDecimal getNumItem() {
			return numItem;
		}

		/**
		 * @return the qtdNeg
		 */
		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		/**
		 * @return the tipMov
		 */
		public String getTipMov() {
			return tipMov;
		}

		/**
		 * @return the confirmando
		 */
		public boolean isConfirmando() {
			return confirmando;
		}

		/**
		 * @return the epiDevolvido
		 */
		public boolean isEpiDevolvido() {
			return epiDevolvido;
		}

		/**
		 * @return the epiVencido
		 */
		public boolean isEpiVencido() {
			return epiVencido;
		}

		/**
		 * @return the exigeDevolucao
		 */
		public boolean isExigeDevolucao() {
			return exigeDevolucao;
		}

		/**
		 * @return the validarLiberacao
		 */
		public boolean isValidarLiberacao() {
			return validarLiberacao;
		}

		/**
		 * @param atualEst
		 *            the atualEst to set
		 */
		public void setAtualEst(String atualEst) {
			this.atualEst = atualEst;
		}

		/**
		 * @param codCenCus
		 *            the codCenCus to set
		 */
		public void setCodCenCus(BigDecimal codCenCus) {
			// Cost center, operation type, company and employee go through getValueOrZero. The
			// product, note, item, quantity and validity setters store the value exactly as given.
			this.codCenCus = BigDecimalUtil.getValueOrZero(codCenCus);
		}

		/**
		 * @param codTipOper
		 *            the codTipOper to set
		 */
		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = BigDecimalUtil.getValueOrZero(codTipOper);
		}

		/**
		 * @param codEmp
		 *            the codEmp to set
		 */
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = BigDecimalUtil.getValueOrZero(codEmp);
		}

		/**
		 * @param codFunc
		 *            the codFunc to set
		 */
		public void setCodFunc(BigDecimal codFunc) {
			this.codFunc = BigDecimalUtil.getValueOrZero(codFunc);
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @param confirmando
		 *            the confirmando to set
		 */
		public void setConfirmando(boolean confirmando) {
			this.confirmando = confirmando;
		}

		/**
		 * @param diasValidade
		 *            the diasValidade to set
		 */
		public void setDiasValidade(BigDecimal diasValidade) {
			this.diasValidade = diasValidade;
		}

		/**
		 * @param dtNeg
		 *            the dtNeg to set
		 */
		public void setDtNeg(Timestamp dtNeg) {
			this.dtNeg = dtNeg;
		}

		/**
		 * @param epiDevolvido
		 *            the epiDevolvido to set
		 */
		public void setEpiDevolvido(boolean epiDevolvido) {
			this.epiDevolvido = epiDevolvido;
		}

		/**
		 * @param epiVencido
		 *            the epiVencido to set
		 */
		public void setEpiVencido(boolean epiVencido) {
			this.epiVencido = epiVencido;
		}

		/**
		 * @param exigeDevolucao
		 *            the exigeDevolucao to set
		 */
		public void setExigeDevolucao(boolean exigeDevolucao) {
			this.exigeDevolucao = exigeDevolucao;
		}

		/**
		 * @param nuNota
		 *            the nuNota to set
		 */
		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		/**
		 * @param numItem
		 *            the numItem to set
		 */
		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		/**
		 * @param qtdNeg
		 *            the qtdNeg to set
		 */
		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		/**
		 * @param tipMov
		 *            the tipMov to set
		 */
		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		/**
		 * @param validarLiberacao
		 *            the validarLiberacao to set
		 */
		public void setValidarLiberacao(boolean validarLiberacao) {
			this.validarLiberacao = validarLiberacao;
		}
	}

	/**
	 * Parâmetros para cálculo do percentual de promoção
	 * 
	 */
	public static class ParametrosPercentualPromocao {
		/**
		 * The fields are package-private, so same-package code can read or write them directly.
		 * Some, such as itemVO, recuperaCodTab and controle, have only a setter.
		 */
		BigDecimal codTab;
		BigDecimal codProd;
		String codVol;
		String codVolPadrao;
		BigDecimal codLocal;
		BigDecimal codVend;
		BigDecimal nutab;
		BigDecimal codEmp;
		BigDecimal qtdNeg;
		BigDecimal codParc;
		BigDecimal nuNota;
		DynamicVO itemVO;
		DynamicVO tpvVO;
		Timestamp data;
		int finalidade;
		RecuperaCodTab recuperaCodTab;
		boolean consultaProdutos;
		/**
		 * This field is public and has a setter but no getter. Outside the package it is read
		 * through the field itself.
		 */
		public boolean permiteEmpresaDoUsuario;
		boolean tipNegComCodTab;
		BigDecimal precoTab;
		String controle;

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getCodTab() {
			return codTab;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public Timestamp getData() {
			return data;
		}

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public String getCodVolPadrao() {
			return codVolPadrao;
		}

		public void setCodVolPadrao(String codVolPadrao) {
			this.codVolPadrao = codVolPadrao;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public int getFinalidade() {
			return finalidade;
		}

		public BigDecimal getNutab() {
			return nutab;
		}

		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		public DynamicVO getTpvVO() {
			return tpvVO;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNutab(BigDecimal nutab) {
			this.nutab = nutab;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}

		public void setTpvVO(DynamicVO tpvVO) {
			this.tpvVO = tpvVO;
		}

		public void setRecuperaCodTab(RecuperaCodTab recuperaCodTab) {
			this.recuperaCodTab = recuperaCodTab;
		}

		public void setData(Timestamp data) {
			this.data = data;
		}

		public void setFinalidade(int finalidade) {
			this.finalidade = finalidade;
		}

		public BigDecimal getCodVend() {
			return codVend;
		}

		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}

		public boolean isConsultaProdutos() {
			return consultaProdutos;
		}

		public void setConsultaProdutos(boolean consultaProdutos) {
			this.consultaProdutos = consultaProdutos;
		}

		public boolean isTipNegComCodTab() {
			return tipNegComCodTab;
		}

		public void setTipNegComCodTab(boolean tipNegComCodTab) {
			this.tipNegComCodTab = tipNegComCodTab;
		}

		public void setPermiteEmpresaDoUsuario(boolean permiteEmpresaDoUsuario) {
			this.permiteEmpresaDoUsuario = permiteEmpresaDoUsuario;
		}

		/**
		 * This getter never returns null. A missing price is replaced by zero, and that zero is
		 * stored in the field for later calls.
		 */
		public BigDecimal getPrecoTab() {
			if (precoTab == null) {
				this.precoTab = BigDecimal.ZERO;
			}
			return precoTab;
		}

		public void setPrecoTab(BigDecimal precoTab) {
			this.precoTab = precoTab;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
	}

	/**
	 * Desconto por Promoção
	 * 
	 */
	public static class DescontoPromocao {
		/**
		 * These are the values for tipo, which has no setter and is assigned only through package
		 * access.
		 */
		public static final int DESCONTO_EM_VALOR = 0;
		public static final int DESCONTO_EM_PERCENTUAL = 1;
		public static final int DESCONTO_VALOR_VENDA = 2;

		/**
		 * These purpose codes reuse the numbers 0 to 2 that the discount-type codes also use. A
		 * value means nothing without knowing which group it belongs to.
		 */
		public static final int FINALIDADE_VALIDACAO = 0;
		public static final int FINALIDADE_ATUALIZACAO = 1;
		public static final int FINALIDADE_CONSULTA = 2;

		BigDecimal valor;
		BigDecimal percentual;
		BigDecimal valorVenda;
		BigDecimal nuPromocao;
		BigDecimal codLocal;
		boolean descontoPorQuantidade;
		int tipo;
		boolean liquidacao;
		boolean aplicaDescontoPorLocal;
		BigDecimal codTab;
		String codVol;

		/**
		 * @return the codLocal
		 */
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @return the nuPromocao
		 */
		public BigDecimal getNuPromocao() {
			return nuPromocao;
		}

		/**
		 * @return the tipo
		 */
		public int getTipo() {
			return tipo;
		}

		/**
		 * @return the valor
		 */
		public BigDecimal getValor() {
			return valor;
		}

		/**
		 * @return the codVol
		 */
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @return the valorVenda
		 */
		public BigDecimal getValorVenda() {
			return valorVenda;
		}

		/**
		 * @return the descontoPorQuantidade
		 */
		public boolean isDescontoPorQuantidade() {
			return descontoPorQuantidade;
		}

		/**
		 * @return the liquidacao
		 */
		public boolean isLiquidacao() {
			return liquidacao;
		}

		/**
		 * @return the aplicaDescontoPorLocal
		 */
		public boolean isAplicaDescontoPorLocal() {
			return aplicaDescontoPorLocal;
		}

		/**
		 * @return the codTab
		 */
		public BigDecimal getCodTab() {
			return codTab;
		}

		/**
		 * @param codTab
		 *            the codTab to set
		 */
		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @param nuPromocao
		 *            the nuPromocao to set
		 */
		public void setNuPromocao(BigDecimal nuPromocao) {
			this.nuPromocao = nuPromocao;
		}

		/**
		 * @param valor
		 *            the valor to set
		 */
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		/**
		 * @param valorVenda
		 *            the valorVenda to set
		 */
		public void setValorVenda(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		/**
		 * @param liquidacao
		 *            the liquidacao to set
		 */
		public void setLiquidacao(boolean liquidacao) {
			this.liquidacao = liquidacao;
		}

		/**
		 * @param aplicaDescontoPorLocal
		 *            the aplicaDescontoPorLocal to set
		 */
		public void setAplicaDescontoPorLocal(boolean aplicaDescontoPorLocal) {
			this.aplicaDescontoPorLocal = aplicaDescontoPorLocal;
		}

		/**
		 * The percentage is never returned as null. An unset value becomes zero and stays stored
		 * as zero.
		 */
		public BigDecimal getPercentual() {
			if (this.percentual == null) {
				this.percentual = BigDecimal.ZERO;
			}

			return this.percentual;
		}

		public void setPercentual(BigDecimal percentual) {
			this.percentual = percentual;
		}

	}

	/**
	 * This gives the caller a deferred way to resolve the table number. Implementations may throw,
	 * and the exception is passed on to whoever calls getNuTab.
	 */
	public static interface RecuperaCodTab {
		public BigDecimal getNuTab() throws Exception;
	}

	/**
	 * Recupera o TOP usado na impressão fiscal automática
	 * 
	 * @param codEmp,
	 *            empresa da qual deve ser obtido o TOP
	 * @return TOP encontrado
	 * @throws Exception
	 *             caso o TOP não esteja configurado, ou caso não exista na
	 *             tabela de TOPs
	 */
	@SuppressWarnings("unchecked")
	public static DynamicVO getTopImpFiscal(BigDecimal codEmp) throws Exception {
		// Looks up the operation type in a fixed order: the company's financial record first, then
		// the global parameter. The result is the first match, or an error if neither yields a
		// nonzero code.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal codTopImpFiscal = BigDecimal.ZERO;

		// Any failure here is swallowed, including a missing company record, so the lookup falls
		// through to the global parameter instead of aborting.
		try {
			DynamicVO empFinanceiroVo = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			codTopImpFiscal = empFinanceiroVo.asBigDecimalOrZero("CODTIPOPERACOMP");
		} catch (Exception ignored) {
		}

		// BigDecimal.equals compares scale as well as value. A zero held as 0.00 would not match
		// here and would go on to the database lookup as a code.
		if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
			codTopImpFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
					.getParameter("com.top.impressao.cupomfiscal"));
		}

		// Both sources gave zero or nothing, so no operation type is configured. This is reported
		// under CORE_E02713, separately from the case of a configured code that does not exist.
		if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02713", new Exception(
					I18nServerSideBundle.getString("paramOuPrefNaoDefTop", ComercialUtils.class)));
		}

		Collection<DynamicVO> topsImpFiscalVO = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTopImpFiscal));

		// A code is configured, but no TipoOperacao row has it. This is reported under
		// CORE_E02714.
		if (topsImpFiscalVO.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02714", new Exception(
					I18nServerSideBundle.getString("topParamNaoExiste", ComercialUtils.class)));
		}

		// The finder asks for no ordering. If several rows share the code, whichever comes first
		// in the collection is returned.
		return topsImpFiscalVO.iterator().next();
	}

	/**
	 * Recupera a série a ser utilizada na impressão fiscal automática.
	 * 
	 * @param codEmp,
	 *            empresa usada quando a série não está parametrizada
	 * @return série a ser utilizada
	 * @throws Exception
	 */
	public static String getSerieImpFiscal(BigDecimal codEmp) throws Exception {
		// The global parameter takes priority. The company's own series is read only when the
		// parameter is null or empty.
		String serieImpFiscal = (String) MGECoreParameter.getParameter("com.serie.impressao.cupomfiscal");

		if ((StringUtils.getEmptyAsNull(serieImpFiscal) == null)) {
			// Failures here are swallowed, leaving the parameter's value, so the method can return
			// null. If the company record exists but its series is null, an empty string is
			// returned instead.
			try {
				DynamicVO empresaFinanceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);

				serieImpFiscal = StringUtils.getNullAsEmpty(empresaFinanceiroVO.asString("SERIEACOMPCF"));
			} catch (Exception ignored) {
			}
		}

		return serieImpFiscal;
	}

	/**
	 * Mutable holder of an item's price, quantity, tax and location values. It pairs many values
	 * with a ReadOnly flag. Nothing in this class checks that the values agree with each other or
	 * with their flags; it only stores what callers set.
	 */
	public static class PrecoUnitarioInfo {

		/**
		 * codProd is set only here and has no setter, so the product code is fixed for the life of
		 * the object. Every other field starts as null or false until a setter runs.
		 */
		public PrecoUnitarioInfo(BigDecimal codProd) {
			this.codProd = codProd;
		}

		private BigDecimal custo;
		private boolean baseIPIReadOnly;
		private boolean baseIcmsReadOnly;
		private boolean vlrIcmsReadOnly;
		private boolean vlrTotReadOnly;
		private boolean vlrUnitReadOnly;
		private boolean vlrUnitLiqReadOnly;
		private boolean qtdNegReadOnly;
		private boolean qtdEntregueReadOnly;
		private boolean percDescReadOnly;
		private boolean vlrDescReadOnly;
		private boolean percDescDigitadoReadOnly;
		private boolean vlrDescDigitadoReadOnly;
		private boolean ad_precoBasOrigReadOnly;
		private boolean ad_qtdNegNotexReadOnly;
		private boolean ad_descNotexReadOnly;
		private boolean ad_descBasNotexReadOnly;
		private boolean ad_vlrUnitOrigReadOnly;
		private boolean baseSubSTITReadOnly;
		private boolean baseSTANTReadOnly;
		private boolean vlrSubSTReadOnly;
		private boolean aliqICMSReadOnly;
		private boolean vlrIPIReadOnly;
		private boolean cstIpiReadOnly;
		/**
		 * decQtd and decVlr are held as BigDecimal and never applied to any value in this class.
		 * Rounding to them is left to whoever reads them.
		 */
		private BigDecimal decQtd;
		private BigDecimal decVlr;
		private BigDecimal codLocalOrig;
		private BigDecimal codLocalDest;
		private boolean baseSTUfDestReadOnly;
		private boolean vlrIcmsUFDestReadOnly;
		private String controle;
		private String controleDest;
		private boolean controleReadOnly;
		private boolean controleDestReadOnly;
		private BigDecimal qtdNeg;
		private BigDecimal qtdEntregue;
		private BigDecimal vlrUnit;
		private BigDecimal vlrUnitMoe;
		private BigDecimal percDesc;
		private BigDecimal percDescDigitado;
		private BigDecimal percDescTGFDES;

		private String codVol;
		private String codVolPad;
		private String NCM;
		private String marca;
		private BigDecimal codProd;
		private String usoProd;
		
		private BigDecimal aliqIPI;
		private String statusNota;
		private String statusLote;
		private BigDecimal qtdUnidPad;
		private BigDecimal vlrUnidPad;
		private BigDecimal nuTab;
		private boolean codLocalOrigReadOnly;
		private boolean codLocalDestReadOnly;
		private BigDecimal vlrCus;
		private boolean codTribReadOnly;
		
		private BigDecimal nuPromocao;
		private BigDecimal precoBase;

		private String nrSerieReserva;
		private boolean nrSerieReservaReadOnly;
		
		private boolean qtdConferidaReadOnly;
		private boolean qtdPendenteReadOnly;
		private boolean faturarReadOnly;
		private boolean codProdReadOnly;
		private boolean calculaDesconto;
		private String produtoAlternativo;
		private BigDecimal codVend;
		private BigDecimal percDescBase;
		private BigDecimal ad_Preco;
		private boolean codEnqIpiReadOnly;
		private String complDesc;
		private String indEscala;
		private String cnpjFabricante;
		private String codBenefNaUF;
		private String codAgregacao;

		public String getProdutoAlternativo() {return produtoAlternativo;}
		public boolean isCalculaDesconto() {return calculaDesconto;}
		public boolean isQtdConferidaReadOnly() {
			return qtdConferidaReadOnly;
		}
		public String getNrSerieReserva() {return nrSerieReserva;}
		public boolean isNrSerieReservaReadOnly() {return nrSerieReservaReadOnly;}
		
		
		public BigDecimal getAliqIPI() {
			return aliqIPI;
		}	
		public BigDecimal getCodLocalDest() {
			return codLocalDest;
		}

		public BigDecimal getCodLocalOrig() {
			return codLocalOrig;
		}
		
		public BigDecimal getCodProd() {
			return codProd;
		}

		public String getCodVol() {
			return codVol;
		}
		
		public String getCodVolPad() {
			return codVolPad;
		}
		
		public String getMarca() {
			return marca;
		}
		
		public String getNCM() {
			return NCM;
		}

		public String getControle() {
			return controle;
		}
		
		public String getControleDest() {
			return controleDest;
		}
		
		public BigDecimal getCusto() {
			return custo;
		}
		
		public BigDecimal getDecQtd() {
			return decQtd;
		}
		
		public BigDecimal getDecVlr() {
			return decVlr;
		}
		
		public BigDecimal getNuPromocao() {
			return nuPromocao;
		}
		
		public BigDecimal getNuTab() {
			return nuTab;
		}
		
		public BigDecimal getPercDesc() {
			return percDesc;
		}
		
		public BigDecimal getPercDescDigitado() {
			return percDescDigitado;
		}
		
		public BigDecimal getPercDescTGFDES() {
			return percDescTGFDES;
		}
		
		public BigDecimal getPrecoBase() {
			return precoBase;
		}

		public BigDecimal getQtdEntregue() {
			return qtdEntregue;
		}
		
		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}
		
		public BigDecimal getQtdUnidPad() {
			return qtdUnidPad;
		}
		
		public String getStatusNota() {
			return statusNota;
		}

		public String getUsoProd() {
			return usoProd;
		}

		public String getStatusLote() {
			return statusLote;
		}
		
		public BigDecimal getVlrCus() {
			return vlrCus;
		}
		
		public BigDecimal getVlrUnidPad() {
			return vlrUnidPad;
		}

		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}
		
		/**
		 * Backed by the field vlrUnitMoe. The accessor name and the field name differ.
		 */
		public BigDecimal getVlrUnitMoeda() {
			return vlrUnitMoe;
		}

		public boolean isCodEnqIpiReadOnly() {
			return codEnqIpiReadOnly;
		}

		public boolean isAliqICMSReadOnly() {
			return aliqICMSReadOnly;
		}

		public boolean isBaseIcmsReadOnly() {
			return baseIcmsReadOnly;
		}
		
		public boolean isBaseIPIReadOnly() {
			return baseIPIReadOnly;
		}

		public boolean isBaseSTANTReadOnly() {
			return baseSTANTReadOnly;
		}
		
		public boolean isBaseSTUfDestReadOnly() {
			return baseSTUfDestReadOnly;
		}

		public boolean isBaseSubSTITReadOnly() {
			return baseSubSTITReadOnly;
		}

		public boolean isCodLocalDestReadOnly() {
			return codLocalDestReadOnly;
		}
		
		public boolean isCodLocalOrigReadOnly() {
			return codLocalOrigReadOnly;
		}
		
		public boolean isCodTribReadOnly() {
			return codTribReadOnly;
		}

		public boolean isControleDestReadOnly() {
			return controleDestReadOnly;
		}
		
		public boolean isControleReadOnly() {
			return controleReadOnly;
		}

		public boolean isCstIpiReadOnly() {
			return cstIpiReadOnly;
		}

		public boolean isPercDescReadOnly() {
			return percDescReadOnly;
		}
		
		public boolean isPercDescDigitadoReadOnly() {
			return percDescDigitadoReadOnly;
		}
		
		public boolean isQtdEntregueReadOnly() {
			return qtdEntregueReadOnly;
		}
		
		public boolean isQtdNegReadOnly() {
			return qtdNegReadOnly;
		}
		
		public boolean isVlrDescReadOnly() {
			return vlrDescReadOnly;
		}
		
		public boolean isVlrIPIReadOnly() {
			return vlrIPIReadOnly;
		}
		
		public boolean isVlrIcmsReadOnly() {
			return vlrIcmsReadOnly;
		}
		
		public boolean isVlrIcmsUFDestReadOnly() {
			return vlrIcmsUFDestReadOnly;
		}
		
		/**
		 * Reads vlrUnitLiqReadOnly. The accessor pair uses the shorter VlrLiq name, so search by
		 * field name and not by accessor name.
		 */
		public boolean isVlrLiqReadOnly() {
			return vlrUnitLiqReadOnly;
		}
		
		public boolean isVlrSubSTReadOnly() {
			return vlrSubSTReadOnly;
		}
		
		public boolean isVlrTotReadOnly() {
			return vlrTotReadOnly;
		}
		
		public boolean isVlrUnitReadOnly() {
			return vlrUnitReadOnly;
		}
		
		public void setAliqICMSReadOnly(boolean aliqICMSReadOnly) {
			this.aliqICMSReadOnly = aliqICMSReadOnly;
		}

		public void setAliqIPI(BigDecimal aliqIPI) {
			this.aliqIPI = aliqIPI;
		}
		public void setBaseIPIReadOnly(boolean baseIPIReadOnly) {
			this.baseIPIReadOnly = baseIPIReadOnly;
		}
		
		public void setBaseIcmsReadOnly(boolean baseIcmsReadOnly) {
			this.baseIcmsReadOnly = baseIcmsReadOnly;
		}
		
		public void setBaseSTANTReadOnly(boolean baseSTANTReadOnly) {
			this.baseSTANTReadOnly = baseSTANTReadOnly;
		}
		
		public void setBaseSTUfDestReadOnly(boolean baseSTUfDestReadOnly) {
			this.baseSTUfDestReadOnly = baseSTUfDestReadOnly;
		}

		public void setBaseSubSTITReadOnly(boolean baseSubSTITReadOnly) {
			this.baseSubSTITReadOnly = baseSubSTITReadOnly;
		}

		public void setCodLocalDest(BigDecimal codLocalDest) {
			this.codLocalDest = codLocalDest;
		}
		
		public void setCodLocalDestReadOnly(boolean codLocalDestReadOnly) {
			this.codLocalDestReadOnly = codLocalDestReadOnly;
		}

		public void setCodLocalOrig(BigDecimal codLocalOrig) {
			this.codLocalOrig = codLocalOrig;
		}
		
		public void setCodLocalOrigReadOnly(boolean codLocalOrigReadOnly) {
			this.codLocalOrigReadOnly = codLocalOrigReadOnly;
		}
		
		public void setCodTribReadOnly(boolean codTribReadOnly) {
			this.codTribReadOnly = codTribReadOnly;
		}
		
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}
		
		public void setCodVolPad(String codVolPad) {
			this.codVolPad = codVolPad;
		}
		
		public void setMarca(String marca) {
			this.marca = marca;
		}

		public void setNCM(String NCM) {
			this.NCM = NCM;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
		
		public void setControleDest(String controleDest) {
			this.controleDest = controleDest;
		}
		
		public void setControleDestReadOnly(boolean controleDestReadOnly) {
			this.controleDestReadOnly = controleDestReadOnly;
		}
		
		public void setControleReadOnly(boolean controleReadOnly) {
			this.controleReadOnly = controleReadOnly;
		}
		
		public void setCstIpiReadOnly(boolean cstIpiReadOnly) {
			this.cstIpiReadOnly = cstIpiReadOnly;
		}
		
		public void setCusto(BigDecimal custo) {
			this.custo = custo;
		}
		
		public void setDecQtd(BigDecimal decQtd) {
			this.decQtd = decQtd;
		}
		
		public void setDecVlr(BigDecimal decVlr) {
			this.decVlr = decVlr;
		}
		
		public void setNuPromocao(BigDecimal nuPromocao) {
			this.nuPromocao = nuPromocao;
		}
		
		public void setNuTab(BigDecimal nuTab) {
			this.nuTab = nuTab;
		}
		
		public void setPercDesc(BigDecimal percDesc) {
			this.percDesc = percDesc;
		}
		
		public void setPercDescReadOnly(boolean percDescReadOnly) {
			this.percDescReadOnly = percDescReadOnly;
		}
		
		public void setPercDescDigitado(BigDecimal percDescDigitado) {
			this.percDescDigitado = percDescDigitado;
		}
		
		public void setPercDescDigitadoReadOnly(boolean percDescDigitadoReadOnly) {
			this.percDescDigitadoReadOnly = percDescDigitadoReadOnly;
		}
		
		public void setPercDescTGFDES(BigDecimal percDescTGFDES) {
			this.percDescTGFDES = percDescTGFDES;
		}
		
		public void setPrecoBase(BigDecimal precoBase) {
			this.precoBase = precoBase;
		}
		
		public void setQtdEntregue(BigDecimal qtdEntregue) {
			this.qtdEntregue = qtdEntregue;
		}
		
		public void setQtdEntregueReadOnly(boolean qtdEntregueReadOnly) {
			this.qtdEntregueReadOnly = qtdEntregueReadOnly;
		}
		
		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}
		
		public void setQtdNegReadOnly(boolean qtdNegReadOnly) {
			this.qtdNegReadOnly = qtdNegReadOnly;
		}
		
		public void setQtdUnidPad(BigDecimal qtdUnidPad) {
			this.qtdUnidPad = qtdUnidPad;
		}
		
		public void setStatusNota(String statusNota) {
			this.statusNota = statusNota;
		}

		public void setUsoProd(String usoProd) {
			this.usoProd = usoProd;
		}
		
		public void setStatusLote(String statusLote) {
			this.statusLote = statusLote;
		}
		
		public void setVlrCus(BigDecimal vlrCus) {
			this.vlrCus = vlrCus;
		}
		
		public void setVlrDescReadOnly(boolean vlrDescReadOnly) {
			this.vlrDescReadOnly = vlrDescReadOnly;
		}
		
		public void setVlrIPIReadOnly(boolean vlrIPIReadOnly) {
			this.vlrIPIReadOnly = vlrIPIReadOnly;
		}
		
		public void setVlrIcmsReadOnly(boolean vlrIcmsReadOnly) {
			this.vlrIcmsReadOnly = vlrIcmsReadOnly;
		}
		
		public void setVlrIcmsUFDestReadOnly(boolean vlrIcmsUFDestReadOnly) {
			this.vlrIcmsUFDestReadOnly = vlrIcmsUFDestReadOnly;
		}
		
		/**
		 * Writes vlrUnitLiqReadOnly, the same flag isVlrLiqReadOnly returns.
		 */
		public void setVlrLiqReadOnly(boolean vlrLiqReadOnly) {
			this.vlrUnitLiqReadOnly = vlrLiqReadOnly;
		}

		public void setVlrSubSTReadOnly(boolean vlrSubSTReadOnly) {
			this.vlrSubSTReadOnly = vlrSubSTReadOnly;
		}
		
		public void setVlrTotReadOnly(boolean vlrTotReadOnly) {
			this.vlrTotReadOnly = vlrTotReadOnly;
		}
		
		public void setVlrUnidPad(BigDecimal vlrUnidPad) {
			this.vlrUnidPad = vlrUnidPad;
		}
		
		public void setVlrUnit(BigDecimal vlrUnit) {
			this.vlrUnit = vlrUnit;
		}

		/**
		 * Stores into vlrUnitMoe, the field read by getVlrUnitMoeda.
		 */
		public void setVlrUnitMoeda(BigDecimal vlrUnitMoeda) {
			this.vlrUnitMoe = vlrUnitMoeda;
		}
		
		public void setNrSerieReserva(String nrSerieReserva) {this.nrSerieReserva = nrSerieReserva;}
		
		public void setVlrUnitReadOnly(boolean vlrUnitReadOnly) {
			this.vlrUnitReadOnly = vlrUnitReadOnly;
		}
		
		public boolean isQtdPendenteReadOnly() { return qtdPendenteReadOnly; }
		public void setQtdPendenteReadOnly(boolean qtdPendenteReadOnly) {this.qtdPendenteReadOnly = qtdPendenteReadOnly;}

		public void setQtdConferidaReadOnly(boolean qtdConferidaReadOnly) {this.qtdConferidaReadOnly = qtdConferidaReadOnly;}

		public boolean isFaturarReadOnly() {return faturarReadOnly;}

		public void setFaturarReadOnly(boolean faturarReadOnly) {this.faturarReadOnly = faturarReadOnly;}

		public boolean isCodProdReadOnly() {return codProdReadOnly;}

		public void setCodProdReadOnly(boolean codProdReadOnly) {this.codProdReadOnly = codProdReadOnly;}

		public boolean isVlrDescDigitadoReadOnly() {return vlrDescDigitadoReadOnly;}
		
		public void setVlrDescDigitadoReadOnly(boolean vlrDescDigitadoReadOnly){ this.vlrDescDigitadoReadOnly = vlrDescDigitadoReadOnly; }

		public boolean isAd_precoBasOrigReadOnly() {
			return ad_precoBasOrigReadOnly;
		}

		public void setAd_precoBasOrigReadOnly(boolean ad_precoBasOrigReadOnly) {
			this.ad_precoBasOrigReadOnly = ad_precoBasOrigReadOnly;
		}

		public boolean isAd_qtdNegNotexReadOnly() {
			return ad_qtdNegNotexReadOnly;
		}

		public void setAd_qtdNegNotexReadOnly(boolean ad_qtdNegNotexReadOnly) {
			this.ad_qtdNegNotexReadOnly = ad_qtdNegNotexReadOnly;
		}

		public boolean isAd_descNotexReadOnly() {
			return ad_descNotexReadOnly;
		}

		public void setAd_descNotexReadOnly(boolean ad_descNotexReadOnly) {
			this.ad_descNotexReadOnly = ad_descNotexReadOnly;
		}

		public boolean isAd_descBasNotexReadOnly() {
			return ad_descBasNotexReadOnly;
		}

		public void setAd_descBasNotexReadOnly(boolean ad_descBasNotexReadOnly) {
			this.ad_descBasNotexReadOnly = ad_descBasNotexReadOnly;
		}

		public boolean isAd_vlrUnitOrigReadOnly() {
			return ad_vlrUnitOrigReadOnly;
		}

		public void setAd_vlrUnitOrigReadOnly(boolean ad_vlrUnitOrigReadOnly) {
			this.ad_vlrUnitOrigReadOnly = ad_vlrUnitOrigReadOnly;
		}

		public void setCalculaDesconto(boolean calculaDesconto) {this.calculaDesconto = calculaDesconto;}

		public void setProdutoAlternativo(String produtoAlternativo) {this.produtoAlternativo = produtoAlternativo;}

		public void setNrSerieReservaReadOnly(boolean nrSerieReservaReadOnly) {this.nrSerieReservaReadOnly = nrSerieReservaReadOnly;}

		public BigDecimal getCodVend() {
			return codVend;
		}

		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}

		public void setPercDescBase(BigDecimal percDescBase) {
			this.percDescBase = percDescBase;
		}
		
		public BigDecimal getPercDescBase() {
			return percDescBase;
		}

		public BigDecimal getAd_Preco() {
			return ad_Preco;
		}

		public void setAd_Preco(BigDecimal ad_Preco) {
			this.ad_Preco = ad_Preco;
		}

		/**
		 * Takes a boxed Boolean while the field is a primitive. Passing null throws
		 * NullPointerException when it is unboxed.
		 */
		public void setCodEnqIpiReadOnly(Boolean codEnqlpiReadOnly) {
			this.codEnqIpiReadOnly = codEnqlpiReadOnly;
		}
		
		public void setComplDesc(String complDesc){ this.complDesc = complDesc; }

		public String getComplDesc(){ return this.complDesc; }

		public String getIndEscala() {
			return indEscala;
		}

		public void setIndEscala(String indEscala) {
			this.indEscala = indEscala;
		}

		public String getCnpjFabricante() {
			return cnpjFabricante;
		}

		public void setCnpjFabricante(String cnpjFabricante) {
			this.cnpjFabricante = cnpjFabricante;
		}

		public String getCodBenefNaUF() {
			return codBenefNaUF;
		}

		public void setCodBenefNaUF(String codBenefNaUF) {
			this.codBenefNaUF = codBenefNaUF;
		}

		public String getCodAgregacao() {
			return codAgregacao;
		}

		public void setCodAgregacao(String codAgregacao) {
			this.codAgregacao = codAgregacao;
		}
	}

	/**
	 * Read-only from outside the package: the fields have package access and no setters. Every
	 * getter returns null for a total that was never assigned.
	 */
	public static class TotaisItens {
		BigDecimal baseIcms;
		BigDecimal baseIpi;
		BigDecimal baseSubstSemRed;
		BigDecimal baseSubstit;
		BigDecimal totalCustoProd;
		BigDecimal totalCustoServ;

		BigDecimal totalItens;
		BigDecimal vlrDescTotItem;

		BigDecimal vlrIcms;
		BigDecimal vlrIpi;
		BigDecimal vlrRepRedTot;
		BigDecimal vlrSubst;

		public BigDecimal getBaseIcms() {
			return baseIcms;
		}

		public BigDecimal getBaseIpi() {
			return baseIpi;
		}

		public BigDecimal getBaseSubstSemRed() {
			return baseSubstSemRed;
		}

		public BigDecimal getBaseSubstit() {
			return baseSubstit;
		}

		public BigDecimal getTotalCustoProd() {
			return totalCustoProd;
		}

		public BigDecimal getTotalCustoServ() {
			return totalCustoServ;
		}

		public BigDecimal getTotalItens() {
			return totalItens;
		}

		public BigDecimal getVlrDescTotItem() {
			return vlrDescTotItem;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}

		public BigDecimal getVlrRepRedTot() {
			return vlrRepRedTot;
		}

		public BigDecimal getVlrSubst() {
			return vlrSubst;
		}
	}

	public static boolean ehFornecedor(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("FORNECEDOR"));
	}

	public static boolean ehTopEntrada(DynamicVO topVO) {
		// Substring match: any single letter C, O or E matches. A null TIPMOV throws, because
		// String.indexOf rejects null.
		return "C-O-E".indexOf(topVO.asString("TIPMOV")) > -1;
	}

	public static boolean ehCliente(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("CLIENTE"));
	}

	public static boolean ehTopSaida(DynamicVO topVO) {
		// Same substring rule as ehTopEntrada, for V, P, D and T.
		return "V-P-D-T".indexOf(topVO.asString("TIPMOV")) > -1;
	}

	public static boolean ehTopComplemento(DynamicVO topVO) {
		return "S".equals(topVO.asString("COMPLEMENTO"));
	}

	/**
	 * True when at least one item's product is listed in TGFEPI for the note's company and the
	 * note's CODFUNC is an employee of that company.
	 */
	public static boolean ehNotaEPI(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(" SELECT 1 FROM ");
			nativeSql.appendSql("   TGFCAB CAB, ");
			nativeSql.appendSql("   TGFITE ITE, ");
			nativeSql.appendSql("   TGFEPI EPI, ");
			nativeSql.appendSql("   TFPFUN FUN ");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql("   CAB.NUNOTA = :NUNOTA AND ");
			nativeSql.appendSql("   CAB.NUNOTA = ITE.NUNOTA AND ");
			nativeSql.appendSql("   CAB.CODEMP = FUN.CODEMP AND ");
			nativeSql.appendSql("   CAB.CODFUNC = FUN.CODFUNC AND ");
			nativeSql.appendSql("   EPI.CODEMP = CAB.CODEMP AND ");
			nativeSql.appendSql("   EPI.CODPROD = ITE.CODPROD ");

			nativeSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rs = nativeSql.executeQuery();

			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public static boolean ehCupomFiscal(DynamicVO notaVO, DynamicVO topVO) {
		return "CF".equals(notaVO.asString("SERIENOTA")) || "S".equals(topVO.asString("CUPOMFISCAL"));
	}

	public static boolean ehCupomFiscal(BigDecimal nuNota) throws Exception {
		boolean ehCF = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		// Unlike the two-argument overload, series "CF" counts here only on a sale (TIPMOV "V").
		// Otherwise the TOP flag decides.
		ehCF = "CF".equals(cabVO.getProperty("SERIENOTA")) && "V".equals(cabVO.getProperty("TIPMOV"));
		if (!ehCF) {
			ehCF = "S".equals(cabVO.asDymamicVO("TipoOperacao").getProperty("CUPOMFISCAL"));
		}

		return ehCF;
	}

	public static boolean ehCupomFiscalPreVendaDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		boolean ehCupomFiscal = false;
		if (cabVO != null) {
			// The key holds only the TOP code and its version time, so any later call in the same
			// session for a note with that TOP version returns the stored result without
			// rechecking the note's series. A null cabVO skips caching and returns false.
			String chaveCache = "ehCupomFiscalPreVendaDAV-TOP-" + cabVO.asBigDecimal("CODTIPOPER").intValue() + "-" + cabVO.asTimestamp("DHTIPOPER").getTime();
			Object cache = JapeSession.getProperty(chaveCache, null);
			if (cache != null) {
				return (Boolean) cache;
			}

			if (topVO == null)
				topVO = cabVO.asDymamicVO("TipoOperacao");

			// Each check runs only while the previous ones gave false, so the cheaper field tests
			// come before the query below.
			if (!ehCupomFiscal) {
				ehCupomFiscal = (topVO != null && (topVO.asBoolean("CUPOMFISCAL") || "A".equals(topVO.asString("BASENUMERACAO"))));
			}

			if (!ehCupomFiscal) {
				ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA"));
			}

			if (!ehCupomFiscal) { // Cupom Fiscal, mas, de pré-venda
				int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
				ehCupomFiscal = topVO != null && codTopPreVenda == topVO.asInt("CODTIPOPER") && "PV".equals(cabVO.asString("SERIENOTA"));
			}

			if (!ehCupomFiscal) { // Cupom Fiscal, mas, de uma TOP que possui uma NF desdobrada (TGFREP) para uma TOP de CF.
				ResultSet rs = null;
				NativeSql queTOPDest = null;
	
				try {
					queTOPDest = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
					// Counts the active destination TOPs (latest version not later than now) that
					// this TOP unfolds into through TGFREP with TIPREST 'D'. The result is true
					// only if at least one destination is CF and none is non-CF. With no
					// destinations, QTDCF is 0 and the result is false.
					queTOPDest.appendSql(" SELECT COUNT(1) QTD ");
					queTOPDest.appendSql(" , COUNT(CASE WHEN T1.BASENUMERACAO = 'A' OR T1.CUPOMFISCAL = 'S' THEN 1 END) QTDCF ");
					queTOPDest.appendSql(" , COUNT(CASE WHEN T1.BASENUMERACAO <> 'A' AND T1.CUPOMFISCAL <> 'S' THEN 1 END) QTDNCF ");
					queTOPDest.appendSql(" FROM TGFTOP T1 ");
					queTOPDest.appendSql(" WHERE CODTIPOPER <> 0 ");
					queTOPDest.appendSql(" AND T1.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 ");
					queTOPDest.appendSql("                   WHERE T1.CODTIPOPER = T2.CODTIPOPER ");
					queTOPDest.appendSql("                   AND T2.DHALTER <= dbDate()) ");
					queTOPDest.appendSql(" AND ATIVO = 'S' ");
					queTOPDest.appendSql(" AND (CODTIPOPER IN (SELECT CODCOLREST FROM TGFREP WHERE CODTIPOPER = :TOPORIG AND TIPREST = 'D')) ");
					queTOPDest.appendSql(" ORDER BY 1 ");
					queTOPDest.setNamedParameter("TOPORIG", cabVO.asBigDecimal("CODTIPOPER"));
	
					rs = queTOPDest.executeQuery();
					ehCupomFiscal = rs.next() && (rs.getInt("QTDCF") > 0) && rs.getInt("QTDNCF") == 0;
	
				} finally {
					JdbcUtils.closeResultSet(rs);
					NativeSql.releaseResources(queTOPDest);
				}
			}
			
			JapeSession.putProperty(chaveCache, ehCupomFiscal);
		}
		
		return ehCupomFiscal;
	}

	public static boolean ehDavPreVenda(DynamicVO topVO) throws Exception {
		return (topVO != null) && (("A".equals(topVO.asString("BASENUMERACAO")) || ehPreVenda(topVO)));
	}

	public static boolean ehPreVenda(DynamicVO topVO) throws Exception {
		int codTipOperPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		// A null TOP, or CODTIPOPER 0, is never pre-sale, even when the parameter is also 0.
		int codTipOper = topVO != null ? topVO.asInt("CODTIPOPER") : 0;
		return ((codTipOper != 0) && (codTipOper == codTipOperPreVenda));
	}

	public static boolean ehCFSAT(DynamicVO topVO) throws Exception {
		return ((topVO != null) && (topVO.asInt("CODMODDOC") == 59));
	}

	public static void validarCasasDecimaisPreVendaDAV(DynamicVO itemVO) throws Exception {
		if (itemVO != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });
			// Products with more than 3 decimals of value or quantity are rejected. The product
			// code is appended to the message.
			if (prodVO.asInt("DECVLR") > 3 || prodVO.asInt("DECQTD") > 3) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02715", new Exception(I18nServerSideBundle.getString("impFiscalTresCasas",
						ComercialUtils.class) + prodVO.asBigDecimal("CODPROD")));
			}
		}
	}

	public static void addAcompanhamentoNota(BigDecimal numeroNota, String ocorrencia) throws Exception {
		long now = System.currentTimeMillis();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO acompNotaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");

		// Sequences are per note, starting at 1 when the note has no entries.
		BigDecimal sequencia = findProximaSequenciaAcompanhamento(numeroNota);

		acompNotaVO.setProperty("SEQUENCIA", sequencia);
		acompNotaVO.setProperty("NUNOTA", numeroNota);
		// DHOCOR keeps only the date and HRACT only the time, both taken from the same instant.
		acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));
		acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));
		acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);
		dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);
	}

	private static BigDecimal findProximaSequenciaAcompanhamento(BigDecimal numeroNota) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal proximaSequencia = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) FROM TGFACT WHERE NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", numeroNota);

			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				proximaSequencia = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return proximaSequencia.add(BigDecimal.ONE);
	}

	public static void podeModificarNota(DynamicVO cabVO, String entityName, boolean editando, boolean validarAcesso) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if ("L".equals(cabVO.asString("STATUSNOTA"))) {

			// On a confirmed note, any settled financial entry blocks changes when the note has a
			// NUREM. Otherwise that entry must pass the financial validations.
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator<?> ite = financeiros.iterator();

			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ite.next();

				if (ValidacoesFinanceiro.isFinanceiroBaixado(finVO)) {
					if (cabVO.asInt("NUREM") > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02716",
								new Exception(I18nServerSideBundle.getString("notaAssocRemNaoAltera", ComercialUtils.class)));
					}

					ValidacoesFinanceiro.validacoes(finVO);
				}
			}
		}

		// Only the header with validarAcesso set is checked. A null authorization is treated as no
		// restriction.
		if (validarAcesso && ("CabecalhoNota".equals(entityName)) && "L".equals(cabVO.asString("STATUSNOTA"))) {
			String tipMov = cabVO.asString("TIPMOV");
			TipoMovimentoAccess tipMovAcess = getTipoMovimentoWithAccess(tipMov, AuthenticationInfo.getCurrent().getUserID());
			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
			if (autho != null && !autho.hasAuthorization("A")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02717",
						new Exception(I18nServerSideBundle.getString("controleAcessoNaoPermAlt", ComercialUtils.class) + tipMovAcess.getTipoMovimento().getDescricao()));
			}
		}

		// Detail entities are always checked here, but the header only when editando is true.
		// Notes with STATUSNFE "R" skip the whole block.
		if ((!"CabecalhoNota".equals(entityName) || editando) && "L".equals(cabVO.asString("STATUSNOTA")) && !"R"
				.equals(cabVO.asString("STATUSNFE"))) {
			if (ehNFE(cabVO)) {

				if (cabVO.asInt("TPEMISNFE") == 2) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02719",
							new Exception(I18nServerSideBundle.getString("nfeConfNaoAltera", ComercialUtils.class)));
				}
				if (cabVO.asInt("TPEMISNFE") == 9) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02720",
							new Exception(I18nServerSideBundle.getString("nfceConfNaoAltera", ComercialUtils.class)));
				}
			} else if (ehNFSE(cabVO) && cabVO.asInt("TPEMISNFSE") == 2) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02718",
						new Exception(I18nServerSideBundle.getString("nfseConfNaoAltera", ComercialUtils.class)));
			}

			validarStatusAlteracaoNFeNFSe(cabVO);

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { AuthenticationInfo.getCurrent().getUserID() });
			// 65 is the char 'A' and 48 is the char '0'. Either letter anywhere in CONTACESSO
			// grants the permission, and a null CONTACESSO grants neither.
			boolean usuarioPodeAlterarNotaConfirmada = (usuVO.asString("CONTACESSO") == null) ? false : (usuVO.asString("CONTACESSO").indexOf(65) > -1);
			boolean usuarioPodeAlterarNotaConfirmadaNurem = (usuVO.asString("CONTACESSO") == null) ? false : (usuVO.asString("CONTACESSO").indexOf(48) > -1);
			boolean alteraNotaNurem = (MGECoreParameter.getParameterAsBoolean("mge.com.altera.notas.com.nurem") && usuarioPodeAlterarNotaConfirmadaNurem);

			if (cabVO.asBigDecimalOrZero("NUREM").doubleValue() != 0.0) {
				// A confirmed note tied to a NUREM is editable only when all three hold: the user
				// has 'A', the parameter is on and the user has '0', and the TOP's ALTNFCONF is
				// "S".
				if (!usuarioPodeAlterarNotaConfirmada || !alteraNotaNurem || !"S".equals(topVO.asString("ALTNFCONF"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02721",
							new Exception(I18nServerSideBundle.getString("notaAssocRemNaoAltera", ComercialUtils.class)));
				}
			}

			// ALTNFCONF "N" still lets a user with 'A' in CONTACESSO change the note.
			if ("N".equals(topVO.asString("ALTNFCONF")) && !usuarioPodeAlterarNotaConfirmada) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02722",
						new Exception(I18nServerSideBundle.getString("altProibTOPUsuNaoPossuiAut", ComercialUtils.class)));
			}

			if ("CabecalhoNota".equals(entityName) && cabVO.asInt("NUMCONTRATO") > 0) {
				JdbcWrapper jdbcWrapper = null;
				try {
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					NativeSql queTCSCON = new NativeSql(jdbcWrapper);

					// A contract row with CODSAF 0 that points at this note blocks header edits.
					queTCSCON.appendSql("SELECT COUNT(*) ");
					queTCSCON.appendSql("FROM TCSCON ");
					queTCSCON.appendSql("WHERE NUMCONTRATO = :NUMCONTRATO ");
					queTCSCON.appendSql("AND CODSAF = 0 ");
					queTCSCON.appendSql("AND NUNOTA = :NUNOTA ");

					queTCSCON.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
					queTCSCON.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

					ResultSet rset = queTCSCON.executeQuery();

					if (rset.next() && rset.getInt(1) > 0) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02723",
								new Exception(I18nServerSideBundle.getString("pedNotaGerContNaoAltera", ComercialUtils.class)));
					}
				} finally {
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}
		// Runs for every confirmed note, whatever the entity or editando flag.
		if ("L".equals(cabVO.asString("STATUSNOTA")) && Metas.isValidarMetas(cabVO)) {
			Metas.validarStatusAprovacao(cabVO);
		}
	}

	private static class ArvoreVendedores {
		private static final StringBuffer defaultQuery;

		private BigDecimal codcencus;
		private BigDecimal vendedorBase;
		private Map vendedoresProcessados;
		private PreparedStatement pstm;

		static {
			defaultQuery = new StringBuffer();

			defaultQuery.append(" SELECT VEN.CODVEND, VEN.APELIDO, VEN.CODCENCUSPAD, CUS.DESCRCENCUS");
			defaultQuery.append(" FROM TGFVEN VEN, TSICUS CUS");
			defaultQuery.append(" WHERE VEN.CODCENCUSPAD = CUS.CODCENCUS AND");
			defaultQuery.append(" VEN.CODGER = ? ");
			defaultQuery.append(" ORDER BY VEN.CODVEND");
		}

		/**
		 * A custom sql must take exactly one parameter (the manager code) and return code,
		 * nickname, cost center and cost-center description in that column order. The statement is
		 * reused for every level of the tree.
		 */
		private ArvoreVendedores(BigDecimal vendedorBase, BigDecimal codcencus, JdbcWrapper jdbc, String sql) throws Exception {
			if (sql == null) {
				sql = defaultQuery.toString();
			}

			pstm = jdbc.getPreparedStatementForSearch(sql);

			this.vendedorBase = vendedorBase;
			this.codcencus = codcencus;
			vendedoresProcessados = new HashMap();
		}

		private DefaultTreeNode montaArvore() throws Exception {
			// The root uses vendedorBase as both tree id and node id, with cost center 0, so only
			// its descendants can match a cost-center filter.
			VendedorNode rootNode = new VendedorNode(vendedorBase, vendedorBase, null);

			rootNode.setNodeInfo("Todos");
			rootNode.setCodigoCentroCusto(0L);
			processaVendedor(rootNode);
			return rootNode;
		}

		private void processaVendedor(DefaultTreeNode parent) throws Exception {

			// Marks a salesperson once its children have been read and before recursing. A
			// salesperson reached again through another manager chain is not expanded a second
			// time, which also stops loops in CODGER.
			if (vendedoresProcessados.containsKey(parent.getNodeId())) {
				return;
			}

			pstm.setBigDecimal(1, parent.getNodeId());
			ResultSet rset = pstm.executeQuery();

			Collection v = new ArrayList();

			VendedorNode node;

			while (rset.next()) {
				BigDecimal codVend = rset.getBigDecimal(1);
				String apelido = rset.getString(2);
				long codCenCus = rset.getLong(3);
				String descrCenCus = rset.getString(4);

				node = new VendedorNode(vendedorBase, codVend, parent.getNodeId());
				node.setNodeInfo(apelido + " [" + descrCenCus + "]");
				node.setCodigoCentroCusto(codCenCus);
				v.add(node);
			}

			rset.close();

			// A null or zero codcencus means no cost-center filter.
			int filtroCentroCusto = BigDecimalUtil.getValueOrZero(codcencus).intValue();

			vendedoresProcessados.put(parent.getNodeId(), null);

			Iterator ite = v.iterator();

			while (ite.hasNext()) {
				node = (ComercialUtils.VendedorNode) ite.next();
				// Recursion runs before the filter so the node's own children are known. With a
				// filter, a node is kept if its cost center matches or if it kept at least one
				// child. For example, a node on cost center 5 under filter 7 stays only when a
				// descendant on 7 survived.
				processaVendedor(node);

				if (filtroCentroCusto > 0) {
					if ((node.getCodigoCentroCusto() != filtroCentroCusto) && (node.getChildren().isEmpty())) {
						continue;
					}

					parent.addChild(node);
					continue;
				}

				parent.addChild(node);
			}
		}
	}

	private static class VendedorNode extends DefaultTreeNode {
		private long codigoCentroCusto;

		public VendedorNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId) {
			super(treeId, nodeId, parentNodeId);
		}

		public long getCodigoCentroCusto() {
			return codigoCentroCusto;
		}

		public void setCodigoCentroCusto(long codigoCentroCusto) {
			this.codigoCentroCusto = codigoCentroCusto;
		}
	}

    public static double getTGFDINValor(BigDecimal numeroUnicoNota, BigDecimal sequencia, int tipoImposto) throws Exception {
        // The cache key leaves out the tax type, so one query fills the values of every tax type
        // for this note and item, and later calls in the same session only read the map.
        String cacheKey = ComercialUtils.class.getName() + "@" + numeroUnicoNota + ":" + sequencia;
        Map<String, Double> mValues = (Map<String, Double>) JapeSession.getProperty(cacheKey);
        if (mValues != null) {
            Double v = mValues.get(String.valueOf(tipoImposto));
            return (v == null) ? 0d : v;
        } else {
            // The empty map is stored before the query runs. If the query returns no row, it stays
            // empty, and every later call for this note and item returns 0 without querying again.
            JapeSession.putProperty(cacheKey, mValues = new HashMap<String, Double>());
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = null;
        NativeSql queTGFDIN = null;
        ResultSet rsetTGFDIN = null;
        int paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
        String usoProd = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{numeroUnicoNota});
            // Mode 0 drops items whose USOPROD is 'D'. Mode 1 drops items that are the origin of a
            // TGFVAR link inside the same note. Mode 2 adds no item filter.
            int tipoImpKit = ComercialUtils.getTipoImpressaoItensNota(cabVO.asDymamicVO("TipoOperacao").asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));
            if (tipoImpKit == 0) {
            	usoProd = " AND ITE.USOPROD <> 'D' ";
            } else if (tipoImpKit == 1) {
            	usoProd = " AND NOT EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = ITE.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA) ";
            }

            queTGFDIN = new NativeSql(jdbcWrapper, ComercialUtils.class, "queTGFDINTotais.sql");
            queTGFDIN.setNamedParameter("NUNOTA", numeroUnicoNota);
            queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
            // The REL_ITE block of the SQL file is only enabled when at least one of the two
            // filters applies; otherwise the item relation is left commented out.
            if(usoProd != null || paramCodObsGarantido != 0){
                queTGFDIN.removeSQLComment("REL_ITE");
            	if (usoProd != null) {
            		StringUtils.replaceString("/*USOPROD*/", usoProd, queTGFDIN.getSqlBuf());
            	}
            	if (paramCodObsGarantido != 0) {
            		queTGFDIN.removeSQLComment("COD_OBS_GARANTIDO");
            		queTGFDIN.setNamedParameter("CODOBSGARANTIDO", paramCodObsGarantido);
            	}
            }
            rsetTGFDIN = queTGFDIN.executeQuery();

            // Cached by tax type code
            if (rsetTGFDIN.next()) {
                mValues.put(String.valueOf(1), rsetTGFDIN.getDouble("VALORICMSDIN"));
                mValues.put(String.valueOf(2), rsetTGFDIN.getDouble("VALORSTDIN"));
                mValues.put(String.valueOf(3), rsetTGFDIN.getDouble("VALORIPIDIN"));
                mValues.put(String.valueOf(4), rsetTGFDIN.getDouble("VALORISSDIN"));
                mValues.put(String.valueOf(6), rsetTGFDIN.getDouble("VALORPISDIN"));
                mValues.put(String.valueOf(7), rsetTGFDIN.getDouble("VALORCOFINSDIN"));
                mValues.put(String.valueOf(8), rsetTGFDIN.getDouble("VALORIRFDIN"));
            }
            // Tax type codes other than 1, 2, 3, 4, 6, 7 and 8 are never stored here and return 0.
            Double v = mValues.get(String.valueOf(tipoImposto));
            return (v != null) ? v : 0d;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static int getTipoImpressaoItensNota(String tipoImpKitTOP, String serieNota) throws Exception {
        // An out-of-range parameter falls back to 0. For example, 5 becomes 0 and 2 stays 2.
        int tipoImpItensNota = ((BigDecimal)MGECoreParameter.getParameter("imprimir.itens.nota.nfe")).intValue();

        if (tipoImpItensNota < 0 || tipoImpItensNota > 2) {
        	tipoImpItensNota = 0;
        }

        // An empty TIPOIMPKIT or "P" keeps the parameter value. "K" gives 0, "C" gives 1, and any
        // other value gives 2.
        if (StringUtils.isNotEmpty(tipoImpKitTOP) && !"P".equals(tipoImpKitTOP)) {
        	// This check runs before the mapping, so series "CF" with TIPOIMPKIT "T" always fails
        	// instead of yielding mode 2.
        	if ("CF".equals(serieNota) && "T".equals(tipoImpKitTOP)) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02724", new Exception(I18nServerSideBundle.getString("topCupomFiscalNaoImpKitEComp", ComercialUtils.class)));
            }
        	if ("K".equals(tipoImpKitTOP)) {
        		tipoImpItensNota = 0;
        	} else if ("C".equals(tipoImpKitTOP)) {
        		tipoImpItensNota = 1;
        	} else {
                tipoImpItensNota = 2;
            }
        }
        
        return tipoImpItensNota;
    }

    public static boolean ehImpressaoApenasKit(String tipoImpKitTOP, String serieNota) throws Exception {
        int tipoImpressao = ComercialUtils.getTipoImpressaoItensNota(tipoImpKitTOP, serieNota);
        return tipoImpressao == 0;
    }

    public static boolean agruparProdutosNfe(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        if (cabVO == null || topVO == null) {
            return false;
        }

        return ComercialUtils.agruparProdutosNfe(topVO, cabVO.asString("SERIENOTA"));
    }

    public static boolean agruparProdutosNfe(DynamicVO topVO, String serie) throws Exception {
        if (topVO == null) {
            return false;
        }

        return ComercialUtils.agruparProdutosNfe(serie, topVO.asString("TIPOIMPKIT"),
                               topVO.asString("AGRUPAPRODNFE"), topVO.asString("DIGINFIMPORTA"),
                               topVO.asString("TIPMOV"));
    }

    public static boolean agruparProdutosNfe(String serie, String tipoImpKit,
                                             String agrupaProdNFe, String digInfImporta,
                                             String tipMov) throws Exception {

        int tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoImpKit, serie);
        boolean agrupaProdNfe = "S".equals(agrupaProdNFe);
        // This is false only when DIGINFIMPORTA is not "N" and TIPMOV is found inside "C-O", such
        // as "C" or "O". In that case grouping is refused.
        boolean isDigInfImporta = "N".equals(digInfImporta) || "C-O".indexOf(tipMov) < 0;

        // Grouping needs AGRUPAPRODNFE "S" and a print mode other than 2.
        return agrupaProdNfe && isDigInfImporta && tipoImpItensNota != 2;
    }

    public static boolean isMedicamento(BigDecimal codProd) throws Exception {
        if (codProd != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
            return isMedicamento(produtoVO);
        }
        return false;
    }

    public static boolean isMedicamento(DynamicVO produtoVO) throws Exception {
        if (produtoVO != null) {
            return isMedicamento(produtoVO.asInt("CODGENERO"));
        }
        return false;
    }

    public static boolean isMedicamento(int codGenero) throws Exception {
        int paramCODTABPMC = ((BigDecimal)MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();

        return isMedicamento(codGenero, paramCODTABPMC);
    }

    public static boolean isMedicamento(int codGenero, int tabUFPreco) throws Exception {

        // Both conditions are needed: a zero price table parameter means no product counts here,
        // whatever its genre.
        return tabUFPreco != 0 && codGenero == 30;
    }

	public static BigDecimal buscaTabelaPrecoPorEstado(DynamicVO parceiroVO, BigDecimal codProd, BigDecimal codLocalOrig, String controle) throws Exception {
		BigDecimal tabPrecoPmc = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECPMC");
		BigDecimal tabPrecoPf = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECOPF");
		int paramCODTABPMC = MGECoreParameter.getParameterAsInt("tabela.preco.pmc");
		BigDecimal numeroTabelaPrecoOrigem = null;

		// When the partner's state has neither table, the price table parameter is used. A
		// parameter of 0 yields 0, not null.
		if(tabPrecoPmc == null && tabPrecoPf == null) {
			numeroTabelaPrecoOrigem = retornaTabelaCodtab(BigDecimalUtil.getValueOrZero(new BigDecimal(paramCODTABPMC)), codProd, codLocalOrig, controle, null);
		} else {
			// The PMC table is tried first and PF only as a fallback. The result stays null when
			// neither has a TGFEXC row for the product.
			BigDecimal excecaoTAB = retornaTabelaCodtab(tabPrecoPmc, codProd, codLocalOrig, controle, null);
			if(excecaoTAB != null) {				
				numeroTabelaPrecoOrigem = excecaoTAB;
			} else {
				excecaoTAB = retornaTabelaCodtab(tabPrecoPf, codProd, codLocalOrig, controle, null);
				if(excecaoTAB != null) {				
					numeroTabelaPrecoOrigem = excecaoTAB;
				} 
			}
		}
		return numeroTabelaPrecoOrigem;
	}

	/**
	 * Returns null for a null table, and returns zero unchanged without any query. Otherwise it
	 * returns the first NUTAB, newest DTVIGOR first, that has a TGFEXC row for the product. It
	 * returns null if no version has one or a query fails.
	 */
	private static BigDecimal retornaTabelaCodtab(BigDecimal codtab, BigDecimal codprod, BigDecimal codLocalOrig, String controle,  Timestamp dtneg) {
		if(codtab == null)
			return null;

		if(codtab.equals(BigDecimal.ZERO))
			return codtab;

		JdbcWrapper jdbc = null;
		ResultSet rsTabelaPreco = null;
		NativeSql sqlTabelaPreco = null;
		ResultSet rsTabelaExcecao = null;
		NativeSql sqlTabelaExcecao = null;
		BigDecimal nuTab = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTabelaPreco = new NativeSql(jdbc);
			sqlTabelaPreco.setReuseStatements(true);
			// With a negotiation date, only table versions already in force on that date are
			// considered.
			if (dtneg == null) {
				sqlTabelaPreco.appendSql("SELECT NUTAB FROM TGFTAB WHERE CODTAB = :CODTAB ORDER BY DTVIGOR DESC");
				sqlTabelaPreco.setNamedParameter("CODTAB", codtab);
			} else {
				sqlTabelaPreco.appendSql("SELECT NUTAB FROM TGFTAB WHERE CODTAB = :CODTAB AND DTVIGOR <= :DTVIGOR ORDER BY DTVIGOR DESC");
				sqlTabelaPreco.setNamedParameter("CODTAB", codtab);
				sqlTabelaPreco.setNamedParameter("DTVIGOR", dtneg);
			}
			try {
				rsTabelaPreco = sqlTabelaPreco.executeQuery();
				while(rsTabelaPreco.next()) {
					sqlTabelaExcecao = new NativeSql(jdbc);
					sqlTabelaExcecao.setReuseStatements(true);
					nuTab = rsTabelaPreco.getBigDecimal("NUTAB");
					try
					{
						sqlTabelaExcecao.appendSql("SELECT 1 FROM TGFEXC EXC WHERE EXC.CODPROD = :CODPROD AND EXC.NUTAB = :NUTAB");
						sqlTabelaExcecao.setNamedParameter("CODPROD", codprod);
						sqlTabelaExcecao.setNamedParameter("NUTAB", nuTab);
						// The local and control filters narrow the TGFEXC match, so a row for
						// another local or control does not count.
						if(MGECoreParameter.getParameterAsBoolean("com.preco.por.local")) {
							sqlTabelaExcecao.appendSql(" AND EXC.CODLOCAL = :CODLOCAL ");
							sqlTabelaExcecao.setNamedParameter("CODLOCAL", codLocalOrig);
						}
						if(usaControlePreco()) {
							sqlTabelaExcecao.appendSql(" AND EXC.CONTROLE = ? ");
							sqlTabelaExcecao.setNamedParameter("CONTROLE", controle);
						}
						rsTabelaExcecao = sqlTabelaExcecao.executeQuery();
						if (rsTabelaExcecao.next()) {
							return nuTab;
						}
					}
					finally
					{
						NativeSql.releaseResources(sqlTabelaExcecao);
						JdbcUtils.closeResultSet(rsTabelaExcecao);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return null;
		} finally {
			NativeSql.releaseResources(sqlTabelaPreco);
			JdbcUtils.closeResultSet(rsTabelaPreco);
		}
	}

	public static BigDecimal buscaTabelaPrecoPorEstado(DynamicVO parceiroVO, BigDecimal codProd, BigDecimal codLocalOrig, String controle, ResultSet rs, Timestamp dtneg) throws Exception {
		BigDecimal tabPrecoPmc = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECPMC");
		BigDecimal tabPrecoPf = parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.TABPRECOPF");
		int paramCODTABPMC = MGECoreParameter.getParameterAsInt("tabela.preco.pmc");

		return buscaTabelaPrecoPorEstado(tabPrecoPmc, tabPrecoPf, paramCODTABPMC, codProd, codLocalOrig, controle, rs, dtneg);
	}

	/**
	 * Unlike the four-argument version, this throws LIV_E00191 instead of returning null. rs is
	 * read only for the message, so it must be positioned on a row with NUNOTA, CODPROD,
	 * CODLOCALORIG and CONTROLE.
	 */
	public static BigDecimal buscaTabelaPrecoPorEstado(BigDecimal tabPrecoPmc, BigDecimal tabPrecoPf, int paramCODTABPMC, BigDecimal codProd, BigDecimal codLocalOrig, String controle, ResultSet rs, Timestamp dtneg) throws Exception {
		BigDecimal numeroTabelaPrecoOrigem = BigDecimal.ZERO;
		BigDecimal excecaoTAB = null;

		// Here the parameter path also passes dtneg, so a parameter table with no version in force
		// on that date raises the error.
		if(tabPrecoPmc == null && tabPrecoPf == null) {
			numeroTabelaPrecoOrigem = retornaTabelaCodtab(BigDecimalUtil.getValueOrZero(new BigDecimal(paramCODTABPMC)), codProd, codLocalOrig, controle, dtneg);
			if(numeroTabelaPrecoOrigem == null) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "LIV_E00191", new Exception(String.format(I18nServerSideBundle.getString("notaNroUnico", ComercialUtils.class) + "\n" +
						I18nServerSideBundle.getString("paramLocalControle", ComercialUtils.class) + "\n" +
						I18nServerSideBundle.getString("vlrPrecoMaxNaoEnc", ComercialUtils.class),
						rs.getInt("NUNOTA"),
						paramCODTABPMC,
						rs.getInt("CODPROD"),
						rs.getInt("CODLOCALORIG"),
						rs.getString("CONTROLE"))));
			}
		} else {
			excecaoTAB = retornaTabelaCodtab(tabPrecoPmc, codProd, codLocalOrig, controle, dtneg);
			if(excecaoTAB != null) {
				numeroTabelaPrecoOrigem = excecaoTAB;
			} else {
				excecaoTAB = retornaTabelaCodtab(tabPrecoPf, codProd, codLocalOrig, controle, dtneg);
				if(excecaoTAB != null) {
					numeroTabelaPrecoOrigem = excecaoTAB;
				} else {
					throw (Exception)SKError.registry(TSLevel.ERROR, "LIV_E00191", new Exception(String.format(I18nServerSideBundle.getString("notaNroUnico", ComercialUtils.class) + "\n" +
							I18nServerSideBundle.getString("tabelasPMCePF", ComercialUtils.class) + "\n" +
							I18nServerSideBundle.getString("vlrPrecoMaxNaoEnc", ComercialUtils.class),
							rs.getInt("NUNOTA"),
							BigDecimalUtil.getValueOrZero(tabPrecoPmc).toString(),
							BigDecimalUtil.getValueOrZero(tabPrecoPf).toString(),
							rs.getInt("CODPROD"),
							rs.getInt("CODLOCALORIG"),
							rs.getString("CONTROLE"))));
				}
			}
		}
		return numeroTabelaPrecoOrigem;
	}

    public static Element buscaAcompanhamentosNotas(Collection<BigDecimal> lisNotas) throws Exception {
        JdbcWrapper jdbc = null;

        Element acompanhamentosNotas = new Element("acompanhamentosNotas");
        try {
            // An empty collection returns the bare root element without opening a connection.
            if (lisNotas.isEmpty()) {
                return acompanhamentosNotas;
            }
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            String listaNotasString = StringUtils.getCollectionCommaSeparated(lisNotas);
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql(" \tCAB.NUNOTA,");
            sql.appendSql(" \tCAB.NUMNOTA,");
            sql.appendSql(" \tCAB.STATUSNFE,");
            sql.appendSql(" \tCAB.STATUSNFSE,");
            sql.appendSql(" \tLNFSE.NULOTE AS NULOTENFSE,");
            sql.appendSql(" \tLNFSE.OBSERVACAO AS OBSERVACAONFSE,");
            sql.appendSql(" \tLNFE.NULOTE AS NULOTENFE,");
            sql.appendSql(" \tLNFE.OBSERVACAO AS OBSERVACAONFE,");
            sql.appendSql(" \tACT.DHOCOR,");
            sql.appendSql(" \tACT.HRACT,");
            sql.appendSql(" \tACT.OCORRENCIAS,");
            sql.appendSql(" \tUSU.NOMEUSU");
            sql.appendSql(" FROM TGFCAB CAB");
            sql.appendSql(" LEFT JOIN TGFLNF LNFSE ON (CAB.NULOTENFSE = LNFSE.NULOTE)");
            sql.appendSql(" LEFT JOIN TGFLNF LNFE ON (CAB.NULOTENFE = LNFE.NULOTE)");
            sql.appendSql(" LEFT JOIN TGFACT ACT ON (CAB.NUNOTA = ACT.NUNOTA)");
            sql.appendSql(" LEFT JOIN TSIUSU USU ON (ACT.CODUSU = USU.CODUSU)");
            sql.appendSql(" WHERE CAB.NUNOTA IN (");
            sql.appendSql(listaNotasString);
            // Ordering by NUNOTA keeps each note's rows together so the loop can group them.
            // Follow-ups come newest first within a note.
            sql.appendSql(" ) ORDER BY CAB.NUNOTA, ACT.DHOCOR DESC, ACT.HRACT DESC");

            ResultSet rset = sql.executeQuery();

            BigDecimal numeroNotaAnterior = null;
            Element notaElement = null;
            StringFormat horaDecimal = new StringFormat();
            horaDecimal.setPattern("##:##:##");
            while (rset.next()) {
                BigDecimal numeroUnico = rset.getBigDecimal("NUNOTA");

                // A new nota element starts only when NUNOTA changes. Later rows of the same note
                // only add follow-ups.
                if (numeroNotaAnterior == null || numeroNotaAnterior.intValue() != numeroUnico.intValue()) {
                    notaElement = new Element("nota");

                    BigDecimal numeroNota = rset.getBigDecimal("NUMNOTA");
                    String statusNFSe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFSE"));
                    // A note with no NFS-e or NF-e status gets a fixed text instead of a map
                    // lookup.
                    if (statusNFSe == null) {
                    	statusNFSe = "Não é NFS-e";
					} else {
						statusNFSe = mapStatusNFSe.get(statusNFSe);
					}

                    String statusNFe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFE"));
                    if (statusNFe == null) {
                    	statusNFe = "Não é NF-e";
					} else {
						statusNFe = mapStatusNFSe.get(statusNFe);
					}

                    String observacaoNfse = rset.getString("OBSERVACAONFSE");
                    BigDecimal numeroLoteNfse = rset.getBigDecimal("NULOTENFSE");

                    String observacaoNfe = rset.getString("OBSERVACAONFE");
                    BigDecimal numeroLoteNfe = rset.getBigDecimal("NULOTENFE");

                    XMLUtils.setAttibuteValue(notaElement, "numeroUnico", numeroUnico);
                    XMLUtils.setAttibuteValue(notaElement, "numeroNota", numeroNota);
                    XMLUtils.setAttibuteValue(notaElement, "statusnfse", statusNFSe);
                    XMLUtils.setAttibuteValue(notaElement, "statusnfe", statusNFe);
                    XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfse", numeroLoteNfse);
                    XMLUtils.setAttibuteValue(notaElement, "observacaoNfse", observacaoNfse);
                    XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfe", numeroLoteNfe);
                    XMLUtils.setAttibuteValue(notaElement, "observacaoNfe", observacaoNfe);

                    acompanhamentosNotas.addContent(notaElement);
                    numeroNotaAnterior = numeroUnico;
                }

                // The left join to TGFACT gives a note without follow-ups one row with a null
                // DHOCOR. That row creates the nota element but no acompanhamento.
                if (rset.getTimestamp("DHOCOR") != null) {
                    Element acompanhamentoElement = new Element("acompanhamento");
                    String dataOcorrencia = ddMMyyyy.format(rset.getTimestamp("DHOCOR"));

                    String horaOcorrencia = String.valueOf(rset.getInt("HRACT"));
                    // HRACT is an integer time. For example, 93005 is padded to "093005" and then
                    // formatted as "09:30:05".
                    horaOcorrencia = StringUtils.padl(horaOcorrencia, 6, '0');
                    horaOcorrencia = horaDecimal.format(horaOcorrencia);

                    String ocorrencias = rset.getString("OCORRENCIAS");
                    String nomeUsuario = StringUtils.getNullAsEmpty(rset.getString("NOMEUSU"));

                    XMLUtils.setAttibuteValue(acompanhamentoElement, "dhocorrencia", dataOcorrencia);
                    XMLUtils.setAttibuteValue(acompanhamentoElement, "horaocorrencia", horaOcorrencia);
                    XMLUtils.setAttibuteValue(acompanhamentoElement, "ocorrencias", ocorrencias);
                    XMLUtils.setAttibuteValue(acompanhamentoElement, "usuario", nomeUsuario);

                    if (notaElement != null) {
                        notaElement.addContent(acompanhamentoElement);
                    }
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return acompanhamentosNotas;
    }

	public static void renicializaVlrUnit(DynamicVO cabVO) throws Exception {
		ImpostosHelpper impostosHelper = new ImpostosHelpper();
		impostosHelper.carregarNota(cabVO);
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		FinderWrapper finderItensNota = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		// Items are recalculated in USOPROD order, and each changed value object is written back
		// to its entity.
		finderItensNota.setOrderBy("this.USOPROD");

		Collection<PersistentLocalEntity> itensNota = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinder(finderItensNota);
		CentralItemNota centralItemNota = new CentralItemNota();
		try {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(true);
			for (PersistentLocalEntity itemNotaEntity : itensNota) {
				DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
				centralItemNota.recalcularValores("CODTIPVENDA", null, itemNotaVO, nuNota);
				itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
			}
		} finally {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(false);
		}
		// ICMS is recalculated unless CALCICMS is "G" on an unconfirmed note; a confirmed note
		// ("L") always gets it.
		if (!("G".equals(cabVO.asString("TipoOperacao.CALCICMS"))) || ("L".equals(cabVO.asString("STATUSNOTA")))) {
			impostosHelper.calculaICMS(true);
		}
	}

	public static class ValidacaoLigacaoHelper {

		private DynamicVO cabVO;

		private String paramTopsUsaTroca;

		private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		/**
		 * The header is read once here; later checks use this snapshot. A null or empty parameter
		 * becomes "", which disables the exchange checks.
		 */
		public ValidacaoLigacaoHelper(BigDecimal nuNota) throws Exception {
			if (nuNota == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02725",
						new IllegalArgumentException("Erro interno: Cabecalho n\u00c3\u00a3o pode ser nulo."));
			}
			this.cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			this.paramTopsUsaTroca = StringUtils
					.trim(StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("tops.usa.troca")));
		}

		public void validarRemessa(BigDecimal nuNotaOrig, BigDecimal qtdAtendida) throws Exception {
			BigDecimal numRem = BigDecimalUtil.getValueOrZero(this.cabVO.asBigDecimal("NUREM"));

			boolean paramVinNfeQtdZero = MGECoreParameter.getParameterAsBoolean("mge.vincular.nfe.qtd.atend.zero");

			// A note that itself carries a remittance number cannot have its links changed.
			if (numRem.intValue() != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02726", new Exception(
						I18nServerSideBundle.getString("ligNotaRemNaoAltera", ComercialUtils.class)));
			}
			DynamicVO cabOrigemnVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNotaOrig });
			if (MGECoreParameter.getParameterAsBoolean("mgecom.considera.doc.confirmado")) {
				if (!"L".equals(cabOrigemnVO.asString("STATUSNOTA"))) {
					// Only enforced when the confirmed-document parameter is on; the origin must
					// be confirmed ("L").
					throw (IllegalArgumentException) SKError.registry(TSLevel.WARNING, "",
							new IllegalArgumentException(
									"Com o parâmetro 'CONSDOCCONFIRM' ligado, não é permitido relacionar documentos que não estejam confirmados."));
				}
			}
			BigDecimal numRemOrig = cabOrigemnVO.asBigDecimalOrZero("NUREM");
			// An origin note already tied to a remittance may only be linked to that same
			// remittance, and then with zero quantity served.
			if (numRemOrig.intValue() != 0) {
				if (numRemOrig.intValue() != this.cabVO.asInt("NUNOTA")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02729", new Exception(
							String.format(I18nServerSideBundle.getString("notaOrigJaAssocRem", ComercialUtils.class),
									nuNotaOrig, numRemOrig)));
				}
				if (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() != 0.0D) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02728",
							new Exception("Quantidade atendida deve ser zero"));
				}
			} else if ((!paramVinNfeQtdZero) && (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() <= 0.0D)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02727",
						new Exception("Quantidade atendida deve ser maior do que 0 (Zero)"));
			}
		}

		public void validarModificacaoTroca() throws Exception {
			if ((!"".equals(this.paramTopsUsaTroca)) && ("L".equals(this.cabVO.asString("STATUSNOTA")))
					&& (temLigacaoDeTrocaBonificacao())) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02730",
						new Exception(I18nServerSideBundle.getString("altProibida", ComercialUtils.class)));
			}
		}

		public void validarLigacaoNota() throws Exception {
			String statusNota = StringUtils.getNullAsEmpty(this.cabVO.asString("STATUSNOTA"));
			String tipMov = StringUtils.getNullAsEmpty(this.cabVO.asString("TIPMOV"));
			boolean ehDevolucao = "D-E".indexOf(tipMov) > -1;
			boolean ehNFEAprovada = ComercialUtils.ehNFEAprovada(this.cabVO);
			boolean ehNFSEAprovada = ComercialUtils.ehNFSEAprovada(this.cabVO);
			boolean ehNaoNFEConfirmada = (!ComercialUtils.ehNFE(this.cabVO)) && (!ComercialUtils.ehNFSE(this.cabVO))
					&& ("L".equals(statusNota));
			if ((ehDevolucao) && ((ehNFEAprovada) || (ehNFSEAprovada) || (ehNaoNFEConfirmada))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02731",
						new Exception(I18nServerSideBundle.getString("impossivelAltLigNotaDevConf", ComercialUtils.class)));
			}
		}

		public boolean temLigacaoDeTrocaBonificacao() throws Exception {
			boolean temLigacao = false;
			BigDecimal nuNota = this.cabVO.asBigDecimal("NUNOTA");
			String statusNota = this.cabVO.asString("STATUSNOTA");
			// Only the first matching link record is examined.
			if ((!"".equals(this.paramTopsUsaTroca)) && ("L".equals(statusNota))) {
				StringBuffer where = new StringBuffer();
				where.append(" (this.NUNOTA = ? OR this.NUNOTAORIG = ?)");
				where.append(" AND this.NUNOTA <> this.NUNOTAORIG");
				where.append(" AND this.SEQUENCIA = 0");
				where.append(" AND this.SEQUENCIAORIG = 0");
				FinderWrapper find = new FinderWrapper("CompraVendavariosPedido", null, where.toString(),
						new Object[] { nuNota, nuNota });
				Collection<DynamicVO> pedidos = this.dwfFacade.findByDynamicFinderAsVO(find);
				if (!pedidos.isEmpty()) {
					DynamicVO pedido = (DynamicVO) pedidos.iterator().next();
					if (ehTopDeTrocaBonificacao(pedido.asBigDecimal("NUNOTA"))
							&& ((pedido.asBigDecimal("NUNOTA").compareTo(nuNota) == 0) || (pedido.asBigDecimal("NUNOTAORIG")
									.compareTo(nuNota) == 0))) {
						temLigacao = true;
					}
				}
			}
			return temLigacao;
		}

		public boolean ehTopDeTrocaBonificacao(BigDecimal nuNota) throws Exception {
			boolean ehTopTroca = false;
			// A null or zero note number returns false without a lookup.
			if ((!"".equals(this.paramTopsUsaTroca)) && (nuNota != null) && (nuNota.intValue() != 0)) {
				DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				if ((cabVO != null) && (getTopsUsaTroca().contains(cabVO.asBigDecimal("CODTIPOPER")))) {
					ehTopTroca = true;
				}
			}
			return ehTopTroca;
		}

		public List<BigDecimal> getTopsUsaTroca() throws Exception {
			List<BigDecimal> tops = new ArrayList();
			Scanner scan = new Scanner(this.paramTopsUsaTroca.trim());
			scan.useDelimiter(",");
			while (scan.hasNext()) {
				try {
					tops.add(scan.nextBigDecimal());
				} catch (InputMismatchException localInputMismatchException) {
				}
			}
			if (!tops.isEmpty()) {
				StringBuffer where = new StringBuffer();
				where.append(" $IN{this.CODTIPOPER}IN$ inCollection[0]");
				where.append(
						" AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)");
				FinderWrapper find = new FinderWrapper("TipoOperacao", null, where.toString(),
						new Object[] { tops });
				Collection<DynamicVO> topsVO = this.dwfFacade.findByDynamicFinderAsVO(find);
				// Keeps only the operation types whose movement is order, sale or purchase
				for (DynamicVO vo : topsVO) {
					String tipMov = StringUtils.getNullAsEmpty(vo.asString("TIPMOV"));
					if ("P-V-E".indexOf(tipMov) == -1) {
						tops.remove(vo.asBigDecimal("CODTIPOPER"));
					}
				}
			}
			return tops;
		}
	}

	/**
	 * The header flag applies to both models; the company flag is NFe for model 55 and NFCe for
	 * model 65. Other models always give false.
	 */
	public static boolean temValorLiquidoItemNfe(int codModDoc, String vlrLiqItemNfeEmp, String vlrLiqItemNfceEmp,
			String vlrLiqItemNfeCab) {
		boolean valorLiquidoItemNfe = (codModDoc == 55)
				&& (("S".equals(vlrLiqItemNfeCab)) || ("S".equals(vlrLiqItemNfeEmp)));
		boolean valorLiquidoItemNfce = (codModDoc == 65)
				&& (("S".equals(vlrLiqItemNfeCab)) || ("S".equals(vlrLiqItemNfceEmp)));
		return (valorLiquidoItemNfe) || (valorLiquidoItemNfce);
	}

	/**
	 * A non-empty header value decides alone: "S" is true, anything else false. Models other than
	 * 55 and 65 yield false.
	 */
	public static boolean temValorLiquidoItemNfe(ValorLiqItemNotaFiscal vlrLiqItemNF) {
		boolean vlrLiqItem = "S".equals(vlrLiqItemNF.getVlrLiqItemCab());
		String vlrLiq = null;
		if (StringUtils.isEmpty(vlrLiqItemNF.getVlrLiqItemCab())) {
			// Falls back from partner to operation type to company setting when unset or "E"
			if ((!StringUtils.isEmpty(Integer.valueOf(vlrLiqItemNF.getCodModDoc())))
					&& (vlrLiqItemNF.getCodModDoc() == 55)) {
				vlrLiq = vlrLiqItemNF.getVlrLiqItemNFeParceiro();
				if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
					vlrLiq = vlrLiqItemNF.getVlrLiqItemTop();
					if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
						vlrLiq = vlrLiqItemNF.getVlrLiqItemNFeEmpresa();
					}
				}
			} else if ((!StringUtils.isEmpty(Integer.valueOf(vlrLiqItemNF.getCodModDoc())))
					&& (vlrLiqItemNF.getCodModDoc() == 65)) {
				vlrLiq = vlrLiqItemNF.getVlrLiqItemNFCeParceiro();
				if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
					vlrLiq = vlrLiqItemNF.getVlrLiqItemTop();
					if ((StringUtils.isEmpty(vlrLiq)) || ("E".equals(vlrLiq))) {
						vlrLiq = vlrLiqItemNF.getVlrLiqItemNFCeEmpresa();
					}
				}
			}
			vlrLiqItem = "S".equals(vlrLiq);
		}
		return vlrLiqItem;
	}

	public static int getVersaoNFeEmpresa(int codModDoc, int versao) throws Exception {
		// Only these setting codes are accepted; any other throws.
		List versoesSistema = Arrays.asList(new Integer[] { Integer.valueOf(401), Integer.valueOf(502), Integer.valueOf(503), 
				Integer.valueOf(598), Integer.valueOf(599), Integer.valueOf(600) });
		if (!versoesSistema.contains(Integer.valueOf(versao))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02732", new Exception(
					I18nServerSideBundle.getString("versaoNfe", ComercialUtils.class) + "'" + versao + "' "
							+ I18nServerSideBundle.getString("naoSupEversoesSuportadas", ComercialUtils.class)));
		}
		// Setting 401 cannot be used for model 65.
		if ((versao == 401) && (codModDoc == 65)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02733", new Exception(
					I18nServerSideBundle.getString("versaoNfe", ComercialUtils.class) + "'" + versao + "' "
							+ I18nServerSideBundle.getString("naoSuporta65ConfigNfe", ComercialUtils.class)));
		}
		// Setting 502 resolves to 401 on model 55 but stays 502 on model 65, so getVersaoNFe
		// yields "2.00" and "3.10" respectively.
		if ((versao == 502) && (codModDoc == 55)) {
			return 401;
		}
		// Mixed settings resolve to 600 or 503 depending on the document model
		if (Arrays.asList(new Integer[] { Integer.valueOf(599), Integer.valueOf(598) }).contains(Integer.valueOf(versao))) {
			if (((versao == 599) && (codModDoc == 55)) || ((versao == 598) && (codModDoc == 65))) {
				versao = 600;
			} else {
				versao = 503;
			}
		}
		return versao;
	}

	public static String getVersaoNFe(int codModDoc, int versao) throws Exception {
		int versaoNFe = getVersaoNFeEmpresa(codModDoc, versao);
		String result = "2.00";
		// Thresholds apply to the resolved version: 600 and above is "4.00", 502 to 599 is "3.10",
		// and 401 is "2.00".
		if (versaoNFe >= 600) {
			result = "4.00";
		} else if (versaoNFe >= 502) {
			result = "3.10";
		}
		return result;
	}

	public static String getVersaoCTe(int codModDoc) throws Exception {
		return "2.00";
	}

	public static String getVersaoNFCom() throws Exception {
		return "1.00";
	}

	/**
	 * Models 57 and 67 both map to "cte"; any unlisted model throws.
	 */
	public static String getTipoDocumento(int codModDoc) throws Exception {
		if (codModDoc == 62) {
			return "nfcom";
		}

		if (codModDoc == 65) {
			return "nfce";
		}

		if (codModDoc == 55) {
			return "nfe";
		}

		if ((codModDoc == 57) || (codModDoc == 67)) {
			return "cte";
		}
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02734", new Exception("Tipo de Documento '"
				+ codModDoc + "' " + I18nServerSideBundle.getString("naoSuportado", ComercialUtils.class)));
	}

	public static BigDecimal getSaldoProduto(Map<String, Object> config, JdbcWrapper jdbc) throws Exception {
		// Empty or absent VALEST skips the query and returns zero. VALIDAESTCONTROLE must be
		// present whenever VALEST is set, and VALIDAESTLOCAL when VALEST is "L", since both are
		// unboxed.
		String valest = StringUtils.getEmptyAsNull((String) config.get("VALEST"));
		if (valest != null) {
			NativeSql nativeSql = null;
			ResultSet rs = null;
			try {
				String controle = (String) config.get("CONTROLE");
				if (controle == null) {
					controle = "";
				}
				Boolean validaEstLocal = (Boolean) config.get("VALIDAESTLOCAL");
				Boolean validaEstControle = (Boolean) config.get("VALIDAESTCONTROLE");
				StringBuffer sql = new StringBuffer();
				Collection<Object> params = new ArrayList();
				// Substring match, so "A" and "E" both select the per-company balance.
				if ("A|E".indexOf(valest) > -1) {

					sql.append(" SELECT");
					sql.append("    SUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD  = ? ");
					if (validaEstControle.booleanValue()) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
				} else if ("S".equals(valest)) {

					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append("\tTGFEST EST,");
					sql.append("\tTGFEMP EMP,");
					sql.append("\tTGFEMP EMP2");
					sql.append(" WHERE");
					sql.append("\tEMP.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ? AND");
					if (validaEstControle.booleanValue()) {
						sql.append("\tEST.CONTROLE = ? AND");
					}
					sql.append("\tEMP.EMPSOMA = EMP2.EMPSOMA AND");
					sql.append("\tEST.CODEMP = EMP2.CODEMP");
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
				} else if ("L".equals(valest)) {

					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ?  ");
					if (validaEstControle.booleanValue()) {
						sql.append(" \tAND EST.CONTROLE = ?");
					}
					if (validaEstLocal.booleanValue()) {
						sql.append(" \tAND EST.CODLOCAL = ?");
					}
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
					if (validaEstLocal.booleanValue()) {
						params.add(config.get("CODLOCAL"));
					}
				} else {

					sql.append(" SELECT ");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM ");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE ");
					sql.append(" \tEST.CODPROD = ? ");
					if (validaEstControle.booleanValue()) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					params.add(config.get("CODPROD"));
					if (validaEstControle.booleanValue()) {
						params.add(controle);
					}
				}
				// Parameters are bound in list order, so each params.add must follow the
				// placeholder order built above.
				nativeSql = new NativeSql(jdbc);
				nativeSql.cleanParameters();
				nativeSql.addParameter(params);
				rs = nativeSql.executeQuery(sql.toString());
				if (rs.next()) {
					// Balance is stock minus reserved; rows of 10-3 and 5-0 give 12. SUM over no
					// rows is null, which falls through to zero.
					BigDecimal saldo = rs.getBigDecimal(1);
					if (saldo != null) {
						return saldo;
					}
				}
			} finally {
				NativeSql.releaseResources(nativeSql);
				if (rs != null) {
					rs.close();
				}
			}
		}
		return BigDecimal.ZERO;
	}

	public static String getSqlNfeCompleto() throws Exception {
		String ambiente;
		// With this parameter both production and homologation rows qualify; otherwise
		// homologation rows count only when GEMP.NFE is '2'.
		if (MGECoreParameter.getParameterAsBoolean("liv.certificacao.paf")) {
			ambiente = getSqlNfeAmbienteProducaoHomologacao();
		} else {
			ambiente = getSqlNfeAmbienteEmpresa();
		}
		
		// The fragment starts with AND and uses the aliases CAB and GEMP, so it must be appended
		// to a query whose WHERE already exists and which joins both. Rows that are not NFe exits
		// always pass; NFe exits pass only inside the environment filter and when approved, or
		// when not denied and in contingency or DPEC.
		return String.format("AND (NOT %s OR (%s AND (%s OR (NOT %s AND (%s OR %s)))))", new Object[] { getSqlEhNFESaida(), 
				ambiente, getSqlNfeAprovada(), getSqlNfeDenegada(), getSqlNfeDanfeSegurancaContingFSDAContingNFCE(),
				getSqlNfeEnviadaDPEC() });
	}

	public static String getSqlNfeAmbienteEmpresa() throws Exception {
		return "(CAB.TPAMBNFE IS NULL OR CAB.TPAMBNFE = 1 OR (GEMP.NFE = '2' AND CAB.TPAMBNFE = 2))";
	}

	public static String getSqlNfeAmbienteProducaoHomologacao() throws Exception {
		return String.format("(%s OR %s)", new Object[] { getSqlNfeAmbienteProducao(), getSql_Nfe_AmbienteHomologacao() });
	}

	public static String getSqlNfeAmbienteProducao() throws Exception {
		return "(CAB.TPAMBNFE IS NULL OR CAB.TPAMBNFE = 1)";
	}

	public static String getSql_Nfe_AmbienteHomologacao() throws Exception {
		return "(CAB.TPAMBNFE IS NOT NULL AND CAB.TPAMBNFE = 2)";
	}

    public static String getSqlEhNFESaida() throws Exception {
        // Fragment expects the aliases GEMP, TPO and CAB in the enclosing query.
        return "(GEMP.NFE IS NOT NULL AND "
                + "GEMP.NFE IN ('1','2') AND "
                + "( (TPO.NFE IS NOT NULL AND "
                + "TPO.NFE IN ('N','C','A','D','E')) OR "
                + "(CAB.STATUSNFE IS NOT NULL AND "
                + "CAB.STATUSNFE = 'D') ) )";
    }

    public static String getSqlNfeAprovada() throws Exception {
        return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'A')";
    }

    public static String getSqlNfeDenegada() throws Exception {
        return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'D')";
    }

    public static String getSqlNfeDanfeSegurancaContingFSDAContingNFCE() throws Exception {
        return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE IN (2,5,9)) /* CNTGC_APROVADA */";
    }

    public static String getSqlNfeEnviadaDPEC() throws Exception {
        return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE = 4 AND CAB.STATUSNFE = 'S')";
    }

    private static String getSqlEhCteSaida() {
        StringBuffer sql = new StringBuffer();
        sql.append("(/* EH CTE */");
        // nullValue defaults make null columns fail each test: TPAMBCTE null becomes '0' and CTE
        // null becomes 'M'.
        sql.append(" nullValue(GEMP.TPAMBCTE,'0') IN ('1','2') AND ");
        sql.append("( (nullValue(TPO.CTE,'M') = 'N') OR");
        sql.append("       (nullValue(CAB.STATUSCTE,' ') = 'D') ) )");

        return sql.toString();
    }

    private static String getSqlEhCteIntegracao() {
        StringBuffer sql = new StringBuffer();
        sql.append("(TPO.CODMODDOC IN (57,67) AND CAB.NUMPROTOC IS NOT NULL ");
        sql.append("AND CAB.CHAVENFE IS NOT NULL)");
        return sql.toString();
    }

    private static String getSqlCteAmbienteProducao() {
        // Matches either a note in environment 1, or a company in environment 2 with the note also
        // in 2.
        return "(nullValue(CAB.TPAMBCTE,'0') = '1' OR " + "(GEMP.TPAMBCTE = '2' AND CAB.TPAMBCTE = 2))";
    }

    private static String getSqlCtePendente() {
        return "(nullValue(CAB.STATUSCTE,' ') IN ('I','E'))";
    }

    private static String getSqlCteAprovada() {
        return "(nullValue(CAB.STATUSCTE,' ') = 'A')";
    }

    private static String getSqlCteDenegada() {
        return "(nullValue(CAB.STATUSCTE,' ') = 'D')";
    }

    private static String getSqlCteContingFSDA() {
        return "(nullValue(CAB.TPEMISCTE,0) = 5)";
    }

    private static String getSqlCteEnviadaEPEC() {
        return "(nullValue(CAB.TPEMISCTE,0) = 4 AND " + "nullValue(CAB.STATUSCTE,' ') = 'S')";
    }

    /**
     * Builds the CT-e filter as one AND clause to append to an existing WHERE. The seven %s slots
     * are filled in argument order. A row passes when it is not a CT-e output, or when it is in
     * production and the CT-e is either approved or (not denied and in FSDA or EPEC emission), or
     * when it is an integration CT-e. Reordering the arguments silently changes the logic.
     */
    public static String getSqlCteCompleto() {
        StringBuffer sqlCteCompleto = new StringBuffer();
        // @formatter:off
        sqlCteCompleto.append("AND (NOT %s OR (%s AND (%s OR "
                                                    + "(NOT %s AND (%s OR %s)))"
                                                + ") OR %s)");
        // @formatter:on

        return String.format(sqlCteCompleto.toString(), getSqlEhCteSaida(), getSqlCteAmbienteProducao(),
                getSqlCteAprovada(), getSqlCteDenegada(), getSqlCteContingFSDA(), getSqlCteEnviadaEPEC(),
                getSqlEhCteIntegracao());
    }

    public static boolean ehVersaoNFe3(int codModDoc, int versao) throws Exception {
        // True when the returned version is 502 or higher.
        return getVersaoNFeEmpresa(codModDoc, versao) >= 502;
    }

    public static boolean ehTipoImpKitPersonalizado(String tipo) {
        boolean personalizado = false;

        // Null or empty counts as personalized, the same as "P".
        if (StringUtils.getEmptyAsNull(tipo) == null || "P".equals(tipo)) {
            personalizado = true;
        }

        return personalizado;
    }

    /**
     * Returns an AND fragment with the alias filled in, or an empty string when no filter applies.
     * A null TOP gives a null TIPOIMPKIT, which is treated as the personalized type.
     */
    public static String getFiltroTipoImpressaoKit(DynamicVO cabVO, DynamicVO tipoOperacaoVO,
            String alias) throws Exception {
        StringBuffer queryKit = new StringBuffer();
        queryKit.append("  AND %s.USOPROD <> 'D' ");

        StringBuffer queryComponentes = new StringBuffer();
        // Excludes items that are the origin of a TGFVAR link inside the same note, so only the
        // generated components are printed.
        queryComponentes.append(" AND NOT EXISTS (" + "SELECT 1 FROM TGFVAR VAR "
                + "WHERE VAR.NUNOTA = %s.NUNOTA " + " AND VAR.NUNOTAORIG = %s.NUNOTA "
                + " AND VAR.SEQUENCIAORIG = %s.SEQUENCIA) ");

        String queKit = String.format(queryKit.toString(), alias);
        // The alias appears three times in the components template and once in the kit template,
        // so the argument counts must stay in step.
        String queComponentes = String.format(queryComponentes.toString(), alias, alias, alias);

        String tipoImpKit = (tipoOperacaoVO != null ? tipoOperacaoVO.asString("TIPOIMPKIT")
                : null);
        String serie = (cabVO != null ? cabVO.asString("SERIENOTA") : null);

        String queTipoImp = "";

        // Busca o parâmetro para imprimir itens das notas de saída de NF-e.
        int paramImpItensNFE = MGECoreParameter.getParameterAsInt("imprimir.itens.nota.nfe");

        if (ehTipoImpKitPersonalizado(tipoImpKit)) {
            // In the personalized type the parameter picks the filter: 0 keeps kits, 1 keeps
            // components, and any other value applies no filter.
            if (paramImpItensNFE == 0) {
                queTipoImp = queKit;
            } else if (paramImpItensNFE == 1) {
                queTipoImp = queComponentes;
            }
        } else {

            // The "CF" series is rejected only with type T. The personalized branch above never
            // reaches this check.
            if ("CF".equals(serie) && "T".equals(tipoImpKit)) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02735", new IllegalStateException(
                        I18nServerSideBundle.getString("topCupomFiscalNaoImpKitEComp", ComercialUtils.class)));
            }

            if ("K".equals(tipoImpKit)) {
                queTipoImp = queKit;
            } else if ("C".equals(tipoImpKit)) {
                queTipoImp = queComponentes;
            }
        }

        return queTipoImp;
    }

    /**
     * Verifica a incidência do IPI na base do ICMS considerando também a configuração da empresa.
     */
    public static boolean getIpiIncideICMS(BigDecimal codEmp, DynamicVO topVO, DynamicVO parcVO)
            throws Exception {
        boolean result = getIpiIncideICMS(topVO, parcVO);

        // The company setting is read only after the TOP or partner says yes, so both must agree
        // for a true result.
        if (result) {
            // recuperar pela empresaFinaceiro a informação de IPIINCICMS
            DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "EmpresaFinanceiro", new Object[] {codEmp});
            result = "S".equals(empVO.asString("IPIINCICMS"));
        }

        return result;
    }

    /**
     * Verifica a incidência do IPI na base do ICMS pela TOP ou, quando a TOP depende dele, pelo parceiro.
     */
    public static boolean getIpiIncideICMS(DynamicVO topVO, DynamicVO parcVO) throws Exception {

        boolean result;

        // A TOP value of "A" or null defers to the partner. A null TOP always yields false.
        if (topVO != null
                && ("A".equals(topVO.getProperty("IPIINCICMS")) || topVO
                        .getProperty("IPIINCICMS") == null)) {
            result = (parcVO != null && "S".equals(parcVO.getProperty("IPIINCICMS")));
        } else {
            result = (topVO != null && "S".equals(topVO.getProperty("IPIINCICMS")));
        }

        return result;
    }

    private static String getSoEstoque() {
        Object txProperty;
        String soEstoque = "N";
        // Any failure reading the transaction property falls back to "N", as does an unset
        // property.
        try {
            txProperty = JapeSession.getCurrentSession().getTxProperty("SOESTOQUE");
            soEstoque = txProperty == null ? "N" : (String) txProperty;

        } catch (Exception end) {
        }
        return soEstoque;
    }

    public static void validaAlteracaoCorte(DynamicVO vo, DynamicVO produtoVO) throws Exception {
        boolean valAgrupMinCorte = ((Boolean) MGECoreParameter
                .getParameter("com.valida.agrupamento.minimo.corte")).booleanValue();

        // Validates only when the parameter is on and a cut quantity is set. Example: QTDNEG 10
        // and QTDENTREGUE 4 leave 6 pending, so QTDCONFERIDA 8 is rejected. QTDCONFERIDA 2 leaves
        // 4, which fails for AGRUPMIN 3.
        if (valAgrupMinCorte && vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() != 0) {
            BigDecimal qtdPendente = vo.asBigDecimalOrZero("QTDNEG").subtract(
                vo.asBigDecimalOrZero("QTDENTREGUE"));
            if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() > qtdPendente.doubleValue()) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02736", new IllegalArgumentException(
                        "Quantidade para o corte "
                                + String.valueOf(vo.asBigDecimalOrZero("QTDCONFERIDA")).replaceAll("\\.",
                                    ",")
                                + I18nServerSideBundle.getString("naoPodeSerMaioQtd", ComercialUtils.class)
                                + String.valueOf(qtdPendente).replaceAll("\\.", ",") + " pendente."));
            }

            double agrupMin = produtoVO.asDouble("AGRUPMIN");
            BigDecimal qtdRestante = qtdPendente.subtract(vo.asBigDecimalOrZero("QTDCONFERIDA"));
            if (!agrupamentoMinimoValido(agrupMin, qtdRestante.doubleValue())) {
                StringBuffer msg = new StringBuffer(I18nServerSideBundle.getString(
                    "aposCorteQtdDeveRespAgrp", ComercialUtils.class)).append(agrupMin).append(".");

                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02737", new IllegalArgumentException(
                        msg.toString()));
            }
        }
    }

    public static void validaAgrupamentoMinimoNoCorte(DynamicVO proVO, double qtdCorte)
            throws Exception {
        boolean valAgrupMinCorte = ((Boolean) MGECoreParameter
                .getParameter("com.valida.agrupamento.minimo.corte")).booleanValue();

        if (valAgrupMinCorte && !agrupamentoMinimoValido(proVO.asDouble("AGRUPMIN"), qtdCorte)) {
            StringBuffer msg = new StringBuffer(I18nServerSideBundle.getString(
                "corteNaoDeAcordo", ComercialUtils.class));
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02738", new Exception(msg.toString()));
        }
    }

    /**
     * A zero grouping means no restriction. Otherwise qtd must be an exact multiple, e.g. agrupMin
     * 6: 18 gives remainder 0 and passes, 20 gives remainder 2 and fails.
     */
    public static boolean agrupamentoMinimoValido(double agrupMin, double qtd) throws Exception {
        if (agrupMin == 0)
            return true;

        BigDecimal resultado[] = BigDecimal.valueOf(qtd).divideAndRemainder(
            BigDecimal.valueOf(agrupMin), mathCtx);
        return (resultado[1].compareTo(BigDecimal.ZERO) == 0);
    }

    public static boolean aceitaVlrUnitZero(DynamicVO cabVO) throws Exception {

        boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));
        // Complement, adjustment and CT-e complement notes accept a zero unit price regardless of
        // parameters.
        if (ehNotaComplemento || ehNotaAjuste || ehCteComplemento) {
            return true;
        } 

        if (MGECoreParameter.getParameterAsBoolean("com.aceita.vlrunit.zero.venda")) {

            // The first matching document type decides. Types other than NF-e, NFS-e and CT-e
            // accept zero once the global parameter is on.
            if (ehNFE(cabVO)) {
                return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfe");
            } else if (ehNFSE(cabVO)) {
                return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfse");
            } else if (ehCTE(cabVO)) {
                return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.cte");
            } 

            return true;
        }

        return false;

    }

    /**
     * Verifica se a nota de origem ligada à nota informada gerou notas de venda com a TOP de
     * impressão fiscal da empresa.
     * 
     * @param nuNota
     * @return true se for uma nota de acompanhamento.
     * @throws Exception
     */
    public static boolean isNotaAcompanhamentoCF(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            BigDecimal nuNotaVar = null;

            NativeSql queVar = new NativeSql(jdbc);

            queVar.appendSql(" SELECT VAR.NUNOTAORIG ");
            queVar.appendSql(" FROM TGFVAR VAR ");
            queVar.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");

            queVar.setReuseStatements(true);
            queVar.setNamedParameter("NUNOTA", nuNota);

            ResultSet rset = null;

            try {
                rset = queVar.executeQuery();
                // Only the first returned row is used. The query has no ORDER BY, so with several
                // links the chosen origin is not fixed by the SQL.
                if (rset.next()) {
                    nuNotaVar = rset.getBigDecimal("NUNOTAORIG");
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            if (nuNotaVar != null) {

                // Busca notas de venda geradas a partir da nota de origem
                // com a TOP de impressão fiscal
                NativeSql queVarOrig = new NativeSql(jdbc);

                queVarOrig.appendSql(" SELECT DISTINCT CAB.NUNOTA, CAB.NUMNOTA, CAB.DTNEG ");
                queVarOrig.appendSql(" FROM TGFVAR VAR, TGFCAB CAB ");
                queVarOrig.appendSql(" WHERE VAR.NUNOTAORIG = :NUNOTA ");
                // Skips the self-link so the origin note itself is not counted as a generated
                // sale.
                queVarOrig.appendSql(" AND VAR.NUNOTAORIG <> VAR.NUNOTA ");
                queVarOrig.appendSql(" AND VAR.NUNOTA = CAB.NUNOTA ");
                queVarOrig.appendSql(" AND CAB.CODTIPOPER = :CODTIPOPER ");
                queVarOrig.appendSql(" AND CAB.TIPMOV IN ('V') ");

                queVarOrig.setReuseStatements(true);

                DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                        .findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaVar);

                queVarOrig.setNamedParameter("NUNOTA", nuNotaVar);

                BigDecimal codTopImpFiscal = null;

                try {
                    codTopImpFiscal = ComercialUtils.getTopImpFiscal(notaVO.asBigDecimal("CODEMP"))
                            .asBigDecimal("CODTIPOPER");
                } catch (Exception e) {
                    codTopImpFiscal = BigDecimal.ZERO;
                }

                queVarOrig.setNamedParameter("CODTIPOPER", codTopImpFiscal);

                ResultSet rsetQueVarOrig = null;

                try {
                    rsetQueVarOrig = queVarOrig.executeQuery();
                    if (rsetQueVarOrig.next()) {
                        return true;
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsetQueVarOrig);
                }

            }
        } finally {
            // Runs on every path, including the early return true, so the session is always closed
            // here.
            JdbcWrapper.closeSession(jdbc);
        }

        return false;

    }

    /**
     * Recupera os anexos de boletos bancários gerados para uma nota
     * 
     * @return Collection<BigDecimal> listaAnexos
     */
    public static Collection<BigDecimal> getAnexosBoletos(EntityFacade dwfFacade, BigDecimal nuNota)
            throws Exception {
        Collection<BigDecimal> listaAnexos = new ArrayList<BigDecimal>();

        // The folder is created up front, so a note without a boleto still leaves the directory in
        // place.
        File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/boletos");

        // Se o diretorio não existir, cria
        if (!dirBoletos.exists()) {
            dirBoletos.mkdirs();
        }

        DynamicVO anexoBoletoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

        try {

            // For nuNota 123 the file is Sistema/boletos/boleto_123.pdf.
            String fileNameBoleto = "boleto_" + nuNota.toString() + ".pdf";
            File boletoPDF = SWRepositoryUtils.getFile("Sistema/boletos/" + fileNameBoleto);
            byte[] bytePDF = FileUtils.readFileToByteArray(boletoPDF);

            anexoBoletoVO.setProperty("TIPO", "application/pdf");
            anexoBoletoVO.setProperty("NOMEARQUIVO", boletoPDF.getName());
            anexoBoletoVO.setProperty("ANEXO", bytePDF);

            PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem",
                (EntityVO) anexoBoletoVO);
            anexoBoletoVO = (DynamicVO) anexoEntity.getValueObject();
            listaAnexos.add(anexoBoletoVO.asBigDecimal("NUANEXO"));

        } catch (FileNotFoundException e) {
        }

        return listaAnexos;
    }

    /**
     * Verifica se a nota de CF-SAT foi confirmada, ou seja, se já possui chave.
     *
     * @param cabVO
     * @return true ou false
     * @throws Exception
     */

    public static boolean validarNotaCFSATConfirmada(DynamicVO cabVO) throws Exception {

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        // Confirmation requires both a CF-SAT TOP and a non-empty CHAVENFE.
        if (ehCFSAT(topVO) && (StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) != null)) {
            return true;
        }

        return false;
    }

    public static void ligaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {
            // Opens a session on the caller's wrapper without closing it, so the caller owns
            // closing it.
            jdbc.openSession();

            ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_PROV_FIN_BATCH");
            try {
                procCaller.execute(jdbc.getConnection());
            } catch (Exception e) {
                e.printStackTrace();
                // The failure is rethrown as the registered error CORE_E02739 with the procedure
                // message appended.
                Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02739",
                        new Exception("Erro ao executar a Procedure STP_LIGA_PROV_FIN_BATCH "
                                + e.getMessage()));
                ex.initCause(e.getCause());
                throw ex;

            }
        }

    }

    public static void processaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {
            // Same session ownership as ligaProvisaoFinBatch: the caller closes the wrapper.
            jdbc.openSession();

            ProcedureCaller procCaller = new ProcedureCaller("STP_PROC_PROV_FIN_BATCH");
            try {
                procCaller.execute(jdbc.getConnection());
            } catch (Exception e) {
                e.printStackTrace();
                Exception ex = (Exception) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E02740",
                    new Exception("Erro ao executar a Procedure STP_PROC_PROV_FIN_BATCH "
                            + e.getMessage()));
                ex.initCause(e.getCause());
                throw ex;

            }
        }
    }

    public static void validarReducaoFOB(DynamicVO cabVO) throws Exception {

        boolean paramUsaPercDescFOBVenda = MGECoreParameter
                .getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");

        boolean ehVenda = ehVenda(cabVO.asString("TIPMOV"));
        BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");

        // Checked only for sales with a positive discount while the parameter is on.
        if (paramUsaPercDescFOBVenda && ehVenda && percDescFOB.doubleValue() > 0) {

            BigDecimal maxPercDescFOB = BigDecimal.ZERO;

            // The limit comes from the destination partner's region when CODPARCDEST is set,
            // otherwise from the note's partner.
            if (cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(BigDecimal.ZERO) != 0) {
                maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO
                        .asBigDecimal("CODPARCDEST")));
            } else {
                maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO
                        .asBigDecimal("CODPARC")));
            }

            // A missing limit counts as zero, so any positive discount fails. With limit 5, 5
            // passes and 5.5 throws.
            if (percDescFOB.compareTo(maxPercDescFOB) > 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02741",
                        new Exception("O limite para desconto FOB foi excedido."));
            }
        }
    }

    public static class InfoProdutoEmpresaParam {
        private int tipo;
        private int codEmp;
        private BigDecimal codProd;
        private DynamicVO produtoVO;
        private boolean usarImpostosPorEmpresa;

        public int getTipo() {
            return tipo;
        }

        public void setTipo(int tipo) {
            this.tipo = tipo;
        }

        public int getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(int codEmp) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public DynamicVO getProdutoVO() {
            return produtoVO;
        }

        public void setProdutoVO(DynamicVO produtoVO) {
            this.produtoVO = produtoVO;
        }

        public boolean isUsarImpostosPorEmpresa() {
            return usarImpostosPorEmpresa;
        }

        public void setUsarImpostosPorEmpresa(boolean usarImpostosPorEmpresa) {
            this.usarImpostosPorEmpresa = usarImpostosPorEmpresa;
        }
    }

    public static String getVersaoMDFe(int versao) throws Exception {
        // 300 gives "3.00", 299 gives "1.00".
        return (versao >= 300) ? "3.00" : "1.00";
    }

    public static String getVersaoMDe(int versao) throws Exception {
        // The comparison is strict: 101 gives "1.01", 102 gives "2.00".
        return (versao > 101) ? "2.00" : "1.01";
    }

    public static boolean isRastreamento(DynamicVO prodVO, BigDecimal codEmp) throws Exception {
        boolean result = false;
        DynamicVO impEmpProdVO = null;

        try {
            impEmpProdVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "EmpresaProdutoImpostos", new Object[] {codEmp, prodVO.asBigDecimal("CODPROD")});
        } catch (FinderException e) {}

        // A company-product row with TEMRASTROLOTE set overrides the product. When that row is not
        // found or the field is null, the product value is used.
        if (impEmpProdVO != null && impEmpProdVO.asString("TEMRASTROLOTE") != null) {
            result = impEmpProdVO.asBoolean("TEMRASTROLOTE");
        } else {
            result = prodVO.asBoolean("TEMRASTROLOTE");
        }

        return result;
    }

    public static String getIndicadorPagamento(int atualFin, int codTipVenda,
            int indiceVersaoAtual, int indiceVersaoOutros, String subTipoVenda) {

        String indPag = "2";

        // Subtypes other than "1" and "2" keep "2", as does a zero atualFin or codTipVenda.
        if (!(atualFin == 0) && !(codTipVenda == 0)) {

            if ("1".equals(subTipoVenda)) {
                indPag = "0";
            } else if ("2".equals(subTipoVenda)) {
                indPag = "1";
            }
        }

        // Only an undecided "2" can become "9". Example: indices 3 and 4 give "9", while 4 and 4
        // keep "2".
        if ("2".equals(indPag) && (indiceVersaoAtual > 0) && (indiceVersaoOutros > 0)
                && (indiceVersaoAtual < indiceVersaoOutros)) {
            indPag = "9";
        }

        return indPag;
    }

    public static String getTipoCancelamentoNFSe(DynamicVO cabVO) {

        String tipoCancelamentoNFSe = null;

        // Returns null for notes that are not NFS-e.
        if (ehNFSE(cabVO)) {
            tipoCancelamentoNFSe = cabVO.asString("Empresa.Cidade.TIPCANCNFSE");
        }

        return tipoCancelamentoNFSe;
    }

    /**
     * Types 3 and 4 are always manual. Type 2 is manual only when the city limit is non-zero and
     * the note value is strictly above it: with a limit of 1000, a note of 1000.00 stays automatic
     * and 1000.01 is manual. A zero limit means type 2 is never manual.
     */
    public static boolean ehCancelamentoNFSeManual(DynamicVO cabVO) {
        boolean cancelamentoNFSeManual = false;
        String tipoCancelamentoNFSe = getTipoCancelamentoNFSe(cabVO);
        BigDecimal vlrLimiteCancelamento = cabVO.asBigDecimalOrZero("Empresa.Cidade.VLRLIMCANCNFSE");
        BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");
        if(("2".equals(tipoCancelamentoNFSe) && (vlrLimiteCancelamento.compareTo(BigDecimal.ZERO) != 0)
        		&& (vlrNota.compareTo(vlrLimiteCancelamento) > 0)) || ("3".equals(tipoCancelamentoNFSe)) || ("4".equals(tipoCancelamentoNFSe)))
            cancelamentoNFSeManual = true;
        return cancelamentoNFSeManual;
    }

    /**
     * Null or any code other than C or R gives false. A code can be neither CIF nor FOB.
     */
    public static boolean isFreteCIF(String tipoFrete) throws Exception {
        return ("C".equals(tipoFrete) || "R".equals(tipoFrete));
    }

    public static boolean isFreteFOB(String tipoFrete) throws Exception {
        return ("F".equals(tipoFrete) || "D".equals(tipoFrete));
    }

    /**
     * The checks run in a fixed order. A separation TOP on the origin TOP wins first. Then, when
     * the parameter selects criteria by items, any SeparacaoFaturamento row counts. Otherwise a
     * UsoSeparacao row for the TOP and company decides.
     */
    public static boolean temSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {

        if (topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0) {
            return true;
        } else if (isSeparacaoPorCriterioItens()) {
            Map<String, DynamicVO> separacoes = getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
            return !separacoes.isEmpty();
        } else {
            DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
            return usoSeparacaoVO != null;
        }
    }

    public static boolean isSeparacaoTradicional(DynamicVO topOrigemVO) throws Exception {
        return topOrigemVO.asInt("CODTIPOPERSEPARACAO") != 0;
    }

    public static boolean isSeparacaoPorCriterioItens() throws Exception {
        return 1 == MGECoreParameter.getParameterAsInt("mgecom.tipo.separacao.faturamento");
    }

    public static boolean isSeparacaoPorUsoProd(DynamicVO topOrigemVO) throws Exception {
        // Only parameter value 0 selects separation by product usage. Any other value sends
        // configurarSeparacaoNota to the criteria branch.
        return isSeparacaoTradicional(topOrigemVO) || 0 == MGECoreParameter.getParameterAsInt("mgecom.tipo.separacao.faturamento");
    }

    /**
     * Joins every criterion as a negated clause, so two criteria X and Y give "NOT(X) AND NOT(Y)".
     * Returns an empty string when none exist. The order follows HashMap iteration, which does not
     * change the AND result.
     */
    public static String getWhereSeparacaoCriterioPorItens(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        Map<String, DynamicVO> separacoes = getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        StringBuffer where = new StringBuffer();
        if (!separacoes.isEmpty()) {
            Iterator<Map.Entry<String, DynamicVO>> it = separacoes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, DynamicVO> entry = it.next();
                DynamicVO vo = entry.getValue();
                where.append("NOT(").append(vo.asString("CRITERIOSEP")).append(")");
                if (it.hasNext()) {
                    where.append(" AND ");
                }
            }
        }
        return where.toString();
    }

    public static boolean isUsaSeparacaPorTopEmpresa(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        return getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP")) != null;
    }

    public static String getUsoSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        return usoSeparacaoVO != null ? usoSeparacaoVO.asString("USOSEPARACAO") : topOrigemVO.asString("USOPRODSEPARACAO");
    }

    public static String getSerieSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, String seriePadrao) throws Exception {
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        return usoSeparacaoVO != null ? usoSeparacaoVO.asString("SERIESEPARACAO") : seriePadrao;
    }

    public static void configurarSeparacaoNota(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, DynamicVO cabDestVO, String criterio) throws Exception {
        if (isSeparacaoPorUsoProd(topOrigemVO)) {
            configurarSeparacaoNota(topOrigemVO, cabOrigemVO, cabDestVO);
        } else {
            // Cleared before the lookup, so a missing criterion leaves no value from an earlier
            // configuration.
            cabDestVO.setProperty("CONFIRMNOTAFAT", null);
            DynamicVO separacaoVO = getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"), criterio);
            if (separacaoVO != null) {
                cabDestVO.setProperty("CONFIRMNOTAFAT", separacaoVO.asString("CONFIRMDOCFAT"));
            }
        }
    }

    public static void configurarSeparacaoNota(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, DynamicVO cabDestVO) throws Exception {
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        // Both fields are reset first, so a TOP/company without a UsoSeparacao row ends with both
        // null.
        cabDestVO.setProperty("CONFIRMNOTAFAT", null);
        cabDestVO.setProperty("AGRUPFINNOTA", null);
        if (usoSeparacaoVO != null) {
            cabDestVO.setProperty("CONFIRMNOTAFAT", usoSeparacaoVO.asString("CONFIRMNOTASFAT"));
            // Default when separation exists. It is replaced by S or N only when AGRUPFINNOTAS is
            // S and the origin note has items.
            cabDestVO.setProperty("AGRUPFINNOTA", "M");
            if ("S".equals(usoSeparacaoVO.asString("AGRUPFINNOTAS"))) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                Collection<DynamicVO> itensVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabOrigemVO.asBigDecimal("NUNOTA") }));
                if (itensVO.size() > 0) {
                    int usoProdPrincipal = 0;
                    int usoProdSeparacao = 0;
                    for (DynamicVO vo : itensVO) {
                        if (vo.asString("USOPROD").equals(usoSeparacaoVO.asString("USOSEPARACAO"))) {
                            usoProdSeparacao++;
                        } else {
                            usoProdPrincipal++;
                        }
                    }
                    // S only when the note mixes both groups. For example, 2 principal items and 1
                    // separation item give S; 3 separation items and 0 principal give N.
                    cabDestVO.setProperty("AGRUPFINNOTA", (usoProdPrincipal > 0) && (usoProdSeparacao > 0) ? "S" : "N");
                }
            }
        }
    }

    /**
     * With no items the result keeps CODTIPOPER zero and SERIE empty. A single item outside the
     * separation usage is enough to pick the principal TOP and series. Only a note made up
     * entirely of separation items gets the separation TOP.
     */
    public static Map<String, Object> getTOPSeriePorSeparacaoProdutos(DynamicVO usoSeparacaoVO, BigDecimal nuNota) throws Exception {
        Map<String, Object> topSerie = new HashMap<String, Object>();
        topSerie.put("CODTIPOPER", BigDecimal.ZERO);
        topSerie.put("SERIE", "");
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> itensVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
        if (itensVO.size() > 0) {
            int usoProdPrincipal = 0;
            for (DynamicVO vo : itensVO) {
                if (!vo.asString("USOPROD").equals(usoSeparacaoVO.asString("USOSEPARACAO"))) {
                    usoProdPrincipal++;
                }
            }
            if (usoProdPrincipal > 0) {
                topSerie.put("CODTIPOPER", usoSeparacaoVO.asBigDecimalOrZero("CODTIPOPERPRINC"));
                topSerie.put("SERIE", StringUtils.getNullAsEmpty(usoSeparacaoVO.asString("SERIEPRINC")));
            } else {
                topSerie.put("CODTIPOPER", usoSeparacaoVO.asBigDecimalOrZero("CODTIPOPERSEP"));
                topSerie.put("SERIE", StringUtils.getNullAsEmpty(usoSeparacaoVO.asString("SERIESEPARACAO")));
            }
        }
        return topSerie;
    }

    /**
     * The UsoSeparacao row takes precedence over the TOP's own CODTIPOPERSEPARACAO. Returns null
     * when neither is set.
     */
    public static DynamicVO getTopSeparacaoVO(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
        DynamicVO topVO = null;
        DynamicVO usoSeparacaoVO = getUsoSeparacaoVO(topOrigemVO.asBigDecimal("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"));
        if(usoSeparacaoVO != null) {
            topVO = usoSeparacaoVO.asDymamicVO("TopSeparacao");
        } else if(topOrigemVO.asBigDecimalOrZero("CODTIPOPERSEPARACAO").compareTo(BigDecimal.ZERO) != 0) {
            topVO = getTipoOperacao(topOrigemVO.asBigDecimal("CODTIPOPERSEPARACAO"));
        }
        return topVO;
    }

    /**
     * Cached per JapeSession under a key built from both codes. The containsKey check means a "not
     * found" null is also cached, so the entity is looked up at most once per session. Without a
     * current session every call queries again.
     */
    public static DynamicVO getUsoSeparacaoVO(BigDecimal codTipOper, BigDecimal codEmp) throws Exception {
        String cacheKey = ComercialUtils.class.getName() + ".getUsoSeparacaoVO_cache@" + codTipOper + ":" + codEmp;
        if (JapeSession.hasCurrentSession()) {
            if (JapeSession.getCurrentSession().getProperties().containsKey(cacheKey)) {
                return (DynamicVO) JapeSession.getCurrentSession().getProperty(cacheKey);
            }
        }
        DynamicVO usoSeparacaoVO = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            usoSeparacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("UsoSeparacao", new Object[] { codTipOper, codEmp });
        } catch (FinderException e) {
        }
        if (JapeSession.hasCurrentSession()) {
            JapeSession.getCurrentSession().putProperty(cacheKey, usoSeparacaoVO);
        }
        return usoSeparacaoVO;
    }

    public static DynamicVO getSeparacaoFaturamentoVO(BigDecimal codTipOper, BigDecimal codEmp, String criterio) throws Exception {
        final Map<String, DynamicVO> separacoes = getSeparacaoFaturamentoVO(codTipOper, codEmp);
        return separacoes.get(criterio);
    }

    /**
     * The same map instance is returned on every cached call within a session, so a caller that
     * changes it also changes the cache. If two rows share a CRITERIOSEP, the one read last
     * replaces the earlier one.
     */
    public static Map<String, DynamicVO> getSeparacaoFaturamentoVO(BigDecimal codTipOper, BigDecimal codEmp) throws Exception {
        String cacheKey = ComercialUtils.class.getName() + ".getSeparacaoFaturamentoVO_cache@" + codTipOper + ":" + codEmp;
        if (JapeSession.hasCurrentSession()) {
            if (JapeSession.getCurrentSession().getProperties().containsKey(cacheKey)) {
                return (Map<String, DynamicVO>) JapeSession.getCurrentSession().getProperty(cacheKey);
            }
        }
        final Map<String, DynamicVO> separacoes = new HashMap<String, DynamicVO>();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> vos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("SeparacaoFaturamento", "this.CODTIPOPER = ? AND this.CODEMP = ?", new Object[] { codTipOper, codEmp }));
        for (DynamicVO vo : vos) {
            String chave = vo.asString("CRITERIOSEP");
            separacoes.put(chave, vo);
        }
        if (JapeSession.hasCurrentSession()) {
            JapeSession.getCurrentSession().putProperty(cacheKey, separacoes);
        }
        return separacoes;
    }

    /**
     * Company code T defers to the TOP flag. D applies to CT-e and NF-e, S only to CT-e, O only to
     * NF-e. Null or any other code gives false.
     */
    public static boolean isNFeCteDeduzPisCofinsBcPisCofins(CabecalhoNotaVO notaVO) {
        String redPisCofinsBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDPISBCPISCOFINS");
        if ("T".equals(redPisCofinsBcPisCofins)) {
            return notaVO.asBoolean("TipoOperacao.REDPISBCPISCOFINS");
        } else if (("D".equals(redPisCofinsBcPisCofins)) && (ehCTE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redPisCofinsBcPisCofins)) && ehCTE(notaVO)) {
            return true;
        } else if (("O".equals(redPisCofinsBcPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    public static boolean isNFeCTeDeduzIcmBCPisCofins(CabecalhoNotaVO notaVO) {
        return isNFeCTeDeduzIcmBCPisCofins(notaVO, null);
    }

    /**
     * Same company codes as the PIS/COFINS rule above. With T, the TOP flag must be set and the
     * TOP's DESCCSTBCPISCF setting must not exclude codTrib.
     */
    public static boolean isNFeCTeDeduzIcmBCPisCofins(CabecalhoNotaVO notaVO, BigDecimal codTrib) {
        String redIcmBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDICMSBCPISCONFINS");
        if ("T".equals(redIcmBcPisCofins)) {
            String redIcmBcPisCofinsTOP = notaVO.asString("TipoOperacao.REDICMSBCPISCONFINS");
            return StringUtils.toBoolean(redIcmBcPisCofinsTOP) && !isDesconsideraCstIcmsBcPisCofins(notaVO.asString("TipoOperacao.DESCCSTBCPISCF"), codTrib);
        } else if (("D".equals(redIcmBcPisCofins)) && (ehCTE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redIcmBcPisCofins)) && ehCTE(notaVO)) {
            return true;
        } else if (("O".equals(redIcmBcPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    /**
     * With company code T, any TOP value other than N, including null, deducts. Otherwise only
     * company code S deducts. Both paths still require NF-e, or an NF-e of own or third-party
     * issue.
     */
    public static boolean isNFeDeduzFcpPisCofins(CabecalhoNotaVO notaVO) {
        final String dedFcpPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.DEDUZFCPBCPISCOFINS");
        if ("T".equals(dedFcpPisCofins)) {
            final String dedFcpPisCofinsTOP = notaVO.asString("TipoOperacao.DEDFCPBCPISCOFINS");
            final boolean dedFCPTOP = (!"N".equals(dedFcpPisCofinsTOP)) && (ehNFE(notaVO) || ehNFEEmissaoPropriaOrTeceiros(notaVO));
            return dedFCPTOP;
        } else {
            final boolean dedFCPEmp = "S".equals(dedFcpPisCofins) && (ehNFE(notaVO) || ehNFEEmissaoPropriaOrTeceiros(notaVO));
            return dedFCPEmp;
        }
    }

    public static boolean isNFeCTeDeduzIcmSTBCPisCofins(CabecalhoNotaVO notaVO) {
        String redIcmBcSTPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDSTBCPISCOFINS");
        if ("T".equals(redIcmBcSTPisCofins)) {
            String redIcmBcSTPisCofinsTOP = notaVO.asString("TipoOperacao.REDSTBCPISCOFINS");
            return StringUtils.toBoolean(redIcmBcSTPisCofinsTOP);
        } else if (("D".equals(redIcmBcSTPisCofins)) && (ehCTE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redIcmBcSTPisCofins)) && ehCTE(notaVO)) {
            return true;
        } else if (("O".equals(redIcmBcSTPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    /**
     * There is no T code here. D covers NFS-e and NF-e, S only NFS-e, O only NF-e.
     */
    public static boolean isNFSeNFeDeduzIssBCPisCofins(CabecalhoNotaVO notaVO) {
        String redIssBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDISSBCPISCONF");
        if (("D".equals(redIssBcPisCofins)) && (ehNFSE(notaVO) || ehNFE(notaVO))) {
            return true;
        } else if (("S".equals(redIssBcPisCofins)) && ehNFSE(notaVO)) {
            return true;
        } else if (("O".equals(redIssBcPisCofins)) && ehNFE(notaVO)) {
            return true;
        }
        return false;
    }

    public static boolean isNFeDeduzSTCompraBCPisCofinsVenda(CabecalhoNotaVO notaVO) {
        String redIcmBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.REDSTCOMPBCPISCOFINS");
        if ("S".equals(redIcmBcPisCofins)) {
            return true;
        }
        return false;
    }

    public static boolean isConsRepasseBCPisConfins(CabecalhoNotaVO notaVO) {
        String redIcmBcPisCofins = notaVO.asString("Empresa.EmpresaFinanceiro.CONSREPICMSBASEPISCOF");
        if ("S".equals(redIcmBcPisCofins)) {
            return true;
        }
        return false;
    }

    /**
     * codEmp must be a BigDecimal, or the cast fails. A null codEmp gives null rather than the
     * default logo. A company with no row or no file name gets the default logo.
     */
    public static InputStream getLogoMarcaEmpresaCtb(ServiceContext ctx, Object codEmp) throws Exception {
        InputStream result = null;
        if (codEmp != null) {
            String arqLogoMarca = getEmpresaCtb((BigDecimal) codEmp);
            result = ComercialUtils.getLogoMarca(ctx, arqLogoMarca);
        }
        return result;
    }

    public static String getPathLogoMarcaEmpresaCtb(ServiceContext ctx, Object codEmp) throws Exception {
        String result = null;
        if (codEmp != null) {
            String arqLogoMarca = getEmpresaCtb((BigDecimal) codEmp);
            result = getPathLogoMarca(ctx, arqLogoMarca);
        }
        return result;
    }

    /**
     * Reads only the first matching row. Returns null when the company has no TCBEMP row.
     */
    public static String getEmpresaCtb(BigDecimal codEmp) throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        ResultSet rs = null;
        String arqLogoMarca = null;
        try {
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ARQLOGOMARCA FROM TCBEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            rs = sql.executeQuery();
            if (rs.next())
                arqLogoMarca = rs.getString("ARQLOGOMARCA");
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        return arqLogoMarca;
    }

    /**
     * The caller owns the returned stream and must close it. The default resource yields null if
     * it is absent from the web application. A configured file that does not exist makes
     * FileInputStream throw.
     */
    public static InputStream getLogoMarca(ServiceContext ctx, String pathWithFileName) throws Exception {
        InputStream inputStreamDefault = null;
        if (StringUtils.isEmpty(pathWithFileName)) {
            String logoMarcaDefault = ApplicationProfileManager.getInstance().isMeldariaW() ? "logoMarcaMeldaria.png" : "logoMarcaJiva.png";
            inputStreamDefault = ctx.getServletContext().getResourceAsStream("WEB-INF/resources/" + logoMarcaDefault);
        } else {
            File arqLogo = ArquivoModeloUtils.getFile(pathWithFileName);
            inputStreamDefault = new FileInputStream(arqLogo);
        }
        return inputStreamDefault;
    }

    /**
     * The default path can be null when the servlet container cannot map the resource to a real
     * file.
     */
    public static String getPathLogoMarca(ServiceContext ctx, String pathWithFileName) throws Exception {
        String pathImage = null;
        if (StringUtils.isEmpty(pathWithFileName)) {
            String logoMarcaDefault = ApplicationProfileManager.getInstance().isMeldariaW() ? "logoMarcaMeldaria.png" : "logoMarcaJiva.png";
            pathImage = ctx.getServletContext().getRealPath("WEB-INF/resources/" + logoMarcaDefault);
        } else {
            File arqLogo = ArquivoModeloUtils.getFile(pathWithFileName);
            pathImage = arqLogo.getAbsolutePath();
        }
        return pathImage;
    }

    /**
     * Executar validacoes de produto, unidade, controle e volume.
     * 
     * @param vo
     *            VO contendo informacoes de produto, unidade e controle.
     * @param jdbc
     *            Jdbc
     */
    public static void validarVolumeProduto(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
        ComercialUtils.validarVolumeProduto(jdbc, vo.asBigDecimal("CODPROD"), vo.asString("CODVOL"), vo.asString("CONTROLE"));
    }

    public static void validarVolumeProduto(JdbcWrapper jdbc, BigDecimal codProd, String codVol, String controle) throws Exception {
        validarVolumeProduto(jdbc, codProd, codVol, controle, 0);
    }

    /**
     * Valida um volume através do código do produto passado. Se o volume não existir para o produto, então lança
     * uma exception. Procura em TGFPRO e em TGFVOA.
     *
     * @param jdbc
     * @param codProd
     * @param codVol
     * @throws Exception
     */
    public static void validarVolumeProduto(JdbcWrapper jdbc, BigDecimal codProd, String codVol, String controle, int validarAtivo) throws Exception {
        NativeSql queValidaVolume = new NativeSql(jdbc);

        queValidaVolume.setReuseStatements(true);
        queValidaVolume.setIdStatementFromCache("ComercialUtils.validarVolumeProduto.query");
        queValidaVolume.appendSql(" SELECT  ");
        queValidaVolume.appendSql(" 1 FROM TGFPRO P ");
        queValidaVolume.appendSql(" WHERE ");
        queValidaVolume.appendSql(" P.CODPROD = :CODPROD ");
        queValidaVolume.appendSql(" AND P.CODVOL = :CODVOL ");
        // Either branch returning any row validates the volume. UNION ALL allows duplicates, and
        // only the presence of a first row is checked.
        queValidaVolume.appendSql(" UNION ALL ");
        queValidaVolume.appendSql(" SELECT 1  ");
        queValidaVolume.appendSql(" FROM TGFVOA V ");
        queValidaVolume.appendSql(" WHERE ");
        queValidaVolume.appendSql(" V.CODPROD = :CODPROD ");
        queValidaVolume.appendSql(" AND V.CODVOL = :CODVOL ");
        // Only level 2 (ValidaVolumeControleAtivo) requires an exact CONTROLE match. Lower levels
        // also accept an alternate volume registered with a blank control.
        if (validarAtivo > TipoValidacaoEnum.ValidaVolumeAtivo.getValue()) {
            queValidaVolume.appendSql(" AND V.CONTROLE = :CONTROLE ");
        } else {
            // aceita o volume sem controle (' ') ou com o controle informado
            queValidaVolume.appendSql(" AND (V.CONTROLE = ' ' OR V.CONTROLE = :CONTROLE) ");
        }
        // The active flag is checked only on TGFVOA rows. A match on the product's own volume in
        // TGFPRO is never filtered by ATIVO or CONTROLE.
        if (validarAtivo > TipoValidacaoEnum.NaoValida.getValue()) {
            queValidaVolume.appendSql(" AND V.ATIVO = 'S'");
        }
        queValidaVolume.setNamedParameter("CODVOL", codVol);
        queValidaVolume.setNamedParameter("CODPROD", codProd);
        // A null or empty control binds as a single blank, so it matches the blank-control rows
        // above.
        queValidaVolume.setNamedParameter("CONTROLE", StringUtils.getEmptyAsNull(controle) != null ? trimControleEstoque(controle) : " ");

        ResultSet rs = null;
        try {
            rs = queValidaVolume.executeQuery();
            if (!rs.next()) {
                StringBuilder msg = new StringBuilder();
                msg.append("O volume informado '").append(codVol).append(I18nServerSideBundle.getString("naoEValidoParaProd", ComercialUtils.class)).append(codProd)
                        .append("' e controle '").append(controle).append("'.");
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02742", new PersistenceException(msg.toString()));
            }
        } finally {
            // The result set is closed before the statement is released.
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queValidaVolume);
        }
    }

    public static void validarRespSeguro(DynamicVO topVO, DynamicVO segVO) throws Exception {
        String respSeg = segVO.asString("RESPSEG");
        // The check applies only to CODMODDOC 67 (Conhecimento_Transp_Eletronico_Outros_Servicos)
        // with TIPSERVCTE 7 and TIPMODALCTE "1". RESPSEG must then be "4" or "5", or the method
        // throws.
        if (topVO.asInt("CODMODDOC") == 67 && topVO.asInt("TIPSERVCTE") == 7 && "1".equals(topVO.asString("TIPMODALCTE")) && !"4".equals(respSeg) && !"5".equals(respSeg)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02743", new Exception(I18nServerSideBundle.getString("respSegDeveSerEmitOuTomador", ComercialUtils.class)));
        }
    }

    /**
     * Retorna a aliquota interna (forne por uma empresa)
     *
     * @param codEmp
     * @return
     * @throws Exception
     */
    public static BigDecimal getAliquotaInterna(BigDecimal codEmp) throws Exception {
        // The method returns zero when codEmp is null, when no row matches, or when ALIQUOTA is
        // null. Only the first row is read.
        BigDecimal aliquota = BigDecimal.ZERO;
        if (codEmp != null) {
            JdbcWrapper jdbc = null;
            NativeSql sqlAliquota = null;
            ResultSet rsetAliquota = null;
            try {
                // It opens its own connection, and the session is closed in finally.
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                sqlAliquota = new NativeSql(jdbc);
                sqlAliquota.appendSql("SELECT ALIQUOTA ");
                sqlAliquota.appendSql("FROM TGFICM ICM ");
                sqlAliquota.appendSql("   , (SELECT CID.UF AS UFEMP ");
                sqlAliquota.appendSql("\t\t FROM TSIEMP IEMP ");
                sqlAliquota.appendSql("\t\t\t INNER JOIN TSICID CID ON CID.CODCID = IEMP.CODCID ");
                sqlAliquota.appendSql("\t\t WHERE IEMP.CODEMP = :CODEMP) UF ");
                // Origin and destination are both the company's own UF, which selects the internal
                // rate.
                sqlAliquota.appendSql("WHERE ICM.UFORIG = UF.UFEMP ");
                sqlAliquota.appendSql("\t   AND ICM.UFDEST = UF.UFEMP ");
                sqlAliquota.appendSql("\t   AND ICM.TIPRESTRICAO = 'S' ");
                sqlAliquota.appendSql("\t   AND ICM.TIPRESTRICAO2 = 'S' ");

                sqlAliquota.setNamedParameter("CODEMP", codEmp);

                rsetAliquota = sqlAliquota.executeQuery();

                if (rsetAliquota.next()) {
                    aliquota = BigDecimalUtil.getValueOrZero(rsetAliquota.getBigDecimal("ALIQUOTA"));
                }
            } finally {
                NativeSql.releaseResources(sqlAliquota);
                JdbcUtils.closeResultSet(rsetAliquota);
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return aliquota;
    }

    public static boolean usaControleAdicionalEstoquePorEmpresa() throws Exception {
        return (Boolean) MGECoreParameter.getParameter("com.controle.adicional.empresa");
    }

    /**
     * Recupera o tipo de controle de estoque: primeiro em TGFPEM, quando o parametro
     * com.controle.adicional.empresa esta habilitado, e depois em TGFPRO.
     *
     * @throws Exception
     */
    public static String getTipoControleEstoque(BigDecimal codEmp, BigDecimal codProd) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        String tipoControleEstoque = null;
        // The result is cached per company and product in the current JapeSession. Without a
        // session every call queries again.
        String cacheKey = "ComercialUtils:getTipoControleEstoque@" + codEmp + "@" + codProd;

        if (JapeSession.hasCurrentSession()) {
            tipoControleEstoque = (String) JapeSession.getProperty(cacheKey);
        }

        // A null cached value cannot be told apart from a miss, so a product whose TIPCONTEST is
        // null is looked up again on each call.
        if (tipoControleEstoque == null) {
            if (usaControleAdicionalEstoquePorEmpresa()) {
                try {
                    // If the company row is missing (FinderException) or its TIPCONTEST is null,
                    // the product's own TIPCONTEST is used.
                    tipoControleEstoque = getTipoControleEstoquePorEmpresaNativeSqlTuning(dwfEntityFacade, codEmp, codProd);
                } catch (FinderException e) {
                    // não faz nada, está ok: não existe o cadastro de estoque por empresa.
                }
            }

            if (tipoControleEstoque == null) {
                try {
                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                    tipoControleEstoque = prodVO.asString("TIPCONTEST");
                } catch (FinderException pException) {
                    // An unknown product surfaces as IllegalArgumentException, not
                    // FinderException.
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05747", new IllegalArgumentException("O produto " + codProd + I18nServerSideBundle.getString("naoExiste", ComercialUtils.class)));
                }
            }

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, tipoControleEstoque);
            }
        }

        return tipoControleEstoque;
    }

    /**
     *
     * @param dwfEntityFacade
     * @param codEmp
     * @param codProd
     * @return
     * @throws Exception
     */
    private static String getTipoControleEstoquePorEmpresaNativeSqlTuning(EntityFacade dwfEntityFacade, BigDecimal codEmp, BigDecimal codProd) throws Exception {
        String tipoControleEstoque = null;

        // The wrapper comes from the facade and is not closed here. Only the statement and result
        // set are released.
        NativeSql ns = new NativeSql(dwfEntityFacade.getJdbcWrapper());
        ResultSet rs = null;
        try {
            rs = ns.executeQuery(" SELECT TIPCONTEST FROM TGFPEM WHERE CODEMP = ? AND CODPROD = ?", Arrays.asList(codEmp, codProd));
            // Absence is reported as FinderException so getTipoControleEstoque can fall back to
            // TGFPRO.
            if (!rs.next()) {
                throw (FinderException) SKError.registry(TSLevel.ERROR, "CORE_E06939", new FinderException("Empresa(codEmp = " + codEmp + ") produto(codProd = " + codProd + ") imposto não existe."));
            }
            tipoControleEstoque = rs.getString("TIPCONTEST");
        } finally {
            NativeSql.releaseResources(ns);
            JdbcUtils.closeResultSet(rs);
        }

        return tipoControleEstoque;
    }

    /**
     * Calcula o valor do imposto arredondando para 2 casas decimais
     * @param vlrBase Valor base do imposto
     * @param aliquota Aliquota do imposto
     * @return valor do imposto calculado de acordo com a aliquota especificada
     */
    public static double getValorImposto(double vlrBase, double aliquota) {
        // aliquota is a percentage, and rounding happens after the double product. Example: 33.33
        // * 7 / 100 = 2.3331 -> 2.33.
        return BigDecimalUtil.getRounded(vlrBase * aliquota / 100, 2).doubleValue();
    }

    /**
     * Callers compare these values with ">", so each level includes the checks of the levels below
     * it. New levels must keep that numeric order.
     */
    public enum TipoValidacaoEnum {
        NaoValida(0), ValidaVolumeAtivo(1), ValidaVolumeControleAtivo(2);

        private int tipMov;

        private TipoValidacaoEnum(int tipMov) {
            this.tipMov = tipMov;
        }

        public int getValue() {
            return tipMov;
        }
    }

    public enum TipoMovimentoEnum {
        Financeiro("I"), Venda("V"), PedidoVenda("P");

        private String tipMov;

        private TipoMovimentoEnum(String tipMov) {
            this.tipMov = tipMov;
        }

        public String getValue() {
            return tipMov;
        }
    }

    public enum ModeloDocumentoEnum {
        Conhecimento_Transp_Rod_de_Cargas(8), Conhecimento_Transp_Rodo_Eletronico(57), Conhecimento_Transp_Eletronico_Outros_Servicos(67);

        private int codModDoc;

        private ModeloDocumentoEnum(int codModDoc) {
            this.codModDoc = codModDoc;
        }

        public int getValue() {
            return codModDoc;
        }
    }

    public enum TipoAliquotaImposto {
        /**
         * Lookups use codImposto, not ordinal, so declaration order does not matter. Each code
         * must stay unique.
         */
        OUTROS(0), ICMS(1), GILRAT(10), SENAR(11), ST(2), IPI(3), ISS(4), INSS(5), PIS(6), COFINS(7), IRF(8), CSLL(9);

        private int codImposto;

        private TipoAliquotaImposto(int codImposto) {
            this.codImposto = codImposto;
        }

        public int getCodImposto() {
            return codImposto;
        }

        /**
         * Matching is against the constant name, exact and case-sensitive, e.g. "ICMS". Unknown
         * text returns null, and a null argument throws NullPointerException.
         */
        public static TipoAliquotaImposto getTipoAliquotaImposto(String descrImposto) throws Exception {
            TipoAliquotaImposto result = null;
            descrImposto = descrImposto.toString();

            if (descrImposto.equals(OUTROS.toString())) {
                result = OUTROS;
            } else if (descrImposto.equals(ICMS.toString())) {
                result = ICMS;
            } else if (descrImposto.equals(GILRAT.toString())) {
                result = GILRAT;
            } else if (descrImposto.equals(SENAR.toString())) {
                result = SENAR;
            } else if (descrImposto.equals(ST.toString())) {
                result = ST;
            } else if (descrImposto.equals(IPI.toString())) {
                result = IPI;
            } else if (descrImposto.equals(ISS.toString())) {
                result = ISS;
            } else if (descrImposto.equals(INSS.toString())) {
                result = INSS;
            } else if (descrImposto.equals(PIS.toString())) {
                result = PIS;
            } else if (descrImposto.equals(COFINS.toString())) {
                result = COFINS;
            } else if (descrImposto.equals(IRF.toString())) {
                result = IRF;
            } else if (descrImposto.equals(CSLL.toString())) {
                result = CSLL;
            }

            return result;
        }

        /**
         * An unknown code returns an empty string, not null.
         */
        public static String getNomeTipoAliquotaImposto(int codImposto) throws Exception {
            String result = "";

            if (codImposto == OUTROS.getCodImposto()) {
                result = OUTROS.toString();
            } else if (codImposto == ICMS.getCodImposto()) {
                result = ICMS.toString();
            } else if (codImposto == GILRAT.getCodImposto()) {
                result = GILRAT.toString();
            } else if (codImposto == SENAR.getCodImposto()) {
                result = SENAR.toString();
            } else if (codImposto == ST.getCodImposto()) {
                result = ST.toString();
            } else if (codImposto == IPI.getCodImposto()) {
                result = IPI.toString();
            } else if (codImposto == ISS.getCodImposto()) {
                result = ISS.toString();
            } else if (codImposto == INSS.getCodImposto()) {
                result = INSS.toString();
            } else if (codImposto == PIS.getCodImposto()) {
                result = PIS.toString();
            } else if (codImposto == COFINS.getCodImposto()) {
                result = COFINS.toString();
            } else if (codImposto == IRF.getCodImposto()) {
                result = IRF.toString();
            } else if (codImposto == CSLL.getCodImposto()) {
                result = CSLL.toString();
            }

            return result;
        }

    }

    /**
     * Valida se o parceiro de uma nota de código especificado é um parceiro Suframa que exige PIS e Cofins.
     *
     * @param notaVO a nota a ser vaidada
     * @param validaValor se deve ser válido apenas se tiver valor de PIS e Cofins
     * @return <code>true</code> se o parceiro for um parceiro Suframa que exige PIS e Cofins
     */
    public static boolean ehParceiroSuframaPisCofins(DynamicVO notaVO, boolean validaValor) {
        if (notaVO != null) {
            final DynamicVO complementoParcVO = notaVO.asDymamicVO("Parceiro.ComplementoParc");
            // With validaValor, VALORDESONPISCOFINS must be greater than zero, and null counts as
            // zero. A missing complement record gives false.
            return (complementoParcVO != null) && complementoParcVO.asBoolean("TEMSUFRAMAPISCOF") && (!validaValor || (notaVO.asBigDecimalOrZero("VALORDESONPISCOFINS").compareTo(BigDecimal.ZERO) > 0));
        } else {
            return false;
        }
    }

    /**
     * Verifica se deve ser controlado estoque por origem do produto.
     *
     * @param empVO
     * @return <code>true</code> se deve ser controlado estoque por origem do produto
     * @throws Exception
     */
    public static boolean isControlaEstoquePorOrigemProduto(DynamicVO empVO, BigDecimal codProduto) throws Exception {
        // A null CONESTORIGPROD gives false. 0 gives true for every product. 1 gives true only
        // when the product's own CONESTORIGPROD is "S", and TGFPRO is read only in that case. Any
        // other value gives false.
        return ((empVO.asBigDecimal("CONESTORIGPROD") != null) && ((empVO.asInt("CONESTORIGPROD") == 0) || ((empVO.asInt("CONESTORIGPROD") == 1) && "S".equals(NativeSql.getString("CONESTORIGPROD", "TGFPRO", "CODPROD = ?", new Object[]{codProduto})))));
    }

    /**
     * Arredonda o valor
     */
    public static BigDecimal aliqICMS(double value) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        // Values are snapped to fixed bands. Examples: 3.456 -> 3.46, 8 -> 7.0, 13.2 -> 12.0, 17.5
        // -> 17.5, 18.95 -> 19.0. Values outside every band, such as 5.4, 10.5 or anything <= 0,
        // fall to Math.round: 5.4 -> 5, 10.5 -> 11, 0 -> 0.
        if ((value > 0 && value < 4)) {
            result = BigDecimalUtil.getRounded(value, 2);
        } else if (value >= 6 && value <= 10) {
            result = BigDecimal.valueOf(7.0);
        } else if (value >= 11 && value <= 15) {
            result = BigDecimal.valueOf(12.0);
        } else if (value > 15 && value <= 17.4) {
            result = BigDecimal.valueOf(17.0);
        } else if (value > 17.4 && value <= 17.6) {
            result = BigDecimal.valueOf(17.5);
        } else if (value > 17.6 && value < 18.9) {
            result = BigDecimal.valueOf(18.0);
        } else if (value >= 18.9 && value < 19.9) {
            result = BigDecimal.valueOf(19.0);
        } else if (value >= 19.9 && value < 20.9) {
            result = BigDecimal.valueOf(20.0);
        } else {
            // Math.round gives a scale-0 result such as "5", while the bands above give scale 1
            // such as "7.0". Compare results with compareTo, not equals.
            result = BigDecimal.valueOf(Math.round(value));
        }

        return result;
    }

    /**
     * Indica se o documento fiscal de saida é um documento da comunicação ou telecomunicação que gera registros no livro fiscal de acordo com o modelo e o parametro de envolvido no livro
     *
     * @param topVO ... TOP
     * @return true quando deve atualizar livro fiscal
     */
    public static boolean ehModeloDocumentoFiscalComunicacaoTelecomunicacaoSaida(DynamicVO topVO) {
        // Both conditions are needed: ATUALLIVFIS must be "S" and the model must be 21, 22 or 62.
        // Model 62 is also the one isNfcom accepts.
        return "S".equals(topVO.asString("ATUALLIVFIS")) && (topVO.asInt("CODMODDOC") == 21 || topVO.asInt("CODMODDOC") == 22 || topVO.asInt("CODMODDOC") == 62);
    }

    /**
     * Imprime o stack trace o chamador no console.
     *
     * @param logInfo informação extra sobre o log.
     */
    public static void printStackTraceLog(String logInfo) {
        System.out.println("");
        System.out.println("INICIO " + logInfo + "\n");
        // The trace's first frames are getStackTrace and this method itself. Output goes to
        // standard out, not to a logger.
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ste.length; i++) {
            String s = ste[i].toString();
            buf.append(s).append("\n");
        }

        System.out.println(buf);
        System.out.println("FIM "+ logInfo + "\n");
    }

    /**
     * @param cstEnt CST IPI entrada
     * @param cstSai CST IPI saida
     * @throws Exception caso não esteja OK
     */
    public static void validaCstIpiInformada(BigDecimal cstEnt, BigDecimal cstSai) throws Exception {
        // Entrada is checked first, so when both values are null only the entrada error is raised.
        if (cstEnt == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05029", new Exception("Código Sit.Trib.IPI Entrada deve ser informado."));
        }

        if (cstSai == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05030", new Exception("Código Sit.Trib.IPI Saída deve ser informado."));
        }
    }

    private static boolean isDesconsideraCstIcmsBcPisCofins(String desCstbcpiscf, BigDecimal codTrib) {
        if (StringUtils.isNotEmpty(desCstbcpiscf) && (codTrib != null)) {
            // Whitespace is stripped and the list is split on commas, so "0, 20" becomes
            // ["0","20"].
            List<String> csts = Arrays.asList(desCstbcpiscf.replaceAll("\\s", "").split(","));

            // CST 0 and 2 match with or without a leading zero. Other codes must match
            // codTrib.toString() exactly, so codTrib 20 matches "20", but a scaled 20.0 would only
            // match "20.0".
            if (BigDecimalUtil.getValueOrZero(codTrib).compareTo(BigDecimal.ZERO) == 0) {
                return csts.contains("0") || csts.contains("00");
            } else if (BigDecimalUtil.getValueOrZero(codTrib).compareTo(new BigDecimal(2)) == 0) {
                return csts.contains("2") || csts.contains("02");
            } else {
                return csts.contains(codTrib.toString());
            }
        } else {
            return false;
        }
    }

    public interface ImpressaoNotaLivroFiscal {

        /**
         * Configura para imprimir somente o KIT(Produto principal) no livro fiscal.
         */
        int KIT = 0;

        /**
         * Configura para imprimir somente o COMPONENTE no livro fiscal.
         */
        int COMPONENTE = 1;

        /**
         * Configura para imprimir o KIT e os COMPONENTES no livro fiscal.
         */
        int KIT_E_COMPONENTE = 2;

    }

    public static boolean isNfcom(int codModDoc) {
        return codModDoc == 62;
    }

    private interface SubTipoNegociacao {
        /**
         * <i>1 = À Vista </i>
         */
        static final String A_VISTA = "1";

        /**
         * <i>2 = A Prazo </i>
         */
        static final String A_PRAZO = "2";
    }

    private interface IndicadorPagamento {
        /**
         * <i>0 = Pagamento à Vista </i>
         */
        static final String A_VISTA = "0";

        /**
         * <i>1 = Pagamento à Prazo </i>
         */
        static final String A_PRAZO = "1";

        /**
         * <i>2 = Outros </i>
         */
        static final String OUTROS = "2";

        /**
         * <i>9 = Sem Pagamento </i>
         */
        static final String SEM_PAGAMENTO = "9";
    }
}
