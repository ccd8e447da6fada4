/*
 * Describes a card gadget: a resource id plus display data (title, description, size, refresh
 * interval) and the access rules attached to it (licensed products, authorized profiles, required
 * processes, restricted access, trial control). Cards are created through the constructors or
 * through the nested Builder, which gathers the same values and hands them all to the full
 * constructor. Identity is the resource id alone, so two cards with the same id are equal and hash
 * alike even when every other field differs.
 */
package br.com.meldaria.modelcore.evo.smartcard;

import br.com.meldaria.modelcore.evo.ProcessType;
import br.com.meldaria.modelcore.evo.ProfileType;
import br.com.meldaria.modelcore.evo.trial.InfoTrial;

import java.util.Arrays;
import java.util.List;

public class CardGadget {

  private String resourceId, nuDgd, titulo, descricao, width, height;
  private int refreshInterval;
  private String productTrial;
  /**
   * Transient, so Java serialization leaves these access rules out of a serialized card.
   */
  private transient String[] produtos, restrictAccess;
  private transient boolean onlyMeldaria, controlledByTrial;
  private transient ProcessType[] requiredProcesses;
  private transient ProfileType[] authorizedProfiles;
  /**
   * No constructor or Builder method sets this, so it stays null until setInfoTrial is called.
   */
  private InfoTrial infoTrial;

  public CardGadget(String resourceId) {
    this.resourceId = resourceId;
  }

  /**
   * Leaves the display fields and productTrial null and refreshInterval at 0.
   */
  public CardGadget(String resourceId, String[] produtos, boolean onlyMeldaria) {
    this(resourceId);
    this.produtos = produtos;
    this.onlyMeldaria = onlyMeldaria;
  }

  /**
   * Delegates so resourceId, produtos and onlyMeldaria are assigned in one place. Arrays are stored
   * as given, not copied.
   */
  public CardGadget(String resourceId, String nuDgd, String titulo, String descricao,
      String width, String height, String[] produtos, ProfileType[] authorizedProfiles,
      ProcessType[] requiredProcesses, String[] restrictAccess, boolean onlyMeldaria,
      boolean controlledByTrial, String productTrial, int refreshInterval) {
    this(resourceId, produtos, onlyMeldaria);
    this.nuDgd = nuDgd;
    this.titulo = titulo;
    this.descricao = descricao;
    this.width = width;
    this.height = height;
    this.requiredProcesses = requiredProcesses;
    this.productTrial = productTrial;
    this.authorizedProfiles = authorizedProfiles;
    this.restrictAccess = restrictAccess;
    this.controlledByTrial = controlledByTrial;
    this.refreshInterval = refreshInterval;
  }

  public String getResourceId() {
    return resourceId;
  }

  public String getNuDgd() {
    return nuDgd;
  }

  public String getTitulo() {
    return titulo;
  }

  public String getDescricao() {
    return descricao;
  }

  public String getWidth() {
    return width;
  }

  public String getHeight() {
    return height;
  }

  public int getRefreshInterval() {
    return refreshInterval;
  }

  public void setRefreshInterval(int refreshInterval) {
    this.refreshInterval = refreshInterval;
  }

  /**
   * Returns a fixed-size list view backed by the array, so set() writes through to the card and
   * add or remove throw; null when no array was given.
   */
  public java.util.List<String> getProdutosLicenca() {
    return produtos != null ? Arrays.asList(produtos) : null;
  }

  public boolean isOnlyMeldaria() {
    return onlyMeldaria;
  }

  public boolean isControlledByTrial() {
    return controlledByTrial;
  }

  public String getProductTrial() {
    return productTrial;
  }

  public void setProductTrial(String productTrial) {
    this.productTrial = productTrial;
  }

  /**
   * Same null and view behaviour as getProdutosLicenca; the two getters below follow it too.
   */
  public java.util.List<ProcessType> getRequiredProcesses() {
    return requiredProcesses != null ? Arrays.asList(requiredProcesses) : null;
  }

  public java.util.List<ProfileType> getAuthorizedProfiles() {
    return authorizedProfiles != null ? Arrays.asList(authorizedProfiles) : null;
  }

  public java.util.List<String> getRestrictAccess() {
    return restrictAccess != null ? Arrays.asList(restrictAccess) : null;
  }

  public InfoTrial getInfoTrial() {
    return infoTrial;
  }

  public void setInfoTrial(InfoTrial infoTrial) {
    this.infoTrial = infoTrial;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Only resourceId contributes, keeping this consistent with equals: 31 * 1 + the id's hash, so a
   * null id hashes to 31.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((resourceId == null) ? 0 : resourceId.hashCode());
    return result;
  }

  /**
   * Exact class comparison means a subclass instance never equals a CardGadget with the same id;
   * two null ids count as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CardGadget other = (CardGadget) obj;
    if (resourceId == null) {
      if (other.resourceId != null)
        return false;
    } else if (!resourceId.equals(other.resourceId))
      return false;
    return true;
  }

  /**
   * Setters may be called in any order; fields left unset arrive in the card as null, false or 0,
   * and infoTrial cannot be set here.
   */
  public static class Builder {
    private String resourceId, nuDgd, titulo, descricao, width, height;
    private int refreshInterval;
    private String[] produtos;
    private boolean onlyMeldaria, controlledByTrial;
    private String productTrial;
    private ProfileType[] authorizedProfiles;
    private ProcessType[] requiredProcesses;
    private String[] restrictAccess;

    public Builder resouceId(String resourceId) {
      this.resourceId = resourceId;
      return this;
    }

    public Builder nuDgd(String nuDgd) {
      this.nuDgd = nuDgd;
      return this;
    }

    public Builder titulo(String titulo) {
      this.titulo = titulo;
      return this;
    }

    public Builder descricao(String descricao) {
      this.descricao = descricao;
      return this;
    }

    public Builder width(String width) {
      this.width = width;
      return this;
    }

    public Builder height(String height) {
      this.height = height;
      return this;
    }

    public Builder refreshInterval(int refreshInterval) {
      this.refreshInterval = refreshInterval;
      return this;
    }

    public Builder produtos(String[] produtos) {
      this.produtos = produtos;
      return this;
    }

    public Builder onlyMeldaria(boolean onlyMeldaria) {
      this.onlyMeldaria = onlyMeldaria;
      return this;
    }

    public Builder controlledByTrial(boolean controlledByTrial) {
      this.controlledByTrial = controlledByTrial;
      return this;
    }

    public Builder authorizedProfiles(ProfileType[] authorizedProfiles) {
      this.authorizedProfiles = authorizedProfiles;
      return this;
    }

    public Builder requiredProcesses(ProcessType[] requiredProcesses) {
      this.requiredProcesses = requiredProcesses;
      return this;
    }

    public Builder restrictAccess(String[] restrictAccess) {
      this.restrictAccess = restrictAccess;
      return this;
    }

    public Builder productTrial(String productTrial) {
      this.productTrial = productTrial;
      return this;
    }

    /**
     * Each call creates a new card, but the arrays are passed by reference, so cards built from
     * one builder share the same array contents.
     */
    public CardGadget build() {
      return new CardGadget(resourceId, nuDgd, titulo, descricao, width, height, produtos,
          authorizedProfiles, requiredProcesses, restrictAccess, onlyMeldaria, controlledByTrial,
          productTrial, refreshInterval);
    }

  }
}
