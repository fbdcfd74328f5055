/* Stand-in for the platform's ProvisioningService (the interface comes from osgi.cmpn; no served
 * implementation exists): the information dictionary is loaded from a properties file. */
package com.zalnoren.stubs;

import java.io.*;
import java.util.*;
import java.util.zip.ZipInputStream;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.provisioning.ProvisioningService;

public class ProvisioningServiceStub implements ProvisioningService {
  private final Hashtable info = new Hashtable();
  private ServiceRegistration registration;

  public ProvisioningServiceStub(String file) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    }
    info.putAll(p);
    info.put(PROVISIONING_UPDATE_COUNT, Integer.valueOf(0));
  }

  void setRegistration(ServiceRegistration registration) {
    this.registration = registration;
  }

  Hashtable serviceProperties() {
    Hashtable props = new Hashtable();
    props.put(PROVISIONING_UPDATE_COUNT, info.get(PROVISIONING_UPDATE_COUNT));
    return props;
  }

  public synchronized Dictionary getInformation() {
    // Returns a changeable copy, unlike the OSGi specification, whose returned dictionary throws
    // UnsupportedOperationException on put or remove.
    return (Dictionary) info.clone();
  }

  public synchronized void setInformation(Dictionary d) {
    Object count = info.get(PROVISIONING_UPDATE_COUNT);
    info.clear();
    copy(d);
    info.put(PROVISIONING_UPDATE_COUNT, count);
    changed();
  }

  public synchronized void addInformation(Dictionary d) {
    copy(d);
    changed();
  }

  public void addInformation(ZipInputStream zis) throws IOException {
    // Always fails in this stub, unlike the OSGi specification, where the service reads the ZIP
    // entries into the information dictionary.
    throw new IOException("Zip provisioning is not supported by this stand-in");
  }

  private void copy(Dictionary d) {
    for (Enumeration e = d.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      if (!PROVISIONING_UPDATE_COUNT.equals(key)) {
        info.put(key, d.get(key));
      }
    }
  }

  private void changed() {
    info.put(PROVISIONING_UPDATE_COUNT, Integer.valueOf(((Integer) info.get(PROVISIONING_UPDATE_COUNT)).intValue() + 1));
    if (registration != null) {
      registration.setProperties(serviceProperties());
    }
  }
}
