package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.transaction.Transaction;

/**
 * Implements Transaction interface and stores info about transaction definition and class where it is stored
 */
public class ClassRepoTransaction implements Transaction {

    private ClassTxnDefinition definition;
    private String className;

    public ClassRepoTransaction(ClassTxnDefinition definition, String className) {
        this.definition = definition;
        this.className = className;
    }

    /**
     * Used to fetch and execute recorded transaction from class repository.
     */
    @Override
    public void virtualize() {
        // Delegates to the shared invoker. className names the repository class whose annotated
        // method the definition was read from.
        InvokerFactory.getInstance().invoke(definition, className);
    }
}
