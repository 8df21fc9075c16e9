/*
 * Stand-in for the card wallet server the plug-in posts the SDK's payloads to (the real server
 * can't be had). Small but working: it decrypts each envelope with the application key it was
 * started with, keeps members, cards, barcodes, pacs with their OTP codes, 3-D Secure references,
 * transactions and error logs in memory, and computes every answer from the request (the README
 * lists its rules). It also serves the two small ACS pages a WebView walks through.
 */
package walletserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers each serviceType with the response the SDK's PayloadProcessor reads. Rules: a PAN
 * starting with "5" (and a purchase of 1000 or more) goes through 3-D Secure, other cards get a pac;
 * OTP errors are 8001 wrong code, 8002 expired code, 8003 third wrong code (pac dropped), 8005
 * unknown or used pac / reference.
 */
public class WalletServer {

    private static final int  BARCODES_PER_CARD = 5;
    private static final long DAY_MILLIS        = 24L * 60 * 60 * 1000;

    private final SecretKeySpec key;
    private final SecureRandom  random = new SecureRandom();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private long otpLifetimeMillis = 300000;

    private final Map<String, Map<String, Card>> members = new HashMap<>();   // memberId -> cardId -> card
    private final Map<String, Pending> pacs = new HashMap<>();                // pac -> pending bind/activation
    private final Map<String, Pending> references = new HashMap<>();          // secure3dRefNo -> pending step
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final List<String> errorLogs = new ArrayList<>();

    private HttpServer server;
    private String baseUrl;

    /** A bound card as the server holds it; barcodes holds only unused ones. */
    private static class Card {
        String cardId, pan, expiryDate, status, vToken;
        List<JsonObject> barcodes = new ArrayList<>();
    }

    /** A bind or activation waiting for its OTP or 3-D Secure step, or a purchase waiting for 3-D Secure. */
    private static class Pending {
        String memberId, pan, expiryDate, cardId, transactionId, code;
        long issuedAt;
        int wrongAttempts;
    }

    private static class Transaction {
        String memberId, status;   // status WAITING, APPROVED or VOIDED
    }

    public WalletServer(String applicationKey) {
        this.key = new SecretKeySpec(sha256(applicationKey.getBytes(StandardCharsets.UTF_8)), "AES");
        parameters.put("200", "zh-Hant");
        parameters.put("201", "0");
        parameters.put("202", "0");
        parameters.put("203", "1");
    }

    /**
     * Starts on 127.0.0.1 at a free port and returns the base URL, e.g. "http://127.0.0.1:PORT/".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The OTP code issued for the pac (as the SMS would tell it), or null for an unknown pac. */
    public synchronized String otpFor(String pac) {
        Pending pending = pacs.get(pac);
        return pending == null ? null : pending.code;
    }

    public synchronized void setOtpLifetimeMillis(long millis) {
        this.otpLifetimeMillis = millis;
    }

