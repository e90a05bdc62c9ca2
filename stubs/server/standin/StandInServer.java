// Stand-in back end (not the real product): one small HTTP program that answers the app's calls to
// the branded-app API, the OAuth endpoint, the Connect REST API, the SOAP API, the sales API and
// Perkville, from the state in seed.json. The app reaches it through app.api.request.StandInUrlRewriter:
// https://host/path arrives here as /host/path.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** One back end, known by its host name. */
    public interface Service {
        Reply handle(Call call);
    }

    private final HttpServer server;
    private final State state;
    private final Map<String, Service> services = new HashMap<>();

    private StandInServer(State state, int port) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::dispatch);
        services.put("auth.service.example", new AuthService(state));
        services.put("brandedapp.service.example", new BrandedAppService(state));
        services.put("connect.service.example", new ConnectService(state));
        services.put("api.service.example", new ApiService(state));
        services.put("payments.service.example", new SalesService(state));
        services.put("perkville.service.example", new PerkvilleService(state));
    }

    /** Starts on the port (0 for a free one). */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(State.seed(), port);
        standIn.server.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public State state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "/" : path.substring(slash);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Call call = new Call(exchange.getRequestMethod(), rest, exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders(), body);
        Service service = services.get(host);
        Reply reply;
        synchronized (state) {
            reply = service == null ? null : service.handle(call);
        }
        if (reply == null) {
            reply = Reply.empty(404);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        // a body (if empty) even on errors: HTTP clients read an error stream
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? 0 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in back end at " + standIn.url());
    }
}
