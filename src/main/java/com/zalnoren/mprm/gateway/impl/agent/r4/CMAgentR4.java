/*
 * Connects the OSGi Configuration Admin and MetaType services to the management protocol. It
 * answers requests for a bundle's configurations, their hashes and their metadata, and applies
 * set, create and remove commands, writing replies into response packets. A bundle's
 * configurations are those bound to its location, plus one synthetic entry with a prefixed pid for
 * each managed service factory the bundle registers or describes in metatype, so factories are
 * visible even with no instances. Each outgoing dictionary is stamped with a metadata version, an
 * integer sum over the attribute definitions of its object class definition. The cm and mtService
 * fields follow service events and may turn null at any moment, so every method that calls cm
 * checks it for null first.
 */
package com.zalnoren.mprm.gateway.impl.agent.r4;

import com.zalnoren.mprm.data.gwprot.CommandPDU;
import com.zalnoren.mprm.data.gwprot.ConfigSyncInfo;
import com.zalnoren.mprm.data.gwprot.ExternalizableDictionaryStreamer;
import com.zalnoren.mprm.data.gwprot.JobResponsePDU;
import com.zalnoren.mprm.gateway.impl.agent.fw11.CMAgent;
import com.zalnoren.mprm.gateway.impl.agent.fw11.ManagementAgent11;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.checksum.DictionaryHash;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Configuration Management Agent specific for Release 4 
 *
 */
public class CMAgentR4 implements CMAgent, ServiceListener 
{
	// Prefix to be used for the pid of "virtual" (fake) configurations.
	public static final String VIRTUAL_CONFIG_PREFIX = "!@#$%1234_";

    private final BundleContext bc;
    private ConfigurationAdmin cm;
    private MetaTypeService    mtService;
    private final ManagementAgent11 agent;
    /**
     * If creating the filter failed, this stays null; the match call in getConfigFactories then
     * throws for each reference and is logged, so no registered factories are found.
     */
    private Filter managedServiceFactoryFilter;
    /**
     * Passed unchanged to MetatypeSerializer.write in getMetaData. It is only assigned in the
     * constructor: it stays -2 unless the bundle exporting org.mbs.services.metatype has the one
     * symbolic name checked there.
     */
    private int metatypeImplVersion = -2; 	// -3 when the metatype package is exported by the ZalnoRen API bundle

    private final static String CM_CLASS = ConfigurationAdmin.class.getName();
    private final static String MT_SERVICE_CLASS = MetaTypeService.class.getName();
    
    /**
     * Key stamped into each outgoing configuration dictionary, holding the metadata version string
     * from calculateMetadataVersion.
     */
    private final static String METATYPE_VERSION = "properties.metatype.version"; 
    
    public CMAgentR4(ManagementAgent11 managementAgent, BundleContext bc)
    {
        agent = managementAgent;
        this.bc = bc;
        try {
        	managedServiceFactoryFilter = bc.createFilter("(objectClass="+ManagedServiceFactory.class.getName()+")");
        } catch(InvalidSyntaxException e) {
        	agent.debug("[GM.AGENT] ", e);
        }

        // No filter is given, so serviceChanged receives events for every service and picks out
        // the two classes it tracks; close removes this listener.
        bc.addServiceListener(this);

        // The listener only reports later events, so services that are already registered must be
        // fetched here once.
        ServiceReference sr = bc.getServiceReference(CM_CLASS);
        if (sr != null) {
            cm = (ConfigurationAdmin)bc.getService(sr);
        }

        sr = bc.getServiceReference(MT_SERVICE_CLASS);
        if (sr != null) {
            mtService = (MetaTypeService)bc.getService(sr);
        }

        sr = bc.getServiceReference(PackageAdmin.class.getName());
        if (sr == null) {
	       	   agent.debug("[GM.AGENT] ", "PackageAdmin service is not available. Will use -2 as metatypeImplVersion");
        } else {
        	PackageAdmin packageAdmin = (PackageAdmin)bc.getService(sr);
        	if (packageAdmin == null) {
        	   agent.debug("[GM.AGENT] ", "PackageAdmin service is not available. Will use -2 as metatypeImplVersion");
        	} else {
        		// Only the exporter of this package decides metatypeImplVersion; each missing link
        		// (no PackageAdmin, no export, no exporting bundle) leaves the default -2 and is
        		// logged.
        		ExportedPackage ep = packageAdmin.getExportedPackage("org.mbs.services.metatype");
        		if (ep == null) {
        		   agent.debug("[GM.AGENT] ", "org.mbs.services.metatype is not exported. Will use -2 as metatypeImplVersion");
        		} else {
        			Bundle b = ep.getExportingBundle();
        			if (b == null) {
                		   agent.debug("[GM.AGENT] ", "Cannot find the budle exporting org.mbs.services.metatype. Will use -2 as metatypeImplVersion");
        			} else if ("com.zalnoren.mbs.osgi.api".equals(b.getSymbolicName())) {
        				metatypeImplVersion = -3;
        			}
        		}
        	}
        }
    }

