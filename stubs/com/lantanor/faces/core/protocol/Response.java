/*
 * Stand-in for the missing UI library's protocol Response: the base type of what an application
 * answers.
 */
package com.lantanor.faces.core.protocol;

public interface Response {
}
