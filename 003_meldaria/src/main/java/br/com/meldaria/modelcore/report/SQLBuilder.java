package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.UnresolvedRootsRelationException;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ExpressionTokenizer;
import br.com.meldaria.modelcore.util.PathUtil;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

public class SQLBuilder implements Serializable {
  
  // AliasEntry para o nó raiz do grafo de alias
  private AliasEntry rootAlias;

  // Guarda refêrencia aos metadados do modelo.
  private DesignMetadata metadata;

  // Conexão JDBC
  private JdbcWrapper jdbcWrapper;

  // Lista de parâmtros do SQL final.
  private List parametersList;

  // Lista de tokens de campos de expressão de critério de usuário
  private List userCriteriaFieldTokens;
  
  // Lista de tokens de parametros de expressão de critério de usuário
  private List userCriteriaParameterTokens;
  
  // Lista de Aliases (key = Path-id --> value = AliasEntry)
  private Map aliases;

  // Lista de aliases por instâncias (key = instancia-id --> value = qtdade)
  private Map aliasesByInstanceId;
  
  // Lista de FieldBag's por raiz (key = instancia-id --> value = List)
  private Map fieldBagsByRootId;
  
  // Lista de nós de path
  private Map pathNodes;
  
  // Lista de paths conforme troca dos mesmos
  private Map replacedPaths; 
  
  // String SQL da lista de campos.
  private String fieldListFragment;
  
  // String SQL do critério de instância
  private String instanceCriteriaFragment;
  
  // String SQL do criterio de ligação
  private String relationCriteriaFragment;

  // String SQL da relação de tabelas
  private String relationFragment;
  
  // String SQL do critério do usuário.
  private String userCriteriaFragment;
  
  /**
   * Constrói SQLBuilder do modelo especificado.
   * 
   * @param metadata O modelo.
   */
  public SQLBuilder(DesignMetadata metadata) {
    this.metadata = metadata;
    this.aliases = new HashMap();
    this.aliasesByInstanceId = new HashMap();
    this.parametersList = new ArrayList();
    this.replacedPaths = new HashMap();
  }
  
  /**
   * Gera SQL Statement.
   * 
   */
  public SQLStatement buildSQLStatement() throws Exception {
    
    // Obtém a conexão corrente.
    this.jdbcWrapper = EntityFacadeFactory.getCoreFacade().getJdbcWrapper("dd.Instancia");
    
    SQLStatement statement = null;
    
    try {
      
      // Abre a sessão corrente.
      jdbcWrapper.openSession();
      
      // Processa nós e relação entre os mesmos
      processNodesRelations();
      
      // ======  Processa os fieldBags construindo aliases  ========
      processFieldBags();

      // ======  Processa a string da expressão de seleção de usuário.  =======
      processUserCriteria();

      // =================== Processa a relação entre as instâncias ===============
      processRelations();
      
      // ======  Verifica hierarquia entre os alias  ========
      processAliasesHierarchy();
      
      // Une parametros de usuario com objetos dd.CampoVO.
      processParameterTokens();

      // ======= Constroi Lista de campos contida na cláusula SELECT =========
      buildFieldListFragment();
      
      // Processa string do critério de usuário.
      buildUserCriteriaFragment();
      
      // Processa string de critério de instância.
      buildInstanceCriteriaFragment();

      // Processa string de critério de ligação.
      buildRelationCriteriaFragment();
      
      // Processa relação entre tabelas
      buildRelationFragment();
      
      // ======== Gera SQL final ===========
      
      StringBuffer buf = new StringBuffer(2048);
      boolean needWhere = (this.userCriteriaFragment != null || this.instanceCriteriaFragment != null || this.relationCriteriaFragment != null);
      
      buf.append("SELECT ");
      
      buf.append(this.fieldListFragment);
      
      buf.append(" FROM ");
      
      buf.append(this.relationFragment);
      
      if (needWhere) {
        
        // Escrevendo a cláusula WHERE
        boolean needAnd = false;
        
        buf.append(" WHERE (");
        
        if (this.relationCriteriaFragment != null) {
          
          buf.append('(');
          buf.append(this.relationCriteriaFragment); // Critério de ligação
          buf.append(')');
          
          needAnd = true;
        }
        
        if (this.instanceCriteriaFragment != null) {
          
          if (needAnd) {
            buf.append(" AND ");
          }
          
          buf.append('(');
          buf.append(this.instanceCriteriaFragment); // Critério de instância
          buf.append(')');
          
          needAnd = true;
        }
        
        if (this.userCriteriaFragment != null) {
          
          if (needAnd) {
            buf.append(" AND ");
          }
          
          buf.append('(');
          buf.append(this.userCriteriaFragment); // Critérios de usuário
          buf.append(')');
          
          needAnd = true;
        }
        
        buf.append(')');
      }
      
      statement = new SQLStatement();

      statement.setParameters(this.parametersList);
      statement.setSqlCommand(buf.toString());
      statement.setFieldBags(this.metadata.getFieldBags());
      
    } finally {

      if (this.jdbcWrapper != null) {
        this.jdbcWrapper.closeSession();
      }
    }

    return statement;
  }

  /**
   * Método principal.
   * 
   * @param args
   */
  public static void main(String[] args) {
  }
  
  private PersistentLocalEntity getFieldByName(String tableName, String fieldName) throws Exception {

    // Localiza o campo da tabela no dicionário de dados.
    FinderWrapper finder = new FinderWrapper("dd.Campo", null,
        "upper(campo.nome) = ? and upper(campo.nomeTabela) = ?", new Object[] { fieldName.toUpperCase(),
            tableName.toUpperCase() });

    Collection c = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);

    if (c.isEmpty()) {

      throw new IllegalArgumentException(new StringBuilder("Campo '").append(fieldName).append("' da tabela '")
          .append(tableName).append("' não encontrado no dicionário de dados").toString());
    }