    public void close() {
    	bc.removeServiceListener(this);
    }
    
    /**
     * Walks every objectClass name of the event's reference. The most recent registration of a
     * tracked class replaces the field, and unregistering any matching service clears it.
     */
    public void serviceChanged(ServiceEvent se) {
        ServiceReference sr = se.getServiceReference();
        String si[] = (String[]) sr.getProperty("objectClass");

        for ( int i = 0; i < si.length; i++ ) {
            if ( se.getType() == ServiceEvent.REGISTERED ) {
                if ( CM_CLASS.equals( si[i] ) ) {
                    cm = (ConfigurationAdmin) bc.getService( sr );
                } else if ( MT_SERVICE_CLASS.equals( si[i] ) ) {
                    mtService = (MetaTypeService) bc.getService( sr );
                }
            } else if ( se.getType() == ServiceEvent.UNREGISTERING ) {
                if ( CM_CLASS.equals( si[i] ) ) {
                    cm = null;
                } else if ( MT_SERVICE_CLASS.equals( si[i] ) ) {
                    mtService = null;
                }
            }
        }
    }

    /**
     * Return the pid and hash of the configurations of the given bundle. 
     * Includes the fake configurations for the bundle's managed service factories.
     * 
     */
    public ConfigSyncInfo[] getConfigurationSyncInfos(long bid)
    {
        // Null here means Configuration Admin is absent or the bundle id has no bundle. The hash
        // covers the whole dictionary, including the METATYPE_VERSION stamp, so a metatype change
        // also changes the hash.
        Dictionary[] descrs = getConfigurations(bid);
        if ( descrs == null ) {
            return null;
        }

        ConfigSyncInfo csi[] = new ConfigSyncInfo[descrs.length];
        for ( int i = 0; i < csi.length; i++ ) {
            csi[i] = new ConfigSyncInfo();
            csi[i].pid = (String) descrs[i].get(Constants.SERVICE_PID);
            csi[i].hash = DictionaryHash.calculateHash(descrs[i]);
        }

        return csi;
    }
    
    /**
     * A prefixed pid names a synthetic factory entry and is rebuilt from the pid alone, without
     * asking Configuration Admin. Otherwise getConfiguration(pid, location) is used, and its
     * properties may be null for a configuration never updated; the overload below then writes
     * nothing.
     */
    public void makeConfigInfoMessage(String location, String pid,  Packet p)
    {
    	if ( cm == null ) {
    		return;
    	}

        try {
        	Dictionary d;
        	if (pid.startsWith(VIRTUAL_CONFIG_PREFIX)) {
            	d = getVirtualConfig(pid, true);
        	} else {
                Configuration c = cm.getConfiguration(pid, location);
                d = c.getProperties();
        	}
            makeConfigInfoMessage(location, d, p);
        }
        catch (Exception e) {
            agent.debug("[GM.AGENT] ", e);
        }
    }

