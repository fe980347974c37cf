#!/bin/bash
# Stand-in for v2ray's geoip.dat and geosite.dat, which Debian does not ship: the smallest protobuf
# lists (GeoIPList, GeoSiteList) holding what V2RayParser's rules name: geoip:private, geoip:cn,
# geosite:cn. Usage: make-geo.sh DIR
set -e
h() { printf '%02x' "$1"; }
s() { printf '%s' "$1" | od -An -tx1 | tr -d ' \n'; }
f() { printf '%s%s%s' "$(h $(($1 << 3 | 2)))" "$(h $((${#2} / 2)))" "$2"; }
cidr() { f 2 "$(f 1 "$(printf '%02x' ${1//./ })")10$(h $2)"; }
out() { printf "$(printf '%s' "$2" | sed 's/../\\x&/g')" > "$1"; }
private="$(cidr 10.0.0.0 8)$(cidr 127.0.0.0 8)$(cidr 169.254.0.0 16)$(cidr 172.16.0.0 12)$(cidr 192.168.0.0 16)"
out "$1/geoip.dat" "$(f 1 "$(f 1 "$(s PRIVATE)")$private")$(f 1 "$(f 1 "$(s CN)")")"
out "$1/geosite.dat" "$(f 1 "$(f 1 "$(s CN)")$(f 2 "0802$(f 2 "$(s cn)")")")"
