/* Stand-in for the SDK's consent server (ConsentManager's serversDomain): keeps each user's consent
   by advertising id. Tests and the example start it on a free loopback port. */
package com.privotec.consentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentServer
{
    private static final String BASE_PATH = "/privacy/v4/rest/consent/";

    private final Map<String, String> mConsentModes = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile String mOverrideConsentMode;
    private HttpServer mServer;
    private int mPort;

    /** @return the address to give the SDK as its consent server domain: a free port, the same one again after stop */
    public String start() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext(BASE_PATH, this::handle);
        mServer.start();
        mPort = mServer.getAddress().getPort();
        return "http://127.0.0.1:" + mPort;
    }

    public void stop()
    {
        mServer.stop(0);
    }

    /** The publisher's override: when set, every user gets this mode whatever was chosen. */
    public void setOverrideConsentMode(String consentMode)
    {
        mOverrideConsentMode = consentMode;
    }

    public String getConsentMode(String idfa)
    {
        return mConsentModes.get(idfa);
    }

    /** Each request received, as its path, a space and its body. */
    public List<String> getRequests()
    {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        mRequests.add(path + " " + body);
        int code = 200;
        JSONObject answer = new JSONObject();
        try
        {
            JSONObject request = new JSONObject(body);
            String idfa = request.getString("idfa");
            if (path.startsWith(BASE_PATH + "config/"))
            {
                answer.put("useLocalConsent", mOverrideConsentMode == null);
                answer.put("overrideConsentMode", mOverrideConsentMode);
                answer.put("remoteConsentMode", mConsentModes.get(idfa));
            }
            else if (path.equals(BASE_PATH + "user/set/"))
            {
                mConsentModes.put(idfa, request.getString("consentMode"));
            }
            else if (path.equals(BASE_PATH + "user/forget/"))
            {
                mConsentModes.put(idfa, "NPA");
            }
            else
            {
                code = 404;
            }
        }
        catch (JSONException e)
        {
            code = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
