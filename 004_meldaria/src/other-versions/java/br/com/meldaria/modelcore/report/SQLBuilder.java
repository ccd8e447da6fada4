/*
 * Builds one SQL SELECT from report design metadata. The inputs are field bags, whose paths are
 * lists of data-dictionary instance IDs, and an optional user criteria expression holding $F{...}
 * field tokens and $P{...} parameter tokens. buildSQLStatement opens a JDBC session and runs a
 * fixed chain of steps. First it merges separate root trees into one, then gives an alias to every
 * path prefix. It then tokenizes the user criteria, loads the dictionary link behind each
 * parent/child alias pair and checks that exactly one root alias is left. Last, it binds
 * parameters and renders the field list, WHERE parts and join fragment. Each step leaves its
 * result in instance fields (aliases keyed by path ID, replaced paths, token lists) for the later
 * steps, so the order of calls is required.
 */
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

/**
 * The constructor creates the maps and the parameter list once, and nothing clears them. A second
 * buildSQLStatement call on the same instance therefore adds to the aliases and parameters left by
 * the first call.
 */
public class SQLBuilder implements Serializable
{
	/**
	 * Set by processAliasesHierarchy to the only alias that has no relationship metadata.
	 * JoinFragmentBuilder starts the FROM clause from it.
	 */
	private AliasEntry rootAlias;
	private DesignMetadata metadata;
	private JdbcWrapper jdbcWrapper;
	/**
	 * Holds one SQLStatement.Parameter per $P token, in token order, named PAR1, PAR2 and so on.
	 */
	private List parametersList;
	/**
	 * Both token lists are filled only by processUserCriteria and stay null without criteria.
	 * Every reader returns early when the criteria are empty, so the nulls are never read.
	 */
	private List userCriteriaFieldTokens;
	private List userCriteriaParameterTokens;
	/**
	 * Maps a path ID to its AliasEntry, with one entry for each distinct path prefix seen in field
	 * bags or criteria.
	 */
	private Map aliases;
	/**
	 * Maps an instance ID to the number of aliases already made for it, which drives the numeric
	 * suffix of later aliases of the same instance.
	 */
	private Map aliasesByInstanceId;
	/**
	 * Maps a root instance ID to the field bags whose path starts at it. processNodesRelations
	 * rebuilds it on each pass.
	 */
	private Map fieldBagsByRootId;
	private Map pathNodes;
	/**
	 * Maps the path ID a bag had before it was attached under another root to its new path, so
	 * criteria that still name the old path reach the moved aliases.
	 */
	private Map replacedPaths;
	/**
	 * A null fragment means "absent". buildSQLStatement leaves out the WHERE parts whose fragment
	 * is null.
	 */
	private String fieldListFragment;
	private String instanceCriteriaFragment;
	private String relationCriteriaFragment;
	private String relationFragment;
	private String userCriteriaFragment;

	public SQLBuilder(DesignMetadata metadata)
	{
		this.metadata = metadata;
		aliases = new HashMap();
		aliasesByInstanceId = new HashMap();
		parametersList = new ArrayList();
		replacedPaths = new HashMap();
	}

	public SQLStatement buildSQLStatement() throws Exception
	{	
		// The wrapper is stored in a field because getInstanceId and RelationTreeNavigator run
		// their queries on it while this session is open.
		jdbcWrapper = EntityFacadeFactory.getCoreFacade().getJdbcWrapper("dd.Instancia");
		SQLStatement statement = null;

		try
		{
			jdbcWrapper.openSession();

			// Root merging runs first because it rewrites bag paths before processFieldBags names
			// aliases from them. processUserCriteria needs replacedPaths and the bag aliases.
			// processRelations and processAliasesHierarchy need every alias in place, and the
			// fragment builders need everything before them.
			processNodesRelations();
			processFieldBags();
			processUserCriteria();
			processRelations();
			processAliasesHierarchy();
			processParameterTokens();
			buildFieldListFragment();
			buildUserCriteriaFragment();
			buildInstanceCriteriaFragment();
			buildRelationCriteriaFragment();
			buildRelationFragment();

			StringBuffer buf = new StringBuffer(2048);
			// The field list and join fragment are always present. WHERE is emitted only when one
			// of the three optional criteria exists.
			boolean needWhere = userCriteriaFragment != null || instanceCriteriaFragment != null || relationCriteriaFragment != null;

			buf.append("SELECT ");
			buf.append(fieldListFragment);
			buf.append(" FROM ");
			buf.append(relationFragment);

			if (needWhere)
			{
				boolean needAnd = false;
				// Each part gets its own parentheses inside one outer pair. With a relation part
				// "A.X = B.X" and a user part "A.Y > $P{PAR1}" the result is " WHERE ((A.X = B.X)
				// AND (A.Y > $P{PAR1}))".
				buf.append(" WHERE ("); // WHERE-ROOT

				if (relationCriteriaFragment != null)
				{
					buf.append('(');
					buf.append(relationCriteriaFragment);
					buf.append(')');
					needAnd = true;
				}

				if (instanceCriteriaFragment != null)
				{
					if (needAnd) buf.append(" AND ");
					buf.append('(');
					buf.append(instanceCriteriaFragment);
					buf.append(')');
					needAnd = true;
				}

				if (userCriteriaFragment != null)
				{
					if (needAnd) buf.append(" AND ");
					buf.append('(');
					buf.append(userCriteriaFragment);
					buf.append(')');
					needAnd = true;
				}

				buf.append(')'); // WHERE-ROOT
			}

			statement = new SQLStatement();
			statement.setParameters(parametersList);
			statement.setSqlCommand(buf.toString());
			// These are the same bag objects whose fields got their column names in
			// buildFieldListFragment, so the caller can match result columns to fields.
			statement.setFieldBags(metadata.getFieldBags());
		}
		finally
		{
			// The session is closed even when a step throws. The exception still propagates and no
			// statement is returned.
			if (jdbcWrapper != null)
			{
				jdbcWrapper.closeSession();
			}
		}

		return statement; 
	}

	/**
	 * Looks up the dd.Campo entry by field and table name, both compared in upper case. When
	 * several rows match, the first one the collection returns is used. No match raises
	 * CORE_E00701. Callers use it both to validate a name and to read the field's type.
	 */
	private PersistentLocalEntity getFieldByName(String tableName, String fieldName) throws Exception
	{
		FinderWrapper finder = new FinderWrapper("dd.Campo", null,
			"upper(campo.nome) = ? and upper(campo.nomeTabela) = ?", new Object[]{fieldName.toUpperCase(), tableName.toUpperCase()});

		Collection c = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);