    return (PersistentLocalEntity) c.iterator().next();
  }
  
  private BigDecimal getInstanceId(String instanceName, BigDecimal rootInstanceId) throws Exception {

    PreparedStatement pstm = null;
    
    if (rootInstanceId == null) {
      
      pstm = this.jdbcWrapper.getPreparedStatement("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ? AND RAIZ = 'S'");

      pstm.setString(1, instanceName);
      
    } else {
      
      pstm = this.jdbcWrapper.getPreparedStatement("SELECT LIG.NUINSTDEST FROM TDDLIG LIG,TDDINS INS WHERE LIG.NUINSTDEST = INS.NUINSTANCIA AND INS.NOMEINSTANCIA = ? AND LIG.NUINSTORIG = ?");
      
      pstm.setString(1, instanceName);
      pstm.setBigDecimal(2, rootInstanceId);
      
    }
    
    ResultSet rset = pstm.executeQuery();
    
    if (rset.next()) {
      return rset.getBigDecimal(1);
    }

    throw new IllegalArgumentException(new StringBuilder("Instância não encontrada: ").append(instanceName).toString());
  }
  
  private Map getRootRelationsPossibilities(List rootsList) throws Exception {

    Map resolved = new HashMap();
    Collection unresolved = new ArrayList();
    RelationTreeNavigator treeNavigator = new RelationTreeNavigator(this.jdbcWrapper);

    Iterator ite = rootsList.iterator();
    
    while (ite.hasNext()) {
      
      PathNode currentRoot = (PathNode)ite.next();
      final BigDecimal currentId = currentRoot.getInstanceId();

      final List possibilities = new ArrayList();
      
      Iterator rootIte = rootsList.iterator();

      while (rootIte.hasNext()) {
        
        PathNode anotherRoot = (PathNode) rootIte.next();

        if (currentRoot != anotherRoot) {
          
          treeNavigator.setHandler(new RelationTreeNavigatorHandler() {
  
            public boolean onNodeEntry(BigDecimal instanceId, List path) {
              
              if (instanceId.equals(currentId)) {
                
                possibilities.add(new ArrayList(path.subList(0, path.size() - 1)));
                
                return false;
              }
              
              return true;
            }
          });
          
          treeNavigator.navigate(anotherRoot.getInstanceId());
        }
      }
      
      if (!possibilities.isEmpty()) {
        resolved.put(currentId, possibilities);
      } else {
        unresolved.add(currentRoot);
      }
    }
    
    if (!unresolved.isEmpty()) {
      
      ite = unresolved.iterator();
      
      while (ite.hasNext()) {
        
        PathNode node = (PathNode)ite.next();
        
        BigDecimal instanceId = node.getInstanceId();
        
        boolean atachmentFound = false; 
        
        Iterator resIte = resolved.entrySet().iterator();
        
        while (resIte.hasNext()) {
          
          Collection possibilities = (Collection)((Map.Entry)resIte.next()).getValue();
          
          Iterator posIte = possibilities.iterator();
          
          while (posIte.hasNext()) {
            
            List path = (List)posIte.next();
            
            if (path.get(0).equals(instanceId)) {
              atachmentFound = true;
              break;
            }
          }
            
        }
        
        if (!atachmentFound) {
          
          InstanciaVO vo = (InstanciaVO)EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Instancia", new Object[]{instanceId}).getValueObject();
          
          throw new IllegalStateException(new StringBuilder("Nenhuma possibilidade de ligação foi encontrada para '")
              .append(vo.getNome()).append("'.").toString());
        }
      }

      return resolved;
    }
    
    return resolved;
  }
  
  private void buildFieldListFragment() throws Exception {

    StringBuffer buf = new StringBuffer(1046);
    
    EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
    
    // Lista estruturada  (key = Nome nativo do campo --> value = Mapa( key = Alias --> value = NomeCampo gerado, valor final do campo na lista))
    Map fieldNames = new HashMap();
      
    int fieldCount = 0;
    
    Iterator ite = this.aliases.entrySet().iterator();
    
    while (ite.hasNext()) {
      
      // Recupera o alias do elemento atual da lista.
      AliasEntry aliasEntry = (AliasEntry)((Map.Entry)ite.next()).getValue();
      
      // Recuper FieldBag
      InstanceFieldBag fieldBag = aliasEntry.getFieldBag();
      
      // Mapa de campos da tabela atual.
      if (fieldBag != null) {

        // Recupera os campos da entidade atual.
        Iterator fIte = fieldBag.getFields().iterator();
        
        while (fIte.hasNext()) {
          
          // Recupera o campo atual.
          InstanceField field = (InstanceField)fIte.next();
            
          // Recupera valueobject de CampoVO
          CampoVO campoVO = (CampoVO)entityFacade.findEntityByPrimaryKey("dd.Campo", new Object[]{field.getFieldID()}).getValueObject();
          
          // Nome nativo do campo.
          String nativeFieldName = campoVO.getNome();
          
          // Mapa de nomes de campos de acordo com alias de tabela dos mesmos.
          Map fieldNamebyAlias = (Map)fieldNames.get(nativeFieldName);
          
          if (fieldNamebyAlias == null) {
            
            fieldNamebyAlias = new HashMap();
            
            fieldNames.put(nativeFieldName, fieldNamebyAlias);
          }
          
          // String do nome do campo.
          String fieldName = (String)fieldNamebyAlias.get(aliasEntry.getAlias());
          
          if (fieldName == null) {
            
            fieldName = fieldNamebyAlias.isEmpty() ?  nativeFieldName: new StringBuilder(String.valueOf(nativeFieldName)).append(fieldNamebyAlias.size()).toString();
            
            fieldNamebyAlias.put(aliasEntry.getAlias(), fieldName);
            
          }

          // Cláusula de separação entre campos
          if (fieldCount > 0) {
            buf.append(", ");
          }
          
          // Alias de tabela atual.
          buf.append(aliasEntry.getAlias());

          buf.append('.');
          
          // Nome nativo do campo.
          buf.append(campoVO.getNome().toUpperCase());
          
          buf.append(" AS ");
          
          // Nome virtual do campo (Alias).
          buf.append(fieldName);
          
          // Guarda nome do campo gerado no SQL
          field.setFieldName(fieldName);
          
          // Incrementa a quantidade de campos processados.
          fieldCount++;
        }
      }
    }
    
    this.fieldListFragment = StringUtils.getEmptyAsNull(buf.toString());
    
    if (this.fieldListFragment == null) {
      throw new IllegalArgumentException("Lista de campos não definida.");
    }
  }
  
  private void buildInstanceCriteriaFragment() throws Exception {

    // Expressões de critério já compiladas por instância.
    final Map criteriaByInstanceId = new HashMap();
      
    StringBuffer buf = new StringBuffer(1024);
    
    int criteriaCount = 0;
    
    // Recupera a lista de aliases ( key = path-id ) --> ( values = AliasEntry )
    Iterator ite = this.aliases.entrySet().iterator();
    
    while (ite.hasNext()) {
      
      // Recupera o alias do elemento atual da lista.
      AliasEntry aliasEntry = (AliasEntry)((Map.Entry)ite.next()).getValue();
      
      // Recupera instância dos metadados
      InstanciaVO instanciaVO = aliasEntry.getInstanciaVO();
      
      // Se critério está definido para a instância, processamos a mesma.
      if ("S".equals(instanciaVO.getUsaCriterio()) && instanciaVO.getExpressao() != null) {

        String expression = StringUtils.getEmptyAsNull(instanciaVO.getExpressao());
        
        if (expression != null) {
          
          String compiledExpression = (String)criteriaByInstanceId.get(instanciaVO.getNumero());
          
          // Expressão ainda não compilada ?
          if (compiledExpression == null) {
            
            compiledExpression = compileInstanceCriteria(instanciaVO, expression);
          
            // Guardamos a expressão compilada para não termos de compila-la novamente.
            criteriaByInstanceId.put(instanciaVO.getNumero(), compiledExpression);
          }
          
          StringBuffer expressionBuf = new StringBuffer(compiledExpression);
          
          StringUtils.replaceString("${alias}", aliasEntry.getAlias(), expressionBuf, true);
          
          // Adiciona cláusula AND, caso exista alguma expressão a mais.
          if (criteriaCount++ > 0) {
            buf.append(" AND ");
          }
          
          buf.append('(');
          buf.append(expressionBuf.toString());
          buf.append(')');
          
        }
      } 
    }

    // Define propriedade da string final do critério por instância.
    this.instanceCriteriaFragment = StringUtils.getEmptyAsNull(buf.toString());
  }
  
  // Processa nó em PathNodes
  private String buildPathNodes(List path) {

    PathUtil pathUtil = PathUtil.getSingleton();
    
    // Quantidade de nós processados.
    int levelCount = 0;
    
    // Path-id do nó atual.
    String pathId = null;
    
    // Nó anterior.
    PathNode ancestorNode = null;
    
    // Recupera uma lista contento a descrição de todas as instâncias descritas no caminho.
    Iterator ite = path.iterator();

    while (ite.hasNext()) {
      
      // Recupera o identificador da instância atual.
      BigDecimal instanceID = (BigDecimal)ite.next();
      
      // Incrementa nível.
      levelCount++;
      
      // Gera path-id do path atual baseado no nó atual.
      pathId = pathUtil.generatePathID(path, 0, levelCount); 
      
      // Recupera o nó atual.
      PathNode node = (PathNode)this.pathNodes.get(pathId);
      
      // Temos o mesmo nó declarado anteriormente ?
      if (node == null) {
        
        node = new PathNode(instanceID, pathId);
        
        // Guarda o nó ancestral.
        node.setAncestorNode(ancestorNode);
        
        // Adiciona no mapa de nós.
        this.pathNodes.put(pathId, node);
      } 
      
      ancestorNode = node;
    }
    
    return pathId;
  }
  
  // Constrói uma lista de nós descritos por uma determinada descrição de campo.
  // Essa função não resolve a instância do referido campo e reconhece instâncias somente por seus nomes.
  private List buildPathNodesFromFieldIdentifier(String fieldIdentifier) throws Exception {

    // Lista de nós descritos pelo caminho.
    List path = new ArrayList();

    StringTokenizer tokenizer = new StringTokenizer(fieldIdentifier, ".");
    
    int tokensCount = tokenizer.countTokens();
    
    // Deve existir pelo menos 2 tokens (NomeInstancia . NomeCampo).
    if (tokensCount < 2) {
      throw new IllegalArgumentException(new StringBuilder("Impossível resolver path, identificador de campo inválido: ").append(fieldIdentifier).toString());
    }

    // Identificador da instância anterior no caminho.
    BigDecimal previousInstanceId = null;
    BigDecimal instanceId = null;
    String instanceName = null;
    
    // Descreve todas as instâncias descritas na expressão, menos a última (nome do campo).
    int end = tokensCount - 1;
    
    for (int i = 0 ; i < end; i++) {
      
      instanceName = tokenizer.nextToken();
      
      // Obtém o identificador da instância atual.
      instanceId = this.getInstanceId(instanceName, previousInstanceId);

      // Adiciona nó atual na lista de paths.
      path.add(instanceId);
      
      // A instância de identificador atual será a anterior na próxima iteração.
      previousInstanceId = instanceId;
    }

    return path;
  }
  
  private void buildRelationCriteriaFragment() throws Exception {

    // Expressões de critério já compiladas por ligação.
    final Map criteriaByRelation = new HashMap();
      
    StringBuffer buf = new StringBuffer(1024);
    
    int criteriaCount = 0;
    
    // Recupera a lista de aliases ( key = path-id ) --> ( values = AliasEntry )
    Iterator ite = this.aliases.entrySet().iterator();
    
    while (ite.hasNext()) {
      
      // Recupera o alias do elemento atual da lista de aliases.
      AliasEntry aliasEntry = (AliasEntry)((Map.Entry)ite.next()).getValue();
      
      // Recupera metadados de ligação entre o alias atual e seu ancestral.
      AliasEntry.RelationshipMetadata relationshipMd = aliasEntry.getRelationshipMd();
      
      // Temos metadados de relacionamento ?
      if (relationshipMd != null) {
        
        // Recupera metadados de ligação entre o alias atual e seu ancestral
        LigacaoVO ligacaoVO = relationshipMd.getLigacaoVO();
        
        if (ligacaoVO.getExpressao() != null) {

          // Recupera expressão de critério contida na descrição da ligação.
          String expression = StringUtils.getEmptyAsNull(relationshipMd.getLigacaoVO().getExpressao());
                
          if (expression != null) {

            ligacaoVO = relationshipMd.getLigacaoVO();
            
            // Expressão compilada, usada internamente pela engine e não reversível.
            String compiledExpression = (String)criteriaByRelation.get(((DynamicVO)ligacaoVO).getPrimaryKey());
            
            // Expressão ainda não compilada ?
            if (compiledExpression == null) {
              
              compiledExpression = compileRelationCriteria(ligacaoVO, expression);
            
              // Guardamos a expressão compilada para não termos de compila-la novamente.
              criteriaByRelation.put(((DynamicVO)ligacaoVO).getPrimaryKey(), compiledExpression);
            }
            
            StringBuffer expressionBuf = new StringBuffer(compiledExpression);

            // Repostas tags das instâncias envolvidas na ligação.
            StringUtils.replaceString("${source.alias}", relationshipMd.getSourceAlias().getAlias(), expressionBuf, true);
            StringUtils.replaceString("${target.alias}", aliasEntry.getAlias(), expressionBuf, true);
              
            // Adiciona cláusula AND, caso exista alguma expressão a mais.
            if (criteriaCount++ > 0) {
              buf.append(" AND ");
            }
              
            buf.append('(');
            buf.append(expressionBuf.toString());
            buf.append(')');
          }
        }
      }
    }

    // Define propriedade da string final do critério por ligação.
    this.relationCriteriaFragment = StringUtils.getEmptyAsNull(buf.toString());
  }

  private UnresolvedRootsRelationException buildRelationException(Map possibilitiesByRoot) throws Exception {
    
    EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
    
    List hints = new ArrayList();
    
    Iterator ite = possibilitiesByRoot.entrySet().iterator();
    
    while (ite.hasNext()) {
      
      Map.Entry entry = (Map.Entry)ite.next();
      
      BigDecimal instanceRootId = (BigDecimal)entry.getKey();
      List possibilities = (List)entry.getValue();

      InstanciaVO vo = (InstanciaVO)entityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{instanceRootId}).getValueObject();
      
      RelationHint hint = new RelationHint(vo);
      
      Iterator posIte = possibilities.iterator();
      
      while (posIte.hasNext()) {
        
        List path = (List)posIte.next();
        
        StringBuffer buf = new StringBuffer();
        
        Iterator pathIte = path.iterator();
        
        while (pathIte.hasNext()) {
          
          BigDecimal nodeId = (BigDecimal)pathIte.next();
          
          InstanciaVO nodeVO = (InstanciaVO)entityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{nodeId}).getValueObject();
          
          if (buf.length() > 0) {
            buf.append('.');
          }
          
          buf.append(nodeVO.getNome());
        }
        
        hint.addElement(new PathDescriptor(buf.toString(), path));
      }
      
      hints.add(hint);
    }
    
    UnresolvedRootsRelationException result = new UnresolvedRootsRelationException("Ligações entre roots não resolvidas");
    
    result.setRelationHints(hints);
    
    return result;
  }
  
  private void buildRelationFragment() {
    
    JoinFragmentBuilder joinBuilder = new JoinFragmentBuilder(this.rootAlias);

    while (joinBuilder.hasMoreWork()) {
      joinBuilder.run();
    }
    
    this.relationFragment = joinBuilder.getFragment();
  }
  
  private void buildUserCriteriaFragment() throws Exception {
    
    // Expressão de critório.
    String criteria = StringUtils.getEmptyAsNull(this.metadata.getCriteriaExpression());
    
    if (criteria == null) {
      return;
    }
    
    char[] expressionChars = criteria.toCharArray();
    
    StringBuffer buf = new StringBuffer(1024);
    
    List tokens = new ArrayList();
    
    tokens.addAll(this.userCriteriaFieldTokens);
    tokens.addAll(this.userCriteriaParameterTokens);
    
    // Ordena a lista dos tokens pela posição na expressão.
    Collections.sort(tokens, new Comparator() {
      
      public int compare(Object o1, Object o2) {
        return ((TypedToken)o1).start - ((TypedToken)o2).start;
      }
    });
    
    int sourceIndex = 0;
    
    Iterator ite = tokens.iterator();
    
    while (ite.hasNext()) {
      
      TypedToken token = (TypedToken)ite.next();
      
      buf.append(expressionChars, sourceIndex, token.start - sourceIndex);
    
      switch (token.type) {
        
        // Quando encontramos um token de campo.
        case TypedToken.FIELD:
          
          // Recupera alias através do identificador para o nó na lista de caminhos.
          AliasEntry aliasEntry = (AliasEntry)aliases.get(token.properties.get("path-id"));
          
          // Erro interno.
          if (aliasEntry == null) {
            throw new IllegalStateException("Alias não encontrado para campo em critério de usuário: " + token.tokenData);
          }
          
          // Nome do campo.
          String fieldName = (String)token.properties.get("field-name");
          
          // Tranforma nome do campo em upper case
          fieldName = fieldName.toUpperCase();
          
          // Garante a existência do campo na tabela.
          getFieldByName(aliasEntry.getInstanciaVO().getNomeTabela(), fieldName);

          // Nome do alias.
          buf.append(aliasEntry.getAlias());
          
          buf.append('.');
          
          // Nome do campo.
          buf.append(fieldName);

          break;
          
        // Quando encontramos um token de parametro.  Ex: $P{...}
        case TypedToken.PARAMETER:
          
          // Junta o parametro definido na expressão de critério com o objeto SQLStatement.Parameter, criado a partir de um CampoVO.
          buf.append("$P{");
          buf.append(token.properties.get("param-name"));
          buf.append("}");

          break;
      
        default:
          
          break;
      }
      
      // Guarda última posição da string da expressão de critério.
      sourceIndex = token.end + 1;
    }
    
    if (sourceIndex < expressionChars.length) {
      buf.append(expressionChars, sourceIndex, expressionChars.length - sourceIndex);
    }
    
    // Trata dos operadores lógicos.
    StringUtils.replaceString(".E.", "AND", buf, true);
    StringUtils.replaceString(".e.", "AND", buf, true);
    StringUtils.replaceString(".OU.", "OR", buf, true);
    StringUtils.replaceString(".ou.", "OR", buf, true);
    
    // Expressão final do critério da consulta.
    this.userCriteriaFragment = buf.toString();
  }
  
  private void changePathByRootId(BigDecimal rootId, List pathToAttach) throws Exception {
    
    List fieldBags = (List)this.fieldBagsByRootId.get(rootId);
    
    if (fieldBags == null) {
      throw new IllegalStateException("Lista de fieldBags não encontrada para " + rootId);
    }
    
    Iterator bagIte = fieldBags.iterator();
    
    while (bagIte.hasNext()) {
      
      InstanceFieldBag bag = (InstanceFieldBag)bagIte.next();
      
      String oldId = PathUtil.getSingleton().generatePathID(bag.getPath());
      
      bag.attachToPath(pathToAttach);
      
      this.replacedPaths.put(oldId, bag.getPath());
    }
  }
  
  // Compila a expressão de critério por instância.
  private String compileInstanceCriteria(final InstanciaVO instanciaVO, String expression) throws Exception {

    // Expressão de critério transformada em uppercase para facilitar-nos a tarefa de definição dos tokens.
    StringBuffer upperBuf = new StringBuffer(expression.toUpperCase());
    
    // Efetua a leitura da lista de identificadores de campos iniciados por $F{...}.
    
    List tokens = ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder() {
      
      public Object build(char[] tokenData, int start, int end) throws Exception {

        // Cria objeto token.
        TypedToken token = new TypedToken(new String(tokenData), TypedToken.FIELD);
        
        token.start = start;
        token.end = end;
        
        // Descrição do campo deve ser da seguinte maneira: NomeInstancia.NomeCampo
        if (StringUtils.countChars(token.tokenData, '.') != 1) {
          throw new IllegalArgumentException(new StringBuilder("Descrição de campo inválida em critério de instância (").append(instanciaVO.getNome()).append("): ").append(token.tokenData).toString());
        }

        // Nome da instância do campo.
        String instanceName = token.tokenData.substring(0, token.tokenData.indexOf('.')).trim();
        
        // Só permitimos campos da própria instância.
        if (!instanceName.equals(instanciaVO.getNome())) {
          throw new IllegalArgumentException(new StringBuilder("Somente campos da própria instância podem ser referenciados no critério da mesma (").append(instanciaVO.getNome()).append("): ").append(token.tokenData).toString());
        }
        
        // Nome do campo.
        String fieldName = token.tokenData.substring(token.tokenData.lastIndexOf('.') + 1).trim();
        
        // Gerar erro caso não exista o campo na tabela atual (alias).
        getFieldByName(instanciaVO.getNomeTabela(), fieldName);
        
        // Guarda nome do campo.
        token.properties.put("field-name", fieldName);
        
        return token;
      }
    });
    
    StringBuffer buf = new StringBuffer();

    char[] expressionChars = expression.toCharArray();
    
    int sourceIndex = 0;

    // Lista com cada tipo de token processado.
    Iterator ite = tokens.iterator();

    while (ite.hasNext()) {
      
      // String do campo real.
      TypedToken token = (TypedToken)ite.next();
      
      buf.append(expressionChars, sourceIndex, token.start - sourceIndex);
      buf.append("${alias}.");
      buf.append(((String)token.properties.get("field-name")).toUpperCase());
      
      // Guarda última posição da string da expressão de critério.
      sourceIndex = token.end + 1;
    }
    
    if (sourceIndex < expressionChars.length) {
      buf.append(expressionChars, sourceIndex, expressionChars.length - sourceIndex);
    }
    
    return buf.toString();
  }
  
  // Compila a expressão de uma ligação.
  private String compileRelationCriteria(final LigacaoVO ligacaoVO, String expression) throws Exception {

    // Expressão de critério transformada em uppercase para facilitar-nos a tarefa de definição dos tokens.
    StringBuffer upperBuf = new StringBuffer(expression.toUpperCase());
    
    // Efetua a leitura da lista de identificadores de campos iniciados por $F{...}.
    
    List tokens = ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder() {
      
      public Object build(char[] tokenData, int start, int end) throws Exception {

        // Cria objeto token.
        TypedToken token = new TypedToken(new String(tokenData), TypedToken.FIELD);
        
        token.start = start;
        token.end = end;
        
        String relationDescription = new StringBuilder(String.valueOf(ligacaoVO.getInstanciaOrigem().getNome())).append("-->").append(ligacaoVO.getInstanciaDestino().getNome()).toString();
        
        // Descrição do campo deve ser da seguinte maneira: NomeInstancia.NomeCampo
        if (StringUtils.countChars(token.tokenData, '.') != 1) {
          throw new IllegalArgumentException(new StringBuilder("Descrição de campo inválida em critério de ligação (").append(relationDescription).append("): ").append(token.tokenData).toString());
        }

        // Nome da instância do campo.
        String instanceName = token.tokenData.substring(0, token.tokenData.indexOf('.')).trim();
        
        // Tabela a ser processada.
        String tableName = null;
        
        // Alias resctriction
        if (instanceName.equals(ligacaoVO.getInstanciaOrigem().getNome())) {
          
          tableName = ligacaoVO.getInstanciaOrigem().getNomeTabela();
          
          token.properties.put("alias-pattern", "${source.alias}");
          
        } else if (instanceName.equals(ligacaoVO.getInstanciaDestino().getNome())) {

          tableName = ligacaoVO.getInstanciaDestino().getNomeTabela();
          
          token.properties.put("alias-pattern", "${target.alias}");
          
        } else {
          throw new IllegalArgumentException(new StringBuilder("Somente campos da instância de origem ou destino podem ser referenciados em critério de ligação (").append(relationDescription).append("): ").append(token.tokenData).toString());
        }
        
        // Nome do campo.
        String fieldName = token.tokenData.substring(token.tokenData.lastIndexOf('.') + 1).trim();
        
        // Gerar erro caso não exista o campo na tabela atual (alias).
        getFieldByName(tableName, fieldName);
        
        // Guarda nome do campo expressão.
        token.properties.put("field-name", fieldName);
        
        return token;
      }
    });
    
    StringBuffer buf = new StringBuffer();

    char[] expressionChars = expression.toCharArray();
    
    int sourceIndex = 0;

    // Lista com cada tipo de token processado.
    Iterator ite = tokens.iterator();

    while (ite.hasNext()) {
      
      // String do campo real.
      TypedToken token = (TypedToken)ite.next();
      
      buf.append(expressionChars, sourceIndex, token.start - sourceIndex);
      
      buf.append(token.properties.get("alias-pattern"));
      buf.append('.');
      buf.append(((String)token.properties.get("field-name")).toUpperCase());
      
      // Guarda última posição da string da expressão de critério.
      sourceIndex = token.end + 1;
    }
    
    if (sourceIndex < expressionChars.length) {
      buf.append(expressionChars, sourceIndex, expressionChars.length - sourceIndex);
    }
    
    return buf.toString();
  }

  private void processAliasesHierarchy() throws Exception {
    
    // Lista de elementos root sem nenhum ancestral.
    List rootsList = new ArrayList();
  
    // Percorre lista de aliases montando a hierarquia da arvore de aliases entre as tabelas do select.
    Iterator ite = this.aliases.entrySet().iterator();
    
    while (ite.hasNext()) {
      
      // Alias atual
      AliasEntry aliasEntry = (AliasEntry)((Map.Entry)ite.next()).getValue();
      
      // Recupera metadados de ligação com o alias ancestral.
      AliasEntry.RelationshipMetadata md = aliasEntry.getRelationshipMd();

      if (md != null) {
        
        // Guarda relação de ancestral
        md.getSourceAlias().addChild(aliasEntry);
      
      } else {
        
        rootsList.add(aliasEntry);
      }
    }

    if (rootsList.isEmpty()) {
      throw new IllegalStateException("Alias principal da árvore não foi definido");
    }

    if (rootsList.size() == 1) {
      
      this.rootAlias = (AliasEntry)rootsList.get(0);
      
    } else {
      
      throw new IllegalStateException("Mais de um Alias foi definido como principal.");
    }
  }
  
  // Processa os nós do caminho gerando aliases.
  private String processAliasesNodes(List pathList) throws Exception {

    PathUtil pathUtil = PathUtil.getSingleton();
    EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
    
    // Quantidade de nós processados.
    int levelCount = 0;
    
    // Path-id do nó atual.
    String pathId = null;
    
    // Path-id do nó anterior.
    String rootPathId = null;
    
    // Recupera uma lista contento a descrição de todas as instâncias descritas no caminho.
    Iterator pathIte = pathList.iterator();

    while (pathIte.hasNext()) {
      
      BigDecimal instanceID = (BigDecimal)pathIte.next();
      
      // Incrementa nível.
      levelCount++;
      
      // Gera path-id do path atual baseado no nó atual.
      pathId = pathUtil.generatePathID(pathList, 0, levelCount); 
      
      // Recupera o Alias atual.
      AliasEntry aliasEntry = (AliasEntry)this.aliases.get(pathId);
      
      // Temos o mesmo alias declarado anteriormente ?
      if (aliasEntry == null) {
        
        // Recuperamos objeto de vinculo com a instância atual.
        Integer aliasIdx = (Integer)this.aliasesByInstanceId.get(instanceID);

        // Descrição da instância atual.
        InstanciaVO instanciaVO = (InstanciaVO)entityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{instanceID}).getValueObject();

        if (aliasIdx == null) {
          aliasIdx = new Integer(0);
        }
        
        int idx = aliasIdx.intValue();
        
        // Definimos o alias tendo como base o nome da instância.
        String alias = (idx == 0) ? instanciaVO.getNome() : new StringBuilder(String.valueOf(instanciaVO.getNome())).append(idx).toString();
        
        // Novo alias para a tabela atual.
        aliasEntry = new AliasEntry(alias, instanciaVO, pathId, pathList.subList(0, levelCount));

        aliasEntry.setRootPathId(rootPathId);
        
        // Informa a quantidade de aliases de uma tabela.
        this.aliasesByInstanceId.put(instanceID, new Integer(++idx));
        
        // Adiciona no mapa de aliases.
        this.aliases.put(pathId, aliasEntry);
      } 

      rootPathId = pathId;
    }

    return pathId;
  }
  
  // Processa todas as FieldBag's configuradas, gerando Alias, se necessários.
  private void processFieldBags() throws Exception {
    
    // Recupera todos os fields Bag's configurados para o modelo de geração.
    Collection fieldBags = this.metadata.getFieldBags();

    PathUtil.getSingleton();
    EntityFacadeFactory.getCoreFacade();
    
    // Percorre toda lista de field bags.
    Iterator bagsIte = fieldBags.iterator();
    
    while (bagsIte.hasNext()) {
      
      // Path atual em processamento.
      InstanceFieldBag fieldBag = (InstanceFieldBag)bagsIte.next();
      
      // Path Bag.
      List fieldBagPath = fieldBag.getPath();
      
      if (fieldBagPath.isEmpty()) {
        throw new IllegalArgumentException("FieldBag com path vazia.");
      }

      // Processa os nós do caminho, devolvendo o path-id do último nó da lista.
      String fieldBagPathId = processAliasesNodes(fieldBagPath);
      
      // Recupera o Alias atual.
      AliasEntry mainEntry = (AliasEntry)this.aliases.get(fieldBagPathId);
      
      if (mainEntry == null) {
        throw new IllegalStateException("Erro interno: Path-id principal não encontrado na lista de aliases.");
      }
      
      // Define FieldBag no alias correspondente ao nó mais a direita no path.
      mainEntry.setFieldBag(fieldBag);
    }
  }
  
  private void processNodesRelations() throws Exception {
    
    // 2 passos, quando necessário, será feito um 2º passo.
    int pass = 1;
    
    while (pass <= 2) {
      
      // Lista de elementos root sem nenhum ancestral.
      List roots = new ArrayList();
      
      // Limpa estrutura para nova tentativa.
      this.pathNodes = new HashMap();
      this.fieldBagsByRootId = new HashMap();
      
      // Constroi nós de caminho baseado em campos solicitados.
      processPathNodes();
      
      // Recupera lista de nós da árvore de caminhos e processa cada nó como uma root possível.
      Iterator ite = this.pathNodes.entrySet().iterator();
      
      while (ite.hasNext()) {
        
        // Elemento atual da lista de nós povoada na chamada imediatamente anterior.
        Map.Entry entry = (Map.Entry)ite.next();
          
        // Nó atual.
        PathNode node = (PathNode)entry.getValue();
        
        if (node.getAncestorNode() == null) {
          
          roots.add(node);
        }
      }
      
      if (roots.isEmpty()) {
        throw new IllegalStateException(new StringBuilder("Nenhuma instância foi eleita como root no passo ").append(pass).append(".").toString());
      }
      
      if (roots.size() <= 1) {
        return;
      }
      
      Map possibilitiesByRoot = getRootRelationsPossibilities(roots);

      Iterator ite1 = possibilitiesByRoot.entrySet().iterator();
      
      while (ite1.hasNext()) {

        Map.Entry entry = (Map.Entry)ite1.next();
        
        BigDecimal instanceRootId = (BigDecimal)entry.getKey();
        List possibilities = (List)entry.getValue();
        
        List userSelectedPath = this.metadata.getRootRealtion(instanceRootId);
        
        if (userSelectedPath != null) {

          ite1.remove();
          
          changePathByRootId(instanceRootId, userSelectedPath);
        
        } else if (possibilities.size() == 1) {
          
          List possibilityPath = (List)possibilities.get(0);
          List rootPossibilities = (List)possibilitiesByRoot.get(possibilityPath.get(0));
          
          boolean foundAtList = false;
          
          if (rootPossibilities != null) {
            
            Iterator posIte = rootPossibilities.iterator();
            
            while (posIte.hasNext()) {
              
              // Cada possibilidade é um caminho iniciado pela root de origem.
              if (((List)posIte.next()).get(0).equals(instanceRootId)) {
                foundAtList = true;
                break;
              }
            }
          }
          
          if (!foundAtList) {

            ite1.remove();
            
            changePathByRootId(instanceRootId, possibilityPath);
          }
            
        }
      }
      
      if (possibilitiesByRoot.size() <= 0) {
        break;
      }
      
      if (pass == 2) {
        
        UnresolvedRootsRelationException error = buildRelationException(possibilitiesByRoot);
        
        throw error;
      }
      
      // Caso tenhamos a possibilidade de gerar um resultado automático, tentaremos no segundo passo.
      pass++;
    }
  }
  
  // Resolve parametros contidos nos critérios.
  private void processParameterTokens() throws Exception {

    // Recupera expressão do critério.
    String criteriaExpression = StringUtils.getEmptyAsNull(this.metadata.getCriteriaExpression());
    
    // Não criterio de usuário definido, não há parametros, que vinculam campos a atributos de CampoVO.
    if (criteriaExpression == null) {
      return;
    }

    int fieldPos[][] = new int[this.userCriteriaFieldTokens.size()][2];
    
    // Buscamos a posição da string dos campos para cada token de parametro ($P{...}), assim, associaremos o campo mais próximo anterior ao token.
    
    TypedToken fieldToken, parToken;
    
    Iterator ite;
    
    int i = 0;
    
    ite = this.userCriteriaFieldTokens.iterator();
    
    // Recuperamos todas as posições de campos configuradas na expressão de critério.
    while (ite.hasNext()) {
      
      fieldToken = (TypedToken)ite.next();
      
      fieldPos[i][0] = fieldToken.start;
      fieldPos[i][1] = fieldToken.end;
      
      i++;
    }
    
    int start, end, charPos;
    
    // Numeração sequencial dos parâmetros.
    int paramCount = 1;
    
    ite = this.userCriteriaParameterTokens.iterator();
    
    // Percorre lista de tokens de parametros.
    while (ite.hasNext()) {
      
      // Recupera token do parâmetro.
      parToken = (TypedToken)ite.next();

      // Token de campo correspondente ao parametro atual.
      fieldToken = null;
      
      // Recuperamos o campo mais próximo a esse parametro.
      charPos = parToken.start;
      
      while (charPos-- >= 0) {
        
        if (fieldToken == null) {
          
          for (i = 0; i < fieldPos.length; i++) {
            
            start = fieldPos[i][0];
            end = fieldPos[i][1];
            
            if (charPos >= start && charPos <= end) {

              fieldToken = (TypedToken)this.userCriteriaFieldTokens.get(i);
              
              break;
            }
          }
          
        } else {
          
          break;
        }
      }

      if (fieldToken == null) {
        throw new IllegalArgumentException("Uso indevido de parâmetro de critério, campo relacionado não encontrado.");          
      }
      
      // Recupera objeto de alias do campo corrente.
      AliasEntry aliasEntry = (AliasEntry)this.aliases.get(fieldToken.properties.get("path-id"));

      if (aliasEntry == null) {
        throw new IllegalStateException("Erro interno: Alias não encontrado.");
      }
      
      // Recupera descrição do campo (propriedades).
      CampoVO campoVO = (CampoVO)getFieldByName(aliasEntry.getInstanciaVO().getNomeTabela(), (String)fieldToken.properties.get("field-name")).getValueObject();
      
      // Nome do parametro.
      String paramName = new StringBuilder("PAR").append(paramCount).toString();
      
      // Objeto parametro interno, vinculando um campo a um CampoVO real.
      SQLStatement.Parameter param = new SQLStatement.Parameter(criteriaExpression.substring(fieldToken.start, parToken.start - 1), campoVO.getTipo(), paramName);

      // Guarda nome do parametro no token --> Custom property.
      parToken.properties.put("param-name", paramName);

      // Adiciona objeto parametro na lista geral.
      this.parametersList.add(param);
      
      paramCount++;
    }
  }
  
  private void processPathNodes() throws Exception {
    
    // Recupera todos os fields Bag's configurados para o modelo de geração.
    Collection fieldBags = this.metadata.getFieldBags();
    
    // Expressão de critério informado pelo usuário.
    String criteria = StringUtils.getEmptyAsNull(this.metadata.getCriteriaExpression());
    
    // Percorre toda lista de field bags.
    Iterator bagsIte = fieldBags.iterator();
    
    while (bagsIte.hasNext()) {
      
      // Path atual em processamento.
      InstanceFieldBag fieldBag = (InstanceFieldBag)bagsIte.next();
      
      // Path Bag.
      List fieldBagPath = fieldBag.getPath();
      
      if (fieldBagPath.isEmpty()) {
        throw new IllegalArgumentException("FieldBag com path vazia.");
      }

      // Processa PathNodes do caminho.
      buildPathNodes(fieldBagPath);
      
      // Recupera identificador da instância raiz do grafo de path.
      BigDecimal rootInstanceId = (BigDecimal)fieldBagPath.get(0);
      
      // Recupera a lista de fieldBags de uma instância root.
      List fieldBagsByRoot = (List)this.fieldBagsByRootId.get(rootInstanceId);
      
      // FieldBags ainda não atrelados a uma instância root ?
      if (fieldBagsByRoot == null) {
        
        // Cria lista de nós atrelados à instância root.
        fieldBagsByRoot = new ArrayList();
        
        // Relaciona instância root com lista de fieldbags.
        this.fieldBagsByRootId.put(rootInstanceId, fieldBagsByRoot);
      }
      
      // Guarda fieldBag na lista de fieldBags da instância root.
      fieldBagsByRoot.add(fieldBag);
    }

    // Critério de usuário está definido ?
    if (criteria != null) {

      // Expressão de critório transformada em uppercase para facilitar-nos a tarefa de definição dos tokens.
      StringBuffer upperBuf = new StringBuffer(criteria.toUpperCase());
      
      // Efetua a leitura da lista de identificadores de campos iniciados por $F{...}.
      
      ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder() {
        
        public Object build(char[] tokenData, int start, int end) throws Exception {
  
          List path = buildPathNodesFromFieldIdentifier(new String(tokenData));
          
          buildPathNodes(path);
          
          return null;
        }
      });
    }
  }
  
  // Processa a relação entre as AliasEntry geradas durante o processamento dos paths.
  private void processRelations() throws Exception {
    
    EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
    
    // Recupera a lista de aliases ( key = path-id ) --> ( values = AliasEntry )
    Iterator ite = this.aliases.entrySet().iterator();
    
    while (ite.hasNext()) {
      
      // Recupera o alias do elemento atual da lista de aliases.
      Map.Entry entry = (Map.Entry)ite.next();      
      AliasEntry aliasEntry = (AliasEntry)entry.getValue();
      
      // Recuperamos metadados de ligação entre o alias atual e seu ancestral
      String rootPathId = aliasEntry.getRootPathId();
      
      if (rootPathId != null) {
        
        AliasEntry rootAliasEntry = (AliasEntry)this.aliases.get(rootPathId);
        
        try {

          EntityPrimaryKey key = new EntityPrimaryKey(new Object[]{
              rootAliasEntry.getInstanciaVO().getNumero(), 
              aliasEntry.getInstanciaVO().getNumero()
          });
          
          LigacaoVO ligVO = (LigacaoVO)entityFacade.findEntityByPrimaryKey("dd.Ligacao", key).getValueObject();
          
          AliasEntry.RelationshipMetadata relationshipMd = new AliasEntry.RelationshipMetadata(rootAliasEntry);

          // Descrição da ligação.
          relationshipMd.setLigacaoVO(ligVO);

          aliasEntry.setRelationshipMd(relationshipMd);
          
        } catch (FinderException e) {
          throw new Exception(new StringBuilder("Ligação entre instâncias não definida: ").append(rootAliasEntry.getInstanciaVO().getNome()).append("-->").append(aliasEntry.getInstanciaVO().getNome()).toString());
        }
      }
    }
  }

  // Efetua um parse na string do critério de consulta procurando nela por tokens de campos e de parametros.
  private void processUserCriteria() throws Exception {

    // Expressão de critério.
    String criteria = StringUtils.getEmptyAsNull(this.metadata.getCriteriaExpression());
    
    // Usuário não definiu critérios de seleção.
    if (criteria == null) {
      return;
    }
    
    // Expressão de critório transformada em uppercase para facilitar-nos a tarefa de definição dos tokens.
    StringBuffer upperBuf = new StringBuffer(criteria.toUpperCase());
    
    // Efetua a leitura da lista de identificadores de campos iniciados por $F{...} e de parametros (ligações) iniciados por $P{...}.
    
    this.userCriteriaFieldTokens = ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder() {
      
      public Object build(char[] tokenData, int start, int end) throws Exception {
        
        // Cria objeto token.
        TypedToken token = new TypedToken(new String(tokenData), TypedToken.FIELD);
        
        token.start = start;
        token.end = end;
        
        List path = buildPathNodesFromFieldIdentifier(token.tokenData);
  
        // Path-id do caminho original.
        String originalPathId = PathUtil.getSingleton().generatePathID(path);
        
        // Já trocamos o caminho para campos da mesma epécie ?
        if (replacedPaths.containsKey(originalPathId)) {
          path = (List)replacedPaths.get(originalPathId);
        } 
  
        // Processa nó representado pelo identificador no campo.
        String pathId = processAliasesNodes(path);
        
        // Nome do campo.
        token.properties.put("field-name", token.tokenData.substring(token.tokenData.lastIndexOf('.') + 1).trim());
        
        // Propriedades do token.
        token.properties.put("path", path);
        token.properties.put("path-id", pathId);
        
        return token;
      }
    });
    
    // Efetua a leitura da lista de parametros reais, escrito da seguinte maneira: $P{...}
    
    this.userCriteriaParameterTokens = ExpressionTokenizer.getTokens(upperBuf, "$P{", "}", new ExpressionTokenizer.TokenBuilder() {
      
      public Object build(char[] tokenData, int start, int end) throws Exception {
        
        // Cada token guarda somente sua posição; o nome do parâmetro é definido posteriormente.
        TypedToken token = new TypedToken(null, TypedToken.PARAMETER);
        
        token.start = start;
        token.end = end;
        
        return token;
      }
    });    
  }
  
  private static class TypedToken implements Serializable {
    
    Map properties;
    String tokenData;
    int end;
    int start;
    int type;
    
    static final int FIELD = 0;
    static final int PARAMETER = 1;
    
    public TypedToken(String token, int type) {
      this.tokenData = token;
      this.type = type;
      this.properties = new HashMap();
    }
    
  }
  
  /*
    Esta classe é designada a gerar de maneira iterativa o comando sql independente da profundidade da hierarquia ou a ordem em que foram
    processados.  Devem ser chamados os métodos  1o.  hasMoreWork(), enquanto retorno verdadeiro, 2o.  run()
  */
  
  private class JoinFragmentBuilder {
    
    AliasEntry lastPopped;
    
    Stack unresolved;
    StringBuffer buf = new StringBuffer(1024);

    public JoinFragmentBuilder(AliasEntry root) {
      
      this.unresolved = new Stack();
      
      this.unresolved.push(root);
    }
    
    public boolean hasMoreWork() {
      
      if (this.unresolved.size() > 0) {
        return true;
      }
      
      return false;
    }
    
    public void run() {
      
      AliasEntry entry = (AliasEntry)this.unresolved.pop();
      
      this.lastPopped = entry;
      
      processNode(entry);
    }

    private String getFragment() {
      return this.buf.toString();
    }
    
    private String getJoinDescription(LigacaoVO vo) {
      
      if ("I".equals(vo.getTipo())) {
        return "INNER JOIN";
      }
      
      if ("L".equals(vo.getTipo())) {
        return "LEFT JOIN";
      }
      
      if ("R".equals(vo.getTipo())) {
        return "RIGHT JOIN";
      } 
      
      throw new IllegalArgumentException(new StringBuilder("Tipo de ligação desconhecida (").append(vo.getInstanciaOrigem().getNome()).append("-->").append(vo.getInstanciaDestino().getNome()).append("): ").append(vo.getTipo()).toString());
    }
    
    private String getLinkExpression(AliasEntry sourceAlias, AliasEntry targetAlias, LigacaoVO ligacaoVO) {
      
      // Expressão de critério da ligação entre tabelas.
      StringBuffer lnkBuf = new StringBuffer(50);
      
      // Contabilizará a quantidade de expressões de ligação contidas na ligação atual.
      int lnkCount = 0;
      
      // Recupera campos da ligação atual.
      Iterator ite = ligacaoVO.getCampos().iterator();
      
      while (ite.hasNext()) {

        LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO)ite.next();
        
        // Campo origem da ligação atual.
        CampoVO campoOrigemVO = ligacaoCampoVO.getCampoOrigem();
        
        // Campo destino da ligação atual.
        CampoVO campoDestinoVO = ligacaoCampoVO.getCampoDestino();
        
        // Escrevendo ligação entre campos.
        
        if (lnkCount++ > 0) {
          lnkBuf.append(" AND ");
        }
      
        lnkBuf.append(sourceAlias.getAlias());
        lnkBuf.append('.');
        lnkBuf.append(campoOrigemVO.getNome().toUpperCase());
        lnkBuf.append(" = ");
        lnkBuf.append(targetAlias.getAlias());
        lnkBuf.append('.');
        lnkBuf.append(campoDestinoVO.getNome().toUpperCase());
      }
      
      return lnkBuf.toString();
    }
    
    private void processNode(final AliasEntry entry) {
      
      // Recupera metadados de ligação do alias atual.
      AliasEntry.RelationshipMetadata md = entry.getRelationshipMd();

      // Instancia de tabela a instância atual.
      String tableDescription = new StringBuilder(entry.getInstanciaVO().getNomeTabela().toUpperCase()).append(" ").append(entry.getAlias()).toString();
      
      if (md != null) {
        
        LigacaoVO ligacaoVO = md.getLigacaoVO();
        
        Collection campos = ligacaoVO.getCampos();
        
        // Temos pelo menos um nó descrevendo os campos entre as tabelas.
        if (campos.size() > 0) {
          
          this.buf.append(' ');
          this.buf.append(getJoinDescription(ligacaoVO));
          this.buf.append(' ');
          this.buf.append(tableDescription);
          this.buf.append(" ON(");
          this.buf.append(getLinkExpression(md.getSourceAlias(), entry, ligacaoVO));
          this.buf.append(")");
          
        } else {
          
          // Quando último a entrar na pilha precisamos dar um explicit join de todas as tabelas não atreladas.
          if (entry != this.lastPopped) {
            
            this.unresolved.push(entry);
            
            return;
          }
          
          // Após todas as tabelas existirem, criaremos a junção entre as tabelas, visto que sem a cláusula FROM não podemos fazer isso.
          this.buf.append(',');
          this.buf.append(tableDescription);
        }
        
      } else {
      
        this.buf.append(' ');
        this.buf.append(tableDescription);
      }
        
      // Efetua a classificação do mapa de aliases, serão priorizados os aliases com maior quantidade de elementos descendentes. 
      Collections.sort(entry.getChilds(), new Comparator() {
        
        public int compare(Object o1, Object o2) {
          return ((AliasEntry)o2).getChilds().size() - ((AliasEntry)o1).getChilds().size();
        }
      });
      
      // Procura por descendentes (childs).
      Iterator ite = entry.getChilds().iterator();
      
      while (ite.hasNext()) {
        
        processNode((AliasEntry)ite.next());
       }
    }
    
  }

  private class RelationTreeNavigator {
      
      RelationTreeNavigatorHandler handler;

      List pathList = new ArrayList();
      
      Map stackTrace = new HashMap();
      
      PreparedStatement getChildsStatement;

      public RelationTreeNavigator(JdbcWrapper jdbcWrapper) throws Exception {
        this.getChildsStatement = jdbcWrapper.getPreparedStatement("SELECT NUINSTDEST FROM TDDLIG WHERE NUINSTORIG = ?");
      }

      public void setHandler(RelationTreeNavigatorHandler handler) {
        this.handler = handler;
      }
      
      public void navigate(BigDecimal instanceId) throws Exception {
        
        // Instância já presente no caminho atual: ciclo de ligação, ignoramos.
        if (this.stackTrace.containsKey(instanceId)) {
        	return;
        }
        
        this.stackTrace.put(instanceId, instanceId);
        
        this.pathList.add(instanceId);
        
        if (this.handler.onNodeEntry(instanceId, this.pathList)) {
          
          this.getChildsStatement.setBigDecimal(1, instanceId);
          
          ResultSet rset = this.getChildsStatement.executeQuery();
          
          if (rset.next()) {

            Collection childs = new ArrayList();
            
            do {
              childs.add(rset.getBigDecimal(1));
            } while (rset.next());

            Iterator ite = childs.iterator();
            
            while (ite.hasNext()) {
              navigate((BigDecimal)ite.next());
            }
          }
        }
        
        this.pathList.remove(this.pathList.size() - 1);
        
        this.stackTrace.remove(instanceId);
      }
    }
    
    private interface RelationTreeNavigatorHandler {
      
      boolean onNodeEntry(BigDecimal instanceId, List path);
    }

}
