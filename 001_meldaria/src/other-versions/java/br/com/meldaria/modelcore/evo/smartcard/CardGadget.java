/*
 * Describes a card through its display data and its rule data: license products, the onlyMeldaria
 * flag, required processes, authorized profiles and access restrictions. Three chained
 * constructors each set a larger subset of these values, and Builder collects values to call the
 * largest one. The rule fields are transient, so Java serialization writes only the display
 * fields.
 */
package br.com.meldaria.modelcore.evo.smartcard;

import br.com.meldaria.modelcore.evo.ProcessType;
import br.com.meldaria.modelcore.evo.ProfileType;

import java.util.Arrays;
import java.util.List;

public class CardGadget {

    private String resourceId;
    private String nuDgd;
    private String titulo;
    private String descricao;
    private String width;
    private String height;
    /**
     * Java serialization leaves transient fields out, so a deserialized card has them null or
     * false.
     */
    private transient String[] produtos;
    private transient boolean onlyMeldaria;
    private transient ProcessType[] requiredProcesses;
    private transient ProfileType[] authorizedProfiles;
    private transient String[] restrictAccess;

    /**
     * Sets only the resource ID, so every rule getter returns null and onlyMeldaria is false.
     */
    public CardGadget(String resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Leaves the display fields and the profile, process and restriction arrays null.
     */
    public CardGadget(String resourceId, String[] produtos, boolean onlyMeldaria) {
        this(resourceId);
        this.produtos = produtos;
        this.onlyMeldaria = onlyMeldaria;
    }

    /**
     * authorizedProfiles comes before requiredProcesses here, the reverse of the field order, and
     * Builder.build passes them in this order.
     */
    public CardGadget(String resourceId, String nuDgd, String titulo, String descricao, String width, String height, String[] produtos, ProfileType[] authorizedProfiles, ProcessType[] requiredProcesses, String[] restrictAccess, boolean onlyMeldaria) {
        // Delegation sets resourceId, produtos and onlyMeldaria in one place for all three
        // constructors.
        this(resourceId, produtos, onlyMeldaria);
        this.nuDgd = nuDgd;
        this.titulo = titulo;
        this.descricao = descricao;
        this.width = width;
        this.height = height;
        this.requiredProcesses = requiredProcesses;
        this.authorizedProfiles = authorizedProfiles;
        this.restrictAccess = restrictAccess;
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

    public List<String> getProdutosLicenca() {
        // Arrays.asList gives a fixed-size view backed by the stored array, so set calls change
        // the card while add or remove throw; a null array yields null rather than an empty list.
        return produtos != null ? Arrays.asList(produtos) : null;
    }

    public boolean isOnlyMeldaria() {
        return onlyMeldaria;
    }

    public List<ProcessType> getRequiredProcesses() {
        return requiredProcesses != null ? Arrays.asList(requiredProcesses) : null;
    }

    public List<ProfileType> getAuthorizedProfiles() {
        return authorizedProfiles != null ? Arrays.asList(authorizedProfiles) : null;
    }

    public List<String> getRestrictAccess() {
        return restrictAccess != null ? Arrays.asList(restrictAccess) : null;
    }


    /**
     * Builder fields left unset stay null, and onlyMeldaria stays false.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects optional values through chained setters that each return this, then hands them to
     * the full constructor in build. One Builder can build several cards, and those cards share
     * the same arrays.
     */
    public static class Builder {
        private String resourceId;
        private String nuDgd;
        private String titulo;
        private String descricao;
        private String width;
        private String height;
        private String[] produtos;
        private boolean onlyMeldaria;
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

        /**
         * The array is stored as given, not copied, so later edits by the caller show in built
         * cards.
         */
        public Builder produtos(String[] produtos) {
            this.produtos = produtos;
            return this;
        }

        public Builder onlyMeldaria(boolean onlyMeldaria) {
            this.onlyMeldaria = onlyMeldaria;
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

        /**
         * Builds with whatever has been set and validates nothing, so without a resourceId the
         * card's getResourceId returns null.
         */
        public CardGadget build() {
            return new CardGadget(resourceId, nuDgd, titulo, descricao, width, height, produtos, authorizedProfiles, requiredProcesses, restrictAccess, onlyMeldaria);
        }

    }

}
