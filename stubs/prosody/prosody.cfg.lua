-- Prosody configuration template for the app's chat (XMPP) on this machine only.
-- stubs/prosody/start.sh copies it to target/prosody/prosody.cfg.lua and replaces @PROSODY_DIR@
-- with the absolute path of target/prosody. Loopback only, plain SASL without TLS (what Smack
-- 3.2.1 speaks), one VirtualHost "localhost" (the string sonar_xmpp).
-- Accounts: prosodyctl --config target/prosody/prosody.cfg.lua register USER localhost PASSWORD

admins = { }

modules_enabled = {
    "roster";
    "saslauth";
    "disco";
    "ping";
    "posix";
}
modules_disabled = {
    "s2s";
    "tls";
}

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }
s2s_ports = { }

authentication = "internal_plain"
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false

certificates = "@PROSODY_DIR@/certs"
data_path = "@PROSODY_DIR@/data"
pidfile = "@PROSODY_DIR@/data/prosody.pid"
log = {
    info = "@PROSODY_DIR@/data/prosody.log";
    error = "@PROSODY_DIR@/data/prosody.err";
}

VirtualHost "localhost"
