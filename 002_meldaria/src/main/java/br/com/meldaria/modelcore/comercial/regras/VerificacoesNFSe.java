/*
 * Blocks saving an NF-e service invoice (NFS-e) header that breaks municipal rules, running before
 * the header is inserted or updated. Both hooks call validacoes, which reads the pending header
 * and its company. For the construction-service check, an SQL query over the note's stored items
 * decides whether the header must carry CODOBRA and CODART. Then validaNotaComDesconto rejects any
 * discount when the company's city is in its list. Each failure is registered through SKError and
 * thrown, which stops the save.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerificacoesNFSe extends RegraAdapter {

	/**
	 * Compared with the company city's CODMUNFIS in validacoes; a match alone turns on the
	 * construction-service check.
	 */
	private static final int RIO_DE_JANEIRO = 3304557;

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validacoes(false, ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validacoes(true, ctx);
	}

	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
		// Reads the values about to be persisted, so the checks see the user's pending edits
		// rather than the stored row.
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		
		DynamicVO empVO = cabVO.asDymamicVO("Empresa");
		
		if (ComercialUtils.ehNFSE(cabVO)) { // NFS-e.
			// RIO_DE_JANEIRO
			// - NDDigital
			if ((empVO.asInt("Cidade.CODMUNFIS") == VerificacoesNFSe.RIO_DE_JANEIRO) || (this.temOpcionalNDDigital() && "N".equals(empVO.asString("EmpresaFinanceiro.CONECTORNFSE")))) {
				JdbcWrapper jdbc = null;
	            ResultSet rset = null;
	            
				try {
					// The session is closed in the finally block, together with the result set.
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					
					// Verifica se existe algum item com servicos cuja lista de serviço informa código da obra. Se houver, verifica se o código de obra e o art foram informados, se não foi, exibe uma exception.
	                NativeSql servicoExigeObra = new NativeSql(jdbc);
	                
	                servicoExigeObra.appendSql(" SELECT ITE.CODPROD");
	                servicoExigeObra.appendSql(" FROM TGFITE ITE");
	                servicoExigeObra.appendSql(" 	INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD");
	                servicoExigeObra.appendSql(" 	INNER JOIN TGFLST LST ON LST.CODLST = PRO.CODLST");
	                servicoExigeObra.appendSql(" WHERE ITE.NUNOTA = :NUNOTA");
	                servicoExigeObra.appendSql("   AND PRO.USOPROD = 'S'");
	                servicoExigeObra.appendSql("   AND LST.INFORMACODOBRA = 'S'");
	                servicoExigeObra.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
	                
	                rset = servicoExigeObra.executeQuery();
	                
	                // Only the first row is read, because one matching item is enough. The error
	                // fires if either code is blank; for example, a flagged service item with
	                // CODOBRA filled and CODART empty raises CORE_E04055.
	                if (rset.next() && (StringUtils.isEmpty(cabVO.asString("CODOBRA")) || StringUtils.isEmpty(cabVO.asString("CODART")))) {
	                	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04055", new Exception("Existem serviços relativos a construção civil que foram lançados na nota e que obrigam o preenchimento dos campos: 'Cód. da Obra' e 'Cód. Art'.")); 	
	                }
				} finally  {
		            // Running in finally releases the result set and session even when the
		            // exception above is thrown.
		            JdbcUtils.closeResultSet(rset);
		            JdbcWrapper.closeSession(jdbc);
		        }
			}
		}
		
		// Called for every header, outside the NFS-e branch; the method repeats the NFS-e test
		// itself.
		validaNotaComDesconto(cabVO);
	}
	
	/**
	 * Returns true only when SAS is present and its licensed-products map has either key; a null
	 * map or SAS absent gives false.
	 */
	private boolean temOpcionalNDDigital() {
		boolean returnValue = false;
		
		if (MGEUtils.isSasPresent()) {
			Map licences = SASComm.getLicensedProducts();
			if (licences != null) {
				if (licences.containsKey("30658") || licences.containsKey("20487")) { //idproduto: 30658 ou idProduto: 20487
					returnValue = true;	
				}
            }
		}
		return returnValue;
	}

	private void validaNotaComDesconto(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO empVO = cabVO.asDymamicVO("Empresa");
		
		// Built on each call with one municipality; adding codes here extends the ban to those
		// cities.
		List<Integer> cidadesNaoPermitidoDesconto = Arrays.asList(MunicipioIBGE.FLORIANOPOLIS.getValue());
		
		if (ComercialUtils.ehNFSE(cabVO)) { // NFS-e.
			// Florianópolis
			if (cidadesNaoPermitidoDesconto.contains(empVO.asInt("Cidade.CODMUNFIS"))) {
				// Any positive header discount fails; zero or negative values pass.
				if ((cabVO.asDouble("VLRDESCSERV") > 0) || (cabVO.asDouble("VLRDESCSERV") > 0) || (cabVO.asDouble("VLRDESCTOTITEM") > 0) || (cabVO.asDouble("VLRDESCSERV") > 0))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04056", new Exception("A prefeitura de " + empVO.asString("Cidade.NOMECID") + " não permite que se informe desconto."));
				
				// Header discounts are clear, so each stored item of the note is checked next; the
				// first item with VLRDESC above zero stops the loop with the same CORE_E04056
				// error.
				Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
				
				Iterator<?> ite = itens.iterator();
				
				while (ite.hasNext()) {
					PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
					DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
					
					if (itemVO.asDouble("VLRDESC") > 0)
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04056", new Exception("A prefeitura de " + empVO.asString("Cidade.NOMECID") + " não permite que se informe desconto."));
				}
			}
		}
	}
}
