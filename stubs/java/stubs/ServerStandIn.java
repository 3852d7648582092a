/*
 * Stand-in for the app's back-end server, for runs and tests under Robolectric; not part of the app.
 * A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that answers the Svt_* servlets the
 * app calls, under any path prefix, as server-protocol.md and the app's own code describe them. It
 * keeps calls, contacts, events, contact notes and call kinds per user id (the Email value) and
 * computes every reply from them, speaking the app's AES form-field protocol. Its licence servlet
 * always refuses.
 *
 * On its own:  java stubs.ServerStandIn PORT [DATAFILE]
 * In-process:  ServerStandIn server = ServerStandIn.start(0); server.getPort(); ... server.stop();
 *              server.listen(port) takes requests again after stop().
 *
 * Records are item lists in the download layout of server-protocol.md section 3 without the action
 * item (see FIELDS). A data file (stubs/server-data.txt) holds lines of these kinds:
 *   # comment
 *   user ID               the records below belong to this user id; "*" (the default) serves
 *                         every user id that has no records of its own
 *   kinds WCB,FYI,...     the user's call kinds (otherwise the kinds of the user's calls)
 *   call [RECID]          starts a record of that type; event [RECID] and contact [RECID] too
 *   FIELD = VALUE         a field of the current record, named as in FIELDS; a repeated field is
 *                         appended with {##}, the app's list separator
 *   more = LINE           (call) one more phone number for Svt_GetMorePhones
 *   cnote = TITLE | TEXT  (contact) one contact note for Svt_GetMoreContactNotes
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServerStandIn implements HttpHandler
{
	// The key is put together as Utility.getEncryptionKey does it: chunk2 + chunk1 + chunk3.
	private static final String chunk1 = "KEY01";
	private static final String chunk2 = "KEY0";
	private static final String chunk3 = "KEY0002";
	private static final String KEY = chunk2 + chunk1 + chunk3;

	// Record types, numbered as the app numbers them in its acknowledgements.
	private static final int CONTACT = 1, CALL = 2, EVENT = 3;
	private static final String[] TYPES = { "", "contact", "call", "event" };
	private static final String[] BLOCKS = { "", "A", "C", "E" };

	/** The items of each record type: the download layout without the action item. */
	public static final String[][] FIELDS = {
		{},
		{ "prefix", "first", "last", "suffix", "emails", "company", "title", "phones", "addresses", "category", "recID", "notes", "web" },
		{ "recID", "related", "name", "company", "callback", "kind", "status", "priority", "time", "notes", "notesLength", "final", "links" },
		{ "recID", "subject", "location", "allDay", "start", "end", "timeZone", "status", "reminder", "countBool", "notes", "attendees" } };
	private static final String[][] DEFAULTS = {
		{},
		{ "", "", "", "", "", "", "", "", "", "", "0", "", "" },
		{ "0", "0", "", "", "", "", "Pending", "", "", "", "0", "", "" },
		{ "0", "", "", "false", "", "", "UTC", "Busy", "-1", "false", "", "0" } };
	private static final int[] ID_ITEM = { 0, 10, 0, 0 };

	// Uploaded packets (server-protocol.md section 4): for each record item, the packet item it
	// takes (-1 keeps the stored value), the packet item with the user id, and the least item count.
	private static final int[][] PACKET = {
		{},
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 12, 13 },
		{ -1, 0, 1, 2, 3, 4, 5, 6, 8, 9, -1, -1, -1 },
		{ -1, 2, 3, 4, 5, 6, 7, 9, 10, -1, 18, -1 } };
	private static final int[] PACKET_USER = { 0, 10, 7, 1 };
	private static final int[] PACKET_SIZE = { 0, 14, 10, 19 };

	/** Records per page of the paged replies. */
	public int pageSize = 50;

	private HttpServer http;
	private int nextID = 1000;
	private final Map<String, User> users = new HashMap<String, User>();

	/** Every request as "servlet {decrypted form}", in the order they came (for tests to read). */
	public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());

	/** What the server keeps for one user id. */
	private static class User
	{
		final List<TreeMap<Integer, String[]>> records = List.of(new TreeMap<Integer, String[]>(),
				new TreeMap<Integer, String[]>(), new TreeMap<Integer, String[]>(), new TreeMap<Integer, String[]>());
		// changes made on the server that the device has not acknowledged yet, per type
		final List<LinkedHashMap<Integer, Change>> queue = List.of(new LinkedHashMap<Integer, Change>(),
				new LinkedHashMap<Integer, Change>(), new LinkedHashMap<Integer, Change>(), new LinkedHashMap<Integer, Change>());
		final Map<Integer, List<String>> phones = new HashMap<Integer, List<String>>();
		// note id -> contact record id, title, note
		final TreeMap<Integer, String[]> notes = new TreeMap<Integer, String[]>();
		String kinds;
		// the record ids of a paged reply, fixed when Received=0 came, per servlet
		final Map<String, List<Integer>> pages = new HashMap<String, List<Integer>>();
	}

	private static class Change
	{
		String op;
		boolean sent;
	}

	public static void main(String[] args) throws IOException
	{
		ServerStandIn server = start(Integer.parseInt(args[0]));
		if (args.length > 1)
		{
			server.load(new File(args[1]));
		}
		System.out.println("ServerStandIn listening; IEServer: http://127.0.0.1:" + server.getPort() + "/ie/");
	}

	/** Starts a server with no records on 127.0.0.1 at the port (0 picks a free one). */
	public static ServerStandIn start(int port) throws IOException
	{
		ServerStandIn server = new ServerStandIn();
		server.listen(port);
		return server;
	}

	/** Listens on 127.0.0.1 at the port (0 picks a free one); after stop(), again with the records it holds. */
	public void listen(int port) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
	}

	/**
	 * Stores a record of the type ("call", "event" or "contact") for the user, as a change made on
	 * the server: the user's update feed then carries it. Items are in the order of FIELDS; missing
	 * or null items take their defaults, and a record id of 0 gets a new one. Returns the record id.
	 */
	public synchronized int put(String user, String type, String... items)
	{
		return store(account(user), type(type), items, true);
	}

	/** Deletes a record as a change made on the server; false if there was none. */
	public synchronized boolean delete(String user, String type, int recID)
	{
		return remove(account(user), type(type), recID, true);
	}

	/** A copy of a record's items, or null. */
	public synchronized String[] get(String user, String type, int recID)
	{
		String[] record = account(user).records.get(type(type)).get(recID);
		return record == null ? null : record.clone();
	}

	/** Copies of all the user's records of the type, in record id order. */
	public synchronized List<String[]> list(String user, String type)
	{
		List<String[]> list = new ArrayList<String[]>();
		for (String[] record : account(user).records.get(type(type)).values())
		{
			list.add(record.clone());
		}
		return list;
	}

	/** The user's notes of a contact as the JSON that Svt_GetMoreContactNotes sends (unencrypted). */
	public synchronized String notes(String user, int contactID)
	{
		return notes(account(user), String.valueOf(contactID));
	}

	public void load(File file) throws IOException
	{
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
		{
			load(reader);
		}
	}

	/** Reads records in the data file format (see the top of this file) and puts them. */
	public synchronized void load(Reader reader) throws IOException
	{
		BufferedReader in = new BufferedReader(reader);
		String user = "*";
		int type = 0;
		String[] record = null;
		List<String[]> extras = new ArrayList<String[]>();
		while (true)
		{
			String line = in.readLine();
			String text = line == null ? "" : line.trim();
			String word = text.split("\\s+", 2)[0];
			String rest = text.substring(word.length()).trim();
			boolean header = line == null || word.equals("user") || word.equals("kinds") || Arrays.asList(TYPES).indexOf(word) > 0;
			if (text.isEmpty() && line != null || text.startsWith("#"))
			{
				continue;
			}
			if (!header)
			{
				int eq = text.indexOf('=');
				String name = eq < 0 ? text : text.substring(0, eq).trim();
				String value = eq < 0 ? "" : text.substring(eq + 1).trim();
				int item = type == 0 ? -1 : Arrays.asList(FIELDS[type]).indexOf(name);
				if (record == null || eq < 0 || item < 0 && !name.equals("more") && !name.equals("cnote"))
				{
					throw new IOException("ServerStandIn data: cannot read \"" + line + "\"");
				}
				if (item < 0)
				{
					extras.add(new String[] { name, value });
				}
				else
				{
					record[item] = record[item] == null ? value : record[item] + "{##}" + value;
				}
				continue;
			}
			if (record != null)
			{
				User account = account(user);
				int id = store(account, type, record, true);
				for (String[] extra : extras)
				{
					if (extra[0].equals("more"))
					{
						account.phones.computeIfAbsent(id, k -> new ArrayList<String>()).add(extra[1]);
					}
					else
					{
						int bar = extra[1].indexOf('|');
						String title = bar < 0 ? extra[1] : extra[1].substring(0, bar).trim();
						account.notes.put(++nextID, new String[] { String.valueOf(id), title, bar < 0 ? "" : extra[1].substring(bar + 1).trim() });
					}
				}
				record = null;
				extras.clear();
			}
			if (line == null)
			{
				break;
			}
			if (word.equals("user"))
			{
				user = rest;
			}
			else if (word.equals("kinds"))
			{
				account(user).kinds = rest;
			}
			else
			{
				type = type(word);
				record = new String[FIELDS[type].length];
				record[ID_ITEM[type]] = rest.isEmpty() ? null : rest;
			}
		}
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String servlet = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = new HashMap<String, String>();
		readForm(exchange.getRequestURI().getRawQuery(), form);
		readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), form);
		requests.add(servlet + " " + new TreeMap<String, String>(form));
		String reply;
		synchronized (this)
		{
			try
			{
				reply = answer(servlet, form);
			}
			catch (Exception e)
			{
				reply = "ERROR: " + e;
			}
		}
		int status = reply == null ? 404 : 200;
		byte[] body = (reply == null ? "ERROR: no servlet " + servlet : reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Adds the values of a form or query string, decrypting those that were encrypted. */
	private static void readForm(String text, Map<String, String> form)
	{
		if (text == null || text.isEmpty())
		{
			return;
		}
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1);
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1), decryptIfEncrypted(value));
			}
		}
	}

	/**
	 * The reply to one request, or null for an unknown servlet. Replies are encrypted where the app
	 * decrypts them and plain where it reads them plain.
	 */
	private String answer(String servlet, Map<String, String> form) throws GeneralSecurityException
	{
		User user = user(form.get("Email"));
		int recID = number(form.get("RecordID"));
		int received = number(form.get("Received"));
		String[] call = user.records.get(CALL).get(recID);
		switch (servlet)
		{
			case "Svt_DeviceLicense":
				return "0";
			case "Svt_CanSyncEvents":
			case "Svt_CanSyncAddresses":
			case "Svt_CanSyncCalls":
				return "1";

			case "Svt_GetAllCalls":
				return encrypt(page(user, CALL, servlet, received, false));
			case "Svt_GetCallUpdates":
				return encrypt(page(user, CALL, servlet, received, true));
			case "Svt_GetAllEvents":
				return encrypt(page(user, EVENT, servlet, received, false));
			case "Svt_GetEventUpdates":
				return encrypt(page(user, EVENT, servlet, received, true));
			case "Svt_GetAllFullAddresses":
				return encrypt(page(user, CONTACT, servlet, received, false));
			case "Svt_GetAddressUpdates":
				return encrypt(page(user, CONTACT, servlet, received, true));

			case "Svt_AddNewCall":
				return upload(CALL, form.get("CallInfo"), null);
			case "Svt_UpdateCall":
				return upload(CALL, form.get("CallInfo"), form.get("RecordID"));
			case "Svt_AddNewEvent":
				return upload(EVENT, form.get("EventInfo"), null);
			case "Svt_UpdateEvent":
				return upload(EVENT, form.get("EventInfo"), form.get("RecordID"));
			case "Svt_AddNewAddress":
				return upload(CONTACT, form.get("ContactInfo"), null);
			case "Svt_UpdateAddress":
				return upload(CONTACT, form.get("ContactInfo"), form.get("RecordID"));

			// A delete of a record the server does not hold succeeds too: it is gone.
			case "Svt_DeleteCall":
				remove(user, CALL, recID, false);
				return "1";
			case "Svt_DeleteEvent":
				remove(user, EVENT, recID, false);
				return "1";
			case "Svt_DeleteAddress":
				remove(user, CONTACT, recID, false);
				return "1";

			case "Svt_UpdateCallNotes":
			case "Svt_UpdateCallKind":
			case "Svt_UpdateCallStatus":
				if (call == null)
				{
					return "ERROR: no call " + form.get("RecordID");
				}
				call = call.clone();
				String field = servlet.equals("Svt_UpdateCallNotes") ? "Notes" : servlet.equals("Svt_UpdateCallKind") ? "Kind" : "Status";
				call[field.equals("Notes") ? 9 : field.equals("Kind") ? 5 : 6] = form.getOrDefault(field, "");
				store(user, CALL, call, false);
				return field.equals("Notes") ? String.valueOf(recID) : "1";
			case "Svt_GetAllNotes":
				return call == null ? "ERROR: no call " + form.get("RecordID") : call[9];
			case "Svt_GetMorePhones":
				return encrypt(call == null ? "ERROR: no call " + form.get("RecordID") : String.join("\n", user.phones.getOrDefault(recID, List.of())));
			case "Svt_GetKinds":
				return encrypt(kinds(user));

			case "Svt_SearchAddresses":
				return encrypt(search(user, form.getOrDefault("SearchText", "")));
			case "Svt_GetAddressInfo":
				return encrypt(user.records.get(CONTACT).containsKey(recID) ? "<ie>" + render(user, CONTACT, recID, "V") + "</ie>" : "ERROR: no contact " + form.get("RecordID"));
			case "Svt_GetMoreContactNotes":
				return encrypt(notes(user, String.valueOf(number(form.get("ContactID")))));
			case "Svt_UpdateContactNote":
			case "Svt_DeleteContactNote":
				String[] note = user.notes.get(number(form.get("NoteID")));
				if (note == null)
				{
					return encrypt("ERROR: no note " + form.get("NoteID"));
				}
				if (servlet.equals("Svt_UpdateContactNote"))
				{
					note[2] = form.getOrDefault("Note", "");
				}
				else
				{
					user.notes.remove(number(form.get("NoteID")));
				}
				return encrypt("1");

			case "Svt_NotifyServerSyncCompleted":
				acknowledge(user, form.getOrDefault("SyncData", ""));
				return "1";
			case "Svt_GetServerCAE":
				return everything(user);
		}
		return null;
	}

	// ---- records ----

	private static int type(String name)
	{
		int type = Arrays.asList(TYPES).indexOf(name);
		if (type < 1)
		{
			throw new IllegalArgumentException("no record type " + name);
		}
		return type;
	}

	/** The records of exactly this user id. */
	private User account(String id)
	{
		return users.computeIfAbsent(id, k -> new User());
	}

	/** The records that serve a request's user id: its own, or else those of "*". */
	private User user(String id)
	{
		id = id == null ? "" : id;
		User user = users.containsKey(id) ? users.get(id) : users.get("*");
		return user != null ? user : account(id);
	}

	/** Stores a record, optionally as a server change for the update feed; returns its id. */
	private int store(User user, int type, String[] items, boolean queue)
	{
		String[] record = DEFAULTS[type].clone();
		for (int i = 0; i < items.length && i < record.length; i++)
		{
			if (items[i] != null)
			{
				record[i] = items[i];
			}
		}
		int id = number(record[ID_ITEM[type]]);
		id = id > 0 ? id : ++nextID;
		nextID = Math.max(nextID, id);
		record[ID_ITEM[type]] = String.valueOf(id);
		if (type == CONTACT)
		{
			record[4] = listItems(record[4], 3);
			record[7] = listItems(record[7], 3);
			record[8] = listItems(record[8], 7);
			record[12] = listItems(record[12], 3);
		}
		if (type == CALL)
		{
			record[10] = String.valueOf(record[9].length());
		}
		boolean had = user.records.get(type).put(id, record) != null;
		if (queue)
		{
			change(user, type, id, had ? "U" : "A");
		}
		return id;
	}

	/**
	 * A contact list value ("{##}"-joined entries of "|" fields): drops empty entries and gives each
	 * entry its field count and a numeric id, which the app needs when it stores a download.
	 */
	private String listItems(String value, int fields)
	{
		List<String> entries = new ArrayList<String>();
		for (String entry : value.split("\\{##\\}"))
		{
			if (!entry.isEmpty())
			{
				String[] parts = Arrays.copyOf(entry.split("\\|", -1), fields);
				for (int i = 0; i < fields; i++)
				{
					parts[i] = parts[i] == null ? "" : parts[i];
				}
				parts[fields - 1] = number(parts[fields - 1]) > 0 ? parts[fields - 1].trim() : String.valueOf(++nextID);
				entries.add(String.join("|", parts));
			}
		}
		return String.join("{##}", entries);
	}

	private boolean remove(User user, int type, int id, boolean queue)
	{
		if (user.records.get(type).remove(id) == null)
		{
			return false;
		}
		if (type == CALL)
		{
			user.phones.remove(id);
		}
		if (type == CONTACT)
		{
			user.notes.values().removeIf(note -> note[0].equals(String.valueOf(id)));
		}
		if (queue)
		{
			change(user, type, id, "D");
		}
		else
		{
			user.queue.get(type).remove(id);
		}
		return true;
	}

	/**
	 * Queues a server change. A delete wins; a change to a record the device may already hold (the
	 * change was sent, or a delete is pending) becomes an update; an unsent add stays an add.
	 */
	private static void change(User user, int type, int id, String op)
	{
		Change change = user.queue.get(type).get(id);
		if (change == null)
		{
			change = new Change();
			change.op = op;
			user.queue.get(type).put(id, change);
		}
		else if (op.equals("D"))
		{
			change.op = op;
		}
		else if (change.sent || change.op.equals("D"))
		{
			change.op = "U";
		}
		change.sent = false;
	}

	/** Svt_NotifyServerSyncCompleted: drops each acknowledged change that was sent unchanged. */
	private static void acknowledge(User user, String syncData)
	{
		for (String entry : syncData.split(","))
		{
			String[] parts = entry.split("#");
			int type = parts.length == 3 ? number(parts[2]) : 0;
			if (type >= CONTACT && type <= EVENT)
			{
				Change change = user.queue.get(type).get(number(parts[1]));
				if (change != null && change.sent)
				{
					user.queue.get(type).remove(number(parts[1]));
				}
			}
		}
	}

	/**
	 * One page of a paged reply: all records (Svt_GetAll*, which also ends the type's pending
	 * changes, since the device has just wiped its copy) or the pending changes (Svt_Get*Updates).
	 * The list is fixed when Received=0 comes; <sentno> is Received plus this page's count.
	 */
	private String page(User user, int type, String servlet, int received, boolean updates)
	{
		List<Integer> ids = user.pages.get(servlet);
		if (received == 0 || ids == null)
		{
			ids = new ArrayList<Integer>(updates ? user.queue.get(type).keySet() : user.records.get(type).keySet());
			if (!updates)
			{
				user.queue.get(type).clear();
			}
			user.pages.put(servlet, ids);
		}
		int from = Math.min(Math.max(received, 0), ids.size());
		int to = Math.min(from + pageSize, ids.size());
		List<String> records = new ArrayList<String>();
		for (int id : ids.subList(from, to))
		{
			Change change = user.queue.get(type).get(id);
			if (change != null)
			{
				change.sent = true;
			}
			records.add(render(user, type, id, !updates ? "A" : change != null ? change.op : "U"));
		}
		if (to >= ids.size())
		{
			user.pages.remove(servlet);
		}
		String block = BLOCKS[type];
		return "<ie><" + block + "><![CDATA[" + String.join("$##$", records) + "]]></" + block + "><sentno>" + to
				+ "</sentno><rno>" + ids.size() + "</rno></ie>";
	}

	/**
	 * One record as IEParser reads it; a delete, or a record that is gone, is "{D}" and the id. A
	 * contact ends with one empty item, so that the parser, which cuts a contact's last item at its
	 * first "}", keeps the web page list whole.
	 */
	private static String render(User user, int type, int id, String op)
	{
		String[] record = user.records.get(type).get(id);
		if (op.equals("D") || record == null)
		{
			return "{D}!@#${" + id + "}";
		}
		StringBuilder text = new StringBuilder("{" + op + "}");
		for (String item : record)
		{
			text.append("!@#${").append(item).append("}");
		}
		return type == CONTACT ? text.append("!@#${}").toString() : text.toString();
	}

	/**
	 * Svt_AddNew* (recID null) and Svt_Update*: stores the uploaded packet for the user named in it
	 * and replies the record id in plain text, or "ERROR: ...". The device's own changes are not
	 * queued back to it.
	 */
	private String upload(int type, String packet, String recID)
	{
		String[] items = packet == null || packet.length() < 2 ? new String[0]
				: packet.substring(packet.indexOf('{') + 1, packet.lastIndexOf('}')).split("\\}!@#\\$\\{", -1);
		if (items.length < PACKET_SIZE[type])
		{
			return "ERROR: cannot read the " + TYPES[type] + " packet";
		}
		User user = user(items[PACKET_USER[type]]);
		String[] record = recID == null ? DEFAULTS[type].clone() : user.records.get(type).get(number(recID));
		if (record == null)
		{
			return "ERROR: no " + TYPES[type] + " " + recID;
		}
		record = record.clone();
		for (int i = 0; i < record.length; i++)
		{
			if (PACKET[type][i] >= 0)
			{
				record[i] = items[PACKET[type][i]];
			}
		}
		int id = store(user, type, record, false);
		return recID == null ? String.valueOf(id) : recID;
	}

	/** Svt_GetKinds: the user's kinds, or else the kinds its calls use, comma-separated. */
	private static String kinds(User user)
	{
		if (user.kinds != null)
		{
			return user.kinds;
		}
		LinkedHashSet<String> kinds = new LinkedHashSet<String>();
		for (String[] call : user.records.get(CALL).values())
		{
			if (!call[5].isEmpty())
			{
				kinds.add(call[5]);
			}
		}
		return String.join(",", kinds);
	}

	/**
	 * Svt_SearchAddresses: "<ie>name|recID{##}...</ie>" for the contacts whose name or company holds
	 * every word of the text, by name; "" when none does.
	 */
	private static String search(User user, String text)
	{
		List<String> found = new ArrayList<String>();
		for (String[] contact : user.records.get(CONTACT).values())
		{
			String name = (contact[1] + " " + contact[2]).trim();
			name = name.isEmpty() ? contact[5] : name;
			String where = (contact[0] + " " + contact[1] + " " + contact[2] + " " + contact[3] + " " + contact[5]).toLowerCase();
			boolean all = true;
			for (String word : text.trim().toLowerCase().split("\\s+"))
			{
				all &= where.contains(word);
			}
			if (all)
			{
				found.add(name + "|" + contact[10]);
			}
		}
		found.sort(String.CASE_INSENSITIVE_ORDER);
		return found.isEmpty() ? "" : "<ie>" + String.join("{##}", found) + "</ie>";
	}

	/** Svt_GetMoreContactNotes: the contact's notes as the JSON the notes screen reads. */
	private static String notes(User user, String contactID)
	{
		List<String> notes = new ArrayList<String>();
		for (Map.Entry<Integer, String[]> note : user.notes.entrySet())
		{
			if (note.getValue()[0].equals(contactID))
			{
				notes.add("{\"note_id\":\"" + note.getKey() + "\",\"note_title\":" + json(note.getValue()[1])
						+ ",\"note\":" + json(note.getValue()[2]) + "}");
			}
		}
		return "{\"response_type\":\"success\",\"response\":[" + String.join(",", notes) + "]}";
	}

	private static String json(String text)
	{
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\')
			{
				quoted.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				quoted.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}

	/**
	 * Svt_GetServerCAE (plain): counts, then all calls, all contacts in the short 35-item layout
	 * and all events.
	 */
	private static String everything(User user)
	{
		List<String> calls = new ArrayList<String>(), contacts = new ArrayList<String>(), events = new ArrayList<String>();
		for (int id : user.records.get(CALL).keySet())
		{
			calls.add(render(user, CALL, id, "A"));
		}
		for (String[] contact : user.records.get(CONTACT).values())
		{
			contacts.add(shortContact(contact));
		}
		for (int id : user.records.get(EVENT).keySet())
		{
			events.add(render(user, EVENT, id, "A"));
		}
		return "<cno>" + calls.size() + "</cno><ano>" + contacts.size() + "</ano><eno>" + events.size() + "</eno><rno>"
				+ (calls.size() + contacts.size() + events.size()) + "</rno><C><![CDATA[" + String.join("$##$", calls)
				+ "]]></C><A><![CDATA[" + String.join("$##$", contacts) + "]]></A><E><![CDATA[" + String.join("$##$", events) + "]]></E>";
	}

	/** A contact in the short layout: phones by label into their slots, first work and home address. */
	private static String shortContact(String[] contact)
	{
		String[] items = new String[35];
		Arrays.fill(items, "");
		items[0] = "A";
		items[1] = contact[0];
		items[2] = contact[1];
		items[3] = contact[2];
		List<String> emails = Arrays.asList(contact[4].split("\\{##\\}"));
		items[4] = String.join(",", emails.subList(0, Math.min(3, emails.size())));
		items[5] = contact[5];
		items[6] = contact[6];
		for (String phone : contact[7].isEmpty() ? new String[0] : contact[7].split("\\{##\\}"))
		{
			String label = phone.toLowerCase();
			int slot = label.startsWith("work") ? 7 : label.startsWith("home") ? 9 : label.startsWith("mobile") ? 11
					: label.startsWith("pager") ? 12 : label.startsWith("fax") ? 13 : 14;
			slot += (slot == 7 || slot == 9) && !items[slot].isEmpty() ? 1 : 0;
			items[slot] = items[slot].isEmpty() ? phone : items[slot];
		}
		for (String address : contact[8].isEmpty() ? new String[0] : contact[8].split("\\{##\\}"))
		{
			String[] parts = address.split("\\|", -1);
			int at = parts[0].toLowerCase().startsWith("home") ? 22 : 16;
			if (items[at].isEmpty())
			{
				String[] street = parts[1].split("\\{\\$\\$\\}|\n", 2);
				items[at] = street[0];
				items[at + 1] = street.length > 1 ? street[1] : "";
				items[at + 2] = parts[2];
				items[at + 3] = parts[3];
				items[at + 4] = parts[4];
				items[at + 5] = "Country|" + parts[5] + "|" + parts[6];
			}
		}
		items[28] = contact[9];
		items[29] = contact[10];
		items[33] = contact[11];
		if (!contact[12].isEmpty())
		{
			String[] web = contact[12].split("\\{##\\}")[0].split("\\|", -1);
			items[34] = "Web|" + web[1] + "|" + web[2];
		}
		return "{" + String.join("}!@#${", items) + "}";
	}

	private static int number(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	// ---- the app's cipher: AES/ECB with PKCS#7 padding (the same as PKCS5Padding for AES), hex ----

	public static String encrypt(String text) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
		{
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	public static String decrypt(String hex) throws GeneralSecurityException
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
	}

	/** The live paths encrypt each value, the test-only and dead copies send it plain. */
	private static String decryptIfEncrypted(String value)
	{
		if (value.length() > 0 && value.length() % 32 == 0 && value.matches("[0-9A-Fa-f]+"))
		{
			try
			{
				return decrypt(value);
			}
			catch (GeneralSecurityException e)
			{
				// not encrypted after all
			}
		}
		return value;
	}
}
