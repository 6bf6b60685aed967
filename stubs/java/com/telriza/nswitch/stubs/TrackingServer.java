/*
 * Stand-in for the nSwitch tracking server of Constants.SERVER_URL, which is not part of this
 * project. It listens on this machine at that port, answers 200 to every GET (or a given number of
 * 503s first, or leaves a given number unanswered), and records and prints each answered request's
 * path with its query.
 */
package com.telriza.nswitch.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrackingServer {

    public static final int PORT = 8018;

    private static HttpServer server;
    private static final List<String> requests = new CopyOnWriteArrayList<String>();
    private static final AtomicInteger failures = new AtomicInteger();
    private static final AtomicInteger stalls = new AtomicInteger();

    private TrackingServer() {
    }

    /** Starts listening on this machine, once. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().toString();
            if (stalls.getAndDecrement() > 0) {
                System.out.println("server no answer " + request);
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.close();
                return;
            }
            int status = failures.getAndDecrement() > 0 ? 503 : 200;
            requests.add(request);
            System.out.println("server " + status + " " + request);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Answers 503 to the next count requests. */
    public static void failNext(int count) {
        failures.set(count);
    }

    /** Accepts the next count requests and never answers them. */
    public static void stallNext(int count) {
        stalls.set(count);
    }

    /** Every answered request so far, oldest first. */
    public static List<String> requests() {
        return requests;
    }

    /** Waits up to timeoutMillis for a request that contains part; null if none came. */
    public static String await(String part, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String request : requests) {
                if (request.contains(part)) return request;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
