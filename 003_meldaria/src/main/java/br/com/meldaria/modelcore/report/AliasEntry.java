/*
 * Records an alias for an InstanciaVO together with the path list that reaches it and ids
 * generated from that path. Each entry also collects child entries and can point back to the entry
 * it came from through RelationshipMetadata. atachToRoot rewrites the path and both ids when an
 * entry is placed below a root path.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoVO;
import br.com.meldaria.modelcore.util.PathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AliasEntry implements Serializable {

    private InstanceFieldBag fieldBag;
	private InstanciaVO instanciaVO;
	/**
	 * Raw list that starts empty and is filled only through addChild.
	 */
	private List childs;
	private List path;
	private RelationshipMetadata relationshipMd;
	private String alias;
	private String pathId;
	private String rootPathId;

	public AliasEntry(String alias, InstanciaVO instanciaVO, String pathId, List path) {
		super();
		this.alias = alias;
		this.pathId = pathId;
		// The list is kept by reference, so the caller sees the changes atachToRoot makes to it.
		this.path = path;
		this.instanciaVO = instanciaVO;
		this.childs = new ArrayList();
	}

	public String getAlias() {
		return alias;
	}

	public List getChilds() {
		return childs;
	}
	
    public void setFieldBag(InstanceFieldBag fieldBag)
    {
        this.fieldBag = fieldBag;
    }
	
    public InstanceFieldBag getFieldBag()
    {
        return fieldBag;
    }
	
	public InstanciaVO getInstanciaVO() {
		return instanciaVO;
	}

	public List getPath() {
		return path;
	}

	public String getPathId() {
		return pathId;
	}

	public void setRelationshipMd(RelationshipMetadata relationshipMd) {
		this.relationshipMd = relationshipMd;
	}

	public RelationshipMetadata getRelationshipMd() {
		return relationshipMd;
	}

	public void setRootPathId(String rootPathId) {
		this.rootPathId = rootPathId;
	}

	public String getRootPathId() {
		return rootPathId;
	}

	public void addChild(AliasEntry aliasEntry) {
		this.childs.add(aliasEntry);
	}

	/**
	 * Prepends rootPath; for example, path [C] with root [A, B] becomes [A, B, C]. pathId is
	 * regenerated from the combined path and rootPathId from rootPath alone. A second call
	 * prepends again.
	 */
	public void atachToRoot(List rootPath) {
		this.path.addAll(0, rootPath);
		this.pathId = PathUtil.getSingleton().generatePathID(path);

		this.rootPathId = PathUtil.getSingleton().generatePathID(rootPath);
	}

	/**
	 * Links an entry to the alias it was reached from, plus the LigacaoVO set afterwards.
	 */
	public static class RelationshipMetadata implements Serializable {
		private AliasEntry sourceAlias;
		private LigacaoVO ligacaoVO;

		public RelationshipMetadata(AliasEntry sourceAlias) {
			super();
			this.sourceAlias = sourceAlias;
		}

		public void setLigacaoVO(LigacaoVO ligacaoVO) {
			this.ligacaoVO = ligacaoVO;
		}

		public LigacaoVO getLigacaoVO() {
			return ligacaoVO;
		}

		public AliasEntry getSourceAlias() {
			return sourceAlias;
		}
	}
}
