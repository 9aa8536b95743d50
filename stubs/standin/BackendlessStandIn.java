/*
 * Stand-in for the Backendless service (not the real server), which can't be reached here. A small
 * HTTP server on 127.0.0.1 that answers the Backendless SDK 3.x's AMF calls that the app makes
 * (users, persistence, mail), keeping one application's data in memory. Run it in a JVM of its own:
 * weborb keeps global static state that must not be shared with the SDK under test.
 *
 *   java -cp <test classes>:<backendless jar> standin.BackendlessStandIn [--port N]
 *        [--app-id ID] [--secret-key KEY] [--outbox FILE] [--admin EMAIL PASSWORD NAME]
 */
package standin;

import com.p4i.continuousfeedback.backend.BackendSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import weborb.message.Body;
import weborb.message.Header;
import weborb.message.Message;
import weborb.reader.AnonymousObject;
import weborb.reader.ArrayType;
import weborb.reader.CacheableAdaptingTypeWrapper;
import weborb.reader.MessageDataReader;
import weborb.reader.NamedObject;
import weborb.types.IAdaptingType;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.BodyHolder;
import weborb.v3types.ErrMessage;
import weborb.v3types.ReqMessage;
import weborb.v3types.V3Message;

public class BackendlessStandIn {
    private static final String USERS = "Users";
    private static final String CLASS = "___class";
    private static final String TOKEN = "user-token";

    /** A fault as the service reports it: the app sees code and message. */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A stored relation: the row it points at. */
    private static class Ref {
        final String table;
        final String id;

        Ref(String table, String id) {
            this.table = table;
            this.id = id;
        }
    }

    private final String applicationId;
    private final String secretKey;
    private final String outboxFile;
    /**
     * Every table and login token lives in this process's memory and is lost when it exits, unlike
     * the Backendless service, which keeps its data.
     */
    private final Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, String> userIdsByToken = new HashMap<>();

    BackendlessStandIn(String applicationId, String secretKey, String outboxFile) {
        this.applicationId = applicationId;
        this.secretKey = secretKey;
        this.outboxFile = outboxFile;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("backendless.standin.port", "18080"));
        String appId = BackendSettings.APPLICATION_ID;
        String key = BackendSettings.ANDROID_SECRET_KEY;
        String outbox = null;
        Map<String, Object> admin = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--app-id": appId = args[++i]; break;
                case "--secret-key": key = args[++i]; break;
                case "--outbox": outbox = args[++i]; break;
                case "--admin":
                    admin = new HashMap<>();
                    admin.put("email", args[++i]);
                    admin.put("password", args[++i]);
                    admin.put("name", args[++i]);
                    admin.put("admin", Boolean.TRUE);
                    break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        BackendlessStandIn standIn = new BackendlessStandIn(appId, key, outbox);
        if (admin != null)
            standIn.register(admin);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Backendless stand-in listening on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            Message request = new MessageDataReader().readMessage(exchange.getRequestBody());
            Object[] bodies = (Object[]) request.getRequestBodyData();
            ReqMessage call = (ReqMessage) ((IAdaptingType) bodies[0]).defaultAdapt();
            Object[] rawArgs = (Object[]) ((Object[]) call.body.body)[0];
            IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
            List<Object> args = new ArrayList<>();
            for (Object raw : rawArgs)
                args.add(plain(raw, seen));
            V3Message answer;
            try {
                answer = new AckMessage(call.messageId, call.clientId, invoke(call, args), new Hashtable());
            } catch (Fault fault) {
                System.out.println("  fault " + fault.code + ": " + fault.getMessage());
                ErrMessage error = new ErrMessage();
                error.correlationId = call.messageId;
                error.clientId = call.clientId;
                error.faultCode = fault.code;
                error.faultString = fault.getMessage();
                error.faultDetail = "";
                error.headers = new Hashtable();
                error.body = new BodyHolder();
                answer = error;
            }
            Message response = new Message(3.0f, new Header[0], new Body[]{new Body("null", "/1/onResult", -1, null)});
            response.setResponseBodyData(answer);
            reply = Serializer.toBytes(response, 1);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-amf");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Turns weborb's reader types into maps, lists and plain values, keeping shared references. */
    private static Object plain(Object raw, IdentityHashMap<Object, Object> seen) {
        if (raw instanceof CacheableAdaptingTypeWrapper)
            return plain(((CacheableAdaptingTypeWrapper) raw).getType(), seen);
        if (seen.containsKey(raw))
            return seen.get(raw);
        if (raw instanceof NamedObject) {
            Map<String, Object> map = new HashMap<>();
            seen.put(raw, map);
            IAdaptingType inner = ((NamedObject) raw).getTypedObject();
            if (inner instanceof AnonymousObject) {
                seen.put(inner, map);
                fill(map, (AnonymousObject) inner, seen);
            }
            map.put(CLASS, ((NamedObject) raw).getObjectName());
            return map;
        }
        if (raw instanceof AnonymousObject) {
            Map<String, Object> map = new HashMap<>();
            seen.put(raw, map);
            fill(map, (AnonymousObject) raw, seen);
            return map;
        }
        if (raw instanceof ArrayType) {
            List<Object> list = new ArrayList<>();
            seen.put(raw, list);
            for (Object item : (Object[]) ((ArrayType) raw).getArray())
                list.add(plain(item, seen));
            return list;
        }
        if (raw instanceof IAdaptingType)
            return ((IAdaptingType) raw).defaultAdapt();
        return raw;
    }

