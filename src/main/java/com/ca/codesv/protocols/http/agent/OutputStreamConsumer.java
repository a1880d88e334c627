/*
 * Contract for taking in input buffers plus a separate end-of-input signal.
 */
package com.ca.codesv.protocols.http.agent;

import java.nio.ByteBuffer;

public interface OutputStreamConsumer {

  void addInput(ByteBuffer data);

  void addInputEof();
}
