// Stand-in for the game's online community server, not the real server: answers the game's commands from memory.
package community;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;

public class CommunityServer {
    static class Entry { String user, table, extra; int value; long time; }

    private final HttpServer server;
    private final Map<String, Map<String, String>> props = new HashMap<>();
    private final Map<String, Integer> ratings = new HashMap<>();
    private final List<Entry> history = new ArrayList<>();

    public CommunityServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
            byte[] reply = answer(new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public int getPort() { return server.getAddress().getPort(); }

    synchronized byte[] answer(DataInputStream in) throws IOException {
        int version = in.readInt();
        String user = in.readUTF();
        in.readInt(); in.readInt(); in.readUTF(); in.readInt(); in.readInt(); // device, game, locale, 0, 1
        String command = in.readUTF();
        Map<String, String> p = props.computeIfAbsent(user, k -> new HashMap<>());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis()); out.writeInt(version); out.writeUTF(command); out.writeInt(0);
        if (command.equals("REGISTERUSER")) {
            String name = in.readUTF();
            boolean taken = false;
            for (Map.Entry<String, Map<String, String>> e : props.entrySet())
                taken |= !e.getKey().equals(user) && name.equalsIgnoreCase(e.getValue().get("nickname"));
            if (taken) { out.writeInt(-1); out.writeUTF("Name " + name + " is taken"); }
            else {
                p.put("nickname", name);
                if (in.available() > 0) p.put("details", in.readUTF());
                out.writeInt(1); out.writeUTF("Registered as " + name);
            }
        } else if (command.equals("addHighScore")) {
            Entry e = new Entry();
            e.user = user; e.value = in.readInt(); e.table = in.readUTF(); e.extra = in.readUTF(); e.time = System.currentTimeMillis();
            history.add(e);
            List<Entry> board = board(e.table);
            int rank = rank(board, user);
            out.writeInt(rank); out.writeUTF("Rank " + rank + " of " + board.size());
        } else if (command.equals("RATEGAME")) {
            int rating = in.readInt();
            ratings.put(user, rating);
            out.writeInt(rating);
        } else if (command.equals("getHighScore")) {
            int tableId = in.readInt(), count = in.readInt();
            String table = in.readUTF();
            List<Entry> board = board(table);
            int n = Math.min(count, board.size());
            out.writeInt(1); out.writeUTF(table); out.writeInt(tableId); out.writeInt(rank(board, user)); out.writeInt(board.size()); out.writeInt(n);
            for (int i = 0; i < n; i++) {
                Entry e = board.get(i);
                String name = props.get(e.user).get("nickname");
                out.writeInt(i + 1); out.writeUTF(name != null ? name : e.user); out.writeInt(e.value); out.writeUTF(e.extra);
            }
        } else if (command.equals("LookupUserProp")) {
            String value = p.get(in.readUTF());
            out.writeInt(value != null ? 1 : -40); out.writeUTF(value != null ? value : "");
        } else if (command.equals("SetUserProp")) {
            p.put(in.readUTF(), in.readUTF());
            out.writeInt(1);
        } else if (command.equals("M7GetUserStats")) {
            in.readUTF();
            Map<String, String> stats = new LinkedHashMap<>();
            int played = 0, scores = 0, sum = 0, high = 0, bestRank = -1;
            Set<String> tables = new HashSet<>();
            for (Entry e : history) {
                if (!e.user.equals(user)) continue;
                played++; tables.add(e.table);
                stats.put("lastPlay", new Date(e.time).toString());
                if (e.table.isEmpty()) { sum += e.value; high = scores++ == 0 ? e.value : Math.max(high, e.value); }
            }
            for (String t : tables) { int r = rank(board(t), user); if (bestRank < 0 || r < bestRank) bestRank = r; }
            if (played > 0) { stats.put("gamesPlayed", "" + played); stats.put("bestRank", "" + bestRank); }
            if (scores > 0) { stats.put("avgScore", "" + sum / scores); stats.put("highScore", "" + high); }
            out.writeInt(1); out.writeInt(stats.size());
            for (Map.Entry<String, String> s : stats.entrySet()) { out.writeUTF(s.getKey()); out.writeUTF(s.getValue()); }
        } else out.writeInt(-1);
        return bytes.toByteArray();
    }

    // Each user's best entry in a table: the "" table holds scores (higher first), named tables hold times (lower first).
    private List<Entry> board(String table) {
        Map<String, Entry> best = new LinkedHashMap<>();
        Comparator<Entry> order = (a, b) -> table.isEmpty() ? Integer.compare(b.value, a.value) : Integer.compare(a.value, b.value);
        for (Entry e : history)
            if (e.table.equals(table) && (!best.containsKey(e.user) || order.compare(e, best.get(e.user)) < 0)) best.put(e.user, e);
        List<Entry> list = new ArrayList<>(best.values());
        list.sort(order);
        return list;
    }

    private static int rank(List<Entry> board, String user) {
        for (int i = 0; i < board.size(); i++) if (board.get(i).user.equals(user)) return i + 1;
        return 0;
    }

    public static void main(String[] args) throws IOException {
        CommunityServer s = new CommunityServer(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("community.port", 8642));
        s.start();
        System.out.println("Community server stand-in on http://127.0.0.1:" + s.getPort() + "/");
    }
}