    private static void fill(Map<String, Object> map, AnonymousObject object, IdentityHashMap<Object, Object> seen) {
        for (Object entry : object.getProperties().entrySet()) {
            Map.Entry<?, ?> property = (Map.Entry<?, ?>) entry;
            map.put(property.getKey().toString(), plain(property.getValue(), seen));
        }
    }

    private static String header(ReqMessage call, String name) {
        Object value = call.headers == null ? null : call.headers.get(name);
        if (value instanceof IAdaptingType)
            value = ((IAdaptingType) value).defaultAdapt();
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private Object invoke(ReqMessage call, List<Object> args) throws Fault {
        String service = call.source.substring(call.source.lastIndexOf('.') + 1);
        System.out.println(service + "." + call.operation);
        if (!applicationId.equals(header(call, "application-id")) || !secretKey.equals(header(call, "secret-key")))
            throw new Fault("8002", "Invalid application info (application id or secret key)");
        String token = header(call, TOKEN);
        String caller = null;
        // The token is only checked to exist and then becomes ownerId on new rows. No role or
        // permission rule is applied, unlike the Backendless service.
        if (token != null && !token.isEmpty()) {
            caller = userIdsByToken.get(token);
            if (caller == null)
                throw new Fault("3064", "Not existing user token - " + token + ". Relogin user to update your user token.");
        }
        switch (service + "." + call.operation) {
            case "UserService.register":
                return register((Map<String, Object>) args.get(2));
            case "UserService.login":
                return login((String) args.get(2), (String) args.get(3));
            case "UserService.logout":
                userIdsByToken.remove(token);
                return null;
            case "UserService.update":
                return updateUser((Map<String, Object>) args.get(2));
            case "PersistenceService.create":
            case "PersistenceService.save":
            case "PersistenceService.update": {
                String table = (String) args.get(2);
                Ref saved = save(table, (Map<String, Object>) args.get(3), caller, new IdentityHashMap<>(), false);
                return load(saved, new HashMap<>());
            }
            case "PersistenceService.findById": {
                String table = (String) args.get(2);
                if (row(table, (String) args.get(3)) == null)
                    throw new Fault("1000", "Entity with ID " + args.get(3) + " not found");
                return load(new Ref(table, (String) args.get(3)), new HashMap<>());
            }
            case "PersistenceService.find":
                return find((String) args.get(2), (Map<String, Object>) args.get(3));
            case "CustomersEmailService.send":
                return send((String) args.get(2), (Map<String, Object>) args.get(3), (List<Object>) args.get(4));
            // Any other operation fails here with fault code 0, whereas the Backendless service
            // answers many more calls.
            default:
                throw new Fault("0", "Operation " + call.source + "." + call.operation + " is not served");
        }
    }

    private Map<String, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    private Map<String, Object> row(String table, String id) {
        return id == null ? null : table(table).get(id);
    }

    private Map<String, Object> register(Map<String, Object> user) throws Fault {
        Object email = user.get("email");
        for (Map<String, Object> row : table(USERS).values())
            if (email != null && email.toString().equalsIgnoreCase((String) row.get("email")))
                throw new Fault("3033", "User already exists.");
        Map<String, Object> fresh = new HashMap<>(user);
        fresh.remove("objectId");
        fresh.remove("created");
        return load(save(USERS, fresh, null, new IdentityHashMap<>(), false), new HashMap<>());
    }

    private Map<String, Object> login(String email, String password) throws Fault {
        for (Map<String, Object> row : table(USERS).values()) {
            if (email != null && email.equalsIgnoreCase((String) row.get("email")) && password != null
                    && password.equals(row.get("password"))) {
                String token = UUID.randomUUID().toString().toUpperCase();
                userIdsByToken.put(token, (String) row.get("objectId"));
                Map<String, Object> user = load(new Ref(USERS, (String) row.get("objectId")), new HashMap<>());
                user.put(TOKEN, token);
                return user;
            }
        }
        throw new Fault("3003", "Invalid login or password");
    }

    private Map<String, Object> updateUser(Map<String, Object> user) throws Fault {
        String id = (String) user.get("objectId");
        if (row(USERS, id) == null)
            throw new Fault("3018", "User with id " + id + " not found");
        return load(save(USERS, user, null, new IdentityHashMap<>(), false), new HashMap<>());
    }

    /**
     * Inserts an entity (no or unknown objectId) or updates it. Nested entities are stored as
     * references: a known one is only linked, an unknown one is inserted first.
     */
    @SuppressWarnings("unchecked")
    private Ref save(String table, Map<String, Object> entity, String owner, IdentityHashMap<Object, Object> seen,
                     boolean nested) {
        if (seen.containsKey(entity))
            return (Ref) seen.get(entity);
        String id = (String) entity.get("objectId");
        Map<String, Object> row = row(table, id);
        if (row != null && nested) {
            seen.put(entity, new Ref(table, id));
            return (Ref) seen.get(entity);
        }
        if (row == null) {
            id = UUID.randomUUID().toString().toUpperCase();
            row = new HashMap<>();
            row.put("objectId", id);
            // A Date sent as created is kept, so tests can date rows in the past; the Backendless
            // service sets created itself.
            row.put("created", entity.get("created") instanceof Date ? entity.get("created") : new Date());
            row.put("ownerId", owner);
            table(table).put(id, row);
        } else {
            row.put("updated", new Date());
        }
        Ref ref = new Ref(table, id);
        seen.put(entity, ref);
        for (Map.Entry<String, Object> field : entity.entrySet()) {
            String name = field.getKey();
            if (name.equals("objectId") || name.equals("created") || name.equals("updated") || name.equals("ownerId")
                    || name.equals(CLASS) || name.equals(TOKEN) || (name.equals("password") && field.getValue() == null))
                continue;
            row.put(name, stored(field.getValue(), owner, seen));
        }
        return ref;
    }

    @SuppressWarnings("unchecked")
    private Object stored(Object value, String owner, IdentityHashMap<Object, Object> seen) {
        if (value instanceof Map && ((Map<String, Object>) value).get(CLASS) != null) {
            String name = ((Map<String, Object>) value).get(CLASS).toString();
            name = name.substring(name.lastIndexOf('.') + 1);
            return save(name.equals("BackendlessUser") ? USERS : name, (Map<String, Object>) value, owner, seen, true);
        }
        if (value instanceof List)
            return ((List<Object>) value).stream().map(item -> stored(item, owner, seen)).collect(Collectors.toList());
        return value;
    }

    /** A row as the client gets it: typed by its table, relations loaded, one map per row. */
    private Map<String, Object> load(Ref ref, Map<String, Map<String, Object>> loaded) {
        String key = ref.table + "/" + ref.id;
        if (loaded.containsKey(key))
            return loaded.get(key);
        Map<String, Object> out = new HashMap<>();
        loaded.put(key, out);
        for (Map.Entry<String, Object> field : row(ref.table, ref.id).entrySet())
            if (!(ref.table.equals(USERS) && field.getKey().equals("password")))
                out.put(field.getKey(), loadedValue(field.getValue(), loaded));
        out.put(CLASS, ref.table);
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object loadedValue(Object value, Map<String, Map<String, Object>> loaded) {
        if (value instanceof Ref)
            return load((Ref) value, loaded);
        if (value instanceof List)
            return ((List<Object>) value).stream().map(item -> loadedValue(item, loaded)).collect(Collectors.toList());
        return value;
    }

    /** Follows a dotted path through relations; null where a step is missing. */
    private Object resolve(Map<String, Object> row, String path) {
        Object value = row;
        for (String step : path.split("\\.")) {
            if (value instanceof Ref)
                value = row(((Ref) value).table, ((Ref) value).id);
            if (!(value instanceof Map))
                return null;
            value = ((Map<?, ?>) value).get(step);
        }
        return value instanceof Ref ? ((Ref) value).id : value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> find(String table, Map<String, Object> query) throws Fault {
        Map<String, Object> options = (Map<String, Object>) query.get("queryOptions");
        int pageSize = number(options == null ? null : options.get("pageSize"), number(query.get("pageSize"), 10));
        int offset = number(options == null ? null : options.get("offset"), number(query.get("offset"), 0));
        Predicate<Map<String, Object>> where;
        try {
            where = WhereClause.parse((String) query.get("whereClause"), path -> row -> resolve(row, path));
        } catch (IllegalArgumentException e) {
            throw new Fault("1017", "Invalid where clause: " + e.getMessage());
        }
        List<Map<String, Object>> matches = table(table).values().stream().filter(where).collect(Collectors.toList());
        List<Object> sortBy = options == null ? null : (List<Object>) options.get("sortBy");
        if (sortBy != null) {
            Comparator<Map<String, Object>> order = (a, b) -> 0;
            for (Object spec : sortBy) {
                String[] parts = spec.toString().trim().split("\\s+");
                Comparator<Map<String, Object>> byField = (a, b) -> compare(resolve(a, parts[0]), resolve(b, parts[0]));
                order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? byField.reversed() : byField);
            }
            matches.sort(order);
        }
        Map<String, Map<String, Object>> loaded = new HashMap<>();
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> row : matches.subList(Math.min(offset, matches.size()), Math.min(offset + pageSize, matches.size())))
            page.add(load(new Ref(table, (String) row.get("objectId")), loaded));
        Map<String, Object> collection = new HashMap<>();
        collection.put(CLASS, "com.backendless.services.persistence.BackendlessCollection");
        collection.put("data", page);
        collection.put("totalObjects", matches.size());
        collection.put("offset", offset);
        return collection;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable) a).compareTo(b);
    }

    private static int number(Object value, int otherwise) {
        return value instanceof Number ? ((Number) value).intValue() : otherwise;
    }

    /** Delivers an email to the outbox: printed, and appended to the outbox file where one is set. */
    private Object send(String subject, Map<String, Object> bodyParts, List<Object> recipients) throws Fault {
        String mail = "To: " + String.join(", ", recipients.stream().map(Object::toString).collect(Collectors.toList()))
                + "\nSubject: " + subject + "\n\n" + bodyParts.get("textMessage") + "\n----\n";
        System.out.print(mail);
        if (outboxFile != null) {
            try (Writer writer = new FileWriter(outboxFile, true)) {
                writer.write(mail);
            } catch (IOException e) {
                throw new Fault("5000", "Email could not be delivered: " + e.getMessage());
            }
        }
        return null;
    }
}
