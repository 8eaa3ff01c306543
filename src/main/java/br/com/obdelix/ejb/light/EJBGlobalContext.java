/*
 * Holds one process-wide class loader in a mutable public static field.
 */
package br.com.obdelix.ejb.light;

public class EJBGlobalContext {
    public static ClassLoader activatorClassLoader;
}
