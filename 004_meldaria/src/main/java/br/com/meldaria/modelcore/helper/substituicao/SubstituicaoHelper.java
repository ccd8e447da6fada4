/*
 * Replaces one key code with another across the database for one of three entities, chosen by the
 * instancia string. The constructor does all the work. execute opens a JDBC wrapper, records the
 * dialect in isOracle and picks the owning table and key column. substituirRegistros then lists
 * every foreign-key column that references that table and points each one from codSubstituido to
 * codNovo; three tables go through copiarRateios, which merges rows instead. If asked, the old key
 * row is deleted last, and a stored-procedure flag is set to "S" around the work and back to "N"
 * afterwards.
 */
package br.com.meldaria.modelcore.helper.substituicao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * An instance does its whole job inside the constructor, so creating one is the call itself;
 * nothing needs to be invoked afterwards, and any exception escapes from new.
 */
public class SubstituicaoHelper
{

	/**
	 * Selects the owning table in execute; a null value throws NullPointerException at the first
	 * equals call.
	 */
	String instancia;
	/**
	 * Old key value, bound as :PKSUBS in every filter that picks rows to move or delete.
	 */
	String codSubstituido;
	/**
	 * New key value, bound as :PKNOVA wherever rows are rewritten.
	 */
	String codNovo;
	/**
	 * When true, the old key row is deleted from the owning table after all references have moved;
	 * it is unboxed, so null throws NullPointerException.
	 */
	Boolean checkExclusao;
	/**
	 * Set in execute before any query is built, then read by copiarRateios and
	 * buscaTabelasRelacionadasPK to choose between the Oracle dictionary views and the other
	 * dialect's system tables.
	 */
	Boolean isOracle;

	public SubstituicaoHelper (String instancia, String codSubstituido, String codNovo, Boolean checkExclusao) throws Exception
	{
		this.instancia = instancia;
		this.codSubstituido = codSubstituido;
		this.codNovo = codNovo;
		this.checkExclusao = checkExclusao;
		// Runs the substitution at once, so every field above must be assigned before this call.
		execute();

	}

	/**
	 * Gets the wrapper from the DWF facade, runs one substitution and closes the session in
	 * finally, even when substituirRegistros throws.
	 */
	private void execute() throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// Dialect code 0 is treated as Oracle; every other code takes the non-Oracle SQL
			// branches.
			isOracle = jdbc.getDialect() == 0;

