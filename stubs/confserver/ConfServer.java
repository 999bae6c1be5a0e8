/*
 * Stand-in for a conference (multi-user chat) server: a small working replacement for the one the
 * program's conference window talks to, on loopback only. One stanza per line (UTF-8), in the
 * standard multi-user chat forms the program uses: rooms made by their first occupant (owner and
 * moderator), joined with a nick (409 when taken, 401 wrong password, 403 banned), the member list
 * with roles and affiliations sent to each member (real addresses to moderators), room and private
 * messages, role and affiliation changes by moderators and admins broadcast to the room, kick (307)
 * and ban (301) with the actor's nick, nick changes (303); bare domains act as transports.
 * Start: java -cp target/classes confserver.ConfServer <port> [room service, default conference.localhost]
 */
package confserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class ConfServer implements Runnable {
  static final String MUC_USER = "http://jabber.org/protocol/muc#user";
  static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

  private final ServerSocket server;
  private final String service;
  /**
   * Rooms are never removed, so a room left empty keeps its password and affiliations; a temporary
   * room in XEP-0045 is destroyed when its last occupant leaves.
   */
  private final Map<String, Room> rooms = new HashMap<String, Room>();
  private final List<Client> clients = new ArrayList<Client>();
  private final Set<String> registrations = new HashSet<String>();
  private int anonymous;

  public ConfServer(int port, String service) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.service = service.toLowerCase();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public ConfServer start() {
    Thread t = new Thread(this, "confserver");
    t.setDaemon(true);
    t.start();
    return this;
  }

  public void close() throws IOException {
    server.close();
  }

  public void run() {
    try {
      while (!server.isClosed()) {
        Client c = new Client(server.accept());
        synchronized (this) {
          clients.add(c);
        }
        c.start();
      }
    } catch (IOException e) {
      // closed
    }
  }

  public static void main(String[] args) throws IOException {
    ConfServer s = new ConfServer(Integer.parseInt(args[0]),
        args.length > 1 ? args[1] : "conference.localhost");
    System.out.println("conference server on 127.0.0.1:" + s.getPort() + ", rooms at " + s.service);
    s.run();
  }

  static final class Room {
    final String jid;
    String password;
    final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
    final Map<String, String> affiliations = new HashMap<String, String>();

    Room(String jid) {
      this.jid = jid;
    }

    Occupant of(Client c) {
      for (Occupant o : occupants.values()) {
        if (o.client == c) return o;
      }
      return null;
    }
  }

  static final class Occupant {
    final Client client;
    String nick;
    String role;
    String affiliation;
    String status = "";

    Occupant(Client client, String nick, String affiliation) {
      this.client = client;
      this.nick = nick;
      this.affiliation = affiliation;
      this.role = "owner".equals(affiliation) || "admin".equals(affiliation) ? "moderator" : "participant";
    }
  }

  final class Client extends Thread {
    final Socket socket;
    private Writer out;
    String jid;

    Client(Socket socket) {
      this.socket = socket;
      setDaemon(true);
    }

    public void run() {
      try {
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        for (String line; null != (line = in.readLine());) {
          Element e = parse(line);
          if (null == e) continue;
          synchronized (ConfServer.this) {
            if (!handle(this, e)) break;
          }
        }
      } catch (IOException e) {
        // gone
      } finally {
        synchronized (ConfServer.this) {
          for (Room room : rooms.values()) {
            Occupant o = room.of(this);
            if (null != o) leave(room, o, null);
          }
          clients.remove(this);
        }
        try {
          socket.close();
        } catch (IOException e) {
          // closed
        }
      }
    }

    synchronized void send(String stanza) {
      try {
        out.write(stanza + "\n");
        out.flush();
      } catch (IOException e) {
        // the reader ends this client
      }
    }
  }

  // ---- XML

  static Element parse(String line) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(line))).getDocumentElement();
    } catch (Exception e) {
      return null;
    }
  }

  static Element child(Element e, String name) {
    for (Node n = null == e ? null : e.getFirstChild(); null != n; n = n.getNextSibling()) {
      if (n instanceof Element && (null == name || name.equals(n.getNodeName()))) return (Element) n;
    }
    return null;
  }

  static String text(Element e, String name) {
    Element c = child(e, name);
    return null == c ? null : c.getTextContent();
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
        .replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "");
  }

  static String attr(String name, String value) {
    return null == value || value.isEmpty() ? "" : " " + name + "='" + esc(value) + "'";
  }

  static String bare(String jid) {
    int i = jid.indexOf('/');
    return (i < 0 ? jid : jid.substring(0, i)).toLowerCase();
  }

  static String resource(String jid) {
    int i = jid.indexOf('/');
    return i < 0 ? "" : jid.substring(i + 1);
  }

  // ---- stanzas

  private boolean handle(Client c, Element e) {
    String name = e.getNodeName();
    String to = e.getAttribute("to");
    // The client's address is taken from the open element as given, with no authentication or
    // resource binding, unlike XMPP, where the server assigns it after SASL.
    if ("open".equals(name)) {
      c.jid = e.getAttribute("from").isEmpty() ? "guest" + ++anonymous + "@localhost/x" : e.getAttribute("from");
      c.send("<open xmlns='urn:ietf:params:xml:ns:xmpp-framing'" + attr("from", service) + " version='1.0'/>");
    } else if ("close".equals(name)) {
      return false;
    } else if (null == c.jid) {
      return true;
    } else if ("presence".equals(name)) {
      presence(c, e, to);
    } else if ("message".equals(name)) {
      message(c, e, to);
    } else if ("iq".equals(name)) {
      iq(c, e, to);
    }
    return true;
  }

  private static void error(Client c, String kind, String from, String id, int code, String condition, String text) {
    // Every error has type cancel here; XEP-0045 gives 401, 403 and 407 type auth.
    c.send("<" + kind + attr("from", from) + attr("to", c.jid) + attr("id", id) + " type='error'><error code='"
        + code + "' type='cancel'><" + condition + " xmlns='" + STANZAS + "'/><text xmlns='" + STANZAS + "'>"
        + esc(text) + "</text></error></" + kind + ">");
  }

  /** The presence of o as viewer sees it; codes are status codes, extra goes into the item. */
  private static String presenceOf(Room room, Occupant o, Occupant viewer, String type, String extra, String... codes) {
    StringBuilder b = new StringBuilder("<presence").append(attr("from", room.jid + "/" + o.nick))
        .append(attr("to", viewer.client.jid)).append(attr("type", type)).append("><x xmlns='")
        .append(MUC_USER).append("'><item").append(attr("affiliation", o.affiliation))
        .append(attr("role", null == type ? o.role : "none"));
    if ("moderator".equals(viewer.role)) b.append(attr("jid", o.client.jid));
    b.append(null == extra ? "/>" : extra.startsWith("<") ? ">" + extra + "</item>" : extra + "/>");
    for (String code : codes) b.append("<status code='").append(code).append("'/>");
    if (o == viewer) b.append("<status code='110'/>");
    b.append("</x>");
    if (!o.status.isEmpty()) b.append("<status>").append(esc(o.status)).append("</status>");
    return b.append("</presence>").toString();
  }

  private static void broadcast(Room room, Occupant o) {
    for (Occupant viewer : room.occupants.values()) viewer.client.send(presenceOf(room, o, viewer, null, null));
  }

  /** o goes: everyone (o too) sees it unavailable with the codes and the actor. */
  private static void leave(Room room, Occupant o, String actor, String... codes) {
    String extra = null == actor ? null : "<actor nick='" + esc(actor) + "'/>";
    for (Occupant viewer : room.occupants.values()) {
      viewer.client.send(presenceOf(room, o, viewer, "unavailable", extra, codes));
    }
    room.occupants.remove(o.nick);
  }

  private void presence(Client c, Element e, String to) {
    String bare = bare(to), nick = resource(to), type = e.getAttribute("type");
    if (bare.indexOf('@') < 0) {
      // a transport: it answers for the login registered with it
      String reply = "unavailable".equals(type) ? "unavailable" : "unsubscribe".equals(type) ? "unsubscribed" : null;
      if (null == reply && !registrations.contains(bare(c.jid) + " " + bare)) {
        error(c, "presence", bare, null, 407, "registration-required", "Register with the transport first");
        return;
      }
      if ("unsubscribe".equals(type)) registrations.remove(bare(c.jid) + " " + bare);
      c.send("<presence" + attr("from", bare) + attr("to", c.jid) + attr("type", reply) + "/>");
      return;
    }
    if (!bare.substring(bare.indexOf('@') + 1).equals(service)) {
      error(c, "presence", to, null, 404, "remote-server-not-found", "No such service");
      return;
    }
    Room room = rooms.get(bare);
    Occupant self = null == room ? null : room.of(c);
    if ("unavailable".equals(type)) {
      if (null != self) leave(room, self, null);
      return;
    }
    if (nick.isEmpty()) {
      error(c, "presence", to, null, 400, "jid-malformed", "A nick is needed");
      return;
    }
    String status = text(e, "status");
    if (null != self) {
      if (!self.nick.equals(nick)) {
        if (room.occupants.containsKey(nick)) {
          error(c, "presence", to, null, 409, "conflict", "That nick is in use");
          return;
        }
        for (Occupant viewer : room.occupants.values()) {
          viewer.client.send(presenceOf(room, self, viewer, "unavailable", attr("nick", nick), "303"));
        }
        room.occupants.remove(self.nick);
        self.nick = nick;
        room.occupants.put(nick, self);
      }
      self.status = null == status ? "" : status;
      broadcast(room, self);
      return;
    }
    String password = text(child(e, "x"), "password");
    // A new room is open at once, and its creator gets no status 201; XEP-0045 locks a new room
    // until the owner configures it or accepts an instant room.
    if (null == room) {
      room = new Room(bare);
      room.password = null == password || password.isEmpty() ? null : password;
      room.affiliations.put(bare(c.jid), "owner");
      rooms.put(bare, room);
    }
    String affiliation = room.affiliations.containsKey(bare(c.jid)) ? room.affiliations.get(bare(c.jid)) : "none";
    if ("outcast".equals(affiliation)) {
      error(c, "presence", to, null, 403, "forbidden", "You are banned from this room");
    } else if (null != room.password && !room.password.equals(password)) {
      error(c, "presence", to, null, 401, "not-authorized", "A password is needed");
    } else if (room.occupants.containsKey(nick)) {
      error(c, "presence", to, null, 409, "conflict", "That nick is in use");
    } else {
      Occupant o = new Occupant(c, nick, affiliation);
      o.status = null == status ? "" : status;
      for (Occupant other : room.occupants.values()) c.send(presenceOf(room, other, o, null, null));
      room.occupants.put(nick, o);
      broadcast(room, o);
    }
  }

  private void message(Client c, Element e, String to) {
    String body = text(e, "body");
    Room room = rooms.get(bare(to));
    if (null == body) return;
    if (null != room) {
      Occupant self = room.of(c);
      if (null == self) {
        error(c, "message", to, null, 406, "not-acceptable", "Join the room first");
      } else if ("groupchat".equals(e.getAttribute("type"))) {
        if ("visitor".equals(self.role)) {
          error(c, "message", room.jid, null, 403, "forbidden", "Visitors may not speak");
          return;
        }
        for (Occupant o : room.occupants.values()) {
          o.client.send("<message" + attr("from", room.jid + "/" + self.nick) + attr("to", o.client.jid)
              + " type='groupchat'><body>" + esc(body) + "</body></message>");
        }
      } else {
        Occupant o = room.occupants.get(resource(to));
        if (null == o) {
          error(c, "message", to, null, 404, "item-not-found", "No such member");
        } else {
          o.client.send("<message" + attr("from", room.jid + "/" + self.nick) + attr("to", o.client.jid)
              + " type='chat'><body>" + esc(body) + "</body></message>");
        }
      }
      return;
    }
    for (Client k : clients) {
      if (to.equals(k.jid) || bare(to).equals(to) && to.equalsIgnoreCase(bare(k.jid))) {
        k.send("<message" + attr("from", c.jid) + attr("to", k.jid) + " type='chat'><body>" + esc(body)
            + "</body></message>");
      }
    }
  }

  private static boolean admin(String affiliation) {
    return "owner".equals(affiliation) || "admin".equals(affiliation);
  }

  private void iq(Client c, Element e, String to) {
    String id = e.getAttribute("id"), type = e.getAttribute("type");
    Element query = child(e, null);
    String ns = null == query ? "" : query.getAttribute("xmlns");
    String result = "<iq" + attr("from", to) + attr("to", c.jid) + attr("id", id) + " type='result'/>";
    if ("get".equals(type) && null != query && "ping".equals(query.getNodeName())) {
      c.send(result);
    } else if ("jabber:iq:register".equals(ns)) {
      if (null != child(query, "remove")) {
        registrations.remove(bare(c.jid) + " " + bare(to));
      } else {
        registrations.add(bare(c.jid) + " " + bare(to));
      }
      c.send(result);
    } else if (ns.startsWith("http://jabber.org/protocol/muc#admin")) {
      Room room = rooms.get(bare(to));
      Occupant actor = null == room ? null : room.of(c);
      Element item = child(query, "item");
      if (null == actor || null == item) {
        error(c, "iq", to, id, 406, "not-acceptable", "Join the room first");
        return;
      }
      String role = item.getAttribute("role"), affiliation = item.getAttribute("affiliation");
      if (!role.isEmpty()) {
        Occupant t = room.occupants.get(item.getAttribute("nick"));
        if (null == t) {
          error(c, "iq", to, id, 404, "item-not-found", "No such member");
        } else if (!"moderator".equals(actor.role)) {
          error(c, "iq", to, id, 403, "forbidden", "Only moderators may do that");
        } else if ("none".equals(role) && admin(t.affiliation)) {
          error(c, "iq", to, id, 405, "not-allowed", "Admins cannot be kicked");
        } else {
          if ("none".equals(role)) {
            leave(room, t, actor.nick, "307");
          } else {
            t.role = role;
            broadcast(room, t);
          }
          c.send(result);
        }
        return;
      }
      String jid = bare(item.getAttribute("jid"));
      // Any admin may grant admin or owner, and may change another admin, here; XEP-0045 leaves
      // those to owners.
      if (!admin(actor.affiliation) || "owner".equals(room.affiliations.get(jid)) && !"owner".equals(actor.affiliation)) {
        error(c, "iq", to, id, 403, "forbidden", "Only admins may do that");
        return;
      }
      room.affiliations.put(jid, affiliation);
      for (Occupant t : new ArrayList<Occupant>(room.occupants.values())) {
        if (!bare(t.client.jid).equals(jid)) continue;
        if ("outcast".equals(affiliation)) {
          leave(room, t, actor.nick, "301");
        } else {
          t.affiliation = affiliation;
          if (admin(affiliation)) t.role = "moderator";
          broadcast(room, t);
        }
      }
      c.send(result);
    } else if ("get".equals(type) || "set".equals(type)) {
      error(c, "iq", to, id, 501, "feature-not-implemented", "Not supported here");
    }
  }
}
