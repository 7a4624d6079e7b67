/*
 * Serves the single Service it was built with, returning it from every getService call whatever
 * key is passed.
 */
package app.worker;

import service.Service;
import service.ServiceKey;

public final class ServiceProvider implements Service.ServiceFactory {

    public final Service service;

    public ServiceProvider(Service service) {
        this.service = service;
    }

    @Override
    public final Service getService(ServiceKey key) {
        return service;
    }
}