    /** Stored error logs, one entry "memberId code encryptedLog" each. */
    public synchronized List<String> errorLogs() {
        return new ArrayList<>(errorLogs);
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/acs")) {
                Map<String, String> form = parseForm(body);
                send(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\">"
                        + "<form method=\"post\" action=\"" + html(form.get("TermUrl")) + "\">"
                        + "<input type=\"hidden\" name=\"MD\" value=\"" + html(form.get("MD")) + "\">"
                        + "<noscript><input type=\"submit\" value=\"Continue\"></noscript></form></body></html>");
            } else if (path.equals("/acs/term")) {
                send(exchange, 200, "text/html", "<html><body>3-D Secure done</body></html>");
            } else {
                String plain = openEnvelope(body);
                if (plain == null) {
                    send(exchange, 400, "text/plain", "bad envelope");
                } else {
                    send(exchange, 200, "text/plain", sealEnvelope(answer(JsonParser.parseString(plain).getAsJsonObject()).toString()));
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- services

    private JsonObject answer(JsonObject request) {
        int serviceType = request.has("serviceType") ? request.get("serviceType").getAsInt() : 0;
        String memberId = str(request, "memberId");
        JsonObject response = new JsonObject();
        response.addProperty("serviceType", serviceType);
        if (memberId != null) {
            response.addProperty("memberId", memberId);
        }
        response.addProperty("isRequestPayload", false);

        if (serviceType == 1) {
            if (memberId == null) {
                return error(response, "8100", "Unknown member");
            }
            members.computeIfAbsent(memberId, id -> new LinkedHashMap<>());
            JsonArray list = new JsonArray();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("paramId", parameter.getKey());
                item.addProperty("paramValue", parameter.getValue());
                list.add(item);
            }
            response.add("parameterList", list);
            return response;
        }
        if (serviceType == 11) {
            JsonObject error = request.has("error") ? request.getAsJsonObject("error") : new JsonObject();
            errorLogs.add(memberId + " " + str(error, "code") + " " + str(error, "encryptedLog"));
            return response;
        }
        if (serviceType < 1 || serviceType > 11) {
            return error(response, "8900", "Unknown service type");
        }
        Map<String, Card> cards = members.get(memberId);
        if (cards == null) {
            return error(response, "8100", "Unknown member");
        }
        switch (serviceType) {
            case 2:  return bindCard(request, response, memberId, cards);
            case 3:  return otp(request, response, memberId, cards);
            case 4:  return resendOtp(request, response, memberId);
            case 5:  return syncData(request, response, cards);
            case 6:  return purchase(request, response, memberId, cards);
            case 7:  return removeCard(request, response, cards);
            case 8:  return voidPurchase(request, response, memberId);
            case 9:  return chargeAppStatus(request, response, memberId);
            default: return activateCard(request, response, memberId, cards);
        }
    }

    private JsonObject bindCard(JsonObject request, JsonObject response, String memberId, Map<String, Card> cards) {
        String pan = str(request, "pan");
        for (Card card : cards.values()) {
            if (card.pan.equals(pan)) {
                return error(response, "8004", "Card already bound");
            }
        }
        Pending pending = new Pending();
        pending.memberId = memberId;
        pending.pan = pan == null ? "" : pan;
        pending.expiryDate = str(request, "expiryDate");
        return verificationStep(response, pending);
    }

    private JsonObject activateCard(JsonObject request, JsonObject response, String memberId, Map<String, Card> cards) {
        Card card = cards.get(str(request, "cardId"));
        if (card == null) {
            return error(response, "8101", "Unknown card");
        }
        if (!card.status.equals("PENDING_ACTIVATION")) {
            return error(response, "8004", "Card is not pending activation");
        }
        Pending pending = new Pending();
        pending.memberId = memberId;
        pending.pan = card.pan;
        pending.expiryDate = card.expiryDate;
        pending.cardId = card.cardId;
        return verificationStep(response, pending);
    }

    /** A PAN starting with "5" goes to 3-D Secure, any other gets a pac and an OTP code. */
    private JsonObject verificationStep(JsonObject response, Pending pending) {
        if (pending.pan.startsWith("5")) {
            addSecure3d(response, pending);
        } else {
            response.addProperty("pac", issuePac(pending));
        }
        return response;
    }

    private JsonObject otp(JsonObject request, JsonObject response, String memberId, Map<String, Card> cards) {
        String reference = str(request, "secure3dRefNo");
        Pending pending;
        if (reference != null) {
            pending = references.get(reference);
            if (pending == null || !pending.memberId.equals(memberId) || pending.transactionId != null) {
                return error(response, "8005", "Unknown or used 3-D Secure reference");
            }
            references.remove(reference);
        } else {
            String pac = str(request, "pac");
            pending = pacs.get(pac);
            if (pending == null || !pending.memberId.equals(memberId)) {
                return error(response, "8005", "Unknown or used pac");
            }
            if (System.currentTimeMillis() - pending.issuedAt > otpLifetimeMillis) {
                return error(response, "8002", "The OTP code has expired");
            }
            if (!pending.code.equals(str(request, "otp"))) {
                pending.wrongAttempts++;
                if (pending.wrongAttempts >= 3) {
                    pacs.remove(pac);
                    return error(response, "8003", "Too many wrong OTP codes");
                }
                return error(response, "8001", "Wrong OTP code");
            }
            pacs.remove(pac);
        }

        Card card;
        if (pending.cardId != null) {
            card = cards.get(pending.cardId);
            if (card == null) {
                return error(response, "8101", "Unknown card");
            }
            card.status = "ACTIVE";
        } else {
            card = new Card();
            card.cardId = hex(8);
            card.pan = pending.pan;
            card.expiryDate = pending.expiryDate;
            card.status = card.pan.startsWith("62") ? "PENDING_ACTIVATION" : "ACTIVE";
            card.vToken = hex(16);
            cards.put(card.cardId, card);
        }
        refillBarcodes(card);
        response.add("card", toJson(card));
        return response;
    }

    private JsonObject resendOtp(JsonObject request, JsonObject response, String memberId) {
        Pending pending = pacs.get(str(request, "pac"));
        if (pending == null || !pending.memberId.equals(memberId)) {
            return error(response, "8005", "Unknown or used pac");
        }
        pacs.remove(str(request, "pac"));
        pending.wrongAttempts = 0;
        response.addProperty("pac", issuePac(pending));
        return response;
    }

    /** Records the barcodes the device used, tops every card up to 5 unused ones and returns the cards. */
    private JsonObject syncData(JsonObject request, JsonObject response, Map<String, Card> cards) {
        JsonArray deviceCards = request.has("cardList") && request.get("cardList").isJsonArray()
                ? request.getAsJsonArray("cardList") : new JsonArray();
        for (JsonElement deviceCard : deviceCards) {
            Card card = cards.get(str(deviceCard.getAsJsonObject(), "cardId"));
            JsonElement deviceBarcodes = deviceCard.getAsJsonObject().get("barcodeList");
            if (card == null || deviceBarcodes == null || !deviceBarcodes.isJsonArray()) {
                continue;
            }
            for (JsonElement deviceBarcode : deviceBarcodes.getAsJsonArray()) {
                String usedDate = str(deviceBarcode.getAsJsonObject(), "usedDate");
                String barcode = str(deviceBarcode.getAsJsonObject(), "barcode");
                if (usedDate != null && !usedDate.isEmpty()) {
                    for (Iterator<JsonObject> it = card.barcodes.iterator(); it.hasNext(); ) {
                        if (it.next().get("barcode").getAsString().equals(barcode)) {
                            it.remove();
                        }
                    }
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Card card : cards.values()) {
            refillBarcodes(card);
            list.add(toJson(card));
        }
        response.add("cardList", list);
        response.addProperty("lastSyncDateTime", String.valueOf(System.currentTimeMillis()));
        return response;
    }

    private JsonObject removeCard(JsonObject request, JsonObject response, Map<String, Card> cards) {
        String cardId = str(request, "cardId");
        if (cards.remove(cardId) == null) {
            return error(response, "8101", "Unknown card");
        }
        response.addProperty("cardId", cardId);
        return response;
    }

    /** Below 1000 the purchase is approved at once; from 1000 on it waits for 3-D Secure and charge status. */
    private JsonObject purchase(JsonObject request, JsonObject response, String memberId, Map<String, Card> cards) {
        Card card = cards.get(str(request, "cardId"));
        if (card == null) {
            return error(response, "8101", "Unknown card");
        }
        if (!card.status.equals("ACTIVE")) {
            return error(response, "8102", "Card is not active");
        }
        Transaction transaction = new Transaction();
        transaction.memberId = memberId;
        long amount = request.has("amount") ? request.get("amount").getAsLong() : 0;
        String transactionId = digits(12);
        transactions.put(transactionId, transaction);

        response.addProperty("cardId", card.cardId);
        response.addProperty("transactionId", transactionId);
        if (amount >= 1000) {
            transaction.status = "WAITING";
            Pending pending = new Pending();
            pending.memberId = memberId;
            pending.pan = card.pan;
            pending.cardId = card.cardId;
            pending.transactionId = transactionId;
            addSecure3d(response, pending);
        } else {
            transaction.status = "APPROVED";
            response.addProperty("approvalCode", digits(6));
            response.addProperty("walletId", str(request, "walletId"));
        }
        return response;
    }

    private JsonObject chargeAppStatus(JsonObject request, JsonObject response, String memberId) {
        String reference = str(request, "secure3dRefNo");
        Pending pending = references.get(reference);
        if (pending == null || !pending.memberId.equals(memberId) || pending.transactionId == null) {
            return error(response, "8005", "Unknown or used 3-D Secure reference");
        }
        if (!pending.cardId.equals(str(request, "cardId"))) {
            return error(response, "8101", "Card does not match the purchase");
        }
        references.remove(reference);
        Transaction transaction = transactions.get(pending.transactionId);
        transaction.status = "APPROVED";
        response.addProperty("cardId", pending.cardId);
        response.addProperty("transactionId", pending.transactionId);
        response.addProperty("approvalCode", digits(6));
        return response;
    }

    private JsonObject voidPurchase(JsonObject request, JsonObject response, String memberId) {
        String transactionId = str(request, "transactionId");
        Transaction transaction = transactions.get(transactionId);
        if (transaction == null || !transaction.memberId.equals(memberId) || transaction.status.equals("WAITING")) {
            return error(response, "8200", "Unknown transaction");
        }
        if (transaction.status.equals("VOIDED")) {
            return error(response, "8201", "Transaction already voided");
        }
        transaction.status = "VOIDED";
        response.addProperty("transactionId", transactionId);
        return response;
    }

    // ---------------------------------------------------------------- helpers

    private String issuePac(Pending pending) {
        String pac = hex(8);
        pending.code = digits(6);
        pending.issuedAt = System.currentTimeMillis();
        pacs.put(pac, pending);
        System.out.println("SMS to member " + pending.memberId + ": code " + pending.code + " for pac " + pac);
        return pac;
    }

    private void addSecure3d(JsonObject response, Pending pending) {
        String reference = digits(16);
        references.put(reference, pending);
        response.addProperty("acsUrl", baseUrl + "acs");
        response.addProperty("secure3dRefNo", reference);
        response.addProperty("termUrl", baseUrl + "acs/term");
        response.addProperty("paReq", Base64.getEncoder().encodeToString(
                ("PaReq " + reference + " " + maskPan(pending.pan)).getBytes(StandardCharsets.UTF_8)));
        response.addProperty("md", reference);
        response.addProperty("progressPage", "<p>Processing...</p>");
    }

    /** Keeps the card at 5 unused barcodes, each expiring a second after the previous one. */
    private void refillBarcodes(Card card) {
        long expiry = System.currentTimeMillis() + DAY_MILLIS;
        while (card.barcodes.size() < BARCODES_PER_CARD) {
            JsonObject barcode = new JsonObject();
            barcode.addProperty("barcode", digits(16));
            barcode.addProperty("expiryDate", String.valueOf(expiry + card.barcodes.size() * 1000L));
            card.barcodes.add(barcode);
        }
    }

    private JsonObject toJson(Card card) {
        JsonObject json = new JsonObject();
        json.addProperty("cardId", card.cardId);
        json.addProperty("status", card.status);
        JsonArray barcodes = new JsonArray();
        card.barcodes.forEach(barcode -> barcodes.add(barcode.deepCopy()));
        json.add("barcodeList", barcodes);
        json.addProperty("issuerName", issuerName(card.pan));
        json.addProperty("maskedPan", maskPan(card.pan));
        json.addProperty("expiryDate", card.expiryDate);
        json.addProperty("vToken", card.vToken);
        return json;
    }

    private static String issuerName(String pan) {
        switch (pan.isEmpty() ? ' ' : pan.charAt(0)) {
            case '4':  return "VISA";
            case '5':  return "MASTERCARD";
            case '6':  return "UNIONPAY";
            default:   return "CARD";
        }
    }

    private static String maskPan(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    private static JsonObject error(JsonObject response, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        response.add("error", error);
        return response;
    }

    private static String str(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String digits(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(random.nextInt(10));
        }
        return text.toString();
    }

    private String hex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return toHex(bytes);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- envelope and crypto

    /** The plain JSON of a request envelope, or null when it does not decrypt or its signature does not match. */
    private String openEnvelope(String body) {
        try {
            JsonObject envelope = JsonParser.parseString(body).getAsJsonObject();
            byte[] data = Base64.getDecoder().decode(str(envelope, "message"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, 16)));
            String plain = new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
            String signature = toHex(sha256(plain.getBytes(StandardCharsets.UTF_8)));
            return signature.equalsIgnoreCase(str(envelope, "signature")) ? plain : null;
        } catch (RuntimeException | GeneralSecurityException e) {
            return null;
        }
    }

    private String sealEnvelope(String plain) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, data, 16, encrypted.length);

            JsonObject envelope = new JsonObject();
            envelope.addProperty("randomId", hex(29));
            envelope.addProperty("signature", toHex(sha256(plain.getBytes(StandardCharsets.UTF_8))));
            envelope.addProperty("message", Base64.getEncoder().encodeToString(data));
            return envelope.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
