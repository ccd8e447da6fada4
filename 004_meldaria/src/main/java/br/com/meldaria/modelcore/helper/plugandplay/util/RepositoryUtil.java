/*
 * Static helpers that run native SQL on the TDD* tables through a caller-supplied JdbcWrapper:
 * listing table/instance pairs for a domain, storing and reading back a byte payload in TDDADB,
 * setting CONTROLE to 'Z' on additional-field rows, and deleting TDDADB rows. Each method builds
 * its own NativeSql, and on failure it registers an ERROR with SKError under its own CORE_ code
 * and throws the wrapped exception. Nothing here enforces an order, so callers decide when the
 * TDDADB row is written, read and removed.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.plugandplay.model.DTO.AdditionalFieldsTableDTO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RepositoryUtil {

  /**
   * The inner join on table name and domain drops tables that have no TDDINS row and repeats a
   * table once per instance; an unknown domain gives an empty list.
   */
  public static List<AdditionalFieldsTableDTO> getDataBackupAdditionalFields(String domain, JdbcWrapper jdbc)
      throws MGEModelException {
    try {
      NativeSql query = new NativeSql(jdbc);

      query.appendSql("SELECT TAB.NOMETAB, INS.NUINSTANCIA ");
      query.appendSql("FROM TDDTAB TAB INNER JOIN TDDINS INS ");
      query.appendSql("ON TAB.NOMETAB = INS.NOMETAB AND TAB.\"DOMAIN\" = INS.\"DOMAIN\" ");
      query.appendSql("WHERE TAB.\"DOMAIN\" = :domain ");
      query.setNamedParameter("domain", domain);

      ResultSet rs = query.executeQuery();
      List<AdditionalFieldsTableDTO> responseDTO = new ArrayList<>();

      while (rs.next()) {
        responseDTO.add(creteAdditionalFieldsDTO(rs));
      }

      NativeSql.releaseResources(query);

      return responseDTO;
    } catch (Exception e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07709",
          new MGEModelException("Erro ao buscar dados da extensão.", e));
    }
  }

  /**
   * Linear scan that returns the first matching position, so with duplicates the lower index wins:
   * for names [A, B, B] and "B" the result is 1.
   */
  public static Integer encontrarIndicePorNome(List<AdditionalFieldsTableDTO> lista, String nomeProcurado) {
    for (int i = 0; i < lista.size(); i++) {
        if (lista.get(i).getNomeTab().equals(nomeProcurado)) {
            return i; // Retorna o índice assim que encontra o nome
        }
    }
    return null; // Retorna null se o nome não for encontrado
  }


  private static AdditionalFieldsTableDTO creteAdditionalFieldsDTO(ResultSet rs) throws Exception {
    // Columns are read by position, with 1 as NOMETAB and 2 as NUINSTANCIA, so the SELECT list
    // order must match this constructor call.
    return new AdditionalFieldsTableDTO(rs.getString(1), rs.getBigDecimal(2));
  }

  public static void saveInTableTDDADB(JdbcWrapper jdbc, byte[] file, String domaim) throws MGEModelException {
  	try {
    	NativeSql query = null;
    	query = new NativeSql(jdbc);

      	// DTUNINSTALL is filled by dbDate() in the SQL, not by a Java parameter, and LOG is a
      	// fixed text; no existing row is checked, so each call adds another row for the domain.
      	query.appendSql("INSERT INTO TDDADB (\"DOMAIN\", \"DTUNINSTALL\", \"LOG\", \"METADADOS\") VALUES (:domain, dbDate(), :LOG, :file)");
      	query.setNamedParameter("domain", domaim);
      	query.setNamedParameter("file", file);
      	query.setNamedParameter("LOG", "Backup efetuado com sucesso.");
      	query.executeUpdate();
  	} catch (Exception e) {
      	throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07710",
      	    new MGEModelException("Erro ao inserir dados na tabela de backup.", e));
  	}
  }

  public static void updateControlsAddonToDelete(JdbcWrapper jdbc, AdditionalFieldsTableDTO additionTable) throws MGEModelException {
    try {
      NativeSql query = new NativeSql(jdbc);
      query.appendSql("UPDATE TDDCAM SET CONTROLE = 'Z' WHERE ADICIONAL = 'S' AND NOMETAB = :NOMETAB");
      query.setNamedParameter("NOMETAB", additionTable.getNomeTab());
      query.executeUpdate();

      // Clearing the buffer keeps the next appendSql from being joined onto the statement that has
      // already run, which is why the parameter is set again after each reset.
      query.getSqlBuf().setLength(0);

      query.appendSql("UPDATE TDDOPC SET CONTROLE = 'Z' WHERE NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE ADICIONAL = 'S' AND NOMETAB = :NOMETAB)");
      query.setNamedParameter("NOMETAB", additionTable.getNomeTab());
      query.executeUpdate();

      query.getSqlBuf().setLength(0);

      query.appendSql("UPDATE TDDPCO SET CONTROLE = 'Z' WHERE NUCAMPO IN (SELECT NUCAMPO FROM TDDCAM WHERE ADICIONAL = 'S' AND NOMETAB = :NOMETAB)");
      query.setNamedParameter("NOMETAB", additionTable.getNomeTab());
      query.executeUpdate();

      query.getSqlBuf().setLength(0);

      // From here the filter is the instance number, matching links where it is either the origin
      // or the destination.
      query.appendSql("UPDATE TDDLIG SET CONTROLE = 'Z' WHERE ADICIONAL ='S' AND (NUINSTORIG = :NUINST OR NUINSTDEST = :NUINST)");
      query.setNamedParameter("NUINST", additionTable.getNuInst());
      query.executeUpdate();

      query.getSqlBuf().setLength(0);

      // Only links whose origin/destination pair also exists as an additional TDDLIG row are
      // updated; earlier updates change CONTROLE but not ADICIONAL, so these subqueries still see
      // the same rows.
      query.appendSql("UPDATE TDDLGC SET CONTROLE = 'Z' WHERE EXISTS(SELECT 1 FROM TDDLIG WHERE TDDLIG.ADICIONAL = 'S' AND TDDLGC.NUINSTORIG = TDDLIG.NUINSTORIG AND TDDLGC.NUINSTDEST = TDDLIG.NUINSTDEST) AND (NUINSTORIG = :NUINST OR NUINSTDEST = :NUINST) ");
      query.setNamedParameter("NUINST", additionTable.getNuInst());
      query.executeUpdate();

    } catch (Exception e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07711",
          new MGEModelException("Erro ao atualizar controles para deletar add-on.", e));
    }
  }

  public static void deleteBackupFiledsAd(JdbcWrapper jdbc, String domain) throws MGEModelException {
    try {
      NativeSql query = new NativeSql(jdbc);
      // Removes every TDDADB row of the domain, including rows from repeated saveInTableTDDADB
      // calls.
      query.appendSql("DELETE FROM TDDADB WHERE \"DOMAIN\" = :domain");
      query.setNamedParameter("domain", domain);
      query.executeUpdate();
    } catch (Exception e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07712",
          new MGEModelException("Erro ao deletar backup fileds ad add-on.", e));
    }
  }

  /**
   * The result set is returned open and the query is not released here, so closing it falls to the
   * caller. Any exception inside the try, including the CORE_E07714 one, is caught below and
   * rethrown wrapped under CORE_E07713.
   */
  public static ResultSet getDataAdditionalFields(JdbcWrapper jdbc, String domain) throws Exception {
    try {
      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT \"METADADOS\" ");
      sql.appendSql("FROM TDDADB ");
      sql.appendSql("WHERE \"DOMAIN\" = :domain");
      sql.setNamedParameter("domain", domain);

      ResultSet rset = sql.executeQuery();

      if (rset != null) {
        return rset;
      } else {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07714", new Exception("Nem um registro encontrado!"));
      }
    } catch (Exception e) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07713", new Exception("Erro ao buscar dados.!", e));
    }
  }
}
