/*
 * Reads JSON request bodies and reads or writes a CODTAB column in a table whose name and key
 * columns arrive in the request. Table and column names go through validaIdentificador before
 * String.format splices them into SQL text, while key values and CODTAB are mostly bound as named
 * or positional parameters. The single-key methods take one column name and one value, and the
 * two-key methods read two-element arrays CAMPOS_TAB_REL and VALORES_CODTAB_REL by index. TGFTPV
 * gets statements aimed at the row with the greatest DHALTER for the given CODTIPVENDA, and
 * TGFPAEM gets fixed statements keyed by CODEMP and CODPARC. removeTabelaVinculada and
 * insereTabelaPreco run their work inside a JapeSession transaction block, and the other public
 * methods use the facade's JDBC wrapper directly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AbasTabPrecoSPBean implements SessionBean {
  private SessionContext context;

  /**
   * Sets CODTAB to CODTAB_PRECO on the rows where CAMPO_TAB_REL equals VALOR_CODTAB_REL. When
   * IS_INSERT is false, it first clears CODTAB on the rows keyed by VALOR_CODTABREL_SEL, so the
   * link moves from one key to another. Example: IS_INSERT false, SEL 5, REL 7, CODTAB_PRECO 3
   * gives NULL on key 5, then 3 on key 7.
   */
  public void vinculaTabelaPreco(ServiceContext ctx) throws Exception {
    NativeSql nativeSql = null;
    JdbcWrapper jdbcWrapper = null;
    try {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      JsonObject requestBody = ctx.getJsonRequestBody();
      String nomeTabRelacao = JsonUtils.getString(requestBody, "NOME_TAB_RELACAO");
      String campoTabRelacao = JsonUtils.getString(requestBody, "CAMPO_TAB_REL");
      BigDecimal valorCodTabRelacao = JsonUtils.getBigDecimal(requestBody, "VALOR_CODTAB_REL");
      BigDecimal codTabPreco = JsonUtils.getBigDecimal(requestBody, "CODTAB_PRECO");
      boolean isInsert = JsonUtils.getBoolean(requestBody, "IS_INSERT");
      BigDecimal valorCodTabRelSel = JsonUtils.getBigDecimal(requestBody, "VALOR_CODTABREL_SEL");
      // Both names become part of the SQL text, not parameters, so they are checked before any
      // String.format call uses them.
      validaIdentificador(nomeTabRelacao);
      validaIdentificador(campoTabRelacao);
      String tagUpdate = null;
      String commandUpdate = null;
      if (!isInsert) {
        // For TGFTPV, the column name is used only as the placeholder name. The update hits rows
        // whose DHALTER equals the latest DHALTER among rows with that CODTIPVENDA, so with column
        // CODTIPVENDA the text ends in ":CODTIPVENDA)".
        if (nomeTabRelacao.equals("TGFTPV")) {
          tagUpdate = "UPDATE TGFTPV SET CODTAB = NULL WHERE DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = :%s)";
          commandUpdate = String.format(tagUpdate, new Object[] { campoTabRelacao });
        } else {
          tagUpdate = "UPDATE %s SET CODTAB = NULL WHERE %s = :%s";
          commandUpdate = String.format(tagUpdate, new Object[] { nomeTabRelacao, campoTabRelacao, campoTabRelacao });
        } 
        NativeSql nativeSqlUpdate = new NativeSql(jdbcWrapper);
        nativeSqlUpdate.appendSql(commandUpdate);
        // The clearing step binds the previously selected key, not the new one.
        nativeSqlUpdate.setNamedParameter(campoTabRelacao, valorCodTabRelSel);
        nativeSqlUpdate.executeUpdate();
      } 
      nativeSql = new NativeSql(jdbcWrapper);
      if (nomeTabRelacao.equals("TGFTPV")) {
        tagUpdate = "UPDATE TGFTPV SET CODTAB = :CODTAB WHERE DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = :%s)";
        commandUpdate = String.format(tagUpdate, new Object[] { campoTabRelacao });
      } else {
        tagUpdate = "UPDATE %s SET CODTAB = :%s WHERE %s = :%s";
        commandUpdate = String.format(tagUpdate, new Object[] { nomeTabRelacao, "CODTAB", campoTabRelacao, campoTabRelacao });
      } 
      nativeSql.appendSql(commandUpdate);
      nativeSql.setNamedParameter("CODTAB", codTabPreco);
      nativeSql.setNamedParameter(campoTabRelacao, valorCodTabRelacao);
      nativeSql.executeUpdate();
    } finally {
      NativeSql.releaseResources(nativeSql);
    } 
  }
  
  /**
   * Clears CODTAB for one key inside a JapeSession transaction. The NativeSql is held in a
   * one-element array because the anonymous TXBlock can only capture effectively final locals, and
   * this lets the outer finally release whatever the block created.
   */
  public void removeTabelaVinculada(ServiceContext ctx) throws Exception {
    NativeSql[] nativeSql = new NativeSql[1];
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      hnd.execWithTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
              JdbcWrapper jdbcWrapper = null;
              EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
              jdbcWrapper = entityFacade.getJdbcWrapper();
              jdbcWrapper.openSession();
              JsonObject requestBody = ctx.getJsonRequestBody();
              String nomeTabRelacao = JsonUtils.getString(requestBody, "NOME_TAB_RELACAO");
              String campoTabRelacao = JsonUtils.getString(requestBody, "CAMPO_TAB_REL");
              BigDecimal valorCodTabRelacao = JsonUtils.getBigDecimal(requestBody, "VALOR_CODTAB_REL");
              nativeSql[0] = new NativeSql(jdbcWrapper);
              String tagUpdate = null;
              String commandRemove = null;
              // TGFPAEM is handled before validation with fixed SQL. VALORES_CODTAB_REL index 0 is
              // CODEMP and index 1 is CODPARC, both bound as strings. The early return skips the
              // generic branches, and CAMPO_TAB_REL and VALOR_CODTAB_REL are read but not used on
              // this path.
              if (nomeTabRelacao.equals("TGFPAEM")) {
                JsonArray valor = JsonUtils.getJsonArray(requestBody, "VALORES_CODTAB_REL");
                tagUpdate = "UPDATE TGFPAEM SET CODTAB = null WHERE CODPARC = :CODPARC AND CODEMP = :CODEMP";
                commandRemove = tagUpdate;
                nativeSql[0].appendSql(commandRemove);
                nativeSql[0].setNamedParameter("CODPARC", valor.get(1).getAsString());
                nativeSql[0].setNamedParameter("CODEMP", valor.get(0).getAsString());
                nativeSql[0].executeUpdate();
                return;
              } 
              validaIdentificador(nomeTabRelacao);
              validaIdentificador(campoTabRelacao);
              // Same latest-DHALTER targeting as in vinculaTabelaPreco, with the key value bound
              // under the column's name.
              if (nomeTabRelacao.equals("TGFTPV")) {
                tagUpdate = "UPDATE TGFTPV SET CODTAB = NULL WHERE DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = :%s)";
                commandRemove = String.format(tagUpdate, new Object[] { campoTabRelacao });
                nativeSql[0].appendSql(commandRemove);
                nativeSql[0].setNamedParameter(campoTabRelacao, valorCodTabRelacao);
                nativeSql[0].executeUpdate();
              } else if (!nomeTabRelacao.equals("TGFPAEM")) {
                tagUpdate = "UPDATE %s SET CODTAB = NULL WHERE %s = :%s";
                commandRemove = String.format(tagUpdate, new Object[] { nomeTabRelacao, campoTabRelacao, campoTabRelacao });
                nativeSql[0].appendSql(commandRemove);
                nativeSql[0].setNamedParameter(campoTabRelacao, valorCodTabRelacao);
                nativeSql[0].executeUpdate();
              } 
            }
          });
    } finally {
      // The session handle is closed first, then the statement created inside the block is
      // released. nativeSql[0] stays null if the block failed before creating it.
      if (hnd != null)
        JapeSession.close(hnd); 
      NativeSql.releaseResources(nativeSql[0]);
    } 
  }
  
  /**
   * Responds with CODTAB_VINCULADO, the CODTAB currently on the key's row, and
   * EXISTE_JA_VINCULADA, which is true when at least one row already has that key with
   * CODTAB_PRECO. It also returns NOME_TABELA_VINCULADA, the NOMETAB from TGFNTA for the current
   * code. It reads only and writes nothing.
   */
  public void existeTabelaVinculada(ServiceContext ctx) throws Exception {
    JdbcWrapper jdbcWrapper = null;
    try {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      JsonObject requestBody = ctx.getJsonRequestBody();
      String nomeTabRelacao = JsonUtils.getString(requestBody, "NOME_TAB_RELACAO");
      String campoTabRelacao = JsonUtils.getString(requestBody, "CAMPO_TAB_REL");
      BigDecimal valorCodTabRelacao = JsonUtils.getBigDecimal(requestBody, "VALOR_CODTAB_REL");
      BigDecimal codTabPreco = JsonUtils.getBigDecimal(requestBody, "CODTAB_PRECO");
      validaIdentificador(nomeTabRelacao);
      validaIdentificador(campoTabRelacao);
      BigDecimal codTabVinculado = null;
      BigDecimal qtdRegistros = null;
      if (nomeTabRelacao.equals("TGFTPV")) {
        // The TGFTPV where clause has two positional markers that both take the key value: once
        // for the column itself and once for the subquery's CODTIPVENDA. The count query adds
        // CODTAB between them, so its parameter order is key, CODTAB_PRECO, key.
        codTabVinculado = NativeSql.getBigDecimal("CODTAB", nomeTabRelacao, campoTabRelacao + " = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV T2 WHERE T2.CODTIPVENDA = ?)", new Object[] { valorCodTabRelacao, valorCodTabRelacao });
        qtdRegistros = NativeSql.getBigDecimal("COUNT(*)", nomeTabRelacao, campoTabRelacao + " = ? AND CODTAB = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV T2 WHERE T2.CODTIPVENDA = ?)", new Object[] { valorCodTabRelacao, codTabPreco, valorCodTabRelacao });
      } else {
        qtdRegistros = NativeSql.getBigDecimal("COUNT(*)", nomeTabRelacao, campoTabRelacao + " = ? AND CODTAB = ? ", new Object[] { valorCodTabRelacao, codTabPreco });
        codTabVinculado = NativeSql.getBigDecimal("CODTAB", nomeTabRelacao, campoTabRelacao + " = ?", new Object[] { valorCodTabRelacao });
      } 
      String nomeTabelaVinculada = null;
      // The TGFNTA name lookup runs only when a code was found; otherwise NOME_TABELA_VINCULADA is
      // added as null.
      if (codTabVinculado != null)
        nomeTabelaVinculada = NativeSql.getString("NOMETAB", "TGFNTA", "CODTAB = ?", new Object[] { codTabVinculado }); 
      JsonObject jsonResponse = new JsonObject();
      jsonResponse.addProperty("CODTAB_VINCULADO", codTabVinculado);
      // BigDecimal.compareTo returns -1, 0 or 1, so this is true only for a positive count. For
      // example, a count of 2 gives true and 0 gives false.
      jsonResponse.addProperty("EXISTE_JA_VINCULADA", Boolean.valueOf((qtdRegistros.compareTo(BigDecimal.ZERO) == 1)));
      jsonResponse.addProperty("NOME_TABELA_VINCULADA", nomeTabelaVinculada);
      ctx.setJsonResponse(jsonResponse);
    } finally {
      // Closes the JDBC session opened at the start of the try block.
      JdbcWrapper.closeSession(jdbcWrapper);
    } 
  }
  
  /**
   * Two-key version of existeTabelaVinculada with the same response fields. Element i of
   * CAMPOS_TAB_REL pairs with element i of VALORES_CODTAB_REL. Only indexes 0 and 1 are read; an
   * array shorter than two makes JsonArray.get throw IndexOutOfBoundsException. Example: fields
   * [A,B], values [1,2] and CODTAB 9 give "A = ? AND B = ? AND CODTAB = ?" bound as (1, 2, 9).
   */
  public void existeTabelaVinculadaPorPks(ServiceContext ctx) throws Exception {
    JdbcWrapper jdbcWrapper = null;
    try {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codTabPreco = JsonUtils.getBigDecimal(requestBody, "CODTAB_PRECO");
      String nomeTabRelacao = JsonUtils.getString(requestBody, "NOME_TAB_RELACAO");
      JsonArray camposTabRelacao = JsonUtils.getJsonArray(requestBody, "CAMPOS_TAB_REL");
      JsonArray valoresCodTabRelacao = JsonUtils.getJsonArray(requestBody, "VALORES_CODTAB_REL");
      validaIdentificador(nomeTabRelacao);
      validaIdentificador(camposTabRelacao.get(0).getAsString());
      validaIdentificador(camposTabRelacao.get(1).getAsString());
      BigDecimal qtdRegistros = NativeSql.getBigDecimal("COUNT(*)", nomeTabRelacao, camposTabRelacao
          .get(0).getAsString() + " = ? AND " + camposTabRelacao
          .get(1).getAsString() + " = ? AND " + "CODTAB" + " = ?", new Object[] { valoresCodTabRelacao
            .get(0).getAsBigDecimal(), valoresCodTabRelacao
            .get(1).getAsBigDecimal(), codTabPreco });
      BigDecimal codTabVinculado = NativeSql.getBigDecimal("CODTAB", nomeTabRelacao, camposTabRelacao
          .get(0).getAsString() + " = ? AND " + camposTabRelacao
          .get(1).getAsString() + " = ?", new Object[] { valoresCodTabRelacao
            .get(0).getAsBigDecimal(), valoresCodTabRelacao
            .get(1).getAsBigDecimal() });
      String nomeTabelaVinculada = null;
      if (codTabVinculado != null)
        nomeTabelaVinculada = NativeSql.getString("NOMETAB", "TGFNTA", "CODTAB = ?", new Object[] { codTabVinculado }); 
      JsonObject jsonResponse = new JsonObject();
      jsonResponse.addProperty("CODTAB_VINCULADO", codTabVinculado);
      jsonResponse.addProperty("EXISTE_JA_VINCULADA", Boolean.valueOf((qtdRegistros.compareTo(BigDecimal.ZERO) == 1)));
      jsonResponse.addProperty("NOME_TABELA_VINCULADA", nomeTabelaVinculada);
      ctx.setJsonResponse(jsonResponse);
    } finally {
      JdbcWrapper.closeSession(jdbcWrapper);
    } 
  }
  
  /**
   * Writes a two-key link row inside a transaction. An existing TGFPAEM row gets its CODTAB
   * updated directly. Otherwise, after validation, IS_UPDATE_CODTAB and IS_UPDATE_PKS pick one of
   * four actions: update CODTAB, change the key columns, update and then delete the old key, or
   * insert.
   */
  public void insereTabelaPreco(ServiceContext ctx) throws Exception {
    NativeSql[] nativeSql = new NativeSql[1];
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      hnd.execWithTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
              NativeSql nativeSqlUpdate = null;
              NativeSql nativeSqlSelect = null;
              JdbcWrapper jdbcWrapper = null;
              EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
              jdbcWrapper = entityFacade.getJdbcWrapper();
              jdbcWrapper.openSession();
              ResultSet rs = null;
              JsonObject requestBody = ctx.getJsonRequestBody();
              BigDecimal codTabPreco = JsonUtils.getBigDecimal(requestBody, "CODTAB_PRECO");
              String nomeTabRelacao = JsonUtils.getString(requestBody, "NOME_TAB_RELACAO");
              JsonArray campoTabRelacao = JsonUtils.getJsonArray(requestBody, "CAMPOS_TAB_REL");
              JsonArray valorCodTabRelacao = JsonUtils.getJsonArray(requestBody, "VALORES_CODTAB_REL");
              boolean isUpdatePks = JsonUtils.getBoolean(requestBody, "IS_UPDATE_PKS");
              JsonArray valorCodTabRelSel = JsonUtils.getJsonArray(requestBody, "VALOR_CODTABREL_SEL");
              boolean isUpdateCodTab = JsonUtils.getBoolean(requestBody, "IS_UPDATE_CODTAB");
              if (nomeTabRelacao != null && nomeTabRelacao.equals("TGFPAEM")) {
                nativeSqlSelect = new NativeSql(jdbcWrapper);
                nativeSqlSelect.appendSql("SELECT CODTAB FROM TGFPAEM WHERE CODEMP = :CODEMP AND CODPARC = :CODPARC");
                // As in removeTabelaVinculada, index 0 is CODEMP and index 1 is CODPARC.
                nativeSqlSelect.setNamedParameter("CODEMP", valorCodTabRelacao
                    .get(0).getAsString());
                nativeSqlSelect.setNamedParameter("CODPARC", valorCodTabRelacao
                    .get(1).getAsString());
                rs = nativeSqlSelect.executeQuery();
                nativeSqlSelect.cleanParameters();
                // The direct update and early return happen only when a TGFPAEM row exists. With
                // no row, execution falls through to the generic path, which inserts when both
                // flags are false.
                if (rs.next()) {
                  String tagUpdate = null;
                  String commandRemove = null;
                  nativeSqlUpdate = new NativeSql(jdbcWrapper);
                  // CODTAB_PRECO is written into the text with %s through BigDecimal.toString, so
                  // 12 gives "SET CODTAB = 12", and a null value would give the text "null".
                  tagUpdate = "UPDATE TGFPAEM SET CODTAB = %s WHERE CODPARC = :CODPARC AND CODEMP = :CODEMP";
                  commandRemove = String.format(tagUpdate, new Object[] { codTabPreco });
                  nativeSqlUpdate.appendSql(commandRemove);
                  nativeSqlUpdate.setNamedParameter("CODPARC", valorCodTabRelacao
                      .get(1).getAsString());
                  nativeSqlUpdate.setNamedParameter("CODEMP", valorCodTabRelacao
                      .get(0).getAsString());
                  nativeSqlUpdate.executeUpdate();
                  return;
                } 
              } 
              validaIdentificador(nomeTabRelacao);
              validaIdentificador(campoTabRelacao.get(0).getAsString());
              validaIdentificador(campoTabRelacao.get(1).getAsString());
              // CODTAB only: set CODTAB on the row at the new key values. The key pair is passed
              // with a null selection so update() uses its five-argument form.
              if (isUpdateCodTab && !isUpdatePks) {
                String tagUpdate = "UPDATE %s SET CODTAB = :CODTAB WHERE %s = :%s AND %s = :%s";
                update(tagUpdate, nomeTabRelacao, campoTabRelacao, valorCodTabRelacao, codTabPreco, null);
              } else if (!isUpdateCodTab && isUpdatePks) {
                // Keys only: the row with this CODTAB at the old key from VALOR_CODTABREL_SEL gets
                // the new key values. The two %d slots receive the old values as ints inside
                // update().
                String tagUpdate = "UPDATE %s SET %s = :%s, %s = :%s WHERE CODTAB = :CODTAB AND %s = %d AND %s = %d";
                update(tagUpdate, nomeTabRelacao, campoTabRelacao, valorCodTabRelacao, codTabPreco, valorCodTabRelSel);
              } else if (isUpdateCodTab && isUpdatePks) {
                String tagUpdate = "UPDATE %s SET CODTAB = :CODTAB WHERE %s = :%s AND %s = :%s";
                update(tagUpdate, nomeTabRelacao, campoTabRelacao, valorCodTabRelacao, codTabPreco, null);
                String tagDelete = "DELETE FROM %s WHERE %s = :%s AND %s = :%s";
                // Both flags: after CODTAB is set on the new key's row, the row at the old key is
                // deleted. If the old and new key values are equal, the delete matches the row
                // just updated.
                delete(tagDelete, nomeTabRelacao, campoTabRelacao, valorCodTabRelSel);
              } else {
                // Neither flag: inserts a new row. The column list and the VALUES placeholders
                // follow the same order, so with table T and fields A,B the text is "INSERT INTO T
                // (CODTAB,A,B) VALUES(:CODTAB, :A, :B)".
                nativeSql[0] = new NativeSql(jdbcWrapper);
                String tagInsert = "INSERT INTO %s (%s,%s,%s)";
                String tagValuesInsert = " VALUES(:%s, :%s, :%s)";
                String commandInsert = String.format(tagInsert, new Object[] { nomeTabRelacao, "CODTAB", campoTabRelacao
                      .get(0).getAsString(), campoTabRelacao
                      .get(1).getAsString() });
                String commandValuesInsert = String.format(tagValuesInsert, new Object[] { "CODTAB", campoTabRelacao
                      .get(0).getAsString(), campoTabRelacao
                      .get(1).getAsString() });
                nativeSql[0].appendSql(commandInsert);
                nativeSql[0].appendSql(commandValuesInsert);
                nativeSql[0].setNamedParameter("CODTAB", codTabPreco);
                nativeSql[0].setNamedParameter(campoTabRelacao
                    .get(0).getAsString(), valorCodTabRelacao
                    .get(0).getAsBigDecimal());
                nativeSql[0].setNamedParameter(campoTabRelacao
                    .get(1).getAsString(), valorCodTabRelacao
                    .get(1).getAsBigDecimal());
                nativeSql[0].executeUpdate();
              } 
            }
          });
    } finally {
      if (hnd != null)
        JapeSession.close(hnd); 
      NativeSql.releaseResources(nativeSql[0]);
    } 
  }
  
  /**
   * Deletes the rows matching both key columns from CAMPOS_TAB_REL and VALORES_CODTAB_REL,
   * whatever their CODTAB. Values are bound as BigDecimal under each column's own name.
   */
  public void deletaTabelaPreco(ServiceContext ctx) throws Exception {
    NativeSql nativeSql = null;
    JdbcWrapper jdbcWrapper = null;
    try {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      JsonObject requestBody = ctx.getJsonRequestBody();
      String nomeTabRelacao = JsonUtils.getString(requestBody, "NOME_TAB_RELACAO");
      JsonArray campoTabRelacao = JsonUtils.getJsonArray(requestBody, "CAMPOS_TAB_REL");
      JsonArray valorCodTabRelacao = JsonUtils.getJsonArray(requestBody, "VALORES_CODTAB_REL");
      nativeSql = new NativeSql(jdbcWrapper);
      validaIdentificador(nomeTabRelacao);
      validaIdentificador(campoTabRelacao.get(0).getAsString());
      validaIdentificador(campoTabRelacao.get(1).getAsString());
      String tagInsert = "DELETE FROM %s WHERE %s = :%s AND %s = :%s";
      String commandInsert = String.format(tagInsert, new Object[] { nomeTabRelacao, campoTabRelacao
            .get(0).getAsString(), campoTabRelacao
            .get(0).getAsString(), campoTabRelacao
            .get(1).getAsString(), campoTabRelacao
            .get(1).getAsString() });
      nativeSql.appendSql(commandInsert);
      nativeSql.setNamedParameter(campoTabRelacao
          .get(0).getAsString(), valorCodTabRelacao
          .get(0).getAsBigDecimal());
      nativeSql.setNamedParameter(campoTabRelacao
          .get(1).getAsString(), valorCodTabRelacao
          .get(1).getAsBigDecimal());
      nativeSql.executeUpdate();
    } finally {
      NativeSql.releaseResources(nativeSql);
    } 
  }
  
  /**
   * Formats one of two update templates and executes it on a fresh wrapper session. The caller's
   * choice of valorCodTabRelSel must match the template: a non-null selection needs the nine-slot
   * key-change template, and null needs the five-slot CODTAB template. Too few arguments makes
   * String.format throw MissingFormatArgumentException.
   */
  private void update(String instrucao, String nomeTabRelacao, JsonArray campoTabRelacao, JsonArray valorCodTabRelacao, BigDecimal codTabPreco, JsonArray valorCodTabRelSel) throws Exception {
    NativeSql nativeSqlPks = null;
    JdbcWrapper jdbcWrapper = null;
    try {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      String campoDescricao1 = campoTabRelacao.get(0).getAsString();
      String campoDescricao2 = campoTabRelacao.get(1).getAsString();
      BigDecimal valorNovoColuna1 = valorCodTabRelacao.get(0).getAsBigDecimal();
      BigDecimal valorNovoColuna2 = valorCodTabRelacao.get(1).getAsBigDecimal();
      nativeSqlPks = new NativeSql(jdbcWrapper);
      if (valorCodTabRelSel != null) {
        // Old key values are read as int because they fill %d slots in the text. Example: fields
        // A,B, new [3,4], old [1,2] and CODTAB 9 give "UPDATE T SET A = :A, B = :B WHERE CODTAB =
        // :CODTAB AND A = 1 AND B = 2", binding A=3, B=4, CODTAB=9.
        int valorAntigoColuna1 = valorCodTabRelSel.get(0).getAsInt();
        int valorAntigoColuna2 = valorCodTabRelSel.get(1).getAsInt();
        String commandUpdate = String.format(instrucao, new Object[] { nomeTabRelacao, campoDescricao1, campoDescricao1, campoDescricao2, campoDescricao2, campoDescricao1, Integer.valueOf(valorAntigoColuna1), campoDescricao2, Integer.valueOf(valorAntigoColuna2) });
        nativeSqlPks.appendSql(commandUpdate);
        nativeSqlPks.setNamedParameter(campoDescricao1, valorNovoColuna1);
        nativeSqlPks.setNamedParameter(campoDescricao2, valorNovoColuna2);
        nativeSqlPks.setNamedParameter("CODTAB", codTabPreco);
        nativeSqlPks.executeUpdate();
      } else {
        // Five arguments fill the table name and two column/placeholder pairs. The bindings use
        // the new key values and CODTAB, so only the row at the new key is changed.
        String commandUpdate = String.format(instrucao, new Object[] { nomeTabRelacao, campoTabRelacao
              .get(0).getAsString(), campoTabRelacao
              .get(0).getAsString(), campoTabRelacao
              .get(1).getAsString(), campoTabRelacao
              .get(1).getAsString() });
        nativeSqlPks.appendSql(commandUpdate);
        nativeSqlPks.setNamedParameter(campoDescricao1, valorCodTabRelacao
            .get(0).getAsBigDecimal());
        nativeSqlPks.setNamedParameter(campoDescricao2, valorCodTabRelacao
            .get(1).getAsBigDecimal());
        nativeSqlPks.setNamedParameter("CODTAB", codTabPreco);
        nativeSqlPks.executeUpdate();
      } 
    } finally {
      NativeSql.releaseResources(nativeSqlPks);
    } 
  }
  
  /**
   * Deletes the row at the old key given by valorCodTabRelSel. It uses the same five-slot
   * column/placeholder pattern as deletaTabelaPreco, binding the old values as BigDecimal.
   */
  private void delete(String instrucao, String nomeTabRelacao, JsonArray campoTabRelacao, JsonArray valorCodTabRelSel) throws Exception {
    NativeSql nativeSqlDelete = null;
    JdbcWrapper jdbcWrapper = null;
    try {
      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = entityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      nativeSqlDelete = new NativeSql(jdbcWrapper);
      String commandInsert = String.format(instrucao, new Object[] { nomeTabRelacao, campoTabRelacao
            .get(0).getAsString(), campoTabRelacao
            .get(0).getAsString(), campoTabRelacao
            .get(1).getAsString(), campoTabRelacao
            .get(1).getAsString() });
      nativeSqlDelete.appendSql(commandInsert);
      nativeSqlDelete.setNamedParameter(campoTabRelacao
          .get(0).getAsString(), valorCodTabRelSel
          .get(0).getAsBigDecimal());
      nativeSqlDelete.setNamedParameter(campoTabRelacao
          .get(1).getAsString(), valorCodTabRelSel
          .get(1).getAsBigDecimal());
      nativeSqlDelete.executeUpdate();
    } finally {
      NativeSql.releaseResources(nativeSqlDelete);
    } 
  }
  
  /**
   * Looks up the TGFPAEM row for the given company and partner. It returns true without writing
   * when no row exists. When a row exists, it runs the update and returns false, so callers can
   * read true as "no row to update".
   */
  public boolean updateAbaParceiroEmpresa(int codEmp, int codParc, BigDecimal codTab) throws Exception {
    NativeSql nativeSql = null;
    JdbcWrapper jdbcWrapper = null;
    ResultSet rs = null;
    try {
      nativeSql = new NativeSql(jdbcWrapper);
      nativeSql.appendSql("SELECT CODTAB FROM TGFPAEM WHERE CODEMP = :CODEMP AND CODPARC = :CODPARC");
      nativeSql.setNamedParameter("CODEMP", Integer.valueOf(codEmp));
      nativeSql.setNamedParameter("CODPARC", Integer.valueOf(codParc));
      rs = nativeSql.executeQuery();
      if (!rs.next())
        return true; 
      String tagUpdate = null;
      String commandRemove = null;
      // Values are inlined as text here rather than bound. For example, codTab 12, codParc 5 and
      // codEmp 1 give "UPDATE TGFPAEM SET CODTAB = 12 WHERE CODPARC = 5 AND CODEMP = 1".
      tagUpdate = "UPDATE TGFPAEM SET CODTAB = %s WHERE CODPARC = %s AND CODEMP = %s";
      commandRemove = String.format(tagUpdate, new Object[] { codTab, Integer.valueOf(codParc), Integer.valueOf(codEmp) });
      nativeSql.appendSql(commandRemove);
      nativeSql.executeUpdate();
      return false;
    } finally {
      NativeSql.releaseResources(nativeSql);
    } 
  }
  
  /**
   * String.matches requires the whole name to match. The name must start with a letter or
   * underscore, followed only by letters, digits, _, $ or #. For example, "CODTIPVENDA" and "_X1$"
   * pass, while "1A", "A B", "A-B", the empty string and null throw IllegalArgumentException.
   */
  private static void validaIdentificador(String nome) {
    if (nome == null || !nome.matches("[A-Za-z_][A-Za-z0-9_$#]*"))
      throw new IllegalArgumentException("Nome de tabela ou campo inválido: " + nome); 
  }
  
  /**
   * The EJB container calls these lifecycle callbacks, and each one here does nothing.
   */
  public void ejbActivate() throws EJBException, RemoteException {}
  
  public void ejbPassivate() throws EJBException, RemoteException {}
  
  public void ejbRemove() throws EJBException, RemoteException {}
  
  public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {}
}
