package com.ca.codesv.protocols.transaction;

import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.ClassRepositoryConfig;
import com.ca.codesv.sdk.annotation.TransactionDefinition;
import com.ca.codesv.sdk.transaction.Transaction;
import com.ca.codesv.sdk.transaction.TransactionRule;
import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class transaction repository stores info about various transactions that could be used
 * The model is built from methods annotated with TransactionDefinition
 */
public class ClassTxnRepository extends TxnRepository {

    private static final Logger logger = LoggerFactory.getLogger(ClassTxnRepository.class);
    private String className;

    /**
     * name is the fully qualified class name, later loaded with Class.forName. virtualServiceName
     * may be null, and the base class stores null as an empty name.
     */
    public ClassTxnRepository(String name, String virtualServiceName) {
        super(virtualServiceName);
        this.className = name;
    }

    /**
     * Get list of transaction matching given rule from class repository
     * @param config Class repository configuration
     * @param rule Rule used to find transaction
     * @return List of matching transactions
     */
    public static List<Transaction> getRepositoryTransactions(ClassRepositoryConfig config, TransactionRule rule) {
        List<Transaction> transactions = new ArrayList<Transaction>();
        try {

            List<TxnDefinition> txnDefinitions;
            // Each configured class is scanned on its own. Results follow the configured class
            // order and may hold transactions with the same name from several classes.
            for (Class clazz : config.getClasses()) {
                txnDefinitions = findTransactionsByRule(rule, clazz.getName());

                for (TxnDefinition txnDefinition : txnDefinitions) {
                    // This cast holds because findTransactionsByRule only ever creates
                    // ClassTxnDefinition entries.
                    transactions.add(new ClassRepoTransaction((ClassTxnDefinition) txnDefinition, clazz.getName()));
                }
            }
        } catch (JSONException e) {
            logger.error("Problem with parsing transactions from the class repository {}", e);
            throw new TransactionException("Problem with parsing transactions from the class repository", e);
        }
        return transactions;
    }

    /**
     * Used to execute set of transactions specified by rule
     * @param rule Rule used for transactions filtering
     */
    @Override
    public void invokeTransactions(TransactionRule rule) {

        // Unlike the static lookup, this scans only the class this repository was built for.
        List<TxnDefinition> transactions = findTransactionsByRule(rule, className);
        //execute each matching transaction
        for (TxnDefinition transaction : transactions) {
            InvokerFactory.getInstance().invoke((ClassTxnDefinition) transaction, className);
        }
    }

    /**
     * Not supported by class repositories.
     */
    @Override
    public void invokeDefaultInitTransaction(String className, String method, String url) {
        throw new UnsupportedOperationException();
    }

    /**
     * Finds transactions in class specified by name with given rule
     * @param rule Rule used for transactions filtering
     * @param className Name of class which should contain transactions
     * @return List of matching transactions
     */
    private static List<TxnDefinition> findTransactionsByRule(TransactionRule rule, String className) {
        List<TxnDefinition> foundedTransactions = new ArrayList<TxnDefinition>();
        //find all transactions in class based on rule
        try {
            Class clazz = Class.forName(className);
            // getDeclaredMethods returns only this class's own methods, in no fixed order, so
            // annotated methods that are inherited are not found.
            Method[] declaredMethods = clazz.getDeclaredMethods();

            List<String> tags;
            for (Method method : declaredMethods) {
                if (method.isAnnotationPresent(TransactionDefinition.class)) {
                    TransactionDefinition transactionDefinition = method.getAnnotation(TransactionDefinition.class);

                    tags = Arrays.asList(transactionDefinition.tags());

                    // A null rule name matches every annotated method, and names are compared
                    // ignoring case. A method's tags must include every tag in the rule, so an
                    // empty rule tag set matches any method, and extra method tags never exclude
                    // it.
                    if ((rule.getTxnName() == null || transactionDefinition.name().equalsIgnoreCase(rule.getTxnName()))
                            && tags.containsAll(rule.getTags())) {
                        logger.debug("Registering transaction {} from class {} and method {}", rule.getTxnName(), className, method.getName());

                        foundedTransactions.add(new ClassTxnDefinition(transactionDefinition.name(),
                                tags, method));
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded ends the whole lookup instead of being skipped.
            throw new TransactionException("Unable to register transaction " + rule.getTxnName() + " from class", e);
        }
        return foundedTransactions;
    }
}
