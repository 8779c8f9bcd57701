// Stands in for LHIA, the AI sales assistant, as ApiLhia calls it: questions (questionV3), purchase
// activities (checkActivity, with a cart per user), image description and audio transcription.
// No AI: plain rules over a small product list.
//   question: "asesor" -> REDIRECT_ASESOR; "carrito" -> VER_CARRITO; words naming products -> the best
//   matches (one -> ADD_PRODUCT with that product, several -> a carousel); else a text answer.
//   activity: DETAIL_<id> -> ADD_CART event; ADD_CART_<id> / ADD_PRODUCT -> cart, buttons
//   VER_CARRITO/COMPRAR/FINALIZAR; COMPRAR -> cta link to the cart plus payment buttons;
//   COMPRAR_CASH/COMPRAR_CREDIT -> order; FINALIZAR -> empty cart; unknown -> success false.
//   image: the text the image holds, or "una imagen <mime> de N bytes"; empty image or unknown URL -> "".
//   audio: the text the audio file holds; empty or binary audio -> "".
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

class Lhia extends Stub {

    record Product(int id, String titulo, String categoria, double precio) {
        Map<String, Object> json(String base) {
            String link = base + "/lhia/products/" + id;
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", id);
            p.put("skuId", "SKU-" + id);
            p.put("titulo", titulo);
            p.put("descripcion", titulo);
            p.put("categoria", categoria);
            p.put("precio", price(precio));
            p.put("link", link);
            p.put("imagenUrl", link);
            p.put("template", card(base));
            return p;
        }

        /** The product's card text: title, price and link. */
        String card(String base) {
            return "*" + titulo + "*\nPrecio: " + price(precio) + "\n" + base + "/lhia/products/" + id;
        }
    }

    private static final List<Product> PRODUCTS = List.of(
            new Product(1, "Cocina a gas de 4 quemadores", "cocinas", 389.90),
            new Product(2, "Cocina de induccion de 4 zonas", "cocinas", 649.00),
            new Product(3, "Refrigeradora de 14 pies", "refrigeradoras", 799.00),
            new Product(4, "Lavadora de 18 kg", "lavadoras", 559.00),
            new Product(5, "Televisor de 55 pulgadas", "televisores", 499.00),
            new Product(6, "Televisor de 65 pulgadas", "televisores", 899.00));

    private final Keycloak keycloak;
    private final WhatsApp whatsApp;
    private final Map<String, List<Product>> carts = new ConcurrentHashMap<>();
    private final Map<String, Product> lastShown = new ConcurrentHashMap<>();
    private final AtomicInteger orders = new AtomicInteger();

    Lhia(Keycloak keycloak, WhatsApp whatsApp) {
        super("/lhia");
        this.keycloak = keycloak;
        this.whatsApp = whatsApp;
    }

    @Override
    Reply answer(Req req) throws Exception {
        if (req.is("GET", "/products/\\d+")) {
            Product p = product(req.part(2));
            return p == null ? notFound(req) : json(200, p.json(req.base()));
        }
        if (req.is("GET", "/cart/[^/]+")) {
            return json(200, cart(req.part(2)).stream().map(p -> p.json(req.base())).toList());
        }
        if (req.is("POST", "/transcribir")) {
            byte[] file = filePart(req);
            return file == null ? error(400, "multipart part 'file' required") : json(200, Map.of("transcripcion", text(file)));
        }
        // Tokens are checked only against the Keycloak stub's open sessions, so a token stays
        // accepted until its refresh token is signed out. This is unlike Keycloak, whose access
        // tokens stop being valid once their expires_in seconds have passed.
        if (!keycloak.active(req.bearer())) {
            return error(401, "token not issued or signed out");
        }
        if (req.is("POST", "/marcimex/questionV3")) {
            return question(req.json(), req.base());
        }
        if (req.is("POST", "/purchase/checkActivity")) {
            return activity(req.json(), req.base());
        }
        if (req.is("POST", "/image/describe")) {
            WhatsApp.Media image = whatsApp.mediaAt(req.json().path("imageUrl").asText());
            String description = image == null || image.bytes().length == 0 ? ""
                    : !text(image.bytes()).isEmpty() ? text(image.bytes())
                    : "una imagen " + image.mime() + " de " + image.bytes().length + " bytes";
            return json(200, Map.of("payload", description));
        }
        return notFound(req);
    }

    private Reply question(JsonNode body, String base) {
        String user = body.path("idPlatform").asText(), q = normal(body.path("question").asText());
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Product> found = q.contains("asesor") || q.contains("carrito") ? List.of() : match(q);
        if (q.contains("asesor")) {
            answer.put("response", "REDIRECT_ASESOR");
        } else if (q.contains("carrito")) {
            answer.put("response", "VER_CARRITO");
        } else if (found.size() == 1) {
            lastShown.put(user, found.get(0));
            answer.put("response", "ADD_PRODUCT");
        } else if (found.size() > 1) {
            answer.put("response", "Tengo " + found.size() + " opciones de " + found.get(0).categoria() + " para ti:");
        } else {
            answer.put("response", "No encontre productos para \"" + body.path("question").asText() + "\". Puedo ayudarte con "
                    + PRODUCTS.stream().map(Product::categoria).distinct().collect(Collectors.joining(", ")) + ".");
        }
        answer.put("listProductVectorial", found.stream().map(p -> p.json(base)).toList());
        return json(200, answer);
    }

