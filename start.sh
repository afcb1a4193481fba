#!/usr/bin/env bash
# Builds the listener and starts Keycloak 19.0.1 in dev mode with it installed; arguments go on to kc.sh.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:19.0.1:zip -DoutputDirectory=target
cp target/security-*.jar target/keycloak-19.0.1/providers/
export KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin} KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin}
exec target/keycloak-19.0.1/bin/kc.sh start-dev "$@"
