/*
 * After a PIX certificate row is inserted or updated, copies its CERTIFICADO onto the company row
 * in TGFEMP. The company is found through the bank account in TSICTA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class CertificadoPIXListener extends PersistenceEventAdapter
{

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();

		updateCertEmp(vo, event);

	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();

		final ModifingFields modifingFields = event.getModifingFields();

		updateCertEmp(vo,event);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();

	}

	@SuppressWarnings("unused")
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
	}

	/**
	 * Example: CODCTABCOINT 7 looks up CODEMP in TSICTA where CODCTABCOINT = 7; if that gives 1,
	 * TGFEMP row 1 receives the certificate. A null account reads as 0.
	 */
	private void updateCertEmp(DynamicVO vo, PersistenceEvent event) throws Exception
	{
		NativeSql nativeSqlUpdateCertEmpresa = new NativeSql(event.getJdbcWrapper());
		// The account number is placed into the condition as text, while the update below binds
		// its values as named parameters.
		BigDecimal codemp = NativeSql.getBigDecimal("CODEMP", "TSICTA", " CODCTABCOINT = " + vo.asBigDecimalOrZero("CODCTABCOINT"));

		nativeSqlUpdateCertEmpresa.appendSql("UPDATE TGFEMP SET CERTIFICADOPIX = :CERTIFICADO");
		nativeSqlUpdateCertEmpresa.appendSql(" WHERE CODEMP = :CODEMP");

		nativeSqlUpdateCertEmpresa.setNamedParameter("CERTIFICADO", vo.asString("CERTIFICADO"));
		nativeSqlUpdateCertEmpresa.setNamedParameter("CODEMP", codemp);

		nativeSqlUpdateCertEmpresa.executeUpdate();
	}

}