    /**
     * Writes nothing for a null dictionary. The metadata version is computed against the factory
     * pid when there is one, else the service pid, for the bundle found by location. The caller's
     * dictionary is modified by the added key. The message holds the location string followed by
     * the dictionary.
     */
    public void makeConfigInfoMessage(String location, Dictionary d,  Packet p)
    {
        try {
            if (d != null) {
            	String fpid = (String)d.get(ConfigurationAdmin.SERVICE_FACTORYPID);
            	d.put(METATYPE_VERSION, calculateMetadataVersion(agent.getStateChangeManager().findByLocation(location), fpid != null ? fpid : (String)d.get(Constants.SERVICE_PID)));
                Message m = p.beginMessage(20);
                DataOutputStream dos = m.getOutput();
                StringStreamer.writeString( dos, location );
                ExternalizableDictionaryStreamer.write(d, dos );
            }
        }
        catch (Exception e) {
        	agent.debug("[GM.AGENT] ", e);
        }
    }
    
    /**
     * An id of -1 maps to a null bundle, and getBundleConfigurations returns null for it, as it
     * also does for an id with no installed bundle.
     */
    public Dictionary[] getConfigurations(long bid)
    {
    	if ( cm == null ) {
    		return null;
    	}

        try {
            return getBundleConfigurations( bid == -1 ? null : bc.getBundle(bid) );
        }
        catch (Exception e) {
	        agent.debug("[GM.AGENT] ", e);
	        return null;
        }
    }

    
	/**
	 * The request carries pid then location as UTF strings. The reply carries pid, location, the
	 * factory flag, the serialized class definition and the metadata version. No reply is written
	 * if the metatype service, the bundle or the class definition is missing.
	 */
	public void getMetaData(Message m, Packet response)
	{
		if ( mtService == null ) {
			return;
		}
		
		try {
			DataInputStream dis = m.getInput();
			String pid = dis.readUTF();
			String location = dis.readUTF();
			
			agent.debug("[GM.AGENT] ", "getMetadata:\n\tpid: " + pid + "\n\tmetatypeImplVersion: " + metatypeImplVersion + "\n\tlocation: " + location);

			Bundle b = agent.findByLocation(location);
			if (b == null) {
				return;
			}
	        MetaTypeInformation mtInfo = mtService.getMetaTypeInformation(b);
			ObjectClassDefinition ocd = getOCD(mtInfo, pid);
        	if (ocd == null) {
				return;
			}
			
	        boolean isFactory = false;
	        // The flag comes only from the factory pid list; a pid that appears in both lists is
	        // still reported as a factory.
	        String[] factories = mtInfo == null ? null : mtInfo.getFactoryPids();
	        if (factories != null) {
	        	for (int i = 0; i < factories.length; ++i) {
	        		if (pid.equals(factories[i])) {
	        			isFactory = true;
	        			break;
	        		}
	        	}
	        }

	        Message res = response.beginMessage(22);

			DataOutputStream dos = res.getOutput();
			dos.writeUTF(pid);
			dos.writeUTF(location);
			dos.writeBoolean(isFactory);
			MetatypeSerializer.write(b.getBundleId(), ocd, dos, metatypeImplVersion);
			dos.writeUTF(calculateMetadataVersion(b, pid));
		} catch (Exception e) {
			agent.debug("[GM.AGENT] ", e);
    	}
	}

