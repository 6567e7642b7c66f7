/*
 * Contract for objects that supply a title string.
 */
package be.evletor.fragment;

public interface TitleProvider {
	public String getTitle();
}
