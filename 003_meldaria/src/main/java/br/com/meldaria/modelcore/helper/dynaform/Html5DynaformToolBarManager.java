/*
 * Holds on/off flags for the form, grid and navigator toolbar features; a new instance has all 13
 * flags set to true.
 */
package br.com.meldaria.modelcore.helper.dynaform;

public class Html5DynaformToolBarManager {
    public boolean useNavAddButton;
    public boolean useNavCopyButton;
    public boolean useNavNavigationButtons;
    public boolean useNavRefreshButton;
    public boolean useNavRemoveButton;
    public boolean useNavigator;
    public boolean useFormConfigger;
    /**
     * Set true by its field initializer rather than in the constructor; either way, every flag
     * starts true.
     */
    public boolean useGridConfigger = true;
    public boolean useGridPrinter;
    public boolean usePersonalizedFilter;
    public boolean useNavCancelButton;
    public boolean useNavSaveButton;
    public boolean useNavAttachmentButton;

    /**
     * The delegator overwrites every flag from a legacy manager, so these defaults apply only
     * where a caller leaves fields untouched.
     */
    public Html5DynaformToolBarManager() {
        this.useFormConfigger = true;
        this.useGridPrinter = true;
        this.usePersonalizedFilter = true;

        this.useNavigator = true;
        this.useNavAddButton = true;
        this.useNavNavigationButtons = true;
        this.useNavCopyButton = true;
        this.useNavRemoveButton = true;
        this.useNavRefreshButton = true;
        this.useNavCancelButton = true;
        this.useNavSaveButton = true;
        this.useNavAttachmentButton = true;
    }

}
