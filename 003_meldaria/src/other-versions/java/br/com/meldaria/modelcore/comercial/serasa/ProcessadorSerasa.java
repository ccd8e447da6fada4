/*
 * Parses a fixed-layout credit-report response and stores it as one header row plus rows in many
 * section tables. processar registers the record layouts for the product code and splits the text
 * into lines. It parses each line into a Row and passes the Row by reflection to the
 * InformacoesConsultaRelato method named "extract" plus the row's trimmed IDENTIFICADOR; lines
 * without such a method are skipped. The extractors collect values into the holder's maps and
 * lists, and several depend on earlier rows having set shared working fields. salvarRegistros then
 * creates the header entity to obtain NUCONSULTA and writes every filled section under it. Most
 * sections go through generic INSERTs built from map keys; payment history goes through
 * LinhaHistoricoPagamento, which binds fixed named parameters.
 */
package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.keygen.SequenceKeyGen;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessadorSerasa {
  
  /**
   * Formatter for dd/MM/yyyy text, used for the mandate period in extractL010111 and the residence
   * date in extractB004.
   */
  private static SimpleDateFormat DDMMYYYY =  new SimpleDateFormat("dd/MM/yyyy");

  /**
   * Formatter used only by extractL070101 to build the DHRISKSCO text.
   */
  private static SimpleDateFormat DDMMYYYY_HHMMSS =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
  
  /**
   * Returns the NUCONSULTA of the header row it creates. Any failure in parsing, dispatch or
   * saving surfaces as an Exception "Erro ao processar arquivo." that wraps the cause. codParc and
   * codPap only affect how salvarRegistros computes the expiry date.
   */
  public BigDecimal processar(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, StringBuffer source, String produtoSerasa, String cpfCnpj, BigDecimal codParc, BigDecimal codPap) throws Exception {
    
    FileParser fp = new FileParser();

    // Layouts must be registered before fp.parse is called, because the parser only recognises
    // lines whose layout was registered for this product code.
    LayoutSerasaParser.registryAll(fp,produtoSerasa);

    BigDecimal nuConsulta = null;
    
    try {
      
      // For the product code compared here, a response that does not open with the "#INI" marker
      // is not parsed. Its whole text becomes the exception message, and the catch below wraps it.
      if (source != null && "RELATO".equals(produtoSerasa) && !source.toString().startsWith("#INI")) {
        throw new Exception(source.toString());
      }
      
      // Line splitting also depends on the product code, so the same code must reach both
      // registryAll and quebraLinhas.
      String[] linhas = LayoutSerasaParser.quebraLinhas(source.toString(), produtoSerasa);
      
      // One holder per response: every extractor call writes into it, and salvarRegistros reads it
      // afterwards.
      InformacoesConsultaRelato info = new InformacoesConsultaRelato();

      Method method;
      // Every extractor takes a single Row, so the lookup uses this one-element signature. An
      // extractor declared with any other signature would never be found, and its rows would be
      // ignored.
      Class<?>[] param = new Class[] {Row.class};

      for (String line : linhas) {
        Row r = fp.parse(line);
        // A null Row means no registered layout matched the line, so it is skipped.
        if (r == null) {
          continue;
        }
        method = null;
        try {
          // The method name is "extract" plus the trimmed identifier, e.g. " L010102" resolves to
          // extractL010102. getDeclaredMethod only searches methods declared on
          // InformacoesConsultaRelato itself.
          method = InformacoesConsultaRelato.class.getDeclaredMethod("extract" + StringUtils.trim(r.getFieldValue("IDENTIFICADOR")), param);
        } catch (NoSuchMethodException e) {
          // registros sem extrator correspondente sao ignorados
        }
        if (method != null) {
          // Rows are handled strictly in file order, which the stateful extractors rely on. An
          // exception inside an extractor arrives wrapped in InvocationTargetException and ends
          // the whole run through the catch below.
          method.invoke(info, r);
        }
      }
      
      // Persistence only starts after every line has been parsed, so a parsing failure writes
      // nothing.
      nuConsulta = salvarRegistros(jdbc, source, dwfEntityFacade, info, cpfCnpj, codParc, codPap);
      
    } catch (Exception e) {
      throw new Exception("Erro ao processar arquivo.", e);
    }
    return nuConsulta;
  }

  
  /**
   * Creates the header row first, then the section rows keyed by its NUCONSULTA. Any failure is
   * rethrown as "Erro ao persistir dados no banco:" wrapping the cause.
   */
  private BigDecimal salvarRegistros(JdbcWrapper jdbc, StringBuffer source, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, String cpfCnpj, BigDecimal codParc, BigDecimal codPap) throws Exception, PersistenceException {
    BigDecimal nuConsulta;
    try {
      // The header starts from the entity's default value object, so columns not set below keep
      // their defaults.
      DynamicVO analiseCreditoVO =(DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnaliseCreditoSerasa");
      analiseCreditoVO.setProperty("DHCONSULTA", TimeUtils.getNow());
      // The raw response text is stored in RESPOSTA as a char array.
      analiseCreditoVO.setProperty("RESPOSTA", source.toString().toCharArray());
      analiseCreditoVO.setProperty("DOCUMENTO", cpfCnpj);
      analiseCreditoVO.setProperty("CODPARC", codParc);
      analiseCreditoVO.setProperty("CODPAP", codPap);
      Timestamp dtExpira = null;
      // DTLIMITE is now plus an interval passed to TimeUtils.add. When neither a partner code nor
      // a prospect code is given, the interval comes from the global core parameter read here.
      if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codPap)) {
        dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), 5));
      } else {
        // A partner code wins over a prospect code. Parceiro is read by codParc when codParc is
        // not empty; otherwise ParceiroProspect is read by codPap.
        String entityName  = "ParceiroProspect";
        if (!BigDecimalUtil.isEmpty(codParc)) {
          entityName = "Parceiro";
        }
        DynamicVO parcProspVO =(DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[] {!BigDecimalUtil.isEmpty(codParc) ? codParc: codPap});
        // A null INTERVANALISCRED is read as zero, and an empty interval falls back to the global
        // parameter. Otherwise the record's own interval is used, e.g. an interval of 30 passes 30
        // to TimeUtils.add.
        if (BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED"))) {
            dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), 5));
        } else {
            dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), parcProspVO.asInt("INTERVANALISCRED") , 5));
        }
      }
      analiseCreditoVO.setProperty("DTLIMITE",dtExpira);
      // createEntity persists the header. NUCONSULTA is then read back from the created entity's
      // value object, because this method never sets it.
      PersistentLocalEntity analiseCreditoEntity = dwfEntityFacade.createEntity("AnaliseCreditoSerasa",(EntityVO) analiseCreditoVO);
      analiseCreditoVO =(DynamicVO) analiseCreditoEntity.getValueObject();
      nuConsulta = analiseCreditoVO.asBigDecimal("NUCONSULTA");
      // When any message record was extracted, only that message is stored. Every other section is
      // skipped, even if it was filled.
      if (info.msgConsultas != null) {
        info.saveAtDatabase(jdbc, dwfEntityFacade, info.msgConsultas, "TSERMSGCONS", "MensagemConsultaSerasa",nuConsulta,false);
      } else {
        // Single-record sections are saved with hasSequencia false, so their INSERT holds only
        // NUCONSULTA and the map's own keys.
        info.saveAtDatabase(jdbc, dwfEntityFacade, info.dadosCadastrais, "TSERINGR", "InformacaoGeralSerasa",nuConsulta,false);
        info.saveAtDatabase(jdbc, dwfEntityFacade, info.relato, "TSERRLT", "Relato",nuConsulta,false);

        // Multi-record sections go through buildSaveRegistry, which gives each map its own
        // generated SEQUENCIA.
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroSocietario, "TSERQRS", "QuadroSocietario",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroAdministrativo, "TSERQRA", "QuadroAdministrativo",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.participacoes, "TSERPART", "Participacoes",nuConsulta);

        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.princFornecedores, "TSERPRCFORN", "PrincipalFornecedor",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.relacinamentoFornecedor, "TSERRELFORN", "RelacionamentoFornecedor",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registrosConsultas, "TSERRGC", "RegistroConsultaSerasa",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.ultimasConsultas, "TSERULC", "UltimaConsultaSerasa",nuConsulta);

        
        // Payment-value history gets one row per month key. Each row has a newly generated
        // SEQUENCIA and the statement's numbered description/value/percent groups plus TOTAL.
        if (info.histPagamentoValores != null) {

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TSERHPV (NUCONSULTA, SEQUENCIA, MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL) ");
            sql.appendSql("VALUES (:NUCONSULTA, :SEQUENCIA, :MES,:DESCR1,:VALOR1,:PERC1,:DESCR2,:VALOR2,:PERC2,:DESCR3,:VALOR3,:PERC3,:DESCR4,:VALOR4,:PERC4,:DESCR5,:VALOR5,:PERC5,:DESCR6,:VALOR6,:PERC6,:DESCR7,:VALOR7,:PERC7,:TOTAL)");
            // One statement serves every month. cleanParameters before each row removes the
            // previous month's bindings.
            sql.setReuseStatements(true);
            LinhaHistoricoPagamento linha;

            // Rows follow the HashMap's iteration order, not month order, so SEQUENCIA reflects
            // insertion order only.
            for (Iterator<LinhaHistoricoPagamento> iterator = info.histPagamentoValores.values().iterator(); iterator.hasNext();) {
              linha =iterator.next();
              DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoValores");
              vo.setProperty("NUCONSULTA", nuConsulta);
              EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoValores");
              // A new SequenceKeyGen is built per row from the entity's primary-key UID and its
              // SEQUENCIA descriptor. The default value object carrying NUCONSULTA is passed in
              // the key event.
              KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(),(EntityPropertyDescriptor)dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"));
              BigDecimal sequencia = (BigDecimal)keyGen.generateKey(new KeyGenerateEvent(dao,jdbc,(EntityVO)vo));                
              sql.cleanParameters();
              // Binds NUCONSULTA, SEQUENCIA, MES, one group per collected column and TOTAL.
              linha.prepareInsert(nuConsulta, sequencia, sql);
              sql.executeUpdate();
            }
            NativeSql.releaseResources(sql);
        }

        // Quantity history is a single row: every quantity record became a column of one
        // LinhaHistoricoPagamento, so one sequence and one INSERT are enough. This statement has
        // no MES or TOTAL, which matches prepareInsert skipping both when isQuantidade is true.
        if (info.histPagamentoQtdTitulos != null) {
          

          NativeSql sql = new NativeSql(jdbc);
          sql.appendSql("INSERT INTO TSERHPQ (NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 ,PERC5, DESCR6, VALOR6, PERC6) ");
          sql.appendSql("VALUES (:NUCONSULTA, :SEQUENCIA, :DESCR1, :VALOR1, :PERC1, :DESCR2, :VALOR2, :PERC2, :DESCR3, :VALOR3, :PERC3, :DESCR4, :VALOR4, :PERC4, :DESCR5, :VALOR5 ,:PERC5, :DESCR6, :VALOR6, :PERC6)");
          sql.setReuseStatements(true);
          DynamicVO vo;

          
          
          vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoQuantidade");
          vo.setProperty("NUCONSULTA", nuConsulta);
          EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoQuantidade");
          KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(),(EntityPropertyDescriptor)dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"));
          BigDecimal sequencia = (BigDecimal)keyGen.generateKey(new KeyGenerateEvent(dao,jdbc,(EntityVO)vo));                
          sql.cleanParameters();
          info.histPagamentoQtdTitulos.prepareInsert(nuConsulta, sequencia, sql);
          sql.executeUpdate();
        }

        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedor, "TSEREVCF", "EvolucaoCompromissoFornecedor",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegocios, "TSERRFN", "ReferencialNegocio",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.peFin, "TSERPFIN", "PendenciasFinanceiras",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.reFin, "TSERRFIN", "ReferenciaFinanceira",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totConsMes, "TSERTCM", "TotalConsumoMes",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registroConsultaSPC, "TSERRCSPC", "RegistroConsultaSPC",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.anotacoesSPC, "TSERASPC", "AnotacoesSPC",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.grafias, "TSERGRAF", "Grafias",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.resumos, "TSERRESU", "ResumoSerasa",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.acoesJudiciais, "TSERACJ", "AcoesJudiciais",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.protestos, "TSERPROT", "Protestos",nuConsulta);
        // bureau is a single map and, like the registration data, is saved without a sequence.
        info.saveAtDatabase(jdbc, dwfEntityFacade, info.bureau, "TSERBUR", "Bureau",nuConsulta,false);

        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.veiculos, "TSERVEI", "VeiculosSerasa",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.imoveis, "TSERIMOV", "ImoveisSerasa",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.outrosBens, "TSEROUTRBENS", "OutrosBensSerasa",nuConsulta);
        // outraAtividade is a single map but uses the overload that adds a generated SEQUENCIA;
        // detalheConsultaCredCheque below does the same.
        info.saveAtDatabase(jdbc, dwfEntityFacade, info.outraAtividade, "TSERATV", "OutrasAtividadesSerasa",nuConsulta);

        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciasBancarias, "TSERRBCO", "ReferenciaBancaria",nuConsulta);
        
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.docRoubasFurtadosExtraviados, "TSERDRE", "DocRoubadosFurtadosExtraviados",nuConsulta);

        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.consultaCreditoCheque, "TSERCCC", "ConsultaCreditoCheque",nuConsulta);
        info.saveAtDatabase(jdbc, dwfEntityFacade, info.detalheConsultaCredCheque, "TSERDCC", "DetalheCreditoCheque",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.participacaoSocietaria, "TSERPSC", "ParticipacaoSocietaria",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.chequeRecheque, "TSERRCH", "ChequeRecheque",nuConsulta);

        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.contumanciaSustacao, "TSERSUS", "ContumanciaSustacao",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.resumoConcentre, "TSERRCNC", "ResumoConcentre",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalhePendPagamento, "TSERPPAG", "DetalhePendenciaPagamento",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheChequeSemFundo, "TSERDCHQ", "ChequeSemFundo",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheProtesto, "TSERDPROT", "DetalheProtestoBureau",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheAcoesJudiciais, "TSERDAJ", "DetalheAcoesJudiciaisBureau",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheFalencias, "TSERFLC", "Falencia",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheDividaVencida, "TSERDVENC", "DividaVencida",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.endTelAlternativos, "TSERALT", "EndTelAlternativo",nuConsulta);
        buildSaveRegistry(jdbc, dwfEntityFacade, info, info.antecessor, "TSERANTEC", "Antecessora",nuConsulta);

      }
    } catch (Exception e) {
      throw new Exception("Erro ao persistir dados no banco:", e);
    }
    
    return nuConsulta;
  }


  /**
   * Null or empty collections are skipped. Otherwise each map is inserted in collection order,
   * each with a fresh SEQUENCIA, and its keys become the column list. The first failing insert
   * throws, and the remaining maps are not written.
   */
  private void buildSaveRegistry(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, Collection<Map<String, Object>> registros, String tabela, String entityName, BigDecimal nuConsulta) throws Exception {
    if (registros == null || registros.isEmpty()) {
      return;
    }
    
    for(Iterator<Map<String, Object>> ite = registros.iterator();ite.hasNext();) {
      info.saveAtDatabase(jdbc, dwfEntityFacade, ite.next(), tabela, entityName,nuConsulta);
    }
    
  }


  /**
   * Holds one response's data in maps whose keys are target column names. Each field stays null
   * until its first record arrives, and salvarRegistros skips null sections. Several extractors
   * depend on record order through the shared working fields below.
   */
  public static class InformacoesConsultaRelato {
    /**
     * Set together with empresaParticipada by extractL010113. It is copied into every later
     * extractL010114 participant until the next extractL010113 row replaces it.
     */
    private String cnpjParticipada;
    private String empresaParticipada;
    
    /**
     * Entry being built across extractL901001, extractL901002 and extractL901003; it is null when
     * no entry is pending.
     */
    Map<String, Object> anotacoes = null;
    
    /**
     * Running comma-separated list of branch names, kept between extractL010106 calls.
     */
    String filiais = null;
    
    
    /**
     * Address/phone entry started by extractB3701 and completed and stored by extractB3702.
     */
    Map<String, Object> endTelAlt = null;
    
    
    /**
     * Single-record sections are filled piece by piece by several extractors. A later extractor
     * writing the same key overwrites the earlier value.
     */
    private Map<String, Object> dadosCadastrais;
    private Map<String, Object> relato;
    private Map<String, Object> bureau;
    private Collection<Map<String, Object>> quadroSocietario;
    private Collection<Map<String, Object>> quadroAdministrativo;
    private Collection<Map<String, Object>> participacoes;
    private Collection<Map<String, Object>> princFornecedores;
    private Collection<Map<String, Object>> relacinamentoFornecedor;
    private Collection<Map<String, Object>> registrosConsultas;
    private Collection<Map<String, Object>> ultimasConsultas;
    /**
     * Payment-value history keyed by the "month/year" text built in extractL020105, with one line
     * per month.
     */
    private Map<String, LinhaHistoricoPagamento> histPagamentoValores;
    /**
     * Quantity history kept as one line whose columns are the individual quantity records.
     */
    private LinhaHistoricoPagamento histPagamentoQtdTitulos;
    private Collection<Map<String, Object>> evolucaoCompromFornecedor;
    private Collection<Map<String, Object>> referenciaisNegocios;
    private Collection<Map<String, Object>> peFin;
    private Collection<Map<String, Object>> reFin;
    private Collection<Map<String, Object>> totConsMes;
    private Collection<Map<String, Object>> registroConsultaSPC;
    private Collection<Map<String, Object>> anotacoesSPC;
    private Collection<Map<String, Object>> grafias;
    private Collection<Map<String, Object>> resumos;
    private Collection<Map<String, Object>> acoesJudiciais;
    private Collection<Map<String, Object>> protestos;
    /**
     * When this map is present, salvarRegistros stores only the message and nothing else.
     */
    private Map<String, Object> msgConsultas;
    private Collection<Map<String, Object>> antecessor;


    private Collection<Map<String, Object>> docRoubasFurtadosExtraviados;
    private Collection<Map<String, Object>> consultaCreditoCheque;
    private Map<String, Object> detalheConsultaCredCheque;
    private Collection<Map<String, Object>> participacaoSocietaria;
    private Collection<Map<String, Object>> chequeRecheque;
    private Collection<Map<String, Object>> contumanciaSustacao;
    private Collection<Map<String, Object>> resumoConcentre;
    private Collection<Map<String, Object>> detalhePendPagamento;
    private Collection<Map<String, Object>> detalheChequeSemFundo;
    private Collection<Map<String, Object>> detalheProtesto;
    private Collection<Map<String, Object>> detalheAcoesJudiciais;
    private Collection<Map<String, Object>> detalheFalencias;
    private Collection<Map<String, Object>> detalheDividaVencida;
    private Collection<Map<String, Object>> endTelAlternativos;
          
    private Collection<Map<String, Object>> veiculos;
    private Collection<Map<String, Object>> imoveis;
    private Collection<Map<String, Object>> outrosBens;
    private Map<String, Object> outraAtividade;
    
    private Collection<Map<String, Object>> referenciasBancarias;
    
    
    


    public void extractL010000(Row r) {
      // The first write to a section passes the possibly null field to addOnMap and assigns the
      // result back, which creates the map. The put calls that follow rely on that map existing.
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "SITUACAORF", r.asBigDecimal("CDSITUNOV"));
      this.dadosCadastrais.put("DESCRSITRF", StringUtils.trim(r.getFieldValue("DSSITUNOV")));
    }


    public void extractL010101(Row r) throws Exception {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "NRUTRG", r.asBigDecimal("NRUTRG"));
      this.dadosCadastrais.put("DTUTRG", r.asTimestampSerasa("DTUTRG"));
    }


    public void extractL010102(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "RAZAO", StringUtils.trim(r.getFieldValue("RAZAO")));
      this.dadosCadastrais.put("NOMEFANTASIA", StringUtils.trim(r.getFieldValue("NOMEFANTASIA")));
      this.dadosCadastrais.put("NIRE", r.asBigDecimal("NIRE"));
      this.dadosCadastrais.put("TIPOSOCIEDADE", StringUtils.trim(r.getFieldValue("TPSOC")));
      this.dadosCadastrais.put("OPCAOTRIBUTARIA", StringUtils.trim(r.getFieldValue("OPCAOTRIBUTARIA")));
    }


    public void extractL010103(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
      this.dadosCadastrais.put("ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
    }


    public void extractL010104(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      this.dadosCadastrais.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      // CEP is left-padded with zeros to 8 characters before formatting, e.g. "1310100" becomes
      // "01310100".
      this.dadosCadastrais.put("CEP", StringUtils.formataCep(StringUtils.padl(r.getFieldValue("CEP"), 8, '0')));
      // With both DDD and number present, FONECOM is the formatted concatenation of their numeric
      // texts, e.g. 11 and 33334444 give "1133334444" before formatting. With only a number, the
      // DDD is left out and DDDCOM is not set.
      if (r.getFieldValue("DDD") != null && r.getFieldValue("NRTEL") != null) {
        this.dadosCadastrais.put("DDDCOM", r.asBigDecimal("DDD"));
        this.dadosCadastrais.put("FONECOM", StringUtils.trim(StringUtils.formataTelefone3(r.asBigDecimal("DDD") + String.valueOf(r.asBigDecimal("NRTEL")))));
      } else if (r.getFieldValue("NRTEL") != null) {
        this.dadosCadastrais.put("FONECOM", StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("NRTEL")))));
      }
      if (r.getFieldValue("NRFAX") != null) {
        this.dadosCadastrais.put("NRFAX", StringUtils.trim(StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("NRFAX")))));
      }
      this.dadosCadastrais.put("HOMEPAGE", "http://" + r.getFieldValue("HOME").toLowerCase());
    }


    public void extractL010105(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "DATAFUND", r.asTimestampSerasa("DATAFUND"));
      this.dadosCadastrais.put("RAMOATV", StringUtils.trim(r.getFieldValue("RAMOATV")));
      this.dadosCadastrais.put("NROFILIAIS", r.asBigDecimal("QTFIL"));
      this.dadosCadastrais.put("CNAE", r.asBigDecimal("CNAE"));
      this.dadosCadastrais.put("DATACNPJ", r.asTimestampSerasa("DATACNPJ"));
      this.dadosCadastrais.put("CODSERASA", StringUtils.trim(r.getFieldValue("CDSA")));
      this.dadosCadastrais.put("NUMEMPREGADOS", r.asBigDecimalOrZero("NREMP"));
      this.dadosCadastrais.put("PERCIMPORT", r.asBigDecimalOrZero("PCCOMPRA"));
      this.dadosCadastrais.put("PERCEXPORT", r.asBigDecimalOrZero("PCVENDAS"));
    }


    public void extractL010106(Row r) {
      // Each branch name is appended, e.g. "Centro" then "Sul" give "Centro, Sul", and FILIAIS is
      // rewritten with the whole list each time. A row without a name changes nothing.
      if (r.getFieldValue("NMFIL") != null) {
        if (this.filiais == null) {
          this.filiais = r.getFieldValue("NMFIL");
        } else {
          this.filiais = this.filiais + ", " + r.getFieldValue("NMFIL");
        }
        this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "FILIAIS", this.filiais);
      }
    }


    public void extractL010108(Row r) {
      this.relato = this.addOnMap(this.relato, "DATAULTATCS", r.asTimestampSerasa("DATAULTATCS"));
      this.relato.put("VRCAPSOCCS", StringUtils.trim(r.getFieldValue("VRCAPSOCCS")));
      this.relato.put("VRCAPREACS", StringUtils.trim(r.getFieldValue("VRCAPREACS")));
      this.relato.put("VRCAPAUTCS", StringUtils.trim(r.getFieldValue("VRCAPAUTCS")));
      this.relato.put("DESCDNACS", StringUtils.trim(r.getFieldValue("DESCDNACS")));
      this.relato.put("DESCDCRAOCS", StringUtils.trim(r.getFieldValue("DESCDCRAOCS")));
      this.relato.put("DESCPARCS", StringUtils.trim(r.getFieldValue("DESCPARCS")));
      // A TIPRETCS of "4" is stored as "N"; any other value, null included, is stored as "S".
      this.relato.put("TIPRETCS", "4".equals(r.getFieldValue("TIPRETCS")) ? "N" : "S");
    }


    /**
     * Each row is one partner, appended to quadroSocietario in file order.
     */
    public void extractL010109(Row r) {
      Map<String, Object> socios = null;
      socios = this.addOnMap(socios, "TIPPESSOA", StringUtils.trim(r.getFieldValue("IDENTCS")));
      String cpfCnpj = r.getFieldValue("CNPJCPFCS");
      // Only for IDENTCS "J" is the number rebuilt: its last 8 characters, then "0001" when
      // CNPJSEQCS is zero or missing (else the sequence's numeric text), then DIGCPFCS. E.g.
      // "00012345678" with sequence 0 and digits "95" gives "12345678000195" before formatting.
      if ("J".equals(r.getFieldValue("IDENTCS"))) {
        cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
        if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQCS")) == 0) {
          cpfCnpj = cpfCnpj + "0001";
        } else {
          cpfCnpj = cpfCnpj + r.asBigDecimalOrZero("CNPJSEQCS");
        }
      }
      cpfCnpj = cpfCnpj + r.getFieldValue("DIGCPFCS");
      socios.put("CPFCNPJ", StringUtils.formataCgcCpf(cpfCnpj));
      socios.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQCS")));
      socios.put("DIGCPFCNPJ", StringUtils.trim(r.getFieldValue("DIGCPFCS")));
      socios.put("SOCIOS", StringUtils.trim(r.getFieldValue("NOMESOCIOCS")));
      socios.put("NACIONALIDADE", StringUtils.trim(r.getFieldValue("NACIONALCS")));
      socios.put("PERCENTUAL", r.asBigDecimalOrZero("PERCAPCS"));
      socios.put("DHADMISSAO", r.asTimestampSerasa("DATAENTRACS"));
      socios.put("RESTRICAOSOCIO", StringUtils.trim(r.getFieldValue("RESTRISOCIOX")));
      socios.put("PERCENTUALVOTANTE", r.asBigDecimalOrZero("PERVOTCS"));
      socios.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRF")));
      socios.put("CODIGOSERASA", StringUtils.trim(r.getFieldValue("CDSASOCIO")));
      this.quadroSocietario = this.addOnCollection(this.quadroSocietario, socios);
    }


    public void extractL010111(Row r) {
      Map<String, Object> administracao = null;
      String cpfCnpj = r.getFieldValue("CNPJCPFADM");
      // Unlike extractL010109, every type other than "F" gets the rebuilt number here: last 8
      // characters, then "0001" or the sequence, then the digits.
      if (!"F".equals(r.getFieldValue("IDENTADM"))) {
        cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
        if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQADM")) == 0) {
          cpfCnpj = cpfCnpj + "0001";
        } else {
          cpfCnpj = cpfCnpj + r.asBigDecimalOrZero("CNPJSEQADM");
        }
      }
      cpfCnpj = cpfCnpj + r.getFieldValue("DIGCPFADM");
      administracao = this.addOnMap(administracao, "TIPPESSOA", StringUtils.trim(r.getFieldValue("IDENTADM")));
      administracao.put("CPFCNPJ", StringUtils.formataCgcCpf(cpfCnpj));
      administracao.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQADM")));
      administracao.put("DIGCPFCNPJ", StringUtils.trim(r.getFieldValue("DIGCPFADM")));
      administracao.put("NOME", StringUtils.trim(r.getFieldValue("NOMEADM")));
      administracao.put("CARGO", StringUtils.trim(r.getFieldValue("CARGOADM")));
      administracao.put("NACIONALIDADE", StringUtils.trim(r.getFieldValue("NACIONALADM")));
      administracao.put("ESTADOCIVIL", StringUtils.trim(r.getFieldValue("ESTCIVILADM")));
      administracao.put("DTINIMANDATO", r.asTimestampSerasa("DATAINIMANDATOADM"));
      administracao.put("DTFIMMANDATO", r.asTimestampSerasa("DATAFIMMANDATOADM"));
      administracao.put("RESTRICAO", StringUtils.trim(r.getFieldValue("RESTRIADMIX")));
      administracao.put("CARGOADMIX", StringUtils.trim(r.getFieldValue("CARGOADMIX")));
      administracao.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRF")));
      administracao.put("DTADMISSAO", r.asTimestampSerasa("DATAENTRAADM"));
      // MANDATO is "Indet." unless both mandate dates are read. With both, it becomes "start -
      // end" in dd/MM/yyyy, e.g. "01/01/2019 - 31/12/2022".
      String mandato = "Indet.";
      if (r.asTimestampSerasa("DATAINIMANDATOADM") != null && r.asTimestampSerasa("DATAFIMMANDATOADM") != null) {
        String inicio = DDMMYYYY.format(r.asTimestampSerasa("DATAINIMANDATOADM"));
        String fim = DDMMYYYY.format(r.asTimestampSerasa("DATAFIMMANDATOADM"));
        mandato = inicio + " - " + fim;
      }
      administracao.put("MANDATO", mandato);
      this.quadroAdministrativo = this.addOnCollection(this.quadroAdministrativo, administracao);
    }


    /**
     * Stores nothing by itself; it only sets the participated company that following
     * extractL010114 rows copy. A participant row before any such row therefore carries nulls for
     * those two keys.
     */
    public void extractL010113(Row r) {
      // Drops the first character of the number, then appends "0001" when the sequence is zero
      // (else the sequence's numeric text), then the trimmed digits.
      this.cnpjParticipada = StringUtils.trim(r.getFieldValue("CNPJCPFPADA").substring(1, StringUtils.trim(r.getFieldValue("CNPJCPFPADA")).length()));
      if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQPADA")) == 0) {
        this.cnpjParticipada += "0001";
      } else {
        this.cnpjParticipada += r.asBigDecimalOrZero("CNPJSEQPADA");
      }
      this.cnpjParticipada += StringUtils.trim(r.getFieldValue("DIGPADA"));
      this.empresaParticipada = StringUtils.trim(r.getFieldValue("EMPLIGPADA"));
    }


    public void extractL010114(Row r) {
      Map<String, Object> participacao = null;
      // Drops the first character, then applies the same rebuild as extractL010111 for every type
      // other than "F".
      String cpfCnpj = r.getFieldValue("CNPJCPFPANTE").substring(1, r.getFieldValue("CNPJCPFPANTE").length());
      if (!"F".equals(r.getFieldValue("IDENTPANTE"))) {
        cpfCnpj = cpfCnpj.substring(cpfCnpj.length() - 8);
        if (BigDecimal.ZERO.compareTo(r.asBigDecimalOrZero("CNPJSEQPANTE")) == 0) {
          cpfCnpj = cpfCnpj + "0001";
        } else {
          cpfCnpj = cpfCnpj + r.asBigDecimalOrZero("CNPJSEQPANTE");
        }
      }
      cpfCnpj = cpfCnpj + r.getFieldValue("DIGPANTE");
      participacao = this.addOnMap(participacao, "NOMEPARTICIPANTE", StringUtils.trim(r.getFieldValue("NMANPANTE")));
      participacao.put("VINCULOPARTICIPANTE", StringUtils.trim(r.getFieldValue("VINCULOPANTE")));
      participacao.put("CODEMBRATEL", StringUtils.trim(r.getFieldValue("CDEBPANTE")));
      participacao.put("MUNICIPIO", StringUtils.trim(r.getFieldValue("CDEBDESCRPANTE")));
      participacao.put("UF", StringUtils.trim(r.getFieldValue("CDEBUFPANTE")));
      // PERCAPPANTE, read as zero when missing, is divided by BigDecimalUtil.CEM_VALUE before it
      // is stored.
      participacao.put("PERCENTUAL", r.asBigDecimalOrZero("PERCAPPANTE").divide(BigDecimalUtil.CEM_VALUE));
      participacao.put("RESTRICAO", StringUtils.trim(r.getFieldValue("RESTRIPANTEX")));
      participacao.put("CNPJCPF", StringUtils.formataCgcCpf(cpfCnpj));
      participacao.put("SEQCNPJ", StringUtils.trim(r.getFieldValue("CNPJSEQPANTE")));
      participacao.put("DIGCNPJ", StringUtils.trim(r.getFieldValue("DIGPANTE")));
      participacao.put("TIPOPESSOA", StringUtils.trim(r.getFieldValue("IDENTPANTE")));
      participacao.put("SITUACAORF", StringUtils.trim(r.getFieldValue("CDSITRFPANTE")));
      participacao.put("CNPJCPFPARTICIPADA", StringUtils.formataCgcCpf(this.cnpjParticipada));
      participacao.put("EMPRESAPARTICIPADA", this.empresaParticipada);
      this.participacoes = this.addOnCollection(this.participacoes, participacao);
    }

    public void extractL010116(Row r) {
      Map<String, Object> antec = null;
      antec = this.addOnMap(antec, "RAZAOANTEC", StringUtils.trim(r.getFieldValue("RAZAOANTEC")));
      antec.put("DTMTANTEC", r.asTimestampSerasa("DTMTANTEC"));
      this.antecessor = this.addOnCollection(this.antecessor, antec);
    }

    /**
     * Both extractL070101 and extractL070109 write DHRISKSCO and FATORRISKSCO, so whichever row is
     * handled last wins. Here DHRISKSCO is text: DATA passed through DDMMYYYY_HHMMSS, with HORA
     * appended after a space.
     */
    public void extractL070101(Row r) {
      String dataRiskSco = (DDMMYYYY_HHMMSS.format(r.getFieldValue("DATA")) + " " + r.getFieldValue("HORA"));
      this.relato = this.addOnMap(this.relato, "DHRISKSCO", dataRiskSco);
      this.relato.put("FATORRISKSCO", r.asBigDecimal("FATOR"));
    }


    public void extractL070109(Row r) throws ParseException {
      // DATA and HORA are concatenated and parsed as yyyyMMddHHmmss, e.g. "20190315" and "143000"
      // give 15/03/2019 14:30:00. Malformed text throws ParseException, which aborts the whole
      // processing.
      String dataHora = r.getFieldValue("DATA") + r.getFieldValue("HORA");
      this.relato = this.addOnMap(this.relato, "DHRISKSCO", this.montaFieldDataHora(dataHora));
      this.relato.put("FATORRISKSCO", r.asBigDecimal("FATOR"));
    }


    public void extractL300202(Row r) {
      this.relato = this.addOnMap(this.relato, "VLFATP", r.asBigDecimalOrZero("VLFATP"));
      this.relato.put("FATPRESPONTOS", r.asBigDecimalOrZero("PONTOS"));
      this.relato.put("FATPRESFAIXADE", r.asBigDecimalOrZero("FAIXADE"));
      this.relato.put("FATPRESFAIXAATE", r.asBigDecimalOrZero("FAIXAATE"));
    }


    public void extractL300203(Row r) {
      this.relato = this.addOnMap(this.relato, "FATPRESFRASENCALC", StringUtils.trim(r.getFieldValue("FRASENAOCALC")));
    }


    public void extractL300299(Row r) {
      this.relato = this.addOnMap(this.relato, "FATPRESMSG", StringUtils.trim(r.getFieldValue("FRASEMSG")));
    }


    public void extractL560102(Row r) throws ParseException {
      // The calculation time uses the same concatenate-and-parse step as extractL070109.
      String dataHora = r.getFieldValue("DATACALCULO") + r.getFieldValue("HORACALCULO");
      this.relato = this.addOnMap(this.relato, "LIMCREDDHCALCULO", this.montaFieldDataHora(dataHora));
      this.relato.put("LIMCREDVALOR", r.asBigDecimalOrZero("VALORLIMITE"));
      this.relato.put("LIMCREDOBS", StringUtils.trim(r.getFieldValue("OBSERVACAO")));
    }


    /**
     * Overwrites any LIMCREDOBS set by extractL560102, so the last observation row wins.
     */
    public void extractL560104(Row r) {
      this.relato = this.addOnMap(this.relato, "LIMCREDOBS", StringUtils.trim(r.getFieldValue("OBSERVACAO")));
    }


    public void extractL020101(Row r) {
      Map<String, Object> fornecedores = null;
      fornecedores = this.addOnMap(fornecedores, "NOMEFORNECEDOR", StringUtils.trim(r.getFieldValue("NMFORNEC")));
      fornecedores.put("CNPJ", StringUtils.trim(r.getFieldValue("NRCNPJ")));
      this.princFornecedores = this.addOnCollection(this.princFornecedores, fornecedores);
    }


    public void extractL020103(Row r) {
      Map<String, Object> relacFornecedores = null;
      relacFornecedores = this.addOnMap(relacFornecedores, "DESCRPERIODO", StringUtils.trim(r.getFieldValue("DESREL")));
      relacFornecedores.put("QUANTIDADE", r.asBigDecimalOrZero("QTDREL"));
      this.relacinamentoFornecedor = this.addOnCollection(this.relacinamentoFornecedor, relacFornecedores);
    }


    public void extractL030101(Row r) {
      Map<String, Object> consultas = null;
      // The two-digit year gets "20" prefixed, e.g. "19" becomes "2019".
      consultas = this.addOnMap(consultas, "ANOCONS", "20" + StringUtils.trim(r.getFieldValue("ANOCONS")));
      consultas.put("MESCONS", StringUtils.trim(r.getFieldValue("MESCONS")));
      consultas.put("MESDESCOM", StringUtils.trim(r.getFieldValue("MESDESCOM")));
      consultas.put("QTDCONS", StringUtils.trim(r.getFieldValue("QTDCONS")));
      consultas.put("QTDBCOCONS", StringUtils.trim(r.getFieldValue("QTDBCOCONS")));
      consultas.put("INDBCOEMP", StringUtils.trim(r.getFieldValue("INDBCOEMP")));
      this.registrosConsultas = this.addOnCollection(this.registrosConsultas, consultas);
    }


    public void extractL030303(Row r) {
      Map<String, Object> ultConsultas = null;
      ultConsultas = this.addOnMap(ultConsultas, "DATACONS", r.asTimestampSerasa("DTCONS"));
      ultConsultas.put("RAZAOSOCIAL", StringUtils.trim(r.getFieldValue("RZSCCONS")));
      ultConsultas.put("QUANTIDADE", r.asBigDecimal("QTDECONS"));
      // CNPJCONS joins the three raw, untrimmed parts before formatting.
      String cpfCnpj = r.getFieldValue("CNPJCONS") + r.getFieldValue("FILIALCONS") + r.getFieldValue("DIGCONS");
      ultConsultas.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
      this.ultimasConsultas = this.addOnCollection(this.ultimasConsultas, ultConsultas);
    }


    /**
     * Same mapping as extractL030303, into the same ultimasConsultas collection, so both record
     * types form a single list.
     */
    public void extractL030304(Row r) {
      Map<String, Object> ultConsultas = null;
      ultConsultas = this.addOnMap(ultConsultas, "DATACONS", r.asTimestampSerasa("DTCONS"));
      ultConsultas.put("RAZAOSOCIAL", StringUtils.trim(r.getFieldValue("RZSCCONS")));
      ultConsultas.put("QUANTIDADE", r.asBigDecimal("QTDECONS"));
      String cpfCnpj = r.getFieldValue("CNPJCONS") + r.getFieldValue("FILIALCONS") + r.getFieldValue("DIGCONS");
      ultConsultas.put("CNPJCONS", StringUtils.formataCgcCpf(cpfCnpj));
      this.ultimasConsultas = this.addOnCollection(this.ultimasConsultas, ultConsultas);
    }


    public void extractL030103(Row r) {
      // Alert phrases accumulate, joined by a space, e.g. "A" then "B" give "A B". DATAALERTA
      // keeps only the last row's date.
      this.relato = this.concatOnMap(this.relato, "FRASEALERTA", StringUtils.trim(r.getFieldValue("FRASEALERTA")), " ");
      this.relato.put("DATAALERTA", r.asTimestampSerasa("DATAALERTA"));
    }


    public void extractL110101(Row r) {
      this.relato = this.addOnMap(this.relato, "IDPJPONTUACAO", r.getFieldValue("IDPJPONTUACAO"));
      this.relato.put("IDPJMENSPROD", StringUtils.trim(r.getFieldValue("IDPJMENSPROD")));
    }


    /**
     * IDPJFRASE is replaced, not appended, by extractL110102, extractL110103 and extractL110199,
     * so the last row handled wins. Only extractL110103 trims the value.
     */
    public void extractL110102(Row r) {
      this.relato = this.addOnMap(this.relato, "IDPJFRASE", r.getFieldValue("IDPJFRASE"));
    }


    public void extractL110103(Row r) {
      this.relato = this.addOnMap(this.relato, "IDPJFRASE", StringUtils.trim(r.getFieldValue("IDPJFRASE")));
    }


    public void extractL110199(Row r) {
      this.relato = this.addOnMap(this.relato, "IDPJFRASE", r.getFieldValue("IDPJFRASE"));
      this.relato.put("IDPJVISAO", StringUtils.trim(r.getFieldValue("IDPJVISAO")));
    }


    /**
     * Rows are grouped by "MES1PRF/ANO1PRF" text. The first row for a month creates its line, and
     * each row adds one column, e.g. three rows for "03/19" give one line with three groups and a
     * total of their values.
     */
    public void extractL020105(Row r) {
      String mes = r.getFieldValue("MES1PRF") + "/" + r.getFieldValue("ANO1PRF");
      if (this.histPagamentoValores == null) {
        this.histPagamentoValores = new HashMap<String, ProcessadorSerasa.LinhaHistoricoPagamento>();
      }
      LinhaHistoricoPagamento linha = this.histPagamentoValores.get(mes);
      if (linha == null) {
        linha = new LinhaHistoricoPagamento(false);
        linha.mes = mes;
        this.histPagamentoValores.put(mes, linha);
      }
      linha.addColumn(r.getFieldValue("DESPER"), r.asBigDecimalOrZero("VAL"), r.asBigDecimalOrZero("PER"));
    }


    public void extractL020108(Row r) {
      // All quantity rows feed one line created on first use. Its isQuantidade is true, so no
      // total is summed.
      if (this.histPagamentoQtdTitulos == null) {
        this.histPagamentoQtdTitulos = new LinhaHistoricoPagamento(true);
      }
      this.histPagamentoQtdTitulos.addColumn(r.getFieldValue("DESHIS"), r.asBigDecimalOrZero("QTDHIS"), r.asBigDecimalOrZero("PERHIS"));
    }


    public void extractL020106(Row r) {
      Map<String, Object> evolucaoComprFornec = null;
      evolucaoComprFornec = this.addOnMap(evolucaoComprFornec, "ANOEVO", r.asBigDecimal("ANOEVO"));
      evolucaoComprFornec.put("MESEVO", r.asBigDecimal("MESEVO"));
      evolucaoComprFornec.put("DESCRICAOMES", StringUtils.trim(r.getFieldValue("MESDESE")));
      evolucaoComprFornec.put("VENCIDOS", r.asBigDecimal("VENC"));
      evolucaoComprFornec.put("AVENCER", r.asBigDecimal("AVENC"));
      // MESANO joins the raw month description and the year's numeric text with "/".
      evolucaoComprFornec.put("MESANO", r.getFieldValue("MESDESE") + "/" + String.valueOf(r.asBigDecimal("ANOEVO")));
      this.evolucaoCompromFornecedor = this.addOnCollection(this.evolucaoCompromFornecedor, evolucaoComprFornec);
    }


    public void extractL020107(Row r) {
      Map<String, Object> refNegocios = null;
      refNegocios = this.addOnMap(refNegocios, "DESCRICAO", StringUtils.trim(r.getFieldValue("POTENC")));
      refNegocios.put("DTPOTENCIAL", r.asTimestampSerasa("AAAAMMDD"));
      refNegocios.put("VALORPOTENCIAL", r.asBigDecimal("VRPOT"));
      refNegocios.put("MEDIAPOTENCIAL", r.asBigDecimal("MEDPOT"));
      this.referenciaisNegocios = this.addOnCollection(this.referenciaisNegocios, refNegocios);
    }


    public void extractL040101(Row r) {
      Map<String, Object> pendencias = null;
      pendencias = this.addOnMap(pendencias, "QTDPENDENCIA", StringUtils.trim(r.getFieldValue("QTDEOCOR")));
      pendencias.put("QTDULTOCOR", StringUtils.trim(r.getFieldValue("ULTOCOR")));
      pendencias.put("DTOCORRENCIA", r.asTimestampSerasa("DATAPEF"));
      pendencias.put("DESCRICAO", StringUtils.trim(r.getFieldValue("TITULOPEF")));
      pendencias.put("AVALISTA", StringUtils.trim(r.getFieldValue("AVALPEF")));
      pendencias.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      pendencias.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRA")));
      pendencias.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
      pendencias.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
      pendencias.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
      pendencias.put("PRACA", StringUtils.trim(r.getFieldValue("PRACAPEF")));
      pendencias.put("DISTRITO", StringUtils.trim(r.getFieldValue("DISTRPEF")));
      pendencias.put("VARA", StringUtils.trim(r.getFieldValue("VARAPEF")));
      pendencias.put("DATASUBJUDICE", r.asTimestampSerasa("DATASUBPEF"));
      pendencias.put("PROCESSO", StringUtils.trim(r.getFieldValue("PROCPEF")));
      pendencias.put("NATUREZA", StringUtils.trim(r.getFieldValue("CDNATUPEF")));
      pendencias.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
      pendencias.put("VALORTOTAL", r.asBigDecimal("QTDEVALO"));
      this.peFin = this.addOnCollection(this.peFin, pendencias);
    }


    public void extractL040102(Row r) {
      Map<String, Object> pendencias = null;
      pendencias = this.addOnMap(pendencias, "QTDREFERENCIA", StringUtils.trim(r.getFieldValue("QTDEOCOR")));
      pendencias.put("QTDULTOCOR", StringUtils.trim(r.getFieldValue("ULTOCOR")));
      pendencias.put("DTOCORRENCIA", r.asTimestampSerasa("DATAREF"));
      pendencias.put("DESCRICAO", StringUtils.trim(r.getFieldValue("TITULOREF")));
      pendencias.put("AVALISTA", StringUtils.trim(r.getFieldValue("AVALREF")));
      pendencias.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      pendencias.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRA")));
      pendencias.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
      pendencias.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
      pendencias.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
      pendencias.put("PRACA", StringUtils.trim(r.getFieldValue("PRACAREF")));
      pendencias.put("DISTRITO", StringUtils.trim(r.getFieldValue("DISTRREF")));
      pendencias.put("VARA", StringUtils.trim(r.getFieldValue("VARAREF")));
      pendencias.put("DATASUBJUDICE", r.asTimestampSerasa("DATASUBREF"));
      pendencias.put("PROCESSO", StringUtils.trim(r.getFieldValue("PROCREF")));
      pendencias.put("NATUREZA", StringUtils.trim(r.getFieldValue("CDNATUREF")));
      pendencias.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
      pendencias.put("VALORTOTAL", r.asBigDecimal("QTDEVALO"));
      this.reFin = this.addOnCollection(this.reFin, pendencias);
    }


    public void extractL530101(Row r) {
      this.relato = this.addOnMap(this.relato, "IRCPONTUACAO", r.asBigDecimal("PONTUACAO"));
      this.relato.put("IRCCLASSE", StringUtils.trim(r.getFieldValue("CLASSE")));
      this.relato.put("IRCINTERPRETACAO", StringUtils.trim(r.getFieldValue("INTERPRETACAO")));
    }


    public void extractL530199(Row r) {
      this.relato = this.addOnMap(this.relato, "IRCCODMENSAGEM", r.asBigDecimal("CDMENSAGEM"));
      this.relato.put("IRCMENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
    }


    public void extractL301001(Row r) {
      this.relato = this.addOnMap(this.relato, "IRMVALOR", StringUtils.trim(r.getFieldValue("INDICE")));
      this.relato.put("IRMFRASE", StringUtils.trim(r.getFieldValue("FRASEIRM")));
      this.relato.put("IRMDTATUALIZACAO", r.asTimestampSerasa("DTATUALIZA"));
    }


    public void extractL090101(Row r) {
      this.relato = this.addOnMap(this.relato, "RCSFATOR", r.getFieldValue("RCSFATOR"));
      this.relato.put("RCSPRINY", r.asBigDecimal("PRINY"));
    }


    public void extractL090199(Row r) {
      this.relato = this.addOnMap(this.relato, "RCSMSGFRASE", StringUtils.trim(r.getFieldValue("RCSMSGFRASE")));
    }


    public void extractL907002(Row r) {
      Map<String, Object> totais = null;
      totais = this.addOnMap(totais, "ANOCONS", StringUtils.trim(r.getFieldValue("ANOCONS")));
      totais.put("MESCONS", StringUtils.trim(r.getFieldValue("MESCONS")));
      totais.put("MESDESCR", StringUtils.trim(r.getFieldValue("MESDESCR")));
      totais.put("QTDCONS", StringUtils.trim(r.getFieldValue("QTDCONS")));
      this.totConsMes = this.addOnCollection(this.totConsMes, totais);
    }


    public void extractL907001(Row r) {
      Map<String, Object> consultas = null;
      consultas = this.addOnMap(consultas, "DATCON", StringUtils.trim(r.getFieldValue("DATCON")));
      consultas.put("HORCON", StringUtils.trim(r.getFieldValue("HORCON")));
      consultas.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
      consultas.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      consultas.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      consultas.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
      consultas.put("QTCONS", StringUtils.trim(r.getFieldValue("QTCONS")));
      this.registroConsultaSPC = this.addOnCollection(this.registroConsultaSPC, consultas);
    }


    /**
     * Begins a new entry. A pending entry that never reached extractL901003 is stored first, then
     * a fresh map replaces it.
     */
    public void extractL901001(Row r) {
      if (this.anotacoes != null)
        this.anotacoesSPC = this.addOnCollection(this.anotacoesSPC, this.anotacoes);
      this.anotacoes = null;
      this.anotacoes = this.addOnMap(this.anotacoes, "DATINC", r.asTimestampSerasa("DATINC"));
      this.anotacoes.put("DATVEN", r.asTimestampSerasa("DATVEN"));
      this.anotacoes.put("TPOPER", StringUtils.trim(r.getFieldValue("TPOPER")));
      this.anotacoes.put("NUMCON", StringUtils.trim(r.getFieldValue("NUMCON")));
      this.anotacoes.put("VLRDEB", r.asBigDecimal("VLRDEB"));
      this.anotacoes.put("NOMASS", StringUtils.trim(r.getFieldValue("NOMASS")));
    }


    /**
     * Adds to the pending entry, or starts a new one when none is pending.
     */
    public void extractL901002(Row r) {
      this.anotacoes = this.addOnMap(this.anotacoes, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      this.anotacoes.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      this.anotacoes.put("NOMCON", StringUtils.trim(r.getFieldValue("NOMCON")));
      this.anotacoes.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
    }


    /**
     * Completes the pending entry with its totals, stores it and clears the working field.
     */
    public void extractL901003(Row r) {
      this.anotacoes = this.addOnMap(this.anotacoes, "QTDOCOR", r.asBigDecimal("QTDOCOR"));
      this.anotacoes.put("TOTDEB", r.asBigDecimal("TOTDEB"));
      this.anotacoesSPC = this.addOnCollection(this.anotacoesSPC, this.anotacoes);
      this.anotacoes = null;
    }


    /**
     * A message row becomes its own entry and is stored at once; the working field keeps pointing
     * at it.
     */
    public void extractL911199(Row r) {
      this.anotacoes = null;
      this.anotacoes = this.addOnMap(this.anotacoes, "MENSAGEM", StringUtils.trim(r.getFieldValue("MENSAGEM")));
      this.anotacoesSPC = this.addOnCollection(this.anotacoesSPC, this.anotacoes);
    }


    public void extractL040201(Row r) {
      Map<String, Object> grafia = null;
      grafia = this.addOnMap(grafia, "NOME", StringUtils.trim(r.getFieldValue("GRAFIA")));
      this.grafias = this.addOnCollection(this.grafias, grafia);
    }


    public void extractL040202(Row r) {
      Map<String, Object> resumo = null;
      resumo = this.addOnMap(resumo, "QTDRESUMO", r.asBigDecimal("QTDERES"));
      resumo.put("GRUPORESUMO", StringUtils.trim(r.getFieldValue("DISC")));
      resumo.put("DESCRMESINI", StringUtils.trim(r.getFieldValue("MESIDES")));
      resumo.put("MESINI", StringUtils.trim(r.getFieldValue("MESI")));
      resumo.put("ANOINI", StringUtils.trim(r.getFieldValue("ANOI")));
      resumo.put("DESCRMESFIM", StringUtils.trim(r.getFieldValue("MESFDES")));
      resumo.put("MESFIM", StringUtils.trim(r.getFieldValue("MESF")));
      resumo.put("ANOFIM", StringUtils.trim(r.getFieldValue("ANOF")));
      resumo.put("MOEDA", StringUtils.trim(r.getFieldValue("MOED")));
      resumo.put("VALOR", r.asBigDecimal("VALO"));
      resumo.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIG")));
      resumo.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGPR")));
      resumo.put("VALORTOTAL", StringUtils.trim(r.getFieldValue("TOTALRES")));
      resumo.put("NATUREZA", StringUtils.trim(r.getFieldValue("NATUREZA")));
      // PERIODO is built from the raw, untrimmed fields as "MESIDES/ANOI - MESFDES/ANOF".
      String periodo = r.getFieldValue("MESIDES") + "/" + r.getFieldValue("ANOI") + " - " + r.getFieldValue("MESFDES") + "/" + r.getFieldValue("ANOF");
      resumo.put("PERIODO", periodo);
      this.resumos = this.addOnCollection(this.resumos, resumo);
    }


    public void extractL040301(Row r) {
      Map<String, Object> protesto = null;
      protesto = this.addOnMap(protesto, "QTDPROTESTO", StringUtils.trim(r.getFieldValue("OCORPROT")));
      protesto.put("DATAPROTESTO", r.asTimestampSerasa("DATAPROT"));
      protesto.put("MOEDA", StringUtils.trim(r.getFieldValue("MOEDPROT")));
      protesto.put("VALOR", r.asBigDecimal("VALOPROT"));
      protesto.put("CARTORIO", StringUtils.trim(r.getFieldValue("CART")));
      protesto.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDAPROT")));
      protesto.put("UF", StringUtils.trim(r.getFieldValue("UFPROT")));
      protesto.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
      protesto.put("PRACASUBJUDICE", StringUtils.trim(r.getFieldValue("PRACAPRO")));
      protesto.put("DISTRITOSUBJUDICE", StringUtils.trim(r.getFieldValue("DISTRPRO")));
      protesto.put("VARASUBJUDICE", StringUtils.trim(r.getFieldValue("VARAPRO")));
      protesto.put("PROCESSOSUBJUDICE", StringUtils.trim(r.getFieldValue("PROCPRO")));
      protesto.put("CODNATUREZA", StringUtils.trim(r.getFieldValue("CDNATUPRO")));
      protesto.put("TIPCARTAANUENCIA", StringUtils.trim(r.getFieldValue("TPANUEPROT")));
      protesto.put("DTRECEBANUENCIA", r.asTimestampSerasa("DTANUEPROT"));
      protesto.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
      // CIDUFPROT joins the raw city and UF fields, so any padding in them is kept.
      String cidadeUF = r.getFieldValue("CIDAPROT") + "/" + r.getFieldValue("UFPROT");
      protesto.put("CIDUFPROT", cidadeUF);
      this.protestos = this.addOnCollection(this.protestos, protesto);
    }


    public void extractL040401(Row r) {
      Map<String, Object> acaoJudicial = null;
      acaoJudicial = this.addOnMap(acaoJudicial, "QTDACOES", StringUtils.trim(r.getFieldValue("OCORACAO")));
      acaoJudicial.put("DATAACAO", r.asTimestampSerasa("DATAACAO"));
      acaoJudicial.put("NATUREZA", StringUtils.trim(r.getFieldValue("NATU")));
      // AVALISTA is "N" when getEmptyAsNull returns null for the field; otherwise it is the raw,
      // untrimmed value.
      acaoJudicial.put("AVALISTA", StringUtils.getEmptyAsNull(r.getFieldValue("AVALACAO")) == null ? "N" : r.getFieldValue("AVALACAO"));
      acaoJudicial.put("MOEDA", StringUtils.trim(r.getFieldValue("MOEDACAO")));
      acaoJudicial.put("VALOR", StringUtils.trim(r.getFieldValue("VALOACAO")));
      acaoJudicial.put("DISTRITO", StringUtils.trim(r.getFieldValue("DIST")));
      acaoJudicial.put("VARA", StringUtils.trim(r.getFieldValue("VARAACAO")));
      acaoJudicial.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDAACAO")));
      acaoJudicial.put("UF", StringUtils.trim(r.getFieldValue("UFACAO")));
      acaoJudicial.put("MSGSUBJUDICE", StringUtils.trim(r.getFieldValue("MSGSUBJUDICE")));
      acaoJudicial.put("PRACASUBJUDICE", StringUtils.trim(r.getFieldValue("PRACAACO")));
      acaoJudicial.put("DISTRITOSUBJUDICE", StringUtils.trim(r.getFieldValue("DISTRACO")));
      acaoJudicial.put("VARASUBJUDICE", StringUtils.trim(r.getFieldValue("VARAACO")));
      acaoJudicial.put("DATASUBJUDICE", r.asTimestampSerasa("DATAACO"));
      acaoJudicial.put("PROCESSOSUBJUDICE", StringUtils.trim(r.getFieldValue("PROCACO")));
      acaoJudicial.put("CODNATUREZA", StringUtils.trim(r.getFieldValue("CDNATUACO")));
      acaoJudicial.put("MSGSUBJUDICE2", StringUtils.trim(r.getFieldValue("MSGSUBJUD")));
      String cidadeUF = r.getFieldValue("CIDAACAO") + "/" + r.getFieldValue("UFACAO");
      acaoJudicial.put("CIDUFACAO", cidadeUF);
      this.acoesJudiciais = this.addOnCollection(this.acoesJudiciais, acaoJudicial);
    }



    public void extractL571001(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "INSCRICAOESTADUAL", StringUtils.trim(r.getFieldValue("INSCRICAOESTADUAL")));
    }


    public void extractB001(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "NOME", StringUtils.trim(r.getFieldValue("GRAFIA")));
      this.dadosCadastrais.put("RG", StringUtils.trim(r.getFieldValue("RG")));
      this.dadosCadastrais.put("DATANASC", r.asTimestampSerasa("DATANASC"));
      this.dadosCadastrais.put("SITCPF", StringUtils.trim(r.getFieldValue("NOVASITUACAO")));
    }



    public void extractB002(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "NOMEMAE", StringUtils.trim(r.getFieldValue("NOMEMAE")));
      this.dadosCadastrais.put("SEXO", StringUtils.trim(r.getFieldValue("SEXO")));
      this.dadosCadastrais.put("TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
      this.dadosCadastrais.put("EMISRG", StringUtils.trim(r.getFieldValue("ORGAOEMIS")));
      this.dadosCadastrais.put("DTRG", r.asTimestampSerasa("DATAEMIS"));
      this.dadosCadastrais.put("UFRG", StringUtils.trim(r.getFieldValue("UFEMISSOR")));
    }


    public void extractB003(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "ESTADOCIVIL", StringUtils.trim(r.getFieldValue("ESTADOCIVIL")));
      this.dadosCadastrais.put("NRODEPENDENTES", r.asBigDecimal("DEPEND"));
      this.dadosCadastrais.put("ESCOLARIDADE", StringUtils.trim(r.getFieldValue("ESCOLAR")));
      this.dadosCadastrais.put("MUNNASC", StringUtils.trim(r.getFieldValue("MUNNASC")));
      this.dadosCadastrais.put("UFNASC", StringUtils.trim(r.getFieldValue("UFNASC")));
      // CPFCONJUGE is formatted with type "F", and only when the field is present.
      if (r.getFieldValue("CPFCONJUGE") != null) {
        this.dadosCadastrais.put("CPFCONJUGE", StringUtils.formataCgcCpf("F", (String) r.getFieldValue("CPFCONJUGE")));
      }
      // Each phone is stored only when both its DDD and its number are present. The DDD is stored
      // as text here, whereas extractL010104 stores DDDCOM as a BigDecimal.
      if (r.getFieldValue("DDDRES") != null && r.getFieldValue("FONERES") != null) {
        this.dadosCadastrais.put("DDDRES",  String.valueOf(r.asBigDecimal("DDDRES")));
        this.dadosCadastrais.put("FONERES", StringUtils.formataTelefone3(r.asBigDecimal("DDDRES") + String.valueOf(r.asBigDecimal("FONERES"))));
      }
      if (r.getFieldValue("DDDCOML") != null && r.getFieldValue("FONECOML") != null) {
        this.dadosCadastrais.put("DDDCOM",  String.valueOf(r.asBigDecimal("DDDCOML")));
        this.dadosCadastrais.put("FONECOM", StringUtils.formataTelefone3(r.asBigDecimal("DDDCOML") + String.valueOf(r.asBigDecimal("FONECOML"))));
      }
      if (r.getFieldValue("DDDCEL") != null && r.getFieldValue("CELULAR") != null) {
        this.dadosCadastrais.put("DDDCEL",  String.valueOf(r.asBigDecimal("DDDCEL")));
        this.dadosCadastrais.put("CELULAR", StringUtils.formataTelefone3(r.asBigDecimal("DDDCEL") + String.valueOf(r.asBigDecimal("CELULAR"))));
      }
      this.dadosCadastrais.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
    }


    public void extractB004(Row r) {
      this.dadosCadastrais = this.addOnMap(this.dadosCadastrais, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
      this.dadosCadastrais.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
      this.dadosCadastrais.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      this.dadosCadastrais.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      this.dadosCadastrais.put("CEP", StringUtils.formataCep((String) r.getFieldValue("CEP")));
      // DTRESIDECIA is stored as dd/MM/yyyy text, not as a timestamp, and is left out when DESDE
      // is not read as a date.
      if (r.asTimestampSerasa("DESDE") != null) {
        this.dadosCadastrais.put("DTRESIDECIA", DDMMYYYY.format(r.asTimestampSerasa("DESDE")));
      }
    }


    public void extractB005(Row r) {
      this.bureau = this.addOnMap(this.bureau, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
      this.bureau.put("RENDA", StringUtils.trim(r.getFieldValue("RENDA")));
      this.bureau.put("CTSERIE", StringUtils.trim(r.getFieldValue("CTSERIE")));
      this.bureau.put("NUMCT", StringUtils.trim(r.getFieldValue("NUMCT")));
    }


    public void extractB006(Row r) {
      this.bureau = this.addOnMap(this.bureau, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
      // DTADMISSAO is kept as raw trimmed text, not as a date.
      this.bureau.put("DTADMISSAO", StringUtils.trim(r.getFieldValue("DESDE")));
      this.bureau.put("PROFISSAO", StringUtils.trim(r.getFieldValue("PROFISSAO")));
      this.bureau.put("CARGO", StringUtils.trim(r.getFieldValue("CARGO")));
    }


    public void extractB011(Row r) {
      this.bureau = this.addOnMap(this.bureau, "REFPESSOAL1", StringUtils.trim(r.getFieldValue("PESSOA1")));
      this.bureau.put("REFDDD1", StringUtils.trim(r.getFieldValue("DDD1")));
      this.bureau.put("REFFONE1", StringUtils.trim(r.getFieldValue("FONE1")));
      this.bureau.put("REFRAMAL1", StringUtils.trim(r.getFieldValue("RAMAL1")));
      this.bureau.put("REFPESSOAL2", StringUtils.trim(r.getFieldValue("PESSOA2")));
      this.bureau.put("REFDDD2", StringUtils.trim(r.getFieldValue("DDD2")));
      this.bureau.put("REFFONE2", StringUtils.trim(r.getFieldValue("FONE2")));
      this.bureau.put("REFRAMAL2", StringUtils.trim(r.getFieldValue("RAMAL2")));
    }


    public void extractB012(Row r) {
      Map<String, Object> refBancaria = null;
      refBancaria = this.addOnMap(refBancaria, "BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
      refBancaria.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
      refBancaria.put("CONTA", StringUtils.trim(r.getFieldValue("CONTA")));
      refBancaria.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
      refBancaria.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
      refBancaria.put("FONE", StringUtils.trim(r.getFieldValue("FONE")));
      refBancaria.put("DTABERTURA", StringUtils.trim(r.getFieldValue("DESDE")));
      this.referenciasBancarias = this.addOnCollection(this.referenciasBancarias, refBancaria);
    }


    public void extractB013(Row r) {
      this.bureau = this.addOnMap(this.bureau, "BANCO1CHQESP", StringUtils.trim(r.getFieldValue("BANCO1")));
      this.bureau.put("LIMITE1CHQESP", StringUtils.trim(r.getFieldValue("LIMITE1")));
      this.bureau.put("BANCO2CHQESP", StringUtils.trim(r.getFieldValue("BANCO2")));
      this.bureau.put("LIMITE2CHQESP", StringUtils.trim(r.getFieldValue("LIMITE2")));
    }

    //CARTOES DE CREDITO: BANCO1, BANDEIRA1, BANCO2, BANDEIRA2, OUTREMIS, BANDEIRA3, TIPOSEGCC
    public void extractB014(Row r) {
      this.bureau = this.addOnMap(this.bureau, "CCBANCO1", StringUtils.trim(r.getFieldValue("BANCO1")));
      this.bureau.put("CCBANDEIRA1", StringUtils.trim(r.getFieldValue("BANDEIRA1")));
      this.bureau.put("CCBANCO2", StringUtils.trim(r.getFieldValue("BANCO2")));
      this.bureau.put("CCBANDEIRA2", StringUtils.trim(r.getFieldValue("BANDEIRA2")));
      this.bureau.put("CCOUTREMIS", StringUtils.trim(r.getFieldValue("OUTREMIS")));
      this.bureau.put("CCBANDEIRA3", StringUtils.trim(r.getFieldValue("BANDEIRA3")));
      this.bureau.put("CCTIPOSEGURO", StringUtils.trim(r.getFieldValue("TIPOSEGCC")));
    }


    public void extractB015(Row r) {
      this.bureau = this.addOnMap(this.bureau, "TIPOSEG", StringUtils.trim(r.getFieldValue("TIPOSEG")));
      this.bureau.put("TIPOSEG2", StringUtils.trim(r.getFieldValue("TIPOSEG2")));
      this.bureau.put("TIPOSEG3", StringUtils.trim(r.getFieldValue("TIPOSEG3")));
      this.bureau.put("TIPOSEG4", StringUtils.trim(r.getFieldValue("TIPOSEG4")));
      this.bureau.put("TIPOSEG5", StringUtils.trim(r.getFieldValue("TIPOSEG5")));
    }

    
    public void extractB051(Row r) {
      this.outraAtividade = this.addOnMap(this.outraAtividade, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
      this.outraAtividade.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
    }
    
    
    public void extractB052(Row r) {
      this.outraAtividade = this.addOnMap(this.outraAtividade, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDER")));
      this.outraAtividade.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
      this.outraAtividade.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
    }
    
    
    public void extractB053(Row r) {
      this.outraAtividade = this.addOnMap(this.outraAtividade, "TELEFONE", StringUtils.trim(r.getFieldValue("TELOUT")));
      this.outraAtividade.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
      this.outraAtividade.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
    }
    
    
    public void extractB054(Row r) {
      this.bureau = this.addOnMap(this.bureau, "OUTRRENDA", StringUtils.trim(r.getFieldValue("OUTRRENDA")));
      this.bureau.put("PERIODIC", StringUtils.trim(r.getFieldValue("PERIODIC")));
      this.bureau.put("ORIGEM1", StringUtils.trim(r.getFieldValue("ORIGEM1")));
      this.bureau.put("ORIGEM2", StringUtils.trim(r.getFieldValue("ORIGEM2")));
      this.bureau.put("RENDAFAML", StringUtils.trim(r.getFieldValue("RENDAFAML")));
      this.bureau.put("FAMILIAR1", StringUtils.trim(r.getFieldValue("ORIGFML")));
      this.bureau.put("FAMILIAR2", StringUtils.trim(r.getFieldValue("ORIGFML2")));
    }
    

    public void extractB081(Row r) {
      Map<String, Object> veiculo = null;
      veiculo = this.addOnMap(veiculo, "MARCAVEIC", StringUtils.trim(r.getFieldValue("MARCAVEIC")));
      veiculo.put("MODELOVEIC", StringUtils.trim(r.getFieldValue("MODELOVEIC")));
      veiculo.put("ANOVEIC", StringUtils.trim(r.getFieldValue("ANOVEIC")));
      veiculo.put("PLACAVEIC", StringUtils.trim(r.getFieldValue("PLACAVEIC")));
      veiculo.put("VLPREST", StringUtils.trim(r.getFieldValue("VLPREST")));
      veiculo.put("PRESTRESTVEIC", StringUtils.trim(r.getFieldValue("PRESTREST")));
      veiculo.put("SEGVEIC", StringUtils.trim(r.getFieldValue("SEGVEIC")));
      veiculo.put("VENCTO", StringUtils.trim(r.getFieldValue("VENCTO")));
      this.veiculos = this.addOnCollection(this.veiculos, veiculo);
    }
    

    public void extractB082(Row r) {
      Map<String, Object> imovel = null;
      imovel = this.addOnMap(imovel, "DESCRICAO", StringUtils.trim(r.getFieldValue("TIPODEBEM")));
      imovel.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      imovel.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      imovel.put("VLMERCADO", r.asBigDecimal("VLMERCADO"));
      imovel.put("VLRPRESTACAO", r.asBigDecimal("PRESTMES"));
      imovel.put("PRESTREST", r.asBigDecimal("PRESTREST"));
      imovel.put("OUTRINFORM", StringUtils.trim(r.getFieldValue("OUTRINFORM")));
      this.imoveis = this.addOnCollection(this.imoveis, imovel);
    }

    public void extractB083(Row r) {
      Map<String, Object> bem = null;
      bem = this.addOnMap(bem, "OUTRBEM", StringUtils.trim(r.getFieldValue("OUTRBEM")));
      this.outrosBens = this.addOnCollection(this.outrosBens, bem);
    }

    // documentos: roubados, furtados e extraviados
    public void extractB376(Row r) {
      Map<String, Object> docRoubExtr = null;
      docRoubExtr = this.addOnMap(docRoubExtr, "TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
      docRoubExtr.put("DESCTPDOC", StringUtils.trim(r.getFieldValue("DESCTPDOC")));
      docRoubExtr.put("NRODOC", StringUtils.trim(r.getFieldValue("NRODOC")));
      docRoubExtr.put("DATAOCORR", StringUtils.trim(r.getFieldValue("DATAOCORR")));
      docRoubExtr.put("MOTIVOOCORR", StringUtils.trim(r.getFieldValue("MOTIVOOCORR")));
      docRoubExtr.put("DDDCONTATO", StringUtils.trim(r.getFieldValue("DDDCONTATO")));
      docRoubExtr.put("FONECONTATO", StringUtils.trim(r.getFieldValue("FONECONTATO")));
      this.docRoubasFurtadosExtraviados = this.addOnCollection(this.docRoubasFurtadosExtraviados, docRoubExtr);
    }


    // Participações societárias:
    public void extractB352(Row r) {
      Map<String, Object> partSocietaria = null;
      partSocietaria = this.addOnMap(partSocietaria, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
      partSocietaria.put("CNPJ", StringUtils.trim(r.getFieldValue("CNPJ")));
      partSocietaria.put("PARTIC", StringUtils.trim(r.getFieldValue("PARTIC")));
      partSocietaria.put("ESTADO", StringUtils.trim(r.getFieldValue("ESTADO")));
      partSocietaria.put("SITUACAO", StringUtils.trim(r.getFieldValue("SITUACAO")));
      partSocietaria.put("DTINIPARTIC", r.asTimestampSerasa("DTINIPARTIC"));
      partSocietaria.put("DTULTATU", r.asTimestampSerasa("DTULTATU"));
      this.participacaoSocietaria = this.addOnCollection(this.participacaoSocietaria, partSocietaria);
    }

    // Detalhe concentre (quantidades de consultas de credito e cheque)
    public void extractB353(Row r) {
      this.detalheConsultaCredCheque = this.addOnMap(this.detalheConsultaCredCheque, "QTDETOTALCRED", r.asBigDecimal("QTDETOTALCRED"));
      this.detalheConsultaCredCheque.put("QTDEMES1CRED", r.asBigDecimal("QTDEMES1CRED"));
      this.detalheConsultaCredCheque.put("QTDEMES2CRED", r.asBigDecimal("QTDEMES2CRED"));
      this.detalheConsultaCredCheque.put("QTDEMES3CRED", r.asBigDecimal("QTDEMES3CRED"));
      this.detalheConsultaCredCheque.put("QTDETOTALCHEQ", r.asBigDecimal("QTDETOTALCHEQ"));
      this.detalheConsultaCredCheque.put("QTDEATUALCHEQ", r.asBigDecimal("QTDEATUALCHEQ"));
      this.detalheConsultaCredCheque.put("QTDEMES1CHEQ", r.asBigDecimal("QTDEMES1CHEQ"));
      this.detalheConsultaCredCheque.put("QTDEMES2CHEQ", r.asBigDecimal("QTDEMES2CHEQ"));
      this.detalheConsultaCredCheque.put("QTDEMES3CHEQ", r.asBigDecimal("QTDEMES3CHEQ"));
    }

    
    // Consulta de credito cheque
    public void extractB354(Row r) {
      Map<String, Object> consultas = null;
      consultas = this.addOnMap(consultas, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
      consultas.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
      consultas.put("MODALIDADE", StringUtils.trim(r.getFieldValue("MODALIDADE")));
      consultas.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
      consultas.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      this.consultaCreditoCheque = this.addOnCollection(this.consultaCreditoCheque, consultas);
    }
    

    // Recheque.
    public void extractB373(Row r) {
      Map<String, Object> recheque = null;
      recheque = this.addOnMap(recheque, "NOMECORRENT", StringUtils.trim(r.getFieldValue("NOMECORRENT")));
      recheque.put("DTABERTURADACTA", StringUtils.trim(r.getFieldValue("DTABERTURADACTA")));
      recheque.put("MSGSITUACTA", StringUtils.trim(r.getFieldValue("MSGSITUACTA")));
      recheque.put("BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
      recheque.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
      recheque.put("CTACORRENTE", StringUtils.trim(r.getFieldValue("CTACORRENTE")));
      recheque.put("CHQINICIAL", StringUtils.trim(r.getFieldValue("CHQINICIAL")));
      recheque.put("CHQFINAL", StringUtils.trim(r.getFieldValue("CHQFINAL")));
      recheque.put("MOTIVO", StringUtils.trim(r.getFieldValue("MOTIVO")));
      this.chequeRecheque = this.addOnCollection(this.chequeRecheque, recheque);
    }

    // Contumância e sustação
    public void extractB355(Row r) {
      Map<String, Object> sustacao = null;
      sustacao = this.addOnMap(sustacao, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
      sustacao.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
      sustacao.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
      sustacao.put("CONTACORR", StringUtils.trim(r.getFieldValue("CONTACORR")));
      sustacao.put("CHINICIAL", StringUtils.trim(r.getFieldValue("CHINICIAL")));
      sustacao.put("CHFINAL", StringUtils.trim(r.getFieldValue("CHFINAL")));
      sustacao.put("MOTIVOSUSTA", StringUtils.trim(r.getFieldValue("MOTIVOSUSTA")));
      sustacao.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
      this.contumanciaSustacao = this.addOnCollection(this.contumanciaSustacao, sustacao);
    }


    /**
     * extractB357, B359, B361, B363, B365 and B367 all delegate here and share one collection, so
     * the originating record type is not stored.
     */
    public void extractB357(Row r) {
      this.extractResumoConcentre(r);
    }


    public void extractB359(Row r) {
      this.extractResumoConcentre(r);
    }


    public void extractB361(Row r) {
      this.extractResumoConcentre(r);
    }


    public void extractB363(Row r) {
      this.extractResumoConcentre(r);
    }


    public void extractB365(Row r) {
      this.extractResumoConcentre(r);
    }


    public void extractB367(Row r) {
      this.extractResumoConcentre(r);
    }


    // Detalhe de pendências de Pagamentos
    public void extractB358(Row r) {
      Map<String, Object> map = null;
      map = this.addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
      map.put("SIGLAMOD", StringUtils.trim(r.getFieldValue("SIGLAMOD")));
      map.put("PRINCIPAL", StringUtils.trim(r.getFieldValue("PRINCIPAL")));
      map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
      map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      map.put("CONTRATO", StringUtils.trim(r.getFieldValue("CONTRATO")));
      map.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
      map.put("FILIAL", StringUtils.trim(r.getFieldValue("FILIAL")));
      map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
      map.put("CODBANCO", StringUtils.trim(r.getFieldValue("CODBANCO")));
      map.put("SUBJUDX", StringUtils.trim(r.getFieldValue("SUBJUDX")));
      map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      this.detalhePendPagamento = this.addOnCollection(this.detalhePendPagamento, map);
    }
    

    // Detalhe cheque sem fundo
    public void extractB360(Row r) {
      Map<String, Object> map = null;
      map = this.addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
      map.put("NUMCHEQUE", StringUtils.trim(r.getFieldValue("NUMCHEQUE")));
      map.put("ALINEA", StringUtils.trim(r.getFieldValue("ALINEA")));
      map.put("QTDE", StringUtils.trim(r.getFieldValue("QTDE")));
      map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
      map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      map.put("BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
      map.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
      map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
      map.put("TIPOCONTA", StringUtils.trim(r.getFieldValue("TIPOCONTA")));
      map.put("CONTA", StringUtils.trim(r.getFieldValue("CONTA")));
      this.detalheChequeSemFundo = this.addOnCollection(this.detalheChequeSemFundo, map);
    }
    

    // Detalhe  Protesto Bureau
    public void extractB362(Row r) {
      Map<String, Object> map = null;
      map = this.addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
      map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
      map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      map.put("CARTORIO", StringUtils.trim(r.getFieldValue("CARTORIO")));
      map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
      map.put("DTPROT", StringUtils.trim(r.getFieldValue("DATA")));
      this.detalheProtesto = this.addOnCollection(this.detalheProtesto, map);
    }
    
    // Detalhe  ações juridicas bureau
    public void extractB364(Row r) {
      Map<String, Object> map = null;
      map = this.addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
      map.put("NATUREZA", StringUtils.trim(r.getFieldValue("NATUREZA")));
      map.put("PRINCIPAL", StringUtils.trim(r.getFieldValue("PRINCIPAL")));
      map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
      map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      map.put("DISTRIBUID", StringUtils.trim(r.getFieldValue("DISTRIBUID")));
      map.put("VARA", StringUtils.trim(r.getFieldValue("VARA")));
      map.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      map.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
      this.detalheAcoesJudiciais = this.addOnCollection(this.detalheAcoesJudiciais, map);
    }

    // Detalhe falências e concordatas bureau
    public void extractB366(Row r) {
      Map<String, Object> map = null;
      map = this.addOnMap(map, "DATAOCOR", StringUtils.trim(r.getFieldValue("DATAOCOR")));
      map.put("TIPOOCOR", StringUtils.trim(r.getFieldValue("TIPOOCOR")));
      map.put("CNPJPIE", StringUtils.trim(r.getFieldValue("CNPJPIE")));
      map.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
      map.put("TOTALOCOR", StringUtils.trim(r.getFieldValue("TOTALOCOR")));
      map.put("QUALIF", StringUtils.trim(r.getFieldValue("QUALIF")));
      map.put("VARACIVIL", StringUtils.trim(r.getFieldValue("VARACIVIL")));
      
      
      this.detalheFalencias = this.addOnCollection(this.detalheFalencias, map);
    }
    
    
    // Detalhe  Divida vencida bureau
    public void extractB368(Row r) {
      Map<String, Object> map = null;
      map = this.addOnMap(map, "DTOCORR", r.asTimestampSerasa("DTOCORR"));
      map.put("MODALID", StringUtils.trim(r.getFieldValue("MODALID")));
      map.put("TIPOMOEDA", StringUtils.trim(r.getFieldValue("TIPOMOEDA")));
      map.put("VALOR", StringUtils.trim(r.getFieldValue("VALOR")));
      map.put("TITULO", StringUtils.trim(r.getFieldValue("TITULO")));
      map.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));
      map.put("LOCAL", StringUtils.trim(r.getFieldValue("LOCAL")));
      map.put("QTDEOCORR", StringUtils.trim(r.getFieldValue("QTDEOCORR")));
      
      this.detalheDividaVencida = this.addOnCollection(this.detalheDividaVencida, map);
    }
    
    
    // Endereços e telefones de complemento
    public void extractB3701(Row r) {
      // A new entry starts here, discarding any entry left unfinished.
      this.endTelAlt = null;
      this.endTelAlt = this.addOnMap(this.endTelAlt, "DDDDOTEL", r.asBigDecimal("DDDDOTEL"));

      // With both DDD and number, NROFONE is formatted text. With a number but no DDD it holds the
      // BigDecimal itself, so the column can receive either type.
      if (r.getFieldValue("DDDDOTEL") != null && r.getFieldValue("NROFONE") != null) {
        this.endTelAlt.put("NROFONE", StringUtils.trim(StringUtils.formataTelefone3(r.asBigDecimal("DDDDOTEL") + String.valueOf(r.asBigDecimal("NROFONE")))));
      } else if (r.getFieldValue("DDDDOTEL") == null && r.getFieldValue("NROFONE") != null) {
        this.endTelAlt.put("NROFONE", r.asBigDecimal("NROFONE"));
      }

      this.endTelAlt.put("ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
      this.endTelAlt.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
      this.endTelAlt.put("CEP", StringUtils.formataCep((String) r.getFieldValue("CEP")));
    }


    public void extractB3702(Row r) {
      this.endTelAlt = this.addOnMap(this.endTelAlt, "CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
      this.endTelAlt.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      this.endTelAlt.put("NOME", StringUtils.trim(r.getFieldValue("NOME")));
      
      // The entry is stored only here. An extractB3701 row not followed by an extractB3702 row is
      // lost.
      this.endTelAlternativos = this.addOnCollection(this.endTelAlternativos, this.endTelAlt);
      
    }

    /**
     * DATAMENOR and DATAMAIOR are read as a four-character year followed by a month number. E.g.
     * "201903" and "201912" give "2019"/"MAR" and "2019"/"DEZ", so PERIODO is "MAR/2019 a
     * DEZ/2019". Month text outside "01".."12" maps to null.
     */
    private void extractResumoConcentre(Row r) {
      Map<String, String> meses = new HashMap<String, String>();
      meses.put("01", "JAN");
      meses.put("02", "FEV");
      meses.put("03", "MAR");
      meses.put("04", "ABR");
      meses.put("05", "MAI");
      meses.put("06", "JUN");
      meses.put("07", "JUL");
      meses.put("08", "AGO");
      meses.put("09", "SET");
      meses.put("10", "OUT");
      meses.put("11", "NOV");
      meses.put("12", "DEZ");
      Map<String, Object> resumo = null;
      resumo = this.addOnMap(resumo, "QTDETOTAL", r.asBigDecimal("QTDETOTAL"));
      resumo.put("DESCRICAO", StringUtils.trim(r.getFieldValue("DESCRICAO")));

      String dataMenor = (String) r.getFieldValue("DATAMENOR");
      String anoMenor = dataMenor.substring(0, 4);
      String mesMenor = meses.get(dataMenor.substring(4, dataMenor.length()));

      String dataMaior = (String) r.getFieldValue("DATAMAIOR");
      String anoMaior = dataMaior.substring(0, 4);
      String mesMaior = meses.get(dataMaior.substring(4, dataMaior.length()));

      resumo.put("PERIODO", mesMenor + "/" + anoMenor + " a " + mesMaior + "/" + anoMaior);

      resumo.put("DATAMENOR", StringUtils.trim(r.getFieldValue("DATAMENOR")));
      resumo.put("DATAMAIOR", StringUtils.trim(r.getFieldValue("DATAMAIOR")));
      resumo.put("VLRULTIMA", r.asBigDecimal("VLRULTIMA"));
      resumo.put("ORIGEM", StringUtils.trim(r.getFieldValue("ORIGEM")));

      // UF is stored only when this row's layout contains it, since the six delegating record
      // types differ there.
      if (r.contains("UF")) {
        resumo.put("UF", StringUtils.trim(r.getFieldValue("UF")));
      }

      this.resumoConcentre = this.addOnCollection(this.resumoConcentre, resumo);
    }



    /**
     * extractIP20RTMI and extractIP20RTME map the same fields into msgConsultas. Their presence
     * alone makes salvarRegistros store only the message.
     */
    public void extractIP20RTMI(Row r) {
      this.msgConsultas = this.addOnMap(this.msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
      this.msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
      this.msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
    }


    public void extractIP20RTME(Row r) {
      this.msgConsultas = this.addOnMap(this.msgConsultas, "CODOPCAO", StringUtils.trim(r.getFieldValue("CDOPCAO")));
      this.msgConsultas.put("MSG", StringUtils.trim(r.getFieldValue("MSG")));
      this.msgConsultas.put("CODMSG", r.asBigDecimal("CDOMSG"));
    }


    private Timestamp montaFieldDataHora(String dataHora) throws ParseException {
      // A new formatter is created on each call instead of sharing a static one.
      SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
      return new Timestamp(sf.parse(dataHora).getTime());
    }


    /**
     * Creates the map when it is null, then joins the new value to any existing one with joinner.
     * The caller must keep the returned map. An existing value under the key must be a String, or
     * the cast throws.
     */
    private Map<String, Object> concatOnMap(Map<String, Object> map, String key, String value, String joinner) {
      if (map == null) {
        map = new HashMap<String, Object>();
      }
      String oldValue = (String) map.get(key);
      if (oldValue != null) {
        value = oldValue + joinner + value;
      }
      map.put(key, value);
      return map;
    }


    /**
     * Puts the entry into the given map, or into a new HashMap when the map is null, and returns
     * it. Java passes the reference by value, so callers must assign the result back, as every
     * extractor does.
     */
    private Map<String, Object> addOnMap(Map<String, Object> map, String key, Object value) {
      if (map == null) {
        map = new HashMap<String, Object>();
      }
      map.put(key, value);
      return map;
    }


    /**
     * Same lazy creation for lists. ArrayList keeps insertion order, which becomes the SEQUENCIA
     * order when saved.
     */
    private Collection<Map<String, Object>> addOnCollection(Collection<Map<String, Object>> collection, Map<String, Object> map) {
      if (collection == null) {
        collection = new ArrayList<Map<String, Object>>();
      }
      collection.add(map);
      return collection;
    }


    /**
     * Overload that always generates a SEQUENCIA column.
     */
    public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map, String table, String entityName, BigDecimal nuConsulta) throws Exception {
      this.saveAtDatabase(jdbc, dwfEntityFacade, map, table, entityName, nuConsulta, true);
    }
    
    /**
     * Builds an INSERT whose columns are NUCONSULTA, an optional SEQUENCIA, then the map's keys,
     * e.g. {UF=SP, CIDADE=X} into TSERATV gives "INSERT INTO TSERATV ( NUCONSULTA, SEQUENCIA,
     * UF,CIDADE ) VALUES ( ?, ?, ?,? )". Key order follows HashMap iteration. Every key must be a
     * column of table; entityName is used only for the sequence.
     */
    public void saveAtDatabase(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, Object> map, String table, String entityName, BigDecimal nuConsulta, boolean hasSequencia) throws Exception {
      StringBuffer fields = new StringBuffer();
      Collection<Object> parameters = new ArrayList<Object>();

      NativeSql sql = null;

      try {

        // A null or empty map inserts nothing and triggers no key generation.
        if (map == null || map.isEmpty()) {
          return;
        }
        StringBuffer values = new StringBuffer();

        fields.append("NUCONSULTA, ");
        values.append("?, ");
        parameters.add(nuConsulta);
        
        if (hasSequencia) {        
          DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance(entityName);
          vo.setProperty("NUCONSULTA", nuConsulta);
          EntityDAO dao = dwfEntityFacade.getDAOInstance(entityName);
          // The sequence is generated the same way as for payment history: from the entity's
          // primary-key UID and SEQUENCIA descriptor.
          KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(),(EntityPropertyDescriptor)dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"));
          BigDecimal sequencia = (BigDecimal)keyGen.generateKey(new KeyGenerateEvent(dao,jdbc,(EntityVO)vo));                
          fields.append("SEQUENCIA, ");
          values.append("?, ");
          parameters.add(sequencia);
        }

        Map.Entry<String, Object> entry;
        for (Iterator<Map.Entry<String, Object>> ite = map.entrySet().iterator(); ite.hasNext();) {
          entry = ite.next();
          fields.append(entry.getKey());
          values.append("?");
          parameters.add(entry.getValue());
          // The comma goes only between map entries; the fixed columns already end with ", ".
          if (ite.hasNext()) {
            fields.append(",");
            values.append(",");
          }
        }

        sql = new NativeSql(jdbc);
        sql.appendSql("INSERT INTO ").appendSql(table);
        sql.appendSql(" ( ").appendSql(fields.toString()).appendSql(" )");
        sql.appendSql(" VALUES ( ").appendSql(values.toString()).appendSql(" )");

        // Parameters are positional, in the same order as the column list built above.
        sql.addParameter(parameters);

        sql.executeUpdate();
      } finally {
        // The statement is released even when executeUpdate throws.
        NativeSql.releaseResources(sql);
      }
    }


  }

  /**
   * One history row whose columns live in three parallel lists: the same index in descricao, valor
   * and percentual describes one column. isQuantidade decides whether MES and TOTAL are summed and
   * bound.
   */
  private static class LinhaHistoricoPagamento {
    /**
     * Month key built by extractL020105; it is parsed as MM/yy for the MES column.
     */
    String mes;
    Collection<String> descricao = new ArrayList<String>();
    Collection<BigDecimal> valor = new ArrayList<BigDecimal>();
    Collection<BigDecimal> percentual = new ArrayList<BigDecimal>();
    /**
     * Running sum of valor for value lines; it stays zero for quantity lines.
     */
    BigDecimal total = BigDecimal.ZERO;
    boolean isQuantidade = false;


    public LinhaHistoricoPagamento(boolean isQuantidade) {
      this.isQuantidade = isQuantidade;
    }


    private void addColumn(String descricao, BigDecimal valor, BigDecimal percentual) {
      this.descricao.add(descricao);
      this.valor.add(valor);
      this.percentual.add(percentual);
      // Null values are stored as columns but not summed, e.g. 100, null and 50 give a total of
      // 150.
      if (!this.isQuantidade && valor != null) {
        this.total = this.total.add(valor);
      }
    }


    /**
     * Column index i is bound as group i+1, e.g. three columns bind DESCR1..DESCR3, VALOR1..VALOR3
     * and PERC1..PERC3. No other group names are set by this method.
     */
    private void prepareInsert(BigDecimal nuConsulta, BigDecimal sequencia, NativeSql queryInsert) throws Exception {
      String[] desc = this.descricao.toArray(new String[this.descricao.size()]);
      BigDecimal[] valor = this.valor.toArray(new BigDecimal[this.valor.size()]);
      BigDecimal[] perc = this.percentual.toArray(new BigDecimal[this.percentual.size()]);
      SimpleDateFormat sdf = null;
      if (!this.isQuantidade) {
        sdf = new SimpleDateFormat("MM/yy");
      }

      queryInsert.setNamedParameter("NUCONSULTA", nuConsulta);
      queryInsert.setNamedParameter("SEQUENCIA", sequencia);
      if (!this.isQuantidade) {
        // mes is parsed with MM/yy, e.g. "03/19" gives the first day of March 2019. Text in any
        // other shape throws ParseException.
        queryInsert.setNamedParameter("MES", new Date(sdf.parse(this.mes).getTime()));
      }
      int grupo = 1;
      for (int i = 0; i < this.descricao.size(); i++) {
        queryInsert.setNamedParameter("DESCR" + grupo, desc[i]);
        queryInsert.setNamedParameter("VALOR" + grupo, valor[i]);
        queryInsert.setNamedParameter("PERC" + grupo, perc[i]);
        grupo += 1;
      }

      if (!this.isQuantidade) {
        queryInsert.setNamedParameter("TOTAL", this.total);
      }

    }
  }
  
  public static class InformacoesConsultaBureau {
    
  }
}
