/*
 * Combines building protocol servers with the start, stop and reset lifecycle.
 */
package com.ca.codesv.api;

public interface VirtualServer extends VirtualServiceBuilder, RuntimeServer {

}
