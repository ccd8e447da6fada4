package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.FinderException;

	/**
	 * Works on one note header at a time. The header VO, its entity and the parameter flags are
	 * kept between calls, so one of the inicializaNota methods must run before any distribution
	 * method.
	 */
	public class CentralCabecalhoNota {
    
	  private DynamicVO cabVO;
	  private PersistentLocalEntity cabEntity;
	  private DynamicVO topVO;
	  private Collection liberacoesSolicitadas;
	  private Collection mensagens;
	  
	  private boolean paramEditMPSomaApenasKit;
	  private boolean ignorarKit;
	  private boolean ehVenda;
      private boolean paramAceitaDescontoEmProduto;
	  private boolean paramDistDescNFE;
	  private boolean paramDistribuiDescontoConfNota;
	  private boolean paramDistribuiJuros;
	  private boolean paramDistribuiPercDescontoMax;
	  private boolean paramDistribuiPercDescontoMaxPromo;
	  private boolean paramRateioPorVeiculo;
	  private boolean paramDistribuirDescontoAutomaticoSemImpostos;
	  private boolean paramDistribuirDescontoAutomaticoComImpostosEmbutidos;
	  
	  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	  
	  public void criarRateioParaNota(boolean consideraRateioProduto) throws Exception {
		  // Returns without doing anything when the caller asks to honour RATAUTPROD and the
		  // operation type has it set to "S", or when the devolution rateio-copy parameter is off.
		  if(consideraRateioProduto && "S".equals(topVO.asString("RATAUTPROD"))) return;
			if(!MGECoreParameter.getParameterAsBoolean("com.copia.rateio.faturamento.devolucao")) return;
		  JdbcWrapper jdbcWrapper = null;
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
				NativeSql queSomaItens = new NativeSql(jdbcWrapper);
				if(paramRateioPorVeiculo) {
				  queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItensRav.sql");
				} else {
				  queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItens.sql");
				}  
				queSomaItens.setNamedParameter("NUNOTA", nuNota);
				Collection<BigDecimal> destinos = new ArrayList<>();
				destinos.add(nuNota);
				// The note itself is the only destination. NUNOTA and RATEADO are set on the
				// header only when distribution succeeds; otherwise RATEADO keeps its previous
				// value.
				if(distribuirRateioNoDestino("E", queSomaItens, destinos, false)) {
					cabVO.setProperty("NUNOTA", nuNota);
					cabVO.setProperty("RATEADO", "S");  
				}
			} finally {
        JdbcWrapper.closeSession(jdbcWrapper);
			}
	  }
	  
	  public void criarRateioParaRenegociacao(Collection titulosOriginais, DynamicVO tituloVO) throws Exception {
	    JdbcWrapper jdbcWrapper = null;
      try {
        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        NativeSql queSomaTitulos = new NativeSql(jdbcWrapper);
        if(paramRateioPorVeiculo) {
          queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulosRav.sql");
        } else {
          queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulos.sql");
        }
        // The ${titulos.lista} placeholder must be replaced before running the query. It becomes
        // an IN clause on FIN.NUFIN built from the original titles.
        StringUtils.replaceString("${titulos.lista}", SQLUtils.buildINClauseByValues("FIN.NUFIN", titulosOriginais), queSomaTitulos.getSqlBuf(), true);
        Collection<BigDecimal> destinos = new ArrayList<>();
        destinos.add(tituloVO.asBigDecimal("NUFIN"));
        // Unlike the note path, RATEADO is always written here, as "S" or "N".
        if(distribuirRateioNoDestino("F", queSomaTitulos, destinos, true)) {
          tituloVO.setProperty("RATEADO", "S");
        } else {
          tituloVO.setProperty("RATEADO", "N");
        }
      } finally {
        JdbcWrapper.closeSession(jdbcWrapper);
      }
	  }
	  
	  public void distribuiJuroDescontoEntreOsProdutos() throws Exception {
		  boolean permitirDistribuicao = false;
		  // Interest counts only when interest distribution is on and the kit-only parameter is
		  // off. Otherwise a discount is required, and with nothing to distribute the method
		  // throws.
		  if(paramDistribuiJuros && !paramEditMPSomaApenasKit) {
			  permitirDistribuicao = cabVO.asDouble("VLRDESCTOT") != 0 || cabVO.asDouble("VLRJURO") != 0;
		  } else {
			  permitirDistribuicao = cabVO.asDouble("VLRDESCTOT") != 0;		  
		  }
		  if (!permitirDistribuicao) throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02334", new IllegalStateException("A distribuição de juros não pode ser aplicada."));
			// This snapshot is taken before any change so the ICMS recalculation below can compare
			// the old header values with the new ones.
			DynamicVO oldCabVO = (DynamicVO) cabVO.buildClone();
			JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
			if(paramEditMPSomaApenasKit) ignorarKit();
			// The flag is reset before distributing, so any "S" passed to CentralItemNota below
			// must come from the distribution step.
			cabVO.setProperty("DISDESAUTIMPEMB", "N");
			if(!paramDistribuiJuros) {
			    if (paramDistribuirDescontoAutomaticoComImpostosEmbutidos) {
	                getImpostosHelpper();
	                if(!"C".equals(cabVO.asDymamicVO("TipoOperacao").asString("CALCICMS")) || paramDistribuirDescontoAutomaticoSemImpostos) {
	                    distribuirAutomatico(cabVO.asBigDecimal("VLRDESCTOT"));
	                } else {
	                    distribuirDescontoAutomaticoComImpostosEmbutidos(cabVO.asBigDecimal("VLRDESCTOT"));
	                }
			    } else {
			        distribuirAutomatico(cabVO.asBigDecimal("VLRDESCTOT"));
			    }
			} else {
				distribuirJuroDesconto(cabVO.asBigDecimal("VLRDESCTOT"));
			}
			CentralItemNota centralItemNota = new CentralItemNota();
			centralItemNota.inicializaNota(cabVO);
			centralItemNota.setDisDesAutImpEmb("S".equals(cabVO.asString("DISDESAUTIMPEMB")));
			try {
			    // The flag is cleared in finally, so it stays set only during the recalculation,
			    // even if that call throws.
			    centralItemNota.setDistribuindoJuroDesc(true);
				centralItemNota.recalcularCamposDeIcms(oldCabVO);
			} finally {
			    centralItemNota.setDistribuindoJuroDesc(false); 
			}
			// Totals are computed with interest calculation turned off. The previous setting is
			// restored even if totalizing fails.
			boolean oldCalcularJuro = getImpostosHelpper().getCalcularJuros();
			try {
				getImpostosHelpper().setCalcularJuros(false);
				getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
			} finally {
				getImpostosHelpper().setCalcularJuros(oldCalcularJuro);
			}
	  }
	  
	  public void distribuirDescontoMaximo(boolean promocao) throws Exception {
		  // Allowed only when kit-only is off and the flag for this kind is on: promotional needs
		  // the promo flag, normal needs the max flag. If products do not accept discounts, the
		  // method returns silently.
		  if(!paramEditMPSomaApenasKit && (!promocao || paramDistribuiPercDescontoMaxPromo) && (promocao || paramDistribuiPercDescontoMax)) {
              if(paramAceitaDescontoEmProduto) {
                  if(cabVO.asDouble("PERCDESC") == 0) {
                      throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02336", new IllegalStateException("A distribuição do porcentual de desconto não pode ser aplicada."));
                  }
                  CentralItemNota centralItemNota = new CentralItemNota();
                  centralItemNota.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
                  centralItemNota.distribuirDescontoAteMax(promocao);
                  // The header discount is cleared after being pushed to the items, so totalizing
                  // does not apply it twice.
                  cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
                  cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
                  getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), true);
              }
		  } else {
			  throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02335", new IllegalStateException("Não é possível fazer a distribuição do porcentual de desconto."));
		  }
	  }
	    
	  public void distribuirJuroDescAutomatico() throws Exception {
		  BigDecimal descTot = null;
		  // With ATUALINDENIZ -1, undistributed indemnity is added to the discount, and null
		  // fields count as zero. For example, discount 100 plus indemnity 30 minus 10 already
		  // distributed gives 120.
		  if(topVO.asInt("ATUALINDENIZ") == -1) {
			  descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRINDENIZ")).subtract(cabVO.asBigDecimalOrZero("VLRINDENIZDIST"));
		  } else {
			  descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT");
		  }  
	      if (paramDistribuiDescontoConfNota && ehVenda && (descTot.doubleValue() > 0 || (paramDistribuiJuros && cabVO.asDouble("VLRJURO") > 0))) {
	        DynamicVO oldCabVO = (DynamicVO) cabVO.buildClone();
	        JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
	        if (paramEditMPSomaApenasKit) {
	          ignorarKit();
	        }
	        // && binds tighter than ||. Plain distribution runs when interest is off, or when
	        // there is a discount but no interest.
	        if (!paramDistribuiJuros || cabVO.asDouble("VLRDESCTOT") > 0 && cabVO.asDouble("VLRJURO") == 0)
		          distribuirAutomatico(descTot);
		      else
		          distribuirJuroDesconto(descTot);
	        CentralItemNota centralItemNota = new CentralItemNota();
	        centralItemNota.inicializaNota(cabVO);
	        try {
	        	centralItemNota.setDistribuindoJuroDesc(true);
	        	centralItemNota.recalcularCamposDeIcms(oldCabVO);
	        } finally {
	        	centralItemNota.setDistribuindoJuroDesc(false);
	        }
	        boolean oldCalcularJuro = getImpostosHelpper().getCalcularJuros();
	        try {
		        getImpostosHelpper().setCalcularJuros(false);
		        getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
	        } finally {
		        getImpostosHelpper().setCalcularJuros(oldCalcularJuro);
	        }
	      }
	      // This step runs even after the block above and reads the discount as left by it. An NFe
	      // with VLRDESCTOT above zero and VERSAONFE 401 or more must be distributed here or the
	      // method throws.
	      if (cabVO.asDouble("VLRDESCTOT") > 0 && ComercialUtils.ehNFE(cabVO)) {
	          DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });
              if (empVO.asInt("VERSAONFE") >= 401) {  	          
    	          if (paramDistDescNFE) {
    	              DynamicVO oldCabVO = (DynamicVO) cabVO.buildClone();
    	              JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);
    	              distribuirNFE();
    	              CentralItemNota centralItemNota = new CentralItemNota();
    	              centralItemNota.inicializaNota(cabVO);
    	              centralItemNota.recalcularCamposDeIcms(oldCabVO);
                      getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
    	          } else {
    	              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02337", new Exception("NFE 2.0 exige que o desconto do pé da nota seja distribuído" + " entre os itens." + "\nExiste um parâmetro (DISTJDCONF ou DISTDESCNFE)" + " que automatiza esta distribuição."));
    	          }
              }
	      }
	    }

	  public Collection getLiberacoesSolicitadas() {
	      return this.liberacoesSolicitadas;
	    }
	  
	  public Collection getMensagens() {
	      return this.mensagens;
	    }
	  
	  public void inicializaNota(BigDecimal nuNota) throws Exception {
	      // The header is reloaded only for a different NUNOTA, compared as int. Repeating the
	      // same number keeps the cached state.
	      if (this.cabVO == null || this.cabVO.asInt("NUNOTA") != nuNota.intValue()) {
	          this.cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
	          this.cabVO = (DynamicVO)this.cabEntity.getValueObject();
	          inicializaVariaveis();
	      }
	  }
	  
	  public void inicializaNota(DynamicVO vo) throws Exception {
	      if (this.cabVO == null || this.cabVO.asInt("NUNOTA") != vo.asInt("NUNOTA")) {
	          this.cabVO = vo;
              try {
                  this.cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{vo.asBigDecimal("NUNOTA")});
              } catch (FinderException e) {
                  // If no entity is found, cabEntity is null while cabVO still holds the given VO.
                  this.cabEntity = null;
              }
              inicializaVariaveis();
	      }
	  }
}
