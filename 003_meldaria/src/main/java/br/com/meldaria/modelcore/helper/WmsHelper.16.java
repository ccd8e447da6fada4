package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class WmsHelper {

	public enum TipoTarefa {
		/**
		 * The stored code is the explicit number, not the ordinal, so gaps are allowed and
		 * constants may be reordered.
		 */
		CONFERENCIA(1), ARMAZENAGEM(2), SEPARACAO(3), REABASTECIMENTO(4), TRANSFERENCIA(5), INVENTARIO(6), CONFERENCIA_PEDIDO(13), REABASTECIMENTO_CORRETIVO(15);

		private final int codTarefa;

		TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}

		public int getCodTarefa() {
			return codTarefa;
		}
	}

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramSeparacaoPorAreaConferencia;
	private BigDecimal codUsu;

	/**
	 * Retorna o endereço de movimentação vertical para o endereço de quebra.
	 * Se o endereço preferencial não tiver estoque e não estiver inativo, ele
	 * mesmo será usado. Caso contrário, vai se procurar um endereço
	 * secundário. Lança exceção se nenhum endereço for encontrado.
	 */
	private BigDecimal getCodEndMovVertical(BigDecimal codEndQuebra, BigDecimal codEndPref, BigDecimal codEndSec)
			throws Exception {
		BigDecimal codEndMovVertical = null;
		// The preferred address is taken only when it holds no stock and is active. A secondary
		// code of 0 means there is no secondary address to search.
		if (!existeEstoqueEndereco(codEndPref) && !estaInativo(codEndPref, dwfEntityFacade)) {
			codEndMovVertical = codEndPref;
		} else if (codEndSec.intValue() != 0) {
			codEndMovVertical = buscaEndMovVertSec(codEndSec);
		}

		// Null is turned into zero so one check covers both "no secondary address" and "search
		// found nothing".
		codEndMovVertical = BigDecimalUtil.getValueOrZero(codEndMovVertical);
		if (codEndMovVertical.intValue() == 0) {
			throw new Exception("Erro na geração das tarefas. Não existe endereço de movimentação vertical disponível para o Endereço: " + codEndQuebra + " - " + getDescricaoEndereco(codEndQuebra, dwfEntityFacade));
		}

		return codEndMovVertical;
	}

	public void insereItensTarefa(TipoTarefa tipoTarefa, BigDecimal nuTarefa, List<DynamicVO> itensTarefas)
			throws Exception {

		// Runs once over the whole list before any item is given NUTAREFA or saved.
		organizarTarefas(tipoTarefa, itensTarefas, "A", codUsu, dwfEntityFacade);

		for (DynamicVO ittVO : itensTarefas) {
			ittVO.setProperty("NUTAREFA", nuTarefa);

			// Stock is adjusted before the item is created. A failure here stops the loop before
			// that item is inserted.
			atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG"), ittVO.asBigDecimal("QTDDEST"), null);

			PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittVO);
			// Later steps read the value object returned by the created entity, so they see the
			// values as stored.
			ittVO = (DynamicVO) ittEntity.getValueObject();

			insereMovimentacaoVertical(ittVO);
		}
	}

	private PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa) throws Exception {
		return insereTarefa(tipoTarefa, null, null);
	}

	private PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa, BigDecimal codEmpOC, BigDecimal ordemCarga)
			throws Exception {
		return insereTarefa(tipoTarefa, codEmpOC, ordemCarga, null);
	}

	public PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa, BigDecimal codEmpOC, BigDecimal ordemCarga,
			BigDecimal nuConferencia) throws Exception {

		DynamicVO tarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
		tarVO.setProperty("CODTAREFA", BigDecimal.valueOf(tipoTarefa.getCodTarefa()));
		tarVO.setProperty("SITUACAO", "A");

		// Zero and null are both stored as null, never as 0.
		if (BigDecimalUtil.getValueOrZero(codEmpOC).intValue() == 0) {
			tarVO.setProperty("CODEMPOC", null);
		} else {
			tarVO.setProperty("CODEMPOC", codEmpOC);
		}

		if (BigDecimalUtil.getValueOrZero(ordemCarga).intValue() == 0) {
			tarVO.setProperty("ORDEMCARGA", null);
		} else {
			tarVO.setProperty("ORDEMCARGA", ordemCarga);
		}

		// Null leaves the default value from the new instance in place.
		if (nuConferencia != null) {
			tarVO.setProperty("NUCONFERENCIA", nuConferencia);
		}

		tarVO.setProperty("CODUSU", codUsu);
		tarVO.setProperty("DTALTER", TimeUtils.getNow());
		tarVO.setProperty("DTTAREFA", TimeUtils.getNow());
		PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarVO);

		return tarEntity;
	}

	private void limpaDocaOrdemCarga(BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {

		// A zero codEmpOC matches order loads of any company. Otherwise it matches the company's
		// CODEMPOC, or the company itself when that is null. For example, codEmpOC 3 with CODEMPOC
		// 1 clears the docks of company 1's loads with this number.
		Collection<?> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga",
				"((? = 0) OR this.CODEMP = (SELECT CASE WHEN CODEMPOC IS NULL THEN CODEMP ELSE CODEMPOC END FROM TGFEMP WHERE CODEMP = ?)) AND this.ORDEMCARGA = ?",
				new Object[] { codEmpOC, codEmpOC, ordemCarga }));

		Iterator<?> ite = ordensCarga.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity ocEntity = (PersistentLocalEntity) ite.next();
			DynamicVO ocVO = (DynamicVO) ocEntity.getValueObject();

			ocVO.setProperty("CODDOCA", null);
			ocEntity.setValueObject((EntityVO) ocVO);
		}
	}

	public static void limparVolumesConferidosUsuario(BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
		try {
			dwfEntityFacade
					.removeByCriteria(new FinderWrapper("VolumeConferidoColetor", " this.CODUSUCONF = ? ", codUsu));
		} catch (Exception e) {
			// falha na remoção é ignorada
		}
	}

	private void limparEspeciaisSobraPerda(ChaveEstoqueMGE chaveMGE) throws Exception {
		StringBuffer where = new StringBuffer();
		Collection<Object> params = new ArrayList<Object>();
		where.append(
				"this.ESTOQUE <> 0 AND EXISTS(SELECT 1 FROM TGFEMP WHERE this.CODEND IN(CODENDSOBRA,CODENDPERDA) AND CODEMP = ?)");
		params.add(chaveMGE.codEmp);
		where.append(" AND this.CODPROD = ?");
		params.add(chaveMGE.codProd);
		where.append(" AND this.CONTROLE = ?");
		params.add(chaveMGE.controle);

		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("EstoqueEndereco", where.toString(), params.toArray()));
	}

	private boolean necessitaReabastecimento(EstoqueEnderecoVO estoqueVO, boolean reabastecerEstMinZero)
			throws Exception {
		boolean result = false;

		// Without a JDBC connection the check is skipped and reports no replenishment.
		if (CacheCenter.getJdbc() == null) {
			return false;
		}
		
		NativeSql queValidaReabastecimento = CacheCenter.getInstance()
				.getSQLFromCache("queValidaReabastecimento.sql");
		// The query is built once and cached by file name, so every call shares one instance and
		// rebinds all its parameters before running.
		if (queValidaReabastecimento == null) {
			queValidaReabastecimento = new NativeSql(CacheCenter.getJdbc());
			queValidaReabastecimento.loadSql(WmsHelper.class, "queValidaReabastecimento.sql");
			queValidaReabastecimento.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queValidaReabastecimento.sql", queValidaReabastecimento);
		}

		queValidaReabastecimento.setNamedParameter("CODEMP", estoqueVO.getCODEMP());
		queValidaReabastecimento.setNamedParameter("CONTROLE",
				ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()));
		queValidaReabastecimento.setNamedParameter("CODEND", estoqueVO.getCODEND());
		queValidaReabastecimento.setNamedParameter("CODPROD", estoqueVO.getCODPROD());
		queValidaReabastecimento.setNamedParameter("CODVOL", estoqueVO.getCODVOL());
		queValidaReabastecimento.setNamedParameter("CODPARC", estoqueVO.getCODPARC());
		queValidaReabastecimento.setNamedParameter("CODLOCAL", estoqueVO.getCODLOCAL());
		queValidaReabastecimento.setNamedParameter("REABASTECER_EST_MIN_ZERO", reabastecerEstMinZero ? "S" : "N");
		ResultSet rset = queValidaReabastecimento.executeQuery();
		// Any returned row means the address needs replenishment. Only the first row is read.
		result = rset.next();
		rset.close();

		return result;
	}
	
	public boolean ordemCargaEnviadaWMS(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		// Returns false without querying when the parameter is off or the order load is null or
		// zero.
		if (!paramSeparacaoPorAreaConferencia || BigDecimalUtil.getValueOrZero(ordemCarga).intValue() == 0) {
			return false;
		}

		Collection<?> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga",
				"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.ENVIOWMS = 'S'", new Object[] { codEmp, ordemCarga }));

		return !ordensCarga.isEmpty();
	}

	public void setaDocaLiberada(BigDecimal codDoca) throws Exception {
		PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
		DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
		docaVO.setProperty("SITUACAO", "L");
		docaEntity.setValueObject((EntityVO) docaVO);
	}
}
