#!/bin/bash
# Starts a separate sshd for the distributed mode (slaves reached over SSH) on this machine only:
# 127.0.0.1:$SSHD_PORT, root logs in with the key $SSHD_DIR/id_rsa (PEM RSA). Sessions get
# JAVA_TOOL_OPTIONS naming the OSS stand-in's store ($OSS_STUB_STORE) and the hosts file
# ($HOSTS_FILE), so the import_server.jar started over SSH reaches them. Its host key goes into
# ~/.ssh/known_hosts as "127.0.0.1 ssh-rsa ..." (ganymed-ssh2 matches the host without the port).
# Idempotent; run as root.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=${SSHD_DIR:-/tmp/ossimport-sshd}
PORT=${SSHD_PORT:-2222}
STORE=${OSS_STUB_STORE:-$ROOT/target/oss-store}
HOSTS=${HOSTS_FILE:-$ROOT/stubs/hosts}

if [ ! -x /usr/sbin/sshd ] || ! command -v scp >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server openssh-client
fi
mkdir -p "$DIR" /run/sshd
chmod 700 "$DIR"
[ -f "$DIR/host_rsa_key" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$DIR/host_rsa_key"
[ -f "$DIR/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f "$DIR/id_rsa"
cp "$DIR/id_rsa.pub" "$DIR/authorized_keys"
mkdir -p ~/.ssh
KNOWN="127.0.0.1 $(cut -d' ' -f1,2 "$DIR/host_rsa_key.pub")"
grep -qxF "$KNOWN" ~/.ssh/known_hosts 2>/dev/null || echo "$KNOWN" >> ~/.ssh/known_hosts

# ganymed-ssh2 262 speaks only the older algorithms added here.
cat > "$DIR/sshd_config.new" <<CONF
ListenAddress 127.0.0.1
Port $PORT
HostKey $DIR/host_rsa_key
PidFile $DIR/sshd.pid
AuthorizedKeysFile $DIR/authorized_keys
PermitRootLogin prohibit-password
PasswordAuthentication no
KbdInteractiveAuthentication no
UsePAM no
StrictModes no
KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
Ciphers +aes128-ctr
MACs +hmac-sha1
SetEnv "JAVA_TOOL_OPTIONS=-Doss.stub.store=$STORE -Djdk.net.hosts.file=$HOSTS"
Subsystem sftp internal-sftp
CONF

running() { [ -f "$DIR/sshd.pid" ] && kill -0 "$(cat "$DIR/sshd.pid")" 2>/dev/null; }
if running && cmp -s "$DIR/sshd_config.new" "$DIR/sshd_config"; then
	rm "$DIR/sshd_config.new"
else
	if running; then
		kill "$(cat "$DIR/sshd.pid")"
		while running; do sleep 0.1; done
	fi
	mv "$DIR/sshd_config.new" "$DIR/sshd_config"
	/usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"
	for i in $(seq 50); do running && break; sleep 0.1; done
	running || { cat "$DIR/sshd.log"; exit 1; }
fi
echo "sshd: 127.0.0.1 port $PORT, user root, key $DIR/id_rsa, store $STORE"
