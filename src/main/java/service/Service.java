package service;

/**
 * A service handed out by a ServiceFactory.
 */
public interface Service {

    /**
     * The tests' ServiceProvider returns one service for every key, including null.
     */
    interface ServiceFactory {
        Service getService(ServiceKey key);
    }
}
