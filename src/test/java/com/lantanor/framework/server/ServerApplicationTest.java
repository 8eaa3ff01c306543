/*
 * Runs the whole application on a random port and drives it over HTTP with java.net.http. The
 * shared client keeps cookies, so its calls share one server session and one application, while a
 * fresh client has neither. The tests cover the /ipp JSON channel with gzip and its error replies,
 * uploads seen through /longpoll and Atmosphere push, and the /download and /writer paths.
 */
package com.lantanor.framework.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * Each job driven over HTTP on the running application.
 */
@SpringBootTest(classes = ServerApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class ServerApplicationTest {
	private static final String START = "[{\"reference\":\"app\",\"event\":\"start\"}]";
	/**
	 * The reply to START creates the main form as reference 1 and its upload button as reference
	 * 2, which is why uploads send id 2.
	 */
	private static final String CREATED = "[{\"reference\":\"1\",\"event\":\"create\",\"params\":{\"type\":\"MainForm\"}},"
			+ "{\"reference\":\"2\",\"event\":\"create\",\"params\":{\"type\":\"PeUploadButton\"}}]";
	private static final String DOWNLOAD = "[{\"reference\":\"1\",\"event\":\"download\"}]";

	@LocalServerPort
	private int port;

	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@Test
	void channel() throws Exception {
		assertEquals(CREATED, ipp(START));
		assertTrue(ipp(DOWNLOAD).contains("\"event\":\"download\""));

		// With Accept-Encoding gzip the reply is compressed, so the body is inflated with
		// GZIPInputStream before being compared.
		HttpResponse<byte[]> zipped = client.send(request("/ipp").header("Content-Type", "text/json").header("Accept-Encoding", "gzip")
				.POST(BodyPublishers.ofString(START)).build(), BodyHandlers.ofByteArray());
		assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null));
		assertEquals(CREATED, new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes(), UTF_8));

		// Reference 77 matches no component, so the reply body carries the generic error instead
		// of an HTTP error status.
		assertTrue(ipp("[{\"reference\":\"77\",\"event\":\"x\"}]").contains("Erro não esperado"));
		// "[{" is malformed JSON, while "[]" parses but holds no action, and each gets its own
		// message.
		assertTrue(ipp("[{").contains("A requisição JSON apresenta erros"));
		assertTrue(ipp("[]").contains("A requisição não esta em conformidade com o protocolo"));
		// The destroy action gets an empty reply and ends the session's application, so the next
		// action gets an expiration reply instead.
		assertEquals("[]", ipp("[{\"reference\":\"app\",\"event\":\"destroy\"}]"));
		String expired = ipp(DOWNLOAD);
		assertTrue(expired.contains("\"event\":\"expiration\"") && expired.contains("\"message\":\"Session expired\"")
				&& expired.contains("\"target\":\"/index.html\""), expired);

		// Any content type other than text/json fails with status 500 and a fixed body.
		HttpResponse<String> wrongType = post("/ipp", "application/json", START);
		assertEquals(500, wrongType.statusCode());
		assertEquals("The call failed on the server; see server log for details", wrongType.body());
	}

	@Test
	void uploadReachesTheFormAndTheLongPoll() throws Exception {
		// A GET to /longpoll before any application has started gets status 400.
		assertEquals(400, client.send(request("/longpoll").GET().build(), BodyHandlers.ofString()).statusCode());
		// A new client sends no session cookie, so the upload is refused with 403.
		assertEquals(403, upload(HttpClient.newHttpClient(), "café.txt", new byte[1]).statusCode());
		ipp(START);

		// The poll is opened before the upload so that the pushed "uploaded" action has a request
		// waiting to receive it.
		CompletableFuture<HttpResponse<String>> poll = longPoll();
		assertEquals(200, upload(client, "café.txt", new byte[1]).statusCode());
		HttpResponse<String> pushed = poll.get(10, TimeUnit.SECONDS);
		assertEquals("text/json;charset=UTF-8", pushed.headers().firstValue("Content-Type").orElse(null));
		assertEquals("[{\"reference\":\"2\",\"event\":\"uploaded\",\"params\":{\"size\":1,\"name\":\"café.txt\"}}]", pushed.body());

		poll = longPoll();
		// 2000 bytes is over the button's 1024-byte limit, and the error reaches the client
		// through the poll, not through the upload's own reply.
		upload(client, "big.bin", new byte[2000]);
		assertTrue(poll.get(10, TimeUnit.SECONDS).body().contains("exceeds its maximum permitted  size of 1024"));

		// Even with a session, a POST that is not multipart gets 403.
		assertEquals(403, post("/upload", "text/plain", "x").statusCode());
	}

	@Test
	void atmospherePush() throws Exception {
		ipp(START);
		// The transport parameter makes Atmosphere hold the GET until something is broadcast; the
		// 500 ms sleep lets it suspend, and endsWith allows other text before the JSON.
		CompletableFuture<HttpResponse<String>> push = client.sendAsync(
				request("/push/?X-Atmosphere-Transport=long-polling").GET().build(), BodyHandlers.ofString());
		Thread.sleep(500);
		upload(client, "hello.txt", "hello".getBytes(UTF_8));
		assertTrue(push.get(10, TimeUnit.SECONDS).body().endsWith("[{\"reference\":\"2\",\"event\":\"uploaded\",\"params\":{\"size\":5,\"name\":\"hello.txt\"}}]"));
	}

	@Test
	void writerAndDownload() throws Exception {
		// Before any application exists, a writer request fails with 500.
		assertEquals(500, get("/writer?w=1").statusCode());
		ipp(START);
		upload(client, "hello.txt", "hello".getBytes(UTF_8));
		// The regex keeps the digits of the "id" field, so a reply holding "id":"3" gives "3"; if
		// nothing matches, replaceAll returns the reply unchanged.
		String id = ipp(DOWNLOAD).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");

		HttpResponse<String> download = get("/download/?d=" + id);
		assertEquals("text/plain", download.headers().firstValue("Content-Type").orElse(null));
		assertEquals("5", download.headers().firstValue("Content-Length").orElse(null));
		assertEquals("attachment;filename=\"hello.txt\"", download.headers().firstValue("Content-Disposition").orElse(null));
		assertEquals("hello", download.body());

		HttpResponse<String> written = get("/writer/?w=" + id);
		assertEquals("text/plain", written.headers().firstValue("Content-Type").orElse(null));
		assertEquals("hello", written.body());
		// An id that was never issued also gets 500.
		assertEquals(500, get("/writer?w=999").statusCode());
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
	}

	private HttpResponse<String> post(String path, String contentType, String body) throws Exception {
		return client.send(request(path).header("Content-Type", contentType).POST(BodyPublishers.ofString(body, UTF_8)).build(), BodyHandlers.ofString(UTF_8));
	}

	private HttpResponse<String> get(String path) throws Exception {
		return client.send(request(path).GET().build(), BodyHandlers.ofString(UTF_8));
	}

	private String ipp(String json) throws Exception {
		return post("/ipp", "text/json", json).body();
	}

	/**
	 * A pending POST /longpoll, given time to register.
	 */
	private CompletableFuture<HttpResponse<String>> longPoll() throws Exception {
		CompletableFuture<HttpResponse<String>> poll = client.sendAsync(request("/longpoll").POST(BodyPublishers.noBody()).build(), BodyHandlers.ofString(UTF_8));
		Thread.sleep(500);
		return poll;
	}

	/**
	 * Multipart POST /upload of the button's id, then the file.
	 */
	private HttpResponse<String> upload(HttpClient sender, String fileName, byte[] content) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body uses the boundary "b": first the form field id=2 for the upload button, then
		// the file part with its name and type, closed by "--b--".
		body.write(("--b\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n2\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ fileName + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(UTF_8));
		body.write(content);
		body.write("\r\n--b--\r\n".getBytes(UTF_8));
		return sender.send(request("/upload").header("Content-Type", "multipart/form-data; boundary=b")
				.POST(BodyPublishers.ofByteArray(body.toByteArray())).build(), BodyHandlers.ofString());
	}
}
