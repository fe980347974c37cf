package org.icmp4j.platform;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for icmp4j's NativeBridge. It runs the system ping once (the tiny payload of the
 * request is not passed on, as ping prints no time for it) and reads "time=X ms"; where no ping
 * program exists it times InetAddress.isReachable. Times round up to whole ms.
 */
public class NativeBridge {
    private static final Pattern TIME = Pattern.compile("time[=<]([\\d.]+) ?ms");

    public IcmpPingResponse executePingRequest(IcmpPingRequest request) {
        long timeout = request.getTimeout();
        String os = System.getProperty("os.name").toLowerCase();
        String host = request.getHost();
        String[] cmd = os.contains("win") ? new String[] { "ping", "-n", "1", "-w", String.valueOf(timeout), host }
                : new String[] { "ping", "-n", "-c", "1", os.contains("mac") ? "-t" : "-W", String.valueOf((timeout + 999) / 1000), host };
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            process.waitFor();
            Matcher matcher = TIME.matcher(output);
            if (!matcher.find()) {
                return new IcmpPingResponse(Integer.MAX_VALUE);
            }
            return new IcmpPingResponse((int) Math.ceil(Double.parseDouble(matcher.group(1))));
        } catch (IOException e) {
            return reach(host, (int) timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new IcmpPingResponse(Integer.MAX_VALUE);
        }
    }

    private IcmpPingResponse reach(String host, int timeout) {
        long start = System.nanoTime();
        try {
            if (InetAddress.getByName(host).isReachable(timeout)) {
                return new IcmpPingResponse((int) ((System.nanoTime() - start + 999999) / 1000000));
            }
        } catch (IOException ignored) {
        }
        return new IcmpPingResponse(Integer.MAX_VALUE);
    }
}
