#!/bin/bash
# Stand-in for a Domino program directory (Domino itself can't be had here).
# Usage: layout.sh <prog> <classes-dir>
# Lays out, the way a Domino install holds them beside its jvm/:
#   <prog>/jvm        a real JVM (jlink'd from this JDK; skipped when present); the controller finds its
#                     programs by cutting java.home before "jvm"
#   <prog>/server     -jc: starts DominoController in <prog>/jvm (IbmX509 provider and natives loaded);
#                     -kn: ends a running stand-in server; otherwise: the stand-in Domino server
#   <prog>/nsd.sh     the NSD stand-in: ends the stand-in server
#   <prog>/jconsole   starts DominoConsole in <prog>/jvm
#   <prog>/sbinder    starts the Service Binder (ServiceBinder.main: -ip <ip> -port <n>) in <prog>/jvm
#   <prog>/libdominonatives.so   the controller's JNI natives (stubs/dominonatives.c)
#   <prog>/stubs/     the Java stand-ins of stubs/*.java (IbmX509 provider, stand-in server, AppletHost)
#   <prog>/jsobject/  the browser's netscape.javascript.JSObject stand-in (stubs/netscape/javascript/),
#                     in the place of the module jdk.jsobject, which <prog>/jvm leaves out
#   <prog>/appletviewer  runs DominoConsoleApplet in the example host stubs/AppletHost.java (in <prog>/jvm)
#   <prog>/ibmx509.security      registers the IbmX509 provider stand-in
#   <prog>/lib/       (not made here) the jars the programs need at run time: the pom copies them there
set -e
[ $# -eq 2 ] || { echo "usage: $0 <prog> <classes-dir>" >&2; exit 2; }
STUBS=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
PROG=$(cd "$1" && pwd)
CLASSES=$(cd "$2" && pwd)
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")

if [ ! -x "$PROG/jvm/bin/java" ]; then
	rm -rf "$PROG/jvm"
	"$JDK/bin/jlink" --add-modules java.se,jdk.crypto.ec,jdk.unsupported,jdk.charsets \
		--no-header-files --no-man-pages --output "$PROG/jvm"
fi

# the Java stand-ins
mkdir -p "$PROG/stubs"
"$JDK/bin/javac" -nowarn --release 11 -d "$PROG/stubs" "$STUBS"/*.java
"$JDK/bin/javac" -nowarn --release 11 --limit-modules java.desktop -d "$PROG/jsobject" \
	"$STUBS/netscape/javascript/JSObject.java"

# the natives
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
	-o "$PROG/libdominonatives.so" "$STUBS/dominonatives.c"

# the IbmX509 provider goes after the JVM's own providers (their numbers must run on without a gap)
N=$(grep -c '^security\.provider\.[0-9]*=' "$PROG/jvm/conf/security/java.security")
echo "security.provider.$((N + 1))=IbmX509Provider" > "$PROG/ibmx509.security"

JAVA="\"$PROG/jvm/bin/java\" -Djava.security.properties=\"$PROG/ibmx509.security\""
CP="\"$CLASSES:$PROG/stubs:$PROG/lib/*\""

cat > "$PROG/server" <<END
#!/bin/bash
# Stand-in for the Domino server program (written by stubs/layout.sh).
#   server -jc ARGS  starts the Domino Server Controller with ARGS
#   server -kn       ends the running stand-in server of this directory
#   server ARGS      the stand-in Domino server (stubs/DominoServerStandIn.java)
case "\$1" in
-jc)
	exec $JAVA -agentpath:"$PROG/libdominonatives.so" -cp $CP lotus.domino.console.DominoController "\$@" ;;
-kn)
	[ -f server.pid ] || exit 0
	pid=\$(cat server.pid)
	if grep -q DominoServerStandIn /proc/\$pid/cmdline 2>/dev/null; then
		kill -TERM \$pid 2>/dev/null
		for i in 1 2 3 4 5 6 7 8 9 10; do
			kill -0 \$pid 2>/dev/null || break
			sleep 0.2
		done
		kill -0 \$pid 2>/dev/null && kill -KILL \$pid
	fi
	rm -f server.pid
	exit 0 ;;
*)
	exec $JAVA -cp $CP DominoServerStandIn "\$@" ;;
esac
END

cat > "$PROG/nsd.sh" <<END
#!/bin/bash
# Stand-in for Domino's NSD (written by stubs/layout.sh): ends the stand-in server of this directory.
echo "NSD: ending the Domino server"
exec "$PROG/server" -kn
END

cat > "$PROG/jconsole" <<END
#!/bin/bash
# Stand-in for Domino's jconsole launcher (written by stubs/layout.sh): starts the Domino Console.
exec $JAVA -cp $CP lotus.domino.console.DominoConsole "\$@"
END

cat > "$PROG/sbinder" <<END
#!/bin/bash
# Stand-in for Domino's sbinder launcher (written by stubs/layout.sh): starts the Service Binder.
exec $JAVA -cp $CP lotus.domino.console.ServiceBinder "\$@"
END

cat > "$PROG/appletviewer" <<END
#!/bin/bash
# Runs DominoConsoleApplet in its example host (written by stubs/layout.sh): appletviewer NAME=VALUE...
exec $JAVA -cp "$CLASSES:$PROG/jsobject:$PROG/stubs:$PROG/lib/*" AppletHost "\$@"
END

chmod +x "$PROG/server" "$PROG/nsd.sh" "$PROG/jconsole" "$PROG/sbinder" "$PROG/appletviewer"
