/*
 * Maintains partner-product equivalence rows in TGFPAP. Insert, and update when CONTROLE, CODEMP,
 * CODPROPARC or CODBARRAPARC changes, rejects a CONTROLE that is already used for the same
 * partner, partner product code and partner barcode. Both events then fill a missing or zero
 * SEQUENCIA with the next number for the partner and product. When a session property enables it,
 * they also check that UNIDADEPARC is a unit of the product. The duplicate and sequence checks
 * open their own JDBC sessions from the entity facade and close them in finally blocks.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;

import javax.ejb.FinderException;

public class RelacionamentoParceiroProdutoListener extends PersistenceEventAdapter {
	
	/**
	 * Session property key read by validarUnidade. When the property is absent it defaults to
	 * false, and the unit check is skipped.
	 */
	private final static String CONFIGURACOES_CADASTRO_PARCEIRO_OR_CADASTRO_PRODUTO = "configuracoes.cadastro.parceiro.produto.equivalente";

	private void resolverSequenciaNullOrZero(DynamicVO relProdParcVO) throws Exception {
		// A nonzero value is kept. Null and zero both lead to a generated value, and because
		// intValue truncates, 0.5 also counts as zero.
		if(relProdParcVO.asBigDecimalOrZero("SEQUENCIA").intValue() != 0) return;
		
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql natSql = new NativeSql(jdbc);
			// Returns MAX(SEQUENCIA)+1 for the partner and product, so existing sequences 1 and 3
			// give 4. When no row exists, nullValue supplies 0.
			natSql.appendSql("SELECT nullValue(MAX(SEQUENCIA)+1,0) FROM TGFPAP WHERE CODPARC = ? AND CODPROD = ?");
			natSql.addParameter(relProdParcVO.asBigDecimalOrZero("CODPARC"));
			natSql.addParameter(relProdParcVO.asBigDecimalOrZero("CODPROD"));			
			rs = natSql.executeQuery();
			// Stays zero if the query returns no row.
			BigDecimal maxSeq = BigDecimal.ZERO;
			if (rs.next()) {
				maxSeq = rs.getBigDecimal(1);
			}
			relProdParcVO.setProperty("SEQUENCIA", maxSeq);
		}finally{
			JdbcWrapper.closeSession(jdbc);
			if(rs!=null){
				rs.close();
			}		
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields mFields = event.getModifingFields();
		// A change to any other field skips the duplicate check on update.
		if(mFields.isModifingAny("CONTROLE,CODEMP,CODPROPARC,CODBARRAPARC")){
			validarControleRepetidoSeNecessario(vo);	
		}
		// Sequence filling and the unit check run on every update, whichever fields changed.
		resolverSequenciaNullOrZero(vo);
		validarUnidade(vo);
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarControleRepetidoSeNecessario(vo);		
		resolverSequenciaNullOrZero(vo);
		validarUnidade(vo);
	}

	
	private void validarControleRepetidoSeNecessario(DynamicVO relacionamentoProdParcVO) throws Exception {
		// A null or empty CONTROLE skips the duplicate check entirely.
		if(StringUtils.isEmpty(relacionamentoProdParcVO.asString("CONTROLE"))){
			return;
		}
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql(" SELECT 1 ");
			natSql.appendSql(" FROM TGFPAP ");
			natSql.appendSql(" WHERE CODPARC = :CODPARC AND ");
			natSql.appendSql("       CONTROLE IS NOT NULL AND CONTROLE = :CONTROLE AND ");
			// Wrapping both sides in nullValue(...,-1) makes null match null. getEmptyAsNull below
			// also turns "" into null, so an empty value and a null value count as the same.
			natSql.appendSql("       nullValue(CODPROPARC,-1) = nullValue(:CODPROPARC,-1) AND ");
			natSql.appendSql("       nullValue(CODBARRAPARC,-1) = nullValue(:CODBARRAPARC,-1)");

			natSql.setNamedParameter("CODPARC", relacionamentoProdParcVO.asBigDecimalOrZero("CODPARC"));
			natSql.setNamedParameter("CODPROPARC", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CODPROPARC")));
			natSql.setNamedParameter("CONTROLE", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CONTROLE")));
			natSql.setNamedParameter("CODBARRAPARC", StringUtils.getEmptyAsNull(relacionamentoProdParcVO.asString("CODBARRAPARC")));
			// When the parameter is on, duplicates are also scoped to the company. This filter
			// uses a positional parameter appended after the named ones.
			if(MGECoreParameter.getParameterAsBoolean("com.considera.empresa.importacao.xml")){
				natSql.appendSql(" AND CODEMP = ?");
				natSql.addParameter(relacionamentoProdParcVO.asBigDecimal("CODEMP"));
			}
			
			// A single matching row is enough to reject.
			if(natSql.executeQuery().next()){
				throw new Exception("Já existe um produto equivalente cadastrado para este Parceiro, Produto Equivalente, Controle e Cód. Barras Parceiro.");	
			}	
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void validarUnidade(DynamicVO vo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			if( !JapeSession.getPropertyAsBoolean(CONFIGURACOES_CADASTRO_PARCEIRO_OR_CADASTRO_PRODUTO, false) )
				return;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codProd 			 = vo.asBigDecimal("CODPROD");
			String unidade 				 = StringUtils.getEmptyAsNull(vo.asString("UNIDADEPARC"));
			String controle 			 = ComercialUtils.trimControleEstoque(vo.asString("CONTROLE"));
			
			// Nothing is checked when either the product or the partner unit is missing.
			if ( codProd != null && unidade != null  ) {
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
				String codVolPadrao = produtoVO.asString("CODVOL");
				// A unit equal to the product's default CODVOL is accepted without looking at
				// alternative units.
				if (!unidade.equals( codVolPadrao )) {
					String msgErro = new StringBuilder("A Unidade ")
							.append(unidade)
							.append(" não está relacionada ao produto ")
							.append(codProd)
							.append(". Relacione a Unidade através das configurações de Unidade padrão, Unid. Compra ou Unidade Alternativa. ")
							.append("Caso seja uma Unid. de Compra, ela também deve estar cadastrada como Unid. Alternativa.")
							.toString();
					// With no control, or when TIPCONTEST is "I" or "S", the alternative unit must
					// exist under the exact key (product, unit, control). Otherwise any
					// VolumeAlternativo row for the product and unit is enough, whatever its
					// control.
					if (StringUtils.isEmpty(controle) || Arrays.asList("I", "S").contains(produtoVO.asString("TIPCONTEST"))) {
						try {
							dwfEntityFacade.findEntityByPrimaryKey("VolumeAlternativo", new Object[] {codProd, unidade, controle});
						} catch (FinderException ex) {
							throw new IllegalArgumentException(msgErro);
						}
					} else {
						FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODVOL = ?", new Object[] {codProd, unidade});
						Collection<?> unidades = dwfEntityFacade.findByDynamicFinder(finder);
						if ( unidades.isEmpty() )
							throw new IllegalArgumentException(msgErro);
					}
				}
			}
		} catch (Exception e) {
			// Every exception from this method, including the IllegalArgumentException messages
			// above, is passed to MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
