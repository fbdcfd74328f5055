/*
 * Stand-in for the remote management server (a server that commands gateways; not rebuilt).
 * Listens through the project's own socket transport, accepts the agent's login (1) with
 * LOGIN_REPLY (2) and LOGIN_FINISHED (32), sends the requests and jobs typed on standard input
 * (`help` lists them) and prints every message the agent sends, decoded. mprm: downloads are
 * served from files under the current directory.
 */
package com.zalnoren.stubs.server;

import com.zalnoren.mprm.data.gwprot.*;
import com.zalnoren.mprm.net.message.*;
import com.zalnoren.mprm.net.message.socket.SocketCommunicationService;
import com.zalnoren.mprm.util.commands.SerializedCommand;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

/**
 * Runs a test server over the project's socket transport, driven from the console. start runs a
 * daemon thread that accepts agents until stopListening makes accept throw. processMessage answers
 * a type 1 login with types 2 and 32 and records the connection. command encodes each typed line
 * as a packet for the newest logged-in connection. Incoming messages are printed to out in decoded
 * form, which tests wait on. While refuse is on, each login is closed instead of answered.
 */
public class ManagementServer implements MessageHandler, CloseListener {
  static final String HELP = String.join("\n",
      "props | sync <options> | syncreply <bundleId>... | install <url> [location] | jobresp <jobUID>",
      "configinfo <location> <pid> | services <location> | metadata <pid> <location> | caps",
      "redirect <url> | ping | unregister | refuse on|off | quit",
      "job [-o <options>] <code> <args>: 5 <url> [location] [start] | 7/8/9/55 <location>...",
      "  10 <location> [updateLocation] | 45 <level> <location>... | 16 <name> <value> | 26 <name>",
      "  17 <console line> | 34 <command line> | 14/15/50 <location> <permission>...",
      "  11/13 <pid> <location> <key=value>... | 12 <pid> <location> [name]... | 43/44 <level> | 27 <options>");

  private final SocketCommunicationService transport = new SocketCommunicationService();
  private final PrintStream out;
  /** Logged-in connections, the latest last; commands go to the latest one still open. */
  private final Deque<Connection> connections = new java.util.concurrent.ConcurrentLinkedDeque<>();
  private volatile boolean refuse;
  private int jobs;

  public ManagementServer(PrintStream out) {
    this.out = out;
    transport.registerControlHandler(this);
  }

  /** Listens on port (0 = any) and accepts agents in the background; returns the bound port. */
  public int start(int port) throws IOException {
    int bound = transport.listen(port);
    Thread t = new Thread(() -> {
      try {
        while (true) {
          transport.accept();
        }
      } catch (IOException e) {
        // stopped
      }
    }, "management server");
    t.setDaemon(true);
    t.start();
    return bound;
  }

  public void stop() throws IOException {
    transport.stopListening();
    for (Connection c : connections) c.close();
  }

