package app.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import service.Service;
import service.ServiceKey;

public class WorkerTest {

    @Test
    public void threadsCarryTheFactorysNameAndDaemonFlag() {
        // The name is used exactly as given, with no counter appended.
        Thread daemon = new DaemonThreadFactory("reader-io", true).newThread(() -> { });
        assertEquals("reader-io", daemon.getName());
        assertTrue(daemon.isDaemon());
        assertFalse(new DaemonThreadFactory("ui", false).newThread(() -> { }).isDaemon());
    }

    @Test
    public void theProviderGivesOneServiceForEveryKey() {
        Service service = new Service() { };
        ServiceProvider provider = new ServiceProvider(service);
        assertSame(service, provider.getService(new ServiceKey() { }));
        // A null key still returns the same service.
        assertSame(service, provider.getService(null));
    }
}
