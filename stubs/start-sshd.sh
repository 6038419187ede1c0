#!/usr/bin/env bash
# Stand-in for the SSH gateway and the target host (naloxon): starts this machine's own OpenSSH
# server on 127.0.0.1:22 with stubs/sshd_config. Root logs in there with the shipped settings'
# rootpassword, through a copy of /etc/shadow seen by this server alone; root's own password stays as it is.
# Run as root. Running it again while the server runs does nothing.
set -eu
cd "$(dirname "$0")/.."
props=src/main/resources/urlinvoker.properties
run=/run/urlinvoker-sshd
if [ -f $run/sshd.pid ] && kill -0 "$(cat $run/sshd.pid)" 2>/dev/null; then
	exit 0
fi
if [ ! -x /usr/sbin/sshd ] || ! command -v sudo >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y openssh-server sudo
fi
mkdir -p $run /run/sshd "$(sed -n 's/^deployparent=//p' $props)/deploy"
[ -f $run/ssh_host_ecdsa_key ] || ssh-keygen -q -t ecdsa -N '' -f $run/ssh_host_ecdsa_key
hash=$(openssl passwd -6 "$(sed -n 's/^rootpassword=//p' $props)")
awk -F: -v OFS=: -v hash="$hash" '$1 == "root" { $2 = hash } 1' /etc/shadow > $run/shadow
chmod 640 $run/shadow
unshare -m sh -c 'mount --bind "$0/shadow" /etc/shadow && exec /usr/sbin/sshd -f "$1"' $run "$PWD/stubs/sshd_config"