		if (c.isEmpty())
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00701", new IllegalArgumentException("Campo '"+fieldName+"' da tabela '"+tableName+"' não encontrado no dicionário de dados"));
		}

		return (PersistentLocalEntity) c.iterator().next();
	}

	/**
	 * With no parent ID it looks for an instance with this name flagged RAIZ = 'S'. Otherwise it
	 * looks for an instance with this name that is the destination of a TDDLIG link from the
	 * parent. Only the first row is used, and an empty result raises CORE_E00702.
	 */
	private BigDecimal getInstanceId(String instanceName, BigDecimal rootInstanceId) throws Exception
	{
		PreparedStatement pstm = null;

		if (rootInstanceId == null) //identificando instância root
		{
			pstm = jdbcWrapper.getPreparedStatement("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ? AND RAIZ = 'S'");
			pstm.setString(1, instanceName);
		}
		else
		{
			pstm = jdbcWrapper.getPreparedStatement("SELECT LIG.NUINSTDEST FROM TDDLIG LIG,TDDINS INS WHERE LIG.NUINSTDEST = INS.NUINSTANCIA AND INS.NOMEINSTANCIA = ? AND LIG.NUINSTORIG = ?");
			pstm.setString(1, instanceName);
			pstm.setBigDecimal(2, rootInstanceId);
		}

		ResultSet rset = pstm.executeQuery();

		if (rset.next())
		{
			return rset.getBigDecimal(1);
		}

		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00702", new IllegalArgumentException("Instância não encontrada: "+instanceName));
	}

	/**
	 * For each root it walks the link tree of every other root and records each route that reaches
	 * the current root. The route is stored without its last element, so it starts at the other
	 * root and ends at the parent of the current root. For example, with roots 1 and 3 and links
	 * 1→2→3, the walk from 1 records [1,2] for root 3, and the walk from 3 finds nothing for root
	 * 1. The result maps a root ID to its list of routes.
	 */
	private Map getRootRelationsPossibilities(List rootsList) throws Exception
	{
		Map resolved = new HashMap();
		Collection unresolved = new ArrayList();
		RelationTreeNavigator treeNavigator = new RelationTreeNavigator(jdbcWrapper); //utilizado para navegar entre as árvores
	
		Iterator ite = rootsList.iterator();
		
		while (ite.hasNext()) //para cada root presente
		{
			PathNode currentRoot = (PathNode) ite.next();
			final BigDecimal currentId = currentRoot.getInstanceId();
			List possibilities = new ArrayList();

			Iterator rootIte = rootsList.iterator();

			while (rootIte.hasNext()) //percorrendo árvores
			{
				PathNode anotherRoot = (PathNode) rootIte.next();

				if (currentRoot != anotherRoot)
				{
					treeNavigator.setHandler(
						new RelationTreeNavigatorHandler()
						{
							public boolean onNodeEntry(BigDecimal instanceId, List path)
							{
								// Returning false stops the walk below the root that was found, so
								// only routes up to its first occurrence are recorded.
								if (instanceId.equals(currentId)) //possibilidade encontrada, interromper tratamento do nó
								{
									// The path list belongs to the navigator and changes as the
									// walk goes on, so the sublist is copied before it is stored.
									possibilities.add(new ArrayList(path.subList(0, path.size() - 1)));
									return false;
								}

								return true; //não terminar nó atual, continuar busca recursiva
							}
						}
					);

					treeNavigator.navigate(anotherRoot.getInstanceId()); //iniciar navegação em uma nova árvore
				}
			}

			if (!possibilities.isEmpty())
			{
				resolved.put(currentId, possibilities);
			}
			else
			{
				unresolved.add(currentRoot);
			}
		}

		// A root that no other tree reaches is still accepted when some recorded route starts at
		// it, because it can then serve as the top of the merged tree. In the example above, root
		// 1 passes because route [1,2] starts with 1. A root that is neither reached nor a route
		// start raises CORE_E00703.
		if (!unresolved.isEmpty()) //raízes não resolvidas
		{
			Iterator ite1 = unresolved.iterator();

			while (ite1.hasNext())
			{
				PathNode node = (PathNode) ite1.next();
				BigDecimal instanceId = node.getInstanceId();
				boolean atachmentFound = false;

				Iterator resIte = resolved.entrySet().iterator();

				while (resIte.hasNext())
				{
					Map.Entry entry = (Map.Entry) resIte.next();
					Collection possibilities = (Collection) entry.getValue();
					Iterator posIte = possibilities.iterator();

					while(posIte.hasNext())
					{
						List path = (List) posIte.next();

						if (path.get(0).equals(instanceId)) //encontrou possibilidade para essa raiz não resolvida
						{
							atachmentFound = true;
							break;
						}
					}

				}

				if (!atachmentFound) //raiz sem possibilidades de ligações
				{
					InstanciaVO vo = (InstanciaVO) EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Instancia", new Object[]{instanceId}).getValueObject();
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00703", new IllegalStateException("Nenhuma possibilidade de ligação foi encontrada para '"+vo.getNome()+"'."));
				}
			}
		}

		return resolved;
	}

	/**
	 * Emits "ALIAS.COLUMN AS name" for every field of every alias that has a bag. Aliases come in
	 * HashMap order. The output name depends on the pair of column name and alias: the first alias
	 * to use a column keeps the plain name, and later aliases add the count of earlier ones.
	 * CODPROD in alias P gives CODPROD, in alias P1 CODPROD1, and in a third alias CODPROD2. The
	 * chosen name is written back to the field. An empty list raises CORE_E00704.
	 */
	private void buildFieldListFragment() throws Exception 
	{
		StringBuffer buf = new StringBuffer(1046);
		EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
		Map fieldNames = new HashMap(); //nativeFieldName -> alias -> fieldName
		int fieldCount = 0;

		Iterator ite = aliases.entrySet().iterator();

		while(ite.hasNext())
		{
			AliasEntry aliasEntry = (AliasEntry) ((Map.Entry) ite.next()).getValue();
			InstanceFieldBag fieldBag = aliasEntry.getFieldBag();

			if (fieldBag != null)
			{
				Iterator fIte = fieldBag.getFields().iterator();

				while (fIte.hasNext())
				{
					InstanceField field = (InstanceField) fIte.next();
					CampoVO campoVO = (CampoVO) entityFacade.findEntityByPrimaryKey("dd.Campo", new Object[]{field.getFieldID()}).getValueObject();
					String nativeFieldName = campoVO.getNome();

					Map fieldNamebyAlias = (Map) fieldNames.get(nativeFieldName);
					if (fieldNamebyAlias == null)
					{
						fieldNamebyAlias = new HashMap();
						fieldNames.put(nativeFieldName, fieldNamebyAlias);
					}

					String fieldName = (String) fieldNamebyAlias.get(aliasEntry.getAlias());
					if (fieldName == null)
					{
						// A repeat of the same column in the same alias finds its name in the map
						// and reuses it instead of getting a new suffix.
						fieldName = (fieldNamebyAlias.isEmpty()) ? nativeFieldName : nativeFieldName + fieldNamebyAlias.size();
						fieldNamebyAlias.put(aliasEntry.getAlias(), fieldName);
					}

					if (fieldCount > 0) buf.append(", ");
					buf.append(aliasEntry.getAlias()).append('.').append(campoVO.getNome().toUpperCase()).append(" AS ").append(fieldName);
					field.setFieldName(fieldName);
					fieldCount++;
				}
			}
		}

		fieldListFragment = StringUtils.getEmptyAsNull(buf.toString());

		if (fieldListFragment == null)
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00704", new IllegalArgumentException("Lista de campos não definida."));
		}
	}

	/**
	 * Only instances flagged usaCriterio "S" with a non-blank expression take part. The expression
	 * is compiled once per instance number and cached, then ${alias} is filled in for each alias
	 * of that instance. Two aliases P and P1 of one instance therefore give "(P.ATIVO = 'S') AND
	 * (P1.ATIVO = 'S')" from a single compilation.
	 */
	private void buildInstanceCriteriaFragment() throws Exception
	{
		Map criteriaByInstanceId = new HashMap();
		StringBuffer buf = new StringBuffer(1024);
		int criteriaCount = 0;

		Iterator ite = aliases.entrySet().iterator();

		while(ite.hasNext())
		{
			AliasEntry aliasEntry = (AliasEntry) ((Map.Entry) ite.next()).getValue();
			InstanciaVO instanciaVO = aliasEntry.getInstanciaVO();

			if ("S".equals(instanciaVO.getUsaCriterio()))
			{
				String expressao = instanciaVO.getExpressao();

				if (expressao != null)
				{
					String expression = StringUtils.getEmptyAsNull(expressao);

					if (expression != null) //processar expression
					{
						String compiledExpression = (String) criteriaByInstanceId.get(instanciaVO.getNumero());

						if (compiledExpression == null)
						{
							compiledExpression = compileInstanceCriteria(instanciaVO, expression);
							criteriaByInstanceId.put(instanciaVO.getNumero(), compiledExpression);
						}

						StringBuffer expressionBuf = new StringBuffer(compiledExpression);
						StringUtils.replaceString("${alias}", aliasEntry.getAlias(), expressionBuf, true);
						if (criteriaCount++>0) buf.append(" AND ");
						buf.append('(').append(expressionBuf.toString()).append(')');
					}
				}
			}
		}

		instanceCriteriaFragment = StringUtils.getEmptyAsNull(buf.toString());
	}

	/**
	 * Creates or reuses a PathNode for each prefix of the path and links each new node to the node
	 * of the previous prefix. Paths with a shared prefix therefore grow one tree. For [1,2,3]
	 * there are nodes for [1], [1,2] and [1,2,3], and only [1] has no ancestor, which makes it a
	 * root candidate. The full path ID is returned, or null for an empty path.
	 */
	private String buildPathNodes(List path)
	{
		PathUtil pathUtil = PathUtil.getSingleton();

		int levelCount = 0;
		String pathId = null;
		PathNode ancestorNode = null;

		Iterator ite = path.iterator();

		while (ite.hasNext()) //processar até childNode
		{
			BigDecimal instanceID = (BigDecimal) ite.next();

			levelCount++;
			pathId = pathUtil.generatePathID(path, 0, levelCount);

			PathNode node = (PathNode) pathNodes.get(pathId);

			if (node == null) //processar node
			{
				node = new PathNode(instanceID, pathId);
				node.setAncestorNode(ancestorNode);
				pathNodes.put(pathId, node); //guarda node completo
			}

			ancestorNode = node;
		}

		return pathId;
	}

	/**
	 * Turns a dotted identifier such as "PEDIDO.ITEM.QTD" into instance IDs. The first name is
	 * resolved as a root instance and each later name as a child of the one before. The last token
	 * is the field name and is skipped, so this example gives [idPEDIDO, idITEM]. An identifier
	 * with fewer than two tokens raises CORE_E00705.
	 */
	private List buildPathNodesFromFieldIdentifier(String fieldIdentifier) throws Exception
	{
		List path = new ArrayList(); //List de instance IDs (BigDecimal)
		StringTokenizer tokenizer = new StringTokenizer(fieldIdentifier, ".");
		int tokensCount = tokenizer.countTokens();

		if (tokensCount < 2)
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00705", new IllegalArgumentException("Impossível resolver path, identificador de campo inválido: "+fieldIdentifier));
		}

		BigDecimal previousInstanceId = null;
		int end = tokensCount - 1;

		for (int i = 0; i < end; i++)
		{		
			String instanceName = tokenizer.nextToken();
			BigDecimal instanceId = getInstanceId(instanceName, previousInstanceId);
			path.add(instanceId);
			previousInstanceId = instanceId;
		}

		return path;
	}

	/**
	 * Works like the instance criteria, but the cache key is the link's primary key. Two
	 * placeholders are filled in: the parent alias for ${source.alias} and this alias for
	 * ${target.alias}.
	 */
	private void buildRelationCriteriaFragment() throws Exception
	{
		Map criteriaByRelation = new HashMap();
		StringBuffer buf = new StringBuffer(1024);
		int criteriaCount = 0;

		Iterator ite = aliases.entrySet().iterator();

		while(ite.hasNext())
		{
			AliasEntry aliasEntry = (AliasEntry) ((Map.Entry) ite.next()).getValue();
			AliasEntry.RelationshipMetadata relationshipMd = aliasEntry.getRelationshipMd();

			if (relationshipMd != null && relationshipMd.getLigacaoVO().getExpressao() != null)
			{
				String expression = StringUtils.getEmptyAsNull(relationshipMd.getLigacaoVO().getExpressao());

				if (expression != null) //processar expression
				{
					LigacaoVO ligacaoVO = relationshipMd.getLigacaoVO();
					String compiledExpression = (String) criteriaByRelation.get(((DynamicVO) ligacaoVO).getPrimaryKey());

					if (compiledExpression == null)
					{
						compiledExpression = compileRelationCriteria(ligacaoVO, expression);
						criteriaByRelation.put(((DynamicVO) ligacaoVO).getPrimaryKey(), compiledExpression);
					}

					StringBuffer expressionBuf = new StringBuffer(compiledExpression);
					StringUtils.replaceString("${source.alias}", relationshipMd.getSourceAlias().getAlias(), expressionBuf, true);
					StringUtils.replaceString("${target.alias}", aliasEntry.getAlias(), expressionBuf, true);
					if (criteriaCount++>0) buf.append(" AND ");
					buf.append('(').append(expressionBuf.toString()).append(')');
				}
			}
		}

		relationCriteriaFragment = StringUtils.getEmptyAsNull(buf.toString());
	}

	/**
	 * Turns every route still unresolved into a hint for its root, rendering each route as dotted
	 * instance names. For example [1,2] becomes "A.B" when instance 1 is named A and instance 2 is
	 * named B. The exception is registered and returned, and the caller throws it.
	 */
	private UnresolvedRootsRelationException buildRelationException(Map possibilitiesByRoot) throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
		List hints = new ArrayList();

		Iterator ite = possibilitiesByRoot.entrySet().iterator();

		while (ite.hasNext())
		{
			Map.Entry entry = (Map.Entry) ite.next();
			BigDecimal instanceRootId = (BigDecimal) entry.getKey();
			List possibilities = (List) entry.getValue();
			InstanciaVO vo = (InstanciaVO) entityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{instanceRootId}).getValueObject();
			RelationHint hint = new RelationHint(vo);

			Iterator posIte = possibilities.iterator();

			while (posIte.hasNext())
			{
				List path = (List) posIte.next();
				StringBuffer buf = new StringBuffer();

				Iterator pathIte = path.iterator();

				while (pathIte.hasNext())
				{
					BigDecimal nodeId = (BigDecimal) pathIte.next();
					InstanciaVO nodeVO = (InstanciaVO) entityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{nodeId}).getValueObject();

					if (buf.length() > 0) buf.append('.');

					buf.append(nodeVO.getNome());
				}

				hint.addElement(new PathDescriptor(buf.toString(), path));
			}

			hints.add(hint);
		}

		UnresolvedRootsRelationException result = (UnresolvedRootsRelationException) SKError.registry(TSLevel.ERROR, "CORE_E00706", new UnresolvedRootsRelationException("Ligações entre roots não resolvidas"));
		result.setRelationHints(hints);
		return result;
	}

	/**
	 * The builder pops aliases from its stack until none are left. Deferred aliases are pushed
	 * back during processing, which is why the loop cannot be a single call.
	 */
	private void buildRelationFragment()
	{
		JoinFragmentBuilder joinBuilder = new JoinFragmentBuilder(rootAlias);

		while(joinBuilder.hasMoreWork())
		{
			joinBuilder.run();
		}

		relationFragment = joinBuilder.getFragment();
	}

	/**
	 * Merges the field and parameter tokens, sorted by start position, and rebuilds the criteria
	 * from the original text. The text between tokens is copied unchanged. A field token becomes
	 * ALIAS.FIELD after the field is checked against the alias's table, and a parameter token
	 * becomes $P{PARn}. For example "$F{A.X} > $P{V} .E. $F{A.Y} = 1" becomes "A.X > $P{PAR1} AND
	 * A.Y = 1".
	 */
	private void buildUserCriteriaFragment() throws Exception
	{
		String criteria = StringUtils.getEmptyAsNull(metadata.getCriteriaExpression());

		if (criteria == null) return;

		char[] expressionChars = criteria.toCharArray();
		StringBuffer buf = new StringBuffer(1024);
		List tokens = new ArrayList();
		tokens.addAll(userCriteriaFieldTokens);
		tokens.addAll(userCriteriaParameterTokens);

		Collections.sort(tokens, new Comparator() //ordenar tokens pela posição de início
		{
			public int compare(Object o1, Object o2)
			{
				return ((TypedToken) o1).start - ((TypedToken) o2).start;
			}
		});

		int sourceIndex = 0;

		Iterator ite = tokens.iterator();

		while(ite.hasNext())
		{
			TypedToken token = (TypedToken) ite.next();
			// The token positions come from the upper-cased copy, but the characters are copied
			// from the original expression. This keeps the user's literals in their own case.
			buf.append(expressionChars, sourceIndex, token.start - sourceIndex);

			switch (token.type)
			{
			case TypedToken.FIELD:
				AliasEntry aliasEntry = (AliasEntry) aliases.get(token.properties.get("path-id"));

				if (aliasEntry == null) //incoerência
				{
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00707", new IllegalStateException("Alias não encontrado para campo em critério de usuário: "+token.tokenData));
				}

				String fieldName = ((String) token.properties.get("field-name")).toUpperCase();
				getFieldByName(aliasEntry.getInstanciaVO().getNomeTabela(), fieldName);
				buf.append(aliasEntry.getAlias()).append('.').append(fieldName);
				break;
			case TypedToken.PARAMETER:
				buf.append("$P{").append(token.properties.get("param-name")).append("}");
			}

			// The code treats end as the token's last character, so copying resumes just after the
			// closing brace.
			sourceIndex = token.end + 1;
		}

		if (sourceIndex < expressionChars.length)
		{
			buf.append(expressionChars, sourceIndex, expressionChars.length - sourceIndex);
		}

		// The dotted operators are replaced only after tokens are substituted, so the replacement
		// runs over the finished SQL text.
		StringUtils.replaceString(".E.", "AND", buf, true);
		StringUtils.replaceString(".e.", "AND", buf, true);
		StringUtils.replaceString(".OU.", "OR", buf, true);
		StringUtils.replaceString(".ou.", "OR", buf, true);

		this.userCriteriaFragment = buf.toString();
	}

	/**
	 * Moves every bag whose path starts at rootId under pathToAttach. For each bag it records old
	 * path ID → new path so that criteria naming the old path find the moved aliases. A root with
	 * no bag list raises CORE_E00708.
	 */
	private void changePathByRootId(BigDecimal rootId, List pathToAttach) throws Exception
	{
		List fieldBags = (List) fieldBagsByRootId.get(rootId);

		if (fieldBags == null) //incoerência
		{
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00708", new IllegalStateException("Lista de fieldBags não encontrada para "+rootId));
		}

		Iterator bagIte = fieldBags.iterator();

		while (bagIte.hasNext()) //subistituir paths para fieldBags originalmente ligadas em rootID
		{
			InstanceFieldBag bag = (InstanceFieldBag) bagIte.next();
			String oldId = PathUtil.getSingleton().generatePathID(bag.getPath());
			bag.attachToPath(pathToAttach);
			replacedPaths.put(oldId, bag.getPath()); //guarda por questões de integridade na hora de processar expressão de critério (usuário)
		}
	}

	/**
	 * Tokens are found in an upper-cased copy. Each token must have exactly one dot and name this
	 * instance exactly, otherwise CORE_E00709 or CORE_E00710 is raised. The field must exist in
	 * the instance table. Each token becomes "${alias}.FIELD" and the other text is copied from
	 * the original, so "$F{CLIENTE.ATIVO} = 'S'" gives "${alias}.ATIVO = 'S'".
	 */
	private String compileInstanceCriteria(final InstanciaVO instanciaVO, String expression) throws Exception
	{
		StringBuffer upperBuf = new StringBuffer(expression.toUpperCase());
		List tokens = ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder()
		{
			public Object build(char[] tokenData, int start, int end) throws Exception
			{
				TypedToken token = new TypedToken(new String(tokenData), TypedToken.FIELD);
				token.start = start;
				token.end = end;

				//analisar token de referência a campo
				if (StringUtils.countChars(token.tokenData, '.') == 1)
				{
					String instanceName = token.tokenData.substring(0, token.tokenData.indexOf('.')).trim();

					if (instanceName.equals(instanciaVO.getNome()))
					{
						String fieldName = token.tokenData.substring(token.tokenData.lastIndexOf('.') + 1).trim();
						getFieldByName(instanciaVO.getNomeTabela(), fieldName);
						token.properties.put("field-name", fieldName);
					}
					else
					{
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00710", new IllegalArgumentException("Somente campos da própria instância podem ser referenciados no critério da mesma ("+instanciaVO.getNome()+"): "+token.tokenData));
					}
				}
				else
				{
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00709", new IllegalArgumentException("Descrição de campo inválida em critério de instância ("+instanciaVO.getNome()+"): "+token.tokenData));
				}

				return token;
			}
		});

		StringBuffer buf = new StringBuffer();
		char[] expressionChars = expression.toCharArray();
		int sourceIndex = 0;

		Iterator ite = tokens.iterator();

		while(ite.hasNext())
		{
			TypedToken token = (TypedToken) ite.next();
			buf.append(expressionChars, sourceIndex, token.start - sourceIndex);
			buf.append("${alias}.").append(((String) token.properties.get("field-name")).toUpperCase());
			sourceIndex = token.end + 1;
		}

		if (sourceIndex < expressionChars.length)
		{
			buf.append(expressionChars, sourceIndex, expressionChars.length - sourceIndex);
		}

		return buf.toString();
	}

	/**
	 * A token may name either the origin or the destination instance of the link. It becomes
	 * ${source.alias}.FIELD or ${target.alias}.FIELD, and the field is checked against the
	 * matching table. When both ends have the same name, the origin branch is taken first. Any
	 * other name raises CORE_E00712, and a token without exactly one dot raises CORE_E00711.
	 */
	private String compileRelationCriteria(final LigacaoVO ligacaoVO, String expression) throws Exception
	{
		StringBuffer upperBuf = new StringBuffer(expression.toUpperCase());
		List tokens = ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder()
		{
			public Object build(char[] tokenData, int start, int end) throws Exception
			{
				TypedToken token = new TypedToken(new String(tokenData), TypedToken.FIELD);
				token.start = start;
				token.end = end;

				String relationDescription = ligacaoVO.getInstanciaOrigem().getNome()+"-->"+ligacaoVO.getInstanciaDestino().getNome();

				//analisar token de referência a campo
				if (StringUtils.countChars(token.tokenData, '.') == 1)
				{
					String tableName = null;
					String instanceName = token.tokenData.substring(0, token.tokenData.indexOf('.')).trim();

					if (instanceName.equals(ligacaoVO.getInstanciaOrigem().getNome()))
					{
						tableName = ligacaoVO.getInstanciaOrigem().getNomeTabela();
						token.properties.put("alias-pattern", "${source.alias}");
					}
					else if (instanceName.equals(ligacaoVO.getInstanciaDestino().getNome()))
					{
						tableName = ligacaoVO.getInstanciaDestino().getNomeTabela();
						token.properties.put("alias-pattern", "${target.alias}");
					}
					else
					{
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00712", new IllegalArgumentException("Somente campos da instância de origem ou destino podem ser referenciados em critério de ligação ("+relationDescription+"): "+token.tokenData));
					}

					String fieldName = token.tokenData.substring(token.tokenData.lastIndexOf('.') + 1).trim();
					getFieldByName(tableName, fieldName);
					token.properties.put("field-name", fieldName);
				}
				else
				{
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00711", new IllegalArgumentException("Descrição de campo inválida em critério de ligação ("+relationDescription+"): "+token.tokenData));
				}

				return token;
			}
		});

		StringBuffer buf = new StringBuffer();
		char[] expressionChars = expression.toCharArray();
		int sourceIndex = 0;

		Iterator ite = tokens.iterator();

		while(ite.hasNext())
		{
			TypedToken token = (TypedToken) ite.next();
			buf.append(expressionChars, sourceIndex, token.start - sourceIndex);
			buf.append(token.properties.get("alias-pattern")).append('.').append(((String) token.properties.get("field-name")).toUpperCase());
			sourceIndex = token.end + 1;
		}

		if (sourceIndex < expressionChars.length)
		{
			buf.append(expressionChars, sourceIndex, expressionChars.length - sourceIndex);
		}

		return buf.toString();
	}

	/**
	 * Every alias with relationship metadata is added to its source alias's children, which builds
	 * the tree that the join builder walks. Exactly one alias must be left without a parent. None
	 * raises CORE_E00714 and more than one raises CORE_E00713.
	 */
	private void processAliasesHierarchy() throws Exception
	{
		List rootsList = new ArrayList();

		Iterator ite = aliases.entrySet().iterator();

		while (ite.hasNext())
		{
			AliasEntry aliasEntry = (AliasEntry) ((Map.Entry) ite.next()).getValue();
			AliasEntry.RelationshipMetadata md = aliasEntry.getRelationshipMd();

			if (md != null) // instância tem pai
			{
				md.getSourceAlias().addChild(aliasEntry);
			}
			else // é raiz
			{
				rootsList.add(aliasEntry);
			}
		}

		if (rootsList.isEmpty()) //impossível não encontrar o root, incoerência
		{
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00714", new IllegalStateException("Alias principal da árvore não foi definido"));
		}

		if (rootsList.size() == 1)
		{
			rootAlias = (AliasEntry) rootsList.get(0);
		}
		else
		{
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00713", new IllegalStateException("Mais de um Alias foi definido como principal."));
		}
	}

	/**
	 * Creates an AliasEntry for each prefix of the path that has none yet. The alias name is the
	 * instance name the first time and the name plus a count after that. For example, paths [1,2]
	 * and [3,2] name instance 2 first ITEM and then ITEM1. Each new entry receives the previous
	 * prefix's path ID through setRootPathId, and the first gets null. The full path ID is
	 * returned.
	 */
	private String processAliasesNodes(List pathList) throws Exception
	{
		PathUtil pathUtil = PathUtil.getSingleton();
		EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();

		int levelCount = 0;
		String pathId = null;
		String rootPathId = null;

		Iterator pathIte = pathList.iterator();

		while (pathIte.hasNext()) //processar até childNode
		{
			BigDecimal instanceID = (BigDecimal) pathIte.next();

			levelCount++;
			pathId = pathUtil.generatePathID(pathList, 0, levelCount);

			AliasEntry aliasEntry = (AliasEntry) aliases.get(pathId);

			if (aliasEntry == null) //processar alias
			{
				Integer aliasIdx = (Integer) aliasesByInstanceId.get(instanceID);
				InstanciaVO instanciaVO = (InstanciaVO) entityFacade.findEntityByPrimaryKey("dd.Instancia", new Object[]{instanceID}).getValueObject();

				if (aliasIdx == null) aliasIdx = new Integer(0);
				int idx = aliasIdx.intValue();
				String alias = (idx == 0) ? instanciaVO.getNome() : instanciaVO.getNome()+idx;
				aliasEntry = new AliasEntry(alias, instanciaVO, pathId, pathList.subList(0, levelCount));
				aliasEntry.setRootPathId(rootPathId);
				aliasesByInstanceId.put(instanceID, new Integer(++idx));
				aliases.put(pathId, aliasEntry); //guarda alias completo
			}

			rootPathId = pathId;

		}

		return pathId;
	}

	/**
	 * Gives aliases to every bag path and hands each bag to the alias of its full path.
	 * Intermediate prefixes get aliases with no bag, which are joined but add no columns. An empty
	 * path raises CORE_E00715.
	 */
	private void processFieldBags() throws Exception
	{
		Collection fieldBags = metadata.getFieldBags();
		PathUtil pathUtil = PathUtil.getSingleton();
		EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();

		Iterator bagsIte = fieldBags.iterator();

		while(bagsIte.hasNext()) //processar aliases
		{
			InstanceFieldBag fieldBag = (InstanceFieldBag) bagsIte.next();
			List fieldBagPath = fieldBag.getPath();

			if (fieldBagPath.isEmpty())
			{
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00715", new IllegalArgumentException("FieldBag com path vazia."));
			}

			String fieldBagPathId = processAliasesNodes(fieldBagPath); //pathID principal do fieldBag
			AliasEntry mainEntry = (AliasEntry) aliases.get(fieldBagPathId);

			if (mainEntry == null) //impossível não encontrar, incoerência
			{
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00716", new IllegalStateException("Erro interno: Path-id principal não encontrado na lista de aliases."));
			}

			mainEntry.setFieldBag(fieldBag);
		}
	}

	/**
	 * Runs at most two passes. Each pass rebuilds the path nodes from the current bag paths and
	 * criteria, then collects the nodes that have no ancestor. A single root ends the work. With
	 * several roots, each root's routes are checked. A route the user chose in the metadata is
	 * always applied. A single detected route is applied only when the check against the routes of
	 * its starting root finds no match. Applied roots are removed from the map, and the next pass
	 * sees their bags under the new paths.
	 */
	private void processNodesRelations() throws Exception
	{
		for (int pass=1; pass<=2; pass++) //reservar segunda passagem para erro
		{
			List roots = new ArrayList();
			pathNodes = new HashMap(); //pathId → PathNode
			fieldBagsByRootId = new HashMap(); //list de fieldBags agrupadas por root instance ID
			processPathNodes();

			Iterator ite = pathNodes.entrySet().iterator();

			while (ite.hasNext())
			{
				Map.Entry entry = (Map.Entry) ite.next();
				PathNode node = (PathNode) entry.getValue();
	
				if (node.getAncestorNode() == null)
				{
					roots.add(node);
				}
			}

			if (roots.isEmpty()) //incoerência, nenhuma instância raiz definida
			{
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00717", new IllegalStateException("Nenhuma instância foi eleita como root no passo "+pass+"."));
			}

			if (roots.size() <= 1) break;  //raiz encontrado, sem necessidade de atacha-los

			Map possibilitiesByRoot = getRootRelationsPossibilities(roots); //verifica possibilidades de relação entre outros paths para todos os paths encontrados
			Iterator ite1 = possibilitiesByRoot.entrySet().iterator();

			while (ite1.hasNext())
			{
				Map.Entry entry = (Map.Entry) ite1.next();
				BigDecimal instanceRootId = (BigDecimal) entry.getKey();
				List possibilities = (List) entry.getValue();
				List userSelectedPath = metadata.getRootRealtion(instanceRootId); //verificando escolhas conhecidas, usuário forçou algum

				if (userSelectedPath != null) //usuário forçou ligação para path informado
				{
					ite1.remove(); //remover relação para root atual
					changePathByRootId(instanceRootId, userSelectedPath);
				}
				else if (possibilities.size() == 1) //detectou uma relação automaticamente
				{
					List possibilityPath = (List) possibilities.get(0);
					List rootPossibilities = (List) possibilitiesByRoot.get(possibilityPath.get(0));
					boolean foundAtList = false;

					if (rootPossibilities != null)
					{
						Iterator posIte = rootPossibilities.iterator();

						while (posIte.hasNext())
						{
							BigDecimal instanceID = (BigDecimal) posIte.next();

							if (instanceID.equals(instanceRootId)) //relação biderecional encontrada, não pode ser associada
							{
								foundAtList = true;
								break;
							}
						}
					}

					// Attaching the root here rewrites its bag paths, so in the next pass its
					// former root node is no longer built.
					if (!foundAtList) //relação biderecional não encontrada, associar roots
					{
						ite1.remove(); //remover relação para root atual, fortalecendo segunda passagem
						changePathByRootId(instanceRootId, possibilityPath);
					}
				}
			}

			// Entries left after the first pass lead to a second pass with the attached paths.
			// Entries still left after the second pass raise the hint-carrying exception. An empty
			// map ends the loop at once.
			if (possibilitiesByRoot.size() > 0)
			{
				if (pass == 2) //possíveis ligações não resolvidas na segunda iteração, erro
				{
					UnresolvedRootsRelationException error = buildRelationException(possibilitiesByRoot);
					throw error;
				}

			}
			else break;
		}
	}

	/**
	 * Binds each $P token to the nearest field token that ends before it. The scan goes back one
	 * character at a time from just before the parameter and checks every field span, and no
	 * preceding field raises CORE_E00718. The parameter's label is the original text from the
	 * field's start to two characters before the $P. For "$F{A.X} >= $P{V}" the label is "$F{A.X}
	 * >=". Its type comes from the field's dd.Campo entry.
	 */
	private void processParameterTokens() throws Exception
	{
		String criteriaExpression = StringUtils.getEmptyAsNull(metadata.getCriteriaExpression());

		if (criteriaExpression == null) 
		{
			return;
		}

		//montar vetor dos limites dos fieldTokens, tal matriz otimiza processo de associação de parâmetros a campos
		int[][] fieldPos = new int[userCriteriaFieldTokens.size()][2];

		int i = 0;
		Iterator ite = userCriteriaFieldTokens.iterator();

		while(ite.hasNext())
		{
			TypedToken fieldToken = (TypedToken) ite.next();
			fieldPos[i][0] = fieldToken.start; //posição inicial
			fieldPos[i][1] = fieldToken.end;  // posição final
			i++;
		}

		int paramCount = 1;

		Iterator ite1 = userCriteriaParameterTokens.iterator();

		while(ite1.hasNext()) //para cada ocorrência de parâmetro
		{
			TypedToken parToken = (TypedToken) ite1.next();
			TypedToken fieldToken = null;
			int charPos = parToken.start;

			// The post-decrement means the first position tested is parToken.start - 1.
			while (charPos-- >= 0 && fieldToken == null) //tratando campo relacionado ao parâmetro
			{
				for (i = 0; i < fieldPos.length; i++) //para cada campo
				{
					int start = fieldPos[i][0];
					int end = fieldPos[i][1];

					if (charPos>=start && charPos<=end)
					{
						fieldToken = (TypedToken) userCriteriaFieldTokens.get(i);
						break;
					}
				}
			}

			if (fieldToken == null)
			{
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00718", new IllegalArgumentException("Uso indevido de parâmetro de critério, campo relacionado não encontrado."));
			}

			AliasEntry aliasEntry = (AliasEntry) aliases.get(fieldToken.properties.get("path-id"));

			if (aliasEntry == null) //incoerência
			{
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00719", new IllegalStateException("Erro interno: Alias não encontrado."));
			}

			CampoVO campoVO =(CampoVO) getFieldByName(aliasEntry.getInstanciaVO().getNomeTabela(), (String) fieldToken.properties.get("field-name")).getValueObject();
			// The number grows once per parameter token, in the order the tokenizer returned them.
			// buildUserCriteriaFragment later writes the stored name in place of the token.
			String paramName = "PAR"+paramCount;
			SQLStatement.Parameter param = new SQLStatement.Parameter(criteriaExpression.substring(fieldToken.start, parToken.start-1), campoVO.getTipo(), paramName);
			parToken.properties.put("param-name", paramName);
			parametersList.add(param);
			paramCount++;
		}
	}

	/**
	 * Adds path nodes for every bag and groups the bags by their first instance ID, which
	 * processNodesRelations uses as the root key. It then adds nodes for every criteria field
	 * path, so instances named only in criteria take part in root detection. Resolving those names
	 * runs queries, so an open session is required.
	 */
	private void processPathNodes() throws Exception
	{
		Collection fieldBags = metadata.getFieldBags();
		String criteria = StringUtils.getEmptyAsNull(metadata.getCriteriaExpression());

		Iterator bagsIte = fieldBags.iterator();

		//processar fields relacionados às fieldBags
		while(bagsIte.hasNext())
		{
			InstanceFieldBag fieldBag = (InstanceFieldBag) bagsIte.next();
			List fieldBagPath = fieldBag.getPath();

			if (fieldBagPath.isEmpty())
			{
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00720", new IllegalArgumentException("FieldBag com path vazia."));
			}

			buildPathNodes(fieldBagPath);

			BigDecimal rootInstanceId = (BigDecimal) fieldBagPath.get(0);
			List fieldBagsByRoot = (List) fieldBagsByRootId.get(rootInstanceId);

			if (fieldBagsByRoot == null)
			{
				fieldBagsByRoot = new ArrayList();
				fieldBagsByRootId.put(rootInstanceId, fieldBagsByRoot);
			}

			fieldBagsByRoot.add(fieldBag);

		}

		if (criteria != null)
		{
			//processar nodes relacionados aos critérios 
			StringBuffer upperBuf = new StringBuffer(criteria.toUpperCase());
			ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder()
			{
				public Object build(char[] tokenData, int start, int end) throws Exception
				{
					List path = buildPathNodesFromFieldIdentifier(new String(tokenData));
					buildPathNodes(path);
					// This builder is used only for its side effect on pathNodes, and the list of
					// null tokens it produces is discarded.
					return null;
				}
			});
		}
	}

	/**
	 * For each alias with a parent prefix, it loads the dd.Ligacao row keyed by the parent's and
	 * the child's instance numbers. The row is stored as relationship metadata whose source is the
	 * parent alias. A missing link surfaces as a FinderException and is raised again as
	 * CORE_E00721, naming both instances.
	 */
	private void processRelations() throws Exception
	{
		EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
		Iterator ite = aliases.entrySet().iterator();

		while(ite.hasNext())
		{
			Map.Entry entry = (Map.Entry) ite.next();
			AliasEntry aliasEntry = (AliasEntry) entry.getValue();
			String rootPathId = aliasEntry.getRootPathId();

			if (rootPathId != null)
			{
				AliasEntry rootAliasEntry = (AliasEntry) aliases.get(rootPathId);

				try
				{
					EntityPrimaryKey key = new EntityPrimaryKey(new Object[]{rootAliasEntry.getInstanciaVO().getNumero(), aliasEntry.getInstanciaVO().getNumero()});
					LigacaoVO ligVO = (LigacaoVO) entityFacade.findEntityByPrimaryKey("dd.Ligacao", key).getValueObject();
					AliasEntry.RelationshipMetadata relationshipMd = new AliasEntry.RelationshipMetadata(rootAliasEntry);
					relationshipMd.setLigacaoVO(ligVO);
					aliasEntry.setRelationshipMd(relationshipMd);
				}
				catch (FinderException e)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00721", new Exception("Ligação entre instâncias não definida: "+rootAliasEntry.getInstanciaVO().getNome()+"-->"+aliasEntry.getInstanciaVO().getNome()));
				}
			}
		}
	}

	/**
	 * Field tokens are resolved to instance paths. A path that was moved during root merging is
	 * swapped for its new path, and its aliases are created, so criteria-only instances also get
	 * joined. Each token stores field-name, path and path-id. Parameter tokens store only their
	 * span, and processParameterTokens names them later.
	 */
	private void processUserCriteria() throws Exception
	{
		String criteria = StringUtils.getEmptyAsNull(metadata.getCriteriaExpression());

		if (criteria == null) return;

		StringBuffer upperBuf = new StringBuffer(criteria.toUpperCase());

		//processar campos relativos ao critério de usuário
		userCriteriaFieldTokens = ExpressionTokenizer.getTokens(upperBuf, "$F{", "}", new ExpressionTokenizer.TokenBuilder()
		{
			public Object build(char[] tokenData, int start, int end) throws Exception
			{
				TypedToken token = new TypedToken(new String(tokenData), TypedToken.FIELD);
				token.start =  start;
				token.end =  end;

				List path = buildPathNodesFromFieldIdentifier(token.tokenData); //pode estar substituido 
				String originalPathId = PathUtil.getSingleton().generatePathID(path);

				if (replacedPaths.containsKey(originalPathId)) //existe substituição de path
				{
					path = (List) replacedPaths.get(originalPathId);
				}

				String pathId = processAliasesNodes(path); //captura nodes relativos ao path fornecido
				token.properties.put("field-name", token.tokenData.substring(token.tokenData.lastIndexOf('.') + 1).trim());
				token.properties.put("path", path);
				token.properties.put("path-id", pathId);

				return token;
			}
		});

		//processar parâmetros do critério de usuário
		userCriteriaParameterTokens = ExpressionTokenizer.getTokens(upperBuf, "$P{", "}", new ExpressionTokenizer.TokenBuilder()
		{
			public Object build(char[] tokenData, int start, int end) throws Exception
			{
				TypedToken token = new TypedToken(null, TypedToken.PARAMETER); // somente a posição do parâmetro é utilizada
				token.start =  start;
				token.end =  end;

				return token;
			}
		});
	}

	public static void main(String[] args)
	{
	}

	/**
	 * Describes one span in the criteria text. The properties map carries the keys "field-name",
	 * "path", "path-id", "param-name" and "alias-pattern", depending on where the token was built.
	 */
	private static class TypedToken implements Serializable 
	{
		Map properties;
		String tokenData;
		int end;
		int start;
		int type;
		//types
		static final int FIELD = 0;
		static final int PARAMETER = 1;

		public TypedToken(String token, int type)
		{
			this.tokenData = token;
			this.type = type;
			this.properties = new HashMap();
		}
	}

	/**
	 * Builds the FROM text depth-first from the root alias. The root gives " TABLE ALIAS". A child
	 * whose link has fields gives " INNER JOIN TABLE ALIAS ON(P.F = C.G)". A child whose link has
	 * no fields is pushed onto the stack the first time it is reached, together with its subtree.
	 * It is emitted later as ", TABLE ALIAS" when popped, so such comma-joined tables follow the
	 * whole joined chain.
	 */
	private class JoinFragmentBuilder
	{
		AliasEntry lastPopped;
		Stack unresolved; 
		StringBuffer buf = new StringBuffer(1024);

		public JoinFragmentBuilder(AliasEntry root)
		{
			super();
			unresolved = new Stack();
			unresolved.push(root);
		}

		public boolean hasMoreWork()
		{
			return unresolved.size() > 0;
		}

		public void run()
		{
			AliasEntry entry = (AliasEntry) unresolved.pop();
			lastPopped = entry;
			processNode(entry);
		}

		private String getFragment()
		{
			return buf.toString();
		}

		/**
		 * Maps link type I, L or R to INNER, LEFT or RIGHT JOIN. Any other value raises
		 * CORE_E00722.
		 */
		private String getJoinDescription(LigacaoVO vo)
		{
			if ("I".equals(vo.getTipo()))
			{
				return "INNER JOIN";
			}

			if ("L".equals(vo.getTipo()))
			{
				return "LEFT JOIN";
			}

			if ("R".equals(vo.getTipo()))
			{
				return "RIGHT JOIN";
			}

			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00722", new IllegalArgumentException("Tipo de ligação desconhecida ("+vo.getInstanciaOrigem().getNome()+"-->"+vo.getInstanciaDestino().getNome()+"): "+vo.getTipo()));
		}

		/**
		 * Pairs each origin field with its destination field and joins the pairs with AND. For
		 * example two pairs give "P.NUNOTA = I.NUNOTA AND P.SEQ = I.SEQ".
		 */
		private String getLinkExpression(AliasEntry sourceAlias, AliasEntry targetAlias, LigacaoVO ligacaoVO)
		{
			StringBuffer lnkBuf = new StringBuffer(50);
			int lnkCount = 0;
			Iterator ite = ligacaoVO.getCampos().iterator();

			while (ite.hasNext())
			{
				LigacaoCampoVO ligacaoCampoVO = (LigacaoCampoVO) ite.next();
				CampoVO campoOrigemVO = ligacaoCampoVO.getCampoOrigem();
				CampoVO campoDestinoVO = ligacaoCampoVO.getCampoDestino();
				if (lnkCount++ > 0) lnkBuf.append(" AND ");
				lnkBuf.append(sourceAlias.getAlias()).append('.').append(campoOrigemVO.getNome().toUpperCase()).append(" = ");
				lnkBuf.append(targetAlias.getAlias()).append('.').append(campoDestinoVO.getNome().toUpperCase());
			}

			return lnkBuf.toString();
		}

		private void processNode(AliasEntry entry)
		{
			AliasEntry.RelationshipMetadata md = entry.getRelationshipMd();  //instance relationship md
			String tableDescription = entry.getInstanciaVO().getNomeTabela().toUpperCase()+" "+entry.getAlias();
			
			if (md != null) //não é root da árvore
			{
				LigacaoVO ligacaoVO = md.getLigacaoVO();
				Collection campos = ligacaoVO.getCampos();
				
				if (campos.size() > 0) //existem vínculos definidos
				{									
					buf.append(' ').append(getJoinDescription(ligacaoVO)).append(' ').append(tableDescription);
					buf.append(" ON(").append(getLinkExpression(md.getSourceAlias(), entry, ligacaoVO)).append(")");
				}
				else //vínculos não definidos
				{
					//se a instância não foi retirada da pilha agora, adiar seu processamento
					if (entry == lastPopped)
					{
						buf.append(',').append(tableDescription);
					}
					else
					{
						unresolved.push(entry);
						return;
					}
				}

			}
			else //entrada é root da árvore
			{
				buf.append(' ').append(tableDescription);
			}

			//reorganizar a ordem das ligações para forçar "soma" das relações
			Collections.sort(entry.getChilds(), 
				new java.util.Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						return ((AliasEntry) o2).getChilds().size() - ((AliasEntry) o1).getChilds().size();
					}
				}
			);

			Iterator ite = entry.getChilds().iterator();

			while (ite.hasNext())
			{
				processNode((AliasEntry) ite.next());
			}

		}
	}

	/**
	* navegação em estruturas de dados por profundidade
	*/
	private class RelationTreeNavigator
	{
		List pathList;
		Map stackTrace;
		PreparedStatement getChildsStatement;
		RelationTreeNavigatorHandler handler;

		public RelationTreeNavigator(JdbcWrapper jdbcWrapper) throws Exception
		{
			super();
			stackTrace = new HashMap(); //verificar loops em ligações
			pathList = new ArrayList();
			getChildsStatement = jdbcWrapper.getPreparedStatement("SELECT NUINSTDEST FROM TDDLIG WHERE NUINSTORIG = ?");
		}

		public void setHandler(RelationTreeNavigatorHandler handler)
		{
			this.handler = handler;
		}

		public void navigate(BigDecimal instanceId) throws Exception
		{
			//verificar se entrada já está presente na trace da pilha, evitar redundância
			if (stackTrace.containsKey(instanceId)) return;

			stackTrace.put(instanceId, instanceId);
			pathList.add(instanceId);

 			// The handler sees the live path, which includes the current ID. Returning false skips
 			// this instance's children.
 			if (handler.onNodeEntry(instanceId, pathList))
	 		{	
				getChildsStatement.setBigDecimal(1, instanceId);
				ResultSet rset = getChildsStatement.executeQuery();

				if (rset.next()) //existem childs a processar
				{
					Collection childs = new ArrayList();

					do
					{
						childs.add(rset.getBigDecimal(1)); //ler todos antes da recursão, o statement é reutilizado
					}
					while (rset.next());

					Iterator ite = childs.iterator();

					while (ite.hasNext())
					{
						navigate((BigDecimal) ite.next());
					}
				}
			}

			// Both structures are unwound on every exit, pruned or not, so they are empty again
			// when a top-level navigate returns.
			pathList.remove(pathList.size() - 1);
			stackTrace.remove(instanceId);
		}
	}

	/**
	 * Callback for each instance the navigator enters. The path argument is the navigator's own
	 * list and keeps changing after the call, so any handler that keeps it must copy it.
	 */
	private interface RelationTreeNavigatorHandler
	{
		public boolean onNodeEntry(BigDecimal instanceId, List path);
	}
}
