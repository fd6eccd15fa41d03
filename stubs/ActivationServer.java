// A stand-in for the maker's activation server (www.puzzlemaker.example), which can't be had here.
// It always refuses: whatever the code, its answer does not hold 'Validated'.
// Run it with `java stubs/ActivationServer.java 8080`; it listens on localhost only.

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Answers /slider/activate.php on localhost, refusing every code. */
public class ActivationServer {
    /** Starts the stand-in on the port given as the first argument. */
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/slider/activate.php", exchange -> {
            System.out.println("Refused " + exchange.getRequestURI().getQuery());
            byte[] reply = "Refused\n".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
        System.out.println("Activation server stand-in listening on localhost:" + args[0]);
    }
}
