/*
 * A stand-in for the library's API server, which can't be had here. It is a small HTTP server on
 * loopback (the JDK's com.sun.net.httpserver with Gson) that keeps companies, employees, apps,
 * lockboxes, usage counts and groups in memory and does the work of each route that BayunApi calls, from
 * the fields the library sends and reads. The auth_token header names the caller on the
 * authenticated routes; ids are numeric strings. Start it with StubApiServer.start() and point the
 * library at url() through the system property api.base.url before RetrofitClients is loaded.
 * The methods under "For tests" stand for what the server's other clients do (another app of the
 * user sets a passphrase, an administrator sets the company's defaults).
 */
package com.valdadex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class StubApiServer {
    /** How long an auth token lasts, in milliseconds. */
    public static final long TOKEN_LIFETIME = 24 * 60 * 60 * 1000L;
    /** How long the keys of a lockbox last before the library must fetch them again. */
    public static final long LOCKBOX_LIFETIME = 60 * 60 * 1000L;
    /** Minutes between the library's statistics syncs. */
    public static final int STATS_SYNC_MINUTES = 5;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private long lastId = 1000;
    private final Map<String, Company> companies = new HashMap<>();
    private final Map<String, App> appsById = new HashMap<>();
    private final Map<String, App> tokens = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /** Routes whose next request gets only a status, with no body. */
    private final Map<String, Integer> outages = new HashMap<>();

    static class Company {
        String id, name, adminPublicKey, adminCompanyKey, ghostCompanyKey;
        String mode = "CBC", policy = "Company";
        KeyPair ghost;
        final List<Employee> employees = new ArrayList<>();
    }

    static class Employee {
        String id, userId, companyEmployeeId, authSalt, keySalt, authHash, status;
        String userAuthSalt, userKeySalt, passphraseHash;
        String publicKey, employeeKey, companyKey, adminPrivateKey, adminCopy;
        int encryptionCount, decryptionCount, lockBoxFetches;
        Company company;
        final Map<String, App> apps = new HashMap<>();
    }

    static class App {
        String id, publicKey, encryptedPrivateKey, employeePrivateKey;
        Employee employee;
    }

    static class Group {
        String id, name, companyKeyCopy;
        Company company;
        /** Each member's copy of the group key, wrapped with that member's public key. */
        final Map<Employee, String> members = new LinkedHashMap<>();
    }

    /** An error answer: the status and the body that the library reads as ErrorInfo. */
    static class ApiError extends Exception {
        final int status;
        final String type;

        ApiError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private StubApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on a free port of 127.0.0.1. */
    public static StubApiServer start() throws IOException {
        return new StubApiServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String token = exchange.getRequestHeaders().getFirst("auth_token");
            synchronized (this) {
                Integer outage = outages.remove(route);
                if (outage != null) {
                    exchange.sendResponseHeaders(outage, -1);
                    exchange.close();
                    return;
                }
                answer = route(route, query, body, token);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = Map.of("errorType", e.type, "errorMessage", e.getMessage());
        } catch (RuntimeException | GeneralSecurityException e) {
            e.printStackTrace();
            status = 500;
            answer = Map.of("errorType", "SERVER_ERROR", "errorMessage", String.valueOf(e));
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String route, Map<String, String> query, String body, String token) throws ApiError, GeneralSecurityException {
        switch (route) {
            case "POST /saltValues":
                return saltValues(json(body));
            case "POST /authenticate":
                return authenticate(json(body));
            case "POST /employeeData":
                return employeeData(caller(token), json(body));
            case "GET /employeeLockBox":
                return lockBox(caller(token), query.get("employeeAppId"));
            case "POST /validatePassphrase":
                return validatePassphrase(json(body));
            case "POST /changePassword":
                return changePassword(caller(token), json(body));
            case "POST /employeeStatistics":
                return statistics(caller(token), form(body));
            case "POST /group/create":
                return createGroup(caller(token).employee, json(body));
            case "GET /group/myGroups":
                return myGroups(caller(token).employee);
            case "GET /group/unjoined":
                return unjoinedGroups(caller(token).employee);
            case "GET /employeePublicKey":
                return Map.of("publicKey", member(query.get("companyName"), query.get("companyEmployeeId")).publicKey);
            case "POST /group/addMember":
                return addMember(caller(token).employee, json(body));
            case "POST /group/removeMember":
                return removeMember(caller(token).employee, json(body));
            case "POST /group/leaveGroup":
                memberOf(caller(token).employee, query.get("groupId")).members.remove(caller(token).employee);
                return new HashMap<>();
            case "POST /group/delete":
                groups.remove(memberOf(caller(token).employee, query.get("groupId")).id);
                return new HashMap<>();
            case "POST /group/joinPublicGroup":
                return joinPublicGroup(caller(token).employee, json(body));
            case "GET /group/getGroupById":
                return groupById(caller(token).employee, query.get("groupId"));
            default:
                throw new ApiError(404, "NOT_FOUND", "No route for " + route);
        }
    }

    private Map<String, String> saltValues(JsonObject request) {
        Map<String, String> answer = new HashMap<>();
        Employee employee = findEmployee(text(request, "companyName"), text(request, "companyEmployeeId"));
        if (employee != null) {
            answer.put("employeeAuthSalt", employee.authSalt);
            answer.put("employeeKeySalt", employee.keySalt);
            if (employee.passphraseHash != null) {
                answer.put("userAuthSalt", employee.userAuthSalt);
                answer.put("userKeySalt", employee.userKeySalt);
            }
        }
        return answer;
    }

    /** Registers an unknown employee (a company's first one is its admin), else checks the password hash. */
    private Map<String, String> authenticate(JsonObject request) throws ApiError, GeneralSecurityException {
        Company company = company(text(request, "companyName"));
        String hash = text(request, "authPasswordHash");
        Employee employee = findEmployee(company.name, text(request, "companyEmployeeId"));
        if (employee == null) {
            employee = new Employee();
            employee.id = newId();
            employee.userId = newId();
            employee.companyEmployeeId = text(request, "companyEmployeeId");
            employee.authSalt = text(request, "employeeAuthSalt");
            employee.keySalt = text(request, "employeeKeySalt");
            employee.authHash = hash;
            employee.status = company.employees.isEmpty() ? "Admin" : "Approved";
            employee.company = company;
            company.employees.add(employee);
        } else if (!employee.authHash.equals(hash)) {
            throw new ApiError(401, "ACCESS_DENIED", "Invalid Credentials");
        }
        App app = employee.apps.get(text(request, "appId"));
        if (app == null) {
            app = new App();
            app.id = newId();
            app.employee = employee;
            employee.apps.put(text(request, "appId"), app);
            appsById.put(app.id, app);
        }
        String token = newId() + Long.toHexString(random.nextLong());
        tokens.put(token, app);

        boolean firstUser = employee == company.employees.get(0) && company.ghostCompanyKey == null;
        Map<String, String> answer = new HashMap<>();
        answer.put("authToken", token);
        answer.put("tokenExpiry", String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME));
        answer.put("employeeId", employee.id);
        answer.put("userId", employee.userId);
        answer.put("companyId", company.id);
        answer.put("employeeAppId", app.id);
        answer.put("employeeStatus", employee.status);
        answer.put("isFirstUser", String.valueOf(firstUser));
        if (firstUser) {
            answer.put("ghostEmployeePublicKey", Base64.getEncoder().encodeToString(company.ghost.getPublic().getEncoded()));
        }
        answer.put("isAppLinked", "true");
        answer.put("isPassphraseActive", String.valueOf(employee.passphraseHash != null));
        answer.put("encryptionStatus", "true");
        answer.put("adminPublicKey", company.adminPublicKey);
        answer.put("defaultEncryptionMode", company.mode);
        answer.put("defaultEncryptionPolicy", company.policy);
        answer.put("statsSyncTime", String.valueOf(STATS_SYNC_MINUTES));
        answer.put("employeeAppPrivateKey", app.encryptedPrivateKey);
        return answer;
    }

    /**
     * Keeps the key request of a linking app. An employee's lockbox without the company key gets
     * one from the ghost copy, wrapped with the employee's public key.
     */
    private Map<String, String> employeeData(App app, JsonObject request) throws GeneralSecurityException {
        Employee employee = app.employee;
        Company company = employee.company;
        JsonObject appKeys = part(request, "employeeAppKeyPairRequest");
        app.publicKey = text(appKeys, "publicKey");
        app.encryptedPrivateKey = text(appKeys, "privateKey");
        if (request.has("adminKeyPairRequest")) {
            company.adminPublicKey = text(part(request, "adminKeyPairRequest"), "publicKey");
            company.adminCompanyKey = text(part(request, "adminCompanyLockBoxRequest"), "companyKey");
            company.ghostCompanyKey = text(request, "encryptedGhostEmployeeCompanyKey");
        }
        employee.publicKey = text(part(request, "employeeKeyPairRequest"), "publicKey");
        JsonObject lockBox = part(request, "employeeLockBoxRequest");
        employee.employeeKey = text(lockBox, "employeeKey");
        employee.companyKey = text(lockBox, "companyKey");
        employee.adminPrivateKey = text(lockBox, "adminPrivateKey");
        if (employee.companyKey == null && company.ghostCompanyKey != null) {
            employee.companyKey = rsaEncrypt(rsaDecrypt(company.ghostCompanyKey, company.ghost), employee.publicKey);
        }
        employee.adminCopy = text(part(request, "adminEmployeeLockBoxRequest"), "privKeyAdminEncrypted");
        app.employeePrivateKey = text(part(request, "employeeAppLockBoxRequest"), "employeePrivateKey");
        return new HashMap<>();
    }

    private Map<String, Object> lockBox(App caller, String employeeAppId) throws ApiError {
        App app = appsById.get(employeeAppId);
        if (app == null || app.employee != caller.employee) {
            throw new ApiError(401, "ACCESS_DENIED", "App not linked with Employee account");
        }
        Employee employee = app.employee;
        employee.lockBoxFetches++;
        Map<String, Object> answer = new HashMap<>();
        answer.put("employeeStatus", employee.status);
        answer.put("employeePublicKey", employee.publicKey);
        answer.put("employeePrivateKey", app.employeePrivateKey);
        answer.put("adminPrivateKey", employee.adminPrivateKey);
        answer.put("companyKey", employee.companyKey);
        answer.put("employeeKey", employee.employeeKey);
        answer.put("expiry", System.currentTimeMillis() + LOCKBOX_LIFETIME);
        return answer;
    }

    private Map<String, Object> validatePassphrase(JsonObject request) throws ApiError {
        for (Company company : companies.values()) {
            for (Employee employee : company.employees) {
                if (employee.userId.equals(text(request, "userId")) && employee.passphraseHash != null
                        && employee.passphraseHash.equals(text(request, "authPassphraseHash"))) {
                    return Map.of("success", true);
                }
            }
        }
        throw new ApiError(401, "ACCESS_DENIED", "Incorrect Passphrase");
    }

    private Map<String, Object> changePassword(App app, JsonObject request) throws ApiError {
        if (!app.employee.authHash.equals(text(request, "oldAuthPasswordHash"))) {
            throw new ApiError(401, "ACCESS_DENIED", "Incorrect Password");
        }
        app.employee.authHash = text(request, "newAuthPasswordHash");
        app.encryptedPrivateKey = text(request, "encryptedEmployeeAppPrivateKey");
        return Map.of("success", true);
    }

    private Map<String, String> statistics(App app, Map<String, String> fields) {
        app.employee.encryptionCount += Integer.parseInt(fields.get("encryptionCount"));
        app.employee.decryptionCount += Integer.parseInt(fields.get("decryptionCount"));
        return new HashMap<>();
    }

    /** A group with an employee-key copy of its key is private; one with a company-key copy too is public. */
    private Map<String, String> createGroup(Employee caller, JsonObject request) {
        Group group = new Group();
        group.id = newId();
        group.name = text(request, "groupName");
        group.companyKeyCopy = text(request, "companyKeyEncryptedGroupKey");
        group.company = caller.company;
        group.members.put(caller, text(request, "employeeKeyEncryptedGroupKey"));
        groups.put(group.id, group);
        return Map.of("id", group.id);
    }

    private List<Map<String, String>> myGroups(Employee caller) {
        List<Map<String, String>> answer = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(caller)) {
                answer.add(describe(group, group.members.get(caller)));
            }
        }
        return answer;
    }

    /** The public groups of the caller's company that the caller is not in, with their company-key copies. */
    private List<Map<String, String>> unjoinedGroups(Employee caller) {
        List<Map<String, String>> answer = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.company == caller.company && group.companyKeyCopy != null && !group.members.containsKey(caller)) {
                answer.add(describe(group, group.companyKeyCopy));
            }
        }
        return answer;
    }

    private Map<String, String> addMember(Employee caller, JsonObject request) throws ApiError {
        Group group = memberOf(caller, text(request, "groupId"));
        Employee employee = member(text(request, "companyName"), text(request, "companyEmployeeId"));
        if (group.members.containsKey(employee)) {
            throw invalid("Given employee id already exist in the group.");
        }
        group.members.put(employee, text(request, "employeeKeyEncryptedGroupKey"));
        return new HashMap<>();
    }

    private Map<String, String> removeMember(Employee caller, JsonObject request) throws ApiError {
        Group group = memberOf(caller, text(request, "groupId"));
        Employee employee = findEmployee(text(request, "companyName"), text(request, "companyEmployeeId"));
        if (group.members.remove(employee) == null) {
            throw invalid("Employee whom you want to remove does not exists for the given employee id.");
        }
        return new HashMap<>();
    }

    private Map<String, String> joinPublicGroup(Employee caller, JsonObject request) throws ApiError {
        Group group = group(caller, text(request, "groupId"));
        if (group.companyKeyCopy == null) {
            throw invalid("Given group is not public group. You cannot join this group.");
        }
        if (group.members.containsKey(caller)) {
            throw invalid("Given employee id already exist in the group.");
        }
        group.members.put(caller, text(request, "employeeKeyEncryptedGroupKey"));
        return new HashMap<>();
    }

    private Map<String, Object> groupById(Employee caller, String groupId) throws ApiError {
        Group group = group(caller, groupId);
        List<Map<String, String>> members = new ArrayList<>();
        for (Employee employee : group.members.keySet()) {
            members.add(Map.of("companyEmployeeId", employee.companyEmployeeId, "companyId", employee.company.id,
                    "companyName", employee.company.name));
        }
        Map<String, Object> answer = new HashMap<>(describe(group, null));
        answer.put("groupMembers", members);
        return answer;
    }

    // For tests

    /** Another app of the user sets a passphrase: the user salts and the passphrase's auth hash. */
    public synchronized void setPassphrase(String companyName, String companyEmployeeId, String userAuthSalt, String userKeySalt, String authPassphraseHash) {
        Employee employee = findEmployee(companyName, companyEmployeeId);
        employee.userAuthSalt = userAuthSalt;
        employee.userKeySalt = userKeySalt;
        employee.passphraseHash = authPassphraseHash;
    }

    /** The company's default encryption mode ("CBC", "ECB", "CBC-HMAC") and policy ("None", "Company", "Employee"). */
    public synchronized void setDefaults(String companyName, String mode, String policy) throws GeneralSecurityException {
        Company company = company(companyName);
        company.mode = mode;
        company.policy = policy;
    }

    /** The counts an employee's apps posted, encryptions first. */
    public synchronized int[] statistics(String companyName, String companyEmployeeId) {
        Employee employee = findEmployee(companyName, companyEmployeeId);
        return new int[]{employee.encryptionCount, employee.decryptionCount};
    }

    /** A gateway in front of the server answers the next request of a route ("POST /saltValues") with only this status. */
    public synchronized void failNext(String route, int status) {
        outages.put(route, status);
    }

    public synchronized int lockBoxFetches(String companyName, String companyEmployeeId) {
        return findEmployee(companyName, companyEmployeeId).lockBoxFetches;
    }

    // Helpers

    private Company company(String name) throws GeneralSecurityException {
        Company company = companies.get(name);
        if (company == null) {
            company = new Company();
            company.id = newId();
            company.name = name;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            company.ghost = generator.generateKeyPair();
            companies.put(name, company);
        }
        return company;
    }

    private Employee findEmployee(String companyName, String companyEmployeeId) {
        Company company = companies.get(companyName);
        if (company != null) {
            for (Employee employee : company.employees) {
                if (employee.companyEmployeeId.equals(companyEmployeeId)) {
                    return employee;
                }
            }
        }
        return null;
    }

    private static ApiError invalid(String message) {
        return new ApiError(400, "INVALID_OPERATION", message);
    }

    /** An employee that can be given a group key: known, with a public key. */
    private Employee member(String companyName, String companyEmployeeId) throws ApiError {
        Employee employee = findEmployee(companyName, companyEmployeeId);
        if (employee == null || employee.publicKey == null) {
            throw invalid("Employee does not exists for given company employee id and company name.");
        }
        return employee;
    }

    private Group group(Employee caller, String groupId) throws ApiError {
        Group group = groups.get(groupId);
        if (group == null || group.company != caller.company) {
            throw invalid("Group does not exist for the given group id.");
        }
        return group;
    }

    private Group memberOf(Employee caller, String groupId) throws ApiError {
        Group group = group(caller, groupId);
        if (!group.members.containsKey(caller)) {
            throw invalid("You are not the member of the given group.");
        }
        return group;
    }

    private static Map<String, String> describe(Group group, String groupKey) {
        Map<String, String> answer = new HashMap<>();
        answer.put("id", group.id);
        answer.put("groupName", group.name);
        answer.put("groupType", group.companyKeyCopy != null ? "PUBLIC" : "PRIVATE");
        answer.put("groupKey", groupKey);
        return answer;
    }

    private App caller(String token) throws ApiError {
        App app = token == null ? null : tokens.get(token);
        if (app == null) {
            throw new ApiError(401, "ACCESS_DENIED", "Invalid auth token");
        }
        return app;
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static JsonObject json(String body) {
        return new JsonParser().parse(body).getAsJsonObject();
    }

    private static JsonObject part(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? new JsonObject() : element.getAsJsonObject();
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    /** The library's RSA form: 100-byte plaintext blocks, each in a 128-byte PKCS#1 block, in Base64. */
    private static String rsaEncrypt(String plaintext, String publicKey) throws GeneralSecurityException {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] data = plaintext.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int index = 0; index < data.length; index += 100) {
            out.writeBytes(cipher.doFinal(Arrays.copyOfRange(data, index, Math.min(index + 100, data.length))));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Undoes the library's RSA form; the zero bytes that pad its first block are dropped. */
    private static String rsaDecrypt(String ciphertext, KeyPair pair) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] data = Base64.getMimeDecoder().decode(ciphertext);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int index = 0; index < data.length; index += 128) {
            out.writeBytes(cipher.doFinal(Arrays.copyOfRange(data, index, index + 128)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\0", "");
    }
}
