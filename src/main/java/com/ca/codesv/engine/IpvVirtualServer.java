/*
 * Top-level entry point that keeps one protocol server per protocol and passes lifecycle,
 * verification and reset calls to all of them. forProtocol creates a protocol server the first
 * time it is asked and starts it if this server already runs. Map changes take the write lock and
 * iteration takes the read lock. start and stop are synchronized and act only when the running
 * flag actually changes.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VirtualServer;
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

public class IpvVirtualServer implements VirtualServer {
    /**
     * Raw types let protocols with different connection and builder types share one map;
     * forProtocol casts back on return.
     */
    private final Map<Protocol, ProtocolServer> protocolServers = new HashMap<>();
    private final ReadWriteLock serverLock = new ReentrantReadWriteLock();
    private final AtomicBoolean running = new AtomicBoolean(false);

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T, R> protocol) {
        serverLock.writeLock().lock();
        try {
            if (!protocolServers.containsKey(protocol)) {
                ProtocolServer<T, R> server = new IpvProtocolServer<>(protocol);
                protocolServers.put(protocol, server);
                if (running.get()) {
                    // A protocol server added while running is started at once, matching the state
                    // of the others.
                    server.start();
                }
            }
            return protocolServers.get(protocol);
        } finally {
            serverLock.writeLock().unlock();
        }
    }

    @Override
    public List<Verification> getVerifications() {
        List<Verification> verifications = new ArrayList<>();
        serverLock.readLock().lock();
        try {
            for (ProtocolServer ps : protocolServers.values()) {
                verifications.addAll(ps.getVerifications());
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
            // Each protocol server started here in turn starts every one of its connected servers.
            if (running.compareAndSet(false, true)) {
                for (ProtocolServer ps : protocolServers.values()) {
                    ps.start();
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
            // Acts only on a real running-to-stopped change, so a second stop does nothing.
            if (running.compareAndSet(true, false)) {
                for (ProtocolServer ps : protocolServers.values()) {
                    ps.stop();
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
            for (ProtocolServer ps : protocolServers.values()) {
                ps.resetAllTracking();
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }

    @Override
    public void resetAll() {
        // Only the read lock is taken and the map is kept, so each protocol server stays
        // registered while it clears its own connections.
        serverLock.readLock().lock();
        try {
            for (ProtocolServer ps : protocolServers.values()) {
                ps.resetAll();
            }
        } finally {
            serverLock.readLock().unlock();
        }
    }
}
