package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Field;
import br.com.meldaria.modelcore.comercial.serasa.dto.Form;
import br.com.meldaria.modelcore.comercial.serasa.dto.Group;
import br.com.meldaria.modelcore.comercial.serasa.dto.GroupedForm;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ConsultaSerasaHelper {

  private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

  /**
   * RELATO is the Serasa product used for CNPJ documents; any other value, null included, is
   * treated as not RELATO.
   */
  public boolean isProdutoRelato(String produtoSerasa) {
    return "RELATO".equals(produtoSerasa);
  }

  // buscar parceiro/prospect CNPJ/CPF
  public Map<String, String> isParceiroOrProspect(EntityFacade entityFacade,
      BigDecimal codParc, BigDecimal codProspect, String produtoSerasa, String cpfCnpj)
      throws Exception {
    Map<String, String> map = new HashMap<String, String>();
    // Returns an empty map when neither code is given. When both are given, the partner wins over
    // the prospect.
    if (!BigDecimalUtil.isEmpty(codParc) || !BigDecimalUtil.isEmpty(codProspect)) {
      String entityName = codParc != null ? "Parceiro" : "ParceiroProspect";
      BigDecimal pk = codParc != null ? codParc : codProspect;
      DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[] {
          pk});
      // A partner or prospect without CGC_CPF cannot be consulted, so this fails with CORE_E05701
      // instead of returning a partial map.
      if (StringUtils.isEmpty(vo.asString("CGC_CPF"))) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05701",
            new Exception("O " + (codParc != null ? "parceiro " : "prospect ") + pk
                + " não possui CNPJ/CPF informado."));
      }
      // The product is inferred from the document length: a 14-character CNPJ gives RELATO, an
      // 11-character CPF gives BUREAU.
      map.put("produtoSerasa", vo.asString("CGC_CPF").length() > 11 ? "RELATO" : "BUREAU");
      map.put("cpfCnpj", vo.asString("CGC_CPF"));
    }
    return map;
  }


  /**
   * Replays a stored Serasa response through ProcessadorSerasa under the key "reprocessamento". If
   * there is no row or no RESPOSTA, the given nuConsulta is returned unchanged.
   */
  public BigDecimal reprocessaConsulta(JdbcWrapper jdbc, EntityFacade entityFacade,
      BigDecimal nuConsulta, String produtoSerasa) throws Exception {
    StringBuffer respostaSerasa = null;

    NativeSql queTSERACS = new NativeSql(jdbc);
    queTSERACS.loadSql(LoadSql.class, "queTSERACS.sql");
    queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
    queTSERACS.setReuseStatements(true);


    ResultSet rsTSERACS = queTSERACS.executeQuery();

    // Only the first row is used.
    if (rsTSERACS.next() && rsTSERACS.getClob("RESPOSTA") != null) {
      char[] bytes = getClobToChar(rsTSERACS.getClob("RESPOSTA"));

      if (bytes != null) {
        respostaSerasa = new StringBuffer();
        respostaSerasa.append(bytes);


        Map<String, String> resposta = new HashMap<>();
        resposta.put("reprocessamento", respostaSerasa.toString());

        ProcessadorSerasa processor = new ProcessadorSerasa();
        nuConsulta = processor.processar(jdbc, entityFacade, resposta, produtoSerasa,
            rsTSERACS.getString("DOCUMENTO"), rsTSERACS.getBigDecimal("CODPARC"),
            rsTSERACS.getBigDecimal("CODPAP"));
      }
    }
    return nuConsulta;
  }

  /**
   * Reads the whole CLOB with a single read into an array sized to clob.length(). A positive count
   * that differs from that length raises CORE_E03518.
   */
  private char[] getClobToChar(Clob clob) throws Exception {
    char[] result = null;

    if (clob != null) {
      Reader reader = clob.getCharacterStream();
      char[] charArray = new char[(int) clob.length()];
      int charsReaden = reader.read(charArray);

      if (charsReaden > 0 && charsReaden != (int) clob.length()) {
        throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03518",
            new PersistenceError(
                "Erro ao ler coluna CLOB " + "(larg: " + clob.length() + ", lidos:" + charsReaden
                    + ")."));
      }

      result = charArray;
    }

    return result;
  }

  /**
   * Groups keep the order in which their first field appears. Because buildForm already sorted the
   * fields, each group is placed by its lowest-ordered field. Fields without UIGroupName share one
   * group with a null name.
   */
  public GroupedForm buildGroupedForm(ResultSet rSet, String title, String entityName,
      Map<String, Integer> mapFields, Collection<String> fields) throws Exception {
    Form fm = buildForm(rSet, title, entityName, mapFields, fields);
    Map<String, Group> groupsMap = new HashMap<String, Group>();
    ArrayList<Group> groups = new ArrayList<Group>();
    for (Field field : fm.fields) {
      String groupName = field.getGroup();
      Group group = groupsMap.get(groupName);
      if (group == null) {
        groupsMap.put(groupName, (group = new Group(groupName)));
        groups.add(group);
      }
      group.fields.add(field);
    }
    GroupedForm gForm = new GroupedForm();
    gForm.groups = groups;
    return gForm;
  }

  public Form buildForm(ResultSet rSet, String title, String entityName,
      Map<String, Integer> mapFields, Collection<String> fields) throws Exception {
    Form form = new Form();
    form.title = title;

    ResultSetMetaData rsMD = rSet.getMetaData();
    // JDBC column indexes start at 1.
    for (int i = 1; i <= rsMD.getColumnCount(); i++) {
      String entidade = entityName;

      String fieldName = rsMD.getColumnLabel(i);
      String fieldNameOrig = fieldName;

      // A label such as "BUREAU_NOME" is split into entity "BUREAU" and field "NOME". Only the
      // first two parts are kept, and labels without "_" use entityName.
      if (fieldName.contains("_")) {
        String[] parts = fieldName.split("_");
        entidade = parts[0];
        fieldName = parts[1];
      }

      // The filter compares the field name after the prefix is stripped. A null filter keeps every
      // column.
      if (fields != null && !fields.contains(fieldName)) {
        continue;
      }

      // Upper-case prefixes from SQL labels are mapped to the entity names expected by the data
      // dictionary.
      if ("ANALISECREDITOSERASA".equalsIgnoreCase(entidade)) {
        entidade = "AnaliseCreditoSerasa";
      } else if ("BUREAU".equalsIgnoreCase(entidade)) {
        entidade = "Bureau";
      }


      FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entidade, fieldName);

      if (fm != null) {
        // Columns that are unknown to the dictionary or not visible are skipped silently.
        if (fm.isVisible()) {
          Integer columns = mapFields.get(fm.getName());
          // The span defaults to 1 when it is missing or zero.
          if (columns == null || columns == 0) {
            columns = 1;
          }
          boolean formatNumber = true;

          if (SerasaUtils.getListFieldNotFormatToNumber().contains(fm.getName())) {
            formatNumber = false;
          }

          String value = null;
          FieldOption fo = null;

          // If the raw value matches a dictionary option, its description replaces the formatted
          // value.
          if (rSet.getObject(fieldNameOrig) != null) {
            fo = DataDictionaryUtils.getFieldOptionPorValor(fm.getTableName(), fm.getName(),
                rSet.getObject(fieldNameOrig).toString());
          }

          if (fo != null) {
            value = fo.getDescription();
          } else {
            Object valor = convertToPrimitiveType(rSet, rsMD, i, fieldNameOrig);
            value = SerasaUtils.formatField(valor, fm.getEntityType(), fm.getUserType(), 0,
                formatNumber);
          }


          // Null or empty values are left out of the form entirely, so they take no slot.
          if (StringUtils.getEmptyAsNull(value) != null) {
            if (SerasaUtils.getFormatFields().containsKey(fieldName)) {
              String typeFormat = (String) SerasaUtils.getFormatFields().get(fieldName);
              if ("cpfcnpj".equals(typeFormat)) {
                value = StringUtils.formataCgcCpf(value);
              }
            }
            Field fiels = new Field(fm.getDescription(), value, columns, fm.getOrder(),
                StringUtils.getEmptyAsNull(fm.getProperty("UIGroupName")));
            form.fields.add(fiels);
          }
        }
      }
    }

    // Sorts ascending by dictionary order. Collections.sort is stable, so fields with equal order
    // keep their column order.
    Collections.sort(form.fields, new Comparator<Field>() {
      @Override
      public int compare(Field o1, Field o2) {
        return (o1.getOrder() - o2.getOrder());
      }
    });
    return form;
  }

  public void buildCard(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, String cpfCnpj,
      String produtoSerasa, BigDecimal codParc, BigDecimal codProspect, BigDecimal nuConsulta,
      DataResult dataResult) throws Exception {

    // With no partner or prospect, the card is built from the stored InformacaoGeralSerasa row.
    // Any exception inside is caught and dropped, leaving dataResult.cartao null or partly filled.
    if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codProspect)) {

      if (nuConsulta != null) {

        try {

          DynamicVO dadosCadastraisVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
              "InformacaoGeralSerasa", new Object[] {nuConsulta});
          Map<String, Object> data = new HashMap<String, Object>();
          CartaoVisitaHelper.SearchFieldMetadata fm = new CartaoVisitaHelper.SearchFieldMetadata();

          if ("RELATO".equals(produtoSerasa)) {
            dataResult.cartao = new PesquisaHelper.ResultSearch();
            dataResult.cartao.pkField = "NUCONSULTA";
            dataResult.cartao.allPks = Arrays.asList(new String[] {"NUCONSULTA"});
            dataResult.cartao.fieldsMetadata = new ArrayList<>();
            dataResult.cartao.descriptionField = "RAZAO";

            // The data map is attached before it is filled. It is the same instance, so the later
            // puts appear in the card.
            dataResult.cartao.data = Arrays.asList(new Map[] {data});

            data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
            data.put("RAZAO", dadosCadastraisVO.asString("RAZAO"));

            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "CGCCPF";
            fm.description = "CPF/CNPJ";
            fm.type = "S";

            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("CGCCPF", StringUtils.formataCgcCpf(cpfCnpj));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "DESCRSITRF";
            fm.description = "Situação do CNPJ";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("DESCRSITRF", dadosCadastraisVO.asString("DESCRSITRF"));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "NOMEFANTASIA";
            fm.description = "Empresa";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("NOMEFANTASIA", dadosCadastraisVO.asString("NOMEFANTASIA"));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "HOMEPAGE";
            fm.description = "Homepage";
            fm.type = "L";
            dataResult.cartao.fieldsMetadata.add(fm);
            if (!"http://".equals(dadosCadastraisVO.asString("HOMEPAGE"))) {
              data.put("HOMEPAGE", dadosCadastraisVO.asString("HOMEPAGE"));
            }


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "RAMOATV";
            fm.description = "Ramo atividade";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("RAMOATV", dadosCadastraisVO.asString("RAMOATV"));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "FONECOM";
            fm.description = "Telefone";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("FONECOM", dadosCadastraisVO.asString("FONECOM"));

          } else {

            dataResult.cartao = new PesquisaHelper.ResultSearch();
            dataResult.cartao.pkField = "NUCONSULTA";
            dataResult.cartao.allPks = Arrays.asList(new String[] {"NUCONSULTA"});
            dataResult.cartao.fieldsMetadata = new ArrayList<>();
            dataResult.cartao.descriptionField = "NOME";

            dataResult.cartao.data = Arrays.asList(new Map[] {data});

            data.put("NUCONSULTA", dadosCadastraisVO.asBigDecimal("NUCONSULTA").toString());
            data.put("NOME", dadosCadastraisVO.asString("NOME"));

            // Only SITCPF codes 1 to 3 have a label; any other code, or null, stores null.
            Map<BigDecimal, String> situacao = new HashMap<>();
            situacao.put(new BigDecimal(1), "ATIVO");
            situacao.put(new BigDecimal(2), "REGULAR");
            situacao.put(new BigDecimal(3), "PENDENTE DE REGULARIZAÇÃO");

            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "SITCPF";
            fm.description = "Situação do CPF";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("SITCPF", situacao.get(dadosCadastraisVO.asBigDecimal("SITCPF")));


            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "DATANASC";
            fm.description = "Data Nascimento";
            fm.type = "D";
            dataResult.cartao.fieldsMetadata.add(fm);
            // DATANASC is omitted when null and otherwise shown as dd/MM/yyyy.
            if (dadosCadastraisVO.asTimestamp("DATANASC") != null) {
              data.put("DATANASC", DDMMYYYY.format(dadosCadastraisVO.asTimestamp("DATANASC")));
            }

            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "FONERES";
            fm.description = "Telefone";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("FONERES", dadosCadastraisVO.asString("FONERES"));

            fm = new CartaoVisitaHelper.SearchFieldMetadata();
            fm.entityName = "InformacaoGeralSerasa";
            fm.fieldName = "ENDERECO";
            fm.description = "Endereço";
            fm.type = "S";
            dataResult.cartao.fieldsMetadata.add(fm);
            data.put("ENDERECO", dadosCadastraisVO.asString("ENDERECO"));

          }

        } catch (Exception e) {
        }
      }

    } else {

      // The partner takes precedence over the prospect, matching isParceiroOrProspect.
      String entityName = (codParc != null ? "Parceiro" : "ParceiroProspect");

      DynamicVO parcProspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName,
          new Object[] {(codParc != null ? codParc : codProspect)});

      if (!BigDecimalUtil.isEmpty(codParc)) {
        // The credit limit is set only for partners; a null LIMCRED becomes zero.
        dataResult.limiteCreditoAtual = parcProspVO.asBigDecimalOrZero("LIMCRED");
      }

      // A null or zero INTERVANALISCRED falls back to the global parameter
      // mgecom.intervalo.dias.consulta.serasa.
      if (BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED"))) {
        dataResult.qtdDiasExpira =
            (BigDecimal) MGECoreParameter.getParameter("mgecom.intervalo.dias.consulta.serasa");
      } else {
        dataResult.qtdDiasExpira = parcProspVO.asBigDecimalOrZero("INTERVANALISCRED");
      }

      dataResult.cartao = CartaoVisitaHelper.buildFromVO(dwfEntityFacade, jdbc, entityName,
          parcProspVO);
    }
  }

}
