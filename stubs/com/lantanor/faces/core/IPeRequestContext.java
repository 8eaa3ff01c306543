/*
 * Stand-in for the missing UI library's IPeRequestContext: the request an application is booted
 * from.
 */
package com.lantanor.faces.core;

public interface IPeRequestContext {
}
