#!/usr/bin/env bash
# Stand-in for the configuration tool, bin64/cogconfig.bat of an installation, which the
# configuration service runs to test a namespace (POST /namespaces/testcnfg):
#   cogconfig.bat [-nolockcheck] -test <namespace id>
# It looks the namespace up among the authProvider instances of configuration/cogstartup.xml and,
# when the namespace names a server (parameter "connection", host:port), checks that the server
# accepts connections. The result goes to logs/cogconfig_response.csv as
#   namespaceID,status,message
# Exit code 0 when the test ran (whatever its result), 1 on a usage error.
# The installation is the parent of the folder the tool is called from (<install>/bin64).
INSTALL_DIR=$(cd "$(dirname "$0")/.." && pwd)

NSID=
while [ $# -gt 0 ]; do
	case "$1" in
		-nolockcheck) ;;
		-test) shift; NSID=$1 ;;
		*) echo "unknown option $1" >&2; exit 1 ;;
	esac
	shift
done
if [ -z "$NSID" ]; then
	echo "usage: cogconfig.bat [-nolockcheck] -test <namespace id>" >&2
	exit 1
fi

mkdir -p "$INSTALL_DIR/logs"
RESPONSE="$INSTALL_DIR/logs/cogconfig_response.csv"

# one line per authProvider instance
INSTANCE=$(tr -d '\r\n\t' < "$INSTALL_DIR/configuration/cogstartup.xml" \
	| sed 's/<crn:value[^>]*>/<crn:value>/g; s/<crn:instance /\n<crn:instance /g; s/<\/crn:instance>/<\/crn:instance>\n/g' \
	| grep '^<crn:instance ' \
	| grep -F "<crn:parameter name=\"id\"><crn:value>$NSID</crn:value>" | head -1)

if [ -z "$INSTANCE" ]; then
	echo "$NSID,failed,The namespace $NSID is not configured." > "$RESPONSE"
	exit 0
fi

CONNECTION=$(echo "$INSTANCE" | sed -n 's/.*<crn:parameter name="connection"><crn:value>\([^<]*\)<\/crn:value>.*/\1/p')
if [ -z "$CONNECTION" ]; then
	echo "$NSID,success,The namespace $NSID is configured." > "$RESPONSE"
elif (exec 3<>"/dev/tcp/${CONNECTION%:*}/${CONNECTION##*:}") 2>/dev/null; then
	echo "$NSID,success,The server $CONNECTION of namespace $NSID accepts connections." > "$RESPONSE"
else
	echo "$NSID,failed,The server $CONNECTION of namespace $NSID does not accept connections." > "$RESPONSE"
fi
exit 0
