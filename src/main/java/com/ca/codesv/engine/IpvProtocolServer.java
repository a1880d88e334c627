/*
 * Keeps one connected server per connection for a single protocol and passes lifecycle,
 * verification and reset calls to all of them. withConnection creates a server on first use and
 * starts it if this server is already running, so connections added after start are live at once.
 * The read-write lock guards the map: creating and clearing entries take the write lock, and
 * iteration takes the read lock. The running flag decides whether start and stop act.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class IpvProtocolServer<T extends Connection, R extends ResponseBuilder> implements ProtocolServer<T, R> {
    private final Protocol<T, R> protocol;
    /**
     * Keyed by connection equality, so passing an equal connection again reuses the first server.
     */
    private final Map<Connection, ConnectedServer<R>> connectedServers = new HashMap<>();
    private final ReadWriteLock serverLock = new ReentrantReadWriteLock();
    private final AtomicBoolean running = new AtomicBoolean(false);

    IpvProtocolServer(Protocol<T, R> protocol) {
        this.protocol = protocol;
    }

    @Override
    public ConnectedServer<R> withConnection(T connection) {
        serverLock.writeLock().lock();
        try {
            // Check and insert happen under one write lock, so two threads asking for the same
            // connection get the same server.
            if (!connectedServers.containsKey(connection)) {
                ConnectedServer<R> server = new IpvConnectedServer<>(connection, protocol);
                connectedServers.put(connection, server);
                if (running.get()) {
                    server.start();
                }
            }
            return connectedServers.get(connection);
        } finally {
            serverLock.writeLock().unlock();
        }
    }

    @Override
    public List<Verification> getVerifications() {
        // Verifications are concatenated in the map's iteration order, which a HashMap leaves
        // unspecified.
        List<Verification> verifications = new ArrayList<>();
        serverLock.readLock().lock();
        try {
            for (ConnectedServer<R> cs : connectedServers.values()) {
                verifications.addAll(cs.getVerifications());
            }
        } finally {
            serverLock.readLock().unlock();
        }
        return verifications;
    }

    @Override
    public synchronized void start() {
        serverLock.readLock().lock();
        try {
            // The flag only switches from stopped to running here, so repeated starts leave the
            // servers untouched.
            if (running.compareAndSet(false, true)) {
                for (ConnectedServer<R> cs : connectedServers.values()) {
                    cs.start();
                }
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public synchronized void stop() {
        serverLock.readLock().lock();
        try {
            // Stops the servers only on a real running-to-stopped change, so repeated stops do
            // nothing.
            if (running.compareAndSet(true, false)) {
                for (ConnectedServer<R> cs : connectedServers.values()) {
                    cs.stop();
                }
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public void resetAllTracking() {
        serverLock.readLock().lock();
        try {
            for (ConnectedServer<R> cs : connectedServers.values()) {
                cs.resetAllTracking();
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public void resetAll() {
        serverLock.writeLock().lock();
        try {
            for (ConnectedServer<R> cs : connectedServers.values()) {
                cs.resetAll();
            }
            // After each server is reset the map is emptied, so the next withConnection builds a
            // fresh server.
            connectedServers.clear();
        } finally {
            serverLock.writeLock().unlock();
        }
    }

}
