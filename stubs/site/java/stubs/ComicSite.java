/*
 * Stand-in for the comic website (http://m.blogtruyen.com) and the config server
 * (PublicVar.apiConnect), which can't be reached here. Two in-process MockWebServers share one
 * Dispatcher: one is the JVM's http proxy, the other its https proxy, which answers CONNECT and
 * then speaks TLS with a certificate of its own that the JVM is made to trust. So the app's URLs
 * stay as written. Every page is computed from catalogue.tsv, in the shapes JsoupModel parses.
 */
package stubs;

import com.obtelio.progress.PublicVar;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;

/**
 * Loads config and comic rows from catalogue.tsv once, starts both servers and points the JVM's
 * proxy properties and default TLS trust at them; each request is then logged to requests and,
 * unless down is set, routed by host and first path segment to a response built afresh from the
 * catalogue, with any runtime error turned into a 404. Lists and genres give two rows a page,
 * search returns every comic whose accent-folded title holds all typed words, the config is
 * gzipped only when the request accepts gzip, and images are single-colour PNGs. close clears only
 * the four proxy properties and stops both servers.
 */
public final class ComicSite implements AutoCloseable {

	public static final String HOST = "m.blogtruyen.com";
	/** Rows on one page of a list category or a genre. */
	private static final int PAGE_SIZE = 2;

	/** While set, every request answers 503, as a site that is down. */
	public volatile boolean down;
	/** host + path + query of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** The config's JSON fields; a test may change them. */
	public final Map<String, Object> config = new LinkedHashMap<>();
	private final List<Comic> comics = new ArrayList<>();

	private final MockWebServer http = new MockWebServer();
	private final MockWebServer https = new MockWebServer();
	private final URI api = URI.create(PublicVar.apiConnect);

	public static final class Comic {
		public String slug, title, description;
		public List<String> lists, genres, shelves;
		public int chapters, pages;

		public String url() {
			return "http://" + HOST + "/truyen/" + slug + "/";
		}

		public String cover() {
			return "http://" + HOST + "/anh/" + slug + "/bia.png";
		}

		/** Page k (from 0) of chapter n (from 1). */
		public String page(int n, int k) {
			return "http://" + HOST + "/anh/" + slug + "/" + n + "/" + k + ".png";
		}
	}