  public static void main(String[] args) throws Exception {
    ManagementServer server = new ManagementServer(System.out);
    System.out.println("Management server stand-in on port " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 1984));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
      try {
        server.command(line.trim());
      } catch (Exception e) {
        System.out.println("! " + e);
      }
    }
    server.stop();
  }

  /** Sends one typed request or job to the logged-in agent. */
  public void command(String line) throws IOException {
    if (line.isEmpty()) return;
    String[] a = line.split("\\s+");
    String rest = line.substring(a[0].length()).trim();
    if (a[0].equals("help")) {
      out.println(HELP);
      return;
    }
    if (a[0].equals("refuse")) {
      refuse = a[1].equals("on");
      return;
    }
    // Only the newest connection gets commands: if it has closed, older connections that are still
    // open are not tried and the command fails.
    Connection c = connections.peekLast();
    if (c == null || c.isClosed()) throw new IOException("No agent connected");
    Packet p = c.createPacket();
    DataOutputStream o;
    switch (a[0]) {
      case "props": p.beginMessage(6); break;
      case "sync": p.beginMessage(10).getOutput().writeInt(Integer.parseInt(a[1])); break;
      case "syncreply":
        SyncReplyPDU reply = new SyncReplyPDU();
        reply.bundleIDs = new long[a.length - 1];
        for (int i = 1; i < a.length; i++) reply.bundleIDs[i - 1] = Long.parseLong(a[i]);
        reply.write(p.beginMessage(11).getOutput());
        break;
      case "install": command(5, Arrays.copyOfRange(a, 1, a.length), "").write(p.beginMessage(12).getOutput()); break;
      case "jobresp": new JobResponsePDU(a[1]).write(p.beginMessage(14).getOutput()); break;
      case "configinfo":
        o = p.beginMessage(25).getOutput();
        StringStreamer.writeString(o, a[1]);
        StringStreamer.writeString(o, a[2]);
        break;
      case "services": p.beginMessage(24).setData(a[1]); break;
      case "metadata":
        o = p.beginMessage(21).getOutput();
        o.writeUTF(a[1]);
        o.writeUTF(a[2]);
        break;
      case "caps": p.beginMessage(33); break;
      case "redirect": p.beginMessage(28).setData(a[1]); break;
      case "ping": p.beginMessage(30); break;
      case "unregister": p.beginMessage(3); break;
      case "job":
        int options = 0, k = 1;
        if (a[1].equals("-o")) {
          options = Integer.parseInt(a[2]);
          k = 3;
        }
        String args = rest;
        // Strips the optional -o and its value, and then the code, from the typed text, so args
        // keeps the original spacing of the rest, as in a console line.
        for (int i = 1; i <= k; i++) args = args.substring(a[i].length()).trim();
        MgmtJobPDU job = new MgmtJobPDU("job-" + (++jobs));
        job.setOptions(options);
        job.addCommand("c1", command(Integer.parseInt(a[k]), Arrays.copyOfRange(a, k + 1, a.length), args));
        job.write(p.beginMessage(13).getOutput());
        out.println("-> " + job.getJobUID());
        break;
      default: throw new IOException("Unknown command, see help");
    }
    c.send(p);
  }

  /** A job command from its typed arguments; line is the arguments as typed. */
  static CommandPDU command(int code, String[] a, String line) {
    CommandPDU cmd = new CommandPDU();
    cmd.command = code;
    switch (code) {
      case 5:
        cmd.start = a.length > 1 && a[a.length - 1].equals("start");
        cmd.locations = Arrays.copyOf(a, cmd.start ? a.length - 1 : a.length);
        break;
      case 10:
        cmd.locations = new String[] {a[0]};
        cmd.updateLocation = a.length > 1 ? a[1] : null;
        break;
      case 45:
        cmd.startLevel = Integer.parseInt(a[0]);
        cmd.locations = Arrays.copyOfRange(a, 1, a.length);
        break;
      case 16: cmd.propertyName = a[0]; cmd.propertyValue = a[1]; break;
      case 26: cmd.propertyName = a[0]; break;
      case 17: cmd.consoleCommand = line; break;
      case 34: cmd.customCommand = new SerializedCommand("mprm.console", line.getBytes()); break;
      case 14: case 15: case 50:
        cmd.locations = new String[] {a[0]};
        // Splits only at whitespace that follows a closing parenthesis, so a permission such as
        // (java.util.PropertyPermission "*" "read") keeps its inner spaces.
        cmd.permissions = line.substring(a[0].length()).trim().split("(?<=\\))\\s+");
        break;
      case 11: case 12: case 13:
        cmd.pid = a[0];
        cmd.locations = new String[] {a[1]};
        cmd.propertyNames = Arrays.copyOfRange(a, 2, a.length);
        cmd.properties = new Hashtable();
        for (String kv : cmd.propertyNames) {
          int eq = kv.indexOf('=');
          if (eq > 0) cmd.properties.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        // Only code 12 keeps the names; 11 and 13 send just the key=value pairs.
        if (code != 12) cmd.propertyNames = null;
        break;
      case 43: case 44: cmd.startLevel = Integer.parseInt(a[0]); break;
      case 27: cmd.ranking = Integer.parseInt(a[0]); break;
      default: cmd.locations = a;
    }
    return cmd;
  }

  public void processMessage(Connection c, Message m, Packet response) {
    try {
      DataInputStream in = m.getInput();
      if ("mprm.message.download".equals(m.getType())) {
        String url = m.getDataAsString();
        out.println("<- download " + url);
        // Drops the scheme and its colon, then any leading slashes, so mprm:target/x.jar reads
        // target/x.jar relative to the working directory.
        response.beginMessage(0).getOutput().write(Files.readAllBytes(Paths.get(url.substring(5).replaceFirst("^/+", ""))));
        return;
      }
      if (m.getType() != null) {
        out.println("<- " + m.getType());
        return;
      }
      switch (m.getTypeCode()) {
        case 1:
          LoginPDU login = new LoginPDU();
          login.read(in);
          out.println("<- 1 login " + login.gatewayId + " group " + login.groupPath + " owner " + login.ownerUserName
              + (login.userData == null ? "" : " credentials " + new String(login.userData)));
          if (refuse) {
            out.println("login refused");
            c.close();
            return;
          }
          connections.add(c);
          LoginReplyPDU reply = new LoginReplyPDU();
          reply.uniqueName = login.gatewayId;
          reply.reservedMSs = "";
          reply.needGatewayInfo = true;
          reply.write(response.beginMessage(2).getOutput());
          response.beginMessage(32);
          break;
        case 4:
          ChangeStatePDU state = new ChangeStatePDU();
          state.read(in);
          out.println("<- 4 state " + state.state + " start level " + state.startLevel + " " + state.location);
          break;
        case 7:
          FrameworkBundleInfo info = new FrameworkBundleInfo();
          info.read(in);
          out.println("<- 7 bundle " + info.getBundleID() + " " + info.getBundleLocation() + " state " + info.getState());
          break;
        case 9:
          SyncPDU sync = new SyncPDU();
          sync.read(in);
          out.println("<- 9 sync start level " + sync.startLevel + " initial " + sync.initialStartLevel + " bundles " + sync.bundles.size());
          for (Object o : sync.bundles) {
            BundleSyncInfo b = (BundleSyncInfo) o;
            out.println("   " + b.bundleID + " " + b.location + " state " + b.state + " level " + b.startLevel);
          }
          break;
        case 14:
          JobResponsePDU job = new JobResponsePDU();
          job.read(in);
          out.println("<- 14 job response " + job.getJobUID() + (job.isOfflineInterpretation() ? " pending" : "")
              + " errors " + job.getErrorMessages() + " warnings " + job.getWarningMessages());
          for (Object r : job.getCommandResults()) out.println("   result " + String.join(" | ", (String[]) r));
          break;
        case 17:
          SysPropPDU prop = new SysPropPDU();
          prop.read(in);
          out.println("<- 17 property " + prop.name + "=" + prop.value);
          break;
        case 18:
          ServicesInfo services = new ServicesInfo();
          services.read(in);
          out.println("<- 18 services of " + services.bundleLocation + " " + Arrays.asList(services.services));
          break;
        case 19:
          PermissionsPDU perms = new PermissionsPDU();
          perms.read(in);
          out.println("<- 19 permissions of " + perms.getBundleLocation() + " " + Arrays.toString(perms.getPermissions()));
          break;
        case 20:
          out.println("<- 20 configuration of " + StringStreamer.readString(in) + " " + ExternalizableDictionaryStreamer.read(in));
          break;
        case 22:
          out.println("<- 22 metadata " + in.readUTF() + " of " + in.readUTF() + " factory " + in.readBoolean() + " " + in.available() + " bytes");
          break;
        case 23: out.println("<- 23 configuration deleted " + in.readUTF() + " " + in.readUTF()); break;
        case 26: case 27: case 34:
          out.println("<- " + m.getTypeCode() + " " + new TreeMap(toMap(DictionaryStreamer.readDictionary(in))));
          break;
        case 5: out.println("<- 5 uninstalled " + in.readUTF()); break;
        case 8: out.println("<- 8 error " + m.getDataAsString()); break;
        case 35: case 36: out.println("<- " + m.getTypeCode() + " start level " + in.readInt()); break;
        default: out.println("<- " + m.getTypeCode());
      }
    } catch (IOException e) {
      out.println("! " + e);
    }
  }

  private static Map toMap(Dictionary d) {
    Map map = new HashMap();
    for (Enumeration e = d.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      Object value = d.get(key);
      map.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
    return map;
  }

  public void openChannel(Connection c, Channel channel) {
  }

  public void connectionClosed(Connection c, int reason) {
    connections.remove(c);
    out.println("<- connection closed (" + reason + ")");
  }
}
