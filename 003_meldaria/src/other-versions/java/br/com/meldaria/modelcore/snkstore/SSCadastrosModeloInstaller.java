/*
 * Installs a zipped template of registration records into the database through the entity facade.
 * install reads the zip twice. The first pass finds the "instanciaAlvoMetadata" entry and reads
 * its totals and flags. The second pass parses every other entry as an XML instance tree into
 * Instancia, Entidade, Campo and Ligacao objects and persists it in its own transaction.
 * Persisting an entity resolves its one-to-one links, then reuses a row matched by unique fields
 * or inserts a new one, then copies its key values into one-to-many children and persists them.
 * Installer-level maps of installed entities, metadata, prepared statements and default value
 * objects carry state from one entry to the next.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityInstance;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Builds on SSTemplateInstaller, which receives the constructor arguments and supplies
 * logTemplateItem, used to record every row this class creates.
 */
public class SSCadastrosModeloInstaller extends SSTemplateInstaller {
   /**
    * Kept here so the inner classes can run finders, look up entities, get DAOs and open JDBC
    * sessions.
    */
   private EntityFacade dwfFacade;
   /**
    * Keyed by the data-dictionary parent entity name (nomeInstanciaPaiDD). Each value maps an old
    * primary key string, the template PK values each followed by "|" (for example "10|A|"), to the
    * Entidade persisted for it, so later links can find the new keys.
    */
   private Map<String, Map> entidadesInstaladas;
   /**
    * Instancia objects parsed from elements that have no "e" children, keyed by their "n" name, so
    * each such link target is built only once per installer.
    */
   private Map<String, SSCadastrosModeloInstaller.Instancia> instanciasSemEntidades;
   /**
    * One value object per parent entity name, reused for every insert of that entity after being
    * cleaned.
    */
   private HashMap<String, DynamicVO> defaultVOs;
   /**
    * One EntityInstance per parent entity name, passed to the DAO on each insert.
    */
   private HashMap<String, EntityInstance> defaultBMPs;
   /**
    * Metadata per instance name, built from the first element seen with that name, because
    * building it runs several data-dictionary queries.
    */
   private Map<String, SSCadastrosModeloInstaller.InstanciaMetadata> instanciasMetadata;
   /**
    * Unique-field lookup statements per parent entity name; the SQL is generated on the first
    * lookup and the statement is reused with new parameters afterwards.
    */
   private Map<String, PreparedStatement> camposUnicosStatement;
   private long tempoQuerys = 0L;
   /**
    * Milliseconds spent in DAO inserts, summed across all entities and printed in whole seconds by
    * install.
    */
   private long tempoInserts = 0L;
   /**
    * Milliseconds spent writing value objects back in the update path of persisteCampos.
    */
   private long tempoUpdates = 0L;
   boolean todasInstPossuemCampoUn;
   /**
    * Read by Entidade.persisteCampos to decide whether to keep the entity handle of a found or
    * inserted row; the constructor starts it false.
    */
   boolean algumaInstPossuiAutoLig;
   /**
    * Instance names whose insertion entity events are ignored. Instancia tests the same text with
    * indexOf, so a name matches when it occurs anywhere in it, as "Cidade" does.
    */
   private static final String INSTANCIAS_SEM_LISTENERS = "Bairro-CEP-Cidade-Endereco-UnidadeFederativa-Pais";

