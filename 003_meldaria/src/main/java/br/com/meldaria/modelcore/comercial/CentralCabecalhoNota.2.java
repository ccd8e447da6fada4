package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Works on one note header at a time, held in cabVO, with its entity and operation type, to build
 * apportionments and spread header discount or interest over the items.
 */
public class CentralCabecalhoNota {
    private Collection liberacoesSolicitadas = null;
    private Collection mensagens = null;
    private DynamicVO cabVO = null;
    private PersistentLocalEntity cabEntity = null;
    private DynamicVO topVO = null;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private boolean ehVenda;
    private boolean paramAceitaDescontoEmProduto;
    private boolean paramDistDescNFE;
    private boolean paramDistribuiDescontoConfNota;
    private boolean paramDistribuiJuros;
    private boolean paramDistribuiPercDescontoMax;
    private boolean paramDistribuiPercDescontoMaxPromo;
    private boolean paramEditMPSomaApenasKit;

    private boolean ignorarKit = false;

    private boolean paramRateioPorVeiculo = false;
    
    
    /**
     * Shared by all instances. While it is null, mustExecuteAgain always answers false.
     */
    private static Pattern autoRetryWhenPattern = null;

    // Indica se alguma causa da excecao casa com o padrao de nova tentativa automatica.
    private boolean mustExecuteAgain(Throwable e){
    	if(autoRetryWhenPattern == null){
    		return false;
    	}
    	final FinalWrapper<Boolean> found = new FinalWrapper<Boolean>();
    	found.setWrapperReference(Boolean.FALSE);
    	ExceptionIterator.iterate(e, new ExceptionIterator.CauseIterator(){
    		public boolean onNextCause(Throwable cause){
    			// Causes without a message cannot match and are skipped.
    			if(cause.getMessage() != null){
    				Matcher m = autoRetryWhenPattern.matcher(cause.getMessage());
    				if(m.find()){
    					found.setWrapperReference(Boolean.TRUE);
    					return true;
    				}else{
    					return false;
    				}
    			}else{
    				return false;
    			}
    		}
    	});
    	return found.getWrapperReference();
    }
    
    public void criarRateioParaNota() throws Exception {
    	criarRateioParaNota(true);
    }
    
