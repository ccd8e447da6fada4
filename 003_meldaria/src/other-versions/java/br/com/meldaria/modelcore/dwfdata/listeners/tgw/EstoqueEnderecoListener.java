/*
 * Checks stock-by-address rows before they are inserted, updated or deleted. Each handler first
 * records the touched product, volume and control in the per-address map held by MgeWmsSPListener,
 * when the pending-entries parameter is on. Inserts, and updates that raise ESTOQUE, then run
 * validarProdutoEndereco, which rejects a product that the address forbids or does not register.
 * Recording happens before validation, so a record stays in the map even when validation later
 * throws.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class EstoqueEnderecoListener extends PersistenceEventAdapter {

	/**
	 * Deletes are only recorded for the pending-entries check; no product/address validation runs
	 * for them.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {

		adicionarEstoqueParaValidacao(event);

	}


	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		adicionarEstoqueParaValidacao(event);
		validarProdutoEndereco(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		adicionarEstoqueParaValidacao(event);

		ModifingFields mf = event.getModifingFields();

		// Validation runs only when stock grows. With old ESTOQUE 10 and new 15 the difference is
		// 5, which is positive, so the address is checked; going from 15 to 10, or leaving the
		// value unchanged, skips it. A null old or new value counts as zero, so filling a null
		// with 3 counts as an increase.
		if (mf.isModifing("ESTOQUE")) {

			BigDecimal novoEst = BigDecimalUtil.getValueOrZero((BigDecimal) mf.getNewValue("ESTOQUE"));
			BigDecimal antEst = BigDecimalUtil.getValueOrZero((BigDecimal) mf.getOldValue("ESTOQUE"));
			BigDecimal diferenca = novoEst.subtract(antEst);

			if (diferenca.signum() > 0) {
				validarProdutoEndereco(vo);
			}
		}

	}

	private void adicionarEstoqueParaValidacao(PersistenceEvent event) throws Exception {

		// Tipo 4: atualização
		if (event.getType() == 4) {
			// For other event types this field filter is skipped, so every insert or delete is
			// recorded. An update that touches none of these six quantity columns records nothing.
			if (!event.getModifingFields().isModifingAny("ESTOQUE,ENTRADASPEND,SAIDASPEND,ESTOQUEVOLPAD,ENTRPENDVOLPAD,SAIDPENDVOLPAD")) {
				return;
			}
		}

		// The parameter is unboxed here; when it is false, nothing is recorded for any event type.
		boolean validarEntradasSaidasPendentes = (Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes");

		if (!validarEntradasSaidasPendentes) {
			return;
		}

		DynamicVO estVO = (DynamicVO) event.getVo();

		Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();

		// The map must already be set up before this listener runs; a missing map aborts the
		// operation with an exception rather than dropping the record.
		if (produtosAtualizadosPorEndereco == null) {
			throw new Exception("Erro interno: cache de produtos atualizados não encontrado.");
		}

		BigDecimal codProd = estVO.asBigDecimal("CODPROD");
		BigDecimal codEnd = estVO.asBigDecimal("CODEND");

		// Entries accumulate per CODEND without deduplication: two events for the same product at
		// one address add two maps to that address's list.
		if (!produtosAtualizadosPorEndereco.containsKey(codEnd)) {
			produtosAtualizadosPorEndereco.put(codEnd, new ArrayList<Map<String, Object>>());
		}

		Map<String, Object> produto =  new HashMap<String, Object>();

		produto.put("CODPROD", codProd);
		produto.put("CODVOL", estVO.asString("CODVOL"));
		produto.put("CONTROLE",ComercialUtils.trimControleEstoque(estVO.asString("CONTROLE")));
		produtosAtualizadosPorEndereco.get(codEnd).add(produto);

	}

	/**
	 * Returns a single space when getEmptyAsNull gives null, and otherwise the trimmed value; for
	 * example null becomes " " and " A1 " becomes "A1". This is the control used as part of the
	 * ProdutoEndereco primary-key lookup and in the error message.
	 */
	private String getControle(String controle) {
		return StringUtils.getEmptyAsNull(controle) == null ? " " : controle.trim();
	}


	/**
	 * Valida se o produto pode ser armazenado no endereço, conforme a proibição de produtos do endereço
	 * e o cadastro de produto/endereço
	 * @param estVO
	 * @throws Exception 
	 */
	private void validarProdutoEndereco(DynamicVO estVO) throws Exception {
		// The wrapper comes from the DWF facade, and the outer finally closes it on every exit,
		// including the early return for an address not subject to validation.
		JdbcWrapper jdbc = null;
		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			BigDecimal codProd = estVO.asBigDecimal("CODPROD");
			String controle = ComercialUtils.trimControleEstoque(estVO.asString("CONTROLE"));
			String codVol = estVO.asString("CODVOL");
			BigDecimal codEnd = estVO.asBigDecimal("CODEND");
			BigDecimal codEmp = estVO.asBigDecimal("CODEMP");

			BigDecimal codEndGarantia = WmsHelper.getWmsEnderecoGarantia(codEmp, dwfEntityFacade);

			NativeSql queEnd = new NativeSql(jdbc);
			// The query returns a row only for an address with EXCLCONF 'N' that is not the
			// company's guarantee address, has no TGWDCA row and is not one of the four addresses
			// named in the company's TGFEMP row. Any other address skips validation entirely.
			queEnd.appendSql("SELECT EDN.ENDERECO, EDN.PROIBIRPRODUTO ");
			queEnd.appendSql("\t \t FROM TGWEND EDN ");
			queEnd.appendSql(" WHERE EDN.CODEND = :CODEND ");
			queEnd.appendSql("\t AND EDN.EXCLCONF = 'N' ");
			queEnd.appendSql("\t AND EDN.CODEND <> :CODENDGARANTIA ");
			queEnd.appendSql("\t AND NOT EXISTS (SELECT 1 FROM TGWDCA DCA WHERE DCA.CODEND = EDN.CODEND) ");
			queEnd.appendSql("\t AND NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE EMP.CODEMP = :CODEMP AND EDN.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");

			queEnd.setNamedParameter("CODEND", codEnd);
			queEnd.setNamedParameter("CODENDGARANTIA", codEndGarantia);
			queEnd.setNamedParameter("CODEMP", codEmp);

			ResultSet rset = null;
			String endereco = null;
			boolean proibirProduto = false;

			try {
				rset = queEnd.executeQuery();
				if (rset.next()) { // Necessário usar o if para deixar o rset na posição correta (cursor)
					endereco = rset.getString("ENDERECO");
					proibirProduto = "S".equals(rset.getString("PROIBIRPRODUTO"));
				} else {
					return; // Endereço não encontrado ou não sujeito à validação
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

			boolean utilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
			boolean utilizaLote = false;

			controle = getControle(controle);

			// Lot mode needs the com.utiliza.controle parameter on, plus the product flagged S in
			// TIPCONTESTWMS and L in TIPCONTEST. Otherwise the control value becomes part of the
			// lookup key.
			if (utilizaControle && ("S".equals(prodVO.asString("TIPCONTESTWMS")) && "L".equals(prodVO.asString("TIPCONTEST")))) {
				utilizaLote = true;
			}

			boolean erro = false;

			// PROIBIRPRODUTO = S makes the ProdutoEndereco registrations a block list, where a
			// match is an error; otherwise they are an allow list, where no match is an error. In
			// lot mode any registration for this address and product counts, whatever its control.
			if (utilizaLote) {
				Collection<?> produtosEndereco = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ProdutoEndereco", "this.CODEND = ? AND this.CODPROD = ?", new Object[] { codEnd, codProd }));
				if (proibirProduto) {
					if (!produtosEndereco.isEmpty()) {
						erro = true;
					}
				} else {
					if (produtosEndereco.isEmpty()) {
						erro = true;
					}
				}
			} else {
				if (proibirProduto) {
					// Here the match is exact on address, product and normalized control, and a
					// FinderException means no registration; that decides the outcome in either
					// branch.
					try {
						dwfEntityFacade.findEntityByPrimaryKey("ProdutoEndereco", new Object[] { codEnd, codProd, controle });
						erro = true;
					} catch (FinderException ignore) {
					}
				} else {
					try {
						dwfEntityFacade.findEntityByPrimaryKey("ProdutoEndereco", new Object[] { codEnd, codProd, controle });
					} catch (FinderException ignore) {
						erro = true;
					}
				}
			}

			if (erro) {
				// The message shows the normalized control, so an empty control appears as a
				// single space, along with the ENDERECO label read by the address query.
				throw new IllegalStateException(new StringBuilder("Produto: ").append(codProd).append(", controle:").append(controle).append(", volume: ").append(codVol).append(" não pode ser armazenado no endereço ").append(endereco).toString());
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
