// Stand-in for the card web service that Tarjeta.getTarjetaSaldo asks; the real one can't be had here.
// Run from the project's root: java stubs/MonederoServer.java [data file] (default stubs/monederos.csv).
// It listens on localhost at the port of the app's `webservice` string and reads the data file,
// one card a line: card number,surname,balance,last transaction seconds. The file is read on each
// request, so an edited balance shows at the next refresh.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MonederoServer {

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/monederos.csv");
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher port = Pattern.compile("name=\"webservice\">[^<]*:(\\d+)/").matcher(strings);
        if (!port.find()) {
            throw new IllegalStateException("the webservice string names no port");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(port.group(1))), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("MonederoServer listening on http://localhost:" + port.group(1) + "/");
    }

    /** GET /monederos/<number>/<surname>: 200 with the card's balance and time, else 404. */
    private static void answer(HttpExchange exchange, Path data) throws IOException {
        // The decoded path "/monederos/<number>/<surname>" splits into "", "monederos", number, surname.
        String[] parts = exchange.getRequestURI().getPath().split("/", -1);
        String body = null;
        if ("GET".equals(exchange.getRequestMethod()) && parts.length == 4 && parts[1].equals("monederos")
                && !parts[2].isEmpty() && !parts[3].isEmpty()) {
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] card = line.split(",");
                if (card.length == 4 && card[0].trim().equals(parts[2]) && card[1].trim().equals(parts[3])) {
                    body = "{\"saldo_monedero\": " + card[2].trim() + ", \"ultima_transaccion\": " + card[3].trim() + "}";
                }
            }
        }
        int code = body == null ? 404 : 200;
        byte[] bytes = (body == null ? "{\"error\": \"monedero no encontrado\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
