#!/usr/bin/env bash
# Stand-in for a real SMTP server, for trying VectorMail by hand: GreenMail, which Maven fetches
# into target/ (never committed), on localhost:3025 (SMTP), taking any login. What it receives
# can be read back over IMAP on localhost:3143 with the recipient's address as login and password.
set -e
cd "$(dirname "$0")/.."
jar=target/greenmail-standalone-1.6.15.jar
[ -f "$jar" ] || mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target
exec java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.auth.disabled -Dgreenmail.verbose -jar "$jar"