			// "CentroResultado" maps to TSICUS.CODCENCUS and "Natureza" to TGFNAT.CODNAT; any
			// other string, unknown values included, falls through to TCSPRJ.CODPROJ.
			if (instancia.equals("CentroResultado"))
				substituirRegistros(jdbc, "TSICUS", "CODCENCUS");
			else if (instancia.equals("Natureza"))
				substituirRegistros(jdbc, "TGFNAT", "CODNAT");
			else
				substituirRegistros(jdbc, "TCSPRJ", "CODPROJ");

		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Walks the foreign-key rows for tabelaPK, rewriting each referencing column, then may delete
	 * the old key row. The finally block closes the metadata ResultSet, resets the flag to "N" and
	 * closes the Jape session, so the flag is reset even when an update fails.
	 */
	private void substituirRegistros(JdbcWrapper jdbc, String tabelaPK, String nomePK) throws Exception
	{
		// The metadata query runs before the session opens and the flag is set; if it throws, none
		// of the cleanup in finally runs.
		ResultSet rs = buscaTabelasRelacionadasPK(jdbc, tabelaPK);
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			// The flag is set to "S" before the first row changes.
			updateParameterProcedure(jdbc, "S");
			while (rs.next())
			{
				String nomeTabela = rs.getString("TABLE_NAME");
				
				if ("TGFRAV".equals(nomeTabela) || "TGFCRN".equals(nomeTabela) || "TGFRAT".equals(nomeTabela)) //a chave desta tabela inclui a nova pk de substituição contida nas outras tabelas
				{
					// Passes nomePK, the owning table's key column name, as the column to use in
					// these tables rather than this row's COLUMN_NAME.
					copiarRateios(nomePK, nomeTabela, jdbc);
				}
				else
				{
					String nomeColuna = rs.getString("COLUMN_NAME");
					// Rows with an empty table or column name are skipped without error.
					if (StringUtils.isNotEmpty(nomeTabela) && StringUtils.isNotEmpty(nomeColuna))
					{
						// For ("abc", "codnat") this yields UPDATE ABC SET CODNAT = :PKNOVA  WHERE
						// CODNAT = :PKSUBS.
						String sqlUpdate = montaUpdate(nomeTabela, nomeColuna);
						executaUpdate(jdbc, sqlUpdate);
					}
				}
			}

			// The delete comes last because the old key row is still referenced until every
			// referencing row has been repointed.
			if (this.checkExclusao)
			{
				String sqlDelete = montaDelete(tabelaPK, nomePK);
				executaDelete(jdbc, sqlDelete);
			}

		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			updateParameterProcedure(jdbc, "N");
			JapeSession.close(hnd);
		}  
	}

	/**
	 * Moves rows of a table whose key contains nomePK from the old code to the new one through a
	 * scratch table, merging them with rows that already carry the new code rather than updating
	 * in place. It drops any leftover TEMP_TABRATEIO, copies the old-code rows into it and sets
	 * their nomePK to codNovo. It then deletes the old-code rows from nomeTabela, reinserts or
	 * merges each copy, and finally drops the scratch table.
	 */
	private void copiarRateios(String nomePK, String nomeTabela, JdbcWrapper jdbc) throws Exception
	{
		NativeSql queCriaTabelaTemporaria = null;
		NativeSql queInsereTabelaTemporaria = null;
		NativeSql queAtualizaTabelaTemporaria = null;
		NativeSql queDeletaNaturezaAntiga = null;
		NativeSql queConsultaTabelaTemporaria = null;
		NativeSql queDropaTabelaTemporaria = null;
		ResultSet rsConsultaTabelaTemporaria = null;    	

		try 
		{
			// One drop statement serves twice: for a table left from an earlier run, and for
			// cleanup at the end.
			queDropaTabelaTemporaria = new NativeSql(jdbc);
			queDropaTabelaTemporaria.appendSql( "DROP TABLE TEMP_TABRATEIO" );
			boolean tabelaTemporariaExiste = false;

			if (isOracle)
			{
				// Counts dictionary entries named TEMP_TABRATEIO; a null count is read as zero,
				// meaning the table is absent.
				tabelaTemporariaExiste = (BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "USER_TABLES", "TABLE_NAME='TEMP_TABRATEIO'")).compareTo(BigDecimal.ZERO)!=0);
			}
			else
			{
				tabelaTemporariaExiste = (BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "INFORMATION_SCHEMA.TABLES", "TABLE_NAME='TEMP_TABRATEIO'")).compareTo(BigDecimal.ZERO)!=0);
			}

			// Dropping first keeps the following CREATE or SELECT INTO from failing on a table
			// left behind.
			if(tabelaTemporariaExiste)
			{
				queDropaTabelaTemporaria.executeUpdate();
			}

			queCriaTabelaTemporaria = new NativeSql(jdbc);
			if (isOracle)
			{
				// WHERE 1 = 0 copies only the column layout, so the table starts empty and the
				// next INSERT fills it.
				queCriaTabelaTemporaria.appendSql( "CREATE TABLE TEMP_TABRATEIO AS SELECT * FROM " + nomeTabela + " WHERE 1 = 0" );
				queCriaTabelaTemporaria.executeUpdate();

				queInsereTabelaTemporaria = new NativeSql(jdbc);
				queInsereTabelaTemporaria.appendSql( "INSERT INTO TEMP_TABRATEIO SELECT * FROM " + nomeTabela + " WHERE " +  nomePK + " = :PKSUBS" );
				queInsereTabelaTemporaria.setNamedParameter("PKSUBS", codSubstituido);
				queInsereTabelaTemporaria.executeUpdate();
			}
			else
			{
				// SELECT INTO creates and fills the table in one statement on this branch.
				queCriaTabelaTemporaria.appendSql( "SELECT * INTO TEMP_TABRATEIO FROM " + nomeTabela + " WHERE " +  nomePK + " = :PKSUBS" );
				queCriaTabelaTemporaria.setNamedParameter("PKSUBS", codSubstituido);
				queCriaTabelaTemporaria.executeUpdate();
			}

			queAtualizaTabelaTemporaria = new NativeSql(jdbc);
			// Every copied row gets the new code, so the reinserts below land under the new key.
			queAtualizaTabelaTemporaria.appendSql( "UPDATE TEMP_TABRATEIO SET " + nomePK + " = :PKNOVA" );
			queAtualizaTabelaTemporaria.setNamedParameter("PKNOVA", codNovo);
			queAtualizaTabelaTemporaria.executeUpdate();

			queDeletaNaturezaAntiga = new NativeSql(jdbc);
			// From here until the loop finishes, the moved rows exist only in TEMP_TABRATEIO.
			queDeletaNaturezaAntiga.appendSql( "DELETE FROM " + nomeTabela + "  WHERE " + nomePK + " = :PKSUBS" );
			queDeletaNaturezaAntiga.setNamedParameter("PKSUBS", codSubstituido);
			queDeletaNaturezaAntiga.executeUpdate();

			queConsultaTabelaTemporaria = new NativeSql(jdbc);
			queConsultaTabelaTemporaria.appendSql( "SELECT * FROM TEMP_TABRATEIO" );
			rsConsultaTabelaTemporaria = queConsultaTabelaTemporaria.executeQuery();

			while(rsConsultaTabelaTemporaria.next())
			{
				// A copy is inserted only when no TGFCRN row has the same CODCENCUS and CODNAT
				// pair; when the pair already exists, the existing row stays and the copy is
				// discarded.
				if("TGFCRN".equals(nomeTabela)) { 
					NativeSql queInsereTGFCRN = null;

					BigDecimal codCenCus = rsConsultaTabelaTemporaria.getBigDecimal("CODCENCUS");
					BigDecimal codNat = rsConsultaTabelaTemporaria.getBigDecimal("CODNAT");		            	
					boolean existe = (BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TGFCRN", "CODCENCUS = ? AND CODNAT = ?",new Object[]{codCenCus, codNat})).compareTo(BigDecimal.ZERO)!=0);

					if(!existe)
						try 
						{
						queInsereTGFCRN = new NativeSql(jdbc);
						queInsereTGFCRN.appendSql("INSERT INTO TGFCRN SELECT * FROM TEMP_TABRATEIO WHERE CODCENCUS = :CODCENCUS AND CODNAT = :CODNAT" ); 
						queInsereTGFCRN.setNamedParameter("CODCENCUS", codCenCus);
						queInsereTGFCRN.setNamedParameter("CODNAT", codNat);
						queInsereTGFCRN.executeUpdate();
						} 
						finally 
						{
							NativeSql.releaseResources(queInsereTGFCRN);
						}
				} else if("TGFRAT".equals(nomeTabela)){ 
					NativeSql queInsereTGFRAT = null;
					NativeSql queAtualizaTGFRAT = null;

					String origem = rsConsultaTabelaTemporaria.getString("ORIGEM");
					BigDecimal nufin = rsConsultaTabelaTemporaria.getBigDecimal("NUFIN");
					BigDecimal codNat = rsConsultaTabelaTemporaria.getBigDecimal("CODNAT");
					BigDecimal codCenCus = rsConsultaTabelaTemporaria.getBigDecimal("CODCENCUS");
					BigDecimal codProj = rsConsultaTabelaTemporaria.getBigDecimal("CODPROJ");
					BigDecimal codSite = rsConsultaTabelaTemporaria.getBigDecimal("CODSITE");
					BigDecimal codParc = rsConsultaTabelaTemporaria.getBigDecimal("CODPARC");
					BigDecimal percRateio = rsConsultaTabelaTemporaria.getBigDecimal("PERCRATEIO");		            
					// Matches every key column except PERCRATEIO; a hit means the new code already
					// has a row for this split.
					boolean existe = (BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TGFRAT", "ORIGEM = ? AND NUFIN = ? AND CODNAT = ? AND CODCENCUS = ? AND CODPROJ = ? AND CODSITE = ? AND CODPARC = ?",new Object[]{origem, nufin, codNat, codCenCus, codProj, codSite, codParc})).compareTo(BigDecimal.ZERO)!=0);

					if(!existe) {
						try 
						{
							queInsereTGFRAT = new NativeSql(jdbc);
							queInsereTGFRAT.appendSql("INSERT INTO TGFRAT SELECT * FROM TEMP_TABRATEIO WHERE ORIGEM = :ORIGEM AND NUFIN = :NUFIN AND CODNAT = :CODNAT AND CODCENCUS = :CODCENCUS AND CODPROJ = :CODPROJ AND CODSITE = :CODSITE AND CODPARC = :CODPARC" ); 
							queInsereTGFRAT.setNamedParameter("ORIGEM", origem);
							queInsereTGFRAT.setNamedParameter("NUFIN", nufin);
							queInsereTGFRAT.setNamedParameter("CODNAT", codNat);
							queInsereTGFRAT.setNamedParameter("CODCENCUS", codCenCus);
							queInsereTGFRAT.setNamedParameter("CODPROJ", codProj);
							queInsereTGFRAT.setNamedParameter("CODSITE", codSite);
							queInsereTGFRAT.setNamedParameter("CODPARC", codParc);
							queInsereTGFRAT.executeUpdate(); 
						} 
						finally 
						{
							NativeSql.releaseResources(queInsereTGFRAT);
						}
					} else {
						// The existing row absorbs the moved percentage: 40 moved onto an existing
						// 60 gives PERCRATEIO 100, and the old-code row stays deleted.
						try 
						{
							queAtualizaTGFRAT = new NativeSql(jdbc);
							queAtualizaTGFRAT.appendSql("UPDATE TGFRAT SET PERCRATEIO = (PERCRATEIO + " + percRateio + ") WHERE ORIGEM = :ORIGEM AND NUFIN = :NUFIN AND CODNAT = :CODNAT AND CODCENCUS = :CODCENCUS AND CODPROJ = :CODPROJ AND CODSITE = :CODSITE AND CODPARC = :CODPARC" ); 
							queAtualizaTGFRAT.setNamedParameter("ORIGEM", origem);
							queAtualizaTGFRAT.setNamedParameter("NUFIN", nufin);
							queAtualizaTGFRAT.setNamedParameter("CODNAT", codNat);
							queAtualizaTGFRAT.setNamedParameter("CODCENCUS", codCenCus);
							queAtualizaTGFRAT.setNamedParameter("CODPROJ", codProj);
							queAtualizaTGFRAT.setNamedParameter("CODSITE", codSite);
							queAtualizaTGFRAT.setNamedParameter("CODPARC", codParc);
							queAtualizaTGFRAT.executeUpdate();       
						}
						finally
						{
							NativeSql.releaseResources(queAtualizaTGFRAT);
						}
					}         	
				} else if("TGFRAV".equals(nomeTabela)){ 
					NativeSql queInsereTGFRAV = null;
					NativeSql queAtualizaTGFRAV = null;

					String origem = rsConsultaTabelaTemporaria.getString("ORIGEM");
					BigDecimal nufin = rsConsultaTabelaTemporaria.getBigDecimal("NUFIN");
					BigDecimal codNat = rsConsultaTabelaTemporaria.getBigDecimal("CODNAT");
					BigDecimal codCenCus = rsConsultaTabelaTemporaria.getBigDecimal("CODCENCUS");
					BigDecimal codProj = rsConsultaTabelaTemporaria.getBigDecimal("CODPROJ");
					BigDecimal codSite = rsConsultaTabelaTemporaria.getBigDecimal("CODSITE");
					BigDecimal codParc = rsConsultaTabelaTemporaria.getBigDecimal("CODPARC");
					BigDecimal codVeiculo = rsConsultaTabelaTemporaria.getBigDecimal("CODVEICULO");
					BigDecimal percRateio = rsConsultaTabelaTemporaria.getBigDecimal("PERCRATEIO");		            
					boolean existe = (BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(*)", "TGFRAV", "ORIGEM = ? AND NUFIN = ? AND CODNAT = ? AND CODCENCUS = ? AND CODPROJ = ? AND CODSITE = ? AND CODPARC = ? AND CODVEICULO = ?",new Object[]{origem, nufin, codNat, codCenCus, codProj, codSite, codParc,codVeiculo})).compareTo(BigDecimal.ZERO)!=0);

					if(!existe) {
						try 
						{
							queInsereTGFRAV = new NativeSql(jdbc);
							queInsereTGFRAV.appendSql("INSERT INTO TGFRAV SELECT * FROM TEMP_TABRATEIO WHERE ORIGEM = :ORIGEM AND NUFIN = :NUFIN AND CODNAT = :CODNAT AND CODCENCUS = :CODCENCUS AND CODPROJ = :CODPROJ AND CODSITE = :CODSITE AND CODPARC = :CODPARC AND CODVEICULO = :CODVEICULO" ); 
							queInsereTGFRAV.setNamedParameter("ORIGEM", origem);
							queInsereTGFRAV.setNamedParameter("NUFIN", nufin);
							queInsereTGFRAV.setNamedParameter("CODNAT", codNat);
							queInsereTGFRAV.setNamedParameter("CODCENCUS", codCenCus);
							queInsereTGFRAV.setNamedParameter("CODPROJ", codProj);
							queInsereTGFRAV.setNamedParameter("CODSITE", codSite);
							queInsereTGFRAV.setNamedParameter("CODPARC", codParc);
							queInsereTGFRAV.setNamedParameter("CODVEICULO", codVeiculo);
							queInsereTGFRAV.executeUpdate(); 
						} 
						finally 
						{
							NativeSql.releaseResources(queInsereTGFRAV);
						}
					} else {
						try 
						{
							queAtualizaTGFRAV = new NativeSql(jdbc);
							queAtualizaTGFRAV.appendSql("UPDATE TGFRAV SET PERCRATEIO = (PERCRATEIO + " + percRateio + ") WHERE ORIGEM = :ORIGEM AND NUFIN = :NUFIN AND CODNAT = :CODNAT AND CODCENCUS = :CODCENCUS AND CODPROJ = :CODPROJ AND CODSITE = :CODSITE AND CODPARC = :CODPARC AND CODVEICULO = :CODVEICULO" ); 
							queAtualizaTGFRAV.setNamedParameter("ORIGEM", origem);
							queAtualizaTGFRAV.setNamedParameter("NUFIN", nufin);
							queAtualizaTGFRAV.setNamedParameter("CODNAT", codNat);
							queAtualizaTGFRAV.setNamedParameter("CODCENCUS", codCenCus);
							queAtualizaTGFRAV.setNamedParameter("CODPROJ", codProj);
							queAtualizaTGFRAV.setNamedParameter("CODSITE", codSite);
							queAtualizaTGFRAV.setNamedParameter("CODPARC", codParc);
							queAtualizaTGFRAV.setNamedParameter("CODVEICULO", codVeiculo);
							queAtualizaTGFRAV.executeUpdate();       
						}
						finally
						{
							NativeSql.releaseResources(queAtualizaTGFRAV);
						}
					}         	
				} 

			}

			// Drops the scratch table only when the loop completes; the finally block releases
			// statements but does not drop it, so the existence check at the top covers a table
			// left by a failed run.
			queDropaTabelaTemporaria.executeUpdate();

		} finally {
			NativeSql.releaseResources(queCriaTabelaTemporaria);
			NativeSql.releaseResources(queInsereTabelaTemporaria);
			NativeSql.releaseResources(queAtualizaTabelaTemporaria);
			NativeSql.releaseResources(queDeletaNaturezaAntiga);
			NativeSql.releaseResources(queConsultaTabelaTemporaria);
			NativeSql.releaseResources(queDropaTabelaTemporaria);
			JdbcUtils.closeResultSet(rsConsultaTabelaTemporaria);
		}
	} 

	/**
	 * Binds both placeholders that montaUpdate emits, passing the key values as strings.
	 */
	private void executaUpdate(JdbcWrapper jdbc, String sqlUpdate) throws Exception
	{
		NativeSql sqlUpdateFK = new NativeSql(jdbc);
		sqlUpdateFK.appendSql(sqlUpdate);
		sqlUpdateFK.setNamedParameter("PKNOVA", codNovo);
		sqlUpdateFK.setNamedParameter("PKSUBS", codSubstituido);
		sqlUpdateFK.executeUpdate();
	}

	/**
	 * Binds only :PKSUBS, the single placeholder montaDelete emits.
	 */
	private void executaDelete(JdbcWrapper jdbc, String query) throws Exception
	{
		NativeSql sqlDeleteFK = new NativeSql(jdbc);
		sqlDeleteFK.appendSql(query);
		sqlDeleteFK.setNamedParameter("PKSUBS", codSubstituido);
		sqlDeleteFK.executeUpdate();
	}

	private String montaUpdate(String nomeTabela, String nomeColuna)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(nomeTabela.toUpperCase());
		sql.append(" SET ");
		sql.append(nomeColuna.toUpperCase());
		sql.append(" = :PKNOVA ");
		sql.append(" WHERE ");
		sql.append(nomeColuna.toUpperCase());
		sql.append(" = :PKSUBS ");

		return sql.toString();
	}

	/**
	 * Unlike montaUpdate, it does not upper-case names; execute already passes them upper-case, so
	 * ("TGFNAT", "CODNAT") gives DELETE FROM TGFNAT WHERE CODNAT = :PKSUBS.
	 */
	private String montaDelete(String tabela, String pkNome)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ");
		sql.append(tabela);
		sql.append(" WHERE ");
		sql.append(pkNome);
		sql.append(" = :PKSUBS");

		return sql.toString();
	}

	/**
	 * Returns an open ResultSet with TABLE_NAME and COLUMN_NAME for each column of a foreign key
	 * that references NomeTabela; the caller closes it.
	 */
	private ResultSet buscaTabelasRelacionadasPK(JdbcWrapper jdbc, String NomeTabela) throws Exception
	{
		NativeSql sqlBuscaRelacaoFk = new NativeSql(jdbc);

		if (isOracle)
		{
			// Keeps constraints of type 'R' whose referenced constraint is a primary ('P') or
			// unique ('U') key of the table; DISTINCT removes repeated column and table pairs.
			sqlBuscaRelacaoFk.appendSql(" SELECT DISTINCT CAST(TRIM(COL.COLUMN_NAME) AS VARCHAR2(250)) AS COLUMN_NAME, COL.TABLE_NAME");
			sqlBuscaRelacaoFk.appendSql("   FROM USER_CONSTRAINTS CONS");
			sqlBuscaRelacaoFk.appendSql("   JOIN USER_CONS_COLUMNS COL ON CONS.CONSTRAINT_NAME = COL.CONSTRAINT_NAME");
			sqlBuscaRelacaoFk.appendSql("  WHERE CONS.CONSTRAINT_TYPE = 'R'");
			sqlBuscaRelacaoFk.appendSql("    AND CONS.R_CONSTRAINT_NAME = (SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS ");
			sqlBuscaRelacaoFk.appendSql("    \t\t\t\t\t\t\t\t WHERE Constraint_Type IN ('P', 'U') ");
			sqlBuscaRelacaoFk.appendSql("    \t\t\t\t\t\t\t\t AND Table_Name = :TABLE_NAME)");
		}
		else
		{
			// Joins each SYSFOREIGNKEYS row to its referencing table (FKEYID) and to the column
			// whose id equals FKEY, keeping only keys whose referenced object (RKEYID) is the user
			// table of that name.
			sqlBuscaRelacaoFk.appendSql("SELECT TB.NAME AS TABLE_NAME, COL.NAME AS COLUMN_NAME");
			sqlBuscaRelacaoFk.appendSql(" FROM SYSFOREIGNKEYS KC, SYSOBJECTS TB, SYSCOLUMNS COL");
			sqlBuscaRelacaoFk.appendSql(" WHERE TB.ID = KC.FKEYID");
			sqlBuscaRelacaoFk.appendSql(" AND COL.ID = TB.ID");
			sqlBuscaRelacaoFk.appendSql(" AND COL.COLID = KC.FKEY");
			sqlBuscaRelacaoFk.appendSql(" AND KC.RKEYID = (SELECT ID FROM SYSOBJECTS WHERE NAME = :TABLE_NAME AND TYPE = 'U')");
		}

		sqlBuscaRelacaoFk.setNamedParameter("TABLE_NAME", NomeTabela);

		return sqlBuscaRelacaoFk.executeQuery();
	}

	/**
	 * Calls STP_SET_ATUALIZANDO with one input value; any exception is caught and dropped, so a
	 * failure here never stops the substitution or replaces an exception already in flight.
	 */
	private void updateParameterProcedure(JdbcWrapper jdbc, String parameter) throws Exception
	{
		try
		{
			ProcedureCaller procedureCaller = new ProcedureCaller("STP_SET_ATUALIZANDO");
			procedureCaller.addInputParameter(parameter);
			procedureCaller.execute(jdbc.getConnection());
		}
		catch (Exception e)
		{
			//ignore
		}
	}
}
