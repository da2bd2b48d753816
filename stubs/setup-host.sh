#!/bin/bash
# Stand-in for the vMon launcher's host setup: makes the host data of SCA once under HOSTDIR
# (VECS stores, the SSO data directory, lookup registrations, vmafd settings, empty service folders).
set -e
[ $# -eq 1 ] || { echo "usage: $0 HOSTDIR" >&2; exit 1; }
mkdir -p "$1"
H=$(cd "$1" && pwd)
[ -e "$H/.done" ] && exit 0
mkdir -p "$H/vecs" "$H/sso" "$H/cfg-sca/services" "$H/scripts/configuration" "$H/health" "$H/bundles"
rm -f "$H/vecs/"*.p12 "$H/sso/sts.p12"

key() { # key STORE ALIAS: an RSA key and self-signed certificate CN=ALIAS
    keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass changeit -alias "$2" \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" 2>/dev/null
}
key "$H/sso/sts.p12" sts
key "$H/vecs/sca.p12" sca
keytool -exportcert -keystore "$H/sso/sts.p12" -storepass changeit -alias sts |
    keytool -importcert -noprompt -keystore "$H/vecs/TRUSTED_ROOTS.p12" -storetype PKCS12 \
        -storepass changeit -alias sts >/dev/null 2>&1

PW=${SSO_ADMIN_PASSWORD:-$(head -c 12 /dev/urandom | base64 | tr -d '/+=')}
cat > "$H/sso/sso.properties" <<PROPS
domain=vsphere.local
user.administrator.password=$PW
user.administrator.groups=Administrators,SystemConfiguration.Administrators
user.sca.groups=SystemConfiguration.Administrators
PROPS

cat > "$H/lookup.properties" <<PROPS
siteId=default-site
service0.product=com.vmware.cis
service0.type=cs.identity
service0.nodeId=sso-node
service0.siteId=default-site
service0.endpoint0.url=file:$H/sso/
service0.endpoint0.protocol=wsTrust
service0.endpoint0.type=com.vmware.cis.cs.identity.sso
service0.endpoint1.url=file:$H/sso/
service0.endpoint1.protocol=vmomi
service0.endpoint1.type=com.vmware.cis.cs.identity.admin
PROPS

cat > "$H/vmafd.properties" <<PROPS
lsLocation=file:$H/lookup.properties
cmLocation=https://localhost/cm/sdk
PROPS

touch "$H/.done"
echo "SSO administrator: administrator@vsphere.local, password: $PW"