    public void criarRateioParaNota(boolean consideraRateioProduto) throws Exception {
    	// The no-arg overload passes true, so an operation type with RATAUTPROD "S" gets no header
    	// apportionment from it.
    	if(consideraRateioProduto && "S".equals(topVO.asString("RATAUTPROD"))){
    		return;
    	}
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
            NativeSql queSomaItens = new NativeSql(jdbcWrapper);
            if (paramRateioPorVeiculo)
              queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItensRav.sql");
            else {
              queSomaItens.loadSql(CentralCabecalhoNota.class, "queSomaItens.sql");
            }
            queSomaItens.setNamedParameter("NUNOTA", nuNota);

            Collection<BigDecimal> destinos = new ArrayList<BigDecimal>();
            destinos.add(nuNota);

            if (distribuirRateioNoDestino("E", queSomaItens, destinos, false))
            {
              // RATEADO is only ever set to "S" here and is never reset when nothing is
              // distributed.
              cabVO.setProperty("NUNOTA", nuNota);
              cabVO.setProperty("RATEADO", "S");
            }
        } finally {
            // Runs on failure too, so the connection is always released.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void criarRateioParaRenegociacao(Collection titulosOriginais, DynamicVO tituloVO) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSomaTitulos = new NativeSql(jdbcWrapper);

            if (paramRateioPorVeiculo)
              queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulosRav.sql");
            else {
              queSomaTitulos.loadSql(CentralCabecalhoNota.class, "queSomaTitulos.sql");
            }
            // The titles are placed into the loaded SQL as an IN list on FIN.NUFIN. This must
            // follow loadSql and precede the distribution that runs the query.
            StringUtils.replaceString("${titulos.lista}", SQLUtils.buildINClauseByValues("FIN.NUFIN", titulosOriginais), queSomaTitulos.getSqlBuf(), true);

            Collection<BigDecimal> destinos = new ArrayList<BigDecimal>();
            destinos.add(tituloVO.asBigDecimal("NUFIN"));

            // Unlike the note path, a failed distribution marks the title "N".
            if (distribuirRateioNoDestino("F", queSomaTitulos, destinos, true))
              tituloVO.setProperty("RATEADO", "S");
            else
              tituloVO.setProperty("RATEADO", "N");
        }
        finally
        {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void distribuiJuroDescontoEntreOsProdutos() throws Exception {
        boolean permitirDistribuicao = false;
        // Interest counts only when interest distribution is on and the kit-only option is off.
        // Otherwise only a nonzero discount allows distribution.
        if ((paramDistribuiJuros) && (!(paramEditMPSomaApenasKit)))
          permitirDistribuicao = (cabVO.asDouble("VLRDESCTOT") != 0.0) || (cabVO.asDouble("VLRJURO") != 0.0);
        else {
          permitirDistribuicao = cabVO.asDouble("VLRDESCTOT") != 0.0;
        }
        if (!permitirDistribuicao) {
          throw new IllegalStateException("A distribuição de juros não pode ser aplicada.");
        }

        // The pre-distribution copy is what the ICMS recalculation below compares against, so it
        // must be taken before any item changes.
        DynamicVO oldCabVO = (DynamicVO)cabVO.buildClone();
        JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

        if (paramEditMPSomaApenasKit) {
          ignorarKit();
        }

        if (!(paramDistribuiJuros))
        	distribuirAutomatico(cabVO.asBigDecimal("VLRDESCTOT"));
        else {
          distribuirJuroDesconto(cabVO.asBigDecimal("VLRDESCTOT"));
        }

        CentralItemNota centralItemNota = new CentralItemNota();
        centralItemNota.inicializaNota(cabVO);
        centralItemNota.recalcularCamposDeIcms(oldCabVO);

        getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
    }

    public void distribuirDescontoMaximo(boolean promocao) throws Exception {
        // Never with the kit-only option. A promotion needs the promo parameter and a normal call
        // needs the other one. If product discount is not accepted, nothing happens and nothing is
        // thrown.
        if ((!(paramEditMPSomaApenasKit)) && ((!(promocao)) || (paramDistribuiPercDescontoMaxPromo)) && ((promocao) || (paramDistribuiPercDescontoMax)))
        {
          if (paramAceitaDescontoEmProduto) {
            if (cabVO.asDouble("PERCDESC") == 0.0D) {
              throw new IllegalStateException("A distribuição do porcentual de desconto não pode ser aplicada.");
            }
            CentralItemNota centralItemNota = new CentralItemNota();
            centralItemNota.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
            centralItemNota.distribuirDescontoAteMax(promocao);

            // The header discount is cleared once the items carry it, so it is not counted twice.
            cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
            cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);

            getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), true);
          }
        }
        else throw new IllegalStateException("Não é possível fazer a distribuição do porcentual de desconto.");
    }

    public void distribuirJuroDescAutomatico()
    throws Exception
{
    BigDecimal descTot = null;
	// Indemnity not yet distributed joins the discount, with missing values as zero: 100 discount,
	// 30 indemnity and 10 distributed give 120.
	if (topVO.asInt("ATUALINDENIZ") == -1)
	    descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRINDENIZ")).subtract(cabVO.asBigDecimalOrZero("VLRINDENIZDIST"));
	else {
	    descTot = cabVO.asBigDecimalOrZero("VLRDESCTOT");
	}

        //Se tem o parametro, e venda e o desconto (ou o juro) for maior que zero.
	    if (  (this.paramDistribuiDescontoConfNota)  &&  (this.ehVenda)  &&  (  (descTot.doubleValue() > 0.0D)  || ((this.paramDistribuiJuros)  &&  (cabVO.asDouble("VLRJURO") > 0.0D))  )  )
	    {
	      DynamicVO oldCabVO = (DynamicVO)cabVO.buildClone(); //Copia o cabecalho da nota.
	      JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO); //Registra cabecalho da nota como não persistido.

    	  
	      if (this.paramEditMPSomaApenasKit) {
	        ignorarKit();
	      }

	      //Sem o parametro de juros, ou com desconto maior que zero e juro igual a zero, distribui so o desconto.
	      if ((!(this.paramDistribuiJuros))  ||  ((cabVO.asDouble("VLRDESCTOT") > 0.0D)  &&  (cabVO.asDouble("VLRJURO") == 0.0D)))
	        distribuirAutomatico(descTot);
	      else {
	        distribuirJuroDesconto(descTot);
	      }

	      CentralItemNota centralItemNota = new CentralItemNota();
	      centralItemNota.inicializaNota(cabVO);
	      centralItemNota.recalcularCamposDeIcms(oldCabVO);

	      getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
	    }

	    // Checked apart from the block above, on VLRDESCTOT as it stands after it.
	    if ((cabVO.asDouble("VLRDESCTOT") > 0.0D)  &&  (ComercialUtils.ehNFE(cabVO)))
	    {
	      DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });

	      // From version 401 up, header discount must be on the items. Without the parameter the
	      // save is refused.
	      if (empVO.asInt("VERSAONFE") >= 401)
	        if (!(this.paramDistDescNFE))
	        {
	          throw new Exception("NFE 2.0 exige que o desconto do pé da nota seja distribuído entre os itens.\nExiste um parâmetro (DISTJDCONF ou DISTDESCNFE) que automatiza esta distribuição.");
	        }
	        else
	        {
	          DynamicVO oldCabVO = (DynamicVO)cabVO.buildClone();
	          JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

	          distribuirNFE();

	          CentralItemNota centralItemNota = new CentralItemNota();
	          centralItemNota.inicializaNota(cabVO);
	          centralItemNota.recalcularCamposDeIcms(oldCabVO);

	          getImpostosHelpper().totalizarNota(cabVO.asBigDecimal("NUNOTA"), false);
	        }
	    }
	  }

    public Collection getLiberacoesSolicitadas() {
        return liberacoesSolicitadas;
    }

    public Collection getMensagens() {
        return mensagens;
    }

    public void inicializaNota(BigDecimal nuNota) throws Exception {
        // Reloads only when no header is held or the number differs. Otherwise the cached header
        // and variables stay.
        if ((cabVO == null) || (cabVO.asInt("NUNOTA") != nuNota.intValue())) {
            cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
            cabVO = (DynamicVO) cabEntity.getValueObject();

            inicializaVariaveis();
        }
    }

    public void inicializaNota(DynamicVO vo) throws Exception {
        // The given VO is used as is. An unsaved note leaves cabEntity null, so callers must allow
        // for that.
        if ((cabVO == null) || (cabVO.asInt("NUNOTA") != vo.asInt("NUNOTA"))) {
            cabVO = vo;
            try {
            	cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });
            }catch(FinderException e) {
            	cabEntity = null;
            }
            inicializaVariaveis();
        }
    }
}
