/*
 * Keeps the ICMS-ST unit values of an entry-tracking record in step with its source invoice line,
 * and flags the company-product tax record as tracking the last entry. On insert and update, unit
 * ICMS, substitution base and value, FCP amounts and substitution percent come from a stored
 * procedure and are written onto the incoming value object. This is skipped when the record was
 * typed by hand or points to a supporting note. Insert also creates or updates the
 * EmpresaProdutoImpostos row for the same company and product with RASTSTULTENTRADA set to S,
 * wrapped in package-flag calls; delete sets that flag back to N.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Types;

import javax.ejb.FinderException;

public class EntradaICMSSTListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// The values are calculated first and the company-product row is written second, both
		// inside the before-insert hook, so the fields set on the value object go into the insert.
		calculaValoresICMSST(vo);
		insereTGFPEMVO(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Updates only recalculate; the company-product tracking flag is not touched here.
		calculaValoresICMSST(vo);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		updateTFGPEMVO(vo);
	}

	/**
	 * Skipped when DIGITADO is S (null is read as empty, so not S) or when NUNOTAAMPARO is
	 * nonzero. It is also skipped when any of company, product, entry note or entry sequence is
	 * zero. For example, an entry with NUNOTAENTRADA 0 leaves all unit fields as they were.
	 */
	private void calculaValoresICMSST(DynamicVO tgfcstVO) throws Exception {
		String digitado = StringUtils.getNullAsEmpty(tgfcstVO.asString("DIGITADO"));

		if (!digitado.equals("S") && equalsZero(tgfcstVO.asBigDecimalOrZero("NUNOTAAMPARO"))) {

			BigDecimal codEmp = tgfcstVO.asBigDecimalOrZero("CODEMP");
			BigDecimal codProd = tgfcstVO.asBigDecimalOrZero("CODPROD");
			BigDecimal nuNota = tgfcstVO.asBigDecimalOrZero("NUNOTAENTRADA");
			BigDecimal sequencia = tgfcstVO.asBigDecimalOrZero("SEQUENCIAENTRADA");

			if (equalsZero(codEmp) || equalsZero(codProd) || equalsZero(nuNota) || equalsZero(sequencia)) return;

			JdbcWrapper jdbc = null;
			JapeSession.SessionHandle hnd = null;

			try {
				// A Jape session and a JDBC session are opened for the procedure call, and both
				// are closed in finally in the reverse order of opening.
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				// The inputs are the entry note, its sequence and a constant 1. The names given to
				// the seven FLOAT outputs are the keys used to read the results back below.
				ProcedureCaller procCaller = new ProcedureCaller("GET_IMPOSTOS_RASTSTULTENTRADA");

				procCaller.addInputParameter(nuNota);
				procCaller.addInputParameter(sequencia);
				procCaller.addInputParameter(BigDecimal.ONE);

				procCaller.addOutputParameter(Types.FLOAT, "P_VLRICMS");
				procCaller.addOutputParameter(Types.FLOAT, "P_BASESUBST");
				procCaller.addOutputParameter(Types.FLOAT, "P_VLRSUBST");
				procCaller.addOutputParameter(Types.FLOAT, "P_BASESTFCPINTANT");
				procCaller.addOutputParameter(Types.FLOAT, "P_VLRSTFCPINTANT");
				procCaller.addOutputParameter(Types.FLOAT, "P_PERCSTFCPINTANT");
				procCaller.addOutputParameter(Types.FLOAT, "P_PERCSUBST");

				procCaller.execute(jdbc.getConnection());

				// Each result passes through getValueOrZero, so a null output from the procedure
				// becomes zero on the value object.
				tgfcstVO.setProperty("VLRICMSUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_VLRICMS")));
				tgfcstVO.setProperty("BASESUBSTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_BASESUBST")));
				tgfcstVO.setProperty("VLRSUBSTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_VLRSUBST")));
				tgfcstVO.setProperty("BASESTFCPINTANTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_BASESTFCPINTANT")));
				tgfcstVO.setProperty("VLRSTFCPINTANTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_VLRSTFCPINTANT")));
				tgfcstVO.setProperty("PERCSTFCPINTANTUNIT", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_PERCSTFCPINTANT")));
				tgfcstVO.setProperty("PERCSUBST", BigDecimalUtil.getValueOrZero(procCaller.resultAsBigDecimal("P_PERCSUBST")));

			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}

		}
	}

	/**
	 * Returns without writing when company or product is zero. Otherwise it turns the
	 * stock-tracking package flag on, loads or creates the EmpresaProdutoImpostos row for the pair
	 * and sets RASTSTULTENTRADA to S.
	 */
	private void insereTGFPEMVO(DynamicVO tgfcstVO) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal codEmp = tgfcstVO.asBigDecimalOrZero("CODEMP");
			BigDecimal codProd = tgfcstVO.asBigDecimalOrZero("CODPROD");

			// This return sits inside the try, so the finally block still runs and issues the off
			// call to the package flag.
			if (equalsZero(codEmp) || equalsZero(codProd)) return;

			// Turned on before the tax row is written and off again in finally, so the flag spans
			// the create or update below.
			setPkgIsRastreando(jdbc, true);

			PersistentLocalEntity updTGFPEMEntity = null;
			DynamicVO produtoEmpresaVO = null;
			try {
				updTGFPEMEntity = dwfEntityFacade.findEntityByPrimaryKey("EmpresaProdutoImpostos", new Object[]{codEmp, codProd});
				produtoEmpresaVO = (DynamicVO) updTGFPEMEntity.getValueObject();
			} catch (FinderException e) {
			}

			if (produtoEmpresaVO == null) {
				// Se não existir cria o VO
				produtoEmpresaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmpresaProdutoImpostos");
				// The new row starts from defaults and copies the product's tax, stock and fiscal
				// fields one by one; any field not in this list keeps its default value.
				DynamicVO produto = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

				produtoEmpresaVO.setProperty("CODEMP", codEmp);
				produtoEmpresaVO.setProperty("CODPROD", codProd);
				produtoEmpresaVO.setProperty("RASTSTULTENTRADA", "S");

				produtoEmpresaVO.setProperty("GRUPOICMS", produto.getProperty("GRUPOICMS"));
				produtoEmpresaVO.setProperty("TEMICMS", produto.getProperty("TEMICMS"));
				produtoEmpresaVO.setProperty("TIPSUBST", produto.getProperty("TIPSUBST"));
				produtoEmpresaVO.setProperty("USOPROD", produto.getProperty("USOPROD"));
				produtoEmpresaVO.setProperty("CODICMSFAST", produto.getProperty("CODICMSFAST"));
				produtoEmpresaVO.setProperty("CODPRODROI", produto.getProperty("CODPRODROI"));
				produtoEmpresaVO.setProperty("DESCMAX", produto.getProperty("DESCMAX"));
				produtoEmpresaVO.setProperty("ALIQICMSINTEFD", produto.getProperty("ALIQICMSINTEFD"));
				produtoEmpresaVO.setProperty("LEADTIME", produto.getProperty("LEADTIME"));
				produtoEmpresaVO.setProperty("ORIGPROD", produto.getProperty("ORIGPROD"));
				produtoEmpresaVO.setProperty("CAT1799SPRES", produto.getProperty("CAT1799SPRES"));
				produtoEmpresaVO.setProperty("CSTIPIENT", produto.getProperty("CSTIPIENT"));
				produtoEmpresaVO.setProperty("CSTIPISAI", produto.getProperty("CSTIPISAI"));
				produtoEmpresaVO.setProperty("TEMIPICOMPRA", produto.getProperty("TEMIPICOMPRA"));
				produtoEmpresaVO.setProperty("TEMIPIVENDA", produto.getProperty("TEMIPIVENDA"));
				produtoEmpresaVO.setProperty("USALOTEDTFAB", produto.getProperty("USALOTEDTFAB"));
				produtoEmpresaVO.setProperty("USALOTEDTVAL", produto.getProperty("USALOTEDTVAL"));
				produtoEmpresaVO.setProperty("TIPCONTEST", produto.getProperty("TIPCONTEST"));
				produtoEmpresaVO.setProperty("LOCALIZACAO", produto.getProperty("LOCALIZACAO"));
				produtoEmpresaVO.setProperty("ESTMAX", produto.getProperty("ESTMAX"));
				produtoEmpresaVO.setProperty("ESTMIN", produto.getProperty("ESTMIN"));
				produtoEmpresaVO.setProperty("GRUPOICMS2", produto.getProperty("GRUPOICMS2"));

				produtoEmpresaVO.setProperty("MVAPADRAO", produto.getProperty("MVAPADRAO"));

				produtoEmpresaVO.setProperty("ALIQGERAL", produto.getProperty("ALIQGERAL"));
				produtoEmpresaVO.setProperty("PERCCMTNAC", produto.getProperty("PERCCMTNAC"));
				produtoEmpresaVO.setProperty("PERCCMTFED", produto.getProperty("PERCCMTFED"));
				produtoEmpresaVO.setProperty("PERCCMTEST", produto.getProperty("PERCCMTEST"));
				produtoEmpresaVO.setProperty("PERCCMTIMP", produto.getProperty("PERCCMTIMP"));
				produtoEmpresaVO.setProperty("CODENQIPIENT", produto.getProperty("CODENQIPIENT"));
				produtoEmpresaVO.setProperty("CODENQIPISAI", produto.getProperty("CODENQIPISAI"));

				produtoEmpresaVO.setProperty("CODESPECST", produto.getProperty("CODESPECST"));

				produtoEmpresaVO.setProperty("TEMRASTROLOTE", produto.getProperty("TEMRASTROLOTE"));

				produtoEmpresaVO.setProperty("CODCTACTBEFD", produto.getProperty("CODCTACTBEFD"));
				produtoEmpresaVO.setProperty("CALCDIFAL", produto.getProperty("CALCDIFAL"));
				produtoEmpresaVO.setProperty("CODFCI", produto.getProperty("CODFCI"));

				produtoEmpresaVO.setProperty("PERCREDBASEICMSEFET", produto.getProperty("PERCREDBASEICMSEFET"));

				updTGFPEMEntity = dwfEntityFacade.createEntity("EmpresaProdutoImpostos", (EntityVO) produtoEmpresaVO);
			} else {
				// Se existir atualiza o campo
				produtoEmpresaVO.setProperty("RASTSTULTENTRADA", "S");
				updTGFPEMEntity.setValueObject((EntityVO) produtoEmpresaVO);
			}
		} finally {
			setPkgIsRastreando(jdbc, false);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Any failure of the procedure call is rethrown as CORE_E06519, with a message that says
	 * whether the flag was being turned on or off and appends the cause's message.
	 */
	private void setPkgIsRastreando(JdbcWrapper jdbcWrapper, boolean isRastreando) throws Exception {
		try {
			ProcedureCaller procCaller = new ProcedureCaller("STP_SET_RASTRESTOQUE_PKG");
			procCaller.addInputParameter(isRastreando ? "S" : "N");
			procCaller.execute(jdbcWrapper.getConnection());
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06519", new Exception("Erro ao tentar " + (isRastreando ? "ligar" : "desligar") + " as variáveis de rastreamento de estoque! \n " + e.getMessage()));
		}
	}

	/**
	 * Runs on the facade without opening its own Jape or JDBC session, unlike the insert path. It
	 * does nothing when the company-product row is not found.
	 */
	private void updateTFGPEMVO(DynamicVO tgfcstVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codEmp = tgfcstVO.asBigDecimalOrZero("CODEMP");
		BigDecimal codProd = tgfcstVO.asBigDecimalOrZero("CODPROD");

		if (equalsZero(codEmp) || equalsZero(codProd)) return;

		try {
			PersistentLocalEntity updTGFPEMEntity = dwfEntityFacade.findEntityByPrimaryKey("EmpresaProdutoImpostos", new Object[]{codEmp, codProd});
			DynamicVO tgfpemVO = (DynamicVO) updTGFPEMEntity.getValueObject();
			tgfpemVO.setProperty("RASTSTULTENTRADA", "N");
			updTGFPEMEntity.setValueObject((EntityVO) tgfpemVO);
		} catch (FinderException e) {
		}
	}

	/**
	 * Compares by value with compareTo, so 0 and 0.00 both count as zero, which BigDecimal.equals
	 * would not do.
	 */
	private boolean equalsZero(BigDecimal value) throws Exception {
		return value.compareTo(BigDecimal.ZERO) == 0;
	}

}
