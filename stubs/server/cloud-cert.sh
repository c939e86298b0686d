#!/bin/sh
# Makes, next to this script, what lets the JVM reach stubs/server/cloud.py as the real cloud hosts:
#   cloud-cert.pem / cloud-key.pem  self-signed TLS cert + key (RSA 2048, 10 years) for those names
#   cloud-trust.jks                 Java trust store (storepass "changeit") holding that cert
#   hosts                           hosts file for -Djdk.net.hosts.file mapping the names to 127.0.0.1
# Idempotent: does nothing if all four files exist; a new cert always gets a fresh trust store.
set -eu
dir=$(CDPATH= cd -- "$(dirname -- "$0")" && pwd)
cert="$dir/cloud-cert.pem" key="$dir/cloud-key.pem" jks="$dir/cloud-trust.jks" hosts="$dir/hosts"
names="api.xfyun.cn openspeech.bytedance.com api.minimax.chat"

if [ -f "$cert" ] && [ -f "$key" ] && [ -f "$jks" ] && [ -f "$hosts" ]; then
    echo "cloud-cert: all files present in $dir, nothing to do"
    exit 0
fi

if [ ! -f "$cert" ] || [ ! -f "$key" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
        -keyout "$key" -out "$cert" -subj "/CN=api.xfyun.cn/O=evneza cloud stub" \
        -addext "subjectAltName=DNS:api.xfyun.cn,DNS:openspeech.bytedance.com,DNS:api.minimax.chat,DNS:localhost,IP:127.0.0.1" \
        -addext "basicConstraints=critical,CA:FALSE" \
        -addext "extendedKeyUsage=serverAuth" 2>/dev/null
    chmod 600 "$key"
    rm -f "$jks"
    echo "cloud-cert: wrote $cert and $key"
fi

if [ ! -f "$jks" ]; then
    keytool -importcert -noprompt -alias cloud-stub -file "$cert" \
        -keystore "$jks" -storetype JKS -storepass changeit >/dev/null 2>&1
    echo "cloud-cert: wrote $jks"
fi

if [ ! -f "$hosts" ]; then
    echo "127.0.0.1 $names localhost" > "$hosts"
    echo "cloud-cert: wrote $hosts"
fi
