/*
 * Validates viagem records, keyed by NUVIAG, before insert, update and delete. Insert, and any
 * CODEMP change, copy the company's TPAMBMDFE into TIPAMB, failing when it is unset or '0'. A
 * CONTEMDOCTERC set to 'S' must pass queViagemPermiteDocTerceiro.sql, and any other value must
 * pass queExisteMDFeVinculado.sql. TIPMODALMDFE may only become '1' or '3', and only while
 * queValidaTipModMDFePorViagem.sql reports no linked documents. Deletion is refused for STATUSDOC
 * 'C' and for viagens with OrdemCarga or MotoristaMDF rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Collection;

public class ViagemListener extends PersistenceEventAdapter
{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO empVO;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The company's EmpresaFinanceiro row, found by CODEMP, supplies TPAMBMDFE to
		// preencherTipAmb.
		empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
				vo.asBigDecimal("CODEMP"));
		preencherTipAmb(vo, empVO);

		// On insert, only 'S' triggers the check. On update, the check runs only when the field
		// itself changes.
		if ("S".equals(vo.asString("CONTEMDOCTERC")))
		{
			validaDocumentoDeTerceiro(event.getJdbcWrapper(), vo);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields fields = event.getModifingFields();
		DynamicVO empVO;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// TIPAMB is refreshed only when CODEMP changes, so a later edit to the company preference
		// does not reach existing viagens.
		if (fields.isModifing("CODEMP"))
		{
			empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					vo.asBigDecimal("CODEMP"));
			preencherTipAmb(vo, empVO);
		}

		// Any value other than 'S', including null, is treated as unmarking and runs the MDF-e
		// existence check.
		if (fields.isModifing("CONTEMDOCTERC"))
		{
			if ("S".equals(vo.asString("CONTEMDOCTERC")))
			{
				validaDocumentoDeTerceiro(event.getJdbcWrapper(), vo);
			}
			else
			{
				validaExistenciaMDFe(event.getJdbcWrapper(), vo);
			}
		}

		if (fields.isModifing("TIPMODALMDFE"))
		{
			// Only '1' and '3' are accepted. Any other value, including null, raises CORE_E02966
			// before the document query runs.
			if ("1".equals(vo.asString("TIPMODALMDFE")) || "3".equals(vo.asString("TIPMODALMDFE")))
			{
				if (StringUtils.isEmpty(vo.asString("TIPMODALMDFE")))
				{
					vo.setProperty("TIPMODALMDFE", "1");
				}
			}
			else
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02966",
						new Exception("O valor do campo 'Tipo Modal MFDe' não é válido. Escolha Rodoviário ou Aquaviário."));
			}

			JdbcWrapper jdbcWrapper = null;
			NativeSql sqlModal = null;
			int notasNFe = 0;
			int notasAquaviario = 0;
			int notasRodoviario = 0;

			try
			{
				jdbcWrapper = event.getJdbcWrapper();
				// The session opened on the event's wrapper is closed in the finally block, along
				// with the query resources.
				jdbcWrapper.openSession();

				ResultSet rsTipoModal = null;
				sqlModal = new NativeSql(jdbcWrapper);
				sqlModal.loadSql(ManifestoHelpper.class, "queValidaTipModMDFePorViagem.sql");
				sqlModal.setNamedParameter("NUVIAG", vo.asBigDecimal("NUVIAG"));
				rsTipoModal = sqlModal.executeQuery();

				// A row counts toward a total when its NOTAS, CTE_AQUAVIARIO or CTE_RODOVIARIO
				// column is positive. A single such row blocks the change, even to a valid value.
				while (rsTipoModal.next())
				{
					if (rsTipoModal.getInt("NOTAS") > 0)
					{
						notasNFe++;
					}

					if (rsTipoModal.getInt("CTE_AQUAVIARIO") > 0)
					{
						notasAquaviario++;
					}

					if (rsTipoModal.getInt("CTE_RODOVIARIO") > 0)
					{
						notasRodoviario++;
					}
				}

				if (notasNFe > 0 || notasAquaviario > 0 || notasRodoviario > 0)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02967",
							new Exception("Não é possível alterar o campo 'Tipo Modal MDFE', pois ainda existe Documentos MDFe vinculados."));
				}
			}
			finally
			{
				// Both cleanups run whether the count check passes or throws.
				JdbcWrapper.closeSession(jdbcWrapper);
				NativeSql.releaseResources(sqlModal);
			}
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// STATUSDOC 'C' is the confirmed status named in the error message.
		if ("C".equals(vo.asString("STATUSDOC")))
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02968",
					new Exception("Não é possível excluir viagem com Status Doc.: Confirmada."));
		}

		// Any OrdemCarga row with this NUVIAG blocks the delete. The null test inside the loop
		// only skips null elements.
		Collection<DynamicVO> ordemCarga = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.NUVIAG = " + vo.asBigDecimal("NUVIAG")));

		for (DynamicVO ordemCargaVO : ordemCarga)
		{
			if (ordemCargaVO != null)
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02969",
						new Exception("Não é possível excluir viagem, existe ordem de carga vinculada a viagem selecionada."));
			}
		}

		// Drivers are checked after load orders, so a viagem with both reports CORE_E02969.
		Collection<DynamicVO> motoristas = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("MotoristaMDF", "this.NUVIAG = " + vo.asBigDecimal("NUVIAG")));

		for (DynamicVO motoristaVO : motoristas)
		{
			if (motoristaVO != null)
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02970",
						new Exception("Não é possível excluir viagem, existe motorista vinculado a viagem selecionada."));
			}
		}
	}

	/**
	 * Any row returned by queViagemPermiteDocTerceiro.sql for the viagem's NUVIAG raises
	 * CORE_E02971. The result set is closed in finally.
	 */
	private void validaDocumentoDeTerceiro(JdbcWrapper jdbc, DynamicVO viagemVO) throws Exception
	{
		ResultSet rsetPermiteDocTerceiro = null;

		try
		{
			NativeSql sqlPermiteDocTerceiro = new NativeSql(jdbc);
			sqlPermiteDocTerceiro.loadSql(getClass(), "queViagemPermiteDocTerceiro.sql");
			sqlPermiteDocTerceiro.setNamedParameter("NUVIAG", viagemVO.asBigDecimal("NUVIAG"));
			rsetPermiteDocTerceiro = sqlPermiteDocTerceiro.executeQuery();

			if (rsetPermiteDocTerceiro.next())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02971",
						new Exception("Para possuir documentos de terceiros a Viagem não pode possuir Ordem de Carga e/ou MDF-e vinculados."));
			}
		}
		finally
		{

			JdbcUtils.closeResultSet(rsetPermiteDocTerceiro);
		}
	}

	/**
	 * Any row returned by queExisteMDFeVinculado.sql for NUVIAG blocks unmarking CONTEMDOCTERC
	 * with CORE_E02972.
	 */
	private void validaExistenciaMDFe(JdbcWrapper jdbcWrapper, DynamicVO viagemVO) throws Exception
	{
		ResultSet rsetExisteMDFe = null;

		try
		{
			NativeSql sqlExisteMDFe = new NativeSql(jdbcWrapper);
			sqlExisteMDFe.loadSql(getClass(), "queExisteMDFeVinculado.sql");
			sqlExisteMDFe.setNamedParameter("NUVIAG", viagemVO.asBigDecimal("NUVIAG"));
			rsetExisteMDFe = sqlExisteMDFe.executeQuery();

			if (rsetExisteMDFe.next())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02972",
						new Exception("Existe MDF-e vinculado a esta Viagem. Não é possível desmarcar o campo 'Contém documentos de terceiro?'."));
			}
		}
		finally
		{

			JdbcUtils.closeResultSet(rsetExisteMDFe);
		}
	}

	/**
	 * A TPAMBMDFE of null or '0' raises CORE_E06753. Any other value, for example '2', is copied
	 * unchanged into TIPAMB.
	 */
	private void preencherTipAmb(DynamicVO viagemVO, DynamicVO empVO) throws Exception
	{
		if (empVO.asString("TPAMBMDFE") == null || "0".equals(empVO.asString("TPAMBMDFE")))
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06753", new Exception(
					"É necessário preencher o campo 'Ambiente MDF-e' das Preferências da Empresa, aba MDF-e."));
		}
		else
		{
			viagemVO.setProperty("TIPAMB", empVO.asString("TPAMBMDFE"));
		}
	}

}
