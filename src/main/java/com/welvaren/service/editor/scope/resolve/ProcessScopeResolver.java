package com.welvaren.service.editor.scope.resolve;

import com.welvaren.domain.editor.Model;

public interface ProcessScopeResolver {

    /**
     * Builds a ProcessScope for a given model.
     *
     * @param model                    the model to parse
     * @param mainProcessId            the id of the main process of the model
     * @param resolverContext          the context of the current resolution
     * @return the newly created ProcessScope
     */
    ProcessScope resolve(Model model, String mainProcessId, ResolverContext resolverContext);

}
