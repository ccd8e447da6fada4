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

  /**
   * Public so other code can lock on the same key.
   */
  public static final String GERACAO_REMESSA_LOCK_ID = "br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa";
  /**
   * Case-insensitive and unanchored, so it also matches "TotalDetalhe" or any name merely
   * containing the word.
   */
  private static final Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);
  private static final String TOTAIS_REMESSA_CLIENT_EVENT = "br.com.meldaria.client.event.totais.remessa";

  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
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
  /**
   * LinkedHashMap keeps keys in insertion order, so iteration follows the order items were added.
   */
  private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa = new LinkedHashMap<BigDecimal, Collection<DynamicVO>>();
  private Collection<DynamicVO> afterProcessHeaderItensRemessa;
  private ProcessorUtils.RegistryInfo regInfoContaBancaria;
  private ProcessorUtils.RegistryInfo regInfoFinanceiro;
  private boolean layoutUtilizaSeqInfor;
  private BigDecimal pkLogRemessa;

  /**
   * SimpleDateFormat is not thread-safe and these are per-instance fields, so one helper should
   * not be shared across threads. MMddyyyy and ddMMyyyy swap day and month order, and ddMMyy keeps
   * only two year digits.
   */
  SimpleDateFormat sdfMMddyyyy = new SimpleDateFormat("MMddyyyy");
  SimpleDateFormat sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
  SimpleDateFormat sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
  SimpleDateFormat sdfHHmmss = new SimpleDateFormat("HHmmss");
  SimpleDateFormat sdfddMMyy = new SimpleDateFormat("ddMMyy");

  EntityDAO.CompiledCriteria compiledCriteriaFiltro;
  private JdbcWrapper jdbc;
  private Timestamp dataGeracaoArquivo;

  /**
   * If this throws, no instance is created.
   */
  public GeracaoRemessaHelper() throws Exception {
    inicializaContextoFormula();
  }
}