    /** The products sharing the most words (3+ letters) of the question, none if no word matches. */
    private static List<Product> match(String question) {
        List<String> words = Arrays.stream(question.split("[^a-z0-9]+")).filter(w -> w.length() >= 3).toList();
        Map<Product, Long> scores = new LinkedHashMap<>();
        for (Product p : PRODUCTS) {
            String text = normal(p.titulo() + " " + p.categoria());
            scores.put(p, words.stream().filter(text::contains).count());
        }
        long best = scores.values().stream().max(Comparator.naturalOrder()).orElse(0L);
        return best == 0 ? List.of() : scores.keySet().stream().filter(p -> scores.get(p) == best).toList();
    }

    private Reply activity(JsonNode body, String base) {
        String user = body.path("idPlatform").asText(), act = body.path("activity").asText();
        List<Product> cart = cart(user);
        if (act.startsWith("DETAIL_") && product(act.substring(7)) != null) {
            return event(product(act.substring(7)).card(base), null, "Detalle", List.of("ADD_CART"));
        }
        Product added = act.equals("ADD_PRODUCT") ? lastShown.get(user) : act.startsWith("ADD_CART_") ? product(act.substring(9)) : null;
        if (added != null) {
            cart.add(added);
            return event("Agregaste " + added.titulo() + ". " + summary(cart), null, "Que deseas hacer?",
                    List.of("VER_CARRITO", "COMPRAR", "FINALIZAR"));
        }
        if (act.equals("FINALIZAR")) {
            cart.clear();
            return event("Gracias por tu visita, tu carrito quedo vacio.", null, null, List.of());
        }
        if (act.matches("VER_CARRITO|COMPRAR.*") && cart.isEmpty()) {
            return event("Tu carrito esta vacio.", null, null, List.of());
        }
        if (act.equals("VER_CARRITO")) {
            return event(cart.stream().map(p -> "- " + p.titulo() + ": " + price(p.precio())).collect(Collectors.joining("\n"))
                    + "\n" + summary(cart), null, "Tu carrito", List.of("COMPRAR", "FINALIZAR"));
        }
        if (act.equals("COMPRAR")) {
            return event(summary(cart) + " Elige como pagar:", Map.of("displayText", "Ver pedido", "url", base + "/lhia/cart/" + user),
                    "Forma de pago", List.of("COMPRAR_CASH", "COMPRAR_CREDIT"));
        }
        if (act.matches("COMPRAR_(CASH|CREDIT)")) {
            String text = "Pedido " + orders.incrementAndGet() + " registrado (" + act.substring(8).toLowerCase() + "). " + summary(cart);
            cart.clear();
            return event(text, null, null, List.of());
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("message", "No reconozco la opcion " + act + ".");
        payload.put("hasEvent", false);
        return json(200, Map.of("success", false, "payload", payload));
    }

    private static Reply event(String message, Map<String, String> ctaUrl, String title, List<String> events) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("message", message);
        payload.put("ctaUrl", ctaUrl);
        payload.put("hasEvent", !events.isEmpty());
        payload.put("titleEvent", title);
        payload.put("events", events);
        return json(200, Map.of("success", true, "payload", payload));
    }

    private List<Product> cart(String user) {
        return carts.computeIfAbsent(user, u -> new ArrayList<>());
    }

    private static String summary(List<Product> cart) {
        return "Tu carrito tiene " + cart.size() + " producto(s), total " + price(cart.stream().mapToDouble(Product::precio).sum()) + ".";
    }

    private static Product product(String id) {
        return PRODUCTS.stream().filter(p -> String.valueOf(p.id()).equals(id)).findFirst().orElse(null);
    }

    private static String price(double value) {
        return String.format(java.util.Locale.ROOT, "$%.2f", value);
    }

    private static String normal(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** The content of the multipart part named "file", or null. */
    private static byte[] filePart(Req req) {
        String type = String.valueOf(req.header("Content-Type"));
        int b = type.indexOf("boundary=");
        String all = new String(req.body(), StandardCharsets.ISO_8859_1);
        int part = all.indexOf("name=\"file\"");
        if (b < 0 || part < 0) {
            return null;
        }
        String boundary = "\r\n--" + type.substring(b + 9).replaceAll("[;\\s].*", "").replace("\"", "");
        int start = all.indexOf("\r\n\r\n", part) + 4, end = all.indexOf(boundary, start);
        return start < 4 || end < 0 ? null : all.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}
