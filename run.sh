#!/bin/bash
# Builds the app and runs it under Robolectric against the server replacement (stubs/server, 127.0.0.1:443).
#   bash run.sh test    build everything, start the server, run every test, stop the server
#   bash run.sh start   build, start the server, launch the app from its launcher intent (the test-scope class
#                       StartApp: prints the texts on screen, saves a PNG screenshot), stop everything
cd "$(dirname "$0")"
case "$1" in
  test)  goals=(test) ;;
  start) goals=(-pl app -am test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false) ;;
  *)     echo "usage: bash run.sh test|start" >&2; exit 2 ;;
esac

mvn -B -q -pl stubs/server -DskipTests package || exit 1
java -jar stubs/server/target/server.jar &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null' EXIT
for i in $(seq 120); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server 2>/dev/null && [ $i -lt 120 ] || { echo "server replacement did not start" >&2; exit 1; }
  sleep 0.5
done

mvn -B "${goals[@]}" "${@:2}"
exit $?
