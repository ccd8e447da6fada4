/*
 * Holds on/off switches for toolbar features: the navigator and its add, copy, remove, refresh,
 * navigation, save, cancel and attachment buttons, the grid and form configurers, the grid printer
 * and the personalized filter. Each switch starts true in the constructor, setters turn features
 * off or back on, and use-prefixed methods report the current value.
 */
package br.com.meldaria.modelcore.util;

public class DynaformToolBarManager {
	
	private boolean useDBNavAddButton;
	private boolean useDBNavCopyButton;
	private boolean useDBNavNavigationButtons;
	private boolean useDBNavRefreshButton;
	private boolean useDBNavRemoveButton;
	private boolean useDBNavigator;
	private boolean useFormConfigger;
	private boolean useGridConfigger;
	private boolean useGridPrinter;
	private boolean usePersonalizedFilter;
	
	private boolean useDBNavCancelButton;
	private boolean useDBNavSaveButton;
	private boolean useDBNavAttachmentButton;
	
	/**
	 * All thirteen flags default to true, so a new manager enables every feature until a setter
	 * disables it.
	 */
	public DynaformToolBarManager(){
		useGridConfigger = true;
		
		useDBNavigator  = true;
		useGridPrinter = true;
		usePersonalizedFilter = true;
		useFormConfigger = true;
		
		useDBNavNavigationButtons = true;
		useDBNavAddButton = true;
		useDBNavCopyButton = true;
		useDBNavRemoveButton = true;
		useDBNavRefreshButton = true;
		
		useDBNavCancelButton = true;
		useDBNavSaveButton = true;
		useDBNavAttachmentButton = true;
	}
	
	/**
	 * Setters only store the value; nothing is validated or passed to other flags.
	 */
	public void setUseDBNavAddButton(boolean useDBNavAddButton) {
		this.useDBNavAddButton = useDBNavAddButton;
	}

	public void setUseDBNavCopyButton(boolean useDBNavCopyButton) {
		this.useDBNavCopyButton = useDBNavCopyButton;
	}

	public void setUseDBNavNavigationButtons(boolean useDBNavNavigationButtons) {
		this.useDBNavNavigationButtons = useDBNavNavigationButtons;
	}

	public void setUseDBNavRefreshButton(boolean useDBNavRefreshButton) {
		this.useDBNavRefreshButton = useDBNavRefreshButton;
	}

	public void setUseDBNavRemoveButton(boolean useDBNavRemoveButton) {
		this.useDBNavRemoveButton = useDBNavRemoveButton;
	}

	/**
	 * Turning off the navigator does not clear the individual button flags; a caller needing both
	 * must set each one.
	 */
	public void setUseDBNavigator(boolean useDBNavigator) {
		this.useDBNavigator = useDBNavigator;
	}

	public void setUseFormConfigger(boolean useFormConfigger) {
		this.useFormConfigger = useFormConfigger;
	}

	public void setUseGridConfigger(boolean useGridConfigger) {
		this.useGridConfigger = useGridConfigger;
	}

	public void setUseGridPrinter(boolean useGridPrinter) {
		this.useGridPrinter = useGridPrinter;
	}

	public void setUsePersonalizedFilter(boolean usePersonalizedFilter) {
		this.usePersonalizedFilter = usePersonalizedFilter;
	}

	public void setUseDBNavSaveButton(boolean useDBNavSaveButton) {
		this.useDBNavSaveButton = useDBNavSaveButton;
	}

	public void setUseDBNavCancelButton(boolean useDBNavCancelButton) {
		this.useDBNavCancelButton = useDBNavCancelButton;
	}
	
	public void setUseDBNavAttachmentButton(boolean useDBNavAttachmentButton) {
		this.useDBNavAttachmentButton = useDBNavAttachmentButton;
	}

	/**
	 * The queries use a use prefix instead of get or is, so JavaBeans introspection does not
	 * expose the flags as readable properties, and callers must call these methods directly.
	 */
	public boolean useDBNavAddButton() {
		return useDBNavAddButton;
	}

	public boolean useDBNavCopyButton() {
		return useDBNavCopyButton;
	}

	public boolean useDBNavNavigationButtons() {
		return useDBNavNavigationButtons;
	}

	public boolean useDBNavRefreshButton() {
		return useDBNavRefreshButton;
	}

	public boolean useDBNavRemoveButton() {
		return useDBNavRemoveButton;
	}

	public boolean useDBNavigator() {
		return useDBNavigator;
	}

	public boolean useFormConfigger() {
		return useFormConfigger;
	}

	public boolean useGridConfigger() {
		return useGridConfigger;
	}

	public boolean useGridPrinter() {
		return useGridPrinter;
	}

	public boolean useDBNavSaveButton() {
		return useDBNavSaveButton;
	}

	public boolean useDBNavCancelButton() {
		return useDBNavCancelButton;
	}

	public boolean usePersonalizedFilter() {
		return usePersonalizedFilter;
	}
	
	/**
	 * Reports the attachment-button flag, which, like every other button query, does not depend on
	 * useDBNavigator.
	 */
	public boolean useDBNavAttachmentButton() {
		return useDBNavAttachmentButton;
	}
	
	

}