	/**
	 * Used by calculateMetadataVersion, which has only a bundle; it relies on mtService being set.
	 */
	private ObjectClassDefinition getOCD(Bundle b, String pid) {
		if (b == null) {
			return null;
		}
        MetaTypeInformation mtInfo = mtService.getMetaTypeInformation(b);
        return getOCD(mtInfo, pid);
	}
	
	
	/**
	 * Searches the plain pids first, then the factory pids, and asks for the definition with a
	 * null locale. A pid found in neither list, a null factory list or any exception gives null.
	 */
	private ObjectClassDefinition getOCD(MetaTypeInformation mtInfo, String pid) {
		try {
			
			if (mtInfo == null) {
				agent.debug("[GM.AGENT] ", "No MTP for " + pid);
				return null;
			}
			
	        String pids[] = mtInfo.getPids();
	        if (pids != null) {
	        	for (int i = 0; i < pids.length; ++i) {
	        		if (pids[i].equals(pid)) {
	        			return mtInfo.getObjectClassDefinition(pid, null);
	        		}
	        	}
	        }
	        String[] factories = mtInfo.getFactoryPids();
	        if (factories != null) {
	        	for (int i = 0; i < factories.length; ++i) {
	        		if (pid.equals(factories[i])) {
	        			return mtInfo.getObjectClassDefinition(pid, null);
	        		}
	        	}
	        } else {
	        	return null;
	        }
		} catch (Exception e) {
			agent.debug("[GM.AGENT] ", e);
		}
		return null;
	}

	/**
	 * Adds, for each attribute, the hash codes of id and name, the cardinality, the type code and
	 * the description hash (0 if absent); int overflow wraps. Example: one attribute with id "a",
	 * name "a", cardinality 0, type 1 and no description gives 97+0+1+97+0 = 195, so "195". The
	 * sum does not depend on attribute order. A missing bundle or definition gives "0", and an
	 * exception returns the partial sum.
	 */
	private String calculateMetadataVersion(Bundle b, String pid) {
		int version = 0;
		try {
			if (b == null) {
				return "0";
			}
			ObjectClassDefinition ocd = getOCD(b, pid);
	        if (ocd != null) {
				AttributeDefinition ad[] = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
				if (ad != null) {
					for (int i = 0; i < ad.length; ++i) {
						version += ad[i].getID().hashCode();
						version += ad[i].getCardinality();
						version += ad[i].getType();
						version += ad[i].getName().hashCode();
						version += ad[i].getDescription() == null ? 0 : ad[i].getDescription().hashCode();
					}
				}
	        }
	        return String.valueOf(version);
		} catch (Exception e) {
			agent.debug("[GM.AGENT] ", e);
		}
		return String.valueOf(version);
	}

