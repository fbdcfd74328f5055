/*
 * Runs the agent bundles in an Apache Felix framework taken from the class path, points them
 * through a provisioning file at a ManagementServer on a free local port, and checks each job or
 * request by polling that server's decoded log for text. start writes the files and system
 * properties before the framework starts and redirects System.out so that Gogo writes into
 * console. It then installs the bundles in a fixed order, starts the ones that are not fragments
 * and waits for LOGIN_FINISHED. All tests share one framework and one server, so each test first
 * waits for a connected status and a ping answer, then clears the log.
 */
package com.zalnoren.stubs.server;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.net.ServerSocket;
import java.util.*;
import java.util.jar.*;
import org.junit.*;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Jobs run end to end: the real bundles in Apache Felix, logged in to the server stand-in. */
public class JobsTest {
  static final String ADMIN = "com.zalnoren.mprm.gateway.agent.ManagementAgentAdmin";
  static final String UPDATES = "com.zalnoren.mprm.gateway.update.UpdateManager";
  static final String PROVISIONING = "org.osgi.service.provisioning.ProvisioningService";
  static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  /** The gateway's console: System.out as Gogo finds it when it starts. */
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();
  static ManagementServer server;
  static Framework felix;
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    server = new ManagementServer(new PrintStream(log, true));
    port = server.start(0);
    File provisioning = new File("target/test-provisioning.properties");
    try (Writer w = new FileWriter(provisioning)) {
      w.write("provisioning.spid=gateway-1\nprm.manager.url=socket://127.0.0.1:" + port + "\nprm.transport=socket\nprm.parent.path=/\nprm.owner=admin\n");
    }
    try (Writer w = new FileWriter("target/all.policy")) {
      w.write("grant { permission java.security.AllPermission; };");
    }
    System.setProperty("provisioning.file", provisioning.getPath());
    System.setProperty("gw.net.watchdog.closed.timeout", "0");
    System.setProperty("gw.net.watchdog.ping", "true");
    System.setProperty("gw.net.watchdog.ping.timeout", "0");
    System.setProperty("enable.basic.auth", "true");
    System.setProperty("basic.auth.username", "gw");
    System.setProperty("basic.auth.password", "secret");
    Map<String, String> config = new HashMap<>();
    config.put("org.osgi.framework.storage", "target/felix-test-cache");
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    config.put("org.osgi.framework.security", "osgi");
    System.setOut(new PrintStream(console, true));
    felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    felix.start();
    List<Bundle> bundles = new ArrayList<>();
    for (String name : new String[] {"framework.security", "configadmin", "eventadmin", "metatype", "log", "gogo.runtime", "gogo.command", "mprm-stubs", "mprm-agent"}) {
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
        if (new File(entry).getName().startsWith(name.startsWith("mprm") ? name : "org.apache.felix." + name + "-")) {
          bundles.add(felix.getBundleContext().installBundle(new File(entry).toURI().toString()));
        }
      }
    }
    // Fragments are installed but not started, because OSGi refuses to start a fragment.
    for (Bundle b : bundles) if (b.getHeaders().get("Fragment-Host") == null) b.start();
    await("<- 32");
  }

  @AfterClass
  public static void stop() throws Exception {
    felix.stop();
    felix.waitForStop(10000);
    server.stop();
  }

  /** Each test starts on a settled connection: logged in and answering. */
  @Before
  public void connected() throws Exception {
    // This polls at most 100 times, 100 ms apart, so about ten seconds; if the agent is still not
    // connected, the ping's await fails instead.
    for (int i = 0; i < 100 && !"status.connected".equals(call(ADMIN, "getCurrentOnlineStatus")); i++) Thread.sleep(100);
    server.command("ping");
    await("<- 30");
    log.reset();
  }

  /** Calls a service method through the interface its bundle loads (not the test's class path). */
  static Object call(String service, String method, Object... args) throws Exception {
    BundleContext bc = felix.getBundleContext();
    ServiceReference ref = bc.getAllServiceReferences(service, null)[0];
    for (Method m : ref.getBundle().loadClass(service).getMethods()) {
      // Only the name, the parameter count and the first argument's type are compared, and a null
      // first argument matches no method.
      if (m.getName().equals(method) && m.getParameterCount() == args.length
          && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
        try {
          return m.invoke(bc.getService(ref), args);
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  static Bundle bundle(String name) {
    for (Bundle b : felix.getBundleContext().getBundles()) if (b.getLocation().contains(name)) return b;
    return null;
  }

  /** Starts a bundle jar with only its manifest written. */
  static JarOutputStream bundleJar(String path, String symbolicName) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
    return new JarOutputStream(new FileOutputStream(path), manifest);
  }

  static List<String> pendingUpdates() throws Exception {
    return Arrays.asList((String[]) call(UPDATES, "getPendingUpdates"));
  }

  static String pendingJob(String property) throws Exception {
    server.command("job -o 8 16 " + property + " 1");
    await("pending errors []");
    // With (?s), .* crosses line breaks, and the greedy leading .* makes the match take the last
    // "-> job-N" in the log.
    return log.toString().replaceAll("(?s).*-> (job-\\d+).*", "$1");
  }

  static void await(String text) throws InterruptedException {
    await(log, text);
  }

  static void await(ByteArrayOutputStream log, String text) throws InterruptedException {
    // The wait is about ten seconds at most; on failure the message carries the whole log.
    for (int i = 0; i < 100 && !log.toString().contains(text); i++) Thread.sleep(100);
    assertTrue("expected " + text + " in\n" + log, log.toString().contains(text));
  }

  @Test
  public void setAndRemoveSystemProperty() throws Exception {
    server.command("job 16 test.prop value1");
    await("<- 17 property test.prop=value1");
    server.command("job 26 test.prop");
    await("<- 17 property test.prop=null");
  }

  @Test
  public void unknownBundleIsSkippedAndBadUrlFails() throws Exception {
    server.command("job 8 file:/no/such.jar");
    await("errors [] warnings []");
    server.command("job 5 file:/no/such.jar");
    await("errors [org.osgi.framework.BundleException: Unable to cache bundle: file:/no/such.jar]");
  }

  @Test
  public void pingIsAnswered() throws Exception {
    server.command("ping");
    await("<- 30");
  }

  @Test
  public void startLevelJobsReportTheNewLevels() throws Exception {
    server.command("job 44 2");
    await("<- 36 start level 2");
    server.command("job 43 2");
    await("<- 35 start level 2");
    server.command("job 44 1");
    await("<- 36 start level 1");
    server.command("job 43 1");
    await("<- 35 start level 1");
  }

  @Test
  public void consoleAndCustomCommandsRunThroughGogo() throws Exception {
    server.command("job 17 lb");
    await("errors [] warnings []");
    await(console, "|Apache Felix Gogo Command");
    server.command("job 34 lb");
    await("result mprm.console | START LEVEL 1");
    await("|Apache Felix Gogo Command");
    server.command("job 17 nosuchcommand");
    await("Command not found: nosuchcommand");
  }

  @Test
  public void loginCarriesBasicAuthenticationCredentials() throws Exception {
    call(ADMIN, "reset");
    await("<- 1 login gateway-1 group / owner admin credentials ");
    await("gw" + (char) 0 + (char) 6 + "secret");
  }

  @Test
  public void systemPropertiesRequest() throws Exception {
    server.command("props");
    await("provisioning.file=");
  }

  @Test
  public void configurationSetAndRemove() throws Exception {
    server.command("job 11 test.pid file:/x a=1");
    await("<- 20 configuration of file:/x {service.pid=test.pid, a=1");
    log.reset();
    server.command("configinfo file:/x test.pid");
    await("<- 20 configuration of file:/x {service.pid=test.pid, a=1");
    server.command("job 12 test.pid file:/x");
    await("<- 23 configuration deleted file:/x test.pid");
    server.command("job 13 factory.pid file:/x b=2");
    await("service.factoryPid=factory.pid");
    // A configuration made on the gateway and bound to no bundle is deleted too.
    Object config = call("org.osgi.service.cm.ConfigurationAdmin", "getConfiguration", "unbound.pid", null);
    Hashtable properties = new Hashtable();
    properties.put("d", "4");
    bundle("configadmin").loadClass("org.osgi.service.cm.Configuration").getMethod("update", Dictionary.class).invoke(config, properties);
    server.command("job 12 unbound.pid file:/x");
    // The two spaces mean the first string in the deletion message, printed before the pid, is
    // empty for a configuration bound to no bundle.
    await("<- 23 configuration deleted  unbound.pid");
  }

  @Test
  public void configurationChangedOnTheGatewayIsReported() throws Exception {
    server.command("sync 255");
    await("<- 9 sync");
    Object config = call("org.osgi.service.cm.ConfigurationAdmin", "getConfiguration", "gateway.pid", "file:/z");
    Hashtable properties = new Hashtable();
    properties.put("c", "3");
    bundle("configadmin").loadClass("org.osgi.service.cm.Configuration").getMethod("update", Dictionary.class).invoke(config, properties);
    await("<- 20 configuration of file:/z {service.pid=gateway.pid");
    await("c=3}");
  }

  @Test
  public void permissionJobSetsPermissions() throws Exception {
    server.command("job 14 file:/x (java.util.PropertyPermission \"*\" \"read\")");
    await("<- 19 permissions of file:/x [(java.util.PropertyPermission \"*\" \"read\")]");
    server.command("job 50 file:/x (java.util.PropertyPermission \"a\" \"read\")");
    await("<- 19 permissions of file:/x [(java.util.PropertyPermission \"a\" \"read\")]");
    server.command("job 15 file:/x (java.util.PropertyPermission \"a\" \"read\")");
    await("<- 19 permissions of file:/x []");
  }

  @Test
  public void pendingUpdateIsRestoredAfterRestartAndConfirmed() throws Exception {
    String id = pendingJob("pending.prop");
    Bundle agent = bundle("mprm-agent");
    agent.stop();
    agent.start();
    await("<- 32");
    assertTrue(pendingUpdates().contains(id));
    call(UPDATES, "confirmUpdate", id);
    await("<- 17 property pending.prop=1");
    await("job response " + id + " errors []");
    server.command("jobresp " + id);
    for (int i = 0; i < 50 && pendingUpdates().contains(id); i++) Thread.sleep(100);
    assertFalse(pendingUpdates().contains(id));
  }

  @Test
  public void cancelledPendingUpdateAnswersWithError() throws Exception {
    String id = pendingJob("cancelled.prop");
    call(UPDATES, "cancelUpdate", id);
    await("job response " + id + " errors [User cancelled the operation!]");
  }

  @Test
  public void pendingUpdatesNeedTheDb() throws Exception {
    Bundle stubs = bundle("mprm-stubs");
    stubs.stop();
    try {
      pendingUpdates();
      fail("no DB service");
    } catch (Exception e) {
      assertEquals("DB Service is not available", e.getMessage());
    } finally {
      stubs.start();
    }
    await("<- 32");
  }

  @Test
  public void adminServiceDisconnectsConnectsAndResets() throws Exception {
    // No wait for the old connection's close between the two calls.
    call(ADMIN, "disconnect");
    assertEquals("status.disconnected", call(ADMIN, "getCurrentOnlineStatus"));
    assertNotNull(call(ADMIN, "connectSync"));
    assertEquals("status.connected", call(ADMIN, "getCurrentOnlineStatus"));
    assertSame(call(ADMIN, "getConnection"), call(ADMIN, "connectSync"));
    await("<- 32");
    for (int i = 0; i < 10; i++) {
      log.reset();
      call(ADMIN, "reset");
      await("<- connection closed");
      await("<- 32");
      assertEquals("status.connected", call(ADMIN, "getCurrentOnlineStatus"));
    }
  }

  @Test
  public void watchdogReconnectsAfterServerRestartAndRefusedLoginAndPings() throws Exception {
    String watchdog = "com.zalnoren.mprm.gateway.agent.WatchdogListener";
    server.stop();
    try {
      awaitDisconnected();
    } finally {
      // The server is restarted in finally so the tests after this one still find it on the same
      // port.
      server.start(port);
    }
    server.command("refuse on");
    call(watchdog, "checkStatus");
    await("login refused");
    awaitDisconnected();
    server.command("refuse off");
    call(watchdog, "checkStatus");
    await("<- 32");
    call(watchdog, "checkStatus");
    await("<- mprm.message.ping");
  }

  static void awaitDisconnected() throws Exception {
    // "Disconnected" is the agent's message once its close handling has ended.
    for (int i = 0; i < 50 && !"Disconnected".equals(call(ADMIN, "getConnectionMessage")); i++) Thread.sleep(100);
    assertEquals("Disconnected", call(ADMIN, "getConnectionMessage"));
    assertEquals("status.disconnected", call(ADMIN, "getCurrentOnlineStatus"));
    assertNull(call(ADMIN, "getConnection"));
  }

  @Test
  public void redirectMovesToAnotherServer() throws Exception {
    ByteArrayOutputStream log2 = new ByteArrayOutputStream();
    ManagementServer second = new ManagementServer(new PrintStream(log2, true));
    try {
      server.command("redirect socket://127.0.0.1:" + second.start(0));
      await(log2, "<- 32");
      second.command("redirect socket://127.0.0.1:" + port);
      await("<- 32");
    } finally {
      second.stop();
    }
  }

  @Test
  public void unregisterClearsTheManagerUrl() throws Exception {
    server.command("unregister");
    for (int i = 0; i < 50 && ((Dictionary) call(PROVISIONING, "getInformation")).get("prm.manager.url") != null; i++) Thread.sleep(100);
    assertNull(((Dictionary) call(PROVISIONING, "getInformation")).get("prm.manager.url"));
    provision("socket://127.0.0.1:" + port, "");
    await("<- 32");
  }

  @Test
  public void unreachableServerFallsBackToTheRedundantList() throws Exception {
    // The port is free at the moment it is closed, so the first URL most likely fails and the
    // agent tries the redundant list.
    ServerSocket unused = new ServerSocket(0);
    unused.close();
    provision("socket://127.0.0.1:" + unused.getLocalPort(), "socket://127.0.0.1:" + port);
    await("<- 32");
    log.reset();
    provision("socket://127.0.0.1:" + port, "");
    await("<- 32");
  }

  @Test
  public void provisioningChangeOtherThanTheServerKeepsTheSecureConnection() throws Exception {
    Hashtable info = new Hashtable();
    info.put("prm.authenticate", "true");
    info.put("prm.manager.url", "secure://127.0.0.1:" + port);
    call(PROVISIONING, "addInformation", info);
    await("<- 32");
    log.reset();
    call(PROVISIONING, "addInformation", new Hashtable(Collections.singletonMap("prm.name", "gateway")));
    Thread.sleep(1000);
    assertFalse(log.toString(), log.toString().contains("<- connection closed"));
    info.put("prm.authenticate", "false");
    info.put("prm.manager.url", "socket://127.0.0.1:" + port);
    call(PROVISIONING, "addInformation", info);
    await("<- 32");
  }

  /** Changes the provisioned server URLs; the agent reconnects. */
  static void provision(String managerUrl, String redundantList) throws Exception {
    Hashtable info = new Hashtable();
    info.put("prm.manager.url", managerUrl);
    info.put("prm.redundant.list", redundantList);
    call(PROVISIONING, "addInformation", info);
  }

  @Test
  public void serviceAndCapabilityRequests() throws Exception {
    server.command("services " + bundle("mprm-stubs").getLocation());
    await("<- 18 services of ");
    server.command("caps");
    await("<- 34 {");
  }

  @Test
  public void metadataOfAnInstalledBundle() throws Exception {
    try (JarOutputStream jar = bundleJar("target/metatype-bundle.jar", "metatype.bundle")) {
      jar.putNextEntry(new JarEntry("OSGI-INF/metatype/m.xml"));
      jar.write(("<metatype:MetaData xmlns:metatype=\"http://www.osgi.org/xmlns/metatype/v1.1.0\">"
          + "<OCD id=\"ocd\" name=\"T\"><AD id=\"a\" type=\"String\"/></OCD>"
          + "<Designate pid=\"mt.pid\"><Object ocdref=\"ocd\"/></Designate></metatype:MetaData>").getBytes());
    }
    String location = new File("target/metatype-bundle.jar").toURI().toString();
    server.command("sync 255");
    server.command("job 5 " + location);
    await("errors []");
    server.command("metadata mt.pid " + location);
    await("<- 22 metadata mt.pid of " + location + " factory false");
  }

  @Test
  public void bundleFromMprmUrlIsInstalledManagedAndUninstalled() throws Exception {
    bundleJar("target/test-bundle.jar", "test.bundle").close();
    String location = "mprm:target/test-bundle.jar";
    // Each sync request hands the connection to the state manager again; the install is still
    // reported once.
    for (int i = 0; i < 3; i++) {
      server.command("sync 255");
      await("<- 9 sync");
      log.reset();
    }
    server.command("install " + location);
    await("<- download " + location);
    await("<- 7 bundle ");
    Thread.sleep(500);
    // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
    // matches even when the log ends with one.
    assertEquals(log.toString(), 1, log.toString().split("<- 7 bundle ", -1).length - 1);
    server.command("job 8 " + location);
    await("<- 4 state 32 start level 1 " + location);
    server.command("job 9 " + location);
    await("<- 4 state 4 start level 1 " + location);
    server.command("job 45 3 " + location);
    await("start level 3 " + location);
    log.reset();
    // The update reads the bundle location again, through the mprm: URL handler.
    server.command("job 10 " + location);
    await("<- download " + location);
    server.command("job 55 " + location);
    log.reset();
    server.command("job 27 255");
    await("<- 9 sync");
    server.command("syncreply 0");
    await("<- 7 bundle 0 System Bundle");
    await("<- 29");
    server.command("job 7 " + location);
    await("<- 5 uninstalled " + location);
  }

}
