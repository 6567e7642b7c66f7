/*
 * List-of-lines screen that reuses ModeFragmentActivity unchanged.
 */
package be.evletor.activity.v2;

public class NoctisFragmentActivity extends ModeFragmentActivity {

}