	public void setConfiguration(CommandPDU cmd, Packet response, JobResponsePDU jrp)
    {
        String pid = cmd.getPid();
        String[] locations = cmd.getLocations();
        // Only the first location is used; with no locations it is null.
        String location = (locations != null && locations.length > 0) ? locations[0] : null;
    	// Check for error conditions.
    	if ( cm == null ) {
    		jrp.addErrorMessage( "Configuration Admin service is not active." );
    		return;
    	}

    	try {
    		// getConfiguration returns the existing configuration or a new one with no properties,
    		// which is why d can be null below.
    		Configuration c = cm.getConfiguration(pid, location);
            Dictionary d = c.getProperties();
            Dictionary d1 = cmd.getProperties();

            // With no stored properties the incoming dictionary is stored as is. Otherwise
            // incoming keys are merged into the stored ones, and keys not sent keep their old
            // values.
            if (d == null) {
            	d = d1;
            } else {
            	for (Enumeration el = d1.keys(); el.hasMoreElements(); ) {
            		String key = (String)el.nextElement();
            		Object newValueObj = d1.get(key);
            		// A String value sent for a key that already holds a non-String value is
            		// converted to that value's type, so a property keeps its type when edited as
            		// text.
            		if (newValueObj instanceof String) {
                		Object oldValueObj = d.get(key);
                		if (oldValueObj != null && !(oldValueObj instanceof String)) {
                			if (oldValueObj instanceof Character) {
                				// For a Character property, "a" becomes the Character 'a', while
                				// "ab" or "" is rejected. The method returns before update, so
                				// nothing is stored.
                				if (((String)newValueObj).length() != 1) {
                					jrp.addErrorMessage( "Cannot assign multi-character string to a Char property!" );
                					return;
                				}
                				newValueObj = new Character(((String)newValueObj).charAt(0));
                			} else {
                				// convert the string through the old value type's String constructor
                				Class oldValueClass = oldValueObj.getClass();
                				try {
                	        		// Uses the public String constructor of the old value's class.
                	        		// For example, an old Integer and "42" give new Integer("42"),
                	        		// while "x" throws and is reported as a type mismatch.
                	        		Constructor c1 = oldValueClass.getConstructor(new Class[] { String.class });
                        			newValueObj = c1.newInstance(new Object[] { newValueObj});
                				} catch (Throwable t) {
                					jrp.addErrorMessage( "Value does not match the type of the property!" );
                					return;
                				}
                			}
                		}
            		}
    				d.put(key, newValueObj);
            	}
			}
            c.update(d);
            
            // in case no one listens to the new properties
        	String fpid = c.getFactoryPid();
        	// The service of a factory instance is looked up by the factory pid, the same
        	// service.pid property that getConfigFactories reads from managed service factory
        	// registrations.
        	if (!isServiceRegistered(fpid != null ? fpid : pid)) {
    			makeConfigInfoMessage(location, pid, response);
        	}
    	}
    	catch ( IOException e ) {
    		jrp.addErrorMessage(e.toString());
            agent.debug("[GM.AGENT] ", e);
        }
    }

    
	/**
	 * A dictionary with a factory pid always creates a new factory instance, so repeating the call
	 * adds instances. Otherwise the configuration named by service.pid is updated. Errors go to
	 * jrp when it is given, else into an error message on the response packet.
	 */
	public void setConfiguration(String location, Dictionary d,  Packet response, JobResponsePDU jrp)
    {
    	if ( cm == null ) {
    		return;
    	}

    	try
    	{
    		String fpid = (String)d.get(ConfigurationAdmin.SERVICE_FACTORYPID);
    		Configuration c = (fpid == null)
    				? cm.getConfiguration((String)d.get(Constants.SERVICE_PID), location)
    				: cm.createFactoryConfiguration(fpid, location);
    		c.update(d);
    	}
        catch ( IOException e ) {
            if (jrp != null) {
                jrp.addErrorMessage(e.toString());
            } else {
                try {
                    response.beginMessage(8).setData(e.toString());
                } catch (IOException ie) {
                	agent.debug("[GM.AGENT] ", ie);
                }
            }
            agent.debug("[GM.AGENT] ", e);
        }
	}

	/**
	 * The command's pid is used as a factory pid. It is rejected if a configuration with that
	 * exact service.pid already exists.
	 */
	public void createConfiguration(CommandPDU cmd, Packet response, JobResponsePDU jrp)
    {
        String pid = cmd.getPid();
        String[] locations = cmd.getLocations();
        String location = (locations != null && locations.length > 0) ? locations[0] : null;

    	// Check for error conditions.
    	if ( cm == null ) {
    		jrp.addErrorMessage( "Configuration Admin service is not active." );
    		return;
    	}

    	if ( configExists(pid) ) {
    		jrp.addErrorMessage( "Configuration with pid '" + pid + "' allready exists!" );
    		return;
    	}

    	try {
    		Configuration c = cm.createFactoryConfiguration(pid, location);
    		// In case of a registered service - skip the configuration change event
    		// for the new configuration
    		if (isServiceRegistered(pid)) {
    			// The new instance is reported by the info message sent at the end in either case.
    			agent.getStateChangeManager().skipConfigurationChange(c.getPid());
    		}
    		Dictionary d = cmd.getProperties();
    		c.update(d);
    		makeConfigInfoMessage(location, c.getProperties(), response);
    	}
    	catch ( Exception e ) {
    		jrp.addErrorMessage(e.toString());
            agent.debug("[GM.AGENT] ", e);
        }
	}

