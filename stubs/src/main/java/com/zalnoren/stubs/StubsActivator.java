/* Activator of the stand-ins bundle: registers the platform services the agent looks up. */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import java.io.File;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.provisioning.ProvisioningService;

public class StubsActivator implements BundleActivator {
  private Timer timer;
  private ThreadPoolManager pool;

  public void start(BundleContext bc) throws Exception {
    timer = new Timer();
    pool = new ThreadPoolManager();
    bc.registerService(Timer.class.getName(), timer, null);
    bc.registerService(ThreadPoolManager.class.getName(), pool, null);
    bc.registerService(ParserService.class.getName(), new ParserService(bc), null);
    bc.registerService(DB.class.getName(), new DB(new File(System.getProperty("db.dir", "target/db"))), null);
    ProvisioningServiceStub provisioning =
        new ProvisioningServiceStub(System.getProperty("provisioning.file", "stubs/provisioning.properties"));
    // The registration is handed back so that each information change republishes the update count
    // as a service property.
    provisioning.setRegistration(bc.registerService(ProvisioningService.class.getName(), provisioning, provisioning.serviceProperties()));
  }

  public void stop(BundleContext bc) {
    timer.close();
    pool.close();
  }
}
