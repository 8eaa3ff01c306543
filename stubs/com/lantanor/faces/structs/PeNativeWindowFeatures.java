/*
 * Stand-in for the missing UI library's PeNativeWindowFeatures: the features of a native window.
 */
package com.lantanor.faces.structs;

public class PeNativeWindowFeatures {
}