	public ComicSite() throws IOException {
		readCatalogue();
		HeldCertificate cert = new HeldCertificate.Builder().commonName(api.getHost())
				.addSubjectAlternativeName(api.getHost()).build();
		HandshakeCertificates trust = new HandshakeCertificates.Builder()
				.addTrustedCertificate(cert.certificate()).build();
		final Dispatcher routes = new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) {
				String[] line = r.getRequestLine().split(" ");
				if (line[0].equals("CONNECT")) {
					return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
				}
				// Through the http proxy the target is absolute; inside the tunnel it is a path.
				URI target = URI.create(line[1]);
				String host = target.getHost() != null ? target.getHost()
						: r.getHeader("Host").replaceFirst(":\\d+$", "");
				requests.add(host + target.getRawPath()
						+ (target.getRawQuery() == null ? "" : "?" + target.getRawQuery()));
				if (down) {
					return new MockResponse().setResponseCode(503);
				}
				try {
					return route(host, target.getRawPath(), target.getRawQuery(), r);
				} catch (RuntimeException e) {
					return notFound();
				}
			}
		};
		http.setDispatcher(routes);
		https.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
				return routes.dispatch(r);
			}

			@Override
			public MockResponse peek() {
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}
		});
		https.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build()
				.sslSocketFactory(), true);
		http.start();
		https.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory());
		SSLContext.setDefault(trust.sslContext());
	}

	private void readCatalogue() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				ComicSite.class.getResourceAsStream("/catalogue.tsv"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\t");
			if (f[0].equals("config")) {
				config.put(f[1], f[1].equals("show") ? (Object) Boolean.valueOf(f[2]) : f[2]);
			} else if (f[0].equals("comic")) {
				Comic c = new Comic();
				c.slug = f[1];
				c.title = f[2];
				c.description = f[3];
				c.lists = Arrays.asList(f[4].split(","));
				c.genres = Arrays.asList(f[5].split(","));
				c.shelves = Arrays.asList(f[6].split(","));
				c.chapters = Integer.parseInt(f[7]);
				c.pages = Integer.parseInt(f[8]);
				comics.add(c);
			}
		}
		in.close();
	}

	public Comic comic(String slug) {
		for (Comic c : comics) {
			if (c.slug.equals(slug)) {
				return c;
			}
		}
		throw new IllegalArgumentException("no comic " + slug);
	}

	private MockResponse route(String host, String path, String query, RecordedRequest r) {
		if (host.equals(api.getHost()) && path.equals(api.getPath())) {
			return configFile(r);
		}
		String[] p = path.split("/");
		if (!host.equals(HOST) || p.length < 2) {
			return notFound();
		}
		switch (p[1]) {
		case "truyenhot":
			return shelf("hot");
		case "truyenmoi":
			return shelf("new");
		case "danhsach":
			final String list = p[2];
			return rows(c -> c.lists.contains(list), page(query));
		case "theloai":
			final String genre = p[2];
			return rows(c -> c.genres.contains(genre), page(query));
		case "timkiem":
			final String[] words = fold(URLDecoder.decode(query.replaceFirst("^truyen=", ""),
					StandardCharsets.UTF_8)).trim().split("\\s+");
			return rows(c -> Arrays.stream(words).allMatch(w -> !w.isEmpty() && fold(c.title).contains(w)), 0);
		case "truyen":
			return comicPage(comic(p[2]));
		case "chap":
			return chapterPage(comic(p[2]), Integer.parseInt(p[3]));
		case "anh":
			return image(comic(p[2]), p);
		default:
			return notFound();
		}
	}

	private MockResponse configFile(RecordedRequest r) {
		String json = new JSONObject(config).toString();
		String encoding = r.getHeader("Accept-Encoding");
		if (encoding == null || !encoding.contains("gzip")) {
			return new MockResponse().setHeader("Content-Type", "text/plain").setBody(json);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(json.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new MockResponse().setHeader("Content-Type", "text/plain")
				.setHeader("Content-Encoding", "gzip").setBody(new Buffer().write(bytes.toByteArray()));
	}

	/** /truyenhot/, /truyenmoi/: links and covers, paired by order. */
	private MockResponse shelf(String shelf) {
		StringBuilder s = new StringBuilder("<div class=\"table-truyen\">");
		for (Comic c : comics) {
			if (c.shelves.contains(shelf)) {
				s.append("<a href=\"/truyen/").append(c.slug).append("/\" title=\"").append(c.title)
						.append("\">").append(c.title).append("</a><img src=\"").append(c.cover()).append("\">");
			}
		}
		return html(s.append("</div>"));
	}

	/** Rows of the matching comics; page 0 means all of them, page N the Nth PAGE_SIZE. */
	private MockResponse rows(Predicate<Comic> match, int page) {
		List<Comic> found = new ArrayList<>();
		for (Comic c : comics) {
			if (match.test(c)) {
				found.add(c);
			}
		}
		int from = page == 0 ? 0 : Math.min((page - 1) * PAGE_SIZE, found.size());
		int to = page == 0 ? found.size() : Math.min(from + PAGE_SIZE, found.size());
		StringBuilder s = new StringBuilder();
		for (Comic c : found.subList(from, to)) {
			s.append("<span class=\"row\"><a href=\"/truyen/").append(c.slug).append("/\">")
					.append(c.title).append("</a></span>");
		}
		return html(s);
	}

	/** A comic: cover, description and its chapters, newest first. */
	private MockResponse comicPage(Comic c) {
		StringBuilder s = new StringBuilder("<img class=\"anhbia\" src=\"").append(c.cover())
				.append("\"><span class=\"mota\">").append(c.description).append("</span>");
		for (int n = c.chapters; n >= 1; n--) {
			s.append("<span class=\"row\"><a title=\"Chương ").append(n).append("\" href=\"chap/")
					.append(c.slug).append("/").append(n).append("/\">Chương ").append(n).append("</a></span>");
		}
		return html(s);
	}

	private MockResponse chapterPage(Comic c, int chapter) {
		if (chapter < 1 || chapter > c.chapters) {
			return notFound();
		}
		StringBuilder s = new StringBuilder("<div class=\"noidungchap\">");
		for (int k = 0; k < c.pages; k++) {
			s.append("<img src=\"").append(c.page(chapter, k)).append("\">");
		}
		return html(s.append("</div>"));
	}

	/** /anh/slug/bia.png (60x80) or /anh/slug/N/K.png (120x160): one hue per comic, a saturation per chapter, a shade per page. */
	private MockResponse image(Comic c, String[] p) {
		boolean isCover = p.length == 4 && p[3].equals("bia.png");
		if (!isCover && (p.length != 5 || Integer.parseInt(p[3]) > c.chapters
				|| Integer.parseInt(p[4].replace(".png", "")) >= c.pages)) {
			return notFound();
		}
		float shade = isCover ? 1f : 0.5f + 0.5f * Integer.parseInt(p[4].replace(".png", "")) / c.pages;
		BufferedImage img = new BufferedImage(isCover ? 60 : 120, isCover ? 80 : 160, BufferedImage.TYPE_INT_RGB);
		float saturation = isCover ? 0.6f : 0.2f + 0.8f * Integer.parseInt(p[3]) / c.chapters;
		int rgb = Color.HSBtoRGB((c.slug.hashCode() & 0xff) / 255f, saturation, shade);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new MockResponse().setHeader("Content-Type", "image/png")
				.setBody(new Buffer().write(bytes.toByteArray()));
	}

	private static int page(String query) {
		return query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
	}

	/** Accent-free lower case, as a reader types a title: "Ngôi Sao Bóng Đá" is "ngoi sao bong da". */
	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
				.replace('đ', 'd').replace('Đ', 'D').toLowerCase();
	}

	private static MockResponse html(CharSequence body) {
		return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
				.setBody("<html><body>" + body + "</body></html>");
	}

	private static MockResponse notFound() {
		return new MockResponse().setResponseCode(404).setBody("not found");
	}

	@Override
	public void close() throws IOException {
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" }) {
			System.clearProperty(p);
		}
		http.shutdown();
		https.shutdown();
	}
}
