package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class GeracaoRemessaHelper {
	/**
	 * Built from the fully qualified class name, so moving or renaming the class changes this lock
	 * id.
	 */
	public static final String GERACAO_REMESSA_LOCK_ID = GeracaoRemessaHelper.class.getName() + ".gerarArquivoRemessa";
	/**
	 * Case-insensitive and unanchored, so it also matches text like "totalDetalhe" inside a longer
	 * field name.
	 */
	private final static Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);

	private static final String TOTAIS_REMESSA_CLIENT_EVENT = "br.com.meldaria.client.event.totais.remessa";

	private EntityFacade dwfEntityFacade;

	private BigDecimal codContaBancaria;
	private BigDecimal codLayout;
	private BigDecimal codUsuLogado;
	private BigDecimal valorTotalCheque ;
	private BigDecimal tipoTitulo;
	private BigDecimal numeroRemessa;
	private boolean agruparPagamentos;
	private boolean gerarNossoNum;
	private boolean gerarLinhaDigitavel;
	private boolean registrarBancoConta;
	private boolean validarTipoTituloInativo = true;
	private int numLinhaLote;
	private int numLinhaAtual;
	private int numSeqLote;
	private int numTotalDetalhe;
	private int numTotalGeral;
	private BufferedWriter bufWriteArquivo;
	private String nomeArquivo;
	private String nomeArquivoAgendador;
	private AvaliadorFormula avaliador;
	private EntityDAO contaBancariaDAO;
	private EntityDAO viewFinanceiroDAO;
	private DynamicVO contaBancariaVO;
	private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa;
	private Collection<DynamicVO> afterProcessHeaderItensRemessa;
	private ProcessorUtils.RegistryInfo regInfoContaBancaria;
	private ProcessorUtils.RegistryInfo regInfoFinanceiro;
	private boolean layoutUtilizaSeqInfor;
	private BigDecimal pkLogRemessa;

	SimpleDateFormat sdfMMddyyyy;
	SimpleDateFormat sdfddMMyyyy;
	SimpleDateFormat sdfstrddMMyyyy; //com / para strings
	SimpleDateFormat sdfHHmmss;
	SimpleDateFormat sdfddMMyy;

	EntityDAO.CompiledCriteria compiledCriteriaFiltro;

	private JdbcWrapper jdbc;
	private Timestamp dataGeracaoArquivo;
	private boolean ordenarArquivo;

	private ArrayList<DataRow> linhasOrdenadas = new ArrayList<>();
	private BigDecimal codEstruturaAtual;
	private Boolean utilizarContaTitulo;
	private boolean usaModeloFicha;

	/**
	 * A generated line paired with the structure code it came from.
	 */
	private class DataRow implements Comparable<DataRow> {
		private String linha;
		private BigDecimal codEstrutura;

		public DataRow(BigDecimal codEstrutura, String linha) {
			this.codEstrutura = codEstrutura;
			this.linha = linha;
		}

		/**
		 * Orders only by line text and ignores codEstrutura. The comparison is character by
		 * character, so "10" sorts before "9". A null linha throws NullPointerException.
		 */
		@Override
		public int compareTo(DataRow dr) {
			return this.linha.compareTo(dr.linha);
		}

	}

	@SuppressWarnings("deprecation")
	public GeracaoRemessaHelper() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// LinkedHashMap keeps keys in insertion order, so iterating follows the order in which
		// items were added.
		this.mapItensRemessa = new LinkedHashMap<>();
		// SimpleDateFormat is not thread-safe. Each helper owns its formatters, so one instance
		// must not be shared across threads.
		this.sdfMMddyyyy = new SimpleDateFormat("MMddyyyy");
		this.sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
		this.sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		this.sdfHHmmss = new SimpleDateFormat("HHmmss");
		this.sdfddMMyy = new SimpleDateFormat("ddMMyy");
		this.inicializaContextoFormula();
	}

}
