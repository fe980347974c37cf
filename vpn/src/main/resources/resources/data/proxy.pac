// Proxy auto-config: local, private and .cn hosts go direct, the rest through the local proxy.
function FindProxyForURL(url, host) {
    if (isPlainHostName(host) || shExpMatch(host, "*.cn") ||
        isInNet(host, "10.0.0.0", "255.0.0.0") || isInNet(host, "127.0.0.0", "255.0.0.0") ||
        isInNet(host, "172.16.0.0", "255.240.0.0") || isInNet(host, "192.168.0.0", "255.255.0.0"))
        return "DIRECT";
    return "__PROXY__";
}
