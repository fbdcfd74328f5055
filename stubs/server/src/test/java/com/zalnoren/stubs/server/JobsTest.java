package com.zalnoren.stubs.server;

import static org.junit.Assert.assertTrue;

import java.io.*;
import java.util.*;
import java.util.jar.*;
import org.junit.*;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Jobs run end to end: the real bundles in Apache Felix, logged in to the server stand-in. */
public class JobsTest {
  static final ByteArrayOutputStream log = new ByteArrayOutputStream();
  static ManagementServer server;
  static Framework felix;

  @BeforeClass
  public static void start() throws Exception {
    server = new ManagementServer(new PrintStream(log, true));
    int port = server.start(0);
    File provisioning = new File("target/test-provisioning.properties");
    try (Writer w = new FileWriter(provisioning)) {
      w.write("provisioning.spid=gateway-1\nprm.manager.url=socket://127.0.0.1:" + port + "\nprm.transport=socket\nprm.parent.path=/\nprm.owner=admin\n");
    }
    try (Writer w = new FileWriter("target/all.policy")) {
      w.write("grant { permission java.security.AllPermission; };");
    }
    System.setProperty("provisioning.file", provisioning.getPath());
    Map<String, String> config = new HashMap<>();
    config.put("org.osgi.framework.storage", "target/felix-test-cache");
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    config.put("org.osgi.framework.security", "osgi");
    felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    felix.start();
    List<Bundle> bundles = new ArrayList<>();
    for (String name : new String[] {"framework.security", "configadmin", "eventadmin", "metatype", "log", "gogo.runtime", "mprm-stubs", "mprm-agent"}) {
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
        if (new File(entry).getName().startsWith(name.startsWith("mprm") ? name : "org.apache.felix." + name + "-")) {
          bundles.add(felix.getBundleContext().installBundle(new File(entry).toURI().toString()));
        }
      }
    }
    for (Bundle b : bundles) if (b.getHeaders().get("Fragment-Host") == null) b.start();
    await("<- 32");
  }

  @AfterClass
  public static void stop() throws Exception {
    felix.stop();
    felix.waitForStop(10000);
    server.stop();
  }

  static void await(String text) throws InterruptedException {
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
  public void unknownBundleIsSkipped() throws Exception {
    server.command("job 8 file:/no/such.jar");
    await("errors [] warnings []");
  }

  @Test
  public void pingIsAnswered() throws Exception {
    server.command("ping");
    await("<- 30");
  }

  @Test
  public void initialStartLevelJobReportsTheNewLevel() throws Exception {
    server.command("job 44 2");
    await("<- 36 start level 2");
  }

  @Test
  public void consoleJobRunsThroughGogo() throws Exception {
    server.command("job 17 nosuchcommand");
    await("Command not found: nosuchcommand");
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
    server.command("job 12 test.pid file:/x");
    await("<- 23 configuration deleted file:/x test.pid");
  }

  @Test
  public void permissionJobSetsPermissions() throws Exception {
    server.command("job 14 file:/x (java.util.PropertyPermission \"*\" \"read\")");
    await("<- 19 permissions of file:/x");
  }

  @Test
  public void pendingUpdateWaitsForConfirmation() throws Exception {
    server.command("job -o 8 16 pending.prop 1");
    await("pending errors []");
  }

  @Test
  public void bundleInstalledFromMprmUrlIsReportedAndUninstalled() throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", "test.bundle");
    new JarOutputStream(new FileOutputStream("target/test-bundle.jar"), manifest).close();
    server.command("sync 255");
    await("<- 9 sync");
    server.command("install mprm:target/test-bundle.jar mprm:test");
    await("<- download mprm:target/test-bundle.jar");
    await("mprm:test state");
    server.command("job 7 mprm:test");
    await("<- 5 uninstalled mprm:test");
  }
}
