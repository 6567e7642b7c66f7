/*
 * Keeps the text of each submitted search as a recent suggestion, using the platform's suggestions
 * store under the declared authority.
 */
package be.evletor.provider;

import android.content.SearchRecentSuggestionsProvider;

public class STIBSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "be.evletor.provider.STIBSuggestionsProvider";

    public final static int MODE = DATABASE_MODE_QUERIES;

    public STIBSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