   /**
    * Hands every argument to the superclass and starts every cache empty and both flags false.
    */
   public SSCadastrosModeloInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
      super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
      this.dwfFacade = dwfFacade;
      this.entidadesInstaladas = new HashMap();
      this.instanciasSemEntidades = new HashMap();
      this.instanciasMetadata = new HashMap();
      this.camposUnicosStatement = new HashMap();
      this.defaultVOs = new HashMap();
      this.defaultBMPs = new HashMap();
      this.todasInstPossuemCampoUn = false;
      this.algumaInstPossuiAutoLig = false;
   }

   /**
    * Takes the template zip as bytes and returns 0 on success. Any failure in the second pass is
    * rethrown as MGEModelException naming the number of installed entries.
    */
   public int install(byte[] templateContent) throws Exception {
      ByteArrayInputStream bais = new ByteArrayInputStream(templateContent);
      ZipInputStream zip = new ZipInputStream(bais);
      // Set only when an entry named "instanciaAlvoMetadata" exists; the second pass reads its
      // attributes, so the template must contain that entry.
      Element instanciaAlvoElem = null;

      // Primeira passada: localiza apenas os metadados da instância alvo
      ZipEntry zipEntry;
      while((zipEntry = zip.getNextEntry()) != null) {
         if (zipEntry.getName().equals("instanciaAlvoMetadata")) {
            // ZipEntry.getSize returns -1 when the size is not stored in the header.
            long tamanho = zipEntry.getSize();
            // The buffer capacity is an int, so entries longer than Integer.MAX_VALUE bytes are
            // rejected before allocating.
            if (tamanho > 2147483647L) {
               throw new IOException("File too large: " + zipEntry.getName());
            }

            // An unknown size falls back to an 8192-byte initial buffer that grows as needed; a
            // known size of 500 bytes allocates exactly 500.
            int tamanhoBuffer = tamanho == -1L ? 8192 : (int)tamanho;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(tamanhoBuffer);
            // ZipInputStream reports end of stream at the end of the current entry, so the copy
            // takes only this entry's bytes.
            IOUtils.copy(zip, baos);
            zip.closeEntry();
            // ISO-8859-1 maps each byte to one character, so the bytes reach the XML parser
            // unchanged.
            String instanciaAlvoMetadata = new String(baos.toByteArray(), "ISO-8859-1");
            baos.close();
            // The root element carries the attributes "nr", "pu" and "al" read after the first
            // pass.
            Document instanciaAlvoAsXml = (new SAXBuilder()).build(new StringReader(instanciaAlvoMetadata));
            instanciaAlvoElem = instanciaAlvoAsXml.getRootElement();
         }
      }

      // The first pass consumed the stream, so a fresh stream over the same byte array is opened
      // for the second pass.
      zip.close();
      bais.close();
      zip = null;
      bais = null;
      bais = new ByteArrayInputStream(templateContent);
      zip = new ZipInputStream(bais);
      // Total record count as stored in the template, used only in the report and the error
      // message.
      String numRegistros = instanciaAlvoElem.getAttributeValue("nr");
      // Flags hold only when the attribute is exactly "S"; any other value or a missing attribute
      // gives false.
      boolean todasInstPossuemCampoUn = "S".equals(instanciaAlvoElem.getAttributeValue("pu"));
      boolean algumaInstPossuiAutoLig = "S".equals(instanciaAlvoElem.getAttributeValue("al"));
      int registrosInstalados = 0;
      // Start time for the total installation time in the report.
      long antesInstalacao = (new Date()).getTime();

      try {
         // Segunda passada: instala cada instância em sua própria transação
         while((zipEntry = zip.getNextEntry()) != null) {
            // The metadata entry was already read in the first pass and is skipped here.
            if (!zipEntry.getName().equals("instanciaAlvoMetadata")) {
               // With both conditions met, each entry gets empty installed-entity and statement
               // maps, so one entry's old keys cannot match another's; a repeated record is then
               // found only through its unique-field query.
               if (todasInstPossuemCampoUn && !algumaInstPossuiAutoLig) {
                  this.entidadesInstaladas = new HashMap();
                  this.camposUnicosStatement = new HashMap();
               }

               // Same size guard and buffer sizing as in the first pass.
               long tamanho = zipEntry.getSize();
               if (tamanho > 2147483647L) {
                  throw new IOException("File too large: " + zipEntry.getName());
               }

               int tamanhoBuffer = tamanho == -1L ? 8192 : (int)tamanho;
               ByteArrayOutputStream baos = new ByteArrayOutputStream(tamanhoBuffer);
               IOUtils.copy(zip, baos);
               zip.closeEntry();
               String strInstanciaElem = new String(baos.toByteArray(), "ISO-8859-1");
               baos.close();
               baos = null;
               Document docInstanciaElem = (new SAXBuilder()).build(new StringReader(strInstanciaElem));
               // Final because the anonymous transaction block below reads it.
               final Element instanciaElem = docInstanciaElem.getRootElement();
               JapeSession.SessionHandle sessao = null;

               try {
                  // Each entry runs in its own session and transaction; the session is closed in
                  // the finally block even when the block throws.
                  sessao = JapeSession.open();
                  sessao.execWithTX(new JapeSession.TXBlock() {
                     public void doWithTx() throws Exception {
                        // The Instancia constructor parses the whole tree, including nested link
                        // instances and their metadata, before anything is written.
                        SSCadastrosModeloInstaller.Instancia instancia = SSCadastrosModeloInstaller.this.new Instancia(instanciaElem);
                        instancia.persiste();
                     }
                  });
               } finally {
                  JapeSession.close(sessao);
               }

               // Counts zip entries, not single rows; an entry may hold many entities and nested
               // children.
               ++registrosInstalados;
            }
         }
      } catch (Exception e) {
         registrosInstalados *= 1000;
         // The message reports the installed count, the "nr" total and the cause's message;
         // initCause keeps the original exception for its stack trace.
         MGEModelException ex = new MGEModelException("Foram instalados " + registrosInstalados + " registros de um total de " + numRegistros + ". Erro: " + e.getMessage());
         ex.initCause(e);
         throw ex;
      }

      long depoisInstalacao = (new Date()).getTime();
      // Elapsed wall time from the start of the second pass to here, in milliseconds.
      long tempoInstalacao = depoisInstalacao - antesInstalacao;
      zip.close();
      bais.close();
      zip = null;
      bais = null;
      // The report goes to standard output; each time is integer-divided by 1000, so 1999 ms
      // prints as "1s" and anything under a second as "0s".
      System.out.println("---Relatório Instalação Engine---");
      System.out.println("N° de Registros Instalados: " + numRegistros);
      System.out.println("Tempo total instalaçao: " + tempoInstalacao / 1000L + "s");
      System.out.println("Tempo em Querys: " + this.tempoQuerys / 1000L + "s");
      System.out.println("Tempo em Inserts: " + this.tempoInserts / 1000L + "s");
      System.out.println("Tempo em Updates: " + this.tempoUpdates / 1000L + "s");
      // Success always returns 0; failures leave by the exception above.
      return 0;
   }

   /**
    * Per-instance-name description shared by all entities of that instance: field metadata, PK
    * order, unique-field groups, the numbering mode, the mask state for hierarchical codes and the
    * prebuilt unique-field where clause.
    */
   private class InstanciaMetadata {
      private String nomeInstancia;
      /**
       * Parent entity name from the data dictionary; used as the entity name for finders, DAOs and
       * inserts and as the cache key in the installer maps.
       */
      private String nomeInstanciaPaiDD;
      private Map<String, SSCadastrosModeloInstaller.CampoMetadata> camposMetadata;
      private List<SSCadastrosModeloInstaller.CampoMetadata> camposPKMetadata;
      /**
       * Unique group code to its fields; fields whose "u" attribute is missing or "N" belong to no
       * group.
       */
      private Map<String, List<SSCadastrosModeloInstaller.CampoMetadata>> gruposCamposUnicosMetadata;
      private SSCadastrosModeloInstaller.CampoMetadata campoIncrementalMetadata;
      /**
       * Last number handed out: the running counter in manual numbering, or the last grade-1 code
       * in hierarchical mode.
       */
      private BigDecimal ultimoNum;
      private String mascaraOrig;
      private String mascaraDest;
      private Boolean hierarquico;
      private Boolean numeracaoManual;
      /**
       * Hierarchical mode only: maps a template code to the newest destination code assigned under
       * it, so each sibling and child can build its code from the previous one.
       */
      private Map<BigDecimal, BigDecimal> ultimosNumMap;
      private String nomeTabela;
      private SSCadastrosModeloInstaller.CampoMetadata campoPaiMetadata;
      /**
       * Mask in the form BuilderHierarqUtil.buildMascara produces from the destination mask text.
       */
      private int[] mask;
      /**
       * Parameterized where clause for the unique-field lookup, or null when the instance has no
       * unique fields.
       */
      private String whereCamposUnicos;

      /**
       * Reads the instance element and queries the data dictionary; the numbering branch taken
       * depends on whether the entity has a mask parameter.
       */
      private InstanciaMetadata(Element instanciaElement) throws Exception {
         this.numeracaoManual = false;
         this.nomeInstancia = instanciaElement.getAttributeValue("n").trim();
         this.nomeInstanciaPaiDD = DataDictionaryUtils.getNomeEntidadePai(this.nomeInstancia);
         Element fieldsMetadata = instanciaElement.getChild("f");
         // Each child of "f" describes one field: the element name is the field name, "t" its type
         // and "u" its unique group.
         List<Element> fieldsMetadataList = fieldsMetadata.getChildren();
         this.camposMetadata = new HashMap();
         this.gruposCamposUnicosMetadata = new HashMap();
         Iterator fieldsIter = fieldsMetadataList.iterator();

         while(fieldsIter.hasNext()) {
            Element fieldMetadata = (Element)fieldsIter.next();
            SSCadastrosModeloInstaller.CampoMetadata campoMetadata = SSCadastrosModeloInstaller.this.new CampoMetadata(fieldMetadata, this);
            this.camposMetadata.put(fieldMetadata.getName(), campoMetadata);
            // A missing "u" attribute counts as "N", no group.
            String grupoUnicidade = campoMetadata.getUnico() == null ? "N" : campoMetadata.getUnico();
            if (!"N".equals(grupoUnicidade)) {
               List<SSCadastrosModeloInstaller.CampoMetadata> camposUnicosDoGrupo = (List)this.gruposCamposUnicosMetadata.get(grupoUnicidade);
               if (camposUnicosDoGrupo == null) {
                  camposUnicosDoGrupo = new ArrayList();
                  this.gruposCamposUnicosMetadata.put(grupoUnicidade, camposUnicosDoGrupo);
               }

               ((List)camposUnicosDoGrupo).add(campoMetadata);
            }
         }

         Element propertiesElement = instanciaElement.getChild("p");
         Element propertyElement;
         if (propertiesElement != null) {
            List<Element> propertyList = propertiesElement.getChildren();

            // Each child of "p" becomes a JapeSession property, element name to text; the put runs
            // in the loop's update part, after the element has been taken.
            for(Iterator propertyIter = propertyList.iterator(); propertyIter.hasNext(); JapeSession.putProperty(propertyElement.getName(), propertyElement.getText())) {
               propertyElement = (Element)propertyIter.next();
            }
         }

         // The PK order comes from "pk", or from "<name>_col" when "pk" is absent.
         String ordemPK = instanciaElement.getAttributeValue("pk");
         if (ordemPK == null) {
            ordemPK = instanciaElement.getAttributeValue(this.nomeInstancia + "_col");
         }

         // A comma list such as "CODEMP,CODPROD" gives two PK fields in that order; a name without
         // field metadata adds a null entry.
         List<String> ordemPKList = Arrays.asList(ordemPK.split(","));
         this.camposPKMetadata = new ArrayList();
         Iterator ordemPKIter = ordemPKList.iterator();

         while(ordemPKIter.hasNext()) {
            String campoMetadataPK = (String)ordemPKIter.next();
            this.camposPKMetadata.add((SSCadastrosModeloInstaller.CampoMetadata)this.camposMetadata.get(campoMetadataPK));
         }

         // "ci" names the incremental field only when that field is among the described fields.
         String campoIncremental = instanciaElement.getAttributeValue("ci");
         if (campoIncremental != null && this.camposMetadata.containsKey(campoIncremental)) {
            this.campoIncrementalMetadata = (SSCadastrosModeloInstaller.CampoMetadata)this.camposMetadata.get(campoIncremental);
         }

         this.mascaraOrig = instanciaElement.getAttributeValue("m");
         // Looks up the instance in the dictionary to get its table name; nomeTabela stays null
         // when no row is found.
         Collection<DynamicVO> instanciaColVO = SSCadastrosModeloInstaller.this.dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[]{this.nomeInstancia}));
         DynamicVO instanciaVO;
         if (instanciaColVO.iterator().hasNext()) {
            instanciaVO = (DynamicVO)instanciaColVO.iterator().next();
            this.nomeTabela = instanciaVO.asString("NOMETAB");
         }

         // An entity with a mask parameter is treated as hierarchical; without one the numbering
         // is read from the table definition below.
         String mascaraDestParam = DataDictionaryUtils.getMaskParameterByEntity(this.nomeInstancia);
         this.hierarquico = false;
         if (mascaraDestParam != null) {
            this.hierarquico = true;
            this.mascaraDest = (String)MGECoreParameter.getParameter(mascaraDestParam, 0);
            this.ultimosNumMap = new HashMap();
            // Hierarchical handling needs the table name, so an instance missing from the
            // dictionary stops the installation here.
            if (this.nomeTabela == null) {
               throw new MGEModelException("A Instância (" + this.nomeInstancia + ") não existe no sistema.");
            }

            instanciaVO = (DynamicVO)instanciaColVO.iterator().next();
            this.nomeTabela = instanciaVO.asString("NOMETAB");
            // The parent-reference field is the table's field whose name ends in "PAI".
            String nomeCampoPai = this.getNomeCampoPai(this.nomeTabela, SSCadastrosModeloInstaller.this.dwfFacade.getJdbcWrapper());
            this.campoPaiMetadata = (SSCadastrosModeloInstaller.CampoMetadata)this.camposMetadata.get(nomeCampoPai);
            StringBuilder whereMaxHieSB = new StringBuilder();
            // Without an incremental field the first PK field of type "Number" in PK order is
            // used; the labelled block leaves the loop without a match and keeps the field null.
            if (this.campoIncrementalMetadata == null) {
               // Sem campo incremental informado, usa o primeiro campo numérico da PK
               Iterator camposPKIter = this.camposPKMetadata.iterator();

               label94: {
                  SSCadastrosModeloInstaller.CampoMetadata campoMetadata;
                  do {
                     if (!camposPKIter.hasNext()) {
                        break label94;
                     }

                     campoMetadata = (SSCadastrosModeloInstaller.CampoMetadata)camposPKIter.next();
                  } while(!"Number".equals(campoMetadata.getTipo()));

                  this.campoIncrementalMetadata = campoMetadata;
               }
            }

            String nomeCampoAutoInc = this.campoIncrementalMetadata.getNomeCampo();
            // The finder picks the grade-1 row whose code equals the highest grade-1 code in the
            // table, for example 3000 when the top-level codes are 1000, 2000 and 3000.
            whereMaxHieSB.append("this." + nomeCampoAutoInc + " = (SELECT MAX(REF." + nomeCampoAutoInc + ") ");
            whereMaxHieSB.append("\t\t\t\t FROM  " + this.nomeTabela + " REF ");
            whereMaxHieSB.append("\t\t\t\t WHERE REF.GRAU = 1 )");
            FinderWrapper finder = new FinderWrapper(this.nomeInstanciaPaiDD, whereMaxHieSB.toString());
            Collection<DynamicVO> entidadeHieMaxColVO = SSCadastrosModeloInstaller.this.dwfFacade.findByDynamicFinderAsVO(finder);
            BigDecimal nuPD;
            if (entidadeHieMaxColVO.size() > 0) {
               // New grade-1 codes continue after this highest existing code.
               this.ultimoNum = ((DynamicVO)entidadeHieMaxColVO.iterator().next()).asBigDecimal(nomeCampoAutoInc);
            } else {
               // Sem registros de grau 1 no destino: adota a máscara de origem se for diferente
               if (!SSInstallerExporterHelper.comparaMascaras(this.mascaraOrig, this.mascaraDest)) {
                  // The system parameter row is keyed by the mask parameter name and sequence 0;
                  // its TEXTO takes the origin mask, so codes built here follow the template's
                  // layout.
                  nuPD = new BigDecimal("0");
                  PersistentLocalEntity mascEntity = SSCadastrosModeloInstaller.this.dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{mascaraDestParam, nuPD});
                  DynamicVO mascVO = (DynamicVO)mascEntity.getValueObject();
                  mascVO.setProperty("TEXTO", this.mascaraOrig);
                  mascEntity.setValueObject(mascVO);
                  this.mascaraDest = this.mascaraOrig;
               }

               // With no grade-1 rows, numbering starts from zero.
               this.ultimoNum = BigDecimal.ZERO;
            }

            // Built after any mask change above, so it always reflects the mask in effect for this
            // run.
            this.mask = BuilderHierarqUtil.buildMascara(this.mascaraDest);
         } else {
            // Finds the dictionary field set as the table's numbering field when its numbering
            // type is not 'M'.
            FinderWrapper finder = new FinderWrapper("Campo", "this.NUCAMPO = (SELECT NUCAMPONUMERACAO FROM TDDTAB WHERE TIPONUMERACAO <> 'M' AND NOMETAB = (SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?))", new Object[]{this.nomeInstancia});
            Collection<DynamicVO> campoNumeracaoCol = SSCadastrosModeloInstaller.this.dwfFacade.findByDynamicFinderAsVO(finder);
            if (campoNumeracaoCol.isEmpty()) {
               // No such field means manual numbering: the installer assigns numbers itself,
               // continuing after the current maximum of the incremental field.
               this.numeracaoManual = true;
               this.ultimoNum = this.getUltimoNumero(SSCadastrosModeloInstaller.this.dwfFacade.getJdbcWrapper());
            } else {
               DynamicVO campoNumeracaoVO = (DynamicVO)campoNumeracaoCol.iterator().next();
               String nomeCampoNumeracao = campoNumeracaoVO.asString("NOMECAMPO");
               // The numbering field replaces any "ci" choice; persisteCampos leaves its value
               // unset in this mode, so the template value is not copied.
               this.campoIncrementalMetadata = (SSCadastrosModeloInstaller.CampoMetadata)this.camposMetadata.get(nomeCampoNumeracao);
            }
         }

         // Campos do mesmo grupo são combinados com AND; grupos distintos com OR
         StringBuffer whereCamposUnicos = new StringBuffer();

         String nomeCampo;
         String tipo;
         Iterator iter2 = this.gruposCamposUnicosMetadata.entrySet().iterator();

         while(iter2.hasNext()) {
            Map.Entry entry = (Map.Entry)iter2.next();
            String grupoUnicidade = (String)entry.getKey();
            List<SSCadastrosModeloInstaller.CampoMetadata> camposUnicosDoGrupo = (List)entry.getValue();
            whereCamposUnicos.append(" ( ");
            Iterator<SSCadastrosModeloInstaller.CampoMetadata> camposUnicosMetadataIter = camposUnicosDoGrupo.iterator();

            while(camposUnicosMetadataIter.hasNext()) {
               SSCadastrosModeloInstaller.CampoMetadata campoUnicoMetadata = (SSCadastrosModeloInstaller.CampoMetadata)camposUnicosMetadataIter.next();
               nomeCampo = campoUnicoMetadata.getNomeCampo();
               tipo = campoUnicoMetadata.getTipo();
               // Text fields compare trimmed and case-insensitively; "Number" and "Timestamp"
               // fields compare exactly.
               if (!"Number".equals(tipo) && !"Timestamp".equals(tipo)) {
                  whereCamposUnicos.append("Trim(ignoreCase(this." + nomeCampo + "))").append(" = Trim(ignoreCase(?)) ");
               } else {
                  whereCamposUnicos.append("this." + nomeCampo + " = ? ");
               }

               if (camposUnicosMetadataIter.hasNext()) {
                  whereCamposUnicos.append(" AND ");
               }
            }

            whereCamposUnicos.append(" ) ");
            if (iter2.hasNext()) {
               // With groups "1" = {CNPJ} and "2" = {NOME, UF} the clause reads "( CNPJ = ? ) OR (
               // NOME = ? AND UF = ? )" in its trimmed, case-insensitive form. persisteCampos
               // walks the same unchanged map to bind values, so the parameter order matches.
               whereCamposUnicos.append(" OR ");
            }
         }

         // An instance without unique fields keeps null here, and persisteCampos never reads it in
         // that case.
         this.whereCamposUnicos = whereCamposUnicos.toString().isEmpty() ? null : whereCamposUnicos.toString();
      }

      /**
       * Returns null when there is no incremental field, the cached ultimoNum when one is already
       * set, and otherwise the column's MAX, with zero when the table is empty or the maximum is
       * null. The JDBC session is closed in the finally block on every path.
       */
      private BigDecimal getUltimoNumero(JdbcWrapper jdbc) throws Exception {
         try {
            jdbc.openSession();
            if (this.campoIncrementalMetadata == null) {
               return null;
            }

            String nomeCampoIncremental = this.campoIncrementalMetadata.getNomeCampo();
            PreparedStatement pstm = jdbc.getPreparedStatement("SELECT MAX(" + nomeCampoIncremental + ") FROM " + this.nomeTabela);
            if (this.ultimoNum == null) {
               ResultSet rset = pstm.executeQuery();
               if (rset.next()) {
                  BigDecimal maior = rset.getBigDecimal(1);
                  return maior == null ? BigDecimal.ZERO : maior;
               }

               return BigDecimal.ZERO;
            }

            return this.ultimoNum;
         } finally {
            jdbc.closeSession();
         }
      }

      /**
       * Returns the first field of the table, compared in upper case, whose name ends in "PAI",
       * and throws when there is none.
       */
      private String getNomeCampoPai(String tabela, JdbcWrapper jdbc) throws Exception {
         try {
            jdbc.openSession();
            PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = ? AND UPPER(NOMECAMPO) LIKE '%PAI'");
            pstm.setString(1, tabela.toUpperCase());
            ResultSet rset = pstm.executeQuery();
            if (!rset.next()) {
               throw new Exception("Erro interno: Não foi encontrado campo de referência ao registro pai para a tabela '" + tabela + "'.");
            }

            return rset.getString(1);
         } finally {
            jdbc.closeSession();
         }
      }

      public Boolean isNumeracaoManual() {
         return this.numeracaoManual;
      }

      public String getNomeInstancia() {
         return this.nomeInstancia;
      }

      public Map<String, SSCadastrosModeloInstaller.CampoMetadata> getCamposMetadata() {
         return this.camposMetadata;
      }

      public SSCadastrosModeloInstaller.CampoMetadata getCampoIncrementalMetadata() {
         return this.campoIncrementalMetadata;
      }

      /**
       * Adds one and returns the new value; starting from a maximum of 41, the first insert gets
       * 42 and the next 43. ultimoNum must already be set.
       */
      public BigDecimal incUltimoNum() {
         this.ultimoNum = this.ultimoNum.add(BigDecimal.ONE);
         return this.ultimoNum;
      }

      public BigDecimal getUltimoNum() {
         return this.ultimoNum;
      }

      /**
       * Synchronized, unlike the other accessors of ultimoNum.
       */
      public synchronized void setUltimoNum(BigDecimal ultimoNum) {
         this.ultimoNum = ultimoNum;
      }

      /**
       * Equal when the other object's instance name equals this one; a null name on the other side
       * gives false.
       */
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (obj != null && obj.getClass() == this.getClass()) {
            SSCadastrosModeloInstaller.InstanciaMetadata comparada = (SSCadastrosModeloInstaller.InstanciaMetadata)obj;
            if (comparada.getNomeInstancia() == null) {
               return false;
            } else {
               return comparada.getNomeInstancia().equals(this.nomeInstancia);
            }
         } else {
            return false;
         }
      }

      public SSCadastrosModeloInstaller.CampoMetadata getCampoPaiMetadata() {
         return this.campoPaiMetadata;
      }

      public int[] getMask() {
         return this.mask;
      }

      public Map<BigDecimal, BigDecimal> getUltimosNumMap() {
         return this.ultimosNumMap;
      }
   }

   /**
    * One parsed instance element: the metadata shared by its name and the entities listed in its
    * "e" children.
    */
   private class Instancia {
      private SSCadastrosModeloInstaller.InstanciaMetadata instanciaMetadata;
      private List<SSCadastrosModeloInstaller.Entidade> entidades;

      public Instancia(Element instanciaElement) throws Exception {
         String nome = instanciaElement.getAttributeValue("n");
         // The metadata cache is keyed by the raw "n" attribute.
         this.instanciaMetadata = (SSCadastrosModeloInstaller.InstanciaMetadata)SSCadastrosModeloInstaller.this.instanciasMetadata.get(nome);
         if (this.instanciaMetadata == null) {
            JapeSession jsession = JapeSession.getCurrentSession();
            // Insertion events for this name are ignored when the session property
            // SS_IGNORE_INSERTION is "true" or the name is in the listed set. This runs only when
            // the metadata is not yet cached.
            if ("true".equals(JapeSession.getProperty("SS_IGNORE_INSERTION")) || "Bairro-CEP-Cidade-Endereco-UnidadeFederativa-Pais".indexOf(nome) > -1) {
               jsession.ignoreInsertionEntityEvents(nome);
            }

            this.instanciaMetadata = SSCadastrosModeloInstaller.this.new InstanciaMetadata(instanciaElement);
            SSCadastrosModeloInstaller.this.instanciasMetadata.put(nome, this.instanciaMetadata);
         }

         this.entidades = new ArrayList();
         List<Element> entidadesElemetList = instanciaElement.getChildren("e");

         Element entidadeElement;
         // Each "e" child becomes an EntidadeHierarquica when the instance is hierarchical and a
         // plain Entidade otherwise; the add runs in the loop's update part.
         for(Iterator entidadesIter = entidadesElemetList.iterator(); entidadesIter.hasNext(); this.entidades.add(this.instanciaMetadata.hierarquico ? SSCadastrosModeloInstaller.this.new EntidadeHierarquica(entidadeElement, this) : SSCadastrosModeloInstaller.this.new Entidade(entidadeElement, this))) {
            entidadeElement = (Element)entidadesIter.next();
         }

      }

      /**
       * Persists the entities in document order and returns them; each persiste call returns the
       * entity itself.
       */
      public List<SSCadastrosModeloInstaller.Entidade> persiste() throws Exception {
         List<SSCadastrosModeloInstaller.Entidade> entidades = new ArrayList();
         Iterator entidadesIter = this.entidades.iterator();

         while(entidadesIter.hasNext()) {
            SSCadastrosModeloInstaller.Entidade entidade = (SSCadastrosModeloInstaller.Entidade)entidadesIter.next();
            entidades.add(entidade.persiste());
         }

         return entidades;
      }

      public List<SSCadastrosModeloInstaller.Entidade> getEntidades() {
         return this.entidades;
      }
   }

   /**
    * Link from an origin instance to a nested destination instance, pairing origin fields with
    * destination fields and carrying the link type from "tl".
    */
   private class Ligacao {
      private SSCadastrosModeloInstaller.Instancia instanciaOrig;
      private SSCadastrosModeloInstaller.Instancia instanciaDest;
      private Map<SSCadastrosModeloInstaller.CampoMetadata, SSCadastrosModeloInstaller.CampoMetadata> camposOrigDest;
      private String tipo;

      public Ligacao(SSCadastrosModeloInstaller.Instancia instanciaOrig, SSCadastrosModeloInstaller.Instancia instanciaDest, Element instanciaDestElement) {
         this.instanciaOrig = instanciaOrig;
         this.instanciaDest = instanciaDest;
         this.camposOrigDest = new HashMap();
         // The destination element lists the field names of both sides in "<origin name>_col" and
         // "<destination name>_col", comma separated and aligned by position.
         String camposLigOrig = instanciaDestElement.getAttributeValue(instanciaOrig.instanciaMetadata.getNomeInstancia() + "_col");
         String camposLigDest = instanciaDestElement.getAttributeValue(instanciaDest.instanciaMetadata.getNomeInstancia() + "_col");
         this.tipo = instanciaDestElement.getAttributeValue("tl");
         List<String> camposLigOrigList = Arrays.asList(camposLigOrig.split(","));
         List<String> camposLigDestList = Arrays.asList(camposLigDest.split(","));
         Iterator<String> camposLigOrigIter = camposLigOrigList.iterator();
         Iterator<String> camposLigDestIter = camposLigDestList.iterator();

         // Pairs by position and stops when the destination list ends, so "CODEMP,CODPROD" with
         // "EMP,PROD" gives CODEMP to EMP and CODPROD to PROD. The origin list must be at least as
         // long.
         while(camposLigDestIter.hasNext()) {
            String campoOrig = (String)camposLigOrigIter.next();
            String campoDest = (String)camposLigDestIter.next();
            // A field name without metadata yields a null key or value in the map.
            this.camposOrigDest.put((SSCadastrosModeloInstaller.CampoMetadata)this.instanciaOrig.instanciaMetadata.getCamposMetadata().get(campoOrig), (SSCadastrosModeloInstaller.CampoMetadata)this.instanciaDest.instanciaMetadata.getCamposMetadata().get(campoDest));
         }

      }

      public SSCadastrosModeloInstaller.Instancia getInstanciaOrig() {
         return this.instanciaOrig;
      }

      public SSCadastrosModeloInstaller.Instancia getInstanciaDest() {
         return this.instanciaDest;
      }

      public Map<SSCadastrosModeloInstaller.CampoMetadata, SSCadastrosModeloInstaller.CampoMetadata> getCamposOrigDest() {
         return this.camposOrigDest;
      }

      /**
       * Equal when both the origin and the destination instances are equal; a null side on the
       * other object gives false.
       */
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (obj != null && obj.getClass() == this.getClass()) {
            SSCadastrosModeloInstaller.Ligacao comparada = (SSCadastrosModeloInstaller.Ligacao)obj;
            if (comparada.getInstanciaDest() != null && comparada.getInstanciaOrig() != null) {
               return comparada.getInstanciaDest().equals(this.instanciaDest) && comparada.getInstanciaOrig().equals(this.instanciaOrig);
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * One entity of an instance: its field values, its old PK string, its links to nested instances
    * and, once persisted, possibly the entity handle.
    */
   private class Entidade {
      private SSCadastrosModeloInstaller.Instancia instancia;
      private Map<String, SSCadastrosModeloInstaller.Campo> campos;
      protected List<SSCadastrosModeloInstaller.Campo> camposPK;
      protected String oldPK;
      private Map<String, SSCadastrosModeloInstaller.Ligacao> ligacoes;
      private List<SSCadastrosModeloInstaller.Ligacao> ligacoesOneToMany;
      private List<SSCadastrosModeloInstaller.Ligacao> ligacoesOneToOne;
      private PersistentLocalEntity entity;
      /**
       * Starts true and turns false when persisteCampos reuses an existing row found through
       * unique fields.
       */
      private boolean foiInseridoNaInstalacao = true;

      public Entidade(Element entidadeElement, SSCadastrosModeloInstaller.Instancia instancia) throws Exception {
         this.instancia = instancia;
         // The "i" children are nested link instances; they are copied and then removed so the
         // remaining children are only field elements.
         List<Element> entidadesElementList = new ArrayList(entidadeElement.getChildren("i"));
         entidadeElement.removeChildren("i");
         List<Element> camposElementList = entidadeElement.getChildren();
         this.campos = new HashMap();
         Iterator camposElementIter = camposElementList.iterator();

         while(camposElementIter.hasNext()) {
            Element campoElement = (Element)camposElementIter.next();
            String nomeCampo = campoElement.getName();
            // Metadata is looked up by the element name; a field not described in "f" gets null
            // metadata.
            this.campos.put(nomeCampo, SSCadastrosModeloInstaller.this.new Campo((SSCadastrosModeloInstaller.CampoMetadata)this.instancia.instanciaMetadata.getCamposMetadata().get(nomeCampo), campoElement.getText(), this));
         }

         this.camposPK = new ArrayList();
         StringBuilder oldPKsb = new StringBuilder();
         Iterator iter = this.instancia.instanciaMetadata.camposPKMetadata.iterator();

         while(iter.hasNext()) {
            SSCadastrosModeloInstaller.CampoMetadata campoPKMetadata = (SSCadastrosModeloInstaller.CampoMetadata)iter.next();
            this.camposPK.add(this.campos.get(campoPKMetadata.getNomeCampo()));
            // An entity with no field elements keeps an empty old PK.
            if (!this.campos.isEmpty()) {
               oldPKsb.append(this.campos.get(campoPKMetadata.getNomeCampo()).getConteudo());
               oldPKsb.append("|");
            }
         }

         // PK contents in PK order, each followed by "|"; PK values "1" and "ABC" give "1|ABC|".
         // It is the key under which this entity is registered in entidadesInstaladas.
         this.oldPK = oldPKsb.toString();
         this.ligacoes = new HashMap();
         this.ligacoesOneToOne = new ArrayList();
         this.ligacoesOneToMany = new ArrayList();
         iter = entidadesElementList.iterator();

         while(iter.hasNext()) {
            Element instanciaElement = (Element)iter.next();
            SSCadastrosModeloInstaller.Instancia instanciaDest = null;
            // A nested instance with its own entities is parsed fresh for this entity.
            if (instanciaElement.getChildren("e").size() > 0) {
               instanciaDest = SSCadastrosModeloInstaller.this.new Instancia(instanciaElement);
            } else {
               // Instâncias sem entidades são compartilhadas por nome
               String nome = instanciaElement.getAttributeValue("n");
               // A nested instance without entities is shared by name, so many entities link to
               // the same object.
               instanciaDest = (SSCadastrosModeloInstaller.Instancia)SSCadastrosModeloInstaller.this.instanciasSemEntidades.get(nome);
               if (instanciaDest == null) {
                  instanciaDest = SSCadastrosModeloInstaller.this.new Instancia(instanciaElement);
                  SSCadastrosModeloInstaller.this.instanciasSemEntidades.put(nome, instanciaDest);
               }
            }

            SSCadastrosModeloInstaller.Ligacao ligacao = SSCadastrosModeloInstaller.this.new Ligacao(instancia, (SSCadastrosModeloInstaller.Instancia)instanciaDest, instanciaElement);
            // Links are keyed by destination name, so one link per destination instance is kept in
            // this map.
            this.ligacoes.put(((SSCadastrosModeloInstaller.Instancia)instanciaDest).instanciaMetadata.getNomeInstancia(), ligacao);
            // Only the two recognized types are persisted; any other "tl" value stays in the
            // ligacoes map only.
            if ("ONE_TO_ONE_RELATION".equals(ligacao.tipo)) {
               this.ligacoesOneToOne.add(ligacao);
            } else if ("ONE_TO_MANY_RELATION".equals(ligacao.tipo)) {
               this.ligacoesOneToMany.add(ligacao);
            }
         }

      }

      /**
       * An entity without fields writes nothing. The order matters: one-to-one targets must exist
       * first so their keys fill this entity's link fields, and one-to-many children need this
       * entity's final keys.
       */
      public SSCadastrosModeloInstaller.Entidade persiste() throws Exception {
         if (!this.campos.isEmpty()) {
            this.persisteOneToOne();
            this.persisteCampos();
            this.persiteOneToMany();
         }

         return this;
      }

      /**
       * Persists each one-to-one destination and copies its field values into this entity's link
       * fields. Values that cannot be taken that way are resolved through entities installed
       * earlier in the run.
       */
      public void persisteOneToOne() throws Exception {
         Iterator ligacoesIter = this.ligacoesOneToOne.iterator();

         while(ligacoesIter.hasNext()) {
            SSCadastrosModeloInstaller.Ligacao ligacao = (SSCadastrosModeloInstaller.Ligacao)ligacoesIter.next();
            List<SSCadastrosModeloInstaller.Entidade> entidadeOneToOneList = ligacao.getInstanciaDest().persiste();
            SSCadastrosModeloInstaller.Entidade entidadeOneToOne = null;
            if (entidadeOneToOneList.size() > 0) {
               // Only the first persisted destination entity is used.
               entidadeOneToOne = (SSCadastrosModeloInstaller.Entidade)entidadeOneToOneList.get(0);
            }

            StringBuffer buffPksOldEntidade = new StringBuffer();
            Iterator iter2 = ligacao.getCamposOrigDest().entrySet().iterator();

            Map.Entry entry;
            SSCadastrosModeloInstaller.CampoMetadata campoMetadataOrig;
            SSCadastrosModeloInstaller.CampoMetadata campoMetadataDest;
            while(iter2.hasNext()) {
               entry = (Map.Entry)iter2.next();
               campoMetadataOrig = (SSCadastrosModeloInstaller.CampoMetadata)entry.getKey();
               campoMetadataDest = (SSCadastrosModeloInstaller.CampoMetadata)entry.getValue();
               if (entidadeOneToOne != null && entidadeOneToOne.getCampos().get(campoMetadataDest.getNomeCampo()) != null) {
                  // Pairs whose origin field has no metadata are skipped.
                  if (campoMetadataOrig != null) {
                     ((SSCadastrosModeloInstaller.Campo)this.campos.get(campoMetadataOrig.getNomeCampo())).setConteudo(((SSCadastrosModeloInstaller.Campo)entidadeOneToOne.getCampos().get(campoMetadataDest.getNomeCampo())).getConteudo());
                  }
               } else {
                  // Unresolved origin values are joined with "|", the same layout as the old PK;
                  // an unresolved value "15" gives "15|".
                  buffPksOldEntidade.append(((SSCadastrosModeloInstaller.Campo)this.campos.get(campoMetadataOrig.getNomeCampo())).getConteudo()).append("|");
               }
            }

            // Campos não resolvidos: busca a entidade já instalada pela PK antiga (completa ou prefixo)
            String pksOldEntidade = buffPksOldEntidade.toString();
            if (!pksOldEntidade.isEmpty()) {
               // Installed entities are looked up under the destination's parent entity name.
               Map<String, SSCadastrosModeloInstaller.Entidade> entidadesOldNew = (Map)SSCadastrosModeloInstaller.this.entidadesInstaladas.get(ligacao.getInstanciaDest().instanciaMetadata.nomeInstanciaPaiDD);
               if (entidadesOldNew != null) {
                  entidadeOneToOne = (SSCadastrosModeloInstaller.Entidade)entidadesOldNew.get(pksOldEntidade);
                  if (entidadeOneToOne == null) {
                     // Without an exact match, the first installed key that starts with the
                     // partial key is taken, so "15|" can match "15|3|"; with several candidates
                     // the HashMap iteration order decides.
                     Iterator pksIter = entidadesOldNew.keySet().iterator();

                     while(pksIter.hasNext()) {
                        String pkInteira = (String)pksIter.next();
                        if (pkInteira.startsWith(pksOldEntidade)) {
                           pksOldEntidade = pkInteira;
                           break;
                        }
                     }

                     entidadeOneToOne = (SSCadastrosModeloInstaller.Entidade)entidadesOldNew.get(pksOldEntidade);
                  }

                  // Copies every destination field present on the matched entity into the origin
                  // link fields.
                  iter2 = ligacao.getCamposOrigDest().entrySet().iterator();

                  while(iter2.hasNext()) {
                     entry = (Map.Entry)iter2.next();
                     campoMetadataOrig = (SSCadastrosModeloInstaller.CampoMetadata)entry.getKey();
                     campoMetadataDest = (SSCadastrosModeloInstaller.CampoMetadata)entry.getValue();
                     if (entidadeOneToOne.getCampos().get(campoMetadataDest.getNomeCampo()) != null && campoMetadataOrig != null) {
                        ((SSCadastrosModeloInstaller.Campo)this.campos.get(campoMetadataOrig.getNomeCampo())).setConteudo(((SSCadastrosModeloInstaller.Campo)entidadeOneToOne.getCampos().get(campoMetadataDest.getNomeCampo())).getConteudo());
                     }
                  }
               }
            }
         }

      }

      /**
       * Has three paths: an entity already registered under this old PK is updated, a row matched
       * by unique fields is reused, and otherwise a new row is inserted. The last two end by
       * registering this entity under its old PK.
       */
      public void persisteCampos() throws Exception {
         Map<String, SSCadastrosModeloInstaller.Entidade> entidadesOldNew = (Map)SSCadastrosModeloInstaller.this.entidadesInstaladas.get(this.instancia.instanciaMetadata.nomeInstanciaPaiDD);
         if (entidadesOldNew != null) {
            SSCadastrosModeloInstaller.Entidade entidadePresenteBD = (SSCadastrosModeloInstaller.Entidade)entidadesOldNew.get(this.oldPK);
            // Entity already handled in this run: the update path below returns early and does not
            // re-register this object.
            if (entidadePresenteBD != null) {
               // Entidade já processada nesta instalação: apenas atualiza os campos
               PersistentLocalEntity voEntidadePresenteDB = entidadePresenteBD.entity;
               // Only an entity that was inserted by this run and kept its handle is updated; one
               // that reused an existing row is left as it is.
               if (voEntidadePresenteDB != null && entidadePresenteBD.foiInseridoNaInstalacao) {
                  this.entity = voEntidadePresenteDB;
                  Iterator camposPKIter = this.camposPK.iterator();

                  while(camposPKIter.hasNext()) {
                     SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)camposPKIter.next();
                     // Takes the new PK values of the earlier entity, so links and children see
                     // the destination keys.
                     campo.setConteudo(((SSCadastrosModeloInstaller.Campo)entidadePresenteBD.campos.get(campo.campoMetadata.nomeCampo)).conteudo);
                  }

                  DynamicVO entidadeVO = (DynamicVO)this.entity.getValueObject();
                  Iterator iter2 = this.campos.entrySet().iterator();

                  while(iter2.hasNext()) {
                     Map.Entry entry = (Map.Entry)iter2.next();
                     String nomeCampo = (String)entry.getKey();
                     SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)entry.getValue();
                     String conteudoCampo = campo.getConteudo();
                     // PK fields and empty contents are skipped, so a blank template value never
                     // clears a stored one.
                     if (!this.instancia.instanciaMetadata.camposPKMetadata.contains(campo.campoMetadata) && StringUtils.getEmptyAsNull(campo.getConteudo()) != null) {
                        if ("Number".equals(campo.getCampoMetadata().getTipo())) {
                           // Number contents are parsed as BigDecimal, so "12.50" is stored as
                           // 12.50.
                           entidadeVO.setProperty(nomeCampo, new BigDecimal(conteudoCampo));
                        } else if ("Timestamp".equals(campo.getCampoMetadata().getTipo())) {
                           Object conteudoCampoTemp = conteudoCampo;

                           try {
                              // Timestamp contents must use the pattern "dd/MM/yyyy HH:mm:ss.SSS";
                              // when parsing fails the raw string is set instead.
                              conteudoCampoTemp = TimeUtils.toTimestamp(conteudoCampo.toString(), "dd/MM/yyyy HH:mm:ss.SSS");
                           } catch (Exception ignore) {
                              conteudoCampoTemp = conteudoCampo;
                           }

                           entidadeVO.setProperty(nomeCampo, conteudoCampoTemp);
                        } else {
                           entidadeVO.setProperty(nomeCampo, conteudoCampo);
                        }
                     }
                  }

                  long antesUpdate = (new Date()).getTime();
                  // Writing the value object back performs the update; its duration adds to
                  // tempoUpdates.
                  this.entity.setValueObject(entidadeVO);
                  long depoisUpdate = (new Date()).getTime();
                  SSCadastrosModeloInstaller installer = SSCadastrosModeloInstaller.this;
                  installer.tempoUpdates += depoisUpdate - antesUpdate;
               }

               return;
            }
         } else {
            // First entity of this parent entity in the run: a new map is registered before the
            // insert so later entities can find it.
            entidadesOldNew = new HashMap();
            SSCadastrosModeloInstaller.this.entidadesInstaladas.put(this.instancia.instanciaMetadata.nomeInstanciaPaiDD, entidadesOldNew);
         }

         DynamicVO entidadeVO = null;
         List<Object> arrValoresCamposUnicos = new ArrayList();
         boolean entidadeHasCamposUnicos = false;
         // Collects the unique-field values group by group in the same map order used to build
         // whereCamposUnicos, so each value matches its placeholder.
         Iterator iter2 = this.instancia.instanciaMetadata.gruposCamposUnicosMetadata.entrySet().iterator();

         Iterator camposUnicosMetadataIter;
         SSCadastrosModeloInstaller.CampoMetadata campoUnicoMetadata;
         String nomeCampo;
         String tipo;
         Object conteudoCampoTemp;
         while(iter2.hasNext()) {
            Map.Entry entry = (Map.Entry)iter2.next();
            String grupoUnicidade = (String)entry.getKey();
            List<SSCadastrosModeloInstaller.CampoMetadata> camposUnicosDoGrupo = (List)entry.getValue();
            camposUnicosMetadataIter = ((List)camposUnicosDoGrupo).iterator();

            while(camposUnicosMetadataIter.hasNext()) {
               entidadeHasCamposUnicos = true;
               campoUnicoMetadata = (SSCadastrosModeloInstaller.CampoMetadata)camposUnicosMetadataIter.next();
               nomeCampo = campoUnicoMetadata.getNomeCampo();
               tipo = campoUnicoMetadata.getTipo();
               Object conteudoCampo = ((SSCadastrosModeloInstaller.Campo)this.campos.get(nomeCampo)).getConteudo();
               conteudoCampoTemp = conteudoCampo;

               // Valores em formato de data viram Timestamp; os demais seguem como texto
               try {
                  // Values that parse with the timestamp pattern are bound as Timestamp; any other
                  // value stays a String, whatever the field type.
                  conteudoCampo = TimeUtils.toTimestamp(conteudoCampo.toString(), "dd/MM/yyyy HH:mm:ss.SSS");
               } catch (Exception ignore) {
                  conteudoCampo = conteudoCampoTemp;
               }

               arrValoresCamposUnicos.add(conteudoCampo);
            }
         }

         boolean foundSameEntity = true;
         String nomeInstanciaPai = this.instancia.instanciaMetadata.nomeInstanciaPaiDD;
         PreparedStatement stmt;
         ResultSet rs;
         if (entidadeHasCamposUnicos) {
            // One statement per parent entity, created on the first lookup and reused for every
            // later entity of that entity.
            stmt = (PreparedStatement)SSCadastrosModeloInstaller.this.camposUnicosStatement.get(nomeInstanciaPai);
            String whereSB;
            if (stmt == null) {
               // Gera o SQL executável do finder uma única vez e reaproveita o statement por instância
               whereSB = this.instancia.instanciaMetadata.whereCamposUnicos.toString();
               List<String> tempValues = new ArrayList();
               Iterator valoresIter = arrValoresCamposUnicos.iterator();

               while(valoresIter.hasNext()) {
                  Object value = valoresIter.next();
                  // The placeholder "1" values only let the finder generate the SQL text; the real
                  // values are bound by fillParameters on each call.
                  tempValues.add("1");
               }

               FinderWrapper finder = new FinderWrapper(nomeInstanciaPai, whereSB.toString(), tempValues.toArray());
               finder.setMaxResults(-1);
               // With setBuildExecutableSql the finder produces the executable SQL command, which
               // is read back below and prepared.
               finder.setBuildExecutableSql(true);
               SSCadastrosModeloInstaller.this.dwfFacade.findByDynamicFinder(finder);
               JdbcWrapper jdbc = SSCadastrosModeloInstaller.this.dwfFacade.getJdbcWrapper();
               // The session is opened here so the prepared statement can be kept in
               // camposUnicosStatement for later lookups.
               jdbc.openSession();
               whereSB = ((EntityDAO.PlainExecutableSQLCommand)finder.getExecutableSqlCommand()).getSqlCommand();
               stmt = jdbc.getPreparedStatement(whereSB);
               SSCadastrosModeloInstaller.this.camposUnicosStatement.put(nomeInstanciaPai, stmt);
            }

            SSCadastrosModeloInstaller.fillParameters(stmt, arrValoresCamposUnicos);
            rs = stmt.executeQuery();
            // Only the first matching row is used, even when several rows match.
            if (rs.next()) {
               Object[] pksValues = new Object[this.instancia.instanciaMetadata.camposPKMetadata.size()];
               int i = 0;
               Iterator camposPKMetadataIter = this.instancia.instanciaMetadata.camposPKMetadata.iterator();

               while(camposPKMetadataIter.hasNext()) {
                  SSCadastrosModeloInstaller.CampoMetadata campoPk = (SSCadastrosModeloInstaller.CampoMetadata)camposPKMetadataIter.next();
                  // PK values are read by column name; a java.sql.Date is read again as a
                  // Timestamp so the key lookup gets the full value.
                  Object value = rs.getObject(campoPk.getNomeCampo());
                  if (value instanceof java.sql.Date) {
                     value = rs.getTimestamp(campoPk.getNomeCampo());
                  }

                  pksValues[i] = value;
                  ++i;
               }

               EntityPrimaryKey pk = new EntityPrimaryKey(pksValues);
               PersistentLocalEntity entidadeEncontrada = SSCadastrosModeloInstaller.this.dwfFacade.findEntityByPrimaryKey(nomeInstanciaPai, pk);
               // The handle is kept only under the auto-link flag; the update path of later
               // entities needs it.
               if (SSCadastrosModeloInstaller.this.algumaInstPossuiAutoLig) {
                  this.entity = entidadeEncontrada;
               }

               entidadeVO = (DynamicVO)entidadeEncontrada.getValueObject();
               this.foiInseridoNaInstalacao = false;
               Iterator camposPKIter = this.camposPK.iterator();

               while(camposPKIter.hasNext()) {
                  SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)camposPKIter.next();
                  // The template PK values are replaced by those of the existing row, so links and
                  // children point at it.
                  campo.setConteudo(new String(entidadeVO.getProperty(campo.getCampoMetadata().getNomeCampo()).toString()));
               }
            } else {
               foundSameEntity = false;
            }

            rs.close();
         }

         // Inserts when the instance has no unique fields or no row matched them.
         if (!entidadeHasCamposUnicos || entidadeHasCamposUnicos && !foundSameEntity) {
            entidadeVO = (DynamicVO)SSCadastrosModeloInstaller.this.defaultVOs.get(nomeInstanciaPai);
            if (entidadeVO == null) {
               entidadeVO = (DynamicVO)SSCadastrosModeloInstaller.this.dwfFacade.getDefaultValueObjectInstance(this.instancia.instanciaMetadata.nomeInstanciaPaiDD);
               SSCadastrosModeloInstaller.this.defaultVOs.put(nomeInstanciaPai, entidadeVO);
            } else {
               // A reused value object is cleaned so values from the previous insert do not carry
               // over.
               entidadeVO.clean();
            }

            Iterator iterCampos = this.campos.entrySet().iterator();

            while(iterCampos.hasNext()) {
               Map.Entry entry = (Map.Entry)iterCampos.next();
               nomeCampo = (String)entry.getKey();
               SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)entry.getValue();
               String conteudoCampo = campo.getConteudo();
               SSCadastrosModeloInstaller.CampoMetadata campoIncrementalMetadata = this.instancia.instanciaMetadata.getCampoIncrementalMetadata();
               String nomeCampoIncremental = campoIncrementalMetadata != null ? campoIncrementalMetadata.getNomeCampo() : null;
               // The incremental field gets the next manual number only in manual numbering;
               // otherwise its template value is not copied and the value object's default is
               // kept.
               if (nomeCampo.equals(nomeCampoIncremental)) {
                  if (this.getInstancia().instanciaMetadata.isNumeracaoManual()) {
                     entidadeVO.setProperty(nomeCampo, this.getInstancia().instanciaMetadata.incUltimoNum());
                  }
               } else if (StringUtils.getEmptyAsNull(campo.getConteudo()) != null) {
                  if ("Number".equals(campo.getCampoMetadata().getTipo())) {
                     entidadeVO.setProperty(nomeCampo, new BigDecimal(conteudoCampo));
                  } else if ("Timestamp".equals(campo.getCampoMetadata().getTipo())) {
                     conteudoCampoTemp = conteudoCampo;

                     try {
                        conteudoCampoTemp = TimeUtils.toTimestamp(conteudoCampo.toString(), "dd/MM/yyyy HH:mm:ss.SSS");
                     } catch (Exception ignore) {
                        conteudoCampoTemp = conteudoCampo;
                     }

                     entidadeVO.setProperty(nomeCampo, conteudoCampoTemp);
                  } else {
                     entidadeVO.setProperty(nomeCampo, conteudoCampo);
                  }
               }
            }

            long antesInsert = (new Date()).getTime();
            EntityDAO dao = SSCadastrosModeloInstaller.this.dwfFacade.getDAOInstance(nomeInstanciaPai);
            EntityInstance entityInstance = (EntityInstance)SSCadastrosModeloInstaller.this.defaultBMPs.get(nomeInstanciaPai);
            if (entityInstance == null) {
               entityInstance = new EntityInstance(dao);
               SSCadastrosModeloInstaller.this.defaultBMPs.put(nomeInstanciaPai, entityInstance);
            }

            // Inserts through the DAO with the cached EntityInstance and returns the key of the
            // new row.
            EntityPrimaryKey entityPk = dao.insertEntity(entityInstance, entidadeVO);
            if (SSCadastrosModeloInstaller.this.algumaInstPossuiAutoLig) {
               // The inserted row's handle is kept only under the auto-link flag, as for a found
               // row.
               this.entity = SSCadastrosModeloInstaller.this.dwfFacade.findEntityByPrimaryKey(nomeInstanciaPai, entityPk);
            }

            Iterator camposPKIter = this.camposPK.iterator();

            while(camposPKIter.hasNext()) {
               SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)camposPKIter.next();
               // Copies the keys of the inserted row into the PK fields; template key "7" might
               // become "1034", and children and links then use "1034".
               campo.setConteudo(new String(entidadeVO.getProperty(campo.getCampoMetadata().getNomeCampo()).toString()));
            }

            long depoisInsert = (new Date()).getTime();
            SSCadastrosModeloInstaller installer = SSCadastrosModeloInstaller.this;
            installer.tempoInserts += depoisInsert - antesInsert;
            // Records the instance name and the new primary key through the superclass.
            SSCadastrosModeloInstaller.this.logTemplateItem(this.instancia.instanciaMetadata.getNomeInstancia(), entidadeVO.getPrimaryKey().toString());
         }

         // Reused and inserted entities alike are registered under the template PK, so later
         // entries and links can find their destination keys.
         entidadesOldNew.put(this.oldPK, this);
      }

      /**
       * For each one-to-many link, each child entity receives this entity's final values in its
       * link fields and is then persisted, one child at a time.
       */
      public void persiteOneToMany() throws Exception {
         Iterator ligacoesIter = this.ligacoesOneToMany.iterator();

         while(ligacoesIter.hasNext()) {
            SSCadastrosModeloInstaller.Ligacao ligacao = (SSCadastrosModeloInstaller.Ligacao)ligacoesIter.next();
            List<SSCadastrosModeloInstaller.Entidade> entidadesOneToMany = ligacao.getInstanciaDest().getEntidades();
            Iterator entidadesIter = entidadesOneToMany.iterator();

            while(entidadesIter.hasNext()) {
               SSCadastrosModeloInstaller.Entidade entidadeOneToMany = (SSCadastrosModeloInstaller.Entidade)entidadesIter.next();
               Iterator iter2 = ligacao.getCamposOrigDest().entrySet().iterator();

               // Propaga os valores da entidade de origem para os campos de ligação do filho
               while(iter2.hasNext()) {
                  Map.Entry entry = (Map.Entry)iter2.next();
                  SSCadastrosModeloInstaller.CampoMetadata campoMetadataOrig = (SSCadastrosModeloInstaller.CampoMetadata)entry.getKey();
                  SSCadastrosModeloInstaller.CampoMetadata campoMetadataDest = (SSCadastrosModeloInstaller.CampoMetadata)entry.getValue();
                  ((SSCadastrosModeloInstaller.Campo)entidadeOneToMany.getCampos().get(campoMetadataDest.getNomeCampo())).setConteudo(((SSCadastrosModeloInstaller.Campo)this.getCampos().get(campoMetadataOrig.getNomeCampo())).getConteudo());
               }

               // The child persists its own one-to-one links, row and children, so a whole subtree
               // is written depth-first.
               entidadeOneToMany.persiste();
            }
         }

      }

      public SSCadastrosModeloInstaller.Instancia getInstancia() {
         return this.instancia;
      }

      public void setInstancia(SSCadastrosModeloInstaller.Instancia instancia) {
         this.instancia = instancia;
      }

      public Map<String, SSCadastrosModeloInstaller.Campo> getCampos() {
         return this.campos;
      }

      public void setCampos(Map<String, SSCadastrosModeloInstaller.Campo> campos) {
         this.campos = campos;
      }

      public void setCamposPK(List<SSCadastrosModeloInstaller.Campo> camposPK) {
         this.camposPK = camposPK;
      }

      public Map<String, SSCadastrosModeloInstaller.Ligacao> getLigacoes() {
         return this.ligacoes;
      }

      public void setLigacoes(Map<String, SSCadastrosModeloInstaller.Ligacao> ligacoes) {
         this.ligacoes = ligacoes;
      }

      public List<SSCadastrosModeloInstaller.Ligacao> getLigacoesOneToMany() {
         return this.ligacoesOneToMany;
      }

      public void setLigacoesOneToMany(List<SSCadastrosModeloInstaller.Ligacao> ligacoesOneToMany) {
         this.ligacoesOneToMany = ligacoesOneToMany;
      }

      public List<SSCadastrosModeloInstaller.Ligacao> getLigacoesOneToOne() {
         return this.ligacoesOneToOne;
      }

      public void setLigacoesOneToOne(List<SSCadastrosModeloInstaller.Ligacao> ligacoesOneToOne) {
         this.ligacoesOneToOne = ligacoesOneToOne;
      }

      /**
       * Equal when both PK field lists have the same size and each pair of Campo objects is equal
       * in order.
       */
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (obj != null && obj.getClass() == this.getClass()) {
            SSCadastrosModeloInstaller.Entidade comparado = (SSCadastrosModeloInstaller.Entidade)obj;
            List<SSCadastrosModeloInstaller.Campo> camposPKComparado = comparado.camposPK;
            if (camposPKComparado == null) {
               return false;
            } else if (camposPKComparado.size() != this.camposPK.size()) {
               return false;
            } else {
               Iterator<SSCadastrosModeloInstaller.Campo> camposPKComparadoIter = camposPKComparado.iterator();
               Iterator camposIter = this.camposPK.iterator();

               while(camposIter.hasNext()) {
                  SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)camposIter.next();
                  SSCadastrosModeloInstaller.Campo campoComparado = (SSCadastrosModeloInstaller.Campo)camposPKComparadoIter.next();
                  if (!campo.equals(campoComparado)) {
                     return false;
                  }
               }

               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * One field value of an entity: its metadata and its text content. The content is replaced when
    * links resolve or new keys are assigned.
    */
   private class Campo {
      private SSCadastrosModeloInstaller.CampoMetadata campoMetadata;
      private String conteudo;

      public Campo(SSCadastrosModeloInstaller.CampoMetadata campoMetadata, String conteudo, SSCadastrosModeloInstaller.Entidade entidade) {
         this.campoMetadata = campoMetadata;
         this.conteudo = conteudo;
      }

      public SSCadastrosModeloInstaller.CampoMetadata getCampoMetadata() {
         return this.campoMetadata;
      }

      public String getConteudo() {
         return this.conteudo;
      }

      public void setConteudo(String conteudo) {
         this.conteudo = conteudo;
      }

      /**
       * Equal when metadata and content match; when the other's content is null, equality depends
       * only on this content being null too.
       */
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (obj != null && obj.getClass() == this.getClass()) {
            SSCadastrosModeloInstaller.Campo comparado = (SSCadastrosModeloInstaller.Campo)obj;
            if (comparado.getCampoMetadata() == null) {
               return false;
            } else if (comparado.getConteudo() == null) {
               return this.conteudo == null;
            } else {
               return comparado.getCampoMetadata().equals(this.campoMetadata) && comparado.getConteudo().equals(this.conteudo);
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Entity of a hierarchical instance, whose codes are rebuilt from the destination mask instead
    * of being matched or reused. Parents must come before their children in the template so their
    * new codes are already mapped.
    */
   public class EntidadeHierarquica extends SSCadastrosModeloInstaller.Entidade {
      public EntidadeHierarquica(Element entidadeElement, SSCadastrosModeloInstaller.Instancia instancia) throws Exception {
         super(entidadeElement, instancia);
      }

      /**
       * Always creates a new row through the facade, with no unique-field check and no
       * registration in entidadesInstaladas.
       */
      public void persisteCampos() throws Exception {
         DynamicVO entidadeVO = (DynamicVO)SSCadastrosModeloInstaller.this.dwfFacade.getDefaultValueObjectInstance(this.getInstancia().instanciaMetadata.getNomeInstancia());
         // An entity whose incremental field content is "0" is skipped entirely.
         if (!"0".equals(((SSCadastrosModeloInstaller.Campo)this.getCampos().get(this.getInstancia().instanciaMetadata.getCampoIncrementalMetadata().getNomeCampo())).getConteudo())) {
            Iterator iter2 = this.getCampos().entrySet().iterator();

            while(iter2.hasNext()) {
               Map.Entry entry = (Map.Entry)iter2.next();
               String nomeCampo = (String)entry.getKey();
               SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)entry.getValue();
               String conteudoCampo = campo.getConteudo();
               if (this.getInstancia().instanciaMetadata.getCampoIncrementalMetadata().getNomeCampo().equals(nomeCampo)) {
                  // Gera o novo código conforme a máscara, mapeando código antigo -> novo
                  if ("1".equals(((SSCadastrosModeloInstaller.Campo)this.getCampos().get("GRAU")).getConteudo())) {
                     // A grade-1 code is built from the last grade-1 code at level 1 of the mask
                     // and becomes the new ultimoNum; the map then records template code to new
                     // code.
                     this.getInstancia().instanciaMetadata.setUltimoNum(new BigDecimal(SSInstallerExporterHelper.buildCodigo(this.getInstancia().instanciaMetadata.getMask(), 1, this.getInstancia().instanciaMetadata.getUltimoNum().toString())));
                     entidadeVO.setProperty(nomeCampo, this.getInstancia().instanciaMetadata.getUltimoNum());
                     this.getInstancia().instanciaMetadata.getUltimosNumMap().put(new BigDecimal(campo.getConteudo()), this.getInstancia().instanciaMetadata.getUltimoNum());
                  } else {
                     // Requires a GRAU field; its content is parsed as an int grade.
                     int grau = Integer.parseInt(((SSCadastrosModeloInstaller.Campo)this.getCampos().get("GRAU")).getConteudo());
                     BigDecimal oldPai = new BigDecimal(((SSCadastrosModeloInstaller.Campo)this.getCampos().get(this.getInstancia().instanciaMetadata.getCampoPaiMetadata().getNomeCampo())).getConteudo());
                     // The newest code assigned under the template parent: the parent's own new
                     // code for its first child, or the previous sibling's code afterwards.
                     String anterior = ((BigDecimal)this.getInstancia().instanciaMetadata.getUltimosNumMap().get(oldPai)).toString();
                     BigDecimal novoCod = new BigDecimal(SSInstallerExporterHelper.buildCodigo(this.getInstancia().instanciaMetadata.getMask(), grau, anterior));
                     // The parent entry now points at this code so the next sibling builds from
                     // it, and this entity's template code maps to it so its own children start
                     // from it.
                     this.getInstancia().instanciaMetadata.getUltimosNumMap().put(oldPai, novoCod);
                     this.getInstancia().instanciaMetadata.getUltimosNumMap().put(new BigDecimal(conteudoCampo), novoCod);
                     entidadeVO.setProperty(nomeCampo, novoCod);
                  }
               } else if (StringUtils.getEmptyAsNull(campo.getConteudo()) != null && !this.getInstancia().instanciaMetadata.getCampoPaiMetadata().getNomeCampo().equals(nomeCampo)) {
                  if ("Number".equals(campo.getCampoMetadata().getTipo())) {
                     entidadeVO.setProperty(nomeCampo, new BigDecimal(conteudoCampo));
                  } else {
                     entidadeVO.setProperty(nomeCampo, conteudoCampo);
                  }
               }
            }

            // Creates the row through the facade and logs its key through the superclass.
            SSCadastrosModeloInstaller.this.dwfFacade.createEntity(this.getInstancia().instanciaMetadata.getNomeInstancia(), entidadeVO);
            SSCadastrosModeloInstaller.this.logTemplateItem(this.getInstancia().instanciaMetadata.getNomeInstancia(), entidadeVO.getPrimaryKey().toString());
            Iterator camposPKIter = this.camposPK.iterator();

            while(camposPKIter.hasNext()) {
               SSCadastrosModeloInstaller.Campo campo = (SSCadastrosModeloInstaller.Campo)camposPKIter.next();
               // PK fields take the created row's values so links and children use the new keys.
               campo.setConteudo(entidadeVO.getProperty(campo.getCampoMetadata().getNomeCampo()).toString());
            }

         }
      }
   }

   /**
    * Description of one field read from its metadata element: the element name, the type in "t"
    * and the unique group in "u".
    */
   private class CampoMetadata {
      private String nomeCampo;
      private SSCadastrosModeloInstaller.InstanciaMetadata instanciaMetadata;
      private String tipo;
      private String unico;

      public CampoMetadata(Element fieldMetadata, SSCadastrosModeloInstaller.InstanciaMetadata instancia) {
         this.instanciaMetadata = instancia;
         this.nomeCampo = fieldMetadata.getName();
         this.tipo = fieldMetadata.getAttributeValue("t");
         this.unico = fieldMetadata.getAttributeValue("u");
      }

      public String getNomeCampo() {
         return this.nomeCampo;
      }

      public SSCadastrosModeloInstaller.InstanciaMetadata getInstanciaMetadata() {
         return this.instanciaMetadata;
      }

      public String getTipo() {
         return this.tipo;
      }

      public String getUnico() {
         return this.unico;
      }

      /**
       * Equal when the owning instance metadata and the field name both match; null values on the
       * other side give false.
       */
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         } else if (obj != null && obj.getClass() == this.getClass()) {
            SSCadastrosModeloInstaller.CampoMetadata comparado = (SSCadastrosModeloInstaller.CampoMetadata)obj;
            if (comparado.getInstanciaMetadata() != null && comparado.getNomeCampo() != null) {
               return comparado.getInstanciaMetadata().equals(this.instanciaMetadata) && comparado.getNomeCampo().equals(this.nomeCampo);
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Binds by runtime type: null as a null String, String, BigDecimal and Timestamp by their
    * setters, NullParameter as SQL NULL of its type, and anything else through setObject.
    */
   private static void setTypedSqlParameter(PreparedStatement pstm, int paramIndex, Object paramValue) throws Exception {
      if (paramValue == null) {
         pstm.setString(paramIndex, null);
      } else if (paramValue instanceof String) {
         pstm.setString(paramIndex, (String)paramValue);
      } else if (paramValue instanceof BigDecimal) {
         pstm.setBigDecimal(paramIndex, (BigDecimal)paramValue);
      } else if (paramValue instanceof Timestamp) {
         pstm.setTimestamp(paramIndex, (Timestamp)paramValue);
      } else if (paramValue instanceof NullParameter) {
         pstm.setNull(paramIndex, ((NullParameter)paramValue).getSQLType());
      } else {
         pstm.setObject(paramIndex, paramValue);
      }
   }

   /**
    * Binds the values at indexes starting from 1 in collection order and rethrows any failure as
    * an SQLException with the original cause attached.
    */
   private static void fillParameters(PreparedStatement pstm, Collection<Object> params) throws SQLException {
      int paramIndex = 1;

      try {
         Iterator paramsIter = params.iterator();

         while(paramsIter.hasNext()) {
            setTypedSqlParameter(pstm, paramIndex++, paramsIter.next());
         }
      } catch (Exception e) {
         SQLException error = new SQLException(e.getMessage());
         error.initCause(e);
         throw error;
      }
   }
}
