// Stand-in for the gift-code service (its server is outside code): an HTTPS server on this
// machine's loopback that checks each request's signature, knows only the codes that addCode gives
// it (none when it is created; only tests add any), each with its reward and use limit per
// character, and answers signed as GiftCodeRedeemer verifies. Its certificate is made at start;
// whoever talks to it trusts certificate() explicitly.
package giftcode;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GiftCodeServer {
  private static final String PATH = "/api/v1.0/cdk/game/submit-simple";

  /** A code the service knows: its reward key and how often one character may use it. */
  private static final class Code {
    final String reward;
    final int usesPerCharacter;

    Code(String reward, int usesPerCharacter) {
      this.reward = reward;
      this.usesPerCharacter = usesPerCharacter;
    }
  }

  private final Map<String, Code> codes = new HashMap<>();
  /** code + "/" + character id → uses so far. */
  private final Map<String, Integer> uses = new HashMap<>();
  private final HeldCertificate certificate;
  private final HttpsServer server;

  public GiftCodeServer() throws Exception {
    certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("localhost").build();
    HandshakeCertificates serverCertificates =
        new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(new KeyManager[] {serverCertificates.keyManager()},
        new TrustManager[] {serverCertificates.trustManager()}, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext(PATH, exchange -> {
      int status = 200;
      JSONObject reply;
      try (InputStream input = exchange.getRequestBody()) {
        reply = redeem(new JSONObject(read(input)));
      } catch (Exception error) {
        status = 400;
        reply = new JSONObject(Map.of("error", 100022));
      }
      byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
  }

  /** Adds a code that the service knows, with its reward key and its uses per character. */
  public synchronized void addCode(String code, String reward, int usesPerCharacter) {
    codes.put(code, new Code(reward, usesPerCharacter));
  }

  /** The URL to point the game's gift-code setting at. */
  public String url() {
    return "https://127.0.0.1:" + server.getAddress().getPort() + PATH;
  }

  public X509Certificate certificate() {
    return certificate.certificate();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized JSONObject redeem(JSONObject request) throws Exception {
    String clientId = request.getString("client_id");
    long timestamp = request.getLong("timestamp");
    String nonce = request.getString("nonce_str");
    if (!sign(timestamp, nonce, clientId).equals(request.getString("sign"))) {
      return new JSONObject().put("error", 100022);
    }
    Code code = codes.get(request.getString("gift_code"));
    if (code == null) return new JSONObject().put("error", 100001);
    String useKey = request.getString("gift_code") + "/" + request.getString("character_id");
    int used = uses.getOrDefault(useKey, 0);
    if (used >= code.usesPerCharacter) return new JSONObject().put("error", 100017);
    uses.put(useKey, used + 1);
    long now = System.currentTimeMillis() / 1000;
    String replyNonce = UUID.randomUUID().toString().substring(0, 8);
    return new JSONObject().put("error", 0).put("success", true).put("timestamp", now)
        .put("nonce_str", replyNonce).put("sign", sign(now, replyNonce, clientId))
        .put("content_obj", new JSONArray().put(new JSONObject().put("key", code.reward).put("number", 1)));
  }

  private static String sign(long timestamp, String nonce, String clientId) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-1")
        .digest((timestamp + nonce + clientId).getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte value : digest) hex.append(String.format("%02x", value));
    return hex.toString();
  }

  private static String read(InputStream input) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    input.transferTo(bytes);
    return bytes.toString(StandardCharsets.UTF_8);
  }
}
