// Stand-in for the game's global ranking server, which can't be had here: it keeps the
// submitted entries in memory and answers GlobalRank's three requests from them.
// Run: java stubs/RankServer.java [port]   (8642, the port of the string rank_server, by default)
// Requests: GET /submit, /top10, /findme, each with ?name=...&score=...
// Answer: text/plain, one entry a line, "score name", best first.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer
{
	private static final List<String> names = new ArrayList<>();
	private static final List<Integer> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", RankServer::answer);
		server.start();
		System.out.println("RankServer on 127.0.0.1:" + port);
	}

	private static boolean isEntry(int i, String name, int score)
	{
		return scores.get(i) == score && names.get(i).equals(name);
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String name = query.getOrDefault("name", "");
		int score = Integer.parseInt(query.getOrDefault("score", "0"));

		int from = 0, to;
		switch (exchange.getRequestURI().getPath())
		{
		case "/submit":
			// after every entry with a score as high, so earlier entries keep their rank on ties
			int at = 0;
			while (at < scores.size() && scores.get(at) >= score)
				at++;
			names.add(at, name);
			scores.add(at, score);
			to = 0;
			break;
		case "/top10":
			to = Math.min(10, names.size());
			break;
		case "/findme":
			// the entries ranked above this player, and the player's own entry when held
			int me = 0;
			while (me < scores.size() && scores.get(me) >= score && !isEntry(me, name, score))
				me++;
			boolean held = me < names.size() && isEntry(me, name, score);
			from = Math.max(0, me - 9);
			to = held ? me + 1 : me;
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}

		StringBuilder body = new StringBuilder();
		for (int i = from; i < to; i++)
			body.append(scores.get(i)).append(' ').append(names.get(i)).append('\n');
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
