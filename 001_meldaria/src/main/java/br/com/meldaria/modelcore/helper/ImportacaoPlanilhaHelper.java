/*
 * Reads a spreadsheet uploaded earlier and kept in the HTTP session, opens it with Apache POI and
 * checks that the header row holds the expected titles at the expected positions. It then turns
 * each later row into a map keyed by table column name, with cell values converted to text or
 * BigDecimal according to each Coluna's type. Callers chain getInputStreamArquivoPlanilha,
 * carregarPlanilha, validarPosicaoColunas and getLinhasPlanilha. Warnings gathered with
 * addMensagem are kept in a JapeSession property list, and montaResultado later writes them into
 * the service response body as "avisos" elements.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Element;

public class ImportacaoPlanilhaHelper {
  /**
   * Value of Coluna.tipo that getLinha handles in its case 0 (text).
   */
  private static final int COL_TYPE_STRING = 0;

  /**
   * Value of Coluna.tipo that getLinha handles in its case 1 (BigDecimal).
   */
  private static final int COL_TYPE_NUMERIC = 1;

  /**
   * Key of the warning list; addMensagem and montaResultado use the same literal.
   */
  private static final String MENSAGENS_IMPORTACAO = "MENSAGENS_IMPORTACAO";

  public InputStream getInputStreamArquivoPlanilha(ServiceContext ctx, String chaveSessao) throws Exception {
    // The file is looked up in the session of the current request taken from
    // ServiceContext.getCurrent().
    HttpSession session = ServiceContext.getCurrent().getHttpRequest().getSession();
    FileItem arquivo = (FileItem)session.getAttribute(chaveSessao);

    if (arquivo == null)
      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02211",
          new Exception("Arquivo de Origem não encontrado na sessão, portanto, deve ser importado novamente."));

    return arquivo.getInputStream();
  }

  public Workbook carregarPlanilha(InputStream arquivoPlanilha) throws Exception {
    Workbook workBook = null;
    try {
      workBook = WorkbookFactory.create(arquivoPlanilha);
    } catch (Exception e) {
      Exception erro = (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02212", new Exception(
          "Não foi possivel carregar o Arquivo de Origem. Verifique se o mesmo é um arquivo do Excel (xls/xlsx) válido."));

      // The registered error does not wrap e, so the original POI failure is seen only through
      // this stack trace print.
      e.printStackTrace();

      throw erro;
    }

    return workBook;
  }

  /**
   * numeroLinhaInicial is the 0-based index of the header row, and each Coluna.numero is a 0-based
   * cell index; ehKIA switches both failures to generic layout messages.
   */
  public void validarPosicaoColunas(Sheet planilha, int numeroLinhaInicial, List<Coluna> colunas, boolean ehKIA)
      throws Exception {
    Row linha = planilha.getRow(numeroLinhaInicial);

    // Fails when the header row was never written or the sheet has no rows at all.
    if ((linha == null) || (!planilha.rowIterator().hasNext())) {
      if (ehKIA) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02214",
            new Exception("Não foi possivel encontrar registro no arquivo de origem.\nVerifique se o Arquivo de Origem está correto."));
      }

      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02213",
          new Exception("Não foi possivel encontrar a linha de Cabeçalho/Header.\nVerifique se o Arquivo de Origem está correto."));
    }

    for (Coluna coluna : colunas) {
      Cell celula = linha.getCell(coluna.numero);

      // Titles are trimmed and compared ignoring case, so a cell " codigo " matches "CODIGO"; a
      // missing cell also fails.
      if ((celula == null) || (!celula.toString().trim().equalsIgnoreCase(coluna.nomePlanilha))) {
        if (ehKIA) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02216",
              new Exception("O Layout da planilha que está sendo importada não corresponde com o layout definido para importação. Verifique o layout."));
        }

        // Line and column are shown 1-based to the user
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02215", new Exception(
            "A Coluna '" + coluna.nomePlanilha + "' deve estar na linha " + (numeroLinhaInicial + 1) + " coluna " +
                (coluna.numero + 1) + ".\nVerifique se o Arquivo de Origem está correto e corresponde ao Fornecedor selecionado."));
      }
    }
  }

  public List<Map<String, Object>> getLinhasPlanilha(Sheet planilha, int numeroLinhaInicial, List<Coluna> colunas)
      throws Exception {
    List<Map<String, Object>> linhas = new ArrayList<>();

    // Data starts on the row after the header: with the header at index 0, rows 1 through
    // getLastRowNum are read, inclusive.
    numeroLinhaInicial++;

    for (int numeroLinha = numeroLinhaInicial; numeroLinha <= planilha.getLastRowNum(); numeroLinha++) {
      Row linhaPlanilha = planilha.getRow(numeroLinha);
      // Rows never written come back null and are skipped; rows where every mapped cell is blank
      // yield an empty map and are dropped.
      if (linhaPlanilha != null) {
        Map<String, Object> linha = getLinha(linhaPlanilha, colunas);

        if (!linha.isEmpty()) {
          linhas.add(linha);
        }
      }
    }

    return linhas;
  }

  public Map<String, Object> getLinha(Row linhaPlanilha, List<Coluna> colunas) {
    Map<String, Object> linha = new HashMap<>();

    for (Coluna coluna : colunas) {
      // RETURN_BLANK_AS_NULL makes blank cells count as missing, so their key is left out of the
      // map instead of being mapped to null or an empty string.
      Cell colunaPlanilha = linhaPlanilha.getCell(coluna.numero, Row.RETURN_BLANK_AS_NULL);

      Object valor = null;

      if (colunaPlanilha != null) {
        IllegalArgumentException erro;
        switch (coluna.tipo) {
          case 0:
            try {
              // Conversion works on the cell's toString, so the text depends on how POI renders
              // that cell type.
              valor = getStringValue(colunaPlanilha.toString());
            } catch (Exception ex) {
              // getRowNum here is 0-based, unlike the 1-based numbers in the header message.
              erro = (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02217",
                  new IllegalArgumentException("Linha " + linhaPlanilha.getRowNum() + " Coluna '" + coluna.nomePlanilha +
                      "'\n\n" + "Não foi possivel converter o valor '" + colunaPlanilha.toString() +
                      "' para o tipo Texto esperado."));
              erro.initCause(ex);

              throw erro;
            }
            break;

          case 1:
            try {
              // A cell rendered as "12.5" becomes BigDecimal 12.5; text that is not a decimal
              // number makes the BigDecimal constructor throw, which is reported as CORE_E02218
              // with the cause attached.
              valor = getBigDecimalValue(colunaPlanilha.toString());
            } catch (Exception ex) {
              erro = (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02218",
                  new IllegalArgumentException("Linha " + linhaPlanilha.getRowNum() + " Coluna '" + coluna.nomePlanilha +
                      "'\n\n" + "Não foi possivel converter o valor '" + colunaPlanilha.toString() +
                      "' para o tipo Númerico esperado."));
              erro.initCause(ex);

              throw erro;
            }
            break;

          default:
            // Any other tipo stores the cell's raw rendered text.
            valor = colunaPlanilha.toString();
        }

        linha.put(coluna.nomeTabela, valor);
      }
    }
    return linha;
  }

  public String getStringValue(Object value) throws Exception {
    String result = null;

    if (value != null) {
      result = String.valueOf(value);
    }

    return result;
  }

  public BigDecimal getBigDecimalValue(Object value) throws Exception {
    BigDecimal result = null;

    if (value != null) {
      // A null result from getEmptyAsNull leaves the value null instead of being parsed.
      String valueAsString = StringUtils.getEmptyAsNull(value.toString());
      if (valueAsString != null)
        result = new BigDecimal(valueAsString);
    }
    return result;
  }

  public void montaResultado(ServiceContext ctx) throws Exception {
    Element responseElem = ctx.getBodyElement();

    Collection<String> mensagens = (Collection<String>)JapeSession.getProperty("MENSAGENS_IMPORTACAO");

    // Nothing is added to the response when no message was recorded.
    if ((mensagens != null) && (!mensagens.isEmpty())) {
      Element avisosElem = new Element("avisos");

      for (String msg : mensagens) {
        Element msgElem = new Element("aviso");
        msgElem.addContent(msg);

        avisosElem.addContent(msgElem);
      }

      responseElem.addContent(avisosElem);
    }
  }

  public void addMensagem(String msg) {
    Collection<String> mensagens = (Collection<String>)JapeSession.getProperty("MENSAGENS_IMPORTACAO");
    // The list is created on the first message and stored in the JapeSession, so later calls
    // append to the same list.
    if (mensagens == null) {
      mensagens = new ArrayList<>();
      JapeSession.putProperty("MENSAGENS_IMPORTACAO", mensagens);
    }

    mensagens.add(msg);
  }

  /**
   * Describes one expected column: its 0-based position, its header title, the map key used for
   * its values and its conversion type.
   */
  public static class Coluna {
    int numero;
    String nomePlanilha;
    String nomeTabela;
    int tipo;

    public Coluna(int numero, String nomePlanilha, String nomeTabela, int tipo) {
      this.numero = numero;
      this.nomePlanilha = nomePlanilha;
      this.nomeTabela = nomeTabela;
      this.tipo = tipo;
    }
  }
}
