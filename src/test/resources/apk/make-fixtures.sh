#!/bin/sh
# Makes the signature tests' fixtures in this folder: certificates (PEM), the payment key (PKCS#8
# DER, for head infos the tests sign) and three small v1-signed APKs. Needs openssl and Debian's
# aapt, apksigner and android-framework-res. Run it here: sh make-fixtures.sh
set -e
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
key() { openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$work/$1.key" 2>/dev/null
        openssl pkcs8 -topk8 -nocrypt -in "$work/$1.key" -outform DER -out "$work/$1.pk8"; }
selfsigned() { key "$1"; openssl req -new -x509 -days 36500 -key "$work/$1.key" -subj "$2" -out "$1.pem"; }

selfsigned payment "/C=CN/O=Payment Test/CN=Payment Test Signer"
selfsigned other "/C=CN/O=Other Test/CN=Other Test Signer"
selfsigned mtms-root "/C=CN/O=MTMS Test/CN=MTMS Test Root"
key mtms
openssl req -new -key "$work/mtms.key" -subj "/C=CN/O=MTMS Test/CN=MTMS Test App" -out "$work/mtms.csr"
openssl x509 -req -days 36500 -in "$work/mtms.csr" -CA mtms-root.pem -CAkey "$work/mtms-root.key" \
    -set_serial 2 -out mtms.pem 2>/dev/null
cp "$work/payment.pk8" payment.pk8

apk() { # name package signer [sharedUserId]
    shared=${4:+android:sharedUserId=\"$4\"}
    cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$2" $shared
    android:versionCode="1" android:versionName="1.0">
    <uses-sdk android:minSdkVersion="24" />
    <application android:label="$2" android:hasCode="false" />
</manifest>
XML
    aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
        -F "$work/$1.apk"
    apksigner sign --key "$work/$3.pk8" --cert "$3.pem" --min-sdk-version 24 --v1-signing-enabled true \
        --v2-signing-enabled false --v3-signing-enabled false --v4-signing-enabled false \
        --out "$1.apk" "$work/$1.apk"
    rm -f "$1.apk.idsig"
}
apk app-payment tests.app payment
apk app-other tests.app other
apk app-mtms tests.mtms mtms android.uid.mtms
