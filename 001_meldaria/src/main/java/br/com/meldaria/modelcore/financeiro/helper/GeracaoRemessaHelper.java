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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class GeracaoRemessaHelper {
	public static final String GERACAO_REMESSA_LOCK_ID = "br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa";

	/**
	 * Matches regardless of case, so "TotalDetalhe" matches as well as "TOTALDETALHE".
	 */
	private static final Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);
    private static final String TOTAIS_REMESSA_CLIENT_EVENT = "br.com.meldaria.client.event.totais.remessa";
	
	private EntityFacade dwfEntityFacade;
    private BigDecimal codContaBancaria;
    private BigDecimal codLayout;
    private BigDecimal codUsuLogado;
    private BigDecimal valorTotalCheque;
    private BigDecimal tipoTitulo;
    private BigDecimal numeroRemessa;
    private boolean agruparPagamentos;
    private boolean gerarNossoNum;
    private boolean gerarLinhaDigitavel;
    private boolean registrarBancoConta;
	/**
	 * Starts as true, so inactive title types are validated unless this is turned off.
	 */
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
    /**
     * SimpleDateFormat is not thread-safe, and each instance holds its own formatters, so one
     * helper should not be used by several threads at once.
     */
    SimpleDateFormat sdfMMddyyyy;
    SimpleDateFormat sdfddMMyyyy;
    SimpleDateFormat sdfstrddMMyyyy;
    SimpleDateFormat sdfHHmmss;
    SimpleDateFormat sdfddMMyy;
    EntityDAO.CompiledCriteria compiledCriteriaFiltro;
	private JdbcWrapper jdbc;
	private Timestamp dataGeracaoArquivo;

	public GeracaoRemessaHelper() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Insertion order is kept, so iterating the remessa items follows the order in which they
        // were added.
        mapItensRemessa = new LinkedHashMap<>();

        // The month comes first here and the day first in the next pattern, so the two are not
        // interchangeable.
        sdfMMddyyyy = new SimpleDateFormat("MMddyyyy");
        sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
        sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
        sdfHHmmss = new SimpleDateFormat("HHmmss");
        sdfddMMyy = new SimpleDateFormat("ddMMyy");

		inicializaContextoFormula();
    }
	
}
