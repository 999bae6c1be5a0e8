/*
 * Stand-in for the chat service the messenger signs on to (not served by any registry): a small
 * working server for the binary chat protocol the program writes (FLAP frames, SNACs, meta
 * requests), listening on loopback. Sign-on is a plain stand-in: any numeric account is let in.
 * It tells contacts each other's presence, routes messages, acks, typing and authorization
 * notices, keeps messages for absent accounts, stores profiles, answers fetch, save and search
 * from them, and keeps the accounts' lists (contacts, visible, invisible, ignore).
 * Start: java -cp target/classes chatserver.ChatServer [port]   (default: setting 201, 5190)
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ChatServer implements Runnable {

	private final ServerSocket server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Client> online = new HashMap<>();

	public ChatServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("settings.201", 5190);
		ChatServer s = new ChatServer(port);
		System.out.println("chat server on port " + s.getPort());
		s.run();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public ChatServer start() {
		Thread t = new Thread(this, "chat server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
		for (Client c : new ArrayList<>(online.values())) {
			c.close();
		}
	}

	public void run() {
		try {
			while (true) {
				Client c = new Client(server.accept());
				c.setDaemon(true);
				c.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** An account as stored: profile by meta TLV type, birth date, list items, kept messages. */
	public static class Account {
		public final String uin;
		public final Map<Integer, String> info = new HashMap<>();
		public int year, month, day, gender;
		public final List<int[]> items = new ArrayList<>(); // {id, type} per name, parallel to names
		public final List<String> names = new ArrayList<>();
		final List<byte[]> kept = new ArrayList<>();
		byte[] caps = new byte[0];
		final Map<Integer, byte[]> status = new HashMap<>();
		long signOn;

		Account(String uin) {
			this.uin = uin;
		}

		public synchronized boolean has(String name, int type) {
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equals(name) && items.get(i)[1] == type) {
					return true;
				}
			}
			return false;
		}

		int age() {
			if (year == 0) {
				return 0;
			}
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - year;
			int m = now.get(Calendar.MONTH) + 1;
			return m < month || m == month && now.get(Calendar.DAY_OF_MONTH) < day ? age - 1 : age;
		}

		/** Whether other may see this account online: not ignored or in the invisible list; when invisible only its visible list. */
		boolean visibleTo(String other) {
			byte[] s = status.get(6);
			boolean invisible = s != null && s.length == 4 && (s[2] & 1) != 0;
			return !has(other, 14) && !has(other, 3) && (!invisible || has(other, 2));
		}
	}

	public synchronized Account account(String uin) {
		Account a = accounts.get(uin);
		if (a == null) {
			accounts.put(uin, a = new Account(uin));
		}
		return a;
	}

	private synchronized Client client(String uin) {
		Client c = online.get(uin);
		return c != null && c.ready ? c : null;
	}

	private synchronized List<Client> clients() {
		return new ArrayList<>(online.values());
	}

	/** One signed-on link. */
	class Client extends Thread {
		private final Socket socket;
		private final OutputStream out;
		private int sequence;
		Account account;
		volatile boolean ready;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] header = new byte[6];
					in.readFully(header);
					byte[] data = new byte[u16(header, 4)];
					in.readFully(data);
					if (header[0] != 0x2A || header[1] == 4) {
						break;
					}
					if (socket.isOutputShutdown()) {
						continue;
					} else if (header[1] == 1 && account == null) {
						signOn(data);
					} else if (header[1] == 2 && account != null) {
						snac(u16(data, 0), u16(data, 2), data);
					}
				}
			} catch (IOException e) {
				// gone
			} finally {
				close();
			}
		}

		private void signOn(byte[] data) throws IOException {
			String uin = "";
			for (int i = 4; i + 4 <= data.length; i += 4 + u16(data, i + 2)) {
				if (u16(data, i) == 1) {
					uin = text(data, i + 4, u16(data, i + 2));
				}
			}
			// No password is checked, and an accepted sign-on goes on over this same link, whereas
			// the real service answers a sign-on with a redirect and a cookie for another server.
			if (!uin.matches("[0-9]{1,10}")) {
				// refused: the reason goes out, the rest the client sent is read and dropped
				frame(4, tlv(8, new byte[] { 0, 1 }));
				socket.shutdownOutput();
				return;
			}
			Client old;
			synchronized (ChatServer.this) {
				account = account(uin);
				account.signOn = System.currentTimeMillis() / 1000;
				old = online.put(uin, this);
			}
			if (old != null) {
				old.frame(4, tlv(9, new byte[] { 0, 1 }));
				old.close();
			}
		}

		void close() {
			boolean wasOnline;
			synchronized (ChatServer.this) {
				wasOnline = account != null && online.get(account.uin) == this;
				if (wasOnline) {
					online.remove(account.uin);
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
			if (wasOnline && ready) {
				ready = false;
				for (Client c : clients()) {
					try {
						if (c.ready && c.account.has(account.uin, 0)) {
							c.send(3, 12, 0, concat(str8(account.uin), new byte[4]));
						}
					} catch (IOException e) {
						// that link is gone too
					}
				}
			}
		}

		private void snac(int family, int subtype, byte[] data) throws IOException {
			long reqId = u32(data, 6);
			int offset = 10 + ((u16(data, 4) & 0x8000) != 0 ? 2 + u16(data, 10) : 0);
			byte[] body = new byte[data.length - offset];
			System.arraycopy(data, offset, body, 0, body.length);
			if (family == 1 && subtype == 2) {
				ready = true;
				for (Client c : clients()) {
					if (c != this && c.ready) {
						c.presence(this);
						presence(c);
					}
				}
			} else if (family == 1 && subtype == 30) {
				for (int i = 0; i + 4 <= body.length; i += 4 + u16(body, i + 2)) {
					account.status.put(u16(body, i), slice(body, i + 4, u16(body, i + 2)));
				}
				if (ready) {
					for (Client c : clients()) {
						if (c != this && c.ready) {
							c.presence(this);
						}
					}
				}
			} else if (family == 2 && subtype == 4) {
				for (int i = 0; i + 4 <= body.length; i += 4 + u16(body, i + 2)) {
					if (u16(body, i) == 5) {
						account.caps = slice(body, i + 4, u16(body, i + 2));
					}
				}
			} else if (family == 4 && subtype == 6) {
				message(body);
			} else if (family == 4 && (subtype == 11 || subtype == 20)) {
				// a client's ack, auto reply or typing: to the named account, naming the sender
				String to = text(body, 11, body[10] & 0xFF);
				Client c = client(to);
				if (c != null && !c.account.has(account.uin, 14)) {
					c.send(4, subtype, 0, concat(slice(body, 0, 10), str8(account.uin), slice(body, 11 + to.length(), body.length - 11 - to.length())));
				}
			} else if (family == 19 && subtype == 4) {
				list();
			} else if (family == 19 && (subtype == 8 || subtype == 10)) {
				items(body, subtype == 8, reqId);
			} else if (family == 19 && (subtype == 20 || subtype == 24 || subtype == 26)) {
				// authorization: grant ahead (20 -> 21), request (24 -> 25), reply (26 -> 27)
				String to = text(body, 1, body[0] & 0xFF);
				Client c = client(to);
				if (c != null) {
					c.send(19, subtype + 1, 0, concat(str8(account.uin), slice(body, 1 + to.length(), body.length - 1 - to.length())));
				}
			} else if (family == 21 && subtype == 2) {
				meta(body);
			}
		}

		/** Tells this client that other is online (3/11), when it lists other and other lets it see. */
		void presence(Client other) throws IOException {
			Account a = other.account;
			if (!account.has(a.uin, 0) || !a.visibleTo(account.uin)) {
				return;
			}
			byte[] status = a.status.containsKey(6) ? a.status.get(6) : new byte[4];
			byte[] tlvs = concat(tlv(6, status), tlv(13, a.caps), tlv(3, be32(a.signOn)));
			int count = 3;
			for (int type : new int[] { 12, 29 }) {
				if (a.status.containsKey(type)) {
					tlvs = concat(tlvs, tlv(type, a.status.get(type)));
					count++;
				}
			}
			send(3, 11, 0, concat(str8(a.uin), new byte[] { 0, 0, 0, (byte) count }, tlvs));
		}

		private void message(byte[] body) throws IOException {
			String to = text(body, 11, body[10] & 0xFF);
			byte[] rest = slice(body, 11 + to.length(), body.length - 11 - to.length());
			byte[] text = null;
			boolean ack = false, keep = false;
			for (int i = 0; i + 4 <= rest.length; i += 4 + u16(rest, i + 2)) {
				int type = u16(rest, i);
				ack |= type == 3;
				keep |= type == 6;
				if (type == 2) {
					text = messageText(slice(rest, i + 4, u16(rest, i + 2)));
				}
			}
			Client c = client(to);
			Account target = account(to);
			if (target.has(account.uin, 14)) {
				return;
			}
			byte[] toName = concat(slice(body, 0, 10), str8(to));
			if (c != null) {
				byte[] status = account.status.containsKey(6) ? account.status.get(6) : new byte[4];
				c.send(4, 7, 0, concat(slice(body, 0, 10), str8(account.uin), new byte[] { 0, 0, 0, 1 }, tlv(6, status), rest));
				if (ack) {
					send(4, 12, 0, toName);
				}
			} else if (keep && text != null) {
				synchronized (target) {
					target.kept.add(offlineRecord(text));
				}
				send(4, 12, 0, toName);
			} else {
				send(4, 1, 0, new byte[] { 0, 4 });
			}
		}

		/** A channel-1 message's text (fragment 0101: BE16 charset, BE16 subset, text). */
		private byte[] messageText(byte[] data) {
			for (int i = 0; i + 4 <= data.length; i += 4 + u16(data, i + 2)) {
				if (u16(data, i) == 0x0101) {
					byte[] t = slice(data, i + 8, u16(data, i + 2) - 4);
					String s = u16(data, i + 4) == 2 ? new String(t, StandardCharsets.UTF_16BE) : decode(t);
					return s.getBytes(StandardCharsets.UTF_8);
				}
			}
			return null;
		}

		/** A kept message (reply 65): LE32 sender, date (UTC less the 4 h the client adds), LE16 type 1, LE16 n+1, text, 0. */
		private byte[] offlineRecord(byte[] text) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis(System.currentTimeMillis() - 4 * 3600 * 1000L);
			return concat(le32(Long.parseLong(account.uin)), le16(c.get(Calendar.YEAR)),
					new byte[] { (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
							(byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE) },
					le16(1), lnts(text));
		}

		/** 13/6: the account's list. */
		private void list() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			synchronized (account) {
				b.write(0);
				b.write(be16(account.names.size()));
				for (int i = 0; i < account.names.size(); i++) {
					byte[] name = account.names.get(i).getBytes(StandardCharsets.UTF_8);
					b.write(concat(be16(name.length), name, be16(0), be16(account.items.get(i)[0]), be16(account.items.get(i)[1]), be16(0)));
				}
			}
			b.write(be32(System.currentTimeMillis() / 1000));
			send(19, 6, 0, b.toByteArray());
		}

		/** 13/8 adds, 13/10 removes list items; 13/14 answers a BE16 status for each (0 done, 2 not found). */
		private void items(byte[] body, boolean add, long reqId) throws IOException {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			for (int i = 0; i + 2 <= body.length; ) {
				int n = u16(body, i);
				String name = text(body, i + 2, n);
				int id = u16(body, i + 4 + n), type = u16(body, i + 6 + n);
				i += 10 + n + u16(body, i + 8 + n);
				int found = -1;
				synchronized (account) {
					for (int k = 0; k < account.names.size(); k++) {
						if (account.names.get(k).equals(name) && account.items.get(k)[1] == type) {
							found = k;
						}
					}
					if (found >= 0) {
						account.names.remove(found);
						account.items.remove(found);
					}
					if (add) {
						account.names.add(name);
						account.items.add(new int[] { id, type });
					}
				}
				result.write(be16(add || found >= 0 ? 0 : 2));
				Client c = client(name);
				if (add && type == 0 && found < 0 && c != null) {
					c.send(19, 28, 0, str8(account.uin));
					presence(c);
				}
			}
			send(19, 14, reqId, result.toByteArray());
		}

		/** 15/2: TLV 1 = LE16 length, LE32 account, LE16 command, LE16 sequence, data. */
		private void meta(byte[] body) throws IOException {
			byte[] v = slice(body, 4, u16(body, 2));
			int command = le16(v, 6), seq = le16(v, 8);
			if (command == 60) {
				List<byte[]> kept;
				synchronized (account) {
					kept = new ArrayList<>(account.kept);
				}
				for (byte[] record : kept) {
					reply(65, seq, record);
				}
				reply(66, seq, new byte[] { 0 });
			} else if (command == 62) {
				synchronized (account) {
					account.kept.clear();
				}
			} else if (command == 2000) {
				int subtype = le16(v, 10);
				byte[] data = slice(v, 12, v.length - 12);
				if (subtype == 0x04B2) {
					Account a = account(String.valueOf(le32(data, 0)));
					reply(2010, seq, concat(le16(200), new byte[] { 10 }, fields(a, 0x0154, 0x0140, 0x014A, 0x015E, 0x0190, 0x019A, 0, 0, 0, 0)));
					reply(2010, seq, concat(le16(210), new byte[] { 10 }, fields(a, 0, 0, 0, 0, 0, 0), le16(0), fields(a, 0x01AE, 0x01B8, 0x01C2)));
					reply(2010, seq, concat(le16(220), new byte[] { 10 }, le16(a.age()), new byte[] { (byte) a.gender }, fields(a, 0x0213),
							le16(a.year), new byte[] { (byte) a.month, (byte) a.day }));
					reply(2010, seq, concat(le16(230), new byte[] { 10 }, fields(a, 0x0258)));
					reply(2010, seq, concat(le16(240), new byte[] { 10, 0 }));
				} else if (subtype == 0x0C3A) {
					save(data);
					reply(2010, seq, concat(le16(0x0C3F), new byte[] { 10 }));
				} else if (subtype == 0x055F) {
					search(data, seq);
				}
			}
		}

		/** Meta TLVs: LE16 type, LE16 length; strings as LE16 n+1, bytes, 0. */
		private void save(byte[] data) {
			synchronized (account) {
				for (int i = 0; i + 4 <= data.length; i += 4 + le16(data, i + 2)) {
					int type = le16(data, i);
					if (type == 0x023A) {
						account.year = le16(data, i + 4);
						account.month = le16(data, i + 6);
						account.day = le16(data, i + 8);
					} else if (type == 0x017C) {
						account.gender = data[i + 4];
					} else {
						account.info.put(type, text(data, i + 6, le16(data, i + 4)));
					}
				}
			}
		}

		private void search(byte[] data, int seq) throws IOException {
			Map<Integer, byte[]> want = new HashMap<>();
			for (int i = 0; i + 4 <= data.length; i += 4 + le16(data, i + 2)) {
				want.put(le16(data, i), slice(data, i + 4, le16(data, i + 2)));
			}
			List<Account> hits = new ArrayList<>();
			synchronized (ChatServer.this) {
				for (Account a : accounts.values()) {
					if (matches(a, want)) {
						hits.add(a);
					}
				}
			}
			if (hits.isEmpty()) {
				reply(2010, seq, concat(le16(0x01AE), new byte[] { 0x32 }));
			}
			for (int k = 0; k < hits.size(); k++) {
				Account a = hits.get(k);
				boolean last = k == hits.size() - 1;
				byte[] rec = concat(le32(Long.parseLong(a.uin)), fields(a, 0x0154, 0x0140, 0x014A, 0x015E),
						new byte[] { 0 }, le16(client(a.uin) != null ? 1 : 0), new byte[] { (byte) a.gender }, le16(a.age()));
				reply(2010, seq, concat(le16(last ? 0x01AE : 0x01A4), new byte[] { 10 }, le16(rec.length), rec, last ? le32(0) : new byte[0]));
			}
		}

		private boolean matches(Account a, Map<Integer, byte[]> want) {
			for (Map.Entry<Integer, byte[]> e : want.entrySet()) {
				int type = e.getKey();
				byte[] v = e.getValue();
				if (type == 0x0136 && !a.uin.equals(String.valueOf(le32(v, 0)))
						|| type == 0x0168 && (a.age() < le16(v, 0) || a.age() > le16(v, 2))
						|| type == 0x017C && v[0] != 0 && v[0] != a.gender
						|| type == 0x0230 && v[0] == 1 && client(a.uin) == null) {
					return false;
				}
				if (v.length > 2 && type != 0x0136 && type != 0x0168) {
					String s = text(v, 2, le16(v, 0)).toLowerCase();
					boolean any = false;
					for (Map.Entry<Integer, String> f : a.info.entrySet()) {
						any |= (type == 0x0226 || f.getKey() == type) && f.getValue().toLowerCase().contains(s);
					}
					if (!s.isEmpty() && !any) {
						return false;
					}
				}
			}
			return true;
		}

		private byte[] fields(Account a, int... types) {
			byte[] out = new byte[0];
			for (int t : types) {
				String s = a.info.get(t);
				out = concat(out, lnts((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)));
			}
			return out;
		}

		private void reply(int type, int seq, byte[] data) throws IOException {
			byte[] v = concat(le16(8 + data.length), le32(Long.parseLong(account.uin)), le16(type), le16(seq), data);
			send(21, 3, 0, tlv(1, v));
		}

		void send(int family, int subtype, long reqId, byte[] body) throws IOException {
			frame(2, concat(be16(family), be16(subtype), be16(0), be32(reqId), body));
		}

		synchronized void frame(int channel, byte[] data) throws IOException {
			sequence = sequence + 1 & 0x7FFF;
			out.write(concat(new byte[] { 0x2A, (byte) channel }, be16(sequence), be16(data.length), data));
			out.flush();
		}
	}

	static int u16(byte[] b, int o) {
		return (b[o] & 0xFF) << 8 | b[o + 1] & 0xFF;
	}

	static long u32(byte[] b, int o) {
		return (long) u16(b, o) << 16 | u16(b, o + 2);
	}

	static int le16(byte[] b, int o) {
		return (b[o + 1] & 0xFF) << 8 | b[o] & 0xFF;
	}

	static long le32(byte[] b, int o) {
		return (long) le16(b, o + 2) << 16 | le16(b, o);
	}

	static byte[] be16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	static byte[] be32(long v) {
		return concat(be16((int) (v >> 16)), be16((int) v));
	}

	static byte[] le16(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	static byte[] le32(long v) {
		return concat(le16((int) v), le16((int) (v >> 16)));
	}

	static byte[] tlv(int type, byte[] value) {
		return concat(be16(type), be16(value.length), value);
	}

	static byte[] str8(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return concat(new byte[] { (byte) b.length }, b);
	}

	static byte[] lnts(byte[] text) {
		return concat(le16(text.length + 1), text, new byte[1]);
	}

	static byte[] slice(byte[] b, int o, int n) {
		byte[] r = new byte[n];
		System.arraycopy(b, o, r, 0, n);
		return r;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	/** Text up to its first 0 byte: UTF-8 when valid, else ISO-8859-1. */
	static String text(byte[] b, int o, int n) {
		int end = o;
		while (end < o + n && b[end] != 0) {
			end++;
		}
		return decode(slice(b, o, end - o));
	}

	static String decode(byte[] b) {
		String s = new String(b, StandardCharsets.UTF_8);
		return s.indexOf('\uFFFD') >= 0 ? new String(b, StandardCharsets.ISO_8859_1) : s;
	}
}
