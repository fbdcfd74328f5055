/*
 * Keeps the management agent's settings in the OSGi ProvisioningService dictionary and follows
 * that service's lifecycle through a service listener. start() must run first to attach the
 * listener and pick up an already registered service, and close() detaches it. The gateway id and
 * manager URL are cached from the dictionary. Each write through setProperty records the update
 * count it expects, so the MODIFIED event caused by its own change is skipped. Other modifications
 * reset the agent only when the id or URL changed, and losing the service disconnects it.
 */
package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.gateway.config.PRMConfigConstants;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.provisioning.ProvisioningService;

public class MAConfiguration implements PRMConfigConstants, ServiceListener
{
  //--------------------------------------------------------------------------------------------------------
  public MAConfiguration(ManagementAgent agent, BundleContext bc)
  {
    this.agent = agent;
    this.bc = bc;
  }

  //--------------------------------------------------------------------------------------------------------
  public void start()
  {
    try
    {
      // The filter limits events to ProvisioningService. The listener is added before the lookup
      // so a registration in between is still seen, and a repeat of the same instance is ignored
      // by setProvisioningService.
      bc.addServiceListener(this, "(objectClass="+ProvisioningService.class.getName()+')');
    }
    catch (InvalidSyntaxException ise)
    {
      agent.debug("[GM.AGENT] ", ise);
    }

    ServiceReference provisioningServiceRef = bc.getServiceReference(ProvisioningService.class.getName());
    if (provisioningServiceRef != null)
    {
      setProvisioningService(provisioningServiceRef);
    }
  }

  //--------------------------------------------------------------------------------------------------------
  public Dictionary getInfo()
  {
    ProvisioningService service = prvService;
    // Reads the field once into a local, so a concurrent unregister cannot null it between the
    // check and the call.
    return service == null ? null : service.getInformation();
  }

  //--------------------------------------------------------------------------------------------------------
  public String getGatewayId()
  {
    return gatewayId;
  }

  //--------------------------------------------------------------------------------------------------------
  public String getParentName()
  {
    return getProperty("prm.parent.path", null);
  }

  //--------------------------------------------------------------------------------------------------------
  public void setGatewayId(String gatewayId)
  {
    // Updates the cache and the dictionary together. With no service present, only the cache
    // changes.
    setProperty("provisioning.spid", this.gatewayId = gatewayId);
  }

  //--------------------------------------------------------------------------------------------------------
  public String getManagerUrl()
  {
    // A missing URL is built from transport, host and port, then stored. For example, prm.secure
    // "true", no prm.transport, host "gmhost" and port "1502" give "secure.udp:gmhost:1502", and a
    // missing port gives ":0".
    if (managerUrl == null || managerUrl.length() == 0)
    {
      String managerHostName = getManagerHostName();
      if (managerHostName == null || managerHostName.length() == 0)
      {
        // Without a host there is nothing to build, so the cached null or empty value is returned.
        return managerUrl;
      }

      managerUrl = getTransport()+":"+managerHostName+':'+getManagerPort();

      setManagerUrl(managerUrl);
    }

    // The authenticate flag is added only to the returned string, not to the stored URL.
    // "secure:h:1" becomes "secure:h:1?prm.authenticate=true", and a URL that already has a '?'
    // gets "&prm.authenticate=true" unless the flag is already in it.
    if (getServerAuthentication() && managerUrl.startsWith("secure:"))
    {
      if (managerUrl.indexOf('?') == -1)
      {
        return managerUrl+'?'+"prm.authenticate"+"=true";
      }

      if (managerUrl.indexOf("prm.authenticate") == -1)
      {
        return managerUrl+'&'+"prm.authenticate"+"=true";
      }
    }

    return managerUrl;
  }

  //--------------------------------------------------------------------------------------------------------
  public void setManagerUrl(String managerUrl)
  {
    setProperty("prm.manager.url", this.managerUrl = managerUrl);
  }

