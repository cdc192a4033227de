/*
 * Stand-in for the map servers that can't be had here: the authorization pages
 * (tile-auth.example/TileResource/AuthSDK.jsp, tile-map.example/TileResource/Auth.jsp), the five
 * tile-map descriptions and the tiles of tileserver.example. The JVM reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the URLs in the library stay as they are.
 *
 * The authorization is a licence check: this stand-in refuses every key (code 1 without a key,
 * else 2). The tiles are computed (an HD profile only in the letter case its description gives): a base tile is one plain colour whose red and green channels
 * tell its row and column, and whose blue channel tells its layer, profile and level; the hybrid,
 * traffic and election tiles are transparent with a square mark in their layer's colour.
 *
 * Start: java stubs/mapserver/MapServer.java PORT
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapServer {
	/** The tile pyramid of every layer: extent in UTM-K metres, levels 0..MAX_LEVEL, 256 px tiles. */
	public static final double MIN_X = 500000, MIN_Y = 1400000, LEVEL0_UNITS_PER_PIXEL = 4096;
	public static final int TILE_SIZE = 256, MAX_LEVEL = 13;
	public static final double MAX_X = MIN_X + TILE_SIZE * LEVEL0_UNITS_PER_PIXEL;
	public static final double MAX_Y = MIN_Y + TILE_SIZE * LEVEL0_UNITS_PER_PIXEL;

	/** Layers by their folder in the description URLs: normal profile case, HD case type, version. */
	static final String[] LAYERS = { "BaseMap", "ServiceAir", "HybridMap", "Traffic", "ElectionMap" };
	static final String[] HD_CASE = { "uppercase", "lowercase", "lowercase", "lowercase", "lowercase" };
	static final String[] VERSION = { "road-3", "air-3", "hybrid-3", "traffic-3", "election-3" };
	/** Mark colours of the overlay layers (hybrid, traffic, election). */
	public static final int[] MARK_COLOR = { 0, 0, 0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF };

	static final Pattern TILE = Pattern.compile(
			"/TileResource/(\\w+)/(normal|hd)/[lL](\\d\\d)/[rR]([0-9a-fA-F]{8})/[cC]([0-9a-fA-F]{8})\\.png");

	private final HttpServer server;

	private MapServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the stand-in on the given port (0: any free port). */
	public static MapServer start(int port) throws IOException {
		return new MapServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		MapServer mapServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("map server stand-in on 127.0.0.1:" + mapServer.getPort());
	}

	/**
	 * The colour of a base tile: red = row % 32, green = column % 64, blue = layer (road 1,
	 * satellite 2) * 8 + 4 for the HD profile + level % 4, each scaled so that it survives RGB_565.
	 */
	public static int baseColor(int layer, boolean hd, int level, int row, int column) {
		int blue = layer * 8 + (hd ? 4 : 0) + level % 4;
		return 0xFF000000 | (row % 32) << 19 | (column % 64) << 10 | blue << 3;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		try {
			if (path.equals("/TileResource/AuthSDK.jsp") || path.equals("/TileResource/Auth.jsp")) {
				send(exchange, 200, "text/xml", authorize(uri.getRawQuery()).getBytes(StandardCharsets.US_ASCII));
				return;
			}
			for (int layer = 0; layer < LAYERS.length; layer++) {
				if (path.matches("/TileResource/" + LAYERS[layer] + "(/256)?/tilemapresource(_hd)?\\.xml")) {
					send(exchange, 200, "text/xml", description(host, layer).getBytes(StandardCharsets.US_ASCII));
					return;
				}
			}
			Matcher tile = TILE.matcher(path);
			if (tile.matches()) {
				byte[] png = tile(tile.group(1), tile.group(2).equals("hd"), Character.isUpperCase(path.charAt(tile.end(2) + 1)),
						Integer.parseInt(tile.group(3)), Long.parseLong(tile.group(4), 16), Long.parseLong(tile.group(5), 16));
				if (png != null) {
					send(exchange, 200, "image/png", png);
					return;
				}
			}
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Refuses every key: 1 when the userKey parameter is empty, else 2. */
	private static String authorize(String query) {
		String userKey = "";
		if (query != null) {
			for (String parameter : query.split("&")) {
				if (parameter.startsWith("userKey=")) {
					userKey = parameter.substring("userKey=".length());
				}
			}
		}
		return "<?xml version=\"1.0\" encoding=\"euc-kr\"?><Result code=\"" + (userKey.isEmpty() ? 1 : 2) + "\"/>";
	}

	private static String description(String host, int layer) {
		String base = "http://" + host + "/TileResource/" + LAYERS[layer];
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"euc-kr\"?>\n");
		xml.append("<TileMap version=\"").append(VERSION[layer]).append("\">\n");
		xml.append(" <BoundingBox minx=\"").append(MIN_X).append("\" miny=\"").append(MIN_Y)
				.append("\" maxx=\"").append(MAX_X).append("\" maxy=\"").append(MAX_Y).append("\"/>\n");
		xml.append(" <Origin x=\"").append(MIN_X).append("\" y=\"").append(MAX_Y).append("\"/>\n");
		xml.append(" <TileFormat width=\"").append(TILE_SIZE).append("\" height=\"").append(TILE_SIZE)
				.append("\" extension=\"png\" minlevel=\"0\" maxlevel=\"").append(MAX_LEVEL).append("\"/>\n");
		xml.append(" <TileSets profile=\"").append(base).append("/normal\">\n");
		for (int level = 0; level <= MAX_LEVEL; level++) {
			xml.append("  <TileSet order=\"").append(level).append("\" units-per-pixel=\"")
					.append(LEVEL0_UNITS_PER_PIXEL / (1 << level)).append("\"/>\n");
		}
		xml.append(" </TileSets>\n");
		xml.append(" <HDResolution profile=\"").append(base).append("/hd\" extension=\"png\" minlevel=\"0\" maxlevel=\"")
				.append(MAX_LEVEL).append("\" caseType=\"").append(HD_CASE[layer]).append("\"/>\n");
		xml.append("</TileMap>\n");
		return xml.toString();
	}

	/** The PNG of a tile, or null where the pyramid has none. */
	private static byte[] tile(String layerName, boolean hd, boolean upper, int level, long row, long column) {
		int layer = java.util.Arrays.asList(LAYERS).indexOf(layerName);
		// An HD tile of a level covers a quarter of a normal one: its grid is the next level's.
		long tiles = 1L << (hd ? level + 1 : level);
		if (layer < 0 || level > MAX_LEVEL || row >= tiles || column >= tiles) {
			return null;
		}
		// The HD profile answers only in the case its description gives.
		if (hd && upper != HD_CASE[layer].equals("uppercase")) {
			return null;
		}
		BufferedImage image;
		if (layer < 2) {
			image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
			fill(image, 0, TILE_SIZE, baseColor(layer + 1, hd, level, (int) row, (int) column));
		} else {
			image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
			fill(image, TILE_SIZE * 3 / 8, TILE_SIZE * 5 / 8, MARK_COLOR[layer]);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
	}

	private static void fill(BufferedImage image, int from, int to, int argb) {
		for (int y = from; y < to; y++) {
			for (int x = from; x < to; x++) {
				image.setRGB(x, y, argb);
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
