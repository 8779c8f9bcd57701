// Starts every stand-in: MongoDB (mongo-java-server, in memory) on 127.0.0.1:27017 and one HTTP
// server on 127.0.0.1:8089 with a path prefix per outside service.
package stubs;

import com.sun.net.httpserver.HttpServer;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;

public class Stubs {

    public static void main(String[] args) throws Exception {
        // Data lives only in memory and is lost when the process stops, unlike a MongoDB server,
        // which keeps it on disk.
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);

        WhatsApp whatsApp = new WhatsApp();
        Keycloak keycloak = new Keycloak();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        for (Stub stub : List.of(whatsApp, keycloak, new Botpress(), new Lhia(keycloak, whatsApp), new LhiaFlow(),
                new Hiper(), new Tsa(), new Campaigns(), new Storage())) {
            http.createContext(stub.prefix, stub);
        }
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Stubs: MongoDB on 127.0.0.1:27017, services on http://127.0.0.1:8089"
                + " (/whatsapp /botpress /keycloak /lhia /lhiaflow /hiper /tsa /campaigns /storage)");
        Thread.currentThread().join();
    }
}
