/*
 * Rejects a question dependency that would form a loop. It walks TPQDPD upward from the proposed
 * master, reading the masters of each question and recursing, and fails if the proposed dependent
 * is reached. One prepared statement, created in the constructor, is reused for the whole walk.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class DetectorRelacionamentoCircularPergunta 
{
	private BigDecimal codPergDep;
	private BigDecimal codPergMestre;
	private PreparedStatement pstm;
	
	public DetectorRelacionamentoCircularPergunta (BigDecimal codPergDep, BigDecimal codPergMestre, JdbcWrapper jdbc) throws Exception
	{
		this.pstm = jdbc.getPreparedStatement("SELECT CODPERGMESTRE FROM TPQDPD WHERE CODPERGDEP = ?");
		this.codPergDep = codPergDep;
		this.codPergMestre = codPergMestre;
	}

	public void detectar () throws Exception
	{

		if (codPergDep.intValue() == codPergMestre.intValue())
		{
			throw new PersistenceException("Não é possível vincular uma pergunta a ela mesma.");

		}
		else
		{
			detectar(this.codPergMestre);
		}

	}

	/**
	 * Rows are collected and the result set closed before recursing, because each recursive call
	 * re-executes the same statement, which would close an open result set. Linking dependent 5
	 * under master 3, when 3 depends on 7 and 7 on 5, reaches 5 at the second level and is
	 * reported as indirect.
	 */
	public void detectar (BigDecimal codPergMestre) throws Exception
	{

		ResultSet rs = null;

		Collection <BigDecimal> perguntas = new ArrayList <BigDecimal>();

		try
		{
			pstm.setBigDecimal(1, codPergMestre);

			rs = pstm.executeQuery();

			while (rs.next())
			{

				BigDecimal codPerg = rs.getBigDecimal(1);

				// Ids are compared by intValue, so any fractional part is ignored.
				if (codPerg.intValue() == this.codPergDep.intValue())
				{
					StringBuffer msg = new StringBuffer();
					msg.append("Relacionamento inválido!\nA pergunta mestre é ");
					msg.append(codPergMestre.intValue() == this.codPergMestre.intValue() ? "dependente direta" : "indiretamente dependente");
					msg.append(" desta pergunta.");

					throw new PersistenceException(msg.toString());
				}

				perguntas.add(codPerg);

			}

		}

		finally
		{
			JdbcUtils.closeResultSet(rs);
		}


		for (BigDecimal codPerg : perguntas)
		{
			detectar(codPerg);
		}

	}

}
