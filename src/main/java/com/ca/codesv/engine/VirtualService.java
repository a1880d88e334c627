package com.ca.codesv.engine;

import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The transactions of one connection, in order of definition, and the global fallback used when
 * none of them matches. The methods themselves take no lock: callers go through
 * {@link #getThreadSafeAccessor()}.
 */
public class VirtualService {

    private final List<VirtualTransaction> transactions = new ArrayList<>();
    private volatile VirtualTransaction globalFallback;
    private final ThreadSafeAccessor accessor = new ThreadSafeAccessor(this);

    /**
     * @param txn transaction appended after those already defined
     */
    public void addVirtualTransaction(VirtualTransaction txn) {
        transactions.add(txn);
    }

    /**
     * @return the transactions in order of definition
     */
    public List<VirtualTransaction> getVirtualTransactions() {
        return transactions;
    }

    /**
     * @param txn transaction answering requests no other transaction matches; replaces the previous
     *            one
     */
    public void setGlobalFallback(VirtualTransaction txn) {
        this.globalFallback = txn;
    }

    /**
     * @return the global fallback, or null when none was set
     */
    public VirtualTransaction getGlobalFallback() {
        return globalFallback;
    }

    /**
     * Drops all transactions and the global fallback.
     */
    public void clearVirtualTransactions() {
        transactions.clear();
        globalFallback = null;
    }

    /**
     * @return the transactions, fallback included, whose request currently expects an invocation
     *         count
     */
    public List<VirtualTransaction> getVerifiedTransactions() {
        List<VirtualTransaction> verified = new ArrayList<>();
        for (VirtualTransaction txn : transactions) {
            if (txn.isVerifyingInvocationCount()) {
                verified.add(txn);
            }
        }
        VirtualTransaction fallback = globalFallback;
        if (fallback != null && fallback.isVerifyingInvocationCount()) {
            verified.add(fallback);
        }
        return verified;
    }

    /**
     * @return the accessor running actions on this service under its read/write lock
     */
    public ThreadSafeAccessor getThreadSafeAccessor() {
        return accessor;
    }

    /**
     * Runs actions on a virtual service under a read/write lock: any number of readers at once, or
     * one writer.
     */
    public static class ThreadSafeAccessor {
        private final ReadWriteLock lock = new ReentrantReadWriteLock();
        private final VirtualService service;

        ThreadSafeAccessor(VirtualService service) {
            this.service = service;
        }

        /**
         * @param action action that only reads the service
         */
        public void readAction(Consumer<VirtualService> action) {
            lock.readLock().lock();
            try {
                action.accept(service);
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * @param action action that changes the service
         */
        public void writeAction(Consumer<VirtualService> action) {
            lock.writeLock().lock();
            try {
                action.accept(service);
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
}
