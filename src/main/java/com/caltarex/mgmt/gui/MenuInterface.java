package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.Plugin;

import javax.swing.JMenuItem;

/**
 * Contract for a plugin-supplied menu option. getRootMenu places it, getMenuTitle names it, and
 * menuSelected runs when it is chosen.
 */
public interface MenuInterface {

	/**
	 * Returns the item position in the menu tree.
	 * 
	 */
	public String getRootMenu();

	/**
	 * returns the option name.
	 */
	public String getMenuTitle();

	/**
	 * returns the help text.
	 */
	public String getTooltipText();

	/**
	 * Initializes the plugin.
	 * 
	 * @param plugin
	 *          the plugin
	 */
	public String initPlugin(Plugin plugin);

	/**
	 * Set the JMenuItem to be inserted in the menu
	 * @param menuItem the JMenuItem (can be a submenu)
	 */
	public void setMenuItem(JMenuItem menuItem);

	/**
	 * Called when the option is selected.
	 * 
	 */
	public void menuSelected();
}