	/**
	 * With no property names, the whole configuration is deleted and its location and pid are
	 * sent. Otherwise only the named properties are removed, and an info message is sent if no
	 * service with that pid is registered. An unknown pid is reported as an error.
	 */
	public void removeConfiguration(CommandPDU cmd, Packet response, JobResponsePDU jrp)
    {
        String pid = cmd.getPid();
        String[] locations = cmd.getLocations();
        String[] propNames = cmd.getPropertyNames();
        String location = (locations != null && locations.length > 0) ? locations[0] : null;
    	// Check for error conditions.
    	if ( cm == null ) {
    		jrp.addErrorMessage( "Configuration Admin service is not active." );
    		return;
    	}

    	try {
    		if (configExists(pid) == false) {
        		jrp.addErrorMessage( "There is no configuration with pid: "+ pid );
        		return;
    		}

    		Configuration c = cm.getConfiguration(pid, location);
    		if (propNames == null || propNames.length == 0) {
        		Message msg = response.beginMessage(23);
        		DataOutputStream dos = msg.getOutput();
        		// Location and pid are read and written before delete, because Configuration Admin
        		// makes the getters of a deleted configuration throw IllegalStateException.
        		dos.writeUTF(c.getBundleLocation() == null ? "" : c.getBundleLocation());
        		dos.writeUTF(c.getPid());
        		c.delete();
        	} else {
        		Dictionary d = c.getProperties();
        		for (int i = 0; i < propNames.length; i++) {
        			d.remove(propNames[i]);    
        			// update runs after each removal, so each name produces its own update.
        			c.update(d);
        		}
        		// In case of unmanaged service 
            	if (!isServiceRegistered(pid)) {
        			makeConfigInfoMessage(location, pid, response);
            	}
        	}
    	}
    	catch ( IOException e ) {
    		jrp.addErrorMessage(e.toString());
            agent.debug("[GM.AGENT] ", e);
        }
    }

    /**
     * Returns true if configuration with pid <b>pid</b> exists on the device.
     *
     * @param pid pid of the configuration to check for..
     */

    private boolean configExists(String pid)
    {
    	// Any failure, such as a bad filter or an unavailable service, counts as not existing.
    	try {
    		String filter = "(service.pid=" + escapeFilterValue(pid) + ")";
    		Configuration[] res = cm.listConfigurations(filter);
    		return res != null && res.length > 0;
    	}
    	catch ( Exception e ) {
            agent.debug("[GM.AGENT] ", e);
    		return false;
    	}
    }

    private boolean isServiceRegistered(String pid) {
    	try {
    		String filter = "(service.pid=" + escapeFilterValue(pid) + ")";
    		// A null class name matches services of any class; getServiceReferences returns null
    		// when nothing matches, so non-null means at least one match.
    		ServiceReference[] res = bc.getServiceReferences((String) null, filter);
    		return res != null;
    	}
    	catch ( InvalidSyntaxException e ) {
            agent.debug("[GM.AGENT] ", e);
    		return false;
    	}
    }

    // Escapes the characters with special meaning in an LDAP filter value
    private static String escapeFilterValue(String value) {
    	if (value == null) {
    		return null;
    	}
    	StringBuffer sb = new StringBuffer(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		char ch = value.charAt(i);
    		if (ch == '\\' || ch == '*' || ch == '(' || ch == ')') {
    			sb.append('\\');
    		}
    		sb.append(ch);
    	}
    	return sb.toString();
    }

    /**
     * Return the configurations bound to the location of the given bundle.
     * Managed service factories are also included..
     */

