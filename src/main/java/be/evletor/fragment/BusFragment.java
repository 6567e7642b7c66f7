/*
 * A ModeFragment that adds nothing; all of its behaviour is inherited.
 */
package be.evletor.fragment;

public class BusFragment extends ModeFragment {

}