  //--------------------------------------------------------------------------------------------------------
  public int getLocalPort()
  {
    // For any transport containing "http", including "secure.http", the result is a 1 or 0 flag
    // from prm.secure rather than a port.
    if (getTransport().indexOf("http") != -1)
    {
      return getSecureConnect() ? 1 : 0;
    }
    else
    {
      // An absent port is written back to the dictionary as 1502 by getIntProperty.
      return getIntProperty("prm.local.port", 1502);
    }
  }

  //--------------------------------------------------------------------------------------------------------
  private boolean getSecureConnect()
  {
    String secure = getProperty("prm.secure", "false");
    // new Boolean(String) is true only for "true" in any letter case; any other value, including a
    // misspelling, is false.
    return (new Boolean(secure)).booleanValue();
  }

  //--------------------------------------------------------------------------------------------------------
  public boolean getServerAuthentication()
  {
    return (new Boolean(getProperty("prm.authenticate", "false"))).
      booleanValue();
  }

  //--------------------------------------------------------------------------------------------------------
  public String getDisplayName()
  {
    return getProperty("prm.name", null);
  }

  //--------------------------------------------------------------------------------------------------------
  public boolean getLocked()
  {
    return (new Boolean(getProperty("prm.locked", "false"))).
      booleanValue();
  }

  //--------------------------------------------------------------------------------------------------------
  public String getOwner()
  {
    return getProperty("prm.owner", null);
  }

  //--------------------------------------------------------------------------------------------------------
  public String getPlatformProfile()
  {
    return getProperty("prm.platform.profile", null);
  }

  //--------------------------------------------------------------------------------------------------------
  public String getRedundantList()
  {
    return getProperty("prm.redundant.list", null);
  }

  //--------------------------------------------------------------------------------------------------------
  public void setRedundantList(String redundantList)
  {
    setProperty("prm.redundant.list", redundantList);
  }

  //--------------------------------------------------------------------------------------------------------
  public void clearConfigurationData()
  {
    agent.debug("[GM.AGENT] ", "Clear configuration data.");

    // Works on a copy taken while locking the service dictionary, then replaces the whole
    // dictionary through setInformation. The cached gatewayId is kept.
    ProvisioningService service = prvService;
    if (service == null)
    {
      return;
    }

    Dictionary myProvisioningDictionary = new Hashtable();

    Dictionary provisioningDictionary = service.getInformation();
    
    synchronized( provisioningDictionary){
	    
	    for (Enumeration en = provisioningDictionary.keys(); en.hasMoreElements(); )
	    {
	      Object key = en.nextElement();
	      myProvisioningDictionary.put(key, provisioningDictionary.get(key));
	    }
    }

    myProvisioningDictionary.remove("prm.manager.url");
    myProvisioningDictionary.remove("prm.gm.host");
    myProvisioningDictionary.remove("prm.gm.host.ip");
    myProvisioningDictionary.remove("prm.gm.port");
    myProvisioningDictionary.remove("prm.boot.url");
    myProvisioningDictionary.remove("provisioning.reference");

    managerUrl = null;

    // This write is not recorded in ignoredUpdates, so the MODIFIED event it causes goes through
    // provisioningServiceModified like any external change.
    service.setInformation(myProvisioningDictionary);
  }

  public void reProvision()
  {
    agent.debug("[GM.AGENT] ", "Reprovisioning........");

    ProvisioningService service = prvService;
    if (service == null)
    {
      return;
    }

    // Passes the current reference back unchanged through addInformation so the service receives
    // it again.
    String provisioningUrl = (String) service.getInformation().get("provisioning.reference");
    if (provisioningUrl != null)
    {
      Hashtable props = new Hashtable();
      props.put("provisioning.reference", provisioningUrl);
      service.addInformation(props);
    }
    else
    {
      agent.debug("[GM.AGENT] ", "Provisioning URL is not found in the provisioning dictionary.");
    }
  }

  //--------------------------------------------------------------------------------------------------------
  private String getProperty(String propName, String defaultValue)
  {
    ProvisioningService service = prvService;
    return service == null ?
      defaultValue :
      getProperty(service.getInformation(), propName, defaultValue);
  }

