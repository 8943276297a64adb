#!/bin/sh
# Passwords tool: split (Shamir), mask, seal or bcrypt a password typed at its prompts.
# Runs target/031_commons-1.0.jar with its dependencies in target/lib (both made by `mvn package` of 031_commons).
# The tool overwrites passwords in memory by reflection into java.lang.String and javax.crypto.spec.SecretKeySpec,
# which Java 17 allows only with the --add-opens below.
DIR=$(cd "$(dirname "$0")" && pwd)
exec java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/javax.crypto.spec=ALL-UNNAMED \
  -cp "$DIR/target/031_commons-1.0.jar:$DIR/target/lib/*" \
  com.ibm.bi.keymanager.commons.crypto.passwords.PasswordsTool "$@"
