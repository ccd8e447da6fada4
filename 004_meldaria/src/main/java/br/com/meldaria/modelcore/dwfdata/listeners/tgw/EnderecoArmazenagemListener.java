/*
 * Acts as a persistence listener for storage-address records, whose ENDERECO values form a dotted
 * hierarchy. On insert, it requires a company, derives the parent and level from the text before
 * the last dot, rejects duplicate addresses, checks the volume and defaults some flags. On update,
 * it re-runs only the checks tied to the fields being changed, blocks some changes while the
 * address holds stock, and re-validates the weight and volume of products linked to a picking
 * address. Deletion is handed to HierarquiaListener.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.listeners.HierarquiaListener;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class EnderecoArmazenagemListener extends PersistenceEventAdapter{
	
	/**
	 * JapeSession property key; when its value is anything other than "S" (the default is "S"),
	 * beforeUpdate skips the client notice about changing EXCLCONF on an address with children.
	 */
	public static final String VALIDAR_FILHOS_ID = "br.com.meldaria.mgewms.enderecoarmazenagem.ValidarAlteracaoFilhos";
	
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO enderecoVO = (DynamicVO) event.getVo();
		// CODEMP is required on input even for child levels, although setPaiAndGrau later clears
		// it on any record whose level is not 1.
		if(enderecoVO.asBigDecimal("CODEMP") == null){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06494",
					new Exception("Para conclusão do cadastro, preencha o campo Empresa!"));
		}
		// Runs first, so a missing or analytic parent is reported before the duplicate-address
		// lookup.
		setPaiAndGrau((DynamicVO)event.getVo());
		verificaEnderecoExistente((DynamicVO)event.getVo());
		verificaMetroCubico((DynamicVO)event.getVo());
		setaCamposPadraoSintetico((DynamicVO)event.getVo());
		setaCampoNumeroMaximoProduto((DynamicVO)event.getVo());		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		
		if(modFields.isModifing("ANALITICO")){
			verificaAnalitico((DynamicVO)event.getVo());
			setaCamposPadraoSintetico((DynamicVO)event.getVo());			
		}
		
		if (modFields.isModifing("M3MAX")) {
		    DynamicVO vo = (DynamicVO) event.getVo();
		    // A null M3MAX becomes zero, and the value is rounded half-up to 4 places before the
		    // volume check compares against it, e.g. 1.23456 becomes 1.2346.
		    vo.setProperty("M3MAX", vo.asBigDecimalOrZero("M3MAX").setScale(4, RoundingMode.HALF_UP));
			verificaMetroCubico(vo);
		}
		if(modFields.isModifing("PICKING")){
			setaCampoNumeroMaximoProduto((DynamicVO)event.getVo());
			//força a reavaliação dos campos modificados
			modFields.setReavaliate(true);
		}
		if (modFields.isModifing("EXCLCONF") || modFields.isModifing("ENDMOVVERTICAL")) {
			// When both fields change in the same update, the label of EXCLCONF is used in any
			// error message.
			String descricaoCampo = modFields.isModifing("EXCLCONF") ? "Exclusivo p/ Conferência" : "Movimentação Vertical";
			atualizaConfiguracaoEndereco((DynamicVO)event.getVo(), descricaoCampo);
			modFields.setReavaliate(true);

		}
		
		String validarAlteracaoFilhos = (String) JapeSession.getProperty(VALIDAR_FILHOS_ID, "S");
		if("S".equalsIgnoreCase(validarAlteracaoFilhos) && modFields.isModifing("EXCLCONF")){
			verificaExclusivoConferencia((DynamicVO) event.getVo());
		}
		
		DynamicVO enderecoVO = (DynamicVO) event.getVo();
		// Runs only for picking addresses that do not forbid products, and only when weight,
		// volume, the prohibition or picking changed; each ProdutoEndereco row for this CODEND is
		// checked against the new values in enderecoVO.
		if(!"S".equals(enderecoVO.asString("PROIBIRPRODUTO")) && "S".equals(enderecoVO.asString("PICKING")) && modFields.isModifingAny("PESOMAX,M3MAX,PROIBIRPRODUTO,PICKING")){
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<?> produtosEndereco = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProdutoEndereco", "this.CODEND = ?", new Object[]{((DynamicVO) event.getVo()).asBigDecimal("CODEND")}));
			Iterator<?> ite = produtosEndereco.iterator();
			while(ite.hasNext()){
				DynamicVO produtoEnderecoVO = (DynamicVO) ite.next();
				WmsHelper.validaCapacidadePesoCubagemEndereco(produtoEnderecoVO, enderecoVO, dwfEntityFacade);
			}
		}
		
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    boolean registrouCache = false;
	    try {
	        hnd = JapeSession.open();
	        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc = dwfEntityFacade.getJdbcWrapper();
	        // A CacheCenter is registered only when none exists, and registrouCache ensures the
	        // finally block removes only the cache created here, leaving an outer caller's cache
	        // in place.
	        if(WmsHelper.CacheCenter.getInstance() == null){
	          registrouCache = true;
	          WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
	          WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
	        }
		// Turning on LOTEUNICO is refused only when the address holds stock that does not already
		// have a single lot per product; an empty address always passes.
		if(modFields.isModifing("LOTEUNICO") && "S".equalsIgnoreCase(enderecoVO.asString("LOTEUNICO")) && !WmsHelper.isEstoqueVazio(enderecoVO.asBigDecimal("CODEND")) && !WmsHelper.estoquePossuiLoteUnico(enderecoVO.asBigDecimal("CODEND"))){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06495",
					new Exception("A ação não pode ser concluída pois existe mais de um lote por produto armazenado neste endereço"));
		}
	    } finally {
	            if(registrouCache){
	                    WmsHelper.CacheCenter.unregistry();
	            }
	            // Runs even when the lot check throws, so the JDBC wrapper and the session opened
	            // above are always released.
	            JdbcWrapper.closeSession(jdbc);
	            JapeSession.close(hnd);
	    }
		
		if(modFields.isModifing("UTILIZAUMA")){
			// Any TGWEST row for the address blocks a change to UTILIZAUMA; a null count is
			// treated as no stock.
			BigDecimal qtdEstoqueTgwest = NativeSql.getBigDecimal("COUNT(1)", "TGWEST", "CODEND = ?", new Object[]{enderecoVO.asBigDecimal("CODEND")});
			if(qtdEstoqueTgwest != null && BigDecimal.ZERO.compareTo(qtdEstoqueTgwest) != 0){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07359", new Exception("O campo Utiliza U.M.A no cadastro de endereço não pode ser alterado pois existe estoque registrado. Para alterá-lo é necessário que não haja estoque no endereço."));
			}
		}
		
		String utilizaUMA = enderecoVO.asString("UTILIZAUMA");
		if("S".equals(utilizaUMA)){
			// Counts distinct pallet ids stored at the address. For example, 3 pallets against a
			// QTDMAXUMA of 2 is rejected, while 2 against 2 passes; a null maximum counts as 0,
			// and intValue drops any decimals.
			BigDecimal qtdUMATgwest = NativeSql.getBigDecimal("COUNT(DISTINCT(IDPALETE))", "TGWEPL", "CODEND = ?", new Object[]{enderecoVO.asBigDecimal("CODEND")});
			if(qtdUMATgwest.intValue() > enderecoVO.asBigDecimalOrZero("QTDMAXUMA").intValue()){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07360", new Exception("A quantidade máxima de UMA não pode ser menor do que a quantidade em estoque no endereço "+enderecoVO.asString("ENDERECO")+"."));
			}
		}
		
	}

	@SuppressWarnings("deprecation")
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// A new HierarquiaListener is created on each call, and it receives the same event.
		HierarquiaListener hierarquiaListener = new HierarquiaListener();
		hierarquiaListener.beforeDelete(event);
	}
	
	
	/**
	 * Impede a alteração do campo quando o endereço possui estoque; caso contrário,
	 * redefine as configurações do endereço.
	 * 
	 * @param endVO
	 * @param descricaoCampo
	 * @throws Exception
	 */
	private void atualizaConfiguracaoEndereco(DynamicVO endVO, String descricaoCampo) throws Exception {
		// The condition holds whenever EXCLCONF is "S" or ENDMOVVERTICAL is "S" or "N". It is
		// skipped only when EXCLCONF is not "S" and ENDMOVVERTICAL has some other value, such as
		// null.
		if (("S".equals(endVO.asString("EXCLCONF"))
				|| "S".equals(endVO.asString("ENDMOVVERTICAL")))
				|| "N".equals(endVO.asString("ENDMOVVERTICAL"))) {

			FinderWrapper finder = new FinderWrapper("EstoqueEndereco",
					" this.CODEND = ? ", new Object[] { endVO.asBigDecimal("CODEND") });

			// Any EstoqueEndereco row for CODEND blocks the change; otherwise the eight flags
			// below are reset to "N".
			if (EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).size() > 0) {
				String msg = "O campo \"" + descricaoCampo
						+ "\" não pode ser modificado pois o endereço possui estoque.";
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00221",
						new Exception(msg));
				
			} else {
				endVO.setProperty("MULTIPROD", "N");
				endVO.setProperty("EXPEDICAO", "N");
				endVO.setProperty("PICKING", "N");
				endVO.setProperty("FRAGMENTAEST", "N");
				endVO.setProperty("APENASCONTPORPROD", "N");
				endVO.setProperty("USAPICKINGINTERMEDIARIO", "N");
				endVO.setProperty("PICKINGINTERMEDIARIO", "N");
				endVO.setProperty("BLOQUEADO", "N");

			}
		}
	}
	
	/**
	 * Retira o valor do campo NROMAXPROD caso o endereço seja de picking.
	 * @param endVO
	 */
	private void setaCampoNumeroMaximoProduto(DynamicVO endVO){
		if("S".equals(endVO.asString("PICKING")))
			endVO.setProperty("NROMAXPROD", null);
	}
	
	/**
	 * Padroniza o endereço caso ele seja sintético.
	 * @param endVO
	 */
	private void setaCamposPadraoSintetico(DynamicVO endVO){
		if(!"S".equals(endVO.asString("ANALITICO"))){
			endVO.setProperty("EXPEDICAO", "N");
		}
	}
	
	private void verificaMetroCubico(DynamicVO vo) throws Exception{
		if(("S".equals(vo.asString("ANALITICO")))){
			// Only analytic addresses are checked. The product of the three dimensions is rounded
			// to 2 places, e.g. 1.5 × 2 × 0.5 = 1.50, and an M3MAX of 1.40 then fails because it
			// is smaller.
			BigDecimal valor = BigDecimalUtil.getRounded(vo.asBigDecimal("ALTURA").multiply(vo.asBigDecimal("LARGURA")).multiply(vo.asBigDecimal("PROFUNDIDADE")), 2);
			if(valor.compareTo(vo.asBigDecimal("M3MAX")) == 1)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00222",
						new IllegalArgumentException("Valor do Campo \"Metro Cúbico Max.\" não pode ser menor do que \"Altura x Largura x Profundidade\"."));
		}
	}
	
	
	/**
	 * Notifica o cliente quando o campo EXCLCONF é alterado em um endereço que possui filhos.
	 * 
	 * @param vo
	 * @throws Exception
	 */

	private void verificaExclusivoConferencia(DynamicVO vo) throws Exception{
		// Children are found by CODENDPAI. If any exist, the update is not blocked; instead a
		// client event is sent carrying a "pai" element with the address and its new EXCLCONF
		// value.
		FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "CODENDPAI=?",new Object[] { vo.asBigDecimal("CODEND") });
		if(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0){
			Element pai = new Element("pai");
			XMLUtils.addAttributeElement(pai, "ENDERECO", vo.asString("ENDERECO"));
			XMLUtils.addAttributeElement(pai, "EXCLUSIVO", vo.asString("EXCLCONF"));
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgewms.enderecoarmazenagem.alterouExclusivoConferencia", pai);
		}
	}
	
	private void verificaAnalitico(DynamicVO vo) throws Exception{
		// An address that already has children cannot be made analytic, because analytic addresses
		// accept no sub-levels (see setPaiAndGrau).
		if(("S".equals(vo.asString("ANALITICO")))){
			FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "CODENDPAI=?",new Object[] { vo.asBigDecimal("CODEND") });
			if(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00223", new IllegalArgumentException("Já possui subníveis! Deve ser sintético."));
		}
	}
	
	private void verificaEnderecoExistente(DynamicVO vo) throws Exception{
		// Matches the exact ENDERECO text across all address records, so the same code under
		// another company still counts as a duplicate.
		FinderWrapper finder = new FinderWrapper("EnderecoArmazenagem", "ENDERECO=?",new Object[] { vo.asString("ENDERECO") });
		if(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder).size() > 0)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00224", new IllegalArgumentException("Este endereço já existe."));
	}
	
	private void  setPaiAndGrau(DynamicVO vo) throws Exception{
		BigDecimal codPai = null;
		BigDecimal grau = null;
		String nivelAnterior = getNivelAnterior(vo.asString("ENDERECO"));
		// With no dot, the address is a root: CODENDPAI gets the marker value -999999999 and GRAU
		// becomes 0 + 1 = 1.
		if(nivelAnterior == null){
			codPai = new BigDecimal(-999999999);
			grau = BigDecimal.ZERO;
		} else {
			// For "01.02.03" the parent looked up is "01.02", which must exist and must not be
			// analytic.
			FinderWrapper finderPai = new FinderWrapper("EnderecoArmazenagem", "ENDERECO=?",new Object[] { nivelAnterior });
			Collection<DynamicVO> paiVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderPai);
			if(paiVOs.isEmpty())
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00225",
						new IllegalArgumentException("Registro pai não encontrado. \n Endereço: "+vo.asString("ENDERECO")+" \n Endereço pai: "+nivelAnterior));
			// When several records share the parent text, the first one returned is used.
			DynamicVO paiVO = (DynamicVO)paiVOs.iterator().next();
			if("S".equals(paiVO.asString("ANALITICO")))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00226", new IllegalArgumentException("O pai é analítico! Ele não aceita subníveis"));
			codPai = paiVO.asBigDecimal("CODEND");
			grau = paiVO.asBigDecimal("GRAU");
		}
		vo.setProperty("CODENDPAI", codPai);
		// The level is the parent's GRAU plus one, e.g. a parent at GRAU 2 gives 3.
		vo.setProperty("GRAU", grau.add(BigDecimal.ONE));
		// CODEMP is kept only on level-1 addresses; deeper levels have it set to null.
		if(grau.add(BigDecimal.ONE).intValue() != 1)
			vo.setProperty("CODEMP", null);
		
	}
	
	private String getNivelAnterior(String endereco){
		// Cuts at the last dot, so "A.B.C" gives "A.B" and "A" gives null. A leading dot, as in
		// ".X", gives an empty string, which is then looked up as the parent.
		int lastDot = endereco.lastIndexOf('.');
		if (lastDot != -1) {
		    return endereco.substring(0, lastDot);
		}
		return null;
	}
	
}