  //--------------------------------------------------------------------------------------------------------
    private String getProperty(Dictionary provisioningDictionary, String propName,
        String defaultValue)
    {
      Object propValue = provisioningDictionary.get(propName);
      // Null, non-String and empty values, and a host of "no", all give the default. So
      // prm.gm.host = "no" makes getManagerUrl treat the host as absent.
      if (propValue == null || !(propValue instanceof String)
          || ((String) propValue).length() == 0
          || ("prm.gm.host".equals(propName) && "no".equals(propValue)))
      {
        return defaultValue;
      }
      return (String) propValue;
    }

  //--------------------------------------------------------------------------------------------------------
  private int getIntProperty(String propName, int defaultValue)
  {
    ProvisioningService service = prvService;
    return service == null ?
      defaultValue :
      getIntProperty(service.getInformation(), propName, defaultValue);
  }

  //--------------------------------------------------------------------------------------------------------
  private int getIntProperty(Dictionary provisioningDictionary, String propName, int defaultValue)
  {
    String propValue = getProperty(provisioningDictionary, propName, null);
    if (propValue == null || propValue.length() == 0)
    {
      // An absent value is stored back as the default, which may fire a self-ignored MODIFIED
      // event. A non-numeric value throws NumberFormatException.
      setProperty(propName, String.valueOf(defaultValue));
      return defaultValue;
    }

    return Integer.parseInt(propValue);
  }

  //--------------------------------------------------------------------------------------------------------
  private void setProperty(String propName, String propValue)
  {
    agent.debug("[GM.AGENT] ", "Set Provisioning Property: "+propName+':'+propValue);

    ProvisioningService service = prvService;
    if (service == null)
    {
      // ProvisioningService has been removed
      return;
    }

    Dictionary provisioningDictionary = service.getInformation();

    // Null and empty count as equal, so clearing an already empty value writes nothing and queues
    // no ignored update.
    if (propertiesEquals(propValue, (String) provisioningDictionary.get(propName)))
    {
      return;
    }

    Dictionary props = new Hashtable(1, 1f);

    if (propValue == null)
    {
      propValue = "";
    }

    props.put(propName, propValue);

    // the update caused by this change is ignored in provisioningServiceModified
    synchronized (this)
    {
      Integer updateCount = (Integer) provisioningDictionary.get("provisioning.update.count");
      // Expects the next update count. If the dictionary count is 7, then 8 is queued, and the
      // MODIFIED event carrying 8 is later removed and skipped.
      ignoredUpdates.addElement(new Integer(updateCount.intValue() + 1));
    }
    service.addInformation(props);
  }

  //--------------------------------------------------------------------------------------------------------
  public void serviceChanged(ServiceEvent se)
  {
    int type = se.getType();
    ServiceReference ref = se.getServiceReference();

    switch (type)
    {
    case ServiceEvent.REGISTERED:
      // Only these three event types change state.
      setProvisioningService(ref);
      break;
    case ServiceEvent.MODIFIED:
      provisioningServiceModified(ref);
      break;
    case ServiceEvent.UNREGISTERING:
      unsetProvisioningService(ref);
      break;
    default:
      // ignore, configuration listening only for ServiceRegistered/Modified/Unregistering
    }
  }

  //--------------------------------------------------------------------------------------------------------
  private void setProvisioningService(ServiceReference ref)
  {
    ProvisioningService newProvisioningService = (ProvisioningService) bc.getService(ref);
    Dictionary provisioningDictionary;

    synchronized (this)
    {
      // A null service or the same instance delivered twice, from start() and the event, is
      // ignored.
      if (newProvisioningService == null || newProvisioningService == prvService)
      {
        return;
      }
      prvService = newProvisioningService;

      agent.debug("[GM.AGENT] ", "ProvisioningService registered.");

      provisioningDictionary = prvService.getInformation();
      gatewayId = getGatewayId(provisioningDictionary);
      // Takes the raw provisioned URL without building one; getManagerUrl() builds it lazily
      // later.
      managerUrl = getManagerUrl(provisioningDictionary);
    }

    // Called outside the lock, and only when a new service was taken.
    agent.provisioningServiceRegistered();
  }