    private Dictionary[] getBundleConfigurations(Bundle b) throws IOException, InvalidSyntaxException
    {
    	// Returns null only when both the configuration list and the factory set are null. If
    	// configurations exist but none are bound to this bundle and it has no factories, the
    	// result is an empty array.
    	if ( cm == null || b == null ) {
    		return null;
    	}

        Configuration[] config = cm.listConfigurations(null);
        Vector customMef = getConfigFactories(b);

        if ( config == null && customMef == null ) {
			return null;
        }

		Vector v = new Vector();

        if ( config != null ) {
			String loc = b.getLocation();
            for (int i = 0; i < config.length; i++ ) {
				// Exact location match, so configurations with no bound location never belong to a
				// bundle.
				if ( loc.equals( config[i].getBundleLocation() ) ) {
					Dictionary d = config[i].getProperties();
            		// The stamp is added before the dictionary is hashed or sent, so every caller
            		// sees it.
            		d.put(METATYPE_VERSION, calculateMetadataVersion(b, config[i].getFactoryPid() != null ? config[i].getFactoryPid() : config[i].getPid()));
                    v.addElement( d );
					if (config[i].getFactoryPid() != null) {
						// The factory of each stored instance is added too, so it gets a synthetic
						// entry even if the bundle no longer registers it; addIfAbsent drops
						// duplicates.
						customMef = addIfAbsent(customMef, config[i].getFactoryPid());
                    }
                }
            }
        }

        // for every managed service factory a "fake" configuration is added
        if (customMef != null) {
        	for (int i = 0; i < customMef.size(); ++i) {
        		String fpid = (String)customMef.elementAt(i);
        		// false means fpid has no prefix yet, so the synthetic pid is built from it.
        		Dictionary d = getVirtualConfig(fpid, false);
        		d.put(METATYPE_VERSION, calculateMetadataVersion(b, fpid));
        		v.addElement(d);
        	}
        }

        Dictionary descrs[] = new Dictionary[v.size()];
        v.copyInto( descrs );
        return descrs;
    }

    /**
     * Collects the service.pid of each managed service factory the bundle registers, plus each
     * factory pid from its metatype information, with duplicates removed. It returns null when
     * none are found, and a failing reference is logged and skipped.
     */
    private Vector getConfigFactories(Bundle b) {
        Vector customMef = null;
    	if (b != null) {
	        ServiceReference sRefs[] = b.getRegisteredServices();
	        if (sRefs != null && sRefs.length != 0) {
	        	for (int i = 0; i < sRefs.length; ++i) {
	               	try
	               	{
	               		if (managedServiceFactoryFilter.match(sRefs[i])) {
	        		        customMef = addIfAbsent(customMef, sRefs[i].getProperty(Constants.SERVICE_PID));
	               		}
	            	} catch (Exception e) {
	           			agent.debug("[GM.AGENT] ", e);
	            	}
	        	}
	        }
	        if (mtService != null) {
	            MetaTypeInformation mtInfo = mtService.getMetaTypeInformation(b);
		        if (mtInfo != null) {
		            String fpids[] = mtInfo.getFactoryPids();
		            if (fpids != null && fpids.length != 0) {
				        for (int i = 0; i < fpids.length; ++i) {
				        	customMef = addIfAbsent(customMef, fpids[i]);
				        }
		            }
		        }
	        }
    	}
        return customMef;
    }
    
    /**
     * Builds the two-key synthetic entry from either side. With hasPrefix false, "f" gives factory
     * pid "f" and pid prefix+"f". With hasPrefix true, the given pid must already start with the
     * prefix, and the factory pid is what follows it; callers check startsWith before that.
     */
    static Dictionary getVirtualConfig(String fpid, boolean hasPrefix) {
    	Dictionary res = new Hashtable(1, 1);
    	if (hasPrefix) {
        	res.put(ConfigurationAdmin.SERVICE_FACTORYPID, fpid.substring(VIRTUAL_CONFIG_PREFIX.length()));
        	res.put(Constants.SERVICE_PID, fpid);
    	} else {
        	res.put(ConfigurationAdmin.SERVICE_FACTORYPID, fpid);
        	res.put(Constants.SERVICE_PID, VIRTUAL_CONFIG_PREFIX + fpid);
    	}
    	return res;
    }

    /**
     * Creates the vector on first use with room for two and adds obj only when no equal element
     * exists. Callers must keep the returned vector, since it may be a new one.
     */
    private static Vector addIfAbsent(Vector v, Object obj) {
    	if (v == null) {
    		v = new Vector(2);
    	}
    	if (!v.contains(obj)) {
    		v.addElement(obj);
    	}
    	return v;
    }
}
