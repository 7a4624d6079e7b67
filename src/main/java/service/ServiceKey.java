package service;

/**
 * The key a service is asked for by.
 */
public interface ServiceKey {
}
