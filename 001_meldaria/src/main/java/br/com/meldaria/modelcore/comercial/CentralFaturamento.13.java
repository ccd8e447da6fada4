package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CentralFaturamento
{
  private static final Map<String, String> tipMov;
  private BigDecimal                 codTpv;
  private ConfiguracaoFaturamento    cfg;                                                                                  // Configurações
  private DynamicVO                  cabOrigemVO;
  private DynamicVO                  topFaturaVO;                                                                          // Tipos de Operação
  private EntityFacade               dwfEntityFacade;                                                                      // Facade
  private List<BigDecimal>           paramTopsPedidoParcMatriz;
  private String                     reservaAnterior;
  private String                     statusNota;
  private boolean                    paramEditMPSomaApenasKit;
  private boolean                    paramConfKitInd;
  private boolean                    paramUsaLibLim;
  private boolean                    paramValidarCortadas;
  private int                        paramNatDevolucao;
  private boolean                    paramAtualFinalidadeOperacao;

  /**
   * Builds the destination header from the origin note and the destination TOP, then creates it.
   * The copia flag only changes DTFATUR: when true, the current time is used and cfg.dtFaturamento
   * is ignored.
   */
  private PersistentLocalEntity incluiCab(boolean copia) throws Exception
  {
      DynamicVO cabFaturaVO = topFaturaVO;
      if (cfg.getTipMovDest().equals("V") && !"S".equals(cabFaturaVO.asString("CUPOMFISCAL")) && "CF".equals(cfg.getSerie()))
      {
      }
      DynamicVO cabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");                       // VO da Nota de Destino
      EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");                                                 // Estrutura da Nota
      Map<?, ?> fieldsByName = cabDAO.getSQLProvider().getAllFieldsByName();
      boolean ehComplemento = "S".equals(topFaturaVO.asString("COMPLEMENTO"));
      for (Iterator<?> iterator = cabOrigemVO.iterator(); iterator.hasNext();)
      {
          VOProperty property = (VOProperty) iterator.next();
          String fieldName = property.getName();
          // Only origin properties that map to a CabecalhoNota column are copied. Other origin
          // properties have no descriptor and are skipped.
          EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName.get(fieldName);
          if (epd != null)
          {
              DBColumnMetadata cmd = epd.getColumnMetadata();
              boolean isFloat = false;
              // A field counts as floating point only when its Jape type is 2 and its
              // java.sql.Types code is FLOAT (6), REAL (7) or DOUBLE (8). Other numeric columns
              // are still copied into a complement note.
              if (cmd.getJapeType() == 2)
              {
                  switch (cmd.getSqlDataType())
                  {
                  case 6:
                  case 7:
                  case 8:
                      isFloat = true;
                      break;
                  default:
                      isFloat = false;
                      break;
                  }
              }
              // Em nota de complemento, os campos de ponto flutuante não são copiados
              if (!(ehComplemento && isFloat))
              {
                  cabVO.setProperty(fieldName, property.getValue());
              }
          }
      }
      // The key is cleared here, again after the sales type is set, and again just before
      // creation, so no intermediate step leaves the origin key in place.
      cabVO.setProperty("NUNOTA", null);
      //Setando nulo os campos para evitar que os valores do P/E sejam copiados para a nota de destino
      cabVO.setProperty("DANFE", null);
      cabVO.setProperty("CHAVENFE", null);
      cabVO.setProperty("NUMALEATORIO", null);
      cabVO.setProperty("NUMPROTOC", null);
      cabVO.setProperty("DHPROTOC", null);
      cabVO.setProperty("NULOTENFE", null);
      cabVO.setProperty("STATUSNFE", null);
      cabVO.setProperty("TPEMISNFE", null);
      cabVO.setProperty("NUMREGDPEC", null);
      cabVO.setProperty("DHREGDPEC", null);
      cabVO.setProperty("CODMAQ", null);
      cabVO.setProperty("NUNOTAPEDFRET", null);
      cabVO.setProperty("NUREM", null);
      cabVO.setProperty("CODMODDOCNOTA", null);

      //Limpa informações da Ordem Carga no faturamento de nota de devolução
      if ("D".equals(cabFaturaVO.asString("TIPMOV")) && !MGECoreParameter.getParameterAsBoolean("mgecom.central.faturamento.limpa.ordem.carga"))
        cabVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);

      //Zera o desconto de acordo com o Parametro  
      if (cfg.isCalcDescSomaOrigem())
        cabVO.setProperty("PERCDESC", null);

      String indPresNfce = cabOrigemVO.asString("INDPRESNFCE");
      // TIPMOV must not be null here. Any of "P", "V" or "D" counts as a sale for the INDPRESNFCE
      // rules below.
      boolean ehVenda = "P-V-D".indexOf(cabFaturaVO.asString("TIPMOV")) > -1;
      if (paramAtualFinalidadeOperacao)
      {
          //A nota de destino recebe a finalidade de operação informada no tipo da operação de destino.
          BigDecimal nufop = cabFaturaVO.asBigDecimalOrZero("NUFOP");
          if (nufop.intValue() > 0)
            cabVO.setProperty("NUFOP",nufop);
      }
      
      // Both checks read the origin value, not the one just set. For example, if the origin value
      // is null and TIPMOV is "C", the value is first taken from the TOP and then forced to "0"
      // below.
      if (indPresNfce == null || ("0".equals(indPresNfce) && ehVenda))
      {
        cabVO.setProperty("INDPRESNFCE", cabFaturaVO.asString("INDPRESNFCE"));
      }

      boolean vendaDocFiscal = cabFaturaVO.asInt("CODMODDOC") == 55 || cabFaturaVO.asInt("CODMODDOC") == 65;
      // Any destination that is not a sale with CODMODDOC 55 or 65 gets "0", unless the origin
      // already had "0".
      if (!"0".equals(indPresNfce) && (!ehVenda || !vendaDocFiscal))
      {
        cabVO.setProperty("INDPRESNFCE", "0");
      }
      
      //Caso seja faturamento de pedido de Devolução, usa a natureza de devolução informada no parâmetro
      if ("D".equals(cfg.getTipMovDest()) && paramNatDevolucao != 0)
      {
          // Zero means no return nature is configured. In the remessa branch, a model note's
          // CODNAT can still override this.
          cabVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));      
      }

      DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
      // Computed once from the origin TOP and used both in the unsupported-configuration check and
      // in choosing SERIENOTA.
      int codTopSeparacao = getTopSeparacaoAsInt(topOrigemVO, cabOrigemVO);
      
       // Quando parceiro tem filial definida ou está utilizando a codParcDestino para gerar a remessa
      if ((cfg.getCodParcRemessa() != null) && !cfg.isPlanejamentoEntrega()) 
      {
        //Nro. único da nota de origem no campo NUREM iremos identificar que a nota de destino foi gerada a partir de qual nota
        cabVO.setProperty("CODPARC", cfg.getCodParcRemessa());
        if(cfg.getNuNotaModelo() != null)
        {
          // Model fields replace the copied ones only when they are nonzero. CODCONTATO is always
          // replaced, with null when the model has none.
          DynamicVO notaModeloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",cfg.getNuNotaModelo());
          if(notaModeloVO.getProperty("CODCONTATO") != null)
            cabVO.setProperty("CODCONTATO", notaModeloVO.getProperty("CODCONTATO"));
            else
              cabVO.setProperty("CODCONTATO", null);
          BigDecimal codEmp = notaModeloVO.asBigDecimalOrZero("CODEMP");
          if (codEmp.intValue() != 0 && !cfg.isUsarEmpresaOrigemParaRemessa())
          {
            // A change of company invalidates the copied load order, so ORDEMCARGA is zeroed.
            if (cabVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0)
            {
              cabVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
            }
            cabVO.setProperty("CODEMP", codEmp);
            cabVO.setProperty("CODEMPNEGOC", codEmp);
          }
          BigDecimal codNatureza = notaModeloVO.asBigDecimalOrZero("CODNAT");
          if (codNatureza.intValue() != 0)
          {
            cabVO.setProperty("CODNAT", codNatureza);
          }
          BigDecimal codCentroCusto = notaModeloVO.asBigDecimalOrZero("CODCENCUS");
          if (codCentroCusto.intValue() != 0)
          {
            cabVO.setProperty("CODCENCUS", codCentroCusto);
          }
          BigDecimal codProjeto = notaModeloVO.asBigDecimalOrZero("CODPROJ");
          if (codProjeto.intValue() != 0)
          {
            cabVO.setProperty("CODPROJ", codProjeto);
          }
          BigDecimal codTipoVenda = notaModeloVO.asBigDecimalOrZero("CODTIPVENDA");
          if (codTipoVenda.intValue() != 0)
          {
            // This goes into cfg rather than cabVO. It takes effect where CODTIPVENDA is resolved
            // below, unless the destination is a transfer.
            cfg.setCodTipVendaNovo(codTipoVenda);
          }
        }
        else
        {
          cabVO.setProperty("CODCONTATO", null);
        }
        cabVO.setProperty("CODPARCDEST", BigDecimal.ZERO);
        // NUREM was cleared above and is set only in the remessa branch. This links the generated
        // note to its origin.
        cabVO.setProperty("NUREM", cabOrigemVO.asBigDecimal("NUNOTA"));
        //Na nota gerada, após o recálculo dos itens, não deve haver qualquer alteração no valor do rodapé.
        zerarAcrescimoDescontoPeNota(cabVO);
      }
      else
      {
        // The destination company is swapped only outside remessa.
        swapCodEmp(cabVO);// obtem empresa destino
        
        if (cfg.temBrinde())
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660", new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
        }
        //Se for pedido para uma outra filial, tratar o faturamento de acordo com a existência da TOP de Separação no destino e as configurações do parâmetro "Permitir editar projeto, centro de custo ou natureza da matriz"
        else if ( !paramConfKitInd && paramEditMPSomaApenasKit && codTopSeparacao == topFaturaVO.asInt("CODTIPOPER") && "D".equals(cabFaturaVO.asString("TIPMOV")) && "S".equals(ComercialUtils.getUsoSeparacao(topOrigemVO,cabOrigemVO)))
        {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04660", new Exception("Erro SNK9898: Configuração não suportada. Entre em contato com nosso suporte"));
        }
      }

      // Descarta previsão de entrega já vencida
      if (cabVO.asTimestamp("DTPREVENT") != null && cabVO.asTimestamp("DTPREVENT").getTime() < TimeUtils.getToday())
      {
        cabVO.setProperty("DTPREVENT", null);
      }
      cabVO.setProperty("APROVADO", "N");

      //Zera a numeração, exceto em remessa com numeração manual
      if (cfg.codParcRemessa == null || !"S".equals(cabFaturaVO.asString("BASENUMERACAO")))
      {
        cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
      }

      if (cfg.getDtNeg() != null)
      {
        cabVO.setProperty("DTNEG", cfg.getDtNeg());
      }
      else
      {
        cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
      }

      // Must follow the DTNEG assignment, because DTMOV copies its final value.
      cabVO.setProperty("DTMOV", cabVO.asTimestamp("DTNEG"));
      
      if (!copia)
      {
        if (cfg.dtFaturamento == null)
          cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
        else
          cabVO.setProperty("DTFATUR", cfg.dtFaturamento);
      }
      else
      {
        cabVO.setProperty("DTFATUR", new Timestamp(System.currentTimeMillis()));
      }
      
  
      if (cfg.getDtEntSai() != null)
      {
        cabVO.setProperty("DTENTSAI", cfg.getDtEntSai());
      }
  
      // DTENTSAI is never earlier than DTNEG. For example, if DTNEG is today and cfg gives
      // yesterday, DTNEG is used.
      if ((cabVO.asTimestamp("DTENTSAI") == null) || (cabVO.asTimestamp("DTENTSAI").getTime() < cabVO.asTimestamp("DTNEG").getTime()))
      {
        cabVO.setProperty("DTENTSAI", cabVO.getProperty("DTNEG"));
      }
  
      // Relies on DTENTSAI being non-null, which the step above guarantees. An hour earlier than
      // DTENTSAI is ignored.
      if ((cfg.getHrEntSai() != null) && (cfg.getHrEntSai().getTime() >= cabVO.asTimestamp("DTENTSAI").getTime()))
      {
        cabVO.setProperty("HRENTSAI", cfg.getHrEntSai());
      }
      cabVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(System.currentTimeMillis())));
      cabVO.setProperty("CODTIPOPER", cabFaturaVO.getProperty("CODTIPOPER"));
      cabVO.setProperty("DHTIPOPER", cabFaturaVO.getProperty("DHALTER"));

      if (cfg.isNfeDevolucaoViaRecusa())
      {
        cabVO.setProperty("NFEDEVRECUSA", "S");
        // NFEDEVRECUSA must be set first, because the method returns without changes unless the
        // flag is "S".
        configuracoesNotaRecusada(cabVO, cabFaturaVO);
      }

      // When neither branch applies, codTpv keeps the value already held in the field.
      if ("T".equals(cfg.getTipMovDest())) // Se a TOP de destino for transferencia, zera o tipo de venda
      {
          codTpv = BigDecimal.ZERO;
      }
      else if (BigDecimalUtil.getValueOrZero(cfg.getCodTipVendaNovo()).intValue() != 0) // Se estiver fazendo alteração de tipo de venda via faturar pedidos
      {
          codTpv = cfg.getCodTipVendaNovo();
      }
      cabVO.setProperty("CODTIPVENDA", codTpv);
      cabVO.setProperty("DHTIPVENDA", getDataTpv(codTpv));

      cabVO.setProperty("NUNOTA", null);

      // Informações de separação
      ComercialUtils.configurarSeparacaoNota(topOrigemVO, cabOrigemVO, cabVO);

      // Vê SERIENOTA
      if (codTopSeparacao != 0 && codTopSeparacao == topFaturaVO.asInt("CODTIPOPER"))
      {
        String serieSeparacao = ComercialUtils.getSerieSeparacao(topOrigemVO, cabOrigemVO, cfg.getSerieSeparacao());
        cabVO.setProperty("SERIENOTA", serieSeparacao);
      }
      else
      {
        cabVO.setProperty("SERIENOTA", cfg.getSerie());
      }
      if (cabFaturaVO.asBoolean("CUPOMFISCAL"))
      {
        cabVO.setProperty("SERIENOTA", "CF");
      }
      // NOTASCF keeps the origin number only for a TOP with BASENUMERACAO "A" and a positive
      // NUMNOTA.
      if ("A".equals(cabOrigemVO.asString("TipoOperacao.BASENUMERACAO"))) // Caso a base de numeração da top seja manual/ativo
      {
        if (cabOrigemVO.asBigDecimalOrZero("NUMNOTA").intValue() > 0)
        {
          cabVO.setProperty("NOTASCF", cabOrigemVO.asBigDecimal("NUMNOTA").toString());
        }
      }

      cabVO.setProperty("PENDENTE", cabFaturaVO.asString("PENDENTE"));
      // The field is reset so no value from a previous header carries over.
      statusNota = null;

      // A nota fica em aberto quando não pode ser incluída confirmada
      if (cfg.isIncluirNotaPendente() || "S".equals(cabFaturaVO.asString("NAOINCCONF")) || " ".equals(cfg.getTipMovDest()) || "D".equals(cfg.getTipMovDest()) || !cfg.confirmarNota || (paramUsaLibLim && "S".equals(cabFaturaVO.asString("EXIGELIB"))) || paramValidarCortadas || !podeConfirmar())
      {
        statusNota = "A";
      }
      else
      {
        // Manual numbering ("S") cannot be included confirmed. Creation aborts with CORE_E04661
        // instead of falling back to pending.
        if ("S".equals(cabFaturaVO.asString("BASENUMERACAO")))
        {
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04661", new Exception("Pedido número único: " + cabOrigemVO.asBigDecimal("NUNOTA") + ". Nota de numeração manual não pode ser incluída confirmada."));
        }
        statusNota = "L";
      }
      cabVO.setProperty("STATUSNOTA", statusNota);
      // Runs after STATUSNOTA is set. It may throw, or replace OBSERVACAO for a reversal note.
      validaEstorno(cabFaturaVO, cabOrigemVO, cabVO);
      // A blank destination TIPMOV keeps the origin's TIPMOV. "X" changes only the field; the
      // header keeps the status already written.
      if (!" ".equals(cfg.getTipMovDest()))
      {
        cabVO.setProperty("TIPMOV", cfg.getTipMovDest());
        if ("S".equals(reservaAnterior))
        {
          statusNota = "X";
        }
      }
      cabVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
      // Quando o calculo do ICMS for escolhido por nota nas configurações do emissor (Acréscimo ou dedução manual de impostos),
      // o valor do ICMS e base de cálculo deve ser zerado
      if ("A".equals(cabFaturaVO.asString("CALCICMS")))
      {  
          cabVO.setProperty("BASEICMS",BigDecimal.ZERO);
          cabVO.setProperty("VLRICMS",BigDecimal.ZERO);
      }
      if (cfg.isFaturarDestinatario())
          processaCabFaturaDestinatario(cabVO);

      if (cfg.isFaturarTransbordo())
          processaCabFaturaTransbordo(cabVO);

      if (paramTopsPedidoParcMatriz.contains(cabOrigemVO.asBigDecimal("CODTIPOPER")))
          processaCabFaturaParcMatriz(cabVO);

      if (cfg.getNuConferencia() != null)
      {
          // Overrides the zeroed or kept NUMNOTA set above.
          cabVO.setProperty("NUMNOTA", cfg.getNuConferencia());
      }

      cabVO.setProperty("NROREDZ", BigDecimal.ZERO);

      //No planejamento de entrega, usa o parceiro e o contato de destino
      if (cfg.isPlanejamentoEntrega())
      {
        // Overrides both the remessa partner and the contact chosen above.
        cabVO.setProperty("CODPARC", cfg.getCodParcDestino());
        cabVO.setProperty("CODCONTATO", cfg.getCodContatoRemessaPlanejamento());
      }
      
      // The currency value is replaced only when the origin TOP asks for it and the note has a
      // currency.
      if ("S".equals(topOrigemVO.asString("OBTERVLRMOEDAFAT")) && cabVO.asInt("CODMOEDA") != 0)
      {
          cabVO.setProperty("VLRMOEDA", cfg.getVlrMoeda());
      }

      validarRestricaoExcecao(cabVO);
      
      if (cfg.isUmaNotaPorPedido() || cfg.isUmaNota())
      {
          RestricaoTopUtil.validarRestricaoExcecaoTOPDestino(topOrigemVO.asBigDecimal("CODTIPOPER"), cabFaturaVO.asBigDecimal("CODTIPOPER"));
      }
      
      if (cfg.getNumPedido2() != null)
          cabVO.setProperty("NUMPEDIDO2", cfg.getNumPedido2());
      
      //Setar a chave da nota original na devolução
      if (cfg.isUmaNotaPorPedido() && Arrays.asList(tipMov.get("DEVOLUCAO_VENDA"), tipMov.get("DEVOLUCAO_COMPRA")).contains((cabFaturaVO.asString("TIPMOV"))))
          cabVO.setProperty("CHAVENFEREF", cabOrigemVO.asString("CHAVENFE"));

      // A nota tem de ser incluída sempre sem chave primária.
      cabVO.setProperty("NUNOTA", null);
      cabVO.setPrimaryKey(null);
      // Set on the session before createEntity and not cleared in this method.
      JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.TRUE);

      PersistentLocalEntity cabEntity = this.dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVO);
      return cabEntity;
  }

  /**
   * For a refused-return note with CALCICMS "A" or "B", the partner becomes the company's own
   * partner.
   */
  private void configuracoesNotaRecusada(DynamicVO cabVO, DynamicVO cabFaturaVO) throws Exception
  {
    if (!"S".equals(cabVO.asString("NFEDEVRECUSA")))
    {
      return;
    }
    if (Arrays.asList("A","B").contains(cabFaturaVO.asString("CALCICMS")))
    {
      DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{cabVO.asBigDecimal("CODEMP")});
      cabVO.setProperty("CODPARC", empVO.asBigDecimal("CODPARC"));
    }
  }

  /**
   * Applies only to a reversal NF-e. The UF must allow reversal, and the origin must be approved
   * (STATUSNFE "A") and past its cancellation window. Each failing path appends one message, and
   * any message aborts with CORE_E04662.
   */
  private void validaEstorno(DynamicVO cabFaturaVO, DynamicVO cabOrigemVO, DynamicVO cabVO) throws Exception
  {
      if (NFeUtils.ehNFeDeEstorno(cabOrigemVO, cabFaturaVO))
      {

          StringBuilder msgException = new StringBuilder();
          DynamicVO empresaVO = (DynamicVO) cabOrigemVO.asDymamicVO("Empresa");
          if (ufPermiteEstorno(empresaVO))
          {

              if ("A".equals(cabOrigemVO.asString("STATUSNFE")))
              {
                  //Rejeita nota de estorno
                  if (isUFDentroPrazoCancelamento(cabOrigemVO))
                  {
                      msgException.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
                      msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
                      msgException.append(") ainda está dentro do prazo para o cancelamento.");
                  }
              }
              else
              {
                  msgException.append("NF-e de estorno não pode ser criada porque a nota de origem (Nro. Único: ");
                  msgException.append(cabOrigemVO.asBigDecimal("NUNOTA"));
                  msgException.append(") não está aprovada.");
              }
              
          }
          else
          {
              msgException.append("NF-e de estorno não é permitida para a UF da empresa ");
              msgException.append(cabOrigemVO.asString("Empresa.NOMEFANTASIA"));
              msgException.append(". Verifique a configuração do cadastro de Estados (UF)");
          }

          if (msgException.length() > 0)
          {
              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04662", new Exception(msgException.toString()));
          }
          
          
          //Adicionar na observação a referência da nota
          String observacaoCab = cabOrigemVO.asString("OBSERVACAO");
          // For example, origin note 123 with series 1 adds "NF-e de Estorno ref. a Nota 123 Série
          // 1.", preceded by a space when an observation already exists.
          String msgObservacao = "NF-e de Estorno ref. a Nota "+cabOrigemVO.asBigDecimal("NUMNOTA")+" Série "+cabOrigemVO.asString("SERIENOTA")+".";
          if (!StringUtils.isEmpty(observacaoCab))
            observacaoCab += " " +msgObservacao;
          else
            observacaoCab = msgObservacao;
          
          cabVO.setProperty("OBSERVACAO", observacaoCab);
      }
      
  }

  /**
   * Deve validar se esta dentro do prazo para cancelamento de notas
   * @param cabOrigemVO
   */
  private boolean isUFDentroPrazoCancelamento(DynamicVO cabOrigemVO)
  {
      boolean dentroPrazo = false;
      // The larger of the regular and tolerance deadlines is used. For example, 24 and 168 give
      // 168 hours.
      BigDecimal prazoRegCancelNota  = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZREGCANNOTA");
      BigDecimal prazoComTolCancelNota = cabOrigemVO.asBigDecimalOrZero("Empresa.EmpresaFinanceiro.PRZTOLCANNOTA");
      // Hours are counted from DHPROTOC, or from DTNEG when there is no protocol time.
      BigDecimal qtdHorasPosAprovacao = new BigDecimal(TimeUtils.getDifferenceInHour(new Timestamp(System.currentTimeMillis())
              , cabOrigemVO.asTimestamp("DHPROTOC") == null ? cabOrigemVO.asTimestamp("DTNEG") : cabOrigemVO.asTimestamp("DHPROTOC")));

      Double prazoHorasCancelarNota = prazoRegCancelNota.doubleValue() >= prazoComTolCancelNota.doubleValue() ? prazoRegCancelNota.doubleValue() : prazoComTolCancelNota.doubleValue();
      // An elapsed time equal to the deadline still counts as within the window.
      if (prazoHorasCancelarNota >= qtdHorasPosAprovacao.doubleValue())
      {
          dentroPrazo = true;
      }
      return dentroPrazo;
  }

  /**
   * Deve validar se UF permite o estorno de notas
   * @param empresaVO
   */
  private boolean ufPermiteEstorno(DynamicVO empresaVO)
  {
      boolean ufPermiteEstorno = false;
      // A missing company means reversal is not allowed.
      if (empresaVO != null)
      {
          ufPermiteEstorno = empresaVO.asBoolean("Cidade.UnidadeFederativa.ESTORNONFE");
      }
      return ufPermiteEstorno;
  }
}
