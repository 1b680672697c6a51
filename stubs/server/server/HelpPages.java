/*
 * Replacement server (a stand-in for the app's backend, which cannot be had): the support pages
 * that the app's help screen (HelpActivity, a WebView) opens, served as static HTML from the help
 * folder of the data folder: /help/ is the FAQ (help/index.html), /help/post/<name> a support
 * article (help/post/<name>.html).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class HelpPages implements HttpHandler {

    private final Path folder;

    HelpPages(Path folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/help/".length());
        byte[] page = read(folder, name.isEmpty() ? "index.html" : name + ".html");
        boolean found = page != null;
        byte[] bytes = found ? page : "<h1>Not found</h1>".getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The file of the folder under this name, or null when there is none (or the name leads out of the folder). */
    static byte[] read(Path folder, String name) {
        Path file = folder.resolve(name).normalize();
        try {
            return file.startsWith(folder) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
