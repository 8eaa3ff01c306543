/*
 * Stand-in for the missing UI library's IPePushConnection: a channel that sends text to the client.
 */
package com.lantanor.faces;

import java.io.IOException;

public interface IPePushConnection {
	public void writeText(String text) throws IOException;
}
