/*
 * Decides whether a fully qualified class name is allowed: until addWhitelistedClasses creates the
 * set, every name passes; afterwards names under the extension-bean prefix, exact entries, and
 * names starting with any entry pass.
 */
package com.welvaren.service.editor.bpmn.validation.validator;

import java.util.HashSet;
import java.util.Set;

public class ClassWhitelistingValidator {

    private static final String EXTENSION_BEANS_PACKAGE_NAME = "com.welvaren.extension.bean";

    protected Set<String> whitelistedClasses;

    public boolean isWhitelisted(String fqcn) {

        if (whitelistedClasses == null) {
        // no restrictions set
            return true;
        }

        if (fqcn.startsWith(EXTENSION_BEANS_PACKAGE_NAME)) {
            // extension beans are always allowed
            return true;
        }

        if (whitelistedClasses.contains(fqcn)) {
            return true;
        } else {
            // Entries double as plain string prefixes, so an entry "com.x" also admits
            // "com.xy.Task"; the extension-bean check above is the same kind of raw prefix test.
            for (String packageName : whitelistedClasses) {
                if (fqcn.startsWith(packageName)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A null argument is ignored, but even an empty set switches restriction on, after which only
     * extension-bean names pass.
     */
    public void addWhitelistedClasses(Set<String> whitelistedClasses) {
        if (whitelistedClasses != null) {
            if (this.whitelistedClasses == null) {
                this.whitelistedClasses = new HashSet<>();
            }

            this.whitelistedClasses.addAll(whitelistedClasses);
        }
    }
}
