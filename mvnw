#!/usr/bin/env bash
# Runs Maven 3.9.9 (Tycho 4 needs Maven 3.9), fetched once through the registry with the machine's mvn.
set -e
dir="$HOME/.m2/apache-maven-3.9.9"
if [ ! -x "$dir/bin/mvn" ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=org.apache.maven:apache-maven:3.9.9:tar.gz:bin -DoutputDirectory="$tmp")
  tar -xzf "$tmp/apache-maven-3.9.9-bin.tar.gz" -C "$HOME/.m2"
  rm -rf "$tmp"
fi
exec "$dir/bin/mvn" "$@"