  //--------------------------------------------------------------------------------------------------------
  private void unsetProvisioningService(ServiceReference ref)
  {
    // The service object is fetched only to compare identity with the current one, then released
    // at once.
    ProvisioningService removedPrvService = (ProvisioningService) bc.getService(ref);
    bc.ungetService(ref);

    synchronized (this)
    {
      if (removedPrvService != prvService)
      {
        return;
      }

      prvService = null;

      agent.debug("[GM.AGENT] ", "ProvisioningService unregistered.");

      // Runs while holding this object's lock, before the cached id and URL are cleared.
      agent.disconnect();

      gatewayId = null;
      managerUrl = null;
    }
  }

  //--------------------------------------------------------------------------------------------------------
  private void provisioningServiceModified(ServiceReference ref)
  {
    ProvisioningService modifiedProvisioningService = (ProvisioningService) bc.getService(ref);
    bc.ungetService(ref);

    synchronized (this)
    {
      if (modifiedProvisioningService != prvService)
      {
        return;
      }

      Integer updateCount = (Integer) ref.getProperty("provisioning.update.count");
      // Removes one matching entry, so each self-caused update is skipped exactly once.
      if (ignoredUpdates.removeElement(updateCount))
      {
        return;
      }

      Dictionary provisioningDictionary = prvService.getInformation();

      String oldGatewayId = gatewayId;
      String oldManagerURL = managerUrl;

      gatewayId = getGatewayId(provisioningDictionary);
      managerUrl = getManagerUrl(provisioningDictionary);

      // Fills managerUrl from host and port when none is provisioned; the raw URLs are compared.
      getManagerUrl();
      // An id or URL going from null to empty or back counts as unchanged. Any other change resets
      // the agent outside the lock.
      if (propertiesEquals(oldGatewayId, gatewayId) && propertiesEquals(managerUrl, oldManagerURL))
      {
        agent.debug("[GM.AGENT] ", "ProvisioningData has changed, but agent will not recconnect.");
        return;
      }
    }

    agent.debug("[GM.AGENT] ", "ProvisioningData has changed. Reseting Management Agent.");

    agent.reset();
  }

  //--------------------------------------------------------------------------------------------------------
  private boolean propertiesEquals(String val1, String val2)
  {
    // Empty and null are treated as one value: (null, "") is true, ("a", null) is false.
    return val1 == null || val1.length() == 0 ?
      (val2 == null || val2.length() == 0) :
      val1.equals(val2);
  }

  //--------------------------------------------------------------------------------------------------------
  private String getGatewayId(Dictionary provisioningDictionary)
  {
    return getProperty(provisioningDictionary, "provisioning.spid", null);
  }

  //--------------------------------------------------------------------------------------------------------
  private String getManagerUrl(Dictionary provisioningDictionary)
  {
    return getProperty(provisioningDictionary, "prm.manager.url", null);
  }

  //--------------------------------------------------------------------------------------------------------
  private String getManagerHostName()
  {
    return getProperty("prm.gm.host", null);
  }

//--------------------------------------------------------------------------------------------------------
  private String getManagerPort()
  {
    return getProperty("prm.gm.port", "0");
  }

//--------------------------------------------------------------------------------------------------------
  private String getTransport()
  {
    String transport = getProperty("prm.transport", "udp");
    // With prm.secure true, "tcp" becomes "secure.tcp", while "secure.tcp" stays as it is.
    return getSecureConnect() && !transport.startsWith("secure") ?
      "secure."+transport :
      transport;
  }

  //--------------------------------------------------------------------------------------------------------
  public void close()
  {
    // After this, property reads return their defaults and writes do nothing.
    bc.removeServiceListener(this);
    prvService = null;
  }

  //--------------------------------------------------------------------------------------------------------
  private ManagementAgent agent;
  private BundleContext bc;
  /**
   * Replaced or cleared only inside synchronized blocks. Readers copy it to a local first.
   */
  private ProvisioningService prvService;
  /**
   * Integer update counts that the MODIFIED events caused by setProperty are expected to carry.
   */
  private Vector ignoredUpdates = new Vector();
  private String gatewayId;
  private String managerUrl;
}
