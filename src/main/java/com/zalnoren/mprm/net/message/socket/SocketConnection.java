/*
 * Carries messages over one TCP socket as framed batches. A daemon reader thread per connection
 * decodes each frame and splits the messages it holds. Those with a non-zero replyTo are replies,
 * so they go into the waiting map and wake any Msg.send blocked on them. All others go to a
 * single-thread executor, which passes each one to the service's control handler and sends back
 * the response packet. Writes are serialized on the output stream, and the closed flag makes the
 * close path run only once, however many threads reach it.
 */
package com.zalnoren.mprm.net.message.socket;

import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.*;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Frame: int count, then per message int code, UTF type, int id, int replyTo, boolean expectReply,
 * int length, data.
 */
class SocketConnection implements Connection, Runnable {
  /**
   * Counter shared by all connections and guarded by the class lock, so connections get the ids
   * "1", "2", … in order of creation.
   */
  private static int ids;
  private final SocketCommunicationService service;
  private final Socket socket;
  private final DataOutputStream out;
  private final String id;
  /**
   * Replies keyed by the Integer id of the message they answer; guarded by this connection's lock,
   * and an entry stays until a waiting send removes it.
   */
  private final Map waiting = new HashMap();
  /**
   * Per-connection message id counter, guarded by this connection's lock; the first id is 1, so 0
   * is free to mean "no reply target".
   */
  private int nextMsg;
  private volatile boolean closed;
  /** Handles incoming messages in order, so the reader stays free for replies a handler awaits. */
  private final ExecutorService handling = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "mPRM message handler");
    t.setDaemon(true);
    return t;
  });

  SocketConnection(SocketCommunicationService service, Socket socket) throws IOException {
    this.service = service;
    this.socket = socket;
    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    synchronized (SocketConnection.class) { id = String.valueOf(++ids); }
    // The reader starts inside the constructor, so incoming messages can reach the handler as soon
    // as the connection exists.
    Thread t = new Thread(this, "mPRM socket reader " + id);
    t.setDaemon(true);
    t.start();
  }

  public Message createMessage(int code, boolean expectReply) {
    return new Msg(code, null, expectReply, 0);
  }

  public Message createMessage(String type, boolean expectReply) {
    return new Msg(0, type, expectReply, 0);
  }

  public Packet createPacket() {
    return new Pkt(0);
  }

  /**
   * The whole frame is written under the output lock so that concurrent sends (reader replies,
   * handler responses, Msg.send) never interleave bytes; outgoing payloads come from each
   * message's buf, never from its data field.
   */
  public void send(Packet packet) throws IOException {
    List l = ((Pkt) packet).msgs;
    synchronized (out) {
      out.writeInt(l.size());
      for (Iterator i = l.iterator(); i.hasNext();) {
        Msg m = (Msg) i.next();
        byte[] d = m.buf.toByteArray();
        out.writeInt(m.code);
        out.writeUTF(m.type == null ? "" : m.type);
        out.writeInt(m.id);
        out.writeInt(m.replyTo);
        out.writeBoolean(m.expectReply);
        out.writeInt(d.length);
        out.write(d);
      }
      out.flush();
    }
  }

  public void close() {
    closed(CloseListener.LOCAL);
  }

  public boolean isClosed() {
    return closed;
  }

  public String getId() {
    return id;
  }

  /**
   * Only the first caller gets past the flag check. The notifyAll wakes any Msg.send waiting for a
   * reply so it returns null at once instead of running out its timeout. Closing the socket makes
   * the reader's blocking read fail, and that later closed call returns immediately. The listener
   * is called outside the lock.
   */
  private void closed(int reason) {
    synchronized (this) {
      if (closed) return;
      closed = true;
      notifyAll();
    }
    try { socket.close(); } catch (IOException e) { }
    handling.shutdown();
    if (service.handler instanceof CloseListener) ((CloseListener) service.handler).connectionClosed(this, reason);
  }

  public void run() {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      while (true) {
        // Message count of the frame; a count of 0 or less reads no messages and the loop waits
        // for the next frame.
        int n = in.readInt();
        for (int k = 0; k < n; k++) {
          int code = in.readInt();
          String type = in.readUTF();
          // An empty type on the wire stands for null, matching send, which writes "" for a null
          // type; the fresh local id is replaced by the sender's id on the next line.
          Msg m = new Msg(code, type.length() == 0 ? null : type, false, 0);
          m.id = in.readInt();
          m.replyTo = in.readInt();
          boolean wants = in.readBoolean();
          byte[] d = new byte[in.readInt()];
          in.readFully(d);
          m.data = d;
          // Replies never reach the handler; a reply whose id no send is waiting for stays in the
          // map.
          if (m.replyTo != 0) {
            synchronized (this) { waiting.put(new Integer(m.replyTo), m); notifyAll(); }
            continue;
          }
          // The peer's expectReply flag is passed along separately because the local Msg was built
          // with false.
          handling.execute(() -> handle(m, wants));
        }
      }
    } catch (EOFException e) {
      closed(CloseListener.REMOTE);
    } catch (IOException e) {
      // If close already ran, the flag is set and this call returns at once; otherwise the failure
      // is reported as BROKEN.
      closed(closed ? CloseListener.LOCAL : CloseListener.BROKEN);
    } catch (RejectedExecutionException e) {
      // A message read after the connection closed: its handler has shut down, so the reader ends.
    }
  }

  private void handle(Msg m, boolean wants) {
    // When the peer wants a reply, every message begun on this packet carries the request's id as
    // replyTo. For example, a request with id 12 gets answers with replyTo 12.
    Pkt resp = new Pkt(wants ? m.id : 0);
    MessageHandler h = service.handler;
    if (h != null) h.processMessage(this, m, resp);
    // If the handler added nothing, an empty message with the same code and type is sent as an
    // acknowledgement, so the peer's send stops waiting instead of timing out.
    if (wants && resp.isEmpty()) resp.msgs.add(new Msg(m.code, m.type, false, m.id));
    try {
      if (!resp.isEmpty() && !closed) send(resp);
    } catch (IOException e) {
      closed(CloseListener.BROKEN);
    }
  }

  /**
   * Stamps its replyTo on every message begun through it.
   */
  class Pkt implements Packet {
    final List msgs = new ArrayList();
    final int replyTo;

    Pkt(int replyTo) { this.replyTo = replyTo; }

    public Message beginMessage(int code) {
      Msg m = new Msg(code, null, false, replyTo);
      msgs.add(m);
      return m;
    }

    public boolean isEmpty() { return msgs.isEmpty(); }
  }

  class Msg implements Message {
    final int code;
    final String type;
    final boolean expectReply;
    int id, replyTo;
    /**
     * Outgoing payload; data is set only on received messages, and the read methods prefer it when
     * present.
     */
    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final DataOutputStream dos = new DataOutputStream(buf);
    byte[] data;
    private DataInputStream dis;

    Msg(int code, String type, boolean expectReply, int replyTo) {
      this.code = code;
      this.type = type;
      this.expectReply = expectReply;
      this.replyTo = replyTo;
      synchronized (SocketConnection.this) { id = ++nextMsg; }
    }

    public int getTypeCode() { return code; }

    public String getType() { return type; }

    public DataOutputStream getOutput() { return dos; }

    public DataInputStream getInput() {
      // The stream is created once, so bytes written to buf after the first call are not seen
      // through it.
      if (dis == null) dis = new DataInputStream(new ByteArrayInputStream(data == null ? buf.toByteArray() : data));
      return dis;
    }

    public String getDataAsString() throws IOException {
      return new String(data == null ? buf.toByteArray() : data, "UTF-8");
    }

    /**
     * Replaces anything already written through getOutput.
     */
    public void setData(String s) throws IOException {
      buf.reset();
      buf.write(s.getBytes("UTF-8"));
    }

    /**
     * Sends this message as a one-message packet. With expectReply it then polls every second, for
     * up to 30 seconds, for a reply whose replyTo equals this id. It returns null on timeout, on
     * close or when the thread is interrupted.
     */
    public Message send() throws IOException {
      Pkt p = new Pkt(0);
      p.msgs.add(this);
      SocketConnection.this.send(p);
      if (!expectReply) return null;
      Integer key = new Integer(id);
      long end = System.currentTimeMillis() + 30000;
      synchronized (SocketConnection.this) {
        while (!waiting.containsKey(key) && !closed && System.currentTimeMillis() < end) {
          try { SocketConnection.this.wait(1000); } catch (InterruptedException e) { break; }
        }
        return (Message) waiting.remove(key);
      }
    }
  }
}
