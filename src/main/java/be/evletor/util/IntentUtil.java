/*
 * Extra keys for passing the current item and a mode between components.
 */
package be.evletor.util;

public class IntentUtil
{
	public static final String EXTRA_CURRENT_ITEM = "be.evletor.extra.current_item";
	
	public static final String EXTRA_MODE = "be.evletor.extra.mode";
}
