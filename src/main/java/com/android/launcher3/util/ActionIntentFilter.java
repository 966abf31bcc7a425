/*
 * Builds an IntentFilter that accepts the given actions only for package: data whose
 * scheme-specific part is packageName.
 */
package com.android.launcher3.util;

import android.content.IntentFilter;
import android.os.PatternMatcher;

/**
 * Package broadcasts (added, changed, removed...) for a single package.
 */
public class ActionIntentFilter {

    public static IntentFilter newInstance(String packageName, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addDataScheme("package");
        // PATTERN_LITERAL makes the match exact, so a name that merely starts with packageName
        // does not match.
        filter.addDataSchemeSpecificPart(packageName, PatternMatcher.PATTERN_LITERAL);
        return filter;
    }
}
